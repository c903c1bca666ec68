package com.meltatra.jato.view;

/**
 * A container view displaying the nodes of a tree model.
 */
public interface TreeView {
}
