package com.meltatra.jato.view.html;

import java.util.ArrayList;
import java.util.List;

/**
 * The ordered options of a combo box, list box or radio button group.
 */
public class OptionList {

    private List options = new ArrayList();

    public OptionList() {
    }

    /**
     * Pairs labels and values by position.
     */
    public OptionList(String[] labels, String[] values) {
        for (int i = 0; i < labels.length; i++) {
            add(labels[i], values[i]);
        }
    }

    public OptionList(Option[] options) {
        for (int i = 0; i < options.length; i++) {
            add(options[i]);
        }
    }

    public void add(Option option) {
        options.add(option);
    }

    public void add(String label, String value) {
        add(new Option(label, value));
    }

    public int size() {
        return options.size();
    }

    public Option get(int index) {
        return (Option) options.get(index);
    }

    public String getValue(int index) {
        return get(index).getValue();
    }

    public boolean hasValue(String value) {
        return indexOf(value) != -1;
    }

    /**
     * Returns the label of the first option with the value, or null.
     */
    public String getValueLabel(String value) {
        int index = indexOf(value);
        return index == -1 ? null : get(index).getLabel();
    }

    public Option[] toOptionArray() {
        return (Option[]) options.toArray(new Option[options.size()]);
    }

    private int indexOf(String value) {
        for (int i = 0; i < size(); i++) {
            if (value == null ? getValue(i) == null : value.equals(getValue(i))) {
                return i;
            }
        }
        return -1;
    }
}
