package com.meltatra.jato.model;

/**
 * The field descriptors of a model, by field name.
 */
public interface ModelFieldGroup {

    public ModelFieldDescriptor getFieldDescriptor(String name);
}
