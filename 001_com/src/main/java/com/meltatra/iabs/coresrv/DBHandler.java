/*
 * Reads store settings from a properties file in a given directory and builds a table that maps
 * URL prefixes to DBPluginMap entries. The constructor reads each setting with a default. It
 * creates one mapping per configured plugin and skips any that fail to load or repeat an existing
 * URL match. Lookups pick the longest table key that prefixes the lowercased URL and then ask that
 * mapping for a plugin. The same lookup serves the default psRoot: the session's values are first
 * substituted into the psRoot pattern. A locale-specific default store document is loaded through
 * an XML cache.
 */
package com.meltatra.iabs.coresrv;

import com.meltatra.iabs.dbinterface.DBPlugin;
import com.meltatra.iabs.dbinterface.PS_DBPlugin;
import com.meltatra.iabs.dbinterface.piDbException;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.importexport.ImportExport;
import com.meltatra.xslui.auth.UserSession;
import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.tools.StringUtils;
import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.ui.XSLXMLCache;
import com.meltatra.xslui.xslutil.XMLProcessingException;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Document;

/******************************************************************************
 * Handles DB plugin instantiation and lookup for each store.
 *
 * CONFIG FILE format:
 * each line is of the format: <name>=<value>
 *    CONFIG_FILENAME has 1 or more lines with this prefix:
 *	db.<dbTableName>.<dbPluginKey>
 *      each dbTableName needs a "class" key to be loaded as a plugin
 ******************************************************************************/

public class DBHandler
{
    //////////////////////////////////////////////////////////////////////////
    // PUBLIC Const's
    public static final String CONFIG_FILENAME="personalstore.properties";
    /**
     * Prepended to each CONFIG_DB_ name below when reading properties, so the psRoot attribute
     * setting is read from the key "db.psrootattribute".
     */
    public static final String CONFIG_DB_PREFIX="db.";
    public static final String CONFIG_DB_PSROOT="psrootattribute";
    public static final String CONFIG_DB_PSROOTPATTERN="defaultpsrootpattern";
    public static final String CONFIG_DB_USEPSROOT="useUserPsRoot";
    public static final String CONFIG_DB_PSURLPREFIX="psurlprefix";
    public static final String CONFIG_DB_DEFAULTPSPATH="defaultpspath";
    /**
     * getDefaultPS combines these two names: the dictionary file is "dictionary-" + locale +
     * ".xml", for example dictionary-en.xml next to defaultps.xml.
     */
    public static final String DEFAULT_PSTORE_FILENAME="defaultps.xml";
    public static final String DEFAULT_PSTORE_DIC_PREFIX="dictionary-";
    public static final String CONFIG_DB_MAXPAGEDSEARCH="maxpagedsearch";


    /**
     * DB config table itself 
     **/
    private Hashtable _dbTable = null;

    /**
     * psRoot entry name
     **/
    private String _psRoot = null;
    /**
     * May hold %U, %D and %O placeholders; null or empty makes getDefaultPsRootPattern(us) and
     * getDefaultPsRoot return null.
     */
    private String _psRootPattern = null;
    private String _psURLPrefix = null;

    /**
     * Values for caching
     **/
    private XSLXMLCache _defaultPSXMLCache = null;
    /**
     * Absolute directory path resolved once in the constructor; getDefaultPS checks that it exists
     * on every call.
     */
    private String _defaultPSPath = null;

    /*
     * Maximum number of entries retrieved in a paged search
     */
    private int _maxPagedSearch = 10;

    /*
     * cache policy information
     */
    private String _entryCache = "1"; /* Default */
    
    /* 
     * quota information
     */
    private int _quotaLimit = -1; /* Default */
    
    /**
     * Read from store.quotawarn (default 100) and only handed out through getQuotaWarnLimit.
     */
    private int _quotaWarnLimit = 100; /* Default; when to start warning */

    private boolean _useUserPsRoot = false; /* Default */

    /***************************************************************************
    * Constructor.  
    * Performs important initialization, mainly setup of _dbTable.
    **************************************************************************/
    public DBHandler(File configDirHandle) throws PStoreException {
	PropertyReader configProperties=null;
	Enumeration keyProperties;

	// An unreadable configuration file is fatal: it is rethrown as CANT_OPEN_PS with the directory
	// path, so no handler is built without its configuration.
	try {
	    configProperties = new PropertyReader(configDirHandle, CONFIG_FILENAME);
	} catch (IOException ex) {
	    throw new PStoreException(PStoreException.CANT_OPEN_PS,
				       "DBHandler: couldn't open configuration file at "
				       + configDirHandle.toString()
				       + " : " + ex.getMessage());
	}

	/* setup the hashtable for internal use */
	_dbTable = new Hashtable();

	/* load the key private values for info */
	_psRoot = configProperties.getStringProperty(CONFIG_DB_PREFIX+CONFIG_DB_PSROOT, "psRoot");
	// Each setting falls back to the second argument when the key is absent, so a file with no db.
	// settings still yields psRoot, "ps" and "defaultps".
	_useUserPsRoot = configProperties.getBooleanProperty(CONFIG_DB_PREFIX+CONFIG_DB_USEPSROOT, "false");
	_psRootPattern =  configProperties.getStringProperty(CONFIG_DB_PREFIX+CONFIG_DB_PSROOTPATTERN, "");
	_psURLPrefix =  configProperties.getStringProperty(CONFIG_DB_PREFIX+CONFIG_DB_PSURLPREFIX, "ps");
	_defaultPSPath = configProperties.getFileProperty(CONFIG_DB_PREFIX+CONFIG_DB_DEFAULTPSPATH, "defaultps").getAbsolutePath();
	_defaultPSXMLCache = new XSLXMLCache(true, Logging.getLogHandler());

	_maxPagedSearch = configProperties.getIntProperty(CONFIG_DB_PREFIX+CONFIG_DB_MAXPAGEDSEARCH, 10);
	// These three settings are read from store.* keys, not from the db. prefix used above.
	_entryCache = configProperties.getStringProperty("store.cache.entrycount", "1");
	_quotaLimit = configProperties.getIntProperty("store.entries.limit", -1);
	_quotaWarnLimit = configProperties.getIntProperty("store.quotawarn", 100);

	/* parse through the entire file for DB config info */
	keyProperties = configProperties.getKeyProperty(CONFIG_DB_PREFIX, ".class");
	while (keyProperties.hasMoreElements()) {
	    String key = (String) keyProperties.nextElement();
	    Logging.trace(Logging.PSTORE,"Creating DBPluginMap for key:" + key);
	    DBPluginMap mapEntry = null;
	    // A plugin that fails to build is logged and skipped, so one bad entry leaves the
	    // remaining plugins loaded.
	    try {
		mapEntry = new DBPluginMap(configProperties, CONFIG_DB_PREFIX + key + ".");
	    }
	    catch (PStoreException yage) { 
		Logging.error(Logging.XSLT, "DBHandler:failed to load db plugin (config prefix = "+CONFIG_DB_PREFIX+key+".) : " + yage.getMessage());
		continue;
	    }
	    catch (piDbException yage) { 
		Logging.error(Logging.XSLT, "DBHandler:failed to load db plugin (config prefix = "+CONFIG_DB_PREFIX+key+".) : " + yage.getMessage());
		continue;
	    }
	    
	    // Table keys are unique: whichever entry is processed first keeps a given urlMatch, and
	    // later entries with the same match are logged and dropped.
	    if (_dbTable.get(mapEntry.getURLMatch()) != null) {
		Logging.error(Logging.PSTORE, "DBHandler: duplicate urlMatch (ignoring): " +
			   mapEntry.getURLMatch());
		continue;
	    }
	    else { /* match really has no entry */
		_dbTable.put(mapEntry.getURLMatch(), mapEntry); /* record mapping */
	    }
	}
    } /* constructor method */

    /***************************************************************************
    * Returns the DBPlugin class to use for a specific URL request
    **************************************************************************/
    public DBPlugin getDBFromURL(String url) throws PStoreException {
	// Returns null rather than throwing when no table key prefixes the URL; callers must check for
	// it.
	DBPluginMap urlMap = getDBPluginMapFromURL(url);
	if (urlMap==null) {
	    Logging.trace(Logging.PSTORE,"dbPluginMap null");
	    return null;
	}
	Logging.trace(Logging.PSTORE,"dbPluginMap NOT null");
	return(urlMap.getDBPlugin(url));
    }

    /**
     * Only the message of the original IOException is carried into the new one.
     */
    public ImportExport getImportExportObj(File psRootFile) throws IOException {
	try {
	    return ImportExport.getInstance(psRootFile, Logging.getLogHandler());
	} catch (IOException ex) {
	    throw new IOException(ex.getMessage());
	}
    } /* getImportExportObj method */

    /***************************************************************************
    * Returns the PS_DBPlugin class to use for a specific URL request
    **************************************************************************/
    public PS_DBPlugin getPSDBFromURL(String url) throws PStoreException {
	PS_DBPlugin returnVal = null;
	// Same lookup as getDBFromURL; an unmatched URL yields null.
	DBPluginMap urlMap = getDBPluginMapFromURL(url);
	if (urlMap!=null) {
	    returnVal = (urlMap.getPSDBPlugin(url));
	}
	return returnVal;
    }

    /***************************************************************************
    * Returns the name of the user's psroot attribute.
    **************************************************************************/
    public String getPsRootAttributeName() {
	return(_psRoot);
    }

    /***************************************************************************
    * Returns the default psRoot pattern with %U, %D and %O replaced
    * by the user id, domain and organization of the session
    **************************************************************************/
    public String getDefaultPsRootPattern(UserSession us) {
	// A null or empty pattern returns null, which makes getDefaultPsRoot give up before any table
	// lookup.
	if ((_psRootPattern != null) && (_psRootPattern.length() > 0)) {

	    String domain = us.getDomain();
	    String returnVal = _psRootPattern;

	    // %U is always substituted. %D and %O are substituted only when the configured pattern
	    // contains them, and that check is made on the unexpanded pattern.
	    returnVal = StringUtils.replaceSubstring(returnVal, "%U", us.getUserId());

	    if (_psRootPattern.indexOf("%D")!=-1)             {
		    returnVal = StringUtils.replaceSubstring(returnVal, "%D", domain);
       }
 
	   //Look for %O replacement
           if (_psRootPattern.indexOf("%O") != -1) {
		String organization = null;
                // The organization is the domain up to its last dot: "sales.example.com" gives
                // "sales.example", "example" (no dot) stays "example", and ".com" (dot at index 0)
                // stays ".com".
                int index = domain.lastIndexOf(".");
		if ((index != -1) && (index != 0)) {
			organization = domain.substring(0, index); 
		}
		else { organization = domain; }

		returnVal = StringUtils.replaceSubstring(returnVal, "%O", organization);
	   }
	return(returnVal);
	}
	else return(null);
    }

    /***************************************************************************
    * Sets the default psRoot pattern
    **************************************************************************/
    public void setDefaultPsRootPattern(String newVal) {
	_psRootPattern=newVal;
    }
    
    public String getDefaultPsRootPattern() {
	    return(_psRootPattern);
    }

    /***************************************************************************
    * Returns the prefix to use for the psRoot entry.
    **************************************************************************/
    public String getPsURLPrefix() {
	return(_psURLPrefix);
    }

    /***************************************************************************
    * Returns the default PS document for the session's locale
    **************************************************************************/
    public Document getDefaultPS(UserSession us) {
	String domain = us.getDomain();
	String locale = us.getPreferredLanguage();

	// A missing or empty preferred language falls back to "en", so the dictionary file read is
	// dictionary-en.xml.
	if ((locale==null) || (locale.length()<=0))
	    locale="en";
	
	File myFile = new File(_defaultPSPath);
	// When the default directory is absent, this returns null without touching the cache.
	if (!myFile.exists())
	    return(null);

	String[] fileName = new String[1];
	// The cache takes an array of search directories; the only one given here is the default path
	// with a trailing slash.
	fileName[0] = _defaultPSPath+"/";

	Document returnVal=null;
	try {
		returnVal = _defaultPSXMLCache.getXMLTemplateDocument(DEFAULT_PSTORE_FILENAME,
                                                                  DEFAULT_PSTORE_DIC_PREFIX+locale+".xml", 
						                  fileName);
	} catch (XMLProcessingException ex) {
	    // Parse failures are only logged, so callers receive null just as they do for a missing
	    // directory.
	    Logging.error(Logging.XSLT, "DBHandler:getDefaultPS cant get " + DEFAULT_PSTORE_FILENAME + " in " + fileName[0] + " : " + ex.getMessage());
	}
	return(returnVal);
    }

    /***************************************************************************
    * Find the URLMatchEntry that best matches the name given
    **************************************************************************/
    public DBPluginMap getDBPluginMapFromURL(String urlBase) {
	Enumeration matchNames;
	String urlKey;

	Logging.trace(Logging.PSTORE,"Entered DBHandler.getDBPluginMapFromURL("+urlBase+")");
	matchNames=_dbTable.keys();
	String bestUrlKey = null;
	while (matchNames.hasMoreElements()) {
	    urlKey = (String) matchNames.nextElement();
	    Logging.trace(Logging.PSTORE,"Evaluating "+urlKey+" if matches with "+urlBase);
	    
	    if (urlBase.toLowerCase().startsWith(urlKey)) {
		// Two different keys of equal length cannot both prefix the same URL, so the strict
		// comparison never has to break a tie.
		if ((bestUrlKey==null) || (urlKey.length()>bestUrlKey.length())) {
		    bestUrlKey=urlKey;
		}
	    }
	}
	if (bestUrlKey==null) {
	    Logging.error(Logging.PSTORE,"DBHandler.getDBPluginMapFromURL: no match for:"+urlBase);
	    return(null);
	}
	else {
	    Logging.trace(Logging.PSTORE,"Match found: "+bestUrlKey);
	    return((DBPluginMap) _dbTable.get(bestUrlKey));
	}
    }

    public int getMaxPagedSearch() {
	    return(_maxPagedSearch);
    }
    
    /**
     * Overrides the store.entries.limit value (default -1) that getEntriesLimit returns.
     */
    public void setMaxEntries(int max) {
            _quotaLimit = max;
    }
    
    public int getQuotaWarnLimit() {
            return(_quotaWarnLimit);
    }

    public String getEntryCachePolicy() {
	return(_entryCache);
    }

    public int getEntriesLimit() {
	    return(_quotaLimit);
    }
    
    public boolean useUserPsRoot() {
	    return(_useUserPsRoot);
    }
	
    public Hashtable getDBPluginMaps() {
	    // Returns the live table, not a copy, so a caller that changes it changes which mappings
	    // later lookups find.
	    return _dbTable;
    }

    public String getDefaultPsRoot(UserSession us) throws PStoreException {
	    Logging.trace(Logging.PSTORE,"Inside DBHandler.getDefaultPsRoot() method");
	    DBPluginMap urlMap=null;
	    // The expanded pattern itself is used as the lookup URL, so it must begin with one of the
	    // configured URL matches, or null is returned.
	    String defaultPsPattern = getDefaultPsRootPattern(us);
	    String defaultPsRoot = null;
	    if (defaultPsPattern != null)
		urlMap = getDBPluginMapFromURL(defaultPsPattern);
	    if(urlMap == null){
		  Logging.error(Logging.PSTORE,"DBPluginMap could not be found, hence default psRoot cannot be obtained ");
		  return null;
		  }
	     try{
		    Logging.trace(Logging.PSTORE, "Got DBPluginMap");
		    defaultPsRoot = urlMap.getDefaultPsRoot(defaultPsPattern);
	     }catch(piDbException ex){
		    // A piDbException becomes DEFAULT_PSROOT_ERROR, and the original exception's message
		    // is not carried over.
		    throw new PStoreException(PStoreException.DEFAULT_PSROOT_ERROR);
            }

	     return defaultPsRoot;

	}

	
} //DBHandler class
