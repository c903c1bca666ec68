/*
 * Checks the HTTP entry points of the address book UI against the server started once for the
 * class: the frame page, the redirect to the portal login and back, the sign-in template for a
 * session with no user, 404 for an unknown page, and the error template. Requests go through
 * Client, which keeps cookies between requests and whose responses expose status, body and
 * Location.
 */
package com.meltatra.iabs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.uwc.WebappTestServer.Client;
import com.sun.uwc.WebappTestServer.Response;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The way into the address book UI from the portal: its frame page, the sign-in and the error
 * page.
 */
public class AddressBookPagesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        UI.start();
    }

    @Test
    public void framePageHoldsTheBannerAndTheAddressBookUI() throws Exception {
        UI ui = new UI("alice", "alice123");
        Response r = ui.client.get("/abclient/AddressBook");
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains("src=\"/base/ABBanner\""));
        // The frame page must embed both the banner and the search page by their source addresses.
        assertTrue(r.body, r.body.contains("src=\"http://localhost:8080/abs/search.xml\""));
    }

    @Test
    public void withoutSessionThePortalLoginReturnsToTheAddressBook() throws Exception {
        Client client = new Client();
        Response r = client.get("/abs/search.xml");
        // With no session, the page answers with a 302 to /auth; posting credentials with gotoUri
        // then redirects to that URI, and fetching it shows the books page.
        assertEquals(302, r.status);
        assertTrue(r.location, r.location.endsWith("/auth"));

        r = client.post("/auth", "username", "bob", "password", "bob123", "fromlogin", "true",
            "gotoUri", "/abs/books.xml");
        assertTrue(r.location, r.location.endsWith("/abs/books.xml"));
        r = client.get(r.location);
        assertTrue(r.body, r.body.contains("<h1>Address books</h1>"));
    }

    @Test
    public void sessionWithoutUserShowsTheLoginTemplate() throws Exception {
        Client client = new Client();
        Response r = client.get("/?calid=alice&anon=true");
        // Follows at most five redirects and stops early when a response has no Location; after
        // that, the session cookie JSESSIONID must be set.
        for (int i = 0; i < 5 && r.location != null; i++) {
            r = client.get(r.location);
        }
        assertTrue(client.cookies.containsKey("JSESSIONID"));
        r = client.get("/abs/search.xml");
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains("<h1>Please sign in</h1>"));
        // The sign-in page carries the requested path as a form value.
        assertTrue(r.body, r.body.contains("value=\"/abs/search.xml\""));
    }

    @Test
    public void unknownPageAnswersNotFound() throws Exception {
        UI ui = new UI("alice", "alice123");
        assertEquals(404, ui.client.get("/abs/nosuchpage.xml").status);
    }

    @Test
    public void failedActionShowsTheErrorTemplate() throws Exception {
        // deletebook is sent without an entryid, so the action fails and the error page names the
        // missing parameter.
        String page = new UI("alice", "alice123").page("books.xml", "myaction", "deletebook");
        assertTrue(page, page.contains("<h1>The address book could not do this.</h1>"));
        assertTrue(page, page.contains("Missing: entryid"));
    }
}
