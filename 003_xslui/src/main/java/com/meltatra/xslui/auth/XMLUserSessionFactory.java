/*
 * Parses usersdb.xml once in init and answers each newUserSession call by finding the user element
 * whose entryID equals "userId@domain", then wrapping it in an XMLUserSession. init must succeed
 * before any lookup, since lookups run against the parsed document. Failures are logged and
 * reported as false or null rather than thrown.
 */
package com.meltatra.xslui.auth;

import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.meltatra.xslui.xslutil.XPathTools;
import com.meltatra.xslui.xslutil.XSLProcessingException;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** create XMLUserSessions. reads usersdb.xml DB file
 */
public class XMLUserSessionFactory implements UserSessionFactory {

    // INSTANCE VARIABLES
    private Document _dbDoc;

    /** initializes the factory by reading the DB file from the configuration directory
     */
    public boolean init(File configDir) {
        
        try {
            XMLDOMBuilder builder = 
                new XMLDOMBuilder(Logging.getLogHandler());      
            // The file is read from the given configuration directory; a parse failure returns
            // false and leaves _dbDoc unset.
            _dbDoc = builder.parse(new File(configDir, "usersdb.xml"));
        }  catch (XMLProcessingException e) {
            Logging.error(Logging.DATABASE,"init: couldn't load usersdb.xml: "+e.getMessage()); 
            return false;
        }
        return true;    
    }

    /** creates new UserSession objects for given user name and domain name
     */
    public UserSession newUserSession(String userId, String domain) {
        String userName = userId+"@"+domain;

        Node userNode = null;
        // a quote would break out of the XPath string literal
        if(userName.indexOf('\'')!=-1) {
            Logging.error(Logging.DATABASE,  "newUser: invalid user name: "+userName);
            return null;
        }
        // Matches user elements directly under the document's root element; only the first match
        // is used.
        String xpath = "*/user[@entryID='" + userName + "']";
        Object access_point = null;        
        Logging.trace(Logging.DATABASE, "XMLUserSession: opening DB for user: "+userName);
        try{
	       
	   	userNode = XPathTools.getFirstNodeByXPath(_dbDoc, xpath);
            access_point = null;
	}
	catch(XSLProcessingException e) {
               Logging.error(Logging.DATABASE,  "newUser: couldn't get parameter: "+e.getMessage());
               return null;
        }

	UserSession us = null;
	try {
	    // A null node from the lookup makes the XMLUserSession constructor throw, so an unknown
	    // user ends in the catch below and returns null.
	    us = new XMLUserSession(userNode);
        } catch (XMLProcessingException ex) {
            Logging.error(Logging.DATABASE,  "newUser: couldn't get create UserSession: "+ex.getMessage());
	    return null;
	}
        return us;
    }            

    public UserSession newUserSession(String userId, String pwd, String domain) {
	// The password is ignored here; checking it is left to the caller, as SimpleAuthFilter does
	// against the "password" user attribute.
	return newUserSession(userId,domain);
    }
}
