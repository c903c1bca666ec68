package com.sun.uwc.calclient.model;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestParticipant;
import com.meltatra.jato.model.DefaultModel;
import com.meltatra.jato.model.InsertingModel;
import com.meltatra.jato.model.InvalidContextException;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.ModelExecutionContext;
import com.sun.comclient.calendar.CalendarStore;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Organizer;
import com.sun.comclient.calendar.RecurrencePattern;
import com.sun.comclient.calendar.VAlarm;
import com.sun.comclient.calendar.VTodo;
import com.sun.comclient.calendar.socs.SOCSTodo;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.model.UWCModelControlException;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The <code>TasksModel</code> class holds information about an UWC calendar task item.
 */

public class TasksModel extends DefaultModel implements InsertingModel, RequestParticipant {

    private VTodo _currentTodo = null;
    private String _todoUid = null;
    private String _todoRid = null;
    /**
     * Calendar to read from. loadTask refuses to fetch without it; updateTask and deleteTask fall
     * back to the FIELD_CALID field when it is null, while addTask and modifyTask always use
     * FIELD_CALID.
     */
    private String _calId = null;  
    private VAlarm  _alarm = null;
    private Organizer _organizer = null;
    private RecurrencePattern _recurrence = null;
    /**
     * A value of -1 means unset; makeTaskToUpdateStatus then reads the FIELD_PERCENT field
     * instead.
     */
    private int _percent = -1;
    /**
     * Filled by setDefaultDates or, for the due date only, by loadTask; loadTaskDefaults creates a
     * DateTime in the task time zone for whichever one is still null.
     */
    private DateTime _dueDate = null;
    private DateTime _startDate = null;
    /**
     * Recurrence modifier handed to the store on modify, update and delete. makeTask calls equals
     * on it when modifying, so it has to be set before a modify runs.
     */
    private String _modifier = null;

    /** Class Name */
    private static final String CLASS_NAME = "TasksModel";
    /**
     * Assigned once in the static initializer below and shared by every instance.
     */
    private static Logger _log = null;

    ///////////////////////////////////////////////////////////////////////////
    
    protected RequestContext _reqCtx = null;

    /**
     * The privacy choices offered for a task; makeTask accepts only these three values, compared
     * without regard to case, and substitutes PRIVATE for anything else, including null.
     */
    public static final String calendarTaskPrivacyPrefix    = "uwc-calclient-task-classification-";
    public static final String[] calendarTaskPrivacyNames   = {"PUBLIC", "PRIVATE", "CONFIDENTIAL"};
    public static final String[] calendarTaskPrivacyValues  = {"PUBLIC", "PRIVATE", "CONFIDENTIAL"};

    /**
     * Percent choices; the Values entries are the strings stored in FIELD_PERCENT, and makeTask
     * passes that string through UWCUtils.getPercentValue before parsing it as an integer.
     */
    public static final String calendarTaskPercentPrefix    = "uwc-calclient-task-percent-";    
    public static final String[] calendarTaskPercentNames   = {"0%(Not Started)", "25%", "50%", "75%", "100% (Completed)"};
    public static final String[] calendarTaskPercentValues  = {"0", "25", "50", "75", "100"};

    private static final String _defaultPercent             = "0";


    // Field string constants (names of View or Model fields)
    public static final String FIELD_TITLE						= "Title";
    public static final String FIELD_CALID						= "calid";
    public static final String FIELD_TIME_ZONE					= "timezone";
    public static final String FIELD_TASK_UID					= "todoUid";
    public static final String FIELD_TASK_RID  					= "todoRid";

    /**
     * Date parts are stored as strings taken from UWCConstants.monthValues, dayValues and
     * yearValues; makeTask looks each one up again in those tables, so a string that is not in its
     * table fails the save.
     */
    public static final String FIELD_NO_DUE_DATE				= "NoDueDate";
    public static final String FIELD_DUE_DATE_MONTH				= "DueDateMonth";
    public static final String FIELD_DUE_DATE_DAY				= "DueDateDay";
    public static final String FIELD_DUE_DATE_YEAR				= "DueDateYear";
    public static final String FIELD_START_DATE_MONTH			= "StartDateMonth";
    public static final String FIELD_START_DATE_DAY				= "StartDateDay";
    public static final String FIELD_START_DATE_YEAR			= "StartDateYear";
    /**
     * NoDueDate and NoDueTime hold the strings "true" or "false"; makeTask treats only a
     * case-insensitive "true" as set, so a missing value means a due date or due time is expected.
     */
    public static final String FIELD_NO_DUE_TIME				= "NoDueTime";
    public static final String FIELD_DUE_TIME_HOUR				= "DueTimeHour";
    public static final String FIELD_DUE_TIME_MINUTE			= "DueTimeMinute";

    /**
     * Preformatted in the user's date and time format for display only; makeTask never reads these
     * back.
     */
    public static final String FIELD_DISPLAYABLE_START_DATE		= "DisplayableStartDate";
    public static final String FIELD_DISPLAYABLE_DUE_DATE		= "DisplayableDueDate";
    public static final String FIELD_DISPLAYABLE_DUE_TIME		= "DisplayableDueTime";

    public static final String FIELD_CATEGORY					= "Category";
    public static final String FIELD_PRIORITY					= "Priority";
    public static final String FIELD_PERCENT					= "Percent";
    public static final String FIELD_PRIVACY					= "Privacy";
    public static final String FIELD_LOCATION					= "Location";
    public static final String FIELD_DESCRIPTION				= "Description";
    public static final String FIELD_ORGANIZER					= "OrganizerDisplayName";

    /**
     * Read-only "true"/"false" flags for the view; the save paths do not read them.
     */
    public static final String FIELD_IS_RECURRING               = "IsRecurring";
    public static final String FIELD_HAS_ALARM                  = "HasAlarm";
    public static final String FIELD_IS_PUBLIC                  = "IsPublic";

    /**
     * Originals captured by loadTask, the dates as ISO strings and the rule as RFC 2445 text.
     * makeTask compares the rebuilt values against them, and a missing original counts as a
     * change.
     */
    public static final String FIELD_ORIG_START_DATE            = "origStartDate"; 
    public static final String FIELD_ORIG_DUE_DATE              = "origDueDate"; 
    public static final String FIELD_ORIG_RRULE                 = "origRRule"; 
    

    /**
     * Static initializer.
     */
    
    static {
        // Every TasksModel logs to the same "uwc.calclient.model" logger.
        _log = UWCLogger.getLogger("uwc.calclient.model");
    }

    /**
     * Default constructor 
     */
    public TasksModel() {
    }

    /**
     * Primary constructor 
     */
    public TasksModel(String name) {
        // The name is handed to DefaultModel unchanged.
        super(name);
    }

    /**
     * Sets the request context for the model.
     */
    public void setRequestContext(RequestContext reqCtx) {
        // Has to be called before retrieve or insert, since every helper lookup in the load and
        // save paths takes this context.
        this._reqCtx = reqCtx;
    }

    /**
     * Returns the current task.
     */
    public VTodo getCurrentTask() {
        return this._currentTodo;
    }

    /**
     * Sets the current task.
     */
    public void setCurrentTask(VTodo todo) {
        this._currentTodo = todo;
        this._todoUid = null;
    }

    /**
     * Returns the task UID.
     */
    public String getTaskUID() {
        return this._todoUid;
    }

    /**
     * Sets the task UID.
     */
    public void setTaskUID(String taskUid) {
        this._todoUid = taskUid;
        this._currentTodo = null;
    }

    /**
     * Returns the task RID.
     */
    public String getTaskRID() {
        return this._todoRid;
    }

    /**
     * Sets the task RID.
     */
    public void setTaskRID(String taskRid) {
        this._todoRid = taskRid;
    }

    /**
     * Sets the task calid.
     */
    public void setCalId(String calid) {
        this._calId = calid;
    }

    /**
     * Returns the task percent.
     */
    public int getPercent() {
        return _percent;
    }

    /**
     * Set the task percent.
     */
    public void setPercent(int percent) {
        this._percent = percent;
    }

    /**
     * Returns the task alarm.
     */
    public VAlarm getAlarm() {
        return _alarm;
    }
    
    /**
     * Set the task alarm.
     */
    public void setAlarm(VAlarm in) {
        _alarm = in;
    }

    /**
     * Returns the task recurrence pattern if any.
     */
    public RecurrencePattern getRecurrencePattern() {
        return this._recurrence;
    }

    /**
     * Set the task recurrence pattern.
     */
    public void setRecurrencePattern(RecurrencePattern pattern) {
        this._recurrence = pattern;
    }

    /**
     * Get the recurring modifier
     */
    public String getRecurrenceModifier() {
        return _modifier;
    }

    /**
     * Set the recurring modifier
     */
    public void setRecurrenceModifier(String in) {
        this._modifier = in;
    }

    /**
     * Returns the task organizer.
     */
    public Organizer getOrganizer() {
        return this._organizer;
    }

    /**
     * Returns the task due date.
     */
    public DateTime getDueDate() {
        return _dueDate;
    }

    /**
     * Sets the task due and start dates.
     */
    public void setDefaultDates(DateTime dueDate) {
        this._dueDate = dueDate;
        // The start date gets its own clone so the two fields never share one mutable DateTime;
        // dueDate must not be null or clone throws.
        this._startDate = (DateTime) dueDate.clone();
    }

    /**
     * No execute contexts are supported by this model.
     * 
     * @exception ModelControlException always
     */
    public Object execute(ModelExecutionContext context) throws ModelControlException {
        // Any execute call fails, wrapped as a UWCModelControlException around an
        // InvalidContextException.
        throw new UWCModelControlException(new InvalidContextException("Cuurently TasksModel doesn't support any Execute Contexts"));
    }

    /**
     * Loads the task or the task defaults into the model, depending on the
     * operation name of the given context.
     * 
     * @param context the context information about this execution
     * 
     * @return always null
     * 
     * @exception ModelControlException if the task data couldn't be loaded
     */
    public Object retrieve(ModelExecutionContext context) throws ModelControlException {
        // Get operation name from Context
        String contextOperationName = null;
        // With no context the model assumes a plain task load.
        if(null != context) {
            contextOperationName = context.getOperationName();
        } else {
            contextOperationName = CalendarExecutionModelContext.LOAD_TODO_CONTEXT;
        }

        // Operation names other than the two load contexts are ignored, and the method returns
        // null without touching any field.
        if(contextOperationName.equals(CalendarExecutionModelContext.LOAD_TODO_CONTEXT)) {
            try {
                loadTask();
            } catch (UWCException ex) {
                // Only the reason is carried over here, while the defaults branch below also
                // passes the exception details.
                UWCUtils.printStackTrace(ex);
                throw new UWCModelControlException(ex.getReason());
            }
        } else if(contextOperationName.equals(CalendarExecutionModelContext.LOAD_TODO_DEFAULTS_CONTEXT)) {
            try {
                loadTaskDefaults();
            } catch (UWCException ex) {
                UWCUtils.printStackTrace(ex);
                throw new UWCModelControlException(ex.getReason(), ex.getDetails());
            }
        }
        return null;
    }

    /**
     * Adds, modifies, updates or deletes the task in the store, depending on
     * the operation name of the given context.
     * 
     * @param context the context information about this execution
     * 
     * @return always null
     * 
     * @exception ModelControlException if the store operation fails
     */    
    public Object insert(ModelExecutionContext context) throws ModelControlException {
        // Get operation name from Context
        String contextOperationName = null;
        // With no context the model assumes a new task is being added.
        if(null != context) {
            contextOperationName = context.getOperationName();
        } else {
            contextOperationName = CalendarExecutionModelContext.ADD_TODO_CONTEXT;
        }

        // Each branch wraps a UWCException into a UWCModelControlException carrying only its
        // reason; an unknown operation name does nothing.
        if(contextOperationName.equals(CalendarExecutionModelContext.ADD_TODO_CONTEXT)) {
            try {
                addTask();
            } catch (UWCException exp) {
                throw new UWCModelControlException(exp.getReason());
            }
        } else if(contextOperationName.equals(CalendarExecutionModelContext.MODIFY_TODO_CONTEXT)) {
            try {
                // Modification uses the stored _modifier and is never forced from here.
                modifyTask(_modifier, false);
            } catch (UWCException exp) {
                throw new UWCModelControlException(exp.getReason());
            }
        } else if(contextOperationName.equals(CalendarExecutionModelContext.UPDATE_TODO_CONTEXT)) {
            try {
                updateTask();
            } catch (UWCException exp) {
                throw new UWCModelControlException(exp.getReason());
            }
        } else if(contextOperationName.equals(CalendarExecutionModelContext.DELETE_TODO_CONTEXT)) {
            try {
                // Deletion likewise passes _modifier and a forced flag of false.
                deleteTask(_modifier, false);
            } catch (UWCException exp) {
                throw new UWCModelControlException(exp.getReason());
            }
        }
        return null;
    }
    

    // ///////////////////////////////////////////////////////////////////////////
    // Internal Method
    // //////////////////////////////////////////////////

    /**
     * Method that load task data into model.
     */
    private void loadTask() throws UWCException, ModelControlException {
        // Alarm, recurrence and organizer are cleared first so that a task lacking them does not
        // show values from a task loaded earlier into this model.
        try {
            _alarm = null;
            _recurrence = null;
            _organizer = null;
            DateTime dueDate = null;
            DateTime startDate = null;
            String startDay = null;
            String startMonth = null;
            String startYear = null;
            String dueDay = null;
            String dueMonth = null;
            String dueYear = null;
            String dueHour = null;
            String dueMinute = null;
            boolean dKey, sKey;
            TimeZone existingTimeZone = null;

            // load properties
            //
            if (null != _todoUid) {

                CalendarBaseModel calendarBaseModel = UWCUserHelper.getCalendarBaseModel(_reqCtx);
                if (null==calendarBaseModel) {
                    if(_log.isLoggable(Level.SEVERE)) {
                        _log.severe("Couldn't get CalendarBaseModel: Can't retrieve the task object for taskUID \"" + 
                                    _todoUid + "\"");
                    }
                    throw new UWCException(UWCException.CALENDAR_BASE_MODEL_INVALID);
                }

                if (null == _calId) {
                    if(_log.isLoggable(Level.SEVERE)) {
                        _log.severe("null Calid : Can't retrieve the task object for taskUID \"" + 
                                    _todoUid + "\"");
                    }
                    throw new UWCException(UWCException.INVALID_CALENDAR);
                }

                // The base model's calendar list is reset to just _calId so the fetch-by-ID looks
                // in this one calendar.
                calendarBaseModel.removeAllCalids();
                calendarBaseModel.addCalid(_calId);
                calendarBaseModel.setComponentUID(_todoUid);
                // The RID is passed only when one is known, narrowing the fetch to a single
                // occurrence.
                if(null != _todoRid) {
                    calendarBaseModel.setComponentRID(_todoRid);
                }
                calendarBaseModel.execute(new CalendarExecutionModelContext(CalendarExecutionModelContext.FETCH_TODO_BY_ID_CONTEXT));

                // get list of todos
                ArrayList todoList = calendarBaseModel.getAllTodos();
                existingTimeZone = calendarBaseModel.getTimeZone();

                if (null != todoList && todoList.size() > 0) {
                    _currentTodo = (VTodo) todoList.get(0);
                }
            }

            if (null == _currentTodo) {
                if(_log.isLoggable(Level.SEVERE)) {
                    _log.severe("Current Todo object is null: Can't load the todo data");
                }
                return;
            }

            // Retrieve due and start dates from task
            //
            dKey = _currentTodo.hasProperty("DUE");
            if (dKey) {
                dueDate = _currentTodo.getEnd();
            }

            sKey = _currentTodo.hasProperty("DTSTART");
            // The start date is read only when a DTSTART property is present; otherwise the start
            // fields are cleared below.
            if (sKey) {
                startDate = _currentTodo.getStart();
            }

            // Stays false when there is no due date, which makes the start date below fall back to
            // midnight.
            boolean isDueTime = false;     // No due time as yet

            // get user preferred time and date format
            String timeFormat = UWCUserHelper.getUserPrefModel(_reqCtx).getTimeFormat();
            String dateFormat = UWCUserHelper.getUserPrefModel(_reqCtx).getDateFormat();
            String dateDelim = UWCUserHelper.getUserPrefModel(_reqCtx).getDateDelimiter();

            // Extract date and time from duedate
            // And check for whether have time info also
            if ((null != dueDate) && dKey) {
                _dueDate = dueDate;
                // Date parts index the UWCConstants tables: month directly, day minus one, year
                // minus 2000. For day 15 of 2007 this picks dayValues[14] and yearValues[7]; a
                // year outside the table throws and is reported as LOAD_TASK_FAILED.
                dueMonth = UWCConstants.monthValues[dueDate.getMonth()];
                dueDay = UWCConstants.dayValues[dueDate.getDay() - 1];
                dueYear = UWCConstants.yearValues[dueDate.getYear() - 2000];
                // An all-day task gets no hour or minute, and its time is zeroed in place; since
                // _dueDate refers to the same object, the stored due date is changed as well.
                if (!_currentTodo.isAllDay()) {
                    isDueTime = true;
                    dueHour = UWCUtils.getHoursValue(dueDate, timeFormat);
                    dueMinute = UWCUtils.getMinutesValue(dueDate, timeFormat);
                } else {
                    isDueTime = false;
                    dueDate.setTime(0, 0, 0);
                }

            }

            // Extract date from start date
            //
            if ((null != startDate) && sKey) {
                // The start date is truncated to midnight whenever the due date has no time,
                // including when there is no due date at all, and the original start is recorded
                // after that truncation.
                if (!isDueTime) {
                    startDate.setTime(0, 0, 0);
                }
                // store original start date/time
                setValue(FIELD_ORIG_START_DATE, startDate.toISOString());
                startMonth = UWCConstants.monthValues[startDate.getMonth()];
                startDay = UWCConstants.dayValues[startDate.getDay() - 1];
                startYear = UWCConstants.yearValues[startDate.getYear() - 2000];
            }            
            
            // Update the View Data from model
            // Take title and calid
            //
            setValue(FIELD_TITLE, _currentTodo.getSummary());
            setValue(FIELD_CALID, _currentTodo.getCalID());

            // Update the View Data from model
            // Take the startdate properties
            // 
            if (sKey) {
                setValue(FIELD_START_DATE_MONTH, startMonth);
                setValue(FIELD_START_DATE_DAY, startDay);
                setValue(FIELD_START_DATE_YEAR, startYear);
                setValue(FIELD_DISPLAYABLE_START_DATE, UWCUtils.getDisplayableDate(_reqCtx, startDate, dateFormat, dateDelim));
            } else {
                setValue(FIELD_START_DATE_MONTH, null);
                setValue(FIELD_START_DATE_DAY, null);
                setValue(FIELD_START_DATE_YEAR, null);
                setValue(FIELD_DISPLAYABLE_START_DATE, null);                
            }
            // Update the View Data from model
            // Take the duedate properties along with time
            //
            if (dKey) {
                // The original due date recorded after this block is the possibly truncated value,
                // matching the midnight form that makeTask rebuilds for tasks without a due time.
                setValue(FIELD_DUE_DATE_MONTH, dueMonth);
                setValue(FIELD_DUE_DATE_DAY, dueDay);
                setValue(FIELD_DUE_DATE_YEAR, dueYear);  
                setValue(FIELD_NO_DUE_DATE, "false"); 
                setValue(FIELD_DISPLAYABLE_DUE_DATE, UWCUtils.getDisplayableDate(_reqCtx, dueDate, dateFormat, dateDelim));
                // The due hour and minute strings are produced in the user's time format by
                // UWCUtils, and the displayable time uses the same format.
                if (isDueTime) {
                    setValue(FIELD_DUE_TIME_HOUR, dueHour);
                    setValue(FIELD_DUE_TIME_MINUTE, dueMinute);
                    setValue(FIELD_NO_DUE_TIME, "false");
                    setValue(FIELD_DISPLAYABLE_DUE_TIME, UWCUtils.getDisplayableTime(_reqCtx, dueDate, timeFormat));
                } else {
                    setValue(FIELD_DUE_TIME_HOUR, null);
                    setValue(FIELD_DUE_TIME_MINUTE, null);
                    setValue(FIELD_NO_DUE_TIME, "true");
                    setValue(FIELD_DISPLAYABLE_DUE_TIME, null);
                }
                // store the original duedate
                setValue(FIELD_ORIG_DUE_DATE, dueDate.toISOString());
            } else {
                // Without a due date, both no-due flags become "true" and every due part is
                // cleared, so makeTask later skips due-date validation entirely.
                setValue(FIELD_NO_DUE_DATE, "true"); 
                setValue(FIELD_NO_DUE_TIME, "true");
                setValue(FIELD_DUE_DATE_MONTH, null);
                setValue(FIELD_DUE_DATE_DAY, null);
                setValue(FIELD_DUE_DATE_YEAR, null);
                setValue(FIELD_DUE_TIME_HOUR, null);
                setValue(FIELD_DUE_TIME_MINUTE, null); 
                setValue(FIELD_DISPLAYABLE_DUE_DATE, null);
                setValue(FIELD_DISPLAYABLE_DUE_TIME, null);
            }

            // Set category
            //
            String[] categories = _currentTodo.getCategories();
            if (null == categories) {
                categories = new String[] { "Other" };
            }
            setValues(FIELD_CATEGORY, categories);

            // Set privacy
            //
            setValue(FIELD_PRIVACY, _currentTodo.getClassification());

            // Set location
            //
            setValue(FIELD_LOCATION, _currentTodo.getLocation());

            // Set description
            //
            setValue(FIELD_DESCRIPTION, _currentTodo.getDescription());

            // Set task uid
            //
            setValue(FIELD_TASK_UID, _currentTodo.getID());
            // Set task rid
            //
            DateTime taskRid = _currentTodo.getRecurrenceID();
            if( null != taskRid) {
                // The RID is kept as ISO 8601 text; the make methods later turn it back into a
                // DateTime through setTaskRecurrenceID.
                setValue(FIELD_TASK_RID, taskRid.toISO8601());
            } else {
                setValue(FIELD_TASK_RID, null);
            }

            // Set percent
            //
            setValue(FIELD_PERCENT, Integer.toString(_currentTodo.getPercent()));

            // Set priority
            int pkey = this.getPriorityFromMap(_currentTodo.getPriority());
            // The stored priority is collapsed by getPriorityFromMap, so 3 shows as 1, 7 as 9 and
            // 0 as 5.
            setValue(FIELD_PRIORITY, Integer.toString(pkey));

            // Set the alarm
            //
            VAlarm[] alarmList = _currentTodo.getAlarmComponents();
            if (null != alarmList) {
                // Only the first alarm is kept; it is reattached on save by makeTask.
                _alarm = alarmList[0];
            }
            
            // Set the recurrence pattern
            //
            RecurrencePattern[] rpattern = _currentTodo.getRecurrenceRules();
            if (null != rpattern) {
                // Only the first recurrence rule is kept, and its RFC 2445 text becomes the
                // original that makeTask compares against.
                _recurrence = rpattern[0];
                // store original RRULE
                setValue(FIELD_ORIG_RRULE, _recurrence.toRFC2445());
            }
            
            // set the isRecurring properties
            setValue(FIELD_IS_RECURRING, (_currentTodo.isRecurring() ? "true" :"false"));
            // set the HasAlarm properties
            setValue(FIELD_HAS_ALARM, (_currentTodo.hasAlarm() ? "true" :"false"));
            // set the IsPublic properties
            setValue(FIELD_IS_PUBLIC, (_currentTodo.isPublic() ? "true" :"false"));
            
            // Store the user timezone info
            setValue(FIELD_TIME_ZONE, (null == existingTimeZone ? null : existingTimeZone.getID()));

            // Set organizer
            //
            _organizer = _currentTodo.getOrganizer();
            String organizerCN = null;
            if (null != _organizer) {
                organizerCN = _organizer.getCommonName();
                if (null == organizerCN) {
                    organizerCN = _organizer.getValue();
                }
            }
            setValue(FIELD_ORGANIZER, organizerCN);

            // The detailed dump runs only at FINEST, and it casts to SOCSTodo, so it is reached
            // only with that logging level enabled.
            if(_log.isLoggable(Level.FINEST)) {
                _log.finest("loadTask: todo _calId: " + _calId);
                _log.finest("loadTask: todo FIELD_CALID: " + (String)getValue(FIELD_CALID));
                _log.finest("loadTask: dump todo \n: " + ((SOCSTodo)_currentTodo).toRFC2445());
                dumpValues();
            }
        } catch (UWCException exp) {
            // A UWCException is rethrown unchanged so its own reason reaches retrieve; any other
            // failure, such as an index outside a date table, becomes LOAD_TASK_FAILED below.
            if(_log.isLoggable(Level.SEVERE)) {
                _log.severe("Error while loading the task, Couldn't load the task.  Reason: " + exp.getMessage());
            }
            throw exp;
        } catch (Exception ex) {
            if(_log.isLoggable(Level.SEVERE)) {
                _log.severe("Error while loading the task, Couldn't load the task.  Reason: " + ex.getMessage());
            }
            throw new UWCException(UWCException.LOAD_TASK_FAILED);
        }
    }
    
    /**
     * Has an empty body, so the call from loadTask at FINEST adds nothing beyond the log lines
     * before it.
     */
    public void dumpValues() {
    }
    /**
     * Method that load the user default values into the model.
     */
    private void loadTaskDefaults() throws UWCException, ModelControlException {
        try {
            UWCUserHelper.getCalendarBaseModel(_reqCtx);

            // get user preferred time and date format
            String timeFormat = UWCUserHelper.getUserPrefModel(_reqCtx).getTimeFormat();
            String dateFormat = UWCUserHelper.getUserPrefModel(_reqCtx).getDateFormat();
            String dateDelim = UWCUserHelper.getUserPrefModel(_reqCtx).getDateDelimiter();
            // The default category comes from the calendar preferences, separate from the date and
            // time formats above.
            String defaultCategory = UWCUserHelper.getCalUserPrefModel(_reqCtx).getDefaultCategory();

            // Defaults ask for GMT when FIELD_TIME_ZONE is blank, whereas the write paths accept a
            // null zone instead.
            TimeZone existingTimeZone = getTaskTimeZone(true);

            // Dates from setDefaultDates take priority; only a missing one is created fresh in the
            // task time zone.
            if(_dueDate == null) {
                _dueDate = new DateTime(existingTimeZone);
            }            
            if(_startDate == null) {
                _startDate = new DateTime(existingTimeZone);
            }

            DateTime startDate = null;
            DateTime dueDate = null;
            String startDay = null;
            String startMonth = null;
            String startYear =  null;
            
            String dueDay = null;
            String dueMonth = null;
            String dueYear = null;
            String dueHour = null;
            String dueMinute = null;
            startDate = _startDate;
            
            // The same table indexing as in loadTask applies, so the default start year must also
            // fall within yearValues.
            startMonth  = UWCConstants.monthValues[startDate.getMonth()];
            startDay = UWCConstants.dayValues[startDate.getDay() - 1];
            startYear = UWCConstants.yearValues[startDate.getYear() - 2000];

            setValue(FIELD_START_DATE_MONTH, startMonth);
            setValue(FIELD_START_DATE_DAY, startDay);
            setValue(FIELD_START_DATE_YEAR, startYear);
            setValue(FIELD_DISPLAYABLE_START_DATE, UWCUtils.getDisplayableDate(_reqCtx, _dueDate, dateFormat, dateDelim));

            dueDate = _dueDate;
            dueMonth = UWCConstants.monthValues[dueDate.getMonth()];
            dueDay = UWCConstants.dayValues[dueDate.getDay() - 1];
            dueYear = UWCConstants.yearValues[dueDate.getYear() - 2000];

            setValue(FIELD_DUE_DATE_MONTH, dueMonth);
            setValue(FIELD_DUE_DATE_DAY, dueDay);
            setValue(FIELD_DUE_DATE_YEAR, dueYear);
            setValue(FIELD_NO_DUE_DATE, "false"); 
            setValue(FIELD_DISPLAYABLE_DUE_DATE, UWCUtils.getDisplayableDate(_reqCtx, _dueDate, dateFormat, dateDelim));
            // Defaults always offer a due date and a due time, unlike a loaded task, which may
            // have neither.
            setValue(FIELD_NO_DUE_TIME, "false"); 
            DateTime taskDate = (DateTime)dueDate.clone();
            // Hour and minute are taken from a clone of the due date in the user's time format,
            // leaving _dueDate itself as passed to the helpers only through the copy.
            dueHour = UWCUtils.getHoursValue(taskDate, timeFormat);
            dueMinute = UWCUtils.getMinutesValue(taskDate, timeFormat);
            setValue(FIELD_DUE_TIME_HOUR, dueHour);
            setValue(FIELD_DUE_TIME_MINUTE, dueMinute);
            setValue(FIELD_NO_DUE_TIME, "false");
            setValue(FIELD_DISPLAYABLE_DUE_TIME, UWCUtils.getDisplayableTime(_reqCtx, taskDate, timeFormat));
            

            String taskProp = null;

            // Privacy defaults to PRIVATE.
            taskProp = "PRIVATE";
            // New tasks default to PRIVATE, matching the fallback makeTask applies to unknown
            // privacy values.
            setValue(FIELD_PRIVACY, taskProp);

            // Percent defaults to 0.
            taskProp = "0";
            setValue(FIELD_PERCENT, taskProp);

            // A null priority is read by makeTask as -1, so no priority is written for a new task
            // unless the form supplies one.
            setValue(FIELD_PRIORITY, null);

            setValue(FIELD_TITLE, null);

            setValue(FIELD_DESCRIPTION, null);

            setValue(FIELD_LOCATION, null);

            taskProp = defaultCategory;
            // The category default is a single string from the preferences, not an array.
            setValue(FIELD_CATEGORY, taskProp);

            // Set rid
            setValue(FIELD_TASK_RID, null);
            
            // set the isRecurring properties
            setValue(FIELD_IS_RECURRING, "false");
            // set the HasAlarm properties
            setValue(FIELD_HAS_ALARM, "false");
            // set the IsPublic properties
            setValue(FIELD_IS_PUBLIC, "false");
            
            // Recurrence and alarm are cleared so a new task does not inherit them from earlier
            // use of this model.
            _recurrence = null;

            _alarm = null;

        } catch (Exception ex) {
            // failures while loading defaults are logged and reported as UWCException(63)
            if(_log.isLoggable(Level.SEVERE)) {
                _log.severe("Error while loading the task defaults.  Reason: " + ex.getMessage());
            }
            throw new UWCException(UWCException.LOAD_TASK_FAILED);
        }
    }
    
    
    /**
     * Method that add a new Todo to store.
     */
    private void addTask() throws UWCException {
        CalendarBaseModel calendarBaseModel = UWCUserHelper.getCalendarBaseModel(_reqCtx);
        if (null == calendarBaseModel) {
            if(_log.isLoggable(Level.SEVERE)) {
                _log.severe("addTask(): Couldn't get CalendarBaseModel: Can't add the task");
            }
            throw new UWCException(UWCException.CALENDAR_BASE_MODEL_INVALID);
        }
        // makeTask(true) has to run first: it builds the new _currentTodo that is then sent to the
        // store, and it skips UID and RID handling for an addition.
        makeTask(true);

        // Passing false yields a null zone when FIELD_TIME_ZONE is blank, and the base model
        // receives that null as is.
        TimeZone existingTimeZone = getTaskTimeZone(false);
        calendarBaseModel.setTimeZone(existingTimeZone);
        calendarBaseModel.removeAllCalids();
        // The target calendar comes from the submitted FIELD_CALID, not from _calId.
        calendarBaseModel.addCalid(((String)getValue(FIELD_CALID)));
        calendarBaseModel.addTodo(_currentTodo ,false);
    }
    
    /**
     * Method that modify the Todo.
     */
    private void modifyTask(String modifier, boolean forced) throws UWCException {
        CalendarBaseModel calendarBaseModel = UWCUserHelper.getCalendarBaseModel(_reqCtx);
        if (null == calendarBaseModel) {
            if(_log.isLoggable(Level.SEVERE)) {
                _log.severe("modifyTask(): Couldn't get CalendarBaseModel: Can't modify the task");
            }
            throw new UWCException(UWCException.CALENDAR_BASE_MODEL_INVALID);
        }
        makeTask(false);


        // flag which properties have changed
        ((SOCSTodo)_currentTodo).setAlarmChange(true);
        ((SOCSTodo)_currentTodo).setAttendeeChange(false);
        ((SOCSTodo)_currentTodo).setAttachmentChange(false);
        ((SOCSTodo)_currentTodo).setCategoryChange(true);
        ((SOCSTodo)_currentTodo).setContactChange(false);
        ((SOCSTodo)_currentTodo).setDescriptionChange(true);
        ((SOCSTodo)_currentTodo).setExceptionDateChange(false);
        ((SOCSTodo)_currentTodo).setExceptionRuleChange(false);
        ((SOCSTodo)_currentTodo).setLocationChange(true);
        ((SOCSTodo)_currentTodo).setRecurrenceDateChange(false);        
        ((SOCSTodo)_currentTodo).setRelatedToChange(false);
        ((SOCSTodo)_currentTodo).setResourceChange(false);
        ((SOCSTodo)_currentTodo).setSummaryChange(true);
        ((SOCSTodo)_currentTodo).setUrlChange(false);
        
        // With the flags above, alarm, category, description, location and summary are always
        // marked as changed, while the due date and recurrence rule flags come from makeTask only
        // when those values differ from the originals.
        TimeZone existingTimeZone = getTaskTimeZone(false);
        
        calendarBaseModel.setTimeZone(existingTimeZone);
        calendarBaseModel.removeAllCalids();
        calendarBaseModel.addCalid(((String)getValue(FIELD_CALID)));

        // The forced parameter is not passed on; the store call always uses false.
        calendarBaseModel.modifyTodo(_currentTodo, modifier ,false);
    }
    
    
    /**
     * Method that update todo with new status.
     */
    private void updateTask() throws UWCException {
        CalendarBaseModel calendarBaseModel = UWCUserHelper.getCalendarBaseModel(_reqCtx);
        if (null == calendarBaseModel) {
            if(_log.isLoggable(Level.SEVERE)) {
                _log.severe("Couldn't get CalendarBaseModel:Can't update the task");
            }
            throw new UWCException(UWCException.CALENDAR_BASE_MODEL_INVALID);
        }

        makeTaskToUpdateStatus();

        // only the status changes, no other property is flagged
        ((SOCSTodo)_currentTodo).setAlarmChange(false);
        ((SOCSTodo)_currentTodo).setAttendeeChange(false);
        ((SOCSTodo)_currentTodo).setAttachmentChange(false);
        ((SOCSTodo)_currentTodo).setCategoryChange(false);
        ((SOCSTodo)_currentTodo).setContactChange(false);
        ((SOCSTodo)_currentTodo).setDescriptionChange(false);
        ((SOCSTodo)_currentTodo).setExceptionDateChange(false);
        ((SOCSTodo)_currentTodo).setExceptionRuleChange(false);
        ((SOCSTodo)_currentTodo).setLocationChange(false);
        ((SOCSTodo)_currentTodo).setRecurrenceDateChange(false);        
        ((SOCSTodo)_currentTodo).setRecurrenceRuleChange(false);        
        ((SOCSTodo)_currentTodo).setRelatedToChange(false);
        ((SOCSTodo)_currentTodo).setResourceChange(false);
        ((SOCSTodo)_currentTodo).setSummaryChange(false);
        ((SOCSTodo)_currentTodo).setUrlChange(false);

        // A blank time-zone field yields null here, which is handed straight to the base model.
        TimeZone existingTimeZone = getTaskTimeZone(false);

        calendarBaseModel.setTimeZone(existingTimeZone);

        // The explicitly set _calId wins; otherwise the calendar comes from the form's
        // FIELD_CALID.
        if (_calId != null) {
            calendarBaseModel.removeAllCalids();
            calendarBaseModel.addCalid(_calId); 
        }else {
            calendarBaseModel.removeAllCalids();
            calendarBaseModel.addCalid(((String)getValue(FIELD_CALID)));        
        }

        // The status update goes through modifyTodo with the stored _modifier, with every property
        // flag above cleared.
        calendarBaseModel.modifyTodo(_currentTodo, _modifier, false);
    }
        
    /**
     * Method that delete todo with given uid.
     */
    private void deleteTask(String modifier, boolean forced) throws UWCException {
        CalendarBaseModel calendarBaseModel = UWCUserHelper.getCalendarBaseModel(_reqCtx);
        if (null == calendarBaseModel) {
            if(_log.isLoggable(Level.SEVERE)) {
                _log.severe("deleteTask(): Couldn't get CalendarBaseModel: Can't delete the task");
            }
            throw new UWCException(UWCException.CALENDAR_BASE_MODEL_INVALID);
        }
        makeTaskToDelete();

        TimeZone existingTimeZone = getTaskTimeZone(false);

        calendarBaseModel.setTimeZone(existingTimeZone);
        // Same calendar choice as updateTask: _calId first, then FIELD_CALID.
        if (_calId != null) {
            calendarBaseModel.removeAllCalids();
            calendarBaseModel.addCalid(_calId); 
        }else {
            calendarBaseModel.removeAllCalids();
            calendarBaseModel.addCalid(((String)getValue(FIELD_CALID)));        
        }
        // The caller's modifier and forced flag pass straight through; insert always supplies
        // _modifier and false.
        calendarBaseModel.deleteTodo(_currentTodo, modifier, forced);
    }
    
    
    /**
     * Method that construct Todo from model values.
     */
    private void makeTask(boolean isAddition) throws UWCException {
        try {
            boolean isValidDueDate = true;
            boolean isValidDueTime = true;

            CalendarStore calstore = UWCUserHelper.getCalStore(_reqCtx, false);
            if (null == calstore) {
                if(_log.isLoggable(Level.SEVERE)) {
                    _log.severe("Couldn't get CalendarStore object: Couldn't prepare the todo");
                }
                throw new Exception("Couldn't prepare the todo");
            }

            _currentTodo = calstore.openCalendar().createTodo();

            if (null == _currentTodo) {
                if(_log.isLoggable(Level.SEVERE)) {
                    _log.severe("Couldn't get Todo object: Couldn't prepare the task");
                }
                throw new Exception("Couldn't prepare the task");
            }
            // Get all relevant form fields and build Todo propertes
            //

            String sText = null;
            DateTime dueDate = null;

            // Only a case-insensitive "true" clears these flags; null or any other text keeps the
            // due date and due time required.
            sText = (String)getValue(FIELD_NO_DUE_DATE);
            if ("true".equalsIgnoreCase(sText)) {
                isValidDueDate = false;
            }

            sText = (String)getValue(FIELD_NO_DUE_TIME);
            if ("true".equalsIgnoreCase(sText)) {
                isValidDueTime = false;
            }
            
            
            // With a blank time-zone field this is null, and the start date is then built with the
            // no-argument DateTime constructor.
            TimeZone existingTimeZone = getTaskTimeZone(false);

            //Validate start date
            String strDay = (String)getValue(FIELD_START_DATE_MONTH);
            String strMon = (String)getValue(FIELD_START_DATE_DAY);
            String strYear = (String)getValue(FIELD_START_DATE_YEAR);
            // The lookup yields -1 for a string not in its table; for the month, the returned
            // position itself is what setDate receives.
            int dkMon = UWCUtils.isStringContainedInStringArray(strDay, UWCConstants.monthValues);
            int dkDay = UWCUtils.isStringContainedInStringArray(strMon, UWCConstants.dayValues);
            int dkYear = UWCUtils.isStringContainedInStringArray(strYear, UWCConstants.yearValues);
            
            // Month is must
            if(-1 == dkMon) {
                throw new IllegalArgumentException("Invalid task start date: Month value component [" + dkMon + "] is invalid");
            }

            // Day is must
            if(-1 == dkDay) {
                throw new IllegalArgumentException("Invalid task start date: Day value component [" + dkDay + "] is invalid");
            }

            // year is must
            if(-1 == dkYear) {
                throw new IllegalArgumentException("Invalid task start date: Year value component [" + dkYear + "] is invalid");
            }
            
            // mNow is the day of month and cYear the year, parsed from the validated strings; day
            // "15" and year "2007" give setDate(2007, dkMon, 15).
            int mNow = Integer.parseInt(strMon);
            int cYear = Integer.parseInt(strYear);
                        
            DateTime startDate = null;
            if(null == existingTimeZone) {
                startDate = new DateTime();
            } else {
                startDate = new DateTime(existingTimeZone);            
            }
            // The start date always lands at midnight, whatever time the original start had.
            startDate.setDate(cYear, dkMon, mNow);
            startDate.setTime(0, 0, 0);


            //Validate due date
            if(isValidDueDate) {
                strDay = (String)getValue(FIELD_DUE_DATE_MONTH);
                strMon = (String)getValue(FIELD_DUE_DATE_DAY);
                strYear = (String)getValue(FIELD_DUE_DATE_YEAR);
                dkMon = UWCUtils.isStringContainedInStringArray(strDay, UWCConstants.monthValues);
                dkDay = UWCUtils.isStringContainedInStringArray(strMon, UWCConstants.dayValues);
                dkYear = UWCUtils.isStringContainedInStringArray(strYear, UWCConstants.yearValues);
                
                // Month is must
                if(-1 == dkMon) {
                    throw new IllegalArgumentException("Invalid task due date: Month value component [" + dkMon + "] is invalid");
                }
                
                // Day is must
                if(-1 == dkDay) {
                    throw new IllegalArgumentException("Invalid task due date: Day value component [" + dkDay + "] is invalid");
                }
                
                // year is must
                if(-1 == dkYear) {
                    throw new IllegalArgumentException("Invalid task due date: Year value component [" + dkYear + "] is invalid");
                }
                
                // The same strDay and strMon variables now hold the due month and day strings.
                mNow = Integer.parseInt(strMon);
                cYear = Integer.parseInt(strYear);
                
                if(isValidDueTime) {
                    // Hour is must
                    //
                    strDay = (String)getValue(FIELD_DUE_TIME_HOUR);
                    // Hour and minute must parse as integers; a NumberFormatException is caught
                    // below and reported as MAKE_TASK_FAILED.
                    int dkHr = Integer.parseInt(strDay);
                    // Minute is must
                    //
                    strMon = (String)getValue(FIELD_DUE_TIME_MINUTE);
                    int dkMn = Integer.parseInt(strMon);

                    // Limit range check: from 0 to 23
                    if(0 > dkHr && 23 < dkHr) {
                        throw new IllegalArgumentException("Invalid task due date: Hours value component [" + dkHr + "] is invalid");
                    }
                    
                    // Minutes of 60 or more carry into the hour: hour 10 with 90 minutes becomes
                    // 11:30.
                    if(dkMn >= 60 ) {
                        dkHr += (dkMn/60);
                        dkMn = (dkMn%60);
                    }
                    
                    if(null == existingTimeZone) {
                        dueDate = new DateTime();
                    } else {
                        dueDate = new DateTime(existingTimeZone);
                    }
                    dueDate.setDate(cYear, dkMon, mNow);
                    dueDate.setTime(dkHr, dkMn, 0);
                } else {
                    dueDate = new DateTime(existingTimeZone);
                    dueDate.setDate(cYear, dkMon, mNow);
                    dueDate.setTime(0, 0, 0);
                }
            }

            // Handle task properties
            // Set the privacy level
            String sPrivacy =  (String)getValue(FIELD_PRIVACY);

            // Null or unknown privacy values all fall back to PRIVATE, so sPrivacy is never null
            // afterwards.
            if (false == "PUBLIC".equalsIgnoreCase(sPrivacy) &&
                false == "PRIVATE".equalsIgnoreCase(sPrivacy) &&
                false == "CONFIDENTIAL".equalsIgnoreCase(sPrivacy)) {
                sPrivacy = "PRIVATE";
            }

            // Get title, category, location, description, percent and priority
            String sTitle = (String)getValue(FIELD_TITLE);
            // Categories are read as a multi-valued field and converted to a string array by
            // UWCUtils.
            String[] sCategory =  UWCUtils.getStringArray(getValues(FIELD_CATEGORY));
            String sLocation = (String)getValue(FIELD_LOCATION);
            String sDescription = (String)getValue(FIELD_DESCRIPTION);
            String sPercent = (String)getValue(FIELD_PERCENT);
            String spKey = (String)getValue(FIELD_PRIORITY);

            // set the uid
            if(false == isAddition ) {
                // Modifications need the task identity: _todoUid first, else the form's
                // FIELD_TASK_UID; with neither, the save fails as MAKE_TASK_FAILED.
                String taskUid = null;   // get object uid

                if(_todoUid != null) {
                    taskUid = _todoUid;
                }
                else {
                    taskUid = (String)getValue(FIELD_TASK_UID);
                }

                if(null == taskUid) {
                    if(_log.isLoggable(Level.SEVERE)) {
                        _log.severe("Couldn't get task UID: Couldn't prepare the task");
                    }
                    throw new Exception("Couldn't modify the task");                    
                }
                _currentTodo.setID(taskUid);               

                // set the recurrence id
                // during the time of modification
                String ridAsString = null;
                if(_todoRid != null) {
                    ridAsString = _todoRid;
                }
                // no recurrence id is set when the modifier is THIS_AND_ALL
                if(!_modifier.equals("THIS_AND_ALL")) {
                    // The form RID is consulted only when _todoRid is null, and a blank string
                    // becomes null so that setTaskRecurrenceID adds no property.
                    if(null == ridAsString) {
                        ridAsString = (String)getValue(FIELD_TASK_RID);
                    }
                    
                    // send this as null to SOCSTodo 
                    if(null != ridAsString && ridAsString.trim().length() == 0) {
                        ridAsString = null;
                    }
                    
                    setTaskRecurrenceID(_currentTodo, ridAsString);
                }
            } 
            
            // validate UNTIL date against DTSTART
            if(null != startDate && null != _recurrence) {
                // A rule whose UNTIL date falls before the start day fails with its own error,
                // e.g. UNTIL on the 10th with the start on the 12th; this UWCException is rethrown
                // unchanged.
                DateTime until = _recurrence.getUntilDate();
                if(null != until && until.before(startDate)) {
                    throw new UWCException(UWCException.RECURRENCE_UNTIL_DATE_IS_BEFORE_COMPONENT_START_DATE);                    
                }
            }

            // check whether the start date has changed
            String origStartDate = (String)getValue(FIELD_ORIG_START_DATE);
            // An addition always counts as a start change; for a modification, a missing original
            // or one whose ISO text differs from the rebuilt midnight start does.
            String newStartDateString = startDate.toISOString();

            boolean startModified = false;

            if(isAddition && newStartDateString != null) {
                startModified = true;
            } else if(origStartDate == null) {
                startModified = true;
            } else if(origStartDate != null && !(origStartDate.equals(newStartDateString)) ){
                startModified = true;
            }
            
            boolean dueModified = false;            
            String origDueDateString = null;
            String newDueDateString = null;            
            
            origDueDateString = (String)getValue(FIELD_ORIG_DUE_DATE);

            if( isValidDueDate == true) {
                newDueDateString = dueDate.toISOString();

                if(origDueDateString == null) {
                    dueModified = true;
                    _currentTodo.setEnd(dueDate);
                } else if(origDueDateString != null && !(origDueDateString.equals(newDueDateString)) ){
                    dueModified = true;
                    // set the _currentTodo with new due date
                    _currentTodo.setEnd(dueDate);
                } 
            } 

            if(origDueDateString != null && newDueDateString == null) {
                dueModified = true;
            }

            // set the start date whenever the start or the due date has changed,
            // so the start/due pair is set during update op
            if(startModified || dueModified) {
                // setStart is called only when start or due changed, and a due change additionally
                // flags the due date for the store.
                _currentTodo.setStart(startDate);
                if( dueModified ){
                    ((SOCSTodo)_currentTodo).setDueDateChange(true);
                }
            }
            // The all-day flag follows NoDueTime alone, so a task with a due date but no due time
            // is saved as all-day.
            if (isValidDueTime == false) {
                _currentTodo.setAllDay(true);
            } else {
                _currentTodo.setAllDay(false);
            }

            int percent = -1;
            int priority = -1;
            // The percent string goes through getPercentValue before parsing; a null priority
            // field becomes -1, which leaves priority unset.
            percent =  Integer.parseInt(UWCUtils.getPercentValue(sPercent));
            priority =  
                (null == spKey ? -1 
                 : Integer.parseInt(spKey));


            if(null != sTitle) {
                _currentTodo.setSummary(sTitle);
            }
            if(null != sPrivacy) {
                _currentTodo.setClassification(sPrivacy);
            }
            
            if(null != sLocation) {
                _currentTodo.setLocation(sLocation);
            }

            // Set task description
            if(null != sDescription) {
                _currentTodo.setDescription(sDescription);
            }
            // Set task percent
            if(percent != -1) {
                _currentTodo.setPercent(percent);
            }
            // Set task priority
            if(priority != -1) {
                // The form priority is remapped as well, e.g. 3 becomes 1, 5 stays 5 and 8 becomes
                // 9.
                int intPriority = this.getPriorityFromMap(priority);
                _currentTodo.setPriority(intPriority);
            }
            
            // Add the categories to the todo
            if (null != sCategory) {
                for (int dk = 0; dk < sCategory.length; dk++) {
                    _currentTodo.addCategory(sCategory[dk]);
                }
            }

            // Take care of organizer properties
            //
            // - set organizer based on current user
            String cid  = (String)getValue(FIELD_CALID);
            
            // The organizer is the current user's name, or the calendar ID when no name is
            // available; language and directory DN are added only when known.
            String prop = UWCUserHelper.getUserName(_reqCtx);
            String lang = UWCUserHelper.getLanguage(_reqCtx);
            String userDN = UWCUserHelper.getUserDN(_reqCtx);
            if (null == prop) {
                prop = cid; // use calid as last resort
            }
            
            // - set organizer based on current user
            Organizer organizer = new Organizer(prop, cid);
            
            if (null != lang) {
                organizer.setLanguage(lang);
            }
            
            if (null != userDN) {
                organizer.setDir(userDN);
            }
            
            _currentTodo.setOrganizer(organizer);

            // handle the recurrence rule
            //
           
            String origRRule = (String)getValue(FIELD_ORIG_RRULE);
            // The rule is compared with the original as RFC 2445 text ignoring case; only a new or
            // changed rule is added and flagged, so an unchanged rule is not sent.
            if(null != this._recurrence) {

                String newRecur = this._recurrence.toRFC2445();

                boolean recurModified = false;

                if(null == origRRule) {
                    recurModified = true;
                } else if(origRRule != null && !(origRRule.equalsIgnoreCase(newRecur))) {
                    recurModified = true;
                } 

                if( recurModified == true) { // set the change flag
                    ((SOCSTodo)_currentTodo).setRecurrenceRuleChange(true);
                    _currentTodo.addRecurrenceRule(this._recurrence);
                }
            }

            // Dropping a rule that existed before flags a recurrence change without adding any
            // rule.
            if(origRRule != null && _recurrence == null) {
                ((SOCSTodo)_currentTodo).setRecurrenceRuleChange(true);
            } 

            // Set task method
            ((SOCSTodo)_currentTodo).setProperty(SOCSTodo.METHOD, "REQUEST");

            // set the alarm information
            if(null != _alarm) {
                // The alarm is attached whenever one is held, and modifyTask flags alarms as
                // changed in every case.
                _currentTodo.addAlarmComponent(_alarm);
            }

            if(_log.isLoggable(Level.FINEST)) {
                _log.finest("makeTask: todo _calId: " + _calId);
                _log.finest("makeTask: todo FIELD_CALID: " + (String)getValue(FIELD_CALID));
                _log.finest("makeTask: dump todo \n: " + ((SOCSTodo)_currentTodo).toRFC2445());
            }

        } catch (UWCException exp) {
            // A UWCException such as the UNTIL check is rethrown as is; anything else, including
            // invalid date parts and number format errors, becomes MAKE_TASK_FAILED.
            if(_log.isLoggable(Level.SEVERE)) {
                _log.severe("Error preparing the Todo, couldn't prepare todo. Reason: " + exp.getMessage());
            }
            throw exp;
        } catch (Exception exp) {
            if(_log.isLoggable(Level.SEVERE)) {
                _log.severe("Error preparing the Todo, couldn't prepare todo. Reason: " + exp);
            }
            throw new UWCException(UWCException.MAKE_TASK_FAILED);
        }
    }
    /**
     * Method that construct Todo for updating status(percent) of the todo .
     */ 
    private void makeTaskToUpdateStatus() throws UWCException  {
        // Identity and RID are resolved as in makeTask, except that the RID here is applied
        // regardless of the modifier.
        try {
            CalendarStore calstore = UWCUserHelper.getCalStore(_reqCtx, false);
            if (null == calstore) {
                if(_log.isLoggable(Level.SEVERE)) {
                    _log.severe("Couldn't get CalendarStore object: Couldn't prepare the todo");
                }
                throw new Exception("Couldn't prepare the task");
            }

            _currentTodo = calstore.openCalendar().createTodo();
            if (null == _currentTodo) {
                if(_log.isLoggable(Level.SEVERE)) {
                    _log.severe("Couldn't get Todo object: Couldn't prepare the task");
                }
                throw new Exception("Couldn't prepare the task");
            }
            // _todoUid takes precedence over the form's FIELD_TASK_UID; without either the update
            // fails as MAKE_TASK_FAILED.
            String taskUid = null;   // get object uid
            
            if(_todoUid != null) {
                taskUid = _todoUid;
            }
            else {
                taskUid = (String)getValue(FIELD_TASK_UID);
            }

            if(null == taskUid) {
                if(_log.isLoggable(Level.SEVERE)) {
                    _log.severe("Couldn't get todo UID: Couldn't prepare the task");
                }
                throw new Exception("Couldn't update the task");
            }
            _currentTodo.setID(taskUid);

            // set the rid while building up todo
            //
            String ridAsString = null;
            // _todoRid takes precedence; otherwise the form's FIELD_TASK_RID is used.
            if(_todoRid != null) {
                ridAsString = _todoRid;
            }
            else {
                ridAsString = (String)getValue(FIELD_TASK_RID);
            }

            // send this as null to SOCSTodo 
            if(null != ridAsString && ridAsString.trim().length() == 0) {
                ridAsString = null;
            }
            setTaskRecurrenceID(_currentTodo, ridAsString);

            int percent = -1;
            
            if(_percent != -1) {
                percent =  _percent;
            } else {
                String sPercent = (String)getValue(FIELD_PERCENT);
                if(sPercent != null) {
                    percent =  Integer.parseInt(UWCUtils.getPercentValue(sPercent));
                }
            }
            
            if(percent != -1) {
                _currentTodo.setPercent(percent);
            }



            if(_log.isLoggable(Level.FINEST)) {
                _log.finest("makeTaskToUpdateStatus: todo _calId: " + _calId);
                _log.finest("makeTaskToUpdateStatus: todo FIELD_CALID: " + (String)getValue(FIELD_CALID));
                _log.finest("makeTaskToUpdateStatus: dump todo \n: " + ((SOCSTodo)_currentTodo).toRFC2445());
            }
        } catch (UWCException ex) {
            // UWCExceptions keep their own reason; all other failures, including an unparsable
            // percent or RID, become MAKE_TASK_FAILED.
            if(_log.isLoggable(Level.SEVERE)) {
                _log.severe("Error preparing the task, couldn't prepare task. Reason: " + ex.getDetails());
            }
            
            throw ex;
        } catch (Exception ex) {
            if(_log.isLoggable(Level.SEVERE)) {
                _log.severe("Error preparing the task, couldn't prepare task. Reason: " + ex);
            }
            
            throw new UWCException(UWCException.MAKE_TASK_FAILED);
        }
    }
    
    
    /**
     * Method that construct Todo to delete .
     */
    private void makeTaskToDelete() throws UWCException  {
        // The same store lookup as the other make methods, logging at SEVERE without first
        // checking the level.
        try {
            CalendarStore calstore = UWCUserHelper.getCalStore(_reqCtx, false);
            if (null == calstore) {
                _log.severe("Couldn't get CalendarStore object: Couldn't prepare the task");
                throw new Exception(" Couldn't prepare task");
            }

            _currentTodo = calstore.openCalendar().createTodo();
            if (null == _currentTodo) {
                _log.severe("Can't get Todo object:Couldn't prepare the task");
                throw new Exception("Couldn't prepare task ");
            }

            // UID resolution matches the other make methods: _todoUid first, then the form field,
            // failing when both are null.
            String taskUid = null;   // get object uid
            if(_todoUid != null) {
                taskUid = _todoUid;
            }
            else {
                taskUid = (String)getValue(FIELD_TASK_UID);
            }

            if(null == taskUid) {
                _log.severe("Couldn't get Todo UID: Couldn't prepare the task");
                throw new Exception("Couldn't update task");
            }
            _currentTodo.setID(taskUid);

            // set the rid while building up todo
            //
            String ridAsString = null;

            // The RID is resolved as in makeTaskToUpdateStatus, so deleting one occurrence depends
            // on _todoRid or FIELD_TASK_RID being set.
            if(_todoRid != null) {
                ridAsString = _todoRid;
            }
            else {
                ridAsString = (String)getValue(FIELD_TASK_RID);
            }

            // send this as null to SOCSTodo 
            if(null != ridAsString && ridAsString.trim().length() == 0) {
                ridAsString = null;
            }
            setTaskRecurrenceID(_currentTodo, ridAsString);


            if(_log.isLoggable(Level.FINEST)) {
                _log.finest("makeTaskToDelete: todo _calId: " + _calId);
                _log.finest("makeTaskToDelete: todo FIELD_CALID: " + (String)getValue(FIELD_CALID));
                _log.finest("makeTaskToDelete: dump todo \n: " + ((SOCSTodo)_currentTodo).toRFC2445());
            }
        } catch (UWCException ex) {
            // Errors are logged and then rethrown or wrapped as MAKE_TASK_FAILED, the same as in
            // the other make methods.
            _log.severe("Error preparing the task, couldn't prepare Todo. Reason: " + ex.getDetails());
            throw ex;
        } catch (Exception ex) {
            _log.severe("Error preparing the task, couldn't prepare Todo. Reason: " + ex);
            throw new UWCException(UWCException.MAKE_TASK_FAILED);
        }
    }

    private void     setTaskRecurrenceID(VTodo vTodo, String ridString) throws ParseException {
        if(null == vTodo || null == ridString) {
            return;
        }

        DateTime rid = new DateTime(ridString);

        if(null != rid) {
            vTodo.setProperty("RECURRENCE-ID", rid);
        }
    }

    /**
     * Private method to get the timezone for current user.
     */
    private TimeZone getTaskTimeZone(boolean useDefaultTimezone) {
        // A missing or blank zone yields GMT when a default is requested and null otherwise; per
        // the JDK, TimeZone.getTimeZone also yields GMT for an ID it does not recognize.
        String timeZoneString = (String)getValue(FIELD_TIME_ZONE);
        
        // fix the timezone to GMT if caller has asked for the same and timezone is
        // itself either null or empty string
        if(null == timeZoneString || timeZoneString.trim().equals("")) {
            if(useDefaultTimezone) {
                timeZoneString = "GMT";
            } else {
                return null;
            }
        }
        TimeZone timeZone = TimeZone.getTimeZone(timeZoneString);
        return timeZone;
    }
    
   /**
    * Private method to get mapped priority.
    */    
    private int  getPriorityFromMap(int priority) {
        
        // Collapses the priority scale to three levels: 1 to 4 become 1, 6 to 9 become 9, and 0,
        // 5, anything above 9 or any negative value become 5. It is applied both when loading and
        // when saving, so a stored 3 is shown as 1 and saved back as 1.
        if(priority == 0 || priority == 5 || priority >9) {
            return 5;
        }
        if(priority>=1 && priority <=4) {
            return 1;
        }        
        if(priority>=6 && priority <=9) {
            return 9;
        } 

        return 5;
    }


}
