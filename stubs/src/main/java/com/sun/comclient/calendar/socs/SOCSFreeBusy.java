/*
 * Stand-in for the calendar server and its client library: the busy periods of one calendar.
 */
package com.sun.comclient.calendar.socs;

import java.util.Arrays;

import com.sun.comclient.calendar.CalendarComponentException;
import com.sun.comclient.calendar.FreeBusy;
import com.sun.comclient.calendar.OperationNotSupportedException;
import com.sun.comclient.calendar.VFreeBusy;

/**
 * Keeps one calendar's ID and the busy periods it was built with, and returns that same array
 * unchanged.
 */
public class SOCSFreeBusy extends VFreeBusy {

    private final FreeBusy[] periods;

    SOCSFreeBusy(String calid, FreeBusy[] periods) {
        this.calID = calid;
        this.periods = periods;
    }

    public FreeBusy[] getFreeBusy() throws CalendarComponentException, OperationNotSupportedException {
        return periods;
    }

    public String getCalID() {
        return calID;
    }

    public String toString() {
        return "FREEBUSY " + calID + " " + Arrays.asList(periods);
    }
}
