package com.meltatra.jato.model;

/**
 * Maps a model field name to the bean property that holds its value.
 */
public class BeanPropertyFieldDescriptor implements ModelFieldDescriptor {

    private String name;
    private String propertyName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }
}
