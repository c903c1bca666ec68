/*
 * A JATO tiled view that renders one tile per event in the day-view events model and, for each
 * tile, fills the row-span and column-span text fields that the page markup reads. beginDisplay
 * runs first. It binds the request's DayViewEvents model as the primary model, caches the calendar
 * base model and its calendar maps, and rewinds the tile cursor. Each nextTile call then advances
 * one tile and copies that event's spans from the cached model into the child fields. Class
 * objects are resolved by name once through loadClass and then kept in static fields shared by all
 * instances.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.RequestHandlingTiledViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.uwc.calclient.model.CalendarBaseModel;
import com.sun.uwc.calclient.model.DayViewEventsModel;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.util.UWCLogger;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is a tiled view to display the day view events for display The
 * number of tile is equal to the number of events for a day and each tile has
 * the following childern :- 1. eventrowspan- a static text field representing
 * the timeduration of the event. 2. eventcolspan - a static text field
 * representing the number of columns the curretn event spans.
 */
public class DayViewEventTileView extends RequestHandlingTiledViewBase {

    // Child names (ViewBeans)
    public static final String CHILD_STATICTEXT_EVENTROWSPAN = "eventrowspan";
    public static final String CHILD_STATICTEXT_EVENTCOLSPAN = "eventcolspan";
    public static final String CHILD_NONALLDAYEVENT = "nonallevent";
    /**
     * Both calendar maps are read from the base model in the first beginDisplay and kept for the
     * life of this view instance; a null field is what triggers that lookup.
     */
    private HashMap calids = null;
    private HashMap ownedcalids = null;
    /**
     * Events model cached on the first beginDisplay; nextTile reads spans from this same instance,
     * so beginDisplay must run before tiles are iterated.
     */
    private DayViewEventsModel dvm = null;
    private CalendarBaseModel cbm = null;

    private static Logger _logger = null;

    static {
        _logger = UWCLogger.getLogger("uwc.calclient"); // no i18n
    }

    /**
     * creates an instance of
     * <code>DayViewEventTileView</code>
     * @param parent parent view for this tiled view
     * @param name name of the tiled view
     */
    public DayViewEventTileView(View parent, String name) {

        super(parent, name);
        // Limits one display pass to at most 100 tiles.
        setMaxDisplayTiles(100);
        // The class object is resolved once and stored in the static field, so later constructions
        // reuse it.
        setPrimaryModelClass(dayViewEventsModelClass == null ?
                (dayViewEventsModelClass = loadClass("com.sun.uwc.calclient.model.DayViewEventsModel")) :
                dayViewEventsModelClass);
        registerChildren();
    }

    /**
     * registers the children of the tiled view
     */
    protected void registerChildren() {

        registerChild(CHILD_STATICTEXT_EVENTROWSPAN, 
                      staticTextFieldClass == null ?
                          (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")) :
                          staticTextFieldClass);

        registerChild(CHILD_STATICTEXT_EVENTCOLSPAN, 
                      staticTextFieldClass == null ?
                          (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")) :
                          staticTextFieldClass);

        registerChild(CHILD_NONALLDAYEVENT, 
                      staticTextFieldClass == null ?
                          (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")) :
                          staticTextFieldClass);
    }

    /**
     * Builds each registered child as a StaticTextField with an empty initial value; an
     * unrecognised name yields null.
     */
    protected View createChild(String name) {

        if (name.equals(CHILD_STATICTEXT_EVENTROWSPAN)) {
            return new StaticTextField(this, CHILD_STATICTEXT_EVENTROWSPAN, "");
        } else if (name.equals(CHILD_STATICTEXT_EVENTCOLSPAN)) {
            return new StaticTextField(this, CHILD_STATICTEXT_EVENTCOLSPAN, "");
        } else if (name.equals(CHILD_NONALLDAYEVENT)) {
            return new StaticTextField(this, CHILD_NONALLDAYEVENT, "");
        }
        return null;
    }

    /**
     * Fetches the model registered under the name DayViewEvents from this request's model manager.
     */
    public DayViewEventsModel getDayEventsModel() {

        return (DayViewEventsModel) getRequestContext().getModelManager().getModel((dayViewEventsModelClass == null ?
                    (dayViewEventsModelClass = loadClass("com.sun.uwc.calclient.model.DayViewEventsModel")) :
                    dayViewEventsModelClass), "DayViewEvents");
    }

    public void beginDisplay(DisplayEvent event) throws ModelControlException {
        if (null == dvm) {
            dvm = getDayEventsModel();
        }
        // The primary model must be set before super.beginDisplay so the tiled view iterates over
        // the events model.
        setPrimaryModel(dvm);
        // Turns off the model's default values before the superclass display starts.
        getDayEventsModel().setUseDefaultValues(false);
        super.beginDisplay(event);
        if (null == cbm) {
            cbm = UWCUserHelper.getCalendarBaseModel(getRequestContext());
        }
        if (null == calids) {
            calids = cbm.getCalendars();
        }
        if (null == ownedcalids) {
            ownedcalids = cbm.getOwnedCalendars();
        }
        // Rewinds the tile cursor so the first nextTile call lands on the first event.
        resetTileIndex();
    }

    /**
     * sets the value for the child display fields with values got from the
     * event model.
     */
    public boolean nextTile() throws ModelControlException {

        _logger.entering("DayViewEventTileView", "nextTile()");
        // The superclass advances the cursor and returns false once the tiles run out; the fields
        // are set only when a tile exists.
        boolean result = super.nextTile();
        if (result) {
            int tileIndex = getTileIndex();
            if (_logger.isLoggable(Level.FINEST)) {
                _logger.finest("Tile Index =" + tileIndex);
            }
            // The row span is the event's time span at this tile index; for example, a span of 4
            // is written as "4" into eventrowspan.
            int span = dvm.getEventTimeSpan(tileIndex);
            _logger.info("Span =" + span);
            _logger.info("Number of Events in the Row is" + dvm.getNumberOfEvents());
            int nonAllDayEventRowSpan = 1;
            int currentEventIndex = 1;
            int eventColSpan = 1;
            (
                    (StaticTextField) getChild(CHILD_STATICTEXT_EVENTROWSPAN)).setValue(Integer.toString(span));

            // Only the tile whose index is one less than the start-event count gets the model's
            // last column span. For example, with 3 start events, tile 2 takes
            // getLastEventColSpan() and tiles 0 and 1 get "1".
            if (dvm.getNumberOfStartEvents() == (tileIndex + 1)) {
                setDisplayFieldValue(CHILD_STATICTEXT_EVENTCOLSPAN, Integer.toString(dvm.getLastEventColSpan()));
            } else {
                setDisplayFieldValue(CHILD_STATICTEXT_EVENTCOLSPAN, "1");
            }
        }
        _logger.exiting("DayViewEventTileView", "nextTile()");
        return result;
    }
    /**
     * Lazily filled class caches shared by every instance.
     */
    static Class dayViewEventsModelClass;
    static Class staticTextFieldClass;

    /**
     * Resolves a class by name and turns a missing class into NoClassDefFoundError, so callers
     * need no checked-exception handling.
     */
    static Class loadClass(String className) {

        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }

    }
}
