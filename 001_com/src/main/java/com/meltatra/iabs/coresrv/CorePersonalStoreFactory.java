package com.meltatra.iabs.coresrv;

import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.xslui.auth.ABUserSession;
import com.meltatra.xslui.auth.UserSession;
import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.ui.SessionObjectFactory;

import java.io.File;
import java.util.Hashtable;

/**
 * The factory of CorePersonalStore objects
 */

public class CorePersonalStoreFactory implements SessionObjectFactory {

    private File _configPath = null;
    private File _domainconfigPath = null;
    private Hashtable _perDomainDBTable;
    /**
     * Table key of the handler built at init. It is also the fallback for unknown domains.
     */
    private static final transient String DEFAULT_DOMAIN = "default";
    private static final transient String ROOT_DOMAIN_PATH = "domain";

    /**
     * init interface implementation - init method
     *
     * @param configPath      contains iABS configuration
     */
    public boolean init(File configPath) {
        try {
            _perDomainDBTable = new Hashtable();
            _configPath = configPath;
	    // Example: "/x/config/." and "/x/config" both give "/x/domain". A path ending in "." needs
	    // one more parent step.
	    if (configPath.getName().equals(".")) {
                _domainconfigPath = (configPath.getParentFile()).getParentFile();
	    }
	    else {
                _domainconfigPath = configPath.getParentFile();
	    }
	    _domainconfigPath = new File(_domainconfigPath, ROOT_DOMAIN_PATH);
            // Check if DBHandler can be created
            DBHandler dbHandle = new DBHandler(_domainconfigPath);
	    if (dbHandle != null) {
                _perDomainDBTable.put(DEFAULT_DOMAIN, dbHandle);
	    }
            return true;
        } catch (PStoreException pse) {
            Logging.error(Logging.XSLT,   
                "init:can't create DBHandler"+ pse.getMessage());
            return false;
	} catch (Exception e) {
            Logging.error(Logging.XSLT, "Error:init - "+e.getMessage());
	    return false;
	}
    }

    /**
     * SessionObjectFactory interface implementation - new SessionObject method
     *
     * @param user  a user object (containing local info)
     *
     * @return a CorePersonalStore handle
     */
    public Object newSessionObject(UserSession user, String perDomainConfigPath) {
        try {
            CorePersonalStore pstore;

            pstore = new CorePersonalStore(user,getDBHandler(perDomainConfigPath));
    	    pstore.init(_configPath);
	    
            return pstore;
        } catch (PStoreException pse) {
	    Logging.error(Logging.PSTORE,   
                "newSessionObject:can't create: "+pse.getMessage());
            return null;
        }
    }

    /**
     * method getDBHandler
     *
     *
     * @return a DBHandler
     */
    public DBHandler getDBHandler() 
    {
        return getDBHandler(DEFAULT_DOMAIN);
    }

    // Overloaded to support per domain based database configuration.
    public DBHandler getDBHandler(String perDomainConfigPath) 
    {
	if (perDomainConfigPath == null) {
            return (DBHandler) _perDomainDBTable.get(DEFAULT_DOMAIN);
	}
        else if (_perDomainDBTable.containsKey(perDomainConfigPath)) {
            return (DBHandler) _perDomainDBTable.get(perDomainConfigPath);
	}
        else {
	    File perDomainDBHandlerPath = new File(_domainconfigPath, perDomainConfigPath);
	    try {
	        DBHandler perDomainDBHandler = new DBHandler(perDomainDBHandlerPath);
	        if (perDomainDBHandler == null) return null;
	        _perDomainDBTable.put(perDomainConfigPath, perDomainDBHandler);
                Logging.trace(Logging.PSTORE, "Obtained DBHandler for " +
                                perDomainDBHandlerPath.getName());
                return perDomainDBHandler;
	    }
	    catch (PStoreException pse) {
                Logging.trace(Logging.PSTORE, "Warning:getDBHandler - "+
                        pse.getMessage());
		Logging.trace(Logging.PSTORE, "returning DBHandler for default");
	        return (DBHandler) _perDomainDBTable.get(DEFAULT_DOMAIN);
	    }
        }
    }

    // This method is used to expose the default PSROOT at session for a UI.
    // Client will call this method by passing userSession object.
    public String getDefaultPsRoot(UserSession user) {
	Logging.trace(Logging.PSTORE, "Inside CorePersonalStoreFactory.getDefaultPsRoot() method"); 
	// Get DBHandler for configuration domain(if any)
	DBHandler currDBHandler = getDBHandler(((ABUserSession)user).getUserAttrib("domainname"));
	if (currDBHandler == null) {
            Logging.error(Logging.PSTORE, "DBHandler could not be found, hence default psRoot cannot be obtained ");
            return null;
	}
        try {
	    Logging.trace(Logging.PSTORE, "Got DBHandler. Trying to get default psRoot from DBHandler"); 
	    // Get the defaultPsRoot from the configuration domain(if any).
	    return currDBHandler.getDefaultPsRoot(user);
        } catch (PStoreException pse) {
	    Logging.error(Logging.PSTORE,   
                "newSessionObject:can't create: "+pse.getMessage());
            return null;
        }
    }
}
