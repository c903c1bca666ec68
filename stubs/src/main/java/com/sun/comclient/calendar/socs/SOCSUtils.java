/*
 * Stand-in for the calendar server and its client library: helpers on the in-process server's
 * items.
 */
package com.sun.comclient.calendar.socs;

public class SOCSUtils {

    /** Whether calid is the organizer, ignoring case and a "mailto:" prefix. */
    public static boolean isUserOrganizer(String calid, SOCSOrganizer organizer) {
        SOCSEvent e = new SOCSEvent();
        e.setOrganizer(organizer);
        return e.isCalIdTheOrganizer(calid);
    }
}
