/*
 * Loads a user's common preferences from their LDAP entry, or from domain default configuration
 * for anonymous requests, and publishes them into the inherited session-backed value store.
 * initializeCommonPreferences fills a name-to-String[] table, either through
 * initializeForAnonAccess or through initializeForAuthUser and initializeAndObtainPrefs. It then
 * copies that table into the inherited store with setAttrValuesInSession. Setters stage edits only
 * in changedAttrsCache, which getValue consults first. updateCommonUserPrefs compares the staged
 * values with the inherited store, builds one LDAPModificationSet, applies it through a pooled
 * connection, and then copies the staged values into the inherited store and clears them.
 * Multi-valued attributes hold "subtype=value" strings and are driven by three parallel tables.
 */
package com.sun.uwc.common.model;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestManager;
import com.meltatra.jato.RequestParticipant;
import com.meltatra.jato.model.SessionModel;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.ldap.LDAPPool;
import com.sun.uwc.common.ldap.LDAPUtil;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.PatternSyntaxException;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;

/**
 * The <code>UserPreferencesModel</code> class maps LDAP Preference Attributes to the Session
 *
 */
public class UserPreferencesModel extends SessionModel implements RequestParticipant {

    /** Logger */
    protected static Logger _prefsLogger = null;

    static {
        // One logger is shared by all instances, and nearly every method brackets its work with
        // entering/exiting trace calls under USER_PREFS_CLASS_NAME.
        _prefsLogger = UWCLogger.getLogger("uwc.common.model");
    }
    /** class name */
    public static final String USER_PREFS_CLASS_NAME = "UserPreferencesModel";
    /**
     * This object class is looked for on the user's entry during authenticated initialization, and
     * it is added before any preference attribute is read or written.
     */
    public static final String UC_PREFERENCES_OC = "sunUCPreferences";
    /*User Preference Attributes constants */
    public static final String UC_DEFAULT_APPLICATION_ATTR = "sunUCDefaultApplication";
    public static final String UC_THEME_ATTR = "sunUCTheme";
    public static final String UC_COLOR_SCHEME_ATTR = "sunUCColorScheme";
    public static final String UC_DEFAULT_MAIL_HANDLER_ATTR = "sunUCDefaultEmailHandler";
    public static final String UC_DATE_FORMAT_ATTR = "sunUCDateFormat";
    public static final String UC_DATE_DELIMITER_ATTR = "sunUCDateDelimiter";
    public static final String UC_TIME_FORMAT_ATTR = "sunUCTimeFormat";
    public static final String UC_TIME_ZONE_ATTR = "sunUCTimeZone";
    public static final String UC_PREFERRED_LANGUAGE_ATTR = "preferredLanguage";
    public static final String UC_PREFERRED_LOCALE_ATTR = "preferredLocale";
    /**
     * This is the only multi-valued attribute in the tables, and its values are stored as
     * "subtype=value" strings, such as "sunUCInitialized=true".
     */
    public static final String UC_EXTENDED_USER_PREFS_ATTR = "sunUCExtendedUserPrefs";
    /**
     * This is a subtype name inside sunUCExtendedUserPrefs, not an LDAP attribute of its own.
     * setAttrValuesInSession stores its value in the session under this name, and getInitialized
     * reads it back from there.
     */
    public static final String UC_INITIALIZED = "sunUCInitialized";
    /* delimiter for multi-val attributes when not passed sub-type */
    protected static final String MULTI_VAL_ATTR_DELIMITER = "!!!INTERNAL_DELIMITER!!!";

    /** User DN */
    private String _DN = null;
    /**
     * The pool is fetched lazily by the first getLdapConnection call and then reused.
     * releaseLdapConnection does nothing while it is still null.
     */
    private LDAPPool _ldPool = null;
    /**
     * Holds the attribute name to String[] table from the last initializeCommonPreferences call,
     * and it is replaced as a whole on every call.
     */
    private Hashtable _commonPrefs = new Hashtable();
    /**
     * The request context is used for the anonymity check, the DN lookup and the domain preference
     * lookups. setRequestContext can replace it after construction.
     */
    protected RequestContext _reqCtx = null;
    /**
     * Lists every attribute read during initialization and compared during update, and its order
     * is the order in which they are processed. Entries also listed in
     * _commonUserPrefsMultiValAttrsTable take the multi-valued path.
     */
    private static String[] _commonUserPrefAttrsTable = {UC_DEFAULT_APPLICATION_ATTR,
                                                UC_THEME_ATTR, UC_COLOR_SCHEME_ATTR,
                                                UC_DEFAULT_MAIL_HANDLER_ATTR,
                                                UC_DATE_FORMAT_ATTR, UC_DATE_DELIMITER_ATTR,
                                                UC_TIME_FORMAT_ATTR, UC_TIME_ZONE_ATTR,
                                                UC_PREFERRED_LANGUAGE_ATTR,
                                                UC_PREFERRED_LOCALE_ATTR, UC_EXTENDED_USER_PREFS_ATTR };
    /**
     * This array runs parallel to the sub-type table: entry k here pairs with row k there, and
     * getMultiValAttrIndex returns that k.
     */
    private static String[] _commonUserPrefsMultiValAttrsTable = { UC_EXTENDED_USER_PREFS_ATTR };
    /**
     * The row for sunUCExtendedUserPrefs names its subtypes. Only sunUCInitialized is listed, so
     * only a value starting with that subtype is loaded from that attribute.
     */
    private static String[][] _commonUserPrefsMultiValAttrValsTable = { {UC_INITIALIZED } };
    /* in the above multi-val attr table, an empty
       sub-type entry means that the attribute doesnot
       have a sub-type; any other entry names a sub-type */
    protected Hashtable changedAttrsCache = null;
    /**
     * Reset to null at the start of each updatePreferences call. It accumulates that call's
     * modifications and is then applied in one modify request.
     */
    protected LDAPModificationSet modSet = null;
    /**
     * Fixed by the constructor. For anonymous instances no DN is looked up there, only domain
     * defaults are loaded, and updateCommonUserPrefs refuses to write.
     */
    protected boolean _isAnonymous = false;
    /**
     * Prefix for the domain config keys that hold defaults. For example, the theme default is read
     * from "uwc-user-attr-sunUCTheme", and the subtype default from
     * "uwc-user-attr-sunUCExtendedUserPrefs-sunUCInitialized".
     */
    private String DEFAULT_ATTR_PREFIX = "uwc-user-attr-";
    private static final String[] ZERO_STRING_ARRAY = new String[0];

    /** Creates new UserPrefrencesModel */
    public UserPreferencesModel() throws UWCException {
        // Delegates to the context constructor with the context that RequestManager returns for
        // the current call. Its trace lines are written only after the delegate has finished.
        this(RequestManager.getRequestContext());
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "UserPrefrencesModel()");
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "UserPrefrencesModel()");
    }

    public UserPreferencesModel(RequestContext rc) throws UWCException {
        // The inherited store is bound to the session of the context's request, so values written
        // through super.setValue live with that session.
        super(rc.getRequest().getSession());
        _reqCtx = rc;
        setAllowSettingEquivalentValue(true);
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "UserPrefrencesModel(RequestContext)");
        // Anonymity is decided once here. An anonymous user keeps a null _DN, and getLDAPUtilObj
        // would resolve one later if the LDAP path ever ran.
        _isAnonymous = UWCUserHelper.isAnonymous(_reqCtx);
        if ( _isAnonymous == false ) {
            _DN = UWCUserHelper.getUserDN(_reqCtx);
        }
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "UserPrefrencesModel(RequestContext)");
    }

    /**
     * Returns the cached DN. It may be null until getLDAPUtilObj resolves one and stores it
     * through setUserDN.
     */
    protected String getUserDN() {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "getUserDN()");
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "getUserDN()");
        return _DN;
    }

    /**
     * Only caches the DN. Later LDAP reads through getLDAPUtilObj and writes through
     * modifyMultipleAttributes target whatever is stored here.
     */
    protected void setUserDN(String dn) {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "setUserDN()");
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "setUserDN()");
        _DN = dn;
    }

    /**
     * Returns null rather than throwing when the application has no pool, so callers must check
     * for both null and LDAPException. The caller owns the returned connection and must hand it
     * back through releaseLdapConnection.
     */
    protected LDAPConnection getLdapConnection() throws LDAPException {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "getLdapConnection()");
        LDAPConnection ldc = null;
        if ( _ldPool == null ) {
            _ldPool= UWCApplicationHelper.getLDAPPool();
            if (_ldPool == null) {
                if ( _prefsLogger.isLoggable(Level.WARNING)) {
                    _prefsLogger.warning ( "No valid LDAP pool!" );
                }
                _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "getLdapConnection()");
                return ldc;
            }
        }
        try {
            ldc = _ldPool.getConnection();
        }   catch ( LDAPException e ) {
            // Pool failures propagate unchanged, and the exiting trace is skipped on this path.
            throw e;
        }
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "getLdapConnection()");
        return ldc;
    }

    /**
     * Returns a connection to the pool. It does nothing for a null connection, or when no pool was
     * ever obtained by getLdapConnection.
     */
    protected void releaseLdapConnection(LDAPConnection ldc) {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "releaseLdapConnection()");
        if ( _ldPool == null ) {
            _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "releaseLdapConnection()");
            return;
        }
        if ( ldc != null ) {
            _ldPool.close(ldc);
        }
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "releaseLdapConnection()");
    }

    /* Initialize User Preferences */
    public void initializeCommonPreferences() throws UWCException {
        // A fresh table per call means values from an earlier load never merge into this one. The
        // anonymous path appends into it, while the authenticated path replaces it with its own
        // table.
        _commonPrefs = new Hashtable();
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "initializeCommonPreferences()");
        if ( _isAnonymous ) {
            if ( _prefsLogger.isLoggable(Level.FINE)) {
                _prefsLogger.fine("Anonymous Access");
            }
            // The anonymous path reads only domain defaults and never touches LDAP. Empty or
            // missing defaults leave the attribute out of the table.
            _commonPrefs = initializeForAnonAccess(_commonUserPrefAttrsTable, _commonUserPrefsMultiValAttrsTable,
                                    _commonUserPrefsMultiValAttrValsTable,
                                    _commonPrefs);
        } else {
            if ( _prefsLogger.isLoggable(Level.FINE)) {
                _prefsLogger.fine("Not an Anonymous Access");
            }
            // The authenticated path may write to the user's LDAP entry. It can add the object
            // class, missing defaults and the initialized flag.
            _commonPrefs = initializeForAuthUser();
        }
        /*While we've obtained the values of the required attributes,
           we need to set them in session too */
        setAttrValuesInSession(_commonPrefs, _commonUserPrefAttrsTable,
                               _commonUserPrefsMultiValAttrsTable,
                               _commonUserPrefsMultiValAttrValsTable);
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "UserPrefrencesModel()");
    }

    /**
     * Builds the table from domain defaults alone. A single-valued attribute takes the value under
     * DEFAULT_ATTR_PREFIX plus its name. A multi-valued subtype takes the value under prefix,
     * attribute, "-" and subtype, and caches it as "subtype=value". For example, the default
     * "true" for sunUCInitialized yields sunUCExtendedUserPrefs mapped to
     * ["sunUCInitialized=true"].
     */
    protected Hashtable initializeForAnonAccess(String[] userPrefAttrsTable, String[] multiValAttrTable,
                                               String[][] multiValAttrSubTypeTable, Hashtable prefsCache) throws UWCException {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "initializeForAnonAccess()");
        UWCPreferences domainPrefs = null;
        String attrValue = null;
        String attrName = null;
        String cacheAttrName = null;
        String[] attrValues = null;
        String[] cacheAttrValues = null;
        int multiValAttrIndex = -1;

        try {
            domainPrefs = UWCUserHelper.getDomainPreferences(_reqCtx);
        } catch (UWCException e) {
            if ( _prefsLogger.isLoggable(Level.WARNING)) {
                _prefsLogger.warning("Failed to obtain domain Configuration!");
            }
            // The domain configuration failure is logged and rethrown unchanged, so nothing is
            // added to the table.
            throw e;
        }
        if (domainPrefs == null) {
            if ( _prefsLogger.isLoggable(Level.WARNING)) {
                _prefsLogger.warning("Domain Configuration could not be obtained");
            }
            // A null configuration is treated like a failure, so the caller gets no partial table.
            throw new UWCException("Domain Configuration could not be obtained");
        }

        for ( int i=0; i < userPrefAttrsTable.length; i++ ) {
            attrName = null;
            attrValue = null;
            cacheAttrName = null;
            attrValues = null;
            cacheAttrValues = null;
            multiValAttrIndex = -1;
            if ( _prefsLogger.isLoggable(Level.FINE)) {
                _prefsLogger.fine("AttrName: " + userPrefAttrsTable[i]);
            }
            // A result of -1 selects the single-valued branch, and any other value is the row of
            // subtypes to walk.
            multiValAttrIndex =
                getMultiValAttrIndex(userPrefAttrsTable[i],
                       multiValAttrTable);
            if ( multiValAttrIndex > -1 ) {
                if ( _prefsLogger.isLoggable(Level.FINE)) {
                    _prefsLogger.fine("AttrName: " + userPrefAttrsTable[i] + " is Multi-valued");
                }
                for ( int j=0; j < multiValAttrSubTypeTable[multiValAttrIndex].length; j++) {
                    attrValue = null;
                    cacheAttrName = null;
                    cacheAttrValues = null;
                    // An empty subtype means the attribute has no subtypes. Its default key then
                    // omits the "-subtype" suffix, and the raw default value is cached.
                    if ( multiValAttrSubTypeTable[multiValAttrIndex][j].trim().equals("")) {
                        cacheAttrName = userPrefAttrsTable[i];
                    } else {
                        cacheAttrName = userPrefAttrsTable[i] + "-" + multiValAttrSubTypeTable[multiValAttrIndex][j];
                    }
                    attrValue = domainPrefs.get(DEFAULT_ATTR_PREFIX+cacheAttrName, null);
                    if ( multiValAttrSubTypeTable[multiValAttrIndex][j].trim().equals("")) {
                        attrName = attrValue;
                    } else {
                        // Despite its name, attrName holds the cached value string here. For
                        // example, the subtype sunUCInitialized with default "true" becomes
                        // "sunUCInitialized=true".
                        attrName = multiValAttrSubTypeTable[multiValAttrIndex][j] + "=" + attrValue;
                    }
                    // A missing default is rejected through attrValue == null. For a subtype, an
                    // empty default still produces "subtype=", which has non-zero length and is
                    // cached.
                    if (attrValue != null && attrName != null && attrName.length() > 0) {
                        cacheAttrValues = new String[1];
                        cacheAttrValues[0] = attrName;
                    }
                    if (cacheAttrValues != null) {
                        // setAttrValueInCache appends, so several subtypes of one attribute
                        // collect in a single array under the attribute name.
                        prefsCache = setAttrValueInCache(prefsCache, userPrefAttrsTable[i], cacheAttrValues);
                    }
                }
            } else {
                attrValues = null;
                cacheAttrName = null;
                // A single-valued attribute is cached only when its default is non-null and
                // non-empty, as a one-element array.
                attrValue = domainPrefs.get(DEFAULT_ATTR_PREFIX+userPrefAttrsTable[i], null);
                if ( _prefsLogger.isLoggable(Level.INFO)) {
                    _prefsLogger.info("Value in domain config for attr: " + userPrefAttrsTable[i] + " : " + attrValue);
                }
                if ( attrValue != null && attrValue.length() > 0 ) {
                    attrValues = new String[1];
                    attrValues[0] = attrValue;
                }
                if ( attrValues != null ) {
                    prefsCache = setAttrValueInCache(prefsCache, userPrefAttrsTable[i], attrValues);
                }
            }
        }
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "initializeForAnonAccess()");
        return prefsCache;
    }

    /**
     * Authenticated load in a fixed order: open an LDAPUtil on a pooled connection, load the
     * entry, ensure the object class, read the initialized flag, and fetch the preferences.
     * Defaults are written only when the flag is not true, and the flag is then set to true. Every
     * failure releases the util's connection before throwing.
     */
    protected Hashtable initializeForAuthUser() throws UWCException {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "initializeForAuthUser()");
        LDAPUtil ldapUtil = null;
        boolean isUCInitializedAttrPresent = false;
        boolean isInitialized = false;
        Hashtable prefsCache = new Hashtable();

        try {
            // A failure here is rethrown unchanged after logging.
            ldapUtil = getLDAPUtilObj();
        } catch (UWCException e) {
            if ( _prefsLogger.isLoggable (Level.WARNING)) {
                _prefsLogger.warning("Couldnot obtain LDAPUtil obj");
            }
            throw e;
        }

        try {
            // The entry is loaded before any of the ldapUtil queries below. A failure releases the
            // connection and is rewrapped as UWCException, keeping only the message.
            ldapUtil.loadValues();
        } catch (LDAPException e) {
            if ( _prefsLogger.isLoggable (Level.WARNING)) {
                _prefsLogger.warning("Couldnot Load entry for DN: " + _DN );
            }
            releaseLdapConnection(ldapUtil.getLDAPConnection());
            throw new UWCException(e.getMessage());
        }

        if ( _prefsLogger.isLoggable(Level.FINE)) {
            _prefsLogger.fine("Checking ObjectClass: " + UC_PREFERENCES_OC + " for DN: " + _DN );
        }

        // The presence test is a case-insensitive prefix match against the objectClass values, so
        // a value "SUNUCPREFERENCES" counts as present.
        if ( ! isAttrValuePresent(ldapUtil, "ObjectClass", UC_PREFERENCES_OC)) {
            if ( _prefsLogger.isLoggable(Level.INFO) ) {
                _prefsLogger.info("UC preferences OC: " + UC_PREFERENCES_OC + " is not present" );
            }
            try {
                // The object class is added before the preference attributes are written further
                // down, and the change goes directly through the util's own connection.
                ldapUtil.modifyAttribute(LDAPModification.ADD, "ObjectClass", UC_PREFERENCES_OC);
            } catch (LDAPException e) {
                if ( _prefsLogger.isLoggable(Level.WARNING)) {
                    _prefsLogger.warning("Couldnot create ObjectClass: " + UC_PREFERENCES_OC + " for DN: " + _DN );
                }
                releaseLdapConnection(ldapUtil.getLDAPConnection());
                throw new UWCException(e.getMessage());
            }
        } else {
            if ( _prefsLogger.isLoggable(Level.INFO)) {
                _prefsLogger.info( "ObjectClass: " + UC_PREFERENCES_OC + " for DN: " + _DN + " is present" );
            }
        }


        // Flag values are compared as whole "subtype=value" strings, ignoring case, so
        // "sunucinitialized=TRUE" also matches.
        String initTrueAttrValue = UC_INITIALIZED + "=true";
        if ( ldapUtil.isValuePresentIgnoreCase(UC_EXTENDED_USER_PREFS_ATTR, initTrueAttrValue)) {
            if ( _prefsLogger.isLoggable(Level.INFO)) {
                _prefsLogger.info("UC Prefs Initialized : " + UC_INITIALIZED + " is present and value is true");
            }
            isUCInitializedAttrPresent = true;
            isInitialized = true;
        }

        // The two checks are independent. If both the true and false values are present, this
        // second check runs last and leaves isInitialized false.
        String initFalseAttrValue = UC_INITIALIZED + "=false";
        if ( ldapUtil.isValuePresentIgnoreCase(UC_EXTENDED_USER_PREFS_ATTR, initFalseAttrValue)) {
            if ( _prefsLogger.isLoggable(Level.INFO)) {
                _prefsLogger.info("UC Prefs Initialized : " + UC_INITIALIZED + " is present and value is false");
            }
            isUCInitializedAttrPresent = true;
            isInitialized = false;
        }

        /* Retrieve the attributes from LDAP */
        try {
            // setDefaults is !isInitialized. Once the flag reads true, missing attributes stay
            // missing. Otherwise each missing attribute with a domain default is added to LDAP and
            // to the table.
            prefsCache = initializeAndObtainPrefs(ldapUtil,
                                                  _commonUserPrefAttrsTable, _commonUserPrefsMultiValAttrsTable,
                                                  _commonUserPrefsMultiValAttrValsTable, prefsCache,
                                                  !isInitialized);
        }
        catch (UWCException e) {
            if (_prefsLogger.isLoggable(Level.WARNING)) {
                _prefsLogger.warning("UC Prefs Initialization Failed!");
            }
            releaseLdapConnection(ldapUtil.getLDAPConnection());
            throw e;
        }

        /* Already attributes present in LDAP. modification set
           is set in initializeAndObtain Attributes method */
        /* now, if present, reset the sunUCInitialized attr value
           to true */
        if ( isInitialized == false ) {
            // A flag already present as false is swapped in one modification set by deleting the
            // exact false value and adding the true value. Other sunUCExtendedUserPrefs values are
            // not touched.
            if ( isUCInitializedAttrPresent ) {
                LDAPModificationSet initModSet = constructModificationSet(null, LDAPModification.DELETE,
                                                  UC_EXTENDED_USER_PREFS_ATTR, new String[] {initFalseAttrValue});
                initModSet = constructModificationSet(initModSet, LDAPModification.ADD,
                                                  UC_EXTENDED_USER_PREFS_ATTR, new String[] {initTrueAttrValue});
                try {
                    // modifyMultipleAttributes takes and returns its own pooled connection,
                    // separate from the one held by ldapUtil, which is released below.
                    modifyMultipleAttributes(initModSet);
                }
                catch (LDAPException e) {
                    if (_prefsLogger.isLoggable (Level.WARNING)) {
                        _prefsLogger.warning ("Unable to modify attr: " + UC_EXTENDED_USER_PREFS_ATTR + ":" + UC_INITIALIZED );
                    }
                    releaseLdapConnection(ldapUtil.getLDAPConnection());
                    throw new UWCException(e.getMessage());
                }
            } else {
                try {
                    if ( _prefsLogger.isLoggable(Level.INFO)) {
                        _prefsLogger.info("Attr: " + UC_EXTENDED_USER_PREFS_ATTR + ":" + UC_INITIALIZED + " was not present. So, adding it to DN: " + _DN);
                    }
                    // With no flag at all, the true value is added directly through the util.
                    ldapUtil.modifyAttribute(LDAPModification.ADD, UC_EXTENDED_USER_PREFS_ATTR, UC_INITIALIZED + "=true" );
                }
                catch (LDAPException e) {
                    if (_prefsLogger.isLoggable (Level.WARNING)) {
                        _prefsLogger.warning ("Unable to add attr: " + UC_INITIALIZED + " to true in "+_DN);
                    }
                    releaseLdapConnection(ldapUtil.getLDAPConnection());
                    throw new UWCException(e.getMessage());
                }
            }
        }

        // On success, the util's connection goes back to the pool here.
        releaseLdapConnection(ldapUtil.getLDAPConnection());
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "initializeForAuthUser()");
        return prefsCache;
    }

    /**
     * For each attribute, an existing LDAP value is read and cached. If it is absent and
     * setDefaults is true, the domain default is cached and an ADD is queued. Example: sunUCTheme
     * is absent and its default is "blue", so an ADD for sunUCTheme ["blue"] is queued and the
     * table gets sunUCTheme mapped to ["blue"]. All queued ADDs go out in one modify call at the
     * end.
     */
    protected Hashtable initializeAndObtainPrefs(LDAPUtil ldapUtil, String[] userPrefAttrsTable,
            String[] multiValAttrTable,
            String[][] multiValAttrSubTypeTable,
            Hashtable prefsCache, boolean setDefaults) throws UWCException {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "initializeAndObtainPrefs()");
        String attrValue = null;
        String attrName = null;
        String cacheAttrName = null;
        String[] attrValues = null;
        String[] cacheAttrValues = null;
        LDAPModificationSet newModSet = null;
        int multiValAttrIndex = -1;

        UWCPreferences domainPrefs = null;

        // Unlike the anonymous path, a UWCException from this lookup propagates without a log
        // line.
        domainPrefs = UWCUserHelper.getDomainPreferences(_reqCtx);
        if (domainPrefs == null) {
            if ( _prefsLogger.isLoggable(Level.WARNING)) {
                _prefsLogger.warning("Domain Configuration could not be obtained");
            }
            throw new UWCException("Domain Configuration could not be obtained");
        }

        for ( int i=0; i < userPrefAttrsTable.length; i++ ) {
            attrName = null;
            attrValue = null;
            cacheAttrName = null;
            attrValues = null;
            cacheAttrValues = null;
            multiValAttrIndex = -1;
            if ( _prefsLogger.isLoggable(Level.FINE)) {
                _prefsLogger.fine("AttrName: " + userPrefAttrsTable[i]);
            }
            multiValAttrIndex =
                getMultiValAttrIndex(userPrefAttrsTable[i],
                       multiValAttrTable);
            if ( multiValAttrIndex > -1 ) {
                if ( _prefsLogger.isLoggable(Level.FINE)) {
                    _prefsLogger.fine("AttrName: " + userPrefAttrsTable[i] + " is Multi-valued");
                }
                for ( int j=0; j < multiValAttrSubTypeTable[multiValAttrIndex].length; j++) {
                    attrName = null;
                    attrValue = null;
                    cacheAttrValues = null;
                    // Presence of a subtype is a case-insensitive prefix match. For example, the
                    // subtype sunUCInitialized finds the value "sunUCInitialized=false".
                    if ( ! isAttrValuePresent(ldapUtil, userPrefAttrsTable[i],multiValAttrSubTypeTable[multiValAttrIndex][j])) {
                        if ( _prefsLogger.isLoggable(Level.INFO)) {
                            _prefsLogger.info("UC multi-val Attribute : " + userPrefAttrsTable[i] + ": " + multiValAttrSubTypeTable[multiValAttrIndex][j] + " is not obtained");
                        }
                        if ( setDefaults ) {
                            if ( multiValAttrSubTypeTable[multiValAttrIndex][j].trim().equals("")) {
                                cacheAttrName = userPrefAttrsTable[i];
                            } else {
                                cacheAttrName = userPrefAttrsTable[i] + "-" + multiValAttrSubTypeTable[multiValAttrIndex][j];
                            }
                            // Defaults are looked up with the same key scheme as the anonymous
                            // path, so both paths agree on the config names.
                            attrValue = domainPrefs.get(DEFAULT_ATTR_PREFIX+cacheAttrName, null);
                            if ( multiValAttrSubTypeTable[multiValAttrIndex][j].trim().equals("")) {
                                attrName = attrValue;
                            } else {
                                attrName = multiValAttrSubTypeTable[multiValAttrIndex][j] + "=" + attrValue;
                            }
                            if (attrValue != null && attrName != null && attrName.length() > 0) {
                                if ( _prefsLogger.isLoggable(Level.INFO) ) {
                                    _prefsLogger.info("Adding attr: " + userPrefAttrsTable[i] + ":" + attrName + " to Modification Set");
                                }
                                // The ADD is only queued here. Nothing reaches LDAP until the loop
                                // finishes.
                                newModSet = constructModificationSet(newModSet,
                                    LDAPModification.ADD,
                                    userPrefAttrsTable[i],
                                    new String[] { attrName});
                                cacheAttrValues = new String[1];
                                cacheAttrValues[0] = attrName;
                            }
                        }
                    } else {
                        if ( _prefsLogger.isLoggable(Level.FINE)) {
                            _prefsLogger.fine("The Multi-val attribute: " + userPrefAttrsTable[i] + ":" + multiValAttrSubTypeTable[multiValAttrIndex][j] + " is already Obtained");
                        }
                        cacheAttrValues = null;
                        attrValues = null;
                        if ( multiValAttrSubTypeTable[multiValAttrIndex][j].trim().equals("")) {
                            if ( _prefsLogger.isLoggable(Level.FINE)) {
                                _prefsLogger.fine("Multi-value attribute " + userPrefAttrsTable[i] + " doesnot have sub-type");
                            }
                            // A single space is passed as the subtype. getMultiValAttrVal trims it
                            // to empty and returns every value of the attribute.
                            cacheAttrValues = getMultiValAttrVal(ldapUtil, userPrefAttrsTable[i], " " );
                            if ( _prefsLogger.isLoggable(Level.INFO)) {
                                _prefsLogger.info("Value from LDAP for: " +userPrefAttrsTable[i] + " is: "  );
                            }
                        } else {
                            // For a named subtype, only the first value starting with it, ignoring
                            // case, comes back as a one-element array, for example
                            // ["sunUCInitialized=false"].
                            cacheAttrValues = getMultiValAttrVal(ldapUtil, userPrefAttrsTable[i],
                                                            multiValAttrSubTypeTable[multiValAttrIndex][j] );
                            if ( _prefsLogger.isLoggable(Level.INFO)) {
                                _prefsLogger.info("Value from LDAP for: " +userPrefAttrsTable[i] + ":" + multiValAttrSubTypeTable[multiValAttrIndex][j] + " is " + cacheAttrValues[0]);
                            }
                        }
                    }
                    if (cacheAttrValues != null) {
                        prefsCache = setAttrValueInCache(prefsCache, userPrefAttrsTable[i], cacheAttrValues);
                    }
                }
            } else {
                attrValues = null;
                cacheAttrName = null;
                // A null value makes any existing value count as present.
                if ( ! isAttrValuePresent(ldapUtil, userPrefAttrsTable[i], null)) {
                    if ( _prefsLogger.isLoggable(Level.FINE)) {
                        _prefsLogger.fine("UC preference Attribute : " + userPrefAttrsTable[i] + " is not present");
                    }
                    if ( setDefaults ) {
                        attrValue = domainPrefs.get(DEFAULT_ATTR_PREFIX+userPrefAttrsTable[i], null);
                        if ( _prefsLogger.isLoggable(Level.INFO)) {
                            _prefsLogger.info("Value in domain config for attr: " + userPrefAttrsTable[i] + " : " + attrValue);
                        }
                        if ( attrValue != null && attrValue.length() > 0 ) {
                            if ( _prefsLogger.isLoggable(Level.INFO) ) {
                                _prefsLogger.info("Adding attr: " + userPrefAttrsTable[i] + ":" + attrValue + " to Modification Set");
                            }
                            newModSet = constructModificationSet(newModSet, LDAPModification.ADD,
                                                                 userPrefAttrsTable[i], new String[] { attrValue});
                            attrValues = new String[1];
                            attrValues[0] = attrValue;
                        }
                    }
                } else {
                    attrValues = new String[1];
                    try {
                        if ( _prefsLogger.isLoggable(Level.FINE)) {
                            _prefsLogger.fine("Already Existing Attr " + userPrefAttrsTable[i]);
                        }
                        // A read failure leaves this attribute out of the table instead of failing
                        // the whole load.
                        attrValues[0] = ldapUtil.getValue(userPrefAttrsTable[i]);
                    } catch (LDAPException e) {
                        if ( _prefsLogger.isLoggable(Level.WARNING)) {
                            _prefsLogger.warning("Could not read attr value: " + e.getMessage());
                        }
                        attrValues = null;
                    }
                }
                if (attrValues != null) {
                    prefsCache = setAttrValueInCache(prefsCache, userPrefAttrsTable[i], attrValues);
                }
            }
        }

        // LDAP is contacted only when at least one default was queued, and all the queued ADDs are
        // applied in one request.
        if (newModSet != null) {
            try {
                modifyMultipleAttributes(newModSet);
            }
            catch (LDAPException e) {
                if (_prefsLogger.isLoggable (Level.WARNING)) {
                    _prefsLogger.warning ("Unable to attrs in the Modification Set ");
                }
                // The util's connection is not released here. initializeForAuthUser releases it
                // when it catches this exception.
                throw new UWCException(e.getMessage());
            }
        }
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "initializeAndObtainPrefs()");
        return prefsCache;
    }

    /* Update/Set User Preferences commonly accessed across Scheduler and Mail */
    public void updateCommonUserPrefs() throws UWCException {
        // Anonymous users are refused before any comparison, so staged edits stay in
        // changedAttrsCache.
        if ( _isAnonymous ) {
            if ( _prefsLogger.isLoggable(Level.WARNING)) {
                _prefsLogger.warning("Preferences Cannot be updated for Anonymous access");
            }
            throw new UWCException ("Preferences Cannot be updated for Anonymous access!" );
        }

        try {
            // Runs the update with the common tables. A UWCException is rethrown unchanged.
            updatePreferences(_commonUserPrefAttrsTable,_commonUserPrefsMultiValAttrsTable,_commonUserPrefsMultiValAttrValsTable);
        } catch (UWCException e) {
            throw e;
        }
    }

    /** isAttrValuePresent
     *  This Method is used to check for an attribute value.
     *  The value of the Multi-val sub-type passed is used
     *  to compare if both of them are same.
     */
    protected boolean isAttrValuePresent(LDAPUtil ldapUtil, String attrName,
                                       String attrValue) {
        // Outcomes: false when the util is null, the read fails or there are no values. When
        // values exist, a blank or null attrValue returns true. Any other attrValue returns true
        // only if some value starts with it, ignoring case, and false otherwise. For example,
        // "sunUCInitialized" matches "SUNUCINITIALIZED=true".
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "isAttrValuePresent()");
        String[] ldapValues = null;
        if (ldapUtil == null) {
            if (_prefsLogger.isLoggable(Level.WARNING)) {
                _prefsLogger.warning("LDAPUtil not present");
            }
            _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "isAttrValuePresent()");
            return false;
        }
        try {
            ldapValues = ldapUtil.getValues(attrName);
        }
        catch (LDAPException e) {
            if (_prefsLogger.isLoggable(Level.WARNING)) {
                _prefsLogger.warning("Could not read LDAP value from LDAPUtil for: " + attrName + e.getMessage());
            }
            ldapValues = null;
        }

        if (ldapValues == null) {
            if (_prefsLogger.isLoggable(Level.FINE)) {
                _prefsLogger.fine("No LDAP Values for: " + attrName);
            }
            _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "isAttrValuePresent()");
            return false;
        } else {
            if (attrValue != null && attrValue.trim().equals("")) {
                /* Attribute present and no sub-type to compare */
                if ( _prefsLogger.isLoggable(Level.FINE)){
                    _prefsLogger.fine("Attr Value is empty");
                }
                _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "isAttrValuePresent()");
                return true;
            } else if (attrValue == null) {
                if ( _prefsLogger.isLoggable(Level.FINE)){
                    _prefsLogger.fine("Attr Value is null");
                }
                // ldapValues is known to be non-null here, so this returns true.
                return (ldapValues != null);
            } else if (attrValue != null) {
                for ( int t=0; t < ldapValues.length; t++) {
                    // This is a prefix test, not an equality test, so a longer value sharing the
                    // prefix also counts as a match.
                    if ( ldapValues[t].toLowerCase().startsWith(attrValue.toLowerCase())) {
                        if ( _prefsLogger.isLoggable(Level.FINE)){
                            _prefsLogger.fine("LDAP Value for: " + attrName + "present");
                        }
                        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "isAttrValuePresent()");
                        return true;
                    }
                }
            }
        }
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "isAttrValuePresent()");
        return false;
    }

    /** getMultiValAttrVal
     * This Method used to obtain multi-valued attr values
     * The value of the Multi-val sub-type passed is used
     * to compare if both of them are same.
     */
    private String[] getMultiValAttrVal(LDAPUtil ldapUtil, String attrName,
                                        String attrValue) {
        // Returns null when the util is null, the read fails, there are no values, or no value
        // matches. A null or blank subtype returns the whole value array. Example: values ["a=1",
        // "sunUCInitialized=true"] with subtype "sunUCInitialized" give ["sunUCInitialized=true"].
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "getMultiValAttrVal()");
        String[] ldapValues = null;
        if ( ldapUtil == null ) {
            _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "getMultiValAttrVal()");
            return null;
        }
        try {
            ldapValues = ldapUtil.getValues(attrName);
        }
        catch ( LDAPException e) {
            if ( _prefsLogger.isLoggable(Level.WARNING)) {
                _prefsLogger.warning("Failed to get attribute values from LDAP Util ");
            }
            ldapValues = null;
        }
        if ( ldapValues == null ) {
            if ( _prefsLogger.isLoggable(Level.FINE)) {
                _prefsLogger.fine( "No Values Present for this attr: " + attrName );
            }
            _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "getMultiValAttrVal()");
            return null;
        } else {
            /* If attrValue passed is as null,
               it means that the attr doesnot have any subtype -
               which means that we can return the
               whole array that we obtain from the LDAP.
               But, if attrValue passed is not empty,
               we need to compare with the values we obtain
               from the LDAP, i.e., we need to incorporate a
               check for sub-type. Else, we may obtain
               wrong values
             */
            if ( attrValue == null || attrValue.trim().equals("")) {
                if ( _prefsLogger.isLoggable(Level.FINE)){
                    _prefsLogger.fine("No Sub-type passed for this attr");
                }
                _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "getMultiValAttrVal()");
                return ldapValues;
            }
            for ( int t=0; t < ldapValues.length; t++) {
                // Only the first matching value is returned, even if several values start with the
                // subtype.
                if ( ldapValues[t].toLowerCase().startsWith(attrValue.toLowerCase())) {
                    String[] valArray = new String[1];
                    valArray[0] = ldapValues[t];
                    if ( _prefsLogger.isLoggable(Level.FINE)){
                        _prefsLogger.fine("Found Value for this attr: " + attrName + ":" + attrValue);
                    }
                    _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "getMultiValAttrVal()");
                    return valArray;
                }
            }
        }
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "getMultiValAttrVal()");
        return null;
    }

    /* getMultiValAttrIndex():
       given an attr name,
       obtain the index of the attribute
       in the mutli-val table passed.
     */
    protected int getMultiValAttrIndex(String attrName,
                                       String[] multiValAttrNames) {
        // Compares names ignoring case and does not stop at the first hit, so with duplicate
        // entries the last index wins. A null table or no match gives -1. Example:
        // "sunucextendeduserprefs" against the common table gives 0.
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "getMultiValAttrIndex()");
        int ic = -1;
        if ( multiValAttrNames == null ) {
            _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "getMultiValAttrIndex()");
            return ic;
        }
        for ( int i=0; i < multiValAttrNames.length; i++) {
            if ( multiValAttrNames[i].equalsIgnoreCase(attrName)) {
                ic = i;
            }
        }
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "getMultiValAttrIndex()");
        return ic;
    }

    /* getMultiValAttrSubTypeIndex():
       when we the attr name of the multi-val attr,
       obtain the sub-table index of the attribute,
       in case there are separate sub-tables for each attr
       or else, give the index as -1 : all multi-val
       attrs are in the sam table.
     */
    protected int getMultiValAttrSubTypeIndex(String attrName, String[][] multiValAttrSubTypeTable) {
        // Finds the first row of the sub-type table that contains attrName as an entry, ignoring
        // case. It returns that row index, or -1 for a null or empty table or no match. Example:
        // {{"sunUCInitialized"}} with "sunucinitialized" gives 0. An empty row is skipped because
        // its inner loop never runs.
        int ic = -1;
        if (multiValAttrSubTypeTable == null || multiValAttrSubTypeTable.length == 0) {
            return ic;
        } else {
            /* We've Sub-tables for each attribute. */
            for (int i=0; i < multiValAttrSubTypeTable.length; i++) {
                ic = -1;
                for (int j=0;j < multiValAttrSubTypeTable[i].length; j++) {
                    // The whole row is searched on each inner pass, so the result does not depend
                    // on j.
                    ic = getMultiValAttrIndex(attrName, multiValAttrSubTypeTable[i]);
                    if ( ic > -1 ) {
                        return i;
                    }
                }
            }
        }
        return ic;
    }

    /**
     * This function stores in the prefs cache
     * the attrName and attrValues.
     * In case of multi-val attribute,
     * this function is called separately for
     * each multi-val attr.
     */
    private Hashtable setAttrValueInCache(Hashtable prefsCache, String attrName, String[] attrValues) {
        // Null name: the table is returned unchanged. Null values: the key is removed. Existing
        // key: a new array is stored with the old values first and the new values after. New key:
        // the given array itself is stored. A null table is created first.
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "setAttrValueInCache()");
        String[] tempValues = null;
        String[] values = null;

        if ( prefsCache == null ) {
            prefsCache = new Hashtable();
        }
        if (attrName == null) {
            _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "setAttrValueInCache()");
            return prefsCache;
        }
        /* If ModSet had DELETE operation and no new entry,
           then attrValues WILL be null. So, if such
           a case occurs, no need to add to Cache -
           and in fact, we need see if the attrName passed was
           present in Cache and try to get the entry out.
         */
        if ( attrValues == null && (attrName != null)) {
            if ( prefsCache.containsKey(attrName)) {
                if ( _prefsLogger.isLoggable(Level.FINE)) {
                    _prefsLogger.fine( "Attr : " +attrName + " already in cache - removing it ");
                }
                prefsCache.remove(attrName);
            }
            _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "setAttrValueInCache()");
            return prefsCache;
        }

        if (prefsCache.containsKey(attrName)) {
            if ( _prefsLogger.isLoggable(Level.FINE)) {
                _prefsLogger.fine( "Attr : " +attrName + " already in cache ");
            }
            tempValues = (String[])prefsCache.get(attrName);
            // Example: stored ["a=1"] plus ["b=2"] gives a new array of length 2, ["a=1", "b=2"].
            values = new String[ tempValues.length + attrValues.length ];
            for (int i=0;i < tempValues.length; i++ ) {
                if ( _prefsLogger.isLoggable(Level.FINE)) {
                    _prefsLogger.fine("Copying Old Value to New Value");
                }
                values[i] = tempValues[i];
            }
            for (int i=0,t=tempValues.length; t < values.length; t++,i++ ) {
                values[t] = attrValues[i];
            }
            prefsCache.put(attrName, values);
        } else {
            if ( _prefsLogger.isLoggable(Level.FINE)) {
                _prefsLogger.fine( "Attribute " + attrName + " is not present in cache. So, adding");
            }
            prefsCache.put(attrName, attrValues);
        }
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "setAttrValueInCache()");
        return prefsCache;
    }

    /** setAttrValuesInSession
     *  Set the information in the user session
     */
    protected void setAttrValuesInSession(Hashtable prefsCache, String[] userPrefAttrsTable,
                                          String[] userPrefsMultiValAttrTable,
                                          String[][] userPrefsMultiValAttrSubTypeTable) {
        // Publishes the table into the inherited store through super.setValue, so nothing is
        // staged in changedAttrsCache. A single-valued attribute stores its first element. A
        // multi-valued attribute without subtypes stores one delimiter-joined string. Subtype
        // values are stored under the subtype name, for example "sunUCInitialized=true" becomes
        // key sunUCInitialized with value "true".
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "setAttrValuesInSession()");
        String[] values = null;
        int i = 0;
        int multiValAttrIndex = -1;
        String temp = null;
        String key = null;
        String value = null;
        int j = 0;

        if ( prefsCache == null || userPrefAttrsTable == null ) {
            _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "setAttrValuesInSession()");
            return;
        }

        for ( i=0; i < userPrefAttrsTable.length; i++ ) {
            multiValAttrIndex = -1;
            if ( prefsCache.containsKey(userPrefAttrsTable[i])) {
                values = (String[])prefsCache.get(userPrefAttrsTable[i]);
                multiValAttrIndex =
                    getMultiValAttrIndex(userPrefAttrsTable[i],
                           userPrefsMultiValAttrTable);
                if ( multiValAttrIndex > -1) {
                    // Only the first subtype entry decides the mode. An empty first entry means
                    // the attribute is stored whole under its own name.
                    if ( userPrefsMultiValAttrSubTypeTable[multiValAttrIndex][0] != null &&
                         userPrefsMultiValAttrSubTypeTable[multiValAttrIndex][0].trim().equals("")) {
                        /* In this case, treat the entire attr as a regular attr,
                           i.e., set it as the attr name that is multi-val in session */
                        temp = new String("");
                        String setInSessionValue = null;
                        if ( _prefsLogger.isLoggable(Level.INFO)) {
                            _prefsLogger.info( "Setting Multi-val attr without subtype: " + userPrefAttrsTable[i] + " in Session" );
                        }
                        for ( j=0; j < values.length; j++ ) {
                            // Each value is followed by the delimiter, and the last one is cut off
                            // below. Example: ["a", "b"] becomes "a!!!INTERNAL_DELIMITER!!!b".
                            temp = temp + new String(values[j]+MULTI_VAL_ATTR_DELIMITER);
                        }
                        if (temp != null && temp.length() > 0) {
                            setInSessionValue  = new String(temp.substring(0, temp.length() - MULTI_VAL_ATTR_DELIMITER.length()));
                            if ( _prefsLogger.isLoggable(Level.INFO)) {
                                _prefsLogger.info( "Value to store in Session for: " + userPrefAttrsTable[i] + " is: " + setInSessionValue );
                            }
                        }
                        // If there were no values, setInSessionValue is still null and null is
                        // stored.
                        super.setValue(userPrefAttrsTable[i], setInSessionValue);
                    } else {
                        for ( j=0; j < values.length; j++ ) {
                            temp = values[j];
                            // Splits at the first '='. The key keeps the spelling found in LDAP,
                            // so "SUNUCINITIALIZED=true" is stored under "SUNUCINITIALIZED" after
                            // matching the subtype while ignoring case.
                            key = temp.substring(0, temp.indexOf("="));
                            value = temp.substring(temp.indexOf("=")+1,temp.length());
                            /* Switch to compare key
                               to sub-type and set if key equals sub-type */
                            for ( int k=0; k < userPrefsMultiValAttrSubTypeTable[multiValAttrIndex].length; k++ ) {
                                if ( userPrefsMultiValAttrSubTypeTable[multiValAttrIndex][k] != null &&
                                     key.equalsIgnoreCase(userPrefsMultiValAttrSubTypeTable[multiValAttrIndex][k]) ) {
                                    // Values whose key is not a listed subtype are dropped, so
                                    // only declared subtypes reach the session.
                                    super.setValue(key, value);
                                }
                            }
                        }
                    }
                } else {
                    if ( _prefsLogger.isLoggable(Level.INFO)) {
                        _prefsLogger.info( "Not Multi-val " + userPrefAttrsTable[i] + " value: " + values[0] );
                    }
                    // Only the first LDAP value of a single-valued attribute is published.
                    super.setValue(userPrefAttrsTable[i], values[0]);
                }
            }
        }
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "setAttrValuesInSession()");
    }

    /**
     * Writes the inherited store directly, bypassing changedAttrsCache, so the value is never sent
     * to LDAP by updatePreferences.
     */
    protected void setValueInSession(String key, Object value) {
        super.setValue(key, value);
    }

    /** Get the Default Application  */
    public String getDefaultApplication() {
        // Like the other getters, this reads through the overridden getValue, so a staged but
        // unsaved edit wins over the session value.
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "getDefaultApplication()");
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "getDefaultApplication()");
        return (String) getValue(UC_DEFAULT_APPLICATION_ATTR);
    }

    /** Get the Theme  */
    public String getTheme() {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "getTheme()");
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "getTheme()");
        // Returns null when the value was never loaded or staged, for example for an anonymous
        // user whose domain has no default theme.
        return (String) getValue(UC_THEME_ATTR);
    }

    /** Get the ColorScheme  */
    public String getColorScheme() {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "getColorScheme()");
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "getColorScheme()");
        return (String) getValue(UC_COLOR_SCHEME_ATTR);
    }

    /** Get the Default Mail Handlerh  */
    public String getDefaultMailHandler() {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "getDefaultMailHandler()");
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "getDefaultMailHandler()");
        return (String) getValue(UC_DEFAULT_MAIL_HANDLER_ATTR);
    }

    /** Get the Date Format  */
    public String getDateFormat() {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "getDateFormat()");
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "getDateFormat()");
        // The format string is returned exactly as loaded or staged, with no parsing or
        // validation.
        return (String) getValue(UC_DATE_FORMAT_ATTR);
    }

    /** Get the Date Delimiter  */
    public String getDateDelimiter() {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "getDateDelimiter()");
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "getDateDelimiter()");
        return (String) getValue(UC_DATE_DELIMITER_ATTR);
    }

    /** Get the Time Format  */
    public String getTimeFormat() {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "getTimeFormat()");
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "getTimeFormat()");
        return (String) getValue(UC_TIME_FORMAT_ATTR);
    }

    /** Get the TimeZone  */
    public String getTimeZone() {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "getTimeZone()");
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "getTimeZone()");
        // The time zone is returned as a raw string and is not checked against any zone list.
        return (String) getValue(UC_TIME_ZONE_ATTR);
    }

    /** Get the Preferred Language  */
    public String getPreferredLanguage() {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "getPreferredLanguage()");
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "getPreferredLanguage()");
        return (String) getValue(UC_PREFERRED_LANGUAGE_ATTR);
    }

    /** Get the Preferred Locale  */
    public String getPreferredLocale() {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "getPreferredLocale()");
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "getPreferredLocale()");
        return (String) getValue(UC_PREFERRED_LOCALE_ATTR);
    }

    /** Set the Default Application  */
    public void setDefaultApplication(String value) {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "setDefaultApplication()");
        // Setters only stage the value in changedAttrsCache. The session and LDAP change only when
        // updateCommonUserPrefs runs. Passing "" stages a clear, which updatePreferences turns
        // into a DELETE.
        setValue(UC_DEFAULT_APPLICATION_ATTR, value);
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "setDefaultApplication()");
    }

    /** Set the Theme  */
    public void setTheme(String value) {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "setTheme()");
        setValue(UC_THEME_ATTR, value);
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "setTheme()");
    }

    /** Set the ColorSchemet  */
    public void setColorScheme(String value) {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "setColorScheme()");
        // Staged under sunUCColorScheme, and compared with the session value on update to choose
        // DELETE, REPLACE or ADD.
        setValue(UC_COLOR_SCHEME_ATTR, value);
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "colorSchemeValue()");
    }

    /** Set the Default Mail Handler  */
    public void setDefaultMailHandler(String value) {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "setDefaultMailHandler()");
        setValue(UC_DEFAULT_MAIL_HANDLER_ATTR, value);
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "setDefaultMailHandler()");
    }

    /** Set the Date Format  */
    public void setDateFormat(String value) {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "setDateFormat()");
        setValue(UC_DATE_FORMAT_ATTR, value);
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "setDateFormat()");
    }

    /** Set the Date Delimiter  */
    public void setDateDelimiter(String value) {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "setDateDelimiter()");
        setValue(UC_DATE_DELIMITER_ATTR, value);
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "setDateDelimiter()");
    }

    /** Set the Time Format  */
    public void setTimeFormat(String value) {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "setTimeFormat()");
        setValue(UC_TIME_FORMAT_ATTR, value);
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "setTimeFormat()");
    }

    /** Set the TimeZone  */
    public void setTimeZone(String value) {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "setTimeZone()");
        // Staged without validation, and written to LDAP as given on update.
        setValue(UC_TIME_ZONE_ATTR, value);
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "setTimeZone()");
    }

    /** Set the Preferred Language  */
    public void setPreferredLanguage(String value) {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "setPreferredLanguage()");
        setValue(UC_PREFERRED_LANGUAGE_ATTR, value);
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "setPreferredLanguage()");
    }

    /** Writes back the information which is different from the current LDAP data. */
    protected void modifyMultipleAttributes(LDAPModificationSet modSet) throws LDAPException {
        // Applies every modification in the set to _DN in a single modify request on a connection
        // of its own. A null set returns at once without contacting LDAP. A missing pool is
        // reported as an LDAPException.
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "modifyMultipleAttributes()");
        if ( modSet == null )
            return;

        LDAPConnection ldc = null;
        try {
            ldc = getLdapConnection();
        }
        catch (LDAPException e) {
            if (_prefsLogger.isLoggable (Level.WARNING)) {
                _prefsLogger.warning ("Unable to obtain LDAP Connection");
            }
            throw e;
        }

        if (ldc == null) {
            if (_prefsLogger.isLoggable (Level.WARNING)) {
                _prefsLogger.warning ("Failed to obtain LDAP Connection");
            }
            throw new LDAPException("Unable to obtain LDAP Connection");
        }
        try  {
            _prefsLogger.fine("ATTRIBUTESET undergoing change:" + modSet.toString());
            // The finally block returns the connection to the pool whether the modify succeeds or
            // throws.
            ldc.modify(_DN, modSet);
        }
        catch (LDAPException e)  {
            if (_prefsLogger.isLoggable (Level.WARNING)) {
                _prefsLogger.warning ("Failed to Modify attrs in DN: " + _DN + " " + e.getMessage());
            }
            throw e;
        }  finally {
            releaseLdapConnection(ldc);
        }
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "modifyMultipleAttributes()");
        return;
    }

    /** setValue
     *  Set the upper cache.
     *  Since we override for all get/set methods in the
     *  super class, we need to cache all settings that we make by here.
     */
    public void setValue(String attrName, Object value) {
        // Stages a value for the next update. The dirty table is created lazily, and a null or
        // empty name is ignored. Hashtable rejects null values, so a null value throws
        // NullPointerException.
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "setValue()");
        if ( changedAttrsCache == null ) {
            changedAttrsCache = new Hashtable();
        }
        if (attrName != null && attrName.length() > 0) {
            if ( _prefsLogger.isLoggable(Level.FINE)) {
                _prefsLogger.fine( "Adding in dirty Cache: " + attrName + ": " + value );
            }
            changedAttrsCache.put(attrName, value);
        }
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "setValue()");
    }

    /**
     * Only the first element is kept. A null or empty array stages "", which means clear on
     * update.
     */
    public void setValues(String attrName, Object[] value) {
        if (value != null && value.length > 0 ) {
            setValue(attrName, value[0]);
        } else {
            setValue(attrName, "");
        }
    }
    /** getValue
     *  Get the value from the upper cache. If changes are not cached,
     *  get the value from the super.
     *  Since we override for all get/set methods in the
     *  super class, we need to cache all settings that we make by here.
     */
    public Object getValue(String attrName) {
        // A staged value takes precedence, and otherwise the inherited store answers. A null or
        // empty name returns null.
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "getValue()");
        Object value = null;
        if (attrName != null && attrName.length() > 0) {
            if (changedAttrsCache != null && changedAttrsCache.containsKey(attrName)) {
                if ( _prefsLogger.isLoggable(Level.FINE)) {
                    _prefsLogger.fine("Info in cache, so returning that");
                }
                value = changedAttrsCache.get(attrName);
            } else {
                if ( _prefsLogger.isLoggable(Level.FINE)) {
                    _prefsLogger.fine("Info not in cache, so returning from session");
                }
                value = super.getValue(attrName);
            }
        }
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "getValue()");
        return value;
    }

    /**
     * Always returns a one-element array, which may hold null when nothing is set.
     */
    public Object[] getValues(String attrName) {
        Object[] value = new Object[1];
        value[0] = getValue(attrName);
        return value;
    }

    protected void updatePreferences(String[] userPrefAttrsTable, String[] multiValAttrTable,
                                   String[][] multiValAttrSubTypeTable) throws UWCException {
        // Builds one modification set from the staged values, applies it, then copies the staged
        // values into the inherited store and clears them. It returns without writing when nothing
        // is staged or any table is null. Single-valued rules when a session value exists: staged
        // blank gives DELETE, a different value gives REPLACE, an equal value gives nothing.
        // Without a session value, a non-blank staged value gives ADD. Example: session "a",
        // staged "b" gives REPLACE sunUCTheme ["b"].
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "updatePreferences()");
        int i = 0;
        String sessionValue = null;
        String cacheValue = null;
        String attrName = null;
        String cacheAttrName = null;
        int multiValAttrIndex = -1;
        modSet = null;
        /* First make the LDAP Modification Set
           Then, update all the changes to LDAP
           and then do the same to the session.
         */
        if ((changedAttrsCache == null) || (changedAttrsCache.isEmpty()) ||
                (userPrefAttrsTable == null) || (multiValAttrTable == null) ||
            (multiValAttrSubTypeTable == null)) {
            _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "updatePreferences()");
            return;
        }

        for (i=0;i < userPrefAttrsTable.length;i++) {
            multiValAttrIndex = getMultiValAttrIndex(userPrefAttrsTable[i],multiValAttrTable );
            if ( multiValAttrIndex > -1 ) {
                for (int j=0;j<multiValAttrSubTypeTable[multiValAttrIndex].length;j++) {
                    // For subtypes the staged key is the subtype name, such as sunUCInitialized,
                    // matching how setAttrValuesInSession published it. Only an empty subtype
                    // falls back to the attribute name.
                    attrName = multiValAttrSubTypeTable[multiValAttrIndex][j];
                    sessionValue = null;
                    cacheValue = null;
                    if ( attrName.trim().equals("")) {
                        attrName = userPrefAttrsTable[i];
                    }
                    if (changedAttrsCache.containsKey(attrName)) {
                        // Both values are cast to String, so staged values must be Strings here.
                        sessionValue = (String)super.getValue(attrName);
                        cacheValue = (String) changedAttrsCache.get(attrName);
                        if (sessionValue != null) {
                            if (_prefsLogger.isLoggable(Level.INFO)) {
                                _prefsLogger.info( "The Value in session for Multi-Val Attr: " + attrName + " is: " + sessionValue);
                            }
                            if ( multiValAttrSubTypeTable[multiValAttrIndex][j].trim().equals("")) {
                                if (_prefsLogger.isLoggable(Level.FINE)) {
                                    _prefsLogger.fine ("Constructing ModSet with DELETE for Multi-Val Attr: " + attrName );
                                }
                                // Without a subtype, the whole attribute is deleted and then
                                // re-added from the delimiter-split staged string.
                                modSet = constructModificationSet(modSet, LDAPModification.DELETE,
                                             userPrefAttrsTable[i], null);
                                if (_prefsLogger.isLoggable(Level.INFO)) {
                                    _prefsLogger.info ("Constructed ModSet with DELETE for Multi-Val Attr: " + attrName );
                                }
                            } else {
                                if (_prefsLogger.isLoggable(Level.FINE)) {
                                    _prefsLogger.fine ("Constructing ModSet with DELETE for Multi-Val Attr: " + attrName + "=" + sessionValue);
                                }
                                // With a subtype, only the old exact value is deleted. Example:
                                // session "false", staged "true" gives DELETE
                                // "sunUCInitialized=false" and then ADD "sunUCInitialized=true".
                                modSet = constructModificationSet(modSet, LDAPModification.DELETE,
                                             multiValAttrTable[multiValAttrIndex], new String[] { attrName + "=" + sessionValue });
                            }
                        }
                        // An empty staged value queues no ADD, so only the DELETE above remains
                        // and the value is cleared.
                        if (! cacheValue.equals("")) {
                            /* If no value set, then a delete operation is enough */
                            /* Else, construct ModSet with ADD - while accomodating multi-val attr */
                            if (multiValAttrSubTypeTable[multiValAttrIndex][j].trim().equals("")) {
                                if (_prefsLogger.isLoggable(Level.INFO)) {
                                    _prefsLogger.info ("Adding to LDAP Set with op as ADD: " + userPrefAttrsTable[i] + ": " + cacheValue);
                                }
                                modSet = constructModificationSet(modSet, LDAPModification.ADD,
                                             userPrefAttrsTable[i], convertDelimiterSeperatedString(cacheValue, MULTI_VAL_ATTR_DELIMITER) );
                            } else {
                                if (_prefsLogger.isLoggable(Level.INFO)) {
                                    _prefsLogger.info ("Adding to LDAP Set with op as ADD: " + multiValAttrTable[multiValAttrIndex] + ": " + attrName + "=" + cacheValue);
                                }
                                modSet = constructModificationSet(modSet, LDAPModification.ADD,
                                             multiValAttrTable[multiValAttrIndex], new String[] { attrName + "=" + cacheValue });
                            }
                        }
                    }
                }
            } else {
                attrName = null;
                sessionValue = null;
                if (changedAttrsCache.containsKey(userPrefAttrsTable[i])) {
                    sessionValue = (String)super.getValue(userPrefAttrsTable[i]);
                    cacheValue = (String) changedAttrsCache.get(userPrefAttrsTable[i]);
                    // With a session value present, the staged value decides between clearing and
                    // replacing. Identical values queue nothing.
                    if (sessionValue != null) {
                        if ( cacheValue == null ) {
                            /* No value present in Cache to update LDAP with
                              So, just delete it */
                            modSet =
                                constructModificationSet(modSet, LDAPModification.DELETE,
                                                         userPrefAttrsTable[i], null);
                        } else if (cacheValue.trim().equals("")) {
                            /* In case of empty value, just delete it */
                            modSet =
                                constructModificationSet(modSet, LDAPModification.DELETE,
                                                         userPrefAttrsTable[i], null);
                        } else if (! sessionValue.equals(cacheValue)) {
                            modSet =
                                constructModificationSet(modSet, LDAPModification.REPLACE,
                                                         userPrefAttrsTable[i],
                                                         new String[] { (String)changedAttrsCache.get(userPrefAttrsTable[i]) });
                        }
                    } else {
                        /* In case value is not present in Session,
                           then it means we are trying to set fresh value,
                           only if cacheValue is not null
                           and length is > 0 */
                        if ( cacheValue != null && cacheValue.trim().length() > 0 ) {
                            /* Construct ModSet with ADD */
                            modSet =
                                constructModificationSet(modSet, LDAPModification.ADD,
                                                         userPrefAttrsTable[i],
                                                         new String[] { (String)changedAttrsCache.get(userPrefAttrsTable[i]) });
                        }
                    }
                }
            }
        }
        //Apply the changes
        synchronized(changedAttrsCache) {
            // Hashtable methods lock the table itself, so concurrent setValue calls on this
            // instance wait until the write and the session copy finish.
            try {
                // If nothing differed, modSet is still null. LDAP is then skipped, but the staged
                // values are still copied to the session below.
                modifyMultipleAttributes(modSet);
            } catch ( LDAPException e ) {
                // On failure the session and staged values stay as they were, so the edits remain
                // pending. The LDAP error message is not carried over.
                throw new UWCException("Unable to modify the LDAP attrs in User's entry");
            }
            sessionValue = null;
            Object cachedKey = null;
            Enumeration keys = changedAttrsCache.keys();
            // Then update the session with the applied values
            while ( keys.hasMoreElements()){
                cachedKey = keys.nextElement();
                cacheValue = null;
                cacheValue = (String)changedAttrsCache.get(cachedKey);
                // A non-empty staged value is published as is. An empty one sets the session entry
                // to null, mirroring the DELETE sent to LDAP.
                if ( cacheValue.length() > 0 ) {
                    super.setValue((String)cachedKey, cacheValue);
                    cacheValue = null;
                    if ( _prefsLogger.isLoggable(Level.FINE)) {
                        _prefsLogger.fine( "After setting in session: " + cachedKey + "=" + super.getValue((String)cachedKey));
                    }
                } else {
                    super.setValue((String)cachedKey,null);
                }
            }
            // Staged edits are discarded, so getValue reads from the session again until the next
            // setValue.
            resetChangedAttributesCache();
        }
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "updatePreferences()");
        return;
    }

    protected LDAPModificationSet constructModificationSet(LDAPModificationSet modSet, int modOperation,
            String attrName, String[] attrValues) {
        // Appends one modification to the set, creating the set when null. A null name returns the
        // set unchanged, possibly still null. Callers pass null values for DELETE operations that
        // target the whole attribute.
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "constructModificationSet()");
        if ( attrName == null )
            return modSet;

        if ( modSet == null ) {
            modSet = new LDAPModificationSet();
        }
        modSet.add(modOperation,
                   new LDAPAttribute(attrName, attrValues));
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "constructModificationSet()");
        return modSet;
    }

    public void resetChangedAttributesCache() {
        // Dropping the table throws away any staged edits without writing them.
        changedAttrsCache = null;
    }

    /**
     * Returns a new array holding the original values plus strToAdd at the end. A null original
     * gives a one-element array. Example: ["a"] plus "b" gives ["a", "b"].
     */
    protected String[] extendStringArray(String[] origStrArray, String strToAdd) {
        String[] newStrArray = null;
        if (origStrArray == null) {
            newStrArray = new String[1];
            newStrArray[0] = strToAdd;
            return newStrArray;
        }
        newStrArray = new String[origStrArray.length + 1];
        for (int i=0;i < origStrArray.length;i++) {
            newStrArray[i] = origStrArray[i];
        }
        newStrArray[origStrArray.length] = strToAdd;
        return newStrArray;
    }
    /**
     * Resolves the DN, which is cached or fetched from the helper and then cached, and wraps a new
     * pooled connection for it. The caller owns that connection and must return it through
     * releaseLdapConnection(ldapUtil.getLDAPConnection()). A missing DN, a missing connection or a
     * rejected argument all become UWCException.
     */
    protected LDAPUtil getLDAPUtilObj() throws UWCException {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "getLDAPUtilObj()");
        LDAPConnection ldc = null;
        LDAPUtil ldapUtil = null;
        String userDN =  null;

        userDN = getUserDN();
        if ( userDN == null ) {
            userDN = UWCUserHelper.getUserDN(_reqCtx);
            if (userDN == null) {
                if ( _prefsLogger.isLoggable(Level.WARNING)) {
                    _prefsLogger.warning("Empty User DN");
                }
                throw new UWCException("User DN is empty!");
            } else {
                setUserDN(userDN);
            }
        }

        try {
            ldc = getLdapConnection();
        }   catch ( LDAPException e ) {
            if ( _prefsLogger.isLoggable(Level.WARNING)) {
                _prefsLogger.warning("Unable to obtain LDAP Connection");
            }
            throw new UWCException(e.getMessage());
        }

        // A null connection here means getLdapConnection found no pool.
        if ( ldc == null ) {
            if ( _prefsLogger.isLoggable(Level.WARNING)) {
                _prefsLogger.warning("Timedout in obtaining LDAP Connection");
            }
            throw new UWCException("Could not obtain LDAP Connection object");
        }

        try {
            ldapUtil = new LDAPUtil(ldc, userDN);
        }   catch (IllegalArgumentException e) {
            if ( _prefsLogger.isLoggable(Level.WARNING)) {
                _prefsLogger.warning("Couldnot obtain LDAPUtil obj");
            }
            throw new UWCException(e.getMessage());
        }
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "getLDAPUtilObj()");
        return ldapUtil;
    }


    /**
     * Reads the sunUCInitialized entry that setAttrValuesInSession derived from
     * "sunUCInitialized=true". A missing value counts as false. Boolean.valueOf is true only for
     * "true" ignoring case, so "yes" gives false.
     */
    public boolean getInitialized() {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "getInitialized()");
        String retVal = null;
        retVal = (String)getValue(UC_INITIALIZED);
        if ( retVal == null ) {
            retVal = "false";
        }
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "getInitialized()");
        return (Boolean.valueOf(retVal)).booleanValue();
    }

    /**
     * Later domain preference and DN lookups use the new context. _isAnonymous and an already
     * cached _DN are not recomputed.
     */
    public void setRequestContext(RequestContext reqCtx) {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "setRequestContext()");
        _reqCtx = reqCtx;
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "setRequestContext()");
    }

    /**
     * Null or empty input gives null. A null or empty delimiter gives the input as a one-element
     * array. Otherwise the input is split with the delimiter treated as a regular expression.
     * MULTI_VAL_ATTR_DELIMITER has no metacharacters, so it matches literally. Example:
     * "a!!!INTERNAL_DELIMITER!!!b" gives ["a", "b"]. Trailing empty pieces are dropped by
     * String.split.
     */
    protected String[] convertDelimiterSeperatedString(String inStr, String delimiter) {
        _prefsLogger.entering(USER_PREFS_CLASS_NAME, "convertDelimiterSeperatedString()");
        String[] retStrArray = null;
        if (inStr == null || inStr.length() < 1 ) {
            return null;
        }
        if (delimiter == null || delimiter.length() < 1) {
            /* We are passing in a Sting that has a single value one */
            retStrArray = new String[1];
            retStrArray[0] = inStr;
            return retStrArray;
        }
        try {
            retStrArray = inStr.split(delimiter);
        } catch (PatternSyntaxException e) {
            if (_prefsLogger.isLoggable (Level.WARNING)) {
                _prefsLogger.warning ("Exception: " + e.getMessage());
            }
            return null;
        } catch (NullPointerException e) {
            if (_prefsLogger.isLoggable (Level.WARNING)) {
                _prefsLogger.warning ("Exception: " + e.getMessage());
            }
            return null;
        }
        _prefsLogger.exiting(USER_PREFS_CLASS_NAME, "convertDelimiterSeperatedString()");
        return retStrArray;
    }
}
