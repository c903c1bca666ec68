/*
 * Builds one database plugin from configuration keys that share a prefix, and holds it with its
 * search and paging settings. The constructor reads the URL match, config path and factory class
 * name, and throws CANT_OPEN_PS if one of them is missing or empty. It then loads the factory by
 * reflection and opens the connection at once. The getters only return what the constructor
 * stored.
 */
package com.meltatra.iabs.coresrv;

import com.meltatra.iabs.dbinterface.DBPlugin;
import com.meltatra.iabs.dbinterface.DBPluginFactory;
import com.meltatra.iabs.dbinterface.PS_DBPlugin;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.xslui.tools.PropertyReader;

import java.io.File;

public class DBInstance {
    /**
     * These are key suffixes. Each is appended to the constructor's prefix, so with prefix "db1."
     * the keys read are "db1.class", "db1.urlmatch" and so on.
     */
    public static final String CONFIG_DB_CLASS = "class";
    public static final String CONFIG_DB_URLMATCH = "urlmatch";
    public static final String CONFIG_DB_CONFIGPATH = "configpath";
    public static final String CONFIG_DB_WILDCARDSEARCH = "wildcardsearch";
    public static final String CONFIG_DB_RANDOMPAGING = "randompaging";
    public static final String CONFIG_DB_CORPORATE_DIR = "corporatedir";

    private String _urlMatch = null;
    private DBPlugin _dbPlugin = null;
    private int _minWildcardSearch = 0;
    private boolean _randomPaging = true;
    private boolean _corporatedir = false;

    /**
     * The required settings are checked before the factory class is loaded. The optional settings
     * are read only after a working plugin exists.
     */
    public DBInstance(PropertyReader cfg, String prefix) throws
        PStoreException {

	_urlMatch = 
	    cfg.getLowerCaseStringProperty(prefix + CONFIG_DB_URLMATCH, "");
	// The default is an empty string, so a missing key fails here with length 0.
	if (_urlMatch.length() <= 0)
	    throw new PStoreException(
		    PStoreException.CANT_OPEN_PS, 
		    "DBInstance.LoadDB: couldn't get urlMatch name for " + prefix);

	File path = cfg.getFileProperty(prefix + CONFIG_DB_CONFIGPATH, "");
	if (path == null)
	    throw new PStoreException(
		    PStoreException.CANT_OPEN_PS, 
		    "DBHandler.LoadDB: couldn't get configpath for " + prefix);

	String dbclassname = cfg.getStringProperty(prefix + CONFIG_DB_CLASS, "");
	if (dbclassname.length() <= 0)
	    throw new PStoreException(
		    PStoreException.CANT_OPEN_PS, 
		    "DBHandler.LoadDB: couldn't get class name for " + prefix);

	DBPluginFactory dbFactory = null;
	try {
	    // The named class needs a no-argument constructor and must implement DBPluginFactory.
	    // Reflection errors and a failed cast are all caught and rethrown as CANT_OPEN_PS.
	    dbFactory = (DBPluginFactory) 
		(Class.forName(dbclassname).newInstance());
	} catch (Exception e) {
	    throw new PStoreException(
		    PStoreException.CANT_OPEN_PS, 
		    "DBHandler.LoadDB: couldn't load" + dbclassname + " : "
		    + e.getMessage());
	}

	try {
	    _dbPlugin = dbFactory.initConnection(path.getAbsolutePath(), 0);
	} catch (Exception e) {
	    throw new PStoreException(
		    PStoreException.CANT_OPEN_PS, 
		    "DBHandler.LoadDB: InitConnection for " + dbclassname + 
		    " : " + e.getMessage());
	}

	// A factory may return null instead of throwing, and both cases end in the same exception.
	if (_dbPlugin == null)
	    throw new PStoreException(
		    PStoreException.CANT_OPEN_PS, 
		    "DBHandler.LoadDB: couldn't get an instance for" + 
		    dbclassname);

	// If these keys are absent, the wildcard minimum is 0, random paging is on and the corporate
	// directory flag is off.
	_minWildcardSearch = 
	    cfg.getIntProperty(prefix + CONFIG_DB_WILDCARDSEARCH, 0);

	_randomPaging = 
	    cfg.getBooleanProperty(prefix + CONFIG_DB_RANDOMPAGING, "true");

	_corporatedir = 
	    cfg.getBooleanProperty(prefix + CONFIG_DB_CORPORATE_DIR, "false");
    }

    public String getURLMatch() { return _urlMatch; }

    /**
     * The cast throws ClassCastException if the factory built a plugin that does not implement
     * PS_DBPlugin.
     */
    public PS_DBPlugin getPSDBPlugin() {
	return (PS_DBPlugin) _dbPlugin;
    }

    public DBPlugin getDBPlugin() {
	return _dbPlugin;
    }

    public int getMinWildcardSearch() { return _minWildcardSearch; }

    public boolean allowsRandomPaging() { return _randomPaging; }

    public boolean isCorporateDir() { return _corporatedir; }
}
