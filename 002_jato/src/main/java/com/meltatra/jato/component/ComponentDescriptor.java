package com.meltatra.jato.component;

import java.beans.FeatureDescriptor;

/**
 * Names a component (its class) and how a design tool shows it.
 */
public class ComponentDescriptor extends FeatureDescriptor {
    private final String componentClassName;

    public ComponentDescriptor(String componentClassName) {
        this.componentClassName = componentClassName;
    }
}
