/*
 * Stand-in for the calendar server and its client library: a task (VTODO), with its due time,
 * percent done, completion and priority.
 */
package com.sun.comclient.calendar;

public abstract class VTodo extends CalendarComponent {

    public DateTime getDueTime() throws CalendarComponentException, OperationNotSupportedException {
        return time("DUE");
    }

    public boolean isCompleted() throws CalendarComponentException, OperationNotSupportedException {
        return getPercent() == 100 || "COMPLETED".equals(props.get("STATUS"));
    }

    public DateTime getCompletedTime() throws CalendarComponentException, OperationNotSupportedException {
        return time("COMPLETED");
    }

    public int getPercent() throws CalendarComponentException, OperationNotSupportedException {
        return number("PERCENT-COMPLETE");
    }

    /** 100 completes the task now; less reopens it. */
    public void setPercent(int p) {
        props.put("PERCENT-COMPLETE", String.valueOf(p));
        props.put("STATUS", p >= 100 ? "COMPLETED" : p > 0 ? "IN-PROCESS" : "NEEDS-ACTION");
        if (p >= 100) {
            props.put("COMPLETED", new DateTime(DateTime.UTC));
        } else {
            props.remove("COMPLETED");
        }
    }

    /** 1 highest, 5 normal, 9 lowest, 0 undefined. */
    public int getPriority() throws CalendarComponentException, OperationNotSupportedException {
        return number("PRIORITY");
    }

    public void setPriority(int p) {
        props.put("PRIORITY", String.valueOf(p));
    }

    private int number(String name) {
        try {
            return Integer.parseInt((String) props.get(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
