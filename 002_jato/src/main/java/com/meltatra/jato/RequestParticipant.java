package com.meltatra.jato;

/**
 * An object that takes part in a request and receives its request context
 * (or <code>null</code> when it is detached from it).
 */
public interface RequestParticipant {

    void setRequestContext(RequestContext context);
}
