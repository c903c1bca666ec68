/*
 * Text shown as it is, either holding its own value or bound to the model field named boundName.
 * Each constructor only forwards to HtmlDisplayFieldBase and adds no behavior.
 */
package com.meltatra.jato.view.html;

import com.meltatra.jato.model.Model;
import com.meltatra.jato.view.DisplayFieldDescriptor;
import com.meltatra.jato.view.View;

/**
 * Text shown as it is.
 */
public class StaticTextField extends HtmlDisplayFieldBase {

    public StaticTextField(View parent, String name, Object value) {
        super(parent, name, value);
    }

    /**
     * The descriptor is null at every call site and adds nothing.
     */
    public StaticTextField(View parent, String name, Object value,
        DisplayFieldDescriptor descriptor) {
        super(parent, name, value);
    }

    public StaticTextField(View parent, Model model, String name, String boundName, Object value) {
        super(parent, model, name, boundName, value);
    }

    /**
     * The descriptor is passed on, but the base constructor drops it, so this builds the same
     * field as the five-argument constructor.
     */
    public StaticTextField(View parent, Model model, String name, String boundName, Object value,
        DisplayFieldDescriptor descriptor) {
        super(parent, model, name, boundName, value, descriptor);
    }
}
