package com.sun.uwc.calclient.model;

import com.sun.comclient.calendar.CalendarComponent;

/**
 * This class implements handcrafted comparison key utilized by the quicksort alogrithm
 * to index the events by integer key values.  
 * 
 */

class integerComparisonKey implements ComparisonKey {

  /** Shadow reference to the enclosing CalendarComponent */
  public CalendarComponent source;

  /** The Integer key of the event */
  public int key;

  /** New Instance */
  public integerComparisonKey(CalendarComponent source,int key) {
    this.source = source;
    this.key = key;
  }

  /** Compare function that interacts with the underlying quicksort algorithm */
  public int compareTo(ComparisonKey x) {
    // Sorts ascending by key. x must also be an integerComparisonKey or the cast throws
    // ClassCastException.
    return this.key -((integerComparisonKey)x).key;
  }
  
  public CalendarComponent getSource() {
    return source;
  }
}
