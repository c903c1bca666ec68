package com.meltatra.jato.view.event;

/**
 * The display of a view.
 */
public interface DisplayEvent {
}
