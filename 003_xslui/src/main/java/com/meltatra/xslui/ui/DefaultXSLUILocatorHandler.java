/*
 * Maps an HTTP request to the XML template to render, the dictionary file to use and an ordered
 * list of directories to search. init reads the properties that start with
 * defaultxsluilocatorhandler: a UI root path, a default device, and user-agent groups that each
 * give a User-Agent prefix, a device name and a client-XSL flag. getLocator takes the template and
 * application from the request URI, the domain from the session and a language from the request,
 * session or Accept-Language header. The device comes from a matching user-agent group, and the
 * search paths run from most to least specific.
 */
package com.meltatra.xslui.ui;

import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class DefaultXSLUILocatorHandler
extends XSLUILocatorHandler
{
    public final static String
    CONFIG_PREFIX = "defaultxsluilocatorhandler";

    public final static String
    CONFIG_ROOTPATH = CONFIG_PREFIX + ".rootpath";

    public final static String
    CONFIG_DEFAULTDEVICE = CONFIG_PREFIX + ".defaultdevice";

    public final static String
    CONFIG_USERAGENT = "useragent";

    public final static String
    CONFIG_SUPPORTCLIENTXSL = "supportclientxsl";

    public final static String
    CONFIG_DEVICE = "device";


    /**
     * One configured user-agent group; its device defaults to "html" and its client XSL support to
     * false until set.
     */
    private class UserAgent
    {
	private String	_startWith = null;
	private String	_device = "html";
	private boolean	_supportClientXSL = false;

	public UserAgent(String startWith)
	{
	    _startWith = startWith;
	}

	public boolean
	match(HttpServletRequest request)
	{
	    String	userAgent = request.getHeader("User-Agent");

	    if ( userAgent == null )
	    {
		return( false );
	    }

	    // A case-sensitive prefix match on the User-Agent header.
	    return( userAgent.startsWith(_startWith) );
	}

	public void
	setDevice(String device)
	{
	    _device = device;
	}

	public String
	getDevice()
	{
	    return( _device );
	}

	public void
	setXSLSupport(boolean xslSupport)
	{
	    _supportClientXSL = xslSupport;
	}

	public boolean
	supportClientXSL()
	{
	    return( _supportClientXSL );
	}

	public String
	toString()
	{
	    return( "Pattern:" + _startWith + ";Device:" + _device + ";supportClientXSL:" + _supportClientXSL );
	}
    }


    private XSLXMLLogHandler	_logHandler = null;
    private String		_rootPath = null;
    private String		_defaultDevice = null;
    private Hashtable		_userAgentTable = null;

    public
    DefaultXSLUILocatorHandler()
    {
    }

    public boolean
    init(File confDirectory, Properties confProperties, XSLXMLLogHandler logHandler)
    {
	_logHandler = logHandler;
	// The configuration directory is the root unless a rootpath property replaces it.
	_rootPath = confDirectory.getAbsolutePath();
	_userAgentTable = new Hashtable();
	_defaultDevice = "html";
	
	boolean rootpathNotFound = false;
	for ( Enumeration iterator = confProperties.propertyNames();
	      iterator.hasMoreElements(); )
	{
	    String	confItem = (String)iterator.nextElement();

	    // Only use DefaultXSLUILocatorHandler properties
	    if ( !confItem.startsWith(CONFIG_PREFIX) )
	    {
		continue;
	    }

	    if ( confItem.equals(CONFIG_ROOTPATH) )
	    {
		File	confRoot = new File( confProperties.getProperty(confItem) );
		// An absolute rootpath is used as it stands, while a relative one is resolved against the
		// configuration directory; either way it is taken only if it exists.
		if ( confRoot.isAbsolute() )
		{
		    if ( confRoot.exists() )
		    {
			_rootPath = confRoot.getAbsolutePath();
		    }
		    else
		    {
			rootpathNotFound = true;
		    }
		}
		else
		{
		    File	completePath = new File(confDirectory, confRoot.getPath());
		    if ( completePath.exists() )
		    {
			_rootPath = completePath.getAbsolutePath();
		    }
		    else
		    {
			rootpathNotFound = true;
		    }
		}

		_logHandler.debug("DefaultXSLUILocatorHandler.init: rootpath for UI=" + _rootPath );
		// A rootpath that does not exist falls back to a fixed path relative to the configuration
		// directory.
		if ( rootpathNotFound == true )
		{
		    // Configured rootpath doesn't exist: fall back to a fixed location
		    File	fallbackRoot = new File ("../../WEB-INF/ui");
		    File	completePath = new File (confDirectory, fallbackRoot.getPath());
		    _rootPath = completePath.getAbsolutePath();
		    _logHandler.debug("DefaultXSLUILocatorHandler.init: rootpath for UI=" + _rootPath );
		    // We need to reset it for the next loop
		    rootpathNotFound = false;
		}
	    }
	    else if ( confItem.equals(CONFIG_DEFAULTDEVICE) )
	    {
		_defaultDevice = confProperties.getProperty(confItem);
	    }
	    else
	    {
		// Example: for "defaultxsluilocatorhandler.ie.device" the first dot is at 26 and the last
		// at 29, giving ".ie.". The group's keys are then read as ".ie.useragent", ".ie.device"
		// and ".ie.supportclientxsl" after the prefix.
		String	userAgentIndex = confItem.substring( confItem.indexOf(".", 0), confItem.lastIndexOf(".")+1 );
		if ( (userAgentIndex == null) || (userAgentIndex.length() <= 0) )
		{
		    continue;
		}
		else if ( _userAgentTable.get(userAgentIndex) != null )
		{
		    //already processed -- continue on
		    continue;
		}
		else
		{
		    // Every key of one group yields the same index, so a group is built once. A group
		    // without a useragent key is skipped, and is looked at again for each of its keys.
		    String userAgentKey = CONFIG_PREFIX + userAgentIndex + CONFIG_USERAGENT;
		    String	userAgentString = confProperties.getProperty(userAgentKey);
		    if ( userAgentString == null )
		    {
			continue;
		    }

		    UserAgent	userAgent = new UserAgent( userAgentString );

		    // The device falls back to _defaultDevice as known at this point; Properties enumerate
		    // in no fixed order, so a group read before the defaultdevice key gets "html".
		    userAgent.setDevice(confProperties.getProperty(CONFIG_PREFIX + userAgentIndex + CONFIG_DEVICE, _defaultDevice));
		    // Boolean.valueOf accepts "true" in any letter case; any other value, and a missing
		    // key, give false.
		    userAgent.setXSLSupport(Boolean.valueOf(confProperties.getProperty(CONFIG_PREFIX + userAgentIndex + CONFIG_SUPPORTCLIENTXSL, "false")).booleanValue());
		    _logHandler.debug("DefaultXSLUILocatorHandler.init: adding " + userAgentIndex + "(" + userAgent.toString() + ")");
		    _userAgentTable.put(userAgentIndex, userAgent);
		}
	    }
	}

	return( true );
    }

    public
    XSLUILocator
    getLocator(HttpServletRequest request)
    throws IOException
    {
	String	xmlTemplateFile = null;
	boolean	clientXSLSupport = false;
	String	deviceType = _defaultDevice;

	// The XML template is the last segment of the request URI; the
	// segment before it names the application.
	String  urlstring = request.getRequestURI();
	// A path parameter such as ";jsessionid=..." is no part of it.
	if (urlstring.indexOf(';') >= 0) urlstring = urlstring.substring(0, urlstring.indexOf(';'));
	// Example: "/ctx/app/search.xml" gives the template "search.xml" and the application "app".
	// For "/search.xml", firstDelimiter is -1, so the application stays "".
	int 	lastDelimiter = urlstring.lastIndexOf( "/" );
        
	int 	firstDelimiter = urlstring.substring(0,lastDelimiter).lastIndexOf( "/" ); 
        xmlTemplateFile = urlstring.substring( lastDelimiter+1 );
	 
	String application = "";
	if (firstDelimiter > -1 ) {
		application = urlstring.substring(firstDelimiter+1,lastDelimiter);
	}

	if ( xmlTemplateFile == null )
	{
	    _logHandler.error("DefaultXSLUILocatorHandler.getLocator: Couldn't find XML template in " + urlstring);
	    return( null );
	}

	// No session is created here; a request without one gets null.
	HttpSession session = request.getSession(false);	
	if ( session == null )
	{
	    _logHandler.error("DefaultXSLUILocatorHandler.getLocator: no session");
	    return( null );
	}

	String	domain = (String)session.getAttribute("domainname");
	if ( domain == null )
	{
	    _logHandler.error("DefaultXSLUILocatorHandler.getLocator: no domain");
	    return( null );
	}

	// Catching language used for dictionary; fall back to english
	// if nothing else is known.

	String	userlang = request.getParameter("lang");
	// A lang parameter with other characters is ignored, as if it were absent.
	if ( (userlang != null) && !userlang.matches("[A-Za-z0-9_-]+") )
	{
	    userlang = null;
	}
	if ( userlang != null )
	{
	    // A valid lang parameter is stored, so later requests without one keep this language.
	    session.setAttribute("userlang", userlang);
	}
	else
	{
	    userlang = (String)session.getAttribute("userlang");
	    if (userlang == null)
	    {
	    	if ( (userlang = request.getHeader("Accept-Language")) == null )
		{
		userlang = "en";
	    	}
		else
		{
		// Example: "de-CH,de;q=0.9" splits on ',', ';' and '-' into "de" first. A value such as
		// "*" fails the letters-only test and becomes "en".
		String[]	langParts = userlang.split("[,;-]");
		userlang = (langParts.length > 0) ? langParts[0].trim().toLowerCase() : "";
		if ( !userlang.matches("[a-z]+") )
		{
		    userlang = "en";
		}
		}
	    }
	}

	// We should try to locate the XML template according to the
	// User-Agent
	for ( Enumeration iterator = _userAgentTable.elements();
	      iterator.hasMoreElements(); )
	{
	    // Hashtable enumeration has no defined order, so when several prefixes match one
	    // User-Agent, which group wins is not fixed.
	    UserAgent userAgent = (UserAgent)iterator.nextElement();
	    if ( userAgent.match(request) )
	    {
		deviceType = userAgent.getDevice();
		clientXSLSupport = userAgent.supportClientXSL();
		break;
	    }
	}

	// Construct the paths
	String[]	pathList = {
	    _rootPath + "/" + deviceType + "/" + application + "/" + domain + "/" + userlang + "/",
	    _rootPath + "/" + deviceType + "/" + application + "/" + domain + "/",
	    _rootPath + "/" + deviceType + "/" + domain + "/" + userlang + "/",
	    _rootPath + "/" + deviceType + "/" + domain + "/",
	    _rootPath + "/" + deviceType + "/" + application + "/"+ userlang + "/",
	    _rootPath + "/" + deviceType + "/" + application + "/",
	    _rootPath + "/" + deviceType + "/" + userlang + "/",
	    _rootPath + "/" + deviceType + "/",
	    _rootPath + "/" + userlang + "/",
	    _rootPath + "/",
	};

	// The ten paths go from device, application, domain and language down to the bare root: for
	// device html, application app, domain d and language de, the first is root/html/app/d/de/ and
	// the last is root/. The dictionary name follows the language, for example dictionary-de.xml.
	return( new XSLUILocator(xmlTemplateFile, "dictionary-" + userlang + ".xml", pathList, clientXSLSupport) );
    }
}
