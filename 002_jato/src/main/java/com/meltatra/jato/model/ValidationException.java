package com.meltatra.jato.model;

/**
 * Signals a value that a field or model rejects.
 */
public class ValidationException extends RuntimeException {

    public ValidationException(String message, Exception cause) {
        super(message, cause);
    }
}
