/*
 * Stand-in for the calendar server and its client library: an operation or format the store does
 * not offer.
 */
package com.sun.comclient.calendar;

public class OperationNotSupportedException extends Exception {

    public OperationNotSupportedException(String s) {
        super(s);
    }
}
