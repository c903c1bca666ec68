package com.meltatra.jato.view;

/**
 * Describe a tag and its content type.
 *
 */
public class JspTagDescriptor {

    /**
     * This tag expects HTML content.
     */
    public final static String ENCODING_HTML = "text/html";

    /**
     * Any encoding will do.
     */
    public final static String ENCODING_ALL = "*";

    /**
     * The name of the "name" property of the emitted tag.
     */
    public final static String ASSUMED_PROPERTY_NAME = "name";

    /**
     * The name of the "class" property of the emitted tag.
     */
    public final static String ASSUMED_PROPERTY_CLASS = "class";

    private String contentType;
    private String tagName;
    private String tagLibURI;
    private String headContent;
    private JspTagAttributeDescriptor [] attributeDescriptors;

    /**
     * Create an instance of a JspTagDescriptor.
     *
     * @param contentType the MIME type associated with the tag
     * @param tagName the name of the tag
     * @param tagLibURI the identifier of the tag library
     */
    public JspTagDescriptor(String contentType,
                            String tagName,
                            String tagLibURI) {
        this.contentType = contentType;
        this.tagName = tagName;
        this.tagLibURI = tagLibURI;
    }

    /**
     * Create an instance of a JspTagDescriptor.
     *
     * @param contentType the MIME type associated with the tag
     * @param tagName the name of the tag
     * @param tagLibURI the identifier of the tag library
     * @param attributeDescriptors the list of passed attributes
     */
    public JspTagDescriptor(String contentType,
                            String tagName,
                            String tagLibURI,
                            JspTagAttributeDescriptor [] attributeDescriptors) {
        this (contentType, tagName, tagLibURI);
        this.attributeDescriptors = attributeDescriptors;
    }

    /**
     * Get the tag name.
     *
     * @return the tag name
     */
    public String getTagName() {
        return tagName;
    }

    /**
     * Get the content type of the tag.
     *
     * @return the tag's content type
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Get the tag library URI that the tag exists in
     *
     * @return the tag library URI that the tag exists in
     */
    public String getTagLibURI() {
        return tagLibURI;
    }

    /**
     * Get the attribute descriptors.
     *
     * @return the attribute descriptors
     */
    public JspTagAttributeDescriptor[] getAttributeDescriptors() {
        return attributeDescriptors;
    }

    /**
     * Set the attribute descriptors.
     *
     * @param attributeDescriptors the attribute descriptors
     */
    public void setAttributeDescriptors(
        JspTagAttributeDescriptor[] attributeDescriptors) {

        this.attributeDescriptors = attributeDescriptors;
    }

    /**
     * Gets the HTML content, if any, that must be emitted inside the head tag.
     * (typically used for emitting JavaScript client code).
     *
     * @return the head content, or null if there is none
     */
    public String getHeadContent() {
        return headContent;
    }

    /**
     * Sets the HTML content, if any, that must be emitted inside the head tag.
     * (typically used for emitting JavaScript client code).
     *
     * @param head the head content
     */
    public void setHeadContent(String head) {
        headContent = head;
    }
}
