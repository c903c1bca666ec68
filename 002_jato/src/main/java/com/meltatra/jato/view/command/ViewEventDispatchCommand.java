package com.meltatra.jato.view.command;

import com.meltatra.jato.command.Command;
import com.meltatra.jato.command.CommandDescriptor;
import com.meltatra.jato.command.CommandEvent;
import com.meltatra.jato.command.CommandException;
import com.meltatra.jato.util.StringTokenizer2;
import com.meltatra.jato.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A Command object initiated by a view that executes a handler method on
 * a target view. The handler method name is built from the method name
 * pattern in the command event parameters, and the method is called with
 * the command event which initiated this command.
 */
public class ViewEventDispatchCommand implements Command {
    //--------------------------------------------------------------------------
    // Constants names
    //--------------------------------------------------------------------------
    public static final String HANDLE_REQUEST_METHOD_PREFIX = "handle";
    public static final String HANDLE_REQUEST_METHOD_SUFFIX = "Request";
    
    /**
     * Option flag for falling back to legacy request event handler
     * signatures.
     */
    public static final boolean OPTION_FALLBACK_TO_LEGACY_REQUEST_EVENT_SIGNATURES = true;

    //--------------------------------------------------------------------------
    // Standard (static) descriptor object instance
    //--------------------------------------------------------------------------
    
    /**
     * The default command descriptor.
     */
    public static final CommandDescriptor COMMAND_DESCRIPTOR =
        new CommandDescriptor(DefaultRequestHandlingCommand.class, "DEFAULT", null);
    
    //--------------------------------------------------------------------------
    // COMMAND METHOD SECTION
    //--------------------------------------------------------------------------
    
    /**
     * Builds the handler method name by replacing "__NAME__" in the method
     * name pattern with the capitalized name of the source view, locates a
     * public method of that name taking a single command event on the target
     * view, and invokes it with the command event.
     *
     * The target view is the "targetView" parameter if given, otherwise the
     * source view's parent, otherwise the source view itself.
     *
     * @param event the command event that describes this command
     * @exception CommandException if any errors occur executing the command
     *
     * @see View
     */
    public void execute(CommandEvent event) throws CommandException {
        // Fetch the view that triggered the initial request
        View executingView = (View)event.getSource();
        
        // Capitalize the first letter of the view name for use in the
        // handler method name
        char[] executingViewChars = executingView.getName().toCharArray();
        // The source view's name must be non-empty, since index 0 is read without a check. Only
        // the first character changes: "save" becomes "Save", so the pattern
        // "handle__NAME__Request" yields "handleSaveRequest".
        executingViewChars[0] = Character.toUpperCase(executingViewChars[0]);

        // Use method name pattern provided
        String handlerPattern = (String)event.getParameters().get(
                ViewEventDispatchCommandDescriptor.PARAM_METHOD_NAME_PATTERN);
        // A descriptor with no pattern fails here instead of searching for a method whose name is
        // built from null.
        if (handlerPattern == null) {
            throw new CommandException("Target method pattern was null");
        }
        
        // Construct final method name from pattern.
        String pattern = StringTokenizer2.replace(handlerPattern, "__NAME__",
                new String(executingViewChars));
        // The lookup loop matches names with ==, not equals, so this intern() call cannot be
        // dropped. Without it no handler would ever match, and every dispatch would end in "not
        // found".
        String targetMethodName  = pattern.intern();

        // find the view to dispatch to, using the target view if specified.
        // otherwise use the senders parent view, and if no parent view,
        // use the senders view itself.
        View targetView =
            (View)event.getParameters().get(
            ViewEventDispatchCommandDescriptor.PARAM_TARGET_VIEW);

        if (targetView == null) targetView = executingView.getParent();
        if (targetView == null) targetView = executingView;

        Class dispatchClass = targetView.getClass();
        // getMethods returns only public methods, inherited ones included. A handler declared
        // protected, package-private or private is never found.
        Method[] methods = dispatchClass.getMethods();
        Class[] parameterTypes;
        Method methodToExecute = null;

        // Locate desired method among this view's publically accessible methods.
        // The method name is interned, so identity comparison is sufficient.
        for (int i=0; i<methods.length; i++) {
            if (methods[i].getName() == targetMethodName) {

                // Found the method w/the right name.  Now test signature.
                parameterTypes = methods[i].getParameterTypes();
                // Same-named overloads with another signature are skipped. A parameter declared as
                // CommandEvent or any subtype matches, but invoke then needs the actual event to
                // be an instance of that declared type.
                if (parameterTypes == null
                    || parameterTypes.length != 1
                    || !CommandEvent.class.isAssignableFrom(parameterTypes[0])) {

                    continue;
                }

                // Found it!
                methodToExecute = methods[i];
                // The first qualifying method in getMethods order wins. That order is unspecified,
                // so two qualifying overloads leave the choice undetermined.
                break;
            }
        }

        if (methodToExecute == null) {
            throw new CommandException("Handler method \""
                                       + targetMethodName + "\" not found");
        }

        // execute the target method
        try {
            // The single event is passed as the only element of the argument array, matching the
            // one-parameter signature checked above.
            methodToExecute.invoke(targetView, new Object[] {event});
            
        } catch (IllegalAccessException iae) {
            throw new CommandException("Handler method \""
                                       + targetMethodName + "\" not accessible",
                                       iae);

        } catch (InvocationTargetException ite) {
            // The handler's own exception is unwrapped so callers see it directly.
            // CommandException and RuntimeException are rethrown unchanged; anything else, Errors
            // included, is wrapped in a new CommandException.
            Throwable targetException = ite.getTargetException();
            if (targetException instanceof CommandException)
                throw (CommandException)targetException;
            else if (targetException instanceof RuntimeException)
                throw (RuntimeException)targetException;
            else
                throw new CommandException("Handler method \""
                                           + targetMethodName
                                           + "\" threw an exception",
                                           targetException);
        }
    }
}
