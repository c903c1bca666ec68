/*
 * Stand-in for the calendar server and its client library: an event or task held as its
 * iCalendar properties, written and read as VEVENT/VTODO text, and merged with the partial
 * copies that modify requests send.
 */
package com.sun.comclient.calendar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import com.sun.comclient.calendar.socs.SOCSAlarm;
import com.sun.comclient.calendar.socs.SOCSOrganizer;

/**
 * Holds an event or task as an insertion-ordered map from iCalendar property names to values.
 * Repeatable properties (attendees, categories, rules, alarms, comments, exception dates) are
 * lists grown by add. Single ones are replaced through put, which stores a clone of a date-time
 * and drops the name when the value is null; time() likewise hands out clones, so callers such as
 * move must put a changed time back. ics() writes the map as VEVENT or VTODO lines, and the static
 * read turns an unfolded stream into components, passing each content line to the instance read
 * and collecting nested VALARM blocks into alarms; copy goes through both to make a deep copy. A
 * modify request is another component whose changes set names the flagged properties: merge copies
 * its single properties other than UID, RECURRENCE-ID and METHOD, copies list properties only when
 * flagged, and removes flagged REPLACED properties the request lacks. The array getters return
 * null, not an empty array, when no values are held.
 */
public abstract class CalendarComponent implements Serializable {

    private static final List TIMES = Arrays.asList(new String[] {"DTSTART", "DTEND", "DUE", "RECURRENCE-ID", "COMPLETED", "EXDATE"});
    /** Properties that a modify replaces, or drops when absent, only when flagged as changed. */
    private static final List REPLACED = Arrays.asList(new String[] {"VALARM", "ATTENDEE", "CATEGORIES", "RRULE", "DUE"});

    /** The properties by name: a String, a DateTime, an Organizer or a List of values. */
    protected final Map props = new LinkedHashMap();
    /** Names of the properties marked as changed for a modify request. */
    final Set changes = new HashSet();
    /** The id of the calendar it was fetched from. */
    protected String calID;

    public String getCalID() throws CalendarComponentException, OperationNotSupportedException {
        return calID;
    }

    public String getID() throws CalendarComponentException, OperationNotSupportedException {
        return (String) props.get("UID");
    }

    public void setID(String s) {
        put("UID", s);
    }

    /** The start of this occurrence when it is one occurrence of a series, else null. */
    public DateTime getRecurrenceID() throws CalendarComponentException, OperationNotSupportedException {
        return time("RECURRENCE-ID");
    }

    public String getSummary() throws CalendarComponentException, OperationNotSupportedException {
        return (String) props.get("SUMMARY");
    }

    public void setSummary(String s) {
        put("SUMMARY", s);
    }

    public String getDescription() {
        return (String) props.get("DESCRIPTION");
    }

    public void setDescription(String s) {
        put("DESCRIPTION", s);
    }

    public String getLocation() throws CalendarComponentException, OperationNotSupportedException {
        return (String) props.get("LOCATION");
    }

    public void setLocation(String s) {
        put("LOCATION", s);
    }

    public String getClassification() throws CalendarComponentException, OperationNotSupportedException {
        return (String) props.get("CLASS");
    }

    public void setClassification(String s) {
        put("CLASS", s);
    }

    public String[] getCategories() throws CalendarComponentException, OperationNotSupportedException {
        return (String[]) array("CATEGORIES", new String[0]);
    }

    public void addCategory(String s) {
        add("CATEGORIES", s);
    }

    public boolean isAllDay() throws CalendarComponentException, OperationNotSupportedException {
        return "TRUE".equals(props.get("X-ALLDAY"));
    }

    public void setAllDay(boolean b) {
        put("X-ALLDAY", b ? "TRUE" : "FALSE");
    }

    public boolean isRecurring() throws CalendarComponentException, OperationNotSupportedException {
        return props.containsKey("RECURRENCE-ID");
    }

    public boolean isPublic() throws CalendarComponentException, OperationNotSupportedException {
        return !props.containsKey("CLASS") || "PUBLIC".equalsIgnoreCase((String) props.get("CLASS"));
    }

    public boolean hasAlarm() throws CalendarComponentException, OperationNotSupportedException {
        return props.containsKey("VALARM");
    }

    public Organizer getOrganizer() throws CalendarComponentException, OperationNotSupportedException {
        return (Organizer) props.get("ORGANIZER");
    }

    public void setOrganizer(Organizer o) {
        put("ORGANIZER", o);
    }

    public boolean isCalIdTheOrganizer(String calid) {
        Organizer o = (Organizer) props.get("ORGANIZER");
        return o != null && same(o.getValue(), calid);
    }

    public DateTime getStart() {
        return time("DTSTART");
    }

    public void setStart(DateTime d) {
        put("DTSTART", d);
    }

    /** DTEND of an event, DUE of a task. */
    public DateTime getEnd() {
        return time(this instanceof VTodo ? "DUE" : "DTEND");
    }

    public void setEnd(DateTime d) {
        put(this instanceof VTodo ? "DUE" : "DTEND", d);
    }

    public String getProperty(String name) {
        Object v = props.get(name);
        return v instanceof DateTime ? ((DateTime) v).toISO8601() : v instanceof String ? (String) v : null;
    }

    public boolean hasProperty(String name) {
        return props.containsKey(name);
    }

    public void setProperty(String name, String value) {
        put(name, value);
    }

    public void setProperty(String name, DateTime value) {
        put(name, value);
    }

    public RecurrencePattern[] getRecurrenceRules() throws CalendarComponentException, OperationNotSupportedException {
        return (RecurrencePattern[]) array("RRULE", new RecurrencePattern[0]);
    }

    public void addRecurrenceRule(RecurrencePattern r) {
        add("RRULE", r);
    }

    public VAlarm[] getAlarmComponents() {
        return (VAlarm[]) array("VALARM", new VAlarm[0]);
    }

    public void addAlarmComponent(VAlarm a) {
        add("VALARM", a);
    }

    public Attendee[] getAttendees() throws CalendarComponentException, OperationNotSupportedException {
        return (Attendee[]) array("ATTENDEE", new Attendee[0]);
    }

    /** The attendee whose value is id, ignoring case and a "mailto:" prefix, or null. */
    public Attendee getAttendee(String id) throws CalendarComponentException, OperationNotSupportedException {
        return attendee(id);
    }

    Attendee attendee(String id) {
        for (Iterator i = values("ATTENDEE").iterator(); i.hasNext();) {
            Attendee a = (Attendee) i.next();
            if (same(a.getValue(), id)) {
                return a;
            }
        }
        return null;
    }

    public void addAttendee(Attendee a) {
        add("ATTENDEE", a);
    }

    public String[] getComments() {
        return (String[]) array("COMMENT", new String[0]);
    }

    public void addComment(String s) {
        add("COMMENT", s);
    }

    public void setAlarmChange(boolean b) {
        change("VALARM", b);
    }

    public void setAttendeeChange(boolean b) {
        change("ATTENDEE", b);
    }

    public void setAttachmentChange(boolean b) {
        change("ATTACH", b);
    }

    public void setCategoryChange(boolean b) {
        change("CATEGORIES", b);
    }

    public void setContactChange(boolean b) {
        change("CONTACT", b);
    }

    public void setDescriptionChange(boolean b) {
        change("DESCRIPTION", b);
    }

    public void setExceptionDateChange(boolean b) {
        change("EXDATE", b);
    }

    public void setExceptionRuleChange(boolean b) {
        change("EXRULE", b);
    }

    public void setLocationChange(boolean b) {
        change("LOCATION", b);
    }

    public void setRecurrenceDateChange(boolean b) {
        change("RDATE", b);
    }

    public void setRecurrenceRuleChange(boolean b) {
        change("RRULE", b);
    }

    public void setRelatedToChange(boolean b) {
        change("RELATED-TO", b);
    }

    public void setResourceChange(boolean b) {
        change("RESOURCES", b);
    }

    public void setSummaryChange(boolean b) {
        change("SUMMARY", b);
    }

    public void setUrlChange(boolean b) {
        change("URL", b);
    }

    protected void change(String name, boolean b) {
        if (b) {
            changes.add(name);
        } else {
            changes.remove(name);
        }
    }

    /** Calendar ids compare ignoring case and a "mailto:" prefix. */
    static boolean same(String a, String b) {
        return a != null && b != null && a.replaceFirst("(?i)^mailto:", "").equalsIgnoreCase(b.replaceFirst("(?i)^mailto:", ""));
    }

    DateTime time(String name) {
        Object v = props.get(name);
        return v instanceof DateTime ? (DateTime) ((DateTime) v).clone() : null;
    }

    private void put(String name, Object v) {
        if (v == null) {
            props.remove(name);
        } else {
            props.put(name, v instanceof DateTime ? ((DateTime) v).clone() : v);
        }
    }

    void add(String name, Object v) {
        List l = (List) props.get(name);
        if (l == null) {
            props.put(name, l = new ArrayList());
        }
        l.add(v);
    }

    List values(String name) {
        Object v = props.get(name);
        return v instanceof List ? (List) v : Collections.EMPTY_LIST;
    }

    private Object[] array(String name, Object[] type) {
        List l = values(name);
        return l.isEmpty() ? null : l.toArray(type);
    }

    /** The component as VEVENT or VTODO text; date-times in UTC or with the TZID of their zone. */
    protected String ics() {
        String kind = this instanceof VTodo ? "VTODO" : "VEVENT";
        StringBuffer b = new StringBuffer("BEGIN:").append(kind).append(ICal.CRLF);
        for (Iterator i = props.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            List l = e.getValue() instanceof List ? (List) e.getValue() : Collections.singletonList(e.getValue());
            for (Iterator j = l.iterator(); j.hasNext();) {
                Object v = j.next();
                if (v instanceof VAlarm) {
                    b.append(((VAlarm) v).ics());
                    continue;
                } else if (v instanceof DateTime) {
                    TimeZone tz = ((DateTime) v).getTimeZone();
                    b.append(e.getKey()).append(tz.getRawOffset() == 0 && !tz.useDaylightTime() ? ":" + ((DateTime) v).toISO8601()
                            : ";TZID=" + tz.getID() + ":" + ((DateTime) v).format("yyyyMMdd'T'HHmmss", tz));
                } else if (v instanceof String) {
                    b.append(e.getKey()).append(':').append(ICal.escape((String) v));
                } else {
                    b.append(v);
                }
                b.append(ICal.CRLF);
            }
        }
        return b.append("END:").append(kind).append(ICal.CRLF).toString();
    }

    /** Takes in one content line of a VEVENT or VTODO. */
    void read(String line) throws ParseException, PropertiesException {
        String[] p = ICal.split(line);
        if (p == null) {
            return;
        }
        String name = p[0];
        if (TIMES.contains(name)) {
            String tzid = (String) ICal.params(p[1]).get("TZID");
            String[] v = p[2].split(",");
            for (int i = 0; i < v.length; i++) {
                DateTime d = new DateTime(v[i].trim(), tzid == null ? DateTime.UTC : TimeZone.getTimeZone(tzid));
                if ("EXDATE".equals(name)) {
                    add(name, d);
                } else {
                    props.put(name, d);
                }
            }
            if ("DTSTART".equals(name) && p[2].length() == 8) {
                setAllDay(true);
            }
        } else if ("RRULE".equals(name)) {
            addRecurrenceRule(new RecurrencePattern(p[2]));
        } else if ("ATTENDEE".equals(name)) {
            addAttendee(new Attendee(line));
        } else if ("ORGANIZER".equals(name)) {
            Organizer o = new SOCSOrganizer();
            o.params.putAll(ICal.params(p[1]));
            o.value = p[2];
            o.email = ICalendar.email(o.value);
            props.put(name, o);
        } else if ("CATEGORIES".equals(name) || "COMMENT".equals(name)) {
            String[] v = name.equals("COMMENT") ? new String[] {p[2]} : p[2].split("(?<!\\\\),");
            for (int i = 0; i < v.length; i++) {
                add(name, ICal.unescape(v[i]));
            }
        } else {
            props.put(name, ICal.unescape(p[2]));
        }
    }

    /** The VEVENTs and VTODOs of an iCalendar stream, made by the calendar's factories. */
    static List read(BufferedReader in, ICalendar cal) throws IOException, ParseException, PropertiesException {
        List out = new ArrayList();
        CalendarComponent c = null;
        StringBuffer alarm = null;
        for (Iterator i = ICal.unfold(in).iterator(); i.hasNext();) {
            String line = (String) i.next();
            String upper = line.trim().toUpperCase();
            if (alarm != null) {
                alarm.append(line).append(ICal.CRLF);
                if (upper.equals("END:VALARM")) {
                    SOCSAlarm a = new SOCSAlarm();
                    a.parse(alarm.toString());
                    c.addAlarmComponent(a);
                    alarm = null;
                }
            } else if (upper.equals("BEGIN:VEVENT") || upper.equals("BEGIN:VTODO")) {
                c = upper.endsWith("VTODO") ? (CalendarComponent) cal.createTodo() : cal.createEvent();
            } else if (c != null && upper.equals("BEGIN:VALARM")) {
                alarm = new StringBuffer(line).append(ICal.CRLF);
            } else if (c != null && (upper.equals("END:VEVENT") || upper.equals("END:VTODO"))) {
                out.add(c);
                c = null;
            } else if (c != null) {
                c.read(line);
            }
        }
        return out;
    }

    /** A deep copy made from its own text, with the calendar id; date-times moved to tz if given. */
    CalendarComponent copy(ICalendar cal, TimeZone tz) {
        try {
            CalendarComponent c = (CalendarComponent) read(new BufferedReader(new StringReader(ics())), cal).get(0);
            c.calID = calID;
            for (Iterator i = c.props.values().iterator(); tz != null && i.hasNext();) {
                Object v = i.next();
                for (Iterator j = (v instanceof List ? (List) v : Collections.singletonList(v)).iterator(); j.hasNext();) {
                    Object d = j.next();
                    if (d instanceof DateTime) {
                        ((DateTime) d).setTimeZone(tz);
                    }
                }
            }
            return c;
        } catch (Exception e) {
            throw new IllegalStateException("cannot copy " + props.get("UID") + ": " + e);
        }
    }

    /** Moves the start, end and due times so that the time base falls on to. */
    void move(DateTime base, DateTime to) {
        String[] names = {"DTSTART", "DTEND", "DUE"};
        for (int i = 0; i < names.length; i++) {
            DateTime d = time(names[i]);
            if (d != null) {
                d.setTimeInMillis(to.getTimeInMillis() + d.getTimeInMillis() - base.getTimeInMillis());
                props.put(names[i], d);
            }
        }
    }

    /**
     * Applies a modify request: every single property the request holds, and the properties in
     * REPLACED when flagged as changed (dropped when the request has none).
     */
    void merge(CalendarComponent d) {
        for (Iterator i = d.props.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String name = (String) e.getKey();
            boolean list = e.getValue() instanceof List;
            if (!Arrays.asList(new String[] {"UID", "RECURRENCE-ID", "METHOD"}).contains(name) && (!list || d.changes.contains(name))) {
                props.put(name, list ? new ArrayList((List) e.getValue()) : e.getValue());
            }
        }
        for (Iterator i = d.changes.iterator(); i.hasNext();) {
            String name = (String) i.next();
            if (REPLACED.contains(name) && !d.props.containsKey(name)) {
                props.remove(name);
            }
        }
    }
}
