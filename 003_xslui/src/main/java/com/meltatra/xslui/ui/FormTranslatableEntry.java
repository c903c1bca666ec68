package com.meltatra.xslui.ui;

import com.meltatra.xslui.dbtrans.DbTranslatable;

import javax.servlet.ServletRequest;

/**
 * XML form handler representing an html form entry 
 *
 */

public class FormTranslatableEntry implements DbTranslatable {

    private ServletRequest _request;
    private String _paramPrefix;
    private String[] _entryTypes;

    /**
     * create a form entry translatable
     */
    public FormTranslatableEntry(String entryType, 
                                 ServletRequest request, 
                                 String prefix) {
        _request = request;
        _paramPrefix = prefix;
        _entryTypes = new String[1];
        _entryTypes[0] = entryType;
    }

    /**
     * create a form entry translatable whose entry type is taken
     * from the '<prefix>entrytype' request parameter
     *
     */
    public FormTranslatableEntry(ServletRequest request, 
                                 String prefix) {
        _request = request;
        _paramPrefix = prefix;
        _entryTypes = new String[1];
        _entryTypes[0] = request.getParameter(_paramPrefix + "entrytype");
    }

    /**
     * get the value of the field indicated by type 
     *
     * @param type type of field, this is looked up in
     * the request using the pattern '<prefix><type>' 
     * @return a string array
     */
    public String[] getDbValue(String type) {
		String[] values = null;

		values = _request.getParameterValues(_paramPrefix + type);

		return values;
    }


    /**
     * Returns all the values of the given field as an array
     *
     * @param nodeName name of field, this is looked up in
     * the request using the pattern '<prefix><nodeName>'
     * @return an array of values of the given node
     */
    public String[] getDBValue(String nodeName, Object disposable) {
		String[] nodeValues = null;

		nodeValues = _request.getParameterValues(_paramPrefix + nodeName);
		return nodeValues;

    }

    /**
     * get the entry types for this entity
     *
     * @return a string array with the entry types
     */
    public String[] getDbTypes() {
        return _entryTypes;
    }

}
