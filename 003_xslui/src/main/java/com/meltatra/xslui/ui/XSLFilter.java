/*
 * Base filter that, at init, finds a configuration directory and loads its properties file into a
 * PropertyReader. The file is xsl.properties unless a subclass changes _config_filename. init then
 * sets the static Logging state from those properties. Subclasses read settings through
 * getPropertyReader after init. Two static helpers take a user name and password from a Basic
 * Authorization header and fall back to request parameters.
 */
package com.meltatra.xslui.ui;

import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.tools.StringUtils;

import java.io.File;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 *	XSLFilter implements initialization for XSL
 *		engine filter
 */

public abstract class XSLFilter implements Filter {

	protected String _config_filename="xsl.properties";
	public static final String CONFIG_LOGFILE = "log.file";
	public static final String CONFIG_LOGLEVEL = "log.level";    
	public static final String CONFIG_LOGCOMPONENTS = "log.components";

	public static final String CONFIG_CONFIGPATH_SUFFIX = ".configpath";

	private PropertyReader _propertyReader;

	public void init(FilterConfig config) throws ServletException {

		String configPath,logfile;
		int logLevel, logComps;
		ServletContext context = null;

		// Base path order: the configPath init parameter, then the web application's real root,
		// then "./" when the container gives no real path.
		configPath = config.getInitParameter("configPath");
		if (configPath == null) {
			context = config.getServletContext();
			configPath = context.getRealPath("/");
			if (configPath == null)
				configPath = "./";
		}
	
		// local-conf/config under the base path is preferred over WEB-INF/config; if neither is a
		// directory, init fails.
		File configDir = new File(new File(configPath, "local-conf"), "config");
		if (configDir.isDirectory() == false) {
			configDir = new File(configPath, "WEB-INF/config");
			if (configDir.isDirectory() == false) {
				throw new ServletException("XSLFilter: can't open configuration "+
							   "dir " + configDir.toString());
			}
		}
		
		try {
			_propertyReader = new PropertyReader(configDir,_config_filename);
		} catch (Exception exception) {
			throw new ServletException("XSLFilter: can't open configuration "+
						   "file " + _config_filename + " in " +
						   configDir.toString() + " : " +
						   exception.getMessage());
		}
		
		logfile = _propertyReader.getStringProperty(CONFIG_LOGFILE,"");
		logLevel = _propertyReader.getIntProperty(CONFIG_LOGLEVEL,
					  Logging.STATE_ERROR);
		logComps = _propertyReader.getIntProperty(CONFIG_LOGCOMPONENTS,
			  Logging.STATE_ERROR);

		Logging logging=null;

		// A non-empty log.file sends logging to that file in append mode; otherwise it goes to the
		// servlet context log. Either constructor makes the new Logging the static log handler.
		if (logfile.length() > 0) {
			File logFile = new File(logfile);
			logging = new Logging(logFile);
		}else{
			logging = new Logging(config.getServletContext());
		}
		// setState and setPackage assign only the off and "all" values. Other values are OR'd into
		// the current static mask, so log.level 1 on the default state 2 gives 3.
		Logging.setState(logLevel);
		Logging.setPackage(logComps);
	}


	public PropertyReader getPropertyReader() {
		return _propertyReader;
	}

    public static String getUserFromRequest(HttpServletRequest req) {
        
        String ret = null;
        String auth = req.getHeader("Authorization");
        
        // The scheme match ignores case. The text after "Basic " is decoded and split at the first
        // colon. Because index must be above 0, an empty user name gives null and falls back to
        // the "user" parameter.
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            auth = StringUtils.b64Decode(auth.substring(6).trim());
            int index = auth.indexOf(":");
            if (index > 0)  {
                ret = auth.substring(0, index);
            }
        }
        
        if (ret == null) {
            ret = req.getParameter("user");
        }
        
        return ret;  
    }
    public static String getPasswordFromRequest(HttpServletRequest req) {
        
        String ret = null;
        String auth = req.getHeader("Authorization");
        
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            auth = StringUtils.b64Decode(auth.substring(6).trim());
            int index = auth.indexOf(":");
            // Takes everything after the first colon, so "u:a:b" gives "a:b". "u:" gives an empty
            // string, which is not null and so skips the "password" parameter.
            if (index > 0) { 
                ret = auth.substring(index + 1);
            }
        }
        
        if (ret == null) {
            ret = req.getParameter("password");
        }
        return ret;
    }
}
