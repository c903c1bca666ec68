package com.sun.uwc.common.model;

import com.meltatra.jato.model.DefaultModel;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;

import java.text.DateFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * This model class uses a UWCPreferences object
 * to obtain resource values. 
 */
public class UWCResourceBundleModel extends DefaultModel
{
    
    protected static Logger _rbLogger = null;
    private static final String CLASS_NAME = "UWCResourceBundleModel";
    private Locale localeObj = null;

    /** UWCPreferences Object **/
    private UWCPreferences prefs_handler;

    static {
	_rbLogger = UWCLogger.getLogger(
		    "uwc");
    }
    public UWCResourceBundleModel() {
	super();
    }

    public UWCResourceBundleModel(String name) {
	super(name);
    }
    /**
     * Sets only the preferences. localeObj keeps its previous value, null if never set, and that
     * value is passed to the date and time format lookups.
     */
    public void loadResourceBundle(UWCPreferences uwcpref) {
	prefs_handler=uwcpref;
    }

    public void loadResourceBundle(UWCPreferences uwcpref, String loc) {
	
	prefs_handler=uwcpref;
	String tmp;
	// Only the first two characters are used as the language, so "en_US" gives "en". A null value
	// or one shorter than two characters falls back to "en".
	if (loc != null && loc.length() >= 2) {
	    tmp=loc.substring(0,2);
	}
	else {
	    if (_rbLogger.isLoggable(Level.FINE)) {
		_rbLogger.fine("Locale looks invalid = " + loc +". Defaulting to en for Date/Time");
	    }
	    tmp="en";
	}
	localeObj = new Locale(tmp);

	if (localeObj == null) {
	    if (_rbLogger.isLoggable(Level.FINE)) {
		_rbLogger.fine("Could not create Locale Obj for " + tmp+". Defaulting to en for Date/Time");
	    }
	    localeObj = new Locale("en");
	}
    }

    /**
     * Returns whether the resource bundle has been loaded.
     * @return boolean - true if resource bundle is loaded, false otherwise.
     */
    public boolean isLoaded() {
	// Checks only the preferences, not whether a locale was set.
	if (prefs_handler == null)
        {
            return false;
        }
	else
        {
            return true;
        }
    }
    /**
     * Returns value corresponding to the key passed in parameter from Resource Bundle.
     * @param key - the resource key corresponding to value you want to retrieve.
     * @return the object associated with key in the resource bundle.
     */
    public Object getValue(String key) {
	// Requires a prior loadResourceBundle call, since prefs_handler starts null. Null is passed as
	// the default value.
	return prefs_handler.get(key, null);
    }
        

    /**
     * Returns the DateFormat object retrieved
     * @param key - the resource key for DateFormat entry in configuration file.     
     * @param style - the style to display the Date in the formatted string
     * @return DateFormat - the DateFormat object 
     */
    public DateFormat getDateFormat(String key, int style) {
	// localeObj is null unless the two-argument loader was called.
	return prefs_handler.getDateFormat(key, style, localeObj);
    }


    /**
     * Returns the DateFormat object retrieved
     * @param key - the resource key for DateFormat entry in configuration file.     
     * @param style - the style to display the time in the formatted string
     * @return DateFormat - the DateFormat object 
     */
    public DateFormat getTimeFormat(String key, int style) {
	return prefs_handler.getTimeFormat(key, style, localeObj);
    }
}
