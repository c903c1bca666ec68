package com.sun.uwc.calclient;

import com.sun.uwc.TestUser;
import com.sun.uwc.WebappTestServer.Client;
import com.sun.uwc.WebappTestServer.Response;

import com.sun.comclient.calendar.CalendarComponent;
import com.sun.comclient.calendar.CalendarSession;
import com.sun.comclient.calendar.CalendarStore;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.socs.SOCSCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A logged-in user of the calendar pop-ups: it keeps the last page and submits its form as a
 * browser does (the fields the page shows, changed by the test, and the pressed button).
 */
class Browser {

    private static final Pattern FIELD = Pattern.compile(
        "<input([^>]*)>|<select([^>]*)>(.*?)</select>|<textarea([^>]*)>(.*?)</textarea>", Pattern.DOTALL);

    final Client client;
    Response page;

    /** The user (one of the test's own in the directory stand-in) logged in. */
    Browser(String user) throws Exception {
        client = new TestUser(user).login();
        // the user opens the calendar once: the calendar server knows the user from then on
        client.get("/calclient/DayView");
    }

    Response get(String path) throws Exception {
        return page = client.get(path);
    }

    /**
     * Submits the page's form (the one of the action that shows the button's value, else the
     * first one) with the button
     * (name=value) pressed and the fields name, value, ... changed; a null value leaves a field
     * out (an unchecked box).
     */
    Response submit(String action, String button, String... changes) throws Exception {
        return page = client.post(action, fields(action, button, changes));
    }

    /** Submits the page's multipart form as submit does, with the file content as fileField. */
    Response upload(String action, String fileField, String content, String button, String... changes)
            throws Exception {
        return page = client.upload(action, fileField, "calendar.ics", content,
            fields(action, button, changes));
    }

    private String[] fields(String action, String button, String... changes) {
        Map fields = new LinkedHashMap();
        String body = page.body;
        // the form of the action that holds the button, or the first one
        String[] pressed = button.split("=", 2);
        int start = body.indexOf("action=\"" + action + "\"");
        String form = body.substring(start, body.indexOf("</form>", start));
        for (int next = start; pressed.length > 1 && !form.contains("value=\"" + pressed[1] + "\"") && next >= 0; ) {
            next = body.indexOf("action=\"" + action + "\"", next + 1);
            form = next < 0 ? form : body.substring(next, body.indexOf("</form>", next));
        }
        Matcher m = FIELD.matcher(form);
        while (m.find()) {
            if (m.group(1) != null) {
                String type = attr(m.group(1), "type");
                boolean checkable = "checkbox".equals(type) || "radio".equals(type);
                if (attr(m.group(1), "name") != null && !"submit".equals(type) && !"button".equals(type)
                        && (!checkable || m.group(1).contains(" checked"))) {
                    fields.put(attr(m.group(1), "name"), unescape(attr(m.group(1), "value")));
                }
            } else if (m.group(2) != null) {
                Matcher o = Pattern.compile("<option value=\"([^\"]*)\" selected").matcher(m.group(3));
                if (o.find()) {
                    fields.put(attr(m.group(2), "name"), unescape(o.group(1)));
                }
            } else {
                fields.put(attr(m.group(4), "name"), unescape(m.group(5)));
            }
        }
        for (int i = 0; i + 1 < changes.length; i += 2) {
            fields.put(changes[i], changes[i + 1]);
        }
        fields.put(pressed[0], pressed.length > 1 ? pressed[1] : "x");
        List params = new ArrayList();
        for (Object name : fields.keySet()) {
            if (fields.get(name) != null) {
                params.add(name);
                params.add(fields.get(name));
            }
        }
        return (String[]) params.toArray(new String[params.size()]);
    }

    /** The events (type 1) or tasks (2) of 2005 named title in the user's own calendar, read as the user. */
    static CalendarComponent[] items(String user, int type, String title) throws Exception {
        Properties p = new Properties();
        p.setProperty("cal.proxyauth", user);
        p.setProperty("cal.serviceAdapterClass", "com.sun.comclient.calendar.socs.SOCSCalendarStore");
        p.setProperty("cal.domain", "example.com");
        CalendarStore store = CalendarSession.getInstance(p).getStore();
        store.connect("localhost", 80);
        DateTime start = new DateTime(TimeZone.getTimeZone("America/New_York"));
        start.setDate(2005, 0, 1);
        start.setTime(0, 0, 0);
        DateTime end = (DateTime) start.clone();
        end.add(Calendar.YEAR, 1);
        CalendarComponent[] all = ((SOCSCalendar) store.openCalendar(user)).fetchComponents(start, end,
            new Properties(), type);
        List found = new ArrayList();
        for (int i = 0; i < all.length; i++) {
            if (title.equals(all[i].getSummary())) {
                found.add(all[i]);
            }
        }
        return (CalendarComponent[]) found.toArray(new CalendarComponent[found.size()]);
    }

    private static String attr(String tag, String name) {
        Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(tag);
        return m.find() ? m.group(1) : name.equals("value") ? "" : null;
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
            .replace("&amp;", "&");
    }
}
