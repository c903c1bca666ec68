package com.meltatra.jato;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The front controller of an application module, mapped to
 * <code>/&lt;module&gt;/*</code>. For each request it:
 * <OL>
 * <LI>binds a new request context to the {@link RequestManager} and calls
 * <code>initializeRequestContext</code>, where subclasses set the view bean
 * and model managers;</LI>
 * <LI>calls <code>onSessionTimeout</code> if <code>isSessionTimedOut</code>,
 * and <code>onNewSession</code> if <code>isNewSession</code>;</LI>
 * <LI>takes the handler name from the path (<code>/&lt;module&gt;/DayView</code>
 * gives <code>DayView</code>) and gets the request handler (the view bean
 * <code>&lt;package&gt;.DayViewViewBean</code>) from the view bean manager,
 * calling <code>onRequestHandlerNotSpecified</code> or
 * <code>onRequestHandlerNotFound</code> when there is none;</LI>
 * <LI>calls <code>onInitializeHandler</code>, then has the handler accept
 * and handle the request;</LI>
 * <LI>at the end notifies the handler of the request's completion, calls
 * <code>onAfterRequest</code> and restores the previous request context.</LI>
 * </OL>
 * A <code>CompleteRequestException</code> (the response was forwarded or
 * redirected already) ends the request quietly.
 */
public abstract class ApplicationServletBase extends HttpServlet {

    public ApplicationServletBase() {
    }

    /**
     * Returns the package part of a class name.
     */
    public static String getPackageName(String className) {
        int index = className.lastIndexOf('.');
        return (index == -1) ? "" : className.substring(0, index);
    }

    /**
     * Returns the URL of this module within the application; modules that
     * have one override this.
     */
    public String getModuleURL() {
        return null;
    }

    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        RequestContext previousContext = RequestManager.getRequestContext();
        RequestContextImpl context =
            new RequestContextImpl(request, response, getServletContext());
        RequestManager.setRequestContext(context);
        request.setAttribute("jato.requestContext", context);
        try {
            processRequest(context);
        } catch (CompleteRequestException e) {
            // the response is complete
        } finally {
            try {
                onAfterRequest(context);
            } finally {
                RequestManager.setRequestContext(previousContext);
            }
        }
    }

    private void processRequest(RequestContext context) throws ServletException {
        initializeRequestContext(context);

        String name = getHandlerName(context.getRequest());
        if (isSessionTimedOut(context, name)) {
            onSessionTimeout(context);
        }
        if (isNewSession(context)) {
            onNewSession(context);
        }

        if (name == null) {
            onRequestHandlerNotSpecified(context);
            return;
        }
        RequestHandler handler = (RequestHandler) context.getViewBeanManager().getViewBean(name);
        if (handler == null) {
            onRequestHandlerNotFound(context, name);
            return;
        }
        try {
            onInitializeHandler(context, handler);
            handler.handleRequest(handler.acceptRequest(context.getRequest()));
        } catch (RuntimeException e) {
            throw e;
        } catch (ServletException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            if (handler instanceof RequestCompletionListener) {
                ((RequestCompletionListener) handler).requestComplete();
            }
        }
    }

    // the first segment of the path within the module, or null
    private String getHandlerName(HttpServletRequest request) {
        String path = request.getPathInfo();
        if (path == null) {
            return null;
        }
        path = path.startsWith("/") ? path.substring(1) : path;
        int end = path.indexOf('/');
        path = (end == -1) ? path : path.substring(0, end);
        return (path.length() == 0) ? null : path;
    }

    /**
     * Prepares the request context; subclasses set its managers here.
     */
    protected void initializeRequestContext(RequestContext context) {
    }

    /**
     * Returns whether the request refers to a session that is no longer
     * valid.
     */
    protected boolean isSessionTimedOut(RequestContext context, String handlerName) {
        HttpServletRequest request = context.getRequest();
        return request.getRequestedSessionId() != null && !request.isRequestedSessionIdValid();
    }

    protected void onSessionTimeout(RequestContext context) throws ServletException {
    }

    /**
     * Returns whether the request's session was created by this request.
     */
    protected boolean isNewSession(RequestContext context) {
        HttpSession session = context.getRequest().getSession(false);
        return session != null && session.isNew();
    }

    protected void onNewSession(RequestContext context) throws ServletException {
    }

    /**
     * Called when the request names no handler; answers "not found".
     */
    protected void onRequestHandlerNotSpecified(RequestContext context) throws ServletException {
        sendNotFound(context);
    }

    /**
     * Called when the named handler does not exist; answers "not found".
     */
    protected void onRequestHandlerNotFound(RequestContext context, String handlerName)
            throws ServletException {
        sendNotFound(context);
    }

    private void sendNotFound(RequestContext context) throws ServletException {
        try {
            context.getResponse().sendError(HttpServletResponse.SC_NOT_FOUND);
        } catch (IOException e) {
            throw new ServletException(e);
        }
    }

    /**
     * Called before the handler handles the request.
     */
    protected void onInitializeHandler(RequestContext context, RequestHandler handler)
            throws ServletException {
    }

    /**
     * Called last for each request.
     */
    protected void onAfterRequest(RequestContext context) {
    }
}
