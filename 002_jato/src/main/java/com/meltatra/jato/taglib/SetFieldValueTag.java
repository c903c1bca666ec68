package com.meltatra.jato.taglib;

import com.meltatra.jato.util.TypeConverter;
import com.meltatra.jato.view.DisplayField;
import com.meltatra.jato.view.View;

import javax.servlet.jsp.JspException;

/**
 * The Set Field Value tag is used to set the value of the Display Field.
 * <p>
 */
public class SetFieldValueTag extends DisplayFieldTagBase {
    ////////////////////////////////////////////////////////////////////////////
    // TagBase methods
    ////////////////////////////////////////////////////////////////////////////

	/**
	 * doStartTag.
	 * @exception JspException.
	 * @return int.
	 * @see javax.servlet.jsp.tagext.Tag#doStartTag(). .
	 */
    public int doStartTag() throws JspException {
		// The body is never evaluated; the field is set in doEndTag.
		reset();
        return SKIP_BODY;
    }

	/**
	 * doEndTag.
	 * @exception JspException.
	 * @return int.
	 * @see javax.servlet.jsp.tagext.Tag#doEndTag().
	 */
     public int doEndTag() throws JspException {
        // Lookup View
        View child = getParentContainerView().getChild(getName());
        
        // Check type of child
        checkChildType(child, DisplayField.class);

        // Set the value of the field
        ((DisplayField) child).setValue(getTypeConvertedValue());
		// The field is set at the end tag, and processing of the page continues afterwards.
		return EVAL_PAGE;
    }

    /**
     * Returns the type-converted value corresponding to the Value
     * and ValueType attributes.
     *
     * @return the type-converted value corresponding to the Value
     *         and ValueType attributes
     */
    protected Object getTypeConvertedValue() {
        String type = getValueType();
        String value = getValue();

        // Without a valueType, the raw attribute string is stored as it is, including null. With
        // one, it is converted by TypeConverter.asType.
        return (type != null ? TypeConverter.asType(type, value) : value);
    }

    ////////////////////////////////////////////////////////////////////////////
    // SetFieldValueTag specific attribute "get" methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Gets the value of the "valueType" attribute.
     *
     * @return the value of the "valueType" attribute
     */
    public String getValueType() {
        return ((String) getValue("valueType"));
    }

    /**
     * Gets the value of the "value" attribute.
     *
     * @return the value of the "value" attribute
     */
    public String getValue() {
        // This no-argument overload returns the "value" attribute; the one-argument
        // getValue(String) is the inherited attribute lookup.
        return ((String) getValue("value"));
    }

    ////////////////////////////////////////////////////////////////////////////
    // SetFieldValueTag specific attribute "set" methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Sets the value of the "valueType" attribute.
     *
     * @param value value of the "valueType" attribute to set
     */
    public void setValueType(String value) {
        setValue("valueType", value);
    }

    /**
     * Sets the value of the "value" attribute.
     *
     * @param value value of the "value" attribute to set
     */
    public void setValue(String value) {
        // This calls the inherited two-argument setter with an explicit key. Dropping the key
        // would make the method call itself.
        setValue("value", value);
    }
}
