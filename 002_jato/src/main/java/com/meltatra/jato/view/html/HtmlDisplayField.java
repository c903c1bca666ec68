package com.meltatra.jato.view.html;

import com.meltatra.jato.view.DisplayField;

/**
 * A display field rendered as HTML; its extra HTML is added inside the element's start tag.
 */
public interface HtmlDisplayField extends DisplayField {

    public String getExtraHtml();

    public void setExtraHtml(String extraHtml);
}
