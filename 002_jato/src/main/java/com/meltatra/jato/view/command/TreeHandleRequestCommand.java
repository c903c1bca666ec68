package com.meltatra.jato.view.command;

import com.meltatra.jato.command.Command;
import com.meltatra.jato.command.CommandEvent;
import com.meltatra.jato.command.CommandException;
import com.meltatra.jato.view.RequestHandlingTreeViewBase;
import com.meltatra.jato.view.TreeHandleViewInvocation;
import com.meltatra.jato.view.event.ViewCommandEvent;

/**
 * The default command of a tree handle: sets the handled node expanded or
 * collapsed, as the request's state parameter says ("true" expands), and
 * displays the tree view's page again.
 */
public class TreeHandleRequestCommand implements Command {

    public void execute(CommandEvent event) throws CommandException {
        RequestHandlingTreeViewBase treeView = (RequestHandlingTreeViewBase) event.getSource();
        String state = event.getRequestContext().getRequest()
            .getParameter(treeView.getTreeHandleStateParameterName());
        treeView.getStateData().setNodeExpanded(
            ((TreeHandleViewInvocation) ((ViewCommandEvent) event).getInvocation()).getNodeId(),
            "true".equals(state));
        treeView.getParentViewBean().forwardTo(event.getRequestContext());
    }
}
