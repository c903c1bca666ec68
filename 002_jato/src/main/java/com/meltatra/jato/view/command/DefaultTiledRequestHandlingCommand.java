package com.meltatra.jato.view.command;

import com.meltatra.jato.command.CommandDescriptor;
import com.meltatra.jato.command.CommandEvent;
import com.meltatra.jato.command.CommandException;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.TiledViewBase;
import com.meltatra.jato.view.TiledViewInvocation;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.ViewCommandEvent;

/**
 * The default command of a command child of a tiled view: moves the tiled
 * view to the tile the child was invoked in, then calls the
 * <code>handle&lt;Child&gt;Request</code> method of the tiled view.
 */
public class DefaultTiledRequestHandlingCommand extends DefaultRequestHandlingCommand {

    public static final CommandDescriptor COMMAND_DESCRIPTOR =
        new CommandDescriptor(DefaultTiledRequestHandlingCommand.class, "DEFAULT");

    public void execute(CommandEvent event) throws CommandException {
        TiledViewBase tiledView = (TiledViewBase) ((View) event.getSource()).getParent();
        try {
            tiledView.setTileIndex(
                ((TiledViewInvocation) ((ViewCommandEvent) event).getInvocation()).getTileIndex());
        } catch (ModelControlException e) {
            throw new CommandException("Cannot move to the invoked tile", e);
        }
        super.execute(event);
    }
}
