/*
 * Exercises the task and event lists of the calendar over HTTP as logged-in users. Each change is
 * checked in the page that answers and, for tasks and deletions, in the components Browser.items
 * reads straight from the calendar. List rows carry an index in their field names, so the tests
 * pick those names from the page with find before a row is ticked or changed. Tasks are added on
 * 2005 dates through quickAddTask, and events through the quick add of CalendarViewsTest. The last
 * test reaches Manage Calendars through a redirect that Client does not follow, so it requests the
 * Location itself.
 */
package com.sun.uwc.calclient;

import static com.sun.uwc.calclient.CalendarViewsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.comclient.calendar.VTodo;
import com.sun.uwc.WebappTestServer.Response;

import org.junit.Test;

/**
 * The lists of the calendar through HTTP, with the calendar stand-in: tasks (quick add, percent
 * complete, delete; the tasks pane of the day view), events (list, search, delete) and the
 * calendars of Manage Calendars.
 */
public class CalendarListsTest {

    /** alice's task title due on the 2005 day, added on the tasks list. */
    static Response quickAddTask(Browser alice, String title, String month, String day) throws Exception {
        // The tasks list of that date is loaded first, so the Browser holds its quick-add form.
        alice.get("/calclient/Tasks?calid=alice&caltype=calid&date=2005" + month + day);
        // The month field counts from zero and the day loses its leading zero: month 04 and day 17
        // become 3 and 17, and 05 and 09 become 4 and 9.
        return alice.submit("/calclient/Tasks", "Tasks.QTaskAddTask", "Tasks.QTaskTitle", title,
            "QTaskNoDueDate", "false", "Tasks.QTaskStartDateMonth", String.valueOf(Integer.parseInt(month) - 1),
            "Tasks.QTaskStartDateDay", String.valueOf(Integer.parseInt(day)), "Tasks.QTaskStartDateYear", "2005");
    }

    @Test
    public void tasksListQuickAddsCompletesAndDeletesATask() throws Exception {
        Browser alice = new Browser("alice");
        Response r = quickAddTask(alice, "Taxes", "04", "17");
        assertTrue(r.body, r.body.contains("Taxes"));
        // The row index is not known beforehand, so the PercentStatus field name is taken from the
        // page.
        String status = find("name=\"(Tasks.TasksTiledView\\[\\d+\\].PercentStatus)\"", r.body);
        r = alice.submit("/calclient/Tasks", "Tasks.Save", status, "100");
        // Type 2 asks items for tasks; the first Taxes task of 2005 must now be 100 percent
        // complete.
        assertEquals(100, ((VTodo) Browser.items("alice", 2, "Taxes")[0]).getPercent());
        String select = find("name=\"(Tasks.TasksTiledView\\[\\d+\\].SelectTask)\"", r.body);
        r = alice.submit("/calclient/Tasks", "Tasks.Delete", select, "true");
        assertFalse(r.body, r.body.contains("Taxes"));
        // After the delete, no task named Taxes is left in 2005.
        assertEquals(0, Browser.items("alice", 2, "Taxes").length);
    }

    @Test
    public void tasksPaneCompletesAndDeletesTasksOfTheDay() throws Exception {
        Browser alice = new Browser("alice");
        quickAddTask(alice, "Groceries", "05", "09");
        quickAddTask(alice, "Laundry", "05", "09");
        Response r = alice.get("/calclient/DayView?calid=alice&date=20050509");
        assertTrue(r.body, r.body.contains("Groceries") && r.body.contains("Laundry"));
        // the check box of a task is two lines above its title
        String box = "name=\"(DayView.taskpane.\\w+\\[\\d+\\].selecttask)\" value=\"T\">[^\\n]*\\n[^\\n]*\\n<td>[^<]*<a[^>]*>";
        // box captures the check-box name, then skips two lines and an opening link; appending the
        // title and a '<' pins the box of that one task, not the other task of the same day.
        r = alice.submit("/calclient/DayView", "DayView.taskpane.complete", find(box + "Groceries<", r.body), "T");
        assertEquals(100, ((VTodo) Browser.items("alice", 2, "Groceries")[0]).getPercent());
        // The Laundry box is looked up in the answer to the complete, since that page is the one
        // the next submit posts.
        r = alice.submit("/calclient/DayView", "DayView.taskpane.delete", find(box + "Laundry<", r.body), "T");
        assertFalse(r.body, r.body.contains("Laundry"));
        assertEquals(0, Browser.items("alice", 2, "Laundry").length);
    }

    @Test
    public void eventsListSearchesAndDeletesEvents() throws Exception {
        Browser alice = new Browser("alice");
        alice.get("/calclient/DayView?calid=alice&date=20061107");
        CalendarViewsTest.quickAdd(alice, "DayView", "quickadd", "Election watch");
        Response r = alice.get("/calclient/Events?calid=alice&caltype=calid&date=20061107&viewctx=week");
        assertTrue(r.body, r.body.contains("Election watch"));

        // The day view is loaded again because the search bar's form lives there, and the Browser
        // posts the form of its last page.
        alice.get("/calclient/DayView?calid=alice&date=20061107");
        r = alice.submit("/calclient/DayView", "DayView.CalSearchBar.SearchEvents",
            "DayView.CalSearchBar.SearchEventsText", "election");
        // The search answers with the events list, which shows its own Events.SearchText field.
        assertTrue(r.body, r.body.contains("Election watch") && r.body.contains("name=\"Events.SearchText\""));

        // The row field comes from the search answer, because that list is the form the delete
        // submits.
        String select = find("name=\"(Events.EventsTiledView\\[\\d+\\].SelectEvent)\"", r.body);
        r = alice.submit("/calclient/Events", "Events.Delete", select, "true");
        assertFalse(r.body, r.body.contains("Election watch"));
        assertEquals(0, Browser.items("alice", 1, "Election watch").length);
    }

    @Test
    public void eventsSearchKeepsAPlusSign() throws Exception {
        Browser alice = new Browser("alice");
        alice.get("/calclient/DayView?calid=alice&date=20061108");
        // The plus signs test that the search text arrives intact; URLEncoder sends each '+' as
        // %2B.
        CalendarViewsTest.quickAdd(alice, "DayView", "quickadd", "C++ course");
        alice.get("/calclient/DayView?calid=alice&date=20061108");
        Response r = alice.submit("/calclient/DayView", "DayView.CalSearchBar.SearchEvents",
            "DayView.CalSearchBar.SearchEventsText", "c++");
        // The lower-case query must still find the event titled C++ course.
        assertTrue(r.body, r.body.contains("C++ course"));
        // the print view of the search
        r = alice.get(find("href=\"([^\"]*printable=true[^\"]*)\" target=\"_blank\">Print", r.body));
        // The print link built from the search must list the event too, so the search text also
        // survives inside that link.
        assertTrue(r.body, r.body.contains("C++ course"));
    }

    @Test
    public void tasksSearchKeepsAPlusSign() throws Exception {
        Browser alice = new Browser("alice");
        quickAddTask(alice, "C++ exam", "06", "14");
        // The Tasks page left by quickAddTask holds the search field, so no page is loaded before
        // the search.
        Response r = alice.submit("/calclient/Tasks", "Tasks.Search", "Tasks.SearchText", "c++");
        assertTrue(r.body, r.body.contains("C++ exam"));
        // the print view of the search
        r = alice.get(find("href=\"([^\"]*printable=true[^\"]*)\" target=\"_blank\">Print", r.body));
        assertTrue(r.body, r.body.contains("C++ exam"));
    }

    @Test
    public void eventsListAndDayViewTakeTheYearsOfTheirDateLists() throws Exception {
        Browser alice = new Browser("alice");
        // January 15, 2007 must show in both the events list and the day view.
        Response r = alice.get("/calclient/Events?calid=alice&caltype=calid&date=20070115");
        assertTrue(r.body, r.body.contains("January 15, 2007"));
        r = alice.get("/calclient/DayView?calid=alice&date=20070115");
        assertTrue(r.body, r.body.contains("January 15, 2007"));
        // a year past the last of the date lists, 2037
        r = alice.get("/calclient/Events?calid=alice&caltype=calid&date=20400101");
        // Past the last year of the date lists, the page still answers with status 200 and shows a
        // message in place of the list.
        assertTrue(r.body, r.status == 200 && r.body.contains("The calendar cannot show this date."));
    }

    @Test
    public void manageCalendarsListsAndUnsubscribes() throws Exception {
        // alice's shared calendar chess gives bob something to subscribe to.
        CalendarJobsTest.newCalendar(new Browser("alice"), "chess");
        Browser bob = new Browser("bob");
        bob.get("/calclient/SearchCalendarData?isFreshRequest=true&searchMode=subscribe");
        Response r = bob.submit("/calclient/SearchCalendarData", "SearchCalendarData.Save", "SearchCalendarData.SearchText", "chess");
        bob.submit("/calclient/SearchCalendarData", "SearchCalendarData.Save", "submitType", "subscribe",
            "SearchCalendarData.SearchCalendarTileView[0].SelectCalendar", "true");

        // Manage Calendars from the calendar list of a view
        bob.get("/calclient/DayView");
        // Choosing ManageCalendars answers with a redirect; Client follows none, so the Location
        // is fetched next.
        r = bob.submit("/calclient/DayView", "DayView.CalApplBar.CalendarSelection",
            "DayView.CalApplBar.CurrentCalendar", "ManageCalendars");
        assertTrue(r.location, r.location.contains("calclient/ManageCalendar?"));
        r = bob.get(r.location);
        assertTrue(r.body, r.body.contains("/calclient/EditCalendar?calid=bob"));
        // bob's own calendar gets an edit link, and the subscribed calendar gets an unsubscribe
        // handler.
        assertTrue(r.body, r.body.contains("handleUnsubscribe('alice:chess')"));
        // The hidden fields carry the action and the calendar id that the handler above is called
        // with.
        r = bob.submit("/calclient/ManageCalendar", "ManageCalendar.Action",
            "ManageCalendar.hiddenAction", "unsubscribe", "ManageCalendar.hiddenCalInfo", "alice:chess");
        assertTrue(r.body, r.body.contains("unsubscribed"));
        assertFalse(r.body, r.body.contains("handleUnsubscribe('alice:chess')"));
    }
}
