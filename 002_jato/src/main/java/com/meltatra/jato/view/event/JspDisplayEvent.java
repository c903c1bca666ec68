package com.meltatra.jato.view.event;

import javax.servlet.jsp.PageContext;

/**
 * A display event fired while a JSP renders the view.
 */
public interface JspDisplayEvent extends DisplayEvent {

    PageContext getPageContext();
}
