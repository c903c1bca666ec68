/*
 * Runs the identity-based login end to end against a copy of the webapp. The copy has identity
 * login switched on: settings are appended to the auth properties, and the base servlet class in
 * web.xml is swapped. The copy then runs in an embedded server. The test drives the login form as
 * a browser would, by scraping its inputs and posting them back. It checks that a failed login
 * sets no session cookie and that a good one redirects to the main page. Finally it destroys the
 * token held in the session, so the next request is sent back to the login page.
 */
package com.sun.uwc.common.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltatra.sso.SSOTokenManager;
import com.sun.uwc.WebappTestServer;
import com.sun.uwc.WebappTestServer.Client;
import com.sun.uwc.WebappTestServer.Response;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/**
 * The identity/SSO login (uwcauth.identity.enabled=true, UWCISServletBase on /base) against the
 * SSO stand-ins: a copy of the webapp with identity on, in a JVM of its own (pom.xml).
 */
public class IdentityLoginTest {

    /**
     * The base servlet reads its config under the webapp's own path (no configPath), hence the
     * copy: identity settings appended to uwcauth.properties (later keys win), UWCISServletBase
     * as the base servlet.
     */
    private static WebAppContext start() throws Exception {
        // Files.walk visits a directory before its contents and includes the root itself. The root
        // relativizes to the empty path, so the target directory is created before any file is
        // copied into it.
        Path from = Paths.get("001_com/src/main/webapp");
        Path to = Paths.get("target/identity-webapp");
        try (Stream<Path> files = Files.walk(from)) {
            for (Iterator i = files.iterator(); i.hasNext();) {
                Path f = (Path) i.next();
                // Resolving the string form rebuilds the relative path under the target directory.
                Path t = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(t);
                } else {
                    // REPLACE_EXISTING lets a later run overwrite the copy left in target by an
                    // earlier one; without it the copy throws FileAlreadyExistsException.
                    Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // The leading newline keeps the first new key off the shipped file's last line. Because
        // later keys win, these settings override any identity keys already present.
        Files.write(to.resolve("WEB-INF/config/uwcauth.properties"),
            ("\nuwcauth.identity.enabled=true\nuwcauth.identity.binddn=cn=Directory Manager\n"
            + "uwcauth.identity.bindcred=secret\n"
            + "uwcauth.identity.login.url=http://127.0.0.1:8080/auth\n").getBytes("UTF-8"),
            StandardOpenOption.APPEND);
        Path webXml = to.resolve("WEB-INF/web.xml");
        // The replacement matches the class name only as element text. If web.xml names the base
        // servlet another way, nothing changes and the webapp starts without identity login.
        Files.write(webXml, new String(Files.readAllBytes(webXml), "UTF-8").replace(
            ">com.sun.uwc.UWCServletBase<", ">com.sun.uwc.UWCISServletBase<").getBytes("UTF-8"));
        return WebappTestServer.start(to.toFile());
    }

    /** Posts the login form of page as a browser does, with the user name and password typed in. */
    private static Response logIn(Client client, Response page, String user, String password)
            throws Exception {
        List fields = new ArrayList();
        // Each match gives a field name and, when present, its value attribute.
        Matcher m = Pattern.compile("<input type=\"\\w+\" name=\"(\\w+)\"(?: value=\"([^\"]*)\")?")
            .matcher(page.body);
        while (m.find()) {
            fields.add(m.group(1));
            // Username and password take the typed values, and other fields keep their own value,
            // or null when they have none. The list alternates name and value, the shape
            // client.post takes.
            fields.add("username".equals(m.group(1)) ? user
                : "password".equals(m.group(1)) ? password : m.group(2));
        }
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\"").matcher(page.body);
        // The page body is the failure message, so a missing form shows what came back instead.
        assertTrue(page.body, action.find());
        return client.post(action.group(1), (String[]) fields.toArray(new String[fields.size()]));
    }

    @Test
    public void loginFormOpensTheMainPageUntilTheTokenIsDestroyed() throws Exception {
        WebAppContext webapp = start();
        Client client = new Client();
        // A wrong password returns the form with 200, and a failed login must not create a
        // session.
        Response r = logIn(client, client.get("/auth"), "alice", "wrong");
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains("name=\"password\""));
        assertFalse(client.cookies.containsKey("JSESSIONID"));

        // Posting the returned form carries along any hidden fields it holds.
        r = logIn(client, r, "alice", "alice123");
        assertEquals(302, r.status);
        assertTrue(r.location, r.location.endsWith("/base/UWCMain"));
        r = client.get("/base/UWCMain");
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains("<title>Mail</title>"));

        SessionHandler sessions = webapp.getSessionHandler();
        // The cookie value is mapped to the id the session handler keys sessions by, and then the
        // token id stored at login is read from that session.
        String tokenId = (String) sessions.getSession(sessions.getSessionIdManager().getId(
            (String) client.cookies.get("JSESSIONID"))).getAttribute("identitytokenid");
        SSOTokenManager manager = SSOTokenManager.getInstance();
        // The token is destroyed outside the webapp while the HTTP session still exists, so the
        // redirect proves the token is checked on each request.
        manager.destroyToken(manager.createSSOToken(tokenId));
        r = client.get("/base/UWCMain");
        assertEquals(302, r.status);
        assertTrue(r.location, r.location.endsWith("/auth"));
    }
}
