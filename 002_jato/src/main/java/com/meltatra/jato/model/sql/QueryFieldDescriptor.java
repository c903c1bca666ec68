package com.meltatra.jato.model.sql;

import com.meltatra.jato.model.ModelFieldDescriptor;

/**
 * Describes a model field filled from a result set column: its name, column, Java class, and the
 * query types (a bit mask; 1 is select) that read or write it.
 */
public class QueryFieldDescriptor implements ModelFieldDescriptor {

    private String name;
    private String columnName;
    private Class fieldClass;
    private int queryTypes;

    public String getName() {
        return name;
    }

    public String getColumnName() {
        return columnName;
    }

    public Class getFieldClass() {
        return fieldClass;
    }

    public boolean isQueryTypeEnabled(int queryType) {
        return (queryTypes & queryType) != 0;
    }
}
