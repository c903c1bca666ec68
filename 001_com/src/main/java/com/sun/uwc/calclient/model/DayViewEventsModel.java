package com.sun.uwc.calclient.model;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.ModelExecutionContext;
import com.sun.comclient.calendar.Attendee;
import com.sun.comclient.calendar.CalendarComponent;
import com.sun.comclient.calendar.CalendarComponentException;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.OperationNotSupportedException;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.socs.SOCSCalendar;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.util.UWCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

public class DayViewEventsModel extends EventsModel {
    
    /** Column field to represent the Logged in user is an Organizer of the Meeting */
    public static final String FIELD_EDIT = "isedit";
    
    /** Column field to represent the Logged in user owns the Calendar */
    public static final String FIELD_OWNED = "owned";
    
    /** Column field to represent the Logged in user is an Attendee of the Meeting */
    public static final String FIELD_UPDATE = "isupdate";

    /** Column field to represent the Logged in user has only Free/Busy Permission on the Calendar */
    public static final String FIELD_ISFREEBUSYONLY = "isavailabilityonly";
    
    /** Column field to represent the Logged in user has Delete Permission on the Calendar */
    public static final String FIELD_CAN_DELETE = "candelete";
    
    /** Column field to represent the Logged in user has Read Permission on the Calendar */
    public static final String FIELD_CAN_READ = "canread";
    
    /** Column field to represent the Logged in user has Modify Permission on the Calendar */
    public static final String FIELD_CAN_MODIFY = "canmodify";
    
    /** Column field to represent the Common Name of the calendar owner */
    public static final String FIELD_CALENDAR_OWNER_COMMON_NAME = "calendarownername";
    
    /** Column field to represent the day view list is the last event */
    public static final String FIELD_IS_LAST_EVENT = "islastevent";
    
    /** Column field to represent whether the event has attendees */
    public static final String FIELD_NO_ATTENDEES = "noofattendees";
    
    private DateTime daystart = null;
    
    private DateTime dayend = null;
    
    private Duration dayinterval = null;
    
    /**
     * Every slot array starts with 50 entries, and fetchDayEvents grows it to cover a whole day at
     * the configured interval. Any slot index must stay below its length, including one reached
     * through an event's span.
     */
    private CalendarComponent[][] dayevents = new CalendarComponent[50][];
    /**
     * eventspan[slot][j] is the number of slots covered by event j of dayevents[slot], counting
     * its own slot.
     */
    private int[][] eventspan = new int[50][];
    private int[][] slotcolspan = new int[50][];
    /**
     * noevents[slot] counts events that started in an earlier slot but still cover this one.
     * dayevents[slot] holds only the events starting here, so a slot's total is the sum of both.
     */
    private int[]  noevents = new int[50];
    private boolean[] displayemptycol = new boolean[50];
    
    private int[] lastEventColSpan = new int[50];
    
    private int maxspan = 0;
    
    private int currentslot = 0;
    private int timeslots = 0;
    
    CalendarBaseModel cbm = null;
    
    private static Logger _modelLogger = null;
    private static final String CLASS_NAME = "DayViewEventsModel";
    private ArrayList eventlist = null;
    
    private HashMap calids = null;
    
    private String[] ownedcalids = null;
    private String userid = null;
    boolean isAnon = false;
    
    private DisplayRow[] displayRows = new DisplayRow[50];
    /** Total No of All Day Events */
    private int noOfAllDayEvents = 0;
    
    static {
        _modelLogger = UWCLogger.getLogger("uwc.common.model");
    }
    
    /**
     * This is the constructor for the DaysViewEvent model
     */    
    public DayViewEventsModel(){
    }
    
    public DayViewEventsModel(String groupName){
        super(groupName);
    }
    
    /** Set the DayStart time
     *
     * @param daystart DateTime
     */
    public void setDayStart (DateTime daystart) {
        this.daystart=daystart;
    }
    
    /** Set the DayEnd time
     *
     * @param dayend DateTime
     */
    public void setDayEnd (DateTime dayend) {
        this.dayend=dayend;
    }
    
    /** Set the DayInterval time
     *
     * @param dayinterval Duration
     */
    public void setInterval (Duration dayinterval) {
        this.dayinterval=dayinterval;
    }
    
    /**
     * This is the execute method which will be drive by the view. For the Day View all the day events for a user are
     * loaded and the day is divided into slots of the configured interval
     * @param context
     * @throws ModelControlException
     * @return null
     */
    public Object execute(ModelExecutionContext context) throws ModelControlException{
        _modelLogger.entering(CLASS_NAME,"execute()");
        
        String opName = null;
        // Without a context the slot distribution runs; other operation names fetch nothing here.
        if (context != null) {
            opName = context.getOperationName();
        } else {
            opName = CalendarExecutionModelContext.DAYVIEW_NON_ALLDAYEVENTS_CONTEXT;
        }
        
        cbm = UWCUserHelper.getCalendarBaseModel(_reqCtx);
        calids = cbm.getCalendars();
        ownedcalids    = UWCUserHelper.getOwnedCalIDs(_reqCtx);
        userid         = UWCUserHelper.getUID(_reqCtx);
        isAnon         = UWCUserHelper.isAnonymous(_reqCtx); 
        if (isAnon){
            userid   =   "@";
        }
        if(opName.equals(CalendarExecutionModelContext.DAYVIEW_NON_ALLDAYEVENTS_CONTEXT)){
            fetchDayEvents();
        } 
        
        _modelLogger.exiting(CLASS_NAME,"execute()");
        return(null);
    }
    
    /**
     * execute must have run first, because cbm and calids are set only there. Without a context,
     * the non-all-day events of currentslot are read; any other operation name reads the all-day
     * events instead.
     */
    public Object retrieve(ModelExecutionContext context) throws ModelControlException{
        _modelLogger.entering(CLASS_NAME,"execute()");
        
        CalendarComponent[] fetchevents = null;
        
        String opName = null;
        if (context != null) {
            opName = context.getOperationName();
        } else {
            opName = CalendarExecutionModelContext.DAYVIEW_NON_ALLDAYEVENTS_CONTEXT;
        }
        
        
        if(opName.equals(CalendarExecutionModelContext.DAYVIEW_NON_ALLDAYEVENTS_CONTEXT)){
            fetchevents = dayevents[currentslot];
        } else{
            ArrayList alldayevents = cbm.getAllDayEvents();
            if (alldayevents != null){
                fetchevents = new CalendarComponent [alldayevents.size()];
                for(int i=0;i<alldayevents.size();i++){                        
                    fetchevents[i]=(CalendarComponent)alldayevents.get(i);
                }
            }
        }
        
        // Rows from an earlier retrieve are dropped before one row per event is appended.
        // beforeFirst at the end rewinds the cursor so the view iterates from the first row.
        clear();
        
        if (fetchevents != null) {
            CalendarExecutionModelContext mc = new CalendarExecutionModelContext(CalendarExecutionModelContext.LOAD_EVENT_CONTEXT);
            for(int i=0;i< fetchevents.length;i++){
                appendRow();
                setCurrentEvent((VEvent)fetchevents[i]);
                super.retrieve(mc);                
                // Only the last row gets "true", which lets the view tell the final event of the
                // list.
                if(i==fetchevents.length-1){
                    setValue(FIELD_IS_LAST_EVENT,"true"); 
                }
                else{
                    setValue(FIELD_IS_LAST_EVENT,"false"); 
                }
                try{
                    String calid = ((VEvent )fetchevents[i]).getCalID();
                    UWCCalendar cal = (UWCCalendar) calids.get(calid);
                    boolean canDelete = false;
                    boolean isOwned = false;
                    boolean isOrganizer = false;
                    boolean isAttendee = false;
                    boolean canRead = false;
                    boolean isAvailabilityOnly = false;
                    boolean canModify = false;
                    // When the event's calendar is not among the user's calendars, or the session
                    // is anonymous, every permission flag below stays false.
                    if(null != cal){
                        VEvent event = (VEvent)fetchevents[i];
                        if(!isAnon){
                            String common_name = null;
                            String relwcalid = ((SOCSCalendar) cal.getCalendar()).getRelativeCalId();
                            isOwned = UWCUserHelper.isUserTheCalendarOwner(_reqCtx, calid, userid);
                            // The owner name is set only for calendars the user does not own.
                            if (!isOwned) {
                                common_name = null;
                                common_name = ((SOCSCalendar) cal.getCalendar()).getOwnerCommonName();
                                setValue(FIELD_CALENDAR_OWNER_COMMON_NAME, common_name);
                            }
                            isOrganizer = event.isCalIdTheOrganizer(relwcalid);
                            if (event.getAttendee(relwcalid) != null) {
                                isAttendee = true;
                            }
                            
                            Attendee[] attendees = event.getAttendees();                                        
                            // FIELD_NO_ATTENDEES is a flag, "1" or "0", not a count.
                            if(null != attendees && attendees.length >0){
                                setValue(FIELD_NO_ATTENDEES, "1");
                            }else{
                                setValue(FIELD_NO_ATTENDEES, "0");
                            }
                            // Write permission implies read, so the read check runs only when
                            // write is not granted.
                            canModify = UWCUserHelper.hasCalendarPermission(cal, userid, "c", "w");
                            if (canModify) {
                                canRead = true;
                            } else {
                                canRead = UWCUserHelper.hasCalendarPermission(cal, userid, "c", "r");
                            }
                            canDelete = UWCUserHelper.hasCalendarPermission(cal, userid, "c", "d");
                            isAvailabilityOnly = UWCUserHelper.hasCalendarPermission(cal, userid, "c", "f");
                        }
                        else{
                            // For anonymous sessions no permission is checked. Only the owner's
                            // common name is read, from calendar properties fetched from the WCAP
                            // host.
                            Properties prop = null;
                            prop = SOCSCalendar.getCalProps(calid,
                                                            UWCApplicationHelper.getWCAPHost(),
                                                            UWCApplicationHelper.getWCAPPort(),
                                                            new Properties());
                            if (prop != null) {
                                String common_name = prop.getProperty("COMMON_NAME");                            
                                setValue(FIELD_CALENDAR_OWNER_COMMON_NAME, common_name);
                            }
                        }
                    }
                    if(isOwned){
                        setValue(FIELD_OWNED,"true");
                    }
                    else{
                        setValue(FIELD_OWNED,"false");
                    }
                    if(canDelete){
                        setValue(FIELD_CAN_DELETE,"true");
                    }
                    else{
                        setValue(FIELD_CAN_DELETE,"false");
                    }
                    String edit = "false";
                    String update = "false";
                    
                    // Edit and update are granted only with write permission: edit for the
                    // organizer, update for an attendee, and both when the user is both.
                    if (canModify == true) {
                        if(isOrganizer && isAttendee){
                            edit = "true";
                            update = "true";
                        } else if (isAttendee){
                            edit = "false";
                            update = "true";
                        } else if (isOrganizer){
                            edit = "true";
                            update = "false";
                        }
                    }
                    //edit is organizer
                    setValue(FIELD_EDIT,edit);
                    //update is attendee 
                    setValue(FIELD_UPDATE,update);
                    if (canModify == true) {
                        setValue(FIELD_CAN_MODIFY,"true");
                    } else {
                        setValue(FIELD_CAN_MODIFY,"false");
                    }
                    if (canRead == true) {
                        setValue(FIELD_CAN_READ,"true");
                    } else {
                        setValue(FIELD_CAN_READ,"false");
                    }
                    if (isAvailabilityOnly == true) {
                        setValue(FIELD_ISFREEBUSYONLY,"true");
                    } else {
                        setValue(FIELD_ISFREEBUSYONLY,"false");
                    }
                }catch(com.sun.comclient.calendar.OperationNotSupportedException onse) {
                    _modelLogger.severe( "OperationNotSupportedException Exception");
                    throw new ModelControlException();
                } catch(com.sun.comclient.calendar.CalendarComponentException cce) {
                    _modelLogger.info("CalendarComponentException Exception");
                    throw new ModelControlException();
                } catch (UWCException ue) {
                    _modelLogger.severe("UWCException Exception");
                    throw new ModelControlException(ue.getDetails());
                } catch (Exception e) {                
                    throw new ModelControlException();
                }
            }
        }
        
        beforeFirst();
        
        return(null);
    }
    
    
    /** This method fetches the non all day events of the day and distributes them into time slots.
     *
     * @throws ModelControlException
     */
    public void fetchDayEvents() throws ModelControlException{
        _modelLogger.entering(CLASS_NAME,"fetchDayEvents()");
        boolean breakLoop = true;
        // localDaystart is the same object as daystart, and add() below moves it forward in place.
        // After this method daystart therefore sits past dayend, and setDayStart must be called
        // again before another fetch.
        DateTime localDaystart = daystart;
        int intervalMinutes = dayinterval.getHours() * 60 + dayinterval.getMinutes();
        if (intervalMinutes > 0) {
            int slotsNeeded = (24 * 60) / intervalMinutes + 2;
            if (slotsNeeded > dayevents.length) {
                dayevents = (CalendarComponent[][]) growSlotArray(dayevents, slotsNeeded);
                eventspan = (int[][]) growSlotArray(eventspan, slotsNeeded);
                slotcolspan = (int[][]) growSlotArray(slotcolspan, slotsNeeded);
                noevents = (int[]) growSlotArray(noevents, slotsNeeded);
                displayemptycol = (boolean[]) growSlotArray(displayemptycol, slotsNeeded);
                lastEventColSpan = (int[]) growSlotArray(lastEventColSpan, slotsNeeded);
                displayRows = (DisplayRow[]) growSlotArray(displayRows, slotsNeeded);
            }
        }
        int timeSlot = 0;
        try {
           
            eventlist = cbm.getNonAllDayEvents();
            
            /*
             ***************************************************************
             * Loading the event into slot
             * Fetch all the event by Time Slot starts from earliest time
             * Example for fetching event by Time Slot:
             * 00:00 - 01:00 get events between 00:00:00 and 1:00:00
             ******************************************************************
             */
            //Get day of the month (Jan = 1...31)
            int currentDate = localDaystart.get(
                DateTime.DAY_OF_MONTH);
            while (breakLoop) {
                DateTime slotStart = (DateTime)localDaystart.clone();
                DateTime tmpSlotStart = (DateTime)localDaystart.clone();
                
                // The slot end becomes the next slot's start. dayinterval must be non-zero: with
                // zero hours and minutes the slot never advances and the loop never ends.
                localDaystart.add(DateTime.HOUR,dayinterval.getHours());
                localDaystart.add(DateTime.MINUTE,dayinterval.getMinutes());
                
                CalendarComponent[] fetchevents = fetchEventsByTimeSlot(slotStart, localDaystart);
                if (fetchevents != null) {
                    // create display Row for the current slot if not created earlier
                    // This may happen when there was an event in the previous timeslot spanning to this time slot.                    
                    if( null == displayRows[timeSlot]){
                        displayRows[timeSlot] = new DisplayRow(timeSlot);
                    }
                    
                    dayevents[timeSlot] = fetchevents.clone();
                    
                    eventspan[timeSlot] = new int[dayevents[timeSlot].length];
                    
                    for(int j=0;j<dayevents[timeSlot].length;j++) {
                            DisplayEvent startingEvent = new DisplayEvent((VEvent)dayevents[timeSlot][j], timeSlot);                            
                            displayRows[timeSlot].addStartEvent(startingEvent);                            
                            int span = 0;
                            DateTime fulldaystart = (DateTime)slotStart.clone();
                            VEvent tempEvent = (VEvent)dayevents[timeSlot][j];
                            //Verifying the time interval of the event against all day view
                            DateTime slotStartTime = (DateTime)localDaystart.clone();
                            DateTime tempEndTime = (DateTime)tempEvent.getEndTime().clone();
                            boolean spanFlag = true;
                            
                            // Worked example with a one-hour interval. An event 09:00-10:30 in
                            // slot 9 gets span 1 on the first pass, because 10:00 is not after
                            // 10:30. On the second pass 11:00 is after 10:30 but 10:30 is after
                            // 10:00, so span becomes 2 and slot 10 records the event as contained.
                            // An event ending exactly at 10:00 stops at span 1. One whose end is
                            // not after its own slot start breaks out with span 0.
                            while(spanFlag) {
                                // stop once the slot passes the event's end; skip the slot if the event ended before it
                                if (slotStartTime.after(tempEndTime)) {
                                    spanFlag = false;
                                    if (!tempEndTime.after(fulldaystart)) {
                                        break;
                                    }
                                }
                                span++;//slot index starts from 1 to N
                                // Slots after the first add to noevents and get the event as a
                                // contained entry. The starting slot already has it through
                                // addStartEvent.
                                if(span>1) {
                                    noevents[timeSlot+span-1]++;//first event starts in this slot, rest of the conflict event shows in following slot
                                    if( null == displayRows[timeSlot+span-1]){
                                        displayRows[timeSlot+span-1] = new DisplayRow(timeSlot+span-1);
                                    }                                    
                                    displayRows[timeSlot+span-1].addContainedEvent(startingEvent);
                                    startingEvent.setSlotOccupied(timeSlot+span-1);
                                }
                                slotStartTime.add(DateTime.HOUR ,dayinterval.getHours());
                                slotStartTime.add(DateTime.MINUTE,dayinterval.getMinutes());
                                fulldaystart.add(DateTime.HOUR ,dayinterval.getHours());
                                fulldaystart.add(DateTime.MINUTE,dayinterval.getMinutes());
                                int fullstartday = fulldaystart.get(
                                    DateTime.DAY_OF_MONTH);
                                // The span stops at the first slot boundary that falls on another
                                // day of the month, so it never runs past the day's last slot. An
                                // event from 22:00 to 02:00 next day with one-hour slots gets span
                                // 2 (22:00 and 23:00). The span can still reach slots beyond
                                // timeslots when dayend is before midnight, so the slot arrays
                                // must cover every slot up to midnight.
                                if(fullstartday != currentDate){
                                    spanFlag = false;
                                }
                            }
                            eventspan[timeSlot][j]=span;
                    }
                } else {//no events within this timeslot
                    dayevents[timeSlot] = null;
                    eventspan[timeSlot] = null;
                }
                
                timeSlot++;
                
                // The loop stops only after a slot whose end is strictly after dayend, and
                // timeslots counts every slot processed. With daystart 08:00, dayend 10:00 and a
                // one-hour interval, the slots are 08:00, 09:00 and 10:00, so timeslots is 3.
                if (localDaystart.after(
                        dayend)) {
                    breakLoop = false;
                    timeslots = timeSlot;
                }
            }
        } catch (com.sun.comclient.calendar.CalendarComponentException cce) {
            _modelLogger.severe( "loadCalendar Failed with CalendarStoreException: " + "Unable to get ICalendar object: " + cce);
            throw new ModelControlException();
        } catch (com.sun.comclient.calendar.OperationNotSupportedException onse) {
            _modelLogger.severe( "loadCalendar Failed with OperationNotSupportedException: " + onse);
            throw new ModelControlException();
        }
        // maxspan must be computed before calRowColSpan, which widens cells up to that width.
        maxspan = CalculateMaxTimeSpan();
        
        calRowColSpan();
        _modelLogger.exiting(CLASS_NAME,"fetchDayEvents()");
    }
    
    /** Set the current timeslot for viewing
     *
     * @param currentslot int
     */
    public void setCurrentSlot(int currentslot) {
        this.currentslot=currentslot;
    }
    
    /** Get the current timeslot for viewing
     *
     * @return int
     */
    public int getCurrentSlot() {
        return(currentslot);
    }
    
    private static Object growSlotArray(Object array, int size) {
        Object grown = java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), size);
        System.arraycopy(array, 0, grown, 0, java.lang.reflect.Array.getLength(array));
        return grown;
    }
    
    /**
     * Example: a slot with 2 events starting and 1 carried over counts 3, while 4 all-day events
     * raise the result to 4. The floor of 3 applies even to an empty day. This method also sets
     * noOfAllDayEvents, which getNoOfAllDayEvents returns.
     */
    int CalculateMaxTimeSpan(){
        /*
         ***************************************************************
         * Calculate the max number of time span to the display view:
         * the largest number of events present in any single time slot
         * or the number of all day events, whichever is greater
         ******************************************************************
         */
        int maxtimespan = 0;
        for (int i=0;i<timeslots;i++) {
            int temp = noevents[i];
            
            if (dayevents[i] != null) {
                temp += dayevents[i].length;
            }
            
            if (temp>maxtimespan) {
                maxtimespan = temp;
            }
        }
        
        ArrayList alldayevents = cbm.getAllDayEvents();
        if(null != alldayevents){
            noOfAllDayEvents = alldayevents.size();
            if(maxtimespan < noOfAllDayEvents)
               maxtimespan = noOfAllDayEvents;
        }
        
        // Always make sure that max time span is at least 3. This is for smooth display
        if (maxtimespan < 3) {
            maxtimespan = 3;
        }
        
        return(maxtimespan);
    }
    
    /**
     * Returns the maxspan of the number of events
     * @return
     */
    public int getMaxSpan() {
        return(maxspan);
    }
    
    /**
     * Returns the number of All Day Events for the logged in user for the selected day
     * @return
     */
    public int getNoOfAllDayEvents(){
        return noOfAllDayEvents;
    }
    
    /**
     * Returns the number of conflicts
     * @return
     */
    public int getConflicts() {
        if (dayevents[currentslot]!=null) {
            return(dayevents[currentslot].length);
        } else {
            return(0);
        }
    }
    
    /**
     * Returns the number of events for this current slot
     * @return
     */
    public int getNumberOfEvents() {
        
        if (dayevents[currentslot]==null) {
            return(noevents[currentslot]);
        } else {
            return(dayevents[currentslot].length+noevents[currentslot]);
        }
    }
    
    /** Get the number of events starting in the current slot
     *
     * @return int
     */
    public int getNumberOfStartEvents() {
        if (dayevents[currentslot]==null) {
            return(0);
        } else {
            return(dayevents[currentslot].length);
        }
    }
    
    /**
     * Return the time span for a particular event
     * @param index
     * @return
     */
    public int getEventTimeSpan(int index) {
        int eventtimespan = 0;
        
        if ((eventspan[currentslot]!=null) && (eventspan[currentslot].length)!=0) {
            if ((index+1)>eventspan[currentslot].length) {
                eventtimespan = -1;
            } else {
                eventtimespan = eventspan[currentslot][index];
            }
        }
        return(eventtimespan);
    }
    
    /** Get the number of events for a particular slot
     *
     * @param slot int
     * @return int
     */
    public int getNumberOfEvents(int slot) {
        
        if (dayevents[slot]==null) {
            return(noevents[slot]);
        } else {
            return(dayevents[slot].length+noevents[slot]);
        }
    }
    
    /** Get the start number of events for a particular slot
     *
     * @param slot int
     * @return int
     */
    public int getNumberOfStartEvents(int slot) {
        if (dayevents[slot]==null) {
            return(0);
        } else {
            return(dayevents[slot].length);
        }
    }
    
    /**
     * Checks if the column on the slot is empty
     * @param slot
     * @return
     */
    public boolean isEmptyCol(int slot){
        return displayemptycol[slot];
    }
    
    /**
     * Sets the flag for column whether it is empty or not
     * @param slot
     * @param flag
     */
    
    public void setIsEmptyCol(int slot,boolean flag){
        displayemptycol[slot] = flag;
    }
    
    /**
     * Returns the col span of the last event starting in the current slot
     * @return
     */
    public int getLastEventColSpan(){
      return lastEventColSpan[currentslot];
    }
    
    /** Return the time span for a particular event
     *
     * @param slot int
     * @param index int
     * @return int
     */
    public int getEventTimeSpan(int slot,int index) {
        _modelLogger.entering(CLASS_NAME,"fetchEventsByTimeSlot(getEventTimeSpan(int slot, int index)");
        int eventtimespan = 0;
        
        if ((eventspan[slot]!=null) && (eventspan[slot].length)!=0) {
            if ((index+1)>eventspan[slot].length) {
                eventtimespan = -1;
            } else {
                eventtimespan = eventspan[slot][index];
            }
        }
        return(eventtimespan);
    }
    
    private CalendarComponent [] fetchEventsByTimeSlot(DateTime slotStart,DateTime localDaystart) throws ModelControlException{
        _modelLogger.entering(CLASS_NAME,"fetchEventsByTimeSlot()");
        CalendarComponent[] fetchevents = null;
        
        Vector FilterList = new Vector();
        try {
            // Each matched event is removed from eventlist so no later slot can claim it again,
            // and index-- re-reads the element that shifted into its place. The branches below are
            // mutually exclusive (start before, equal to or after slotStart; end before, equal to
            // or after the slot end), so at most one removal happens per pass. A branch that could
            // fire alongside another would remove the wrong element.
            for(int index=0; index < eventlist.size(); index++) {
                VEvent temp_Event = (VEvent)eventlist.get(index);
                boolean match1 = false,match2=false,match3=false;
                DateTime sTime = temp_Event.getStartTime();
                DateTime eTime = temp_Event.getEndTime();
                // match1: event start time after slot start time and before slot end
                // match2: event start time before slot start time
                // match3: event start time equals slot start time
                if((temp_Event.getStartTime().after(slotStart)) &&
                (sTime.before(localDaystart))) {
                    match1 = true;
                }
                if((sTime.before(slotStart))) {
                    match2 = true;
                }
                if(sTime.equals(slotStart)) {
                    match3 = true;
                }
                if((match1) && (eTime.before(localDaystart))) {
                    FilterList.add(eventlist.get(index));
                    eventlist.remove(index);
                    index--;
                }
                if(match1 && eTime.equals(localDaystart)){
                    FilterList.add(eventlist.get(index));
                    eventlist.remove(index);
                    index--;
                }
                // If event end time after endslot time
                if(match1 && (eTime.after(localDaystart))) {
                    FilterList.add(eventlist.get(index));
                    eventlist.remove(index);
                    index--;
                }
                if (match3 && (eTime.before(localDaystart))) {
                    FilterList.add(eventlist.get(index));
                    eventlist.remove(index);
                    index--;
                }
                if((match3) && (temp_Event.getEndTime().after(localDaystart)))  {
                    FilterList.add(eventlist.get(index));
                    eventlist.remove(index);
                    index--;
                }
                // multiple events starting in the same slot
                if((match3) && (temp_Event.getEndTime().equals(localDaystart))) {
                    FilterList.add(eventlist.get(index));
                    eventlist.remove(index);
                    index--;
                }
                
                // Events that started on an earlier day are fetched into the midnight slot
                if(match2) {
                    int h = (slotStart).get(
                        DateTime.HOUR_OF_DAY);
                    int m = (slotStart).get(
                        DateTime.MINUTE);
                    if(h == 0 && m == 0){
                        int c1 = (slotStart).get(
                            DateTime.DAY_OF_MONTH);
                        int s1 = (sTime).get(
                            DateTime.DAY_OF_MONTH);
                        if(c1 != s1) {
                            FilterList.add(eventlist.get(index));
                            eventlist.remove(index);
                            index--;                        
                        }
                    }
                }
            }
        } catch (com.sun.comclient.calendar.CalendarComponentException cce) {
           _modelLogger.severe( "loadCalendar Failed with CalendarStoreException: " + "Unable to get ICalendar object: " + cce);
            throw new ModelControlException();
        } catch (com.sun.comclient.calendar.OperationNotSupportedException onse) {
            _modelLogger.severe( "loadCalendar Failed with OperationNotSupportedException: " + onse);
            throw new ModelControlException();
        }
        if (FilterList == null) {
            _modelLogger.info("FilterList is NULL");
            _modelLogger.exiting(CLASS_NAME,"fetchEventsByTimeSlot()");
            return(null);
        }
        
        // When nothing matched, the result is an empty array rather than null.
        fetchevents = new CalendarComponent [FilterList.size()];
        FilterList.copyInto(fetchevents);
        _modelLogger.exiting(CLASS_NAME,"fetchEventsByTimeSlot()");
        return(fetchevents);
    }
    
    
    /**
     * Slots are processed in ascending order, so a spanning event's col span is already final when
     * the later slots it covers add up their contained events. Each starting event counts one
     * column, and if the total is below maxspan the last starting event is widened to fill the
     * row.
     */
    private void calRowColSpan(){
        _modelLogger.entering(CLASS_NAME,"calRowColSpan()");
        int iTotalPresetEvents = 0;        
        for(int slot = 0; slot < timeslots; slot ++){
            _modelLogger.finest( "Slot # "+slot);
            DisplayRow currentDisplayRow = displayRows[slot];
            ArrayList startList = null;
            ArrayList containedList = null;
            int totalColSpanOfContainedEvents = 0;
            iTotalPresetEvents = 0;
            if(null != currentDisplayRow){
                containedList = currentDisplayRow.getContainEventsList();
                if(null != containedList && containedList.size() > 0){
                    iTotalPresetEvents = containedList.size();
                    for(int i=0;i<containedList.size();i++){
                        DisplayEvent contEvt = (DisplayEvent)containedList.get(i) ;
                        totalColSpanOfContainedEvents =  totalColSpanOfContainedEvents + contEvt.getColSpan();
                    }
                }
                _modelLogger.finest( "Total Col Span for Contained Events = "+totalColSpanOfContainedEvents);
                int totalColSpanOfAllEvents = 0;
                startList = currentDisplayRow.getStartEventsList();
                if(null != startList && startList.size() > 0){
                    iTotalPresetEvents = iTotalPresetEvents + startList.size();
                    totalColSpanOfAllEvents = totalColSpanOfContainedEvents + startList.size();
                    // A slot with starting events gives its last event a col span of at least 1;
                    // slots without starting events keep 0.
                    lastEventColSpan[slot] = 1;
                    _modelLogger.finest( "Total Col Span for Contained Events  + startevents  = "+totalColSpanOfAllEvents);                    
                    if (totalColSpanOfAllEvents < maxspan){
                        DisplayEvent lastEvent = (DisplayEvent)startList.get(startList.size()-1);
                        int iTotalSlotOccupied = lastEvent.getNoOfSlotsOccupied();                        
                        _modelLogger.finest( "No of Slots occupied by last event is "+iTotalSlotOccupied);
                        if(iTotalSlotOccupied != 0){
                            boolean  isExtend = true;
                            _modelLogger.finest( "Total No of event in this slot is "+iTotalPresetEvents);
                            for(int k=1;k<=iTotalSlotOccupied;k++){
                                _modelLogger.finest( "Total # of events for Slot "+(slot+k)+" = "+getNumberOfEvents(slot+k));
                                // A widened cell also occupies every later slot the event covers,
                                // so widening is skipped if any of those slots holds more events
                                // than this one.
                                if(getNumberOfEvents(slot+k) > iTotalPresetEvents){
                                    // if total no of events in any of the occupied slot by the last events > the total slot in this slot then should not extend the col span.
                                    isExtend = false;
                                    break;
                                }
                            }
                            if(isExtend){
                                _modelLogger.finest( "isExtend is True, setting last event col span as = "+(maxspan-totalColSpanOfAllEvents+1));
                                // Example: maxspan 4, one contained event of col span 1 and two
                                // starting events give a total of 3, so the last starting event
                                // gets 4 - 3 + 1 = 2 columns.
                                lastEvent.setColSpan(maxspan-totalColSpanOfAllEvents+1);                               
                                lastEventColSpan[slot] = maxspan-totalColSpanOfAllEvents+1;
                            }
                        }else{
                            _modelLogger.finest( "Col Span is Less than MaxSpan, so setting last event col span as = "+(maxspan-totalColSpanOfAllEvents+1));
                            lastEvent.setColSpan(maxspan-totalColSpanOfAllEvents+1);
                            lastEventColSpan[slot] = maxspan-totalColSpanOfAllEvents+1;
                        }
                    }
                }
                if(iTotalPresetEvents > 0)
                  displayemptycol[slot] = false;
            }            
        }
    }    
}
