/*
 * Holds the request, response and servlet context given at construction, plus the view bean and
 * model managers set afterwards. A manager reads as null until its setter runs, so it must be set
 * before handlers use it. The message writer is created on first use and reused for the rest of
 * the request.
 */
package com.meltatra.jato;

import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request context that the application servlet creates for each request.
 * The servlet's <code>initializeRequestContext</code> sets its managers.
 */
public class RequestContextImpl implements RequestContext {

    private HttpServletRequest request;
    private HttpServletResponse response;
    private ServletContext servletContext;
    /**
     * Stays null until setViewBeanManager is called; the same holds for modelManager.
     */
    private ViewBeanManager viewBeanManager;
    private ModelManager modelManager;
    private PrintWriter messageWriter;

    public RequestContextImpl(HttpServletRequest request,
                              HttpServletResponse response,
                              ServletContext servletContext) {
        this.request = request;
        this.response = response;
        this.servletContext = servletContext;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    public ViewBeanManager getViewBeanManager() {
        return viewBeanManager;
    }

    public void setViewBeanManager(ViewBeanManager viewBeanManager) {
        this.viewBeanManager = viewBeanManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public void setModelManager(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    /**
     * Returns the writer for application messages; they go to standard output.
     */
    public PrintWriter getMessageWriter() {
        // Created once on first call. The true flag flushes on each println, so messages reach
        // standard output as they are written.
        if (messageWriter == null) {
            messageWriter = new PrintWriter(System.out, true);
        }
        return messageWriter;
    }
}
