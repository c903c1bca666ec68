package com.meltatra.jato.view;

/**
 * A display field whose value is chosen among choices.
 */
public interface ChoiceDisplayField extends MultiValueDisplayField {

    public Choice[] getChoices();

    /**
     * Returns the label of the "no choice" entry, or null for none.
     */
    public String getNullChoiceLabel();
}
