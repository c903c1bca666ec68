/*
 * Builds a quick-add form for calendar events: a title field, an add button and five combo boxes
 * for the start date and time, all bound to one request-scoped EventsModel named "calquickadd". On
 * first child creation, getUserPreferences loads the resource bundle and the user's 12/24-hour
 * preference into fields, which the hour and minute combos then read. Before each display,
 * setContextDate presets the date combos from the page-session "date" attribute and the time
 * combos from the current time, and stores the chosen time zone ID as the page-session "tzid".
 * When the add button is submitted, handleQuickeventaddRequest rejects group or multi-calendar
 * views and fills the model with defaults and an optional e-mail alarm. It then inserts the event
 * in the add-event context, records any failure in page-session error attributes and forwards back
 * to the parent page.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestManager;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.ModelExecutionContextBase;
import com.meltatra.jato.view.RequestHandlingViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBean;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.meltatra.jato.view.html.Button;
import com.meltatra.jato.view.html.ComboBox;
import com.meltatra.jato.view.html.OptionList;
import com.meltatra.jato.view.html.TextField;
import com.sun.comclient.calendar.Attendee;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.VAlarm;
import com.sun.comclient.calendar.socs.SOCSAlarm;
import com.sun.uwc.calclient.model.CalendarBaseModel;
import com.sun.uwc.calclient.model.EventsModel;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalUserPreferencesModel;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.model.UWCResourceBundleModel;
import com.sun.uwc.common.model.UserPreferencesModel;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;
import com.sun.uwc.common.util.UWCUtils;

import java.text.ParseException;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Must be nested inside a ViewBean: the handler and helpers cast getParent() to ViewBean or
 * ViewBeanBase to read and write page-session attributes and to forward.
 */
public class CalQuickEventAddView extends RequestHandlingViewBase
{
    // Component Names
    public static final String CHILD_TEXTFIELD_EVENTTITLE = "eventtitle";
    public static final String CHILD_BUTTON_EVENTADD = "quickeventadd";
    public static final String CHILD_COMBO_MONTH = "month";
    public static final String CHILD_COMBO_DATE = "date";
    public static final String CHILD_COMBO_YEAR = "year";
    public static final String CHILD_COMBO_HOURS = "hours";
    public static final String CHILD_COMBO_MINUTES = "minutes";    
    public static final String QUICKEVENTADD_COMMONPREFIX = "uwc-calclient-quickevent-";
    public static final String CLASS_NAME = "CalQuickEventAddView";
    
    /**
     * Shared by all instances; assigned once in the static initializer at the bottom of the class.
     */
    private static Logger uwcLogger = null;
    /**
     * Time zone ID from setTimeZone; setContextDate uses it only when non-null, otherwise it falls
     * back to the calendar base model's zone.
     */
    private String _tz = null;
    /**
     * Holds the user's time format preference, defaulting to "12"; only the value "24", compared
     * without case, selects the 24-hour option lists.
     */
    private String usersTimeFormatPref = null;
    /**
     * Also serves as the "preferences loaded" flag: createChild loads preferences while this is
     * null, so a null request context leaves it null and the load is retried on the next child.
     */
    private transient RequestContext reqCtx = null;
    private UserPreferencesModel uPrefs = null;
    private UWCPreferences uwcResourceBundle = null;

    /**
     * Children must be registered here so that the framework can later create them by name through
     * createChild.
     */
    public CalQuickEventAddView(View parent, String name)
    {
		super(parent, name);
        registerChildren();        
    }
    
    protected void registerChildren() {
        // The Class objects are cached in static fields on first use; all five combo boxes share
        // the single ComboBox class entry.
        registerChild(CHILD_BUTTON_EVENTADD, buttonClass == null ? (buttonClass = classForName("com.meltatra.jato.view.html.Button")) : buttonClass);        
        registerChild(CHILD_TEXTFIELD_EVENTTITLE, textFieldClass == null ? (textFieldClass = classForName("com.meltatra.jato.view.html.TextField")) : textFieldClass);
        registerChild(CHILD_COMBO_MONTH, comboBoxClass == null ? (comboBoxClass = classForName("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_COMBO_DATE, comboBoxClass == null ? (comboBoxClass = classForName("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_COMBO_YEAR, comboBoxClass == null ? (comboBoxClass = classForName("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_COMBO_HOURS, comboBoxClass == null ? (comboBoxClass = classForName("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_COMBO_MINUTES, comboBoxClass == null ? (comboBoxClass = classForName("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);        
    }
    
    /**
     * Called by the framework the first time a child is requested by name; names not registered
     * above yield null.
     */
    protected View createChild(String name) {
        // Preferences must be loaded first because the hours and minutes branches below read
        // usersTimeFormatPref and uwcResourceBundle.
        if (null == reqCtx) {
            getUserPreferences();
        }
        
        if (name.equals(CHILD_BUTTON_EVENTADD)){
            return new Button(this, CHILD_BUTTON_EVENTADD, getLocalizedLabel("uwc-calclient-quickevent-add"));
        }
        
        else if (name.equals(CHILD_TEXTFIELD_EVENTTITLE)) {
            // Bound to the model's "Title" field, starting empty.
            return new TextField(this, getEventsModel(), CHILD_TEXTFIELD_EVENTTITLE, "Title", "");
        }
        
        else if (name.equals(CHILD_COMBO_MONTH)){
            // Each date combo is bound to a StartDate* model field, starts at the first entry of
            // its value array, and gets labels looked up with the "uwc-common-" key prefix.
            ComboBox comboItem = new ComboBox(this, getEventsModel(), name, "StartDateMonth", UWCConstants.monthValues[0]);
            comboItem.setOptions(getLocalizedOptions("uwc-common-", UWCConstants.monthNames, UWCConstants.monthValues));
            return comboItem;
        }
        
        else if (name.equals(CHILD_COMBO_DATE)){
            ComboBox comboItem = new ComboBox(this, getEventsModel(), name, "StartDateDay", UWCConstants.dayValues[0]);
            comboItem.setOptions(getLocalizedOptions("uwc-common-", UWCConstants.dayNames, UWCConstants.dayValues));
            return comboItem;
        }
        
        else if (name.equals(CHILD_COMBO_YEAR)){
            ComboBox comboItem = new ComboBox(this, getEventsModel(), name, "StartDateYear", UWCConstants.yearValues[0]);
            comboItem.setOptions(getLocalizedOptions("uwc-common-", UWCConstants.yearNames, UWCConstants.yearValues));
            return comboItem;
        }

        else if (name.equals(CHILD_COMBO_HOURS)){
            // Unlike the other combos, the hour lists are localized with the bundle cached by
            // getUserPreferences rather than fetched again through getLocalizedOptions.
            ComboBox comboItem = new ComboBox(this, getEventsModel(), name, "StartTimeHours", UWCConstants.hoursIn12HourFormatValues[0]);

            // A null or any other preference value takes the 12-hour branch.
            if ("24".equalsIgnoreCase(usersTimeFormatPref)) {
                comboItem.setOptions(UWCUtils.getLocalizedOptionList(uwcResourceBundle,
                                                                     "uwc-common-",
                                                                     UWCConstants.hoursIn24HourFormatNames,
                                                                     UWCConstants.hoursIn24HourFormatValues));
            }
            else {
                comboItem.setOptions(UWCUtils.getLocalizedOptionList(uwcResourceBundle,
                                                                     "uwc-common-",
                                                                     UWCConstants.hoursIn12HourFormatNames,
                                                                     UWCConstants.hoursIn12HourFormatValues));
            }
            return comboItem;
        }

        else if (name.equals(CHILD_COMBO_MINUTES)){
            ComboBox comboItem = new ComboBox(this, getEventsModel(), name, "StartTimeMinutes", UWCConstants.minutesIn12HourFormatValues[0]);
            
            if ("24".equalsIgnoreCase(usersTimeFormatPref)) {
                comboItem.setOptions(getLocalizedOptions("uwc-common-", UWCConstants.minutesIn24HourFormatNames, UWCConstants.minutesIn24HourFormatValues));
            }
            else {
                comboItem.setOptions(getLocalizedOptions("uwc-common-", UWCConstants.minutesIn12HourFormatNames, UWCConstants.minutesIn12HourFormatValues));
            }
            
            return comboItem;
        }  
        return null;
    }
    
    public void mapRequestParameters(HttpServletRequest request) throws ModelControlException
	{
		super.mapRequestParameters(request);
	}

    /**
     * Must be called before beginDisplay to affect the preset date, because setContextDate reads
     * this field at display time.
     */
    public void setTimeZone(String _tz)
    {
        this._tz = _tz;
    }

    /**
     * The parent display runs first; the combo values are then overwritten on every display with
     * the context date and current time.
     */
    public void beginDisplay(DisplayEvent event) throws ModelControlException {
        super.beginDisplay(event);
        
        setContextDate();
    }

    /**
     * Handles submission of the "quickeventadd" button, following the handle-child-Request naming
     * pattern the framework dispatches to.
     */
    public void handleQuickeventaddRequest(RequestInvocationEvent event)
    {                
        uwcLogger.entering(CLASS_NAME, "handleQuickeventaddRequest");

        EventsModel eventsModel = null;
        CalUserPreferencesModel calUserPrefModel = null;
        String defaultCategory = null;
        VAlarm calendarDefaultVAlarm = null;

        ViewBean parent = (ViewBean)getParent();
        // The "tzid" value is the one written by setContextDate when the form was displayed.
        String tzid = (String)parent.getPageSessionAttribute("tzid");
        String calId = (String)parent.getPageSessionAttribute("calid");
        String calType = (String)parent.getPageSessionAttribute("caltype");
        // Views other than a single calendar are checked: "group" is refused outright, and any
        // other type is refused when calid lists several IDs, e.g. "a;b" splits into two and
        // fails, while "a" proceeds.
        if (!"calid".equals(calType)) {
            if("group".equals(calType)) {
                setErrorValues("uwcerror",
                               null,
                               "uwc-calclient-error-quick-add-fail-calgroup-calendars");
                ViewBeanBase parentView = (ViewBeanBase)getParent();
                // Forwarding and returning here skips the insert and the title reset below.
                parentView.forwardTo(parentView.getRequestContext());
                return;
            }
            else {
                String[] calIds = UWCUtils.parseDelimiterSeperatedString(calId, ";");
                if (null != calIds && calIds.length > 1) {
                    setErrorValues("uwcerror",
                                   null,
                                   "uwc-calclient-error-quick-add-fail-temporary-calendars");
                    ViewBeanBase parentView = (ViewBeanBase)getParent();
                    parentView.forwardTo(parentView.getRequestContext());
                    return;                
                }
            }
        }

        // make sure the calstore is loaded
        try {
            // A failure is only logged; the insert is still attempted and may then fail with its
            // own error.
            UWCUserHelper.getCalStore(getRequestContext(), true);
        }catch(Exception e) {
            uwcLogger.info("CalQuickEventAddView: handleQuickeventaddRequest - empty calstore");
        }
        
        try 
        {
            ModelExecutionContextBase mContext = new ModelExecutionContextBase(CalendarExecutionModelContext.ADD_EVENT_CONTEXT);
            
            eventsModel = getEventsModel();
            calUserPrefModel = UWCUserHelper.getCalUserPrefModel(RequestManager.getRequestContext());

            if (calUserPrefModel == null) {
                 uwcLogger.info("CalQuickEventAddView: handleQuickeventaddRequest - empty calprefs");
            }

            // Without user calendar preferences, the category stays null and no alarm is added,
            // yet the event is still inserted.
            calendarDefaultVAlarm = null;
            defaultCategory = null;
            if(null != calUserPrefModel)
            {
                //make sure the prefs have been initialized...
                if(false  == calUserPrefModel.getInitialized())
                {
                    //if not intialized by the calmanager..then initialize it here
                    calUserPrefModel.initializeCalendarPreferences();
                }

                defaultCategory = calUserPrefModel.getDefaultCategory();
                if(null == defaultCategory)
                {
                    // no default category in the prefs, fall back to Business
                    defaultCategory = "Business";
                }

            }//end if

            // The duration defaults are picked by position in the shared value arrays: index 1 for
            // hours and index 0 for minutes.
            eventsModel.setValue("DurationHours", UWCConstants.durationHoursValues[1]);
            eventsModel.setValue("DurationMinutes", UWCConstants.durationMinutesValues[0]);
            
            eventsModel.setValue("calid", calId);
            eventsModel.setValue("TimeZone", tzid);
            eventsModel.setValue("Category", defaultCategory);
            eventsModel.setValue("Privacy", "PUBLIC");
            eventsModel.setValue("ShowAsBusy", "true");//default show me as busy            

            // by default add organizer as the only attendee
            Attendee org = new Attendee("INDIVIDUAL", calId);
            Attendee[] attendees = new Attendee[1];
            attendees[0] = org;
            eventsModel.setAttendees(attendees);

            //set the default alarm
            String defaultAlarmEmail = (null != calUserPrefModel) ? calUserPrefModel.getDefaultAlarmEmail() : null;
            calendarDefaultVAlarm = null;
            // An alarm is added only when the preferences give a non-empty e-mail address and also
            // a non-null alarm start.
            if(null != defaultAlarmEmail && defaultAlarmEmail.length() > 0)
            {

                String defaultAlarmStart = calUserPrefModel.getDefaultAlarmStart();
                if(null != defaultAlarmStart)
                {
                   
                    // All alarms are set before the start date
                    Duration defaultAlarmStartDuration = new Duration(defaultAlarmStart);
                    // Negating the parsed duration makes the trigger fire before the event start
                    // rather than after it.
                    defaultAlarmStartDuration.setSign(-1);

                    calendarDefaultVAlarm = new SOCSAlarm();
                    if(null != calendarDefaultVAlarm)
                    {
                        // The attendee string is the fixed "ATTENDEE:MAILTO:" prefix followed by
                        // the stored e-mail address.
                        calendarDefaultVAlarm.addAttendee(new Attendee("ATTENDEE:MAILTO:"+defaultAlarmEmail));
                        calendarDefaultVAlarm.setTrigger(defaultAlarmStartDuration);
                        calendarDefaultVAlarm.setAction("EMAIL");
                    } //end if
                    eventsModel.setAlarm(calendarDefaultVAlarm);
                }
            }
                
            // This runs in ADD_EVENT_CONTEXT so that the model performs an add. A
            // ModelControlException is reported as a permission failure. Any other exception
            // is logged and reported the same way.
            eventsModel.insert(mContext);

        } 
        catch (ModelControlException mCtrlExcep) {
            // Both catch blocks store the same no-permissions error code; only the generic one
            // logs the exception.
            setErrorValues("uwcerror",
                           null,
                           "uwc-calclient-error-quick-add-fail-nopermissions");
        }
        catch(Exception e) {
            uwcLogger.warning("CalQuickEventAddView: handleQuickeventaddRequest - " + e);
            setErrorValues("uwcerror",
                           null,
                           "uwc-calclient-error-quick-add-fail-nopermissions");
        }

        // The title is cleared whether or not the insert succeeded, so the redisplayed form starts
        // empty.
        setDisplayFieldValue(CHILD_TEXTFIELD_EVENTTITLE, "");

        ViewBeanBase parentView = (ViewBeanBase)getParent();
        // The parent page is redisplayed in every case; any error is carried in page-session
        // attributes.
        parentView.forwardTo(parentView.getRequestContext());
    }

    /**
     * Writes each non-null argument to its own page-session attribute; every caller in this class
     * passes a null message key, so "uwcerrormsgkey" is never set here.
     */
    private void setErrorValues(String errorType, String errorMsgKey, String errorMessage)
    {
        ViewBeanBase parentView = (ViewBeanBase)getParent();
        if(null != errorType)
        {
            parentView.setPageSessionAttribute("uwcpageerrortype", errorType);
        }
        
        if(null != errorMessage)
        {
            parentView.setPageSessionAttribute("uwcerrorcode", errorMessage);
        }
        
        if(null != errorMsgKey)
        {
            parentView.setPageSessionAttribute("uwcerrormsgkey", errorMsgKey);
        }
    }
    /**
     * Despite the parameter name, this serves the add button label: it looks the key up in the
     * "i18nModel" resource bundle model and returns null for a null key or a missing model.
     */
    private String getLocalizedLabel(String errorMessageKey)
    {
        if (null == errorMessageKey)
            return null;

        UWCResourceBundleModel i18NModel = (UWCResourceBundleModel)
                getRequestContext().getModelManager().getModel(uwcResourceBundleModelClass == null
                                                                              ? (uwcResourceBundleModelClass = classForName("com.sun.uwc.common.model.UWCResourceBundleModel"))
                                                                              : uwcResourceBundleModelClass, "i18nModel", true);
        if (null != i18NModel)
            return (String)i18NModel.getValue(errorMessageKey);

        return null;
    }                            

    /**
     * Returns an empty option list when either array is null, when fetching the bundle throws, or
     * when the bundle is null, so the combo renders with no choices.
     */
    private OptionList getLocalizedOptions(String commonPrefix, String[] names, String[] values) {
        if ((null == names) || (null == values)) {
            return new OptionList();
        }

        UWCPreferences uwcResBundle = null;
        try {
            uwcResBundle = UWCUserHelper.getResourceBundle(getRequestContext());
        }
        catch(UWCException uwcExcep) {
            return new OptionList();
        }
        
        if (null != uwcResBundle) {
            return UWCUtils.getLocalizedOptionList(uwcResBundle, commonPrefix, names, values);
        }

        return new OptionList();
    }

    /**
     * Every call looks up the same named instance, so the bound children and the request handler
     * all read and write one shared model.
     */
    private EventsModel getEventsModel()
    {
        return (EventsModel)getRequestContext().getModelManager()
            .getModel(eventsModelClass == null
                      ? (eventsModelClass = classForName("com.sun.uwc.calclient.model.EventsModel"))
                      : eventsModelClass,
                      "calquickadd");
    }

    /**
     * Pulls the display date from page session and the time zone from setTimeZone or the calendar
     * base model, then pushes the derived values into the five combos.
     */
    private void setContextDate() {
        ViewBean parent = (ViewBean)getParent();

        String dateStr = null;
        DateTime startDateTime = null;
        DateTime nowDate = null;

        TimeZone uTimeZone = null;
        CalendarBaseModel calendarBaseModel = UWCUserHelper.getCalendarBaseModel(reqCtx);
        
        if(null != _tz) {
            // TimeZone.getTimeZone returns GMT for an unknown ID instead of null, so the fallback
            // below applies only when _tz is null.
            uTimeZone = TimeZone.getTimeZone(_tz);
        }
        if(null == uTimeZone) {
            uTimeZone = calendarBaseModel.getTimeZone();
        }
        dateStr = (String)parent.getPageSessionAttribute("date");
        // The handler later reads this attribute back to set the event's time zone.
        parent.setPageSessionAttribute("tzid", uTimeZone.getID());

        try 
        {
            nowDate = new DateTime(uTimeZone);
            // nowDate is built before parsing, so an unparsable "date" attribute falls back to the
            // current date.
            startDateTime = new DateTime(dateStr, uTimeZone);
        }catch(ParseException pEx)
        {
            startDateTime = nowDate;
        }

        // calendar field numbers: 14 millisecond, 2 month, 5 day of month, 1 year
        startDateTime.set(14, 0);
        
        ((ComboBox)getChild(CHILD_COMBO_MONTH)).setValue(UWCConstants.monthValues[startDateTime.get(2)]);
        ((ComboBox)getChild(CHILD_COMBO_DATE)).setValue(UWCConstants.dayValues[startDateTime.get(5)-1]);
        ((ComboBox)getChild(CHILD_COMBO_YEAR)).setValue(UWCConstants.yearValues[startDateTime.get(1)-2000]);

        ((ComboBox)getChild(CHILD_COMBO_HOURS)).setValue(UWCUtils.getHoursValue(nowDate, usersTimeFormatPref));
        ((ComboBox)getChild(CHILD_COMBO_MINUTES)).setValue(UWCUtils.getMinutesValue(nowDate, usersTimeFormatPref));

    }

    /**
     * Fills reqCtx, uwcResourceBundle and usersTimeFormatPref once for the whole instance; with no
     * request context it returns before touching the other two.
     */
    private void getUserPreferences(){
        
        reqCtx  = getRequestContext();
        if (null == reqCtx)
            return;

        try {
            // A bundle failure leaves the field null; the hour combos still pass it to UWCUtils.
            uwcResourceBundle = UWCUserHelper.getResourceBundle(reqCtx);
        }catch(UWCException uwcExcep) {
            uwcResourceBundle = null;
        }
        
        uPrefs = UWCUserHelper.getUserPrefModel(reqCtx);
        if (null != uPrefs) {
            //make sure the prefs have been initialized...
            try {
                // Initialization errors are swallowed, so the time format is still read from
                // whatever state the preferences reached.
                if(false == uPrefs.getInitialized()) {
                   //if not intialized by the calmanager..then initialize it here
                   uPrefs.initializeCommonPreferences();
                }
            }catch(UWCException uwcExcep) {
            }
                
            usersTimeFormatPref = uPrefs.getTimeFormat();
            if (null == usersTimeFormatPref) {
                usersTimeFormatPref = "12";
            }
        }
        else {
            usersTimeFormatPref = "12";            
        }
    }

    /**
     * Lazily filled caches of framework and model classes, shared by all instances.
     */
    private static Class buttonClass;
    private static Class textFieldClass;
    private static Class comboBoxClass;
    private static Class uwcResourceBundleModelClass;    
    private static Class eventsModelClass;    

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
     * callers' conditional expressions need no try blocks.
     */
    static Class classForName(String s)
    {
        try {
            return Class.forName(s);
        }
        catch(ClassNotFoundException _x) {
            throw new NoClassDefFoundError(_x.getMessage());
        }
    }

    static
    {
        uwcLogger = UWCLogger.getLogger("uwc");
    }
}
