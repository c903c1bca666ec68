package com.meltatra.jato.view.html;

import com.meltatra.jato.command.CommandDescriptor;
import com.meltatra.jato.view.CommandField;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.ViewCommandEvent;

/**
 * A submit button; its value is its label. When it is submitted its parent's handler for it runs.
 */
public class Button extends HtmlDisplayFieldBase implements CommandField {

    public Button(View parent, String name, Object value) {
        super(parent, name, value);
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
