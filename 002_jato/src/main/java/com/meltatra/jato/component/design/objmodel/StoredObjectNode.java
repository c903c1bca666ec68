package com.meltatra.jato.component.design.objmodel;

/**
 * A node of the design tool's stored form of a component that holds an object.
 */
public interface StoredObjectNode {
    Object value();

    void value(Object value);
}
