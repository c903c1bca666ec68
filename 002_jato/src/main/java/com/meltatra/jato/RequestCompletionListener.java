package com.meltatra.jato;

/**
 * Notified by the application servlet when the current request has been
 * processed completely.
 */
public interface RequestCompletionListener {

    void requestComplete();
}
