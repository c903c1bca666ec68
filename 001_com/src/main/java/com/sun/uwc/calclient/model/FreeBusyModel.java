/*
 * Builds a free/busy grid for a set of calendars: callers add calendar ids and set a time window
 * and slot length, execute runs the shared CalendarBaseModel fetch, and retrieve turns the result
 * into one model row per calendar. execute fills a missing start or end from this model's own
 * date, time and duration field values, pushes them into the base model, then maps each calid to
 * its FreeBusy array or null and fills calid-to-name entries when none were supplied. retrieve
 * writes each row as a display-name field plus one key per time slot, named by the slot's ISO
 * string and valued BUSY or NO_INFO. execute must run before retrieve, because writeRecord clones
 * start and end, and retrieve sets both back to null so the next execute derives them again.
 */
package com.sun.uwc.calclient.model;

import com.meltatra.jato.RequestContext;
import com.sun.uwc.common.UWCException;
import com.meltatra.jato.RequestParticipant;
import com.meltatra.jato.model.DefaultModel;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.ModelExecutionContext;
import com.meltatra.jato.model.RetrievingModel;
import com.sun.comclient.calendar.CalendarComponentException;
import com.sun.comclient.calendar.CalendarException;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.FreeBusy;
import com.sun.comclient.calendar.OperationNotSupportedException;
import com.sun.comclient.calendar.PropertiesException;
import com.sun.comclient.calendar.socs.SOCSCalendar;
import com.sun.comclient.calendar.socs.SOCSFreeBusy;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.model.UWCModelControlException;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This model gets the free-busy information for calendars
 */
public final class FreeBusyModel extends DefaultModel implements RequestParticipant, RetrievingModel {
    
    /**
     * Model field keys; each row's value map also holds one key per time slot, named by that
     * slot's ISO string, so these names share that map with the slot keys.
     */
    public static final String FIELD_NAME_TO_DISPLAY = "calNameToDisplay";
    
    // Fields for start date/time.
    public static final String FIELD_START_DATE_DAY = "startday";
    /**
     * Read by constructStartTime as text; the month is 1-based and becomes the 0-based Calendar
     * month there, and a start date is only built when day, month and year are all present.
     */
    public static final String FIELD_START_DATE_MONTH = "startmonth";
    public static final String FIELD_START_DATE_YEAR = "startyear";
    /**
     * Read back by constructStartTime, defaulting to 0 when absent, and written by
     * setStartTimeFields at the end of retrieve from the start time.
     */
    public static final String FIELD_START_TIME_HOURS = "starthour";
    public static final String FIELD_START_TIME_MINUTES = "startminutes";
    
    // durationHours = UWCConstants.durationHoursValues[number of hours]
    public static final String FIELD_DURATION_HOURS = "durationHours";
    // durationMinutes = UWCConstants.durationMinutesValues[number of minutes / 5]
    public static final String FIELD_DURATION_MINUTES = "durationMinutes";
    
    // Request Context
    private RequestContext _reqCtx = null;
    /**
     * Shared base model that does the actual fetch; setStartTime, setEndTime, setAnonymous,
     * clearAllCalids and addCalidList forward to it as well as updating this model's own copies.
     */
    private CalendarBaseModel calendarBaseModelObject = null;
    
    /**
     * Built by execute and read by retrieve: calid to FreeBusy[] or to null when no interval data
     * was found; if the whole map is null, retrieve writes NO_INFO rows for every calid and mail
     * id.
     */
    private HashMap calidswithFBInfo = null;
    /**
     * Local copy of every calid added, in order and with duplicates kept; it drives display-name
     * filling and the null entries for calendars missing from the fetch.
     */
    private ArrayList calids = null;
    /**
     * Only read here: execute accepts it as a non-empty id source and writeAllRecordsWithNoInfo
     * writes one NO_INFO row per entry under its raw value.
     */
    private ArrayList mailids = null;
    // CalId-DisplayName Mappings
    private Hashtable calIdsWithNames = null;
    
    private static Logger _fbModelLogger = null;
    private static final String CLASS_NAME = "FreeBusyModel";
    /**
     * The time window; execute fills either one when null, writeRecord needs both, and retrieve
     * resets both to null.
     */
    private DateTime start = null;
    private DateTime end = null;
    /**
     * Slot length stepped through in writeRecord; when null, writeRecord uses PT30M, so a window
     * of 09:00 to 10:00 gives slots 09:00, 09:30 and 10:00.
     */
    private Duration splitHour = null;
    private Duration duration = null;
    private TimeZone timezone = null;
    /**
     * Set to "12" by setStartTimeFields on first use when unset, and that default then stays in
     * the field.
     */
    private String usersTimeFormatPref = null;
    private boolean anonymous = false;
    
    static {
        _fbModelLogger = UWCLogger.getLogger("uwc.calclient.model");
    }
    
    /** Creates new FreeBusyModel without a name */
    public FreeBusyModel() {
        _fbModelLogger.entering(CLASS_NAME,"FreeBusyModel()");
        // The request context field is still null here, and getCalendarBaseModel caches its
        // result, so a later setRequestContext does not change which base model is used.
        getCalendarBaseModel();
        _fbModelLogger.exiting(CLASS_NAME,"FreeBusyModel()");
    }
    
    /** Creates new FreeBusyModel with a name */
    public FreeBusyModel(String name) {
        super(name);
        _fbModelLogger.entering(CLASS_NAME,"FreeBusyModel(name)");
        getCalendarBaseModel();
        _fbModelLogger.exiting(CLASS_NAME,"FreeBusyModel(name)");
    }
    
    
    public void setStartTime(DateTime startP) {
        _fbModelLogger.entering(CLASS_NAME,"setStartTime()");
        // The local copy is what execute tests for null before deriving a start from the model
        // fields.
        calendarBaseModelObject.setStartTime(startP);
        start = startP;
        _fbModelLogger.exiting(CLASS_NAME,"setStartTime()");
    }
    
    public void setDuration(Duration durationP) {
        _fbModelLogger.entering(CLASS_NAME,"setDuration()");
        // Only feeds the duration fields in setFBDurationFields; the end time is derived from
        // those fields, not from this value.
        duration = durationP;
        _fbModelLogger.entering(CLASS_NAME,"setDuration()");
    }
    
    public void setTimeFormat(String timeFormatP) {
        _fbModelLogger.entering(CLASS_NAME,"setTimeFormat()");
        // Passed to UWCUtils when setStartTimeFields formats the start hour and minutes.
        usersTimeFormatPref = timeFormatP;
        _fbModelLogger.entering(CLASS_NAME,"setTimeFormat()");
    }
    
    
    
    public void setEndTime(DateTime endP) {
        _fbModelLogger.entering(CLASS_NAME,"setEndTime()");
        // As with start, execute derives an end only while this local copy is null.
        calendarBaseModelObject.setEndTime(endP);
        end = endP;
        _fbModelLogger.exiting(CLASS_NAME,"setEndTime()");
    }
    
    public void setAnonymous(boolean isAnonymousP) {
        _fbModelLogger.entering(CLASS_NAME,"setAnonymous()");
        // Kept locally and forwarded to the base model, which is where it has effect.
        calendarBaseModelObject.setAnonymous(isAnonymousP);
        anonymous = isAnonymousP;
        _fbModelLogger.exiting(CLASS_NAME,"setAnonymous()");
    }
    
    /**
     * SplitHour described in terms of Duration.
     * For example, PT30M for half an hour, which is also the default.
     */
    public void setInterval(Duration durationP) {
        _fbModelLogger.entering(CLASS_NAME,"setInterval()");
        // Stored only; writeRecord reads it for each row it writes, so changing it between execute
        // and retrieve changes the slot grid.
        splitHour = durationP;
        _fbModelLogger.exiting(CLASS_NAME,"setInterval()");
    }
    
    public void setTimeZone(TimeZone timezoneP) {
        _fbModelLogger.entering(CLASS_NAME,"setTimeZone()");
        // Used only when constructStartTime builds a start from the date fields; a start set
        // through setStartTime keeps its own zone.
        timezone = timezoneP;
        _fbModelLogger.exiting(CLASS_NAME,"setTimeZone()");
    }
    
    public void setFetchBusyOnly() {
        _fbModelLogger.entering(CLASS_NAME,"setFetchBusyOnly()");
        // Stub...
        _fbModelLogger.exiting(CLASS_NAME,"setFetchBusyOnly()");
    }
    
    public void clearAllCalids() {
        _fbModelLogger.entering(CLASS_NAME,"clearAllCalids()");
        
        // The display-name map and the calid-to-FB map are not cleared, so names from an earlier
        // execute stay, and execute will not refill them while the map is non-empty.
        calendarBaseModelObject.removeAllCalids();
        if(calids != null) {
            calids.clear();
        }
        _fbModelLogger.exiting(CLASS_NAME,"clearAllCalids()");
    }
    
    // Append to previous list of calids
    public void addCalidList(ArrayList newcalids) {
        _fbModelLogger.entering(CLASS_NAME,"addCalidList()");
        // A null or empty list changes nothing; otherwise the ids go to the base model and are
        // appended to the local list, duplicates included.
        if((newcalids != null) && (newcalids.size() > 0)) {
            calendarBaseModelObject.addCalid(newcalids);
            if(calids == null) {
                calids = new ArrayList();
            }
            calids.addAll(newcalids);
        }
        _fbModelLogger.exiting(CLASS_NAME,"addCalidList()");
    }
    
    public void setCalIdsWithDisplayName(Hashtable calidsNames) {
        _fbModelLogger.entering(CLASS_NAME,"setCalIdsWithDisplayName()");
        // The table is kept by reference; if it is empty when execute runs, execute puts the
        // derived names into this same table.
        calIdsWithNames = calidsNames;
        _fbModelLogger.exiting(CLASS_NAME,"setCalIdsWithDisplayName()");
    }
    
    /**
     * This model executes the calendar base model to
     * get the Free/Busy information for a bunch of calendars, as specified
     * by the calids added.
     */
    public Object execute(final ModelExecutionContext ctx)
    throws ModelControlException {
        _fbModelLogger.entering(CLASS_NAME,"execute()");
        
        String opName = null;
        Object results = null;
        CalendarExecutionModelContext mctx = null;
        // Without a context the operation defaults to the free/busy fetch, and results stays null
        // either way.
        if(ctx != null) {
            opName = ctx.getOperationName();
            results = null;
        } else {
            opName = CalendarExecutionModelContext.FETCH_FREEBUSY_CONTEXT;
        }
        
        // At least one id source must be non-empty, otherwise CALIDSLIST_EMPTY is thrown at the
        // end.
        if(((calids != null) && (calids.isEmpty() == false)) || ((mailids != null) && (mailids.isEmpty() == false))) {
            if(start == null) {
                // Falls back to midnight of the DateTime created here when the date fields are
                // incomplete; setStartTime then pushes the value to the base model.
                start = constructStartTime();
                if( start == null ) {
                    start = new DateTime();
                    start.setTime(0,0,0);
                }
                setStartTime(start);
                if(_fbModelLogger.isLoggable(Level.INFO)) {
                    _fbModelLogger.info("Start Time: " + start.toISOString());
                }
            }
            if(end == null) {
                // constructEndTime works from start, so start must be settled first; the fallback
                // is the same day at 23:59:59.
                end = constructEndTime();
                if( end == null ) {
                    end = (DateTime)start.clone();
                    end.setTime(23,59,59);
                }
                setEndTime(end);
                if(_fbModelLogger.isLoggable(Level.INFO)) {
                    _fbModelLogger.info("End Time: " + end.toISOString());
                }
            }
            mctx = new CalendarExecutionModelContext(opName);
            try {
                // The base model is executed only after both window ends have been pushed to it by
                // setStartTime and setEndTime.
                calendarBaseModelObject.execute(mctx);
            } catch(ModelControlException ex) {
                // Any ModelControlException from the base model is rethrown under the UWC subtype.
                throw (UWCModelControlException)ex;
            }
            ArrayList freeBusyList = calendarBaseModelObject.getFreeBusy();
            ArrayList freeBusyCalIds = calendarBaseModelObject.getFreeBusyCalids();
            HashMap calendarMap = calendarBaseModelObject.getCalendars();
            
            // Uses the list overload, which pairs the i-th FreeBusy component with the i-th
            // returned calid.
            calidswithFBInfo = associateCalIdFBInfo(freeBusyList,freeBusyCalIds);
            
            /*
             *  DisplayName gathered here if no calid-name mappings were set.
             */
            if((calIdsWithNames == null) || (calIdsWithNames.size() <= 0)) {
                // Names are derived only when the caller supplied none; an existing non-empty
                // table is left as is.
                UWCCalendar calendar = null;
                String name = null;
                String calid = null;
                if(calIdsWithNames == null) {
                    calIdsWithNames = new Hashtable();
                }
                for(int i=0;i < calids.size(); i++) {
                    calendar = null;
                    name = null;
                    calid = null;
                    calid = (String)calids.get(i);
                    // The calendar map returned by the base model is keyed by calid; a calid with
                    // no calendar or whose name lookup throws gets a null name, and UWCUtils
                    // builds the display value from the calid and that name.
                    calendar = (UWCCalendar) calendarMap.get(calid);
                    if (calendar != null) {
                        try {
                            name = calendar.getCalendar().getDisplayName();
                        } catch (CalendarException err) {
                            name = null;
                        } catch (OperationNotSupportedException err) {
                            name = null;
                        }
                    } else {
                        name = null;
                    }
                    if(_fbModelLogger.isLoggable(Level.INFO)) {
                        _fbModelLogger.info(name);
                        _fbModelLogger.info(calid);
                        _fbModelLogger.info(UWCUtils.getCalendarNameToDisplay(calid, name));
                    }
                    calIdsWithNames.put(calid,UWCUtils.getCalendarNameToDisplay(calid, name));
                }
            }
            _fbModelLogger.exiting(CLASS_NAME,"execute()");
            // Success always returns null; the data is left in calidswithFBInfo and
            // calIdsWithNames for retrieve.
            return results;
        } else {
            throw new UWCModelControlException(UWCException.CALIDSLIST_EMPTY);
        }
    }
    
    public Object retrieve(final ModelExecutionContext ctx)
    throws ModelControlException {
        _fbModelLogger.entering(CLASS_NAME,"retrieve()");
        Object results = null;
        String[] calendarkeys = null;
        String calendarname;
        FreeBusy[] fblist = null;
        ArrayList bstart = null;
        ArrayList bend = null;
        ArrayList ustart = null;
        ArrayList uend = null;
        
        // Rows are rebuilt from scratch on every retrieve from the state execute left.
        clear();
        if(calidswithFBInfo != null) {
            Set keys = calidswithFBInfo.keySet();
            if(keys != null) {
                // Keys come from a HashMap, so rows appear in hash order rather than the order
                // calids were added.
                calendarkeys = UWCUtils.getStringArray(keys.toArray());
            }
            
            if((calendarkeys != null) && (calendarkeys.length > 0)) {
                for(int i=0;i < calendarkeys.length; i++) {
                    calendarname = calendarkeys[i];
                    // The display name becomes the row's name field; the raw calid is still used
                    // to look up the intervals.
                    calendarname = getCalNameToDisplay(calendarname);
                    fblist = (FreeBusy[]) calidswithFBInfo.get(calendarkeys[i]);
                    if(fblist != null) {
                        if(_fbModelLogger.isLoggable(Level.INFO)) {
                            _fbModelLogger.info("FB Info obtained for calendar: "+ calendarname);
                        }
                        bstart = new ArrayList();
                        bend = new ArrayList();
                        ustart = new ArrayList();
                        uend = new ArrayList();
                        for(int j = 0; j < fblist.length; j++) {
                            if(_fbModelLogger.isLoggable(Level.INFO)) {
                                _fbModelLogger.info("FB-Type instance: " + fblist[j].toString());
                            }
                            // Intervals typed BUSY, compared without case, go to the busy lists;
                            // every other type goes to the second pair, which writeRecord receives
                            // but does not read.
                            if(fblist[j].getFBtype().equalsIgnoreCase("BUSY")) {
                                if(_fbModelLogger.isLoggable(Level.INFO)) {
                                    _fbModelLogger.info("FB-Type BUSY instance START: " + (fblist[j].getStart()).toISOString());
                                }
                                bstart.add(fblist[j].getStart());
                                if(_fbModelLogger.isLoggable(Level.INFO)) {
                                    _fbModelLogger.info("FB-Type BUSY instance END: " + (fblist[j].getEnd()).toISOString());
                                }
                                bend.add(fblist[j].getEnd());
                            } else {
                                ustart.add(fblist[j].getStart());
                                uend.add(fblist[j].getEnd());
                            }
                        }
                        // Row with interval data; a null array instead gives a row where every
                        // slot is NO_INFO.
                        writeRecord(calendarname,bstart,bend,ustart,uend,true);
                    } else {
                        // no FB info for this calendar
                        writeRecord(calendarname,null,null,null,null,false);
                    }
                }
            }
        } else {
            if(_fbModelLogger.isLoggable(Level.INFO)) {
                _fbModelLogger.info("No FB information at all for any of calids or e-mail ids");
            }
            // Without a map, one row is written per calid and per mail id so each requested
            // calendar still shows up.
            writeAllRecordsWithNoInfo();
        }
        
        if(_fbModelLogger.isLoggable(Level.INFO)) {
            _fbModelLogger.info("Num of rows - before beforeFirst(): " + getNumRows());
        }
        // These setValue calls write to the current row, which is the last row appended above.
        setStartDateFields();
        setStartTimeFields();
        setFBDurationFields();
        beforeFirst();
        // Cleared so the next execute derives the window again from the model fields.
        start = null;
        end = null;
        if(_fbModelLogger.isLoggable(Level.INFO)) {
            dumpRecordValues();
        }
        // dumpRecordValues moves the row index, so the cursor is reset again before the model is
        // handed back.
        beforeFirst();
        _fbModelLogger.exiting(CLASS_NAME,"retrieve()");
        return results;
    }
    
    
    private void writeAllRecordsWithNoInfo() {
        _fbModelLogger.entering(CLASS_NAME,"writeAllRecordsWithNoInfo()");
        
        String calname = null;
        if((calids != null) && (calids.size() > 0)) {
            for(int i = 0; i < calids.size(); i++) {
                // Calids are shown by display name, while mail ids are written under their raw
                // value.
                calname = getCalNameToDisplay((String)calids.get(i));
                writeRecord(calname,null,null,null,null,false);
            }
        }
        
        if((mailids != null) && (mailids.size() > 0)) {
            for(int i = 0; i < mailids.size(); i++) {
                calname = (String)mailids.get(i);
                writeRecord(calname,null,null,null,null,false);
            }
        }
        _fbModelLogger.exiting(CLASS_NAME,"writeAllRecordsWithNoInfo()");
    }
    
    private void writeRecord(String calname, ArrayList bstart, ArrayList bend, ArrayList ustart, ArrayList uend, boolean associatedFBInfo) {
        _fbModelLogger.entering(CLASS_NAME,"writeRecord()");
        // Both window ends are cloned because the slot loop advances slotTime in place; start and
        // end must already be set by execute.
        DateTime slotTime = (DateTime)start.clone();
        DateTime endTime = (DateTime)end.clone();
        Duration splittime = null;
        splittime = splitHour;
        // No interval set means 30-minute slots.
        if (splittime == null) {
            try {
                splittime = new Duration("PT30M");
            } catch (PropertiesException ex) {
                splittime = new Duration();
            }
        }
        // Each call adds exactly one row; the setValue calls below fill that row.
        appendRow();
        if(_fbModelLogger.isLoggable(Level.INFO)) {
            _fbModelLogger.info("Writing record for calendar: " + calname);
        }
        setValue(FIELD_NAME_TO_DISPLAY, calname);
        if(!associatedFBInfo) {
            // Marks every slot from start up to, but not including, end; with start 09:00, end
            // 10:00 and 30 minutes this writes 09:00 and 09:30.
            while( (slotTime.equals(endTime)) == false && slotTime.after(endTime) == false ) {
                setValue(slotTime.toISOString(), "NO_INFO");
                slotTime.add(splittime);
            }
            // The end instant itself gets a slot only when the stepping lands exactly on it, as
            // 10:00 does in the example above; a 23:59:59 end is never hit by 30-minute steps.
            if(slotTime.equals(endTime) == true) {
                setValue(slotTime.toISOString(), "NO_INFO");
            }
        }
        if(associatedFBInfo) {
            DateTime copySlotTime = (DateTime)slotTime.clone();
            
            // With no busy intervals the row holds only its name; slots that are not busy get no
            // key at all in this row.
            if((bstart != null) && (bstart.size() > 0)) {
                DateTime origStart = (DateTime)slotTime.clone();
                // Millisecond-free copy of the window start, used to catch busy periods that began
                // before the window or exactly at it.
                origStart.set(Calendar.MILLISECOND,0);
                // Each slot is checked against every busy interval, so one interval is written
                // again at each slot it overlaps; the values are the same, so repeats are
                // harmless.
                while( (slotTime.equals(endTime)) == false && slotTime.after(endTime) == false ) {
                    // Write the rest of the records from this slot, and then move to the next slot.
                    for(int i = 0; i < bstart.size(); i++) {
                        DateTime currSlotTime = (DateTime)slotTime.clone();
                        DateTime busyStartTime = (DateTime)bstart.get(i);
                        DateTime busyEndTime = (DateTime)bend.get(i);
                        int writtenSlots = 0;
                        // Milliseconds are zeroed on the list's own DateTime objects, not copies,
                        // so before and equals compare whole seconds.
                        busyStartTime.set(Calendar.MILLISECOND,0);
                        busyEndTime.set(Calendar.MILLISECOND,0);
                        currSlotTime.set(Calendar.MILLISECOND,0);
                        
                        // End of the current slot; currSlotIntervalTmp steps on from here to count
                        // how many slots the busy period covers.
                        DateTime currSlotInterval = (DateTime)currSlotTime.clone();
                        currSlotInterval.add(splittime);
                        DateTime currSlotIntervalTmp = (DateTime)currSlotInterval.clone(); //Tmp copy for calculations
                        
                        
                        if(_fbModelLogger.isLoggable(Level.INFO)) {
                            _fbModelLogger.info("Original Start time: " + origStart.toISOString());
                            _fbModelLogger.info("Current Busy Slottime: " + currSlotTime.toISOString());
                            _fbModelLogger.info("Busy Start: " + busyStartTime.toISOString());
                            _fbModelLogger.info("Busy End: " + busyEndTime.toISOString());
                        }
                        boolean busyAtTheMoment = false;
                        boolean busyAtTheNextSlot = false;
                        // busy period began before the original start
                        if((busyStartTime.before(origStart)) && (origStart.before(currSlotTime) == false)) {
                            if(_fbModelLogger.isLoggable(Level.INFO)) {
                                _fbModelLogger.info("BusyStartTime is before orig start time");
                            }
                            // Only the first slot can match, since it requires the slot not to be
                            // after the window start. Example: start 09:00, 30-minute slots, busy
                            // 08:00 to 10:00: the temporary end goes 09:30 to 10:00 for one step,
                            // the check below adds one, and 09:00 and 09:30 are written BUSY.
                            if(busyEndTime.before(origStart) == false) {
                                int nSkipSlots = 0;
                                busyAtTheMoment = true;
                                busyAtTheNextSlot = false;
                                //========================
                                // check how long it is 'busy' for...
                                // keep adding splittime to currSlotIntervalTmp until > busyEndTime
                                //========================
                                while(currSlotIntervalTmp.before(busyEndTime) ) {
                                    nSkipSlots++;
                                    currSlotIntervalTmp.add(splittime);
                                } // if currSlotIntervalTmp >= busyEndTime
                                // then busyEndTime in current slot.
                                if(busyEndTime.after(currSlotIntervalTmp) == false) {
                                    // After the loop the temporary end is never before
                                    // busyEndTime, so this test always passes and the count is at
                                    // least one.
                                    nSkipSlots++;
                                }
                                // A zero count still marks the current slot BUSY. The count above
                                // is at least one, so this path is only a fallback.
                                if(nSkipSlots > 0) {
                                    if(_fbModelLogger.isLoggable(Level.INFO)) {
                                        _fbModelLogger.info("Number of Slots to write BUSY: " + nSkipSlots);
                                    }
                                    for(int k=0; k < nSkipSlots; k++) {
                                        if(_fbModelLogger.isLoggable(Level.INFO)) {
                                            _fbModelLogger.info("Writing: " + currSlotTime.toISOString() + " BUSY");
                                        }
                                        writtenSlots++;
                                        setValue(currSlotTime.toISOString(), "BUSY");
                                        currSlotTime.add(splittime);
                                    }
                                } else {
                                    if(_fbModelLogger.isLoggable(Level.INFO)) {
                                        _fbModelLogger.info("Number of Slots to write BUSY: " + nSkipSlots);
                                    }
                                    writtenSlots++;
                                    setValue(currSlotTime.toISOString(), "BUSY");
                                    currSlotTime.add(splittime);
                                }
                            }
                        }
                        // Handles busy periods that start in the current slot, from its start up
                        // to and including its end.
                        if( busyStartTime.before(currSlotTime) == false ) {
                            if(_fbModelLogger.isLoggable(Level.INFO)) {
                                _fbModelLogger.info("Interval End Time: " + currSlotInterval.toISOString());
                            }
                            if(busyStartTime.after(currSlotInterval) == false ) {
                                // Do calculations...
                                //========================
                                // check how long it is 'busy' for...
                                // keep adding splittime to currSlotIntervalTmp until > busyEndTime
                                //========================
                                int nSkipSlots = 0;
                                // Counts steps until the temporary end reaches busyEndTime; a
                                // period ending within the current slot counts zero here.
                                while(currSlotIntervalTmp.before(busyEndTime)) {
                                    nSkipSlots++;
                                    currSlotIntervalTmp.add(splittime);
                                }
                                // A period starting exactly on the slot makes the current slot the
                                // first to be written without advancing.
                                if(currSlotTime.equals(busyStartTime) == true) {
                                    busyAtTheMoment = true;
                                    if(_fbModelLogger.isLoggable(Level.INFO)) {
                                        _fbModelLogger.info("BUSY-START: " + busyStartTime.toISOString() + " CURR-SLOT: " + currSlotTime.toISOString());
                                        _fbModelLogger.info(" Slots to write BUSY: " + nSkipSlots);
                                    }
                                } else {
                                    busyAtTheMoment = false;
                                }
                                // A start strictly inside the slot adds one slot for the partial
                                // slot; a start exactly on the slot adds one only when it is also
                                // the window start, as the loop count already covers the rest.
                                // Example: busy 09:10 to 09:50 at slot 09:00 counts 1, adds 1, and
                                // writes 09:00 and 09:30.
                                if(busyStartTime.before(currSlotInterval)) {
                                    busyAtTheNextSlot = true;
                                    if(busyAtTheMoment == false) {
                                        if(_fbModelLogger.isLoggable(Level.INFO)) {
                                            _fbModelLogger.info("BUSY-START: " + busyStartTime.toISOString() + " CURR-SLOT: " + currSlotTime.toISOString());
                                        }
                                        nSkipSlots++;
                                        if(_fbModelLogger.isLoggable(Level.INFO)) {
                                            _fbModelLogger.info(" NEW-Slots to write BUSY: " + nSkipSlots);
                                        }
                                    } else {
                                        if(busyStartTime.equals(origStart)) {
                                            // busy period starts at the original start
                                            if(_fbModelLogger.isLoggable(Level.INFO)) {
                                                _fbModelLogger.info("BUSY-START == ORIG");
                                            }
                                            nSkipSlots++;
                                        }
                                    }
                                } else {
                                    // A start exactly at the slot end is left to the write loop,
                                    // which advances first and so writes the next slot.
                                    busyAtTheNextSlot = false;
                                }
                                if(nSkipSlots > 0) {
                                    
                                    if(_fbModelLogger.isLoggable(Level.INFO)) {
                                        _fbModelLogger.info("Number of Slots to write BUSY: " + nSkipSlots);
                                    }
                                    // When either flag is set, the first pass writes the current
                                    // slot in place and clears the flags; every later pass
                                    // advances one slot and then writes it.
                                    for(int k=0; k < nSkipSlots; k++ ) {
                                        // Write the current slot first, then move on slot by slot
                                        if((busyAtTheMoment != false) || (busyAtTheNextSlot != false)) {
                                            writtenSlots++;
                                            busyAtTheMoment = false;
                                            busyAtTheNextSlot = false;
                                        } else {
                                            currSlotTime.add(splittime);
                                        }
                                        if(_fbModelLogger.isLoggable(Level.INFO)) {
                                            _fbModelLogger.info("Writing: " + currSlotTime.toISOString() + " BUSY");
                                        }
                                        setValue(currSlotTime.toISOString(), "BUSY");
                                    } // for nSkipSlots
                                } else {
                                    // A zero count still writes one slot: the current one when a
                                    // flag is set, otherwise the next one. Example: busy 09:30 to
                                    // 10:00 at slot 09:30 writes only 09:30.
                                    if( (busyAtTheMoment == false) && (busyAtTheNextSlot == false) ) {
                                        currSlotTime.add(splittime);
                                    }
                                    writtenSlots++;
                                    if(_fbModelLogger.isLoggable(Level.INFO)) {
                                        _fbModelLogger.info("SAI-Writing: " + currSlotTime.toISOString() + " BUSY");
                                    }
                                    setValue(currSlotTime.toISOString(), "BUSY");
                                }
                            }
                        }
                    }
                    // The outer loop advances by one slot regardless of how far the write loops
                    // moved their own copies.
                    slotTime.add(splittime);
                }
            }
        }
        _fbModelLogger.exiting(CLASS_NAME,"writeRecord()");
    }
    
    /**
     * A null calid gives null; with no name map the result is also null, while a map missing the
     * calid gives the calid itself.
     */
    private String getCalNameToDisplay(String calid) {
        _fbModelLogger.entering(CLASS_NAME,"getCalNameToDisplay()");
        String name = null;
        if(calid == null) {
            _fbModelLogger.exiting(CLASS_NAME,"getCalNameToDisplay()");
            return null;
        }
        if(calIdsWithNames != null) {
            name = (String)calIdsWithNames.get(calid);
            if(name == null) {
                name = calid;
            }
        }
        _fbModelLogger.exiting(CLASS_NAME,"getCalNameToDisplay()");
        return name;
    }
    
    /**
     * The base model is fetched once and cached; later calls return the cached one without
     * consulting the request context.
     */
    private CalendarBaseModel getCalendarBaseModel() {
        _fbModelLogger.entering(CLASS_NAME,"getCalendarBaseModel()");
        if(calendarBaseModelObject != null) {
            return calendarBaseModelObject;
        }
        calendarBaseModelObject = UWCUserHelper.getCalendarBaseModel(_reqCtx);
        _fbModelLogger.exiting(CLASS_NAME,"getCalendarBaseModel()");
        return calendarBaseModelObject;
    }
    
    /**
     * Pairs components and ids by position, so fblist must not be longer than calids and both must
     * be in the same order; a component that throws gives a null array.
     */
    private HashMap associateCalIdFBInfo(ArrayList fblist, ArrayList calids) {
        SOCSFreeBusy fb = null;
        FreeBusy[] fbinterval = null;
        HashMap mapping = new HashMap();
        String calidvalue = null;
        _fbModelLogger.entering(CLASS_NAME, "associateCalIdFBInfo()");
        
        if((fblist == null) || (calids == null)) {
            return null;
        }
        
        for(int i = 0; i < fblist.size(); i++) {
            calidvalue = null;
            fb = (SOCSFreeBusy)fblist.get(i);
            try {
                fbinterval = fb.getFreeBusy();
            } catch (CalendarComponentException ex) {
                fbinterval = null;
            } catch (OperationNotSupportedException ex) {
                fbinterval = null;
            }
            calidvalue = (String)calids.get(i);
            mapping.put(calidvalue, fbinterval);
        }
        
        // Every locally added calid absent from the returned ids is mapped to null, so retrieve
        // still writes a NO_INFO row for it.
        if((this.calids != null) && (this.calids.size() > 0)) {
            for(int i = 0; i < this.calids.size(); i++) {
                calidvalue = (String)this.calids.get(i);
                boolean found = false;
                for(int j = 0; j < calids.size(); j++) {
                    String gotcalidvalue = (String)calids.get(j);
                    if(gotcalidvalue.equals(calidvalue)) {
                        found = true;
                        break;
                    }
                }
                if(found == false) {
                    // This 'incomplete' set of FB Info occurs if no FB information
                    // is available for that calendar
                    mapping.put(calidvalue,null);
                }
            }
        }
        return mapping;
    }
    
    /**
     * Matches components to calids by content rather than position; an empty local calid list
     * gives null, which retrieve treats as no data for anything.
     */
    private HashMap associateCalIdFBInfo(ArrayList fblist, HashMap calendarMap) {
        SOCSFreeBusy fb = null;
        SOCSCalendar socsCal = null;
        FreeBusy[] fbinterval = null;
        UWCCalendar cal = null;
        String mailid = null;
        HashMap mapping = new HashMap();
        String startSkipText = "mailto:";
        boolean found = false;
        String calidvalue = null;
        
        if(fblist == null) {
            return null;
        }
        
        if((this.calids != null) && (this.calids.size() > 0)) {
            for(int i = 0; i < this.calids.size(); i++) {
                found = false;
                calidvalue = (String)this.calids.get(i);
                if(_fbModelLogger.isLoggable(Level.INFO)) {
                    _fbModelLogger.info("Looking for FB for calid: " + calidvalue);
                }
                // A mailto: id is stripped of its prefix and matched against the owner e-mail of
                // the calendar behind each component; the map key is the stripped value.
                if(calidvalue.startsWith(startSkipText) == true) {
                    calidvalue = calidvalue.substring(startSkipText.length());
                    if(_fbModelLogger.isLoggable(Level.INFO)) {
                        _fbModelLogger.info("Looking for FB for mailid: " + calidvalue);
                    }
                    for(int j=0; j < fblist.size(); j++) {
                        fb = (SOCSFreeBusy)fblist.get(j);
                        String id = fb.getCalID();
                        if(_fbModelLogger.isLoggable(Level.INFO)) {
                            _fbModelLogger.info("CalID from FB component: " + id);
                        }
                        cal = null;
                        socsCal = null;
                        if(id != null) {
                            // The component's calendar id is looked up in the base model's
                            // calendar map to reach the owning calendar; an owner lookup that
                            // throws yields an empty id, which matches no stripped value unless
                            // that value is also empty.
                            cal = (UWCCalendar)calendarMap.get(id);
                        }
                        if(cal != null) {
                            socsCal = (SOCSCalendar)cal.getCalendar();
                        }
                        if(socsCal != null) {
                            try {
                                mailid = socsCal.getOwnerEmailId();
                            } catch (CalendarException ex) {
                                mailid = "";
                            } catch (OperationNotSupportedException ex) {
                                mailid = "";
                            }
                        }
                        if(_fbModelLogger.isLoggable(Level.INFO)) {
                            _fbModelLogger.info("Mail ID for SOCS FB : " + mailid);
                        }
                        // The first component whose owner matches wins, and the scan stops there.
                        if((mailid != null) && (calidvalue.equals(mailid) == true)) {
                            found = true;
                            if(_fbModelLogger.isLoggable(Level.INFO)) {
                                _fbModelLogger.info("FB for calid: " + mailid + " is: " + fb.toString());
                            }
                            try {
                                fbinterval = fb.getFreeBusy();
                            } catch (CalendarComponentException ex) {
                                fbinterval = null;
                            } catch (OperationNotSupportedException ex) {
                                fbinterval = null;
                            }
                            mapping.put(calidvalue, fbinterval);
                            break;
                        }
                    }
                } else {
                    // Plain calids are matched directly against each component's own calendar id,
                    // first match winning.
                    for(int j=0; j < fblist.size(); j++) {
                        fb = (SOCSFreeBusy)fblist.get(j);
                        mailid = fb.getCalID();
                        if((mailid != null) && (calidvalue.equals(mailid) == true)) {
                            found = true;
                            if(_fbModelLogger.isLoggable(Level.INFO)) {
                                _fbModelLogger.info("FB for calid: " + mailid + " is: " + fb.toString());
                            }
                            try {
                                fbinterval = fb.getFreeBusy();
                            } catch (CalendarComponentException ex) {
                                fbinterval = null;
                            } catch (OperationNotSupportedException ex) {
                                fbinterval = null;
                            }
                            mapping.put(calidvalue, fbinterval);
                            break;
                        }
                    }
                }
                // Ids with no matching component map to null so they still get a NO_INFO row.
                if(found == false) {
                    // This 'incomplete' set of FB Info occurs if no FB information
                    // is available for that e-mail id
                    mapping.put(calidvalue,null);
                }
            }
        } else {
            return null;
        }
        return mapping;
    }
    
    
    /**
     * Writes nothing; retrieve calls it, but the start date fields are left as they are.
     */
    private void setStartDateFields() {
        // Start date fields are not set by this model.
    }
    
    private void setStartTimeFields() {
        String hourText = null;
        String minuteText = null;
        
        if (start != null) {
            if(usersTimeFormatPref == null) {
                // Without a preference the 12 format is used and stored for later calls.
                usersTimeFormatPref = "12";
            }
            hourText = UWCUtils.getHoursValue(start, usersTimeFormatPref);
            minuteText = UWCUtils.getMinutesValue(start, usersTimeFormatPref);
            setValue(FIELD_START_TIME_HOURS, hourText);
            setValue(FIELD_START_TIME_MINUTES, minuteText);
        }
    }
    
    
    private void setFBDurationFields() {
        String hourText = null;
        String minuteText = null;
        if(duration != null) {
            // Hours index the hours table directly and minutes index it in 5-minute steps; a
            // duration of 1 hour 30 minutes reads durationHoursValues[1] and
            // durationMinutesValues[6].
            hourText = UWCConstants.durationHoursValues[duration.getHours()];
            minuteText = UWCConstants.durationMinutesValues[(duration.getMinutes()/5)];
            setValue(FIELD_DURATION_HOURS, hourText);
            setValue(FIELD_DURATION_MINUTES, minuteText);
        }
    }
    
    
    /**
     * The local end shadows the field; the result is null only when start is null.
     */
    private DateTime constructEndTime() {
        DateTime end = null;
        String endhr = null;
        String endmin = null;
        
        if(start != null) {
            end = (DateTime)start.clone();
        }
        
        endhr = (String)getValue(FIELD_DURATION_HOURS);
        if(_fbModelLogger.isLoggable(Level.INFO)) {
            _fbModelLogger.info("ConstructEndTime, Duration Hours - " + endhr);
        }
        
        endmin = (String)getValue(FIELD_DURATION_MINUTES);
        if(_fbModelLogger.isLoggable(Level.INFO)) {
            _fbModelLogger.info("ConstructEndTime, Duration Min - " + endmin);
        }
        if(_fbModelLogger.isLoggable(Level.INFO)) {
            _fbModelLogger.info(endhr);
            _fbModelLogger.info(endmin);
        }
        
        if(end != null) {
            if (endhr != null) {
                // Duration field values are parsed as integers, so non-numeric text throws
                // NumberFormatException. Example: start 09:00 with hours "1" and minutes "30"
                // gives 10:30.
                end.add(Calendar.HOUR,Integer.parseInt(endhr));
            } else {
                // no duration hours given: end at 23h
                end.setHours(23);
            }
            if (endmin != null) {
                end.add(Calendar.MINUTE,Integer.parseInt(endmin));
            } else {
                // With neither duration field set, the end is 23:59 on the start day, keeping the
                // start's seconds.
                end.setMinutes(59);
            }
        }
        return end;
    }

    /**
     * Returns null unless day, month and year fields are all present, in which case execute falls
     * back to midnight.
     */
    private DateTime constructStartTime() {
        DateTime st = null;
        
        String month = null;
        String day = null;
        String year = null;
        String hours = null;
        String mins = null;
        
        month = (String)getValue(FIELD_START_DATE_MONTH);
        if(_fbModelLogger.isLoggable(Level.INFO)) {
            _fbModelLogger.info("ConstructStartTime, month - " + month);
        }
        
        day = (String)getValue(FIELD_START_DATE_DAY);
        if(_fbModelLogger.isLoggable(Level.INFO)) {
            _fbModelLogger.info("ConstructStartTime,day - " + day);
        }
        
        year = (String)getValue(FIELD_START_DATE_YEAR);
        if(_fbModelLogger.isLoggable(Level.INFO)) {
            _fbModelLogger.info("ConstructStartTime, year - " + year);
        }
        
        if( (month != null) && (day != null) && (year != null)) {
            if (timezone != null) {
                st = new DateTime(timezone);
            } else {
                st = new DateTime();
            }
            if(st != null) {
                // The field month is 1-based while DateTime takes the 0-based Calendar month, so
                // "1" becomes 0.
                st.setMonth(Integer.parseInt(month)-1);
                st.setDay(Integer.parseInt(day));
                st.setYear(Integer.parseInt(year));
                st.setSeconds(0);
            }
        }
        
        hours = (String)getValue(FIELD_START_TIME_HOURS);
        if(_fbModelLogger.isLoggable(Level.INFO)) {
            _fbModelLogger.info("ConstructStartTime,hours - " + hours);
        }
        
        mins = (String)getValue(FIELD_START_TIME_MINUTES);
        if(_fbModelLogger.isLoggable(Level.INFO)) {
            _fbModelLogger.info("ConstructStartTime, minutes - " + mins);
        }
        
        if(st != null) {
            // Hours and minutes are applied only when a date was built, and default to 0 when
            // absent.
            if (hours != null) {
                st.setHours(Integer.parseInt(hours));
            } else {
                st.setHours(0);
            }
            if (mins != null) {
                st.setMinutes(Integer.parseInt(mins));
            } else {
                st.setMinutes(0);
            }
        }
        return st;
    }
    
    /**
     * Leaves the current row at the given index, so callers must reposition the cursor afterwards
     * if they need it elsewhere.
     */
    public void dumpRecordAtIndex(int index) {
        _fbModelLogger.entering(CLASS_NAME, "dumpRecordAtIndex(" + index + ")");
        
        Map vmap = null;
        String[] keys = null;
        setRowIndex(index);
        vmap = getValueMap(index);
        
        if(vmap != null) {
            if(vmap.isEmpty()) {
                if(_fbModelLogger.isLoggable(Level.INFO)) {
                    _fbModelLogger.info("Map is empty for row: " + index);
                }
            } else {
                keys = UWCUtils.getStringArray(vmap.keySet().toArray());
                if((keys != null) && (keys.length > 0)) {
                    if(_fbModelLogger.isLoggable(Level.INFO)) {
                        _fbModelLogger.info("Key-Value Pairs for record: " + index);
                    }
                    for(int j = 0; j < keys.length; j++) {
                        String key = keys[j];
                        String val = (String)getValue(key);
                        _fbModelLogger.info("Key: " + key);
                        _fbModelLogger.info("Value: " + val);
                    }
                }
            }
        } else {
            if(_fbModelLogger.isLoggable(Level.INFO)) {
                _fbModelLogger.info("No Value map present for the row: " + index);
            }
        }
        _fbModelLogger.exiting(CLASS_NAME, "dumpRecordAtIndex(" + index + ")");
    }

    /**
     * Walks every row and logs its values; it moves the current row, which is why retrieve calls
     * beforeFirst again after it.
     */
    private void dumpRecordValues() {
        _fbModelLogger.entering(CLASS_NAME, "dumpRecordValues()");
        
        Map vmap = null;
        String key = null;
        String val = null;
        String[] keys = null;
        int recCount = getNumRows();
        if(_fbModelLogger.isLoggable(Level.INFO)) {
            _fbModelLogger.info("Total Number of records: " + recCount);
        }
        for(int i =0; i < recCount; i++) {
            setRowIndex(i);
            vmap = getValueMap(i);
            if(vmap != null) {
                if(vmap.isEmpty()) {
                    if(_fbModelLogger.isLoggable(Level.INFO)) {
                        _fbModelLogger.info("Map is empty for row: " + i);
                    }
                } else {
                    keys = UWCUtils.getStringArray(vmap.keySet().toArray());
                    if((keys != null) && (keys.length > 0)) {
                        if(_fbModelLogger.isLoggable(Level.INFO)) {
                            _fbModelLogger.info("Key-Value Pairs for record: " + i);
                        }
                        for(int j = 0; j < keys.length; j++) {
                            key = keys[j];
                            val = (String)getValue(key);
                            if(_fbModelLogger.isLoggable(Level.INFO)) {
                                _fbModelLogger.info("Key: " + key + " Value: " + val);
                            }
                        }
                    }
                }
            } else {
                if(_fbModelLogger.isLoggable(Level.INFO)) {
                    _fbModelLogger.info("No Value map present for the row: " + i);
                }
            }
        }
        _fbModelLogger.exiting(CLASS_NAME, "dumpRecordValues()");
    }

    
    /**
     * Sets the request context.
     * @param rc request context
     */
    public void setRequestContext(final RequestContext rc) {
        _fbModelLogger.entering(CLASS_NAME,"setRequestContext()");
        // The base model was already fetched in the constructor, so the context stored here is not
        // used to fetch it again.
        _reqCtx = rc;
        _fbModelLogger.exiting(CLASS_NAME,"setRequestContext()");
    }
}
