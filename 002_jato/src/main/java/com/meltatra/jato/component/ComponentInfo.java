package com.meltatra.jato.component;

/**
 * Describes a component to a design tool (see SimpleComponentInfo).
 */
public interface ComponentInfo {
}
