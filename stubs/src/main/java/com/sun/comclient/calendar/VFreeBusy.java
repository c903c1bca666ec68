/*
 * Stand-in for the calendar server and its client library: the free/busy time of a calendar
 * (VFREEBUSY), fetched like events and tasks.
 */
package com.sun.comclient.calendar;

public abstract class VFreeBusy extends CalendarComponent {
}
