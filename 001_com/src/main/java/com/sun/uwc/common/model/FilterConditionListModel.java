/*
 * Backs an editable table of mail-filter conditions. Each row holds a header type, match type,
 * header value, case flag and its own row index. execute dispatches on the operation name:
 * retrieve-new seeds one row, retrieve-edit turns the FilterCondition array given to
 * setFilterCondition into rows, insert appends a row with localized defaults, and
 * create-filter-condition turns the rows back into FilterCondition objects. populateData and
 * _getFilterCondition mirror each other: one strips a leading or trailing asterisk into ends-with
 * or begins-with, the other adds it back. setFilterCondition must come before an edit retrieve,
 * and setRequestContext before insert.
 */
package com.sun.uwc.common.model;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ExecutingModel;
import com.meltatra.jato.model.InsertingModel;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.ModelExecutionContext;
import com.meltatra.jato.model.RetrievingModel;
import com.meltatra.jato.model.custom.SimpleCustomModel;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

public class FilterConditionListModel extends SimpleCustomModel
implements ExecutingModel, RetrievingModel, InsertingModel {

    private static final long serialVersionUID = 1L;
    //model fields
    public static final String FIELD_ROW_INDEX = "rowIndex";
    public static final String FIELD_HEADER_TYPE = "headerType";
    public static final String FIELD_MATCH_TYPE = "matchType";
    public static final String FIELD_HEADER_VALUE = "headerValue";
    public static final String FIELD_CHECK_CASE = "checkCase";
    /**
     * Source conditions for the edit retrieve; null until setFilterCondition is called, and read
     * only by populateData.
     */
    private FilterCondition[] fclist;
    /**
     * Read only by insert, to look up the localized default labels.
     */
    private RequestContext _context;
    /**
     * One logger shared by all instances, assigned once by the static block below.
     */
    private static Logger _newFilterLogger = null;
    static {
            _newFilterLogger = UWCLogger.getLogger("uwc.mail.options");
    }

    public FilterConditionListModel () {
        _newFilterLogger.fine ("DEBUG: In FilterConditionListModel constructor");
    }

    @Override
    public Object execute (ModelExecutionContext context) throws ModelControlException {
        Object retVal = null;
        String oprName = context.getOperationName ();
        _newFilterLogger.fine ("execute: DEBUG: oprName: " + oprName);

        // Both retrieve operations go through retrieve, which tests the operation name again to
        // choose between them.
        if (oprName.equals(MailFilterModelExecutionContext.OPERATION_RETRIEVE_NEW) ||
                oprName.equals(MailFilterModelExecutionContext.OPERATION_RETRIEVE_EDIT)) {
            retrieve(context);
        } else if (context.getOperationName ().equals ("insert")) {
            insert(context);
        } else if (context.getOperationName ().equals (MailFilterModelExecutionContext.OPERATION_CREATE_FILTER_CONDITION)) {
            retVal = createFilterConditionArray (context);
        }

        return retVal;
    }

    /**
     * Always returns null; each branch leaves the cursor before the first row so callers iterating
     * with next() start at row 0.
     */
    public Object retrieve (ModelExecutionContext context) throws ModelControlException {
        Object obj = null;
        if (context.getOperationName ().equals(MailFilterModelExecutionContext.OPERATION_RETRIEVE_NEW)) {
            // A row is seeded only when the model is empty, so repeating retrieve-new keeps
            // existing rows; the seed row holds only its row index, which insert relies on.
            if (getNumRows () == 0) {
                appendRow ();
                setValue (FIELD_ROW_INDEX, "0");
            }
            beforeFirst ();
        } else if (context.getOperationName ().equals(MailFilterModelExecutionContext.OPERATION_RETRIEVE_EDIT)) {
            // populateData adds nothing when rows already exist, so a second edit retrieve does
            // not duplicate rows.
            populateData ();
            beforeFirst ();
        }
        return obj;
    }

    /**
     * Only conditions whose first header name is From, To, Cc or Subject, or that carry a size,
     * become rows; a To condition needs Cc or Resent-to as its second name, and any other
     * condition is dropped.
     */
    private void populateData() throws ModelControlException {
        _newFilterLogger.fine ("populateData: DEBUG: no of rows at start: " + getNumRows());
        String name, secondName, value, compOperator, caseText;
        boolean negated;
        _newFilterLogger.fine ("populateData: DEBUG: fclist.length: " + fclist.length);
        _newFilterLogger.fine ("populateData: DEBUG: fclist[0].isSizePresent(): " + fclist[0].isSizePresent());
        if (getNumRows() == 0) {
            FilterCondition fc;
            for (int i = 0; i < fclist.length; i++) {
                if (fclist[i].isSizePresent() == true) {  //handle a size condition here
                    fc = fclist[i];
                    if (fc != null) {
                        appendRow ();
                        value = fc.getFieldValueList ()[0];
                        // The last character, the unit suffix, is cut off, so "10K" becomes "10";
                        // createFilterConditionArray appends "K" again when saving.
                        value = value.substring(0, value.length() - 1);
                        // ":under" maps to "0" and any other operator to "1", the same codes
                        // createFilterConditionArray turns into getSizeCondition(false, ...) and
                        // getSizeCondition(true, ...).
                        String op = (fc.getCompOperator().equals(":under") ? "0" : "1");
                        _newFilterLogger.fine ("populateData: DEBUG: op is - " + op);
                        setValue (FIELD_HEADER_TYPE, FilterConstants.HEADERTYPE_MESSAGE_SIZE);
                        setValue (FIELD_MATCH_TYPE, op);
                        setValue (FIELD_HEADER_VALUE, value);
                        setValue (FIELD_ROW_INDEX, String.valueOf(getNumRows() - 1));
                    }
                } else {
                    // Non-size conditions are read at index 1 of the name list, so they need at
                    // least two field names.
                    name = fclist[i].getFieldNameList ()[0];
                    secondName = fclist[i].getFieldNameList ()[1];
                    value = fclist[i].getFieldValueList ()[0];
                    compOperator = fclist[i].getCompOperator ();
                    caseText = Boolean.toString(fclist[i].isCaseSensitive ());
                    _newFilterLogger.fine ("populateData: DEBUG: check case is - " + caseText);
                    negated = fclist[i].isNegated ();
                    if (value != null)
                        value = UWCUtils.unEscape (value);
                    String matchtype = null;

                    if ((compOperator != null) && (compOperator.length () > 0)) {
                        // Drops the first character, the colon of an operator such as ":is"; the
                        // rest is compared against the FilterConstants match types.
                        matchtype = compOperator.trim ().substring(1);
                        if (matchtype != null) {
                            if (matchtype.equals(FilterConstants.MATCHTYPE_CONTAINS) && (negated == true)) {
                                matchtype = FilterConstants.MATCHTYPE_DOES_NOT_CONTAIN;
                            }
                            if (matchtype.equals(FilterConstants.MATCHTYPE_IS) && (negated ==true)) {
                                matchtype = FilterConstants.MATCHTYPE_IS_NOT;
                            }
                            // "*abc" becomes "abc" with ends-with and "abc*" becomes "abc" with
                            // begins-with; for "*abc*" both steps run, so the value ends as "abc"
                            // and begins-with wins.
                            if (matchtype.equals(FilterConstants.MATCHTYPE_MATCHES) && value != null && value.length() > 0) {
                                value = value.trim();
                                if (value.startsWith("*")) {
                                    value = value.substring(1);
                                    matchtype = FilterConstants.MATCHTYPE_ENDS_WITH;
                                }
                                if (value.endsWith("*")) {
                                    value = value.substring(0, value.length()-1);
                                    matchtype = FilterConstants.MATCHTYPE_BEGINS_WITH;
                                }
                            }
                        }
                    }
                    
                    // The row index written is getNumRows() - 1, the position of the row just
                    // appended.
                    if (name.equals ("From")) {
                        appendRow ();                
                        setValue (FIELD_HEADER_TYPE, FilterConstants.HEADERTYPE_SENDER);
                        if (matchtype != null) {
                            setValue (FIELD_MATCH_TYPE, matchtype);
                        }
                        setValue (FIELD_HEADER_VALUE, value);
                        setValue (FIELD_CHECK_CASE, caseText);
                        setValue (FIELD_ROW_INDEX, String.valueOf(getNumRows() - 1));
                    }

                    if (name.equals ("To")) {
                        // To with Cc is shown as the recipient type and To with Resent-to as the
                        // To type, matching the header lists createFilterConditionArray writes for
                        // those types.
                        if (secondName.equals ("Cc")) {
                            appendRow ();                
                            setValue (FIELD_HEADER_TYPE, FilterConstants.HEADERTYPE_RECIPIENT);
                            if (matchtype != null) {
                                setValue (FIELD_MATCH_TYPE, matchtype);
                            }
                            setValue (FIELD_HEADER_VALUE, value);
                            setValue (FIELD_CHECK_CASE, caseText);
                            setValue (FIELD_ROW_INDEX, String.valueOf(getNumRows() - 1));
                        } else if (secondName.equals ("Resent-to")) {
                            appendRow ();                
                            setValue (FIELD_HEADER_TYPE, FilterConstants.HEADERTYPE_TO);
                            if (matchtype != null) {
                                setValue (FIELD_MATCH_TYPE, matchtype);
                            }
                            setValue (FIELD_HEADER_VALUE, value);
                            setValue (FIELD_CHECK_CASE, caseText);
                            setValue (FIELD_ROW_INDEX, String.valueOf(getNumRows() - 1));
                        }
                    }
                    if (name.equals ("Cc")) {
                        appendRow ();                
                        setValue (FIELD_HEADER_TYPE, FilterConstants.HEADERTYPE_CC);
                        if (matchtype != null) {
                            setValue (FIELD_MATCH_TYPE, matchtype);
                        }
                        setValue (FIELD_HEADER_VALUE, value);
                        setValue (FIELD_CHECK_CASE, caseText);
                        setValue (FIELD_ROW_INDEX, String.valueOf(getNumRows() - 1));
                    }

                    if (name.equals ("Subject")) {
                        appendRow ();                
                        setValue (FIELD_HEADER_TYPE, FilterConstants.HEADERTYPE_SUBJECT);
                        if (matchtype != null) {
                            setValue (FIELD_MATCH_TYPE, matchtype);
                        }
                        setValue (FIELD_HEADER_VALUE, value);
                        setValue (FIELD_CHECK_CASE, caseText);
                        setValue (FIELD_ROW_INDEX, String.valueOf(getNumRows() - 1));
                    }
                }
            }   
        }
        _newFilterLogger.fine ("populateData: DEBUG: no of rows at end: " + getNumRows());
    }

    /**
     * Rewrites every row index to its position, for example after deleteRow, and leaves the cursor
     * before the first row.
     */
    public void reindex() throws ModelControlException {
        first (); //move the cursor to top
        for (int i = 0; i < getNumRows(); i++) {
            setValue (FIELD_ROW_INDEX, String.valueOf(i));
            next ();
        }
        beforeFirst ();
    }

    /**
     * Removes the row at the parsed index straight from the row list; a non-numeric string makes
     * Integer.parseInt throw NumberFormatException.
     */
    public void deleteRow(String rowToDel) throws ModelControlException {
        _newFilterLogger.fine ("deleteRow: getLocation - " + getLocation ());
        _newFilterLogger.fine ("deleteRow: getSize - " + getSize ());
        int row = Integer.parseInt(rowToDel);
        if (getLocation() > -1 && getLocation() < getSize()) {
            List list = getRowList();
            list.remove(row);
            // The cursor is put on the row before the removed one, so a following next() lands on
            // the row that moved into its place; later rows keep their old indices until reindex
            // runs.
            setLocation(row-1);
        }
    }

    public Object insert (ModelExecutionContext context) throws ModelControlException {
        Object retVal = null;
        // Positions on the last row so the value-map check below looks at that row.
        last ();
        _newFilterLogger.fine ("insert: DEBUG: value map: " + getValueMap ());
        // A row with only one value is the placeholder seeded by retrieve-new, which set only the
        // row index, so it is replaced rather than kept as an empty condition.
        if (getValueMap ().size () == 1) {
            deleteRow("0");
        }
        appendRow();
        // The default header type is the first entry of the comma-separated localized list; the
        // match type below is chosen the same way.
        setValue (FIELD_HEADER_TYPE, UWCUserHelper.getLocalizedLabel(_context, 
                                 "filter-headerTypeList", "uwc-mail-options-").split(",")[0]);
        setValue (FIELD_MATCH_TYPE, UWCUserHelper.getLocalizedLabel(_context, 
                                 "filter-oprLabels", "uwc-mail-options-").split(",")[0]);
        setValue (FIELD_HEADER_VALUE, "");
        setValue (FIELD_ROW_INDEX, String.valueOf(getNumRows() - 1));
        beforeFirst ();
        return retVal;
    }

    /**
     * Walks every row from the first, skipping rows whose value is null or only whitespace (such
     * as "" or "  "); the Vector may be empty and holds one condition per kept row.
     */
    public Vector createFilterConditionArray(ModelExecutionContext context) throws ModelControlException {
        FilterCondition fc = null;
        String headerType = "";
        String matchType = "";
        String headerValue = "";
        String headerNames = "";
        String checkCase = "";

        Vector fcArray = new Vector();

        first (); //move the cursor to top
        _newFilterLogger.fine ("createFilterConditionArray: DEBUG: no of rows: " + getNumRows ());
        for (int i = 0; i < getNumRows(); i++) {
            headerType = (String)getValue (FIELD_HEADER_TYPE);
            _newFilterLogger.fine ("createFilterConditionArray: DEBUG: headerType value - " + headerType);
            matchType = (String)getValue (FIELD_MATCH_TYPE);
            _newFilterLogger.fine ("createFilterConditionArray: DEBUG: matchType value - " + matchType);
            headerValue = (String)getValue (FIELD_HEADER_VALUE);
            checkCase = (String)getValue(FIELD_CHECK_CASE);

            if (headerValue == null) {
                // Each path, including these skips, calls next() itself, because the loop counter
                // does not move the cursor.
                next ();
                continue;
            }

            if (headerValue.matches("\\s*")) {
                next ();
                continue;
            }

            headerNames = null;
            if (headerType.equals(FilterConstants.HEADERTYPE_SENDER)) {
                headerNames = "From,Sender,Resent-from,Resent-sender,Return-path";
            } else if (headerType.equals(FilterConstants.HEADERTYPE_SUBJECT)) {
                headerNames = "Subject,Comments,Keywords";
            } else if (headerType.equals(FilterConstants.HEADERTYPE_RECIPIENT)) {
                headerNames = "To,Cc,Bcc,Resent-to,Resent-cc,Resent-bcc";
            } else if (headerType.equals(FilterConstants.HEADERTYPE_TO)) {
                headerNames = "To,Resent-to";
            } else if (headerType.equals(FilterConstants.HEADERTYPE_CC)) {
                headerNames = "Cc,Resent-cc";
            }

            if (headerType.equals(FilterConstants.HEADERTYPE_MESSAGE_SIZE)) {
                FilterCondition tempFC = null;
                //size filtering takes totally a diff syntax!
                String op = matchType;
                String size = headerValue;
                // Only all-digit sizes are saved: "12" becomes "12K", while "12.5" or "" drops the
                // row.
                if (size != null && size.matches("\\d+")) {
                    // The float-to-int cast saturates, so "99999999999" becomes 2147483647.
                    int s = (int)Float.parseFloat(size);
                    size = new StringBuffer().append(s).append("K").toString();
                    // Match codes other than "0" and "1" produce no condition, so the row is
                    // dropped.
                    if (op.equals("0")) {
                        tempFC = FilterCondition.getSizeCondition(false, 
                                                    size, false);
                    } else if (op.equals("1")) {
                        tempFC = FilterCondition.getSizeCondition(true, size, 
                                                    false);
                    }

                    if (tempFC != null) {
                        fcArray.add(tempFC);
                    }
                }
                next ();
            } else {
                fc = _getFilterCondition (headerNames, matchType, headerValue, checkCase);
                fcArray.add(fc);
                next ();
            }
        }
        return fcArray;
    }

    /**
     * Builds one header test that applies a single value to every listed header name; an
     * unrecognised match type falls back to unnegated ":contains".
     */
    private FilterCondition _getFilterCondition(String headerNames, String matchType,
                                                String headerValue, String checkCase) {

        String names[] = headerNames.split(",");
        String values[] = null;
        boolean negation = false;
        // Boolean.valueOf gives true only for "true" in any case; null or any other text means
        // case-insensitive.
        boolean isCasesensitive = Boolean.valueOf(checkCase).booleanValue();
        String commandName = "header";
        String compOperator = ":contains";
        
        // Escaping comes before the wildcard is added, so the asterisk added below is not passed
        // through UWCUtils.escape.
        headerValue = UWCUtils.escape(headerValue);
        if (matchType.equals(FilterConstants.MATCHTYPE_CONTAINS)) {
            compOperator = ":contains";
            negation = false;
        } else if (matchType.equals(FilterConstants.MATCHTYPE_DOES_NOT_CONTAIN)) {
            compOperator = ":contains";
            negation = true;
        } else if (matchType.equals(FilterConstants.MATCHTYPE_IS)) {
            compOperator = ":is";
            negation = false;
        } else if (matchType.equals(FilterConstants.MATCHTYPE_IS_NOT)) {
            compOperator = ":is";
            negation = true;
        } else if (matchType.equals (FilterConstants.MATCHTYPE_BEGINS_WITH)) {
            compOperator = ":matches";
            negation = false;
            // Begins-with "abc" is saved as ":matches" on "abc*"; populateData reads that back as
            // begins-with.
            headerValue += "*";
        } else if (matchType.equals (FilterConstants.MATCHTYPE_ENDS_WITH)) {
            compOperator = ":matches";
            negation = false;
            headerValue = "*" + headerValue;
        } else if (matchType.equals (FilterConstants.MATCHTYPE_MATCHES)) {
            compOperator = ":matches";
            negation = false;
        }
        values = new String[]{headerValue};
        return new FilterCondition (commandName, names, compOperator, values, negation, isCasesensitive);
    }

    /**
     * Stores the array as given; populateData reads it on the next edit retrieve.
     */
    public void setFilterCondition(FilterCondition[] f) {
        fclist = f;
    }

    public void setRequestContext(RequestContext reqCtx) {
        _context = reqCtx;
    }
}
