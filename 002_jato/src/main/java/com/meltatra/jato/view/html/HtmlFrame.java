package com.meltatra.jato.view.html;

import com.meltatra.jato.model.Model;
import com.meltatra.jato.view.DisplayFieldDescriptor;
import com.meltatra.jato.view.View;

/**
 * A frame; its value is the URL of the frame's page.
 */
public class HtmlFrame extends HtmlDisplayFieldBase {

    public HtmlFrame(View parent, String name, Object value) {
        super(parent, name, value);
    }

    public HtmlFrame(View parent, Model model, String name, String boundName, Object value) {
        super(parent, model, name, boundName, value);
    }

    public HtmlFrame(View parent, Model model, String name, String boundName, Object value,
        DisplayFieldDescriptor descriptor) {
        super(parent, model, name, boundName, value, descriptor);
    }
}
