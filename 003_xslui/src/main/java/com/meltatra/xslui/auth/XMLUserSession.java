package com.meltatra.xslui.auth;

import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.meltatra.xslui.xslutil.XPathTools;
import com.meltatra.xslui.xslutil.XSLProcessingException;

import java.util.HashMap;

import org.w3c.dom.Node;

/** implements UserSession interface for data stored in an usersdb.xml
 */
public class XMLUserSession implements UserSession {
    
    //INSTANCE VARIABLES
    private String _user = null;

    private String _domain = null;

    private String _lang = null;
    
    private String _dn = null;

    private HashMap _cachedParams;
    
    private Node _userNode;

    /** creates a new UserSession environment from <UserNode>
     */
    public XMLUserSession(Node userNode) throws XMLProcessingException {
        if(userNode==null)
            throw new XMLProcessingException("null userNode");
        _userNode = userNode;
        _cachedParams = new HashMap(10);
        try {
            _user = XPathTools.getValueByXPath(_userNode, "uid"); 
            _domain = XPathTools.getValueByXPath(_userNode, "domain"); 
            _lang = XPathTools.getValueByXPath(_userNode, "preferredLanguage"); 
        } catch (XSLProcessingException e) {
            Logging.error(Logging.DATABASE,  "init: couldn't get parameter: "+e.getMessage());
            throw new XMLProcessingException("couldn't get param: "+e.getMessage());
        }
        if(_lang==null || _lang.length()<=0) _lang = "en";          
    }

    /** returns name of the user associated with this environment
     */
    public String getUserId() {
        return _user;
    }

    /** returns domain name of the user associated with this environment
     */
    public String getDomain() {
        return _domain;
    }

    /** returns prefered language for the  user associated with this environment
     */
    public String getPreferredLanguage() {
        return _lang;
    }

    /** returns LDAP DN of the user associated with this environment
     */
    public String getDN() {
        return _dn;
    }

    /** returns attribute value of the user associated with this environment
     */
     
    public String getUserAttrib(String attrName) {
        if(attrName==null) return null;
        String val = (String) _cachedParams.get(attrName);
        if(val==null) {
            try {
                val = XPathTools.getValueByXPath(_userNode, attrName);
            } catch (XSLProcessingException e) {
                Logging.error(Logging.DATABASE, "getUserAttrib: no such attribute: "+attrName);
                return null;
            }
            if(val==null) {
                return null;
            }
            _cachedParams.put(attrName, val);
        }
        return val;
    }


}
