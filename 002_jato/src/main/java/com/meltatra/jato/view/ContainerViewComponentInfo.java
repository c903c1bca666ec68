package com.meltatra.jato.view;

/**
 * Describes a container view component to a design tool.
 */
public interface ContainerViewComponentInfo extends ViewComponentInfo {
}
