package com.meltatra.jato.model;

/**
 * A dataset model whose rows are the nodes of a tree, walked depth first.
 */
public interface TreeModel extends DatasetModel {

    public void beforeRoot();

    /**
     * Moves to the next node; 0 descends into the children of the current node, 1 skips them.
     */
    public boolean nextNode(int direction);

    public int getNodeLevel();

    public String getNodeName();

    public String getNodeType();

    public Object getNodeID();

    public boolean isParentNode();

    public boolean isChildNode();
}
