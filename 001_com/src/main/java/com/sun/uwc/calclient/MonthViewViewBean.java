/*
 * Renders the calendar client's month page and handles its form posts. getDisplayURL reads the
 * request parameters into the _url* fields and picks the print, anonymous, error or normal
 * template; beginDisplay relies on those fields. On its first run beginDisplay loads the user's
 * preferences. It then resolves the calendar list, time zone, start date, category and navigation
 * URLs in a fixed order, because each step reads fields set by earlier ones, and loads the month's
 * events through the calendar base model. Values missing from the URL fall back to page session
 * attributes, and setPageSessionValues writes the resolved values back so later posts and error
 * forwards keep the same calendars, date and category. A submit either deletes an event through
 * the events model or re-forwards to this page; data-loading failures switch to a full-page error
 * view by setting errorCalView in the page session.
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
import com.sun.comclient.calendar.OperationNotSupportedException;
import com.sun.comclient.calendar.socs.SOCSCalendar;
import com.sun.uwc.MasterHeadPageletView;
import com.sun.uwc.calclient.model.CalendarBaseModel;
import com.sun.uwc.calclient.model.EventsModel;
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

import javax.servlet.http.HttpServletRequest;

/**
 * <code>MonthViewViewBean</code> is the ViewBean that drives the 
 * month view of the Calendar application 
 */

public class MonthViewViewBean extends ViewBeanBase
{
	/**
	 * Passed as the source class name to every entering/exiting/logging call in this bean.
	 */
	public static final String CLASS_NAME = "MonthViewViewBean";
	/**
	 * Both day-slot tile names are created as MonthDaySlotTileView in createChild; only the child
	 * name tells the two tiles apart.
	 */
	public static final String CHILD_MONTH_DAYSLOT_DAYNAME_TILE_VIEW = "dayNamesOfWeek";
	public static final String CHILD_MONTH_DAYSLOT_DAYNUM_TILE_VIEW = "dayNumOfMonth";
        public static final String CHILD_ERROR_PLUGIN = "errorPlugin";
	public static final String CHILD_MASTER_HEAD = "MasterHead";
	public static final String CHILD_APPLN_BAR = "ApplnBar";
	public static final String CHILD_CC_TOOL_BAR = "CalToolBar";
	public static final String CHILD_CC_EVENTS_SEARCH_BAR = "EventsSearchBar";
	public static final String CHILD_CC_MINICAL = "MiniCal";
	public static final String CHILD_TASKS_PANE = "TasksPane";
        public static final String CHILD_QUICK_NAVIGATION = "CalQuickNavigation";	
	public static final String CHILD_QUICK_ADD = "QuickAdd";
	public static final String PAGE_NAME = "MonthView";
	public static final String DEFAULT_DISPLAY_URL = "/uwc/calclient/monthview.jsp";
	public static final String MONTH_VIEW_PRINT_URL = "/uwc/calclient/monthviewPrint.jsp";
	public static final String MONTH_VIEW_ANON_URL = "/uwc/calclient/monthviewAnon.jsp";
	public static final String MONTH_VIEW_FULL_ERROR_URL = "/uwc/calclient/monthviewError.jsp";
	public static final String MONTH_VIEW_ANON_FULL_ERROR_URL = "/uwc/calclient/monthviewAnonError.jsp";

	// Child definitions for viewBean
	public static final String CHILD_STATICTEXT_SELECTED_START_DATE = "startDate";
	public static final String CHILD_STATICTEXT_SELECTED_CALID = "contextCalId";
	public static final String CHILD_STATICTEXT_SELECTED_CALTYPE = "calType";
	public static final String CHILD_STATICTEXT_SELECTED_CATEGORY = "category";
	public static final String CHILD_STATICTEXT_SELECTED_VIEW_CTX = "viewCtx";
	
	public static final String CHILD_STATICTEXT_PREV_MONTH_URL = "prevMonthUrl";
	public static final String CHILD_STATICTEXT_NEXT_MONTH_URL = "nextMonthUrl";
	public static final String CHILD_STATICTEXT_MONTH_DISPLAY = "monthDisplay";
	public static final String CHILD_STATICTEXT_TIMEZONE = "timezone";
	public static final String CHILD_STATICTEXT_ANON_ACCESS_URL = "anonUrl";
	
	public static final String CHILD_HIDDEN_ACTION = "action";
	public static final String CHILD_HIDDEN_CALID = "eventCalid";
	public static final String CHILD_HIDDEN_EVENTID= "eventUid";
	public static final String CHILD_HIDDEN_RID= "eventRid";
	public static final String CHILD_HIDDEN_MODIFIER= "modifier";
	public static final String CHILD_HIDDEN_ISRECURRING= "recurring";
	public static final String CHILD_BUTTON_MONTHVIEWSUBMIT = "MonthViewSubmit";

	/**
	 * Full-page error pagelet shown by the error templates once forwardToFullErrorPage has stored
	 * summary, subtitle and description keys in the page session.
	 */
	public static final String CHILD_FULL_PAGE_ERROR_PLUGIN = "FullPageErrorPlugin";

	/**
	 * Each view base ends in "?", so constructURLs can append its query string directly.
	 */
	public static final String MONTH_VIEW = "../calclient/MonthView?";
	public static final String DAY_VIEW = "../calclient/DayView?";
	public static final String WEEK_VIEW = "../calclient/WeekView?";

	/**
	 * Separator used both to join several calendar IDs into one session or URL value and to split
	 * a temporaryCalids value back into a list, e.g. "a;b" into [a, b].
	 */
	private static final String CALID_DELIMITER = ";";
        /**
         * A category of "All" (compared ignoring case) means no category filter is applied to the
         * base model in beginDisplay.
         */
        private static final String DEFAULT_CATEGORY = "All";

        private static Logger uwcLogger = UWCLogger.getLogger("uwc.calclient.view");	
	
	// Private Variables
	private UserPreferencesModel _userPrefsObj = null;
	private CalUserPreferencesModel _calUserPrefsObj = null;
	private UWCPreferences _uwcResBundleObj = null;
	private CalendarBaseModel 	_calendarBaseModelObject = null;
	private EventsModel _eventsModelObj = null;

	private RequestContext		_reqCtx = null;
	private EventsModel _eventsModelObjObj = null;

	//Dates
	private DateTime			_startTime = null;
	/**
	 * Current instant in the view's time zone, handed to the base model as its current date.
	 */
	private DateTime			_today = null;
	private DateTime			_endTime = null;
	private DateTime			_backTime = null;
	private DateTime			_forwardTime = null;
	/**
	 * Calendar IDs whose events are shown. constructCalIdList rebuilds it on every display, and it
	 * may be replaced by the list returned for a calendar group.
	 */
	private ArrayList           		_calidList = null;
	private ArrayList               	_mailidList = null;

	private String	_tFormat = null;
	private String	_dFormat = null;
	private String	_delimiter = null;
	/**
	 * Time zone ID for the view, resolved by constructTimeZone; getTimeZone, constructStartDate
	 * and the time zone label all read it.
	 */
	private String	_tz = null;
	private String	_weekendDisplay = null;
	private String	_defCalId = null;

	//Preferences
	private String  _firstDay = null;
	private int[]   _weekends = null;
	private String defaultWeekendDays = "1,7";

	/**
	 * Calendar IDs owned by the user; used to decide whether to show invitations and the
	 * anonymous-access link.
	 */
	private String[] _ownedCalIds = null;

	//REQUEST/URL Data Values
	private String  _monthVal = null;
	private String  _dayVal = null;
	private String  _yearVal = null;
	private String  _contextVal = null;
	private String  _contextTypeText = null;
	private String  _contextDuration = null;

	/**
	 * Request parameters, reset and re-read by readUrlParameters on every getDisplayURL call so
	 * that values from an earlier request never carry over.
	 */
	private String _urlCtx = null;
	private String _urlDate = null;
	private String _urlCalId = null;
	private String _urlCalType = null;
	private String _urlCategory = null;

	/**
	 * Kind of calendar selection: "group", "temporaryCalids" or "calid". constructCalIdList always
	 * leaves it set to one of these.
	 */
	private String _calType = null;
	private String _category = null; 

        private String _invitationsCount = null;
	//NEXT/PREV URLs
	private String _prevMonthURL = null; 
	private String _nextMonthURL = null;
	private String _printViewURL = null;

	private String _dayURL = null;
	private String _weekURL = null;
	private String _monthURL = null;

	private String _anonAccessUrl = null;

	private String _userId = null;
	private HashMap _calGroups = null;
	
	/**
	 * Holds "true" (compared ignoring case) when the error template should be shown and event
	 * loading skipped; it comes from the request parameter or else from the page session.
	 */
	private transient String _isErrorCalView = null;

	/**
	 * True for anonymous access; it switches templates, the time zone lookup and the anon=true URL
	 * flag.
	 */
	private boolean _anon = false;
	private boolean _showInvitations  = false;
	/**
	 * True only when the single shown calendar is one of _ownedCalIds; it gates the
	 * anonymous-access link block.
	 */
	private boolean _showAnonAccessURL = false;
	/**
	 * Set from the single-calendar time zone preference, where only the value "1" enables it; it
	 * lets a lone calendar's own time zone override the user's zone.
	 */
	private boolean _useCalendarTZ = false;
	/**
	 * Set when the request has printable=true; getDisplayURL then returns the print template ahead
	 * of every other choice.
	 */
	private boolean _printView = false;

	/**
	* Constructor function 
	*/
	public MonthViewViewBean()
	{
		// The page name registered with the base class is "MonthView", which matches the MonthView
		// path used in the generated navigation URLs.
		super(PAGE_NAME);

		uwcLogger.entering(CLASS_NAME, "MonthViewViewBean()");

		// register children
		registerChildren();

		uwcLogger.exiting(CLASS_NAME, "MonthViewViewBean()");
	}

	/**
	 * This method registers all child View beans.
	 */
	protected void registerChildren()
	{
		uwcLogger.entering(CLASS_NAME, "registerChildren()");

		registerChild(CHILD_MASTER_HEAD,MasterHeadPageletView.class);
                registerChild(CHILD_ERROR_PLUGIN,UWCErrorPageletView.class);
                registerChild(CHILD_APPLN_BAR,CalApplBarPageletView.class);
		registerChild(CHILD_FULL_PAGE_ERROR_PLUGIN,FullPageErrorPageletView.class);

		registerChild(CHILD_STATICTEXT_SELECTED_START_DATE,StaticTextField.class);
		registerChild(CHILD_STATICTEXT_SELECTED_CALID,StaticTextField.class);
		registerChild(CHILD_STATICTEXT_SELECTED_CALTYPE,StaticTextField.class);
		registerChild(CHILD_STATICTEXT_SELECTED_CATEGORY,StaticTextField.class);

		registerChild(CHILD_STATICTEXT_PREV_MONTH_URL,StaticTextField.class);
		registerChild(CHILD_STATICTEXT_NEXT_MONTH_URL,StaticTextField.class);
		registerChild(CHILD_STATICTEXT_MONTH_DISPLAY,StaticTextField.class);
		
		registerChild(CHILD_CC_TOOL_BAR,CalToolBarPageletView.class);
		registerChild(CHILD_CC_EVENTS_SEARCH_BAR,CalSearchBarPageletView.class);		
		registerChild(CHILD_QUICK_NAVIGATION,CalQuickNavigationPageletView.class);
		registerChild(CHILD_CC_MINICAL,MiniCalendarView.class);
		registerChild(CHILD_TASKS_PANE,TasksPanePageletView.class);
		registerChild(CHILD_QUICK_ADD,CalQuickEventAddView.class);

		registerChild(CHILD_MONTH_DAYSLOT_DAYNAME_TILE_VIEW, MonthDaySlotTileView.class);
		registerChild(CHILD_MONTH_DAYSLOT_DAYNUM_TILE_VIEW, MonthDaySlotTileView.class);

		registerChild(CHILD_STATICTEXT_TIMEZONE, StaticTextField.class);

		//Hidden Fields
		registerChild(CHILD_HIDDEN_ACTION, HiddenField.class);
		registerChild(CHILD_HIDDEN_CALID, HiddenField.class);
		registerChild(CHILD_HIDDEN_EVENTID, HiddenField.class);
		registerChild(CHILD_HIDDEN_RID, HiddenField.class);
		registerChild(CHILD_HIDDEN_MODIFIER, HiddenField.class);
		registerChild(CHILD_HIDDEN_ISRECURRING, HiddenField.class);
		registerChild(CHILD_BUTTON_MONTHVIEWSUBMIT, Button.class);

		registerChild(CHILD_STATICTEXT_ANON_ACCESS_URL,StaticTextField.class);

		uwcLogger.exiting(CLASS_NAME, "registerChildren()");
	}

	/**
	 * This method instantiates child View beans.
	 */
	protected View createChild(String name)
	{
		uwcLogger.entering(CLASS_NAME, "createChild()");

		View child = null;

		// Each registered child name maps to a fresh instance; a name not listed here falls
		// through to the final null return.
		if (name.equals(CHILD_MASTER_HEAD))
		{
		    child = new MasterHeadPageletView(this,name);
			return child;
		}

		if(name.equals(CHILD_ERROR_PLUGIN))
		{
		    child = new UWCErrorPageletView(this,name);
			return child;
		}

		if(name.equals(CHILD_FULL_PAGE_ERROR_PLUGIN))
		{
			child = new FullPageErrorPageletView(this,name);
			return child;
		}

		if (name.equals(CHILD_APPLN_BAR))
		{
		    child = new CalApplBarPageletView(this,name);
			return child;
		}

		if (name.equals(CHILD_STATICTEXT_SELECTED_START_DATE))
		{
			// Static text and hidden fields start empty; beginDisplay fills the static ones
			// through setStaticTextChild.
			return new StaticTextField(this,name,"");
		}
		if (name.equals(CHILD_STATICTEXT_SELECTED_CALID))
		{
			return new StaticTextField(this,name,"");
		}
		if (name.equals(CHILD_STATICTEXT_SELECTED_CALTYPE))
		{
			return new StaticTextField(this,name,"");
		}
		if (name.equals(CHILD_STATICTEXT_SELECTED_CATEGORY))
		{
			return new StaticTextField(this,name,"");
		}
		
		if (name.equals(CHILD_STATICTEXT_PREV_MONTH_URL))
		{
			return new StaticTextField(this,name,"");
		}
		if (name.equals(CHILD_STATICTEXT_NEXT_MONTH_URL))
		{
			return new StaticTextField(this,name,"");
		}
		if (name.equals(CHILD_STATICTEXT_MONTH_DISPLAY))
		{
			return new StaticTextField(this,name,"");
		}
		
		if (name.equals(CHILD_CC_TOOL_BAR))
		{
		    child = new CalToolBarPageletView(this,name);
			return child;
		}

		if (name.equals(CHILD_CC_EVENTS_SEARCH_BAR))
		{
		    child = new CalSearchBarPageletView(this,name);
			return child;
		}

		if (name.equals(CHILD_QUICK_NAVIGATION))
		{
		    child = new CalQuickNavigationPageletView(this,name);
			return child;
		}

		if (name.equals(CHILD_CC_MINICAL))
		{
		    child = new MiniCalendarView(this,name);
			return child;
		}

		if (name.equals(CHILD_TASKS_PANE))
		{
		    child = new TasksPanePageletView(this,name);
			return child;
		}

		if (name.equals(CHILD_QUICK_ADD))
		{
		    child = new CalQuickEventAddView(this,name);
			return child;
		}

		if (name.equals(CHILD_MONTH_DAYSLOT_DAYNAME_TILE_VIEW))
		{
			// Both tile children are built from the same class with the parent and name; the tile
			// uses the name to know which row it draws.
			MonthDaySlotTileView childObj = new MonthDaySlotTileView(this,name);
			uwcLogger.exiting(CLASS_NAME, "createChild()");
			return childObj;
		}
		if (name.equals(CHILD_MONTH_DAYSLOT_DAYNUM_TILE_VIEW))
		{
			MonthDaySlotTileView childObj = new MonthDaySlotTileView(this,name);
			uwcLogger.exiting(CLASS_NAME, "createChild()");
			return childObj;
		}
		if (name.equals(CHILD_STATICTEXT_TIMEZONE))
		{
			return new StaticTextField(this,name,"");
		}

		//Creating Child Views Dynamically for Hidden elements
		if (name.equals(CHILD_HIDDEN_ACTION))
		{
			return new HiddenField(this,name,"");
		}

		if (name.equals(CHILD_HIDDEN_CALID))
		{
			return new HiddenField(this,name,"");
		}

		if (name.equals(CHILD_HIDDEN_EVENTID))
		{
			return new HiddenField(this,name,"");
		}

		if (name.equals(CHILD_HIDDEN_RID))
		{
			return new HiddenField(this,name,"");
		}
		if (name.equals(CHILD_HIDDEN_MODIFIER))
		{
			return new HiddenField(this,name,"");
		}
		if (name.equals(CHILD_HIDDEN_ISRECURRING))
		{
			return new HiddenField(this,name,"");
		}

		if (name.equals(CHILD_BUTTON_MONTHVIEWSUBMIT))
		{
			return new Button(this,name,"");
		}

		if (name.equals(CHILD_STATICTEXT_ANON_ACCESS_URL))
		{
			return new StaticTextField(this,name,"");
		}

         	return null;
	}

	/**
	 * Overide the mapRequestParameters method.
	 */
	public void mapRequestParameters(HttpServletRequest request)throws ModelControlException
	{
		uwcLogger.entering(CLASS_NAME, "mapRequestParameters()");
		// Request fields are bound only by the framework; the hidden action and event fields read
		// later by handleMonthViewSubmitRequest and handleDeleteEvent come from this binding.
		super.mapRequestParameters(request);

		uwcLogger.exiting(CLASS_NAME, "mapRequestParameters()");
	}

	public int getFirstDayOfWeek()
	{
		// An unset or empty preference falls back to Calendar.SUNDAY (1); any other value must be
		// a whole number, or Integer.parseInt throws NumberFormatException.
		if(_firstDay != null && _firstDay.length() > 0)
		{
			return (Integer.parseInt(_firstDay));
		}	
		else
		{
			return (Calendar.SUNDAY);
		}
	}	

	public int[] getWeekends()
	{
		// Returns whatever initializePreferences parsed from the comma-separated weekend
		// preference; it stays null when that preference is empty.
		return _weekends;
	}

	public boolean getWeekendDisplay()
	{
		if(_weekendDisplay != null && _weekendDisplay.length() > 0)
		{
			if(uwcLogger.isLoggable(Level.INFO)) 
			{
				uwcLogger.info("Weekend Display?: " + _weekendDisplay);
			}
			
			// Boolean.valueOf yields true only for "true" in any letter case, so a value such as
			// "yes" or "1" hides weekends.
			return (Boolean.valueOf(_weekendDisplay).booleanValue());
		}	
		else
		{
			return false;
		}
	}	

	public TimeZone getTimeZone()
	{
		if(_tz != null) 
		{
			// TimeZone.getTimeZone returns GMT for an unrecognised ID, so a bad stored ID silently
			// shows GMT times rather than failing.
			return (TimeZone.getTimeZone(_tz));			
		}
		else
		{
			return TimeZone.getDefault();
		}
	}

	public String getDefaultCalId()
	{
		return _defCalId;
	}	

	/**
	 * Null until beginDisplay has run constructCalIdList for this bean.
	 */
	public ArrayList getCalIds()
	{
		uwcLogger.entering(CLASS_NAME, "getCalIds()");
		uwcLogger.exiting(CLASS_NAME, "getCalIds()");
		return _calidList;
	}	

	public ArrayList getMailIds()
	{
		uwcLogger.entering(CLASS_NAME, "getMailIds()");
		uwcLogger.exiting(CLASS_NAME, "getMailIds()");
		return _mailidList;
	}	
	
	public DateTime getStartTime()
	{
		uwcLogger.entering(CLASS_NAME, "getStartTime()");
		uwcLogger.exiting(CLASS_NAME, "getStartTime()");
		return _startTime;
	}	
	public DateTime getEndTime()
	{
		uwcLogger.entering(CLASS_NAME, "getEndTime()");
		uwcLogger.exiting(CLASS_NAME, "getEndTime()");
		return _endTime;
	}	

	public String getTimeFormat()
	{
		uwcLogger.entering(CLASS_NAME, "getTimeFormat()");
		uwcLogger.exiting(CLASS_NAME, "getTimeFormat()");
		return _tFormat;
	}	
	public String getDateFormat()
	{
		uwcLogger.entering(CLASS_NAME, "getDateFormat()");
		uwcLogger.exiting(CLASS_NAME, "getDateFormat()");
		return _dFormat;
	}	
	public String getDateDelimiter()
	{
		uwcLogger.entering(CLASS_NAME, "getDateDelimiter()");
		uwcLogger.exiting(CLASS_NAME, "getDateDelimiter()");
		return _delimiter;
	}	

	public boolean isAnonymous()
	{
		uwcLogger.entering(CLASS_NAME, "isAnonymous()");
		uwcLogger.exiting(CLASS_NAME, "isAnonymous()");
		return _anon;
	}

	public String getDayViewUrl()
	{
		uwcLogger.entering(CLASS_NAME, "getDayViewUrl()");
		uwcLogger.exiting(CLASS_NAME, "getDayViewUrl()");
		return _dayURL;
	}

	public String getWeekViewUrl()
	{
		uwcLogger.entering(CLASS_NAME, "getWeekViewUrl()");
		uwcLogger.exiting(CLASS_NAME, "getWeekViewUrl()");
		return _weekURL;
	}

	public void beginDisplay(DisplayEvent event)throws ModelControlException
	{

		uwcLogger.entering(CLASS_NAME, "beginDisplay()");

		// The base class display work runs first; the children set below are then filled for this
		// render.
		super.beginDisplay(event);

		// Preferences load once per bean: _reqCtx doubles as the "already initialised" marker, and
		// getCalendarBaseModel later uses the same context.
		if(_reqCtx == null)
		{
			_reqCtx = getRequestContext();
			initializePreferences(_reqCtx);
		}

		// The calendar list must be resolved first, because the time zone, invitation flags, URLs
		// and base-model query all read _calidList and _calType.
		constructCalIdList();

		if((_calidList != null) && (_calidList.size() > 0))
		{
			// For a group, the page shows the group ID kept in the session rather than the
			// expanded member IDs; otherwise the IDs are joined with ";".
			String calType = (String) getPageSessionAttribute("caltype");
			if(calType != null && calType.equalsIgnoreCase("group"))
			{
				setStaticTextChild(CHILD_STATICTEXT_SELECTED_CALID,(String) getPageSessionAttribute("calid"));
			}
			else
			{
				setStaticTextChild(CHILD_STATICTEXT_SELECTED_CALID,UWCUtils.getDelimiterSeperatedString(UWCUtils.getStringArray(_calidList.toArray()),CALID_DELIMITER));
			}		
		}

                // Sets _tz, which must exist before the label below and before constructStartDate
                // parses the date in that zone.
                constructTimeZone();

                // Slashes and underscores become hyphens to form a resource key, e.g.
                // "America/New_York" gives "uwc-common-options-timezone-America-New-York".
                String timeZoneID = new String(_tz).replace('/','-').replace('_','-');
		
		if(uwcLogger.isLoggable(Level.INFO))
		{
			uwcLogger.info("TimeZone ID to be displayed: " + timeZoneID);
		}	
			
		setStaticTextChild(CHILD_STATICTEXT_TIMEZONE, 	UWCUserHelper.getLocalizedStringLabel(getRequestContext(),"uwc-common-options-timezone-" + timeZoneID));
		// The start date is computed after the time zone so that a date string without its own
		// zone is read in the view's zone.
		constructStartDate();
		setStaticTextChild(CHILD_STATICTEXT_SELECTED_START_DATE,_startTime.toISOString());

		constructToday();

		setStaticTextChild(CHILD_STATICTEXT_SELECTED_CALTYPE,_calType);
		constructCategory();
		setStaticTextChild(CHILD_STATICTEXT_SELECTED_CATEGORY,_category);

		//Invitation Button
		setShouldShowInvitations();

		// Needs _startTime, _calType, _category and _calidList from the steps above; it fills
		// every navigation URL field.
		constructURLs();	

		CalToolBarPageletView calToolBar = (CalToolBarPageletView)getChild(CHILD_CC_TOOL_BAR);

		if(calToolBar != null)
		{
			// Hands the toolbar a link to this same month with printable=true, so the print button
			// reopens it through the print template.
			if(_printViewURL != null)
			{
				calToolBar.setPrintableUrl(_printViewURL);
			}
		}	

		setStaticTextChild(CHILD_STATICTEXT_PREV_MONTH_URL,_prevMonthURL);
		setStaticTextChild(CHILD_STATICTEXT_NEXT_MONTH_URL,_nextMonthURL);
		setStaticTextChild(CHILD_STATICTEXT_MONTH_DISPLAY,UWCUtils.getDisplayableMonth(getRequestContext(),_startTime));

		//If Error View, skip other executions, return
		if("true".equalsIgnoreCase(_isErrorCalView))
		{
			uwcLogger.fine("It is Error Cal View: Skipping calendar contexts executions....");	
			uwcLogger.exiting(CLASS_NAME, "beginDisplay()");
			return;		
		}
		
		setQuickNavigationInfo();
		setMiniCalInfo();

		TasksPanePageletView tasksPane = (TasksPanePageletView)getChild(CHILD_TASKS_PANE);
		if(tasksPane != null)
		{
			tasksPane.setViewContext("month");
		}

		if(_showAnonAccessURL)
		{
			// _showAnonAccessURL is only true when exactly one calendar is shown, so the first
			// element is that calendar.
			_anonAccessUrl = UWCUtils.getAnonAccessURL(getRequestContext(), (String) _calidList.get(0));
			setStaticTextChild(CHILD_STATICTEXT_ANON_ACCESS_URL,_anonAccessUrl);
		}

		//Retrieve Data from Calendar Base Model
		getCalendarBaseModel().removeAllCalids();
		getCalendarBaseModel().addCalid(_calidList);
		getCalendarBaseModel().setContextDate(_startTime);
		getCalendarBaseModel().setAnonymous(_anon);

		//Set Category if it is not null and not ALL
		if(_category != null && _category.length() > 0 && !_category.equalsIgnoreCase(DEFAULT_CATEGORY))
		{
			uwcLogger.fine("Setting Category: " + _category);
			getCalendarBaseModel().setType(_category);
			getCalendarBaseModel().setTypeSortRequired(true);
		}
		getCalendarBaseModel().setCurrentDate(_today);

		//execute time range model
		CalendarExecutionModelContext ctx = new CalendarExecutionModelContext(CalendarExecutionModelContext.MONTHVIEW_CONTEXT);

		try
		{
			// The model is executed in month-view context and then retrieved. Each step that fails
			// forwards to a full-page error with its own message keys and returns, skipping the
			// session update below; forwardToFullErrorPage stores those values itself.
			getCalendarBaseModel().execute(ctx);
		}
		catch(ModelControlException ex)
		{
			if(uwcLogger.isLoggable(Level.WARNING)) 
			{
				uwcLogger.warning("Failed to obtain data for MONTH_VIEW from CBM: " + ex.getMessage());
                        }

			forwardToFullErrorPage("uwc-calclient-error-monthview-FullPageError-CalendarNotAvailable-summary","uwc-calclient-error-monthview-FullPageError-CalendarNotAvailable-subtitle","uwc-calclient-error-monthview-FullPageError-CalendarNotAvailable-description");
                        uwcLogger.exiting(CLASS_NAME, "beginDisplay()");
                        return;
		}
			
		//Retrieve Data from Calendar Base Model
		try
		{
			getCalendarBaseModel().retrieve(ctx);
			// Retrieved events are ordered by their DTSTART property before the day tiles read
			// them.
			getCalendarBaseModel().sortEvents("DTSTART", 1);
		}
		catch(ModelControlException ex)
		{
			if(uwcLogger.isLoggable(Level.WARNING)) 
			{
				uwcLogger.warning("Failed to obtain data for MONTH_VIEW from CBM: " + ex.getMessage());
                        }

			forwardToFullErrorPage("uwc-calclient-error-monthview-FullPageError-ProcessingError-summary","uwc-calclient-error-monthview-FullPageError-ProcessingError-subtitle","uwc-calclient-error-monthview-FullPageError-ProcessingError-description");
                        uwcLogger.exiting(CLASS_NAME, "beginDisplay()");
                        return;
		}		

		// Saves the resolved calendars, type, date and category so the next request from this page
		// starts from the same context.
		setPageSessionValues();
		
		uwcLogger.exiting(CLASS_NAME, "beginDisplay()");
	}

	/**
	 * Display hook for the ShowInvitations content: returning false suppresses that block on the
	 * page.
	 */
	public boolean beginShowInvitationsDisplay(ChildDisplayEvent event)
	{
		uwcLogger.entering(CLASS_NAME, "beginShowInvitationsDisplay()");
		uwcLogger.exiting(CLASS_NAME, "beginShowInvitationsDisplay()");
		return _showInvitations;
	}

	public boolean beginShowAnonAccessURLDisplay(ChildDisplayEvent event)
        {
                uwcLogger.entering(CLASS_NAME, "beginShowAnonAccessURLDisplay()");
                uwcLogger.exiting(CLASS_NAME, "beginShowAnonAccessURLDisplay()");
                return _showAnonAccessURL;
        }

	public void handleMonthViewSubmitRequest(RequestInvocationEvent event)
	{
		uwcLogger.entering(CLASS_NAME, "handleMonthViewSubmitRequest()");	
		
		// Only the value "deleteEvent" (any letter case) deletes; a null or any other action just
		// re-renders the month view.
		String action = (String) getDisplayFieldValue(CHILD_HIDDEN_ACTION);

		if(action != null && action.equalsIgnoreCase("deleteEvent"))
		{
			handleDeleteEvent(event);
		}	
		else
		{
			forwardTo();
		}
			
		uwcLogger.exiting(CLASS_NAME, "handleMonthViewSubmitRequest()");
	}

	public String getDisplayURL()
	{
		uwcLogger.entering(CLASS_NAME, "getDisplayURL()");
		String displayURL = DEFAULT_DISPLAY_URL;

		// Parameters are re-read on each call, so a printable, calid or errorCalView value from an
		// earlier request is dropped.
		readUrlParameters();
		_anon = UWCUserHelper.isAnonymous(getRequestContext());

		// An errorCalView request parameter takes precedence; only when it is absent is the page
		// session flag set by forwardToFullErrorPage used.
		if(_isErrorCalView == null)
		{
			_isErrorCalView = (String)getPageSessionAttribute("errorCalView");
		}

		// Choice order is print, then anonymous (error or normal), then signed-in error, then the
		// default; e.g. printable=true wins even while the error flag is set.
		if(_printView)
		{
			if(uwcLogger.isLoggable(Level.INFO))
			{
				uwcLogger.info("Print View Requested!");
			}
			displayURL = MONTH_VIEW_PRINT_URL;
			uwcLogger.exiting(CLASS_NAME, "getDisplayURL()");
			return displayURL;
		}

		if(_anon)
		{
			if(_isErrorCalView != null && "true".equalsIgnoreCase(_isErrorCalView))	
			{
				displayURL = MONTH_VIEW_ANON_FULL_ERROR_URL;	
				if(uwcLogger.isLoggable(Level.INFO))
				{
					uwcLogger.info("Displaying Anon Full Error Page");
				}	
				uwcLogger.exiting(CLASS_NAME, "getDisplayURL()");
				return displayURL;
			}
			else	
			{
				displayURL = MONTH_VIEW_ANON_URL;
				if(uwcLogger.isLoggable(Level.INFO))
				{
					uwcLogger.info("Displaying Anon View");
				}	
				uwcLogger.exiting(CLASS_NAME, "getDisplayURL()");
				return displayURL;
			}	
		}
	
		//ERROR CAL VIEW
		if(_isErrorCalView != null && "true".equalsIgnoreCase(_isErrorCalView))	
		{
			displayURL = MONTH_VIEW_FULL_ERROR_URL;	
			if(uwcLogger.isLoggable(Level.INFO))
			{
				uwcLogger.info("Displaying Full Error Page");
			}	
			uwcLogger.exiting(CLASS_NAME, "getDisplayURL()");
			return displayURL;
		}	
		else
		{
			if(uwcLogger.isLoggable(Level.INFO))
			{
				uwcLogger.info("Displaying Normal View");
			}
		}	
		uwcLogger.exiting(CLASS_NAME, "getDisplayURL()");
		return displayURL;
	}

	private void handleDeleteEvent(RequestInvocationEvent event)
	{
		uwcLogger.entering(CLASS_NAME, "handleDeleteEvent()");

                //Getting CalendarID
                String calid = (String)getDisplayFieldValue(CHILD_HIDDEN_CALID);
		if(uwcLogger.isLoggable(Level.INFO))
		{
			uwcLogger.info("Calid is :" + calid);
		}	

		//Getting event id
		String eventid = (String)getDisplayFieldValue(CHILD_HIDDEN_EVENTID);	
		if(uwcLogger.isLoggable(Level.INFO))
		{
			uwcLogger.info("Eventid is :" + eventid);
		}

		//Getting RID
		String rid = (String)getDisplayFieldValue(CHILD_HIDDEN_RID);	
		if(uwcLogger.isLoggable(Level.INFO))
		{
			uwcLogger.info("Eventrid is :" + rid);
		}	

		//Getting isRecurring
		String isRecurring = (String)getDisplayFieldValue(CHILD_HIDDEN_ISRECURRING);	
		if(uwcLogger.isLoggable(Level.INFO))
		{
			uwcLogger.info("isRecurring is :" + isRecurring);
		}
	
		//Getting Modifier
		String modifier = (String)getDisplayFieldValue(CHILD_HIDDEN_MODIFIER);	
		if(uwcLogger.isLoggable(Level.INFO))
		{
			uwcLogger.info("Modifier is :" + modifier);
		}

		// The delete is requested by calling insert on the events model with a
		// DELETE_EVENT_CONTEXT; the UID and calendar ID set below identify the event.
		CalendarExecutionModelContext ctx = new CalendarExecutionModelContext(CalendarExecutionModelContext.DELETE_EVENT_CONTEXT);
		if(_eventsModelObj == null)
		{
			// The events model comes from the request's model manager and is cached in
			// _eventsModelObj.
			_eventsModelObj =   getEventsModel();
		}
		_eventsModelObj.setValue("eventUid",eventid);
		_eventsModelObj.setValue("calid",calid);
		
		// The recurrence ID and modifier apply only when recurring is "T" and a RID is present; a
		// modifier of "ThisAndFutureInstances" maps to THIS_AND_ALL, any other non-empty value to
		// THIS_INSTANCE, and an empty modifier leaves it unset.
		if((isRecurring != null) && (isRecurring.equalsIgnoreCase("T")) && (rid != null)&& (rid.length() > 0))
                {
			_eventsModelObj.setValue("eventRid",rid);
			if((modifier != null) && (modifier.length() > 0))
			{
				if(modifier.equalsIgnoreCase("ThisAndFutureInstances"))
				{
					_eventsModelObj.setRecurrenceModifier("THIS_AND_ALL");
				}
				else
				{	
					_eventsModelObj.setRecurrenceModifier("THIS_INSTANCE");
				}
					
			}
                }

		try
		{
			_eventsModelObj.insert(ctx);
		}
		catch(ModelControlException ex)
		{
			if(uwcLogger.isLoggable(Level.WARNING)) 
			{
				uwcLogger.warning("Failed to delete the event: " + eventid + " " + ex.getMessage());
                        }
			//Set Page Session values before forwarding to self 
			setPageSessionValues();
			forwardToSelf("uwcerror",null,"uwc-calclient-error-monthview-delete-event",event);
			return;
		}

		// Re-stores the current session date, caltype, calid and category unchanged, and sets
		// viewctx to "month", before the page is forwarded to again.
		setPageSessionAttribute("date", (String) getPageSessionAttribute("date"));
		setPageSessionAttribute("caltype", (String) getPageSessionAttribute("caltype"));    
		setPageSessionAttribute("calid", (String) getPageSessionAttribute("calid"));    
		setPageSessionAttribute("category", (String) getPageSessionAttribute("category"));    
		setPageSessionAttribute("viewctx", "month");
			
		forwardTo();

                uwcLogger.exiting(CLASS_NAME, "handleDeleteEvent()");

	}

	private void forwardToSelf(String errorType,String msgKey,String errorCode,RequestInvocationEvent event)
    {   
        uwcLogger.entering(CLASS_NAME, "forwardToSelf()");

		// Only non-null arguments are written, so a null msgKey, as passed by handleDeleteEvent,
		// leaves any existing uwcerrormsgkey in place.
		if(errorType != null)
		{	
			setPageSessionAttribute("uwcpageerrortype",errorType);
		}

		if(errorCode != null)
		{
			setPageSessionAttribute("uwcerrorcode",errorCode);
		}

		if(msgKey != null)
		{
			setPageSessionAttribute("uwcerrormsgkey",msgKey);
		}

		if(uwcLogger.isLoggable(Level.WARNING))
		{
			uwcLogger.warning("errorPlugin: forwardTo with ERROR TYPE: " + errorType + "  ERROR CODE: " + errorCode + "  ERROR MSG KEY: " + msgKey);
		}
		forwardTo();
        uwcLogger.exiting(CLASS_NAME, "forwardToSelf()");
    }
 

    private void forwardToFullErrorPage(String errorSummary,String errorTitle,String errorDescription)
    {
        uwcLogger.entering(CLASS_NAME, "forwardToFullErrorPage()");

		if(uwcLogger.isLoggable(Level.FINEST))
		{	
			uwcLogger.fine("Month View: UWC_FULL_PAGE_ERROR_SUMMARY: " + errorSummary);
			uwcLogger.fine("Month View: UWC_FULL_PAGE_ERROR_SUB_TITLE: " + errorTitle);
			uwcLogger.fine("Month View: UWC_FULL_PAGE_ERROR_DESCRIPTION: " + errorDescription);
		}	
	
		// The "true" flag makes the next getDisplayURL choose an error template when the URL
		// carries no errorCalView, and makes beginDisplay skip event loading.
		setPageSessionAttribute("errorCalView","true");
	        setPageSessionAttribute("UWCFullPageErrorSummary",errorSummary);
		setPageSessionAttribute("UWCFullPageErrorSubTitle",errorTitle);
		setPageSessionAttribute("UWCFullPageErrorDescription",errorDescription);

		//Set Page Session values before forwarding
		setPageSessionValues();
	
		forwardTo();

		uwcLogger.exiting(CLASS_NAME, "forwardToFullErrorPage()");
	}

	/*
	* This method sets up an UWCPreferences object that refers to the uwc resource bundle.
	*/
	private UWCPreferences getUWCResourceBundle()
	{
		uwcLogger.entering(CLASS_NAME, "getUWCResourceBundle()");

		// The bundle is cached after the first success; a failure returns null without caching, so
		// the next call tries again.
		if(_uwcResBundleObj == null)
		{
			try
			{
				_uwcResBundleObj = UWCUserHelper.getResourceBundle(getRequestContext());
			}
			catch(UWCException ex)
			{
				if(uwcLogger.isLoggable(Level.WARNING)) 
				{
					uwcLogger.warning("Could not obtain Resource bundle");
                                }
				return null;
			}
		}

		uwcLogger.exiting(CLASS_NAME, "getUWCResourceBundle()");
		return _uwcResBundleObj;
	}

	/**
	 * Creates Start Date object based on the date from the URL or the page session
	 */
	private void constructStartDate()
	{
		uwcLogger.entering(CLASS_NAME, "constructStartDate()");
		TimeZone tzone = null;
		DateTime startDate = null;;
	
		String date = null;
		String calType = null;
		String calID = null;
		int firstDayOfWeek = 0;

		//Getting TimeZone
		if(_tz != null)
		{
			tzone = TimeZone.getTimeZone(_tz);
		}	
		
		//Getting Date
		if((_urlDate == null) || (_urlDate.length() <= 0))
		{
			date = (String) getPageSessionAttribute("date");
		
			if(uwcLogger.isLoggable(Level.INFO))
			{
				uwcLogger.info("Date from Page Session: " + date);
			}	
		}	
		else
		{
			if(uwcLogger.isLoggable(Level.INFO))
			{	
				uwcLogger.info("Using Date from URL: " + _urlDate);    

			}
			date = _urlDate;
		}	

		if((date != null) && (date.length() > 0))
		{
			// With a time zone the string is parsed in that zone; any parse failure, with or
			// without a zone, falls back to a DateTime for the current moment.
			if(tzone != null)
			{
				try
				{
					startDate =  new DateTime(date,tzone);
				}
				catch(ParseException ex)
				{
					 if(uwcLogger.isLoggable(Level.INFO))
					{	
						uwcLogger.info("Could not use TimeZone!");
					}	
					startDate = new DateTime();
				}
			}
	
			else
			{
				try
				{
					startDate =  new DateTime(date);
				}
				catch(ParseException ex)
				{
					 if(uwcLogger.isLoggable(Level.INFO))
					{	
						uwcLogger.info("Could not use UTC date string!");
					}	
					startDate = new DateTime();
				}
			}	
		}
		else
		{
			if(uwcLogger.isLoggable(Level.INFO))
			{
				uwcLogger.info("Could not get Date in URL or PageSession");
			}	
			
			// With no date anywhere, the current moment is used, in the view's zone when one is
			// known.
			if(tzone != null)
			{	
				startDate = new DateTime(tzone);
			}	
			else
			{
				startDate = new DateTime();
			}	
		}	
		// The time is cleared to 00:00:00, so e.g. a 14:30 request time becomes midnight of the
		// same day and the ISO string stored in the session is stable.
		startDate.setTime(0,0,0);
		_startTime = startDate;
		uwcLogger.exiting(CLASS_NAME, "constructStartDate()");
	}

	/**
	 * Creates today
	 */
	private void constructToday()
	{
		uwcLogger.entering(CLASS_NAME, "constructToday()");
		// getTimeZone falls back to the JVM default zone when _tz is null, so today is taken in
		// the same zone as the start date.
		TimeZone tzone = getTimeZone();
	
		_today = null;
	
		if(tzone != null)
		{
			_today = new DateTime(tzone);
		}	
		else
		{
			_today = new DateTime();
		}

		uwcLogger.exiting(CLASS_NAME, "constructToday()");
	}

	/**
	 * Creates Calid list
	 */	
	private void constructCalIdList()
	{
		uwcLogger.entering(CLASS_NAME, "constructCalIdList()");
		String calID = null;
                String calType = null;

		if(_calidList == null)
		{
			_calidList = new ArrayList();
		}

		// The list is emptied on each call; priority is URL calid, then session calid, then the
		// user's default calendar.
		_calidList.clear();
	
		if((_urlCalId == null) || (_urlCalId.length() <= 0))
		{
			calID = (String)getPageSessionAttribute("calid");
			calType = (String) getPageSessionAttribute("caltype");
		
			if(uwcLogger.isLoggable(Level.INFO))
			{
				uwcLogger.info("CalID in PageSession: " + calID);
			}	

			if((calID != null) && (calID.length() > 0 ))
			{
				if(uwcLogger.isLoggable(Level.INFO))
				{
					uwcLogger.info("PageSessionCalID: " + calID);
				}

                     // The session caltype is compared case-sensitively here; "group" expands the
                     // group through the user's calendar preferences and replaces the list object.
                     if((calType != null) && (calType.equals("group")))
		     {
			 if(uwcLogger.isLoggable(Level.INFO))
			 {
			     uwcLogger.info("Selected Calendar Is of type Group");
			 }
			 _calidList = UWCUserHelper.getCalidsFromCalGroup(_calUserPrefsObj,calID);
			 _calType = "group";
		     }
		     else if((calType != null) && (calType.equals("temporaryCalids")))
		     {
			 if(uwcLogger.isLoggable(Level.INFO))
			 {
			     uwcLogger.info("CalID in PageSession is  Temporary CalID");
			 }	
			 
			 // A temporaryCalids value holds several IDs joined by ";", e.g. "a;b" adds "a" and
			 // "b"; if nothing parses, the list stays empty and the default-calendar branch below
			 // takes over.
			 String[] selectedCalendars = UWCUtils.parseDelimiterSeperatedString(calID,CALID_DELIMITER);

			 if((selectedCalendars != null) && (selectedCalendars.length > 0))
			 {
			     for(int j=0;j<selectedCalendars.length;j++)
			     {
				_calidList.add(selectedCalendars[j]);
			     }     
			     
			     _calType = "temporaryCalids";
			 } // calid array is not null
		     } // calidtype = temporarycalids
		     else
		     {
			 if(uwcLogger.isLoggable(Level.INFO))
			 {
			     uwcLogger.info("CalID in PageSession is  Normal CalID");
			 }	
			 _calType = "calid";
		         _calidList.add(calID);
		     }  // if normal calid   
			} // calid pageSession is not null		
		} // _urlcalid is null
		else
		{
			if(uwcLogger.isLoggable(Level.INFO))
			{
				uwcLogger.info("CalID in URL: " + _urlCalId);    

			}
		
			// In the URL branch caltype is matched ignoring case; a missing or unknown caltype
			// treats calid as a single calendar and normalises the type to "calid".
			if((_urlCalType != null) && (_urlCalType.length() > 0))
			{
				if(_urlCalType.equalsIgnoreCase("group"))
				{
					if(uwcLogger.isLoggable(Level.INFO))
					{
						uwcLogger.info("CalID in URL is a Calendar Group");    
					}	
					_calidList = UWCUserHelper.getCalidsFromCalGroup(_calUserPrefsObj,_urlCalId);
					_calType = "group";
				}
				else if (_urlCalType.equalsIgnoreCase("temporaryCalids"))
				{
					if(uwcLogger.isLoggable(Level.INFO))
					{
						uwcLogger.info("CalID in URL is  Temporary CalID");    
					}	
					String[] selectedCalendars = UWCUtils.parseDelimiterSeperatedString(_urlCalId,CALID_DELIMITER);

					if((selectedCalendars != null) && (selectedCalendars.length > 0))
					{
						for(int j=0;j<selectedCalendars.length;j++)
						{
							_calidList.add(selectedCalendars[j]);
						}     

						_calType = "temporaryCalids";
					} // calid array is not null

				}
				else
				{
					if(uwcLogger.isLoggable(Level.INFO))
					{
						uwcLogger.info("CalID in URL is a normal CalID");    
					}	
					_calidList.add(_urlCalId);
					_urlCalType = "calid";
					_calType = "calid";
				}	
			}
			else
			{
				if(uwcLogger.isLoggable(Level.INFO))
				{
					uwcLogger.info("CalID in URL is a normal CalID");    

				}
				_calidList.add(_urlCalId);
				_urlCalType = "calid";
				_calType = "calid";
			}	
			// The URL selection becomes the new session selection, so later requests without calid
			// keep showing these calendars.
			setPageSessionAttribute("calid", _urlCalId);
			setPageSessionAttribute("caltype", _urlCalType);    
		}

		if((_calidList != null) && (_calidList.size() > 0))
		{
			if(uwcLogger.isLoggable(Level.INFO))
			{
				uwcLogger.info("CalID info is set");
			}	
		}
		else
		{
	
			if(uwcLogger.isLoggable(Level.INFO))
			{
				uwcLogger.info("No CalID info in either URL or PageSession. So, using Default Calendar of the user: " + _defCalId );
			}	
			// A group lookup can hand back a null list, so one is created before adding the
			// default calendar.
			if(_calidList == null)
			{
				_calidList = new ArrayList();
			}

			// With no default calendar the list stays empty, and the session calid is set to null
			// with caltype "calid".
			if(_defCalId != null)
			{
				_calidList.add(_defCalId);
			}	
			_calType = "calid";
			setPageSessionAttribute("calid",_defCalId);
			setPageSessionAttribute("caltype", "calid");    
		}

		uwcLogger.exiting(CLASS_NAME, "constructCalIdList()");
    }

    private void constructCategory()
	{
		uwcLogger.entering(CLASS_NAME, "constructCategory()");
		String category = null;
		// A URL category is also stored in the session; otherwise the session value is used, and
		// "All" when that is missing or empty.
		if((_urlCategory != null) && (_urlCategory.length() > 0))
		{
			category = _urlCategory;
			setPageSessionAttribute("category",category);    
		}
		else
		{
			category = (String)getPageSessionAttribute("category");

			if((category != null) && (category.length() > 0 ))
			{
			}
			else
			{
				category = DEFAULT_CATEGORY;
			}
		}

		_category = category;	
		uwcLogger.fine("Category is: " + _category);
		uwcLogger.exiting(CLASS_NAME, "constructCategory()");
	}
	
	private void readUrlParameters()
	{
		uwcLogger.entering(CLASS_NAME, "readUrlParameters()");
		
		HttpServletRequest req = getRequestContext().getRequest();
	
		// Every URL field is cleared first, so a parameter absent from this request reads as null
		// rather than an older value.
		_urlDate = null;
		_urlCalId = null;
		_urlCalType = null;
		_urlCategory = null;
		_urlCtx = null;
		_printView = false;
	
		if(req != null)
		{
			_urlDate = req.getParameter("date");
			_urlCalId = req.getParameter("calid");
			_urlCalType = req.getParameter("caltype");
			_urlCategory = req.getParameter("category");
			_urlCtx = req.getParameter("viewctx");
			String printView = req.getParameter("printable");
                        // Assigned directly, so this is null whenever the request lacks
                        // errorCalView; getDisplayURL then falls back to the page session flag.
                        _isErrorCalView = req.getParameter("errorCalView");

			if(printView != null && printView.equalsIgnoreCase("true"))
			{
				_printView = true;
			}	
			else
			{
				_printView = false;
			}
		}	
		uwcLogger.exiting(CLASS_NAME, "readUrlParameters()");
	}

	private void setStaticTextChild(String id,String value)
	{
		uwcLogger.entering(CLASS_NAME, "setStaticTextChild()");
		// The id must name a registered StaticTextField child; a null or empty value is written as
		// "" so the field never keeps an earlier value.
		if(id != null && id.length() > 0 )
		{
			StaticTextField child = (StaticTextField)getChild(id);
			if(value != null && value.length() > 0)
			{
				child.setValue(value);
			}
			else
			{
				child.setValue("");
			}
		}
		
		uwcLogger.exiting(CLASS_NAME, "setStaticTextChild()");
	}
	
	private void setShouldShowInvitations()
	{
		uwcLogger.entering(CLASS_NAME, "setShouldShowInvitations()");
		_showInvitations = false;
		_showAnonAccessURL = false;

		// Invitations and the anonymous link are offered only when exactly one calendar is shown;
		// any other count sets the invitations count to "0".
		if(_calidList.size() != 1)
		{
			_showInvitations = false;
			_showAnonAccessURL = false;
			_invitationsCount = "0";
		}
		else
		{
			String calid = (String) _calidList.get(0);

			if((_ownedCalIds != null) && (_ownedCalIds.length > 0))
                        {
				if(uwcLogger.isLoggable(Level.INFO)) 
				{
					uwcLogger.info("Calid that is being used: " + calid);
                                }

                                // Ownership by list: a match enables both invitations and the
                                // anonymous-access link, and stops the search.
                                for(int j=0;j<_ownedCalIds.length;j++)
                                {
                                    if(calid.equals(_ownedCalIds[j]))
                                    {
					if(uwcLogger.isLoggable(Level.INFO)) 
					{
						uwcLogger.info("Calid belongs to owned calendars");
                                        }

                                        _showInvitations = true;
					_showAnonAccessURL = true;
                                        break;
                                    }
                                }
                        } 
			
			// For a signed-in user whose calendar was not in the owned list, the calendar's owner
			// is checked directly; a match enables invitations only, not the anonymous link.
			if((!_showInvitations) && (!_anon))
			{
				_userId = UWCUserHelper.getUID(_reqCtx);
			
				if(_userId != null)
				{
					UWCCalendar calendar = UWCUtils.getUWCCalendar(_reqCtx,calid,true,true,true);

					SOCSCalendar socsCal = null;

					if(calendar != null)
					{
						socsCal = (SOCSCalendar)calendar.getCalendar();
					}

					boolean isOwner = false;

					if(socsCal != null)
					{
						try
						{
							isOwner = socsCal.isUserTheOwner(_userId);
						}
						catch(Exception ex)
						{
							isOwner = false;
						}
					}	
				
					if(isOwner)
					{
						_showInvitations = true;
					}	
				}				
			}	
		}
		uwcLogger.exiting(CLASS_NAME, "setShouldShowInvitations()");
	}

	private void constructURLs()
	 {
		uwcLogger.entering(CLASS_NAME, "constructURLs()");

		String calidString = "";

		String startTimeString = _startTime.toISOString();
		
		// The start date is cloned so _startTime stays unchanged; the copy moves back one month
		// and then forward two, so for a start in month m the links point to m-1 and m+1.
		DateTime tempDate = (DateTime)_startTime.clone();
		tempDate.add(Calendar.MONTH,-1);
		String prevMonthIsoDateString =  tempDate.toISOString();

		tempDate.add(Calendar.MONTH,2);
		String nextMonthIsoDateString = tempDate.toISOString();

		// A group is linked by its group ID from the session, several calendars by their
		// ";"-joined IDs, and a single calendar by its own ID.
		if(_calType != null && _calType.equals("group"))
		{
			calidString = (String) getPageSessionAttribute("calid");
		}
		else if (_calidList.size() > 1) 
		{
			calidString = UWCUtils.getDelimiterSeperatedString(UWCUtils.getStringArray(_calidList.toArray()),CALID_DELIMITER);
		}
		else
		{
			calidString = (String) _calidList.get(0);
		}

		NonSyncStringBuffer tempBuff = new NonSyncStringBuffer("");
				
		// Shared query ending in "&", e.g.
		// viewctx=month&calid=a%3Bb&caltype=temporaryCalids&category=All&, so "date=..." can be
		// appended directly.
		tempBuff.append("viewctx=");
		tempBuff.append("month");
		tempBuff.append("&");
		tempBuff.append("calid=");
		tempBuff.append(encodeUrlParameter(calidString));
		tempBuff.append("&");
		tempBuff.append("caltype=");
		tempBuff.append(_calType);
		tempBuff.append("&");
		tempBuff.append("category=");
		tempBuff.append(encodeUrlParameter(_category));
		tempBuff.append("&");

		// Anonymous sessions carry anon=true in every generated link.
		if(_anon)
		{
			tempBuff.append("anon=");
			tempBuff.append("true");
			tempBuff.append("&");
		}	


		//Setting MONTH URL
		_monthURL = MONTH_VIEW +  tempBuff.toString();


		//Setting PREV MONTH URL
		_prevMonthURL = MONTH_VIEW + tempBuff.toString() + "date" + "=" + prevMonthIsoDateString;

		//Setting NEXT MONTH URL
		_nextMonthURL = MONTH_VIEW + tempBuff.toString() + "date" + "=" + nextMonthIsoDateString;

		//Setting PrintableView URL
		_printViewURL = MONTH_VIEW + tempBuff.toString() + "date" + "=" + startTimeString + "&" + "printable" + "=" + "true";

		//Setting WeekViewURL
		_weekURL = WEEK_VIEW + tempBuff.toString();
	
		//Setting DayViewURL
    		_dayURL = DAY_VIEW + tempBuff.toString();
   	
		uwcLogger.exiting(CLASS_NAME, "constructURLs()");
	}

	/**
	 * String.valueOf turns a null into the text "null" before encoding; values are UTF-8
	 * URL-encoded, e.g. "a;b" becomes "a%3Bb", and the raw text is returned if the encoding is
	 * unsupported.
	 */
	private static String encodeUrlParameter(String value)
	{
		String text = String.valueOf(value);
		try
		{
			return URLEncoder.encode(text, "UTF-8");
		}
		catch(UnsupportedEncodingException ex)
		{
			return text;
		}
	}

	private void constructTimeZone()
	{
		uwcLogger.entering(CLASS_NAME, "constructTimeZone()");
		TimeZone tzone = null;
	
		// A calendar's own zone is used only for a single calendar of type calid or
		// temporaryCalids, and only when the single-calendar time zone preference is on.
		if((_calidList.size() == 1) && ((_calType.equals("calid")) || (_calType.equals("temporaryCalids"))) && _useCalendarTZ)
		{
			try
			{
				if(!_anon)
				{
					// A signed-in user opens the calendar through the calendar store; an anonymous
					// one reads the calendar's TZID property from the configured WCAP host and
					// port.
					tzone = UWCUserHelper.getCalStore(getRequestContext(),false).openCalendar((String) _calidList.get(0)).getTimeZone();
				}
				else
				{
	 			       Properties properties = new Properties();
		                       Properties contextProps = SOCSCalendar.getCalProps((String) _calidList.get(0), UWCApplicationHelper.getWCAPHost(),UWCApplicationHelper.getWCAPPort(),properties);
				
				       if(contextProps != null)
				       {
					   String timeZoneID = contextProps.getProperty("TZID");
	
					   if(timeZoneID != null)
					   {
						  tzone = TimeZone.getTimeZone(timeZoneID);
					   }
				       }
				}
			}
			catch(OperationNotSupportedException ex)
			{
				if(uwcLogger.isLoggable(Level.WARNING)) 
				{
					uwcLogger.warning("Could not obtain TimeZone for calendar: " + (String)_calidList.get(0));
				}
			}
			catch(CalendarException ex)
			{
				if(uwcLogger.isLoggable(Level.WARNING)) 
				{
					uwcLogger.warning("Could not obtain TimeZone for calendar: " + (String)_calidList.get(0) + " : " + ex.getMessage());
				}
			}
			catch(UWCException ex)
			{
				if(uwcLogger.isLoggable(Level.WARNING)) 
				{
					uwcLogger.warning("Could not obtain information : " + ex.getMessage());
				}
			}	
			catch(CalendarStoreException ex)
			{
				if(uwcLogger.isLoggable(Level.WARNING)) 
				{
					uwcLogger.warning("Could not open Calendar : " + (String)_calidList.get(0) + " : " + ex.getMessage());
				}
			}
		}
	
		//Try to setup TimeZone
		if(tzone != null)
		{
			_tz = tzone.getID();
		}	
		else
		{
			// Fallback order: the anonymous TZID, then the user's time zone preference, then the
			// JVM default. If no user preference object exists and no zone was found, _tz keeps
			// its earlier value.
			if(_anon)
			{
				String tzid = UWCUserHelper.getAnonymousTZID(_reqCtx);
			
				if(tzid != null && tzid.length() > 0)
				{
					tzone = TimeZone.getTimeZone(tzid);
				}	
			}		

			if(tzone == null && _userPrefsObj != null)
			{
				_tz = _userPrefsObj.getTimeZone();

				if(_tz == null || _tz.length() <= 0)
				{
					_tz = TimeZone.getDefault().getID();
				}	
			}	
			
			if(tzone != null)
			{
				_tz = tzone.getID();
			}	
		}

		uwcLogger.exiting(CLASS_NAME, "constructTimeZone()");
 	}

	private void setMiniCalInfo()
	{
		uwcLogger.entering(CLASS_NAME, "setMiniCalInfo()");
		
		MiniCalendarView miniCal = (MiniCalendarView)getChild(CHILD_CC_MINICAL);
		// The mini calendar gets the week start and the view's base month URL for previous, next
		// and day links, so its clicks stay in month view.
		miniCal.setWeekStart(_firstDay);
			
		miniCal.setPreviousMonthURL(_monthURL);
		miniCal.setNextMonthURL(_monthURL);
		miniCal.setDayURL(_monthURL);
			
		miniCal.setCurrentDay(_startTime);
			
		//Construct Selected Day
		String currentDayValue = Integer.toString(_startTime.get(Calendar.DAY_OF_MONTH));
			
		if(currentDayValue != null)
		{
			miniCal.setSelectedDay(currentDayValue);
		}			
		uwcLogger.exiting(CLASS_NAME, "setMiniCalInfo()");
	}	

	private void setQuickNavigationInfo()
	{
		uwcLogger.entering(CLASS_NAME, "setQuickNavigationInfo()");
		CalQuickNavigationPageletView navigationPane = (CalQuickNavigationPageletView)getChild(CHILD_QUICK_NAVIGATION);
		if(navigationPane != null)
		{
			// The quick navigation pane receives the resolved _tz, so its date handling uses the
			// same zone as this view.
			navigationPane.setTimeZone(_tz);	
		}	
		
		uwcLogger.exiting(CLASS_NAME, "setQuickNavigationInfo()");
         }	
	
	private void setPageSessionValues()
	{
		uwcLogger.entering(CLASS_NAME, "setPageSessionValues()");

		// A group stores its group ID, a list with a count other than one stores the ";"-joined
		// IDs, and a single calendar stores its ID only when it is non-null.
		if(_calType != null && _calType.equals("group"))
		{
			setPageSessionAttribute("calid", (String) getPageSessionAttribute("calid"));
		}
		else if(_calidList.size() != 1)
		{
			setPageSessionAttribute("calid",UWCUtils.getDelimiterSeperatedString(UWCUtils.getStringArray(_calidList.toArray()),CALID_DELIMITER));    
		}
		else
		{
		
			if(_calidList.get(0) != null)
			{
				setPageSessionAttribute("calid",(String) _calidList.get(0));    
			}	
		}	

		setPageSessionAttribute("caltype", _calType);    
		// The stored date is the midnight start date in ISO form; constructStartDate reads it back
		// when the URL has no date.
		setPageSessionAttribute("date", _startTime.toISOString());    
		setPageSessionAttribute("category", _category);    
		setPageSessionAttribute("viewctx", "month");    
			
		uwcLogger.exiting(CLASS_NAME, "setPageSessionValues()");
	}

	 private void initializePreferences(RequestContext rctx)
	{
		uwcLogger.entering(CLASS_NAME, "initializePreferences()");

		// Called only once per bean, from beginDisplay; it fills all preference fields that later
		// construct methods read.
		_anon = UWCUserHelper.isAnonymous(rctx);

		_uwcResBundleObj = getUWCResourceBundle();

 		_userPrefsObj = UWCUserHelper.getUserPrefModel(rctx);
		
		// Common preferences are initialised on demand; a failure is only logged, and the getters
		// below are still called on the preference object.
		if(_userPrefsObj != null && (!_userPrefsObj.getInitialized()))
		{
			try
			{
				_userPrefsObj.initializeCommonPreferences();
			}
			catch (UWCException up)
			{
				if(uwcLogger.isLoggable(Level.WARNING)) 
				{
					uwcLogger.warning("Failed to Initialize Global options!");
                                }
			}
		}	
			
		_tFormat = _userPrefsObj.getTimeFormat();
		_dFormat = _userPrefsObj.getDateFormat();
		_delimiter = _userPrefsObj.getDateDelimiter();
	
		// The default calendar is used by constructCalIdList when neither the URL nor the session
		// names a calendar.
		_defCalId = UWCUtils.getDefaultCalendar(rctx);
	
		if(uwcLogger.isLoggable(Level.INFO)) 
		{
			uwcLogger.info("User's Default Calendar: " + _defCalId);
		} 	
		
		_calUserPrefsObj = UWCUserHelper.getCalUserPrefModel(rctx);
		
		UWCPreferences uwcCalPreffIterator = null, calprefsResBundle = null;
	
		if(_calUserPrefsObj != null && (!_calUserPrefsObj.getInitialized()))
		{
			try
			{
				_calUserPrefsObj.initializeCalendarPreferences();
			}
			catch (UWCException ce)
			{
				if(uwcLogger.isLoggable(Level.WARNING)) 
				{
					uwcLogger.warning("Failed to Initialize Calendar Preferences!");
                                }
			}
		}		
			
		_firstDay = _calUserPrefsObj.getFirstDay();
	
		if(uwcLogger.isLoggable(Level.INFO)) 
		{
			uwcLogger.info("User's First Day from prefs: " + _firstDay);
                } 

		// Weekend days are stored comma-separated and parsed into ints for getWeekends; an empty
		// value leaves _weekends null.
		String weekendDays = _calUserPrefsObj.getWeekendDays();

		if(weekendDays != null && weekendDays.length() > 0)
		{
			_weekends = UWCUtils.parseDelimitedStringToInt(weekendDays,",");

		}	
		
		_weekendDisplay = _calUserPrefsObj.getDisplayWeekend();
		
		if(uwcLogger.isLoggable(Level.INFO)) 
		{
			uwcLogger.info("User's weekend Display option: " + _weekendDisplay);
                } 	
		
		String tmpStr = _calUserPrefsObj.getSingleCalendarTZID();

		//Set User Preference on using calendar TimeZone
		if(tmpStr != null && tmpStr.length() > 0)
		{
			if(tmpStr.equals("1"))
			{
				_useCalendarTZ = true;
			}		
			else
			{
				_useCalendarTZ = false;
			}
		}	
		else
		{
			_useCalendarTZ = false;
		}	

		_ownedCalIds = UWCUserHelper.getOwnedCalIDs(getRequestContext());

		//Setting defaults if null
		if(_tFormat == null)
		{
			_tFormat = UWCUserHelper.getPerDomainConfigAttrValue(getRequestContext(),"uwc-user-attr-","sunUCTimeFormat","12");
		}	

		if(_dFormat == null)
		{
			_dFormat = UWCUserHelper.getPerDomainConfigAttrValue(getRequestContext(),"uwc-user-attr-","sunUCDateFormat","M/D/Y");
		}	
		
		if(_delimiter == null)
		{
			_delimiter = UWCUserHelper.getPerDomainConfigAttrValue(getRequestContext(),"uwc-user-attr-","sunUCDateDelimiter","/");
		}	

		if(_weekendDisplay == null)
		{
			_weekendDisplay = UWCUserHelper.getPerDomainConfigAttrValue(getRequestContext(),"uwc-user-attr-", "icsExtendedUserPrefs-ceIncludeWeekendInViews","true");
		}	
		
		uwcLogger.exiting(CLASS_NAME, "initializePreferences()");
	}	
/**
	 * This method sets up an CalendarBaseModel object that refers to 
	 * the CalendarBaseModel instantiated during request.
	 */
	private CalendarBaseModel getCalendarBaseModel()
	{
		uwcLogger.entering(CLASS_NAME, "getCalendarBaseModel()");

		// The base model is fetched through _reqCtx once and reused; _reqCtx is set in
		// beginDisplay before this is first called there.
		if(_calendarBaseModelObject == null)
		{
			 _calendarBaseModelObject = UWCUserHelper.getCalendarBaseModel(_reqCtx);
		}

		uwcLogger.exiting(CLASS_NAME, "getCalendarBaseModel()");
        	return(_calendarBaseModelObject);
	}
	
	private EventsModel getEventsModel()
	{
		uwcLogger.entering(CLASS_NAME, "getEventsModel()");

		// The events model comes from the current request's model manager and is cached for the
		// rest of this bean's use.
		if(_eventsModelObj == null)
		{
			_eventsModelObj = (EventsModel) getRequestContext().getModelManager().getModel(EventsModel.class);
		}
		
	        uwcLogger.exiting(CLASS_NAME, "getEventsModel()");
        	return(_eventsModelObj);
	}
}
