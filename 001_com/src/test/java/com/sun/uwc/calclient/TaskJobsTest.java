package com.sun.uwc.calclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.comclient.calendar.CalendarComponent;
import com.sun.comclient.calendar.VTodo;
import com.sun.uwc.WebappTestServer.Response;

import org.junit.Test;

/** The task pop-ups: a new task, edited, completed and deleted. */
public class TaskJobsTest {

    static CalendarComponent task(String title) throws Exception {
        CalendarComponent[] all = Browser.items("alice", "alice", 2005, 2);
        for (int i = 0; i < all.length; i++) {
            if (title.equals(all[i].getSummary())) {
                return all[i];
            }
        }
        return null;
    }

    @Test
    public void newEditCompleteAndDeleteATask() throws Exception {
        Browser alice = new Browser("alice");
        Response r = alice.get("/calclient/NewTask?calid=alice");
        assertTrue(r.body, r.body.contains("src=\"../calclient/EditTaskData?new=true&amp;calid=alice\""));
        alice.get("/calclient/EditTaskData?new=true&calid=alice");
        r = alice.submit("/calclient/EditTaskData", "EditTaskData.Action=Save", "EditTaskData.Title", "Report",
            "EditTaskData.DueDateYear", "2005", "EditTaskData.DueDateMonth", "2", "EditTaskData.DueDateDay", "15",
            "EditTaskData.DueTimeHours", "5", "EditTaskData.DueTimeMinutes", "720",
            "EditTaskData.StartDateYear", "2005", "EditTaskData.StartDateMonth", "2", "EditTaskData.StartDateDay", "1");
        assertTrue(r.body, r.body.contains(EventJobsTest.DONE));
        String uid = task("Report").getID();

        r = alice.get("/calclient/EditTask?calid=alice&todoUid=" + uid);
        assertTrue(r.body, r.body.contains("src=\"../calclient/EditTaskData?delete=true&amp;calid=alice&amp;todoUid=" + uid));
        alice.get("/calclient/EditTaskData?delete=true&calid=alice&todoUid=" + uid);
        r = alice.submit("/calclient/EditTaskData", "EditTaskData.Action=Save", "EditTaskData.Title", "Report 2");
        assertTrue(r.body, r.body.contains(EventJobsTest.DONE));
        assertEquals(uid, task("Report 2").getID());

        r = alice.get("/calclient/ViewTask?calid=alice&todoUid=" + uid);
        assertTrue(r.body, r.body.contains("src=\"../calclient/ViewTaskData?edit=true&amp;delete=true&amp;calid=alice"));
        r = alice.get("/calclient/ViewTaskData?edit=true&delete=true&calid=alice&todoUid=" + uid);
        assertTrue(r.body, r.body.contains("<h1>Report 2</h1>"));
        r = alice.submit("/calclient/ViewTaskData", "ViewTaskData.Action=Mark Completed");
        assertTrue(r.body, r.body.contains(EventJobsTest.DONE));
        assertEquals(100, ((VTodo) task("Report 2")).getPercent());

        alice.get("/calclient/ViewTaskData?edit=true&delete=true&calid=alice&todoUid=" + uid);
        r = alice.submit("/calclient/ViewTaskData", "ViewTaskData.Action=Delete", "ViewTaskData.ActionType", "Delete");
        assertTrue(r.body, r.body.contains(EventJobsTest.DONE));
        assertEquals(null, task("Report 2"));
    }
}
