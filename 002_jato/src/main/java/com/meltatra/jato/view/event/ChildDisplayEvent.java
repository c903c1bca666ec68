package com.meltatra.jato.view.event;

/**
 * The display of a named child of a container view.
 */
public interface ChildDisplayEvent extends DisplayEvent {

    String getChildName();
}
