/*
 * Stand-in for the calendar server and its client library: a failed store operation (no user,
 * unknown or existing calendar, bad import data).
 */
package com.sun.comclient.calendar;

public class CalendarStoreException extends Exception {

    public CalendarStoreException(String s) {
        super(s);
    }
}
