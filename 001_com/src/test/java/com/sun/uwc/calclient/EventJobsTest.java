/*
 * Drives the event pop-ups over HTTP, from creating a recurring event with an invitee and a
 * reminder to viewing, editing and deleting it, answering it and checking free and busy time.
 * newWeeklyEvent builds the shared fixture: it posts the edit form step by step, adding the
 * attendee, switching to weekly recurrence and then saving, and it returns the uid later requests
 * need. CalendarViewsTest uses the same fixture and users. Each submit posts to the page fetched
 * just before it. Results are checked by the DONE marker in the reply and by counting items
 * through Browser.items.
 */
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

    /**
     * This is the text the pop-ups answer with after a save, delete or reply. Each submit here
     * checks for it before reading the stored items.
     */
    static final String DONE = "popup.close()";

    static final String ORGANIZER = "evan";
    static final String INVITEE = "ivy";

    /** The organizer's weekly event (3 occurrences from Monday 7 February 2005 on) with the invitee. */
    static String newWeeklyEvent(Browser organizer, String title) throws Exception {
        // The invitee's Browser is built before the organizer adds that user as an attendee.
        new Browser(INVITEE);
        organizer.get("/calclient/EditEventData?calid=" + ORGANIZER);
        Response r = organizer.submit("/calclient/EditEventData", "EditEventData.AddAttendee",
            "EditEventData.Attendee", INVITEE);
        assertTrue(r.body, r.body.contains("<option value=\"" + INVITEE + "\">"));
        r = organizer.submit("/calclient/EditEventData", "EditEventData.RecurrencePane.FrequencySelection",
            "EditEventData.RecurrencePane.select_frequency", "WEEKLY");
        assertTrue(r.body, r.body.contains("EditEventData.RecurrencePane.week_interval_value"));
        // Year 2005, month 1 and day 7 is Monday 7 February, since the month field counts from 0.
        // Monday checked with a count of 3 gives 7, 14 and 21 February.
        r = organizer.submit("/calclient/EditEventData", "EditEventData.Save=Save",
            "EditEventData.Title", title, "EditEventData.StartDateYear", "2005",
            "EditEventData.StartDateMonth", "1", "EditEventData.StartDateDay", "7",
            "EditEventData.StartTimeHours", "10", "EditEventData.StartTimeMinutes", "0",
            "EditEventData.RecurrencePane.monday", "true", "EditEventData.RecurrencePane." + TODAY, null,
            "EditEventData.RecurrencePane.countvalue", "3",
            "EditEventData.RemindersPane.send_reminder", "true",
            "EditEventData.RemindersPane.reminder_email", ORGANIZER + "@example.com");
        assertTrue(r.body, r.body.contains(DONE));
        CalendarComponent[] events = Browser.items(ORGANIZER, 1, title);
        assertEquals(3, events.length);
        // All occurrences share one id. The first one is returned and used as the event's uid.
        return events[0].getID();
    }

    /** The pane checks today's weekday by default; a Monday unchecks Sunday, which is not checked. */
    private static final String TODAY = java.time.LocalDate.now().getDayOfWeek() == java.time.DayOfWeek.MONDAY
        ? "sunday" : java.time.LocalDate.now().getDayOfWeek().toString().toLowerCase();

    @Test
    public void newEventWithInviteeReminderAndWeeklyRecurrence() throws Exception {
        Browser organizer = new Browser(ORGANIZER);
        Response r = organizer.get("/calclient/EditEvent?calid=" + ORGANIZER);
        assertTrue(r.body, r.body.contains("src=\"../calclient/EditEventData?calid=" + ORGANIZER + "\""));
        newWeeklyEvent(organizer, "Planning");
        CalendarComponent[] events = Browser.items(ORGANIZER, 1, "Planning");
        for (int i = 0; i < events.length; i++) {
            // Every occurrence must start on a Monday and keep the invitee as its first attendee
            // along with a reminder.
            assertEquals(java.util.Calendar.MONDAY, events[i].getStart().get(java.util.Calendar.DAY_OF_WEEK));
            assertEquals(INVITEE, events[i].getAttendees()[0].getValue());
            assertTrue(events[i].hasAlarm());
        }
        // The invitee's own calendar holds all three occurrences as well.
        assertEquals(3, Browser.items(INVITEE, 1, "Planning").length);
    }

    @Test
    public void viewEditAndDeleteAnEvent() throws Exception {
        Browser organizer = new Browser(ORGANIZER);
        String uid = newWeeklyEvent(organizer, "Review");
        Response r = organizer.get("/calclient/ViewEvent?calid=" + ORGANIZER + "&eventid=" + uid + "&edit=true");
        assertTrue(r.body, r.body.contains("src=\"../calclient/ViewEventData?calid=" + ORGANIZER + "&amp;eventid=" + uid));
        r = organizer.get("/calclient/ViewEventData?calid=" + ORGANIZER + "&eventid=" + uid + "&edit=true");
        assertTrue(r.body, r.body.contains("<h1>Review</h1>"));
        assertTrue(r.body, r.body.contains("<tr><td>Organizer</td><td>" + ORGANIZER + "</td></tr>"));
        assertTrue(r.body, r.body.contains(INVITEE));

        organizer.get("/calclient/EditEventData?calid=" + ORGANIZER + "&eventid=" + uid);
        // The uid is sent without a recurrence id, so ThisAndFutureInstances runs from the first
        // occurrence and renames all three.
        r = organizer.submit("/calclient/EditEventData", "EditEventData.Save=Save", "EditEventData.Title", "Review 2",
            "RecurrenceModifier", "ThisAndFutureInstances");
        assertTrue(r.body, r.body.contains(DONE));
        CalendarComponent[] events = Browser.items(ORGANIZER, 1, "Review 2");
        assertEquals(3, events.length);

        // The second occurrence's recurrence id, in ISO 8601, opens that single occurrence for the
        // instance delete.
        String rid = events[1].getRecurrenceID().toISO8601();
        organizer.get("/calclient/ViewEventData?calid=" + ORGANIZER + "&eventid=" + uid + "&rid=" + rid + "&edit=true");
        r = organizer.submit("/calclient/ViewEventData", "ViewEventData.Save=Delete", "submitType", "Delete",
            "RecurrenceModifier", "ThisInstance");
        assertTrue(r.body, r.body.contains(DONE));
        assertEquals(2, Browser.items(ORGANIZER, 1, "Review 2").length);

        organizer.get("/calclient/EditEventData?calid=" + ORGANIZER + "&eventid=" + uid);
        // Without a recurrence id, ThisAndFutureInstances removes the rest of the series, so none
        // are left.
        r = organizer.submit("/calclient/EditEventData", "EditEventData.Save=Delete", "submitType", "Delete",
            "RecurrenceModifier", "ThisAndFutureInstances");
        assertTrue(r.body, r.body.contains(DONE));
        assertEquals(0, Browser.items(ORGANIZER, 1, "Review 2").length);
    }

    @Test
    public void inviteeAcceptsAndDeclines() throws Exception {
        String uid = newWeeklyEvent(new Browser(ORGANIZER), "Lunch");
        Browser invitee = new Browser(INVITEE);
        // With update=true, the invitee's page carries the answer form.
        Response r = invitee.get("/calclient/ViewEventData?calid=" + INVITEE + "&eventid=" + uid + "&update=true");
        assertTrue(r.body, r.body.contains("value=\"Accept\""));
        r = invitee.submit("/calclient/ViewEventData", "ViewEventData.Save=Save", "AttendeeStatus", "Accept",
            "RecurrenceModifier", "ThisAndFutureInstances");
        assertTrue(r.body, r.body.contains(DONE));
        // The acceptance made from the first occurrence onward reaches the organizer's last
        // occurrence.
        assertEquals("ACCEPTED", Browser.items(ORGANIZER, 1, "Lunch")[2].getAttendees()[0].getParticipantStatus());

        String rid = Browser.items(INVITEE, 1, "Lunch")[0].getRecurrenceID().toISO8601();
        invitee.get("/calclient/ViewEventData?calid=" + INVITEE + "&eventid=" + uid + "&rid=" + rid + "&update=true");
        // The decline names one occurrence by its recurrence id and sends no modifier.
        r = invitee.submit("/calclient/ViewEventData", "ViewEventData.Save=Save", "AttendeeStatus", "Decline");
        assertTrue(r.body, r.body.contains(DONE));
        CalendarComponent[] events = Browser.items(ORGANIZER, 1, "Lunch");
        // If both calendars list the occurrences in the same order, [0] is the declined one and
        // [1] keeps its earlier answer.
        assertEquals("DECLINED", events[0].getAttendees()[0].getParticipantStatus());
        assertEquals("ACCEPTED", events[1].getAttendees()[0].getParticipantStatus());
    }

    @Test
    public void availabilityShowsTheInviteesBusyTime() throws Exception {
        Browser invitee = new Browser(INVITEE);
        invitee.get("/calclient/EditEventData?calid=" + INVITEE);
        Response r = invitee.submit("/calclient/EditEventData", "EditEventData.Save=Save", "EditEventData.Title", "Dentist",
            "EditEventData.StartDateYear", "2005", "EditEventData.StartDateMonth", "2", "EditEventData.StartDateDay", "1",
            "EditEventData.StartTimeHours", "10", "EditEventData.StartTimeMinutes", "0",
            "EditEventData.DurationHours", "1", "EditEventData.DurationMinutes", "0");
        assertTrue(r.body, r.body.contains(DONE));

        Browser organizer = new Browser(ORGANIZER);
        // the tool bar's link: today's grid, before any invitee is chosen
        assertEquals(200, organizer.get("/calclient/AvailabilityDisplayFrame").status);
        // The window starts at 14:00 UTC on 1 March 2005 and lasts 2 hours.
        String query = "invitees=" + INVITEE + "&date=20050301T140000Z&hours=2&minutes=0";
        r = organizer.get("/calclient/Availability?" + query);
        assertTrue(r.body, r.body.contains("src=\"../calclient/AvailabilityDataFrame?"));
        assertTrue(r.body, r.body.contains("src=\"../calclient/AvailabilityDisplayFrame?"));
        r = organizer.get("/calclient/AvailabilityDataFrame?" + query);
        assertTrue(r.body, r.body.contains("name=\"AvailabilityDataFrame.startday\" value=\"1\""));
        // The form shows hour 9 for 14:00 UTC, five hours earlier.
        assertTrue(r.body, r.body.contains("name=\"AvailabilityDataFrame.starthours\" value=\"9\""));
        assertTrue(r.body, r.body.contains("value=\"" + INVITEE + "\""));
        organizer.get("/calclient/AvailabilityDisplayFrame?" + query);
        // what the data frame's Check availability does
        r = organizer.submit("/calclient/AvailabilityDisplayFrame", "AvailabilityDisplayFrame.Checkavailability",
            "AvailabilityDisplayFrame.calidslist", INVITEE, "AvailabilityDisplayFrame.startday", "1",
            "AvailabilityDisplayFrame.startmonth", "3", "AvailabilityDisplayFrame.startyear", "2005",
            "AvailabilityDisplayFrame.starthours", "9", "AvailabilityDisplayFrame.startminutes", "0",
            "AvailabilityDisplayFrame.durationhours", "2", "AvailabilityDisplayFrame.durationminutes", "0");
        // The 9:00 to 11:00 check gives one free cell and then one busy cell. The Dentist hour,
        // 10:00 to 11:00 on 1 March because month 2 counts from 0, falls in the second hour.
        assertTrue(r.body, r.body.matches("(?s).*<tr><td>" + INVITEE + " [^<]*</td>\\s*<td[^>]*>free</td><td[^>]*>busy</td>\\s*</tr>.*"));
    }
}
