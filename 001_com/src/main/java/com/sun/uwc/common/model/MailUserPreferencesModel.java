/*
 * Holds a mail user's preferences, read from an LDAP user entry or set up for anonymous access,
 * and exposes them through typed getters and setters over the inherited value store.
 * initializeMailPreferences is the entry point: for a signed-in user it loads the entry, seeds
 * values only when no initialized marker exists in nswmExtendedUserPrefs, writes that marker,
 * moves language-tagged auto-reply attributes to their untagged names, and then copies the result
 * into the session. Initialization and updateMailPreferences build their attribute names from the
 * same static arrays, so both work on the same attributes. Multi-valued attributes are kept in the
 * value store as one string joined by an internal delimiter, and their getters split it again.
 */
package com.sun.uwc.common.model;

import com.meltatra.jato.RequestContext;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.ldap.LDAPUtil;
import com.sun.uwc.common.util.UWCUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;

/**
 * Model class to represent the User Preferences & Initialization of
 * "MailUser" objectclass parameters.
 */
public class MailUserPreferencesModel extends UserPreferencesModel {
	
    private static final String CLASS_NAME = "MailUserPreferencesModel";

    /**
     * The same name with "=true" appended is the marker written into nswmExtendedUserPrefs after
     * first-time setup, so later logins skip seeding.
     */
    public static final String UWC_MAIL_PREFERENCES_INITIALIZED = "UWCMailPreferencesInitialized";

    public static final String MAIL_EXTENDED_USER_PREFS =
	    "nswmExtendedUserPrefs";

    public static final String ME_REPLY_TO_ADDRESS = "meReplyToAddress";
    public static final String ME_AUTO_SIGN = "meAutoSign";
    public static final String ME_SIGNATURE = "meSignature";
    public static final String ME_INCLUDE_VCARD = "meIncludeVCard";
    public static final String ME_VCARD = "vCard";
    public static final String ME_TRASH_FOLDER = "meTrashFolder";
    public static final String ME_PREV_TRASH_FOLDER = "mePrevTrash";
    public static final String ME_EXPUNGE_ON_EXIT = "meExpungeOnExit";
    public static final String ME_OPEN_NEXT_MESSAGE = "meOpenNextMessage";
    public static final String ME_SENT_FOLDER = "meSentFolder";
    public static final String ME_DRAFT_FOLDER = "meDraftFolder";
    public static final String ME_AUTO_SPELL = "meAutoSpell";
    public static final String ME_VIEW_SIZE = "meViewSize";
    public static final String ME_SORT_ORDER = "meSortOrder";
    public static final String ME_VIEW_RTF = "meViewRtf";
    public static final String ME_INITIALIZED = "meInitialized";
    public static final String ME_DISPLAY_COLUMNS = "meDisplayColumns";
    public static final String ME_AUTO_QUOTE = "meAutoQuote";
    public static final String ME_POP_ACCOUNT = "mePopAccount";
    public static final String ME_SMIME_SIGN = "meSMIMESign";
    public static final String ME_SMIME_ENCRYPT = "meSMIMEEncrypt";
    public static final String ME_DATE_FORMAT = "meDateFormat";
    public static final String ME_SIGNCERT = "meSignCertInfo";


    public static final String VACATION_END_DATE = "vacationEndDate";
    public static final String VACATION_START_DATE = "vacationStartDate";
    public static final String MAIL_ALTERNATE_ADDRESS = "mailAlternateAddress";
    public static final String MAIL_AUTO_REPLY_MODE = "mailAutoReplyMode";
    public static final String MAIL_AUTO_REPLY_SUBJECT =
	    "mailAutoReplySubject";
    public static final String MAIL_AUTO_REPLY_TEXT_INTERNAL =
	    "mailAutoReplyTextInternal";
    public static final String MAIL_AUTO_REPLY_TIMEOUT = "mailAutoReplyTimeout";
    public static final String MAIL_AUTO_REPLY_TEXT = "mailAutoReplyText";
    public static final String MAIL_FORWARDING_ADDRESS =
	    "mailForwardingAddress";
    public static final String MAIL_DELIVERY_OPTION = "mailDeliveryOption";
    public static final String MAIL_SIEVE_RULE_SOURCE = "mailSieveRuleSource";
    public static final String ME_UC_MAIL_SEND_PROFILES= "sunUCMailSendProfiles";
	
    // mail user attributes
    private static String[] _mailUserAttrs = {	MAIL_EXTENDED_USER_PREFS,
						VACATION_END_DATE,
						VACATION_START_DATE,
						MAIL_ALTERNATE_ADDRESS,
						MAIL_AUTO_REPLY_MODE,
						MAIL_AUTO_REPLY_SUBJECT,
						MAIL_AUTO_REPLY_TEXT_INTERNAL,
						MAIL_AUTO_REPLY_TIMEOUT,
						MAIL_AUTO_REPLY_TEXT,
						MAIL_FORWARDING_ADDRESS,
						MAIL_DELIVERY_OPTION,
						MAIL_SIEVE_RULE_SOURCE
    };

    // mail user langauge-tagged attributes not multi-valued
    private static final String LANG_SUFFIX = ";lang-";
    /**
     * These are name prefixes only: getAllMailUserAttrs appends the language code, so
     * "mailAutoReplySubject;lang-" becomes for example "mailAutoReplySubject;lang-fr".
     */
    private static String[] _mailUserLangTypedAttrs = {
						MAIL_AUTO_REPLY_SUBJECT + LANG_SUFFIX,
						MAIL_AUTO_REPLY_TEXT_INTERNAL + LANG_SUFFIX,
						MAIL_AUTO_REPLY_TEXT + LANG_SUFFIX
    };

	
    // Lists of multi-valued attributes
    private static String[] _mailUserMultiValuedAttrs = {
						MAIL_EXTENDED_USER_PREFS,
						MAIL_FORWARDING_ADDRESS,
						MAIL_DELIVERY_OPTION,
						MAIL_SIEVE_RULE_SOURCE
    };
    
    /**
     * Keys that appear as "key=value" entries inside the multi-valued nswmExtendedUserPrefs
     * attribute, as the "meInitialized=true" check relies on; the trailing comma is legal Java and
     * adds no element.
     */
    private static String[] _mailUserMailExtendedPrefAttrs = {
	    				UWC_MAIL_PREFERENCES_INITIALIZED,
					ME_REPLY_TO_ADDRESS,
					ME_AUTO_SIGN,
					ME_SIGNATURE,
					ME_INCLUDE_VCARD,
					ME_VCARD,
					ME_TRASH_FOLDER,
					ME_PREV_TRASH_FOLDER,
					ME_EXPUNGE_ON_EXIT,
					ME_OPEN_NEXT_MESSAGE,
					ME_SENT_FOLDER,
					ME_DRAFT_FOLDER,
					ME_AUTO_SPELL,
					ME_VIEW_SIZE,
					ME_SORT_ORDER,
					ME_VIEW_RTF,
					ME_INITIALIZED,
					ME_DISPLAY_COLUMNS,
					ME_AUTO_QUOTE,
					ME_POP_ACCOUNT,
					ME_SMIME_SIGN,
					ME_SMIME_ENCRYPT,
					ME_SIGNCERT,
					ME_DATE_FORMAT,
    };

    /**
     * Rows line up by index with the multi-valued attribute list. Row 0 gives the sub-keys of
     * nswmExtendedUserPrefs, and the single-blank rows stand for mailForwardingAddress,
     * mailDeliveryOption and mailSieveRuleSource, which carry no sub-key list here. Reordering
     * either array breaks this pairing.
     */
    private static String[][] _mailUserMultiValuedAttrsSubTypes = { _mailUserMailExtendedPrefAttrs,
										{" "},
										{" "},
										{" "}
    };

    /**
     * Adds no setup of its own; the superclass no-argument constructor runs implicitly.
     */
    public MailUserPreferencesModel() throws UWCException {
    }
    
    /**
     * Creates a new instance with the passed in jato request context.
     *
     * @param rc The request context
     * 
     * @exception UWCException
     */ 
    public MailUserPreferencesModel(RequestContext rc) throws UWCException {
	// The context is handed to the superclass; migrateVacationAttribs later reads it back through
	// _reqCtx to find the user's language.
	super(rc);
    }
    
    /**
     * Initialize mail preferences.
     *
     * @exception UWCException 
     */
    public void initializeMailPreferences() throws UWCException {
	Hashtable mailPrefHash = null;
	Hashtable initVals = new Hashtable();
        // Holds the plain names plus the tagged names for the current language, rebuilt on every
        // call.
        String[] allMailUserAttrs = getAllMailUserAttrs(_mailUserAttrs,_mailUserLangTypedAttrs);
	
	// Anonymous users get their values from initializeForAnonAccess with an empty initVals table,
	// and no user entry is loaded here.
	if (_isAnonymous) {
	    mailPrefHash = initializeForAnonAccess(allMailUserAttrs,
		_mailUserMultiValuedAttrs,
		_mailUserMultiValuedAttrsSubTypes,
		initVals);
	} else {
	    // For a signed-in user the values come from the LDAP entry. Any failure there is raised as
	    // UWCException, so the session is not written.
	    mailPrefHash = initializeForAuthUser();
	    _prefsLogger.finest("BNA: obtained prefs:" +
		mailPrefHash.toString());
	}

	// Both branches end here, so the session is filled from the same attribute lists whichever
	// path built the table.
	setAttrValuesInSession(mailPrefHash,
	    allMailUserAttrs,
	    _mailUserMultiValuedAttrs,
            _mailUserMultiValuedAttrsSubTypes);
    }

    /**
     * Initialize mail preferences if not yet done. Initialize user
     * preferences if an authenticated user.
     *
     * @exception UWCException 
     */
    protected Hashtable initializeForAuthUser() throws UWCException {

	// Loads the user's entry, seeds values on first use, writes the initialized marker, migrates
	// tagged auto-reply attributes and returns the preference table. The connection is released on
	// the normal path and after a failed load or marker write.
	_prefsLogger.entering(CLASS_NAME, "initializeForAuthUser()");

        LDAPConnection lconn = null;
        LDAPUtil util = null;
        String userDN = getUserDN();

        // check for conditional parameters
        if (null == userDN) {
            // A null DN stops the method before any connection is taken.
            _prefsLogger.warning("Empty User DN");
            throw new UWCException("User DN is empty!");
        }

        /* Obtain LDAPConnection object */
        try {
            lconn = getLdapConnection();
        } catch (LDAPException lde) {
            _prefsLogger.warning("Unable to obtain LDAP Connection");
            throw new UWCException(lde.getMessage());
        }
        // getLdapConnection can return null instead of throwing; that case is logged as a timeout
        // and turned into UWCException.
        if (null == lconn) {
            _prefsLogger.warning("Timedout in obtaining LDAP Connection");
            throw new UWCException("Could not obtain LDAP Connection object");
        }

        // obtain wrapper helper
        try {
            // The LDAPUtil constructor reports bad arguments with IllegalArgumentException, which
            // is rewrapped so callers see only UWCException.
            util = new LDAPUtil(lconn, userDN);
        } catch (IllegalArgumentException iaex) {
            _prefsLogger.warning("Couldnot obtain LDAPUtil object!");
            throw new UWCException(iaex.getMessage());
        }
        try {
             // Reads the entry into util; the marker checks, the preference read and the migration
             // below all use these loaded values.
             util.loadValues();
        } catch (LDAPException lde) {
             if (_prefsLogger.isLoggable(Level.WARNING)) {
             _prefsLogger.warning("Couldnot Load entry for DN: " +
                                     userDN);
             }
             // Releases the connection held by util before rethrowing as UWCException.
             releaseLdapConnection(util.getLDAPConnection());
             throw new UWCException(lde.getMessage());
        }
// Check the nswmExtendedUserPrefs multi valued attribute for
// "meInitialized=true" or "UWCMailPreferencesInitialized=true".
// If neither exists, the preferences are initialized from the user
// entry and the initialized marker is stored in LDAP.

	String val1 = "meInitialized" + "=true";
	String val2 = "UWCMailPreferencesInitialized" + "=true";
	// The check ignores case, so "meinitialized=TRUE" also counts. Finding either marker means
	// setup has already happened.
	boolean initVal = util.isValuePresentIgnoreCase(
	    "nswmExtendedUserPrefs", val1);
	boolean initVal1 = util.isValuePresentIgnoreCase(
	    "nswmExtendedUserPrefs", val2);
	boolean initialize = false;
	// Seeding happens only when both markers are missing. For example, an entry holding just
	// "meInitialized=true" skips seeding and also gets no new marker.
	if (false == initVal && false == initVal1) {
	    initialize = true;
	}
	Hashtable initVals = new Hashtable();
	// The initialize flag tells the inherited method whether this is first-time setup. initVals is
	// the same table this method returns at the end.
	initializeAndObtainPrefs(
	    util, getAllMailUserAttrs(_mailUserAttrs,_mailUserLangTypedAttrs),
	    _mailUserMultiValuedAttrs,
            _mailUserMultiValuedAttrsSubTypes,
	    initVals,
	    initialize);

	if (initialize) {
	    try {
		// Only the UWCMailPreferencesInitialized marker is added, never meInitialized. A failed
		// add releases the connection and aborts, and initializeMailPreferences then never fills
		// the session.
		util.modifyAttribute(
		    LDAPModification.ADD,
		    "nswmExtendedUserPrefs", val2);
	    } catch (LDAPException ldapEx1) {
		if (_prefsLogger.isLoggable(Level.WARNING)) {
		    _prefsLogger.warning("Unable to add the value \"" +
			val2 + "\" to attribute \"" +
			"nswmExtendedUserPrefs" + "\" in " +
			userDN);
		}
		releaseLdapConnection(util.getLDAPConnection());
		throw new UWCException(ldapEx1.getMessage());
	    }
	}
	// migrate the vacation attribs
	try {
	    // Migration problems of any kind are only logged, and the loaded preferences are still
	    // returned.
	    migrateVacationAttribs(util);
	} catch (LDAPException ldapEx1) {
	    if (_prefsLogger.isLoggable(Level.WARNING)) {
		_prefsLogger.warning(
		    "Unable to migrate the vacation attributes" +
		    ldapEx1.getMessage());
	    }
	} catch (UWCException ldapEx1) {
	    if (_prefsLogger.isLoggable(Level.WARNING)) {
		_prefsLogger.warning(
		    "Unable to migrate the vacation attributes" +
		    ldapEx1.getMessage());
	    }
	} catch (Exception ldapEx) {
	    if (_prefsLogger.isLoggable(Level.WARNING)) {
		_prefsLogger.warning(
		    "Unable to migrate the vacation attributes" +
		    ldapEx.getMessage());
	    }
	}
	// The normal path releases the connection here, after all LDAP work including the migration.
	releaseLdapConnection(lconn);
	_prefsLogger.exiting(CLASS_NAME, "initializeForAuthUser()");
	return initVals;
    }
    /**
     * migrate vacation attributes
     */
    private void migrateVacationAttribs(LDAPUtil util) throws LDAPException,
	UWCException {
	// Moves language-tagged auto-reply attributes to their untagged names. Example: the entry
	// holds only "mailAutoReplyText;lang-de" and the user's language is "de". The code adds
	// mailAutoReplyText with the first tagged value, updates the session, and then deletes the
	// tagged attribute. If the language were "en", nothing would be added, but the tagged
	// attribute would still be deleted.
	Hashtable table = util.getValues();
	// With no loaded values there is nothing to migrate.
	if (table == null) return;
	Hashtable valHash = new Hashtable();
	boolean found = false;
	for (Enumeration e = table.keys();e.hasMoreElements();) {
	    String key = (String)e.nextElement();
	    // found records whether any untagged auto-reply attribute already exists; this comparison
	    // ignores case.
	    if (!found && (key.equalsIgnoreCase(MAIL_AUTO_REPLY_SUBJECT) ||
		key.equalsIgnoreCase(MAIL_AUTO_REPLY_TEXT_INTERNAL) ||
		key.equalsIgnoreCase(MAIL_AUTO_REPLY_TEXT))) {
		found = true;
	    }
	    // Collects every tagged variant in any language, and these are the values deleted at the
	    // end. This startsWith test, unlike the check above, is case-sensitive.
	    if (key.startsWith(MAIL_AUTO_REPLY_TEXT + ";") ||
		key.startsWith(MAIL_AUTO_REPLY_TEXT_INTERNAL + ";") ||
		key.startsWith(MAIL_AUTO_REPLY_SUBJECT + ";")) {
		valHash.put(key, table.get(key));
	    }
	}
	// With no tagged variants there is neither a copy nor a delete.
	if (valHash.isEmpty()) return;

	if (!found && !valHash.isEmpty()) {
	    // This method gets the language from the request context, while the other lookups in the
	    // class pass null. A null language copies nothing, but the tagged attributes are still
	    // deleted below.
	    String lang = UWCUserHelper.getLanguage(_reqCtx);
	    String value = null;
	    if (null != lang) {
		// Only the tags for this exact language are looked up, and only the first value of each is
		// copied. Values tagged with other languages are removed by the final delete.
		String val1[] = (String[])valHash.get(MAIL_AUTO_REPLY_SUBJECT
		    + ";lang-" + lang);
		String val2[] = (String[])valHash.get(MAIL_AUTO_REPLY_TEXT
		    + ";lang-" + lang);
		String val3[] = (String[])valHash.get(
		    MAIL_AUTO_REPLY_TEXT_INTERNAL + ";lang-" + lang);
		LDAPModificationSet mset = new LDAPModificationSet();
		if (val1 != null) {
		    mset.add(
			LDAPModification.ADD,
			new LDAPAttribute(MAIL_AUTO_REPLY_SUBJECT,
			val1[0]));
		}
		if (val2 != null) {
		    mset.add(
			LDAPModification.ADD,
			new LDAPAttribute(MAIL_AUTO_REPLY_TEXT,
			val2[0]));
		}
		if (val3 != null) {
		    mset.add(LDAPModification.ADD,
			new LDAPAttribute(MAIL_AUTO_REPLY_TEXT_INTERNAL,
			val3[0]));
		}
		// All additions go in one modification set through the inherited modifyMultipleAttributes.
		// The same values are then put in the session so it matches what was written.
		if (mset.size() > 0) {
		    modifyMultipleAttributes(mset);
		    if (val1 != null) {
			setValueInSession(MAIL_AUTO_REPLY_SUBJECT, val1[0]);
		    }
		    if (val2 != null) {
			setValueInSession(MAIL_AUTO_REPLY_TEXT, val2[0]);
		    }
		    if (val3 != null) {
			setValueInSession(MAIL_AUTO_REPLY_TEXT_INTERNAL,
			    val3[0]);
		    }
		}
	    }
	}
	if (!valHash.isEmpty()) {
	    // Deletes every collected tagged attribute, whether or not any value was copied. An
	    // LDAPException here propagates to initializeForAuthUser, which only logs it.
	    util.modifyAttribute(LDAPModification.DELETE, valHash);
	}
    }
    /**
     * Passes the same attribute lists used at initialization to the inherited update. The tagged
     * names are rebuilt for the current language on each call.
     */
    public void updateMailPreferences() throws UWCException {
	super.updatePreferences(getAllMailUserAttrs(_mailUserAttrs,_mailUserLangTypedAttrs),
            _mailUserMultiValuedAttrs,
            _mailUserMultiValuedAttrsSubTypes);
    }

    /**
     * Puts the plain names first, in the order given, then each tagged prefix with the language
     * code appended. With the 12 plain names, the three prefixes and language "fr", the array has
     * 15 entries; with no language it has 12. A null array adds nothing.
     */
    private String[] getAllMailUserAttrs(String[] not_mul_attrs, String[] lang_typed_attrs) {
        ArrayList list = new ArrayList();
        int i = 0;
        int count = 0;
        // plain attributes
        if (null != not_mul_attrs) {
            for (i = 0; i < not_mul_attrs.length; i++) {
                list.add(not_mul_attrs[i]);
                count++;
            }
        }
        // langauge-tagged attributes - the primary one
        String lang = UWCUserHelper.getLanguage(null);
        // Tagged names are added only when the language lookup, called with a null argument,
        // returns a language.
        if (null != lang && null != lang_typed_attrs) {
            for (i = 0; i < lang_typed_attrs.length; i++) {
                list.add(lang_typed_attrs[i] + lang);
                count++;
            }
        }
	return (String[])list.toArray(new String[0]);
    }

    /*
     * Some of the User Preference attributes are language dependent.
     * Depending on the user's language preference,the value of the
     * attribute is returned
     */
    private String getLangTypedAttributeValue(String attrName) {
        // A null name gives null. The value tagged with the current language wins, with the
        // untagged value as fallback; with language "fr" it tries "mailAutoReplyText;lang-fr"
        // first, then "mailAutoReplyText".
        if (null == attrName) return null;
        // language-tagged attributes - the primary one has no tag
        String lang = UWCUserHelper.getLanguage(null);
        String attrValue = null;
        if (null != lang) {
            attrValue = (String) getValue(attrName + ";lang-" + lang);
            if (null != attrValue) {
                return attrValue;
            }
        }
        // rather than returning null - if the value is not found for
        // prefered language, get value of attribute with no lang-tag
        return (String) getValue(attrName);
    }
    
    /**
     * Writes under the current language's tag when a language is known, otherwise under the
     * untagged name; a null name or value writes nothing.
     */
    private void setLangTypedAttributeValue(String attrName,String attrValue) {
        if (null == attrName || null == attrValue) return;
        String lang = UWCUserHelper.getLanguage(null);
        if (null != lang) {
            setValue(attrName + ";lang-" + lang, attrValue);
        } else {
            setValue(attrName, attrValue);
        }
    }
    
    // Public getters for the preferences
    public String getReplyToAddress() {
	return (String) getValue(ME_REPLY_TO_ADDRESS);
    }

    /**
     * These boolean getters parse without regard to case, so "TRUE" gives true, while a missing
     * value (null) or any other text gives false.
     */
    public boolean getAutoSign() {
	return new Boolean((String) getValue(ME_AUTO_SIGN)).booleanValue();
    }

    public String getSignature() {
	return (String) getValue(ME_SIGNATURE);
    }

    public boolean getIncludeVCard() {
	return new Boolean((String) getValue(ME_INCLUDE_VCARD)).booleanValue();
    }

    public String getVCard() {
	return (String) getValue(ME_VCARD);
    }

    /**
     * A null or all-whitespace folder name comes back as a single space, never null or empty. The
     * sent, draft and certificate getters below do the same.
     */
    public String getTrashFolder() {
        String value = (String) getValue(ME_TRASH_FOLDER);
        if (value != null && value.trim().length() == 0 || value == null) {
            value = " ";
        }
        return value;
    }

    public String getPrevTrashFolder() {
	return (String) getValue(ME_PREV_TRASH_FOLDER);
    }

    public boolean getExpungeOnExit() {
	return new Boolean((String)getValue(ME_EXPUNGE_ON_EXIT)).booleanValue();
    }

    public boolean getOpenNextMessage() {
	return new Boolean((String)getValue(ME_OPEN_NEXT_MESSAGE)).booleanValue();
    }

    public String getSentFolder() {
        String value = (String) getValue(ME_SENT_FOLDER);
        if (value != null && value.trim().length() == 0 || value == null) {
            value = " ";
        }
        return value;
    }

    public String getDraftFolder() {
        String value = (String) getValue(ME_DRAFT_FOLDER);
        if (value != null && value.trim().length() == 0 || value == null) {
            value = " ";
        }
        return value;
    }

    public String getCert() {
        String value = (String) getValue(ME_SIGNCERT);
	// The raw value is logged before the blank check replaces it.
	_prefsLogger.finest("certin getCert:" + value);
        if (value != null && value.trim().length() == 0 || value == null) {
            value = " ";
        }
        return value;
    }

    public boolean getAutoSpell() {
	return new Boolean((String) getValue(ME_AUTO_SPELL)).booleanValue();
    }

    /**
     * A missing or non-numeric value gives -1 instead of an exception.
     */
    public int getViewSize() {
        try {
	    return Integer.parseInt((String) getValue(ME_VIEW_SIZE));
        } catch (Exception e) {
        }
        return -1;
    }

    public String getSortOrder() {
	return (String) getValue(ME_SORT_ORDER);
    }

    public boolean getViewRTF() {
	return new Boolean((String) getValue(ME_VIEW_RTF)).booleanValue();
    }

    public boolean getInitialized() {
	return new Boolean((String) getValue(ME_INITIALIZED)).booleanValue();
    }

    public String getDisplayColumns() {
	return (String) getValue(ME_DISPLAY_COLUMNS);
    }

    /**
     * Unlike the other boolean getters, an unset value counts as true; only stored text other than
     * "true" gives false.
     */
    public boolean getAutoQuote() {
        String s = (String) getValue(ME_AUTO_QUOTE);
        if (s == null) s = "true";
	return new Boolean(s).booleanValue();
    }

    public String getPopAccount() {
	return (String) getValue(ME_POP_ACCOUNT);
    }

    public String getSignAll() {
	return (String) getValue(ME_SMIME_SIGN);
    }
    
    public String getEncryptAll() {
	return (String) getValue(ME_SMIME_ENCRYPT);
    }

    public String getDateFormat() {
	return (String) getValue(ME_DATE_FORMAT);
    }

    /**
     * Inserts a 'T' after the first eight characters when none is present, so "20050419120000"
     * becomes "20050419T120000". A value already containing 'T' is returned unchanged, and null
     * stays null. Any other input needs at least eight characters.
     */
    private String getValidDate(String d) {
	if (d == null) return null;
	if (d.indexOf('T') != -1) {
	    return d;
	}
	return d.substring(0, 8) + 'T' + d.substring(8, d.length());
    }
    // drops the 'T' separator: 20050419T...  to  20050419...
    private String setValidDate(String d) {
	// The input must be non-null with at least nine characters. The character at index 8 is
	// dropped whatever it is, so the separator has to sit there.
	return d.substring(0, 8) + d.substring(9, d.length());
    }
    /**
     * Dates go through getValidDate on read and setValidDate on write, so callers both see and
     * pass the form with the separator.
     */
    public String getVacationEndDate() {
	return getValidDate((String) getValue(VACATION_END_DATE));
    }

    public String getVacationStartDate() {
	return getValidDate((String) getValue(VACATION_START_DATE));
    }

    public String getMailAlternateAddress() {
	return (String) getValue(MAIL_ALTERNATE_ADDRESS);
    }

    public String getMailAutoReplyMode() {
	return (String) getValue(MAIL_AUTO_REPLY_MODE);
    }

    public String getMailAutoReplySubject() {
	return (String) getValue(MAIL_AUTO_REPLY_SUBJECT);
    }

    public String getMailAutoReplyTextInternal() {
        // The value is read twice, once for the info log and once for the return.
        _prefsLogger.info("BNA getMailAutoReplyTextInternal():" + getValue(MAIL_AUTO_REPLY_TEXT_INTERNAL));
	return (String) getValue(MAIL_AUTO_REPLY_TEXT_INTERNAL);
    }

    public String getMailAutoReplyTimeout() {
	return (String) getValue(MAIL_AUTO_REPLY_TIMEOUT);
    }

    public String getMailAutoReplyText() {
        _prefsLogger.info("BNA getMailAutoReplyText():" + getValue(MAIL_AUTO_REPLY_TEXT));
	return (String) getValue(MAIL_AUTO_REPLY_TEXT);
    }
    
    /**
     * setMailForwardingAddress stores the values as one string joined with the internal delimiter;
     * this getter splits that string back into an array.
     */
    public String[] getMailForwardingAddress() {
        return convertDelimiterSeperatedString
                ((String) getValue(MAIL_FORWARDING_ADDRESS), "!!!INTERNAL_DELIMITER!!!");
    }
    
    public String[] getMailDeliveryOption() {
        return convertDelimiterSeperatedString
                ((String) getValue(MAIL_DELIVERY_OPTION), "!!!INTERNAL_DELIMITER!!!");
    }

    /**
     * Each rule passes through UWCUtils.escape_crlf. The result is null when nothing is stored or
     * the split yields no elements.
     */
    public String[] getMailSieveRuleSource() {
        String[] mailSieveRuleSource = null;
        String[] mailSieveRuleSourceArray = convertDelimiterSeperatedString
                ((String) getValue(MAIL_SIEVE_RULE_SOURCE), "!!!INTERNAL_DELIMITER!!!");
        
	if (mailSieveRuleSourceArray != null && mailSieveRuleSourceArray.length > 0) {
	    mailSieveRuleSource = new String[mailSieveRuleSourceArray.length];
	    for (int i = 0; i < mailSieveRuleSourceArray.length; i++) {
		mailSieveRuleSource[i] = UWCUtils.escape_crlf(
		    mailSieveRuleSourceArray[i]);
	    }
	}
	return mailSieveRuleSource;
    }

    // Public setters for the preferences
    public void setReplyToAddress(String replyToAddressVal) {
	setValue(ME_REPLY_TO_ADDRESS, replyToAddressVal);
    }

    public void setAutoSign(boolean autoSignVal) {
	// Stored as the text "true" or "false", which the matching getter parses back.
	setValue(ME_AUTO_SIGN, new Boolean(autoSignVal).toString());
    }

    public void setSignature(String signatureVal) {
	setValue(ME_SIGNATURE, signatureVal);
    }

    public void setIncludeVCard(boolean includeVCardVal) {
	setValue(ME_INCLUDE_VCARD, new Boolean(includeVCardVal).toString());
    }

    public void setVCard(String VCardVal) {
	setValue(ME_VCARD, VCardVal);
    }

    public void setTrashFolder(String trashVal) {
	setValue(ME_TRASH_FOLDER, trashVal);
    }

    public void setPrevTrashFolder(String trashVal) {
	setValue(ME_PREV_TRASH_FOLDER, trashVal);
    }

    public void setExpungeOnExit(boolean expungeVal) {
	setValue(ME_EXPUNGE_ON_EXIT, new Boolean(expungeVal).toString());
    }

    public void setOpenNextMessage(boolean openVal) {
	setValue(ME_OPEN_NEXT_MESSAGE, new Boolean(openVal).toString());
    }

    public void setSentFolder(String sentVal) {
	setValue(ME_SENT_FOLDER, sentVal);
    }

    public void setDraftFolder(String draftVal) {
	setValue(ME_DRAFT_FOLDER, draftVal);
    }

    public void setCert(String val) {
	setValue(ME_SIGNCERT, val);
    }

    public void setAutoSpell(boolean spellVal) {
	setValue(ME_AUTO_SPELL, new Boolean(spellVal).toString());
    }

    /**
     * Stored as decimal text, which getViewSize turns back into an int.
     */
    public void setViewSize(int sizeVal) {
	setValue(ME_VIEW_SIZE, Integer.toString(sizeVal));
    }

    public void setSortOrder(String sortOrderVal) {
	setValue(ME_SORT_ORDER, sortOrderVal);
    }

    public void setViewRTF(boolean rtfVal) {
	setValue(ME_VIEW_RTF, new Boolean(rtfVal).toString());
    }

    public void setInitialized(boolean initializedVal) {
	setValue(ME_INITIALIZED, new Boolean(initializedVal).toString());
    }

    public void setDisplayColumns(String columnsVal) {
	setValue(ME_DISPLAY_COLUMNS,columnsVal);
    }

    public void setAutoQuote(boolean autoQuoteVal) {
	setValue(ME_AUTO_QUOTE, new Boolean(autoQuoteVal).toString());
    }
    
    public void setPopAccount(String popAccountVal) {
	setValue(ME_POP_ACCOUNT, popAccountVal);
    }

    public void setSignAll(String signAllVal) {
	setValue(ME_SMIME_SIGN, signAllVal);
    }

    public void setEncryptAll(String encryptAllVal) {
	setValue(ME_SMIME_ENCRYPT, encryptAllVal);
    }

    public void setDateFormat(String s) {
	setValue(ME_DATE_FORMAT, s);
    }

    /**
     * The separator is removed before storing, so the input must have the form setValidDate
     * requires.
     */
    public void setVacationEndDate(String s) {
	setValue(VACATION_END_DATE, setValidDate(s));
    }

    public void setVacationStartDate(String s) {
	setValue(VACATION_START_DATE, setValidDate(s));
    }

    public void setMailAlternateAddress(String s) {
	setValue(MAIL_ALTERNATE_ADDRESS, s);
    }

    public void setMailAutoReplyMode(String s) {
	setValue(MAIL_AUTO_REPLY_MODE, s);
    }

    public void setMailAutoReplySubject(String subject) {
	setValue(MAIL_AUTO_REPLY_SUBJECT, subject);
    }
    
    public void setMailAutoReplyTextInternal(String internal) {
	setValue(MAIL_AUTO_REPLY_TEXT_INTERNAL, internal);
    }

    public void setMailAutoReplyTimeout(String timeout) {
	setValue(MAIL_AUTO_REPLY_TIMEOUT, timeout);
    }

    public void setMailAutoReplyText(String text) {
	setValue(MAIL_AUTO_REPLY_TEXT, text);
    }
    
    public void setMailForwardingAddress(String val[]) {
        // Joins the values with the delimiter the getter splits on. When the join yields null, the
        // stored value stays as it was.
        String s = UWCUtils.getDelimiterSeperatedString(val,
                "!!!INTERNAL_DELIMITER!!!");
        if (null != s) {
	    setValue(MAIL_FORWARDING_ADDRESS, s);
	}
    }

    public void setMailDeliveryOption(String val[]) {
        String s = UWCUtils.getDelimiterSeperatedString(val,
                "!!!INTERNAL_DELIMITER!!!");
        if (null != s) {
	    setValue(MAIL_DELIVERY_OPTION, s);
	}
    }

    public void setMailSieveRuleSource(String val[]) {
        String s = UWCUtils.getDelimiterSeperatedString(val,
                "!!!INTERNAL_DELIMITER!!!");
        if (null != s) {
	    setValue(MAIL_SIEVE_RULE_SOURCE, s);
	}
    }
}
