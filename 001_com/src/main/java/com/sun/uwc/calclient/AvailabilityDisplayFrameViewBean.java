/*
 * Backs the availability frame page by building hidden date, time and duration fields, reading the
 * user's calendar preferences and running two free/busy models before the page renders. A
 * check-availability submit fills inviteeList from the posted, $-separated calendar id list. It
 * may also move the start date one day back or forward, then reloads preferences and forwards.
 * beginDisplay then copies the field values into the models and executes them. The first display
 * in a page session instead seeds the fields from request parameters and preferences through
 * setDefaultDateValues. Preferences and models are cached on the bean instance, and
 * getUserPreferences must run before code that parses the preference strings.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.JspDisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.meltatra.jato.view.html.Button;
import com.meltatra.jato.view.html.HREF;
import com.meltatra.jato.view.html.HiddenField;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.PropertiesException;
import com.sun.uwc.calclient.model.FreeBusyModel;
import com.sun.uwc.calclient.model.FreeBusyTimeSlotModel;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalUserPreferencesModel;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.model.UserPreferencesModel;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;
import com.sun.uwc.common.util.UWCUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;

public class AvailabilityDisplayFrameViewBean extends ViewBeanBase {
    public static final String PAGE_NAME = "AvailabilityDisplayFrame";
    public static final String DEFAULT_DISPLAY_URL =
            "/uwc/calclient/availabilitydisplayframe.jsp";
    
    /**
     * Names of the hidden fields the page posts back. The start day, month, year and minutes names
     * also serve as field keys when values are pushed into FreeBusyModel and
     * FreeBusyTimeSlotModel. Start hours and duration use the separate model keys "starthour",
     * "durationHours" and "durationMinutes".
     */
    public static final String CHILD_HIDDEN_START_DATE_DAY = "startday";
    public static final String CHILD_HIDDEN_START_DATE_MONTH = "startmonth";
    public static final String CHILD_HIDDEN_START_DATE_YEAR = "startyear";
    public static final String CHILD_HIDDEN_START_TIME_HOURS = "starthours";
    public static final String CHILD_HIDDEN_START_TIME_MINUTES = "startminutes";
    public static final String CHILD_HIDDEN_DURATION_HOURS = "durationhours";
    public static final String CHILD_HIDDEN_DURATION_MINUTES =
            "durationminutes";
    public static final String CHILD_HIDDEN_INVITEE_LIST = "inviteelist";
    public static final String CHILD_TILED_VIEW_FREEBUSY = "freeBusyTileView";
    public static final String CHILD_TILED_VIEW_DISPLAYTIMESLOT =
            "displaytimeslot";
    /**
     * Carries the posted calendar ids as one string joined by "$", which
     * handleCheckavailabilityRequest splits into inviteeList.
     */
    public static final String CHILD_HIDDEN_CURRENTCALIDSLIST = "calidslist";
    public static final String CHILD_HIDDEN_CURRENTCNLIST = "cnlist";
    public static final String CHILD_BUTTON_CHECKAVAILABILITY =
            "Checkavailability";
    public static final String CHILD_STATICTEXTFIELD_DATE = "selecteddate";
    /**
     * Holds "previousday" or "nextday" when the user steps the date; any other value leaves the
     * date as posted.
     */
    public static final String CHILD_HIDDEN_SUBMITTYPE = "submitType";
    public static final String CHILD_HREF_NEXTDAY = "nextday";
    /**
     * Starts as "0" in createChild; beginDisplay sets it to "1" on the first display of a page
     * session.
     */
    public static final String CHILD_HIDDEN_ISRELOADNEEDED = "isreloadneeded";
    /**
     * Starts as "18" in createChild and is replaced by the time slot model's getNumberofSlots
     * after each display-slot execution in beginDisplay.
     */
    public static final String CHILD_HIDDEN_NO_OF_TIMESLOTS =
            "slotnos";
    private static Logger _availViewLogger = null;
    
    /**
     * Also acts as a load marker: createChild calls getUserPreferences while this is null, and
     * getUserPreferences assigns it, so preferences load once per instance unless a submit reloads
     * them.
     */
    private transient RequestContext reqCtx = null;
    /**
     * Lazily set by getUserPreferencesModel, but getUserPreferences overwrites it on every call,
     * so both methods share this cache.
     */
    private UserPreferencesModel uPrefs = null;
    private UWCPreferences uwcResourceBundle = null;
    /**
     * Per-instance caches filled on first use by getFreeBusyModel and getFreeBusyTimeSlotModel
     * from the request's model manager.
     */
    private FreeBusyModel fbModel = null;
    private FreeBusyTimeSlotModel fbTimeSlotModel = null;
    
    private static String CLASS_NAME = "AvailabilityDisplayFrameViewBean";
    
    // The order of values in the following array matters and should not be changed.
    private static String[] defaultAvailViewValues = {"13","4","2003","9", "0",
                                                     "8", "0", "20","ab"};
    /**
     * Request parameter names read only on a fresh page-session display in beginDisplay, together
     * with the plain "date" parameter.
     */
    private static final transient String DURATIONHRS_PARAM_KEY = "hours";
    private static final transient String DURATIONMINS_PARAM_KEY = "minutes";
    private static final transient String INVITEES_PARAM_KEY = "invitees";
    private static final transient String INVITEES_MAP_KEY = 
    new StringBuffer().append(CLASS_NAME).append(":InviteesMapKey").toString();

    /**
     * Page session key whose presence tells beginDisplay that this page session has already been
     * displayed once. The class name prefix keeps it distinct from other page session attributes.
     */
    private static final transient String IS_THIS_A_FRESH_PAGE_REQUEST = 
           new StringBuffer().append(CLASS_NAME).append(":IsThisAFreshPageRequest").toString();
    
    /**
     * Preference strings filled by getUserPreferences. The time format falls back to "12" when
     * missing and is compared with "24". Day start and day end are parsed as whole hours in
     * setDefaultDateValues. The interval is handed to the Duration constructor in beginDisplay.
     */
    private transient String usersTimeFormatPref = null;
    private transient String usersTimeZonePref = null;
    private transient String usersDayStart = null;
    private transient String usersDayEnd = null;
    private transient String usersInterval = null;
    /**
     * Calendar ids from the latest check-availability submit. It is reset to null at the start of
     * each submit and stays null when the id field is empty, in which case beginDisplay fetches no
     * free/busy data.
     */
    private ArrayList inviteeList = null;          
    
    static {
        _availViewLogger = UWCLogger.getLogger("uwc.calclient");
    }
    
    /**
     * Registration has to happen here, because createChild is reached later only for names that
     * registerChildren declared.
     */
    public AvailabilityDisplayFrameViewBean() {
        super(PAGE_NAME);
        _availViewLogger.entering(CLASS_NAME,
                "AvailabilityDisplayFrameViewBean()");
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        registerChildren();
        _availViewLogger.exiting(CLASS_NAME,
                "AvailabilityDisplayFrameViewBean()");
    }
    
    /**
     * Pairs every child name with its view class. Class objects are loaded through loadClass on
     * first need and kept in the static fields at the bottom, so later instances reuse them; the
     * HREF class is looked up on each call.
     */
    protected void registerChildren() {
        _availViewLogger.entering(CLASS_NAME,"registerChildren()");
        registerChild(CHILD_HIDDEN_START_DATE_DAY,
                hiddenFieldClass == null ? (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) : hiddenFieldClass);
        registerChild(CHILD_HIDDEN_START_DATE_MONTH,
                hiddenFieldClass == null ? (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) : hiddenFieldClass);
        registerChild(CHILD_HIDDEN_START_DATE_YEAR,
                hiddenFieldClass == null ? (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) : hiddenFieldClass);
        registerChild(CHILD_HIDDEN_START_TIME_HOURS,
                hiddenFieldClass == null ? (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) : hiddenFieldClass);
        registerChild(CHILD_HIDDEN_START_TIME_MINUTES,
                hiddenFieldClass == null ? (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) : hiddenFieldClass);
        registerChild(CHILD_HIDDEN_DURATION_HOURS,
                hiddenFieldClass == null ? (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) : hiddenFieldClass);
        registerChild(CHILD_HIDDEN_DURATION_MINUTES,
                hiddenFieldClass == null ? (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) : hiddenFieldClass);
        registerChild(CHILD_HIDDEN_INVITEE_LIST,
                hiddenFieldClass == null ? (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) : hiddenFieldClass);
        registerChild(CHILD_TILED_VIEW_FREEBUSY,
                freeBusyTileViewClass == null ? (freeBusyTileViewClass =
                loadClass("com.sun.uwc.calclient.FreeBusyTileView")) : freeBusyTileViewClass);
        registerChild(CHILD_TILED_VIEW_DISPLAYTIMESLOT,
                freeBusyTimeSlotTileViewClass == null ? (freeBusyTimeSlotTileViewClass =
                loadClass("com.sun.uwc.calclient.FreeBusyTimeSlotTileView")) : freeBusyTimeSlotTileViewClass);   
        registerChild(CHILD_HIDDEN_CURRENTCALIDSLIST,
                hiddenFieldClass == null ? (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) : hiddenFieldClass);
        registerChild(CHILD_HIDDEN_CURRENTCNLIST,
                hiddenFieldClass == null ? (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) : hiddenFieldClass);
        registerChild(CHILD_BUTTON_CHECKAVAILABILITY,
                buttonClass == null ? (buttonClass = loadClass("com.meltatra.jato.view.html.Button")) : buttonClass);
        registerChild(CHILD_STATICTEXTFIELD_DATE,
                staticTextFieldClass == null ? (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")) : staticTextFieldClass);
        registerChild(CHILD_HIDDEN_SUBMITTYPE,
                hiddenFieldClass == null ? (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) : hiddenFieldClass);
        registerChild(CHILD_HREF_NEXTDAY,
                loadClass("com.meltatra.jato.view.html.HREF"));
        registerChild(CHILD_HIDDEN_ISRELOADNEEDED,
                hiddenFieldClass == null ? (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) : hiddenFieldClass);
        registerChild(CHILD_HIDDEN_NO_OF_TIMESLOTS,
                hiddenFieldClass == null ? (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) : hiddenFieldClass);
        _availViewLogger.exiting(CLASS_NAME, "registerChildren()");
    }
    
    /**
     * Builds the child view for a registered name. Date, time and duration fields are bound to
     * FreeBusyModel under a model field name, while the rest are unbound. A name matching no
     * branch returns null.
     */
    protected View createChild(String childName) {
        _availViewLogger.entering(CLASS_NAME,
                new StringBuffer().append("createChild(").append(childName).append(")").toString());
        // Loading preferences before the first child is built ensures the preference fields are
        // set before beginDisplay or setDefaultDateValues read them.
        if ( null == reqCtx ) {
            getUserPreferences();
        }
        // defaultAvailViewValues is indexed by position: 0 to 4 seed the start day, month, year,
        // hour and minutes fields, 5 and 6 the duration hours and minutes, and 7 the invitee list.
        // setDefaultDateValues also reads 4 and 6 directly.
        if (childName.equals(CHILD_HIDDEN_START_DATE_DAY)) {
            return new HiddenField(this, getFreeBusyModel(), childName,
                    "startday", defaultAvailViewValues[0]);
        } else if (childName.equals(CHILD_HIDDEN_START_DATE_MONTH)) {
            return new HiddenField(this, getFreeBusyModel(), childName,
                    "startmonth", defaultAvailViewValues[1]);
        } else if (childName.equals(CHILD_HIDDEN_START_DATE_YEAR)) {
            return new HiddenField(this, getFreeBusyModel(), childName,
                    "startyear", defaultAvailViewValues[2]);
        } else if (childName.equals(CHILD_HIDDEN_START_TIME_HOURS)) {
            // The bound model field is "starthour" while the child is "starthours", so code
            // writing to the models uses the literal "starthour".
            return new HiddenField(this, getFreeBusyModel(), childName,
                    "starthour", defaultAvailViewValues[3]);
        } else if(childName.equals(CHILD_HIDDEN_START_TIME_MINUTES)){
            return new HiddenField(this, getFreeBusyModel(), childName,
                    "startminutes", defaultAvailViewValues[4]);
        }else if (childName.equals(CHILD_HIDDEN_DURATION_HOURS)) {
            return new HiddenField(this,getFreeBusyModel(), childName,
                    "durationHours", defaultAvailViewValues[5]);
        } else if (childName.equals(CHILD_HIDDEN_DURATION_MINUTES)) {
            return new HiddenField(this,getFreeBusyModel(), childName,
                    "durationMinutes", defaultAvailViewValues[6]);
        } else if (childName.equals(CHILD_HIDDEN_INVITEE_LIST)) {
            // The invitee list field has no model, so its value lives only in the view.
            return new HiddenField(this, childName, defaultAvailViewValues[7]);
        } else if (childName.equals(CHILD_TILED_VIEW_FREEBUSY)) {
            return new FreeBusyTileView(this, CHILD_TILED_VIEW_FREEBUSY);
        } else if (childName.equals(CHILD_TILED_VIEW_DISPLAYTIMESLOT)) {
            // "calfreebusytimeslot" is the same name getFreeBusyTimeSlotModel uses to look up the
            // cached time slot model.
            return new FreeBusyTimeSlotTileView(this,
                    CHILD_TILED_VIEW_DISPLAYTIMESLOT,
                    "calfreebusytimeslot");
        }else if (childName.equals(CHILD_HIDDEN_CURRENTCALIDSLIST)){
            return new HiddenField(this, childName, "");
        } else if (childName.equals(CHILD_HIDDEN_CURRENTCNLIST)) {
            return new HiddenField(this, childName, "");
        } else if (childName.equals(CHILD_BUTTON_CHECKAVAILABILITY)) {
            return new Button(this, CHILD_BUTTON_CHECKAVAILABILITY, "");
        } else if (childName.equals(CHILD_STATICTEXTFIELD_DATE)) {
            return new StaticTextField(this,childName,null);
        } else if (childName.equals(CHILD_HIDDEN_SUBMITTYPE)) {
            return new HiddenField(this,childName,"");
        } else if (childName.equals(CHILD_HREF_NEXTDAY)) {
            return new HREF(this,childName,"");
        } else if (childName.equals(CHILD_HIDDEN_ISRELOADNEEDED)) {
            return new HiddenField(this,childName,"0");
        } else if (childName.equals(CHILD_HIDDEN_NO_OF_TIMESLOTS)) {
            return new HiddenField(this,childName,"18");
        }
        _availViewLogger.exiting(CLASS_NAME, "createChild()");
        return null;
    }
    
    
    private UserPreferencesModel getUserPreferencesModel() {
        _availViewLogger.entering(CLASS_NAME, "getUserPreferencesModel()");
        if(null != uPrefs) {
            _availViewLogger.exiting(CLASS_NAME,
                    "getUserPreferencesModel()");
            return uPrefs;
        }
        uPrefs = UWCUserHelper.getUserPrefModel(getRequestContext());
        _availViewLogger.exiting(CLASS_NAME, "getUserPreferencesModel()");
        return uPrefs;
    }
    
    private UWCPreferences getUWCResourceBundle() {        
        _availViewLogger.entering(CLASS_NAME, "getUWCResourceBundle()");
        if (null != uwcResourceBundle) {                            
            return uwcResourceBundle;
        }
        try {
            uwcResourceBundle = 
                    UWCUserHelper.getResourceBundle(getRequestContext());                    
            _availViewLogger.exiting(CLASS_NAME, "getUWCResourceBundle()");
            return uwcResourceBundle;
        } catch (UWCException ex) {
            _availViewLogger.warning("Could not obtain Resource Bundle!");
            return null;
        }
    }
    
    /**
     * Runs before rendering and takes one of three paths. On the first display in a page session
     * it either seeds defaults and shows empty slots, or, when both invitees and date parameters
     * are present, returns after only setting the reload flag. On later displays it copies the
     * posted fields into the slot model, fetches free/busy data when inviteeList is set, and then
     * executes the display-slot context.
     */
    public void beginDisplay(DisplayEvent event) throws ModelControlException {
        super.beginDisplay(event);
        Object unusedObject = null;
        int unusedInt = 0;
        Object unusedObject1 = null;
        Duration duration = null;
        try {
            // When usersInterval is set it becomes the slot duration; otherwise the fixed
            // Duration(0,30) is used. A PropertiesException is swallowed, leaving duration null,
            // which then reaches setSplitHour as null and skips setInterval.
            if ( null != usersInterval ) {
                if (_availViewLogger.isLoggable(Level.FINEST)) {
                    _availViewLogger.finest("Users Interval is not NULL!!. It is " + usersInterval);
                }
                duration = new Duration(usersInterval);
            } else {
                duration = new Duration(0,30);
            }
        }catch (PropertiesException pe) {
            
        }
        String usersTimeZonePref = this.usersTimeZonePref;
        
        // A missing time zone preference falls back to "GMT". TimeZone.getTimeZone also returns
        // GMT for an id it does not recognise, so any trimmed string yields a usable zone.
        String timezoneStr = usersTimeZonePref;
        if ( null == timezoneStr) {
            timezoneStr = "GMT";
        }
        TimeZone timeZone = TimeZone.getTimeZone( timezoneStr.trim() );
        Object dateAttr = getPageSessionAttribute(
                AvailabilityDisplayFrameViewBean.IS_THIS_A_FRESH_PAGE_REQUEST);
        if ( null == dateAttr ) {
            _availViewLogger.finest("This is a Fresh Request");
            // The marker is stored before any work, so every later display in this page session
            // skips this block even if the rest of this display fails.
            setPageSessionAttribute(IS_THIS_A_FRESH_PAGE_REQUEST, 
                    new ArrayList());
            
            // The cast assumes a JSP display event, because the raw servlet request is needed to
            // read the launch parameters.
            ServletRequest tempServletRequest = ((JspDisplayEvent)event).
                    getPageContext().getRequest();
            String durHrs = tempServletRequest.getParameter(DURATIONHRS_PARAM_KEY);
            String invitees = tempServletRequest.getParameter(INVITEES_PARAM_KEY);
            String durMins = tempServletRequest.getParameter(DURATIONMINS_PARAM_KEY);
            String dateStr = tempServletRequest.getParameter("date");
            
            // Default the reload flag to "1" for a fresh request.
            setDisplayFieldValue(CHILD_HIDDEN_ISRELOADNEEDED, "1");
            // Handles a fresh request missing invitees or a date. The fields are seeded from
            // parameters and preferences, copied into the slot model, and the date label is set.
            // The slot model then runs in display-slot context with the user's zone and split, and
            // the resulting slot count is recorded.
            if (null == invitees || null == dateStr) {
                setDefaultDateValues(dateStr,durHrs,durMins);
                updateFreeBusyTimeSlotModelFields();
                setDisplayDate();
                CalendarExecutionModelContext tmpContext =
                    new CalendarExecutionModelContext(
                    CalendarExecutionModelContext.
                    FREEBUSYMODEL_DISPLAYTIMESLOT_CONTEXT);
                FreeBusyTimeSlotModel fbModel = getFreeBusyTimeSlotModel();
                fbModel.setTimeZone( timeZone );
                fbModel.setSplitHour( duration );
                fbModel.execute( tmpContext );
                setDisplayFieldValue(CHILD_HIDDEN_NO_OF_TIMESLOTS,
                        Integer.toString(fbModel.getNumberofSlots()));
                
                return ;
            } else if ( null != invitees ) {
                return;
            }
        }        
        // Later displays in the page session. The cached slot model gets the zone and split and
        // receives the current field values, which may have been rolled by rollDate during the
        // submit.
        FreeBusyTimeSlotModel fbModel = getFreeBusyTimeSlotModel();
        fbModel.setTimeZone( timeZone );
        fbModel.setSplitHour( duration );
        updateFreeBusyTimeSlotModelFields();

        FreeBusyModel freeBusyModel = getFreeBusyModel();
        CalendarExecutionModelContext context = null;

        // inviteeList is filled only by handleCheckavailabilityRequest. Without it, only the
        // display-slot execution below runs.
        if ( null == inviteeList ){
            _availViewLogger.finest("inviteeList is null");
        } else {
            // Add the calids list to the free busy model
            getFreeBusyModel().addCalidList(inviteeList);

            // Execute the free busy model
            freeBusyModel.setTimeZone( timeZone );
            // The interval is applied only when a Duration was built; otherwise FreeBusyModel
            // keeps whatever interval it already had.
            if ( null != duration ) {
                freeBusyModel.setInterval( duration );
            }
            context =
                new CalendarExecutionModelContext(
                   CalendarExecutionModelContext.
                        FETCH_FREEBUSY_CONTEXT);
            // The free/busy model fetches data for the calendar ids added above, in the user's
            // zone.
            getFreeBusyModel().execute(context);
            
            // A second time slot model registered as "freebusytimeslot", not the cached
            // "calfreebusytimeslot", gets the same zone, split and field values. It is executed
            // with the same fetch context.
            FreeBusyTimeSlotModel fbSlotModel =
                (FreeBusyTimeSlotModel) getRequestContext().
                    getModelManager().getModel(
                        freeBusyTimeSlotModelClass == null ? (freeBusyTimeSlotModelClass = 
                            loadClass("com.sun.uwc.calclient.model.FreeBusyTimeSlotModel")) : freeBusyTimeSlotModelClass, 
                        "freebusytimeslot");
            fbSlotModel.setTimeZone( timeZone );
            fbSlotModel.setSplitHour( duration );
            fbSlotModel.setValue( "startday", (String) getDisplayFieldValue(
                            CHILD_HIDDEN_START_DATE_DAY) );
            fbSlotModel.setValue( "startmonth", (String) getDisplayFieldValue(
                            CHILD_HIDDEN_START_DATE_MONTH) );
            fbSlotModel.setValue( "startyear", (String) getDisplayFieldValue(
                            CHILD_HIDDEN_START_DATE_YEAR) );
            fbSlotModel.setValue( "starthour", (String) getDisplayFieldValue(
                            CHILD_HIDDEN_START_TIME_HOURS) );
            fbSlotModel.setValue( "startminutes", (String) getDisplayFieldValue(
                            CHILD_HIDDEN_START_TIME_MINUTES) );
            fbSlotModel.setValue( "durationHours", (String) getDisplayFieldValue(
                            CHILD_HIDDEN_DURATION_HOURS) );
            fbSlotModel.setValue( "durationMinutes", (String) getDisplayFieldValue(
                            CHILD_HIDDEN_DURATION_MINUTES) );
            fbSlotModel.execute(context);
        }

        // In every non-returning path the cached slot model runs last in display-slot context,
        // after the date label is refreshed. Its slot count replaces the hidden default.
        context =
                new CalendarExecutionModelContext(
                CalendarExecutionModelContext.
                FREEBUSYMODEL_DISPLAYTIMESLOT_CONTEXT);
        setDisplayDate();
        fbModel.execute( context );

        setDisplayFieldValue(CHILD_HIDDEN_NO_OF_TIMESLOTS,
                  Integer.toString(fbModel.getNumberofSlots()));
    }
    
    /**
     * Parses the posted id list, optionally steps the date, reloads preferences and forwards for
     * display. For example, "a$b$c" becomes inviteeList ["a","b","c"]. The "$" is escaped because
     * String.split takes a regular expression, and a bare "$" would match only the end of the
     * input.
     */
    public void handleCheckavailabilityRequest( RequestInvocationEvent event ) 
    throws ServletException, IOException{
        inviteeList = null;
        Object unusedObject = null;
        String calIds =
                (String) getDisplayFieldValue(CHILD_HIDDEN_CURRENTCALIDSLIST);
        if ( null != calIds && calIds.length() > 0 ){
            if (_availViewLogger.isLoggable(Level.FINEST)) {
                _availViewLogger.finest("Calidslist is "+calIds);
            }
            
            String[] calids = calIds.split("\\$");
            
            inviteeList = new ArrayList(); 
            
            if (calids != null) {
                if (_availViewLogger.isLoggable(Level.FINEST)) {
                    _availViewLogger.finest("calids length  is "+calids.length);
                }
                for(int i = 0;i < calids.length; i++){
                    inviteeList.add(calids[i]);
                    if (_availViewLogger.isLoggable(Level.FINEST)) {
                        _availViewLogger.finest("calid["+i+"] = "+calids[i]);
                    }
                }
            }
        } else {
            _availViewLogger.finest("No Calids Present");
        }
           
        // determine if we need to move to previous or next 
        // day.
        String submitType = (String) getDisplayFieldValue(CHILD_HIDDEN_SUBMITTYPE);
        // Only the exact values "previousday" and "nextday" roll the date; anything else keeps the
        // posted day.
        if(submitType.equals("previousday")){
            rollDate( false );
        }else if (submitType.equals("nextday")){
            rollDate( true );
        }
         
        // Preferences are reloaded here, which also reassigns reqCtx, so the display after
        // forwardTo uses current time zone, format and interval values.
        getUserPreferences();
         
        forwardTo();
    }
    
    /**
     * Moves the start date fields by one day and mirrors them into FreeBusyModel. For example,
     * month "12", day "31", year "2009" gives setMonth(11), and adding one day yields MONTH 0,
     * DAY_OF_MONTH 1, YEAR 2010. These are read back as monthNumValues[0], dayValues[0] and
     * yearValues[10]. The year tables are indexed from 2000, so the year must be 2000 or later and
     * within yearValues.
     */
    private void rollDate(boolean isForward) {
        String monthVal = (String) getDisplayFieldValue(CHILD_HIDDEN_START_DATE_MONTH);
        if (_availViewLogger.isLoggable(Level.FINEST)) {
            _availViewLogger.finest("Month="+monthVal);
        }
        String dayVal = (String) getDisplayFieldValue(CHILD_HIDDEN_START_DATE_DAY);
        if (_availViewLogger.isLoggable(Level.FINEST)) {
            _availViewLogger.finest("day="+dayVal);
        }
        String yearVal = (String) getDisplayFieldValue(CHILD_HIDDEN_START_DATE_YEAR);
        if (_availViewLogger.isLoggable(Level.FINEST)) {
            _availViewLogger.finest("Year="+yearVal);
        }
        DateTime date = new DateTime();
        // The posted month is one-based, while the value read back through Calendar.MONTH indexes
        // monthNumValues from zero, hence the minus one here.
        date.setMonth(Integer.parseInt(monthVal)-1);
        date.setDay(Integer.parseInt(dayVal));
        date.setYear(Integer.parseInt(yearVal));
        date.setSeconds(0);
        if(isForward){
            date.add(Calendar.DATE,1);
        }else{
            date.add(Calendar.DATE,-1);
        }
        String newMonth = UWCConstants.monthNumValues[date.get(Calendar.MONTH)];
        if (_availViewLogger.isLoggable(Level.FINEST)) {
            _availViewLogger.finest("After Roll, Month="+newMonth);
        }
        String newDay = UWCConstants.dayValues[date.get(Calendar.DAY_OF_MONTH)-1];
        if (_availViewLogger.isLoggable(Level.FINEST)) {
            _availViewLogger.finest("After Roll, day ="+newDay);
        }
        String newYear = UWCConstants.yearValues[date.get(Calendar.YEAR)-2000];
        if (_availViewLogger.isLoggable(Level.FINEST)) {
            _availViewLogger.finest ("After Roll, year ="+newYear);
        }
        
        // Only the hidden fields and FreeBusyModel are updated here; beginDisplay later copies the
        // fields into the time slot model through updateFreeBusyTimeSlotModelFields.
        setDisplayFieldValue(CHILD_HIDDEN_START_DATE_MONTH,newMonth);
        setDisplayFieldValue(CHILD_HIDDEN_START_DATE_DAY,newDay);
        setDisplayFieldValue(CHILD_HIDDEN_START_DATE_YEAR,newYear);
        FreeBusyModel fbModel = getFreeBusyModel();
        fbModel.setValue(CHILD_HIDDEN_START_DATE_DAY,newDay);
        fbModel.setValue(CHILD_HIDDEN_START_DATE_MONTH,newMonth);
        fbModel.setValue(CHILD_HIDDEN_START_DATE_YEAR,newYear);
    }
    
    /**
     * Seeds the start date, start hour and duration for a fresh display. The date comes from the
     * date parameter or today, both in the user's zone. The duration comes from the hours and
     * minutes parameters when both are given, otherwise from the day start and day end
     * preferences. The same values are then pushed into FreeBusyModel.
     */
    private void setDefaultDateValues(String dateStr,String durHrs,String durMins){
        FreeBusyModel fbModel = getFreeBusyModel();
        
        String timezoneStr = usersTimeZonePref;
        if ( null == timezoneStr) {
            timezoneStr = "GMT";
            if (_availViewLogger.isLoggable(Level.FINEST)) {
                _availViewLogger.finest("timezoneStr set to GMT: " + timezoneStr);
            }
        }
        TimeZone tz = TimeZone.getTimeZone( timezoneStr.trim() );
        if (_availViewLogger.isLoggable(Level.FINEST)) {
            _availViewLogger.finest("timezoneStr tz.getID: " + tz.getID());
        }
        
        DateTime date = null;
        
        try {
            // A null date means today in the user's zone. An unparseable date is logged and also
            // falls back to today, so this method always has a date.
            if (null == dateStr) {
                date =  new DateTime(tz);
            } else {
                date =  new DateTime(dateStr, tz);
            }
        } catch (ParseException ex) {
            _availViewLogger.warning("Could not parse date parameter: " + dateStr);
            date =  new DateTime(tz);
        }        
        // Calendar fields become table indexes: MONTH is already zero-based, DAY_OF_MONTH is
        // shifted by one, and YEAR is offset from 2000.
        String month = UWCConstants.monthNumValues[date.get(Calendar.MONTH)];
        if (_availViewLogger.isLoggable(Level.FINEST)) {
            _availViewLogger.finest("Month="+month);
        }
        String day = UWCConstants.dayValues[date.get(Calendar.DAY_OF_MONTH)-1];
        if (_availViewLogger.isLoggable(Level.FINEST)) {
            _availViewLogger.finest("Day ="+day);
        }
        String year = UWCConstants.yearValues[date.get(Calendar.YEAR)-2000];
        if (_availViewLogger.isLoggable(Level.FINEST)) {
            _availViewLogger.finest("Year ="+year);
        }
        setDisplayFieldValue(CHILD_HIDDEN_START_DATE_MONTH,month);
        setDisplayFieldValue(CHILD_HIDDEN_START_DATE_DAY,day);
        setDisplayFieldValue(CHILD_HIDDEN_START_DATE_YEAR,year);
        // Default start time and duration to the user's day start and end preferences
        String dayStart = usersDayStart;
        String dayEnd = usersDayEnd;
        String durationMinutes = defaultAvailViewValues[6];
        // Explicit duration parameters are used as given, and the start hour field keeps its
        // current value, the createChild default on a new field.
        if(null != durHrs && null != durMins ){
            setDisplayFieldValue(CHILD_HIDDEN_DURATION_HOURS,durHrs);
            setDisplayFieldValue(CHILD_HIDDEN_DURATION_MINUTES,durMins);
            durationMinutes = durMins;
        } else{
            // Example with day start "8" and day end "18": in 24-hour mode the start field becomes
            // "8", and in 12-hour mode 8 is at most 11, so hoursIn12HourFormatValues[8] is used. A
            // start of 13 in 12-hour mode becomes index 1. The duration hours come from
            // hoursIn24HourFormatNames[18 - 8], that is, index 10. Both preferences must be
            // numeric, and day end must not be below day start.
            int dayStartInt = Integer.parseInt(dayStart);
            int dayEndInt = Integer.parseInt(dayEnd);
            // usersTimeFormatPref must already be set by getUserPreferences, which guarantees "12"
            // when the preference is missing and a request context exists.
            if (this.usersTimeFormatPref.equals("24")) {
                setDisplayFieldValue(CHILD_HIDDEN_START_TIME_HOURS,usersDayStart);
            } else {
                int startHour = dayStartInt;
                if(startHour > 11){
                    startHour = startHour - 12;
                }
                String hrs = UWCConstants.
                        hoursIn12HourFormatValues[startHour];
                setDisplayFieldValue(CHILD_HIDDEN_START_TIME_HOURS,hrs);
            }
            String hrs = UWCConstants.
                    hoursIn24HourFormatNames[dayEndInt - dayStartInt];
            setDisplayFieldValue(CHILD_HIDDEN_DURATION_HOURS,hrs);
        }
        
        // Start minutes always take the default at index 4, and duration minutes take the
        // parameter or the default at index 6. Start hour and duration hours are read back from
        // the display fields just set, so both time formats go through one path.
        fbModel.setValue(CHILD_HIDDEN_START_DATE_DAY,day);
        fbModel.setValue(CHILD_HIDDEN_START_DATE_MONTH,month);
        fbModel.setValue(CHILD_HIDDEN_START_DATE_YEAR,year);
        fbModel.setValue("starthour",getDisplayFieldValue(CHILD_HIDDEN_START_TIME_HOURS));
        fbModel.setValue(CHILD_HIDDEN_START_TIME_MINUTES,defaultAvailViewValues[4]);
        fbModel.setValue("durationHours",getDisplayFieldValue(CHILD_HIDDEN_DURATION_HOURS));
        fbModel.setValue("durationMinutes",durationMinutes);
    }
    
    /**
     * Reads common and calendar preferences into the instance fields, initialising each
     * preferences model if needed. Initialisation failures are logged and the values are still
     * read. A missing common preferences model leaves only the time format, set to "12". A missing
     * calendar preferences model leaves day start, day end and interval unchanged. A null request
     * context changes nothing apart from reqCtx itself.
     */
    private void getUserPreferences() {
        _availViewLogger.entering(CLASS_NAME, ":getUserPreferences()");
        reqCtx = getRequestContext();
        
        if ( null != reqCtx ) {
            /* Get the user preferences for common preferences */
            uPrefs = UWCUserHelper.getUserPrefModel(reqCtx);
            if (null != uPrefs) {
                try {
                    // Initialisation runs only while the model reports itself uninitialised, so
                    // repeated calls during one session reuse the loaded values.
                    if (false == uPrefs.getInitialized())
                        uPrefs.initializeCommonPreferences();
                }catch (UWCException ex) {
                    if (_availViewLogger.isLoggable(Level.SEVERE)) {
                        _availViewLogger.severe("initializeCommonPreferences: "  + ex);
                    }
                }
                usersTimeFormatPref = uPrefs.getTimeFormat();
                usersTimeZonePref = uPrefs.getTimeZone();
                if (_availViewLogger.isLoggable(Level.FINEST)) {
                    _availViewLogger.finest("usersTimeFormatPref: "
                            + usersTimeFormatPref);
                    _availViewLogger.finest("usersTimeZonePref: "
                            + usersTimeZonePref);
                }
                if ( null == usersTimeFormatPref) {
                    usersTimeFormatPref = "12";
                    if (_availViewLogger.isLoggable(Level.FINEST)) {
                        _availViewLogger.finest("usersTimeFormatPref: "
                                + "setting to default value: " + usersTimeFormatPref);
                    }
                }            
            } else {
                if (_availViewLogger.isLoggable(Level.FINEST)) {
                    _availViewLogger.finest("uPrefs: Couldn't get UserPreferencesModel object");
                }
                usersTimeFormatPref = "12";
            }
            
            
            /* Get the user preferences for calendar preferences */
            CalUserPreferencesModel calUserPrefs = UWCUserHelper.getCalUserPrefModel(reqCtx);
            // Day head and tail are stored as strings; setDefaultDateValues parses them as whole
            // hours when no duration parameters were sent.
            if (null != calUserPrefs) {
                try {
                    if (false == calUserPrefs.getInitialized())
                        calUserPrefs.initializeCalendarPreferences();
                } catch (UWCException ex) {
                    if (_availViewLogger.isLoggable(Level.SEVERE)) {
                        _availViewLogger.severe("initializeCalendarPreferences: "  + ex);
                    }
                }
                usersDayStart = calUserPrefs.getDayHead();
                usersDayEnd = calUserPrefs.getDayTail();
                usersInterval = calUserPrefs.getInterval();
            } else {
                _availViewLogger.severe("uPrefs: Couldn't get CalUserPreferencesModel object");
            }
        } else {
            _availViewLogger.severe("Request context is null");
        }
    }
    
    /**
     * Formats the start date held in the hidden fields for the date label, so it must run after
     * those fields are seeded or rolled. The month is converted to zero-based as in rollDate.
     */
    private void setDisplayDate(){
         String monthVal = (String) getDisplayFieldValue(CHILD_HIDDEN_START_DATE_MONTH);
         String dayVal = (String) getDisplayFieldValue(CHILD_HIDDEN_START_DATE_DAY);
         String yearVal = (String) getDisplayFieldValue(CHILD_HIDDEN_START_DATE_YEAR);
         DateTime date = new DateTime();
         date.setMonth(Integer.parseInt(monthVal)-1);
         date.setDay(Integer.parseInt(dayVal));
         date.setYear(Integer.parseInt(yearVal));
         date.setSeconds(0);
         setDisplayFieldValue(CHILD_STATICTEXTFIELD_DATE,UWCUtils.getDisplayableDayDate(getRequestContext(), date));
    }
    
    /**
     * Copies seven hidden field values into the cached time slot model. The date and start minutes
     * use the child names as keys; start hour and duration use the model's own literal keys.
     */
    private void updateFreeBusyTimeSlotModelFields(){
        FreeBusyTimeSlotModel fbModel = getFreeBusyTimeSlotModel();
        fbModel.setValue(CHILD_HIDDEN_START_DATE_DAY,(String) getDisplayFieldValue(CHILD_HIDDEN_START_DATE_DAY));
        fbModel.setValue(CHILD_HIDDEN_START_DATE_MONTH,(String) getDisplayFieldValue(CHILD_HIDDEN_START_DATE_MONTH));
        fbModel.setValue(CHILD_HIDDEN_START_DATE_YEAR,(String) getDisplayFieldValue(CHILD_HIDDEN_START_DATE_YEAR));
        fbModel.setValue("starthour",(String) getDisplayFieldValue(CHILD_HIDDEN_START_TIME_HOURS));
        fbModel.setValue(CHILD_HIDDEN_START_TIME_MINUTES,(String) getDisplayFieldValue(CHILD_HIDDEN_START_TIME_MINUTES));
        fbModel.setValue("durationHours",(String) getDisplayFieldValue(CHILD_HIDDEN_DURATION_HOURS));
        fbModel.setValue("durationMinutes",(String) getDisplayFieldValue(CHILD_HIDDEN_DURATION_MINUTES));
    }
    
    /**
     * Fetched once per bean instance from the model manager under "calfreebusy", so createChild,
     * rollDate and beginDisplay all work on the same FreeBusyModel.
     */
    private FreeBusyModel getFreeBusyModel(){
        _availViewLogger.entering(CLASS_NAME, "getFreeBusyModel()");
        if(null != fbModel){
            _availViewLogger.exiting(CLASS_NAME,  "getFreeBusyModel()");
            return fbModel;
        }
        fbModel = (FreeBusyModel) getRequestContext().
                getModelManager().getModel( 
                freeBusyModelClass == null ? (freeBusyModelClass = 
                    loadClass("com.sun.uwc.calclient.model.FreeBusyModel")) : freeBusyModelClass,
                "calfreebusy");
        _availViewLogger.exiting(CLASS_NAME, "getUserPreferencesModel()");
        return fbModel;
    }
    
    /**
     * Fetched once per bean instance under "calfreebusytimeslot". This is the model beginDisplay
     * executes in display-slot context and whose slot count it records.
     */
    private FreeBusyTimeSlotModel getFreeBusyTimeSlotModel(){
        _availViewLogger.entering(CLASS_NAME, "getFreeBusyModel()");
        if(null != fbTimeSlotModel){
            _availViewLogger.exiting(CLASS_NAME,  "getFreeBusyModel()");
            return fbTimeSlotModel;
        }
        fbTimeSlotModel = (FreeBusyTimeSlotModel) getRequestContext().
                getModelManager().getModel( 
                freeBusyTimeSlotModelClass == null ? (freeBusyTimeSlotModelClass = 
                    loadClass("com.sun.uwc.calclient.model.FreeBusyTimeSlotModel")) : freeBusyTimeSlotModelClass,
                "calfreebusytimeslot");
        _availViewLogger.exiting(CLASS_NAME, "getUserPreferencesModel()");
        return fbTimeSlotModel;
    }
    
    /** Loads a class by name.
    * Equivalent to Class.forName(className) but converts
    * ClassNotFoundException to NoClassDefFoundError.
    * @param className Fully qualified name of class to load
    * @return the class for that name
    */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    /**
     * Static caches of loaded classes, shared by all instances and filled on first use through
     * loadClass.
     */
    static Class hiddenFieldClass;
    static Class freeBusyTileViewClass;
    static Class freeBusyTimeSlotTileViewClass;
    static Class buttonClass;
    static Class staticTextFieldClass;
    static Class freeBusyTimeSlotModelClass;
    static Class freeBusyModelClass;
    
    
}
