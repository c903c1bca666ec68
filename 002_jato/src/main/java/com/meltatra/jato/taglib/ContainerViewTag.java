package com.meltatra.jato.taglib;

import com.meltatra.jato.view.ContainerView;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * A tag that makes a container view the parent of the tags in its body (useViewBean,
 * containerView, pagelet).
 */
public interface ContainerViewTag {
    /**
     * The container view the child tags refer to.
     */
    ContainerView getContainerView();

    /**
     * The page the tag is on.
     */
    PageContext getPageContext();

    String getId();

    String getName();

    /**
     * Whether the field tags in the body fire the begin/end child display events on the view.
     */
    boolean shouldFireChildDisplayEvents() throws JspException;
}
