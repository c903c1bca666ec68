package com.meltatra.jato.taglib.html;

import com.meltatra.jato.taglib.AbstractVisualTag;
import com.meltatra.jato.util.HtmlUtil;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.view.DisplayField;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.html.HtmlDisplayField;

import javax.servlet.jsp.JspException;

/**
 * Renders an HTML &lt;TEXTAREA> element to reflect the value of the
 * corresponding {@link DisplayField DisplayField} model component.
 * This tag must have a corresponding model component defined at the
 * current scope in the view.
 * <p>
 * The <code>cols</code>, <code>rows</code> and <code>wrap</code> attributes
 * are rendered only when set; <code>readonly</code> is rendered when the
 * <code>readOnly</code> attribute is true.
 * </p><p>
 * The content of the text area is taken from the <code>getValue()</code>
 * method of the model component.
 * If <code>getValue()</code> returns null then
 * the default value is derived as defined by AbstractVisualTag.
 * </p>
 */
public class TextAreaTag extends AbstractVisualTag {   
    //--------------------------------------------------------------------------
    // Implement abstract class
    protected void generateTagContent(NonSyncStringBuffer bodyBuf)
    throws JspException {
        View child = getParentContainerView().getChild(getName());   
        checkChildType(child, DisplayField.class);
        
        DisplayField field = (DisplayField)child;
        // The child was checked as a DisplayField just before the cast above.
        Object value = field.getValue();

        // The default is used only when the model value is null.
        if (value == null) {
            value = getDefaultValue();
        }

        // <textarea name=""
        bodyBuf.append("<textarea name=\"");
                
        bodyBuf.append(field.getQualifiedName()).append("\"");
        
        // cols, rows and wrap are written as given, without quote escaping, so they must not
        // contain a double quote.
        if (getCols() != null) {
            bodyBuf.append(" cols=\"").append(getCols()).append("\"");
        }
        if (getRows() != null) {
            bodyBuf.append(" rows=\"").append(getRows()).append("\"");
        }
        if (getWrap() != null) {
            bodyBuf.append(" wrap=\"").append(getWrap()).append("\"");
        }
        // "readonly" is emitted only when isTrue accepts the attribute value. Unset or false
        // values leave the area editable.
        if (isTrue(getReadOnly())) {
            bodyBuf.append(" readonly");
        }

        //
        // Render HTML, JavaScript, and style attributes
        //
        appendCommonHtmlAttributes(bodyBuf);
        appendJavaScriptAttributes(bodyBuf);
        appendStyleAttributes(bodyBuf);

        //
        // Render extra HTML elements
        //
        if (child instanceof HtmlDisplayField) {
            appendExtraHtml((HtmlDisplayField)field, bodyBuf);
        }
        
        // Closes the start tag. The content goes between this and the end tag.
        bodyBuf.append(">");

        if (value != null) {
            // The content is element text, so it is fully escaped. A null value still renders an
            // empty text area.
            bodyBuf.append(HtmlUtil.escape(formatValue(value)));
        }
        
        bodyBuf.append("</textarea>");
    }
    
    //--------------------------------------------------------------------------
    // maxLength attribute

    public String getMaxLength() {
        return (String)getValue("maxLength");
    }

    /**
     * Sets the <code>maxLength</code> attribute.
     * It is not rendered into the &lt;TEXTAREA> element.
     *
     * @param maxLength specifies the maximum number of characters input
     * by user
     */
    public void setMaxLength(String maxLength) {
        setValue("maxLength", maxLength);
    }

    //--------------------------------------------------------------------------
    // cols attribute
    
    public String getCols() {
        return (String)getValue("cols");
    }

    /**
     * Defines the number of columns (characters) of the
     * text area (horizontal space).
     * By default, this value is not set and thus not generated in the
     * HTML element.
     *
     * Corresponds to the <code>cols</code> attribute.
     *
     * @param cols The number of columns of the text area.
     */
    public void setCols(String cols) {
        setValue("cols", cols);
    }

    //--------------------------------------------------------------------------
    // rows attribute
    
    public String getRows() {
        return (String)getValue("rows");
    }

    /**
     * Defines the number of rows of the text area (vertical space).
     * By default, this value is not set and thus not generated in the
     * HTML element.
     *
     * Corresponds to the <code>rows</code> attribute.
     *
     * @param rows The number of rows of the text area.
     */
    public void setRows(String rows) {
        setValue("rows", rows);
    }

    //--------------------------------------------------------------------------
    // wrap attribute
    
    public String getWrap() {
        return (String)getValue("wrap");
    }

    /**
     * Defines how the text in the text area should be wrapped.
     * Since the attribute is not set by default, it is not
     * generated in the HTML element.
     *
     * Corresponds to the <code>wrap</code> attribute.
     *
     * @param wrap the value of the wrap attribute of the text area
     */
    public void setWrap(String wrap) {
        setValue("wrap", wrap);
    }

    //--------------------------------------------------------------------------
    // readOnly attribute
    
    public String getReadOnly() {
        return (String)getValue("readOnly");
    }

    /**
     * Defines the read-only property of the text area.
     * Specifies whether the user can edit the displayed data.
     *
     * Corresponds to the <code>readOnly</code> attribute.
     *
     * @param readOnly Specifies whether the text area is read-only.
     */
    public void setReadOnly(String readOnly) {
        setValue("readOnly", readOnly);
    }
}
