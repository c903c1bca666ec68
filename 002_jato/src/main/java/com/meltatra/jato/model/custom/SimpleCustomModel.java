package com.meltatra.jato.model.custom;

import com.meltatra.jato.model.DefaultModel;

import java.util.Map;

/**
 * A row model for application code that fills and edits its rows itself.
 */
public class SimpleCustomModel extends DefaultModel {

    /**
     * Returns the values of the current row.
     */
    public Map getValueMap() {
        return getValueMap(getRowIndex());
    }
}
