package com.meltatra.jato.model;

/**
 * A set of values, read and written by field name. Display fields bound to a model show
 * and store its values.
 */
public interface Model {

    /**
     * Returns the value of the field, or its first value when it holds several.
     */
    public Object getValue(String name);

    public void setValue(String name, Object value);

    public Object[] getValues(String name);

    public void setValues(String name, Object[] values);
}
