package com.meltatra.jato.component.design;

import java.beans.FeatureDescriptor;

/**
 * Describes a design action (a class a design tool runs on a component) and how it is shown.
 */
public class ComponentDesignActionDescriptor extends FeatureDescriptor {
    private final Class actionClass;

    public ComponentDesignActionDescriptor(Class actionClass) {
        this.actionClass = actionClass;
    }
}
