package com.meltatra.jato.model;

import com.meltatra.jato.component.ExtensibleComponentInfo;

/**
 * Base of the design-time infos of model components that can be extended in a design tool.
 */
public class ExtensibleModelComponentInfo extends ModelComponentInfoSupport
    implements ExtensibleComponentInfo {
}
