package com.meltatra.jato.component.design.objmodel.model;

/**
 * The stored form of a model component: its field groups.
 */
public interface ModelNode {
    ModelFieldGroupNode getModelFieldGroupNode(int index);
}
