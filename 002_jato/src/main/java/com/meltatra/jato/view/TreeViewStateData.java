package com.meltatra.jato.view;

/**
 * The expanded state of the nodes of a tree view.
 */
public interface TreeViewStateData {

    boolean isNodeExpanded(Object nodeId);

    void setNodeExpanded(Object nodeId, boolean expanded);
}
