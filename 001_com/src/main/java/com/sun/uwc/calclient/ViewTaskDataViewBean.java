package com.sun.uwc.calclient;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.meltatra.jato.view.html.Button;
import com.meltatra.jato.view.html.HiddenField;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.comclient.calendar.Attendee;
import com.sun.comclient.calendar.CalendarException;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.ICalendar;
import com.sun.comclient.calendar.OperationNotSupportedException;
import com.sun.comclient.calendar.VAlarm;
import com.sun.comclient.calendar.socs.SOCSTodo;
import com.sun.uwc.calclient.model.TasksModel;
import com.sun.uwc.calclient.model.UWCCalendar;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCErrorPageletView;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalUserPreferencesModel;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.model.UserPreferencesModel;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;
import com.sun.uwc.common.util.UWCUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * State taken from the request and the preferences is kept in transient instance fields.
 * initializeView and initializeViewData fill these fields, and the display and action methods read
 * them later in the same request.
 */
public class ViewTaskDataViewBean extends ViewBeanBase {

    /**
     * Name passed to the base view bean.
     */
    public static final String PAGE_NAME="ViewTaskData";
    /**
     * JSP that renders this page; the constructor registers it as the default display URL.
     */
    public static final String DEFAULT_DISPLAY_URL = "/uwc/calclient/ViewTaskData.jsp";
    private static transient Logger _calLogger = null;
    private static final transient String CLASS_NAME="ViewTaskDataViewBean";
    /**
     * Child names below are the keys that registerChildren registers and that createChild
     * dispatches on; the JSP must use the same strings.
     */
    public static final String CHILD_ERROR_PLUGIN = "errorPlugin";


    public static final String CHILD_TIME_ZONE = "TimeZone";
    public static final String CHILD_TASK_UID = "TaskUID";
    public static final String CHILD_TASK_RID = "TaskRID";
    public static final String CHILD_CALID = "CalID";
    public static final String CHILD_TITLE = "Title";
    public static final String CHILD_CAL_NAME = "CalName";
    public static final String CHILD_OWNER_NAME = "OwnerName";
    public static final String CHILD_DUE_DATE = "DueDate";
    public static final String CHILD_CATEGORY = "Category";
    public static final String CHILD_STATUS = "Status";
    public static final String CHILD_HIDDEN_STATUS = "StatusValue";
    public static final String CHILD_PRIORITY = "Priority";
    public static final String CHILD_PRIVACY = "Privacy";
    public static final String CHILD_LOCATION = "Location";
    public static final String CHILD_NOTES = "Notes";
    public static final String CHILD_RECURRENCE_FREQUENCY = "Frequency";
    public static final String CHILD_REMINDER = "Reminder";
    public static final String CHILD_BUTTON_ACTION = "Action";
    public static final String CHILD_CMD_ACTION_TYPE = "ActionType";
    public static final String CHILD_REMINDER_EMAIL = "Email";
    public static final String CHILD_REMINDER_DUE_SPAN = "DueSpan";
    public static final String CHILD_REMINDER_MESSAGE = "Message";
    public static final String CHILD_HIDDEN_ISORGANIZER = "isOrganizer";

    /**
     * Comes from the session helper or, failing that, is created fresh in initializeView. It is
     * the source of every model-bound child and the target of load, update and delete operations.
     */
    private transient TasksModel _tasksModel = null;
    /**
     * Set by initializeView. A null value, like a null _tasksModel, is the signal for createChild
     * and beginDisplay to run initialization again.
     */
    private transient RequestContext _requestContext = null;
    private transient UWCPreferences _rb = null;
    // Following is the time format string saved
    private transient String _usersTimeFormatPref = null;
    /**
     * Date format, date delimiter and time zone come from the common preferences model.
     * beginHasReminderDisplay uses them to format an absolute reminder time.
     */
    private transient String _usersDateFormatPref = null;
    /**
     * initializeViewData may replace this with the calendar's own zone or with "GMT", and always
     * stores it trimmed.
     */
    private transient String _usersTimeZonePref = null;
    /**
     * True only when the calendar preference getSingleCalendarTZID() equals "1". In that case
     * initializeViewData shows times in the calendar's time zone instead of the user's.
     */
    private transient boolean _useCalendarTimeZone = false;
    private transient String _defaultCalendar = null;
    private transient String _dateDelimiter = null;
    /**
     * Only ever set to true, in initializeViewData, when the model's HasAlarm value is "true". The
     * two reminder display methods branch on it.
     */
    private  transient boolean _hasAlarm = false;

    private transient String _todouid;
    private transient String _rid;
    private transient String _calid;

    /**
     * Query parameter that, when equal to "true" (any case), makes beginDisplay show the error
     * view instead of the task.
     */
    private static final transient String ERROR_IN_URL = "error";
    private static final transient String TASKS_MODEL_INSTANCE = "TasksModel";
    private static final transient String TASK_VIEW_INITIALIZATION = "task-view-init";
    private static final transient String NO_DUE_DATE_STRING = "No Due Date";
    /**
     * Resource key for the caption shown when the task has no due date; NO_DUE_DATE_STRING is its
     * fallback text.
     */
    private static final transient String NO_DUE_DATE_KEY = "uwc-calclient-task-noduedate-caption";
    private static final transient String DEFAULT_RECURRENCE_FREQ = "Does Not Recur";
    private static final transient String NO_REMINDER = "This task does not have a reminder";
    /**
     * Attendee values containing this marker are treated as mail addresses; the text after it is
     * collected for the reminder email line.
     */
    private static final transient String ATTENDEE_MAILTO_KEYWORD = "MAILTO:";
    private static final transient String UNTITLED_TASK = "uwc-calclient-task-untitled-caption";
    private static final transient String MAIL_SEPARATOR = ",";
    /**
     * Unit label keys indexed by unit: 0 is minutes, 1 is hours and 2 is days, as used by the
     * relative reminder formatting.
     */
    private static final String[] REMIND_HOUR_NAMES = {
            "uwc-calclient-options-minutes",
            "uwc-calclient-options-hours",
            "uwc-calclient-options-days" };
    /**
     * Fallback pattern for DUE_TASK_STRING. Its {0} receives the formatted span, so a 90-minute
     * trigger yields "90 minutes before the task is due."
     */
    private static final transient String DUE_TASK_MESSAGE = "{0} before the task is due.";
    private static final transient String DUE_TASK_STRING = "uwc-calclient-task-before-due-msg";

    /**
     * Prefixes joined with a model value to form a resource key. For example, priority "5" gives
     * "uwc-calclient-task-priority-5".
     */
    private static final transient String TASK_PRIORITY_PREFIX = "uwc-calclient-task-priority-";
    private static final transient String TASK_PERCENT_PREFIX = "uwc-calclient-task-percent-";
    private static final transient String TASK_PRIVACY_PREFIX = "uwc-calclient-task-classification-";
    private static final transient String CALCLIENT_COMMON_PREFIX = "uwc-calclient-common-";

    // Buttons
    private static final transient String COMPLETE_TASK_KEY = "CompleteTask";

    // Modifier (for recurring tasks)
    private static final transient String RECURRENCE_MODIFIER_KEY = "RecurrenceModifier";


    /**
     * Return codes of deleteTheTask that handleActionRequest checks.
     */
    private static final transient int SUCCESS = 0;
    private static final transient int FAILURE = 1;
    /**
     * Suffixes appended to "uwc-calclient-error-" to form the error code that forwardToSelf stores
     * when an update or delete fails.
     */
    private static final transient String UPDATE_TASK = "task-modify";
    private static final transient String DELETE_TASK = "task-delete";

    static {
        // One shared logger for all instances, created once when the class loads.
        _calLogger = UWCLogger.getLogger("uwc.calclient.view");
    }

    /**
     * Maps recurrence frequency names, as returned by the model's recurrence pattern, to resource
     * keys for the frequency caption. Names that are absent keep the default "does not recur" key.
     */
    private static HashMap _freqTable;
    static {
	_freqTable = new HashMap();
	_freqTable.put ("DOES_NOT_RECUR",	    "doesNotRecur");
	_freqTable.put ("DAILY",	    "uwc-calclient-recurrence-dailyRecurring");
	_freqTable.put ("WEEKLY",	    "uwc-calclient-recurrence-weeklyRecurring");
	_freqTable.put ("MONTHLY",	    "uwc-calclient-recurrence-monthlyRecurring");
	_freqTable.put ("YEARLY",	    "uwc-calclient-recurrence-yearlyRecurring");

    }

    /**
     * Children must be registered before any getChild call, so registerChildren runs at the end of
     * construction.
     */
    public ViewTaskDataViewBean() {
        super(PAGE_NAME);
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);

        registerChildren();
        }


    /**
     * Registers each child name with the class of view it will hold. The Class objects are
     * resolved once through loadClass and cached in the static fields at the bottom, so later
     * registrations reuse them.
     */
    protected void registerChildren() {

        registerChild(CHILD_ERROR_PLUGIN, (uwcErrorPageletViewClass==null ? (uwcErrorPageletViewClass = loadClass("com.sun.uwc.common.UWCErrorPageletView")):uwcErrorPageletViewClass));

        registerChild(CHILD_TIME_ZONE,(hiddenFieldClass==null ? (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")):hiddenFieldClass));
        registerChild(CHILD_TASK_UID,(hiddenFieldClass==null ? (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")):hiddenFieldClass));
        registerChild(CHILD_TASK_RID,(hiddenFieldClass==null ? (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")):hiddenFieldClass));
        registerChild(CHILD_CALID,(hiddenFieldClass==null ? (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")):hiddenFieldClass));

        registerChild(CHILD_TITLE,(staticTextFieldClass==null ? (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")):staticTextFieldClass));
        registerChild(CHILD_CAL_NAME,(staticTextFieldClass==null ? (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")):staticTextFieldClass));
        registerChild(CHILD_OWNER_NAME,(staticTextFieldClass==null ? (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")):staticTextFieldClass));
        registerChild(CHILD_DUE_DATE,(staticTextFieldClass==null ? (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")):staticTextFieldClass));
        registerChild(CHILD_STATUS,(staticTextFieldClass==null ? (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")):staticTextFieldClass));

        registerChild(CHILD_HIDDEN_STATUS, (hiddenFieldClass==null ? (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")):hiddenFieldClass));
        registerChild(CHILD_HIDDEN_ISORGANIZER, (hiddenFieldClass==null ? (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")):hiddenFieldClass));

        registerChild(CHILD_PRIORITY,(staticTextFieldClass==null ? (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")):staticTextFieldClass));
        registerChild(CHILD_CATEGORY,(staticTextFieldClass==null ? (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")):staticTextFieldClass));
        registerChild(CHILD_PRIVACY,(staticTextFieldClass==null ? (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")):staticTextFieldClass));
        registerChild(CHILD_LOCATION,(staticTextFieldClass==null ? (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")):staticTextFieldClass));
        registerChild(CHILD_NOTES,(staticTextFieldClass==null ? (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")):staticTextFieldClass));

        registerChild(CHILD_RECURRENCE_FREQUENCY,(staticTextFieldClass==null ? (staticTextFieldClass=loadClass("com.meltatra.jato.view.html.StaticTextField")):staticTextFieldClass));

        registerChild(CHILD_REMINDER_EMAIL,(staticTextFieldClass==null ? (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")):staticTextFieldClass));
        registerChild(CHILD_REMINDER_DUE_SPAN,(staticTextFieldClass==null ? (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")):staticTextFieldClass));
        registerChild(CHILD_REMINDER_MESSAGE,(staticTextFieldClass==null ? (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")):staticTextFieldClass));

        registerChild(CHILD_BUTTON_ACTION, (buttonClass==null ? (buttonClass = loadClass("com.meltatra.jato.view.html.Button")):buttonClass));
        registerChild(CHILD_CMD_ACTION_TYPE, (hiddenFieldClass==null ? (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")):hiddenFieldClass));
    }

    /**
     * Builds the child view for a registered name. If this is the first child asked for in the
     * request, initializeView runs first so that the model and request context exist.
     * initializeViewData casts the results of getChild to StaticTextField or HiddenField, so it
     * relies on the types chosen here. Unknown names return null.
     */
    protected View createChild(String name) {
        _calLogger.entering(CLASS_NAME,"createChild("+name+")");
        if ((_requestContext == null) || (_tasksModel == null)) {
            try {
                // If initialization fails, the page redirects to itself with errorCalView=true.
                // When the redirect itself fails, no child is returned.
                initializeView();
            } catch (UWCException exception) {
                if (_calLogger.isLoggable(Level.SEVERE)) {
                    _calLogger.severe("[Error:createChild:initializeView] - " + exception.getMessage());
                }
                try {
                    redirectToSelfForError();
                } catch (ModelControlException e) {
                    return null;
                }
            }
        }

        if (name.equals(CHILD_CMD_ACTION_TYPE)) {
            // The action type has no model binding and starts empty; the submitted form value is
            // what handleActionRequest reads.
            return new HiddenField(this, name, "");
        } else if (name.equals(CHILD_TASK_UID)) {
            // These hidden fields are bound to model fields, so their values follow what the model
            // holds. The time zone falls back to "GMT" when the model has none.
            return new HiddenField(this, _tasksModel, name, "todoUid","");
        } else if (name.equals(CHILD_TASK_RID)) {
            return new HiddenField(this, _tasksModel, name, "todoRid","");
        } else if (name.equals(CHILD_CALID)) {
            return new HiddenField(this, _tasksModel, name, "calid", "");
        } else if (name.equals(CHILD_TIME_ZONE)) {
            return new HiddenField(this, _tasksModel, name, "timezone", "GMT");
        } else if (name.equals(CHILD_BUTTON_ACTION)) {
            return new Button(this, name, "");
        } else if (name.equals(CHILD_TITLE)) {
            StaticTextField staticText = new StaticTextField(this, name, "");
            // A null or empty title is replaced by the localized "Untitled Task" caption.
            String titleText = (String) _tasksModel.getValue("Title");
            if ((titleText == null) ||
                    (((titleText != null) && (titleText.length() == 0)))) {
                titleText =  UWCUserHelper.getLocalizedStringLabel(_requestContext, UNTITLED_TASK, "Untitled Task");
            }
            staticText.setValue(titleText, true);
            return staticText;
        } else if (name.equals(CHILD_CAL_NAME)) {
            // Calendar name and due date start empty; initializeViewData fills them after the task
            // is loaded.
            return new StaticTextField(this, name, "");
        } else if (name.equals(CHILD_OWNER_NAME)) {
            return new StaticTextField(this, _tasksModel, name, "OrganizerDisplayName","");
        } else if (name.equals(CHILD_DUE_DATE)) {
            return new StaticTextField(this, name, "");
        } else if (name.equals(CHILD_CATEGORY)) {
            StaticTextField staticText = new StaticTextField(this, name, "");
            // The label key is the common prefix plus the raw category value. When no resource
            // exists for that key, the raw category is shown.
            String label = UWCUserHelper.getLocalizedStringLabel(_requestContext,
                    CALCLIENT_COMMON_PREFIX + _tasksModel.getValue("Category"),
                    (String) _tasksModel.getValue("Category"));
            staticText.setValue(label,true);
            return staticText;
        } else if (name.equals(CHILD_STATUS)) {
            // The status label comes from the percent value. For example, "50" gives the key
            // "uwc-calclient-task-percent-50", and the text from UWCUtils.getPercentText is used
            // if that key has no resource.
            StaticTextField statusComp = new StaticTextField(this, name, "0% (Not Started)");
            String percentValue = (String) _tasksModel.getValue("Percent");
            String percentText = UWCUtils.getPercentText(percentValue);
            String key = TASK_PERCENT_PREFIX + (String) _tasksModel.getValue("Percent");
            String label = UWCUserHelper.getLocalizedStringLabel(_requestContext,
                    key, percentText);
            statusComp.setValue(label, true);
            return statusComp;
        } else if (name.equals(CHILD_HIDDEN_STATUS)) {
            // Carries the raw percent, defaulting to "0", next to the localized status text.
            return new HiddenField(this, _tasksModel, name,  "Percent", "0");
        } else if (name.equals(CHILD_HIDDEN_ISORGANIZER)) {
	    // Filled with "true" or "false" by initializeViewData, depending on whether the calendar
	    // id is the task's organizer.
	    return new HiddenField(this, name, "");
	} else if (name.equals(CHILD_PRIVACY)) {
            // Privacy works like category: a prefixed key, with the raw privacy value as fallback
            // text.
            String label = UWCUserHelper.getLocalizedStringLabel(_requestContext,
                    TASK_PRIVACY_PREFIX + (String) _tasksModel.getValue("Privacy"),
                    (String) _tasksModel.getValue("Privacy"));
            StaticTextField staticText = new StaticTextField(this, name, "");
            staticText.setValue(label,true);
            return staticText;
        } else if (name.equals(CHILD_PRIORITY)) {
            // The priority label falls back to "Low" when the prefixed key has no resource, and
            // the field's own default is also "Low".
            String label = UWCUserHelper.getLocalizedStringLabel(_requestContext,
                    TASK_PRIORITY_PREFIX + (String) _tasksModel.getValue("Priority"), "Low");
            StaticTextField staticText = new StaticTextField(this, name, "Low");
            staticText.setValue(label,true);
            return staticText;
        } else if (name.equals(CHILD_LOCATION)) {
            return new StaticTextField(this, _tasksModel, name, "Location", "");
        }else if (name.equals(CHILD_NOTES)) {
            return new StaticTextField(this, _tasksModel, name, "Description", "");
        } else if (name.equals(CHILD_REMINDER_EMAIL)) {
	    // The reminder fields start empty. beginHasReminderDisplay fills them only when the task
	    // has an alarm; the frequency field is filled by initializeViewData.
	    return new StaticTextField(this, name, "");
        } else if (name.equals(CHILD_REMINDER_DUE_SPAN)) {
	    return new StaticTextField(this, name, "");
        }else if (name.equals(CHILD_REMINDER_MESSAGE)) {
	    return new StaticTextField(this, name, "");
        }else if (name.equals(CHILD_RECURRENCE_FREQUENCY)) {
	    return new StaticTextField(this, name, "");
        } else if (name.equals(CHILD_ERROR_PLUGIN)) {
            return new UWCErrorPageletView(this, name);
        }

        return null;
    }

    /**
     * Runs in a fixed order: first the two error-parameter checks, then initialization of the
     * request context and model if needed, then loading of task data. Each failure redirects to
     * this page with errorCalView=true and stops.
     */
    public void beginDisplay(DisplayEvent event) throws ModelControlException {
        super.beginDisplay(event);

        // redirectToSelfForError adds errorCalView to the URL. Returning here keeps the redirected
        // request from initializing again and redirecting a second time.
        if (getRequestContext().getRequest().getParameter("errorCalView") != null) {
            // Already redirected here after an error.
            return;
        }

        String errorParam = getRequestContext().getRequest().getParameter(ERROR_IN_URL);
        if ((errorParam != null) &&
                (errorParam.equalsIgnoreCase("true"))) {
            // Display error view pagelet and return.
            UWCApplicationHelper.gotoErrorView(_requestContext,
                    TASK_VIEW_INITIALIZATION,
                    "uwc-calclient-error-",
                    true);
            return;
        }

        // Check the context, reinitialize the request cached instance
        if ((_requestContext == null) || (_tasksModel == null)) {
            try {
                initializeView();
            } catch (UWCException exception) {
                if (_calLogger.isLoggable(Level.SEVERE)) {
                    _calLogger.severe("[Error:beginDisplay:initializeView] - " + exception.getMessage());
                }
                redirectToSelfForError();
                return;
            }
        }

        // forwardToSelf sets this page-session attribute after a failed action. When it is
        // present, the task data is not reloaded, and the page is rendered with whatever the error
        // handling supplies.
        if ((String)getPageSessionAttribute("uwcpageerrortype") == null){
            try {
                // No error set, so just initialize the data view.
                initializeViewData();
            } catch (UWCException exception) {
                if (_calLogger.isLoggable(Level.SEVERE)) {
                    _calLogger.severe("[Error:beginDisplay:initializeViewData] - " + exception.getMessage());
                }
                redirectToSelfForError();
                return;
            }
        }
        _calLogger.exiting(CLASS_NAME,"beginDisplay()");
    }

    //******************************    private support methods     ***************************************

    private void initializeView() throws UWCException {
        _calLogger.entering(CLASS_NAME,"initializeView");
        _requestContext = getRequestContext();

        if (_requestContext == null){
            throw new UWCException("RequestContext is null");
        }

        _tasksModel = UWCUserHelper.getTasksModel(_requestContext);

        if (_tasksModel == null){
            // When the session holds no tasks model, a new instance named after the class is used.
            _tasksModel = new TasksModel(TasksModel.class.getName());
            if (_tasksModel == null) {
                throw new UWCException ("Could not obtain the TasksModel");
            }
        }
        _rb = UWCUserHelper.getResourceBundle(_requestContext);


        boolean calUserPrefInitialized = true;
        CalUserPreferencesModel calUserPrefModel = UWCUserHelper.getCalUserPrefModel(_requestContext);

        // A preference model that is missing or not yet initialized is loaded here. A failure
        // there is logged, and the model is still used with whatever values it has.
        if (calUserPrefModel == null) {
            //Initialize model object
            calUserPrefModel = new CalUserPreferencesModel(_requestContext);
            calUserPrefInitialized = false;
        }else {
            // Check the initialized property
            calUserPrefInitialized = calUserPrefModel.getInitialized();
        }

        if ((calUserPrefModel != null) && (!calUserPrefInitialized)) {
            try  {
                calUserPrefModel.initializeCalendarPreferences();
            } catch (UWCException e1) {
                if (_calLogger.isLoggable(Level.WARNING)) {
                    _calLogger.warning("[Warning:initializeCalendarPreferences] - " + e1.getMessage());
                }
            }
        }

        // This default calendar is replaced by the calendar preference model's value whenever that
        // model is available.
        _defaultCalendar = UWCUtils.getDefaultCalendar(_requestContext);

        if (calUserPrefModel != null) {
            _defaultCalendar = calUserPrefModel.getDefaultCalendarId();
            _useCalendarTimeZone = "1".equals(calUserPrefModel.getSingleCalendarTZID());
        }else {
            if (_calLogger.isLoggable(Level.SEVERE)) {
                _calLogger.severe("Couldn't get CalUserPreferencesModel object");
            }
        }

        // Time format defaults to "12" and is replaced by the common preference, when present, a
        // few lines below.
        _usersTimeFormatPref = "12";

        // Get values from Common Model
        boolean commonModelInitialized = true;
        UserPreferencesModel commonModel = UWCUserHelper.getUserPrefModel(_requestContext);

        if (commonModel == null) {
            //Initialize model object
            commonModel = new UserPreferencesModel(_requestContext);
            commonModelInitialized = false;
        } else {
            // Check the initialized property
            commonModelInitialized = commonModel.getInitialized();
        }


        if ((commonModel != null) && (!commonModelInitialized)) {
            try  {
                commonModel.initializeCommonPreferences();
            } catch (UWCException  e1) {
                if (_calLogger.isLoggable(Level.WARNING)) {
                    _calLogger.warning("[Warning:initializeCommonPreferences] - " + e1.getMessage());
                }
            }
        }

        if (commonModel != null) {
            _usersTimeFormatPref = commonModel.getTimeFormat();
            _usersTimeZonePref = commonModel.getTimeZone();
            _usersDateFormatPref = commonModel.getDateFormat();
            _dateDelimiter = commonModel.getDateDelimiter();
        }

        HttpServletRequest request = _requestContext.getRequest();
        _todouid = request.getParameter ("todoUid");
        _rid = request.getParameter ("rid");
        _calid = request.getParameter ("calid");

        if (_calLogger.isLoggable(Level.INFO)) {
            _calLogger.info("TodoID: " + _todouid);
            _calLogger.info("Calid: " + _calid);
            _calLogger.info("RID: " + _rid);
        }
        _calLogger.exiting(CLASS_NAME,"initializeView");
    }

    /**
     * Stores only the non-null error type, code and message key as page-session attributes, then
     * forwards back to this page. Because the type is set, beginDisplay skips loading task data on
     * that pass.
     */
    private void forwardToSelf(String type, String msgKey, String code) {
        _calLogger.entering(CLASS_NAME,"forwardToSelf()");
        if (null != type) {
            setPageSessionAttribute("uwcpageerrortype", type);
        }

        if (null != code) {
            setPageSessionAttribute("uwcerrorcode", code);
        }
        if (null != msgKey) {
            setPageSessionAttribute("uwcerrormsgkey", msgKey);
        }
        forwardTo();
        _calLogger.exiting(CLASS_NAME,"forwardToSelf()");
    }

    private void redirectToSelfForError() throws ModelControlException {
        NonSyncStringBuffer nssb = new NonSyncStringBuffer(_requestContext.getRequest().getRequestURI());
        nssb.append("?");
        nssb.append("errorCalView");
        nssb.append("=");
        nssb.append("true");

        String queryString = _requestContext.getRequest().getQueryString();

        if ((queryString != null) &&
                (queryString.length() > 0)) {
            nssb.append("&");
            nssb.append(queryString);
        }
        try {
            UWCApplicationHelper.redirectToURL(_requestContext, nssb.toString());
        } catch(ServletException e) {
            throw new ModelControlException(e.getMessage());
        }
        _calLogger.exiting(CLASS_NAME, "forwardToSelf()");
    }


    // initialize View Data in this method
    private void initializeViewData() throws UWCException {

        if ((_todouid != null) && (_calid != null)) {
            UWCCalendar uwcCal = null;
            ICalendar cal;

            uwcCal = UWCUtils.getUWCCalendar(_requestContext, _calid, true);
            if (null == uwcCal) {
                cal = null;
            } else {
                cal = uwcCal.getCalendar();
            }

            if ((cal == null) || (uwcCal == null)) {
                if (_calLogger.isLoggable(Level.SEVERE)) {
                    _calLogger.severe("ERROR: cannot load the calendar");
                }
                throw new UWCException("ERROR: cannot load the calendar");
            } else {
                // Set the calendar name
                StaticTextField CalName = (StaticTextField) getChild(CHILD_CAL_NAME);
                try {
                    // The calendar's NAME property is passed through
                    // UWCUtils.getCalendarNameToDisplay; without a name, the raw calendar id is
                    // shown. Calendar errors here become UWCException(60).
                    String calName = cal.getCalProps().getProperty("NAME");
                    if (calName != null) {
                        // Try to parse the name
                        calName = UWCUtils.getCalendarNameToDisplay(_calid, calName);
                    } else {
                        calName = _calid;
                    }
                    CalName.setValue(calName);
                } catch (CalendarException e) {
                    UWCException exception = new UWCException (60);
                    throw exception;
                } catch (OperationNotSupportedException e1) {
                    UWCException exception = new UWCException (60);
                    throw exception;
                }

                String timezoneStr = _usersTimeZonePref;

                // The calendar's own zone replaces the user's only when the preference asks for it
                // and the calendar returns a zone. Any exception while reading it is logged, and
                // the user's zone is kept.
                if (_useCalendarTimeZone) {
                    try {
                        // get calendar timezone
                        TimeZone calTimeZone = cal.getTimeZone();
                        if (null != calTimeZone) {
                            timezoneStr = calTimeZone.getID();
                            if (_calLogger.isLoggable(Level.INFO)) {
                                _calLogger.info("timezoneStr set to calTimeZone: " + timezoneStr);
                            }
                        }
                    } catch (Exception e) {
                        _calLogger.warning("Warning:Calendar Timezone retrieval - " + e.getMessage());
                    }
                }

                // With no zone from either source, "GMT" is used. The trimmed result is stored
                // back so that the absolute reminder time later uses the same zone.
                if (null == timezoneStr) {
                    timezoneStr = "GMT";
                    if (_calLogger.isLoggable(Level.INFO)) {
                        _calLogger.info("timezoneStr set to GMT: " + timezoneStr);
                    }
                }
                _usersTimeZonePref = timezoneStr.trim();

                try {
                    CalendarExecutionModelContext executionContext = new CalendarExecutionModelContext(
                            CalendarExecutionModelContext.LOAD_TODO_CONTEXT);
                    // The model is given the time zone, task uid, calendar id and, if present,
                    // recurrence id before retrieve, so the load context knows which occurrence to
                    // read.
                    _tasksModel.setValue("timezone", timezoneStr);
                    _tasksModel.setTaskUID(_todouid);
                    _tasksModel.setCalId(_calid);
                    if (_rid != null) {
                        _tasksModel.setTaskRID(_rid);
                    }
                    _tasksModel.retrieve(executionContext);
                } catch (ModelControlException  e) {
                    if (_calLogger.isLoggable(Level.SEVERE)) {
                        _calLogger.severe("[Error:initializeViewData] - " + e.getMessage());
                    }
                    throw new UWCException (e.getMessage());
                }


                StaticTextField dueDateTime = (StaticTextField) getChild(CHILD_DUE_DATE);

                String noDue = (String) _tasksModel.getValue("NoDueDate");

                // "true" in NoDueDate shows the localized no-due-date caption. Otherwise the
                // displayable date is shown, and " at " plus the displayable time is appended only
                // when NoDueTime is exactly "false". For example, a date and "10:00 AM" become
                // "<date> at 10:00 AM".
                if ((noDue != null) && (noDue.equals("true"))) {
                    dueDateTime.setValue(UWCUserHelper.getLocalizedStringLabel(_requestContext,
                            NO_DUE_DATE_KEY,
                            NO_DUE_DATE_STRING),
                            true);
                }else {
                    StringBuffer dueDateDisplay = new StringBuffer((String)_tasksModel.getValue("DisplayableDueDate"));

                    String noDueTime = (String) _tasksModel.getValue("NoDueTime");
                    if ((noDueTime != null) && (noDueTime.equals("false"))) {
                        dueDateDisplay.append(" ");
                        dueDateDisplay.append(UWCUserHelper.getLocalizedStringLabel(_requestContext,
                                "uwc-common-at", "at"));
                        dueDateDisplay.append(" ");
                        dueDateDisplay.append((String)_tasksModel.getValue("DisplayableDueTime"));
                    }
                    dueDateTime.setValue(new String (dueDateDisplay),
                            true);

                }

                // Get the recurrenceFrequency
                StaticTextField recurrenceFrequency = (StaticTextField) getChild(CHILD_RECURRENCE_FREQUENCY);
                String isRecur = (String) _tasksModel.getValue("IsRecurring");
    		String freqKey = "uwc-calclient-recurrence-doesNotRecur";
    		String freq = null;

                // For a recurring task, the pattern's frequency is looked up in _freqTable;
                // "WEEKLY", for example, gives "uwc-calclient-recurrence-weeklyRecurring".
                // Non-recurring tasks and unmapped frequencies use the does-not-recur key, with
                // "Does Not Recur" as fallback text.
                if ((isRecur != null) && (isRecur.equals("true"))) {
		    // Get the frequency
		    String efreq = _tasksModel.getRecurrencePattern().getFrequency();
		    String freqKeyTemp = (String) _freqTable.get (efreq);
		    if (freqKeyTemp != null) {
			freqKey = freqKeyTemp;
		    }
		    freq = UWCUserHelper.getLocalizedStringLabel(_requestContext,
				freqKey, "Does Not Recur");
		}  else {
		    freq = UWCUserHelper.getLocalizedStringLabel(_requestContext,
				freqKey, "Does Not Recur");
                }
		recurrenceFrequency.setValue(freq);

                // The alarm flag is only raised, never cleared, here. It starts false for each new
                // instance.
                String hasAlarm = (String)_tasksModel.getValue("HasAlarm");
                if ((hasAlarm != null) && hasAlarm.equals("true"))
                    _hasAlarm = true;

                // to check if the user is organizer
                SOCSTodo todo = (SOCSTodo)_tasksModel.getCurrentTask();
                boolean isOrganizer = todo.isCalIdTheOrganizer(_calid);
                HiddenField isOrganizerField = (HiddenField)getChild(CHILD_HIDDEN_ISORGANIZER);
                if( isOrganizer ) {
                    isOrganizerField.setValue("true", true);
                }
                else {
                    isOrganizerField.setValue("false", true);
                }

                _calLogger.exiting(CLASS_NAME,"initializeDataView");
            }
        } else {
            throw new UWCException("No todo uid or calid passed to display a task");
        }
    }

    /**
     * Returns the opposite of _hasAlarm, so for a given task this and beginHasReminderDisplay
     * return opposite flags.
     */
    public boolean beginNoReminderDisplay(ChildDisplayEvent event) throws ModelControlException{
        boolean isReminderSet = _hasAlarm;

        if (isReminderSet){
            return false;
        } else {
            return true;
        }
    }

    /**
     * Fills the reminder email, timing and message fields and returns true when the task has an
     * alarm, or returns false with nothing filled. It reads _hasAlarm and _usersTimeZonePref as
     * initializeViewData left them.
     */
    public boolean beginHasReminderDisplay(ChildDisplayEvent event) throws ModelControlException{

        boolean isReminderSet = _hasAlarm;
        String email = new String();
        String reminderMessage = new String();
        String dueSpan = new String();
        String attendee = new String();

        if (isReminderSet){
            VAlarm alarmObject = _tasksModel.getAlarm();
            Attendee[] attendees =  alarmObject.getAttendees();
            // Only attendee values containing "MAILTO:" contribute, with the text after the marker
            // kept. Each is followed by a comma, and the last comma is removed. For example,
            // "MAILTO:one" and "MAILTO:two" give "one,two"; with no such attendees the field stays
            // empty.
            for (int i=0; i < attendees.length; i++){
                attendee = attendees[i].getValue();
                // check to see if this is the internet mail
                int length = ATTENDEE_MAILTO_KEYWORD.length();
                int mailToIndex = attendee.indexOf(ATTENDEE_MAILTO_KEYWORD);
                int beginIndex = 0;

                if (mailToIndex > -1) {
                    beginIndex = mailToIndex + length;
                    String emailAttendee = attendee.substring(beginIndex);
                    email = email + emailAttendee + MAIL_SEPARATOR;
                }
            }
            // drop the trailing separator
            if (email.length() > 0) {
                email = email.substring(0, (email.length() - 1));
            }
            StaticTextField reminderEmail = (StaticTextField) getChild(CHILD_REMINDER_EMAIL);
            reminderEmail.setValue(email);
            dueSpan = "";
            // to get the reminder date if this is absolute reminder
            String absTrigger = alarmObject.getAbsTrigger();

            // An absolute trigger is parsed in the user's display zone and shown as a date, " at
            // ", and a time in the 12-hour or 24-hour pattern chosen by _usersTimeFormatPref. A
            // parse failure is logged and leaves the span empty. This branch is not wrapped in the
            // "before the task is due" message.
            if (absTrigger != null) {
                try {
                    DateTime duespandt = new DateTime(absTrigger, TimeZone.getTimeZone(_usersTimeZonePref));

                    NonSyncStringBuffer dueSpanCS = new NonSyncStringBuffer(UWCUtils.getDisplayableDate(_requestContext, duespandt, _usersDateFormatPref, _dateDelimiter));

                    dueSpanCS.append(" ");
                    dueSpanCS.append(UWCUserHelper.getLocalizedStringLabel(_requestContext,
                            "uwc-common-at", "at"));
                    dueSpanCS.append(" ");

                    if ("12".equals(_usersTimeFormatPref)) {
                        dueSpanCS.append(UWCUtils.getLocaleTimePerPattern(_requestContext, duespandt, "uwc-calclient-12hr-timeslot-startPattern", DateFormat.SHORT));
                    } else {
                        dueSpanCS.append(UWCUtils.getLocaleTimePerPattern(_requestContext, duespandt, "uwc-calclient-24hr-timeslot-startPattern", DateFormat.SHORT));
                    }

                    dueSpan = dueSpanCS.toString();

                } catch (ParseException exception) {
                    if (_calLogger.isLoggable(Level.SEVERE)) {
                        _calLogger.severe("[Error:beginHasReminderDisplay] - " + exception.getMessage());
                    }
                }

            } else {
                // to get the due span duration
                // duration can be in days, hours, minutes
                Duration alarmSpan = alarmObject.getTrigger();
                // to change the duration to string format
                if (alarmSpan == null) {
                    if (_calLogger.isLoggable(Level.SEVERE)) {
                        _calLogger.severe("[Error:beginHasReminderDisplay] - relative alarm value is null");
                    }
                }
                // A relative trigger is reduced to one unit, checked in order of days, then hours,
                // then minutes. Days with hours are shown as total hours, for example 1 day 2
                // hours gives 26 hours. Days alone are shown as days, and minutes are not included
                // on this branch.
                if (alarmSpan != null && alarmSpan.getDays() > 0) {
                    if (alarmSpan.getHours() > 0){
                        dueSpan = String.valueOf ((alarmSpan.getDays()*24) + alarmSpan.getHours())
                                + " "
                                    + UWCUserHelper.getLocalizedStringLabel(_requestContext,
                                REMIND_HOUR_NAMES[1],"hours");
                    } else {
                        dueSpan = String.valueOf (alarmSpan.getDays())  + " "
                                    + UWCUserHelper.getLocalizedStringLabel(_requestContext,
                                REMIND_HOUR_NAMES[2],"days");
                    }
                }else if(alarmSpan != null && alarmSpan.getHours() > 0 ) {
                    // Hours with no days: a whole number of days is shown as days (48 gives 2
                    // days). Otherwise, hours with minutes become total minutes (1 hour 30 gives
                    // 90 minutes), and hours alone stay hours.
                    if (alarmSpan.getHours()%24 == 0) {
                        dueSpan = String.valueOf (alarmSpan.getHours()/24) + " "
                                + UWCUserHelper.getLocalizedStringLabel(_requestContext,
                                REMIND_HOUR_NAMES[2],"days");
                    }
                    else {
                        if (alarmSpan.getMinutes() > 0){
                            dueSpan = String.valueOf ((alarmSpan.getHours()*60) + alarmSpan.getMinutes())
                                    + " "
                                    + UWCUserHelper.getLocalizedStringLabel(_requestContext,
                                    REMIND_HOUR_NAMES[0],"minutes");
                        }else {
                            dueSpan = String.valueOf (alarmSpan.getHours())
                                    + " "
                                    + UWCUserHelper.getLocalizedStringLabel(_requestContext,
                                    REMIND_HOUR_NAMES[1],"hours");
                        }
                    }
                }else if (alarmSpan != null && alarmSpan.getMinutes() > 0 ) {
                    // Minutes only: whole hours are shown as hours (120 gives 2 hours), and
                    // anything else stays minutes (45 gives 45 minutes). A null or all-zero
                    // trigger leaves the span empty before formatting.
                    if (alarmSpan.getMinutes()%60 == 0) {
                        dueSpan = String.valueOf (alarmSpan.getMinutes()/60)
                                + " "
                                + UWCUserHelper.getLocalizedStringLabel(_requestContext,
                                REMIND_HOUR_NAMES[1],"hours");
                    }
                    else{
                        dueSpan = String.valueOf (alarmSpan.getMinutes())
                                + " "
                                + UWCUserHelper.getLocalizedStringLabel(_requestContext,
                                REMIND_HOUR_NAMES[0],"minutes");
                    }
                }
                Object[] dueParameters = {dueSpan.toString()};

                // The span is placed into the localized "before the task is due" pattern, and the
                // result replaces the span shown in the due-span field.
                reminderMessage = MessageFormat.format(
                        UWCUserHelper.getLocalizedStringLabel(_requestContext,
                        DUE_TASK_STRING, DUE_TASK_MESSAGE),dueParameters);
                dueSpan = reminderMessage;
            }
            StaticTextField reminderDueSpan = (StaticTextField) getChild(CHILD_REMINDER_DUE_SPAN);
            reminderDueSpan.setValue(dueSpan);
            // The alarm's description is shown as the reminder message text.
            String message = alarmObject.getDescription();
            StaticTextField reminderMessageText = (StaticTextField) getChild(CHILD_REMINDER_MESSAGE);
            reminderMessageText.setValue(message);
            return (true);
        }
        return false;
    }

    /**
     * Deletes the loaded task and returns SUCCESS or FAILURE instead of throwing. The recurrence
     * modifier decides how much of a recurring task is removed.
     */
    private int deleteTheTask() {
        _calLogger.entering(CLASS_NAME,"deleteTheTask");

        if (_tasksModel == null) _tasksModel = UWCUserHelper.getTasksModel(_requestContext);

        String theModifier = _requestContext.getRequest().getParameter(RECURRENCE_MODIFIER_KEY);

        if (_calLogger.isLoggable(Level.FINEST)) {
            _calLogger.finest("theModifier: " + theModifier);
        }

        try {
            if (null != theModifier) {
                // "ThisAndAll" (any case) selects THIS_AND_ALL, and any other non-null value
                // selects THIS_INSTANCE. Without the parameter, the model's modifier is left as it
                // is.
                if ("ThisAndAll".equalsIgnoreCase(theModifier))
                    _tasksModel.setRecurrenceModifier("THIS_AND_ALL");
                else
                    _tasksModel.setRecurrenceModifier("THIS_INSTANCE");
            }
            // The execution context selects the operation, so insert with the delete context
            // performs the deletion.
            _tasksModel.insert(new CalendarExecutionModelContext(CalendarExecutionModelContext.DELETE_TODO_CONTEXT));
        } catch (ModelControlException e) {
            if (_calLogger.isLoggable(Level.SEVERE)) {
                _calLogger.severe("[Error:DeleteTask] - " + e.getMessage());
            }
            _calLogger.exiting(CLASS_NAME,"deleteTheTask()");
            return FAILURE;
        }
        _calLogger.exiting(CLASS_NAME,"deleteTheTask()");
        return SUCCESS;
    }

    /**
     * Dispatches on the hidden ActionType value: "CompleteTask" and "Delete" (any case) each
     * change the task. On success the request is forwarded to a page that reloads and closes the
     * parent window; on failure it goes back to this page through forwardToSelf with an error
     * code. Any other value does nothing.
     */
    public void handleActionRequest(RequestInvocationEvent event) throws ServletException, IOException {
        _calLogger.entering(CLASS_NAME,"handleActionRequest()");

        // When this child is first created here, createChild runs initializeView, which sets the
        // _requestContext read below.
        HiddenField actionType = (HiddenField)getChild(CHILD_CMD_ACTION_TYPE);
        String theActionType = actionType.stringValue();

        if (_calLogger.isLoggable(Level.FINEST)) {
            _calLogger.finest("Action: " + theActionType);
        }

        if (theActionType.equalsIgnoreCase(COMPLETE_TASK_KEY)) {

            String theModifier = _requestContext.getRequest().getParameter(RECURRENCE_MODIFIER_KEY);

            if (_calLogger.isLoggable(Level.FINEST)) {
                _calLogger.finest("theModifier: " + theModifier);
            }
            try {
                // The same modifier rule as in deleteTheTask decides whether completion applies to
                // this instance or to this and all occurrences.
                if (null != theModifier) {
                    if ("ThisAndAll".equalsIgnoreCase(theModifier))
                        _tasksModel.setRecurrenceModifier("THIS_AND_ALL");
                    else
                        _tasksModel.setRecurrenceModifier("THIS_INSTANCE");
                }
                // Completing a task means saving it with percent "100" through the update context.
                _tasksModel.setValue("Percent", "100");
                _tasksModel.insert(new CalendarExecutionModelContext(CalendarExecutionModelContext.UPDATE_TODO_CONTEXT));
            } catch (ModelControlException e) {
                if (_calLogger.isLoggable(Level.SEVERE)) {
                    _calLogger.severe("[Error:Update] - " + e.getMessage());
                }
                _calLogger.exiting(CLASS_NAME,"handleActionRequest()");
                // The code becomes "uwc-calclient-error-task-modify"; the delete failure below
                // uses "uwc-calclient-error-task-delete".
                forwardToSelf("uwcerror", null, "uwc-calclient-error-"+UPDATE_TASK);
                return;
            }
            _calLogger.exiting(CLASS_NAME,"handleActionRequest()");
            UWCApplicationHelper.forwardToURL(event.getRequestContext(), "/uwc/js/ReloadAndCloseParentWindow.jsp");
            return;
        } else if (theActionType.equalsIgnoreCase("Delete")) {
            int deleteResult = deleteTheTask();
            if (FAILURE == deleteResult) {
                forwardToSelf("uwcerror", null, "uwc-calclient-error-"+DELETE_TASK);
                _calLogger.exiting(CLASS_NAME,"handleActionRequest()");
                return;
            } else if (SUCCESS == deleteResult) {
                UWCApplicationHelper.forwardToURL(event.getRequestContext(), "/uwc/js/ReloadAndCloseParentWindow.jsp");
                return;
            }

        }
        _calLogger.exiting(CLASS_NAME,"handleActionRequest()");
    }

    /**
     * Class objects for child registration, resolved on first use in registerChildren and then
     * reused by every instance.
     */
    static Class  uwcErrorPageletViewClass;
    static Class  hiddenFieldClass;
    static Class  staticTextFieldClass;
    static Class  buttonClass;

    /**
     * Resolves a class by name and turns ClassNotFoundException into the unchecked
     * NoClassDefFoundError, so registerChildren and the constructor need not declare it.
     */
    static Class  loadClass(String className) {
            try {
                return Class.forName(className);
                }
            catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
                }
    }
}
