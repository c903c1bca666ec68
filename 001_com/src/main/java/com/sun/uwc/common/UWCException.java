/*
 * Pairs a numeric reason code with a message taken from a static table indexed by that code. The
 * int constructors map any code outside 0 to LAST_ERROR-1 onto UNKNOWN_REASON. They use that table
 * entry as the message, or as its start, and store the mapped code for getReason. The two-argument
 * form also appends caller details to the message and keeps them for getDetails. Because the code
 * is used directly as the array index, the constants and the table must stay aligned position by
 * position.
 */
package com.sun.uwc.common;

/**
 * This is a checked exception, so callers must catch or declare it; UWCErrorPageletView catches it
 * around its resource bundle lookup.
 */
public class UWCException  extends Exception {


    /**
     * The no-argument and String constructors leave _reason at 0 and _details at "". getReason
     * then returns 0, which matches no named constant but indexes the " Success" table entry.
     */
    public UWCException() {
    }


    /**
     * The given text becomes the message exactly as passed, without any table lookup.
     */
    public UWCException(String s) {
        super(s);
    }


    /**
     * Delegates to the String constructor with the table entry, then repeats the range test to
     * store the mapped code. For example, new UWCException(INVALID_DAY) has message " Invalid day"
     * and reason 6, while -3 or 85 both give " Unknown reason" and reason 42.
     */
    public UWCException(int reason) {
        // The range test must sit inside the argument expression because this(...) has to be the
        // first statement. Without it, a code below 0 or of LAST_ERROR and above would throw
        // ArrayIndexOutOfBoundsException while the exception is being built.
        this(_messageTable[(((reason < 0) || (reason >= LAST_ERROR))?
				UNKNOWN_REASON : reason)]);

        // Repeats the same bounds as the lookup above, so getReason always names the entry whose
        // text the message starts with.
        if ( (reason < 0) || (reason >= LAST_ERROR)) {
            _reason=UNKNOWN_REASON;
        } else {
            _reason = reason;
        }
    }

    /**
     * The message is the entry plus " : " plus the details. For example, (LOGIN_FAILED, "bad
     * password") gives " Login failed : bad password" with reason 40. A null details value is
     * concatenated as "null" into the message.
     */
    public UWCException(int reason, String details) {
        super(_messageTable[(((reason < 0) || (reason >= LAST_ERROR))?
				UNKNOWN_REASON : reason)] + " : " + details);

        if ( (reason < 0) || (reason >= LAST_ERROR)) {
            _reason = UNKNOWN_REASON;
        } else {
            _reason = reason;
        }
	// Only a non-null value replaces the "" default, so getDetails never returns null.
	if(details != null)
	    _details = details;
    }

    /**
     * Returns the mapped code: 0 for the no-argument and String constructors, otherwise a value
     * from 1 to 84, with UNKNOWN_REASON standing in for out-of-range input.
     */
    public int getReason() {
        return(_reason);
    }

    /**
     * Returns details only as passed to the two-argument constructor; every other constructor
     * leaves "".
     */
    public String getDetails() {
        return(_details);
    }

    /**
     * With the example above this yields "Details:bad password\n Login failed : bad password", so
     * details passed to the two-argument constructor appear twice. The other constructors produce
     * "Details:" followed directly by the newline and the message.
     */
    public String toString() {
        return("Details:" +
            _details +
            "\n" +
            getMessage());
    }


    private int _reason = 0;
    private String _details = "";

    /**
     * Each constant is an index into _messageTable. The values run from 1 through 84 without gaps,
     * leaving 0 for the table's success entry.
     */
    public static final int CALENDAR_NOT_FOUND = 1;
    public static final int CALENDAR_INVALID_START_DATE = 2;
    public static final int CALENDAR_INVALID_END_DATE = 3;
    public static final int CALENDAR_OUT_OF_RANGE = 4;
    public static final int INVALID_CALENDAR = 5;
    public static final int INVALID_DAY = 6;
    public static final int INVALID_WEEK = 7;
    public static final int INVALID_MONTH = 8;
    public static final int INVALID_YEAR = 9;
    public static final int INVALID_DATE = 10;
    public static final int INVALID_EVENT = 11;
    public static final int INVALID_TASK = 12;
    public static final int INSUFFICIENT_CAL_PERMISSION = 13;
    public static final int CONFIG_FILE_NOT_FOUND = 14;
    public static final int CONFIG_FILE_PARSE_ERROR = 15;
    public static final int IMPORT_CALENDAR_FAILED = 16;
    public static final int EXPORT_CALENDAR_FAILED = 17;
    public static final int EVENT_CREATION_FAILED = 18;
    public static final int TASK_CREATION_FAILED = 19;
    public static final int EVENT_UPDATE_FAILED = 20;
    public static final int TASK_UPDATE_FAILED = 21;
    public static final int EVENT_DELETE_FAILED = 22;
    public static final int TASK_DELETE_FAILED = 23;
    
    public static final int CALENDAR_CREATION_FAILED = 24;
    public static final int CALENDAR_UPDATE_FAILED = 25;
    public static final int CALENDAR_DELETE_FAILED = 26;
    public static final int CALENDAR_GROUP_CREATION_FAILED = 27;
    public static final int CALENDAR_GROUP_UPDATE_FAILED = 28;
    public static final int CALENDAR_GROUP_DELETE_FAILED = 29;
    public static final int INVALID_GLOBAL_PREFERENCE_ATTRIBUTE = 30;
    public static final int INVALID_ADDRESS_BOOK_PREFERENCE_ATTRIBUTE = 31;
    public static final int INVALID_MAIL_PREFERENCE_ATTRIBUTE = 32;
    public static final int INVALID_CALENDAR_PREFERENCE_ATTRIBUTE = 33;
    public static final int INVALID_USER_PREFERENCE_ATTRIBUTE = 34;
    public static final int INVALID_CALSESSION = 35;
    public static final int INVALID_ABSESSION = 36;
    public static final int INVALID_MAILSESSION = 37;
    public static final int LDAPPOOL_INIT_FAILED = 38;
    public static final int LDAP_CONNECTION_FAILED = 39;
    public static final int LOGIN_FAILED = 40;
    public static final int LOGOUT_FAILED = 41;
    /**
     * UNKNOWN_REASON sits in the middle of the sequence at 42 and is the fallback for out-of-range
     * codes in both int constructors; later codes simply continue past it.
     */
    public static final int UNKNOWN_REASON = 42;
    public static final int CALENDAR_LOGOUT_FAILED = 43;
    public static final int ADDRESS_BOOK_LOGOUT_FAILED = 44;
    public static final int WEBMAIL_LOGOUT_FAILED = 45;
    public static final int CALENDAR_STORE_EXCEPTION = 46;
    public static final int NODE_LOAD_FAILED = 47;
    public static final int CALENDAR_ADD_OPERATION_NOT_SUPPORTED_EXCEPTION = 48;
    public static final int CALENDAR_DELETE_OPERATION_NOT_SUPPORTED_EXCEPTION = 49;
    public static final int CALENDAR_EXPORT_OPERATION_NOT_SUPPORTED_EXCEPTION = 50;
    public static final int CALENDAR_IMPORT_OPERATION_NOT_SUPPORTED_EXCEPTION = 51;
    public static final int CALENDAR_FETCH_FAILED = 52;
    public static final int CALSTORE_FETCH_OWNED_CALENDARS_OPERATION_NOT_SUPPORTED_EXCEPTION = 53;
    public static final int CALIDSLIST_EMPTY = 54;
    public static final int CALENDAR_MODIFY_OPERATION_NOT_SUPPORTED_EXCEPTION = 55;
    public static final int CALSTORE_SEARCH_CALENDARS_OPERATION_NOT_SUPPORTED_EXCEPTION = 56;
    public static final int CALENDAR_SEARCH_FAILED = 57;
    public static final int COMPONENT_FETCH_FAILED = 58;
    public static final int CALENDAR_LOAD_FAILED = 59;
    public static final int CALENDAR_GETPROPERTIES_OPERATION_NOT_SUPPORTED_EXCEPTION = 60;
    public static final int CALENDAR_PROPERTY_INVALID = 61;
    public static final int CALENDAR_BASE_MODEL_INVALID = 62;
    public static final int LOAD_TASK_FAILED = 63;
    public static final int MAKE_TASK_FAILED = 64;
    public static final int LOAD_EVENT_FAILED = 65;
    public static final int ADD_EVENT_FAILED = 66;
    public static final int MODIFY_EVENT_FAILED = 67;
    public static final int UPDATE_EVENT_FAILED = 68;
    public static final int DELETE_EVENT_FAILED = 69;
    public static final int INVALID_ICS_SET_FORMAT = 70;
    public static final int INVALID_EMAIL_ADDRESS = 71;
    public static final int VALARM_FAILURE = 72;
    public static final int CALENDAR_GROUP_LOAD_FAILED = 73;
    public static final int INVALID_SORT_FIELD = 74;
    public static final int RECURRENCE_FAILURE = 75;
    public static final int INVALID_RELATIVE_TIME = 76;
    public static final int INVALID_RECURRENCE_PATTERN = 77;
    public static final int INVALID_RECURRENCE_PATTERN_DATE = 78;
    public static final int INVALID_RECURRENCE_END_DATE = 79;
    public static final int INVALID_RECURRENCE_END_OCCURENCE = 80;
    public static final int RECURRENCE_UNTIL_DATE_IS_BEFORE_COMPONENT_START_DATE = 81;
    public static final int MIGRATION_ERROR = 82;
    public static final int EVENT_CREATION_FAILED_DOUBLE_BOOKED = 83;
    /**
     * A new code must take the next value and get a matching table entry appended at the same
     * position. LAST_ERROR must also be raised so the range test admits it, and it must never
     * exceed the table length.
     */
    public static final int EVENT_UPDATE_FAILED_DOUBLE_BOOKED = 84;
    /**
     * Number of entries in the message table
     */
    private static final int LAST_ERROR = 85;

    /**
     * Position n holds the message for code n, with index 0 having no constant. From index 61
     * onward the entries carry no trailing constant comment, so their alignment rests only on
     * their order. Entries 0 through 47 begin with a space, so their messages start with one.
     */
    static String[] _messageTable = {
        " Success",   // NO_ERROR
        " Can't find the calendar",   // CALENDAR_NOT_FOUND
        " Invalid start date",   // CALENDAR_INVALID_START_DATE
        " Invalid end date",   // CALENDAR_INVALID_END_DATE
        " Calendar out of range",   // CALENDAR_OUT_OF_RANGE
        " Invalid calendar", // INVALID_CALENDAR
        " Invalid day",   // INVALID_DAY
        " Invalid week",   // INVALID_WEEK
        " Invalid  month",   // INVALID_MONTH
        " Invalid year",   // INVALID_YEAR
        " Invalid  date",   // INVALID_DATE
        " Invalid event",   // INVALID_EVENT
        " Invalid task",   // INVALID_TASK
        " Insufficient calendar permission",   // INSUFFICIENT_CAL_PERMISSION
        " Config file not found",   // CONFIG_FILE_NOT_FOUND
        " Config parsing failed",   // CONFIG_FILE_PARSE_ERROR
        " Import calendar failed",   // IMPORT_CALENDAR_FAILED
        " Export calendar failed",   // EXPORT_CALENDAR_FAILED
        " Could not create event",   // EVENT_CREATION_FAILED
        " Could not create task",   // TASK_CREATION_FAILED
        " Could not update event",   // EVENT_UPDATE_FAILED
        " Could not update task",   // TASK_UPDATE_FAILED
        " Could not delete event",   // EVENT_DELETE_FAILED
        " Could not delete task",   // TASK_DELETE_FAILED
        " Could not create calendar",//CALENDAR_CREATION_FAILED
        " Could not update calendar",//CALENDAR_UPDATE_FAILED
        " Could not delete calendar",//CALENDAR_DELETE_FAILED
        " Could not create calendar group",//CALENDAR_GROUP_CREATION_FAILED
        " Could not update calendar group",//CALENDAR_GROUP_UPDATE_FAILED
        " Could not delete calendar group",//CALENDAR_GROUP_DELETE_FAILED
        " Can't find the global preference attribute",   // INVALID_GLOBAL_PREFERENCE_ATTRIBUTE
        " Can't find the addressbook preference attribute",   // INVALID_ADDRESS_BOOK_PREFERENCE_ATTRIBUTE
        " Can't find the mail preference attribute",   // INVALID_MAIL_PREFERENCE_ATTRIBUTE
        " Can't find the calendar preference attribute",   // INVALID_CALENDAR_PREFERENCE_ATTRIBUTE
        " Can't find the user preference attribute",   // INVALID_USER_PREFERENCE_ATTRIBUTE
        " Invalid Calendar session",   // INVALID_CALSESSION
        " Invalid Address Book session",   // INVALID_ABSESSION
        " Invalid Mailsession",   // INVALID_MAILSESSION
        " Could not create the ldap pool",   // LDAPPOOL_INIT_FAILED
        " ldap connection failed",   // LDAP_CONNECTION_FAILED
        " Login failed",   // LOGIN_FAILED
        " Logout failed",   // LOGOUT_FAILED
        " Unknown reason",   // UNKNOWN_REASON
        " Calendar logout failed ", // CALENDAR_LOGOUT_FAILED
        " Address Book logout failed ", // ADDRESS_BOOK_LOGOUT_FAILED
        " Webmail logout failed ", // WEBMAIL_LOGOUT_FAILED
        " Calendar store exception", // CALENDAR_STORE_EXCEPTION
        " Loading node failed ", //NODE_LOAD_FAILED
        "Add Calendar Operation not supported", //CALENDAR_ADD_OPERATION_NOT_SUPPORTED_EXCEPTION
        "Delete Calendar Operation not supported", //CALENDAR_DELETE_OPERATION_NOT_SUPPORTED_EXCEPTION
        "Export Calendar Operation not supported", //CALENDAR_EXPORT_OPERATION_NOT_SUPPORTED_EXCEPTION
        "Import Calendar Operation not supported", //CALENDAR_IMPORT_OPERATION_NOT_SUPPORTED_EXCEPTION
        "Calendar fetch failed ", //CALENDAR_FETCH_FAILED
        "fetch owned calendars operation not suppported", //CALSTORE_FETCH_OWNED_CALENDARS_OPERATION_NOT_SUPPORTED_EXCEPTION
        "calids list is empty", //CALIDSLIST_EMPTY
        "calendar modify operation is not supported", //CALENDAR_MODIFY_OPERATION_NOT_SUPPORTED_EXCEPTION
        "search calendars operation not supported", //CALSTORE_SEARCH_CALENDARS_OPERATION_NOT_SUPPORTED_EXCEPTION
        "calendar search failed", //CALENDAR_SEARCH_FAILED
        "component fetch failed ", //COMPONENT_FETCH_FAILED
        "calendar load failed", //CALENDAR_LOAD_FAILED
        "Get Calendar Properties operation not supported", //CALENDAR_GETPROPERTIES_OPERATION_NOT_SUPPORTED_EXCEPTION
        "Invalid Calendar Property",
        "Invalid CalendarBaseModel",
        "Failure in TasksModel loading Task",
        "Failure in TasksModel while gathering task data from fields",
        "Load event failed in EventsModel(LOAD_EVENT_CONTEXT)",
        "Add event failed in EventsModel(ADD_EVENT_CONTEXT)",
        "Modify event failed in EventsModel(MODIFY_EVENT_CONTEXT)",
        "Update event failed in EventsModel(UPDATE_EVENT_CONTEXT)",
        "Delete event failed in EventsModel(DELETE_EVENT_CONTEXT)",
        "The icsSet string is not of correct format",
        "Email Address is invalid or missing",
        "Failed while setting the valarm",
        "Calendar Group load failed",
        "Sort not supported for the field",
        "Recurrence Pattern Failed",
        "Invalid relative date time",
        "Invalid recurrence pattern",
        "Invalid recurrence pattern date time",
        "Invalid recurrence end date time",
        "Invalid recurrence end occurence",
        "Recurrence until date is before component start date",
        "Migration error",
		"Event creation falied with a double booking - there was an attempt to store an event on a calendar or resource that already had another event that was scheduled during that time. This particular calendar or resource does not allow double-booking during a time-period",
        
        "Event updation falied with a double booking - there was an attempt to store an event on a calendar or resource that already had another event that was scheduled during that time. This particular calendar or resource does not allow double-booking during a time-period"
    };
}
