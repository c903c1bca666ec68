package com.sun.uwc.calclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.comclient.calendar.CalendarComponent;
import com.sun.uwc.WebappTestServer.Response;

import org.junit.Test;

/**
 * The event pop-ups: a new event with an invitee, a reminder and a weekly recurrence; viewing,
 * editing and deleting it; the invitee's answer.
 */
public class EventJobsTest {

    static final String DONE = "popup.close()";

    /** alice's weekly event (3 occurrences from Monday 7 February 2005 on) with bob invited. */
    static String newWeeklyEvent(Browser alice, String title) throws Exception {
        new Browser("bob");
        alice.get("/calclient/EditEventData?calid=alice");
        Response r = alice.submit("/calclient/EditEventData", "EditEventData.AddAttendee",
            "EditEventData.Attendee", "bob");
        assertTrue(r.body, r.body.contains("<option value=\"bob\">"));
        r = alice.submit("/calclient/EditEventData", "EditEventData.RecurrencePane.FrequencySelection",
            "EditEventData.RecurrencePane.select_frequency", "WEEKLY");
        assertTrue(r.body, r.body.contains("EditEventData.RecurrencePane.week_interval_value"));
        r = alice.submit("/calclient/EditEventData", "EditEventData.Save=Save",
            "EditEventData.Title", title, "EditEventData.StartDateYear", "2005",
            "EditEventData.StartDateMonth", "1", "EditEventData.StartDateDay", "7",
            "EditEventData.StartTimeHours", "10", "EditEventData.StartTimeMinutes", "0",
            "EditEventData.RecurrencePane.monday", "true", "EditEventData.RecurrencePane.thursday", null,
            "EditEventData.RecurrencePane.countvalue", "3",
            "EditEventData.RemindersPane.send_reminder", "true",
            "EditEventData.RemindersPane.reminder_email", "alice@example.com");
        assertTrue(r.body, r.body.contains(DONE));
        CalendarComponent[] events = events("alice", title);
        assertEquals(3, events.length);
        return events[0].getID();
    }

    static CalendarComponent[] events(String user, String title) throws Exception {
        java.util.List found = new java.util.ArrayList();
        CalendarComponent[] all = Browser.items(user, user, 2005, 1);
        for (int i = 0; i < all.length; i++) {
            if (title.equals(all[i].getSummary())) {
                found.add(all[i]);
            }
        }
        return (CalendarComponent[]) found.toArray(new CalendarComponent[found.size()]);
    }

    @Test
    public void newEventWithInviteeReminderAndWeeklyRecurrence() throws Exception {
        Browser alice = new Browser("alice");
        Response r = alice.get("/calclient/EditEvent?calid=alice");
        assertTrue(r.body, r.body.contains("src=\"../calclient/EditEventData?calid=alice\""));
        newWeeklyEvent(alice, "Planning");
        CalendarComponent[] events = events("alice", "Planning");
        for (int i = 0; i < events.length; i++) {
            assertEquals(java.util.Calendar.MONDAY, events[i].getStart().get(java.util.Calendar.DAY_OF_WEEK));
            assertEquals("bob", events[i].getAttendees()[0].getValue());
            assertTrue(events[i].hasAlarm());
        }
        assertEquals(3, events("bob", "Planning").length);
    }

    @Test
    public void viewEditAndDeleteAnEvent() throws Exception {
        Browser alice = new Browser("alice");
        String uid = newWeeklyEvent(alice, "Review");
        Response r = alice.get("/calclient/ViewEvent?calid=alice&eventid=" + uid + "&edit=true");
        assertTrue(r.body, r.body.contains("src=\"../calclient/ViewEventData?calid=alice&amp;eventid=" + uid));
        r = alice.get("/calclient/ViewEventData?calid=alice&eventid=" + uid + "&edit=true");
        assertTrue(r.body, r.body.contains("<h1>Review</h1>"));
        assertTrue(r.body, r.body.contains("bob"));

        alice.get("/calclient/EditEventData?calid=alice&eventid=" + uid);
        r = alice.submit("/calclient/EditEventData", "EditEventData.Save=Save", "EditEventData.Title", "Review 2",
            "RecurrenceModifier", "ThisAndFutureInstances");
        assertTrue(r.body, r.body.contains(DONE));
        CalendarComponent[] events = events("alice", "Review 2");
        assertEquals(3, events.length);

        String rid = events[1].getRecurrenceID().toISO8601();
        alice.get("/calclient/ViewEventData?calid=alice&eventid=" + uid + "&rid=" + rid + "&edit=true");
        r = alice.submit("/calclient/ViewEventData", "ViewEventData.Save=Delete", "submitType", "Delete",
            "RecurrenceModifier", "ThisInstance");
        assertTrue(r.body, r.body.contains(DONE));
        assertEquals(2, events("alice", "Review 2").length);

        alice.get("/calclient/EditEventData?calid=alice&eventid=" + uid);
        r = alice.submit("/calclient/EditEventData", "EditEventData.Save=Delete", "submitType", "Delete",
            "RecurrenceModifier", "ThisAndFutureInstances");
        assertTrue(r.body, r.body.contains(DONE));
        assertEquals(0, events("alice", "Review 2").length);
    }

    @Test
    public void inviteeAcceptsAndDeclines() throws Exception {
        String uid = newWeeklyEvent(new Browser("alice"), "Lunch");
        Browser bob = new Browser("bob");
        Response r = bob.get("/calclient/ViewEventData?calid=bob&eventid=" + uid + "&update=true");
        assertTrue(r.body, r.body.contains("value=\"Accept\""));
        r = bob.submit("/calclient/ViewEventData", "ViewEventData.Save=Save", "AttendeeStatus", "Accept",
            "RecurrenceModifier", "ThisAndFutureInstances");
        assertTrue(r.body, r.body.contains(DONE));
        assertEquals("ACCEPTED", events("alice", "Lunch")[2].getAttendees()[0].getParticipantStatus());

        String rid = events("bob", "Lunch")[0].getRecurrenceID().toISO8601();
        bob.get("/calclient/ViewEventData?calid=bob&eventid=" + uid + "&rid=" + rid + "&update=true");
        r = bob.submit("/calclient/ViewEventData", "ViewEventData.Save=Save", "AttendeeStatus", "Decline");
        assertTrue(r.body, r.body.contains(DONE));
        CalendarComponent[] events = events("alice", "Lunch");
        assertEquals("DECLINED", events[0].getAttendees()[0].getParticipantStatus());
        assertEquals("ACCEPTED", events[1].getAttendees()[0].getParticipantStatus());
    }

    @Test
    public void availabilityShowsTheInviteesBusyTime() throws Exception {
        Browser bob = new Browser("bob");
        bob.get("/calclient/EditEventData?calid=bob");
        Response r = bob.submit("/calclient/EditEventData", "EditEventData.Save=Save", "EditEventData.Title", "Dentist",
            "EditEventData.StartDateYear", "2005", "EditEventData.StartDateMonth", "2", "EditEventData.StartDateDay", "1",
            "EditEventData.StartTimeHours", "10", "EditEventData.StartTimeMinutes", "0",
            "EditEventData.DurationHours", "1", "EditEventData.DurationMinutes", "0");
        assertTrue(r.body, r.body.contains(DONE));

        Browser alice = new Browser("alice");
        String query = "invitees=bob&date=20050301T140000Z&hours=2&minutes=0";
        r = alice.get("/calclient/Availability?" + query);
        assertTrue(r.body, r.body.contains("src=\"../calclient/AvailabilityDataFrame?"));
        assertTrue(r.body, r.body.contains("src=\"../calclient/AvailabilityDisplayFrame?"));
        r = alice.get("/calclient/AvailabilityDataFrame?" + query);
        assertTrue(r.body, r.body.contains("name=\"AvailabilityDataFrame.startday\" value=\"1\""));
        assertTrue(r.body, r.body.contains("name=\"AvailabilityDataFrame.starthours\" value=\"9\""));
        assertTrue(r.body, r.body.contains("value=\"bob\""));
        alice.get("/calclient/AvailabilityDisplayFrame?" + query);
        // what the data frame's Check availability does
        r = alice.submit("/calclient/AvailabilityDisplayFrame", "AvailabilityDisplayFrame.Checkavailability",
            "AvailabilityDisplayFrame.calidslist", "bob", "AvailabilityDisplayFrame.startday", "1",
            "AvailabilityDisplayFrame.startmonth", "3", "AvailabilityDisplayFrame.startyear", "2005",
            "AvailabilityDisplayFrame.starthours", "9", "AvailabilityDisplayFrame.startminutes", "0",
            "AvailabilityDisplayFrame.durationhours", "2", "AvailabilityDisplayFrame.durationminutes", "0");
        assertTrue(r.body, r.body.matches("(?s).*<tr><td>bob [^<]*</td>\\s*<td[^>]*>free</td><td[^>]*>busy</td>\\s*</tr>.*"));
    }
}
