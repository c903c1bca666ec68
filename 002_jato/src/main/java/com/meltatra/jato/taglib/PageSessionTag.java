package com.meltatra.jato.taglib;

import com.meltatra.jato.util.HtmlUtil;
import com.meltatra.jato.view.ViewBeanBase;

import javax.servlet.jsp.JspException;

/**
 * The pageSession tag writes the hidden form field that carries the page session attributes of
 * the view bean of the page to the next request of the page. It belongs inside the page's form.
 */
public class PageSessionTag extends TagBase {
    public int doEndTag() throws JspException {
        UseViewBeanTag viewBeanTag = (UseViewBeanTag) findAncestorWithClass(this, UseViewBeanTag.class);
        if (viewBeanTag == null) {
            throw new JspException("pageSession must be used within useViewBean");
        }
        ViewBeanBase viewBean = (ViewBeanBase) viewBeanTag.getContainerView();
        writeOutput("<input type=\"hidden\" name=\"" + ViewBeanBase.PAGE_SESSION_ATTRIBUTE_NVP_NAME
            + "\" value=\"" + HtmlUtil.escapeQuotes(viewBean.getPageSessionAttributeString()) + "\">");
        return EVAL_PAGE;
    }
}
