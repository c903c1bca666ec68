package com.meltatra.jato.taglib;

import com.meltatra.jato.util.HtmlUtil;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.view.DisplayField;
import com.meltatra.jato.view.View;

import javax.servlet.jsp.JspException;

/**
 * The Get Field Value tag is used to get the value of a Display Field.
 *
 * <p>Attributes:
 *
 * <p><table border="1" cellspacing="0" bordercolor="#999999">
 *
 * <tr><th>name</th><th>required</th><th>type</th><th>description</th></tr>
 *
 * <tr><td><code>name</code></td><td> yes </td><td> String </td><td> Name of Display Field (case sensitive) </td></tr>
 *
 * </table>
 */
public class GetFieldValueTag extends AbstractVisualTag {
    ////////////////////////////////////////////////////////////////////////////
    // TagBase methods
    ////////////////////////////////////////////////////////////////////////////

    protected void generateTagContent(NonSyncStringBuffer out)
        throws JspException {
        // Lookup Display Field
        View child = getParentContainerView().getChild(getName());
        
        // Check type of child
        checkChildType(child, DisplayField.class);
        // The cast follows the checkChildType check against DisplayField.
        DisplayField displayField = (DisplayField) child;

        // Return value? or default value if null?
        Object value = displayField.getValue();
        // The default value is used only when the field value is null; an empty string is written
        // as it is.
        if (value == null) {
            value = getDefaultValue();
        }

        // When both the field value and the default are null, nothing is written.
        if (value != null) {
            // Escaping is the default. It applies when the escape attribute is absent, and is
            // turned off only by a value that isTrue rejects.
            if (getEscape() == null || isTrue(getEscape())) {
                out.append(HtmlUtil.escape(value.toString()));
            } else {
                out.append(value.toString());
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // GetFieldValueTag specific attribute "get" methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Gets the value of the "escape" attribute.
     *
     * @return the value of the "escape" attribute
     */
    public String getEscape() {
        return ((String) getValue("escape"));
    }

    ////////////////////////////////////////////////////////////////////////////
    // GetFieldValueTag specific attribute "set" methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Sets the value of the "escape" attribute.
     *
     * @param value value of the "escape" attribute to set
     */
    public void setEscape(String value) {
        setValue("escape", value);
    }
}
