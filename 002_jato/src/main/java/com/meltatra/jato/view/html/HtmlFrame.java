package com.meltatra.jato.view.html;

import com.meltatra.jato.view.View;

/**
 * A frame; its value is the URL of the frame's page.
 */
public class HtmlFrame extends HtmlDisplayFieldBase {

    public HtmlFrame(View parent, String name, Object value) {
        super(parent, name, value);
    }
}
