/*
 * Checks the webapp's login flow over plain HTTP, using a server started once for the class and a
 * cookie-keeping client. Each test makes its own client, so cookies and sessions do not carry over
 * between tests. It covers the login form without a session, a wrong password and a good login. It
 * also covers a forced change of an expired password, both logout paths, and the redirect for an
 * unknown page.
 */
package com.sun.uwc.common.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.uwc.WebappTestServer;
import com.sun.uwc.WebappTestServer.Client;
import com.sun.uwc.WebappTestServer.Response;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Login, logout and the error page through web.xml's filters and servlets, against the
 * directory stand-in (the anonymous session: CalendarViewsTest).
 */
public class LoginTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // A single server serves every test of the class.
        WebappTestServer.start();
    }

    private static Client loggedIn() throws Exception {
        Client client = new Client();
        Response r = client.login("alice", "alice123");
        // A good login answers with a redirect whose location ends in /base/UWCMain.
        assertTrue(r.location, r.location.endsWith("/base/UWCMain"));
        return client;
    }

    /**
     * Without a valid session, the main page redirects with 302 to /auth.
     */
    private static void assertSentToLogin(Client client) throws Exception {
        Response r = client.get("/base/UWCMain");
        assertEquals(302, r.status);
        assertTrue(r.location, r.location.endsWith("/auth"));
    }

    @Test
    public void withoutSessionTheMainPageShowsTheLoginForm() throws Exception {
        Client client = new Client();
        assertSentToLogin(client);
        Response r = client.get("/auth");
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains("name=\"password\""));
        assertFalse(r.body, r.body.contains("Login failed"));
        // Merely showing the login form must not create a session.
        assertFalse(client.cookies.containsKey("JSESSIONID"));
    }

    @Test
    public void wrongPasswordShowsTheLoginFormWithTheError() throws Exception {
        Client client = new Client();
        Response r = client.post("/auth", "username", "alice", "password", "wrong",
            "fromlogin", "true");
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains("name=\"password\""));
        // The error text is what tells a failed post apart from the plain form.
        assertTrue(r.body, r.body.contains("Login failed"));
        // The failed login must leave the client with no access.
        assertSentToLogin(client);
    }

    @Test
    public void rightPasswordOpensTheMainPage() throws Exception {
        Client client = loggedIn();
        // A good login sets this cookie along with the session.
        assertTrue(client.cookies.containsKey("ssogrp1-uwc"));
        Response r = client.get("/base/UWCMain");
        // No redirect and no password field together show the main page was served, not the login
        // form.
        assertNotEquals(302, r.status);
        assertFalse(r.body, r.body.contains("name=\"password\""));
    }

    @Test
    public void expiredPasswordIsChangedAtLogin() throws Exception {
        Client client = new Client();
        // The expired password returns a form asking for a new password instead of a redirect.
        Response r = client.post("/auth", "username", "dave", "password", "dave123",
            "fromlogin", "true");
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains("name=\"newpassword\""));
        r = client.post("/auth", "username", "dave", "password", "dave123",
            "newpassword", "dave456", "confirmpassword", "dave457", "fromlogin", "true");
        // A confirmation that differs is rejected. The old password still gets past the next post,
        // so it stayed unchanged.
        assertTrue(r.body, r.body.contains("The new password and its confirmation differ."));
        r = client.post("/auth", "username", "dave", "password", "dave123",
            "newpassword", "dave456", "confirmpassword", "dave456", "fromlogin", "true");
        assertTrue(r.location, r.location.endsWith("/base/UWCMain"));

        // Fresh clients, with no cookies, show that the new password works and the old one now
        // fails.
        assertTrue(new Client().login("dave", "dave456").location.endsWith("/base/UWCMain"));
        r = new Client().post("/auth", "username", "dave", "password", "dave123",
            "fromlogin", "true");
        assertTrue(r.body, r.body.contains("Login failed"));
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        Client client = loggedIn();
        // The op=logout parameter answers with a redirect, while the Logout page answers 200 with
        // a message; both must end the session.
        Response r = client.get("/base/UWCMain?op=logout");
        assertEquals(302, r.status);
        assertSentToLogin(client);

        client = loggedIn();
        r = client.get("/base/Logout");
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains("logged out"));
        assertSentToLogin(client);
    }

    @Test
    public void unknownPageShowsTheErrorPage() throws Exception {
        Client client = loggedIn();
        Response r = client.get("/base/NoSuchPage");
        // An unknown handler name leads to a redirect to the error page rather than a 404.
        assertEquals(302, r.status);
        r = client.get(r.location);
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains("The requested page does not exist."));
    }
}
