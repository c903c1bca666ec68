package com.meltatra.jato.model;

/**
 * A model that can update its data, as the operation of the execution context says.
 */
public interface UpdatingModel extends Model {

    public Object update(ModelExecutionContext context) throws ModelControlException;
}
