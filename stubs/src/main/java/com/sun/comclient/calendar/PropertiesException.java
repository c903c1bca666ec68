/*
 * Stand-in for the calendar server and its client library: a bad value for a property (duration,
 * attendee, alarm).
 */
package com.sun.comclient.calendar;

public class PropertiesException extends Exception {

    public PropertiesException(String s) {
        super(s);
    }
}
