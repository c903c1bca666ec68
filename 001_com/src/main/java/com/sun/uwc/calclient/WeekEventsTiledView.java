package com.sun.uwc.calclient;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.RequestHandlingTiledViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.DisplayEvent;
import com.sun.uwc.calclient.model.WeekViewEventsModel;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.util.UWCLogger;

import java.util.HashMap;
import java.util.logging.Logger;

/**
 * This class implements a weekview tile view.
 *
 */
public class WeekEventsTiledView extends RequestHandlingTiledViewBase {
    //Set up the logger.
    private static Logger uwcLogger = null;
    static {
        uwcLogger = UWCLogger.getLogger("uwc.calclient.view");
    }

    // Name of children
    public static final String CHILD_STATICTEXT_EVENTTITLE =  "eventtitle";
    public static final String CHILD_STATICTEXT_EVENTSTARTDATE =  "eventstarttime";
    public static final String CHILD_STATICTEXT_EVENTENDDATE =  "eventendtime";
    public static final String CHILD_STATICTEXT_EVENTLOCATION =  "eventlocation";
    public static final String CHILD_STATICTEXT_ISEVENTRECURRING  = "iseventrecurring";
    public static final String CHILD_STATICTEXT_ISEVENTREMINDING  = "iseventreminding";
    public static final String CHILD_STATICTEXT_ISEVENTPUBLIC =  "iseventpublic";
    public static final String CHILD_STATICTEXT_EVENTID =  "eventid";
    public static final String CHILD_STATICTEXT_EVENTRID =  "eventrid";
    public static final String CHILD_STATICTEXT_EVENTCALID =  "eventcalid";


    private HashMap calids = null;
    private int index = -1; 
    private int dayIndex = -1;
    private int timeIndex = -1;
    private int numEvents = -1;

    private String viewName = null;
    private WeekViewEventsModel weekEventsModel = null;
    final static String CLASS_NAME = "WeekEventsTiledView";
    /**
     * WeekEventsTiledView constructor. Accepts view info and viewname as param.
     *
     * @param parent the parent View
     * @param name a String containing the TiledView's name
     */
    public WeekEventsTiledView(View parent, String name) {
        super(parent, name);
	viewName = name;
        // Up to 100 events can be shown per day or time slot.
        setMaxDisplayTiles(100);
	// viewName must already be set, because getWeekViewEventsModel picks the model by name.
	setPrimaryModel(getWeekViewEventsModel());
	registerChildren();
    }

    /**
     * incidates the children that are registered.
     */
    protected void registerChildren() {
	// This view has no children of its own, and createChild returns null for every name.
	return;
    }

    /**
     * creates a child when a JATO call backs for it.
     */
    protected View createChild(String name) {
	return null;
    }

    /**
     * based on the view, computes the number of events to be displayed.
     *
     * @param event a DisplayEvent object containing display state info
     */
    public void beginDisplay(DisplayEvent event)
	throws ModelControlException {
	uwcLogger.entering(CLASS_NAME, "beginDisplay()");
        super.beginDisplay(event);
	calids = UWCUserHelper.getCalendarBaseModel(getRequestContext()).getCalendars();
	// The cast assumes the parent matches the name. For names other than "allDayEvents" and
	// "nonAllDayEvents", numEvents keeps its previous value.
	if (viewName.equals("allDayEvents"))  {
	    // The parent's nextTile must already have set its day index for the current tile.
	    // Otherwise this reads -1.
	    dayIndex = ((WeekAllDayDisplayTiledView)getParent()).getDayIndex();
	    numEvents = getWeekViewEventsModel().getNumAllDayEvents(dayIndex);
	} else if (viewName.equals("nonAllDayEvents")) {
	    dayIndex = ((WeekViewTiledView)getParent()).getDayIndex();
	    timeIndex = ((WeekViewTiledView)getParent()).getTimeIndex();
            numEvents = getWeekViewEventsModel().getNumNonAllDayEvents(dayIndex, timeIndex);
	}
	// The index restarts at -1 for each display of the parent tile.
	index = -1;
	uwcLogger.exiting(CLASS_NAME, "beginDisplay()");
    }


    /**
     * pulic method used to fetch the weekview events model.
     * @return WeeekViewEvenetModel.
     */
    public WeekViewEventsModel getWeekViewEventsModel() {
	uwcLogger.entering(CLASS_NAME, "getWeekViewEventsModel()");
	if (weekEventsModel == null) {
	    uwcLogger.info("weekEventsModel is null, so creating it"); 
	    // These model names must match the ones the parent views request. Any other viewName
	    // leaves the model null.
	    if (viewName.equals("allDayEvents"))  {
		weekEventsModel = 
		    (WeekViewEventsModel)getRequestContext().getModelManager().getModel(
                       WeekViewEventsModel.class, "weekAllDayEvents");
	    } else if (viewName.equals("nonAllDayEvents")) {
		weekEventsModel = (WeekViewEventsModel)getRequestContext().getModelManager().getModel(
                       WeekViewEventsModel.class, "weekNonAllDayEvents");
	    }
	}
	uwcLogger.exiting(CLASS_NAME, "getWeekViewEventsModel()");
	return weekEventsModel;
    }
 
}
