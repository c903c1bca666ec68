package com.meltatra.jato.component.design.objmodel.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored form of a field group of a model component: its fields.
 */
public class ModelFieldGroupNode {
    private final List fieldNodes = new ArrayList();

    public ModelFieldNode[] getModelFieldNode() {
        return (ModelFieldNode[]) fieldNodes.toArray(new ModelFieldNode[fieldNodes.size()]);
    }

    /**
     * A new field node, not yet added to this group.
     */
    public ModelFieldNode createModelFieldNode() {
        return new ModelFieldNode();
    }

    public void addModelFieldNode(ModelFieldNode fieldNode) {
        fieldNodes.add(fieldNode);
    }
}
