/*
 * Stand-in for the SSO SDK (plain, lets the project's identity code run): told when a token
 * changes state.
 */
package com.meltatra.sso;

public interface SSOTokenListener {

    void ssoTokenChanged(SSOTokenEvent evt);
}
