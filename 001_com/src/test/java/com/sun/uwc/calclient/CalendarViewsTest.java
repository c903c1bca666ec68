/*
 * Drives the calendar's day, week, month and year pages over HTTP, as signed-in Browser sessions
 * and as an anonymous Client, and checks the HTML each page returns. Most steps fetch a page and
 * then post its form or follow a link that find pulls out of the last body, the way a user would
 * click through. quickAdd posts the inline add form of whichever view was fetched last. Events are
 * checked either in later page bodies or through Browser.items. Recurring events come from
 * EventJobsTest.newWeeklyEvent, and named calendars from CalendarJobsTest.newCalendar.
 */
package com.sun.uwc.calclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.uwc.TestUser;
import com.sun.uwc.WebappTestServer.Client;
import com.sun.uwc.WebappTestServer.Response;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The day, week, month and year views of the calendar through HTTP, with the calendar stand-in:
 * moving between dates and views, quick add and delete of an event, the anonymous and print views.
 */
public class CalendarViewsTest {

    /** The first group of regex in body, its entities and script escapes undone, a ../ URL as the browser takes it. */
    static String find(String regex, String body) {
        Matcher m = Pattern.compile(regex).matcher(body);
        assertTrue(regex + " in " + body, m.find());
        // Only the first match counts, and a missing match fails the test with the regex and the
        // whole body as its message. For example, an href of
        // ../calclient/DayView?date=20060613&amp;calid=alice comes back as
        // /calclient/DayView?date=20060613&calid=alice. Other entities and a %26 in a query are
        // left as they are.
        return m.group(1).replace("&amp;", "&").replace("\\u002d", "-").replaceFirst("^\\.\\./", "/");
    }

    /** Quick add of title at 10:00 on the day the view shows. */
    static Response quickAdd(Browser user, String page, String pagelet, String title) throws Exception {
        // Each field name is page, pagelet and field joined by dots, so DayView with quickadd
        // gives DayView.quickadd.eventtitle. The pagelet's case differs by view: quickadd for the
        // day view and QuickAdd for the week and month views. Callers must pass it as the page
        // writes it. The start is fixed at hour 10, minute 0.
        return user.submit("/calclient/" + page, page + "." + pagelet + ".quickeventadd=Add",
            page + "." + pagelet + ".eventtitle", title, page + "." + pagelet + ".hours", "10",
            page + "." + pagelet + ".minutes", "0");
    }

    @Test
    public void dayViewQuickAddsAnEventAndMovesBetweenDays() throws Exception {
        Browser alice = new Browser("alice");
        Response r = alice.get("/calclient/DayView?calid=alice&date=20060612");
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains("June 12, 2006"));
        r = quickAdd(alice, "DayView", "quickadd", "Standup");
        // The quick add answers with the same day page, so the new link and the day heading both
        // appear in its body.
        assertTrue(r.body, r.body.contains("Standup</a>"));
        assertTrue(r.body, r.body.contains("June 12, 2006"));

        // Standup belongs only to June 12. The next day lacks it, and the previous-day link from
        // there brings it back.
        r = alice.get(find("href=\"([^\"]*DayView.nextday[^\"]*)\"", r.body));
        assertTrue(r.body, r.body.contains("June 13, 2006"));
        assertFalse(r.body, r.body.contains("Standup"));
        r = alice.get(find("href=\"([^\"]*DayView.previousday[^\"]*)\"", r.body));
        assertTrue(r.body, r.body.contains("Standup"));
        // the mini calendar's day
        r = alice.get(find("href=\"([^\"]*date=20060614)\">14<", r.body));
        assertTrue(r.body, r.body.contains("June 14, 2006"));
    }

    @Test
    public void dayViewDeletesOneOccurrenceThenAll() throws Exception {
        // The weekly event has three Monday occurrences: 7, 14 and 21 February 2005.
        String user = EventJobsTest.ORGANIZER;
        Browser organizer = new Browser(user);
        String uid = EventJobsTest.newWeeklyEvent(organizer, "Yoga");
        // the delete link of the event (its id as the script string writes it) and the occurrence
        String link = "handleDeleteEvent\\('" + user + "','" + Pattern.quote(uid.replace("-", "\\u002d")) + "','true','([^']*)'";
        // The 14 February page lists only that day's occurrence, so find returns its recurrence
        // id, the fourth argument of the delete call.
        Response r = organizer.get("/calclient/DayView?calid=" + user + "&date=20050214");
        r = organizer.submit("/calclient/DayView", "DayView.Dayviewsubmit", "DayView.action", "deleteevent",
            "DayView.calid", user, "DayView.eventuid", uid, "DayView.isrecurring", "true",
            "DayView.eventrid", find(link, r.body), "DayView.modifier", "ThisInstance");
        assertTrue(r.body, r.body.contains("February 14, 2005"));
        assertFalse(r.body, r.body.contains("Yoga"));
        // Three occurrences less the one on the 14th leaves two.
        assertEquals(2, Browser.items(user, 1, "Yoga").length);

        // Deleting from the first occurrence with ThisAndFutureInstances takes it and the
        // remaining 21st, so none are left.
        r = organizer.get("/calclient/DayView?calid=" + user + "&date=20050207");
        organizer.submit("/calclient/DayView", "DayView.Dayviewsubmit", "DayView.action", "deleteevent",
            "DayView.calid", user, "DayView.eventuid", uid, "DayView.isrecurring", "true",
            "DayView.eventrid", find(link, r.body), "DayView.modifier", "ThisAndFutureInstances");
        assertEquals(0, Browser.items(user, 1, "Yoga").length);
    }

    @Test
    public void weekViewShowsTheWeekAndMovesToTheNext() throws Exception {
        Browser alice = new Browser("alice");
        alice.get("/calclient/WeekView?calid=alice&date=20060703");
        Response r = quickAdd(alice, "WeekView", "QuickAdd", "Planning");
        // 3 July 2006 is a Monday, and the heading shows the week from Sunday 2 to Saturday 8.
        assertTrue(r.body, r.body.contains("July 2, 2006-July 8, 2006"));
        assertTrue(r.body, r.body.contains("Planning"));
        r = alice.get(find("href=\"([^\"]*)\">Next week", r.body));
        assertTrue(r.body, r.body.contains("July 9, 2006-July 15, 2006"));
        assertFalse(r.body, r.body.contains("Planning"));
        // the day of the column heading
        r = alice.get(find("href=\"([^\"]*DayView[^\"]*)\">Mon 10<", r.body));
        assertTrue(r.body, r.body.contains("July 10, 2006"));
    }

    @Test
    public void dayAndWeekViewsShowALongDayInQuarterHours() throws Exception {
        // calendar options another client stored: quarter-hour slots from midnight
        TestUser user = new TestUser("quincy");
        LDAPConnection c = new LDAPConnection("127.0.0.1", 1389, "cn=Directory Manager", "secret");
        // REPLACE leaves the attribute with exactly these two values and drops any others it held.
        // The directory listens on the loopback address, port 1389.
        c.modify(user.dn, new Modification(ModificationType.REPLACE, "icsExtendedUserPrefs",
            "ceInterval=PT0H15M", "ceDayHead=0"));
        c.close();
        Browser quincy = new Browser("quincy");
        quincy.get("/calclient/EditEventData?calid=quincy");
        // Year 2006, month 5 and day 12 is the day the view shows at 20060612, so the month field
        // counts from 0. A 6:00 start with 14 hours ends at 20:00.
        quincy.submit("/calclient/EditEventData", "EditEventData.Save=Save", "EditEventData.Title", "Fair",
            "EditEventData.StartDateYear", "2006", "EditEventData.StartDateMonth", "5",
            "EditEventData.StartDateDay", "12", "EditEventData.StartTimeHours", "6",
            "EditEventData.StartTimeMinutes", "0", "EditEventData.DurationHours", "14");
        Response r = quincy.get("/calclient/DayView?calid=quincy&date=20060612");
        assertTrue(r.body, r.body.contains("Fair</a>"));
        r = quincy.get("/calclient/WeekView?calid=quincy&date=20060612");
        assertTrue(r.body, r.body.contains("Fair</a>"));
    }

    @Test
    public void anEventAllDayToTheWeeksEndShowsOnEachDayAndLinksToItsView() throws Exception {
        Browser wanda = new Browser("wanda");
        wanda.get("/calclient/ImportExport?calid=wanda");
        // Friday and Saturday, the week's last day, in the users' zone; no organizer
        wanda.upload("/calclient/ImportExport", "importFile", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\n"
            + "UID:trip-1\r\nDTSTART;TZID=America/New_York:20060707\r\n"
            + "DTEND;TZID=America/New_York:20060709\r\nSUMMARY:Trip\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n",
            "ImportExport.Action=Import");
        Response r = wanda.get("/calclient/WeekView?calid=wanda&date=20060703");
        // A split limit of -1 keeps trailing empty strings, so the number of pieces minus one
        // counts every link, even one at the end. Two links means Friday 7 and Saturday 8. An
        // all-day DTEND date is exclusive in iCalendar, so the 9th is not one of the days.
        assertEquals(r.body, 2, r.body.split(">Trip</a>", -1).length - 1);
        r = wanda.get("/calclient/MonthView?calid=wanda&date=20060701");
        // The month grid writes the pop-up link relative and with &amp; entities. It names the
        // imported UID, which has no organizer.
        assertTrue(r.body, r.body.contains("openWin('../calclient/ViewEvent?delete=true&amp;eventid=trip-1&amp;calid=wanda')"));
    }

    @Test
    public void monthViewDeletesAnEventAndMovesToTheNextMonth() throws Exception {
        Browser alice = new Browser("alice");
        alice.get("/calclient/MonthView?calid=alice&date=20060801");
        Response r = quickAdd(alice, "MonthView", "QuickAdd", "Review");
        assertTrue(r.body, r.body.contains("August 2006"));
        // today (any day of the month) is not marked in another year's month
        assertFalse(r.body, r.body.contains("<td valign=\"top\">* "));
        // A non-recurring event's delete call has 'false' as its third argument, and group 1
        // captures its uid.
        String uid = find("handleDeleteEvent\\('alice','([^']*)','false'", r.body);
        // A recurring value of F sends neither a recurrence id nor a modifier.
        r = alice.submit("/calclient/MonthView", "MonthView.MonthViewSubmit", "MonthView.action", "deleteEvent",
            "MonthView.eventCalid", "alice", "MonthView.eventUid", uid, "MonthView.recurring", "F");
        assertTrue(r.body, r.body.contains("August 2006"));
        assertFalse(r.body, r.body.contains("Review"));
        r = alice.get(find("href=\"([^\"]*)\">Next month", r.body));
        assertTrue(r.body, r.body.contains("September 2006"));
        // a week of the month
        r = alice.get(find("href=\"([^\"]*WeekView[^\"]*date=20060827[^\"]*)\">Week", r.body));
        // The week of 27 August runs from Sunday to the following Saturday, across the month's
        // end.
        assertTrue(r.body, r.body.contains("August 27, 2006-September 2, 2006"));

        // one occurrence of a weekly event, as the grid's [x] posts it
        String user = EventJobsTest.ORGANIZER;
        Browser organizer = new Browser(user);
        uid = EventJobsTest.newWeeklyEvent(organizer, "Swim");
        // The February 2005 grid shows all three occurrences, and find takes the first recurring
        // delete call in page order. Deleting that one instance leaves two.
        r = organizer.get("/calclient/MonthView?calid=" + user + "&date=20050201");
        organizer.submit("/calclient/MonthView", "MonthView.MonthViewSubmit", "MonthView.action", "deleteEvent",
            "MonthView.eventCalid", user, "MonthView.eventUid", uid, "MonthView.recurring", "T",
            "MonthView.eventRid", find("handleDeleteEvent\\('" + user + "','[^']*','true','([^']*)'", r.body),
            "MonthView.modifier", "ThisInstance");
        assertEquals(2, Browser.items(user, 1, "Swim").length);
    }

    @Test
    public void yearViewLinksItsDaysWeeksAndMonths() throws Exception {
        Browser alice = new Browser("alice");
        Response r = alice.get("/calclient/YearView?calid=alice&date=20060301");
        assertTrue(r.body, r.body.contains("January 2006") && r.body.contains("December 2006"));
        r = alice.get(find("href=\"([^\"]*MonthView[^\"]*date=20060501)\"", r.body));
        assertTrue(r.body, r.body.contains("May 2006"));
        // r was replaced by the month page, so the year page is fetched again before its next link
        // is looked up.
        r = alice.get("/calclient/YearView?calid=alice&date=20060301");
        r = alice.get(find("href=\"([^\"]*DayView[^\"]*date=20060704)\"", r.body));
        assertTrue(r.body, r.body.contains("July 04, 2006"));
        // the quick navigation to another year
        alice.get("/calclient/YearView?calid=alice&date=20060301");
        // Only the year is posted. The month from date=20060301 is kept, so the page moves to
        // March 2005.
        r = alice.submit("/calclient/YearView", "YearView.CalQuickNavBar.go", "YearView.CalQuickNavBar.QuickNavigateYear", "2005");
        assertTrue(r.body, r.body.contains("March 2005") && !r.body.contains("March 2006"));
    }

    @Test
    public void weekAndYearViewsLinkACalendarWhoseNameHasAnAmpersand() throws Exception {
        Browser alice = new Browser("alice");
        CalendarJobsTest.newCalendar(alice, "r&d");
        // %26 carries the & of the name inside the query. find undoes &amp; but keeps %26, so
        // these links load only if the pages write the name encoded.
        Response r = alice.get("/calclient/WeekView?calid=alice:r%26d&date=20060703");
        r = alice.get(find("href=\"([^\"]*)\">Next week", r.body));
        assertTrue(r.body, r.body.contains("July 9, 2006-July 15, 2006"));
        r = alice.get("/calclient/YearView?calid=alice:r%26d&date=20060301");
        r = alice.get(find("href=\"([^\"]*MonthView[^\"]*date=20060501)\"", r.body));
        assertTrue(r.body, r.body.contains("May 2006"));
    }

    @Test
    public void anonymousUserReadsAPublicCalendar() throws Exception {
        Browser alice = new Browser("alice");
        CalendarJobsTest.newCalendar(alice, "news");
        alice.get("/calclient/DayView?calid=alice:news&date=20060905");
        quickAdd(alice, "DayView", "quickadd", "Release");

        Client anon = new Client();
        // Up to 10 redirects are followed, and none may lead to the sign-in page at /auth. A
        // response without a location ends the loop early.
        Response r = anon.get("/?calid=alice:news&anon=true");
        for (int i = 0; i < 10 && r.location != null; i++) {
            assertFalse(r.location, r.location.endsWith("/auth"));
            r = anon.get(r.location);
        }
        assertEquals(200, r.status);
        assertTrue(anon.cookies.containsKey("JSESSIONID"));
        assertFalse(r.body, r.body.contains("name=\"password\""));
        // The anonymous page carries no password field and no quick add form.
        assertFalse(r.body, r.body.contains("quickeventadd"));
        r = anon.get("/calclient/DayView?calid=alice:news&date=20060905");
        assertTrue(r.body, r.body.contains("Release"));
        // Release shows, but no delete call is written for it.
        assertFalse(r.body, r.body.contains("handleDeleteEvent('"));
        r = anon.get("/calclient/MonthView?calid=alice:news&date=20060905");
        assertTrue(r.body, r.body.contains("Release"));
        assertFalse(r.body, r.body.contains("Tasks</a>"));
    }

    @Test
    public void printViewsShowTheEventsWithoutForms() throws Exception {
        Browser alice = new Browser("alice");
        alice.get("/calclient/DayView?calid=alice&date=20061003");
        Response r = quickAdd(alice, "DayView", "quickadd", "Dentist");
        // The print link opens in a new window. The printed day writes the day with two digits, as
        // in October 03.
        r = alice.get(find("href=\"([^\"]*printable=true[^\"]*)\" target=\"_blank\">Print", r.body));
        assertTrue(r.body, r.body.contains("Dentist") && r.body.contains("October 03, 2006"));
        assertFalse(r.body, r.body.contains("<form"));
        r = alice.get("/calclient/WeekView?calid=alice&date=20061003&printable=true");
        assertTrue(r.body, r.body.contains("Dentist"));
        assertFalse(r.body, r.body.contains("<form"));
        r = alice.get("/calclient/MonthView?calid=alice&date=20061003&printable=true");
        assertTrue(r.body, r.body.contains("Dentist"));
        assertFalse(r.body, r.body.contains("<form"));
    }
}
