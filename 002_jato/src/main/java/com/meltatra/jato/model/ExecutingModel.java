package com.meltatra.jato.model;

/**
 * A model that can execute its data, as the operation of the execution context says.
 */
public interface ExecutingModel extends Model {

    public Object execute(ModelExecutionContext context) throws ModelControlException;
}
