package com.meltatra.jato.view.event;

import java.util.EventObject;

import javax.servlet.jsp.PageContext;

/**
 * Fired by a tag after it rendered a child, with the child's content; its
 * source is the tag.
 */
public class JspEndChildDisplayEvent extends EventObject
        implements JspChildDisplayEvent, ChildContentDisplayEvent {

    private PageContext pageContext;
    private String childName;
    private String content;

    public JspEndChildDisplayEvent(Object source, PageContext pageContext, String childName,
                                   String content) {
        super(source);
        this.pageContext = pageContext;
        this.childName = childName;
        this.content = content;
    }

    public PageContext getPageContext() {
        return pageContext;
    }

    public String getChildName() {
        return childName;
    }

    public String getContent() {
        return content;
    }
}
