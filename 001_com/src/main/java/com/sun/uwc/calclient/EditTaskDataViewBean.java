/*
 * Backs the page for creating, editing, moving and deleting a single task (to-do) in a user's
 * calendar. On display, beginDisplay lazily runs initializeView, which reads the task identity,
 * selected date and calendar from request parameters, form fields or page session, loads user
 * preferences and fills the calendar list. On a fresh request it then runs initializeViewData,
 * which loads the task or its defaults into the shared TasksModel that most form children are
 * bound to. On submit, handleActionRequest dispatches to processRequest or deleteTheTask, which
 * write recurrence, reminder and status back into the model and run an add, modify or delete
 * context. Failures re-render the page through forwardToSelf, which saves pane state in page
 * session so the redisplay skips reloading the task.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.meltatra.jato.view.html.Button;
import com.meltatra.jato.view.html.CheckBox;
import com.meltatra.jato.view.html.ComboBox;
import com.meltatra.jato.view.html.HiddenField;
import com.meltatra.jato.view.html.Option;
import com.meltatra.jato.view.html.OptionList;
import com.meltatra.jato.view.html.StaticTextField;
import com.meltatra.jato.view.html.TextField;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.ICalendar;
import com.sun.comclient.calendar.RecurrencePattern;
import com.sun.comclient.calendar.VAlarm;
import com.sun.comclient.calendar.socs.SOCSAlarm;
import com.sun.uwc.calclient.model.TasksModel;
import com.sun.uwc.calclient.model.UWCCalendar;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCErrorPageletView;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalUserPreferencesModel;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.model.UWCModelControlException;
import com.sun.uwc.common.model.UserPreferencesModel;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;
import com.sun.uwc.common.util.UWCUtils;
import com.sun.uwc.common.view.UWCComboBox;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * This is the ViewBean class for the EditTaskData.jsp
 */
public class EditTaskDataViewBean extends ViewBeanBase {
    /* -- jato auto-generated comment start                                  
name            PAGE_NAME
type            java.lang.String
static          
accessibility   public
category        Page name
-- jato auto-generated comment end */
    public static final String PAGE_NAME = "EditTaskData";
    
    /* -- jato auto-generated comment start                                  
name            DEFAULT_DISPLAY_URL
type            java.lang.String
static          
accessibility   public
category        Default Alias URL
-- jato auto-generated comment end */
    public static final String DEFAULT_DISPLAY_URL = "/uwc/calclient/EditTaskData.jsp";
    
    /* -- jato auto-generated comment start                                  
name            CHILD_RECURRENCE_PANE
type            java.lang.String
static          
accessibility   public
category        Pagelet Child
-- jato auto-generated comment end */
    public static final String CHILD_RECURRENCE_PANE = "RecurrencePane"; 
   
    /* -- jato auto-generated comment start                                  
name            CHILD_REMINDERS_PANE
type            java.lang.String
static          
accessibility   public
category        Pagelet Child
-- jato auto-generated comment end */
    public static final String CHILD_REMINDERS_PANE = "RemindersPane"; 
    
    /* -- jato auto-generated comment start                                  
name            CHILD_ERROR_PLUGIN
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_ERROR_PLUGIN = "errorPlugin";

    /* -- jato auto-generated comment start                                  
name            CHILD_TIME_ZONE
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_TIME_ZONE = "TimeZone";

    /* -- jato auto-generated comment start                                  
name            CHILD_TASK_UID
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_TASK_UID = "TaskUID";

    /* -- jato auto-generated comment start                                  
name            CHILD_TASK_RID
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_TASK_RID = "TaskRID";

    /* -- jato auto-generated comment start                                  
name            CHILD_TASK_CALID
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_TASK_CALID = "TaskCALID";

    /* -- jato auto-generated comment start                                  
name            CHILD_HIDDEN_NEW
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_HIDDEN_NEW = "new";

    /* -- jato auto-generated comment start                                  
name            CHILD_HIDDEN_ANCHOR
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
     public static final String CHILD_HIDDEN_ANCHOR= "anchor";

    /* -- jato auto-generated comment start                                  
name            CHILD_HIDDEN_PREV_PRIVACY_CHGD
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
     public static final String CHILD_HIDDEN_PREV_PRIVACY_CHGD= "hasPrivacyChgd";
    /* -- jato auto-generated comment start                                  
name            CHILD_TITLE
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_TITLE = "Title";

    /* -- jato auto-generated comment start                                  
name            CHILD_CALID
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_CALID = "CalID";

    /* -- jato auto-generated comment start                                  
name            CHILD_SEL_DATE
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_SEL_DATE = "SelectedDate";

    /* -- jato auto-generated comment start                                  
name            CHILD_DUE_DATE_MONTH
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_DUE_DATE_MONTH = "DueDateMonth";

    /* -- jato auto-generated comment start                                  
name            CHILD_DUE_DATE_DAY
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_DUE_DATE_DAY = "DueDateDay";

    /* -- jato auto-generated comment start                                  
name            CHILD_DUE_DATE_YEAR
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_DUE_DATE_YEAR = "DueDateYear";

    /* -- jato auto-generated comment start                                  
name            CHILD_START_DATE_MONTH
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_START_DATE_MONTH = "StartDateMonth";

    /* -- jato auto-generated comment start                                  
name            CHILD_START_DATE_DAY
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_START_DATE_DAY = "StartDateDay";

    /* -- jato auto-generated comment start                                  
name            CHILD_START_DATE_YEAR
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_START_DATE_YEAR = "StartDateYear";

    /* -- jato auto-generated comment start                                  
name            CHILD_NO_DUE_DATE
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_NO_DUE_DATE = "NoDueDate";

    /* -- jato auto-generated comment start                                  
name            CHILD_DUE_TIME_HOURS
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_DUE_TIME_HOURS = "DueTimeHours";

    /* -- jato auto-generated comment start                                  
name            CHILD_DUE_TIME_MINUTES
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_DUE_TIME_MINUTES = "DueTimeMinutes";

    /* -- jato auto-generated comment start                                  
name            CHILD_NO_DUE_TIME
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_NO_DUE_TIME = "NoDueTime";

    /* -- jato auto-generated comment start                                  
name            CHILD_CATEGORY 
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_CATEGORY = "Category";

    /* -- jato auto-generated comment start                                  
name            CHILD_STATUS 
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_STATUS = "Status";

    /* -- jato auto-generated comment start                                  
name            CHILD_PRIORITY 
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_PRIORITY = "Priority";

    /* -- jato auto-generated comment start                                  
name            CHILD_PRIVACY 
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_PRIVACY = "Privacy";

    /* -- jato auto-generated comment start                                  
name            CHILD_LOCATION 
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_LOCATION = "Location";

    /* -- jato auto-generated comment start                                  
name            CHILD_NOTES
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_NOTES = "Notes";

    /* -- jato auto-generated comment start                                  
name            CHILD_BUTTON_ACTION
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_BUTTON_ACTION = "Action";

    /* -- jato auto-generated comment start                                  
name            CHILD_CMD_ACTION_TYPE
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_CMD_ACTION_TYPE = "ActionType";

    /* -- jato auto-generated comment start                                  
name            CHILD_MINICAL_WEEK_START
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_MINICAL_WEEK_START = "weekstart";
    
    /* -- jato auto-generated comment start                                  
name            CHILD_MINICAL_WEEKENDS
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
    public static final String CHILD_MINICAL_WEEKENDS = "weekends";
 
    /* -- jato auto-generated comment start                                  
name            CHILD_HIDDEN_ORIG_STARTDATE
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
     public static final String CHILD_HIDDEN_ORIG_STARTDATE = "origStartDate";

    /* -- jato auto-generated comment start                                  
name            CHILD_HIDDEN_ORIG_DUEDATE
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
     public static final String CHILD_HIDDEN_ORIG_DUEDATE = "origDueDate";

    /* -- jato auto-generated comment start                                  
name            CHILD_HIDDEN_ORIG_RRULE
type            java.lang.String
static          
accessibility   public
category        Page Child
-- jato auto-generated comment end */
     public static final String CHILD_HIDDEN_ORIG_RRULE = "origRRule";

    /**
     * Model shared by the bound children created in createChild, obtained or created in
     * initializeView. A null value here, or a null request context, tells createChild and
     * beginDisplay that initializeView must still run.
     */
    private transient TasksModel _tasksModel 		= null;
    /**
     * Set from getRequestContext in initializeView; the other trigger for lazy initialization when
     * null.
     */
    private transient RequestContext _requestContext 	= null;
    /**
     * Resource bundle used to localize every option list built in createChild, so it must be set
     * before the first combo box is created.
     */
    private transient UWCPreferences _rb = null;
    /**
     * Time format preference; the value "24" picks the 24-hour hour and minute option lists, and
     * anything else, including the "12" default set before the preference is read, picks the
     * 12-hour lists.
     */
    private transient String _usersTimeFormatPref = null;
    private transient String _usersTimeZonePref = null;
    /**
     * True only when the calendar preference's single-calendar time zone flag is "1";
     * initializeViewData then prefers the calendar's own zone over the user's zone.
     */
    private transient boolean _useCalendarTimeZone = false;
    /**
     * Preferred calendar id: the calendar combo's initial value, the fallback when the requested
     * calendar cannot be loaded, and the only option when the user owns no listed calendars.
     */
    private transient String _defaultCalendar = null;
    private transient String _myCalendarsLabel = null;
    /**
     * Comma-separated weekend day numbers and the first day of week from the calendar preferences;
     * initializeViewData passes them to the mini calendar fields.
     */
    private transient String _usersWeekEnds = null;
    private transient String _usersWeekStart = null; 
    /**
     * Group labels for the calendar selection list, localized in initializeView with English
     * fallbacks.
     */
    private transient String _subscribedCalendarsLabel 	= null;
    private transient String _temporaryCalendarsLabel  	= null;
    /**
     * Option lists for owned and subscribed calendars; also used to test whether the model's
     * current calendar is one the user can pick.
     */
    private transient OptionList _myCalendarsOptions 	= null;
    private transient OptionList _subscribedOptions 	= null;
    /**
     * Task identity read in initializeView. The uid and rid are only read when no new-task marker
     * is found, and together with the calendar id they select which task LOAD_TODO_CONTEXT
     * retrieves.
     */
    private transient String _todouid;
    private transient String _rid;
    private transient String _calid;
    /**
     * New-task marker. Any non-null value makes initializeView read the selected date and category
     * instead of the task id, while only the text "true" triggers default loading and the
     * date-based due fields in beginDisplay.
     */
    private transient String _newTask;
    /**
     * Selected date text from the request, parsed in the task's time zone; initializeViewData
     * falls back to the current time on a parse failure, while beginDisplay rethrows it.
     */
    private transient String _seldate;
    private transient String _category;
    /**
     * Calendar id the task had when the form was rendered, taken from the TaskCALID hidden field.
     * When it differs from the chosen calendar, _hasDiffOrigCal is set and a save becomes an add
     * to the new calendar followed by a delete from this one.
     */
    private transient String _origCalId;
    private transient boolean _hasDiffOrigCal 	= false;
    /**
     * Page session flag. Null or "true" means the task must be loaded into the model; "false",
     * written by exportPageSessionValues before a forward, keeps the values the user already
     * entered.
     */
    private transient String _freshRequest;
    private static final transient String CLASS_NAME = "EditTaskDataViewBean";
    private static final transient String TASKS_MODEL_INSTANCE = "TasksModel";
    /**
     * Message context passed to the shared error view when the URL carries error=true.
     */
    private static final transient String TASK_VIEW_INITIALIZATION = "task-view-init";
    /**
     * Null initial value for bound children, so they show whatever the model holds.
     */
    private static final transient String NULL_FIELD_VALUE = null;
    /**
     * Request parameter choosing how a change to a recurring task is applied. Only
     * THIS_AND_ALL_KEY is matched when setting the modifier; any other present value is sent as a
     * single-instance change.
     */
    private static final transient String RECURRENCE_MODIFIER_KEY = "RecurrenceModifier";
    private static final transient String THIS_INSTANCE_ONLY_KEY = "ThisInstanceOnly";
    private static final transient String THIS_AND_ALL_KEY = "ThisAndAll";
    /**
     * Fully qualified names under which the page's children arrive in a submitted form: the page
     * name, a dot, then the child name. initializeView reads them when the short URL parameters
     * are absent.
     */
    private static final transient String TASK_UID_IN_FORM = "EditTaskData.TaskUID";
    private static final transient String TASK_RID_IN_FORM = "EditTaskData.TaskRID";
    private static final transient String TASK_CALID_IN_FORM = "EditTaskData.TaskCALID";
    private static final transient String TASK_NEW_IN_FORM = "EditTaskData.new";
    private static final transient String CALID_IN_FORM = "EditTaskData.CalID";
    private static final transient String DATE_IN_FORM = "EditTaskData.SelectedDate";
    private static final transient String CATEGORY_IN_FORM = "EditTaskData.Category";
    /**
     * Anchor name written into the hidden anchor field when the recurrence frequency changed on
     * the previous submit.
     */
    private static final transient String ANCHOR_RECUR = "recurr";
    /**
     * Internal result codes returned by processRequest and deleteTheTask; handleActionRequest
     * turns the failure codes into message keys.
     */
    private static final transient int SUCCESS = 0;
    private static final transient int ERROR_ACL_NOT_SET = -1001;
    private static final transient int ERROR_LOAD_CALENDAR_FAILED = -1002;
    private static final transient int ERROR_LOAD_EVENT_FAILED = -1003;
    private static final transient int ERROR_ADD_TASK_FAILED = -1004;
    private static final transient int ERROR_MODIFY_TASK_FAILED = -1005;
    private static final transient int ERROR_DELETE_TASK_FAILED =  -1006;
    private static final transient int ERROR_INVALID_RECURRENCE_UNTIL_DATE = -1007;
    private static final transient int ERROR_PRIVACYCHG_FOR_THIS_INSTANCE_NOTALLOWED = -1008;
    /**
     * Query parameter whose value "true" sends beginDisplay straight to the shared error view.
     */
    private static final transient String ERROR_IN_URL = "error";
    /**
     * Resource keys shown by the error pagelet; the task add, modify and delete keys are chosen
     * from processRequest or deleteTheTask result codes.
     */
    private static final transient String UWC_CALCLIENT_ERR_ADD_TASK = "uwc-calclient-error-task-add";
    private static final transient String UWC_CALCLIENT_ERR_MODIFY_TASK = "uwc-calclient-error-task-modify";
    private static final transient String UWC_CALCLIENT_ERR_DELETE_TASK = "uwc-calclient-error-task-delete";

    /**
     * Keys chosen from the reason of a UWCException that escapes processRequest; a key chosen this
     * way wins over the result-code mapping in handleActionRequest.
     */
    private static final transient String UWC_CALCLIENT_ERR_VALARM_INVALID_RELATIVE_TIME = "uwc-calclient-error-valarm-invalid-time";
    private static final transient String UWC_CALCLIENT_ERR_VALARM_INVALID_DATE = "uwc-calclient-error-valarm-invalid-date";
    private static final transient String UWC_CALCLIENT_ERR_VALARM_EMPTYEMAIL = "uwc-calclient-error-valarm-invalid-email";
    private static final transient String UWC_CALCLIENT_ERR_VALARM_FAILURE = "uwc-calclient-error-valarm-set";
    private static final transient String UWC_CALCLIENT_ERR_RECURRENCE_PATTERN = "uwc-calclient-recurrence-invalid-pattern";
    private static final transient String UWC_CALCLIENT_ERR_RECURRENCE_PATTERN_DATE = "uwc-calclient-recurrence-invalid-pattern-date";
    private static final transient String UWC_CALCLIENT_ERR_RECURRENCE_END_OCCURENCE = "uwc-calclient-recurrence-invalid-end-occurence";
    private static final transient String UWC_CALCLIENT_ERR_RECURRENCE_END_DATE = "uwc-calclient-recurrence-invalid-end-date";
    private static final transient String UWC_CALCLIENT_ERR_RECURRENCE_UNTIL_DATE = "uwc-calclient-error-recurrence-end-date-should-be-after-task-start";
    /**
     * Info message key also used when the putSaveSucessInlineMsg parameter asks beginDisplay for
     * an inline success note.
     */
    private static final transient String UWC_CALCLIENT_SUCCESS_ADD_TASK = "uwc-calclient-success-task-add";
    private static final transient String UWC_CALCLIENT_ERR_RECUR_THIS_INSTANCE_ONLY = "uwc-calclient-error-cannot-edit-availability-or-privacy-for-single-task";
    /**
     * Shared logger for calendar client views; entering and exiting calls trace the main methods.
     */
    private static transient Logger _calLogger = UWCLogger.getLogger("uwc.calclient.view");

    /**
     * Sets the page name and its JSP path, then registers every child type before the framework
     * asks createChild for instances.
     */
    public EditTaskDataViewBean() {
	super(PAGE_NAME);
	setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
	registerChildren();
    }

    /**
     * Declares each child's name and class. createChild has to return an instance for every name
     * registered here, of the class given here, because callers cast the result of getChild to
     * that class.
     */
    protected void registerChildren() {
	// Sub-views for recurrence entry, reminder entry and error messages.
	registerChild(CHILD_RECURRENCE_PANE, RecurrencePaneView.class);
	registerChild(CHILD_REMINDERS_PANE, RemindersPaneView.class);  
	registerChild(CHILD_ERROR_PLUGIN, UWCErrorPageletView.class);
	registerChild(CHILD_TIME_ZONE, HiddenField.class); 	
	//hidden fields follow	
	registerChild(CHILD_TASK_UID, HiddenField.class);
	registerChild(CHILD_TASK_RID, HiddenField.class);
	registerChild(CHILD_TASK_CALID, HiddenField.class);
	registerChild(CHILD_HIDDEN_NEW, HiddenField.class);
	registerChild(CHILD_SEL_DATE, HiddenField.class); 
	// Add task summary
	registerChild(CHILD_TITLE, TextField.class);
	registerChild(CHILD_CALID, UWCComboBox.class);
	// Task Due date  
	registerChild(CHILD_NO_DUE_DATE, CheckBox.class);
	registerChild(CHILD_DUE_DATE_MONTH, ComboBox.class);
	registerChild(CHILD_DUE_DATE_DAY, ComboBox.class);
	registerChild(CHILD_DUE_DATE_YEAR, ComboBox.class);
	// Task Start date
	registerChild(CHILD_START_DATE_MONTH, ComboBox.class);
	registerChild(CHILD_START_DATE_DAY, ComboBox.class);
	registerChild(CHILD_START_DATE_YEAR, ComboBox.class);
	registerChild(CHILD_NO_DUE_TIME, CheckBox.class);   
	registerChild(CHILD_DUE_TIME_HOURS , ComboBox.class);
	registerChild(CHILD_DUE_TIME_MINUTES, ComboBox.class);
	// Task status, priority, category, privacy, location, notes
	registerChild(CHILD_STATUS, ComboBox.class);
	registerChild(CHILD_PRIORITY, ComboBox.class);
	registerChild(CHILD_CATEGORY, ComboBox.class);
	registerChild(CHILD_PRIVACY, ComboBox.class);
	registerChild(CHILD_LOCATION, TextField.class);
	registerChild(CHILD_NOTES, TextField.class);
	registerChild(CHILD_BUTTON_ACTION, Button.class);
	registerChild(CHILD_CMD_ACTION_TYPE, HiddenField.class);
	registerChild(CHILD_HIDDEN_ANCHOR, HiddenField.class);
	registerChild(CHILD_HIDDEN_PREV_PRIVACY_CHGD, HiddenField.class);
	// Mini calendar settings, filled in initializeViewData from the user's week preferences.
	registerChild(CHILD_MINICAL_WEEK_START, StaticTextField.class);
	registerChild(CHILD_MINICAL_WEEKENDS, StaticTextField.class);
	// Hidden copies of the task's original dates and recurrence rule, bound to model fields.
	registerChild(CHILD_HIDDEN_ORIG_STARTDATE, HiddenField.class);
	registerChild(CHILD_HIDDEN_ORIG_DUEDATE, HiddenField.class);
	registerChild(CHILD_HIDDEN_ORIG_RRULE, HiddenField.class);
    }

    /**
     * Builds children on demand. Before the first one it runs initializeView, because most
     * children bind to _tasksModel and use _rb and the preferences it loads. If initialization
     * fails it redirects to the error view, and if even that fails it yields null for this child.
     * Bound children read and write the named model field, so each field name here must match a
     * TasksModel field.
     */
    protected View createChild(String name) {	
	if((null == _requestContext) || (null == _tasksModel)) {
	    try {
		initializeView();
	    } catch (UWCException uwcexcep) {
		if(UWCApplicationHelper.IS_SEVERE_LVL_LOGGABLE) {
		    _calLogger.severe("[Error:createChild:initializeView] - " + uwcexcep.getMessage());
		}

		try {
		    redirectToSelfForError();
		} catch (ModelControlException ex) {
		    return null;
		}
	    }
	}	
	
       	// Unbound children get fixed or request-derived initial values; the action type starts
       	// empty, which handleActionRequest treats as Save.
       	if(name.equals(CHILD_CMD_ACTION_TYPE)) {
	    return new HiddenField(this, name, "");	    
	} else if (name.equals(CHILD_TASK_UID)) {
	    // Uid, rid and calendar id are bound to the model, so their submitted values become the
	    // identity processRequest and deleteTheTask act on.
	    return new HiddenField(this, _tasksModel,name, "todoUid", "");
	} else if (name.equals(CHILD_TASK_RID)) {
	    return new HiddenField(this, _tasksModel,name, "todoRid", "");
	} else if (name.equals(CHILD_TASK_CALID)) {
	    return new HiddenField(this, _tasksModel,name, "calid", "");
	} else if (name.equals(CHILD_TIME_ZONE)) {		    
	    // The task's time zone travels with the form so processRequest and beginDisplay can
	    // interpret dates when the model holds none; GMT is the initial value.
	    return new HiddenField(this, _tasksModel, name, "timezone","GMT");	    
	} else if(name.equals(CHILD_SEL_DATE)) {
	    return new HiddenField(this,name, "");
	} else if (name.equals(CHILD_HIDDEN_NEW)) {
	    // Carries the new-task marker through the form so initializeView finds it under the fully
	    // qualified form name on the next submit.
	    return new HiddenField(this,name, _newTask);
	} else if (name.equals(CHILD_HIDDEN_ANCHOR)) {
	    return new HiddenField(this, name, "");
	}else if (name.equals(CHILD_HIDDEN_PREV_PRIVACY_CHGD)) {
	    return new HiddenField(this, name, "");
        } else if (name.equals(CHILD_BUTTON_ACTION)) {
	    return new Button(this, name, "");
	} else if (name.equals(CHILD_TITLE)) {	    
	    // Task title bound to the model's Title field.
	    return new TextField(this,_tasksModel, name, "Title", "");
        } else if (name.equals(CHILD_CALID)) {	    
	    // Calendar selection list bound to the model's calid; its option groups are added in
	    // initializeView, and its initial value is the default calendar.
	    return new UWCComboBox(this,_tasksModel, name, "calid", _defaultCalendar);	   	    
	} else if (name.equals(CHILD_DUE_DATE_MONTH)) {
	    // Month, day and year combos all follow one pattern: bound to the matching model field and
	    // filled with a localized option list built from the paired name and value arrays.
	    ComboBox cboBox = new ComboBox(this, _tasksModel, name, "DueDateMonth", NULL_FIELD_VALUE);	    	    
	    cboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-common-",UWCConstants.monthNames, UWCConstants.monthValues));
	    return cboBox;	  	    
	} else if (name.equals(CHILD_START_DATE_MONTH)) {
	    ComboBox cboBox = new ComboBox(this, _tasksModel, name, "StartDateMonth", NULL_FIELD_VALUE);
	    cboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-common-",UWCConstants.monthNames, UWCConstants.monthValues));
	    return cboBox;
	} else if (name.equals(CHILD_DUE_DATE_DAY)) {
	    ComboBox cboBox = new ComboBox(this, _tasksModel, name, "DueDateDay", NULL_FIELD_VALUE);
	    cboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-common-",UWCConstants.dayNames, UWCConstants.dayValues));
	    return cboBox;	  	    
	} else if (name.equals(CHILD_START_DATE_DAY)) {
	    ComboBox cboBox = new ComboBox(this, _tasksModel, name, "StartDateDay", NULL_FIELD_VALUE);
	    cboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-common-",UWCConstants.dayNames, UWCConstants.dayValues));
	    return cboBox;
	}else if (name.equals(CHILD_HIDDEN_ORIG_STARTDATE)) {
	    // Hidden copies of the original start date, due date and recurrence rule as held in the
	    // model, returned with the submitted form.
	    return new HiddenField(this,  _tasksModel, name, "origStartDate", NULL_FIELD_VALUE);
	} else if (name.equals(CHILD_HIDDEN_ORIG_DUEDATE)) {
	    return new HiddenField(this,  _tasksModel, name, "origDueDate", NULL_FIELD_VALUE);
	} else if (name.equals(CHILD_HIDDEN_ORIG_RRULE)) {
	    return new HiddenField(this,  _tasksModel, name, "origRRule", NULL_FIELD_VALUE);
	}else if (name.equals(CHILD_DUE_DATE_YEAR)) {
	    ComboBox cboBox = new ComboBox(this, _tasksModel, name, "DueDateYear", NULL_FIELD_VALUE);
	    cboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-common-", UWCConstants.yearNames, UWCConstants.yearValues));
	    return cboBox;
	} else if (name.equals(CHILD_START_DATE_YEAR)) {
	    ComboBox cboBox = new ComboBox(this, _tasksModel, name, "StartDateYear", NULL_FIELD_VALUE);
	    cboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-common-", UWCConstants.yearNames, UWCConstants.yearValues));
	    return cboBox;
	} else if (name.equals(CHILD_DUE_TIME_HOURS)) {
	    // Hour and minute combos bind to DueTimeHour and DueTimeMinute, names that differ from the
	    // child names. The option set follows the time format preference, so the same model value
	    // is rendered against the 24-hour or the 12-hour list.
	    ComboBox cboBox = new ComboBox(this, _tasksModel, name, "DueTimeHour", NULL_FIELD_VALUE);	    
	    if( "24".equalsIgnoreCase(_usersTimeFormatPref)) {
		cboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb,
								  "uwc-common-",
								  UWCConstants.hoursIn24HourFormatNames,
								  UWCConstants.hoursIn24HourFormatValues));
	    } else {
		cboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb,
								  "uwc-common-",
								  UWCConstants.hoursIn12HourFormatNames,
								  UWCConstants.hoursIn12HourFormatValues));	    
	    }
	    return cboBox;
	} else if (name.equals(CHILD_DUE_TIME_MINUTES)) {
	    ComboBox cboBox = new ComboBox(this, _tasksModel, name, "DueTimeMinute", NULL_FIELD_VALUE);
	    if( "24".equalsIgnoreCase(_usersTimeFormatPref)) {
		cboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-common-",
								  UWCConstants.minutesIn24HourFormatNames,
								  UWCConstants.minutesIn24HourFormatValues));
	    } else {
		cboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-common-",
								  UWCConstants.minutesIn12HourFormatNames,
								  UWCConstants.minutesIn12HourFormatValues));
	    }	    	    
	    return cboBox;
	} else if (name.equals(CHILD_NO_DUE_DATE)) {
	    // Checkboxes store "true" or "false" in the model and start unchecked; beginDisplay tests
	    // them to decide which date or time combos to fill.
	    return new CheckBox(this,_tasksModel,name,"NoDueDate", "true","false",false,null);
	} else if (name.equals(CHILD_NO_DUE_TIME)) {
	    return new CheckBox(this,_tasksModel,name,"NoDueTime", "true","false",false,null);
        } else if (name.equals(CHILD_CATEGORY)) {
	    ComboBox cboBox = new ComboBox(this, _tasksModel, name, "Category", NULL_FIELD_VALUE);	    
	    cboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-calclient-common-",
							      UWCConstants.categoryNamesWithoutAll,
							      UWCConstants.categoryValuesWithoutAll));
	    return cboBox;
        } else if (name.equals(CHILD_STATUS)) {
	    // Status is not bound. Its value is the percent text derived from the model's Percent
	    // field, and processRequest converts the chosen text back with getPercentValue before
	    // writing Percent.
	    ComboBox cboBox = new ComboBox(this, name, "0% (Not Started)");
	    cboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-calclient-task-percent-",
							      UWCConstants.calendarTaskPercentValues,
							      UWCConstants.calendarTaskPercentNames));
	    cboBox.setValue(UWCUtils.getPercentText((String)(_tasksModel.getValue("Percent"))),true);	    
	    return cboBox;
        } else if (name.equals(CHILD_PRIVACY)) {
	    // Privacy and priority combos are bound; privacy options come from TasksModel's own name
	    // and value arrays.
	    ComboBox cboBox = new ComboBox(this, _tasksModel, name, "Privacy", NULL_FIELD_VALUE);
	    cboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-calclient-task-classification-",
							      TasksModel.calendarTaskPrivacyNames,
							      TasksModel.calendarTaskPrivacyValues));
	    return cboBox;
        } else if (name.equals(CHILD_PRIORITY)) {
	    ComboBox cboBox = new ComboBox(this, _tasksModel, name, "Priority", NULL_FIELD_VALUE);
	    cboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-calclient-task-priority-",
							      UWCConstants.calendarTaskPriorityValues,
							      UWCConstants.calendarTaskPriorityLabels));
	    return cboBox;	    
        } else if (name.equals(CHILD_LOCATION)) {
            // Location and notes bind to the Location and Description model fields.
            return new TextField(this, _tasksModel,name, "Location", null);
        } else if (name.equals(CHILD_NOTES)) {
            return new TextField(this, _tasksModel, name, "Description", null);
        } else if (name.equals(CHILD_RECURRENCE_PANE)) {
	    // Panes for recurrence and reminder entry; initializeViewData feeds them and
	    // processRequest reads objects back from them.
	    return new RecurrencePaneView(this, CHILD_RECURRENCE_PANE);
        } else if (name.equals(CHILD_REMINDERS_PANE)) {
            return new RemindersPaneView(this, CHILD_REMINDERS_PANE);
        } else if (name.equals(CHILD_ERROR_PLUGIN)) {
	    return new UWCErrorPageletView(this, name);
        }else if (name.equals(CHILD_MINICAL_WEEK_START)) {
            // Static fields whose text initializeViewData sets for the mini calendar.
            return new StaticTextField(this, name, null);               
        }else if (name.equals(CHILD_MINICAL_WEEKENDS)) {
            return new StaticTextField(this, name, null);
        }
	// Unknown names yield null.
	return null;
    }

    /**
     * Prepares the page before rendering. Order matters: the errorCalView and error parameters are
     * checked before initialization so a failing initialization cannot redirect in a loop. Then
     * state is initialized, the anchor and inline message are set, the task is loaded only on a
     * fresh request, and finally the due date and due time combos get values when the task has
     * none.
     */
    public void beginDisplay(DisplayEvent event) throws
	ModelControlException { 
	_calLogger.entering(CLASS_NAME,"beginDisplay()");
	super.beginDisplay(event);

	// Set by redirectToSelfForError; returning here stops a failing initialization from
	// redirecting again, so the page renders in error mode.
	if (getRequestContext().getRequest().getParameter("errorCalView") != null) {
	    // error mode, return.
	    return;
	}

	// Check html param for previous error
	String error =
	    getRequestContext().getRequest().getParameter(ERROR_IN_URL);
	// error=true in the query hands the request to the shared error view with the
	// task-initialization message and stops further setup.
	if ((error != null) && (error.equalsIgnoreCase("true"))) {
	    UWCApplicationHelper.gotoErrorView(getRequestContext(),
					       TASK_VIEW_INITIALIZATION,
					       "uwc-calclient-error-", true);
	    return;
	}	  

	// createChild may already have run initializeView; this covers the case where no child was
	// created yet.
	if((null == _requestContext) || (null == _tasksModel)) {
	    try {
		initializeView();
	    } catch (UWCException uwcexcep) {
		if(UWCApplicationHelper.IS_SEVERE_LVL_LOGGABLE) {
		    _calLogger.severe("[Error:beginDisplay:initializeView] - " + uwcexcep.getMessage());
		}

		// Redirects to this page with errorCalView set; the return keeps the rest of the setup
		// from using an uninitialized model.
		redirectToSelfForError();
		return;
	    }
	}
	
	// Only when no error or info message is pending does a changed recurrence frequency put the
	// recurrence anchor name into the hidden anchor field.
	String uwcpgerrtype = (String)getPageSessionAttribute("uwcpageerrortype");
	if(uwcpgerrtype == null) {
	    String recur_changed = (String)getPageSessionAttribute("has_recur_freq_chgd");
	    if(recur_changed != null && recur_changed.equals("true")) {
		HiddenField anchor = (HiddenField)getChild(CHILD_HIDDEN_ANCHOR);
		anchor.setValue(ANCHOR_RECUR,true);
	    }
	}	

// Shows the add-success message inline, using the same three page session attributes that
// forwardToSelf sets for errors, with type uwcinfo and no message key.
if("true".equalsIgnoreCase(_requestContext.getRequest().getParameter("putSaveSucessInlineMsg"))) {
	    setPageSessionAttribute("uwcpageerrortype", "uwcinfo");
	    setPageSessionAttribute("uwcerrorcode", "uwc-calclient-success-task-add");
	    setPageSessionAttribute("uwcerrormsgkey", null);
	}

	// A missing flag means the page was not reached through forwardToSelf, so the task is loaded.
	_freshRequest = (String)getPageSessionAttribute("isFreshRequest");
	if(_freshRequest == null) {
	    _freshRequest = "true";
	}

	try {
	    if(_freshRequest.equals("true")) {
		// Loads the task or its defaults only on a fresh request; on a re-rendered form the model
		// and pane state already hold the user's input.
		initializeViewData();		
	    }
	} catch (UWCException uwcexcp) {
	    if(UWCApplicationHelper.IS_SEVERE_LVL_LOGGABLE) {
		_calLogger.severe("[Error:beginDisplay:initializeViewData] - " + uwcexcp.getMessage());
	    }

	    redirectToSelfForError();
	    return;
	}
	// No due date: the due date combos get the selected date for a new task or the current date
	// otherwise, and the time combos get the current time in the task's zone.
	CheckBox noDueTimeCB = (CheckBox)getChild(CHILD_NO_DUE_TIME);	
	if(((CheckBox)getChild(CHILD_NO_DUE_DATE)).isChecked()){
		// The model's zone wins, and the hidden TimeZone field is the fallback;
		// TimeZone.getTimeZone maps an id it does not recognize to GMT.
		String timezone = (String)_tasksModel.getValue("timezone");
		if(null == timezone) {			
			timezone = getDisplayFieldStringValue(CHILD_TIME_ZONE);
	}
	TimeZone userTimezone = TimeZone.getTimeZone(timezone);
	DateTime initDateTime = null; 
        // For a new task the selected date is parsed in that zone; unlike initializeViewData, a
        // parse failure here aborts display with a ModelControlException.
        if(_newTask != null && _newTask.equalsIgnoreCase("true")) {
		try {			
		    initDateTime = new DateTime(_seldate,userTimezone);
		} catch (ParseException parseException) {
		    throw new ModelControlException(parseException.getMessage());
		}    
	    } else {
		 initDateTime = new DateTime(userTimezone);			
	    }
	   DateTime userDateTime = new DateTime(userTimezone);
	   // Array lookups turn the date into option values: monthValues is indexed by getMonth
	   // directly, dayValues by day minus 1 (day 1 is index 0) and yearValues by year minus 2000,
	   // so a year outside the list's range throws ArrayIndexOutOfBoundsException.
	   String month = UWCConstants.monthValues[initDateTime.getMonth()];
	   ((ComboBox)getChild(CHILD_DUE_DATE_MONTH)).setValue(month,true);
	   String day = UWCConstants.dayValues[initDateTime.getDay()-1];
           ((ComboBox)getChild(CHILD_DUE_DATE_DAY)).setValue(day, true);
	   String year = UWCConstants.yearValues[initDateTime.getYear()-2000];
	   ((ComboBox)getChild(CHILD_DUE_DATE_YEAR)).setValue(year, true);
			  
	   // Hours and minutes come from a separate DateTime for the current moment, not from
	   // initDateTime, and are formatted for the 12 or 24 hour preference to match the options
	   // built in createChild.
	   String hour = UWCUtils.getHoursValue(userDateTime, _usersTimeFormatPref);
	   ((ComboBox)getChild(CHILD_DUE_TIME_HOURS)).setValue(hour, true);
	   String minute = UWCUtils.getMinutesValue(userDateTime, _usersTimeFormatPref);
	   ((ComboBox)getChild(CHILD_DUE_TIME_MINUTES)).setValue(minute, true);				      
	} else if(noDueTimeCB.isChecked()) {
	    String timezone = (String)_tasksModel.getValue("timezone");
	    if(null == timezone) {			
	    	timezone = getDisplayFieldStringValue(CHILD_TIME_ZONE);	    
	    }
	    TimeZone userTimezone = TimeZone.getTimeZone(timezone);

	    DateTime initDateTime = null;
	    if(_newTask != null && _newTask.equalsIgnoreCase("true")) {
		try {			
		    initDateTime = new DateTime(_seldate,userTimezone);
		} catch (ParseException parseException) {
		    throw new ModelControlException(parseException.getMessage());
		}    
	    } else {
		 initDateTime = new DateTime(userTimezone);			
	    }
	   DateTime userDateTime = new DateTime(userTimezone);
	   String hour = UWCUtils.getHoursValue(userDateTime, _usersTimeFormatPref);
	   ((ComboBox)getChild(CHILD_DUE_TIME_HOURS)).setValue(hour, true);
	   String minute = UWCUtils.getMinutesValue(userDateTime, _usersTimeFormatPref);
	   ((ComboBox)getChild(CHILD_DUE_TIME_MINUTES)).setValue(minute, true);
	}

  _calLogger.exiting(CLASS_NAME, "beginDisplay()");
    }

    /**
     * Gathers the request's task identity and the user's preferences into fields, obtains the
     * shared TasksModel and fills the calendar selection list. Throws when there is no request
     * context; preference loading failures are only logged, leaving whatever the preference models
     * hold.
     */
    private void initializeView() throws
	    UWCException {
	_calLogger.entering(CLASS_NAME, "initializeView");
	_requestContext = getRequestContext();
	if(null == _requestContext) {
	    throw new UWCException("RequestContext is null");
	}

	HttpServletRequest request = _requestContext.getRequest();
	// New-task marker lookup order: the short URL parameter, then the submitted form field, then
	// page session, where exportPageSessionValues stores it when the form is re-rendered.
	_newTask =  _requestContext.getRequest().getParameter("new");
	if(_newTask == null){
	    _newTask = request.getParameter(TASK_NEW_IN_FORM);    
	    if(_newTask == null) {
		_newTask = (String) getPageSessionAttribute("new");
	    }
	    // Existing task: uid and rid come from short parameters first, then from the hidden form
	    // fields; the calendar comes from the form's calendar combo if not already known.
	    if(_newTask == null){   
		_todouid = request.getParameter("todoUid");
		if (_todouid == null) {
		    _todouid = request.getParameter(TASK_UID_IN_FORM);
		}

		_rid = request.getParameter("rid");
		if (_rid == null) {
		    _rid = request.getParameter(TASK_RID_IN_FORM);
		}

		if (_calid == null) {
		    _calid = request.getParameter(CALID_IN_FORM);
		}
	    }
	}
	// New task: the selected date comes from the form's hidden field before the date parameter,
	// but the category from the category parameter before the form field.
	if(_newTask != null){
	    _seldate = request.getParameter(DATE_IN_FORM);
	    if(_seldate == null) {
		_seldate = request.getParameter("date");
	    }
	    _category = request.getParameter("category");	
	    if(_category == null){
		_category = request.getParameter(CATEGORY_IN_FORM);	
	    }
	}
	
	// The short calid parameter is the last fallback for both new and existing tasks.
	if(_calid == null){
	    _calid = request.getParameter("calid");
	}
	
	// A non-null original id that differs from the chosen calendar marks a move, e.g. TaskCALID
	// "a" with CalID "b" sets the flag; a missing hidden field leaves it false.
	_origCalId = request.getParameter(TASK_CALID_IN_FORM);
	if((_origCalId != null) && !_origCalId.equals(_calid)) {
	    _hasDiffOrigCal = true;
	}

	// Reuses the model UWCUserHelper returns for this request context when there is one, otherwise
	// creates a new model.
	_tasksModel = UWCUserHelper.getTasksModel(_requestContext);
	if(null == _tasksModel) {	   
	    _tasksModel = new TasksModel("com.sun.uwc.calclient.model.TasksModel");
	    if(null == _tasksModel) {
		throw new UWCException("Could not obtain the TasksModel");
	    }
	}
	
	_rb = UWCUserHelper.getResourceBundle(_requestContext);
	boolean alreadyUserInitialized = false;
	// Calendar preferences are initialized only when the model reports it has not been initialized
	// yet; a failure is logged as a warning and the getters below return whatever the model holds.
	CalUserPreferencesModel calModel = UWCUserHelper.getCalUserPrefModel(_requestContext);
	 if(calModel == null) {
            calModel = new CalUserPreferencesModel(_requestContext);
        } else {
            alreadyUserInitialized = calModel.getInitialized();
        }
     if(calModel != null) {
            if(!alreadyUserInitialized) {
                try {
                    calModel.initializeCalendarPreferences();                  
                } catch (UWCException ex) {
                        if(UWCApplicationHelper.IS_WARNING_LVL_LOGGABLE) {
		    _calLogger.warning("[Warning:initializeCalendarPreferences] - " + ex.getMessage());
		}
                }
            }
        }
	    _usersWeekEnds = calModel.getWeekendDays();
	    _usersWeekStart = calModel.getFirstDay();
	    _defaultCalendar = UWCUtils.getDefaultCalendar(_requestContext);
	      if(calModel != null) {
		_defaultCalendar = calModel.getDefaultCalendarId();
		 // Only the text "1" enables using the calendar's own time zone.
		 _useCalendarTimeZone = "1".equals(calModel.getSingleCalendarTZID());
	    } else {
		if(UWCApplicationHelper.IS_SEVERE_LVL_LOGGABLE) {
		    _calLogger.severe("Couldn't get CalUserPreferencesModel object");
		}
	    }

		// 12-hour format is assumed until the common preferences supply one; those are initialized
		// under the same once-only rule as the calendar preferences.
		_usersTimeFormatPref = "12";
		alreadyUserInitialized = false;
		UserPreferencesModel userModel = UWCUserHelper.getUserPrefModel(_requestContext);
		if(userModel == null) {
		    userModel = new UserPreferencesModel(_requestContext);
		} else {
		    alreadyUserInitialized = userModel.getInitialized();
		}
		if(userModel != null) {
		    if(!alreadyUserInitialized) {
			try {
			    userModel.initializeCommonPreferences();    
			} catch (UWCException ex) {
				if(UWCApplicationHelper.IS_WARNING_LVL_LOGGABLE) {
			        _calLogger.warning("[Warning:initializeCommonPreferences] - " + ex.getMessage());
			    }
			}
		    }
		}
		if(userModel != null) {
		    _usersTimeFormatPref = userModel.getTimeFormat();
		    _usersTimeZonePref = userModel.getTimeZone();
		}	

		// Localized labels for the calendar groups
		_myCalendarsLabel = UWCUserHelper.getLocalizedStringLabel(_requestContext,
										  "uwc-calclient-currentcalendar-MyCalendars");
		_subscribedCalendarsLabel = UWCUserHelper.getLocalizedStringLabel(_requestContext,
										  "uwc-calclient-currentcalendar-SubscribedCalendars");
		_temporaryCalendarsLabel = UWCUserHelper.getLocalizedStringLabel(_requestContext,
										 "uwc-calclient-currentcalendar-TemporaryCalendars");
		if(null == _myCalendarsLabel) {
		    _myCalendarsLabel = "My Calendars";
		}
		if(null == _subscribedCalendarsLabel) {
		    _subscribedCalendarsLabel = "Subscribed Calendars";
		}
		if(null == _temporaryCalendarsLabel) {
		    _temporaryCalendarsLabel = "Temporary Calendar(s)";
		}
		
		if(null == _myCalendarsOptions) {
		    _myCalendarsOptions = new OptionList();	    
		}
		if(null == _subscribedOptions) {
		    _subscribedOptions = new OptionList();	    
		}

		HashMap ownedCalendars = null;
		HashMap subscribedCalendars = null;
		ownedCalendars = UWCUserHelper.getOwnedCalDisplay(getRequestContext());
		subscribedCalendars = UWCUserHelper.getSubscribedCalDisplay(getRequestContext());

		// Owned calendars always form the first group. If the user owns none, the default calendar
		// id becomes its only option, with the id as its label. Subscribed calendars form a second
		// group only when their map is non-empty.
		_myCalendarsOptions = UWCUtils.getOptionList(ownedCalendars);
		_subscribedOptions = UWCUtils.getOptionList(subscribedCalendars);	    
		if(_myCalendarsOptions.size() <= 0) {
		    if(null != _defaultCalendar) {
			_myCalendarsOptions.add(new Option(_defaultCalendar, _defaultCalendar));
		    }
		}	
		// getChild here re-enters createChild, which does not initialize again because
		// _requestContext and _tasksModel are already set.
		UWCComboBox calList  =(UWCComboBox)getChild(CHILD_CALID); 
		calList.addOptionsandGroups( _myCalendarsOptions,_myCalendarsLabel);
		if(null != subscribedCalendars) {
		    if(subscribedCalendars.size() > 0) {
			calList.addOptionsandGroups( _subscribedOptions,_subscribedCalendarsLabel);
		    }
		}    

                // A calendar id from the request overrides the model's, then the model's current
                // id decides the selection.
                if(_calid != null) {
		    _tasksModel.setValue("calid", _calid);
                }

		String curCal = (String)_tasksModel.getValue("calid");
                if(null != curCal) {    
		    // A listed id is selected. An unlisted id with no semicolon after its first character
		    // is shown in a temporary group; an unlisted id containing one further in, such as
		    // "a;b" with the semicolon at index 1, selects the default calendar instead.
		    if(_myCalendarsOptions.hasValue(curCal) || _subscribedOptions.hasValue(curCal)) {
			calList.setValue(curCal, true);
		    } else {
			    if(!(curCal.indexOf(";") > 0)) {
			OptionList tempCals = new OptionList();
			tempCals.add(new Option(curCal, curCal));
			calList.addOptionsandGroups(tempCals, _temporaryCalendarsLabel);
			    } else {  
				calList.setValue(_defaultCalendar, true);
                    }
		}
	    }		
		if(_calLogger.isLoggable(Level.INFO)) {
		    _calLogger.info("New Task: " + _newTask);
		    _calLogger.info("TodoID: "+ _todouid);
		    _calLogger.info("Calid: "+_calid); 
		    _calLogger.info("RID: "+_rid);
		}

		_calLogger.exiting(CLASS_NAME, "initializeView");
    }

    /**
     * Loads the task or its defaults into _tasksModel and seeds the recurrence, reminder and mini
     * calendar children; initializeView must have run first. Throws UWCException when no calendar
     * can be loaded, when an existing task lacks a uid or calendar id, or when the model retrieve
     * fails.
     */
    private void initializeViewData() throws UWCException {
	// If the requested calendar cannot be loaded, the default calendar is tried once and _calid
	// switches to it, so the task lookup below uses the default calendar.
	UWCCalendar model = UWCUtils.getUWCCalendar(_requestContext, _calid, true);
	if(null == model){
	    if(UWCApplicationHelper.IS_WARNING_LVL_LOGGABLE) {
		_calLogger.warning("Cannot load the calendar");		
	    }	    
	    _calid = _defaultCalendar;
	    model =  UWCUtils.getUWCCalendar(_requestContext, _calid, true);
	    if(model == null) {
          if(UWCApplicationHelper.IS_SEVERE_LVL_LOGGABLE) {
		  _calLogger.severe("Error: Cannot load the calendar");
		}
		throw new UWCException("ERROR: cannot load the calendar");
	    }
	}
	
	ICalendar cal = (null == model) ? null : model.getCalendar();
	if(null == cal) {
	if(UWCApplicationHelper.IS_SEVERE_LVL_LOGGABLE) {
	    _calLogger.severe("Error: Cannot load the calendar");
	}
	throw new UWCException("ERROR: cannot load the calendar");
	}
	
	// Zone choice: the user's preferred zone, replaced by the calendar's zone when that preference
	// is on and the calendar reports one, and GMT when neither is known. An error reading the
	// calendar zone only logs a warning.
	String timezone = _usersTimeZonePref;
        if (_useCalendarTimeZone) {
            try {
                TimeZone zone = cal.getTimeZone();
		if (null != zone) {
                    timezone = zone.getID();
                }
            } catch(Exception excp) {
		if(_calLogger.isLoggable(Level.WARNING)) {
		    _calLogger.warning("Warning:Calendar Timezone retrieval - " + excp.getMessage());
                }
            }
        }    

	if(null == timezone) {
	    timezone = "GMT";
	}
	// Trimmed before lookup, since TimeZone.getTimeZone returns GMT for an id it does not
	// recognize, which includes an id with surrounding spaces.
	timezone = timezone.trim();    
	DateTime dateTime = null;
	TimeZone userTimezone = TimeZone.getTimeZone(timezone);
	// Context date is the selected date, or the current time when none was given or it fails to
	// parse.
	try {
	    if(_seldate == null){
		dateTime = new DateTime(userTimezone);
	    } else {
		dateTime = new DateTime(_seldate, userTimezone);
	    }
	} catch (ParseException ex) {
	    if(UWCApplicationHelper.IS_SEVERE_LVL_LOGGABLE) {
		_calLogger.severe("[Error:initializeViewData] - " + ex.getMessage());
	    }		
	    dateTime = new DateTime(userTimezone);
	}
    
	// The context date keeps its day but takes the current hour and minute, so defaults and panes
	// start at the present time of day.
	DateTime confTime = new DateTime(userTimezone);
	dateTime.setHours(confTime.getHours());
	dateTime.setMinutes(confTime.getMinutes());	
	boolean setDefaults = false;
	// New task on a fresh request: the category and zone go into the model and the defaults
	// context is retrieved with dates seeded from the context date. The status combo is then reset
	// from the newly loaded Percent because it is not bound to the model.
	if(_freshRequest.equals("true") && _newTask != null && (_newTask.equals("true"))) {
                if(_category != null){
		    _tasksModel.setValue("Category",_category);
		}
		try {
		    CalendarExecutionModelContext ctx = new CalendarExecutionModelContext(CalendarExecutionModelContext.LOAD_TODO_DEFAULTS_CONTEXT);
		    _tasksModel.setValue("timezone", timezone);
		    _tasksModel.setDefaultDates(dateTime);
		    _tasksModel.retrieve(ctx);
		} catch (ModelControlException ex) {
		    if(UWCApplicationHelper.IS_SEVERE_LVL_LOGGABLE) {
			_calLogger.severe("[Error:initializeViewData] - " + ex.getMessage());
		    }
		    throw new UWCException(ex.getMessage());
		}

		setDefaults = true;
		HiddenField selDate = (HiddenField)getChild(CHILD_SEL_DATE);
		selDate.setValue(_seldate, true);
		ComboBox status = (ComboBox)getChild(CHILD_STATUS);		
		String withText = UWCUtils.getPercentText((String) _tasksModel.getValue("Percent"));
		status.setValue(withText, true);		
		}else if (!_hasDiffOrigCal) {
	    if(_todouid == null || _calid == null) {
		throw new UWCException("No todo uid or calid passed to display a task");
	    }
	    try {
		CalendarExecutionModelContext ctx = new CalendarExecutionModelContext(CalendarExecutionModelContext.LOAD_TODO_CONTEXT);
		_tasksModel.setTaskUID(_todouid);
		_tasksModel.setCalId(_calid);
		if(_rid != null) {
		    _tasksModel.setTaskRID(_rid);
		}	
		_tasksModel.retrieve(ctx);
		setDefaults = false;
	    } catch (ModelControlException ex) {
		if(UWCApplicationHelper.IS_SEVERE_LVL_LOGGABLE) {
		    _calLogger.severe("[Error:initializeViewData] - " + ex.getMessage());    
		}
		throw new UWCException(ex.getMessage());
	    }
	}
	if(UWCApplicationHelper.IS_INFO_LVL_LOGGABLE) {
	    _calLogger.info("Setting recurrence and reminders ---");
	}

	// Panes get the model's recurrence and alarm, possibly null, and the context date; new mode is
	// on only when defaults were loaded.
	RecurrencePattern recurrence = _tasksModel.getRecurrencePattern();
	VAlarm reminder = _tasksModel.getAlarm();
	RecurrencePaneView recurrencepane = (RecurrencePaneView)getChild(CHILD_RECURRENCE_PANE); 	
	RemindersPaneView reminderpane = (RemindersPaneView)getChild(CHILD_REMINDERS_PANE); 
	reminderpane.setParentType("todo");	       	
	recurrencepane.setContextDate(dateTime);
	recurrencepane.setRecurrence(recurrence);
	reminderpane.setContextDate(dateTime);
	reminderpane.setReminderObj(reminder);
	reminderpane.setNewMode(setDefaults);
	this.setDisplayFieldValue(CHILD_MINICAL_WEEK_START, _usersWeekStart);
	// Weekend flags, one per day: each listed day number n sets slot n-1, so preference "1,7"
	// gives "1,0,0,0,0,0,1". A non-numeric or out-of-range entry throws and is caught, keeping the
	// slots set before it: "1,9" gives "1,0,0,0,0,0,0".
	int weekendArr[] = {0, 0, 0, 0, 0, 0, 0};
	try {
	    String usersWeekEndStrArr[] = (null == _usersWeekEnds) ? null : _usersWeekEnds.split(",");
	    for (int i = 0; (null != usersWeekEndStrArr) && (i < usersWeekEndStrArr.length); i++) {
		weekendArr[Integer.parseInt(usersWeekEndStrArr[i]) - 1] = 1;
	    }
	} catch(Exception excp) {
	    if(UWCApplicationHelper.IS_WARNING_LVL_LOGGABLE) {
		_calLogger.warning("Exception during the calculation pref weekends for minical: " + excp);
	    }
	}

        // Joins the seven flags with commas, with none after the last, for the mini calendar.
        NonSyncStringBuffer usersWeekendsNonSyncSBuf = new NonSyncStringBuffer(16);
        usersWeekendsNonSyncSBuf.append("");
        for(int i=0; i<7; i++) {
            usersWeekendsNonSyncSBuf.append(Integer.toString(weekendArr[i]));
            if(i<6) {
                usersWeekendsNonSyncSBuf.append(",");
            }
        }
        this.setDisplayFieldValue(CHILD_MINICAL_WEEKENDS, usersWeekendsNonSyncSBuf.toString());

	if(UWCApplicationHelper.IS_INFO_LVL_LOGGABLE) {
	    _calLogger.info("Set the weekend information");
	}
    }
    
    /**
     * Deletes the task the model currently identifies; the hidden uid, rid and calendar fields are
     * bound to the model, and processRequest sets the calendar id first when removing a moved
     * task. Returns SUCCESS or ERROR_DELETE_TASK_FAILED.
     */
    private int deleteTheTask(){
	_calLogger.entering(CLASS_NAME, "deleteTheTask");
	// Falls back to the helper's model when called before initialization set one.
	if(_tasksModel == null) {
	    _tasksModel = UWCUserHelper.getTasksModel(_requestContext);
	}
	// The modifier is set only when the parameter is present: ThisAndAll in any case maps to
	// THIS_AND_ALL and any other value to THIS_INSTANCE; without it the model's modifier is left
	// as it is.
	String recModifier = _requestContext.getRequest().getParameter(RECURRENCE_MODIFIER_KEY);
	try{
	    if(null != recModifier) {
		if(THIS_AND_ALL_KEY.equalsIgnoreCase(recModifier)) {
		    _tasksModel.setRecurrenceModifier("THIS_AND_ALL");
		} else {
		    _tasksModel.setRecurrenceModifier("THIS_INSTANCE");
		}
	    }
	    // Deletion runs through insert; the delete context, not the method name, selects the
	    // operation.
	    _tasksModel.insert(new CalendarExecutionModelContext(CalendarExecutionModelContext.DELETE_TODO_CONTEXT));
	} catch(ModelControlException ex) {
	    if(UWCApplicationHelper.IS_SEVERE_LVL_LOGGABLE) {
		_calLogger.severe("Delete task failed: " + ex.getMessage());	
	    }
	    _calLogger.exiting(CLASS_NAME, "deleteTheTask()");
	    return ERROR_DELETE_TASK_FAILED;
	}

	_calLogger.exiting(CLASS_NAME, "deleteTheTask()");
	return SUCCESS;	
    }
    
    /**
     * Sends the browser back to the same URI with errorCalView=true placed before the original
     * query, so a request with query "x=1" goes to "?errorCalView=true&x=1". beginDisplay then
     * renders without initializing again. A servlet failure becomes a ModelControlException.
     */
    private void redirectToSelfForError() throws ModelControlException {
	NonSyncStringBuffer url = new NonSyncStringBuffer(_requestContext.getRequest().getRequestURI());
	url.append("?");
	url.append("errorCalView");
	url.append("=");
	url.append("true");
	String queryString = _requestContext.getRequest().getQueryString();
	if ((queryString != null) && (queryString.length() > 0)) {
	    url.append("&");
	    url.append(queryString);
	}
	
	try {
	    UWCApplicationHelper.redirectToURL(_requestContext, url.toString());
	} catch (ServletException se) {
	    throw new ModelControlException(se.getMessage());
	}
    }

    /**
     * Re-renders this page within the same request with a message. Null arguments leave the
     * matching page session attribute unchanged. Pane state and the not-fresh flag are exported
     * before forwarding so the redisplay keeps the user's input, and pane values are deleted once
     * the forward returns.
     */
    private void forwardToSelf(String pageErrorType, String errorMsgKey, String errorCode){
	_calLogger.entering(CLASS_NAME, "forwardToSelf()");
	if(null != pageErrorType) {
	    setPageSessionAttribute("uwcpageerrortype", pageErrorType);
	}

	if(null != errorCode) {
	    setPageSessionAttribute("uwcerrorcode", errorCode);
	}

	if(null != errorMsgKey) {
	    setPageSessionAttribute("uwcerrormsgkey", errorMsgKey);
	}

	exportPageSessionValues();
	forwardTo();
	deletePageSessionValues();

	_calLogger.exiting(CLASS_NAME, "forwardToSelf()");
    }

    /**
     * Handles the form submit; a blank action type counts as Save. Save and SaveAndAddAnother run
     * processRequest, map a failure to a message key and re-render with it, or on success forward
     * to the reload page that fits the action. Delete runs deleteTheTask the same way. Any other
     * action type returns without forwarding anywhere.
     */
    public void handleActionRequest(RequestInvocationEvent event) throws
		ServletException,
		IOException {
                _calLogger.entering(CLASS_NAME, "handleActionRequest()");
		// The hidden ActionType field carries the chosen command.
		String actionType = ((HiddenField)getChild(CHILD_CMD_ACTION_TYPE)).stringValue();
		if(null == actionType || actionType.trim().equals("")) {
		    actionType = "Save";
		}

		if( (actionType.equalsIgnoreCase("Save")) || (actionType.equalsIgnoreCase("SaveAndAddAnother"))) {
		    int processResult = SUCCESS;
		    String errorMsgKey = null;
		    try {
			 processResult = processRequest(event); 
		    } catch(UWCException uwcex){
			// Exception reasons take priority: a key chosen here is not replaced by the
			// result-code mapping below, and processResult keeps its SUCCESS initial value when
			// processRequest threw.
			if(uwcex.getReason() == UWCException.INVALID_RELATIVE_TIME) {
			    errorMsgKey = UWC_CALCLIENT_ERR_VALARM_INVALID_RELATIVE_TIME;
			} 
			if(uwcex.getReason() == UWCException.INVALID_DATE) {
			    errorMsgKey = UWC_CALCLIENT_ERR_VALARM_INVALID_DATE;
			} else if (uwcex.getReason() == UWCException.INVALID_EMAIL_ADDRESS) {
			    errorMsgKey = UWC_CALCLIENT_ERR_VALARM_EMPTYEMAIL;
			}else if (uwcex.getReason() == UWCException.VALARM_FAILURE) {
			    errorMsgKey = UWC_CALCLIENT_ERR_VALARM_FAILURE;
			}			
			else if (uwcex.getReason() == UWCException.INVALID_RECURRENCE_PATTERN) {
			  errorMsgKey = UWC_CALCLIENT_ERR_RECURRENCE_PATTERN;
			}
			else if (uwcex.getReason() == UWCException.INVALID_RECURRENCE_PATTERN_DATE) {
			  errorMsgKey = UWC_CALCLIENT_ERR_RECURRENCE_PATTERN_DATE;
			}
			else if (uwcex.getReason() == UWCException.INVALID_RECURRENCE_END_OCCURENCE) {
			  errorMsgKey = UWC_CALCLIENT_ERR_RECURRENCE_END_OCCURENCE;
			}
			else if (uwcex.getReason() == UWCException.INVALID_RECURRENCE_END_DATE) {
			  errorMsgKey = UWC_CALCLIENT_ERR_RECURRENCE_END_DATE;
			}
		    }

		    // Result codes supply a key only when no exception reason gave one.
		    if(ERROR_ADD_TASK_FAILED == processResult) {
			if(errorMsgKey == null) {
			    errorMsgKey = UWC_CALCLIENT_ERR_ADD_TASK;
			}
		    } else if(ERROR_MODIFY_TASK_FAILED == processResult) {
			if(errorMsgKey == null) {
			    errorMsgKey = UWC_CALCLIENT_ERR_MODIFY_TASK;
			}
		    } else if(ERROR_INVALID_RECURRENCE_UNTIL_DATE == processResult) {
			if(errorMsgKey == null) {
			    errorMsgKey = UWC_CALCLIENT_ERR_RECURRENCE_UNTIL_DATE;
			}
		    } else if((ERROR_PRIVACYCHG_FOR_THIS_INSTANCE_NOTALLOWED == processResult)) {
			
			if(errorMsgKey == null) {
			    errorMsgKey = UWC_CALCLIENT_ERR_RECUR_THIS_INSTANCE_ONLY;
			}
		    }

		    // forwardToSelf gets the error type and the key in its error code slot, with its
		    // message key slot null.
		    if( null != errorMsgKey) {
			forwardToSelf("uwcerror",null,  errorMsgKey);
			return;
		    } else {
			 // SaveAndAddAnother forwards using the stored request context, Save using the event's
			 // context.
			 if(actionType.equalsIgnoreCase("SaveAndAddAnother")) {
			     	UWCApplicationHelper.forwardToURL(_requestContext, "/uwc/js/ReloadParentAndAddAnother.jsp");
				return;
			 } else if(actionType.equalsIgnoreCase("Save")) {
			     	UWCApplicationHelper.forwardToURL(event.getRequestContext(), "/uwc/js/ReloadAndCloseParentWindow.jsp");
				return;
			 }
		    }  
		}
		
		 // Delete: a failure re-renders with the delete message, success forwards to the same
		 // reload page as Save.
		 if (actionType.equalsIgnoreCase("Delete")){
		     int processResult = deleteTheTask();	 
		     if( ERROR_DELETE_TASK_FAILED == processResult) {
			 forwardToSelf("uwcerror",null, UWC_CALCLIENT_ERR_DELETE_TASK);
			 _calLogger.exiting(CLASS_NAME, "handleActionRequest()");
			 return;
		     } else if( SUCCESS == processResult ){			 
			 UWCApplicationHelper.forwardToURL(event.getRequestContext(), "/uwc/js/ReloadAndCloseParentWindow.jsp");
			 return;
		     }
		}
		_calLogger.exiting(CLASS_NAME, "handleActionRequest()");
    }

    /**
     * Copies the submitted recurrence, reminder and status into the model, then adds or modifies
     * the task. Returns SUCCESS or a failure code; a UWCException thrown while building these
     * values propagates to handleActionRequest for a reason-specific message.
     */
    private int processRequest(RequestInvocationEvent event)
	    throws ServletException,
		   IOException, UWCException{
	_calLogger.entering(CLASS_NAME, "processRequest()");
	// Zone for reading pane input: the model's timezone field, else the hidden TimeZone field.
	String timezone = (String)_tasksModel.getValue("timezone");
	   if(null == timezone) {			
	    timezone = getDisplayFieldStringValue(CHILD_TIME_ZONE);
	   } 
	   
	TimeZone userTimezone = TimeZone.getTimeZone(timezone);	
	RecurrencePattern recurrence  = null;
	VAlarm reminder = null;
	RecurrencePaneView recurrencepane = (RecurrencePaneView)getChild(CHILD_RECURRENCE_PANE); 
	if (null != recurrencepane) {
	    recurrence = recurrencepane.getRecurrenceObj(userTimezone);	    
	}

	RemindersPaneView remindersView = (RemindersPaneView)getChild(CHILD_REMINDERS_PANE);
	if(null != remindersView) {
	    reminder = remindersView.getReminderObj(userTimezone);
	}	
	if(_calLogger.isLoggable(Level.INFO)) {
	    _calLogger.info("Adding recurrence: " + ((null == recurrence) ? null : recurrence.toRFC2445())); 
	    _calLogger.info("Adding alarm: " + ((null == reminder) ? null : ((SOCSAlarm) reminder).toRFC2445())); 
	}
	// The pane results replace the model's recurrence and alarm, null included.
	_tasksModel.setRecurrencePattern(recurrence);
	_tasksModel.setAlarm(reminder);

	String taskUid = getDisplayFieldStringValue(CHILD_TASK_UID);	
	String taskRid = getDisplayFieldStringValue(CHILD_TASK_RID);	
	// Converts the chosen percent text back to the value stored in Percent, the reverse of the
	// getPercentText call used when the combo was filled.
	String status = getDisplayFieldStringValue(CHILD_STATUS);
        status = UWCUtils.getPercentValue(status);
	if(_calLogger.isLoggable(Level.INFO)) {
	    _calLogger.info("getDisplayFieldStringValue(taskUid): " + taskUid); 
	    _calLogger.info("getDisplayFieldStringValue(CHILD_STATUS): " + status); 
	}

	_tasksModel.setValue("Percent", status);	
	CalendarExecutionModelContext ctx = new CalendarExecutionModelContext();
	
	// Modify only when the form carries a uid and the calendar did not change; a new task with an
	// empty uid or a moved task takes the add branch.
	if((null != taskUid) && (taskUid.length() != 0) && !_hasDiffOrigCal){
	    String recModifier = _requestContext.getRequest().getParameter(RECURRENCE_MODIFIER_KEY);
	    try {
		if(null != recModifier) {
		    if(THIS_AND_ALL_KEY.equalsIgnoreCase(recModifier)) {
			_tasksModel.setRecurrenceModifier("THIS_AND_ALL");
		    } else {
			_tasksModel.setRecurrenceModifier("THIS_INSTANCE");
		    }
		}
		// privacy can't be changed for this instance only when the task already has a rid
		boolean privacyChgd = getDisplayFieldBooleanValue(CHILD_HIDDEN_PREV_PRIVACY_CHGD);
		// Refuses before any server call when privacy changed, the task is a single instance with
		// a non-empty rid, and the user chose ThisInstanceOnly. This test matches
		// THIS_INSTANCE_ONLY_KEY, while the modifier above maps any non-ThisAndAll value to
		// THIS_INSTANCE.
		if(privacyChgd ) {
		    if ((taskRid != null) && (taskRid.length() > 0) && (recModifier != null) && recModifier.equalsIgnoreCase(THIS_INSTANCE_ONLY_KEY)){
		        return ERROR_PRIVACYCHG_FOR_THIS_INSTANCE_NOTALLOWED;
		    }
		}	
		// Modification also runs through insert, selected by the modify context.
		ctx.setContext(CalendarExecutionModelContext.MODIFY_TODO_CONTEXT);
		_tasksModel.insert(ctx);
	    } catch (ModelControlException ex) {
	        if(UWCApplicationHelper.IS_SEVERE_LVL_LOGGABLE) {
		    _calLogger.severe("[Error:Modify/Delete] - " +  ex.getMessage());
		}

		// A model exception with reason 81 is reported as the invalid-until-date result; any other
		// failure as the modify-failed result.
		if(ex instanceof UWCModelControlException ) {
		    if(((UWCModelControlException)ex).getReason() == 81) {
                return ERROR_INVALID_RECURRENCE_UNTIL_DATE;
            }
		}
		_calLogger.exiting(CLASS_NAME, "processRequest()");
		return ERROR_MODIFY_TASK_FAILED;
	    }
	}else {
	    try {
		ctx.setContext(CalendarExecutionModelContext.ADD_TODO_CONTEXT);
		_tasksModel.insert(ctx);
		// Moving an existing task: after it is added to the chosen calendar, the model is pointed
		// back at the original calendar and that copy is deleted. A delete failure is turned into
		// a ModelControlException and reported through the same catch as an add failure.
		if(_newTask == null && _hasDiffOrigCal) {
		    _tasksModel.setCalId(_origCalId);
		    if(deleteTheTask() != SUCCESS) {
			throw new ModelControlException("Failed to delete task");
		    }
		}	    
	    } catch (ModelControlException ex) {
		if(UWCApplicationHelper.IS_SEVERE_LVL_LOGGABLE) {
		    _calLogger.severe("[Error:Add - " + ex.getMessage());
		}

		// Same reason 81 mapping as the modify branch; any other failure is reported as
		// add-failed.
		if(ex instanceof UWCModelControlException ) {
		    if(((UWCModelControlException)ex).getReason() == 81) {
                return ERROR_INVALID_RECURRENCE_UNTIL_DATE;
            }
		}

		_calLogger.exiting(CLASS_NAME, "processRequest()");
		return ERROR_ADD_TASK_FAILED;
	    }
	}
	_calLogger.exiting(CLASS_NAME, "processRequest");
	return SUCCESS;
    }
    
    /**
     * Saves pane state and flags into page session before a forward so the re-rendered page
     * restores them. isFreshRequest is always set to "false", which makes beginDisplay skip
     * initializeViewData on the redisplay; "new" is stored only for a new task so initializeView
     * still finds the marker.
     */
    public void exportPageSessionValues() {	
		RecurrencePaneView recurrencepane = (RecurrencePaneView)getChild(CHILD_RECURRENCE_PANE);
		RemindersPaneView reminderpane = (RemindersPaneView)getChild(CHILD_REMINDERS_PANE);
		
		if(null != recurrencepane){
		    recurrencepane.exportPageSessionRecurrence();
		}
		if(null != reminderpane){
		    reminderpane.exportPageSessionReminder();
		}
		
		// Reads the marker from the hidden field, which overwrites _newTask for the rest of this
		// request.
		_newTask = ((HiddenField)getChild(CHILD_HIDDEN_NEW)).stringValue();
		if(_newTask != null && _newTask.equals("true")){
		    setPageSessionAttribute("new","true"); 	    
		}
		setPageSessionAttribute("isFreshRequest","false");
    }
    
    /**
     * Clears the recurrence and reminder values from page session once a forward has rendered;
     * only the panes' values are cleared here.
     */
    public void deletePageSessionValues() {
	_calLogger.entering(CLASS_NAME, "deletePageSessionValues()");	
	RecurrencePaneView recurrencepane = (RecurrencePaneView)getChild(CHILD_RECURRENCE_PANE);
	if(null != recurrencepane){
	    recurrencepane.deletePageSessionRecurrence();
	}
	
	RemindersPaneView reminderpane = (RemindersPaneView)getChild(CHILD_REMINDERS_PANE);
	if(null != reminderpane){
	    reminderpane.deletePageSessionReminder();
	}
	_calLogger.exiting(CLASS_NAME, "deletePageSessionValues()");
    }
}
