package com.meltatra.jato;

import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The objects of the current request: the servlet request and response, the
 * servlet context and the managers of view beans and models.
 */
public interface RequestContext {

    HttpServletRequest getRequest();

    HttpServletResponse getResponse();

    ServletContext getServletContext();

    ViewBeanManager getViewBeanManager();

    ModelManager getModelManager();

    PrintWriter getMessageWriter();
}
