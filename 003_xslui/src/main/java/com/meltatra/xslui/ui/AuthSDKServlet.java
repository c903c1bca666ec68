/*
 * Prepares per-user session objects after login and answers with the address of the search page.
 * init reads xslui.properties, creates one factory per configured session-object name and maps
 * each factory by its configured session id in _sessionObjTable. doGet needs a UserSession already
 * stored in the HTTP session; it asks each factory for an object the session still lacks and
 * stores it under that session id. It then either invalidates the session on a logout query or
 * sends back the search page URL, carrying the session id, in the Location header. init has to
 * complete before doGet can use the table.
 */
package com.meltatra.xslui.ui;

import com.meltatra.xslui.auth.UserSession;
import com.meltatra.xslui.tools.PropertyReader;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class
AuthSDKServlet
extends XSLServlet
{
    public static final String CONFIG_FILENAME = "xslui.properties";
    public static final String CONFIG_LOGINPAGETEMPLATE =
        "loginpagetemplate.";
    public static final String CONFIG_SESSIONOBJ_PREFIX =
            "sessionobjfactory.";
    public static final String CONFIG_SESSIONID_SUFFIX = ".sessionid";
    public static final String CONFIG_DEPLOYED_PATH = "deployedpath";

    /**
     * Maps a session id string to its factory; it is filled once in init and only read afterwards
     * in doGet.
     */
    private Hashtable _sessionObjTable = null;
    /**
     * Context path placed between "host:port" and "/search.xml" in the returned URL; it defaults
     * to "/abs".
     */
    private String deployedPath = null;

    public void
    init(ServletConfig config)
    throws ServletException
    {
        // Assigned before super.init(config) runs; the property reader fetched just after comes
        // from that initialization, and the exception below names this file when there is none.
        _config_filename = CONFIG_FILENAME;
        super.init(config);

        PropertyReader propReader = super.getPropertyReader();

        if (propReader == null) {
            throw new ServletException(
                    "Couldn't get config from " + CONFIG_FILENAME);
        }

        deployedPath = propReader.getStringProperty(
                CONFIG_DEPLOYED_PATH, "/abs");

        // Prepare the table of sessionobjs
        _sessionObjTable = new Hashtable();
        // Each key returned is a session-object name: for the name "foo" the factory is read from
        // "sessionobjfactory.foo" and its session id from "sessionobjfactory.foo.sessionid".
        Enumeration keys = propReader.getKeyProperty(CONFIG_SESSIONOBJ_PREFIX,
                ".class");
        if (keys != null) {
            while (keys.hasMoreElements()) {
                String sessionObjFactory = CONFIG_SESSIONOBJ_PREFIX +
                        (String)keys.nextElement();
                String sessionID = propReader.getStringProperty(
                        sessionObjFactory + CONFIG_SESSIONID_SUFFIX, null);
                Object factory = null;
                // A failure to create any one factory aborts the whole servlet initialization.
                try {
                    factory = propReader.
                            getObjectProperty(sessionObjFactory, true);
                } catch (Exception e) {
                    Logging.error(Logging.AUTH,
                            "Exception thrown while creating Factory for: " +
                            sessionObjFactory);
                    Logging.errorPrintStackTrace(e);
                    throw new ServletException(
                            "Exception thrown while creating Factory for: " +
                            sessionObjFactory);
                }
                // A factory without a session id has been created but is only logged and left out
                // of the table, so it is never used; startup goes on.
                if ((sessionID == null) || (sessionID.length() <= 0)) {
                    Logging.error(Logging.AUTH,
                            "No sessionid for: " + sessionObjFactory);
                } else {
                    if (factory == null) {
                        Logging.error(Logging.AUTH,
                            "Couldn't create Factory for: " + sessionObjFactory);
                        throw new ServletException(
                            "error while creating Factory for: " + sessionObjFactory);
                    } else {
                        // If two factories share a session id, the later put replaces the earlier
                        // one.
                        _sessionObjTable.put(sessionID, factory);
                    }
                }
            }
        } else {
            // With no keys the table stays empty, and doGet then creates no session objects.
            Logging.error(Logging.AUTH, "No sessionObject defined");
        }

    }

    public void
    doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, java.io.IOException
    {
        HttpSession session = null;
        UserSession usersession = null;

        // Creates the session if it is absent; the later getSession(false) calls rely on it
        // existing.
        session = request.getSession(true);
        usersession = (UserSession)session.getAttribute("com.meltatra.xslui.ui.usersession");
        String clientIP = (String)request.getAttribute("validClientIP");

        // Both rejection paths only log and return, so the response stays empty.
        if( usersession == null )
        {
            Logging.error(Logging.AUTH, "No usersession");
            return;
        }
        else if ((clientIP != null) && (clientIP.equals("false")))
        {
            // Only the exact string "false" in the request attribute validClientIP rejects the
            // request; a missing attribute lets it through.
            Logging.error(Logging.AUTH, "Client IP Conflict");
            return;
        }
        else
        {
            // Fill up all sessionobj to the current sessionid
            Enumeration iterator = _sessionObjTable.keys();
            // Objects are created lazily: an id whose attribute is already in the session is
            // skipped. Each factory therefore runs once per session, unless it returned null, in
            // which case it is tried again on the next request.
            while (iterator.hasMoreElements()) {
                String sessionObjID = (String)iterator.nextElement();
                if (session.getAttribute(sessionObjID) == null) {
                    // This cast requires every factory stored in init to be a
                    // SessionObjectFactory.
                    SessionObjectFactory factory =
                        (SessionObjectFactory)_sessionObjTable.get(sessionObjID);
                    Object sessionObj = factory.newSessionObject(usersession, usersession.getDomain());
                    if (sessionObj != null) {
                        session.setAttribute(sessionObjID, sessionObj);
                    } else {
                        Logging.error(Logging.AUTH, "Can't create SessionObject: " +
                            sessionObjID + " for user " + usersession.getUserId());
                    }
                }
            }

            // Is it a logout request?
            String qString = request.getQueryString();
            boolean logoff = false;
            if ( qString != null )
            {
                // Any query string that contains the text "logout" anywhere, such as
                // "action=logout" or "nologout=1", counts as a logout.
                if ( qString.indexOf("logout") != -1 )
                {
                    logoff = true;
                }
            }

            if ( !logoff )
            {
                PrintWriter out = null;

                //encode any login URLs you might send back to client
                //so that session gets persisted even when the
                //client has cookies disabled.

                String loginURL = null;
                response.setContentType("text/plain");
                // encodeURL("/") yields "/" when cookies carry the session, or "/;jsessionid=ABC"
                // under URL rewriting; dropping the first character leaves either "" or
                // ";jsessionid=ABC".
                String pre = response.encodeURL("/");
                //remove the "/" in front of the string
                pre = pre.substring(1);
                //if URL rewriting didn't add the session id, append it explicitly
                if (pre == null || pre.equals("")){
                    // The session exists here because getSession(true) created it at the start.
                    pre =
                     ";jsessionid=" + request.getSession(false).getId();
                }
                String postappend = pre;

                // get URL for redirecting to next page
                loginURL = request.getScheme() + "://" + request.getServerName() + ":";
                Integer portNumber = new Integer( request.getServerPort() );
                loginURL = loginURL + portNumber.toString();

                loginURL = loginURL + deployedPath;
                loginURL = loginURL + "/search.xml";

                loginURL += postappend;

                //redirect target is passed in the Location header
                out = response.getWriter();
                // The URL goes out only in the Location header; the text/plain body is left empty.
                response.setHeader("Location", loginURL);
                out.close();
            } // end if(!logoff)
            else
            {
                // Invalidating discards the UserSession and every session object stored above; no
                // body is written.
                request.getSession(false).invalidate();
            }
        } // end else
    }
}
