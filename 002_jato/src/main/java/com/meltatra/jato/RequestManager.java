package com.meltatra.jato;

/**
 * Holds the request context of the request that the current thread
 * processes. The application servlet binds it before any view bean or model
 * of the request is created and restores the previous one at the end, so
 * that a request forwarded to another module servlet gets its own.
 */
public class RequestManager {

    private static final ThreadLocal currentContext = new ThreadLocal();

    public static RequestContext getRequestContext() {
        return (RequestContext) currentContext.get();
    }

    static void setRequestContext(RequestContext context) {
        currentContext.set(context);
    }
}
