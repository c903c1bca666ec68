package com.meltatra.xslui.auth;

import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.ui.SessionObjectFactory;
import com.meltatra.xslui.ui.XSLUIEngineServlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;

/**
 * UserSession backed by the attributes stored in the HTTP session.
 */
public class ABUserSession implements UserSession {
  public static final String UID         = "uid";
  public static final String USERDN      = "userdn";
  public static final String USER_LANG   = "userlang";
  
  public static final String DEFAULTLANGUAGE = "en";
  public static final String PSROOT_ATTR_NAME="psRoot";

  private HttpSession      _session = null;
  private Domain           _domain  = null;
  private String           _password = null;
 
  // Hold onto the session object factory here. This
  // is basically a "handle" to the object
  private static SessionObjectFactory _sessionFactory = null;
  
  public ABUserSession(HttpSession session) {
    _session = session;
  }

  // UserSession interface methods
  public String getUserId() {
    return getUserAttrib(UID);
  }

  public String getUserDN() {
    return getUserAttrib(USERDN);
  }

  public String getDomain() {
    return((String)_session.getAttribute("domainname"));
  }

  public String getPreferredLanguage() {
    String lang = getUserAttrib(USER_LANG);
    if (lang == null)
      lang = DEFAULTLANGUAGE; 
    return lang;
  }

  public String getDN() {
   return((String)_session.getAttribute("domaindn"));
  }

  public String getUserAttrib(String attr) {
    if (attr == null)	
      return null;
    return((String)_session.getAttribute(attr));
  }

  public void setPassword(String passwd) {
    _password = passwd;
  }

  public String getPassword() {
    return(_password);
  }

  /**
   * Adds the default psRoot to the user entry and stores it in the session.
   * @param ldc connection used for the modify
   * @return true if the psRoot was set
   */
  public boolean setDefaultPsRoot(LDAPConnection ldc) {

    Logging.trace(Logging.AUTH, "Inside ABUserSession.setDefaultPsRoot() method");
    String defaultRoot = null;
    
    SessionObjectFactory	sessionObjFactory =  getSessionObjFactory();

    if (sessionObjFactory != null) {
        
      // get the default psroot
      Logging.trace(Logging.AUTH, "Got sessionObjFactory");
      defaultRoot = sessionObjFactory.getDefaultPsRoot(this);
      Logging.trace(Logging.AUTH, "ABUserSession.setPsRootValue(): " + "Default psRoot obtained " +defaultRoot);

    }
    
    if (defaultRoot != null) {
      // set the default psroot attribute in the user entry
      try {
        LDAPAttribute attr = new LDAPAttribute(PSROOT_ATTR_NAME, defaultRoot);
        LDAPModification psRootMod = new LDAPModification(LDAPModification.ADD, attr);
        Logging.trace(Logging.AUTH, "ABUserSession.setPsRootValue(): " + "ABout to do ldap modify DN = " + getUserDN());
        ldc.modify(getUserDN(), psRootMod);
        Logging.trace(Logging.AUTH, "ABUserSession.setPsRootValue(): " + "ldap modify successfully done");
        _session.setAttribute(PSROOT_ATTR_NAME, defaultRoot);
        
        return true;
      } catch (LDAPException ldapex) {
          Logging.error(Logging.AUTH, "ABUserSession.setPsRootValue(): " + "got exception");
          Logging.errorPrintStackTrace(ldapex);

        return false;
      }
    }

    return false;

  }
  
  private SessionObjectFactory	getSessionObjFactory() {

    if (null != _sessionFactory)
      return _sessionFactory;

    Hashtable sessionObjTbl = XSLUIEngineServlet.getSessionObjectTable();

    if (null != sessionObjTbl) {

      Enumeration		keyEnum = sessionObjTbl.keys();

      // Takes the last factory found in the session object table
      while (keyEnum.hasMoreElements()) {
         _sessionFactory = (SessionObjectFactory)sessionObjTbl.get((String)keyEnum.nextElement());
      }
    }

    return 	_sessionFactory;
  }

  /**
   * Creates a user session for the given HTTP session.
   * @param	session HTTP session
   */
  public static ABUserSession createUserSession(HttpSession session) {
    
    ABUserSessionFactory		factory = new ABUserSessionFactory();

    ABUserSession			abuSess = null;
    String				domainName = (String)session.getAttribute("domainname");

    if (null != factory) {
      abuSess = (ABUserSession)factory.newUserSession(session);
    }

    Logging.trace(Logging.PSTORE, "Got UserSession");
    return abuSess;
  }


}
