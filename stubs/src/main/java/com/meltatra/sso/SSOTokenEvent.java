/*
 * Stand-in for the SSO SDK (plain, lets the project's identity code run): a token's change of
 * state. Types 1 and 2 are the idle and the maximum time-out, which this stand-in never reaches,
 * and 3 is the token's destruction.
 */
package com.meltatra.sso;

public class SSOTokenEvent {

    private final SSOToken token;
    private final int type;

    SSOTokenEvent(SSOToken token, int type) {
        this.token = token;
        this.type = type;
    }

    public SSOToken getToken() {
        return token;
    }

    public int getType() {
        return type;
    }
}
