package com.meltatra.jato.view.html;

import com.meltatra.jato.model.Model;
import com.meltatra.jato.view.View;

/**
 * A list of options shown at once; with multi-select on it takes several values.
 */
public class ListBox extends ComboBox {

    public ListBox(View parent, String name, Object defaultValue) {
        super(parent, name, defaultValue);
    }

    public ListBox(View parent, Model model, String name, String boundName,
        Object defaultValue) {
        super(parent, model, name, boundName, defaultValue);
    }
}
