/*
 * Carries the name of the operation a calendar model is asked to run, on top of the framework's
 * ModelExecutionContextBase. The string constants are the operation names. A caller picks one and
 * passes it to the constructor or to setContext, and it is stored as the context's operation name.
 * The constants' string values, not their identifiers, are what is stored.
 */
package com.sun.uwc.common.model;

import com.meltatra.jato.model.ModelExecutionContextBase;

/**
 * This is a context class passed to calendar service model classes.
 */
public class CalendarExecutionModelContext 
    extends ModelExecutionContextBase {
    
    // Context list for all the calendar models
    
    public static String DAYVIEW_CONTEXT = "dayview";
    /**
     * View names, one for each calendar view, alongside dayview above.
     */
    public static String WEEKVIEW_CONTEXT = "weekview";
    public static String MONTHVIEW_CONTEXT = "monthview";
    public static String YEARVIEW_CONTEXT = "yearview";
    public static String FETCH_EVENTS_CONTEXT = "fetchevents";
    public static String SEARCH_EVENTS_CONTEXT = "searchevents";
    public static String FETCH_TODOS_CONTEXT = "fetchtodos";
    public static String SEARCH_TODOS_CONTEXT = "searchtodos";
    public static String FETCH_FREEBUSY_CONTEXT = "fetchfreebusy";
    public static String FETCH_INVITATIONS_CONTEXT = "fetchinvitations";
    public static String FETCH_EVENT_BY_ID_CONTEXT = "fetcheventbyid";
    public static String FETCH_TODO_BY_ID_CONTEXT = "fetchtodobyid";
    /**
     * Calendar listing operations: owned calendars, the user's own list and a calendar search.
     */
    public static String FETCH_OWNED_CALENDARS_CONTEXT = "fetchownedcalendars";
    public static String FETCH_MY_CALENDARS_CONTEXT = "fetchmycalendars";
    public static String SEARCH_CALENDARS_CONTEXT = "searchcalendars";
    public static String SEARCH_COMPONENTS = "searchcomponents";
    /**
     * Write operations on events and tasks; the update names below are separate strings from the
     * modify names, so each must be matched by its own value.
     */
    public static String ADD_TODO_CONTEXT = "addtodo";
    public static String ADD_EVENT_CONTEXT = "addevent";
    public static String MODIFY_TODO_CONTEXT = "modifytodo";
    public static String MODIFY_EVENT_CONTEXT = "modifyevent";
    public static String DELETE_TODO_CONTEXT = "deletetodo";
    public static String DELETE_EVENT_CONTEXT = "deleteevent";
    public static String UPDATE_EVENT_CONTEXT = "updateevent";
    public static String UPDATE_TODO_CONTEXT = "updatetodo";
    /**
     * Loading an existing item, or the defaults for a new one.
     */
    public static String LOAD_EVENT_CONTEXT = "loadevent";
    public static String LOAD_EVENT_DEFAULTS_CONTEXT = "loadeventdefaults";
    public static String LOAD_TODO_CONTEXT = "loadtodo";
    public static String LOAD_TODO_DEFAULTS_CONTEXT = "loadtododefaults";
    /**
     * Operations on calendars themselves, including subscribing and unsubscribing.
     */
    public static String LOAD_CALENDAR_CONTEXT = "loadcalendar";
    public static String MODIFY_CALENDAR_CONTEXT = "modifycalendar";
    public static String ADD_CALENDAR_CONTEXT = "addcalendar";
    public static String DELETE_CALENDAR_CONTEXT = "deletecalendar";
    public static String SUBSCRIBE_CALENDAR_CONTEXT = "subscribecalendar";
    public static String UNSUBSCRIBE_CALENDAR_CONTEXT = "unsubscribecalendar";
    public static String LOAD_MY_CALENDARS_CONTEXT = "loadmycalendars";
    /**
     * These values are abbreviated (fetchsubscribedcals, fetchcalgroups), so they do not spell out
     * the identifier.
     */
    public static String FETCH_SUBSCRIBED_CALENDARS_CONTEXT = "fetchsubscribedcals";
    public static String FETCH_CALENDAR_GROUPS_CONTEXT = "fetchcalgroups";
    public static String FETCH_ADHOC_LIST_CONTEXT = "fetchadhoclist";
    public static String LOAD_GROUP_CONTEXT = "loadgroup";
    public static String ADD_GROUP_CONTEXT = "addgroup";
    /**
     * The value is editgroup, not modifygroup, despite the MODIFY_ prefix.
     */
    public static String MODIFY_GROUP_CONTEXT = "editgroup";
    public static String DELETE_GROUP_CONTEXT = "deletegroup";
    public static String FETCH_OVERDUE_TASKS_CONTEXT = "fetchoverduetodos";
    public static String FETCH_DUE_TASKS_CONTEXT = "fetchduetodos";
    public static String FETCH_COMPLETED_TASKS_CONTEXT = "fetchcompletedtodos";
    /**
     * Operations used by the free/busy model.
     */
    public static String FREEBUSYMODEL_DISPLAYTIMESLOT_CONTEXT = "freebusydisplaytimeslot";
    public static String FREEBUSYMODEL_GETFREEBUSY_CONTEXT = "getfreebusy";
    /**
     * Sub-operations for parts of a single view, such as month week names or the split between
     * all-day and timed events.
     */
    public static String MONTHVIEW_WEEK_NAMES_CONTEXT = "monthviewweeknames";
    public static String MONTHVIEW_DISPLAY_DAYNUM_CONTEXT = "monthviewdisplaydaynum";
    public static String WEEKVIEW_ALLDAY_EVENTS_CONTEXT = "weekviewalldayevents";
    public static String WEEKVIEW_NONALLDAY_EVENTS_CONTEXT = "weekviewnonalldayevents";
    public static String DAYVIEW_ALLDAYEVENTS_CONTEXT =  "dayviewalldayevents";
    public static String DAYVIEW_NON_ALLDAYEVENTS_CONTEXT = "dayviewnonalldayevents";

    /**
     * Creates a context with no operation name set here; call setContext before use.
     */
    public CalendarExecutionModelContext() {
	super();
    }

    /**
     * Creates a context that already carries the given operation name.
     */
    public CalendarExecutionModelContext(String ctx) {
	super(ctx);
    }

    /**
     * Changes the operation name of an existing context by storing ctx as the base class's
     * operation name.
     */
    public void setContext(String ctx) {
	this.setOperationName(ctx);
    }
}
