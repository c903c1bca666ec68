/*
 * Loads, caches and saves a user's calendar preferences, most of which are stored as key=value
 * entries inside the user's LDAP entry. initializeCalendarPreferences picks the anonymous or the
 * authenticated path, and both paths hand their Hashtable to setAttrValuesInSession with the same
 * three attribute tables. The authenticated path reads the entry, checks the sunCalInitialized
 * flag, asks the parent to fill in preferences, and writes the flag as true when it was not
 * already true. The getters and setters then work on single keys through the parent's
 * getValue/setValue, and updateCalendarUserPrefs passes the same tables to the parent's
 * updatePreferences. Calendar groups do not use that cache: they are read from and replaced in the
 * icsSet attribute directly, each call opening and releasing its own LDAP connection.
 */
package com.sun.uwc.common.model;

import com.meltatra.jato.RequestContext;
import com.sun.uwc.calclient.model.CalendarGroup;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.ldap.LDAPUtil;
import com.sun.uwc.common.util.UWCUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;

public class CalUserPreferencesModel extends UserPreferencesModel {

    /**
     * Not an LDAP attribute but a key inside icsExtendedUserPrefs; initializeForAuthUser stores it
     * there as the entry "sunCalInitialized=true" or looks for "sunCalInitialized=false".
     */
    public static final String UC_CALENDAR_PREFERENCES_INITIALIZED = "sunCalInitialized";

    /**
     * Multi-valued attribute whose values are key=value entries; the keys it carries are the first
     * row of _calUserPrefsMultiValAttrSubTypes.
     */
    public static final String UC_CALENDAR_EXTENDED_USER_PREFS_ATTR = "icsExtendedUserPrefs";
    
    public static final String CE_SHOW_COMPLETED_TASKS = "ceShowCompletedTasks";
    
    public static final String CE_DEFAULT_CATEGORY = "ceDefaultCategory";
    
    public static final String CE_DAY_HEAD = "ceDayHead";
    
    public static final String CE_DAY_TAIL = "ceDayTail";
    
    public static final String CE_INTERVAL = "ceInterval";
    
    public static final String ICS_FIRST_DAY = "icsFirstDay";
    
    public static final String CE_WEEKEND_DAYS = "ceWeekEndDays";
    
    public static final String CE_INCLUDE_WEEKEND_IN_VIEWS = "ceIncludeWeekendInViews";
    
    public static final String ICS_CALENDAR_ATTR = "icsCalendar";
    
    public static final String CE_SINGLE_CALENDAR_TZID = "ceSingleCalendarTZID";
    
    public static final String CE_ALL_CALENDAR_TZIDS = "ceAllCalendarTZIDs";
    
    public static final String CE_DEFAULT_ALARM_START = "ceDefaultAlarmStart";
    
    public static final String CE_NOTIFY_ENABLE = "ceNotifyEnable";
    
    public static final String CE_DEFAULT_ALARM_EMAIL = "ceDefaultAlarmEmail";

    public static final String CE_NOTIFY_EMAIL = "ceNotifyEmail";

    public static final String CE_DEFAULT_VIEW = "ceDefaultView";
    
    public static final String CAL_EVENT_FILTER = "sunCalEventfilter";
    
    public static final String ICS_SUBSCRIBED_ATTR = "icsSubscribed";
    
    /** The LDAP Attribute that stores our calendar groups **/
    public static final String ICS_SET_ATTR = "icsSet";
	
	/**
	 * Every LDAP attribute this model loads and saves; it is always passed to the parent together
	 * with the two tables below, so a new attribute must be added here as well as there.
	 */
	private static String[] _calUserPrefsAttrs = { UC_CALENDAR_EXTENDED_USER_PREFS_ATTR, 
                                                ICS_FIRST_DAY,
                                                ICS_CALENDAR_ATTR,
                                                ICS_SUBSCRIBED_ATTR
                                            };
	
	/**
	 * The multi-valued subset of _calUserPrefsAttrs. The subtype table below has one row per entry
	 * here at the same index (row 0 for icsExtendedUserPrefs, row 1 for icsSubscribed), so keep
	 * both arrays in the same order and length.
	 */
	private static String[] _calUserPrefsMultiValAttrs = { UC_CALENDAR_EXTENDED_USER_PREFS_ATTR,
	                                                    ICS_SUBSCRIBED_ATTR
	                                                };
	                                                
    /**
     * Row 0 lists the keys kept inside icsExtendedUserPrefs, which is what getValue/setValue look
     * up for the ce* getters and setters. Row 1, for icsSubscribed, has no named keys and holds a
     * single string of one space instead.
     */
    private static String[] []_calUserPrefsMultiValAttrSubTypes =
        { { UC_CALENDAR_PREFERENCES_INITIALIZED, CE_SHOW_COMPLETED_TASKS, CE_DEFAULT_CATEGORY, 
            CE_DAY_HEAD, CE_DAY_TAIL, CE_INTERVAL, CE_WEEKEND_DAYS, CE_INCLUDE_WEEKEND_IN_VIEWS,
            CE_SINGLE_CALENDAR_TZID, CE_ALL_CALENDAR_TZIDS, CE_DEFAULT_ALARM_START, CE_NOTIFY_ENABLE,
            CE_DEFAULT_ALARM_EMAIL, CE_NOTIFY_EMAIL, CE_DEFAULT_VIEW, CAL_EVENT_FILTER },
        { " " }
        };
                                                
	private final static String CLASS_NAME = "CalUserPreferencesModel";
	
	/**
	 * Builds the model through the parent's no-argument constructor, without a request context.
	 */
	public CalUserPreferencesModel() throws UWCException {
        _prefsLogger.entering(CLASS_NAME, "CalUserPreferencesModel()");
        _prefsLogger.exiting(CLASS_NAME, "CalUserPreferencesModel()");
    }

    /**
     * Hands the request context to the parent, which sets up the state used later, such as
     * _isAnonymous and the LDAP helpers.
     */
    public CalUserPreferencesModel(RequestContext rc) throws UWCException {
        super(rc);
        _prefsLogger.entering(CLASS_NAME, "CalUserPreferencesModel(RequestContext)");
        _prefsLogger.exiting(CLASS_NAME, "CalUserPreferencesModel(RequestContext)");
    }
    
    /**
     * Fills the preference cache for the current user: anonymous users get values without an LDAP
     * read here, while authenticated users get them from their entry. In both cases the result is
     * stored with the same attribute tables.
     */
    public void initializeCalendarPreferences() throws UWCException {
        _prefsLogger.entering(CLASS_NAME, "initializeCalendarPreferences()");
        
        // Starts empty; on the anonymous path it is passed in as the table the parent fills and
        // returns.
        Hashtable result = new Hashtable();
        
        if ( _isAnonymous ) {
	        if (_prefsLogger.isLoggable(Level.INFO)) {
	            _prefsLogger.info("Anonymous Access");
	        }
            // The parent builds the values from the three tables alone. No LDAPUtil is created on
            // this path, so there is no connection to release.
            result = initializeForAnonAccess(  _calUserPrefsAttrs,
                                                _calUserPrefsMultiValAttrs,
                                                _calUserPrefsMultiValAttrSubTypes,
                                                result );
	    } else {
	        if (_prefsLogger.isLoggable(Level.INFO)) {
	            _prefsLogger.info("Not Anonymous Access");
	        }
            result = initializeForAuthUser();
	    }

        // Runs for both branches, so the cache is always filled from a table laid out by the same
        // three arrays.
        setAttrValuesInSession( result,
                                _calUserPrefsAttrs,
                                _calUserPrefsMultiValAttrs,
                                _calUserPrefsMultiValAttrSubTypes );
        
        _prefsLogger.exiting(CLASS_NAME, "initializeCalendarPreferences()");
	}
    
    /**
     * Reads the user's LDAP entry, lets initializeAndObtainPrefs build the preference table, and
     * records in the entry that calendar preferences have been initialized. It returns the table
     * for initializeCalendarPreferences to store. Every exit after loadValues releases the LDAP
     * connection, including each exception path before its UWCException is thrown.
     */
    protected Hashtable initializeForAuthUser() throws UWCException {
        _prefsLogger.entering(CLASS_NAME, "initializeForAuthUser()");
        
        // bModify means a flag entry with either value already exists; init_val is true only if
        // the flag reads true.
        boolean bModify = false;
        boolean init_val = false;
        LDAPUtil ldapUtilObj = null;
        Hashtable storeInSession = new Hashtable();
        
        try {
            // Rethrown as is; no connection has been taken yet, so nothing needs releasing.
            ldapUtilObj = getLDAPUtilObj();
        } catch (UWCException ue) {
            _prefsLogger.log(Level.WARNING, "Couldnot obtain LDAPUtil object!");
            throw ue;
        }
        
        try {
            // Must run before the isValuePresentIgnoreCase checks below, which test the values it
            // loads.
            ldapUtilObj.loadValues();
        } catch(LDAPException e) {
            _prefsLogger.log(Level.WARNING, 
                                new StringBuffer().
                                    append("Couldnot Load entry for DN: ").
                                    append(getUserDN()).
                                    toString());
            releaseLdapConnection(ldapUtilObj.getLDAPConnection());
            throw new UWCException(e.getMessage());
        }
        
        // Builds "sunCalInitialized=true". The match ignores case, so a stored
        // "sunCalInitialized=TRUE" also counts as initialized.
        String val_true = UC_CALENDAR_PREFERENCES_INITIALIZED + "=" + "true";
        if ( ldapUtilObj.isValuePresentIgnoreCase(UC_CALENDAR_EXTENDED_USER_PREFS_ATTR, val_true) ) {
            bModify = true;
            init_val = true;
        }
        
        // Checked after the true case, so if both entries are present init_val ends false and the
        // flag is rewritten below.
        String val_false = UC_CALENDAR_PREFERENCES_INITIALIZED + "=" + "false";
        if ( ldapUtilObj.isValuePresentIgnoreCase(UC_CALENDAR_EXTENDED_USER_PREFS_ATTR, val_false) ) {
            bModify = true;
            init_val = false;
        }
        
        // A fresh Hashtable is passed in to be filled. The last argument is true exactly when the
        // flag was not true, which lets the parent treat this as a first-time load.
        storeInSession = initializeAndObtainPrefs(  ldapUtilObj,
                                                    _calUserPrefsAttrs,
                                                    _calUserPrefsMultiValAttrs,
                                                    _calUserPrefsMultiValAttrSubTypes,    
                                                    new Hashtable(),
                                                    ( init_val == false ) );
        
        // The flag is written only when it was missing or false; an already-true flag leaves the
        // entry unchanged.
        if ( init_val == false ) {
            if ( bModify ) {
                // A false flag already exists, so a single modification set is built that deletes
                // "sunCalInitialized=false" and adds "sunCalInitialized=true". Both are sent in
                // one modifyMultipleAttributes call.
                LDAPModificationSet lms = constructModificationSet( null,
                                                                    LDAPModification.DELETE,
                                                                    UC_CALENDAR_EXTENDED_USER_PREFS_ATTR,
                                                                    new String[]{ val_false } );
                                                                    
                lms = constructModificationSet( lms,
                                                LDAPModification.ADD,
                                                UC_CALENDAR_EXTENDED_USER_PREFS_ATTR,
                                                new String[]{ val_true } );
                try {
                    modifyMultipleAttributes( lms );
                } catch ( LDAPException e ) {
                    _prefsLogger.log(Level.WARNING, 
                                        "Unable to modify attr: " + 
                                        UC_CALENDAR_EXTENDED_USER_PREFS_ATTR + ":" +
                                        UC_CALENDAR_PREFERENCES_INITIALIZED );
                    releaseLdapConnection(ldapUtilObj.getLDAPConnection());
                    throw new UWCException(e.getMessage());
                }
            } else {
                // No flag entry exists at all, so only the true entry is added.
                try {
                    ldapUtilObj.modifyAttribute( LDAPModification.ADD,
                                                    UC_CALENDAR_EXTENDED_USER_PREFS_ATTR,
                                                    val_true );
                } catch ( LDAPException e ) {
                    _prefsLogger.log(Level.WARNING,  
                                        new StringBuffer().
                                            append("Unable to add attr: ").
                                            append(    UC_CALENDAR_PREFERENCES_INITIALIZED).
                                            append(" to true in ").
                                            append(getUserDN()).
                                            toString());
                    releaseLdapConnection(ldapUtilObj.getLDAPConnection());
                    throw new UWCException(e.getMessage());
                }
            }
        }
    
        // Normal exit: the connection is released here, because none of the exception paths above
        // reach this point.
        releaseLdapConnection(ldapUtilObj.getLDAPConnection());
        _prefsLogger.exiting(CLASS_NAME, "initializeForAuthUser()");
        return storeInSession;
    }
	
	/**
	 * Saves the cached preferences by passing the same three tables used at load time to the
	 * parent's updatePreferences.
	 */
	public void updateCalendarUserPrefs() throws UWCException {
        _prefsLogger.entering(CLASS_NAME, "updateCalendarUserPrefs()");
        super.updatePreferences(_calUserPrefsAttrs, 
                                _calUserPrefsMultiValAttrs, 
                                _calUserPrefsMultiValAttrSubTypes);
        _prefsLogger.exiting(CLASS_NAME, "updateCalendarUserPrefs()");
    }
	
	/**
	 * A missing value counts as false. new Boolean(val) is true only for "true" in any letter
	 * case, so a value such as "yes" also gives false.
	 */
	public boolean getInitialized() {
		_prefsLogger.entering(CLASS_NAME, "getInitialized()");
		// Looks up the key stored inside icsExtendedUserPrefs, not an LDAP attribute of its own.
		String val = (String)getValue(UC_CALENDAR_PREFERENCES_INITIALIZED);
		if( val == null )
			val = "false";
		_prefsLogger.exiting(CLASS_NAME, "getInitialized()");
		return new Boolean(val).booleanValue();
	}
	
	/**
	 * Like the getters below, returns the cached string unchanged, or null when the key has no
	 * value; no parsing or default is applied.
	 */
	public String getShowCompletedTasks() {
		_prefsLogger.entering(CLASS_NAME, "getShowCompletedTasks()");
		_prefsLogger.exiting(CLASS_NAME, "getShowCompletedTasks()");
		return (String)getValue(CE_SHOW_COMPLETED_TASKS);
	}
	
	public String getDefaultCategory() {
		_prefsLogger.entering(CLASS_NAME, "getDefaultCategory()");
		_prefsLogger.exiting(CLASS_NAME, "getDefaultCategory()");
		return (String)getValue(CE_DEFAULT_CATEGORY);
	}
	
	public String getDayHead() {
		_prefsLogger.entering(CLASS_NAME, "getDayHead()");
		_prefsLogger.exiting(CLASS_NAME, "getDayHead()");
		return (String)getValue(CE_DAY_HEAD);
	}
	
	public String getDayTail() {
		_prefsLogger.entering(CLASS_NAME, "getDayTail()");
		_prefsLogger.exiting(CLASS_NAME, "getDayTail()");
		return (String)getValue(CE_DAY_TAIL);
	}
	
	public String getInterval() {
		_prefsLogger.entering(CLASS_NAME, "getInterval()");
		_prefsLogger.exiting(CLASS_NAME, "getInterval()");
		return (String)getValue(CE_INTERVAL);
	}
	
	/**
	 * Unlike most getters, reads a whole LDAP attribute (icsFirstDay) rather than a key inside
	 * icsExtendedUserPrefs.
	 */
	public String getFirstDay() {
		_prefsLogger.entering(CLASS_NAME, "getFirstDay()");
		_prefsLogger.exiting(CLASS_NAME, "getFirstDay()");
		return (String)getValue(ICS_FIRST_DAY);
	}
	
	public String getWeekendDays() {
		_prefsLogger.entering(CLASS_NAME, "getWeekendDays()");
		_prefsLogger.exiting(CLASS_NAME, "getWeekendDays()");
		return (String)getValue(CE_WEEKEND_DAYS);
	}
	
	public String getDisplayWeekend() {
		_prefsLogger.entering(CLASS_NAME, "getDisplayWeekend()");
		_prefsLogger.exiting(CLASS_NAME, "getDisplayWeekend()");
		return (String)getValue(CE_INCLUDE_WEEKEND_IN_VIEWS);
	}
	
	public String getSingleCalendarTZID() {
		_prefsLogger.entering(CLASS_NAME, "getSingleCalendarTZID()");
		_prefsLogger.exiting(CLASS_NAME, "getSingleCalendarTZID()");
		return (String)getValue(CE_SINGLE_CALENDAR_TZID);
	}
	
	public String getAllCalendarTZIDs() {
		_prefsLogger.entering(CLASS_NAME, "getAllCalendarTZIDs()");
		_prefsLogger.exiting(CLASS_NAME, "getAllCalendarTZIDs()");
		return (String)getValue(CE_ALL_CALENDAR_TZIDS);
	}
	
	public String getDefaultAlarmStart() {
		_prefsLogger.entering(CLASS_NAME, "getDefaultAlarmStart()");
		_prefsLogger.exiting(CLASS_NAME, "getDefaultAlarmStart()");
		return (String)getValue(CE_DEFAULT_ALARM_START);
	}
	
	public String getNotifyEnable() {
		_prefsLogger.entering(CLASS_NAME, "getNotifyEnable()");
		_prefsLogger.exiting(CLASS_NAME, "getNotifyEnable()");
		return (String)getValue(CE_NOTIFY_ENABLE);
	}
	
	public String getDefaultAlarmEmail() {
		_prefsLogger.entering(CLASS_NAME, "getDefaultAlarmEmail()");
		_prefsLogger.exiting(CLASS_NAME, "getDefaultAlarmEmail()");
		return (String)getValue(CE_DEFAULT_ALARM_EMAIL);
	}
	
	public String getNotifyEmail() {
		_prefsLogger.entering(CLASS_NAME, "getNotifyEmail()");
		_prefsLogger.exiting(CLASS_NAME, "getNotifyEmail()");
		return (String)getValue(CE_NOTIFY_EMAIL);
	}
	
	public String getDefaultView() {
		_prefsLogger.entering(CLASS_NAME, "getDefaultView()");
		_prefsLogger.exiting(CLASS_NAME, "getDefaultView()");
		return (String)getValue(CE_DEFAULT_VIEW);
	}
	
	/**
	 * Reads the icsCalendar attribute directly, which is one of the top-level attributes in
	 * _calUserPrefsAttrs.
	 */
	public String getDefaultCalendarId() {
		_prefsLogger.entering(CLASS_NAME, "getDefaultCalendarId()");
		_prefsLogger.exiting(CLASS_NAME, "getDefaultCalendarId()");
		return (String)getValue(ICS_CALENDAR_ATTR);
	}
	
	/**
	 * The subscribed IDs are cached as one string joined by "!!!INTERNAL_DELIMITER!!!" (see
	 * setSubscribedCalendarIDs) and split on that same delimiter here. Returns null when nothing
	 * is cached.
	 */
	public String[] getSubscribedCalendarIDs() {
	    _prefsLogger.entering(CLASS_NAME, "getSubscribedCalendarIDs()");
	    String[] result = null;
	    // Calls super.getValue for the whole icsSubscribed attribute, which is a top-level entry
	    // in _calUserPrefsAttrs.
	    String strSubscribedCals = (String)super.getValue(ICS_SUBSCRIBED_ATTR);
	    if (_prefsLogger.isLoggable(Level.INFO)) {
	        _prefsLogger.info("icsSubscribed in session: " + strSubscribedCals);
	    }
	    // Only a non-null cached string is split, so a missing attribute returns null rather than
	    // an empty array.
	    if ( strSubscribedCals != null)
	        result = convertDelimiterSeperatedString(strSubscribedCals,
	                                                 "!!!INTERNAL_DELIMITER!!!" );
	    _prefsLogger.exiting(CLASS_NAME, "getSubscribedCalendarIDs()");
	    return result;
	}
	
	/**
	 * Returns an array containing the event filters selected by the
	 * user, parsed from the comma separated session value.
	 */
	public String[] getEventFilter() {
	    _prefsLogger.entering(CLASS_NAME, "getEventFilter()");
	    String strEventFilter = (String)getValue(CAL_EVENT_FILTER);
	    if (_prefsLogger.isLoggable(Level.INFO)) {
	        _prefsLogger.info("EventFilter in session: " + strEventFilter);
	    }
	    // Splits on the same comma that setEventFilter joins with; a null cached value is passed
	    // to the utility as is.
	    String[] result = UWCUtils.parseDelimiterSeperatedString( 
	        strEventFilter, ",");
	    if (_prefsLogger.isLoggable(Level.FINE)) {
            if ( null == result) {
                _prefsLogger.fine("EventFilter is null" );
            } else {
                for (int i=0;i<result.length;i++) {
                    _prefsLogger.fine("EventFilter[" + i + "]: \"" + result[i] + "\"");
                }
            }
        }
	    _prefsLogger.exiting(CLASS_NAME, "getEventFilter()");
	    return result;
	}
	
	/**
	 * This method shall obtain Calendar Groups from the user's LDAP entry.
	 * It shall return a <code>java.util.HashMap</code> object containing
	 * mappings that associate the name of the Group with its corresponding
	 * <code>CalendarGroup</code> object, which contains the information
	 * decoded from the Group's String LDAP Attribute representation. This
	 * map shall have their name as the <code>java.lang.String</code> keys
	 * for their corresponding <code>CalendarGroup</code> value objects.
	 * Returns null if no groups are stored or they could not be read.
	 */
	public HashMap getCalendarGroups()
	{
	    // Reads icsSet straight from the LDAP entry, not from the preference cache, so changes
	    // made through setCalendarGroups show up on the next call.
	    _prefsLogger.entering(CLASS_NAME, "getCalendarGroups()");
	    String[] values = null;
	    LDAPUtil ldapUtil = null;
	    HashMap calGroups = null;
	    
	    // Get an LDAPUtil object instantiated to the user entry
	    try {
	        ldapUtil = getLDAPUtilObj();
	    } catch (UWCException ue) {
	        if (_prefsLogger.isLoggable(Level.WARNING)) {
	            _prefsLogger.warning("Failed to obtain LDAPUti object: " +
	                                 ue.getMessage());
	        }
	        if (null != ldapUtil) {
	            releaseLdapConnection(ldapUtil.getLDAPConnection());
	        }
	        return null;
	    }
	    
	    // Get Values of the ICS_SET_ATTR multi-valued LDAP Attribute
	    try {
            // Each value of the multi-valued icsSet attribute describes one group.
            values = ldapUtil.getValues(ICS_SET_ATTR);
        } catch (LDAPException le) {
            if (_prefsLogger.isLoggable(Level.WARNING)) {
                _prefsLogger.warning(
                        "Failed to obtain " + ICS_SET_ATTR + " attr: " +
                        le.getMessage());
            }
            if (null != ldapUtil) {
                releaseLdapConnection(ldapUtil.getLDAPConnection());
            }
            return null;
        }
	    
	    // Decode the values of the ICS_SET_ATTR multi-valued LDAP Attribute
	    if (null != values && values.length > 0) {
	        // Construct the HashMap mapping the group name and corresponding CalendarGroup object
	        calGroups = new HashMap();
	        // Returns null when icsSet has no values, but an empty map when values exist and none
	        // of them can be decoded.
	        CalendarGroup calGroup = null;
	        if (_prefsLogger.isLoggable(Level.INFO)) {
	            _prefsLogger.info("Obtained " + ICS_SET_ATTR + " attribute values!");
	        }
	        
	        for (int i=0; i < values.length; i++) {
	            // Construct CalendarGroup object
	            try {
                    // A value that cannot be decoded is logged and skipped, so one bad value does
                    // not hide the other groups.
                    calGroup = new CalendarGroup(values[i]);
                } catch (UWCException ue) {
                    if (_prefsLogger.isLoggable(Level.WARNING)) {
                        _prefsLogger.warning("Failed to construct CalendarGroup object for " +
                                             ICS_SET_ATTR + ": " + values[i]);
                    }
                    continue;
                }
	            
	            // Get the Calendar Group name to use as the key for the map
	            String calGroupName = calGroup.getGroupName();
                // Groups with a null or empty name are dropped. If two values share a name, the
                // later one replaces the earlier in the map.
                if ( ( null != calGroupName ) && ( calGroupName.length() > 0) )
                {
                    calGroups.put(calGroupName, calGroup);
                }
	        }
	    }
	    
	    _prefsLogger.exiting(CLASS_NAME, "getCalendarGroups()");
	    // Normal exit: the connection is released here, because the failure paths above return
	    // early after releasing it themselves.
	    if (null != ldapUtil) {
	        releaseLdapConnection(ldapUtil.getLDAPConnection());
	    }
	    return calGroups;
	}
	
	/**
	 * This setter and the ones below store one key through setValue; updateCalendarUserPrefs is
	 * what passes the tables on to the parent's updatePreferences.
	 */
	public void setShowCompletedTasks( String val ) {
		_prefsLogger.entering(CLASS_NAME, "setShowCompletedTasks()");
		setValue(CE_SHOW_COMPLETED_TASKS, val);
		_prefsLogger.exiting(CLASS_NAME, "setShowCompletedTasks()");
	}
	
	public void setDefaultCategory( String val ) {
		_prefsLogger.entering(CLASS_NAME, "setDefaultCategory()");
		setValue(CE_DEFAULT_CATEGORY, val);
		_prefsLogger.exiting(CLASS_NAME, "setDefaultCategory()");
	}
	
	public void setDayHead( String val ) {
		_prefsLogger.entering(CLASS_NAME, "setDayHead()");
		setValue(CE_DAY_HEAD, val);
		_prefsLogger.exiting(CLASS_NAME, "setDayHead()");
	}
	
	public void setDayTail( String val ) {
		_prefsLogger.entering(CLASS_NAME, "setDayTail()");
		setValue(CE_DAY_TAIL, val);
		_prefsLogger.exiting(CLASS_NAME, "setDayTail()");
	}
	
	public void setInterval( String val ) {
		_prefsLogger.entering(CLASS_NAME, "setInterval()");
		setValue(CE_INTERVAL, val);
		_prefsLogger.exiting(CLASS_NAME, "setInterval()");
	}
	
	public void setFirstDay( String val ) {
		_prefsLogger.entering(CLASS_NAME, "setFirstDay()");
		setValue(ICS_FIRST_DAY, val);
		_prefsLogger.exiting(CLASS_NAME, "setFirstDay()");
	}
	
	public void setWeekendDays( String val ) {
		_prefsLogger.entering(CLASS_NAME, "setWeekendDays()");
		setValue(CE_WEEKEND_DAYS, val);
		_prefsLogger.exiting(CLASS_NAME, "setWeekendDays()");
	}
	
	public void setDisplayWeekend( String val ) {
		_prefsLogger.entering(CLASS_NAME, "setDisplayWeekend()");
		setValue(CE_INCLUDE_WEEKEND_IN_VIEWS, val);
		_prefsLogger.exiting(CLASS_NAME, "setDisplayWeekend()");
	}
	
	public void setSingleCalendarTZID( String val ) {
		_prefsLogger.entering(CLASS_NAME, "setSingleCalendarTZID()");
		setValue(CE_SINGLE_CALENDAR_TZID, val);
		_prefsLogger.exiting(CLASS_NAME, "setSingleCalendarTZID()");
	}
	
	public void setAllCalendarTZIDs( String val ) {
		_prefsLogger.entering(CLASS_NAME, "setAllCalendarTZIDs()");
		setValue(CE_ALL_CALENDAR_TZIDS, val);
		_prefsLogger.exiting(CLASS_NAME, "setAllCalendarTZIDs()");
	}
	
	public void setNotifyEnable( String val ) {
		_prefsLogger.entering(CLASS_NAME, "setNotifyEnable()");
		setValue(CE_NOTIFY_ENABLE, val);
		_prefsLogger.exiting(CLASS_NAME, "setNotifyEnable()");
	}
	
	public void setDefaultAlarmEmail( String val ) {
		_prefsLogger.entering(CLASS_NAME, "setDefaultAlarmEmail()");
		setValue(CE_DEFAULT_ALARM_EMAIL, val);
		_prefsLogger.exiting(CLASS_NAME, "setDefaultAlarmEmail()");
	}
	
	public void setNotifyEmail( String val ) {
		_prefsLogger.entering(CLASS_NAME, "setNotifyEmail()");
		setValue(CE_NOTIFY_EMAIL, val);
		_prefsLogger.exiting(CLASS_NAME, "setNotifyEmail()");
	}
	
	public void setDefaultView( String val ) {
		_prefsLogger.entering(CLASS_NAME, "setDefaultView()");
		setValue(CE_DEFAULT_VIEW, val);
		_prefsLogger.exiting(CLASS_NAME, "setDefaultView()");
	}
	
	public void setDefaultAlarmStart( String val ) {
		_prefsLogger.entering(CLASS_NAME, "setDefaultAlarmStart()");
		setValue(CE_DEFAULT_ALARM_START, val);
		_prefsLogger.exiting(CLASS_NAME, "setDefaultAlarmStart()");
	}
	
	/**
	 * Joins the IDs into one string and caches it as the single value of icsSubscribed. For
	 * example, {"a","b"} becomes "a!!!INTERNAL_DELIMITER!!!b". A null or empty array stores
	 * nothing and keeps the previous value.
	 */
	public void setSubscribedCalendarIDs( String[] val ) {
	    _prefsLogger.entering(CLASS_NAME, "setSubscribedCalendarIDs()");
	    
		String strSubscribedCals = new String("");
		String[] storingVal = null;
		if( val != null ) {
            for ( int i = 0; i < val.length; i++ ) {
                if (_prefsLogger.isLoggable(Level.INFO)) {
                    _prefsLogger.info("Delimiting: " + val[i]);
                }
                // Every ID is followed by the delimiter, including the last, so one trailing copy
                // is stripped below.
                strSubscribedCals += new String( val[i] + 
                                                    "!!!INTERNAL_DELIMITER!!!" );
            }
                            
            // Is zero only for an empty array. An array of empty strings still passes, because
            // each element adds the delimiter, and it stores an empty string once the trailing
            // delimiter is removed.
            if( ( strSubscribedCals != null ) && ( strSubscribedCals.length() > 0 ) ) {
                storingVal = new String[1];
                // Strip the trailing delimiter
                storingVal[0]  = new String( strSubscribedCals.substring(   0, 
                                    strSubscribedCals.length() - "!!!INTERNAL_DELIMITER!!!".length() ) );
                if (_prefsLogger.isLoggable(Level.INFO)) {
                    _prefsLogger.info("icsSubscribed after delimiting, being set into dirty cache: " +
                                                           storingVal[0]);   
                } 
                // Stored as a one-element array, which getSubscribedCalendarIDs reads back as a
                // single string and splits.
                setValues(ICS_SUBSCRIBED_ATTR, storingVal);
            }
		}
		
		_prefsLogger.exiting(CLASS_NAME, "setSubscribedCalendarIDs()");
	}
	
	/**
	 * This method shall store an array of Strings representing event filter
	 * arguments, comma separated, in the preference cache.  Note that it will
	 * have no effect if the passed parameter is NULL or empty.
	 */
	public void setEventFilter( String[] val )
	{
	    _prefsLogger.entering(CLASS_NAME, "setEventFilter()");
	    if (_prefsLogger.isLoggable(Level.FINE)) {
	        if ( null == val) {
	            _prefsLogger.fine("EventFilter is null" );
	        } else {
	            for (int i=0;i<val.length;i++) {
	                _prefsLogger.fine("EventFilter[" + i + "]: \"" + val[i] + "\"");
	            }
	        }
	    }
	    // A null or empty array leaves the cached filter as it was, so this setter cannot clear
	    // it.
	    if ( null != val && val.length > 0) {
	        // Joined with commas to match the split in getEventFilter, so a filter value that
	        // itself contains a comma would not read back as one entry.
	        String strEventFilter = UWCUtils.getDelimiterSeperatedString( 
	            val, ",");
            if (_prefsLogger.isLoggable(Level.INFO)) {
                _prefsLogger.info("EventFilter after delimiting, being set into dirty cache: " +
                                                       strEventFilter);   
            } 
            setValue(CAL_EVENT_FILTER, strEventFilter);
        }
	    _prefsLogger.exiting(CLASS_NAME, "setEventFilter()");
	}
	
	/**
	 * This method shall write the values contained by the passed <code>java.util.HashMap</code>
	 * object to the ICS_SET_ATTR LDAP Attribute, replacing its previous values.
	 * The passed <code>HashMap</code> of Calendar Groups should have the name of the Group
	 * use for the Key of the Map.
	 */
	public void setCalendarGroups(HashMap calGroups) throws UWCException
	{
	    // Only the map's values are written, each turned into a string with toString; the keys are
	    // not stored. The whole icsSet attribute is replaced in one call, and the connection is
	    // released on every path that obtained one.
	    _prefsLogger.entering(CLASS_NAME, "setCalendarGroups()");
	    LDAPUtil ldapUtil = null;
	    
	    if (null != calGroups)
	    {
	        Collection coll = calGroups.values();
	        // The array is sized to the map, and the loop below draws exactly that many values
	        // from the iterator.
	        String[] replaceVal = new String[calGroups.size()];
	        String cgStr = null;
	        
	        Iterator iter = coll.iterator();
	        for (int i=0; i < coll.size(); i++ ) {
	            cgStr = ((CalendarGroup)iter.next()).toString();
                // A value with no string form stops the method before any LDAP connection is
                // taken, so nothing is written.
                if ( cgStr == null ) {
                    if (_prefsLogger.isLoggable(Level.INFO)) {
                        _prefsLogger.info("Could not convert CalendarGroup to String");
                    }
                    throw new UWCException("Failed to convert CalendarGroup object to String");
                }
	            
	            replaceVal[i] = cgStr;
            }
	        
	        if ( null != replaceVal )
	        {
	            // Get an LDAPUtil object instantiated to the user entry
	            try {
	                ldapUtil = getLDAPUtilObj();
	            } catch (UWCException ue) {
	                if (_prefsLogger.isLoggable(Level.WARNING)) {
	                    _prefsLogger.warning("Could not obtain LDAPUtil obj!");
	                }
	                if (null != ldapUtil) {
	                    releaseLdapConnection(ldapUtil.getLDAPConnection());
	                }
	                throw ue;
	            }
	            
	            // Replace the ICS_SET multi-valued attribute of the user entry
                try {
                    // REPLACE makes the stored icsSet values exactly this array. An empty map
                    // sends a zero-length array, which under LDAP replace semantics removes the
                    // attribute.
                    ldapUtil.modifyAttribute(
                                            LDAPModification.REPLACE, ICS_SET_ATTR,
                                            replaceVal);
                } catch (LDAPException le) {
                    if (_prefsLogger.isLoggable(Level.WARNING)) {
                        _prefsLogger.warning("Failed to REPLACE " + ICS_SET_ATTR + " attribute: " +
                                                le.getMessage());
                    }
                    // Released here because the exception skips the release at the end of the
                    // method.
                    releaseLdapConnection(ldapUtil.getLDAPConnection());
                    throw new UWCException(
                                            "Failed to update Calendar Groups: " +
                                             le.getMessage());
                }
	        }
	    } else {
	        // A null map changes nothing in LDAP and does not throw.
	        if (_prefsLogger.isLoggable(Level.INFO)) {
	            _prefsLogger.info("Nothing to Modify!");
	        }
	    }
	    
	    // Normal exit: releases the connection only if one was obtained; it stays null when the
	    // map was null.
	    if (null != ldapUtil) {
	        releaseLdapConnection(ldapUtil.getLDAPConnection());
	    }
	}
}
