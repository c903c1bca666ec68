package com.meltatra.xslui.ui;

import com.meltatra.xslui.auth.UserSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * class for user session XML handlers
 *
 */

public class UserSessionHandler extends ElementHandler {

    /**
     * does the expansion required by the element
     *
     * @param request incoming http request
     * @param child Element to be handled
     * @param root root Element of the document
     *
     */
    public void expand(HttpServletRequest request,
                       Element child, Element root) {

        HttpSession session;
        UserSession usession = null;
        NamedNodeMap attrs = null;
        String str, value, uid;
        Node att;

        session = request.getSession(false);

        if (child == null) {
            _logHandler.error("UserSessionHandler.expand: null XML Element");
            return;
        }

        if (child.getOwnerDocument() == null) {
            _logHandler.error("UserSessionHandler.expand: null XML Doc");
            return;
        }

        if (session == null) {
            _logHandler.error("UserSessionHandler.expand: null session");
            return;
        }

        usession = (UserSession)session.getAttribute("com.meltatra.xslui.ui.usersession");
        if (usession == null) {
            _logHandler.error("UserSessionHandler.expand: null UserSession");
            return;
        }

        // Replace the attribute strings that are in single quotes
        // with the value of those strings
        // otherwise consider the string as a profile attribute,
        // and use the corresponding value for expansion

        // get the attributes of the elements one by one
        if (child.hasAttributes()) {
            attrs = child.getAttributes();
            if ((attrs != null) && (attrs.getLength() > 0)) {
            	int i;
            	
                for (i = 0; i < attrs.getLength(); i++) {
                    att = attrs.item(i);
                    value = att.getNodeValue();
                    if ((value != null) && (value.length() > 0)) {
                        try {
                            if (value.startsWith("'")
                                && value.endsWith("'"))
                                child.setAttribute(att.getNodeName(),
                                   value.substring(1,value.length()-1));
                            else {
                                str = usession.getUserAttrib(value);

                                if (str != null) {
                                    child.setAttribute(att.getNodeName(), str);
                                } else {
                                    child.setAttribute(att.getNodeName(), "");
                                }
                               
                            }
                            
                        } catch (DOMException domExcp) {
                            _logHandler.error(
              "UserSessionHandler.expand : Error while expanding attribute " + att.getNodeName() +  ": " + domExcp.getMessage());
                        }
                    }
                }
            }
        }

        uid = usession.getUserId();
        
        if ((uid != null) && (uid.length() > 0))
            child.setAttribute("uid", uid);
       
        // We get the display name from the session

		str = (String)session.getAttribute("username");
		if ((str != null) && (str.length() > 0)){
			child.setAttribute("displayname", str);
        }

        str = usession.getDomain();
        if ((str != null) && (str.length() > 0))
            child.setAttribute("domain", str);

        str = usession.getDN();
        if ((str != null) && (str.length() > 0))
            child.setAttribute("dn", str);
        
        boolean integratedMode = false;
       
    	str = (String) session.getAttribute("integration");
        if (str != null && (str.equals("true"))) {
        	integratedMode = true;
        	// in integrated mode add integration = true
        	child.setAttribute("integration", "true");
        }

    	if((integratedMode) == false){
            // we are not in integrated mode
            return;
        }
    	
    	// in integrated mode add additional info        
        str = (String) session.getAttribute("mail.service.enabled");
        if (str != null && (str.equals("true")))
        	child.setAttribute("mailenabled", "true");
        else
            child.setAttribute("mailenabled", "false");

        str = (String) session.getAttribute("calendar.service.enabled");
        if (str != null && (str.equals("true")))
            child.setAttribute("calendarenabled", "true");
        else
            child.setAttribute("calendarenabled", "false");
        
        str = XSLUIEngineServlet.getMailURL();
        if (str != null)
            child.setAttribute("mailurl", str);
        
        return;
    }
}
