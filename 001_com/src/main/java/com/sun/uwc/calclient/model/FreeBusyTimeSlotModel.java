/*
 * Produces the list of time slots for a free/busy grid and, per slot, the free/busy status read
 * from the request's free/busy model. execute must run first: it reads user preferences and fills
 * in a missing start, end and interval from model fields or whole-day defaults. It then builds two
 * parallel lists of ISO slot timestamps and display labels. retrieve turns those lists into rows,
 * either labels with timestamps or status values, depending on the operation name, and the ISO
 * timestamp of a slot is the key used to look up its status.
 */
package com.sun.uwc.calclient.model;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestParticipant;
import com.meltatra.jato.model.DefaultModel;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.ModelExecutionContext;
import com.meltatra.jato.model.RetrievingModel;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.PropertiesException;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.model.UserPreferencesModel;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.logging.Logger;

public final class FreeBusyTimeSlotModel extends DefaultModel implements
        RequestParticipant,RetrievingModel {

    public static final String FIELD_TIMESLOT_TO_DISPLAY="timeSlotToDisplay";
    public static final String FIELD_TIMESTAMP_TO_DISPLAY= "timeStampToDisplay";
    public static final String FIELD_FREEBUSY_INFO= "freeBusyInfo";
    public static final String FIELD_NAME_TO_DISPLAY="calNameToDisplay";
    public static final String FIELD_START_DATE_DAY = "startday";
    public static final String FIELD_START_DATE_MONTH = "startmonth";
    public static final String FIELD_START_DATE_YEAR = "startyear";
    public static final String FIELD_START_TIME_HOURS = "starthour";
    public static final String FIELD_START_TIME_MINUTES = "startminutes";
    public static final String FIELD_DURATION_HOURS = "durationHours";
    public static final String FIELD_DURATION_MINUTES = "durationMinutes";
    public static final String FIELD_NUMBEROF_SLOTS = "slotnos";
    /**
     * Needed by execute and retrieve for preferences, display strings and the free/busy model
     * lookup; set it before either runs.
     */
    private RequestContext _reqCtx = null;

    private static Logger _fbtsModelLogger = null;
    private static final String CLASS_NAME = "FreeBusyTimeSlotModel";

	private UserPreferencesModel uPrefs = null;

    private DateTime start = null;
    private DateTime end= null;
    /**
     * Step between slots; execute uses 30 minutes when none is set.
     */
    private Duration splitHour = null;
    private Duration duration = null;
	private String usersTimeFormatPref = null;
    private transient String usersTimeZonePref = null;

	/**
	 * ISO slot strings, kept in step with displayTimeSlots so index i names the same slot in both;
	 * both are rebuilt on each execute and stay null until then.
	 */
	private java.util.ArrayList fieldTimeSlots = null;
	private java.util.ArrayList displayTimeSlots = null;
    /**
     * Used only by constructStartTime; without it the start date is built by the DateTime
     * constructor that takes no zone.
     */
    private TimeZone timezone = null;

    static
    {
        _fbtsModelLogger = UWCLogger.getLogger ("uwc.calclient.model");
    }

    /**
     *
     * No argument constructor.
     * <P>
     *
     */
    public FreeBusyTimeSlotModel() {
        _fbtsModelLogger.entering(CLASS_NAME,"FreeBusyTimeSlotModel()");
        _fbtsModelLogger.exiting(CLASS_NAME,"FreeBusyTimeSlotModel()");

    }

    public FreeBusyTimeSlotModel(String name) {
        super(name);
        _fbtsModelLogger.entering(CLASS_NAME,"FreeBusyTimeSlotModel(name)");
        _fbtsModelLogger.exiting(CLASS_NAME,"FreeBusyTimeSlotModel(name)");
    }

    /**
     *  Sets the starttime for timeslot
     */
    public void setStartTime(DateTime start) {
        _fbtsModelLogger.entering(CLASS_NAME,"setStartTime()");
        // Stored without copying; execute steps a copy, so this object is left as given.
        this.start = start;
        _fbtsModelLogger.exiting(CLASS_NAME,"setStartTime()");
    }

    /**
     *  sets the duration
     */
    public void setDuration(Duration duration) {
        _fbtsModelLogger.entering(CLASS_NAME,"setDuration()");
        this.duration = duration;
        _fbtsModelLogger.entering(CLASS_NAME,"setDuration()");
    }

    /**
     * Sets the interval between time slots
     */
    public void setSplitHour(Duration splitHour) {
        _fbtsModelLogger.entering(CLASS_NAME,"setSplitHour()");
        this.splitHour = splitHour;
        _fbtsModelLogger.entering(CLASS_NAME,"setSplitHour()");
    }

    /**
     * SET's the time format
     */
    public void setTimeFormat(String usersTimeFormatPref) {
        _fbtsModelLogger.entering(CLASS_NAME,"setTimeFormat()");
        this.usersTimeFormatPref = usersTimeFormatPref;
        _fbtsModelLogger.entering(CLASS_NAME,"setTimeFormat()");
    }

    /**
     *  Sets the endtime for timeslot
     */
    public void setEndTime(DateTime end) {
        _fbtsModelLogger.entering(CLASS_NAME,"setEndTime()");
        // Stored without copying; execute compares slots against this object and does not change
        // it.
        this.end = end;
        _fbtsModelLogger.exiting(CLASS_NAME,"setEndTime()");
    }

    /**
     * return the no. of slots
     */
    public int getNumberofSlots() {
        // -1 means execute has not run yet; after it, the count of slots, which may be 0.
        if(null == displayTimeSlots)
            return -1;
        return displayTimeSlots.size();
    }


     public Object execute(ModelExecutionContext mec)
                throws com.meltatra.jato.model.ModelControlException {
        _fbtsModelLogger.entering(CLASS_NAME,"execute()");

        fieldTimeSlots = new java.util.ArrayList();
        displayTimeSlots = new java.util.ArrayList();
		// Runs before the slot loop and replaces usersTimeFormatPref in every branch, falling back
		// to "12", so the slot labels follow the stored preference.
		this.getUserPreferences();
        // if the start time and end time are not set by the user,
        // then by default construct the model start and end time for
        // the entire day.
        if(null == start) {
            // See if we have any values in the Model
            start = constructStartTime();
            if(null == start) {
                start = new DateTime();
                start.setTime(0,0,0);
            }
            this.setStartTime(start);
        }

        // End is a copy of start plus the duration fields, with hour 23 or minute 59 set where a
        // field is missing; see constructEndTime.
        if(null == end) {
            end = constructEndTime();
            if( null == end) {
                end = (DateTime)start.clone();
                end.setTime(23,59,59);
            }
            this.setEndTime(end);
        }
        if(null == splitHour) {
            try {
                // If the Duration constructor throws, the error is only logged and splitHour stays
                // null.
                splitHour = new Duration(0,30);
            } catch (PropertiesException pe) {
                _fbtsModelLogger.info("Exception in creating Duration object");
            }
        }

        if(usersTimeFormatPref == null)
            usersTimeFormatPref = "12";

        // The end is excluded: 00:00 to 23:59:59 at 30 minutes gives 48 slots, the last at 23:30.
        // A copy of start is stepped, so start is unchanged and a second execute gives the same slots.
        DateTime slot = (DateTime)start.clone();
        // Stopping also when slot passes end lets end fall between steps: 09:00 to 10:15 at 30
        // minutes yields 09:00, 09:30 and 10:00.
        while(!slot.equals(end) && (!slot.after(end))) {
            _fbtsModelLogger.info("Adding Time Slot = "+slot.toISOString());
            fieldTimeSlots.add(slot.toISOString());
            // Each label is built from the same slot value just recorded as its ISO key, before
            // the slot is stepped.
            displayTimeSlots.add(getDisplayableTime(_reqCtx,slot,this.usersTimeFormatPref));
            slot.add(this.splitHour);
        }
        _fbtsModelLogger.exiting(CLASS_NAME,"execute()");
        return null;
    }

    public Object retrieve(ModelExecutionContext mec)
                throws com.meltatra.jato.model.ModelControlException {

        _fbtsModelLogger.entering(CLASS_NAME,"retrieve()");

        Object ret = null;
        final String opName;

        // A null context defaults to the display operation; an unknown operation name leaves the
        // rows as they were and returns null.
        if (mec != null)
            opName = mec.getOperationName();
        else
            opName = CalendarExecutionModelContext.FREEBUSYMODEL_DISPLAYTIMESLOT_CONTEXT;

        if(opName.equals(CalendarExecutionModelContext.FREEBUSYMODEL_DISPLAYTIMESLOT_CONTEXT)) {
            // Rows are cleared each time so repeated retrieves do not pile up rows; if execute has
            // not run, the model is left empty.
            clear();
            if(null == displayTimeSlots) {
                return null;
            }
            String timeStampToDisplay = null;
            String timeSlotToDisplay  = null;
            _fbtsModelLogger.finest("No of Slots in TimeDisplaySlot is "+displayTimeSlots.size());
            for(int i=0; i<displayTimeSlots.size(); i++) {
                appendRow();
                timeSlotToDisplay = (String)(displayTimeSlots.get(i));
                timeStampToDisplay=(String)(fieldTimeSlots.get(i));
                setValue(FIELD_TIMESLOT_TO_DISPLAY,timeSlotToDisplay);
				setValue(FIELD_TIMESTAMP_TO_DISPLAY,timeStampToDisplay);
            }
            beforeFirst();
        } else if(opName.equals(CalendarExecutionModelContext.FREEBUSYMODEL_GETFREEBUSY_CONTEXT)) {
            clear();
            if(null == displayTimeSlots) {
                return null;
            }
            // Status rows reuse the slot order from execute, so row i here lines up with row i of
            // the display operation.
            FreeBusyModel model = this.getFreeBusyModel();
			model.setUseDefaultValues(false);
            String freeBusyInfo = null;
            model.dumpRecordAtIndex(model.getRowIndex());
            for(int i=0; i<displayTimeSlots.size(); i++) {
                appendRow();
                // The free/busy model is read with the ISO slot string as field name; a slot with
                // no value there is reported as FREE.
                freeBusyInfo = (String)(model.getValue((String)(fieldTimeSlots.get(i))));
                if(null == freeBusyInfo) {
                    freeBusyInfo = "FREE";
                }
                _fbtsModelLogger.finest("For Slot "+(String)(fieldTimeSlots.get(i))+" FreeBusy is :"+freeBusyInfo);
                setValue(FIELD_FREEBUSY_INFO, freeBusyInfo);
            }
            beforeFirst();
        }

        _fbtsModelLogger.exiting(CLASS_NAME,"retrieve()");
        return ret;
    }

    public void setRequestContext(RequestContext reqContext) {
        _fbtsModelLogger.entering(CLASS_NAME,"setRequestContext()");
        _reqCtx = reqContext;
        _fbtsModelLogger.exiting(CLASS_NAME,"setRequestContext()");
    }

    public void setTimeZone(TimeZone tz) {
        _fbtsModelLogger.entering(CLASS_NAME,"setTimeZone()");
        timezone = tz;
        _fbtsModelLogger.exiting(CLASS_NAME,"setTimeZone()");
    }

    private FreeBusyModel getFreeBusyModel() {
        _fbtsModelLogger.entering(CLASS_NAME,"setRequestContext()");
        // Looked up by class and the name "calfreebusy" through the request's model manager, so
        // _reqCtx must be set.
        FreeBusyModel fBModel = (FreeBusyModel) _reqCtx.getModelManager().getModel(FreeBusyModel.class, "calfreebusy");

        _fbtsModelLogger.exiting(CLASS_NAME,"setRequestContext()");
        return fBModel;
    }



    /**
     * Adds the duration fields to a copy of start; a missing hours field sets the hour to 23 and a
     * missing minutes field sets the minute to 59. Example: start 09:00 with durationHours "2" and
     * no minutes gives 11:59. Non-numeric field text makes Integer.parseInt throw
     * NumberFormatException, and a null start gives null.
     */
    private DateTime constructEndTime() {

        DateTime endDate =null;
		String durationHr=null;
        String durationMn=null;

        if(null != start) {
           endDate = (DateTime)start.clone();
        }

        durationHr = (String)(getValue(FIELD_DURATION_HOURS));
        durationMn = (String)(getValue(FIELD_DURATION_MINUTES));


        if (null != endDate) {
            if (null != durationHr) {
                endDate.add(Calendar.HOUR,Integer.parseInt(durationHr));
            } else {
                endDate.setHours(23);
            }
            if (null != durationMn) {
                 endDate.add(Calendar.MINUTE,Integer.parseInt(durationMn));
            } else {
                endDate.setMinutes(59);
            }
        }

        return endDate;
    }

	/**
	 * Needs all three date fields, else it returns null and the hour fields are ignored. The month
	 * field is one-based here and is lowered by one for setMonth, so "3" becomes 2; missing hour
	 * or minute fields become 0 and seconds are always 0.
	 */
	private DateTime constructStartTime() {
		String startmonth = null;
		String startday = null;
		String startyear = null;
        DateTime startDate = null;
        String starthr=null;
        String startmn=null;

        startmonth = (String)(getValue(FIELD_START_DATE_MONTH));
        startday = (String)(getValue (FIELD_START_DATE_DAY));
        startyear = (String)(getValue(FIELD_START_DATE_YEAR));

        if((null != startmonth) &&
           (null != startday) &&
           (null != startyear)) {

            /*
             *      check for timezone
             */
            if (null != timezone) {
                startDate = new DateTime(timezone);
             } else {
                startDate = new DateTime();
             }

           if(null != startDate) {
                startDate.setMonth(Integer.parseInt(startmonth)-1);
                startDate.setDay(Integer.parseInt(startday));
                startDate.setYear(Integer.parseInt(startyear));
                startDate.setSeconds(0);
           }
        }

        starthr = (String)(getValue(FIELD_START_TIME_HOURS));
        startmn = (String)(getValue(FIELD_START_TIME_MINUTES));

        if (null != startDate) {
            if (null != starthr) {
                startDate.setHours(Integer.parseInt(starthr));
            } else {
                startDate.setHours(0);
            }
            if (null != startmn) {
                startDate.setMinutes(Integer.parseInt(startmn));
            } else {
                startDate.setMinutes(0);
            }
        }

        return startDate;
	}

	/**
	 * Initializes common preferences on first use; a failure there is only logged and the getters
	 * are still read. The format falls back to "12" when the preferences model or its format is
	 * missing.
	 */
	private void getUserPreferences() {
        _fbtsModelLogger.entering(CLASS_NAME,":getUserPreferences()");
        uPrefs = UWCUserHelper.getUserPrefModel(_reqCtx);
        if (uPrefs != null) {
            try {
                if (uPrefs.getInitialized() == false) {
                    uPrefs.initializeCommonPreferences ();
                }
            } catch (UWCException ex) {
                _fbtsModelLogger.warning("initializeCommonPreferences: " + ex);
            }

            usersTimeFormatPref = uPrefs.getTimeFormat ();
			usersTimeZonePref = uPrefs.getTimeZone ();
            _fbtsModelLogger.finest("usersTimeFormatPref: " + usersTimeFormatPref);
            _fbtsModelLogger.finest("usersTimeZonePref: " + usersTimeZonePref);

            // Set to default values if its not set as a common preference
            if (null == usersTimeFormatPref) {
                    usersTimeFormatPref = "12";
                    _fbtsModelLogger.finest("usersTimeFormatPref: setting to default value: " + usersTimeFormatPref);
            }
        } else {
            _fbtsModelLogger.severe("uPrefs: Couldn't get UserPreferencesModel object");
            usersTimeFormatPref="12";
        }
	}

    /**
     * Minutes are always requested in 24-hour form, so only the hour part follows the user's
     * format. A missing part becomes a placeholder, and the minutes placeholder carries its own
     * colon because nothing is inserted between the two parts.
     */
    private String getDisplayableTime (RequestContext reqCtx,DateTime dt,String timeFormat) {
        String hoursString = UWCUtils.getDisplayableHours(reqCtx,dt,timeFormat);
        String minutesString = UWCUtils.getDisplayableMinutes(reqCtx,dt,"24");
        hoursString = (null == hoursString) ? "??" : hoursString ;
        minutesString = (null == minutesString) ? ":??" : minutesString ;
        return hoursString + minutesString;
    }
}
