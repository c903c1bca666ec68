/*
 * Builds the rows of a month calendar view, one row for each event on each displayed day. execute
 * copies every event from the per-request calendar base model. It then files the events into a map
 * keyed by day-of-month, spreading an event that spans several days over each of its days that
 * falls inside the context month. retrieve walks the caller's list of day numbers in order and
 * appends one row per event, filling title, start time, relative calendar id, flags, attendee
 * status, a ViewEvent link and a conflict flag. The request context, day list and context start
 * time are set first, and execute runs before retrieve, because retrieve reads only the map
 * execute built.
 */
package com.sun.uwc.calclient.model;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestParticipant;
import com.meltatra.jato.model.DefaultModel;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.ModelExecutionContext;
import com.meltatra.jato.model.RetrievingModel;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.sun.comclient.calendar.Attendee;
import com.sun.comclient.calendar.CalendarComponentException;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.OperationNotSupportedException;
import com.sun.comclient.calendar.Organizer;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.socs.SOCSCalendar;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.model.UserPreferencesModel;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a data-model, which fetches the calendar events for the
 * month and populates the field values.
 */
public class MonthEventsModel extends DefaultModel implements RetrievingModel
												      , RequestParticipant  {


	/**
	 * The names of the fields of the record.
	 */
	public static final String FIELD_EVENTTITLE = "eventtitle";
	/**
	 * Besides these names, each row also gets a field named after its own day number (for example
	 * "14") holding "T", which marks the day the row belongs to.
	 */
	public static final String FIELD_EVENT_START_TIME = "starttime";
	public static final String FIELD_CALNAME = "calname";
	public static final String FIELD_EVENTURL = "eventurl";
	public static final String FIELD_EVENTID = "eventid";
	public static final String FIELD_CALID = "calid";
	public static final String FIELD_MODIFIABLE = "modifiable";
	public static final String FIELD_DELETEABLE = "deleteable";
	public static final String FIELD_OWNEDCAL = "ownedcal";
	public static final String FIELD_ISCONFLICT = "isconflict";
	/**
	 * The flag fields (recurring, confidential, all-day, modifiable, deleteable, owned calendar,
	 * conflict) always hold the strings "T" or "F", never booleans.
	 */
	public static final String FIELD_ISRECURRING = "isRecurring";
	public static final String FIELD_ISCONFIDENTIAL = "isConfidential";
        public static final String FIELD_ISALLDAY = "isAllDay";
        public static final String FIELD_RID = "rid";
        /**
         * Holds one "commonName (value) sign" entry per attendee joined by "; ", for example "Ann
         * (ann) +; Bob (bob) -".
         */
        public static final String FIELD_PARTSTAT_INFO = "partstatInfo";

	/**
	 * Null until setRequestContext is called; every helper lookup for user, permissions, labels
	 * and time formatting in retrieve passes this object.
	 */
	private RequestContext _reqCtx = null;
	private static Logger _monthEventsModelLogger = null;
        private static final String CLASS_NAME =  "MonthEventsModel";
	/**
	 * Each link prefix ends in "?" or "&", so retrieve can append the delete, eventid, calid, rid
	 * and anon parameters straight after it.
	 */
	private static String EDIT_UPDATE_EVENT_URL = "../calclient/ViewEvent?update=true&edit=true&";
	private static String EDIT_EVENT_URL = "../calclient/ViewEvent?edit=true&";
	private static String UPDATE_EVENT_URL = "../calclient/ViewEvent?update=true&";
	private static String VIEW_EVENT_URL = "../calclient/ViewEvent?";
	/**
	 * Filled lazily by getCalendarBaseModel and then reused for the life of this model.
	 */
	private CalendarBaseModel calendarBaseModelObject = null;
        private UserPreferencesModel _userPrefsModel = null;
	/**
	 * Member Variables
	 */
	private ArrayList events = null;
	/**
	 * Integer day numbers in display order; retrieve emits rows only for the days in this list, in
	 * this order.
	 */
	private ArrayList currMonthDayNums = null;
	/**
	 * Maps an Integer day-of-month to the ArrayList of VEvents shown on that day; null when
	 * execute found no events.
	 */
	private HashMap daywiseSortedEvents = null;
	private String _originalCtxName = null;


	/**
	 * User Preferences
	 */
	private String dateFormat = null;
	private String dateDelimiter = null;
	private String timeFormat = null;
	/**
	 * Cached on the first retrieve and kept afterwards; anonymous users get "@".
	 */
	private String _userId = null;
	/**
	 * Fetched once, on the first event row retrieve handles, and kept for later calls.
	 */
	private String[] ownedCalIds = null;
	/**
	 * Map from an event's calendar id to its UWCCalendar, fetched once from the base model on the
	 * first event row and reused afterwards.
	 */
	private HashMap calendars = null;

	/**
	 * Recomputed at the start of every retrieve from the request context.
	 */
	private boolean isAnon = false;
	/**
	 * The month and year of this value define the month being shown; without it, events spanning
	 * more than one day are never filed.
	 */
	private DateTime contextStartTime = null;

	static{
		// One logger shared by all instances, created when the class loads.
		_monthEventsModelLogger = UWCLogger.getLogger("uwc.calclient.model");
	}
	/**
	 * Default Constructor.
	 */
	public MonthEventsModel() {
		_monthEventsModelLogger.entering(CLASS_NAME,"MonthEventsModel()");
		// Both constructors also fetch the base model at once; since _reqCtx is still null here, a
		// null result is simply fetched again on the next call.
		setUseDefaultValues(false);
		// Force the CalendarBaseModel
		getCalendarBaseModel();
		_monthEventsModelLogger.exiting(CLASS_NAME,"MonthEventsModel()");
	}


	/**
	 * Constructs an object associated with the specified source data model.
	 *
	 * @param name the name of the source data model.
	 */
	public MonthEventsModel(String name) {
		super(name);
		_monthEventsModelLogger.entering(CLASS_NAME,"MonthEventsModel( " + name + ")" );
		setUseDefaultValues(false);
		// Force the CalendarBaseModel
		getCalendarBaseModel();
		_monthEventsModelLogger.exiting(CLASS_NAME,"MonthEventsModel( " + name + ")" );
	}

	/**
	 * A null format falls back to UWCConstants.timeFormatValues[0] in retrieve; any other value
	 * selects the 24-hour patterns.
	 */
	public void setTimeFormat(String tf) {
		_monthEventsModelLogger.entering(CLASS_NAME,"setTimeFormat()");
		timeFormat = tf;
		_monthEventsModelLogger.exiting(CLASS_NAME,"setTimeFormat()");
	}

	/**
	 * Stores the caller's list itself; days missing from it never produce rows, even when events
	 * exist for them.
	 */
	public void setCurrentMonthDays(ArrayList currMonthDays) {
		_monthEventsModelLogger.entering(CLASS_NAME,"setCurrentMonthDays()");
		currMonthDayNums = currMonthDays;
		_monthEventsModelLogger.exiting(CLASS_NAME,"setCurrentMonthDays()");
	}

	/**
	 * Stores the reference as given; sortEventsDayWise works only on clones of it and leaves it
	 * unchanged.
	 */
	public void setContextStartTime(DateTime st) {
		_monthEventsModelLogger.entering(CLASS_NAME,"setContextStartTime()");
                this.contextStartTime = st;
		_monthEventsModelLogger.exiting(CLASS_NAME,"setContextStartTime()");
	}

	/**
	 * True only when the map built by execute holds a non-empty list for that day; the key must be
	 * an Integer equal to the day number.
	 */
	public boolean dayHasEvents(Integer currentDay) {
		_monthEventsModelLogger.entering(CLASS_NAME,"dayHasEvents()");
		ArrayList eventsinDay = null;
		boolean hasEvents = false;
		if ( daywiseSortedEvents != null && daywiseSortedEvents.size() > 0 ) {
			eventsinDay = (ArrayList)(daywiseSortedEvents.get(currentDay));
			if ( eventsinDay != null ) {
				if ( eventsinDay.size() > 0 ) {
					_monthEventsModelLogger.exiting(CLASS_NAME,"dayHasEvents()");
					return true;
				}
			}
			_monthEventsModelLogger.exiting(CLASS_NAME,"dayHasEvents()");
			return false;
		}
		_monthEventsModelLogger.exiting(CLASS_NAME,"dayHasEvents()");
		return false;
	}

        /**
	 * Fetches the events of the month and sorts them day-wise when the
	 * operation is <code>CalendarExecutionModelContext.MONTHVIEW_CONTEXT</code>
	 * (also used when no context is given).
	 *
	 * @param context is a context information from the client.
	 * @return always null
	 * @exception ModelControlException is thrown when the model fails to
	 * build the set of records.
	 */
	public Object execute(ModelExecutionContext context)
			throws ModelControlException {
		_monthEventsModelLogger.entering(CLASS_NAME,"execute()");
		// Pick up the execution context
		Object result = null;
		// A null context counts as month view, and so does a context whose operation name is null.
		String executionContext = (context != null) ?
									context.getOperationName() :
							  		CalendarExecutionModelContext.MONTHVIEW_CONTEXT;
		// If context is Month View
		if ( executionContext == null || executionContext.equals ( CalendarExecutionModelContext.MONTHVIEW_CONTEXT ) ) {
			// Get all the events of the month

			// Its time to fetch Month Events
			events = fetchMonthEvents();
			// Sort the events day-wise
			daywiseSortedEvents = sortEventsDayWise();
		}
		_monthEventsModelLogger.exiting(CLASS_NAME,"execute()");
		return null;
	}


	/**
	 * This Model will populate the values of the fields of the record.
	 *
	 * @return always null
	 * @exception ModelControlException is thrown when the model fails to
	 * populate the fields.
	 */
	public Object retrieve(ModelExecutionContext context)
			throws ModelControlException {

		_monthEventsModelLogger.entering(CLASS_NAME,"retrieve()");
		/**
		 * Local Variables
		 */
		Integer currentDay = null;
		VEvent event = null;
		String eventTitle = null;
		String eventID = null;
		String calID = null;
		DateTime startTime = null;
		DateTime endTime = null;
		int diff = 0;
		boolean isOwner = false;
		boolean modifiable = false;
		boolean deleteable = false;
		boolean isOrganizer = false;
                boolean isRecurring = false;
                boolean isAllDay = false;
		String classification = null;
		DateTime rid = null;
		ArrayList eventsForaDay = null;
		Organizer organizer = null;
		Attendee[] attendees = null;
		Attendee attendee = null;
		int numOfAttendees = 0;
		int count = 0;
		String calRelID = null;
		UWCCalendar uwcCalendarObject = null;
		Object calendarObject = null;
		SOCSCalendar socsCalendarObject = null;

		// Variable which maintains values of the partstats of the attendees for an Event
		NonSyncStringBuffer partstat = null;

		// The attribute name of the event url parameter
		NonSyncStringBuffer eventURL = null;
		// Computed for every call, because both the calendar id lookup and the permission checks
		// branch on it.
		isAnon = UWCUserHelper.isAnonymous(_reqCtx);
		// The id is looked up only while _userId is null, so the first request's user stays cached
		// in this instance.
		if (_userId == null) {
			if ( isAnon == false )
				_userId = UWCUserHelper.getUID( _reqCtx );
			else
				_userId = "@";
		}
		String executionContext = null;

		// As in execute, a missing context or operation name means month view; the value is not
		// read again in this method.
		if (context != null)
			executionContext = context.getOperationName();
		if ( executionContext == null ) {
			executionContext = CalendarExecutionModelContext.MONTHVIEW_CONTEXT;
		}

		// Clear the List
		clear();

		// Now lets get on with the actual task of populating the record
		// Before entering the loop lets start with a new set
		if ( currMonthDayNums != null && currMonthDayNums.size() > 0
				&& daywiseSortedEvents != null && daywiseSortedEvents.size() > 0 ) {
				// The outer loop follows currMonthDayNums; the inner loop follows each day's list,
				// so rows come out day by day in the order events were filed.
				int monthLimit = currMonthDayNums.size();
				int eventLimit = 0;
				for(int days=0; days < monthLimit; days++ ){
					currentDay = (Integer)(currMonthDayNums.get(days));
					// A day with no entry in the map gets no rows; the null check keeps the loop
					// going.
					eventsForaDay = (ArrayList)(daywiseSortedEvents.get(currentDay));
					// if eventsForaday is not null, loop through all the events.
					// For each event create a row.
					if ( eventsForaDay != null ) {
						eventLimit = eventsForaDay.size();
						for(int eventIndex=0; eventIndex < eventLimit; eventIndex++ ){
							// The row is appended before any event data is read, so even an event
							// whose getters fail still yields a row filled with fallbacks.
							appendRow();
							event = (VEvent) eventsForaDay.get(eventIndex);
							//Reset the counter
							count = 0;
							// The catch blocks below do not reset isAllDay or attendees, so
							// clearing them here stops a failing event from keeping the previous
							// event's values.
							isAllDay = false;
							attendees = null;
							isOrganizer = false;
							// Set the fields
							try {
								eventTitle = event.getSummary();
								startTime = event.getStartTime();
								// getDateDiff counts calendar days inclusively: 1 for an event
								// that starts and ends on the same day, 3 for one running from the
								// 5th to the 7th.
								diff = getDateDiff(startTime, event.getEndTime());
								eventID = event.getID();
								organizer = event.getOrganizer();
								isRecurring = event.isRecurring();
								rid = event.getRecurrenceID();
								classification = event.getClassification();
								isAllDay = event.isAllDay();
								attendees = event.getAttendees();
							}
							catch(OperationNotSupportedException onse) {
								startTime = null;
								eventID = null;
								organizer = null;
								isRecurring = false;
								rid = null;
								classification = null;
								eventTitle = null;
								diff = 0;
							}
							catch(CalendarComponentException cce) {
								startTime = null;
								eventID = null;
								organizer = null;
								isRecurring = false;
								rid = null;
								classification = null;
								eventTitle = null;
								diff = 0;
							}
							if ( _monthEventsModelLogger.isLoggable(Level.INFO) )
								_monthEventsModelLogger.info("Event for day Num: " + currentDay );
							// Marks the row with its day number as a field name, so a view can
							// pick out the rows of one day.
							setValue(currentDay.toString(),"T");
							if ( eventTitle != null ) {
								if ( _monthEventsModelLogger.isLoggable(Level.INFO) )
									_monthEventsModelLogger.info("Summary is: " + eventTitle );
								setValue(this.FIELD_EVENTTITLE, eventTitle);
							}
							else {
								// The label key is resolved for the request's locale, with
								// "UnTitled Event" as the text used when the key is absent.
								setValue(this.FIELD_EVENTTITLE, UWCUserHelper.getLocalizedStringLabel(_reqCtx,
																	"uwc-calclient-events-UntitledEventLabel",
																	"UnTitled Event"));
							}
							// With no id the field is simply left unset on this row.
							if ( eventID != null )
								setValue(this.FIELD_EVENTID,eventID);
							String resolvedTime = null;
							// All-day events get an empty time string. Events spanning more than
							// one day use the month-date pattern; same-day events use the
							// start-time pattern. For example, a 09:00 to 10:00 meeting has diff 1
							// and gets the start-time pattern.
							if ( startTime != null ) {
								// format the time
								if ( timeFormat == null ) {
									// The default is written back into the field, so later rows
									// and later calls reuse it without checking again.
									timeFormat = UWCConstants.timeFormatValues[0];
								}
								if ( isAllDay ) {
									resolvedTime = "";
								}
								else if ( timeFormat.equals(UWCConstants.timeFormatValues[0]) ) {
									if ( diff > 1 ) {
										resolvedTime = UWCUtils.getLocaleTimePerPattern( _reqCtx,
																					startTime,
																					"uwc-calclient-view-month-MonthDatePattern12hr",
																					1);
									}
									else {
										resolvedTime = UWCUtils.getLocaleTimePerPattern( _reqCtx,
																					startTime,
																					"uwc-calclient-view-month-eventStartTimePattern12hr",
																					3);
									}
								}
								else {
									if ( diff > 1 ) {
										resolvedTime = UWCUtils.getLocaleTimePerPattern( _reqCtx,
																					startTime,
																					"uwc-calclient-view-month-MonthDatePattern24hr",
																					1);
									}
									else {
										resolvedTime = UWCUtils.getLocaleTimePerPattern( _reqCtx,
																					startTime,
																					"uwc-calclient-view-month-eventStartTimePattern24hr",
																					3);
									}
								}
								if (resolvedTime != null )
									setValue(this.FIELD_EVENT_START_TIME,resolvedTime);
							}
							// Get the calendar ID off the current event
							if ( calendars == null ) {
								calendars = getCalendarBaseModel().getCalendars();
							}
							// Reset for every event so that a failed lookup leaves an empty
							// calendar id instead of the previous event's calendar.
							uwcCalendarObject = null;
                                                        socsCalendarObject = null;
							calRelID = "";
							try {
								// Resolve the relative calendar ID of the event's calendar
								calID = event.getCalID();
								// Signed-in users resolve the id through the cached calendar map;
								// anonymous users ask the WCAP host for the calendar's properties
								// and read RELATIVE-CALID, defaulting to "".
								if ( isAnon == false ) {
									uwcCalendarObject = (UWCCalendar)(calendars.get(calID));
									if (uwcCalendarObject != null) {
										socsCalendarObject = (SOCSCalendar)(uwcCalendarObject.getCalendar());
									}
									if ( socsCalendarObject != null )
										calRelID = socsCalendarObject.getRelativeCalId();
								}
								else {
									Properties storeResultProperties = new Properties();
									Properties responseProperties = SOCSCalendar.getCalProps( calID,
																				UWCApplicationHelper.getWCAPHost(),
																				UWCApplicationHelper.getWCAPPort(),
																				storeResultProperties);
									if ( responseProperties != null ) {
										calRelID = responseProperties.getProperty("RELATIVE-CALID", "");
									}
								}
							}
							catch(OperationNotSupportedException onse) {
								calRelID = "";
							}
							catch(CalendarComponentException cce) {
								calRelID = "";
							}
							catch(Exception e) {
								if (_monthEventsModelLogger.isLoggable(Level.WARNING))
									_monthEventsModelLogger.warning("Exception: " +e.getMessage());
								calRelID = "";
							}
							if ( _monthEventsModelLogger.isLoggable(Level.INFO) )
								_monthEventsModelLogger.info("CalID of event: " + calRelID );
							// Always set, possibly to "", so every row carries a calid field.
							setValue(this.FIELD_CALID,calRelID);
							if ( isRecurring == true ) {
								setValue(this.FIELD_ISRECURRING,"T");
								// set the RID
								if ( rid != null ) {
									if ( _monthEventsModelLogger.isLoggable(Level.INFO) )
										_monthEventsModelLogger.info("RID of Event is: " + rid.toISOString());
									setValue(this.FIELD_RID,rid.toISOString());
								}
							}
							else {
								setValue(this.FIELD_ISRECURRING,"F");
							}
							if ( isAllDay == true ) {
								if (_monthEventsModelLogger.isLoggable(Level.INFO) )
									_monthEventsModelLogger.info("Event is an All Day Event");
								setValue(this.FIELD_ISALLDAY,"T");
							}
							else {
								if (_monthEventsModelLogger.isLoggable(Level.INFO) )
									_monthEventsModelLogger.info("Event is not an All Day Event");
								setValue(this.FIELD_ISALLDAY,"F");
							}

                                                        // Determine the permissions of the event
							isOwner = false;
							modifiable = false;
							deleteable = false;
							if ( ownedCalIds == null )
								ownedCalIds = UWCUserHelper.getOwnedCalIDs(_reqCtx);
							if ( isAnon == false ) {
								try {
									// When the write check throws, the owner check on the next
									// line is skipped, so isOwner stays false along with
									// modifiable.
									modifiable = UWCUserHelper.hasCalendarPermission( uwcCalendarObject,
													_userId,
													"c",
													"w" );
									isOwner = UWCUserHelper.isUserTheCalendarOwner(uwcCalendarObject, _userId);
								} catch(UWCException e) {
									if (_monthEventsModelLogger.isLoggable(Level.WARNING))
										_monthEventsModelLogger.warning("Failed to verify the permissions of the calendar: " + calRelID);
									modifiable = false;
								}
								// The delete check runs independently, so a failed write check
								// does not stop the delete flag from being set.
								try {
								deleteable = UWCUserHelper.hasCalendarPermission( uwcCalendarObject,
												_userId,
												"c",
												"d" );
								} catch(UWCException e) {
									if (_monthEventsModelLogger.isLoggable(Level.WARNING))
										_monthEventsModelLogger.warning("Failed to verify the delete permissions of the calendar: " + calRelID);
									deleteable = false;
								}
							}
							if (modifiable == false) {
								 if ( _monthEventsModelLogger.isLoggable(Level.INFO) )
								 	_monthEventsModelLogger.info("Event Calendar " + calRelID + " does not belong to user nor does it have write permission");
								 setValue(this.FIELD_MODIFIABLE,"F");
							}
							else {
								 if ( _monthEventsModelLogger.isLoggable(Level.INFO) )
									_monthEventsModelLogger.info("Event Calendar " + calRelID + " either belongs to user or it has write permission");
								 setValue(this.FIELD_MODIFIABLE,"T");
							}
							if (isOwner) {
								setValue( this.FIELD_OWNEDCAL,"T");
							}
							else {
								setValue( this.FIELD_OWNEDCAL,"F");
							}
							if ( deleteable == false ) {
								if ( _monthEventsModelLogger.isLoggable(Level.INFO) )
									_monthEventsModelLogger.info("Event Calendar " + calRelID + " does not have delete permission");
								setValue(this.FIELD_DELETEABLE,"F");
							}
							else {
								if ( _monthEventsModelLogger.isLoggable(Level.INFO) )
									_monthEventsModelLogger.info("Event Calendar " + calRelID + " has delete permission");
								setValue(this.FIELD_DELETEABLE,"T");
							}
							// Determine the Visibility Type of the Event
							if ( _monthEventsModelLogger.isLoggable(Level.INFO) )
								_monthEventsModelLogger.info("Privacy Classification of Event: " + classification );
							// Confidential marking applies only to CONFIDENTIAL or PRIVATE events,
							// compared without case, on calendars the user does not own. The owner
							// always sees "F".
							if ( classification != null && (
																(classification.equalsIgnoreCase("CONFIDENTIAL")==true) ||
																(classification.equalsIgnoreCase("PRIVATE")==true)
														 )) {
								if ( isOwner == false ) {
									// Set the read-only type of the Event to True
									setValue(this.FIELD_ISCONFIDENTIAL,"T");
								}
								else {
                                                                        setValue(this.FIELD_ISCONFIDENTIAL,"F");
                                                    }
							}
							else {
								setValue(this.FIELD_ISCONFIDENTIAL,"F");
							}
							// Get the participation status information from the Attendees
							if ( null != attendees ) {
								partstat = new NonSyncStringBuffer(64);
								String status = null;
								int sign = 0;
								for( int i=0; i< attendees.length ; i++ ) {
									sign = 0;
									status = attendees[i].getParticipantStatus();
									if ("ACCEPTED".equals (status)) {
										sign = '+';
									}
									else if ("NEEDS-ACTION".equals (status) ||
									 			"TENTATIVE".equals (status)) {
									    sign = '?';
									}
									else if ("DECLINED".equals (status)) {
									    sign = '-';
									}
									partstat.append(attendees[i].getCommonName())
											.append(" (")
											.append(attendees[i].getValue())
											.append(") ");
									if (sign != 0) {
										partstat.append((char)(sign));
									}
									if (i < attendees.length - 1) {
										partstat.append("; ");
									}
								}
								// partstat is always non-null at this point, so the field is
								// skipped only when the event had no attendees at all.
								if ( partstat != null )
									setValue(this.FIELD_PARTSTAT_INFO,partstat.toString());
							}
							// Determine the role of the user and set the href
							// accordingly
							eventURL = new NonSyncStringBuffer("");
							attendee = null;
							try {
								attendee = event.getAttendee(calRelID);
								// If getAttendee throws, this line does not run and isOrganizer
								// keeps the false set at the top of the loop.
								isOrganizer = event.isCalIdTheOrganizer(calRelID);
							}
							catch(OperationNotSupportedException onse) {
								attendee = null;
							}
							catch(CalendarComponentException cce) {
								attendee = null;
							}
							// Its time to determine the URL to be used for the link
							if ( modifiable == true ) {
								if ( organizer != null ) {
									if ( isOrganizer == true ) {
										if ( attendee != null )
											eventURL.append(EDIT_UPDATE_EVENT_URL);
										else
											eventURL.append(EDIT_EVENT_URL);
									}
									else if ( attendee != null ) {
										eventURL.append(UPDATE_EVENT_URL);
									}
									else {
										eventURL.append(VIEW_EVENT_URL);
									}
								}
								else {
									eventURL.append(VIEW_EVENT_URL);
								}
							}
							else {
								eventURL.append(VIEW_EVENT_URL);
							}
							// Add the delete option when the calendar allows deleting
							if ( deleteable == true ) {
								eventURL.append("delete");
								eventURL.append("=true&");
							}
							eventURL.append("eventid");
							eventURL.append("=");
							eventURL.append(eventID);
							eventURL.append("&");
							eventURL.append("calid");
							eventURL.append("=");
							eventURL.append(calRelID);
							if (rid !=null ) {
								eventURL.append("&");
								eventURL.append("rid");
								eventURL.append("=");
								eventURL.append(rid.toISOString());
							}
							// Asks the helper again instead of reading isAnon; both come from the
							// same request context.
							if (UWCUserHelper.isAnonymous(_reqCtx)) {
								eventURL.append("&");
								eventURL.append("anon=");
								eventURL.append("true");
							}

							setValue(FIELD_EVENTURL,eventURL.toString());

							// Check if the Event conflicts with another event of the day
							if ( isConflictingEvent(event,eventsForaDay,eventIndex) == true ) {
								setValue(FIELD_ISCONFLICT,"T");
							}
							else {
								setValue(FIELD_ISCONFLICT,"F");
							}
						}
					}
				}
		}
		else {
			if ( _monthEventsModelLogger.isLoggable(Level.INFO) )
				_monthEventsModelLogger.info("No events obtained for the month!" );
		}
		// release the fetched events
		events = null;
		// Puts the row cursor back before the first row, so readers iterate the new rows from the
		// start.
		beforeFirst();
		_monthEventsModelLogger.exiting(CLASS_NAME,"retrieve()");
		return null;
	}


	/**
	 * This function fetches all the events of this month from the CalendarBaseModel
	 * Object and returns a copy of them, or null if there are none.
	 */
	private ArrayList fetchMonthEvents() {
		_monthEventsModelLogger.entering(CLASS_NAME,"fetchMonthEvents()");
		ArrayList monthlyEvents = null;
		Object eventObject = null;
		// Drill down to the Base-Model to fetch all the events of the month
		ArrayList allEvents = getCalendarBaseModel().getAllEvents();
		// Time to fetch the events of the month
		if ( allEvents != null ) {
			if ( allEvents.size() > 0 ) {
				if ( _monthEventsModelLogger.isLoggable(Level.INFO) )
					_monthEventsModelLogger.info("Obtained Events for Month!");
				// ArrayList.clone copies the list but not the VEvent objects, which stay shared
				// with the base model.
				monthlyEvents =(ArrayList)(allEvents.clone());
			}
		}
		_monthEventsModelLogger.exiting(CLASS_NAME,"fetchMonthEvents()");
		return monthlyEvents;
	}


	// Begin: Utility Modules

	/**
	 * This function sorts the events of the month day-wise, that is clubs evnts
	 * that belong to a particular day together.
	 */
	private HashMap sortEventsDayWise() {
		_monthEventsModelLogger.entering(CLASS_NAME,"sortEventsDayWise()");
		HashMap daywiseStackEvents = null;
		int monthNum = 0;
		DateTime FSOM = null;
		DateTime LSOM = null;
		VEvent event = null;
		Object eventObject = null;
		DateTime startTime = null;
		DateTime endTime = null;
		Integer dayWiseEvent = null;
		boolean insertTruncatedEvent = false;
		int dayInt = 0;
		int monthInt = 0;
		int yearInt = 0;
		int eventSpanDays = 0;
		int monthNow = 0;
		int yearNow = 0;
                DateTime truncatedStartTime = null;
                DateTime truncatedEndTime = null;
                DateTime dt =null;
		// Fetch the monthNum and year from the calendar Object
                if ( this.contextStartTime != null ) {
			// Both bounds are cloned from the context start: for a 30-day month they run from day
			// 1 at 00:00:00 to day 30 at 23:59:59.
			monthNow = this.contextStartTime.getMonth();
			yearNow = this.contextStartTime.getYear();
                        // truncatedStartTime
                        truncatedStartTime = (DateTime)(this.contextStartTime.clone());
                        // truncatedEndTime
                        truncatedEndTime = (DateTime)(this.contextStartTime.clone());
                        // truncate the truncatedStartTime
                        truncatedStartTime.setDay(1);
                        truncatedStartTime.setTime(0,0,0);
                        //truncate the truncatedEndTime
                        truncatedEndTime.setDay(truncatedStartTime.getActualMaximum(Calendar.DAY_OF_MONTH));
                        truncatedEndTime.setTime(23,59,59);
		}

		if ( events != null ) {
			if ( events.size() > 0 ) {
				daywiseStackEvents = new HashMap();
				for(int i=0; i < events.size(); i++) {
					insertTruncatedEvent = false;
					dt = null;
					eventObject = events.get(i);
					event = (VEvent)(eventObject);
					try {
						startTime = event.getStartTime();
						endTime = event.getEndTime();
						// An all-day event's end is moved back to one second before its end date's
						// midnight. For example, a one-day event from day 5 00:00 to day 6 00:00
						// ends at day 5 23:59:59, giving a span of 1 instead of 2.
						if (event.isAllDay() == true ) {
							endTime.setTime(0,0,0);
							endTime.set(Calendar.MILLISECOND,0);
							endTime.add(Calendar.SECOND,-1);
						}
						eventSpanDays = getDateDiff(startTime, endTime);
					}
					catch(OperationNotSupportedException onse) {
						// Events whose times cannot be read are left out of the map entirely.
						continue;
					}
					catch(CalendarComponentException cce) {
						continue;
					}
					// The start month and year
					dayInt = startTime.getDay();
					monthInt = startTime.getMonth();
					yearInt = startTime.getYear();
					dayWiseEvent = new Integer(dayInt);
					// Only spans above one day take this branch; a same-day event goes to the else
					// branch and is filed under its start day.
					if ( eventSpanDays > 1 ) {
                                                int localDateDiff = 0;
                                                DateTime localDate = null;
                                                DateTime localDate1 = null;
                                                // Remove ms section of all the above date times
                                                startTime.set(Calendar.MILLISECOND,0);
						endTime.set(Calendar.MILLISECOND,0);
						// With no context start time there is no month to clip to, so the
						// multi-day event is dropped.
						if ( truncatedStartTime == null ) {
							continue;
						}
						truncatedStartTime.set(Calendar.MILLISECOND,0);
						truncatedEndTime.set(Calendar.MILLISECOND,0);
                                                // Skip when there is no valid context month or the event starts after it
                                                if ( (yearNow <= 0) || (monthNow < 0) ||
                                                        !(startTime.before(truncatedEndTime) || startTime.equals(truncatedEndTime)) ) {
                                                    continue;
                                                }
						// Begin at the later of the event start and the context start
                                                if (startTime.before(this.contextStartTime) ||
							   			 startTime.equals(this.contextStartTime)  ) { // Starts on or before the context start
                                                    if ( endTime.after(truncatedEndTime) ) {
                                                        // Ends after the contextEndTime
                                                        localDateDiff = getDateDiff ( this.contextStartTime,
                                                                truncatedEndTime);
                                                    }
                                                    else {
                                                        localDateDiff = getDateDiff ( this.contextStartTime,
                                                                endTime);
                                                    }
                                                    localDate = (DateTime)(this.contextStartTime.clone());
                                                }
                                                else {
                                                    if ( endTime.after(truncatedEndTime) ) {
                                                        // Ends after the contextEndTime
                                                        localDateDiff = getDateDiff ( startTime,
                                                                truncatedEndTime);
                                                    }
                                                    else {
                                                        localDateDiff = getDateDiff ( startTime,
                                                                endTime);
                                                    }
                                                    localDate = (DateTime)(startTime.clone());
                                                }
                                                // Each day is a fresh clone of the starting day
                                                // moved forward by dayIter days, so localDate itself
                                                // never changes.
                                                for(int dayIter=0; dayIter < localDateDiff; dayIter++ ) {
                                                    dt = (DateTime)(localDate.clone());
                                                    dt.add(Calendar.DAY_OF_YEAR, dayIter );
                                                    dayWiseEvent = new Integer( dt.getDay() );
						    // Compares only the month, not the year, against the context month
						    // before filing the day.
						    if ( dt.getMonth() == truncatedStartTime.getMonth() ) {
                                                       ArrayList dayEvents = (ArrayList)(daywiseStackEvents.get(dayWiseEvent));
                                                       if ( dayEvents ==  null ) {
		                                            dayEvents= new ArrayList();
                                                       }
                                                       dayEvents.add(event);
                                                       // The put is needed because a newly created list is
                                                       // not yet in the map; for an existing list it stores
                                                       // the same list again.
                                                       daywiseStackEvents.put ( dayWiseEvent, dayEvents );
                                                    }
                                                }
					}
					else {
						// Single-day event: file it under its start day
                                                ArrayList dayEvents = (ArrayList)(daywiseStackEvents.get(dayWiseEvent));
                                                if ( dayEvents ==  null ) {
                                                    dayEvents= new ArrayList();
                                                }
                                                dayEvents.add(event);
                                                daywiseStackEvents.put ( dayWiseEvent, dayEvents );
					}
				}
			}
		}
		_monthEventsModelLogger.exiting(CLASS_NAME,"sortEventsDayWise()");
		return daywiseStackEvents;
	}


	/**
	 * This funtion returns the number of days between startTime and
	 * endTime
	 */
	private int getDateDiff(DateTime startTime, DateTime endTime) {
		// oh! lets make sure the time part is 00:00:00
		int diffDays = 0;
		DateTime cloneStartTime = null;
		DateTime cloneEndTime = null;
		// init the cloneStartTime
		cloneStartTime = (DateTime)(startTime.clone());
		cloneEndTime = (DateTime)(endTime.clone());
		cloneStartTime.setTime(0,0,0);
		cloneStartTime.set(Calendar.MILLISECOND,0);
		cloneEndTime.setTime(0,0,0);
		cloneEndTime.set(Calendar.MILLISECOND,0);
		if ( cloneStartTime.after(cloneEndTime) ) {
			diffDays = 0;
		}
		else {
			diffDays = 1;
			while ( cloneStartTime.equals(cloneEndTime) == false ) {
				cloneStartTime.add(Calendar.DAY_OF_YEAR,1);
				diffDays++;
			}
		}
		return diffDays;
	}

	/**
	 * Reports whether a timed event overlaps any other timed event in the same day's list, using
	 * the full getStart and getEnd times. All-day events never conflict and are never counted
	 * against others. Example: 10:00–11:00 against 10:30–12:00 conflicts, while 09:00–10:00
	 * against 10:00–11:00 does not, since a shared boundary matches none of the tests.
	 */
	private boolean isConflictingEvent(VEvent targetEvent, ArrayList allEventsForaDay, int targetIndex) {

		_monthEventsModelLogger.entering(CLASS_NAME,"isConflictingEvent()");
		if ( allEventsForaDay != null ) {
			// A day with a single event cannot hold a conflict.
			if ( allEventsForaDay.size() > 1 ) {
				int eventIndex = 0;
				VEvent eventFromList = null;
				DateTime targetStart = null;
				DateTime targetEnd = null;
				DateTime eventFromListStart = null;
				DateTime eventFromListEnd = null;
				boolean allDayEvent = false;
				try {
					allDayEvent = targetEvent.isAllDay();
					targetStart = targetEvent.getStart();
					targetEnd = targetEvent.getEnd();
				}
				catch(CalendarComponentException cce) {
					if ( _monthEventsModelLogger.isLoggable(Level.WARNING) )
						_monthEventsModelLogger.warning("Failed to obtain Data from Event");
					// If the target's own times cannot be read, it is reported as not conflicting.
					return false;
				}
				catch(OperationNotSupportedException onse) {
					if ( _monthEventsModelLogger.isLoggable(Level.WARNING) )
						_monthEventsModelLogger.warning("Failed to obtain Data from Event");
					return false;
				}
				if ( allDayEvent == true ) {
					return false;
				}
				boolean foundEvent = false;
				for(eventIndex = 0;eventIndex <  allEventsForaDay.size(); eventIndex++) {
					if (eventIndex == targetIndex) {
						continue;
					}
					eventFromList = (VEvent)(allEventsForaDay.get(eventIndex));
					try {
						allDayEvent = eventFromList.isAllDay();
						eventFromListStart = eventFromList.getStart();
						eventFromListEnd = eventFromList.getEnd();
					}
					catch(CalendarComponentException cce) {
						if ( _monthEventsModelLogger.isLoggable(Level.WARNING) )
							_monthEventsModelLogger.warning("Failed to obtain Data from Event");
						// An event whose times cannot be read is skipped and the search goes on
						// with the rest.
						continue;
					}
					catch(OperationNotSupportedException onse) {
						if ( _monthEventsModelLogger.isLoggable(Level.WARNING) )
							_monthEventsModelLogger.warning("Failed to obtain Data from Event");
						continue;
					}
					if ( allDayEvent == true ) {
						continue;
					}
					// Equal starts or equal ends count as a conflict even when no other test below
					// would match.
					if ( targetStart.equals(eventFromListStart) ||
						 targetEnd.equals(eventFromListEnd) ) {
						foundEvent = true;
						break;
					}
					// Target lies within the time slot of eventFromList
					if ( targetStart.after(eventFromListStart) &&
						 targetEnd.before(eventFromListEnd) ) {
						foundEvent = true;
						break;
					}
					// Target ends within the time slot of eventFromList
					if ( targetStart.before(eventFromListStart) &&
						 targetEnd.after(eventFromListStart) &&
						 targetEnd.before(eventFromListEnd) ) {
						foundEvent = true;
						break;
					}
					// Target starts within the time slot of eventFromList
					if ( targetStart.after(eventFromListStart) &&
						 targetStart.before(eventFromListEnd) ) {
						foundEvent = true;
						break;
					}
					// Covers a target that fully encloses the other event.
					if ( targetStart.before(eventFromListStart) &&
						 targetEnd.after(eventFromListEnd) ) {
						foundEvent = true;
						break;
					}
				}
				_monthEventsModelLogger.exiting(CLASS_NAME,"isConflictingEvent()");
				return foundEvent;
			}
			else {
				return false;
			}
		}
		return false;
	}
	// End: Utility Modules


	/**
  	 * The setRequestContext method used to set the request context
	 * object, the same one that everything else uses.
  	 *
  	 * @param rc
  	 */
	public void setRequestContext(RequestContext rc) {
		_monthEventsModelLogger.entering(CLASS_NAME,"setRequestContext()");
		_reqCtx = rc;
		_monthEventsModelLogger.exiting(CLASS_NAME,"setRequestContext()");
	}


	/**
 	 * Private method to get the calendarBaseModel
	 *
	 */
	private CalendarBaseModel getCalendarBaseModel() {
		_monthEventsModelLogger.entering(CLASS_NAME,"getCalendarBaseModel()");
		if (calendarBaseModelObject == null) {
			calendarBaseModelObject =  UWCUserHelper.getCalendarBaseModel(_reqCtx);
		}
		_monthEventsModelLogger.exiting(CLASS_NAME,"getCalendarBaseModel()");
		return calendarBaseModelObject;
	}


	// Internal Utility modules
	private void dumpRecordValues() {
		String fields[] = null;
		Object keys[] = null;
		_monthEventsModelLogger.entering(CLASS_NAME,"dumpRecordValues()");
		int numRecords = getNumRows();
		_monthEventsModelLogger.info("Total Number of records: " + numRecords);
		for(int i=0; i<numRecords ; i++) {
			setRowIndex(i);
			Map valueMap = getValueMap(i);
			if (valueMap != null) {
				if (valueMap.isEmpty()) {
					_monthEventsModelLogger.info("Map is empty for row: " + i);
				}
				else {
					keys = valueMap.keySet().toArray();
					fields = UWCUtils.getStringArray(keys);
					if ((fields != null) && (fields.length > 0)) {
						_monthEventsModelLogger.info("Key-Value Pairs for record: " + i);
						for (int j=0; j< fields.length; j++) {
							_monthEventsModelLogger.info("Key: " + fields[j] + " Value: " +
															(String)(getValue(fields[j])));
						}
					}
				}
			}
			else {
				_monthEventsModelLogger.info("No Value map present for the row: " + i);
			}
		}
		_monthEventsModelLogger.exiting(CLASS_NAME,"dumpRecordValues()");
	}

}
