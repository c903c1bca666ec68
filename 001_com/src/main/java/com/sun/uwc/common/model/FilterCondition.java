/*
 * Holds one Sieve test and converts it both ways: a command such as header or size, a match
 * operator, optional field names, values and a leading not. The parsing constructor splits Sieve
 * text with Token and the FilterConstants regexes. It rewrites size values in kilobytes, and marks
 * a test SPAM_DETECT when the per-domain spam option is on and the test's name and value match the
 * localized spam header labels. toSieve rebuilds the text from the fields. The static factories
 * build the all-true, spam and size conditions that FilterRecord places in a rule's condition
 * list.
 */
package com.sun.uwc.common.model;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestManager;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.util.UWCLogger;

import java.util.Vector;
import java.util.logging.Logger;

public class FilterCondition {
   //size could have :over and :under separated
    String compOperator;
    /**
     * fieldNameList is null when the test had one argument list, as in a size test; fieldValueList
     * then holds that list.
     */
    String[] fieldValueList, fieldNameList;
    String commandName;
    boolean negate; //whether there is a "not" before a condition
    String type;
    /**
     * When set, toSieve writes the first value unquoted, e.g. size :over 100K instead of "100K".
     */
    boolean sizeFlag = false; // if the command name is size
    /**
     * Only the six-argument constructor and the copy constructor set this; the parsing constructor
     * and the factories leave it false.
     */
    boolean caseSensitive = false;

    /**
     * Shared by all instances. The parsing constructor overwrites it; neither the parsing
     * constructor nor getSpamDetectCondition reads it back.
     */
    private static RequestContext _reqCtx = null;
	protected static Logger _fcLogger = null;
    static {
		_fcLogger = UWCLogger.getLogger("uwc");
	}   
    private static final transient String CLASS_NAME = "FilterCondition";
    
    public FilterCondition() {
        compOperator = "";
        commandName = "";
        type = FilterRecord.DEFAULT_TYPE;
        fieldValueList = null;
        fieldNameList = null;
        negate = false;
    }
    /**
     * sizeFlag and caseSensitive keep their defaults of false here, even when iCommandName is
     * "size".
     */
    public FilterCondition(String iCommandName, String[] iFieldNameList, String iCompOperator, String[] iFieldValueList, boolean iNegate, String iType) {
        commandName = iCommandName;
        compOperator = iCompOperator;
        fieldNameList = iFieldNameList;
        fieldValueList = iFieldValueList;        
        negate = iNegate;
        type = iType;
    }

    // the case flag is kept only for :contains, :is and :matches
    public FilterCondition(String iCommandName, String[] iFieldNameList, String iCompOperator, String[] iFieldValueList, boolean iNegate, boolean iCaseSensitive) {
    	this(iCommandName, iFieldNameList, iCompOperator, iFieldValueList, iNegate);
    	// The flag survives only for the three text operators, e.g. iCaseSensitive true with
    	// ":over" still gives false.
    	caseSensitive = iCaseSensitive && (iCompOperator.equals(":contains") || iCompOperator.equals(":is")
    		|| iCompOperator.equals(":matches"));
    }

    public FilterCondition(String iCommandName, String[] iFieldNameList, String iCompOperator, String[] iFieldValueList, boolean iNegate) {
    	this(iCommandName, iFieldNameList, iCompOperator, iFieldValueList, iNegate, FilterRecord.DEFAULT_TYPE);
    }

    /**
     * The arrays are shared with iCondition, since the delegated constructor stores the
     * references, so changing an element of one condition shows in the other.
     */
    public FilterCondition(FilterCondition iCondition) {
    	this(iCondition.commandName, iCondition.fieldNameList, iCondition.compOperator,
    		 iCondition.fieldValueList, iCondition.negate, iCondition.type);
    	sizeFlag = iCondition.sizeFlag;
    	caseSensitive = iCondition.caseSensitive;
    	
    }
            
    /**
     * Reads tokens in a fixed order: optional not, command, operator, first list, optional second
     * list. Example: not header :contains "Subject" "foo" gives negate true, header, :contains,
     * names {Subject}, values {foo}.
     */
    public FilterCondition(String sieveSyntax, String tp, RequestContext reqCtx) {
    	
		_fcLogger.entering(CLASS_NAME, "FilterCondition(sieveSyntax, tp, reqCtx)");

		// A null context falls back to the one of the calling thread, which the spam check below
		// needs.
		if (reqCtx == null) {
			reqCtx = RequestManager.getRequestContext();
		}
		_reqCtx = reqCtx;

    	String sieve = sieveSyntax.trim();    	
        Token token = new Token(sieve);        
        String prefix = token.getNextToken("not");
        negate = (prefix != null);//whether there is a "not"
        type = tp;
        commandName=token.getNextToken(FilterConstants.cmdRegex);
        sizeFlag = commandName.equals("size");
		compOperator=token.getNextToken(FilterConstants.opRegex);
        fieldNameList = _processFieldList(token.getNextToken(FilterConstants.fieldListRegex));

        String mfv = token.getNextToken(FilterConstants.fieldListRegex);
        if (mfv != null) {
        	fieldValueList = _processFieldList(mfv);
        } else { //only one field
        	// With one list it becomes the value list. The array is briefly shared with
        	// fieldNameList, which is nulled below so toSieve writes no name part.
        	fieldValueList = fieldNameList;
        	String sizeValue = fieldValueList[0].trim();
        	char lastChar = sizeValue.charAt(sizeValue.length() - 1);
        	int mult = 1; //default unit is K
        	// The suffix scales to kilobytes: "2M" parses "2", multiplies by 1024 and becomes
        	// "2048K"; "3G" becomes 3145728K; "500K" stays 500K.
        	if (lastChar == 'M') {
        		mult = 1024;
        	} else if (lastChar == 'G') {
        		mult = 1024*1024;
        	}
  
        	int size;        	
        	try {
        		size = Integer.parseInt(sizeValue.substring(0, sizeValue.length() - 1)) * mult;        		
        	} catch (Exception e) {
        		size = 0;
        	}
        	if (sizeFlag) {
        		fieldValueList[0] = size + "K";
        	}
        	fieldNameList = null;        	        	              
        }
        
        // check whether the filter is for spam detection or not
        _fcLogger.fine("checking for Spam detection...");
        String isSpamDetEnabled = UWCUserHelper.getPerDomainConfigAttrValue(reqCtx, "uwc-mail-options-",
            "isSpamDetectEnabled", "false");
            
        _fcLogger.fine("isSpamDetectEnabled: "+isSpamDetEnabled);	    	
        // Accepts "true" or "yes" in any case; any other value, or null, leaves type as passed in.
        if ((isSpamDetEnabled != null) && (isSpamDetEnabled.equalsIgnoreCase("true") || 
                isSpamDetEnabled.equalsIgnoreCase("yes"))) {
            String lblSpamHeader = UWCUserHelper.getLocalizedLabel(reqCtx, "spamHeaderName",
                "uwc-mail-options-", "");
            String valSpamHeader = UWCUserHelper.getLocalizedLabel(reqCtx, "spamHeaderValue",
                "uwc-mail-options-", "");
            // Both comparisons ignore case and the operator is not checked. A single-list test has
            // a null fieldNameList by now, so only tests with both name and value lists can become
            // SPAM_DETECT.
            if ((fieldNameList != null) && (fieldNameList[0].equalsIgnoreCase(lblSpamHeader)) &&
                ((fieldValueList != null) && (fieldValueList[0].equalsIgnoreCase(valSpamHeader)))) {
                type = FilterRecord.SPAM_DETECT;
            }
        }   	

		_fcLogger.exiting(CLASS_NAME, "FilterCondition(sieveSyntax, tp)");
    }

    public FilterCondition(String sieveSyntax, RequestContext reqCtx) {
    	this(sieveSyntax, FilterRecord.DEFAULT_TYPE, reqCtx);
    }

    public String getCommandName() { return commandName; }    
    public String getCompOperator() { return compOperator; }    
    public String[] getFieldNameList() { return fieldNameList; }
    public String[] getFieldValueList() { return fieldValueList; }
    public boolean isNegated() { return negate; }
    public String getType() { return type; }
    public boolean isSizePresent() { return sizeFlag; }
    public boolean isCaseSensitive() { return caseSensitive; }

    /**
     * toSieve returns plain "true" for this type before reading any other field.
     */
    public static FilterCondition getAllTrueCondition() {
    	FilterCondition fc = new FilterCondition();
    	fc.type = FilterRecord.ALL_INCOMING_MESG;
    	return fc;
    }

    // the spam header labels are resolved through the current request context
    public static FilterCondition getSpamDetectCondition() {
    	// Uses the request context of the calling thread.
    	RequestContext reqCtx = RequestManager.getRequestContext();
        String lblSpamHeader = UWCUserHelper.getLocalizedLabel(reqCtx, "spamHeaderName",
            "uwc-mail-options-", "");
        String valSpamHeaderValue = UWCUserHelper.getLocalizedLabel(reqCtx, "spamHeaderValue",
            "uwc-mail-options-", "");
    	String[] f1 = {lblSpamHeader};
    	String[] f2 = {valSpamHeaderValue};
    	// Produces header :contains "<name>" "<value>", which the parsing constructor would mark
    	// SPAM_DETECT again when the spam option is on.
    	FilterCondition fc = new FilterCondition();
    	fc.type = FilterRecord.SPAM_DETECT;
    	fc.fieldNameList = f1;
    	fc.fieldValueList = f2;
    	fc.commandName = "header";
    	fc.compOperator = ":contains";
    	
    	return fc;
    }

    /**
     * size is stored as given and written unquoted, so it should carry its unit:
     * getSizeCondition(true, "100K", false) gives size :over 100K.
     */
    public static FilterCondition getSizeCondition(boolean over, String size, boolean negate) {
    	FilterCondition fc = new FilterCondition();
    	fc.sizeFlag = true;
    	fc.commandName = "size";
    	if (over) {
    		fc.compOperator = ":over";
    	} else {
    		fc.compOperator = ":under";
    	}
    	
    	String[] f2 = {size};
    	fc.fieldValueList = f2;
    	fc.negate = negate;
    	return fc;
    }
    
    /**
     * Needs a non-null fieldValueList with at least one entry unless the type is
     * ALL_INCOMING_MESG. Example: names {To,Cc}, value {bob}, operator :is gives header :is
     * ["To","Cc"] "bob".
     */
    public String toSieve() {

    	if (type.equals(FilterRecord.ALL_INCOMING_MESG)) {
    		return "true";
    	}
    	
        String sieveSyntax = commandName + " " + compOperator + " ";

        String lft = "";

        if (fieldNameList != null) { //make the field name list into a comma separated list        
			lft = "\"" + fieldNameList[0] + "\"";                    
			// Brackets are added only when there are two or more names; a single name stays a bare
			// quoted string.
			if (fieldNameList.length > 1) {
				for (int i = 1; i < fieldNameList.length; i++) {
					lft += ",\""+fieldNameList[i]+"\"";
				}	
				lft = "[" + lft + "]";			
			}
        }

		String rgt = fieldValueList[0];
                // Only the first value is left unquoted for size tests; any further values are
                // always quoted.
                if (!sizeFlag) { // in case of size, there's code to handle the size suffixes
		    rgt = "\"" + rgt + "\"";
                }
		if (fieldValueList.length > 1) {
			for (int i = 1; i < fieldValueList.length; i++) {
				rgt += ",\""+fieldValueList[i]+"\"";
			}
			rgt = "[" + rgt + "]"; 			
		}

		// The name part and its trailing space appear only when a name list exists.
		sieveSyntax += (lft.length() > 0) ? (lft + " ") : "";
		sieveSyntax += rgt;
        if (negate) {
            sieveSyntax = "not "+ sieveSyntax;
        }
            
		return sieveSyntax;
    }

    /**
     * Strips quotes from a parsed list. Each item is split on the quote character and its last
     * piece is kept: "Subject" splits to "" and Subject, giving Subject; an unquoted 100K stays
     * 100K. A bracketed list is walked item by item with singleArg.
     */
    private String[] _processFieldList(String fl) {
        String[] ans;
		_fcLogger.entering(CLASS_NAME, "_processFieldList");
        if (fl.startsWith("[")) {
			Token t = new Token(fl);
			Vector v = new Vector();
			for (String s=t.getNextToken(FilterConstants.singleArg); s != null; 
										s=t.getNextToken(FilterConstants.singleArg)) {
				String[] s2 = s.split("\"");
				v.addElement(s2[s2.length-1]); //the last non-empty token
			}
			
			ans = new String[v.size()];
			ans = (String[])v.toArray(ans);
        }
        else {
			ans = new String[1];
			String[] s2 = fl.split("\"");
			ans[0] = s2[s2.length-1];
        }
		_fcLogger.exiting(CLASS_NAME, "_processFieldList");        
        return ans;
    }
}
