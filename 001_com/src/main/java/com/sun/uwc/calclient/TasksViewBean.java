/*
 * Renders a calendar client's task list page: it works out which calendars to show, loads their
 * tasks for a day, week or month window around a selected date, and draws a sortable table plus a
 * quick-add form. getDisplayURL reads the print, search and error flags from the request or page
 * session and picks one of four JSPs; beginDisplay relies on the flags it sets. createChild builds
 * each named child on demand and binds it to one of the request's models. beginDisplay resolves
 * calendars, time zone and date window, then loads tasks into the tiled model and seeds the
 * quick-add defaults. The begin*Display callbacks render from flags and sort criteria set there,
 * while the handle*Request methods process posts and forward back to this page with messages in
 * page-session attributes.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestManager;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.JspChildDisplayEvent;
import com.meltatra.jato.view.event.JspDisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.meltatra.jato.view.html.Button;
import com.meltatra.jato.view.html.CheckBox;
import com.meltatra.jato.view.html.ComboBox;
import com.meltatra.jato.view.html.HiddenField;
import com.meltatra.jato.view.html.StaticTextField;
import com.meltatra.jato.view.html.TextField;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.ICalendar;
import com.sun.uwc.MasterHeadPageletView;
import com.sun.uwc.calclient.model.TasksListModel;
import com.sun.uwc.calclient.model.TasksModel;
import com.sun.uwc.calclient.model.UWCCalendar;
import com.sun.uwc.common.FullPageErrorPageletView;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCErrorPageletView;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalUserPreferencesModel;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.model.UserPreferencesModel;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;
import com.sun.uwc.common.util.UWCUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/**
 * The Tasks ViewBean handles the hierarchical controller responsibilities
 * of generating the content fed to the tasks pages.
 */

public class TasksViewBean extends ViewBeanBase {
    /**
     * Passed to the superclass as the page name and also used as the path segment of the printable
     * URL that beginDisplay builds, for example ".../calclient/Tasks?...".
     */
    public static final String PAGE_NAME = "Tasks";
    /**
     * getDisplayURL chooses among these four JSPs with a fixed precedence: error view first, then
     * print view, then search view, then the default list.
     */
    public static final String DEFAULT_DISPLAY_URL = "/uwc/calclient/tasks.jsp";
    public static final String PRINT_VIEW_URL = "/uwc/calclient/tasksPrint.jsp";
    public static final String SEARCH_VIEW_URL = "/uwc/calclient/tasksSearch.jsp";
    public static final String ERROR_VIEW_URL = "/uwc/calclient/tasksError.jsp";

    /**
     * Names of the page-chrome pagelets; every name here needs both a registration in
     * registerChildren and a matching branch in createChild, or the child cannot be created.
     */
    public static final String CHILD_MASTER_HEAD = "MasterHead";
    public static final String CHILD_APPL_BAR = "CalApplBar";
    public static final String CHILD_CC_TOOL_BAR = "CalToolBar";
    public static final String CHILD_ERROR_PLUGIN = "errorPlugin";
    public static final String CHILD_FULL_PAGE_ERROR_PLUGIN = "FullPageErrorPlugin";

    /**
     * Children of the list area; most bind to fields of _tasksListModel, so their values
     * round-trip through that model between posts.
     */
    public static final String CHILD_TASKS_TILED_VIEW       = "TasksTiledView";
    public static final String CHILD_SELECTED_DATE_IN_UTC   = "SelectedDateInUTC";
    public static final String CHILD_TIME_ZONE              = "TimeZone";
    public static final String CHILD_SORT_CRITERIA          = "SortCriteria";
    public static final String CHILD_SEARCH_TEXT            = "SearchText";
    public static final String CHILD_CURRENT_MONTH          = "CurrentMonth";
    public static final String CHILD_CURRENT_DAY            = "CurrentDay";
    public static final String CHILD_CURRENT_YEAR           = "CurrentYear";
    public static final String CHILD_VIEW_CONTEXT           = "ViewContext";
    public static final String CHILD_VIEW_CATEGORY          = "ViewCategory";
    public static final String CHILD_CONTEXT_NAME           = "ContextName";
    public static final String CHILD_CONTEXT_DURATION       = "ContextDuration";
    /**
     * These three children are not bound to any model; beginDisplay writes their values directly
     * on every display.
     */
    public static final String CHILD_TASKS_FOR_PREV_CTX     = "TasksForPrevCtx";
    public static final String CHILD_TASKS_FOR_NEXT_CTX     = "TasksForNextCtx";
    public static final String CHILD_CONTEXT_QUERY_STRING   = "ContextQueryString";

    /**
     * Each button name matches a handler below, for example Save and handleSaveRequest, and Go and
     * handleGoRequest.
     */
    public static final String CHILD_SEARCH = "Search";
    public static final String CHILD_GO     = "Go";
    public static final String CHILD_SAVE   = "Save";
    public static final String CHILD_DELETE = "Delete";

    /**
     * Children of the quick-add form, all bound to _quickTasksModel; CHILD_CAL_TTTYPE carries the
     * calendar type ("calid", "group" or "temporaryCalids") that handleQTaskAddTaskRequest checks
     * before adding.
     */
    public static final String CHILD_QUICK_ADD_TASK         = "QTaskAddTask";
    public static final String CHILD_TITLE                  = "QTaskTitle";
    public static final String CHILD_CALID                  = "QTaskCalID";
    public static final String CHILD_CAL_TTTYPE             = "QTaskCalllTTType";
    public static final String CHILD_QTASK_TIME_ZONE        = "QTaskTimeZone";
    public static final String CHILD_QTASK_DATE_IN_UTC      = "QTaskQuickAddTaskDefaultDateInUTC";
    public static final String CHILD_DUE_DATE_MONTH         = "QTaskStartDateMonth";
    public static final String CHILD_DUE_DATE_DAY           = "QTaskStartDateDay";
    public static final String CHILD_DUE_DATE_YEAR          = "QTaskStartDateYear";
    public static final String CHILD_DUE_TIME_HOURS         = "QTaskStartTimeHours";
    public static final String CHILD_DUE_TIME_MINUTES       = "QTaskStartTimeMinutes";

    /**
     * Static so that static helpers such as checkDateSpan and urlEncodeData can log; the static
     * initializer at the end of the class assigns it when the class loads.
     */
    private static transient Logger _log = null;
    private transient String        _methodTitle       = null;
    /**
     * Quick-add model, fetched under the instance name "TasksModelForQuickAddTask" so its fields
     * stay apart from _tasksModel, which the save and delete handlers refill for each task.
     */
    private transient TasksModel    _quickTasksModel   = null;
    private transient TasksModel    _tasksModel        = null;
    /**
     * _tasksListModel holds the query inputs (calids, dates, category, sort, search text) and runs
     * the load; _tasksTiledModel only receives the results for TasksTileView.
     */
    private transient TasksListModel _tasksListModel    = null;
    private transient TasksListModel _tasksTiledModel   = null;
    /**
     * A null value marks the instance as not yet initialized; createChild and beginDisplay both
     * call initializeData when they find it null.
     */
    private transient RequestContext _reqCtx            = null;
    /**
     * Localization source for the combo-box option lists; stays null when the resource bundle
     * lookup throws.
     */
    private transient UWCPreferences _rb                = null;
    private transient CalUserPreferencesModel _cPrefs   = null;
    private transient boolean        _isAnonymous       = false;
    /**
     * Set by loadTaskCalendar; _taskCalid is taken from the loaded calendar object, not from the
     * requested id, and becomes the quick-add calid in beginDisplay.
     */
    private transient ICalendar      _taskCalendar      = null;
    private transient String         _taskCalid         = null;
    /**
     * Record what processCalids resolved; a "temporaryCalids" list holding only one id is recorded
     * as type "calid", which lets quick add accept it.
     */
    private transient String         _tasksListViewCalid = null;
    private transient String         _tasksListViewCalType = null;
    private transient String         _defaultCalendar   = null;
    /**
     * Only "24" (any case) selects the 24-hour hour and minute option lists; any other value,
     * including null, gives the 12-hour lists.
     */
    private transient String         _usersTimeFormatPref = null;
    private transient String         _usersTimeZonePref = null;
    private transient String         _defaultCategory   = null;
    /**
     * The string "true" (any case) selects ERROR_VIEW_URL in getDisplayURL and makes beginDisplay
     * stop before loading tasks.
     */
    private transient String         _isErrorCalView    = null;
    /**
     * True only when the calendar preference's single-calendar time zone setting is exactly "1";
     * then the task calendar's own zone is tried before the user's zone.
     */
    private transient boolean        _useCalendarTimeZone = false;
    /**
     * Both flags are set in getDisplayURL and read in beginDisplay, so display logic depends on
     * getDisplayURL having run first.
     */
    private transient boolean        _enableSearchMode  = false;
    private transient boolean        _isPrintView       = false;
    /**
     * Raw search string from the request, with no page-session fallback; beginDisplay copies it
     * into the list model only when it is present.
     */
    private transient String         _tasksSrchStrInUrl = null;
    /**
     * Remains false unless beginDisplay finds at least one calid in the list model and runs the
     * ownership check.
     */
    private transient boolean        _showInvitationsTab = false;
    /**
     * Preference value 0 to 6 stands for Sunday through Saturday; -1, the default and the value
     * after a parse failure, means use the selected date's own first weekday.
     */
    private transient int            _firstDayOfWeek    = -1;
    /**
     * Set in beginDisplay when the loaded task list is null or empty, and read by the zero-tasks
     * display callbacks.
     */
    private transient boolean        _zeroTasksFound    = false;

    public static final String CLASS_NAME = "TasksViewBean";
    /**
     * Initial value given to the quick-add fields so they start empty until the model supplies
     * values.
     */
    public static final transient String NULL_FIELD_VALUE = null;

    /**
     * Model instance name that keeps the tile model separate from the main list model even though
     * both are TasksListModel objects.
     */
    public static final String TASK_TILED_MODEL_NAME = "TaskListModelForTaskTiles";
    /**
     * Request parameter names read directly from the request by handleQTaskAddTaskRequest rather
     * than through bound children.
     */
    public static final String NO_DUE_DATE_KEY = "QTaskNoDueDate";
    public static final String NO_DUE_TIME_KEY = "QTaskNoDueTime";
    /**
     * Page-session key whose value overrides tasksSrchMode in getDisplayURL: "true" forces the
     * plain list, GOTO_TASKS_SEARCH_VIEW forces the search view.
     */
    public static final String FORCE_TASKS_LIST_KEY = "forceTasksList";
    public static final String GOTO_TASKS_SEARCH_VIEW = "gotoTasksSearchView";

    /**
     * Constructor for the ViewBean.
     */
    public TasksViewBean() {
        // The page name must reach the superclass before the children are registered, and
        // registration must happen before any createChild call.
        super(PAGE_NAME);
        registerChildren();
    }

    /**
     * Registers the child views of this page.
     */
    protected void registerChildren() {
        // Each registration reuses a static cached Class, loading it with classForName only on
        // first use, so each child type is loaded at most once and the cache is shared by every
        // instance.
        registerChild(CHILD_MASTER_HEAD,
            masterHeadPageletViewClass == null ?
            (masterHeadPageletViewClass = classForName( "com.sun.uwc.MasterHeadPageletView" )) :
            masterHeadPageletViewClass);

        registerChild(CHILD_APPL_BAR,
            calApplBarPageletViewClass == null ?
            (calApplBarPageletViewClass = classForName( "com.sun.uwc.calclient.CalApplBarPageletView" )) :
            calApplBarPageletViewClass);

        registerChild(CHILD_CC_TOOL_BAR,
            calToolBarPageletViewClass == null ?
            (calToolBarPageletViewClass = classForName( "com.sun.uwc.calclient.CalToolBarPageletView" )) :
            calToolBarPageletViewClass);

        registerChild(CHILD_ERROR_PLUGIN,
            uwcErrorPageletViewClass == null ?
            (uwcErrorPageletViewClass = classForName( "com.sun.uwc.common.UWCErrorPageletView")) :
            uwcErrorPageletViewClass);

        registerChild(CHILD_FULL_PAGE_ERROR_PLUGIN,
            fullPageErrorPageletViewClass == null ?
            (fullPageErrorPageletViewClass = classForName( "com.sun.uwc.common.FullPageErrorPageletView")) :
            fullPageErrorPageletViewClass);

        registerChild(CHILD_TASKS_TILED_VIEW,
            tasksTileViewClass == null ?
            (tasksTileViewClass = classForName( "com.sun.uwc.calclient.TasksTileView" )) :
            tasksTileViewClass);

        // Several names share the same cached HiddenField class; createChild decides by the name
        // alone which model field each one binds to.
        registerChild(CHILD_SELECTED_DATE_IN_UTC,
            hiddenFieldClass == null ?
            (hiddenFieldClass = classForName( "com.meltatra.jato.view.html.HiddenField" )) :
            hiddenFieldClass);

        registerChild(CHILD_TIME_ZONE,
            hiddenFieldClass == null ?
            (hiddenFieldClass = classForName( "com.meltatra.jato.view.html.HiddenField" )) :
            hiddenFieldClass);

        registerChild(CHILD_SORT_CRITERIA,
            hiddenFieldClass == null ?
            (hiddenFieldClass = classForName( "com.meltatra.jato.view.html.HiddenField" )) :
            hiddenFieldClass);

        // Search text field; its class cache is shared with the quick-add title field registered
        // further down.
        registerChild(CHILD_SEARCH_TEXT,          
            textFieldClass == null ?
            (textFieldClass = classForName( "com.meltatra.jato.view.html.TextField" )) :
            textFieldClass);

        // Five combo boxes for the list area; the same ComboBox cache serves the five quick-add
        // date and time combos later in the method.
        registerChild(CHILD_CURRENT_MONTH,          
            comboBoxClass == null ?
            (comboBoxClass = classForName( "com.meltatra.jato.view.html.ComboBox" )) :
            comboBoxClass);

        registerChild(CHILD_CURRENT_DAY,          
            comboBoxClass == null ?
            (comboBoxClass = classForName( "com.meltatra.jato.view.html.ComboBox" )) :
            comboBoxClass);

        registerChild(CHILD_CURRENT_YEAR,          
            comboBoxClass == null ?
            (comboBoxClass = classForName( "com.meltatra.jato.view.html.ComboBox" )) :
            comboBoxClass);

        registerChild(CHILD_VIEW_CONTEXT,          
            comboBoxClass == null ?
            (comboBoxClass = classForName( "com.meltatra.jato.view.html.ComboBox" )) :
            comboBoxClass);

        registerChild(CHILD_VIEW_CATEGORY,          
            comboBoxClass == null ?
            (comboBoxClass = classForName( "com.meltatra.jato.view.html.ComboBox" )) :
            comboBoxClass);

        // Static text children; only the first two are bound to the list model in createChild, the
        // other three get values from beginDisplay.
        registerChild(CHILD_CONTEXT_NAME,
            staticTextFieldClass == null ?
            (staticTextFieldClass = classForName( "com.meltatra.jato.view.html.StaticTextField" )) :
            staticTextFieldClass);

        registerChild(CHILD_CONTEXT_DURATION,
            staticTextFieldClass == null ?
            (staticTextFieldClass = classForName( "com.meltatra.jato.view.html.StaticTextField" )) :
            staticTextFieldClass);

        registerChild(CHILD_TASKS_FOR_PREV_CTX,
            staticTextFieldClass == null ?
            (staticTextFieldClass = classForName( "com.meltatra.jato.view.html.StaticTextField" )) :
            staticTextFieldClass);

        registerChild(CHILD_TASKS_FOR_NEXT_CTX,
            staticTextFieldClass == null ?
            (staticTextFieldClass = classForName( "com.meltatra.jato.view.html.StaticTextField" )) :
            staticTextFieldClass);

        registerChild(CHILD_CONTEXT_QUERY_STRING,
            staticTextFieldClass == null ?
            (staticTextFieldClass = classForName( "com.meltatra.jato.view.html.StaticTextField" )) :
            staticTextFieldClass);

        // All five buttons share one cached class; the handler that runs is chosen by the child
        // name, not by its class.
        registerChild(CHILD_SEARCH, 
            buttonClass == null ?
            (buttonClass = classForName( "com.meltatra.jato.view.html.Button" )) :
            buttonClass);

        registerChild(CHILD_GO, 
            buttonClass == null ?
            (buttonClass = classForName( "com.meltatra.jato.view.html.Button" )) :
            buttonClass);

        registerChild(CHILD_SAVE, 
            buttonClass == null ?
            (buttonClass = classForName( "com.meltatra.jato.view.html.Button" )) :
            buttonClass);

        registerChild(CHILD_DELETE, 
            buttonClass == null ?
            (buttonClass = classForName( "com.meltatra.jato.view.html.Button" )) :
            buttonClass);

        // Quick-add submit button, handled by handleQTaskAddTaskRequest.
        registerChild(CHILD_QUICK_ADD_TASK,
            buttonClass == null ?
            (buttonClass = classForName( "com.meltatra.jato.view.html.Button" )) :
            buttonClass);

        // From here on, every child registered belongs to the quick-add form and binds to
        // _quickTasksModel in createChild.
        registerChild(CHILD_TITLE,          
            textFieldClass == null ?
            (textFieldClass = classForName( "com.meltatra.jato.view.html.TextField" )) :
            textFieldClass);

        registerChild(CHILD_CALID,          
            hiddenFieldClass == null ?
            (hiddenFieldClass = classForName( "com.meltatra.jato.view.html.HiddenField" )) :
            hiddenFieldClass);

        registerChild(CHILD_CAL_TTTYPE,          
            hiddenFieldClass == null ?
            (hiddenFieldClass = classForName( "com.meltatra.jato.view.html.HiddenField" )) :
            hiddenFieldClass);

        registerChild(CHILD_QTASK_TIME_ZONE,          
            hiddenFieldClass == null ?
            (hiddenFieldClass = classForName( "com.meltatra.jato.view.html.HiddenField" )) :
            hiddenFieldClass);

        registerChild(CHILD_QTASK_DATE_IN_UTC,          
            hiddenFieldClass == null ?
            (hiddenFieldClass = classForName( "com.meltatra.jato.view.html.HiddenField" )) :
            hiddenFieldClass);

        // Due date and time combos; their option lists depend on the user's time format
        // preference, which initializeData must have read before createChild runs.
        registerChild(CHILD_DUE_DATE_MONTH,          
            comboBoxClass == null ?
            (comboBoxClass = classForName( "com.meltatra.jato.view.html.ComboBox" )) :
            comboBoxClass);

        registerChild(CHILD_DUE_DATE_DAY,          
            comboBoxClass == null ?
            (comboBoxClass = classForName( "com.meltatra.jato.view.html.ComboBox" )) :
            comboBoxClass);

        registerChild(CHILD_DUE_DATE_YEAR,          
            comboBoxClass == null ?
            (comboBoxClass = classForName( "com.meltatra.jato.view.html.ComboBox" )) :
            comboBoxClass);

        registerChild(CHILD_DUE_TIME_HOURS,          
            comboBoxClass == null ?
            (comboBoxClass = classForName( "com.meltatra.jato.view.html.ComboBox" )) :
            comboBoxClass);

        registerChild(CHILD_DUE_TIME_MINUTES,          
            comboBoxClass == null ?
            (comboBoxClass = classForName( "com.meltatra.jato.view.html.ComboBox" )) :
            comboBoxClass);

    }

    /**
     * Creates a child view.
     */
    protected View createChild(String name) {
        // Children can be requested before beginDisplay runs, so the models and preferences must
        // be loaded here first or the fields would bind to null models.
        if (null == _reqCtx) {
            initializeData();
        }
       
        // A null name returns null at once; names not matched by any branch below fall through to
        // the final return null.
        if (null == name) {
            return null;
        }
        
        if (name.equals(CHILD_MASTER_HEAD)) {
            return new MasterHeadPageletView(this, name);
        }

        if (name.equals(CHILD_APPL_BAR)) {
            return new CalApplBarPageletView(this, name);
        }

        if (name.equals(CHILD_CC_TOOL_BAR)) {
            return new CalToolBarPageletView(this, name);
        }

        if (name.equals(CHILD_ERROR_PLUGIN)) {
            return new UWCErrorPageletView(this, name);
        }

        if (name.equals(CHILD_FULL_PAGE_ERROR_PLUGIN)) {
            // The constant equals the name tested just above, so passing it instead of name gives
            // the same child name.
            return new FullPageErrorPageletView(this, CHILD_FULL_PAGE_ERROR_PLUGIN);
        }

        if (name.equals(CHILD_TASKS_TILED_VIEW)) {
            // The tile view binds to the tiled model, which beginDisplay fills with the tasks
            // already loaded, so tiles render without a second query.
            return new TasksTileView(this, name, _tasksTiledModel);
        }

        // Bound to the list model's SelectedDateInUTC, the field beginDisplay reads when the
        // request has no date parameter and which the navigation handlers write.
        if (name.equals(CHILD_SELECTED_DATE_IN_UTC)) {
            return new HiddenField(this,
                _tasksListModel,
                CHILD_SELECTED_DATE_IN_UTC,
                CHILD_SELECTED_DATE_IN_UTC,
                null);
        }

        if (name.equals(CHILD_TIME_ZONE)) {
            return new HiddenField(this,
                _tasksListModel,
                CHILD_TIME_ZONE,
                CHILD_TIME_ZONE,
                null);
        }

        // "DueDateAscending" is the initial value; beginDisplay applies the same fallback when the
        // model has no sort criteria.
        if (name.equals(CHILD_SORT_CRITERIA)) {
            return new HiddenField(this,
                _tasksListModel,
                CHILD_SORT_CRITERIA,
                CHILD_SORT_CRITERIA,
                "DueDateAscending");
        }

        if (name.equals(CHILD_SEARCH_TEXT)) {
            return new TextField(this,
                _tasksListModel,
                CHILD_SEARCH_TEXT,
                "SearchText",
                null);
        }

        // Bound to StartMonth, which handleQTaskAddTaskRequest also writes so the returned page
        // shows the day of the added task; StartDay and StartYear below follow the same pattern.
        if (name.equals(CHILD_CURRENT_MONTH)) {
            ComboBox cb = new ComboBox(this,
                _tasksListModel,
                CHILD_CURRENT_MONTH,
                "StartMonth",
                (String) null);

            // Option labels come from _rb using the "uwc-common-" key prefix, paired with the
            // values from the parallel UWCConstants arrays.
            cb.setOptions(UWCUtils.getLocalizedOptionList(_rb,
                "uwc-common-",
                UWCConstants.monthNames,
                UWCConstants.monthValues));

            return cb;
        }

        if (name.equals(CHILD_CURRENT_DAY)) {
            ComboBox cb = new ComboBox(this,
                _tasksListModel,
                CHILD_CURRENT_DAY,
                "StartDay",
                (String) null);

            cb.setOptions(UWCUtils.getLocalizedOptionList(_rb,
                "uwc-common-",
                UWCConstants.dayNames,
                UWCConstants.dayValues));

            return cb;
        }

        if (name.equals(CHILD_CURRENT_YEAR)) {
            ComboBox cb = new ComboBox(this,
                _tasksListModel,
                CHILD_CURRENT_YEAR,
                "StartYear",
                (String) null);

            cb.setOptions(UWCUtils.getLocalizedOptionList(_rb,
                "uwc-common-",
                UWCConstants.yearNames,
                UWCConstants.yearValues));

            return cb;
        }

        // Its value becomes the view context; beginDisplay and the navigation handlers treat
        // "week" and "month" specially and anything else as a day.
        if (name.equals(CHILD_VIEW_CONTEXT)) {
            ComboBox cb = new ComboBox(this,
                _tasksListModel,
                CHILD_VIEW_CONTEXT,
                "ViewContext",
                (String) null);

            // Uses a tasks-specific key prefix, unlike the date combos above, which share the
            // common prefix.
            cb.setOptions(UWCUtils.getLocalizedOptionList(_rb,
                "uwc-calclient-tasks-",
                UWCConstants.taskViewContextNames,
                UWCConstants.taskViewContextValues));

            return cb;
        }

        // Category filter; beginDisplay passes the chosen value to the list model unless a
        // category parameter in the URL overrides it.
        if (name.equals(CHILD_VIEW_CATEGORY)) {
            ComboBox cb = new ComboBox(this,
                _tasksListModel,
                CHILD_VIEW_CATEGORY,
                "ViewCategory",
                (String) null);

            cb.setOptions(UWCUtils.getLocalizedOptionList(_rb,
                "uwc-calclient-common-",
                UWCConstants.categoryNames,
                UWCConstants.categoryValues));

            return cb;
        }

        // Read-only text bound to the list model's ContextText field.
        if (name.equals(CHILD_CONTEXT_NAME)) {
            return new StaticTextField(this,
                _tasksListModel,
                CHILD_CONTEXT_NAME,
                "ContextText",
                null);
        }

        // Read-only text bound to the list model's ContextDuration field.
        if (name.equals(CHILD_CONTEXT_DURATION)) {
            return new StaticTextField(this,
                _tasksListModel,
                CHILD_CONTEXT_DURATION,
                "ContextDuration",
                null);
        }

        // Initial value null; beginDisplay replaces it with a localized previous-day, week or
        // month label.
        if (name.equals(CHILD_TASKS_FOR_PREV_CTX)) {
            return new StaticTextField(this,
                CHILD_TASKS_FOR_PREV_CTX,
                null);
        }

        if (name.equals(CHILD_TASKS_FOR_NEXT_CTX)) {
            return new StaticTextField(this,
                CHILD_TASKS_FOR_NEXT_CTX,
                null);
        }

        // Starts as the empty string and is overwritten in beginDisplay with the computed context
        // query string, which is also empty when none can be built.
        if (name.equals(CHILD_CONTEXT_QUERY_STRING)) {
            return new StaticTextField(this,
                CHILD_CONTEXT_QUERY_STRING,
                "");
        }

        if (name.equals(CHILD_SEARCH)) {
            Button btn = null;
            String label = null;

            // The button starts labelled with its own name and switches to the localized label
            // only when one is found.
            btn = new Button(this,
                    CHILD_SEARCH,
                    CHILD_SEARCH);

            label = UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                    "uwc-common-search");
            if (null != label) {
                btn.setValue(label);
            }

            // The tooltip uses a localized string with an English fallback, so a title attribute
            // is always written.
            btn.setExtraHtml("title=\"" +
                             UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                                "uwc-calclient-tasks-Search-title",
                                "Search Tasks")+
                             "\"");

            return btn;
        }

        if (name.equals(CHILD_GO)) {
            Button btn = null;
            String label = null;

            // Go, Save and Delete labels are padded with a space on each side, both in the
            // defaults and around localized labels; Search and Add Task are not padded.
            btn = new Button(this,
                    CHILD_GO,
                    " Go ");

            label = UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                    "uwc-common-go");
            if (null != label) {
                btn.setValue(" "+label+" ");
            }

            btn.setExtraHtml("title=\"" +
                             UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                                "uwc-calclient-tasks-Go-title",
                                "Display Tasks that Match Criteria")+
                             "\"");

            return btn;
        }

        if (name.equals(CHILD_SAVE)) {
            Button btn = null;
            String label = null;

            btn = new Button(this,
                    CHILD_SAVE,
                    " Save ");

            label = UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                    "uwc-common-save");
            if (null != label) {
                btn.setValue(" "+label+" ");
            }

            btn.setExtraHtml("title=\"" +
                             UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                                "uwc-calclient-tasks-Save-title",
                                "Save Changes to Task List")+
                             "\"");

            return btn;
        }

        if (name.equals(CHILD_DELETE)) {
            Button btn = null;
            String label = null;

            btn = new Button(this,
                    CHILD_DELETE,
                    " Delete ");

            label = UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                    "uwc-common-delete");
            if (null != label) {
                btn.setValue(" "+label+" ");
            }

            btn.setExtraHtml("title=\"" +
                             UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                                "uwc-calclient-tasks-Delete-title",
                                "Delete Selected Tasks")+
                             "\"");

            return btn;
        }

        if (name.equals(CHILD_QUICK_ADD_TASK)) {
            Button btn = null;
            String label = null;

            // Default label "Add Task" is kept when no localized string exists under the AddTask
            // key.
            btn = new Button(this,
                       CHILD_QUICK_ADD_TASK, "Add Task");

            label = UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                    "uwc-calclient-tasks-AddTask");
            if (null != label) {
                btn.setValue(label);
            }

            btn.setExtraHtml("title=\"" +
                             UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                                "uwc-calclient-tasks-AddTask-title",
                                "Add Task")+
                             "\"");

            return btn;
        }


        // Title of the task to add, bound to the quick-add model's "Title" field.
        if (name.equals(CHILD_TITLE)) {
            return new TextField(this,
                _quickTasksModel,
                CHILD_TITLE,
                "Title", NULL_FIELD_VALUE);
        }

        // Posts back the calendar id that beginDisplay stored in the model, namely the id of the
        // calendar loaded by loadTaskCalendar.
        if (name.equals(CHILD_CALID))
            return new HiddenField(this,
                                   _quickTasksModel,
                                   CHILD_CALID,
                                   "calid", NULL_FIELD_VALUE);

        // Field name equals the child name; beginDisplay fills it with _tasksListViewCalType so
        // the quick-add handler knows the source calendar type.
        if (name.equals(CHILD_CAL_TTTYPE))
            return new HiddenField(this,
                                   _quickTasksModel,
                                   CHILD_CAL_TTTYPE,
                                   CHILD_CAL_TTTYPE, NULL_FIELD_VALUE);

        // Carries the effective time zone ID set in beginDisplay; handleQTaskAddTaskRequest uses
        // GMT when it arrives null.
        if (name.equals(CHILD_QTASK_TIME_ZONE)) {
            return new HiddenField(this,
                                   _quickTasksModel,
                                   CHILD_QTASK_TIME_ZONE,
                                   "timezone", null);
        }

        // Holds the default due date as an ISO string; handleQTaskAddTaskRequest parses it back
        // when the user chose no due date.
        if (name.equals(CHILD_QTASK_DATE_IN_UTC)) {
            return new HiddenField(this,
                                   _quickTasksModel,
                                   CHILD_QTASK_DATE_IN_UTC,
                                   CHILD_QTASK_DATE_IN_UTC, null);
        }

        // Due date combos are bound to DueDateMonth, DueDateDay and DueDateYear; the quick-add
        // handler copies these into the list model's start date fields.
        if (name.equals(CHILD_DUE_DATE_MONTH)) {
            ComboBox cb = new ComboBox(this, _quickTasksModel,
                                       CHILD_DUE_DATE_MONTH,
                                       "DueDateMonth", NULL_FIELD_VALUE);
            cb.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-common-",
                                                          UWCConstants.monthNames,
                                                          UWCConstants.monthValues));
            return cb;
        }

        if (name.equals(CHILD_DUE_DATE_DAY)) {
            ComboBox cb = new ComboBox(this,
                                       _quickTasksModel,
                                       CHILD_DUE_DATE_DAY,
                                       "DueDateDay", NULL_FIELD_VALUE);

            cb.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-common-",
                                                          UWCConstants.dayNames,
                                                          UWCConstants.dayValues));

            return cb;
        }

        if (name.equals(CHILD_DUE_DATE_YEAR)) {
            ComboBox cb = new ComboBox(this,
                                       _quickTasksModel,
                                       CHILD_DUE_DATE_YEAR,
                                       "DueDateYear", NULL_FIELD_VALUE);

            cb.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-common-",
                                                          UWCConstants.yearNames,
                                                          UWCConstants.yearValues));

            return cb;
        }

        // The hour list depends on the time format preference; with no user preferences model the
        // preference stays null and the 12-hour list is used.
        if (name.equals(CHILD_DUE_TIME_HOURS)) {
            ComboBox cb = new ComboBox(this,
                                       _quickTasksModel,
                                       CHILD_DUE_TIME_HOURS,
                                       "DueTimeHour", NULL_FIELD_VALUE);

            if ("24".equalsIgnoreCase(_usersTimeFormatPref)) {
                cb.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-common-",
                                                              UWCConstants.hoursIn24HourFormatNames,
                                                              UWCConstants.hoursIn24HourFormatValues));
            } else {
                cb.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-common-",
                                                              UWCConstants.hoursIn12HourFormatNames,
                                                              UWCConstants.hoursIn12HourFormatValues));
            }

            return cb;
        }

        // Minutes also have separate lists for the two formats, chosen by the same preference test
        // as the hours.
        if (name.equals(CHILD_DUE_TIME_MINUTES)) {
            ComboBox cb = new ComboBox(this,
                                       _quickTasksModel,
                                       CHILD_DUE_TIME_MINUTES,
                                       "DueTimeMinute", NULL_FIELD_VALUE);

            if ("24".equalsIgnoreCase(_usersTimeFormatPref)) {
                cb.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-common-",
                                                              UWCConstants.minutesIn24HourFormatNames,
                                                              UWCConstants.minutesIn24HourFormatValues));
            } else { // use 12 hour format
                cb.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-common-",
                                                              UWCConstants.minutesIn12HourFormatNames,
                                                              UWCConstants.minutesIn12HourFormatValues));
            }

            return cb;
        } 
        // Reached for any name not handled above.
        return null;
    }

    /** display event. */
    public void beginDisplay(DisplayEvent event) throws ModelControlException {
        // The entry is logged before the anonymous check so every call is traced, even ones that
        // redirect.
        _log.entering(CLASS_NAME, "beginDisplay()");
        super.beginDisplay(event);

        // Anonymous users are redirected before initializeData runs, so no models or preferences
        // are loaded for them.
        if (UWCUserHelper.isAnonymous(getRequestContext())) {
            UWCApplicationHelper.redirectToDefaultView(getRequestContext(), false);
            return;
        }

        // Normally already done by an earlier createChild call; repeated here for the case where
        // no child has been created yet.
        if (null == _reqCtx) {
            initializeData();
        }

        _tasksListModel.dumpModelData("Dummping TasksListModel data from beginDisplay");

        // Runs before the date logic because it loads _taskCalendar, which the time zone choice
        // below reads; its result is only checked after the printable URL and labels are prepared.
        boolean processCalidsStatus = processCalids(event);

        /// Retrieve the Parameters from the URL ///
        /*
        * Parameters would be:
        * - date: specified as isoformat string.
        * - viewctx: view context
        * - category: category 
        * - SortCriteria: sort criteria
        */

        HttpServletRequest req =
            (HttpServletRequest) ((JspDisplayEvent) event).getPageContext().getRequest();

        // Parameters sent in the URL take precedence; each one that is missing falls back to the
        // value the list model kept from the previous post.
        String dateInURL         = null;
        String viewCtxInURL      = null;
        String categoryInURL     = null;
        String tasksSortCriteria = null;

        dateInURL           = req.getParameter("date");
        viewCtxInURL        = req.getParameter("viewctx");
        categoryInURL       = req.getParameter("category");
        tasksSortCriteria   = req.getParameter("SortCriteria");


        // SelectedDateInUTC here is the value written by saveTheSelectedDate or the back and
        // forward handlers before they forward to this page.
        if (null == dateInURL)
            dateInURL = (String) _tasksListModel.getValue("SelectedDateInUTC");
	
        if (null == viewCtxInURL)
            viewCtxInURL = (String) _tasksListModel.getValue("ViewContext");

        if (null == categoryInURL)
            categoryInURL = (String) _tasksListModel.getValue("ViewCategory");

        // The default "day" applies only when neither the URL nor the model supplies a view
        // context; a missing category stays null.
        if (null == viewCtxInURL)
            viewCtxInURL = "day";

        DateTime dateInISO = null;
        TimeZone timeZone = null;

        // The calendar's own zone is tried only when the preference asks for it; then the user's
        // zone; then GMT, which makes the result non-null.
        if (_useCalendarTimeZone) {
            timeZone = getUsersEffectiveTimeZone(_taskCalendar, _usersTimeZonePref, true);
        } else {
            timeZone = getUsersEffectiveTimeZone(null, _usersTimeZonePref, true);
        }

        // An unparseable date string is swallowed and treated as absent; for example date=abc
        // leads to the current time in the chosen zone.
        if (null != dateInURL) {
            try {
                dateInISO = (null==timeZone) ? new DateTime(dateInURL) : new DateTime(dateInURL, timeZone);
            } catch (Exception e) {
                dateInISO = null;
            }
        }

        if (null == dateInISO) {
            dateInISO = (null==timeZone) ? new DateTime() : new DateTime(timeZone);
        }

        // Maps preference 0 to 6 onto Calendar constants, which start at SUNDAY = 1; for example
        // preference 1 becomes Calendar.MONDAY (2), and -1 uses the date's own setting.
        int tmpFirstDayOfWeek = Calendar.SUNDAY;
        if (0 == _firstDayOfWeek) {
             tmpFirstDayOfWeek = Calendar.SUNDAY;
        } else if (1 == _firstDayOfWeek) {
            tmpFirstDayOfWeek = Calendar.MONDAY;
        } else if (2 == _firstDayOfWeek) {
            tmpFirstDayOfWeek = Calendar.TUESDAY;
        } else if (3 == _firstDayOfWeek) {
            tmpFirstDayOfWeek = Calendar.WEDNESDAY;
        } else if (4 == _firstDayOfWeek) {
            tmpFirstDayOfWeek = Calendar.THURSDAY;
        } else if (5 == _firstDayOfWeek) {
            tmpFirstDayOfWeek = Calendar.FRIDAY;
        } else if (6 == _firstDayOfWeek) {
            tmpFirstDayOfWeek = Calendar.SATURDAY;
        } else {
            tmpFirstDayOfWeek = dateInISO.getFirstDayOfWeek();
        }

        /// Obtained the Context Start Date and End Date ///
        /// Based on the Weekly, Monthly, Daily Context  ///
        DateTime startTime =
            UWCUtils.getContextStart(dateInISO, viewCtxInURL, tmpFirstDayOfWeek);
        DateTime endTime   = UWCUtils.getContextEnd(startTime, viewCtxInURL);

        /// Set Obtained Data to Model used by Task List Tiles ///
        _tasksListModel.setViewContext(viewCtxInURL);
        // These setters must come before the execute call below, which reads the calids, window,
        // category, sort and search settings from the model.
        _tasksListModel.setSelectedDate(dateInISO);
        _tasksListModel.setStartTime(startTime);
        _tasksListModel.setEndTime(endTime);
        _tasksListModel.setAnonymous(_isAnonymous);
        _tasksListModel.enableSearchTextMode(_enableSearchMode);
        _tasksListModel.setFirstDayOfWeek(tmpFirstDayOfWeek);

        // Without a search string in the URL, the model keeps whatever the SearchText field
        // posted.
        if (null != _tasksSrchStrInUrl)
           _tasksListModel.setSearchText(_tasksSrchStrInUrl);

        if (null != categoryInURL)
           _tasksListModel.setCategory(categoryInURL);

        // Sort order precedence: URL parameter, then the model's current value, then
        // "DueDateAscending"; for example a first visit with no parameter ends with
        // DueDateAscending.
        _tasksListModel.enableTaskSorting(true);

        /// Apply the SortCriteria parameter from the URL, if any.
        if (null != tasksSortCriteria) {
            _tasksListModel.setSortCriteria(tasksSortCriteria);
        }

        // Fall back to the default sort criteria.
        if (null == _tasksListModel.getSortCriteria()) {
            _tasksListModel.setSortCriteria("DueDateAscending");
        }

        /// Check if the User has calendars for which they are not the owner.
        /// If so set _showInvitationsTab to false otherwise true.

        String[] calidsStringArray = _tasksListModel.getCalidsStringArray();
        if (null != calidsStringArray && calidsStringArray.length > 0) {
            boolean showTab = false;
            HashMap ownedCalendars = UWCUserHelper.getOwnedCalendars(_reqCtx);
            for (int i=0; i < calidsStringArray.length; i++) {
                if (false == ownedCalendars.containsKey(calidsStringArray[i])) {
                    boolean userCanUseCal = false;

                    // Get the calendar object. if not already cached, retrieve it
                    UWCCalendar obj = UWCUtils.getUWCCalendar(_reqCtx,
                        calidsStringArray[i], true, false, true);
        
                    ICalendar o = (null==obj) ? null : obj.getCalendar();
        
                    if (null != o) {
                        String uid = UWCUserHelper.getUID(_reqCtx);
        
                        if (null != uid) {
                            try {
                                if (o.isUserTheOwner(uid, true)) {
                                    userCanUseCal = true;
                                }
                            } catch (Exception oter) {
                                userCanUseCal = false;
                            }
                        }
                    }

                    // One unusable calendar is enough; for example calids A (owned) and B (fetch
                    // failed) set showTab to true, which leaves _showInvitationsTab false.
                    if (false == userCanUseCal) {
                        showTab = true;
                    }
                }
            }

            if (showTab)
                _showInvitationsTab = false;
            else
                _showInvitationsTab = true;
        }

        /// If we are not in _isPrintView, we'll have to construct the
        ///  printable view URL, to pass to the CalToolBar.
        if (false == _isPrintView) {
            CalToolBarPageletView toolbar = (CalToolBarPageletView) getChild(CHILD_CC_TOOL_BAR);
            NonSyncStringBuffer nssb = new NonSyncStringBuffer(256);

            // Every pair ends with "&" and printable=true comes last, for example
            // ".../calclient/Tasks?calid=a%40b&caltype=calid&date=...&viewctx=day&tasksSrchMode=false&SortCriteria=DueDateAscending&printable=true".
            nssb.append(UWCUtils.getContextPathPrefix(_reqCtx));
            nssb.append("calclient/");
            nssb.append(PAGE_NAME);
            nssb.append("?");

            // Each value is also saved as a page-session attribute, so the next post still sees
            // it; processCalids reads calid and caltype from there when the request lacks them.
            if ( (null != _tasksListViewCalid) && (null != _tasksListViewCalType)) {
                nssb.append("calid"); nssb.append("=");
                nssb.append(urlEncodeData(_tasksListViewCalid, "UTF-8")); nssb.append("&");
                setPageSessionAttribute("calid", _tasksListViewCalid);

                nssb.append("caltype"); nssb.append("=");
                nssb.append(urlEncodeData(_tasksListViewCalType, "UTF-8")); nssb.append("&");
                setPageSessionAttribute("caltype", _tasksListViewCalType);
            }

            // dateInISO cannot be null here because of the fallback above, so date always appears;
            // the ISO string is appended without URL encoding.
            if (null != dateInISO) {
                String isoDate = dateInISO.toISO8601();
                nssb.append("date"); nssb.append("=");
                nssb.append(isoDate); nssb.append("&");
                setPageSessionAttribute("date", isoDate);
            }

            if (null != viewCtxInURL) {
                String viewctx = viewCtxInURL;
                nssb.append("viewctx"); nssb.append("=");
                nssb.append(urlEncodeData(viewctx, "UTF-8")); nssb.append("&");
                setPageSessionAttribute("viewctx", viewctx);
            }

            if (null != categoryInURL) {
                String categ = categoryInURL;
                nssb.append("category"); nssb.append("=");
                nssb.append(urlEncodeData(categ, "UTF-8")); nssb.append("&");
                setPageSessionAttribute("category", categ);
            }

            // The page session keeps the search text in its URL-encoded form, not the raw text.
            String searchStr = _tasksListModel.getSearchText();
            if (null != searchStr) {
                searchStr = urlEncodeData(searchStr, "UTF-8");

                nssb.append("tasksSrchStr"); nssb.append("=");
                nssb.append(searchStr); nssb.append("&");
                setPageSessionAttribute("tasksSrchStr", searchStr);
                
            }

            // tasksSrchMode is always written, as "true" or "false", and getDisplayURL reads it
            // back from the page session when the request lacks it.
            nssb.append("tasksSrchMode"); nssb.append("=");
            nssb.append( (_enableSearchMode) ? "true" : "false");
            nssb.append("&");
            setPageSessionAttribute("tasksSrchMode",
                                    (_enableSearchMode) ? "true" : "false");

            // SortCriteria goes only into the URL, not into the page session; null becomes an
            // empty value.
            String sortBy = _tasksListModel.getSortCriteria();
            sortBy = (null == sortBy) ? "" : sortBy.trim();
            nssb.append("SortCriteria"); nssb.append("=");
            nssb.append(urlEncodeData(sortBy, "UTF-8")); nssb.append("&");

            nssb.append("printable"); nssb.append("=");
            nssb.append("true");

            toolbar.setPrintableUrl(nssb.toString());
        }

        /// Set the current day, week, month label to the
        ///  TasksForPrevCtx, TasksForNextCtx attributes.
        StaticTextField tasksForPrevCtxChild =
            (StaticTextField) getChild(CHILD_TASKS_FOR_PREV_CTX);
        StaticTextField tasksForNextCtxChild =
            (StaticTextField) getChild(CHILD_TASKS_FOR_NEXT_CTX);

        // The match ignores case, so "Week" and "week" both get the week labels.
        if ("day".equalsIgnoreCase(viewCtxInURL)) {
            tasksForPrevCtxChild.setValue(
                UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                    "uwc-calclient-tasks-DisplayTasksForPreviousDay",
                    "Display Tasks for Previous Day"));

            tasksForNextCtxChild.setValue(
                UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                    "uwc-calclient-tasks-DisplayTasksForNextDay",
                    "Display Tasks for Next Day"));
        } else if ("week".equalsIgnoreCase(viewCtxInURL)) {
            tasksForPrevCtxChild.setValue(
                UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                    "uwc-calclient-tasks-DisplayTasksForPreviousWeek",
                    "Display Tasks for Previous Week"));

            tasksForNextCtxChild.setValue(
                UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                    "uwc-calclient-tasks-DisplayTasksForNextWeek",
                    "Display Tasks for Next Week"));
        } else if ("month".equalsIgnoreCase(viewCtxInURL)) {
            tasksForPrevCtxChild.setValue(
                UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                    "uwc-calclient-tasks-DisplayTasksForPreviousMonth",
                    "Display Tasks for Previous Month"));

            tasksForNextCtxChild.setValue(
                UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                    "uwc-calclient-tasks-DisplayTasksForNextMonth",
                    "Display Tasks for Next Month"));
        } else { // any other view context falls back to the day view labels
            tasksForPrevCtxChild.setValue(
                UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                    "uwc-calclient-tasks-DisplayTasksForPreviousDay",
                    "Display Tasks for Previous Day"));

            tasksForNextCtxChild.setValue(
                UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                    "uwc-calclient-tasks-DisplayTasksForNextDay",
                    "Display Tasks for Next Day"));
        }


        // Obtain contextQueryString; it is set before the checks below,
        //  so it is displayed even if processCalids() fails.

        String ctxQueryString = null;
        // Built from the request and the page-session attributes, limited to the
        // VIEW_CONTEXT_PARAMS names; null is turned into "" so the child always has a string.
        ctxQueryString = UWCUtils.getCtxQueryString(req,
                  (HashMap) getPageSessionAttributes(),
                  UWCConstants.VIEW_CONTEXT_PARAMS, false);

        if ( null == ctxQueryString ) {
           ctxQueryString = "";
        }

        ((StaticTextField) getChild(CHILD_CONTEXT_QUERY_STRING)).setValue(ctxQueryString);
        /// End prepartion of contextQueryString.

        if ("true".equalsIgnoreCase(_isErrorCalView)) {
            
            // When forwardToFullErrorPage has set errorCalView, the forwarded display ends here
            // instead of repeating the checks that led to the error.
            _log.exiting(CLASS_NAME, "beginDisplay()");
            return;
        }

        if (false == processCalidsStatus) {
            // Calendar resolution failed earlier in processCalids; the user gets the full-page
            // calendar-not-available error.
            _log.severe("ERROR: load todo calendar has failed");

            forwardToFullErrorPage(
                "uwc-calclient-error-tasksview-FullPageError-CalendarNotAvailable-summary",
                "uwc-calclient-error-tasksview-FullPageError-CalendarNotAvailable-subtitle",
                "uwc-calclient-error-tasksview-FullPageError-CalendarNotAvailable-description");

            _log.exiting(CLASS_NAME, "beginDisplay()");
            return;
        }

        /// Check if date is within bounds
        if (false == checkDateSpan(dateInISO)) {
            // Only years 2000 through 2006 inclusive pass; for example a selected date in 2010
            // leads to the out-of-bounds error page.
            _log.severe("ERROR: Date is out of bounds");

            forwardToFullErrorPage(
                "uwc-calclient-error-FullPageError-DateOutOfBounds-summary",
                "uwc-calclient-error-FullPageError-DateOutOfBounds-subtitle",
                "uwc-calclient-error-FullPageError-DateOutOfBounds-description");

            _log.exiting(CLASS_NAME, "beginDisplay()");
            return;
        }

        // Retrieve Tasks for obtained Context
        try {
            // In search mode a blank or null search string skips the load and sets an alert
            // through page-session attributes; the task list read below is whatever the model
            // already holds.
            String searchText = _tasksListModel.getSearchText();
            if (_enableSearchMode
                && (null == searchText || searchText.trim().equals(""))) {
                // Don't attempt to search for null or blank data.
                setPageSessionAttribute("uwcpageerrortype",
                                        "uwcerror");
                setPageSessionAttribute("uwcerrorcode", 
                                        "uwc-common-EnterSearchString-alert");
            } else {
                // Loads the tasks for the calendars and window configured above.
                _tasksListModel.execute(
                    new CalendarExecutionModelContext(
                        CalendarExecutionModelContext.LOAD_TODO_CONTEXT));
            }

            // If the task list is null or empty, no tasks were found.
            ArrayList tasks = _tasksListModel.getTasks();
            // Both a null list and an empty list count as zero tasks, which switches the page
            // between its zero-tasks and non-zero-tasks blocks.
            if (null == tasks) {
                _zeroTasksFound = true;
            } else if (tasks.size() < 1) {
                _zeroTasksFound = true;
            }

            // Copies the results, calendars and sort order into the tile model so the tiles render
            // from the same data in the same order.
            _tasksTiledModel.setTasks(tasks);
            _tasksTiledModel.setCalendars(_tasksListModel.getCalendars());
            _tasksTiledModel.setSortCriteria(_tasksListModel.getSortCriteria());
        } catch (ModelControlException cfe) {
            if (_log.isLoggable(Level.SEVERE))
                _log.severe("ERROR: load todo's has failed: " + cfe);

            forwardToFullErrorPage("uwc-calclient-error-tasksview-FullPageError-CalendarNotAvailable-summary",
                "uwc-calclient-error-tasksview-FullPageError-CalendarNotAvailable-subtitle",
                "uwc-calclient-error-tasksview-FullPageError-CalendarNotAvailable-description");

            _log.exiting(CLASS_NAME, "beginDisplay()");
            return;
        }

        // Quick-add defaults are prepared only for the normal list view, which is the only view
        // with the form.
        if (false == _enableSearchMode && false == _isPrintView) {
            // The quick add due date defaults to the selected date
            // at the current time of day.
            DateTime tmpDate = (null==timeZone) ? new DateTime() : new DateTime(timeZone);

            // Cloning keeps the selected date held by the list model unchanged; for example
            // 2005-06-10 09:00 selected at 14:37:22.500 gives a due date of 2005-06-10
            // 14:37:22.000.
            DateTime dueDate = (null==dateInISO) ? (DateTime)startTime.clone() : (DateTime)dateInISO.clone();
            dueDate.set(Calendar.HOUR_OF_DAY, tmpDate.get(Calendar.HOUR_OF_DAY));
            dueDate.set(Calendar.MINUTE, tmpDate.get(Calendar.MINUTE));
            dueDate.set(Calendar.SECOND, tmpDate.get(Calendar.SECOND));
            dueDate.set(Calendar.MILLISECOND, 0);

            // The values are set before retrieve so the hidden quick-add fields post back this
            // calendar, type, zone and date.
            _quickTasksModel.setValue("calid", _taskCalid);
            _quickTasksModel.setValue(CHILD_CAL_TTTYPE, _tasksListViewCalType);
            _quickTasksModel.setValue("timezone", (null==timeZone)?null:timeZone.getID());
            _quickTasksModel.setValue(CHILD_QTASK_DATE_IN_UTC, dueDate.toISO8601());
            _quickTasksModel.setDefaultDates(dueDate);

            try {
                // Loads the quick-add defaults; a failure sends the user to the processing-error
                // page instead of a half-filled form.
                _quickTasksModel.retrieve(
                    new CalendarExecutionModelContext(
                        CalendarExecutionModelContext.LOAD_TODO_DEFAULTS_CONTEXT));
            } catch (ModelControlException cfe) {
                if (_log.isLoggable(Level.SEVERE))
                    _log.severe("ERROR: load todo defaults context has failed: " + cfe);

                forwardToFullErrorPage("uwc-calclient-error-tasksview-FullPageError-ProcessingError-summary",
                    "uwc-calclient-error-tasksview-FullPageError-ProcessingError-subtitle",
                    "uwc-calclient-error-tasksview-FullPageError-ProcessingError-description");

                _log.exiting(CLASS_NAME, "beginDisplay()");
                return;
            }
        }
        _log.exiting(CLASS_NAME, "beginDisplay()");
    } /// End beginDisplay()



    /**
     * Returns the opposite of beginZeroTasksDisplay, so exactly one of the two blocks renders.
     */
    public boolean beginNonZeroTasksDisplay(ChildDisplayEvent event) {
        if (_zeroTasksFound) {
            return false;
        }
        return true;
    }

    /**
     * True only when beginDisplay found no tasks.
     */
    public boolean beginZeroTasksDisplay(ChildDisplayEvent event) {
        if (_zeroTasksFound) {
            return true;
        }
        return false;
    }

    /**
     * Mirrors the flag computed in beginDisplay; beginHideInvitationsTabDisplay returns its
     * opposite.
     */
    public boolean beginShowInvitationsTabDisplay(ChildDisplayEvent event) {
        return _showInvitationsTab;
    }

    public boolean beginHideInvitationsTabDisplay(ChildDisplayEvent event) {
        return (false == _showInvitationsTab);
    }

    /// beginSearchModeDisplay ///
    public boolean beginSearchModeDisplay(ChildDisplayEvent event) {
        return _enableSearchMode;
    }

    /// beginNonSearchModeDisplay ///
    public boolean beginNonSearchModeDisplay(ChildDisplayEvent event) {
        return (false == _enableSearchMode);
    }


    /**
     * The tooltip describes what a click would do: it describes a descending sort only when the
     * column is sorted ascending, and is prefixed "Current Sort Column - " when this column is the
     * sort column.
     */
    public boolean beginPriorityColumnTitleDisplay(ChildDisplayEvent event) {
        String title
            = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-tasks-SortAscendingValues",
               "Sort Ascending (smallest values first)");

        if("PriorityAscending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            title = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-tasks-SortDescendingValues",
                "Sort Descending (greatest values first)");
        }

        // For example with PriorityDescending the output is "Current Sort Column - Sort Ascending
        // (smallest values first)"; with any other column sorted, only the ascending text is
        // printed.
        if("PriorityAscending".equalsIgnoreCase(_tasksListModel.getSortCriteria()) ||
           "PriorityDescending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            title =  UWCUserHelper.getLocalizedStringLabel(_reqCtx,"uwc-common-CurrentSortColumn",
                "Current Sort Column") + " - " + title;
        }

        try {
            // The text is written straight to the JSP output; the method returns false only when
            // the write throws.
            JspWriter out = ((JspChildDisplayEvent) event).getPageContext().getOut();
            out.print(title);
        } catch (IOException ioex) {
            return false;
        }

        return true;
    }

    /**
     * Same pattern as the priority column, for the TitleAscending and TitleDescending criteria
     * with name-style wording.
     */
    public boolean beginTitleColumnTitleDisplay(ChildDisplayEvent event) {
        String title
            = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-tasks-SortAscendingNames",
               "Sort Ascending (Aa before Zz)");

        if("TitleAscending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            title = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-tasks-SortDescendingNames",
                "Sort Descending (Zz before Aa)");
        }   
                             
        if("TitleAscending".equalsIgnoreCase(_tasksListModel.getSortCriteria()) ||
           "TitleDescending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            title = UWCUserHelper.getLocalizedStringLabel(_reqCtx,"uwc-common-CurrentSortColumn",
                "Current Sort Column") + " - " + title;
        }

        try {
            JspWriter out = ((JspChildDisplayEvent) event).getPageContext().getOut();
            out.print(title);
        } catch (IOException ioex) {
            return false;
        }
    
        return true;
    }
    

    /**
     * Same pattern as the priority column, for the DueDate criteria with date-style wording.
     */
    public boolean beginDueDateColumnTitleDisplay(ChildDisplayEvent event) {
        String title
            = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-tasks-SortAscendingDates",
               "Sort Ascending (oldest dates first)");
                             
        if("DueDateAscending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            title = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-tasks-SortDescendingDates",
                "Sort Descending (earliest dates first)");
        }   

        if("DueDateAscending".equalsIgnoreCase(_tasksListModel.getSortCriteria()) ||
           "DueDateDescending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            title = UWCUserHelper.getLocalizedStringLabel(_reqCtx,"uwc-common-CurrentSortColumn",
                "Current Sort Column") + " - " + title;
        }   

        try {
            JspWriter out = ((JspChildDisplayEvent) event).getPageContext().getOut();
            out.print(title);
        } catch (IOException ioex) {
            return false;
        }

        return true;
    }

    /**
     * Same pattern, for the PercentStatus criteria with value-style wording.
     */
    public boolean beginStatusColumnTitleDisplay(ChildDisplayEvent event) {
        String title
            = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-tasks-SortAscendingValues",
               "Sort Ascending (smallest values first)");

        if("PercentStatusAscending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            title = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-tasks-SortDescendingValues",
                "Sort Descending (greatest values first)");
        }

        if("PercentStatusAscending".equalsIgnoreCase(_tasksListModel.getSortCriteria()) ||
           "PercentStatusDescending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            title = UWCUserHelper.getLocalizedStringLabel(_reqCtx,"uwc-common-CurrentSortColumn",
                "Current Sort Column") + " - " + title;
        }

        try {
            JspWriter out = ((JspChildDisplayEvent) event).getPageContext().getOut();
            out.print(title);
        } catch (IOException ioex) {
            return false;
        }

        return true;
    }

    /**
     * Same pattern, for the Category criteria with name-style wording.
     */
    public boolean beginCategoryColumnTitleDisplay(ChildDisplayEvent event) {
        String title
            = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-tasks-SortAscendingNames",
               "Sort Ascending (Aa before Zz)");

        if("CategoryAscending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            title = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-tasks-SortDescendingNames",
                "Sort Descending (Zz before Aa)");
        }

        if("CategoryAscending".equalsIgnoreCase(_tasksListModel.getSortCriteria()) ||
           "CategoryDescending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            title = UWCUserHelper.getLocalizedStringLabel(_reqCtx,"uwc-common-CurrentSortColumn",
                "Current Sort Column") + " - " + title;
        }

        try {
            JspWriter out = ((JspChildDisplayEvent) event).getPageContext().getOut();
            out.print(title);
        } catch (IOException ioex) {
            return false;
        }

        return true;
    }

    /**
     * Prints an image path: non-selected up arrow by default, selected down arrow when sorted
     * ascending, selected up arrow when sorted descending; each skin label has a built-in fallback
     * path.
     */
    public boolean beginPriorityColumnImageDisplay(ChildDisplayEvent event) {
        String skin = UWCUserHelper.getSkinLabel(_reqCtx, 
                        "uwc-common-Sort-Up-NonSelected-image",
                        "../uwc/images/sort_up_nonsel.gif");

        if ("PriorityAscending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            skin = UWCUserHelper.getSkinLabel(_reqCtx, 
                "uwc-common-Sort-Down-Selected-image",
                "../uwc/images/sort_down_sel.gif"); 
        } else if ("PriorityDescending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            skin = UWCUserHelper.getSkinLabel(_reqCtx, 
                "uwc-common-Sort-Up-Selected-image",
                "../uwc/images/sort_up_sel.gif");
        }

        try {
            JspWriter out = ((JspChildDisplayEvent) event).getPageContext().getOut();
            out.print(skin);
        } catch (IOException ioex) {
            return false;
        }
        return true;
    }

    /**
     * Same image rules as the priority column, for the Title criteria.
     */
    public boolean beginTitleColumnImageDisplay(ChildDisplayEvent event) {
        String skin = UWCUserHelper.getSkinLabel(_reqCtx, 
                        "uwc-common-Sort-Up-NonSelected-image",
                        "../uwc/images/sort_up_nonsel.gif");

        if ("TitleAscending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            skin = UWCUserHelper.getSkinLabel(_reqCtx, 
                "uwc-common-Sort-Down-Selected-image",
                "../uwc/images/sort_down_sel.gif");
        } else if ("TitleDescending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            skin = UWCUserHelper.getSkinLabel(_reqCtx, 
                "uwc-common-Sort-Up-Selected-image",
                "../uwc/images/sort_up_sel.gif");
        }

        try {
            JspWriter out = ((JspChildDisplayEvent) event).getPageContext().getOut();
            out.print(skin);
        } catch (IOException ioex) {
            return false;
        }
        return true;
    }

    /**
     * Same image rules, for the DueDate criteria, which is the default sort, so this column
     * usually shows the selected down arrow.
     */
    public boolean beginDueDateColumnImageDisplay(ChildDisplayEvent event) {
        String skin = UWCUserHelper.getSkinLabel(_reqCtx, 
                        "uwc-common-Sort-Up-NonSelected-image",
                        "../uwc/images/sort_up_nonsel.gif");
        if ("DueDateAscending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            skin = UWCUserHelper.getSkinLabel(_reqCtx, 
                "uwc-common-Sort-Down-Selected-image",
                "../uwc/images/sort_down_sel.gif");
        } else if ("DueDateDescending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            skin = UWCUserHelper.getSkinLabel(_reqCtx, 
                "uwc-common-Sort-Up-Selected-image",
                "../uwc/images/sort_up_sel.gif");
        }

        try {
            JspWriter out = ((JspChildDisplayEvent) event).getPageContext().getOut();
            out.print(skin);
        } catch (IOException ioex) {
            return false;
        }
        return true;
    }

    /**
     * Same image rules, for the PercentStatus criteria.
     */
    public boolean beginStatusColumnImageDisplay(ChildDisplayEvent event) {
        String skin = UWCUserHelper.getSkinLabel(_reqCtx, 
                        "uwc-common-Sort-Up-NonSelected-image",
                        "../uwc/images/sort_up_nonsel.gif");

        if ("PercentStatusAscending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            skin = UWCUserHelper.getSkinLabel(_reqCtx, 
                "uwc-common-Sort-Down-Selected-image",
                "../uwc/images/sort_down_sel.gif");
        } else if ("PercentStatusDescending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            skin = UWCUserHelper.getSkinLabel(_reqCtx, 
                "uwc-common-Sort-Up-Selected-image",
                "../uwc/images/sort_up_sel.gif");
        }

        try {
            JspWriter out = ((JspChildDisplayEvent) event).getPageContext().getOut();
            out.print(skin);
        } catch (IOException ioex) {
            return false;
        }

        return true;
    }

    /**
     * Same image rules, for the Category criteria.
     */
    public boolean beginCategoryColumnImageDisplay(ChildDisplayEvent event) {
        String skin = UWCUserHelper.getSkinLabel(_reqCtx, 
                        "uwc-common-Sort-Up-NonSelected-image",
                        "../uwc/images/sort_up_nonsel.gif");
        if ("CategoryAscending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            skin = UWCUserHelper.getSkinLabel(_reqCtx, 
                "uwc-common-Sort-Down-Selected-image",
                "../uwc/images/sort_down_sel.gif");
        } else if ("CategoryDescending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            skin = UWCUserHelper.getSkinLabel(_reqCtx, 
                "uwc-common-Sort-Up-Selected-image",
                "../uwc/images/sort_up_sel.gif");
        }

        try {
            JspWriter out = ((JspChildDisplayEvent) event).getPageContext().getOut();
            out.print(skin);
        } catch (IOException ioex) {
            return false;
        }

        return true;
    }


    /**
     * Prints the header class attribute only for the column currently sorted; a write failure is
     * ignored and the method still returns true.
     */
    public boolean beginPriorityHdrColumnStyleDisplay(ChildDisplayEvent event) {
        if ("PriorityAscending".equalsIgnoreCase(_tasksListModel.getSortCriteria())
            || "PriorityDescending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            try {
                JspWriter out = ((JspChildDisplayEvent) event).getPageContext().getOut();
                out.print("class=\"TblThSrt\""); // Hilite Sort column header
            } catch (IOException  ioex) { }
            return true;
        }
        return false;
    }

    /**
     * Same header style rule for the Title criteria.
     */
    public boolean beginTitleHdrColumnStyleDisplay(ChildDisplayEvent event) {
        if ("TitleAscending".equalsIgnoreCase(_tasksListModel.getSortCriteria())
            || "TitleDescending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            try {
                JspWriter out = ((JspChildDisplayEvent) event).getPageContext().getOut();
                out.print("class=\"TblThSrt\""); // Hilite Sort column header
            } catch (IOException  ioex) { }
            return true;
        }
        return false;
    }

    /**
     * Same header style rule for the DueDate criteria.
     */
    public boolean beginDueDateHdrColumnStyleDisplay(ChildDisplayEvent event) {
        if ("DueDateAscending".equalsIgnoreCase(_tasksListModel.getSortCriteria())
            || "DueDateDescending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            try {
                JspWriter out = ((JspChildDisplayEvent) event).getPageContext().getOut();
                out.print("class=\"TblThSrt\""); // Hilite Sort column header
            } catch (IOException  ioex) { }
            return true;
        }
        return false;
    }

    /**
     * Same header style rule for the PercentStatus criteria.
     */
    public boolean beginStatusHdrColumnStyleDisplay(ChildDisplayEvent event) {
        if ("PercentStatusAscending".equalsIgnoreCase(_tasksListModel.getSortCriteria())
            || "PercentStatusDescending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            try {
                JspWriter out = ((JspChildDisplayEvent) event).getPageContext().getOut();
                out.print("class=\"TblThSrt\""); // Hilite Sort column header
            } catch (IOException  ioex) { }
            return true;
        }
        return false;
    }

    /**
     * Same header style rule for the Category criteria.
     */
    public boolean beginCategoryHdrColumnStyleDisplay(ChildDisplayEvent event) {
        if ("CategoryAscending".equalsIgnoreCase(_tasksListModel.getSortCriteria())
            || "CategoryDescending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            try {
                JspWriter out = ((JspChildDisplayEvent) event).getPageContext().getOut();
                out.print("class=\"TblThSrt\""); // Hilite Sort column header
            } catch (IOException  ioex) { }
            return true;
        }
        return false;
    }


    /**
     * Get URL of the page.
     */
    public String getDisplayURL() {

        // Besides choosing the JSP, this sets _isErrorCalView, _tasksSrchStrInUrl,
        // _enableSearchMode and _isPrintView, which beginDisplay relies on later.
        HttpServletRequest req =
            getRequestContext().getRequest();

        _isErrorCalView = req.getParameter("errorCalView");
        // printable has no page-session fallback, so the print view appears only when the request
        // itself asks for it.
        String isPrintable = req.getParameter("printable");

        String isTasksSearchMode = req.getParameter("tasksSrchMode");
        _tasksSrchStrInUrl = req.getParameter("tasksSrchStr");
        String forceTasksList = req.getParameter(FORCE_TASKS_LIST_KEY);

        // tasksSrchStr is written URL-encoded into the printable URL built in beginDisplay, and
        // the container has decoded it already. For example, "a+b%26c" arrives as "a b&c".

        /* If the values are null, then try fetching them from
           the page session.
        */
        if (null == _isErrorCalView)
            _isErrorCalView = (String) getPageSessionAttribute("errorCalView");

        if (null == isTasksSearchMode)
            isTasksSearchMode = (String) getPageSessionAttribute("tasksSrchMode");

        if (null == forceTasksList)
            forceTasksList = (String) getPageSessionAttribute(FORCE_TASKS_LIST_KEY);

        /*
         * The forceTasksList value will override the value of isTasksSearchMode
         */

        if ("true".equalsIgnoreCase(forceTasksList)) {
            _enableSearchMode = false;
        } else if (GOTO_TASKS_SEARCH_VIEW.equalsIgnoreCase(forceTasksList)) {
            // This value, stored by handleSearchRequest, turns search mode on even when
            // tasksSrchMode says "false"; all comparisons ignore case.
            _enableSearchMode = true;
        } else {
            _enableSearchMode = "true".equalsIgnoreCase(isTasksSearchMode);
        }

        _isPrintView = "true".equalsIgnoreCase(isPrintable);

        // For example printable=true with tasksSrchMode=true returns PRINT_VIEW_URL, because print
        // is tested before search.
        if ("true".equalsIgnoreCase(_isErrorCalView)) {
            return ERROR_VIEW_URL;
        } else {
            if (_isPrintView) {
                return PRINT_VIEW_URL;
            } else {
                if (_enableSearchMode) {
                    return SEARCH_VIEW_URL;
                } else {
                    return DEFAULT_DISPLAY_URL;
                }
            }
        }
    }

    /**
     * Resolves the calendar id and type in three steps: request, page session, then the user's
     * default calendar; both values must be non-blank, or the pair is replaced as a whole.
     */
    private boolean processCalids(DisplayEvent event) throws ModelControlException {
        // Obtain Calendar ID and Caltype

        HttpServletRequest req =
            (HttpServletRequest) ((JspDisplayEvent)event).getPageContext().getRequest();

        String calId     = req.getParameter("calid");
        String calType   = req.getParameter("caltype");

        // A request giving calid without caltype loses its calid, because both values are taken
        // from the page session together.
        if (null == calId || calId.trim().equals("")
           || null == calType || calType.trim().equals("") ) {
            calId   = (String) getPageSessionAttribute("calid");
            calType = (String) getPageSessionAttribute("caltype");
        }

        // If no calendar is given, take users' default calendar
        if (null == calId   || calId.trim().equals("")
            || null == calType || calType.trim().equals("") ) {
            // The default is typed "calid" and saved to the page session so later posts keep it; a
            // null default still fails at the check below.
            calId   = _defaultCalendar;
            calType = "calid";

            /// Save defaultCalendar values to session.
            setPageSessionAttribute("calid", calId);
            setPageSessionAttribute("caltype", calType);
        }

        if (null != calId && false == calId.trim().equals("")
            && null != calType && false == calType.trim().equals("")) {
            _tasksListViewCalid = calId;
            // A plain calid must load as the task calendar, otherwise the whole display fails.
            if ("calid".equalsIgnoreCase(calType)) {
                _tasksListModel.addCalid(calId);
                if (false == loadTaskCalendar(calId)) {
                    return false;
                }
                _tasksListViewCalType = "calid";
            } else if ("group".equalsIgnoreCase(calType)) {
                // A group expands into its member calids through the calendar preferences; the
                // default calendar becomes the task calendar and a failed load of it is not
                // treated as an error.
                _tasksListModel.addCalid(UWCUserHelper.getCalidsFromCalGroup(_cPrefs, calId));
                loadTaskCalendar(_defaultCalendar);
                _tasksListViewCalType = "group";
            } else if ("temporaryCalids".equalsIgnoreCase(calType)) {
                // here we have multiple calendars passed in delimited with
                // semicolons:
                //   <X>;<Y>;<Z>;
                String[] calidArray = calId.split(";");
                // String.split drops trailing empty strings, so "a;b;" yields two ids and "a;"
                // yields one; split never returns null.
                UWCUtils.printArray(calidArray, "TemporaryCalendars");

                if (null != calidArray) {
                    for (int k=0; k < calidArray.length; k++) {
                        _tasksListModel.addCalid(calidArray[k]);
                    }
                }
                // a single calendar is treated like a plain calid.
                if (null != calidArray && 1 == calidArray.length) {
                    // A single temporary id is handled like a plain calid, including failure when
                    // it cannot be loaded.
                    if (false == loadTaskCalendar(calidArray[0])) {
                        return false;
                    }
                    _tasksListViewCalType = "calid";
                } else {
                    // Several temporary ids use the default calendar for the task calendar and
                    // keep the "temporaryCalids" type, which blocks quick add.
                    loadTaskCalendar(_defaultCalendar);
                    _tasksListViewCalType = "temporaryCalids";
                }
            } else {
                // Any other type value is treated as a single calid.
                _tasksListModel.addCalid(calId);
                if (false == loadTaskCalendar(calId)) {
                    return false;
                }
                _tasksListViewCalType = "calid";
            }
        } else {
            // Reached only when the default calendar is also null or blank.
            _log.severe("ERROR: calid is null or blank" );
            return false;
        }
        return true;
    }


    /**
     * Overwrites _taskCalendar even when loading fails, leaving it null; on success _taskCalid
     * comes from the loaded calendar object.
     */
    private boolean loadTaskCalendar(String taskCalid) {
        if (null == taskCalid) {
            _log.severe("ERROR: Couldn't determine taskCalid");
            return false;
        }

         UWCCalendar obj = UWCUtils.getUWCCalendar(_reqCtx, taskCalid, true, true, true);
         _taskCalendar = (null==obj) ? null : obj.getCalendar();

         if (null == _taskCalendar) {
            _log.severe("ERROR: Couldn't load taskCalendar");
            return false;
         }

         _taskCalid = _taskCalendar.getCalID();
         return true;
    }

    /**
    * Called on GoRequest.
    */
    public void handleGoRequest(RequestInvocationEvent event)
        throws ServletException, IOException {

        String SUBMIT_TYPE_GO = "Go";
        String SUBMIT_TYPE_BACK_DATE = "BackDate";
        String SUBMIT_TYPE_FORWARD_DATE = "ForwardDate";

        // A missing or blank submitType means Go; the match ignores case and any unknown value is
        // also handled as Go.
        String submitType = event.getRequestContext().getRequest().getParameter("submitType");
        if (null == submitType || submitType.trim().equals("")) {
            submitType = SUBMIT_TYPE_GO;
        }

        if (submitType.equalsIgnoreCase(SUBMIT_TYPE_BACK_DATE)) {
            handleBackDateRequest(event);

        } else if (submitType.equalsIgnoreCase(SUBMIT_TYPE_FORWARD_DATE)) {
            handleForwardDateRequest(event);

        } else {
            // The date from the date combos is saved first so the forwarded display shows the
            // chosen date.
            saveTheSelectedDate();

            /// Forward To Goto page, using server-side forwarding.
            exportPageSessionValues();
            forwardTo();
            deletePageSessionValues();
        }
    }
    
    
    /*
    * Called on Back Date Request.
    */
    public void handleBackDateRequest(RequestInvocationEvent event)
        throws ServletException, IOException {
	
	// Decrement Date by one Day, one Week or one Month
	//  based on the view context.
        DateTime tmpDte = _tasksListModel.getDateFromDateFields();
        String tmpDteISO = (null == tmpDte) ? null : tmpDte.toISO8601();
	
        if (null != tmpDte) {
            String viewCtxInURL = _tasksListModel.getViewContext();
	    
            /// Calculate the Date by Decrementing, based on ViewContext ///
            if ("week".equalsIgnoreCase(viewCtxInURL)) {
                // The step follows the view context: for example week view on 2005-06-15 moves to
                // 2005-06-08, month view moves back one month, anything else one day.
                tmpDte.add(Calendar.DAY_OF_YEAR, -7);
            } else if ("month".equalsIgnoreCase(viewCtxInURL)) {
                tmpDte.add(Calendar.MONTH, -1);
            } else { // day || default
                tmpDte.add(Calendar.DAY_OF_YEAR, -1);
            }
	    
            tmpDteISO = tmpDte.toISO8601();
        }

        // beginDisplay reads this field when the forwarded request has no date parameter.
        _tasksListModel.setValue("SelectedDateInUTC", tmpDteISO);

        /// Forward To Goto page, using server-side forwarding.
        exportPageSessionValues();
        forwardTo();
        deletePageSessionValues();		
    }

    
    /*
    * Called on Forward Date Request.
    */
    public void handleForwardDateRequest(RequestInvocationEvent event)
        throws ServletException, IOException {
	
	// Increment Date by one Day, one Week or one Month
	//  based on the view context.
        DateTime tmpDte = _tasksListModel.getDateFromDateFields();
        // Mirror of handleBackDateRequest with positive steps; for example day view on 2005-06-15
        // moves to 2005-06-16.
        String tmpDteISO = (null == tmpDte) ? null : tmpDte.toISO8601();
	
        if (null != tmpDte) {
            String viewCtxInURL = _tasksListModel.getViewContext();
	    
            /// Calculate the Date by Incrementing, based on ViewContext ///
            if ("week".equalsIgnoreCase(viewCtxInURL)) {
                tmpDte.add(Calendar.DAY_OF_YEAR, 7);
            } else if ("month".equalsIgnoreCase(viewCtxInURL)) {
                tmpDte.add(Calendar.MONTH, 1);
            } else { // day || default
                tmpDte.add(Calendar.DAY_OF_YEAR, 1);
            }
	    
            tmpDteISO = tmpDte.toISO8601();
        }

        // Stored where beginDisplay reads it when the forwarded request carries no date parameter.
        _tasksListModel.setValue("SelectedDateInUTC", tmpDteISO);

        /// Forward To Goto page, using server-side forwarding.
        exportPageSessionValues();
        forwardTo();
        deletePageSessionValues();		
    }

    public void handleSearchRequest(RequestInvocationEvent event)
        throws ServletException, IOException {

        // The date is saved before forwarding so the search view opens on the same date.
        saveTheSelectedDate();

        /// Forward To Goto page, using server-side forwarding.
        setPageSessionAttribute(FORCE_TASKS_LIST_KEY, GOTO_TASKS_SEARCH_VIEW);
        exportPageSessionValues();
        forwardTo();
        deletePageSessionValues();

    }

    /*
     * Obtain the tasks bundled with their status percent values.
     * Compare if the user has updated the percent value combo box.
     * In those cases update; otherwise don't.
     */

    public void handleSaveRequest(RequestInvocationEvent event)
        throws ServletException, IOException {

        // The date is saved first so the page shown after the update stays on the same date.
        saveTheSelectedDate();

        TasksTileView tasksTiledView
            = (TasksTileView) getChild(CHILD_TASKS_TILED_VIEW);

        // A failed reset is ignored; the loop below then starts from wherever the tile index
        // stands.
        try {
            tasksTiledView.resetTileIndex();
        } catch (ModelControlException mce) {
            // Ignore the exception.
        }

        try {
            // Each tile compares the posted PercentStatus combo with the hidden
            // PreviousPercentStatus; only changed rows are sent, for example previous "50" and new
            // "75" sends Percent "75".
            while (tasksTiledView.nextTile()) {
                HiddenField ls
                    = (HiddenField) tasksTiledView.getChild("PreviousPercentStatus");

                ComboBox sc = (ComboBox) tasksTiledView.getChild("PercentStatus");

                String lastSelected = (String) ls.getValue();
                String scValue = (String) sc.getValue();

                String calidStr
                    = (String) tasksTiledView.getDisplayFieldValue("TaskCalID");
                String taskUidStr
                    = (String) tasksTiledView.getDisplayFieldValue("TaskUID");
                String taskRidStr
                    = (String) tasksTiledView.getDisplayFieldValue("TaskRID");
                String timeZoneID = (String) 
                    tasksTiledView.getDisplayFieldValue("TaskTZN");
		
		// A tile without its own zone uses the page's TimeZone field.
		if (null == timeZoneID || timeZoneID.trim().equals("")) {
			timeZoneID = getDisplayFieldStringValue("TimeZone");
		}
		
                // When either value is null the row is skipped rather than updated.
                if ((null != lastSelected && null != scValue)
                    && false == scValue.equals(lastSelected)) {
                    _tasksModel.setValue("calid", calidStr);
                    _tasksModel.setTaskUID(taskUidStr);
                    _tasksModel.setTaskRID(taskRidStr);
                    _tasksModel.setValue("timezone", timeZoneID);
                    _tasksModel.setValue("Percent", scValue);
                    _tasksModel.setRecurrenceModifier("THIS_INSTANCE");

                    try {
                        // The first failed update stops the loop with an error message; updates
                        // already sent before it are not undone.
                        _tasksModel.insert(
                            new CalendarExecutionModelContext(
                                CalendarExecutionModelContext.UPDATE_TODO_CONTEXT));
                    } catch (ModelControlException mce) {
                        if (_log.isLoggable(Level.SEVERE))
                            _log.severe( "ERROR: Failed to update the task status: " + mce);
                        forwardToSelf("uwcerror", null, 
                                "uwc-calclient-error-update-tasks-failed");
                        return;
                    }
                }
            }
        } catch (ModelControlException mce) {
            if (_log.isLoggable(Level.SEVERE))
                _log.severe( "ERROR: Failed to update the task status: " + mce);
            forwardToSelf("uwcerror", null, 
                    "uwc-calclient-error-update-tasks-failed");
            return;
        }

        // The success message is shown only after every tile was checked without a failure.
        forwardToSelf("uwcinfo", null, 
                "uwc-calclient-success-update-tasks-success");
    }


    /*
     * Obtain the tasks bundled with their "check-box-to-delete" values.
     * Browse through the tasks and delete the tasks those are marked for deletion.
     */

    public void handleDeleteRequest(RequestInvocationEvent event)
        throws ServletException, IOException {

        // The date is saved first so the page shown after the deletes stays on the same date.
        saveTheSelectedDate();

        TasksTileView tasksTiledView
            = (TasksTileView) getChild(CHILD_TASKS_TILED_VIEW);

        try {
            tasksTiledView.resetTileIndex();
        } catch (ModelControlException mce) {
            // Ignore the exception.
        }

        try {
            while (tasksTiledView.nextTile()) {
                // Get whether the task is selected
                CheckBox cb
                    = (CheckBox) tasksTiledView.getChild("SelectTask");

                // The tile values are read for every row, but only rows with the checkbox ticked
                // are deleted.
                boolean isSelected = cb.isChecked();

                String calidStr
                    = (String) tasksTiledView.getDisplayFieldValue("TaskCalID");
                String taskUidStr
                    = (String) tasksTiledView.getDisplayFieldValue("TaskUID");
                String taskRidStr
                    = (String) tasksTiledView.getDisplayFieldValue("TaskRID");

                if (false == isSelected) {
                    continue;
                }

                _tasksModel.setValue("calid", calidStr);
                _tasksModel.setTaskUID(taskUidStr);
                _tasksModel.setTaskRID(taskRidStr);
                _tasksModel.setRecurrenceModifier("THIS_INSTANCE");

                try {
                    // Each selected task is deleted on its own call; the first failure stops the
                    // loop and earlier deletions remain.
                    _tasksModel.insert(
                        new CalendarExecutionModelContext(
                            CalendarExecutionModelContext.DELETE_TODO_CONTEXT));
                } catch (ModelControlException mce) {
                    if (_log.isLoggable(Level.SEVERE))
                        _log.severe( "ERROR: Failed to delete the task: " + mce);
                    forwardToSelf("uwcerror", null, 
                        "uwc-calclient-error-delete-tasks-failed");
                    return;
                }
            }
        } catch (ModelControlException mce) {
            if (_log.isLoggable(Level.SEVERE))
                _log.severe( "ERROR: Failed to delete the task: " + mce);
            forwardToSelf("uwcerror", null, 
                "uwc-calclient-error-delete-tasks-failed");
            return;
        }

        // Reached only when every selected task was deleted without error.
        forwardToSelf("uwcinfo", null, 
            "uwc-calclient-success-delete-tasks-success");
    }


    public void handleQTaskAddTaskRequest(RequestInvocationEvent event)
        throws ServletException, IOException {

        // Quick Add Task is not possible for temporary calendars
        // or calendar groups.
        String quickAddCalType
            = (String) _quickTasksModel.getValue(CHILD_CAL_TTTYPE);

        // Quick add is refused for several temporary calendars and for groups, since those have no
        // single target calendar; a single temporary id was already recorded as "calid".
        if ("temporaryCalids".equalsIgnoreCase(quickAddCalType)) {
            _log.info("Cann't quick add todo to temporary calendar");

            forwardToSelf("uwcerror", null,
                    "uwc-calclient-error-tasks-cannot-quick-add-task-to-temporary-calendar");
            return;
        } else if ("group".equalsIgnoreCase(quickAddCalType)) {
            _log.info("Cann't quick add todo to calendar group");

            forwardToSelf("uwcerror", null, 
                "uwc-calclient-error-tasks-cannot-quick-add-task-to-calendar-group");
            return;
        }

        String calid = (String) _quickTasksModel.getValue("calid");
        String timeZoneID = (String) _quickTasksModel.getValue("timezone");


        // Get Due Date Information
        String month = (String) _quickTasksModel.getValue("DueDateMonth");
        String day   = (String) _quickTasksModel.getValue("DueDateDay");
        String year  = (String) _quickTasksModel.getValue("DueDateYear");

        // The returned page shows the target calendar in day view, category All, on the due date
        // chosen in the combos.
        setPageSessionAttribute("calid", calid);
        setPageSessionAttribute("caltype", "calid");

        _tasksListModel.setValue("TimeZone", timeZoneID);
        _tasksListModel.setValue("StartMonth", month);
        _tasksListModel.setValue("StartDay", day);
        _tasksListModel.setValue("StartYear", year);
        _tasksListModel.setViewContext("day");
        _tasksListModel.setCategory("All");


        // Get the Task Information
        String noDueDate = event.getRequestContext()
            .getRequest().getParameter(NO_DUE_DATE_KEY);

        String noDueTime = event.getRequestContext()
            .getRequest().getParameter(NO_DUE_TIME_KEY);

        // If the NoDueDate is false, store start date. Otherwise,
        // Set the Current Date.
        if ("false".equalsIgnoreCase(noDueDate)) {
            _quickTasksModel.setValue("StartDateMonth", month);
            _quickTasksModel.setValue("StartDateDay", day);
            _quickTasksModel.setValue("StartDateYear", year);
        } else {
            TimeZone tmpTimeZone = null;
            if (null == timeZoneID) {
                // Without a zone ID the context date is read in GMT.
                tmpTimeZone = TimeZone.getTimeZone("GMT");
            } else {
                tmpTimeZone = TimeZone.getTimeZone(timeZoneID);
            }
            
            String contextDateInISO = (String) _quickTasksModel.getValue(CHILD_QTASK_DATE_IN_UTC);

            DateTime contextDate = null;
            
            // A missing or unparseable ISO date falls back to today in that zone.
            try {
                contextDate = (null==contextDateInISO)
                    ? new DateTime(tmpTimeZone) : new DateTime(contextDateInISO, tmpTimeZone);
            } catch (Exception e) {
                // Use today for now
                contextDate = new DateTime(tmpTimeZone);
            }

            // Calendar.MONTH is zero-based and DATE is one-based, so June 10 maps to
            // monthValues[5] and dayValues[9].
            _quickTasksModel.setValue("StartDateMonth",
                UWCConstants.monthValues[contextDate.get(Calendar.MONTH)]);

            _quickTasksModel.setValue("StartDateDay",
                UWCConstants.dayValues[contextDate.get(Calendar.DATE)-1]);

            _quickTasksModel.setValue("StartDateYear",
                UWCUtils.getYearValue(getRequestContext(), contextDate));

            // The list date fields follow the quick-add start date so the returned page shows that
            // day.
            _tasksListModel.setValue("StartMonth",
                (String) _quickTasksModel.getValue("StartDateMonth"));

            _tasksListModel.setValue("StartDay",
                (String) _quickTasksModel.getValue("StartDateDay"));

            _tasksListModel.setValue("StartYear",
                (String) _quickTasksModel.getValue("StartDateYear"));
        }

        _quickTasksModel.setValue("NoDueDate", noDueDate);
        _quickTasksModel.setValue("NoDueTime", noDueTime);

        // Save the Priority and Category as the Default
        _quickTasksModel.setValue("Priority", "5");
        _quickTasksModel.setValue("Category", _defaultCategory);

        // Runs after the list date fields were set above, so SelectedDateInUTC matches the task's
        // day.
        saveTheSelectedDate();

        // Quick Add the Task using Model Method.
        try {
            // Adds the task; on failure the stack trace is printed and an error message is
            // forwarded instead of the success message.
            _quickTasksModel.insert(
                new CalendarExecutionModelContext(CalendarExecutionModelContext.ADD_TODO_CONTEXT));
        } catch (ModelControlException mce) {
            if (_log.isLoggable(Level.SEVERE))
                _log.severe("Add todo failed: " + mce);

            UWCUtils.printStackTrace(mce);
            forwardToSelf("uwcerror", null, 
                "uwc-calclient-error-task-add");
            return;
        }

        forwardToSelf("uwcinfo", null, 
            "uwc-calclient-success-task-add");
    }

    /**
     * Any exception while reading the date fields stores null, which makes the next display fall
     * back to the current date.
     */
    public void saveTheSelectedDate() {
        // Save the Selected Date
        DateTime tmpDte = null;
        try {
            tmpDte = _tasksListModel.getDateFromDateFields();
        } catch (Exception e) {
            tmpDte = null;
        }

        String tmpDteISO = (null == tmpDte) ? null : tmpDte.toISO8601();
        _tasksListModel.setValue("SelectedDateInUTC", tmpDteISO);
    }

    /**
     * Each non-null argument becomes a page-session attribute before forwarding, so the message
     * travels with the forwarded display of this page.
     */
    private void forwardToSelf(String pageErrorType,
                               String errorMsgKey,
                               String errorCode) {

        if ("uwcerror".equals(pageErrorType) 
            || "uwcwarning".equals(pageErrorType)) {

        }

        if (null != pageErrorType) {
            setPageSessionAttribute("uwcpageerrortype", pageErrorType);
        }

        if (null != errorCode) {
            setPageSessionAttribute("uwcerrorcode", errorCode);
        }

        if (null != errorMsgKey) {
            setPageSessionAttribute("uwcerrormsgkey", errorMsgKey);
        }

        exportPageSessionValues();
        forwardTo();
        deletePageSessionValues();
    }


    /**
     * Setting errorCalView makes getDisplayURL choose ERROR_VIEW_URL and makes beginDisplay stop
     * early; the three keys name the texts for the full-page error pagelet.
     */
    private void forwardToFullErrorPage(String summaryKey,
                                        String subTitleKey,
                                        String descriptionKey) {

        // Set the errorCalView parameter and forward.
        setPageSessionAttribute("errorCalView",
                                "true");
        setPageSessionAttribute("UWCFullPageErrorSummary", summaryKey);
        setPageSessionAttribute("UWCFullPageErrorSubTitle", subTitleKey);
        setPageSessionAttribute("UWCFullPageErrorDescription", descriptionKey);

        // Unlike forwardToSelf, no export or delete call wraps this forward.
        forwardTo();
    }

    /**
     * Without a request context only the time format is set, to "12"; every model stays null and
     * later bindings use null models.
     */
    private void initializeData() {
        _reqCtx = getRequestContext();
        if (null == _reqCtx) {
            _log.warning("_reqCtx: Couldn't get RequestContext object: Can't proceed further with initializing data..");
            _usersTimeFormatPref = "12";
            return;
        }

        try {
            // A missing bundle leaves _rb null; the option lists are then built with a null
            // source.
            _rb = UWCUserHelper.getResourceBundle(_reqCtx);
        } catch (UWCException ue) {
            _rb = null;
        }

        // Obtain TasksModel Instance (Model Object).
        try {
            _tasksModel = UWCUserHelper.getTasksModel(_reqCtx);
        } catch (Exception e) {
            if (_log.isLoggable(Level.WARNING))
                _log.warning("ERROR: Couldn't get TasksModel object: Reason: "+e);
        }

        if (null == _tasksModel)
            _log.warning("ERROR: Couldn't get TasksModel object");

        // Get the "TasksModelForQuickAddTask" model
        try {
            RequestContext myRequestContext = _reqCtx;
            if (myRequestContext == null) {
                myRequestContext = RequestManager.getRequestContext();
            }
            // Fetched from the model manager by class and instance name, so it is a different
            // object from _tasksModel.
            _quickTasksModel
                = (TasksModel)myRequestContext.getModelManager().getModel(
                    tasksModelClass == null ?
                    (tasksModelClass = classForName( "com.sun.uwc.calclient.model.TasksModel" )) :
                    tasksModelClass, "TasksModelForQuickAddTask");
        } catch (Exception te) {
            if (_log.isLoggable(Level.WARNING))
                _log.warning("ERROR: Couldn't get TasksModel object for QuickAddTask: Reason: " + te);
        }

        if (null == _quickTasksModel)
            _log.warning("ERROR: Couldn't get TasksModel object for QuickAddTask");

        // Obtain TasksListModel Instance (Model Object).
        try {
            _tasksListModel = UWCUserHelper.getTasksListModel(_reqCtx);
        } catch (Exception e) {
            if (_log.isLoggable(Level.WARNING))
                _log.warning("ERROR: Couldn't get TasksListModel object: Reason: " + e);
        }

        if (null == _tasksListModel)
            _log.warning("ERROR: Couldn't get TasksListModel object");

        // Obtain TasksListModel Instance (Model Object) -- Tiled
        try {
            // Same model type as _tasksListModel but a separate named instance that only holds
            // results for the tiles.
            _tasksTiledModel =
                UWCUserHelper.getTasksListModel(_reqCtx, TASK_TILED_MODEL_NAME);
        } catch (Exception e) {
            if (_log.isLoggable(Level.WARNING))
                _log.warning("ERROR: Couldn't get TasksListModel object: Reason: " + e);
        }

        if (null == _tasksTiledModel)
            _log.warning("ERROR: Couldn't get TasksListModel object for task tiles");

        _isAnonymous = UWCUserHelper.isAnonymous(_reqCtx);

        // Preferences are initialized on first use; an initialization error is ignored and the
        // values are read anyway.
        UserPreferencesModel uPrefsModel = UWCUserHelper.getUserPrefModel(_reqCtx);

        if (null != uPrefsModel) {
            try {
                if (false == uPrefsModel.getInitialized()) {
                    uPrefsModel.initializeCommonPreferences();
                }
            } catch (UWCException e) {
                // no action
            }
            _usersTimeFormatPref = uPrefsModel.getTimeFormat();
            _usersTimeZonePref   = uPrefsModel.getTimeZone(); 
    
            // A null time format becomes "12", which selects the 12-hour option lists.
            if (null == _usersTimeFormatPref) {
                _usersTimeFormatPref = "12";
            }
        } else {
            _log.warning("uPrefs: Couldn't get UserPreferencesModel object");
        }

        // Retrieve Users' default Calendar Id.
        _cPrefs = UWCUserHelper.getCalUserPrefModel(_reqCtx);
        if (null != _cPrefs) {
            try {
                if (false == _cPrefs.getInitialized()) {
                   _cPrefs.initializeCalendarPreferences();
                }
            } catch (UWCException e) {
                // no action
            }
            // A missing default category becomes "Business"; Integer.parseInt throws
            // NumberFormatException for null as well as for non-numeric text, and both give -1.
            _defaultCalendar = _cPrefs.getDefaultCalendarId();
            _useCalendarTimeZone
                = "1".equals(_cPrefs.getSingleCalendarTZID());
            _defaultCategory = _cPrefs.getDefaultCategory();
            if (null == _defaultCategory)
                _defaultCategory = "Business";

            try {
                _firstDayOfWeek = Integer.parseInt(_cPrefs.getFirstDay());
            } catch (NumberFormatException nfe) {
                _firstDayOfWeek = -1;
            }
        } else {
            _log.warning("uPrefs: Couldn't get CalUserPreferencesModel object");
        }

        // Used when the calendar preferences are missing or name no default calendar.
        if (null == _defaultCalendar) {
            _defaultCalendar = UWCUtils.getDefaultCalendar(_reqCtx);
        }
    }

    /**
     * Has an empty body, so the calls that bracket forwardTo in the handlers do no work of their
     * own.
     */
    public void exportPageSessionValues() {
    }

    public void deletePageSessionValues() {
    }

    /**
     * Tries the calendar's zone, then the named zone, then GMT; TimeZone.getTimeZone returns GMT
     * for an unknown ID, so an unrecognized preference quietly yields GMT.
     */
    private TimeZone getUsersEffectiveTimeZone(ICalendar tmpCal, 
                                              String strFallback,
                                              boolean tryGMTTimeZoneAsFallbackToo) {

        TimeZone timeZone = null;

        if (null != tmpCal) {
            try {
                timeZone = tmpCal.getTimeZone();
                if (null != timeZone) {
                    return timeZone;
                }
            } catch (Exception e) {
                // Let it just go on trying harder.
            }
        }

        if (null != strFallback) {
            // TimeZone.getTimeZone never returns null, so a non-null strFallback always ends the
            // search here.
            timeZone = TimeZone.getTimeZone(strFallback);

            if (null != timeZone) {
                return timeZone;
            }
        }

        if (tryGMTTimeZoneAsFallbackToo) {
            timeZone = TimeZone.getTimeZone("GMT");

            if (null != timeZone) {
                return timeZone;
            }
        }

        // Reached only when the calendar yields no zone, strFallback is null and the GMT fallback
        // is not requested.
        return null;
    }

    /**
     * Only the year is checked, inclusive at both ends: 2006-12-31 passes, 2007-01-01 and
     * 1999-12-31 fail, and null fails.
     */
    public static boolean checkDateSpan(DateTime contextDate) {
        if (null == contextDate) {
            _log.finest("checkDateSpan Failed: contextDate is null");
            return false;
        }

        int contextYear = contextDate.get(Calendar.YEAR);
        if (contextYear < 2000) {
            if (_log.isLoggable(Level.FINEST))
                _log.finest("checkDateSpan Failed: context date's year \""+contextYear+"\" is less than START_YEAR "+2000+"\"");
            return false;
        }

        if (contextYear > 2006) {
            if (_log.isLoggable(Level.FINEST))
                _log.finest("checkDateSpan Failed: context date's year \""+contextYear+"\" is greater than END_YEAR \""+2006+"\"");
            return false;
        }

        _log.finest("checkDateSpan Succeded!");
        return true;
    }

    /**
     * Null data or a null encoding returns data unchanged; otherwise UTF-8 is always used, for
     * example "a b&c" becomes "a+b%26c".
     */
    private static String  urlEncodeData(String data, String enc) {
        String encData;

        if (null == data || null == enc) {
            _log.info("urlEncodeData(): data or enc is null. Returing data as is.");
            return data;
        }

        try {
            encData = (null==data) ? "" : URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException uee ) {
            if (_log.isLoggable(Level.SEVERE))
                _log.severe("urlEncodeData(): Couldn't encode data: "+uee);
            encData = data;
        }

        if (_log.isLoggable(Level.FINEST))
            _log.severe("urlEncodeData(): Returning \""+encData+"\"");

        return encData;
    }


    /**
     * Reverse of urlEncodeData: "a+b%26c" becomes "a b&c", and null data or encoding returns data
     * unchanged.
     */
    private static String  urlDecodeData(String data, String enc) {
        String decData;

        if (null == data || null == enc) {
            _log.info("urlDecodeData(): data or enc is null. Returing data as is.");
            return data;
        }

        try {
            decData = (null==data) ? "" : URLDecoder.decode(data, "UTF-8");
        } catch (UnsupportedEncodingException uee ) {
            if (_log.isLoggable(Level.SEVERE))
                _log.severe("urlDecodeData(): Couldn't decode data: "+uee);
            decData = data;
        }

        if (_log.isLoggable(Level.FINEST))
            _log.severe("urlDecodeData(): Returning \""+decData+"\"");

        return decData;
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so
     * registerChildren and initializeData need not declare it.
     */
    static Class classForName( String className )
    {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static
    {
	// Runs once when the class loads, before any instance or static helper can log.
	_log = UWCLogger.getLogger("uwc.calclient.view");

    }
    
    // Cached class for child class com.sun.uwc.MasterHeadPageletView
	static Class masterHeadPageletViewClass;
    // Cached class for child class com.sun.uwc.calclient.CalApplBarPageletView
	static Class calApplBarPageletViewClass;
    // Cached class for child class com.sun.uwc.calclient.CalToolBarPageletView
	static Class calToolBarPageletViewClass;
    // Cached class for child class com.sun.uwc.common.UWCErrorPageletView
	static Class uwcErrorPageletViewClass;
    // Cached class for child class com.sun.uwc.common.FullPageErrorPageletView
	static Class fullPageErrorPageletViewClass;
    // Cached class for child class com.sun.uwc.calclient.TasksTileView
	static Class tasksTileViewClass;
    // Cached class for child class com.meltatra.jato.view.html.HiddenField
	static Class hiddenFieldClass;
    // Cached class for child class com.meltatra.jato.view.html.TextField
	static Class textFieldClass;
    // Cached class for child class com.meltatra.jato.view.html.ComboBox
	static Class comboBoxClass;
    // Cached class for child class com.meltatra.jato.view.html.StaticTextField
	static Class staticTextFieldClass;
    // Cached class for child class com.meltatra.jato.view.html.Button
	static Class buttonClass;
    // Cached class for model class com.sun.uwc.calclient.model.TasksModel
	static Class tasksModelClass;

}
