package com.meltatra.jato.view;

import com.meltatra.jato.command.CommandDescriptor;
import com.meltatra.jato.view.event.ViewCommandEvent;

/**
 * A command field with no markup of its own; its parent's handler for it runs when it is
 * submitted.
 */
public class BasicCommandField extends BasicDisplayField implements CommandField {

    public BasicCommandField(View parent, String name) {
        super(parent, name);
    }

    /**
     * Returns null: the parent's default command calls its handler for this field.
     */
    public CommandDescriptor getCommandDescriptor() {
        return null;
    }

    public void beforeCommand(ViewCommandEvent event) {
    }
}
