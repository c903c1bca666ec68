package com.meltatra.jato.view;

/**
 * A display field holding its true value or its false value ("true" and "false" by default).
 */
public class BasicBooleanDisplayField extends BasicDisplayField implements BooleanDisplayField {

    /**
     * With false, an unchecked box is mapped from the request parameter
     * <code>&lt;qualified name&gt;.jato_boolean</code>, which carries the false value.
     */
    public static final boolean OPTION_OLD_BOOLEAN_FIELD_MAPPING = false;

    private Object trueValue = "true";

    private Object falseValue = "false";

    public BasicBooleanDisplayField(View parent, String name) {
        super(parent, name);
    }

    public void setTrueValue(String value) {
        trueValue = value;
    }

    public void setFalseValue(String value) {
        falseValue = value;
    }

    public Object getTrueValue() {
        return trueValue;
    }

    public Object getFalseValue() {
        return falseValue;
    }

    public void setState(boolean state) {
        setValue(state ? trueValue : falseValue);
    }

    /**
     * Returns whether the value, compared as text, is the true value.
     */
    public boolean booleanValue() {
        return String.valueOf(trueValue).equals(String.valueOf(getValue()));
    }
}
