/*
 * Builds JATO model rows that describe a user's calendars for display, one row per calendar, with
 * columns for id, name, description, owner, ACL and type. execute() picks a fetch by operation
 * name. The my-calendars context stores the owned, subscribed and group maps in the HTTP session.
 * The owned, subscribed and group contexts get those maps through UWCUserHelper, sort them by the
 * user's locale and write them as rows. searchCalendars() runs a search through the per-user
 * CalendarBaseModel and keeps the results, and retrieve() later turns them, or selected-calendar
 * data set beforehand, into tile rows. The request context and the values passed to the setters
 * must be in place before the fetch or load that reads them.
 */
package com.sun.uwc.calclient.model;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestParticipant;
import com.meltatra.jato.model.DefaultModel;
import com.meltatra.jato.model.ExecutingModel;
import com.meltatra.jato.model.InvalidContextException;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.ModelExecutionContext;
import com.sun.comclient.calendar.CalendarException;
import com.sun.comclient.calendar.CalendarStore;
import com.sun.comclient.calendar.CalendarStoreException;
import com.sun.comclient.calendar.ICalendar;
import com.sun.comclient.calendar.OperationNotSupportedException;
import com.sun.comclient.calendar.socs.SOCSCalendar;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalUserPreferencesModel;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.model.UWCModelControlException;
import com.sun.uwc.common.util.CalendarData;
import com.sun.uwc.common.util.OrderedMap;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.text.Collator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

/**
 * The calendar list model can be used to obtain a holder for 
 * calendars obtained for the current user.
 */
public class CalendarListModel extends DefaultModel 
                            implements ExecutingModel, RequestParticipant {

    //OperationName String
    public static final String SELECTED_CALENDARS_TILE_VIEW_CONTEXT =
                                    "SelectedCalendarsTileViewContext";

    /**
     * <code>CAL_ID</code> Calendar ID.
     */
    public static final String CAL_ID = "calid";

    /**
     * <code>CAL_DISPLAY_NAME</code> Calendar name.
     */
    public static final String CAL_DISPLAY_NAME = "calname";

    /**
     * <code>CAL_DESCRIPTION</code> Calendar description.
     */
    public static final String CAL_DESCRIPTION = "caldesc";

    /**
    * <code>CAL_PRIMARY_OWNER</code> Calendar primary owner.
    **/
    public static final String CAL_PRIMARY_OWNER = "calowner";

    /**
     * <code>CAL_ACL</code> Calendar ACL.
     */
    public static final String CAL_ACL = "calacl";

    /**
     * <code>CAL_TYPE</code> Calendar type.
     */
    public static final String CAL_TYPE = "caltype";

    /**
     * <code>IS_CALENDAR_SELECTED</code> Is calendar selected.
     */
    public static final String IS_CALENDAR_SELECTED = "IsCalendarSelected";

    /**
     * <code>CAL_SEARCH_STRING</code> Search string entered by the user.
     */
    public static final String CAL_SEARCH_STRING = "calsearchstring";
    
    /**
     * <code>IS_SUBSCRIBED</code> Is calendar subscribed.
     */
    public static final String IS_SUBSCRIBED = "IsSubscribed";

    /**
     * <code>ALLOW_CAL_SELECTION</code> Show or suppress check box.
     */
    public static final String ALLOW_CAL_SELECTION = "AllowCalSelection";
    
    /**
    * <code>CAL_DISPLAYABLE_INFO</code> Tile's Calendar information info.
    */
    public static final String CAL_DISPLAYABLE_INFO = "CalDisplayableInfo";

    /**
     * Logger used by every method; _log below refers to the same logger object.
     */
    private Logger _calModelLogger =
                    UWCLogger.getLogger("uwc.calclient.model");

    private Logger _log = _calModelLogger;

    /**
     * Calendar ids that fetchAdHocList() loads when no calendars were set with setCalendars().
     */
    private String[] _calids;

    /**
     * When non-null, fetchAdHocList() does nothing, because the calendars count as already
     * supplied.
     */
    private UWCCalendar[] _cals;

    /**
     * Search results from searchCalendars() or setSearchedCalendars(). Each call to
     * searchCalendars() replaces them, and loadSearchedCalendars() turns them into rows.
     */
    private ICalendar[] _searchedCals = null;

    /**
     * Input for loadSelectedCalendars(). Entries whose calid is null or blank produce no row.
     */
    private CalendarData[] _selectedCalData = null;
    
    /**
     * Calids already selected. writeCalendarTileData() sets ALLOW_CAL_SELECTION to "false" for a
     * calendar whose id is a key here.
     */
    private OrderedMap _selectedCalids = null;

    /**
     * Only the value "subscribe", in any letter case, changes behaviour: owned calendars are left
     * out of search rows, and subscribed ones are marked and cannot be selected.
     */
    private String _searchMode = null;

    /**
     * Filled by loadSearchedCalendars() just before it writes the rows, then read by
     * writeCalendarTileData(). It is null if the lookup failed.
     */
    private HashMap _subscribedMap = null; 
    
    /**
     * Number of rows appended by the last loadSearchedCalendars() call, counting rows whose data
     * failed to load.
     */
    private int _calendarTilesCount = 0;

    /**
     * Set through the RequestParticipant callback. Every fetch, load and update method reads the
     * request, session or user data from it, so it must be set first.
     */
    private RequestContext _requestContext;

    private String _methodTitle;
    
    private static final String CLASS_NAME = "CalendarListModel";

    /** 
     * Constructor function 
     */
    public CalendarListModel() {
    }

    /** 
     * Constructor function 
     */
    public CalendarListModel(String methodTitle) {
        // Passes the name on to DefaultModel.
        super(methodTitle);
    }

    public void setRequestContext(RequestContext rc) {
        // Called by the framework for each request. The stored context is the only way the model
        // reaches the session and user helpers.
        _requestContext = rc;
    }

    private void fetchMyCalendarList() throws UWCException {

        _calModelLogger.entering(CLASS_NAME, "fetchMyCalendarList");

        // getSession(false) does not create a session, so one must already exist. Without it the
        // setAttribute calls below would fail on null.
        HttpSession session = _requestContext.getRequest()
                                                .getSession(false);

        /* 
         * Owned calendars
         */
        CalendarBaseModel calendarBaseModel =
            UWCUserHelper.getCalendarBaseModel(_requestContext);
        // Asks the shared base model for owned calendars rather than loading them here.
        CalendarExecutionModelContext calendarExecutionModelContext =
            new CalendarExecutionModelContext(
                CalendarExecutionModelContext.FETCH_OWNED_CALENDARS_CONTEXT);

        try {
            // Runs the owned-calendar fetch inside the base model. A failure is rethrown as
            // UWCException, so nothing is stored in the session.
            calendarBaseModel.execute(calendarExecutionModelContext);
        } catch (ModelControlException e) {
            throw new UWCException("[Error:LOAD_MY_CALENDARS_CONTEXT] - " +
                e.getMessage());
        }

        // HashMap.clone() makes a shallow copy. The session gets its own map, but the calendar
        // objects in it are shared with the base model.
        HashMap ownedCalendars = (HashMap) calendarBaseModel.
                                      getOwnedCalendars().clone();
        if (ownedCalendars != null) {
            // The map's lock is held only while it is stored as a session attribute.
            synchronized (ownedCalendars) {
                session.setAttribute(
                    "com.sun.uwc.calclient.ownedcal",
                    ownedCalendars);
            }
        }

        /*
         * Subscribed calendars
         */
        CalUserPreferencesModel calUserPrefModel =
            UWCUserHelper.getCalUserPrefModel(_requestContext);

        // Preferences are loaded lazily. The subscribed ids, default calendar id and groups read
        // below all come from them.
        if (false == calUserPrefModel.getInitialized()) {

            _calModelLogger.info("getSubscribedCalendars: Initializing " + 
                                "calendar preference in CalUserPreferencesModel");
            calUserPrefModel.initializeCalendarPreferences();
        }

        HashMap subscribedCalendars = null;
        // A null result, meaning no subscribed ids, leaves the session attribute unchanged.
        subscribedCalendars = getSubscribedCalendars(calUserPrefModel);

        if (subscribedCalendars != null) {
            synchronized (subscribedCalendars) {
                session.setAttribute(
                    "com.sun.uwc.calclient.subscribedcal",
                    subscribedCalendars);
            }
        }

        // Groups come straight from the preferences model without copying, so the session holds
        // that model's map.
        HashMap calendarGroups = calUserPrefModel.getCalendarGroups();
        if (calendarGroups != null) {
            synchronized (calendarGroups) {
                session.setAttribute(
                    "com.sun.uwc.calclient.calgroups",
                    calendarGroups);
            }
        }
        _calModelLogger.exiting(CLASS_NAME, "fetchMyCalendarList");
        return;
    }

    /**
     * Get the subscribed calendars of the current user from the
     * calendar preferences
     *
     * @return Map of the subscribed calendars
     * @throws UWCException
     */
    private HashMap getSubscribedCalendars(CalUserPreferencesModel
                                             calUserPrefModel)
                throws UWCException {

        // Builds a map from calendar id to UWCCalendar for each usable subscribed id. An entry's
        // value is null when its calendar could not be opened or read.
        String[] subscribedCals =  calUserPrefModel.getSubscribedCalendarIDs();

        // Returning null tells fetchMyCalendarList() to store nothing.
        if (null == subscribedCals) {
            _calModelLogger.warning("getSubscribedCalendars: " +
                                "No Subscribed Calendars found!!");
            return null;
        }

        // The false argument is passed through to UWCUserHelper unchanged.
        CalendarStore calStore =
            UWCUserHelper.getCalStore(_requestContext, false);

        ICalendar cal = null;

        UWCCalendar uwcCal = null;

        String subscribedCalid = null;
        String defaultCalendarId = null;
        String userId = null;

        int subCalsArrLen = subscribedCals.length;
        int dollorIndex = -1;
        
        HashMap hm = new HashMap();

        // Each id goes through four steps: strip, then skip if blank, then skip if it is the
        // user's own, then open.
        for (int i=0; i < subCalsArrLen; i++) {

            subscribedCalid = subscribedCals[i];

            _calModelLogger.info("getSubscribedCalendars: " +
                    "subscribedCalid before '$' split: " + subscribedCalid);

            if (null != subscribedCalid) {
                // Anything from the first '$' onward is dropped, for example "team1$abc" becomes
                // "team1". An id that starts with '$' becomes empty and is skipped below.
                dollorIndex = subscribedCalid.indexOf("$");
                _calModelLogger.info("getSubscribedCalendars: " +
                                     "dollorIndex: " + dollorIndex);
                if (dollorIndex > -1) {
                    subscribedCalid = subscribedCalid.substring(0 , dollorIndex);
                }
            }
            _calModelLogger.info("getSubscribedCalendars: " +
                                 "subscribedCalid after '$' split: " + 
                                 subscribedCalid);

            // An id that is null, or blank after the split, adds no entry.
            if ((null == subscribedCalid) || subscribedCalid.trim().equals("")) {
                _calModelLogger.info("subscribedCalid is null or blank. " +
                                     "Not adding or processing");
                continue;
            }

            // These values do not change inside the loop but are read again on each pass.
            defaultCalendarId = calUserPrefModel.getDefaultCalendarId();
            userId = UWCUserHelper.getUID(_requestContext);

            _calModelLogger.info("defaultCalid: " + defaultCalendarId );
            _calModelLogger.info("uid: " + userId);

            // The user's default calendar is never listed as subscribed.
            if (null != defaultCalendarId && 
                subscribedCalid.equals(defaultCalendarId)) {
                _calModelLogger.info(subscribedCalid + ": " +
                        "Equals to default calid. Not adding or processing");
                continue;
            }

            // With userId "jdoe", both "jdoe" and "jdoe:work" are skipped. "jdoe2" is kept,
            // because only an exact match or the prefix "jdoe:" counts.
            if (null != userId) {
                if (subscribedCalid.equals(userId)) {
                    _calModelLogger.info(subscribedCalid + ": " +
                            "Equals to userId. Not adding or processing");
                    continue;
                } else {
                    if (subscribedCalid.startsWith(userId + ":")) {
                        _calModelLogger.info(
                                "getSubscribedCalendars(): " +
                                subscribedCalid + ": " +
                                "Starts with userID. Not adding " +
                                "or processing");
                        continue;
                    }
                }
            }
            
            // Reset so that an open that fails below leaves cal null, and the id from the
            // preferences is used as the key instead of the previous calendar's id.
            cal = null;
            try {
                // getCalProps() is called only to make sure the calendar's properties can be read.
                // If it throws, uwcCal stays null while cal is set.
                cal = calStore.openCalendar(subscribedCalid);
                cal.getCalProps();
                uwcCal = new UWCCalendar(cal);
            } catch (CalendarStoreException cse) {
                // The three catches only log. The loop still adds an entry, with a null value, so
                // the calendar shows up as a row with only its id.
                _calModelLogger.severe("Unable to get ICalendar object");
            } catch (OperationNotSupportedException onse) { 
                _calModelLogger.severe("OperationNotSupported Exception " +
                                       "for getCalProps");
            } catch (CalendarException ce) {
                _calModelLogger.severe("getCalProps Failed: Calendar Store " +
                                       "Exception");
            }

            /* Calendars that could not be opened are kept under their calid */
            String calKey = (null != cal) ? cal.getCalID() : subscribedCalid;
            // A later entry with the same key replaces the earlier one, because this is a HashMap.
            _calModelLogger.info("Putting - " + calKey + " and " + uwcCal);
            hm.put(calKey, uwcCal);
            // Cleared so that a failure on the next id stores null rather than this calendar.
            uwcCal = null;
        }
        return hm;
    }

    private void fetchSubscribedCalendars() throws UWCException {
        _calModelLogger.entering(CLASS_NAME, "fetchSubscribedCalendars");

        // The map's values are UWCCalendar objects or null; any other type fails the cast below.
        HashMap subscribedCalendars =
            UWCUserHelper.getSubscribedCalendars(_requestContext);

        String language = UWCUserHelper.getLanguage(_requestContext);
        // The Collator orders calendar ids by the user's language instead of by raw character
        // order.
        Collator primaryCollator =
            Collator.getInstance(new Locale(language));

        TreeMap cals = null;
        if (subscribedCalendars != null) {
            // Keys must be Strings for the Collator. Keys the Collator treats as equal collapse
            // into one entry.
            cals = new TreeMap(primaryCollator);
            cals.putAll(subscribedCalendars);
        }

        // Discards earlier rows, so each fetch replaces the model's contents.
        clear();

        if (cals != null) {

            Iterator calIdsIt = cals.keySet().iterator();

            String key;
            UWCCalendar uwcCal;
            ICalendar cal = null;
            Properties props;
            String calName = "";

            int count = cals.size();
            // The loop runs exactly size() times, so next() never runs past the end of the
            // iterator.
            for (int i = 0; i < count; i++) {
                key = (String) calIdsIt.next();
                uwcCal = (UWCCalendar) cals.get(key);

                // The type is written before the branches, so every row from this method, failed
                // or not, is marked "subscribed".
                appendRow();
                setValue(CAL_TYPE, "subscribed");

                // A null value comes from a calendar that getSubscribedCalendars() could not open.
                // The row keeps only its id.
                if (uwcCal == null) {
                    _calModelLogger.info("Couldn't get the UWCCalendar" +
                            " for the subscribed calendar: " + key);

                    setValue(CAL_ID, key);
                    setValue(CAL_DISPLAY_NAME, null);
                    setValue(CAL_DESCRIPTION, null);
                    setValue(CAL_PRIMARY_OWNER, null);
                    setValue(CAL_ACL, null);
                } else {
                    cal = uwcCal.getCalendar();
                    // A UWCCalendar with no underlying calendar aborts the whole fetch. Rows
                    // written so far remain, and beforeFirst() is not reached.
                    if (cal == null) {
                        throw new UWCException(
                            UWCException.CALENDAR_FETCH_FAILED,
                            "Error[fetchSubscribedCalendars] - "+
                            "Could not obtain the calendar");
                    }

                    try {
                        props = cal.getCalProps();
                        calName = props.getProperty("NAME");

                        setValue(CAL_ID, key);
                        // When the calendar has a NAME property the display name is derived from
                        // the id and that name; otherwise the id itself is shown.
                        if (calName != null)
                            setValue(CAL_DISPLAY_NAME,
                                UWCUtils.getCalendarNameToDisplay(key, calName));
                        else
                            setValue(CAL_DISPLAY_NAME, key);
                        setValue(CAL_DESCRIPTION, props.getProperty(
                            "DESCRIPTION"));
                        setValue(CAL_PRIMARY_OWNER, props.getProperty(
                            "PRIMARY-OWNER"));
                        // The ACL comes from the UWCCalendar wrapper, not from the properties;
                        // getACL() reads it back from this column.
                        setValue(CAL_ACL, uwcCal.getACL());

                        _calModelLogger.info("" + (String)
                            getValue(CAL_DISPLAY_NAME)+ " - " +
                            (String) getValue(CAL_DESCRIPTION) +
                            " - " + (String) getValue(CAL_PRIMARY_OWNER));

                    } catch (Exception e) {
                        _calModelLogger.severe("[Error:" +
                            "fetchSubscribedCalendars] - Failed to get " +
                            "properties for " + key + " : " + e.getMessage());

                        setValue(CAL_ID, key);
                        setValue(CAL_DISPLAY_NAME, null);
                        setValue(CAL_DESCRIPTION, null);
                        setValue(CAL_PRIMARY_OWNER, null);
                        setValue(CAL_ACL, null);
                    }
                }
            }

            try {
                // Rewinds the row cursor, so callers that step through the rows with next() start
                // at the first one.
                beforeFirst();
            } catch (ModelControlException e) {
                _calModelLogger.severe("[Error:fetchSubscribedCalendars] - " +
                                e.getMessage());
                throw new UWCException(e.getMessage());
            }
        }
        _calModelLogger.exiting(CLASS_NAME, "fetchSubscribedCalendars");
    }

    private void fetchOwnedCalendars() throws UWCException {

        _calModelLogger.entering(CLASS_NAME, "fetchOwnedCalendars");

        // Same flow as the subscribed fetch, but rows are typed "owned" and a UWCCalendar without
        // a calendar does not abort.
        HashMap ownedCalendars =
            UWCUserHelper.getOwnedCalendars(_requestContext);

        String language = UWCUserHelper.getLanguage(_requestContext);
        Collator primaryCollator =
            Collator.getInstance(new Locale(language));

        TreeMap ownedCals = null;
        if (ownedCalendars != null) {
            ownedCals = new TreeMap(primaryCollator);
            ownedCals.putAll(ownedCalendars);
        }

        // Clears previous rows even when the owned map turns out to be null.
        clear();

        if (ownedCals != null) {
            Set calIds = ownedCals.keySet();
            Iterator calIdsIt = calIds.iterator();

            // Only logs the sorted ids. This uses up the first iterator, which is why a new one is
            // created below.
            _calModelLogger.info("****************");
            _calModelLogger.info("Calids are: ");
            while (calIdsIt.hasNext()) {
                _calModelLogger.info((String) calIdsIt.next());
            }

            _calModelLogger.info("****************");

            // A fresh iterator over the same key set, positioned again at the first key.
            calIdsIt = calIds.iterator();

            int count = ownedCals.size();

            String key;
            UWCCalendar uwcCal;
            ICalendar cal = null;
            Properties props;
            String calName = "";
            for (int i = 0; i < count; i++) {
                // The row is appended before the key is read, so every key gets exactly one row.
                appendRow();
                key = (String) calIdsIt.next();
                uwcCal = (UWCCalendar) ownedCals.get(key);
                // A null value gives a row with the id only and no type.
                if (uwcCal == null) {
                    setValue(CAL_ID, key);
                    setValue(CAL_DISPLAY_NAME, null);
                    setValue(CAL_DESCRIPTION, null);
                    setValue(CAL_PRIMARY_OWNER, null);
                    setValue(CAL_ACL, null);
                } else {
                    cal = uwcCal.getCalendar();
                    if (cal == null) {
                        setValue(CAL_ID, key);
                        setValue(CAL_DISPLAY_NAME, null);
                        setValue(CAL_DESCRIPTION, null);
                        setValue(CAL_PRIMARY_OWNER, null);
                        setValue(CAL_ACL, null);
                    }

                    try {
                        props = cal.getCalProps();
                        // The type is written only after the properties load, so rows for
                        // calendars that fail carry no type.
                        setValue(CAL_TYPE, "owned");
                        calName = props.getProperty("NAME");
                        setValue(CAL_ID, key);
                        if (calName != null)
                            setValue(CAL_DISPLAY_NAME,
                                UWCUtils.getCalendarNameToDisplay(key, calName));
                        else
                            setValue(CAL_DISPLAY_NAME, key);
                        setValue(CAL_DESCRIPTION, props.getProperty(
                            "DESCRIPTION"));
                        setValue(CAL_PRIMARY_OWNER, props.getProperty(
                            "PRIMARY-OWNER"));
                        setValue(CAL_ACL, uwcCal.getACL());

                        _calModelLogger.info("" +
                            (String) getValue(CAL_DISPLAY_NAME)+ " - " +
                            (String) getValue(CAL_DESCRIPTION) +
                            " - " + (String) getValue(CAL_PRIMARY_OWNER));

                    } catch (Exception e) {
                        // The catch produces a row with only the id, like the null cases above.
                        _calModelLogger.severe("[Error:" +
                            "fetchSubscribedCalendars] - Failed to get " +
                            "properties for " + key + " : " + e.getMessage());

                        setValue(CAL_ID, key);
                        setValue(CAL_DISPLAY_NAME, null);
                        setValue(CAL_DESCRIPTION, null);
                        setValue(CAL_PRIMARY_OWNER, null);
                        setValue(CAL_ACL, null);
                    }
                }
            }

            try {
                // Rewinds the cursor so the sorted rows are read from the first one.
                beforeFirst();
            } catch (ModelControlException e) {
                _calModelLogger.severe("[Error:fetchCalendarGroups] - " +
                                e.getMessage());
                throw new UWCException(e.getMessage());
            }
        }

        _calModelLogger.exiting(CLASS_NAME, "fetchOwnedCalendars");
    }

    private void fetchCalendarGroups() throws UWCException {
        _calModelLogger.entering(CLASS_NAME, "fetchCalendarGroups(");

        // Values must be CalendarGroup objects, keyed by group name.
        HashMap calendarGroups =
            UWCUserHelper.getCalendarGroups(_requestContext);

        String language = UWCUserHelper.getLanguage(_requestContext);
        Collator primaryCollator =
            Collator.getInstance(new Locale(language));

        TreeMap cals = null;
        if (calendarGroups != null) {
            // Group names are sorted with the user's locale Collator, as calendar ids are.
            cals = new TreeMap(primaryCollator);
            cals.putAll(calendarGroups);
        }

        clear();

        if (cals != null) {

            Iterator calIdsIt = cals.keySet().iterator();

            String key;
            CalendarGroup calGroup;

            int count = cals.size();

            for (int i = 0; i < count; i++) {
                key = (String) calIdsIt.next();
                calGroup = (CalendarGroup) cals.get(key);

                // A group name mapped to null aborts the fetch. Rows already appended remain, and
                // the cursor is not rewound.
                if (calGroup == null) {
                    throw new UWCException(UWCException.CALENDAR_FETCH_FAILED,
                        "Error[fetchCalendarGroups] - "+
                        "Could not obtain the calendar group");
                }

                // A group row uses its name as both id and display name, and has no owner or ACL.
                appendRow();
                setValue(CAL_TYPE, "group");
                setValue(CAL_ID, key);
                setValue(CAL_DISPLAY_NAME, key);
                setValue(CAL_DESCRIPTION, calGroup.getGroupDescription());
                setValue(CAL_PRIMARY_OWNER, null);
                setValue(CAL_ACL, null);
            }

            try {
                // Rewinds the cursor to the first group row.
                beforeFirst();
            } catch (ModelControlException e) {
                _calModelLogger.severe("[Error:fetchCalendarGroups] - " +
                                e.getMessage());
                throw new UWCException(e.getMessage());
            }
        }

        _calModelLogger.exiting(CLASS_NAME, "fetchCalendarGroups");
    }

    /** 
    // -------------------------------------------------
    //  Method Name :  fetchAdHocList()
    //  Description :  
    //  Preconditions :  The user should beforehand set either calendar IDs 
                        or the calendars to be fetched.
    //  Postconditions : 
    //  Throws : UWCException
    // -------------------------------------------------
    */
    private void fetchAdHocList() throws UWCException {

        _calModelLogger.entering(CLASS_NAME, "fetchAdHocList");
        /* If user has already set the UWCCalendar objects then we 
         * needn't fetch more. Otherwise go for fetching using the calids
         * set with this model.
         * If both the list are null then it's a mistake on user's part.
         */

        if (null == _cals) {

            /* In this case check if calids of the calendar to be 
             * fetched has beed set
             */

            if (null == _calids) {
                // With neither calendars nor calids set there is nothing to load, so the context
                // fails.
                throw new UWCException(UWCException.CALENDAR_FETCH_FAILED,
                    "Error[fetchAdHocList] - "+
                    "Either of calids or calendars should be set prior " +
                    "to this context");
            }

            // The ids are queued on the shared per-user base model, which does the loading.
            CalendarBaseModel calendarBaseModel =
                UWCUserHelper.getCalendarBaseModel(_requestContext);

            int count = _calids.length;

            // Every id in _calids is added before the single load call that follows.
            for (int i=0; i < count; i++) {
                calendarBaseModel.addCalid(_calids[i]);
            }

            // Loads every queued id at once. getCalendars() then returns the result as a map keyed
            // by calendar id.
            calendarBaseModel.loadCalendar();

            HashMap  uwcCals = calendarBaseModel.getCalendars();

            if (uwcCals != null) {

                Iterator calIdsIt = uwcCals.keySet().iterator();

                String key;
                UWCCalendar uwcCal;
                ICalendar cal = null;
                Properties props;
                String calName = "";

                // Rows follow HashMap order, so unlike the other fetches they are not sorted.
                int count1 = uwcCals.size();

                for (int i = 0; i < count1; i++) {
                    key = (String) calIdsIt.next();
                    uwcCal = (UWCCalendar) uwcCals.get(key);

                    // Unlike the session-based fetches, a missing calendar here aborts with an
                    // exception instead of producing an id-only row.
                    if (uwcCal == null) {
                        throw new UWCException(UWCException.CALENDAR_FETCH_FAILED,
                        "Error[fetchAdHocList] - "+
                        "Could not obtain the calendar");
                    }

                    cal = uwcCal.getCalendar();
                    if (cal == null) {
                        throw new UWCException(UWCException.CALENDAR_FETCH_FAILED,
                        "Error[fetchAdHocList] - "+
                        "Could not obtain the calendar");
                    }

                    // The row is appended only after the properties are read, so a calendar that
                    // fails adds no row before the exception below.
                    try {
                        props = cal.getCalProps();
                        appendRow();
                        setValue(CAL_ID, key);

                       calName = props.getProperty("NAME");

                        if (calName != null)
                            setValue(CAL_DISPLAY_NAME,
                                UWCUtils.getCalendarNameToDisplay(key, calName));
                        else
                            setValue(CAL_DISPLAY_NAME, key);
                        setValue(CAL_DESCRIPTION, props.getProperty(
                            "DESCRIPTION"));
                        setValue(CAL_PRIMARY_OWNER, props.getProperty(
                            "PRIMARY-OWNER"));
                        setValue(CAL_ACL, uwcCal.getACL());

                    } catch (Exception e) {
                        _calModelLogger.severe("[Error:" +
                            "fetchAdHocList] - Failed to get " +
                            "properties for " + key + " : " + e.getMessage());
                        // Any failure stops the loop. Rows already appended stay, and no type is
                        // set on the rows from this method.
                        throw new UWCException(UWCException.CALENDAR_FETCH_FAILED,
                        "Error[fetchAdHocList] - "+
                        "Could not obtain the calendar");
                    }

                }
            }
        }
        _calModelLogger.exiting(CLASS_NAME, "fetchAdHocList");
    }

    /** 
    // -------------------------------------------------
    //  Method Name :  searchCalendars()
    //  Description :  
    //  Preconditions :  none
    //  Postconditions : none
    //  Returns : none.
    //  Throws : UWCException
    // -------------------------------------------------
    */
    public void searchCalendars() throws UWCException {
        // Runs a server search with the current search string. It only stores the results;
        // loadSearchedCalendars() turns them into rows.
        CalendarBaseModel calendarBaseModel = null;

        _calModelLogger.entering(CLASS_NAME, "searchCalendars()");

        /* Set the member to null. If it is not null from previous call
         * this will reset it
         */
        _searchedCals = null;

        try {
            // The base model is shared per user, so the filter set next stays on it after this
            // call.
            calendarBaseModel =
                UWCUserHelper.getCalendarBaseModel(_requestContext);

            // Takes the filter from the CAL_SEARCH_STRING value, normally set with
            // setSearchString().
            calendarBaseModel.setCalendarSearchFilter((String) 
                                            getValue(CAL_SEARCH_STRING));

            CalendarExecutionModelContext calendarExecutionModelContext =
                new CalendarExecutionModelContext(CalendarExecutionModelContext.
                                                    SEARCH_CALENDARS_CONTEXT);
    
            // Runs the search inside the base model; its results are read back just below.
            calendarBaseModel.execute(calendarExecutionModelContext);

            OrderedMap searchCals = calendarBaseModel.getSearchedCalendars();
            if (null != searchCals) {
                // Copies the values in the OrderedMap's order, so row order matches the search
                // result order. With no result map, _searchedCals stays null.
                _searchedCals = (ICalendar[]) 
                                        searchCals.getValuesInOrder(new ICalendar[0]);
            }

        } catch (ModelControlException mce) {
            // The failure is logged and then rethrown with CALENDAR_LOAD_FAILED, so callers see no
            // partial results.
            if(_log.isLoggable(Level.SEVERE))
                _log.severe("Search calendars by search string failed. Reason: " + mce);
            UWCUtils.printStackTrace(mce);
            _log.exiting("CalendarListModel", "searchCalendars()");
            throw new UWCException(UWCException.CALENDAR_LOAD_FAILED,
                "Search calendars by search string failed.");
        }

        _calModelLogger.exiting(CLASS_NAME, "searchCalendars()");

        return;
    }


    /** 
    // -------------------------------------------------
    //  Method Name :  loadSearchedCalendars()
    //  Description :  
    //  Preconditions :  None
    //  Postconditions : None
    //  Throws : ModelControlException
    // -------------------------------------------------
    */
    public void loadSearchedCalendars() throws ModelControlException {

        _calModelLogger.entering(CLASS_NAME, "loadSearchedCalendars()");

        // Earlier rows are discarded, and the tile count is reset on the next line.
        clear();

        /* Reset the count */
        _calendarTilesCount = 0;

        /* If there are no searched calendars, DO NOT add anything 
         */
        if ((null == _searchedCals) || (_searchedCals.length < 1)) { 
            // Even with no results the cursor is rewound, leaving a valid empty model.
            beforeFirst();
            _log.exiting(CLASS_NAME, "loadSearchedCalendars()");
            return;
        }

        HashMap ownedCals = null;

        try {
            // Failing to get the owned or subscribed maps is not fatal; they become null and their
            // checks are skipped.
            ownedCals = UWCUserHelper.getOwnedCalDisplay(_requestContext);
        } catch (Exception e ) {
            ownedCals = null;
        }

        try {
            // Kept in a field because writeCalendarTileData() reads it for each row.
            _subscribedMap = UWCUserHelper.getSubscribedCalDisplay(_requestContext);
        } catch (Exception e) {
            _subscribedMap = null;
        }

        // Example: three results, one null and one owned while in subscribe mode. One row is
        // appended, and the tile count becomes 1.
        for (int i=0; i<_searchedCals.length; i++) {
        
            // Null entries and calendars without an id are skipped, adding neither a row nor a
            // count.
            if (null == _searchedCals[i]) {
                continue;
            }
            String calID = _searchedCals[i].getCalID();
            if (null == calID) { 
                /* The calendar object or the calid is not present 
                * continue and get the next calendar. Rare case though */
                continue;
            }
            
            /* Owned calendars are not offered for subscription */
            if ("subscribe".equalsIgnoreCase(_searchMode) && 
                    (null != ownedCals) && ownedCals.containsKey(calID) &&
                    (null != ownedCals.get(calID))) {
                continue;
            }

            // The row is appended and counted before its data is written, so a failing write still
            // leaves a counted row.
            appendRow();
            _calendarTilesCount++; 
            try {
                // writeCalendarTileData() writes values only after computing them all, so a
                // failure leaves this row empty.
                writeCalendarTileData(_searchedCals[i]);
            } catch (Exception e) {
                // Failures on one calendar are only logged, so the remaining results still load.
                if (_log.isLoggable(Level.SEVERE))
                    _log.severe("Calendar load failed. Reason: " + e);
                UWCUtils.printStackTrace(e);
            }
        }
        // Rewinds the cursor to the first tile row.
        beforeFirst();
        _log.exiting(CLASS_NAME, "loadSearchedCalendars()");
    } 


    /** 
    // -------------------------------------------------
    //  Method Name :  loadSelectedCalendars()
    //  Description :  Loads the select calendars
    //  Preconditions :  None
    //  Postconditions : None
    //  Throws : ModelControlException
    // -------------------------------------------------
    */
    public void loadSelectedCalendars() throws ModelControlException {

        _log.entering(CLASS_NAME,"loadSelectedCalendars()");

        // Previous rows are dropped. Unlike loadSearchedCalendars(), this does not change the tile
        // count.
        clear();

        // With no data the model stays empty but is still rewound.
        if ((null == _selectedCalData) || (_selectedCalData.length < 1)) {
            beforeFirst();
            _log.exiting(CLASS_NAME, "loadSelectedCalendars()");
            return;
        }
            
        for (int i = 0; i < _selectedCalData.length; i++) {

            // Only entries with a non-blank calid become rows, so the row count can be less than
            // the array length.
            if ((null != _selectedCalData[i]._calid) && 
                    (false == _selectedCalData[i]._calid.trim().equals(""))) {
                appendRow();
                /*
                 * Construct the name to be displayed on the tiles
                 */
                String calid = _selectedCalData[i]._calid;
                String calName = _selectedCalData[i]._dispName;
                String dispName = null;

                // Blank names fall back to the calid for the tile text.
                if (null != calName && !calName.trim().equals("")) {
                    dispName = UWCUtils.getCalendarNameToDisplay(calid, calName);
                } else {
                    dispName = calid;
                }

                // CAL_DISPLAY_NAME keeps the raw name as given, while CAL_DISPLAYABLE_INFO holds
                // the formatted tile text.
                setValue(CAL_ID, _selectedCalData[i]._calid);
                setValue(CAL_DISPLAY_NAME, 
                        _selectedCalData[i]._dispName);
                setValue(CAL_PRIMARY_OWNER, 
                        _selectedCalData[i]._ownerCN);
                setValue(CAL_DISPLAYABLE_INFO, dispName);
            }
        }
        // Rewinds the cursor to the first selected row.
        beforeFirst();
        _log.exiting(CLASS_NAME, "loadSelectedCalendars()");
    }

    /**
     * Check if any of the permissions in the "permissions" array is
     * set for the current user on the calendar, if so
     * return true else return false
     *
     * @param calendar ICalendar The calendar object 
     * @param permissions A string array of permissions which are to be checked
     * @return true iff atleast one permission of the "permissions" array is present; false o/w
     **/
    private boolean checkAnyCalPermsSet(ICalendar calendar, String[] permissions) {

        // A null calendar or null array means no permission.
        if ((null == permissions) || (null == calendar)) { 
            return false;
        }

        try {
            // The current user's id is passed as the second argument of each permission check.
            String calendarOwnerID = UWCUserHelper.getUID(_requestContext);
            UWCCalendar uwcCalendar =  new UWCCalendar(calendar);

            // Returns at the first permission granted, so order only affects how many checks run.
            for (int i=0; i<permissions.length; i++) {
                if (UWCUserHelper.hasCalendarPermission(uwcCalendar,
                            calendarOwnerID,
                            "c",
                            permissions[i])) {
                    return true;
                }
            }
            return false;
        } catch (Exception e){
            UWCUtils.printStackTrace(e);
            return false;
        }
    }

    private void writeCalendarTileData(ICalendar calendar) 
                throws UWCException {

        // A null calendar is reported as a load failure, not skipped.
        if (null == calendar) {
            throw new UWCException(UWCException.CALENDAR_LOAD_FAILED,
                            "Couldn't get ICalendar object");
        }

        try {
            String calID = null;
            String obtainedCalName = null;
            String calDescription = null;
            String isSubscribed = "false";
            String ownerCommonName = null;
            String allowCalSelection = "true";
            String calendarName = null; 

            Properties properties = null;

            // Failing to read properties is tolerated: description and the owner fallback are then
            // null.
            try {
                properties = calendar.getCalProps();
            } catch (Exception e) {
               /* Ignore this exception
                * properties is null on exception
                */ 
            }
                
            // An exception here goes to the outer catch and fails the whole row.
            calID = calendar.getCalID();

            if (null == properties) 
                calDescription = null;
            else
                calDescription = properties.getProperty("DESCRIPTION");

            // A failure to get the display name is handled the same way as an empty name.
            try {
                obtainedCalName = calendar.getDisplayName();
            } catch (Exception e) {
                  obtainedCalName = null;
            }

            // With no usable name the tile shows the calid; otherwise the text is derived from
            // calid and name.
            if (null != obtainedCalName && !obtainedCalName.trim().equals(""))
                calendarName = UWCUtils.getCalendarNameToDisplay(calID, obtainedCalName);
            else 
                calendarName = calID;
            
            // Normalizes a missing or blank name to an empty string for CAL_DISPLAY_NAME.
            if ((null == obtainedCalName) || obtainedCalName.trim().equals(""))
                obtainedCalName = "";

            try {
                // Owner name is read only from SOCSCalendar; any other calendar type fails the
                // cast, and the exception is caught.
                ownerCommonName =  ((SOCSCalendar)calendar).getOwnerCommonName();
            } catch (Exception e) {
                ownerCommonName = null;
            }
            // Falls back to the PRIMARY-OWNER property when no common name was found.
            if ((null == ownerCommonName) || ownerCommonName.trim().equals("")) {
                if (null != properties)
                    ownerCommonName = properties.getProperty(
                                "PRIMARY-OWNER");
            }
        
            // A calendar already selected cannot be selected again; in that case isSubscribed
            // stays "false" even if the calendar is subscribed.
            if ((null != _selectedCalids) && _selectedCalids.containsKey(calID)) {
                allowCalSelection = "false";
            } else {
                // Only in subscribe mode is a calendar in the subscribed map flagged as subscribed
                // and made unselectable.
                if ("subscribe".equalsIgnoreCase(_searchMode)) {
                    if ((null != _subscribedMap) &&
                        _subscribedMap.containsKey(calID)) {
                        isSubscribed = "true";
                    }
                    if ("true".equalsIgnoreCase(
                                   isSubscribed)) {
                        allowCalSelection = "false";
                    }
                }
            }    

            // All columns are written together after every value is computed, so an earlier
            // failure leaves the row unwritten.
            setValue(CAL_ID, calID);

            /* Set the calname to the CAL_DISPLAY_NAME */
            setValue(CAL_DISPLAY_NAME, obtainedCalName);
            setValue(CAL_DISPLAYABLE_INFO, calendarName);
            setValue(CAL_DESCRIPTION, calDescription);
            setValue(CAL_PRIMARY_OWNER, ownerCommonName);
            setValue(IS_SUBSCRIBED, isSubscribed);
            setValue(ALLOW_CAL_SELECTION, allowCalSelection);
        } catch (Exception exp) {
            if(_log.isLoggable(Level.SEVERE))
                _log.severe("Couldn't load the calendar. Reason: " + exp);
            UWCUtils.printStackTrace(exp);
            throw new UWCException(UWCException.CALENDAR_LOAD_FAILED,
                "Couldn't load the calendar.");
        }
    }

    private void dumpCalendarTileData() {
    }

    /**
     * Replaces the session's groups map with the given one. A null argument changes nothing.
     */
    public void updateCalendarGroups(HashMap calGroups) {
        if (calGroups != null) {
            // Needs an existing session; getSession(false) will not create one.
            HttpSession session = _requestContext.getRequest()
                                                    .getSession(false);
            // The lock on the given map is held only for the setAttribute call.
            synchronized (calGroups) {
                session.setAttribute(
                    "com.sun.uwc.calclient.calgroups",
                    calGroups);
            }
        }
    }

    /**
     * Stores the given map as the session's subscribed-calendar map under the same attribute
     * fetchMyCalendarList() uses. A null argument changes nothing.
     */
    public void updateSubscribedCalendars(HashMap ownedCalendars) {
        if (ownedCalendars != null) {
            HttpSession session = _requestContext.getRequest()
                                                    .getSession(false);
            synchronized (ownedCalendars) {
                session.setAttribute(
                    "com.sun.uwc.calclient.subscribedcal",
                    ownedCalendars);
            }
        }
    }

    /**
     * Stores the given map as the session's owned-calendar map. A null argument is ignored.
     */
    public void updateOwnedCalendars(HashMap ownedCalendars) {
        if (ownedCalendars != null) {
            HttpSession session = _requestContext.getRequest()
                                                    .getSession(false);
            synchronized (ownedCalendars) {
                session.setAttribute(
                    "com.sun.uwc.calclient.ownedcal",
                    ownedCalendars);
            }
        }
    }

    /** 
    // -------------------------------------------------
    //  Method Name :  execute()
    //  Description :  
    //      Do execution based on the incoming context.
    //  Preconditions : The models defaults to fetching list of 
    //                  calendars that the current user has.
    //  Postconditions : 
    //  Returns : null
    //  Throws : ModelControlException
    // -------------------------------------------------
    */
    public Object execute(ModelExecutionContext context)
        throws ModelControlException {

        _calModelLogger.entering(CLASS_NAME, "execute");
        String inCntxt = null;

        // With no context the model loads all of the user's calendars into the session.
        if (context != null) {
            inCntxt = context.getOperationName();
        } else {
            inCntxt = CalendarExecutionModelContext.
                                LOAD_MY_CALENDARS_CONTEXT;
        }

        // Each context name is compared in turn; only a branch whose constant equals the name
        // runs.
        try {

            if (inCntxt.equals(
                    CalendarExecutionModelContext.LOAD_MY_CALENDARS_CONTEXT)) {
                fetchMyCalendarList();
            }

            if (inCntxt.equals(CalendarExecutionModelContext.
                                FETCH_SUBSCRIBED_CALENDARS_CONTEXT)) {
                fetchSubscribedCalendars();
            }

            if (inCntxt.equals(CalendarExecutionModelContext.
                                FETCH_OWNED_CALENDARS_CONTEXT)) {
                fetchOwnedCalendars();
            }

            if (inCntxt.equals(CalendarExecutionModelContext.
                                FETCH_CALENDAR_GROUPS_CONTEXT)) {
                fetchCalendarGroups();
            }

            if (inCntxt.equals(CalendarExecutionModelContext.
                                FETCH_ADHOC_LIST_CONTEXT)) {
                fetchAdHocList();
            }
            if (inCntxt.equals(CalendarExecutionModelContext.
                                SEARCH_CALENDARS_CONTEXT)) {
                searchCalendars();
            }
        } catch(UWCException e) {
            // A UWCException with the empty-calid-list reason is only logged, and execute()
            // returns normally.
            if (e.getReason() == UWCException.CALIDSLIST_EMPTY) {
                _calModelLogger.warning("No calid's been supplied for " +
                                        "operations to work on!!");
            } else {
                // Every other failure is wrapped in a ModelControlException, keeping only the
                // message.
                throw new ModelControlException("Error[CalendarListModel:" +
                                    "execute] - " + e.getMessage());
            }
        }
        _calModelLogger.exiting(CLASS_NAME, "execute");
        // All results are left in the model's rows, fields or session, so nothing is returned.
        return null;
    }

    /**
     * <code>retrieve</code> Load the searched or selected calendars.
     *
     * @param context ModelExecutionContext 
     * @return null
     * @exception ModelControlException Exception during retrieval.
     */
    public Object retrieve(ModelExecutionContext context)
                            throws ModelControlException {
        String strCntxt = null;
                                                             
        // With no context, the searched calendars are loaded.
        if (null != context) {
            strCntxt = context.getOperationName();
        } else {
            strCntxt = CalendarExecutionModelContext.SEARCH_CALENDARS_CONTEXT;
        }
        
        // The search context loads rows from _searchedCals; the tile-view context loads them from
        // _selectedCalData.
        if (strCntxt.equals(CalendarExecutionModelContext.
                                SEARCH_CALENDARS_CONTEXT)) {
            
            loadSearchedCalendars();
            return null;
        } else if (strCntxt.equals(SELECTED_CALENDARS_TILE_VIEW_CONTEXT)) {
            
            loadSelectedCalendars();
            return null;
        } else {
            // Any other context name is rejected, and the message includes that name.
            throw new UWCModelControlException(new InvalidContextException(
                            "Calendar retrieve context failed: \"" + strCntxt +
                            "\" is invalid Calendar retrieve context"));
        }
    }
        
    /**
     * <code>setSearchedCalendars</code> Sets the calendar.
     *
     * @param cal ICalendar[] The calendar(s) searched
     * @return void
     */
    public void setSearchedCalendars(ICalendar[] cal) {
        // Lets callers supply results without running searchCalendars(). The array is stored as
        // given.
        _searchedCals = cal;
    }

    /**
     * <code>getSearchedCalendars</code> Get the list of searched calendars
     *
     * @return ICalendar[] _searchedCals
     */
    public ICalendar[] getSearchedCalendars() {
        return _searchedCals;
    }

    /**
     * <code>setSearchString</code> Sets the search string.
     *
     * @param searchStr String The value of search string
     * @return void
     */
    public void setSearchString(String searchStr) {
        // Stored as a model value; searchCalendars() reads it as the filter.
        setValue(CAL_SEARCH_STRING, searchStr);
    }

    /**
     * <code>getSearchString</code> Gets the search string.
     *
     * @return String The value of search string
     */
    public String getSearchString() {
        return (String) getValue(CAL_SEARCH_STRING);
    }

    /**
     * <code>setSearchMode</code> Sets the search mode.
     *
     * @param mode (search/subscribe)
     * @return void
     */
    public void setSearchMode(String mode) {
        // Must be set before loadSearchedCalendars() for subscribe-mode filtering and flags to
        // apply.
        _searchMode = mode;
    }

    /**
     * <code>getSearchMode</code> Gets the search mode.
     *
     * @return mode (search/subscribe)
     */
    public String getSearchMode() {
        return _searchMode;
    }

    /**
     * <code>getCalendarTilesCount</code> Number of calendar tiles loaded.
     *
     * @return int Number of calendars loaded
     */
    public int getCalendarTilesCount() {
        // Reflects the last loadSearchedCalendars() call and is zero after one that had no
        // results.
        return _calendarTilesCount;
    }
    
    /**
     * <code>setSelectedCalendarData</code> set the calendar data of selected
     *                                  calendars.
     *
     * @param selectedCals CalendarData[] Calendar data array
     * @return void
     */
    public void setSelectedCalendarData(CalendarData[] selectedCals) {
        // Read by loadSelectedCalendars() through the selected tile-view context of retrieve().
        _selectedCalData = selectedCals;
    }
    
    /**
     * <code>setSelectedCalids</code> set the calendar ids of selected
     *                                  calendars.
     *
     * @param cals OrderedMap Calendar ids of the selected calendars
     * @return void.
     */
    public void setSelectedCalids(OrderedMap cals) {
        // Must be set before loadSearchedCalendars() so that already selected calendars are marked
        // unselectable.
        _selectedCalids = cals;
    }

    /** 
     * <code>getSelectedCalids</code> get the calendar ids of selected calendars.
     *
     * @return Calendar id store's internal map
     */
    public OrderedMap getSelectedCalids() {
        return _selectedCalids;
    }

    /**
     * <code>setCalIDs</code> Sets the calendar IDs to be fetched.
     *
     * @param calids String[] The calendar IDs to be fetched.
     * @return void
     */
    public void setCalIDs(String[] calids) {
        // Used by fetchAdHocList() only while no calendars have been set.
        _calids = calids;
    }

    /**
     * <code>getCalIDs</code> Get the calendar IDs to be fetched.
     *
     * @return String[] calendarIds
     */
    public String[] getCalIDs() {
        return _calids;
    }

    /**
     * <code>getCalendars</code> Get the list of calendars that has been 
     * fetched.
     *
     * @return UWCCalendar[] calendars
     */
    public UWCCalendar[] getCalendars() {
        return _cals;
    }

    /**
     * <code>setCalendars</code> Sets the calendar to be fetched.
     *
     * @param calendars UWCCalendar[] The calendar to be fetched.
     * @return void
     */
    public void setCalendars(UWCCalendar[] calendars) {
        // A non-null array makes fetchAdHocList() skip fetching entirely.
        _cals = calendars;
    }

    /**
     * <strong>getACL</strong> Get <code>CalendarACL</code> object.
     * @return CalendarACL object.
     */
    public CalendarACL getACL() {
        // Reads the ACL column of the current row. Rows for groups and for calendars that failed
        // to load hold null there.
        return (CalendarACL)getValue(CAL_ACL);
    }
}
