/*
 * Base for the UWC servlet filters: init locates a configuration directory, points the shared
 * logger at the logging properties there and loads the filter's properties file into a preferences
 * node, reading the identity flag from it. Subclasses call super.init before using getPreferences
 * or authLogger, since both are set only there. The static helpers pull a user name and password
 * from a Basic Authorization header and fall back to request parameters.
 */
package com.sun.uwc.common.auth;

import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.util.Base64Utils;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;

import java.io.File;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public abstract class AuthFilter implements Filter {
    public static final String CONFIG_DEFAULTDOMAIN = "defaultdomain";
    public static final String CONFIG_IDENTITY_ENABLED = "uwcauth.identity.enabled";  
    public static final String CONFIG_SSL_ENABLED = "uwcauth.ssl.enabled";  
    public static final String CONFIG_UWC_SSL_PORT = "uwcauth.https.port";
    public static final String CONFIG_UWC_PORT = "uwcauth.http.port";

    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";


    protected String _config_filename = "uwcauth.properties";
    protected String _log_config_filename = "uwclogging.properties";

    /**
     * Static, so one logger is shared by every AuthFilter subclass; it stays null until some
     * filter's init runs, and each init reassigns it.
     */
    static Logger authLogger = null;

    private UWCPreferences _preferences;
    protected boolean _identityEnabled = false;    
	
	/**
	 * Locate the configuration, set up logging and load the filter preferences.
	 */
	public void init(FilterConfig fc) throws ServletException {
		// Get config from web.xml
		String configPath = fc.getInitParameter("configPath");
		File configDir = null;

		// Without a configPath init parameter, the web application's real root path is used, or
		// "./" when the container cannot map it to a file path.
		if (configPath == null) {
			// Default locations for config files is
			// $docRoot/local-conf/config
			// or $docRoot/WEB-INF/config

			configPath = fc.getServletContext().getRealPath("/");
			if (configPath == null)
				configPath = "./";
		}

		// Check for local config dir
		configDir = new File(new File(configPath, "local-conf"), "config");
		// With a root of /app the search tries /app/local-conf/config, then /app/WEB-INF/config;
		// if neither is a directory, the exception names the second path.
		if (!configDir.isDirectory()) {
			configDir = new File(configPath, "WEB-INF/config");
			if (!configDir.isDirectory())
				throw new ServletException(
						"AuthFilter: can't open configuration dir "
								+ configDir.toString());
		}

		String configName = configDir.getPath() + "/" + _config_filename;

                // Logger config has to be set before calling getLogger
                UWCLogger.setConfigFile(configDir.getPath() + File.separator
			+ _log_config_filename);
                authLogger = UWCLogger.getLogger("uwc.common.auth");
		// Use System config preferences
		_preferences = UWCPreferences.getSystemRootInstance();

		try {
		    // _preferences is replaced by the node loaded from the config file; a load failure
		    // surfaces as a ServletException with the same message, so the filter does not start.
		    _preferences = _preferences.loadNode(configName, "/");
		    authLogger.fine("read :"+ CONFIG_IDENTITY_ENABLED);
		    // An absent key means identity is off.
		    _identityEnabled  = _preferences.getBoolean(CONFIG_IDENTITY_ENABLED, false);
		    authLogger.fine("identity enabeld is :"+ _identityEnabled);
 		} catch (UWCException ue) {
			throw new ServletException(ue.getMessage());
		}
		authLogger.exiting("AuthFilter:"," init");
	} 

	/**
     * get Filter Preferences
     */
	public Preferences getPreferences () {
		return _preferences;
	}
	
	public boolean isIdentityEnabled() {
	    return _identityEnabled;
	}
	
    public static String getUserFromRequest(HttpServletRequest req) {    	
        String username = null;
	String auth = req.getHeader("Authorization");
	if(auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
	    // substring(6) skips the six-character scheme prefix "Basic ". Other schemes fall back to
	    // the request parameter.
	    auth = Base64Utils.b64Decode(auth.substring(6).trim());
	    int ppos = auth.indexOf(":");
	    // ppos > 0 requires a colon after a non-empty name: "u1:pw" gives "u1", while ":pw" or a
	    // value with no colon leaves username null, so the username parameter is used.
	    if (ppos > 0) {
		username = auth.substring(0, ppos);		
	    }
	    
	}
	if((username == null))
	    username = req.getParameter(USERNAME);
	return username;
    }
    
    public static String getPasswordFromRequest(HttpServletRequest req) {    	
        String password = null;
	String auth = req.getHeader("Authorization");
	if(auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
	    auth = Base64Utils.b64Decode(auth.substring(6).trim());
	    int ppos = auth.indexOf(":");
	    if (ppos > 0) {
		// Everything after the first colon is the password, so "u1:a:b" gives "a:b"; as with the
		// user name, an empty name before the colon falls back to the password parameter.
		password = auth.substring(ppos +1);		
	    }
	    
	}
	if((password == null))
	    password = req.getParameter(PASSWORD);
	return password;		
    }

}
