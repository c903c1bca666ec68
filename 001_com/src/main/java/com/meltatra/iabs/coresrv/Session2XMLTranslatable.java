/*
 * Adapts a user session to DbTranslatable. It exposes the "uiprefs" and "psprefs" attributes, each
 * as a one-element array.
 */
package com.meltatra.iabs.coresrv;

import com.meltatra.xslui.auth.UserSession;
import com.meltatra.xslui.dbtrans.DbTranslatable;

public class Session2XMLTranslatable implements DbTranslatable {
    private UserSession _dbEntry;

    private String [] profileEntries = {
        "uiprefs", 
	"psprefs"
    };

    public Session2XMLTranslatable (UserSession dbEntry) {
	_dbEntry = dbEntry;
    }

    public String [] getDbTypes() {
	return profileEntries;
    }

    /**
     * Any type name is looked up, not only the listed ones. The array holds whatever getUserAttrib
     * returns.
     */
    public String [] getDbValue(String profileType) {
	return new String [] { 
	    _dbEntry.getUserAttrib(profileType)
	};
    }
}
