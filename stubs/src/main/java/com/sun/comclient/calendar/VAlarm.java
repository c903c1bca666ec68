/*
 * Stand-in for the calendar server and its client library: a VALARM (reminder) of an event or
 * task, with a trigger relative to the start or at a set time, and its mail recipients.
 */
package com.sun.comclient.calendar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class VAlarm implements Serializable {

    private static final List ACTIONS = Arrays.asList(new String[] {"AUDIO", "DISPLAY", "EMAIL", "PROCEDURE"});

    private String action;
    private String description;
    private Duration trigger;
    private String absTrigger;
    private final List attendees = new ArrayList();

    public String getDescription() {
        return description;
    }

    public void setDescription(String s) {
        description = s;
    }

    public Attendee[] getAttendees() {
        return (Attendee[]) attendees.toArray(new Attendee[attendees.size()]);
    }

    public void addAttendee(Attendee a) throws PropertiesException {
        if (a == null) {
            throw new PropertiesException("no attendee");
        }
        attendees.add(a);
    }

    /** The trigger time in ISO 8601, or null when the trigger is relative. */
    public String getAbsTrigger() {
        return absTrigger;
    }

    public void setAbsTrigger(String s) {
        absTrigger = s;
        trigger = null;
    }

    /** The trigger relative to the start (negative: before), or null when it is absolute. */
    public Duration getTrigger() {
        return trigger;
    }

    public void setTrigger(Duration d) {
        trigger = d;
        absTrigger = null;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String s) throws PropertiesException {
        // Any action outside the four listed names is rejected with PropertiesException, whereas
        // RFC 2445 also admits IANA-registered and X- named actions.
        if (s == null || !ACTIONS.contains(s.toUpperCase())) {
            throw new PropertiesException("unknown alarm action: " + s);
        }
        action = s.toUpperCase();
    }

    protected String ics() {
        StringBuffer b = new StringBuffer("BEGIN:VALARM").append(ICal.CRLF);
        if (action != null) {
            b.append("ACTION:").append(action).append(ICal.CRLF);
        }
        if (trigger != null) {
            b.append("TRIGGER:").append(trigger.toRFC2445()).append(ICal.CRLF);
        } else if (absTrigger != null) {
            b.append("TRIGGER;VALUE=DATE-TIME:").append(absTrigger).append(ICal.CRLF);
        }
        if (description != null) {
            b.append("DESCRIPTION:").append(ICal.escape(description)).append(ICal.CRLF);
        }
        for (int i = 0; i < attendees.size(); i++) {
            b.append(attendees.get(i)).append(ICal.CRLF);
        }
        return b.append("END:VALARM").append(ICal.CRLF).toString();
    }

    /** Reads the BEGIN:VALARM ... END:VALARM text that ics() writes. */
    protected void parse(String text) throws PropertiesException {
        if (text == null || !text.trim().toUpperCase().startsWith("BEGIN:VALARM")) {
            throw new PropertiesException("not an alarm: " + text);
        }
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String[] p = ICal.split(lines[i]);
            if (p == null) {
                continue;
            } else if ("ACTION".equals(p[0])) {
                setAction(p[2]);
            } else if ("TRIGGER".equals(p[0]) && "DATE-TIME".equals(ICal.params(p[1]).get("VALUE"))) {
                setAbsTrigger(p[2]);
            } else if ("TRIGGER".equals(p[0])) {
                setTrigger(new Duration(p[2]));
            } else if ("DESCRIPTION".equals(p[0])) {
                description = ICal.unescape(p[2]);
            } else if ("ATTENDEE".equals(p[0])) {
                addAttendee(new Attendee(lines[i]));
            }
        }
    }
}
