package com.meltatra.jato.view.html;

import com.meltatra.jato.view.MultiValueDisplayField;

/**
 * A field whose value, or values, is chosen among the options of an option list.
 */
public interface SelectableGroup extends HtmlDisplayField, MultiValueDisplayField {

    public OptionList getOptions();

    /**
     * Returns whether the option value, compared as text, is one of the field's values.
     */
    public boolean isSelected(Object optionValue);

    public boolean isMultiSelect();

    /**
     * Returns the label of the "none selected" entry; null or empty for none.
     */
    public String getLabelForNoneSelected();
}
