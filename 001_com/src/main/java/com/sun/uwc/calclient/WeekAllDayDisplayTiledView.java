/*
 * Renders the all-day event row of a week view as one tile per displayed day. beginDisplay pulls
 * the week days, the day-index mapping and the display dates from the parent WeekViewViewBean. It
 * then executes the all-day events model once with a fresh context. Each nextTile call moves to
 * the next day, points the model at that day, retrieves its events into it and sets the day's ISO
 * 8601 date. The nested allDayEvents child and the empty or filled slot callbacks read the current
 * dayIndex, so beginDisplay must run before the first nextTile.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.DatasetModel;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.RequestHandlingTiledViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.comclient.calendar.DateTime;
import com.sun.uwc.calclient.model.WeekViewEventsModel;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.util.UWCLogger;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This view implements a tiled view that 
 * is used to display all day events.
 *
 */
public class WeekAllDayDisplayTiledView extends RequestHandlingTiledViewBase {

    //Set up the logger.
    private static Logger uwcLogger = null;
    protected static boolean _isFINELoggable = false;
    protected static boolean _isINFOLoggable = false;
    static {
        uwcLogger = UWCLogger.getLogger("uwc.calclient.view");
	// Must follow the logger assignment above, since setLoggableFlags dereferences uwcLogger; the
	// flags reflect the logger levels at class load only.
	setLoggableFlags();
    }

    protected static void setLoggableFlags() {
	_isFINELoggable = uwcLogger.isLoggable(Level.FINE);
	_isINFOLoggable = uwcLogger.isLoggable(Level.INFO);
    }
    public static final String CHILD_WEEKEVENTSTILEDVIEW =  "allDayEvents";
 
    public static final String CHILD_STATICTEXT_UTCDATE  =  "eventdate";
    public static final String CHILD_STATICTEXT_NEWEVENTCALID = "neweventcalid";
    public static final String CHILD_STATICTEXT_NEWEVENTCALTYPE = "neweventcaltype";
    
    /**
     * Maps a tile position to the day index the events model uses; like userWeekDays it is fetched
     * only while null, so later displays of the same instance reuse the first values.
     */
    private int[] displayDayIndex = null;
    private WeekViewViewBean _parentViewBean = null;
    /**
     * index is the tile position and dayIndex the model day for that tile; both stay -1 until the
     * first nextTile.
     */
    int index = -1;
    int dayIndex = -1;
    CalendarExecutionModelContext ctx = null;
    /**
     * weekEeventsModel
     */

    private WeekViewEventsModel weekEventsModel = null;
    private ArrayList userWeekDays = null;
    private RequestContext _reqCtx = null;
    private DateTime[] displayDates = null;

    /**
     * new Event Calendar Id.
     */
    private String newEventCalid = null;
    /**
     * new Event Calendar Type.
     */
    private String newEventCalType = null;

    /**
     * static field storing the class name.
     */
    static String CLASS_NAME = "WeekAllDayDispayTileView";
    /**
     * constructor
     */
    public WeekAllDayDisplayTiledView(View parent, String name) {	
        super(parent, name);
	uwcLogger.entering(CLASS_NAME, "WeekAllDayDisplayTileView");
    	// beginDisplay throws a ModelControlException if this primary model is null.
    	setPrimaryModel((DatasetModel)getDefaultModel());
	setMaxDisplayTiles(10);
        registerChildren();
	uwcLogger.exiting(CLASS_NAME, "WeekAllDayDisplayTileView");
    }

    /**
     * overrides parent's registerChildren by registering its children
     */
    protected void registerChildren() {
	uwcLogger.entering(CLASS_NAME, "registerChildren()");
        registerChild(CHILD_WEEKEVENTSTILEDVIEW, WeekEventsTiledView.class);
	registerChild(CHILD_STATICTEXT_UTCDATE, StaticTextField.class);
	registerChild(CHILD_STATICTEXT_NEWEVENTCALID, StaticTextField.class);
	registerChild(CHILD_STATICTEXT_NEWEVENTCALTYPE, StaticTextField.class);
	uwcLogger.exiting(CLASS_NAME, "registerChildren()");
    }

    /**
     * creates a child
     */
    protected View createChild(String name) {
	if (_isINFOLoggable) uwcLogger.info(CLASS_NAME +"createChild( "+ name +" )");
	if (name.equals(CHILD_WEEKEVENTSTILEDVIEW)) {
	    return new WeekEventsTiledView(this, CHILD_WEEKEVENTSTILEDVIEW);
	}
	if (name.equals(CHILD_STATICTEXT_UTCDATE)) {
	    return new StaticTextField(this, CHILD_STATICTEXT_UTCDATE, "");
	}
	if (name.equals(CHILD_STATICTEXT_NEWEVENTCALID)) {
	    // The field takes the value newEventCalid holds at the moment the child is created.
	    StaticTextField stc =  new StaticTextField(this, name, "");
	    stc.setValue(newEventCalid);
	    return stc;
	}
	if (name.equals(CHILD_STATICTEXT_NEWEVENTCALTYPE)) {
	    StaticTextField stc =  new StaticTextField(this, name, "");
	    stc.setValue(newEventCalType);
	    return stc;
	}
	// Any unregistered name yields null.
	return null;
    }

    /**
     * called by the parent view just before a tiled view is displayed.
     */
    public void beginDisplay(DisplayEvent event)
	throws ModelControlException {
	uwcLogger.entering(CLASS_NAME, "beginDisplay");
        if(getPrimaryModel()==null) {
            throw new ModelControlException("Primary model is null");
        }
	super.beginDisplay(event);
	
	if (_parentViewBean == null) {
	   _parentViewBean = (WeekViewViewBean)getParentViewBean();
	}
	if (userWeekDays == null) {
            userWeekDays = _parentViewBean.getWeekDays();
	}
	if (displayDayIndex == null) 
	    displayDayIndex = _parentViewBean.getDisplayDayIndex();
	// Resetting both counters lets each display pass start again at tile 0.
	dayIndex = -1;
	index = -1;

	// One context per display pass, built here and reused by every retrieve call in nextTile.
	ctx = new CalendarExecutionModelContext(CalendarExecutionModelContext.WEEKVIEW_ALLDAY_EVENTS_CONTEXT);
	uwcLogger.fine("execute weekview allDayEventsContext..");
	String caltype = (String) _parentViewBean.getPageSessionAttribute("caltype");
	String calid = (String)_parentViewBean.getPageSessionAttribute("calid");
	displayDates = _parentViewBean.getDisplayDates();
	// Executes once per pass, before the per-day retrieve calls in nextTile.
	getWeekViewEventsModel().execute(ctx);
	uwcLogger.exiting(CLASS_NAME, "beginDisplay");
    }

    /**
     * public method that returns the dayIndex.
     */
    public int getDayIndex() {
	uwcLogger.entering(CLASS_NAME, "getDayInex()");
	uwcLogger.exiting(CLASS_NAME, "getDayIndex()");
	return dayIndex;
    }

    /**
     * moves to the next displayed day and retrieves its all day events
     * into the events model.
     *
     * @return true while there are days left to display
     */
    public boolean nextTile()
	throws ModelControlException {
	uwcLogger.entering(CLASS_NAME, "nextTile");
	index++;
	// The tile count comes from userWeekDays, so displayDayIndex and displayDates need at least
	// that many entries. With 7 week days, indexes 0 to 6 return true and the eighth call returns
	// false.
	if (index >= userWeekDays.size()) {
	    uwcLogger.fine("return false");
	    uwcLogger.exiting(CLASS_NAME, "nextTile");
	    return false;
	}
	// For example, at index 2 with displayDayIndex[2] equal to 4, the model is set to day 4 and
	// the date comes from displayDates[2].
	dayIndex = displayDayIndex[index];
	if (_isFINELoggable) uwcLogger.fine("dayIndex is.." +  dayIndex);
	// The day index must be set before retrieve so that the retrieve loads this day's all-day
	// events.
	getWeekViewEventsModel().setDayIndex(dayIndex);
	getWeekViewEventsModel().retrieve(ctx);
        String dt = displayDates[index].toISO8601();
	StaticTextField centtxt = (StaticTextField)getChild(CHILD_STATICTEXT_UTCDATE);
        centtxt.setValue(dt);
	uwcLogger.exiting(CLASS_NAME, "nextTile");
        return true;
    }


    /**
     * overrides the parent's setRequestContext method and sets request context
     *
     */
    public void setRequestContext(RequestContext ctx) {
	uwcLogger.entering(CLASS_NAME, "setRequestContext");
	uwcLogger.exiting(CLASS_NAME, "setRequestContext");
        _reqCtx = ctx;
    }

    /*
     * public method that returns true if all day event slot is empty.
     */ 
    public boolean beginEmptyeventDisplay(ChildDisplayEvent event) {
	uwcLogger.entering(CLASS_NAME, "beginEmptyEventDisplay()");
	uwcLogger.exiting(CLASS_NAME, "beginEmptyEventDisplay()");
	// Together with beginEventDisplay, this shows exactly one of the empty or filled blocks for
	// each tile, based on the current dayIndex.
	return getWeekViewEventsModel().isEmptyAllDayEventSlot(dayIndex);
    }

    /*
     * public method that returns true if all day event slot is not empty.
     */
    public boolean beginEventDisplay(ChildDisplayEvent event) {
	uwcLogger.entering(CLASS_NAME, "beginEventDisplay()");
	uwcLogger.exiting(CLASS_NAME, "beginEventDisplay()");
        return (! getWeekViewEventsModel().isEmptyAllDayEventSlot(dayIndex));	
    }

    /**
     * public method that return the weekevents model.
     */
    public WeekViewEventsModel getWeekViewEventsModel() {
	uwcLogger.entering(CLASS_NAME, "getWeekViewEventsModel()");
	// The model is fetched lazily from the model manager under the name "weekAllDayEvents", which
	// the nested allDayEvents child also requests. Default values are turned off only when the
	// model is first fetched.
	if (weekEventsModel == null) {
	    uwcLogger.info("weekEventsModel is null, so creating it"); 
	    weekEventsModel = 
		(WeekViewEventsModel)getRequestContext().getModelManager().getModel(
                       WeekViewEventsModel.class, "weekAllDayEvents");
	    weekEventsModel.setUseDefaultValues(false);
	} 
	uwcLogger.exiting(CLASS_NAME, "getWeekViewEventsModel()");
	return weekEventsModel;
    }
}
