package com.sun.uwc.calclient.model;

import com.sun.comclient.calendar.CalendarComponent;

import java.util.Comparator;

// Comparator that builds a comparison key for a component's property
interface KeyedComparator extends Comparator
{
	/**
	 * Builds the key used to order a component by the named property.
	 */
	ComparisonKey getComparisonKey(CalendarComponent comp, String propName);
}
