/*
 * Builds a tabular model of to-do items for a tasks pane, one row per task. execute picks a list
 * of to-dos from the calendar base model by operation name (overdue, due or completed, with
 * overdue as the default) and stores a copy in tasks. retrieve then turns each VTodo into a row
 * holding its title, due date text, calendar id and name, confidentiality flag, delete and modify
 * flags, and a link to view or edit the task. execute must run before retrieve, because retrieve
 * reads tasks and then sets it to null, so a second retrieve without a new execute yields no rows.
 * Date formats, user id, owned calendar ids and the calendar map are fetched lazily and cached in
 * fields across calls.
 */
package com.sun.uwc.calclient.model;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestParticipant;
import com.meltatra.jato.model.DefaultModel;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.ModelExecutionContext;
import com.meltatra.jato.model.RetrievingModel;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.sun.comclient.calendar.CalendarComponentException;
import com.sun.comclient.calendar.CalendarException;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.OperationNotSupportedException;
import com.sun.comclient.calendar.VTodo;
import com.sun.comclient.calendar.socs.SOCSCalendar;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.model.UserPreferencesModel;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Acts both as a retrieving model, filled row by row in retrieve, and as a request participant
 * whose request context feeds every helper lookup below.
 */
public class TasksPaneModel extends DefaultModel 
	implements RetrievingModel, RequestParticipant {

    /**
     * Supplied through setRequestContext and passed to the user, localisation, preference and
     * calendar helpers.
     */
    private RequestContext _reqCtx = null;

    /**
     * Keys of the per-row values written in retrieve; FIELD_CALID doubles as the calid query
     * parameter name in the task URL.
     */
    public static final String FIELD_TASKTITLE = "tasktitle";
    public static final String FIELD_TASKDUEDATE = "duedate";
    public static final String FIELD_CALNAME = "calname";
    public static final String FIELD_TASKURL = "taskurl";
    public static final String FIELD_TASKID = "taskid";
    public static final String FIELD_TASK_RID = "taskrid";
    public static final String FIELD_CALID = "calid";
    public static final String FIELD_MODIFIABLE = "modifiable";
    public static final String FIELD_DELETEABLE = "deleteable";
    public static final String FIELD_ISCONFIDENTIAL = "isConfidential";

    // logger
    private static Logger _tasksPaneModelLogger = null;
    private static final String CLASS_NAME = "TasksPaneModel";

    // Constants
    private static final String UNTITLED_TASK_CAPTION = "untitled-caption";
    private static final String NONE_CAPTION = "none";
    /**
     * The edit form is used when the user has write permission on the task's calendar, the view
     * form otherwise; both end in ? or & so parameters can be appended directly.
     */
    private static String EDIT_TASK_URL = "../calclient/ViewTask?update=true&";
    private static String VIEW_TASK_URL = "../calclient/ViewTask?";
    private static String TASK_ID_PARAM = "todoUid=";
    private static String TASK_RID_PARAM = "rid=";

    private CalendarBaseModel calendarBaseModelObject = null;
    private UserPreferencesModel _userPrefsModel = null;
    /**
     * Set by execute, read row by row and then reset to null by retrieve.
     */
    private ArrayList tasks = null;	
    private String _originalCtxName = null;
    /**
     * Display preferences, read once from the user preferences model and then reused; retrieve
     * substitutes defaults if they are still null.
     */
    private String dateFormat = null;
    private String dateDelimiter = null;
    private String timeFormat = null;
    private String _userId = null;
    /**
     * Filled on the first row of a retrieve and kept for later rows and calls; calendars maps the
     * id from VTodo.getCalID to its UWCCalendar.
     */
    private String ownedCalIds[] = null;
    private HashMap calendars = null;

    // Xtor
    public TasksPaneModel() {
        _tasksPaneModelLogger.entering(CLASS_NAME, "TasksPaneModel()"); 

	setUseDefaultValues(false);
        // Warms the lazy caches; each getter keeps retrying while its cached value is null.
        getCalendarBaseModel();
        getUserPrefsModel();

	_tasksPaneModelLogger.exiting(CLASS_NAME, "TasksPaneModel()"); 
    }


    // Xtor
    public TasksPaneModel(String ctx_name) {
        super(ctx_name);
        _tasksPaneModelLogger.entering(CLASS_NAME, 
		"TasksPaneModel( "+ctx_name+")"); 
	  
	setUseDefaultValues(false);
        getCalendarBaseModel();
        getUserPrefsModel();

	_tasksPaneModelLogger.exiting(CLASS_NAME, 
		"TasksPaneModel( "+ctx_name+")"); 
    }

    public Object execute(ModelExecutionContext ctx) 
	throws ModelControlException {
	_tasksPaneModelLogger.entering(CLASS_NAME, "execute()");
	Object result = null;

        // Preferences are read only while the fields are null, so the first execute fixes the
        // formats for the lifetime of this model.
        if (dateFormat == null) {
            dateFormat = _userPrefsModel.getDateFormat();
        }
        if (timeFormat == null) {
            timeFormat =_userPrefsModel.getTimeFormat();
        }
        if (dateDelimiter == null) {
            dateDelimiter =_userPrefsModel.getDateDelimiter();
        }

	String opName = null; 

	if (ctx != null) { 
    	    opName = ctx.getOperationName();
	}
	else { 
    	    // A missing execution context, or a context with no operation name, falls back to the
    	    // overdue list.
    	    opName = CalendarExecutionModelContext.FETCH_OVERDUE_TASKS_CONTEXT;
	}
	

	if (opName == null) {
	    opName = CalendarExecutionModelContext.FETCH_OVERDUE_TASKS_CONTEXT;
	}

	// An unrecognised operation name leaves tasks as it was, so retrieve shows whatever an earlier
	// execute stored, or nothing once a retrieve has cleared it.
	if (opName.equals(CalendarExecutionModelContext.FETCH_OVERDUE_TASKS_CONTEXT)) {
    	    tasks = fetchOverDueTasks();	
	}	
	else if (opName.equals(CalendarExecutionModelContext.FETCH_DUE_TASKS_CONTEXT)) {
	    tasks = fetchDueTasks();
	}
	else if (opName.equals(CalendarExecutionModelContext.FETCH_COMPLETED_TASKS_CONTEXT)) {
    	    tasks = fetchCompletedTasks();	
	}

	_originalCtxName = getCalendarBaseModel().getCurrentContextName();

	_tasksPaneModelLogger.exiting(CLASS_NAME, "execute()");
	// Never assigned; the rows are built later by retrieve.
	return result;
    } 


    public Object retrieve(ModelExecutionContext context) 
	throws ModelControlException {

	_tasksPaneModelLogger.entering(CLASS_NAME, "retrieve()");
	// The user id is fetched once and reused for the ownership and permission checks on every row.
	if (_userId == null) {
  	    _userId = UWCUserHelper.getUID(_reqCtx);
	}

        String opName = null;
        if (context != null) {
            opName = context.getOperationName();
        }

        if (opName == null) {
            opName = CalendarExecutionModelContext.FETCH_OVERDUE_TASKS_CONTEXT;
        }

	// Drops rows from any earlier retrieve; each appendRow makes the following setValue calls
	// write into that new row.
	clear();// reset
	if (tasks != null && tasks.size() > 0) {
    	    for(int i=0;i<tasks.size();i++) {

        	appendRow();

		VTodo task = (VTodo)tasks.get(i);

		String summary = null;
		DateTime dueTime = null;
		String dueDate = null;
		String dueTimeStr = null;
		int dueHour = 0;
		int dueMin = 0;
		int dueSec = 0;
		boolean isTimedTodo = false;
		String taskId = null;
		String taskRid = null;
		String classification = null;
		UWCCalendar calObj = null;
		String calName = null;

		try {
            	    summary = (task.getSummary());
            	    classification = (task.getClassification());
            	    dueTime = task.getDueTime();
	    	    taskId = task.getID(); 
		    // Only recurring to-dos get a recurrence id, sent as ISO text so the task page can
		    // address the single instance.
		    if (task.isRecurring())  {
	    		DateTime rid = task.getRecurrenceID();
			taskRid = rid != null ? rid.toISOString() : null;
		    }
		    isTimedTodo = !task.isAllDay();

		} catch(OperationNotSupportedException excp) { 

		    // If any accessor fails, every extracted value is dropped, so the row ends up with a
		    // None due date, an untitled caption and no id fields.
		    taskId = null;
		    dueTime = null; 
		    summary = null;
		    taskRid = null;
		    classification = null;

		} catch(CalendarComponentException excp) { 

		    taskId = null;
		    dueTime = null; 
		    summary = null;
		    taskRid = null;
		    classification = null;
		}

        	// Id fields are written only when present, so such a row has no taskid or taskrid
        	// value.
        	if (taskId != null) {
		    setValue(FIELD_TASKID, taskId);
        	}

        	if (taskRid != null) {
		    setValue(FIELD_TASK_RID, taskRid);
        	}

		if (_tasksPaneModelLogger.isLoggable(Level.INFO)) {
  		    _tasksPaneModelLogger.info("Formatting date to display");
		}

		// Task Due Date
        	if (dueTime != null) {

        	    // Fallbacks for when preferences returned null: "/" as delimiter and the first
        	    // entries of dateFormatValues and timeFormatValues.
        	    if (dateDelimiter == null) {
            		dateDelimiter = "/";
        	    }

        	    if (dateFormat == null) {
            		dateFormat = UWCConstants.dateFormatValues[0];
        	    }

        	    if (timeFormat == null) {
            		timeFormat = UWCConstants.timeFormatValues[0];
        	    }

        	    // Index 0 of timeFormatValues selects the 12-hour pattern key; any other
        	    // preference uses the 24-hour key.
        	    if (timeFormat.equals(UWCConstants.timeFormatValues[0])) {
            		dueTimeStr = UWCUtils.getLocaleTimePerPattern(_reqCtx, 
				dueTime, 
				"uwc-calclient-view-taskDueTimePattern12hr",
					DateFormat.SHORT);
        	    } else {
            		dueTimeStr = UWCUtils.getLocaleTimePerPattern(_reqCtx, 
				dueTime, 
				"uwc-calclient-view-taskDueTimePattern24hr",
					DateFormat.SHORT);
        	    }

        	    dueDate = 
			UWCUtils.getDisplayableDate(_reqCtx, dueTime, dateFormat,
							dateDelimiter);

		    if (_tasksPaneModelLogger.isLoggable(Level.INFO)) {
  			_tasksPaneModelLogger.info("Formatted date to display: "+
			dueTimeStr+" "+dueDate);
		    }

        	    // Timed to-dos show the time, a space, then the date; all-day ones show the date
        	    // alone. If either string could not be formatted, the localised None label is
        	    // shown instead.
        	    if (dueTimeStr != null && dueDate != null) {

			if (isTimedTodo) {
            	    	    setValue(FIELD_TASKDUEDATE, dueTimeStr + " " + dueDate);
			} else {
            	    	    setValue(FIELD_TASKDUEDATE, dueDate);
			}

        	    } else {
            	        setValue(FIELD_TASKDUEDATE, 
                	    UWCUserHelper.getLocalizedLabel(_reqCtx, NONE_CAPTION, 
                        		"uwc-calclient-common-", 
                        		"None"));
        	    }
		} else {
            	    setValue(FIELD_TASKDUEDATE, 
                	    UWCUserHelper.getLocalizedLabel(_reqCtx, NONE_CAPTION,
                        	    "uwc-calclient-common-", "None"));
        	}

		// Loaded on the first row only, then shared by the remaining rows and later retrieves.
		if (ownedCalIds == null) {
  		    ownedCalIds = UWCUserHelper.getOwnedCalIDs(_reqCtx);
		}

		if (calendars == null) {
  		    calendars = calendarBaseModelObject.getCalendars(); 
		}


		// Calendar of the task and its relative calendar id
		SOCSCalendar cal = null;
		// Empty string stands for an unresolved calendar; it is still written to the row and into
		// the task URL.
		String calId = "";

		try {
		    String cId = task.getCalID();
    		    // A to-do whose calendar is not in the map leaves calObj null, and that null is
    		    // passed unchanged to the ownership, permission and name steps below.
    		    calObj = (UWCCalendar)calendars.get(cId);

    		    if (calObj != null) {
		    	cal = (SOCSCalendar)calObj.getCalendar();
    		    }
    		    if (cal != null) {
		    	calId = cal.getRelativeCalId();
    		    } 

		} catch(OperationNotSupportedException excp) { 
			calId = "";
		} catch(CalendarComponentException excp) { 
			calId = "";
		} catch (Exception ex) {
            	    if (_tasksPaneModelLogger.isLoggable(Level.WARNING)) {
   			_tasksPaneModelLogger.warning("Exception: "+ex.getMessage());
		    }	
		    calId = "";
		}

        	if (_tasksPaneModelLogger.isLoggable(Level.INFO)) {
            	    _tasksPaneModelLogger.info("CalID of Task: " + calId);
        	}

		setValue(FIELD_CALID, calId);

        	boolean ownedCalendar = false;

		// On failure ownedCalendar stays false, so the row is treated as not owned: a confidential
		// task is flagged and the calendar name is shown.
		try {
            	    ownedCalendar = UWCUserHelper.isUserTheCalendarOwner
				(calObj, _userId);
		} catch (UWCException excp) {
    	    	    if (_tasksPaneModelLogger.isLoggable(Level.WARNING)) {
                        _tasksPaneModelLogger.warning(
				"Failed to verify if the user is (co)owner of the calendar: " +
				calId);
             	    }
		}

        	// check if user has d permission
        	boolean allowDeleteable = true;

		try {
        	    // The flag strings are passed to hasCalendarPermission as given; a thrown
        	    // UWCException denies the right rather than granting it.
        	    allowDeleteable = UWCUserHelper.hasCalendarPermission(
			calObj, _userId, "c", 
						"d");
		} catch (UWCException excp) {
    	    	    if (_tasksPaneModelLogger.isLoggable(Level.WARNING)) {
                        _tasksPaneModelLogger.warning(
				"Failed to verify the permissions of the calendar: " +
							calId);
             	    }
		    allowDeleteable = false;
		}

        	// check if user has w permission
        	boolean allowModifyable = true;

		try {
            	    allowModifyable = UWCUserHelper.hasCalendarPermission(
			calObj,
			_userId, "c", 
						"w");
		} catch (UWCException excp) {
    	    	    if (_tasksPaneModelLogger.isLoggable(Level.WARNING)) {
                        _tasksPaneModelLogger.warning(
				"Failed to verify the write permissions of the calendar: " + calId);
             	    }
		    allowModifyable = false;
                }

		// Begin Todo privacy setting
		if ((classification != null) && (classification.equalsIgnoreCase(
				"CONFIDENTIAL"))) {

            	    if (ownedCalendar) {
                        if (_tasksPaneModelLogger.isLoggable(Level.INFO)) {
                            _tasksPaneModelLogger.info("User is the owner of Calendar");
                            _tasksPaneModelLogger.info(
				"Setting that Todo is not Confidential");
                        }
                        setValue(FIELD_ISCONFIDENTIAL, "F");
            	    } else {
                        if (_tasksPaneModelLogger.isLoggable(Level.INFO)) {
                            _tasksPaneModelLogger.info(
				"User is not the owner of Calendar");
                            _tasksPaneModelLogger.info(
				"Setting that Todo is Confidential");
                        }
		    	setValue(FIELD_ISCONFIDENTIAL, "T");
                    }

        	} else {
            	    if (_tasksPaneModelLogger.isLoggable(Level.INFO)) {
                        _tasksPaneModelLogger.info("No Privacy Information in Todo");
                    }
		    setValue(FIELD_ISCONFIDENTIAL, "F");		
		}
		// End Todo privacy setting


        	if (summary != null) {

		    if (_tasksPaneModelLogger.isLoggable(Level.INFO)) {
  			_tasksPaneModelLogger.info("Summary: "+ summary);
		    }

		    try {
            	    	// Titles longer than 80 characters are cut to the first 80 plus "...", so
            	    	// a 100-character summary displays as 83 characters.
            	    	setValue(FIELD_TASKTITLE, 
			(summary.length() > 80) ? 
                    	summary.substring(0, 80) + "..." : summary);
		    } catch (IndexOutOfBoundsException ex) { 
            	    	setValue(FIELD_TASKTITLE, summary);
		    }

        	} else {
	    	    setValue(FIELD_TASKTITLE,
                    	UWCUserHelper.getLocalizedLabel(_reqCtx, UNTITLED_TASK_CAPTION,
            		    "uwc-calclient-view-", "Untitled Task"));
        	}

        	// The calendar name is set only for calendars the user does not own; owned rows leave
        	// calname unset.
        	if (!ownedCalendar) {

            	    try {
                	if (calObj != null) {
			    calName = calObj.getCalendar().getDisplayName();
			}
            	    } catch (CalendarException excp) {
                	calName = null;
            	    } catch (OperationNotSupportedException excp) {
                	calName = null;
            	    }

        	    if (calName != null) {
            	    	setValue(FIELD_CALNAME, 
                	    UWCUtils.getCalendarNameToDisplay(calId, calName));
        	    }
        	}

        	// Flags are stored as the strings T and F rather than booleans.
        	if (!allowDeleteable) {
            	    setValue(FIELD_DELETEABLE, "F");
        	} else {
            	    setValue(FIELD_DELETEABLE, "T");
        	}

        	if (!allowModifyable) {
            	    setValue(FIELD_MODIFIABLE, "F");
        	} else {
            	    setValue(FIELD_MODIFIABLE, "T");
        	}

        	NonSyncStringBuffer taskURL = new NonSyncStringBuffer("");
       		if (allowModifyable) {
			taskURL.append(EDIT_TASK_URL);	
            	        taskURL.append(TASK_ID_PARAM);
            	        taskURL.append(encodeParam(taskId));
			taskURL.append("&");
            	        taskURL.append(FIELD_CALID);
            	        taskURL.append("=");
            	        taskURL.append(encodeParam(calId));
      		} else {
			taskURL.append(VIEW_TASK_URL);	
            	        taskURL.append(TASK_ID_PARAM);
            	        taskURL.append(encodeParam(taskId));
			taskURL.append("&");
            	        taskURL.append(FIELD_CALID);
            	        taskURL.append("=");
            	        taskURL.append(encodeParam(calId));
		}

        	if (taskRid != null) {
		    taskURL.append("&");
		    taskURL.append(TASK_RID_PARAM);
		    taskURL.append(encodeParam(taskRid));
        	}

        	setValue(FIELD_TASKURL, taskURL.toString());
    	    }
    	} else {
            if (_tasksPaneModelLogger.isLoggable(Level.INFO)) {
		_tasksPaneModelLogger.info("No tasks obtained!");
	    }		
 	}

	// Rows are built once per execute; beforeFirst rewinds the cursor so the view starts iterating
	// at the first row.
	tasks = null; //reset tasks Model
	beforeFirst();
	_tasksPaneModelLogger.exiting(CLASS_NAME, "retrieve()");
	return null;
    }


    // private methods
	
    // Fetch overdue tasks
    private ArrayList fetchOverDueTasks() {

	_tasksPaneModelLogger.entering(CLASS_NAME, "fetchOverDueTasks()");
	ArrayList tasks = null;

	Object ps = null;

	// ArrayList.clone is shallow: the list is independent of the base model's list, but the VTodo
	// objects are shared. A null or empty source yields null, which retrieve treats as no tasks.
	ArrayList todosToShow = getCalendarBaseModel().getOverDueTodos();
	if (todosToShow != null && todosToShow.size() > 0) {
    	    tasks = (ArrayList)todosToShow.clone();			
    	    if (_tasksPaneModelLogger.isLoggable(Level.INFO)) {
		_tasksPaneModelLogger.info("No. of Overdue Todos: " + tasks.size());
	    }			
	} else {
            if (_tasksPaneModelLogger.isLoggable(Level.INFO)) {
                _tasksPaneModelLogger.info("No Overdue Todos!");
            }
	}

	_tasksPaneModelLogger.exiting(CLASS_NAME, "fetchOverDueTasks()");
	return tasks;
    }


    // Fetch due tasks
    private ArrayList fetchDueTasks() {

	_tasksPaneModelLogger.entering(CLASS_NAME, "fetchDueTasks()");
	ArrayList tasks = null;

	Object ps = null;

	// Same pattern as fetchOverDueTasks, using the due to-dos list.
	ArrayList todosToShow = getCalendarBaseModel().getDueTodos();
	if (todosToShow != null && todosToShow.size() > 0) {
    	    tasks = (ArrayList)todosToShow.clone();			
    	    if (_tasksPaneModelLogger.isLoggable(Level.INFO)) {
		_tasksPaneModelLogger.info("No. of Due Todos: " + tasks.size());
	    }			
	} else {
            if (_tasksPaneModelLogger.isLoggable(Level.INFO)) {
                _tasksPaneModelLogger.info("No Due Todos!");
            }
	}

	_tasksPaneModelLogger.exiting(CLASS_NAME, "fetchDueTasks()");
	return tasks;
    }


    // Fetch Completed tasks
    private ArrayList fetchCompletedTasks() {

	_tasksPaneModelLogger.entering(CLASS_NAME, "fetchCompletedTasks()");
	ArrayList tasks = null;

	Object ps = null;

	// Same pattern as fetchOverDueTasks, using the completed to-dos list.
	ArrayList todosToShow = getCalendarBaseModel().getCompletedTodos();
	if (todosToShow != null && todosToShow.size() > 0) {
    	    tasks = (ArrayList)todosToShow.clone();			
    	    if (_tasksPaneModelLogger.isLoggable(Level.INFO)) {
		_tasksPaneModelLogger.info("No. of Completed Todos: " + tasks.size());
	    }			
	} else {
            if (_tasksPaneModelLogger.isLoggable(Level.INFO)) {
                _tasksPaneModelLogger.info("No Completed Todos!");
            }
	}

	_tasksPaneModelLogger.exiting(CLASS_NAME, "fetchCompletedTasks()");
	return tasks;
    }


    // Interface methods

    // Set RequestContext
    public void setRequestContext(RequestContext reqContext) {
        _tasksPaneModelLogger.entering(CLASS_NAME, "setRequestContext()");
        // Because the model getters retry while their cached value is null, a model that could not
        // be obtained in the constructor can be fetched again once this context is set.
        _reqCtx = reqContext;	
        _tasksPaneModelLogger.exiting(CLASS_NAME, "setRequestContext()");
    }


    private CalendarBaseModel getCalendarBaseModel() {

        _tasksPaneModelLogger.entering(CLASS_NAME, "getCalendarBaseModel()");
        // Cached after the first non-null lookup, so execute and retrieve share a single base
        // model instance.
        if (calendarBaseModelObject == null) {
            calendarBaseModelObject = UWCUserHelper.getCalendarBaseModel(_reqCtx);
	}

        _tasksPaneModelLogger.exiting(CLASS_NAME, "getCalendarBaseModel()");
        return calendarBaseModelObject;
    }

    private UserPreferencesModel getUserPrefsModel() {

	_tasksPaneModelLogger.entering(CLASS_NAME, "getUserPrefsModel()");
	if (_userPrefsModel == null) {
            _userPrefsModel = UWCUserHelper.getUserPrefModel(_reqCtx);
	}
	_tasksPaneModelLogger.exiting(CLASS_NAME, "getUserPrefsModel()");

	return _userPrefsModel;
    }

    static {
        // Runs at class initialisation, after the field's null initializer, so the constructors'
        // logging calls already see a logger.
        _tasksPaneModelLogger = UWCLogger.getLogger("uwc.calclient.model");
    }

    /**
     * Encodes as UTF-8 form data, so spaces become +; null passes through as null, and an
     * unsupported encoding returns the raw value.
     */
    private static String encodeParam(String value) {
        try {
            return value == null ? null : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
