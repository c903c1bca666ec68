package com.meltatra.jato.component.design;

import com.meltatra.jato.component.ComponentInfo;

/**
 * A component info that offers design actions.
 */
public interface DesignableComponentInfo extends ComponentInfo {
}
