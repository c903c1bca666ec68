package com.meltatra.jato.view;

/**
 * Describes a view bean (page) component to a design tool.
 */
public interface ViewBeanComponentInfo extends ContainerViewComponentInfo {
}
