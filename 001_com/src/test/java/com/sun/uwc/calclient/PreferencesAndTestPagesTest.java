/*
 * Checks the calendar options page with separate Browser sessions for one user. One session saves
 * or is refused, and a fresh session shows what was stored. It also checks that the calendar test
 * pages render and run their buttons.
 */
package com.sun.uwc.calclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.uwc.WebappTestServer.Response;

import org.junit.Test;

/** The calendar options page and the calendar test pages reached by their URLs. */
public class PreferencesAndTestPagesTest {

    @Test
    public void calendarPreferencesAreSaved() throws Exception {
        Browser pia = new Browser("pia");
        Response r = pia.get("/base/CalendarPreferences");
        // The Friday weekend box is unchecked at first: its value is present but not marked
        // checked.
        assertTrue(r.body, r.body.contains("name=\"CalendarPreferences.weekendFri\" value=\"6\">"));
        // the domain default time scale
        assertTrue(r.body, r.body.contains("<option value=\"PT1H0M\" selected>"));
        r = pia.submit("/base/CalendarPreferences", "CalendarPreferences.Save", "CalendarPreferences.weekendFri", "6");
        assertTrue(r.body, r.body.contains("The calendar options have been saved."));
        // A new Browser for the same user must show the box checked, so the choice was stored and
        // not only echoed.
        r = new Browser("pia").get("/base/CalendarPreferences");
        assertTrue(r.body, r.body.contains("name=\"CalendarPreferences.weekendFri\" value=\"6\" checked>"));
    }

    @Test
    public void dayThatEndsAtItsStartHourIsRefused() throws Exception {
        Browser pia = new Browser("pia");
        pia.get("/base/CalendarPreferences");
        Response r = pia.submit("/base/CalendarPreferences", "CalendarPreferences.Save",
            "CalendarPreferences.startHour", "10", "CalendarPreferences.endHour", "10",
            "CalendarPreferences.weekendWed", "4");
        assertTrue(r.body, r.body.contains("The day must not start and end at the same hour."));
        // The Wednesday box is still unchecked, so nothing from the refused form was stored.
        r = new Browser("pia").get("/base/CalendarPreferences");
        assertTrue(r.body, r.body.contains("name=\"CalendarPreferences.weekendWed\" value=\"4\">"));
    }

    @Test
    public void testPagesShowAndRunTheirButtons() throws Exception {
        Browser pia = new Browser("pia");
        Response r = pia.get("/calclient/Test");
        assertTrue(r.body, r.body.contains("name=\"Test.SubscribeRM\""));
        r = pia.submit("/calclient/Test", "Test.SubscribeRM");
        assertEquals(200, r.status);
        r = pia.submit("/calclient/Test", "Test.UnSubscribeRM");
        assertTrue(r.body, r.body.contains("name=\"Test.UnSubscribeRM\""));

        r = pia.get("/calclient/VAlarmTest");
        assertTrue(r.body, r.body.contains("name=\"PageletTest.reminder.send_reminder\""));
        r = pia.submit("/calclient/VAlarmTest", "PageletTest.Save", "PageletTest.reminder.send_reminder", "true",
            "PageletTest.reminder.reminder_email", "alice@example.com");
        // With a reminder on, the page shows a 15-minute trigger before the start and a mail
        // attendee for the address given.
        assertTrue(r.body, r.body.contains("TRIGGER:-PT15M") && r.body.contains("ATTENDEE:MAILTO:alice@example.com"));
        r = pia.submit("/calclient/VAlarmTest", "PageletTest.Export");
        assertTrue(r.body, r.body.contains("value=\"alice@example.com\""));
    }
}
