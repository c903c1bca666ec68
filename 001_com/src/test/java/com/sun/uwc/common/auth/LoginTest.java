package com.sun.uwc.common.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.uwc.WebappTestServer;
import com.sun.uwc.WebappTestServer.Client;
import com.sun.uwc.WebappTestServer.Response;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Login, logout and the anonymous session through web.xml's filters and servlets, against the
 * directory stand-in.
 */
public class LoginTest {

    @BeforeClass
    public static void startServer() throws Exception {
        WebappTestServer.start();
    }

    @Test
    public void wrongPasswordShowsTheLoginPageWithTheError() throws Exception {
        Client client = new Client();
        Response r = client.post("/auth", "username", "alice", "password", "wrong",
            "fromlogin", "true");
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains("name=\"password\""));
        assertTrue(r.body, r.body.contains("Login failed"));
        assertFalse(client.cookies.containsKey("ssogrp1-uwc"));
    }

    @Test
    public void rightPasswordLandsOnTheMainPage() throws Exception {
        Client client = new Client();
        Response r = client.post("/auth", "username", "alice@example.com", "password",
            "alice123", "fromlogin", "true");
        assertEquals(302, r.status);
        assertTrue(r.location, r.location.endsWith("/base/UWCMain"));
        assertTrue(client.cookies.containsKey("ssogrp1-uwc"));
    }
}
