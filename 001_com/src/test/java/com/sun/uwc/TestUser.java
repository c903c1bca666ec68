package com.sun.uwc;

import com.sun.uwc.WebappTestServer.Client;
import com.sun.uwc.WebappTestServer.Response;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;

import java.util.Arrays;
import java.util.List;

/**
 * A user of its own in the directory stand-in for a test class (so the tests leave the seeded
 * users alone), logged in through /auth; its attributes are read back from the directory.
 */
public class TestUser {

    public final String uid;
    public final String dn;
    private final String _password;

    public TestUser(String uid) throws Exception {
        this(uid, uid + "123");
    }

    public TestUser(String uid, String password) throws Exception {
        WebappTestServer.start();
        _password = password;
        this.uid = uid;
        this.dn = "uid=" + uid + ",ou=People,o=example.com,o=usergroup";
        LDAPConnection c = connect();
        try {
            if (c.getEntry(dn) == null) {
                c.add("dn: " + dn, "objectClass: top", "objectClass: person",
                    "objectClass: organizationalPerson", "objectClass: inetOrgPerson",
                    "objectClass: inetUser", "objectClass: ipUser", "objectClass: inetMailUser",
                    "objectClass: inetLocalMailRecipient", "objectClass: icsCalendarUser",
                    "uid: " + uid, "cn: " + uid, "sn: " + uid, "userPassword: " + password,
                    "inetUserStatus: active", "preferredLanguage: en", "mail: " + uid + "@example.com",
                    "mailHost: 127.0.0.1", "mailUserStatus: active", "mailDeliveryOption: mailbox",
                    "icsStatus: active", "icsCalendar: " + uid, "psRoot: file:/" + uid + "@example.com.xml");
            }
        } finally {
            c.close();
        }
    }

    private static LDAPConnection connect() throws Exception {
        return new LDAPConnection("127.0.0.1", 1389, "cn=Directory Manager", "secret");
    }

    /** A new browser session logged in with the given password. */
    public Client login(String password) throws Exception {
        Client client = new Client();
        Response r = client.login(uid, password);
        for (int i = 0; i < 10 && r.location != null; i++) {
            r = client.get(r.location);
        }
        return client;
    }

    public Client login() throws Exception {
        return login(_password);
    }

    /** The values of an attribute of the user's entry (empty if it has none). */
    public List values(String attribute) throws Exception {
        LDAPConnection c = connect();
        try {
            Entry e = c.getEntry(dn);
            String[] v = e.getAttributeValues(attribute);
            return v == null ? Arrays.asList(new String[0]) : Arrays.asList(v);
        } finally {
            c.close();
        }
    }

    public String value(String attribute) throws Exception {
        List v = values(attribute);
        return v.isEmpty() ? null : (String) v.get(0);
    }
}
