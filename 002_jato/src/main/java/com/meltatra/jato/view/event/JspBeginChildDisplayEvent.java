package com.meltatra.jato.view.event;

import java.util.EventObject;

import javax.servlet.jsp.PageContext;

/**
 * Fired by a tag before it renders a child; its source is the tag.
 */
public class JspBeginChildDisplayEvent extends EventObject implements JspChildDisplayEvent {

    private PageContext pageContext;
    private String childName;

    public JspBeginChildDisplayEvent(Object source, PageContext pageContext, String childName) {
        super(source);
        this.pageContext = pageContext;
        this.childName = childName;
    }

    public PageContext getPageContext() {
        return pageContext;
    }

    public String getChildName() {
        return childName;
    }
}
