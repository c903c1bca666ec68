/*
 * Prepares the calendar week view for its JSPs. getDisplayURL reads the request parameters and
 * picks the normal, print, anonymous or error page, and beginDisplay then fills the child views
 * and fields that the page's tiled views and getters read. beginDisplay works through shared
 * instance fields in a fixed order: preferences and models, the selected calendar ids, time zone,
 * invitation flags, dates, category and navigation URLs. Only then does it run the
 * CalendarBaseModel query, whose week start drives the grid hours and the list of shown days. The
 * page session attributes date, calid, caltype and category carry the selection to the next
 * request when the URL leaves them out, and handleWeekViewSubmitRequest deletes an event and
 * redisplays the page.
 */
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
import com.sun.comclient.calendar.CalendarException;
import com.sun.comclient.calendar.CalendarStoreException;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.OperationNotSupportedException;
import com.sun.comclient.calendar.PropertiesException;
import com.sun.comclient.calendar.socs.SOCSCalendar;
import com.sun.comclient.calendar.socs.SOCSEvent;
import com.sun.uwc.MasterHeadPageletView;
import com.sun.uwc.calclient.model.CalendarBaseModel;
import com.sun.uwc.calclient.model.EventsModel;
import com.sun.uwc.calclient.model.UWCCalendar;
import com.sun.uwc.calclient.model.WeekViewTimeSlotModel;
import com.sun.uwc.common.FullPageErrorPageletView;
import com.sun.uwc.common.MiniCalendarView;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * View bean for the calendar week view. The week view JSPs call methods
 * exposed by this view bean to access the week's data for display.
 */

public class WeekViewViewBean extends ViewBeanBase  {
    /**
     * Class label passed to every entering and exiting log call below.
     */
    public static final String CLASS_NAME               = "WeekViewViewBean";
    /**
     * Child names are the keys shared by registerChildren and createChild; a name that is
     * registered but has no matching createChild branch makes createChild return null for it.
     */
    public static final String CHILD_ERROR_PLUGIN       = "errorPlugin";

    //Full Page Error
    public static final String CHILD_FULL_PAGE_ERROR_PLUGIN = "FullPageErrorPlugin";

    // Child Field declaration
    public static final String CHILD_MASTER_HEAD                  = "MasterHead";
    public static final String CHILD_APPLN_BAR                    = "ApplnBar";
    public static final String CHILD_CC_TOOL_BAR                  = "CalToolBar";
    public static final String CHILD_CC_QUICK_NAV_BAR             = "CalQuickNavBar";
    public static final String CHILD_QUICK_ADD                    = "QuickAdd";
    public static final String CHILD_CC_SEARCH_BAR                = "CalSearchBar";
    public static final String CHILD_CC_MINICAL                   = "MiniCal";
    public static final String CHILD_CC_TASKSPANE                 = "TasksPane";
    public static final String CHILD_STATICTEXT_ANON_ACCESS_URL   = "anonUrl";
    /**
     * Passed to the superclass constructor as this view bean's page name.
     */
    public static final String PAGE_NAME                          = "WeekView";
    /**
     * The five JSP paths from here on are the only values getDisplayURL returns: error (anonymous
     * or not), print, anonymous, or this default.
     */
    public final static String DEFAULT_DISPLAY_URL                = "/uwc/calclient/weekview.jsp";
    public final static String WEEK_VIEW_ERROR_URL                = "/uwc/calclient/weekviewError.jsp";
    public final static String WEEK_VIEW_PRINT_URL                = "/uwc/calclient/weekviewPrint.jsp";
    public final static String WEEK_VIEW_ANON_URL                 = "/uwc/calclient/weekviewAnon.jsp";
    public final static String WEEK_VIEW_ANON_ERROR_URL           = "/uwc/calclient/weekviewAnonError.jsp";
    // Child Field declaration
    public static final String CHILD_STATICTEXT_SELECTED_START_DATE    = "startDate";
    public static final String CHILD_STATICTEXT_WEEKDISPLAYTEXT        = "displayWeek";
    public static final String CHILD_DAYNAMES_OF_WEEK                  = "dayNamesOfWeek";
    public static final String CHILD_ALLDAY_DISPLAY                    = "allDayDisplay";
    public static final String CHILD_TIMESLOT_TILEDVIEW                = "timeSlotTileView";
    public static final String CHILD_CALID                             = "calid";
    public static final String CHILD_STATICTEXT_SELECTED_CALID         = "contextCalId";
    public static final String CHILD_STATICTEXT_SELECTED_CALTYPE       = "calType";
    public static final String CHILD_STATICTEXT_SELECTED_CATEGORY      = "category";
    public static final String CHILD_STATICTEXT_SELECTED_VIEW_CTX      = "viewCtx";
    public static final String CHILD_STATICTEXT_TIMEZONE               = "timezone";
    public static final String CHILD_STATICTEXT_PREV_WEEK_URL          = "previousWeekURL";
    public static final String CHILD_STATICTEXT_NEXT_WEEK_URL          = "nextWeekURL";
    /**
     * The hidden fields from here to CHILD_HIDDEN_ISRECURRING carry the event chosen for deletion;
     * handleDeleteEvent reads them from the posted form.
     */
    public static final String CHILD_HIDDEN_ACTION                     = "action";
    public static final String CHILD_HIDDEN_CALID                      = "eventCalid";
    public static final String CHILD_HIDDEN_EVENTID                    = "eventUid";
    public static final String CHILD_HIDDEN_RID                        = "eventRid";
    public static final String CHILD_HIDDEN_MODIFIER                   = "modifier";
    public static final String CHILD_HIDDEN_ISRECURRING                = "recurring";
    /**
     * Submit button of the week view form; its posted action is handled in
     * handleWeekViewSubmitRequest.
     */
    public static final String CHILD_BUTTON_WEEKVIEWSUBMIT             = "WeekViewSubmit";

    // Base URLs of the calendar views
    public static final String MONTH_VIEW                    = "../calclient/MonthView?";
    public static final String DAY_VIEW                      = "../calclient/DayView?";
    public static final String WEEK_VIEW                     = "../calclient/WeekView?";
    /**
     * Joins several calendar ids into one string and splits them back, e.g. ids a and b become
     * a;b; used for the temporaryCalids type, the calid page session value and the displayed
     * context id.
     */
    private static final String CALID_DELIMITER              = ";";
    /**
     * When the chosen category equals this, ignoring case, beginDisplay sets no type filter on the
     * CalendarBaseModel.
     */
    private final static String DEFAULT_CATEGORY             = "All";
    /**
     * Bounds of the Calendar day-of-week numbers (SUNDAY is 1, SATURDAY is 7) that
     * constructUserDisplayDays uses to order the week.
     */
    private static int DEFAULT_FIRST_DAY = Calendar.SUNDAY;
    private static int DEFAULT_LAST_DAY = Calendar.SATURDAY;
    /**
     * The log-level checks are cached once in the static flags below when the class loads; a later
     * change of this logger's level only takes effect after setLoggableFlags runs again.
     */
    private static Logger uwcLogger = UWCLogger.getLogger("uwc.calclient.view");
    static { setLoggableFlags(); }
    protected static void setLoggableFlags() {
        _isFINESTLoggable = uwcLogger.isLoggable(Level.FINEST);
        _isFINELoggable = uwcLogger.isLoggable(Level.FINE);
        _isINFOLoggable = uwcLogger.isLoggable(Level.INFO);
    }
    protected static boolean _isFINESTLoggable;
    protected static boolean _isFINELoggable;
    protected static boolean _isINFOLoggable;

    /**
     * Global user preferences: the source of the date and time formats and of the fallback time
     * zone.
     */
    private UserPreferencesModel _userPrefsObj = null;
    /**
     * Calendar user preferences: day start and end hours, slot interval, first day, weekend days,
     * weekend display and the single-calendar time zone option; also used to resolve calendar
     * group members.
     */
    private CalUserPreferencesModel  _calUserPrefsObj = null;
    private UWCPreferences _uwcResBundleObj = null;
    /**
     * Cached on the first initialize call and reused for the later helper lookups in this bean.
     */
    private RequestContext _reqCtx = null;
    private EventsModel _eventsModelObj = null;
    private CalendarBaseModel _calBaseModelObj = null;
    /**
     * Calendar ids shown in this view, rebuilt by constructCalIdList on every display; for a group
     * it is replaced by the list that the group lookup returns.
     */
    private ArrayList _calidList = null;
    /**
     * The time format, date format and date delimiter below come from the user preferences, or
     * else from the per-domain defaults applied in initialize.
     */
    private String _tFormat = null;
    private String _dFormat = null;
    private String _delimiter = null;
    /**
     * Time zone id of the view, set by constructTimeZone and used to build the dates, the quick
     * navigation bar and the displayed zone label.
     */
    private String _tz = null;
    /**
     * Handed to the tasks pane as its view context.
     */
    private String _contextVal = "week";
    /**
     * Ids of the calendars the user owns; setShouldShowInvitations checks the selected ids against
     * it before asking a calendar for its owner.
     */
    private String[] _ownedCalIds = null;
    /**
     * Day end and day start are hour numbers kept as strings, e.g. 18 and 9, and parsed with
     * Integer.parseInt in reCalculateGridTimes.
     */
    private String _usersDayEnd;
    private String _usersDayStart;
    /**
     * Slot length as a duration string, PT1H by default, turned into a Duration in
     * reCalculateGridTimes.
     */
    private String _usersDayInterval = null;
    private String _firstDay = null;
    private boolean isInitialized = false;
    private String _weekendDisplay = null;
    /**
     * Weekend day-of-week numbers parsed from the user's comma-separated preference; stays null
     * when the preference is empty, in which case no day is removed.
     */
    private int[] _weekends = null;
    private String defaultWeekendDays = "1, 7";
    /**
     * Parallel arrays filled by constructUserDisplayDays: entry i holds a shown day's offset from
     * the week start (0 to 6) and that day's date.
     */
    private int[] displayDayIndex = null;
    private DateTime[] displayDates = null;
    private String _category = null;
    /**
     * Raw request parameters, reset to null on each readUrlParameters call; when present they take
     * precedence over the page session values.
     */
    private String _urlCalType = null;
    private String _urlCategory = null;
    /**
     * Resolved calendar type, calid, temporaryCalids or group; it decides how the calid URL
     * argument and page session value are written.
     */
    private String _calType = null;
    private String _urlDate = null;
    private String _defCalId = null;
    private String _urlCtx = null;
    /**
     * Navigation URLs built together in constructURLs: the week ones go to static text children,
     * the month ones and _weekURL to the mini calendar, and the print one to the tool bar.
     */
    private String _prevWeekURL = null;
    private String _nextWeekURL = null;
    private String _prevMonthURL = null;
    private String _nextMonthURL = null;
    private String _dayURL = null;
    private String _weekURL = null;
    private String _monthURL = null;
    private String _printViewURL = null;
    private String _anonAccessUrl = null;
    /**
     * Day-of-week numbers in display order, starting at the week start day, with weekend days
     * removed when weekends are hidden.
     */
    private ArrayList userWeekDays = new ArrayList();
    /**
     * contextDate is the selected date from the URL or page session; currentDate is the present
     * moment in the same zone.
     */
    private DateTime contextDate = null;
    private DateTime currentDate = null;
    /**
     * weekStart is the week's start as reported by the CalendarBaseModel after its query; dayStart
     * and dayEnd are the first and last grid times derived from it.
     */
    private DateTime weekStart = null;
    private DateTime dayStart = null;
    private DateTime dayEnd = null;
    private String _urlCalId = null;
    /**
     * These flags are recomputed per request: _anon from the user helper, the two show flags by
     * setShouldShowInvitations, and _printView and _errorView by readUrlParameters.
     */
    private boolean _anon = false;
    private boolean _showInvitations = false;
    private boolean _showAnonAccessURL = false;
    /**
     * True when the preference asks for the single selected calendar's own time zone; see
     * constructTimeZone.
     */
    private boolean _useCalendarTZ = false;
    private boolean _printView = false;
    private boolean _errorView = false;
    /**
     * When false, constructUserDisplayDays drops the weekend days from the week.
     */
    private boolean _includeWeekendsInDisplay = false;


    /**
     * Constructor.
     */
    public WeekViewViewBean()
    {
        super(PAGE_NAME);
        uwcLogger.entering(CLASS_NAME, "WeekViewViewBean()");
        // This is only the default page; getDisplayURL chooses the page actually used for each
        // request.
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        // registerChild pairs each child name with its class; the child instances themselves come
        // from createChild.
        registerChildren();
        uwcLogger.exiting(CLASS_NAME, "WeekViewViewBean()");
    }//WeekViewViewBean constructor

    /**
     * This method registers the Children of this page.
     */
    protected void registerChildren()
    {
        uwcLogger.entering(CLASS_NAME, "registerChildren()");
        // MasterHead
        registerChild(CHILD_MASTER_HEAD, MasterHeadPageletView.class);

        // ErrorPlugin
        registerChild(CHILD_ERROR_PLUGIN, UWCErrorPageletView.class);

        //Full page Error Pagelet (Global)
        registerChild(CHILD_FULL_PAGE_ERROR_PLUGIN, FullPageErrorPageletView.class);

        registerChild(CHILD_APPLN_BAR, CalApplBarPageletView.class);

        // Tool Bar Pagelet
        registerChild(CHILD_CC_TOOL_BAR, CalToolBarPageletView.class);

        // Quick Navigation Pagelet
        registerChild(CHILD_CC_QUICK_NAV_BAR, CalQuickNavigationPageletView.class);

        // Quick Event Add Pagelet View
        registerChild(CHILD_QUICK_ADD, CalQuickEventAddView.class);

        // Quick Navigation Search Pagelet
        registerChild(CHILD_CC_SEARCH_BAR, CalSearchBarPageletView.class);

        // MiniCal Pagelet
        registerChild(CHILD_CC_MINICAL, MiniCalendarView.class);

        // Tasks Pagelet
        registerChild(CHILD_CC_TASKSPANE, TasksPanePageletView.class);

        // ChildTextField for startDate
        registerChild(CHILD_STATICTEXT_SELECTED_START_DATE, StaticTextField.class);

        // Selected (context) Calendar Ids. When we navigate to this page from somewhere else,
        // we open the default calendar.
        registerChild(CHILD_STATICTEXT_SELECTED_CALID, StaticTextField.class);

        registerChild(CHILD_STATICTEXT_SELECTED_CALTYPE, StaticTextField.class);

        registerChild(CHILD_STATICTEXT_SELECTED_CATEGORY, StaticTextField.class);

        // ChildTextField For TimeZone
        registerChild(CHILD_STATICTEXT_TIMEZONE, StaticTextField.class);

        // ChildTextFields for storing url.
        registerChild(CHILD_STATICTEXT_PREV_WEEK_URL, StaticTextField.class);
        registerChild(CHILD_STATICTEXT_NEXT_WEEK_URL, StaticTextField.class);

        // ChildTextField for displayWeek Display
        registerChild(CHILD_STATICTEXT_WEEKDISPLAYTEXT, StaticTextField.class);

	    // ChildTiledText for dayNamesOfWeek Display
	    registerChild(CHILD_DAYNAMES_OF_WEEK, WeekDisplayTiledView.class);

        registerChild(CHILD_ALLDAY_DISPLAY, WeekAllDayDisplayTiledView.class);

        registerChild(CHILD_TIMESLOT_TILEDVIEW, WeekViewTimeSlotTiledView.class);

        //HiddenFields
        registerChild(CHILD_HIDDEN_ACTION, HiddenField.class);

        registerChild(CHILD_HIDDEN_CALID, HiddenField.class);

        registerChild(CHILD_HIDDEN_EVENTID, HiddenField.class);

        registerChild(CHILD_HIDDEN_RID, HiddenField.class);

        registerChild(CHILD_HIDDEN_MODIFIER, HiddenField.class);

        registerChild(CHILD_HIDDEN_ISRECURRING, HiddenField.class);

        registerChild(CHILD_BUTTON_WEEKVIEWSUBMIT, Button.class);

        registerChild(CHILD_STATICTEXT_ANON_ACCESS_URL, StaticTextField.class);


        uwcLogger.exiting(CLASS_NAME, "registerChildren()");        
    }//registerChildren

    /**
     * This method creates the instance of the child view.
     */
    protected View createChild(String name)
    {
        uwcLogger.entering(CLASS_NAME, "createChild()");
        if (_isINFOLoggable) {
            uwcLogger.info(CLASS_NAME + "createChild( " + name + " )");
        }

        // Each branch builds the child registered under the same name, with this bean as its
        // parent.
        if (name.equals(CHILD_MASTER_HEAD)) {
            return new MasterHeadPageletView(this, name);
        } else if (name.equals(CHILD_ERROR_PLUGIN)) {            
            return new UWCErrorPageletView(this, name);
        } else if (name.equals(CHILD_FULL_PAGE_ERROR_PLUGIN)) {            
            return new FullPageErrorPageletView(this, CHILD_FULL_PAGE_ERROR_PLUGIN);
        } else if (name.equals(CHILD_APPLN_BAR)) {
            return new CalApplBarPageletView(this, name);
        } else if (name.equals(CHILD_CC_TOOL_BAR)) {
            return new CalToolBarPageletView(this, name);
        } else if (name.equals(CHILD_CC_QUICK_NAV_BAR)) {
            return new CalQuickNavigationPageletView(this, name);
        } else if (name.equals(CHILD_QUICK_ADD)) {
            return new CalQuickEventAddView(this, name);
        } else if (name.equals(CHILD_CC_SEARCH_BAR)) {
            return new CalSearchBarPageletView(this, name);
        } else if (name.equals(CHILD_CC_MINICAL)) {
            return new MiniCalendarView(this, name);
        } else if (name.equals(CHILD_CC_TASKSPANE)) {
            return new TasksPanePageletView(this, name);
        } else if (name.equals(CHILD_STATICTEXT_SELECTED_START_DATE)) {
            // Static text children start empty; beginDisplay fills them through
            // setStaticTextChild.
            return new StaticTextField(this, name, "");
        } else if (name.equals(CHILD_STATICTEXT_TIMEZONE)) {
            return new StaticTextField(this, name, "");
        } else if (name.equals(CHILD_STATICTEXT_SELECTED_CATEGORY)) {
            return new StaticTextField(this, name, "");
        } else if (name.equals(CHILD_STATICTEXT_SELECTED_CALID)) {
            return new StaticTextField(this, name, "");
        } else if (name.equals(CHILD_STATICTEXT_SELECTED_CALTYPE)) {
            return new StaticTextField(this, name, "");
        } else if (name.equals(CHILD_STATICTEXT_PREV_WEEK_URL)) {
            return new StaticTextField(this, name, "");
        } else if (name.equals(CHILD_STATICTEXT_NEXT_WEEK_URL)) {
            return new StaticTextField(this, name, "");
        } else if (name.equals(CHILD_STATICTEXT_WEEKDISPLAYTEXT)) {
            return new StaticTextField(this, name, "");
	    } else if (name.equals(CHILD_DAYNAMES_OF_WEEK)) {		    
			return new WeekDisplayTiledView(this, name);
        } else if (name.equals(CHILD_ALLDAY_DISPLAY)) {
            return new WeekAllDayDisplayTiledView(this, name);
        } else if (name.equals(CHILD_TIMESLOT_TILEDVIEW)) {
            return new WeekViewTimeSlotTiledView(this, name);
        } else if (name.equals(CHILD_HIDDEN_ACTION)) {
            // Hidden fields start empty; their values come back with the posted form and are read
            // in handleDeleteEvent.
            return new HiddenField(this, name, "");
        } else if (name.equals(CHILD_HIDDEN_CALID)) {
            return new HiddenField(this, name, "");
        } else if (name.equals(CHILD_HIDDEN_EVENTID)) {
            return new HiddenField(this, name, "");
        } else if (name.equals(CHILD_HIDDEN_RID)) {
            return new HiddenField(this, name, "");
        } else if (name.equals(CHILD_HIDDEN_MODIFIER)) {
            return new HiddenField(this, name, "");
        } else if (name.equals(CHILD_HIDDEN_ISRECURRING)) {
            return new HiddenField(this, name, "");
        } else if (name.equals(CHILD_BUTTON_WEEKVIEWSUBMIT)) {
            return new Button(this, name, "");
        } else if (name.equals(CHILD_STATICTEXT_ANON_ACCESS_URL)) {
            return new StaticTextField(this, name, "");
        }

        // Any name not matched above falls through to null.
        return null;
    }//createChild

    /**
     * Maps the request parameters; adds only logging to the default behaviour.
     */
    public void mapRequestParameters(HttpServletRequest request)
        throws ModelControlException
	{
        uwcLogger.entering(CLASS_NAME, "mapRequestParameters()");

        super.mapRequestParameters(request);

        uwcLogger.exiting(CLASS_NAME, "mapRequestParameters()");
    }//mapRequestParameters
    
    /**
     * This method returns a Calendar IdS for this View Bean
     */    
    public ArrayList getCalIds() {
        // Returns the live list built by constructCalIdList, so callers see its later changes; it
        // is null until constructCalIdList first runs.
        uwcLogger.entering(CLASS_NAME, "getCalIds()");
        uwcLogger.exiting(CLASS_NAME, "getCalIds()");
        return _calidList;
    }

    /**
     * This method returns the start time of the day grid
     */
    public DateTime getDayStartTime() {
        uwcLogger.entering(CLASS_NAME, "getDayStartTime()");
        uwcLogger.exiting(CLASS_NAME, "getDayStartTime()");
        // Null until reCalculateGridTimes gets past its null event list check; after that only the
        // time of day counts, because the date is set to the week start date.
        return dayStart;
    }

    /**
     * This method returns the end time of the day grid
     */
    public DateTime getDayEndTime() {
        uwcLogger.entering(CLASS_NAME, "getDayEndTime()");
        uwcLogger.exiting(CLASS_NAME, "getDayEndTime()");
        return dayEnd;
    }


    /**
     * This method returns the user's time slot interval
     */
    public String getDayInterval() {
        uwcLogger.entering(CLASS_NAME, "getDayInterval()");
        uwcLogger.exiting(CLASS_NAME, "getDayInterval()");
        // A duration string such as the PT1H default, not a minute count.
        return _usersDayInterval;
    }


    /**
     * This method returns the Time Format set for this page
     */
    public String getTimeFormat() {
        uwcLogger.entering(CLASS_NAME, "getTimeFormat()");
        uwcLogger.exiting(CLASS_NAME, "getTimeFormat()");
        // A preference value or the per-domain default 12 applied in initialize.
        return _tFormat;
    }


    /**
     * This method returns the Date Format set for this page
     */
    public String getDateFormat() {
        uwcLogger.entering(CLASS_NAME, "getDateFormat()");
        uwcLogger.exiting(CLASS_NAME, "getDateFormat()");        
        // A preference value or the per-domain default M/D/Y applied in initialize.
        return _dFormat;
    }

    /**
     * This method returns the Delimiter set for this page
     */
    public String getDateDelimiter() {
        uwcLogger.entering(CLASS_NAME, "getDateDelimiter()");
        uwcLogger.exiting(CLASS_NAME, "getDateDelimiter()");
        // A preference value or the per-domain default / applied in initialize.
        return _delimiter;
    }

    /**
     * This method returns the user's default Calendar
     */
    public String getDefaultCalId() {
        return _defCalId;
    }

    /**
     * Integer day-of-week numbers in display order, filled by constructUserDisplayDays.
     */
    public ArrayList getWeekDays() {
       return userWeekDays;        
    }

    /**
     * Offsets 0 to 6 from the week start for each shown day; same length and order as
     * getDisplayDates.
     */
    public int[] getDisplayDayIndex(){
        return displayDayIndex;
    }

    /**
     * Dates of the shown days, cloned while walking forward from the model's start time.
     */
    public DateTime[] getDisplayDates(){
        return displayDates;
    }

    public boolean isAnonymous()
    {
        uwcLogger.entering(CLASS_NAME, "isAnonymous()");
        uwcLogger.exiting(CLASS_NAME, "isAnonymous()");
        // Set in getDisplayURL and again in initialize, both times from UWCUserHelper.isAnonymous.
        return _anon;
    }

    public void beginDisplay(DisplayEvent event)
        throws ModelControlException {
        uwcLogger.entering(CLASS_NAME, "beginDisplay()");

	    // The superclass runs first; the steps below depend on the URL fields and flags that
	    // getDisplayURL set through readUrlParameters.
	    super.beginDisplay(event);

        // An error request needs no week data, so nothing is prepared; _errorView comes from the
        // errorCalView request parameter or page session attribute.
        if(_errorView) {
            return;
        }

        //Do all the prep work like constructing models etc.
        initialize();

        // Calendar Ids that are to be displayed in this view
        constructCalIdList();

        //  Set selected (context) Calendar Ids
        //  If Group is selected use its name as contextCalId
        if (_urlCalType != null && _urlCalType.equalsIgnoreCase("group"))
        {
            // A calendar group is shown by its name from the URL rather than by its member ids.
            setStaticTextChild(CHILD_STATICTEXT_SELECTED_CALID, _urlCalId);
        }
        // Otherwise Concatenate the selected Calids into one
        else if (_calidList != null && _calidList.size() > 0)
        {
            // Several ids are joined with ';' into one value, e.g. a and b become a;b; an empty
            // list leaves the child unset.
            String[] calidArr = UWCUtils.getStringArray(_calidList.toArray());
            setStaticTextChild(CHILD_STATICTEXT_SELECTED_CALID, UWCUtils.getDelimiterSeperatedString(calidArr, CALID_DELIMITER));
        }

        //determine and set the timezone for this view.
        constructTimeZone();
        // constructTimeZone, just above, needs _calidList and _calType from constructCalIdList,
        // and constructDates below needs _tz. The zone id becomes part of a resource key with '/'
        // and '_' turned into '-', e.g. America/New_York gives
        // uwc-common-options-timezone-America-New-York, and that key's localized label is
        // displayed.
        String tzToShow = new String(_tz).replace('/','-').replace('_','-');
        if (_isINFOLoggable) {
            uwcLogger.info("TimeZone ID to be displayed: "+tzToShow);
        }
        String tzStr = UWCUserHelper.getLocalizedStringLabel(getRequestContext(), "uwc-common-options-timezone-"+tzToShow);
        setStaticTextChild(CHILD_STATICTEXT_TIMEZONE, tzStr);        
        // Set this so that Invitations Header is shown
        setShouldShowInvitations();        
        // Determine the Dates
        constructDates();
        
        // Check if the selected date is within valid range, else forward to full page error page
        if (!UWCUtils.checkDateSpan(contextDate)) {
            // A context date outside the allowed span stops the display here, before the category,
            // URLs and model query; the stored errorCalView attribute is what getDisplayURL later
            // reads to choose the error page.
            forwardToFullErrorPage("uwc-calclient-error-FullPageError-DateOutOfBounds-summary",
                                   "uwc-calclient-error-FullPageError-DateOutOfBounds-subtitle", 
                                   "uwc-calclient-error-FullPageError-DateOutOfBounds-description");
            return;
        }
        
        // set the category that this week view has to display
        constructCategory();
        // Category, calendar type and start date go to static text children; a null or empty value
        // is written as an empty string by setStaticTextChild.
        setStaticTextChild(CHILD_STATICTEXT_SELECTED_CATEGORY, _category);
        setStaticTextChild(CHILD_STATICTEXT_SELECTED_CALTYPE, _calType);
        setStaticTextChild(CHILD_STATICTEXT_SELECTED_START_DATE, contextDate.toISOString());

        //set the print url in the Tool Bar Pagelet        
        constructURLs();
        // constructURLs has just built _printViewURL from contextDate, the ids and _category, so
        // it has to follow constructDates and constructCategory.
        CalToolBarPageletView calToolBarPageletChild = (CalToolBarPageletView)getChild(CHILD_CC_TOOL_BAR);
        if (calToolBarPageletChild != null && _printViewURL != null){
            calToolBarPageletChild.setPrintableUrl(_printViewURL);
        }

        //Set the minical calendar information
        setMiniCalInfo();

        // Set quick navigation information
        setQuickNavigationInfo();

        uwcLogger.fine("set weekContext  for tasks pane");
        TasksPanePageletView taskChild = (TasksPanePageletView)getChild(CHILD_CC_TASKSPANE);
        if (taskChild != null){
            // The tasks pane is told that it is shown inside the week view.
            taskChild.setViewContext(_contextVal);
        }

        if (_showAnonAccessURL) {
                uwcLogger.fine("Need to obtain Anon Access URL");
                // The anonymous access URL is built for the first id; _showAnonAccessURL is set
                // true only when exactly one calendar is selected, so that id exists.
                _anonAccessUrl = UWCUtils.getAnonAccessURL(getRequestContext(), ((String)_calidList.get(0)));
                setStaticTextChild(CHILD_STATICTEXT_ANON_ACCESS_URL, _anonAccessUrl);
        }

        // Checking If It is an Error Case Week View To Display
        if (_errorView){
            // readUrlParameters can set _errorView from the errorCalView page session attribute
            // that forwardToFullErrorPage stores; when it is set, the model query and grid work
            // are skipped.
            uwcLogger.finest("It is Error Cal View: Skipping calendar contexts executions....");
            uwcLogger.exiting(CLASS_NAME, "beginDisplay()");
            return;
        }
        
        // Now Have CalendarBaseModel Obtain All Other Information.        
        _calBaseModelObj.removeAllCalids();
        // The model's id list is cleared first so only this view's calendars are queried; it then
        // gets the current and context dates.
        _calBaseModelObj.addCalid(_calidList);
        _calBaseModelObj.setCurrentDate(currentDate);
        _calBaseModelObj.setContextDate(contextDate);
        if (_category != null &&
            _category.length() > 0 &&
            (!_category.equalsIgnoreCase(DEFAULT_CATEGORY)))
        {
            if (_isFINELoggable) {
                uwcLogger.fine("Setting Category: "+_category);
            }
            // A specific category filters the events by type and asks the model to sort by it; All
            // or an empty category leaves the model unfiltered.
            _calBaseModelObj.setType(_category);
            _calBaseModelObj.setTypeSortRequired(true);
        }
        uwcLogger.fine("execute CBM weekview context");
        // execute and then retrieve run with the same week view context; a failure in either is
        // logged and sends the calendar-not-available full-page error.
        CalendarExecutionModelContext ctx = new CalendarExecutionModelContext(CalendarExecutionModelContext.WEEKVIEW_CONTEXT);



        try {
            _calBaseModelObj.execute(ctx);            
            _calBaseModelObj.retrieve(ctx);
        }catch(Exception e){
            uwcLogger.warning("Failed to obtain data for WEEK_VIEW from CBM: "+e.getMessage());                        
            forwardToFullErrorPage("uwc-calclient-error-weekview-FullPageError-CalendarNotAvailable-summary",
                                   "uwc-calclient-error-weekview-FullPageError-CalendarNotAvailable-subtitle", 
                                   "uwc-calclient-error-weekview-FullPageError-CalendarNotAvailable-description");
        }

        // set day start and day end times
        weekStart = _calBaseModelObj.getStartTime();
        if (_isFINELoggable) {
            uwcLogger.fine("weekstart is :\n "+weekStart.toISO8601());
        }
        // weekStart, read from the model just above, is the base of both steps:
        // reCalculateGridTimes fits the hour range to the week's timed events and
        // constructUserDisplayDays lists the shown days and dates, so both need the query to have
        // run.
        reCalculateGridTimes();
        constructUserDisplayDays();


        // The week navigation URLs were built earlier by constructURLs.
        setStaticTextChild(CHILD_STATICTEXT_PREV_WEEK_URL,  _prevWeekURL);
        setStaticTextChild(CHILD_STATICTEXT_NEXT_WEEK_URL,  _nextWeekURL);

        // The text is the formatted first date, '-', and the date six days later; see
        // getWeekDisplayText.
        String weekDisplayText = getWeekDisplayText();
        if (_isFINELoggable){
            uwcLogger.fine("WeekDisplayText is .."+weekDisplayText);
        }
        setStaticTextChild(CHILD_STATICTEXT_WEEKDISPLAYTEXT, weekDisplayText);

	    // Save values in page session attributes
        setPageSessionValues();

        uwcLogger.exiting(CLASS_NAME, "beginDisplay()");
    }//beginDisplay


  /**
    * This method determines whether to show the invitations.
    */
    public boolean beginShowInvitationsDisplay(ChildDisplayEvent event)
    {
        // Returns the flag computed by setShouldShowInvitations during beginDisplay; it stays
        // false for anonymous users.
        uwcLogger.entering(CLASS_NAME, "beginShowInvitationsDisplay()");        
        uwcLogger.exiting(CLASS_NAME, "beginShowInvitationsDisplay()");
        return _showInvitations;
    }//beginShowInvitationsDisplay

    /**
     * This method determines whether to show the anonymous access url.
     */
    public boolean beginShowAnonAccessURLDisplay(ChildDisplayEvent event)
    {
        // True only when one calendar is selected and the user owns it; see
        // setShouldShowInvitations.
        uwcLogger.entering(CLASS_NAME, "beginShowAnonAccessURLDisplay()");        
        uwcLogger.exiting(CLASS_NAME, "beginShowAnonAccessURLDisplay()");
        return _showAnonAccessURL;
    }//beginShowAnonAccessURL

    /**
     * Handles the week view form submit: deletes an event when requested,
     * otherwise redisplays the page.
     */
    public void handleWeekViewSubmitRequest(RequestInvocationEvent event)
    {
        uwcLogger.entering(CLASS_NAME, "handleWeekViewubmitRequest()");
        
        // The hidden action field selects the operation: only deleteEvent, in any case, triggers a
        // delete, and any other value or none just redisplays the page.
        String actionValue = (String)getDisplayFieldValue(CHILD_HIDDEN_ACTION);

        //If it is Delete Event Case we have to process request
        if (actionValue != null && actionValue.equalsIgnoreCase("deleteEvent")) {
            handleDeleteEvent();
        }//deleteEvent request processing
        else{
            forwardTo();
        }
        uwcLogger.exiting(CLASS_NAME, "handleWeekViewSubmitRequest()");
    }

    private void handleDeleteEvent() {
        uwcLogger.entering(CLASS_NAME, "handleDeleteEvent()");
        // Each hidden field value is read as posted and logged at INFO level.
        String calIdValue = (String)getDisplayFieldValue(CHILD_HIDDEN_CALID);
        if (_isINFOLoggable){
            uwcLogger.info("Calid is :"+calIdValue);
        }

        String eventUidValue = (String)getDisplayFieldValue(CHILD_HIDDEN_EVENTID);
        if (_isINFOLoggable){
            uwcLogger.info("Eventid is :"+eventUidValue);
        }

        String eventRidValue = (String)getDisplayFieldValue(CHILD_HIDDEN_RID);
        if (_isINFOLoggable){
            uwcLogger.info("Eventrid is :"+eventRidValue);
        }

        String isRecurringValue = (String)getDisplayFieldValue(CHILD_HIDDEN_ISRECURRING);
        if (_isINFOLoggable){
            uwcLogger.info("isRecurring is :"+isRecurringValue);
        }

        String modifierVal = (String)getDisplayFieldValue(CHILD_HIDDEN_MODIFIER);
        if (_isINFOLoggable){
            uwcLogger.info("Modifier is :"+modifierVal);
        }

        CalendarExecutionModelContext ctx = new CalendarExecutionModelContext(CalendarExecutionModelContext.DELETE_EVENT_CONTEXT);

        // The events model is fetched from the model manager only when initialize has not already
        // cached it.
        if (_eventsModelObj == null)
        {
            uwcLogger.fine("getEventsModel :");
            _eventsModelObj = (EventsModel)getRequestContext().getModelManager().getModel(EventsModel.class);
        }

        // set the event uid and event rid
        uwcLogger.fine("set eventuid and calid :");
        // The uid and calendar id always go to the model; the recurrence id is added only for a
        // recurring event with a non-empty rid.
        _eventsModelObj.setValue("eventUid", eventUidValue);
        _eventsModelObj.setValue("calid", calIdValue);
        if ((isRecurringValue != null) &&
            (isRecurringValue.equalsIgnoreCase("true")) &&
            (eventRidValue != null) && (eventRidValue.length() > 0)) {
            uwcLogger.fine("set eventrid ");
            _eventsModelObj.setValue("eventRid", eventRidValue);
            // scope for the recurring events
            if (modifierVal != null && modifierVal.length() > 0) {
                // The scope maps ThisAndFutureInstances, in any case, to THIS_AND_ALL and any
                // other non-empty modifier to THIS_INSTANCE; an empty modifier sets no scope.
                if (modifierVal.equalsIgnoreCase("ThisAndFutureInstances")) {
                    uwcLogger.fine("set event modifier ");
                    _eventsModelObj.setRecurrenceModifier("THIS_AND_ALL");
                } else {
                    uwcLogger.fine("set event modifier ");
                    _eventsModelObj.setRecurrenceModifier("THIS_INSTANCE");
                }
            }
        }//if it is recurring event


        try{
            uwcLogger.fine("try to delete the event ");
            // insert with the delete-event context performs the delete; a failure is only logged,
            // and the page is redisplayed anyway.
            _eventsModelObj.insert(ctx);
        }catch(ModelControlException e){
            uwcLogger.warning("Failed to delete the event: "+eventUidValue+" "+e.getMessage());
        }
        
        // keep the current page session values for the redisplay
        setPageSessionAttribute("date", (String)getPageSessionAttribute("date"));
        setPageSessionAttribute("caltype", (String)getPageSessionAttribute("caltype"));
        setPageSessionAttribute("calid", (String)getPageSessionAttribute("calid"));
        setPageSessionAttribute("category", (String)getPageSessionAttribute("category"));
        setPageSessionAttribute("viewctx", "week");
        // forward to the page
        forwardTo();
        uwcLogger.entering(CLASS_NAME, "handleDeleteEvent()");        
    }

   /**
    * This method forwards to the full-page error page.
    * This is done when the dates are out of bounds or the calendar data
    * cannot be obtained or processed.
    */
    private void forwardToFullErrorPage(String summary, 
                                    String subTitle, 
                                    String description) 
    {

        uwcLogger.entering(CLASS_NAME, "forwardToFullErrorPage()");

        if (_isFINESTLoggable)
        {
            uwcLogger.finest("Week View: UWC_FULL_PAGE_ERROR_SUMMARY: " + summary);
            uwcLogger.finest("Week View: UWC_FULL_PAGE_ERROR_SUB_TITLE: " + subTitle);
            uwcLogger.finest("Week View: UWC_FULL_PAGE_ERROR_DESCRIPTION: " + description);
        }

        // readUrlParameters reads errorCalView from the page session when the request has no such
        // parameter, so getDisplayURL then returns an error page; the summary, subtitle and
        // description keys are stored next to it.
        setPageSessionAttribute("errorCalView", "true");
        setPageSessionAttribute("UWCFullPageErrorSummary", summary);
        setPageSessionAttribute("UWCFullPageErrorSubTitle", subTitle);
        setPageSessionAttribute("UWCFullPageErrorDescription", description);

        forwardTo();
        uwcLogger.exiting(CLASS_NAME, "forwardToFullErrorPage()");

    }//forwardToFullErrorPage

    public String getDisplayURL(){
        uwcLogger.entering(CLASS_NAME, "getDisplayURL()");
        // readUrlParameters resets and rereads the request flags on every call, so each request
        // picks its page afresh.
        readUrlParameters();
        _anon = UWCUserHelper.isAnonymous(getRequestContext());

        // The error page wins over everything else and is split by anonymity; print is checked
        // before anonymous, so an anonymous request with printable=true gets the print page.
        if(_errorView) {
            if(_anon) {
                 uwcLogger.info(" Anonymous Error View Requested!");
                 uwcLogger.exiting(CLASS_NAME, "getDisplayURL()");
                 return WEEK_VIEW_ANON_ERROR_URL;
            }
            else {
                 uwcLogger.info(" Error View Requested!");
                 uwcLogger.exiting(CLASS_NAME, "getDisplayURL()");
                 return WEEK_VIEW_ERROR_URL;
            }
        }

        if (_printView) {
            uwcLogger.info("Print View Requested!");
            uwcLogger.exiting(CLASS_NAME, "getDisplayURL()");
            return WEEK_VIEW_PRINT_URL;
        } else if (_anon) {
            uwcLogger.info("Displaying Anon View");
            uwcLogger.exiting(CLASS_NAME, "getDisplayURL()");
            return WEEK_VIEW_ANON_URL;
        }

        uwcLogger.info("Displaying Normal View");
        uwcLogger.exiting(CLASS_NAME, "getDisplayURL()");
        return DEFAULT_DISPLAY_URL;
    }

    /**
     * This method computes the start and end times of the day grid so that
     * the timed events of the week fit in it.
     */
    private void reCalculateGridTimes()
    {
        // Only timed events are considered; a null list returns at once and leaves dayStart and
        // dayEnd as they were, which is null on a bean's first display.
        ArrayList allNonDayEventsList = _calBaseModelObj.getNonAllDayEvents();//returns all timed (non all-day) events
        if(allNonDayEventsList == null) {
	    return;
        }

        // dayStart starts on the week start date and dayEnd on the model's end date; each then
        // gets the user's start or end hour.
        dayStart = (DateTime)weekStart.clone();
        //end time of the retrieved week
        DateTime origEndTime = (DateTime) _calBaseModelObj.getEndTime().clone();
        // origEndTime keeps the model's unchanged end time as the upper bound while dayEnd moves.
        dayEnd = (DateTime)origEndTime.clone();
	    // calculate the time slot interval for this view
	    // (specified in hours, minutes, seconds but only using minutes)

        Duration timeSlotDuration = null;
        // An interval string that fails to parse leaves the duration null, which falls back to 60
        // minutes below.
        try{
            //get timeslot interval or duration. Default 60 minutes
            timeSlotDuration = new Duration(_usersDayInterval);
        }catch (PropertiesException pe){
            uwcLogger.warning("Failed to get Duration WEEK_VIEW: "+pe.getMessage());
        }

	if (_isFINELoggable){
	    uwcLogger.fine("user option start is..."+_usersDayStart);
	    uwcLogger.fine("user option end is..."+_usersDayEnd);
	}
        // The preference values are whole hours, e.g. 9 and 18 give 09:00:00 and 18:00:00; a
        // non-numeric value throws NumberFormatException here, outside the try below.
        dayStart.setTime(Integer.parseInt(_usersDayStart),0,0);
        dayEnd.setTime(Integer.parseInt(_usersDayEnd),0,0);
	    if (_isFINELoggable){
	    uwcLogger.fine("Actual DayStart is..."+dayStart.toISO8601());
        uwcLogger.fine("Actual DayEnd is..."+dayEnd.toISO8601());
	    uwcLogger.fine("Day split duration is..."+(timeSlotDuration != null ? timeSlotDuration.toRFC2445() : null));
    }
        // Slot length in minutes, used as the step when the grid is widened; a null duration, or
        // one whose minute count is 0, uses 60.
        int timeSlotIntervalInMin = 60; //week view tiles will work on hour basis
        if(null != timeSlotDuration) {
            timeSlotIntervalInMin = timeSlotDuration.getMinutes();
        }
        if (timeSlotIntervalInMin == 0){
            timeSlotIntervalInMin = 60;
        }
        if (_isFINELoggable){
            uwcLogger.fine(" slot interval is ..."+timeSlotIntervalInMin+" minutes ");
        }

        // The temp copies share the dates of dayStart and dayEnd, so setting an event's clock time
        // on them compares only times of day with the grid bounds.
        DateTime tempStartTime = (DateTime)dayStart.clone();
        DateTime tempEndTime = (DateTime)dayEnd.clone();
        DateTime tempEventStartTime = null, tempEventEndTime = null;
        if (_isFINELoggable){
            uwcLogger.fine(" tempStartTime ..."+tempStartTime.toISO8601());
            uwcLogger.fine(" tempEndTime ..."+tempEndTime.toISO8601());
        }
        try {
            for(int i = 0; i < allNonDayEventsList.size(); i++)
            {
                SOCSEvent nextEvent = (SOCSEvent)allNonDayEventsList.get(i);
                if (_isINFOLoggable){
                    uwcLogger.info("event is..."+nextEvent.toRFC2445());
                }
                DateTime eventStart1 = nextEvent.getStartTime();
                DateTime eventEnd1 = nextEvent.getEndTime();
                if (eventStart1 != null && eventEnd1 != null){
                    //check if event spans mulltiplle days
                    //SUN-MON-TUE-WED-THU-FRI-SAT
                    //1   2   3   4   5   6   7
                    int startDay = eventStart1.get(Calendar.DAY_OF_WEEK);
                    int endDay = eventEnd1.get(Calendar.DAY_OF_WEEK);
                    // delta counts day-of-week steps from start to end, wrapping past Saturday:
                    // Friday (6) to Monday (2) gives 7 - (6 - 2) = 3, Monday to Tuesday gives 1,
                    // and an event starting and ending on the same weekday gives 0.
                    int delta = 0;
                    if (startDay <= endDay){
                        delta = endDay - startDay;
                    }else{
                        delta = 7 - (startDay - endDay);
                    }
                    // An event that ends on another weekday stretches the grid end to 23:59:59.
                    // The grid start moves to 00:00:00 only if the event covers more than one day
                    // change or ends after 00:00, and ends before the week end; e.g. Monday 22:00
                    // to Tuesday 00:00 keeps the start hour.
                    if (delta > 0){
                        if (delta > 1 || (eventEnd1.get(Calendar.HOUR_OF_DAY) != 0 || eventEnd1.get(Calendar.MINUTE)
                        != 0)) {
                            if (eventEnd1.before (origEndTime)){
                                dayStart.setTime(0,0,0);
                            }
                    }
                    dayEnd.setTime(23,59,59);
                    }
                    // Only events starting at or after the week start and before the week end can
                    // widen the grid further.
                    if (eventStart1.equals(weekStart) ||
                    (eventStart1.after(weekStart) &&
                    eventStart1.before (origEndTime)))
                    {
                        if (_isFINELoggable){
                            uwcLogger.fine(" tempEventStartTime ..."+eventStart1.toISO8601());
                        }
                        tempStartTime.setTime(eventStart1.getHours(),eventStart1.getMinutes(),eventStart1.getSeconds());
                        if (_isFINELoggable) {
                            uwcLogger.fine(" tempStartTime ..."+tempStartTime.toISO8601());
                        }
                        // The start moves back one slot at a time until it is at or before the
                        // event's start time or reaches the week start; e.g. 09:00 with 60-minute
                        // slots and an event at 07:30 becomes 08:00, then 07:00.
                        if (dayStart.after(tempStartTime))
                        {
                            uwcLogger.fine("  need to iterate, since day start is after tempStartTime ...");
                            boolean iterate = true;
                            while (iterate){
                                uwcLogger.fine(" day start is after tempStartTime ...");
                                dayStart.add(Calendar.MINUTE, -timeSlotIntervalInMin);
                                if (!(dayStart.after(tempStartTime)) || (dayStart.equals(tempStartTime)))
                                    iterate = false;
                                if (!(dayStart.after(weekStart)) || (dayStart.equals(weekStart)))
                                    iterate = false;
                                if (_isFINELoggable) {
                                    uwcLogger.fine(" day start is .."+dayStart.toISO8601());
                                }
                            }
                        }
                        tempEndTime.setTime(eventEnd1.getHours(),eventEnd1.getMinutes(),eventEnd1.getSeconds());
                        if (_isFINELoggable) {
                            uwcLogger.fine(" tempEndTime ..."+tempEndTime.toISO8601());
                        }
                        // The end moves forward one slot at a time until it is no longer before
                        // the event's end time or reaches the model's end time; e.g. 18:00 with
                        // 30-minute slots and an event ending at 19:15 becomes 18:30, 19:00, then
                        // 19:30.
                        if (dayEnd.before(tempEndTime))
                        {
                            uwcLogger.fine("  need to iterate, since day end is before tempStartTime ...");
                            boolean iterate = true;
                            // No step is taken when the end already lies at or after the model's
                            // end time.
                            if (!(dayEnd.before (origEndTime)) || (dayEnd.equals(origEndTime)))
                                iterate = false;
                            while (iterate){
                                uwcLogger.fine(" day end is before tempStartTime ...");
                                dayEnd.add(Calendar.MINUTE, timeSlotIntervalInMin);
                                if (!(dayEnd.before(tempEndTime)))
                                    iterate = false;
                                if (!(dayEnd.before(origEndTime)) || (dayEnd.equals(origEndTime)))
                                    iterate = false;
                                if (_isFINELoggable) {
                                    uwcLogger.fine(" day end is .."+dayEnd.toISO8601());
                                }
                            }
                        }
                    }
                }
                if (_isFINELoggable) {
                    uwcLogger.fine("revision "+i+" DayStart is..."+dayStart.toISO8601());
                    uwcLogger.fine("revison "+i+"DayEnd is..."+dayEnd.toISO8601());
                }
            }//end of for
        }catch (Exception e){
            // Any exception while walking the events, such as a list entry that is not a
            // SOCSEvent, sends the processing-error page; the normalization below still runs.
            uwcLogger.severe("unable to reCalculateGridTimes....");
            forwardToFullErrorPage("uwc-calclient-error-weekview-FullPageError-ProcessingError-summary",
                                   "uwc-calclient-error-weekview-FullPageError-ProcessingError-subtitle", 
                                   "uwc-calclient-error-weekview-FullPageError-ProcessingError-description");
        }//catch
        // Both bounds are moved to the week start date and keep their time, so consumers compare
        // only times of day; an end hour of 0 becomes 23:59:59 so the grid does not end at the
        // start of the day.
        dayStart.set(weekStart.getYear(), weekStart.getMonth(), weekStart.getDay());
        if (dayEnd.getHours() == 0)
        {
            dayEnd.set(weekStart.getYear(), weekStart.getMonth(), weekStart.getDay() );
            dayEnd.setTime(23,59,59);
        }
        else
            dayEnd.set(weekStart.getYear(), weekStart.getMonth(), weekStart.getDay() );
        if (_isFINELoggable) {
            uwcLogger.fine("revised DayStart is..."+dayStart.toISO8601());
            uwcLogger.fine("revised DayEnd is..."+dayEnd.toISO8601());
	    }
    }

    /**
     * This method constructs the required URLs for the WeekView.
     */
    private void constructURLs()
    {
        uwcLogger.entering(CLASS_NAME, "constructURLs()");
        // Previous and Next WeekView date
	String prevMonth = "";
	String previousWeekDate = null;
	String nextWeekDate = null;
	// The date arithmetic runs on a clone so contextDate stays the selected date.
	DateTime tmp = (DateTime)contextDate.clone();
	String currentWeekDate = null;

	// Going back 7 days and then forward 14 gives the same weekday one week before and one week
	// after, e.g. Wednesday the 10th gives the 3rd and the 17th.
	tmp.add(Calendar.DATE, -7); // this gives a date the start of last week
        previousWeekDate = tmp.toISOString();

	tmp.add(Calendar.DATE,14);  // this gives a date at start of next week
        nextWeekDate = tmp.toISOString();

	currentWeekDate = contextDate.toISOString();

	// set a date in previous month and one in the next month so that when
        // passed to the minical, the selected month is as intended.
        tmp = (DateTime)contextDate.clone();
        // nextMonth holds the date one month after contextDate, and prevMonth, set below, holds
        // the date one month before. The month URLs at the end are built from these values.
        tmp.add(Calendar.MONTH, 1);   // add 1 month
        // Adding 1 month and then subtracting 2 gives one month after and one month before, e.g.
        // March 15 gives April 15 and February 15; the mini calendar's month buttons get URLs with
        // these dates.
        String nextMonth =  tmp.toISOString();
        tmp.add(Calendar.MONTH,-2);  // subtract 2 months
        prevMonth = tmp.toISOString();
        if (_isFINELoggable){
	    uwcLogger.fine("prevMonth is" + prevMonth);
            uwcLogger.fine("previousWeekDate is"+previousWeekDate);
            uwcLogger.fine("currentWeekDate is"+currentWeekDate);
            uwcLogger.fine("nextWeekDate is"+nextWeekDate);
	    uwcLogger.fine("nextMonth is" + nextMonth);
	}


        String calIdStr = "";
        // The calid value depends on the type: a group keeps the group name from the page session,
        // several ids are joined with ';', a single id is used as is, and an empty list forwards
        // to the calendar-not-available error and leaves calid empty.
        if (_calType != null && _calType.equals("group")) {
            calIdStr = (String)getPageSessionAttribute("calid");
        }
        else if (_calidList.size() > 1 )
        {
            String[] calidArr = UWCUtils.getStringArray(_calidList.toArray());
            calIdStr = UWCUtils.getDelimiterSeperatedString(calidArr, CALID_DELIMITER);
        }
        else if (_calidList.size() < 1)
        {
            forwardToFullErrorPage("uwc-calclient-error-weekview-FullPageError-CalendarNotAvailable-summary",
                                   "uwc-calclient-error-weekview-FullPageError-CalendarNotAvailable-subtitle", 
                                   "uwc-calclient-error-weekview-FullPageError-CalendarNotAvailable-description");
        }
        else
            calIdStr = (String)_calidList.get(0);

        if (_isFINELoggable){
            uwcLogger.fine("calType is"+_calType);
            uwcLogger.fine("calid is"+calIdStr);
        }
        // Every argument ends in "&", so "date=..." or nothing can follow directly. Example:
        // "viewctx=week&calid=a%3Bb&caltype=temporaryCalids&category=All&".
        NonSyncStringBuffer sb = new NonSyncStringBuffer("");
        // calid and category are URL-encoded so characters such as ';' or '&' in them stay inside
        // their argument; caltype is appended as stored.
        sb.append("viewctx").append("=").append("week").append("&");
        sb.append("calid").append("=").append(encodeParam(calIdStr)).append("&");
        sb.append("caltype").append("=").append(_calType).append("&");
        sb.append("category").append("=").append(encodeParam(_category)).append("&");
	    // Anonymous sessions carry anon=true in every view URL built here.
	    if (_anon)
	    {
		    sb.append("anon").append("=").append("true").append("&");
	    }
        // Add calendar info and category to url
        String urlArgs = sb.toString();
        if (_isFINELoggable){
            uwcLogger.fine("urlArgs is "+urlArgs);
        }

        // This is used by the nextWeek and previousWeek buttons in the displays
        _prevWeekURL = WEEK_VIEW +  urlArgs + "date" + "=" + previousWeekDate;
        // The date argument follows the shared arguments, e.g.
        // ../calclient/WeekView?viewctx=week&calid=a&caltype=calid&category=All&date= followed by
        // the ISO date string.
        _nextWeekURL = WEEK_VIEW +  urlArgs + "date" + "=" + nextWeekDate;
	_prevMonthURL = WEEK_VIEW + urlArgs + "date" + "=" + prevMonth;
        _nextMonthURL = WEEK_VIEW + urlArgs + "date" + "=" + nextMonth;

        // printable=true is what readUrlParameters turns into _printView, so this URL opens the
        // print page for the same week.
        _printViewURL = WEEK_VIEW + urlArgs + "date" + "=" + currentWeekDate + "&" + "printable" + "=true";
        // The month, day and week URLs end with '&' and carry no date argument.
        _monthURL = MONTH_VIEW + urlArgs;
        _dayURL = DAY_VIEW + urlArgs;
        _weekURL = WEEK_VIEW + urlArgs;


        if (_isFINELoggable){
            uwcLogger.fine("previousWeekURL is"+_prevWeekURL);
            uwcLogger.fine("nextWeekURL is"+_nextWeekURL);
        }
        uwcLogger.exiting(CLASS_NAME, "constructURLs()");
    }//constructURLs

    /**
     * A null value is encoded as the text "null", as it was appended before.
     */
    private static String encodeParam(String value) {
        try {
            // Encodes as UTF-8 form data, e.g. a;b becomes a%3Bb and a space becomes '+'; every
            // Java platform supports UTF-8, so the fallback that returns the value unencoded is
            // not reached in practice.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return String.valueOf(value);
        }
    }

    /**
     * Sets the QuickNavigation Pagelet info based on the page state.
     */
    private void setQuickNavigationInfo()
    {
        uwcLogger.entering(CLASS_NAME, "setQuickNavigationInfo()");
        CalQuickNavigationPageletView quickNavPg = (CalQuickNavigationPageletView)getChild(CHILD_CC_QUICK_NAV_BAR);

        if (quickNavPg != null)
        {
            // The quick navigation bar gets the same time zone id that the view's dates use.
            quickNavPg.setTimeZone(_tz);

        }

        uwcLogger.exiting(CLASS_NAME, "setQuickNavigationInfo()");
        return;
    }//setQuickNavigationInfo
    /**
     * Sets the page session values based on the page state
     */
    private void setPageSessionValues()
    {
        uwcLogger.entering(CLASS_NAME, "setPageSessionValues()");
        String value = null;
        // The calid attribute follows the rules of constructURLs: a group keeps the stored group
        // name, any count other than one, including none, is joined with ';', and a single
        // non-null id is stored as is.
        if (_calType != null && _calType.equals("group")) {
            value = (String)getPageSessionAttribute("calid");
            setPageSessionAttribute("calid", value);
        }
        else if( _calidList.size() != 1){
            String[] calidArr = UWCUtils.getStringArray(_calidList.toArray());
            value = UWCUtils.getDelimiterSeperatedString(calidArr, CALID_DELIMITER);
            setPageSessionAttribute("calid", value);
        }
        else if (_calidList.get(0) != null)
        {
            value = (String)_calidList.get(0);
            setPageSessionAttribute("calid", value);
        }
        // These are the values that constructCalIdList, constructDates and constructCategory fall
        // back to when the next request has no URL parameters.
        setPageSessionAttribute("caltype", _calType);
        // contextDate is stored as its ISO string, which constructDates parses back on the next
        // request.
        setPageSessionAttribute("date", contextDate.toISOString());
        setPageSessionAttribute("category", _category);
        setPageSessionAttribute("viewctx", "week");
        uwcLogger.exiting(CLASS_NAME, "setPageSessionValues()");
    }
    /**
     * Sets the category based on the page state
     */
    private void constructCategory()
    {
	    uwcLogger.entering(CLASS_NAME, "constructCategory()");
        // The order of precedence is URL parameter, then page session, then All; an empty string
        // counts as missing at both levels.
        if(_urlCategory != null && _urlCategory.length() > 0)
	    {
		    _category = _urlCategory;
	    }
        else {
            String temp = (String)getPageSessionAttribute("category");
            if(temp != null && temp.length() > 0) {
                _category = temp;
            }
            else {
                _category = DEFAULT_CATEGORY;
            }
        }
	    uwcLogger.exiting(CLASS_NAME, "constructCategory()");
    }//constructCategory
    /**
     * Determines whether the Invitations section and the anonymous
     * access URL need to be shown.
     */
    private void setShouldShowInvitations()
    {
        uwcLogger.entering(CLASS_NAME, "setShouldShowInvitations()");
        // Both flags start false, so an anonymous user, for whom the method returns right below,
        // never sees either.
        _showInvitations = false;
        _showAnonAccessURL = false;

        SOCSCalendar calendar = null;

        if(_anon) {
            return;
        }

        // The user id is needed only for the owner check on calendars missing from _ownedCalIds;
        // when it is null that check is skipped and the calendar counts as not owned.
        String calUserId = UWCUserHelper.getUID(_reqCtx);
        if (_isINFOLoggable){
            uwcLogger.fine("Number of Calids under consideration: "+_calidList.size());
        }
        String iterCalId = null;

        // Any count other than one, including zero, takes this branch: invitations show only when
        // every id is owned by the user, and the anonymous URL is never shown. With zero ids the
        // loop does nothing, so invitations show.
        if (_calidList.size() != 1)
        {
            _showAnonAccessURL = false;
            // Despite its name, this flag stays true only while each checked id is owned; the loop
            // stops at the first id that is not.
            boolean containsOnlyInvitedCalendars = true;
            for (int current = 0; current < _calidList.size(); current++)
            {
                boolean addList = false;
                iterCalId = (String)_calidList.get(current);
                if (containsOnlyInvitedCalendars) // Keep checking if Available
                {
                    boolean isCalidInList = false;
                    // A match in the owned list counts as owned without asking the calendar store.
                    for (int userCalidsSize = 0; userCalidsSize < _ownedCalIds.length; userCalidsSize++)
                    {
                        if (iterCalId.equals(_ownedCalIds[userCalidsSize]))
                        {
                            addList = true;
                            isCalidInList = true;
                            break;
                        }
                    }
                    // Now if calid not in owned list of ids, then
                    // client needs to compute who is the owner of this calendar.
                    if (!isCalidInList && calUserId != null)
                    {
                        // Otherwise the calendar is loaded and asked whether the user owns it; an
                        // exception from that check counts as not owned.
                        UWCCalendar uwcCalendar = UWCUtils.getUWCCalendar(_reqCtx, iterCalId, true, true, true);
                        if (uwcCalendar != null)
                            calendar = (SOCSCalendar) uwcCalendar.getCalendar();

                        if (calendar != null) {
                            try {
                                addList = (calendar.isUserTheOwner(calUserId, true));
                            }
                            catch (Exception e)
                            {
                                addList = false;
                            }
                        }
                    }
                    if (addList)
                    {
                        containsOnlyInvitedCalendars = true;

                    }
                    else
                    {
                        containsOnlyInvitedCalendars = false;
                        break;
                    }
                }
            }//for loop
            if (containsOnlyInvitedCalendars){
                _showInvitations = true;
            }
            else {
                _showInvitations = false;
            }
        }
        // Case in which only one calendar is selected
        else if (_ownedCalIds != null && _ownedCalIds.length > 0)
        {
            iterCalId = (String)_calidList.get(0);
            // With one selected calendar and a non-empty owned list, a match sets both flags; the
            // owner lookup sits inside the loop, so it repeats for each non-matching owned id
            // until one lookup sets the flag.
            for (int ownedCalIdCt = 0; ownedCalIdCt < _ownedCalIds.length; ownedCalIdCt++)
            {
                if (iterCalId.equals(_ownedCalIds[ownedCalIdCt]))
                {
                    _showInvitations = true;
                    _showAnonAccessURL = true;
                    break;
                }
                // Not matched yet, so the client computes who is
                // the owner of this calendar.
                if (!_showInvitations && calUserId != null)
                {
                    UWCCalendar uwcCalendar = UWCUtils.getUWCCalendar(_reqCtx,iterCalId , true, true, true);
                    if (uwcCalendar != null)
                        calendar = (SOCSCalendar) uwcCalendar.getCalendar();

                    if (calendar != null)
                    {
                        try {
                            // The anonymous access URL is offered exactly when the user owns this
                            // one calendar.
                            _showInvitations = calendar.isUserTheOwner(calUserId, true);
                            _showAnonAccessURL = _showInvitations;
                        }
                        catch (Exception e){
                            uwcLogger.warning("Week View Bean: Got Exception while determining if owner");
                        }
                    }
                }
            }
        }
        uwcLogger.exiting(CLASS_NAME, "setShouldShowInvitations()");
    }//setShouldShowInvitations
    /**
     * Constructs the current date and the selected (context) date,
     * based on the page state.
     */
    private void constructDates()
    {
        uwcLogger.exiting(CLASS_NAME, "constructDates()");
        String dateFromPageSession = null;

        // Use the date from the URL if present, else the date from page session.
        TimeZone tZone4Dates = null;
        String tzIdForTimeZone = _tz;
        if (tzIdForTimeZone != null)
        {
            // TimeZone.getTimeZone returns GMT for an unknown id; a null _tz uses the DateTime
            // constructors without a zone instead.
            tZone4Dates = TimeZone.getTimeZone(tzIdForTimeZone);
        }
        // A non-empty URL date wins over the page session date.
        if (_urlDate != null && _urlDate.length() > 0)
        {
            if (_isFINELoggable) {
                uwcLogger.fine("Using Date from URL : "+_urlDate);
            }
            dateFromPageSession = _urlDate;
        }
        else
        {
            // The page session date is the contextDate that setPageSessionValues stored on the
            // previous display.
            dateFromPageSession = (String)getPageSessionAttribute("date");
            if (_isFINELoggable) {
                uwcLogger.fine("Date from Page Session: "+dateFromPageSession);
            }
        }
        if (dateFromPageSession != null && dateFromPageSession.length() > 0)
        {
            if (tZone4Dates != null)
            {
                try {
                    // A date string that cannot be parsed falls back to the present moment, so the
                    // view opens on the current week instead of failing.
                    contextDate = new DateTime(dateFromPageSession, tZone4Dates);
                    // currentDate is always the present moment in the chosen zone, whatever date
                    // was requested.
                    currentDate = new DateTime(tZone4Dates);
                }//try for UTC string
                catch (ParseException pe){
                    uwcLogger.fine("Could not use UTC date string!");
                    contextDate = new DateTime(tZone4Dates);
                    currentDate = new DateTime(tZone4Dates);
                }
            }//if TimeZone != null
            else {
                try {
                    contextDate = new DateTime(dateFromPageSession);
                    currentDate = new DateTime();
                }
                catch (ParseException pe) {
                    uwcLogger.fine("Could not use UTC date string!");
                    contextDate = new DateTime();
                    currentDate = new DateTime();
                }
            }//else no timezone
        }//if date in page session, constructed
        else
        {
            uwcLogger.fine("Could not get Date in URL or PageSession");
            if (tZone4Dates != null)
            {
                contextDate = new DateTime(tZone4Dates);
                currentDate = new DateTime(tZone4Dates);
            }
            else
            {
                contextDate = new DateTime();
                currentDate = new DateTime();
            }
        }
        if(_isFINELoggable){
            uwcLogger.fine("current date is"+currentDate.toISO8601());
        }
        if(_isFINELoggable) {
            uwcLogger.fine("context date is"+contextDate.toISO8601());
        }
        uwcLogger.exiting(CLASS_NAME, "constructDates()");
    }//constructDates

    /**
     * Orders the day-of-week numbers from the week start day, drops hidden weekend days, then
     * pairs each kept day with its offset from the start and its date.
     */
    private void constructUserDisplayDays(){
        uwcLogger.exiting(CLASS_NAME, "constructUserDisplayDays()");
        int weekStartDay = weekStart.get(Calendar.DAY_OF_WEEK);

        if (_isFINELoggable)
        {
            uwcLogger.fine(" weekStart is "+weekStartDay);
        }
        // A start from Monday (2) to Saturday (7) adds start..7 and then 1..start-1; e.g. Monday
        // gives 2,3,4,5,6,7 and then 1, since temp = 2 - 1 = 1.
        if(weekStartDay > DEFAULT_FIRST_DAY && weekStartDay <= DEFAULT_LAST_DAY) {
            int temp = weekStartDay - DEFAULT_FIRST_DAY;
            for(int i=weekStartDay; i <= DEFAULT_LAST_DAY; i++){
                userWeekDays.add(new Integer(i));
            }
            for(int j=DEFAULT_FIRST_DAY; j<=temp;j++){
                userWeekDays.add(new Integer(j));
            }
        }
        // A Sunday start adds 1 to 7 in order.
        if(weekStartDay == DEFAULT_FIRST_DAY) {
            for(int k=weekStartDay;k<= DEFAULT_LAST_DAY;k++){
                userWeekDays.add(new Integer(k));
            }
        }

        //Based on the user option remove weekend from this list
        if(!_includeWeekendsInDisplay && _weekends != null) {
            // Each weekend number removes its first match, e.g. weekends 1 and 7 turn
            // 2,3,4,5,6,7,1 into 2,3,4,5,6; a number that is not in the list removes nothing.
            for(int l=0;l<_weekends.length;l++) {
                for(int m=0;m<userWeekDays.size();m++) {
                    if(_weekends[l] == ((Integer)userWeekDays.get(m)).intValue()) {
                        userWeekDays.remove(m);
                        break;
                    }
                }
            }
        }

        // The arrays are sized to the kept days; seven consecutive dates hit each weekday once, so
        // each kept day fills one entry in the walk below.
        int count = userWeekDays.size();
        displayDayIndex = new int[count];
        displayDates = new DateTime[count];
        DateTime temPDate = (DateTime)_calBaseModelObj.getStartTime().clone();

        if (_isFINELoggable){
            uwcLogger.fine(" temPDate is "+temPDate.toISO8601());
        }
        int dayfound = -1;
        int weekStartSpan = weekStart.get(Calendar.DAY_OF_WEEK);
        int dayIndex = 0;
        int dayToCheck = 0;
        // Walks seven dates from the model's start time; a kept day with weekday d gets offset (7
        // + d - start) % 7, e.g. Wednesday (4) in a Monday (2) week gives 2.
        for(int i=0;i< 7;i++) {
            if (_isFINELoggable){
                uwcLogger.fine(" temPDate is "+temPDate.toISO8601());
            }
            dayToCheck = temPDate.get(Calendar.DAY_OF_WEEK);
            if (isValidDisplayDay(dayToCheck)){
                displayDayIndex[dayIndex] = (7 +dayToCheck - weekStartSpan) %7;

                if (_isFINELoggable){
                    uwcLogger.fine(" displayDayIndex[ "+  dayIndex + "]= "+displayDayIndex[dayIndex]);
                }
                // Each date is cloned because temPDate keeps advancing.
                displayDates[dayIndex] = (DateTime)temPDate.clone();

                if (_isFINELoggable){
                    uwcLogger.fine(" displayDates[ "+  dayIndex + "]= "+displayDates[dayIndex].toISO8601());
                }
                dayIndex= dayIndex + 1;
            }
            temPDate.add(Calendar.DATE, 1);
        }


        for(int k=0;k<count;k++) {
            if (_isFINELoggable){
                uwcLogger.fine(" displayDayIndex["+k+"]="+displayDayIndex[k]);
            }
        }
        uwcLogger.exiting(CLASS_NAME, "constructUserDisplayDays()");
    }

    /**
     * Linear search of userWeekDays; true when the day-of-week number is among the kept days.
     */
    private boolean isValidDisplayDay(int day){
        uwcLogger.entering(CLASS_NAME, "isValidDisplayDay()");

        if (_isFINELoggable){
            uwcLogger.fine("Validating"+day);
        }
        int dayfound = -1;
        for(int i = 0;i< userWeekDays.size();i++) {
            dayfound = ((Integer)userWeekDays.get(i)).intValue();
            if (dayfound == day){
                if (_isFINELoggable){
                    uwcLogger.fine("ValidDisplayDay"+day);
                }
                uwcLogger.exiting(CLASS_NAME, "isValidDisplayDay()");

                return true;
            }
        }

        if (_isFINELoggable){
            uwcLogger.fine("Not a ValidDisplayDay"+day);
        }
        uwcLogger.exiting(CLASS_NAME, "isValidDisplayDay()");
        return false;
    }//isValidDisplayDay

    /**
     * Determines the Calendar Ids that are selected, based on the page state.
     */
    private void constructCalIdList()
    {
        uwcLogger.entering(CLASS_NAME, "constructCalIdList()");
        if (_calidList == null)
        {
            _calidList = new ArrayList();
        }
        // The list is emptied first so ids from an earlier call do not carry over.
        _calidList.clear();

        // If calendar ID information is present in the URL (UrlParameter Support)
        if (_urlCalId != null && _urlCalId.length() > 0)
        {
            if (_isFINELoggable){
                uwcLogger.fine("CalID in URL: "+_urlCalId);
            }
            // With a calid in the URL, the caltype parameter decides how to read it; when caltype
            // is missing or empty the value is one plain calendar id.
            if (_urlCalType != null && _urlCalType.length() > 0)
            {
                // A non-empty caltype other than group, temporaryCalids or calid adds nothing, so
                // the default calendar is used further down.
                if (_urlCalType.equalsIgnoreCase("group"))
                {
                    uwcLogger.fine("CalID in URL is a Calendar Group");
                    // A group name is resolved to its member ids through the calendar preferences,
                    // replacing the list object; a null result falls through to the default
                    // calendar below.
                    _calidList = UWCUserHelper.getCalidsFromCalGroup(_calUserPrefsObj, _urlCalId);
                    _calType = "group";
                }
                else if (_urlCalType.equalsIgnoreCase("temporaryCalids"))
                {
                    uwcLogger.fine("CalID in URL is  Temporary CalID");
                    String[] calids = null;
                    // For example a;b becomes a and b; when parsing yields nothing, the list stays
                    // empty and the default calendar is used below.
                    calids = UWCUtils.parseDelimiterSeperatedString(_urlCalId, CALID_DELIMITER);
                    if (calids != null && calids.length > 0){
                        for (int idx = 0; idx < calids.length; idx++)
                        {
                            _calidList.add(calids[idx]);
                        }
                        _calType = "temporaryCalids";
                    }
                }
                else if (_urlCalType.equalsIgnoreCase("calid"))
                {
                    uwcLogger.fine("CalID in URL is a normal CalID");
                    _calidList.add(_urlCalId);
                    _urlCalType = "calid";
                    _calType = "calid";
                }
            }
            else
            {
                uwcLogger.fine("CalID in URL is a normal CalID");
                _calidList.add(_urlCalId);
                _urlCalType = "calid";
                _calType = "calid";
            }
            // Save calIds in page session
            setPageSessionAttribute("calid", _urlCalId);
            // The raw URL values are stored so the next request without parameters reads the same
            // selection from the page session.
            setPageSessionAttribute("caltype", _urlCalType);
        }
    	// No calIds in URL, so look at page session
        else
        {
            // Without a URL calid, the page session calid and caltype are read the same way; a
            // missing or unknown type counts as one plain id.
            String calIdInPageSession = (String)getPageSessionAttribute("calid");
            String calIdTypeInPageSession = (String)getPageSessionAttribute("caltype");

            if (_isFINELoggable) {
                uwcLogger.fine("CalID in PageSession: "+calIdInPageSession);
                uwcLogger.fine("CalType in PageSession: "+calIdTypeInPageSession);
            }
            if (calIdInPageSession != null && calIdInPageSession.length() > 0)
            {
                if (_isFINELoggable){
                    uwcLogger.fine("PageSessionCalID: "+calIdInPageSession);
                }

                if (calIdTypeInPageSession != null && calIdTypeInPageSession.equals("group"))
                {
                    uwcLogger.fine("Selected Calendar Is of type Group");
                    _calidList = UWCUserHelper.getCalidsFromCalGroup(_calUserPrefsObj, calIdInPageSession);
                    _calType = "group";
                }
                else if (calIdTypeInPageSession != null && calIdTypeInPageSession.equals("temporaryCalids"))
                {
                    uwcLogger.fine("CalID in PageSession is  Temporary CalID");
                    // This is a Temporary CalendarIdS, we parse back the string and
                    // add each one seperately.
                    String[] calids = null;
                    calids = UWCUtils.parseDelimiterSeperatedString(calIdInPageSession, CALID_DELIMITER);
                    if (calids != null && calids.length > 0){
                        for (int idx = 0; idx < calids.length; idx++)
                        {
                            _calidList.add(calids[idx]);
                        }
                        _calType = "temporaryCalids";
                    }
                }
                else  // Case That A Normal Calendar Is Selected
                {
                    uwcLogger.fine("CalID in PageSession is  Normal CalID");
                    _calType = "calid";
                    _calidList.add(calIdInPageSession);
                }
            }//calid in page session
        }//else no calid in url

        // When neither source gave ids, the user's default calendar is used and stored in the page
        // session; with no default calendar the list stays empty.
        if (_calidList != null && _calidList.size() > 0)
        {
            uwcLogger.fine("CalID info is set");
        }
        else
        {
            if (_isFINELoggable){
                uwcLogger.fine("No CalID info in either URL or PageSession. So, using Default Calendar of the user: "+_defCalId);
            }
            if (_calidList == null){
                _calidList = new ArrayList();
            }
            //use default calendar
            if (_defCalId != null){
                _calidList.add(_defCalId);
            }
            _calType = "calid";
            setPageSessionAttribute("calid", _defCalId);
            setPageSessionAttribute("caltype", "calid");
        }
    	uwcLogger.exiting(CLASS_NAME, "constructCalIdList()");
    }//constructCalIdList


    /**
     * Extracts URL parameters (from URL)
     */
    private void readUrlParameters()
    {
        uwcLogger.entering(CLASS_NAME, "readUrlParameters()");

        // Read URL parameters from the current request
        HttpServletRequest request = getRequestContext().getRequest();

        // All URL fields and flags are reset first, so a request without a parameter never
        // inherits an earlier value.
        _urlDate = null;
        _urlCalId = null;
        _urlCalType = null;
        _urlCategory = null;
        _urlCtx = null;
        _printView = false;
        _errorView = false;

        // A null request leaves everything reset.
        if (request != null)
        {
            _urlDate = request.getParameter("date");
            _urlCalId = request.getParameter("calid");
            _urlCalType = request.getParameter("caltype");
            _urlCategory = request.getParameter("category");
            _urlCtx = request.getParameter("viewctx");
            String isPrintView = request.getParameter("printable");
            String isErrorView = request.getParameter("errorCalView");

            if (null == isErrorView){
                // An errorCalView request parameter takes precedence; otherwise the page session
                // attribute set by forwardToFullErrorPage is used.
                isErrorView = (String) getPageSessionAttribute("errorCalView");
            }

            if (_isFINESTLoggable) {
                uwcLogger.finest(" url params.. urlDate is "+_urlDate);
                uwcLogger.finest(" url params.. urlCalid is "+_urlCalId);
                uwcLogger.finest(" url params.. urlCalType is "+_urlCalType);
                uwcLogger.finest(" url params.. urlCalContext is "+_urlCtx);
                uwcLogger.finest(" url params.. urlCategory is "+_urlCategory);
                uwcLogger.finest(" url params.. isPrintView is "+isPrintView);
                uwcLogger.finest(" url params.. isErrorView is "+isErrorView);                
            }

            // Check If It Is Print View Bean For Current Instance
            if (isPrintView != null && isPrintView.equalsIgnoreCase("true")){_printView = true;}else {_printView = false;}
            // Check If It Is Error Case Week View For Current Context
            if (isErrorView != null && isErrorView.equalsIgnoreCase("true")){_errorView = true;}else {_errorView = false;}
        }
        uwcLogger.exiting(CLASS_NAME, "readUrlParameters()");
    }//readUrlParameters


    /**
     * Determines the selected TimeZone
     *
     */
    private void constructTimeZone()
    {	uwcLogger.entering(CLASS_NAME, "constructTimeZone()");

        TimeZone tz = null;
        // The calendar's own zone is used only when exactly one calendar of type calid or
        // temporaryCalids is selected and the single-calendar time zone preference is on.
        if (_calidList.size() == 1 && ((_calType.equals("calid") ||
        _calType.equals("temporaryCalids")) && _useCalendarTZ))
        {
            try 
            {
                if (!_anon) {
                        // Signed-in users open the calendar through their calendar store and take
                        // its zone.
                        tz = UWCUserHelper.getCalStore(getRequestContext(), true).openCalendar((String) _calidList.get(0)).getTimeZone();
                } 
                else {
                    Properties compProps = new Properties();
                    // Anonymous users read the calendar's properties from the WCAP host and port;
                    // the TZID property, when present, names the zone.
                    Properties props = SOCSCalendar.getCalProps((String) _calidList.get(0), UWCApplicationHelper.getWCAPHost(), UWCApplicationHelper.getWCAPPort(), compProps);
                    if (props != null) {
                        String calendarTimeZone = props.getProperty("TZID");
                        if (calendarTimeZone != null) {
                            tz = TimeZone.getTimeZone(calendarTimeZone);
                        }
                    }
                }
            }

            catch (OperationNotSupportedException one)
            {
                // Each failure is logged and leaves tz null, so the fallbacks below apply.
                uwcLogger.warning("Could not obtain TimeZone for calendar: "+(String)_calidList.get(0));
            }
            catch(CalendarException e)
            {
                uwcLogger.warning("Could not obtain TimeZone for calendar: "+(String)_calidList.get(0)+" : "+e.getMessage());
            }
            catch(UWCException e)
            {
                uwcLogger.warning("Could not obtain CalStore object : "+e.getMessage());
            }
            catch(CalendarStoreException ce){
                uwcLogger.warning("Could not open Calendar : "+(String)_calidList.get(0)+" : "+ce.getMessage());
            }
        }
        //Calendar  Time Zone Was Obtained
        if (tz != null)
        {
            _tz = tz.getID();
        }
        else
        {
            // Fallback order: an anonymous user's TZID, then the user's preference zone, then the
            // server's default zone when that preference is empty; when none of these applies, _tz
            // keeps its earlier value.
            if(_anon) {
		    String anonTZID = UWCUserHelper.getAnonymousTZID(_reqCtx);
		    if(anonTZID != null && anonTZID.length() > 0) {
			    tz = TimeZone.getTimeZone(anonTZID);
		    }
	    }
            if(tz != null) {
		    _tz = tz.getID();
	    }else if (_userPrefsObj != null) {
                _tz = _userPrefsObj.getTimeZone();
                if (_tz == null || _tz.length() <= 0)
                {
                    _tz = TimeZone.getDefault().getID();
                }
            }
	    }
        uwcLogger.exiting(CLASS_NAME, "constructTimeZone()");
    }//constructTimeZone



    /** ***************************UTILITY METHODS *********************************
    ** this method returns the display text for the week:
    ** the first and the last date of the week
    */
    private String getWeekDisplayText()
    {
        // The result is the start date, '-', and the end date, each formatted with the week view
        // date range pattern; e.g. a week starting on the 1st shows the 1st and the 7th.
        NonSyncStringBuffer sb = new NonSyncStringBuffer("");		

		// Works on a clone so the six-day step leaves weekStart unchanged.
		DateTime weekStartTime = (DateTime) weekStart.clone();		

        // format start date for printing - use dateRangePattern to display first date
        String startDate = UWCUtils.getLocaleDatePerPattern(_reqCtx, 
                                                            weekStartTime, 
                                                            "uwc-calclient-weekview-dateRangePattern", 
                                                            SimpleDateFormat.LONG);
        // A null start date also drops the '-', so only the end date shows.
        if (startDate != null)
        {
            sb.append(startDate).append('-');
        }
        
		// increment week start time to the end of the week
        weekStartTime.add(Calendar.DATE, 6);
        
        // format end date for printing - use dateRangePattern to display last date
        String endDate = UWCUtils.getLocaleDatePerPattern(_reqCtx, 
                                                          weekStartTime, 
                                                          "uwc-calclient-weekview-dateRangePattern", 
                                                          SimpleDateFormat.LONG);
		if (endDate != null)
        {
            sb.append(endDate);
        }			

        String result = sb.toString();
        return result;
    }//getWeekDisplayText

    /**
     * Sets a static text child's value, writing an empty string for a null or empty value; the
     * named child has to be a StaticTextField or the cast fails.
     */
    private void setStaticTextChild(String nameVal, String html)
    {
        uwcLogger.entering(CLASS_NAME, "setStaticTextChild()");
        if (nameVal != null && nameVal.length() > 0)
        {
            StaticTextField staticTextChild = (StaticTextField)getChild(nameVal);
            if (html != null && html.length() > 0)
                staticTextChild.setValue(html);
            else
                staticTextChild.setValue("");
        }
        uwcLogger.exiting(CLASS_NAME, "setStaticTextChild()");
    }//setStaticTextChild

    /**
     * Sets the selected dates and first-day-of-week on the Calendar Pagelet.
     */
    private void setMiniCalInfo()
    {
        uwcLogger.entering(CLASS_NAME, "setMiniCalInfo()");
        MiniCalendarView minicalPl = (MiniCalendarView)getChild(CHILD_CC_MINICAL);

    	// The mini calendar's first weekday comes from the calendar preferences.
    	minicalPl.setWeekStart(_firstDay);		
        // The month buttons use URLs dated one month before and after the context date, so
        // constructURLs has to run before this method.
        minicalPl.setPreviousMonthURL(_prevMonthURL);
        minicalPl.setNextMonthURL(_nextMonthURL);
        minicalPl.setDayURL(_weekURL); //make sure week view is intact after minical btns click  
        minicalPl.setCurrentDay(contextDate);
        // The selected day is the context date's day of month as text, e.g. 15 gives the string
        // 15.
        String selectedDay = Integer.toString(contextDate.get(Calendar.DAY_OF_MONTH));
        if (selectedDay != null){
                minicalPl.setSelectedDay(selectedDay);
        }
        uwcLogger.exiting(CLASS_NAME, "setMiniCalInfo()");
        return;
    }//setMiniCalInfo

    /**
     * this method initializes all the variables and models for the page.will be called from
     * begin Display
     */
    private void  initialize()
    {
        uwcLogger.entering(CLASS_NAME, "initialize");
	    // The request context is cached on first use and reused by later calls.
	    if (_reqCtx == null) {
            _reqCtx = getRequestContext();
        }

        if (_reqCtx == null) {
            uwcLogger.fine("requestContext is null...");
        }

        _anon = UWCUserHelper.isAnonymous(_reqCtx);
        // Each preference model is initialized at most once; a failed initialization is logged and
        // the model is still used.
        _userPrefsObj = UWCUserHelper.getUserPrefModel(_reqCtx);
        if (_userPrefsObj != null) {
            if (!_userPrefsObj.getInitialized())
            {
                try{
                    _userPrefsObj.initializeCommonPreferences();
                }catch(UWCException uwcEx){
                    uwcLogger.warning("Failed to Initialize Global options!");
                }
            }
        }
	    // These values may be null; missing ones are replaced with per-domain defaults further
	    // down.
	    _tFormat = _userPrefsObj.getTimeFormat();
        _dFormat = _userPrefsObj.getDateFormat();
        _delimiter = _userPrefsObj.getDateDelimiter();

        _defCalId = UWCUtils.getDefaultCalendar(_reqCtx);
	    if (_isFINELoggable){
            uwcLogger.fine("User's Default Calendar: "+_defCalId);
        }
        _calUserPrefsObj = UWCUserHelper.getCalUserPrefModel(_reqCtx);
        if (_calUserPrefsObj != null) {
            if (!_calUserPrefsObj.getInitialized())
            {
                try{
                    _calUserPrefsObj.initializeCalendarPreferences();
                }catch(UWCException uwcEx){
                    uwcLogger.warning("Failed to Initialize Calendar Preferences!");
                }
            }
        }
        // Day head, tail and interval come from the calendar preferences; nulls are replaced by 9,
        // 18 and PT1H below.
        _usersDayStart = _calUserPrefsObj.getDayHead();
        _usersDayEnd = _calUserPrefsObj.getDayTail();
        _usersDayInterval = _calUserPrefsObj.getInterval();

	_firstDay = _calUserPrefsObj.getFirstDay();
	// Weekend days are parsed with ',' as the delimiter; an empty preference leaves _weekends
	// null.
	String temp = _calUserPrefsObj.getWeekendDays();
	if(temp != null && temp.length() > 0 ) {
	    _weekends = UWCUtils.parseDelimitedStringToInt(temp, ",");
	}
	_weekendDisplay = _calUserPrefsObj.getDisplayWeekend();
	// Without a user value, the per-domain ceIncludeWeekendInViews setting decides, with true as
	// its default.
	if (_weekendDisplay == null){_weekendDisplay = UWCUserHelper.getPerDomainConfigAttrValue(getRequestContext(), "uwc-user-attr-", "icsExtendedUserPrefs-ceIncludeWeekendInViews", "true");}

	if (_isFINELoggable) {
	    uwcLogger.fine("User's weekend Display option: "+_weekendDisplay);
	}

	// Only true, in any case, includes weekends; any other value hides them.
	if(_weekendDisplay != null && "true".equalsIgnoreCase(_weekendDisplay)) {
	    _includeWeekendsInDisplay = true;
	}

        // The value 1 turns on the selected calendar's own time zone; any other value, empty or
        // null, turns it off.
        String value = _calUserPrefsObj.getSingleCalendarTZID();
        if (value != null && value.length()>0){
            if (value.equals("1")){
                _useCalendarTZ = true;
            }
            else{
                _useCalendarTZ = false;
            }
        }
        else{
            _useCalendarTZ = false;
        }

        // Owned calendar ids are fetched on each call, for use by setShouldShowInvitations.
        _ownedCalIds = UWCUserHelper.getOwnedCalIDs(_reqCtx);

        // If Time Format, Date Format Was NULL,Then We Try To Get It From Per-domain Properties...
        if (_tFormat == null){_tFormat = UWCUserHelper.getPerDomainConfigAttrValue(getRequestContext(), "uwc-user-attr-", "sunUCTimeFormat", "12");}
        // Per-domain defaults fill in formats missing from the user's preferences: 12 for time,
        // M/D/Y for date and / as the delimiter.
        if (_dFormat == null){_dFormat = UWCUserHelper.getPerDomainConfigAttrValue(getRequestContext(), "uwc-user-attr-", "sunUCDateFormat", "M/D/Y");}
        if (_delimiter == null){_delimiter = UWCUserHelper.getPerDomainConfigAttrValue(getRequestContext(), "uwc-user-attr-", "sunUCDateDelimiter", "/");}
	//defaults here required incase the attr in ldap is not populated.

        // Fall back to default day start, end and interval
        if (_usersDayStart == null){_usersDayStart = "9";}
        // The fallback grid runs from 9 to 18 with one-hour slots (PT1H).
        if (_usersDayEnd == null){_usersDayEnd = "18";}
        if (_usersDayInterval == null){_usersDayInterval = "PT1H";}
        // A failure to get the resource bundle leaves it null without logging.
        if (_uwcResBundleObj == null) {
            // Obtain Localizable Data
            try {
                _uwcResBundleObj = UWCUserHelper.getResourceBundle(_reqCtx);
            }
            catch (UWCException ue) {}
        }

        // Models are fetched once and cached in these fields; beginDisplay and handleDeleteEvent
        // reuse them.
        if (_eventsModelObj == null){
            _eventsModelObj = (EventsModel)_reqCtx.getModelManager().getModel(EventsModel.class);
        }
        if (_calBaseModelObj == null){
            _calBaseModelObj = UWCUserHelper.getCalendarBaseModel(_reqCtx);
        }

        isInitialized = true;
        uwcLogger.exiting(CLASS_NAME, "initialize");
    }//initialize
    
    /**
     * This method gets the week start date
     * @return week start date
     */
    public DateTime getWeekStart()
    {
        // Returns a clone so callers cannot move the shared week start; weekStart is null, and
        // this throws, until beginDisplay reads it from the model.
        return (DateTime) weekStart.clone();
    }//getWeekStart


    /**
     * This method returns ths user's preferences model objcts.
     */
    private UserPreferencesModel getUserPrefsModel()
    {
        uwcLogger.entering(CLASS_NAME, "getUserPrefsModel()");
        uwcLogger.exiting(CLASS_NAME, "getUserPrefsModel()");
        return _userPrefsObj;
    }

    /**
     * This method returns ths user's UWC Resource Bundle objcts.
     */
    private UWCPreferences getUWCResourceBundle()
    {
        uwcLogger.entering(CLASS_NAME, "getUWCResourceBundle()");
        uwcLogger.exiting(CLASS_NAME, "getUWCResourceBundle()");
        return  _uwcResBundleObj;
    }

    /**
     * This method returns ths user's EventsModel (For Actions) objcts.
     */
    public EventsModel getEventsModel()
    {
        uwcLogger.entering(CLASS_NAME, "getEventsModel()");
        uwcLogger.exiting(CLASS_NAME, "getEventsModel()");
        return _eventsModelObj;
    }

    /**
     * This method returns ths user's CalendarBaseModel objcts.
     */
    public CalendarBaseModel getCalendarBaseModel()
    {
        uwcLogger.entering(CLASS_NAME, "getCalendarBaseModel()");
        uwcLogger.exiting(CLASS_NAME, "getCalendarBaseModel()");

        return _calBaseModelObj;
    }

    /**
     * This method returns WeekViewTimeSlotModel for this view bean.
     */
    public WeekViewTimeSlotModel getTimeSlotModel()
    {
        // Fetched from the request's model manager on each call rather than cached.
        return 	(WeekViewTimeSlotModel)
                  (getRequestContext().getModelManager()).getModel(WeekViewTimeSlotModel.class);
    }

}  //WeekViewViewBean
