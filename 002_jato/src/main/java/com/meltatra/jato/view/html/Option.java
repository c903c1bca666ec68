package com.meltatra.jato.view.html;

/**
 * One option of an option list: the label shown and the value it sets.
 */
public class Option {

    private String label;
    private String value;

    public Option(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
