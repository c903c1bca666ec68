/*
 * Checks the standalone logins through the webapp's HTTP endpoints. authSDK logs in against the
 * directory and answers with a location into the address book, xslauth logs in against the users
 * file, and single sign-on cookies carry a session from the portal to the address book and back.
 * Most tests judge a login by whether list_books.wabp on the same client lists the personal
 * address book, and a refused login by errorcode 20 there.
 */
package com.meltatra.xslui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.uwc.WebappTestServer;
import com.sun.uwc.WebappTestServer.Client;
import com.sun.uwc.WebappTestServer.Response;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The standalone address book logins of web.xml (WEB-INF/config/xslauth.properties): the
 * directory login in front of AuthSDKServlet, the test logins against usersdb.xml, and the
 * messaging single sign-on between the address book and the portal, both ways.
 */
public class StandaloneLoginTest {

    @BeforeClass
    public static void startServer() throws Exception {
        WebappTestServer.start();
    }

    private static String books(Client client) throws Exception {
        return client.get("/wabp/list_books.wabp").body;
    }

    @Test
    public void authSDKAnswersWithTheAddressBookInTheSession() throws Exception {
        Client client = new Client();
        Response r = client.get("/authSDK?user=alice@example.com&password=alice123");
        assertEquals(200, r.status);
        // The location carries the session id in the URL, matching the JSESSIONID cookie the
        // client now holds.
        assertEquals(WebappTestServer.URL + "/abs/search.xml;jsessionid="
            + client.cookies.get("JSESSIONID"), r.location);
        // A fresh client with no cookies opens the page through that URL alone.
        String page = new Client().get(r.location).body;
        assertTrue(page, page.contains("<h1>Personal Address Book</h1>"));
        assertTrue(books(client), books(client).contains("Personal Address Book"));

        Client wrong = new Client();
        assertNull(wrong.get("/authSDK?user=alice&password=wrong").location);
        assertTrue(books(wrong), books(wrong).contains("errorcode=\"20\""));
    }

    @Test
    public void ipSecurityKeepsTheSessionForTheAddressItWasOpenedFrom() throws Exception {
        // start with the webapp directory returns the running server, whose filter is reached by
        // its name so that ip security can be switched on by reflection; the finally block
        // switches it off again.
        Object filter = WebappTestServer.start(new File("001_com/src/main/webapp")).getServletHandler()
            .getFilter("XSLLDAPAuthFilter").getFilter();
        Field ipSecurity = LDAPAuthFilter.class.getDeclaredField("_ipSecurity");
        ipSecurity.setAccessible(true);
        ipSecurity.set(filter, true);
        try {
            Client client = new Client();
            assertNotNull(client.get("/authSDK?user=alice&password=alice123").location);
            // With ip security on, a second authSDK request without credentials still gets a
            // location, since it comes from the address the session was opened from.
            assertNotNull(client.get("/authSDK").location);
        } finally {
            ipSecurity.set(filter, false);
        }
    }

    @Test
    public void testLoginsAgainstTheUsersFile() throws Exception {
        Client simple = new Client();
        // One form logs in with user and the full address; the other, below, uses login and the
        // short name.
        simple.get("/xslauth?user=ann@example.com&password=ann123");
        assertTrue(books(simple), books(simple).contains("Personal Address Book"));

        Client servlet = new Client();
        servlet.get("/xslauth?login=ann&password=PASSWORD_PLACEHOLDER");
        assertTrue(books(servlet), books(servlet).contains("Personal Address Book"));

        Client wrong = new Client();
        wrong.get("/xslauth?user=ann@example.com&password=wrong");
        assertTrue(books(wrong), books(wrong).contains("errorcode=\"20\""));
    }

    @Test
    public void portalSessionOpensTheAddressBook() throws Exception {
        Client portal = new Client();
        portal.login("alice", "alice123");
        Client other = new Client();
        // Only the portal's single sign-on cookie is copied, so the second client has no session
        // of its own.
        other.cookies.put("ssogrp1-uwc", portal.cookies.get("ssogrp1-uwc"));
        Response r = other.get("/authSDK");
        assertTrue(r.location, r.location.startsWith(WebappTestServer.URL + "/abs/search.xml"));
        // The verify call answers for the client address it is given: one address yields the fquid
        // line, and a different one yields an Error= line.
        assertTrue(other.get("/abVerifySSO?client=127.0.0.1").body.startsWith(
            "fquid=alice@example.com"));
        assertTrue(other.get("/abVerifySSO?client=10.0.0.1").body.startsWith("Error="));
    }

    @Test
    public void addressBookSessionOpensThePortal() throws Exception {
        Client addressBook = new Client();
        addressBook.get("/authSDK?user=alice&password=alice123");
        Client other = new Client();
        other.cookies.put("ssogrp1-iabs", addressBook.cookies.get("ssogrp1-iabs"));
        Response r = other.get("/auth");
        assertEquals(302, r.status);
        assertTrue(r.location, r.location.endsWith("/base/UWCMain"));
        // After the redirect, the portal page loads without sending the client away again.
        assertNotEquals(302, other.get("/base/UWCMain").status);

        Client stranger = new Client();
        stranger.cookies.put("ssogrp1-iabs", "no-such-session");
        // An unknown single sign-on cookie leaves /auth answering 200, with no redirect.
        assertEquals(200, stranger.get("/auth").status);
    }
}
