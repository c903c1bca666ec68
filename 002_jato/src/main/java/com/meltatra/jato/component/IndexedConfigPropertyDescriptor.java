package com.meltatra.jato.component;

/**
 * Describes a configuration property that holds an array of values.
 */
public class IndexedConfigPropertyDescriptor extends ConfigPropertyDescriptor {
    public IndexedConfigPropertyDescriptor(String name, Class propertyType) {
        super(name, propertyType);
    }
}
