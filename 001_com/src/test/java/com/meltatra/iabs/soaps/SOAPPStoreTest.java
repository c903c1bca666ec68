/*
 * Runs SOAPClientPStore against the SOAP router of the test webapp, which is started once for the
 * class, logging in as test users with their passwords. roundTrip drives one session through ping,
 * count, listing, add, get, modify, search, LDIF import and export, delete and disconnect, and
 * each later step uses ids returned by earlier ones. A second test compares the entry count after
 * an add with the count a fresh session reads. A third shows that a wrong password still answers
 * ping but fails on store calls.
 */
package com.meltatra.iabs.soaps;

import static com.meltatra.iabs.coresrv.CorePersonalStoreTest.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meltatra.iabs.iabsapi.Book;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.soapc.SOAPClientPStore;
import com.meltatra.xslui.xslutil.XPathTools;
import com.sun.uwc.WebappTestServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The SOAP client (SOAPClientPStore) against the service urn:PersonalStore of the webapp
 * (Apache SOAP's router behind the standalone login), for alice's address book.
 */
public class SOAPPStoreTest {

    /**
     * Every client in these tests posts to this rpcrouter path under the server's URL.
     */
    static final String ROUTER = WebappTestServer.URL + "/soap/rpcrouter";

    @BeforeClass
    public static void startServer() throws Exception {
        WebappTestServer.start();
    }

    @Test
    public void roundTrip() throws Exception {
        SOAPClientPStore ps = new SOAPClientPStore(ROUTER, "alice@example.com", "alice123");
        // ping echoes its argument, and it works before any store call is made.
        assertEquals("hello", ps.ping("hello"));
        // after another call, as well as first
        assertTrue(ps.getEntriesCount() > 0);
        Book[] books = ps.listBooks("abook");
        String book = null;
        // Picks the book by display name; if several match, the last one wins.
        for (int i = 0; i < books.length; i++) {
            if (books[i].getDisplayName().equals("Personal Address Book")) {
                book = books[i].getEntryID();
            }
        }
        String eve = ps.addEntry(new String[] { book }, xml("<abperson><entry><displayname>Eve Soap"
            + "</displayname></entry><email>eve@example.com</email></abperson>"));
        assertEquals("Eve Soap", ps.getEntry(book, eve).getDisplayName());
        ps.modifyEntry(book, eve, xml("<abperson><email>eve@example.org</email></abperson>"));
        // search returns its result element directly, and the email set by modifyEntry is found
        // there.
        Element found = ps.search(book, "entry/displayname=Eve*", null, null, null);
        assertEquals("eve@example.org", XPathTools.getValueByXPath(found, "abperson/email"));

        Element result = xml("<result/>");
        // importEntry reports in the result element's nbimported attribute; the single LDIF record
        // gives 1.
        ps.importEntry(book, "ldif", new ByteArrayInputStream(("dn: cn=Fay Soap,o=example\n"
            + "objectclass: inetOrgPerson\ncn: Fay Soap\nmail: fay@example.com\n\n")
            .getBytes("UTF-8")), result);
        assertEquals("1", result.getAttribute("nbimported"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The filter *Soap matches both Eve and Fay, so the export holds Eve's changed mail and
        // Fay's cn.
        ps.exportEntry(book, "entry/displayname=*Soap", "ldif", null, out);
        String ldif = out.toString("UTF-8");
        assertTrue(ldif, ldif.contains("mail: eve@example.org") && ldif.contains("cn: Fay Soap"));

        ps.deleteEntry(book, eve);
        try {
            // getEntry on the deleted id must throw; the test pins its reason code to 4.
            ps.getEntry(book, eve);
            fail();
        } catch (PStoreException e) {
            assertEquals(4, e.getReason());
        }
        ps.disconnect();
    }

    @Test
    public void entriesCountAfterAnAddIsTheStoresCount() throws Exception {
        // Each user gets a separate client, and so a separate login.
        String[][] users = {{"alice@example.com", "alice123"}, {"bob@example.com", "bob123"}};
        for (int i = 0; i < users.length; i++) {
            SOAPClientPStore ps = new SOAPClientPStore(ROUTER, users[i][0], users[i][1]);
            // the count is not read before the add
            ps.addEntry(new String[] { ps.listBooks("abook")[0].getEntryID() },
                xml("<abperson><entry><displayname>Gus Soap</displayname></entry></abperson>"));
            // The count is read only after the add and must be above 1; it must also equal the
            // count a brand-new session reads, so a count taken after an add matches the store.
            int count = ps.getEntriesCount();
            assertTrue(users[i][0] + ": " + count, count > 1);
            assertEquals(new SOAPClientPStore(ROUTER, users[i][0], users[i][1]).getEntriesCount(), count);
        }
    }

    @Test
    public void wrongPasswordGivesNoStore() throws Exception {
        // Building the client with a wrong password does not fail, and ping still answers; the
        // failed login shows up only on listBooks, as a PStoreException whose message contains
        // login failed.
        SOAPClientPStore ps = new SOAPClientPStore(ROUTER, "alice@example.com", "wrong");
        assertEquals("hello", ps.ping("hello"));
        try {
            ps.listBooks("abook");
            fail();
        } catch (PStoreException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("login failed"));
        }
    }
}
