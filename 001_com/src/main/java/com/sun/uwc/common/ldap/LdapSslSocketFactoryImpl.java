package com.sun.uwc.common.ldap;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSocketFactory;

/**
 * Opens the SSL connections to the directory when ldapauth.enablessl is true, with the JVM's
 * default SSL settings (trust store and protocols).
 */
public class LdapSslSocketFactoryImpl implements LDAPSocketFactory {

    public Socket makeSocket(String host, int port) throws LDAPException {
        try {
            return SSLSocketFactory.getDefault().createSocket(host, port);
        } catch (IOException e) {
            throw new LDAPException("SSL connection to " + host + ":" + port + " failed: "
                + e.getMessage(), LDAPException.CONNECT_ERROR);
        }
    }
}
