package com.meltatra.jato.command;

import com.meltatra.jato.RequestContext;

import java.util.Map;

/**
 * Describes the execution of a command: its source, the request context and
 * the parameters of the command's descriptor.
 */
public interface CommandEvent {

    Object getSource();

    RequestContext getRequestContext();

    String getOperationName();

    Map getParameters();
}
