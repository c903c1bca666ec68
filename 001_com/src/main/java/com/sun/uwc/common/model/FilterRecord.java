/*
 * Represents one named filter rule: FilterCondition tests joined by allof or anyof, and a list of
 * FilterAction actions. The parsing constructor splits a rule's Sieve text into conditions and
 * actions with the FilterConstants regexes. toSieve writes the rule back with a #RULE name line,
 * the require lines its commands need, and the rule between #BEGINFILTER and #ENDFILTER. Records
 * compare by the absolute value of their numeric order, which sort relies on.
 */
package com.sun.uwc.common.model;

import com.meltatra.jato.RequestContext;
import com.sun.uwc.common.util.UWCLogger;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Logger;

public class FilterRecord implements Comparator {

    /**
     * These mirror the array lengths and bound the loops in toSieve.
     */
    int numConditions, numActions;
    String name, order, extraComments = "", type;
    /**
     * At -1 the name line has no $Mobile part.
     */
    int mobileIndex = -1; //-1 if not applicable
    FilterCondition[] condList;
    FilterAction[] actionList;
    boolean isConjunction; //and -> true, or -> false;
    protected static Logger _frLogger = null;
    private static final transient String CLASS_NAME = "FilterRecord";
    private RequestContext _reqCtx;
    
    public static final String ALL_INCOMING_MESG = "ALL_INCOMING_MESG";
    public static final String SPAM_DETECT = "SPAM_DETECT";
    public static final String DEFAULT_TYPE = "DEFAULT_TYPE";

    public static final String SENDER_HEADERS = "From,Sender,Resent-from,Resent-sender,Return-path";
    public static final String RECIP_HEADERS = "To,Cc,Bcc,Resent-to,Resent-cc,Resent-bcc";
    public static final String SUBJECT_HEADERS = "Subject, Comments, Keywords";

    public static final String BeginFilterMark = "#BEGINFILTER";
    public static final String EndFilterMark = "#ENDFILTER";
    
    /**
     * Each map takes a command name to the require line it needs; commands without an entry need
     * none.
     */
    private static HashMap actCmdRequireMap, testCmdRequireMap;
    
	static {
		_frLogger = UWCLogger.getLogger("uwc");
    	actCmdRequireMap = new HashMap();
    	testCmdRequireMap = new HashMap();
    	testCmdRequireMap.put("envelope", "require \"envelope\";\n");
    	actCmdRequireMap.put("fileinto", "require \"fileinto\";\n");
	}
    
    /**
     * Both arrays must be non-null because their lengths are read at once; they are stored, not
     * copied.
     */
    public FilterRecord(String iName, String iOrder, boolean iIsAnd, FilterCondition[] iCondList, FilterAction[] iActionList, RequestContext reqCtx) {
        name = iName;
        order = iOrder;
        isConjunction = iIsAnd;
        mobileIndex=-1;
        extraComments="";
        condList = iCondList;        
        actionList = iActionList;
        numConditions = condList.length;
        numActions = actionList.length;
        type = DEFAULT_TYPE;
        this._reqCtx = reqCtx;
    }

    /**
     * Shares fr's arrays; mobileIndex and extraComments are reset rather than copied.
     */
    public FilterRecord(FilterRecord fr, RequestContext reqCtx) {
    	this(fr.name, fr.order, fr.isConjunction, fr.condList, fr.actionList, reqCtx);
        type = fr.type;        
    }
                
    /**
     * Looks first for an allof/anyof list; if none is found the text is a single test. Example: if
     * anyof (header :contains "Subject" "a",size :over 10K) { discard; } gives isConjunction
     * false, two conditions and one action.
     */
    public FilterRecord(String iName, String iOrder, String tp, String sieve, RequestContext reqCtx) {
		_frLogger.entering(CLASS_NAME, "FilterRecord(name, ord, type, sieve)");        

        Token t = new Token(sieve, FilterConstants.testListCmdRegex.getRegex());
        
        String s = t.getNextToken(); //the test portion
        Vector v = new Vector();

        name = iName;
        order = iOrder;
        type = tp;
        mobileIndex = -1;
              
        FilterCondition fc;
        
        if (s != null) {
            t.setText(s);
            String allAnyOf = t.getNextToken(FilterConstants.testListOp);
            // allof gives true, anyof gives false.
            isConjunction = allAnyOf.equals("allof"); // true in case it is allof
            t.setText(t.getNextToken(FilterConstants.testListRegex)); //get the text portion
            // For ALL_INCOMING_MESG (also as TIMED_ALL_INCOMING_MESG), the one test in the list
            // is consumed and replaced by the all-true condition.
            if (tp.endsWith(ALL_INCOMING_MESG)) {
            	// The one test in the list is skipped, not parsed, and the all-true condition
            	// takes its place.
            	t.getNextToken(FilterConstants.totalSingleTestCmdRegex);
            	v.addElement(FilterCondition.getAllTrueCondition());
            } else {
            	String tsc1;
            	for (tsc1 = t.getNextToken(FilterConstants.totalSingleTestCmdRegex); tsc1 != null; 
            		 tsc1 = t.getNextToken(FilterConstants.totalSingleTestCmdRegex)) {
            		fc = new FilterCondition(tsc1, reqCtx);
            		v.addElement(fc);
            	}
            }
        } else {
            // A single test is treated as a conjunction, which matters only when conditions are
            // added later.
            String tsc1 = t.getNextToken(FilterConstants.totalSingleTestCmdRegex); //filter with only one element
            fc = new FilterCondition(tsc1, reqCtx);
            v.addElement(fc);
            isConjunction = true; //in the case of one test command, one can assume conjunction
        }
        condList = new FilterCondition[v.size()];
        condList = (FilterCondition[])v.toArray(condList);
        numConditions = v.size();

        // Without an action block, actionList stays null and numActions stays 0.
        String blk = new Token(sieve, FilterConstants.blockRegex.getRegex()).getNextToken();
        
        v.clear();
        
        FilterAction fact;
        if (blk != null) {//action block found
			t = new Token(blk, FilterConstants.actionCmdRegex.getRegex());
			for (String cmd=t.getNextToken(); cmd != null; cmd=t.getNextToken()) {
            	fact = new FilterAction(cmd);
            	v.addElement(fact);
			}
            
			actionList = new FilterAction[v.size()];
			actionList = (FilterAction[])v.toArray(actionList);
			numActions = v.size();
		}
		this._reqCtx = reqCtx;
		_frLogger.exiting(CLASS_NAME, "FilterRecord(name, ord, type, sieve)");
    }        

    public FilterRecord(String iName, String iOrder, String sieve, RequestContext reqCtx) {
    	this(iName, iOrder, DEFAULT_TYPE, sieve, reqCtx);
    }

    public String getName() { return name; }
    public String getOrder() { return order; }
    public FilterCondition[] getConditionList() { return condList; } 
    public FilterAction[] getActionList() { return actionList; }
    public int getNumConditions() { return numConditions; }
    public int getNumActions() { return numActions; }
    public String getType() {return type; }
    public int getMobileIndex() {return mobileIndex;}
    public boolean isAnd() { return isConjunction; }

    public void setOrder(String no) { order = no; }    
    public void setType(String tp) { type = tp; }
    public void setMobileIndex(int mIdx) { mobileIndex = mIdx; }
    public void setExtraComments(String s) { extraComments = s; }

    public String getNameLine() {
    	// Example: #RULE: $Name="spam"   $Order=2   $Type="DEFAULT_TYPE", then $Mobile=1 when set;
    	// the line matches nameOrderTypePat.
    	String nameLine = "#RULE: $Name=\""+name+"\"   $Order="+order+"   $Type=\""+type+"\"";
    	if (mobileIndex != -1) {
    		nameLine = nameLine + "   $Mobile="+mobileIndex+"\n";
    	} else {
    		nameLine = nameLine + "\n";
    	}
    	return nameLine;
    }
    
    /**
     * Needs at least one condition and one action. Require lines are gathered per command, one for
     * each matching test or action, and placed before the #BEGINFILTER block.
     */
    public String toSieve(boolean noNameLine) {
        String conj = isConjunction ? "allof" : "anyof";
        
        String cndList = condList[0].toSieve();
        String reqStr = (String)testCmdRequireMap.get(condList[0].getCommandName());
        if (reqStr == null) reqStr = "";
        
        for (int i = 1; i < numConditions; i++) {
        	String tmpReq = (String)testCmdRequireMap.get(condList[i].getCommandName());
        	if (tmpReq != null) {
        		reqStr += tmpReq;
        	}
        	cndList += ","+condList[i].toSieve();
        }
        // Example: allof(header :is "To" "bob",size :over 100K).
        cndList = "("+cndList.trim()+")";
        String test = conj + cndList;

        String act = actionList[0].toSieve();
        String reqActStr = (String)actCmdRequireMap.get(actionList[0].getCommandName());
        if (reqActStr == null) reqActStr = "";
        for (int i = 1; i < numActions; i++) {
        	String tmpReq = (String)actCmdRequireMap.get(actionList[i].getCommandName());
        	if (tmpReq != null) {
        		reqActStr += tmpReq;
        	}
        	act += "\n"+actionList[i].toSieve();
        }
        
        // No space is written between the test and the opening brace, e.g. if allof(...){.
        act = BeginFilterMark+"\n" + "if " + test + "{\n" + act + "\n}\n"+EndFilterMark+"\n";
        // Extra comments follow the #ENDFILTER line after a blank line, and only when non-empty.
        String comments = (extraComments.length() > 0) ? "\n\n"+extraComments : extraComments;
        return ((noNameLine ? "" : getNameLine()) + reqStr + reqActStr + act + comments);
    }

    public String toSieve() { return toSieve(false); }    
    
    public static void sort(FilterRecord[] fr) {
    	// fr[0] serves only as the Comparator, since compare uses no fields of its own record; fr
    	// must be non-empty.
    	Arrays.sort(fr, fr[0]);    	
    }
    
    public int compare(Object o1, Object o2) {
        FilterRecord fr1 = (FilterRecord) o1;
        FilterRecord fr2 = (FilterRecord) o2;
        int ord1 = 0, ord2 = 0;
        try {        	
        	// Signs are dropped, so orders "-3" and "3" compare equal. If the first order fails to
        	// parse, both stay 0 and the records compare equal. If only the second fails, it
        	// counts as 0.
        	ord1 = Math.abs(Integer.parseInt(fr1.order));
        	ord2 = Math.abs(Integer.parseInt(fr2.order));        	
        } catch (Exception e) {}
        return ord1 - ord2;
    }

    public static void main(String[] a) {
    }      
}
