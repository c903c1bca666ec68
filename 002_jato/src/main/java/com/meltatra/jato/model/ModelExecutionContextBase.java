/*
 * Holds an operation name, given to the constructor or the setter, and returns it as is to the
 * model that reads the context.
 */
package com.meltatra.jato.model;

/**
 * An execution context naming an operation.
 */
public class ModelExecutionContextBase implements ModelExecutionContext {

    /**
     * Stays null if the no-argument constructor is used and the setter is never called.
     */
    private String operationName;

    public ModelExecutionContextBase() {
    }

    public ModelExecutionContextBase(String operationName) {
        this.operationName = operationName;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }
}
