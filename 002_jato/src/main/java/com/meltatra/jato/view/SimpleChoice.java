/*
 * Holds one label and value pair for a list of choices; either pass both to the constructor, or
 * use the no-argument constructor and set them later.
 */
package com.meltatra.jato.view;

/**
 * A choice holding its label and value.
 */
public class SimpleChoice implements Choice {

    private String label;
    /**
     * Typed as Object, so any value can be paired with a text label.
     */
    private Object value;

    public SimpleChoice() {
    }

    public SimpleChoice(String label, Object value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
