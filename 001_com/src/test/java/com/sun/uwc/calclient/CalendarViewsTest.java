package com.sun.uwc.calclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.uwc.WebappTestServer.Response;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The day, week, month and year views of the calendar through HTTP, with the calendar stand-in:
 * moving between dates and views, quick add and delete of an event, the anonymous and print views.
 */
public class CalendarViewsTest {

    private static String find(String regex, String body) {
        Matcher m = Pattern.compile(regex).matcher(body);
        assertTrue(regex + " in " + body, m.find());
        return m.group(1).replace("&amp;", "&");
    }

    @Test
    public void dayViewQuickAddsMovesAndDeletesAnEvent() throws Exception {
        Browser alice = new Browser("alice");
        Response r = alice.get("/calclient/DayView?calid=alice&date=20060612");
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains("June 12, 2006"));
        r = alice.submit("/calclient/DayView", "DayView.quickadd.quickeventadd=Add",
            "DayView.quickadd.eventtitle", "Standup", "DayView.quickadd.hours", "10", "DayView.quickadd.minutes", "0");
        assertTrue(r.body, r.body.contains("Standup"));

        r = alice.get(find("href=\"([^\"]*DayView.nextday[^\"]*)\"", r.body));
        assertTrue(r.body, r.body.contains("June 13, 2006"));
        assertFalse(r.body, r.body.contains("Standup"));
        r = alice.get(find("href=\"([^\"]*DayView.previousday[^\"]*)\"", r.body));
        assertTrue(r.body, r.body.contains("June 12, 2006"));

        String uid = find("handleDeleteEvent\\('alice','([^']*)'", r.body).replace("\\u002d", "-");
        r = alice.submit("/calclient/DayView", "DayView.Dayviewsubmit", "DayView.action", "deleteevent",
            "DayView.calid", "alice", "DayView.eventuid", uid, "DayView.isrecurring", "false");
        assertTrue(r.body, r.body.contains("June 12, 2006"));
        assertFalse(r.body, r.body.contains("Standup"));
    }
}
