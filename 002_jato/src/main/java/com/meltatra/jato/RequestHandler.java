package com.meltatra.jato;

import javax.servlet.http.HttpServletRequest;

/**
 * An object that handles requests: <code>acceptRequest</code> tells whether
 * the request invokes something of this handler and returns that invocation
 * (or <code>null</code>), <code>handleRequest</code> carries it out.
 */
public interface RequestHandler extends RequestParticipant {

    RequestContext getRequestContext();

    Object acceptRequest(HttpServletRequest request);

    void handleRequest(Object invocation) throws Exception;
}
