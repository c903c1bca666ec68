/*
 * Drives the calendar pop-ups over HTTP as logged-in users, with one Browser per user, and checks
 * each result twice: in the page that answers and in the stored calendar properties read back
 * through props. Each job first loads a frame's data page, so that the Browser holds its form. It
 * then submits that form with a pressed button and a few changed fields. The next submit posts the
 * page that answered, so checked permission boxes and group members carry over from step to step.
 * Users who are granted rights or added as members log in first, and a job succeeds when its
 * answer holds the EventJobsTest.DONE marker.
 */
package com.sun.uwc.calclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.comclient.calendar.socs.SOCSCalendar;
import com.sun.uwc.WebappTestServer.Response;

import java.util.Properties;

import org.junit.Test;

/**
 * The calendar pop-ups: a new calendar with access rights, edited, viewed, searched and
 * subscribed to, deleted; calendar groups.
 */
public class CalendarJobsTest {

    /**
     * Reads the stored properties of calendar calid; the tests look up NAME, TZID and
     * ACCESS-CONTROL-ENTRY in them.
     */
    static Properties props(String calid) throws Exception {
        return SOCSCalendar.getCalProps(calid, null, 0, new Properties());
    }

    @Test
    public void newCalendarWithAccessRightsEditedAndDeleted() throws Exception {
        // sue logs in before carl names her, so the calendar server knows her when carl grants her
        // a right.
        new Browser("sue");
        Browser carl = new Browser("carl");
        Response r = carl.get("/calclient/NewCalendar");
        assertTrue(r.body, r.body.contains("src=\"../calclient/NewCalendarData\""));
        assertTrue(r.body, r.body.contains("src=\"../calclient/NewCalendarButtons\""));
        // The frame page only points at its data page, so the form page is loaded on its own
        // before any submit can post it.
        carl.get("/calclient/NewCalendarData");
        // Adding sue adds a permission row; its read box has index 0, and the save below ticks it.
        r = carl.submit("/calclient/NewCalendarData", "NewCalendarData.addUser", "NewCalendarData.permissionName", "sue");
        assertTrue(r.body, r.body.contains("NewCalendarData.tilePermissions[0].read"));
        r = carl.submit("/calclient/NewCalendarData", "NewCalendarData.save", "NewCalendarData.calName", "team",
            "NewCalendarData.calDisplay", "Team", "NewCalendarData.tilePermissions[0].read", "true");
        assertTrue(r.body, r.body.contains(EventJobsTest.DONE));
        assertEquals("Team", props("carl:team").getProperty("NAME"));
        // the default time zone: the calendar has none of its own
        assertNull(props("carl:team").getProperty("TZID"));
        // The access-control list must begin with the entry written for sue.
        assertTrue(props("carl:team").getProperty("ACCESS-CONTROL-ENTRY"), props("carl:team")
            .getProperty("ACCESS-CONTROL-ENTRY").startsWith("sue^a^r^g;"));

        r = carl.get("/calclient/EditCalendar?calid=carl:team");
        // The ampersand appears as &amp; because the frame source is HTML-escaped inside the
        // attribute.
        assertTrue(r.body, r.body.contains("src=\"../calclient/NewCalendarData?isFreshRequest=true&amp;calid=carl:team\""));
        assertTrue(r.body, r.body.contains("src=\"../uwc/js/EditCalendarButtons.jsp\""));
        assertTrue(carl.get("/uwc/js/EditCalendarButtons.jsp").body.contains("submitCalendar('DeleteCal')"));
        r = carl.get("/calclient/NewCalendarData?isFreshRequest=true&calid=carl:team");
        assertTrue(r.body, r.body.contains("value=\"Team\""));
        assertTrue(r.body, r.body.contains("name=\"NewCalendarData.tilePermissions[0].read\" value=\"true\" checked"));
        // Only the display name and sharing change here; the read box shown checked is posted
        // again, since Browser sends every checked box of the form.
        r = carl.submit("/calclient/NewCalendarData", "NewCalendarData.save", "NewCalendarData.calDisplay", "Team 2",
            "NewCalendarData.share2", "true");
        assertTrue(r.body, r.body.contains(EventJobsTest.DONE));
        assertEquals("Team 2", props("carl:team").getProperty("NAME"));

        r = carl.get("/calclient/ViewCalendar?calid=carl:team");
        assertTrue(r.body, r.body.contains("src=\"../calclient/ViewCalendarData?calid=carl:team\""));
        r = carl.get("/calclient/ViewCalendarData?calid=carl:team");
        assertTrue(r.body, r.body.contains("<h1>Team 2</h1>"));

        carl.get("/calclient/NewCalendarData?isFreshRequest=true&calid=carl:team");
        // The delete goes through the save button with submissionType set to DeleteCal, the value
        // named in submitCalendar('DeleteCal') on the buttons page.
        r = carl.submit("/calclient/NewCalendarData", "NewCalendarData.save", "submissionType", "DeleteCal");
        assertTrue(r.body, r.body.contains(EventJobsTest.DONE));
        // indexOf returns -1 when the heading is absent, so the sum is 0 only if the view no
        // longer shows the deleted calendar.
        assertEquals(0, carl.get("/calclient/ViewCalendarData?calid=carl:team").body.indexOf("<h1>Team 2</h1>") + 1);
    }

    /** carl's new calendar calName that everyone may read. */
    static void newCalendar(Browser carl, String calName) throws Exception {
        carl.get("/calclient/NewCalendarData");
        // share2 set to true is what the doc comment reads as everyone may read; the fresh data
        // page supplies the other fields.
        Response r = carl.submit("/calclient/NewCalendarData", "NewCalendarData.save",
            "NewCalendarData.calName", calName, "NewCalendarData.calDisplay", calName, "NewCalendarData.share2", "true");
        assertTrue(r.body, r.body.contains(EventJobsTest.DONE));
    }

    @Test
    public void searchAndSubscribeToACalendar() throws Exception {
        // carl's calendar club must exist before sue searches for it.
        newCalendar(new Browser("carl"), "club");
        Browser sue = new Browser("sue");
        Response r = sue.get("/calclient/SearchCalendar?searchMode=subscribe");
        assertTrue(r.body, r.body.contains("src=\"../calclient/SearchCalendarData?isFreshRequest=true&amp;searchMode=subscribe&amp;"));
        assertTrue(r.body, r.body.contains("src=\"../uwc/js/SubscribeCalendarButtons.jsp\""));
        sue.get("/calclient/SearchCalendarData?isFreshRequest=true&searchMode=subscribe");
        r = sue.submit("/calclient/SearchCalendarData", "SearchCalendarData.Save", "SearchCalendarData.SearchText", "club");
        // The first result row must hold carl:club, because the subscribe below ticks row 0.
        assertTrue(r.body, r.body.contains("name=\"SearchCalendarData.SearchCalendarTileView[0].CalID\" value=\"carl:club\""));
        r = sue.submit("/calclient/SearchCalendarData", "SearchCalendarData.Save", "submitType", "subscribe",
            "SearchCalendarData.SearchCalendarTileView[0].SelectCalendar", "true");
        assertTrue(r.body, r.body.contains(EventJobsTest.DONE));
        r = sue.get("/calclient/EditEventData?calid=sue");
        // (?s) lets .* span lines; carl:club must be the first option right under the subscribed
        // group.
        assertTrue(r.body, r.body.matches("(?s).*<OPTGROUP LABEL=\"Subscribed Calendars\">\\s*<option value=\"carl:club\">.*"));
    }

    @Test
    public void calendarGroupNewEditedAndDeleted() throws Exception {
        new Browser("sue");
        Browser carl = new Browser("carl");
        Response r = carl.get("/calclient/EditCalGroup");
        // The data frame of a new group has an empty query string, hence the trailing question
        // mark.
        assertTrue(r.body, r.body.contains("src=\"../calclient/EditCalGroupData?\""));
        assertTrue(r.body, r.body.contains("src=\"../uwc/js/NewCalGroupButtons.jsp\""));
        carl.get("/calclient/EditCalGroupData");
        carl.submit("/calclient/EditCalGroupData", "EditCalGroupData.AddMember", "EditCalGroupData.Member", "sue");
        // Saving with submitType QuickCalendarList and carl as the quick choice adds carl after
        // sue, as the member list checked below shows; the group has no name yet.
        r = carl.submit("/calclient/EditCalGroupData", "EditCalGroupData.Save", "submitType", "QuickCalendarList",
            "EditCalGroupData.QuickCalendarList", "carl");
        String members = "<select name=\"EditCalGroupData.MemberList\">\n<option value=\"sue\">sue</option>\n"
            + "<option value=\"carl\">carl</option>";
        assertTrue(r.body, r.body.contains(members));
        // Each submit posts the page of the previous answer, so both members come along when the
        // group is saved as friends.
        r = carl.submit("/calclient/EditCalGroupData", "EditCalGroupData.Save", "EditCalGroupData.GroupName", "friends");
        assertTrue(r.body, r.body.contains(EventJobsTest.DONE));

        r = carl.get("/calclient/EditCalGroup?calGroup=friends");
        assertTrue(r.body, r.body.contains("src=\"../uwc/js/EditCalGroupButtons.jsp\""));
        r = carl.get("/calclient/EditCalGroupData?calGroup=friends");
        assertTrue(r.body, r.body.contains(members));
        // Selecting sue in MemberList and pressing RemoveMember drops her; the bare save that
        // follows stores the change.
        carl.submit("/calclient/EditCalGroupData", "EditCalGroupData.RemoveMember", "EditCalGroupData.MemberList", "sue");
        r = carl.submit("/calclient/EditCalGroupData", "EditCalGroupData.Save");
        assertTrue(r.body, r.body.contains(EventJobsTest.DONE));
        r = carl.get("/calclient/EditCalGroupData?calGroup=friends");
        assertTrue(r.body, r.body.contains("<select name=\"EditCalGroupData.MemberList\">\n<option value=\"carl\">"));

        // The delete reuses the save button with submitType Delete; afterwards the empty group
        // form lists carl but has no option for friends.
        r = carl.submit("/calclient/EditCalGroupData", "EditCalGroupData.Save", "submitType", "Delete");
        assertTrue(r.body, r.body.contains(EventJobsTest.DONE));
        r = carl.get("/calclient/EditCalGroupData");
        assertTrue(r.body, r.body.contains("<option value=\"carl\">") && !r.body.contains("<option value=\"friends\">"));
    }

    @Test
    public void calendarGroupNameAndDescriptionKeepTheSeparators() throws Exception {
        Browser gus = new Browser("gus");
        gus.get("/calclient/EditCalGroupData");
        gus.submit("/calclient/EditCalGroupData", "EditCalGroupData.AddMember", "EditCalGroupData.Member", "gus");
        // The name holds an equals sign and the description a percent sign, a dollar sign and an
        // equals sign, so all of them must come back unchanged.
        Response r = gus.submit("/calclient/EditCalGroupData", "EditCalGroupData.Save",
            "EditCalGroupData.GroupName", "x=y", "EditCalGroupData.GroupDescription", "5% of a$b=c");
        assertTrue(r.body, r.body.contains(EventJobsTest.DONE));
        // a new login reads the group back from the directory
        r = new Browser("gus").get("/calclient/EditCalGroupData?calGroup=x%3Dy");
        // The group is asked for as x%3Dy, the URL-encoded form of x=y; the description must come
        // back whole, with gus as the first member.
        assertTrue(r.body, r.body.contains("value=\"5% of a$b=c\""));
        assertTrue(r.body, r.body.contains("<select name=\"EditCalGroupData.MemberList\">\n<option value=\"gus\">"));
    }
}
