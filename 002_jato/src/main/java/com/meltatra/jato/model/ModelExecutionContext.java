package com.meltatra.jato.model;

/**
 * Tells a model which operation to run.
 */
public interface ModelExecutionContext {

    public String getOperationName();
}
