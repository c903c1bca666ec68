package com.meltatra.jato.view.event;

import com.meltatra.jato.model.Model;

/**
 * Event generated when a web action execution completes.
 */
public class WebActionExecutionEvent extends WebActionEvent {
    private Model model;
    
    /**
     * Constructs a WebActionExecutionEvent object. It is marked protected
     * to facilitate subclassing.
     *
     * @param source the view object that initiated this event.
     */
    protected WebActionExecutionEvent(Object source) {
        // An event built this way has a null model and a context ID of 0.
        super(source);
    }
    
    /**
     * Constructs a new WebActionExecutionEvent instance.
     *
     * @param source the View object that initiated this event.
     * @param context the context ID used to execute this web action
     * @param model the model which was executed during this web action
     */
    public WebActionExecutionEvent(Object source,
        int context, Model model) {
        
        super(source, context);
        // The model is stored as given, with no null check.
        this.model = model;
    }
    
    /**
     * Returns the model which was executed during this web action
     *
     * @return the model which was executed during this web action
     */
    public Model getModel() {
        return model;
    }
}
