package com.sun.uwc.common.util;

import com.sun.uwc.common.UWCException;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Holds the global and auth configuration, one UWCDomainCache per domain name, and a cache of
 * theme node paths. Domains and themes are loaded on first use and kept for the life of the
 * object. The maps are plain HashMaps with no locking.
 */
public class UWCConfigManager {


	public static final String CONFIG_IDENTITY_ENABLED = "uwcauth.identity.enabled";
	public static final String CONFIG_DEFAULTLOCALE = "defaultlocale";
	public static final String CONFIG_DEFAULTDOMAIN = "defaultdomain";
	public static final String LDAP_ATTRIBUTE_NAME_PREFERRED_LANGUAGE = "preferredLanguage";
	public static final String LDAP_ATTRIBUTE_NAME_PREFERRED_LOCALE = "preferredLocale";
 
	/**
	 * Maps a domain name to its UWCDomainCache. A domain counts as loaded exactly when it has an
	 * entry here.
	 */
	private HashMap domainmap = new HashMap();
	/**
	 * Maps a theme name to a preferences node path, e.g. "blue" to "skin/blue". The global default
	 * theme sits under the key "Default" with the path "skin/".
	 */
	private HashMap themecache = new HashMap();

	private String rootdirectory;

	private UWCPreferences uwcconfig;
	private UWCPreferences uwcauthconfig;
	private UWCPreferences prefs;

	//this stores the default resource bundle's properties for UWC
	private UWCPreferences defaultRB;

	private static final String SEP = File.separator;

	private static final Logger log = UWCLogger.getLogger("uwc");

	private String defaultLocale = null;
	private String defaultDomain = null;

	private UWCDomainManager domainManager = null;
	private boolean isISEnabled = false;

	private String CLASS_NAME = "UWCConfigManager";

	/**
	 * Every node is loaded through this system root and later fetched from it, so the cached paths
	 * only make sense against it.
	 */
	public UWCConfigManager() {

		prefs = UWCPreferences.getSystemRootInstance();

	}

	/**
	 *       loads configuration files into memory.
	 *
	 *@param   String rootdirectory  The root directory containing all the  configuration files.
	 **/
	public void init(String rootdirectory) throws UWCException {

		// Order matters. Paths are built from rootdirectory, and loadUWCAuthConfig sets
		// defaultDomain and defaultLocale, which the domain loads below read. The domain manager
		// needs both configs and must exist before any domain is cached, because
		// loadUWCDomainConfig queries it.
		this.rootdirectory = rootdirectory;

		//load the UWCConfig
		loadUWCConfig();

		//load UWCAuthConfig
		loadUWCAuthConfig();

		domainManager = new UWCDomainManager();
		domainManager.init(uwcconfig, uwcauthconfig);

		//So, that default domain's properties are set
		loadDefaultDomainProperties();
		// A missing default theme is only logged, and theme lookups that fall back to it then
		// return null.
		loadDefaultTheme();
	}




	/**
	 * Loads the given <code>domain</code> if needed, resolves the locale
	 * and loads the theme for the resolved locale if not loaded yet.
	 *
	 * @param domain  Domain
	 * @param preferredLocale  Preferred locale
	 * @param acceptLocale  Accept Language
	 * @return the resolved locale
	 * @throws UWCException if <code>domain</code> is null  or if there are any errors while loading.
	 *
	 **/
	public String load(String domain, String preferredLocale,
			String acceptLocale) throws UWCException {

		// Loads lazily in three steps: the domain cache, then the resolved locale's bundle (a side
		// effect of resolveLocale), then that locale's theme name.
		log.entering(CLASS_NAME, "load(" + domain + "," + preferredLocale + ","
				+ acceptLocale + ")");
		if (domain == null) {

			throw new UWCException("Domain is null");

		}

		//if domain is not loaded, load the domain

		if (!isDomainLoaded(domain)) {
			loadUWCDomainConfig(domain);
		}

		// Not null here, because loadUWCDomainConfig either stores an entry or throws.
		UWCDomainCache dcache = (UWCDomainCache) domainmap.get(domain);

		String resolvedLocale = dcache.resolveLocale(preferredLocale,
				acceptLocale);
		log.finest("Resolved locale is " + resolvedLocale);

		// A locale with no configured theme is not recorded as a miss, so it is looked up again on
		// every call.
		if (resolvedLocale != null && !dcache.isThemeLoaded(resolvedLocale)) {
			//load the theme file
			dcache.loadUWCTheme(resolvedLocale);
		}

		log.exiting(CLASS_NAME, "load()");

		return resolvedLocale; // validated locale

	}

	/**
	 * Just loads the domain properties files
	 * and locale and theme properties files has to be loaded using
	 * load method*/
	public void loadDomainConfig(String domain) throws UWCException {

		if (domain == null) {

			throw new UWCException("Domain is null");

		}

		//if domain is not loaded, load the domain

		if (!isDomainLoaded(domain)) {
			loadUWCDomainConfig(domain);
		}

	}

	/**
	 * Same as load but leaves themes alone. The bundle for the returned locale is still loaded by
	 * resolveLocale.
	 */
	public String loadResourceBundle(String domain, String preferredLocale,
			String acceptLocale) throws UWCException {

		if (domain == null) {

			throw new UWCException("Domain is null");

		}

		if (!isDomainLoaded(domain)) {

			loadUWCDomainConfig(domain);

		}

		UWCDomainCache dcache = (UWCDomainCache) domainmap.get(domain);

		if (dcache == null) {
			throw new UWCException("Unable to load domain");
		}

		String resolvedLocale = dcache.resolveLocale(preferredLocale,
				acceptLocale);

		log.finest("Locale Resolved is " + resolvedLocale);

		return resolvedLocale;

	}

	/**
	 * Loads the theme for the given locale of the domain, if not loaded yet.
	 *
	 *@param String domain
	 *@param String locale
	 *@throws UWCException if any error occurs*/

	public void loadTheme(String domain, String locale) throws UWCException {

		if (domain == null) {

			throw new UWCException("Domain is null");

		}

		//if domain is not loaded, load the domain

		if (!isDomainLoaded(domain)) {

			loadUWCDomainConfig(domain);

		}

		UWCDomainCache dcache = (UWCDomainCache) domainmap.get(domain);

		if (dcache == null) {

			throw new UWCException("Unable to load domain");

		}

		//theme for this locale is not loaded
		if (locale != null && !dcache.isThemeLoaded(locale)) {

			//load the theme file
			dcache.loadUWCTheme(locale);

		}

	}

	/**
	 *  Returns the configuration object holding the global configuration properties file.
	 *
	 *@return   UWCPreferences
	 */
	public UWCPreferences getUWCConfigProperties() {

		return uwcconfig;

	}

	/**
	 *  Returns the configuration object holding the global auth configuration properties file.
	 *
	 *@return   UWCPreferences
	 */
	public UWCPreferences getUWCAuthConfigProperties() {

		return uwcauthconfig;

	}

	/** Returns the resource bundle for the given domain and locale.
	 * @param domain
	 * @param locale
	 * @return UWCPreferences
	 */
	public UWCPreferences getUWCResourceBundle(String domain, String locale)
			throws UWCException {

		log.entering(CLASS_NAME, "getUWCResourceBundle(" + domain + "," + locale + ")");

		if (domain == null) {

			throw new UWCException("Domain is null");

		}

		UWCDomainCache dcache = (UWCDomainCache) domainmap.get(domain);

		//if domain is not loaded, load the domain
		if (dcache == null) {

			loadUWCDomainConfig(domain);
			dcache = (UWCDomainCache) domainmap.get(domain);

		}

		if (dcache != null) {

			// A null locale selects the domain's default bundle. A named locale yields null when
			// its bundle cannot load and it is not the domain's default locale.
			if (locale != null) {
				return dcache.getResourceBundle(locale);
			} else {
				return dcache.getDefaultResourceBundle();
			}

		}

		log.exiting(CLASS_NAME, "getUWCResourceBundl()");

		return null;

	}

	/**
	 * Loads the domain if it is not loaded yet.
	 * */
	public void setDomainLocale(String domain, String locale)
			throws UWCException {

		if (domain == null) {

			throw new UWCException("Domain is null");

		}

		// Only makes sure the domain cache exists; the locale is not stored.
		UWCDomainCache dcache = (UWCDomainCache) domainmap.get(domain);

		//if domain is not loaded, load the domain
		if (dcache == null) {

			loadUWCDomainConfig(domain);
			dcache = (UWCDomainCache) domainmap.get(domain);

		}

	}

	/**
	 *  Returns the domain configuration object files  for the domain that is passed in.
	 *
	 * @param domain The domain
	 * @throws UWCException
	 * @return   UWCPreferences  The configuration object holding the domain specific configuration properties file.
	 * @return   null
	 */
	public UWCPreferences getUWCDomainProperties(String domain)
			throws UWCException {

		if (domain == null) {

			throw new UWCException("Domain is null");

		}

		UWCDomainCache dcache = (UWCDomainCache) domainmap.get(domain);

		//if domain is not loaded, load the domain
		if (dcache == null) {

			loadUWCDomainConfig(domain);
			dcache = (UWCDomainCache) domainmap.get(domain);

		}

		if (dcache != null) {

			return dcache.getDomainProperties();

		} else {

			return null;

		}

	}

	/** Returns the theme properties for the given domain and locale.
	 * @param domain
	 * @param locale
	 * @return UWCPreferences
	 * @throws UWCException
	 * @return null
	 */
	public UWCPreferences getUWCThemeProperties(String domain, String locale)
			throws UWCException {

		if (domain == null) {

			throw new UWCException("Domain is null");

		}

		// Falls back in order: the locale's theme (or the domain default when locale is null),
		// then the global "Default" theme. The result is null when none of these loads.
		UWCDomainCache dcache = (UWCDomainCache) domainmap.get(domain);

		//if domain is not loaded, load the domain
		if (dcache == null) {

			loadUWCDomainConfig(domain);
			dcache = (UWCDomainCache) domainmap.get(domain);

		}

		if (dcache != null) {

			//theme
			String theme;

			if (locale != null) {
				theme = dcache.getTheme(locale);
			} else {
				theme = dcache.getDefaultTheme();
			}

			UWCPreferences uwcTheme = getUWCTheme(theme);
			
			if( null == uwcTheme ) { //theme does not exist, return default theme	
				return getDefaultUWCTheme();
			}
			
			return uwcTheme;
		}else{
			return null;
		}
		

	}

	/**
	 * returns the <code>theme</code> object cached.
	 * @param theme theme
	 * @return <code>theme</code> object
	 *
	 **/
	private UWCPreferences getUWCTheme(String theme) {

		if (theme == null) {

			//return the default theme instead
			return getDefaultUWCTheme();

		}

		UWCPreferences thememap;

		// Only the node path is cached; the node is fetched from prefs on each call.
		if (themecache.containsKey(theme)) {

			thememap = prefs.getNode((String) themecache.get(theme));

			return thememap;

		} else {

			// A failed load is not cached, so a missing theme directory is probed again on every
			// request.
			if (!loadUWCTheme(theme)) {

				return null;

			} else {

				thememap = prefs.getNode((String) themecache.get(theme));

				return thememap;

			}

		}

	}

	/**
	 * Gets default <code>theme</code> object.
	 * */
	private UWCPreferences getDefaultUWCTheme() {

		UWCPreferences thememap;

		if (themecache.containsKey("Default")) {

			thememap = prefs.getNode((String) themecache.get("Default"));

			return thememap;

		} else {

			return null;

		}

	}

	/**
	 * Loads the <code>theme</code> preferences file and stores in
	 * a cache for future retrieval.
	 *
	 *@param String theme
	 *@return  if theme properties file is valid.
	 *
	 * */
	private boolean loadUWCTheme(String theme) {


		try {

			// With rootdirectory "/cfg" and theme "blue" this reads
			// "/cfg/skin/blue/themes.properties" into node "skin/blue". File paths use the
			// platform separator, node paths always '/'.
			UWCPreferences prefs1 = prefs.loadNode(rootdirectory + SEP + "skin"
					+ SEP + theme + SEP + "themes.properties","skin/"+theme);

			if (prefs1 == null) {
	
				return false;
	
			} else {
	
				themecache.put(theme, "skin/"+theme);
				return true;
			}
		} catch (UWCException e) {
			log.warning("Cannot load theme" + theme + "; file missing");
			return false;
		}
	}

	/**
	 * Loads default theme
	 * */
	private void loadDefaultTheme() {

		try {

			UWCPreferences prefs1 = prefs.loadNode(rootdirectory + SEP + "skin"
					+ SEP + "themes.properties","skin/");

			if (prefs1 == null) {
	
				return;
	
			} else {
	
				themecache.put("Default", "skin/");
	
			}
		
		} catch (UWCException e) {
			log.warning("Cannot load default theme");
		}
		
	}

	/**
	 * Checks whether given domain is loaded or not..
	 *
	 *@param domain domain
	 *@return  if the <code>domain</code> is loaded.
	 **/
	private boolean isDomainLoaded(String domain) {

		if (domainmap.containsKey(domain)) {

			return true;

		} else {

			return false;

		}

	}

	/**  Loads UWCconfig properties.
	 */
	private void loadUWCConfig() throws UWCException{

		
		// The global configuration is required. Any failure is rethrown with only its message,
		// which aborts init.
		try{
			uwcconfig = prefs.loadNode(rootdirectory + SEP + "config" + SEP
					+ "uwcconfig.properties","uwcconfig");

		} catch (UWCException e) {
			log.severe("Cannot load UWC Configuration file");
			throw new UWCException(e.getMessage());
		}

		if (null == uwcconfig) {
			throw new UWCException("unable to load UWC Configuration");
		}

	}

	/** Loads UWCAuth properties
	 */
	private void loadUWCAuthConfig() throws UWCException{

		try{
			uwcauthconfig = prefs.loadNode(rootdirectory + SEP + "config" + SEP
					+ "uwcauth.properties","uwcauth");
		} catch (UWCException e) {
			log.severe("Cannot load UWC Auth Configuration file");
			throw new UWCException(e.getMessage());
		}

		if (null == uwcauthconfig) {

			throw new UWCException("unable to load UWC Configuration");

		} else {

			//init defaultDomain, defaultLocale
			defaultDomain = uwcauthconfig.get(CONFIG_DEFAULTDOMAIN, null);
			// When keys are absent, the default locale is "en", the default domain is null and
			// identity is off.
			defaultLocale = uwcauthconfig.get(CONFIG_DEFAULTLOCALE, "en");
			// Put into the hyphen form that resolveLocale converts requested locales to before
			// comparing.
			defaultLocale = UWCUtils.convertUnderScoreToHypen(defaultLocale);
			isISEnabled = uwcauthconfig.getBoolean(CONFIG_IDENTITY_ENABLED,
					false);

		}

	}

	/** Loads the Domain configuration </br>
	 * properties map. This may throw an exception if there is error
	 * loading properties file
	 *@param domain The domain
	 */
	private void loadUWCDomainConfig(String domain) throws UWCException {

		String locale;
		// The domain's preferredLanguage attribute, when non-empty, becomes that domain's default
		// locale; otherwise the global default applies.
		String attributeValue = domainManager.getAttributeValue(domain,
				LDAP_ATTRIBUTE_NAME_PREFERRED_LANGUAGE);

		if (null != attributeValue && attributeValue.length() != 0) {
			locale = UWCUtils.convertUnderScoreToHypen(attributeValue);
		} else { //fall back to the configured default locale
			locale = defaultLocale;
		}

		UWCDomainCache dcache = new UWCDomainCache(domain, rootdirectory,
				prefs, locale);
		// Overwrites any earlier entry, so callers check isDomainLoaded first. The cache has
		// already read its properties in its constructor.
		domainmap.put(domain, dcache);

	}

	/**
	 * Loads default domain properties.
	 * */
	private void loadDefaultDomainProperties() throws UWCException {

		UWCPreferences prefs1 = null;

		try {

			// Node "domain/defaultdomain" is what UWCDomainCache falls back to for domains without
			// their own directory, so it must load before any domain cache is built. Failure is
			// only logged.
			prefs1 = prefs.loadNode(rootdirectory + SEP + "domain" + SEP
					+ "uwcdomainconfig.properties",
					"domain/defaultdomain");

		} catch (UWCException e) {

			log.warning("Unable to load default domain properties for UWC ");

		}

		try {
			// Errors here are only logged, but the loadDomainConfig call below throws when no
			// default domain is configured, failing init.
			domainManager.loadDomain(defaultDomain);
		} catch (UWCException e) {
			log.warning("Unable to load default domain properties for LDAP");
		}

		//load domain properties
		loadDomainConfig(defaultDomain);

	}

	/**
	 * Loads default resource bundle for UWC
	 * */
	private void loadDefaultResourceBundle() {

		try {

			defaultRB = prefs.loadNode(rootdirectory + SEP + "domain" + SEP
					+ "i18n.properties",
					"domain/defaultresourcebundle");

		} catch (UWCException e) {

			log.warning("Unable to load default resource bundle for UWC ");

		}

	}

	public UWCDomainManager getDomainManager() {
		return domainManager;
	}
}
