/*
 * Turns a JDBC ResultSet into a row-based model whose in-memory rows are filled lazily as the
 * cursor moves forward. synchronizeRow reads ahead in the result set, adds a row for each record,
 * and calls updateModel to copy the enabled schema fields into that row while advancing
 * maxInitializedRow. positionResultSet skips to a requested offset and then loads a fixed number
 * of rows, all rows, or the trailing rows, or it keeps the result set open for reading on demand;
 * it also records whether earlier or later data exists. Once the result set is detached,
 * navigation only sees the rows already loaded. Values written through setValue and setValues are
 * converted to the field class given by the QueryFieldSchema.
 */
package com.meltatra.jato.model.sql;

import com.meltatra.jato.model.DatasetModelExecutionContext;
import com.meltatra.jato.model.DefaultModel;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.PaginatingModel;
import com.meltatra.jato.util.TypeConverter;
import com.meltatra.jato.util.WrapperRuntimeException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResultSetModelBase extends DefaultModel implements PaginatingModel {

    /**
     * Status codes returned by synchronizeRow; next() maps NO_MORE_DATA to false and both other
     * codes to true.
     */
    protected static final int SYNCROW_NO_MORE_DATA = 0;
    protected static final int SYNCROW_ALREADY_SYNCHRONIZED = 1;
    protected static final int SYNCROW_FOUND_DATA = 2;

    protected static final boolean OPTION_COERCE_VALUE_TYPES = true;

    protected static final boolean OPTION_COERCE_CACHED_RESULT_SET_VALUES =
        false;

    /**
     * Compile-time switches that gate the stdout tracing in synchronizeRow, the navigation methods
     * and positionResultSet.
     */
    protected static final boolean DEBUG_UPDATE_MODEL = false;
    protected static final boolean DEBUG_SYNCROW = false;
    protected static final boolean DEBUG_NEXTROW = false;
    protected static final boolean DEBUG_POS_RESULTSET = false;

    /**
     * Supplies the descriptors read by updateModel and getFieldClass; getFieldClass dereferences
     * it without a null check, so converting values needs a schema.
     */
    private QueryFieldSchema fieldSchema;

    public ResultSetModelBase() {
        setUseDefaultValues(false);
    }

    public ResultSetModelBase(QueryFieldSchema fieldSchema) {
        this();
        setFieldSchema(fieldSchema);
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    public void setResultSet(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    /**
     * Collects the column names from the metadata, whose columns are numbered from 1; with no
     * result set attached the set becomes null instead of empty.
     */
    protected void resolveResultSetColumnSet() throws SQLException {
        if (getResultSet() != null) {
            resultSetColumns = new HashSet();

            ResultSetMetaData metaData = getResultSet().getMetaData();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                resultSetColumns.add(metaData.getColumnName(i));
            }

        } else {
            resultSetColumns = null;
        }
    }

    public QueryFieldSchema getFieldSchema() {
        return fieldSchema;
    }

    public void setFieldSchema(QueryFieldSchema fieldSchema) {
        this.fieldSchema = fieldSchema;
    }

    /**
     * Returns -1 while a result set is attached; after it is detached the size comes from the rows
     * loaded into the parent model.
     */
    public int getSize() throws ModelControlException {
        if (getResultSet() == null) {
            return super.getSize();
        }

        // While a result set is attached, its size is not known
        // (the SQL result set can only be traversed)
        return -1;
    }

    /**
     * Always throws, because the size follows from the rows actually read.
     */
    public void setSize(int size) throws ModelControlException {
        throw new ModelControlException("Cannot set size of a model of type" +
                                        getClass().getName());
    }

    public int getLocation() throws ModelControlException {
        return super.getLocation();
    }

    /**
     * After the parent moves the location, rows up to the new index are read from the result set
     * if they are not loaded yet; the SQLException is wrapped because the signature allows only
     * ModelControlException.
     */
    public void setLocation(int newRowIndex) throws ModelControlException {
        super.setLocation(newRowIndex);

        try {
            synchronizeRow(newRowIndex);
        } catch (SQLException e) {
            throw new ModelControlException(e);
        }
    }

    /**
     * Synchronizes the current models working set with the result set.
     * Returns:
     *   0 if no data remains to be synched
     *   1 if no work was done on data
     *   2 if data was added to working set
     */
    protected int synchronizeRow(int rowIndex) throws SQLException {
        int returnValue = SYNCROW_NO_MORE_DATA;

        // Number of rows still to read, e.g. with rows 0..2 loaded (maxInitializedRow 2) and
        // rowIndex 5, three records must be read; zero or less means the row is already present.
        int rowsToAdd = rowIndex - maxInitializedRow;
        if (DEBUG_SYNCROW) {
            System.out.println("**** synchronizeRow(" +
                rowIndex + ", " + maxInitializedRow + ", " + rowsToAdd + ")");
        }

        // if we need to load more data from the result set...
        if (rowsToAdd > 0) {
            // if we have no result set, the rows we need aren't initialized.
            if (getResultSet() == null) {
                // If the requested row is within the bounds of the working
                // set, this synchronization request is a no-op
                if (rowIndex < super.getNumRows()) {
                    if (DEBUG_SYNCROW) {
                        System.out.println("syncRow() returns 1");
                    }
                    // No result set is attached, so a row below getNumRows() can only be one
                    // already held, and the call just moves onto it.
                    returnValue = SYNCROW_ALREADY_SYNCHRONIZED;
                    setRowIndex(rowIndex);
                    // Else, the row index is beyond the working set
                } else {
                    if (DEBUG_SYNCROW) {
                        System.out.println("syncRow() returns 0");
                    }
                    returnValue = SYNCROW_NO_MORE_DATA;
                }

                return returnValue;
            }

            // otherwise, load more data
            setRowIndex(maxInitializedRow);
            // expand and add more rows
            for (int j=0; j< rowsToAdd && getResultSet().next(); j++) {

                // Set only once a record was actually read, so a result set that is already
                // exhausted yields NO_MORE_DATA.
                returnValue = SYNCROW_FOUND_DATA;
                // A slot for the next row is created first so that super.next() can step onto it
                // and updateModel can fill it from the current record.
                ensureRow(maxInitializedRow + 1);

                try {
                    super.next();
                // this should never happen
                } catch (ModelControlException e) {
                    throw new Error("ASSERT FAILED: " +
                        "next() should have been possible on this model");
                }

                updateModel();
                // If the result set runs out early the loop stops on the last row read, e.g.
                // maxInitializedRow 2, rowIndex 5 and one record left gives maxInitializedRow 3
                // and FOUND_DATA even though row 5 was never reached.
                ++maxInitializedRow;
            }

        // otherwise, we already contain this data
        } else {
            if (DEBUG_SYNCROW) {
                System.out.println("syncRow() returns 1");
            }

            // The row was already read from the result set, so only the index moves.
            returnValue = SYNCROW_ALREADY_SYNCHRONIZED;
            setRowIndex(rowIndex);
        }

        if (DEBUG_SYNCROW) {
            System.out.println("syncRow() returns " + returnValue);
        }
        return returnValue;
    }

    public void beforeFirst() throws ModelControlException {
        if (DEBUG_NEXTROW) {
            System.out.println("ResultSetModelBase.beforeFirst()");
        }
        // Only resets the index; nothing is read until the next navigation call.
        setRowIndex(-1);
    }

    public boolean first() throws ModelControlException {
        if (DEBUG_NEXTROW) {
            System.out.println("ResultSetModelBase.first()");
        }

        try {
            // Loads row 0 if needed; with no rows checkRowIndex sets the index to -1 and returns
            // false.
            synchronizeRow(0);
            setRowIndex(0);

            return checkRowIndex();
        } catch (SQLException e) {
            throw new ModelControlException(e);
        }
    }

    /**
     * Reads every remaining record by calling next() until it fails, which leaves the index on the
     * last loaded row; checkRowIndex then reports false when there are no rows at all.
     */
    public boolean last() throws ModelControlException {
        if (DEBUG_NEXTROW) {
            System.out.println("ResultSetModelBase.last()");
        }

        // go to the next row index until no more
        while (next()) {}

        // return false if there are no rows at all
        return checkRowIndex();
    }

    public boolean next() throws ModelControlException {

        if (DEBUG_NEXTROW) {
            System.out.println("ResultSetModelBase.next()");
        }

        try {
            // Asks for the row after the current one, reading one more record if it is not loaded
            // yet.
            switch (synchronizeRow(getRowIndex() + 1)) {
                case SYNCROW_NO_MORE_DATA:
                    return false;
                case SYNCROW_ALREADY_SYNCHRONIZED:
                case SYNCROW_FOUND_DATA:
                    return true;
                default:
                    return false;
            }
        } catch(SQLException e) {
            throw new ModelControlException(e);
        }
    }

    public boolean previous() throws ModelControlException {
        if (DEBUG_NEXTROW) {
            System.out.println("ResultSetModelBase.previous()");
        }

        // Moves only within rows already loaded; the result set cannot go backward.
        return super.previous();
    }

    /**
     * Clamps an out-of-range index and reports false when clamping was needed, e.g. with 3 rows an
     * index of 5 becomes 2 and an index of -1 becomes 0; with no rows the index becomes -1.
     */
    protected boolean checkRowIndex() {
        if (DEBUG_NEXTROW) {
            System.out.println("ResultSetModelBase.checkPosition()");
        }

        // check to see if there are no rows
        if (getNumRows() <= 0) {
            setRowIndex(-1);
            return false;
        }

        if (getRowIndex() >= getNumRows()) {
            setRowIndex(getNumRows() - 1);
            return false;
        } else if (getRowIndex() < 0) {
            setRowIndex(0);
            return false;
        } else {
            // verify that the RowPosition is not out of bounds
            if (DEBUG_NEXTROW) {
                if (getRowIndex() >= getNumRows()) {
                    System.out.println("FAILED: row is outside bounds");
                }

                if (getRowIndex() < 0) {
                    System.out.println("FAILED: row is negative");
                }
            }
        }

        return true;
    }

    public Class getFieldClass(String fieldName) {
        // Returns null when the schema has no descriptor for the field.
        QueryFieldDescriptor fd = getFieldSchema().getFieldDescriptor(fieldName);
        return fd != null ? fd.getFieldClass() : null;
    }

    public boolean hasValue(String fieldName) {
        // A stored value counts only when converting it to the field's class gives something
        // non-null.
        if (super.hasValue(fieldName)) {
            return TypeConverter.asType(
                getFieldClass(fieldName), getValue(fieldName)) != null;
        }
        return false;
    }

    public void setValue(String fieldName, Object value) {
        // The converted value is stored through the parent's setValues so it is not converted a
        // second time by the override below.
        Object oValue = TypeConverter.asType(getFieldClass(fieldName), value );
        super.setValues(fieldName, new Object[] { oValue });
    }

    public void setValues(String fieldName, Object[] values) {
        Object[] convertedValues = values;

        // convert each value to the field's type
        if (values.length > 0) {
            convertedValues = new Object[values.length];
            for (int i=0; i < values.length; i++) {
                convertedValues[i] =
                    TypeConverter.asType(getFieldClass(fieldName), values[i]);
            }
        }

        super.setValues(fieldName, convertedValues);
    }

    public void clear() {
        // Also detaches the result set and resets maxInitializedRow, so later synchronization
        // falls back to the no-result-set branch.
        super.clear();
        clearResultSet();
    }

    protected void clearResultSet() {
        setResultSet(null);
        maxInitializedRow = -1;
    }

    /**
     * Stays -1 until positionResultSet records the offset of the first loaded row.
     */
    public int getLocationOffset() {
        return firstRowOffset;
    }

    protected void setLocationOffset(int firstRowOffset) {
        this.firstRowOffset = firstRowOffset;
    }

    protected void positionResultSet(DatasetModelExecutionContext dmec)
        throws SQLException {

        // Without a context the data starts at offset 0 and the size is -1, which loads every row.
        int offsetIndex = 0;
        if (dmec != null) {
            offsetIndex = dmec.getDatasetOffset();
        }

        int requestedSize = -1;
        if (dmec != null) {
            requestedSize = dmec.getDatasetSize();
        }

        positionResultSet(offsetIndex, requestedSize);
    }

    protected void positionResultSet(int offsetIndex, int requestedSize)
        throws SQLException {

        // reset the ResultSet position
        ResultSet rs = getResultSet();
        // Nothing can be positioned without a result set, and the flags are left untouched.
        if (rs == null) {
            return;
        }

        // default; say we always have data
        boolean dataFound = true;
        // Defaults for a slice that starts at the first row; the branches below correct them.
        setPreviousResults(false);
        setMoreResults(true);

        setLocationOffset(offsetIndex);

        // unless we are starting at the first row, iterate through
        // the rows until the requested offset index is reached
        if (offsetIndex > 0) {

            if (DEBUG_POS_RESULTSET)
                System.out.println("called SynchronizeRow(+offset)");

            boolean hasMoreData = false;
            // Advances the cursor onto the record at position offsetIndex, e.g. offset 3 reads
            // three records and leaves i at 3, so the later synchronization starts with the fourth
            // record.
            hasMoreData = rs.next();

            int i = 0;
            while (hasMoreData && ++i < offsetIndex) {
                hasMoreData = rs.next();
            }

            if (hasMoreData) {
                setLocationOffset(i);

                if (DEBUG_POS_RESULTSET)
                    System.out.println("got some data");

            } else {
                // The result set ended before the offset, e.g. offset 10 with 4 records stops with
                // i at 4, and with size 5 the offset is recorded as 5.
                dataFound = false;

                // should the requested slice be empty, we set the offset
                // to the requested offset minus the requested size
                if (DEBUG_POS_RESULTSET)
                    System.out.println("rowIndex = offsetIndex=" + (offsetIndex-requestedSize));

                setLocationOffset(offsetIndex - requestedSize);
                setMoreResults(false);
            }

            // we have previous data if we skipped some rows
            setPreviousResults(i > 0);
        }

        try {
            // Any negative offset takes this branch; the skip block above was not entered, so
            // dataFound is still true.
            if ((dataFound && offsetIndex == -1) || offsetIndex < 0) {

                if (DEBUG_POS_RESULTSET)
                    System.out.println("offset==-1");

                // Reading to the end cannot be combined with the size values -1 and -2.
                if (requestedSize == -2 || requestedSize == -1) {
                    throw new IllegalArgumentException("" +
                        "An offset of DATASET_OFFSET_END cannot be combined " +
                        "with the DATASET_SIZE_ALL_INCREMENTAL or " +
                        "DATASET_SIZE_ALL_PREFETCH directives");
                }

                // Loads every remaining record, so no more data can follow.
                last();

                setMoreResults(false);

                // From the last row, move backward so that at most
                // requestedSize rows remain from the current row on
                int numIterations = 0;
                // Steps back so that requestedSize rows remain, e.g. 10 rows and size 3 go from
                // index 9 back to 7; a size of 0 or 1 stays on the last row.
                if (requestedSize > 1) {
                    boolean b = previous();
                    while (b) {
                        if (++numIterations >= requestedSize-1) {
                            break;
                        }
                        b = previous();
                    }

                    // b is true only when the loop stopped on a row that still has rows before it.
                    setPreviousResults(b);
                }

                // now, remove all of the rows from 0 to rowIndex
                // since they are unrequested
                List rows = super.getRowList();
                // Rows before the current index are dropped, e.g. index 7 removes rows 0 to 6 and
                // the offset becomes 7.
                int rowIndex = getRowIndex();

                if (rows instanceof RowValueArrayList) {
                    if (rowIndex > 0) {
                        ((RowValueArrayList)rows).removeRange(0, rowIndex);
                    }
                } else {
                    // Other list types are trimmed one element at a time through the iterator.
                    Iterator iter = rows.iterator();
                    for (int i = 0; i < rowIndex; i++) {
                        iter.next();
                        iter.remove();
                    }
                }
                setLocationOffset(rowIndex);

            } else if (dataFound && requestedSize == -2) {

                if (DEBUG_POS_RESULTSET)
                    System.out.println("size == -2");

                // Size -2 keeps the result set attached, so further rows are read on demand by
                // next() and synchronizeRow.
                setPreviousResults(false);
                setMoreResults(true);

            } else if (dataFound && requestedSize == -1) {

                if (DEBUG_POS_RESULTSET)
                    System.out.println("size == -1");

                // load every remaining row
                last();
                setPreviousResults(false);
                setMoreResults(false);

            } else if (dataFound && requestedSize >= 0) {

                if (DEBUG_POS_RESULTSET)
                    System.out.println("size >= 0");

                // we populate the first 'size' rows beginning at current cursor
                for (int i=0; i < requestedSize; i++) {
                    if (!next()) {
                        setMoreResults(false);
                        break;
                    }
                }
            }

            // if we are not saving the result set for delayed reading, Reset the
            // cursor position to the beginning of the data and clear out the result
            // set.
            if (requestedSize != -2) {
                if (DEBUG_POS_RESULTSET)
                    System.out.println("rowIndex=-1, rs=null");

                // Rewinds to before the first row and detaches the result set, so later navigation
                // only sees the rows loaded above.
                beforeFirst();
                setResultSet(null);
            }
        } catch (ModelControlException e) {
            // The SQL cause is rethrown as is; any other cause becomes a new SQLException carrying
            // the message.
            if (e.getRootCause() instanceof SQLException) {
                throw (SQLException)e.getRootCause();
            } else {
                // translate this into an SQLException
                throw new SQLException(
                    "Unexpected ModelControlException while position result set: " +
                    e);
            }
        }

    }

    /**
     * Both flags are set only by positionResultSet.
     */
    public boolean hasPreviousData() throws ModelControlException {
        return hasPreviousResults();
    }

    public boolean hasPreviousResults() {
        return hasPreviousResults;
    }

    protected void setPreviousResults(boolean hasPreviousResults) {
        this.hasPreviousResults = hasPreviousResults;
    }

    public boolean hasMoreData() throws ModelControlException {
        return hasMoreResults();
    }

    public boolean hasMoreResults() {
        return hasMoreResults;
    }

    protected void setMoreResults(boolean hasMoreResults) {
        this.hasMoreResults = hasMoreResults;
    }

    /**
     * The total number of rows in the result set is never counted.
     */
    public int getTotalDataSize() throws ModelControlException {
        return -1;
    }

    /**
     * For index -1 the parent's map is fetched first and row 0 is then loaded; the SQLException is
     * wrapped unchecked because this signature declares no checked exceptions.
     */
    protected Map getValueMap(int rowIndex) {
        // if an unitialized value was requested
        if (rowIndex == -1) {
            Map map = super.getValueMap(rowIndex);

            try {
                // load the data from the database
                synchronizeRow(0);
                return map;
            } catch (SQLException e) {
                throw new WrapperRuntimeException(e);
            }
        } else {
            return super.getValueMap(rowIndex);
        }
    }

    protected void updateModel() throws SQLException {
        ResultSet rs = getResultSet();
        if (rs == null) {
            return;
        }

        // Reading a record needs the schema's descriptors, so a missing schema is reported as an
        // SQL error.
        if (getFieldSchema() == null) {
            throw new SQLException("No field schema has been provided");
        }

        // loop through all of the columns
        QueryFieldDescriptor fds[] =
            getFieldSchema().getFieldDescriptors();

        for (int i=0; i < fds.length; i++) {
            QueryFieldDescriptor fd = fds[i];

            // Descriptors not enabled for query type 1 are left out of the row.
            if (fd.isQueryTypeEnabled(1) == false) {
                continue;
            }

            Object value = getResultSetValue(rs, fd);

            // Goes through the parent's setValues, so database values bypass the type conversion
            // in this class's setters.
            super.setValues(fds[i].getName(), new Object[] { value });
        }
    }

    protected Object getResultSetValue(ResultSet resultSet,
                                       QueryFieldDescriptor fd)
        throws SQLException {

        // Reads the column by name as an untyped object; subclasses can override this to read a
        // value differently.
        return resultSet.getObject(fd.getColumnName());
    }

    /**
     * Marked transient, so the result set and its column names are not serialized with the model.
     */
    private transient ResultSet resultSet = null;
    private transient Set resultSetColumns= null;
    /**
     * Index of the highest row filled from the result set; -1 means none has been read.
     */
    private int maxInitializedRow = -1;
    private int firstRowOffset = -1;
    private boolean hasPreviousResults = false;
    private boolean hasMoreResults = false;

}
