/*
 * Stand-in for the SSO SDK (plain, lets the project's identity code run): the id of a token, as
 * its toString().
 */
package com.meltatra.sso;

public final class SSOTokenID {

    private final String id;

    SSOTokenID(String id) {
        this.id = id;
    }

    public String toString() {
        return id;
    }
}
