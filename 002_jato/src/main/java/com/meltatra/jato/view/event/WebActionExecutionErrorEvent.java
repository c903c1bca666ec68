package com.meltatra.jato.view.event;

import com.meltatra.jato.model.Model;
import com.meltatra.jato.model.ModelControlException;

/**
 * Event generated when a web action execution has thrown an exception.
 */
public class WebActionExecutionErrorEvent extends WebActionExecutionEvent {
    private ModelControlException exception;

    /**
     * Constructs a WebActionExecutionErrorEvent object. It is marked
     * protected to facilitate subclassing.
     *
     * @param source the view object that initiated this event.
     */
    protected WebActionExecutionErrorEvent(Object source) {
        // An event built this way has a null exception, a null model and a context ID of 0.
        super(source);
    }

    /**
     * Constructs a new WebActionExecutionErrorEvent instance.
     *
     * @param source the View object that initiated this event.
     * @param context the context ID used to execute this web action
     * @param model the model associated with the exception (if any)
     * @param exception the ModelControlException thrown during execution of the
     *     web action
     */
    public WebActionExecutionErrorEvent(Object source,
        int context, Model model, ModelControlException exception) {

        super(source, context, model);
        // The model may be null when no model was involved; only the exception describes the
        // failure.
        this.exception = exception;
    }

    /**
     * Returns the ModelControlException thrown during execution of the web
     * action.
     *
     * @return the ModelControlException thrown during execution of the web
     *     action.
     */
    public ModelControlException getException() {
        return exception;
    }
}
