/*
 * Stores the source, request context, operation name and parameters given at construction and
 * returns them from its getters. EventObject keeps the source, so a null source makes construction
 * throw IllegalArgumentException.
 */
package com.meltatra.jato.command;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.view.event.RequestInvocationEvent;

import java.util.EventObject;
import java.util.Map;

/**
 * A command event holding its values. As the event of a request invocation
 * it is what the <code>handle&lt;Child&gt;Request</code> methods receive.
 */
public class SimpleCommandEvent extends EventObject implements RequestInvocationEvent {

    private RequestContext requestContext;
    private String operationName;
    private Map parameters;

    /**
     * Sets only the source; the context, operation name and parameters stay null.
     */
    protected SimpleCommandEvent(Object source) {
        super(source);
    }

    public SimpleCommandEvent(Object source, RequestContext requestContext,
                              String operationName, Map parameters) {
        super(source);
        this.requestContext = requestContext;
        this.operationName = operationName;
        this.parameters = parameters;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public String getOperationName() {
        return operationName;
    }

    /**
     * Returns the map passed to the constructor itself, so changes made through it show in this
     * event.
     */
    public Map getParameters() {
        return parameters;
    }

    public String toString() {
        return getClass().getName() + "[source=" + getSource() +
               ", operationName=" + getOperationName() +
               ", parameters=" + getParameters() + "]";
    }
}
