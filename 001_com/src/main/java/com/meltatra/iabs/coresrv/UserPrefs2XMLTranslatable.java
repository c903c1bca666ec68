/*
 * Adapts a user session to DbTranslatable, exposing only the "userprefs" attribute.
 */
package com.meltatra.iabs.coresrv;

import com.meltatra.xslui.auth.UserSession;
import com.meltatra.xslui.dbtrans.DbTranslatable;

public class UserPrefs2XMLTranslatable 
  implements DbTranslatable {
  
  private UserSession _dbEntry;
  
  private String [] profileEntries = {
    "userprefs"
  };

  public UserPrefs2XMLTranslatable (UserSession dbEntry) {
    _dbEntry = dbEntry;
  }
  
  public String [] getDbTypes() {
    return profileEntries;
  }

  /**
   * Any type name is looked up. The single element is whatever getUserAttrib returns for it.
   */
  public String [] getDbValue(String profileType) {
    return new String [] {
      _dbEntry.getUserAttrib(profileType)
    };
  }
}
