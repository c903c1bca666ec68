/*
 * A hidden input field whose constructors only forward to HtmlDisplayFieldBase, either holding its
 * own value or bound to the model field named boundName.
 */
package com.meltatra.jato.view.html;

import com.meltatra.jato.model.Model;
import com.meltatra.jato.view.DisplayFieldDescriptor;
import com.meltatra.jato.view.View;

/**
 * A hidden input field.
 */
public class HiddenField extends HtmlDisplayFieldBase {

    public HiddenField(View parent, String name, Object value) {
        super(parent, name, value);
    }

    public HiddenField(View parent, Model model, String name, String boundName, Object value) {
        super(parent, model, name, boundName, value);
    }

    /**
     * The descriptor reaches a base constructor that drops it, so this acts like the five-argument
     * form.
     */
    public HiddenField(View parent, Model model, String name, String boundName, Object value,
        DisplayFieldDescriptor descriptor) {
        super(parent, model, name, boundName, value, descriptor);
    }
}
