package com.sun.uwc.common.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class contains an ordered list of keys. This is used by
 * jsps and model objects to store objects by key in such a way
 * that the object can be provided an ordering. 
 * <BR>
 * The internal data structures and methods are not thread safe
 * in any way. You must externally synchronize usage of objects
 * of this class.
 */
public class OrderedMap
    implements Serializable
{

    /**
     * Method used for Java Serialization marshalling
     */
    private void writeObject(ObjectOutputStream out) 
	throws IOException 
    {
	// The size is written first; readObject reads in the same order.
	out.writeInt(mapSize);
	out.writeObject(keys);
	out.writeObject(keyMap);
    }
    /**
     * Method used for Java Serialization marshalling
     */
    private void readObject(ObjectInputStream in) 
	throws IOException, ClassNotFoundException 
    {
	mapSize = in.readInt();
	keys = (ArrayList) in.readObject();
	keyMap = (HashMap) in.readObject();
    }

    // data structures
    private ArrayList keys = new ArrayList();
    private HashMap keyMap = new HashMap();

    /**
     * Kept equal to keys.size() by put and remove; serialized along with the collections.
     */
    private int mapSize = 0;
    public final static transient int INDEX_NOT_FOUND = -1;

    /**
     * Constructor
     */
    public OrderedMap() {
    }

    /**
     * Returns the number of elements/size of the map.
     * @return number of elements/size of map 
     */
    public int size() {
	return mapSize;
    }
    
    /**
     * Returns the order index of key in the internal data structures.
     * @param key name of key for which index needs to be determined
     * @return Int the order index of the key or INDEX_NOT_FOUND if
     * key is not found.
     */
    public int getKeyIndex(String key) {
	if (null == key) {
	    return INDEX_NOT_FOUND;
	}
	String tmp = null;
	int idx = INDEX_NOT_FOUND;
	// Linear scan, so put, remove and this lookup slow down as the map grows.
	for (int i = 0; i < mapSize; i++) {
	    tmp = (String) keys.get(i);
	    if (key.equals(tmp)) {
		idx = i;
		break;
	    }
	}
	return idx;
    }

    /**
     * Method to determine whether map contains given key
     *
     * @param  key name to lookup
     * @return boolean - true if key exists in map, false if not
     */
    public boolean containsKey(String key) {
	if (null == key) {
	    return false;
	}
	return keyMap.containsKey(key);
    }
    /**
     *  Method to obtain object from map.
     *
     *  @param key name of object in map
     *  @return object from map or null if not found
     */
    public Object get(String key) {
	if (null == key) {
	    return null;
	}
	return keyMap.get(key);
    }

    /**
     * Method to get the key's name located at index in internal data
     * structure.
     * @param index index of key to retrieve.
     * @return String name of key at index in internal map.
     */
    public String getKey(int index) {
	// An index outside 0..size()-1 throws IndexOutOfBoundsException.
	return (String) keys.get(index);
    }
    /**
     * Method to get the key's value at index in order.
     * @param index index of key-value pair to retrieve.
     * @return Object value of key at index in the internal map.
     */
    public Object getValue(int index) {
	String tmpKey = getKey(index);
	if (null == tmpKey) {
	    return null;
	}
	return keyMap.get(tmpKey);
    }
    /**
     * Method which adds value to internal data structure
     * corresponding to key.
     */
    public void put(String key, Object value) {
	// Null keys and values are silently dropped, so a null from get always means the key is
	// absent.
	if ((null == key) || (null == value)) {
	    return;
	}
	int keyIdx = getKeyIndex(key);
	if (INDEX_NOT_FOUND == keyIdx) {
	    keys.add(key);
	    mapSize++;
	} else {
	    // An existing key keeps its original position; only its value is replaced.
	    keys.set(keyIdx, key);
	}
	keyMap.put(key, value);
    }
    /**
     * Method to remove key and associated value from internal data structure.
     */
    public Object remove(String key) {
	if (null == key) {
	    return null;
	}
	int keyIdx = getKeyIndex(key);
	Object ret = null;
	if (INDEX_NOT_FOUND != keyIdx) {
	    keys.remove(keyIdx);
	    mapSize--;
	    ret = keyMap.remove(key);
	}
	return ret;
    }

    /**
     * Returns array of keys.
     * @return String[] array of keys.
     */
    public String[] getKeys() {
	// Keys are returned in insertion order, with replaced keys keeping their first position.
	return (String[]) keys.toArray(UWCConstants.ZERO_STRING_ARRAY);
    }

    /**
     * Returns array of all values in internal map.
     * @return Object[] array of values
     */
    public Object[] getValues() {
	// Values come from the HashMap in hash order, not key order; use getValuesInOrder for ordered
	// values.
	return keyMap.values().toArray();
    }
    /**
     * Returns array of all values in internal map.
     * @param array array to fill values in. May be too small
     * for object.
     * @return Object[] array of values
     */
    public Object[] getValues(Object[] array) {
	// If array is large enough it is filled in place, and the slot after the last value is set to
	// null. Otherwise a new array is returned.
	return keyMap.values().toArray(array);
    }
    /**
     * Returns array of all values in internal map, in key order.
     * @return Object[] array of values
     */
    public Object[] getValuesInOrder() {
	ArrayList list = getValuesListInOrder();
	if (null == list) {
	    return null;
	}
	return list.toArray();
    }
    /**
     * Returns array of all values in internal map, in key order.
     * @param array array to fill values in. May be too small
     * for object.
     * @return Object[] array of values
     */
    public Object[] getValuesInOrder(Object[] array) {
	ArrayList list = getValuesListInOrder();
	if (null == list) {
	    return null;
	}
	return list.toArray(array);
    }
    /**
     * Method to obtain list of values in map. The resulting
     * ArrayList is ordered in the same way as the keys.
     */
    public ArrayList getValuesListInOrder() {
	    
	// This local shadows the field. An empty map returns null rather than an empty list, so the
	// getValuesInOrder methods also return null.
	String[] keys = getKeys();
	if (null == keys) {
	    return null;
	}
	if (keys.length < 1) {
	    return null;
	}
	ArrayList ret = new ArrayList();
	for (int i = 0; i < keys.length; i++) {
	    ret.add(get(keys[i]));
	}
	return ret;
    }
}
