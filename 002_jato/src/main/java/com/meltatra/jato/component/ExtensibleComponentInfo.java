package com.meltatra.jato.component;

/**
 * A component info whose component can be extended (subclassed) in a design tool.
 */
public interface ExtensibleComponentInfo extends ComponentInfo {
}
