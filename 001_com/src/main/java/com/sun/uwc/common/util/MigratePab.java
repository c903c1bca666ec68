/*
 * Migrates each user's personal address book entries from a PAB LDAP directory into an address
 * book store, using a static job queue served by a pool of worker threads. startMigration locks
 * the user DN in _progress and writes psRoot on the user entry. It then queues an argument map
 * that resolvePabData has already filled with the PAB host, port, bind credentials and PAB DN.
 * Workers poll the queue, read those keys in initPab, and migrate copies groups before contacts so
 * that contact memberships can be mapped to the new group ids. On full success the worker may
 * delete the source entries and paburi, then marks the user entry with mepabmigration=1 and
 * optionally emails the user; a request put back in the queue keeps its DN locked. main runs this
 * flow in batch for every unmarked mail user under a domain and waits for the queue and the lock
 * table to empty; initGlobals must run before any worker serves a job.
 */
package com.sun.uwc.common.util;

import com.meltatra.iabs.coresrv.CorePersonalStore;
import com.meltatra.iabs.coresrv.CorePersonalStoreFactory;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.ldapplug.LDAP2XMLTranslatable;
import com.meltatra.xslui.auth.LDAPUserSession;
import com.meltatra.xslui.auth.LDAPUserSessionFactory;
import com.meltatra.xslui.auth.UserSession;
import com.meltatra.xslui.auth.UserSessionFactory;
import com.meltatra.xslui.dbtrans.DbTransException;
import com.meltatra.xslui.dbtrans.DbTranslation;
import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.ui.Logging;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.ldap.LDAPPool;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPSearchResults;

import org.w3c.dom.Element;

/**
 * Each instance is a worker thread, started by its constructor, that serves queued requests one at
 * a time. Per-request state lives in instance fields that are overwritten for each job, while
 * configuration, pools, the queue and the lock table are static and shared by all workers.
 */
public class MigratePab extends Thread  {
    /**
     * Lock table keyed by user DN with an empty-string value; a DN is present from startMigration
     * until cleanUp, and inProgress uses it to refuse a second request for the same user.
     */
    private static Hashtable _progress = new Hashtable();
    private String _uid;
    private String _domain;
    private String _udn;
    private String _pabDn;

    /**
     * Reader for migrate.properties, created once by initProperty and shared by every worker; most
     * later settings are looked up with the user's mail host as a key prefix.
     */
    private static PropertyReader _property = null;
    /**
     * Read from delete_pabentry (default 1); when 1, a fully successful migration deletes the
     * source PAB entries and removes paburi from the user entry.
     */
    private int _pabDelete;

    /**
     * Maps the first "un" value of each migrated group to its new entry id, rebuilt for every job
     * so contacts can translate their group memberships.
     */
    private HashMap _pabIabsGroupMap = null;
    private CorePersonalStore _cps = null;
    /**
     * One-element array holding the default address book id, because addEntry on the store takes
     * an array of book ids.
     */
    private String[] _bookEntryIds = new String[1];
    private UserSession _userSession;
    /**
     * Counters of groups added and groups found as duplicates; migrate resets all four counters
     * because the same thread serves many users.
     */
    private int _grpCnt = 0;
    private int _grpDupCnt = 0;
    private int _contactCnt = 0;
    private int _contactDupCnt = 0;
    /**
     * Set only after every step of the private initGlobals succeeds, so a failed start is retried
     * on the next call.
     */
    private static boolean _initiated = false;
    private static DbTranslation _dbTranslator = null;
    private LDAPPool _ldapConnPool = null;
    /**
     * The request being served, kept so migrate can put the same map back in the queue when a
     * connection or store session is not available.
     */
    private HashMap _req = null;

    /**
     * Pool for the user/group directory, either passed in to initGlobals or built by initUgLdap
     * from uwcauth.properties.
     */
    private static LDAPPool _userLdapConnPool = null;
    private static UserSessionFactory _userFactory = null;
    private static File _migrateConfigFile;
    private static File _configRoot;
    private static CorePersonalStoreFactory _cpsFactory = null;
    /**
     * Loop condition for every worker's run; allDone and destroyMigration clear it so workers stop
     * after their current wait or job.
     */
    private static boolean _migReq = true;
    /**
     * FIFO of argument maps; every access is synchronized on the list itself.
     */
    private static LinkedList _jobQue = new LinkedList();
    /**
     * PAB connection pools keyed by "host:port" so workers migrating users on the same PAB server
     * share one pool.
     */
    private static Hashtable _pabPools = new Hashtable();
    private static String _host = null;
    private static String _port = null;
    /**
     * Loaded by initEmailAttribs; when false the SMTP settings are never read and no status mail
     * is sent.
     */
    private static boolean _emailReqd = false;
    private static String _from = null;
    private static String _subject = null;
    /**
     * The user's mail attribute, read per job in initPab and used as the only recipient of the
     * status mail.
     */
    private String _email = null;

    private static final String PABLDAPPOOLMIN = "pabldappoolmin";
    private static final String PABLDAPPOOLMAX = "pabldappoolmax";
    private static final String PABLDAPPOOLTIMEOUT = "pabldappooltimeout";
    private static final String BASEDN = "userbasedn";
    private static final String USERDNSDOMAIN = "userdnsdomain";
    private static final String MAIL = "mail";
    private static final String USER_LDAPPOOL_MIN = "ldapusersession.ldappoolmin";
    private static final String USER_LDAPPOOL_MAX = "ldapusersession.ldappoolmax";
    private static final String USER_LDAPPOOL_TIMEOUT = "ldapusersession.ldappooltimeout";
    private static final String USER_LDAP_HOST = "ldapusersession.ldaphost";
    private static final String USER_LDAP_PORT = "ldapusersession.ldapport";
    private static final String USER_LDAP_AUTHDN = "ldapusersession.ldapbinddn";
    private static final String USER_LDAP_AUTHCRED = "ldapusersession.ldapbindcred";
    private static final String USER_LDAP_VERSION = "3";
    private static final String USER_LDAP_SSLENABLE_FLAG = "ldapusersession.ldapsslenabled";

    private static final String LOGFILE = "logfile";
    private static final String DEF_LOG_FILE = "migrate.log";
    private static final String LOGLEVEL = "loglevel";
    private static final int DEF_LOG_LEVEL = 3;
    /**
     * LDAP protocol version used for every PAB pool created by getLdPool.
     */
    private static final int LDAPVERSION = 2;

    private static final String MEPABMIGRATION = "nswmextendeduserprefs";
    private static final String MAILHOST = "mailhost";
    private static final String PABURI = "paburi";
    private static final String PSROOT = "psRoot";
    private static final String DEFAULTHOST = "alwaysusedefaulthost";
    private static final String PABDELETE = "delete_pabentry";
    private static final String PABHOSTS = "pabhosts";
    private static final String PABPORTS = "pabports";
    private static final String PABBINDDNS = "pabbinddns";
    private static final String PABBINDPASSWDS = "pabpasswds";
    /**
     * PAB base DN used when a mail host has no ldapbasedn setting.
     */
    private static final String PABDEFAULTBASEDN = "o=pab";
    private static final String PABLDAPBASEDN = "ldapbasedn";
    private static final String THREADCOUNT = "maxthreads";
    /**
     * Number of workers started when maxthreads is not set.
     */
    private static final int DEFAULTMAXTHREADS = 20;


    private static final String UWCAUTHCONFIG = "uwcauth.properties";
    private static final String PAB_MIG_FNAME = "migrate.properties";

    /**
     * Type codes passed to addEntry to choose which success and duplicate counters to increment.
     */
    private static final int GROUP = 0;
    private static final int CONTACT = 1;

    /**
     * Creates the session factory once from uwcauth.properties under the config root; later calls
     * return true without re-reading it.
     */
    private static boolean initUserFactory () {
        if (_userFactory == null) {
            _userFactory = new LDAPUserSessionFactory();
            File f = new File(_configRoot.getPath(), UWCAUTHCONFIG);

            // On a failed init the factory object stays assigned, so a later call skips init and
            // returns true.
            if (!_userFactory.init(f)) {
                Logging.error(Logging.PSTORE,
                    "Cant init LDAPUserSessionFactory, cannt proceed with migration");
                return false;
            }
        }
        return true;
    }

    /**
     * Creates and initializes the store factory once from the config root; a failed init also
     * leaves the field set, so later calls return true.
     */
    private static boolean initCpsf () {
        if (_cpsFactory != null) return true;
        _cpsFactory = new CorePersonalStoreFactory();

        if (!_cpsFactory.init (_configRoot)) return false;
        return true;
    }

    /**
     * Prepares the worker for one job: builds the user session, reads the user's mail address, and
     * takes the PAB DN and connection data that resolvePabData stored in args. Returns false only
     * when no PAB pool can be obtained.
     */
    public boolean initPab(HashMap args){
        String pabHost;
        String pabBindDn;
        String pabBindPasswd;
        int    pabPort;

        // Relies on _uid, _udn and _domain having been set by initMigration before this call.
        _userSession = _userFactory.newUserSession (_uid, _udn, _domain);
        _email = _userSession.getUserAttrib (MAIL);

        Logging.trace(Logging.PSTORE,"email of user:"+_email);
        _pabDn = (String) args.get("pabDn");
        // Re-read for each job so the current value of delete_pabentry applies.
        _pabDelete = _property.getIntProperty(PABDELETE, 1);
        pabHost = (String) args.get("pabHost");
        pabPort = ((Integer) args.get("pabPort")).intValue();
        pabBindDn = (String) args.get("pabBindDn");
        pabBindPasswd = (String) args.get("pabBindPasswd");
        String mailHost = (String) args.get("mailHost");

        // Pool sizes are per mail host with defaults 4, 12 and 10; the pool is cached by host and
        // port, so sizes only take effect for the first user on that PAB server.
        _ldapConnPool = getLdPool (
            _property.getIntProperty(mailHost+"."+PABLDAPPOOLMIN, 4),
            _property.getIntProperty(mailHost+"."+PABLDAPPOOLMAX, 12),
            _property.getIntProperty(mailHost+"."+PABLDAPPOOLTIMEOUT, 10),
            pabHost, pabPort, pabBindDn,
            pabBindPasswd);

        if (_ldapConnPool == null) {
            Logging.trace(Logging.PSTORE, "not able to get pab ldpool");
            return false;
        }

        Logging.trace(Logging.PSTORE, "pab initiated successfully ");
        return true;
    }

    /**
     * Works out where a user's PAB data lives and writes mailHost, pabDn, pabHost, pabPort,
     * pabBindDn and pabBindPasswd into args for later use by initPab and getPsRootVal. Returns
     * false for an already migrated user, a missing mail host, or a PAB URI naming an unconfigured
     * host.
     */
    public static boolean resolvePabData (HashMap args) {
        String pabDn = null;
        String pabHost = null;
        String pabBindDn = null;
        String pabBindPasswd = null;
        String pabBaseDn = null;
        String udn;
        String uid;
        String domain;
        int pabPort;

        uid = (String) args.get("uid");
        domain = (String) args.get("domain");

        udn = (String) args.get("udn");
        Logging.trace(Logging.PSTORE, "IN initPab"+uid+":"+domain);
        UserSession us = _userFactory.newUserSession (uid, udn, domain);
        if (us == null) {
            Logging.error(Logging.PSTORE, "uid="+uid+":"+
            "couldnt create user session "+uid+"(domain "+domain+")");
            return false;
        }

        // Any value mepabmigration=1 in nswmExtendedUserPrefs is the marker that updateUserEntry
        // writes after a successful migration.
        String[] mePab = ((LDAPUserSession) us).getUserAttribs("nswmExtendedUserPrefs");
        for(int pcnt = 0; pcnt < mePab.length; pcnt++ ) {
            if (mePab[pcnt].equals("mepabmigration=1")) {
                // This user is already migrated, so return false
                Logging.trace(Logging.PSTORE, "uid="+uid+":"+
                    "This user is already migrated so, will not try to migrate again");
                return false;
            }
        }

        String mailHost = us.getUserAttrib(MAILHOST);
        Logging.trace(Logging.PSTORE,us.toString());
        // Defaults to 1, so unless the mail host sets alwaysusedefaulthost to 0 the user's paburi
        // is ignored and the first configured PAB host is used.
        int alwaysUseDefaultHost =
        _property.getIntProperty(mailHost+"."+DEFAULTHOST, 1);
        Logging.trace(Logging.PSTORE,us.getUserId());
        Logging.trace(Logging.PSTORE,us.getDN());
        Logging.trace(Logging.PSTORE,mailHost);
        String paburi = us.getUserAttrib(PABURI);
        Logging.trace(Logging.PSTORE,paburi);

        // paburi is only required when the URI path is chosen, since the default-host path never
        // reads it.
        if (mailHost == null ||
            (paburi == null && alwaysUseDefaultHost == 0)) {
                Logging.error(Logging.PSTORE, "uid="+uid+":"+
                    "check mailhost and paburi for this user"+uid+"(domain "+domain+")");
                return false;
        }
        // These four lists are parallel and indexed together: the same position gives a host, its
        // port, its bind DN and its password.
        String[] pabHosts = _property.getStringArrayProperty(mailHost+"."+PABHOSTS, "");
        String[] pabPorts = _property.getStringArrayProperty(mailHost+"."+PABPORTS, "");
        String[] pabBindDns = _property.getStringArrayProperty(mailHost+"."+PABBINDDNS, "");
        String[] pabBindPasswds = _property.getStringArrayProperty(mailHost+"."+PABBINDPASSWDS, "");
        pabBaseDn = _property.getStringProperty(mailHost+"."+PABLDAPBASEDN, PABDEFAULTBASEDN);

        // URI path: parses paburi and finds its host in the configured list to pick matching
        // credentials.
        if (alwaysUseDefaultHost == 0) {
            pabDn = paburi.substring(paburi.lastIndexOf('/') + 1);
            pabHost = paburi.substring(7, paburi.lastIndexOf(':'));
            pabPort = Integer.parseInt(paburi.substring(
                paburi.lastIndexOf(':')+1, paburi.lastIndexOf('/')));
            int pabEntryValid = 0;
            int curCnt = 0;
            // scan for valid pab corresponding to PAB URI specified
            for (int cnt = 0; cnt < pabHosts.length; cnt++){
                Logging.error(Logging.PSTORE, "uid="+uid+":"+
                    pabHosts[cnt]+":"+pabHost+":");
                // Host names are compared ignoring case; the first match decides which bind DN and
                // password are used, while the port stays the one from the URI.
                if (pabHost.equalsIgnoreCase(pabHosts[cnt])) {
                    pabEntryValid = 1;
                    curCnt = cnt;
                    break;
                }
            }
            // If PAB Host Name not found, means invalid host name is in PAB URI
            if (pabEntryValid == 0) {
                Logging.error(Logging.PSTORE, "uid="+uid+":"+
                    "Please check the pab configuration");
                return false;
           }

            pabBindDn = pabBindDns[curCnt];
            pabBindPasswd = pabBindPasswds[curCnt];

        } else {
            // uid followed by the part of the user DN after the first ','
            pabDn = "ou="+uid+","+udn.substring(udn.indexOf(',')+1, udn.length())+
            " ,"+pabBaseDn;
           // For uid jo, udn uid=jo,ou=people,o=ex and base DN o=pab, pabDn becomes
           // "ou=jo,ou=people,o=ex ,o=pab".
           Logging.trace(Logging.PSTORE,"pabdn="+pabDn);
            // The default-host path always uses the first entry of each configured list.
            pabHost = pabHosts[0];
            pabPort = Integer.parseInt(pabPorts[0]);
            pabBindDn = pabBindDns[0];
            pabBindPasswd = pabBindPasswds[0];
        }

        _property.getIntProperty(PABDELETE, 1);

        // Stored into the caller's map, which startMigration later queues, so the worker sees the
        // same values.
        args.put("mailHost", mailHost);
        args.put("pabDn", pabDn);
        args.put("pabHost", pabHost);
        args.put("pabPort", new Integer(pabPort));
        args.put("pabBindDn", pabBindDn);
        args.put("pabBindPasswd", pabBindPasswd);

        Logging.trace(Logging.PSTORE,"pab initiated successfully ");
        return true;

    }

    /**
     * Builds the user/group LDAP pool from uwcauth.properties unless a pool already exists, with
     * defaults of 30 to 100 connections, timeout 30, port 389 and no SSL.
     */
    public synchronized static boolean initUgLdap() {
        Logging.trace(Logging.PSTORE, "in initUgLdap");

        // Returns at once when initGlobals(cfgPath, pool) supplied a pool or an earlier call built
        // one.
        if (_userLdapConnPool != null) return true;
        try {
            UWCPreferences prefs = UWCPreferences.getSystemRootInstance(_configRoot.getAbsolutePath());
            prefs = prefs.loadNode(UWCAUTHCONFIG, "/");
            if (prefs == null) {
                Logging.error(Logging.PSTORE,
                "Error in loading the authentication configuration file");
                return false;
            }
            // get user auth LDAP pool params
            _userLdapConnPool = new LDAPPool (
                prefs.getInt(USER_LDAPPOOL_MIN, 30),
                prefs.getInt(USER_LDAPPOOL_MAX, 100),
                prefs.getInt(USER_LDAPPOOL_TIMEOUT, 30),
                prefs.get(USER_LDAP_HOST, null),
                prefs.getInt(USER_LDAP_PORT, 389),
                prefs.get(USER_LDAP_AUTHDN, null),
                prefs.get(USER_LDAP_AUTHCRED, null),
                prefs.getInt(USER_LDAP_VERSION, 3),
                prefs.getBoolean(USER_LDAP_SSLENABLE_FLAG, false));
         } catch (LDAPException e) {
            Logging.error(Logging.PSTORE,
            "Couldn't create pool:  " + e.getMessage());
            return false;
        } catch (UWCException e) {
            Logging.error(Logging.PSTORE,
            "Couldn't create pool:  " + e.getMessage());
            return false;
        }
        if (_userLdapConnPool == null)
            return false;
        else
            return true;
    }

    /**
     * Worker loop: takes the next request and serves it, or waits up to 10 seconds when the queue
     * is empty. Any exception from a job is logged and the loop continues until _migReq is
     * cleared.
     */
    public synchronized void run() {
        while(_migReq) {
            try {
                _req = getRequest();
                if (_req != null)
                {
                    initMigration(_req);
                } else {
                    try {
                        // The method is synchronized so the thread holds its own monitor here;
                        // nothing calls notify, so this acts as a 10-second poll interval.
                        this.wait(10000);
                    } catch (IllegalMonitorStateException e) {
                    }
                }
            } catch (InterruptedException ie) {
                Logging.error(Logging.PSTORE,
                    UWCUtils.getStackTraceString(ie.getStackTrace()));
            } catch (Exception e) {
                Logging.error(Logging.PSTORE,
                    UWCUtils.getStackTraceString(e.getStackTrace()));
            }
        }
        Logging.trace(Logging.PSTORE,
        getName()+" is terminating");
    }

    /**
     * Entry point used when the caller already has a user/group pool; migrate.properties is taken
     * from cfgPath, which is also the config root.
     */
    public static synchronized boolean initGlobals(String cfgPath,
        LDAPPool ugLdPool) {
        _migrateConfigFile = new File(cfgPath + File.separator + PAB_MIG_FNAME);
        _configRoot = new File(cfgPath);
        _userLdapConnPool = ugLdPool;
        return initGlobals();
    }

    /**
     * Entry point for batch use, with explicit migrate.properties and config directory.
     */
    public static synchronized boolean initGlobals(
        File migrateConfigFile, File configRoot) {
        _migrateConfigFile = migrateConfigFile;
        _configRoot = configRoot;
        return initGlobals();
    }

    /**
     * One-time setup shared by both entry points; once it has succeeded, later calls return true
     * immediately.
     */
    private static synchronized boolean initGlobals() {
        if (_initiated) return true;

        // Order matters: initProperty must load _property first because thread count and email
        // settings read it, and the factories and pool depend on _configRoot set by the caller.
        if( !initProperty( _migrateConfigFile ) || !initUserFactory() 
            || !initUgLdap() || !initCpsf() ) {
            return false;
        } 
        // Starts the workers here, so the worker pool exists only after properties, factories and
        // the user pool are ready.
        int threadCount = _property.getIntProperty(THREADCOUNT,
            DEFAULTMAXTHREADS);
        if (!initThreadPool(threadCount)) return false;
        initEmailAttribs();
        _initiated = true;
        return true;
    }

    /**
     * Reads emailReqd (default true) and, only when it is true, the SMTP host, port (default 25),
     * subject and sender.
     */
    private static void initEmailAttribs () {
        _emailReqd = _property.getBooleanProperty("emailReqd", "true");
        if (!_emailReqd) return;
        _host = _property.getStringProperty("smtphost", null);
        _port = _property.getStringProperty("smtpport", "25");
        _subject = _property.getStringProperty("mailsubject", "Pab Migration Status");
        _from = _property.getStringProperty("from", "admin");
    }

    /**
     * Serves one queued request: copies uid, domain and udn into the worker, then runs initPab and
     * migrate. On an initPab failure, a false result from migrate or an exception, it removes the
     * user's lock so the user can be queued again.
     */
    private void initMigration(HashMap args) {
        long initMig = System.currentTimeMillis();
        try {
            _uid = (String) args.get("uid");
            _domain = (String) args.get("domain");
            _udn = (String) args.get("udn");
            Logging.trace(Logging.PSTORE, "started serving:" +
            _uid+":"+_domain+":"+_udn);
                Logging.trace(Logging.PSTORE, "Before initGlobals:" +
                getName());
                // initGlobals normally ran before workers existed; this call only matters if a
                // worker is serving a job while setup is incomplete.
                if (!_initiated && !initGlobals()) {
                    Logging.error(Logging.PSTORE,"FAILED TO MIGRATE _uid="+_uid+" becuase initGlobals failed");
                    Logging.trace(Logging.PSTORE, "After initGlobals:" +
                    getName());
                    return;
                }
                Logging.trace(Logging.PSTORE, "After initGlobals:" +
            getName());
            Logging.trace(Logging.PSTORE, "Before initPab:" + getName());
            // Reads the PAB keys that resolvePabData placed in args during startMigration.
            if (!initPab(args)) {
                cleanUp(_udn);
                Logging.error(Logging.PSTORE,"FAILED TO MIGRATE _uid="+_uid+" becuase initPab failed");
                Logging.trace(Logging.PSTORE, "After initPab:" +
                    getName());
                return;
            }
            Logging.trace(Logging.PSTORE, "After initPab:" +
            getName());
            Logging.trace(Logging.PSTORE, "Before migrate:" +
            getName());
            // migrate returns true both on completion and when it has put the request back in the
            // queue, and in those cases the lock is not removed here.
            if (!migrate()) {
                cleanUp(_udn);
                Logging.trace(Logging.PSTORE, "After migrate:" +
                getName());
                return;
            }
            Logging.trace(Logging.PSTORE, "After migrate:" +
            getName());
        } catch (Exception ee) {
            Logging.error(Logging.PSTORE,"FAILED TO MIGRATE _uid="+_uid+" due to "+ee.getMessage()+UWCUtils.getStackTraceString(ee.getStackTrace()));
            cleanUp(_udn);
            return;
        }

        Logging.trace(Logging.PSTORE,
        "Time taken to migrate "+_uid+" pab data :"+
        (System.currentTimeMillis() - initMig)+"millisecs");
    }


    /**
     * Removes and returns the oldest request, or null when the queue is empty; the empty check and
     * removal happen under the same lock so two workers cannot take one request.
     */
    public static HashMap getRequest() {
        HashMap reqFromQ = null;
        try {
            synchronized(_jobQue) {
                if (_jobQue.size() == 0) return null;
                reqFromQ = (HashMap) _jobQue.removeFirst();
                Logging.trace(Logging.PSTORE,
                "number of pending jobs:"+_jobQue.size());
            }
        } catch (NoSuchElementException nsee) {
             return null;
        }
       return reqFromQ;
    }

    /**
     * Each new instance starts itself in its constructor, so this only creates count running
     * workers; the instances are not kept.
     */
    public static boolean initThreadPool (int count) {
        try {
            for (int cnt = 0; cnt < count; cnt++) {
               new MigratePab();
            }
            return true;
        } catch (Exception e) {
            Logging.error(Logging.PSTORE, e.getMessage());
            return false;
        }
    }

    /**
     * Only stops the worker loops; pools stay open.
     */
    public static void allDone() {
        _migReq = false;
    }

    /**
     * Returns the cached pool for host:port or creates one with LDAP version 2 and no SSL. On
     * LDAPException it returns null and caches nothing, so the next caller tries again.
     * Synchronized so two workers cannot both create a pool for the same server.
     */
    private static synchronized LDAPPool getLdPool (int minConn, int maxConn,
    int timeOut, String hostName, int hostPort, String authDn,
    String authPwd) {

        Logging.trace(Logging.PSTORE, "in getLdPool");
        LDAPPool poolRef = null;
        // The key ignores bind DN and pool sizes, so two mail hosts pointing at the same host and
        // port share the first pool created.
        String pabField = hostName+":"+hostPort;
        poolRef = (LDAPPool) _pabPools.get(pabField);
        if (poolRef != null) return poolRef;
        try {
            poolRef = new LDAPPool(minConn, maxConn, timeOut, hostName,
            hostPort, authDn, authPwd, LDAPVERSION, false);
            if (poolRef != null) _pabPools.put (pabField, poolRef);
        } catch (LDAPException le) {
                Logging.trace(Logging.PSTORE, "cant create pool for "+pabField+" because "+le.getMessage());
                return poolRef;
        }
        return poolRef;
    }

    /**
     * Copies all PAB groups and contacts under _pabDn into the user's default address book. Groups
     * go first so contacts can refer to the new group ids. Returns false when the search fails,
     * there is nothing to migrate or the translator cannot start, so the caller unlocks the user.
     * Returns true otherwise, including after an exception.
     */
    public boolean migrate() {
            LDAPSearchResults sr = null;
            String filterForPabPerson = "(objectclass=pabperson)";
            String filterForPabGroup = "(objectclass=pabgroup)";

            _pabIabsGroupMap = new HashMap();

            LDAPConnection conn = null;

        try {

            LDAPSearchResults sr1 = null;

            // Counters are instance fields reused by the next job, so they must be reset before
            // counting this user's entries.
            _grpCnt = 0;
            _grpDupCnt = 0;
            _contactCnt = 0;
            _contactDupCnt = 0;

            // No free connection: the request goes back to the end of the queue and true is
            // returned so initMigration keeps the user locked.
            conn = getConnection(_ldapConnPool);
            if (conn == null) {
                 Logging.trace(Logging.PSTORE,
                 "uid="+_uid+": Not able to get connection from pool:"+getName());
                 putBackReqInQ (_req);
                 return true;
            }

            Logging.trace(Logging.PSTORE,getName()+":uid="+_uid+": Got conn in migration");
            try {
                // Two subtree searches under the same PAB DN, one for groups and one for contacts,
                // each returning all attributes.
                sr = conn.search(_pabDn, LDAPConnection.SCOPE_SUB,
                filterForPabGroup, null, false);
                sr1 = conn.search(_pabDn, LDAPConnection.SCOPE_SUB,
                filterForPabPerson, null, false);
            } catch (LDAPException le) {
                Logging.error(Logging.PSTORE,
                "uid="+_uid+":"+le.getMessage()+":"+le.getLDAPResultCode()+
                " while searching pab entries");
                Logging.trace(Logging.PSTORE,
                "CLOSING CONN because there is an error occured while searching pab entries for user :"+
                _uid);
                _ldapConnPool.close(conn);
                return false;
            }

            Logging.trace(Logging.PSTORE,getName()+":uid="+_uid+": Got groupsandentries for migration");
            int grpSize = sr.getCount();
            int indSize = sr1.getCount();

            // A user with no groups and no contacts is not marked as migrated; returning false
            // only unlocks the DN.
            if (grpSize == 0 && indSize == 0){
                Logging.trace(Logging.PSTORE,"CLOSING CONN because there are no pab entries for user:"+_uid);
                _ldapConnPool.close(conn);
                return false;
            }

            Logging.trace(Logging.PSTORE,
                getName()+":uid="+_uid+":"+"Going to migrate "+ grpSize+
                " pab groups and "+indSize+" pab contacts");

                Logging.trace(Logging.PSTORE,
                    getName()+"uid="+_uid+":"+"before calling newsessionobject");
                // The store session is built from the user session created in initPab; if none is
                // available the request is retried later like a missing connection.
                _cps = (CorePersonalStore) _cpsFactory.newSessionObject(_userSession, _domain);
                if (_cps == null) {
                    Logging.trace(Logging.PSTORE,
                        getName()+":uid="+_uid+":"+"CLOSING CONN not able to get sessionobject from cps");
                    _ldapConnPool.close(conn);
                    putBackReqInQ (_req);
                    return true;
                }
                Logging.trace(Logging.PSTORE,
                    getName()+":uid="+_uid+":"+
                    "before calling initDbTranslator");
                // The translator is static and built only once, by the first worker that reaches
                // this point.
                if (_dbTranslator == null ) {
                    if (!initDbTrans() ) {
                        Logging.trace(Logging.PSTORE,getName()+":uid="+_uid+":"+"CLOSING CONN not able to initate dbtranslator");
                        _ldapConnPool.close (conn);
                        return false;
                    }
                }
            // Every entry of this job is added to the user's default abook.
            _bookEntryIds[0] = _cps.getDefaultBook("abook").getEntryID();

            boolean allMigDone = true;

            int grpTot = 0;
            int indTot = 0;
            // Groups must be stored before contacts because storeGroupInABS fills
            // _pabIabsGroupMap, which storeEntryInABS reads.
            while (sr.hasMoreElements()) {
                grpTot++;
                if (!storeGroupInABS (sr.next())) {
                    allMigDone = false;
                }
            }
            Logging.trace(Logging.PSTORE,getName()+":uid="+_uid+":"+ "Group migrate done");

            // Contact DNs are collected only for entries that were added or matched as duplicates,
            // so only those are deleted later.
            Vector indEntries = new Vector();
            while (sr1.hasMoreElements()) {
                indTot++;
                LDAPEntry indEntry = sr1.next();
                if (storeEntryInABS( indEntry )) {
                    indEntries.add (indEntry.getDN());
                } else {
                    allMigDone = false;
                }
            }
            Logging.trace(Logging.PSTORE,getName()+":uid="+_uid+":"+"contact migrate done");
            // Each entry counts either as added or as a duplicate; when the sums match the totals,
            // every searched entry has a target entry. For example, 3 groups with 2 added and 1
            // duplicate give 3 == 2+1.
            if (grpTot == _grpCnt+_grpDupCnt && indTot == _contactCnt+_contactDupCnt) {
                allMigDone = true;
            }
            String grpStatus = _grpCnt + " out of " + grpTot + " " +
                    "groups were successfully migrated. ";
            if (_grpDupCnt > 0) {
                grpStatus = grpStatus +_grpDupCnt +
                " groups were not migrated as they were already present " +
                "in the Address Book Server.";
            }
            Logging.trace(Logging.PSTORE,"uid="+_uid+grpStatus);
            String indStatus = _contactCnt + " out of " + indTot + " " +
                    "contacts were successfully migrated. ";
            if(_contactDupCnt > 0) {
                indStatus = indStatus + _contactDupCnt +
                " contacts were not migrated as they were already present " +
                "in the Address Book Server.";
            }
            String header = "Groups and Contacts from old webmail have been "+
                    "migrated to new Address Book Server. Here is the "+
                    "status of migration:";
            Logging.trace(Logging.PSTORE,
                            "uid="+_uid+indStatus);

            // Group DNs are rebuilt from their "un" values under _pabDn, so a group is only
            // deleted if it was mapped to an entry id.
            if (_pabDelete == 1 && allMigDone) {
                Logging.trace(Logging.PSTORE,
                "uid="+_uid+":"+"entries in Pab is getting deleted now..");
                Iterator dnIt = _pabIabsGroupMap.keySet().iterator();
                while (dnIt.hasNext()) {
                    deleteEntry (conn, "un="+dnIt.next()+","+_pabDn);
                }

                Enumeration indVec = indEntries.elements();
                while (indVec.hasMoreElements()) {
                    deleteEntry (conn, (String) indVec.nextElement());
                }
            }

            // The user entry is marked migrated only when every entry has a target, so a partial
            // run leaves the user eligible for another run.
            if (allMigDone) {
                updateUserEntry();
                if (_emailReqd) sendEmail(header+"\n\n"+indStatus+"\n"+grpStatus);
            }
        } catch (LDAPException le) {
            Logging.error(Logging.PSTORE,"uid="+_uid+": LDAPException in migrate:"+ le.getMessage()+UWCUtils.getStackTraceString(le.getStackTrace()));
        } catch (Exception e) {
            Logging.error(Logging.PSTORE,"uid="+_uid+": General Exception in migrate:"+ e.getMessage()+UWCUtils.getStackTraceString(e.getStackTrace()));
        }
        // Reached after normal completion and after any exception caught above: the PAB connection
        // goes back to the pool and the user is unlocked.
        Logging.trace(Logging.PSTORE,"uid="+_uid+":"+"CLOSING CONN normal close migrate done:"+getName());
        _ldapConnPool.close(conn);
        cleanUp(_udn);
        return true;
    }

    /**
     * Sends the status text to the user's mail address through the configured SMTP host and port;
     * failures are only logged.
     */
    private void sendEmail (String body) {
        try {
            Properties props = new Properties();
            props.put("mail.smtp.host", _host);
            props.put("mail.smtp.port", _port);
            // getDefaultInstance returns one session shared by the whole JVM, so the properties
            // passed by the first call are the ones that apply.
            Session session = Session.getDefaultInstance(props, null);
            Message msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(_from));
            InternetAddress[] to = new InternetAddress[1];
            to[0] = new InternetAddress(_email);
            msg.setRecipients(Message.RecipientType.TO, to);
            msg.setSubject(_subject);
            msg.setSentDate(new Date());
            msg.setText(body);
            Transport.send(msg);
        } catch (MessagingException me) {
            Logging.error(Logging.PSTORE, "Not able to send emial notification to user");
        } catch (Exception e) {
             Logging.error(Logging.PSTORE, UWCUtils.getStackTraceString(e.getStackTrace()));
        }
    }

    /**
     * Removes paburi when delete_pabentry is 1, then adds the marker. Both changes share one try,
     * so a failure removing paburi, other than paburi being absent, also skips the marker.
     */
    private void updateUserEntry() {
        // Both changes go to the user/group directory through the user pool, not the PAB pool.
        String userDn = _udn;
        String filterForUser = "(objectclass=*)";
        LDAPConnection conn = null;
        try {
            conn = getConnection (_userLdapConnPool);

            if (_pabDelete == 1) {
                LDAPAttribute attr = new LDAPAttribute( "paburi" );
                LDAPModification mod = new LDAPModification(
                LDAPModification.DELETE, attr );
                try {
                    conn.modify(userDn, mod);
                } catch (LDAPException de) {
                    if (de.getLDAPResultCode() != LDAPException.NO_SUCH_ATTRIBUTE) throw de;
                }
            }

            // no additional entry and one additional value
            LDAPAttribute attr = new LDAPAttribute(
                "nswmextendeduserprefs", "mepabmigration=1");
            LDAPModification  mod = new LDAPModification
                (LDAPModification.ADD, attr );
            // This value is what resolvePabData and the batch search filter in main check to skip
            // a user who is already migrated.
            conn.modify(userDn, mod);

        } catch (LDAPException le) {
            Logging.error(Logging.PSTORE,"uid="+_uid+":"+"LDAPException while setting mepabmigration to 1 in user entry:"+ le.getMessage()+":"+le.getLDAPResultCode());
        }
        Logging.trace(Logging.PSTORE,getName()+"uid="+_uid+":"+"CLOSING CONN updated user entry so closing conn");
        // The connection is returned to the pool whether or not the modifications succeeded.
        _userLdapConnPool.close(conn);
    }

    /**
     * Delete failures, such as an entry that no longer exists, are only logged so the remaining
     * entries are still attempted.
     */
    private void deleteEntry (LDAPConnection conn, String delDn) {
        try{
            conn.delete(delDn);
        } catch (LDAPException le) {
            Logging.trace(Logging.PSTORE,"uid="+_uid+":"+"LDAPException while deleting the pabentry at source "+le.getLDAPResultCode()+":"+le.getMessage());
        }
    }

    /**
     * Adds one group and, when an entry id comes back from either a new add or a duplicate,
     * records it by the group's "un" for membership mapping.
     */
    private boolean storeGroupInABS (LDAPEntry pabEntry) {
        String entryId = addEntry(pabEntry, GROUP);
        if (entryId != null) {
            updateMap(pabEntry, entryId);
            return true;
        }
        return false;
    }




    /**
     * Only the first "un" value is used as the key; the same key rebuilds the group's DN when
     * source entries are deleted.
     */
    private void updateMap(LDAPEntry pabEntry, String entryId) {
        String[] words = new String[1];

        LDAPAttribute la = pabEntry.getAttribute("un");
        String[] unArray = la.getStringValueArray();
        _pabIabsGroupMap.put(unArray[0], entryId);
    }

    /**
     * Each memberofpabgroup value is swapped for the new group's entry id. A value whose group was
     * not stored is dropped.
     */
    private boolean storeEntryInABS (LDAPEntry pabEntry) {
        String entryId = null;
        LDAPAttribute la = pabEntry.getAttribute("memberofpabgroup");
        LDAPEntry translatableEntry = null;


        if (la != null) { //remove memberofpabgroup from pab entry set

            LDAPAttributeSet attrSet = pabEntry.getAttributeSet();
            // The old membership values name PAB groups, so they are removed and replaced with the
            // new entry ids before translation.
            attrSet.remove("memberofpabgroup");

            // Sized for the worst case where every membership resolves; i counts how many actually
            // did.
            String[] aids = new String[la.size()];
            int i = 0;
            Enumeration en = la.getStringValues();
            while(en.hasMoreElements()) {
                String id = (String)_pabIabsGroupMap.get(en.nextElement());
                // Memberships of groups that were not stored have no map entry and are dropped, so
                // for values friends and work with only friends mapped, one id remains.
                if (id != null) aids[i++] = id;
            }
            String[] ids = new String[i];
            // Copies to an array of exact length so no null slots reach the new attribute.
            System.arraycopy(aids, 0, ids, 0, i);

            LDAPAttribute newAttr = new LDAPAttribute("memberofpabgroup", ids);
            // A contact whose memberships all failed to resolve is stored with no memberofpabgroup
            // attribute.
            if (i > 0) attrSet.add(newAttr);

            translatableEntry = new LDAPEntry(pabEntry.getDN(), attrSet);
            entryId = addEntry(translatableEntry, CONTACT);
        } else {
            entryId = addEntry(pabEntry, CONTACT);
        }

        if (entryId != null) return true;
        return false;
    }

    /**
     * Translates a PAB entry with the migrate rules and adds it to the default book. Returns the
     * new entry id, or on a duplicate the existing id from the exception details, or null when
     * translation fails or the store rejects the entry for another reason.
     */
    private String addEntry(LDAPEntry pabEntry, int type) {
        String entryId = null;
        Element dbNodes = null;
        try {
            // Values are unescaped and language qualifiers removed before translation.
            dbNodes = _dbTranslator.translate
            (new LDAP2XMLTranslatable(unescapeEntry(pabEntry)));
            Logging.trace(Logging.PSTORE,"entry after translation:"+dbNodes.toString());
        } catch (DbTransException dbe) {
            Logging.trace(Logging.PSTORE, "uid="+_uid+":"+
            "failed to translate the entry:"+pabEntry.getDN());
            Logging.trace(Logging.PSTORE, "uid="+_uid+":"+
                dbe.getMessage());
            return null;
        }

        try {
            Logging.trace(Logging.PSTORE, "book entry id"+
                            _bookEntryIds[0]);
            // The success counter is incremented only after the store accepts the entry.
            entryId = _cps.addEntry(_bookEntryIds, dbNodes);
            Logging.trace(Logging.PSTORE, "uid="+_uid+":"+"pab entry: "+pabEntry.getDN()+" is migrated. Its abs entryId is: "+entryId);
            if (type == CONTACT) _contactCnt++;
            else _grpCnt++;

        } catch (PStoreException se) {
            Logging.trace(Logging.PSTORE, "uid="+_uid+":"+
            "failed to add the entry into pstore:"+pabEntry.getDN());
            Logging.trace(Logging.PSTORE, "uid="+_uid+":"+
                se.getMessage());
            // entry already exists: the existing entry id is in the extra details
            if (se.getReason() == PStoreException.DUPLICATE_ENTRY) {
                // A duplicate counts only when the store reports the existing id; otherwise null
                // is returned and the entry counts as failed.
                entryId = se.getExtraDetails();
                if (entryId != null) {
                    if (type == CONTACT) _contactDupCnt++;
                    else _grpDupCnt++;
                }
            }
        }

        return entryId;
    }

    /**
     * Returns a connection from the given pool, or null when the pool throws or times out; callers
     * must check for null.
     */
    private static LDAPConnection getConnection (LDAPPool ldapConnPool) {
        Logging.trace(Logging.PSTORE, "in getConnection");
        LDAPConnection lc = null;
        try {
            lc = ldapConnPool.getConnection();
        } catch(LDAPException le) {
            Logging.error(Logging.PSTORE,"LDAPException when tried to get conn from pool:"+ le.getMessage());
        }
        if (lc == null) Logging.trace(Logging.PSTORE, "request for a connection from pool time out");
        return lc;
    }

    /**
     * Unlocks the user so a later startMigration for this DN is accepted again.
     */
    private static void cleanUp (String dn) {
        Logging.trace(Logging.PSTORE, "USER UNLOCKED:"+dn);
        _progress.remove (dn);
    }

    /**
     * Starts the thread right away, so constructing a worker is enough to have it polling the
     * queue.
     */
    public MigratePab() {
        Logging.trace(Logging.PSTORE, getName()+" is started");
        start();
    }

    /**
     * Loads migrate.properties once and sets up logging from its logfile and loglevel values. The
     * default log file is migrate.log in the config root and the default level is 3; an unreadable
     * file returns false and leaves _property null, so a later call retries.
     */
    private static boolean initProperty (File cfgFile) {
        if (_property != null) return true;

        Logging.trace(Logging.PSTORE, "in initproperty");
        try {
            _property = new PropertyReader (cfgFile);

            // read log values
            String logFileName = _property.getStringProperty (
                LOGFILE, _configRoot + File.separator + DEF_LOG_FILE);
            int logLevel = _property.getIntProperty (LOGLEVEL, DEF_LOG_LEVEL);

            // initialize logger
            Logging log = new Logging (new File (logFileName));
            // Logging is configured through its constructor and a static level, so the local
            // reference is not needed afterwards.
            Logging.setState (logLevel);
            return true;
        } catch (IOException ie) {
            Logging.error(Logging.PSTORE,"Cant read config at: "+
            _migrateConfigFile.getAbsolutePath()+":"+ie.getMessage());
        }
        return false;
    }

    
    /**
     * Destroys every cached PAB pool and the user pool, then stops the worker loops.
     */
    public static void destroyMigration () {
        Iterator it;

        if (!_pabPools.isEmpty()) {
            it = _pabPools.values().iterator();
            while (it.hasNext()) {
                ((LDAPPool)it.next()).destroy();
            }
        }
        if (_userLdapConnPool != null) _userLdapConnPool.destroy();
        _migReq = false;
    }

    /**
     * True while a request for this DN is queued or being served.
     */
    private static boolean inProgress (String dn) {
        return _progress.containsKey(dn);
    }

    /**
     * Builds the shared translator from the ldappstore/migrate directory under the config root.
     */
    private synchronized static boolean initDbTrans() {

        try {
            Logging.trace(Logging.PSTORE, "ConfPath:"+_configRoot.getPath());
            _dbTranslator = new DbTranslation(new File(_configRoot.getPath(),
            "ldappstore"+File.separator+"migrate"));
        } catch (DbTransException dbe) {
            Logging.error(Logging.PSTORE,dbe.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns a new entry with the same DN in which each value is passed through unescape and each
     * attribute name loses any language qualifier.
     */
    private static LDAPEntry unescapeEntry (LDAPEntry entry) {
        LDAPAttributeSet attri = entry.getAttributeSet();
        LDAPAttributeSet attr = new LDAPAttributeSet();
        Enumeration en = attri.getAttributes();
        while (en.hasMoreElements()) {       // for each LDAPAttribute in entry
            LDAPAttribute a = (LDAPAttribute)en.nextElement();
            String[] stringV = a.getStringValueArray();
            String[] v = new String[ stringV.length ];
            for (int i = 0; i < stringV.length; i++) {
                 v[i] = unescape(stringV[i]);
            }

            String name = remLangQual(a.getName());
             attr.add(new LDAPAttribute(name, v));
        }
        return new LDAPEntry(entry.getDN(), attr);
    }

    /**
     * For example, cn;lang-fr becomes cn; a name without ';' is returned unchanged.
     */
    private static String remLangQual (String name) {
        int index = name.indexOf(';');       // remove language qualifier
        if (index != -1){
            name = name.substring(0, index);
        }
        return name;
    }

    /**
     * Turns backslash escapes of three characters into the character they name, for example 50\25
     * becomes 50% and a\2ab becomes a*b.
     */
    private static String unescape(String inString) {
        char ca[] = inString.toCharArray();
        int index = inString.length();
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < index; i++) {
            char c = ca[i];
            // A backslash followed by a pair not listed below appends nothing, so the whole
            // three-character sequence is dropped.
            if (ca[i] == '\\') {            // detected escape
                if (ca[i+1] == '2' && ca[i+2] == '4') {     // sequence \24 ?
                    sb.append('$'); // then append '$'
                } else if (ca[i+1] == '2' && ca[i+2] == 'a') {// sequence \2a?
                    sb.append('*'); // then append '*'
                } else if (ca[i+1] == '2' && ca[i+2] == '2') {// sequence \22?
                    sb.append('"'); // then append '"'
                } else if (ca[i+1] == '7' && ca[i+2] == 'c') {// sequence \7c?
                    sb.append('|'); // then append '|'
                } else if (ca[i+1] == '2' && ca[i+2] == '5') {// sequence \25?
                    sb.append('%'); // then append '%'
                } else if (ca[i+1] == '5' && ca[i+2] == 'e') {// sequence \5e?
                    sb.append('^'); // then append '^'
                } else if (ca[i+1] == '5' && ca[i+2] == 'c') {// sequence \5c?
                    sb.append('\\');// then append '\'
                } else if (ca[i+1] == '2' && ca[i+2] == '8') {// sequence \28?
                    sb.append('('); // then append '('
                } else if (ca[i+1] == '2' && ca[i+2] == '9') {// sequence \29?
                    sb.append(')'); // then append ')'
                }

                // Together with the loop increment this moves past the backslash and both
                // following characters.
                i += 2;     // skip over escape sequence
            } else {
                sb.append(ca[i]);
            }
        }
        return sb.toString();
    }


    /**
     * Computes the psRoot value for a user: resolvePabData fills args with the PAB host and port,
     * which select an address book host:port from property host.port.abhostport, or serve as that
     * value when it is absent. The result is the store's default pattern with the host inserted
     * and %U and %D replaced.
     */
    private synchronized static String getPsRootVal (HashMap args) {
        if (!initCpsf() || !resolvePabData(args)) {
            Logging.error(Logging.PSTORE,
            "MigratePab.getPsRootVal: cant initialize cps or not able to resolv pab data");
            return null;
        }
        String udn = (String) args.get("udn");
        String uid = (String) args.get("uid");
        String domain = (String) args.get("domain");
        // The property key joins host and port with a dot, for example pab.ex.389.abhostport.
        String pab = ((String) args.get("pabHost")) + "." + ((Integer) args.get("pabPort")).toString();

        String absHostPort = _property.getStringProperty(pab + ".abhostport", null);
        if (absHostPort == null) {
             absHostPort = ((String) args.get("pabHost")) + ":" + ((Integer) args.get("pabPort")).toString();
        }
        Logging.trace(Logging.PSTORE,
            "hostport of abs set for "+pab+ " is:"+absHostPort);

        // The pattern comes from the database handler for the user's domain.
        String pattern = _cpsFactory.getDBHandler (domain).getDefaultPsRootPattern();
        // throws if the pattern lacks the expected '/', '=' and ',' layout
        pattern.substring(pattern.lastIndexOf('/'),
                                        pattern.indexOf('='));
        pattern.substring(pattern.lastIndexOf(','),
                                        pattern.length());
        pattern = pattern.replaceAll("///","//"+absHostPort +"/");
        pattern = pattern.replaceAll("%U", uid);
        pattern = pattern.replaceAll("%D", domain);
        return pattern;
    }

    /**
     * Adds psRoot to the user entry before the user is queued. An existing value counts as
     * success; any other LDAP error or exception returns false, and startMigration then unlocks
     * the user without queuing.
     */
    static boolean setPsRoot (HashMap args) {
        String udn = null;
        String psRootVal = null;
        boolean psRootSet = true;
        LDAPConnection conn = null;

        try {
            if (!initUgLdap()) {
                Logging.error(Logging.PSTORE, "MigratePab.startMigration: Cannot initialize UG LDAP.");
                return false;
            }

            udn = (String) args.get("udn");
            psRootVal = getPsRootVal (args);

            if (psRootVal == null) {
                Logging.error(Logging.PSTORE,"MigratePab.setPsRoot: nota ble to compute psroot val");
                return false;
            }


            String userDn = udn;
            Logging.trace(Logging.PSTORE,"Setting psroot to:"
                        +udn+ " with psRoot value as:"+psRootVal);
            try {
                conn = getConnection (_userLdapConnPool);
                LDAPAttribute attr = new LDAPAttribute(PSROOT, psRootVal);
                LDAPModification  mod = new LDAPModification
                    (LDAPModification.ADD, attr );
                conn.modify(userDn, mod);
            } catch (LDAPException le) {
                Logging.error(Logging.PSTORE,"user DN = "+udn+":"+"LDAPException while setting value of psRoot as "+psRootVal+":"+ le.getMessage()+":"+le.getLDAPResultCode());
                // Only an already present value is accepted; every other result code marks the
                // step as failed.
                if (le.getLDAPResultCode() != LDAPException.ATTRIBUTE_OR_VALUE_EXISTS) {
                    psRootSet = false;
                }
            }
        } catch (Exception e) {
            Logging.error(Logging.PSTORE,"user DN = "+udn+":"+"Exception while setting value of psRoot as "+psRootVal+":"+ e.getMessage());
            psRootSet = false;
        }

        // The connection is returned only if one was obtained.
        if (conn != null ) {
            _userLdapConnPool.close(conn);
        }
        if (psRootSet) Logging.trace(Logging.PSTORE, "Setting psroot to "+ udn+" is successful");
        return psRootSet;
    }

    /**
     * Queues one user for migration unless the DN is already locked. The lock is taken before
     * setPsRoot so a concurrent call for the same DN returns early; a setPsRoot failure releases
     * it.
     */
    public static void startMigration (String uid, String domain, String dn) {
        if (inProgress(dn)) return;
        Logging.trace(Logging.PSTORE,
        "NEW Request to Migrate: uid="+uid+",domain="+domain+",dn="+dn);

        HashMap args = new HashMap();
        args.put("uid", uid);
        args.put("domain", domain);
        args.put("udn", dn);
        Logging.trace(Logging.PSTORE, "USER LOCKED:"+dn);
        // The DN stays locked until a worker finishes or fails the job.
        _progress.put (dn, "");
        // setPsRoot also fills args with the PAB data the worker will need.
        if (!setPsRoot(args)) {
            cleanUp (dn);
            return;
        }
        // Appended under the queue lock that getRequest and putBackReqInQ also use.
        synchronized(_jobQue) {
            _jobQue.add(args);
        }
    }

    /**
     * Appends the request to the end of the queue, so other users are served before it is retried;
     * the user's lock is kept.
     */
    public static void putBackReqInQ (HashMap args) {
            synchronized(_jobQue) {
                _jobQue.add(args);
                Logging.trace(Logging.PSTORE, "FAILOVER FOR:"
                + (String) args.get("uid") +" number of pending jobs:"+_jobQue.size());
            }
    }

    /**
     * Batch run: args are the migrate.properties path, the config directory and the domain base
     * DN. Queues every mail user under the base DN that lacks the migration marker, then waits for
     * the workers to finish before destroying the pools.
     */
    public static void main(String args[]) {

        String domain = null;
        String uid = null;
        String userDn = null;
        String propFileName = null;
        String domBaseDN = null;
        String uidAttr = null;

        if (args.length < 3) {
            System.out.println(
            "usage is java MigratePab <obsolute filename of migrate.properties> <obsolute path of ABS config directory>  <inetbasedomaindn>");
            return;
        }
        propFileName = args[0];
        domBaseDN = args[2];

        Logging.trace(Logging.PSTORE,
        "Started Batch Migration from PAB To ABS");

        // This also starts the worker threads, which begin serving jobs as soon as they are queued
        // below.
        if (!initGlobals(new File(propFileName), new File(args[1]))) {
            destroyMigration();
            return;
        }
        LDAPSearchResults ldapSR;
        LDAPEntry entry = null;
        LDAPConnection conn = getConnection (_userLdapConnPool);
        PropertyReader mp = null;
     try {
        mp = new PropertyReader(new File(args[1]+File.separator+UWCAUTHCONFIG));
     } catch (IOException ie){
        Logging.error(Logging.PSTORE,
        "not able to read uwcauth.properties file from:"
        +args[1]+File.separator+UWCAUTHCONFIG);
        destroyMigration();
        return;
     }

        // The uid attribute is the text before the last '=' of the default filter, so cn=x gives
        // cn; with no filter set, uid is used.
        String uidStr = mp.getStringProperty("ldapusersession.defaultugfilter", null);
        if (uidStr == null) uidAttr = "uid";
        else uidAttr = uidStr.substring(0, uidStr.lastIndexOf('='));
        String[] attrs = new String[1];
        attrs[0] = uidAttr;
        try {

            // Skips users whose entry already carries the marker written by updateUserEntry.
            String filter = "(&(objectclass=inetmailuser)(!(nswmextendeduserprefs=mepabmigration=1)))";
            ldapSR = conn.search(domBaseDN, LDAPConnection.SCOPE_SUB,
                filter, attrs, false);

            attrs[0] = "o";
            // The domain is the first o value of the base entry and is used for every user found;
            // it stays null when the base entry is not returned.
            LDAPSearchResults domSR = conn.search(domBaseDN,
	    	LDAPConnection.SCOPE_BASE, null, attrs, false);
            if(domSR.hasMoreElements()){
                domain = domSR.next().
                getAttribute("o").getStringValueArray()[0];
            }

        } catch (LDAPException le) {
            Logging.error(Logging.PSTORE,
            "LDAPException while finding the domain value of user:"+
                le.getMessage()+":"+le.getLDAPResultCode());
            destroyMigration();
            return;
        }

        Logging.trace(Logging.PSTORE,
            "number users undergoing migration:"+ldapSR.getCount());
        // With no users to migrate there is nothing to wait for, so everything is released at
        // once.
        if (ldapSR.getCount() == 0) {
            Logging.trace(Logging.PSTORE,"CLOSING CONN");
            _userLdapConnPool.close(conn);
            destroyMigration();
            return;
        }

        while (ldapSR.hasMoreElements()) {
            try {
                try {
                    entry = ldapSR.next();
                } catch (LDAPException sr) {
                    Logging.error(Logging.PSTORE,
                        "LDAPException while retrieving user entries:"+
                        sr.getLDAPResultCode()+":"+sr.getMessage());
                    continue;
                }
                userDn = entry.getDN();
                // Entries without the uid attribute are printed to standard output and skipped.
                LDAPAttribute la = entry.getAttribute(uidAttr);
                if (la == null) {
                    System.out.println(entry.toString());
                    continue;
                }
                uid = la.getStringValueArray()[0];
                // Queued one at a time; setPsRoot runs here in the main thread before each user is
                // queued.
                startMigration(uid, domain, entry.getDN());
            } catch (Exception se) {
                Logging.error(Logging.PSTORE,
                "Got following exception: "+se.getMessage()+
                "while migrating user: "+uid);
            } 
        }
        // obj is local and nothing notifies it, so this just rechecks the queue every 50 seconds.
        // Workers unlock each user when done, so an empty queue with no locked user means every
        // request has finished.
        int qsz = 0;
        Integer obj = new Integer("1");
        // wait until the worker threads have drained the job queue and finished every request
        while (true) {
            if ( (qsz = getQsize()) == 0 && _progress.isEmpty() ) break;
            synchronized(obj) {
                try {
                    obj.wait(50000);
                } catch (InterruptedException ie) {

                }
            }
         }
        // Reached only after the queue is empty and every user has been unlocked.
        destroyMigration();
    }

    private static String getQ() {
         synchronized(_jobQue) {
         return _jobQue.toString();
         }
    }

    /**
     * Reads the size under the queue lock so it matches what getRequest sees.
     */
    private static int getQsize() {
        int size = 0;

        synchronized(_jobQue) {
        size = _jobQue.size();
        }
        return size;
    }


}
