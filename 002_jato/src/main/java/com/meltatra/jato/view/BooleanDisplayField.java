package com.meltatra.jato.view;

/**
 * A display field holding one of two values, such as a check box.
 */
public interface BooleanDisplayField extends DisplayField {

    public boolean booleanValue();

    public Object getTrueValue();

    public Object getFalseValue();
}
