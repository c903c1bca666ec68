package com.meltatra.jato.model;

/**
 * Signals that a model was given an execution context it cannot run.
 */
public class InvalidContextException extends RuntimeException {

    public InvalidContextException(String message) {
        super(message);
    }
}
