package com.meltatra.jato.taglib;

import com.meltatra.jato.CompleteRequestException;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.ContainerView;
import com.meltatra.jato.view.ContainerViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.JspBeginChildDisplayEvent;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * The containerView tag makes a child container view (a pagelet view or a tiled view) of the
 * current container view the container view of the tags in its body. If the begin child display
 * event of the parent lets it display, it puts the view into the page context (under the tag id,
 * or else its name) and fires the view's beginDisplay event; at the end, its endDisplay event.
 * The tiles of a tiled view are iterated by the page.
 */
public class ContainerViewTagImpl extends DisplayFieldTagBase implements ContainerViewTag {
    private ContainerView containerView;
    private CompleteRequestException abortedException;

    public void reset() {
        super.reset();
        containerView = null;
        abortedException = null;
    }

    public int doStartTag() throws JspException {
        reset();
        try {
            if (!fireBeginDisplayEvent()) {
                return SKIP_BODY;
            }
            View child = getParentContainerView().getChild(getName());
            checkChildType(child, ContainerViewBase.class);
            ((ContainerViewBase) child).beginDisplay(new JspBeginChildDisplayEvent(this, pageContext, getName()));
            containerView = (ContainerView) child;
        } catch (ModelControlException e) {
            throw new JspWrapperException("Exception during beginDisplay() event for container view \""
                + getName() + "\"", e);
        } catch (CompleteRequestException e) {
            abortedException = e;
            return SKIP_BODY;
        }
        pageContext.setAttribute(getId() != null ? getId() : getName(), containerView);
        pushContainerView(containerView);
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException {
        try {
            if (abortedException != null) {
                throw abortedException;
            }
            if (containerView != null) {
                popContainerView(null);
                ((ContainerViewBase) containerView).endDisplay(
                    new JspBeginChildDisplayEvent(this, pageContext, getName()));
            }
            return EVAL_PAGE;
        } catch (CompleteRequestException e) {
            getRequestContext().getRequest().setAttribute(
                ViewBeanBase.DISPLAY_EVENT_COMPLETED_REQUEST_ATTRIBUTE_NAME, e);
            return SKIP_PAGE;
        }
    }

    public ContainerView getContainerView() {
        return containerView;
    }

    public PageContext getPageContext() {
        return pageContext;
    }

    public boolean shouldFireChildDisplayEvents() {
        return isFireChildDisplayEvents();
    }
}
