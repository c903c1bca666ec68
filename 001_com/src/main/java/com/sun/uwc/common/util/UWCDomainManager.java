package com.sun.uwc.common.util;

import com.meltatra.am.sdk.AMOrganization;
import com.meltatra.am.sdk.AMStoreConnection;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.auth.Domain;
import com.sun.uwc.common.auth.LDAPDomainMap;

import java.security.Principal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The UWCDomainManager is used to provide domain management capabilities.
 * This class can be used to load domain properties related to the domain.
 * Depending on the auth configuration, the domain information is fetched
 * either from the LDAP domain map or from Identity Server.
 *
 * <P>
 * Provides methods to get a domain attribute and check if a domain exists.
 *
 */


public class UWCDomainManager {

    public static final String CONFIG_DEFAULTDOMAIN = "defaultdomain";
    public static final String CONFIG_IDENTITY_ENABLED = "uwcauth.identity.enabled";
    public static final String CONFIG_BINDDN = "uwcauth.identity.binddn" ;
    public static final String CONFIG_BINDCRED = "uwcauth.identity.bindcred";

    // Maintains an cache of organizaion(s).
    private HashMap domainmap = new HashMap();

    // boolean flag to note if IS is enabled or not.
    private  boolean  isISEnabled = false;

    // Logger object
    private static final Logger log =  UWCLogger.getLogger("uwc");

    // Default domain for the deployment.
    private String defaultdomain=null;

    private UWCPreferences uwcconfig, uwcauth;

    // Domain map object
    private LDAPDomainMap ldapDomainMap=null;
    private SSOTokenManager manager = null;
    private String amadmindn = null, amadmincred = null;
    private String CLASS_NAME ="UWCDomainManager";

    /**
     *  Initializes the Domain Manager using the UWCPreferences object. This
     *  method needs to be called before the other methods are called for
     *  the object to work correctly.
     *
     *  @param   uwcconfig  Contains the UWCPferences object that holds
     *                      the UWC config data.
     *  @param   uwcauth    Contains the UWCPferences object that holds
     *                      the Auth config data.
     *  @exception   UWCException   Exception thrown if there is a failure
     *                              during domain loading.
     */
    public void init(UWCPreferences uwcconfig, UWCPreferences uwcauth)
        throws UWCException {

        log.entering(CLASS_NAME,"init()");
            if ( null == uwcconfig) {
            throw new UWCException("Config Object is null");
        }

        if ( null == uwcauth) {
            throw new UWCException("Config Object is null");
        }

        this.uwcconfig=uwcconfig;
        this.uwcauth=uwcauth;

        // When the identity flag is absent this defaults to false, so the LDAP domain map path is
        // used unless Identity Server is explicitly enabled.
        this.isISEnabled=this.uwcauth.getBoolean(UWCDomainManager.CONFIG_IDENTITY_ENABLED,false);

        // The stored default domain falls back to "domain.example" when the auth config has no
        // value.
        this.defaultdomain=this.uwcauth.get(UWCDomainManager.CONFIG_DEFAULTDOMAIN, "domain.example");

        if ( !this.isISEnabled ) {
            log.finest("IS Enabled");
            this.ldapDomainMap = LDAPDomainMap.getInstance(this.uwcauth);
            if ( null == ldapDomainMap) {
                log.finest("Domain Map is NULL !!");
                log.exiting(CLASS_NAME,"init()");
                throw new UWCException("ldapdomainmap is  null");
            }
        }
        else {
            // In Identity Server mode both the bind DN and the credential are required, so a
            // missing one fails init instead of the first lookup.
            this.amadmindn = this.uwcauth.get(UWCDomainManager.CONFIG_BINDDN, null);
            this.amadmincred = this.uwcauth.get(UWCDomainManager.CONFIG_BINDCRED, null);
            if ( null == amadmindn || null == amadmincred ) {
                throw new UWCException("amadmin information is  null");
            }
            try {
                this.manager = SSOTokenManager.getInstance();
            }
            catch ( Exception ex) {
                log.severe("SSOException.."+ex.getMessage());
                throw new UWCException(ex.getMessage());
            }
        }

        log.exiting(CLASS_NAME,"init()");
    }

    /**
     *  Returns the value for the specified attribute for the domain. Depending
     *  on whether Identity Server is enabled, the method would check the
     *  value from either IS or LDAP server.
     *
     *  @param   domain    Contains the name of the domain.
     *  @param   attribute Contains the name of the attribute
     *  @exception   UWCException   Exception thrown if there is a failure
     *                              during fetching the attribute.
     *
     * @return  String   String that contains the value for the attribute.
     */

    public String getAttributeValue(String domain, String attribute)
        throws UWCException {

        log.entering(CLASS_NAME,"getAttributeValue()");
        String value=null;
        Object result = null;

        if ( !this.isISEnabled ) {
           Domain domObj = loadDomainFromLDAP(domain);
           if ( null == domObj ) {
               log.finest("DomaiObj is NULL !!");
               return null;
           }
           value=domObj.getAttribute(attribute);
           log.finest("Value for Attribute"+attribute+" is "+value);
        }
        else {
           AMOrganization orgObj;
           orgObj= loadDomainFromIS(domain);
           if ( null == orgObj) {
               return null;
           }
           // A failed attribute read returns null, the same as an unknown domain, so callers
           // cannot tell a missing value from an error.
           try {
               value=orgObj.getStringAttribute(attribute);
           }
           catch ( Exception ex) {
               log.warning("AMException.."+ex.getMessage());
               return null;
           }

        }
        log.exiting(CLASS_NAME,"getAttributeValue()");
        return  value;
    }

    /**
     *  Loads the domain information from DS .
     *
     *  @param   domain    Contains the name of the domain.
     *  @exception   UWCException   Exception thrown if there is a failure
     *                              during loading the domain.
     *
     * @return  boolean  boolean that contains the success or failure of the call.
     *
     */


    public boolean loadDomain(String domain)
        throws UWCException {

        // Only this entry point rejects a null domain; getAttributeValue passes the name through
        // unchecked.
        if ( null == domain ) {
            throw new UWCException("domain is null");
        }

        if ( !this.isISEnabled ) {
           if (  this.loadDomainFromLDAP(domain) == null ) {
                return false;
            }
        }
        else {
            if (  this.loadDomainFromIS(domain) == null ) {
                return false;
            }
        }
        return true;
    }

    private Domain loadDomainFromLDAP(String domain)
        throws UWCException {

       return(this.ldapDomainMap.getDomainObject(domain, true));
    }


    /** Loads the Organization Objects from IS. This calls
    *  checks if the domain is pertinent to the service.
    *
    *  @param   domain    Contains the name of the Organization
    *               Entry.
    *  @exception   UWCException   Exception thrown if there is a failure
    *                              during loading the domain.
    * @return  AMOrganization
    *
    */


   public AMOrganization loadDomainFromIS(String domain) throws
      UWCException {

	AMOrganization  org = null;
	SSOToken token = null;

        try {
            // Only successful lookups are cached, so an unknown domain is queried again on every
            // call. The key is the exact string, so "Example.com" and "example.com" are cached
            // separately even though matching below ignores case.
            if ( ( org = (AMOrganization)this.domainmap.get(domain)) == null  ) {
		// Each cache miss creates a fresh SSO token and store connection authenticated as the
		// admin bind DN.
		UWCDomainManagerPrincipal princ = (UWCDomainManagerPrincipal)this.getAdminPrincipal();
		token = this.manager.createSSOToken(princ, this.amadmincred);
		AMStoreConnection sc = new AMStoreConnection(token);
		String orgDN = sc.getOrganizationDN(domain, null);
               if ( null == orgDN) {
                   return null;
               }

               org = sc.getOrganization(orgDN);
               if ( null == org) {
                   return null;
               }
		Map attrmap = org.getAttributes();
		if ( attrmap == null ) {
			return null;
		}
		log.finest("MAP="+attrmap.toString());
		String domainAttr = null;
		String multiDomainAttr = null;
		// Attribute names are matched ignoring case to find the key's actual spelling in the map;
		// the scan stops once both are found.
		for ( Iterator i = attrmap.keySet().iterator(); i.hasNext(); ) {
			Object o= i.next();
			log.finest("KEY:"+o);

                       if ( domainAttr != null && multiDomainAttr != null) {
                            break;
                        }

			if (  domainAttr == null && ((String)o).equalsIgnoreCase("associateddomain") ){
				domainAttr =(String)o;
					continue;
			}

			if ( multiDomainAttr == null && ((String)o).equalsIgnoreCase("sunpreferreddomain")) {
					 multiDomainAttr =(String)o;
					 continue;
					}
			}

            // An organization that has neither domain attribute is never accepted.
            if ( domainAttr == null && multiDomainAttr == null ) {
                return null;
            }

			Set domainSet = null;
			Set multiDomainSet = null;
            if ( domainAttr != null ) {
			    domainSet = org.getAttribute(domainAttr);
			}

            if (  multiDomainAttr != null ) {
			   multiDomainSet = org.getAttribute(multiDomainAttr);
			}

            // The requested name must appear, ignoring case, among the associateddomain or
            // sunpreferreddomain values. For example, an org resolved for "example.com" that lists
            // only "other.example" returns null and is not cached.
            if ( !(this.srchDomain(domainSet,domain) || this.srchDomain(multiDomainSet,domain)) ){
				return null;
			}

               log.finest("org="+org.toString()+" domain="+domain+" orgDN"+orgDN);
               this.domainmap.put(domain,org);
               token = null;
                return org;
            }
            return org;
        }
        catch ( Exception ex) {
            // Every failure, including an unexpected attribute type, is logged and reported as
            // null, and nothing is cached.
            log.severe("Exception.."+ex.getMessage());
            dump_stack(ex);
            return null;
        }
        finally {
            // The token stays valid only while a cached organization still uses it.
            if ( token != null ) {
                try {
                    this.manager.destroyToken(token);
                }
                catch ( Exception e) {
                    log.warning("SSOException.."+e.getMessage());
                }
            }
        }
    }

	/**
	 * A null or empty set returns false; each value is cast to String before comparing.
	 */
	private boolean srchDomain(Set valueSet, String domain) {
		if ( valueSet != null ) {
			Object valueArray[] = valueSet.toArray();
			if ( valueArray != null && valueArray.length > 0 ) {
				for (int i=0; i < valueArray.length; i++ ) {
					if ( ((String)valueArray[i]).equalsIgnoreCase(domain)) {
							return true;
						}
					}
				}
			}
			return false;
		}

      private void dump_stack(Exception ex) {
            log.finest("*** Start Stack Trace ******");
            StackTraceElement[] elem = ex.getStackTrace();
            for (int i=0 ; i < elem.length; i++) {
               StackTraceElement e = elem[i];
               log.finest(e.getClassName()+"."+e.getMethodName()+"@"+e.getLineNumber());
             }
             log.finest("****** End Stack Trace ******");
       }

	public Principal getAdminPrincipal() {
		// A new principal is built on every call from amadmindn, which is only set when init ran
		// in Identity Server mode.
		Principal p = new UWCDomainManagerPrincipal(this.amadmindn);
		return (p);
	}

	/**
	 * Principal representing the admin bind DN.
	*/
	static class UWCDomainManagerPrincipal implements Principal {
		String name;
		UWCDomainManagerPrincipal(String s) {
			name = s;
		}
    
		// returns the name of the principal.
		public String getName() {
			return name;
		}
    
		/**
		* Returns the name of this principal as a String (its toString).
		*/
		public String toString() {
			return name;
		}
    
		/**
		* Compares this Principal object with any other object for equality.
		*
		* @param obj the object to compare with
		*/
		public boolean equals(Object obj) {
			if (obj == null)
			return false;
   
			// Equality compares the other object's toString with the name, so any object whose
			// string form equals the bind DN compares equal.
			return obj.toString().equals(name);
		}
    
		/**
		* Returns a hashcode for this <code>Principal</code>.
		*
		* @return A hashcode for this principal.
		*/
		public int hashCode() {
			// The name is non-null when created through init, which rejects a null bind DN.
			return name.hashCode();
		}
	}

}
