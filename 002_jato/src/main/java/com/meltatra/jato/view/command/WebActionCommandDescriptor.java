package com.meltatra.jato.view.command;

import com.meltatra.jato.command.CommandDescriptor;

/**
 * <p>WebActionCommandDescriptor is used to configure the web action view
 * command. It contains the operation name and the web action handler path.
 * Further properties are defined by
 * the {@link com.meltatra.jato.command.CommandDescriptor parent descriptor}
 * class.</p>
 */
public class WebActionCommandDescriptor extends CommandDescriptor {
    //--------------------------------------------------------------------------
    // Constants names
    //--------------------------------------------------------------------------
    public static final String DEFAULT_HANDLER_PATH = "./";

    //--------------------------------------------------------------------------
    // CONSTRUCTOR SECTION
    //--------------------------------------------------------------------------
    
    /**
     * Constructs a new WebActionCommandDescriptor instance.
     */
    public WebActionCommandDescriptor() {
        // Set command operation and class name to use
        setOperationName("ACTION_REFRESH");
        // The operation and command class are set before the handler path, so every new descriptor
        // starts with the "./" default.
        setCommandClassName(WebActionCommand.class.getName());

        // Set the default handler path (see constants declaration)
        setWebActionHandlerPath(DEFAULT_HANDLER_PATH);
    }
    
    /**
     * Returns the default command class.
     */
    protected Class getDefaultCommandClass() {
        return WebActionCommand.class;
    }

    //--------------------------------------------------------------------------
    // ACCESSOR SECTION
    //--------------------------------------------------------------------------
    
    /**
     * Returns the handler path used when a web action is triggered.
     *
     * @return the handler path.
     */
    public String getWebActionHandlerPath() {
        // This key is a literal repeated in the setter, so a spelling change in one silently
        // breaks the pair.
        return (String)getParameter("WebActionHandlerPath");
    }
        
    /**
     * Sets the handler path used when a web action is triggered.
     *
     * @param webActionHandlerPath the handler path.
     */
    public void setWebActionHandlerPath(String webActionHandlerPath) {
        // Calling this overwrites the "./" default set in the constructor.
        setParameter("WebActionHandlerPath", webActionHandlerPath);
    }
}
