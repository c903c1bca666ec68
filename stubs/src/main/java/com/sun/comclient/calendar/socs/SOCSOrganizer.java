/*
 * Stand-in for the calendar server and its client library: the organizer of a stored event or
 * task, with the organizing user's e-mail.
 */
package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.Organizer;

public class SOCSOrganizer extends Organizer {

    public String getEmail() {
        return email;
    }
}
