package com.meltatra.jato.component;

import java.beans.FeatureDescriptor;

/**
 * Describes a configuration property of a component to a design tool: its name and type, how it
 * is shown (display name, description, expert, hidden, editor), and whether it must be set.
 */
public class ConfigPropertyDescriptor extends FeatureDescriptor {
    /** The value is held by each component instance. */
    public static final ValuePolicy DEDICATED_VALUE = new ValuePolicy("dedicated");
    /** The value is shared by the instances of the component. */
    public static final ValuePolicy SHARED_VALUE = new ValuePolicy("shared");

    private final Class propertyType;
    private boolean mandatory;
    private ValuePolicy valuePolicy;
    private Class propertyEditorClass;
    private Object defaultValue;
    private String[] propertyDependencies;

    public ConfigPropertyDescriptor(String name, Class propertyType) {
        setName(name);
        this.propertyType = propertyType;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void setValuePolicy(ValuePolicy valuePolicy) {
        this.valuePolicy = valuePolicy;
    }

    public void setPropertyEditorClass(Class propertyEditorClass) {
        this.propertyEditorClass = propertyEditorClass;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setPropertyDependencies(String[] propertyDependencies) {
        this.propertyDependencies = propertyDependencies;
    }

    /**
     * Whether a property value is held per component instance or shared.
     */
    public static class ValuePolicy {
        private final String name;

        private ValuePolicy(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }
}
