/*
 * Stand-in for the calendar server and its client library: a calendar of the in-process server
 * as the webapp uses it. The static calls serve users without a store (anonymous access) and
 * need the access control entries to grant everyone ("@") read (r) or free/busy (f) rights;
 * host and port are not used.
 */
package com.sun.comclient.calendar.socs;

import java.util.Properties;

import com.sun.comclient.calendar.CalendarComponent;
import com.sun.comclient.calendar.CalendarException;
import com.sun.comclient.calendar.CalendarStore;
import com.sun.comclient.calendar.CalendarStoreException;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.ICalendar;
import com.sun.comclient.calendar.OperationNotSupportedException;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.VFreeBusy;
import com.sun.comclient.calendar.VTodo;

public class SOCSCalendar extends ICalendar {

    SOCSCalendar(CalendarStore store, String id, String calid) {
        super(store, id, calid);
    }

    private static SOCSCalendar anonymous(String id, String right) throws CalendarException {
        return new SOCSCalendar(null, id, open(id, right));
    }

    public VEvent createEvent() {
        return new SOCSEvent();
    }

    public VTodo createTodo() {
        return new SOCSTodo();
    }

    /** The id the calendar is registered under, as attendee and organizer values name it. */
    public String getRelativeCalId() {
        return calid;
    }

    public int getInvitationsCount() throws CalendarException, CalendarStoreException, OperationNotSupportedException {
        return invitations();
    }

    /** The server keeps no directory of names: the owner's common name is not known. */
    public String getOwnerCommonName() {
        return null;
    }

    public String getOwnerEmailId() throws CalendarException, OperationNotSupportedException {
        return ownerEmail();
    }

    /** The calendar's properties with RELATIVE-CALID; the owner's COMMON_NAME is not known. */
    public static Properties getCalProps(String id, String host, int port, Properties p) throws CalendarException {
        SOCSCalendar c = anonymous(id, null);
        Properties props = c.calProps();
        props.setProperty("RELATIVE-CALID", c.calid);
        return props;
    }

    /** Events (type 1), tasks (2), both (3) or the free/busy time (4) in [start, end]. */
    public CalendarComponent[] fetchComponents(DateTime start, DateTime end, Properties p, int type) throws CalendarException, CalendarStoreException {
        if (type == 4) {
            return new CalendarComponent[] {new SOCSFreeBusy(id, freeBusy(start, end, p))};
        }
        return (CalendarComponent[]) fetch(start, end, p, type).toArray(new CalendarComponent[0]);
    }

    public static CalendarComponent[] fetchComponents(String id, DateTime start, DateTime end, int type, String host, int port, Properties p) throws CalendarException, CalendarStoreException {
        return anonymous(id, type == 4 ? "f" : "r").fetchComponents(start, end, p, type);
    }

    public static VFreeBusy fetchFreeBusy(String id, DateTime start, DateTime end, String host, int port, Properties p) throws CalendarException {
        SOCSCalendar c = anonymous(id, "f");
        return new SOCSFreeBusy(id, c.freeBusy(start, end, p));
    }

    public static VEvent[] fetchEvents(String id, String uid, String rid, String modifier, String host, int port, Properties p) throws CalendarException, CalendarStoreException, OperationNotSupportedException {
        return anonymous(id, "r").fetchEvents(uid, rid, modifier, p);
    }

    /** The event uid, or its occurrence rid; a CalendarException when there is none. */
    public VEvent[] fetchEvents(String uid, String rid, String modifier, Properties p) throws CalendarException, CalendarStoreException, OperationNotSupportedException {
        return (VEvent[]) find(uid, rid, false, p).toArray(new VEvent[0]);
    }

    public VTodo[] fetchTodos(String uid, String rid, String modifier, Properties p) throws CalendarException, CalendarStoreException, OperationNotSupportedException {
        return (VTodo[]) find(uid, rid, true, p).toArray(new VTodo[0]);
    }

    public static CalendarComponent[] searchEvents(String id, DateTime start, DateTime end, String filter, int option, String host, int port, Properties p) throws CalendarException, CalendarStoreException, OperationNotSupportedException {
        return anonymous(id, "r").searchEvents(start, end, filter, option, p);
    }

    /** Events with "ALL=text" in their summary, description, location or categories, or with "CATEGORY=name". */
    public CalendarComponent[] searchEvents(DateTime start, DateTime end, String filter, int option, Properties p) throws CalendarException, CalendarStoreException, OperationNotSupportedException {
        return (CalendarComponent[]) search(start, end, filter, 1, p).toArray(new CalendarComponent[0]);
    }

    public CalendarComponent[] searchTodos(DateTime start, DateTime end, String filter, int option, Properties p) throws CalendarException, CalendarStoreException, OperationNotSupportedException {
        return (CalendarComponent[]) search(start, end, filter, 2, p).toArray(new CalendarComponent[0]);
    }

    public void addEvent(VEvent e, boolean notify, Properties p) throws CalendarException, CalendarStoreException {
        add(e);
    }

    public void addTodo(VTodo t, boolean notify, Properties p) throws CalendarException, CalendarStoreException {
        add(t);
    }

    /** Modifier THIS_INSTANCE (with the request's RECURRENCE-ID) or THIS_AND_ALL. */
    public void modifyEvent(VEvent e, String modifier, boolean notify, Properties p) throws CalendarException, CalendarStoreException {
        modify(e, modifier);
    }

    public void modifyTodo(VTodo t, String modifier, boolean notify, Properties p) throws CalendarException, CalendarStoreException {
        modify(t, modifier);
    }
}
