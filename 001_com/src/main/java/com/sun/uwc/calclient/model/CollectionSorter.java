/*
 * Contract for ordering a collection of calendar components by a named key and direction.
 */
package com.sun.uwc.calclient.model;

import java.util.Collection;

interface CollectionSorter {

    Collection sort(KeyedComparator comparator,
		    Collection source, String key,
		    int direction) throws com.sun.uwc.common.UWCException;
}
