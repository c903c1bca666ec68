/*
 * Turns a list of calendar tasks into the rows of a retrieving model for a task list view. A
 * caller sets the date range or the date fields, the calendar ids, view context, category, search
 * text and sort criteria, then calls execute. That hands the settings to the per-user
 * CalendarBaseModel, which fetches or searches the tasks, and keeps the resulting task list and
 * calendar map in instance fields. A later call to retrieve reads that task list and writes one
 * model row per task, with display strings for priority, due date, percent, category, owner,
 * permissions and popup links. _tasks and _calendars are the state shared between the two steps,
 * so retrieve gives an empty model until execute or setTasks has supplied a list.
 */
package com.sun.uwc.calclient.model;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.InvalidContextException;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.ModelExecutionContext;
import com.meltatra.jato.model.RetrievingModel;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Organizer;
import com.sun.comclient.calendar.VTodo;
import com.sun.comclient.calendar.socs.SOCSCalendar;
import com.sun.comclient.calendar.socs.SOCSTodo;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.model.UWCModelControlException;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/** TasksListModel represents the task data as a list. It is the list
 * version of the TasksModel.
 *
 * Example of use:
 *
 *      TasksListModel model = new TasksListModel();
 *
 *      model.setTasks(tasks);     // of type VTodo ArrayList
 *      model.setCalendars(cals);  // HashMap of the calendars related to the
 *                                 // tasks. The key is the cal-id and the
 *                                 // value is a UWCCalendar.
 *
 *      model.addCalid(calid);
 *      model.setStartTime(new DateTime(startDateInUTC));
 *      model.setEndTime(new DateTime(endDateInUTC));
 *      model.setSelectedDate(new DateTime(selectedDateInUTC));
 *
 *      model.setCategory(category);
 *      model.setViewContext(context);
 *      model.setSearchText(searchText);
 *      model.setSortCriteria(criteria);
 *      model.setFirstDayOfWeek(firstDayOfWeek);
 *
 */

public class TasksListModel extends TasksModel
    implements
        RetrievingModel
{
    /**
     * Maps a calendar id to its UWCCalendar. fetchTasks fills it from the base model, and
     * writeTaskTileData reads it to find each task's relative calendar id and time zone.
     */
    private transient HashMap	_calendars	= null;
    /**
     * Tasks as VTodo objects, in the order the base model returned them after any sort. Each fetch
     * resets it to null first, and loadTasks reads it entry by entry.
     */
    private transient ArrayList	_tasks		= null;
    /**
     * Calendar ids to query. addCalid creates the list lazily, and each fetch copies it into the
     * base model, so null means the base model gets no ids from this model.
     */
    private transient ArrayList _calids 	= null;
    /**
     * Bounds of the queried range. When either is null at fetch time, it is derived from the other
     * or from the date fields and stored back here, so a second fetch reuses the derived value.
     */
    private transient DateTime  _start          = null;
    private transient DateTime  _end            = null;
    /**
     * Date shown in the date fields and used as the sort context date; _start takes its place when
     * it is null.
     */
    private transient DateTime  _selectedDate   = null;

    /**
     * Passed unchanged to the base model before each fetch.
     */
    private transient boolean	_anonymous	= false;
    /**
     * When true, fetchTasks searches by the search text and ignores the date range and the
     * category.
     */
    private transient boolean	_searchMode     = false;
    /**
     * When true, the base model sorts its tasks by the sort criteria field before they are copied
     * into _tasks.
     */
    private transient boolean	_taskSorting	= false;

    /**
     * Passed to UWCUtils.getContextStart whenever a range start has to be derived from a date.
     */
    private transient int   	_firstDayOfWeek = 1;

    private final static transient String CLASS_NAME =
        "TasksListModel";
    private static transient Logger _log = null;

    static {
        _log = UWCLogger.getLogger("uwc.common.model");
    }

    private transient String _methodTitle = null;

    // Sort criteria used by sortTheTasks
    public static final transient String SORT_CRITERIA_NO_SORTING =
        "NoSorting";
    /**
     * Each ascending constant leads to direction 1 and each descending one to direction 0 in
     * sortTheTasks. Matching ignores case, and a value that matches none, null included, leaves
     * the base model's order as it is.
     */
    public static final transient String SORT_CRITERIA_PRIORITY_ASCENDING =
        "PriorityAscending";
    public static final transient String SORT_CRITERIA_PRIORITY_DECENDING =
        "PriorityDescending";
    public static final transient String SORT_CRITERIA_TITLE_ASCENDING =
        "TitleAscending";
    public static final transient String SORT_CRITERIA_TITLE_DECENDING =
        "TitleDescending";
    public static final transient String SORT_CRITERIA_DUE_DATE_ASCENDING =
        "DueDateAscending";
    public static final transient String SORT_CRITERIA_DUE_DATE_DECENDING =
        "DueDateDescending";
    public static final transient String SORT_CRITERIA_PERCENT_STATUS_ASCENDING=
        "PercentStatusAscending";
    public static final transient String SORT_CRITERIA_PERCENT_STATUS_DECENDING=
        "PercentStatusDescending";
    public static final transient String SORT_CRITERIA_CATEGORY_ASCENDING =
        "CategoryAscending";
    public static final transient String SORT_CRITERIA_CATEGORY_DECENDING =
        "CategoryDescending";

    // Model field names
    public static final String FIELD_TIME_ZONE = "TimeZone";
    /**
     * Keys of view-wide values: fetchTasks and sortTheTasks read back the date fields, time zone,
     * search text, sort criteria, view context and category, so these must be set before execute.
     */
    public static final String FIELD_SEARCH_TEXT = "SearchText";
    public static final String FIELD_SORT_CRITERIA =
        "SortCriteria";
    public static final String FIELD_START_MONTH =
        "StartMonth";
    public static final String FIELD_START_DAY = "StartDay";
    public static final String FIELD_START_YEAR = "StartYear";
    public static final String FIELD_VIEW_CONTEXT =
        "ViewContext";
    public static final String FIELD_VIEW_CATEGORY =
        "ViewCategory";

    /**
     * Display values written by fetchTasks: the localized name of the view context and the
     * formatted span of the range.
     */
    public static final String FIELD_CONTEXT_NAME = "ContextText";
    public static final String FIELD_CONTEXT_DURATION = "ContextDuration";
    /**
     * ISO 8601 form of the displayed date, written by setDateInDateFields.
     */
    public static final String FIELD_SELECTED_DATE_IN_UTC = "SelectedDateInUTC";

    /**
     * From here on the keys are per row: writeTaskTileData writes them once for each row that
     * loadTasks appends.
     */
    public static final String FIELD_TASK_CALID  = "TaskCalID";
    public static final String FIELD_TASK_UID    = "TaskUID";
    public static final String FIELD_TASK_RID    = "TaskRID";
    public static final String FIELD_TASK_TIME_ZONE = "TaskTZN";

    public static final String FIELD_IS_TASK_SELECTED = "IsTaskSelected";
    public static final String FIELD_PRIORITY    = "Priority";
    public static final String FIELD_TITLE       = "Title";
    public static final String FIELD_VIEW_TASK_URL = "ViewTaskUrl";
    public static final String FIELD_OWNER_NAME  = "OwnerName";
    public static final String FIELD_CALENDAR_NAME = "CalendarName";
    public static final String FIELD_IS_CONFIDENTIAL = "IsConfidential";
    public static final String FIELD_IS_RECURRING = "IsRecurring";
    public static final String FIELD_IS_REMINDING  = "IsReminding";
    public static final String FIELD_IS_PUBLIC   = "IsPublic";

    /**
     * Per-row permission flags, each the string true or false, except that a confidential task
     * shows &nbsp; for writable.
     */
    public static final String FIELD_IS_EXTERNAL   = "IsExternal";
    public static final String FIELD_IS_WRITABLE   = "IsWritable";
    public static final String FIELD_CAN_DELETE    = "CanDelete";

    /**
     * Due date and time as display strings; a task without a due date gets a localized No Due Date
     * label and an empty time.
     */
    public static final String FIELD_DUE_DATE    = "DueDate";
    public static final String FIELD_DUE_TIME    = "DueTime";
    public static final String FIELD_PERCENT_STATUS = "PercentStatus";
    public static final String FIELD_PERCENT_STATUS_AS_TEXT =
        "PercentStatusAsText";
    /**
     * Receives the same rounded percent as FIELD_PERCENT_STATUS when the row is written.
     */
    public static final String FIELD_PREVIOUS_PERCENT_STATUS =
        "PreviousPercentStatus";
    public static final String FIELD_CATEGORY    = "Category";

    public static final String FIELD_EDIT_TASK_URL = "EditTaskUrl";

    /** Marks whether the current row is the last one
     */
    public static final String IS_LAST_ROW = "IsLastRow";


    public TasksListModel() {
        super();
    }

    /**
     * The locale string goes straight to the TasksModel constructor.
     */
    public TasksListModel(
        String locAsStr
    ) {
        super(locAsStr);
    }

    public ArrayList getTasks() {
        return _tasks;
    }

    /**
     * Replaces the list that retrieve turns into rows; the next execute discards it and stores the
     * fetched list instead.
     */
    public void setTasks(
        ArrayList tasks
    ) {
        _tasks = tasks;
    }

    public HashMap getCalendars() {
        return _calendars;
    }

    /**
     * Entries must map a calid string to a UWCCalendar, since writeTaskTileData casts them that
     * way; execute replaces the map with the base model's map.
     */
    public void setCalendars(
        HashMap calendars
    ) {
        _calendars = calendars;
    }

    /**
     * Builds the start of the day held in the start day, month and year fields, at hour, minute
     * and second zero, in the zone named by the time zone field. The declared exceptions pass
     * through from UWCUtils.getDateTime, and fetchTasks does not catch them either.
     */
    public DateTime getDateFromDateFields()
        throws IllegalArgumentException, NumberFormatException {
        return UWCUtils.getDateTime(
              ((String)getValue(FIELD_START_DAY))
            , ((String)getValue(FIELD_START_MONTH))
            , ((String)getValue(FIELD_START_YEAR))
            , "0", "0", "0" // hour, minute, second scrapped for day-start
            , ((String)getValue(FIELD_TIME_ZONE))
        );
    }

    /**
     * Writes dt back into the fields that getDateFromDateFields reads, together with its ISO 8601
     * form; a null dt sets all five fields to null.
     */
    public void setDateInDateFields(
        DateTime dt
    ) {
        String month = null;
        String day = null;
        String year = null;
        TimeZone timeZone = null;
       
        if (null != dt) {
            // Calendar.MONTH is zero-based and indexes monthValues directly, while DAY_OF_MONTH
            // starts at 1 and needs the minus one: March 5 gives monthValues[2] and dayValues[4].
            month = UWCConstants.monthValues[dt.get(Calendar.MONTH)];
            day = UWCConstants.dayValues[dt.get(Calendar.DAY_OF_MONTH) - 1];
            year = UWCUtils.getYearValue(_reqCtx, dt);
            timeZone = dt.getTimeZone();
        }

        setValue(FIELD_START_MONTH, month);
        setValue(FIELD_START_DAY, day);
        setValue(FIELD_START_YEAR, year);
        setValue(FIELD_SELECTED_DATE_IN_UTC, (null == dt ? null : dt.toISO8601()));
        setValue(FIELD_TIME_ZONE, (null == timeZone ? null : timeZone.getID()));
    }

    public DateTime getStartTime() {
        return _start;
    }

    public void setStartTime(
        DateTime startTime
    ) {
        _start = startTime;
    }

    public void setSelectedDate(
        DateTime selectedDate
    ) {
        _selectedDate = selectedDate;
    }

    public DateTime getEndTime() {
        return _end;
    }

    public void setEndTime(
        DateTime endTime
    ) {
        _end = endTime;
    }

    public boolean getAnonymous() {
        return _anonymous;
    }

    public void setAnonymous(
        boolean anonymous
    ) {
        _anonymous = anonymous;
    }

    public java.lang.String getCategory() {
        return (String)getValue(FIELD_VIEW_CATEGORY);
    }

    public void setCategory(
        java.lang.String category
    ) {
        setValue(FIELD_VIEW_CATEGORY, category);
    }

    public java.lang.String getViewContext() {
        return (String)getValue(FIELD_VIEW_CONTEXT);
    }

    public void setViewContext(
        java.lang.String context
    ) {
        setValue(FIELD_VIEW_CONTEXT, context);
    }

    public java.lang.String getSearchText() {
        return (String)getValue(FIELD_SEARCH_TEXT);
    }

    public void setSearchText(
        java.lang.String searchText
    ) {
        setValue(FIELD_SEARCH_TEXT, searchText);
    }

    // search mode: fetch by search text instead of the date range
    public void enableSearchTextMode(
        boolean enable
    ) {
        _searchMode = enable;
    }
    /**
     * Without this, fetchTasks ignores the sort criteria field and keeps the base model's order.
     */
    public void enableTaskSorting(
        boolean enable
    ) {
        _taskSorting = enable;
    }

    public String getSortCriteria() {
        return (String)getValue(FIELD_SORT_CRITERIA);
    }

    public void setSortCriteria(
        String criteria
    ) {
        setValue(FIELD_SORT_CRITERIA, criteria);
    }

    public void setFirstDayOfWeek(
        int firstDayOfWeek
    ) {
        _firstDayOfWeek = firstDayOfWeek;
    }

    public ArrayList getCalids() {
        return _calids;
    }

    /**
     * Returns null both for a missing and for an empty id list and never a zero-length array, so
     * callers need only a null check.
     */
    public String[] getCalidsStringArray() {
        if (null == _calids) {
            return null;
        }

        if (_calids.size() < 1) {
            return null;
        }

        // The cast holds only while every entry is a String; addCalid(ArrayList) appends entries
        // without checking their type.
        return (String[])_calids.toArray(UWCConstants.ZERO_STRING_ARRAY) ;
    }

    /**
     * Appends every id of the given list, duplicates included; a null list changes nothing and
     * does not create the internal list.
     */
    public void addCalid(
        ArrayList calids
    ) {
        if (null == calids) {
            return;
        }
        if (null == _calids) {
            _calids = new ArrayList();
        }

        _calids.addAll(calids); 
    }

    /**
     * Appends one id. A null id is dropped, and an id already present is added a second time.
     */
    public void addCalid(
        String calid
    ) {
        if (null == calid) {
            return;
        }
        if (null == _calids) {
            _calids = new ArrayList();
        }

        _calids.add(calid); 
    }

    /**
     * Removes only the first entry equal to calid; breaking right after the removal also keeps the
     * loop index from running past the shrunken list.
     */
    public void removeCalid(
        String calid
    ) {
        if (null == _calids) {
            return;
        }
        if (null == calid) {
            return;
        }
        int max = _calids.size();
        for (int i = 0; i < max; i++) {
            String id = (String)_calids.get(i);
            if (calid.equals(id)) {
                _calids.remove(i);
                break;
            }
        }
    }

    /**
     * Empties the list but keeps it, so getCalids then returns an empty list rather than null.
     */
    public void removeAllCalids() {
        if (null == _calids) {
            return;
        }
        _calids.clear();
    }

    // *******************************************************************
    // *******************************************************************
    // *******************************************************************

    /**
     *  Model interface
     */
    public Object execute(
        ModelExecutionContext context
    ) throws ModelControlException {

        String methodTitle = null;
        String operationName = null;

        // A null context counts as a request to load tasks, so execute(null) fetches too.
        if (null != context) {
            operationName = context.getOperationName();
        } else {
            operationName = CalendarExecutionModelContext.LOAD_TODO_CONTEXT;
        }

        // Only LOAD_TODO_CONTEXT is accepted; any other operation name is reported as an
        // InvalidContextException wrapped in a UWCModelControlException.
        if (operationName.equals(
            CalendarExecutionModelContext.LOAD_TODO_CONTEXT)
        ) {
            try {
                fetchTasks();
            } catch (UWCException e) {
                // UWCException to UWCModelControlException
                if (_log.isLoggable(Level.SEVERE)) {
                    _log.severe("UWCException while fetching the tasks: "
                        + e);
                }
                UWCUtils.printStackTrace(e);
                // The reason and details of the UWCException carry over into the model exception
                // the caller sees.
                throw new UWCModelControlException(e.getReason(),
                    e.getDetails());
            }
            // The return value is always null; the fetched tasks stay in _tasks and _calendars for
            // retrieve.
            return null;
        } else {
            methodTitle = "Task execute context failed: ";
            throw new UWCModelControlException(
                new InvalidContextException(
                    methodTitle + "\"" + operationName
                        + "\" is invalid task execute context")
            );
        }
    }

    public Object retrieve(
        ModelExecutionContext context
    ) throws ModelControlException {

        String methodTitle = null;
        String operationName = null;

        // Same context rule as execute, but the work here is loadTasks, which turns the earlier
        // fetched tasks into rows and fetches nothing itself.
        if (null != context) {
            operationName = context.getOperationName();
        } else {
            operationName = CalendarExecutionModelContext.LOAD_TODO_CONTEXT;
        }

        if (operationName.equals(
            CalendarExecutionModelContext.LOAD_TODO_CONTEXT)
        ) {
            loadTasks();
        } else {
            methodTitle = "Task retrieve context failed: ";
            throw new UWCModelControlException(
                new InvalidContextException(
                    methodTitle + "\"" + operationName
                        + "\" is invalid task retrieve context")
            );
        }

        return null;
    }

    private void fetchTasks()
        throws UWCException
    {
        // Cleared first so that a failure further down leaves no tasks from the previous fetch
        // behind.
        _tasks = null; // reset the current data

        // The per-user base model does the server work; this model only configures it and copies
        // its results back.
        CalendarBaseModel model =
            UWCUserHelper.getCalendarBaseModel(_reqCtx);

        if (null == model) {
            throw new UWCException(
                UWCException.LOAD_TASK_FAILED
                , "Couldn't get CalendarBaseModel: Can't retrieve tasks"
            );
        }

        try {
            String viewContext = (String)getValue(FIELD_VIEW_CONTEXT);
            // Without a view context, the range is worked out for a single day.
            if (null == viewContext) {
                viewContext = "day";
            }
            // With neither bound set, both are computed from the date in the date fields. With one
            // bound set, only the missing one is computed from it, using the view context, and
            // getContextStart also takes _firstDayOfWeek. With both set, neither changes.
            if (null == _start && null == _end) {
                // if both are null, the DateField values give the
                // date of the view context
                DateTime selectedTime = getDateFromDateFields();
                _start = UWCUtils.getContextStart(
                    selectedTime, viewContext, _firstDayOfWeek);
                _end = UWCUtils.getContextEnd(
                    selectedTime, viewContext);
            } else if (null == _start) {
                _start = UWCUtils.getContextStart(_end, viewContext,
                    _firstDayOfWeek);
            } else if (null == _end) {
                _end = UWCUtils.getContextEnd(_start, viewContext);
            }

            // Rewrites the date fields from the selected date or, if there is none, from _start,
            // so the view shows the date actually used. This also rewrites the time zone field,
            // which the end of the method overwrites with the base model's zone.
            setDateInDateFields(null != _selectedDate ? _selectedDate
                : _start);

            // we need to display something in the Displayed Date fragment
            setValue(FIELD_CONTEXT_NAME, UWCUtils.getDisplayableContextName(
                _reqCtx, viewContext));
            // The duration text is formatted from the final _start and _end, after any derivation
            // above.
            setValue(FIELD_CONTEXT_DURATION,
                getCustomizedTasksViewContextDuration(_reqCtx, _start,
                _end, viewContext));

            // Clearing first keeps ids from an earlier use of the shared base model out of this
            // query.
            model.removeAllCalids();
            if (null != _calids) {
                // use (add) all intended calids
                model.addCalid(_calids);
            }

            model.setAnonymous(_anonymous);

            CalendarExecutionModelContext context = null;

            // Search mode ignores the range and the category. A non-blank text becomes the filter
            // ALL=<text>, for example ALL=budget, with search option 0, and the search context
            // runs even when the text is blank.
            if (_searchMode) {
                String search = (String)getValue(FIELD_SEARCH_TEXT);
                if (null != search) {
                    if (false == search.trim().equals("")) {
                        model.setComponentSearchFilter(
                            "ALL="
                            + search);
                        model.setComponentSearchOption(
                            0);
                    }
                }
                context = new CalendarExecutionModelContext(
                    CalendarExecutionModelContext.SEARCH_TODOS_CONTEXT);
                model.execute(context);

                // Sorting happens inside the base model before getAllTodos, so _tasks already
                // arrives in sorted order.
                if (_taskSorting) {
                    sortTheTasks(model);
                }
                _tasks = model.getAllTodos();
                _calendars = model.getCalendars();

            } else {

                // The range is set on the base model only in this branch.
                model.setStartTime(_start);
                model.setEndTime(_end);

                context = new CalendarExecutionModelContext(
                    CalendarExecutionModelContext.FETCH_TODOS_CONTEXT);

                // a specific category is filtered by a search on the server;
                // "Other" is filtered on the client side below

                String category = (String)getValue(FIELD_VIEW_CATEGORY);
                // Null, Other and All keep the plain fetch context. Any other value, for example
                // Work, sets the filter CATEGORY=Work with option 0 and switches the context to a
                // search. Other is filtered after the fetch instead.
                if (null != category) {
                    if (false == category.equals(
                        "Other")
                        && false == category.equals(
                        "All")
                    ) {
                        String filter =
                            "CATEGORY="
                            + category;
                        if (null != filter) {
                            model.setComponentSearchFilter(filter);
                            model.setComponentSearchOption(
                                0);

                            // now make sure we do the search
                            context = new CalendarExecutionModelContext(
                                CalendarExecutionModelContext.SEARCH_TODOS_CONTEXT);
                        }
                    } // else no filter
                } // else no category preference, no filter

                // fetch or search from above
                model.execute(context);

                if (_taskSorting) {
                    sortTheTasks(model);
                }
                _tasks = model.getAllTodos();

                // Other client-side filtering
                if ("Other".equals(category)) {
                    // Client-side filter for Other: the fetched list is replaced by the tasks that
                    // have no categories or list Other among them, and null entries and entries
                    // that fail the cast are dropped. A null or empty list is left as it is.
                    int max = (null == _tasks ? -1 : _tasks.size());
                    if (max > 0) {
                        ArrayList otherTasks = new ArrayList();
                        for (int j = 0; j < max; j++) {
                            VTodo task = null;

                            try {
                                task = (VTodo) _tasks.get(j);
                            } catch(Exception _ex) {
                                task = null;
                            }
                            if (null != task) {
                                String[] categories = null;
                                try {
                                    // A failure while reading the categories counts as having
                                    // none, so such a task is kept as Other.
                                    categories = task.getCategories();
                                } catch(Exception _ex1) {
                                    categories = null;
                                }
                                if (null == categories) {
                                    otherTasks.add(task); // is Other
                                } else {
                                    if (-1 != UWCUtils.isStringContainedInStringArray(
                                        "Other",
                                        categories, false)) {

                                        // has 'Other' among its categories
                                        otherTasks.add(task);
                                    }
                                }
                            }
                        }
                        _tasks = otherTasks; // only "Other" ones
                    }
                }

                // The calendar map is taken after the fetch, so it matches the calendars of the
                // tasks just loaded.
                _calendars = model.getCalendars();
            }

            // store the effective TimeZone
            TimeZone theTimeZone = model.getTimeZone();

            // The time zone field ends up holding the base model's effective zone, or null, and
            // replaces the value written from the display date above.
            setValue(FIELD_TIME_ZONE,
                (null == theTimeZone ? null : theTimeZone.getID()));

        } catch (ModelControlException e) {
            // Only ModelControlException is converted here; runtime exceptions, such as those from
            // getDateFromDateFields, propagate as they are.
            if (_log.isLoggable(Level.SEVERE)) {
                _log.severe("Couldn't retrieve the tasks. Reason: "
                    + e);
            }
            UWCUtils.printStackTrace(e);
            // convert the ModelControlException into one of UWC's
            throw new UWCException(
                UWCException.LOAD_TASK_FAILED
                , "Couldn't retrieve the tasks. Reason: "
                + e
            );
        }
    }

    // call model sort method
    private void sortTheTasks(
        CalendarBaseModel model
    )
        throws UWCModelControlException {

        // A null model is ignored and nothing is sorted.
        if (null == model) {
            return;
        }

        // The base model gets its context date before sorting: the selected date or, if there is
        // none, _start.
        model.setContextDate(null != _selectedDate ? _selectedDate
            : _start);

        // Every criterion is tested by its own if rather than an else chain, but the constants
        // differ even when case is ignored, so at most one sortTodos call runs. Its first argument
        // names the task property and its second is 1 for the ascending constants and 0 for the
        // descending ones.
        String criteria = (String)getValue(FIELD_SORT_CRITERIA);
        if (SORT_CRITERIA_NO_SORTING.equalsIgnoreCase(criteria)) {
            // nothing to do
        } if (SORT_CRITERIA_PRIORITY_ASCENDING.equalsIgnoreCase(criteria)) {
            model.sortTodos("PRIORITY", 1);
        } if (SORT_CRITERIA_PRIORITY_DECENDING.equalsIgnoreCase(criteria)) {
            model.sortTodos("PRIORITY", 0);
        } if (SORT_CRITERIA_TITLE_ASCENDING.equalsIgnoreCase(criteria)) {
            model.sortTodos("SUMMARY", 1);
        } if (SORT_CRITERIA_TITLE_DECENDING.equalsIgnoreCase(criteria)) {
            model.sortTodos("SUMMARY", 0);
        } if (SORT_CRITERIA_DUE_DATE_ASCENDING.equalsIgnoreCase(criteria)) {
            model.sortTodos("DUE", 1);
        } if (SORT_CRITERIA_DUE_DATE_DECENDING.equalsIgnoreCase(criteria)) {
            model.sortTodos("DUE", 0);
        } if (SORT_CRITERIA_PERCENT_STATUS_ASCENDING
            .equalsIgnoreCase(criteria)) {
                model.sortTodos("PERCENT",
                    1);
        } if (SORT_CRITERIA_PERCENT_STATUS_DECENDING
            .equalsIgnoreCase(criteria)) {
                model.sortTodos("PERCENT",
                    0);
        } if (SORT_CRITERIA_CATEGORY_ASCENDING.equalsIgnoreCase(criteria)) {
            model.sortTodos("CATEGORIES", 1);
        } if (SORT_CRITERIA_CATEGORY_DECENDING.equalsIgnoreCase(criteria)) {
            model.sortTodos("CATEGORIES", 0);
        }
    }

    private void loadTasks()
        throws ModelControlException
    {
        // Drops the rows of an earlier retrieve before new ones are built.
        clear();

        // A null or empty task list leaves the model with no rows and the cursor before the first
        // row.
        if (null != _tasks) {
            if (null == _tasks || _tasks.size() < 1) {
                beforeFirst();
                return;
            }
        } else {
            beforeFirst();
            return;
        }

        VTodo task = null;
        int max = _tasks.size();
        if (_log.isLoggable(Level.FINEST)) {
            _log.finest("Total tasks to process: " + max);
        }
        // Each entry that is non-null and a VTodo gets exactly one row; null entries and other
        // types are skipped without a row.
        for (int i = 0; i < max; i++) {
            task = null;
            try {
                task = (VTodo) _tasks.get(i);
                if (task == null) {
                    throw new IllegalArgumentException(
                        "task[" + i + "] is null");
                }
            } catch(Exception e) {
                continue;
            }
            // The row is appended before its values are written, so a task whose writeTaskTileData
            // fails still leaves an appended row with whatever values were set before the failure.
            appendRow();

            try {
                if (_log.isLoggable(Level.FINEST)) {
                    _log.finest("About to process the task[" + i + "]....");
                    // This dump casts to SOCSTodo and runs only with FINEST logging on; a failing
                    // cast is caught below like any other row error.
                    _log.finest("Task Dump[" + i + "]: \n"
                        + ((SOCSTodo)task).toRFC2445());
                    }
                // IS_LAST_ROW follows the list index: with 3 tasks, indexes 0 and 1 get false and
                // index 2 gets true.
                if (i < (max - 1)) {
                    setValue(IS_LAST_ROW, "false");
                } else {
                    setValue(IS_LAST_ROW, "true");
                }
                writeTaskTileData(task);
            } catch (Exception e) {
                if (_log.isLoggable(Level.SEVERE)) {
                    _log.severe("Couldn't load the task[" + i + "]. Reason: "
                        + e);
                }
                UWCUtils.printStackTrace(e);
                continue;
            }
        }
        // The cursor is reset so that the view iterates from the first row.
        beforeFirst();
    }

    private void writeTaskTileData(
        VTodo task
    )
        throws UWCException {

        try {
            
            // Reads the user's time format, date format and date delimiter; the time format is
            // compared with the string 24 below to pick the due time pattern.
            String timeFormat = UWCUserHelper.getUserPrefModel(_reqCtx).
                getTimeFormat();
            String dateFormat = UWCUserHelper.getUserPrefModel(_reqCtx).
                getDateFormat();
            String dateDelimiter = UWCUserHelper.getUserPrefModel(
                _reqCtx).getDateDelimiter();

            DateTime recurrenceId = task.getRecurrenceID();
            Organizer organizer = task.getOrganizer();
            // The sign is dropped, a value over 100 keeps only its remainder after whole hundreds,
            // and the result is rounded down to a multiple of 25. For example, 130 gives 30 and
            // then 25, -60 gives 60 and then 50, 200 gives 0, and 100 stays 100.
            int percentStatus = task.getPercent(); // 0..100
            if (percentStatus < 0) {
                percentStatus = -1 * percentStatus;
            }
             
            if (percentStatus > 100) {
                percentStatus = percentStatus - ((percentStatus / 100) * 100);
            }
            // round down to a multiple of 25
            percentStatus = percentStatus
                - (percentStatus % 
                25);

            // calid starts as the task's full calendar id and may be replaced just below by the
            // calendar's relative id; that value is what goes into the row, the popup links and
            // the permission checks.
            String calid = task.getCalID();

            // calendar TZN
            String calendarTimeZone = null;
            // Calendar data comes from _calendars, so without an entry for this calid the row
            // keeps the full id and gets no time zone.
            if (null != calid && null != _calendars) {
                UWCCalendar uwcCal = (UWCCalendar)_calendars.get(calid);
                SOCSCalendar cal = (null == uwcCal ? null :
                    (SOCSCalendar)uwcCal.getCalendar());
                // calendar name
                String shortCalId =
                    (null == cal ? null : cal.getRelativeCalId());
                if (null != shortCalId) {
                    calid = shortCalId; // prettify calendar name
                }

                // tzn
                try {
                    // Any failure while reading the zone leaves the time zone null instead of
                    // failing the row.
                    TimeZone tmpTimeZone =
                        (null == cal ? null : cal.getTimeZone());
                    if (null != tmpTimeZone) {
                        calendarTimeZone =
                            tmpTimeZone.getID();
                    }
                } catch(Exception _ex) {
                    calendarTimeZone = null;
                }
            }

            String uid = task.getID();
            // rid is the recurrence id in ISO 8601, or null for a task without one, in which case
            // the links carry no rid parameter.
            String rid = null == recurrenceId ? null : recurrenceId.toISO8601();
            String title = task.getSummary();
            int priorityValue = task.getPriority();

            String priority = null;
            String prevPercentStatus =
                Integer.toString(percentStatus);
            String percentStatusInString = prevPercentStatus;
            String categories[] = task.getCategories();
            // Starts as the localized Other label and is replaced further down by the task's first
            // category, if it has one.
            String category =
                UWCUserHelper.getLocalizedStringLabel(_reqCtx
                    , "uwc-calclient-common-Other", "Other");

            // try to get the common name (CN) for ownerName over email (value)
            String ownerName = null;
            String ownerCN = null;
            String ownerEmail = null;

            ownerCN = (null == organizer ? null :
                organizer.getCommonName());
            ownerEmail = (null == organizer ? null :
                organizer.getValue());
            // The owner name prefers the organizer's common name and falls back to its value;
            // without an organizer it is null.
            ownerName = (null == ownerCN ? ownerEmail : ownerCN);
            String viewTaskUrl = getTaskPopupUrl("calclient/ViewTask"
                , calid, uid, rid);
            String editTaskUrl = getTaskPopupUrl("calclient/EditTask"
                , calid, uid, rid);

            String dueDate = null;
            String dueTime = null;
            boolean hasDue = task.hasProperty("DUE");

            // Rows always start unselected.
            String isTaskSelected = "false";
            String isConfidential = null;
            String isRecurring = task.isRecurring() ? "true"
                : "false";
            String isReminding = task.hasAlarm() ? "true"
                : "false";

            String isPublic = task.isPublic() ? "true"
                : "false";

            // priorities
            String priorityKey = null;
            String priorityDefault = null;

            // Priority 1 to 4 shows High, 5 Normal, and 6 to 9 Low; any other value, 0 included,
            // shows Normal. So priority 3 gives the label for key uwc-calclient-task-priority-1
            // with the default High.
            if (1 <= priorityValue && priorityValue <= 4) {
                // high
                priorityKey = "uwc-calclient-task-priority-1";
                priorityDefault = "High";
            } else if (5 == priorityValue) {
                // normal
                priorityKey = "uwc-calclient-task-priority-5";
                priorityDefault = "Normal";
            } else if (6 <= priorityValue && priorityValue <= 9) {
                // low
                priorityKey = "uwc-calclient-task-priority-9";
                priorityDefault = "Low";
            } else {
                priorityKey = "uwc-calclient-task-priority-5";
                priorityDefault = "Normal";
            }
            priority = UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                priorityKey, priorityDefault);

            // A task without a summary gets a localized Untitled Task label.
            if (null == title) {
                title = UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                    "uwc-calclient-tasks-UntitledTaskLabel", "Untitled Task");
            }

            if (hasDue) {
                dueDate = UWCUtils.getDisplayableDate(
                    _reqCtx, task.getDueTime(), dateFormat, dateDelimiter);
                // All-day tasks show a due date with an empty due time.
                if (task.isAllDay()) {
                    dueTime = "";
                } else {
                    // Any time format other than 24, null included, uses the 12-hour pattern.
                    if ("24".equals(timeFormat)) {
                        dueTime = UWCUtils.getLocaleTimePerPattern(_reqCtx,
                            task.getDueTime(),
                            "uwc-calclient-tasks-view-24hr-TaskDueTimePattern",
                            3);
                    } else {
                        dueTime = UWCUtils.getLocaleTimePerPattern(_reqCtx,
                            task.getDueTime(),
                            "uwc-calclient-tasks-view-12hr-TaskDueTimePattern",
                            3);
                    }
                }
            } else {
                dueDate = UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                    "uwc-calclient-tasks-NoDueDateLabel", "No Due Date");
                dueTime = "";
            }

            // percentStatus
            if (-1 != UWCUtils.isStringContainedInStringArray(
                prevPercentStatus
                , UWCConstants.calendarTaskPercentValues, false)
            ) {
                // The percent gets a localized label only when its string, such as 75, is one of
                // calendarTaskPercentValues; otherwise the number itself is shown.
                percentStatusInString = UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                    "uwc-calclient-task-percent-" + prevPercentStatus,
                    prevPercentStatus);
            }

            // Only the first category is shown; a null or empty array or a null first entry keeps
            // the Other label.
            if (null == categories || categories.length < 1
                || null == categories[0]) {

                // "Other" is assumed then
            } else {
                category = UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                    "uwc-calclient-common-" + categories[0],
                    categories[0]);
            }

            String currentUserUid = UWCUserHelper.getUID(_reqCtx);

            // The calendar is looked up again by the possibly shortened calid, and the owner and
            // permission checks below use it.
            UWCCalendar cal =
                UWCUtils.getUWCCalendar(_reqCtx, calid, true
                    , true, true);
            boolean isOwner = false;

            // The ownership check and both permission checks each fall back to false on any
            // exception, and the stack trace is printed.
            try {
                isOwner = UWCUserHelper.isUserTheCalendarOwner(cal,
                    currentUserUid);
            } catch(Exception e) {
                isOwner = false;
                UWCUtils.printStackTrace(e);
            }

            boolean hasWrite = false;
            try {
                // Write access needs the w permission on the calendar and this calid to be the
                // task's organizer; delete needs only the d permission.
                hasWrite = UWCUserHelper
                    .hasCalendarPermission(cal, currentUserUid,
                    "c",
                    "w")
                    && task.isCalIdTheOrganizer(calid);
            } catch(Exception ignore) {
                // on error, assume false
                hasWrite = false;
                UWCUtils.printStackTrace(ignore);
            } 

            boolean hasDelete = false;
            try {
                hasDelete = UWCUserHelper
                    .hasCalendarPermission(cal, currentUserUid,
                    "c",
                    "d");
            } catch(Exception ignore) {
                // on error, assume false
                hasDelete = false;
                UWCUtils.printStackTrace(ignore);
            }

            // A task counts as external when the current user does not own its calendar.
            String isExternal = isOwner ? "false"
                : "true";
            String isWritable = hasWrite ? "true"
                : "false";
            String canDelete = hasDelete ? "true"
                : "false";

            String classificationType = task.getClassification();

            // a task is confidential if its class is CONFIDENTIAL and the
            // current user is not the calendar owner
            if (isOwner) {
                isConfidential = "false";
            } else if ("CONFIDENTIAL".equalsIgnoreCase(classificationType)) {
                isConfidential = "true";
            } else {
                isConfidential = "false";
            }

           // A confidential task still shows its title, due date and owner, but priority, percent
           // text, category and the writable flag become &nbsp; and delete is turned off.
           if ("true".equalsIgnoreCase(isConfidential)) {
                // is confidential,  mask some textual values
                canDelete = "false";
                isWritable = "&nbsp;";
                priority = "&nbsp;";
                percentStatusInString = "&nbsp;";
                category = "&nbsp;";
            }

            // task attrs
            setValue(FIELD_TASK_CALID, calid);
            // All per-row task fields are written only here at the end, so a failure earlier in
            // the method leaves this row without task values.
            setValue(FIELD_TASK_UID, uid);
            setValue(FIELD_TASK_RID, rid);
            setValue(FIELD_TASK_TIME_ZONE, calendarTimeZone);

            setValue(FIELD_IS_TASK_SELECTED, isTaskSelected);
            setValue(FIELD_PRIORITY, priority);
            setValue(FIELD_TITLE, title);

            setValue(FIELD_VIEW_TASK_URL, viewTaskUrl);
            setValue(FIELD_OWNER_NAME, ownerName);

            // The calendar name column shows the same, possibly shortened, calid as the TaskCalID
            // field.
            setValue(FIELD_CALENDAR_NAME, calid);
            setValue(FIELD_IS_CONFIDENTIAL, isConfidential);
            setValue(FIELD_IS_RECURRING, isRecurring);
            setValue(FIELD_IS_REMINDING, isReminding);
            setValue(FIELD_IS_PUBLIC, isPublic);

            setValue(FIELD_IS_EXTERNAL, isExternal);
            setValue(FIELD_IS_WRITABLE, isWritable);
            setValue(FIELD_CAN_DELETE, canDelete);

            setValue(FIELD_DUE_DATE, dueDate);
            setValue(FIELD_DUE_TIME, dueTime);
            // Both percent fields get the rounded number, while the text field gets the localized
            // or masked label.
            setValue(FIELD_PERCENT_STATUS, prevPercentStatus);
            setValue(FIELD_PERCENT_STATUS_AS_TEXT,
                percentStatusInString);
            setValue(FIELD_PREVIOUS_PERCENT_STATUS, prevPercentStatus);
            setValue(FIELD_CATEGORY, category);

            setValue(FIELD_EDIT_TASK_URL, editTaskUrl);
        } catch (Exception e) {
            // Any failure is logged and rethrown as a UWCException with LOAD_TASK_FAILED;
            // loadTasks catches it and moves on to the next task.
            if (_log.isLoggable(Level.SEVERE)) {
                _log.severe("Couldn't load the task. Reason: "
                    + e);
            }
            UWCUtils.printStackTrace(e);
            throw new UWCException(
                UWCException.LOAD_TASK_FAILED
                , "Couldn't load the task. Reason: "
                + e
            );
        }
    }

    public void dumpModelData(String methodTitle) {
    }

    private void dumpTaskTileData() {
    }

    private String getTaskPopupUrl(
        String relativeUrl
        , String calid
        , String uid
        , String rid
    ) {
        NonSyncStringBuffer aBuffer = new NonSyncStringBuffer(256);
        aBuffer.append(
            UWCUtils.getContextPathPrefix(_reqCtx));
        aBuffer.append(relativeUrl);
        aBuffer.append(
            "?");

        if (null != calid) {
            aBuffer.append("calid");
            aBuffer.append("=");
            aBuffer.append(encodeParam(calid));
            aBuffer.append("&");
        }
        if (null != uid) {
            aBuffer.append("todoUid");
            aBuffer.append("=");
            aBuffer.append(encodeParam(uid));
            aBuffer.append("&");
        }
        if (null != rid) {
            aBuffer.append("rid");
            aBuffer.append("=");
            aBuffer.append(encodeParam(rid));
            aBuffer.append("&");
        }

        return aBuffer.toString();
    }

    /**
     * Encodes a value for a query string as UTF-8, so spaces become +; if UTF-8 were reported
     * unsupported, the raw value would be returned instead.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Formats the span shown for the view: day formats start with the day pattern, week joins the
     * formatted start and end with a dash, and month formats start only. Any other context, null
     * included, falls back to the day pattern. Context names are compared without regard to case.
     */
    private static String getCustomizedTasksViewContextDuration(
        RequestContext reqCtx, DateTime start, DateTime end, String context) {

        if ("day".equalsIgnoreCase(context)) {
            return UWCUtils.getLocaleDatePerPattern(reqCtx, start,
                "uwc-calclient-tasks-view-DayDurationPattern",
                0);
        } else if ("week".equalsIgnoreCase(context)) {
            return UWCUtils.getLocaleDatePerPattern(reqCtx, start,
                "uwc-calclient-tasks-view-WeekDurationPattern-WeekStartDate",
                1)
                + " - "
                + UWCUtils.getLocaleDatePerPattern(reqCtx, end,
                "uwc-calclient-tasks-view-WeekDurationPattern-WeekEndDate",
                1);
        } else if  ("month".equalsIgnoreCase(context)) {
            return UWCUtils.getLocaleDatePerPattern(reqCtx, start,
                "uwc-calclient-tasks-view-MonthDurationPattern",
                1);
        } else {
            // a.k.a. fallback rule
            return UWCUtils.getLocaleDatePerPattern(reqCtx, start,
                "uwc-calclient-tasks-view-DayDurationPattern",
                0);
        }
    }
}
