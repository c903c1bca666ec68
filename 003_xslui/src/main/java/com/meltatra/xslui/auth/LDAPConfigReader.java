package com.meltatra.xslui.auth;

import com.meltatra.xslui.tools.PropertyReader;

import netscape.ldap.LDAPException;
import netscape.ldap.util.ConnectionPool;

/**
 * The LDAPConfigReader class essentially provides a convenience
 * for creating connection pools to the specified LDAP server.
 */
public class LDAPConfigReader {
  public static final String LDAPHOST		=	"ldaphost";
  public static final String LDAPPORT		=	"ldapport";
  public static final String LDAPBINDDN	=	"ldapbinddn";
  public static final String LDAPBINDCRED	=	"ldapbindcred";
  public static final String LDAPPOOLMIN	=	"ldappoolmin";
  public static final String LDAPPOOLMAX	=	"ldappoolmax";

  /**
   * Creates a connection pool to the LDAP server configured
   * under the given property prefix.
   * @param	reader
   * @param	prefix
   */
  public static ConnectionPool getConnnectionPool(PropertyReader reader,
              String prefix) throws LDAPException {
    
    String      host = reader.getStringProperty(prefix+LDAPHOST, "localhost");
    int         port = reader.getIntProperty(prefix+LDAPPORT, 389);
    int         min = reader.getIntProperty(prefix+LDAPPOOLMIN, 1);
    int         max = reader.getIntProperty(prefix+LDAPPOOLMAX, 4);
    String      binddn = reader.getStringProperty(prefix+LDAPBINDDN, "anonymous");
    String      bindcred = reader.getStringProperty(prefix+LDAPBINDCRED, "");
    

    
    if(binddn != null && binddn.length() != 0 && !binddn.equals("anonymous"))
      return new ConnectionPool(min, max, host, port, binddn, bindcred);
    else
      return new ConnectionPool(min, max, host, port);

  }

}
