package com.meltatra.jato.view;

import com.meltatra.jato.component.ComponentInfo;

/**
 * Describes a view component to a design tool.
 */
public interface ViewComponentInfo extends ComponentInfo {
}
