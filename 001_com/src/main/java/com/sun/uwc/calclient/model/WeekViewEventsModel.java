package com.sun.uwc.calclient.model;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.ModelExecutionContext;
import com.sun.comclient.calendar.CalendarComponent;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.OperationNotSupportedException;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.socs.SOCSCalendar;
import com.sun.comclient.calendar.socs.SOCSEvent;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.util.UWCLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This modelEvent is intended for week view of many events over a 7 day period.
 *
 *
 * The events of the week are sorted into day and time slots.
 *
 *
 * Basically we push data into the model(programmatically) and we only pull data out the model one row per event. Check the retrieve operation for the format of fields.
 *
 */
public class WeekViewEventsModel extends EventsModel {

    private static Logger _modelLogger = null;
    private static final String CLASS_NAME = "WeekViewEventsModel";
    protected static boolean _isFINELoggable = false;
    protected static boolean _isINFOLoggable = false;

    static {
        // The level flags are read once when the class loads. setLoggableFlags must be called
        // again for a later change of the logger level to be seen.
        _modelLogger = UWCLogger.getLogger("uwc.common.model");
        setLoggableFlags();
    }

    protected static void setLoggableFlags() {
        _isFINELoggable = _modelLogger.isLoggable(Level.FINE);
        _isINFOLoggable = _modelLogger.isLoggable(Level.INFO);
    }


    /**
     * Name of the model.
     */
    private String modelName = null;


    /**
     * weekEventsList is used to have a record of all events pertaining to the week. Basically it is a 2D array with 7 days and 48 time slots, more when a day holds more slots at the user's interval. The contents of each cell vary from null(no events), to an arraylist of the events starting in that slot.
     */
    private ArrayList[][] weekEventsList = new ArrayList[7][48];

    /**
     * This is used to contain the necessary data for the alldayEvents pertaining to each day of the week. Each entry in the array corresponds to an ArrayList of the events pertaining to that day.
     *
     */
    private ArrayList[] weekAllDayEventsList = new ArrayList[7];

    /**
     * This array tells us whether the a particular cell of the weekView table is filled.
     *
     *
     */
    private boolean[][] isSlotFilled = new boolean[7][48];

    /**
     * eventDaySlotIndex points to the day index of the cell where the event covering this cell starts.
     */
    private int[][] eventDaySlotIndex = new int[7][48];
    /**
     * eventTimeSlotIndex points to the time index of the cell where the event covering this cell starts.
     */
    private int[][] eventTimeSlotIndex = new int[7][48];

    /**
     * Maximum DateTime in a slot.
     */
    private DateTime[][] maxEndDateTimeForSlot = new DateTime[7][48];

    /**
     * RelativeCalendarId for slot.
     */
    private String[][] relativeCalendarId = new String[7][48];

    /**
     * nonAllDayEventsSorted is used to keep track of whether nonAllDayEvents have been sorted or not. It is set to true only when sortNonAllDayEvents method is completed.
     */
    private boolean nonAllDayEventsSorted = false;

    /**
     * Day slot in which the current event starts.
     */
    private int currentStartDaySlot = 0;

    /**
     * Day slot in which the current event ends.
     */
    private int currentEndDaySlot = 0;

    /**
     * Time slot in which the current event starts.
     */
    private int currentStartTimeSlot = 0;

    /**
     * Time slot in which the current event ends.
     */
    private int currentEndTimeSlot = 0;

    /**
     * Represents the maximum endDateTime of the Event. Used to fill out the MaxEndDateTime Array.
     */
    private DateTime maxEndDateTime = null;

    /**
     * Is true if event goes past end of week (i.e. the end DateTime is after the end of the week).
     */
    private boolean weekOverflow = false;

    /**
     * Represents the calendarBaseModel containing the event.
     */
    CalendarBaseModel cbm = null;

    /**
     * Represents the users defined daystart for each day(default 09:00).
     */
    DateTime usersDayStart = null;

    /**
     * Represents the users defined end for each day(default 18:00).
     */
    DateTime usersDayEnd = null;

    /**
     * Represents the users interval for each day(default 1h).
     */
    String usersDayInterval = null;

    /**
     * HashMap of calendar ids with their corresponding calendars, taken from the calendar base model.
     */
    HashMap calendars = null;

    /** the interval length of the time slots */
    int timeSlotInterval = 30;

    /**
     * Index of the day slot to retrieve.
     */
    int dayIndex = 0;

    /**
     * Index of the time slot to retrieve.
     */
    int timeIndex = 0;

    /**
     * is true if the last event retrieved belongs to a calendar owned by the user
     */
    boolean isOwnedCalendarSpanningSlot = false;

    /**
     * Field is the field to hold the isConflicting value of the Event.
     * this is computed while retriving data and set to a String.
     */
    public static final String FIELD_IS_CONFLICTING = "isconflicting";

    /**
     * Field is the field to hold the isEdit value of the Event.
     * this is computed while retriving data and set to a String.
     */
    public static final String FIELD_EDIT = "isedit";

    /**
     * Field is the field to hold the ownedCalendar value of the Event.
     * this is computed while retriving data and set to a String.
     */
    public static final String FIELD_OWNED = "owned";

    /**
     * Field is the field to hold the isUpdate value of the Event.
     * this is computed while retriving data and set to a String.
     */
    public static final String FIELD_UPDATE = "isupdate";

    /**
     * Field is the field to hold the isAvailabilityOnly value of the Event.
     * this is computed while retriving data and set to a String.
     */
    public static final String FIELD_ISFREEBUSYONLY = "isavailabilityonly";

    /**
     * Field is the field to hold the candelete value of the Event.
     * this is computed while retriving data and set to a String.
     */
    public static final String FIELD_CAN_DELETE = "candelete";

    /**
     * Field is the field to hold the can read value of the Event.
     * this is computed while retriving data and set to a String.
     */
    public static final String FIELD_CAN_READ = "canread";

    /**
     * Field is the field to hold the can modify value of the Event.
     * this is computed while retriving data and set to a String.
     */
    public static final String FIELD_CAN_MODIFY = "canmodify";

    /**
     * Field is the field to hold the common name of the calendar owner.
     * this is computed while retriving data and set to a String.
     */
    public static final String FIELD_CALENDAR_OWNER_COMMON_NAME = "calendarownername";

    /**
     * Constructs a model object with the given name.
     * A default constructor is also provided.
     *
     * @param name is the name of the model.
     */
    public WeekViewEventsModel(String name) {
        super(name);
    }

    public WeekViewEventsModel() {
        super();
    }

    /**
     * Sorts the events of the week for the requested operation.
     */
    public Object execute(ModelExecutionContext executionContext) throws ModelControlException {
        _modelLogger.entering(CLASS_NAME, "execute()");
        String operationName = null;

        //get the basemodel from the session again
        cbm = UWCUserHelper.getCalendarBaseModel(_reqCtx);
        // retrieve reads this map, so execute must run before retrieve. Otherwise the lookup there
        // throws, and that ends up as a ModelControlException.
        calendars = cbm.getCalendars();

        if (executionContext != null) {
            operationName = executionContext.getOperationName();
        } else {
            operationName = CalendarExecutionModelContext.WEEKVIEW_NONALLDAY_EVENTS_CONTEXT;  //Default is nonallday op
        }

        //this is to check if sorting has already been done.
        //ie we manipulate data out of the model only after sorting them.
        if (operationName.equals(CalendarExecutionModelContext.WEEKVIEW_NONALLDAY_EVENTS_CONTEXT)) {
            // The non-all-day grid is built only once per model instance. Later changes to the day
            // start, end or interval, or to the base model's events, do not rebuild it.
            if (!nonAllDayEventsSorted) {
                sortNonAllDayEvents();
                nonAllDayEventsSorted = true;
            }

        } else if (operationName.equals(CalendarExecutionModelContext.WEEKVIEW_ALLDAY_EVENTS_CONTEXT)) {
            // This sort has no once-only flag and runs on each all-day execute.
            sortAllDayEvents();
        }

        _modelLogger.exiting(CLASS_NAME, "execute()");
        return null;
    }

    /**
     * This will be the method which is responsible for pulling data from the model. Each event of the slot given by dayIndex (and timeIndex) is added as one row, together with its permission fields.
     */
    public Object retrieve(ModelExecutionContext executionContext) throws ModelControlException {

        _modelLogger.entering(CLASS_NAME, "retrieve()");
        String operationName = null;
        int componentCount = 0;
        CalendarComponent socsEvent[] = null;
        int kind; // 0 = nonallday, 1 = allday.
        clear();

        if (executionContext != null) {
            operationName = executionContext.getOperationName();
        } else {
            operationName = CalendarExecutionModelContext.WEEKVIEW_NONALLDAY_EVENTS_CONTEXT;  //Default is nonallday op
        }
        _modelLogger.finest("operationName is" + operationName);

        if (operationName.equals(CalendarExecutionModelContext.WEEKVIEW_NONALLDAY_EVENTS_CONTEXT)) {
            _modelLogger.finest("dayIndex is" + dayIndex);
            _modelLogger.finest("timeIndex is" + timeIndex);
            // dayIndex must be 0 to 6 and timeIndex 0 to 47, or the array lookup throws.
            socsEvent = fetchNonAllDayEvents(dayIndex, timeIndex);
            kind = 0;
            if (socsEvent != null) {
                componentCount = socsEvent.length;
            }
        } else if (operationName.equals(CalendarExecutionModelContext.WEEKVIEW_ALLDAY_EVENTS_CONTEXT)) {
            _modelLogger.finest("dayIndex is" + dayIndex);
            socsEvent = fetchAllDayEvents(dayIndex);
            kind = 1;
            if (socsEvent != null) {
                componentCount = socsEvent.length;
            }
        }

        clear();

        UWCUserHelper.getCalendarBaseModel(_reqCtx);
        String[] ownedCalIds = UWCUserHelper.getOwnedCalIDs(_reqCtx);
        if (ownedCalIds == null) {
            _modelLogger.info("OwnedCalids is NULL");
        } else {
            if (_isINFOLoggable) {
                _modelLogger.info("Owned Calendar List : -> ");
            }
            for (int i = 0; i < ownedCalIds.length; i++) {
                _modelLogger.info(ownedCalIds[i]);
            }
        }
        String calid = null;
        String uid = UWCUserHelper.getUID(_reqCtx);
        boolean isAnonymous = UWCUserHelper.isAnonymous(_reqCtx);
        // Anonymous users are checked with the uid "@". The owner check and the permission checks
        // are skipped for them, so they only get the owner's common name.
        if (isAnonymous) {
            uid = "@";
        }
        SOCSEvent event = null;
        String edit = null, update = null;


        if (socsEvent != null) {
            _modelLogger.finest("calentries is not null");
            CalendarExecutionModelContext context = new CalendarExecutionModelContext(CalendarExecutionModelContext.LOAD_EVENT_CONTEXT);

            // One row per event in the selected cell. The permission fields start at false for
            // each row, so an event whose calendar is not in the map gets false for all of them.
            for (int i = 0; i < componentCount; i++) {
                appendRow();
                event = (SOCSEvent) socsEvent[i];
                boolean isOwned = false, isOrganizer = false, isAttendee = false;
                boolean canDelete = false, hasReadAccess = false, hasWriteAccess = false, hasFreeBusyAccess = false; // used by Permission setting code.
                _modelLogger.fine("printing Event in Model Fields ");
                if (_isINFOLoggable) {
                    _modelLogger.info("Event is " + socsEvent[i].toString());
                }
                setCurrentEvent(event);
                super.retrieve(context);	  // this is being set so that model can deal with its event fields.

                try {
                    // Every row of a cell holding more than one event is marked conflicting, not
                    // just the overlapping pair.
                    if (componentCount > 1) {
                        setValue(FIELD_IS_CONFLICTING, "true");
                        _modelLogger.finest("conflictinmg is true");
                    } else {
                        setValue(FIELD_IS_CONFLICTING, "false");
                        _modelLogger.finest("conflictinmg is false");
                    }

                    calid = event.getCalID();
                    _modelLogger.finest("calid is " + calid);
                    UWCCalendar uwccal = (UWCCalendar) calendars.get(calid);

                    if (uwccal != null) {
                        String relativeID = ((SOCSCalendar) uwccal.getCalendar()).getRelativeCalId();

                        //Added code for permissions. set appropriate model fields.
                        if (!isAnonymous) {
                            isOwned = UWCUserHelper.isUserTheCalendarOwner(_reqCtx, relativeID, uid);
                            if (!isOwned) {
                                String commonName = null;

                                commonName = ((SOCSCalendar) uwccal.getCalendar()).getOwnerCommonName();
                                _modelLogger.finest("commonname is " + commonName);
                                setValue(FIELD_CALENDAR_OWNER_COMMON_NAME, commonName);
                            }
                            isOrganizer = event.isCalIdTheOrganizer(relativeID);
                            if (event.getAttendee(relativeID) != null) {
                                isAttendee = true;
                            }
                            _modelLogger.finest("isCalIdTheOrganizer is " + isOrganizer);
                            _modelLogger.finest("isCalIdTheAttendee is " + isAttendee);

                            // Write access implies read access, so the separate read check is only
                            // made when write is missing.
                            hasWriteAccess = UWCUserHelper.hasCalendarPermission(uwccal, uid, "c", "w");
                            if (hasWriteAccess) {
                                hasReadAccess = true; // if user has write access, they have read access.
                            } else {
                                hasReadAccess = UWCUserHelper.hasCalendarPermission(uwccal, uid, "c", "r");
                            }
                            canDelete = UWCUserHelper.hasCalendarPermission(uwccal, uid, "c", "d");
                            hasFreeBusyAccess = UWCUserHelper.hasCalendarPermission(uwccal, uid, "c", "f");
                            _modelLogger.finest(" hasReadAccess is " + hasReadAccess);
                            _modelLogger.finest(" hasWriteAccess is " + hasWriteAccess);
                            _modelLogger.finest(" hasDeleteAccess is " + canDelete);
                            _modelLogger.finest(" hasFreeBusyAccess is " + hasFreeBusyAccess);
                        } else // isanonymous
                        {
                            String commonName = null;
                            Properties props = new Properties();
                            Properties calProps = SOCSCalendar.getCalProps(relativeID,
                                    UWCApplicationHelper.getWCAPHost(),
                                    UWCApplicationHelper.getWCAPPort(), props);
                            if (calProps != null) {
                                commonName = calProps.getProperty("COMMON_NAME");
                                setValue(FIELD_CALENDAR_OWNER_COMMON_NAME, commonName);
                            }
                        }
                    }
                    // After the loop this holds the value for the last row. If the cell is empty
                    // it keeps the value from an earlier call.
                    isOwnedCalendarSpanningSlot = isOwned;
                    if (isOwned) {
                        _modelLogger.finest("owned cal is true  ");
                        setValue(FIELD_OWNED, "true");
                    } else {
                        _modelLogger.finest("owned cal is true  ");
                        setValue(FIELD_OWNED, "false");
                    }

                    setValue(FIELD_CAN_DELETE, canDelete ? "true" : "false");

                    edit = "false";
                    update = "false";
                    // Without write access, both edit and update stay false. With it, being the
                    // organizer allows edit and being an attendee allows update. A calendar that
                    // is neither gets false for both.
                    if (hasWriteAccess) {
                        // use the organizer and attendee flags to set update and edit appropriately.
                        if (isOrganizer && isAttendee) {
                            edit = "true";
                            update = "true";
                        } else if (isAttendee) {
                            edit = "false";
                            update = "true";
                        } else if (isOrganizer) {
                            edit = "true";
                            update = "false";
                        }

                    }
                    _modelLogger.finest("field edit is " + edit);
                    _modelLogger.finest("field update is " + update);

                    setValue(FIELD_EDIT, edit);
                    setValue(FIELD_UPDATE, update);


                    if (hasWriteAccess) {
                        _modelLogger.fine("User Has write Permission");
                        setValue(FIELD_CAN_MODIFY, "true");
                    } else {
                        _modelLogger.fine("User doe not have write Permission");
                        setValue(FIELD_CAN_MODIFY, "false");
                    }
                    if (hasReadAccess) {
                        _modelLogger.fine("User Has Read Permission");
                        setValue(FIELD_CAN_READ, "true");
                    } else {
                        _modelLogger.fine("User doe not have read Permission");
                        setValue(FIELD_CAN_READ, "false");
                    }

                    // If FreeBusy permission is available, then set the field.

                    if (hasFreeBusyAccess) {
                        _modelLogger.fine("User Has freebusy Permission");
                        setValue(FIELD_ISFREEBUSYONLY, "true");
                    } else {
                        _modelLogger.fine("User doe not have freebusy Permission");
                        setValue(FIELD_ISFREEBUSYONLY, "false");
                    }

                } catch (OperationNotSupportedException e) {
                    _modelLogger.severe("OperationNotSupportedException Exception" + e.getMessage());
                    throw new ModelControlException();
                } catch (UWCException e) {
                    // UWCException details are passed on. The other exception types are rethrown
                    // without a message.
                    _modelLogger.severe("UWCException Exception" + e.getMessage());
                    throw new ModelControlException(e.getDetails());
                } catch (Exception e) {
                    _modelLogger.severe("Exception " + e.getMessage());
                    throw new ModelControlException();
                }

            }
        }

        // Puts the cursor before the first row so the caller reads the rows from the start.
        beforeFirst();
        _modelLogger.exiting(CLASS_NAME, "retrieve()");
        return null;

    }

    /** Setter for day interval.
     * Required to start inserting values.
     * @param interval interval as String in ISO format, for example "PT1H"
     */
    public void setDayInterval(String
            interval) {
        // ISO 8601 duration. Only its hours and minutes are used, and only by the next non-all-day
        // sort.
        this.usersDayInterval = interval;
    }

    /** Setter for day start time.
     * Required to start inserting values.
     * @param startTime start time of the day
     */
    public void setDayStartTime(DateTime startTime) {
        // Read only by the first non-all-day sort, which runs once per instance. Setting it after
        // that has no effect on the grid.
        this.usersDayStart = startTime;
    }

    /** Setter for day end time.
     * Required to start inserting values.
     * @param endTime end time of the day
     */
    public void setDayEndTime(DateTime endTime) {
        this.usersDayEnd = endTime;
    }

    /**
     * Setter for property dayIndex.
     * @param i the index of the day
     */
    public void setDayIndex(int i) {
        // Day of the week, 0 to 6, counted from the week's first day. retrieve reads it.
        this.dayIndex = i;
    }

    /**
     * Setter for property timeIndex.
     * @param i the index of the timeslot
     */
    public void setTimeIndex(int i) {
        // Time slot 0 to 47. It only matters for the non-all-day retrieve.
        this.timeIndex = i;
    }

    /**
     * sortAllDayEvents method is responsible for sorting allday events and adding them to the weekAllDayEventsList arraylist. This involves calculating the relevant day slots (there is no Start and end Time Slots for allday events) and adding them to the relevant weekAllDayEventsList slots.
     * (This is an allday event implementation of the sortNonAllDayEvents method.)
     * Go through each event.
     * Determine the start and end day entries
     * Add the event to each of these entries.
     *
     */
    public void sortAllDayEvents() {
        _modelLogger.entering(CLASS_NAME, "sortAllDayEvents()");
        SOCSEvent event = null;

        DateTime startTime = cbm.getStartTime();
        DateTime endTime = cbm.getEndTime();

        DateTime start = null;
        DateTime end = null;

        int startIndex = 0, endIndex = 0;
        int numEvents = 0;
        weekAllDayEventsList = new ArrayList[7];
        ArrayList list = cbm.getAllDayEvents();
        if (list != null) {
            numEvents = list.size();
        }

        _modelLogger.fine(" numEvents is .. " + numEvents);
        for (int i = 0; i < numEvents; i++) {
            event = (SOCSEvent) list.get(i);
            start = event.getStart();
            end = event.getEnd();

            // Same weekday-distance rule as the non-all-day sort. A week starting Sunday (1) and
            // an event starting Wednesday (4) give (7 + 3) % 7 = 3.
            if (start != null && startTime != null) {

                _modelLogger.fine(" AllDayEvent Start Time is .. " + start.toISO8601());
                _modelLogger.fine(" weektart Time is .. " + startTime.toISO8601());
                if (start.after(startTime))
                    startIndex = (7 + (start.get(Calendar.DAY_OF_WEEK) - startTime.get(Calendar.DAY_OF_WEEK))) % 7;
                else
                    startIndex = 0;
            } else {
                _modelLogger.fine("event start time is null");
                startIndex = 0;
            }

            if (end != null && startTime != null && endTime != null) {
                // An end at or after the week end maps to 7, so day 6 is included. With no end,
                // only the start day is used.
                if (end.before(endTime)) {
                    endIndex = (7 + (end.get(Calendar.DAY_OF_WEEK) - startTime.get(Calendar.DAY_OF_WEEK))) % 7;
                }
                else {
                    endIndex = 7;
                }

                _modelLogger.fine(" AllDayEvent End Time is .. " + end.toISO8601());
                if (endIndex > 7)
                    endIndex = 7;
            } else {
                _modelLogger.fine("event start time is null");
                endIndex = startIndex;
            }

            if (_isFINELoggable) {
                _modelLogger.fine("StartdaySlot is" + startIndex);
            }
            if (_isFINELoggable) {
                _modelLogger.fine("EnddaySlot is" + endIndex);
            }
            int j = startIndex;
            // The do-while adds the event to days startIndex up to, but not including, endIndex.
            // It always adds at least the start day, even when endIndex is not above startIndex.
            do {
                if (weekAllDayEventsList[j] == null) {
                    _modelLogger.fine("AllDayEventsList is null");
                    weekAllDayEventsList[j] = new ArrayList();

                }
                //store the event
                _modelLogger.fine("Store the event in weekAllDayEvents ArrayList");
                (weekAllDayEventsList[j]).add(event);
                _modelLogger.fine("Store the event in weekAllDayEvents ArrayList : Done");
                j++;
            } while (j < endIndex);
        }
        _modelLogger.exiting(CLASS_NAME, "sortAllDayEvents()");
    } //end of sortAllDayEvents

    /**
     * The algorithm for sorting NonAllDayEvents is as follows:
     * Go through each event.
     * Determine the start and end day and time slots
     * Add the event to the entry of its start slot, or to the start slot of the event already covering that slot.
     * ie each ArrayList in the WeekEventsModel contains  multiple events pertaining to the same timeslot.
     */
    public void sortNonAllDayEvents() {
        _modelLogger.entering(CLASS_NAME, "sortNonAllDayEvents()");
        SOCSEvent event = null;

        DateTime startTime = cbm.getStartTime(); //Start time of Week
        DateTime endTime = cbm.getEndTime(); //End time of the Week

        DateTime start = null;
        DateTime end = null;

        int numEvents = 0;
        ArrayList list = cbm.getNonAllDayEvents();
        if (list != null) {
            numEvents = list.size();
        }

        int spans = 0;
        int daysIndex = 0, hoursIndex = 0, minutesIndex = 0;



        _modelLogger.fine(" numEvents is .. " + numEvents);
        // Missing user settings fall back to 09:00, 18:00 and one hour. These defaults are stored
        // in the fields, so they also apply to later calls.
        if (usersDayStart == null) {
            //get the default times for 9:00 and 18:00
            usersDayStart = new DateTime();
            usersDayStart.setTime(9, 0, 0);
        }
        if (usersDayEnd == null) {
            usersDayEnd = new DateTime();
            usersDayEnd.setTime(18, 0, 0);
        }
        if (usersDayInterval == null) {
            usersDayInterval = "PT1H";
        }
        int startHours = usersDayStart.getHours();
        int startMinutes = usersDayStart.getMinutes();

        //get a dateduration from the interval string
        try {
            // Only the hours and minutes of the duration count, so "PT1H" gives 60 and "PT1H30M"
            // gives 90. If parsing fails, the previous value stays, which starts at 30. The value
            // must be above zero, since it divides every slot offset below.
            Duration interval = new Duration(usersDayInterval);
            //get minutes
            timeSlotInterval = (60 * interval.getHours()) + interval.getMinutes();
        } catch (Exception e) {
            _modelLogger.fine("Unable to set TimeSlot Interval");
        }
        // The slot arrays must hold every slot of a whole day at this interval.
        int slotsPerDay = (24 * 60) / timeSlotInterval + 1;
        if (slotsPerDay > isSlotFilled[0].length) {
            weekEventsList = new ArrayList[7][slotsPerDay];
            isSlotFilled = new boolean[7][slotsPerDay];
            eventDaySlotIndex = new int[7][slotsPerDay];
            eventTimeSlotIndex = new int[7][slotsPerDay];
            maxEndDateTimeForSlot = new DateTime[7][slotsPerDay];
            relativeCalendarId = new String[7][slotsPerDay];
        }

        for (int i = 0; i < numEvents; i++) {
            event = (SOCSEvent) list.get(i);
            weekOverflow = false;

            try {
                if (_isFINELoggable) {
                    _modelLogger.fine(" Event .. " + event.toRFC2445());
                }
            } catch (Exception e) {
            }

            start = event.getStart();
            end = event.getEnd();

            if (start != null && end != null && startTime != null) {
                // subtract the last second, so that an event ending on a slot boundary
                // does not take up the following slot
                end = (DateTime) event.getEnd().clone();
                if (!end.equals(start))
                    end.add(Calendar.SECOND, -1);

                daysIndex = end.getDay() - start.getDay();
                if (daysIndex > 0)
                    spans = 1;

                if (_isFINELoggable) {
                    _modelLogger.fine(" Event is from.. " + start.toISO8601() + " to " + end.toISO8601());
                }
                // The day slot is the weekday distance from the week's first day, taken modulo 7.
                // A week starting Monday (DAY_OF_WEEK 2) and an event on Sunday (1) give (7 - 1) %
                // 7 = 6. Anything starting at or before the week start goes to day 0, and an end
                // at or after the week end goes to day 6 and sets weekOverflow.
                if (start.after(startTime))
                    currentStartDaySlot = (7 + (start.get(Calendar.DAY_OF_WEEK) - startTime.get(Calendar.DAY_OF_WEEK))) % 7;
                else
                    currentStartDaySlot = 0;
                if (end.before(endTime)) {
                    currentEndDaySlot = (7 + (end.get(Calendar.DAY_OF_WEEK) - startTime.get(Calendar.DAY_OF_WEEK))) % 7;
                }
                else {
                    currentEndDaySlot = 6;
                    weekOverflow = true;
                }

                hoursIndex = start.getHours() - startHours;
                minutesIndex = start.getMinutes() - startMinutes;

                // An event starting before the user's day start, or before the week start, is put
                // into time slot 0.
                if (hoursIndex * 60 + minutesIndex >= 0) {
                    if (_isFINELoggable) {
                        _modelLogger.fine("start hour > " + startHours);
                    }
                    // The start slot is the minutes from the user's day start, divided by the
                    // interval and rounded down. With a 09:00 start and a 60-minute interval,
                    // 10:30 gives (60 * 1 + 30) / 60 = 1. Minutes may be negative here: a 09:30
                    // start and a 10:15 event give 60 - 15 = 45, so slot 0.
                    if (start.after(startTime))
                        currentStartTimeSlot = (60 * hoursIndex + minutesIndex) / timeSlotInterval;
                    else
                        currentStartTimeSlot = 0;
                }
                else
                    currentStartTimeSlot = 0;

                // An end before the user's day start yields end slot 0, so on a single day no cell
                // is filled for it.
                hoursIndex = end.getHours() - startHours;
                minutesIndex = end.getMinutes() - startMinutes;
                // only an end at or after the start of the day is taken into account

                if (hoursIndex * 60 + minutesIndex >= 0) {
                    if (_isFINELoggable) {
                        _modelLogger.fine("end hour > " + startHours);
                    }
                    if (end.before(endTime)) {
                        // The end slot is a ceiling of the minutes from the user's day start, so a
                        // partly used slot counts as taken. With a 09:00 start and a 60-minute
                        // interval, an end of 11:15 becomes 11:14:59 after the one-second step,
                        // giving 134 minutes, 134 / 60 = 2 with a remainder, so slot 3. That bound
                        // is exclusive: updateSlots fills slots while the index is below it.
                        currentEndTimeSlot = (60 * hoursIndex + minutesIndex) / timeSlotInterval;
                        if (_isFINELoggable) {
                            _modelLogger.fine("end time slot before remainder-check:" + currentEndTimeSlot);
                        }
                        if ((60 * hoursIndex + minutesIndex) % timeSlotInterval > 0) {
                            currentEndTimeSlot++;
                        }
                    // if calculated end has remainder minutes, or has start and end equals, then add one more column slot
                        else if (end.equals(start)) {
                            currentEndTimeSlot++;
                        }
                        if (_isFINELoggable) {
                            _modelLogger.fine("end time slot after remainder-check:" + currentEndTimeSlot);
                        }
                    }
                    else {
                        // end is beyond the end of the week, so take the whole day
                        int totalMinutes = (60 * usersDayEnd.getHours() + usersDayEnd.getMinutes()) -
                                (60 * usersDayStart.getHours() + usersDayStart.getMinutes());
                        // A full day is the span from day start to day end, divided by the
                        // interval and rounded up. 09:00 to 18:00 with a 60-minute interval gives
                        // 540 / 60 = 9 slots, and with a 45-minute interval 540 / 45 = 12.
                        currentEndTimeSlot = totalMinutes / timeSlotInterval;
                        if (totalMinutes % timeSlotInterval > 0) {
                            currentEndTimeSlot++;
                        }
                    }
                }
                else
                    currentEndTimeSlot = 0;
            } else {
                // Events with no start or end, or when the week has no start, all land in cell
                // [0,0].
                _modelLogger.fine("event start time is null");
                currentStartDaySlot = 0;
                currentStartTimeSlot = 0;
                currentEndDaySlot = 0;
                currentEndTimeSlot = 0;
            }

            if (_isFINELoggable) {
                _modelLogger.fine("Start[Day,Time] slot : [" + currentStartDaySlot + "," + currentStartTimeSlot + "]");
                _modelLogger.fine("End[Day,Time] slot : [" + currentEndDaySlot + "," + currentEndTimeSlot + "]");
            }
            maxEndDateTime = end;
            // If another event already covers the start cell, this event is filed under the cell
            // where that covering event starts. Overlapping events therefore share one list, and
            // that list is what the conflict checks count. The block's end then becomes the later
            // of the two ends.
            if (isSlotFilled[currentStartDaySlot][currentStartTimeSlot]) {
                //calculate the location of the start slot.

                DateTime tempMaxEndDateTime;
                int tempDaySlot = eventDaySlotIndex[currentStartDaySlot][currentStartTimeSlot];
                int tempTimeSlot = eventTimeSlotIndex[currentStartDaySlot][currentStartTimeSlot];
                if (_isFINELoggable) {
                    _modelLogger.fine("tempSlot[Day,Time] : [" + tempDaySlot + "," + tempTimeSlot + "]");
                }
                tempMaxEndDateTime = maxEndDateTimeForSlot[tempDaySlot][tempTimeSlot];

                if (_isFINELoggable) {
                    _modelLogger.fine("tempMaxEndDateTime :" + tempMaxEndDateTime.toISOString());
                }
                currentStartDaySlot = tempDaySlot;
                currentStartTimeSlot = tempTimeSlot;

                if (end.after(tempMaxEndDateTime)) {
                    if (_isFINELoggable) {
                        _modelLogger.fine("Existing slot already big enough.");
                    }
                    maxEndDateTime = end;
                }
                else {
                    if (_isFINELoggable) {
                        _modelLogger.fine("Expanding existing slot.");
                    }
                    maxEndDateTime = tempMaxEndDateTime;
                }
            } else {
                maxEndDateTime = end;
            }

            if (weekEventsList[currentStartDaySlot][currentStartTimeSlot] == null) {
                //arraylist has'nt been initialised,perhaps the first event.
                if (_isFINELoggable) {
                    _modelLogger.fine("initialize timeSlot ArrayList");
                }
                weekEventsList[currentStartDaySlot][currentStartTimeSlot] = new ArrayList();
            } //events arraylist is null

            //store the event
            weekEventsList[currentStartDaySlot][currentStartTimeSlot].add(event);

            updateSlots(event);

        }
        _modelLogger.exiting(CLASS_NAME, "sortNonAllDayEvents()");
    }

    /**
     * this method is used to update the other slots in the table which
     * are spanned by longer events
     * @param event is the current event
     */
    private void updateSlots(VEvent event) {
        // Uses the slot fields that sortNonAllDayEvents set for the current event:
        // currentStartDaySlot, currentStartTimeSlot, currentEndDaySlot, currentEndTimeSlot,
        // maxEndDateTime and weekOverflow. It must be called right after they are set for that
        // event.
        _modelLogger.entering(CLASS_NAME, "updateSlots()");
        DateTime startDateTime = null;
        DateTime spanEndDateTime = null;
        String relativeCalid = null;
        //we need to extend the values of the slots taken up by the event
        //          if the event is longer than 1 timeslot or
        //          exeeds the time of the currentEndTimeSlot
        try
        {
            startDateTime = (DateTime) event.getStartTime().clone();
            relativeCalid = event.getCalID();
        } catch (Exception e) {
        }

        int daySlot = currentStartDaySlot;
        int timeSlot = currentStartTimeSlot;
        int daySpan = currentEndDaySlot - currentStartDaySlot;
        int timeSpan = 0; // always current end needs to be determined yet again for each span, since we can have all or partial.
        int index = 0;
        int tempDaySlot = daySlot;
        int tempTimeSlot = timeSlot;
        DateTime endDateTime = null;
        //this is the slot we wish to compare all other updates
        if (_isFINELoggable) {
            _modelLogger.fine("event spans " + daySpan + " days, weekOverflow = " + weekOverflow);
        }
        // An event that crosses into another day, or past the week, fills its first day down to
        // the last slot of the user's day. Its block end on that day is set to 23:59:59 of its
        // start date. An event within one day fills only up to currentEndTimeSlot.
        if ((daySpan > 0) || weekOverflow) // if it spans or event is overflowing
        {
            // spans more than one day, so the first day is filled up to the end of the day
            int totalMinutes = (60 * usersDayEnd.getHours() + usersDayEnd.getMinutes()) -
                    (60 * usersDayStart.getHours() + usersDayStart.getMinutes());
            timeSpan = totalMinutes / timeSlotInterval;
            if (totalMinutes % timeSlotInterval > 0) {
                timeSpan++;
            }
            startDateTime.setTime(23, 59, 59);
            spanEndDateTime = (DateTime) startDateTime.clone();
        }
        else {
            // spans within the day which the event started.
            timeSpan = currentEndTimeSlot;
            spanEndDateTime = maxEndDateTime;
        }

        if (_isFINELoggable) {
            _modelLogger.fine("relativeCalid is" + relativeCalid);
        }
        // Iteration k handles day currentStartDaySlot + k. Intermediate days are filled from slot
        // 0 to the full-day count, and the last day from slot 0 to currentEndTimeSlot. Once the
        // index passes daySpan, neither branch below runs, so the day index past 6 is never used
        // to store anything.
        do {
            daySlot = tempDaySlot;
            if (_isFINELoggable) {
                _modelLogger.fine("dayIndex :" + daySlot);
            }
            timeSlot = tempTimeSlot;
            if (_isFINELoggable) {
                _modelLogger.fine("timeEndIndex is" + timeSpan);
            }
            if (_isFINELoggable) {
                _modelLogger.fine("startSlot[Day,Time] : [" + (tempDaySlot) + "," + (tempTimeSlot) + "]");
            }
            if (_isFINELoggable) {
                _modelLogger.fine("spanEndDateTime :" + spanEndDateTime);
            }
            if (_isFINELoggable) {
                _modelLogger.fine("<before loop> timeIndex is" + timeSlot);
            }
            // Marks every covered cell as filled and points it back to the cell where its block
            // starts. Later events landing on any of these cells are merged into that start cell
            // by sortNonAllDayEvents.
            while (timeSlot < timeSpan) {
                if (_isFINELoggable) {
                    _modelLogger.fine("timeIndex is" + timeSlot);
                }

                isSlotFilled[daySlot][timeSlot] = true;

                eventDaySlotIndex[daySlot][timeSlot] = tempDaySlot;
                eventTimeSlotIndex[daySlot][timeSlot] = tempTimeSlot;
                maxEndDateTimeForSlot[daySlot][timeSlot] = spanEndDateTime;
                relativeCalendarId[daySlot][timeSlot] = relativeCalid;

                timeSlot++;
            }

            if (_isFINELoggable) {
                _modelLogger.fine("index is" + index);
            }

            index++;
            timeSlot = 0; //set the timeSlot to start from zero
            daySlot++;
            tempDaySlot = daySlot;
            tempTimeSlot = timeSlot;
            if (_isFINELoggable) {
                _modelLogger.fine("dayIndex is" + daySlot);
            }

            // setTime and add act on the clone taken at the top of this method.
            startDateTime.add(Calendar.DATE, 1);
            /*
             * the update of the current spanned table for one day has been determined and the next day entry needs to be made. However _ONLY_ if the daySpan has not yet reached its end.
             * There is an advancement of the startDateTime, which reflects on the end DateTimes in the table records
             */
            if (index == daySpan) // we have spanned the final day
            {
                // The event is added again to slot 0 of each following day, so
                // fetchNonAllDayEvents on that cell returns it once more.
                timeSpan = currentEndTimeSlot;
                spanEndDateTime = maxEndDateTime;
                if (weekEventsList[daySlot][timeSlot] == null) {
                    weekEventsList[daySlot][timeSlot] = new ArrayList();
                }
                weekEventsList[daySlot][timeSlot].add(event);
            } // if included the final day
            else if (index < daySpan) // intermediary days
            {
                // For an intermediate day, the block end is 23:59:59 of that day, since
                // startDateTime has just been moved on by one day.
                endDateTime = (DateTime) startDateTime.clone();
                spanEndDateTime = endDateTime;

                //              store the event in the next arraylist slot
                if (weekEventsList[daySlot][timeSlot] == null) {
                    weekEventsList[daySlot][timeSlot] = new ArrayList();

                }
                weekEventsList[daySlot][timeSlot].add(event);
            }
        } while (index <= daySpan);

        _modelLogger.exiting(CLASS_NAME, "updateSlots()");
    }//updateSlots


    /**
     * fetchAllDayEvents fetches the current allday events pertaining to a passed in slot.
     *
     */
    public CalendarComponent[] fetchAllDayEvents(int daySlot) {
        CalendarComponent[] events = null;
        _modelLogger.entering(CLASS_NAME, "fetchAllDayEvents()");

        if (_isFINELoggable) {
            _modelLogger.fine("fetching AllDay Events for slot" + daySlot);
        }

        ArrayList list = weekAllDayEventsList[daySlot];
        if (list == null) {
            if (_isFINELoggable) {
                _modelLogger.fine("WeekViewEventsModel: fetchAllDayEvents:List is null... return");
            }
            _modelLogger.exiting(CLASS_NAME, "fetchAllDayEvents()");
            return events;
        }

        // Every stored element must be a SOCSEvent, or toArray throws ArrayStoreException. An
        // empty day returns null rather than an empty array.
        events = new SOCSEvent[list.size()];
        _modelLogger.fine("return SortedAllDayEvents : done");
        _modelLogger.exiting(CLASS_NAME, "fetchAllDayEvents()");
        return (CalendarComponent[]) list.toArray(events);
    }

    /**
     * isConflictingAllDayEventSlot checks whether a particular daySlot contains a conflicting AllDayEvent or not.
     *
     */
    public boolean isConflictingAllDayEventSlot(int daySlot) {
        ArrayList list = null;
        _modelLogger.entering(CLASS_NAME, "isConflictingAllDayEventSlot()");
        if (_isFINELoggable) {
            _modelLogger.fine("checking conflicts for slot.." + " day=" + daySlot);
        }

        list = weekAllDayEventsList[daySlot];

        if (list == null) {
            _modelLogger.fine("daySlot List is null... Empty.. return false");
            _modelLogger.exiting(CLASS_NAME, "isConflictingAllDayEventSlot()");
            return false;
        }
        if (list.size() == 0) {
            _modelLogger.fine("daySlot List is null... Empty.. return false");
            _modelLogger.exiting(CLASS_NAME, "isConflictingAllDayEventSlot()");
            return false;
        }

        if (list.size() > 1) {
            _modelLogger.fine(" more than one event..return true");
            _modelLogger.exiting(CLASS_NAME, "isConflictingAllDayEventSlot()");
            return true;
        }

        _modelLogger.exiting(CLASS_NAME, "isConflictingAllDayEventSlot()");
        return false;
    }

//isConflictingAllDayEventSlot ends


    /**
     * isEmptyAllDayEventSlot checks whether a particular daySlot is empty or not.
     * @return true if list is empty
     */
    public boolean isEmptyAllDayEventSlot(int daySlot) {
        ArrayList list = null;
        _modelLogger.entering(CLASS_NAME, "isEmptyAllDayEventSlot()");
        if (_isFINELoggable) {
            _modelLogger.fine("checking emptiness for slot.." + " day=" + daySlot);
        }

        list = weekAllDayEventsList[daySlot];

        if (list == null) {
            _modelLogger.fine("daySlot List is null... Empty.. return true");
            _modelLogger.exiting(CLASS_NAME, "isEmptyAllDayEventSlot()");
            return true;
        }
        if (list.size() == 0) {
            _modelLogger.fine("daySlot List is null... Empty.. return true");
            _modelLogger.exiting(CLASS_NAME, "isEmptyAllDayEventSlot()");
            return true;
        }

        _modelLogger.exiting(CLASS_NAME, "isEmptyAllDayEventSlot()");
        return false;
    }

    //isEmptyAllDayEventSlot ends


    /**
     * getNumAllDayEvents returns the number of AllDay Events within each day slot.
     *
     */
    public int getNumAllDayEvents(int daySlot) {
        ArrayList list = null;
        _modelLogger.entering(CLASS_NAME, "getNumAllDayEvents()");

        if (_isFINELoggable) {
            _modelLogger.fine("checking numEvents for slot.." + " day=" + daySlot);
        }


        list = weekAllDayEventsList[daySlot];

        if (list == null) {
            _modelLogger.exiting(CLASS_NAME, "getNumAllDayEvents()");
            return 0;
        }
        if (list.size() == 0) {
            _modelLogger.exiting(CLASS_NAME, "getNumAllDayEvents()");
            return 0;
        }

        _modelLogger.exiting(CLASS_NAME, "getNumAllDayEvents()");
        return list.size();
    }//getNumAllDayEvents


    /**
     * fetchNonAllDayEvents fetches the current events pertaining to a passed in slot.
     *
     */
    public CalendarComponent[] fetchNonAllDayEvents(int xIndex, int yIndex) {
        CalendarComponent[] events = null;
        _modelLogger.entering(CLASS_NAME, "fetchNonAllDayEvents()");

        if (_isFINELoggable) {
            _modelLogger.fine("fetching Events for slot.." + " day=" + xIndex + "time=" + yIndex);
        }

        if (weekEventsList[xIndex] == null) {
            _modelLogger.fine(" WeekEventsModel: fetchNonAllDayEvents : daySlot List is null... return");
            _modelLogger.exiting(CLASS_NAME, "fetchNonAllDayEvents()");
            return events;
        }

        // Returns only events filed at this cell, which means events starting here or merged into
        // a block starting here. Cells that are only covered by an event return null.
        ArrayList list = weekEventsList[xIndex][yIndex];
        if (list == null) {
            _modelLogger.fine(" WeekEventsModel: fetchNonAllDayEvents : List is null or empty..return");
            _modelLogger.exiting(CLASS_NAME, "fetchNonAllDayEvents()");
            return events;
        }
        if (list.size() == 0) {
            _modelLogger.fine(" WeekEventsModel: fetchNonAllDayEvents : List is null or empty..return");
            _modelLogger.exiting(CLASS_NAME, "fetchNonAllDayEvents()");
            return events;
        }

        // The array is sized exactly to the list, so toArray fills and returns this same array.
        events = new SOCSEvent[list.size()];
        _modelLogger.fine(" return sortedNonAllDayEvents : done");

        _modelLogger.exiting(CLASS_NAME, "fetchNonAllDayEvents()");
        return (CalendarComponent[]) list.toArray(events);
    }

    ///fetchNonAllDayEvents ends


    /**
     * isConflictingNonAllDayEventSlot checks whether a particular slot contains more than one event.
     *
     */
    public boolean isConflictingNonAllDayEventSlot(int xIndex, int yIndex) {
        ArrayList list = null;
        _modelLogger.entering(CLASS_NAME, "isConflictingNonAllDayEventSlot()");

        if (_isFINELoggable) {
            _modelLogger.fine("checking conflicts for slot.." + " day=" + xIndex + "time=" + yIndex);
        }

        if (weekEventsList[xIndex] == null) {
            _modelLogger.fine("daySlot List is null... Empty.. return false");
            _modelLogger.exiting(CLASS_NAME, "isConflictingNonAllDayEventSlot()");
            return false;
        }

        list = weekEventsList[xIndex][yIndex];

        if (list == null) {
            _modelLogger.fine(" timeSlot List is null or empty..return false");
            _modelLogger.exiting(CLASS_NAME, "isConflictingNonAllDayEventSlot()");
            return false;
        }
        if (list.size() == 0) {
            _modelLogger.fine(" timeSlot List is null or empty..return false");
            _modelLogger.exiting(CLASS_NAME, "isConflictingNonAllDayEventSlot()");
            return false;
        }

        if (list.size() > 1) {
            _modelLogger.fine(" more than one event..return true");
            _modelLogger.exiting(CLASS_NAME, "isConflictingNonAllDayEventSlot()");
            return true;
        }

        _modelLogger.exiting(CLASS_NAME, "isConflictingNonAllDayEventSlot()");
        return false;
    }

    ///isConflictingNonAllDayEventSlot ends


    /**
     * isEmptyNonAllDayEventSlot checks whether a particular slot is covered by an event or not.
     *
     */
    public boolean isEmptyNonAllDayEventSlot(int xIndex, int yIndex) {
        boolean printThis = false;
        _modelLogger.entering(CLASS_NAME, "isNonAllDayEventSlot()");
        // This reads the coverage flag. A cell inside a longer event counts as not empty even
        // though isNonAllDayEventSlot is false for it.
        printThis = !isSlotFilled[xIndex][yIndex];
        if (_isFINELoggable) {
            _modelLogger.fine("returning " + !isSlotFilled[xIndex][yIndex]);
        }
        return printThis;
    }

    ///isEmptyNonAllDayEventSlot ends

    /** returns the array containing the MaxEndDateTime pertaining to a slot. If there is only one event in the slot, then this is equal to the event endDateTime. If there were several events, then the correct one is returnd as  determined in the sorting algorithm.
     * The endDateTime could be null if no events pertain to the slot...
     */
    public DateTime[][] getMaxEndTimeArray() {
        // Returns the internal array, not a copy, so writes by the caller change the model. Cells
        // no event covers hold null.
        return maxEndDateTimeForSlot;
    }

    /**
     * Checks if at least one nonAllDayEvent is stored for the slot. If the slot is empty the returned value = false. Otherwise it is true.
     */
    public boolean isNonAllDayEventSlot(int xIndex, int yIndex) {
        ArrayList list = null;
        _modelLogger.entering(CLASS_NAME, "isNonAllDayEventSlot()");

        if (_isFINELoggable) {
            _modelLogger.fine("checking event for slot.." + " day=" + xIndex + "time=" + yIndex);
        }

        if (weekEventsList[xIndex] == null) {
            _modelLogger.fine("daySlot List is null... Empty.. return false");
            _modelLogger.exiting(CLASS_NAME, "isNonAllDayEventSlot()");
            return false;
        }

        list = weekEventsList[xIndex][yIndex];

        if (list == null) {
            _modelLogger.fine(" timeSlot List is null or empty..return false");
            _modelLogger.exiting(CLASS_NAME, "isNonAllDayEventSlot()");
            return false;
        }
        if (list.size() == 0) {
            _modelLogger.fine(" timeSlot List is null or empty..return false");
            _modelLogger.exiting(CLASS_NAME, "isNonAllDayEventSlot()");
            return false;
        }

        if (_isFINELoggable) {
            _modelLogger.fine(xIndex + "," + yIndex + "is not Empty..return true");
        }

        _modelLogger.exiting(CLASS_NAME, "isNonAllDayEventSlot()");
        return true;
    }

    ///isNonAllDayEventSlot ends

    /**
     * getNumNonAllDayEvents returns the number of evenst within each slot of  a week's view.
     *
     */
    public int getNumNonAllDayEvents(int xIndex, int yIndex) {
        ArrayList list = null;
        _modelLogger.entering(CLASS_NAME, "getNumNonAllDayEvents()");

        if (_isFINELoggable) {
            _modelLogger.fine("checking numEvents for slot.." + " day=" + xIndex + "time=" + yIndex);
        }

        if (weekEventsList[xIndex] == null) {
            _modelLogger.fine("daySlot List is null... Empty.. return 0");
            _modelLogger.exiting(CLASS_NAME, "getNumNonAllDayEvents()");
            return 0;
        }

        list = weekEventsList[xIndex][yIndex];

        if (list == null) {
            _modelLogger.fine(" timeSlot List is null or empty..return true");
            _modelLogger.exiting(CLASS_NAME, "getNumNonAllDayEvents()");
            return 0;
        }
        if (list.size() == 0) {
            _modelLogger.fine(" timeSlot List is null or empty..return true");
            _modelLogger.exiting(CLASS_NAME, "getNumNonAllDayEvents()");
            return 0;
        }

        if (_isFINELoggable) {
            _modelLogger.fine("numEvents is.." + list.size());
        }

        _modelLogger.exiting(CLASS_NAME, "getNumNonAllDayEvents()");
        return list.size();
    }

    ///getNumNonAllDayEvents ends



    /**
     * This function calculates the conflict index for a cmponenet list
     * @param events  the list of events
     *
     */
    private String[] calculateConflictIndex(CalendarComponent[] events) {
        int eventLength = events.length;
        String[] conflicts = new String[eventLength];

        // Fewer than two events cannot conflict.
        if (eventLength < 2) {
            for (int i = 0; i < eventLength; i++) {
                conflicts[i] = "false";
            }
            return conflicts;
        }

        DateTime start, end;
        DateTime startDate, endDate;

        start = null;
        end = null;

        for (int i = 0; i < eventLength; i++) {
            try {
                start = events[i].getStart();
                end = events[i].getEnd();
                conflicts[i] = "false";

                for (int j = 0; j < eventLength; j++) {
                    if (i != j) {
                        startDate = events[j].getStart();
                        endDate = events[j].getEnd();

                        // Two events conflict when they start together, or when one starts
                        // strictly inside the other. Back-to-back events such as 10:00 to 11:00
                        // and 11:00 to 12:00 do not conflict, because 11:00 is not before 11:00.
                        if (startDate.equals(start) ||
                                (startDate.after(start) && startDate.before(end)) ||
                                (start.after(startDate) && start.before(endDate)))	//end time conflict
                        {
                            conflicts[i] = "true";
                            break;
                        } else
                            conflicts[i] = "false";

                    }
                }
            } catch (Exception e) {
            }
        }
        return conflicts;
    }

    /** informs whether the last event retrieved into the model
     * belongs to a calendar owned by the user.
     * this is set when retrieve is called
     */
    public boolean isOwnedCalendarSpanningSlot() {
        return isOwnedCalendarSpanningSlot;
    }
}
