/*
 * Runs the page for searching calendars and subscribing to them inside the JATO view framework. A
 * Save submit reaches handleSaveRequest, which gathers the checked calendars from both tile views
 * into _calDataMap, then either sets the search flag and redisplays the page or subscribes to the
 * gathered calendars. On display, getDisplayURL picks the initial or data JSP and reads the search
 * mode. beginDisplay then sets the banner text, runs the search if it was requested, loads both
 * tile models and sets the count message. The beginXxxDisplay gates read the flags left behind to
 * show or hide parts of the JSP. The list and tile models, plus the cached request context, are
 * loaded lazily by initializeData whenever _reqCtx is still null, so any entry point can come
 * first.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.DisplayField;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.meltatra.jato.view.html.Button;
import com.meltatra.jato.view.html.CheckBox;
import com.meltatra.jato.view.html.HiddenField;
import com.meltatra.jato.view.html.StaticTextField;
import com.meltatra.jato.view.html.TextField;
import com.sun.uwc.calclient.model.CalendarListModel;
import com.sun.uwc.calclient.model.ICalendarModel;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCErrorPageletView;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.util.CalendarData;
import com.sun.uwc.common.util.OrderedMap;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;
import com.sun.uwc.common.util.UWCUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;

/**
 * This view bean handles retrieving, setting up and processing of data
 * in UI for searching calendars and subscribing to calendars..
 */
public class SearchCalendarDataViewBean extends ViewBeanBase {

    /////////////////////////////////////////////////////////////////////////
    // CONSTANTS
    /////////////////////////////////////////////////////////////////////////

    // PAGE name for this ViewBean (used to determine the location of the JSP/HTML by convention)
    public static final String PAGE_NAME      = "SearchCalendarData";
    // Location of the File Containing the Initial View
    public static final String INITIAL_VIEW_URL = "/uwc/calclient/SearchCalendarInitial.jsp";
    // Location of the File Containing the normal data display (nondelete)
    public static final String DATA_VIEW_URL = "/uwc/calclient/SearchCalendarData.jsp";


    // Child view names
    public static final String CHILD_ERROR_PLUGIN     = "errorPlugin";
    /**
     * Tile view listing the search results; it is backed by _calTileModel.
     */
    public static final String SEARCH_CAL_TILE_VIEW   = "SearchCalendarTileView";
    /**
     * Tile view listing calendars already chosen; it uses the same view class as the results tile
     * but is backed by _selectedCalTileModel.
     */
    public static final String SELECTED_CAL_TILE_VIEW   = "SelectedCalendarTileView";

    /**
     * Hidden field bound to _calListModel that carries the search mode across submits;
     * getDisplayURL falls back to this model value when the request has no searchMode parameter.
     */
    public static final String CHILD_VIEW_SEARCH_MODE = "ViewSearchMode";
    /**
     * Banner and intro texts are created with fixed English text and are overwritten in
     * beginDisplay with localized text for the current mode.
     */
    public static final String CHILD_VIEW_BANNER      = "ViewBanner";
    public static final String CHILD_VIEW_INTRO       = "ViewIntro";
    /**
     * Text field bound to the model value "calsearchstring", which beginDisplay trims and may
     * prefill before a search runs.
     */
    public static final String CHILD_SEARCH_TEXT      = "SearchText";
    /**
     * Shows either the pagination line or the localized zero-calendars text, depending on the tile
     * count found in beginDisplay.
     */
    public static final String CHILD_CAL_TILE_MESSAGE = "CalTileMessage";
    /**
     * The button whose submit JATO routes to handleSaveRequest.
     */
    public static final String CHILD_SAVE             = "Save";


    /////////////////////////////////////////////////////////////////////////
    // INSTANCE VARIABLES
    /////////////////////////////////////////////////////////////////////////

    // Title displayed in the page HEADER
    private transient String        _methodTitle = null;

    // Map of selected cals
    private transient OrderedMap _calDataMap = null;

    // Calendar List TileModel
    private transient CalendarListModel _calListModel = null;

    /**
     * Model behind the results tile; it is looked up by the results tile view's name in
     * initializeData.
     */
    private transient CalendarListModel _calTileModel = null;
    /**
     * Model behind the selected-calendars tile; it is looked up by that tile view's name.
     */
    private transient CalendarListModel _selectedCalTileModel = null;

    // Cached instance of RequestContext
    private transient RequestContext _reqCtx = null;

    // Cached Reference to the user Preferences object
    private transient UWCPreferences _rb = null;

    /**
     * Holds either "search" or "subscribe" after beginDisplay normalizes it; before that it may
     * hold any raw request value or null.
     */
    private transient String _searchMode = null;

    /**
     * Set only by handleSaveRequest for a search submit; beginDisplay runs the calendar search
     * only when this is true.
     */
    private transient boolean _enableSearchCalendars = false;

    /**
     * Set by beginDisplay when the results tile count is zero; read by beginNonZeroCalsDisplay and
     * beginZeroCalsDisplay.
     */
    private transient boolean _ZeroCalsFound = false;

    /**
     * Set in getDisplayURL when isFreshRequest is "true"; beginDisplay uses it to decide whether
     * to prefill the search box.
     */
    private transient boolean _isThisAFreshReq = false;
    /////////////////////////////////////////////////////////////////////////

    // Logger
    private static final transient String CLASS_NAME = "SearchCalendarDataViewBean";

    /**
     * Mode keys are compared case-insensitively against request parameters; "search" is the
     * fallback for any other value.
     */
    private static final transient String SEARCH_KEY = "search";        // default
    private static final transient String SUBSCRIBE_KEY = "subscribe";
    /**
     * One logger shared by all instances, set up once when the class loads.
     */
    private static transient Logger _log = null;
    static {
        _log = UWCLogger.getLogger("uwc.calclient");
    }

    /**
     * Standard Constructor: Called by the JATO framework to create an instance
     * of this view bean.
     */
    public SearchCalendarDataViewBean()
    {
        // Registers the page name with the framework before any child is registered.
        super(PAGE_NAME);
        registerChildren();
    }


    /**
     * Registers the children of this view bean.
     */
    protected void registerChildren() {
        // Each registration caches the child's Class in a static field the first time, so
        // loadClass runs at most once per child type while that field stays set.
        registerChild(CHILD_ERROR_PLUGIN, errorPageletViewClass == null ? (errorPageletViewClass = loadClass("com.sun.uwc.common.UWCErrorPageletView")) : errorPageletViewClass );
        registerChild(SEARCH_CAL_TILE_VIEW, searchCalendarTileViewClass == null ? (searchCalendarTileViewClass = loadClass("com.sun.uwc.calclient.SearchCalendarTileView")) : searchCalendarTileViewClass );
        // Reuses the results tile's class, so both tile children are built from the same view
        // type.
        registerChild(SELECTED_CAL_TILE_VIEW, searchCalendarTileViewClass == null ? (searchCalendarTileViewClass = loadClass("com.sun.uwc.calclient.SearchCalendarTileView")) : searchCalendarTileViewClass );
        registerChild(CHILD_VIEW_SEARCH_MODE, hiddenFieldClass == null ? (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) : hiddenFieldClass );
        registerChild(CHILD_VIEW_BANNER, staticTextFieldClass == null ? (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")) : staticTextFieldClass );
        registerChild(CHILD_VIEW_INTRO, staticTextFieldClass == null ? (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")) : staticTextFieldClass );
        registerChild(CHILD_SEARCH_TEXT, textFieldClass == null ? (textFieldClass = loadClass("com.meltatra.jato.view.html.TextField")) : textFieldClass );
        registerChild(CHILD_CAL_TILE_MESSAGE, staticTextFieldClass == null ? (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")) : staticTextFieldClass );
        registerChild(CHILD_SAVE, buttonClass == null ? (buttonClass = loadClass("com.meltatra.jato.view.html.Button")) : buttonClass );
    }


    /**
     * Creates the child view.
     *
     * @param childName the view name of the child.
     * @return the View object for this child.
     */
    protected View createChild(String childName) {
        // Children can be created before beginDisplay runs, so the models they bind to are loaded
        // here first if the request context is not cached yet.
        if(null == _reqCtx) {
            initializeData();
        }

        // A null name, or any name not matched below, produces no child.
        if (null == childName) {
            return null;
        }
        else if (childName.equals(CHILD_ERROR_PLUGIN)) {
            return new UWCErrorPageletView(this, childName);
        }
        else if (childName.equals(SEARCH_CAL_TILE_VIEW)) {
            // Both tile children use one view class; the model passed in decides which calendars
            // each one lists.
            return new SearchCalendarTileView(this, SEARCH_CAL_TILE_VIEW, _calTileModel);
        }
        else if (childName.equals(SELECTED_CAL_TILE_VIEW)) {
            return new SearchCalendarTileView(this, SELECTED_CAL_TILE_VIEW, _selectedCalTileModel);
        }
        else if (childName.equals(CHILD_VIEW_SEARCH_MODE)) {
            // Binding to _calListModel makes the field read and write the model value under
            // CHILD_VIEW_SEARCH_MODE, the same key getDisplayURL reads.
            return new HiddenField(this, _calListModel, CHILD_VIEW_SEARCH_MODE, CHILD_VIEW_SEARCH_MODE, null);
        }
        else if (childName.equals(CHILD_VIEW_BANNER)) {
            return new StaticTextField(this, CHILD_VIEW_BANNER, "Search for Calendar");
        }
        else if (childName.equals(CHILD_VIEW_INTRO)) {
            return new StaticTextField(this,
                    CHILD_VIEW_INTRO,
                    "You may search for any calendar on this server or system...");
        }
        else if (childName.equals(CHILD_SEARCH_TEXT)) {
            String searchTextLabel = "Search for Calendar";

            // Looks up the label in the user's resource strings and keeps the English text as the
            // default.
            searchTextLabel = UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                    "uwc-calclient-searchcalendar-Search-title",
                    searchTextLabel);

            // The field stores its value in _calListModel under "calsearchstring", the same key
            // beginDisplay reads and rewrites.
            return new TextField(this, _calListModel, CHILD_SEARCH_TEXT,
                    "calsearchstring", searchTextLabel);
        }
        else if (childName.equals(CHILD_CAL_TILE_MESSAGE)) {
            // Zero-found text is the initial value; beginDisplay replaces it with the pagination
            // line when at least one tile exists.
            String defaultValue = UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                    "uwc-calclient-searchcalendar-ZeroCalendarsFoundLabel",
                    "0 Calendars Found");

            return new StaticTextField(this, CHILD_CAL_TILE_MESSAGE, defaultValue);
        }
        else if (childName.equals(CHILD_SAVE)) {
            return new Button(this, CHILD_SAVE, "Save");
        }
        else {
            return null;
        }
    }

    /**
     * Returns URL to a JSP file used to render this view bean.  The URL is
     * an absolute path relative to the web application root directory.
     */
    public String getDisplayURL() {
        // Runs before rendering, so _searchMode and _isThisAFreshReq are set here for beginDisplay
        // to use.
        ServletRequest req = getRequestContext().getRequest();
        String freshReq = req.getParameter("isFreshRequest");

        _searchMode = req.getParameter("searchMode");

        if(null == _searchMode) {
            if(null == _reqCtx) {
                initializeData();
            }
            // If the request has no searchMode parameter, the mode comes from the value the hidden
            // field left in the list model.
            _searchMode = (String)_calListModel.getValue(CHILD_VIEW_SEARCH_MODE);
        }

        // Only the value "true", in any case, picks the initial JSP; a missing or other value
        // picks the data JSP.
        if("true".equalsIgnoreCase(freshReq)) {
            _isThisAFreshReq = true;
            _log.info("Initial View Requested!");
            return INITIAL_VIEW_URL;
        }
        else {
            _log.info("Normal View Requested!");
            return DATA_VIEW_URL;
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    // View Event Handlers
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Receive the display event. This method intializes some data to be used
     * in the rendering the view.  It also loads the repeated data on the list
     * by delegating to the repeated's suport model.
     *
     * @param event is the view event
     */
    public void beginDisplay(DisplayEvent event)
            throws ModelControlException {
        _log.entering(CLASS_NAME, "beginDisplay()");

        // Lets the framework run its own display setup before the children are changed.
        super.beginDisplay(event);

        // Anonymous users are redirected and nothing below runs, so no search and no model loading
        // happen for them.
        if (UWCUserHelper.isAnonymous(getRequestContext())) {
            // Redirect anonymous users to the default view
            UWCApplicationHelper.redirectToDefaultView(getRequestContext(), false) ;
            return;
        }

        // Covers the case where no child was created and getDisplayURL did not need the model, so
        // the models may still be unset.
        if(null == _reqCtx) {
            initializeData();
        }

        // Do some basic initialization
        if (SUBSCRIBE_KEY.equalsIgnoreCase(_searchMode)) {
            // Normalizes the case: for example "SUBSCRIBE" becomes "subscribe". Any other value,
            // including null, takes the search branch below.
            _searchMode = SUBSCRIBE_KEY;
            ((DisplayField)getChild(CHILD_VIEW_BANNER)).setValue(UWCUserHelper.getLocalizedStringLabel(_reqCtx,  "uwc-calclient-searchcalendar-Subscribe-Banner",  "Subscribe to Calendar"));
            ((DisplayField)getChild(CHILD_VIEW_INTRO)).setValue(UWCUserHelper.getLocalizedStringLabel(_reqCtx,  "uwc-calclient-searchcalendar-Subscribe-Intro", "You may subscribe to any calendar on this server or system..."));
        }
        else {
            _searchMode = SEARCH_KEY;
            ((DisplayField)getChild(CHILD_VIEW_BANNER)).setValue(UWCUserHelper.getLocalizedStringLabel(_reqCtx,  "uwc-calclient-searchcalendar-Search-Banner",  "Search for Calendar"));
            ((DisplayField)getChild(CHILD_VIEW_INTRO)).setValue(UWCUserHelper.getLocalizedStringLabel(_reqCtx,  "uwc-calclient-searchcalendar-Search-Intro", "You may search for any calendar on this server or system..."));
        }

        ((HiddenField)getChild(CHILD_VIEW_SEARCH_MODE)).setValue(_searchMode);

        {
            // Reads what the user typed; trimming makes padded input match, though an all-blank
            // entry stays "" rather than null.
            String str = (String) _calListModel.getValue("calsearchstring");
            if(null != str) str = str.trim();

            // Prefill happens only on a fresh initial view with no search requested and no search
            // string at all. For example, a first visit with an empty box shows the localized
            // "Search for Calendar" label as the box's text.
            if(true == _isThisAFreshReq &&
                    false == _enableSearchCalendars &&
                    null == str) {
                str = UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                        "uwc-calclient-searchcalendar-Search-title",
                        "Search for Calendar");
            }

            // This is too much of hack for now!
            _calListModel.setValue("calsearchstring", str);

            // If Search Action was performed, execute SearchCalendars()..
            try {
                // The search runs only during the request in which handleSaveRequest handled a
                // search submit, so it uses the search string just posted.
                if(_enableSearchCalendars) {
                    _calListModel.execute(new CalendarExecutionModelContext(CalendarExecutionModelContext.SEARCH_CALENDARS_CONTEXT));
                }
            }

            catch(ModelControlException mce) {
                if(_log.isLoggable(Level.SEVERE)) {
                    _log.severe("ERROR: Failed searching the calendars: "+mce);
                }

                UWCUtils.printStackTrace(mce);

                // Sends the user to the error view and returns, so the tile models are not loaded
                // for this display.
                UWCApplicationHelper.gotoErrorView(_reqCtx,
                        "uwc-calclient-error-search-calendars-failed",
                        null,
                        true);
                _log.exiting(CLASS_NAME, "beginDisplay()");
                return;
            }
        }

        // Copy the selected calendar's data into the Tile model
        try {
            // Passes the collected selection so the results tile model knows which calendar ids
            // are already chosen.
            _calTileModel.setSelectedCalids(_calDataMap);

            _calTileModel.setSearchMode(_searchMode);

            // Hands the search results from the list model to the tile model that renders them.
            _calTileModel.setSearchedCalendars(_calListModel.getSearchedCalendars());

            _calTileModel.retrieve(new CalendarExecutionModelContext(CalendarExecutionModelContext.SEARCH_CALENDARS_CONTEXT));

            // Every result is shown on one page. For example, 7 tiles gives "Showing 1 - 7 of 7",
            // with "1" as the first index and the count as both end and total.
            int tilesCount = _calTileModel.getCalendarTilesCount();

            if(0 < tilesCount) {
                String ts = Integer.toString(tilesCount);
                setDisplayFieldValue(CHILD_CAL_TILE_MESSAGE,
                    MessageFormat.format(UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-searchcalendar-pagination-intro-text", "Showing {0} - {1} of {2}"), new Object[]{"1", ts, ts}));
            }
            else {
                // On zero tiles the message keeps its zero-found default and the gates switch to
                // the empty-result section.
                _ZeroCalsFound = true;
            }

        }
        catch(Exception ex) {
            if(_log.isLoggable(Level.SEVERE)) {
                _log.severe("ERROR: Failed loading the calendars: "+ex);
            }

            UWCUtils.printStackTrace(ex);

            UWCApplicationHelper.gotoErrorView(_reqCtx,
                    "uwc-calclient-error-load-calendars-failed",
                    null,
                    true);
            _log.exiting(CLASS_NAME, "beginDisplay()");
            return;
        }

        // Copy the selected calendar's data into the Selected TileModel for display above
        try {
            if(null != _calDataMap) {
                // Passing a typed empty array makes getValues return a CalendarData[]; when no
                // selection exists the data is not set, but retrieve still runs.
                _selectedCalTileModel.setSelectedCalendarData((CalendarData[])_calDataMap.getValues(new CalendarData[0]));
            }

            // Context name used to load the selected-calendars tile model.
            _selectedCalTileModel.retrieve(new CalendarExecutionModelContext("SelectedCalendarsTileViewContext"));

        }
        catch(Exception ex) {
            if(_log.isLoggable(Level.SEVERE)) {
                _log.severe("ERROR: Failed loading the selected calendars: "+ex);
            }

            UWCUtils.printStackTrace(ex);

            UWCApplicationHelper.gotoErrorView(_reqCtx,
                    "uwc-calclient-error-load-calendars-failed",
                    null,
                    true);
            _log.exiting(CLASS_NAME, "beginDisplay()");
            return;
        }

        _log.exiting(CLASS_NAME, "beginDisplay()");
    }



    /**
     * This dynamically enables or disables the display of the Pagination header.
     * @param event the child display event.
     * @return true or false
     */
    public boolean beginNonZeroCalsDisplay(ChildDisplayEvent event ) {
        // Shows the pagination header only when the last beginDisplay found at least one calendar.
        return (_ZeroCalsFound == true) ? false : true;
    }

    /**
     * This dynamically enables or disables the display of the No Calendars Found
     * @param event the child display event.
     * @return true or false
     */
    public boolean beginZeroCalsDisplay(ChildDisplayEvent event ) {
        // Shows the no-calendars section only when the results tile count was zero.
        return (_ZeroCalsFound == true) ? true : false;
    }

    /**
     * Shows the selected-calendars section only when at least one calendar has been collected into
     * _calDataMap.
     */
    public boolean beginSelectedCalsContentDisplay(ChildDisplayEvent event ) {
        if(null != _calDataMap && _calDataMap.size() >= 1) {
            return true;
        }
        else {
            return false;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Request Handling Methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Handles the Save button: either searches calendars or subscribes
     * to the selected ones, depending on the submit type.
     */
    public void handleSaveRequest(RequestInvocationEvent event)
            throws ServletException, IOException {
        _log.entering(CLASS_NAME, "handleSaveRequest()");

        // The submit type comes from a plain request parameter, not from one of the registered
        // children.
        String submitType = event.getRequestContext().getRequest().getParameter("submitType");

        // A missing or blank submit type is treated as a search.
        if(null == submitType || submitType.trim().equals("")) submitType = SEARCH_KEY;

        // A submit type that is neither key skips both branches and simply redisplays the page
        // without searching.
        if(submitType.equalsIgnoreCase(SEARCH_KEY)) {
            _enableSearchCalendars = true;

            // Selected tile first, then results tile; entries go into one map keyed by calendar
            // id, so earlier choices are kept across searches.
            collectSelectedCals(SELECTED_CAL_TILE_VIEW);
            collectSelectedCals(SEARCH_CAL_TILE_VIEW);
        }
        else if(submitType.equalsIgnoreCase(SUBSCRIBE_KEY)) {
            collectSelectedCals(SELECTED_CAL_TILE_VIEW);
            collectSelectedCals(SEARCH_CAL_TILE_VIEW);

            // Subscribing does its own forwarding, so the return skips the redisplay steps below.
            subscribeCalendars(event);
            return;
        }

        // 1. Export the page session values for it to be available in the next page.
        exportPageSessionValues();

        // 2. forward control to the next page
        forwardTo();

        // 3. Delete the page session attributes
        deletePageSessionValues();
        // Reached only on the search path and the unknown-type path.
        _log.exiting(CLASS_NAME, "handleSaveRequest()");
    }


    public void subscribeCalendars(RequestInvocationEvent event)
            throws ServletException, IOException {
        // Stays null when nothing was ever collected, which the check below treats the same as an
        // empty array.
        CalendarData calDatas[] = null;

        if(null != _calDataMap) {
            calDatas = (CalendarData[])_calDataMap.getValues(new CalendarData[0]);
        }

        // With no calendars selected, the page redisplays with an informational code instead of
        // calling the model.
        if(null == calDatas || calDatas.length < 1){
            _log.warning("No calendars to subscribe");
            forwardToSelf("uwcinfo", null, "uwc-calclient-error-no-calendars-selected-to-subscribe");
            return;
        }

        // join CalIDs with delimiter
        ArrayList al = new ArrayList();
        for(int ii=0; ii < calDatas.length; ii++) {
            // Skips null entries and blank ids. Each kept entry is the id and display name joined
            // by "$"; for example id "team1" and name "Team" give "team1$Team".
            if(null != calDatas[ii] && null != calDatas[ii]._calid && false == calDatas[ii]._calid.trim().equals("")) {
                al.add(calDatas[ii]._calid+"$"+calDatas[ii]._dispName);
            }
        }

        // Converting through the typed zero-length array yields a String[] suited for setValues.
        String calids[] = (String[]) al.toArray(UWCConstants.ZERO_STRING_ARRAY);

        // Writes the id list to the utility's output under the label "SubscribeToCalendars".
        UWCUtils.printArray(calids, "SubscribeToCalendars");

        // subscribe to calendars.
        try {

            // Subscription runs on the user's calendar model under the "calid" key, not on the
            // list model used for searching.
            ICalendarModel calModel = UWCUserHelper.getICalendarModel(_reqCtx);

            calModel.setValues("calid", calids);

            calModel.execute(new CalendarExecutionModelContext(CalendarExecutionModelContext.SUBSCRIBE_CALENDAR_CONTEXT));
        }

        catch(ModelControlException mce) {
            if(_log.isLoggable(Level.SEVERE)) {
                _log.severe("ERROR: Failed subscribed to calendars: "+mce);
            }

            UWCUtils.printStackTrace(mce);

            // A failed subscribe redisplays this page with an error code and leaves the selection
            // in place.
            forwardToSelf("uwcerror", null, "uwc-calclient-error-subscribe-to-calendars-failed");
            return;
        }

        // Clears the selection only after a successful subscribe, so it will not be shown again.
        _calDataMap = null;

        // Hands control to a JSP path that, by its name, reloads the parent window and closes this
        // one.
        UWCApplicationHelper.forwardToURL(event.getRequestContext(), "/uwc/js/ReloadAndCloseParentWindow.jsp");
    }


    public void collectSelectedCals(String tileName)
            throws ServletException, IOException {
        // A null tile name collects nothing.
        if(null==tileName) return;

        SearchCalendarTileView tv = (SearchCalendarTileView) getChild(tileName);

        try {
            // Moves the tile cursor back to the start so nextTile walks every row; if the reset
            // fails, only a warning is logged and the walk is still tried.
            tv.resetTileIndex();
        }

        catch (ModelControlException e) {
            if(_log.isLoggable(Level.WARNING)) {
                _log.warning("Could not reset Cal Tile View index: "+e);
            }
        }

        // The map is created once and shared by both calls from handleSaveRequest, so each call
        // adds to what the other found.
        if(null == _calDataMap) {
            _calDataMap = new OrderedMap();
        }

        try {
            // nextTile advances the tile view through its rows until it returns false.
            for (int i = 0; tv.nextTile(); ) {
                CheckBox cb = (CheckBox)tv.getChild("SelectCalendar");
                // A row without a checkbox child counts as not selected.
                boolean isSelected = (null == cb) ? false : cb.isChecked();

                // Reads the id, display name and owner of the current row; only checked rows are
                // stored, keyed by their id.
                String calID = (String)tv.getDisplayFieldValue("CalID");
                String calName = (String)tv.getDisplayFieldValue("CalDisplayName");
                String calOwnerName = (String)tv.getDisplayFieldValue("CalOwnerName");

                if(isSelected) {
                    CalendarData calData = new CalendarData(calID, calName, calOwnerName);
                    _calDataMap.put(calID, calData);
                }
            }
        }

        catch (ModelControlException mce) {
            // A failure while advancing ends the walk; rows collected before it stay in the map.
            if(_log.isLoggable(Level.SEVERE)) {
                _log.severe("ERROR: Could not move to nextTile: "+mce);
            }
        }
    }

    // Stores the message type, key and code as page session attributes and redisplays this page
    private void forwardToSelf(String pageMsgType, String pageMsgKey, String pageMsgCode)
    {
        String ptype = ("uwcerror".equals(pageMsgType)) ? "uwcerror" :  "uwcwarning";

        // Each attribute is set only when given, so subscribeCalendars, which passes a null key,
        // sets just the type and the code.
        if(null != pageMsgType) {
            setPageSessionAttribute("uwcpageerrortype", pageMsgType);
        }

        if(null != pageMsgCode) {
            setPageSessionAttribute("uwcerrorcode", pageMsgCode);
        }

        if(null != pageMsgKey) {
            setPageSessionAttribute("uwcerrormsgkey", pageMsgKey);
        }

        // 1. Export the page session values for it to be available in the next page.
        exportPageSessionValues();

        // 2. forward control to the next page
        forwardTo();

        // 3. Delete the page session attributes
        deletePageSessionValues();
    }

    private void initializeData() {
        // Caches the context; all callers test _reqCtx for null to decide whether this method
        // still has to run.
        _reqCtx = getRequestContext();

        // Without a context the method returns with every model unset, and _reqCtx stays null, so
        // the next caller tries again.
        if(null == _reqCtx) {
            _log.severe("_reqCtx: Couldn't get RequestContext object: Can't proceed further with initializing data..");
            return;
        }

        try {
            // Lookup failures are logged and not rethrown, so the field simply stays null.
            _calListModel = UWCUserHelper.getCalendarListModel(_reqCtx);
        }
        catch(Exception ex) {
            if(_log.isLoggable(Level.SEVERE)) {
                _log.severe("ERROR: Couldn't get CalendarListModel object: Reason: "+ex);
            }
        }

        if(_calListModel == null) {
            _log.severe("ERROR: Couldn't get CalendarListModel object");
        }

        try {
            // Each tile model is looked up by its tile view's name, which gives each tile view its
            // own model.
            _calTileModel = UWCUserHelper.getCalendarListModel(_reqCtx, SEARCH_CAL_TILE_VIEW);
        }
        catch(Exception ex) {
            if(_log.isLoggable(Level.SEVERE)) {
                _log.severe("ERROR: Couldn't get CalendarListModel object for calendar tiles: Reason: "+ex);
            }
        }

        if(_calTileModel == null) {
            _log.severe("ERROR: Couldn't get CalendarListModel object for calendar tiles");
        }

        try {
            _selectedCalTileModel = UWCUserHelper.getCalendarListModel(_reqCtx, SELECTED_CAL_TILE_VIEW);
        }
        catch(Exception ex) {
            if(_log.isLoggable(Level.SEVERE)) {
                _log.severe("ERROR: Couldn't get CalendarListModel object for selected calendar tiles: Reason: "+ex);
            }
        }

        if(_selectedCalTileModel == null) {
            _log.severe("ERROR: Couldn't get CalendarListModel object for selected calendar tiles");
        }

        try {
            // If the resource bundle cannot be loaded, _rb is left null instead of failing the
            // request.
            _rb = UWCUserHelper.getResourceBundle(_reqCtx);
        }catch(UWCException ex) {
            _rb = null;
        }
    }

    /**
     * Exports the page session attributes for access in the next page.
     */
    public void exportPageSessionValues() {
    }

    /**
     * Cleans up page session attributes for this page.
     */
    public void deletePageSessionValues() {
    }

    /**
     * Helper method to load a class, converts the CNF exception into a NoClassDefFoundError.
     */
    static Class loadClass(String className) {
        // Turns the checked exception into an error so the inline class lookups in
        // registerChildren need no try block.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // Cached child view classes used for child registration
    static Class errorPageletViewClass;
    /**
     * Shared by both tile registrations.
     */
    static Class searchCalendarTileViewClass;
    static Class hiddenFieldClass;
    /**
     * Shared by the banner, intro and tile-message registrations.
     */
    static Class staticTextFieldClass;;
    static Class textFieldClass;
    static Class buttonClass;
}
