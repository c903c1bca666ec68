/*
 * Builds a sortable key for a task from one of its fields, chosen by name: DUE gives a date key,
 * PRIORITY and PERCENT give integer keys, and SUMMARY gives a locale-collated string key. The
 * request context supplies the user's language and the fallback label, and the context date stands
 * in for a missing due time. Both must be set before getComparisonKey is called. Any other
 * comparison name, or a failure reading the task, yields a null key.
 */
package com.sun.uwc.calclient.model;

import com.meltatra.jato.RequestContext;
import com.sun.comclient.calendar.CalendarComponent;
import com.sun.comclient.calendar.CalendarComponentException;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.OperationNotSupportedException;
import com.sun.comclient.calendar.VTodo;
import com.sun.uwc.common.UWCUserHelper;

// Builds comparison keys for sorting tasks
class TaskKeyedComparator implements KeyedComparator {

    private DateTime contextDate = null;
    private RequestContext reqCtx;

    public TaskKeyedComparator() {

    }

    public void setRequestContext(RequestContext reqCtx) {
        this.reqCtx = reqCtx;
    }

    public void setContextDate(DateTime date) {
        contextDate = date;
    }

    /**
     * Return ComparisonKey
     * 
     * @param source
     * Instance of a CalendarComponent object
     * @param comparison
     * Type of comparison
     */
    public ComparisonKey getComparisonKey(CalendarComponent source, String comparison) {

        ComparisonKey key = null;

        // The language is looked up on every call, even for non-string comparisons; a null reqCtx
        // reaches UWCUserHelper as is.
        String locale = UWCUserHelper.getLanguage(reqCtx);
        try {
            // comparison must be non-null, and source must be a VTodo for any matched name, or a
            // ClassCastException escapes.
            if (comparison.equals("DUE")) {
                DateTime date = ((VTodo) source).getDueTime();
                if (null == date) {                    
                    // Tasks with no due time sort as if due on the context date, which is itself
                    // null if setContextDate was never called.
                    date = contextDate;                     
                }
                key = new DateComparisonKey(source, date);
            } else if (comparison.equals("PRIORITY")) {
                int priority = ((VTodo) source).getPriority();
                // Priorities below the highest or above the lowest are treated as normal, so
                // out-of-range tasks sort among normal ones.
                if (priority < CalendarBaseModel.TODOS_HIGHEST_PRIORITY) {
                    priority = CalendarBaseModel.TODOS_NORMAL_PRIORITY;
                }
                if (priority > CalendarBaseModel.TODOS_LOWEST_PRIORITY) {
                    priority = CalendarBaseModel.TODOS_NORMAL_PRIORITY;
                }
                key = new integerComparisonKey(source, priority);
            } else if (comparison.equals("PERCENT")) {
                int percent = ((VTodo) source).getPercent();
                key = new integerComparisonKey(source, percent);
            } else if (comparison.equals("SUMMARY")) {
                String summary = ((VTodo) source).getSummary();
                if (null == summary) {
                    // Untitled tasks sort by the localized label rather than by a null string.
                    summary = UWCUserHelper.getLocalizedStringLabel(reqCtx, "uwc-calclient-events-UntitledTaskLabel",
                            "UnTitled Task");
                }
                key = new StringComparisonKey(source, summary, locale);
            }
        } catch (CalendarComponentException ex) {
            // A task whose field cannot be read gets no key, and the caller must handle null.
            key = null;
        } catch (OperationNotSupportedException ex) {
            key = null;
        }
        return key;
    }
    
    /*
     *  This method is defined in the comparator interface
     *  but is not implemented; it always returns 0.
     */
    public int compare(Object o1, Object o2){    
    	return 0;    
    }


}
