/*
 * Extends the simple command event with the throwable that caused it; toString wraps the parent's
 * text in brackets and appends the exception.
 */
package com.meltatra.jato.command;

import com.meltatra.jato.RequestContext;

import java.util.Map;

/**
 * A command event caused by an exception, which it carries.
 */
public class ExceptionCommandEvent extends SimpleCommandEvent {

    private Throwable exception;

    /**
     * Sets only the source; the exception, request context, operation name and parameters stay
     * null.
     */
    protected ExceptionCommandEvent(Object source) {
        super(source);
    }

    public ExceptionCommandEvent(Object source, RequestContext requestContext,
                                 String operationName, Map parameters, Throwable exception) {
        super(source, requestContext, operationName, parameters);
        this.exception = exception;
    }

    public Throwable getException() {
        return exception;
    }

    public String toString() {
        return "[" + super.toString() + ", exception=" + getException() + "]";
    }
}
