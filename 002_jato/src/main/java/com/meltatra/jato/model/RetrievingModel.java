package com.meltatra.jato.model;

/**
 * A model that can retrieve its data, as the operation of the execution context says.
 */
public interface RetrievingModel extends Model {

    public Object retrieve(ModelExecutionContext context) throws ModelControlException;
}
