package com.meltatra.jato.view.html;

import com.meltatra.jato.model.Model;
import com.meltatra.jato.view.View;

/**
 * A group of radio buttons, one per option; its value is the value of the chosen one.
 */
public class RadioButtonGroup extends ComboBox {

    public RadioButtonGroup(View parent, String name, Object defaultValue) {
        super(parent, name, defaultValue);
    }

    public RadioButtonGroup(View parent, Model model, String name, Object defaultValue) {
        super(parent, model, name, defaultValue);
    }
}
