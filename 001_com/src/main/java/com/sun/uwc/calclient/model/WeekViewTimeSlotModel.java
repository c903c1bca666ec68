package com.sun.uwc.calclient.model;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestParticipant;
import com.meltatra.jato.model.DefaultModel;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.ModelExecutionContext;
import com.meltatra.jato.model.RetrievingModel;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Model supplying the time slots of the week view.
 */
public class WeekViewTimeSlotModel extends DefaultModel 
	implements RetrievingModel, RequestParticipant {

    private static Logger _modelLogger = null;
    private static final String CLASS_NAME = "WeekViewTimeSlotModel";
    protected static boolean _isFINELoggable = false;
    protected static boolean _isINFOLoggable = false;

    static {
        _modelLogger = UWCLogger.getLogger("uwc.common.model");
        setLoggableFlags();
    }
    
    /**
     * Called once when the class loads, so later changes to the logger level are not seen until
     * this runs again.
     */
    protected static void setLoggableFlags() {
        _isFINELoggable = _modelLogger.isLoggable(Level.FINE);
        _isINFOLoggable = _modelLogger.isLoggable(Level.INFO);
    }

    /**
     * Default constructor.
     */
    public WeekViewTimeSlotModel() {
    }

    /**
     * WeekViewTimeSlotModel constructor.
     * 
     * @param name name of the model's implementation.
     */
    public WeekViewTimeSlotModel(String name) {
        super(name);
    }
    
    private Duration interval = null;
    private DateTime start;
    private DateTime end;
    private String usersTimeFormatPref = null;
    private RequestContext _reqCtx = null;
    
    /** Formatted start time of the slot */
   public static final String FIELD_TIMESLOT_HOURMINUTES = 
       "timeslot";
   /** AMPM field */
   public static final String FIELD_TIMESLOT_AMPM = 
       "ampm";
   /** Start time for this slot */
   public static final String FIELD_TIMESLOT_START =
          "timeslotstart";
   /** End time for this slot */
   public static final String FIELD_TIMESLOT_END =
          "timeslotend";

    /**
     * Initially sized for 48 slots, e.g. a full day at 30-minute intervals, and doubled when a
     * retrieve needs more. Slot i runs from startslot[i] to endslot[i].
     */
    private DateTime[] startslot = new DateTime[48];
    private DateTime[] endslot = new DateTime[48];
    
    public void setRequestContext(RequestContext ctx) {
	_reqCtx=ctx;
    }
    
    public void setStartTime(DateTime d) {
        start = (DateTime)d.clone();
    }
    
    public void setEndTime(DateTime d) {
        end = (DateTime)d.clone();
    }
    
    public void setDuration(Duration  d) {
        interval = d;
    }
    
    public void setTimeFormat(String s) {
	usersTimeFormatPref = s;
    }
    
    /**
     * Business logic to handle the main model execution.
     * 
     * @param ctx Model execution call context
     *  
     * @return the Object
     * @throws ModelControlException when operation is not supported.
     */
    public Object execute(ModelExecutionContext ctx)
        throws ModelControlException {
        Object returnValue = null;
        String methodName = "";        
        if (ctx != null) {
            methodName = ctx.getOperationName();
        } else {
           methodName = "retrieve";
          }
        // Any other operation name does nothing and returns null. A null context counts as
        // retrieve.
        if (methodName.equals("retrieve")) {
            returnValue = retrieve(ctx);
        }
        return returnValue;
    }
    
    /**
     * Retrieves the time slots from start time to end time.
     * 
     * @param ctx Model execution call context
     *  
     * @return the Object
     * @throws ModelControlException when retrieve operation fails
     */
    public Object retrieve(ModelExecutionContext ctx) 
        throws ModelControlException {
	_modelLogger.entering(CLASS_NAME, "retrieve");
   	if (_isFINELoggable) {	
	    _modelLogger.fine("start Time is " + start.toISO8601());
	    _modelLogger.fine("end  Time is " + end.toISO8601());
	}
 	
	boolean okay = true;
	DateTime d = start;
	int counter=0;
	// in case user.timeFormatPref is not avaiable
        if (usersTimeFormatPref == null) {
           // default is 12hr
           usersTimeFormatPref = "12";
	}
	
	// d is the same object as start, so each add below also moves start; after the loop start
	// holds the end of the last slot. The loop body runs at least once, so even when start is not
	// before end one slot is produced.
	while (true == okay) {
	    appendRow();
	    if (counter == startslot.length) {
		startslot = grow(startslot);
		endslot = grow(endslot);
	    }
	    // Copied before d is advanced, so the stored start does not move with d.
	    startslot[counter] = (DateTime) d.clone();
	    UWCUtils.getDisplayableTime(_reqCtx, d, usersTimeFormatPref);
	    String timeFormatted = null;
	    // Any value but "24", including the "12" default, selects the 12-hour pattern.
	    if ("24".equals(usersTimeFormatPref))
		timeFormatted = UWCUtils.getLocaleTimePerPattern(_reqCtx,
                    d, "uwc-calclient-24hr-timeslot-startPattern", DateFormat.LONG);
            else
		timeFormatted = UWCUtils.getLocaleTimePerPattern(_reqCtx,
                    d, "uwc-calclient-12hr-timeslot-startPattern", DateFormat.LONG);
            setValue(FIELD_TIMESLOT_HOURMINUTES, timeFormatted);
	    // interval must be set and positive before retrieve. With a zero interval d never reaches
	    // end.
	    d.add(Calendar.HOUR, interval.getHours());
	    d.add(Calendar.MINUTE, interval.getMinutes());
	    endslot[counter] = (DateTime) d.clone();

    	    if (_isINFOLoggable) {	
		_modelLogger.info("Time in TimeSlotModel is " + d.toString());
	    }

	    counter++;
	    
	    // Stops once d reaches or passes end. Example: 08:00 to 09:00 at 30 minutes gives
	    // 08:00-08:30 and 08:30-09:00, counter 2. If end is not on a slot boundary, the last slot
	    // runs past end.
	    if (d.equals(end) || (d.before(end)) == false) {
		break;
	    }
	}
 
    	// Make  sure that the model is at the first row.
        beforeFirst();
	_modelLogger.exiting(CLASS_NAME, "retrieve");
        return null;
    }
    
    public DateTime[] getSlotStartList() {
	return startslot;
    }

    public DateTime[] getSlotEndList() {
	return endslot;
    }

    private static DateTime[] grow(DateTime[] a) {
	DateTime[] b = new DateTime[a.length * 2];
	System.arraycopy(a, 0, b, 0, a.length);
	return b;
    }
}
