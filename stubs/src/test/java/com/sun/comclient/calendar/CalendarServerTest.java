package com.sun.comclient.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.Test;

import com.sun.comclient.calendar.socs.SOCSAlarm;
import com.sun.comclient.calendar.socs.SOCSCalendar;
import com.sun.comclient.calendar.socs.SOCSEvent;
import com.sun.comclient.calendar.socs.SOCSFreeBusy;
import com.sun.comclient.calendar.socs.SOCSOrganizer;
import com.sun.comclient.calendar.socs.SOCSTodo;

/** The calendar jobs through the calls the calendar screens and models make. */
public class CalendarServerTest {

    private static final TimeZone NY = TimeZone.getTimeZone("America/New_York");

    /** A connected store for uid, as UWCUserHelper.createCalStore makes it. */
    private static CalendarStore store(String uid) throws Exception {
        Properties p = new Properties();
        p.setProperty("cal.user", "calmaster");
        p.setProperty("cal.password", "secret");
        p.setProperty("cal.proxyauth", uid);
        p.setProperty("cal.protocol", "http");
        p.setProperty("cal.serviceAdapterClass", "com.sun.comclient.calendar.socs.SOCSCalendarStore");
        p.setProperty("cal.domain", "example.com");
        CalendarSession session = CalendarSession.getInstance(p);
        CalendarStore store = session.getStore();
        store.connect("localhost", 80);
        session.setTimeZone(NY);
        return store;
    }

    private static Properties zone() {
        Properties p = new Properties();
        p.setProperty("cal.socs.preferredTimezone", NY.getID());
        return p;
    }

    private static DateTime at(int y, int m, int d, int h, int mi) {
        DateTime t = new DateTime(NY);
        t.setDate(y, m, d);
        t.setTime(h, mi, 0);
        return t;
    }

    /** An event as EventsModel.makeTheEvent builds it for an add. */
    private static VEvent event(CalendarStore store, String calid, String summary, DateTime start, int minutes) throws Exception {
        VEvent e = store.openCalendar().createEvent();
        DateTime end = (DateTime) start.clone();
        end.add(new Duration(minutes / 60, minutes % 60));
        e.setStartTime(start);
        e.setEndTime(end);
        e.setSummary(summary);
        e.setClassification("PUBLIC");
        e.setAllDay(false);
        e.setProperty("TRANSP", "OPAQUE");
        e.setOrganizer(new Organizer(null, calid));
        e.setProperty(SOCSEvent.METHOD, "REQUEST");
        return e;
    }

    private static SOCSCalendar open(CalendarStore store, String calid) throws Exception {
        return (SOCSCalendar) store.openCalendar(calid);
    }

    private static CalendarComponent[] month(SOCSCalendar cal, int y, int m, Properties p, int type) throws Exception {
        DateTime end = at(y, m, 1, 0, 0);
        end.add(DateTime.MONTH, 1);
        end.add(DateTime.SECOND, -1);
        return cal.fetchComponents(at(y, m, 1, 0, 0), end, p, type);
    }

    @Test
    public void weeklyEventIsReadAsItsOccurrencesInAMonth() throws Exception {
        CalendarStore store = store("wanda");
        SOCSCalendar cal = open(store, "wanda");
        VEvent e = event(store, "wanda", "standup", at(2024, 0, 1, 9, 0), 30);
        e.addRecurrenceRule(new RecurrencePattern("RRULE:FREQ=WEEKLY;INTERVAL=1;WKST=MO;BYDAY=MO,WE;UNTIL=20240331T235959Z"));
        Properties add = zone();
        add.setProperty("cal.socs.excludeStartDateForRecurrence", "true");
        cal.addEvent(e, false, add);

        // March 2024 crosses the change to daylight time; the meetings stay at 9:00.
        CalendarComponent[] march = month(cal, 2024, 2, zone(), 3);
        assertEquals(8, march.length);
        int[] days = {4, 6, 11, 13, 18, 20, 25, 27};
        for (int i = 0; i < march.length; i++) {
            VEvent o = (VEvent) march[i];
            assertTrue(o.isRecurring());
            assertEquals(days[i], o.getStartTime().getDay());
            assertEquals(9, o.getStartTime().getHours());
            assertEquals(o.getStartTime(), o.getRecurrenceID());
            assertEquals("wanda", o.getCalID());
        }
        String uid = march[2].getID();
        String rid = march[2].getRecurrenceID().toISOString();
        assertEquals(11, cal.fetchEvents(uid, rid, "THIS_INSTANCE", zone())[0].getStartTime().getDay());
        assertFalse(cal.fetchEvents(uid, "0", "THIS_INSTANCE", zone())[0].isRecurring());
        try {
            cal.fetchEvents(uid, "20240304T150000Z", "THIS_INSTANCE", zone());
            fail("no occurrence there");
        } catch (CalendarException expected) {
        }

        // One occurrence changed, one deleted, as EventsModel sends them.
        VEvent change = store.openCalendar().createEvent();
        change.setID(uid);
        change.setProperty("RECURRENCE-ID", march[2].getRecurrenceID());
        change.setSummary("standup, long");
        change.setCategoryChange(true);
        change.setProperty(SOCSEvent.METHOD, "REQUEST");
        cal.modifyEvent(change, "THIS_INSTANCE", false, zone());
        VEvent gone = store.openCalendar().createEvent();
        gone.setID(uid);
        gone.setProperty("RECURRENCE-ID", march[3].getRecurrenceID());
        cal.deleteEvent(gone, "THIS_INSTANCE", false);
        march = month(cal, 2024, 2, zone(), 1);
        assertEquals(7, march.length);
        assertEquals("standup, long", march[2].getSummary());
        assertEquals("standup", march[3].getSummary());
        assertEquals(18, march[3].getStart().getDay());
        assertEquals(0, month(cal, 2024, 3, zone(), 1).length);

        // A new time for the whole series, sent from its third occurrence: the series still starts on January 1.
        VEvent later = event(store, "wanda", "standup", at(2024, 0, 8, 10, 0), 30);
        later.setID(uid);
        later.setRecurrenceRuleChange(false);
        cal.modifyEvent(later, "THIS_AND_ALL", false, zone());
        VEvent first = (VEvent) month(cal, 2024, 0, zone(), 1)[0];
        assertEquals(1, first.getStartTime().getDay());
        assertEquals(10, first.getStartTime().getHours());
        assertEquals(30, new Duration(first.getStartTime(), first.getEndTime()).getMinutes());
        march = month(cal, 2024, 2, zone(), 1);
        assertEquals(7, march.length);
        assertEquals("standup, long", march[2].getSummary());
        assertEquals(10, march[3].getStart().getHours());
    }

    @Test
    public void recurrenceRulesGiveTheirDays() throws Exception {
        DateTime start = at(2024, 0, 26, 8, 0);
        long from = start.getTimeInMillis();
        long to = at(2024, 11, 31, 0, 0).getTimeInMillis();
        List lastFridays = new RecurrencePattern("FREQ=MONTHLY;INTERVAL=1;BYDAY=-1FR;COUNT=3").occurrences(start, from, to);
        assertEquals(3, lastFridays.size());
        assertEquals(23, ((DateTime) lastFridays.get(1)).getDay());
        assertEquals(29, ((DateTime) lastFridays.get(2)).getDay());
        List firstSundayOfMay = new RecurrencePattern("RRULE:FREQ=YEARLY;INTERVAL=1;WKST=MO;BYDAY=1SU;BYMONTH=5").occurrences(start, from, to);
        assertEquals(1, firstSundayOfMay.size());
        assertEquals(4, ((DateTime) firstSundayOfMay.get(0)).getMonth());
        assertEquals(5, ((DateTime) firstSundayOfMay.get(0)).getDay());
        List everyOtherDay = new RecurrencePattern("RRULE:FREQ=DAILY;INTERVAL=2;COUNT=3").occurrences(start, from, to);
        assertEquals(30, ((DateTime) everyOtherDay.get(2)).getDay());
        assertEquals(3, everyOtherDay.size());
        List fifteenth = new RecurrencePattern("RRULE:FREQ=MONTHLY;BYMONTHDAY=15;INTERVAL=2").occurrences(start, from, at(2024, 5, 1, 0, 0).getTimeInMillis());
        assertEquals(2, fifteenth.size());
        assertEquals(2, ((DateTime) fifteenth.get(0)).getMonth());
    }

    @Test
    public void inviteeAcceptsAndTheOrganizerSeesIt() throws Exception {
        CalendarStore alice = store("alice");
        CalendarStore bob = store("bob");
        VEvent e = event(alice, "alice", "review", at(2024, 4, 6, 14, 0), 60);
        Attendee me = new Attendee("INDIVIDUAL", "REQ-PARTICIPANT", "alice");
        me.setParticipantStatus("ACCEPTED");
        e.addAttendee(me);
        e.addAttendee(new Attendee("INDIVIDUAL", "REQ-PARTICIPANT", "bob"));
        open(alice, "alice").addEvent(e, false, zone());

        SOCSCalendar bobs = open(bob, "bob");
        assertEquals(1, bobs.getInvitationsCount());
        Properties needsAction = zone();
        needsAction.setProperty("cal.socs.compstate", "REQUEST-NEEDS-ACTION;REQUEST-NEEDSNOACTION;REQUEST-COMPLETED");
        CalendarComponent[] invitations = month(bobs, 2024, 4, needsAction, 1);
        assertEquals(1, invitations.length);
        assertTrue(invitations[0].isCalIdTheOrganizer("alice"));
        assertEquals("alice@example.com", ((SOCSOrganizer) invitations[0].getOrganizer()).getEmail());

        // The answer, as EventsModel.makeEventToUpdateStatus sends it.
        VEvent reply = bob.openCalendar().createEvent();
        reply.setID(invitations[0].getID());
        Attendee answer = new Attendee("INDIVIDUAL", "bob");
        answer.setParticipantStatus("ACCEPTED");
        answer.setRSVPRequired(false);
        reply.addAttendee(answer);
        reply.addComment("bob  2024-05-01:  \nfine with me");
        reply.setOrganizer(new Organizer(null, "alice"));
        reply.setProperty(SOCSEvent.METHOD, "REPLY");
        bobs.modifyEvent(reply, "THIS_INSTANCE", false, zone());

        assertEquals(0, bobs.getInvitationsCount());
        assertEquals(0, month(bobs, 2024, 4, needsAction, 1).length);
        VEvent seen = open(alice, "alice").fetchEvents(reply.getID(), "0", "THIS_INSTANCE", zone())[0];
        assertEquals("ACCEPTED", seen.getAttendee("bob").getParticipantStatus());
        assertEquals(2, seen.getAcceptedAttendeesCount());
        assertEquals("bob  2024-05-01:  \nfine with me", seen.getComments()[0]);

        // The organizer's later edit reaches the invitee's copy; the answer stays.
        VEvent edit = event(alice, "alice", "review, room 2", at(2024, 4, 6, 15, 0), 60);
        edit.setID(reply.getID());
        edit.setAttendeeChange(false);
        edit.setCategoryChange(true);
        edit.setAlarmChange(true);
        edit.setRecurrenceRuleChange(false);
        open(alice, "alice").modifyEvent(edit, "THIS_INSTANCE", false, zone());
        VEvent copy = bobs.fetchEvents(reply.getID(), null, "THIS_INSTANCE", zone())[0];
        assertEquals("review, room 2", copy.getSummary());
        assertEquals(15, copy.getStartTime().getHours());
        assertEquals("ACCEPTED", copy.getAttendee("bob").getParticipantStatus());

        open(alice, "alice").deleteEvent((VEvent) copy, "THIS_AND_ALL", false);
        assertEquals(0, month(bobs, 2024, 4, zone(), 1).length);
    }

    @Test
    public void freeBusyOfTwoUsers() throws Exception {
        CalendarStore carol = store("carol");
        CalendarStore dave = store("dave");
        SOCSCalendar carols = open(carol, "carol");
        carols.addEvent(event(carol, "carol", "a", at(2024, 6, 1, 10, 0), 60), false, zone());
        carols.addEvent(event(carol, "carol", "b", at(2024, 6, 1, 10, 30), 90), false, zone());
        VEvent free = event(carol, "carol", "c", at(2024, 6, 1, 14, 0), 60);
        free.setProperty("TRANSP", "TRANSPARENT");
        carols.addEvent(free, false, zone());
        open(dave, "dave").addEvent(event(dave, "dave", "d", at(2024, 6, 1, 9, 0), 60), false, zone());
        DateTime from = at(2024, 6, 1, 0, 0);
        DateTime to = at(2024, 6, 1, 23, 59);

        SOCSFreeBusy fb = (SOCSFreeBusy) carols.fetchComponents(from, to, zone(), 4)[0];
        assertEquals("carol", fb.getCalID());
        assertEquals(1, fb.getFreeBusy().length);
        assertEquals("BUSY", fb.getFreeBusy()[0].getFBtype());
        assertEquals(at(2024, 6, 1, 10, 0), fb.getFreeBusy()[0].getStart());
        assertEquals(at(2024, 6, 1, 12, 0), fb.getFreeBusy()[0].getEnd());

        // Without a store: free/busy is open to everyone, the events are not until the owner shares them.
        FreeBusy[] daves = ((SOCSFreeBusy) SOCSCalendar.fetchFreeBusy("dave", from, to, null, -1, zone())).getFreeBusy();
        assertEquals(at(2024, 6, 1, 9, 0), daves[0].getStart());
        try {
            SOCSCalendar.fetchComponents("dave", from, to, 1, null, -1, zone());
            fail("events are not public");
        } catch (CalendarException expected) {
        }
        Properties share = new Properties();
        share.setProperty("acl", "@@o^a^rsf^g;@^a^rsf^g");
        open(dave, "dave").setCalProps(share);
        assertEquals(1, SOCSCalendar.fetchComponents("dave", from, to, 1, null, -1, zone()).length);
        assertEquals("dave", SOCSCalendar.getCalProps("dave", null, -1, null).getProperty("RELATIVE-CALID"));
    }

    @Test
    public void calendarsAreCreatedFoundChangedAndDeleted() throws Exception {
        CalendarStore frank = store("frank");
        Properties p = new Properties();
        p.setProperty("NAME", "Work");
        p.setProperty("desc", "work things");
        p.setProperty("subscribe", "1");
        frank.createCalendar("work", p);
        ICalendar work = frank.openCalendar("frank@example.com:work");
        assertEquals("frank:work", ((SOCSCalendar) work).getRelativeCalId());
        assertEquals("work things", work.getCalProps().getProperty("DESCRIPTION"));
        assertEquals("frank", work.getCalProps().getProperty("@@p"));
        assertTrue(work.isUserTheOwner("frank", true));
        assertEquals("frank", ((SOCSCalendar) frank.openCalendar("mailto:FRANK@example.com")).getRelativeCalId());
        assertEquals("frank@example.com", ((SOCSCalendar) work).getOwnerEmailId());
        assertEquals(2, frank.getCalendars().length);

        Properties rename = new Properties();
        rename.setProperty("NAME", "Office");
        work.setCalProps(rename);
        Properties fields = new Properties();
        fields.setProperty("name", "1");
        assertEquals("frank:work", store("gina").searchCalendars("offi", fields)[0].getCalID());
        assertEquals(0, store("gina").searchCalendars("work", fields).length);

        try {
            frank.createCalendar("work", p);
            fail("exists");
        } catch (CalendarStoreException expected) {
        }
        try {
            store("gina").deleteCalendar("frank:work");
            fail("not gina's");
        } catch (CalendarStoreException expected) {
        }
        frank.deleteCalendar("frank:work");
        try {
            frank.openCalendar("frank:work");
            fail("deleted");
        } catch (CalendarStoreException expected) {
        }
    }

    @Test
    public void exportedCalendarImportsAgain() throws Exception {
        CalendarStore erin = store("erin");
        VEvent e = event(erin, "erin", "party; bring food, drinks", at(2024, 8, 2, 18, 0), 120);
        e.setDescription("line one\nline two");
        e.addCategory("Holiday");
        e.addRecurrenceRule(new RecurrencePattern("RRULE:FREQ=DAILY;INTERVAL=1;COUNT=3"));
        SOCSAlarm alarm = new SOCSAlarm();
        Duration before = new Duration(0, 0, 15, 0);
        before.setSign(-1);
        alarm.setTrigger(before);
        alarm.setAction("EMAIL");
        alarm.addAttendee(new Attendee("ATTENDEE:MAILTO:erin@example.com"));
        e.addAlarmComponent(alarm);
        open(erin, "erin").addEvent(e, false, zone());
        VTodo t = erin.openCalendar().createTodo();
        t.setSummary("buy food");
        t.setEnd(at(2024, 8, 2, 12, 0));
        open(erin, "erin").addTodo(t, false, zone());

        String[] formats = {"text/calendar", "text/xml"};
        for (int i = 0; i < formats.length; i++) {
            StringBuffer text = new StringBuffer();
            BufferedReader r = erin.exportCalendar("erin", null, null, formats[i]);
            for (String l = r.readLine(); l != null; l = r.readLine()) {
                text.append(l).append('\n');
            }
            erin.createCalendar("copy" + i, new Properties());
            erin.importCalendar("erin:copy" + i, formats[i], new ByteArrayInputStream(text.toString().getBytes("UTF-8")));
            CalendarComponent[] got = month(open(erin, "erin:copy" + i), 2024, 8, zone(), 3);
            assertEquals(formats[i], 4, got.length);
            VEvent second = (VEvent) got[2];
            assertEquals("party; bring food, drinks", second.getSummary());
            assertEquals("line one\nline two", second.getDescription());
            assertEquals("Holiday", second.getCategories()[0]);
            assertEquals(3, second.getStartTime().getDay());
            assertEquals(18, second.getStartTime().getHours());
            assertEquals("-PT15M", ((SOCSAlarm) second.getAlarmComponents()[0]).getTrigger().toRFC2445());
            assertEquals("buy food", got[0].getSummary());
        }
        try {
            erin.importCalendar("erin", "text/calendar", new ByteArrayInputStream("BEGIN:VEVENT\nDTSTART:soon\nEND:VEVENT".getBytes()));
            fail("bad date");
        } catch (CalendarStoreException expected) {
        }
        try {
            erin.exportCalendar("erin", null, null, "text/csv");
            fail("no such format");
        } catch (OperationNotSupportedException expected) {
        }
    }

    @Test
    public void tasksAreDueOverdueAndCompleted() throws Exception {
        CalendarStore hal = store("hal");
        SOCSCalendar cal = open(hal, "hal");
        VTodo t = hal.openCalendar().createTodo();
        t.setSummary("report");
        t.setStart(at(2024, 1, 1, 0, 0));
        t.setEnd(at(2024, 1, 5, 17, 0));
        t.setPriority(1);
        t.setOrganizer(new Organizer("Hal", "hal"));
        t.setProperty(SOCSTodo.METHOD, "REQUEST");
        cal.addTodo(t, false, zone());
        DateTime day = at(2024, 1, 20, 12, 0);
        CalendarComponent[] overdue = cal.fetchComponents(day, day, zone(), 2);
        assertEquals(1, overdue.length);
        assertTrue(overdue[0].hasProperty("DUE"));

        VTodo done = hal.openCalendar().createTodo();
        done.setID(overdue[0].getID());
        done.setPercent(100);
        cal.modifyTodo(done, "THIS_INSTANCE", false, zone());
        assertEquals(0, cal.fetchComponents(day, day, zone(), 2).length);
        VTodo stored = cal.fetchTodos(done.getID(), null, "THIS_INSTANCE", zone())[0];
        assertTrue(stored.isCompleted());
        assertEquals(1, stored.getPriority());

        VTodo noDue = hal.openCalendar().createTodo();
        noDue.setID(done.getID());
        noDue.setStart(at(2024, 1, 1, 0, 0));
        ((SOCSTodo) noDue).setDueDateChange(true);
        noDue.setAllDay(true);
        cal.modifyTodo(noDue, "THIS_AND_ALL", false, zone());
        stored = cal.fetchTodos(done.getID(), "", "THIS_INSTANCE", zone())[0];
        assertFalse(stored.hasProperty("DUE"));
        assertTrue(stored.isAllDay());
        assertEquals("report", stored.getSummary());
    }

    @Test
    public void eventsAreFoundByTextAndCategory() throws Exception {
        CalendarStore ivy = store("ivy");
        SOCSCalendar cal = open(ivy, "ivy");
        VEvent a = event(ivy, "ivy", "Dentist", at(2024, 9, 1, 8, 0), 30);
        a.setLocation("Main Street");
        a.addCategory("Appointment");
        cal.addEvent(a, false, zone());
        cal.addEvent(event(ivy, "ivy", "Lunch", at(2024, 9, 2, 12, 0), 60), false, zone());
        assertEquals("Dentist", cal.searchEvents(null, null, "ALL=main st", 0, zone())[0].getSummary());
        assertEquals(1, cal.searchEvents(null, null, "CATEGORY=appointment", 0, zone()).length);
        assertEquals(0, cal.searchEvents(null, null, "CATEGORY=appoint", 0, zone()).length);
        assertEquals(2, cal.searchEvents(at(2024, 9, 1, 0, 0), at(2024, 9, 3, 0, 0), null, 0, zone()).length);
        assertEquals(0, cal.searchTodos(null, null, "ALL=lunch", 0, zone()).length);
    }

    @Test
    public void sessionNeedsAUserAndAKnownStore() throws Exception {
        Properties p = new Properties();
        p.setProperty("cal.serviceAdapterClass", "com.sun.comclient.calendar.socs.NoSuchStore");
        try {
            CalendarSession.getInstance(p).getStore();
            fail("no such class");
        } catch (StoreNotFoundException expected) {
        }
        CalendarStore store = CalendarSession.getInstance(new Properties()).getStore();
        try {
            store.connect("localhost", 80);
            fail("no user");
        } catch (CalendarStoreException expected) {
        }
        assertFalse(store.isConnected());
        CalendarStore jo = store("jo");
        assertTrue(jo.isConnected());
        jo.disconnect();
        assertFalse(jo.isConnected());
        assertEquals("jo", jo.openCalendar().getCalID());
    }

    @Test
    public void datesDurationsAndAlarmsReadWhatTheyWrite() throws Exception {
        DateTime t = new DateTime("20240310T063000Z", NY);
        assertEquals(1, t.getHours());
        assertEquals("20240310T063000Z", t.toISO8601());
        assertEquals(new DateTime("20240310T013000", NY), t);
        assertEquals(0, new DateTime("20240310", NY).getHours());
        for (String bad : new String[] {"2024031", "20241310", "20240310T25", "tomorrow"}) {
            try {
                new DateTime(bad, NY);
                fail(bad);
            } catch (ParseException expected) {
            }
        }
        Duration d = new Duration("P2DT");
        assertEquals(2, d.getDays());
        d = new Duration("-P1W1DT25H90M");
        assertEquals(9, d.getDays());
        assertEquals(2, d.getHours());
        assertEquals(30, d.getMinutes());
        assertEquals("-P9DT2H30M", d.toRFC2445());
        DateTime later = (DateTime) t.clone();
        later.add(new Duration("PT1H30M"));
        assertEquals(90, new Duration(t, later).getHours() * 60 + new Duration(t, later).getMinutes());
        try {
            new Duration("15 minutes");
            fail("not a duration");
        } catch (PropertiesException expected) {
        }

        SOCSAlarm a = new SOCSAlarm();
        a.setAbsTrigger(t.toISO8601());
        a.setDescription("call, then; leave");
        a.setAction("email");
        a.addAttendee(new Attendee("ATTENDEE:MAILTO:x@example.com"));
        SOCSAlarm back = new SOCSAlarm(null, a.toRFC2445());
        assertEquals("EMAIL", back.getAction());
        assertEquals(t.toISO8601(), back.getAbsTrigger());
        assertNull(back.getTrigger());
        assertEquals("call, then; leave", back.getDescription());
        assertEquals("MAILTO:x@example.com", back.getAttendees()[0].getValue());
        try {
            new SOCSAlarm(null, null);
            fail("no text");
        } catch (PropertiesException expected) {
        }
        Attendee at = new Attendee("ATTENDEE;CN=\"Lee, Pat\";PARTSTAT=TENTATIVE;RSVP=TRUE:mailto:pat@example.com");
        assertEquals("Lee, Pat", at.getCommonName());
        assertTrue(at.isRSVPRequired());
        assertEquals("mailto:pat@example.com", new Attendee(at.toString()).getValue());
    }
}
