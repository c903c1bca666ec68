/*
 * Renders the all-day section of a one-day calendar view as a tiled view of up to 100 tiles, each
 * with two static text children. When display begins, it makes the model instance named
 * "AllDayViewEvents" the primary model, then executes and retrieves it under the day-view all-day
 * context. It also publishes the maximum span held by the separate "DayViewEvents" model before
 * the base class starts tiling. Model and child classes are loaded by name on first use and cached
 * in static fields shared by every instance.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.RequestHandlingTiledViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.uwc.calclient.model.DayViewEventsModel;
import com.sun.uwc.common.model.CalendarExecutionModelContext;

/**
 * Tiled view for vcalendar list presented in a calendar one day view
 * all day section
 */
public class AllDayViewEventTileView
    extends RequestHandlingTiledViewBase {
    
    public static final String CHILD_STATICTEXT_MAXROWSPAN =
        "maxrowspan";
    
    public static final String CHILD_STATICTEXT_EVENT = "alldayevent";
    
    /** Creates a new instance of AllDayViewEventTileView */
    public AllDayViewEventTileView(View parent, String  name) {
        super(parent,name);
        // Limits the number of tiles this view shows to 100.
        setMaxDisplayTiles(100);
        // The model class is resolved only on the first construction; later instances reuse the
        // cached static value.
        setPrimaryModelClass((allDayViewEventsModelClass == null) ? (allDayViewEventsModelClass = loadClass("com.sun.uwc.calclient.model.AllDayViewEventsModel")) : allDayViewEventsModelClass);
        registerChildren();
    }
    
    protected void registerChildren() {
        registerChild(CHILD_STATICTEXT_MAXROWSPAN, (staticTextFieldClass == null) ? (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")) : staticTextFieldClass);
        registerChild(CHILD_STATICTEXT_EVENT, (staticTextFieldClass == null) ? (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")) : staticTextFieldClass);
    }
    
    /**
     * Both registered names get a StaticTextField with an empty initial value; any other name
     * yields null.
     */
    protected View createChild(String name) {
        if (name.equals(CHILD_STATICTEXT_MAXROWSPAN)) {
            return new StaticTextField(this, name, "");
        }
        else if (name.equals(CHILD_STATICTEXT_EVENT)) {
            return new StaticTextField(this, name, "");
        }
        else
            return null;
    }
    
    /**
     * Both getters ask the request's model manager for the same model class, keyed by a different
     * instance name ("AllDayViewEvents" here, "DayViewEvents" below).
     */
    public DayViewEventsModel getAllDayEventsModel() {
        return (DayViewEventsModel)getRequestContext().getModelManager().getModel(((dayViewEventsModelClass == null) ? (dayViewEventsModelClass = loadClass("com.sun.uwc.calclient.model.DayViewEventsModel")) : dayViewEventsModelClass), "AllDayViewEvents");
    }
    
    public DayViewEventsModel getDayEventsModel() {
        return (DayViewEventsModel)getRequestContext().getModelManager().getModel(((dayViewEventsModelClass == null) ? (dayViewEventsModelClass = loadClass("com.sun.uwc.calclient.model.DayViewEventsModel")) : dayViewEventsModelClass), "DayViewEvents");
    }
    
   /**
     * ModelControlException - if primary model's execute method raised
     * ENSURE_OK_TO_DISPLAY exception
     */
    public void beginDisplay(DisplayEvent event) throws ModelControlException {
        // The primary model is set, executed and retrieved before super.beginDisplay, so tiling
        // runs over the freshly loaded all-day events.
        setPrimaryModel(getAllDayEventsModel());
        CalendarExecutionModelContext calendarmodelcontext = new CalendarExecutionModelContext(CalendarExecutionModelContext.DAYVIEW_ALLDAYEVENTS_CONTEXT);
        getAllDayEventsModel().execute(calendarmodelcontext);
        getAllDayEventsModel().retrieve(calendarmodelcontext);
        // This method neither executes nor retrieves the day-events model, so the span shown is
        // whatever that model already holds.
        setDisplayFieldValue(CHILD_STATICTEXT_MAXROWSPAN, Integer.toString(getDayEventsModel().getMaxSpan()));
        super.beginDisplay(event);
        // Rewinds the tile cursor after the base display so iteration starts again at the first
        // tile.
        resetTileIndex();
    }
    
    /*
     * Invoke class.forName safely
     * @param className class name to be loaded
     *
     *@return the class
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch( ClassNotFoundException e ) {
            // Turns the checked exception into an Error, so the inline lazy-loading expressions
            // need no try/catch.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    static Class allDayViewEventsModelClass;
    
    static Class staticTextFieldClass;
    
    static Class dayViewEventsModelClass;
}
