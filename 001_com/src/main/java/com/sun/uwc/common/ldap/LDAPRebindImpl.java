package com.sun.uwc.common.ldap;

import netscape.ldap.LDAPRebind;
import netscape.ldap.LDAPRebindAuth;

/**
 * Hands the pool's bind DN and password to the LDAP library whenever it must authenticate again,
 * such as when following a referral.
 */
public class LDAPRebindImpl implements LDAPRebind {

 private String myDN;
 private String myPW;
  
 public LDAPRebindImpl(String aDN, String aPW) {
    myDN = aDN;
    myPW = aPW;
 }

 /**
     * getRebindAuthentication
     * A method that returns a <CODE>LDAPRebindAuth</CODE> object to
     * be used for authentication.
     * 
     * <P>
     * 
     * @param host The name of the host to which authentication is made.
     * @param port The port number to which authentication is made.
     *
     * @return Returns <CODE>LDAPRebindAuth</CODE>object used for
     *    authentication.
     */
   public LDAPRebindAuth getRebindAuthentication(String host,
                                                 int port) {
       // The same DN and password are returned for every host and port.
       return new LDAPRebindAuth(myDN, myPW);
   }
}
