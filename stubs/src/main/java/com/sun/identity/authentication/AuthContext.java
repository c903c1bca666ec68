/*
 * Stand-in for the identity authentication SDK (plain, lets the project's identity code run): a
 * login to an organization of the directory (stubs.identity.IdentityDirectory). It asks for a
 * user name and a password; the user is the entry with that uid under the organization, and the
 * password must bind as it (through SSOTokenManager, which then holds the new token).
 */
package com.sun.identity.authentication;

import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;

import java.security.Principal;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;

import netscape.ldap.LDAPException;

import stubs.identity.IdentityDirectory;

public class AuthContext {

    public static class Status {
        public static final Status IN_PROGRESS = new Status("in progress");
        public static final Status SUCCESS = new Status("success");
        public static final Status FAILED = new Status("failed");

        private final String name;

        private Status(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    private final String org;
    private Status status = Status.IN_PROGRESS;
    private SSOToken token;

    public AuthContext(String org) {
        this.org = org;
    }

    /**
     * Starts the login; the organization must be an entry of the directory.
     */
    public void login() throws LoginException {
        try {
            IdentityDirectory.read(org);
        } catch (Exception e) {
            throw new LoginException("no organization " + org);
        }
    }

    public boolean hasMoreRequirements() {
        return status == Status.IN_PROGRESS;
    }

    public Callback[] getRequirements() {
        return new Callback[] { new NameCallback("User name: "),
            new PasswordCallback("Password: ", false) };
    }

    public void submitRequirements(Callback[] callbacks) {
        String name = null;
        String password = null;
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof NameCallback) {
                name = ((NameCallback) callbacks[i]).getName();
            } else if (callbacks[i] instanceof PasswordCallback) {
                char[] chars = ((PasswordCallback) callbacks[i]).getPassword();
                password = chars == null ? null : new String(chars);
            }
        }
        status = Status.FAILED;
        try {
            final String dn = name == null ? null
                : IdentityDirectory.find(org, "(uid=" + IdentityDirectory.escape(name) + ")");
            if (dn != null) {
                token = SSOTokenManager.getInstance().createSSOToken((Principal) () -> dn, password);
                status = Status.SUCCESS;
            }
        } catch (LDAPException | SSOException e) {
            // the login failed
        }
    }

    public Status getStatus() {
        return status;
    }

    public SSOToken getSSOToken() {
        return token;
    }
}
