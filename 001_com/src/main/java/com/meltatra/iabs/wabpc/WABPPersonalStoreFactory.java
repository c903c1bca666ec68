/*
 * Builds one WABPPersonalStore per user session, pointed at a login URL made from a base URL set
 * through setURL. The base URL and config path are static, so all factory instances share them. If
 * setURL was never called, the URL starts with "null".
 */
package com.meltatra.iabs.wabpc;

import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.xslui.auth.UserSession;
import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.ui.SessionObjectFactory;

import java.io.File;

/**
 * Class <B>WABPPersonalStoreFactory</B> implements a <CODE>
 * SessionObjectFactory</CODE> that creates a <CODE>WABPPersonalStore</CODE>
 * for each user session.
 *
 * @see SessionObjectFactory
 */
public class WABPPersonalStoreFactory implements SessionObjectFactory{

    /**
     * The path goes into a static field, so the last init call applies to every instance; success
     * is always reported.
     */
    public boolean init(File configPath){
    	_configPath = configPath;
	return true;
    }

    public Object newSessionObject(UserSession uSession, String domain) {
		    
	    WABPPersonalStore pStore = null;
	    // The caller gets null both for a missing session and for a PStoreException below.
	    if (uSession == null) {
		    Logging.error(Logging.PSTORE, "newSessionObject:can't create: " + 
		    " Can't open Personal Store : PersonalStore: UserSession is null");
		return null;
	    }
	    try {
		    // login URL for this user, built from the configured base URL
		    String url = _url + "/wabp/login.wabp?password=PASSWORD_PLACEHOLDER&username=" + uSession.getUserId() + "@" + domain;
		    pStore = new WABPPersonalStore(url);
		    // The store gets the path last passed to init, or null if init never ran.
		    pStore.init(_configPath);
	    } catch (PStoreException pse) {
		    Logging.error(Logging.PSTORE, "newSessionObject:can't create: "  + pse.getMessage());
		    return null;
	    }
	    return pStore;
    }

    public String getDefaultPsRoot(UserSession uSession){
    	return null;		
    }

    public static void setURL(String url){
	_url = url;
    }

    private static String _url = null;
    private static File _configPath;
}
