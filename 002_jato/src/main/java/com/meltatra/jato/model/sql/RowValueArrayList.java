package com.meltatra.jato.model.sql;

import java.util.ArrayList;

/**
 * The row list of a DefaultModel; it lets a model drop a run of rows at once.
 */
public class RowValueArrayList extends ArrayList {

    public void removeRange(int fromIndex, int toIndex) {
        super.removeRange(fromIndex, toIndex);
    }
}
