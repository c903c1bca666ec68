package com.sun.uwc.calclient.model;

import com.sun.comclient.calendar.CalendarComponent;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.util.UWCLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Logger;

/**
 * Sorts calendar components by key using an in-place quicksort on their comparison keys. It keeps
 * no state, so one shared instance is enough.
 */
class CollectionQuickSorter implements CollectionSorter {
    public static final CollectionQuickSorter SINGLETON = new CollectionQuickSorter();

    private static Logger _sortLogger=null;
    static{
        _sortLogger = UWCLogger.getLogger("uwc.common.model");
    }

    private static final String _classname = "CollectionQuickSorter";

    protected CollectionQuickSorter() {}

    public Collection sort(KeyedComparator comparator,
			   Collection source, String key,
			   int direction) throws UWCException {

	_sortLogger.entering("CollectionQuickSorter","sort");
	int size = source.size();
	_sortLogger.info("No of events is : " + size);

	    // The source itself is returned here, not a copy.
	    if (size == 0 || size == 1)
        {
	    	return source;
        }

        Object[] sources = source.toArray();

      	// NOTE the sources themselves are not needed for sorting
      	// except as the source return item.
        ComparisonKey[] keys = new ComparisonKey[size];

      	for (int index = 0; index < size; index++) {
      	    // Every element must be a CalendarComponent. A null key aborts the whole sort with
      	    // code 74.
      	    keys[index] = comparator.getComparisonKey((CalendarComponent)sources[index], key);

    	    if (null == keys[index])
    	    {
    	    	throw new UWCException(UWCException.INVALID_SORT_FIELD);
    	    }
    	}

      	quickSort(keys, 0, size - 1);

    	ArrayList sorted = new ArrayList();
    	// direction 1 is ascending, anything else descending
    	if(direction == 1) {
    	    for (int index = 0; index < size; index++) {
	        	sorted.add(keys[index].getSource());
    	    }
    	} else {
    	    // Descending order is the ascending result read backwards.
    	    for (int index = size - 1; index >= 0; index--) {
    		    sorted.add(keys[index].getSource());
    	    }
    	}

    	return sorted;
        }

    /**
     * Sorts keys[first..end] inclusive in ascending order. The swaps below leave keys[first] <=
     * pivot <= keys[end].
     */
    public void quickSort(ComparisonKey[] keys, int first, int end) {
        if (first >= end) {
    	    return;
    	}

    	// Selects pivot
    	int pivotIndex = (first + end) / 2;
    	ComparisonKey pivot = keys[pivotIndex];

    	if (keys[first].compareTo(pivot) > 0) {
    	    // swap the first and the pivot.
    	    keys[pivotIndex] = keys[first];
    	    keys[first] = pivot;
    	    pivot = keys[pivotIndex];
    	}

    	if (pivot.compareTo(keys[end]) > 0) {
    	    // swap the last and the pivot.
    	    keys[pivotIndex] = keys[end];
    	    keys[end] = pivot;
    	    pivot = keys[pivotIndex];
    	    if (keys[first].compareTo(pivot) > 0) {
    		    // swap the first and the pivot.
        		keys[pivotIndex] = keys[first];
        		keys[first] = pivot;
        		pivot = keys[pivotIndex];
    	    }
    	}

    	// Sets the left and right trailers.
    	// Begins after first, because it is never greater than the pivot.
    	// Use up to 'end - 1' because 'end' is never less than the pivot.
    	int left = first + 1, right = end - 1;
    	// For example first 0 and end 2 give left 1 and right 1.
    	if (left >= right) {
    	    // Three or fewer elements are already sorted by the pivot selection.
    	    return;
    	}

    	while (true) {
    	    // This scan cannot pass first, because keys[first] is never moved and is not greater
    	    // than the pivot.
    	    while (keys[right].compareTo(pivot) > 0) {
        		--right;
    	    }

    	    while ((left < right) && (keys[left].compareTo(pivot) <= 0)) {
        		++left;
    	    }

    	    if (left >= right) {
        		// Everything up to 'left' is not greater than the pivot,
        		// everything after it is greater.
        		// Partition them.
                	quickSort(keys, first, left);
                    quickSort(keys, left + 1, end);
        		return;
    	    } else {
        		// Item to the left is bigger than the pivot
        		// Item to the right is not bigger than the pivot
        		// Swap them.
        		ComparisonKey temp = keys[left];
        		keys[left] = keys[right];
        		keys[right] = temp;
        		// The swapped-in item is greater than the pivot, so right moves past it.
        		--right;
    	    }
    	}
	}
}
