package com.meltatra.jato.view.event;

import java.util.EventObject;

/**
 * Event generated for a web action, carrying the web action context ID.
 */
public class WebActionEvent extends EventObject {
    private int context;
    
    /**
     * Constructs a WebActionEvent object. It is marked protected to
     * facilitate subclassing.
     *
     * @param source the view object that initiated this event.
     */
    protected WebActionEvent(Object source) {
        // Through this constructor the context ID keeps its default of 0.
        super(source);
    }
    
    /**
     * Constructs a new WebActionEvent instance.
     *
     * @param source the view source for this event
     * @param context the context ID
     */
    public WebActionEvent(Object source, int context) {
        this(source);
        // The source must be non-null, since EventObject rejects a null source.
        this.context = context;
    }
    
    /**
     * Returns the web action context ID for this event.
     *
     * @return the web action context ID for this event.
     */
    public int getWebActionContext() {
        return context;
    }
}
