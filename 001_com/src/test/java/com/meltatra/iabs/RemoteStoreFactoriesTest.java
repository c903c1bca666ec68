package com.meltatra.iabs;

import static org.junit.Assert.assertEquals;

import com.meltatra.iabs.iabsapi.Book;
import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.iabs.iabsutil.XMLConstants;
import com.meltatra.iabs.soapc.SOAPPersonalStoreFactory;
import com.meltatra.iabs.wabpc.WABPPersonalStoreFactory;
import com.meltatra.xslui.auth.UserSession;
import com.sun.uwc.TestUser;
import com.sun.uwc.WebappTestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The session object factories of the remote stores, given the webapp's URL: the store they make
 * for a user session lists that user's books over WABP or SOAP. They log in with a fixed
 * password, which the users made here have.
 */
public class RemoteStoreFactoriesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        WebappTestServer.start();
    }

    private static UserSession user(final String uid, String password) throws Exception {
        new TestUser(uid, password);
        return new UserSession() {
            public String getUserId() { return uid; }
            public String getDomain() { return "example.com"; }
            public String getPreferredLanguage() { return "en"; }
            public String getDN() { return null; }
            public String getUserAttrib(String name) { return null; }
        };
    }

    private static void listsTheUsersBooks(Object store) throws Exception {
        Book[] books = ((PersonalStore) store).listBooks("abook");
        assertEquals(1, books.length);
        assertEquals("Personal Address Book", books[0].getDisplayName());
    }

    @Test
    public void wabpStore() throws Exception {
        WABPPersonalStoreFactory.setURL(WebappTestServer.URL);
        listsTheUsersBooks(new WABPPersonalStoreFactory().newSessionObject(
            user("wabpuser", "PASSWORD_PLACEHOLDER"), "example.com"));
    }

    @Test
    public void soapStore() throws Exception {
        SOAPPersonalStoreFactory.setURL(WebappTestServer.URL + "/soap/rpcrouter");
        // the factory's password is its profile id: the brand word of the profile book's name
        String password = XMLConstants.IPLANET_PBOOK_DISPLAYNAME.split(" ")[0].toLowerCase();
        listsTheUsersBooks(new SOAPPersonalStoreFactory().newSessionObject(
            user("soapuser", password), "example.com"));
    }
}
