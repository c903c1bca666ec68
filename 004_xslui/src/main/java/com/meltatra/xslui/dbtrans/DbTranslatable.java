package com.meltatra.xslui.dbtrans;

/**
 * Database data that DbTranslation turns into XML: the types of the record and the values of
 * its fields.
 */
public interface DbTranslatable {

    /** returns the database types (object classes) of the record */
    public String[] getDbTypes();

    /** returns the values of the field, or null when the record has none */
    public String[] getDbValue(String name);
}
