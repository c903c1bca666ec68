/*
 * Walks one task through its pop-ups: create, edit, mark complete and delete. Each frame page is
 * checked for the data page it embeds, and that data page is then fetched and posted. Results are
 * checked through Browser.items with the id captured after creation.
 */
package com.sun.uwc.calclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.comclient.calendar.VTodo;
import com.sun.uwc.WebappTestServer.Response;

import org.junit.Test;

/** The task pop-ups: a new task, edited, completed and deleted. */
public class TaskJobsTest {

    static final String USER = "tara";

    @Test
    public void newEditCompleteAndDeleteATask() throws Exception {
        Browser user = new Browser(USER);
        Response r = user.get("/calclient/NewTask?calid=" + USER);
        assertTrue(r.body, r.body.contains("src=\"../calclient/EditTaskData?new=true&amp;calid=" + USER + "\""));
        user.get("/calclient/EditTaskData?new=true&calid=" + USER);
        r = user.submit("/calclient/EditTaskData", "EditTaskData.Action=Save", "EditTaskData.Title", "Report",
            "EditTaskData.DueDateYear", "2005", "EditTaskData.DueDateMonth", "2", "EditTaskData.DueDateDay", "15",
            "EditTaskData.DueTimeHours", "5", "EditTaskData.DueTimeMinutes", "720",
            "EditTaskData.StartDateYear", "2005", "EditTaskData.StartDateMonth", "2", "EditTaskData.StartDateDay", "1");
        assertTrue(r.body, r.body.contains(EventJobsTest.DONE));
        // Items looked up with 2 are later cast to VTodo, so this lookup returns task components.
        String uid = Browser.items(USER, 2, "Report")[0].getID();

        r = user.get("/calclient/EditTask?calid=" + USER + "&todoUid=" + uid);
        assertTrue(r.body, r.body.contains("src=\"../calclient/EditTaskData?delete=true&amp;calid=" + USER + "&amp;todoUid=" + uid));
        user.get("/calclient/EditTaskData?delete=true&calid=" + USER + "&todoUid=" + uid);
        r = user.submit("/calclient/EditTaskData", "EditTaskData.Action=Save", "EditTaskData.Title", "Report 2");
        assertTrue(r.body, r.body.contains(EventJobsTest.DONE));
        // The edit keeps the same id and only changes the title.
        assertEquals(uid, Browser.items(USER, 2, "Report 2")[0].getID());

        r = user.get("/calclient/ViewTask?calid=" + USER + "&todoUid=" + uid);
        assertTrue(r.body, r.body.contains("src=\"../calclient/ViewTaskData?edit=true&amp;delete=true&amp;calid=" + USER));
        r = user.get("/calclient/ViewTaskData?edit=true&delete=true&calid=" + USER + "&todoUid=" + uid);
        assertTrue(r.body, r.body.contains("<h1>Report 2</h1>"));
        r = user.submit("/calclient/ViewTaskData", "ViewTaskData.Action=Mark Completed");
        assertTrue(r.body, r.body.contains(EventJobsTest.DONE));
        // Marking the task completed sets its percent to 100.
        assertEquals(100, ((VTodo) Browser.items(USER, 2, "Report 2")[0]).getPercent());

        user.get("/calclient/ViewTaskData?edit=true&delete=true&calid=" + USER + "&todoUid=" + uid);
        r = user.submit("/calclient/ViewTaskData", "ViewTaskData.Action=Delete", "ViewTaskData.ActionType", "Delete");
        assertTrue(r.body, r.body.contains(EventJobsTest.DONE));
        assertEquals(0, Browser.items(USER, 2, "Report 2").length);
    }
}
