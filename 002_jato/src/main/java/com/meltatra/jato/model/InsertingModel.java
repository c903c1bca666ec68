package com.meltatra.jato.model;

/**
 * A model that can insert its data, as the operation of the execution context says.
 */
public interface InsertingModel extends Model {

    public Object insert(ModelExecutionContext context) throws ModelControlException;
}
