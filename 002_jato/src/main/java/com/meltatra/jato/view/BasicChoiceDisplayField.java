package com.meltatra.jato.view;

import java.util.ArrayList;
import java.util.List;

/**
 * A display field whose value, or values, is chosen among its choices.
 */
public class BasicChoiceDisplayField extends BasicDisplayField implements ChoiceDisplayField {

    private Choice[] choices;

    private boolean allowMultipleValues;

    public BasicChoiceDisplayField() {
    }

    public BasicChoiceDisplayField(View parent, String name) {
        super(parent, name);
    }

    public Choice[] getChoices() {
        return choices;
    }

    public void setChoices(Choice[] choices) {
        this.choices = choices;
    }

    public boolean getAllowMultipleValues() {
        return allowMultipleValues;
    }

    public void setAllowMultipleValues(boolean allow) {
        allowMultipleValues = allow;
    }

    /**
     * No field of this kind shows a "no choice" entry.
     */
    public String getNullChoiceLabel() {
        return null;
    }

    /**
     * Returns those choices of the field whose value, compared as text, is one of the field's
     * values.
     */
    public static Choice[] getSelectedChoices(ChoiceDisplayField field) {
        List selected = new ArrayList();
        Choice[] choices = field.getChoices();
        Object[] values = field.getValues();
        for (int i = 0; choices != null && values != null && i < choices.length; i++) {
            for (int j = 0; j < values.length; j++) {
                if (values[j] != null && choices[i].getValue() != null
                    && values[j].toString().equals(choices[i].getValue().toString())) {
                    selected.add(choices[i]);
                    break;
                }
            }
        }
        return (Choice[]) selected.toArray(new Choice[selected.size()]);
    }
}
