package com.sun.uwc.calclient.model;

import com.meltatra.jato.util.NonSyncStringBuffer;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.util.UWCLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This abstraction is useful when client wants to perform operations over a group of calendars at a time
 */
public class CalendarGroup {

    private static Logger _calLogger = UWCLogger.getLogger("uwc.calclient");

    /** Name of the group */
    private String _name;
    /** Calendar Ids belonging to this group */
    private String[] _calids;
    /** Time zone mode */
    private String _tzmode;
    /** Time zone */
    private String _tz;
    /** Flag telling whether to merge or not */
    private String _mergeInDayView;
    /** description about the group */
    private String _desc;
    
    /** State of the group: 0 when created empty, 1 when parsed from a string */
    private int state = 0;


    /** Total number of attributes represention a group */
    private static final int REQUIRED_ATTR_TOKENLEN = 6;

    /**
     * split takes a regular expression, where a bare "$" is an end anchor, so the parser needs the
     * escaped form. The writer uses the plain one.
     */
    private static final String ICSSET_STRING_SEPARATOR_ESCAPED = "\\$";

    private static final String ICSSET_STRING_SEPARATOR = "$";

    private static final String ICSSET_SUBSTRING_SEPARATOR = ";";

    private static final String ICSSET_NAME_VALUE_SEPARATOR = "=";

    /**
     * toString writes these defaults for unset fields, and setValue uses them on empty input.
     */
    private static final String DEFAULT_TZ_MODE = "default";

    private static final String DEFAULT_MERGE_IN_DAYVIEW = "false";


    /**
     * Constructor for creating an empty group.
     * It is like creating a set this way
     * <CODE>
     *      CalendarGroup cg = new CalendarGroup();
     *      cg.setValue("name","Test group");
     * </CODE>
     */
    public CalendarGroup() {
            // State 0 makes toString insist on a name.
            state = 0;
    }

    /**
     *
     * Constructor for creating a group from an icsSet string.
     *
     * @param icsSetString icsSet string representing the icsSetString
     * @throws UWCException if the given string is not valid group string
     */
    public CalendarGroup(String icsSetString) throws UWCException {
        _calLogger.entering("CalendarGroup","Constructor");
        
        // State 1 skips the name check in toString, since parsing already requires a name.
        state = 1;
        parseIcsSetString(icsSetString);
        _calLogger.exiting("CalendarGroup","Constructor");
     }

    /**
     * Parses teh given ics string and initialise properties into this object
     * If icsset string contains no value for attribute then that attribute is not set
     * @param icsSetString icsSet string representing the icsSetString
     * @throws UWCException
     */
    private void parseIcsSetString(String icsSetString) throws UWCException {
            _calLogger.entering("CalendarGroup","parseIcsSetString");

	    // icsSet is composed of $-separated name=value pairs
            String[] tokens = icsSetString.split(ICSSET_STRING_SEPARATOR_ESCAPED);
            // Exactly six fields, in fixed order: name, calendar, tzmode, tz, mergeInDayView,
            // description. Keys match ignoring case. For example,
            // "name=Work$calendar=a;b$tzmode=default$tz=$mergeInDayView=false$description=x".
            if( tokens ==null || tokens.length != REQUIRED_ATTR_TOKENLEN )  {
                    throw new UWCException(UWCException.INVALID_ICS_SET_FORMAT);
            }
            //Parse the group name 
            int i = 0;
            // Only the text between the first and second "=" is kept; toString escapes "=" in the
            // name and description. "name=" splits to one token and is rejected.
            String[] congname = tokens[i++].split(ICSSET_NAME_VALUE_SEPARATOR);
            if( ! congname[0].equalsIgnoreCase("name") || congname.length < 2) {
                    throw new UWCException(UWCException.INVALID_ICS_SET_FORMAT);
            }

            _name = unescape(congname[1]);
            //Parse the Calendar Id's list
            String[] calids = tokens[i++].split(ICSSET_NAME_VALUE_SEPARATOR);
            if( ! calids[0].equalsIgnoreCase("calendar")) {
                    throw new UWCException(UWCException.INVALID_ICS_SET_FORMAT);
            }
            // "calendar=" with no ids leaves _calids null. Ids are separated by ';'.
            if(calids.length > 1)
                _calids = calids[1].split(ICSSET_SUBSTRING_SEPARATOR);

            //Parse the timezone mode
            String[] timeZoneMode = tokens[i++].split(ICSSET_NAME_VALUE_SEPARATOR);
            if( ! timeZoneMode[0].equalsIgnoreCase("tzmode") || timeZoneMode.length < 2) {
                    throw new UWCException(UWCException.INVALID_ICS_SET_FORMAT);
            }

            _tzmode = timeZoneMode[1];

            //Parse the TimeZone
            String[] timeZone = tokens[i++].split(ICSSET_NAME_VALUE_SEPARATOR);
            if( ! timeZone[0].equalsIgnoreCase("tz")) {
                    throw new UWCException(UWCException.INVALID_ICS_SET_FORMAT);
            }
            // "tz=" leaves _tz null, because split drops the empty trailing value. The same holds
            // for description.
            if( timeZone.length > 1 )
                    _tz = timeZone[1];

            //Parse the mergeInDayView property 
            String[] conmerge = tokens[i++].split(ICSSET_NAME_VALUE_SEPARATOR);
            if( ! conmerge[0].equalsIgnoreCase("mergeInDayView") || conmerge.length < 2) {
                    throw new UWCException(UWCException.INVALID_ICS_SET_FORMAT);
            }

            _mergeInDayView = conmerge[1];

            //Parse the description
            String[] condesc = tokens[i++].split(ICSSET_NAME_VALUE_SEPARATOR);
            if( ! condesc[0].equalsIgnoreCase("description") ) {
                    throw new UWCException(UWCException.INVALID_ICS_SET_FORMAT);
            }

            if( condesc.length > 1 )
                _desc = unescape(condesc[1]);


            _calLogger.exiting("CalendarGroup","parseIcsSetString");
    }

    /**
     * Returns the name of the group
     * @return name of the group
     *
     */
    public String getGroupName() {
            return _name;
    }


    /**
     * set Name of the group
     * @param groupname name of the group
     */
    public void setGroupName(String groupname) {
            _name = groupname;
    }
    
    /**
     * Returns the Calendar id list
     *
     * @return String[] list of Calendar id's 
     */
    public String[] getGroupMembers() {
            return _calids;
    }
    
    /**
     * Set the list of calendar names
     *
     * @param calids list of calendar id's
     *
     */
    public void setGroupMembers(String[] calids) {
            _calids = calids;
    }

    /**
     * Returns the timezone mode
     *
     * @return String timezone mode
     */
    public String getTimeZoneMode() {
            return _tzmode;
    }

    /**
     * set timeZone mode
     *
     * @param tzmode time zone mode
     */
    public void setTimeZoneMode(String tzmode) {
            _tzmode = tzmode;
    }

    /**
     * Returns the time zone
     *
     * @return String timezone 
     */
    public String getTZ() {
            return _tz;
    }

    /**
     * set timeZone 
     *
     * @param tz time zone 
     */
    public void setTimeZone(String tz) {
            _tz = tz;
    }

    /**
     * Returns whether to merge or not
     *
     * @return String containing the flag for merging
     */
    public String getMergeInDayView() {
            return _mergeInDayView;
    }

    /**
     * set whether to merge or not
     *
     * @param mergeInDayView flag for merging
     */
    public void setMergeInDayView(String mergeInDayView) {
            _mergeInDayView = mergeInDayView;
    }

    /**
     * Returns the group description
     *
     * @return String for description 
     */
    public String getGroupDescription() {
            return _desc;
    }
    
    /**
     * set Description for the group
     * @param groupDesc group description 
     */
    public void setGroupDescription(String groupDesc) {
            _desc = groupDesc;
    } 

    /**
     * Returns the value of the property passed
     *
     * @param property - property to be know <CODE>CalendarGroup</CODE> properties
     * @return String value of the property
     */
    public String getValue(String property) {
        if(property == null || (property != null && property.length() == 0)) {
            throw new IllegalArgumentException("Invalid value give for the property to be read");
        }
        
        if( property.equals("name")) {
                return _name;
        } else if(property.equals("calendar")) {
                // Only the first id is returned. getValues returns them all.
                if(_calids == null || _calids.length == 0)
                    return null;
                return _calids[0];
        } else if(property.equals("tzmode")) {
                return _tzmode;
        } else if(property.equals("tz")) {
                return _tz;
        } else if(property.equals("mergeInDayView")) {
                return _mergeInDayView;
        } else if(property.equals("description")) {
                return _desc;
        } else {
                return null;
        }

    }

    /**
     * Returns the values of the property passed in String Array.
     * Basically this is for this property <code>calendar</code>, since 
     * it can contain multiple values Rest of the property just contains
     * single value.
     *
     * @param property - property to be know among <CODE>CalendarGroup</CODE> properties
     * @return String value of the property
     */
    public String[] getValues(String property) {
        if(property == null || (property != null && property.length() == 0)) {
            throw new IllegalArgumentException("Invalid value give for the property to be read");
        }
        
        if( property.equals("name") || property.equals("tzmode")  || property.equals("tz") ||
                    property.equals("mergeInDayView") || property.equals("description")) {
                // Single-valued properties come back wrapped in a one-element array.
                String[] returnValue = new String[1];
                returnValue[0] = getValue(property);
                return returnValue;
        } else if(property.equals("calendar")) {
                return _calids;
        } else {
                return null;
        }

    }

    /**
     * sets the value of the property passed
     *
     * @param property - property to be set among <CODE>CalendarGroup</CODE> properties
     * @param value to be set for the property
     *
     */
    public void setValue(String property, String value) {

        if(property == null || (property != null && property.length() == 0)) {
            throw new IllegalArgumentException("Invalid value give for the property to be set");
        }

        // Names match exactly here, unlike the case-insensitive parser. Unknown names change
        // nothing.
        if( property.equals("name")) {
                if(value == null || value.length() == 0) {
                        throw new IllegalArgumentException("It is a required property and can't be empty");
                }
                _name = value; 
        } 

        if(property.equals("calendar")) {
                if(value == null || value.length() == 0) {
                        throw new IllegalArgumentException("It is a required property and can't be empty");
                }
                // Replaces the whole member list with this one id.
                _calids = new String[1];
                _calids[0] = value;
        } 

        if(property.equals("tzmode")) {
                // Null or empty resets to the default.
                if(value != null && value.length() != 0) {
                        _tzmode = value;
                } else {
                        _tzmode = DEFAULT_TZ_MODE;
                }
        } 

        if(property.equals("tz")) {
                _tz = value;
        } 

        if(property.equals("mergeInDayView")) {
                if(value != null && value.length() != 0) {
                        _mergeInDayView = value;
                } else {
                        _mergeInDayView = DEFAULT_MERGE_IN_DAYVIEW;
                }
        } 

        if(property.equals("description")) {
                _desc = value; 
        } 
    }

    /**
     * set the value of the property passed in String Array.
     * This is for the property <code>calendar</code>.
     * Rest of the property just contains single value.
     *
     * @param property - property to be set among <CODE>CalendarGroup</CODE> properties
     * @param values to be set for the property
     *
     */
    public void setValues(String property, String[] values) { 

        if(property == null || (property != null && property.length() == 0)) {
            throw new IllegalArgumentException("Invalid value give for the property to be set");
        }

        if( property.equals("name") || property.equals("tzmode")  || property.equals("tz") ||
                    property.equals("mergeInDayView") || property.equals("description")) {
                // Only the first element is used for single-valued properties.
                setValue(property,values[0]);
                    
        } 

        if(property.equals("calendar")) {
                if(values == null || values.length == 0) {
                        throw new IllegalArgumentException("It is a required property and can't be empty");
                }
                // The array is stored as given, so later changes by the caller show through.
                _calids = values;
        } 
    }
    
    /**
     * Converts the CalendarGroup to icsSet string
     *
     * @return String representation of the group
     */
    public String toString() {
            _calLogger.entering("CalendarGroup","toString");
            // A group created empty must be named before it is written.
            if(state == 0 && _name == null)
                    throw new IllegalArgumentException("Group name can't be empty");

            NonSyncStringBuffer icsset = new NonSyncStringBuffer();
            icsset.append("name");
            icsset.append(ICSSET_NAME_VALUE_SEPARATOR);
            icsset.append(escape(_name));
            icsset.append(ICSSET_STRING_SEPARATOR);
            icsset.append("calendar");
            icsset.append(ICSSET_NAME_VALUE_SEPARATOR);
            // Ids are joined by ';'. A null list writes a lone ';'.
            if(_calids != null) {
                    for(int i=0; i< _calids.length; i++) {
                            icsset.append(_calids[i]);
                            if(i<_calids.length - 1)
                                icsset.append(ICSSET_SUBSTRING_SEPARATOR);
                    }
            } else {
                    icsset.append(ICSSET_SUBSTRING_SEPARATOR);
            }

            icsset.append(ICSSET_STRING_SEPARATOR);
            icsset.append("tzmode");
            icsset.append(ICSSET_NAME_VALUE_SEPARATOR);
            // Unset fields get defaults or empty values, so the output always has six fields in
            // parse order.
            icsset.append((_tzmode == null ? DEFAULT_TZ_MODE : _tzmode));
            icsset.append(ICSSET_STRING_SEPARATOR);
            icsset.append("tz");
            icsset.append(ICSSET_NAME_VALUE_SEPARATOR);
            icsset.append((_tz == null ? "": _tz));
            icsset.append(ICSSET_STRING_SEPARATOR);
            icsset.append("mergeInDayView");
            icsset.append(ICSSET_NAME_VALUE_SEPARATOR);
            icsset.append((_mergeInDayView == null ? DEFAULT_MERGE_IN_DAYVIEW : _mergeInDayView));
            icsset.append(ICSSET_STRING_SEPARATOR);
            icsset.append("description");
            icsset.append(ICSSET_NAME_VALUE_SEPARATOR);
            icsset.append((_desc == null ? "": escape(_desc)));


            if(_calLogger.isLoggable(Level.INFO))
                    _calLogger.info("icsSet:" + icsset);

            _calLogger.exiting("CalendarGroup","toString");

            return new String(icsset.toString());
    }

    /**
     * The name and description may hold the separators: "%", "$" and "=" are written as "%25",
     * "%24" and "%3D", and unescape reads them back.
     */
    private static String escape(String value) {
            return value.replace("%", "%25").replace("$", "%24").replace("=", "%3D");
    }

    private static String unescape(String value) {
            return value.replace("%24", "$").replace("%3D", "=").replace("%25", "%");
    }

}
