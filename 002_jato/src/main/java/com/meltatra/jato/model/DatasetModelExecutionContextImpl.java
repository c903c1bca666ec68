package com.meltatra.jato.model;

/**
 * An execution context naming an operation and the slice of rows it asks for.
 */
public class DatasetModelExecutionContextImpl extends ModelExecutionContextBase
    implements DatasetModelExecutionContext {

    private int datasetOffset;
    private int datasetSize;

    public DatasetModelExecutionContextImpl(String operationName, int datasetOffset,
        int datasetSize) {
        super(operationName);
        this.datasetOffset = datasetOffset;
        this.datasetSize = datasetSize;
    }

    public int getDatasetOffset() {
        return datasetOffset;
    }

    public int getDatasetSize() {
        return datasetSize;
    }

    /**
     * Returns the index of the first row of the slice the context asks of the model. An offset of
     * -1 asks for the last page: with 25 rows and a size of 10 it gives 15; without a page size
     * it gives 0.
     */
    public static int calculatePaginationOffset(DatasetModel model,
        DatasetModelExecutionContext context) throws ModelControlException {
        int offset = context.getDatasetOffset();
        if (offset < 0) {
            int size = context.getDatasetSize();
            offset = size > 0 ? Math.max(0, model.getSize() - size) : 0;
        }
        return offset;
    }
}
