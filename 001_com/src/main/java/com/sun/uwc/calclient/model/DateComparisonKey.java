/*
 * Orders calendar components by a DateTime key and keeps each component so that a sorter can
 * return it after sorting.
 */
package com.sun.uwc.calclient.model;

import com.sun.comclient.calendar.CalendarComponent;
import com.sun.comclient.calendar.DateTime;

class DateComparisonKey implements ComparisonKey {
    public CalendarComponent source;
    public DateTime key;

    public DateComparisonKey(CalendarComponent source, DateTime key) {
    	this.source = source;
    	this.key = key;
    }

    /**
     * Returns 0 for equal dates, 1 when this date is later and -1 otherwise. The other key must
     * also be a DateComparisonKey, or the cast throws.
     */
    public int compareTo(ComparisonKey otherObj) {
    	DateTime otherKey = ((DateComparisonKey)otherObj).key;
    	if (this.key.equals(otherKey)) {
    	    return 0;
    	}

    	if (this.key.after(otherKey)) {
    	    return 1;
    	}

    	return -1;
    }

    public CalendarComponent getSource() { return source; }
}
