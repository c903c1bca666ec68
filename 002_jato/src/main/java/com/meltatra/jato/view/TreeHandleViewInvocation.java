/*
 * Carries the id of the tree node whose handle a request clicked, along with the tree view and its
 * command descriptor. TreeHandleRequestCommand reads the node id to set that node expanded or
 * collapsed in the tree's state data.
 */
package com.meltatra.jato.view;

import com.meltatra.jato.RequestHandler;
import com.meltatra.jato.command.CommandDescriptor;

/**
 * The invocation of a tree view's handle (expand or collapse) for one node.
 */
public class TreeHandleViewInvocation implements ViewInvocation {

    private RequestHandlingTreeViewBase treeView;
    private CommandDescriptor commandDescriptor;
    /**
     * Kept as the request's string; SimpleTreeViewStateData keys its map by String.valueOf of the
     * id, so the string finds the stored entry.
     */
    private String nodeId;

    public TreeHandleViewInvocation(RequestHandlingTreeViewBase treeView, String childName,
                                    String qualifiedChildName, CommandDescriptor commandDescriptor,
                                    String nodeId) {
        this.treeView = treeView;
        this.commandDescriptor = commandDescriptor;
        this.nodeId = nodeId;
    }

    public RequestHandler getRequestHandler() {
        return treeView;
    }

    public CommandDescriptor getCommandDescriptor() {
        return commandDescriptor;
    }

    public String getNodeId() {
        return nodeId;
    }
}
