/*
 * Stand-in for the identity management SDK (plain, lets the project's identity code run): the
 * error of a directory read.
 */
package com.meltatra.am.sdk;

public class AMException extends Exception {

    public AMException(String message) {
        super(message);
    }
}
