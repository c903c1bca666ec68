/*
 * Stand-in for the SSO SDK (plain, lets the project's identity code run): creates a token when a
 * DN and its password bind to the directory (stubs.identity.IdentityDirectory), finds live tokens
 * by id or by a request cookie holding the id, and destroys them. Tokens live in this JVM only.
 */
package com.meltatra.sso;

import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import netscape.ldap.LDAPException;

import stubs.identity.IdentityDirectory;

public class SSOTokenManager {

    private static final SSOTokenManager instance = new SSOTokenManager();

    /** Token id to live token. */
    private final Map tokens = Collections.synchronizedMap(new HashMap());

    public static SSOTokenManager getInstance() {
        return instance;
    }

    /**
     * The live token whose id a cookie of the request holds.
     */
    public SSOToken createSSOToken(HttpServletRequest request) throws SSOException {
        Cookie[] cookies = request.getCookies();
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            SSOToken token = (SSOToken) tokens.get(cookies[i].getValue());
            if (token != null) {
                return token;
            }
        }
        throw new SSOException("no valid token in the request");
    }

    /**
     * A new token for the principal (name = DN) if the password binds as that DN.
     */
    public SSOToken createSSOToken(Principal principal, String password) throws SSOException {
        if (principal.getName() == null || password == null || password.length() == 0) {
            throw new SSOException("no name or password");
        }
        try {
            IdentityDirectory.connect(principal.getName(), password).disconnect();
        } catch (LDAPException e) {
            throw new SSOException("authentication of " + principal.getName() + " failed: "
                + e.getLDAPResultCode());
        }
        SSOToken token = new SSOToken(UUID.randomUUID().toString(), principal);
        tokens.put(token.getTokenID().toString(), token);
        return token;
    }

    public SSOToken createSSOToken(String tokenId) throws SSOException {
        SSOToken token = (SSOToken) tokens.get(tokenId);
        if (token == null) {
            throw new SSOException("token " + tokenId + " is not valid");
        }
        return token;
    }

    public boolean isValidToken(SSOToken token) {
        return token != null && tokens.get(token.getTokenID().toString()) == token;
    }

    /**
     * Ends the token and tells its listeners (event type 3).
     */
    public void destroyToken(SSOToken token) throws SSOException {
        if (tokens.remove(token.getTokenID().toString()) == null) {
            throw new SSOException("token " + token.getTokenID() + " is not valid");
        }
        token.changed(3);
    }
}
