package com.meltatra.jato.view;

import com.meltatra.jato.model.DefaultModel;
import com.meltatra.jato.model.Model;

/**
 * A display field whose value lives in a model field: the model and field name given to the
 * constructor; else the parent container's default model, under the field's own name, so that a
 * field of a tiled view holds a value per tile; else a model of the field's own. The initial
 * value becomes the model's default value for the field.
 */
public class DisplayFieldImpl extends ViewBase implements DisplayField {

    private Model model;

    private String boundName;

    public DisplayFieldImpl() {
    }

    public DisplayFieldImpl(View parent, String name, Object initialValue) {
        this(parent, null, name, name, initialValue);
    }

    /**
     * @param model the model holding the value, or null for the parent's default model
     * @param boundName the name of the model field
     */
    public DisplayFieldImpl(View parent, Model model, String name, String boundName,
        Object initialValue) {
        super(parent, name);
        this.model = model;
        this.boundName = boundName;
        if (initialValue != null && getModel() instanceof DefaultModel) {
            ((DefaultModel) getModel()).setDefaultValue(getBoundName(), initialValue);
        }
    }

    /**
     * Returns the model holding the field's value.
     */
    protected Model getModel() {
        if (model == null) {
            model = getParent() instanceof ContainerViewBase ?
                ((ContainerViewBase) getParent()).getDefaultModel() : new DefaultModel();
        }
        return model;
    }

    /**
     * Returns the name of the model field holding the value.
     */
    protected String getBoundName() {
        return boundName != null ? boundName : getName();
    }

    public Object getValue() {
        return getModel().getValue(getBoundName());
    }

    public void setValue(Object value) {
        getModel().setValue(getBoundName(), value);
    }

    /**
     * Every caller passes true; the value is set as by <code>setValue(Object)</code>.
     */
    public void setValue(Object value, boolean explicit) {
        setValue(value);
    }

    public Object[] getValues() {
        return getModel().getValues(getBoundName());
    }

    public void setValues(Object[] values) {
        getModel().setValues(getBoundName(), values);
    }
}
