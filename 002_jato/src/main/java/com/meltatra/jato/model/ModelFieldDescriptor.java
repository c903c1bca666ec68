package com.meltatra.jato.model;

/**
 * Describes one field of a model.
 */
public interface ModelFieldDescriptor {
}
