/*
 * Renders one row of the week grid for a single time slot, with one tile for each displayed week
 * day. The parent WeekViewTimeSlotTiledView supplies the time index. beginDisplay collects the
 * user's day settings from the parent view bean, executes the shared events model in the
 * non-all-day events context, and looks up this slot's start and end times. nextTile then walks
 * the displayed days: it positions the events model on each day/time cell, computes the row span,
 * records the conflict and ownership flags, and fills the slot start and end fields. The
 * begin*Display callbacks read that per-cell state, so beginDisplay must run before any nextTile
 * call.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.model.DatasetModel;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.RequestHandlingTiledViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.uwc.calclient.model.WeekViewEventsModel;
import com.sun.uwc.calclient.model.WeekViewTimeSlotModel;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.util.UWCLogger;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Tiled view rendering one cell per displayed week day for a single time slot.
 * 
 */
public class WeekViewTiledView extends RequestHandlingTiledViewBase {
    
    static {
	// Runs at class load, so _isFINELoggable reflects the logger level at that moment only; later
	// level changes do not update it.
	uwcLogger = UWCLogger.getLogger("uwc.calclient.view");
	setLoggableFlags();
    }

    /**
     * Recreated on every beginDisplay and reused by each nextTile retrieve, so both calls work
     * against the same execution context.
     */
    CalendarExecutionModelContext ctx = null;
    protected static boolean _isFINELoggable;
    private static Logger uwcLogger;

    static {
	// Static initializers run in textual order, and the CLASS_NAME declaration at the bottom has
	// no initializer, so this assignment is the value the logging calls see.
	CLASS_NAME = "WeekViewTiledView";
    }

    protected static void setLoggableFlags() {
	_isFINELoggable = uwcLogger.isLoggable(Level.FINE);
    }

    public static final String CHILD_STATICTEXT_SPAN = "span";
    public static final String CHILD_WEEKEVENTSTILEDVIEW = "nonAllDayEvents";
    public static final String  CHILD_STATICTEXT_TIMESLOTSTART = "timeslotstart";
    public static final String CHILD_STATICTEXT_TIMESLOTEND = "timeslotend";  
    public static final String CHILD_STATICTEXT_NEWEVENTCALID = "neweventcalid";
    public static final String CHILD_STATICTEXT_NEWEVENTCALTYPE = "neweventcaltype";


    private WeekViewEventsModel weekEventsModel = null;
    private WeekViewViewBean _parentViewBean = null;
    private String usersDayInterval = null;
    private DateTime usersDayStart = null;
    private DateTime usersDayEnd = null;
    /**
     * Indexed [dayIndex][timeIndex] and holding the latest event end time for each cell; it is
     * filled once from the events model and then cached for the life of this view.
     */
    private DateTime maxEndTimeForSlots[][] = null;
    
    private DateTime[] displayDates = null;
    private DateTime slotStartTime = null;
    private DateTime slotEndTime = null;

    /**
     * timeIndex is the parent's slot row and dayIndex is the week-day index of the current tile.
     * Index is the tile position into userWeekDays, displayDayIndex and displayDates. All are
     * reset to -1 so the first nextTile lands on position 0.
     */
    int timeIndex = -1;
    int dayIndex = -1;
    int index = -1;
    /**
     * Slot length in minutes; it stays at 30 when the user's interval cannot be parsed.
     */
    int timeSlotInterval = 30;
    boolean isConflicting = false;
    boolean isOwnedCalendarSlot = false;
    
    ArrayList userWeekDays = null;
    private int displayDayIndex[] = null;

    private String newEventCalid = null;
    private String newEventCalType = null;
    /*
     * constructors
     */
    public WeekViewTiledView(View parent, String name) {
        super(parent, name);
	uwcLogger.entering(CLASS_NAME, "WeekViewTiledView()");

        setMaxDisplayTiles(10);
        setPrimaryModel((DatasetModel) getDefaultModel());
        registerChildren();
	uwcLogger.exiting(CLASS_NAME, "WeekViewTiledView()");
    }
    /*
     * registerChildren
     */
    protected void registerChildren() {
	uwcLogger.entering(CLASS_NAME, "registerChildren()");
	// Each child class is loaded once through loadClass and cached in a static field shared by all
	// instances.
	registerChild(CHILD_WEEKEVENTSTILEDVIEW,
		weekEventsTiledViewClass == null ?
		(weekEventsTiledViewClass = loadClass("com.sun.uwc.calclient.WeekEventsTiledView")):weekEventsTiledViewClass);
        registerChild(CHILD_STATICTEXT_SPAN, staticTextFieldClass == null ?
		(staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")) :staticTextFieldClass);
	registerChild(CHILD_STATICTEXT_TIMESLOTSTART, staticTextFieldClass == null ?
		(staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")) :staticTextFieldClass);
	registerChild(CHILD_STATICTEXT_TIMESLOTEND, staticTextFieldClass == null ?
		(staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")) :staticTextFieldClass);
	registerChild(CHILD_STATICTEXT_NEWEVENTCALID, staticTextFieldClass == null ?
		(staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")) :staticTextFieldClass);
	registerChild(CHILD_STATICTEXT_NEWEVENTCALTYPE, staticTextFieldClass == null ?
		(staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")) :staticTextFieldClass);
	uwcLogger.exiting(CLASS_NAME, "registerChildren()");
    }

    protected View createChild(String name) {
	uwcLogger.entering(CLASS_NAME, "createChild(" + name + ")");
        if (name.equals(CHILD_WEEKEVENTSTILEDVIEW )) {
            return new WeekEventsTiledView(this, CHILD_WEEKEVENTSTILEDVIEW );
        }
        else if (name.equals(CHILD_STATICTEXT_SPAN)) {
            return new StaticTextField( this, CHILD_STATICTEXT_SPAN , "");
        }
	else if(name.equals(CHILD_STATICTEXT_TIMESLOTSTART)) {
	    return new StaticTextField(this, name, "");
	}
	else if(name.equals(CHILD_STATICTEXT_TIMESLOTEND)) {
	    return new StaticTextField(this, name, "");
	}
	else if(name.equals(CHILD_STATICTEXT_NEWEVENTCALID)) {
	    // The calendar id is copied into the field only when the child is created, so
	    // newEventCalid must already be set by beginDisplay before this child is first requested.
	    StaticTextField child= new StaticTextField(this, name, "");
	    child.setValue(newEventCalid);
	    return child;
	}
	else if(name.equals(CHILD_STATICTEXT_NEWEVENTCALTYPE)) {
	    StaticTextField child= new StaticTextField(this, name, "");
	    child.setValue(newEventCalType);
	    return child;
	}
	// Any unregistered child name yields null.
	return null;
    }

    public int getTimeIndex() {
	return timeIndex;
    }

    public int getDayIndex() {
	return dayIndex;
    }

    /* 
     * Sets display begin state on EmptyEvent tiled view child 
     * of Week View time slot Tiled View 
     */
    public boolean beginEmptyeventDisplay(ChildDisplayEvent event) {
	uwcLogger.entering(CLASS_NAME, "beginEmptyEventDisplay()");
	uwcLogger.exiting(CLASS_NAME, "beginEmptyEventDisplay()");
	// Relies on dayIndex and timeIndex already set for the current tile by nextTile and
	// beginDisplay.
	return getWeekViewEventsModel().isEmptyNonAllDayEventSlot(dayIndex,
		timeIndex);
    }
    /* 
     * Sets display begin state on Event tiled view child 
     * of Week View time slot Tiled View 
     */
    public boolean beginEventDisplay(ChildDisplayEvent event) {
	uwcLogger.entering(CLASS_NAME, "beginEventDisplay()");
	uwcLogger.exiting(CLASS_NAME, "beginEventDisplay()");
	return getWeekViewEventsModel().isNonAllDayEventSlot(dayIndex,
		timeIndex);
    }
    /* 
     * Week View Events  Model Accessor method
     */
    public WeekViewEventsModel getWeekViewEventsModel() {
	uwcLogger.entering(CLASS_NAME, "getWeekViewEventsModel()");
	// Fetched lazily under the instance name "weekNonAllDayEvents", so every caller in this view
	// shares one model instance; default values are turned off on it.
	if(weekEventsModel == null) {
	    uwcLogger.info("weekEventsModel is null, so creating it");
            weekEventsModel = (WeekViewEventsModel) getRequestContext().getModelManager().
		getModel(weekViewEventsModelClass == null ? 
                        (weekViewEventsModelClass =loadClass("com.sun.uwc.calclient.model.WeekViewEventsModel")):weekViewEventsModelClass, "weekNonAllDayEvents");
	    weekEventsModel.setUseDefaultValues(false);
	}
	uwcLogger.exiting(CLASS_NAME, "getWeekViewEventsModel()");
	return weekEventsModel;
    }
    /*
     * beginDisplay
     */
    public void beginDisplay(DisplayEvent event) throws ModelControlException {
	uwcLogger.entering(CLASS_NAME, "beginDisplay()");
	super.beginDisplay(event);
	// These lookups run only while the fields are still null, so each value is read from the
	// parent view bean once per instance and not on later displays.
	if(_parentViewBean == null) {
	    _parentViewBean = (WeekViewViewBean)getParentViewBean();
	}
	if(userWeekDays == null) {
	    userWeekDays = _parentViewBean.getWeekDays();
	}
	if(displayDayIndex ==  null) {
	    displayDayIndex = _parentViewBean.getDisplayDayIndex();
	}

	if(usersDayInterval  == null) {
	    usersDayInterval = _parentViewBean.getDayInterval();
	    try {
	    Duration interval = new Duration(usersDayInterval);
	    // Converts the user's interval to minutes; for example, 1 hour 30 minutes gives 60 + 30 =
	    // 90. On failure the previous value is kept.
	    timeSlotInterval = interval.getHours() * 60 + interval.getMinutes();
	    }
	    catch(Exception e) {
		uwcLogger.fine("Unable to set TimeSlot Interval");
	    }
	}
	if(usersDayStart == null) {
	    // Cloned so that this view works on its own DateTime object rather than the parent view
	    // bean's.
	    usersDayStart = (DateTime) _parentViewBean.getDayStartTime().clone();
	}
	if(usersDayEnd == null) {
	    usersDayEnd = (DateTime) _parentViewBean.getDayEndTime().clone();
	}

	// Unlike the cached values above, the display dates are re-read on every display from the
	// grandparent view bean.
	displayDates = ((WeekViewViewBean)_parentViewBean.getParentViewBean()).getDisplayDates();
	dayIndex = -1;
	index = -1;

	// The parent must be a WeekViewTimeSlotTiledView; its current time index picks which slot row
	// this tiled view renders.
	timeIndex =
	    ((WeekViewTimeSlotTiledView)getParent()).getTimeIndex();
	    if(_isFINELoggable) {
		    uwcLogger.fine("timeIndex is.." + timeIndex);
	    }
 
	ctx = new CalendarExecutionModelContext(CalendarExecutionModelContext.WEEKVIEW_NONALLDAY_EVENTS_CONTEXT);
	
	uwcLogger.fine("execute weekview nonAllDayEventsContext..");	
	// The interval, start time and end time must be set on the model before execute, which builds
	// the cell data that maxEndTimeForSlots and the per-cell queries read.
	getWeekViewEventsModel().setDayInterval(usersDayInterval);
	getWeekViewEventsModel().setDayStartTime(usersDayStart);
	getWeekViewEventsModel().setDayEndTime(usersDayEnd);
	getWeekViewEventsModel().execute(ctx);

	if (maxEndTimeForSlots == null) {
	    maxEndTimeForSlots =
		getWeekViewEventsModel().getMaxEndTimeArray();
	}
	newEventCalType = (String)getParentViewBean().getPageSessionAttribute("caltype");
	newEventCalid = (String)getParentViewBean().getPageSessionAttribute("calid");

	DateTime[] slotStartList = getTimeSlotModel().getSlotStartList();
	DateTime[] slotEndList = getTimeSlotModel().getSlotEndList();
	// timeIndex must fall within both slot lists; these bounds become the clock times that
	// nextTile merges with each day's date.
	slotStartTime =slotStartList[timeIndex];	
	slotEndTime = slotEndList[timeIndex];

	uwcLogger.exiting(CLASS_NAME, "beginDisplay()");
    }
    /*
     * nextTile
     * @returns boolean
     */
    public boolean nextTile() throws ModelControlException {
        uwcLogger.entering(CLASS_NAME, "nextTile()");
	// Advances one displayed day per call and ends the iteration once index reaches the number of
	// user week days; displayDayIndex and displayDates are read at the same position, so they must
	// be at least that long.
	index++;
	if(index >= userWeekDays .size()) {
	    uwcLogger.fine("return false");
	    uwcLogger.exiting(CLASS_NAME, "nextTile()");
	    return false;
	}	
	dayIndex = displayDayIndex[index];
	DateTime dateTime  = displayDates[index];
	if(_isFINELoggable) {
	    uwcLogger.fine("dayIndex is.." + dayIndex);
	}
	// Positioning the model on this day/time cell and retrieving it must come first, because the
	// span and the two flags below are read from the retrieved cell.
	getWeekViewEventsModel().setDayIndex(dayIndex);	
	getWeekViewEventsModel().setTimeIndex(timeIndex);
	getWeekViewEventsModel().retrieve(ctx);

	calculateSpan(dayIndex, timeIndex);
	
	isConflicting = getWeekViewEventsModel().isConflictingNonAllDayEventSlot(dayIndex, timeIndex);
	isOwnedCalendarSlot = getWeekViewEventsModel().isOwnedCalendarSpanningSlot();
	/*
	 * Merge time with data and set the data on timeslotstart/end
	 */
	String tdata = mergeDateTime(dateTime, slotStartTime);
	// Each string combines this tile's date with the slot's clock time, so the page receives full
	// ISO date-times for the cell's start and end.
	StaticTextField startSlot = (StaticTextField)getChild(CHILD_STATICTEXT_TIMESLOTSTART);
	startSlot.setValue(tdata);
	tdata = mergeDateTime(dateTime, slotEndTime);
	StaticTextField endSlot = (StaticTextField)getChild(CHILD_STATICTEXT_TIMESLOTEND);
	endSlot.setValue(tdata);
        uwcLogger.exiting(CLASS_NAME, "nextTile()");
	return true;
    }

    String mergeDateTime(DateTime date, DateTime time) {
	// Works on a clone so that slotStartTime and slotEndTime stay unchanged across the tiles of
	// the row.
	DateTime tdata = (DateTime)time.clone();
	tdata.setDate(date.getYear(), date.getMonth(), date.getDay());
	return tdata.toISOString();
    }
    /* 
     * Sets display begin state on Conflict Event tiled view child 
     * of Week View time slot Tiled View 
     */
    public boolean beginConflictingOwnedCalendarDisplay(ChildDisplayEvent event) throws ModelControlException {
	uwcLogger.entering(CLASS_NAME, "beginConflictingOwnedCalendarDisplay");
	boolean ret = false;
	// The four begin*Conflicting* callbacks cover the four combinations of the two flags, so
	// exactly one of them returns true for each cell.
	if (isConflicting && isOwnedCalendarSlot) {
	    ret = true;
	}
	if(_isFINELoggable) {
	    uwcLogger.fine("returning.." + ret);
	}
	uwcLogger.exiting(CLASS_NAME, "beginConflictingOwnedCalendarDisplay");
	return ret;
    }
    /* 
     * Sets display begin state on Conflict Event tiled view child 
     * of Week View time slot Tiled View 
     */
    public boolean beginConflictingNonOwnedCalendarDisplay(ChildDisplayEvent event) throws ModelControlException {
	uwcLogger.entering(CLASS_NAME, "beginConflictingNonOwnedCalendarDisplay");
	boolean ret = false;
	// True only for a conflicting cell whose spanning event is not on an owned calendar.
	if (isConflicting && !isOwnedCalendarSlot) {
	    ret = true;
	}
	if(_isFINELoggable) {
	    uwcLogger.fine("returning.." + ret);
	}
	uwcLogger.exiting(CLASS_NAME, "beginConflictingNonOwnedCalendarDisplay");
	return ret;
    }
    /* 
     * Sets display begin state on non Conflict Event tiled view child 
     * of Week View time slot Tiled View 
     */
    public boolean beginNonConflictingOwnedCalendarDisplay(ChildDisplayEvent event) throws ModelControlException {
	uwcLogger.entering(CLASS_NAME, "beginNonConflictingOwnedDisplay");
	boolean ret = false;
	// True only for a non-conflicting cell on an owned calendar.
	if (!isConflicting && isOwnedCalendarSlot) {
	    ret = true;
	}
	if(_isFINELoggable) {
	    uwcLogger.fine("returning.." + ret);
	}
	uwcLogger.exiting(CLASS_NAME, "beginNonConflictingOwnedCalendarDisplay");
	return ret;
    }
    /* 
     * Sets display begin state on non Conflict Event tiled view child 
     * of Week View time slot Tiled View 
     */
    public boolean beginNonConflictingNonOwnedCalendarDisplay(ChildDisplayEvent event) throws ModelControlException {
	uwcLogger.entering(CLASS_NAME, "beginNonConflictingNonOwnedCalendarDisplay");
	boolean ret = false;
	// True only when the cell neither conflicts nor belongs to an owned calendar.
	if (!isConflicting && !isOwnedCalendarSlot) {
	    ret = true;
	}
	if(_isFINELoggable) {
	    uwcLogger.fine("returning.." + ret);
	}
	uwcLogger.exiting(CLASS_NAME, "beginNonConflictingNonOwnedCalendarDisplay");
	return ret;
    }

    /*
     * Sets the span value (number of time slot rows) on the span child
     */
    public void calculateSpan(int dayIndex, int timeIndex) {
	/*
	 * Get Max EndTime from endtime Array
	 */
	uwcLogger.entering(CLASS_NAME, "calculateSpan()");
	if (_isFINELoggable) {
	    uwcLogger.fine("dayIndex is..." + dayIndex);
	    uwcLogger.fine("timeIndex is..." + timeIndex);
	}
	// Span is counted in slot rows from the minutes between the user's day start and the cell's
	// latest end time. Example: day start 8:00, interval 30, timeIndex 2 (the 9:00 row), end
	// 10:15. That gives totalMin 135, 135/30 = 4, minus 2 = 2, and the remainder 15 adds one, so
	// the span is 3 rows (9:00 to 10:30).
	DateTime maxEndTime = maxEndTimeForSlots[dayIndex][timeIndex];
	StaticTextField span = (StaticTextField)getChild(CHILD_STATICTEXT_SPAN);
	if (maxEndTime != null) {
	    if (_isFINELoggable) {
		uwcLogger.fine("maxEndTime is..." + maxEndTime.toISO8601());
		uwcLogger.fine("usersDayStart is..." + usersDayStart.toISO8601());
	    }
	    // Hours and minutes are subtracted separately, so a negative minute difference is absorbed
	    // by totalMin; for example, 10:00 minus 8:30 gives 2*60 - 30 = 90.
	    int hour = maxEndTime.getHours() - usersDayStart.getHours();
	    int minute = maxEndTime.getMinutes() - usersDayStart.getMinutes();

	    if (_isFINELoggable) {
		uwcLogger.fine("hour is..." + hour);
		uwcLogger.fine("min is..." + minute);
	    }
	    int totalMin = hour * 60 + minute;

	    /* 
	     * span = 1.. only 1 Slot
	     * span = 2.. max end time is in the second slot (row);
	     */
	    int timeSpanIndex = (totalMin / timeSlotInterval )- timeIndex;
	   
	    /*
	     * If remainder is present, even 1 min into the next slot,
	     * requires another slot..
	     */
	    int slotRem = totalMin  % timeSlotInterval;
	    if (slotRem > 0)  {
		uwcLogger.fine("increasing timeSpanIndex bcoz of remainder..");
		timeSpanIndex++;
	    }

	    if (_isFINELoggable) {
		uwcLogger.fine("timeSpanIndex is..." + timeSpanIndex);
	    }
	    // A result of zero or less, for an end at or before this row, still renders one row.
	    if (timeSpanIndex > 0) {
		span.setValue(Integer.toString(timeSpanIndex));
	    }
	    else {
		span.setValue("1");
	    }
	}
	else {
	    // With no recorded end time for the cell, the span defaults to a single row.
	    span.setValue("1");
	}
	uwcLogger.exiting(CLASS_NAME, "calculateSpan()");
    }
    public WeekViewTimeSlotModel getTimeSlotModel() {
        // Fetches the model without an instance name on every call, and no reference is kept in
        // this view.
        return  (WeekViewTimeSlotModel) getRequestContext().getModelManager().
		getModel(weekViewTimeSlotModelClass == null ? 
                        (weekViewTimeSlotModelClass = loadClass("com.sun.uwc.calclient.model.WeekViewTimeSlotModel")):weekViewTimeSlotModelClass);
    }
    /**
     * Converts the checked ClassNotFoundException into the unchecked NoClassDefFoundError, so a
     * missing class fails at registration or at model lookup.
     */
    static Class loadClass(String classStr) {
        try {
            return Class.forName(classStr);
        }
        catch(ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Lazily filled class caches shared by every instance; each stays null until the first
     * loadClass call for it.
     */
    static Class weekEventsTiledViewClass;
    static Class staticTextFieldClass;
    static Class weekViewEventsModelClass;
    static Class weekViewTimeSlotModelClass;
    static String CLASS_NAME;
}
