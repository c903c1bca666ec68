/*
 * Stand-in for the SSO SDK (plain, lets the project's identity code run): a signed-in principal
 * (its name is the entry's DN), valid until SSOTokenManager destroys it.
 */
package com.meltatra.sso;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SSOToken {

    private final SSOTokenID id;
    private final Principal principal;
    private final Map properties = new HashMap();
    private final List listeners = new ArrayList();

    SSOToken(String id, Principal principal) {
        this.id = new SSOTokenID(id);
        this.principal = principal;
    }

    public SSOTokenID getTokenID() {
        return id;
    }

    public Principal getPrincipal() throws SSOException {
        checkValid();
        return principal;
    }

    public void setProperty(String name, String value) throws SSOException {
        checkValid();
        synchronized (properties) {
            properties.put(name, value);
        }
    }

    public void addSSOTokenListener(SSOTokenListener listener) throws SSOException {
        checkValid();
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Tells the listeners of a change of type.
     */
    void changed(int type) {
        Object[] all;
        synchronized (listeners) {
            all = listeners.toArray();
        }
        for (int i = 0; i < all.length; i++) {
            ((SSOTokenListener) all[i]).ssoTokenChanged(new SSOTokenEvent(this, type));
        }
    }

    private void checkValid() throws SSOException {
        if (!SSOTokenManager.getInstance().isValidToken(this)) {
            throw new SSOException("token " + id + " is not valid");
        }
    }
}
