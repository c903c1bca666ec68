package com.meltatra.jato.view.command;

import com.meltatra.jato.command.Command;
import com.meltatra.jato.command.CommandEvent;
import com.meltatra.jato.command.CommandException;
import com.meltatra.jato.view.ContainerView;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBase;
import com.meltatra.jato.view.WebActionHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;

/**
 * Performs the web action named by the operation name (ACTION_FIRST,
 * ACTION_NEXT, ACTION_PREVIOUS, ACTION_LAST, ACTION_SELECT, ACTION_UPDATE,
 * ACTION_INSERT, ACTION_DELETE, ACTION_NONE, ACTION_EXECUTE,
 * ACTION_REFRESH) on the web action handler at the path of the
 * "WebActionHandlerPath" parameter, relative to the command child's parent
 * ("./" is the parent itself), then displays the page again.
 */
public class WebActionCommand implements Command {

    // the action types are the positions in this list
    private static final List ACTIONS = Arrays.asList(new String[] {null, "ACTION_FIRST",
        "ACTION_NEXT", "ACTION_PREVIOUS", "ACTION_LAST", "ACTION_SELECT", "ACTION_UPDATE",
        "ACTION_INSERT", "ACTION_DELETE", "ACTION_NONE", "ACTION_EXECUTE", "ACTION_REFRESH"});

    public void execute(CommandEvent event) throws CommandException {
        View parent = ((View) event.getSource()).getParent();
        String path = (String) event.getParameters().get("WebActionHandlerPath");
        View handler = (path == null || path.equals(WebActionCommandDescriptor.DEFAULT_HANDLER_PATH))
            ? parent : ((ContainerView) parent).getChild(path);

        int actionType = ACTIONS.indexOf(event.getOperationName());
        if (actionType < 1) {
            throw new CommandException("Unknown web action " + event.getOperationName());
        }
        try {
            ((WebActionHandler) handler).handleWebAction(actionType);
        } catch (IOException e) {
            throw new CommandException("Web action " + event.getOperationName() + " failed", e);
        } catch (ServletException e) {
            throw new CommandException("Web action " + event.getOperationName() + " failed", e);
        }
        ViewBase.getRootView(parent).forwardTo(event.getRequestContext());
    }
}
