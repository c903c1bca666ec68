/*
 * Renders the time slots of one free/busy entry as tiles. Each tile shows a slot label and a
 * timestamp taken from a FreeBusyTimeSlotModel. The model is looked up by the instance name passed
 * to the constructor. beginDisplay fills the model using a context chosen from the view's own
 * name. The three begin*Display hooks report whether the current row's "freeBusyInfo" value
 * matches FREE, BUSY or NO_INFO, ignoring case, so the page can show the matching markup per slot.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.RequestHandlingTiledViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.uwc.calclient.model.FreeBusyTimeSlotModel;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.util.UWCLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FreeBusyTimeSlotTileView
    extends RequestHandlingTiledViewBase {

    // --- Constants Section ---
    public static final String CHILD_STATICTEXT_TIMESLOT = "timeslot";
    public static final String CHILD_STATICTEXT_TIMESTAMP = "timestamp";

    private FreeBusyTimeSlotModel _fbTimeSlotModel = null;
    /**
     * Kept so beginDisplay can choose the retrieval context from the name this view was created
     * with.
     */
    private String viewname = null;
    // Logger instance
    private static Logger _logger = null;
    /**
     * Model-manager instance name for the slot model, for example "freebusytimeslot" when created
     * by FreeBusyTileView.
     */
    private String fbslotname = null;
    // log messages
    private static final String CLASS_NAME = "FreeBusyTimeSlotTileView";

    static {
        // get logger for client class
        _logger = UWCLogger.getLogger("uwc.calclient");
    }

    public FreeBusyTimeSlotTileView(View parent, String name,String fbslotname) {
        super(parent, name);
        setMaxDisplayTiles(1000);
        viewname = name;
        // Must be assigned before the next line, because getFreeBusyTimeSlotModel looks the model
        // up by this name on its first call.
        this.fbslotname = fbslotname;
        setPrimaryModel(getFreeBusyTimeSlotModel());
        registerChildren();
    }

    protected void registerChildren() {
        _logger.entering(CLASS_NAME, "registerChildren()");
        registerChild(CHILD_STATICTEXT_TIMESLOT, StaticTextField.class);
        registerChild(CHILD_STATICTEXT_TIMESTAMP, StaticTextField.class);
        _logger.exiting(CLASS_NAME, "registerChildren()");
    }

    protected View createChild(String name) {
        _logger.entering(CLASS_NAME, "createChild()");

        // Both children read from the same slot model row: this one from "timeSlotToDisplay", the
        // other from "timeStampToDisplay".
        if (name.equals(CHILD_STATICTEXT_TIMESLOT)) {
            StaticTextField stf =
                new StaticTextField(this,
                    getFreeBusyTimeSlotModel(),
                    CHILD_STATICTEXT_TIMESLOT,
                    "timeSlotToDisplay",
                    "");
            _logger.exiting(CLASS_NAME, "createChild()");
            return stf;
        } else if (name.equals(CHILD_STATICTEXT_TIMESTAMP)) {
            StaticTextField stf =
                new StaticTextField(this,
                    getFreeBusyTimeSlotModel(),
                    CHILD_STATICTEXT_TIMESTAMP,
                    "timeStampToDisplay",
                    "");
            _logger.exiting(CLASS_NAME, "createChild()");
            return stf;
        }


        // Any other child name produces no view.
        return null;
    }

    public void beginDisplay(DisplayEvent event)
        throws ModelControlException {
        _logger.entering(CLASS_NAME, "beginDisplay()");

        if (getPrimaryModel() == null) {
            throw new ModelControlException("Primary model is null");
        }

        super.beginDisplay(event);

        UpdateCalendarView uv = null;

        //Context to fetch free busy information
        CalendarExecutionModelContext context = null;
        // The view name picks the context: "displaytimeslot" in any case selects the
        // display-time-slot context, while any other name, such as "getfreebusy", selects the
        // get-free-busy context.
        if (viewname.equalsIgnoreCase("displaytimeslot"))
            context = new CalendarExecutionModelContext(CalendarExecutionModelContext.FREEBUSYMODEL_DISPLAYTIMESLOT_CONTEXT);
        else
            context = new CalendarExecutionModelContext(CalendarExecutionModelContext.FREEBUSYMODEL_GETFREEBUSY_CONTEXT);

        // Fetch Free Busy Time Slot information
        getFreeBusyTimeSlotModel().retrieve(context);

        // At FINEST level, logs the tile count that results from the retrieved rows.
        if(_logger.isLoggable(Level.FINEST))
            _logger.finest("FreeBusyTimeSlotTileView"+
                "beginDisplay Total tiles = "+getNumTiles());

        // Restarts tiling at the first row after the retrieval.
        resetTileIndex();

        _logger.exiting(CLASS_NAME, "beginDisplay()");
    }

    /**
     * Reads "freeBusyInfo" from the current tile's row and returns true only when it equals "FREE"
     * ignoring case, so the free-slot content is shown just for such rows.
     */
    public boolean beginFreeDisplay(ChildDisplayEvent event) {
        String fbinfo = (String) getFreeBusyTimeSlotModel().getValue("freeBusyInfo");
        if ( fbinfo.equalsIgnoreCase("FREE") )
            return true;
        return false;
    }

    /**
     * Same check as beginFreeDisplay, but against "BUSY".
     */
    public boolean beginBusyDisplay(ChildDisplayEvent event) {
        String fbinfo = (String) getFreeBusyTimeSlotModel().getValue("freeBusyInfo");
        if ( fbinfo.equalsIgnoreCase("BUSY") )
            return true;
        return false;
    }

    /**
     * Same check, against "NO_INFO", for slots that have no free/busy data.
     */
    public boolean beginNoinfoDisplay(ChildDisplayEvent event) {
        String fbinfo = (String) getFreeBusyTimeSlotModel().getValue("freeBusyInfo");
        if ( fbinfo.equalsIgnoreCase("NO_INFO") )
            return true;
        return false;
    }

    /**
     * Looks the model up once by class and fbslotname, then reuses the cached instance for the
     * children and the display hooks.
     */
    private FreeBusyTimeSlotModel getFreeBusyTimeSlotModel() {

        if (null != _fbTimeSlotModel) {
            return _fbTimeSlotModel;
        }
        // Get the model from ModelManager

        _fbTimeSlotModel = (FreeBusyTimeSlotModel) getRequestContext().getModelManager().getModel(FreeBusyTimeSlotModel.class,fbslotname);

        return _fbTimeSlotModel;
    }
}
