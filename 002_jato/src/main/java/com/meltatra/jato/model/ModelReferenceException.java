package com.meltatra.jato.model;

/**
 * Signals that a model reference could not supply its model.
 */
public class ModelReferenceException extends RuntimeException {

    public ModelReferenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
