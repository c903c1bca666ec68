/*
 * Sends an HTTP redirect to the URL held in the command event's "url" parameter.
 */
package com.meltatra.jato.view.command;

import com.meltatra.jato.command.Command;
import com.meltatra.jato.command.CommandEvent;
import com.meltatra.jato.command.CommandException;

import java.io.IOException;

/**
 * Redirects the browser to the URL of the "url" parameter.
 */
public class RedirectCommand implements Command {

    public void execute(CommandEvent event) throws CommandException {
        String url = (String) event.getParameters().get("url");
        try {
            event.getRequestContext().getResponse().sendRedirect(url);
        } catch (IOException e) {
            // The IOException from sendRedirect is wrapped, so the failure reaches the caller as a
            // CommandException that names the URL.
            throw new CommandException("Cannot redirect to " + url, e);
        }
    }
}
