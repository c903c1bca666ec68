/*
 * Converts one calendar event between a form's named string fields and a VEvent that
 * CalendarBaseModel can fetch or store. retrieve either copies a fetched event into the fields
 * (loadEvent) or fills defaults for a new event (loadEventDefaults). insert builds a fresh VEvent
 * from the fields and passes it to CalendarBaseModel to add, modify, reply to or delete.
 * Attendees, alarm, recurrence rule and recurrence modifier are kept in instance fields rather
 * than model fields, so callers set them between a load and an insert. setRequestContext must be
 * called first, because the load and insert paths read the user, preferences and calendar store
 * through _reqCtx.
 */
package com.sun.uwc.calclient.model;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestParticipant;
import com.meltatra.jato.model.DefaultModel;
import com.meltatra.jato.model.InsertingModel;
import com.meltatra.jato.model.InvalidContextException;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.ModelExecutionContext;
import com.meltatra.jato.model.RetrievingModel;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.sun.comclient.calendar.Attendee;
import com.sun.comclient.calendar.CalendarStore;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.Organizer;
import com.sun.comclient.calendar.RecurrencePattern;
import com.sun.comclient.calendar.VAlarm;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.socs.SOCSEvent;
import com.sun.comclient.calendar.socs.SOCSOrganizer;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalUserPreferencesModel;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.model.UWCModelControlException;
import com.sun.uwc.common.model.UserPreferencesModel;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class implements all the event component operations.
 */
public class EventsModel extends DefaultModel implements RetrievingModel, InsertingModel, RequestParticipant {
    // Current event object
    private com.sun.comclient.calendar.VEvent _currentEvent = null;
    /**
     * _eventUid, _eventRid and _eventCalid identify the event that loadEvent fetches. The fetch
     * only happens when both UID and calid are non-null; RID may be null and is passed on
     * unchanged. Setting any of the three clears _currentEvent, and setCurrentEvent clears all
     * three, so at most one source of the event is active at a time.
     */
    private String _eventUid = null;
    private String _eventRid = null;
    private String _eventCalid = null;
    /**
     * Filled from the loaded event by loadEvent and reset to null at the start of each load.
     * getOrganizer exposes it to callers; the insert paths build their own Organizer from field
     * values instead.
     */
    private Organizer _organizer = null;
    /**
     * loadEvent fills this from the fetched event, and callers may replace it through
     * setAttendees. makeTheEvent adds every element to the rebuilt event, so the array is also the
     * input for add and modify.
     */
    private Attendee[] _attendees = null;
    /**
     * Only set through setAttendeeForEventCalid; loadEvent resets it to null.
     * makeEventToUpdateStatus copies its language, dir, sent-by, user type, role, delegation and
     * member parameters onto the reply attendee when it is non-null.
     */
    private Attendee _attendeeForEventCalid = null;
    /**
     * loadEvent stores only the first alarm and the first recurrence rule of the event. The make
     * methods add _alarm back, and makeTheEvent compares _recurrence against the rule saved at
     * load time.
     */
    private VAlarm _alarm = null;
    private RecurrencePattern _recurrence = null;
    /**
     * Default start and end for a new event. loadEventDefaults fills in whichever is null and
     * keeps the result in these fields, so a later call reuses the same times instead of taking
     * the clock again.
     */
    private DateTime _start = null;
    private DateTime _end = null;
    /**
     * Passed to CalendarBaseModel.modifyEvent and deleteEvent. The value "THIS_AND_ALL" also makes
     * setEventRecurrenceID skip the RECURRENCE-ID property.
     */
    private String _modifier = null;
    /**
     * Only the value "1" (after trimming) counts as all day in loadEventDefaults; null or any
     * other string gives "false".
     */
    private String _isAllDay = null;
    /**
     * Read only by updateEvent, where it becomes the alarm change flag of the reply. modifyEvent
     * always marks the alarm as changed, whatever this holds.
     */
    private boolean _isAlarmChanged = false;
    /**
     * Forwarded to CalendarBaseModel by loadEvent only when true, so a false value never overrides
     * a flag already set there.
     */
    private boolean _isFromInvitation = false;
    private static final String CLASS_NAME = "EventsModel";
    /**
     * Assigned once in the static initializer below and shared by every instance.
     */
    private static Logger _log = null;
    /**
     * Every load and insert path passes this to UWCUserHelper, so it must be set before retrieve
     * or insert is called.
     */
    protected RequestContext _reqCtx = null;
    /**
     * Keys into this model's value map, shared with whatever view binds to these names. Fields
     * whose names start with Previous or Prev are written by loadEvent with the values seen at
     * load time; makeTheEvent compares the start, end and recurrence rule ones against the new
     * values.
     */
    public static final String FIELD_TITLE = "Title";
    public static final String FIELD_CALID = "calid";
    public static final String FIELD_CAL_PRIMARY_OWNER_NAME = "calendarPrimaryOwnerName";
    public static final String FIELD_PREVIOUS_CALID = "PreviousCalid";
    public static final String FIELD_TIME_ZONE = "TimeZone";
    public static final String FIELD_NON_RSVPS = "RSVPNotRequestedAttendees";
    public static final String FIELD_EVENT_UID = "eventUid";
    public static final String FIELD_EVENT_RID = "eventRid";
    public static final String FIELD_START_DATE_MONTH = "StartDateMonth";
    public static final String FIELD_START_DATE_DAY = "StartDateDay";
    public static final String FIELD_START_DATE_YEAR = "StartDateYear";
    public static final String FIELD_IS_ALL_DAY = "IsAllDay";
    public static final String FIELD_START_TIME_HOURS = "StartTimeHours";
    public static final String FIELD_START_TIME_MINUTES = "StartTimeMinutes";
    public static final String FIELD_DURATION_HOURS = "DurationHours";
    public static final String FIELD_DURATION_MINUTES = "DurationMinutes";
    public static final String FIELD_SHOW_AS_BUSY = "ShowAsBusy";
    public static final String FIELD_PREV_SHOW_AS_BUSY = "PreviousShowAsBusy";
    public static final String FIELD_CATEGORY = "Category";
    public static final String FIELD_PRIVACY = "Privacy";
    public static final String FIELD_PREV_PRIVACY = "PreviousPrivacy";
    public static final String FIELD_LOCATION = "Location";
    public static final String FIELD_DESCRIPTION = "Description";
    public static final String FIELD_ATTENDEE = "Attendee";
    public static final String FIELD_ATTENDEE_LIST = "AttendeeList";
    public static final String FIELD_HAS_ATTENDEES_MODIFIED = "hasAttendeesModified";
    public static final String FIELD_ATTENDEE_VALUE = "AttendeeValue";
    public static final String FIELD_ATTENDEE_COMMON_NAME = "AttendeeCommonName";
    public static final String FIELD_ATTENDEE_STATUS = "AttendeeStatus";
    public static final String FIELD_ATTENDEE_COMMENT = "AttendeeComment";
    public static final String FIELD_PARTSTAT_INFO = "partstatInfo";
    public static final String FIELD_COMMENTS = "Comment";
    public static final String FIELD_SEND_RSVP = "SendRSVP";
    /**
     * The three Previous values below are saved by loadEvent. makeTheEvent only resends the dates,
     * and only marks the recurrence rule as changed, when the new values differ from these
     * strings.
     */
    public static final String FIELD_PREVIOUS_RRULE_IN_RFC = "PreviousRRuleInRFC2445";
    public static final String FIELD_PREVIOUS_START_DATE_TIME_IN_UTC = "PreviousStartDateTimeInUTC";
    public static final String FIELD_PREVIOUS_END_DATE_TIME_IN_UTC = "PreviousEndDateTimeInUTC";
    public static final String FIELD_ISO_8601_START_DATE_TIME = "ISO8601StartDateTime";
    public static final String FIELD_ISO_8601_END_DATE_TIME = "ISO8601EndDateTime";
    public static final String FIELD_START_TIME = "StartTime";
    public static final String FIELD_END_TIME = "EndTime";
    public static final String FIELD_ACCEPT_COUNT = "AcceptCount";
    public static final String FIELD_DECLINE_COUNT = "DeclineCount";
    public static final String FIELD_NO_RESPONSE_COUNT = "NoResponseCount";
    public static final String FIELD_UNDECIDED_COUNT = "UndecidedCount";
    public static final String FIELD_IS_RECURRING = "IsRecurring";
    public static final String FIELD_IS_REMINDING = "IsReminding";
    public static final String FIELD_IS_PUBLIC = "IsPublic";
    public static final String FIELD_START_DATE = "StartDate";
    public static final String FIELD_START_DAY_DATE = "StartDayDate";
    public static final String FIELD_START_DATE_TIME = "StartDateTime";
    public static final String FIELD_ORGANIZER = "Organizer";
    public static final String FIELD_ORG_CALID = "OrgCalid";
    public static final String FIELD_ORGANIZER_EMAIL = "OrgEmail";
    public static final String FIELD_IS_CALID_THE_ORGANIZER = "IsCalIdTheOrganizer";

    // Values to specifies whether an event is opaque or transparent
    public static final String OPAQUE = "OPAQUE";
    /**
     * loadEvent and makeTheEvent write and test the TRANSP property with the literal strings
     * "OPAQUE" and "TRANSPARENT", not with these constants.
     */
    public static final String TRANSPARENT = "TRANSPARENT";

    // Constants for Event Classification/Privacy
    public static final String calendarEventPrivacyPrefix = "uwc-calclient-event-classification-";
    /**
     * loadEvent and makeTheEvent replace any classification outside these three values with
     * calendarEventPrivacyDefaultValue. makeTheEvent compares case-insensitively and reads indexes
     * 0 to 2 directly, so it depends on this exact order and length.
     */
    public static final String calendarEventPrivacyValues[] = { "PUBLIC", "PRIVATE", "CONFIDENTIAL" };
    /**
     * This is the same array object as calendarEventPrivacyValues, so names and values always
     * match and a change to one array shows in the other.
     */
    public static final String calendarEventPrivacyNames[] = EventsModel.calendarEventPrivacyValues;
    public static final String calendarEventPrivacyDefaultValue = "PUBLIC";

    // Constants for Event Attendee Participant Status
    public static final String attendeeParticipantStatusPrefix = "uwc-calclient-event-attendee-participantStatus-";
    /**
     * Parallel to attendeeParticipantStatusValues by index: "Accept" pairs with "ACCEPTED",
     * "Decline" with "DECLINED" and "Undecided" with "TENTATIVE".
     */
    public static final String attendeeParticipantStatusNames[] = { "Accept", "Decline", "Undecided" };
    public static final String attendeeParticipantStatusValues[] = { "ACCEPTED", "DECLINED", "TENTATIVE" };
    static {
        // Runs once when the class loads, before any instance logs.
        _log = UWCLogger.getLogger("uwc.common.model");
    }

    /**
     * Creates new EventsModel
     */
    public EventsModel() {
        super();
    } // EventsModel

    /**
     * Creates new EventsModel with model name
     * @param ModelName name of this model
     */
    public EventsModel(String ModelName) {
        // The name is passed to DefaultModel.
        super(ModelName);
    } // EventsModel

    /**
     * Sets request context
     * @param reqCtx Request context object
     */
    public void setRequestContext(RequestContext reqCtx) {
        // Must be called before retrieve or insert, since those paths dereference this context
        // through UWCUserHelper.
        _reqCtx = reqCtx;
    } // setRequestContext

    /**
     * Returns calendar event object
     * @return The currently loaded calendar event object
     */
    public com.sun.comclient.calendar.VEvent getCurrentEvent() {
        return _currentEvent;
    } // getCurrentEvent

    /**
     * Sets currentEvent
     * @param currentEvent Current calendar event object
     */
    public void setCurrentEvent(com.sun.comclient.calendar.VEvent currentEvent) {
        // Clears the UID, RID and calid so that loadEvent skips the fetch and processes the given
        // event directly.
        _currentEvent = currentEvent;
        _eventUid = null;
        _eventRid = null;
        _eventCalid = null;
    } // setCurrentEvent

    /**
     * Returns eventUID
     * @return EventUID for the currently loaded calendar event object.
     */
    public String getEventUID() {
        return _eventUid;
    } // getEventUID

    /**
     * Sets eventUID
     * @param sEventUID EventUID for the currently loaded calendar event object.
     */
    public void setEventUID(String sEventUID) {
        // Clearing _currentEvent here makes the next loadEvent fetch by ID rather than reuse an
        // event loaded earlier.
        _eventUid = sEventUID;
        _currentEvent = null;
    } // setEventUID

    /**
     * Returns eventRID
     * @return EventRID for the currently loaded calendar event object.
     */
    public String getEventRID() {
        return _eventRid;
    } // getEventRID

    /**
     * Sets eventRID
     * @param sEventRID String
     */
    public void setEventRID(String sEventRID) {
        // As with setEventUID, clearing _currentEvent forces a fresh fetch on the next load.
        _eventRid = sEventRID;
        _currentEvent = null;
    } // setEventRID

    /**
     * Returns eventcalid
     * @return Calid of currently loaded calendar event object.
     */
    public String getEventCalid() {
        return _eventCalid;
    } // getEventCalid

    /**
     * Indicates if the event being worked on is from Invitation
     * @param bIsFromInvitation Boolean
     */
    public void setIsFromInvitation(boolean bIsFromInvitation) {
        _isFromInvitation = bIsFromInvitation;
    } // SetIsFromInvitation

    /**
     * Indicates if the event being worked on is from Invitation
     * @return bIsFromInvitation Boolean
     */
    public boolean getIsFromInvitation() {
        return _isFromInvitation;
    } // GetIsFromInvitation

     /**
     * Sets event calid
     * @param sEventCalid Calid of currently loaded calendar event object.
     */
    public void setEventCalid(String sEventCalid) {
        // With both UID and calid set, loadEvent fetches the event from this calendar; clearing
        // _currentEvent prevents a stale event from being used.
        _eventCalid = sEventCalid;
        _currentEvent = null;
    } // setEventCalid

    /**
     * Sets default start/end dates for any new event
     * @param start Default start date/time
     * @param end Default end date/time
     */
    public void setDefaultDates(DateTime start, DateTime end) {
        // Either argument may be null; loadEventDefaults computes a missing start from the current
        // time and a missing end from the start plus the preferred interval.
        _start = start;
        _end = end;
    } // setDefaultDates

    /**
     * Returns organizer object of the currently loaded calendar event object
     * @return  Organizer object of the currently loaded calendar event object
     */
    public Organizer getOrganizer() {
        return _organizer;
    } // getOrganizer

    /**
     * Returns the attendee object, for which event has been loaded, of the
     * currently loaded calendar event object. This would be null, except for attendee
     * events.
     * @return  Return the attendee object, for which event has been loaded, of the
     * currently loaded calendar event object. This would be null, except for attendee
     * events.
     */
    public Attendee getAttendeeForEventCalid() {
        return _attendeeForEventCalid;
    } // getAttendeeForEventCalid

    /**
     * Sets the attendee object, for which event has been loaded, of the
     * currently loaded calendar event object. This would be null, except for attendee
     * events.
     * @param attendeeForEventCalid Attendee
     */
    public void setAttendeeForEventCalid(Attendee attendeeForEventCalid) {
        _attendeeForEventCalid = attendeeForEventCalid;
    } // setAttendeeForEventCalid

    /**
     * Returns attendees of the currently loaded calendar event object
     * @return  attendees of the currently loaded calendar event object
     */
    public Attendee[] getAttendees() {
        return _attendees;
    } // getAttendees

    /**
     * Sets the attendees of the currently loaded calendar event object
     * @param arrAttendees Attendee
     */
    public void setAttendees(Attendee[] arrAttendees) {
        _attendees = arrAttendees;
    } // setAttendee

    /**
     * Returns alarm component of the currently loaded calendar event object
     * @return  alarm component of the currently loaded calendar event object
     */
    public VAlarm getAlarm() {
        return _alarm;
    } // getAlarm

    /**
     * Sets alarm component of the currently loaded calendar event object
     * @param alarm Vevent Alarm
     */
    public void setAlarm(VAlarm alarm) {
        _alarm = alarm;
    } // setAlarm

    /**
     * Returns recurrencecomponent of the currently loaded calendar event object
     * @return  recurrencecomponent of the currently loaded calendar event object
     */
    public RecurrencePattern getRecurrencePattern() {
        return _recurrence;
    } // getRecurrencePattern

    /**
     * Sets recurrencecomponent of the currently loaded calendar event object
     * @param recurrence RecurrencePattern
     */
    public void setRecurrencePattern(RecurrencePattern recurrence) {
        _recurrence = recurrence;
    } // setRecurrencePattern

    /**
     * Returns recurrence modifier for recurring event instance
     * @return  recurrence modifier
     */
    public String getRecurrenceModifier() {
        return _modifier;
    } // getRecurrenceModifier

    /**
     * Sets recurrence modifier for recurring event instance
     * @param modifier String
     */
    public void setRecurrenceModifier(String modifier) {
        _modifier = modifier;
    } // setRecurrenceModifier

    /**
     * Set flag if the alarm is added or changed
     * @param bChanged Boolean, whether the alarm is changed if it is in editing mode
     */
    public void setAlarmChange(boolean bChanged) {
        // Only updateEvent reads this flag, as the alarm change flag of the reply event.
        _isAlarmChanged = bChanged;
    } // setAlarmChange

    /**
     * Sets is all day event or not
     * @param isAllDay "1", if all day event. Default is not all day event
     */
    public void setAllDay(String isAllDay) {
        // Read by loadEventDefaults, where only "1" selects an all-day default.
        _isAllDay = isAllDay;
    } // setAllDay

    /**
     * No execute contexts are supported by this model.
     *
     * @param context defines the type of execution required and is used for
     * identification purposes.
     *
     * @return never returns normally.
     * @throws ModelControlException always, as the context is invalid.
     *
     */
    public Object execute(ModelExecutionContext context) throws ModelControlException {
        // Always throws. Callers must use retrieve or insert with one of the supported operation
        // names.
        throw (new UWCModelControlException(new InvalidContextException("Cuurently EventsModel doesn't support any Execute Contexts")));
    } // execute

    /**
     * Loads the event or the event defaults, depending on the operation name
     * of the given context. A null context loads the event.
     *
     * @param context defines the type of data retrieval required and is
     * used for identification purposes.
     *
     * @throws ModelControlException if the operation fails or it is invalid.
     *
     */
    public Object retrieve(ModelExecutionContext context) throws ModelControlException {
        // get operation name
        String sOperationName = null;
        java.util.ArrayList alEvents = null;

        // A null context falls back to loading the event, not its defaults.
        if (null != context) {
            sOperationName = context.getOperationName();
        }
        else {
            sOperationName = CalendarExecutionModelContext.LOAD_EVENT_CONTEXT;
        }

        // Operation names are matched exactly; any other name, including the insert names, ends in
        // the invalid-context exception below.
        if (sOperationName.equals(CalendarExecutionModelContext.LOAD_EVENT_CONTEXT)) {
            try {
                loadEvent();
            }
            catch (com.sun.uwc.common.UWCException uwce) {
                // The UWCException is printed and rewrapped with its reason and details, so
                // callers see one exception type for all failures.
                com.sun.uwc.common.util.UWCUtils.printStackTrace(uwce);
                throw new UWCModelControlException(uwce.getReason(), uwce.getDetails());
            }
        }
        else if (sOperationName.equals(CalendarExecutionModelContext.LOAD_EVENT_DEFAULTS_CONTEXT)) {
            try {
                loadEventDefaults();
            }
            catch (com.sun.uwc.common.UWCException uwce) {
                com.sun.uwc.common.util.UWCUtils.printStackTrace(uwce);
                throw new UWCModelControlException(uwce.getReason(), uwce.getDetails());
            }
        }
        else {
            throw (new UWCModelControlException(
                    new InvalidContextException(
                            "Event Retrieve operation failed: \""
                                    + sOperationName + "\" is invalid Event Retrieve Context")));
        }

        // alEvents is never assigned, so retrieve always returns null. Results are read back
        // through getValue and the getters.
        return alEvents;
    } // retrieve

    /**
     * Adds, modifies, updates or deletes the event, depending on the operation
     * name of the given context. A null context adds the event.
     *
     * @param context defines the type of execution required and is used for
     * identification purposes.
     *
     * @return result of the execution if any, depending on context.
     * @throws ModelControlException if the operation fails or it is invalid.
     *
     */
    public Object insert(ModelExecutionContext context) throws ModelControlException {
        // get operation name
        String sOperationName = null;
        Object oRetVal = null;

        // A null context means add, so an insert without a context creates a new event.
        if (null != context) {
            sOperationName = context.getOperationName();
        }
        else {
            sOperationName = CalendarExecutionModelContext.ADD_EVENT_CONTEXT;
        }

        // Each branch prepares a fresh event from the fields and sends it to CalendarBaseModel.
        // Only exact operation names match; anything else throws.
        if (sOperationName.equals(CalendarExecutionModelContext.ADD_EVENT_CONTEXT)) {
            try {
                addEvent();
            }
            catch (com.sun.uwc.common.UWCException uwce) {
                // Same rewrapping as in retrieve: reason and details are kept, and the exception
                // type becomes UWCModelControlException.
                com.sun.uwc.common.util.UWCUtils.printStackTrace(uwce);
                throw new UWCModelControlException(uwce.getReason(), uwce.getDetails());
            }
        }
        else if (sOperationName.equals(CalendarExecutionModelContext.MODIFY_EVENT_CONTEXT)) {
            try {
                modifyEvent();
            }
            catch (com.sun.uwc.common.UWCException uwce) {
                com.sun.uwc.common.util.UWCUtils.printStackTrace(uwce);
                throw new UWCModelControlException(uwce.getReason(), uwce.getDetails());
            }
        }
        else if (sOperationName.equals(CalendarExecutionModelContext.UPDATE_EVENT_CONTEXT)) {
            try {
                updateEvent();
            }
            catch (com.sun.uwc.common.UWCException uwce) {
                com.sun.uwc.common.util.UWCUtils.printStackTrace(uwce);
                throw new UWCModelControlException(uwce.getReason(), uwce.getDetails());
            }
        }
        else if (sOperationName.equals(CalendarExecutionModelContext.DELETE_EVENT_CONTEXT)) {
            try {
                deleteEvent();
            }
            catch (com.sun.uwc.common.UWCException uwce) {
                com.sun.uwc.common.util.UWCUtils.printStackTrace(uwce);
                throw new UWCModelControlException(uwce.getReason(), uwce.getDetails());
            }
        }
        else {
            throw (new UWCModelControlException(
                    new InvalidContextException(
                            "Event Insert operation failed: \"" + sOperationName
                                    + "\" is invalid Event Insert Context")));
        }

        return oRetVal;
    } // insert

    /**
     * Loads event dates. Used by loadEvent() method.
     * @param arrStart event start date/time
     * @param arrEnd event end date/time; the start is used when null
     * @param timeFormat 12 or 24 hour
     * @throws com.sun.comclient.calendar.PropertiesException if a calendar properties-specific error occurs.
     */
    private void loadEventDates(DateTime arrStart, DateTime arrEnd, String timeFormat) throws com.sun.comclient.calendar.PropertiesException {
        String sStartMonth = null;
        String sStartDay = null;
        String sYear = null;
        String sHours = null;
        String sMinutes = null;
        String sDurationHours = null;
        String sDurationMinutes = null;

        // A missing end falls back to the start, which gives a zero duration.
        if (null == arrEnd) {
            arrEnd = arrStart;
        }

        // When the start is also null, every one of the seven fields below is set to null,
        // clearing any earlier value.
        if ((null != arrStart) && (null != arrEnd)) {
            com.sun.comclient.calendar.Duration duration = new com.sun.comclient.calendar.Duration(arrStart, arrEnd);

            // Calendar.MONTH is zero-based and indexes monthValues directly; the day of month is
            // one-based, so it is reduced by one to index dayValues.
            sStartMonth = UWCConstants.monthValues[arrStart.get(Calendar.MONTH)];
            sStartDay = UWCConstants.dayValues[arrStart.get(Calendar.DATE) - 1];
            sYear = UWCUtils.getYearValue(_reqCtx, arrStart);
            sHours = UWCUtils.getHoursValue(arrStart, timeFormat);
            sMinutes = UWCUtils.getMinutesValue(arrStart, timeFormat);
            // The duration's hours part indexes durationHoursValues directly. The minutes part is
            // divided by 5 so the form works in five-minute steps: a minutes part of 37 gives 37 /
            // 5 = 7, the entry for 35 minutes. A duration whose parts fall outside these arrays
            // throws ArrayIndexOutOfBoundsException.
            sDurationHours = UWCConstants.durationHoursValues[duration.getHours()];
            sDurationMinutes = UWCConstants.durationMinutesValues[duration.getMinutes() / 5];
        }

        // set values to display in the field
        setValue(EventsModel.FIELD_START_DATE_MONTH, sStartMonth);
        setValue(EventsModel.FIELD_START_DATE_DAY, sStartDay);
        setValue(EventsModel.FIELD_START_DATE_YEAR, sYear);
        setValue(EventsModel.FIELD_START_TIME_HOURS, sHours);
        setValue(EventsModel.FIELD_START_TIME_MINUTES, sMinutes);
        setValue(EventsModel.FIELD_DURATION_HOURS, sDurationHours);
        setValue(EventsModel.FIELD_DURATION_MINUTES, sDurationMinutes);
    } // loadEventDates

    /**
     * Loads default values into event objec
     * @throws com.sun.uwc.common.UWCException when there are any errors during loading of default event values
     */
    private void loadEventDefaults() throws com.sun.uwc.common.UWCException {
        try {
            // The time format decides how the hours and minutes are rendered by loadEventDates.
            String timeFormat = UWCUserHelper.getUserPrefModel(_reqCtx).getTimeFormat();
            CalUserPreferencesModel calUserPrefModel = null;
            // With true, an empty time zone field becomes GMT, so a default start can always be
            // built.
            TimeZone tz = getEventTimeZone(true);
            String sCategory = null;
            calUserPrefModel = UWCUserHelper.getCalUserPrefModel(_reqCtx);

            if (null != calUserPrefModel) {
                // Preferences are initialized lazily; any failure is ignored, and the defaults
                // below (one hour, "Business") then apply.
                if (false == calUserPrefModel.getInitialized()) {
                    try {
                        calUserPrefModel.initializeCalendarPreferences();
                    }
                    catch (Exception ex) {
                        // ignore
                    }
                }

                sCategory = calUserPrefModel.getDefaultCategory();
            }

            // Workout start date and time.
            if (null == _start) {
                // The start defaults to the current time in the event time zone.
                _start = new DateTime(tz);
            }

            if (null == _end) {
                // The end is cloned so that adding the duration does not also move _start.
                _end = (DateTime) _start.clone();

                Duration duration = null;

                if (null != calUserPrefModel) {
                    String interval = calUserPrefModel.getInterval();

                    // The preferred interval is parsed as a Duration. A null interval or a parse
                    // failure leaves duration null and falls back to one hour.
                    if (null != interval) {
                        try {
                            duration = new Duration(interval);
                        }
                        catch (Exception ex) {
                            duration = null;
                        }
                    }
                }

                if (null == duration) {
                    // Duration(hours, minutes), so this is exactly one hour. With a 9:00 start the
                    // default end is 10:00.
                    duration = new Duration(1, 0);
                }

                _end.add(duration);
            }

            loadEventDates(_start, _end, timeFormat);

            // A missing or blank preferred category becomes "Business".
            if ((null == sCategory) || (sCategory.trim().equals(""))) {
                sCategory = "Business";
            }

            String sIsAllDay = "false";

            if ((null != _isAllDay) && ("1".equals(_isAllDay.trim()))) {
                sIsAllDay = "true";
            }

            // This value is overwritten at the end of this block by sIsAllDay, so the field ends
            // up "true" only when _isAllDay was "1".
            setValue(EventsModel.FIELD_IS_ALL_DAY, "false");
            setValue(EventsModel.FIELD_SHOW_AS_BUSY, "true");

            setValues(EventsModel.FIELD_CATEGORY, new String[] { sCategory });
            setValue(EventsModel.FIELD_PRIVACY, EventsModel.calendarEventPrivacyDefaultValue);
            // The ISO values let the view keep the exact default times.
            setValue(EventsModel.FIELD_ISO_8601_START_DATE_TIME, _start.toISO8601());
            setValue(EventsModel.FIELD_ISO_8601_END_DATE_TIME, _end.toISO8601());
            setValue(EventsModel.FIELD_IS_ALL_DAY, sIsAllDay);
        }
        catch (Exception ex) {
            if (_log.isLoggable(Level.SEVERE)) {
                _log.severe("Couldn't load the event. Reason: " + ex);
            }

            throw new UWCException(UWCException.LOAD_EVENT_FAILED, "Couldn't load the event.");
        }
    } // loadEventDefaults

    /**
     * Loads the defaults start time, duration
     * @param timeFormat - 12 or 24 hour
     * @throws com.sun.uwc.common.UWCException when there are any errors during loading of default event values
     */
    private void loadDefaultStartTimeAndDuration(String timeFormat) throws com.sun.uwc.common.UWCException {
        // Used by loadEvent for all-day events. It overwrites the start hour, start minute and
        // duration fields set by loadEventDates with the current time and the preferred interval,
        // instead of midnight and the near-day span of an all-day event.
        try {
            TimeZone tz = getEventTimeZone(true);
            DateTime currentTime = new DateTime(tz);

            // Workout start date and time.
            CalUserPreferencesModel calUserPrefModel = UWCUserHelper.getCalUserPrefModel(_reqCtx);

            // Same lazy initialization as in loadEventDefaults; a failure is ignored and the
            // one-hour default is used.
            if ((null != calUserPrefModel) && (false == calUserPrefModel.getInitialized())) {
                try {
                    calUserPrefModel.initializeCalendarPreferences();
                }
                catch (Exception e) {
                    // ignore
                }
            }

            Duration duration = null;

            if (null != calUserPrefModel) {
                String interval = calUserPrefModel.getInterval();

                if (null != interval) {
                    try {
                        duration = new Duration(interval);
                    } catch (Exception ex) {
                        duration = null;
                    }
                }
            }

            if (null == duration) {
                duration = new Duration(1, 0);
            }

            String hrs = UWCUtils.getHoursValue(currentTime, timeFormat);
            String mins = UWCUtils.getMinutesValue(currentTime, timeFormat);

            // Same five-minute indexing as loadEventDates: a 45-minute interval gives index 9.
            String sDurHrs = UWCConstants.durationHoursValues[duration.getHours()];
            String sDurMins = UWCConstants.durationMinutesValues[duration.getMinutes() / 5];

            setValue(EventsModel.FIELD_START_TIME_HOURS, hrs);
            setValue(EventsModel.FIELD_START_TIME_MINUTES, mins);
            setValue(EventsModel.FIELD_DURATION_HOURS, sDurHrs);
            setValue(EventsModel.FIELD_DURATION_MINUTES, sDurMins);
        }
        catch (Exception ex) {
            if (_log.isLoggable(Level.SEVERE)) {
                _log.severe("Couldn't load the event. Reason: " + ex);
            }

            throw new UWCException(UWCException.LOAD_EVENT_FAILED, "Couldn't load the event.");
        }
    }

    /**
     * Load the event into current event object
     * @exception com.sun.uwc.common.UWCException when there are any errors during loading of event
     */
    private void loadEvent() throws com.sun.uwc.common.UWCException {
        try {
            // Resetting these first prevents an earlier event's organizer, attendees, alarm or
            // rule from surviving a load that does not replace them.
            _organizer = null;
            _attendees = null;
            _attendeeForEventCalid = null;
            _alarm = null;
            _recurrence = null;

            // Fetch the event from the calendar when both UID and calid are set
            if ((null != _eventUid) && (null != _eventCalid)) {
                CalendarBaseModel calendarBaseModel = UWCUserHelper.getCalendarBaseModel(_reqCtx);

                // Without a CalendarBaseModel the method returns without error and without setting
                // any field, so _currentEvent and the fields keep their old values.
                if (null == calendarBaseModel) {
                    if (_log.isLoggable(Level.SEVERE)) {
                        _log.severe("Couldn't get CalendarBaseModel: Can't retrieve the event object for eventUID \"" + _eventUid + "\", eventRID \"" + _eventRid + "\" and eventCalid \"" + _eventCalid + "\"");
                    }

                    return;
                }

                calendarBaseModel.setComponentUID(_eventUid);

                // RID may be null here, which presumably makes the fetch address the event as a
                // whole; the backend decides.
                calendarBaseModel.setComponentRID(_eventRid);

                if (_isFromInvitation) {
                    calendarBaseModel.setIsFromInvitation(_isFromInvitation);
                }

                // Clearing the calid list first makes the fetch search only _eventCalid.
                calendarBaseModel.removeAllCalids();
                calendarBaseModel.addCalid(_eventCalid);
                calendarBaseModel.execute(new CalendarExecutionModelContext(CalendarExecutionModelContext.FETCH_EVENT_BY_ID_CONTEXT));

                java.util.ArrayList alEvents = null;
                alEvents = calendarBaseModel.getAllEvents();

                // Only the first fetched event is used; if none comes back, _currentEvent stays
                // null and the check below throws.
                if ((null != alEvents) && (alEvents.size() > 0)) {
                    _currentEvent = (com.sun.comclient.calendar.VEvent) alEvents.get(0);
                }

                java.util.TimeZone tz = calendarBaseModel.getTimeZone();
                // The base model's time zone is stored in FIELD_TIME_ZONE, which getEventTimeZone
                // later reads for dates, defaults and inserts.
                setValue(EventsModel.FIELD_TIME_ZONE, (null == tz ? null : tz.getID()));
            }

            if (null == _currentEvent) {
                _log.severe("Couldn't get or load event object");
                // This UWCException is caught by the catch at the end of this method and rethrown
                // as a new LOAD_EVENT_FAILED exception.
                throw new UWCException(UWCException.LOAD_EVENT_FAILED, "Couldn't get or load event object");
            }

            if (_log.isLoggable(Level.FINEST)) {
                _log.finest("loadEvent: Event calid: " + (String) getValue(EventsModel.FIELD_CALID));
                // The cast to SOCSEvent runs only when FINEST logging is enabled.
                _log.finest("loadEvent: Event Dump:\n" + ((com.sun.comclient.calendar.socs.SOCSEvent) _currentEvent).toRFC2445());
            }

            // Process current Event
            if (null != _currentEvent) {
                setValue(EventsModel.FIELD_EVENT_UID, _currentEvent.getID());

                DateTime recurrenceID = _currentEvent.getRecurrenceID();

                if (null != recurrenceID) {
                    setValue(EventsModel.FIELD_EVENT_RID, recurrenceID.toISO8601());
                }
            }

            DateTime start = _currentEvent.getStartTime();
            DateTime end = _currentEvent.getEndTime();
            UserPreferencesModel userPrefModel = UWCUserHelper.getUserPrefModel(_reqCtx);
            String timeFormat = userPrefModel.getTimeFormat();
            String dateFormat = userPrefModel.getDateFormat();
            String dateDelimiter = userPrefModel.getDateDelimiter();
            String sIsAllDay = (_currentEvent.isAllDay() ? "true" : "false");
            // TRANSP is compared case-insensitively with "OPAQUE"; a missing property or
            // "TRANSPARENT" gives "false".
            String sShowAsBusy = ("OPAQUE".equalsIgnoreCase(_currentEvent.getProperty("TRANSP")) ? "true" : "false");
            String[] arrCategory = _currentEvent.getCategories();
            String sClass = _currentEvent.getClassification();

            // An event without categories is shown as "Other".
            if (null == arrCategory) {
                arrCategory = new String[] { "Other" };
            }

            // An unknown classification is replaced by "PUBLIC", so the privacy field always holds
            // one of the three privacy values.
            if (UWCUtils.isStringContainedInStringArray(sClass, EventsModel.calendarEventPrivacyValues, true) < 0) {
                sClass = EventsModel.calendarEventPrivacyDefaultValue;
            }

            // For an all-day event the start moves to midnight. When it is still before the end,
            // the end goes back one second and then to 23:59:59: an end at the next midnight
            // becomes 23:59:59 of the start day, so the form shows a single day rather than two.
            if ((_currentEvent.isAllDay()) && (null != start) && (null != end)) {
                start.setTime(0, 0, 0);
                start.set(Calendar.MILLISECOND, 0);

                if (start.before(end)) {
                    end.add(Calendar.SECOND, -1);
                    end.setTime(23, 59, 59);
                }
            }

            loadEventDates(start, end, timeFormat);

            // For all-day events the time and duration fields just set are replaced with the
            // current time and the preferred interval.
            if (_currentEvent.isAllDay()) {
                 loadDefaultStartTimeAndDuration(timeFormat);
            }

            setValue(EventsModel.FIELD_TITLE, _currentEvent.getSummary());
            setValue(EventsModel.FIELD_CALID, _currentEvent.getCalID());
            // The Previous copies of calid, busy state and privacy keep the loaded values next to
            // the editable ones.
            setValue(EventsModel.FIELD_PREVIOUS_CALID, _currentEvent.getCalID());
            setValue(EventsModel.FIELD_IS_ALL_DAY, sIsAllDay);
            setValue(EventsModel.FIELD_SHOW_AS_BUSY, sShowAsBusy);
            setValue(EventsModel.FIELD_PREV_SHOW_AS_BUSY, sShowAsBusy);
            setValues(EventsModel.FIELD_CATEGORY, arrCategory);
            setValue(EventsModel.FIELD_PRIVACY, sClass);
            setValue(EventsModel.FIELD_PREV_PRIVACY, sClass);
            setValue(EventsModel.FIELD_LOCATION, _currentEvent.getLocation());
            setValue(EventsModel.FIELD_DESCRIPTION, _currentEvent.getDescription());
            // Both attendee fields are cleared so the form starts with no pending attendee input.
            setValue(EventsModel.FIELD_ATTENDEE, null);
            setValue(EventsModel.FIELD_ATTENDEE_LIST, null);

            _organizer = _currentEvent.getOrganizer();
            _attendees = _currentEvent.getAttendees();

            // Process attendees
            if (null != _attendees) {
                // Non-RSVP attendees are joined as "$" plus value each: attendees a and b give
                // "$a$b". The participant text lists "name (value) c" entries separated by "; ",
                // where c is '+' for ACCEPTED, '?' for TENTATIVE or NEEDS-ACTION and '-' for
                // DECLINED.
                NonSyncStringBuffer sbNonRsvpAttendees = new NonSyncStringBuffer(128);
                NonSyncStringBuffer sbParticspantAttendees = new NonSyncStringBuffer(64);
                String sStatus = null;
                char cStatus = 0;
                for (int i = 0; i < _attendees.length; i++) {
                    if (false == _attendees[i].isRSVPRequired()) {
                        sbNonRsvpAttendees.append("$");
                        sbNonRsvpAttendees.append(_attendees[i].getValue());
                    }

                    sStatus = _attendees[i].getParticipantStatus();
                    // cStatus is reset for each attendee; any other status leaves the zero char,
                    // which is still appended.
                    cStatus = 0;
                    //translate from RFC's STATUS to UI's simple status indicator
                    if ("ACCEPTED".equals(sStatus))
                        cStatus = '+'; //ACCEPTED
                    else if ("NEEDS-ACTION".equals(sStatus) || "TENTATIVE".equals(sStatus))
                        cStatus = '?'; //TENTATIVE or NEEDS-ACTION
                    else if ("DECLINED".equals(sStatus))
                        cStatus = '-'; //DECLINED

                    sbParticspantAttendees.append(_attendees[i].getCommonName()).append(" (").append(_attendees[i].getValue()).append(") ").append(cStatus);
                    if (i < (_attendees.length - 1)) {
                        sbParticspantAttendees.append("; ");
                    }
                }
                if (sbParticspantAttendees != null) {
                    setValue(EventsModel.FIELD_PARTSTAT_INFO, sbParticspantAttendees.toString());
                }
                String sNonRsvpAttendees = sbNonRsvpAttendees.toString();

                // FIELD_NON_RSVPS is only written when at least one attendee has RSVP off;
                // otherwise any earlier value remains.
                if ((null != sNonRsvpAttendees) && (false == sNonRsvpAttendees.trim().equals(""))) {
                    setValue(EventsModel.FIELD_NON_RSVPS, sNonRsvpAttendees);
                }
            }

            // Only the first recurrence rule and, below, the first alarm are kept. makeTheEvent
            // adds back just these single components.
            RecurrencePattern[] arrRecurrence = _currentEvent.getRecurrenceRules();

            if (null != arrRecurrence) {
                _recurrence = arrRecurrence[0];
            }

            VAlarm[] arrAlarms = _currentEvent.getAlarmComponents();

            if (null != arrAlarms) {
                _alarm = arrAlarms[0];
            }

            // Looks up the attendee whose value matches the event's calid. The four attendee
            // fields are only set when such an attendee exists; otherwise they keep any earlier
            // values.
            Attendee attendeeForEventCalid = _currentEvent.getAttendee(_currentEvent.getCalID());
            if (null != attendeeForEventCalid) {
                setValue(EventsModel.FIELD_ATTENDEE_VALUE, attendeeForEventCalid.getValue());
                setValue(EventsModel.FIELD_ATTENDEE_COMMON_NAME, attendeeForEventCalid.getCommonName());
                setValue(EventsModel.FIELD_ATTENDEE_STATUS, attendeeForEventCalid.getParticipantStatus());
                setValue(EventsModel.FIELD_SEND_RSVP, ((attendeeForEventCalid.isRSVPRequired()) ? "true" : "false"));
            }

            // The attendee comment always starts empty. Existing event comments are joined with a
            // blank line between them into FIELD_COMMENTS.
            setValue(EventsModel.FIELD_ATTENDEE_COMMENT, "");
            String[] comments = _currentEvent.getComments();

            if (null != comments) {
                setValue(EventsModel.FIELD_COMMENTS, UWCUtils.getDelimiterSeperatedString(comments, "\n\n"));
            }

            if (null != _recurrence) {
                // Saved in RFC 2445 form so makeTheEvent can detect a changed rule by string
                // comparison.
                setValue(EventsModel.FIELD_PREVIOUS_RRULE_IN_RFC, _recurrence.toRFC2445());
            }

            if (null != start) {
                // The Previous fields and the ISO fields get the same strings. On modify,
                // makeTheEvent resends the dates only when the rebuilt times differ from the
                // Previous copies.
                setValue(EventsModel.FIELD_PREVIOUS_START_DATE_TIME_IN_UTC, start.toISO8601());
            }

            if (null != end) {
                setValue(EventsModel.FIELD_PREVIOUS_END_DATE_TIME_IN_UTC, end.toISO8601());
            }

            if (null != start) {
                setValue(EventsModel.FIELD_ISO_8601_START_DATE_TIME, start.toISO8601());
            }

            if (null != end) {
                setValue(EventsModel.FIELD_ISO_8601_END_DATE_TIME, end.toISO8601());
            }

            String sStartTime = null;
            String sEndTime = null;
            // "24" selects the 24-hour pattern key; any other time format, including null, uses
            // the 12-hour one.
            if ("24".equals (timeFormat)) {
                sStartTime = UWCUtils.getLocaleTimePerPattern(_reqCtx, start, "uwc-calclient-24hr-timeslot-startPattern", 1);
            }
            else {
                sStartTime = UWCUtils.getLocaleTimePerPattern(_reqCtx, start, "uwc-calclient-12hr-timeslot-startPattern", 1);
            }

            if ("24".equals (timeFormat)) {
                sEndTime = UWCUtils.getLocaleTimePerPattern(_reqCtx, end, "uwc-calclient-24hr-timeslot-startPattern", 1);
            }
            else {
                sEndTime = UWCUtils.getLocaleTimePerPattern(_reqCtx, end, "uwc-calclient-12hr-timeslot-startPattern", 1);
            }

            setValue(EventsModel.FIELD_START_TIME, sStartTime);
            setValue(EventsModel.FIELD_END_TIME, sEndTime);

            // Counts...
            int nAcceptedAttendeesCount = _currentEvent.getAcceptedAttendeesCount();
            int nDeclinedAttendeesCount = _currentEvent.getDeclinedAttendeesCount();
            int nPendingAttendeesCount = _currentEvent.getPendingAttendeesCount();
            int nTentativeAttendeesCount = _currentEvent.getTentativeAttendeesCount();

            // A count below zero is shown as "0", so the count fields always hold a non-negative
            // number.
            if (-1 < nAcceptedAttendeesCount) {
                setValue(EventsModel.FIELD_ACCEPT_COUNT, Integer.toString(nAcceptedAttendeesCount));
            }
            else {
                setValue(EventsModel.FIELD_ACCEPT_COUNT, "0");
            }

            if (-1 < nDeclinedAttendeesCount) {
                setValue(EventsModel.FIELD_DECLINE_COUNT, Integer.toString(nDeclinedAttendeesCount));
            }
            else {
                setValue(EventsModel.FIELD_DECLINE_COUNT, "0");
            }

            if (-1 < nPendingAttendeesCount) {
                setValue(EventsModel.FIELD_NO_RESPONSE_COUNT, Integer.toString(nPendingAttendeesCount));
            }
            else {
                setValue(EventsModel.FIELD_NO_RESPONSE_COUNT, "0");
            }

            if (-1 < nTentativeAttendeesCount) {
                setValue(EventsModel.FIELD_UNDECIDED_COUNT, Integer.toString(nTentativeAttendeesCount));
            }
            else {
                setValue(EventsModel.FIELD_UNDECIDED_COUNT, "0");
            }

            // Recurring, reminding and public flags are rendered as "true" or "false".
            setValue(EventsModel.FIELD_IS_RECURRING, (_currentEvent.isRecurring()) ? "true" : "false");
            setValue(EventsModel.FIELD_IS_REMINDING, (_currentEvent.hasAlarm()) ? "true" : "false");
            setValue(EventsModel.FIELD_IS_PUBLIC, (_currentEvent.isPublic()) ? "true" : "false");

            Organizer org = _currentEvent.getOrganizer();
            String sOrganizer = null;
            String sOrgCalid = null;
            String sOrgEmail = null;

            if (null != org) {
                sOrgCalid = org.getValue();
                sOrganizer = org.getCommonName();
                // The organizer's display name falls back to its value when no common name is set.
                // The email lookup casts the organizer to SOCSOrganizer.
                if (null == sOrganizer) {
                    sOrganizer = org.getValue();
                }
                sOrgEmail = ((SOCSOrganizer) org).getEmail();
            }

            setValue(EventsModel.FIELD_START_DATE, UWCUtils.getDisplayableDate(_reqCtx, start, dateFormat, dateDelimiter));
            setValue(EventsModel.FIELD_START_DAY_DATE, UWCUtils.getDisplayableDayDate(_reqCtx, start));
            setValue(EventsModel.FIELD_START_DATE_TIME, UWCUtils.getDisplayableDateTime(_reqCtx, start, end, dateFormat, dateDelimiter, timeFormat));

            setValue(EventsModel.FIELD_ORGANIZER, sOrganizer);
            setValue(EventsModel.FIELD_ORG_CALID, sOrgCalid);
            setValue(EventsModel.FIELD_ORGANIZER_EMAIL, sOrgEmail);
            
            // Checks whether the calendar the event was loaded from is the organizer's.
            if (_currentEvent.isCalIdTheOrganizer(_currentEvent.getCalID())) {
                setValue(EventsModel.FIELD_IS_CALID_THE_ORGANIZER, "true");
            } else {
                setValue(EventsModel.FIELD_IS_CALID_THE_ORGANIZER, "false");
            }
        }
        catch (Exception ex) {
            if (_log.isLoggable(Level.SEVERE)) {
                _log.severe("Couldn't load the event. Reason: " + ex);
            }

            UWCUtils.printStackTrace(ex);

            throw new UWCException(UWCException.LOAD_EVENT_FAILED, "Couldn't load the event.");
        }
    } // loadEvent

    /**
     * Add event
     * @exception com.sun.uwc.common.UWCException when there are any errors while adding an event
     */
    private void addEvent() throws com.sun.uwc.common.UWCException {
        // addEvent, modifyEvent, updateEvent and deleteEvent share one pattern: get the base
        // model, build _currentEvent, point the base model at FIELD_CALID in the event time zone,
        // then send.
        CalendarBaseModel calendarBaseModel = UWCUserHelper.getCalendarBaseModel(_reqCtx);

        if (null == calendarBaseModel) {
            _log.severe("Couldn't get CalendarBaseModel: Can't add the event");
            throw new UWCException(UWCException.ADD_EVENT_FAILED, "Couldn't get CalendarBaseModel object");
        }

        // The event is built before the base model is configured, so a build failure leaves the
        // base model unchanged.
        makeTheEvent(true);

        // false means a blank time zone field passes null rather than GMT.
        calendarBaseModel.setTimeZone(getEventTimeZone(false));
        calendarBaseModel.removeAllCalids();
        calendarBaseModel.addCalid((String) getValue(EventsModel.FIELD_CALID));

        calendarBaseModel.addEvent(_currentEvent, false);
    } // addEvent

    /**
     * Modify the event
     * @exception com.sun.uwc.common.UWCException when there are any errors while modifying the event
     */
    private void modifyEvent() throws com.sun.uwc.common.UWCException {
        CalendarBaseModel calendarBaseModel = UWCUserHelper.getCalendarBaseModel(_reqCtx);

        if (null == calendarBaseModel) {
            _log.severe("Couldn't get CalendarBaseModel: Can't modify the event");
            throw new UWCException(UWCException.MODIFY_EVENT_FAILED, "Couldn't get CalendarBaseModel object");
        }

        // makeTheEvent with false also requires FIELD_EVENT_UID and applies the recurrence ID.
        makeTheEvent(false);

        String sHasAttendeesModified = (String) getValue(EventsModel.FIELD_HAS_ATTENDEES_MODIFIED);

        // When attendees were not modified, the attendees added by makeTheEvent are removed again
        // and marked unchanged.
        if ((null != sHasAttendeesModified) && ("true".equalsIgnoreCase(sHasAttendeesModified))) {
            _log.finest("Attendees changed? true");
            ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setAttendeeChange(true);
        } else {
            _log.finest("Attendees changed? false");
            ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).removeAllAttendees();
            ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setAttendeeChange(false);
        }

        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setAlarmChange(true);
        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setAttachmentChange(false);
        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setCategoryChange(true);
        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setContactChange(false);
        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setDescriptionChange(true);
        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setExceptionDateChange(false);
        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setExceptionRuleChange(false);
        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setLocationChange(true);
        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setRecurrenceDateChange(false);
        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setRelatedToChange(false);
        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setResourceChange(false);
        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setSummaryChange(true);
        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setUrlChange(false);

        // Summary, description, location, category and alarm are always marked changed;
        // attachment, contact, exception, recurrence date, related-to, resource and URL are not.
        // The recurrence rule flag keeps the value set by makeTheEvent.
        calendarBaseModel.setTimeZone(getEventTimeZone(false));
        calendarBaseModel.removeAllCalids();
        calendarBaseModel.addCalid((String) getValue(EventsModel.FIELD_CALID));

        calendarBaseModel.modifyEvent(_currentEvent, _modifier, false);
    } // modifyEvent

    /**
     * Update the status of user in a particular event (attendee related information)
     * @exception com.sun.uwc.common.UWCException when there are any errors while updating the status of user in an event
     */
    private void updateEvent() throws com.sun.uwc.common.UWCException {
        CalendarBaseModel calendarBaseModel = UWCUserHelper.getCalendarBaseModel(_reqCtx);

        if (null == calendarBaseModel) {
            _log.severe("Couldn't get CalendarBaseModel: Can't update the event");
            throw new UWCException(UWCException.UPDATE_EVENT_FAILED, "Couldn't get CalendarBaseModel object");
        }

        // The reply event holds only the user's attendee, comment, organizer and optional alarm.
        // Every change flag below is false except the alarm, which follows _isAlarmChanged.
        makeEventToUpdateStatus();

        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setAlarmChange(_isAlarmChanged);
        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setAttendeeChange(false);
        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setAttachmentChange(false);
        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setCategoryChange(false);
        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setContactChange(false);
        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setDescriptionChange(false);
        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setExceptionDateChange(false);
        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setExceptionRuleChange(false);
        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setLocationChange(false);
        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setRecurrenceDateChange(false);
        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setRecurrenceRuleChange(false);
        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setRelatedToChange(false);
        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setResourceChange(false);
        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setSummaryChange(false);
        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setUrlChange(false);

        calendarBaseModel.setTimeZone(getEventTimeZone(false));
        calendarBaseModel.removeAllCalids();
        calendarBaseModel.addCalid((String) getValue(EventsModel.FIELD_CALID));

        // The reply goes through modifyEvent with the same _modifier, so a reply can target one
        // occurrence or a range.
        calendarBaseModel.modifyEvent(_currentEvent, _modifier, false);
    } // updateEvent

    /**
     * Delete the event
     * @exception com.sun.uwc.common.UWCException when there are any errors while deleting an event
     */
    private void deleteEvent() throws com.sun.uwc.common.UWCException {
        CalendarBaseModel calendarBaseModel = UWCUserHelper.getCalendarBaseModel(_reqCtx);

        if (null == calendarBaseModel) {
            _log.severe("Couldn't get CalendarBaseModel: Can't delete the event");
            throw new UWCException(UWCException.DELETE_EVENT_FAILED, "Couldn't get CalendarBaseModel object");
        }

        // The delete event carries only the UID and, unless the modifier is "THIS_AND_ALL", the
        // recurrence ID.
        makeEventToDelete();

        calendarBaseModel.setTimeZone(getEventTimeZone(false));
        calendarBaseModel.removeAllCalids();
        calendarBaseModel.addCalid((String) getValue(EventsModel.FIELD_CALID));

        calendarBaseModel.deleteEvent(_currentEvent, _modifier, false);
    } // deleteEvent

    /**
     * Make event out of the model field values.
     * @param isAdd true while adding event
     * @exception com.sun.uwc.common.UWCException when there are any errors while preparing event object
     */
    private void makeTheEvent(boolean isAdd) throws com.sun.uwc.common.UWCException {
        try {
            // Get CalendarStore object
            CalendarStore calendarStore = UWCUserHelper.getCalStore(_reqCtx, false);

            if (null == calendarStore) {
                String sMessage = "Couldn't get CalendarStore object: Couldn't prepare the event";

                if (_log.isLoggable(Level.SEVERE)) {
                    _log.severe(sMessage);
                }

                // The error code depends on isAdd: 66 when adding, 67 when modifying.
                throw new UWCException((isAdd ? 66 : 67), sMessage);
            }

            // A new, empty event is created rather than editing the loaded one, so only what this
            // method sets is sent.
            _currentEvent = calendarStore.openCalendar().createEvent();

            if (null == _currentEvent) {
                String sMessage = "Couldn't create adapter specific Event object: Couldn't prepare the event";

                if (_log.isLoggable(Level.SEVERE)) {
                    _log.severe(sMessage);
                }

                throw new UWCException((isAdd ? 66 : 67), sMessage);
            }

            // Get the values into local variables
            boolean isAllDay = "true".equalsIgnoreCase((String) getValue(EventsModel.FIELD_IS_ALL_DAY));
            boolean showAsBusy = "true".equalsIgnoreCase((String) getValue(EventsModel.FIELD_SHOW_AS_BUSY));
            String sStartDateMonth = (String) getValue(EventsModel.FIELD_START_DATE_MONTH);
            String sStartDateDay = (String) getValue(EventsModel.FIELD_START_DATE_DAY);
            String sStartDateYear = (String) getValue(EventsModel.FIELD_START_DATE_YEAR);
            String sStartTimeHours = (String) getValue(EventsModel.FIELD_START_TIME_HOURS);
            String sStartTimeMinutes = (String) getValue(EventsModel.FIELD_START_TIME_MINUTES);
            String sDurationHours = (String) getValue(EventsModel.FIELD_DURATION_HOURS);
            String sDurationMinutes = (String) getValue(EventsModel.FIELD_DURATION_MINUTES);
            // The month's position in monthValues is used directly as the month argument of
            // setDate, matching the zero-based index loadEventDates used. The day and year
            // positions only validate the strings, which are then parsed as numbers.
            int nStartDateMonth = UWCUtils.isStringContainedInStringArray(sStartDateMonth, UWCConstants.monthValues);
            int nStartDateDay = UWCUtils.isStringContainedInStringArray(sStartDateDay, UWCConstants.dayValues);
            int nStartDateYear = UWCUtils.isStringContainedInStringArray(sStartDateYear, UWCConstants.yearValues);

            // Precheck the input data
            if (-1 == nStartDateMonth) {
                throw new IllegalArgumentException("Invalid event start date: Month value component [" + nStartDateMonth + "] is invalid");
            }

            if (-1 == nStartDateDay) {
                throw new IllegalArgumentException("Invalid event start date: Day value component [" + nStartDateDay + "] is invalid");
            }

            if (-1 == nStartDateYear) {
                throw new IllegalArgumentException("Invalid event start date: Year value component [" + nStartDateYear + "] is invalid");
            }

            // Convert all field values to integers
            nStartDateDay = UWCUtils.parseInteger(sStartDateDay, "Couldn't parse start date day value to integer");
            nStartDateYear = UWCUtils.parseInteger(sStartDateYear, "Couldn't parse start date year value to integer");

            // For all-day events the time and duration fields are not parsed at all, so they may
            // hold anything.
            int nStartHours = (isAllDay ? 0 : UWCUtils.parseInteger(sStartTimeHours, "Couldn't parse start time hours value to integer"));
            int nStartMinutes = (isAllDay ? 0 : UWCUtils.parseInteger(sStartTimeMinutes, "Couldn't parse start time minutes value to integer"));
            int nDurationHours = (isAllDay ? 0 : UWCUtils.parseInteger(sDurationHours, "Couldn't parse duration hours value to integer"));
            int nDurationMinutes = (isAllDay ? 0 : UWCUtils.parseInteger(sDurationMinutes, "Couldn't parse duration minutes value to integer"));

            if ((0 > nStartHours) && (23 < nStartHours)) {
                throw new IllegalArgumentException("Invalid event start date: Hours value component [" + nStartHours + "] is invalid");
            }

            if ((0 > nDurationHours) && (23 < nDurationHours)) {
                throw new IllegalArgumentException("Invalid event duration: DurationHours value component [" + nDurationHours + "] is invalid");
            }

            if ((0 > nDurationMinutes) && (59 < nDurationMinutes)) {
                throw new IllegalArgumentException("Invalid event duration: Duration Minutes value component [" + nDurationMinutes + "] is invalid");
            }

            // Manipulate time value
            int nStartHoursToAdd = (nStartMinutes / 60);
            nStartHours += nStartHoursToAdd;
            nStartMinutes %= 60;

            String sPrivacyClass = (String) getValue(EventsModel.FIELD_PRIVACY);

            // The privacy value is compared case-insensitively; null or any other value becomes
            // "PUBLIC".
            if (false == EventsModel.calendarEventPrivacyValues[0].equalsIgnoreCase(sPrivacyClass) && false == EventsModel.calendarEventPrivacyValues[1].equalsIgnoreCase(sPrivacyClass) && false == EventsModel.calendarEventPrivacyValues[2].equalsIgnoreCase(sPrivacyClass)) {
                sPrivacyClass = EventsModel.calendarEventPrivacyDefaultValue;
            }

            String sSummary = (String) getValue(EventsModel.FIELD_TITLE);
            String[] sCategories = UWCUtils.getStringArray(getValues(EventsModel.FIELD_CATEGORY));
            String sLocation = (String) getValue(EventsModel.FIELD_LOCATION);
            String sDescription = (String) getValue(EventsModel.FIELD_DESCRIPTION);

            TimeZone tz = getEventTimeZone(false);
            // Without a time zone field the DateTime uses its own default zone.
            DateTime startDateTime = (null == tz ? new DateTime() : new DateTime(tz));

            startDateTime.setDate(nStartDateYear, nStartDateMonth, nStartDateDay);
            startDateTime.setTime(nStartHours, nStartMinutes, 0);
            // Clearing milliseconds places the start exactly on the minute.
            startDateTime.set(Calendar.MILLISECOND, 0);

            // On modify the UID must come from the form; without it the method throws
            // MODIFY_EVENT_FAILED, which the first catch below rethrows unchanged.
            if (false == isAdd) {
                // Retrieve Event's UID, the newly constructed event(from view jsp) must match to the original loaded event
                String sEventUID = (String) getValue(EventsModel.FIELD_EVENT_UID);
                String sEventRecurrenceID = (String) getValue(EventsModel.FIELD_EVENT_RID);

                // Check the UID to modify the current event, Otherwise - throw an exception
                if (null == sEventUID) {
                    String sMessage = "Couldn't get Event UID: Couldn't prepare the event";
                    _log.severe(sMessage);
                    throw new UWCException(UWCException.MODIFY_EVENT_FAILED, sMessage);
                }

                // Preset event id
                _currentEvent.setID(sEventUID);

                // The RECURRENCE-ID is not used when adding an event
                setEventRecurrenceID(_currentEvent, sEventRecurrenceID);
            }

            // Workout endTime
            DateTime endDateTime = null;

            // An all-day event runs from midnight to the next midnight, so its end is always one
            // day after its start whatever the duration fields hold.
            if (isAllDay) {
                // copy start date time. Make is as 00 hrs
                startDateTime.setTime(0, 0, 0);
                endDateTime = (DateTime) startDateTime.clone();

                // Add 1 day to the date to comoply with end time should exceed the start time rule
                endDateTime.add(Calendar.DAY_OF_YEAR, 1);
            } else {
                // copy start date time and add the duration
                endDateTime = (DateTime) startDateTime.clone();
                // Otherwise the end is the start plus the duration: 9:30 plus 1 hour 30 minutes
                // gives 11:00.
                endDateTime.add(new com.sun.comclient.calendar.Duration(nDurationHours, nDurationMinutes));
            }

            // Ensure that recurrence end date, if it is set, should always be greater/after the start time of event
            if ((null != startDateTime) && (null != _recurrence)) {
                DateTime endOfRecurrence = _recurrence.getUntilDate();

                // A recurrence that ends before the event starts is rejected with code 81; the
                // first catch below rethrows it unchanged.
                if ((null != endOfRecurrence) && endOfRecurrence.before(startDateTime)) {
                    throw new com.sun.uwc.common.UWCException(81);
                }
            }

            // On modify, the dates are only set when start or end time differ from the previous values
            if (isAdd) {
                _currentEvent.setStartTime(startDateTime);
                _currentEvent.setEndTime(endDateTime);
            } else {
                boolean isStartTimeChanged = true;
                boolean isEndTimeChanged = true;
                String previousStartTime = (String) getValue(EventsModel.FIELD_PREVIOUS_START_DATE_TIME_IN_UTC);
                String previousEndTime = (String) getValue(EventsModel.FIELD_PREVIOUS_END_DATE_TIME_IN_UTC);

                // The times count as unchanged only when their ISO strings match the Previous
                // fields, case-insensitively. When both match, neither time is set, so the modify
                // request carries no dates.
                if ((null != previousStartTime) && ((previousStartTime.equalsIgnoreCase(startDateTime.toISO8601())))) {
                    isStartTimeChanged = false;
                }

                if ((null != previousEndTime) && ((previousEndTime.equalsIgnoreCase(endDateTime.toISO8601())))) {
                    isEndTimeChanged = false;
                }

                if ((isStartTimeChanged) || (isEndTimeChanged)) {
                    _currentEvent.setStartTime(startDateTime);
                    _currentEvent.setEndTime(endDateTime);
                }
            }

            // Null fields are skipped, so the new event simply lacks those properties.
            if (null != sSummary) {
                _currentEvent.setSummary(sSummary);
            }

            if (null != sPrivacyClass) {
                _currentEvent.setClassification(sPrivacyClass);
            }

            if (null != sLocation) {
                _currentEvent.setLocation(sLocation);
            }

            if (null != sDescription) {
                _currentEvent.setDescription(sDescription);
            }

            if (null != sCategories) {
                for (int iCntr = 0; iCntr < sCategories.length; iCntr++) {
                    _currentEvent.addCategory(sCategories[iCntr]);
                }
            }

            _currentEvent.setAllDay(isAllDay);
            _currentEvent.setProperty("TRANSP", (showAsBusy ? "OPAQUE" : "TRANSPARENT"));

            // Only a new event gets an organizer, built from the primary owner name and the target
            // calid.
            if (isAdd) {
                String primaryOwnerName = (String) getValue(EventsModel.FIELD_CAL_PRIMARY_OWNER_NAME);
                String orgCalendarId = (String) getValue(EventsModel.FIELD_CALID);
                Organizer org = new Organizer(primaryOwnerName, orgCalendarId);
                _currentEvent.setOrganizer(org);
            }

            // Every attendee in _attendees is added. modifyEvent may remove them again when the
            // attendee field says they were not modified.
            if (null != _attendees) {
                for (int iCntr = 0; iCntr < _attendees.length; iCntr++) {
                    _currentEvent.addAttendee(_attendees[iCntr]);
                }
            }

            // Four cases: the same rule marks no change and is not resent; a different rule or a
            // rule added to a non-recurring event marks a change and is added; a removed rule
            // marks a change with no rule attached; no rule on either side marks no change.
            String previousRRule = (String) getValue(EventsModel.FIELD_PREVIOUS_RRULE_IN_RFC);

            if (_log.isLoggable(Level.FINEST)) {
                _log.finest("Previous RRule: " + previousRRule);
            }

            if (null != _recurrence) {
                String currentRRule = _recurrence.toRFC2445();

                if (_log.isLoggable(Level.FINEST)) {
                    _log.finest("Current RRule: " + currentRRule);
                }

                if (null != previousRRule) {
                    if (previousRRule.equalsIgnoreCase(currentRRule)) {
                        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setRecurrenceRuleChange(false);
                        _log.finest("RRule is NOT changed!");
                    } else {
                        _log.finest("RRule is changed!");
                        ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setRecurrenceRuleChange(true);
                        _currentEvent.addRecurrenceRule(_recurrence);
                    }
                } else /* When converting non-recurring to recurring */ {
                    _log.finest("Previous RRule is null: Converting non-recurring to recurring event!");
                    ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setRecurrenceRuleChange(true);
                    _currentEvent.addRecurrenceRule(_recurrence);
                }
            } else if (null != previousRRule) /* When converting Recurring to Non-Recurring */
            {
                _log.finest("Current RRule is null. But Previous RRule is non null: Converting recurring to non-recurring event!");
                ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setRecurrenceRuleChange(true);
            } else /* _recurrence is null and previousRRule is null */ {
                _log.finest("Both Current and Previous RRule are null: No change in rrule");
                ((com.sun.comclient.calendar.socs.SOCSEvent)_currentEvent).setRecurrenceRuleChange(false);
            }

            // The alarm is added whenever one is set, for both add and modify.
            if (null != _alarm) {
                _currentEvent.addAlarmComponent(_alarm);
            }

            // Explicitly Set The Event Method To "REQUEST"
            ((com.sun.comclient.calendar.socs.SOCSEvent) _currentEvent).setProperty(SOCSEvent.METHOD, "REQUEST");

            if (_log.isLoggable(Level.FINEST)) {
                _log.finest("makeTheEvent: Previous calid: " + (String) getValue(EventsModel.FIELD_PREVIOUS_CALID));
                _log.finest("makeTheEvent: Event calid: " + (String) getValue(EventsModel.FIELD_CALID));
                _log.finest("makeTheEvent: Event Dump:\n" + ((com.sun.comclient.calendar.socs.SOCSEvent) _currentEvent).toRFC2445());
            }
        } catch (com.sun.uwc.common.UWCException uwce) {
            if (_log.isLoggable(Level.SEVERE)) {
                _log.severe("Couldn't prepare event. Reason: " + uwce);
            }

            throw uwce;
        } catch (Exception ex) {
            String sMessage = "Couldn't prepare event.";

            if (_log.isLoggable(Level.SEVERE)) {
                _log.severe(sMessage + " Reason: " + ex);
            }

            throw new com.sun.uwc.common.UWCException((isAdd ? 66 : 67), sMessage);
        }
    } // makeTheEvent

    /**
     * Builds the reply that an attendee sends to change their own status: a fresh event with the
     * event's UID, optional recurrence ID, one attendee from the attendee fields, the comment, the
     * optional alarm and the organizer, with METHOD set to REPLY. Every failure here is reported
     * with code 68.
     */
    private void makeEventToUpdateStatus() throws com.sun.uwc.common.UWCException {
        try {
            // Get CalendarStore object
            CalendarStore calendarStore = UWCUserHelper.getCalStore(_reqCtx, false);

            if (null == calendarStore) {
                _log.severe("Couldn't get CalendarStore object: Couldn't prepare the event");
                throw new com.sun.uwc.common.UWCException(68, "Couldn't get CalendarStore object: Couldn't prepare the event");
            }

            _currentEvent = calendarStore.openCalendar().createEvent();

            if (null == _currentEvent) {
                _log.severe("Couldn't create adapter specific Event object: Couldn't prepare the event");
                throw new com.sun.uwc.common.UWCException(68, "Couldn't create adapter specific Event object: Couldn't prepare the event");
            }

            String sAttendeeValue = (String) getValue(EventsModel.FIELD_ATTENDEE_VALUE);
            String sAttendeeCNagme = (String) getValue(EventsModel.FIELD_ATTENDEE_COMMON_NAME);
            String sParticipantStatus = (String) getValue(EventsModel.FIELD_ATTENDEE_STATUS);
            String sAttendeesComment = (String) getValue(EventsModel.FIELD_ATTENDEE_COMMENT);
            String sEventsComment = (String) getValue(EventsModel.FIELD_COMMENTS);

            // Only "true", in any case, turns RSVP on for the reply attendee.
            boolean sendRsvp = "true".equalsIgnoreCase((String) getValue(EventsModel.FIELD_SEND_RSVP));

            // if the Common Name is available, use it
            String commonName = (null == sAttendeeCNagme) ? sAttendeeValue : sAttendeeCNagme;

            // Appending attendeesComments to the exist _currentEvent comment
            // Formatting The _currentEvent Comment - Day Date Month Year Hour Timezone
            String pattern = "yyyy-MM-dd  EEE, d MMM yyyy HH:mm:ss z Z";
            // The timestamp is formatted in the event time zone, or GMT when the field is blank,
            // and shows both the zone name and its offset.
            TimeZone tz = getEventTimeZone(true);
            DateTime now = new DateTime(tz);
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            sdf.setTimeZone(tz);
            sdf.setLenient(false);

            String timeStamp = sdf.format(now.getTime());

            // Append "eventsComments + attendeeCommonName + timeStamp + newline + attendeesComment"
            if ((null != sAttendeesComment) && (false == sAttendeesComment.trim().equals(""))) {
                NonSyncStringBuffer sbEventComments = new NonSyncStringBuffer(512);

                sbEventComments.append((null == sEventsComment) ? "" : sEventsComment + "\n\n");
                sbEventComments.append((null == commonName) ? "" : commonName);
                sbEventComments.append("  ");
                sbEventComments.append(timeStamp);
                sbEventComments.append(":  \n");
                sbEventComments.append((null == sAttendeesComment) ? "" : sAttendeesComment);
                sEventsComment = sbEventComments.toString();
            }

            // Create attendee object
            Attendee attendee = new Attendee("INDIVIDUAL", sAttendeeValue);

            if (null != sAttendeeCNagme) {
                attendee.setCommonName(sAttendeeCNagme);
            }

            if (null != sParticipantStatus) {
                attendee.setParticipantStatus(sParticipantStatus);
            }

            attendee.setRSVPRequired(sendRsvp);

            // Parameters of the attendee as loaded are copied over when present, so the reply
            // keeps them alongside the new status.
            if (null != _attendeeForEventCalid) {
                String sAttdLanguage = _attendeeForEventCalid.getLanguage();
                String sAttdDir = _attendeeForEventCalid.getDir();
                String sAttdSentBy = _attendeeForEventCalid.getSentBy();
                String sAttdCutype = _attendeeForEventCalid.getUserType();
                String sAttdRole = _attendeeForEventCalid.getRole();
                String sAttdDeledateTo = _attendeeForEventCalid.getDelegatedTo();
                String sAttdDeledateFrom = _attendeeForEventCalid.getDelegatedFrom();
                String sAttdMember = _attendeeForEventCalid.getMember();

                if (null != sAttdLanguage) {
                    attendee.setLanguage(sAttdLanguage);
                }

                if (null != sAttdDir) {
                    attendee.setDir(sAttdDir);
                }

                if (null != sAttdSentBy) {
                    attendee.setSentBy(sAttdSentBy);
                }

                if (null != sAttdCutype) {
                    attendee.setUserType(sAttdCutype);
                }

                if (null != sAttdRole) {
                    attendee.setRole(sAttdRole);
                }

                if (null != sAttdDeledateTo) {
                    attendee.setDelegatedTo(sAttdDeledateTo);
                }

                if (null != sAttdDeledateFrom) {
                    attendee.setDelegatedFrom(sAttdDeledateFrom);
                }

                if (null != sAttdMember) {
                    attendee.setMember(sAttdMember);
                }
            }

            String sEventUID = (String) getValue(EventsModel.FIELD_EVENT_UID);
            String sEventRecurrenceID = (String) getValue(EventsModel.FIELD_EVENT_RID);

            // Check the UID to update the current event, Otherwise - throw an exception
            if (null == sEventUID) {
                // Without a UID there is nothing to reply to, so the method fails with code 68.
                _log.severe("Couldn't get Event UID: Couldn't prepare the event");
                throw new com.sun.uwc.common.UWCException(68, "Couldn't get Event UID: Couldn't prepare the event");
            }

            // Preset event id
            _currentEvent.setID(sEventUID);

            // Set RECURRENCE-ID if it is not null
            setEventRecurrenceID(_currentEvent, sEventRecurrenceID);

            // Set the attendee to the event
            _currentEvent.addAttendee(attendee);

            // Set the comment to the event
            if (null != sAttendeesComment) {
                // Runs whenever the attendee comment is non-null, even when blank; in that case
                // the earlier comments are added unchanged.
                _currentEvent.addComment(sEventsComment);
            }

            // Set alarm component for the current event
            if (null != _alarm) {
                // With an alarm, the start time is also taken from the ISO field when that field
                // is set.
                _currentEvent.addAlarmComponent(_alarm);

                String sISO8601StartDateTime = (String) getValue(EventsModel.FIELD_ISO_8601_START_DATE_TIME);

                if (null != sISO8601StartDateTime) {
                    DateTime startTime = new DateTime(sISO8601StartDateTime);
                    _currentEvent.setStartTime(startTime);
                }
            }

            // Set organizer for the current event
            String primaryOwnerName = (String) getValue(EventsModel.FIELD_CAL_PRIMARY_OWNER_NAME);
            String organizer = (String) getValue(EventsModel.FIELD_ORG_CALID);

            // loadEvent fills FIELD_ORG_CALID with the organizer's value, its calendar id. No
            // organizer is set when the field is null.
            if (null != organizer) {
                Organizer org = new Organizer(primaryOwnerName, organizer);
                _currentEvent.setOrganizer(org);
            }

            // Explicitly Set The Event Method To "REPLY"
            ((com.sun.comclient.calendar.socs.SOCSEvent) _currentEvent).setProperty(SOCSEvent.METHOD, "REPLY");

            if (_log.isLoggable(Level.FINEST)) {
                _log.finest("makeEventToUpdateStatus: Previous calid: " + (String) getValue(EventsModel.FIELD_PREVIOUS_CALID));
                _log.finest("makeEventToUpdateStatus: Event calid: " + (String) getValue(EventsModel.FIELD_CALID));
                _log.finest("makeEventToUpdateStatus: Event Dump:\n" + ((com.sun.comclient.calendar.socs.SOCSEvent) _currentEvent).toRFC2445());
            }
        } catch (com.sun.uwc.common.UWCException uwce) {
            // UWCExceptions raised above keep their code 68 and message; other failures are logged
            // and turned into code 68.
            throw uwce;
        } catch (Exception ex) {
            if (_log.isLoggable(Level.SEVERE)) {
                _log.severe("Couldn't prepare event. Reason: " + ex);
            }

            throw new com.sun.uwc.common.UWCException(68, "Couldn't prepare event.");
        }
    } // makeEventToUpdateStatus

    /**
     * Make event to delete out of the model field values.
     * @exception com.sun.uwc.common.UWCException when there are any errors while preparing event object
     */
    private void makeEventToDelete() throws com.sun.uwc.common.UWCException {
        // Builds the smallest event that identifies what to delete: a fresh event with only the
        // UID and the recurrence ID. Every failure is reported with code 69.
        try {
            // Get CalendarStore object
            CalendarStore calendarStore = UWCUserHelper.getCalStore(_reqCtx, false);

            if (null == calendarStore) {
                _log.severe("Couldn't get CalendarStore object: Couldn't prepare the event");
                throw new com.sun.uwc.common.UWCException(69, "Couldn't get CalendarStore object: Couldn't prepare the event");
            }

            _currentEvent = calendarStore.openCalendar().createEvent();

            if (null == _currentEvent) {
                _log.severe("Couldn't create adapter specific Event object: Couldn't prepare the event");
                throw new com.sun.uwc.common.UWCException(69, "Couldn't create adapter specific Event object: Couldn't prepare the event");
            }

            String sEventUID = (String) getValue(EventsModel.FIELD_EVENT_UID);
            String sEventRecurrenceID = (String) getValue(EventsModel.FIELD_EVENT_RID);

            // Check the UID to delete the current event, Otherwise - throw an exception
            if (null == sEventUID) {
                _log.severe("Couldn't get Event UID: Couldn't prepare the event");
                // Without a UID the delete cannot be addressed, so the method fails with code 69.
                throw new com.sun.uwc.common.UWCException(69, "Couldn't get Event UID: Couldn't prepare the event");
            }

            // Preset event id
            _currentEvent.setID(sEventUID);

            // Set RECURRENCE-ID if it is not null
            setEventRecurrenceID(_currentEvent, sEventRecurrenceID);

            if (_log.isLoggable(Level.FINEST)) {
                _log.finest("makeEventToDelete: Previous calid: " + (String) getValue(EventsModel.FIELD_PREVIOUS_CALID));
                _log.finest("makeEventToDelete: Event calid: " + (String) getValue(EventsModel.FIELD_CALID));
                _log.finest("makeEventToDelete: Event Dump:\n" + ((com.sun.comclient.calendar.socs.SOCSEvent) _currentEvent).toRFC2445());
            }
        } catch (com.sun.uwc.common.UWCException uwce) {
            throw uwce;
        } catch (Exception ex) {
            if (_log.isLoggable(Level.SEVERE)) {
                _log.severe("Couldn't prepare event. Reason: " + ex);
            }

            throw new com.sun.uwc.common.UWCException(69, "Couldn't prepare event.");
        }
    } // makeEventToDelete

    /**
     * Sets RECURRENCE-ID from an ISO string unless _modifier is "THIS_AND_ALL". A ParseException
     * from a bad string goes to the caller's catch-all and becomes that caller's generic error
     * code.
     */
    private void setEventRecurrenceID(VEvent event, String sEventRecurrenceID) throws java.text.ParseException {
        // For "THIS_AND_ALL" operation the recurrence ID must be null
        if ("THIS_AND_ALL".equals(_modifier)) {
            return;
        }

        // A null event or null recurrence ID leaves the event without RECURRENCE-ID.
        if ((null != event) && (null != sEventRecurrenceID)) {
            // Parse RID
            DateTime dtRecurrenceID = new DateTime(sEventRecurrenceID);

            // set RECURRENCE-ID to an event
            if (null != dtRecurrenceID) {
                event.setProperty("RECURRENCE-ID", dtRecurrenceID);
            }
        }
    } // setEventRecurrenceID

    /**
     * Get the event time zone from the time zone field.
     * @param useDefault whether to fall back to GMT when no time zone is set
     * @return java.util.TimeZone, or null when none is set and useDefault is false
     */
    public java.util.TimeZone getEventTimeZone(boolean useDefault) {
        // Retrieve Time Zone information
        String sTimeZone = (String) getValue(EventsModel.FIELD_TIME_ZONE);

        // A null or blank field returns null when useDefault is false and GMT when it is true.
        // Java's TimeZone.getTimeZone also returns GMT for an ID it does not recognize.
        if ((null == sTimeZone) || (sTimeZone.trim().equals(""))) {
            if (false == useDefault) {
                return null;
            }

            sTimeZone = "GMT";
        }

        return TimeZone.getTimeZone(sTimeZone);
    } // getEventTimeZone

    /**
     * Gets the event start date
     * @return com.sun.comclient.calendar.DateTime instance of start date
     * @exception IllegalArgumentException when there are any errors while manipulating date
     * @exception NumberFormatException when there are any errors while parsing date, time parts from string
     */
    public DateTime getEventStartDate() throws IllegalArgumentException, NumberFormatException {
        // Retrieve Event Parameters
        boolean isAllDay = "true".equalsIgnoreCase((String) getValue(EventsModel.FIELD_IS_ALL_DAY));
        // Parses and validates the start fields in the same way makeTheEvent does, but ignores the
        // duration and does not clear milliseconds. An all-day event starts at midnight of the
        // chosen day.
        String sStartDateMonth = (String) getValue(EventsModel.FIELD_START_DATE_MONTH);
        String sStartDateDay = (String) getValue(EventsModel.FIELD_START_DATE_DAY);
        String sStartDateYear = (String) getValue(EventsModel.FIELD_START_DATE_YEAR);
        String sStartTimeHours = (String) getValue(EventsModel.FIELD_START_TIME_HOURS);
        String sStartTimeMinutes = (String) getValue(EventsModel.FIELD_START_TIME_MINUTES);

        int nStartDateMonth = UWCUtils.isStringContainedInStringArray(sStartDateMonth, UWCConstants.monthValues);
        int nStartDateDay = UWCUtils.isStringContainedInStringArray(sStartDateDay, UWCConstants.dayValues);
        int nStartDateYear = UWCUtils.isStringContainedInStringArray(sStartDateYear, UWCConstants.yearValues);

        // Precheck the input data
        if (-1 == nStartDateMonth) {
            // A month, day or year string missing from its value array is rejected with
            // IllegalArgumentException before any parsing.
            throw new IllegalArgumentException("Invalid event start date: Month value component [" + nStartDateMonth + "] is invalid");
        }

        if (-1 == nStartDateDay) {
            throw new IllegalArgumentException("Invalid event start date: Day value component [" + nStartDateDay + "] is invalid");
        }

        if (-1 == nStartDateYear) {
            throw new IllegalArgumentException("Invalid event start date: Year value component [" + nStartDateYear + "] is invalid");
        }

        // Convert all field values to integers
        nStartDateDay = UWCUtils.parseInteger(sStartDateDay, "Couldn't parse start date day value to integer");
        nStartDateYear = UWCUtils.parseInteger(sStartDateYear, "Couldn't parse start date year value to integer");

        int nStartHours = (isAllDay ? 0 : UWCUtils.parseInteger(sStartTimeHours, "Couldn't parse start time hours value to integer"));
        int nStartMinutes = (isAllDay ? 0 : UWCUtils.parseInteger(sStartTimeMinutes, "Couldn't parse start time minutes value to integer"));

        // Precheck the fetched values.
        if ((0 > nStartHours) && (23 < nStartHours)) {
            throw new IllegalArgumentException("Invalid event start date: Hours value component [" + nStartHours + "] is invalid");
        }

        // Manipulate time value
        int nStartHoursToAdd = (nStartMinutes / 60);
        nStartHours += nStartHoursToAdd;
        nStartMinutes %= 60;

        TimeZone tz = getEventTimeZone(false);
        // Without a time zone field the DateTime uses its own default zone, as in makeTheEvent.
        DateTime startDateTime = (null == tz ? new DateTime() : new DateTime(tz));
        startDateTime.setDate(nStartDateYear, nStartDateMonth, nStartDateDay);
        startDateTime.setTime(nStartHours, nStartMinutes, 0);

        return startDateTime;
    } // getEventStartDate
}
