/*
 * Stand-in for the calendar server and its client library: a task of the in-process server,
 * also used as the partial copy that a modify or delete request sends.
 */
package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.CalendarComponentException;
import com.sun.comclient.calendar.OperationNotSupportedException;
import com.sun.comclient.calendar.VTodo;

public class SOCSTodo extends VTodo {

    public static final String METHOD = "METHOD";

    SOCSTodo() {
    }

    public String toRFC2445() throws CalendarComponentException, OperationNotSupportedException {
        return ics();
    }

    /** Flags the due time as changed: a modify request without DUE then removes it. */
    public void setDueDateChange(boolean b) {
        change("DUE", b);
    }
}
