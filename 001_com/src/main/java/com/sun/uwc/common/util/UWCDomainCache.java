package com.sun.uwc.common.util;

import com.meltatra.jato.util.NonSyncStringBuffer;
import com.sun.uwc.common.UWCException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;

/**
 * Per-domain cache of bundle node paths and theme names keyed by locale. A domain without its own
 * directory under "<root>/domain" uses the "domain/defaultdomain" properties and the global locale
 * directories.
 */
public class UWCDomainCache {

	public static final String ZN_LOCALE = "zh";
	public static final String ZN_FALLBACK_LOCALE = "zh-cn";
	public static final String UNDERSCORE = "_";
	public static final String HYPHEN = "-";
	/**
	 * Maps a locale to a node path. Once the default bundle loads, both "default" and the default
	 * locale map to it.
	 */
	private HashMap rbmap = new HashMap();
	/**
	 * Maps a locale to a theme name. The "default" entry is stored even when its value is null.
	 */
	private HashMap themescache = new HashMap();

	private String domain;

	//if this is false, then domain level properties are not present
	private boolean isDomainPresent = true;

	private String defaultLocale;

	private String configroot;

	private UWCPreferences uwcdomainconfig;
	private UWCPreferences prefs;

	private static final String SEP = File.separator;

	private static final Logger log = UWCLogger.getLogger("uwc");

	private static final String CLASS_NAME = "UWCDomaincache";
	
	private static final String DOUBLE_QUOT = "&#34;";
	private static final String SINGLE_QUOT = "&#39;";

	/**Constructor.
	 * */
	public UWCDomainCache(String domain, String configroot,
			UWCPreferences prefs, String defaultLocale) {

		// Properties load here in the constructor, so setroot and setrootpreferences only affect
		// later loads.
		this.domain = domain;
		this.configroot = configroot;
		this.prefs = prefs;
		this.defaultLocale = defaultLocale;

		//load  domain related properties
		loadUWCDomainProperties();

	}

	/**
	 * Returns if <code>locale</code> specific Resource Bundle is loaded..
	 * */
	public boolean isResourceBundleLoaded(String locale) {

		return rbmap.containsKey(locale);

	}

	/**
	 * Returns if <code>theme</code> for the given <code>locale</code> is loaded.
	 * */
	public boolean isThemeLoaded(String locale) {

		return themescache.containsKey(locale);

	}

	/**
	 *  Loads the Domain configuration </br>
	 * properties map. This will load the properties file for
	 * the requested domain if it not present then loads the "default"
	 * domain properties.
	 */
	public void loadUWCDomainProperties() {

		log.entering("UWCDomaincache", "loadUWCDomainProperties()");

		try {

			// The domain must name a direct child of "<root>/domain". Names such as "../x" or
			// "a/b" are rejected, and the domain falls back to the global properties.
			if (isChildOf(configroot + SEP + "domain", domain)) {
				uwcdomainconfig = prefs.loadNode(configroot + SEP + "domain" + SEP
						+ domain + SEP + "uwcdomainconfig.properties",
						"domain/" + domain);
			}

		} catch (UWCException e) {

			//log message
			log.warning("Unable to load domain configuration file for domain"
					+ domain);

		}

		// From here on, isDomainPresent steers every bundle load to the global locale directories.
		if (uwcdomainconfig == null) {
			isDomainPresent = false;
			//get reference to deafult domain properties
			uwcdomainconfig = prefs.getNode("domain/defaultdomain");

		}

		//load resource bundle
		//by defualt if domain properties fails it loads a default RB.
		loadDefaultResourceBundle();

		//load the default theme
		String theme = uwcdomainconfig.get("uwc-user-attr-SunUCTheme", null);

		themescache.put(new String("default"), theme);

	}

	/**
	 * Loads the <code>locale</code> specific ResourceBundle for this <code>domain</code>
	 * into <code>rbmap</code>, for future lookups.
	 *@return if resource bundle for given <code>locale</code> is loaded.
	 * */
	public boolean loadUWCResourceBundle(String locale) {

		log.entering("UWCDomaincache", "loadUWCResourceBundle(" + locale + ")");

		try {

			UWCPreferences prefs1 = null;

			// Locale directories live under the domain's own directory, or directly under
			// "<root>/domain" when it has none.
			String localeBase = isDomainPresent
					? configroot + SEP + "domain" + SEP + domain
					: configroot + SEP + "domain";
			// Also rejects null and multi-level locale names.
			if (!isChildOf(localeBase, locale)) {
				return false;
			}

			if (isDomainPresent) {

				prefs1 = prefs.loadNode(configroot + SEP + "domain" + SEP
						+ domain + SEP + locale + SEP + "i18n.properties",
						"domain/" + domain + "/" + locale);
				if (null != prefs1) {
					// Escaping again further down changes nothing, since the entities contain no
					// quote characters.
					htmlEscapeValues(prefs1);	
				}

			} else {

				prefs1 = prefs.loadNode(configroot + SEP + "domain" + SEP
						+ locale + SEP + "i18n.properties", "domain/" + domain
						+ "/" + locale);

			}

			if (prefs1 == null) {

				return false;

			} else {

				// For domain "d" and locale "fr" the node is "domain/d/fr". It stays per domain
				// even when the file comes from the global directory.
				rbmap.put(locale, "domain/" + domain + "/" + locale);
				htmlEscapeValues(prefs1);	
				log.finest("Resource Bundle Loaded is " + prefs1.get("whoiam",null));

				return true;

			}

		} catch (UWCException e) {

			//otherwise log warning
			log.warning("Unable to load default resource bundle for domain "
					+ domain + "and locale" + locale);

			return false;

		}

	}

	/**
	 * Loads the <code>theme</code> properties file for a given <code>locale</code>
	 * into <code>themescache</code> for future lookups.
	 * @param locale locale
	 * @return if theme sucessfully loaded
	 * */
	public boolean loadUWCTheme(String locale) {

		// For locale "fr" the key is "uwc-user-attr-SunUCTheme-fr".
		String theme = uwcdomainconfig.get("uwc-user-attr-SunUCTheme" + "-"
				+ locale, null);

		//load the  theme
		if (theme != null) {

			themescache.put(locale, theme);

			//theme is loaded
			return true;

		} else {

			//log a warning
			log.warning("Theme for locale" + locale + "and" + domain
					+ " is not configured");

			//theme is not loaded
			return false;

		}

	}

	/** Returns the correct locale based on perferred locale.
	 * @param perferredLocale the preffered locale
	 * @param acceptLocale Accept Language
	 * @return String locale
	 */
	public String resolveLocale(String preferredLocale, String acceptLocale) {

		// Tries in order: the preferred locale, its part before the first hyphen, "zh-cn" when it
		// is exactly "zh", each Accept-Language entry, then the default locale. rbmap is not
		// consulted, so each successful try reloads the bundle and rewrites its entry.
		log.entering("UWCDomaincache", "resolveLocale(" + preferredLocale + ","
				+ acceptLocale + ")");

		log.finest("Prefered locale is " + preferredLocale);

		log.finest("accept locale is " + acceptLocale);

		//First, replace '_' with '-'.
		//	 2)only convert zh to zh-cn, not ZH, zh-HK, zh-TW, zh-GA.                            
		if (null != preferredLocale) {
			preferredLocale = UWCUtils.convertUnderScoreToHypen(preferredLocale
					.trim());
		}

		log.finest("Prefered locale after conversion =  " + preferredLocale);

		if (null != acceptLocale) {
			acceptLocale = UWCUtils.convertUnderScoreToHypen(acceptLocale);
		}

		log.finest("accept locale after conversion =  " + acceptLocale);

		boolean isZh=false; //check if zh locale is preferred locale
		if (null != preferredLocale && preferredLocale.length() > 0) {

			//look if there is a locale file
			String sublangs[];

			if (preferredLocale.equals(ZN_LOCALE)) {
				isZh = true;
			}

			if (loadUWCResourceBundle(preferredLocale)) {

				return preferredLocale;

			} else {
				
				// With limit 2, "zh-cn" gives ["zh", "cn"] and "en" gives ["en"].
				sublangs = preferredLocale.split(HYPHEN, 2);
				if( null != sublangs && sublangs.length > 0){					
				
					if(loadUWCResourceBundle(sublangs[0])){//get "zh" from "zh-cn"
						
						return sublangs[0];
					}
					
				}
				//if prefered locale is zh and and is failed to load 
				//we default to zh-cn	
				if(isZh && loadUWCResourceBundle(ZN_FALLBACK_LOCALE)){
					return ZN_FALLBACK_LOCALE;
				} 
				
			}

		}

		//try with the accept locale
		if (acceptLocale != null) {
			//accept lang may have more than one locale,
			//e.g. "zh-cn;q=0.9,zh-tw;q=0.8,en;q=0.7"

			String[] locales = acceptLocale.split(",");

			if (locales != null) {

				for (int count = 0; count < locales.length; count++) {

					// Every ';' segment, weights included, is tried as a locale. On a miss, the
					// part before the first hyphen of the entry's first segment is tried. Entries
					// are trimmed, so "zh-cn, en" yields "en".
					String[] sublangs = locales[count].trim().split(";");
					if (sublangs != null) {
						for (int i = 0; i < sublangs.length; i++) {
							
							if (loadUWCResourceBundle(sublangs[i])) {
	
								return sublangs[i];
	
							} else {	
								//check for zh from "zh-cn"
								String langs[] = sublangs[0].split(HYPHEN, 2);
								log.fine(" sublangs .." + langs[0]);
								if(loadUWCResourceBundle(langs[0])){
									return langs[0];
								}
							}
						}
	
					}
				}

			}

		}

		//otherwise return the default Locale
		return defaultLocale;

	}

	/**
	 * Sets rootPreferences for this <code>Prefereces.</code>
	 **/
	public void setrootpreferences(UWCPreferences prefs) {

		this.prefs = prefs;

	}

	/** Sets  config directory for customized and default properties.
	 */
	public void setroot(String configroot) {

		this.configroot = configroot;

	}

	/**
	 * Returns the resource bundle for <code>bundleName</code>, loading it if needed.
	 * @param bundleName Bundle Name (locale)
	 * @return preferences object of the resource bundle, the default resource
	 * bundle if <code>bundleName</code> is the default locale and could not be
	 * loaded, or null
	 **/
	public UWCPreferences getResourceBundle(String bundleName) {

		//if resource bundle not present load it.

		String path = (String) rbmap.get(bundleName);

		// bundleName must not be null: a null name misses, fails to load, then reaches equals.
		// getUWCResourceBundle sends null locales to getDefaultResourceBundle instead.
		if (path == null) {

			if (loadUWCResourceBundle(bundleName)) {

				//get RB from cache
				path = (String) rbmap.get(bundleName);

			} else {

				// Only the default locale falls back to the "default" bundle; any other locale
				// that fails gives null.
				if (!bundleName.equals(defaultLocale)) {
					//return null
					return null;
				}

				//load RB failed, return the default RB
				path = (String) rbmap.get("default");

			}

		}

		return prefs.getNode(path);

	}

	/**returns theme properties file for passed locale
	 * @param locale
	 */
	public String getTheme(String locale) {

		if (themescache.containsKey(locale)) {

			return (String) themescache.get(locale);

		} else {

			// Misses are not cached, so an unconfigured locale is looked up each time.
			if (loadUWCTheme(locale)) {

				return (String) themescache.get(locale);

			} else {

				return null;

			}

		}

	}

	/**
	 * Returns properties file for the given domain.
	 *@return   UWCPreferences  The configuration object holding the domain specific configuration properties file.
	 */
	public UWCPreferences getDomainProperties() {

		return uwcdomainconfig;

	}

	/**
	 * Gets default theme for this domain.
	 *@return Default theme.
	 * */
	public String getDefaultTheme() {

		String defaulttheme;

		defaulttheme = (String) themescache.get("default");

		// Null when the domain configuration names no default theme.
		if (defaulttheme == null) {

			log.warning("Default theme for domain " + domain
					+ " has not been configured");

			return null;

		}

		return defaulttheme;

	}

	/**
	 * Loads default Resource Bundle for a domain.
	 *@return if the default resource bundle was loaded.
	 * */
	public boolean loadDefaultResourceBundle() {

		try {

			UWCPreferences prefs1 = null;

			if (isDomainPresent) { //if domain is not present, we don't load default 
				//resourcebundle and use global/default

				prefs1 = prefs.loadNode(configroot + SEP + "domain" + SEP
						+ domain + SEP + defaultLocale + SEP
						+ "i18n.properties", "domain/" + domain
						+ "defaultresourcebundle");

				if (prefs1 != null) {
					htmlEscapeValues(prefs1);

					// There is no separator before the suffix: domain "d" gives
					// "domain/ddefaultresourcebundle". Registering it under the default locale too
					// lets getResourceBundle hit the cache for that locale.
					rbmap.put("default", "domain/" + domain
							+ "defaultresourcebundle");
					rbmap.put(defaultLocale, "domain/" + domain
							+ "defaultresourcebundle");

					return true;

				} else {

					return false;

				}

			} else {

				// The file is the global one, but the node path stays per domain.
				prefs1 = prefs.loadNode(configroot + SEP + "domain" + SEP
						+ defaultLocale + SEP + "i18n.properties", "domain/"
						+ domain + "defaultresourcebundle");

				if (prefs1 != null) {
					htmlEscapeValues(prefs1);
					rbmap.put("default", "domain/" + domain
							+ "defaultresourcebundle");
					rbmap.put(defaultLocale, "domain/" + domain
							+ "defaultresourcebundle");

					return true;

				} else {

					return false;

				}

			}

		} catch (UWCException e) {

			log.warning("Unable to load default resource bundle for domain "
					+ domain);

			return false;

		}

	}

	/**
	 * Returns Default Resource Bundle for this UWC if it is
	 * configured.
	 * @return defualt resouce bundle
	 * */
	public UWCPreferences getDefaultResourceBundle() {

		String path = (String) rbmap.get("default");

		if (path != null) {

			return prefs.getNode(path);

		} else {

			log
					.warning("Default ResourceBundle for domain" + domain
							+ "is not available/loaded");

			return null;

		}

	}
    /**
     * Returns whether <code>name</code> denotes a direct child of the folder <code>base</code>.
     */
    private static boolean isChildOf(String base, String name) {
        if (name == null) {
            return false;
        }
        try {
            // Both sides are canonicalized, so ".." and symbolic links are resolved before
            // comparing. With base "/cfg/domain", "../x" becomes "/cfg/x", whose parent "/cfg"
            // does not match.
            File dir = new File(base).getCanonicalFile();
            File child = new File(dir, name).getCanonicalFile();
            return dir.equals(child.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Replaces every value of <code>prefs1</code> by its quote-escaped form.
     */
    private void htmlEscapeValues(UWCPreferences prefs1) {
    	
    	  try {          
                // Values are rewritten in place on the node, and null values are skipped. If an
                // exception stops the loop, values already escaped stay escaped.
                String[] keys = prefs1.keys();              
                if (keys != null && keys.length > 0) {
                    for (int i=0; i<keys.length ;i++) {
                        String value = prefs1.get(keys[i], null);
                        if (value != null) {
                            prefs1.put(keys[i], escape(value));             
                        }
                    }                            
                    
                }            
    	  
            }catch (BackingStoreException e) {
            	log.severe("Unable to HTML escape the values due to BackingStoreException");
            }catch (java.lang.IllegalStateException ise) {
            		log.severe("Unable to HTML escape the values due to IllegalStateException");
            }
    }
    
    /*
     * Escapes double and single quotes as HTML numeric entities.
     */
    public static String escape(String s) {
        // Only the two quote characters change: He said "hi" becomes He said &#34;hi&#34;. s must
        // not be null.
        NonSyncStringBuffer buf = new NonSyncStringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '\"':
                buf.append(DOUBLE_QUOT);
                break;
            case '\'':
                buf.append(SINGLE_QUOT);
                break;
            default:
                buf.append(c);
            }
        }
        return buf.toString();
    }
}
