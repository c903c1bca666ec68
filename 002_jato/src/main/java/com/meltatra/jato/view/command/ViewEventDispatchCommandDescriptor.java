package com.meltatra.jato.view.command;

import com.meltatra.jato.command.CommandDescriptor;
import com.meltatra.jato.view.View;

/**
 * <p>ViewEventDispatchCommandDescriptor is used to configure the
 * {@link ViewEventDispatchCommand}. It contains the method name pattern
 * and the optional target view used to dispatch view events.</p>
 */
public class ViewEventDispatchCommandDescriptor extends CommandDescriptor {
    //--------------------------------------------------------------------------
    // Constants names
    //--------------------------------------------------------------------------
    public static final String PARAM_METHOD_NAME_PATTERN = "methodNamePattern";
    /**
     * These keys must match the names ViewEventDispatchCommand reads from the event's parameter
     * map, or the pattern and target view are never seen.
     */
    public static final String PARAM_TARGET_VIEW = "targetView";

    //--------------------------------------------------------------------------
    // CONSTRUCTOR SECTION
    //--------------------------------------------------------------------------
    
    /**
     * Constructs a new ViewEventDispatchCommandDescriptor instance.
     */
    public ViewEventDispatchCommandDescriptor() {
        // The command is set by Class here, not by name, and getDefaultCommandClass returns the
        // same class.
        setCommandClass(ViewEventDispatchCommand.class);
    }
    
    /**
     * Returns the default command class.
     */
    protected Class getDefaultCommandClass() {
        return ViewEventDispatchCommand.class;
    }

    //--------------------------------------------------------------------------
    // ACCESSOR SECTION
    //--------------------------------------------------------------------------
    
    /**
     * Returns the method name pattern for this command. The method name pattern
     * is used to build the name of the handler method.
     *
     * @return the method name pattern for this command.
     */
    public String getMethodNamePattern() {
        // The pattern should contain "__NAME__", which is replaced by the source view's
        // capitalized name. If no pattern is stored, executing the command throws
        // CommandException.
        return (String)getParameter(PARAM_METHOD_NAME_PATTERN);
    }
    
    /**
     * Sets the method name pattern for this command. The method name pattern
     * is used to build the name of the handler method.
     *
     * @param methodNamePattern the method name pattern for this command.
     */
    public void setMethodNamePattern(String methodNamePattern) {
        setParameter(PARAM_METHOD_NAME_PATTERN, methodNamePattern);
    }
    
    /**
     * Returns the optional target view for this command.
     *
     * @return the optional target view for this command.
     */
    public View getTargetView() {
        return (View)getParameter(PARAM_TARGET_VIEW);
    }
    
    /**
     * Sets the optional target view for this command.
     *
     * @param targetView the optional target view for this command.
     */
    public void setTargetView(View targetView) {
        // This value is optional. When the command finds no target view, it dispatches to the
        // source view's parent, or to the source view itself if there is no parent.
        setParameter(PARAM_TARGET_VIEW, targetView);
    }
}
