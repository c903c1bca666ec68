package com.meltatra.jato.view.html;

import com.meltatra.jato.command.CommandDescriptor;
import com.meltatra.jato.view.CommandField;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.ViewCommandEvent;

/**
 * A link that submits its value to the page. When it is submitted its parent's handler for it runs.
 */
public class HREF extends HtmlDisplayFieldBase implements CommandField {

    public HREF(View parent, String name, Object value) {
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
