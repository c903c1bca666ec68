/*
 * A text input field that holds its own value or, given a model, shows and stores the model field
 * named boundName.
 */
package com.meltatra.jato.view.html;

import com.meltatra.jato.model.Model;
import com.meltatra.jato.view.View;

/**
 * A text input field.
 */
public class TextField extends HtmlDisplayFieldBase {

    public TextField(View parent, String name, Object value) {
        super(parent, name, value);
    }

    public TextField(View parent, Model model, String name, String boundName, Object value) {
        super(parent, model, name, boundName, value);
    }
}
