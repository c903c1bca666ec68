package com.meltatra.jato.view;

/**
 * Describes a JSP tag of a component that has a body, and the content of its body.
 */
public class JspBodyTagDescriptor extends JspTagDescriptor {
    private final JspTagContentDescriptor contentDescriptor;

    public JspBodyTagDescriptor(String contentType, String tagName, String tagLibURI,
            JspTagAttributeDescriptor[] attributeDescriptors, JspTagContentDescriptor contentDescriptor) {
        super(contentType, tagName, tagLibURI, attributeDescriptors);
        this.contentDescriptor = contentDescriptor;
    }
}
