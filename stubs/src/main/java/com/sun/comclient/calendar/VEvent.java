/*
 * Stand-in for the calendar server and its client library: an event (VEVENT), with its start
 * and end and the count of its attendees by participation status.
 */
package com.sun.comclient.calendar;

import java.util.Iterator;

public abstract class VEvent extends CalendarComponent {

    public DateTime getStartTime() throws CalendarComponentException, OperationNotSupportedException {
        return getStart();
    }

    public void setStartTime(DateTime d) {
        setStart(d);
    }

    public DateTime getEndTime() throws CalendarComponentException, OperationNotSupportedException {
        return getEnd();
    }

    public void setEndTime(DateTime d) {
        setEnd(d);
    }

    public int getAcceptedAttendeesCount() {
        return count("ACCEPTED");
    }

    public int getDeclinedAttendeesCount() {
        return count("DECLINED");
    }

    public int getPendingAttendeesCount() {
        return count("NEEDS-ACTION");
    }

    public int getTentativeAttendeesCount() {
        return count("TENTATIVE");
    }

    private int count(String status) {
        int n = 0;
        for (Iterator i = values("ATTENDEE").iterator(); i.hasNext();) {
            n += status.equals(((Attendee) i.next()).getParticipantStatus()) ? 1 : 0;
        }
        return n;
    }
}
