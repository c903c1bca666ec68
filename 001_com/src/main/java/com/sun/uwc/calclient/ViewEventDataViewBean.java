/*
 * Shows one calendar event on a page, and saves the viewer's attendee status and reminders or
 * deletes the event. The framework calls createChild and beginDisplay, and each of them runs
 * initialize first if it has not run yet; initialize fetches the shared request context, events
 * model and user preferences. beginDisplay loads the event named by request parameters or model
 * values, sorts its attendees into four lists and fills the unbound display fields. It also sets
 * the mail flags that the display hooks read later. handleSaveRequest picks update or delete from
 * submitType, then either forwards to a closing page or redisplays this page with page-session
 * values around the forward.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.util.HtmlUtil;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.JspDisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.meltatra.jato.view.html.Button;
import com.meltatra.jato.view.html.CheckBox;
import com.meltatra.jato.view.html.HiddenField;
import com.meltatra.jato.view.html.StaticTextField;
import com.meltatra.jato.view.html.TextField;
import com.sun.comclient.calendar.Attendee;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.RecurrencePattern;
import com.sun.comclient.calendar.VAlarm;
import com.sun.comclient.calendar.VEvent;
import com.sun.uwc.calclient.model.EventsModel;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCErrorPageletView;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.model.UWCModelControlException;
import com.sun.uwc.common.model.UserPreferencesModel;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;


/**
 * Presentation class for viewEvent Display.
 *
 */
public class ViewEventDataViewBean extends ViewBeanBase {

    /**
     * Page name given to the base view bean; the URL below is the JSP that renders the page unless
     * another display URL is set.
     */
    public static final String PAGE_NAME = "ViewEventData";
    public static final String DEFAULT_DISPLAY_URL = "/uwc/calclient/viewEventData.jsp";
    /**
     * Child names
     */
    public static final String CHILD_TITLE = "summary";
    /**
     * Unbound field; beginDisplay fills it with the event title after escapeData and then
     * HtmlUtil.escape have run over it.
     */
    public static final String CHILD_ESCAPED_SUMMARY = "EscapedEventSummary";
    public static final String CHILD_ORGANIZER = "organizer";
    public static final String CHILD_DISPLAY_START_DATE = "displaystartdate";
    public static final String CHILD_DISPLAY_END_DATE = "displayenddate";
    public static final String CHILD_DISPLAY_START_TIME = "displaystarttime";
    public static final String CHILD_DISPLAY_END_TIME = "displayendtime";
    public static final String CHILD_CATEGORY = "category";
    public static final String CHILD_PRIVACY = "privacy";
    public static final String CHILD_LOCATION = "location";
    public static final String CHILD_DESCRIPTION = "description";
    public static final String CHILD_RECURRENCE = "recurrence";
    public static final String CHILD_REMINDER = "reminder";
    public static final String CHILD_COMMENTS = "comments";
    /**
     * These four count fields are bound to the model fields AcceptCount, DeclineCount,
     * UndecidedCount and NoResponseCount.
     */
    public static final String CHILD_ACCEPTED_ATTENDEES_COUNT = "acceptedattendeecount";
    public static final String CHILD_DECLINED_ATTENDEES_COUNT = "declinedattendeecount";
    public static final String CHILD_TENTATIVE_ATTENDEES_COUNT = "undecidedattendeecount";
    public static final String CHILD_NEEDSACTION_ATTENDEES_COUNT = "noresponseattendeecount";
    /**
     * The same tile view class is used for each of the four participant statuses; only the child
     * name differs.
     */
    public static final String CHILD_ACCEPTED_ATTENDEE_TILE_VIEW = "acceptedattendeetileview";
    public static final String CHILD_DECLINED_ATTENDEE_TILE_VIEW = "declinedattendeetileview";
    public static final String CHILD_TENTATIVE_ATTENDEE_TILE_VIEW = "undecidedattendeetileview";
    public static final String CHILD_NEEDSACTION_ATTENDEE_TILE_VIEW = "noresponseattendeetileview";
    /**
     * Hidden fields carry model values such as calid, eventUid and eventRid in the form, so a
     * submit can send them back with the request.
     */
    public static final String CHILD_TIME_ZONE = "TimeZone";
    public static final String CHILD_CALID = "CalID";
    public static final String CHILD_EVENT_UID = "EventUID";
    public static final String CHILD_EVENT_RID = "EventRID";
    public static final String CHILD_EVENT_ORGANIZER = "EventOrganizer";
    public static final String CHILD_ORGANIZER_EMAIL = "OrgEmail";
    /**
     * Unbound copy of OrgEmail; beginDisplay sets it only when the model's OrgEmail is not null.
     */
    public static final String CHILD_ESCAPED_ORG_EMAIL = "EscapedOrginerEmail";
    /**
     * Filled only when beginDisplay picks webmail for the RSVP reply.
     */
    public static final String CHILD_MAIL_COMPOSE_URL = "ComposeURL";
    public static final String CHILD_EVENT_START_DATE_TIME = "EventStartDateTime";
    public static final String CHILD_ATTENDEE_VALUE = "AttendeeValue";
    public static final String CHILD_ATTENDEE_COMMON_NAME = "AttendeeCommonName";
    /**
     * The three status fields each hold "checked" or an empty string; beginDisplay sets them from
     * the model's AttendeeStatus.
     */
    public static final String CHILD_ACCEPT_STATUS_CHECK = "AcceptStatusCheck";
    public static final String CHILD_MAYBE_STATUS_CHECK = "MaybeStatusCheck";
    public static final String CHILD_DECLINE_STATUS_CHECK = "DeclineStatusCheck";
    public static final String CHILD_ATTENDEE_COMMENT = "AttendeeComment";
    public static final String CHILD_SEND_RSVP = "SendRsvp";
    public static final String CHILD_REMINDERS_PANE = "RemindersPane";
    public static final String CHILD_ERROR_PLUGIN = "errorPlugin";
    /**
     * The single submit button; handleSaveRequest serves both save and delete, chosen by the
     * submitType parameter.
     */
    public static final String CHILD_SAVE = "Save";
    //Logger:
    public static Logger _log = UWCLogger.getLogger("uwc.calclient.view");
    /**
     * Fetched in initialize and null until then, or if the lookup returns nothing. Bound children
     * read from it, and update and delete run through it.
     */
    private EventsModel eventsModel = null;
    /**
     * Null until initialize runs; createChild and beginDisplay treat a null value as the sign that
     * initialize still has to run.
     */
    private RequestContext reqCtx = null;
    private static final String CLASSNAME = "ViewEventDataViewBean";
    /**
     * Page-session key; exportPageSessionValues reads it and deletePageSessionValues removes it.
     */
    private static final transient String IS_THIS_A_FRESH_PAGE_REQUEST = "ViewEventDataViewBean:IsThisAFreshPageRequest";
    /**
     * UPDATE_KEY and EDIT_KEY keep the update and edit request parameters in the page session, so
     * the display hooks still find them on a later request that lacks the parameter.
     */
    private static final transient String UPDATE_KEY = "ViewEventDataViewBean:updateKey";
    private static final transient String EDIT_KEY = "ViewEventDataViewBean:editKey";
    /**
     * Used both as the request parameter name in updateTheEvent and as the model field name read
     * in beginDisplay.
     */
    private static final transient String ATTENDEE_STATUS_KEY = "AttendeeStatus";
    /**
     * Request values for AttendeeStatus, matched ignoring case and mapped to ACCEPTED, TENTATIVE
     * and DECLINED.
     */
    private static final transient String ACCEPT_STATUS_KEY = "Accept";
    private static final transient String MAYBE_STATUS_KEY = "Maybe";
    private static final transient String DECLINE_STATUS_KEY = "Decline";
    /**
     * Negative return codes, distinct from the 0 that updateTheEvent and deleteTheEvent return on
     * success; handleSaveRequest branches on them.
     */
    public static final transient int ERROR_UPDATE_EVENT_FAILED = -6551;
    public static final transient int ERROR_DELETE_EVENT_FAILED = -6552;
    /**
     * Returned by updateTheEvent after it has already forwarded to this page with a reminder
     * error.
     */
    private static final transient int ERROR_IN_REMAINDERS_PANE = -6553;
    /**
     * Mail handler from the user preferences; initialize sets "desktop" when there is none, and
     * only "uc" makes webmail possible.
     */
    private transient String _mailHandler = null;
    /**
     * "24" selects the 24-hour time patterns in beginDisplay; any other value, null included,
     * selects the 12-hour ones.
     */
    private transient String _timeFormat = null;
    /**
     * Both flags start false and are set only in beginDisplay's RSVP branch, which leaves exactly
     * one of them true.
     */
    private transient boolean _useWebmail = false;
    private transient boolean _useDesktopMail = false;
    /**
     * Initial value passed to the model-bound text fields created in createChild.
     */
    private String tempFieldValue = "";
    /**
     * Set true by sortAttendees when the event has at least one attendee;
     * beginHasAttendeeContentDisplay returns it.
     */
    private boolean hasAttendee = false;
    /**
     * The four lists are created empty in initialize and filled by sortAttendees according to each
     * attendee's participant status.
     */
    private ArrayList acceptedAttendees = null;
    private ArrayList tentativeAttendees = null;
    private ArrayList declinedAttendees = null;
    private ArrayList noresponseAttendees = null;
    /**
     * Set by forwardToSelf for "uwcerror". While it is set on this instance, a load failure in
     * beginDisplay returns quietly instead of going to the error view.
     */
    private boolean _selfForwardWithError = false;
    /**
     * Decimal character references that escapeData writes in place of double quote, apostrophe,
     * backslash and hyphen.
     */
    public static final String DOUBLE_QUOT = "&#34;";
    public static final String SINGLE_QUOT = "&#39;";
    public static final String SLASH_ENCODING = "&#92;";
    public static final String HYPHEN_ENCODING = "&#45;";

    /**
     * Registers every child name up front, so the base class can build each one on demand through
     * createChild.
     */
    public ViewEventDataViewBean() {
        super(PAGE_NAME);
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        registerChildren();
    }

    /**
     *Register children of view bean
     */
    protected void registerChildren() {
        // Each name registered here needs a branch in createChild, which returns null for names it
        // does not know.
        registerChild(CHILD_TITLE, StaticTextField.class);
        registerChild(CHILD_ESCAPED_SUMMARY, StaticTextField.class);
        registerChild(CHILD_DISPLAY_START_DATE, StaticTextField.class);
        registerChild(CHILD_DISPLAY_END_DATE, StaticTextField.class);
        registerChild(CHILD_DISPLAY_START_TIME, StaticTextField.class);
        registerChild(CHILD_DISPLAY_END_TIME, StaticTextField.class);
        registerChild(CHILD_LOCATION, StaticTextField.class);
        registerChild(CHILD_ORGANIZER, StaticTextField.class);
        registerChild(CHILD_DESCRIPTION, StaticTextField.class);
        registerChild(CHILD_CATEGORY, StaticTextField.class);
        registerChild(CHILD_PRIVACY, StaticTextField.class);
        registerChild(CHILD_RECURRENCE, StaticTextField.class);
        registerChild(CHILD_REMINDER, StaticTextField.class);
        registerChild(CHILD_COMMENTS, StaticTextField.class);
        registerChild(CHILD_ACCEPTED_ATTENDEES_COUNT, StaticTextField.class);
        registerChild(CHILD_DECLINED_ATTENDEES_COUNT, StaticTextField.class);
        registerChild(CHILD_TENTATIVE_ATTENDEES_COUNT, StaticTextField.class);
        registerChild(CHILD_NEEDSACTION_ATTENDEES_COUNT, StaticTextField.class);
        registerChild(CHILD_ACCEPTED_ATTENDEE_TILE_VIEW, ViewEventAttendeeTileView.class);
        registerChild(CHILD_DECLINED_ATTENDEE_TILE_VIEW, ViewEventAttendeeTileView.class);
        registerChild(CHILD_TENTATIVE_ATTENDEE_TILE_VIEW, ViewEventAttendeeTileView.class);
        registerChild(CHILD_NEEDSACTION_ATTENDEE_TILE_VIEW, ViewEventAttendeeTileView.class);
        registerChild(CHILD_TIME_ZONE, HiddenField.class);
        registerChild(CHILD_CALID, HiddenField.class);
        registerChild(CHILD_EVENT_UID, HiddenField.class);
        registerChild(CHILD_EVENT_RID, HiddenField.class);
        registerChild(CHILD_EVENT_ORGANIZER, HiddenField.class);
        registerChild(CHILD_ORGANIZER_EMAIL, StaticTextField.class);
        registerChild(CHILD_ESCAPED_ORG_EMAIL, StaticTextField.class);
        registerChild(CHILD_MAIL_COMPOSE_URL, StaticTextField.class);
        registerChild(CHILD_EVENT_START_DATE_TIME, HiddenField.class);
        registerChild(CHILD_ATTENDEE_VALUE, HiddenField.class);
        registerChild(CHILD_ATTENDEE_COMMON_NAME, HiddenField.class);
        registerChild(CHILD_ACCEPT_STATUS_CHECK, StaticTextField.class);
        registerChild(CHILD_MAYBE_STATUS_CHECK, StaticTextField.class);
        registerChild(CHILD_DECLINE_STATUS_CHECK, StaticTextField.class);
        registerChild(CHILD_ATTENDEE_COMMENT, TextField.class);
        registerChild(CHILD_SEND_RSVP, CheckBox.class);
        registerChild(CHILD_ERROR_PLUGIN, UWCErrorPageletView.class);
        registerChild(CHILD_REMINDERS_PANE, RemindersPaneView.class);
        registerChild(CHILD_SAVE, Button.class);
    }

    /**
     *Create the children
     */
    protected View createChild(String name) {

        // Children can be created before beginDisplay runs, and the bound ones need eventsModel,
        // so initialization is triggered here as well.
        if (null == reqCtx) {
            //we don't have it yet....

            initialize();
        }


        //TITLE
        if (name.equals(CHILD_TITLE)) {

            // Bound to the model field Title, so the shown value comes from eventsModel;
            // tempFieldValue only supplies the initial empty value.
            return new TextField(this, eventsModel, CHILD_TITLE, "Title", tempFieldValue);

        } else if (name.equals(CHILD_ESCAPED_SUMMARY)) {

            // Starts empty; beginDisplay sets it only when the model's Title is not null.
            return new StaticTextField(this, CHILD_ESCAPED_SUMMARY, null);

            //DATE
        } else if (name.equals(CHILD_DISPLAY_START_DATE)) {

            //use event field we cannot set value in eventsModel because the value is coming from different pattern of the location
            return new TextField(this, CHILD_DISPLAY_START_DATE, null);


        } else if (name.equals(CHILD_DISPLAY_END_DATE)) {

            //use event field we cannot set value in eventsModel because the value is coming from different pattern of the location
            return new TextField(this, CHILD_DISPLAY_END_DATE, null);


            //TIME
        } else if (name.equals(CHILD_DISPLAY_START_TIME)) {

            //use event field we cannot set value in eventsModel because the value is coming from different pattern of the location
            return new TextField(this, CHILD_DISPLAY_START_TIME, null);


        } else if (name.equals(CHILD_DISPLAY_END_TIME)) {

            //use event field we cannot set value in eventsModel because the value is coming from different pattern of the location
            return new TextField(this, CHILD_DISPLAY_END_TIME, null);


            //LOCATION
        } else if (name.equals(CHILD_LOCATION)) {

            // Location, Organizer and Description are bound to model fields of those names, in the
            // same way as Title.
            return new TextField(this, eventsModel, CHILD_LOCATION, "Location", tempFieldValue);

            //ORGANIZER
        } else if (name.equals(CHILD_ORGANIZER)) {

            return new TextField(this, eventsModel, CHILD_ORGANIZER, "Organizer", tempFieldValue);

            //DESC
        } else if (name.equals(CHILD_DESCRIPTION)) {

            return new TextField(this, eventsModel, CHILD_DESCRIPTION, "Description", tempFieldValue);


            //CATEGORY
        } else if (name.equals(CHILD_CATEGORY)) {

            // Unbound; beginDisplay replaces the value with a localized label built from the
            // model's Category.
            return new TextField(this, CHILD_CATEGORY, tempFieldValue);



            //PRIVACY
        } else if (name.equals(CHILD_PRIVACY)) {

            // Unbound; beginDisplay replaces the value with a localized label built from the
            // model's Privacy.
            return new TextField(this, CHILD_PRIVACY, tempFieldValue);


            //RECURRENCE
        } else if (name.equals(CHILD_RECURRENCE)) {

            // Filled in beginDisplay from getRecurrenceValue.
            return new TextField(this, CHILD_RECURRENCE, null);



            //REMINDER
        } else if (name.equals(CHILD_REMINDER)) {

            // Filled in beginDisplay from getReminderValue.
            return new TextField(this, CHILD_REMINDER, null);

            //COMMENTS
        } else if (name.equals(CHILD_COMMENTS)) {

            // Bound to the model field Comment.
            return new TextField(this, eventsModel, CHILD_COMMENTS, "Comment", tempFieldValue);

            //ACCEPTED ATTENDEES COUNT
        } else if (name.equals(CHILD_ACCEPTED_ATTENDEES_COUNT)) {

            return new TextField(this, eventsModel,
                    CHILD_ACCEPTED_ATTENDEES_COUNT, "AcceptCount", tempFieldValue);

            //DECLINED ATTENDEES COUNT
        } else if (name.equals(CHILD_DECLINED_ATTENDEES_COUNT)) {

            return new TextField(this, eventsModel,
                    CHILD_DECLINED_ATTENDEES_COUNT, "DeclineCount", tempFieldValue);

            //TENTATIVE ATTENDEES COUNT
        } else if (name.equals(CHILD_TENTATIVE_ATTENDEES_COUNT)) {

            return new TextField(this, eventsModel,
                    CHILD_TENTATIVE_ATTENDEES_COUNT, "UndecidedCount", tempFieldValue);

            //PENDING ATTENDEES COUNT
        } else if (name.equals(CHILD_NEEDSACTION_ATTENDEES_COUNT)) {

            return new TextField(this, eventsModel,
                    CHILD_NEEDSACTION_ATTENDEES_COUNT, "NoResponseCount", tempFieldValue);

            //ACCEPTED ATTENDEES
        } else if (name.equals(CHILD_ACCEPTED_ATTENDEE_TILE_VIEW)) {

            // Four tile views of one class; they differ only by the child name each one is given.
            return new ViewEventAttendeeTileView(this, name);

            //DECLINED ATTENDEES
        } else if (name.equals(CHILD_DECLINED_ATTENDEE_TILE_VIEW)) {

            return new ViewEventAttendeeTileView(this, name);

            //TENTATIVE ATTENDEES
        } else if (name.equals(CHILD_TENTATIVE_ATTENDEE_TILE_VIEW)) {

            return new ViewEventAttendeeTileView(this, name);

            //NEEDSACTION ATTENDEES
        } else if (name.equals(CHILD_NEEDSACTION_ATTENDEE_TILE_VIEW)) {

            return new ViewEventAttendeeTileView(this, name);

            //TIME ZONE
        } else if (name.equals(CHILD_TIME_ZONE)) {

            return new HiddenField(this, eventsModel,
                    CHILD_TIME_ZONE, "TimeZone", null);

            //CALID
        } else if (name.equals(CHILD_CALID)) {

            return new HiddenField(this, eventsModel,
                    CHILD_CALID, "calid", null);

            //EVENT UID
        } else if (name.equals(CHILD_EVENT_UID)) {

            return new HiddenField(this, eventsModel,
                    CHILD_EVENT_UID, "eventUid", null);

            //EVENT RID
        } else if (name.equals(CHILD_EVENT_RID)) {

            return new HiddenField(this, eventsModel,
                    CHILD_EVENT_RID, "eventRid", null);

            //ORGANIZER
        } else if (name.equals(CHILD_EVENT_ORGANIZER)) {

            // Bound to the same model field, Organizer, as the visible organizer field, so the
            // organizer also comes back in the form.
            return new HiddenField(this, eventsModel,
                    CHILD_EVENT_ORGANIZER, "Organizer", null);

            //ORGANIZER EMAIL
        } else if (name.equals(CHILD_ORGANIZER_EMAIL)) {

            return new StaticTextField(this, eventsModel,
                    CHILD_ORGANIZER_EMAIL, "OrgEmail", null);

            //ORGANIZER EMAIL ENCODED
        } else if (name.equals(CHILD_ESCAPED_ORG_EMAIL)) {

            return new StaticTextField(this, CHILD_ESCAPED_ORG_EMAIL, null);

            //MAIL COMPOSE URL
        } else if (name.equals(CHILD_MAIL_COMPOSE_URL)) {

            return new StaticTextField(this, CHILD_MAIL_COMPOSE_URL, null);


            //EVENT DATE TIME
        } else if (name.equals(CHILD_EVENT_START_DATE_TIME)) {

            // Bound to the model field ISO8601StartDateTime.
            return new HiddenField(this, eventsModel,
                    CHILD_EVENT_START_DATE_TIME, "ISO8601StartDateTime", null);



            //ATTENDEE VALUE
        } else if (name.equals(CHILD_ATTENDEE_VALUE)) {

            return new HiddenField(this, eventsModel,
                    CHILD_ATTENDEE_VALUE, "AttendeeValue", null);

            //ATTENDEE COMON NAME
        } else if (name.equals(CHILD_ATTENDEE_COMMON_NAME)) {

            return new HiddenField(this, eventsModel,
                    CHILD_ATTENDEE_COMMON_NAME, "AttendeeCommonName", null);

            //ACCEPT STATUS
        } else if (name.equals(CHILD_ACCEPT_STATUS_CHECK)) {

            // Starts as an empty string; beginDisplay may set it to "checked".
            return new StaticTextField(this, name, "");

            //MAYBE STATUS
        } else if (name.equals(CHILD_MAYBE_STATUS_CHECK)) {

            return new StaticTextField(this, name, "");

            //DECLINE STATUS
        } else if (name.equals(CHILD_DECLINE_STATUS_CHECK)) {

            return new StaticTextField(this, name, "");

            //ATTENDEE COMMENT
        } else if (name.equals(CHILD_ATTENDEE_COMMENT)) {

            // Bound to the model field AttendeeComment; the literal child name equals
            // CHILD_ATTENDEE_COMMENT.
            return new TextField(this, eventsModel,
                    "AttendeeComment", "AttendeeComment", null);

            //SEND RSVP
        } else if (name.equals(CHILD_SEND_RSVP)) {

            // Bound to the model field SendRSVP; "true" when checked, "false" when not, and
            // checked at first.
            return new CheckBox(this, eventsModel,
                    CHILD_SEND_RSVP, "SendRSVP", "true", "false", true, null);

            //REMINDERS PANE
        } else if (name.equals(CHILD_REMINDERS_PANE)) {

            // beginDisplay configures this pane from the event's alarm, and updateTheEvent reads
            // the edited reminder back from it.
            return new RemindersPaneView(this, name);

            //ERROR
        } else if (name.equals(CHILD_ERROR_PLUGIN)) {

            return new UWCErrorPageletView(this, name);

            //SAVE
        } else if (name.equals(CHILD_SAVE)) {

            // Button whose name and label are both "Save".
            return new Button(this, CHILD_SAVE, CHILD_SAVE);

        }

        // Names with no branch above get no child.
        return null;
    }

    /**
     *Handles displaying page
     */
    public void beginDisplay(DisplayEvent event)
    throws ModelControlException {
        // Runs for each display. Unless an error view is chosen along the way, it loads the event
        // and fills every unbound field before the JSP renders them.
        _log.entering(CLASSNAME, "beginDisplay");
        //do basic page setup
        super.beginDisplay(event);

        // Child creation may already have run initialize; otherwise it runs here, before
        // eventsModel is used below.
        if (null == reqCtx) {
            //assume no one else has it either....

            initialize();
        }


        //get the request so we can get parameters
        ServletRequest sr = ((JspDisplayEvent) event).getPageContext().getRequest();

        //see if the calling page wants an update to
        //be done
        String update = sr.getParameter("update");

        // Kept in the page session so the update and edit display hooks still see it on requests
        // that lack the parameter.
        if ((null != update)) {

            setPageSessionAttribute(UPDATE_KEY, update);
        }

        //see if the calling page wants to
        //switch to edit mode
        String edit = sr.getParameter("edit");

        if ((null != edit)) {

            setPageSessionAttribute(EDIT_KEY, edit);
        }
        
        //get request parameters and fall back to the model's values
        
        String eventId = sr.getParameter("eventid");
        String calId = sr.getParameter("calid");
        String eventRecurrenceId = sr.getParameter("rid");
        // Request parameters take priority; each missing one falls back to the value the model
        // already holds. The rid may stay null and is passed on as null.
        if (null == eventId) {
           eventId = (String)eventsModel.getValue("eventUid");
        }
        
        if (null == calId) {
           calId = (String)eventsModel.getValue("calid");
        }
        
        if (null == eventRecurrenceId) {
           eventRecurrenceId = (String)eventsModel.getValue("eventRid");
        }        

        // calid is checked first, so when both ids are missing the "cannot determine calendar"
        // error is shown, not the event-load error.
        if (null != calId && !calId.trim().equals("")) {
            if (null != eventId && !eventId.trim().equals("")) {

                // The three ids must be set on the model before retrieve, because the load context
                // loads whatever event they name.
                try {
                    
                     //set caid, uid, and rid for what we want to load
                     eventsModel.setEventUID(eventId);
                     eventsModel.setEventCalid(calId);
                     eventsModel.setEventRID(eventRecurrenceId);
                    
                    //Now, load the event
                    eventsModel.retrieve(
                            new CalendarExecutionModelContext(CalendarExecutionModelContext.LOAD_EVENT_CONTEXT));

                    //Update attendees list
                    sortAttendees();

                } catch (UWCModelControlException me) {

                    // Load failure: the exception is logged and its stack printed before a return
                    // path is chosen.
                    if (_log.isLoggable(Level.SEVERE)) {

                        _log.severe("ERROR: load event context has failed: " + me);
                    }
                    UWCUtils.printStackTrace(me);

                    // forwardToSelf has set this flag when a save failed and this page is being
                    // redisplayed with that error, so the save error is kept instead of switching
                    // to the error view.
                    if (_selfForwardWithError) {

                        _log.finest("ViewEventData: beginDisplay: Returing with selfForwardWithError");
                        return;
                    }
                    UWCApplicationHelper.gotoErrorView(reqCtx, "uwc-calclient-error-load-event-failed",
                            null, true);
                    return;
                }

                //set the status of checkboxes
                StaticTextField stfAcceptCheck = (StaticTextField) getChild(CHILD_ACCEPT_STATUS_CHECK);
                StaticTextField stfMaybeCheck = (StaticTextField) getChild(CHILD_MAYBE_STATUS_CHECK);
                StaticTextField stfDeclineCheck = (StaticTextField) getChild(CHILD_DECLINE_STATUS_CHECK);
                // Maps the model's attendee status to the three check fields. A null status, or
                // any value other than the three matched ignoring case, leaves all three empty.
                String status = (String) eventsModel.getValue(ATTENDEE_STATUS_KEY);

                if (null != status) {
                    if (status.equalsIgnoreCase("ACCEPTED")) {
                        stfAcceptCheck.setValue("checked");
                        stfMaybeCheck.setValue("");
                        stfDeclineCheck.setValue("");

                    } else if (status.equalsIgnoreCase("DECLINED")) {
                        stfAcceptCheck.setValue("");
                        stfMaybeCheck.setValue("");
                        stfDeclineCheck.setValue("checked");
                    } else if (status.equalsIgnoreCase("TENTATIVE")) {
                        stfAcceptCheck.setValue("");
                        stfMaybeCheck.setValue("checked");
                        stfDeclineCheck.setValue("");
                    }
                }

                //set the reminders for pane
                VAlarm remindersObj = eventsModel.getAlarm();
                // The pane gets the event's alarm in edit mode, not new mode, with "event" as its
                // parent type.
                RemindersPaneView remPane = (RemindersPaneView) getChild(CHILD_REMINDERS_PANE);

                remPane.setParentType("event");
                remPane.setReminderObj(remindersObj);

                //Use the event's start time as the reminders pane context date
                VEvent event1 = null;
                remPane.setNewMode(false);
                // The event's start time becomes the pane's context date; any exception is ignored
                // and leaves the context date unset.
                try {
                    event1 = eventsModel.getCurrentEvent();
                    if (null != event1) {
                        remPane.setContextDate(event1.getStartTime());
                    }
                } catch (Exception exce) {
                }

                //set recurrence value
                TextField recurrenceField = (TextField) getChild(CHILD_RECURRENCE);
                // Recurrence and reminder text are computed from the model, not bound to it, so
                // they are set here after the load.
                recurrenceField.setValue(getRecurrenceValue());

                //set reminder value
                TextField reminderField = (TextField) getChild(CHILD_REMINDER);
                reminderField.setValue(getReminderValue());

                // -- dates
                VEvent modelEvent = eventsModel.getCurrentEvent();

                // With no current event the date and time fields keep no value.
                if (null != modelEvent) {
                    DateTime sDt = null;
                    DateTime eDt = null;
                    // Start and end are fetched separately, so a failure on one still leaves the
                    // other usable.
                    try {
                         sDt = modelEvent.getStartTime();
                    } catch(Exception e) {
                        // on an internal error leave the start time unset
                        sDt = null;
                    }
                    try {
                         eDt = modelEvent.getEndTime();
                    } catch(Exception e) {
                        // on an internal error leave the end time unset
                        eDt = null;
                    }
                    // For all-day events show the end date as the last second
                    // of the previous day rather than next day 00:00:00.

                    if (eventsModel.getValue("IsAllDay").equals("true") &&
                        null != sDt && null != eDt)
                    {
                        // reset the start date to 0:0:0 hours
                        sDt.setTime(0,0,0);
                        sDt.set(Calendar.MILLISECOND, 0);
                        // adjust the endDate to be 0:0:0 hours.
                        eDt.setTime(0,0,0);
                        eDt.set(Calendar.MILLISECOND, 0);
                        // Both times are now midnight. Example: an all-day event from day D 00:00
                        // to day D+1 00:00 becomes D 00:00 to D 23:59:59, so both dates show day
                        // D. When the end does not come after the start, no second is taken off,
                        // which keeps the end from moving before the start.
                        if (sDt.before(eDt)) // still have not subtracted
                            eDt.add(Calendar.SECOND, -1);
                    }

                    String startTime = null;
                    String endTime = null;

                    // A 24-hour preference selects the 24-hour patterns; any other value selects
                    // the 12-hour ones. For all-day events getDisplayableTime returns the all-day
                    // label whichever pattern is given.
                    if ("24".equals(_timeFormat)) {
                        startTime = getDisplayableTime(sDt, "uwc-calclient-ViewEvent-view-24hr-EventStartTimePattern");
                        endTime = getDisplayableTime(eDt, "uwc-calclient-ViewEvent-view-24hr-EventEndTimePattern");
                    } else {
                        startTime = getDisplayableTime(sDt,"uwc-calclient-ViewEvent-view-12hr-EventStartTimePattern");
                        endTime = getDisplayableTime(eDt,"uwc-calclient-ViewEvent-view-12hr-EventEndTimePattern");
                    }
                    // Dates are formatted through the locale pattern resources named here.
                    String eventStartDate = UWCUtils.getLocaleDatePerPattern(reqCtx, sDt, "uwc-calclient-ViewEvent-view-EventStartDatePattern",
                            0);
                    String eventEndDate = UWCUtils.getLocaleDatePerPattern(reqCtx, eDt, "uwc-calclient-ViewEvent-view-EventEndDatePattern",
                            0);

                    // These four fields were created without a model, so the values built above
                    // are what the page shows.
                    setDisplayFieldValue(CHILD_DISPLAY_START_DATE, eventStartDate);
                    setDisplayFieldValue(CHILD_DISPLAY_END_DATE, eventEndDate);
                    setDisplayFieldValue(CHILD_DISPLAY_START_TIME, startTime);
                    setDisplayFieldValue(CHILD_DISPLAY_END_TIME, endTime);
                }

                //see of the user is not the organizer and this is supposed to send
                //rsvp
                String calIdTheOrganizer =
                        (String) eventsModel.getValue("IsCalIdTheOrganizer");
                String sendRsvp = (String) eventsModel.getValue("SendRSVP");
                // RSVP case: the user's calendar is not the organizer and SendRSVP is "true", both
                // compared ignoring case. Only then is one of the two mail flags set.
                if (false == "true".equalsIgnoreCase(calIdTheOrganizer) &&
                        "true".equalsIgnoreCase(sendRsvp)) {

                    //this is invitation that we are taking action on -- RSVP
                    //see if we should do so using web mail
                    if (UWCUserHelper.isMailEnabled(reqCtx) && "uc".equalsIgnoreCase(_mailHandler)) {

                        // The fixed popupLevel argument is appended to the compose URL before it
                        // is trimmed and checked.
                        String mailComposeUrl = UWCApplicationHelper.getMailComposeURL();
                        mailComposeUrl = new StringBuffer().append(mailComposeUrl).append("&argv=popupLevel=1").toString();
                        if (null != mailComposeUrl) {
                            mailComposeUrl = mailComposeUrl.trim();
                        }

                        // Webmail is chosen only when mail is enabled, the handler is "uc" and the
                        // compose URL is not blank.
                        if (null != mailComposeUrl && false == mailComposeUrl.equals("")) {
                            //set _useWebmail for later use and set the
                            //url we will use if doing it

                            _useWebmail = true;
                            setDisplayFieldValue(CHILD_MAIL_COMPOSE_URL, mailComposeUrl);
                        }

                    }

                    // In every other RSVP case desktop mail is used, so the two flags never both
                    // end up true.
                    if (false == _useWebmail) {
                        _useDesktopMail = true;
                    }

                }


                // set display fields properly translated
                String privacy = (String) eventsModel.getValue("Privacy");
                String category = (String) eventsModel.getValue("Category");
                // The label key is the prefix plus the raw value, and the raw value is the
                // fallback text. For example, privacy PRIVATE looks up
                // "uwc-calclient-event-classification-PRIVATE" and shows PRIVATE if that key is
                // missing.
                setDisplayFieldValue(CHILD_PRIVACY,
                        UWCUserHelper.getLocalizedStringLabel(reqCtx,
                        "uwc-calclient-event-classification-" + privacy, privacy));
                setDisplayFieldValue(CHILD_CATEGORY,
                        UWCUserHelper.getLocalizedStringLabel(reqCtx,
                        "uwc-calclient-common-" + category, category));
                //set Organize email and encode it
                final String organizerEmail = (String)eventsModel.getValue("OrgEmail");
                final String eventSummary = (String)eventsModel.getValue("Title");
                //check for null
                if ( null != organizerEmail ) {
                    // escapeData runs first and HtmlUtil.escape then runs over its output, so the
                    // character references it produces are escaped too.
                    setDisplayFieldValue(CHILD_ESCAPED_ORG_EMAIL, HtmlUtil.escape(escapeData(organizerEmail)) );
                }
                //check for null
                if ( null != eventSummary ) {
                    setDisplayFieldValue(CHILD_ESCAPED_SUMMARY, HtmlUtil.escape(escapeData(eventSummary)) );
                }
            } else {

                // calid is present but eventid is null or blank, so the page goes to the
                // load-failed error view.
                _log.severe("ERROR: eventid is null or blank");
                UWCApplicationHelper.gotoErrorView(reqCtx,
                        "uwc-calclient-error-load-event-failed", null, true);
                return;

            }

        } else {

            // calid is null or blank, so no calendar can be chosen.
            _log.severe("ERROR: calid is null or blank");
            UWCApplicationHelper.gotoErrorView(reqCtx, "uwc-calclient-error-viewevent-cannot-determine-calendar", null, true);
            return;

        }


        // Reached only on the successful path; each error branch returns earlier.
        _log.exiting(CLASSNAME, "beginDisplay");
    }

    /**
     * Replaces double quote, apostrophe, backslash and hyphen with decimal character references;
     * all other characters are copied unchanged. Example: a-"b" becomes a&#45;&#34;b&#34;. data
     * must not be null; callers check for that first.
     */
    public static String escapeData(String data){
        // One pass over the input: each character is either copied or replaced by a 5-character
        // reference. A replaced character therefore adds 4 characters; a-"b" has 5 characters, 3
        // of them replaced, and gives 17. An empty input gives an empty string.
        NonSyncStringBuffer dataBuff = new NonSyncStringBuffer();
        final int length = data.length();
        for (int i = 0; i < length; i++) {
            switch(data.charAt(i)) {
                case '\"':        /* double quotes */
                    dataBuff.append(DOUBLE_QUOT);
                    break;
                case '\'':        /* single quotes */
                   dataBuff.append(SINGLE_QUOT);
                    break;
                case '\\':        /* backslash */
                    dataBuff.append(SLASH_ENCODING);
                    break;
                case '-' :         /*hyphen */
                    dataBuff.append(HYPHEN_ENCODING);
                    break;
                default:
                    dataBuff.append(data.charAt(i));
                }
       }
       return dataBuff.toString();
    }

    /**
     * Display hook that returns the webmail flag beginDisplay set; the result decides whether the
     * matching content block is shown.
     */
    public boolean beginUseWebmailDisplay(ChildDisplayEvent event) {

        if (_useWebmail) {
            return true;
        }

        return false;
    }

    /**
     * Display hook that returns the desktop-mail flag; it is true only in beginDisplay's RSVP case
     * when webmail was not chosen.
     */
    public boolean beginUseDesktopMailDisplay(ChildDisplayEvent event) {

        if (_useDesktopMail) {
            return true;
        }

        return false;
    }

    /**
     * The request parameter comes first and the page-session copy is the fallback. The
     * Boolean(String) constructor yields true only for "true" ignoring case, so "TRUE" shows the
     * content while "yes" or null hide it.
     */
    public boolean beginUpdateContentDisplay(ChildDisplayEvent event) {

        // see if the calling page wants an update to
        //be done
        String update = getRequestContext().getRequest().getParameter("update");
        if (null == update) {

            update = (String) getPageSessionAttribute(UPDATE_KEY);

        }

        return (new Boolean(update)).booleanValue();
    }

    /**
     * Display hook that is true once sortAttendees found at least one attendee.
     */
    public boolean beginHasAttendeeContentDisplay(ChildDisplayEvent event) {

        return hasAttendee;
    }

    /**
     * Each of update and edit is resolved from the request and then the page session, like
     * beginUpdateContentDisplay. The content shows when either one parses as true.
     */
    public boolean beginEditOrUpdateContentDisplay(ChildDisplayEvent event) {

        // see if the calling page wants an update to
        //be done
        String update = getRequestContext().getRequest().getParameter("update");

        //see if calling page wants to switch to edit mode
        String edit = getRequestContext().getRequest().getParameter("edit");
        if (null == update) {

            update = (String) getPageSessionAttribute(UPDATE_KEY);
        }
        //see if calling page wants to switch to edit mode
        if (null == edit) {

            edit = (String) getPageSessionAttribute(EDIT_KEY);
        }

        boolean isUpdate = (new Boolean(update)).booleanValue();
        boolean isEdit = (new Boolean(edit)).booleanValue();

        return (isUpdate || isEdit);
    }

    /**
     * Handles the Save button for both actions. Save runs updateTheEvent and Delete runs
     * deleteTheEvent, both matched ignoring case. The return code then chooses between an error
     * redisplay, forwarding to the closing page and plain redisplay.
     */
    public void handleSaveRequest(RequestInvocationEvent event) throws ServletException, IOException {
        
        _log.entering(CLASSNAME, "handleSaveRequest()");
        
        String modeValue = event.getRequestContext().getRequest().getParameter("submitType");
        
        // A missing or blank submitType is treated as Save.
        if (null == modeValue || modeValue.trim().equals("")) {
            // Default to save
            modeValue = "Save";
        }
        
        if (modeValue.equalsIgnoreCase("Save")) {
            int retVal =  updateTheEvent(event);
            
            // Update failed: this page is redisplayed with the update error code.
            if (ERROR_UPDATE_EVENT_FAILED == retVal) {
                
                // Error out
                forwardToSelf("uwcerror", null, "uwc-calclient-error-update-event-failed");
                _log.exiting(CLASSNAME, "handleSaveRequest()");
                return;
                
            } else if (ERROR_IN_REMAINDERS_PANE == retVal) {
                
                // updateTheEvent already forwarded to this page with a reminder error, so nothing
                // more is sent here.
                _log.exiting(CLASSNAME, "handleSaveRequest()");
                return;
            
            } else if ( 0 == retVal ) {
                
                //Close the window
                // forward to ReloadAndCloseParentWindow.jsp
                UWCApplicationHelper.forwardToURL(event.getRequestContext(),"/uwc/js/ReloadAndCloseParentWindow.jsp");
                // Success: the request was forwarded to the fixed JSP path above, so handling ends
                // here.
                _log.exiting(CLASSNAME, "handleSaveRequest()");
                return;
            }
            
        } else if (modeValue.equalsIgnoreCase("Delete")) {
            
            int retVal =  deleteTheEvent(event);
            // Delete failed: this page is redisplayed with the delete error code.
            if (ERROR_DELETE_EVENT_FAILED == retVal) {
                
                // Error out
                forwardToSelf("uwcerror", null, "uwc-calclient-error-delete-event-failed");
                _log.exiting(CLASSNAME, "handleSaveRequest()");
                return;
                
            } else if ( 0 == retVal ) {
                
                //Close the window
                // forward to ReloadAndCloseParentWindow.jsp
                UWCApplicationHelper.forwardToURL(event.getRequestContext(),"/uwc/js/ReloadAndCloseParentWindow.jsp");
                _log.exiting(CLASSNAME, "handleSaveRequest()");
                return;
            }

        }
        
        // Every code the two helpers return is handled above, so this point is reached only when
        // submitType is neither Save nor Delete. Values are exported before forwardTo so the
        // redisplayed page can read them, and removed only after the forward.
        exportPageSessionValues();
       
        forwardTo();
        
        deletePageSessionValues();
      
        _log.exiting(CLASSNAME, "handleSaveRequest()");
    }

    
    
    /**
     * Returns 0 on success or ERROR_DELETE_EVENT_FAILED; with no model it fails at once without
     * reading the request.
     */
    private int deleteTheEvent(RequestInvocationEvent event) 
            throws ServletException, IOException {
        
        _log.entering(CLASSNAME, "deleteTheEvent()");
        
        EventsModel  evModel1 = this.eventsModel;
        
        if (null  == evModel1) {
            _log.severe("Couldn't get EventsModel object: Delete event failed");
            _log.exiting(CLASSNAME, "deleteTheEvent()");
            return ERROR_DELETE_EVENT_FAILED;
        }
        

        String recurrenceModifierFromView = event.getRequestContext().getRequest().getParameter("RecurrenceModifier");
        // "ThisAndFutureInstances", ignoring case, applies the action to this and all later
        // instances; anything else, a missing parameter included, affects only this instance.
        if ("ThisAndFutureInstances".equalsIgnoreCase(recurrenceModifierFromView)) {
             evModel1.setRecurrenceModifier("THIS_AND_ALL");
           
        } else {
            evModel1.setRecurrenceModifier("THIS_INSTANCE");
            
        }
        
        try {

            // The delete is carried out through the model's insert, called with the delete
            // context.
            evModel1.insert(
                    new CalendarExecutionModelContext(CalendarExecutionModelContext.DELETE_EVENT_CONTEXT));

        } catch (ModelControlException me) {
            
            if (_log.isLoggable(Level.SEVERE)) {
                _log.severe("Delete event failed: " + me);
            }
            _log.exiting(CLASSNAME, "deleteTheEvent()");
            UWCUtils.printStackTrace(me);
            return ERROR_DELETE_EVENT_FAILED;
        }
        
        _log.exiting(CLASSNAME, "deleteTheEvent()");
        return 0;
   
    }
    
    /**
     * Applies the submitted attendee status and the reminder pane's alarm to the model, then runs
     * the update context. It returns 0 on success, ERROR_IN_REMAINDERS_PANE after it has itself
     * forwarded with an error, or ERROR_UPDATE_EVENT_FAILED.
     */
    private int updateTheEvent(RequestInvocationEvent event)
            throws ServletException, IOException {
        
        _log.entering(CLASSNAME, "updateTheEvent()");
        
        EventsModel  evModel1 = this.eventsModel;

        if (null  == evModel1) {
            _log.severe("Couldn't get EventsModel object: Update event failed");
            _log.exiting(CLASSNAME, "updateTheEvent()");
            return ERROR_UPDATE_EVENT_FAILED;
        }

        java.util.TimeZone timeZone = null;
        // A missing TimeZone leaves timeZone null, and null is what the reminder pane receives.
        // For an unknown id, java.util.TimeZone.getTimeZone returns GMT.
        String timeZoneID = (String) evModel1.getValue("TimeZone");
        
        if (null != timeZoneID) {
            
            timeZone = java.util.TimeZone.getTimeZone(timeZoneID);
        }

        //see if the calling page cares
        String attendeeStatus = event.getRequestContext().getRequest().getParameter(ATTENDEE_STATUS_KEY);

        // Accept, Maybe and Decline, matched ignoring case, map to ACCEPTED, TENTATIVE and
        // DECLINED. Any other value, or none, leaves the model's status unchanged.
        if (null != attendeeStatus) {

            if (attendeeStatus.equalsIgnoreCase(ACCEPT_STATUS_KEY)) {

                evModel1.setValue(ATTENDEE_STATUS_KEY, "ACCEPTED");

            } else if (attendeeStatus.equalsIgnoreCase(MAYBE_STATUS_KEY)) {

                evModel1.setValue(ATTENDEE_STATUS_KEY, "TENTATIVE");
            } else if (attendeeStatus.equalsIgnoreCase(DECLINE_STATUS_KEY)) {

                evModel1.setValue(ATTENDEE_STATUS_KEY, "DECLINED");
            }
        }

        try {

            //Get the RemindersPaneView object and set the values
            RemindersPaneView remindersPaneViewObj = (RemindersPaneView) getChild(CHILD_REMINDERS_PANE);
            
            // The alarm built by the pane replaces the model's alarm before the update runs.
            if(null != remindersPaneViewObj) {
                evModel1.setAlarm(remindersPaneViewObj.getReminderObj(timeZone));
            }

        } catch (UWCException uwce) {

            if (_log.isLoggable(Level.SEVERE)) {

                _log.severe("Update event failed: While setting Alarm: " + uwce);
            }
            
            UWCUtils.printStackTrace(uwce);

            // Each known reason selects its own error code. VALARM_FAILURE and any unlisted reason
            // share the generic valarm-set code.
            if (uwce.getReason() == UWCException.INVALID_RELATIVE_TIME) {
                forwardToSelf("uwcerror", null, "uwc-calclient-error-valarm-invalid-time");
            } else if (uwce.getReason() == UWCException.INVALID_DATE) {
                forwardToSelf("uwcerror", null, "uwc-calclient-error-valarm-invalid-date");
            } else if(uwce.getReason() == UWCException.INVALID_EMAIL_ADDRESS) {
                forwardToSelf("uwcerror", null, "uwc-calclient-error-valarm-invalid-email");
            } else if(uwce.getReason() == UWCException.VALARM_FAILURE) {
                forwardToSelf("uwcerror", null, "uwc-calclient-error-valarm-set");
            } else {
                forwardToSelf("uwcerror", null, "uwc-calclient-error-valarm-set");
            }
            // The error page is already on its way, so handleSaveRequest only returns when it sees
            // this code.
            return ERROR_IN_REMAINDERS_PANE;
        }
        
        String recurrenceModifierFromView = event.getRequestContext().getRequest().getParameter("RecurrenceModifier");
        // Same mapping as in deleteTheEvent: only "ThisAndFutureInstances" widens the update to
        // later instances.
        if ("ThisAndFutureInstances".equalsIgnoreCase(recurrenceModifierFromView)) {
             evModel1.setRecurrenceModifier("THIS_AND_ALL");
           
        } else {
            evModel1.setRecurrenceModifier("THIS_INSTANCE");
            
        }
        
        try {
            
            //Setting AlarmChange true, indicating UpdateEvent event is called to change AlarmFields.
            evModel1.setAlarmChange(true);
             
            // The update, like the delete, goes through insert, here with the update context; the
            // alarm-change flag is set just before it.
            evModel1.insert(
                    new CalendarExecutionModelContext(CalendarExecutionModelContext.UPDATE_EVENT_CONTEXT));
          
        } catch (ModelControlException me) {
            
            if (_log.isLoggable(Level.SEVERE)) {
               _log.severe("Update event failed: While executing update event context: " + me);
            }
            _log.exiting(CLASSNAME, "updateTheEvent()");
            UWCUtils.printStackTrace(me);
            return ERROR_UPDATE_EVENT_FAILED;
        }

        _log.exiting(CLASSNAME, "updateTheEvent()");
        return 0;
    }

    /**
     * Redisplays this page carrying an error type and code in the page session. Every call in this
     * class passes "uwcerror" and a null message key, so only the type and the code are stored.
     */
    private void forwardToSelf(String uwcpageerrortype, String errormsgKey, String errcode) {

        //save the error variables in the page session
        if("uwcerror".equals(uwcpageerrortype)) {
            
            // Read by beginDisplay: while the flag is set, a load failure during the redisplay
            // does not send the user to the error view.
            _selfForwardWithError = true;
        }

        if("uwcerror".equals(uwcpageerrortype) || "uwcwarning".equals(uwcpageerrortype)){

        }
        // Null arguments are skipped, so any earlier page-session value under that key stays in
        // place.
        if (null != uwcpageerrortype) {
            setPageSessionAttribute("uwcpageerrortype", uwcpageerrortype);
        }

        if (null != errcode) {
            setPageSessionAttribute("uwcerrorcode", errcode);
        }

        if (null != errormsgKey) {
            setPageSessionAttribute("uwcerrormsgkey", errormsgKey);
        }

        // The same export, forward, delete order as in handleSaveRequest, so the redisplayed page
        // can read the error values before they are removed.
        exportPageSessionValues();
        forwardTo();
        deletePageSessionValues();
    }

    /**
     * Sorts the model's attendees into the four lists by participant status. The lists are not
     * cleared here; initialize is where they are created empty.
     */
    private void sortAttendees() {

        Attendee attendeeTemp = null;
        int i = 0;
        Attendee[] attendees = eventsModel.getAttendees();

        // With no attendee array hasAttendee is set false. An empty array leaves hasAttendee at
        // whatever value it already had.
        if (attendees == null) {
            hasAttendee = false;
            return;
        } else {
            int attendeesLength = attendees.length;

            // Any attendee sets the flag, even one whose status matches none of the four lists.
            if (attendeesLength > 0) {
                hasAttendee = true;
            }

            // The index is advanced at the bottom of the loop body, so every attendee is visited
            // once.
            for (i = 0; i < attendeesLength;) {

                attendeeTemp = attendees[i];


                // Status strings are compared exactly, case included; an attendee with any other
                // status is put in no list.
                if ("ACCEPTED".equals(attendeeTemp.getParticipantStatus())) {

                    acceptedAttendees.add(attendeeTemp);

                } else if ("DECLINED".equals(attendeeTemp.getParticipantStatus())) {

                    declinedAttendees.add(attendeeTemp);

                } else if ("TENTATIVE".equals(attendeeTemp.getParticipantStatus())) {

                    tentativeAttendees.add(attendeeTemp);

                } else if ("NEEDS-ACTION".equals(attendeeTemp.getParticipantStatus())) {

                    noresponseAttendees.add(attendeeTemp);

                }

                i++;

            }
        }

    }

    /**
     * These getters return the lists themselves, so changes by a caller show up in this bean. Each
     * list is null until initialize has created it.
     */
    public ArrayList getAcceptedAttendees() {

        return acceptedAttendees;
    }

    public ArrayList getDeclinedAttendees() {

        return declinedAttendees;
    }

    public ArrayList getTentativeAttendees() {

        return tentativeAttendees;
    }

    public ArrayList getPendingAttendees() {

        return noresponseAttendees;
    }

    /**
     * Sets up the state that createChild and beginDisplay rely on. When the request context exists
     * it also creates empty attendee lists, replacing any earlier ones.
     */
    public void initialize() {
        
        _log.entering(CLASSNAME, "initialize()");
        
        //get request context and usermodel -- save both

        reqCtx = getRequestContext();

        // Without a request context the method returns before the model, the preferences, the mail
        // handler default and the attendee lists are set.
        if (null == reqCtx) {

            _log.severe("ERROR: RequestContext is null: Couldn't get RequestContext object: " +
                    "Can't proceed further with initializing event data");
            
            return;

        }

        eventsModel = UWCUserHelper.getEventsModel(reqCtx);

        // Only the exact value "true" marks the model as opened from an invitation, and only when
        // a model was found.
        String isFromInvitationEmail = reqCtx.getRequest().getParameter("fromInvitation");
        
        if (isFromInvitationEmail!=null && eventsModel!=null &&  isFromInvitationEmail.equals("true")) {
            eventsModel.setIsFromInvitation(true);
        }
        
          
        // A missing model is only logged; the rest of initialize still runs.
        if (null == eventsModel) {

            _log.severe("ERROR: Couldn't get EventsModel object: " +
                    "Can't proceed further with initializing event data");
        }
        UserPreferencesModel userPrefsModel = UWCUserHelper.getUserPrefModel(reqCtx);

        if (null != userPrefsModel) {

            // Preferences are loaded from the store only when not yet initialized. A UWCException
            // is swallowed, and the getters below then read whatever the model holds.
            try {
                //If the preferences object is not initialize, then
                //get from the store.

                if (false == userPrefsModel.getInitialized()) {

                    userPrefsModel.initializeCommonPreferences();

                }

            } catch (UWCException me) {
                // Not much we can do here so just
                //drop through and keep going
            }

            _mailHandler = userPrefsModel.getDefaultMailHandler();
            _timeFormat = userPrefsModel.getTimeFormat();

        }

        // "desktop" is the default; only "uc" enables webmail, so without a preference the RSVP
        // reply always uses desktop mail.
        if (null == _mailHandler) {

            _mailHandler = "desktop";
        }

        // Fresh lists on every call, so attendees sorted earlier are dropped.
        acceptedAttendees = new ArrayList();
        declinedAttendees = new ArrayList();
        tentativeAttendees = new ArrayList();
        noresponseAttendees = new ArrayList();
        
        _log.exiting(CLASSNAME, "initialize()");

    }

    /**
     * For an all-day event returns the localized all-day label. Otherwise it returns the model's
     * StartTime and EndTime joined by the localized separator label, with a space on each side.
     */
    private String getDisplayableTime() {
        
        NonSyncStringBuffer timeAsText = new NonSyncStringBuffer(32);

        if (
            this.eventsModel.getValue("IsAllDay").equals("true")
           ) {
            timeAsText.append(UWCUserHelper.getLocalizedLabel(reqCtx,"allDay",
                            "uwc-calclient-event-viewEvent-"));
        } else {
          timeAsText.append(this.eventsModel.getValue("StartTime"));

          timeAsText.append(" ");

          timeAsText.append(UWCUserHelper.getLocalizedLabel(reqCtx,"timeSeparator",
                            "uwc-calclient-event-viewEvent-"));

          timeAsText.append(" ");

          timeAsText.append(this.eventsModel.getValue("EndTime"));
        }

        return timeAsText.toString();
    }

    /**
     * The all-day check wins and the given dateTime is ignored; otherwise dateTime is formatted
     * with the named locale pattern.
     */
    private String getDisplayableTime(DateTime dateTime, String locPattern) {
        if (this.eventsModel.getValue("IsAllDay").equals("true")) {       
            return UWCUserHelper.getLocalizedStringLabel(reqCtx, "uwc-calclient-event-viewEvent-allDay",null);
        } else {
            return UWCUtils.getLocaleTimePerPattern(reqCtx,
                                                    dateTime,
                                                    locPattern,
                                                    3);

        }        
    }

    /**
     * Turns the model's recurrence frequency into display text. No pattern gives the "not a
     * recurring event" text, and a pattern with no frequency gives the doesNotRecur label.
     */
    private String getRecurrenceValue() {

        RecurrencePattern recurrencePattern = eventsModel.getRecurrencePattern();

        String freq = null;

        if (recurrencePattern != null) {

            freq = recurrencePattern.getFrequency();


            if (freq == null) {

                return UWCUserHelper.getLocalizedLabel(reqCtx, "doesNotRecur", "uwc-calclient-recurrence-");


            }
            // DAILY, WEEKLY, MONTHLY and YEARLY are matched exactly, case included, and each maps
            // to a localized sentence whose English text is the fallback.
            if (freq.equals("DAILY")) {

                return UWCUserHelper.getLocalizedStringLabel(reqCtx, "uwc-calclient-event-viewEvent-daily-recurrenceText",
                        "This event occurs daily.");
            } else if (freq.equals("WEEKLY")) {

                return UWCUserHelper.getLocalizedStringLabel(reqCtx, "uwc-calclient-event-viewEvent-weekly-recurrenceText",
                        "This event occurs weekly.");

            } else if (freq.equals("MONTHLY")) {

                return UWCUserHelper.getLocalizedStringLabel(reqCtx, "uwc-calclient-event-viewEvent-monthly-recurrenceText",
                        "This event occurs monthly.");

            } else if (freq.equals("YEARLY")) {

                return UWCUserHelper.getLocalizedStringLabel(reqCtx, "uwc-calclient-event-viewEvent-yearly-recurrenceText",
                        "This event occurs yearly.");
            }

        } else {

            freq = UWCUserHelper.getLocalizedStringLabel(reqCtx, "uwc-calclient-event-viewEvent-no-recurrenceText",
                    "This is not a recurring event.");
        }

        // any other frequency is returned as is
        return freq;
    }

    /**
     * Returns the alarm's own description when there is an alarm; otherwise the localized
     * "noReminder" label.
     */
    private String getReminderValue() {

        VAlarm alarm = eventsModel.getAlarm();
        if (alarm != null) {

            return (alarm.getDescription());

        }

        // Turns the apostrophe character reference in the label back into a plain apostrophe; the
        // pattern has no regex special characters, so it matches literally.
        return UWCUserHelper.getLocalizedLabel(reqCtx, "noReminder", "uwc-calclient-event-viewEvent-").
                replaceAll("&#39;", "'");
    }

    /**
     * Reads the fresh-page, update and edit page-session values and writes each non-null one back
     * under the same key. It then has the reminders pane export its own reminder values; callers
     * run it just before forwardTo.
     */
    public void exportPageSessionValues() {

        //is this a fresh page request?
        ArrayList v = (ArrayList) getPageSessionAttribute(IS_THIS_A_FRESH_PAGE_REQUEST);
        if (null != v) {

            setPageSessionAttribute(IS_THIS_A_FRESH_PAGE_REQUEST, v);
        }

        //is there an update to be performed on this page?
        String update = (String) getPageSessionAttribute(UPDATE_KEY);
        if (null != update) {

            setPageSessionAttribute(UPDATE_KEY, update);
        }

        //is there an edit to be performed on this page?
        String edit = (String) getPageSessionAttribute(EDIT_KEY);
        if (null != edit) {

            setPageSessionAttribute(EDIT_KEY, edit);
        }

        RemindersPaneView remindersPaneViewObj = (RemindersPaneView) getChild(CHILD_REMINDERS_PANE);

        if (null != remindersPaneViewObj) {
            remindersPaneViewObj.exportPageSessionReminder();
        }

    }

    /**
     * Removes the three page-session keys and the reminder pane's page-session values; callers run
     * it after forwardTo.
     */
    public void deletePageSessionValues() {
        removePageSessionAttribute(IS_THIS_A_FRESH_PAGE_REQUEST);
        removePageSessionAttribute(UPDATE_KEY);
        removePageSessionAttribute(EDIT_KEY);

        RemindersPaneView remindersPaneViewObj = (RemindersPaneView) getChild(CHILD_REMINDERS_PANE);

        if (null != remindersPaneViewObj) {
            remindersPaneViewObj.deletePageSessionReminder();
        }

    }
}
