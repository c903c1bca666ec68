/*
 * Stand-in for the calendar server and its client library: a calendar component could not be read.
 */
package com.sun.comclient.calendar;

public class CalendarComponentException extends Exception {
}
