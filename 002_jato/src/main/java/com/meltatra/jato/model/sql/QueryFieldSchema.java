package com.meltatra.jato.model.sql;

/**
 * The field descriptors of a result set model.
 */
public class QueryFieldSchema {

    private QueryFieldDescriptor[] descriptors;

    public QueryFieldDescriptor[] getFieldDescriptors() {
        return descriptors;
    }

    /**
     * Returns the descriptor of the named field, or null.
     */
    public QueryFieldDescriptor getFieldDescriptor(String name) {
        for (int i = 0; i < descriptors.length; i++) {
            if (descriptors[i].getName().equals(name)) {
                return descriptors[i];
            }
        }
        return null;
    }
}
