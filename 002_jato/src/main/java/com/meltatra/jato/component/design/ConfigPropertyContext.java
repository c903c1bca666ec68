package com.meltatra.jato.component.design;

/**
 * The configuration property values of the component being designed, as the design tool holds
 * them.
 */
public interface ConfigPropertyContext {
    Object getPropertyValue(String name);
}
