package com.meltatra.jato.taglib.html;

import com.meltatra.jato.taglib.AbstractVisualTag;
import com.meltatra.jato.util.HtmlUtil;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.view.DisplayField;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.html.HtmlDisplayField;

import javax.servlet.jsp.JspException;

/**
 * Renders an HTML &lt;INPUT TYPE="TEXT"> field reflecting the value of the
 * corresponding {@link DisplayField DisplayField} model component in the
 * current scope of the JSP page.
 * <p>
 * This tag must have a corresponding model component defined at the
 * current scope in the view.
 * The <code>maxLength</code> and <code>size</code> attributes are rendered
 * only when set; <code>readonly</code> is rendered when the
 * <code>readOnly</code> attribute is true.
 * </p><p>
 * The value of the field is taken from the <code>getValue()</code>
 * method of the model component.
 * If <code>getValue()</code> returns null then
 * the default value is derived as defined by AbstractVisualTag.
 * </p>
 */
public class TextFieldTag extends AbstractVisualTag {
    //--------------------------------------------------------------------------
    // Attribute
    
    private String type = "text";   

    //--------------------------------------------------------------------------
    // Constructor
    
    public TextFieldTag() {
        super();
        // Repeats the field initializer. Subclasses can call setType to render another input type
        // with the same attributes.
        setType("text");
    }

    //--------------------------------------------------------------------------
    // type attribute

    protected String getType() {
        return type;
    }
    protected void setType(String type) {
        this.type = type;
    }
    
    //--------------------------------------------------------------------------
    // Implement abstract class
    protected void generateTagContent(NonSyncStringBuffer bodyBuf)
    throws JspException {
        View child = getParentContainerView().getChild(getName());
        checkChildType(child, DisplayField.class);
        
        DisplayField field = (DisplayField)child;
        Object value = field.getValue();

        if (value == null) {
            value = getDefaultValue();
        }

        // <input type="" name=""
        bodyBuf.append("<input type=\"");
        // The type is written without escaping.
        bodyBuf.append(getType()).append("\" name=\"").append(field.getQualifiedName()).append("\"");

        // value
        if (value != null) {
            // With no model value and no default, the value attribute is left out entirely. Inside
            // the attribute the text is quote-escaped.
            bodyBuf.append(" value=\"").append(HtmlUtil.escapeQuotes(formatValue(value))).append("\"");
        }

        if (getMaxLength() != null) {
            // maxLength and size are written as given, without quote escaping.
            bodyBuf.append(" maxLength=\"").append(getMaxLength()).append("\"");
        }
        if (getSize() != null) {
            bodyBuf.append(" size=\"").append(getSize()).append("\"");
        }
        // "readonly" is emitted only when isTrue accepts the attribute value.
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
            // The type is tested on child and the cast is done on field; both refer to the same
            // object.
            appendExtraHtml((HtmlDisplayField)field, bodyBuf);
        }
        
        // An input element has no end tag. Subclasses append their output directly after this ">".
        bodyBuf.append(">");
    }
    
    //--------------------------------------------------------------------------
    // maxLength attribute

    public String getMaxLength() {
        return (String)getValue("maxLength");
    }

    /**
     * Specifies the maximum number of characters the user is allowed to enter.
     *
     * Corresponds to the <code>maxLength</code> attribute.
     *
     * @param maxLength specifies the maximum number of characters input
     * by user
     */
    public void setMaxLength(String maxLength) {
        setValue("maxLength", maxLength);
    }
    
    //--------------------------------------------------------------------------
    // readOnly attribute
    
    public String getReadOnly() {
        return (String)getValue("readOnly");
    }

    /**
     * Defines the read-only property of the text field.
     * Specifies whether the user can edit the displayed data.
     *
     * Corresponds to the <code>readOnly</code> attribute.
     *
     * @param readOnly Specifies whether the text field is read-only.
     */
    public void setReadOnly(String readOnly) {
        setValue("readOnly", readOnly);
    }

    //--------------------------------------------------------------------------
    // size attribute
    
    public String getSize() {
        return (String)getValue("size");
    }

    /**
     * Defines the size attribute of the text field.
     * Specifies the size of the text field (based on the character width).
     *
     * Corresponds to the <code>size</code> attribute.
     *
     * @param size Specifies the size of the text field.
     */
    public void setSize(String size) {
        setValue("size", size);
    }
}
