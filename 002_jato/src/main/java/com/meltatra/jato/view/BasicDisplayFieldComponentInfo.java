package com.meltatra.jato.view;

import com.meltatra.jato.component.SimpleComponentInfo;

/**
 * Base of the design-time infos of display field components.
 */
public abstract class BasicDisplayFieldComponentInfo extends SimpleComponentInfo
    implements ViewComponentInfo {
}
