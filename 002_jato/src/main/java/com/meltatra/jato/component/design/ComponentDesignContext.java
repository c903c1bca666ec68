package com.meltatra.jato.component.design;

import com.meltatra.jato.component.design.objmodel.model.ModelNode;

import java.awt.Component;

/**
 * What a design tool hands to a design action about the component it runs on.
 */
public interface ComponentDesignContext {
    /**
     * The name of the component in the application being designed.
     */
    String getComponentLogicalName();

    ConfigPropertyContext getConfigPropertyContext();

    /**
     * The stored form of the component when it is a model, with its field groups.
     */
    ModelNode getModelNode();

    /**
     * The window of the design tool, as parent of dialogs.
     */
    Component getMainWindow();
}
