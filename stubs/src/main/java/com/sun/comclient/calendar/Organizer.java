/*
 * Stand-in for the calendar server and its client library: the ORGANIZER of an event or task:
 * the organizing calendar's id and its common name, language and directory entry.
 */
package com.sun.comclient.calendar;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class Organizer implements Serializable {

    final Map params = new LinkedHashMap();
    String value;
    /** The organizing user's e-mail, filled in by the store. */
    protected String email;

    public Organizer() {
    }

    public Organizer(String commonName, String value) {
        if (commonName != null) {
            params.put("CN", commonName);
        }
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getCommonName() {
        return (String) params.get("CN");
    }

    public void setLanguage(String s) {
        params.put("LANGUAGE", s);
    }

    public void setDir(String s) {
        params.put("DIR", s);
    }

    public String toString() {
        return "ORGANIZER" + ICal.params(params) + ":" + value;
    }
}
