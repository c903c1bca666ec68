/*
 * Turns a calendar event into a sort key by key name: SUMMARY gives a string key compared in the
 * user's language, and DTSTART gives a date key on the event start. compare itself always returns
 * 0, so any ordering has to come from the keys. The request context must be set first, as both the
 * language lookup and the untitled label read it.
 */
package com.sun.uwc.calclient.model;

import com.meltatra.jato.RequestContext;
import com.sun.comclient.calendar.CalendarComponent;
import com.sun.comclient.calendar.CalendarComponentException;
import com.sun.comclient.calendar.OperationNotSupportedException;
import com.sun.comclient.calendar.VEvent;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.util.UWCLogger;

import java.util.logging.Logger;

class EventKeyedComparator implements
	KeyedComparator {

	
	private RequestContext reqCtx;

    private static Logger _comparatorLogger = null;
    private static final String _classname = "EventKeyedComparator";

    static
    {
        _comparatorLogger = UWCLogger.getLogger ("uwc.common.model");
    }

    public EventKeyedComparator() {
        _comparatorLogger.entering(_classname,"EventKeyedComparator()");
        _comparatorLogger.exiting(_classname,"EventKeyedComparator()");
    }

    public void setRequestContext(RequestContext reqCtx){
        _comparatorLogger.entering(_classname,"setRequestContext()");
        this.reqCtx=reqCtx;
        _comparatorLogger.exiting(_classname,"setRequestContext");
    }

	public ComparisonKey getComparisonKey(CalendarComponent comp, String keyName) {
        _comparatorLogger.entering(_classname,"getComparisonKey()");
		String usersPreferedLocale = null; 
		usersPreferedLocale = UWCUserHelper.getLanguage(reqCtx);          
        _comparatorLogger.info("User's Locale is :" + usersPreferedLocale);
		try {
		// need to return the different type records.
		if(keyName.equals("SUMMARY")) {
			String summary = ((VEvent)comp).getSummary();
			if(null == summary)
            	summary = UWCUserHelper.getLocalizedStringLabel(reqCtx, "uwc-calclient-events-UntitledEventLabel", "UnTitled Event");
			return new StringComparisonKey(comp,summary, usersPreferedLocale);
		} else if(keyName.equals("DTSTART")) {
			return new DateComparisonKey(comp,((VEvent)comp).getStart());
		}
		} catch(CalendarComponentException e) {
              //Error retrieving times
		} catch(OperationNotSupportedException e) {
				//Error retrieving times
		}

		// Reached for any other key name or when reading the event fails, so callers must handle a
		// null key.
		return null;
	}

	public int compare(Object o1, Object o2) {

		return 0;
	}
}
