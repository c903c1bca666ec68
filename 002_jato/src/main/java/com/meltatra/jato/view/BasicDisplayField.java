/*
 * Sends a field's value either to the model storage of DisplayFieldImpl or, once a field binding
 * is set, to the model reached through the model reference. Both setters go together: every bound
 * path uses the reference.
 */
package com.meltatra.jato.view;

import com.meltatra.jato.model.ModelFieldBinding;
import com.meltatra.jato.model.SimpleModelReference;

/**
 * A display field that can be bound to a model through a model reference and a field binding,
 * which names the model field read and the one written.
 */
public class BasicDisplayField extends DisplayFieldImpl {

    private SimpleModelReference modelReference;

    private ModelFieldBinding modelFieldBinding;

    public BasicDisplayField() {
    }

    public BasicDisplayField(View parent, String name) {
        // A null initial value means no default is put into the parent's default model.
        super(parent, name, null);
    }

    public void setModelReference(SimpleModelReference reference) {
        modelReference = reference;
    }

    public void setModelFieldBinding(ModelFieldBinding binding) {
        modelFieldBinding = binding;
    }

    public Object getValue() {
        // Reads use the binding's read field and writes its write field, so a written value is
        // read back only if both names are the same.
        return modelFieldBinding == null ?
            super.getValue() : modelFieldBinding.getValue(modelReference);
    }

    public void setValue(Object value) {
        if (modelFieldBinding == null) {
            super.setValue(value);
        } else {
            modelReference.getModel().setValue(modelFieldBinding.getWriteFieldName(), value);
        }
    }

    public Object[] getValues() {
        return modelFieldBinding == null ? super.getValues() :
            modelReference.getModel().getValues(modelFieldBinding.getReadFieldName());
    }

    public void setValues(Object[] values) {
        if (modelFieldBinding == null) {
            super.setValues(values);
        } else {
            modelReference.getModel().setValues(modelFieldBinding.getWriteFieldName(), values);
        }
    }
}
