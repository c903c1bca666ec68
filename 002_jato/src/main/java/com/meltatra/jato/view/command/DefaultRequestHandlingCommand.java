package com.meltatra.jato.view.command;

import com.meltatra.jato.command.CommandEvent;
import com.meltatra.jato.command.CommandException;
import com.meltatra.jato.view.event.ViewCommandEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * The default command of a command child: calls the method
 * <code>public void handle&lt;Child&gt;Request(RequestInvocationEvent)</code>
 * of the child's parent view, the child's name capitalized.
 */
public class DefaultRequestHandlingCommand extends ViewEventDispatchCommand {

    public void execute(CommandEvent event) throws CommandException {
        Map parameters = new HashMap();
        if (event.getParameters() != null) {
            parameters.putAll(event.getParameters());
        }
        parameters.put(ViewEventDispatchCommandDescriptor.PARAM_METHOD_NAME_PATTERN,
            HANDLE_REQUEST_METHOD_PREFIX + "__NAME__" + HANDLE_REQUEST_METHOD_SUFFIX);
        super.execute(new ViewCommandEvent(event.getSource(), event.getRequestContext(),
            event.getOperationName(), parameters, ((ViewCommandEvent) event).getInvocation()));
    }
}
