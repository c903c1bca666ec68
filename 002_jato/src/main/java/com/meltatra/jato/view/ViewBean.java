package com.meltatra.jato.view;

import com.meltatra.jato.RequestContext;

import java.io.Serializable;

/**
 * The view of a whole page. Its page session attributes live as long as
 * the page: they travel with each request the page submits.
 */
public interface ViewBean extends ContainerView {

    RequestContext getRequestContext();

    void forwardTo(RequestContext context);

    Object getPageSessionAttribute(String name);

    void setPageSessionAttribute(String name, Serializable value);

    void removePageSessionAttribute(String name);
}
