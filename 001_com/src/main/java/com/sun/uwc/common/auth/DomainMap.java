package com.sun.uwc.common.auth;

import java.util.prefs.Preferences;

/* <p>
* Interface to assist in obtaining back-end store related information
* associated with a domain name.
*/
public interface DomainMap {
    /**
     * initializes the Map
     */     
    public boolean init(Preferences prefs);
    
    /**
     * returns domain object
     */
    public Domain getDomainObject(String domainname);
}
