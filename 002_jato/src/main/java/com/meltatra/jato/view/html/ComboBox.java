/*
 * Adds an option list, an optional "none selected" label and a multi-select flag to a display
 * field value. Selection is decided by comparing option values, as text, with the field's current
 * values.
 */
package com.meltatra.jato.view.html;

import com.meltatra.jato.model.Model;
import com.meltatra.jato.util.HtmlUtil;
import com.meltatra.jato.view.DisplayFieldDescriptor;
import com.meltatra.jato.view.View;

/**
 * A drop-down list; its value is the value of the chosen option. Without a model it keeps the
 * value in the parent's default model, under its name or the bound name given.
 */
public class ComboBox extends HtmlDisplayFieldBase implements SelectableGroup {

    /**
     * Starts as an empty list, so getOptions returns a usable list until setOptions replaces it.
     */
    private OptionList options = new OptionList();

    private String labelForNoneSelected;

    /**
     * False by default; getAllowMultipleValues reports it, which tells whether one request
     * parameter may carry several values for this field.
     */
    private boolean multiSelect;

    public ComboBox(View parent, String name, Object defaultValue) {
        super(parent, name, defaultValue);
    }

    public ComboBox(View parent, String name, String boundName, Object defaultValue) {
        super(parent, null, name, boundName, defaultValue);
    }

    public ComboBox(View parent, Model model, String name, Object defaultValue) {
        super(parent, model, name, name, defaultValue);
    }

    public ComboBox(View parent, Model model, String name, String boundName,
        Object defaultValue) {
        super(parent, model, name, boundName, defaultValue);
    }

    public ComboBox(View parent, Model model, String name, String boundName,
        Object defaultValue, DisplayFieldDescriptor descriptor) {
        super(parent, model, name, boundName, defaultValue, descriptor);
    }

    public OptionList getOptions() {
        return options;
    }

    public void setOptions(OptionList options) {
        this.options = options;
    }

    public String getLabelForNoneSelected() {
        return labelForNoneSelected;
    }

    public void setLabelForNoneSelected(String label) {
        labelForNoneSelected = label;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean getAllowMultipleValues() {
        return isMultiSelect();
    }

    /**
     * Compares text, so a stored Integer 5 selects the option whose value is "5"; null entries
     * among the values are skipped, and a null option value is compared as "null".
     */
    public boolean isSelected(Object optionValue) {
        Object[] values = getValues();
        for (int i = 0; values != null && i < values.length; i++) {
            if (values[i] != null && values[i].toString().equals(String.valueOf(optionValue))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the "none selected" option, or "" when there is no label for it.
     */
    public String getNoneSelectedHtmlString(boolean selected) {
        // With a null or empty label no extra option is written; otherwise the option has an empty
        // value and an HTML-escaped label.
        if (labelForNoneSelected == null || labelForNoneSelected.length() == 0) {
            return "";
        }
        return "<OPTION VALUE=\"\"" + (selected ? " SELECTED " : "") + ">"
            + HtmlUtil.escape(labelForNoneSelected);
    }
}
