package com.meltatra.jato.model;

/**
 * A model that can delete its data, as the operation of the execution context says.
 */
public interface DeletingModel extends Model {

    public Object delete(ModelExecutionContext context) throws ModelControlException;
}
