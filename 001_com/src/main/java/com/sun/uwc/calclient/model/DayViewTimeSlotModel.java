/*
 * Builds one row per time slot of a day view, stepping from a start time to an end time by a fixed
 * interval. Callers set the start, end, interval, request context and optionally the time format.
 * Then execute or retrieve fills each row with the localized start label, an AM/PM label in
 * 12-hour mode, and ISO start and end strings. Every slot's start and end are also kept in two
 * parallel arrays indexed by slot number, which grow together.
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
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.util.Calendar;
import java.util.logging.Logger;

public class DayViewTimeSlotModel extends DefaultModel implements 
	RetrievingModel, RequestParticipant {

	/**
	 * Added as hours then minutes on each step; it must be set before retrieve, which reads it on
	 * every slot.
	 */
	private Duration interval=null;
	private DateTime start; 
	private DateTime end;
	/**
	 * Only the exact value "12" selects the 12-hour pattern and the AM/PM field; any other
	 * non-null value uses the 24-hour pattern, and null becomes "12" in retrieve.
	 */
	private String usersTimeFormatPref = null;
    private RequestContext _reqCtx = null;
	
	public static final String FIELD_TIMESLOT_HOURMINUTES = "timeslot";
    public static final String FIELD_TIMESLOT_START= "timeslotstart";
    public static final String FIELD_TIMESLOT_END= "timeslotend";
    public static final String FIELD_TIMESLOT_AMPM= "ampm";
    /**
     * Initially sized for 48 slots, e.g. 24 hours at 30 minutes, and doubled when a retrieve needs
     * more.
     */
    private DateTime[] startslot = new DateTime[48];
    private DateTime[] endslot = new DateTime[48];

    private static Logger _modelLogger = null;
    private static final String CLASS_NAME = "DayViewTimeSlotModel";

    static {
        // get the common model Logger
        _modelLogger =
            UWCLogger.getLogger( "uwc.common.model" );
	}

    public DayViewTimeSlotModel() {
		super();
	}

	public DayViewTimeSlotModel(String s) {
		super(s);
	}

        public void setRequestContext(RequestContext reqCtx) {
            _reqCtx = reqCtx;
        }

        /**
         * Stores a copy, so stepping inside retrieve never moves the caller's object.
         */
        public void setStartTime(DateTime start) {
        this.start = (DateTime)start.clone();
	}

	public void setEndTime(DateTime end) {
        this.end = (DateTime)end.clone();
	}
	
	public void setDuration(Duration interval) {
		this.interval=interval;
	}
		public void setTimeFormat(String usersTimeFormatPref) {
			 this.usersTimeFormatPref = usersTimeFormatPref;
		}

        /**
         * A null context counts as a retrieve; any other operation name does nothing and returns
         * null.
         */
        public Object execute (ModelExecutionContext context)
                throws ModelControlException {

            Object ret = null;
            String operationName = null;

            if (context != null)
                operationName = context.getOperationName();
            else {
                operationName = "retrieve";
            }

            ret = null;
            if (operationName.equals("retrieve")) {
                ret = retrieve(context);
                return ret;
            }

            return ret;
        }

        public Object retrieve (ModelExecutionContext context)
                throws ModelControlException {
            boolean finished = true;
            // d is the stored start itself, so the loop leaves start equal to end; call
            // setStartTime again before another retrieve is expected to give the same rows.
            DateTime d = this.start;
            int slotIndex = 0 ;
            String localizedStartTimeString = null;

            if(usersTimeFormatPref == null)
                usersTimeFormatPref = "12";

            // one row per slot until the end time is reached
            while(true == finished) {
                appendRow();
                // Both arrays are grown at once so they keep the same length; for example
                // 15-minute slots over a day need 96 entries, and the grow at index 48 makes room
                // for them.
                if (slotIndex == startslot.length) {
                    startslot = grow(startslot);
                    endslot = grow(endslot);
                }
                startslot[slotIndex] = (DateTime)d.clone();
                if (usersTimeFormatPref.equals("12")) {
                    // get the localized start time and append in the required pattern.
                    localizedStartTimeString = UWCUtils.getLocaleTimePerPattern(_reqCtx,d,"uwc-calclient-12hr-timeslot-startPattern",3);
                } else {
                    // get the localized start time and append in the required pattern.
                    localizedStartTimeString = UWCUtils.getLocaleTimePerPattern(_reqCtx,d,"uwc-calclient-24hr-timeslot-startPattern",3);
                }
                
                // set the ampm display string
                if (usersTimeFormatPref.equals("12")) {
                    int hours = d.get(Calendar.AM_PM);
                    if (hours == Calendar.AM) {
                        setValue(DayViewTimeSlotModel.FIELD_TIMESLOT_AMPM,UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-common-am"));
                    } else {
                        setValue(DayViewTimeSlotModel.FIELD_TIMESLOT_AMPM,UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-common-pm"));
                    }
                }

                // set the string value
                setValue(DayViewTimeSlotModel.FIELD_TIMESLOT_HOURMINUTES, localizedStartTimeString);
                setValue(DayViewTimeSlotModel.FIELD_TIMESLOT_START,d.toISOString());
                // Example: start 08:00, end 10:00 and an interval of 0 hours 30 minutes give rows
                // starting 08:00, 08:30, 09:00 and 09:30, and the last end slot is 10:00.
                d.add(Calendar.HOUR,interval.getHours());
                d.add(Calendar.MINUTE,interval.getMinutes());
                setValue(DayViewTimeSlotModel.FIELD_TIMESLOT_END,d.toISOString());
                endslot[slotIndex] = (DateTime) d.clone();
                slotIndex++;
                // The loop stops only when a stepped time equals end exactly, so end must lie a
                // whole number of intervals after start.
                if(d.equals(end))
                    finished = false;
            }
            // Rewinds the cursor so the view walks the rows from the first one.
            beforeFirst();
            return null;
        }

        private static DateTime[] grow(DateTime[] a) {
            DateTime[] b = new DateTime[a.length * 2];
            System.arraycopy(a, 0, b, 0, a.length);
            return b;
        }
}
