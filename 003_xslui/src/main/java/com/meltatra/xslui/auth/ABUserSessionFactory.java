package com.meltatra.xslui.auth;

import javax.servlet.http.HttpSession;

/**
 * Creates the UserSession of a user that the portal has already authenticated: the user
 * attributes (uid, domainname, userdn, userlang...) are in the HTTP session.
 */
public class ABUserSessionFactory {

  public ABUserSessionFactory() {
  }

  /**
   * @return an ABUserSession on session, or null when session holds no authenticated user
   */
  public UserSession newUserSession(HttpSession session) {
    if (session == null || session.getAttribute(ABUserSession.UID) == null
        || session.getAttribute("domainname") == null) {
      return null;
    }
    return new ABUserSession(session);
  }
}
