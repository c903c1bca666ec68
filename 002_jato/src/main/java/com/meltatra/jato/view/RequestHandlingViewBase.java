package com.meltatra.jato.view;

import com.meltatra.jato.RequestCompletionListener;
import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestHandler;
import com.meltatra.jato.command.Command;
import com.meltatra.jato.command.CommandDescriptor;
import com.meltatra.jato.command.CommandFactory;
import com.meltatra.jato.view.command.DefaultRequestHandlingCommand;
import com.meltatra.jato.view.command.ViewEventDispatchCommand;
import com.meltatra.jato.view.event.ViewCommandEvent;

import javax.servlet.http.HttpServletRequest;

/**
 * A container view that handles the requests its command children submit.
 * <P>
 * A command child (a child registered with a <code>CommandField</code>
 * type) is invoked when the request has a parameter named after its
 * qualified name, or after its qualified name with ".x" (image buttons).
 * Requests not for a command child of this view are offered to the child
 * views that are request handlers. The command of the child's command
 * descriptor handles the invocation; by default that calls the method
 * <code>public void handle&lt;Child&gt;Request(RequestInvocationEvent)</code>
 * of the child's parent.
 */
public class RequestHandlingViewBase extends ContainerViewBase
        implements RequestHandler, RequestCompletionListener {

    private RequestContext requestContext;

    public RequestHandlingViewBase() {
    }

    public RequestHandlingViewBase(View parent, String name) {
        super(parent, name);
    }

    /**
     * Returns the request context set on this view, else that of the
     * nearest ancestor request handler.
     */
    public RequestContext getRequestContext() {
        if (requestContext == null) {
            for (View view = getParent(); view != null && requestContext == null;
                 view = view.getParent()) {
                if (view instanceof RequestHandler) {
                    requestContext = ((RequestHandler) view).getRequestContext();
                }
            }
        }
        return requestContext;
    }

    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public ViewBean getViewBean(Class viewBeanClass) {
        return getRequestContext().getViewBeanManager().getViewBean(viewBeanClass);
    }

    public Object acceptRequest(HttpServletRequest request) {
        String[] names = getCommandChildNames();
        for (int i = 0; i < names.length; i++) {
            String parameterName = getQualifiedName() +
                ViewBase.getQualifiedViewNameSeparator() + names[i];
            if (request.getParameter(parameterName) != null ||
                request.getParameter(parameterName + ".x") != null) {
                return new CommandChildInvocation(this, names[i]);
            }
        }

        names = getChildNames(RequestHandler.class);
        for (int i = 0; i < names.length; i++) {
            Object invocation = ((RequestHandler) getChild(names[i])).acceptRequest(request);
            if (invocation != null) {
                return invocation;
            }
        }
        return null;
    }

    /**
     * Executes the command of the invoked command child, or passes an
     * invocation accepted by a child view on to it.
     */
    public void handleRequest(Object invocation) throws Exception {
        ViewInvocation viewInvocation = (ViewInvocation) invocation;
        if (viewInvocation.getRequestHandler() != this) {
            viewInvocation.getRequestHandler().handleRequest(invocation);
            return;
        }

        CommandField field = (CommandField) getChild(((CommandChildInvocation) invocation).childName);
        CommandDescriptor descriptor = field.getCommandDescriptor();
        if (descriptor == null) {
            descriptor = ViewEventDispatchCommand.COMMAND_DESCRIPTOR;
        }
        Command command = descriptor.getCommand();
        if (command == null) {
            command = CommandFactory.getCommand(DefaultRequestHandlingCommand.class);
        }

        ViewCommandEvent event = new ViewCommandEvent(field, getRequestContext(),
            descriptor.getOperationName(), descriptor.getParameters(), viewInvocation);
        field.beforeCommand(event);
        command.execute(event);
    }

    /**
     * Passes the end of the request on to the created children that listen
     * for it.
     */
    public void requestComplete() {
        String[] names = getChildNames(RequestCompletionListener.class);
        for (int i = 0; i < names.length; i++) {
            if (childExists(names[i])) {
                ((RequestCompletionListener) getChild(names[i])).requestComplete();
            }
        }
    }

    /**
     * The invocation of a command child of this view.
     */
    static class CommandChildInvocation implements ViewInvocation {

        private RequestHandler view;
        private String childName;

        CommandChildInvocation(RequestHandler view, String childName) {
            this.view = view;
            this.childName = childName;
        }

        public RequestHandler getRequestHandler() {
            return view;
        }
    }
}
