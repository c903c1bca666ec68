/*
 * Holds one parsed entry as a flat map of field names to string values with a single entry type,
 * and answers DbTranslatable lookups from that map so DbTranslation can build a store tree. It
 * also carries a group flag and member list that importEntry reads after adding the entry.
 */
package com.meltatra.iabs.importexport;

import com.meltatra.xslui.dbtrans.DbTranslatable;

import java.util.ArrayList;
import java.util.Hashtable;

/** An entry built from ImportParsers : implement DBTranslatable to be
 *  used with translation process.
 */
public class ImportTranslatableEntry implements DbTranslatable
{

    private Hashtable _fields;
    private String _paramPrefix;
    private String[] _entryTypes;
    private boolean _groupStatus;
    private ArrayList _groupMembers;

    public ImportTranslatableEntry(String entryType, Hashtable fields) 
    {
        _fields = fields;
        _entryTypes = new String[1]; 
        _entryTypes[0] = entryType;
    }

    /**
     * Wraps the single stored value in a one-element array and returns null for an absent field;
     * the map's values must be Strings, because of the cast.
     */
    public String[] getDbValue(String fieldname)
    {
        String[] item = new String[1];
        item[0] = (String)_fields.get(fieldname);
        if(item[0] == null)
            return null;

        return item;
    }

    /**
     * The param argument is ignored; the lookup is the same as getDbValue.
     */
    public String[] getDBValue(String fieldname, Object param)
    {
        return getDbValue(fieldname);
    }

    public String[] getDbTypes()
    {
        return _entryTypes;
    }

    public boolean getGroupStatus()
    {
        return _groupStatus;
    }

    public void setGroupStatus(boolean gStatus)
    {
        _groupStatus = gStatus;
    }

    public ArrayList getGroupMembers() 
    {
        return _groupMembers;
    }

    /**
     * Stays null unless set; importEntry reads it only when getGroupStatus is true.
     */
    public void setGroupMembers(ArrayList gmembers)
    {
        _groupMembers = gmembers;
    }
}
