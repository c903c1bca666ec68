/*
 * Records which command child of a tiled view a request invoked, and in which tile.
 * DefaultTiledRequestHandlingCommand reads the tile index from it to move the tiled view to that
 * tile before calling the child's handler method.
 */
package com.meltatra.jato.view;

import com.meltatra.jato.RequestHandler;
import com.meltatra.jato.command.CommandDescriptor;

/**
 * The invocation of a command child in one tile of a tiled view.
 */
public class TiledViewInvocation implements ViewInvocation {

    private RequestHandlingTiledViewBase tiledView;
    private String childName;
    private int tileIndex;
    private CommandDescriptor commandDescriptor;

    public TiledViewInvocation(RequestHandlingTiledViewBase tiledView, String childName,
                               String qualifiedChildName, int tileIndex, int imageX, int imageY,
                               CommandDescriptor commandDescriptor) {
        this.tiledView = tiledView;
        this.childName = childName;
        this.tileIndex = tileIndex;
        this.commandDescriptor = commandDescriptor;
    }

    /**
     * The tiled view is the handler, so when RequestHandlingViewBase.handleRequest gets this
     * invocation on another view, it passes it on to the tiled view.
     */
    public RequestHandler getRequestHandler() {
        return tiledView;
    }

    public String getChildName() {
        return childName;
    }

    public int getTileIndex() {
        return tileIndex;
    }

    public CommandDescriptor getCommandDescriptor() {
        return commandDescriptor;
    }
}
