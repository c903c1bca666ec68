/*
 * Abstract base for authentication filters. init finds the configuration directory, opens the
 * properties file named by _config_filename and sets up logging from it. Subclasses assign that
 * field before calling super.init, then read further keys through getPropertyReader. Static
 * helpers take the user name and password from an HTTP Basic Authorization header, falling back to
 * the "user" and "password" request parameters. They also report a logout when a "logout"
 * parameter is present.
 */
package com.meltatra.xslui.auth;

import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.tools.StringUtils;
import com.meltatra.xslui.ui.Logging;

import java.io.File;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/** Base class which should be extended by AUTH filters
 */
public abstract class XSLAuthFilter implements Filter  {

    //  CONFIG PARAM CONSTANTS
    protected String _config_filename = "xsl.properties";
    
    public static final String CONFIG_LOGFILE = "log.file";
    
    public static final String CONFIG_LOGLEVEL = "log.level";
    
    public static final String CONFIG_LOGCOMPONENTS = "log.components";

    public static final String CONFIG_CONFIGPATH_SUFFIX = ".configpath";

    public static final String USER = "user";

    public static final String PASSWORD = "password";

    public static final String LOGOUT = "logout";

    private PropertyReader _propertyReader;

    public void init(FilterConfig config) throws ServletException {
        // The base directory comes from the "configPath" init parameter, else the web
        // application's real path, else "./" when getRealPath returns null.
        String configParam = config.getInitParameter("configPath");

        ServletContext context = null;
        if(configParam==null) {
            context = config.getServletContext();
            configParam = context.getRealPath("/");
            if(configParam==null) {
                configParam = "./";
            }
        }
        // Prefers <base>/local-conf/config and falls back to <base>/WEB-INF/config; for base
        // "/srv/app" it checks "/srv/app/local-conf/config" first. The error names only the
        // fallback path.
        File configDir = new File(new File(configParam, "local-conf"),  "config");
        if(!configDir.isDirectory()) {
            configDir = new File(configParam, "WEB-INF/config");
            if(!configDir.isDirectory()) {
                throw new ServletException("XSLAuthFilter: can't open configuration dir "+configDir.toString());
            }
        }

        try {
           _propertyReader = new PropertyReader(configDir, _config_filename);
        } catch (Exception ex) {
           throw new ServletException("XSLAuthFilter: can't open configuration file "+_config_filename+
                                      " in "+configDir.toString()+" : "+ex.getMessage());
        }

        // An empty log file name sends logging to the servlet context; level and components both
        // default to 2.
        String logfile = _propertyReader.getStringProperty(CONFIG_LOGFILE, "");
        int loglevel = _propertyReader.getIntProperty(CONFIG_LOGLEVEL, 2);
        int logpackages = _propertyReader.getIntProperty(CONFIG_LOGCOMPONENTS, 2);

        Logging log = null;
        if(logfile.length()>0) {
            File logFile = new File(logfile);
            log = new Logging(logFile);
        } else {
            log = new Logging(config.getServletContext());
        }
        Logging.setState(loglevel);
        Logging.setPackage(logpackages);        
    } 

    public PropertyReader getPropertyReader() {
        return _propertyReader;
    }

    public static String getUserFromRequest(HttpServletRequest request) {        
        
        String userName=null;
        // first check if user identification is in the header
        String authhead = request.getHeader("Authorization");
        // The "Basic " prefix is matched case-insensitively, and the rest is decoded as
        // "user:password"; for "alice:secret" the colon sits at 5, giving "alice".
        if(authhead!=null && authhead.regionMatches(true, 0, "Basic ", 0, 6)) {
            String userpassword = StringUtils.b64Decode(authhead.substring(6).trim());
            int colon = userpassword.indexOf(":");
            // colon>0 rejects both a missing colon and an empty user part, and either case falls
            // back to the request parameter.
            if(colon>0) {
                userName = userpassword.substring(0, colon);
            }
        }
        
        // if unsuccessful, try to get it from parameters
        if(userName==null)
            userName = request.getParameter(USER);

        return userName;
    }

    public static String getPasswordFromRequest(HttpServletRequest request) {
        String pwd=null;
        // first check if user identification is in the header
        String authhead = request.getHeader("Authorization");
        if(authhead!=null && authhead.regionMatches(true, 0, "Basic ", 0, 6)) {
            String userpassword = StringUtils.b64Decode(authhead.substring(6).trim());
            // Splits at the first colon, so the password may itself contain colons: "alice:a:b"
            // yields "a:b".
            int colon = userpassword.indexOf(":");
            if(colon>0) {
                // A header with a valid user part always yields a password, possibly empty
                // ("alice:" gives ""), so the parameter is not consulted.
                pwd = userpassword.substring(colon+1);
            }
        }
        
        // if unsuccessful, try to get it from parameters
        if(pwd==null)
            pwd = request.getParameter(PASSWORD);

        return pwd;
    }

    public static boolean invalidateSession(HttpServletRequest request) {
        String logout = request.getParameter(LOGOUT);
        // Any value, even an empty one, counts as a logout request.
        if(logout!=null) {
            return true;
        }
        return false;
    }

}
