package com.meltatra.iabs.ldapplug;

import com.meltatra.iabs.dbinterface.DBPlugin;
import com.meltatra.iabs.dbinterface.DBPluginFactory;
import com.meltatra.iabs.dbinterface.piDbException;
import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.ui.Logging;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

public
class iLDAP implements DBPluginFactory
{
    private static final String LDAPHOST = "ldaphost";
    private static final String LDAPPORT = "ldapport";
    private static final String LDAP_PREFIX = "ldap://";
    private static final String DEFAULT_KEY = "defaultserver";
    private static final String DEFAULT_LDAPHOST = "defaultserver.ldaphost";
    private static final String DEFAULT_LDAPPORT = "defaultserver.ldapport";
    private static final char COLON='\u003a';

    private static final String DBCONFIG_FILE = "db_config.properties";

    /**
     * Uses the defaultserver key, so the settings prefixed defaultserver. in the properties file
     * are the ones used.
     */
    public DBPlugin initConnection(
        String db_config_dir,
        int options
    ) throws piDbException {
        return initConnection(db_config_dir, options, DEFAULT_KEY);
    }

    public DBPlugin initConnection (
        String db_config_dir,
        int options,
        String dbKey
    ) throws piDbException {
        // The directory is only checked to exist as a directory here. Reading the configuration
        // inside it is left to iLdapDb.
        File dir = new File(db_config_dir);
        if ( ! dir.isDirectory() )
        {
            throw new piDbException(piDbException.BAD_CONFIG_DIRECTORY, db_config_dir) ;
        }
        DBPlugin db = new iLdapDb (dir, options, dbKey);
        return db ;
    }


  /**
     * @return dbKey If an engine matching the psRoot host and port is found, return its key,
     * otherwise the default key.
     * Throws an exception if the psRoot is malformed
     */
    public String getDbKeyFromPSRoot(String db_config_dir, String psRoot)
        throws piDbException
    {
        File db_config_file = new File(db_config_dir, DBCONFIG_FILE);
        PropertyReader config = null;
        String dbKeyMatch = DEFAULT_KEY;
        try
        {
            config = new PropertyReader (db_config_file);
        }
        catch (IOException io)
        {
            throw new piDbException (3,
                db_config_dir + DBCONFIG_FILE);
        }

        //Read the host:port details from the psRoot
        //Indexes of the first, second and last colon respectively
        int firstColon = 0, secondColon = 0, lastColon = 0;
        int thirdSlash = 0;
        //psRoot should match ldap://
        if (!(psRoot.startsWith(LDAP_PREFIX)))
        {
            //Invalid psRoot
            Logging.error(Logging.LDAP,"getDbKeyFromPSRoot(): psRoot DOES NOT start with "+LDAP_PREFIX);
            throw new piDbException (3,
                "The psRoot '" + psRoot + "' is malformed. It should be of the form ldap://<Host>:<port>/<DN>");
        }
        firstColon = psRoot.indexOf(COLON);
        secondColon = psRoot.indexOf(COLON, 7);
        // With no port in the root, no host comparison is done and the default key is returned,
        // even if some configured server has that host.
        if (secondColon <=0)
        {
            //Only one ':' in the psRoot meaning it has only the hostname
            return dbKeyMatch;
        }
        lastColon = psRoot.lastIndexOf(COLON);
        // A colon anywhere after the port, including inside the DN, makes the root rejected.
        if (secondColon != lastColon)
        {
            //More than two colons in psRoot, means invalid psRoot
            throw new piDbException (3,
                "The psRoot '" + psRoot + "' is malformed. It should be of the form ldap://<Host>:<port>/<DN>");
        }
        //Get the 3rd '/' from the psRoot
        thirdSlash = psRoot.indexOf('/',7);
        // This also catches a root with no slash after the port, because indexOf then gives -1.
        if (thirdSlash < lastColon)
        {
            Logging.error(Logging.LDAP,"The psRoot '"+psRoot+"' is malformed");
            throw new piDbException (3,
                "The psRoot '" + psRoot + "' is malformed. It should be of the form ldap://<Host>:<port>/<DN>");
        }
        //psRootHost -- 7 for "ldap://"
        //psRootPort -- +1 to skip the the ":"
        String psRootHost = psRoot.substring(firstColon + 3 , lastColon);
        String psRootPort = psRoot.substring(lastColon + 1 , thirdSlash);
        Logging.trace(Logging.LDAP, "Host & Port to match " + psRootHost + ":" + psRootPort);

        //Get the dbkeys with ldaphost suffix
        Enumeration keyPropertyBySuffix = config.getKeyPropertyBySuffix(LDAPHOST);
        String dbKey = null;

        while (keyPropertyBySuffix.hasMoreElements())
        {
            dbKey = (String)keyPropertyBySuffix.nextElement();
            //read host and port corresponding to this engine
            String host = config.getStringProperty(dbKey + "." + LDAPHOST, null);
            String port = config.getStringProperty(dbKey + "." + LDAPPORT, null);
            Logging.trace(Logging.LDAP, "Evaluating " + host + ":" + port);
            // Entries missing either property are skipped. Host and port both compare without
            // case, and the first match in enumeration order wins, with the default key kept if
            // nothing matches.
            if (null != host && null != port)
            {
                //Compare the hosts and ports
                if ((host.equalsIgnoreCase(psRootHost) && 
                     port.equalsIgnoreCase(psRootPort))) 
                {
                    dbKeyMatch = dbKey;
                    break;
                }
            }
        }

        Logging.trace(Logging.LDAP,"Returning dbKey ==" + dbKeyMatch);
        return dbKeyMatch;
    }

    public String getDefaultPsRoot(String db_config_dir, String psRootPattern)
        throws piDbException
    {
        Logging.trace(Logging.LDAP, "Inside DBHandler.getDefaultPsRoot() method");
        File db_config_file = new File(db_config_dir ,
                                       DBCONFIG_FILE);
        PropertyReader config = null;
        try
        {
            config = new PropertyReader (db_config_file);
        }
        catch (IOException ioe)
        {
            throw new piDbException (3,
                db_config_dir + "/" + DBCONFIG_FILE);
        }
        // Both defaultserver.ldaphost and defaultserver.ldapport must be present, or no root can
        // be built and error 3 is thrown.
        String defaultHost = config.getStringProperty(DEFAULT_LDAPHOST, null);
        String defaultPort = config.getStringProperty(DEFAULT_LDAPPORT, null);
        if (null != defaultHost && null != defaultPort)
        {
            //Build the psRoot with the links
            if (!(psRootPattern.startsWith(LDAP_PREFIX)))
            {
                Logging.error(Logging.LDAP,"psRoot pattern does NOT start with "+LDAP_PREFIX);
            throw new piDbException (44,
                "The psRoot pattern '" + psRootPattern + "' is malformed. It should start with "+LDAP_PREFIX);
            }
            String dn = psRootPattern.substring(7);
            StringBuffer sb = new StringBuffer( LDAP_PREFIX );
            sb.append (defaultHost);
            sb.append (COLON);
            sb.append (defaultPort);
            sb.append (dn);
            Logging.trace(Logging.LDAP, "DbPluginMap.getDefaultPsRoot(): returning default psRoot as " + sb);
            return sb.toString();
        }
        else
        {
            throw new piDbException (3,
                "Could not obtain default connection paraemters");
        }
    }

} //iLDAP
