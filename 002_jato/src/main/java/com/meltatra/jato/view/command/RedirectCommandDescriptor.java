package com.meltatra.jato.view.command;

/**
 * <p>RedirectCommandDescriptor is used to configure the view command used
 * for performing a redirection to a URL. It contains the parameters used by the
 * redirect command. Further properties are defined by the
 * {@link ViewCommandDescriptorBase parent descriptor} class.</p>
 *
 * <p>See the {@link RedirectCommand} class for the command that uses this
 * descriptor.</p>
 */
public class RedirectCommandDescriptor extends ViewCommandDescriptorBase {
    //--------------------------------------------------------------------------
    // CONSTRUCTOR SECTION
    //--------------------------------------------------------------------------
    
    /**
     * Constructs a new RedirectCommandDescriptor instance.
     */
    public RedirectCommandDescriptor() {
        // The command class is recorded by name, and getDefaultCommandClass below names the same
        // class, so the two must change together.
        setCommandClassName(RedirectCommand.class.getName());
    }
    
    /**
     * Returns the default command class.
     */
    protected Class getDefaultCommandClass() {
        return RedirectCommand.class;
    }

    //--------------------------------------------------------------------------
    // ACCESSOR SECTION
    //--------------------------------------------------------------------------
    
    /**
     * Returns the redirection URL to use for this command.
     *
     * @return the redirection URL to use for this command.
     */
    public String getURL() {
        // The URL is kept in the generic parameter map under "url", the same key setURL writes. A
        // non-String stored there directly makes this cast throw ClassCastException.
        return (String)getParameter("url");
    }
    
    /**
     * Sets the redirection URL to use for this command.
     *
     * @param url the redirection URL to use for this command.
     */
    public void setURL(String url) {
        setParameter("url", url);
    }
}
