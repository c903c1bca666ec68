package com.meltatra.jato.view;

import com.meltatra.jato.command.CommandDescriptor;
import com.meltatra.jato.view.event.ViewCommandEvent;

/**
 * A display field that submits a request, such as a button or a link. The request parameter
 * named after its qualified name selects it, and its parent runs its command.
 */
public interface CommandField extends DisplayField {

    /**
     * Returns the command to run, or null for the parent's default command.
     */
    public CommandDescriptor getCommandDescriptor();

    /**
     * Called just before the command runs.
     */
    public void beforeCommand(ViewCommandEvent event);
}
