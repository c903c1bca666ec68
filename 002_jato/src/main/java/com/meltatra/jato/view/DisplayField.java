package com.meltatra.jato.view;

/**
 * A view that shows one value, or several. A field bound to a model shows and stores the model's
 * field.
 */
public interface DisplayField extends View {

    public Object getValue();

    public void setValue(Object value);

    public Object[] getValues();

    public void setValues(Object[] values);
}
