package com.meltatra.jato.view.event;

/**
 * The end of a child's display, with the content rendered for it.
 */
public interface ChildContentDisplayEvent extends ChildDisplayEvent {

    String getContent();
}
