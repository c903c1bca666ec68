package com.meltatra.jato.taglib;

import com.meltatra.jato.CompleteRequestException;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.ContainerView;
import com.meltatra.jato.view.ContainerViewBase;
import com.meltatra.jato.view.ViewBean;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.JspBeginChildDisplayEvent;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * The useViewBean tag encloses a page: it takes the view bean of the class named by the
 * "className" attribute that forwarded to the page (the request attribute named by the class),
 * else the one of the view bean manager of the request, puts it into the page context (under the
 * tag id, or else the view bean name), fires its beginDisplay event and makes it the container
 * view of the tags in the body. At the end of the tag the endDisplay event is fired.
 */
public class UseViewBeanTag extends TagBase implements ContainerViewTag {
    private ViewBean viewBean;
    private CompleteRequestException abortedException;

    public void reset() {
        super.reset();
        viewBean = null;
        abortedException = null;
    }

    public int doStartTag() throws JspException {
        reset();
        viewBean = (ViewBean) pageContext.getRequest().getAttribute(getClassName());
        if (viewBean == null) {
            try {
                viewBean = getRequestContext().getViewBeanManager().getViewBean(Class.forName(getClassName()));
            } catch (ClassNotFoundException e) {
                throw new JspWrapperException("View bean class \"" + getClassName() + "\" not found", e);
            }
        }
        pageContext.setAttribute(getAttributeName(), viewBean);
        pushContainerView(viewBean);
        try {
            ((ContainerViewBase) viewBean).beginDisplay(
                new JspBeginChildDisplayEvent(this, pageContext, viewBean.getName()));
        } catch (ModelControlException e) {
            throw new JspWrapperException("Exception during beginDisplay() event for view bean \""
                + viewBean.getName() + "\"", e);
        } catch (CompleteRequestException e) {
            abortedException = e;
            return SKIP_BODY;
        }
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException {
        try {
            if (abortedException != null) {
                throw abortedException;
            }
            ((ContainerViewBase) viewBean).endDisplay(
                new JspBeginChildDisplayEvent(this, pageContext, viewBean.getName()));
            return EVAL_PAGE;
        } catch (CompleteRequestException e) {
            getRequestContext().getRequest().setAttribute(
                ViewBeanBase.DISPLAY_EVENT_COMPLETED_REQUEST_ATTRIBUTE_NAME, e);
            return SKIP_PAGE;
        } finally {
            popContainerView(null);
        }
    }

    /**
     * Puts the view bean into the page context of a pagelet included by this page, so the pagelet
     * sees it as its view bean.
     */
    public void pushViewBean(PageContext pagelet) {
        pagelet.setAttribute(getAttributeName(), viewBean);
    }

    public void popViewBean(PageContext pagelet) {
        pagelet.removeAttribute(getAttributeName());
    }

    private String getAttributeName() {
        return getId() != null ? getId() : getName();
    }

    /**
     * The name of the view bean.
     */
    public String getName() {
        return viewBean != null ? viewBean.getName() : null;
    }

    public String getClassName() {
        return (String) getValue("className");
    }

    public void setClassName(String value) {
        setValue("className", value);
    }

    public ContainerView getContainerView() {
        return viewBean;
    }

    public PageContext getPageContext() {
        return pageContext;
    }

    public boolean shouldFireChildDisplayEvents() {
        return true;
    }
}
