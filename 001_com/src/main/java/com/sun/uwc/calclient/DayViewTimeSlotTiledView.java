package com.sun.uwc.calclient;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.RequestHandlingTiledViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.uwc.calclient.model.DayViewEventsModel;
import com.sun.uwc.calclient.model.DayViewTimeSlotModel;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.util.logging.Logger;

/**
 * A Tiled View for repeating a set of events along a day
 */
public class DayViewTimeSlotTiledView extends RequestHandlingTiledViewBase {
    /**
     * Calendar id given to new events from every tile: the user's default calendar for group and
     * temporaryCalids views, otherwise the page-session calid.
     */
    private String newEventCalid = null;
    /**
     * Replaced in beginDisplay by the events model's max span before any tile is built.
     */
    private int maxspan = 3;
    /**
     * Event count for the tile being rendered, refreshed in nextTile and read by
     * beginEmptyeventDisplay.
     */
    private int noofEvents = 0;
    private DayViewEventsModel dvm = null;
    private DayViewTimeSlotModel dvtsm = null;
    
    //the logger
    private static Logger _logger = UWCLogger.getLogger("uwc.calclient");
    
    public static final String CHILD_STATICTEXT_TIMESLOT = "timeslot";
    public static final String CHILD_STATICTEXT_AMPM = "ampm";
    public static final String CHILD_EVENTSTILEDVIEW = "eventdayviewTileView";
    public static final String CHILD_STATICTEXT_EVENTREMAININGCOLSPAN = "remainingeventcolspan";
    public static final String CHILD_STATICTEXT_NEWEVENTCALID = "neweventcalid";
    public static final String CHILD_STATICTEXT_TIMESLOTSTART = "timeslotstart";
    public static final String CHILD_STATICTEXT_TIMESLOTEND = "timeslotend";
    public static final String CHILD_STATICTEXT_MAXCOLSPAN = "maxcolspan";
    
    /**
     * Constructor
     */
    public DayViewTimeSlotTiledView(View parent, String name) {
        // At most 48 tiles are rendered; the primary model is the time slot model, and its class
        // is loaded once and cached in a static field.
        super(parent, name);
        //	Set the maximum number of tiles
        setMaxDisplayTiles(48);

        // Set the primary data model class
        setPrimaryModelClass((dayViewTimeSlotModelClass == null) ?
            (dayViewTimeSlotModelClass = classForName(
            "com.sun.uwc.calclient.model.DayViewTimeSlotModel")) :
            dayViewTimeSlotModelClass); 

        registerChildren();
    }

    /**
     * Register children in the container
     */
    protected void registerChildren() {
        // Every StaticTextField child shares one cached Class in staticTextFieldClass, loaded by
        // whichever registration runs first.
        registerChild(CHILD_STATICTEXT_TIMESLOT, (staticTextFieldClass == null) ?
            (staticTextFieldClass = classForName(
            "com.meltatra.jato.view.html.StaticTextField")) :
            staticTextFieldClass); 
            
        registerChild(CHILD_EVENTSTILEDVIEW, (dayViewEventTileViewClass == null) ?
            (dayViewEventTileViewClass = classForName(
            "com.sun.uwc.calclient.DayViewEventTileView")) :
            dayViewEventTileViewClass); 
            
        registerChild(CHILD_STATICTEXT_EVENTREMAININGCOLSPAN, (staticTextFieldClass == null) ?
            (staticTextFieldClass = classForName(
            "com.meltatra.jato.view.html.StaticTextField")) :
            staticTextFieldClass); 
            
        registerChild(CHILD_STATICTEXT_NEWEVENTCALID, (staticTextFieldClass == null) ?
            (staticTextFieldClass = classForName(
            "com.meltatra.jato.view.html.StaticTextField")) :
            staticTextFieldClass); 
            
            
        registerChild(CHILD_STATICTEXT_MAXCOLSPAN, (staticTextFieldClass == null) ?
            (staticTextFieldClass = classForName(
            "com.meltatra.jato.view.html.StaticTextField")) :
            staticTextFieldClass); 
   }

    /**
     * Create a child with the specified name.
     * @param name A String containing the name of the child.
     * @return The View object.
     */
    protected View createChild(String name) {
        View child = null;
        
        if (name.equals(CHILD_STATICTEXT_TIMESLOT)) {
            // The time slot fields are bound to the request's DayViewTimeSlot model and default to
            // an empty string.
            child = new StaticTextField(this,getTimeSlotModel(),CHILD_STATICTEXT_TIMESLOT,CHILD_STATICTEXT_TIMESLOT,"",null);
        }
        else if (name.equals(CHILD_STATICTEXT_AMPM)) {
            child = new StaticTextField(this,getTimeSlotModel(),CHILD_STATICTEXT_AMPM,CHILD_STATICTEXT_AMPM,"",null);
        }
        else if (name.equals(CHILD_STATICTEXT_TIMESLOTSTART)) {
            child = new StaticTextField(this,getTimeSlotModel(),CHILD_STATICTEXT_TIMESLOTSTART,CHILD_STATICTEXT_TIMESLOTSTART,"",null);
        }
        else if (name.equals(CHILD_STATICTEXT_TIMESLOTEND)) {
            child = new StaticTextField(this,getTimeSlotModel(),CHILD_STATICTEXT_TIMESLOTEND,CHILD_STATICTEXT_TIMESLOTEND,"",null);
        }
        else if (name.equals(CHILD_EVENTSTILEDVIEW)) {
            child = new DayViewEventTileView(this,CHILD_EVENTSTILEDVIEW);
        } else if (name.equals(CHILD_STATICTEXT_EVENTREMAININGCOLSPAN)) {
            // These fields are not model-bound, and nextTile sets their values anew for each tile.
            child = new StaticTextField(this, CHILD_STATICTEXT_EVENTREMAININGCOLSPAN, ""); 
        } else if (name.equals(CHILD_STATICTEXT_NEWEVENTCALID)) {
            child = new StaticTextField(this, CHILD_STATICTEXT_NEWEVENTCALID, ""); 
        } else if (name.equals(CHILD_STATICTEXT_MAXCOLSPAN)) {
            child = new StaticTextField(this, name, ""); 
        }  
        
        
        // Names not matched above return null.
        return child;
    }
    
    /**
     * Return the DayViewTimeSlotModel model of this tiled view
     * 
     * @return DayViewTimeSlotModel the DayViewTimeSlotModel
     */
    public DayViewTimeSlotModel getTimeSlotModel() {
        // The model is looked up from the request's model manager by class and the instance name
        // "DayViewTimeSlot".
        DayViewTimeSlotModel m = (DayViewTimeSlotModel)getRequestContext().
            getModelManager().getModel(DayViewTimeSlotModel.class, "DayViewTimeSlot");
        return m;
    }
    
    /**
     * Return the DayViewEventsModel model
     * 
     * @return DayViewEventsModel the DayViewEventsModel
     */
    public DayViewEventsModel getDayEventsModel() {
        DayViewEventsModel m = (DayViewEventsModel)getRequestContext().
            getModelManager().getModel(DayViewEventsModel.class,"DayViewEvents");
        return m;
    }

    
    /**
     * Both models must be fetched and the primary model set before super.beginDisplay, and maxspan
     * read before the first nextTile. The caltype page-session attribute must be present, or
     * equals fails. The tile index is reset last so iteration starts at the first slot.
     */
    public void beginDisplay(DisplayEvent event) throws ModelControlException { 
        //get the Day Events models
        dvm = getDayEventsModel();
        //get the time slot model
        dvtsm = getTimeSlotModel();
        //set the timeslot model as the primary model
        setPrimaryModel(dvtsm);
        //do not use default values for the time slot model
        dvtsm.setUseDefaultValues(false);
        //maximum available columns for span
        maxspan = dvm.getMaxSpan();
        //get calendar type
        String caltype = (String) getParentViewBean().getPageSessionAttribute("caltype");
        // For group and temporaryCalids views there is no single page calid, so new events go to
        // the user's default calendar.
        if (caltype.equals("group") || caltype.equals("temporaryCalids")) {
            newEventCalid = UWCUtils.getDefaultCalendar(getRequestContext());
        } else {
           //get the calendar id from the page session
           newEventCalid = (String) getParentViewBean().getPageSessionAttribute("calid");
        }
        //set the maximum column span
        setDisplayFieldValue(CHILD_STATICTEXT_MAXCOLSPAN, Integer.toString(dvm.getMaxSpan()));
        //call begin display
        super.beginDisplay(event);
        //reset the tile index
        resetTileIndex();
    }
    
    
    /**
     * This method is called before the child is rendered, and displays it
     * only if the column of the current slot is empty.
     */
    public boolean beginEmptytimeslotsDisplay(ChildDisplayEvent event) {
         _logger.entering("DayViewTimeSlotTiledView","beginEmptytimeslotsDisplay()");
        // Depends on nextTile having already set the current slot for this tile.
        int col = dvm.getCurrentSlot();
        return (dvm.isEmptyCol(col));
    }
    
     /**
     * This method is called before the child is rendered, and cancels the
     * display if there are events
     */
    public boolean beginEmptyeventDisplay(ChildDisplayEvent event) {
        // Renders only when the current tile has no events, including a count below zero.
        return (noofEvents <= 0);
    }
        
    /**
     * This method is called when the next tile is processed and returns
     * false when the last tile is reached.
     */
    public boolean nextTile() throws ModelControlException {
        // For each tile, the tile index becomes the events model's current slot and the events are
        // retrieved again for it. The remaining colspan is maxspan minus that slot's event count,
        // so a max span of 3 with 1 event gives "2".
        boolean nx = super.nextTile();
        if(nx) {
            int idx = getTileIndex();
            //set the current slot
            dvm.setCurrentSlot(idx);
            //retrieve the events data again
            dvm.retrieve(null);
            //get the number of events
            noofEvents = dvm.getNumberOfEvents();
            //set the event remaining colspan
            ((StaticTextField) getChild(CHILD_STATICTEXT_EVENTREMAININGCOLSPAN)).setValue(Integer.toString(maxspan - noofEvents));
            //set the event calendar id
            ((StaticTextField) getChild(CHILD_STATICTEXT_NEWEVENTCALID)).setValue(newEventCalid);
        }
        return nx;
    }
    
    static Class dayViewTimeSlotModelClass;
    static Class staticTextFieldClass;
    static Class dayViewEventTileViewClass;
    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked Error, so child registration
     * needs no checked exception handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
