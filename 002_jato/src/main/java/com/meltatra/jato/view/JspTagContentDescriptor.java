/*
 * Holds a JSP tag body as a content string, an exclusive flag and an optional array of token
 * descriptors, each with a plain getter and setter.
 */
package com.meltatra.jato.view;

public class JspTagContentDescriptor
{

    //
    // Member variables.
    //

    /**
     * Content string for this body.
     */
    private String bodyContent;

    /**
     * Exclusive flag.
     */
    private boolean exclusive;

    /**
     * Token descriptor array
     */
    private JspTagContentTokenDescriptor[]  tokenDescriptors;

    //
    // Constructors
    //

    public JspTagContentDescriptor(String bodyContent, boolean exclusive)
    {
        this.bodyContent = bodyContent;
        this.exclusive  = exclusive;
    }

    /**
     * Delegates content and flag to the two-argument constructor, and that constructor used alone
     * leaves the token array null.
     */
    public JspTagContentDescriptor(
        String bodyContent,
        boolean exclusive,
        JspTagContentTokenDescriptor[] tokenDescriptors)
    {
        this(bodyContent, exclusive);
        this.tokenDescriptors = tokenDescriptors;
    }

    //
    // Accessors and mutators
    //

    public String getBodyContent()
    {
        return this.bodyContent;
    }

    public void setBodyContent(String bodyContent)
    {
        this.bodyContent = bodyContent;
    }

    public boolean isExclusive()
    {
        return this.exclusive;
    }

    public void setExclusive(boolean exclusive)
    {
        this.exclusive = exclusive;
    }

    /**
     * Returns the stored array itself rather than a copy, so element changes made by a caller are
     * seen through this descriptor. The result is null when no tokens were given.
     */
    public JspTagContentTokenDescriptor[] getTokenDescriptors()
    {
        return this.tokenDescriptors;
    }

    public void setTokenDescriptors(
        JspTagContentTokenDescriptor[] tokenDescriptors)
    {
        // Stores the caller's array reference as given, so the caller and this descriptor share
        // it.
        this.tokenDescriptors = tokenDescriptors;
    }
}
