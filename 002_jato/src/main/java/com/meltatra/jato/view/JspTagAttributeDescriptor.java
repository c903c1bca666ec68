package com.meltatra.jato.view;

/**
 * Describes an attribute of a JSP tag of a component: its name, the component property it takes
 * its value from (or null), and its default value (or null).
 */
public class JspTagAttributeDescriptor {
    private final String name;
    private final String propertyName;
    private final String defaultValue;

    public JspTagAttributeDescriptor(String name, String propertyName, String defaultValue) {
        this.name = name;
        this.propertyName = propertyName;
        this.defaultValue = defaultValue;
    }
}
