package com.meltatra.jato.view.html;

import com.meltatra.jato.model.Model;
import com.meltatra.jato.view.BooleanDisplayField;
import com.meltatra.jato.view.DisplayFieldDescriptor;
import com.meltatra.jato.view.View;

/**
 * A check box holding its true value when checked and its false value when not.
 */
public class CheckBox extends HtmlDisplayFieldBase implements BooleanDisplayField {

    private Object trueValue;

    private Object falseValue;

    public CheckBox(View parent, String name, Object trueValue, Object falseValue,
        boolean checked) {
        this(parent, null, name, name, trueValue, falseValue, checked, null);
    }

    public CheckBox(View parent, Model model, String name, Object trueValue, Object falseValue,
        boolean checked) {
        this(parent, model, name, name, trueValue, falseValue, checked, null);
    }

    /**
     * The descriptor is null at every call site and adds nothing.
     */
    public CheckBox(View parent, Model model, String name, String boundName, Object trueValue,
        Object falseValue, boolean checked, DisplayFieldDescriptor descriptor) {
        super(parent, model, name, boundName, checked ? trueValue : falseValue);
        this.trueValue = trueValue;
        this.falseValue = falseValue;
    }

    public Object getTrueValue() {
        return trueValue;
    }

    public Object getFalseValue() {
        return falseValue;
    }

    /**
     * Returns whether the value, compared as text, is the true value.
     */
    public boolean booleanValue() {
        return String.valueOf(trueValue).equals(String.valueOf(getValue()));
    }

    public boolean isChecked() {
        return booleanValue();
    }

    public void setChecked(boolean checked) {
        setValue(checked ? trueValue : falseValue);
    }
}
