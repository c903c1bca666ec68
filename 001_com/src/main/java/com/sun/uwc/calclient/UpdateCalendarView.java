package com.sun.uwc.calclient;

/**
 * A view that updates the calendar display. The free/busy tiles declare a variable of this type;
 * no view implements it.
 */
public interface UpdateCalendarView {
}
