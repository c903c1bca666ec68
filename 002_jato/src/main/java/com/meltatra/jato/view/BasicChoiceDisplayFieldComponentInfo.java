package com.meltatra.jato.view;

/**
 * Base of the design-time infos of choice display field components.
 */
public abstract class BasicChoiceDisplayFieldComponentInfo extends BasicDisplayFieldComponentInfo {
}
