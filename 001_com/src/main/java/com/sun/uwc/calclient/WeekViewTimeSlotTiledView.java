/*
 * Drives a tiled view of time-slot rows for the week display, backed by a WeekViewTimeSlotModel
 * fetched from the request's model manager. The constructor caps the tile count and registers four
 * child names, and createChild builds each child on demand. beginDisplay pulls the day start, day
 * end, interval and time format from the parent WeekViewViewBean, executes the model to fill its
 * rows, and caches the calendar id and type read from page session. The calendar id and type
 * children copy those cached values when they are created, so they carry data only if created
 * after beginDisplay has run on the same instance.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.RequestHandlingTiledViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.PropertiesException;
import com.sun.uwc.calclient.model.WeekViewTimeSlotModel;
import com.sun.uwc.common.util.UWCLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WeekViewTimeSlotTiledView extends RequestHandlingTiledViewBase
{
    /**
     * Computed once when the class loads, so a later change to the logger's level does not change
     * which FINE messages get built.
     */
    protected static boolean _isFINELoggable = false;	


    private static Logger uwcLogger = null;
    static {
	// The logger must be assigned before setLoggableFlags runs, since that method reads it.
	uwcLogger = UWCLogger.getLogger("uwc.calclient.view");
	setLoggableFlags();
    }

    protected static void setLoggableFlags() {
	_isFINELoggable = uwcLogger.isLoggable(Level.FINE);
    }


    //Child name constants
    public static final String CHILD_STATICTEXT_TIMESLOT  = "timeslot";
    public static final String CHILD_WEEKVIEWTILEDVIEW = "weekViewTiledView";
    public static final String CHILD_STATICTEXT_TIMESLOTSTART  = "timeslotstart";
    public static final String CHILD_STATICTEXT_TIMESLOTEND  = "timeslotend";

    public static final String CHILD_STATICTEXT_NEWEVENTCALID = "neweventcalid";
    public static final String CHILD_STATICTEXT_NEWEVENTCALTYPE = "neweventcaltype";

    /**
     * Both stay null until beginDisplay reads them from page session; until then getCalId and
     * getCalType return null.
     */
    private String newEventCalid = null;
    private String newEventCalType = null;

    private static String CLASS_NAME = "WeekViewTimeSlotTileView";

    public WeekViewTimeSlotTiledView(View parent, String name) {
	super(parent, name);
	uwcLogger.entering(CLASS_NAME,"WeekViewTimeSlotTiledView()");
	// At most 48 tiles are rendered per display, however many rows the model holds.
	setMaxDisplayTiles(48);
	// The model class is loaded lazily and cached in a static field, so the reflection lookup
	// happens only on first use across all instances.
	setPrimaryModelClass(weekViewTimeSlotModelClass == null ?
	  (weekViewTimeSlotModelClass = loadClass(
	     "com.sun.uwc.calclient.model.WeekViewTimeSlotModel")) :
	   weekViewTimeSlotModelClass);
	registerChildren();
	uwcLogger.exiting(CLASS_NAME,"WeekViewTimeSlotTiledView()");
    }
  
    protected void registerChildren()
    {
	uwcLogger.entering(CLASS_NAME, "registerChildren()");
	// The timeslot, calendar id and calendar type children share one cached StaticTextField class,
	// while the nested weekViewTiledView child uses its own cached class.
	registerChild(CHILD_STATICTEXT_TIMESLOT,
	  staticTextFieldClass == null ? (staticTextFieldClass =
	     loadClass("com.meltatra.jato.view.html.StaticTextField")) :
	     staticTextFieldClass);
	registerChild(CHILD_WEEKVIEWTILEDVIEW,
	   weekViewTiledViewClass == null ? (weekViewTiledViewClass =
	     loadClass("com.sun.uwc.calclient.WeekViewTiledView")) :
	     weekViewTiledViewClass);

	registerChild(CHILD_STATICTEXT_NEWEVENTCALID,
	   staticTextFieldClass == null ? (staticTextFieldClass =
	     loadClass("com.meltatra.jato.view.html.StaticTextField")) :
	     staticTextFieldClass);
	registerChild(CHILD_STATICTEXT_NEWEVENTCALTYPE,
	   staticTextFieldClass == null ? (staticTextFieldClass =
	     loadClass("com.meltatra.jato.view.html.StaticTextField")) :
	     staticTextFieldClass);
	uwcLogger.exiting(CLASS_NAME, "registerChildren()");
    }

    protected View createChild(String name)
    {
	View child = null;
	uwcLogger.entering(CLASS_NAME, "createChild()");
	if(_isFINELoggable)
	    uwcLogger.fine("createChild(" + name + ")");
	// The timeslot text is bound to the model field of the same name, so it shows the current
	// tile's row value; an unregistered name matches no branch and returns null.
	if (name.equals(CHILD_STATICTEXT_TIMESLOT))
	{
	    child = new StaticTextField(this,
	      getTimeSlotModel(),
	      CHILD_STATICTEXT_TIMESLOT,
	      CHILD_STATICTEXT_TIMESLOT,
	      "",
	      null);
	}
	else if(name.equals(CHILD_WEEKVIEWTILEDVIEW))
	{
	    child = new WeekViewTiledView(this, CHILD_WEEKVIEWTILEDVIEW);
	}
	else if(name.equals(CHILD_STATICTEXT_NEWEVENTCALID))
	{
	    // The value is a snapshot taken at creation, not bound to any model.
	    StaticTextField sf = new StaticTextField(this, 
	       name, "" );
	    sf.setValue(getCalId());
	    child = sf;
	}
	else if(name.equals(CHILD_STATICTEXT_NEWEVENTCALTYPE))
	{
	    StaticTextField sf = new StaticTextField(this, 
	       name, "" );
	    sf.setValue(getCalType());
	    child = sf;
	}
	return child;
    }

    public WeekViewTimeSlotModel getTimeSlotModel()
    {
        return (WeekViewTimeSlotModel)getRequestContext().getModelManager().
	  getModel(weekViewTimeSlotModelClass == null ?
	    (weekViewTimeSlotModelClass = loadClass(
	     "com.sun.uwc.calclient.model.WeekViewTimeSlotModel")) :
	      weekViewTimeSlotModelClass);
    }

    public void beginDisplay(DisplayEvent event)
        throws ModelControlException {

         super.beginDisplay(event);

        /**
         * Set the primary model for the TiledView.
         */

        WeekViewTimeSlotModel model = getTimeSlotModel();
        // Making the model primary lets tile iteration move its row cursor.
        setPrimaryModel(model);


	model.setUseDefaultValues(false);
	WeekViewViewBean pvb = (WeekViewViewBean)getParentViewBean();
	DateTime weekDates[] = pvb.getDisplayDates();
	// Cloned so that moving the date below does not change the parent's own start and end times.
	DateTime sdate = (DateTime)pvb.getDayStartTime().clone();
	DateTime edate = (DateTime)pvb.getDayEndTime().clone();
	// Keeps each time of day but moves it onto the first displayed date; with no dates, or a null
	// first entry, the parent's own dates stay in place.
	if(null != weekDates && weekDates[0] != null)
	{
	    sdate.setDate(
	      weekDates[0].getYear(),
	      weekDates[0].getMonth(),
	      weekDates[0].getDay());

	    edate.setDate(
	      weekDates[0].getYear(),
	      weekDates[0].getMonth(),
	      weekDates[0].getDay());
	}
	String dayInterval = pvb.getDayInterval();
	String timeFormat = pvb.getTimeFormat();
	Duration  durationInterval = null;
	// If the interval string cannot be parsed, a warning is logged and the model still receives a
	// null duration.
	try{
	  durationInterval = new Duration(dayInterval);
	}
	catch(PropertiesException e)
	{
	  uwcLogger.warning("Failed to get Duration WEEK_VIEW: " + 
	    e.getMessage());
	}

	model.setStartTime(sdate);
	model.setEndTime(edate);
	model.setDuration(durationInterval);
	model.setTimeFormat(timeFormat);
	// Executed only after all four settings are in place, since the model builds its rows from
	// them.
	model.execute(null);
	newEventCalType = (String)getParentViewBean().getPageSessionAttribute("caltype");
	newEventCalid = (String)getParentViewBean().getPageSessionAttribute("calid");
	// Rewinds the tile cursor after setup so display starts from the first row.
	resetTileIndex();
    }
    public int getTimeIndex()
    {
	// Falls back to 0 when the tile index cannot be read, so callers get a number instead of an
	// exception.
	int tileIndex = 0;
	try{
	  tileIndex = getTileIndex();
	}catch(ModelControlException e)
	{
	  uwcLogger.warning(" failed to get Tile Index " + e.getMessage());
	}
	return tileIndex;
    }
    public String getCalId()
    {
        return newEventCalid;
    }
    public String getCalType()
    {
        return newEventCalType;
    }

    /**
     * Turns a missing class into an unchecked NoClassDefFoundError, so callers need no
     * checked-exception handling.
     */
    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    static Class weekViewTimeSlotModelClass;

    static Class staticTextFieldClass;

    static Class weekViewTiledViewClass;

}
