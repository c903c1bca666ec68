/*
 * Builds the year page of the calendar client. getDisplayURL reads the request parameters and
 * picks the normal, print, anonymous or error JSP, and beginDisplay then works from the fields
 * that call filled in. beginDisplay runs its steps in a fixed order, each using fields the
 * previous one set: calendar ids, time zone, context date, category, invitation flags, navigation
 * URLs, the twelve month mini calendars, and then the calendar base model run for the year
 * context. Finally the choices are written to page session so the next request can fall back on
 * them. A missing calendar, an out-of-range date or a failed model run stores an error flag in
 * page session and forwards again, so the next getDisplayURL picks an error page.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.comclient.calendar.CalendarException;
import com.sun.comclient.calendar.CalendarStoreException;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.OperationNotSupportedException;
import com.sun.comclient.calendar.socs.SOCSCalendar;
import com.sun.uwc.MasterHeadPageletView;
import com.sun.uwc.calclient.model.CalendarBaseModel;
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
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;
import com.sun.uwc.common.util.UWCUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * View bean for the year page. Its state is per instance: the fields filled by readUrlParameters
 * and initialize are read by the construct and set methods that beginDisplay calls in sequence.
 */
public class YearViewViewBean extends ViewBeanBase {

    public static final String CLASS_NAME = "YearViewViewBean";

    // All the child names of this view bean
    public static final String CHILD_ERROR_PLUGIN				= "errorPlugin";
    public static final String CHILD_FULL_PAGE_ERROR_PLUGIN		= "FullPageErrorPlugin";
    public static final String CHILD_MASTER_HEAD				= "MasterHead";
    public static final String CHILD_APPLN_BAR					= "ApplnBar";
    public static final String CHILD_CC_TOOL_BAR				= "CalToolBar";
    public static final String CHILD_CC_QUICK_NAV_BAR			= "CalQuickNavBar";
    public static final String CHILD_QUICK_ADD					= "QuickAdd";
    public static final String CHILD_CC_SEARCH_BAR				= "CalSearchBar";
    public static final String CHILD_STATICTEXT_ANON_ACCESS_URL	= "anonUrl";
    
    public static final String PAGE_NAME = "YearView";
	
    /**
     * Child names for the twelve month mini calendars. setMiniCalInfo pairs index i with
     * UWCConstants.monthNames[i] and compares i with contextDate.getMonth(), so the order here
     * must match both.
     */
    public static final String[] CHILD_CC_MINICAL_MONTHS = new String[] {
        "MiniCalJan",
        "MiniCalFeb",
        "MiniCalMar",
        "MiniCalApr",
        "MiniCalMay",
        "MiniCalJun",
        "MiniCalJul",
        "MiniCalAug",
        "MiniCalSep",
        "MiniCalOct",
        "MiniCalNov",
        "MiniCalDec"
    };
    
	// All URL constants
    public static final String DEFAULT_DISPLAY_URL		= "/uwc/calclient/yearview.jsp";
    /**
     * JSP targets that getDisplayURL chooses between, alongside DEFAULT_DISPLAY_URL.
     */
    public static final String YEAR_VIEW_ERROR_URL		= "/uwc/calclient/yearviewError.jsp";
    public static final String YEAR_VIEW_PRINT_URL		= "/uwc/calclient/yearviewPrint.jsp";
    public static final String YEAR_VIEW_ANON_URL		= "/uwc/calclient/yearviewAnon.jsp";
	public static final String YEAR_VIEW_ANON_ERROR_URL = "/uwc/calclient/yearviewAnonError.jsp";

    public static final String CHILD_CALID							= "calid";
    /**
     * Static text children whose values beginDisplay fills for the JSP: the selected calendar id
     * string, calendar type, category and start date.
     */
    public static final String CHILD_STATICTEXT_SELECTED_CALID		= "contextCalId";
    public static final String CHILD_STATICTEXT_SELECTED_CALTYPE	= "calType";
    public static final String CHILD_STATICTEXT_SELECTED_CATEGORY	= "category";
    public static final String CHILD_STATICTEXT_SELECTED_VIEW_CTX	= "viewCtx";
    public static final String CHILD_STATICTEXT_SELECTED_START_DATE	= "startDate";

    /**
     * Relative view prefixes ending in "?", so the query string built in constructURLs can be
     * appended directly.
     */
    public static final String MONTH_VIEW	= "../calclient/MonthView?";
    public static final String DAY_VIEW		= "../calclient/DayView?";
    public static final String WEEK_VIEW	= "../calclient/WeekView?";
    public static final String YEAR_VIEW	= "../calclient/YearView?";

    private UserPreferencesModel			_userPrefsObj			= null;
    private CalUserPreferencesModel			_calUserPrefsObj		= null;
    private UWCPreferences					_uwcResBundleObj		= null;
    /**
     * Cached by initialize on first use and reused on later display passes of this bean.
     */
    private RequestContext					_reqCtx					= null;
    private CalendarBaseModel				_calBaseModelObj		= null;
    /**
     * Calendar ids being shown, rebuilt by constructCalIdList on each beginDisplay. A group lookup
     * can replace the list object, not just its contents.
     */
    private ArrayList						_calidList				= null;
    /**
     * Time zone id chosen by constructTimeZone. It can stay null when no zone is found and no user
     * preferences model exists.
     */
    private String							_tz						= null;
    private String							_contextVal				= "week";
    /**
     * Ids of calendars the user owns, read in initialize and matched by setShouldShowInvitations.
     */
    private String[]						_ownedCalIds			= null;
    /**
     * First day of the week from the calendar preferences, passed to each mini calendar as its
     * week start.
     */
    private String							_firstDay				= null;
    private boolean							isInitialized			= false;

    private String _category			= null;
    private String _urlCalType		= null;
    private String _urlCategory		= null;
    /**
     * Takes one of "calid", "group" or "temporaryCalids" once constructCalIdList has produced a
     * non-empty list, and is written to page session as "caltype".
     */
    private String _calType			= null;
    /**
     * Raw request parameters, reset and re-read by readUrlParameters before each display.
     */
    private String _urlDate			= null;
    private String _defCalId			= null;
    private String _urlCtx			= null;

    /**
     * Navigation URLs built by constructURLs. They stay null if that method finds no calendars and
     * forwards to the error page.
     */
    private String _dayURL			= null;
    private String _weekURL			= null;
    private String _monthURL			= null;
    private String _yearURL			= null;
	private String _printViewURL		= null;
	
	private String _anonAccessUrl	= null;

    private DateTime currentDate = null;
    private String _urlCalId = null;
    /**
     * Set both in getDisplayURL and again in initialize from UWCUserHelper.isAnonymous.
     */
    private boolean _anon = false;
    private boolean _showInvitations = false;
    private boolean _showAnonAccessURL = false;
    /**
     * Only when this is true does constructTimeZone look up the time zone of a single selected
     * calendar.
     */
    private boolean _useCalendarTZ = false;
    /**
     * Both flags are read from "printable" and "errorCalView" by readUrlParameters, and they steer
     * getDisplayURL and beginDisplay.
     */
    private boolean _printView = false;
    private boolean _errorView = false;
    
    /**
     * Set by constructURLs when no calendar id is left. beginDisplay checks it both on entry and
     * right after constructURLs, and stops early when it is set.
     */
    private boolean _errorView_CalendarsNotAvailable = false;

	/**
	 * Separator used both to join several ids into one parameter or session value and to split
	 * such a value back into a list.
	 */
	private static final String CALID_DELIMITER	= ";";
	/**
	 * Category used when neither the URL nor the page session supplies one.
	 */
	private static final String DEFAULT_CATEGORY	= "All";
	private static int				DEFAULT_FIRST_DAY = 1;
	private static int				DEFAULT_LAST_DAY = 7;

	/**
	 * Date the year page is built around. constructDates sets it, and the URLs, mini calendars,
	 * model and page session all read it afterwards.
	 */
	private DateTime contextDate = null;

    // Cached child view classes, looked up on first registration
    static Class masterHeadPageletViewClass;
    static Class uwcErrorPageletViewClass;
    static Class fullPageErrorPageletViewClass;
    static Class calApplBarPageletViewClass;
    static Class calToolBarPageletViewClass;
    static Class calQuickNavigationPageletViewClass;
    static Class calQuickEventAddViewClass;
    static Class calSearchBarPageletViewClass;
    static Class staticTextFieldClass;
    static Class miniCalendarViewClass;

    private static Logger uwcLogger = null;
    static {
        // A single logger shared by all instances.
        uwcLogger = UWCLogger.getLogger("uwc.calclient.view");
    }

    public YearViewViewBean() {
        // Children are registered in the constructor so the framework can later ask createChild
        // for each of them by name.
        super(PAGE_NAME);
        uwcLogger.entering(CLASS_NAME, "YearViewViewBean()");
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);

        registerChildren();

        uwcLogger.exiting(CLASS_NAME, "YearViewViewBean()");
    }

    /**
     * Registers every child name with its view class. Each name registered here must also be
     * matched in createChild, which returns null for names it does not know. The static text and
     * mini calendar children share one cached Class each; the first registration loads it through
     * classForName.
     */
    protected void registerChildren() {
    	uwcLogger.entering(CLASS_NAME, "registerChildren()");
        registerChild(CHILD_MASTER_HEAD, masterHeadPageletViewClass != null ? masterHeadPageletViewClass : (masterHeadPageletViewClass = classForName("com.sun.uwc.MasterHeadPageletView")));
        registerChild(CHILD_ERROR_PLUGIN, uwcErrorPageletViewClass != null ? uwcErrorPageletViewClass : (uwcErrorPageletViewClass = classForName("com.sun.uwc.common.UWCErrorPageletView")));
        registerChild(CHILD_FULL_PAGE_ERROR_PLUGIN, fullPageErrorPageletViewClass != null ? fullPageErrorPageletViewClass : (fullPageErrorPageletViewClass = classForName("com.sun.uwc.common.FullPageErrorPageletView")));
        registerChild(CHILD_APPLN_BAR, calApplBarPageletViewClass != null ? calApplBarPageletViewClass : (calApplBarPageletViewClass = classForName("com.sun.uwc.calclient.CalApplBarPageletView")));
        registerChild(CHILD_CC_TOOL_BAR, calToolBarPageletViewClass != null ? calToolBarPageletViewClass : (calToolBarPageletViewClass = classForName("com.sun.uwc.calclient.CalToolBarPageletView")));
        registerChild(CHILD_CC_QUICK_NAV_BAR, calQuickNavigationPageletViewClass != null ? calQuickNavigationPageletViewClass : (calQuickNavigationPageletViewClass = classForName("com.sun.uwc.calclient.CalQuickNavigationPageletView")));
        registerChild(CHILD_QUICK_ADD, calQuickEventAddViewClass != null ? calQuickEventAddViewClass : (calQuickEventAddViewClass = classForName("com.sun.uwc.calclient.CalQuickEventAddView")));
        registerChild(CHILD_CC_SEARCH_BAR, calSearchBarPageletViewClass != null ? calSearchBarPageletViewClass : (calSearchBarPageletViewClass = classForName("com.sun.uwc.calclient.CalSearchBarPageletView")));
        registerChild(CHILD_STATICTEXT_SELECTED_CALID, staticTextFieldClass != null ? staticTextFieldClass : (staticTextFieldClass = classForName("com.meltatra.jato.view.html.StaticTextField")));
        registerChild(CHILD_STATICTEXT_SELECTED_CALTYPE, staticTextFieldClass != null ? staticTextFieldClass : (staticTextFieldClass = classForName("com.meltatra.jato.view.html.StaticTextField")));
        registerChild(CHILD_STATICTEXT_SELECTED_CATEGORY, staticTextFieldClass != null ? staticTextFieldClass : (staticTextFieldClass = classForName("com.meltatra.jato.view.html.StaticTextField")));
        
        registerChild(CHILD_CC_MINICAL_MONTHS[0], miniCalendarViewClass != null ? miniCalendarViewClass : ( miniCalendarViewClass = classForName("com.sun.uwc.common.MiniCalendarView")));
        registerChild(CHILD_CC_MINICAL_MONTHS[1], miniCalendarViewClass != null ? miniCalendarViewClass : ( miniCalendarViewClass = classForName("com.sun.uwc.common.MiniCalendarView")));
		registerChild(CHILD_CC_MINICAL_MONTHS[2], miniCalendarViewClass != null ? miniCalendarViewClass : ( miniCalendarViewClass = classForName("com.sun.uwc.common.MiniCalendarView")));
		registerChild(CHILD_CC_MINICAL_MONTHS[3], miniCalendarViewClass != null ? miniCalendarViewClass : ( miniCalendarViewClass = classForName("com.sun.uwc.common.MiniCalendarView")));
		registerChild(CHILD_CC_MINICAL_MONTHS[4], miniCalendarViewClass != null ? miniCalendarViewClass : ( miniCalendarViewClass = classForName("com.sun.uwc.common.MiniCalendarView")));
		registerChild(CHILD_CC_MINICAL_MONTHS[5], miniCalendarViewClass != null ? miniCalendarViewClass : ( miniCalendarViewClass = classForName("com.sun.uwc.common.MiniCalendarView")));
		registerChild(CHILD_CC_MINICAL_MONTHS[6], miniCalendarViewClass != null ? miniCalendarViewClass : ( miniCalendarViewClass = classForName("com.sun.uwc.common.MiniCalendarView")));
		registerChild(CHILD_CC_MINICAL_MONTHS[7], miniCalendarViewClass != null ? miniCalendarViewClass : ( miniCalendarViewClass = classForName("com.sun.uwc.common.MiniCalendarView")));
		registerChild(CHILD_CC_MINICAL_MONTHS[8], miniCalendarViewClass != null ? miniCalendarViewClass : ( miniCalendarViewClass = classForName("com.sun.uwc.common.MiniCalendarView")));
		registerChild(CHILD_CC_MINICAL_MONTHS[9], miniCalendarViewClass != null ? miniCalendarViewClass : ( miniCalendarViewClass = classForName("com.sun.uwc.common.MiniCalendarView")));
		registerChild(CHILD_CC_MINICAL_MONTHS[10], miniCalendarViewClass != null ? miniCalendarViewClass : ( miniCalendarViewClass = classForName("com.sun.uwc.common.MiniCalendarView")));
		registerChild(CHILD_CC_MINICAL_MONTHS[11], miniCalendarViewClass != null ? miniCalendarViewClass : ( miniCalendarViewClass = classForName("com.sun.uwc.common.MiniCalendarView")));

        registerChild(CHILD_STATICTEXT_SELECTED_START_DATE, staticTextFieldClass != null ? staticTextFieldClass : (staticTextFieldClass = classForName("com.meltatra.jato.view.html.StaticTextField")));
        registerChild(CHILD_STATICTEXT_ANON_ACCESS_URL, staticTextFieldClass != null ? staticTextFieldClass : (staticTextFieldClass = classForName("com.meltatra.jato.view.html.StaticTextField")));

    	uwcLogger.exiting(CLASS_NAME, "registerChildren()");
    }

    /**
     * Creates a new child view for a registered name by a chain of exact string matches. The quick
     * navigation bar is created with its category fields hidden, and all twelve mini calendars are
     * built the same way. Any unknown name yields null.
     */
    protected View createChild(String childName) {
    	uwcLogger.entering(CLASS_NAME, "createChild()");
        uwcLogger.info(CLASS_NAME + "createChild( " + childName + " )");

		if (childName.equals(CHILD_MASTER_HEAD)) {
			return new MasterHeadPageletView(this, childName);
		}

        if(childName.equals(CHILD_ERROR_PLUGIN)) {
            return new UWCErrorPageletView(this, childName);
		}

        if(childName.equals(CHILD_FULL_PAGE_ERROR_PLUGIN)) {
            return new FullPageErrorPageletView(this, CHILD_FULL_PAGE_ERROR_PLUGIN);
		}
		
        if(childName.equals(CHILD_APPLN_BAR)) {
            return new CalApplBarPageletView(this, childName);
		}

        if(childName.equals(CHILD_CC_TOOL_BAR)) {
            return new CalToolBarPageletView(this, childName);
		}

        if(childName.equals(CHILD_CC_QUICK_NAV_BAR)) {
            CalQuickNavigationPageletView calquickNavView = new CalQuickNavigationPageletView(this, childName);
            calquickNavView.showCategoryFields(false);
            return calquickNavView;
		}

        if(childName.equals(CHILD_QUICK_ADD)) {
            return new CalQuickEventAddView(this, childName);
		}

        if(childName.equals(CHILD_CC_SEARCH_BAR)) {
            return new CalSearchBarPageletView(this, childName);
		}

		if (childName.equals(CHILD_STATICTEXT_SELECTED_CATEGORY)) {
			return new StaticTextField(this, childName, "");
		}
		
        if(childName.equals(CHILD_STATICTEXT_SELECTED_CALID)) {
            return new StaticTextField(this, childName, "");
		}
        if(childName.equals(CHILD_STATICTEXT_SELECTED_CALTYPE)) {
            return new StaticTextField(this, childName, "");
		}
        if(childName.equals(CHILD_CC_MINICAL_MONTHS[0])) {
            return new MiniCalendarView(this, childName, true);
		}
        if(childName.equals(CHILD_CC_MINICAL_MONTHS[1])) {
            return new MiniCalendarView(this, childName, true);
		}
        if(childName.equals(CHILD_CC_MINICAL_MONTHS[2])) {
            return new MiniCalendarView(this, childName, true);
		}
        if(childName.equals(CHILD_CC_MINICAL_MONTHS[3])) {
            return new MiniCalendarView(this, childName, true);
		}
        if(childName.equals(CHILD_CC_MINICAL_MONTHS[4])) {
            return new MiniCalendarView(this, childName, true);
		}
        if(childName.equals(CHILD_CC_MINICAL_MONTHS[5])) {
            return new MiniCalendarView(this, childName, true);
		}
        if(childName.equals(CHILD_CC_MINICAL_MONTHS[6])) {
            return new MiniCalendarView(this, childName, true);
		}
        if(childName.equals(CHILD_CC_MINICAL_MONTHS[7])) {
            return new MiniCalendarView(this, childName, true);
		}
        if(childName.equals(CHILD_CC_MINICAL_MONTHS[8])) {
            return new MiniCalendarView(this, childName, true);
		}
        if(childName.equals(CHILD_CC_MINICAL_MONTHS[9])) {
            return new MiniCalendarView(this, childName, true);
		}
        if(childName.equals(CHILD_CC_MINICAL_MONTHS[10])) {
            return new MiniCalendarView(this, childName, true);
		}
        if(childName.equals(CHILD_CC_MINICAL_MONTHS[11])) {
            return new MiniCalendarView(this, childName, true);
		}
		
		if (childName.equals(CHILD_STATICTEXT_SELECTED_START_DATE)) {
			return new StaticTextField(this, childName, "");
		}
		if (childName.equals(CHILD_STATICTEXT_ANON_ACCESS_URL)) {
			return new StaticTextField(this, childName, "");
		}
		
		return null;
	}

    /**
     * Only delegates to the framework mapping and adds entry and exit logging.
     */
    public void mapRequestParameters(HttpServletRequest req) throws ModelControlException {
    	uwcLogger.entering(CLASS_NAME, "mapRequestParameters()");
		super.mapRequestParameters(req);
       	uwcLogger.exiting(CLASS_NAME, "mapRequestParameters()");
    }

    /**
     * Returns the list field itself, not a copy, as constructCalIdList last left it. The result is
     * null before the first beginDisplay has run.
     */
    public ArrayList getCalIds() {
    	uwcLogger.entering(CLASS_NAME, "getCalIds()");
    	uwcLogger.exiting(CLASS_NAME, "getCalIds()");
    	return _calidList;

    }

    /**
     * Set in initialize from UWCUtils.getDefaultCalendar, so it is null until a display pass has
     * started.
     */
    public String getDefaultCalId() {
    	return _defCalId;
    }


    public boolean isAnonymous() {
    	uwcLogger.entering(CLASS_NAME, "isAnonymous()");
    	uwcLogger.exiting(CLASS_NAME, "isAnonymous()");
		return _anon;
	}

    /**
     * Drives the whole page build. The order matters: the calendar list feeds the time zone, the
     * time zone feeds date parsing, and the date and list feed the URLs and mini calendars. Only
     * when no error path has returned does the model run and the page session get updated.
     */
    public void beginDisplay(DisplayEvent event) throws ModelControlException {
        uwcLogger.entering(CLASS_NAME, "beginDisplay()");
        super.beginDisplay(event);
		
		// When an earlier constructURLs on this bean found no calendars and forwarded to the error
		// page, the flag is still set, so this pass returns at once without rebuilding anything.
		if (_errorView_CalendarsNotAvailable) {
			uwcLogger.finest("It is Error Cal View: Calendars Not Available. Skipping calendar contexts executions....");
			uwcLogger.exiting(CLASS_NAME, "beginDisplay()");
			return;
		}
        
		initialize();
		constructCalIdList();
		
		// A group is shown by its group id from page session, not by its expanded members. Other
		// types show their ids joined with ";".
		if ((_calType != null) && (_calType.equals("group"))) {
			setStaticTextChild(CHILD_STATICTEXT_SELECTED_CALID, (String) getPageSessionAttribute("calid"));
		} else if ((_calidList != null) && (_calidList.size() > 0)) {
			setStaticTextChild(CHILD_STATICTEXT_SELECTED_CALID, 
					UWCUtils.getDelimiterSeperatedString(
						UWCUtils.getStringArray(_calidList.toArray()), CALID_DELIMITER));
		}

		// Runs before constructDates because the date is parsed and created in the zone held in
		// _tz.
		constructTimeZone();
        constructDates();
        
		// On the first pass _category is null, so constructCategory resolves it. A later pass on
		// the same bean keeps the category already found.
		if ((_category != null) && (_category.length() > 0)) {
			uwcLogger.info("Category is : " + _category);
		} else {
			constructCategory();
		}
		
        setStaticTextChild(CHILD_STATICTEXT_SELECTED_CATEGORY, _category);
        setStaticTextChild(CHILD_STATICTEXT_SELECTED_CALTYPE, _calType);
		
		// Needs _calidList from constructCalIdList and _ownedCalIds from initialize, so it must
		// come after both.
		setShouldShowInvitations();

        // Builds the URLs that the toolbar and mini calendars receive below. If no calendar ids
        // exist it forwards to the error page and sets the flag checked next.
        constructURLs();
		if (_errorView_CalendarsNotAvailable) {
			uwcLogger.exiting(CLASS_NAME, "beginDisplay()");
			return;
		}
			
		CalToolBarPageletView calToolBarPageletView = (CalToolBarPageletView)getChild(CHILD_CC_TOOL_BAR);
		// The print URL is null only when constructURLs did not finish, so this guard skips the
		// toolbar in that case.
		if ((calToolBarPageletView != null) && (_printViewURL != null)) {
			calToolBarPageletView.setPrintableUrl(_printViewURL);
		}
		
		CalQuickEventAddView quickEvAddView = (CalQuickEventAddView)getChild(CHILD_QUICK_ADD);
		if ((quickEvAddView != null) && (quickEvAddView != null)) {
			quickEvAddView.setTimeZone(_tz);
		}

		setMiniCalInfo();
	
		// The flag is true only when exactly one owned calendar is selected, so _calidList.get(0)
		// always exists here.
		if(_showAnonAccessURL) {
			uwcLogger.info("Need to obtain Anon Access URL");
			_anonAccessUrl = UWCUtils.getAnonAccessURL(getRequestContext(), (String)_calidList.get(0));
			setStaticTextChild(CHILD_STATICTEXT_ANON_ACCESS_URL, _anonAccessUrl);
		}

		setQuickNavigationInfo();

		setStaticTextChild(CHILD_STATICTEXT_SELECTED_START_DATE, contextDate.toISOString());
		
		// The error view still gets its toolbar, mini calendars and static texts, but it skips the
		// date check, the model run and the page session update.
		if (_errorView) {
			uwcLogger.finest("It is Error Cal View: Skipping calendar contexts executions....");
			uwcLogger.exiting(CLASS_NAME, "beginDisplay()");
			return;
		}
        
		// A context date outside the span UWCUtils accepts leads to the full-page error, and the
		// model is never run.
		if (!UWCUtils.checkDateSpan(contextDate)) {
			forwardToFullErrorPage(
				"uwc-calclient-error-FullPageError-DateOutOfBounds-summary",
				"uwc-calclient-error-FullPageError-DateOutOfBounds-subtitle",
				"uwc-calclient-error-FullPageError-DateOutOfBounds-description");

				uwcLogger.exiting(CLASS_NAME, "beginDisplay()");
				return;
		}
		
        // Clears any ids held from earlier use before adding the current list, so only the
        // calendars chosen now are queried.
        _calBaseModelObj.removeAllCalids();
		_calBaseModelObj.addCalid(_calidList);
		_calBaseModelObj.setContextDate(contextDate);
		uwcLogger.fine("execute CBM yearview context");
		
		CalendarExecutionModelContext excModelEvent = new CalendarExecutionModelContext(CalendarExecutionModelContext.YEARVIEW_CONTEXT);

		// raise an event on model to execute
		try {
			_calBaseModelObj.execute(excModelEvent);
			_calBaseModelObj.retrieve(excModelEvent);
		} catch (Exception e) {
			uwcLogger.warning("Failed to obtain data for YEAR_VIEW from CBM: "+ e.getMessage());
			forwardToFullErrorPage(
				"uwc-calclient-error-yearview-FullPageError-CalendarNotAvailable-summary",
				"uwc-calclient-error-yearview-FullPageError-CalendarNotAvailable-subtitle",
				"uwc-calclient-error-yearview-FullPageError-CalendarNotAvailable-description");
		}		

		//lets set some critical information in page session
		setPageSessionValues();
		
        uwcLogger.exiting(CLASS_NAME, "beginDisplay()");
    }

    /**
     * Display handler that returns the invitation flag computed by setShouldShowInvitations during
     * beginDisplay.
     */
    public boolean beginShowInvitationsDisplay(ChildDisplayEvent event) {
		uwcLogger.entering(CLASS_NAME, "beginShowInvitationsDisplay()");
		uwcLogger.exiting(CLASS_NAME, "beginShowInvitationsDisplay()");
		return _showInvitations;
	}
	
    /**
     * Display handler that returns the flag which also gates fetching the anonymous access URL in
     * beginDisplay.
     */
    public boolean beginShowAnonAccessURLDisplay(ChildDisplayEvent event) {
		uwcLogger.entering(CLASS_NAME, "beginShowAnonAccessURLDisplay()");
		uwcLogger.exiting(CLASS_NAME, "beginShowAnonAccessURLDisplay()");
		return _showAnonAccessURL;
	}

	
    /**
     * All fields are reset first so that values from an earlier request on this bean cannot leak
     * into this one. "printable" and "errorCalView" count as set only when equal to "true",
     * ignoring case.
     */
    private void readUrlParameters() {
        uwcLogger.entering(CLASS_NAME, "readUrlParameters()");
        HttpServletRequest req = getRequestContext().getRequest();
        _urlDate = null;
		_urlCalId = null;
		_urlCalType = null;
		_urlCategory = null;
		_urlCtx = null;
		_printView = false;
		_errorView = false;

        if (req != null) {
            _urlDate        = (req.getParameter("date"));
            _urlCalId       = (req.getParameter("calid"));
            _urlCalType     = (req.getParameter("caltype"));
			_urlCategory	= (req.getParameter("category"));
            _urlCtx         = (req.getParameter("viewctx"));
            String isPrintView = req.getParameter("printable");
            String isErrorView = req.getParameter("errorCalView");
            
            // If the isErrorView is NULL check in session..
            if(null == isErrorView) {
            	// The page session fallback is how forwardToFullErrorPage's "errorCalView" value
            	// reaches the next getDisplayURL when the request itself lacks the parameter.
            	isErrorView = (String)getPageSessionAttribute("errorCalView");
            }

            if (uwcLogger.isLoggable(Level.FINEST)) {	           
                uwcLogger.finest(" url params.. urlDate is " + _urlDate);
                uwcLogger.finest(" url params.. urlCalid is " + _urlCalId);
                uwcLogger.finest(" url params.. urlCalType is " + _urlCalType);
                uwcLogger.finest(" url params.. urlCalContext is " + _urlCtx);
				uwcLogger.finest(" url params.. urlCategory is " + _urlCategory);
                uwcLogger.finest(" url params.. isPrintView is " + isPrintView);
                uwcLogger.finest(" url params.. isErrorView is " + isErrorView);
            }
			if ((isPrintView != null) && (isPrintView.equalsIgnoreCase("true"))) {
				_printView = true;
			} else {
				_printView = false;
			}

			if ((isErrorView != null) && (isErrorView.equalsIgnoreCase("true"))) {
				_errorView = true;
			} else {
				_errorView = false;
			}
        }
    	uwcLogger.exiting(CLASS_NAME, "readUrlParameters()");
    }


	/**
	 * Writes a value into a named static text child; a null or empty value becomes "". A null or
	 * empty child name does nothing. The child must be a StaticTextField, because the result is
	 * cast without a check.
	 */
	private void setStaticTextChild(String childName, String Value) {
    	uwcLogger.entering(CLASS_NAME, "setStaticTextChild()");
		if ((childName != null) && (childName.length() > 0)) {
			StaticTextField chlTxt = (StaticTextField)getChild(childName);

			if ((Value != null) && (Value.length() > 0)) {
				chlTxt.setValue(Value);
			} else {
				chlTxt.setValue("");
			}
		}
    	uwcLogger.exiting(CLASS_NAME, "setStaticTextChild()");
	}
	
	/**
	 * Stores the error flag and three message keys in page session, then re-dispatches this bean
	 * with forwardTo. The following getDisplayURL finds "errorCalView" through the session
	 * fallback in readUrlParameters and picks an error JSP. Callers return right after calling
	 * this.
	 */
	private void forwardToFullErrorPage(String summary, String subTitle, String description){
		uwcLogger.entering(CLASS_NAME, "forwardToFullErrorPage()");
		if(uwcLogger.isLoggable(Level.FINEST)) {
			uwcLogger.finest("Year View: UWC_FULL_PAGE_ERROR_SUMMARY: " + summary);
			uwcLogger.finest("year View: UWC_FULL_PAGE_ERROR_SUB_TITLE: " + subTitle);
			uwcLogger.finest("Year View: UWC_FULL_PAGE_ERROR_DESCRIPTION: " + description); 
		}
		setPageSessionAttribute("errorCalView", "true");
        setPageSessionAttribute("UWCFullPageErrorSummary", summary);
        setPageSessionAttribute("UWCFullPageErrorSubTitle", subTitle);
        setPageSessionAttribute("UWCFullPageErrorDescription", description);
        // forward
        forwardTo();
		uwcLogger.exiting(CLASS_NAME, "forwardToFullErrorPage()");
	}
    // Method to Redirect to the proper page based on anon or not
    public String getDisplayURL() {
        // Precedence is error, then print, then anonymous, then normal. For example,
        // printable=true together with errorCalView=true gives the error page, and an anonymous
        // user asking for print gets YEAR_VIEW_PRINT_URL, not the anonymous page.
        uwcLogger.entering(CLASS_NAME, "getDisplayURL()");

        readUrlParameters();
        String returnUrl = null;

	    _anon = UWCUserHelper.isAnonymous(getRequestContext());
	
	if (_errorView) {
		if (_anon) {
			uwcLogger.info(" Anonymous Error View Requested!");
			returnUrl = YEAR_VIEW_ANON_ERROR_URL;
		} else {
			uwcLogger.info(" Error View Requested!");
			returnUrl = YEAR_VIEW_ERROR_URL;
		}
	} else if (_printView) {
		uwcLogger.info("Print View Requested!");
		returnUrl = YEAR_VIEW_PRINT_URL;
	} else if (_anon) {
            uwcLogger.info("Displaying Anon View");
            returnUrl = YEAR_VIEW_ANON_URL;
        } else {
            uwcLogger.info("Displaying Normal View");
            returnUrl = DEFAULT_DISPLAY_URL;
        }

        uwcLogger.exiting(CLASS_NAME, "getDisplayURL()");
        return returnUrl;

    }

    /**
     * Loads per-request helpers: the anonymous flag, default calendar, user and calendar
     * preference models, the calendar base model and the owned calendar ids. Preference models are
     * initialized lazily, and a failed initialization is only logged, so later steps must cope
     * with partly filled preferences.
     */
    private void initialize() {
    	uwcLogger.entering(CLASS_NAME, "initialize");

        if(_reqCtx == null) {
            _reqCtx = getRequestContext();
        }

        if (_reqCtx ==  null) {
            uwcLogger.fine("requestContext is null...");
        }

		_anon = UWCUserHelper.isAnonymous(_reqCtx);
		_defCalId = UWCUtils.getDefaultCalendar(_reqCtx);

		uwcLogger.info("User's Default Calendar: " + _defCalId);

        //Initialize the User Preferences Object
        _userPrefsObj = UWCUserHelper.getUserPrefModel(_reqCtx);
        if (_userPrefsObj != null) {
            // A model that already reports itself initialized is not initialized again, so this
            // cost is paid once per model.
            if (!_userPrefsObj.getInitialized()) {
                try {
                    _userPrefsObj.initializeCommonPreferences();
                } catch (UWCException e) {
                    uwcLogger.warning("Failed to Initialize Global options!");
                }
            }
        }


        _calUserPrefsObj = UWCUserHelper.getCalUserPrefModel(_reqCtx);
        if (_calUserPrefsObj != null) {
            if (!_calUserPrefsObj.getInitialized()) {
                try {
                    _calUserPrefsObj.initializeCalendarPreferences();
                } catch (UWCException e) {
                    uwcLogger.warning("Failed to Initialize Calendar Preferences!");
                }
            }
        }

        // Fetched once and kept for later display passes of this bean.
        if (_calBaseModelObj == null) {
            _calBaseModelObj = UWCUserHelper.getCalendarBaseModel(_reqCtx);
        }

 		if (_calUserPrefsObj != null) {
 			_firstDay = _calUserPrefsObj.getFirstDay();
 		}
		_ownedCalIds = UWCUserHelper.getOwnedCalIDs(_reqCtx);
    }


    // Method to Construct the Calidlist.
    // Try to get the Calid from urlParams and if not use from PageSessionAttribute
    // if not from Pagesession attribute then use from default Calendar(Calid) of the user
    // Also set the attributes into the pagesession
    private void constructCalIdList() {
        // For a URL calid the caltype decides the expansion. "group" is replaced by the group's
        // members, "temporaryCalids" is split on ";" (for example "a;b" gives [a, b]), and "calid"
        // or a missing type adds the id as is. An unknown caltype adds nothing and falls through
        // to the default calendar below.
        uwcLogger.entering(CLASS_NAME, "constructCalIdList()");
		String tmpCalType = null;

        if (_calidList == null) {
            _calidList = new ArrayList();
        }

        // Cleared so that ids from an earlier pass on this bean do not accumulate.
        _calidList.clear();

		if ((_urlCalId != null) && (_urlCalId.length() > 0)) {
			uwcLogger.info("CalID in URL: " + _urlCalId);

			if ((_urlCalType != null) && (_urlCalType.length() > 0)) {
				
				if (_urlCalType.equalsIgnoreCase("group")) {
					
					uwcLogger.info("CalID in URL is a Calendar Group");
					// Replaces the list object with the group's members. This result may be null
					// or empty, which the fallback below handles.
					_calidList = UWCUserHelper.getCalidsFromCalGroup(_calUserPrefsObj, _urlCalId);
					
					_calType = "group";
				} else if (_urlCalType.equalsIgnoreCase("temporaryCalids")) {

					uwcLogger.info("CalID in URL is  Temporary CalID");
					String[] tempCalids = UWCUtils.parseDelimiterSeperatedString(_urlCalId, CALID_DELIMITER);
					if ((tempCalids != null) && (tempCalids.length > 0)) {
						for (int i = 0; i < tempCalids.length; i++) {
							_calidList.add(tempCalids[i]);
						}
						_calType = "temporaryCalids";
					}
				} else if ((_urlCalType.equalsIgnoreCase("calid"))) {
					uwcLogger.info("CalID in URL is a normal CalID");
					_calidList.add(_urlCalId);
					_urlCalType = "calid";
					_calType = "calid";
				}
			} else {
				uwcLogger.info("CalID in URL is a normal CalID");
				_calidList.add(_urlCalId);
				
				_urlCalType = "calid";
	        	_calType = "calid";
			}
			// The URL values are saved even when the type is unknown. The fallback below then
			// overwrites "calid" and "caltype" if the list came out empty.
			setPageSessionAttribute("calid", _urlCalId);
			setPageSessionAttribute("caltype", _urlCalType);
		} else {
			String pageSesCal =  (String)getPageSessionAttribute("calid");
			tmpCalType = (String)getPageSessionAttribute("caltype");

			uwcLogger.info("CalID in PageSession: " + pageSesCal);
			if ((pageSesCal != null) && (pageSesCal.length() > 0)) {
				uwcLogger.info("PageSessionCalID: "+ pageSesCal);
				if ((tmpCalType != null) && (tmpCalType.equals("group"))) {
					uwcLogger.info("Selected Calendar Is of type Group");
					_calidList = UWCUserHelper.getCalidsFromCalGroup(_calUserPrefsObj, pageSesCal);
					_calType = "group";
				} else if ((tmpCalType != null) && (tmpCalType.equals("temporaryCalids"))) {
					uwcLogger.info("CalID in PageSession is  Temporary CalID");
					
					String[] tempCalids = UWCUtils.parseDelimiterSeperatedString(pageSesCal, CALID_DELIMITER);
					if ((tempCalids != null) && (tempCalids.length > 0)) {
						for (int i = 0; i < tempCalids.length; i++) {
							_calidList.add(tempCalids[i]);
						}
						_calType = "temporaryCalids";
					}
				} else {
					uwcLogger.info("CalID in PageSession is  Normal CalID");
					_calType = "calid";
					_calidList.add(pageSesCal);
				}
			}
		}
		// Covers a null group lookup, an empty split, an unknown type and having nothing in URL or
		// session. If _defCalId is also null, the list stays empty and constructURLs later
		// forwards to the calendars-not-available error.
		if ((_calidList == null) || (_calidList.size() <= 0)) {
			uwcLogger.info("No CalID info in either URL or PageSession. So, using Default Calendar of the user: "+ _defCalId );
			if (_calidList == null) {
				_calidList = new ArrayList();
			}
			
			if (_defCalId != null) {
				_calidList.add(_defCalId);
			}
	
			_calType = "calid";
			setPageSessionAttribute("calid", _defCalId);
	        setPageSessionAttribute("caltype", "calid");
		} else {
			uwcLogger.info("CalID info is set");
		}

		
        uwcLogger.exiting(CLASS_NAME, "constructCalIdList()");
    }

	/**
	 * Picks the zone in this order: the single selected calendar's own zone (only when
	 * _useCalendarTZ is set), otherwise the anonymous user's zone, otherwise the user preference,
	 * otherwise the JVM default. With no zone found and no preferences model, _tz is left
	 * unchanged.
	 */
	private void constructTimeZone() {
        uwcLogger.entering(CLASS_NAME, "constructTimeZone()");
		TimeZone tz = null;
		
        // if this is an anonymous user, use the anonymous user's timezone.
        // else get the timezone from user prefs model.
        // if not set, use default timezone.
        if (_anon) {
			String anonTZID = UWCUserHelper.getAnonymousTZID(_reqCtx);
			if ((anonTZID != null) && (anonTZID.trim().length() > 0)) {
				tz = TimeZone.getTimeZone(anonTZID);
			}
        }
        
		// Only a single plain calid qualifies, because a group or temporary list has no one
		// calendar whose zone could apply. A zone found here overrides the anonymous zone set
		// above.
		if ((_calidList.size() == 1) && (_calType.equals("calid")) 
			&& (_useCalendarTZ)) {
			try {
				if (_anon == false) {
					// A signed-in user's calendar is opened through the calendar store. For an
					// anonymous user, the calendar's properties are read from the WCAP host and
					// port instead, and their "TZID" entry is used.
					tz = UWCUserHelper.getCalStore(getRequestContext(), true).openCalendar((String)_calidList.get(0)).getTimeZone();
				} else {
					Properties iCalProps = new Properties();
					Properties tmpProps = 
							SOCSCalendar.getCalProps( (String) _calidList.get(0), UWCApplicationHelper.getWCAPHost(), UWCApplicationHelper.getWCAPPort(), iCalProps );
					if (tmpProps != null) {
						String tmpZone = tmpProps.getProperty("TZID");
						if (tmpZone != null) {
							tz = TimeZone.getTimeZone(tmpZone);
						}	
					}
				}
			} catch (OperationNotSupportedException e) {
				uwcLogger.warning("Could not obtain TimeZone for calendar: "+(String)_calidList.get(0));
			} catch (CalendarException ce) {
				uwcLogger.warning("Could not obtain TimeZone for calendar: "+(String)_calidList.get(0) + " : " + ce.getMessage());
			}catch (UWCException uwcExp) {
                uwcLogger.warning("Could not obtain CalStore object : "+uwcExp.getMessage());
            }catch (CalendarStoreException calStExp) {
                uwcLogger.warning("Could not open Calendar : "+(String)_calidList.get(0) + " : " + calStExp.getMessage());
            }
		}

		if (tz != null ) {
			_tz = tz.getID();
		}
        else {
             if (_userPrefsObj != null) {
                 _tz = _userPrefsObj.getTimeZone();
                 // An empty preference counts as unset, so the JVM default zone is used.
                 if ((_tz == null) || (_tz.length() <= 0)) {
                     _tz = TimeZone.getDefault().getID();
                 }
             }
        }

        uwcLogger.exiting(CLASS_NAME, "constructTimeZone()");
	}

    /*Construct the Date Object based on the date from URL/Pagesession.
		The following order is followed to form the date
		1. obtain date from url param
		2. obtain date from pagesession
		3. obtain current date
	 */

	private void constructDates() {
        uwcLogger.entering(CLASS_NAME, "constructDates()");
		String tmpDt = null;
		TimeZone tseZone = null;
		
		if (_tz != null) {
			tseZone = TimeZone.getTimeZone(_tz);
		}
		if ((_urlDate != null) && (_urlDate.length() > 0)) {
			uwcLogger.info("Using Date from URL : "+_urlDate);
			tmpDt = _urlDate;
		} else {
			tmpDt = (String) getPageSessionAttribute("date");
			uwcLogger.info("Date from Page Session: "+tmpDt);
		}
		
		if ((tmpDt != null) && (tmpDt.length() > 0)) {
			if( tseZone != null ){
				try {
					contextDate = new DateTime(tmpDt, tseZone );
				} catch (ParseException ParseExc) {
					uwcLogger.info("Could not use UTC date string!");
					contextDate = new DateTime(tseZone);
				}
			} else {
				try {
					contextDate = new DateTime(tmpDt);
				} catch (ParseException ParseExc) {
					uwcLogger.info("Could not use UTC date string!");
					contextDate = new DateTime();
				}
			}
		} else {
			uwcLogger.info("Could not get Date in URL or PageSession");
			
			if( tseZone != null ){
				contextDate = new DateTime(tseZone);
			} else {
				contextDate = new DateTime();
			}
		}
        uwcLogger.fine("context date is" + contextDate.toISO8601());
        uwcLogger.exiting(CLASS_NAME, "constructDates()");
	}
	
	/**
	 * A category from the URL wins and is saved to page session at once. Otherwise the session
	 * value is used, and failing both, "All".
	 */
	private void constructCategory() {
		uwcLogger.entering(CLASS_NAME, "constructCategory()");
		if ((_urlCategory != null) && (_urlCategory.length() > 0)) {
			_category = _urlCategory;
			setPageSessionAttribute("category", _category);
		} else {
			String tmpCat = (String)getPageSessionAttribute("category");
			if ((tmpCat != null) && (tmpCat.length() > 0)) {
				_category = tmpCat;
			} else {
				//default to "All"
				_category = DEFAULT_CATEGORY;
			}
		}
		uwcLogger.exiting(CLASS_NAME, "constructCategory()");
	}

	/**
	 * With several ids, or none, invitations show only if every id is in the owned list, and the
	 * anonymous access URL never shows. For example, ids [a, b] with owned [a] stop at b, giving
	 * false. An empty list skips the loop and leaves allIsOwned true. With one id, an owned match
	 * turns on both flags.
	 */
	private void setShouldShowInvitations() {
    	uwcLogger.entering(CLASS_NAME, "setShouldShowInvitations()");
	
		_showInvitations = false;
		_showAnonAccessURL = false;
		
		uwcLogger.info("Number of Calids under consideration: "+_calidList.size());
		
		if (_calidList.size() != 1) {
			_showAnonAccessURL = false;
			boolean allIsOwned = true;
			for (int i = 0; i < _calidList.size(); i++) {
				boolean idIsOwned = false;

				String tmpCalid = (String)_calidList.get(i);
				if (allIsOwned) {
					if (_ownedCalIds != null) {
						for (int j=0; j < _ownedCalIds.length; j++) {
							if (tmpCalid.equals(_ownedCalIds[j])) {
								idIsOwned = true;
								break;
							}
						}
					}
		
					if (idIsOwned == false) {
						allIsOwned = false;
						break;
					}
				}
			}
			
			if (allIsOwned) {
				_showInvitations = true;
			}	
		} else {
			// This branch has exactly one id, so get(0) is within range.
			String tmpCalid = (String)_calidList.get(0);
			if ((_ownedCalIds != null) && (_ownedCalIds.length > 0)) {
				
				uwcLogger.info("Calid that is being used: "+tmpCalid);
				for (int i=0; i<_ownedCalIds.length; i++) {
					if (tmpCalid.equals(_ownedCalIds[i])) {
						uwcLogger.info("Calid belongs to owned calendars");
						_showInvitations = true;
						_showAnonAccessURL = true;
						break;
					}
				}
			}
			
			// A single calendar missing from the owned list can still show invitations if the
			// signed-in user is its owner. Anonymous users skip this check, and the anonymous
			// access URL stays off either way.
			if ((_showInvitations == false) && (!_anon)) {
				// Not there in the owned calendars, so lets try to check whether user is the owner
				String uid = UWCUserHelper.getUID(_reqCtx);
		
				if (uid != null) {
		
					UWCCalendar ucal = UWCUtils.getUWCCalendar(_reqCtx, tmpCalid, true, true, true);
					SOCSCalendar cal = null;
					if (ucal != null) {
						cal = (SOCSCalendar)ucal.getCalendar();	
					}

					boolean isOwner = false;
					if (cal != null) {
						// Any exception from the ownership check is treated as "not the owner".
						try {
							isOwner = cal.isUserTheOwner(uid, true);
						} catch (Exception e) {
							isOwner = false;
						}
					}
				
					if (isOwner) {
						_showInvitations = true;
					}
				}
			}
		}

	    uwcLogger.exiting(CLASS_NAME, "setShouldShowInvitations()");
    }
	
    // Method to construct the various URls at the beginning of the request
    private void constructURLs() {
        uwcLogger.entering(CLASS_NAME, "constructURLs()");

		// A group is linked by its group id from page session, several ids by their joined string,
		// and one id by itself. No ids at all sets the error flag and forwards to the error page,
		// leaving every URL null.
		String tmpCalId = "";
		String dateStr = contextDate.toISOString();

		if ((_calType != null) && (_calType.equals("group"))) {
			tmpCalId = (String) getPageSessionAttribute("calid");
		} else {
			if (_calidList.size() > 1) {
				tmpCalId = UWCUtils.getDelimiterSeperatedString(UWCUtils.getStringArray(_calidList.toArray()), CALID_DELIMITER);
			} else if (_calidList.size() < 1) {
				_errorView_CalendarsNotAvailable = true;
				forwardToFullErrorPage(
					"uwc-calclient-error-yearview-FullPageError-CalendarNotAvailable-summary",
					"uwc-calclient-error-yearview-FullPageError-CalendarNotAvailable-subtitle",
					"uwc-calclient-error-yearview-FullPageError-CalendarNotAvailable-description");
				return;
			} else {
				tmpCalId = (String)_calidList.get(0);
			}
		}
				
        // Every segment ends with "&" so that further parameters can be appended. For example,
        // calids a and b of type temporaryCalids with category All, not anonymous, give
        // "viewctx=year&calid=a%3Bb&caltype=temporaryCalids&category=All&".
        NonSyncStringBuffer urlStr = new NonSyncStringBuffer("");
        urlStr.append("viewctx" + "=" + "year" + "&");
        urlStr.append("calid" + "=" + encodeParam(tmpCalId) + "&");
        urlStr.append("caltype" + "=" + _calType + "&");
		urlStr.append("category" + "=" + encodeParam(_category) + "&");
        if (_anon) {
            urlStr.append("anon" + "=" + "true" + "&");
        }

		// Only the print URL carries the date, followed by printable=true. The day, week, month
		// and year URLs end with "&" and carry no date of their own.
		_printViewURL =  YEAR_VIEW + urlStr.toString() + "date" + "=" + dateStr + "&" + "printable" + "=" + "true";
		
        _dayURL = DAY_VIEW + urlStr.toString();
        _weekURL = WEEK_VIEW + urlStr.toString();
        _monthURL = MONTH_VIEW +urlStr.toString();
        _yearURL = YEAR_VIEW + urlStr.toString();
        
        uwcLogger.exiting(CLASS_NAME, "constructURLs()");
    }

    /**
     * A null value is encoded as the text "null", as it was appended before.
     */
    private static String encodeParam(String value) {
        // Encodes as UTF-8, so a joined id such as "a;b" becomes "a%3Bb". If the charset is
        // unavailable, the text is returned unencoded.
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return String.valueOf(value);
        }
    }

    // Method to setup the quick navigation View Time Zones
    private void setQuickNavigationInfo () {
    	// Passes the chosen zone to the quick navigation bar. The zone may be null when
    	// constructTimeZone found none.
    	uwcLogger.entering(CLASS_NAME, "setQuickNavigationInfo()");
		
		CalQuickNavigationPageletView qnView = (CalQuickNavigationPageletView)getChild(CHILD_CC_QUICK_NAV_BAR);
		if (qnView != null) {
			qnView.setTimeZone(_tz);
		}
    	
    
        uwcLogger.exiting(CLASS_NAME, "setQuickNavigationInfo()");

    }
	
	/**
	 * Sets up all twelve mini calendars for the context date's year. In print view they get the
	 * print context instead of links; otherwise they get the day, week and month URLs. The child
	 * at the same index as contextDate.getMonth() shows and selects the context day: a date on the
	 * 15th gives "15" there and "1" in every other month.
	 */
	private void setMiniCalInfo() {
		uwcLogger.entering(CLASS_NAME, "setMiniCalInfo()");
		MiniCalendarView mnCalView = null;
		int currMonth = contextDate.getMonth();
		DateTime dt = (DateTime)contextDate.clone();
		uwcLogger.fine("dayURL is " + _dayURL);
		uwcLogger.fine("weekURL is " + _weekURL);
		uwcLogger.fine("day is " + Integer.toString(contextDate.get(Calendar.DATE)));
		uwcLogger.fine("year is " + Integer.toString(contextDate.get(Calendar.YEAR)));
        for (int i = 0; i < 12; i++) {
			mnCalView = (MiniCalendarView)getChild(CHILD_CC_MINICAL_MONTHS[i]);
			
			if (!_printView) {
				mnCalView.setDayURL(_dayURL);
				mnCalView.setWeekURL(_weekURL);
				mnCalView.setMonthURL(_monthURL);
			} else {
				mnCalView.setPrintViewContext(true);
			}

			mnCalView.setMonth(UWCConstants.monthNames[i]);
			mnCalView.setYear(Integer.toString(contextDate.get(Calendar.YEAR)));
			mnCalView.setWeekStart(_firstDay);
			
			if (currMonth == i) {
				mnCalView.setDay(Integer.toString(contextDate.get(Calendar.DATE)));
				mnCalView.setSelectedDay(Integer.toString(contextDate.get(Calendar.DATE)));
			} else {
				mnCalView.setDay("1");
			}
		}
		
		uwcLogger.exiting(CLASS_NAME, "setMiniCalInfo()");
	}
    

	// Set Page Session values at last
	private void setPageSessionValues() {
		// Writes what the next request's constructCalIdList, constructDates and constructCategory
		// read back when the URL omits them. A group keeps its group id, several or zero ids are
		// stored joined with ";", and a single non-null id is stored alone. The date goes in as an
		// ISO string under "date".
		uwcLogger.entering(CLASS_NAME, "setPageSessionValues()");
        if (_calType != null && _calType.equals("group")) {
			setPageSessionAttribute("calid", (String) getPageSessionAttribute("calid"));
		} else if (_calidList.size() != 1) {
            setPageSessionAttribute("calid", UWCUtils.getDelimiterSeperatedString(
            UWCUtils.getStringArray(_calidList.toArray()), CALID_DELIMITER));
        } else if (_calidList.get(0) != null) {
            setPageSessionAttribute("calid", (String)_calidList.get(0));
        }
        
		setPageSessionAttribute("caltype", _calType);
		setPageSessionAttribute("date", contextDate.toISOString());
		setPageSessionAttribute("category", _category);
		setPageSessionAttribute("viewctx", "year");
		uwcLogger.exiting(CLASS_NAME, "setPageSessionValues()");
	}
    
	/**
	 * Turns a missing class into NoClassDefFoundError. That is an Error, so a missing child view
	 * class fails the bean's construction without a checked exception.
	 */
	static Class classForName(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

}
