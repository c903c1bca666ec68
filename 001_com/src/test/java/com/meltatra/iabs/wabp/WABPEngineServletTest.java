/*
 * Sends WABP commands over HTTP to the webapp with its filter chain in front. Some tests use raw
 * Client requests and read the errorcode and other attributes of the XML reply; the others use
 * WABPClientPStore, which logs in from a URL and turns each store call into a command. Replies are
 * parsed by CorePersonalStoreTest.xml into their root element and read with XPathTools. Tests that
 * make abook books delete them at the end. One test changes two static settings and a directory
 * group membership, and puts all three back in a finally block.
 */
package com.meltatra.iabs.wabp;

import static com.meltatra.iabs.coresrv.CorePersonalStoreTest.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meltatra.iabs.iabsapi.Book;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.iabsutil.XMLConstants;
import com.meltatra.iabs.ldapplug.iLdapDb;
import com.meltatra.iabs.wabpc.WABPClientPStore;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XPathTools;
import com.sun.uwc.WebappTestServer;
import com.sun.uwc.WebappTestServer.Client;
import com.sun.uwc.WebappTestServer.Response;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The WABP commands over HTTP against the webapp as web.xml joins it (the portal login in front
 * of /wabp/*), for alice, whose address book is in the directory stand-in; most through the WABP
 * client (WABPClientPStore).
 */
public class WABPEngineServletTest {

    @BeforeClass
    public static void startServer() throws Exception {
        WebappTestServer.start();
    }

    static WABPClientPStore login() throws Exception {
        // Each call builds a new client store that logs in anew, so a test can open a second
        // session to see what a store finds when it opens.
        return new WABPClientPStore(WebappTestServer.URL
            + "/wabp/login.wabp?username=alice@example.com&password=alice123");
    }

    static Element reply(Response r) throws Exception {
        return xml(r.body);
    }

    private static String newBook(WABPClientPStore ps, String name) throws Exception {
        return ps.addBook(xml("<book booktype=\"abook\"><entry><displayname>" + name
            + "</displayname></entry></book>"));
    }

    private static String newPerson(WABPClientPStore ps, String book, String name)
        throws Exception {
        return ps.addEntry(new String[] { book }, xml("<abperson><entry><displayname>" + name
            + "</displayname></entry><email>" + name + "@example.com</email></abperson>"));
    }

    @Test
    public void versionAndTimeNeedNoSessionTheOtherCommandsDo() throws Exception {
        Client client = new Client();
        // Version and server time answer with errorcode 0 on a client that never logged in.
        Element version = reply(client.get("/wabp/get_version.wabp"));
        assertEquals("0", version.getAttribute("errorcode"));
        assertEquals("1.0", version.getAttribute("version"));
        Element time = reply(client.get("/wabp/get_servertime.wabp"));
        // The server time is fourteen digits followed by Z.
        assertTrue(time.getAttribute("servertime"), time.getAttribute("servertime").matches("\\d{14}Z"));
        // A command that needs a session gets 23 without one, and a wrong password gets the same
        // code.
        assertEquals("23", reply(client.get("/wabp/list_books.wabp")).getAttribute("errorcode"));
        Element wrong = reply(client.get("/wabp/login.wabp?username=alice&password=wrong"));
        assertEquals("23", wrong.getAttribute("errorcode"));
    }

    @Test
    public void loginCommandsOfTheSessionAndLogout() throws Exception {
        Client client = new Client();
        // The short user name logs in as well as the full address that the store client uses.
        Element login = reply(client.get("/wabp/login.wabp?username=alice&password=alice123"));
        assertEquals("0", login.getAttribute("errorcode"));
        // The reply hands back the session id in URL form.
        assertTrue(login.getAttribute("sessionstring").startsWith(";jsessionid="));
        // An unknown command still gets an XML reply, with its own error code.
        assertEquals("290", reply(client.get("/wabp/no_such_command.wabp")).getAttribute("errorcode"));
        Element prefs = reply(client.get("/wabp/get_userprefs.wabp"));
        assertEquals("0", prefs.getAttribute("errorcode"));
        Element purge = reply(client.get("/wabp/purge_entries.wabp?booktype=abook"));
        assertEquals("0", purge.getAttribute("errorcode"));
        // Purging this user's abook entries succeeds and reports a count of 0 here.
        assertEquals("0", purge.getAttribute("PurgeCount"));
        Element books = reply(client.get("/wabp/list_books.wabp?fmt-out=text/xml"));
        assertEquals("abook", XPathTools.getValueByXPath(books, "booklist/book/@booktype"));
        // %3D is the URL encoding of =, so the filter matches any display name in the first book
        // listed.
        Element found = reply(client.get("/wabp/search_entry.wabp?filter=entry/displayname%3D*&bookid="
            + XPathTools.getValueByXPath(books, "booklist/book/entry/@entryID")));
        String purged = XPathTools.getValueByXPath(found, "searchresult/@lastPurgeDate");
        // After the purge above, the search result carries a lastPurgeDate in the same
        // fourteen-digit form.
        assertTrue(purged, purged.matches("\\d{14}Z"));
        Response js = client.get("/wabp/get_defaultbook.wabp?booktype=abook&fmt-out=js");
        // With fmt-out=js, the reply is script that calls a callback in the parent frame named
        // after the command.
        assertTrue(js.body, js.body.contains("parent.get_defaultbookCB();"));

        Response logout = client.get("/wabp/logout.wabp");
        assertEquals("0", reply(logout).getAttribute("errorcode"));
        // After logout the session is gone, so the same command fails as it did before any login.
        assertEquals("23", reply(client.get("/wabp/list_books.wabp")).getAttribute("errorcode"));
    }

    @Test
    public void purgeOfAllUsersIsRefusedWhenManualPurgeIsOff() throws Exception {
        Client client = new Client();
        client.get("/wabp/login.wabp?username=alice&password=alice123");
        // manual_purge_enabled=false, and alice in the store's admin group (admin_group_dn)
        Field manual = WABPEngine.class.getDeclaredField("_manualPurgeEnabled");
        manual.setAccessible(true);
        Object wasManual = manual.get(null);
        String wasAdmins = iLdapDb._adminGroupDn;
        String alice = "uid=alice,ou=People,o=example.com,o=usergroup", admins = "cn=abadmins,o=example.com";
        // A direct directory connection adds the memberOf value that puts the user into the group
        // set as the admin group below.
        LDAPConnection c = new LDAPConnection("127.0.0.1", 1389, "cn=Directory Manager", "secret");
        c.modify(alice, new Modification(ModificationType.ADD, "memberOf", admins));
        manual.set(null, Boolean.FALSE);
        iLdapDb._adminGroupDn = admins;
        try {
            String refused = reply(client.get("/wabp/purge_entries.wabp?booktype=abook")).getAttribute("errorcode");
            // With manual purge off, even a member of the admin group gets a nonzero code for a
            // purge of their own entries.
            assertFalse("0".equals(refused));
            assertEquals(refused, reply(client.get("/wabp/purge_entries.wabp?purgeAllUserContacts=true"))
                .getAttribute("errorcode"));
        } finally {
            // Restores both statics and the membership even when an assertion fails, since the
            // server and later tests share them.
            manual.set(null, wasManual);
            iLdapDb._adminGroupDn = wasAdmins;
            c.modify(alice, new Modification(ModificationType.DELETE, "memberOf", admins));
            c.close();
        }
    }

    @Test
    public void books() throws Exception {
        WABPClientPStore ps = login();
        String id = newBook(ps, "Club");
        assertEquals("Club", ps.getBook(id).getDisplayName());
        ps.modifyBook(id, xml("<book booktype=\"abook\"><entry><displayname>Chess club"
            + "</displayname></entry></book>"));
        // |= collects over the whole list, so the test passes only if some listed book has both
        // the id and the new name.
        boolean listed = false;
        Book[] books = ps.listBooks("abook");
        for (int i = 0; i < books.length; i++) {
            listed |= books[i].getEntryID().equals(id)
                && books[i].getDisplayName().equals("Chess club");
        }
        assertTrue(listed);
        String defaultBook = ps.getDefaultBook("abook").getEntryID();
        try {
            // Deleting the default book must throw with reason 6; fail() catches the case where it
            // does not throw.
            ps.deleteBook(defaultBook);
            fail();
        } catch (PStoreException e) {
            assertEquals(6, e.getReason());
        }
        ps.deleteBook(id);
        assertNull(ps.getBook(id));
    }

    @Test
    public void entriesAndSearches() throws Exception {
        WABPClientPStore ps = login();
        String book = newBook(ps, "Entries");
        String ann = newPerson(ps, book, "Ann");
        String ben = newPerson(ps, book, "Ben");
        newPerson(ps, book, "Cid");
        assertEquals("Ann", ps.getEntry(book, ann).getDisplayName());
        // &amp; in the XML text becomes a plain & in the stored display name.
        ps.modifyEntry(book, ann, xml("<abperson><entry><displayname>Ann &amp; Co</displayname></entry>"
            + "<email>anna@example.com</email></abperson>"));
        assertEquals("Ann & Co", ps.getEntry(book, ann).getDisplayName());
        // getEntry with only the entry id finds the entry as well, and returns the new email.
        assertEquals("anna@example.com", XPathTools.getValueByXPath(
            ps.getEntry(ann).getEntryElement(), "email"));

        // B* matches only the second of the three names.
        Element found = ps.search(book, "entry/displayname=B*", null, null, null);
        assertEquals(ben, XPathTools.getValueByXPath(found, "abperson/entry/@entryID"));
        // With no filter, pages of 2 and an ascending sort by display name, the order is Ann & Co,
        // Ben, Cid; the result asked for with 1 starts at Ann & Co and the one asked for with 3
        // starts at Cid.
        String search = ps.pagedSearch(book, null, null, null, "+entry/displayname", 2);
        assertEquals("Ann & Co", XPathTools.getValueByXPath(ps.getPagedSearchResult(search, 1),
            "abperson/entry/displayname"));
        Element second = ps.getPagedSearchResult(search, 3);
        assertEquals("Cid", XPathTools.getValueByXPath(second, "abperson/entry/displayname"));
        ps.stopPagedSearch(search);
        try {
            // Once the search is stopped, its id is no longer answered, and any PStoreException
            // passes.
            ps.getPagedSearchResult(search, 1);
            fail();
        } catch (PStoreException e) {
        }

        ps.deleteEntry(book, ben);
        try {
            ps.getEntry(book, ben);
            fail();
        } catch (PStoreException e) {
            // Fetching a deleted entry throws with reason 4.
            assertEquals(4, e.getReason());
        }
        ps.deleteBook(book);
    }

    @Test
    public void anEmptyEmailBeforeAFilledOneKeepsTheFilledOne() throws Exception {
        WABPClientPStore ps = login();
        String book = newBook(ps, "Blanks");
        // The empty email comes first, and the store must keep the filled one rather than the
        // empty value.
        String dan = ps.addEntry(new String[] { book }, xml("<abperson><entry><displayname>Dan"
            + "</displayname></entry><email></email><email>dan@example.com</email></abperson>"));
        assertEquals("dan@example.com", XPathTools.getValueByXPath(
            ps.getEntry(dan).getEntryElement(), "email"));
        ps.deleteBook(book);
    }

    @Test
    public void bookAndGroupMembers() throws Exception {
        WABPClientPStore ps = login();
        String first = newBook(ps, "First");
        String second = newBook(ps, "Second");
        String ann = newPerson(ps, first, "Ann");
        // Adding a person to the book it was created in returns false; adding it to another book
        // returns true.
        assertFalse(ps.addBookMember(first, ann));
        assertTrue(ps.addBookMember(second, ann));
        assertEquals(ann, XPathTools.getValueByXPath(
            ps.search(second, "entry/displayname=Ann", null, null, null), "abperson/entry/@entryID"));
        assertTrue(ps.removeBookMember(second, ann));
        // After removal, the search in the second book finds no abperson, so the XPath yields
        // null.
        assertNull(XPathTools.getValueByXPath(
            ps.search(second, "entry/displayname=Ann", null, null, null), "abperson"));

        String group = ps.addEntry(new String[] { first },
            xml("<group><entry><displayname>Team</displayname></entry></group>"));
        // Group membership shows on the member as a memberofgroup element that holds the group's
        // id.
        assertTrue(ps.addGroupMember(first, group, new String[] { ann }));
        assertEquals(group, XPathTools.getValueByXPath(
            ps.getEntry(first, ann).getEntryElement(), "memberofgroup"));
        assertTrue(ps.removeGroupMember(first, group, new String[] { ann }));
        assertNull(XPathTools.getValueByXPath(
            ps.getEntry(first, ann).getEntryElement(), "memberofgroup"));
        ps.deleteBook(first);
        ps.deleteBook(second);
    }

    @Test
    public void importAndExport() throws Exception {
        WABPClientPStore ps = login();
        String book = newBook(ps, "Imported");
        Document doc = new XMLDOMBuilder().newDocument();
        Element result = doc.createElement("result");
        // The LDIF holds one person record ended by a blank line, and importEntry writes its
        // counts as attributes onto the given result element.
        ps.importEntry(book, "ldif", new ByteArrayInputStream(("dn: cn=Dan Doe,o=example\n"
            + "objectclass: inetOrgPerson\ncn: Dan Doe\nsn: Doe\nmail: dan@example.com\n\n")
            .getBytes("UTF-8")), result);
        assertEquals("1", result.getAttribute("nbimported"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ps.exportEntry(book, null, "ldif", null, out);
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("dan@example.com"));
        ps.deleteBook(book);
    }

    @Test
    public void profiles() throws Exception {
        WABPClientPStore ps = login();
        // the profile book is found when the store is opened: it is there from the next login on
        String pbook = null;
        Book[] pbooks = ps.listBooks("pbook");
        for (int i = 0; pbooks != null && i < pbooks.length; i++) {
            if (pbooks[i].getDisplayName().equals(XMLConstants.IPLANET_PBOOK_DISPLAYNAME)) {
                pbook = pbooks[i].getEntryID();
            }
        }
        // The profile book is created once; later runs find it by its display name.
        if (pbook == null) {
            pbook = ps.addBook(xml("<book booktype=\"pbook\"><entry><displayname>"
                + XMLConstants.IPLANET_PBOOK_DISPLAYNAME + "</displayname></entry></book>"));
        }
        ps.addEntry(new String[] { pbook }, profile("wabptest", "old"));
        ps = login();
        // The profile is looked up by its display name, and its defaultbook value is read back.
        assertEquals("old", XPathTools.getValueByXPath(ps.getProfile("wabptest"),
            "xmlprofile/wabp/defaultbook"));
        ps.modifyProfile("wabptest", profile("wabptest", "new"));
        assertEquals("new", XPathTools.getValueByXPath(ps.getProfile("wabptest"),
            "xmlprofile/wabp/defaultbook"));
    }

    private static Element profile(String name, String defaultBook) throws Exception {
        return xml("<profileinfo><entry><displayname>" + name + "</displayname></entry><xmlprofile><wabp>"
            + "<defaultbook>" + defaultBook + "</defaultbook></wabp></xmlprofile></profileinfo>");
    }
}
