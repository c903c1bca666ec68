package com.meltatra.jato.view.html;

import com.meltatra.jato.model.Model;
import com.meltatra.jato.view.DisplayFieldDescriptor;
import com.meltatra.jato.view.DisplayFieldImpl;
import com.meltatra.jato.view.View;

/**
 * A display field rendered as HTML.
 */
public class HtmlDisplayFieldBase extends DisplayFieldImpl implements HtmlDisplayField {

    private String extraHtml;

    public HtmlDisplayFieldBase(View parent, String name, Object value) {
        super(parent, name, value);
    }

    public HtmlDisplayFieldBase(View parent, Model model, String name, String boundName,
        Object value) {
        super(parent, model, name, boundName, value);
    }

    /**
     * The descriptor is null at every call site and adds nothing.
     */
    public HtmlDisplayFieldBase(View parent, Model model, String name, String boundName,
        Object value, DisplayFieldDescriptor descriptor) {
        super(parent, model, name, boundName, value);
    }

    public String getExtraHtml() {
        return extraHtml;
    }

    public void setExtraHtml(String extraHtml) {
        this.extraHtml = extraHtml;
    }

    /**
     * Returns the value as text, or null.
     */
    public String stringValue() {
        Object value = getValue();
        return value == null ? null : value.toString();
    }
}
