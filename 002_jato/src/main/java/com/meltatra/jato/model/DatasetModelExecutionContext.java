package com.meltatra.jato.model;

/**
 * An execution context that asks for a slice of rows: an offset (-1 for the last rows) and a
 * size (-1 for all rows at once, -2 for all rows read as they are needed).
 */
public interface DatasetModelExecutionContext extends ModelExecutionContext {

    public int getDatasetOffset();

    public int getDatasetSize();
}
