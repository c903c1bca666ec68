package com.meltatra.jato.taglib;

import com.meltatra.jato.CompleteRequestException;
import com.meltatra.jato.util.HtmlUtil;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.util.TypeConverter;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.html.HtmlDisplayField;

import javax.servlet.jsp.JspException;

/**
 * Base of the tags that render a display field as HTML. doStartTag fires the begin child display
 * event; if the field is to be displayed, doEndTag has the subclass generate the HTML, passes it
 * through the end child display event and writes the result. The tag body is skipped.
 * <p>
 * The HTML attributes common to the visual tags (title, tabIndex, style, styleClass as "class",
 * and the JavaScript handlers onBlur, onChange, onClick, onFocus) are written by the append
 * methods when set.
 */
public abstract class AbstractVisualTag extends DisplayFieldTagBase {
    private static final String[] COMMON_ATTRIBUTES = {"title", "title", "tabIndex", "tabindex"};
    private static final String[] JAVASCRIPT_ATTRIBUTES = {
        "onBlur", "onblur", "onChange", "onchange", "onClick", "onclick", "onFocus", "onfocus"};
    private static final String[] STYLE_ATTRIBUTES = {"style", "style", "styleClass", "class"};

    private boolean displaying;
    private CompleteRequestException abortedException;

    public void reset() {
        super.reset();
        displaying = false;
        abortedException = null;
    }

    public int doStartTag() throws JspException {
        reset();
        try {
            displaying = fireBeginDisplayEvent();
        } catch (CompleteRequestException e) {
            abortedException = e;
        }
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        try {
            if (abortedException != null) {
                throw abortedException;
            }
            if (displaying) {
                NonSyncStringBuffer buffer = new NonSyncStringBuffer(128);
                generateTagContent(buffer);
                writeOutput(fireEndDisplayEvent(buffer.toString()));
            }
            return EVAL_PAGE;
        } catch (CompleteRequestException e) {
            getRequestContext().getRequest().setAttribute(
                ViewBeanBase.DISPLAY_EVENT_COMPLETED_REQUEST_ATTRIBUTE_NAME, e);
            return SKIP_PAGE;
        }
    }

    /**
     * Template method: appends the HTML of the field to the buffer.
     */
    protected abstract void generateTagContent(NonSyncStringBuffer buffer) throws JspException;

    /**
     * The text shown for a field value.
     */
    public String formatValue(Object value) {
        return TypeConverter.asString(value);
    }

    public void appendCommonHtmlAttributes(NonSyncStringBuffer buffer) {
        appendAttributes(COMMON_ATTRIBUTES, buffer);
    }

    public void appendJavaScriptAttributes(NonSyncStringBuffer buffer) {
        appendAttributes(JAVASCRIPT_ATTRIBUTES, buffer);
    }

    public void appendStyleAttributes(NonSyncStringBuffer buffer) {
        appendAttributes(STYLE_ATTRIBUTES, buffer);
    }

    /**
     * Appends the extra HTML of the field (attributes written as they are) inside the element.
     */
    public void appendExtraHtml(HtmlDisplayField field, NonSyncStringBuffer buffer) {
        String extraHtml = field.getExtraHtml();
        if (extraHtml != null && extraHtml.length() > 0) {
            buffer.append(' ').append(extraHtml);
        }
    }

    /**
     * Appends name="value" for each set tag attribute of the pairs (tag attribute, HTML name).
     */
    private void appendAttributes(String[] names, NonSyncStringBuffer buffer) {
        for (int i = 0; i < names.length; i += 2) {
            Object value = getValue(names[i]);
            if (value != null) {
                buffer.append(' ').append(names[i + 1]).append("=\"")
                    .append(HtmlUtil.escapeQuotes(value)).append('"');
            }
        }
    }

    public void setOnChange(String value) {
        setValue("onChange", value);
    }
}
