/*
 * Renders a one-day calendar grid in a JATO page. getDisplayURL chooses the JSP that serves the
 * request. beginDisplay then gathers preferences, calendar ids, date and time zone, loads the
 * day's events through the calendar base model, widens the grid to cover timed events, and fills
 * the events model, the time-slot model and the child fields. State passes between requests
 * through page-session attributes (calid, caltype, date, category, anon and a fresh-request
 * marker), which the previous-day, next-day and delete handlers read, change and carry forward
 * with forwardTo. Errors set the errorCalView page-session flag and forward, so the next display
 * goes to an error JSP and beginDisplay skips its work.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.RequestContext;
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
import com.meltatra.jato.view.html.HREF;
import com.meltatra.jato.view.html.HiddenField;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.comclient.calendar.CalendarComponentException;
import com.sun.comclient.calendar.CalendarException;
import com.sun.comclient.calendar.CalendarStore;
import com.sun.comclient.calendar.CalendarStoreException;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.OperationNotSupportedException;
import com.sun.comclient.calendar.PropertiesException;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.socs.SOCSCalendar;
import com.sun.uwc.MasterHeadPageletView;
import com.sun.uwc.calclient.model.CalendarBaseModel;
import com.sun.uwc.calclient.model.CalendarGroup;
import com.sun.uwc.calclient.model.DayViewEventsModel;
import com.sun.uwc.calclient.model.DayViewTimeSlotModel;
import com.sun.uwc.calclient.model.UWCCalendar;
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

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * <b>DayViewViewBean</b> represents view bean for day view display. 
 */
public class DayViewViewBean extends ViewBeanBase {
    //Page and Url Names
    public static final String PAGE_NAME = "DayView";
    /**
     * JSP used when none of the error, print or anonymous cases in getDisplayURL applies.
     */
    public static final String DEFAULT_DISPLAY_URL =
        "/uwc/calclient/dayview.jsp";
    /**
     * Chosen when the printable request parameter is "true" in any case and no error view is
     * pending; setDisplayableURLs builds the toolbar link that carries that parameter.
     */
    public static final String DAY_VIEW_PRINT_URL =
        "/uwc/calclient/dayviewprint.jsp";
    /**
     * Chosen for anonymous viewers when neither an error view nor a print view applies.
     */
    public static final String DAY_VIEW_ANON_URL =
        "/uwc/calclient/dayviewanon.jsp";
    /**
     * Chosen once the errorCalView page-session flag reads "true"; ERROR_ANON_VIEW_URL below is
     * the same case for anonymous viewers.
     */
    public static final String ERROR_VIEW_URL =
	"/uwc/calclient/dayviewError.jsp";
    public static final String ERROR_ANON_VIEW_URL =
	"/uwc/calclient/dayviewanonError.jsp";
    //Class Name
    public static final String CLASS_NAME = "DayViewViewBean";
    //Child Names
    public static final String CHILD_CC_TOOL_BAR = "CalToolBar";
    public static final String CHILD_QUICK_NAVIGATION = "CalQuickNavigation";
    public static final String CHILD_SEARCH_BAR = "CalSearchBar";
    public static final String CHILD_APPL_BAR = "CalApplBar";
    public static final String CHILD_MASTER_HEAD = "MasterHead";
    public static final String CHILD_ERROR_PLUGIN = "errorPlugin";
    public static final String CHILD_MINICALENDAR = "minicalendar";
    public static final String CHILD_TASKPANE = "taskpane";
    public static final String CHILD_QUICKADD = "quickadd";
    public static final String CHILD_FULL_PAGE_ERROR_PLUGIN =
	"FullPageErrorPlugin";
    public static final String CHILD_STATICTEXT_SELECTED_START_DATE =
	"startDate";
    public static final String CHILD_STATICTEXT_TIMEZONE = "timezone";
    public static final String CHILD_STATICTEXT_SELECTED_VIEW_CTX =
	"viewCtx";
    public static final String CHILD_STATICTEXT_SELECTED_CONTEXTDATE =
	"urlcontextdate";
    public static final String CHILD_STATICTEXT_SELECTED_CALTYPE =
	"urlcaltype";
    public static final String CHILD_STATICTEXT_SELECTED_CALID =
	"urlcalid";
    public static final String CHILD_STATICTEXT_CATEGORY = "category";
    public static final String CHILD_STATICTEXT_MAXCOLSPAN = "maxcolspan";
    public static final String CHILD_STATICTEXT_ISANON = "isanon";
    public static final String CHILD_STATICTEXT_ANON_ACCESS_URL = "anonUrl";    
    /**
     * Hidden form fields. createChild matches calid, caltype and contextdate by literal strings
     * equal to these constants' values, and handleDeleteEvent reads calid, eventuid, eventrid,
     * isrecurring and modifier back from them on submit.
     */
    public static final String CHILD_HIDDEN_CONTEXTDATE = "contextdate";
    public static final String CHILD_HIDDEN_CALID = "calid";
    public static final String CHILD_HIDDEN_CALTYPE = "caltype";
    public static final String CHILD_HIDDEN_EVENTUID = "eventuid";
    public static final String CHILD_HIDDEN_EVENTRID = "eventrid";
    public static final String CHILD_HIDDEN_ISRECURRING = "isrecurring";
    public static final String CHILD_HIDDEN_MODIFIER = "modifier";
    public static final String CHILD_HIDDEN_ACTION = "action";    
    /**
     * Day navigation links; their clicks are handled by handlePreviousdayRequest and
     * handleNextdayRequest, which step the page-session date by one day.
     */
    public static final String CHILD_HREF_PREVIOUSDAY = "previousday";
    public static final String CHILD_HREF_NEXTDAY = "nextday";
    public static final String CHILD_EVENTTILEDVIEW =
	"eventTimeSlotTileView";
    public static final String CHILD_ALLDAYEVENTTILEDVIEW =
	"alldayeventtiledview";
    /**
     * Submit button whose request reaches handleDayviewsubmitRequest, which acts on the value of
     * the hidden action field.
     */
    public static final String CHILD_BUTTON_DAYVIEWSUBMIT = "Dayviewsubmit";
    //Anononymous Indicator
    private boolean isAnon = false;
    //Request Context
    private RequestContext reqCtx = null;
    //Loggers
    private static Logger _logger = null;
    static {
	// One logger shared by all instances, created once when the class loads.
	_logger = UWCLogger.getLogger("uwc.calclient");
    }
    //UWC User Preferences Model
    private String usersTimeFormatPref = null;
    private String usersTimeZonePref = null;
    //Cal User Preferences Model
    private String usersDayStart = null;
    /**
     * usersDayStart and usersDayEnd hold hour numbers from the calendar preferences; beginDisplay
     * passes them to Integer.parseInt, so they must be numeric strings such as "8" and "18".
     */
    private String usersDayEnd = null;
    private String usersWeekStart = null;
    /**
     * Interval string from the calendar preferences; beginDisplay parses it into a Duration and
     * uses 30 minutes when it is null.
     */
    private String usersInterval = null;

    /**
     * Relative base for the mini calendar links; setDisplayableURLs appends query parameters to
     * this field itself, not to a copy.
     */
    private String minicalDayURL = "../calclient/DayView";
    /**
     * Set from calendar ownership in getDayViewData and returned by beginShowInvitationsDisplay.
     */
    private boolean showInvitations = false;
    /**
     * Depending on caltype, holds one calendar id, a calendar group name, or a ";"-separated list
     * of ids.
     */
    private String curCal = null;
    /**
     * Starts as "calid", the value of CHILD_HIDDEN_CALID. The code tests for "calid" and "group";
     * any other value is handled as a ";"-separated list, which getNonAnonTimeZone calls
     * "temporaryCalids".
     */
    private String caltype = DayViewViewBean.CHILD_HIDDEN_CALID;
    private String category = null;
    /**
     * Separator for calendar id lists; for example "a;b" parses into the two ids "a" and "b".
     */
    private static final String CALID_DELIMITER = ";";
    /**
     * Day being shown. setDates builds it in tz, and it drives the grid bounds, child texts, URLs
     * and the page-session date.
     */
    private DateTime contextDate = null;
    private UserPreferencesModel uPrefs = null;
    private UWCPreferences uwcResourceBundle = null;
    private CalUserPreferencesModel calPrefs = null;
    //Bean Classes
    private CalendarBaseModel cbm = null;
    /**
     * Time zone for the grid; setDates falls back to the JVM default when getTimeZone yields none.
     */
    private TimeZone tz = null;
    /**
     * Events model. Only the normal path of beginDisplay sets it, so beginEmptytimeslotsDisplay
     * looks it up again when it is null.
     */
    private DayViewEventsModel dvm = null;
    /**
     * The "All" category means no filter: setDates and setDisplayableURLs act on category only
     * when it differs from this value.
     */
    private static final String DEFAULT_CATEGORY = "All";
    //Selected Date
    private String selectedDate = null;
    //Anon Access URL
    private String anonAccessURL = null;
    //Indicator displaying "View the grid as Anon User" link.
    private boolean showAnonAccessURL = false;
    //Starting and ending times for the grid
    private DateTime dayStart = null;
    /**
     * Grid bounds. beginDisplay sets dayStart and dayEnd from the preferences, setGridTimes may
     * widen them, and both are then passed to the events and time-slot models.
     */
    private DateTime dayEnd = null;
    //session name/value
    private static final transient String IS_THIS_A_FRESH_PAGE_REQUEST =
	"DayViewViewBean:IsThisAFreshPageRequest";
    /**
     * Only the presence of the IS_THIS_A_FRESH_PAGE_REQUEST attribute matters. _isErrorCalView
     * caches the errorCalView page-session flag; getDisplayURL and beginDisplay both test it for
     * "true".
     */
    private transient String _isErrorCalView = null;
    //Return Codes
    private static final int DAYVIEW_ERROR_REQUESTCONTEXT_NULL= -3001;
    /**
     * Status codes from getUserPreferences. It returns -3001, -3003, -3004 or -3005 on failure,
     * and beginDisplay treats any value other than DAYVIEW_SUCCESS as failure.
     */
    private static final int DAYVIEW_ERROR_DAYVIEW_ERROR_RESOURCEBUNDLE_NULL = -3002;
    private static final int DAYVIEW_ERROR_USERPREFERENCES_NULL= -3003;
    private static final int DAYVIEW_ERROR_CALPREFERENCES_NULL= -3004;
    private static final int DAYVIEW_ERROR_RESOURCEBUNDLE_NULL= -3005;
    /**
     * Both model exception codes are -3006; for these, setDefaultsForErrorDisplay keeps the
     * request data it already has instead of reading it again.
     */
    private static final int DAYVIEW_ERROR_CALENDARBASEMODEL_EXCEPTION =
	-3006;
    private static final int DAYVIEW_ERROR_DAYVIEWVENTSMODEL_EXCEPTION =
	-3006; 
    /**
     * Zero is the only value that lets beginDisplay take its normal path.
     */
    private static final int DAYVIEW_SUCCESS = 0;

    /**
     * Class objects cached in static fields and filled by classForName on first use, so each name
     * is looked up only once per class load.
     */
    static Class calToolBarPageletViewClass;
    static Class calQuickNavigationPageletViewClass;
    static Class calSearchBarPageletViewClass;
    static Class calApplBarPageletViewClass;
    static Class masterHeadPageletViewClass;
    static Class tasksPanePageletViewClass;
    static Class calQuickEventAddViewClass;
    static Class miniCalendarViewClass;
    static Class fullPageErrorPageletViewClass;
    static Class staticTextFieldClass;
    static Class hiddenFieldClass;
    static Class hrefClass;
    static Class allDayViewEventTileViewClass;
    static Class dayViewTimeSlotTiledViewClass;
    static Class buttonClass;
    static Class dayViewEventsModelClass;
    static Class dayViewTimeSlotModelClass;

    //Constructor
    public DayViewViewBean() {
	// The view is registered under PAGE_NAME, and the children are registered at once so
	// createChild can later be asked for any of their names.
	super(PAGE_NAME);
	registerChildren();
    }
    
    //Register Child Views
    protected void registerChildren() {
_logger.entering("DayViewViewBean", "registerChildren()");
        // Each registration pairs a child name with its class, loading the class on first use and
        // caching it. The StaticTextField, HiddenField and HREF classes are loaded once and shared
        // by every name that uses them.
        registerChild(CHILD_CC_TOOL_BAR,
	    calToolBarPageletViewClass == null
	    ? (calToolBarPageletViewClass = classForName(
	            "com.sun.uwc.calclient.CalToolBarPageletView"))
	    : calToolBarPageletViewClass);
        registerChild(CHILD_QUICK_NAVIGATION,
	    calQuickNavigationPageletViewClass == null
	    ? (calQuickNavigationPageletViewClass = classForName(
	            "com.sun.uwc.calclient.CalQuickNavigationPageletView"))
	    : calQuickNavigationPageletViewClass);
        registerChild(CHILD_SEARCH_BAR, 
	    calSearchBarPageletViewClass == null
	    ? (calSearchBarPageletViewClass = classForName(
	            "com.sun.uwc.calclient.CalSearchBarPageletView"))
	    : calSearchBarPageletViewClass);
        registerChild(CHILD_APPL_BAR, 
	    calApplBarPageletViewClass == null
	    ? (calApplBarPageletViewClass = classForName(
	            "com.sun.uwc.calclient.CalApplBarPageletView"))
	    : calApplBarPageletViewClass);
        registerChild(CHILD_MASTER_HEAD, 
	    masterHeadPageletViewClass == null
	    ? (masterHeadPageletViewClass =
	        classForName("com.sun.uwc.MasterHeadPageletView"))
	    : masterHeadPageletViewClass);
        registerChild(CHILD_TASKPANE, 
	    tasksPanePageletViewClass == null
	    ? (tasksPanePageletViewClass = classForName(
	            "com.sun.uwc.calclient.TasksPanePageletView"))
	    : tasksPanePageletViewClass);
        registerChild(CHILD_QUICKADD, 
	    calQuickEventAddViewClass == null
	    ? (calQuickEventAddViewClass = classForName(
	            "com.sun.uwc.calclient.CalQuickEventAddView"))
	    : calQuickEventAddViewClass);
        registerChild(CHILD_MINICALENDAR, 
	    miniCalendarViewClass == null
	    ? (miniCalendarViewClass =
	        classForName("com.sun.uwc.common.MiniCalendarView"))
	    : miniCalendarViewClass);
	registerChild(CHILD_FULL_PAGE_ERROR_PLUGIN,
	    fullPageErrorPageletViewClass == null
	    ? (fullPageErrorPageletViewClass =
	        classForName("com.sun.uwc.common.FullPageErrorPageletView"))
	    : fullPageErrorPageletViewClass);
	// The static text children that follow are filled by setChildValues for the JSP to print.
	registerChild(CHILD_STATICTEXT_SELECTED_START_DATE,
	    staticTextFieldClass == null
	    ? (staticTextFieldClass =
	        classForName("com.meltatra.jato.view.html.StaticTextField"))
	    : staticTextFieldClass);
	registerChild(CHILD_STATICTEXT_SELECTED_VIEW_CTX,
	    staticTextFieldClass == null
	    ? (staticTextFieldClass =
	        classForName("com.meltatra.jato.view.html.StaticTextField"))
	    : staticTextFieldClass);
        registerChild(CHILD_STATICTEXT_SELECTED_CONTEXTDATE,
	    staticTextFieldClass == null
	    ? (staticTextFieldClass =
	        classForName("com.meltatra.jato.view.html.StaticTextField"))
	    : staticTextFieldClass);
	registerChild(CHILD_STATICTEXT_SELECTED_CALID,
	    staticTextFieldClass == null
	    ? (staticTextFieldClass =
	        classForName("com.meltatra.jato.view.html.StaticTextField"))
	    : staticTextFieldClass);
	registerChild(CHILD_STATICTEXT_SELECTED_CALTYPE,
	    staticTextFieldClass == null
	    ? (staticTextFieldClass =
	        classForName("com.meltatra.jato.view.html.StaticTextField"))
	    : staticTextFieldClass);
	registerChild(CHILD_STATICTEXT_MAXCOLSPAN, 
	    staticTextFieldClass == null
	    ? (staticTextFieldClass =
	        classForName("com.meltatra.jato.view.html.StaticTextField"))
	    : staticTextFieldClass);
	registerChild(CHILD_STATICTEXT_CATEGORY, 
	    staticTextFieldClass == null
	    ? (staticTextFieldClass =
	        classForName("com.meltatra.jato.view.html.StaticTextField"))
	    : staticTextFieldClass);
	registerChild(CHILD_STATICTEXT_ISANON,
	    staticTextFieldClass == null
	    ? (staticTextFieldClass =
	        classForName("com.meltatra.jato.view.html.StaticTextField"))
	    : staticTextFieldClass);
	registerChild(CHILD_STATICTEXT_ANON_ACCESS_URL,
	    staticTextFieldClass == null
	    ? (staticTextFieldClass =
	        classForName("com.meltatra.jato.view.html.StaticTextField"))
	    : staticTextFieldClass);
	// Hidden form children, posted back with the submit button and read by handleDeleteEvent.
	registerChild(CHILD_HIDDEN_CONTEXTDATE, 
	    hiddenFieldClass == null
	    ? (hiddenFieldClass =
	        classForName("com.meltatra.jato.view.html.HiddenField"))
	    : hiddenFieldClass);
	registerChild(CHILD_HIDDEN_CALID, 
	    hiddenFieldClass == null
	    ? (hiddenFieldClass =
	        classForName("com.meltatra.jato.view.html.HiddenField"))
	    : hiddenFieldClass);
	registerChild(CHILD_HIDDEN_CALTYPE, 
	    hiddenFieldClass == null
	    ? (hiddenFieldClass =
	        classForName("com.meltatra.jato.view.html.HiddenField"))
	    : hiddenFieldClass);	
	registerChild(CHILD_HIDDEN_EVENTUID, 
	    hiddenFieldClass == null
	    ? (hiddenFieldClass =
	        classForName("com.meltatra.jato.view.html.HiddenField"))
	    : hiddenFieldClass);
	registerChild(CHILD_HIDDEN_EVENTRID, 
	    hiddenFieldClass == null
	    ? (hiddenFieldClass =
	        classForName("com.meltatra.jato.view.html.HiddenField"))
	    : hiddenFieldClass);
	registerChild(CHILD_HIDDEN_ISRECURRING, 
	    hiddenFieldClass == null
	    ? (hiddenFieldClass =
	        classForName("com.meltatra.jato.view.html.HiddenField"))
	    : hiddenFieldClass);
	registerChild(CHILD_HIDDEN_MODIFIER, 
	    hiddenFieldClass == null
	    ? (hiddenFieldClass =
	        classForName("com.meltatra.jato.view.html.HiddenField"))
	    : hiddenFieldClass);	
	registerChild(CHILD_HIDDEN_ACTION, 
	    hiddenFieldClass == null
	    ? (hiddenFieldClass =
	        classForName("com.meltatra.jato.view.html.HiddenField"))
	    : hiddenFieldClass);	
	registerChild(CHILD_HREF_PREVIOUSDAY,
	    hrefClass == null
	    ? (hrefClass =
	        classForName("com.meltatra.jato.view.html.HREF"))
	    : hrefClass);
	registerChild(CHILD_HREF_NEXTDAY, 
	    hrefClass == null
	    ? (hrefClass =
	        classForName("com.meltatra.jato.view.html.HREF"))
	    : hrefClass);
        // Tiled views for all-day events and for the time-slot rows of the grid.
        registerChild(CHILD_ALLDAYEVENTTILEDVIEW,
	    allDayViewEventTileViewClass == null
	    ? (allDayViewEventTileViewClass = 
	        classForName("com.sun.uwc.calclient.AllDayViewEventTileView"))
	    : allDayViewEventTileViewClass);
        registerChild(CHILD_EVENTTILEDVIEW,
	    dayViewTimeSlotTiledViewClass == null
	    ? (dayViewTimeSlotTiledViewClass = 
	        classForName("com.sun.uwc.calclient.DayViewTimeSlotTiledView"))
	    : dayViewTimeSlotTiledViewClass);
	registerChild(CHILD_BUTTON_DAYVIEWSUBMIT,
	    buttonClass == null
	    ? (buttonClass =
	        classForName("com.meltatra.jato.view.html.Button"))
	    : buttonClass);
_logger.exiting("DayViewViewBean", "registerChildren()");
    }
    
    //Create Child
    protected View createChild(String name) {
        // Builds the child for a given name. Static text, hidden and HREF children start with an
        // empty value, and an unrecognised name yields null.
        if (name.equals(CHILD_CC_TOOL_BAR))
	    return new CalToolBarPageletView(this, name);	
        else if (name.equals(CHILD_SEARCH_BAR))
	    return new CalSearchBarPageletView(this, name);
        else if (name.equals(CHILD_APPL_BAR))
	    return new CalApplBarPageletView(this, name);
        else if (name.equals(CHILD_QUICK_NAVIGATION))
	    return new CalQuickNavigationPageletView(this, name);
        else if (name.equals(CHILD_MASTER_HEAD))
	    return new MasterHeadPageletView(this, name);
        else if (name.equals(CHILD_ALLDAYEVENTTILEDVIEW))
	    return new AllDayViewEventTileView(this, name);
        else if (name.equals(CHILD_EVENTTILEDVIEW))
	    return new DayViewTimeSlotTiledView(this, name);
	else if (name.equals(CHILD_FULL_PAGE_ERROR_PLUGIN))
	    return new FullPageErrorPageletView(this,
		CHILD_FULL_PAGE_ERROR_PLUGIN);
	else if (name.equals(CHILD_STATICTEXT_SELECTED_START_DATE))
	    return new StaticTextField(this, name, "");
	else if (name.equals(CHILD_STATICTEXT_SELECTED_CALTYPE))
	    return new StaticTextField(this, name, "");
	else if (name.equals(CHILD_STATICTEXT_SELECTED_CONTEXTDATE))
	    return new StaticTextField(this, name, "");
	else if (name.equals(CHILD_STATICTEXT_SELECTED_CALID))
	    return new StaticTextField(this, name, "");	    
	else if (name.equals(CHILD_STATICTEXT_TIMEZONE))
	    return new StaticTextField(this, name, "");
	else if (name.equals(CHILD_STATICTEXT_SELECTED_VIEW_CTX))
	    return new StaticTextField(this, name, "");
	else if (name.equals(CHILD_STATICTEXT_CATEGORY))
	    return new StaticTextField(this, name, "");
	else if (name.equals(CHILD_STATICTEXT_ISANON))
	    return new StaticTextField(this, name, "");	    
	else if (name.equals(CHILD_HREF_PREVIOUSDAY))
	    return new HREF(this, name, "");
	else if (name.equals(CHILD_HREF_NEXTDAY))
	    return new HREF(this, name, "");
	else if (name.equals(CHILD_ERROR_PLUGIN))
	    return new UWCErrorPageletView(this, name);
	else if (name.equals(CHILD_MINICALENDAR))
	    return new MiniCalendarView(this, name);
	else if (name.equals(CHILD_TASKPANE))
	    return new TasksPanePageletView(this, name);
        else if (name.equals(CHILD_QUICKADD))
	    return new CalQuickEventAddView(this, name);	
	else if (name.equals("calid"))
	    return new HiddenField(this, name, "");
	else if (name.equals("caltype"))
	    return new HiddenField(this, name, "");
	else if (name.equals("contextdate"))
	    return new HiddenField(this, name, ""); 
	else if (name.equals(CHILD_HIDDEN_EVENTUID))
	    return new HiddenField(this, name, ""); 
	else if (name.equals(CHILD_HIDDEN_EVENTRID))
	    return new HiddenField(this, name, ""); 
	else if (name.equals(CHILD_HIDDEN_MODIFIER))
	    return new HiddenField(this, name, "");
	else if (name.equals(CHILD_HIDDEN_ISRECURRING))
	    return new HiddenField(this, name, ""); 
	else if (name.equals(CHILD_HIDDEN_ACTION))
	    return new HiddenField(this, name, ""); 
        else if (name.equals(CHILD_BUTTON_DAYVIEWSUBMIT))
	    return new Button(this, name, "");	
	else if (name.equals(CHILD_STATICTEXT_MAXCOLSPAN))
	    return new StaticTextField(this, name, "");
	else if (name.equals(CHILD_STATICTEXT_ANON_ACCESS_URL))
	    return new StaticTextField(this, name, "");	    
	else
	    return null;		
    }

    //Display Page URL
    public String getDisplayURL() {
_logger.entering("DayViewViewBean", "getDisplayURL()");
        // The printable flag is read from this servlet request, not from the page session, so it
        // applies only to the request that carries it.
        HttpServletRequest request =
	    getRequestContext().getRequest();
        // Anonymous mode holds when either the helper reports an anonymous user or the page
        // session has anon="true"; the session flag can only switch it on, never off.
        String anon = (String)getPageSessionAttribute("anon");
	isAnon = UWCUserHelper.isAnonymous(getRequestContext());
	if ((null != anon) && ("true".equalsIgnoreCase(anon))) {
	    isAnon = true;
	}
        String printable = request.getParameter("printable");
	// The flag is read from the page session only while the field is still null;
	// forwardToFullErrorPage writes "true" into the same attribute.
	if (null == _isErrorCalView)
	    _isErrorCalView = (String)getPageSessionAttribute("errorCalView");
	// The order of checks matters. A pending error outranks printable and anonymous mode, and
	// printable outranks anonymous, so an anonymous print request with no error gets
	// DAY_VIEW_PRINT_URL.
	if ((isAnon == true) && ("true".equalsIgnoreCase(_isErrorCalView))) {
	    _logger.finest("Error View Requested!");
_logger.exiting("DayViewViewBean", "getDisplayURL()");
	    return ERROR_ANON_VIEW_URL;
	} else if ("true".equalsIgnoreCase(_isErrorCalView)) {
	    _logger.finest("Error View Requested!");
_logger.exiting("DayViewViewBean", "getDisplayURL()");
	    return ERROR_VIEW_URL;
	} else if ((printable != null) &&
		(printable.equalsIgnoreCase("true"))) {
	    _logger.finest("Print View Requested!");
_logger.exiting("DayViewViewBean", "getDisplayURL()");
	    return (DAY_VIEW_PRINT_URL);
	} else if (isAnon) {
	    _logger.finest("Displaying Anon View");
_logger.exiting("DayViewViewBean", "getDisplayURL()");
            return DAY_VIEW_ANON_URL;
	} else {
	    _logger.finest("Displaying Normal View");
_logger.exiting("DayViewViewBean", "getDisplayURL()");
	    return (DEFAULT_DISPLAY_URL);
	}
    }

    //Override beginDisplay
    public void beginDisplay(DisplayEvent evt) throws ModelControlException {
_logger.entering("DayViewViewBean", "beginDisplay()");
	// The framework's own display setup runs first, before the error check below can return early.
	super.beginDisplay(evt);
	    //If error is coming from the get Display URL,
	    //we don't need to overwrite it.
	    if ("true".equalsIgnoreCase(_isErrorCalView)) {
	        // Returns before any model is loaded, so the error JSP renders without calendar data.
	        return;
	    }
	    //case of error
	    int status = DAYVIEW_SUCCESS;
	    //Get Request Context
            reqCtx = getRequestContext();
	    cbm = UWCUserHelper.getCalendarBaseModel(reqCtx);
	    // Removes any calids the model from UWCUserHelper already holds, so only the calendars
	    // getDayViewData adds for this request are loaded.
	    cbm.removeAllCalids();
	    //Get User Preferences
	    status = getUserPreferences();
	    if (status != DAYVIEW_SUCCESS) {
	        // Fills dates, child texts and links with what can be worked out, then forwards to the
	        // full-page error.
	        setDefaultsForErrorDisplay(evt, status);
		handleError(
	            "uwc-calclient-error-dayviewview-FullPageError-ProcessingError-summary",
	            "uwc-calclient-error-dayviewview-FullPageError-ProcessingError-subtitle",
	            "uwc-calclient-error-dayview-FullPageError-ProcessingError-description");
	    } else {
	        //Get View Specific Data
	        getDayViewData(evt);
		//Set Dates
		setDates();
		// Dates rejected by checkDateSpan go to the full-page error and skip loading events
		// entirely.
		if (false == checkDateSpan()) {
	            handleError(
	                "uwc-calclient-error-dayviewview-FullPageError-ProcessingError-summary",
	                "uwc-calclient-error-dayviewview-FullPageError-ProcessingError-subtitle",
	                "uwc-calclient-error-dayview-FullPageError-ProcessingError-description");
		    return;
		}
		//Now get the model to get the data for All day events and
		//non-allday events
		CalendarExecutionModelContext execCtx =
		    new CalendarExecutionModelContext(CalendarExecutionModelContext.DAYVIEW_CONTEXT);
		//Sort the all day events
		cbm.setAllDayEventsSortRequired(true);
		// The anonymous flag is pushed to the model only when true; otherwise the model's own
		// setting is left as it was.
		if (isAnon) {
		    cbm.setAnonymous(isAnon);
		}
		// Category is passed here even when it is "All"; setDates has already set it, with the
		// type-sort flag, for other categories only.
		cbm.setType(category);
		try {
		    // execute loads the events and retrieve fetches them. setGridTimes reads the timed
		    // events from cbm afterwards, so both calls must succeed first.
		    cbm.execute(execCtx);
		    cbm.retrieve(execCtx);
		} catch (ModelControlException ex) {
		    setDefaultsForErrorDisplay(evt,
			DAYVIEW_ERROR_CALENDARBASEMODEL_EXCEPTION);
	            handleError(
	                "uwc-calclient-error-dayviewview-FullPageError-CalendarNotAvailable-summary",
	                "uwc-calclient-error-dayviewview-FullPageError-CalendarNotAvailable-subtitle",
	            "uwc-calclient-error-dayview-FullPageError-CalendarNotAvailable-description");
		    return;
		}
		// Cloned so that moving the grid bounds leaves contextDate untouched. The clones keep the
		// context day and take their hours from the preferences; for example "8" and "18" give
		// 08:00 and 18:00 on that day.
		dayStart = (DateTime)contextDate.clone();
		dayEnd = (DateTime)contextDate.clone();
		dayStart.setTime(Integer.parseInt(usersDayStart), 0, 0);
		// Forces the AM_PM field to 0 (AM), on the start bound only.
		dayStart.set(Calendar.AM_PM, 0);
		dayEnd.setTime(Integer.parseInt(usersDayEnd), 0, 0);
		// The time zone is set after the hours, on both bounds.
		dayStart.setTimeZone(tz);
		dayEnd.setTimeZone(tz);		
		//Interval
		Duration interval = null;
		try {
		    // With no interval preference the grid uses 30 minutes. A preference string that
		    // Duration cannot parse raises PropertiesException.
		    if (usersInterval != null) {
		        interval = new Duration(usersInterval);
		    } else {
			interval = new Duration(0, 30);
		    }
		} catch (PropertiesException pEx) {
		    setDefaultsForErrorDisplay(
			evt, DAYVIEW_ERROR_CALENDARBASEMODEL_EXCEPTION);
	            handleError(
	                "uwc-calclient-error-dayviewview-FullPageError-ProcessingError-summary",
	                "uwc-calclient-error-dayviewview-FullPageError-ProcessingError-subtitle",
	                "uwc-calclient-error-dayview-FullPageError-ProcessingError-description");
		}
		if (_logger.isLoggable(Level.FINEST)) {
		    _logger.finest("DayStart before Grid = " +
		    dayStart.toString());
		    _logger.finest("DayEnd before Grid = " +
			dayEnd.toString());
		}
		// setGridTimes treats a null interval as 30 minutes. It may move dayStart earlier and
		// dayEnd later so timed events fit, and it must run before the bounds are handed to the
		// models below.
		setGridTimes(interval);
		//Now get the timeslot model to get the start times, end times, and
                //events associated with them.
		dvm = getDayEventsModel();
		dvm.setDayStart(dayStart);
		dvm.setDayEnd(dayEnd);
		dvm.setInterval(interval);
		// The time-slot model also takes the user's time format, "12" unless a preference says
		// otherwise, to label the slots.
		DayViewTimeSlotModel tsm = getTimeSlotModel();
		tsm.setStartTime(dayStart);
		tsm.setEndTime(dayEnd);
		tsm.setDuration(interval);
		tsm.setTimeFormat(usersTimeFormatPref);
		try {
		    // Both calls get a null context and work only from the values set on them just above.
		    dvm.execute(null);
		    tsm.retrieve(null);
		} catch (ModelControlException ex) {
	            handleError(
	                "uwc-calclient-error-dayviewview-FullPageError-ProcessingError-summary",
	                "uwc-calclient-error-dayviewview-FullPageError-ProcessingError-subtitle",
	                "uwc-calclient-error-dayview-FullPageError-ProcessingError-description");
		}
		//Get Displayable URLs -- e.g for Print Mode and Minicalendar
		setDisplayableURLs();
		// false makes maxcolspan come from dvm.getMaxSpan()+1 instead of the fixed error value
		// "3".
		setChildValues(false);
		// Stores calid, caltype, date, category and the view name, which the day-step and delete
		// handlers and the next display read back.
		setPageSessionValues();
	    }
    }

    /**
     * Insert the empty row only if no all day events are available
     *
     * @param event Display Event Doesn't need this as an argument
     */
    public boolean beginEmptyeventDisplay(ChildDisplayEvent event) {
	// Returns true only when there are no all-day events, so the JSP shows its empty all-day row;
	// for example 0 events gives true and 2 gives false.
	boolean ret = false;
	_logger.finest("No of All day Events = "+
	    getDayEventsModel().getNoOfAllDayEvents());
	if (getDayEventsModel().getNoOfAllDayEvents() > 0) {
	    ret = true;
	}
	return !ret;
    }
    
    /**
     * Insert the row only if all day events do not match the max colspan
     *
     * @param event Display Event Doesn't need this as an argument
     */  
    public boolean beginEmptytimeslotsDisplay(ChildDisplayEvent event) {
_logger.entering("DayViewViewBean", "beginEmptytimeslotsDisplay()");
	boolean ret = false;
	// dvm is set only by beginDisplay's normal path, so it is looked up from the model manager
	// when it is missing.
	if (null == dvm) {
            dvm = getDayEventsModel();
	}	
	int maxColSpan = dvm.getMaxSpan();
	_logger.finest("Max Col Span = "+ maxColSpan);
	int allDayEventSpan = dvm.getNoOfAllDayEvents();
	// Writes a filler cell straight to the JSP output; for example a maximum span of 4 with 1
	// all-day event gives colspan 3. Nothing is written, and false is returned, when there are no
	// all-day events or they already fill the span.
	if (allDayEventSpan > 0) {
	    if (maxColSpan != allDayEventSpan) {
		try {
		    ((JspChildDisplayEvent)event).getPageContext().getOut().print(
			"<td colspan=\"" +
			(maxColSpan - allDayEventSpan)+"\">&nbsp;</td>");
		    ret = true;
		} catch (IOException ex) {
                }
	    }
	}
	return ret;
    }

    /**
     * Only Show Anon Access URL if user is viewing own calendar, and
     * calendar is of type Calendar i.e. caltype is calid
     *
     * @param event Display Event Doesn't need this as an argument
     * @return boolean value, true for showing the URL, false otherwise.
     */
    public boolean beginShowAnonAccessURLDisplay(ChildDisplayEvent event) {
_logger.entering("DayViewViewBean", "beginShowAnonAccessURLDisplay()");
_logger.exiting("DayViewViewBean", "beginShowAnonAccessURLDisplay()");
	// getDayViewData turns this flag on only for a signed-in user who owns the single calendar of
	// caltype calid.
	return showAnonAccessURL;
    }
    
    public boolean beginShowInvitationsDisplay(ChildDisplayEvent event) {
_logger.entering("DayViewViewBean", "beginShowInvitationsDisplay()");
_logger.exiting("DayViewViewBean", "beginShowInvitationsDisplay()");
        // false unless getDayViewData found that the viewer owns the calendars shown.
        return showInvitations;
    }
    
    public void handleDayviewsubmitRequest(RequestInvocationEvent event) {
_logger.entering("DayViewViewBean", "handleDayviewsubmitRequest()");
	// The hidden action field must not be null. Only "deleteevent" leads to any work; other values
	// return without forwarding.
	String action = (String)getDisplayFieldValue(CHILD_HIDDEN_ACTION);
        if (action.equals("deleteevent")) {
	    handleDeleteEvent();
	}
_logger.exiting("DayViewViewBean", "handleDayviewsubmitRequest()");
    }
	
    /**
     * Move the view to the previous day
     *
     * @param event Request Invocation Event, not used
     */  
    public void handlePreviousdayRequest(RequestInvocationEvent event) {
_logger.entering("DayViewViewBean", "handlePreviousdayRequest()");
        try {
	    //Get User Preferences	
	    if (getUserPreferences() != DAYVIEW_SUCCESS) {
	        forwardToSelf("uwcerror", null,
	            "uwc-calclient-error-cant-serve-request");
	        return;
	    }
            // isAnon is worked out again here, as in getDisplayURL, because getTimeZone branches
            // on it.
            String anon = (String)getPageSessionAttribute("anon");
	    isAnon = UWCUserHelper.isAnonymous(getRequestContext());
	    if ((null != anon) && ("true".equalsIgnoreCase(anon)))
	        isAnon = true;
	    // Null arguments make getTimeZone take caltype and calid from the page session.
	    TimeZone timeZone =
		getTimeZone(null, null);
	    //Get Date
	    String pageSessionDate = (String)getPageSessionAttribute("date");
	    // The page-session date is parsed in that zone. A ParseException is caught below and ends
	    // the handler without any forward.
	    DateTime dateTimeInPageSession =
		new DateTime(pageSessionDate, timeZone);
	    //Subtract 1 Day
	    dateTimeInPageSession.add(Calendar.DAY_OF_MONTH, -1);
	    //Set appropriate session variables and forward to this view
	    exportPageSessionValues();
	    setPageSessionAttribute("date", dateTimeInPageSession.toISOString());
	    // caltype, calid and category are written back unchanged; only the date moves.
	    setPageSessionAttribute("caltype", (String)getPageSessionAttribute("caltype"));
	    setPageSessionAttribute("calid", (String)getPageSessionAttribute("calid"));
	    setPageSessionAttribute("category",
		(String)getPageSessionAttribute("category"));	    
	    // Re-renders this view, so beginDisplay runs again with the new date.
	    forwardTo();
	} catch (UWCException ex) {
	    handleError("uwc-calclient-error-dayviewview-FullPageError-ProcessingError-summary",
		    "uwc-calclient-error-dayviewview-FullPageError-ProcessingError-subtitle",
		    "uwc-calclient-error-dayview-FullPageError-ProcessingError-description");
	} catch (ParseException ex) {
	     ;
	}		
_logger.exiting("DayViewViewBean", "handlePreviousdayRequest()");
    }
    
    //Move the view to the next day
    public void handleNextdayRequest(RequestInvocationEvent event) {
        try {
	    // Same steps as handlePreviousdayRequest, except that a preference failure leads to the
	    // full-page error.
	    int status = DAYVIEW_SUCCESS;
	    //Get User Preferences	
	    status = getUserPreferences();
	    if (status != DAYVIEW_SUCCESS) {
	        handleError(
		    "uwc-calclient-error-dayviewview-FullPageError-ProcessingError-summary",
		    "uwc-calclient-error-dayviewview-FullPageError-ProcessingError-subtitle",
		    "uwc-calclient-error-dayview-FullPageError-ProcessingError-description");
	        return;
	    }
            String anon = (String)getPageSessionAttribute("anon");
	    isAnon = UWCUserHelper.isAnonymous(getRequestContext());
	    if ((null != anon) && ("true".equalsIgnoreCase(anon)))
	        isAnon = true;
	    TimeZone timeZone =
		getTimeZone(null, null);
	    //Get Date
	    String pageSessionDate = (String)getPageSessionAttribute("date");
	    DateTime dateTimeInPageSession =
		new DateTime(pageSessionDate, timeZone);
	    //Add 1 Day
	    dateTimeInPageSession.add(Calendar.DAY_OF_MONTH, 1);
	    //Set appropriate session variables and forward to this view
	    exportPageSessionValues();
	    setPageSessionAttribute("date", dateTimeInPageSession.toISOString());
	    setPageSessionAttribute("caltype", (String)getPageSessionAttribute("caltype"));
	    setPageSessionAttribute("calid", (String)getPageSessionAttribute("calid"));
	    setPageSessionAttribute("category",
		(String)getPageSessionAttribute("category"));	    
	    forwardTo();
	} catch (UWCException ex) {
	    handleError("uwc-calclient-error-dayviewview-FullPageError-ProcessingError-summary",
		    "uwc-calclient-error-dayviewview-FullPageError-ProcessingError-subtitle",
		    "uwc-calclient-error-dayview-FullPageError-ProcessingError-description");
	} catch (ParseException ex) {
	     ;
	}
    }	    
      
    //Get Dayview specific data from request / pagesession
    private void getDayViewData(DisplayEvent evt) {
_logger.entering("DayViewViewBean", "getDayViewData()");
	boolean isFirstTime = false;    
	Object isFirstTimeObj = getPageSessionAttribute(
	    IS_THIS_A_FRESH_PAGE_REQUEST);
	// Only the marker's presence counts. The empty list stored here marks later displays in the
	// same page session as no longer fresh.
	if (null == isFirstTimeObj) {
            //Then this is a fresh page request
	    _logger.finest("This is a Fresh Request");	    
	    isFirstTime = true;
	    ArrayList isFirstTimeList = new ArrayList();
	    setPageSessionAttribute(IS_THIS_A_FRESH_PAGE_REQUEST,
		isFirstTimeList);
	} 
	//Get parameters
        ServletRequest _req =
	    ((JspDisplayEvent)evt).getPageContext().getRequest();
        // Request parameters win. Null ones are filled below, from defaults on a fresh request or
        // from the page session otherwise.
        selectedDate = _req.getParameter("date");
	category = _req.getParameter("category");
        curCal = _req.getParameter("calid");
	caltype = _req.getParameter("caltype");
	UWCUserHelper.getOwnedCalIDs(getRequestContext());

	// On a fresh request a missing date stays null, so setDates shows today.
	if (isFirstTime == true) {
	    //Setup Default values for curcal, caltype, category
	    if (null == curCal)
		curCal = UWCUtils.getDefaultCalendar(reqCtx);
	    if (null == caltype)
	        caltype = CHILD_HIDDEN_CALID;
	    if (null == category)
	        category = DEFAULT_CATEGORY;
	}
	//If not called first time, then get the data from the page session
	else {
	    //If date not specified, get from pagesession
	    if (null == selectedDate)
		selectedDate = (String)getPageSessionAttribute("date");
	    //If category is not specified, then get from pagesession
	    if (null == category) {
		// A category missing from both the request and the page session falls back to "All".
		category = (String)getPageSessionAttribute("category");
		//Default to all categories if not found
		if (null == category)
		    category = DEFAULT_CATEGORY;
	    }
	    if (_logger.isLoggable(Level.FINEST)) {
	        _logger.finest("Category is :" +category);
	    }
	    //If caltype and calid not specified, then get from pagesession
	    if (null == curCal) {
		curCal = (String)getPageSessionAttribute("calid");
            }
	    if (null == caltype) {
		//If caltype is null, check type from pagesession
		caltype = (String)getPageSessionAttribute("caltype");
	    }
	    //If calid still null, then return default calendar
	    if (null == curCal) {
		// With no calendar named by the request or the page session, the user's default calendar
		// is used and caltype is forced to calid, whatever it was before.
		_logger.finest("Calid is Null, defaulting to user's " +
		    "default calendar");
		curCal = UWCUtils.getDefaultCalendar(reqCtx);
	        caltype = CHILD_HIDDEN_CALID;
	    }
	}
	
	// Three cases by caltype: "calid" is one calendar, "group" is a named group from the calendar
	// preferences, and any other value is a ";"-separated list.
	if (CHILD_HIDDEN_CALID.equals(caltype)) {
		_logger.finest("Caltype is calid");
		if (isAnon == false) {
			_logger.finest("Non Anon user ...");
			// Ownership is checked only for signed-in users. A missing calendar or an error during
			// the check leaves isOwner false, so both display flags keep their current values.
			String curUid = UWCUserHelper.getUID(reqCtx);
			UWCCalendar oUC = UWCUtils.getUWCCalendar(reqCtx, curCal, true, true, true);
			SOCSCalendar socsCal = null;
			if (oUC != null)
				socsCal = (SOCSCalendar)oUC.getCalendar();
			boolean isOwner = false;
			try {
				if ((socsCal != null) && socsCal.isUserTheOwner(curUid))
					isOwner = true;
				if (isOwner == true) {
                    			_logger.finest("Calendar is Owned by the user " +
                        		curUid);
                    			// INVITE -- reset flag from FALSE
					showInvitations = true;
					// Owner may view the calendar as anonymous user
					showAnonAccessURL = true;
				}
			} catch (Exception ex) {
				_logger.finest("Exception ...");
			}
		}
		// Replaces any calids in the model with just this one calendar.
		cbm.removeAllCalids();
		cbm.addCalid(curCal);
		_logger.finest("Show Invitations is : - " + showInvitations);
	} else if ("group".equals(caltype)) {
		_logger.finest("Caltype is group");
		String curUid = UWCUserHelper.getUID(reqCtx);	
		// getCalidsFromCalGroup never returns null; an unknown group gives an empty list, and the
		// ids are added without clearing first.
		ArrayList calids = getCalidsFromCalGroup(curCal);
		cbm.addCalid(calids);
		if (isAnon == false) {
			// isOwner starts true and calendars are checked only while it stays true, so the first
			// calendar not owned ends the check. An empty group leaves it true, and anonymous
			// viewers leave showInvitations as it was.
			boolean isOwner = true;
			if (calids != null && calids.size() > 0) {
				for (int i=0; i<calids.size(); i++) {
					if (isOwner) {
						UWCCalendar oUC = null;
						oUC = UWCUtils.getUWCCalendar(reqCtx, (String)calids.get(i), true, true, true);
						isOwner = false;
						SOCSCalendar socsCal = null;
						if (oUC != null)
							socsCal = (SOCSCalendar)oUC.getCalendar();
						try {
							if ((socsCal != null) && socsCal.isUserTheOwner(curUid))
								isOwner = true;
						} catch (Exception ex) {
						}
					}
				}
			}
			showInvitations = isOwner;
		}
	} else {
		//Calendars are separated with ";"
		String[] calids = UWCUtils.parseDelimiterSeperatedString(curCal, CALID_DELIMITER);
		String curUid = UWCUserHelper.getUID(reqCtx);
		// Anonymous viewers start and stay non-owners. For signed-in users every calendar must be
		// owned, and checking stops at the first one that is not.
		boolean isOwner = (isAnon == false);
		if (calids != null && calids.length > 0) {
			for (int i=0; i<calids.length; i++) {
				if ((isAnon == false) && (isOwner)) {
					UWCCalendar oUC = null;
					oUC = UWCUtils.getUWCCalendar(reqCtx, calids[i], true, true, true);
					isOwner = false;
					SOCSCalendar socsCal = null;
					if (oUC != null)
						socsCal = (SOCSCalendar)oUC.getCalendar();
					try {
						if ((socsCal != null) && socsCal.isUserTheOwner(curUid))
							isOwner = true;
					} catch (Exception ex) {
					}
				}
			}
			// The model's calids are replaced only when the list is non-empty.
			cbm.removeAllCalids();
			for (int i=0; i<calids.length; i++) {
				cbm.addCalid(calids[i]);
			}
		}
		showInvitations = isOwner;
	}
    }

    private void setDates() {	
_logger.entering("DayViewViewBean", "setDates()");
	//Get the time zone based on the logged in user
	try {
	    // An exception from getTimeZone and a null result both end with the JVM default zone
	    // below.
	    tz = getTimeZone(caltype, curCal);
	} catch (UWCException ex) {
	    _logger.severe("Exception in getTimeZone()");
	} 
	if (null == tz) {
	    _logger.finest("TimeZone is NULL");
	    tz = TimeZone.getDefault();
	}
	//Set current date
	DateTime curDate = new DateTime(tz);
	curDate.set(Calendar.MILLISECOND, 0);
	if (selectedDate == null)
	    contextDate = (DateTime)curDate.clone();
	else {
	    try {
	        contextDate = new DateTime(selectedDate, tz);
	    } catch (ParseException ex) {
	        contextDate = (DateTime)curDate.clone();
	    }
	    // A chosen date keeps its day but takes the current hour, minute and second, so
	    // contextDate is the selected day at the present clock time. A date that fails to parse
	    // falls back to now.
	    contextDate.set(Calendar.HOUR_OF_DAY,
		curDate.get(Calendar.HOUR_OF_DAY));
	    contextDate.set(Calendar.MINUTE,
		curDate.get(Calendar.MINUTE));
	    contextDate.set(Calendar.SECOND,
		curDate.get(Calendar.SECOND));
	}
	//Set in cbm
	cbm.setCurrentDate(curDate);
        cbm.setContextDate(contextDate);
	//Set the type to the category
	if (!category.equals(DEFAULT_CATEGORY)) {
            cbm.setType(category);
	    //Sort needs to be set for Non All day events
            cbm.setTypeSortRequired(true);
	}
    }

    /**
     * Returns false for any date before 2000 or after 2037 (the years of the date lists,
     * UWCConstants.yearValues) and true for every other date.
     */
    private boolean checkDateSpan() {
	_logger.finest("Entering checkDateSpan()");	
	int day = contextDate.get(Calendar.DATE);
	int month = contextDate.get(Calendar.MONTH);
	int year = contextDate.get(Calendar.YEAR);
	//before 2000
	if (year < 2000) {	    
	    return false;
	}
	//after 2037
	if (year > 2037) {
	    return false;
	}
	return true;
    }
  
	//Set the url -- e.g for Print Mode and Minicalendar
    private void setDisplayableURLs() {
        // Appends to the field, so each call adds to whatever it already holds. For calid "a b"
        // this yields "../calclient/DayView?calid=a+b&caltype=calid", with anon=true and any
        // category other than "All" appended after.
        minicalDayURL = minicalDayURL + "?" +
	"calid" +
	"=" + encodeParam(curCal) + "&" +
	"caltype" + "=" + encodeParam(caltype);

        if (isAnon)  {
	    minicalDayURL = minicalDayURL +
	    "&" + "anon" +
	    "=";
	    minicalDayURL = minicalDayURL + "true";
	}
	//All indicates default category
	if (!category.equals(DEFAULT_CATEGORY)) {
	    minicalDayURL = minicalDayURL +
		"&" + "category" +
		"=";
	    minicalDayURL = minicalDayURL + encodeParam(category);	    
	}        
        // Day of month as text, for example "7", passed as the mini calendar's selected day; this
        // local hides the field of the same name.
        String selectedDate = Integer.toString(contextDate.get(Calendar.DATE));
	MiniCalendarView mc =
	    (MiniCalendarView)getChild(CHILD_MINICALENDAR);
	// One URL serves the previous-month, next-month, day and week links.
	mc.setPreviousMonthURL(minicalDayURL);
	mc.setNextMonthURL(minicalDayURL);
	mc.setDayURL(minicalDayURL);
	mc.setWeekURL(minicalDayURL);
        mc.setCurrentDay(contextDate);
	mc.setSelectedDay(selectedDate);
	// The week start is passed only when the preference is set; otherwise the mini calendar keeps
	// its own setting.
	if (usersWeekStart != null)
	    mc.setWeekStart(usersWeekStart);
	CalToolBarPageletView toolBar =
	    (CalToolBarPageletView)getChild(CHILD_CC_TOOL_BAR);
	// The print URL starts from the context-path prefix and adds printable=true, which
	// getDisplayURL maps to the print JSP; date carries the ISO string of contextDate.
	NonSyncStringBuffer urlBuf =
	    new NonSyncStringBuffer(UWCUtils.getContextPathPrefix(
		getRequestContext()));
        urlBuf.append("calclient/DayView");
	urlBuf.append("?");
	urlBuf.append("calid");
	urlBuf.append("=");
        urlBuf.append(encodeParam(curCal));	
	urlBuf.append("&");
	urlBuf.append("printable");
	urlBuf.append("=");
	urlBuf.append("true");
	urlBuf.append("&");
	urlBuf.append("date");
	urlBuf.append("=");
	urlBuf.append(contextDate.toISOString());
	//Append Cal Type
	urlBuf.append("&");
	urlBuf.append("caltype");
	urlBuf.append("=");
	urlBuf.append(encodeParam(caltype));
	
	//If anon mode, we need to append this
	if (isAnon) {
	    urlBuf.append("&");
	    urlBuf.append("anon");
	    urlBuf.append("=");
	    urlBuf.append("true");
	}
	toolBar.setPrintableUrl(new String(urlBuf.toString()));
    }

    /**
     * String.valueOf turns a null value into the text "null" before encoding. UTF-8 is a charset
     * every Java platform must support, so the fallback is not expected to run.
     */
    private static String encodeParam(String value) {
	try {
	    return URLEncoder.encode(String.valueOf(value), "UTF-8");
	} catch (UnsupportedEncodingException ex) {
	    return String.valueOf(value);
	}
    }
  
    private void setDefaultsForErrorDisplay(DisplayEvent evt, int errorCode) {
	// For preference failures the request data is read again and contextDate is built without a
	// time zone, from selectedDate or from now. For model exceptions the values beginDisplay
	// already set are kept.
	if ((errorCode != DAYVIEW_ERROR_CALENDARBASEMODEL_EXCEPTION) &&
	    (errorCode != DAYVIEW_ERROR_DAYVIEWVENTSMODEL_EXCEPTION)) {
	    getDayViewData(evt);
	    try {
	        if (selectedDate != null)
		    contextDate = new DateTime(selectedDate);
		else
		    contextDate = new DateTime();
		contextDate.set(Calendar.MILLISECOND, 0);
	    } catch (ParseException ex) {
		;
	    }
	}    
	// setChildValues calls tz.getID(), so tz must be set before it runs.
	if (null == tz)
	    tz = TimeZone.getDefault();
	// true makes maxcolspan the fixed "3", so the error display does not depend on dvm.
	setChildValues(true);
	setPageSessionValues();
	setDisplayableURLs();
    }
    
    private void setChildValues(boolean isError) {
	// tz must not be null. The quick navigation child gets the raw zone ID, and the label lookup
	// below uses a rewritten form.
	String tzID = tz.getID();
	CalQuickNavigationPageletView childView =
	    (CalQuickNavigationPageletView)getChild(
	        CHILD_QUICK_NAVIGATION);
	childView.setTimeZone(tzID);
	// Turns the zone ID into a resource key suffix; for example "America/New_York" becomes
	// "America-New-York" and is looked up as "uwc-common-options-timezone-America-New-York".
	tzID = tzID.replace('/', '-');
	tzID = tzID.replace('_', '-');
	if (_logger.isLoggable(Level.FINEST)) {
	    _logger.finest("ID is "+tzID);
	}
	setDisplayFieldValue(CHILD_STATICTEXT_SELECTED_START_DATE,
	    UWCUtils.getDisplayableDayDate(reqCtx, contextDate));
	setDisplayFieldValue(CHILD_STATICTEXT_SELECTED_CONTEXTDATE,
	    contextDate.toISOString());
	setDisplayFieldValue(CHILD_STATICTEXT_SELECTED_VIEW_CTX,
	    "day");
	// The error value "3" avoids calling dvm, which the error paths may not have set.
	if (isError)
	    setDisplayFieldValue(CHILD_STATICTEXT_MAXCOLSPAN, "3");
	else
	    setDisplayFieldValue(CHILD_STATICTEXT_MAXCOLSPAN,
		Integer.toString(dvm.getMaxSpan()+1));	    
	setDisplayFieldValue(CHILD_STATICTEXT_TIMEZONE,
	    UWCUserHelper.getLocalizedStringLabel(reqCtx,
		"uwc-common-options-timezone-" + tzID));
        setDisplayFieldValue(CHILD_STATICTEXT_SELECTED_CALID, curCal);
	setDisplayFieldValue(CHILD_STATICTEXT_SELECTED_CALTYPE, caltype);
	setDisplayFieldValue(CHILD_STATICTEXT_CATEGORY, category);
	if (isAnon) {
	    setDisplayFieldValue(CHILD_STATICTEXT_ISANON, "true");
	} else {
	    setDisplayFieldValue(CHILD_STATICTEXT_ISANON, "false");
	}
	// The anonymous access URL is computed and stored on every display;
	// beginShowAnonAccessURLDisplay decides whether the JSP shows it.
	anonAccessURL = UWCUtils.getAnonAccessURL(reqCtx, curCal);
	setDisplayFieldValue(CHILD_STATICTEXT_ANON_ACCESS_URL, anonAccessURL);
    }

    private void setPageSessionValues() {
        //Set the selected date in page session
        setPageSessionAttribute("calid", curCal);
	// Handlers and getDayViewData read these keys back. anon is only ever set to "true" here and
	// never cleared by this method.
	setPageSessionAttribute("caltype", caltype);
        setPageSessionAttribute("date", contextDate.toISOString());
	setPageSessionAttribute("category", category);
	setPageSessionAttribute("viewctx", "day");
	if (isAnon)
	    setPageSessionAttribute("anon", "true");
    }

    private TimeZone getAnonTimeZone(String calidList) throws UWCException {
	//By default set the TZ to user preference
	TimeZone timeZone = null;
	String anonymousTZID = null;
	// An anonymous time zone ID from the helper wins; otherwise the user's time zone preference is
	// used.
	anonymousTZID = UWCUserHelper.getAnonymousTZID(reqCtx);
	if (anonymousTZID != null)
	    timeZone = TimeZone.getTimeZone(anonymousTZID);
        else
	    timeZone = TimeZone.getTimeZone(uPrefs.getTimeZone());
	    
	//If there is only one calendar in the list and user pref is to use
	//calendar's timezone, then set the TZ to calendar's timezone
	String[] calids =
	    UWCUtils.parseDelimiterSeperatedString(calidList, CALID_DELIMITER);
	// Only a list of exactly one calendar can switch to that calendar's own zone.
	if (null != calids && calids.length == 1) {
	    _logger.finest("Only one calid is present");
	    //Check if anon user's preference is to use calendar's timezone
	    String local = calPrefs.getSingleCalendarTZID();
	    // A preference value of "1" means the calendar's time zone should be used.
	    if ("1".equals(local)) {			
		try {
		    Properties calProps = new Properties();
		    // The calendar's properties are fetched from the configured WCAP host and port, and
		    // its TZID property names the zone.
		    Properties calAccessProps = SOCSCalendar.getCalProps(
			calids[0],
			UWCApplicationHelper.getWCAPHost(),
			UWCApplicationHelper.getWCAPPort(),
			calProps);
		    if (null != calAccessProps) {
	        	String tz = calAccessProps.getProperty("TZID");
			if (null != tz) {
			    // TimeZone.getTimeZone returns GMT for an ID it does not know, so an unknown TZID
			    // gives GMT rather than null.
			    TimeZone thisTZ = TimeZone.getTimeZone(tz);
			    if (null != thisTZ)
		    		timeZone = thisTZ;
			}	
		    }
	        } catch (CalendarException ex) {
	            if (_logger.isLoggable(Level.SEVERE))
    			_logger.severe("loadCalendar Failed with CalendarException: "+ex);
	            // Calendar failures are turned into UWCException, which setDates catches and
	            // replaces with the default zone.
	            throw new UWCException(UWCException.CALENDAR_LOAD_FAILED);
		  }  
	    }
	}
	return timeZone;
    }
    
    private TimeZone getNonAnonTimeZone(String calType, String calids) throws UWCException {
	// Calendar store used below to open the one calendar whose zone may apply.
	CalendarStore calStore = UWCUserHelper.getCalStore(reqCtx, false);
	//Set the time zone to user's preference
	TimeZone timeZone = TimeZone.getTimeZone(uPrefs.getTimeZone());
        String[] calidsArray = UWCUtils.parseDelimiterSeperatedString(
	    calids, CALID_DELIMITER);
	//Return the user pref if group is being viewed or
	//temporarycalids with more than one calid is being viewed.
	if (calType.equals("group") ||
	    calType.equals("temporaryCalids") &&
	    (calidsArray != null && calidsArray.length > 1))
	    return timeZone;
	//No calendar to look up in an empty temporary calid list
	if (calType.equals("temporaryCalids") &&
	    (calidsArray == null || calidsArray.length < 1))
	    return timeZone;
	String calid;
	// For caltype calid the whole string is used as a single calendar id; for temporaryCalids, the
	// first and only id is used.
	if (calType.equals("temporaryCalids"))
	    calid = calidsArray[0];
	else
	    calid = calids;
	
	//Check the user's preference for time zone
	//If not specified, use user's preference
	String local = calPrefs.getSingleCalendarTZID();	
	if ("1".equals(local)) {
	    _logger.finest("User preference is to use calendar's timezone");
	    //get the input calendar from server	
	    try {
	        // The calendar is opened from the store only when the preference asks for its zone; a
	        // null zone keeps the user's preference.
	        TimeZone thisTZ = calStore.openCalendar(calid).getTimeZone();
	        if (null != thisTZ)
		    timeZone = thisTZ;
	    } catch (CalendarStoreException ex) {
	        if (_logger.isLoggable(Level.SEVERE))
	    	    _logger.severe("loadCalendar Failed with CalendarStoreException: "+
                        "Unable to get ICalendar object: "+ex);
		// Each store failure is turned into a UWCException with its own code.
		throw new UWCException(UWCException.INVALID_CALENDAR);
	    } catch (OperationNotSupportedException ex1) {
		if (_logger.isLoggable(Level.SEVERE))
	    	    _logger.severe("loadCalendar Failed with OperationNotSupportedException: "+ex1);
		throw new UWCException(UWCException.CALENDAR_GETPROPERTIES_OPERATION_NOT_SUPPORTED_EXCEPTION);
	    } catch (CalendarException ex) {
		if (_logger.isLoggable(Level.SEVERE))
	    		_logger.severe("loadCalendar Failed with CalendarException: "+ex);
		throw new UWCException(UWCException.CALENDAR_LOAD_FAILED);
            }
	}
        return timeZone;
    }
  
    private TimeZone getTimeZone(String calType, String calid) throws UWCException {
	// Null arguments are filled from the page session, as the day-step handlers rely on.
	if (null == calType) {
	    calType = (String)getPageSessionAttribute("caltype");
	}
	if (null == calid) {
	    calid = (String)getPageSessionAttribute("calid");
	}
	TimeZone timeZone= null;	
	//If uPrefs is not initialized, do so.
	if (null != uPrefs) {
	    try {
		boolean isInitialized = uPrefs.getInitialized();
		if (false == isInitialized) {
		    uPrefs.initializeCommonPreferences();
		}
	    } catch (UWCException ex) {
	        return null;
	    }
	}
	//If calPrefs is not initialized, do so.
	if (null != calPrefs) {
	    try {
		boolean isInitialized = calPrefs.getInitialized();
		if (false == isInitialized) {
		    calPrefs.initializeCommonPreferences();
		}
	    } catch (UWCException ex) {
		return null;	
	    }
	}
	//Anonymous User
	if (isAnon) {
	    timeZone = getAnonTimeZone(calid);
	}
	//Authenticated User
	else {
	    timeZone = getNonAnonTimeZone(calType, calid);
	}
	if (null != timeZone && _logger.isLoggable(Level.FINEST)) {
	        _logger.finest("TimeZone is "+timeZone.toString());
	}
	return timeZone;
    }

    private void handleDeleteEvent() {
        // Values come from the hidden fields posted with the submit button.
        String calid = (String)this.getDisplayFieldValue("calid");
        String eventUid = (String)this.getDisplayFieldValue("eventuid");
        String eventRid = (String)this.getDisplayFieldValue("eventrid");
	String isRecurring = (String)this.getDisplayFieldValue("isrecurring");
	String modifier = (String)this.getDisplayFieldValue("modifier");       
	CalendarExecutionModelContext ctx = 
	    new CalendarExecutionModelContext(
	        CalendarExecutionModelContext.DELETE_EVENT_CONTEXT);
        DayViewEventsModel model = getDayEventsModel();
        model.setValue("calid", calid);
        model.setValue("eventUid", eventUid);
        // isrecurring must not be null. For a recurring event the instance id is sent, and
        // "ThisAndFutureInstances" in any case selects THIS_AND_ALL while any other modifier, null
        // included, selects THIS_INSTANCE. A non-recurring event is deleted by uid alone.
        if (isRecurring.equals("true")) {
	    model.setValue("eventRid", eventRid);
	    if ("ThisAndFutureInstances".equalsIgnoreCase
		(modifier)) {
	        model.setRecurrenceModifier("THIS_AND_ALL");
	        _logger.finest("modifier set to RecurrencePattern.THIS_AND_FUTURE");
            } else {
	    	model.setRecurrenceModifier("THIS_INSTANCE");
	    	_logger.finest("modifier set to RecurrencePattern.THIS_INSTANCE");
	    }
        }
	try {
	    // The delete runs through insert with DELETE_EVENT_CONTEXT set on the model context.
	    model.insert(ctx);
	} catch (ModelControlException ex) {
	    if (_logger.isLoggable(Level.SEVERE))
	        _logger.severe("Delete event failed: "+ex);
_logger.exiting("DayViewViewBean", "deleteTheEvent()");
	    // On failure the page-session values are carried forward unchanged and the model's calids
	    // are cleared before forwarding with the delete-failed error code.
	    String selectedDate = 
                (String)getPageSessionAttribute("date");
	    setPageSessionAttribute("date", selectedDate);
	    String calType = 
                (String)getPageSessionAttribute("caltype");
	    setPageSessionAttribute("caltype", calType);
	    String calID = 
                (String)getPageSessionAttribute("calid");
	    setPageSessionAttribute("calid", calID);
	    String cat = 
                (String)getPageSessionAttribute("category");
	    setPageSessionAttribute("category", cat);
	    exportPageSessionValues();
    	    // This local cbm hides the field; clearing its calids lets the next display add only
    	    // the calendars it needs.
    	    CalendarBaseModel cbm = UWCUserHelper.getCalendarBaseModel(getRequestContext());
	    cbm.removeAllCalids();
	    forwardToSelf("uwcerror", null, 
                "uwc-calclient-error-delete-event-failed");
	    return;
	}
	// On success the same page-session values are carried forward, so the re-rendered view shows
	// the same day and calendars without the deleted event.
	String selectedDate = 
                (String)getPageSessionAttribute("date");
	setPageSessionAttribute("date", selectedDate);
	String calType = 
                (String)getPageSessionAttribute("caltype");
	setPageSessionAttribute("caltype", calType);
	String calID = 
                (String)getPageSessionAttribute("calid");
	setPageSessionAttribute("calid", calID);
	String cat = 
                (String)getPageSessionAttribute("category");
	setPageSessionAttribute("category", cat);
	exportPageSessionValues();
	CalendarBaseModel cbm = UWCUserHelper.getCalendarBaseModel(getRequestContext());
	cbm.removeAllCalids();
_logger.exiting("DayViewViewBean", "handleDeleteEvent()");	
	forwardTo();
    }

    private DayViewEventsModel getDayEventsModel() {
        // Looked up from the request's model manager by class and by the instance name
        // "DayViewEvents"; the class is cached on first use.
        return (DayViewEventsModel)
	    getRequestContext().getModelManager().getModel(
		dayViewEventsModelClass == null
                ? (dayViewEventsModelClass = classForName(
                        "com.sun.uwc.calclient.model.DayViewEventsModel"))
                : dayViewEventsModelClass, "DayViewEvents");	    
    }

    public DayViewTimeSlotModel getTimeSlotModel() {	
        // Looked up by class and by the instance name "DayViewTimeSlot"; beginDisplay fills it
        // with the grid bounds and interval.
        return (DayViewTimeSlotModel)
	    getRequestContext().getModelManager().getModel(
		dayViewTimeSlotModelClass == null
                ? (dayViewTimeSlotModelClass =
                        classForName("com.sun.uwc.calclient.model.DayViewTimeSlotModel"))
                : dayViewTimeSlotModelClass, "DayViewTimeSlot");
    }

    private int getUserPreferences() {
_logger.entering("DayViewViewBean", ":getUserPreferences()");
	//If the Request Context is Uninitialized, do so
        if (null == reqCtx) {
            // reqCtx may still be unset when this is called from a handler rather than from
            // beginDisplay.
            reqCtx = getRequestContext();
        }
	if (null == reqCtx) {
            _logger.severe("Request context is null");
_logger.exiting("DayViewViewBean", ":getUserPreferences()");
            return DAYVIEW_ERROR_REQUESTCONTEXT_NULL;
        }
	//Get Resource Bundle
        try {
	    // A failure to get the resource bundle returns -3005.
	    uwcResourceBundle = UWCUserHelper.getResourceBundle(reqCtx);
        } catch (UWCException ex) {
            uwcResourceBundle = null;
            _logger.severe("Exception while getting resource bundle");
_logger.exiting("DayViewViewBean", ":getUserPreferences()");
            return DAYVIEW_ERROR_RESOURCEBUNDLE_NULL;
	}

	//Best practice is to intialize UserPreferencesModel  and
	//CalendarUserPreferencesModel Once
        uPrefs = UWCUserHelper.getUserPrefModel(reqCtx);
        // Preferences are initialized only when not done already, and a failed initialization
        // returns -3003.
        if (null != uPrefs) {
            try {
	        boolean isInitialized = uPrefs.getInitialized();
	        if (false == isInitialized) {
	            uPrefs.initializeCommonPreferences();
	        }
	    } catch (UWCException ex) {
		if (_logger.isLoggable(Level.SEVERE))
	    	    _logger.severe("Exception while initializeCommonPreferences: "+
                         ex);
_logger.exiting("DayViewViewBean", ":getUserPreferences()");
                return DAYVIEW_ERROR_USERPREFERENCES_NULL;
	    }
	    //Get User Preferences
	    usersTimeFormatPref = uPrefs.getTimeFormat();
	    usersTimeZonePref = uPrefs.getTimeZone();	
	    if (_logger.isLoggable(Level.FINEST)) {
	        _logger.finest("usersTimeFormatPref: "+
                    usersTimeFormatPref);
	        _logger.finest("usersTimeZonePref: "+
                    usersTimeZonePref);
	    }
	    //In case the value for time format was not set,
	    //then set the format to 12 hr.
	    if (null == usersTimeFormatPref) {
	        // A missing time format defaults to "12".
	        usersTimeFormatPref = "12";
	        if (_logger.isLoggable(Level.FINEST)) {
		    _logger.finest("usersTimeFormatPref: "+
                        "setting to default value: "+
                        usersTimeFormatPref);
	        }
	    } 	    
 	} else {
	    _logger.severe("uPrefs: "+
                "Couldn't get UserPreferencesModel object");
_logger.exiting("DayViewViewBean", ":getUserPreferences()");
	    // The 12-hour default is set even on this failure path, before returning -3003.
	    usersTimeFormatPref = "12";
            return DAYVIEW_ERROR_USERPREFERENCES_NULL;
	}
	//Best practice is to intialize UserPreferencesModel  and
	//CalendarUserPreferencesModel Once
	calPrefs = UWCUserHelper.getCalUserPrefModel(reqCtx);
	// Calendar preferences go through the same initialize-once check, and a failure returns -3004.
	if (null != calPrefs) {
	    try {
	        boolean isInitialized = calPrefs.getInitialized();
	        if (false == isInitialized) {
	            calPrefs.initializeCalendarPreferences();
	        }
	    } catch (UWCException ex) {
		if (_logger.isLoggable(Level.SEVERE))
	    	    _logger.severe("initializeCalendarPreferences: "+
                        ex);
_logger.exiting("DayViewViewBean", ":getUserPreferences()");
		return DAYVIEW_ERROR_CALPREFERENCES_NULL;
	    }
	    //Get Calendar Preferences
	    usersDayStart = calPrefs.getDayHead();
	    usersDayEnd = calPrefs.getDayTail();
	    usersInterval = calPrefs.getInterval();
	    usersWeekStart = calPrefs.getFirstDay();
_logger.exiting("DayViewViewBean", ":getUserPreferences()");
	    return DAYVIEW_SUCCESS;
	} else {
	    _logger.severe("uPrefs: "+
                "Couldn't get CalUserPreferencesModel object");
_logger.exiting("DayViewViewBean", ":getUserPreferences()");
	    return DAYVIEW_ERROR_CALPREFERENCES_NULL;
	}
    }
  
    private void exportPageSessionValues() {
_logger.entering("DayViewViewBean", "exportPageSessionValues()");	
	// Writing the marker back keeps it in the page session across forwardTo, so the next display
	// is not treated as fresh.
	ArrayList isFirstTimeList =
	    (ArrayList)getPageSessionAttribute(IS_THIS_A_FRESH_PAGE_REQUEST);
	if (null != isFirstTimeList) {
            setPageSessionAttribute(IS_THIS_A_FRESH_PAGE_REQUEST,
		isFirstTimeList);
	}
_logger.exiting("DayViewViewBean", "exportPageSessionValues()");
    }
    
    private void deletePageSessionValues() {
_logger.entering("DayViewViewBean", "deletePageSessionValues()");
        // Removing the marker makes the next display apply first-request defaults.
        removePageSessionAttribute(IS_THIS_A_FRESH_PAGE_REQUEST);
_logger.exiting("DayViewViewBean", "deletePageSessionValues()");
    }
    
    private void forwardToFullErrorPage(String errorCode, String errorSubTitle,
		String errorDescription) {
_logger.entering("DayViewViewBean", "forwardToFullErrorPage()");
	// The "true" flag makes getDisplayURL return an error JSP and makes beginDisplay return early;
	// the three keys name the texts the error pagelet shows.
	setPageSessionAttribute("errorCalView", "true");
	setPageSessionAttribute("UWCFullPageErrorSummary", errorCode);
	setPageSessionAttribute("UWCFullPageErrorSubTitle", errorSubTitle);
	setPageSessionAttribute("UWCFullPageErrorDescription", errorDescription);
        forwardTo();
_logger.exiting("DayViewViewBean", "forwardToFullErrorPage()");
    }
  
    private void forwardToSelf(String errorType, String errorMsgKey,
                               String errorCode) {
_logger.entering("DayViewViewBean", "forwardToSelf()");
        if (_logger.isLoggable(Level.FINEST)) {
	    _logger.finest("errorPlugin: " +
	        "forwardTo with " +
		"ERROR TYPE: " + errorType +
		"  ERROR CODE: " + errorCode +
		"  ERROR MSG KEY: " + errorMsgKey);
	}
	// The type only changes what is logged; the page-session attributes below are set the same way
	// either way.
	if ("uwcerror".equals(errorType)) {
	    if (_logger.isLoggable(Level.FINEST)) {
		_logger.finest("ERROR: " + errorCode);
            }
	} else if ("uwcwarning".equals(errorType)) {
	    if (_logger.isLoggable(Level.FINEST)) {
		_logger.finest("WARNING: " + errorCode);
            }
	}
	// Each attribute is set only when its argument is non-null, so earlier values stay for any
	// argument passed as null.
	if (null != errorType) { 
	    setPageSessionAttribute("uwcpageerrortype",
		errorType);
	}
	if (null != errorCode) 
	    setPageSessionAttribute("uwcerrorcode",
		errorCode);
	if (null != errorMsgKey) 
	    setPageSessionAttribute("uwcerrormsgkey",
		errorMsgKey);	
	forwardTo();
_logger.exiting("DayViewViewBean", "forwardToSelf()");
    }
  
    private void handleError(String errorCode, String errorSubTitle,
		String errorDescription) {
_logger.entering("DayViewViewBean", "handleError()");
	// Every full-page error in this class goes through forwardToFullErrorPage.
	forwardToFullErrorPage(errorCode, errorSubTitle, errorDescription);
_logger.exiting("DayViewViewBean", "handleError()");
    }   

    private ArrayList getCalidsFromCalGroup(String groupName) {
	ArrayList calids = new ArrayList();
	// Returns a new list copied from the named group's members. No groups, no such group or no
	// members all give an empty list, never null.
	HashMap calGroups = calPrefs.getCalendarGroups();
	if (null != calGroups) {
	    CalendarGroup cg =	(CalendarGroup)calGroups.get(groupName);
	    if (null != cg) {
		String[] groupCalids = cg.getGroupMembers();
		if (groupCalids != null) {
		    for (int i=0; i<groupCalids.length; i++) {
			calids.add(groupCalids[i]);
		    }
		}
	    }
	}
	return calids;
    }

    private void setGridTimes(Duration interval) throws ModelControlException {
_logger.entering("DayViewViewBean", "setGridTimes()");
	if (_logger.isLoggable(Level.FINEST)) {
	    _logger.finest("Start Time = "+dayStart.toString());
	    _logger.info("End Time = "+dayEnd.toString());
	}	
	// Only timed events can widen the grid; all-day events are shown in their own row.
	ArrayList events = cbm.getNonAllDayEvents();
	// Clones keep dayStart and dayEnd unchanged until the loop has finished over every event.
	DateTime actualStartTime = (DateTime)dayStart.clone();
	DateTime actualEndTime = (DateTime)dayEnd.clone();
        boolean maxReachedThere = false;
	// Steps by the interval's minutes, or 30 with no interval; a minutes value of zero is stepped
	// as 60.
	int minutes = 30;
	if (null != interval) {
	    minutes = interval.getMinutes();
	}
	if (minutes == 0) {
	    minutes = 60;
	}
	// With no timed events the preference bounds stand as they are.
	if (events.size() == 0)
	    return;
	try {
	    for (int i=0; i<events.size(); i++) {
		DateTime startDateTime = null;
		DateTime endDateTime = null;
		VEvent vEvent = (VEvent)events.get(i);
	        _logger.finest("GridEvents Information");
	        startDateTime = vEvent.getStartTime();
	        endDateTime = vEvent.getEndTime();
	        if (_logger.isLoggable(Level.FINEST)) {
	            _logger.finest("Start Time = "+startDateTime.toString());
	            _logger.finest("End Time = "+endDateTime.toString());
		}
		// Steps back one interval at a time until the start is at or before the event's start. For
		// example a 08:00 start with 30-minute steps and an event at 06:45 ends at 06:30. The
		// start carries over between events, so it ends at the earliest value needed.
		if (actualStartTime.after(startDateTime)) {
		    boolean iterationRequired = true;
		    int initialStartDay =
			actualStartTime.get(Calendar.DAY_OF_MONTH);
		    if (_logger.isLoggable(Level.FINEST))
		        _logger.finest("Day before Addition :"+
			    initialStartDay);
		    while (iterationRequired) {
			//Move one interval back
			actualStartTime.add(Calendar.MINUTE, -minutes);
			if (_logger.isLoggable(Level.FINEST))
		            _logger.finest("Day After Addition :"+
			        actualStartTime.get(Calendar.DAY_OF_MONTH));
			int thisCalDay =
			    actualStartTime.get(Calendar.DAY_OF_MONTH);		    
			if (!actualStartTime.after(startDateTime)) {
			    iterationRequired = false;
			}
			// If a step crosses into the previous day, the loop stops and steps forward again, so
			// the start never leaves the context day.
			if (initialStartDay != thisCalDay) {
			    iterationRequired = false;
			    actualStartTime.add(Calendar.MINUTE, minutes);
			}
		    }
		}
		if (_logger.isLoggable(Level.FINEST))
	            _logger.finest("Maximum End Reached = " + maxReachedThere);
		// Once the end has crossed midnight, no later event can widen it further.
		if (actualEndTime.before(endDateTime) && !maxReachedThere) {
		    _logger.finest("ActualGridEnd calculations start");
		    boolean iterationRequired = true;	    
		    int initialEndDay =
			actualEndTime.get(Calendar.DAY_OF_MONTH);
		    while (iterationRequired) {
			_logger.info("Acutal End Time = " +
			actualEndTime.toString());
			int thisCalDay =
			    actualEndTime.get(Calendar.DAY_OF_MONTH);
			// Steps forward until the end reaches the event's end. For example a 18:00 end with
			// 30-minute steps and an event ending at 19:10 goes 18:30, 19:00, 19:30. Reaching the
			// next day while still short stops the loop and sets maxReachedThere.
			if (actualEndTime.before(endDateTime) &&
			    !actualEndTime.equals(endDateTime)) {				
			    if (initialEndDay != thisCalDay) {
				iterationRequired = false;
				maxReachedThere = true;
			    } else {
		    	        actualEndTime.add(Calendar.MINUTE, minutes);
			    }
			} else {
			    iterationRequired = false;
			}			
			// The day is read before each step, so the end can stop at the first slot of the next
			// day, such as 00:00, before this check sees the change.
			if (initialEndDay != thisCalDay) {
			    maxReachedThere = true;
			}		
		    }
		}
	        if (_logger.isLoggable(Level.FINEST)) {
		    _logger.finest("Acutal Start Time = "+
			actualStartTime.toString());
		    _logger.finest("Acutal End Time = "+
			actualEndTime.toString());	
		}
	    }
	    // New bounds are copied back only when they differ, leaving dayStart and dayEnd as they
	    // were otherwise.
	    if (!dayStart.equals(actualStartTime))
	        dayStart = (DateTime)actualStartTime.clone();
	    if (!dayEnd.equals(actualEndTime))
	        dayEnd = (DateTime)actualEndTime.clone();
	} catch (OperationNotSupportedException ex) {
	    if (_logger.isLoggable(Level.SEVERE))
	        _logger.severe("(OperationNotSupportedException: "+
		    "Unable to get ICalendar object: "+ex);
	    throw new ModelControlException();
	} catch (CalendarComponentException ex1) {
	    if (_logger.isLoggable(Level.SEVERE))
	        _logger.severe("CalendarComponentException: "+
		    "Unable to get ICalendar object: "+ex1);
	    throw new ModelControlException();
	}
    }

    static Class classForName(String paramString) {
        try {
            // A missing class is rethrown as NoClassDefFoundError with the same message, so a
            // failed lookup surfaces as an Error.
            return Class.forName(paramString);
        } catch (ClassNotFoundException exception) {
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }
    
}
