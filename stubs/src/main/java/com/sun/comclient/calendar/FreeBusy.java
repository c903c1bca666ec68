/*
 * Stand-in for the calendar server and its client library: one period of a free/busy list.
 */
package com.sun.comclient.calendar;

import java.io.Serializable;

public class FreeBusy implements Serializable {

    private final DateTime start;
    private final DateTime end;
    private final String type;

    FreeBusy(DateTime start, DateTime end, String type) {
        this.start = start;
        this.end = end;
        this.type = type;
    }

    public DateTime getStart() {
        return (DateTime) start.clone();
    }

    public DateTime getEnd() {
        return (DateTime) end.clone();
    }

    public String getFBtype() {
        return type;
    }

    public String toString() {
        return type + ":" + start.toISO8601() + "/" + end.toISO8601();
    }
}
