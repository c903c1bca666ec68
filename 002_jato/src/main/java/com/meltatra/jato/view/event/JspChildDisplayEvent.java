package com.meltatra.jato.view.event;

/**
 * A child display event fired while a JSP renders the child.
 */
public interface JspChildDisplayEvent extends ChildDisplayEvent, JspDisplayEvent {
}
