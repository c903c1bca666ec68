/*
 * Stand-in for the calendar server and its client library: the store class the webapp names
 * (calendar.jcapi.serviceclass.socs); its calendars are SOCSCalendars of the in-process server.
 */
package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.CalendarStore;
import com.sun.comclient.calendar.ICalendar;

public class SOCSCalendarStore extends CalendarStore {

    protected ICalendar calendar(String id, String calid) {
        return new SOCSCalendar(this, id, calid);
    }
}
