/*
 * Builds and caches LDAPPool instances keyed by host, port and bind DN, reading their settings
 * from a PropertyReader under a caller-chosen property name prefix. getLDAPPool returns the cached
 * pool for a key, or creates and stores one; destroyPool calls destroy on each cached pool and
 * empties the cache. All state is static and shared by every caller. setDefaultPort changes the
 * port used when no port property is set, so it must run before the pools it should affect are
 * created.
 */
package com.meltatra.xslui.tools;

import com.meltatra.xslui.ui.Logging;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import netscape.ldap.LDAPException;

public class LDAPConfigReader {
    public final static String LDAPHOST = "ldaphost";
    public final static String LDAPPORT = "ldapport";
    public final static String LDAPBINDDN = "ldapbinddn";
    public final static String LDAPBINDCRED = "ldapbindcred";
    public final static String LDAPVERSION = "ldapversion";
    public final static String LDAPPOOLMIN = "ldappoolmin";
    public final static String LDAPPOOLMAX = "ldappoolmax";
    public final static String LDAPPOOLTIMEOUT = "ldappooltimeout";
    /**
     * Port used when the prefixed port property is absent.
     */
    private static int _port = 389;
    /**
     * Created lazily on the first getLDAPPool call.
     */
    private static Hashtable _poolTable;

    public static synchronized LDAPPool getLDAPPool(PropertyReader pr,
                                       String propNamePrefix)
        throws LDAPException {

        int poolMin = pr.getIntProperty(propNamePrefix + LDAPPOOLMIN, 1);
        int poolMax = pr.getIntProperty(propNamePrefix + LDAPPOOLMAX, 4);
        int timeout = pr.getIntProperty(propNamePrefix + LDAPPOOLTIMEOUT, 10);
        String host = pr.getStringProperty(propNamePrefix + LDAPHOST, "localhost");
        int port = pr.getIntProperty(propNamePrefix + LDAPPORT, _port);
        int ldapVersion = pr.getIntProperty(propNamePrefix + LDAPVERSION, 3);
        String dn = pr.getStringProperty(propNamePrefix + LDAPBINDDN, "anonymous");
        String pwd =pr.getStringProperty(propNamePrefix + LDAPBINDCRED, "");

        // With host "localhost", port 389 and dn "anonymous" the key is "localhost:389:anonymous".
        // Pool sizes, timeout, version and password are not in the key, so a later call with the
        // same key but other settings gets the first pool unchanged.
        String key = host + ":" + port + ":" + dn;
        LDAPPool pool;

        if(_poolTable != null && _poolTable.containsKey(key)) {
            Logging.trace(Logging.DATABASE, "Pool exists for -> " + key);
            pool = (LDAPPool) _poolTable.get(key);
        } else {
            Logging.trace(Logging.DATABASE, "Pool doesn't exists for -> " + key + " so creating a new one");
            pool = new LDAPPool(poolMin, poolMax, timeout, host, port, dn,
                                pwd, ldapVersion);
            if(_poolTable == null) {
                _poolTable = new Hashtable();
            }
            _poolTable.put(key, pool);
        }

        return pool;
    }

    public static void setDefaultPort(int port) {
        _port = port;
    }

    public static void destroyPool(){
        // array of poolkeys
        Set keys = _poolTable.keySet();
        Iterator iter = keys.iterator();
        while (iter.hasNext()){
            String key = (String) iter.next();
            LDAPPool pool = (LDAPPool) _poolTable.get(key);
            if (pool != null)
                pool.destroy();
            iter.remove();
        }
    }

}
