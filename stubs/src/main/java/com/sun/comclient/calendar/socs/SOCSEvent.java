/*
 * Stand-in for the calendar server and its client library: an event of the in-process server,
 * also used as the partial copy that a modify or delete request sends.
 */
package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.VEvent;

public class SOCSEvent extends VEvent {

    /** The property that says what a request is: REQUEST (an edit) or REPLY (an answer). */
    public static final String METHOD = "METHOD";

    SOCSEvent() {
    }

    public String toRFC2445() {
        return ics();
    }

    public void removeAllAttendees() {
        props.remove("ATTENDEE");
    }
}
