package com.meltatra.jato.model;

import com.meltatra.jato.component.ConfigPropertyDescriptor;

/**
 * Describes a field group of a model component to a design tool: the group (name, class and
 * properties), the class of its fields, the methods that add a field to the model and set the
 * group, and how fields are named and shown.
 */
public class ModelFieldGroupDescriptor {
    private final String name;
    private final Class groupClass;
    private final ConfigPropertyDescriptor[] configPropertyDescriptors;
    private final Class fieldClass;
    private final String addFieldMethodName;
    private final String setGroupMethodName;
    private String fieldBaseName;
    private String fieldTypeDisplayName;
    private String groupDisplayName;
    private Class fieldPropertyEditorClass;

    public ModelFieldGroupDescriptor(String name, Class groupClass,
            ConfigPropertyDescriptor[] configPropertyDescriptors, Class fieldClass,
            String addFieldMethodName, String setGroupMethodName) {
        this.name = name;
        this.groupClass = groupClass;
        this.configPropertyDescriptors = configPropertyDescriptors;
        this.fieldClass = fieldClass;
        this.addFieldMethodName = addFieldMethodName;
        this.setGroupMethodName = setGroupMethodName;
    }

    public void setFieldBaseName(String fieldBaseName) {
        this.fieldBaseName = fieldBaseName;
    }

    public void setFieldTypeDisplayName(String fieldTypeDisplayName) {
        this.fieldTypeDisplayName = fieldTypeDisplayName;
    }

    public void setGroupDisplayName(String groupDisplayName) {
        this.groupDisplayName = groupDisplayName;
    }

    public void setFieldPropertyEditorClass(Class fieldPropertyEditorClass) {
        this.fieldPropertyEditorClass = fieldPropertyEditorClass;
    }
}
