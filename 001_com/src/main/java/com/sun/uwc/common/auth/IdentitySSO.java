/*
 * Builds identity-service SSO tokens and store connections. The constructor reads an enabled flag
 * and an administrator bind DN and credential from preferences. The instance methods wrap that DN
 * in a UWCPrincipal and pass it with the credential to the SSO token manager, while static
 * overloads take the DN and credential explicitly. getSSOToken logs a user into an organization's
 * authentication context by answering its name and password callbacks, and getOrganizationDN maps
 * an existing token id back to the user's organization DN.
 */
package com.sun.uwc.common.auth;

import com.meltatra.am.sdk.AMStoreConnection;
import com.meltatra.am.sdk.AMUser;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;
import com.sun.identity.authentication.AuthContext;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.util.UWCLogger;

import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

public class IdentitySSO {

	
    /**
     * Combined with CONFIG_IDENTITY_ENABLE, this forms the key uwcauth.identity.enabled, the same
     * key AuthFilter reads.
     */
    public final static  String UWC_AUTH = "uwcauth.";
    public final static  String CONFIG_SSO_PREFIX = "identitysso.";
    public final static  String CONFIG_IDENTITY_ENABLE = "identity.enabled";
    public final static  String CONFIG_BINDDN = "uwcauth.identity.binddn";
    public final static  String CONFIG_BINDCRED = "uwcauth.identity.bindcred";  
    public final static  String CONFIG_DEFAULTDOMAIN = "defaultdomain";
    public final static  String CONFIG_COOKIEDOMAIN = "cookiedomain";
	
	/**
	 * Uses the same logger name as AuthFilter, but is fetched when the class loads rather than in
	 * a filter init.
	 */
	static Logger ssoLogger = UWCLogger.getLogger("uwc.common.auth");
	
    private String _defaultDomain = null;        
    private boolean _enabled = true; 
    private String _ambinddn = null;
    private String _ambindcred = null;
     
    public IdentitySSO(Preferences prefs) {

		// The constructor always assigns this, so the initializer value true never survives; an
		// absent key gives false. The DN and credential are null when their keys are missing.
		_enabled = prefs.getBoolean(UWC_AUTH + CONFIG_IDENTITY_ENABLE, false);
		_ambinddn = prefs.get(CONFIG_BINDDN, null);
		_ambindcred = prefs.get(CONFIG_BINDCRED, null);
		
        if (UWCApplicationHelper.IS_FINE_LVL_LOGGABLE ) {
			ssoLogger.fine("Read Identity SSO Properties....: "); 
			ssoLogger.fine("enabled is...."+_enabled);
			ssoLogger.fine("configbinddn is...."+_ambinddn);
			// Only whether a credential is present is logged, never its value.
			ssoLogger.fine("configbindcred is...."+(_ambindcred != null ? "set" : "not set"));
        } 
	}
	
	public boolean isEnabled () {
	    return _enabled;
	}
	
	public Principal getAdminPrincipal() {
        Principal prcpl = new UWCPrincipal(_ambinddn);
        return prcpl;
    }
    
	public String getAdminDN() {
	    return _ambinddn;
	}
	
	public String getAdminCredentials() {
        return _ambindcred;
    }
	
    /**
     * Creates a fresh admin token on every call and wraps it in a store connection; token creation
     * failures propagate as SSOException.
     */
    public static AMStoreConnection getAdminStoreConnection(
			   String ambinddn, String ambindcred) throws SSOException {

        SSOTokenManager ssomg  = SSOTokenManager.getInstance();
        Principal prcp = new UWCPrincipal(ambinddn);
        SSOToken admin = ssomg.createSSOToken(prcp,ambindcred);
	AMStoreConnection amstore =  new AMStoreConnection(admin); 
	return amstore;
    }
	
    public AMStoreConnection getAdminStoreConnection () throws SSOException {
    	return getAdminStoreConnection(getAdminDN(), getAdminCredentials());
    }

    public SSOToken getAdminSSOToken () throws SSOException {
    	return SSOTokenManager.getInstance().createSSOToken(getAdminPrincipal(), getAdminCredentials());
    }          	
	
    public static SSOToken getAdminSSOToken (String ambinddn, String ambindcred) throws SSOException {
	    return SSOTokenManager.getInstance().createSSOToken(new UWCPrincipal(ambinddn),ambindcred);        	  
    }
	 
    /**
     * Rebuilds the session token from its id, opens a store connection as that user, looks the
     * user up by the token's principal name and returns its organization DN; any exception along
     * the way yields null.
     */
    public static String getOrganizationDN(String ssotokenid) {
    	try {
    		SSOTokenManager ssomgr = SSOTokenManager.getInstance();
    		SSOToken sessionToken=ssomgr.createSSOToken(ssotokenid);
                AMStoreConnection amstore =  new AMStoreConnection(sessionToken);
                AMUser amu = amstore.getUser(sessionToken.getPrincipal().getName());
	    	return amu.getOrganizationDN();
    	} catch (Exception e) {
    		return null;
    	}
    }

    /**
     * Only name and password callbacks are filled. Any exception, such as a null password, is
     * logged, ends the loop and leaves later callbacks unset.
     */
    private static void addLoginCallbackMessage(Callback[] callbacks, String username, String password) 
        				throws UnsupportedCallbackException {
        // Declared outside the loop so the catch can log the index of the callback that failed.
        int i = 0;

        try {
            for (i = 0; i < callbacks.length; i++) {
                if (callbacks[i] instanceof NameCallback) {
                    NameCallback cb = (NameCallback) callbacks[i];
                    cb.setName(username);
                } else if (callbacks[i] instanceof PasswordCallback) {
                        PasswordCallback cb = (PasswordCallback) callbacks[i];
                        cb.setPassword(password.toCharArray());
                } 
            }
        } catch (Exception e) {
                ssoLogger.log(Level.SEVERE, "Could not fill login callback " + i, e);
        }
	}
	
	public static SSOToken getSSOToken(String org, String username, String password)
		throws UnsupportedCallbackException, LoginException, Exception {

    	SSOToken token = null;
    
    	AuthContext lc = null;

    	// The organization passed in selects which authentication context the login starts in; a
    	// LoginException here returns null instead of propagating.
    	try {
        	//need to know org of user
        	lc = new AuthContext(org);
        	lc.login();
	} catch (LoginException le) {
		return null;
	}

        Callback[] callbacks = null;
        	// Only one round of requirements is fetched and submitted before the status is
        	// checked; if none are pending, the status is checked directly.
        	if (lc.hasMoreRequirements()) {
            		callbacks = lc.getRequirements();
            		//verify callbacks is not null
            		if (callbacks != null) {
                		addLoginCallbackMessage(callbacks, username, password);
                		lc.submitRequirements(callbacks);
            		}
        	}
        	// Any status other than SUCCESS is logged and returns null; only a successful login
        	// hands back the context's token.
        	if (lc.getStatus() != AuthContext.Status.SUCCESS) {
            		ssoLogger.severe("Authentication Failed! - status="+lc.getStatus());
            		return null;
        	} else {
            //return generated token
             token = lc.getSSOToken();
        	}
    
        return token;
    }


    /**
     * Principal wrapper around a DN string. equals compares the other object's toString to the
     * name, so any object printing the same DN counts as equal, and hashCode follows the name.
     */
    static class UWCPrincipal implements Principal {
     	 String name;
     	 UWCPrincipal(String name) {
    	    this.name = name;
    	}
    	
    	public String getName() { return name; }
    	public String toString() { return name; }
    	public boolean equals(Object o) {
    		if (o == null) { return false;}
    		return o.toString().equals(name);
    	}
    	public int hashCode() {
    		return name.hashCode();
    	}
    }
	
}
