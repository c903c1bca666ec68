/*
 * Wraps a calendar component with a locale-aware collation key for its text, so components can be
 * sorted by that string. The collator is built once per key from the given language code, or from
 * the JVM default locale when none is passed, and compareTo then compares the precomputed keys.
 */
package com.sun.uwc.calclient.model;

import com.sun.comclient.calendar.CalendarComponent;
import com.sun.uwc.common.util.UWCLogger;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Locale;
import java.util.logging.Logger;

class StringComparisonKey implements ComparisonKey
{
    
    public CalendarComponent source;
    public java.text.CollationKey key;
    
    private static Logger _stringKeyLogger  = null;
    private final static String _classname = "StringComparisonKey";
    
    static
    {
        _stringKeyLogger = UWCLogger.getLogger("uwc.common.model");
    }
    
    public StringComparisonKey(CalendarComponent calCom, String str, String aLocale)
    {
        _stringKeyLogger.entering(_classname, "StringComparisonKey()");
        
        source = calCom;
        
        Collator cl = null;
        if (aLocale != null)
        {
            // The string is taken as a language code only, with no country or variant.
            Locale l = new Locale(aLocale);
            cl = Collator.getInstance(l);
        }
        else
        {
            _stringKeyLogger.info("No Locale is present, defaulting to English Locale");
            cl = Collator.getInstance();
        }
        
        // Precomputing the key makes each later comparison a cheap byte comparison instead of a
        // fresh collation.
        key = cl.getCollationKey(str);
        
        _stringKeyLogger.exiting(_classname, "StringComparisonKey()");
    }
    
    public int compareTo(ComparisonKey other)
    {
        
        _stringKeyLogger.entering(_classname,"compareTo()");
        
        _stringKeyLogger.exiting(_classname,"compareTo()");
        // The other key must also be a StringComparisonKey, or the cast throws ClassCastException;
        // keys built with different locales still compare, but by their own collators' bytes.
        return key.compareTo(((StringComparisonKey)other).key);
    }
    
    public CalendarComponent getSource()
    {
        _stringKeyLogger.entering(_classname, "getSource()");
        
        _stringKeyLogger.exiting(_classname, "getSource()");
        return source;
    }
    
}
