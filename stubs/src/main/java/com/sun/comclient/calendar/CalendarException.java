/*
 * Stand-in for the calendar server and its client library: a calendar operation that failed
 * (unknown calendar or item, bad recurrence id). getError() is 0: the stand-in sets no error code.
 */
package com.sun.comclient.calendar;

public class CalendarException extends Exception {

    private int error;

    public CalendarException(String s) {
        super(s);
    }

    public int getError() {
        return error;
    }
}
