/*
 * Stand-in for the calendar server and its client library: the store class named in the session
 * could not be loaded.
 */
package com.sun.comclient.calendar;

public class StoreNotFoundException extends Exception {

    public StoreNotFoundException(String s) {
        super(s);
    }
}
