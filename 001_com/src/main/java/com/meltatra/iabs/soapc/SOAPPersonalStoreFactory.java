/*
 * Creates one SOAPPersonalStore for each user session, pointing it at the server url set through
 * setURL and giving it the config path stored by init. The login is built from the session's user
 * id and the program name, and a fixed profile id is passed with it. A null session or a
 * PStoreException is logged and yields null instead of an exception.
 */
package com.meltatra.iabs.soapc;

import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.xslui.auth.UserSession;
import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.ui.SessionObjectFactory;

import java.io.File;

/*******************************************************************************
 * the class that gets called to create personal store objects
 ******************************************************************************/

public class SOAPPersonalStoreFactory implements SessionObjectFactory {

  public boolean init(File configPath) {
    _configPath = configPath;
    return true;
  }

  public Object newSessionObject(UserSession user, String programName) {

	Object      sessionObject = null;
	if (user == null) {
	  Logging.error(Logging.PSTORE,
		"newSessionObject:can't create:  Can't open Personal Store : PersonalStore: UserSession is null");
	  return sessionObject;
	}

	// For example, user id "u1" and program "app" give the login "u1@app".
	String login = user.getUserId() + "@" + programName;
	String profileId = "iplanet";

	try {
	  SOAPPersonalStore psObject ;

        // The login is passed in the constructor's user position and the fixed profile id in its
        // login position.
        psObject = new SOAPPersonalStore(_url,  login,   profileId);
		psObject.init(_configPath);
		sessionObject = psObject;


	} catch (PStoreException e) {
	  Logging.error(Logging.PSTORE, 
	  	"newSessionObject:can't create: " + e.getMessage());
    }
    return sessionObject;
  }

  public String getDefaultPsRoot(UserSession session) {
        // Always returns null; no default root is computed.
        String psRoot = null;

        return psRoot;
  }

  /**
   * Static, so calling init on any factory instance sets the path for every store created
   * afterwards.
   */
  private static File _configPath = null;
  // Set statically through setURL; every SOAPPersonalStore created by
  // this factory connects to this server url.

  private static String _url = null;
  public static void setURL(String url) {_url = url;}

}
