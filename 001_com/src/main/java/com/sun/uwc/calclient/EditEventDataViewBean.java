/*
 * Drives the page for creating a new calendar event or editing an existing one: it builds form
 * children bound to an events model, fills them from request parameters on the first display, and
 * handles the page's invitee and save buttons. On a fresh request beginDisplay either loads the
 * event named by eventid or seeds defaults for a new one, while later displays in the same page
 * session skip that loading. Invitees are kept in an ordered map stored as a page-session
 * attribute and keyed by attendee value. The add and remove handlers change that map and then
 * redisplay through exportPageSessionValues, forwardTo and deletePageSessionValues, in that order.
 * Saving copies recurrence, reminder and RSVP data into the model and calls its insert with an
 * add, modify or delete context, turning failures into negative error codes that select the
 * message shown.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.view.DisplayField;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.JspDisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.meltatra.jato.view.html.Button;
import com.meltatra.jato.view.html.CheckBox;
import com.meltatra.jato.view.html.ComboBox;
import com.meltatra.jato.view.html.HiddenField;
import com.meltatra.jato.view.html.ListBox;
import com.meltatra.jato.view.html.Option;
import com.meltatra.jato.view.html.OptionList;
import com.meltatra.jato.view.html.StaticTextField;
import com.meltatra.jato.view.html.TextField;
import com.sun.comclient.calendar.Attendee;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.ICalendar;
import com.sun.comclient.calendar.Organizer;
import com.sun.comclient.calendar.RecurrencePattern;
import com.sun.comclient.calendar.VAlarm;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.socs.SOCSCalendar;
import com.sun.comclient.calendar.socs.SOCSEvent;
import com.sun.uwc.calclient.model.CalendarACL;
import com.sun.uwc.calclient.model.CalendarGroup;
import com.sun.uwc.calclient.model.EventsModel;
import com.sun.uwc.calclient.model.UWCCalendar;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCErrorPageletView;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalUserPreferencesModel;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.model.UWCModelControlException;
import com.sun.uwc.common.model.UserPreferencesModel;
import com.sun.uwc.common.util.AttendeeData;
import com.sun.uwc.common.util.OrderedMap;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;
import com.sun.uwc.common.util.UWCUtils;
import com.sun.uwc.common.view.UWCComboBox;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * EditEventData page viewBean
 *
 * @global.request.parameter
 *   name="eventid" type="java.lang.String" required="false" 
 *   description="If the eventid is specified, the specified event is loaded for editing, even if the date 
 *   value is also specified."
 * 
 * @global.request.parameter
 *   name="calid" type="java.lang.String" required="false" 
 *   description="Calendar of the event. If it is not in the user's own or subscribed calendars it is
 *   added to the options as a temporary calendar. If not specified or blank, the user's default calendar
 *   is used. For new events, the user's preferred timezone is used, or the timezone of this calendar
 *   when the user prefers calendar timezones."
 * 
 * @global.request.parameter
 *   name="caltype" type="java.lang.String" required="false" 
 *   description="caltype of the calid. For \"group\", or for \"temporaryCalids\" with a ';' separated calid,
 *   the default calendar is used."
 *
 * @global.request.parameter 
 *   name="rid" type="java.lang.String" required="false"
 *   description="recurrence id, Valid only when eventid parameter is present."
 *           
 * @global.request.parameter
 *   name="date" type="java.lang.String" required="false"
 *   description="Start date of a new event; the start time is set to the current time. Valid only when
 *   eventid is not present."
 *           
 * @global.request.parameter
 *   name="start" type="java.lang.String" required="false"
 *   description="Start date and time of a new event. Used only when neither eventid nor date is present."
 * 
 * @global.request.parameter  
 *   name="end" type="java.lang.String" required="false"
 *   description="End date and time of a new event. Used only when neither eventid nor date is present."
 *           
 * @global.request.parameter 
 *   name="submitType" required="false" type="java.lang.String" 
 *   description="Type of submission for which the request is being handled. 
 *   If the submit type is \"Save\",the event will be saved and the parent 
 *   view will be reloaded. If the submit type is \"SaveAndAddAnother\", 
 *   the event will be saved and another instance of the event creation form will be loaded in the parent location. 
 *   If the submit type is \"Delete\", the event will be deleted and the parent view will be
 *   reloaded."
 *            
 * @global.request.parameter  
 *   name="attendees" type="java.lang.String" required="false"
 *   description="Should be in the format of email1$email2.. Valid only when eventid 
 *   is not present. Each invitee can be a personal or subscribed calendar, a clear text 
 *   email or a mailto: address."
 */
public class EditEventDataViewBean
    extends ViewBeanBase
{
    /**
     * Page name handed to the base class in the constructor; the JSP path below is set there as
     * the default display URL, so the page renders through that JSP unless a handler forwards
     * somewhere else.
     */
    public static final String PAGE_NAME            = "EditEventData";
    public static final String DEFAULT_DISPLAY_URL  = "/uwc/calclient/EditEventData.jsp";

    /**
     * Child view names. Each one is registered in registerChildren and built by a matching branch
     * in createChild; a name with no branch there makes createChild return null, so adding a child
     * means touching both methods and, for form fields, choosing the model field name passed in
     * createChild.
     */
    public static final String CHILD_RECURRENCE_PANE                            = "RecurrencePane";
    public static final String CHILD_REMINDERS_PANE                             = "RemindersPane";
    public static final String CHILD_ERROR_PLUGIN                               = "errorPlugin";
    public static final String CHILD_TIME_ZONE                                  = "TimeZone";
    public static final String CHILD_EVENT_UID                                  = "EventUID";
    public static final String CHILD_EVENT_RID                                  = "EventRID";
    public static final String CHILD_NON_RSVPS                                  = "RSVPNotRequestedAttendees";
    public static final String CHILD_EMAILS_SELECTED                            = "emailsSelectedFromAB";
    public static final String CHILD_ATTS_MODIFIED                              = "hasAttendeesModified";
    public static final String CHILD_CUR_ANCHOR                                 = "CurrentAnchorPoint";
    public static final String CHILD_ORG_CALID                                  = "OrgCalid";
    public static final String CHILD_CAL_PRIMARY_OWNER_NAME                     = "CalPrimaryOwnerName";
    public static final String CHILD_PREV_PRIVACY                               = "PreviousPrivacy";
    public static final String CHILD_PREV_SHOW_AS_BUSY                          = "PreviousShowAsBusy";
    public static final String CHILD_BANNER                                     = "Banner";
    public static final String CHILD_PREVIOUS_CALID                             = "PreviousCalid";
    public static final String CHILD_PREVIOUS_RRULE                             = "PrevRRule";
    public static final String CHILD_PREVIOUS_START                             = "PrevStart";
    public static final String CHILD_PREVIOUS_END                               = "PrevEnd";
    public static final String CHILD_TITLE                                      = "Title";
    public static final String CHILD_CALID                                      = "CalID";
    public static final String CHILD_READ_ONLY_CAL_DISPLAY                      = "ReadOnlyCalDisplay";
    public static final String CHILD_READ_ONLY_CALID                            = "ReadOnlyCalid";
    public static final String CHILD_START_DATE_MONTH                           = "StartDateMonth";
    public static final String CHILD_START_DATE_DAY                             = "StartDateDay";
    public static final String CHILD_START_DATE_YEAR                            = "StartDateYear";
    public static final String CHILD_ALL_DAY                                    = "AllDay";
    public static final String CHILD_START_TIME_HOURS                           = "StartTimeHours";
    public static final String CHILD_START_TIME_MINUTES                         = "StartTimeMinutes";
    public static final String CHILD_DURATION_HOURS                             = "DurationHours";
    public static final String CHILD_DURATION_MINUTES                           = "DurationMinutes";
    public static final String CHILD_SHOW_AS_BUSY                               = "ShowAsBusy";
    public static final String CHILD_CATEGORY                                   = "Category";
    public static final String CHILD_PRIVACY                                    = "Privacy";
    public static final String CHILD_LOCATION                                   = "Location";
    public static final String CHILD_DESCRIPTION                                = "Description";
    public static final String CHILD_SAVE                                       = "Save";

    /**
     * Children of the invitees section. The button and quick invite children are paired by name
     * with the handle...Request methods below, and the attendee list's options come from the
     * page-session attendee map rather than from the model.
     */
    public static final String CHILD_ATTENDEE                                   = "Attendee";
    public static final String CHILD_QUICK_INVITE_LIST                          = "QuickInviteList";
    public static final String CHILD_ATTENDEE_LIST                              = "AttendeeList";
    public static final String CHILD_ADD_ATTENDEE                               = "AddAttendee";
    public static final String CHILD_ADD_ATTENDEES_FROM_AB                      = "AddAttendeesFromAB";
    public static final String CHILD_CHECK_AVAILABILITY_URL                     = "CheckAvailabilityUrl";
    public static final String CHILD_REMOVE_ATTENDEE                            = "RemoveAttendee";

    /**
     * Static text children carrying the user's first weekday and a seven-flag weekend string to
     * the page; beginDisplay fills both on every display, the second in a form such as
     * "1,0,0,0,0,0,1".
     */
    public static final String CHILD_MINICAL_WEEK_START                         = "weekstart";
    public static final String CHILD_MINICAL_WEEKENDS                           = "weekends";

    /**
     * One logger shared by every instance, created once when the class loads; entering and exiting
     * calls bracket the display and handler methods.
     */
    private static transient Logger _log = null;
    static
    {
        _log = UWCLogger.getLogger("uwc.calclient");
    }

    // member variables
    private transient EventsModel           _eventsModel = null;
    /**
     * Doubles as the initialised flag: createChild and beginDisplay call initializeData only while
     * this is null, so preferences, labels and calendar option lists are read once per bean
     * instance. If no request context is available it stays null and the next call tries again.
     */
    private transient RequestContext        _reqCtx = null;
    private transient UWCPreferences        _rb = null;
    /**
     * Any value equal to "24", ignoring case, gives 24-hour hour and minute option lists in
     * createChild; every other value, including the "12" fallback set by initializeData, gives the
     * 12-hour lists.
     */
    private transient String                _usersTimeFormatPref = null;
    /**
     * Time zone id from the user preferences; it becomes the zone of a new event unless
     * _useCalendarTimeZone is set and the chosen calendar reports a zone of its own.
     */
    private transient String                _usersTimeZonePref = null;
    /**
     * Calendar id used when the request names no usable calendar; taken from the calendar
     * preferences, or from UWCUtils.getDefaultCalendar when the preferences give null.
     */
    private transient String                _defaultCalendar = null;
    /**
     * True only when the calendar preference for a single calendar zone is exactly "1";
     * beginDisplay then tries the chosen calendar's zone before the user's preferred one for new
     * events.
     */
    private transient boolean               _useCalendarTimeZone = false;
    /**
     * Comma-separated day numbers from 1 to 7, turned into the weekend flag string in
     * beginDisplay; _usersWeekStart is passed to the page unchanged.
     */
    private transient String                _usersWeekEnds = null;
    private transient String                _usersWeekStart = null;
    /**
     * Localised group headings for the calendar and quick invite combo boxes, with English
     * fallbacks set in initializeData whenever a lookup returns null.
     */
    private transient String                _myCalendarsLabel = null;
    private transient String                _subscribedCalendarsLabel = null;
    private transient String                _calendarGroupsLabel = null;
    private transient String                _temporaryCalendarsLabel = null;
    /**
     * Owned, subscribed and group calendars as options, built once in initializeData. The owned
     * list receives the default calendar when it would otherwise be empty, and both the calendar
     * combo box and the quick invite list draw on these lists during each display.
     */
    private transient OptionList            _myCalendarsOptions = null;
    private transient OptionList            _subscribedOptions = null;
    private transient OptionList            _calGroups = null;

    /**
     * Set by the invitee handlers when every requested invitee was added, and by the remove
     * handler unconditionally; beginDisplay, which runs when the handler calls forwardTo, turns it
     * into the "invitees" anchor so the redisplayed page returns to that section.
     */
    private transient boolean               anchorToInviteesSection = false;

    // logging string
    private static final transient String   CLASS_NAME = "EditEventDataViewBean";

    /**
     * Anchor names written to the CurrentAnchorPoint hidden field; the invitees anchor wins over
     * the recurrence anchor when both apply.
     */
    private static final transient String   INVITEES_ANCHOR  = "invitees";
    private static final transient String   RECURRENCE_ANCHOR  = "recurrence";

    /**
     * Path of the availability page relative to the web context; getAvailabilityUrl puts the
     * context path in front and appends the query, and createChild uses it as the field's starting
     * value.
     */
    private static final transient String   AVAILABILITY_URI = "calclient/Availability?";

    /**
     * Initial value given to most children, so a child starts with no value of its own.
     */
    private static final transient String     NULL_FIELD_VALUE = null;

    /**
     * Page-session key of the OrderedMap of AttendeeData, keyed by each attendee's value, a
     * calendar id or a mailto address; all reads and writes of the map go through getAttendeesMap
     * and setAttendeesMap.
     */
    private static final transient String   ATTENDEES_MAP_KEY = CLASS_NAME + ":AttendeesMapKey";
    /**
     * Page-session key whose presence alone marks that the request parameters were already
     * processed; an empty ArrayList is stored under it because only a non-null value is tested.
     */
    private static final transient String   IS_THIS_A_FRESH_PAGE_REQUEST = CLASS_NAME + 
                                                                                ":IsThisAFreshPageRequest";

    /**
     * Page-session key present only when the page was opened with an eventid; the two
     * content-display callbacks test it to show edit-only or new-only parts of the page.
     */
    private static final transient String   EDIT_EVENT_VIEW_KEY = CLASS_NAME + ":Edit_event_View_Key";

    /**
     * Value of the placeholder option shown in the attendee list when no invitee exists.
     */
    private static final transient String NoInviteesSelectedValue = "NoInviteesSelected";
    /**
     * Label of the option appended to every attendee list, with an empty value.
     */
    private static final transient String choiceSeparatorName = "_________________________";
    /**
     * Value of the prompt option that heads the quick invite list and is reselected on every
     * display.
     */
    private static final transient String quickCalInviteValue = "QuickCalInvite";

    /**
     * Result codes shared by the helper methods: zero means success and each negative code names
     * one failure. The handlers compare a returned code with these constants to choose the message
     * key written to the page session, and a code they do not match falls through to a plain
     * redisplay.
     */
    private static final transient int ERROR_NO_ERROR                           = 0;
    private static final transient int ERROR_NULL_OR_BLANK_INVITEE              = -2551;
    private static final transient int ERROR_INVALID_INVITEE                    = -2552;
    private static final transient int ERROR_ACL_NOT_SET                        = -2553;
    private static final transient int ERROR_INVITE_ACL_NOT_SET                 = -2554;
    private static final transient int ERROR_LOAD_CALENDAR_FAILED               = -2555;
    private static final transient int ERROR_LOAD_EVENT_FAILED                  = -2556;
    private static final transient int ERROR_ADD_EVENT_FAILED                   = -2557;
    private static final transient int ERROR_MODIFY_EVENT_FAILED                = -2558;
    private static final transient int ERROR_DELETE_EVENT_FAILED                = -2559;
    private static final transient int ERROR_INVITEES_DO_NOT_EXISTS             = -2560;
    private static final transient int ERROR_CANNOT_REMOVE_LAST_ATTENDEE        = -2561;
    private static final transient int ERROR_PROCESS_EVENT_FAILED               = -2562;
    private static final transient int ERROR_IN_REMAINDERS_PANE                 = -2563;
    private static final transient int ERROR_IN_RECURRENACE_PANE                = -2564;
    private static final transient int ERROR_INVALID_RECURRENCE_UNTIL_DATE      = -2565;
    private static final transient int ERROR_GENERAL_ERROR                      = -2566;
    private static final transient int ERROR_FAILED_ADDING_CAL_GROUP_MEMBERS    = -2567;

    // Cached child view classes
    static Class recurrencePaneViewClass;
    /**
     * Class objects for registerChildren, filled on first use through loadClass and then reused by
     * every later instance because the fields are static; one field serves all children of the
     * same class.
     */
    static Class remindersPaneViewClass;
    static Class errorPageletViewClass;
    static Class hiddenFieldClass;
    static Class staticTextFieldClass;
    static Class textFieldClass;
    static Class uwcComboBoxClass;
    static Class comboBoxClass;
    static Class checkBoxClass;
    static Class buttonClass;
    static Class listBoxClass;

    // Default constructor
    public EditEventDataViewBean()
    {
        // The page name must reach the base class before children are registered; registerChildren
        // then maps every child name to its class, while the child objects themselves are built
        // later, on demand, by createChild.
        super(PAGE_NAME);
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        registerChildren();
    }


    /**
     * Maps each child name to its view class. Each line loads the class on first use and stores it
     * in the shared static field, so all hidden fields share one loaded class. The class
     * registered must match the object createChild returns, since callers cast getChild results,
     * for example to UWCComboBox or RecurrencePaneView.
     */
    protected void registerChildren()
    {
        registerChild(CHILD_RECURRENCE_PANE, recurrencePaneViewClass == null ? 
                        (recurrencePaneViewClass = loadClass("com.sun.uwc.calclient.RecurrencePaneView")) :
                        recurrencePaneViewClass);
        registerChild(CHILD_REMINDERS_PANE, remindersPaneViewClass == null ? 
                        (remindersPaneViewClass = loadClass("com.sun.uwc.calclient.RemindersPaneView")) :
                        remindersPaneViewClass);
        registerChild(CHILD_ERROR_PLUGIN, errorPageletViewClass == null ?
                        (errorPageletViewClass = loadClass("com.sun.uwc.common.UWCErrorPageletView")) :
                        errorPageletViewClass);
        registerChild(CHILD_TIME_ZONE, hiddenFieldClass == null ?
                        (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) :
                        hiddenFieldClass);
        registerChild(CHILD_EVENT_UID, hiddenFieldClass == null ?
                        (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) :
                        hiddenFieldClass);
        registerChild(CHILD_EVENT_RID, hiddenFieldClass == null ?
                        (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) :
                        hiddenFieldClass);
        registerChild(CHILD_NON_RSVPS, hiddenFieldClass == null ?
                        (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) :
                        hiddenFieldClass);
        registerChild(CHILD_EMAILS_SELECTED, hiddenFieldClass == null ?
                        (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) :
                        hiddenFieldClass);
        registerChild(CHILD_ATTS_MODIFIED, hiddenFieldClass == null ?
                        (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) :
                        hiddenFieldClass);
        registerChild(CHILD_CUR_ANCHOR, hiddenFieldClass == null ?
                        (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) :
                        hiddenFieldClass);
        registerChild(CHILD_ORG_CALID, hiddenFieldClass == null ?
                        (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) :
                        hiddenFieldClass);
        registerChild(CHILD_CAL_PRIMARY_OWNER_NAME, hiddenFieldClass == null ?
                        (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) :
                        hiddenFieldClass);
        registerChild(CHILD_PREV_PRIVACY, hiddenFieldClass == null ?
                        (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) :
                        hiddenFieldClass);
        registerChild(CHILD_PREV_SHOW_AS_BUSY, hiddenFieldClass == null ?
                        (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) :
                        hiddenFieldClass);
        registerChild(CHILD_BANNER, staticTextFieldClass == null ?
                        (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")) :
                        staticTextFieldClass);
        registerChild(CHILD_PREVIOUS_CALID, hiddenFieldClass == null ?
                        (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) :
                        hiddenFieldClass);
        registerChild(CHILD_PREVIOUS_RRULE, hiddenFieldClass == null ?
                        (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) :
                        hiddenFieldClass);
        registerChild(CHILD_PREVIOUS_START, hiddenFieldClass == null ?
                        (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) :
                        hiddenFieldClass);
        registerChild(CHILD_PREVIOUS_END, hiddenFieldClass == null ?
                        (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) :
                        hiddenFieldClass);
        registerChild(CHILD_TITLE, textFieldClass == null ?
                        (textFieldClass = loadClass("com.meltatra.jato.view.html.TextField")) :
                        textFieldClass);
        // Registered as UWCComboBox rather than ComboBox because beginDisplay casts this child,
        // like the quick invite list, to UWCComboBox in order to add grouped options.
        registerChild(CHILD_CALID, uwcComboBoxClass == null ? 
                        (uwcComboBoxClass = loadClass("com.sun.uwc.common.view.UWCComboBox")) : 
                        uwcComboBoxClass);
        registerChild(CHILD_READ_ONLY_CAL_DISPLAY, staticTextFieldClass == null ? 
                        (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")) :
                        staticTextFieldClass);
        registerChild(CHILD_READ_ONLY_CALID, hiddenFieldClass == null ?
                        (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) :
                        hiddenFieldClass);
        registerChild(CHILD_START_DATE_MONTH, comboBoxClass == null ?
                        (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")) :
                        comboBoxClass);
        registerChild(CHILD_START_DATE_DAY, comboBoxClass == null ?
                        (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")) :
                        comboBoxClass);
        registerChild(CHILD_START_DATE_YEAR, comboBoxClass == null ?
                        (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")) :
                        comboBoxClass);
        registerChild(CHILD_ALL_DAY, checkBoxClass == null ?
                        (checkBoxClass = loadClass("com.meltatra.jato.view.html.CheckBox")) :
                        checkBoxClass);
        registerChild(CHILD_START_TIME_HOURS, comboBoxClass == null ?
                        (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")) :
                        comboBoxClass);
        registerChild(CHILD_START_TIME_MINUTES, comboBoxClass == null ?
                        (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")) :
                        comboBoxClass);
        registerChild(CHILD_DURATION_HOURS, comboBoxClass == null ?
                        (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")) :
                        comboBoxClass);
        registerChild(CHILD_DURATION_MINUTES, comboBoxClass == null ?
                        (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")) :
                        comboBoxClass);
        registerChild(CHILD_SHOW_AS_BUSY, checkBoxClass == null ?
                        (checkBoxClass = loadClass("com.meltatra.jato.view.html.CheckBox")) :
                        checkBoxClass);
        registerChild(CHILD_CATEGORY, comboBoxClass == null ?
                        (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")) :
                        comboBoxClass);
        registerChild(CHILD_PRIVACY, comboBoxClass == null ?
                        (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")) :
                        comboBoxClass);
        registerChild(CHILD_LOCATION, textFieldClass == null ?
                        (textFieldClass = loadClass("com.meltatra.jato.view.html.TextField")) :
                        textFieldClass);
        registerChild(CHILD_DESCRIPTION, textFieldClass == null ?
                        (textFieldClass = loadClass("com.meltatra.jato.view.html.TextField")) :
                        textFieldClass);
        registerChild(CHILD_SAVE, buttonClass == null ? 
                        (buttonClass = loadClass("com.meltatra.jato.view.html.Button")) : 
                        buttonClass);

        registerChild(CHILD_ATTENDEE, textFieldClass == null ?
                        (textFieldClass = loadClass("com.meltatra.jato.view.html.TextField")) :
                        textFieldClass);
        registerChild(CHILD_QUICK_INVITE_LIST, uwcComboBoxClass == null ? 
                        (uwcComboBoxClass = loadClass("com.sun.uwc.common.view.UWCComboBox")) : 
                        uwcComboBoxClass);
        registerChild(CHILD_ATTENDEE_LIST, listBoxClass == null ?
                        (listBoxClass = loadClass("com.meltatra.jato.view.html.ListBox")) :
                        listBoxClass);
        registerChild(CHILD_ADD_ATTENDEE, buttonClass == null ? 
                        (buttonClass = loadClass("com.meltatra.jato.view.html.Button")) : 
                        buttonClass);
        registerChild(CHILD_ADD_ATTENDEES_FROM_AB, buttonClass == null ? 
                        (buttonClass = loadClass("com.meltatra.jato.view.html.Button")) : 
                        buttonClass);
        registerChild(CHILD_CHECK_AVAILABILITY_URL, staticTextFieldClass == null ? 
                        (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")) : 
                        staticTextFieldClass);
        registerChild(CHILD_REMOVE_ATTENDEE, buttonClass == null ? 
                        (buttonClass = loadClass("com.meltatra.jato.view.html.Button")) : 
                        buttonClass);

        registerChild(CHILD_MINICAL_WEEK_START, staticTextFieldClass == null ? 
                        (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")) : 
                        staticTextFieldClass);
        registerChild(CHILD_MINICAL_WEEKENDS, staticTextFieldClass == null ? 
                        (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")) : 
                        staticTextFieldClass);
    }

    /**
     * Builds a child the first time it is asked for by name. Most form children are bound to
     * _eventsModel with a model field name, often different from the child name (EventUID reads
     * "eventUid"), so the form value and the model value are the same data; option lists are
     * localised through _rb.
     */
    protected View createChild(String name)
    {

        // Children need the model, the resource bundle and the time format preference, so data is
        // loaded first; this can happen before beginDisplay when a handler calls getChild.
        if (null == _reqCtx) initializeData();

        // Null and unknown names both give null.
        if (null == name) return null;

        if (name.equals(CHILD_RECURRENCE_PANE))
        {
            // The recurrence and reminder panes receive this bean as parent; beginDisplay
            // configures them and processTheEvent reads the recurrence pattern and the alarm back
            // from them.
            RecurrencePaneView recurrencePane = new RecurrencePaneView(this, CHILD_RECURRENCE_PANE);
            return recurrencePane;
        }

        if (name.equals(CHILD_REMINDERS_PANE))
        {
            RemindersPaneView remindersPane = new RemindersPaneView(this, CHILD_REMINDERS_PANE);
            return remindersPane;
        }

        if (name.equals(CHILD_ERROR_PLUGIN))
        {
            return new UWCErrorPageletView(this,name);
        }

        if (name.equals(CHILD_TIME_ZONE))
        {
            // Bound to the model's "TimeZone" field, which beginDisplay sets for new events;
            // processTheEvent takes the zone from the model rather than from this field directly.
            HiddenField field = new HiddenField(this, _eventsModel, CHILD_TIME_ZONE, "TimeZone",
                                                                        NULL_FIELD_VALUE);
            return field;
        }

        if (name.equals(CHILD_EVENT_UID))
        {
            // Event uid and recurrence id round-trip through the form; processTheEvent treats a
            // null uid as a new event and a uid with a recurrence id as an instance edit.
            HiddenField field = new HiddenField(this, _eventsModel, CHILD_EVENT_UID, "eventUid",
                                                                        NULL_FIELD_VALUE);
            return field;
        }

        if (name.equals(CHILD_EVENT_RID))
        {
            HiddenField field = new HiddenField(this, _eventsModel, CHILD_EVENT_RID, "eventRid",
                                                                        NULL_FIELD_VALUE);
            return field;
        }

        if (name.equals(CHILD_NON_RSVPS))
        {
            // Starts as an empty string rather than null; processTheEvent reads it as a
            // "$"-separated list of attendee values whose RSVP flag is turned off.
            HiddenField field = new HiddenField(this, _eventsModel, CHILD_NON_RSVPS, "RSVPNotRequestedAttendees",
                                                                        "");
            return field;
        }

        if (name.equals(CHILD_EMAILS_SELECTED))
        {
            // Filled by the page with address book picks and read by
            // handleAddAttendeesFromABRequest, which clears it again in the model after splitting
            // it.
            HiddenField field = new HiddenField(this, _eventsModel, CHILD_EMAILS_SELECTED, "emailsSelectedFromAB",
                                                                        "");
            return field;
        }

        if (name.equals(CHILD_ATTS_MODIFIED))
        {
            // Defaults to "false" when the model supplies nothing.
            HiddenField field = new HiddenField(this, _eventsModel, CHILD_ATTS_MODIFIED, "hasAttendeesModified",
                                                                        "false");
            return field;
        }

        if (name.equals(CHILD_CUR_ANCHOR))
        {
            HiddenField field = new HiddenField(this, _eventsModel, CHILD_CUR_ANCHOR, "CurrentAnchorPoint",
                                                                        NULL_FIELD_VALUE);
            return field;
        }

        if (name.equals(CHILD_ORG_CALID))
        {
            // Calendar id of the organizer; getAttendeeData marks an invitee whose calendar id
            // equals this value as ACCEPTED.
            HiddenField field = new HiddenField(this, _eventsModel, CHILD_ORG_CALID, "OrgCalid",
                                                                        NULL_FIELD_VALUE);
            return field;
        }

        if (name.equals(CHILD_CAL_PRIMARY_OWNER_NAME))
        {
            HiddenField field = new HiddenField(this, _eventsModel, CHILD_CAL_PRIMARY_OWNER_NAME,
                                                "calendarPrimaryOwnerName", NULL_FIELD_VALUE);
            return field;
        }

        if (name.equals(CHILD_PREV_PRIVACY))
        {
            // Previous privacy and busy values bound to model fields; processTheEvent compares
            // them with the submitted Privacy and ShowAsBusy values before saving a single
            // instance.
            HiddenField field = new HiddenField(this, _eventsModel, CHILD_PREV_PRIVACY,
                                                    "PreviousPrivacy", NULL_FIELD_VALUE);
            return field;
        }

        if (name.equals(CHILD_PREV_SHOW_AS_BUSY))
        {
            HiddenField field = new HiddenField(this, _eventsModel, CHILD_PREV_SHOW_AS_BUSY, "PreviousShowAsBusy", NULL_FIELD_VALUE);
            return field;
        }

        if (name.equals(CHILD_BANNER))
        {
            // Starts as "New Event"; beginDisplay replaces it with a localised new or edit title
            // on a fresh request.
            StaticTextField field = new StaticTextField(this, _eventsModel, CHILD_BANNER, "Banner", "New Event");
            return field;
        }

        if (name.equals(CHILD_PREVIOUS_CALID))
        {
            // The previous calendar, rule, start and end values are bound to model fields, so they
            // go out with the form and come back on submit without being shown to the user.
            HiddenField field = new HiddenField(this, _eventsModel, CHILD_PREVIOUS_CALID, "PreviousCalid", NULL_FIELD_VALUE);
            return field;
        }

        if (name.equals(CHILD_PREVIOUS_RRULE))
        {
            HiddenField field = new HiddenField(this, _eventsModel, CHILD_PREVIOUS_RRULE, "PreviousRRuleInRFC2445", NULL_FIELD_VALUE);
            return field;
        }

        if (name.equals(CHILD_PREVIOUS_START))
        {
            HiddenField field = new HiddenField(this, _eventsModel, CHILD_PREVIOUS_START, "PreviousStartDateTimeInUTC", NULL_FIELD_VALUE);
            return field;
        }

        if (name.equals(CHILD_PREVIOUS_END))
        {
            HiddenField field = new HiddenField(this, _eventsModel, CHILD_PREVIOUS_END, "PreviousEndDateTimeInUTC", NULL_FIELD_VALUE);
            return field;
        }

        if (name.equals(CHILD_TITLE))
        {
            // The title, location, description and attendee text fields use the child name itself
            // as the model field name.
            TextField field = new TextField(this, _eventsModel, CHILD_TITLE, name, NULL_FIELD_VALUE);
            return field;
        }

        if (name.equals(CHILD_CALID))
        {
            // Bound to the "calid" model field, as is the ReadOnlyCalid hidden field below, so
            // both carry the same calendar id; its options are not set here but added in
            // beginDisplay.
            UWCComboBox box = new UWCComboBox (this, _eventsModel, CHILD_CALID, "calid", NULL_FIELD_VALUE);
            return box;
        }

        if (name.equals(CHILD_READ_ONLY_CAL_DISPLAY))
        {
            // Not bound to any model; beginDisplay sets it to the chosen calendar's label, or to
            // the raw id when no label is found.
            StaticTextField field = new StaticTextField (this, name, NULL_FIELD_VALUE);
            return field;
        }

        if (name.equals(CHILD_READ_ONLY_CALID))
        {
            HiddenField field = new HiddenField (this, _eventsModel, CHILD_READ_ONLY_CALID, "calid", NULL_FIELD_VALUE);
            return field;
        }

        if (name.equals(CHILD_START_DATE_MONTH))
        {
            ComboBox box = new ComboBox(this, _eventsModel, CHILD_START_DATE_MONTH, name, NULL_FIELD_VALUE); 
            // Each date, time and duration combo box gets localised labels from _rb under the
            // given key prefix, paired with the matching value array from UWCConstants.
            box.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-common-",
                                        UWCConstants.monthNames, UWCConstants.monthValues));
            return box;
        }

        if (name.equals(CHILD_START_DATE_DAY))
        {
            ComboBox box = new ComboBox(this, _eventsModel, CHILD_START_DATE_DAY, name, NULL_FIELD_VALUE);
            box.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-common-",
                                        UWCConstants.dayNames, UWCConstants.dayValues));
            return box;
        }

        if (name.equals(CHILD_START_DATE_YEAR))
        {
            ComboBox box = new ComboBox(this, _eventsModel, CHILD_START_DATE_YEAR, name, NULL_FIELD_VALUE);
            box.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-common-",
                                        UWCConstants.yearNames, UWCConstants.yearValues));
            return box;
        }

        if (name.equals(CHILD_ALL_DAY))
        {
            // Submits "true" when checked and "false" when not; the event starts as not all-day.
            return new CheckBox(this, _eventsModel, CHILD_ALL_DAY, "IsAllDay", "true", "false", false, null);
        }

        if (name.equals(CHILD_START_TIME_HOURS))
        {
            ComboBox box = new ComboBox(this, _eventsModel, CHILD_START_TIME_HOURS, name, NULL_FIELD_VALUE);
            // The literal is the receiver, so a null preference simply selects the 12-hour list.
            if ("24".equalsIgnoreCase(_usersTimeFormatPref))
            {
                box.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-common-",
                                        UWCConstants.hoursIn24HourFormatNames, UWCConstants.hoursIn24HourFormatValues));
            }
            else
            {
                box.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-common-",
                                        UWCConstants.hoursIn12HourFormatNames, UWCConstants.hoursIn12HourFormatValues));
            }
            return box;
        }

        if (name.equals(CHILD_START_TIME_MINUTES))
        {
            ComboBox box = new ComboBox(this, _eventsModel, CHILD_START_TIME_MINUTES, name, NULL_FIELD_VALUE);
            if ("24".equalsIgnoreCase(_usersTimeFormatPref))
            {
                box.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-common-",
                                        UWCConstants.minutesIn24HourFormatNames, UWCConstants.minutesIn24HourFormatValues));
            }
            else
            {
                box.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-common-",
                                        UWCConstants.minutesIn12HourFormatNames, UWCConstants.minutesIn12HourFormatValues));
            }
            return box;
        }

        if (name.equals(CHILD_DURATION_HOURS))
        {
            ComboBox box = new ComboBox(this, _eventsModel, CHILD_DURATION_HOURS, name, NULL_FIELD_VALUE);
            box.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-common-",
                                        UWCConstants.durationHoursNames, UWCConstants.durationHoursValues));
            return box;
        }

        if (name.equals(CHILD_DURATION_MINUTES))
        {
            ComboBox box = new ComboBox(this, _eventsModel, CHILD_DURATION_MINUTES, name, NULL_FIELD_VALUE);
            box.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-common-",
                                        UWCConstants.durationMinutesNames, UWCConstants.durationMinutesValues));
            return box;
        }

        if (name.equals(CHILD_SHOW_AS_BUSY))
        {
            // Unlike AllDay this box starts checked, so a new event shows as busy unless the user
            // clears it or the model holds another value.
            return new CheckBox(this, _eventsModel, CHILD_SHOW_AS_BUSY, "ShowAsBusy", "true", "false", true, null);
        }

        if (name.equals(CHILD_CATEGORY))
        {
            ComboBox box = new ComboBox(this, _eventsModel, CHILD_CATEGORY, name, NULL_FIELD_VALUE);
            box.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-calclient-common-", 
                                        UWCConstants.categoryNamesWithoutAll,
                                        UWCConstants.categoryValuesWithoutAll));
            return box;
        }

        if (name.equals(CHILD_PRIVACY))
        {
            ComboBox box = new ComboBox(this, _eventsModel, CHILD_PRIVACY, name, NULL_FIELD_VALUE);
            // Privacy labels and values come from arrays on EventsModel, localised under their own
            // key prefix.
            box.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-calclient-event-classification-", 
                                        EventsModel.calendarEventPrivacyNames,
                                        EventsModel.calendarEventPrivacyValues));
            return box;
        }

        if (name.equals(CHILD_LOCATION))
        {
            TextField field = new TextField(this, _eventsModel, CHILD_LOCATION, name, NULL_FIELD_VALUE);
            return field;
        }

        if (name.equals(CHILD_DESCRIPTION))
        {
            TextField field = new TextField(this, _eventsModel, CHILD_DESCRIPTION, name, NULL_FIELD_VALUE);
            return field;
        }

        if (name.equals(CHILD_ATTENDEE))
        {
            TextField field = new TextField(this, _eventsModel, CHILD_ATTENDEE, name, NULL_FIELD_VALUE);
            return field;
        }

        if (name.equals(CHILD_QUICK_INVITE_LIST))
        {
            // Not bound to the model: beginDisplay sets its options and selects the prompt each
            // time, and handleQuickInviteListRequest reads the picked value from the display
            // field.
            UWCComboBox box = new UWCComboBox (this, CHILD_QUICK_INVITE_LIST, NULL_FIELD_VALUE);
            return box;
        }

        if (name.equals(CHILD_ATTENDEE_LIST))
        {
            // Bound to the model's AttendeeList field, which holds the user's selection; its
            // options are rebuilt from the attendee map on every display, and removeAttendees
            // clears the selection.
            ListBox list = new ListBox(this, _eventsModel, CHILD_ATTENDEE_LIST, name, NULL_FIELD_VALUE);
            return list;
        }

        if (name.equals(CHILD_ADD_ATTENDEE))
        {
            // The label is padded with one space on each side and stays " Add " when no localised
            // text is found; the tooltip has its own fallback text.
            Button button = new Button(this, CHILD_ADD_ATTENDEE, " Add ");
            String val = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-common-add");
            if (null != val) button.setValue(" " + val + " ");
            String title = UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                                        "uwc-calclient-event-EditEvent-Add-title", "Add Invitee");
            button.setExtraHtml("title=\"" + title + "\"");
            return button;
        }

        if (name.equals(CHILD_ADD_ATTENDEES_FROM_AB))
        {
            Button button = new Button(this, CHILD_ADD_ATTENDEES_FROM_AB, "Add from Address Book");
            String val = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-common-add-from-address-book");
            if (null != val) button.setValue(val);
            String title = UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                                                "uwc-calclient-event-EditEvent-AddFromAddressBook-title",
                                                "Add Invitee from Address Book");
            button.setExtraHtml("title=\"" + title + "\"");
            return button;
        }

        if (name.equals(CHILD_CHECK_AVAILABILITY_URL))
        {
            // Starts as the bare relative path; beginDisplay overwrites it with the full URL built
            // by getAvailabilityUrl.
            StaticTextField field = new StaticTextField(this, _eventsModel, CHILD_CHECK_AVAILABILITY_URL, name, AVAILABILITY_URI);
            return field;
        }

        if (name.equals(CHILD_REMOVE_ATTENDEE))
        {
            // Six spaces of padding on each side of the label are kept whether or not a localised
            // string is found.
            Button button = new Button(this, CHILD_REMOVE_ATTENDEE, "      Remove       ");
            String val = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-common-remove");
            if (null != val) button.setValue("      " + val + "      ");
            String title = UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                                        "uwc-calclient-event-EditEvent-Remove-title", "Remove Selected Invitees");
            button.setExtraHtml("title=\"" + title + "\"");
            return button;
        }

        if (name.equals(CHILD_SAVE))
        {
            Button button = new Button(this, CHILD_SAVE, "Save");
            return button;
        }

        if (name.equals(CHILD_MINICAL_WEEK_START))
        {
            // Both minical fields start empty and are filled only through setDisplayFieldValue in
            // beginDisplay.
            StaticTextField field = new StaticTextField(this, CHILD_MINICAL_WEEK_START, null);
            return field;
        }

        if (name.equals(CHILD_MINICAL_WEEKENDS))
        {
            StaticTextField field = new StaticTextField(this, CHILD_MINICAL_WEEKENDS, null);
            return field;
        }

        return null;
    }

    //--------------------------------------------------------------------------
    // ViewBeanBase Method Overrides
    //--------------------------------------------------------------------------
    public void beginDisplay(DisplayEvent event)
        throws ModelControlException
    {
        // Runs on each display. It sends anonymous users away, then on the first display of a page
        // session reads the request parameters and loads either the existing event or new-event
        // defaults. On every display it refills the calendar and quick invite combo boxes,
        // attendee options, availability URL, weekend flags and anchor. Failures during loading go
        // to the error view and end the method early.
        _log.entering(CLASS_NAME, "beginDisplay()");
        // The base class runs first.
        super.beginDisplay(event);

        // Nothing is filled for an anonymous user; the redirect ends processing.
        if (UWCUserHelper.isAnonymous(getRequestContext()))
        {
            UWCApplicationHelper.redirectToDefaultView(getRequestContext(), false);
            return;
        }

        // Normally done already by createChild, but needed when no child has been created yet in
        // this request.
        if (null == _reqCtx) initializeData();

        // If this is a fresh request, then we need to do a bit of extra work..
        String[] attendeeArray = null;
        boolean isThisAFreshPageRequest = false;
        // The marker is stored at once, before parameters are read, so a later display that finds
        // it in the page session skips the whole request-parameter block below.
        if (null == getPageSessionAttribute(IS_THIS_A_FRESH_PAGE_REQUEST))
        {
            isThisAFreshPageRequest = true;
            ArrayList freshRequestList = new ArrayList();
            setPageSessionAttribute(IS_THIS_A_FRESH_PAGE_REQUEST, freshRequestList);
        }

        if (isThisAFreshPageRequest)
        {
            // Extract parameter values from request 
            JspDisplayEvent jde = (JspDisplayEvent)event;
            // Assumes a JSP display event; the raw servlet request carries the page parameters.
            ServletRequest req = jde.getPageContext().getRequest();
            String eventIdParam = req.getParameter("eventid");
            String calidParam = req.getParameter("calid");
            String calTypeParam = req.getParameter("caltype");
            String recurrenceIdParam = req.getParameter("rid");
            String startParam = req.getParameter("start");
            String endParam = req.getParameter("end");
            String attendeesParam = req.getParameter("attendees");
            String dateParam = req.getParameter("date");
            // The parameter name is matched exactly as spelled. When its value is "true" in any
            // case, the page session gets an info type and the add-event success code, and any
            // earlier message key is cleared.
            String putSaveSuccessInlineMessage = req.getParameter("putSaveSucessInlineMsg");
            if ("true".equalsIgnoreCase(putSaveSuccessInlineMessage))
            {
               setPageSessionAttribute("uwcpageerrortype", "uwcinfo");
               setPageSessionAttribute("uwcerrorcode", "uwc-calclient-success-add-event-success");
               setPageSessionAttribute("uwcerrormsgkey", null);
            }
            
            if (null != eventIdParam)
            {
               // Mark this page as the edit event view
               ArrayList editEventViewKeyList = new ArrayList();
               setPageSessionAttribute(EDIT_EVENT_VIEW_KEY, editEventViewKeyList);
            }

            // A group calid, or a temporary calid list containing ';', is replaced by the default
            // calendar: caltype=temporaryCalids with calid "a;b" gives _defaultCalendar, while
            // calid "a" is kept.
            if ("group".equalsIgnoreCase(calTypeParam))
                calidParam = _defaultCalendar;

            if ("temporaryCalids".equalsIgnoreCase(calTypeParam))
            {
                if (null != calidParam && calidParam.indexOf(";") >= 0)
                calidParam = _defaultCalendar;
            }

            // Missing or blank ids also fall back to the default calendar.
            if (null == calidParam || calidParam.trim().equals(""))
                calidParam = _defaultCalendar;

            // One last check for the calidParam
            if (null == calidParam || calidParam.trim().equals(""))
            {
                // Still blank here means no default calendar is known either, so the page goes to
                // the error view instead of loading.
                _log.severe("ERROR: calidParam is null or blank");
                UWCApplicationHelper.gotoErrorView(_reqCtx, "uwc-calclient-error-editevent-cannot-determine-calendar", null, true);
                return;
            }

            // Set the page banner title according to whether the event is a new or edit event
            if (null != eventIdParam)
            {
                DisplayField df = (DisplayField)getChild(CHILD_BANNER);
                df.setValue(UWCUserHelper.getLocalizedStringLabel(_reqCtx, 
                                        "uwc-calclient-event-EditEvent-Title", "Edit Event"));
            }
            else
            {
                DisplayField df = (DisplayField)getChild(CHILD_BANNER);
                df.setValue(UWCUserHelper.getLocalizedStringLabel(_reqCtx, 
                                        "uwc-calclient-event-NewEvent-Title", "New Event"));
            }

            if (null != eventIdParam)
            {
               // We have the event id.. so this is "edit existing event" case
               _eventsModel.setEventUID(eventIdParam);
               // Uid, recurrence id and calendar are set on the model before retrieve, so the load
               // context works on this event; a null rid is passed through unchanged.
               _eventsModel.setEventRID(recurrenceIdParam);
               _eventsModel.setEventCalid(calidParam);
               
               try
               {
                   _eventsModel.retrieve(new CalendarExecutionModelContext(
                                                CalendarExecutionModelContext.LOAD_EVENT_CONTEXT));
               }
               catch (ModelControlException mce)
               {
                   if (_log.isLoggable(Level.SEVERE))
                       _log.severe("ERROR: load event context has failed: " + mce);
                   UWCApplicationHelper.gotoErrorView(_reqCtx, "uwc-calclient-error-load-event-failed", null, true);
                   return;
               }

               // Load attendees to attendee Map
               Attendee[] attendees = _eventsModel.getAttendees();
               // Each loaded attendee goes into the page-session map under its value, so two
               // attendees with the same value leave one entry.
               if (null != attendees)
               {
                    for (int i = 0; i < attendees.length; i++)
                    {
                        AttendeeData aData = new AttendeeData(attendees[i]);
                        addAttendee(aData);
                    }
               }

               // Get the organizer name and set the value
               try
               {
                   // Any failure while reading the organizer is ignored and leaves the owner-name
                   // field as it was.
                   VEvent vevent = _eventsModel.getCurrentEvent();
                   Organizer organizer = (null == vevent) ? null : ((SOCSEvent)vevent).getOrganizer();
                   if (null != organizer)
                   {
                       String organizerName = organizer.getCommonName();
                       _eventsModel.setValue("calendarPrimaryOwnerName", organizerName);
                   }
               }
               catch (Exception e) {}

               // Set the RecurrencePattern...
               RecurrencePattern recPattern = _eventsModel.getRecurrencePattern();
               VAlarm reminder = _eventsModel.getAlarm();

               // The loaded recurrence pattern and alarm are handed to the panes, which save them
               // in the page session further down so that later displays and submits of this page
               // keep them.
               RecurrencePaneView recurrencePane =
                     (RecurrencePaneView)getChild(CHILD_RECURRENCE_PANE);
               recurrencePane.setRecurrence(recPattern);

               RemindersPaneView remindersPane =
                     (RemindersPaneView)getChild(CHILD_REMINDERS_PANE);
               // Edit mode: the reminders pane is told its parent is an event and that it is not
               // new; its context date is the event start when the event can be read, and
               // otherwise it is left unset.
               remindersPane.setParentType("event");
               remindersPane.setReminderObj(reminder);
               remindersPane.setNewMode(false);
               try
               {
                    VEvent vevent = _eventsModel.getCurrentEvent();
                    if (null != vevent) remindersPane.setContextDate(vevent.getStartTime());
               }
               catch (Exception e) {}

               recurrencePane.exportPageSessionRecurrence();
               remindersPane.exportPageSessionReminder();
            }
            else
            {   // No event id... Hence the New Event scenario...
                // The calendar is loaded only to pick a time zone and the owner name; a null
                // calendar leaves the user's preferred zone and a null owner name.
                UWCCalendar uwcCal = UWCUtils.getUWCCalendar(_reqCtx, calidParam, true);
                ICalendar cal = (null == uwcCal) ? null : uwcCal.getCalendar();
                // Zone choice: with a preferred zone of "Asia/Tokyo" and _useCalendarTimeZone
                // false, Tokyo is used; with the flag true and the calendar reporting
                // "Europe/Paris", Paris is used; if the calendar is missing or throws, the
                // preference stays; if both are null, "GMT".
                String tzid = _usersTimeZonePref;
                if (_useCalendarTimeZone)
                {
                   try
                   {
                      TimeZone calTZ = (null == cal) ? null : cal.getTimeZone();
                      if (null != calTZ) tzid = calTZ.getID();
                   }
                   catch (Exception e) {}
                }

                // Just in case
                if (null == tzid) tzid = "GMT";

                // Now that we have zone id as string, create a java.util.TimeZone object out of it..
                // This java.util.TimeZone object is for the DateTime class, on the other hand we 
                // also need save the raw stringvalue for the event timezone for future use..!
                tzid = tzid.trim();
                // Java's TimeZone.getTimeZone returns GMT for an id it does not know, so a bad id
                // does not stop the page; the trimmed string itself is what the model stores.
                TimeZone tzMe = TimeZone.getTimeZone(tzid);

                DateTime sdateTime = null;
                DateTime edateTime = null;
                // date takes priority over start and end. Its time of day is replaced by the
                // current hour and minute with seconds and milliseconds zeroed: at 14:37:22 the
                // new start is that date at 14:37:00.000. The end stays null in this case, and an
                // unparseable date leaves the start null too.
                if (null != dateParam)
                {
                    try
                    {
                        // Create a DateTime for the given date..
                        sdateTime = new DateTime(dateParam, tzMe);

                        // ..and set its time to the current time
                        DateTime now = new DateTime(tzMe);
                        sdateTime.setTime(now.getHours(), now.getMinutes(), 0);
                        sdateTime.set(Calendar.MILLISECOND, 0);
                    }
                    catch (ParseException pe)
                    {
                        sdateTime = null;
                    }
                }
                else
                {
                    // Without date, start and end are parsed independently; either one that is
                    // missing or unparseable stays null.
                    if (null != startParam)
                    {
                        try
                        {
                            sdateTime = new DateTime(startParam, tzMe);
                        }
                        catch (ParseException pe)
                        {
                            sdateTime = null;
                        }
                    }
                    if (null != endParam)
                    {
                        try
                        {
                            edateTime = new DateTime(endParam, tzMe);
                        }
                        catch (ParseException pe)
                        {
                            edateTime = null;
                        }
                    }
                }

                // Calendar, zone and the dates, possibly null, are written to the model before the
                // defaults context runs.
                _eventsModel.setValue("calid", calidParam);
                _eventsModel.setValue("TimeZone", tzid);
                _eventsModel.setDefaultDates(sdateTime, edateTime);

                // get and set the calendar Primary Owner name
                String primaryOwnerName = getCalPrimaryOwnerName(cal);
                _eventsModel.setValue("calendarPrimaryOwnerName", primaryOwnerName);

                // And now split attendees string which is of format attendees=a$b$c$d...$..$n into an array
                // for future easy processing..
                if (null != attendeesParam) attendeeArray = attendeesParam.split("\\$");

                // The attendees split above uses an escaped "$" because String.split takes a
                // regular expression in which a bare "$" means end of input; "a$b$c" gives three
                // entries, used further down only on this fresh request. Both panes get the start
                // date as context, which may be null when none could be parsed.
                RecurrencePaneView recurrencePane1 = 
                        (RecurrencePaneView)getChild(CHILD_RECURRENCE_PANE);
                recurrencePane1.setContextDate(sdateTime);
                
                RemindersPaneView remindersPane1 = 
                        (RemindersPaneView)getChild(CHILD_REMINDERS_PANE);
                remindersPane1.setParentType("event");
                remindersPane1.setContextDate(sdateTime);
                remindersPane1.setNewMode(true);

                try
                {
                    // Now call the model's 'retrieve' method to populate the defaults
                    _eventsModel.retrieve(new CalendarExecutionModelContext(
                                    CalendarExecutionModelContext.LOAD_EVENT_DEFAULTS_CONTEXT));
                }
                catch (ModelControlException mce)
                {
                    if (_log.isLoggable(Level.SEVERE))
                        _log.severe("ERROR: load event defaults context has failed: " + mce);
                    UWCApplicationHelper.gotoErrorView(_reqCtx, "uwc-calclient-error-load-default-event-data-failed", null, true);
                    return;
                }

                // Exported after the defaults load, as in the edit branch.
                recurrencePane1.exportPageSessionRecurrence();
                remindersPane1.exportPageSessionReminder();
            }
        }

        // Owned and subscribed calendars are added under their headings on every display, and an
        // empty list adds no heading.
        UWCComboBox calBox = (UWCComboBox)getChild(CHILD_CALID);
        if (null != _myCalendarsOptions && _myCalendarsOptions.size() > 0)
                calBox.addOptionsandGroups(_myCalendarsOptions, _myCalendarsLabel);
        if (null != _subscribedOptions && _subscribedOptions.size() > 0)
                calBox.addOptionsandGroups(_subscribedOptions, _subscribedCalendarsLabel);

        // Now set the values in the selection calendar combo box
        String chosenCalidValue = (String)_eventsModel.getValue("calid");
        // A calendar found in neither list is added as a one-entry temporary group; a known
        // calendar is selected directly.
        if (null != chosenCalidValue)
        {
            // If this calendar is not present in my calendars or subscribed calendars, then add it
            // as a temporary calendar..
            if (!_myCalendarsOptions.hasValue(chosenCalidValue) &&
                                !_subscribedOptions.hasValue(chosenCalidValue))
            {
                // create new option list
                OptionList temporaryCalendarsOptions = new OptionList();
                temporaryCalendarsOptions.add(new Option(chosenCalidValue, chosenCalidValue));
                calBox.addOptionsandGroups(temporaryCalendarsOptions, _temporaryCalendarsLabel);
            }
            else
            {
                calBox.setValue(chosenCalidValue);
            }
        }

        // Show the label of the chosen calendar as read-only text
        if (null != chosenCalidValue)
        {
            // The read-only text uses the option's label when the list has one for this id, and
            // the id itself otherwise.
            OptionList list = calBox.getOptions();
            String label = list.getValueLabel(chosenCalidValue);
            setDisplayFieldValue("ReadOnlyCalDisplay",
                                    (null == label) ? chosenCalidValue : label);
        }

        // Load the attendees list box if this is a new request and attendeeArray is not null
        ListBox attList = (ListBox)getChild(CHILD_ATTENDEE_LIST);
        // Runs only for the attendees parameter of a fresh new-event request. Invalid invitees,
        // missing schedule rights and load failures are collected into a ';'-separated string
        // placed in the Attendee text field with a warning; blank entries, as in "a$$b", are
        // skipped without a message.
        if (isThisAFreshPageRequest && null != attendeeArray)
        {
            // Fully load the Attendees to the list 
            boolean noRights = false;
            NonSyncStringBuffer notAddedEmails = null;
            for (int i=0; i<attendeeArray.length; i++) 
            {
                int err = addAttendee(attendeeArray[i]);
                if (ERROR_INVALID_INVITEE == err         ||
                    ERROR_INVITE_ACL_NOT_SET == err      ||
                    ERROR_LOAD_CALENDAR_FAILED == err)
                {
                    noRights = true;
                    if (null == notAddedEmails)
                    {
                        notAddedEmails = new NonSyncStringBuffer(64);
                        notAddedEmails.append(attendeeArray[i]);
                    }
                    else
                    {
                        notAddedEmails.append(";");
                        notAddedEmails.append(attendeeArray[i]);
                    }
                }
            }

            if (noRights)
            {
                String notAddedEmailsStr = (null == notAddedEmails) ? null : notAddedEmails.toString();
                _eventsModel.setValue("Attendee", notAddedEmailsStr);
                // Set directly in the page session, since the page is already being displayed,
                // instead of going through forwardToSelf.
                setPageSessionAttribute("uwcpageerrortype", "uwcwarning");
                setPageSessionAttribute("uwcerrorcode", "uwc-calclient-error-some-invalid-invitees");
            }
            else
            {
                // With no failures the Attendee field is cleared.
                _eventsModel.setValue("Attendee", null);
            }
        }

        // Set all the options.. based on the data in mapAttendee
        attList.setOptions(getAttendeeOptions());

        // Build the CheckAvailability URL
        StaticTextField availabilityField = (StaticTextField)getChild(CHILD_CHECK_AVAILABILITY_URL);
        // Recomputed on each display, so the link reflects the current invitees, start and
        // duration.
        availabilityField.setValue(getAvailabilityUrl(event));

        // Set the the week start day and weekends
        setDisplayFieldValue(CHILD_MINICAL_WEEK_START, _usersWeekStart);
        // One flag per day, day 1 at index 0: a preference "1,7" gives "1,0,0,0,0,0,1", and a null
        // preference gives seven zeros. A value such as 8 throws an index exception, so "7,8,1"
        // marks only day 7.
        int[] _weekEnds = { 0, 0, 0, 0, 0, 0, 0 };
        String[] flags = null;
        try
        {
            flags = (null == _usersWeekEnds) ? null : _usersWeekEnds.split(",");

            // Mark each listed weekend day (1-7); processing stops at the first
            // invalid value.
            for (int i=0; null != flags && i<flags.length; i++)
            {
                _weekEnds[Integer.parseInt(flags[i]) - 1] = 1;
            }
        }
        catch (Exception e) {}
        // Always produces exactly seven comma-separated flags.
        NonSyncStringBuffer weekEndsCSV = new NonSyncStringBuffer(16);
        weekEndsCSV.append("");
        for (int i=0; i<7; i++)
        {
            weekEndsCSV.append(Integer.toString(_weekEnds[i]));
            if (i < 6) weekEndsCSV.append(",");
        }
        setDisplayFieldValue(CHILD_MINICAL_WEEKENDS, weekEndsCSV.toString());

        // Set the options to the QuickInviteList
        Option noCalInviteOpt = new Option(
                             UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                                        "uwc-calclient-event-EditEvent-QuickInviteCalendarLabel",
                                        "&#8212;&#8212;&nbsp;Quick Invite Personal or Subscribed Calendar&nbsp;&#8212;&#8212;"),
                             quickCalInviteValue);
        // The quick invite list starts with the prompt option, then owned, subscribed and group
        // calendars under their headings; the prompt is reselected on each display, so the list
        // shows it again after every pick.
        UWCComboBox quickInviteListBox = (UWCComboBox)getChild(CHILD_QUICK_INVITE_LIST);

        // Create OptionList object out of this noCalInviteOpt
        OptionList quickInviteOptionsList = new OptionList(new Option[] {noCalInviteOpt});
        quickInviteListBox.setOptions(quickInviteOptionsList);
        if (null != _myCalendarsOptions && _myCalendarsOptions.size() > 0)
                quickInviteListBox.addOptionsandGroups(_myCalendarsOptions, _myCalendarsLabel);
        if (null != _subscribedOptions && _subscribedOptions.size() > 0)
                quickInviteListBox.addOptionsandGroups(_subscribedOptions, _subscribedCalendarsLabel);
        if (null != _calGroups && _calGroups.size() > 0)
                quickInviteListBox.addOptionsandGroups(_calGroups, _calendarGroupsLabel);

        // Set the value to be selected..
        quickInviteListBox.setValue(quickCalInviteValue);

        // Set the anchor point of the page: the invitees section, the recurrence
        // section, or none
        if (anchorToInviteesSection)
        {
            // The invitees anchor takes priority; the recurrence anchor needs the
            // "has_recur_freq_chgd" page-session attribute to equal "true", ignoring case.
            _eventsModel.setValue(CHILD_CUR_ANCHOR, INVITEES_ANCHOR);
        }
        else if ("true".equalsIgnoreCase((String)getPageSessionAttribute("has_recur_freq_chgd")))
        {
            _eventsModel.setValue(CHILD_CUR_ANCHOR, RECURRENCE_ANCHOR);
            // Removed after use, so the recurrence anchor applies to one display only.
            removePageSessionAttribute("has_recur_freq_chgd");
        }
        else
        {
            // Otherwise the anchor is cleared.
            _eventsModel.setValue(CHILD_CUR_ANCHOR, NULL_FIELD_VALUE);
        }

        _log.exiting(CLASS_NAME, "beginDisplay()");
    }

    //--------------------------------------------------------------------------
    // Jato MethodInvocation Method Overrides
    //--------------------------------------------------------------------------

    public boolean beginNewEventOnlyContentDisplay(ChildDisplayEvent event)
    {
        // Content-display callback: returns true, letting the enclosed content render, only when
        // the page was not opened with an eventid.
        if (null == getPageSessionAttribute(EDIT_EVENT_VIEW_KEY)) return true;
        return false;
    }

    /**
     * The opposite test: edit-only content renders only when the edit marker is in the page
     * session.
     */
    public boolean beginEditEventOnlyContentDisplay(ChildDisplayEvent event)
    {
        if (null != getPageSessionAttribute(EDIT_EVENT_VIEW_KEY)) return true;
        return false;
    }

    // Builds the URL of the availability page
    private String getAvailabilityUrl(DisplayEvent event)
    {
        // Builds the link to the availability page from the context path, the invitee keys, the
        // event start and the duration. With context "/uwc", invitees a and b, hours "1" and
        // minutes "30", the result is "/uwc/calclient/Availability?invitees=a$b&date=<start in ISO
        // 8601>&hours=1&minutes=30&"; each parameter added leaves a trailing "&".
        JspDisplayEvent jde = (JspDisplayEvent)event;
        String context = ((HttpServletRequest)jde.getPageContext().getRequest()).getContextPath();
        NonSyncStringBuffer availUrl = null;
        // A null, blank or "/" context gives "/calclient/Availability?"; a context ending in "/"
        // is joined without adding another slash.
        if (null == context || context.trim().equals("") || context.equals("/"))
            availUrl = new NonSyncStringBuffer("/" + AVAILABILITY_URI);
        else
        {
            if (context.endsWith("/"))
                availUrl = new NonSyncStringBuffer(context + AVAILABILITY_URI);
            else
                availUrl = new NonSyncStringBuffer(context + "/" + AVAILABILITY_URI);
        }
        // Room for the query is reserved up front.
        availUrl.ensureCapacity(512);

        // Append the attendees/invites.. to the availabilityUrl
        String inviteesValue = getInviteesArgValue();

        // The duration children use their own names as model field names, so the model returns the
        // submitted or loaded values; null values are left out of the query.
        String durationHours = (String)_eventsModel.getValue(CHILD_DURATION_HOURS);
        String durationMinutes = (String)_eventsModel.getValue(CHILD_DURATION_MINUTES);
        DateTime startTime = null;
        try
        {
            // A start date that cannot be read is left out of the query.
            startTime = _eventsModel.getEventStartDate();
        }
        catch (Exception e) {}

        if (null != inviteesValue)
        {
            availUrl.append("invitees");
            availUrl.append("=");
            availUrl.append(inviteesValue);
            availUrl.append("&");
        }
        if (null != startTime)
        {
            availUrl.append("date");
            availUrl.append("=");
            availUrl.append(startTime.toISO8601());
            availUrl.append("&");
        }
        if (null != durationHours)
        {
            availUrl.append("hours");
            availUrl.append("=");
            availUrl.append(durationHours);
            availUrl.append("&");
        }
        if (null != durationMinutes)
        {
            availUrl.append("minutes");
            availUrl.append("=");
            availUrl.append(durationMinutes);
            availUrl.append("&");
        }
        return availUrl.toString();
    }

    //--------------------------------------------------------------------------
    // Handle____Request methods
    //--------------------------------------------------------------------------

    public void handleQuickInviteListRequest(RequestInvocationEvent event)
        throws ServletException, IOException
    {
        // Adds the calendar picked in the quick invite list. A calendar group name adds all its
        // members through addCalids; anything else goes through addAttendee, and each failure code
        // redisplays the page with its own error key.
        _log.entering(CLASS_NAME, "handleQuickInviteListRequest()");
        String val = (String)getDisplayFieldValue(CHILD_QUICK_INVITE_LIST);

        // Now check whether this is a calendar group..
        CalendarGroup calendarGroup = getCalGroup(val);
        if (null != calendarGroup)
        {
            String[] members = getCalGroupMembers(calendarGroup);
            int err = addCalids(members);
            // addCalids has already set the warning and redisplayed the page, so returning here
            // avoids a second forward.
            if (ERROR_FAILED_ADDING_CAL_GROUP_MEMBERS == err)
            {
                _log.exiting(CLASS_NAME, "handleQuickInviteListRequest()");
                return;
            }
            // The common redisplay sequence: the attendee map, markers and pane state are put into
            // the page session, forwardTo renders the page again through beginDisplay, and the
            // attributes are then removed from this bean.
            exportPageSessionValues();
            forwardTo();
            deletePageSessionValues();
            _log.exiting(CLASS_NAME, "handleQuickInviteListRequest()");
            return;
        }

        int err = addAttendee(val);

        // If the request is success, set the anchor point to invitees section
        if (ERROR_NO_ERROR == err) anchorToInviteesSection = true;

        // Handle the error cases
        if (ERROR_NULL_OR_BLANK_INVITEE == err)
        {
            forwardToSelf("uwcerror", null, "uwc-calclient-error-null-or-blank-invitee");
            _log.exiting(CLASS_NAME, "handleQuickInviteListRequest()");
            return;
        }
        if (ERROR_INVALID_INVITEE == err)
        {
            forwardToSelf("uwcerror", null, "uwc-calclient-error-invalid-invitee");
            _log.exiting(CLASS_NAME, "handleQuickInviteListRequest()");
            return;
        }
        if (ERROR_INVITE_ACL_NOT_SET == err)
        {
            forwardToSelf("uwcerror", null,
                                "uwc-calclient-error-no-schedule-permission-on-invitee");
            _log.exiting(CLASS_NAME, "handleQuickInviteListRequest()");
            return;
        }
        if (ERROR_LOAD_CALENDAR_FAILED == err)
        {
            forwardToSelf("uwcerror", null, "uwc-calclient-error-cannot-load-invitee-calendar");
            _log.exiting(CLASS_NAME, "handleQuickInviteListRequest()");
            return;
        }

        exportPageSessionValues();
        forwardTo();
        deletePageSessionValues();
        _log.exiting(CLASS_NAME, "handleQuickInviteListRequest()");
    }

    public void handleAddAttendeeRequest(RequestInvocationEvent event)
        throws ServletException, IOException
    {
        // Adds the invitees typed into the Attendee text field. A value without ';' is handled
        // like a quick invite pick: a group name adds its members, otherwise one addAttendee call
        // with a message for each failure. A ';'-separated value adds each part and reports the
        // failures together.
        _log.entering(CLASS_NAME, "handleAddAttendeeRequest()");
        String attendeeValue = getDisplayFieldStringValue(CHILD_ATTENDEE);

        // Now check whether the string is of the form "a;b;c;..."
        boolean sepInInviteVal = false;
        // A null value counts as having no separator and reaches addAttendee, which reports it as
        // blank.
        if (null != attendeeValue && attendeeValue.indexOf(";") >= 0) sepInInviteVal = true;

        // if not sepInInviteVal this is simple to handle
        if (false == sepInInviteVal)
        {
            CalendarGroup calendarGroup = getCalGroup(attendeeValue);
            if (null != calendarGroup)
            {
                String[] members = getCalGroupMembers(calendarGroup);
                int err = addCalids(members);
                if (ERROR_FAILED_ADDING_CAL_GROUP_MEMBERS == err)
                {
                    _log.exiting(CLASS_NAME, "handleAddAttendeeRequest()");
                    return;
                }
                exportPageSessionValues();
                forwardTo();
                deletePageSessionValues();
                _log.exiting(CLASS_NAME, "handleAddAttendeeRequest()");
                return;
            }

            int err = addAttendee(attendeeValue);
    
            // If the request is success, set the anchor point to invitees section
            if (ERROR_NO_ERROR == err) anchorToInviteesSection = true;
    
            // Handle the error cases
            if (ERROR_NULL_OR_BLANK_INVITEE == err)
            {
                forwardToSelf("uwcerror", null, "uwc-calclient-error-null-or-blank-invitee");
                _log.exiting(CLASS_NAME, "handleAddAttendeeRequest()");
                return;
            }
            if (ERROR_INVALID_INVITEE == err)
            {
                forwardToSelf("uwcerror", null, "uwc-calclient-error-invalid-invitee");
                _log.exiting(CLASS_NAME, "handleAddAttendeeRequest()");
                return;
            }
            if (ERROR_INVITE_ACL_NOT_SET == err)
            {
                forwardToSelf("uwcerror", null,
                                    "uwc-calclient-error-no-schedule-permission-on-invitee");
                _log.exiting(CLASS_NAME, "handleAddAttendeeRequest()");
                return;
            }
            if (ERROR_LOAD_CALENDAR_FAILED == err)
            {
                forwardToSelf("uwcerror", null, "uwc-calclient-error-cannot-load-invitee-calendar");
                _log.exiting(CLASS_NAME, "handleAddAttendeeRequest()");
                return;
            }
        }
        else 
        {
            // With "a;;b" the empty middle part returns the blank-invitee code: it is not listed
            // in the text field and raises no warning, but it does keep the page from anchoring to
            // the invitees section.
            String[] newInvitees = attendeeValue.split(";");
            if (null != newInvitees)
            {
                boolean someRestriction = false;
                NonSyncStringBuffer notAddedEmails = null;
                boolean allAdded = true;
                for (int i=0; i<newInvitees.length; i++)
                {
                    int err = addAttendee(newInvitees[i]);
                    if (ERROR_NO_ERROR != err) allAdded = false; // To determine anchor point
                    if (ERROR_INVALID_INVITEE == err         ||
                        ERROR_INVITE_ACL_NOT_SET == err      ||
                        ERROR_LOAD_CALENDAR_FAILED == err)
                    {
                        someRestriction = true;
                        if (null == notAddedEmails)
                        {
                            notAddedEmails = new NonSyncStringBuffer(64);
                            notAddedEmails.append(newInvitees[i]);
                        }
                        else
                        {
                            notAddedEmails.append(";");
                            notAddedEmails.append(newInvitees[i]);
                        }
                    }
                }

                // Only the listed failure kinds put the failed parts back into the text field and
                // show the warning; otherwise the field is cleared.
                if (someRestriction)
                {
                    String notAddedEmailsStr = 
                            (null == notAddedEmails) ? null : notAddedEmails.toString();
                    _eventsModel.setValue(CHILD_ATTENDEE, notAddedEmailsStr);
                    forwardToSelf("uwcwarning", null, "uwc-calclient-error-some-invalid-invitees");
                    _log.exiting(CLASS_NAME, "handleAddAttendeeRequest()");
                    return;
                }
                else
                {
                    _eventsModel.setValue(CHILD_ATTENDEE, null);
                }

                // If all attendees have been added successfully, then anchorpoint is "invitees"
                if (allAdded) anchorToInviteesSection = true;
            }
        }

        exportPageSessionValues();
        forwardTo();
        deletePageSessionValues();
        _log.exiting(CLASS_NAME, "handleAddAttendeeRequest()");
    }

    public void handleAddAttendeesFromABRequest(RequestInvocationEvent event)
        throws ServletException, IOException
    {
        // Adds entries picked from the address book, sent in the hidden field as parts joined by
        // "!!SEPARATOR!!", each an address optionally followed by "$" and a display name. Failures
        // are not reported; they only stop the invitees anchor.
        _log.entering(CLASS_NAME, "handleAddAttendeesFromABRequest()");
        String emailsWithConcatenatedNames = (String)getDisplayFieldValue(CHILD_EMAILS_SELECTED);
        String[] selectedAttendees = (null == emailsWithConcatenatedNames) ? null :
                                        emailsWithConcatenatedNames.split("!!SEPARATOR!!");
        // Cleared in the model right after reading, so the redisplayed form carries an empty
        // value.
        _eventsModel.setValue(CHILD_EMAILS_SELECTED, null);

        // We need to track whether rcpts are added or not to figure whether to anchor
        // to invitees section of not..
        boolean allAdded = true;
        if (null != selectedAttendees)
        {
            for (int i=0; i<selectedAttendees.length; i++)
            {
                String recipAddr = null;
                String recipDisplay = null;

                if (null != selectedAttendees[i])
                {
                    // Extract the display name and the email.. from the single string..
                    int sepPos = selectedAttendees[i].indexOf("$");
                    // The first "$" splits the part: "x$Name" gives address "x" and display name
                    // "Name"; a part with no "$" gives the address alone and no display name.
                    if (-1 != sepPos)
                    {
                        recipAddr = selectedAttendees[i].substring(0, sepPos);
                        recipDisplay = selectedAttendees[i].substring(sepPos + 1);
                    }
                    else
                    {
                        recipAddr = selectedAttendees[i];
                    }
                }
                // An address that isValidMailToAddress rejects gets the "mailto:" prefix before it
                // is added.
                if (false == UWCUtils.isValidMailToAddress(recipAddr))
                    recipAddr = "mailto:" + recipAddr;

                // Now add the address to the ListBox.. "invitees".. Handling error codes not needed here
                int err = addAttendee(recipAddr, recipDisplay);
                if (err != ERROR_NO_ERROR) allAdded = false;
            }
        }

        // If all attendees have been added successfully, then anchorpoint is "invitees"
        if (allAdded) anchorToInviteesSection = true;

        exportPageSessionValues();
        forwardTo();
        deletePageSessionValues();
        _log.exiting(CLASS_NAME, "handleAddAttendeesFromABRequest()");
    }

    public void handleRemoveAttendeeRequest(RequestInvocationEvent event)
        throws ServletException, IOException
    {
        // Removes the invitees selected in the attendee list. The anchor is set first, so even an
        // error redisplay returns to the invitees section.
        _log.entering(CLASS_NAME, "handleRemoveAttendeeRequest()");

        // Anchor to invitee section
        anchorToInviteesSection = true;

        ListBox list = (ListBox)getChild(CHILD_ATTENDEE_LIST);
        Object[] values = (null == list) ? null : list.getValues();
        // The selected option values become the keys removed from the attendee map.
        String[] attendeeValues = UWCUtils.getStringArray(values);
        int err = removeAttendees(attendeeValues);

        // Now handle the errors returned
        if (ERROR_NULL_OR_BLANK_INVITEE == err)
        {
            // None of the invitees were selected to remove
            forwardToSelf("uwcerror", null,
                                "uwc-calclient-error-not-selected-any-invitees-to-remove");
            _log.exiting(CLASS_NAME, "handleAddAttendeeRequest()");
            return;
        }
        if (ERROR_INVITEES_DO_NOT_EXISTS == err)
        {
            // Some (or all) of the invitees selected do not exists
            forwardToSelf("uwcerror", null,
                                "uwc-calclient-error-invitees-do-not-exists-to-remove");
            _log.exiting(CLASS_NAME, "handleAddAttendeeRequest()");
            return;
        }
        if (ERROR_CANNOT_REMOVE_LAST_ATTENDEE == err)
        {
            // Removing all the invitees - not allowed
            forwardToSelf("uwcerror", null,
                                "uwc-calclient-error-cannot-remove-last-invitee");
            _log.exiting(CLASS_NAME, "handleAddAttendeeRequest()");
            return;
        }

        exportPageSessionValues();
        forwardTo();
        deletePageSessionValues();
        _log.exiting(CLASS_NAME, "handleRemoveAttendeeRequest()");
    }

    public void handleSaveRequest(RequestInvocationEvent event)
        throws ServletException, IOException
    {
        // Entry point of the form's submit. submitType selects the action: blank means Save; Save
        // and SaveAndAddAnother store the event, Delete removes it, and QuickInviteList and
        // AddAttendeesFromAB hand over to those handlers. Any other value redisplays the page.
        _log.entering(CLASS_NAME, "handleSaveRequest()");

        RequestContext reqCtx = event.getRequestContext();
        HttpServletRequest req = reqCtx.getRequest();
        String submitType = req.getParameter("submitType");

        if (null == submitType  || submitType.trim().equals(""))
            submitType = "Save";

        if (submitType.equalsIgnoreCase("Save") || submitType.equalsIgnoreCase("SaveAndAddAnother"))
        {
            // Each error code gets its message forwarded here, except the codes for which
            // processTheEvent has already forwarded one itself.
            int err = processTheEvent(event);

            // Handle the error cases
            if (ERROR_ADD_EVENT_FAILED == err)
            {
                forwardToSelf("uwcerror", null, "uwc-calclient-error-add-event-failed");
                _log.exiting(CLASS_NAME, "handleSaveRequest()");
                return;
            }
            if (ERROR_MODIFY_EVENT_FAILED == err)
            {
                forwardToSelf("uwcerror", null, "uwc-calclient-error-modify-event-failed");
                _log.exiting(CLASS_NAME, "handleSaveRequest()");
                return;
            }
            if (ERROR_PROCESS_EVENT_FAILED == err)
            {
                forwardToSelf("uwcerror", null, "uwc-calclient-error-processing-event-input-data-failed");
                _log.exiting(CLASS_NAME, "handleSaveRequest()");
                return;
            }
            // processTheEvent has already set a message and redisplayed the page for these three
            // codes, so they only return.
            if (ERROR_GENERAL_ERROR == err)
            {
                _log.exiting(CLASS_NAME, "handleSaveRequest()");
                return;
            }
            if (ERROR_IN_RECURRENACE_PANE == err)
            {
                _log.exiting(CLASS_NAME, "handleSaveRequest()");
                return;
            }
            if (ERROR_INVALID_RECURRENCE_UNTIL_DATE == err)
            {
                forwardToSelf("uwcerror", null, 
                                        "uwc-calclient-error-recurrence-end-date-should-be-after-event-start");
                _log.exiting(CLASS_NAME, "handleSaveRequest()");
                return;
            }
            if (ERROR_IN_REMAINDERS_PANE == err)
            {
                _log.exiting(CLASS_NAME, "handleSaveRequest()");
                return;
            }

            // On success the response is a page that reloads the parent window, either to add
            // another event or to close; a code not matched above falls through to a plain
            // redisplay.
            if (ERROR_NO_ERROR == err)
            {
                if (submitType.equalsIgnoreCase("SaveAndAddAnother"))
                {
                    UWCApplicationHelper.forwardToURL(reqCtx,
                                                        "/uwc/js/ReloadParentAndAddAnother.jsp");
                    _log.exiting(CLASS_NAME, "handleSaveRequest()");
                    return;
                }
                else if (submitType.equalsIgnoreCase("Save"))
                {
                    UWCApplicationHelper.forwardToURL(reqCtx,
                                                        "/uwc/js/ReloadAndCloseParentWindow.jsp");
                    return;
                }
            }
        }
        else if (submitType.equalsIgnoreCase("Delete"))
        {
            // On success the parent window is reloaded and closed, as for Save.
            int err = deleteTheEvent(event);
            if (ERROR_DELETE_EVENT_FAILED == err)
            {
                forwardToSelf("uwcerror", null, "uwc-calclient-error-delete-event-failed");
                _log.exiting(CLASS_NAME, "handleSaveRequest()");
                return;
            }
            if (ERROR_NO_ERROR == err)
            {
                UWCApplicationHelper.forwardToURL(reqCtx,
                                "/uwc/js/ReloadAndCloseParentWindow.jsp");
                return;
            }
        }
        else if (submitType.equalsIgnoreCase("QuickInviteList"))
        {
            handleQuickInviteListRequest(event);
            return;
        }
        else if (submitType.equalsIgnoreCase("AddAttendeesFromAB"))
        {
            handleAddAttendeesFromABRequest(event);
            return;
        }

        exportPageSessionValues();
        forwardTo();
        deletePageSessionValues();
        _log.exiting(CLASS_NAME, "handleSaveRequest()");
    }

    private int deleteTheEvent(RequestInvocationEvent event)
        throws ServletException, IOException
    {
        // Deletes the event already identified in the model. Only "ThisAndFutureInstances", in any
        // case, extends the delete to later instances; any other or missing RecurrenceModifier
        // deletes one instance.
        _log.entering(CLASS_NAME, "deleteTheEvent()");

        EventsModel emodel = _eventsModel;
        if (null == emodel)
        {
            _log.severe("Couldn't get EventsModel object: Delete event failed");
            _log.exiting(CLASS_NAME, "deleteTheEvent()");
            return ERROR_DELETE_EVENT_FAILED;
        }

        RequestContext reqCtx = event.getRequestContext();
        HttpServletRequest req = reqCtx.getRequest();
        String modifier = req.getParameter("RecurrenceModifier");

        if ("ThisAndFutureInstances".equalsIgnoreCase(modifier))
            emodel.setRecurrenceModifier("THIS_AND_ALL");
        else
            emodel.setRecurrenceModifier("THIS_INSTANCE");

        try
        {
            // The delete runs through the model's insert with the delete context; a
            // ModelControlException is logged and turned into the delete error code.
            emodel.insert(new CalendarExecutionModelContext(
                                                        CalendarExecutionModelContext.DELETE_EVENT_CONTEXT));
        }
        catch (ModelControlException mce)
        {
            if (_log.isLoggable(Level.SEVERE))
                _log.severe("Delete event failed: " + mce);
            _log.exiting(CLASS_NAME, "deleteTheEvent()");
            UWCUtils.printStackTrace(mce);
            return ERROR_DELETE_EVENT_FAILED;
        }

        _log.exiting(CLASS_NAME, "deleteTheEvent()");
        return ERROR_NO_ERROR;
    }

    private int processTheEvent(RequestInvocationEvent event)
        throws ServletException, IOException
    {
        // Copies the form's recurrence, reminder and attendee data into the model and then adds or
        // modifies the event. Recurrence, reminder and single-instance privacy problems set their
        // own message and redisplay before returning; add and modify failures only return a code
        // for handleSaveRequest to report.
        EventsModel emodel = _eventsModel;
        if (null == emodel)
        {
            _log.severe("Couldn't get EventsModel object: Add event failed");
            _log.exiting(CLASS_NAME, "processTheEvent()");
            return ERROR_PROCESS_EVENT_FAILED;
        }

        RequestContext reqCtx = event.getRequestContext();

        HttpServletRequest req = reqCtx.getRequest();
        String modifier = req.getParameter("RecurrenceModifier");

        // A null uid means a new event and selects the add context below; a uid with a recurrence
        // id and a modifier other than ThisAndFutureInstances marks a single-instance edit.
        String eventUid = getDisplayFieldStringValue(CHILD_EVENT_UID);
        String eventRid = getDisplayFieldStringValue(CHILD_EVENT_RID);

        // When a single instance of an existing recurring event is edited,
        // "Show As Busy" and Privacy must not be changed.
        if (null != eventUid && null != eventRid &&
            false == "ThisAndFutureInstances".equalsIgnoreCase(modifier))
        {
            // Each check runs only when a previous value exists and compares ignoring case: a
            // previous "true" against a submitted "false" stops the save with the error message.
            String prevBusyVal = (String)_eventsModel.getValue(CHILD_PREV_SHOW_AS_BUSY);
            if (null != prevBusyVal)
            {
                String currentBusyVal = (String)_eventsModel.getValue("ShowAsBusy");
                if (false == prevBusyVal.equalsIgnoreCase(currentBusyVal))
                {
                    forwardToSelf("uwcerror", null, "uwc-calclient-error-cannot-edit-availability-or-privacy-for-single-event");
                    return ERROR_GENERAL_ERROR;
                }
            }
            String prevPrivacyVal = (String)_eventsModel.getValue(CHILD_PREV_PRIVACY);
            if (null != prevPrivacyVal)
            {
                String currentPrivacyVal = (String)_eventsModel.getValue("Privacy");
                if (false == prevPrivacyVal.equalsIgnoreCase(currentPrivacyVal))
                {
                    forwardToSelf("uwcerror", null, "uwc-calclient-error-cannot-edit-availability-or-privacy-for-single-event");
                    return ERROR_GENERAL_ERROR;
                }
            }
        }

        // time zone to be used in conversion of all dates in this event
        TimeZone timeZone = emodel.getEventTimeZone(false);

        // get the recurrence pattern from the recurrence pane
        RecurrencePattern recurrencePattern = null;
        // The same zone from the model is passed to both panes, so recurrence and reminder dates
        // are read against one zone.
        try
        {
            RecurrencePaneView recurrencePane =
                (RecurrencePaneView)getChild(CHILD_RECURRENCE_PANE);
            if (null != recurrencePane)
                recurrencePattern = recurrencePane.getRecurrenceObj(timeZone);
            // Runs even when the pane is missing, which sets a null pattern on the model.
            emodel.setRecurrencePattern(recurrencePattern);
        }
        catch (UWCException ue)
        {
            if (_log.isLoggable(Level.SEVERE))
                _log.severe("Add event failed: In RECURRENACE_PANE: " + ue);
            UWCUtils.printStackTrace(ue);
            // Known reason codes from the pane map to specific message keys; any other reason gets
            // the general recurrence message.
            if (77 == ue.getReason())
                forwardToSelf("uwcerror", null, "uwc-calclient-recurrence-invalid-pattern");
            else if (78 == ue.getReason())
                forwardToSelf("uwcerror", null, "uwc-calclient-recurrence-invalid-pattern-date");
            else if (79 == ue.getReason())
                forwardToSelf("uwcerror", null, "uwc-calclient-recurrence-invalid-end-date");
            else if (80 == ue.getReason())
                forwardToSelf("uwcerror", null, "uwc-calclient-recurrence-invalid-end-occurence");
            else
                forwardToSelf("uwcerror", null, "uwc-calclient-error-processing-event-recurrence-data-failed");
            return ERROR_IN_RECURRENACE_PANE;
        }

        // get the reminder from the reminders pane
        try
        {
            VAlarm valarm = null;
            RemindersPaneView remindersPane =
                (RemindersPaneView)getChild(CHILD_REMINDERS_PANE);
            if (null != remindersPane) valarm = remindersPane.getReminderObj(timeZone);
            emodel.setAlarm(valarm);
        }
        catch (UWCException ue)
        {
            if (_log.isLoggable(Level.SEVERE))
                _log.severe("Add event failed: In REMAINDERS_PANE: " + ue);
            UWCUtils.printStackTrace(ue);
            // Reasons map to reminder message keys in the same way; reason 72 and unknown reasons
            // share one key.
            if (76 == ue.getReason())
                forwardToSelf("uwcerror", null, "uwc-calclient-error-valarm-invalid-time");
            else if (10 == ue.getReason())
                forwardToSelf("uwcerror", null, "uwc-calclient-error-valarm-invalid-date");
            else if (71 == ue.getReason())
                forwardToSelf("uwcerror", null, "uwc-calclient-error-valarm-invalid-email");
            else if (72 == ue.getReason())
                forwardToSelf("uwcerror", null, "uwc-calclient-error-valarm-set");
            else
                forwardToSelf("uwcerror", null, "uwc-calclient-error-valarm-set");
            return ERROR_IN_REMAINDERS_PANE;
        }

        // Get the NonRSVPList
        String nonRSVPS = (String)getDisplayFieldValue(CHILD_NON_RSVPS);

        // Get all attendees and their RSVPness..
        OrderedMap map = getAttendeesMap();
        // RSVP flags are reset to true for every attendee, then turned off for each "$"-separated
        // value of the non-RSVP field that is found in the map. With keys "mailto:x" and "calB"
        // and the field "calB", only calB gets false; a value not in the map is ignored.
        if (null != map)
        {
            int msize = map.size();

            // By default every one has RSVP = 1
            for (int i=0; i<msize; i++)
            {
                AttendeeData aData = (AttendeeData)map.getValue(i);
                if (null != aData) aData.rsvp = true;
            }

            // if nonRsvps is specified (not null) then use those values
            if (null != nonRSVPS && false == nonRSVPS.trim().equals(""))
            {
                StringTokenizer st = new StringTokenizer(nonRSVPS, "$");
                while (st.hasMoreTokens())
                {
                    String val = (String)st.nextElement();
                    AttendeeData aData = (AttendeeData)map.get(val);
                    if (null != aData) aData.rsvp = false;
                }
            }
            
            // The model's attendees are replaced by the map's entries in map order; with no map
            // the model's attendees are left as they were.
            ArrayList aList = new ArrayList();
            for (int i=0; i<msize; i++)
            {
                 AttendeeData aData = (AttendeeData)map.getValue(i);
                 if (null != aData) aList.add(aData.getAttendee());
            }

            // Update the attendees..
            emodel.setAttendees((Attendee[])aList.toArray(new Attendee[0]));
        }

        //now call the model's 'insert or update' method to update the persistent store
        if (null == eventUid)
        {
            // Add Event
            try
            {
                // Add context; a UWCModelControlException with reason 81 returns
                // ERROR_INVALID_RECURRENCE_UNTIL_DATE with only a warning logged, and every other
                // failure is logged with its stack trace and returns the add error code.
                emodel.insert(new CalendarExecutionModelContext(
                                                CalendarExecutionModelContext.ADD_EVENT_CONTEXT));
            }
            catch (ModelControlException mce)
            {
                // An until date before the event start gets its own error code
                if (mce instanceof UWCModelControlException)
                {
                    int reason = ((UWCModelControlException)mce).getReason();
                    if (81 == reason)
                    {
                        _log.warning("Add event failed: RECURRENCE_UNTIL_DATE_IS_BEFORE_COMPONENT_START_DATE");
                        return ERROR_INVALID_RECURRENCE_UNTIL_DATE;
                    }
                }
                if (_log.isLoggable(Level.SEVERE))
                    _log.severe("Add event failed: " + mce);
                UWCUtils.printStackTrace(mce);
                return ERROR_ADD_EVENT_FAILED;
            }
        }
        else
        {
            // Modify Event
            if ("ThisAndFutureInstances".equalsIgnoreCase(modifier))
                emodel.setRecurrenceModifier("THIS_AND_ALL");
            else
                emodel.setRecurrenceModifier("THIS_INSTANCE");

            // The modifier is set before the modify context runs, the same way as for deletes;
            // failures are handled as for adds but return the modify error code.
            try
            {
                emodel.insert(new CalendarExecutionModelContext(
                                           CalendarExecutionModelContext.MODIFY_EVENT_CONTEXT));
            }
            catch (ModelControlException mce)
            {
                // An until date before the event start gets its own error code
                if (mce instanceof UWCModelControlException)
                {
                    int reason = ((UWCModelControlException)mce).getReason();
                    if (81 == reason)
                    {
                        _log.warning("Modify event failed: RECURRENCE_UNTIL_DATE_IS_BEFORE_COMPONENT_START_DATE");
                        return ERROR_INVALID_RECURRENCE_UNTIL_DATE;
                    }
                }

                if (_log.isLoggable(Level.SEVERE))
                    _log.severe("Modify event failed: " + mce);
                UWCUtils.printStackTrace(mce);
                return ERROR_MODIFY_EVENT_FAILED;
            }
        }

        // Some how we managed to reach here.. so success..
        return ERROR_NO_ERROR;
    }

    private void forwardToSelf(String pageerrorType, String errorMsgKey, String errorCode)
    {
        // Stores the message type, code and key as page-session attributes, skipping any argument
        // that is null so earlier values stay, and redisplays the page with the usual export,
        // forward and delete sequence.
        if ("uwcerror".equals(pageerrorType) ||
                "uwcwarning".equals(pageerrorType))
        {
        }
        if (null != pageerrorType) setPageSessionAttribute("uwcpageerrortype", pageerrorType);
        if (null != errorCode) setPageSessionAttribute("uwcerrorcode", errorCode);
        if (null != errorMsgKey) setPageSessionAttribute("uwcerrormsgkey", errorMsgKey);
        exportPageSessionValues();
        forwardTo();
        deletePageSessionValues();
    }

    //--------------------------------------------------------------------------
    // Other class methods
    //--------------------------------------------------------------------------

    // Initialization method
    private void initializeData()
    {
        // Loads everything the page needs from the request context. Without a context it only sets
        // English labels, empty owned and subscribed lists and the 12-hour format, and returns
        // with _reqCtx still null so that a later call tries again.
        _reqCtx = getRequestContext();
        if (null == _reqCtx)
        {
           _log.severe("_reqCtx: Couldn't get RequestContext object: " +
                            "Can't proceed further with initializing data..");
           if (null == _myCalendarsLabel) _myCalendarsLabel = "My Calendars";
           if (null == _subscribedCalendarsLabel) _subscribedCalendarsLabel = "Subscribed Calendars";
           if (null == _calendarGroupsLabel) _calendarGroupsLabel = "Calendar Groups";
           if (null == _temporaryCalendarsLabel) _temporaryCalendarsLabel = "Temporary Calendar(s)";
           if (null == _myCalendarsOptions) _myCalendarsOptions = new OptionList();
           if (null == _subscribedOptions) _subscribedOptions = new OptionList();
           _usersTimeFormatPref = "12";
           return;
        }

        // Get an instance of EventsModel
        try
        {
            // A failure leaves _eventsModel null; children are then bound to no model, and the
            // save and delete methods check for null before use.
            _eventsModel = UWCUserHelper.getEventsModel(_reqCtx);
        }
        catch (Exception e)
        {
            if (_log.isLoggable(Level.SEVERE))
                _log.severe("ERROR: Couldn't get EventsModel object: "+
                            "Reason: " + e);
        }
        if (null == _eventsModel) _log.severe("ERROR: Couldn't get EventsModel object");

        try
        {
            // A null bundle is passed on to the option-list helpers in createChild.
            _rb = UWCUserHelper.getResourceBundle(_reqCtx);
        }
        catch (UWCException ue)
        {
            _rb = null;
        }

        // Get an instance of UserPreferencesModel
        UserPreferencesModel uPrefs = UWCUserHelper.getUserPrefModel(_reqCtx);
        if (null != uPrefs)
        {
            try 
            {
                // Preferences are initialised on first use; an initialisation error is ignored and
                // the getters are still called.
                if (false == uPrefs.getInitialized())
                   uPrefs.initializeCommonPreferences();
            }
            catch (UWCException ue) {}
            _usersTimeFormatPref = uPrefs.getTimeFormat();
            _usersTimeZonePref = uPrefs.getTimeZone();
            if (null == _usersTimeFormatPref)
                _usersTimeFormatPref = "12";
        }
        else
        {
            _log.severe("uPrefs: Couldn't get UserPreferencesModel object");
        }

        CalUserPreferencesModel calPrefs = UWCUserHelper.getCalUserPrefModel(_reqCtx);
        if (null != calPrefs)
        {
            try 
            {
                // Same for calendar preferences, which give the default calendar, the zone rule,
                // the weekend days and the first day.
                if (false == calPrefs.getInitialized())
                   calPrefs.initializeCalendarPreferences();
            }
            catch (UWCException ue) {}
            _defaultCalendar = calPrefs.getDefaultCalendarId();
            _useCalendarTimeZone = "1".equals(calPrefs.getSingleCalendarTZID());
            _usersWeekEnds = calPrefs.getWeekendDays();
            _usersWeekStart = calPrefs.getFirstDay();
        }
        else
        {
            _log.severe("uPrefs: Couldn't get CalUserPreferencesModel object");
        }

        // Falls back to the helper's default calendar when the preferences gave none.
        if (null == _defaultCalendar) _defaultCalendar = UWCUtils.getDefaultCalendar(_reqCtx);

        // Set the Static label values..
        _myCalendarsLabel = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-currentcalendar-MyCalendars");
        _subscribedCalendarsLabel = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-currentcalendar-SubscribedCalendars");
        _calendarGroupsLabel = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-currentcalendar-CalendarGroups", "Calendar Groups");
        _temporaryCalendarsLabel = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-currentcalendar-TemporaryCalendars");
        // English fallbacks when a lookup returns null.
        if (null == _myCalendarsLabel) _myCalendarsLabel = "My Calendars";
        if (null == _subscribedCalendarsLabel) _subscribedCalendarsLabel = "Subscribed Calendars";
        if (null == _calendarGroupsLabel) _calendarGroupsLabel = "Calendar Groups";
        if (null == _temporaryCalendarsLabel) _temporaryCalendarsLabel = "Temporary Calendar(s)";

        // Now get the hashmap containing the information about calendars
        HashMap ownedCalendarsDisplay = null;
        HashMap subscribedCalendarsDisplay = null;
        String[] groupCalendars = null;
 
        // Group names come as an array, owned and subscribed calendars as maps; a failure reading
        // either map leaves it null before it is turned into an option list.
        groupCalendars = UWCUserHelper.getCalGroupDisplay(_reqCtx);
        try 
        {
            ownedCalendarsDisplay = UWCUserHelper.getOwnedCalDisplay(getRequestContext());
        }
        catch (UWCException ue)
        {
            ownedCalendarsDisplay = null;
        }

        try 
        {
            subscribedCalendarsDisplay = UWCUserHelper.getSubscribedCalDisplay(getRequestContext());
        }
        catch (UWCException ue)
        {
            subscribedCalendarsDisplay = null;
        }

        // Now organize the calendars..
        _myCalendarsOptions = UWCUtils.getOptionList(ownedCalendarsDisplay);
        _subscribedOptions = UWCUtils.getOptionList(subscribedCalendarsDisplay);
        // After the lists are built, the default calendar is put into My Calendars only when the
        // user owns none, so the calendar combo box has at least that entry whenever a default is
        // known.
        _calGroups = UWCUtils.getOptionList(groupCalendars);

        // If there are no owned calendars, add the default calendar to "My Calendars"
        if (_myCalendarsOptions.size() <= 0 && null != _defaultCalendar)
            _myCalendarsOptions.add(new Option(_defaultCalendar, _defaultCalendar));
    }

    private String getInviteesArgValue()
    {
        // Joins the attendee map's keys with "$" in map order: keys "mailto:x" and "calB" give
        // "mailto:x$calB". No map gives null, so getAvailabilityUrl leaves the invitees parameter
        // out; an empty key array gives "".
        NonSyncStringBuffer invitees = null;

        OrderedMap map = getAttendeesMap();
        if (null != map)
        {
            String[] keys = map.getKeys();
            if (null != keys)
            {
                invitees = new NonSyncStringBuffer(16 * keys.length);
                for (int i=0; i<keys.length; i++)
                {
                    invitees.append(keys[i]);
                    if (i < keys.length - 1) invitees.append("$");
                }
            }
        }

        // Return the constructed attendee string
        return (null == invitees) ? null : invitees.toString();
    }

    private OptionList getAttendeeOptions()
    {
        // One option per attendee, labelled with its choice text and valued by its key. With no
        // attendees the list holds only the placeholder, and in every case the separator comes
        // last, so two attendees give three options.
        OptionList attOptions = new OptionList();
        OrderedMap map = getAttendeesMap();
        if (null != map)
        {
            String[] keys = map.getKeys();
            if (null != keys)
            {
                for (int i=0; i<keys.length; i++)
                {
                    AttendeeData aData = (AttendeeData)map.get(keys[i]);
                    if (null != aData) attOptions.add(new Option(aData.choice, aData.value));
                }
            }
        }
        if (attOptions.size() < 1)
        {
            Option noInviteesSelected = 
                        new Option(UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                            "uwc-calclient-event-EditEvent-NoInviteesSelectedLabel",
                                                            "No Invitees Selected"),
                                                            NoInviteesSelectedValue);
            attOptions = new OptionList(new Option[] {noInviteesSelected});
        }

        // Now add the "choiceSeparatorName" entry as a separator line
        attOptions.add(new Option(choiceSeparatorName, ""));

        // Return the attendee options.
        return attOptions;
    }

	private void prnAttendeesMap(OrderedMap map, String headerStr)
	{
        String hdr = (null == headerStr) ? "" : headerStr;

        if (null != map)
        {
            String[] keys = map.getKeys();
            if (null != keys)
            {
                for (int i=0; i<keys.length; i++)
                {
                	AttendeeData aData = (AttendeeData)map.get(keys[i]);
                }
            }
        }
	}

    private OrderedMap getAttendeesMap() 
    {
        // The map lives only in the page session; callers change the returned map in place, and
        // setAttendeesMap is needed only when a new map is created.
        return (OrderedMap)getPageSessionAttribute(ATTENDEES_MAP_KEY);
    }

    private void setAttendeesMap(OrderedMap map)
    {
        setPageSessionAttribute(ATTENDEES_MAP_KEY, map);
    }

    private String getCalPrimaryOwnerName(ICalendar cal)
    {
        // Null for a null calendar, or when the cast or the owner lookup throws.
        if (null == cal) return null;
        try
        {
            SOCSCalendar sCal = (SOCSCalendar)cal;
            return sCal.getOwnerCommonName();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private AttendeeData getAttendeeData(ICalendar cal, boolean isVirtualMailToId)
    {
       // Builds the invitee entry for a calendar that passed addAttendee's permission checks. For
       // input given as an email or mailto address the calendar's relative calid is the key, else
       // its calendar id. If the display name cannot be read, null is returned and addAttendee
       // reports a load failure. The owner's common name falls back to the display name, and the
       // choice label is built from the id and that name.
       if (null == cal) return null;

       String relId = null;
       if (isVirtualMailToId)
       {
           try
           {
               relId = ((SOCSCalendar)cal).getRelativeCalId();
           }
           catch (Exception e)
           {
               relId = null;
           }
       }
       if (null == relId) relId = cal.getCalID();

       String displayName = null;
       try
       {
           displayName = cal.getDisplayName();
       }
       catch (Exception e)
       {
           return null;
       }

       String primaryOwnerName = null;
       try
       {
           primaryOwnerName = ((SOCSCalendar)cal).getOwnerCommonName();
       }
       catch (Exception e) {}
       if (null == primaryOwnerName) primaryOwnerName = displayName;

       String choiceString = UWCUtils.getCalendarNameToDisplay(relId,
                                   primaryOwnerName, 40, 20);

       AttendeeData aData = new AttendeeData(choiceString,
                                relId, primaryOwnerName, displayName, true);

        // If this calendar is the organizer's, the participation status is accepted
        String organizer = getDisplayFieldStringValue(CHILD_ORG_CALID);
        // An invitee whose id equals the organizer's calendar id is marked ACCEPTED.
        if (null != organizer && organizer.equals(relId))
            aData.partstat = "ACCEPTED";

        return aData;
    }

    private CalendarGroup getCalGroup(String calGroupName)
    {
        // Looks the name up in the user's calendar groups; a null name, missing preferences or an
        // unknown name give null, so callers treat the value as an ordinary invitee.
        if (null == calGroupName) return null;
        CalUserPreferencesModel calPrefs = UWCUserHelper.getCalUserPrefModel(_reqCtx);
        if (null == calPrefs) return null;

        try 
        {
            if (false == calPrefs.getInitialized())
                calPrefs.initializeCalendarPreferences();
        }
        catch (UWCException ue) {}

        HashMap calGroups = calPrefs.getCalendarGroups();
        return (null == calGroups) ? null : (CalendarGroup)calGroups.get(calGroupName);
    }

    private String[] getCalGroupMembers(CalendarGroup calGroup)
    {
        if (null == calGroup) return null;
        // Null for a null group.
        return calGroup.getGroupMembers();
    }

    /**
     * Adds each group member through addAttendee. If any member is invalid, lacks schedule rights
     * or fails to load, the failed ids are put ';'-joined into the Attendee field, a warning
     * redisplay is forwarded here, and ERROR_FAILED_ADDING_CAL_GROUP_MEMBERS is returned so the
     * caller does not forward again. A null array adds nothing and counts as success.
     */
    private int addCalids(String[] calids)
    {
        // We need to track whether rcpts are added or not to figure whether to anchor
        // to invitees section of not..
        boolean allAdded = true;

        if (null != calids)
        {
            boolean someRestriction = false;
            NonSyncStringBuffer notAddedCalids = null;
            for (int i=0; i<calids.length; i++) 
            {
                int err = addAttendee(calids[i]);
                if (ERROR_NO_ERROR != err) allAdded = false; // To determine anchor point
                if (ERROR_INVALID_INVITEE == err         ||
                    ERROR_INVITE_ACL_NOT_SET == err      ||
                    ERROR_LOAD_CALENDAR_FAILED == err)
                {
                    someRestriction = true;
                    if (null == notAddedCalids)
                    {
                        notAddedCalids = new NonSyncStringBuffer(64);
                        notAddedCalids.append(calids[i]);
                    }
                    else
                    {
                        notAddedCalids.append(";");
                        notAddedCalids.append(calids[i]);
                    }
                }
            }

            if (someRestriction)
            {
                _eventsModel.setValue(CHILD_ATTENDEE,
                    (null == notAddedCalids) ? null : notAddedCalids.toString());
                forwardToSelf("uwcwarning", null, "uwc-calclient-error-some-invalid-invitees");
                _log.exiting(CLASS_NAME, "handleAddAttendeeRequest()");
                return ERROR_FAILED_ADDING_CAL_GROUP_MEMBERS;
            }
            else
            {
                _eventsModel.setValue(CHILD_ATTENDEE, null);
            }
        }

        // If all attendees have been added successfully, then anchorpoint is "invitees"
        if (allAdded) anchorToInviteesSection = true;

        return ERROR_NO_ERROR;
    }

    private int addAttendee(AttendeeData aData)
    {
        // Adds an entry loaded from an existing event; the map is created on first use, and an
        // entry with the same value replaces the earlier one.
        if (null == aData)
        {
            _log.severe("aData is null: Couldn't add attendee");
            return ERROR_NULL_OR_BLANK_INVITEE;
        }

        OrderedMap map = getAttendeesMap();
        if (null == map)
        {
            map = new OrderedMap();
            setAttendeesMap(map);
        }
        map.put(aData.value, aData);
        return ERROR_NO_ERROR;
    }

    private int addAttendee(String attendeeValueStr)
    {
        // Same as the two-argument form without a display name.
        return addAttendee(attendeeValueStr, null);
    }

    private int addAttendee(String attendeeValueStr, String attendeeDisplayName)
    {
        // Resolves one invitee. The value is trimmed, so "  " counts as blank. A plain email
        // address gets "mailto:" when it is not already a valid mailto address, and the value is
        // tried as a calendar in its virtual-domain form. With no calendar, a mailto value becomes
        // an external email invitee and anything else is invalid. A found calendar needs the user
        // to own it or hold the schedule right.
        String attendeeValue = (null == attendeeValueStr) ? null : attendeeValueStr.trim(); 

        if (null == attendeeValue || attendeeValue.equals(""))
        {
            _log.severe("attendeeValue is null or blank: Couldn't add attendee");
            return ERROR_NULL_OR_BLANK_INVITEE;
        }

        OrderedMap map = getAttendeesMap();
        if (null == map)
        {
            map = new OrderedMap();
            setAttendeesMap(map);
        }

        boolean simpleEmail = UWCUtils.isValidEmailAddress(attendeeValue);
        boolean sybthesiedMailTo = UWCUtils.isValidMailToAddress(attendeeValue);

        if (simpleEmail && false == sybthesiedMailTo)
        {
            attendeeValue = "mailto:" + attendeeValue;
            sybthesiedMailTo = UWCUtils.isValidMailToAddress(attendeeValue);
        }

        // check whether this attendeeValue can be converted to a valid SOCS supported id..
        // if it fails then check whether we have a synthesied mailto or simple email..
        UWCCalendar uwcCal = UWCUtils.getUWCCalendar(_reqCtx,
                    UWCUtils.convertToVirtualDomainForm(_reqCtx, attendeeValue), true);
        // The label uses the display name when one is given. The entry's names drop a leading
        // "mailto:" in any case, so "MAILTO:x" shows as "x".
        if (null == uwcCal && sybthesiedMailTo)
        {
            String choiceStr = UWCUtils.getCalendarNameToDisplay(attendeeValue, null, 40, 20);
            if (null != attendeeDisplayName)
                choiceStr = UWCUtils.getCalendarNameToDisplay(attendeeValue, attendeeDisplayName, 40, 20);
            String disxxx = attendeeValue;
            if (null != attendeeDisplayName) disxxx = attendeeDisplayName;
            if (null != disxxx && disxxx.toLowerCase().startsWith("mailto:".toLowerCase()))
                disxxx = disxxx.substring("mailto:".length(),
                                disxxx.length());
            AttendeeData aData = new AttendeeData(choiceStr,
                                        attendeeValue, disxxx, disxxx, true); 
            map.put(aData.value, aData);
            // Success clears the Attendee text field in the model.
            _eventsModel.setValue("Attendee", null);
            return ERROR_NO_ERROR;
        }

        if (null == uwcCal)
        {
            _log.severe("Invalid attendeeValue: Couldn't add attendee");
            return ERROR_INVALID_INVITEE;
        }

        // get the ICalendar
        ICalendar cal = uwcCal.getCalendar();
        if (null == cal)
        {
            _log.severe("Couldn't get ICalendar object: Couldn't add attendee");
            return ERROR_LOAD_CALENDAR_FAILED;
        }

        // Now get the ACL settings
        CalendarACL calACLs = uwcCal.getACL();
        if (null == calACLs)
        {
            _log.severe("Couldn't get CalendarACL's: Couldn't add attendee");
            return ERROR_LOAD_CALENDAR_FAILED;
        }

        String uid = UWCUserHelper.getUID(_reqCtx);
        // The permission and right strings are passed unchanged to checkPermission.
        String perm = "a";
        String right = "s";
        int notAllowed = 0;
        int scheduleAllowed = 0;
        boolean isUserTheOwner = false;

        try
        {
            // An exception from the owner check or the permission check is reported as a calendar
            // load failure, not as a missing right.
            isUserTheOwner = cal.isUserTheOwner(uid);
        }
        catch (Exception e)
        {
            if (_log.isLoggable(Level.SEVERE))
                _log.severe("isUserTheOwner failed: " + e + ": Couldn't add attendee");
            return ERROR_LOAD_CALENDAR_FAILED;
        }

        boolean scheduleRight;
        try
        {
            scheduleRight = calACLs.checkPermission(uid, perm, right);
        }
        catch (UWCException ue)
        {
            if (_log.isLoggable(Level.SEVERE))
                _log.severe("checkPermission for 'schedule' acl failed: " + ue + ": Couldn't add attendee");
            return ERROR_LOAD_CALENDAR_FAILED;
        }
        // Owning the calendar is enough without the schedule right.
        if (false == isUserTheOwner && false == scheduleRight)
        {
            _log.severe("attendee has not given invite permission: Couldn't add attendee");
            return ERROR_INVITE_ACL_NOT_SET;
        }

        // Set the attendee..
        AttendeeData aData = getAttendeeData(cal, (simpleEmail || sybthesiedMailTo));
        // Email-form input made getAttendeeData key the entry by the relative calid, so the key
        // names the calendar rather than the typed address.
        if (null == aData)
        {
            _log.severe("Loading the invitee's calendar failed. Couldn't add attendee");
            return ERROR_LOAD_CALENDAR_FAILED;
        }
        // Keyed by the entry's value, so adding the same calendar twice keeps one entry.
        map.put(aData.value, aData);
        _eventsModel.setValue("Attendee", null);

        // Some how we managed to reach here.. so success..
        return ERROR_NO_ERROR;
    }

    private int removeAttendees(String[] attendeeValues)
    {
        // Removes the selected keys from the attendee map. A null selection gives the
        // blank-invitee code and no map gives the not-exists code; otherwise the selection in the
        // model is cleared and success returned.
        if (null == attendeeValues)
        {
            _log.severe("attendeeValues is null: Couldn't remove attendees");
            return ERROR_NULL_OR_BLANK_INVITEE;
        }

        OrderedMap map = getAttendeesMap();
        if (null == map)
        {
            _log.severe("attendeesMap is null: Couldn't remove attendees");
            return ERROR_INVITEES_DO_NOT_EXISTS;
        }

        for (int i=0; i<attendeeValues.length; i++)
        {
           AttendeeData aData = (AttendeeData)map.remove(attendeeValues[i]);
        }
        _eventsModel.setValue(CHILD_ATTENDEE_LIST, null);
        return ERROR_NO_ERROR;
    }

    public void exportPageSessionValues()
    {
        // Called before every forwardTo: the attendee map and fresh marker are written back under
        // their keys, and each pane saves its own state.
        OrderedMap map = getAttendeesMap();
        if (null != map) setPageSessionAttribute(ATTENDEES_MAP_KEY, map);

        ArrayList aList = (ArrayList)getPageSessionAttribute(IS_THIS_A_FRESH_PAGE_REQUEST);
        if (null != aList) setPageSessionAttribute(IS_THIS_A_FRESH_PAGE_REQUEST, aList);

        ArrayList eList = (ArrayList)getPageSessionAttribute(EDIT_EVENT_VIEW_KEY);
        if (null == eList) setPageSessionAttribute(EDIT_EVENT_VIEW_KEY, eList);

        RecurrencePaneView recurrencePane =
            (RecurrencePaneView)getChild(CHILD_RECURRENCE_PANE);
        if (null != recurrencePane) recurrencePane.exportPageSessionRecurrence();

        RemindersPaneView remindersPane =
            (RemindersPaneView)getChild(CHILD_REMINDERS_PANE);
        if (null != remindersPane) remindersPane.exportPageSessionReminder();
    }

    public void deletePageSessionValues()
    {
        // Called after forwardTo has rendered: removes the attendee map, both markers and the
        // panes' saved state from this bean's page session.
        removePageSessionAttribute(ATTENDEES_MAP_KEY);
        removePageSessionAttribute(IS_THIS_A_FRESH_PAGE_REQUEST);
        removePageSessionAttribute(EDIT_EVENT_VIEW_KEY);

        RecurrencePaneView recurrencePane =
            (RecurrencePaneView)getChild(CHILD_RECURRENCE_PANE);
        if (null != recurrencePane) recurrencePane.deletePageSessionRecurrence();

        RemindersPaneView remindersPane =
            (RemindersPaneView)getChild(CHILD_REMINDERS_PANE);
        if (null != remindersPane) remindersPane.deletePageSessionReminder();
    }

    /**
     * A missing class becomes a NoClassDefFoundError, an Error, so it escapes registerChildren and
     * the constructor instead of a null class being registered.
     */
    static Class loadClass(String className) {
       try {
           return Class.forName(className);
       } catch (ClassNotFoundException ex) {
          throw new NoClassDefFoundError(ex.getMessage());
      }
    }
}
