/*
 * Stand-in for the calendar server and its client library: an ATTENDEE of an event, task or
 * alarm: its value (a calendar id or a mailto: address) and its iCalendar parameters.
 */
package com.sun.comclient.calendar;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class Attendee implements Serializable {

    private final Map params = new LinkedHashMap();
    private String value;

    /** Reads an iCalendar line such as "ATTENDEE;PARTSTAT=ACCEPTED:MAILTO:x@y". */
    public Attendee(String line) throws PropertiesException {
        String[] p = line == null ? null : ICal.split(line);
        if (p == null || !"ATTENDEE".equals(p[0])) {
            throw new PropertiesException("not an attendee: " + line);
        }
        params.putAll(ICal.params(p[1]));
        value = p[2];
    }

    public Attendee(String userType, String value) {
        this(userType, null, value);
    }

    public Attendee(String userType, String role, String value) {
        set("CUTYPE", userType);
        set("ROLE", role);
        this.value = value;
    }

    private void set(String name, String v) {
        if (v == null) {
            params.remove(name);
        } else {
            params.put(name, v);
        }
    }

    private String get(String name, String byDefault) {
        String v = (String) params.get(name);
        return v == null ? byDefault : v;
    }

    public String toString() {
        return "ATTENDEE" + ICal.params(params) + ":" + value;
    }

    public String getValue() {
        return value;
    }

    public String getCommonName() {
        return get("CN", null);
    }

    public String getParticipantStatus() {
        return get("PARTSTAT", "NEEDS-ACTION");
    }

    public boolean isRSVPRequired() {
        return "TRUE".equalsIgnoreCase(get("RSVP", null));
    }

    public String getUserType() {
        return get("CUTYPE", "INDIVIDUAL");
    }

    public String getRole() {
        return get("ROLE", "REQ-PARTICIPANT");
    }

    public String getLanguage() {
        return get("LANGUAGE", null);
    }

    public String getDir() {
        return get("DIR", null);
    }

    public String getSentBy() {
        return get("SENT-BY", null);
    }

    public String getDelegatedTo() {
        return get("DELEGATED-TO", null);
    }

    public String getDelegatedFrom() {
        return get("DELEGATED-FROM", null);
    }

    public String getMember() {
        return get("MEMBER", null);
    }

    public void setCommonName(String s) {
        set("CN", s);
    }

    public void setParticipantStatus(String s) {
        set("PARTSTAT", s);
    }

    public void setRSVPRequired(boolean b) {
        set("RSVP", b ? "TRUE" : "FALSE");
    }

    public void setLanguage(String s) {
        set("LANGUAGE", s);
    }

    public void setDir(String s) {
        set("DIR", s);
    }

    public void setSentBy(String s) {
        set("SENT-BY", s);
    }

    public void setUserType(String s) {
        set("CUTYPE", s);
    }

    public void setRole(String s) {
        set("ROLE", s);
    }

    public void setDelegatedTo(String s) {
        set("DELEGATED-TO", s);
    }

    public void setDelegatedFrom(String s) {
        set("DELEGATED-FROM", s);
    }

    public void setMember(String s) {
        set("MEMBER", s);
    }
}
