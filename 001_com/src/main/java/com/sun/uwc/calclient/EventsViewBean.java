/*
 * Drives the calendar events list page. It works out which calendars to show, loads their events
 * for a day, week or month around a selected date, and handles the page's Go, back, forward,
 * search, save and delete submissions. getDisplayURL runs first: it reads request and page-session
 * flags and picks one of seven JSPs. beginDisplay then resolves calendars through processCalids,
 * derives date, view context, category, sort order and time zone from the URL, the list model, the
 * page session and defaults, and executes the list model. Most instance fields are filled by
 * initializeData on the first createChild or beginDisplay call and are shared by every later step.
 * Request handlers write the selected date back into the list model and forward to this page, and
 * page-session attributes carry calendar, date, view and error state into the next render.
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
import com.meltatra.jato.view.html.CheckBox;
import com.meltatra.jato.view.html.ComboBox;
import com.meltatra.jato.view.html.HiddenField;
import com.meltatra.jato.view.html.StaticTextField;
import com.meltatra.jato.view.html.TextField;
import com.sun.comclient.calendar.CalendarException;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.ICalendar;
import com.sun.comclient.calendar.socs.SOCSCalendar;
import com.sun.uwc.MasterHeadPageletView;
import com.sun.uwc.calclient.model.EventsListModel;
import com.sun.uwc.calclient.model.EventsModel;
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
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Events list View Bean.
 */

public class EventsViewBean extends ViewBeanBase {

  ////////////////////////////////////////////////////////////////////////////////
  // Constants
  ////////////////////////////////////////////////////////////////////////////////
  
  public static final String PAGE_NAME               = "Events";
  /**
   * The seven JSP targets; getDisplayURL returns exactly one of them per request, chosen from the
   * error, print, search and anonymous flags.
   */
  public static final String DEFAULT_DISPLAY_URL     = "/uwc/calclient/EventsManager.jsp";
  public static final String PRINT_VIEW_URL          = "/uwc/calclient/EventsManagerPrint.jsp";
  public static final String SEARCH_VIEW_URL         = "/uwc/calclient/eventsSearch.jsp";
  public static final String ANON_SEARCH_VIEW_URL    = "/uwc/calclient/eventsSearchAnon.jsp";
  public static final String ANON_VIEW_URL           = "/uwc/calclient/EventsManagerAnon.jsp";
  public static final String ERROR_VIEW_URL          = "/uwc/calclient/eventsError.jsp";
  public static final String ERROR_ANON_VIEW_URL     = "/uwc/calclient/eventsanonError.jsp";
  
  /**
   * Child names. Each name registered in registerChildren has a matching branch in createChild, so
   * a new child needs both: createChild returns null for any name it does not match.
   */
  public static final String CHILD_MASTER_HEAD        = "MasterHead";
  public static final String CHILD_APPL_BAR           = "CalApplBar";
  public static final String CHILD_CC_TOOL_BAR        = "CalToolBar";
  public static final String CHILD_ERROR_PLUGIN       = "errorPlugin";
  public static final String CHILD_FULL_PAGE_ERROR_PLUGIN = "FullPageErrorPlugin";
  public static final String CHILD_EVENTS_TILED_VIEW   = "EventsTiledView";
  public static final String CHILD_SELECTED_DATE_IN_UTC   = "SelectedDateInUTC";
  public static final String CHILD_TIME_ZONE  = "TimeZone";
  public static final String CHILD_SORT_CRITERIA  = "SortCriteria";
  public static final String CHILD_SEARCH_TEXT    = "SearchText";
  public static final String CHILD_CURRENT_MONTH  = "CurrentMonth";
  public static final String CHILD_CURRENT_DAY    = "CurrentDay";
  public static final String CHILD_CURRENT_YEAR   = "CurrentYear";
  public static final String CHILD_VIEW_CONTEXT   = "ViewContext";
  public static final String CHILD_VIEW_CATEGORY  = "ViewCategory";
  public static final String CHILD_CONTEXT_NAME     = "ContextName";
  public static final String CHILD_CONTEXT_DURATION = "ContextDuration";
  /**
   * Hold the localized previous and next navigation labels that beginDisplay sets from the view
   * context after the events load.
   */
  public static final String CHILD_EVENTS_FOR_PREV_CTX= "EventsForPrevCtx";
  public static final String CHILD_EVENTS_FOR_NEXT_CTX= "EventsForNextCtx";
  /**
   * Receives the context query string that beginDisplay builds from the request and the
   * page-session attributes; it is set to an empty string when none is produced.
   */
  public static final String CHILD_CONTEXT_QUERY_STRING = "ContextQueryString";

  /**
   * Event filter picker, bound in createChild to the list model's eventsFilter field.
   */
  public static final String CHILD_EVENTS_FILTER   = "EventsFilter";

  /**
   * Button names; they line up with handleSearchRequest, handleGoRequest, handleSaveRequest and
   * handleDeleteRequest below.
   */
  public static final String CHILD_SEARCH         = "Search";
  public static final String CHILD_GO             = "Go";
  public static final String CHILD_SAVE           = "Save";
  public static final String CHILD_DELETE         = "Delete";
  
  /**
   * Quick event add pagelet; beginDisplay hands it the same effective time zone that the list
   * uses.
   */
  public static final String CHILD_QUICKADD           = "quickadd";

  /**
   * Assigned in the static initializer at the end of the class, which runs at class initialization
   * before any constructor, so the constructor can already log through it.
   */
  private static transient Logger _log = null;

  ////////////////////////////////////////////////////////////////////////////////
  // Instance variables
  ////////////////////////////////////////////////////////////////////////////////
  
  private transient String        _methodTitle = null;        // method title used for entering/exiting logs
  /**
   * Single-event model; Save and Delete load each tile's calid, uid and rid into it and then run
   * an update or a delete context.
   */
  private transient EventsModel  _eventsModel = null;
  /**
   * Main list model: it holds the query (calids, date range, view context, category, search text,
   * sort) and most bound field values, and beginDisplay executes it.
   */
  private transient EventsListModel  _eventsListModel = null;
  /**
   * Receives the list model's events and sort criteria after each successful execute and backs
   * EventsTileView, so tiles and headers show the same order.
   */
  private transient EventsListModel  _eventsTiledModel = null; // model for task tiles
  /**
   * Stays null until initializeData runs; createChild and beginDisplay use its null value to
   * decide whether initialization is still needed.
   */
  private transient RequestContext     _reqCtx = null;
  /**
   * Resource bundle for the combo box option lists; it stays null when loading throws
   * UWCException.
   */
  private transient UWCPreferences        _rb = null;
  /**
   * Calendar preferences: the source of the default calendar, of calendar-group members and of the
   * single-calendar time zone switch.
   */
  private transient CalUserPreferencesModel  _cPrefs = null;
  
  private transient boolean  _isAnonymous = false;    // Is the requesting user Anonymous?

  /**
   * Set only for authenticated users by loadEventCalendar; beginDisplay uses its time zone when
   * _useCalendarTimeZone is on.
   */
  private transient ICalendar _eventCalendar = null;
  /**
   * For anonymous users it is set only when the calendar's properties can be fetched from the
   * server.
   */
  private transient String    _eventCalid = null;          // calid of the loaded event calendar
  /**
   * Recorded by processCalids, then written into the print URL and the page session so that the
   * next request can reopen the same calendar view.
   */
  private transient String    _eventsListViewCalid = null;        // calid associated with current events view
  /**
   * One of "calid", "group" or "temporaryCalids" once processCalids has found a calendar; an
   * unexpected caltype is stored as "calid".
   */
  private transient String    _eventsListViewCalType = null;        // calType associated with current events view
  /**
   * Taken from the calendar preferences, or from UWCUtils.getDefaultCalendar when that is null. It
   * is the calid used for authenticated users with no other choice, and the calendar loaded for
   * groups and temporary sets.
   */
  private transient String    _defaultCalendar = null;
  /**
   * Falls back to "12" when no preference is available or the request context is missing.
   */
  private transient String    _usersTimeFormatPref = null;
  /**
   * For anonymous users the anonymous TZID takes priority over the stored preference.
   */
  private transient String    _usersTimeZonePref = null;
  /**
   * The string "true" in any case selects the error view. getDisplayURL reads it from the request
   * and then from the page session; beginDisplay returns before executing the model when it is
   * set.
   */
  private transient String    _isErrorCalView = null;
  /**
   * True only when the single-calendar time zone preference equals "1"; beginDisplay then prefers
   * the calendar's own zone over the user's.
   */
  private transient boolean    _useCalendarTimeZone = false;
  private transient boolean    _enableSearchMode = false;      // is Event Search enabled?
  /**
   * Set from the printable request parameter. When it is true, beginDisplay skips building the
   * print URL and writing the view state to the page session.
   */
  private transient boolean    _isPrintView = false;
  /**
   * Set by processCalids from calendar ownership and returned by beginShowInvitationsDisplay.
   */
  private transient boolean    _showInvitations = false;

  /**
   * Search text from the searchString parameter, or the decoded page-session copy; any non-empty
   * value turns on search mode in getDisplayURL.
   */
  private transient String   _searchStringInUrl = null;

  /**
   * Category used when neither the URL, the model nor the page session supplies one.
   */
  private static final String      DEFAULT_CATEGORY = "All";

  // Class
  public static final String CLASS_NAME = "EventsViewBean";
  
  /**
   * Null initial value given to every field built in createChild, so bound fields show what their
   * model holds.
   */
  public static final transient String NULL_FIELD_VALUE = null;

  //Event List Tiled model
  public static final String EVENT_TILED_MODEL_NAME = "EventListModelForEventsTiles";

  public static final String ENABLE_SEARCH_MODE_KEY = "EnableSearchMode";
  /**
   * Request parameter; "true" forces the plain list even when a search string or searchMode=true
   * is present.
   */
  public static final String FORCE_EVENTS_LIST_KEY  = "forceEventsList";

  ////////////////////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////////////////////

  /**
   Default constructor.
   */
  public EventsViewBean() {
    super(PAGE_NAME);
    _log.entering(CLASS_NAME, "EventsViewBean()");

    // Children must be registered before any getChild call. The view objects themselves are built
    // lazily by createChild when each one is first requested.
    registerChildren();

    _log.exiting(CLASS_NAME, "EventsViewBean()");
  }

  ////////////////////////////////////////////////////////////////////////////////
  // ViewBean methods
  ////////////////////////////////////////////////////////////////////////////////

  /**
   Registers child views.

   @see com.meltatra.jato.view.ViewBeanBase#registerChildren()
   */
   protected void registerChildren() {
     _log.entering(CLASS_NAME, "registerChildren()");
     // Each class is resolved once through classForName and cached in a static field shared by all
     // instances. Several names share one class, for example three hidden fields all use
     // hiddenFieldClass, so only the first registration loads it.
     registerChild(CHILD_MASTER_HEAD, 
		   (masterHeadPageletViewClass == null ?
		    (masterHeadPageletViewClass = classForName( "com.sun.uwc.MasterHeadPageletView" ) ) : masterHeadPageletViewClass ) );
     registerChild(CHILD_APPL_BAR, 
		   (calApplBarPageletViewClass == null ?
		    (calApplBarPageletViewClass = classForName( "com.sun.uwc.calclient.CalApplBarPageletView" ) ) : calApplBarPageletViewClass ) );
     registerChild(CHILD_CC_TOOL_BAR, 
		   (calToolBarPageletViewClass == null ?
		    (calToolBarPageletViewClass = classForName( "com.sun.uwc.calclient.CalToolBarPageletView" ) ) : calToolBarPageletViewClass ) );
     registerChild(CHILD_ERROR_PLUGIN, 
		   (uwcErrorPageletViewClass == null ?
		    (uwcErrorPageletViewClass = classForName( "com.sun.uwc.common.UWCErrorPageletView" ) ) : uwcErrorPageletViewClass ) );
     registerChild(CHILD_FULL_PAGE_ERROR_PLUGIN, 
		   (fullPageErrorPageletViewClass == null ?
		    (fullPageErrorPageletViewClass = classForName( "com.sun.uwc.common.FullPageErrorPageletView" ) ) : fullPageErrorPageletViewClass ) );
     registerChild(CHILD_EVENTS_TILED_VIEW, 
		   (eventsTileViewClass == null ?
		    (eventsTileViewClass = classForName( "com.sun.uwc.calclient.EventsTileView" ) ) : eventsTileViewClass ) );
     // Selected date, time zone and sort order travel as hidden form fields, so a submit posts
     // them back into the list model.
     registerChild(CHILD_SELECTED_DATE_IN_UTC, 
		   (hiddenFieldClass == null ?
		    (hiddenFieldClass = classForName( "com.meltatra.jato.view.html.HiddenField" ) ) : hiddenFieldClass ) );
     registerChild(CHILD_TIME_ZONE,
                   (hiddenFieldClass == null ?
                    (hiddenFieldClass = classForName("com.meltatra.jato.view.html.HiddenField" ) ) : hiddenFieldClass ) );
     registerChild(CHILD_SORT_CRITERIA, 
		   (hiddenFieldClass == null ?
		    (hiddenFieldClass = classForName( "com.meltatra.jato.view.html.HiddenField" ) ) : hiddenFieldClass ) );
     registerChild(CHILD_SEARCH_TEXT, 
		   (textFieldClass == null ?
		    (textFieldClass = classForName( "com.meltatra.jato.view.html.TextField" ) ) : textFieldClass ) );
     // The month, day and year pickers, and also the view, filter and category pickers, are all
     // ComboBox children.
     registerChild(CHILD_CURRENT_MONTH, 
		   (comboBoxClass == null ?
		    (comboBoxClass = classForName( "com.meltatra.jato.view.html.ComboBox" ) ) : comboBoxClass ) );
     registerChild(CHILD_CURRENT_DAY, 
		   (comboBoxClass == null ?
		    (comboBoxClass = classForName( "com.meltatra.jato.view.html.ComboBox" ) ) : comboBoxClass ) );
     registerChild(CHILD_CURRENT_YEAR, 
		   (comboBoxClass == null ?
		    (comboBoxClass = classForName( "com.meltatra.jato.view.html.ComboBox" ) ) : comboBoxClass ) );
     registerChild(CHILD_VIEW_CONTEXT, 
		   (comboBoxClass == null ?
		    (comboBoxClass = classForName( "com.meltatra.jato.view.html.ComboBox" ) ) : comboBoxClass ) );
     registerChild(CHILD_EVENTS_FILTER, 
			 (comboBoxClass == null ?
			(comboBoxClass = classForName( "com.meltatra.jato.view.html.ComboBox" ) ) : comboBoxClass ) );
     registerChild(CHILD_VIEW_CATEGORY, 
		   (comboBoxClass == null ?
		    (comboBoxClass = classForName( "com.meltatra.jato.view.html.ComboBox" ) ) : comboBoxClass ) );
     registerChild(CHILD_CONTEXT_NAME, 
		   (staticTextFieldClass == null ?
		    (staticTextFieldClass = classForName( "com.meltatra.jato.view.html.StaticTextField" ) ) : staticTextFieldClass ) );
     registerChild(CHILD_CONTEXT_DURATION, 
		   (staticTextFieldClass == null?
		    (staticTextFieldClass = classForName( "com.meltatra.jato.view.html.StaticTextField" ) ) : staticTextFieldClass ) );
     registerChild(CHILD_SEARCH, 
		   (buttonClass == null ?
		    (buttonClass = classForName( "com.meltatra.jato.view.html.Button" ) ) : buttonClass ) );
     registerChild(CHILD_GO, 
		   (buttonClass == null ?
		    (buttonClass = classForName( "com.meltatra.jato.view.html.Button" ) ) : buttonClass ) );
     registerChild(CHILD_SAVE, 
		   (buttonClass == null ?
		    (buttonClass = classForName( "com.meltatra.jato.view.html.Button" ) ) : buttonClass ) );
     registerChild(CHILD_DELETE, 
		   (buttonClass == null ?
		    (buttonClass = classForName( "com.meltatra.jato.view.html.Button" ) ) : buttonClass ) );

     registerChild(CHILD_QUICKADD,
		   (calQuickEventAddViewClass == null ?
		    (calQuickEventAddViewClass = classForName( "com.sun.uwc.calclient.CalQuickEventAddView" ) ) : calQuickEventAddViewClass ) );
     registerChild(CHILD_EVENTS_FOR_PREV_CTX, 
		   (staticTextFieldClass == null ?
		    (staticTextFieldClass = classForName( "com.meltatra.jato.view.html.StaticTextField" ) ) : staticTextFieldClass ) );
     registerChild(CHILD_EVENTS_FOR_NEXT_CTX, 
		   (staticTextFieldClass == null ?
		    (staticTextFieldClass = classForName( "com.meltatra.jato.view.html.StaticTextField" ) ) : staticTextFieldClass ) );
     registerChild(CHILD_CONTEXT_QUERY_STRING, 
		   (staticTextFieldClass == null ?
		    (staticTextFieldClass = classForName( "com.meltatra.jato.view.html.StaticTextField" ) ) : staticTextFieldClass ) );
     _log.exiting(CLASS_NAME, "registerChildren()");
   }

  /**
   Creates child views.

   @see com.meltatra.jato.view.ViewBeanBase#createChild(String)
   */
   protected View createChild(String name) {
     // Stores the title so that every return path below logs the same exit text.
     _log.entering(CLASS_NAME, _methodTitle = "createChild(" + name + ")");

     // Most children bind to _eventsListModel or read _rb and _reqCtx, so the first child request
     // must fill them. A null _reqCtx marks that initializeData has not run yet.
     if (null == _reqCtx) {
       initializeData();
     }

     // A null name yields no view rather than an exception.
     if (null == name) {
       _log.exiting(CLASS_NAME, _methodTitle);
       return null;
     }

     if (name.equals(CHILD_MASTER_HEAD)) {
       MasterHeadPageletView view = new MasterHeadPageletView(this, name);
       _log.exiting(CLASS_NAME, _methodTitle);
       return view;
     }
     if (name.equals(CHILD_APPL_BAR)) {
       CalApplBarPageletView view = new CalApplBarPageletView(this, name);
       _log.exiting(CLASS_NAME, _methodTitle);
       return view;
     }
     if (name.equals(CHILD_CC_TOOL_BAR)) {
       CalToolBarPageletView view = new CalToolBarPageletView(this, name);
       _log.exiting(CLASS_NAME, _methodTitle);
       return view;
     }
     if (name.equals(CHILD_ERROR_PLUGIN)) {
       UWCErrorPageletView view = new UWCErrorPageletView(this, name);
       _log.exiting(CLASS_NAME, _methodTitle);
       return view;
     }
     if (name.equals(CHILD_FULL_PAGE_ERROR_PLUGIN)) {
       FullPageErrorPageletView view = new FullPageErrorPageletView(this, CHILD_FULL_PAGE_ERROR_PLUGIN);
       _log.exiting(CLASS_NAME, _methodTitle);
       return view;
     }
     if (name.equals(CHILD_EVENTS_TILED_VIEW)) {
       // The tiled view reads its rows from _eventsTiledModel, which beginDisplay fills only after
       // the list model executes successfully.
       EventsTileView view = new EventsTileView(this, name, _eventsTiledModel);
       _log.exiting(CLASS_NAME, _methodTitle);
       return view;
     } 
     if (name.equals(CHILD_SELECTED_DATE_IN_UTC)) {
       // The fourth argument is the model field the child binds to; here it equals the child name,
       // so the posted value lands in the model under SelectedDateInUTC.
       HiddenField  hidden = new HiddenField(this, _eventsListModel, 
					     CHILD_SELECTED_DATE_IN_UTC, 
					     CHILD_SELECTED_DATE_IN_UTC, NULL_FIELD_VALUE);
       _log.exiting(CLASS_NAME, _methodTitle);
       return hidden;
     }  
     if (name.equals(CHILD_TIME_ZONE)) {
       HiddenField  hidden = new HiddenField(this, _eventsListModel, CHILD_TIME_ZONE,
                                             CHILD_TIME_ZONE, NULL_FIELD_VALUE);
       _log.exiting(CLASS_NAME, _methodTitle);
       return hidden;
     }
     if (name.equals(CHILD_SORT_CRITERIA)) {
       HiddenField  hidden = new HiddenField(this, _eventsListModel, CHILD_SORT_CRITERIA, 
					     CHILD_SORT_CRITERIA, NULL_FIELD_VALUE);
       _log.exiting(CLASS_NAME, _methodTitle);
       return hidden;
     }  
     if (name.equals(CHILD_SEARCH_TEXT)) {
       TextField textfield = new TextField(this, _eventsListModel, CHILD_SEARCH_TEXT, 
					     CHILD_SEARCH_TEXT, NULL_FIELD_VALUE);
       _log.exiting(CLASS_NAME, _methodTitle);
       return textfield;
     }

     if (name.equals(CHILD_CONTEXT_QUERY_STRING)) {
       // Not bound to a model: it starts as an empty string, and beginDisplay sets its value
       // directly.
       StaticTextField  statictext = new StaticTextField(this, CHILD_CONTEXT_QUERY_STRING, "");
       _log.exiting(CLASS_NAME, _methodTitle);
       return statictext;
     }

     if (name.equals(CHILD_CURRENT_MONTH)) {
       // The child name and the model field differ here. CurrentMonth binds to StartMonth, just as
       // CurrentDay binds to StartDay and CurrentYear to StartYear.
       ComboBox combobox = new ComboBox(this, _eventsListModel, 
					CHILD_CURRENT_MONTH, 
					"StartMonth", NULL_FIELD_VALUE);
       // Options are localized through _rb, with display names and values taken from the matching
       // UWCConstants arrays.
       combobox.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-common-", 
							     UWCConstants.monthNames, UWCConstants.monthValues));
       _log.exiting(CLASS_NAME, _methodTitle);
       return combobox;
     } 
     if (name.equals(CHILD_CURRENT_DAY)) {
       ComboBox combobox = new ComboBox(this, _eventsListModel, 
					CHILD_CURRENT_DAY, "StartDay", NULL_FIELD_VALUE);
       combobox.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-common-", 
							     UWCConstants.dayNames, UWCConstants.dayValues));
       _log.exiting(CLASS_NAME, _methodTitle);
       return combobox;
     } 
     if (name.equals(CHILD_CURRENT_YEAR)) {
       ComboBox combobox = new ComboBox(this, _eventsListModel, 
					CHILD_CURRENT_YEAR, "StartYear", NULL_FIELD_VALUE);
       combobox.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-common-", 
							     UWCConstants.yearNames, UWCConstants.yearValues));
       _log.exiting(CLASS_NAME, _methodTitle);
       return combobox;
     } 
     if (name.equals(CHILD_VIEW_CONTEXT)) {
       ComboBox  combobox = new ComboBox(this, _eventsListModel, 
					 CHILD_VIEW_CONTEXT, 
					 CHILD_VIEW_CONTEXT, NULL_FIELD_VALUE);
       // View-context choices use the events key prefix; the chosen value is what beginDisplay
       // later compares with day, week and month.
       combobox.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-calclient-events-", 
							     UWCConstants.eventViewContextNames, UWCConstants.eventViewContextValues));
       _log.exiting(CLASS_NAME, _methodTitle);
       return combobox;
     }  
     if (name.equals(CHILD_VIEW_CATEGORY)) {
       ComboBox combobox = new ComboBox(this, _eventsListModel, 
					CHILD_VIEW_CATEGORY, 
					CHILD_VIEW_CATEGORY, NULL_FIELD_VALUE);
       combobox.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-calclient-common-", 
							     UWCConstants.categoryNames, UWCConstants.categoryValues));
       _log.exiting(CLASS_NAME, _methodTitle);
       return combobox;
     }  
     if (name.equals(CHILD_CONTEXT_NAME)) {
       StaticTextField statictext = new StaticTextField(this, 
							_eventsListModel, 
							CHILD_CONTEXT_NAME, "ContextText", NULL_FIELD_VALUE);
       _log.exiting(CLASS_NAME, _methodTitle);
       return statictext;
     }  
     if (name.equals(CHILD_CONTEXT_DURATION)) {
       StaticTextField statictext = new StaticTextField(this, 
							_eventsListModel, 
							CHILD_CONTEXT_DURATION, "ContextDuration", NULL_FIELD_VALUE);
       _log.exiting(CLASS_NAME, _methodTitle);
       return statictext;
     }  
     if (name.equals(CHILD_SEARCH)) {
       // The label falls back to the constructor's value when no localized string exists. The
       // title attribute falls back to built-in English text.
       Button button = new Button(this, CHILD_SEARCH, CHILD_SEARCH);
       String str = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-common-search");
       if (null != str) {
	 button.setValue(str);
       }
       button.setExtraHtml("title=\"" + 
			   UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-toolbar-tooltip-SearchEvents",
								 "Search Events") + "\"");
       _log.exiting(CLASS_NAME, _methodTitle);
       return button;
     }  
     if (name.equals(CHILD_GO)) {
       // Go, Save and Delete put a space on each side of the label; for example, a localized "Go"
       // becomes " Go ".
       Button button = new Button(this, "Go", " Go ");
       String str = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-common-go");
       if (null != str) {
	 button.setValue(" " + str + " ");
       }
       button.setExtraHtml("title=\"" + 
			   UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-events-Go-title",
								 "Display Events that Match Criteria") + "\"");
       _log.exiting(CLASS_NAME, _methodTitle);
       return button;
     } 
     if (name.equals(CHILD_SAVE)) {
       Button button = new Button(this, "Save", " Save ");
       String str = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-common-save");
       if (null != str) {
	 button.setValue(" " + str + " ");
       }
       button.setExtraHtml("title=\"" + 
			   UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-events-Save-title",
		 						"Save Changes to Event List") + "\"");
       _log.exiting(CLASS_NAME, _methodTitle);
       return button;
     }  
     if (name.equals(CHILD_DELETE)) {
       Button button = new Button(this, "Delete", " Delete ");
       String str = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-common-delete");
       if (null != str) {
	 button.setValue(" " + str + " ");
       }
       button.setExtraHtml("title=\"" + 
			   UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-events-Delete-title",
								   "Delete Selected Events") + "\"");
       _log.exiting(CLASS_NAME, _methodTitle);
       return button;
     } 
     if (name.equals(CHILD_QUICKADD)){
       // Returned without the exit log line, unlike most other branches.
       return new CalQuickEventAddView(this, name);
     }
     if (name.equals(CHILD_EVENTS_FOR_PREV_CTX)) {
       // Unbound static text; beginDisplay fills it with the previous-period label once events
       // have loaded.
       StaticTextField statictext = new StaticTextField(this, CHILD_EVENTS_FOR_PREV_CTX, NULL_FIELD_VALUE);
       _log.exiting(CLASS_NAME, _methodTitle);
       return statictext;
     }  
     if (name.equals(CHILD_EVENTS_FOR_NEXT_CTX)) {
       StaticTextField statictext = new StaticTextField(this, CHILD_EVENTS_FOR_NEXT_CTX, NULL_FIELD_VALUE);
       _log.exiting(CLASS_NAME, _methodTitle);
       return statictext;
     }  
     if (name.equals(CHILD_EVENTS_FILTER)) {
         // Bound to the list model's eventsFilter field, with localized filter options.
         ComboBox combobox = new ComboBox(this, _eventsListModel,
        		 CHILD_EVENTS_FILTER,
                          "eventsFilter", NULL_FIELD_VALUE);
       	 combobox.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-calclient-events-",
       			 UWCConstants.eventfilterNames,UWCConstants.eventfilterValues ));
       	 return combobox;

     }
     // Unmatched names yield null, so any child registered above must have a branch here.
     _log.exiting(CLASS_NAME, _methodTitle);
     return null;

   }

  /**
   * Prepares the events list, the printable URL and the navigation labels for display.
   */  
  public void beginDisplay(DisplayEvent event) throws ModelControlException {
    _log.entering(CLASS_NAME, "beginDisplay()");
    // The base display runs first. Initialization is repeated here because a display can begin
    // before any child has been created.
    super.beginDisplay(event);
    if (null == _reqCtx) {
      initializeData();
    }
    
    // Calendar resolution must come first: it adds calids to the list model, sets _showInvitations
    // and loads _eventCalendar and _eventCalid, which the time zone choice below relies on.
    processCalids(event);

    // This cast holds only for JSP-driven display events; any other event type would fail here.
    HttpServletRequest httpRequestObj = (HttpServletRequest)((JspDisplayEvent)event).getPageContext().getRequest();

    String date = httpRequestObj.getParameter("date");
    String viewctx = httpRequestObj.getParameter("viewctx");
    String  category = httpRequestObj.getParameter("category");
    String  sortcriteria = httpRequestObj.getParameter("sortCriteria");

    if (_log.isLoggable(Level.FINEST)) {
      _log.finest("selectedDate in url: " + date);
      _log.finest("viewContext in url: " + viewctx);
      _log.finest("viewCategory in url: " + category);
    }
    
    // Date fallback order: URL, then the model's SelectedDateInUTC field (set by the handlers
    // before forwarding), then the page session. The value can still end up null.
    if (null == date) {
      date = (String)_eventsListModel.getValue(CHILD_SELECTED_DATE_IN_UTC);
      if (_log.isLoggable(Level.FINEST)) {
	_log.finest("selectedDate set to value from model: " + date);
      }      
    }
    // View context fallback: URL, then model, then "day".
    if (null == viewctx) {
		viewctx = (String) _eventsListModel
				.getValue(CHILD_VIEW_CONTEXT);
		if (_log.isLoggable(Level.FINEST)) {
			_log
					.finest("viewContext set to value from model: "
							+ viewctx);
		}
	}

	// Category fallback: URL, then model, then page session, then "All", so category is never null
	// after this block.
	if (null == category) {
		category = (String) _eventsListModel
				.getValue(CHILD_VIEW_CATEGORY);
		if (_log.isLoggable(Level.FINEST)) {
			_log
					.finest("viewCategory set to value from model: "
							+ category);
		}
	}
    
	if (null == viewctx) {
		viewctx = "day";
      if (_log.isLoggable(Level.FINEST)) {
	_log.finest("viewContext set to: " + viewctx);
      }      
    }

	if (null == date) {
		date = (String) getPageSessionAttribute("date");
		if (_log.isLoggable(Level.FINEST)) {
			_log.finest("selectedDate set to value from model: "
					+ date);
		}
	}

	if (null == category) {
		category = (String) getPageSessionAttribute("category");
		if (_log.isLoggable(Level.FINEST)) {
			_log.finest("viewCategory set to value from model: "
					+ category);
		}
		if (null == category) {
			category = DEFAULT_CATEGORY;

		}
	}

	DateTime startTime = null;
	TimeZone effectiveTimeZone = null;
	// The calendar's zone is used only when the single-calendar preference is on. Anonymous users
	// look it up on the server through _eventCalid, while authenticated users take it from
	// _eventCalendar. Otherwise, or when those give nothing, the user preference is used and
	// finally GMT.
	if (_useCalendarTimeZone) {
		if (_isAnonymous) {
			effectiveTimeZone = getUsersEffectiveTimeZone(null, _eventCalid,
					_usersTimeZonePref, true);
		} else {
			effectiveTimeZone = getUsersEffectiveTimeZone(_eventCalendar, 
					null, _usersTimeZonePref, true);
		}
	} else {
		effectiveTimeZone = getUsersEffectiveTimeZone(null, null,
				_usersTimeZonePref, true);
	}

	// An unparsable date is logged and dropped, so the page falls back to the current time in the
	// effective zone instead of failing.
	if (null != date) {
		try {
			if (null == effectiveTimeZone) {
				startTime = new DateTime(date);
			} else {
				startTime = new DateTime(date, effectiveTimeZone);
			}
		} catch (Exception e) {
			if (_log.isLoggable(Level.SEVERE)) {
				_log.severe("Couldn't part selected date: " + e);
			}
			startTime = null;
		}
	}
    // With no usable date, the view centres on now; for example, a first visit with no date
    // anywhere shows today in a day view.
    if (null == startTime) {
        if (null == effectiveTimeZone) {
            startTime = new DateTime();
        } else {
            startTime = new DateTime(effectiveTimeZone);
        }
    }
    
    /* 
     * A full page error is already pending: nothing more to prepare
     */
    String showErrorCalView = (String)getPageSessionAttribute("errorCalView");
    // A full-page error already set by forwardToFullErrorPage stops preparation before the model
    // is filled or executed.
    if ( (showErrorCalView != null) && (showErrorCalView.equals("true")) )
        return;

    /*
     * Reject dates outside the supported range with a full page error
     */
    if (checkDateSpan(startTime) == false) {
    	// Dates outside 2000 to 2037 forward to the out-of-bounds full-page error and stop; for
    	// example, a selected date in 1999 never reaches the model.
    	forwardToFullErrorPage(
	    "uwc-calclient-error-FullPageError-DateOutOfBounds-summary",
	    "uwc-calclient-error-FullPageError-DateOutOfBounds-subtitle",
	    "uwc-calclient-error-FullPageError-DateOutOfBounds-description");
    	return;
    }

    // The queried range runs from a context start, computed by UWCUtils from the selected date,
    // the view context and the date's first day of week, to an end derived from that start.
    DateTime contextStart = UWCUtils.getContextStart(startTime,viewctx,startTime.getFirstDayOfWeek());
    DateTime contextEnd = UWCUtils.getContextEnd(contextStart, viewctx);
    
    // These four setters describe the query and must all run before execute below.
    _eventsListModel.setViewContext(viewctx);
    _eventsListModel.setSelectedDate(startTime);
    _eventsListModel.setStartTime(contextStart);
    _eventsListModel.setEndTime(contextEnd);

    _log.finest("isAnon is " + _isAnonymous);
    _eventsListModel.setAnonymous(_isAnonymous);

    // The tiled model is given the same anonymous flag as the list model, so rows render
    // consistently.
    _eventsTiledModel.setAnonymous(_isAnonymous);

    // Search text from the URL or the page session is applied only in search mode; in list mode
    // the model keeps whatever text it already has.
    _eventsListModel.enableSearchTextMode(_enableSearchMode);
    if (_enableSearchMode) {
      if (null != _searchStringInUrl) {
	if (_log.isLoggable(Level.FINEST)) {
	  _log.finest("Setting search string to: " + _searchStringInUrl);
	}
	_eventsListModel.setSearchText(_searchStringInUrl);
      }
    }
    if (null != category) {
		_eventsListModel.setCategory(category);
	}
    // Sorting is always enabled. A sort criterion already held in the model wins, then the
    // sortCriteria parameter, then TitleAscending.
    _eventsListModel.enableEventSorting(true);

    if (null == _eventsListModel.getSortCriteria()) {
      if (null == sortcriteria) {
	_eventsListModel.setSortCriteria("TitleAscending");
      } else {
	_eventsListModel.setSortCriteria(sortcriteria);
      }
    }
    
    // The print page needs no print link, so this whole block runs only for the normal views,
    // including the page-session saves of calid, date, view and category.
    if ( _isPrintView == false ) {
      /*
       * Set the printable URL for print icon.
       */
      CalToolBarPageletView toolBar = ((CalToolBarPageletView)getChild(CHILD_CC_TOOL_BAR));
      
      // Produces, for example, prefix +
      // "calclient/Events?calid=X&caltype=calid&searchMode=false&date=<ISO>&viewctx=day&category=All&sortCriteria=TitleAscending&printable=true".
      // Every value except the date is URL-encoded as UTF-8.
      NonSyncStringBuffer printUrlBuffer = new NonSyncStringBuffer(UWCUtils.getContextPathPrefix(_reqCtx));
		printUrlBuffer.ensureCapacity(256);
		printUrlBuffer.append("calclient/");
		printUrlBuffer.append(PAGE_NAME);
		printUrlBuffer.append("?");
      // calid and caltype are added only as a pair, and they are saved to the page session so that
      // processCalids can fall back to them on the next request.
      if ( (_eventsListViewCalid != null) && (_eventsListViewCalType != null) ) {
	  printUrlBuffer.append("calid");
	  printUrlBuffer.append("=");
	  printUrlBuffer.append(urlEncodeData(_eventsListViewCalid, "UTF-8"));
	  printUrlBuffer.append("&");
	  setPageSessionAttribute("calid", _eventsListViewCalid);

	  printUrlBuffer.append("caltype");
	  printUrlBuffer.append("=");
	  printUrlBuffer.append(urlEncodeData(_eventsListViewCalType, "UTF-8"));
	  printUrlBuffer.append("&");
	  setPageSessionAttribute("caltype", _eventsListViewCalType);
      }
      
      String searchStr = _eventsListModel.getSearchText();
      String ctxQueryStr = null;
      // The search string joins the print URL only when the model has one; an empty search is left
      // out entirely.
      if (null != searchStr) {
	if (_log.isLoggable(Level.FINEST)) { 
	  _log.finest("Search Str is not NULL and is " + searchStr);
	}
	printUrlBuffer.append("searchString");
	printUrlBuffer.append("=");
	printUrlBuffer.append((null==searchStr?"":urlEncodeData(searchStr, "UTF-8")));
	printUrlBuffer.append("&");
      }

      // searchMode is always written, both to the URL and to the page session, as the literal
      // "true" or "false".
      printUrlBuffer.append("searchMode");
      printUrlBuffer.append("=");
      printUrlBuffer.append(_enableSearchMode?"true":"false");
      if (_log.isLoggable(Level.FINEST)) { 
	_log.finest("Enable Search Mode is " + (_enableSearchMode?"true":"false"));
      }
      printUrlBuffer.append("&");
      setPageSessionAttribute("searchMode", (_enableSearchMode?"true":"false"));
      
      // Writes the selected date (startTime), not the context start, in ISO 8601. The saved
      // page-session copy is the last date fallback in the next beginDisplay.
      if (null != contextStart) {
	printUrlBuffer.append("date");
	printUrlBuffer.append("=");
	printUrlBuffer.append(startTime.toISO8601());
	printUrlBuffer.append("&");
	setPageSessionAttribute("date", startTime.toISO8601());
      }
      if (null != viewctx) {
	printUrlBuffer.append("viewctx");
	printUrlBuffer.append("=");
	printUrlBuffer.append(urlEncodeData(viewctx, "UTF-8"));
	printUrlBuffer.append("&");
	setPageSessionAttribute("viewctx", viewctx);
      }
      if (null != category) {
			printUrlBuffer.append("category");
			printUrlBuffer.append("=");
			printUrlBuffer.append(urlEncodeData(category, "UTF-8"));
			printUrlBuffer.append("&");
			setPageSessionAttribute("category",
					category);
      }
      // The sort criteria and printable=true always come last, so each earlier parameter can end
      // with "&" and the URL never ends with one.
      printUrlBuffer.append("sortCriteria");
      printUrlBuffer.append("=");
      printUrlBuffer.append(urlEncodeData(_eventsListModel.getSortCriteria(), "UTF-8"));
      printUrlBuffer.append("&");
      printUrlBuffer.append("printable");
      printUrlBuffer.append("=");
      printUrlBuffer.append("true");

      // The toolbar receives the finished URL here, so getChild must return the
      // CalToolBarPageletView registered under CHILD_CC_TOOL_BAR.
      toolBar.setPrintableUrl(printUrlBuffer.toString());

      // Built after the page-session writes above and given the request, the page-session
      // attributes and VIEW_CONTEXT_PARAMS; a null result becomes an empty string below.
      ctxQueryStr = UWCUtils.getCtxQueryString(httpRequestObj, (HashMap)getPageSessionAttributes(), UWCConstants.VIEW_CONTEXT_PARAMS, false);

      // Stored URL-encoded, or as an empty string when there is no search. getDisplayURL decodes
      // it and removes it from the page session when it falls back to this copy.
      setPageSessionAttribute("searchString", (null==searchStr?"":urlEncodeData(searchStr, "UTF-8")));
      
      if (null == ctxQueryStr)
	ctxQueryStr="";

      StaticTextField children = (StaticTextField)getChild(CHILD_CONTEXT_QUERY_STRING);
      children.setValue(ctxQueryStr);
    }
    
    /*
     * Calendar list view is in error state. So just return.
     */
    if (_isErrorCalView != null && _isErrorCalView.equalsIgnoreCase("true"))
	 return;

    // Runs the query. On success, the tiled model receives the events and sort order. On failure,
    // the calendar-not-available full-page error is forwarded and the display ends, leaving the
    // navigation labels unset.
    try {
      _eventsListModel.execute(new CalendarExecutionModelContext(CalendarExecutionModelContext.LOAD_EVENT_CONTEXT));

      _eventsTiledModel.setEvents(_eventsListModel.getEvents());
      _eventsTiledModel.setSortCriteria(_eventsListModel.getSortCriteria());
    } catch (ModelControlException eve) {
      if (_log.isLoggable(Level.SEVERE))
	_log.severe("ERROR: load events has failed: " + eve);
      
      forwardToFullErrorPage(
			     "uwc-calclient-error-eventsview-FullPageError-CalendarNotAvailable-summary",
			     "uwc-calclient-error-eventsview-FullPageError-CalendarNotAvailable-subtitle",
			     "uwc-calclient-error-eventsview-FullPageError-CalendarNotAvailable-description");
      _log.exiting(CLASS_NAME, "beginDisplay()");
      return;
    }
    
    // Labels follow the view context. Anything other than week or month, for example day or an
    // unknown value, gets the day wording.
    StaticTextField prevCtx = (StaticTextField)getChild(CHILD_EVENTS_FOR_PREV_CTX);
    StaticTextField nextCtx = (StaticTextField)getChild(CHILD_EVENTS_FOR_NEXT_CTX);

   if ("day".equalsIgnoreCase(viewctx)) {
     prevCtx.setValue(UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-events-DisplayEventsForPreviousDay", "Display Events for Previous Day"));
	 nextCtx.setValue(UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-events-DisplayEventsForNextDay", "Display Events for Next Day"));
   } else if ("week".equalsIgnoreCase(viewctx)) {
     prevCtx.setValue(UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-events-DisplayEventsForPreviousWeek", "Display Events for Previous Week"));
	 nextCtx.setValue(UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-events-DisplayEventsForNextWeek", "Display Events for Next Week"));
   } else if ("month".equalsIgnoreCase(viewctx)) {
     prevCtx.setValue(UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-events-DisplayEventsForPreviousMonth", "Display Events for Previous Month"));
	 nextCtx.setValue(UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-events-DisplayEventsForNextMonth", "Display Events for Next Month"));
   } else { /* Day is default */
     prevCtx.setValue(UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-events-DisplayEventsForPreviousDay", "Display Events for Previous Day"));
	 nextCtx.setValue(UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-events-DisplayEventsForNextDay", "Display Events for Next Day"));
   }

    // Quick add shares the list's effective zone. effectiveTimeZone is non-null here because the
    // lookup was asked to fall back to GMT.
    CalQuickEventAddView quickEventAddView = (CalQuickEventAddView)getChild(CHILD_QUICKADD);
    if( quickEventAddView != null ) {
		if( quickEventAddView != null ) {
			quickEventAddView.setTimeZone(effectiveTimeZone.getID());
		}
    }

    _log.exiting(CLASS_NAME, "beginDisplay()");
    return;
  }

  /**
   * Display Mode methods
   */ 
  /*
   * showInvitations Mode 
   */
  public boolean beginShowInvitationsDisplay(ChildDisplayEvent event) {
    _log.entering(CLASS_NAME, "beginShowInvitationsDisplay()");
    _log.exiting(CLASS_NAME, "beginShowInvitationsDisplay()");
    // The value was computed by processCalids during beginDisplay; before that it is false.
    return _showInvitations;
  }

  /**
   * Display Mode methods
   */ 
  /*
   * Search Mode 
   */
  public boolean beginSearchModeDisplay(ChildDisplayEvent event) {
    // True after getDisplayURL found a non-empty search string or searchMode=true, unless
    // forceEventsList=true overrode it.
    boolean isThisSearchMode = _enableSearchMode;
    if (_log.isLoggable(Level.FINEST)) {
      _log.finest("EventsViewBean: isThisSearchMode? " + isThisSearchMode);
    }
    return isThisSearchMode;
  }

  /*
   * Non-Search Mode 
   */
  public boolean beginNonSearchModeDisplay(ChildDisplayEvent event) {
    // Always the opposite of beginSearchModeDisplay, so exactly one of the two blocks renders.
    boolean isThisNonSearchMode = (_enableSearchMode == true?false:true);
    if (_log.isLoggable(Level.FINEST)) {
      _log.finest("EventsViewBean: isThisNonSearchMode? " + isThisNonSearchMode);
    }
    return isThisNonSearchMode;
  }

  public boolean beginStartDateColumnTitleDisplay(ChildDisplayEvent event) {
    // The tooltip offers the opposite of the current order: while StartDateAscending is active it
    // offers descending, and otherwise it offers ascending.
    String hrefTitle = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-events-SortAscendingDates",
							     "Sort Ascending (oldest dates first)");
    if ("StartDateAscending".equalsIgnoreCase(_eventsListModel.getSortCriteria())) {
      hrefTitle = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-events-SortDescendingDates", "Sort Descending (earliest dates first)");
    }
      
    // Writes straight into the JSP output. An I/O error returns false instead of propagating, so
    // the page keeps rendering.
    try {
      ((JspChildDisplayEvent)event).getPageContext().getOut().print(hrefTitle);
    } catch (IOException e) {
      return false;
    }
    return true;
  }

  public boolean beginTitleColumnTitleDisplay(ChildDisplayEvent event) {
    // Same rule as the date column: only while TitleAscending is active does the tooltip offer the
    // descending order.
    String hrefTitle = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-events-SortAscendingNames",
							     "Sort Ascending (Aabefore Zz)");
    if ("TitleAscending".equalsIgnoreCase(_eventsListModel.getSortCriteria())) {
      hrefTitle = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-events-SortDescendingNames", "Sort Descending (Zz before Aa)");
    }
      
    try {
      ((JspChildDisplayEvent)event).getPageContext().getOut().print(hrefTitle);
    } catch (IOException e) {
      return false;
    }
    return true;
  }

  public boolean beginTitleColumnImageDisplay(ChildDisplayEvent event) {
   // The image reflects the title sort: ascending shows the down-selected image, descending the
   // up-selected one, and any other sort the unselected up image. Each falls back to the given
   // path when no skin label exists.
   String imageSrc = UWCUserHelper.getSkinLabel(_reqCtx, "uwc-common-Sort-Up-NonSelected-image", "../uwc/images/sort_up_nonsel.gif");
   if ("TitleAscending".equalsIgnoreCase(_eventsListModel.getSortCriteria())) {
     imageSrc = UWCUserHelper.getSkinLabel(_reqCtx, "uwc-common-Sort-Down-Selected-image", "../uwc/images/sort_down_sel.gif");
   } else if ("TitleDescending".equalsIgnoreCase(_eventsListModel.getSortCriteria())) {
     imageSrc = UWCUserHelper.getSkinLabel(_reqCtx, "uwc-common-Sort-Up-Selected-image", "../uwc/images/sort_up_sel.gif");
   }
      
    try {
      ((JspChildDisplayEvent)event).getPageContext().getOut().print(imageSrc);
    } catch (IOException e) {
      return false;
    }
    return true;
  }

  public boolean beginStartDateColumnImageDisplay(ChildDisplayEvent event) {
   // Same three-way choice as the title image, but keyed on StartDateAscending and
   // StartDateDescending.
   String imageSrc = UWCUserHelper.getSkinLabel(_reqCtx, "uwc-common-Sort-Up-NonSelected-image", "../uwc/images/sort_up_nonsel.gif");
   if ("StartDateAscending".equalsIgnoreCase(_eventsListModel.getSortCriteria())) {
     imageSrc = UWCUserHelper.getSkinLabel(_reqCtx, "uwc-common-Sort-Down-Selected-image", "../uwc/images/sort_down_sel.gif");
   } else if ("StartDateDescending".equalsIgnoreCase(_eventsListModel.getSortCriteria())) {
     imageSrc = UWCUserHelper.getSkinLabel(_reqCtx, "uwc-common-Sort-Up-Selected-image", "../uwc/images/sort_up_sel.gif");
   }
      
    try {
      ((JspChildDisplayEvent)event).getPageContext().getOut().print(imageSrc);
    } catch (IOException e) {
      return false;
    }
    return true;

  }

  /*
   * isEmpty events list 
   */
  public boolean beginIsEmptyEventsDisplay( ChildDisplayEvent event ) {
        // Reads the list model's emptyevents value through getBooleanProperty; only "true" in any
        // case counts as empty.
        boolean isEmptyEvents = getBooleanProperty("emptyevents");
	if (_log.isLoggable(Level.FINEST)) {
	  _log.finest("EventsTileView: isEmpty? " + isEmptyEvents);
	}
	return isEmptyEvents;
  }

  /*
   * isEmpty events list 
   */
  public boolean beginIsNonEmptyEventsDisplay( ChildDisplayEvent event ) {
        // Exact inverse of beginIsEmptyEventsDisplay, so only one of the empty and non-empty
        // blocks renders.
        boolean isEmptyEvents = getBooleanProperty("emptyevents");
	if (_log.isLoggable(Level.FINEST)) {
	  _log.finest("EventsTileView: isEmpty? " + isEmptyEvents);
	}
	return !isEmptyEvents;
  }

  /*
   * Highlight the table header title for active sort key
   */
  public boolean beginTitleHdrColumnStyleDisplay( ChildDisplayEvent event ) {
    // When the title is the active sort key, writes the highlighted header class and renders the
    // block. Otherwise it writes nothing and returns false.
    if ("TitleAscending".equalsIgnoreCase(_eventsListModel.getSortCriteria()) || 
	"TitleDescending".equalsIgnoreCase(_eventsListModel.getSortCriteria())) {
      try {
	((JspChildDisplayEvent)event).getPageContext().getOut().print("class=\"TblThSrt\"");
      } catch (IOException e) {
      }
      return true;
    }
    return false;
  }

  /*
   * Highlight the table header start date for active sort key
   */
  public boolean beginStartDateHdrColumnStyleDisplay( ChildDisplayEvent event ) {
    // Same rule as the title header, for the two start-date sort criteria.
    if ("StartDateAscending".equalsIgnoreCase(_eventsListModel.getSortCriteria()) || 
	"StartDateDescending".equalsIgnoreCase(_eventsListModel.getSortCriteria())) {
      try {
	((JspChildDisplayEvent)event).getPageContext().getOut().print("class=\"TblThSrt\"");
      } catch (IOException e) {
      }
      return true;
    }
    return false;
  }

  /**
   * Picks the JSP for the requested mode (error, print, search, anonymous or list view).
   */
  public String getDisplayURL() {
    _log.entering(CLASS_NAME, "getDisplayURL()");

    // Besides choosing the JSP, this sets _isErrorCalView, _searchStringInUrl, _isAnonymous,
    // _enableSearchMode and _isPrintView, which beginDisplay and the display-mode methods read
    // later.
    HttpServletRequest httpRequestObj = getRequestContext().getRequest();
    _isErrorCalView = httpRequestObj.getParameter("errorCalView");
    String printableParam = httpRequestObj.getParameter("printable");
    String searchModeParam = httpRequestObj.getParameter("searchMode");
    String forceEventsListParam = httpRequestObj.getParameter(FORCE_EVENTS_LIST_KEY);
    _searchStringInUrl = httpRequestObj.getParameter("searchString");
    _isAnonymous = UWCUserHelper.isAnonymous(getRequestContext());

    // The error flag can also arrive through the page session, where forwardToFullErrorPage stores
    // it.
    if (null == _isErrorCalView) {
      _isErrorCalView = (String)getPageSessionAttribute("errorCalView");
    }

    if (_log.isLoggable(Level.FINEST)) {
      _log.finest("searchStringInUrl: " + _searchStringInUrl);
      _log.finest("searchModeParam: " + searchModeParam);
      _log.finest("printableParam: " + printableParam);
    }

    // A page-session search string, as stored URL-encoded by handleSearchRequest or beginDisplay,
    // is used once: it is removed and then decoded below. A string taken from the URL is not
    // decoded again.
    boolean searchStringFromSession = false;
    if (null == _searchStringInUrl) {
      _searchStringInUrl = (String)getPageSessionAttribute("searchString");
      if (null != _searchStringInUrl) {
	removePageSessionAttribute("searchString");
	searchStringFromSession = true;
      }
      if (_log.isLoggable(Level.FINEST)) {
	_log.finest("searchStringInUrl set to page session value: " + _searchStringInUrl);
      }
    }
    if (searchStringFromSession) {
      _searchStringInUrl = urlDecodeData(_searchStringInUrl, "UTF-8");
      if (_log.isLoggable(Level.FINEST)) {
	_log.finest("searchStringInUrl decoded: " + _searchStringInUrl);
      }
    }

    // forceEventsList=true wins outright. Otherwise search mode is on for a non-empty search
    // string or searchMode=true; for example, an empty searchString with no searchMode gives list
    // mode.
    if ("true".equalsIgnoreCase(forceEventsListParam)) {
      _enableSearchMode = false;
    } else {
      _enableSearchMode = (null != _searchStringInUrl && _searchStringInUrl.length() > 0)
	|| "true".equalsIgnoreCase(searchModeParam);
    }
    _isPrintView = "true".equalsIgnoreCase(printableParam);

    if (_log.isLoggable(Level.FINEST)) {
      _log.finest("enableSearchMode? " + _enableSearchMode);
      _log.finest("isPrintView? " + _isPrintView);
    }

    // Precedence: anonymous error, error, print, anonymous search, search, anonymous list, then
    // the default list. An error request with printable=true therefore still shows the error page.
    if (_isAnonymous && "true".equalsIgnoreCase(_isErrorCalView)) {
      _log.finest("Error View Requested!");
      _log.exiting(CLASS_NAME, "getDisplayURL()");
      return ERROR_ANON_VIEW_URL;
    }
    if ("true".equalsIgnoreCase(_isErrorCalView)) {
      _log.finest("Error View Requested!");
      _log.exiting(CLASS_NAME, "getDisplayURL()");
      return ERROR_VIEW_URL;
    }
    if (_isPrintView) {
      _log.finest("Print View Requested!");
      _log.exiting(CLASS_NAME, "getDisplayURL()");
      return PRINT_VIEW_URL;
    }
    if (_enableSearchMode && _isAnonymous) {
      _log.finest("Events Search View for Anon Requested!");
      _log.exiting(CLASS_NAME, "getDisplayURL()");
      return ANON_SEARCH_VIEW_URL;
    }
    if (_enableSearchMode && !_isAnonymous) {
      _log.finest("Events Search View for Requested!");
      _log.exiting(CLASS_NAME, "getDisplayURL()");
      return SEARCH_VIEW_URL;
    }
    if (_isAnonymous) {
      _log.finest("Events Anonymous View Requested!");
      _log.exiting(CLASS_NAME, "getDisplayURL()");
      return ANON_VIEW_URL;
    }
    _log.finest("Events List View Requested!");
    _log.exiting(CLASS_NAME, "getDisplayURL()");
    return DEFAULT_DISPLAY_URL;
  }

  private void processCalids(DisplayEvent event) throws ModelControlException {

    _log.entering(CLASS_NAME, "processCalids()");

    HttpServletRequest httpRequestObj = (HttpServletRequest)((JspDisplayEvent)event).getPageContext().getRequest();
    // Owned calendar ids decide below whether invitations are shown for a single calendar.
    String[] ownedCalIDs = UWCUserHelper.getOwnedCalIDs(getRequestContext());
    String calid = httpRequestObj.getParameter("calid");
    String calType = httpRequestObj.getParameter("caltype");
    if (_log.isLoggable(Level.FINEST)) {
      _log.finest("calid from url parameters: " + calid);
      _log.finest("calType from url parameters: " + calType);
    }

    // Calendar fallback order: URL pair, page-session pair, application bar pagelet, then the
    // default calendar for authenticated users only. A blank or missing half of a pair counts as
    // missing.
    if ((null == calid) || (calid.trim().equals("")) ||
	(null == calType) || (calType.trim().equals(""))) {
        calid = (String) getPageSessionAttribute("calid");
        calType = (String) getPageSessionAttribute("caltype");
        if (_log.isLoggable(Level.FINEST)) {
            _log.finest("calid from page session: " + calid);
            _log.finest("calType from page session: " + calType);
        }
    }

    if ((null == calid) || (calid.trim().equals("")) ||
	(null == calType) || (calType.trim().equals("")) ) {
      // The application bar pagelet is asked for its current calendar and type only when neither
      // the URL nor the page session supplied both.
      CalApplBarPageletView pagelet = (CalApplBarPageletView)getChild(CHILD_APPL_BAR);
      
      if (null != pagelet) {
	calid = (String)pagelet.getDisplayFieldValue("CurrentCalendar");
	calType = (String)pagelet.getDisplayFieldValue("CalendarType");
	if (_log.isLoggable(Level.FINEST)) {
	  _log.finest("calid from Cal Appl Bar Pagelet: " + calid);
	  _log.finest("calType from Cal Appl Bar Pagelet: " + calType);
	}
      }
    }
    
    if (_isAnonymous == false    
        && ( (null == calid) || (calid.trim().equals("")) ||
             (null == calType) || (calType.trim().equals("")) ) ) {
      // Authenticated users always get a calendar here, as long as _defaultCalendar is not blank.
      // Anonymous users never reach this step.
      calid = _defaultCalendar;
      calType = "calid";
      
      if (_log.isLoggable(Level.FINEST)) {
	_log.finest("calid set to _defaultCalendar: " + calid);
      }
    }
    
    
    // With no calid at all, for example an anonymous user with nothing in the URL, session or
    // application bar, control goes to the error view and the list model gets no calids.
    if ((null == calid) || (calid.trim().equals("")) || (null == calType) || (calType.trim().equals(""))) {
      _log.severe("ERROR: calid is null or blank");
      UWCApplicationHelper.gotoErrorView(_reqCtx, "tasks-cannot-determine-calendar", "uwc-calclient-error-");
      _log.exiting(CLASS_NAME, "processCalids()");
      return;
    }

    _eventsListViewCalid = calid;

    // Single calendar: its calid is queried, and invitations show when the user owns it.
    if ( "calid".equalsIgnoreCase(calType) ) {
      _eventsListModel.addCalid(calid);
      _eventsListViewCalType = "calid";

      // Ownership is checked against the owned-id list first. The server check below runs only
      // when that list is non-empty, the calid is not in it, and the user is authenticated.
      if ((null != ownedCalIDs) && (ownedCalIDs.length > 0)) {
	for (int i=0; i<ownedCalIDs.length; i++) {
	  if (calid.equals(ownedCalIDs[i])) {
	    _log.finest("Calid belongs to owned calendars");
	    _showInvitations = true;
	    break;
	  }
	} /* for */
	
	if ((_showInvitations == false) && ( _isAnonymous == false) ) {
	  String encodedUid = UWCUserHelper.getUID(_reqCtx);
	  if (null != encodedUid) {
	    // Asks the server whether the encoded uid owns the calendar; any exception counts as not
	    // owner.
	    UWCCalendar uwcCal = UWCUtils.getUWCCalendar(_reqCtx, calid, true, true, true);
	    
	    SOCSCalendar guestsCal = null;
	    boolean calOwner = false;
	    
	    if (null != uwcCal)
	      guestsCal = (SOCSCalendar)uwcCal.getCalendar();
	    
	    if (null != guestsCal) {
	      try {
		calOwner = guestsCal.isUserTheOwner(encodedUid, true);
	      } catch (Exception e) {
		calOwner = false;
	      }
	    }
	    if (calOwner)
	      _showInvitations = true;          
	  }
	}
      }
      // The event calendar for a single-calendar view is the chosen calendar itself.
      loadEventCalendar(calid);
    } else if ( "group".equalsIgnoreCase(calType) ) {
      // Group: every member calid from the calendar preferences is queried, while the default
      // calendar is the one loaded as the event calendar.
      ArrayList calidList = UWCUserHelper.getCalidsFromCalGroup(_cPrefs, calid);
      _eventsListModel.addCalid(calidList);
      loadEventCalendar(_defaultCalendar);

      _eventsListViewCalType = "group";
      String encodedUid = UWCUserHelper.getUID(_reqCtx);
      if (_isAnonymous == false) {
	// For a group, invitations show only if the user owns every member; for example, owning two of
	// three members hides them. A null or empty group leaves the flag true, and the loop stops
	// checking after the first non-owned member.
	boolean isMaInvitatons = true;
	if ((null != calidList) && (calidList.size() > 0)) {
	  for (int i=0; i<calidList.size(); i++) {
	    if (isMaInvitatons) {
	      boolean calOwner = false;
	      UWCCalendar uwcCal = UWCUtils.getUWCCalendar(_reqCtx, (String)calidList.get(i), true, true, true);
	      SOCSCalendar guestsCal = null;
	      if (null != uwcCal)
		guestsCal = (SOCSCalendar)uwcCal.getCalendar();
	      
	      try {
		if ((null != guestsCal) && guestsCal.isUserTheOwner(encodedUid, true)) {
		  calOwner = true;
		}
	      } catch (Exception e) {
	      }
	      if (calOwner == false) {
		isMaInvitatons = false;
	      }
	    }
	  }
	}
	_showInvitations = isMaInvitatons;
      }
    } else if ( ("temporaryCalids".equalsIgnoreCase(calType) ) ) {

      // Temporary set: the calid holds ids separated by ';', for example "a;b", which adds "a" and
      // then "b" to the model.
      String calidsArr[] = calid.split(";");
      if (null != calidsArr) {
	// Same all-owned rule as for groups. For anonymous users no ownership check runs, so the flag
	// stays true.
	boolean isMaInvitatons = true;
	String encodedUid = UWCUserHelper.getUID(_reqCtx);
	
	for (int i=0; i<calidsArr.length; i++) {
	  _eventsListModel.addCalid(calidsArr[i]);

	  if (_isAnonymous == false) {
	    if (isMaInvitatons) {
	      boolean calOwner = false;
	      UWCCalendar uwcCal = UWCUtils.getUWCCalendar(_reqCtx, calidsArr[i], true, true, true);
	      SOCSCalendar guestsCal = null;
	      if (null != uwcCal)
		guestsCal = (SOCSCalendar)uwcCal.getCalendar();
	      
	      
	      try {
		if ((null != guestsCal) && guestsCal.isUserTheOwner(encodedUid, true)) {
		  calOwner = true;
		}
	      } catch (Exception e) {
	      }
	      if (calOwner == false) {
		isMaInvitatons = false;
	      }
	    }
	  }

	}

	if (isMaInvitatons)
	  _showInvitations = true;
      }

      // As with groups, the default calendar becomes the event calendar for a temporary set.
      loadEventCalendar(_defaultCalendar);

      _eventsListViewCalType = "temporaryCalids";
    } else {
      /*
       * if calType has some unexpected value.
       */
      _eventsListModel.addCalid(calid);
      // Any other calType is handled like a single calid, but without the ownership check, and it
      // is recorded as "calid".
      loadEventCalendar(calid);
      _eventsListViewCalType = "calid";
    }

    _log.exiting(CLASS_NAME, "processCalids()");
  }
  
  private void loadEventCalendar(String calid) {

    // The results go into _eventCalendar and _eventCalid. Early returns leave both fields as they
    // were.
    _log.finest("loadEventCalendar: " + calid);
    if (null == calid) {
      _log.severe("ERROR: Couldn't determine taskCalendar and taskCalid");
      return;
    }
    
    // if authenticated get the event calendar and its calid
    if (_isAnonymous == false) {
      // Authenticated path: the calendar object is fetched and _eventCalid is taken from it, so it
      // holds the server's id for that calendar.
      UWCCalendar uwcCal = UWCUtils.getUWCCalendar(_reqCtx, calid, true, true, true);
      _eventCalendar = (null==uwcCal?null:uwcCal.getCalendar());
      if (null == _eventCalendar) {
	_log.severe("ERROR: Couldn't determine taskCalendar and taskCalid");
	return;
      }
      // get the calid from the event calendar
      _eventCalid = _eventCalendar.getCalID();  
    } else {
      // Anonymous path: the calendar's properties are fetched only to confirm it can be read. The
      // given calid is kept when they come back, and a CalendarException leaves _eventCalid
      // unchanged.
      try {
	// create new empty Properties to hold calendar properties
	Properties calProps = new Properties();
	
	// load the calendar's properties (throws CalendarException)
	Properties p = SOCSCalendar.getCalProps(calid, UWCApplicationHelper.getWCAPHost(), UWCApplicationHelper.getWCAPPort(), calProps);
	
	if (p != null)
	  _eventCalid = calid;
      } catch (CalendarException ce) {
	if (_log.isLoggable(Level.SEVERE))
	  _log.severe("Error : Unable to get calendarID: " + ce);
	return; 
      }
    }
    if (_log.isLoggable(Level.SEVERE))
      _log.severe("_eventCalid set to: " + _eventCalid);
    
  } 

  /**
   The action method bound to the submit button.

   @param event request invocation event

   @exception javax.servlet.ServletException if event failed
   @exception java.io.IOException if I/O error occurred
   */

  public void handleGoRequest(RequestInvocationEvent event)
  throws ServletException, IOException {
    _log.entering(CLASS_NAME, "handleGoRequest()");

    // submitType picks the action behind the Go button: BackDate or ForwardDate (any case) move
    // the date, and anything else behaves as Go.
    String goSubmitType = "Go";
    String backSubmitType = "BackDate";
    String forwardSubmitType = "ForwardDate";

    HttpServletRequest httpRequestObj = (event.getRequestContext()).getRequest();
    String submitType = httpRequestObj.getParameter("submitType");
    if (_log.isLoggable(Level.FINEST)) {
      _log.finest("submitType: " + submitType);
    }  
    // A missing or blank submitType is treated as Go.
    if ( (null == submitType) || submitType.trim().equals("") ) {
      submitType = goSubmitType;
      if (_log.isLoggable(Level.FINEST)) {
	_log.finest("submitType defaulted to: " + submitType);
      }  
    }
    if (submitType.equalsIgnoreCase(backSubmitType)) {
      handleBackDateRequest(event);
      _log.exiting(CLASS_NAME, "handleGoRequest()");
      return;
    } else if (submitType.equalsIgnoreCase(forwardSubmitType)) {
      handleForwardDateRequest(event);
      _log.exiting(CLASS_NAME, "handleGoRequest()");
      return;
    }

    // The date-field values are saved into the model before forwarding, so the redisplay picks
    // them up through the model fallback in beginDisplay.
    saveTheSelectedDate();
    exportPageSessionValues();

    forwardTo();
    deletePageSessionValues();
        
    _log.exiting(CLASS_NAME, "handleGoRequest()");
  }

  public void handleBackDateRequest(RequestInvocationEvent event)
  throws ServletException, IOException {
    _log.entering(CLASS_NAME, "handleBackDateRequest()");

    // Steps back one period of the current view: week subtracts 7 days, month one month, and
    // anything else one day. For example, a week view on 10 March moves to 3 March.
    DateTime startTime = _eventsListModel.getDateFromDateFields();

    String selectedDateInUTC  = (null == startTime?null:startTime.toISO8601());
    if (_log.isLoggable(Level.FINEST)) {
      _log.finest("selectedDate before BackDate: " + selectedDateInUTC);
    } 

    if (null != startTime) {
      String viewContext = _eventsListModel.getViewContext();
      if ("week".equalsIgnoreCase(viewContext)) {
	startTime.add(Calendar.DAY_OF_YEAR, -7);
      } else if ("month".equalsIgnoreCase(viewContext)) {
	startTime.add(Calendar.MONTH, -1);
      } else {
	startTime.add(Calendar.DAY_OF_YEAR, -1);
      }

      // The moved date is stored as ISO 8601. If the date fields give no date, null is stored and
      // beginDisplay falls through to the page session or to now.
      selectedDateInUTC  = startTime.toISO8601();
    }

    if (_log.isLoggable(Level.FINEST)) {
      _log.finest("selectedDate after BackDate: " + selectedDateInUTC);
    } 

    _eventsListModel.setValue(CHILD_SELECTED_DATE_IN_UTC, selectedDateInUTC);        
    exportPageSessionValues();

    forwardTo();
    deletePageSessionValues();
        
    _log.exiting(CLASS_NAME, "handleBackDateRequest()");
  }

  public void handleForwardDateRequest(RequestInvocationEvent event)
  throws ServletException, IOException {
    _log.entering(CLASS_NAME, "handleForwardDateRequest()");

    // Mirror of the back handler: week adds 7 days, month one month, and anything else one day.
    // For example, a day view on 31 January moves to 1 February.
    DateTime startTime = _eventsListModel.getDateFromDateFields();

    String selectedDateInUTC  = (null == startTime?null:startTime.toISO8601());
    if (_log.isLoggable(Level.FINEST)) {
      _log.finest("selectedDate before ForwardDate: " + selectedDateInUTC);
    } 
    if (null != startTime) {
      String viewContext = _eventsListModel.getViewContext();
      if ("week".equalsIgnoreCase(viewContext)) {
	startTime.add(Calendar.DAY_OF_YEAR, 7);
      } else if ("month".equalsIgnoreCase(viewContext)) {
	startTime.add(Calendar.MONTH, 1);
      } else {
	startTime.add(Calendar.DAY_OF_YEAR, 1);
      }

      selectedDateInUTC  = startTime.toISO8601();
    }
    
    if (_log.isLoggable(Level.FINEST)) {
      _log.finest("selectedDate after ForwardDate: " + selectedDateInUTC);
    } 
    _eventsListModel.setValue(CHILD_SELECTED_DATE_IN_UTC, selectedDateInUTC);        
    exportPageSessionValues();

    forwardTo();
    deletePageSessionValues();
        
    _log.exiting(CLASS_NAME, "handleForwardDateRequest()");
  }

  /**
   * The action method bound to the submit button.
   * Requests only the events based on the search text.
   * 
   * @param event request invocation event
   * 
   * @exception javax.servlet.ServletException if event failed
   * @exception java.io.IOException if I/O error occurred
   */

  public void handleSearchRequest( RequestInvocationEvent event ) throws ServletException, IOException
  {
    _log.entering(CLASS_NAME, "handleSearchRequest()");

    // Stored URL-encoded in the page session. On the next request getDisplayURL decodes it, turns
    // search mode on, and removes it.
    String searchStr = getDisplayFieldStringValue(EventsViewBean.CHILD_SEARCH_TEXT);
    if (null != searchStr) {
      setPageSessionAttribute("searchString", urlEncodeData(searchStr, "UTF-8"));
      if (_log.isLoggable(Level.FINEST)) {
	_log.finest("handleSearchRequest: searchStr set to: " + searchStr);
      }
    }

    saveTheSelectedDate();
    exportPageSessionValues();

    forwardTo();
    deletePageSessionValues();
      
    _log.exiting(CLASS_NAME, "handleSearchRequest()");
  }  /* handleSearchRequest */


  /**
   * The action method bound to the Save button.
   * Every displayed event is updated through the events model.
   * 
   * @param event request invocation event
   * 
   * @exception javax.servlet.ServletException if event failed
   * @exception java.io.IOException if I/O error occurred
   */

  public void handleSaveRequest( RequestInvocationEvent event ) throws ServletException, IOException
  {
    _log.entering(CLASS_NAME, "handleSaveRequest()");

    // The date is saved before the tile loop so that the forward at the end redisplays the same
    // period.
    saveTheSelectedDate();
    EventsTileView tiledView = (EventsTileView)getChild(CHILD_EVENTS_TILED_VIEW);
    
    try {
      // The tile index is reset so the loop starts at the first row. A failure here is only
      // logged, and iteration is still attempted.
      tiledView.resetTileIndex();  
    } catch (ModelControlException mce) {
      if (_log.isLoggable(Level.SEVERE))
	_log.severe("Could not reset index for EventsTileView: " + mce);
    }

    try {
      int iCount = 0;
      // Every tile is updated, checked or not, as a THIS_INSTANCE change of that one event. The
      // first failure forwards an error and stops, leaving later tiles untouched.
      while (tiledView.nextTile()) {
	if (_log.isLoggable(Level.FINEST)) {
	  _log.finest("Processing the task tile# " + ++iCount);
	}
	String calid = (String)tiledView.getDisplayFieldValue("EventCalID");
	String uid = (String)tiledView.getDisplayFieldValue("EventUID");
	String rid = (String)tiledView.getDisplayFieldValue("EventRID");
	
	if (_log.isLoggable(Level.FINEST)) {
	  _log.finest("Task calid: " + calid);
	  _log.finest("Task uid: " + uid);
	  _log.finest("Task rid: " + rid);
	}
	// Keys follow the model's own names (calid, eventUid, eventRid), copied from the tile's
	// EventCalID, EventUID and EventRID fields.
	_eventsModel.setValue("calid", calid);
	_eventsModel.setValue("eventUid", uid);
	_eventsModel.setValue("eventRid", rid);
	_eventsModel.setRecurrenceModifier("THIS_INSTANCE");
	
	try {
	  _eventsModel.insert(new CalendarExecutionModelContext(CalendarExecutionModelContext.UPDATE_EVENT_CONTEXT));
	} catch (ModelControlException eme) {
	  if (_log.isLoggable(Level.SEVERE))
	    _log.severe("ERROR: Failed to update the task status: " + eme);
	  forwardToSelf("uwcerror", null, "uwc-calclient-error-update-tasks-failed");
	  _log.exiting(CLASS_NAME, "handleSaveRequest()");
	  return;
	}
      }
    } catch (ModelControlException mce) {
      if (_log.isLoggable(Level.SEVERE))
	_log.severe("ERROR: Could not move to nextTile: " + mce);
      forwardToSelf("uwcerror", null, "uwc-calclient-error-update-tasks-failed");
      _log.exiting(CLASS_NAME, "handleSaveRequest()");
      return;
    }
            
    _log.finest("Successfully updated the task status");
    // The success message is shown only after every tile was processed without a
    // ModelControlException.
    forwardToSelf("uwcinfo", null, "uwc-calclient-success-update-tasks-success");
    
    _log.exiting(CLASS_NAME, "handleSaveRequest()");
  }  /* handleSaveRequest */
    
  
  /*
   * The action method bound to the Delete button.
   * Seleted Calendar entries are deleted
   * 
   * @param event request invocation event
   * 
   * @exception javax.servlet.ServletException if event failed
   * @exception java.io.IOException if I/O error occurred
   */

  public void handleDeleteRequest( RequestInvocationEvent event ) throws ServletException, IOException {
    _log.entering(CLASS_NAME, "handleDeleteRequest()");

    saveTheSelectedDate();
    EventsTileView tiledView = (EventsTileView)getChild(CHILD_EVENTS_TILED_VIEW);
    
    try {
      // The loop starts at the first tile. A reset failure is only logged, as in the save handler.
      tiledView.resetTileIndex();  
    } catch (ModelControlException mce) {
      if (_log.isLoggable(Level.SEVERE)) {
	_log.severe("Could not reset index for EventsTileView: " + mce);
      }
    }

    try {
      int iCount = 0;
      while (tiledView.nextTile()) {
	if (_log.isLoggable(Level.FINEST)) {
	  _log.finest("Processing the task tile# " + ++iCount);
	}
	// Only tiles whose SelectEvent checkbox is checked are deleted; unchecked ones are skipped
	// with a warning.
	CheckBox eventChecked = (CheckBox)tiledView.getChild("SelectEvent");
	boolean isEventChecked = eventChecked.isChecked();

	String calid = (String)tiledView.getDisplayFieldValue("EventCalID");
	String uid = (String)tiledView.getDisplayFieldValue("EventUID");
	String rid = (String)tiledView.getDisplayFieldValue("EventRID");
	
	if (_log.isLoggable(Level.FINEST)) {
	  _log.finest("Task isEventChecked? " + isEventChecked);
	  _log.finest("Task calid: " + calid);
	  _log.finest("Task uid: " + uid);
	  _log.finest("Task rid: " + rid);
	}
	if (isEventChecked == false) {
	  _log.warning("Task not seleted: So skipping the task deletion....");
	  continue;
	}
	_eventsModel.setValue("calid", calid);
	_eventsModel.setValue("eventUid", uid);
	_eventsModel.setValue("eventRid", rid);
	_eventsModel.setRecurrenceModifier("THIS_INSTANCE");
	
	try {
	  // Deletes just this occurrence (THIS_INSTANCE). The first failure forwards the delete error,
	  // so tiles after it are not deleted.
	  _eventsModel.insert(new CalendarExecutionModelContext(CalendarExecutionModelContext.DELETE_EVENT_CONTEXT));
	} catch (ModelControlException eme) {
	  if (_log.isLoggable(Level.SEVERE))
	    _log.severe("ERROR: Failed to delete the event " + eme);
	  forwardToSelf("uwcerror", null, "uwc-calclient-error-delete-events-failed");
	  _log.exiting(CLASS_NAME, "handleDeleteRequest()");
	  return;
	}
      }
    } catch (ModelControlException mce) {
      if (_log.isLoggable(Level.SEVERE))
	_log.severe("ERROR: Could not move to nextTile: " + mce);
      forwardToSelf("uwcerror", null, "uwc-calclient-error-delete-events-failed");
      _log.exiting(CLASS_NAME, "handleDeleteRequest()");
      return;
    }
            
    _log.finest("Successfully deleted the events");
    forwardToSelf("uwcinfo", null, "uwc-calclient-success-delete-events-success");
    
    _log.exiting(CLASS_NAME, "handleDeleteRequest()");
  }  /* handleDeleteRequest */
  
  /*
   * Get the selected date and save it to model 
   * (for display after all the commands has been 
   * executed with the model)
   */
  public void saveTheSelectedDate() {
    DateTime startTime = null;
    
    // Any exception from reading the date fields is logged and becomes a null date, so callers
    // never fail at this step.
    try {
      startTime = _eventsListModel.getDateFromDateFields();
    } catch (Exception e) {
      startTime = null;
      if (_log.isLoggable(Level.SEVERE)) {
	_log.severe("Couldn't save the selected date: " + e);
      }
    }

    String selectedDateInUTC  = (null == startTime?null:startTime.toISO8601());
    if (_log.isLoggable(Level.FINEST)) {
      _log.finest("selectedDate saved: " + selectedDateInUTC);
    } 

    // Null is stored as well, which clears any earlier selected date in the model.
    _eventsListModel.setValue(CHILD_SELECTED_DATE_IN_UTC, selectedDateInUTC);        
  }

  private void forwardToSelf(String uwcErrorType,String uwcErrorMsgKey,String uwcErrorKey) {
    
    _log.entering(CLASS_NAME, "forwardToSelf()");
    
    if (_log.isLoggable(Level.FINEST)) {
      _log.finest("errorPlugin: forwardTo with ERROR TYPE: " + uwcErrorType 
  		+ "  ERROR CODE: " + uwcErrorKey 
  		+ "  ERROR MSG KEY: " + uwcErrorMsgKey
  		);
    }
    
    // Both errors and warnings are logged at SEVERE; uwcinfo messages are not logged here.
    if ("uwcerror".equals(uwcErrorType)) {
      if (_log.isLoggable(Level.SEVERE)) {
	_log.severe("ERROR: " + uwcErrorKey);
      }
    } else if ("uwcwarning".equals(uwcErrorType)) {
      if (_log.isLoggable(Level.SEVERE)) {
	_log.severe("WARNING: " + uwcErrorKey);
      }
    }
    // Only non-null arguments are written, so a null argument leaves the matching page-session
    // attribute as it was. Every caller here passes a null message key.
    if (null != uwcErrorType) {
      setPageSessionAttribute("uwcpageerrortype", uwcErrorType);
    } 
    if (null != uwcErrorKey) {
      setPageSessionAttribute("uwcerrorcode", uwcErrorKey);
    }
    if (null != uwcErrorMsgKey) {
      setPageSessionAttribute("uwcerrormsgkey", uwcErrorMsgKey);
    }

    exportPageSessionValues();

    // The forward redisplays this page, and the error pagelet can read the stored type and code
    // from the page session.
    forwardTo();
    deletePageSessionValues();

    _log.exiting(CLASS_NAME, "forwardToSelf()");
  }  /* forwardToSelf */
    
/*
   * Stores the full page error keys in the page session, marks the view as being in error
   * and forwards to this page, which then shows the error view.
   * @param uwcFullPageErrorKey
   * @param uwcFullPageErrorSubTitle
   * @param uwcFullPageErrorDescription
   */
  private void forwardToFullErrorPage(String uwcFullPageErrorKey,String uwcFullPageErrorSubTitle,String uwcFullPageErrorDescription) {
    
	  _log.entering(CLASS_NAME, "forwardToFullErrorPage()");

	  if (_log.isLoggable(Level.FINEST)) {
		   _log.finest("Events View: UWC_FULL_PAGE_ERROR_SUMMARY: " + uwcFullPageErrorKey);
		   _log.finest("Events View: UWC_FULL_PAGE_ERROR_SUB_TITLE: " + uwcFullPageErrorSubTitle); 
		   _log.finest("Events View: UWC_FULL_PAGE_ERROR_DESCRIPTION: " + uwcFullPageErrorDescription);
	  }

	  // errorCalView=true is what getDisplayURL and the start of beginDisplay look for after the
	  // forward, so the error page shows instead of the list.
	  setPageSessionAttribute("errorCalView","true");
    
	  // Keys for the summary, subtitle and description are stored, not the resolved text.
	  setPageSessionAttribute("UWCFullPageErrorSummary", uwcFullPageErrorKey);
	  setPageSessionAttribute("UWCFullPageErrorSubTitle", uwcFullPageErrorSubTitle);
	  setPageSessionAttribute("UWCFullPageErrorDescription", uwcFullPageErrorDescription);

	  forwardTo();
	  _log.exiting(CLASS_NAME, "forwardToFullErrorPage()");
  }

  
  private void initializeData() {

    _log.entering(CLASS_NAME, "initializeData()");
    
    // With no request context nothing can be loaded. Only the time format gets its "12" default,
    // and _reqCtx stays null, so the next createChild or beginDisplay tries again.
    _reqCtx = getRequestContext();
    
    if (null == _reqCtx) {
      _log.severe("_reqCtx: Couldn't get RequestContext object: Can't proceed further with initializing data..");
      // At least init the _usersTimeFormatPref with default
      _usersTimeFormatPref = "12";
      _log.exiting(CLASS_NAME, "initializeData()");
      return;
    } 
    
    // Each lookup below is guarded on its own: a failure is logged and leaves that field null
    // while the others still load.
    try {
      _rb = UWCUserHelper.getResourceBundle(_reqCtx);
    } catch (UWCException ue) {
      _rb = null;
    }    

     try {
      _eventsModel = UWCUserHelper.getEventsModel(_reqCtx);
    } catch (Exception e) {
      if (_log.isLoggable(Level.SEVERE))
	_log.severe("ERROR: Couldn't get EventsModel object: " 
		    + "Reason: " + e);
    }
    
    if (null == _eventsModel) {
      _log.severe("ERROR: Couldn't get EventsModel object");
    }

     try {
      _eventsListModel = UWCUserHelper.getEventsListModel(_reqCtx);
    } catch (Exception e) {
      if (_log.isLoggable(Level.SEVERE))
	_log.severe("ERROR: Couldn't get EventsListModel object: " 
		    + "Reason: " + e);
    }
    
    if (null == _eventsListModel) {
      _log.severe("ERROR: Couldn't get EventsListModel object");
    }

    try {
      // The tiled model is a second list model stored under EVENT_TILED_MODEL_NAME, separate from
      // the main list model.
      _eventsTiledModel = UWCUserHelper.getEventsListModel(_reqCtx, EVENT_TILED_MODEL_NAME);
    } catch (Exception e) {
      if (_log.isLoggable(Level.SEVERE))
	_log.severe("ERROR: Couldn't get EventsListModel object: " 
		    + "Reason: " + e);
    }
      
    if (null == _eventsTiledModel) {
      _log.severe("ERROR: Couldn't get EventsListModel object for task tiles");
    }
    
    // getDisplayURL sets this flag again from the same helper.
    _isAnonymous = UWCUserHelper.isAnonymous(_reqCtx);
    
    UserPreferencesModel uPrefs = UWCUserHelper.getUserPrefModel(_reqCtx);
    
    if (null != uPrefs) {
      try {
	// Common preferences are initialized only once, and a failure still lets the time format and
	// zone be read.
	if (uPrefs.getInitialized() == false)
	  uPrefs.initializeCommonPreferences();
      } catch (UWCException ue2) {
	if (_log.isLoggable(Level.SEVERE)) {
	  _log.severe("initializeCommonPreferences: " + ue2);
	}
      }
      _usersTimeFormatPref = uPrefs.getTimeFormat();
      // Anonymous users use the anonymous TZID when there is one, and otherwise the stored
      // preference.
      if (_isAnonymous) {
	_usersTimeZonePref = UWCUserHelper.getAnonymousTZID(_reqCtx);
	if (null == _usersTimeZonePref)
	  _usersTimeZonePref = uPrefs.getTimeZone();
      } else {
	_usersTimeZonePref = uPrefs.getTimeZone();
      }
      if (_log.isLoggable(Level.FINEST)) {
	_log.finest("_usersTimeFormatPref: " + _usersTimeFormatPref);
	_log.finest("_usersTimeZonePref: " + _usersTimeZonePref);
      }
      if (null == _usersTimeFormatPref) {
	_usersTimeFormatPref = "12";
	if (_log.isLoggable(Level.FINEST)) {
	  _log.finest("_usersTimeFormatPref: setting to default value: " + _usersTimeFormatPref);
	}
      }
    } else {
      _log.severe("uPrefs: Couldn't get UserPreferencesModel object");
    }    
    
    _cPrefs = UWCUserHelper.getCalUserPrefModel(_reqCtx);
    
    if (null != _cPrefs) {
      try {
	// Calendar preferences are initialized on first use. A failure is logged, and the default
	// calendar and the time zone switch are still read.
	if (_cPrefs.getInitialized() == false)
	  _cPrefs.initializeCalendarPreferences();
      } catch (UWCException ue2) {
	if (_log.isLoggable(Level.SEVERE)) {
	  _log.severe("initializeCalendarPreferences: " + ue2);
	}
      }
      _defaultCalendar = _cPrefs.getDefaultCalendarId();

       // Only the exact string "1" turns on the calendar's own time zone; null or any other value
       // leaves it off.
       _useCalendarTimeZone = "1".equals(_cPrefs.getSingleCalendarTZID());

    } else {
      _log.severe("uPrefs: Couldn't get CalUserPreferencesModel object");
    }
    
    // Falls back to UWCUtils when the preferences are missing or name no default calendar.
    if (null == _defaultCalendar) {
      _defaultCalendar = UWCUtils.getDefaultCalendar(_reqCtx);
    }
    
    if (_log.isLoggable(Level.FINEST)) {
      _log.finest("_defaultCalendar: " + _defaultCalendar);
    }
    
    _log.exiting(CLASS_NAME, "initializeData()");
  }

  /**
   * Hook for preparing page session values before forwarding; does nothing here.
   */
   public void exportPageSessionValues() {
     _log.entering(CLASS_NAME, "exportPageSessionValues()");
     _log.exiting(CLASS_NAME, "exportPageSessionValues()");
     return;
   }  /* exportPageSessionValues */
   
  /**
   * Hook for deleting page session values after forwarding; does nothing here.
   */
   public void deletePageSessionValues() {
     _log.entering(CLASS_NAME, "deletePageSessionValues()");
     _log.exiting(CLASS_NAME, "deletePageSessionValues()");
     return;
   }  /* deletePageSessionValues */
   
   private TimeZone getUsersEffectiveTimeZone(ICalendar calendar, String calid, String usersTimeZonePref, boolean returnGMT) {
     
     // Precedence: the calendar object's zone, then the TZID property fetched for calid, then
     // usersTimeZonePref, then GMT when returnGMT is set. Errors at each step are logged and fall
     // through to the next.
     if (null != calendar) {
       try {
	 TimeZone tz = calendar.getTimeZone();
	 if (null != tz) {
	   if (_log.isLoggable(Level.FINEST)) {
	     _log.finest("getUsersEffectiveTimeZone: Returning calendar timezone: " + tz.getID());
	   }
	   return tz;
	 }
       } catch (Exception e) {
         if (_log.isLoggable(Level.SEVERE))
           _log.severe("Exception during icalendar timezone retrieval: " + e);
       }    
     }
     
     if (null != calid) {
       // create new empty Properties to hold calendar properties
       Properties calProps = new Properties();
       // load the calendar's properties (throws CalendarException)
       Properties p;
       try {
           p = SOCSCalendar.getCalProps(calid, 
				   UWCApplicationHelper.getWCAPHost(),
				   UWCApplicationHelper.getWCAPPort(),
				   calProps);

       
         if (p != null) {
	   String tzid = p.getProperty("TZID");
	   if (tzid != null) {
	     // TimeZone.getTimeZone returns GMT for an unknown id instead of null, so this path and
	     // the preference path return a zone whenever an id is present.
	     TimeZone calTimeZone = TimeZone.getTimeZone(tzid);
	     return calTimeZone;
	   } 
	 }
        } catch (CalendarException e) {
	 if (_log.isLoggable(Level.SEVERE))
	   _log.severe("loadCalendar Failed with CalendarException: " + e);
       }
     }
       
     if (null != usersTimeZonePref) {
       TimeZone tz = TimeZone.getTimeZone(usersTimeZonePref);
       if (null != tz) {
	 if (_log.isLoggable(Level.FINEST)) {
	   _log.finest("getUsersEffectiveTimeZone: Returning users timezone: " + tz.getID());
	 }
	 return tz;
       }
     }
     // beginDisplay always passes true, so it never gets null from this method.
     if (returnGMT) {
       TimeZone tz = TimeZone.getTimeZone("GMT");
       if (null != tz) {
	 if (_log.isLoggable(Level.FINEST)) {
	   _log.finest("getUsersEffectiveTimeZone: Returning GMT timezone: " + tz.getID());
	 }
	 return tz;
       }
     } 
     _log.finest("getUsersEffectiveTimeZone: Returning null");
     return null;
   }
   
   private boolean getBooleanProperty(String key) {
     // Only "true" in any case yields true; null or any other value, for example "yes", gives
     // false.
     Boolean ret = false;
     
     String propString = (String) _eventsListModel.getValue(key);
     
     if ( "true".equalsIgnoreCase(propString)) ret = true;
     return ret.booleanValue();
   }
   
   /*
    * Returns false for dates before 2000 or after 2037 (the years of the date lists,
    * UWCConstants.yearValues), true otherwise.
    */
   
   private boolean  checkDateSpan(DateTime dt)
   {
     _log.finest("Entering checkDateSpan()");
   
     dt.get(java.util.Calendar.DATE);
     boolean ret_val = true;
     // Only the year decides the result: the month is read just for the log.
     int month = dt.get(java.util.Calendar.MONTH);
     int year = dt.get(java.util.Calendar.YEAR);

     _log.finest("Month = " +month);
     _log.finest("Year is = " +year);
     
     // The range is inclusive, 2000 to 2037: for example, 2037-12-31 passes and 2038-01-01 fails.
     if (year < 2000){ /* before the first year of the date lists */   
      
       ret_val = false;
     }else if (year > 2037) { /* after the last year of the date lists */

       ret_val = false;
     }
 
     return ret_val;
   }


  /*
   * URL encoding helpers
   */
   private static String urlEncodeData(String data, String encoding) {
     
     // If either argument is null, data comes back unchanged. Otherwise it is URL-encoded as
     // UTF-8; for example, "a b&c" becomes "a+b%26c".
     if ( (null != data) && (null != encoding) ) {
       String encodedData = data;
       try {
	 encodedData = (null==data?"":URLEncoder.encode(data, "UTF-8"));
       } catch (UnsupportedEncodingException exc) {
	 if (_log.isLoggable(Level.SEVERE)) {
	   _log.severe("urlEncodeData(): Couldn't encode data: " + exc);
	 }
	 // Encoding data failed. Use data as is
	 encodedData = data;
       }
       if (_log.isLoggable(Level.FINEST)) {
	 _log.severe("urlEncodeData(): Returning " + "\"" + encodedData + "\"");
       }
       return encodedData;
     } else {
       _log.info("urlEncodeData(): data or enc is null. Returing data as is.");
       return data;
     }
   }
   
   private static String urlDecodeData(String data, String encoding) {
     
     // Inverse of urlEncodeData: for example, "a+b%26c" decodes back to "a b&c". A null argument
     // returns data unchanged.
     if ( (null != data) && (null != encoding) ) {
       String decodedData = data;
       try {
	 decodedData = (null==data?"":URLDecoder.decode(data, "UTF-8"));
       } catch (UnsupportedEncodingException exc) {
	 if (_log.isLoggable(Level.SEVERE)) {
	   _log.severe("urlDecodeData(): Couldn't decode data: " + exc);
	 }
	 // Decoding data failed. Use data as is
	 decodedData = data;
       }
       if (_log.isLoggable(Level.FINEST)) {
	 _log.severe("urlDecodeData(): Returning " + "\"" + decodedData + "\"");
       }
       return decodedData;
     } else {
       _log.info("urlDecodeData(): data or enc is null. Returing data as is.");
       return data;
     }
   }

   /*
    * Cached child view classes
    */
   static Class masterHeadPageletViewClass;
   static Class calApplBarPageletViewClass;
   static Class calToolBarPageletViewClass;
   static Class uwcErrorPageletViewClass;
   static Class fullPageErrorPageletViewClass;
   static Class eventsTileViewClass;
   static Class hiddenFieldClass;
   static Class textFieldClass;
   static Class comboBoxClass;
   static Class staticTextFieldClass;
   static Class buttonClass;
   static Class calQuickEventAddViewClass;

   /**
    * Turns a missing class into NoClassDefFoundError, an Error. registerChildren then needs no
    * checked-exception handling, and a missing child class fails the view's construction.
    */
   static Class classForName(String className) {
     try {
       return Class.forName(className);
     } catch (ClassNotFoundException ex) {
       throw new NoClassDefFoundError(ex.getMessage());
     }
   }  
    
   static { _log = UWCLogger.getLogger("uwc.calclient.view"); }

}
