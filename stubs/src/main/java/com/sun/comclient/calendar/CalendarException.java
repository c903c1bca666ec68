/*
 * Stand-in for the calendar server and its client library: a calendar operation that failed
 * (unknown calendar or item, bad recurrence id). getError() carries the server's error code.
 */
package com.sun.comclient.calendar;

public class CalendarException extends Exception {

    private int error;

    public CalendarException(String s) {
        super(s);
    }

    public CalendarException(String s, int error) {
        super(s);
        this.error = error;
    }

    public int getError() {
        return error;
    }
}
