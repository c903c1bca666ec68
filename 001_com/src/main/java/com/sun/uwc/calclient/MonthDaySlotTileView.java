/*
 * Drives one tiled region of a calendar month view. Each tile is a row of a MonthDaySlotModel
 * found by this view's own name. On the first beginDisplay it copies settings from the parent
 * MonthViewViewBean into the model: start date, date format, first day of week, weekends, time
 * zone, calendar ids and URLs. It then chooses an execution context from the view name, executes
 * and retrieves the model, and rewinds the tile index. While tiles render, the beginIs…Display
 * callbacks read per-tile flags ("isCurrMonth", "isToday", "weekRowEnd") to decide which blocks
 * appear, and the week-row callbacks fill the weekViewUrl child with a dated link. The "Not"
 * callbacks only return flags stored by their partners, so those partners must run first for each
 * tile.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.view.RequestHandlingTiledViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.comclient.calendar.DateTime;
import com.sun.uwc.calclient.model.MonthDaySlotModel;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.util.UWCLogger;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instance fields carry state from one tile callback to the next, so one instance must serve a
 * whole display pass for the flag pairs and the first-row logic to stay consistent.
 */
public class MonthDaySlotTileView extends RequestHandlingTiledViewBase {

    /**
     * For dayName, dayNum, dayViewUrl and newEventUrl, createChild passes the same string twice to
     * the StaticTextField constructor together with the model. weekViewUrl gets no model and is
     * filled by writeWeekViewURL.
     */
    public static final String CHILD_STATICTEXT_DAYNAME = "dayName";
    public static final String CHILD_STATICTEXT_DAYNUM = "dayNum";
    public static final String CHILD_STATICTEXT_DAY_VIEW_URL = "dayViewUrl";
    public static final String CHILD_STATICTEXT_WEEK_VIEW_URL = "weekViewUrl";
    public static final String CHILD_STATICTEXT_NEW_EVENT_URL = "newEventUrl";
    public static final String CHILD_EVENTSDISPLAY_TILE_VIEW = "eventsDisplay";

    /**
     * Settings copied from the parent view bean in beginDisplay. Null means not fetched yet; once
     * set, a value is kept and the parent is not asked again.
     */
    private DateTime _startDate = null;
    /**
     * Copied as the parent reports it. The model is given 1 instead when this is 0, but the field
     * itself keeps 0.
     */
    private int _firstDayOfWeek = 0;
    private int[] _weekends = null;
    
    private String _dateDelim = null;
    private String _dateFormat = null;
    private String _timeFormat = null;

    private boolean _weekendDisplay = true;
    private TimeZone _timezone = null;

    private String _defCalId = null;
    private ArrayList _calids = null;
    private String _dayViewUrl = null;
    private String _weekViewUrl = null;

    /**
     * Set by beginIsTodayDisplay and read back by beginIsNotTodayDisplay; it is false until the
     * first tile is tested.
     */
    private boolean _isNotToday = false;
    /**
     * Set by beginIsOtherMonthDisplay and read back by beginIsNotOtherMonthDisplay; it holds the
     * inverse of that method's result.
     */
    private boolean _isNotOtherMonth = false;

    /**
     * Once true, beginDisplay skips loading, so the model is executed and retrieved at most once
     * per instance.
     */
    private boolean isContextExecuted = false;
    /**
     * True until the first beginIsFirstRowDisplay call. While true, writeWeekViewURLSuccessful
     * builds the URL from the current tile rather than the next one.
     */
    private boolean _firstRowStart = true;

    /**
     * Month numbers copied from the model right after it executes; they stay 0 until beginDisplay
     * has loaded data.
     */
    private int _prevMonthNum = 0;
    private int _currMonthNum = 0;
    private int _nextMonthNum = 0;
    private String viewname = null;

    /**
     * Holds whichever model the latest getMonthDaySlotModel call fetched; every call overwrites
     * it.
     */
    private MonthDaySlotModel _monthDaySlotModel = null;

    /**
     * Found lazily in beginDisplay by casting getParentViewBean(). A parent of another type raises
     * ClassCastException there.
     */
    private MonthViewViewBean _parentViewBean = null;

    private static Logger _logger = null;
    static {
        _logger = UWCLogger.getLogger("uwc.calclient.view");
    }
    private static final String CLASS_NAME = "MonthDaySlotTileView";

    /**
     * Construct a child view
     */
    public MonthDaySlotTileView(View parent, String name) {
        super(parent, name);
        String thisMethod = "MonthDaySlotTileView(view, "+name+" )";
        _logger.entering(CLASS_NAME, thisMethod);
        
        // Caps the number of tiles displayed at 50 rows of the model.
        setMaxDisplayTiles(50);
        viewname = name;
        // The view name is passed as the model instance name, so differently named tiled views
        // each look up a model under their own name.
        setPrimaryModel(getMonthDaySlotModel(viewname));
        isContextExecuted = false;
        
        // Register Children Static Text Fields
        registerChildren();

        _logger.exiting(CLASS_NAME, thisMethod);
    }

    /**
     * Registers five StaticTextField children and one MonthEventsTileView child. Each Class object
     * is resolved through class$ on first use and cached in a static field, so later registrations
     * reuse it.
     */
    protected void registerChildren() {
        String thisMethod = "registerChildren()";
        _logger.entering(CLASS_NAME, thisMethod);

        registerChild(CHILD_STATICTEXT_DAYNAME, 
            ((MonthDaySlotTileView.class$com$iplanet$jato$view$html$StaticTextField == null) ? 
                (MonthDaySlotTileView.class$com$iplanet$jato$view$html$StaticTextField = MonthDaySlotTileView.class$("com.meltatra.jato.view.html.StaticTextField")) : 
                MonthDaySlotTileView.class$com$iplanet$jato$view$html$StaticTextField));

        registerChild(CHILD_STATICTEXT_DAYNUM, 
            ((MonthDaySlotTileView.class$com$iplanet$jato$view$html$StaticTextField == null) ? 
                (MonthDaySlotTileView.class$com$iplanet$jato$view$html$StaticTextField = MonthDaySlotTileView.class$("com.meltatra.jato.view.html.StaticTextField")) : 
                MonthDaySlotTileView.class$com$iplanet$jato$view$html$StaticTextField));

        registerChild(CHILD_STATICTEXT_DAY_VIEW_URL, 
            ((MonthDaySlotTileView.class$com$iplanet$jato$view$html$StaticTextField == null) ? 
                (MonthDaySlotTileView.class$com$iplanet$jato$view$html$StaticTextField = MonthDaySlotTileView.class$("com.meltatra.jato.view.html.StaticTextField")) : 
                MonthDaySlotTileView.class$com$iplanet$jato$view$html$StaticTextField));

        registerChild(CHILD_STATICTEXT_WEEK_VIEW_URL, 
            ((MonthDaySlotTileView.class$com$iplanet$jato$view$html$StaticTextField == null) ? 
                (MonthDaySlotTileView.class$com$iplanet$jato$view$html$StaticTextField = MonthDaySlotTileView.class$("com.meltatra.jato.view.html.StaticTextField")) : 
                MonthDaySlotTileView.class$com$iplanet$jato$view$html$StaticTextField));

        registerChild(CHILD_STATICTEXT_NEW_EVENT_URL, 
            ((MonthDaySlotTileView.class$com$iplanet$jato$view$html$StaticTextField == null) ? 
                (MonthDaySlotTileView.class$com$iplanet$jato$view$html$StaticTextField = MonthDaySlotTileView.class$("com.meltatra.jato.view.html.StaticTextField")) : 
                MonthDaySlotTileView.class$com$iplanet$jato$view$html$StaticTextField));

        // Same string as CHILD_EVENTSDISPLAY_TILE_VIEW, written as a literal.
        registerChild("eventsDisplay", 
            ((MonthDaySlotTileView.class$com$sun$uwc$calclient$MonthEventsTileView == null) ? 
                (MonthDaySlotTileView.class$com$sun$uwc$calclient$MonthEventsTileView = MonthDaySlotTileView.class$("com.sun.uwc.calclient.MonthEventsTileView")) : 
                MonthDaySlotTileView.class$com$sun$uwc$calclient$MonthEventsTileView));

        _logger.exiting(CLASS_NAME, thisMethod);
    }

    /**
     * Builds the child for a registered name and returns null for any other name. Each model-bound
     * text field fetches the model again through getMonthDaySlotModel.
     */
    protected View createChild(String name) {
        String thisMethod = "createChild()";
        _logger.entering(CLASS_NAME, thisMethod);

        StaticTextField textChild = null;
        
        if (name.equals(CHILD_STATICTEXT_DAYNAME)) {
            textChild = 
                new StaticTextField(this,getMonthDaySlotModel(viewname),
                    CHILD_STATICTEXT_DAYNAME,
                    CHILD_STATICTEXT_DAYNAME, "", null);
            _logger.exiting(CLASS_NAME, thisMethod);
            return textChild;
        }

        if (name.equals(CHILD_STATICTEXT_DAYNUM)) {
            textChild = 
                new StaticTextField(this,getMonthDaySlotModel(viewname),
                    CHILD_STATICTEXT_DAYNUM,
                    CHILD_STATICTEXT_DAYNUM, "", null);
            _logger.exiting(CLASS_NAME, thisMethod);
            return textChild;
        }

        if (name.equals(CHILD_STATICTEXT_DAY_VIEW_URL)) {
            textChild = 
                new StaticTextField(this, getMonthDaySlotModel(viewname),name,
                    CHILD_STATICTEXT_DAY_VIEW_URL, "", null);
            _logger.exiting(CLASS_NAME, thisMethod);
            return textChild;
        }

        if (name.equals(CHILD_STATICTEXT_WEEK_VIEW_URL)) {
            // Built without a model, so its value comes only from writeWeekViewURL calling
            // setValue.
            textChild = 
                new StaticTextField(this,name, "", null);
            _logger.exiting(CLASS_NAME, thisMethod);
            return textChild;
        }

        if (name.equals(CHILD_STATICTEXT_NEW_EVENT_URL)) {
            textChild = 
                new StaticTextField(this,getMonthDaySlotModel(viewname),name,
                    CHILD_STATICTEXT_NEW_EVENT_URL, "", null);
            _logger.exiting(CLASS_NAME, thisMethod);
            return textChild;
        }

        // The nested tiled view gets this view as its parent; its own setup is not part of this
        // method.
        if (name.equals("eventsDisplay")) {
            MonthEventsTileView child = new MonthEventsTileView(this,name);
       		_logger.exiting(CLASS_NAME, thisMethod);
            return child;
        }
        
        return null;
    }

    /**
     * Looks the model up on every call, by class and by the given name, in the request's model
     * manager. It caches the result in _monthDaySlotModel and turns off default values, so each
     * caller gets the same instance for a name within the request.
     */
    public MonthDaySlotModel getMonthDaySlotModel(String vname) {
        String thisMethod = "getMonthDaySlotModel("+vname+")";
        _logger.entering(CLASS_NAME, thisMethod);
        
        _monthDaySlotModel = (MonthDaySlotModel)
            getRequestContext().getModelManager().getModel(
            ((MonthDaySlotTileView.class$com$sun$uwc$calclient$model$MonthDaySlotModel == null) ? 
                (MonthDaySlotTileView.class$com$sun$uwc$calclient$model$MonthDaySlotModel = MonthDaySlotTileView.class$("com.sun.uwc.calclient.model.MonthDaySlotModel")) : 
                MonthDaySlotTileView.class$com$sun$uwc$calclient$model$MonthDaySlotModel), vname);

        _monthDaySlotModel.setUseDefaultValues(false);
        _logger.exiting(CLASS_NAME, thisMethod);
        return _monthDaySlotModel;
    }

    public DateTime getStartTime() {
        return _startDate;
    }

    public String getDateDelimiter() {
        return _dateDelim;
    }

    public String getDateFormat() {
        return _dateFormat;
    }

    public int getFirstDayOfWeek() {
        return _firstDayOfWeek;
    }

    public int[] getUserWeekends() {
        return _weekends;
    }

    public boolean getIncludeWeekends() {
        return _weekendDisplay;
    }

    public TimeZone getTimeZone() {
        return _timezone;
    }

    public String getTimeFormat() {
        return _timeFormat;
    }

    public String getDefaultCalID() {
        return _defCalId;
    }

    public int getPreviousMonthNum() {
        return _prevMonthNum;
    }

    public int getCurrentMonthNum() {
        return _currMonthNum;
    }

    public int getNextMonthNum() {
        return _nextMonthNum;
    }

    /**
     * Reads the current tile's "dayNum" string. Null or empty gives 0, "15" gives 15, and
     * non-numeric text throws NumberFormatException.
     */
    public int getRunningDayNum() {
        int dayNum = 0;
        String day = (String) getMonthDaySlotModel(viewname).getValue("dayNum");
        if ((day != null) && day.length()>0) {
            dayNum = Integer.parseInt(day);
       	}
      	return dayNum;
    }

    /**
     * Same parsing as getRunningDayNum, applied to the current tile's "monthNum": for example "12"
     * gives 12, and missing gives 0.
     */
    public int getRunningMonthNum() {
        int monthNum = 0;
        String month = (String) getMonthDaySlotModel(viewname).getValue("monthNum");
        if ((month != null) && month.length()>0) {
            monthNum = Integer.parseInt(month);
       	}
      	return monthNum;
    }

    /**
     * Passes the call to the model, which must already have been executed in beginDisplay to hold
     * meaningful days.
     */
    public ArrayList getCurrentMonthDays() {
        return getMonthDaySlotModel(viewname).getUserCurrenMonthDays();
    }

    /**
     * Prepares the model before the framework iterates tiles. The work inside the
     * isContextExecuted guard runs only on the first call for this instance.
     */
    public void beginDisplay(DisplayEvent event)
    throws ModelControlException {
        String thisMethod = "beginDisplay()";
        _logger.entering(CLASS_NAME, thisMethod);

        // Must verify that we have some data source before starting.
        if (getPrimaryModel() == null) {
            throw new ModelControlException("Primary model is null");
        }
        // call the default implementation
        super.beginDisplay(event);
        // Retrieving data
        if (!isContextExecuted) {
            if (_logger.isLoggable(Level.INFO)) {
                _logger.info("Tiled View name: "+viewname);
            }
            if (viewname != null) {
                CalendarExecutionModelContext ctx = null;

                // MonthDaySlotModel params
                if (getMonthDaySlotModel(viewname) != null) {
                    // Parent bean and settings are fetched lazily. A field that is already
                    // non-null keeps its value, so values pushed into the model stay stable across
                    // calls.
                    if (_parentViewBean == null) {
                        _parentViewBean = 
                            (MonthViewViewBean)getParentViewBean();
                    }
                    if (_startDate == null) {
                        _startDate = _parentViewBean.getStartTime();
                    }
                    getMonthDaySlotModel(viewname).setStartTime(_startDate);

                    if (_dateDelim == null) {
                        _dateDelim = _parentViewBean.getDateDelimiter();
                    }
                    getMonthDaySlotModel(viewname).setDateDelimiter(_dateDelim);

                    if (_dateFormat == null) {
                        _dateFormat = _parentViewBean.getDateFormat();
                    }
                    getMonthDaySlotModel(viewname).setDateFormat(_dateFormat);
                    
                    // First day of week and weekend display are always re-read from the parent,
                    // unlike the null-guarded fields.
                    _firstDayOfWeek = _parentViewBean.getFirstDayOfWeek();
                    // Example: if the parent reports 0, the model receives 1; if it reports 2, the
                    // model receives 2.
                    if (_firstDayOfWeek == 0) {
                        getMonthDaySlotModel(viewname).setUserFirstDayOfWeek(_firstDayOfWeek+1);
                    } else {
                        getMonthDaySlotModel(viewname).setUserFirstDayOfWeek(_firstDayOfWeek);
                    }

                    if (_weekends == null) {
                        _weekends = _parentViewBean.getWeekends();
                    }
             		getMonthDaySlotModel(viewname).setUserWeekends(_weekends);
                    
                    _weekendDisplay = _parentViewBean.getWeekendDisplay();
                    getMonthDaySlotModel(viewname).shouldIncludeWeekends(_weekendDisplay);
                    
                    if (_timezone == null) {
                        _timezone = _parentViewBean.getTimeZone();
                    }
                    getMonthDaySlotModel(viewname).setTimeZone(_timezone);
                    
                    if (_calids == null) {
                        _calids = _parentViewBean.getCalIds();
                    }
                    getMonthDaySlotModel(viewname).setCalIds(_calids);

                    if (_defCalId == null) {
                        _defCalId = _parentViewBean.getDefaultCalId();
                    }
                    getMonthDaySlotModel(viewname).setDefaultCalId(_defCalId);
                    
                    if (_dayViewUrl == null) {
                        _dayViewUrl = _parentViewBean.getDayViewUrl();
                    }
                    getMonthDaySlotModel(viewname).setDayViewUrl(_dayViewUrl);

                    if (_weekViewUrl == null) {
                        _weekViewUrl = _parentViewBean.getWeekViewUrl();
                    }
                    getMonthDaySlotModel(viewname).setWeekViewUrl(_weekViewUrl);
                    
                    // The time format is cached here and exposed by getTimeFormat but not pushed
                    // into the model.
                    if (_timeFormat == null) {
                        _timeFormat = _parentViewBean.getTimeFormat();
                    }
                }

                // Determine the context
                if (viewname.equalsIgnoreCase("dayNamesOfWeek")) {
                    ctx = new CalendarExecutionModelContext(
                        CalendarExecutionModelContext.MONTHVIEW_WEEK_NAMES_CONTEXT);
                    if (_logger.isLoggable(Level.INFO)) {
                        _logger.info("Executing the context for "+viewname);
                    }
                } else if (viewname.equalsIgnoreCase("dayNumOfMonth")) {
                    ctx = new CalendarExecutionModelContext(
                        CalendarExecutionModelContext.MONTHVIEW_DISPLAY_DAYNUM_CONTEXT);
                    if (_logger.isLoggable(Level.INFO)) {
                        _logger.info("Executing the context for "+viewname);
                    }
                }
                
                // Execute the Context
                getMonthDaySlotModel(viewname).execute(ctx);

                _prevMonthNum = getMonthDaySlotModel(viewname).getPreviousMonthNum();
                _currMonthNum = getMonthDaySlotModel(viewname).getCurrentMonthNum();
                _nextMonthNum = getMonthDaySlotModel(viewname).getNextMonthNum();
        
                // Retrieve the data
                if (_logger.isLoggable(Level.INFO)) {
                    _logger.info("Retrieving the data for "+viewname);
                }
                getMonthDaySlotModel(viewname).retrieve(ctx);
                isContextExecuted = true;
                // Rewinds tiling to the first retrieved row so display starts from the beginning
                // of the fresh data.
                resetTileIndex();
            }
        }	// End if (!isContextExecuted)
        
        _logger.exiting(CLASS_NAME, thisMethod);
    }

    /**
     * Shows the other-month block unless "isCurrMonth" equals "T", ignoring case. Example: "t"
     * gives false and sets _isNotOtherMonth true; "F", empty or null gives true and sets it false.
     */
    public boolean beginIsOtherMonthDisplay(ChildDisplayEvent event) {
        String thisMethod="beginIsOtherMonthDisplay()";
        _logger.entering(CLASS_NAME, thisMethod);

        String isCurrMonth = null;

        isCurrMonth = (String) getMonthDaySlotModel(viewname).getValue("isCurrMonth");

        if ((isCurrMonth != null) && isCurrMonth.length()>0) {
            if (isCurrMonth.equalsIgnoreCase("T")) {
                _isNotOtherMonth = true;
                _logger.exiting(CLASS_NAME, thisMethod);
                return false;
            } else {
                _isNotOtherMonth = false;
                _logger.exiting(CLASS_NAME, thisMethod);
                return true;
            }
        } else {
            _isNotOtherMonth = false;
            _logger.exiting(CLASS_NAME, thisMethod);
            return true;
        }
    }
    
    /**
     * Only the first call per instance can return true, and the flag is cleared on both paths.
     * writeWeekViewURLSuccessful is called while the flag is still true, so it takes the current
     * tile's date.
     */
    public boolean beginIsFirstRowDisplay(ChildDisplayEvent event) {
        String thisMethod="beginIsFirstRowDisplay()";
        _logger.entering(CLASS_NAME, thisMethod);

        if (_firstRowStart) {
            if (writeWeekViewURLSuccessful()) {
                _firstRowStart = false;
                _logger.exiting(CLASS_NAME, thisMethod);
                return true;
            } else {
                _firstRowStart = false;
                _logger.exiting(CLASS_NAME, thisMethod);
                return false;
            }
        } else {
            _logger.exiting(CLASS_NAME, thisMethod);
            return false;
        }
    }
    
    /**
     * On a tile whose "weekRowEnd" is "T", builds the week URL for the following row and shows the
     * block only if a next tile exists. Anything else, including null or empty, gives false.
     */
    public boolean beginIsWeekRowEndDisplay(ChildDisplayEvent event) {
        String thisMethod="beginIsWeekRowEndDisplay()";
        _logger.entering(CLASS_NAME, thisMethod);

        String weekRowEnd = null;
        weekRowEnd = (String) getMonthDaySlotModel(viewname).getValue("weekRowEnd");

        if ((weekRowEnd != null) && weekRowEnd.length()>0) {
            if (weekRowEnd.equalsIgnoreCase("T")) {
                if (_logger.isLoggable(Level.INFO)) {
                    _logger.info("Day is end of week row");
                }
                // By now _firstRowStart is normally false, so the URL is built from the next
                // tile's date, that is, the first day of the coming row.
                if (writeWeekViewURLSuccessful()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                _logger.exiting(CLASS_NAME, thisMethod);
                return false;
            }
        } else {
            _logger.exiting(CLASS_NAME, thisMethod);
            return false;
        }
    }

    /**
     * Returns true only when "isToday" equals "T", ignoring case. It stores the opposite in
     * _isNotToday for beginIsNotTodayDisplay.
     */
    public boolean beginIsTodayDisplay(ChildDisplayEvent event) {
        String thisMethod="beginIsTodayDisplay()";
        _logger.entering(CLASS_NAME, thisMethod);

        String isToday = null;
        isToday = (String) getMonthDaySlotModel(viewname).getValue("isToday");

        if ((isToday != null) && isToday.length()>0) {
            if (isToday.equalsIgnoreCase("T")) {
                if (_logger.isLoggable(Level.INFO)) {
                    _logger.info("Day is today");
                }
                _isNotToday = false;
            	_logger.exiting(CLASS_NAME, thisMethod);
                return true;
            } else {
                _isNotToday = true;
                _logger.exiting(CLASS_NAME, thisMethod);
                return false;
            }
        } else {
            _isNotToday = true;
            _logger.exiting(CLASS_NAME, thisMethod);
            return false;
        }
    }

    /**
     * Returns what the most recent beginIsTodayDisplay stored; before any call it is false.
     */
    public boolean beginIsNotTodayDisplay(ChildDisplayEvent event) {
        String thisMethod="beginIsNotTodayDisplay()";
        _logger.entering(CLASS_NAME, thisMethod);
        _logger.exiting(CLASS_NAME, thisMethod);
        return _isNotToday;
    }

    /**
     * Returns what the most recent beginIsOtherMonthDisplay stored; before any call it is false.
     */
    public boolean beginIsNotOtherMonthDisplay(ChildDisplayEvent event) {
        String thisMethod="beginIsNotOtherMonthDisplay()";
        _logger.entering(CLASS_NAME, thisMethod);
        _logger.exiting(CLASS_NAME, thisMethod);
        return _isNotOtherMonth;
    }

    /**
     * Fills the weekViewUrl child and reports whether a week row block should show. In first-row
     * mode it uses the current tile's date; otherwise it peeks at the next tile and then restores
     * the saved index.
     */
    private boolean writeWeekViewURLSuccessful() {
        String thisMethod="writeWeekViewURLSuccessful()";
        _logger.entering(CLASS_NAME, thisMethod);

        DateTime startDate = null;
        int[] tdur = null;

        String slotStartTime = null;
        int dayNum = -1;
        String day = null;
        String month = null;
        String year = null;

        TimeZone timezone = null;

        // Saved so the tile position can be restored after nextTile advances it; it stays -1 when
        // reading the index fails.
        int currentTileIndex = -1;
        try {
            currentTileIndex = getTileIndex();
        } catch (ModelControlException ex) {
            currentTileIndex = -1;
        }

        if (_firstRowStart) {
            day = (String) getMonthDaySlotModel(viewname).getValue("day");
            month = (String) getMonthDaySlotModel(viewname).getValue("monthNum");
            year = (String) getMonthDaySlotModel(viewname).getValue("yearNum");

            // In first-row mode, a missing "day", "monthNum" or "yearNum" skips this branch and
            // falls through to the next-tile branch.
            if ((day == null) || (month == null) || (year == null)) {
                // Do Nothing
            } else {
                if (_timezone != null) {
                    timezone = _timezone;
                } else {
                    timezone = TimeZone.getDefault();
                }
                startDate = new DateTime(timezone);
                startDate.setYear(Integer.parseInt(year));
                // "monthNum" is one-based while setMonth is given a zero-based value here: "12"
                // becomes setMonth(11).
                startDate.setMonth(Integer.parseInt(month)-1);
                startDate.setDay(Integer.parseInt(day));
                // The time is set to midnight so the URL's date parameter marks the start of that
                // day.
                startDate.setTime(0,0,0);
                writeWeekViewURL(startDate);
                _logger.exiting(CLASS_NAME, thisMethod);
                return true;
            }
        }

        try {
            if (nextTile()) {
                day = (String) getMonthDaySlotModel(viewname).getValue("day");
                month = (String) getMonthDaySlotModel(viewname).getValue("monthNum");
                year = (String) getMonthDaySlotModel(viewname).getValue("yearNum");

                // A next tile that lacks a date part leaves the child's value unchanged, yet the
                // method still returns true.
                if ((day != null) && (month != null) && (year != null)) {
                    if (_timezone != null) {
                        timezone = _timezone;
                    } else {
                        timezone = TimeZone.getDefault();
                    }
                    startDate = new DateTime(timezone);
                    startDate.setYear(Integer.parseInt(year));
                    startDate.setMonth(Integer.parseInt(month)-1);
                    startDate.setDay(Integer.parseInt(day));
                    startDate.setTime(0,0,0);
                    writeWeekViewURL(startDate);
                }
                // Moving back to the saved index keeps the framework's own tile iteration on the
                // tile currently being rendered.
                setTileIndex(currentTileIndex);
                _logger.exiting(CLASS_NAME, thisMethod);
                return true;
            } else {
                if (_logger.isLoggable(Level.INFO)) {
                    _logger.info("No More rows exist");
                }
                _logger.exiting(CLASS_NAME, thisMethod);
                return false;
            }
        } catch (ModelControlException ex) {
            _logger.warning("Exception: "+ex.getMessage());
            _logger.exiting(CLASS_NAME, thisMethod);
            return true;
        }
    }

    /**
     * Builds the URL as the stored week view URL followed by "&date=" and the ISO string of the
     * given date, for example base + "&date=" + startDate.toISOString(). A null argument is
     * replaced by a freshly constructed DateTime.
     */
    private void writeWeekViewURL(DateTime startView) {
        String thisMethod="writeWeekViewURL()";
        _logger.entering(CLASS_NAME, thisMethod);

        DateTime startDate = startView;
        if (startDate == null) {
            startDate = new DateTime();
        }

        NonSyncStringBuffer urlBuffer = new NonSyncStringBuffer("");
        urlBuffer.append(_weekViewUrl);
        urlBuffer.append("&");
        urlBuffer.append("date=");
        urlBuffer.append(startDate.toISOString());
        StaticTextField stf = (StaticTextField)getChild(CHILD_STATICTEXT_WEEK_VIEW_URL);
        // The child is updated only when getChild returns a StaticTextField; otherwise the built
        // URL is dropped.
        if (stf != null) {
            stf.setValue(urlBuffer.toString());
        }
        _logger.exiting(CLASS_NAME, thisMethod);
        return;
    }
    
    /**
     * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError. Because
     * that is an Error, the ternary expressions that call this need no try block.
     */
    static Class class$(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
    
    /**
     * Cached Class objects, null until the first ternary in registerChildren or
     * getMonthDaySlotModel assigns them through class$.
     */
    static Class class$com$iplanet$jato$view$html$StaticTextField;   // com.meltatra.jato.view.html.StaticTextField
    static Class class$com$sun$uwc$calclient$MonthEventsTileView;   // com.sun.uwc.calclient.MonthEventsTileView
    static Class class$com$sun$uwc$calclient$model$MonthDaySlotModel;   // com.sun.uwc.calclient.model.MonthDaySlotModel
}
