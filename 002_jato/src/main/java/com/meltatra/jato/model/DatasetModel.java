package com.meltatra.jato.model;

/**
 * A model holding several rows of values. The location is the index of the current row; -1 is
 * before the first row.
 */
public interface DatasetModel extends Model {

    public int getSize() throws ModelControlException;

    public void setSize(int size) throws ModelControlException;

    public int getLocation() throws ModelControlException;

    public void setLocation(int location) throws ModelControlException;

    /**
     * Returns the index, in the whole data, of the first row this model holds.
     */
    public int getLocationOffset();

    public void beforeFirst() throws ModelControlException;

    public boolean first() throws ModelControlException;

    public boolean last() throws ModelControlException;

    public boolean next() throws ModelControlException;

    public boolean previous() throws ModelControlException;
}
