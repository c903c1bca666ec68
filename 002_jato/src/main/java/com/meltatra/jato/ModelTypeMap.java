package com.meltatra.jato;

/**
 * The model types of an application, handed to each request's
 * <code>ModelManager</code>.
 */
public interface ModelTypeMap {
}
