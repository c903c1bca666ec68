package com.meltatra.jato.view;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * A view that handles web actions (first, next, refresh, update ...) on
 * its models.
 */
public interface WebActionHandler {

    void handleWebAction(int actionType) throws IOException, ServletException;

    void setAutoRetrieveEnabled(boolean enabled);
}
