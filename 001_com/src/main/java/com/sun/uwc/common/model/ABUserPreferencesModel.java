/*
 * Loads, caches and saves a user's address-book preferences, which live in the user's directory
 * entry as values of the multi-valued sunAbExtendedUserPrefs attribute, along with a psRoot
 * attribute. initializeAddressBookPreferences is the entry point. For a signed-in user it reads
 * the entry over LDAP. The first time it finds no sunAbInitialized=true value, it adds the ipUser
 * object class, a default psRoot and that marker to the entry. The values then go into the
 * session, and the user's books are listed from the personal store into the session as well. The
 * getters and setters go through the inherited getValue and setValue, and
 * updateAddressBookPreferences writes the values back.
 */
package com.sun.uwc.common.model;

import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.jato.RequestContext;
import com.meltatra.xslui.auth.ABUserSession;
import com.meltatra.xslui.ui.SessionObjectFactory;
import com.meltatra.xslui.ui.XSLUIEngineServlet;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.ldap.LDAPUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.servlet.http.HttpSession;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;

public class ABUserPreferencesModel extends UserPreferencesModel {
    
    private static final String CLASS_NAME = "ABUserPreferencesModel";

    /**
     * Directory attribute whose values hold the key=value sub-preferences listed in
     * _abUserABExtendedPrefAttrs; the value sunAbInitialized=true marks an entry as already set
     * up.
     */
    public static final String AB_EXTENDED_USER_PREFS = "sunAbExtendedUserPrefs";
    public static final String AB_INITIALIZED = "sunAbInitialized";
    public static final String AB_DEFAULT_ADD_CATEGORY = "abDefaultAddCategory";
    public static final String AB_ENTRIES_PER_PAGE = "abEntriesPerPage";
    public static final String AB_NAME = "abName";
    public static final String AB_DESCRIPTION = "abDescription";
    public static final String AB_DEFAULTVIEW = "abDefaultView";
    /**
     * Session key only: obtainBookListIntoSession fills it with the default book's entry ID when
     * the session has no abDefaultView.
     */
    public static final String AB_TEMP_DEFAULTVIEW = "abTempDefaultView";
    
    public static final String AB_SEARCH_DISPLAY_COLUMN1 = "abSearchDisplayColumn1";
    public static final String AB_SEARCH_DISPLAY_COLUMN2 = "abSearchDisplayColumn2";
    public static final String AB_SEARCH_DISPLAY_COLUMN3 = "abSearchDisplayColumn3";
    public static final String AB_SEARCH_DISPLAY_COLUMN4 = "abSearchDisplayColumn4";
    public static final String AB_SEARCH_DISPLAY_COLUMN5 = "abSearchDisplayColumn5";
    public static final String AB_SEARCH_DISPLAY_COLUMN6 = "abSearchDisplayColumn6";
    public static final String AB_SEARCH_DISPLAY_COLUMN7 = "abSearchDisplayColumn7";
    
    /**
     * Object class added to the user entry during first set-up when the entry lacks it.
     */
    public static final String IP_USER_OC = "ipUser";

    public static final String PSROOT_ATTR_NAME = "psRoot";
    
    /**
     * The directory attributes this model reads and writes for the user.
     */
    private static String[] _abUserAttrs = new String[] {
        AB_EXTENDED_USER_PREFS, PSROOT_ATTR_NAME };
    private static String[] _abUserMultiValuedAttrs = new String[]{
        AB_EXTENDED_USER_PREFS };
    /**
     * Sub-keys kept as key=value strings inside sunAbExtendedUserPrefs; abDefaultAddCategory and
     * abTempDefaultView are not among them.
     */
    private static String[] _abUserABExtendedPrefAttrs = new String[]{
        AB_INITIALIZED, AB_NAME, AB_DESCRIPTION, AB_DEFAULTVIEW,
        AB_ENTRIES_PER_PAGE, AB_SEARCH_DISPLAY_COLUMN1, AB_SEARCH_DISPLAY_COLUMN2, AB_SEARCH_DISPLAY_COLUMN3,
        AB_SEARCH_DISPLAY_COLUMN4, AB_SEARCH_DISPLAY_COLUMN5, AB_SEARCH_DISPLAY_COLUMN6, AB_SEARCH_DISPLAY_COLUMN7 };
    
    /**
     * Found and cached by getSessionObjFactory and shared by every instance; it stays null until a
     * factory is found.
     */
    private static SessionObjectFactory _sessionFactory = null;
    
    /**
     * Row i lists the sub-keys stored inside _abUserMultiValuedAttrs[i], so the two arrays must
     * keep the same order and length; here row 0 belongs to sunAbExtendedUserPrefs.
     */
    private static String[][] _abUserMultiValuedAttrsSubTypes = 
    new String[][] { _abUserABExtendedPrefAttrs };
    
    /**
     * Constructor for the class
     */
    public ABUserPreferencesModel() throws UWCException {
    }
    
    /**
     * Constructor for the class
     * @param rc - the request context
     * @exception UWCException on any error
     */
    public ABUserPreferencesModel(RequestContext rc) throws UWCException {
        super(rc);
    }
            
    public void initializeAddressBookPreferences()
    throws UWCException {
        // Starts empty; the anonymous branch adds to this table, while the signed-in branch
        // replaces it with the table it builds.
        Hashtable h = new Hashtable();
        if(_isAnonymous) 
            h = initializeForAnonAccess(_abUserAttrs, _abUserMultiValuedAttrs,
            _abUserMultiValuedAttrsSubTypes, h);
        else
            h = initializeForAuthUser();
        setAttrValuesInSession(h, _abUserAttrs, _abUserMultiValuedAttrs, _abUserMultiValuedAttrsSubTypes);
        // the user's store is opened from the psRoot the session now holds
        if (!_isAnonymous)
            obtainBookListIntoSession();
    }
    
    /**
     * Returns the preference values read from the user's entry and, on the first visit, also
     * writes the set-up values; it throws UWCException when the DN, the connection, the helper or
     * the entry load fails, or when an LDAP write fails.
     */
    protected Hashtable initializeForAuthUser() throws UWCException {
        String dn = null;
        LDAPConnection ld = null;
        LDAPUtil util = null;
        Hashtable h = null;
        dn = getUserDN();
        
        // Only a null DN is rejected here.
        if(null == dn) {
            _prefsLogger.warning("Empty User DN");
            throw new UWCException("User DN is empty!");
        }
        
        //We have a valid user
        //get a new LDAPConnection
        try {
            ld = getLdapConnection();
        } catch (LDAPException ex) {
            _prefsLogger.warning("Unable to obtain LDAP Connection");
            throw new UWCException(ex.getMessage());
        }        
        // getLdapConnection can also return null without throwing, and that case is logged as a
        // timeout.
        if(null == ld) {
            _prefsLogger.warning("Timedout in obtaining LDAP Connection");
            throw new UWCException("Could not obtain LDAP Connection object");
        }
        
        //We have a valid LDAPConnection
        //get a new LDAPUtil object
        try {
            util = new LDAPUtil(ld, dn);
        } catch (IllegalArgumentException e) {
            _prefsLogger.warning("Couldnot obtain LDAPUtil object!");
            throw new UWCException(e.getMessage());
        }
        
        //load the entry to fetch values in memory
        try {
            // The entry must be loaded before isValuePresentIgnoreCase and
            // initializeAndObtainPrefs can read its values.
            util.loadValues();
        } catch (LDAPException ex) {
            if (_prefsLogger.isLoggable(Level.WARNING))
                _prefsLogger.warning("Couldnot Load entry for DN: " + dn);
            releaseLdapConnection(util.getLDAPConnection());
            throw new UWCException(ex.getMessage());
        }
        // Example: an entry whose sunAbExtendedUserPrefs holds SUNABINITIALIZED=TRUE counts as set
        // up, because the match ignores case, so none of the writes below run.
        String matchValue = "sunAbInitialized=true";
        boolean matchValueNotPresent = (false == util.isValuePresentIgnoreCase(AB_EXTENDED_USER_PREFS,
        matchValue));
        h = new Hashtable();
        // The table is built before the writes below, so it reflects the entry as it was loaded.
        h = initializeAndObtainPrefs(util, _abUserAttrs,
        _abUserMultiValuedAttrs,_abUserMultiValuedAttrsSubTypes, h,
        matchValueNotPresent);
        if(matchValueNotPresent) {
            //Modify the directory entry only if required
            if(_prefsLogger.isLoggable(Level.FINE))
                _prefsLogger.fine("AB Prefs not initialized in LDAP. Will add AB_EXTENDED_USER_PREFS and PSROOT if required");
            // Adds ipUser when it is absent; a failure here aborts before psRoot or the marker is
            // written.
            if(!isAttrValuePresent(util, "ObjectClass", IP_USER_OC)) {
                if(_prefsLogger.isLoggable(Level.INFO))
                    _prefsLogger.info("OC: " + IP_USER_OC + " is not present. Will add it.");
                try {
                    util.modifyAttribute(0, "ObjectClass", IP_USER_OC);
                } catch (LDAPException ex) {
                    if (_prefsLogger.isLoggable(Level.WARNING))
                        _prefsLogger.warning("Couldnot create ObjectClass: " + IP_USER_OC + " for DN: " + util.getDN());
                    releaseLdapConnection(util.getLDAPConnection());
                    throw new UWCException(ex.getMessage());
                }
            }
            // When no default psRoot can be set, the marker is not written, so the next
            // initialization finds it missing and runs the set-up again.
            boolean failed = false;
            if(!isAttrValuePresent(util, PSROOT_ATTR_NAME, null)) {
                if(_prefsLogger.isLoggable(Level.FINE))
                    _prefsLogger.fine("PSROOT not present. Will try to setvalue");
                //add it
                if(!setDefaultPsRoot(util)) {
                    failed = true;
                    if(_prefsLogger.isLoggable(Level.SEVERE))
                        _prefsLogger.severe("Could NOT set the default psRoot value");
                }
            }                        
            if(!failed) {
                try {
                    util.modifyAttribute(0, AB_EXTENDED_USER_PREFS, matchValue);
                } catch (LDAPException ex) {
                    if (_prefsLogger.isLoggable(Level.WARNING))
                        _prefsLogger.warning("Unable to modify attr: " + AB_EXTENDED_USER_PREFS + " to \"" + matchValue + "\" in " + dn);
                    releaseLdapConnection(util.getLDAPConnection());
                    throw new UWCException(ex.getMessage());
                }
            }
        }
        // The success path releases the connection here; the failure paths after loadValues
        // release it before they throw.
        releaseLdapConnection(ld);
        return h;
    }
    
    /**
     * Asks the session object factory for a default psRoot for the current user, then writes it
     * both to the entry and to the HTTP session. Returns true only when both happened, and false
     * when there is no factory, no default value or an LDAP error.
     */
    public boolean setDefaultPsRoot(LDAPUtil util) {
                
        if (_prefsLogger.isLoggable(Level.FINER))
            _prefsLogger.entering(CLASS_NAME, "setDefaultPsRoot()");
        
        SessionObjectFactory sessionObjFactory = getSessionObjFactory();
        String psRootValue = null;
        if (sessionObjFactory != null) {
            if (_prefsLogger.isLoggable(Level.FINE))
                _prefsLogger.fine("Got sessionObjFactory");
            // getSession() creates a session if none exists, so the getSession(false) call below
            // finds one.
            psRootValue = sessionObjFactory.getDefaultPsRoot(ABUserSession.createUserSession(_reqCtx.getRequest().getSession()));
            if (_prefsLogger.isLoggable(Level.FINE))
                _prefsLogger.fine("ABUserPreferencesModel.setPsRootValue(): Default psRoot obtained " + psRootValue);
            if (psRootValue != null) {
                try {
                    util.modifyAttribute(0, PSROOT_ATTR_NAME, psRootValue);
                    if(_prefsLogger.isLoggable(Level.FINE))
                        _prefsLogger.fine("About to call SessionModel.setValue: psRoot=" + psRootValue);
                    HttpSession s = _reqCtx.getRequest().getSession(false);
                    s.setAttribute(PSROOT_ATTR_NAME, psRootValue);
                    
                    if(_prefsLogger.isLoggable(Level.FINE))
                        _prefsLogger.fine("After SessionModel.setValue, value in Session: " + s.getAttribute(PSROOT_ATTR_NAME));
                    
                } catch (LDAPException ex) {
                    _prefsLogger.severe("Got Exception : " + ex.getMessage()); 
                    return false;
                }
                if (_prefsLogger.isLoggable(Level.FINER))
                    _prefsLogger.exiting(CLASS_NAME, "setDefaultPsRoot()");
                return true;
            }
        }
        if (_prefsLogger.isLoggable(Level.FINER))
            _prefsLogger.exiting(CLASS_NAME, "setDefaultPsRoot()");
        return false;
    }
    
    /**
     * Leaves the user's address-book list in the session under bookList; it does nothing when
     * neither the session nor the factory yields a personal store.
     */
    public void obtainBookListIntoSession() {
        if (_prefsLogger.isLoggable(Level.FINER))
            _prefsLogger.entering(CLASS_NAME,"obtainBookListIntoSession");
        HttpSession s = _reqCtx.getRequest().getSession();
        // A store already kept in the session is reused; otherwise one is made by the factory for
        // the session's domainname.
        PersonalStore pstore = (PersonalStore)s.getAttribute("com.meltatra.iabs.pstore");
        if (pstore == null) {
            SessionObjectFactory sessionObjFactory = getSessionObjFactory();
            if (sessionObjFactory != null)
                pstore = (PersonalStore) sessionObjFactory.newSessionObject(ABUserSession.createUserSession(s), (String)s.getAttribute("domainname"));
        }
        if (pstore != null) {
            try {
                s.setAttribute("bookList", pstore.listBooks("abook"));
                // abTempDefaultView is filled only when the user has no abDefaultView in the
                // session and the store reports a default book.
                if (s.getAttribute(AB_DEFAULTVIEW) == null && pstore.getDefaultBook("abook") != null)
                    s.setAttribute(AB_TEMP_DEFAULTVIEW, pstore.getDefaultBook("abook").getEntryID());
            } catch (PStoreException ex) {
                // A store error is only logged; bookList may already be set if listBooks succeeded
                // before the default-book lookup failed.
                _prefsLogger.warning("Book List Could not be obtained for the user (" + (String)s.getAttribute("uid") + ")");
            }
        }
        if (_prefsLogger.isLoggable(Level.FINER))
            _prefsLogger.exiting(CLASS_NAME,"obtainBookListIntoSession");
    }
    
    /**
     * Returns the cached factory, or scans the servlet's session object table and keeps the last
     * value the enumeration yields; with several entries, the one kept depends on Hashtable order.
     * With a null or empty table it returns null, and the next call scans again.
     */
    private static SessionObjectFactory getSessionObjFactory() {
        if (_sessionFactory != null)
            return _sessionFactory;
        Hashtable h = XSLUIEngineServlet.getSessionObjectTable();
        if (h != null) {
            Enumeration names = h.keys();
            while (names.hasMoreElements())
                 _sessionFactory = (SessionObjectFactory)h.get((String)names.nextElement());
        }
        return _sessionFactory;
    }

    /**
     * Saves the current values through the superclass, using the same attribute tables the load
     * used.
     */
    public void updateAddressBookPreferences()
    throws UWCException {
        super.updatePreferences(_abUserAttrs, _abUserMultiValuedAttrs,
        _abUserMultiValuedAttrsSubTypes);
    }
    
    public boolean getInitialized() {
        // Boolean's string constructor gives true only for "true" in any letter case, so a missing
        // value reads as false.
        return (new Boolean((String)getValue(AB_INITIALIZED)).booleanValue());
    }
    
    public int getEntriesPerPage() {
        try {
            // Any failure, such as a missing value (parseInt(null) throws) or text like "ten",
            // yields -1.
            return Integer.parseInt((String)getValue(AB_ENTRIES_PER_PAGE));
        } catch (Exception e) {
            return -1;
        }
    }

    public String getABName() {
        return (String) getValue(AB_NAME);
    }

    public String getABDescription() {
        return (String) getValue(AB_DESCRIPTION);
    }
    
    public String getSearchDisplayColumn1() {
        return (String) getValue(AB_SEARCH_DISPLAY_COLUMN1);
    }
    
    public String getSearchDisplayColumn2() {
        return (String) getValue(AB_SEARCH_DISPLAY_COLUMN2);
    }
    
    public String getSearchDisplayColumn3() {
        return (String) getValue(AB_SEARCH_DISPLAY_COLUMN3);
    }
    
    public String getSearchDisplayColumn4() {
        return (String) getValue(AB_SEARCH_DISPLAY_COLUMN4);
    }
    
    public String getSearchDisplayColumn5() {
        return (String) getValue(AB_SEARCH_DISPLAY_COLUMN5);
    }
    
    public String getSearchDisplayColumn6() {
        return (String) getValue(AB_SEARCH_DISPLAY_COLUMN6);
    }
    
    public String getSearchDisplayColumn7() {
        return (String) getValue(AB_SEARCH_DISPLAY_COLUMN7);
    }
    
    public void setInitialized(boolean b) {
        // Stored as "true" or "false", the form that getInitialized parses back.
        setValue(AB_INITIALIZED, (new Boolean(b).toString()));
    }
    
    public void setEntriesPerPage(int i) {
        // Stored as decimal text, so 25 becomes "25".
        setValue(AB_ENTRIES_PER_PAGE, Integer.toString(i));
    }

    public void setABName(String name) {
        setValue(AB_NAME, name);
    }

    public void setABDescription(String desc) {
        setValue(AB_DESCRIPTION, desc);
    }
    
    public void setSearchDisplayColumn1(String value) {
        setValue(AB_SEARCH_DISPLAY_COLUMN1, value);
    }
    
    public void setSearchDisplayColumn2(String value) {
        setValue(AB_SEARCH_DISPLAY_COLUMN2, value);
    }
    
    public void setSearchDisplayColumn3(String value) {
        setValue(AB_SEARCH_DISPLAY_COLUMN3, value);
    }
    
    public void setSearchDisplayColumn4(String value) {
        setValue(AB_SEARCH_DISPLAY_COLUMN4, value);
    }
    
    public void setSearchDisplayColumn5(String value) {
        setValue(AB_SEARCH_DISPLAY_COLUMN5, value);
    }
    
    public void setSearchDisplayColumn6(String value) {
        setValue(AB_SEARCH_DISPLAY_COLUMN6, value);
    }
    
    public void setSearchDisplayColumn7(String value) {
        setValue(AB_SEARCH_DISPLAY_COLUMN7, value);
    }
    
}
