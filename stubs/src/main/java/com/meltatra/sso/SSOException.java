/*
 * Stand-in for the SSO SDK (plain, lets the project's identity code run): the error of a token
 * operation.
 */
package com.meltatra.sso;

public class SSOException extends Exception {

    public SSOException(String message) {
        super(message);
    }
}
