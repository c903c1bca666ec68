package com.meltatra.jato.component.design.objmodel.model;

import com.meltatra.jato.component.design.objmodel.StoredObjectNode;

/**
 * The stored form of a model field: its id and the stored field descriptor.
 */
public class ModelFieldNode {
    private String modelFieldId;
    private StoredObjectNode storedObjectNode;

    public String getModelFieldId() {
        return modelFieldId;
    }

    public void setModelFieldId(String modelFieldId) {
        this.modelFieldId = modelFieldId;
    }

    public StoredObjectNode getStoredObjectNode() {
        return storedObjectNode;
    }

    public void setStoredObjectNode(StoredObjectNode storedObjectNode) {
        this.storedObjectNode = storedObjectNode;
    }

    /**
     * A new, empty stored object node for this field.
     */
    public StoredObjectNode createStoredObjectNode() {
        return new StoredObjectNode() {
            private Object value;

            public Object value() {
                return value;
            }

            public void value(Object newValue) {
                value = newValue;
            }
        };
    }
}
