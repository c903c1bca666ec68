package com.meltatra.jato.model;

/**
 * Binds a display field to a model field: the field shows the model's read field and stores into
 * its write field.
 */
public class ModelFieldBinding {

    private String readFieldName;
    private String writeFieldName;

    public String getReadFieldName() {
        return readFieldName;
    }

    public void setReadFieldName(String readFieldName) {
        this.readFieldName = readFieldName;
    }

    public String getWriteFieldName() {
        return writeFieldName;
    }

    public void setWriteFieldName(String writeFieldName) {
        this.writeFieldName = writeFieldName;
    }

    /**
     * Returns the value of the read field in the referenced model.
     */
    public Object getValue(ModelReference reference) {
        return reference.getModel().getValue(getReadFieldName());
    }
}
