package com.meltatra.jato.model;

import com.meltatra.jato.model.sql.RowValueArrayList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps field values in rows, one map of field name to value per row. Values are read and
 * written in the current row. Before the first row (index -1) that is row 0, so a model used for
 * a single row needs no positioning. A field not set in a row shows its default value, which is
 * the initial value of the display fields bound to it, unless default values are turned off.
 */
public class DefaultModel implements DatasetModel {

    private String name;

    // the rows, each a Map of field name to value
    private List rows = new RowValueArrayList();

    private int rowIndex = -1;

    private Map defaultValues = new HashMap();

    private boolean useDefaultValues = true;

    public DefaultModel() {
    }

    public DefaultModel(String name) {
        this.name = name;
    }

    /**
     * Returns the name of the value context the model reads and writes. The model keeps a single
     * one.
     */
    public String getCurrentContextName() {
        return "DEFAULT";
    }

    ////////////////////////////////////////////////////////////////////////////
    // Values
    ////////////////////////////////////////////////////////////////////////////

    public Object getValue(String name) {
        Object value = getStoredValue(name);
        if (value instanceof Object[]) {
            Object[] values = (Object[]) value;
            return values.length > 0 ? values[0] : null;
        }
        return value;
    }

    /**
     * Returns the array given to setValues as it is, or a single value wrapped in an array.
     */
    public Object[] getValues(String name) {
        Object value = getStoredValue(name);
        return value == null || value instanceof Object[] ?
            (Object[]) value : new Object[] {value};
    }

    // The value of the current row, or the default value when the field is not set in the row
    private Object getStoredValue(String name) {
        Map row = getValueMap(getRowIndex());
        return row.containsKey(name) || !useDefaultValues ? row.get(name) : defaultValues.get(name);
    }

    public void setValue(String name, Object value) {
        getValueMap(getRowIndex()).put(name, value);
    }

    /**
     * Stores the array itself in the current row; null removes the field from the row.
     */
    public void setValues(String name, Object[] values) {
        if (values == null) {
            getValueMap(getRowIndex()).remove(name);
        } else {
            getValueMap(getRowIndex()).put(name, values);
        }
    }

    public boolean hasValue(String name) {
        return getValue(name) != null;
    }

    public void setDefaultValue(String name, Object value) {
        defaultValues.put(name, value);
    }

    /**
     * With false, a field not set in the current row reads as null.
     */
    public void setUseDefaultValues(boolean useDefaultValues) {
        this.useDefaultValues = useDefaultValues;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Rows
    ////////////////////////////////////////////////////////////////////////////

    public int getNumRows() {
        return rows.size();
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    /**
     * Adds an empty row at the end and makes it the current row.
     */
    public void appendRow() {
        rows.add(new HashMap());
        rowIndex = rows.size() - 1;
    }

    /**
     * Adds empty rows until the row of the given index exists.
     */
    public void ensureRow(int index) {
        while (rows.size() <= index) {
            rows.add(new HashMap());
        }
    }

    /**
     * Removes all rows and moves before the first row.
     */
    public void clear() {
        rows.clear();
        rowIndex = -1;
    }

    /**
     * Returns the live list of rows.
     */
    public List getRowList() {
        return rows;
    }

    /**
     * Returns the values of a row, creating the row if needed; index -1 gives row 0.
     */
    protected Map getValueMap(int index) {
        int row = Math.max(index, 0);
        ensureRow(row);
        return (Map) rows.get(row);
    }

    ////////////////////////////////////////////////////////////////////////////
    // DatasetModel
    ////////////////////////////////////////////////////////////////////////////

    public int getSize() throws ModelControlException {
        return getNumRows();
    }

    /**
     * Adds empty rows or drops the last rows until the model holds <code>size</code> rows.
     */
    public void setSize(int size) throws ModelControlException {
        ensureRow(size - 1);
        while (rows.size() > Math.max(size, 0)) {
            rows.remove(rows.size() - 1);
        }
        if (rowIndex >= rows.size()) {
            rowIndex = rows.size() - 1;
        }
    }

    public int getLocation() throws ModelControlException {
        return getRowIndex();
    }

    public void setLocation(int location) throws ModelControlException {
        setRowIndex(location);
    }

    public int getLocationOffset() {
        return 0;
    }

    public void beforeFirst() throws ModelControlException {
        setRowIndex(-1);
    }

    public boolean first() throws ModelControlException {
        setRowIndex(0);
        return getNumRows() > 0;
    }

    public boolean last() throws ModelControlException {
        setRowIndex(getNumRows() - 1);
        return getRowIndex() >= 0;
    }

    public boolean next() throws ModelControlException {
        if (getRowIndex() + 1 >= getNumRows()) {
            return false;
        }
        setRowIndex(getRowIndex() + 1);
        return true;
    }

    public boolean previous() throws ModelControlException {
        if (getRowIndex() <= 0) {
            return false;
        }
        setRowIndex(getRowIndex() - 1);
        return true;
    }
}
