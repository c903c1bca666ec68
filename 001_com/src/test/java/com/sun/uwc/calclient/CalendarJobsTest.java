package com.sun.uwc.calclient;

import static org.junit.Assert.assertEquals;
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

    static Properties props(String calid) throws Exception {
        return SOCSCalendar.getCalProps(calid, null, 0, new Properties());
    }

    @Test
    public void newCalendarWithAccessRightsEditedAndDeleted() throws Exception {
        new Browser("bob");
        Browser alice = new Browser("alice");
        Response r = alice.get("/calclient/NewCalendar");
        assertTrue(r.body, r.body.contains("src=\"../calclient/NewCalendarData\""));
        assertTrue(r.body, r.body.contains("src=\"../calclient/NewCalendarButtons\""));
        alice.get("/calclient/NewCalendarData");
        r = alice.submit("/calclient/NewCalendarData", "NewCalendarData.addUser", "NewCalendarData.permissionName", "bob");
        assertTrue(r.body, r.body.contains("NewCalendarData.tilePermissions[0].read"));
        r = alice.submit("/calclient/NewCalendarData", "NewCalendarData.save", "NewCalendarData.calName", "team",
            "NewCalendarData.calDisplay", "Team", "NewCalendarData.tilePermissions[0].read", "true");
        assertTrue(r.body, r.body.contains(EventJobsTest.DONE));
        assertEquals("Team", props("alice:team").getProperty("NAME"));
        assertTrue(props("alice:team").getProperty("ACCESS-CONTROL-ENTRY"), props("alice:team")
            .getProperty("ACCESS-CONTROL-ENTRY").startsWith("bob^a^r^g;"));

        r = alice.get("/calclient/EditCalendar?calid=alice:team");
        assertTrue(r.body, r.body.contains("src=\"../calclient/NewCalendarData?isFreshRequest=true&amp;calid=alice:team\""));
        assertTrue(r.body, r.body.contains("src=\"../uwc/js/EditCalendarButtons.jsp\""));
        assertTrue(alice.get("/uwc/js/EditCalendarButtons.jsp").body.contains("submitCalendar('DeleteCal')"));
        r = alice.get("/calclient/NewCalendarData?isFreshRequest=true&calid=alice:team");
        assertTrue(r.body, r.body.contains("value=\"Team\""));
        assertTrue(r.body, r.body.contains("name=\"NewCalendarData.tilePermissions[0].read\" value=\"true\" checked"));
        r = alice.submit("/calclient/NewCalendarData", "NewCalendarData.save", "NewCalendarData.calDisplay", "Team 2",
            "NewCalendarData.share2", "true");
        assertTrue(r.body, r.body.contains(EventJobsTest.DONE));
        assertEquals("Team 2", props("alice:team").getProperty("NAME"));

        r = alice.get("/calclient/ViewCalendar?calid=alice:team");
        assertTrue(r.body, r.body.contains("src=\"../calclient/ViewCalendarData?calid=alice:team\""));
        r = alice.get("/calclient/ViewCalendarData?calid=alice:team");
        assertTrue(r.body, r.body.contains("<h1>Team 2</h1>"));

        alice.get("/calclient/NewCalendarData?isFreshRequest=true&calid=alice:team");
        r = alice.submit("/calclient/NewCalendarData", "NewCalendarData.save", "submissionType", "DeleteCal");
        assertTrue(r.body, r.body.contains(EventJobsTest.DONE));
        assertEquals(0, alice.get("/calclient/ViewCalendarData?calid=alice:team").body.indexOf("<h1>Team 2</h1>") + 1);
    }

    /** alice's new calendar calName that everyone may read. */
    static void newCalendar(Browser alice, String calName) throws Exception {
        alice.get("/calclient/NewCalendarData");
        Response r = alice.submit("/calclient/NewCalendarData", "NewCalendarData.save",
            "NewCalendarData.calName", calName, "NewCalendarData.calDisplay", calName, "NewCalendarData.share2", "true");
        assertTrue(r.body, r.body.contains(EventJobsTest.DONE));
    }

    @Test
    public void searchAndSubscribeToACalendar() throws Exception {
        newCalendar(new Browser("alice"), "club");
        Browser bob = new Browser("bob");
        Response r = bob.get("/calclient/SearchCalendar?searchMode=subscribe");
        assertTrue(r.body, r.body.contains("src=\"../calclient/SearchCalendarData?isFreshRequest=true&amp;searchMode=subscribe&amp;"));
        assertTrue(r.body, r.body.contains("src=\"../uwc/js/SubscribeCalendarButtons.jsp\""));
        bob.get("/calclient/SearchCalendarData?isFreshRequest=true&searchMode=subscribe");
        r = bob.submit("/calclient/SearchCalendarData", "SearchCalendarData.Save", "SearchCalendarData.SearchText", "club");
        assertTrue(r.body, r.body.contains("name=\"SearchCalendarData.SearchCalendarTileView[0].CalID\" value=\"alice:club\""));
        r = bob.submit("/calclient/SearchCalendarData", "SearchCalendarData.Save", "submitType", "subscribe",
            "SearchCalendarData.SearchCalendarTileView[0].SelectCalendar", "true");
        assertTrue(r.body, r.body.contains(EventJobsTest.DONE));
        r = bob.get("/calclient/EditEventData?calid=bob");
        assertTrue(r.body, r.body.matches("(?s).*<OPTGROUP LABEL=\"Subscribed Calendars\">\\s*<option value=\"alice:club\">.*"));
    }

    @Test
    public void calendarGroupNewEditedAndDeleted() throws Exception {
        new Browser("bob");
        Browser alice = new Browser("alice");
        Response r = alice.get("/calclient/EditCalGroup");
        assertTrue(r.body, r.body.contains("src=\"../calclient/EditCalGroupData?\""));
        assertTrue(r.body, r.body.contains("src=\"../uwc/js/NewCalGroupButtons.jsp\""));
        alice.get("/calclient/EditCalGroupData");
        alice.submit("/calclient/EditCalGroupData", "EditCalGroupData.AddMember", "EditCalGroupData.Member", "bob");
        r = alice.submit("/calclient/EditCalGroupData", "EditCalGroupData.Save", "submitType", "QuickCalendarList",
            "EditCalGroupData.QuickCalendarList", "alice");
        String members = "<select name=\"EditCalGroupData.MemberList\">\n<option value=\"bob\">bob</option>\n"
            + "<option value=\"alice\">alice</option>";
        assertTrue(r.body, r.body.contains(members));
        r = alice.submit("/calclient/EditCalGroupData", "EditCalGroupData.Save", "EditCalGroupData.GroupName", "friends");
        assertTrue(r.body, r.body.contains(EventJobsTest.DONE));

        r = alice.get("/calclient/EditCalGroup?calGroup=friends");
        assertTrue(r.body, r.body.contains("src=\"../uwc/js/EditCalGroupButtons.jsp\""));
        r = alice.get("/calclient/EditCalGroupData?calGroup=friends");
        assertTrue(r.body, r.body.contains(members));
        alice.submit("/calclient/EditCalGroupData", "EditCalGroupData.RemoveMember", "EditCalGroupData.MemberList", "bob");
        r = alice.submit("/calclient/EditCalGroupData", "EditCalGroupData.Save");
        assertTrue(r.body, r.body.contains(EventJobsTest.DONE));
        r = alice.get("/calclient/EditCalGroupData?calGroup=friends");
        assertTrue(r.body, r.body.contains("<select name=\"EditCalGroupData.MemberList\">\n<option value=\"alice\">"));

        r = alice.submit("/calclient/EditCalGroupData", "EditCalGroupData.Save", "submitType", "Delete");
        assertTrue(r.body, r.body.contains(EventJobsTest.DONE));
        r = alice.get("/calclient/EditCalGroupData");
        assertTrue(r.body, r.body.contains("<option value=\"alice\">") && !r.body.contains("<option value=\"friends\">"));
    }
}
