/*
 * Converts between a single email reminder (VAlarm) and the form controls of a reminder pane, in
 * both directions. Before display, the parent page passes in the parent type, context date,
 * reminder object and new-or-edit mode. beginDisplay then reads the user's time format and imports
 * any reminder and suffix label saved in the parent's page session. It fills _fieldsDataMap with
 * the value of every control, and createChild reads that map when it builds each child. On submit,
 * getReminderObj reads the controls back and builds a fresh SOCSAlarm with an EMAIL action, or
 * null when the box is unchecked. The page-session helpers keep the reminder as RFC 2445 text
 * between requests.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.RequestHandlingViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBean;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.html.CheckBox;
import com.meltatra.jato.view.html.ComboBox;
import com.meltatra.jato.view.html.HtmlDisplayFieldBase;
import com.meltatra.jato.view.html.OptionList;
import com.meltatra.jato.view.html.RadioButtonGroup;
import com.meltatra.jato.view.html.StaticTextField;
import com.meltatra.jato.view.html.TextField;
import com.sun.comclient.calendar.Attendee;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.PropertiesException;
import com.sun.comclient.calendar.VAlarm;
import com.sun.comclient.calendar.socs.SOCSAlarm;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalUserPreferencesModel;
import com.sun.uwc.common.model.UserPreferencesModel;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pane view whose children are looked up by the CHILD_ name constants. The same names key
 * _fieldsDataMap and, for the suffix label, the page session.
 */
public class RemindersPaneView extends RequestHandlingViewBase
{

    // Boolean child control stating if the reminder check box is checked.
    public static final String CHILD_CHECKBOX_SEND_REMINDER     = "send_reminder";

    // Label to show the reminder text is before the event or task due event
    public static final String CHILD_STATIC_SUFFIX_LABEL        = "suffix_label";

    // The email addresses for the reminder
    public static final String CHILD_TEXT_REMINDER_EMAIL        = "reminder_email";

    // The time value before the event to send reminder
    public static final String CHILD_TEXT_REMIND_VALUE          = "remind_value";

    // Message to be sent in reminder
    public static final String CHILD_TEXTAREA_REMIND_MESSAGE    = "reminder_message";

    /**
     * Names of the combos for the relative unit and for the month, day, year, hour and minute of
     * an absolute trigger.
     */
    public static final String CHILD_COMBO_REMIND_INCR          = "select_remind_increment";
    public static final String CHILD_COMBO_REMIND_MONTH         = "select_remind_month";
    public static final String CHILD_COMBO_REMIND_DAY           = "select_remind_day";
    public static final String CHILD_COMBO_REMIND_YEAR          = "select_remind_year";
    public static final String CHILD_COMBO_REMIND_HOUR          = "select_remind_hour";
    public static final String CHILD_COMBO_REMIND_MINS          = "select_remind_minute";

    // Boolean child control stating if the reminder is relative or exact.
    public static final String CHILD_RADIO_REMIND               = "radio_remind";

    /**
     * Options for the relative/absolute radio group. The values "1" and "2" must match
     * REMIND_RADIO_SELECT, because the submitted value is compared with those entries.
     */
    private static final OptionList rOptions = new OptionList
        (
            new String[] {"", ""},
            new String[] {"1", "2"}
         );

    // Local Attributes
    private HashMap _fieldsDataMap                              = new HashMap();
    /**
     * Reminder being shown or just built. Null means there is no email reminder; it is replaced by
     * the page-session import and by assembleChgdReminderObj.
     */
    private VAlarm _reminderObj                                 = null;
    /**
     * Loaded by initializeView; its time format decides the hour and minute option sets.
     */
    private UserPreferencesModel _userPrefModel                 = null;
    /**
     * True only when the preferred time format is exactly "12".
     */
    private boolean _12HrFormat                                 = false;
    private boolean _viewInit                                   = false;
    /**
     * Consulted only when defaults are shown: a new parent with a default alarm start and a
     * non-empty default email starts with the box checked.
     */
    private boolean _isParentModeNew                            = true;
    /**
     * Starts as the resource key itself until setParentType or a page-session value replaces it
     * with localized text.
     */
    private String _suffix_label                                = "uwc-calclient-event-suffix-label";
    /**
     * Context date of the parent. It seeds the date and time combos when the reminder is relative
     * or absent, and its time zone is used to parse an absolute trigger.
     */
    private DateTime _defDateTime                               = null;

    // Display values
    private static final String BEFORE_EVENT_SUFFIX              = "uwc-calclient-event-suffix-label";
    /**
     * Fallback texts passed together with the matching resource keys to the localized lookup in
     * setParentType.
     */
    private static final String BEFORE_EVENT_SUFFIX_CONST        = "before the event";
    private static final String BEFORE_DUETASK_SUFFIX            = "uwc-calclient-task-suffix-label";
    private static final String BEFORE_DUETASK_SUFFIX_CONST      = "before task due time";
    /**
     * Default relative reminder: 15 of unit "M", the minutes entry of REMIND_HOUR_VALUES.
     */
    private static final String DEFAULT_REMIND_VALUE            = "15";
    private static final String DEFAULT_REMIND_INCR             = "M";
    private static final String DEFAULT_REMIND_MONTH            = "1";
    private static final String DEFAULT_REMIND_DAY              = "1";
    private static final String DEFAULT_REMIND_HOUR             = "12";
    /**
     * Index 0 is used for the 12-hour format and index 1 for the 24-hour format.
     */
    private static final String [] DEFAULT_REMIND_MINS          = { ":00 pm", ":00" };
    /**
     * Selects the relative option of the radio group.
     */
    private static final String DEFAULT_REMIND_SELECTION        = "1";

    /**
     * Parallel arrays, where index 0 is minutes, 1 is hours and 2 is days. The code picks units by
     * these indexes, so the order must not change.
     */
    private static final String[] REMIND_HOUR_NAMES             = {"options-minutes", "options-hours", "options-days"};
    private static final String[] REMIND_HOUR_VALUES            = {"M", "H", "D"};
    /**
     * Index 0 is the relative choice and index 1 the absolute choice.
     */
    private static final String[] REMIND_RADIO_SELECT           = {"1", "2"};

    // Constants
    private static final String ATTENDEE_MAILTO_KEYWORD         = "MAILTO:";
    /**
     * Joins addresses for display and splits the typed field on submit.
     */
    private static final String MAIL_SEPARATOR                  = ",";
    private static final String MINUTE_PREFIX                   = ":";

    /**
     * Error key passed to gotoErrorView when the display data cannot be built.
     */
    private final static String VALARM_FETCH                    = "valarm-fetch";

    /**
     * Shared logger for the calendar client; the entering and exiting calls use
     * REMINDERS_PANE_CLASS as the class name.
     */
    private static Logger _calLogger                            = UWCLogger.getLogger("uwc.calclient");

    // Class attributes.

    private static final String REMINDERS_PANE_CLASS            = "RemindersPane";
    /**
     * Page-session attribute that holds the reminder in serialized RFC 2445 form.
     */
    private static final String PAGE_ATTR                       = "REMINDER";

    /**
     * Registers the children at construction so the framework can create each one by name through
     * createChild.
     */
    public RemindersPaneView(View parent, String name) {
        super(parent, name);
        registerChildren();
    }

    /**
     * Registers the children of this pane.
     */
    protected void registerChildren() {
        // Each name is paired with the control class that createChild builds for it; the two lists
        // must stay in step.
        registerChild(CHILD_STATIC_SUFFIX_LABEL, StaticTextField.class);
        registerChild(CHILD_CHECKBOX_SEND_REMINDER, CheckBox.class);
        registerChild(CHILD_TEXT_REMINDER_EMAIL, TextField.class);
        registerChild(CHILD_TEXT_REMIND_VALUE, TextField.class);
        registerChild(CHILD_TEXTAREA_REMIND_MESSAGE, HtmlDisplayFieldBase.class);
        registerChild(CHILD_COMBO_REMIND_INCR, ComboBox.class);
        registerChild(CHILD_COMBO_REMIND_MONTH, ComboBox.class);
        registerChild(CHILD_COMBO_REMIND_DAY, ComboBox.class);
        registerChild(CHILD_COMBO_REMIND_YEAR, ComboBox.class);
        registerChild(CHILD_COMBO_REMIND_HOUR, ComboBox.class);
        registerChild(CHILD_COMBO_REMIND_MINS, ComboBox.class);
        registerChild(CHILD_RADIO_REMIND, RadioButtonGroup.class);
    }


    /**
     * Builds each child with its initial value taken from _fieldsDataMap. The map must be filled
     * before a child is first created, or that child starts with a null value. initializeView runs
     * first so that _12HrFormat is known before the hour and minute combos are built.
     */
    protected View createChild(String name) {
        if (!_viewInit) {
            initializeView();
        }

        if (name.equals(CHILD_STATIC_SUFFIX_LABEL))
            return new StaticTextField(this, name, (String)_fieldsDataMap.get(CHILD_STATIC_SUFFIX_LABEL));

        else if (name.equals(CHILD_CHECKBOX_SEND_REMINDER))
        {
            // Boolean.valueOf yields true only for the text "true" (ignoring case); null or
            // anything else gives an unchecked box.
            Boolean sendValue = Boolean.valueOf((String)_fieldsDataMap.get(CHILD_CHECKBOX_SEND_REMINDER));
            // The box submits "true" when checked and "false" when not.
            return new CheckBox(this, name, "true", "false", sendValue.booleanValue());
        }

        else if (name.equals(CHILD_TEXT_REMINDER_EMAIL))
            return new TextField(this, name, (String)_fieldsDataMap.get(CHILD_TEXT_REMINDER_EMAIL));

        else if (name.equals(CHILD_TEXT_REMIND_VALUE))
            return new TextField(this, name, (String)_fieldsDataMap.get(CHILD_TEXT_REMIND_VALUE));

        else if (name.equals(CHILD_TEXTAREA_REMIND_MESSAGE))
            return new HtmlDisplayFieldBase(this, name, (String)_fieldsDataMap.get(CHILD_TEXTAREA_REMIND_MESSAGE));

        else if (name.equals(CHILD_COMBO_REMIND_INCR)) {
            ComboBox combo = new ComboBox(this, name, (String)_fieldsDataMap.get(CHILD_COMBO_REMIND_INCR));

            // Labels are looked up under the "uwc-calclient-" prefix, while the submitted values
            // stay M, H or D.
            String[] namesArray = UWCUserHelper.getLocalizedLabels(
                        getRequestContext(), REMIND_HOUR_NAMES, "uwc-calclient-");
            combo.setOptions(new OptionList(namesArray, REMIND_HOUR_VALUES));

            return combo;
        }

        else if (name.equals(CHILD_COMBO_REMIND_MONTH)) {
            ComboBox combo = new ComboBox(this, name, (String)_fieldsDataMap.get(CHILD_COMBO_REMIND_MONTH));

            String[] monthNames = UWCUserHelper.getLocalizedLabels(
                                   getRequestContext(),
                                   UWCConstants.monthNames,
                                   "uwc-common-");
            combo.setOptions(new OptionList(monthNames, UWCConstants.monthNumValues));

            return combo;
        }

        else if (name.equals(CHILD_COMBO_REMIND_DAY)) {
            ComboBox combo = new ComboBox(this, name, (String)_fieldsDataMap.get(CHILD_COMBO_REMIND_DAY));

            String[] dateNames = UWCUserHelper.getLocalizedLabels(
                                  getRequestContext(),
                                  UWCConstants.dayNames,
                                  "uwc-common-");
            // The same dayNames array is used for the label keys and for the option values.
            combo.setOptions(new OptionList(dateNames, UWCConstants.dayNames));
            return combo;
        }

        else if (name.equals(CHILD_COMBO_REMIND_YEAR)) {
            ComboBox combo = new ComboBox(this, name, (String)_fieldsDataMap.get(CHILD_COMBO_REMIND_YEAR));

            String[] yearNames = UWCUserHelper.getLocalizedLabels(
                                  getRequestContext(),
                                  UWCConstants.yearNames,
                                  "uwc-common-");
            combo.setOptions(new OptionList(yearNames, UWCConstants.yearNames));
            return combo;
        }

        else if (name.equals(CHILD_COMBO_REMIND_HOUR)) {
            ComboBox combo = new ComboBox(this, name, (String)_fieldsDataMap.get(CHILD_COMBO_REMIND_HOUR));
            OptionList oList = null;
            String[] initialHours = null;
            initialHours = UWCUserHelper.getLocalizedLabels(
                    getRequestContext(), UWCConstants.hoursIn12HourFormatNames, "uwc-common-");
            // The 12-hour list takes its values from a separate values array, while the 24-hour
            // list uses its name array as the values too.
            if (_12HrFormat)
            {
                oList = new OptionList (UWCUserHelper.getLocalizedLabels(
                    getRequestContext(), UWCConstants.hoursIn12HourFormatNames, "uwc-common-"),
                    UWCConstants.hoursIn12HourFormatValues);
            }
            else
            {
                oList = new OptionList (UWCUserHelper.getLocalizedLabels(
                    getRequestContext(), UWCConstants.hoursIn24HourFormatNames, "uwc-common-"),
                    UWCConstants.hoursIn24HourFormatNames);
            }

            combo.setOptions(oList);
            return combo;
        }

        else if (name.equals(CHILD_COMBO_REMIND_MINS)) {
            ComboBox combo = new ComboBox(this, name, (String)_fieldsDataMap.get(CHILD_COMBO_REMIND_MINS));
            OptionList oList = null;
            String[] initialMins = null;
            initialMins = UWCUserHelper.getLocalizedLabels(
                    getRequestContext(), UWCConstants.minutesIn12HourFormatNames, "uwc-common-");
            // The minute combo follows the same 12/24-hour choice as the hour combo, so the two
            // option sets always match.
            if (_12HrFormat)
            {
                oList = new OptionList (UWCUserHelper.getLocalizedLabels(
                    getRequestContext(), UWCConstants.minutesIn12HourFormatNames, "uwc-common-"),
                    UWCConstants.minutesIn12HourFormatValues);
            }
            else
            {
                oList = new OptionList(UWCUserHelper.getLocalizedLabels(
                    getRequestContext(), UWCConstants.minutesIn24HourFormatNames, "uwc-common-"),
                    UWCConstants.minutesIn24HourFormatValues);
            }

            combo.setOptions(oList);
            return combo;
        }

        else if (name.equals(CHILD_RADIO_REMIND)) {
            // Preselects "1" (relative) or "2" (absolute) from the map.
            RadioButtonGroup rbg = new RadioButtonGroup(this, name, (String)_fieldsDataMap.get(CHILD_RADIO_REMIND));
            rbg.setOptions(rOptions);
            return rbg;
        }

        // Names that are not registered above produce no child.
        return null;
    }

    /**
     * Fills the field map before super.beginDisplay, so the children are created and rendered with
     * the prepared values. A UWCException here is logged and sends the request to the error view,
     * but super.beginDisplay is still called.
     */
    public void beginDisplay(DisplayEvent event)
        throws ModelControlException
    {
        _calLogger.entering(REMINDERS_PANE_CLASS, "beginDisplay");

        if (!_viewInit) {
            initializeView();
        }

        try
        {
            initializeDisplayData();
        }
        catch (UWCException ex)
        {
            // Handle error and web applications behavior
            _calLogger.severe("[Error:beginDisplay] - " + ex.getMessage());
            UWCApplicationHelper.gotoErrorView(getRequestContext(), VALARM_FETCH, "uwc-calclient-error-");
        }

        super.beginDisplay(event);
        _calLogger.exiting(REMINDERS_PANE_CLASS, "beginDisplay");
    }

    /**
     * Reads the user's time format once per pane instance. Any value other than "12", including
     * null, selects the 24-hour option sets.
     */
    private void initializeView()
    {
        _userPrefModel = UWCUserHelper.getUserPrefModel(getRequestContext());
        String timeValue = _userPrefModel.getTimeFormat();
        if (timeValue != null && timeValue.equals("12"))
            _12HrFormat = true;
        else
            _12HrFormat = false;
        _viewInit = true;
    }

    /**
     * Chooses between two sources for every control value. When there is no EMAIL reminder, it
     * uses the user's calendar preferences and defaults. Otherwise it unpacks the stored
     * reminder's attendees, message and relative or absolute trigger.
     */
    private void initializeDisplayData()
        throws UWCException
    {
        _calLogger.entering(REMINDERS_PANE_CLASS, "initializeDisplayData");
        String timeFormat = _userPrefModel.getTimeFormat();
        // The import runs first, so a reminder or label saved in the page session overrides
        // whatever the setters supplied.
        importPageSessionReminder();
        // The resolved label is written back to the session so the next request imports it again.
        _fieldsDataMap.put(CHILD_STATIC_SUFFIX_LABEL, _suffix_label);
        // Update the page sessison with the latest reminder label
        exportPageSessionReminder(CHILD_STATIC_SUFFIX_LABEL, _suffix_label);
        boolean useDefaults = false;
        // Alarms whose action is not EMAIL are shown as if there were no reminder, with the box
        // unchecked.
        if (_reminderObj == null ||
            (_reminderObj != null && !_reminderObj.getAction().equals("EMAIL")))
            useDefaults = true;

        if (useDefaults)
        {
            _fieldsDataMap.put(CHILD_CHECKBOX_SEND_REMINDER, "false");
            CalUserPreferencesModel prefModel = UWCUserHelper.getCalUserPrefModel(getRequestContext());
            String email = prefModel.getDefaultAlarmEmail();
            String defalarmStart = prefModel.getDefaultAlarmStart();
            String remindValue = DEFAULT_REMIND_VALUE;
            String remindIncr = DEFAULT_REMIND_INCR;
            // Only the first positive component of the default alarm start is used. For example, 2
            // days gives "2" D, 48 hours gives "2" D, 5 hours gives "5" H, 120 minutes gives "2" H
            // and 45 minutes gives "45" M. A parse failure or an all-zero duration keeps 15 M.
            if (defalarmStart != null)
            {
                try
                {
                    Duration duration = new Duration(defalarmStart);
                    if (duration.getDays() > 0)
                    {
                        remindValue = String.valueOf(duration.getDays());
                        remindIncr = REMIND_HOUR_VALUES[2];
                    }
                    else if (duration.getHours() > 0)
                    {
                        if (duration.getHours() % 24 == 0)
                        {
                            remindValue = String.valueOf(duration.getHours()/24);
                            remindIncr = REMIND_HOUR_VALUES[2];
                        }
                        else
                        {
                            remindValue = String.valueOf(duration.getHours());
                            remindIncr = REMIND_HOUR_VALUES[1];
                        }
                    }
                    else if (duration.getMinutes() > 0)
                    {
                        if (duration.getMinutes() % 60 == 0)
                        {
                            remindValue = String.valueOf(duration.getMinutes()/60);
                            remindIncr = REMIND_HOUR_VALUES[1];
                        }
                        else
                        {
                            remindValue = String.valueOf(duration.getMinutes());
                            remindIncr = REMIND_HOUR_VALUES[0];
                        }
                    }
                }
                catch(Exception ex)
                {
                    _calLogger.severe("[Error:initializeDisplayData] - " + "Invalid duration value");
                }

                // Still inside the non-null alarm-start block, so a default email alone does not
                // check the box without a default start.
                if (_isParentModeNew && email != null && email.length() > 0)
                    _fieldsDataMap.put(CHILD_CHECKBOX_SEND_REMINDER, "true");
            }

            // Null becomes blank so the text field never receives null.
            if (email == null)
                email = "";
            _fieldsDataMap.put(CHILD_TEXT_REMINDER_EMAIL, email);
            _fieldsDataMap.put(CHILD_TEXT_REMIND_VALUE, remindValue);
            _fieldsDataMap.put(CHILD_TEXTAREA_REMIND_MESSAGE, "");
            _fieldsDataMap.put(CHILD_COMBO_REMIND_INCR, remindIncr);

            // getMonth appears zero-based here, so 1 is added to match the one-based month combo
            // values.
            if (_defDateTime != null)
            {
                _fieldsDataMap.put(CHILD_COMBO_REMIND_MONTH, String.valueOf(_defDateTime.getMonth() + 1));
                _fieldsDataMap.put(CHILD_COMBO_REMIND_DAY, String.valueOf(_defDateTime.getDay()));
                _fieldsDataMap.put(CHILD_COMBO_REMIND_YEAR, String.valueOf(_defDateTime.getYear()));

                String holderHours = UWCUtils.getHoursValue(_defDateTime, timeFormat);
                String holderMins = UWCUtils.getMinutesValue(_defDateTime, timeFormat);
                _fieldsDataMap.put(CHILD_COMBO_REMIND_HOUR, holderHours);
                _fieldsDataMap.put(CHILD_COMBO_REMIND_MINS, holderMins);

            }
            else
            {
                // With no context date, the date defaults to month "1", day "1" of the current
                // year at hour "12". The minute default depends on the 12/24-hour format.
                _fieldsDataMap.put(CHILD_COMBO_REMIND_MONTH, DEFAULT_REMIND_MONTH);
                _fieldsDataMap.put(CHILD_COMBO_REMIND_DAY, DEFAULT_REMIND_DAY);
                String cYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
                _fieldsDataMap.put(CHILD_COMBO_REMIND_YEAR, cYear);
                _fieldsDataMap.put(CHILD_COMBO_REMIND_HOUR, DEFAULT_REMIND_HOUR);
                if (_12HrFormat)
                    _fieldsDataMap.put(CHILD_COMBO_REMIND_MINS, DEFAULT_REMIND_MINS[0]);
                else
                    _fieldsDataMap.put(CHILD_COMBO_REMIND_MINS, DEFAULT_REMIND_MINS[1]);
            }
            _fieldsDataMap.put(CHILD_RADIO_REMIND, DEFAULT_REMIND_SELECTION);
        }
        else
        {
            // An EMAIL reminder always shows the box checked.
            _fieldsDataMap.put(CHILD_CHECKBOX_SEND_REMINDER, "true");

            // Process attendee
            Attendee[] attendees = _reminderObj.getAttendees();
            String email = new String();
            for (int i = 0; i < attendees.length; i++)
            {
                String mailAddress = attendees[i].getValue();
                int index = mailAddress.indexOf(ATTENDEE_MAILTO_KEYWORD);
                if (index > -1)
                {
                    email = email + mailAddress.substring(index + ATTENDEE_MAILTO_KEYWORD.length()) + MAIL_SEPARATOR;
                }
            }
            // Removes the comma that the loop adds after the last address.
            if (email.length() > 0)
                email = email.substring(0, email.length() - 1); // remove the last separator
            _fieldsDataMap.put(CHILD_TEXT_REMINDER_EMAIL, email);

            String message = _reminderObj.getDescription();
            _fieldsDataMap.put(CHILD_TEXTAREA_REMIND_MESSAGE, (message != null) ? message : "");

            // A null absolute trigger means the reminder is relative to the parent's start or due
            // time.
            String absDateTime = _reminderObj.getAbsTrigger();

            TimeZone parentDateTZ = null;
            if (_defDateTime != null)
                parentDateTZ = _defDateTime.getTimeZone();

            // Relative case: the duration is turned into one number and one unit. It throws if the
            // relative reminder has no trigger duration, which beginDisplay turns into the error
            // view.
            if (absDateTime == null)
            {
                _fieldsDataMap.put(CHILD_RADIO_REMIND, REMIND_RADIO_SELECT[0]);
                Duration dduration = _reminderObj.getTrigger();
                if (dduration == null)
                    throw new UWCException("Error[ReminderPane]: The reminder object doesn't contain correct information!!");

                // With days present, hours are folded in: 1 day 6 hours gives "30" H, and 2 days 0
                // hours gives "2" D. Minutes are not read in this branch.
                if (dduration.getDays() > 0)
                {
                    if (dduration.getHours() > 0)
                    {
                        _fieldsDataMap.put(CHILD_TEXT_REMIND_VALUE,
                                        Integer.toString(dduration.getDays() * 24 + dduration.getHours()));
                        _fieldsDataMap.put(CHILD_COMBO_REMIND_INCR, REMIND_HOUR_VALUES[1]);
                    }
                    else
                    {
                        _fieldsDataMap.put(CHILD_TEXT_REMIND_VALUE, Integer.toString(dduration.getDays()));
                        _fieldsDataMap.put(CHILD_COMBO_REMIND_INCR, REMIND_HOUR_VALUES[2]);
                    }
                }
                else if (dduration.getHours() > 0)
                {
                    // Whole days of hours become days (24 hours gives "1" D). Hours plus minutes
                    // become total minutes (3 hours 15 minutes gives "195" M), and plain hours
                    // stay hours (5 gives "5" H).
                    if (dduration.getHours() % 24 == 0)
                    {
                        _fieldsDataMap.put(CHILD_TEXT_REMIND_VALUE, Integer.toString(dduration.getHours()/24));
                         _fieldsDataMap.put(CHILD_COMBO_REMIND_INCR, REMIND_HOUR_VALUES[2]);
                    }
                    else if (dduration.getMinutes() > 0)
                    {
                        _fieldsDataMap.put(CHILD_TEXT_REMIND_VALUE,
                                Integer.toString(dduration.getHours() * 60 + dduration.getMinutes()));
                        _fieldsDataMap.put(CHILD_COMBO_REMIND_INCR, REMIND_HOUR_VALUES[0]);
                    }
                    else
                    {
                        _fieldsDataMap.put(CHILD_TEXT_REMIND_VALUE, Integer.toString(dduration.getHours()));
                        _fieldsDataMap.put(CHILD_COMBO_REMIND_INCR, REMIND_HOUR_VALUES[1]);
                    }
                }
                else if (dduration.getMinutes() > 0)
                {
                    // Minutes only: 120 gives "2" H and 45 gives "45" M. A zero duration matches
                    // no branch and writes neither entry.
                    if (dduration.getMinutes() % 60 == 0)
                    {
                        _fieldsDataMap.put(CHILD_TEXT_REMIND_VALUE, Integer.toString(dduration.getMinutes()/60));
                        _fieldsDataMap.put(CHILD_COMBO_REMIND_INCR, REMIND_HOUR_VALUES[1]);
                    }
                    else
                    {
                        _fieldsDataMap.put(CHILD_TEXT_REMIND_VALUE, Integer.toString(dduration.getMinutes()));
                        _fieldsDataMap.put(CHILD_COMBO_REMIND_INCR, REMIND_HOUR_VALUES[0]);
                    }
                }

                // In relative mode the absolute combos are still filled from the context date or
                // the defaults, so they show a date if the user switches to absolute.
                if (_defDateTime != null)
                {
                    _fieldsDataMap.put(CHILD_COMBO_REMIND_MONTH, String.valueOf(_defDateTime.getMonth() + 1));
                    _fieldsDataMap.put(CHILD_COMBO_REMIND_DAY, String.valueOf(_defDateTime.getDay()));
                    _fieldsDataMap.put(CHILD_COMBO_REMIND_YEAR, String.valueOf(_defDateTime.getYear()));

                    String holderHours = UWCUtils.getHoursValue(_defDateTime, timeFormat);
                    String holderMins = UWCUtils.getMinutesValue(_defDateTime, timeFormat);
                    _fieldsDataMap.put(CHILD_COMBO_REMIND_HOUR, holderHours);
                    _fieldsDataMap.put(CHILD_COMBO_REMIND_MINS, holderMins);
                }
                else
                {
                    _fieldsDataMap.put(CHILD_COMBO_REMIND_MONTH, DEFAULT_REMIND_MONTH);
                    _fieldsDataMap.put(CHILD_COMBO_REMIND_DAY, DEFAULT_REMIND_DAY);
                    String cYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
                    _fieldsDataMap.put(CHILD_COMBO_REMIND_YEAR, cYear);
                    _fieldsDataMap.put(CHILD_COMBO_REMIND_HOUR, DEFAULT_REMIND_HOUR);
                    if (_12HrFormat)
                        _fieldsDataMap.put(CHILD_COMBO_REMIND_MINS, DEFAULT_REMIND_MINS[0]);
                    else
                        _fieldsDataMap.put(CHILD_COMBO_REMIND_MINS, DEFAULT_REMIND_MINS[1]);
                }
            }
            else
            {
                // Absolute case: the relative fields get the 15 M default, and the trigger string
                // is parsed in the parent's time zone when one is known.
                _fieldsDataMap.put(CHILD_TEXT_REMIND_VALUE, DEFAULT_REMIND_VALUE);
                _fieldsDataMap.put(CHILD_COMBO_REMIND_INCR, DEFAULT_REMIND_INCR);

                DateTime daDate = null;
                try
                {
                    if (parentDateTZ == null)
                        daDate = new DateTime(absDateTime);
                    else
                        daDate = new DateTime(absDateTime, parentDateTZ);
                }
                catch(ParseException ex)
                {
                    // A parse failure becomes a UWCException and ends in the error view.
                    throw new UWCException(ex.getMessage());
                }

                // The month is read as a zero-based Calendar field, so 1 is added for the combo
                // value.
                _fieldsDataMap.put(CHILD_COMBO_REMIND_MONTH, String.valueOf(daDate.get(Calendar.MONTH) + 1));
                _fieldsDataMap.put(CHILD_COMBO_REMIND_DAY, String.valueOf(daDate.get(Calendar.DAY_OF_MONTH)));
                _fieldsDataMap.put(CHILD_COMBO_REMIND_YEAR, String.valueOf(daDate.get(Calendar.YEAR)));

                String holderHours = UWCUtils.getHoursValue(daDate, timeFormat);
                String holderMins = UWCUtils.getMinutesValue(daDate, timeFormat);
                _fieldsDataMap.put(CHILD_COMBO_REMIND_HOUR, holderHours);
                _fieldsDataMap.put(CHILD_COMBO_REMIND_MINS, holderMins);
                // Selects the absolute option of the radio group.
                _fieldsDataMap.put(CHILD_RADIO_REMIND, REMIND_RADIO_SELECT[1]);
            }
        }

       _calLogger.exiting(REMINDERS_PANE_CLASS, "initializeDisplayData");
    }

    /**
     * Set the type of the parent this reminder belongs to. It could be
     * either event or todo.
     *
     * @param parentType it can value "event" or "todo" to indicate 
     *      that the pane is used by an event or a todo
     */
    public void setParentType(String parentType)
    {
        _calLogger.entering(REMINDERS_PANE_CLASS, "setParentType");

        if (parentType == null)
            parentType = "event";

        if (parentType.equals("event"))
        {
            _suffix_label =
            UWCUserHelper.getLocalizedStringLabel(getRequestContext(),
                BEFORE_EVENT_SUFFIX, BEFORE_EVENT_SUFFIX_CONST);
        }
        else if (parentType.equals("todo"))
        {
            _suffix_label =
            UWCUserHelper.getLocalizedStringLabel(getRequestContext(),
                BEFORE_DUETASK_SUFFIX, BEFORE_DUETASK_SUFFIX_CONST);
        }

       _calLogger.exiting(REMINDERS_PANE_CLASS, "setParentType");
    }

    /**
     * Set the context date for the parent this reminder belong to.
     *
     * @param defDateTime context date for the parent object
     */
    public void setContextDate(DateTime defDateTime)
    {
        _calLogger.entering(REMINDERS_PANE_CLASS, "setDefaultDateTime");

        // Stored for the next initializeDisplayData; its time zone also governs how an absolute
        // trigger is parsed.
        _defDateTime = defDateTime;

       _calLogger.exiting(REMINDERS_PANE_CLASS, "setReminderObj");

    }

    /**
     * Set the VAlarm for the view.
     *
     * @param alarm sets the inner valarm object to alarm passed as parameter
     */
    public void setReminderObj(VAlarm alarm)
    {
        _calLogger.entering(REMINDERS_PANE_CLASS, "setReminderObj");

        // A reminder found in the page session replaces this value when the pane is next
        // displayed.
        _reminderObj = alarm;

        _calLogger.exiting(REMINDERS_PANE_CLASS, "setReminderObj");
    }

    /**
     * Set reminder object mode
     * @param isNew indicates if the reminder object derived from a new event
     *  (true) or not (false)
     */
    public void setNewMode(boolean isNew)
    {
        _calLogger.entering(REMINDERS_PANE_CLASS, "setReminderObj");

        // Only affects whether the box starts checked in the defaults branch.
        _isParentModeNew = isNew;

        _calLogger.exiting(REMINDERS_PANE_CLASS, "setReminderObj");
    }

    /**
     * Get the VAlarm for the view.
     *
     * @return the VAlarm
     */
    public VAlarm getReminderObj(TimeZone tzID)
        throws UWCException
    {
        // Rebuilds the reminder from the submitted controls on every call and returns the result,
        // or null when the box is unchecked. tzID is the time zone for an absolute trigger date.
        // Validation failures are thrown as UWCException.
        _calLogger.entering(REMINDERS_PANE_CLASS, "getReminderObj");

        assembleChgdReminderObj(tzID);
        _calLogger.exiting(REMINDERS_PANE_CLASS, "getReminderObj");

        return _reminderObj;
    }

    /**
     * Creates the VALARM object according to current pane data
     *
     * @throws UWCException with the following error numbers:
     *              71   missing or invalid reminder email.
     *              72   the reminder action could not be set.
     *              76   missing or invalid relative reminder value.
     *              10   invalid reminder date.
     */
    private void assembleChgdReminderObj (TimeZone baseParentTZone)
        throws UWCException
    {
        _calLogger.entering(REMINDERS_PANE_CLASS, "assembleChgdReminderObj");

        // getChild builds the control through createChild if it does not exist yet, so this reads
        // the submitted state.
        CheckBox _sendReminder = (CheckBox)getChild(CHILD_CHECKBOX_SEND_REMINDER);
        if (_sendReminder.isChecked()) {
            SOCSAlarm reminder = new SOCSAlarm();

            // Process email
            String email = ((HtmlDisplayFieldBase)getChild(CHILD_TEXT_REMINDER_EMAIL)).
                stringValue().trim();
            // A blank field after trimming fails with INVALID_EMAIL_ADDRESS.
            if (email.length() == 0)
                throw new UWCException(UWCException.INVALID_EMAIL_ADDRESS, "Error: Reminder Email Address is missing or invalid.");

            // Splits on commas. StringTokenizer skips empty tokens such as those from ",,". Each
            // trimmed address must pass validation, and one bad address rejects the whole
            // reminder. Each valid one becomes an "ATTENDEE:MAILTO:" attendee, the form the
            // display branch later unpacks.
            StringTokenizer tempStr = new StringTokenizer(email, MAIL_SEPARATOR);
            while(tempStr.hasMoreElements() )
            {
                String user = tempStr.nextToken().trim();
                _calLogger.info("Email before isValidAddress - " + user);
                if (!UWCUtils.isValidEmailAddress(user))
                    throw new UWCException(UWCException.INVALID_EMAIL_ADDRESS, "Error: Reminder Email Address is missing or invalid.");

                try
                {
                    _calLogger.info("Email after isValidAddress before new Attendee - " + user);
                    reminder.addAttendee(new Attendee("ATTENDEE:" +
                            ATTENDEE_MAILTO_KEYWORD + user));
                    _calLogger.info("Email after new Attendee - " + user);
                }
                catch(PropertiesException ex)
                {
                    throw new UWCException(UWCException.INVALID_EMAIL_ADDRESS, "Error: Failed to create an attendee for reminder object.");
                }
            }

            // The time before the reminders is send.
            String value = ((HtmlDisplayFieldBase)getChild(CHILD_RADIO_REMIND)).
                stringValue();

            // Radio value "1" means relative; any other value is treated as absolute.
            if (value.equals(REMIND_RADIO_SELECT[0])) {
                String nuVal = ((HtmlDisplayFieldBase)getChild(CHILD_TEXT_REMIND_VALUE)).
                stringValue();
                if (nuVal.length() == 0)
                    throw new UWCException(UWCException.INVALID_RELATIVE_TIME, "Error: Reminder relative value is missing.");
                int remindNum = 0;
                try
                {
                    // Non-numeric input and zero both end in INVALID_RELATIVE_TIME; zero is forced
                    // through the same catch by throwing NumberFormatException.
                    remindNum = Integer.parseInt(nuVal);
                    if (remindNum == 0)
                        throw new NumberFormatException();
                }
                catch(NumberFormatException ex)
                {
                   throw new UWCException(UWCException.INVALID_RELATIVE_TIME, "Error: Reminder relative value is not valid.");
                }

                String selection = ((HtmlDisplayFieldBase)getChild(CHILD_COMBO_REMIND_INCR)).
                    stringValue();

                Duration duration = null;
                try
                {
                    // Normalizes the number into a duration: 90 M becomes 1 hour 30 minutes, and
                    // 30 H becomes 1 day 6 hours. Unit D, or any unrecognized unit, is taken as
                    // whole days.
                    if (selection.equals(REMIND_HOUR_VALUES[0]))
                    {
                        int hValue = remindNum/60;
                        int mValue = remindNum%60;
                        duration = new Duration(0, hValue, mValue, 0);
                    }
                    else if (selection.equals(REMIND_HOUR_VALUES[1]))
                    {
                        int dValue = remindNum/24;
                        int hValue = remindNum%24;
                        duration = new Duration (dValue, hValue, 0, 0);
                    }
                    else
                    {
                        duration = new Duration (remindNum, 0, 0, 0);
                    }

                }
                catch(PropertiesException ex)
                {
                    _calLogger.severe("[Error:assembleReminderObj] - " + ex.getMessage());

                    throw new UWCException(UWCException.INVALID_RELATIVE_TIME, "Error: Failed to create relative reminder.");
                }
                // A negative sign places the trigger before the parent's start or due time.
                duration.setSign(-1);
                reminder.setTrigger(duration);
            }
            else {
                DateTime dateVal = null;
                // Starts from the parent's time zone when it is given, otherwise from the default
                // DateTime.
                if (baseParentTZone != null)
                    dateVal = new DateTime(baseParentTZone);
                else
                    dateVal = new DateTime();

                // Non-lenient mode makes out-of-range combinations raise IllegalArgumentException,
                // which is caught below and reported as INVALID_DATE.
                dateVal.setLenient(false);
                try
                {
                    int monthNum = Integer.parseInt(((HtmlDisplayFieldBase)getChild
                           (CHILD_COMBO_REMIND_MONTH)).stringValue());
                    // The combo month is one-based, while the DateTime month is zero-based.
                    dateVal.setMonth(monthNum - 1);

                    int dayNum = Integer.parseInt(((HtmlDisplayFieldBase)getChild
                           (CHILD_COMBO_REMIND_DAY)).stringValue());
                    dateVal.setDay(dayNum);

                    int yearNum = Integer.parseInt(((HtmlDisplayFieldBase)getChild
                           (CHILD_COMBO_REMIND_YEAR)).stringValue());
                    dateVal.setYear(yearNum);

                    int iHour = Integer.parseInt(((HtmlDisplayFieldBase)getChild
                           (CHILD_COMBO_REMIND_HOUR)).stringValue());
                    int iMinute = Integer.parseInt(((HtmlDisplayFieldBase)getChild
                           (CHILD_COMBO_REMIND_MINS)).stringValue());

                    // Carries whole hours out of the minute value. For example, hour 9 with minute
                    // 75 becomes 10:15.
                    int iHValue = (iHour + (iMinute/60));
                    int iMValue = (iMinute%60);
                    dateVal.setHours(iHValue);
                    dateVal.setMinutes(iMValue);

                    // The absolute trigger is stored as an ISO 8601 string, which
                    // initializeDisplayData parses back with DateTime.
                    reminder.setAbsTrigger(dateVal.toISO8601());
                }
                catch (NumberFormatException e)
                {
                    throw new UWCException(UWCException.INVALID_DATE, "Error: Reminder date information is not valid.");
                }
                catch (IllegalArgumentException e)
                {
                    throw new UWCException(UWCException.INVALID_DATE, "Error: Reminder date information is not valid.");
                }
            }

            // Process message
            String message = ((HtmlDisplayFieldBase)getChild(CHILD_TEXTAREA_REMIND_MESSAGE)).
                stringValue();
            // The description is set only when the message is non-empty.
            if (message.length() != 0)
                reminder.setDescription(message);

            try
            {
                // EMAIL is the action that initializeDisplayData requires before it shows a stored
                // reminder as checked.
                reminder.setAction("EMAIL");
            }
            catch(PropertiesException ex)
            {
                 throw new UWCException(UWCException.VALARM_FAILURE, "Error:Failed to set the email the reminder");
            }

            // _reminderObj is replaced only after every step succeeds; any thrown error leaves the
            // previous reminder in place.
            _reminderObj = reminder;
        }
        else
            _reminderObj = null;
     _calLogger.exiting(REMINDERS_PANE_CLASS, "assembleChgdReminderObj");
    }

    /**
     * Saves the reminder's RFC 2445 text in the page session for importPageSessionReminder to
     * parse on a later request. A null reminder writes nothing and leaves any earlier session
     * value in place.
     */
    public void exportPageSessionReminder()
    {
        if (_reminderObj != null)
            exportPageSessionReminder(PAGE_ATTR,
                ((SOCSAlarm)_reminderObj).toRFC2445());
    }    

    /**
     * A null name is ignored and a null value removes the attribute. The parent is cast to
     * ViewBean, and with no parent nothing is stored.
     */
    public void exportPageSessionReminder(String attrName, String attrValue)
    {
        if (attrName == null) return;

        if (attrValue == null) {
            deletePageSessionReminder(attrName);
            return;
        }
        
        ViewBean pageView = (ViewBean)getParent();
        if (null == pageView) return;
        pageView.setPageSessionAttribute(attrName, attrValue);
        _calLogger.exiting(REMINDERS_PANE_CLASS, "exportPageSessionReminder");
    }


    /**
     * Restores the suffix label and the reminder from the parent's page session. Only a non-empty
     * label replaces the current one, and a missing reminder attribute leaves _reminderObj as it
     * was. A parse failure is logged and rethrown as UWCException, which beginDisplay turns into
     * the error view.
     */
    public void importPageSessionReminder()
        throws UWCException
    {
        _calLogger.entering(REMINDERS_PANE_CLASS, "importPageSessionReminder");

        ViewBean pageView = (ViewBean)getParent();
        if (null == pageView) return;
        String attrValue = 
            (String)pageView.getPageSessionAttribute(PAGE_ATTR);
        String sLabel = (String)pageView.getPageSessionAttribute(CHILD_STATIC_SUFFIX_LABEL);
        if (sLabel != null && sLabel.length() > 0)
            _suffix_label = sLabel;

        try {
            if (null != attrValue) {
                // Parses the RFC 2445 text written by exportPageSessionReminder into a new
                // SOCSAlarm.
                _reminderObj = new SOCSAlarm(null, attrValue);
            } else {
                if (_calLogger.isLoggable(Level.FINE))
                    _calLogger.fine("nothing to import from the page session");
            }
        } catch (PropertiesException e) {
            if (_calLogger.isLoggable(Level.SEVERE))
                _calLogger.severe(e.getMessage());
            throw new UWCException(e.getMessage());
        }
        _calLogger.exiting(REMINDERS_PANE_CLASS, "importPageSessionReminder");
    }   
    
    /**
     * Removes the named attribute from the parent's page session; nothing happens when there is no
     * parent.
     */
    public void deletePageSessionReminder(String attrName)
    {
        ViewBean pageView = (ViewBean)getParent();
        if (null == pageView) return;
        pageView.removePageSessionAttribute(attrName);
    }
    
    /**
     * Removes only the stored reminder; the suffix label stays in the session.
     */
    public void deletePageSessionReminder()
    {
        deletePageSessionReminder(PAGE_ATTR);
    }

}
