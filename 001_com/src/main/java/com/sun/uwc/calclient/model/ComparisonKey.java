/*
 * Pairs a sortable key with the calendar component it was taken from.
 */
package com.sun.uwc.calclient.model;

import com.sun.comclient.calendar.CalendarComponent;

interface ComparisonKey {
    int compareTo(ComparisonKey other);
    CalendarComponent getSource();
}
