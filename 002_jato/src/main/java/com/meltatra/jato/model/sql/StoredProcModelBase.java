package com.meltatra.jato.model.sql;

import com.meltatra.jato.model.DefaultModel;

/**
 * The model class named by the stored procedure component descriptor. Its rows are filled by the
 * application; the calling of stored procedures is left to subclasses.
 */
public class StoredProcModelBase extends DefaultModel {
}
