/*
 * Keeps one plugin factory configured from prefixed keys and creates database plugins lazily,
 * caching them for reuse. The constructor only checks the settings and loads the factory, so no
 * connection opens until getDBPlugin is called. A null PS root gives one shared default plugin.
 * Any other root is turned into a database key by the factory, and each key gets one plugin kept
 * in the map, so roots that share a key share a plugin. Creation and lookup run under this
 * object's lock.
 */
package com.meltatra.iabs.coresrv;

import com.meltatra.iabs.dbinterface.DBPlugin;
import com.meltatra.iabs.dbinterface.DBPluginFactory;
import com.meltatra.iabs.dbinterface.PS_DBPlugin;
import com.meltatra.iabs.dbinterface.piDbException;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.ui.Logging;

import java.io.File;
import java.util.HashMap;

public class DBPluginMap {
    public static final String CONFIG_DB_CLASS = "class";
    public static final String CONFIG_DB_URLMATCH = "urlmatch";
    public static final String CONFIG_DB_CONFIGPATH = "configpath";
    public static final String CONFIG_DB_WILDCARDSEARCH = "wildcardsearch";
    public static final String CONFIG_DB_RANDOMPAGING = "randompaging";
    public static final String CONFIG_DB_CORPORATE_DIR = "corporatedir";

    private String _urlMatch = null;
    private File _configPath = null;
    /**
     * Created once in the constructor and used for every connection, key lookup and default-root
     * query.
     */
    private DBPluginFactory _dbFactory = null;
    private String _defaultPsRoot = null;
    /**
     * Maps factory database keys to DBPlugin instances and is accessed only under
     * synchronized(this). It is a raw HashMap, so values are cast when read.
     */
    private HashMap _dbPluginMap = null;
    /**
     * Built on the first request with a null root and returned for every later one.
     */
    private DBPlugin _defaultDbPlugin = null;
    private int _minWildcardSearch = 0;
    private boolean _randomPaging = true;
    private boolean _corporatedir = false;

    private String _className = null;

    public DBPluginMap(PropertyReader cfg, String prefix) throws
	PStoreException, piDbException {

	_urlMatch = 
	    cfg.getLowerCaseStringProperty(prefix + CONFIG_DB_URLMATCH, "");
	if (_urlMatch.length() <= 0)
	    throw new PStoreException(
		    PStoreException.CANT_OPEN_PS, 
		    "DBPluginMap: couldn't get urlMatch name for " + prefix);

	// Its absolute path is passed to the factory on each call, not only at construction.
	_configPath = cfg.getFileProperty(prefix + CONFIG_DB_CONFIGPATH, "");
	if (_configPath == null)
	    throw new PStoreException(
		    PStoreException.CANT_OPEN_PS, 
		    "DBPluginMap: couldn't get configpath for " + prefix);

	_className = cfg.getStringProperty(prefix + CONFIG_DB_CLASS, "");
	if (_className.length() <= 0)
	    throw new PStoreException(
		    PStoreException.CANT_OPEN_PS, 
		    "DBPluginMap: couldn't get class name for " + prefix);

	try {
	    _dbFactory = (DBPluginFactory) 
		(Class.forName(_className).newInstance());
	} catch (Exception e) {
	    throw new PStoreException(
		    PStoreException.CANT_OPEN_PS, 
		    "DBPluginMap: couldn't load" + _className + " : " +
		    e.getMessage());
	}
	_minWildcardSearch = 
	    cfg.getIntProperty(prefix + CONFIG_DB_WILDCARDSEARCH, 0);

	_randomPaging = 
	    cfg.getBooleanProperty(prefix + CONFIG_DB_RANDOMPAGING, "true");

	_corporatedir = 
	    cfg.getBooleanProperty(prefix + CONFIG_DB_CORPORATE_DIR, "fasle");

	// Starts empty and gains entries only through getDBPlugin with a non-null root.
	_dbPluginMap = new HashMap();
    }

    public String getURLMatch() { return _urlMatch; }

    /**
     * Both no-argument getters pass a null root, which selects the default plugin.
     */
    public PS_DBPlugin getPSDBPlugin() throws PStoreException {
	Logging.trace(Logging.PSTORE,
		"Entered DBPluginMap.getPSDBPlugin");
	return (PS_DBPlugin) getDBPlugin(null);
    }

    public DBPlugin getDBPlugin() throws PStoreException {
	Logging.trace(Logging.PSTORE,
		"Entered DBPluginMap.getDBPlugin");
	return getDBPlugin(null);
    }

    public PS_DBPlugin getPSDBPlugin(String PSroot) 
	throws PStoreException {

	Logging.trace(Logging.PSTORE,
		"Entered DBPluginMap.getPSDBPlugin(" + PSroot + ")");
	return (PS_DBPlugin) getDBPlugin(PSroot);
    }
    
    public DBPlugin getDBPlugin(String PSroot) 
	throws PStoreException {

	Logging.trace(Logging.PSTORE,
		"Entered DBPluginMap.getDBPlugin(" + PSroot + ")");
	if (PSroot == null) {
	    // The check and the creation share one lock, so concurrent callers get the same default
	    // instance. If initConnection throws or returns null, the next call tries again.
	    synchronized(this) {
		if (null != _defaultDbPlugin)
		    return _defaultDbPlugin;

		try {
		    Logging.trace(Logging.PSTORE,
			    "Constructing default DBPlugin through Factory");
		    _defaultDbPlugin = _dbFactory.initConnection(
			    _configPath.getAbsolutePath(), 0);
		} catch (Exception e){
		    throw new PStoreException(
			    PStoreException.CANT_OPEN_PS, 
			    "DBPluginMap.getDBPlugin: Exception while creating default DbPlugin for "
			    + _className + " " + e.getMessage());
		}

		if (_defaultDbPlugin == null)
		    throw new PStoreException(
			    PStoreException.CANT_OPEN_PS, 
			    "DBPluginMap.getDBPlugin : Couldn't get default dbPlugin. Factory: "
			    + _className);

		return _defaultDbPlugin;
	    }
	}

	String dbKey = null;
	try {
	    // The key lookup runs outside the lock, so slow factory work here does not block other
	    // callers. Only the map access and plugin creation are serialized.
	    dbKey = _dbFactory.getDbKeyFromPSRoot(
                         _configPath.getAbsolutePath(), 
                         PSroot);
	} catch (Exception e) {
	    throw new PStoreException(
		    PStoreException.CANT_OPEN_PS, 
		    "Exception while reading dbKey for psRoot = " + PSroot + ", "
		    + e.getMessage());
	}

	Logging.trace(Logging.PSTORE,
		"DBPluginMap.getDBPlugin: DBKey = " + dbKey);

	DBPlugin retPlugin = null;

        synchronized(this) {
	    // Example: if roots "/a" and "/b" both map to key "k1", the first call creates and stores
	    // the plugin. The second call returns that same object from here.
	    if (_dbPluginMap.containsKey(dbKey)) {
		Logging.trace(Logging.PSTORE,
			"DBPluginMap.getDBPlugin: Found DbPlugin already exisitng in table");
		return (DBPlugin) _dbPluginMap.get(dbKey);
	    }

	    try {
		Logging.trace(Logging.PSTORE,
			"DBPluginMap.getDBPlugin: DBPlugin not in table, need to construct through Factory");
		// The three-argument form builds a plugin for this particular key, unlike the default
		// path, which passes no key.
		retPlugin = _dbFactory.initConnection(
			    _configPath.getAbsolutePath(), 0, dbKey);
	    } catch (Exception e) {
		throw new PStoreException(
			PStoreException.CANT_OPEN_PS, 
			"DBPluginMap.getDBPlugin: DBPluginMap: InitConnection for " +
			_className + " : " + e.getMessage());
	    }

	    // This throws before put, so the map never holds a null plugin.
	    if (retPlugin == null)
		throw new PStoreException(
			PStoreException.CANT_OPEN_PS, 
			"DBPluginMap.getDBPlugin: DBPluginMap: couldn't get dbPlugin");

	    // The plugin is stored while the lock is still held, so the next caller for this key finds
	    // it instead of building another.
	    _dbPluginMap.put(dbKey, retPlugin);
	}
	return retPlugin;
    }

    public int getMinWildcardSearch() { return _minWildcardSearch; }

    public boolean allowsRandomPaging() { return _randomPaging; }

    public boolean isCorporateDir() { return _corporatedir; }

    /**
     * The first non-null result is cached and returned for all later calls, whatever PSroot they
     * pass. A null result is not cached, so the factory is asked again.
     */
    public String getDefaultPsRoot(String PSroot) throws piDbException {
	if (null != _defaultPsRoot)
	    return _defaultPsRoot;
	_defaultPsRoot = _dbFactory.getDefaultPsRoot(_configPath.getAbsolutePath(),
		PSroot);
	return _defaultPsRoot;
    }
}
