/*
 * Sets up an abstract HTTP servlet for XSL-based subclasses by resolving a configuration path,
 * loading a property file and configuring logging in init(). The config path comes from the
 * "configPath" init parameter, then from the context's real path of "/", then from "./". From it
 * the code publishes a canonical WEB-INF/lib path as a JVM system property and picks a
 * configuration directory. Properties read through the stored PropertyReader set the log file, log
 * level, log components and the post size limit. doPost then checks multipart posts against that
 * limit before passing requests to doGet().
 */
package com.meltatra.xslui.ui;

import com.meltatra.xslui.tools.MultipartHttpServletRequest;
import com.meltatra.xslui.tools.PropertyReader;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * XSLServlet.java - abstract class to handle the basic
 * servlet stuff for XSL-based servlets. Provides the
 * basic functionality for configuring logging and error
 * reporting
 */
public abstract class XSLServlet extends HttpServlet {
  /**
   * Subclasses must assign this before calling super.init(), because init() opens the property
   * file by this name.
   */
  protected String    _config_filename = "xsl.properties";
  public static final String      CONFIG_LOGFILE = "log.file";
  public static final String      CONFIG_LOGLEVEL = "log.level";
  public static final String      CONFIG_LOGCOMPONENTS = "log.components";
  public static final String CONFIG_MAXPOSTCONTENTLENGTH = "maxpostcontentlength";
  public static final String CONFIG_CONFIGPATH_SUFFIX = ".configpath";

  /**
   * -1 means no limit is configured; init() overwrites it with the configured value, which also
   * defaults to -1.
   */
  private int _maxPostContentLength = -1;

  private PropertyReader _propertyReader;

 private static final String TRANSLETS_LIBPATH_PROPERTY = "com.sun.iabs.translets.libPath";

  public void init(ServletConfig config) throws ServletException {
    Logging    log;
    File       configDir;

    File       logFile = null;

    int        loglevel;
    int        logpackage;
    String     logFilename;
    String     configPath;
    super.init(config);

    if( (configPath = config.getInitParameter("configPath")) == null ) {
        // second try, look in the servlet context 
        configPath = config.getServletContext().getRealPath("/");
        if(configPath == null)
        configPath =  "./";
    }

	// System properties are shared by the whole JVM, so the value set below is seen by all code
	// running in it.
	Properties props = System.getProperties();
	String libPath = configPath + File.separator + "WEB-INF" + File.separator + "lib";
	try 
	{
		// Canonicalising turns a relative base such as "./" into an absolute path with no "." or
		// ".." parts, so the property does not depend on the working directory.
		libPath = (new File(libPath)).getCanonicalPath();
	} catch ( IOException e ) 
	{
		e.printStackTrace();
       	throw new ServletException("XSLServlet.init(): Trouble getting the canonical path of : " + libPath);
	}
	props.setProperty(TRANSLETS_LIBPATH_PROPERTY, libPath);

    // local-conf/config takes precedence; only if it is not a directory is WEB-INF/config tried,
    // and the error names that second path.
    configDir = new File(new File(configPath, "local-conf"), "config");
    if( !configDir.isDirectory() ) {
        configDir = new File(configPath, "WEB-INF/config");
        if( !configDir.isDirectory() ) {
            throw new ServletException("XSLServlet: can't open " +
                                       "configuration dir " +
                                       configDir.toString());
        }
    }

    try {
      // Any failure while reading the file becomes a ServletException, so the servlet does not
      // start without its properties.
      _propertyReader = new PropertyReader(configDir, _config_filename);
    }
    catch(Exception error) {
      throw new ServletException("XSLServlet: can't open configuration file "
                                    + _config_filename +
                                    " in " +
                                    configDir.toString() +
                                    " : " +
                                    error.getMessage());
    }

    logFilename  = _propertyReader.getStringProperty(CONFIG_LOGFILE, "");
    loglevel     = _propertyReader.getIntProperty(CONFIG_LOGLEVEL, 2);
    logpackage   = _propertyReader.getIntProperty(CONFIG_LOGCOMPONENTS, 2);
    log          = null;
    // An empty or missing log.file sends logging through the servlet context instead of a file.
    if(logFilename.length()>0) {
        logFile = new File(logFilename);
        log = new Logging(logFile);
    }
    else {
        log = new Logging(getServletContext());
    }
    // Level and component settings go through class-level calls on Logging, not through the local
    // instance.
    Logging.setState(loglevel);
    Logging.setPackage(logpackage);
    _maxPostContentLength = _propertyReader.getIntProperty(CONFIG_MAXPOSTCONTENTLENGTH, -1);
  }

  /**
   * doPost(request, response)
   *
   * Multipart posts are only handled when a maximum post content length
   * is configured; posts that exceed it or have no known length get a 413
   * error. All other posts are handled by doGet().
   */
  public void doPost( HttpServletRequest  request,
                      HttpServletResponse response )
                          throws ServletException,java.io.IOException
  {
   String type = request.getContentType();
   if (type != null &&
       type.toLowerCase().startsWith("multipart/form-data")) {

       if (_maxPostContentLength != -1){
           int contentLength = request.getContentLength();
           // getContentLength() returns -1 when the length is unknown, so those posts are refused
           // as well; the limit is exclusive, e.g. with a limit of 1000 a 1000-byte post is
           // rejected and a 999-byte one passes.
           if (contentLength >= _maxPostContentLength || contentLength < 0) {
               response.sendError(response.SC_REQUEST_ENTITY_TOO_LARGE,
                                  "Sorry, the file submitted is too large.");
               return;
           }
           // The request is wrapped in MultipartHttpServletRequest before doGet() sees it.
           doGet(new MultipartHttpServletRequest(request), response);
       }
   } else
       doGet(request, response);
  }

 
     /******************************************************************************
      * HttpServlet overrides
      *****************************************************************************/
     public String getServletInfo()
     {
         return "XSL Servlet: " + getClass().getName();
     }

 public PropertyReader getPropertyReader() {
    return _propertyReader;
 }
}
