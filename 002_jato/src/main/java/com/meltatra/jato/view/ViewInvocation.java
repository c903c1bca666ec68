package com.meltatra.jato.view;

import com.meltatra.jato.RequestHandler;

/**
 * A request's invocation of a view, as returned by the view's
 * <code>acceptRequest</code>: the request handler that accepted it handles
 * it.
 */
public interface ViewInvocation {

    RequestHandler getRequestHandler();
}
