/*
 * Stand-in for the calendar server and its client library: an alarm of the in-process server,
 * kept and passed on as its VALARM text.
 */
package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.PropertiesException;
import com.sun.comclient.calendar.VAlarm;

public class SOCSAlarm extends VAlarm {

    public SOCSAlarm() {
    }

    /** Reads the BEGIN:VALARM ... END:VALARM text that toRFC2445() writes. */
    public SOCSAlarm(String parent, String text) throws PropertiesException {
        parse(text);
    }

    public String toRFC2445() {
        return ics();
    }
}
