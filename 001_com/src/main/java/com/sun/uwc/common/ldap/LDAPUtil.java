package com.sun.uwc.common.ldap;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPControl;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPSocketFactory;
import netscape.ldap.LDAPv2;
import netscape.ldap.LDAPv3;

public class LDAPUtil
{
    // variables
    private static final String LDAP_USER_PASSWORD_ATTR_NAME =
        "userPassword";

    private Hashtable _attrVals = null;

    private LDAPConnection _ldc = null; // raw LDAP connection

    private String _DN = null; // target DN of this object

    private int _version = 3; // LDAP version (LDAPv2, v3), default to LDAP v3

    private String _sslClass = "com.sun.uwc.common.ldap.LdapSslSocketFactoryImpl"; // LDAP SSL socket factory class name

    private boolean _enableSSL = false; // enable LDAP over SSL

    private boolean _readControls = false; // read response controls from LDAP connection

    private boolean _hasProxyAuthSupport = false; // indicates whether or not LDAP

    // server supports "proxied auth"

    private boolean _enablePasswordReset = false; // indicates whether or not LDAP

    // server (using ppolicy) has the option of
    // resetting the user's password prior to
    // authentication

    // properties file "keys"
    private static final String LDAP_VERSION = "ldapversion";

    private static final String LDAP_READ_CONTROLS = "readcontrols";

    private static final String ENABLE_SSL = "enablessl";

    private static final String LDAP_SSL_FACTORY_CLASS = "ldapsslfactoryclass";

    private static final String LDAP_ENABLE_PASSWORD_RESET =
        "enablepasswordreset";

    /** Constant to use for toArray() methods */
    private static final String[] ZERO_STRING_ARRAY = new String[0];


    /**
     * This is easier to use than the constructor that parses "properties
     * objects" if the caller has already create an LDAP connection with
     * any of the LDAPConnection methods.<p>
     *
     * This will only init _DN.  <em>YOU</em> must make sure the other
     * values are properly set when you create you LDAPConnection (SSL,
     * LDAP version, etc) before passing in the initialized LDAPConnection
     * object and setting the _DN property.
     *
     * @exception IllegalArgumentException required <code>null</code>
     *            LDAP connection or target DN
     */
    public LDAPUtil(LDAPConnection ldc, String DN)
        throws IllegalArgumentException
    {
        // The DN is checked before the connection, so a call with both a null DN and a null
        // connection reports the DN.
        setDN(DN); // sets _DN and clears _attrVals
        if (null == ldc) {
            throw new IllegalArgumentException(
                "null LDAP connection: null ldc argument");
        }
        _ldc = ldc;
    }

    /**
     * This can be used if the target <code>DN</code> is not the same as
     * the DN used to connect to the LDAP server.  This constructor will
     * then attempt to authenticate with the specified <code>DN</code>.
     *
     * @param userDN the authenticating DN (may be different from target <code>DN</code>)
     * @param password the authenticating DN password
     * @param ldc an already connected LDAPConnection
     * @param DN target LDAP object
     *
     * @exception IllegalArgumentException required <code>null</code>
     *            LDAP connection or target DN
     */
    public LDAPUtil(LDAPConnection ldc, String userDN, String password, String DN, boolean readControls)
        throws IllegalArgumentException, LDAPException,
        PasswordResetException, PasswordExpiringException
    {
        // As in the two-argument constructor, the DN is validated first. The bind at the end can
        // still throw after _ldc is already assigned.
        setDN(DN); // sets _DN and clears _attrVals
        if (null == ldc) {
            throw new IllegalArgumentException(
                "null LDAP connection: null ldc argument");
        }
        _ldc = ldc;
        authenticate(userDN, password, readControls);
    }


    /**
     * Connects and authenticates with LDAP.
     */
    public LDAPUtil(String host, int port, String id, String password)
        throws IllegalArgumentException, LDAPException,
        PasswordResetException, PasswordExpiringException
    {
        // The binding id also serves as the target DN, and null config keeps the defaults: LDAP
        // v3, no SSL, no response-control checking.
        this(host, port, id, password, id, null);
    }

    /**
     * Connects and authenticates with LDAP as the user "id" and acts
     * on user "DN".
     */
    public LDAPUtil(String host, int port, String id, String password, String DN)
        throws IllegalArgumentException, LDAPException,
        PasswordResetException, PasswordExpiringException
    {
        // Null config means LDAP v3, plain socket, and no response-control checking at bind time.
        this(host, port, id, password, DN, null);
    }

    /*
     * Most of the other public constructors build on this one.
     *
     * The config Properties param can have values used to parsed "other"
     * properties (LDAP_VERSION etc), but this constructor will call
     * authenticate(id, password, ...) to totally connect to LDAP and authenticate.
     */
    public LDAPUtil(String host, int port, String id, String password, String DN, Properties config)
        throws IllegalArgumentException, LDAPException,
        PasswordResetException, PasswordExpiringException
    {
        LDAPSocketFactory socketFactory = null;
        LDAPConnection ldc = null;
        LDAPRebindImpl rebinder = null;

        setDN(DN); // sets _DN and clears _attrVals

        // Must run before the SSL branch and the option calls, because it sets _enableSSL,
        // _sslClass, _version and _readControls.
        parseProperties(config);

        if (!_enableSSL) {
            // Not SSL
            ldc = new LDAPConnection();
        } else {
            // Use SSL
            Class cl = null;

            // The factory class is loaded by name and needs a public no-argument constructor. Any
            // failure, including a class that is not an LDAPSocketFactory, becomes an
            // LDAPException naming the class; the original cause is not kept.
            try {
                cl = Class.forName(_sslClass);
                Constructor con = cl.getConstructor();
                socketFactory = (LDAPSocketFactory) con.newInstance();
                // set ldc with LDAP SSL factory
                ldc = new LDAPConnection(socketFactory);
                // Set rebinder implementation
                rebinder = new LDAPRebindImpl(id, password); 
            } catch (Exception e) {
                throw new LDAPException("ERROR initializing LDAP SSL socket " +
                        "factory class: \"" + _sslClass + "\"");
            }
        }

        // Options are set before connect so the chosen protocol version already applies to the
        // bind.
        ldc.setOption(LDAPv3.PROTOCOL_VERSION, new Integer(_version));
        ldc.setOption(LDAPConnection.REFERRALS, new Boolean(true));
        ldc.setOption(LDAPConnection.REFERRALS_REBIND_PROC, rebinder);

        // now, connect and bind to LDAP
        ldc.connect(host, port);
        _ldc = ldc;
        boolean done = false;
        try {
            authenticate(id, password, _readControls);
            done = true;
        } finally {
            if (!done) {
                try {
                    ldc.disconnect();
                } catch (LDAPException ignored) {
                }
            }
        }
    }

    /**
     * Authenticates with the LDAP server.
     *
     * @param readResponseControls true to read the response controls from the
     *        LDAP connection object and throw the
     *        appropriate exception if they indicate the password associated
     *        with the entry is about to expire or has been reset.
     */
    public void authenticate(String authDN, String password, boolean readResponseControls)
        throws LDAPException, PasswordResetException,
        PasswordExpiringException
    {

        try {
            _ldc.authenticate(authDN, password);
        } catch (LDAPException e) {
            // After a failed bind, response controls are read only on request. When no
            // control matches, or the flag is false, the original LDAPException is rethrown
            // unchanged.
            if (true == readResponseControls) {
                LDAPControl[] controls = _ldc.getResponseControls();
                if (null != controls) {
                    for (int i = 0; i < controls.length; i++) {
                        String OID = controls[i].getID();

                        // The OID this method maps to PasswordResetException. Controls are checked
                        // in array order and the first match throws, so a later control in the
                        // same response is never seen.
                        if (OID.equals("2.16.840.1.113730.3.4.4")) {
                            throw new PasswordResetException();
                        } else if (OID.equals("2.16.840.1.113730.3.4.5")) {
                            // The control value bytes become the message using the platform
                            // default charset.
                            throw new PasswordExpiringException(
                                new String(controls[i].getValue()));
                        }
                    }
                }
            }

            // throw LDAPException if we're not concerned about password stuff
            throw e;
        }

        // Runs only after a successful bind. Values cached under the previous identity are dropped
        // so the next read reloads them as the new identity.
        _attrVals = null;

        if (true == readResponseControls) {
            LDAPControl[] controls = _ldc.getResponseControls();
            if (null != controls) {
                for (int i = 0; i < controls.length; i++) {
                    if ("2.16.840.1.113730.3.4.5".equals(controls[i].getID())) {
                        throw new PasswordExpiringException(
                            new String(controls[i].getValue()));
                    }
                }
            }
        }
    }

    /** Alias for LDAPConnection.disconnect */
    public void disconnect()
        throws LDAPException
    {
        // _ldc is kept, so later calls on this object use the disconnected connection.
        _ldc.disconnect();
    }

    private void parseProperties(Properties props)
    {
        if (null == props) {
            return;
        }

        try {
            // A missing key makes parseInt throw, as does a non-numeric value, and both fall back
            // to 3. Any other integer is passed through unchecked, so "2" selects LDAPv2.
            _version = Integer.parseInt(props.getProperty(LDAP_VERSION));
        } catch (Exception e) {
            _version = 3;
        }

        // Boolean.valueOf is true only for "true" in any case. A missing key or a value such as
        // "yes" gives false.
        _enablePasswordReset = Boolean.valueOf(
            props.getProperty(LDAP_ENABLE_PASSWORD_RESET)).booleanValue();

        _readControls = Boolean.valueOf(
            props.getProperty(LDAP_READ_CONTROLS)).booleanValue();

        _enableSSL = Boolean.valueOf(
            props.getProperty(ENABLE_SSL)).booleanValue();

        // A missing key restores the default factory class even if SSL is off.
        _sslClass = props.getProperty(
            LDAP_SSL_FACTORY_CLASS,
            "com.sun.uwc.common.ldap.LdapSslSocketFactoryImpl");
    }

    /**
     * Queries the root DSE (empty base DN) for its supportedcontrol values. Returns true only when
     * the OID below is listed; a null connection, a missing entry or attribute, or any exception
     * gives false.
     */
    private boolean isProxyAuthSupported(LDAPConnection ldc)
    {
        if (null == ldc) {
            return false;
        }

        try {
            String ATTR = "supportedcontrol";
            String BASE = "";
            String[] attrs = {ATTR};
            LDAPEntry rootDSEntry = ldc.read(BASE, attrs);
            if (null != rootDSEntry) {
                LDAPAttribute attr = rootDSEntry.getAttribute(ATTR);
                if (null != attr) {
                    Enumeration e = attr.getStringValues();
                    while (e.hasMoreElements()) {
                        String s = (String)e.nextElement();
                        if ((s != null) && (s.equals("2.16.840.1.113730.3.4.12"))) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {}

        return false;
    }


    //
    // methods to directly access LDAP from subclasses
    //

    public LDAPConnection getLDAPConnection()
    {
        return _ldc;
    }

    public String getDN()
    {
        return _DN;
    }

    /**
     * Updates the target <code>DN</code> of this LDAPUtil object.  If the
     * distinguished name has actually changed this method will clear
     * the attribute value cache.
     *
     * @exception IllegalArgumentException required <code>null</code>
     *            or empty target DN
     */
    public void setDN(String DN)
        throws IllegalArgumentException
    {
        // An empty DN is rejected like null.
        if ((null == DN) || DN.equals("")) {
            throw new IllegalArgumentException("no target DN: " +
                "null or blank DN argument");
        }

        // The comparison is exact and case-sensitive, so "cn=A" followed by "CN=a" still clears
        // the cache. Setting the same DN again keeps it.
        if (false == DN.equals(_DN)) {
            _attrVals = null;
        }

        _DN = DN;
    }

    public LDAPControl[] getResponseControls()
    {
        return _ldc.getResponseControls();
    }

    public void loadValues()
        throws LDAPException
    {
        Hashtable attrTable = new Hashtable();

        try {
            // Base-scope search of the target entry alone; null filter and attribute list ask for
            // all user attributes. If no entry comes back the table stays empty but non-null, so
            // it counts as loaded and no reload happens until the cache is cleared.
            LDAPSearchResults res = _ldc.search(
                _DN, LDAPv2.SCOPE_BASE, null, null, false);
            if (res.hasMoreElements()) {
                LDAPEntry entry = res.next();
                LDAPAttributeSet entryAttrs = entry.getAttributeSet();
                for (int i = 0; (i < entryAttrs.size()); i++) {
                    LDAPAttribute attr = entryAttrs.elementAt(i);
                    // Keys keep the name exactly as the server returned it; getValues(String)
                    // handles case differences.
                    attrTable.put(attr.getName(), attr.getStringValueArray());
                }
            }

        } catch (LDAPException e) {
            // no entry or not permitted to search
            throw e;
        }

        // On an LDAPException this line is never reached, so the previous cache, if any, is left
        // as it was.
        _attrVals = attrTable;
    }


    /*
     * Library-safe implementation to return the "first" value of
     * the specified attribute in the given Entry.
     */
    public static String getValue(LDAPEntry entry, String name)
    {
        // Returns null for a null entry or name, a missing attribute, or an empty value array.
        String[] values = getValues(entry, name);
        if (null != values && values.length > 0) {
            return values[0];
        } else {
            return null;
        }
    }

    /*
     * Library-safe implementation to return the String values for
     * the specified attribute in the given Entry.
     */
    public static String[] getValues(LDAPEntry entry, String name)
    {
        if (null == entry || null == name) {
            return null;
        }

        LDAPAttribute attr = entry.getAttribute(name);
        if (null == attr) {
            return null;
        }

        return attr.getStringValueArray();
    }

    // Method to determine if attribute value is present
    public boolean isAttributePresent(String name)
    {
        // True only if the attribute has at least one value; a lookup error also counts as absent.
        String temp = getStringValue(name, null);
        if (null == temp) {
            return (false);
        }

        return (true);
    }

    // Method to determine if given value for attribute is present
    public boolean isValuePresentIgnoreCase(String name, String value)
    {
        if ((null == name) || (null == value)) {
            return (false);
        }

        String[] values = getStringArrayValue(name, null);
        if (null == values) {
            return (false);
        }

        for (int i = 0; (i < values.length); i++) {
            if (value.equalsIgnoreCase(values[i])) {
                return (true);
            }
        }

        return (false);
    }

    // Method to determine if given value for attribute is present
    public boolean isValuePresent(String name, String value)
    {
        if ((null == name) || (null == value)) {
            return (false);
        }

        String[] values = getStringArrayValue(name, null);
        if (null == values) {
            return (false);
        }

        for (int i = 0; (i < values.length); i++) {
            if (value.equals(values[i])) {
                return (true);
            }
        }

        return (false);
    }


    //
    // methods for handling password stuff
    //

    /**
     * Returns the stored userPassword value.
     */
    public String getPassword()
        throws LDAPException
    {
        // Returns the first stored value as text, in whatever form the server stores it.
        String value = getValue(LDAP_USER_PASSWORD_ATTR_NAME);

        return value;
    }


    /** Utility method to set the user LDAP userPassword attribute */
    public void setPassword(String newPassword)
        throws LDAPException, IllegalArgumentException
    {
        // Checked before any network call. REPLACE makes the new value the attribute's only value.
        if (null == newPassword) {
            throw new IllegalArgumentException("null password");
        }

        modifyAttribute(LDAPModification.REPLACE,
            LDAP_USER_PASSWORD_ATTR_NAME, newPassword);
    }


    // simple utility methods

    public String getValue(String name)
        throws LDAPException
    {
        String value;
        String[] values = getValues(name);

        if ((null == values) || (values.length <= 0)) {
            value = null;
        } else {
            value = values[0];
        }

        return value;
    }

    public String[] getValues(String name)
        throws LDAPException
    {
        // return null on no "real" attr
        if (null == name) {
            return null;
        }

        // read potential attrs if necessary
        if (null == _attrVals) {
            loadValues();
        }

        // first, try the "direct" case
        String[] values = (String[]) _attrVals.get(name);
        if (null != values) {
            return values;
        }

        // second, maybe they got the case wrong...
        Enumeration keys = _attrVals.keys();
        while (keys.hasMoreElements()) {
            String tryKey = (String) keys.nextElement();
            // If two keys differ only by case, which one wins depends on Hashtable enumeration
            // order.
            if (name.equalsIgnoreCase(tryKey)) {
                return (String[]) _attrVals.get(tryKey);
            }
        }

        // give up
        return null;
    }

    // Return hash table of "all" values (could be many entries)
    public Hashtable getValues()
        throws LDAPException
    {
        // read potential attrs if necessary
        if (null == _attrVals) {
            loadValues();
        }

        // Returns the cache table itself, so caller changes show up in later reads until the next
        // reload.
        return _attrVals;
    }

    // Return array of String objects representing the attribute
    // names for the entry.
    public String[] getAttributeNames()
        throws LDAPException
    {
        // read potential attrs if necessary
        if (null == _attrVals) {
            loadValues();
        }

        Set attrNameSet = _attrVals.keySet();
        // The zero-length array only fixes the element type; toArray allocates a String[] of the
        // right size.
        String[] attrNameArray = (String[])attrNameSet.toArray(ZERO_STRING_ARRAY);

        return attrNameArray;
    }

    /**
     * Clones a Hastable of attributes and attribute values for the purpose
     * of performing a modification.  This method does a "deep" copy of the
     * attribute names and their associated values.
     *
     * @param attrVals the hashtable whose attributes/values pairs are to be cloned.
     */
    private Hashtable getClonedAttributeValues(Hashtable attrVals)
    {
        if (null == attrVals) {
            return null;
        }

        // Copies the key set to an array first so the loop does not walk a live view of the table.
        String[] attrNames = (String[])attrVals.keySet().toArray(ZERO_STRING_ARRAY);
        Hashtable clone = new Hashtable();

        for (int i = 0; (i < attrNames.length); i++) {
            try {
                String[] currentValues = (String[])attrVals.get(attrNames[i]);
                if (null != currentValues) {
                    String[] newValues = new String[currentValues.length];
                    for (int j = 0; (j < currentValues.length); j++) {
                        // Each value becomes a new String instance. Attributes whose value is null
                        // are left out of the clone.
                        newValues[j] = new String(currentValues[j]);
                    }
                    clone.put(new String(attrNames[i]), newValues);
                }
            } catch (Exception e) {
                // Keep trying
            }
        }

        return clone;
    }

    /**
     * Modifies the specified entry using String attribute representation
     * and the given modifier.
     *
     * @param modifier <code>int</code> code for modification to perform on the
     *                 <code>LDAPAttribute</code>
     * @param name the attribute name
     * @param value the attribute value
     */
    public void modifyAttribute(int modifier, String name, String value)
        throws LDAPException
    {
        // A null name silently sends nothing and keeps the cache.
        if (null == name) {
            return;
        }

        // Use convenience medthod in LDAPConnection
        _ldc.modify(_DN, new LDAPModification(modifier, new LDAPAttribute(name, value)));

        // set cache to null to force reading of potential attrs next time
        _attrVals = null;
    }

    /**
     * Modifies the specified entry using String attribute representation
     * and the given modifier.
     *
     * @param modifier <code>int</code> code for modification to perform on the
     *                 <code>LDAPAttribute</code>
     * @param name the attribute name
     * @param values the attribute values
     */
    public void modifyAttribute(int modifier, String name, String[] values)
        throws LDAPException
    {
        if (null == name) {
            return;
        }

        // Use convenience medthod in LDAPConnection
        _ldc.modify(_DN, new LDAPModification(modifier, new LDAPAttribute(name, values)));

        // set cache to null to force reading of potential attrs next time
        _attrVals = null;
    }

    /**
     * Modifies the target entry with the values having the specified
     * modification.
     *
     * @param modifier <code>int</code> code for modification to perform
     * @param attrValues attributes and optional values to change.
     */
    public void modifyAttribute(int modifier, Hashtable attrValues)
        throws LDAPException
    {
        if (null == attrValues) {
            return;
        }

        String[] attrNames = (String[])attrValues.keySet().toArray(ZERO_STRING_ARRAY);
        LDAPModificationSet attrModSet = new LDAPModificationSet();

        for (int i = 0; (i < attrNames.length); i++) {
            try {
                Object values = attrValues.get(attrNames[i]);
                // A lone String or a null is wrapped in a one-element array. Anything else must be
                // a String[]; otherwise the cast fails and that attribute is dropped silently.
                if ((null == values) || ((values instanceof String))) {
                    String[] tmpValues = new String[1];
                    tmpValues[0] = (String)values;
                    attrModSet.add(modifier, new LDAPAttribute(attrNames[i], tmpValues));
                } else {
                    attrModSet.add(modifier, new LDAPAttribute(attrNames[i], (String[])values));
                }
            } catch(Exception e) {}
        }

        // All collected changes go in one modify request with the same modifier applied to every
        // attribute. The request is sent even if every entry was dropped.
        _ldc.modify(_DN, attrModSet);

        // set cache to null to force reading of potential attrs next time
        _attrVals = null;
    }

    public String getStringValue(String name, String dflt)
    {
        String value;

        try {
            // Any failure, including an LDAP error while loading, is treated as absent and yields
            // dflt.
            value = getValue(name);
        } catch (Exception e) {
            value = null;
        }

        return (null == value) ? dflt : value;
    }

    public String[] getStringArrayValue(String name,
        String[] dflt)
    {
        String[] values;

        try {
            values = getValues(name);
        } catch (Exception e) {
            values = null;
        }

        return (null == values) ? dflt : values;
    }

    public String getLowerCaseStringValue(String name, String dflt)
    {
        String value = getStringValue(name, null);
        if (null == value) {
            return dflt;
        }

        return value.toLowerCase();
    }

    public String getUpperCaseStringValue(String name, String dflt)
    {
        String value = getStringValue(name, null);
        if (null == value) {
            return dflt;
        }

        return value.toUpperCase();
    }

    public int getIntValue(String name, int dflt)
    {
        int value = dflt;
        String temp = getStringValue(name, null);

        if (null != temp) {
            try {
                // For example, "42" gives 42, while "4.2" or "abc" give dflt.
                value = Integer.parseInt(temp);
            } catch (NumberFormatException e) {
                value = dflt;
            }
        }

        return value;
    }

    public boolean getBooleanValue(String name, boolean dflt)
    {
        String value = getStringValue(name, null);

        // dflt is used only when the attribute is absent. A present value other than "true" gives
        // false, so "yes" returns false even if dflt is true.
        boolean bvalue = (null == value) ? dflt :
            Boolean.valueOf(value).booleanValue();

        return bvalue;
    }

    public long getLongValue(String name, long dflt)
    {
        long value = dflt;
        String temp = getStringValue(name, null);

        if (null != temp) {
            try {
                value = Long.parseLong(temp);
            } catch (NumberFormatException e) {
                value = dflt;
            }
        }

        return value;
    }

    public float getFloatValue(String name, float dflt)
    {
        float value = dflt;
        String temp = getStringValue(name, null);

        if (null != temp) {
            try {
                value = Float.parseFloat(temp);
            } catch (NumberFormatException e) {
                value = dflt;
            }
        }

        return value;
    }

    public File getFileValue(String name, String dflt)
    {
        File value = null;
        // dflt stands in only for a missing attribute. An empty string, from the attribute or from
        // dflt, gives null rather than a File.
        String temp = getStringValue(name, dflt);

        if ((null != temp) && (temp.length() > 0)) {
            value = new File(temp);
        }

        return value;
    }

}
