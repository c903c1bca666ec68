package com.meltatra.jato.model;

/**
 * Signals a model or flow control condition that the caller must handle.
 */
public class ModelControlException extends Exception {

    public ModelControlException() {
    }

    public ModelControlException(String message) {
        super(message);
    }

    public ModelControlException(Throwable cause) {
        super(cause);
    }

    public ModelControlException(String message, Throwable cause) {
        super(message, cause);
    }

    public Throwable getRootCause() {
        return getCause();
    }
}
