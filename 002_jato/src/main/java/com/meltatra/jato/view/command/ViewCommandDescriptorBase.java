package com.meltatra.jato.view.command;

import com.meltatra.jato.command.CommandDescriptor;

import java.util.Map;

/**
 * <p>ViewCommandDescriptorBase is the base descriptor class for view
 * command descriptors. It contains parameters used by all view commands.
 * All the configuration information is stored in name-value pairs, but this
 * class has helper methods for retrieving specific configuration
 * information.</p>
 */
public class ViewCommandDescriptorBase extends CommandDescriptor {
    //--------------------------------------------------------------------------
    // Constants names
    //--------------------------------------------------------------------------
    public static final String PARAM_USER_PARAMETERS = "userParameters";

    //--------------------------------------------------------------------------
    // ACCESSOR SECTION
    //--------------------------------------------------------------------------
    
    /**
     * Returns the user-defined parameters for this command descriptor. The
     * map instance returned contains user-defined parameter
     * information ("key-value" pairs stored under PARAM_USER_PARAMETERS).
     *
     * @return the user-defined parameters for this command descriptor.
     */
    public Map getUserParameters() {
        // This returns whatever is stored under PARAM_USER_PARAMETERS. A non-Map value put there
        // through setParameter makes this cast throw ClassCastException.
        return (Map)getParameter(PARAM_USER_PARAMETERS);
    }
    
    /**
     * Sets the user-defined parameters for this command descriptor. The
     * map instance contains user-defined parameter
     * information ("key-value" pairs stored under PARAM_USER_PARAMETERS).
     *
     * @param parameters the user-defined parameters for this command descriptor.
     */
    public void setUserParameters(Map parameters) {
        // This shares the descriptor's single parameter map with other settings such as "url", so
        // subclasses must not reuse the "userParameters" key for anything else.
        setParameter(PARAM_USER_PARAMETERS, parameters);
    }
}
