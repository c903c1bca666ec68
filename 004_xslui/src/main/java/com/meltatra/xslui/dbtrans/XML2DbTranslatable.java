package com.meltatra.xslui.dbtrans;

/**
 * Receives the database data that TwoWayDbTranslation.reverseTranslate makes of an XML entry.
 */
public interface XML2DbTranslatable {

    public void setDbType(String dbType);

    public void setDbValues(String name, String[] values);

    /** the field has no value in the XML entry */
    public void removeDbValues(String name);
}
