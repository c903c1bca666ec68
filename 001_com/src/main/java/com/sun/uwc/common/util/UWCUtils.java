package com.sun.uwc.common.util;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.util.HtmlUtil;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.view.html.Option;
import com.meltatra.jato.view.html.OptionList;
import com.sun.comclient.calendar.CalendarStore;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.ICalendar;
import com.sun.uwc.calclient.model.CalendarACL;
import com.sun.uwc.calclient.model.ICalendarModel;
import com.sun.uwc.calclient.model.UWCCalendar;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalUserPreferencesModel;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.model.FilterAction;
import com.sun.uwc.common.model.FilterCondition;
import com.sun.uwc.common.model.UWCResourceBundleModel;

import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class UWCUtils {
    // logger to use for logging messages
    private static Logger _utilsLogger = UWCLogger.getLogger("uwc.common");
    
    // Class name for this class
    private static final String CLASS_NAME = "UWCUtils";
    
    private UWCPreferences uwcResourceBundle = null; // new for i18n
    
    // Underscore char 
    private static final String UNDERSCORE = "_";
    private static final String HYPHEN = "-";
    
    //Escape strings for < & >
    private static final String LT = "&lt;";
    private static final String GT = "&gt;";
    
    private static String leapYearFebDays[] = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13",
    "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26",
    "27", "28", "29"
    };
    
    private static String FebDays[] = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13",
    "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26",
    "27", "28"
    };
    
    private static String Thirtydays[] = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13",
    "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26",
    "27", "28", "29", "30"
    };
    
    private static String Thirty1days[] = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13",
    "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26",
    "27", "28", "29", "30", "31"
    };
    
    private static String days[] = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    private static String months[] = {"January", "Feb", "March", "April", "May", "June", "July", "August", "September",
    "October", "November", "December"
    };
    
    private static String monthAsNumbers[] = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11"};
    
    private UWCUtils() { }
    
    /***************************************************************************
     * Converts a vCard text string into an instance of the VCard class
     * @param vCardText The string containing the vCard.
     * @return The VCard instance.
     **************************************************************************/
    public static VCard convertToVCard(String vCardText) {
        VCard vCard = new VCard();
        vCard.setVCard(vCardText);
        vCard.parse();
        return vCard;
    }
    
    /***************************************************************************
     * Get index matching a string value in an array of strings
     * @param  value : String to look for
     * @param  values : Array of strings
     * @return int The position of the value string in the array
     **************************************************************************/
     public static int isStringContainedInStringArray(String value, String[] values) {
        return isStringContainedInStringArray(value, values, false);
     }
    
    /***************************************************************************
     * Get index matching a string value in an array of strings (ignore case)
     * @param  value : String to look for
     * @param  values : Array of strings
     * @return int The position of the value string in the array
     **************************************************************************/
    public static int isStringContainedInStringArray(String value, String[] values, boolean ignoreCase) {
        
        if ((null == value) || (null == values)) {
            return -1;
        }
        
        for(int i = 0; i < values.length; i++) {
            if (ignoreCase) {
                if (values[i].equalsIgnoreCase(value)) {
                    return i;
                }
            } else if (values[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }
    
    public static String[] initializeStringArray(String[] strings, String arg1){
        for(int i=0; i < strings.length; i++) {
            strings[i] = arg1;
        }
        
        return strings;
        
    }
    
    public static boolean isValidEmailAddress(String emailAddress) {
        if (null == emailAddress) {
            return false;
        }
        
        ValMailAddress valMailAddress = new ValMailAddress();
        
        return valMailAddress.validate(emailAddress);
    }
    
    public static boolean isValidMailToAddress(String emailAddress) {
        if (null == emailAddress) {
            return false;
        }
        
        ValMailTo eventContentValidator = new ValMailTo();
        
        return eventContentValidator.validate(emailAddress);
    }
    
    public static boolean isValidInternetAddress(String emailAddress) {
        return true;
    }
    
    public static Object[] getObjectArray(String[] strings) {
        if (null == strings) {
            return (Object[]) null;
        }
        
        Object[] objects = new Object[strings.length];
        
        for(int i = 0; i < strings.length; i++) {
            objects[i] = (Object) strings[i];
        }
        
        return objects;
    }
    public static String[] getStringArray(Object[] objects) {
        if (null == objects) {
            return (String[]) null;
        }
        
        String[] strings = new String[objects.length];
        
        for(int i = 0; i < objects.length; i++) {
            strings[i] = (String) objects[i];
        }
        
        return strings;
    }
    public static boolean isValidDate(int day, int month, int year) {
        if ((day < 0) || (day > 31) || (month < 0) || (month > 11) || year < 0)
            return false;
        if ((month == 1) || (month == 3) || (month == 5) || (month == 8) || (month == 10))
            if (day > 30)
                return false;
        GregorianCalendar newdate = new GregorianCalendar();
        boolean leapYear = newdate.isLeapYear(year);
        if ((month == 1) && (false == leapYear)) {
            if (day > 28)
                return false;
        }
        if ((month == 1) && (day > 29))
            return false;
        return true;
    }
    
    public static String[] getMonthsOfYear() {
        return months;
    }
    
    public static String[] getWeekDays() {
        return days;
    }
    
    public static String[] getDaysOfMonth(int month, int year) {
        if ((month < 0) || (month > 11) || year < 0)
            return null;
        
        switch(month) {
            case 0: return Thirty1days; // Jan
            case 1: if (true == new GregorianCalendar().isLeapYear(year))
                return leapYearFebDays;
            return FebDays; // Feb
            case 2: return Thirty1days; // Mar
            case 3: return Thirtydays; // Apr
            case 4: return Thirty1days; // May
            case 5: return Thirtydays; // Jun
            case 6: return Thirty1days; // Jul
            case 7: return Thirty1days; // Aug
            case 8: return Thirtydays; // Sep
            case 9: return Thirty1days; // Oct
            case 10: return Thirtydays; // Nov
            case 11: return Thirty1days; // Dec
        }
        
        return null;
    }
    
    public static int[] parseDelimitedStringToInt(String intString, String delimiter) {
        if ((null == intString) || (intString.length() <= 0)) {
            return null; // has to be an error
        }
        
        // if no delimiting string is specified, assume no delimiter is specified
        if ((null == delimiter) || (delimiter.length() <= 0)) {
            return (new int[] {
                Integer.parseInt(intString)
            });
        }
        
        StringTokenizer strTok;
        strTok = new StringTokenizer(intString, delimiter, false);
        
        int numOfNumbers = strTok.countTokens();
        int[] ints= null;
        if (numOfNumbers > 0) {
            ints = new int[numOfNumbers];
            
            int i = 0;
            
            while (strTok.hasMoreTokens()) {
                ints[i++] = Integer.parseInt(strTok.nextToken());
            }
        } else {
            ints = new int[] {
                Integer.parseInt(intString)
            };
        }
        
        return ints;
    }
    
    public static String[] parseDelimiterSeperatedString(String delimitedString, String delimiter) {
        if ((null == delimitedString) || (delimitedString.length() <= 0)) {
            return null; // has to be an error
        }
        
        // if no delimiting string is specified, assume no delimiter is specified
        if ((null == delimiter) || (delimiter.length() <= 0)) {
            return (new String[] {
                delimitedString
            });
        }
        
        StringTokenizer strTok;
        strTok = new StringTokenizer(delimitedString, delimiter, false);
        
        int numOfTokens = strTok.countTokens();
        
        String[] tokens= null;
        if (numOfTokens > 0) {
            tokens = new String[numOfTokens];
            
            int i = 0;
            
            while (strTok.hasMoreTokens()) {
                String temp1 = strTok.nextToken();
                tokens[i++] = temp1;
            }
        } else {
            // malformed string, e.g, "," as delimtedString and "," as delimiter
            tokens = new String[] {
                delimitedString
            };
        }
        
        return tokens;
    }
    
    public static String getDelimiterSeperatedString(String[] tokens, String delimiter) {
        if (null == tokens)
            return null;
        
        // initial capacity of 16 chars per token
        NonSyncStringBuffer stringBuffer = new NonSyncStringBuffer(16 * tokens.length);
        int i =0;
        int size = tokens.length;
        
        if (size > 0) {
            for (i=0; i<size-1; i++) {
                stringBuffer.append(tokens[i] + delimiter);
            }
            stringBuffer.append(tokens[size-1]);
        }
        return stringBuffer.toString();
    }
    
    public static DateTime getWeekStartDate(DateTime date,  String weekStartDay1) {
        int weekStartDay = 0;
        
        if (weekStartDay1 == null) weekStartDay1="1";
        try {
            weekStartDay = Integer.parseInt(weekStartDay1);
        }
        catch (Exception e) {
            weekStartDay = 1;
        }
        int todayDayOfWeek = date.get(Calendar.DAY_OF_WEEK);
        if (weekStartDay<1 || weekStartDay>7) {
            weekStartDay=1;
        }
        
        int diff = (todayDayOfWeek - weekStartDay);
        
        if ((diff > 6) || (diff < -6))
            diff = 0;
        
        if (diff < 0)
            diff = 7 + diff;
        
        DateTime startDate = (DateTime) date.clone();
        startDate.add(Calendar.DATE, - diff);
        
        return startDate;
    } // getWeekStartDate()
    
    public static void printStackTrace(Exception e) {
        
        if (_utilsLogger.isLoggable(Level.FINEST)) {
            String stackTraceString = null;
            
            if (null == e) {
                _utilsLogger.finest("printStackTrace: Exception is null");
                return;
            }
            
            stackTraceString = UWCUtils.getStackTraceString(e.getStackTrace());
            
            if (null == stackTraceString) {
                _utilsLogger.finest("printStackTrace: StackTrace is not available");
            } else {
                _utilsLogger.finest("***** Printing Stack Trace *****");
                _utilsLogger.finest("\n");
                _utilsLogger.finest(stackTraceString);
                _utilsLogger.finest("\n");
            }
            
            Throwable rootException = e.getCause();
            stackTraceString = (null == rootException) ? null :
                UWCUtils.getStackTraceString(rootException.getStackTrace());
            
            if (null != stackTraceString) {
                _utilsLogger.finest("***** Printing Root Cause *****");
                _utilsLogger.finest("\n");
                _utilsLogger.finest(stackTraceString);
                _utilsLogger.finest("\n");
            }
        }
        
        return;
    }
    
    public static String getStackTraceString(StackTraceElement[] stackTrace) {
        if (null == stackTrace) {
            return null;
        }
        
        // approximate 64 characters per stack trace element
        NonSyncStringBuffer stackTraceString = new NonSyncStringBuffer(64 * stackTrace.length);
        
        for (int i = 0; i < stackTrace.length; i++) {
            stackTraceString.append(stackTrace[i].toString());
            stackTraceString.append("\n");
        }
        
        return stackTraceString.toString();
    } // getStackTraceString()
    
    
    /***************************************************************************
     * DEBUG method -- walks the String Array when FINEST logging is enabled;
     * nothing is printed.
     * @param strings The String array.
     * @param arrayName The name of the Array
     **************************************************************************/
    
    public static void printArray(String[] strings, String arrayName) {
        
        if (_utilsLogger.isLoggable(Level.FINEST)) {
            if (null == arrayName) {
                arrayName = "";
            }
            
            if (null == strings) {
                return;
            }
            
            for (int j = 0; j < strings.length; j++) {
            }
        }
        
        return;
    }
    
    /***************************************************************************
     * DEBUG method -- walks the Option List when FINEST logging is enabled;
     * nothing is printed.
     * @param options The option list.
     * @param optionListName the option-list's name
     **************************************************************************/
    
    public static void printOptions(OptionList options, String optionListName) {
        
        if (_utilsLogger.isLoggable(Level.FINEST)) {
            if (null == optionListName) {
                optionListName = "";
            }
            
            if (null == options) {
                return;
            }
            
            for (int j = 0; j < options.size(); j++) {
            }
        }
        
        return;
    }
    
    public static OptionList getOptionList(String[] zones) {
        OptionList options = new OptionList();
        
        if (null != zones) {
            for (int i=0; i < zones.length; i++) {
                if (null != zones[i]) {
                    options.add(new Option(zones[i], zones[i]));
                }
            }
        }
        
        return options;
    }
    
    public static OptionList getOptionList(HashMap localizedZones) {
        OptionList options = new OptionList();
        
        if (null != localizedZones) {
            String[] localizedZoneIds = (String[])
            (localizedZones.keySet().toArray(UWCConstants.ZERO_STRING_ARRAY));
            
            if (null != localizedZoneIds) {
                for (int i=0; i < localizedZoneIds.length; i++) {
                    if (null != localizedZones.get(localizedZoneIds[i])) {
                        options.add(new Option((String) localizedZones.get(localizedZoneIds[i]),
                        localizedZoneIds[i]));
                    }
                }
            }
        }
        
        return options;
    }
    
    // returns the UWCCalendar object for the specified calId. returns null if not
    // found. Look for the calendar in all the following places:
    // - OwnedCalendars
    // - SUbscribedCalendars
    // - UWCCalendarBaseModel
    public static UWCCalendar getUWCCalendar(RequestContext requestContext,
    String calId, boolean forceLoadModel) {
        if (null == calId) {
            return null;
        }
        
        // look in owned and subscribed calendars as well
        return UWCUtils.getUWCCalendar(requestContext, calId, forceLoadModel, true, true);
    }
    // returns the UWCCalendar object for the specified calId. returns null if not
    // found. if all calendars flag is set to TRUE, look for the calendar in all the
    // following places:
    // - OwnedCalendars
    // - SUbscribedCalendars
    // - UWCCalendarBaseModel
    public static UWCCalendar getUWCCalendar (RequestContext requestContext,
    String calId, boolean forceLoadModel, boolean getAllCalendars, boolean getSubscribed) {
        UWCCalendar uwcCal = null;
        HashMap calMap;
        
        if (null == calId) {
            return null;
        }
        
        // get the owned calendar. this call doesn't load the calendars if not
        // already loaded.
        if (getAllCalendars) {
            calMap = UWCUserHelper.getOwnedCalendars(requestContext);
            
            if (null != calMap) {
                uwcCal = (UWCCalendar) calMap.get(calId);
                
                if (null != uwcCal) {
                    return uwcCal;
                }
            }
        }
        
        // if requested to get subscribedcalendars also, look for the calendar in subscribed calendars map also
        if (getSubscribed) {
            // if calendar not found in owned, try to get it from subscribed list before
            // loading the base model from the store
            calMap = UWCUserHelper.getSubscribedCalendars(requestContext);
            
            if (null != calMap) {
                uwcCal = (UWCCalendar) calMap.get(calId);
                
                if (null != uwcCal) {
                    return uwcCal;
                }
            }
        }
        
        // if calendar not found in Owned or Subscribed, try to get it from the
        // base calendar list. This call doesn't load the calendars if not
        // already loaded.
        
        calMap = UWCUserHelper.getCalendarBaseModel(requestContext).getCalendars();
        
        if (null != calMap) {
            uwcCal = (UWCCalendar) calMap.get(calId);
            
            if (null != uwcCal) {
                return uwcCal;
            }
        }
        
        if (false == forceLoadModel) {
            // the calendar requested was neither a part of owned/subscribed, nor
            // forced load flag is set to TRUE.
            return null;
        }
        
        // the calendar with id calid was neither a part of owned/subscribed nor
        // found in available list. The ICalendarModel can be used to actually load
        // the calendar from the store.
        ICalendarModel icalModel = UWCUserHelper.getICalendarModel(requestContext);
        
        if (null != icalModel) {
            try {
                icalModel.setCalID(calId);
                icalModel.execute(new CalendarExecutionModelContext(
                CalendarExecutionModelContext.LOAD_CALENDAR_CONTEXT));
                uwcCal = icalModel.getCalendar();
                
                if (null == uwcCal) {
                    return null;
                }
                
                return uwcCal;
            } catch (ModelControlException mcEx) {
                if (_utilsLogger.isLoggable(Level.WARNING)) {
                    _utilsLogger.warning("Error while loading the calendar thru ICalendarModel: " + mcEx);
                }
                
                return null;
            }
        } // if (null != icalModel)
        
        return null;
    }
    
    
    /**
     * Returns the address in virtual-domain form by appending the user's
     * domain (uid@domain), keeping any part starting at ':' after the domain.
     *
     * It will not do the conversion if one of the following conditions is hit:
     * - virtual domains are not enabled
     * - the address already contains "@"
     * - the user's domain is not available
     */
    public static String convertToVirtualDomainForm(RequestContext rc, String to) {
        if (null == to) {
            return null;
        }
        
        if (false == UWCApplicationHelper.isVirtualDomainEnabled()) {
            return to;
        }
        
        if (to.indexOf("@") >= 0) {
            return to;
        }
        
        String domain = UWCUserHelper.getDomain(rc);
        
        // somehow we don't have the domain.
        if (null == domain) {
            return to;
        }
        
        int colon_index = to.indexOf(":");
        
        if (colon_index < 0) {
            NonSyncStringBuffer nsbf = new NonSyncStringBuffer(64);
            nsbf.append(to);
            nsbf.append("@");
            nsbf.append(domain);
            return nsbf.toString();
        } else {
            NonSyncStringBuffer nsbf = new NonSyncStringBuffer(64);
            nsbf.append(to.substring(0, colon_index));
            nsbf.append("@");
            nsbf.append(domain);
            nsbf.append(to.substring(colon_index));
            return nsbf.toString();
        }
    }
    
    public static String getDefaultCalendar(RequestContext req_ctx) {
        String calid = null;
        CalUserPreferencesModel upm;
        
        if (null == req_ctx) {
            return null;
        }
        
        upm = UWCUserHelper.getCalUserPrefModel(req_ctx);
        
        // get default calendar from the preferences
        if (null != upm) {
            // initialize default-calendar preferences
            if (upm.getInitialized() == false) {
                try {
                    upm.initializeCalendarPreferences();
                } catch (Exception e) {
                    // ignored
                }
            }
            
            calid = upm.getDefaultCalendarId();
        }
        
        if (null == calid) {
            CalendarStore store = null;
            
            try {
                store = UWCUserHelper.getCalStore(req_ctx, false);
                
                if (null != store) {
                    ICalendar defaultCalendar = store.openCalendar();
                    
                    if (null != defaultCalendar) {
                        calid = defaultCalendar.getCalID();
                    }
                }
            } catch (Exception e) {
                // ignored
            }
        }
        
        return calid;
    } // public static String getDefaultCalendar(RequestContext)
    
    /**
     * Get the options for localized value
     *
     *
     * @param uwcResourceBundle resource bundle of localized values
     * @param prefix prefix for the value, if null no prefix is prepened.
     * @param labels values that needs to in the localized string. If localized string is missing than label itself
     * is used
     * @param values associated values
     */
    public static OptionList getLocalizedOptionList(UWCPreferences uwcResourceBundle, String prefix, String[] labels,
    String[] values) {
        OptionList options = new OptionList();
        
        if (null == uwcResourceBundle)
            return options;
        
        if (null == labels)
            return options;
        
        if (null == values)
            return options;
        
        if (labels.length != values.length)
            return options;
        
        for (int i = 0; i < labels.length; i++) {
            // Get the localized value.
            // If we couldn't get the localized value than use the key as the value
            
            String finalLabel = uwcResourceBundle.get(prefix == null ? labels[i] : prefix + labels[i], null);
            
            if (null == finalLabel)
                finalLabel = labels[i];
            
            // Ok if we got a label than add it the option list or else ignore the option
            if (null != finalLabel) {
                options.add(new Option(finalLabel, values[i]));
            }
        }
        
        return options;
    } // getLocalizedOptionList
    
    public  static String[] getLocalizedOptListAsStringArray(UWCPreferences uwcResourceBundle, String prefix,
    String[] labels,
    String[] values) {
        if (labels == null || (labels != null && labels.length == 0))
            return null;
        String[] labelArray = new String[labels.length];
        String finalLabel = null;
        
        for (int i = 0; i < labels.length; i++) {
            finalLabel = uwcResourceBundle.get(prefix == null ? labels[i] : prefix + labels[i], values[i]);
            _utilsLogger.info("BNAlocalized value:" + finalLabel);
            labelArray[i] = finalLabel;
        }
        
        return labelArray;
        
    }
    
    public static String[] getMonthsOfYearAsNumbers() {
        return monthAsNumbers;
    }
    
    public static String getHoursValue(DateTime dateTime, String hoursFormat) {
        if (null == dateTime) {
            return null;
        }
        
        int hours = dateTime.get(Calendar.HOUR_OF_DAY);
        
        if ("24".equals(hoursFormat)) {
            return UWCConstants.hoursIn24HourFormatValues[hours];
        }
        
        // user is using %12 hours time format
        hours = (hours + 12 - 1) % 12;
        return UWCConstants.hoursIn12HourFormatValues[hours];
    } // getHoursValue()
    
    public static String getMinutesValue(DateTime dateTime, String hoursFormat) {
        if (null == dateTime) {
            return null;
        }
        
        int hours = dateTime.get(Calendar.HOUR_OF_DAY);
        
        // minutes are in five's
        int minutesIndex = dateTime.get(Calendar.MINUTE) / 5;
        
        if ("24".equals(hoursFormat)) {
            return UWCConstants.minutesIn24HourFormatValues[minutesIndex];
        }
        
        // user is using 12 hours time format, minutes index is shifted by 12
        // for the afternoon hours
        minutesIndex = (hours > 11 ? minutesIndex + 12 : minutesIndex);
        return UWCConstants.minutesIn12HourFormatValues[minutesIndex];
    } // getMinutesValue()
    
    public static String getDisplayableTimeZone(RequestContext requestContext,
    String timeZoneString) {
        
        if ((null == timeZoneString) || (timeZoneString.trim().equals(""))) {
            return timeZoneString;
        }
        
        try {
            int zoneIndexOfZone;
            
            zoneIndexOfZone = UWCUtils.isStringContainedInStringArray(timeZoneString,
            UWCConstants.northSouthAmericaTimeZoneValues, false);
            
            if (-1 != zoneIndexOfZone) {
                return UWCUserHelper.getLocalizedStringLabel(requestContext,
                "uwc-common-options-timezone-" + UWCConstants.northSouthAmericaTimeZoneNames[zoneIndexOfZone],
                timeZoneString);
            }
            
            zoneIndexOfZone = UWCUtils.isStringContainedInStringArray(timeZoneString,
            UWCConstants.europeAfricaTimeZoneValues, false);
            
            if (-1 != zoneIndexOfZone) {
                return UWCUserHelper.getLocalizedStringLabel(requestContext,
                "uwc-common-options-timezone-" + UWCConstants.europeAfricaTimeZoneNames[zoneIndexOfZone],
                timeZoneString);
            }
            
            zoneIndexOfZone = UWCUtils.isStringContainedInStringArray(timeZoneString,
            UWCConstants.asiaPacificRimTimeZoneValues, false);
            
            if (-1 != zoneIndexOfZone) {
                return UWCUserHelper.getLocalizedStringLabel(requestContext,
                "uwc-common-options-timezone-" + UWCConstants.asiaPacificRimTimeZoneNames[zoneIndexOfZone],
                timeZoneString);
            }
            
            // we couldn't find the corresponding ids, hence just return the
            // timezoneString itself
            return timeZoneString;
        } catch (Exception exception) {
            return timeZoneString;
        }
    }
    
    public static String getDisplayableHours(RequestContext requestContext,
    DateTime dateTime, String hoursFormat) {
        if (null == dateTime) {
            return null;
        }
        
        int hours = dateTime.get(Calendar.HOUR_OF_DAY);
        
        if ("24".equals(hoursFormat)) {
            return UWCUserHelper.getLocalizedStringLabel(requestContext, "uwc-common-"
            + UWCConstants.hoursIn24HourFormatNames[hours]);
        }
        
        // user is using %12 hours time format
        hours = (hours + 12 - 1) % 12;
        return UWCUserHelper.getLocalizedStringLabel(requestContext, "uwc-common-"
        + UWCConstants.hoursIn12HourFormatNames[hours]);
    } // getDisplayableHours()
    
    public static String getDisplayableMinutes(RequestContext requestContext,
    DateTime dateTime, String hoursFormat) {
        if (null == dateTime) {
            return null;
        }
        
        int hours = dateTime.get(Calendar.HOUR_OF_DAY);
        
        // minutes are in five's, index could be from 0 to 11
        int minutesIndex = dateTime.get(Calendar.MINUTE) / 5;
        
        if ("24".equals(hoursFormat)) {
            return UWCUserHelper.getLocalizedStringLabel(requestContext, "uwc-common-"
            + UWCConstants.minutesIn24HourFormatNames[minutesIndex]);
        }
        
        // user is using %12 hours time format, adjust the index to be in the range
        // 0 to 23
        minutesIndex = (hours > 11 ? minutesIndex + 12 : minutesIndex);
        
        return UWCUserHelper.getLocalizedStringLabel(requestContext, "uwc-common-"
        + UWCConstants.minutesIn12HourFormatNames[minutesIndex]);
    } // getDisplayableMinutes()
    
    /**
     * Get time string representation made of the localized hours and
     * minutes labels, without seconds.
     *
     *
     * @param requestContext context for the request
     * @param dateTime time instance
     * @param hoursFormat format 12 or 24 hr format
     *
     * @return Time as string
     */
    public static String getDisplayableTime(RequestContext requestContext,
    DateTime dateTime, String hoursFormat) {
        String hours = UWCUtils.getDisplayableHours(requestContext, dateTime,
        hoursFormat);
        String minutes = UWCUtils.getDisplayableMinutes(requestContext, dateTime,
        hoursFormat);
        
        if (null == hours)
            hours = "??";
        
        if (null == minutes) {
            minutes = ":??";
        }
        
        return hours + minutes;
        
    } //getDisplayableTime()
    
    public static String getYearValue(RequestContext requestContext,
    DateTime dateTime) {
        if (null != dateTime) {
            int yearIndex = dateTime.get(Calendar.YEAR) - 2000;
            
            if ((yearIndex >= 0) && (yearIndex <= 6)) {
                return UWCConstants.yearValues[yearIndex];
            } else {
                return Integer.toString(dateTime.get(Calendar.YEAR));
            }
        }
        
        return null;
    } // getYearValue()
    
    public static String getYearLabel(RequestContext requestContext,
    DateTime dateTime) {
        if (null != dateTime) {
            int yearIndex = dateTime.get(Calendar.YEAR) - 2000;
            
            if ((yearIndex >= 0) && (yearIndex <= 6)) {
                return UWCUserHelper.getLocalizedStringLabel(requestContext, "uwc-common-"
                + UWCConstants.yearNames[yearIndex]);
            } else {
                return Integer.toString(dateTime.get(Calendar.YEAR));
            }
        }
        
        return null;
    } // getYearLabel()
    
    public static String getDisplayableDate(RequestContext requestContext,
    DateTime dateTime, String dateFormat, String dateSeperator) {
        if (null == dateTime) {
            return null;
        }
        
        int monthIndex = dateTime.get(Calendar.MONTH);
        int dayIndex = dateTime.get(Calendar.DATE) - 1;
        
        String month = UWCUserHelper.getLocalizedStringLabel(requestContext, "uwc-common-"
        + UWCConstants.displayableMonthLabels[monthIndex]);
        String day = UWCUserHelper.getLocalizedStringLabel(requestContext, "uwc-common-"
        + UWCConstants.displayableDayLabels[dayIndex]);
        String year = UWCUtils.getYearLabel(requestContext, dateTime);
        
        if (null == month) {
            month = "??";
        }
        
        if (null == day) {
            day = "??";
        }
        
        if (null == year) {
            year = "????";
        }
        
        if (null == dateSeperator) {
            dateSeperator = "/";
        }
        
        if (null == dateFormat) {
            dateFormat = "M/D/Y";
        }
        
        NonSyncStringBuffer stringBuffer = new NonSyncStringBuffer(16);
        
        if ("D/M/Y".equalsIgnoreCase(dateFormat)) {
            stringBuffer.append(day);
            stringBuffer.append(dateSeperator);
            stringBuffer.append(month);
            stringBuffer.append(dateSeperator);
            stringBuffer.append(year);
        } else if ("Y/M/D".equalsIgnoreCase(dateFormat)) {
            stringBuffer.append(year);
            stringBuffer.append(dateSeperator);
            stringBuffer.append(month);
            stringBuffer.append(dateSeperator);
            stringBuffer.append(day);
        } else {
            // M/D/Y is default
            stringBuffer.append(month);
            stringBuffer.append(dateSeperator);
            stringBuffer.append(day);
            stringBuffer.append(dateSeperator);
            stringBuffer.append(year);
        }
        
        return stringBuffer.toString();
    } // getDisplayableDate()
    
    
    public static String getDisplayableDateWithoutYear(RequestContext requestContext,
    DateTime dateTime, String dateFormat, String dateSeperator) {
        if (null == dateTime) {
            return null;
        }
        
        int monthIndex = dateTime.get(Calendar.MONTH);
        int dayIndex = dateTime.get(Calendar.DATE) - 1;
        
        String month = UWCUserHelper.getLocalizedStringLabel(requestContext, "uwc-common-"
        + UWCConstants.displayableMonthLabels[monthIndex]);
        String day = UWCUserHelper.getLocalizedStringLabel(requestContext, "uwc-common-"
        + UWCConstants.displayableDayLabels[dayIndex]);
        
        if (null == month) {
            month = "??";
        }
        
        if (null == day) {
            day = "??";
        }
        
        if (null == dateSeperator) {
            dateSeperator = "/";
        }
        
        if (null == dateFormat) {
            dateFormat = "M/D/Y";
        }
        
        NonSyncStringBuffer stringBuffer = new NonSyncStringBuffer(8);
        
        if ("D/M/Y".equalsIgnoreCase(dateFormat)) {
            stringBuffer.append(day);
            stringBuffer.append(dateSeperator);
            stringBuffer.append(month);
        } else if ("Y/M/D".equalsIgnoreCase(dateFormat)) {
            stringBuffer.append(month);
            stringBuffer.append(dateSeperator);
            stringBuffer.append(day);
        } else {
            // M/D/Y is default
            stringBuffer.append(month);
            stringBuffer.append(dateSeperator);
            stringBuffer.append(day);
        }
        
        return stringBuffer.toString();
    }
    /*
     * Returns the time formatted with the locale time format of the given pattern
     */
    public static String getLocaleTimePerPattern(RequestContext Pagecontext, DateTime dateTime,
    String Timepattern, int DateTimelength) {
        
        if (null == dateTime) {
            return null;
        }
        
        UWCResourceBundleModel UWCResourceBundle = (UWCResourceBundleModel)
        Pagecontext.getModelManager().getModel(
        (uwcResourceBundleModelClass == null) ?
            (uwcResourceBundleModelClass = classForName("com.sun.uwc.common.model.UWCResourceBundleModel"))
            : uwcResourceBundleModelClass, "i18nModel", true);
        
        DateFormat timeFormat = UWCResourceBundle.getTimeFormat(Timepattern, DateTimelength);
        TimeZone tz = dateTime.getTimeZone();
        
        if (null != tz) {
            timeFormat.setTimeZone(tz);
        }
        
        Date date = dateTime.getTime();
        
        return timeFormat.format(date);
        
    }
    /*
     * Returns the date formatted with the locale date format of the given pattern
     */
    public static String getLocaleDatePerPattern(RequestContext Pagecontext, DateTime dateTime,
    String Datepattern, int DateTimelength) {
        
        if (null == dateTime) {
            return null;
        }
        
        UWCResourceBundleModel UWCResourceBundle = (UWCResourceBundleModel)
        Pagecontext.getModelManager().getModel(
        (uwcResourceBundleModelClass == null) ?
            (uwcResourceBundleModelClass = classForName("com.sun.uwc.common.model.UWCResourceBundleModel"))
            : uwcResourceBundleModelClass, "i18nModel", true);
        
        DateFormat dateFormat = UWCResourceBundle.getDateFormat(Datepattern, DateTimelength);
        TimeZone tz = dateTime.getTimeZone();
        
        if (null != tz) {
            dateFormat.setTimeZone(tz);
        }
        
        Date date = dateTime.getTime();
        return dateFormat.format(date);
        
    }
    
    public static String getDisplayableDayDate(RequestContext requestContext,
    DateTime dateTime) {
        if (null == dateTime) {
            return null;
        }
        
        NonSyncStringBuffer stringBuffer = new NonSyncStringBuffer(32);
        
        int weekdayIndex = dateTime.get(Calendar.DAY_OF_WEEK);
        int monthIndex = dateTime.get(Calendar.MONTH);
        int dayIndex = dateTime.get(Calendar.DATE) - 1;
        
        String weekday = UWCUserHelper.getLocalizedStringLabel(requestContext, "uwc-calclient-common-"
        + UWCConstants.daysOfWeekNames[weekdayIndex - 1]);
        String month = UWCUserHelper.getLocalizedStringLabel(requestContext, "uwc-common-"
        + UWCConstants.monthNames[monthIndex]);
        String day = UWCUserHelper.getLocalizedStringLabel(requestContext, "uwc-common-"
        + UWCConstants.displayableDayLabels[dayIndex]);
        String year = UWCUtils.getYearLabel(requestContext, dateTime);
        
        if (null == weekday) {
            weekday = "??";
        }
        
        if (null == month) {
            month = "??";
        }
        
        if (null == day) {
            day = "??";
        }
        
        if (null == year) {
            year = "????";
        }
        
        stringBuffer.append(weekday);
        stringBuffer.append(",");
        stringBuffer.append(" ");
        stringBuffer.append(month);
        stringBuffer.append(" ");
        stringBuffer.append(day);
        stringBuffer.append(",");
        stringBuffer.append(" ");
        stringBuffer.append(year);
        
        return stringBuffer.toString();
    } // getDisplayableDayDate()
    
    public static String getDisplayableMonth(RequestContext requestContext,
    DateTime dateTime) {
        if (null == dateTime) {
            return null;
        }
        
        NonSyncStringBuffer stringBuffer = new NonSyncStringBuffer(8);
        
        int monthIndex = dateTime.get(Calendar.MONTH);
        
        String month = UWCUserHelper.getLocalizedStringLabel(requestContext, "uwc-common-"
        + UWCConstants.monthNames[monthIndex]);
        String year = UWCUtils.getYearLabel(requestContext, dateTime);
        
        if (null == month) {
            month = "??";
        }
        
        if (null == year) {
            year = "????";
        }
        
        stringBuffer.append(month);
        stringBuffer.append(" ");
        stringBuffer.append(year);
        
        return stringBuffer.toString();
    } // getDisplayableMonth()
    
    public static String getDisplayableDateTime(RequestContext requestContext,
    DateTime dateTime, DateTime endTime, String dateFormat, String dateSeperator,
    String hoursFormat) {
        NonSyncStringBuffer stringBuffer = new NonSyncStringBuffer(32);
        
        // add date
        stringBuffer.append(UWCUtils.getDisplayableDate(requestContext,
        dateTime, dateFormat, dateSeperator));
        
        stringBuffer.append(" ");
        //add time
        stringBuffer.append(UWCUtils.getDisplayableTime(requestContext, dateTime,
        hoursFormat));
        
        stringBuffer.append(" ");
        
        Duration duration = null;
        
        try {
            duration = new Duration(dateTime, endTime);
        } catch (Exception exception) {
            duration = null; // bad luck!
        }
        
        // if required, add the duration
        if (null != duration) {
            stringBuffer.append("(");
            stringBuffer.append(duration.getHours());
            
            if (duration.getMinutes() > 5) {
                stringBuffer.append(".");
                stringBuffer.append(duration.getMinutes() / 6);
            }
            
            stringBuffer.append(" ");
            
            String hours = UWCUserHelper.getLocalizedStringLabel(requestContext,
            "uwc-calclient-options-hours", "hours");
            
            if (null == hours) {
                hours = "hours";
            }
            
            stringBuffer.append(hours);
            stringBuffer.append(")");
        }
        
        return stringBuffer.toString();
    }
    
    public static String getDisplayableContextName(RequestContext requestContext,
    String viewContext) {
        if ("day".equalsIgnoreCase(viewContext)) {
            return UWCUserHelper.getLocalizedStringLabel(requestContext, "uwc-calclient-toolbar-Day", "Day");
        }
        
        if ("week".equalsIgnoreCase(viewContext)) {
            return UWCUserHelper.getLocalizedStringLabel(requestContext, "uwc-calclient-toolbar-Week", "Week");
        }
        
        if ("month".equalsIgnoreCase(viewContext)) {
            return UWCUserHelper.getLocalizedStringLabel(requestContext, "uwc-calclient-toolbar-Month", "Month");
        }
        
        // all else fails, return Day view text
        return UWCUserHelper.getLocalizedStringLabel(requestContext, "uwc-calclient-toolbar-Day", "Day");
    } // getDisplayableContextName()
    
    public static String getDisplayableContextDuration(RequestContext requestContext,
    DateTime startDate, DateTime endDate, String viewContext) {
        if ("day".equalsIgnoreCase(viewContext)) {
            return UWCUtils.getDisplayableDayDate(requestContext, startDate);
        }
        
        if ("week".equalsIgnoreCase(viewContext)) {
            if ((null == startDate) || (null == endDate)) {
                return null;
            }
            
            int startMonthIndex = startDate.get(Calendar.MONTH);
            int startDayIndex = startDate.get(Calendar.DATE) - 1;
            int endMonthIndex = endDate.get(Calendar.MONTH);
            int endDayIndex = endDate.get(Calendar.DATE) - 1;
            
            String startMonth = UWCUserHelper.getLocalizedStringLabel(requestContext, "uwc-common-"
            + UWCConstants.monthNames[startMonthIndex]);
            String startDay = UWCUserHelper.getLocalizedStringLabel(requestContext, "uwc-common-"
            + UWCConstants.displayableDayLabels[startDayIndex]);
            String endMonth = UWCUserHelper.getLocalizedStringLabel(requestContext, "uwc-common-"
            + UWCConstants.monthNames[endMonthIndex]);
            String endDay = UWCUserHelper.getLocalizedStringLabel(requestContext, "uwc-common-"
            + UWCConstants.displayableDayLabels[endDayIndex]);
            String year = UWCUtils.getYearLabel(requestContext, endDate);
            
            if (null == startMonth) {
                startMonth = "??";
            }
            
            if (null == startDay) {
                startDay = "??";
            }
            
            if (null == endMonth) {
                endMonth = "??";
            }
            
            if (null == endDay) {
                endDay = "??";
            }
            
            if (null == year) {
                year = "????";
            }
            
            NonSyncStringBuffer stringBuffer = new NonSyncStringBuffer(32);
            
            stringBuffer.append(startMonth);
            stringBuffer.append(" ");
            stringBuffer.append(startDay);
            stringBuffer.append(" - ");
            stringBuffer.append(endMonth);
            stringBuffer.append(" ");
            stringBuffer.append(endDay);
            stringBuffer.append(",");
            stringBuffer.append(" ");
            stringBuffer.append(year);
            
            return stringBuffer.toString();
        }
        
        if ("month".equalsIgnoreCase(viewContext)) {
            if (null == startDate) {
                return null;
            }
            
            int monthIndex = startDate.get(Calendar.MONTH);
            
            String month = UWCUserHelper.getLocalizedStringLabel(requestContext, "uwc-common-"
            + UWCConstants.monthNames[monthIndex]);
            String year = UWCUtils.getYearLabel(requestContext, startDate);
            
            if (null == month) {
                month = "??";
            }
            
            if (null == year) {
                year = "????";
            }
            
            return (month + " " + year);
        }
        
        return UWCUtils.getDisplayableDayDate(requestContext, startDate);
    } // getDisplayableContextDuration()
    
    /**
     * Get the start of the time range incase we are in a shorter range
     * view. For example if we are in week view than get the start day
     * for that week. If we are in month view than get the start day for
     * that month.
     *
     */
    public static DateTime getContextStart(DateTime cDate, String view, int weekStart1) {
        if (null == cDate)
            return null;
        
        DateTime newDate = (DateTime) cDate.clone();
        
        // Set all time fields to zero
        
        newDate.setTime(0, 0, 0);
        newDate.set(Calendar.MILLISECOND, 0);
        
        if ("week".equalsIgnoreCase(view)) {
            int dayOfWeek = cDate.get(Calendar.DAY_OF_WEEK);
            
            // number of days to go back to reach the week start day
            int day_diff = (7 + (dayOfWeek - weekStart1)) % 7;
            newDate.add(Calendar.DAY_OF_YEAR, -day_diff);
            
        } else if ("month".equalsIgnoreCase(view)) {
            newDate.set(Calendar.DAY_OF_MONTH, 1);
            
        }
        
        return newDate;
    }
    
    /**
     * Get the end of the time range (week/month end day) incase we are in a shorter range
     * view. For example if we are in week view than get the end day
     * for that week. If we are in month view than get the end day for
     * that month.
     *
     */
    public static DateTime getContextEnd(DateTime cDate, String view) {
        if (null == cDate)
            return null;
        
        DateTime newDate = (DateTime) cDate.clone();
        
        if ("day".equalsIgnoreCase(view)) {
            // we need to set the end of day.
            newDate.add(Calendar.DAY_OF_YEAR, 1);
            newDate.add(Calendar.SECOND, -1);
        } else if ("week".equalsIgnoreCase(view)) {
            // we need to set the end of week.
            // whatever week start day
            
            newDate.add(Calendar.DAY_OF_YEAR, 7);
            newDate.add(Calendar.SECOND, -1);
            
        } else if ("month".equalsIgnoreCase(view)) {
            // we need to set the end day of the month:
            // move to next month and go back one second
            newDate.add(Calendar.MONTH, 1);
            newDate.add(Calendar.SECOND, -1);
        } else {
            newDate.add(Calendar.DAY_OF_YEAR, 1);
            newDate.add(Calendar.SECOND, -1);
            
        }
        return newDate;
    }
    
    public static TimeZone getTimeZone(String timeZoneId, boolean setDefaultToGMT) {
        if ((null == timeZoneId) || (timeZoneId.trim().equals(""))) {
            if (false == setDefaultToGMT) {
                return null;
            }
            
            timeZoneId = "GMT";
        }
        
        return TimeZone.getTimeZone(timeZoneId);
    } // public static TimeZone getTimeZone(String, boolean)
    
    public static DateTime  getDateTime(String dayValue, String monthValue,
    String yearValue, String hoursValue, String minutesValue, String secondsValue,
    String timezone) throws IllegalArgumentException, NumberFormatException {
        
        // First check if all the values that should come in as numbers (but are
        // actually strings)  are in our numbers range
        int dayIndex = UWCUtils.isStringContainedInStringArray(dayValue, UWCConstants.dayValues);
        int monthIndex = UWCUtils.isStringContainedInStringArray(monthValue, UWCConstants.monthValues);
        int yearIndex = UWCUtils.isStringContainedInStringArray(yearValue, UWCConstants.yearValues);
        
        if (dayIndex == -1) {
            throw new IllegalArgumentException("Invalid day");
        }
        
        if (monthIndex == -1) {
            throw new IllegalArgumentException("Invalid month");
        }
        
        if (yearIndex == -1) {
            throw new IllegalArgumentException("Invalid year");
        }
        
        // now these values are in range, but their type hasn't changed – they are
        // still strings! Convert to integer values
        int day = parseInteger(dayValue, "Couldn't parse day value");
        int year = parseInteger(yearValue, "Couldn't parse year value");
        int hours = parseInteger(hoursValue, "Couldn't parse hours value");
        int minutes = parseInteger(minutesValue, "Couldn't parse minutes value");
        int seconds = parseInteger(secondsValue, "Couldn't parse seconds value");
        
        // Hours range checking
        if ((hours < 0) || (hours > 23)) {
            throw new IllegalArgumentException("Invalid hours: Not between 0 and 23");
        }
        
        // minutes shouldn't be out of order, e.g. 10:99, make sure it becomes 11:39
        hours = hours + (minutes / 60);
        minutes = minutes % 60;
        seconds = seconds % 60;
        
        TimeZone tz = null;
        
        tz = UWCUtils.getTimeZone(timezone, false);
        
        
        DateTime newDateTime =
        (null == tz)
        ? new DateTime()
        : new DateTime(tz);
        
        newDateTime.setDate(year, monthIndex, day);
        
        newDateTime.setTime(hours, minutes, seconds);
        
        newDateTime.set(Calendar.MILLISECOND, 0);
        
        return newDateTime;
    } // getDateTime()
    
    public static int parseInteger(String number, String defaultErrorMessage)
    throws NumberFormatException {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException nfe) {
            throw new NumberFormatException(defaultErrorMessage);
        }
    }
    
    /**
     * Get a formatted datetime string belonging to pattern defined by the argument
     *
     */
    public static String getFormattedDateTime(DateTime dateFormat, String pattern) {
        if (null == dateFormat)
            return null;
        
        if (null == pattern)
            // default to RFC 822 like format
            pattern = "EEE, dd MMM yyyy HH:mm:ss z Z";
        
        TimeZone tz = dateFormat.getTimeZone();
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        
        if (null != tz)
            sdf.setTimeZone(tz);
        
        // make it strict
        sdf.setLenient(false);
        return sdf.format(dateFormat.getTime());
    } // getFormattedDateTime()
    
    /**
     * This method returns the request context path used as prefix in some href targets
     * This is the value of the webapp context as seen by the user.
     */
    public static String getContextPathPrefix(RequestContext req_context) {
        if (null == req_context) {
            return null;
        }
        
        HttpServletRequest request = req_context.getRequest();
        String context = request.getContextPath();
        
        if ((context == null || context.trim().equals("") ||
        context.equals("/"))) {
            return "/";
        }
        
        return (context.endsWith("/"))
        ? context
        : context + "/";
    }
    
    // returns the contextPath query/params string to be appeneded to the URL.
    // looks for the parameters in the HttpServletRequest object, if null then
    // looks for the param in the HashMap object. if any parameter is found, then
    // separates the parameters with "&", example of return value:
    // if leadingQuestionMark is set to FALSE:
    // "calid=xxx&ctx=day&cd=nnnnnn"
    // if leadingQuestionMark is set to TRUE:
    // "?calid=xxx&ctx=day&cd=nnnnnn"
    // if no params are found, returns "" String
    public static String getCtxQueryString(HttpServletRequest req, HashMap map,
    String[] params, boolean leadingQuestionMark) {
        String param = null;
        boolean paramFound = false;
        boolean reqNotNull = true, mapNotNull = true;
        
        if (null == req)
            reqNotNull = false;
        if (null == map)
            mapNotNull = false;
        
        if ((false == reqNotNull) && (false == mapNotNull))
            return "";
        
        if (null == params)
            params = UWCConstants.VIEW_CONTEXT_PARAMS;
        
        NonSyncStringBuffer nsbfCtxParams = new NonSyncStringBuffer(128);
        
        // first char will be '?'
        if (true == leadingQuestionMark)
            nsbfCtxParams.append("?");
        
        for (int index = 0, length = params.length; index < length; index++) {
            param = null;
            
            // first look for the parameters in the HttpServletRequest, it might
            // has been set by the caller
            if (true == reqNotNull)
                param = req.getParameter(params[index]);
            
            // if the parameter is not found in the request, look for it in the
            // passed-in hashmap, if it's non-null
            if ((null == param) && (true == mapNotNull))
                param = (String) map.get(params[index]);
            
            if (param != null) {
                if (true == paramFound)
                    nsbfCtxParams.append("&");
                
                paramFound = true;
                
                nsbfCtxParams.append(params[index]);
                
                nsbfCtxParams.append("=");
                nsbfCtxParams.append(param);
                
            } // (null != param)
        } // for (index < (length = param.length))
        
        if (false == paramFound)
            return "";
        
        return String.valueOf(nsbfCtxParams);
    } // getCtxQueryString()
    
    public static String getCalendarNameToDisplay(String calid, String calName,
    int maxLengthOfId, int maxLengthOfName) {
        if (null == calid) {
            throw new IllegalArgumentException("Calid is a mandatory parameter");
        }
        
        String displayableCalId = calid;
        
        // if maxLengthOfId is not positive, don't cut the id at all
        if ((0 < maxLengthOfId) && (displayableCalId.length() > maxLengthOfId)) {
            displayableCalId = displayableCalId.substring(0, maxLengthOfId) + "..";
        }
        
        // if maxLengthOfName is not positive, don't cut the name at all
        if ((0 < maxLengthOfName) && (null != calName) &&
        (calName.length() > maxLengthOfName)) {
            calName = calName.substring(0, maxLengthOfName) + "..";
        }
        
        return ((null != calName) ? (displayableCalId + " (" + calName + ") ") :
        displayableCalId);
    } // string -- getCalendarNameToDisplay(String, String, int, int)
    
    public static String getCalendarNameToDisplay(String calid, String calName) {
        return getCalendarNameToDisplay(calid, calName, 0, 0); // no trimming
    } // string -- getCalendarNameToDisplay(String, String)
    
    /**
     **************************************************************************
     * Checks with the store if the user has the specified permission rights on the
     * specified resource. If the op failed due to some reason, then returns -1.
     * else, returns 0.
     *
     * @param requestContext the context object of the request.
     * @param calId identifies the calendar whose perms are to be checked.
     * @param userId the uid whose perms are to be checked.
     * @param rights represents the rights that are being asked for, e.g. for
     * read-write access -- right = "rw".
     * @param resFile the resource against which perm rights are to be checked.
     * resFile may be "" or null, for all resources.
     * @return 0 if the principal has 'rights' rights on the 'resFile' resource,
     * -1 otherwise.
     **************************************************************************
     */
    public static int checkCalendarPermission(RequestContext requestContext,
    String calId, String userId, String rights, String resFile) {
        // try to get the calendar object from the calendar-id, this call  will
        // look through owned calendars and subscribed calendars and if that
        // fails, loads the calendar from the store
        UWCCalendar uwcCal = UWCUtils.getUWCCalendar(requestContext, calId, true);
        
        if (null == uwcCal) {
            return -1;
        }
        
        ICalendar cal = uwcCal.getCalendar();
        
        if (null == cal) {
            return -1;
        }
        
        boolean res = false;
        
        try {
            res = cal.isUserTheOwner(userId, true);
        } catch (Exception e) {
            if (_utilsLogger.isLoggable(Level.WARNING)) {
                _utilsLogger.warning("checkCalendarPermission: isUserTheOwner failed: " + e);
            }
            
            return -1; // op failed
        }
        
        // if userId is the owner of the calendar, then he has all rights on all
        // resources, so, no need to move forward
        if (true == res) {
            return 0; // user "userId" is the actual owner of the calendar
        }
        
        // calendar's acl has to be non-null or else this will never work
        CalendarACL calACL = uwcCal.getACL();
        
        if (null == calACL) {
            return -1;
        }
        
        try {
            res = calACL.checkPermission(userId, rights, resFile);
        } catch (UWCException exp) {
            if (_utilsLogger.isLoggable(Level.WARNING)) {
                _utilsLogger.warning("checkCalendarPermission: checkPermission failed: " + exp);
            }
            
            // ACL ops. failed
            return -1;
        }
        
        if (false == res) {
            return -1;
        } // if (false == res)
        
        return 0; // no errors
        
    } // int -- checkCalendarPermission(RequestContext, String, String, String, String)
    
    
    public static String getPercentValue(String percentName) {
        if (percentName == null) return "0";
        int percentIndex = isStringContainedInStringArray(percentName,
        UWCConstants.calendarTaskPercentValues, true);
        if (percentIndex != -1) {
            return UWCConstants.calendarTaskPercentValues[percentIndex];
        }
        percentIndex =
        isStringContainedInStringArray(percentName, UWCConstants.calendarTaskPercentNames, true);
        
        if (-1 == percentIndex) { // no match found, default to "not started" state
            return "0";
        }
        // return only the percentage, not the completion state
        return UWCConstants.calendarTaskPercentValues[percentIndex];
    }

    public static String getPercentText(String percentName) {
        
        if (percentName == null) return "0% (Not Started)";
        int percentIndex = isStringContainedInStringArray(percentName,
        UWCConstants.calendarTaskPercentValues, true);
        
        if (-1 == percentIndex) {
            // no match found, default to "not started" state
            return  "0% (Not Started)";
        }
        return UWCConstants.calendarTaskPercentNames[percentIndex];
    }
    
    /**
    Get the anonymous URL to access the calendarID passed as the second argument

     <code> http://<hostname>:<port number>/<context path>/?calid=<calid></code>
     *
     * @param req_ctx current request context
     * @param calid calid for the calendar to which the anon URL will
     * point to
     *
     * @return anon URL for req_ctx
     */
    public static String getAnonAccessURL(RequestContext req_ctx, String calid) {
        if ((calid == null) || (calid != null && calid.length() <= 0))
            return null;
        
        if (null == req_ctx)
            return null;
        
        HttpServletRequest request = req_ctx.getRequest();
        
        if (null == request)
            return null;
        
        String serverName = request.getServerName();
        int serverPort = request.getServerPort();
        
        if (serverName == null) {
            return null;
        }
        
        URL url = null;
        try
        {
            url = new URL("http", serverName, serverPort, "");
        } catch (Exception e) {
            if (_utilsLogger.isLoggable(Level.WARNING)) {
                _utilsLogger.warning("Exception: " + e.getMessage() +
                " Returning Null");
            }
            return null;
        }
        String ctxPath = req_ctx.getRequest().getContextPath();
        
        // unless the context path is "/" itself, append "/" to it
        String resPath = "/".equals(ctxPath)? ctxPath : ctxPath + "/";
        
        StringBuffer strBuf = new StringBuffer(url.toString()).append(
        resPath).append(
        "?calid").append("=").append(calid);
        
        
        
        return strBuf.toString();
    } // String -- static String getAnonAccessURL(RequestContext, String)
    
    public static String getViewURLFromCtx(String contextName) {
        if ((contextName == null) || (contextName.equals("day"))) {
            // Date( calid )
            return "DayView";
        } else   if (contextName.equals("week")) {
            // Week( calid )
            return "WeekView";
        } else  if (contextName.equals("month")) {
            // Month( calid )
            return "MonthView";
        } else if (contextName.equals("year")) {
            // Year( calid )
            return "YearView";
        } else
            return "DayView";
    }
    public static String unescape_crlf(String str) {
        if ((str != null && str.length() == 0) || str == null) return " ";
        char[] arr = str.toCharArray();
        NonSyncStringBuffer nsb = new NonSyncStringBuffer("");
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == '$')
                nsb.append('\n');
            else if (arr[i] == '\\') {
                if (arr[i+1] == '2' && arr[i+2] == '4')
                    nsb.append('$');
                else if (arr[i+1] == '3' && arr[i+2] == 'a')
                    nsb.append(':');
                else if (arr[i+1] == '2' && arr[i+2] == '2')
                    nsb.append('\"');
                else if (arr[i+1] == '7' && arr[i+2] == 'c')
                    nsb.append('|');
                else if (arr[i+1] == '2' && arr[i+2] == '5')
                    nsb.append('%');
                else if (arr[i+1] == '5' && arr[i+2] == 'e')
                    nsb.append('^');
                else if (arr[i+1] == '5' && arr[i+2] == 'c')
                    nsb.append('\\');
                else if (arr[i+1] == '2' && arr[i+2] == '8')
                    nsb.append('(');
                else if (arr[i+1] == '2' && arr[i+2] == '9')
                    nsb.append(')');
                i += 2;
            } else {
                nsb.append(arr[i]);
            }
        }
        return nsb.toString();
    } /*unescape_CRLF()*/
    
    public static String escape_crlf(String str) {
        if ((str != null && str.length() == 0) || str == null) return " ";
        char[] arr = str.toCharArray();
        NonSyncStringBuffer nsb = new NonSyncStringBuffer("");
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == '$') nsb.append("\\24");
            else if (arr[i] == '\r')  {
                nsb.append('$');
                if (i + 1 < arr.length && arr[i+1] == '\n') i++;
            } else if (arr[i] == '\n') {
                nsb.append('$');
            }
            else if (arr[i] == ':') nsb.append("\\3a");
            else if (arr[i] == '\"') nsb.append("\\22");
            else if (arr[i] == '|') nsb.append("\\7c");
            else if (arr[i] == '%') nsb.append("\\25");
            else if (arr[i] == '^') nsb.append("\\5e");
            else if (arr[i] == '\\') nsb.append("\\5c");
            else if (arr[i] == '(') nsb.append("\\28");
            else if (arr[i] == ')') nsb.append("\\29");
            else nsb.append(arr[i]);
        }
        return nsb.toString();
    }/*escape_CRLF()*/
    
    // For a sieve quoted string: a backslash and a double quote get a backslash before them,
    // e.g. a"b\c becomes a\"b\\c; unEscape undoes it.
    public static String escape(String str) {
        return str.replaceAll("([\\\\\"])", "\\\\$1");
    }
    
    public static String unEscape(String str) {
        return str.replaceAll("\\\\([\\\\\"])", "$1");
    }
    
    // Mapping for viewContext field for mail filter rules
    public static String mapFieldName (RequestContext rc, String fieldValues[]){
        
        if (fieldValues == null || fieldValues[0] == null) return "";
        if (fieldValues[0].equalsIgnoreCase("From"))
            return UWCUserHelper.getLocalizedLabel(rc, "sender-label", "uwc-mail-options-");
        if (fieldValues[0].equalsIgnoreCase("Subject"))
            return UWCUserHelper.getLocalizedLabel(rc, "subject-label", "uwc-mail-options-");
        if (fieldValues.length >= 3 && fieldValues[0].equalsIgnoreCase("To") &&
        fieldValues[1].equalsIgnoreCase("Cc") &&
        fieldValues[2].equalsIgnoreCase("Bcc"))
            return UWCUserHelper.getLocalizedLabel(rc, "recipient-label", "uwc-mail-options-");
        return "INVALID-FIELD";
    }
    
    // Mapping for viewContext operator for mail filter rules
    public static String mapOperator (RequestContext rc, FilterCondition fCond){
        String operator = fCond.getCompOperator();
        boolean isNegated = fCond.isNegated();
        String value = fCond.getFieldValueList()[0];
        
        if (operator.equals(":contains")){
            if (isNegated) return UWCUserHelper.getLocalizedLabel(rc, "doesnotcontain-label", "uwc-mail-options-");
            else return UWCUserHelper.getLocalizedLabel(rc, "contains-label", "uwc-mail-options-");
        }
        if (operator.equals(":is")){
            if (isNegated) return UWCUserHelper.getLocalizedLabel(rc, "isnot-label", "uwc-mail-options-");
            else return UWCUserHelper.getLocalizedLabel(rc, "is-label", "uwc-mail-options-");
        }
        if (operator.equals(":matches")){
            // check if the string startswith *
            if (value.startsWith("*")) //endswith
                return UWCUserHelper.getLocalizedLabel(rc, "endswith-label", "uwc-mail-options-");
            // check if the string endswith *
            if (value.endsWith("*")) //beginswith
                return UWCUserHelper.getLocalizedLabel(rc, "beginswith-label", "uwc-mail-options-");
            // no leading or trailing asterisk, then this is matches
            return UWCUserHelper.getLocalizedLabel(rc, "matches-label", "uwc-mail-options-");
        }
        if (operator.equals(":under")){
            return UWCUserHelper.getLocalizedLabel(rc, "sizeUnder-label", "uwc-mail-options-");
        }
        if (operator.equals(":over")){
            return UWCUserHelper.getLocalizedLabel(rc, "sizeOver-label", "uwc-mail-options-");
        }
        return "INVALID-OPERATOR";
    }
    
    // Mapping for viewContext comand for mail filter rules
    public static String mapCommandName (RequestContext rc, FilterAction fAction, boolean isMobileUser){
        String commandName = fAction.getCommandName();
        fAction.getArgument();
        
        if (commandName.equals("fileinto")) return UWCUserHelper.getLocalizedLabel(rc, "filemsg-action", "uwc-mail-options-");
        if (commandName.equals("redirect")) {
            if (isMobileUser) return UWCUserHelper.getLocalizedLabel(rc, "fwdmsgmobile-action", "uwc-mail-options-");
            else return UWCUserHelper.getLocalizedLabel(rc, "fwdmsg-action", "uwc-mail-options-");
        }
        if (commandName.equals("keep")) return UWCUserHelper.getLocalizedLabel(rc, "keepcopy-action", "uwc-mail-options-");
        if (commandName.equals("discard")) return UWCUserHelper.getLocalizedLabel(rc, "discardmsg-action", "uwc-mail-options-");
        if (commandName.equals("stop") || commandName.equals("require")) return "";
        
        return "INVALID-ACTIONCOMMAND";
        
    }
    
    public static String convertUnderScoreToHypen(String str) {
        if( null !=str) {
            str = str.trim();
            str = str.toLowerCase();
            
            if(str.indexOf(UNDERSCORE)>-1)
                str = str.replaceAll(UNDERSCORE, HYPHEN);
        }
        return str;
    }
    
    /**
     * Parses the string to replace tags <script> </script> with entity codes of "<" and ">"
     *
     * @param str the string to be renderered as HTML
     * @return String formatted string
     */
    public static String renderHTML(String str) {
        if (false == UWCApplicationHelper.getRenderHTML()) {
            // check if installer has ordered for raw html.
            // if not escape it
            str = HtmlUtil.escape(str);
        } else {
            NonSyncStringBuffer sb = null;
            boolean tagOpen = false;


            sb = new NonSyncStringBuffer();
            
            for (int i=0;i<str.length();i++) {
                char ch = str.charAt(i);
                switch(ch){
                    case '<':
                    int tagEnd = str.indexOf('>', i + 1);
                    if (isScriptTag(str.substring(i + 1, (tagEnd < 0) ? str.length() : tagEnd))) {
                        // script found
                        tagOpen = true;
                        
                        sb.append(LT) ;
                    } else {
                        sb.append(ch);
                    }
                    break;
                    
                    case '>':
                    if (tagOpen) {
                        tagOpen = false;
                        sb.append(GT);
                    } else {
                        sb.append(ch);
                    }
                    break;
                    default:
                    sb.append(ch);
                    break;
                }
            }
            str = sb.toString();
        }
        
        return str;
    }
    
    public static boolean isScriptTag(String tag) {
        return tag.matches("(?is)\\s*/?\\s*(java)?script\\b.*")
            || tag.matches("(?is).*[\\s/\"']on[a-z]+\\s*=.*");
    }
    
    /**
     * Get the Host header from the URL entered by the user. It is important to get the host header from the
     * servlet Request as user could have entered http://server.example/users/ or http://host.example/users
     * etc.
     */
    public static String getHostHeaderFromURL(HttpServletRequest request) {
        String hostQalifiedDomain = request.getHeader("Host");
        
        // typical value of hostQualifiedDomain would be
        //   host.example:80
        // remove portion after :
        if(null != hostQalifiedDomain) {
            int detach = hostQalifiedDomain.indexOf(":");
            if(detach != -1)
                hostQalifiedDomain = hostQalifiedDomain.substring(0, detach);
        }
        return hostQalifiedDomain;
        
    }
    /**
     *  check if the URL contains the domain
     */
    public static String domainFromURL(HttpServletRequest request, UWCDomainManager domainManager) {
        String hostQalifiedDomain = null;
        
        String hostHeader = getHostHeaderFromURL(request);
        
        if(hostHeader == null) return null;
        
        _utilsLogger.finest("Host Header = " + hostHeader);
        
        _utilsLogger.finest("Host Header after port seperation = " + hostHeader);
        
        int firstDot;
        while(hostHeader.indexOf(".") != -1) {
            firstDot = hostHeader.indexOf(".");
            if(firstDot == -1) continue;
            _utilsLogger.finest("Host Header = " + hostHeader);
            boolean isDomain = false;
            try {
                isDomain = domainManager.loadDomain(hostHeader);
            } catch(UWCException uwcExp) {
                _utilsLogger.finest(uwcExp.getMessage());
            }
            
            if(isDomain) {
                hostQalifiedDomain = hostHeader;
                break;
            }
            hostHeader = hostHeader.substring(firstDot+1);
        }
        return hostQalifiedDomain;
        
    }
    
    
    /**
     * Check whether the year of the given date lies between 2000 and 2006.
     */
    public static boolean checkDateSpan( DateTime endDate) {
        _utilsLogger.finest("Entering checkDateSpan()");
        int year = endDate.get(Calendar.YEAR);
        
        _utilsLogger.finest("Year is = " + year);
        
        if (year < 2000 || year > 2006) {
            return false;
        }
        return true;
    }
    
    static Class uwcResourceBundleModelClass;
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
