package com.meltatra.jato.taglib.html;

import com.meltatra.jato.taglib.AbstractVisualTag;
import com.meltatra.jato.util.HtmlUtil;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.view.DisplayField;
import com.meltatra.jato.view.View;

import javax.servlet.jsp.JspException;

/**
 * Renders the text represented by a {@link DisplayField DisplayField}
 * model component.
 * This tag must have a corresponding model component defined at the
 * current scope in the view.
 * <p>
 * If the model component has no value, the default value of the tag
 * (see {@link AbstractVisualTag AbstractVisualTag}) is used.
 * The text is HTML-escaped unless the <code>escape</code> attribute is set
 * to a false value.
 * </p>
 */
public class StaticTextFieldTag extends AbstractVisualTag {
    //--------------------------------------------------------------------------
    // Implement abstract class
    protected void generateTagContent(NonSyncStringBuffer bodyBuf)
    throws JspException {
        View child = getParentContainerView().getChild(getName());        
        // The cast below relies on this type check of the child.
        checkChildType(child, DisplayField.class);

        Object value = ((DisplayField)child).getValue();
        // The default is used only when the model value is null. An empty string from the model is
        // kept.
        if (value == null) {
            value = getDefaultValue();
        }

        String displayContent = "";
        // If both the model value and the default are null, nothing is appended.
        if (value != null) {
            // Escaping is on when the attribute is unset. Only a value that isTrue rejects writes
            // the formatted value raw.
            if ((getEscape() == null) || isTrue(getEscape())) {                
                displayContent = HtmlUtil.escape(formatValue(value));
            } else {
                displayContent = formatValue(value);
            }
        }

        bodyBuf.append(displayContent);
    }

    //--------------------------------------------------------------------------
    // escape attribute

    public String getEscape() {
        return (String)getValue("escape");
    }

    /**
     * Specifies whether HTML should be escaped in the output content.
     * Escaping is turned on when this attribute is not set.
     *
     * Corresponds to the <code>escape</code> attribute.
     *
     * @param escape Determines whether or not to escape the given value string
     * when rendered in the final output stream.
     */
    public void setEscape(String escape) {
        setValue("escape", escape);
    }
}
