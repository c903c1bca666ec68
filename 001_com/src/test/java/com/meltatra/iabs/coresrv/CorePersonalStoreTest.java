/*
 * Exercises the address book store that CorePersonalStoreFactory builds from a fresh copy of the
 * shipped configuration, with psRoot given either as a file: URL (XML plugin) or as an ldap: URL
 * (LDAP plugin, with DirectoryStandIn started first). Each test copies the config and domain trees
 * of WEB-INF into a temporary folder, initialises a factory on that config, and opens a store for
 * a fixed user whose psRoot attribute names the store. storeJob runs one sequence of book, entry,
 * group, search, modify and delete calls shared by both plugins, and its order matters because
 * later steps use ids and entries made by earlier ones. Other tests cover LDIF, vCard and CSV
 * import and export, the XML order check, and entry ids supplied by the caller.
 */
package com.meltatra.iabs.coresrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meltatra.iabs.iabsapi.Book;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.xslui.auth.UserSession;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XPathTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import stubs.directory.DirectoryStandIn;

/**
 * The address book store as CorePersonalStoreFactory builds it from the shipped configuration
 * (WEB-INF/config, WEB-INF/domain), on the XML plugin and on the LDAP plugin.
 */
public class CorePersonalStoreTest {

    /**
     * TemporaryFolder gives each test its own folder and deletes it afterwards, so files the XML
     * store writes in one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The user the store is opened for; its psRoot attribute names the store. */
    static class User implements UserSession {
        private String _psRoot;
        User(String psRoot) { _psRoot = psRoot; }
        public String getUserId() { return "ann"; }
        public String getDomain() { return "example.com"; }
        public String getPreferredLanguage() { return "en"; }
        public String getDN() { return "uid=ann,o=example.com"; }
        /**
         * Only the attribute name psRoot yields a value; every other attribute lookup returns
         * null.
         */
        public String getUserAttrib(String name) { return "psRoot".equals(name) ? _psRoot : null; }
    }

    /**
     * Each call makes a folder named WEB-INF in tmp, and TemporaryFolder.newFolder throws if that
     * name already exists, so each test calls this once and reuses the result, as xmlStore does.
     */
    private File webinf() throws Exception {
        return copyWebInf(tmp);
    }

    /** a copy of the shipped configuration: the XML store writes its files into it */
    public static File copyWebInf(TemporaryFolder tmp) throws Exception {
        File webinf = tmp.newFolder("WEB-INF");
        // The source path is relative, so the tests must run with the directory holding 001_com as
        // the working directory.
        Path from = new File("001_com/src/main/webapp/WEB-INF").toPath();
        // Files.walk gives a parent before its children, so each directory is created before the
        // files inside it are copied; try-with-resources closes the walk's open directory handles.
        try (Stream<Path> files = Files.walk(from)) {
            for (Iterator it = files.iterator(); it.hasNext();) {
                Path p = (Path) it.next();
                String rel = from.relativize(p).toString();
                // Only paths under config or domain are copied; the rest of WEB-INF is left out.
                if (rel.startsWith("config") || rel.startsWith("domain")) {
                    Path to = webinf.toPath().resolve(rel);
                    // Files.copy with no options throws if the target exists, which cannot happen
                    // in the freshly made folder.
                    if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
                }
            }
        }
        return webinf;
    }

    /**
     * init must return true on the copied config folder before newSessionObject is called; the
     * returned session object is cast to PersonalStore and must not be null.
     */
    private PersonalStore open(File webinf, String psRoot) {
        CorePersonalStoreFactory factory = new CorePersonalStoreFactory();
        assertTrue(factory.init(new File(webinf, "config")));
        PersonalStore ps = (PersonalStore) factory.newSessionObject(new User(psRoot), "example.com");
        assertNotNull(ps);
        return ps;
    }

    /**
     * Parses the string with XMLDOMBuilder and returns its root element; the tests use it both for
     * entry XML passed to the store and for empty result elements the store fills in.
     */
    public static Element xml(String s) throws Exception {
        return new XMLDOMBuilder().parse(new StringReader(s), true).getDocumentElement();
    }

    /**
     * searchBook writes its hits into the given searchresult element and sets totalentries on it,
     * which is the value the tests read back.
     */
    public static Element search(PersonalStore ps, String book, String filter) throws Exception {
        Element res = xml("<searchresult/>");
        ps.searchBook(book, filter, null, null, "+entry/displayname", res);
        return res;
    }

    /** add a book, a contact and a group with it as member, search, modify, delete */
    private void storeJob(PersonalStore ps) throws Exception {
        // A new store already has a default book, so adding Friends makes two books, and Friends
        // comes first in the list.
        assertEquals("Personal Address Book", ps.getDefaultBook("abook").getDisplayName());
        String book = ps.addBook(xml("<book booktype=\"abook\"><entry><displayname>Friends</displayname></entry></book>"));
        Book[] books = ps.listBooks("abook");
        assertEquals(2, books.length);
        assertEquals("Friends", books[0].getDisplayName());

        String ann = ps.addEntry(new String[] { book }, xml("<abperson><entry><displayname>Ann Smith</displayname></entry>"
            + "<givenname>Ann</givenname><email>ann@example.com</email></abperson>"));
        ps.addEntry(new String[] { book }, xml("<abperson><entry><displayname>Bob Jones</displayname></entry></abperson>"));
        String team = ps.addEntry(new String[] { book }, xml("<group><entry><displayname>Team</displayname></entry></group>"));
        // The same member is added twice: the first call returns true and the second false, so a
        // duplicate member is reported rather than added again.
        assertTrue(ps.addGroupMember(book, team, new String[] { ann }));
        assertFalse(ps.addGroupMember(book, team, new String[] { ann }));

        // Of Ann Smith, Bob Jones and Team, only Ann matches a*, so totalentries is 1 and Ann's
        // hit names Team in memberofgroup; the filter * matches all three, while the default book
        // holds none of them.
        Element res = search(ps, book, "entry/displayname=a*");
        assertEquals("1", res.getAttribute("totalentries"));
        assertEquals(ann, XPathTools.getValueByXPath(res, "abperson/entry/@entryID"));
        assertEquals(team, XPathTools.getValueByXPath(res, "abperson/memberofgroup"));
        assertEquals("3", search(ps, book, "entry/displayname=*").getAttribute("totalentries"));
        assertEquals("0", search(ps, ps.getDefaultBook("abook").getEntryID(), "entry/displayname=*")
            .getAttribute("totalentries"));

        Element members = xml("<searchresult/>");
        ps.expandGroup(book, team, null, null, null, members);
        assertEquals("Ann Smith", XPathTools.getValueByXPath(members, "abperson/entry/displayname"));

        // Only email is sent, yet givenname stays Ann, so a modify merges the given fields into
        // the entry instead of replacing it.
        ps.modifyEntry(book, ann, xml("<abperson><email>ann@example.org</email></abperson>"));
        assertEquals("ann@example.org", ps.getEntry(book, ann).getValueByXPath("email"));
        assertEquals("Ann", ps.getEntry(book, ann).getValueByXPath("givenname"));

        // Deleting the group removes memberofgroup from its former member; once Ann is deleted as
        // well, a* matches nothing.
        ps.deleteEntry(book, team);
        assertEquals(null, ps.getEntry(book, ann).getValueByXPath("memberofgroup"));
        ps.deleteEntry(book, ann);
        assertEquals("0", search(ps, book, "entry/displayname=a*").getAttribute("totalentries"));
    }

    @Test
    public void xmlStore() throws Exception {
        File webinf = webinf();
        storeJob(open(webinf, "file:/ann@example.com.xml"));
        // the file keeps the store: a new session sees the books and the default book
        PersonalStore ps = open(webinf, "file:/ann@example.com.xml");
        assertEquals(2, ps.listBooks("abook").length);
        assertEquals("Personal Address Book", ps.getDefaultBook("abook").getDisplayName());
    }

    @Test
    public void ldapStore() throws Exception {
        // DirectoryStandIn.start() must run before open, so that the ldap: store has a directory
        // to use.
        DirectoryStandIn.start();
        PersonalStore ps = open(webinf(), "ldap:///piPStoreOwner=corestore,o=example.com,o=PiServerDb");
        storeJob(ps);

        // with the order check (WABP), XML out of the translation template's order is refused
        String book = ps.getDefaultBook("abook").getEntryID();
        // fail() is reached only if no exception is thrown; the same two fields are then sent
        // again with entry first and accepted, which shows that the order alone caused the
        // refusal.
        try {
            ps.addEntry(new String[] { book }, xml("<abperson><email>x@example.com</email>"
                + "<entry><displayname>X</displayname></entry></abperson>"), null, true);
            fail();
        } catch (PStoreException e) {
            assertEquals(PStoreException.XML_NOT_IN_ORDER, e.getReason());
        }
        ps.addEntry(new String[] { book }, xml("<abperson><entry><displayname>X</displayname></entry>"
            + "<email>x@example.com</email></abperson>"), null, true);
    }

    @Test
    public void importAndExport() throws Exception {
        PersonalStore ps = open(webinf(), "file:/ann@example.com.xml");
        String book = ps.getDefaultBook("abook").getEntryID();

        // Two LDIF records, separated by a blank line: a person, and a groupOfNames whose member
        // value names that person; nbimported counts both, and the import links the person to the
        // group, which search shows as memberofgroup.
        String ldif = "dn: cn=Ann Smith,o=x\nobjectclass: inetOrgPerson\ncn: Ann Smith\ngivenName: Ann\n"
            + "sn: Smith\nmail: ann@example.com\n\n"
            + "dn: cn=Team,o=x\nobjectclass: groupOfNames\ncn: Team\nmember: cn=Ann Smith,mail=ann@example.com\n";
        Element result = xml("<wabp/>");
        ps.importEntry(book, "ldif", new ByteArrayInputStream(ldif.getBytes("UTF-8")), result);
        assertEquals("2", result.getAttribute("nbimported"));
        Element res = search(ps, book, "entry/displayname=Ann*");
        String team = XPathTools.getValueByXPath(search(ps, book, "entry/displayname=Team"), "group/entry/@entryID");
        assertEquals(team, XPathTools.getValueByXPath(res, "abperson/memberofgroup"));

        // vCard 2.1 with CRLF line ends; N gives the last name and then the first, and the
        // assertions show the import builds the display name Bob Jones and maps TEL to phone.
        String vcard = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Jones;Bob\r\nEMAIL;PREF;INTERNET:bob@example.com\r\n"
            + "TEL;WORK;VOICE:555 1234\r\nEND:VCARD\r\n";
        result = xml("<wabp/>");
        ps.importEntry(book, "vcard", new ByteArrayInputStream(vcard.getBytes("UTF-8")), result);
        assertEquals("1", result.getAttribute("nbimported"));
        assertEquals("555 1234", XPathTools.getValueByXPath(search(ps, book, "entry/displayname=Bob Jones"),
            "abperson/phone"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Exports every entry as CSV, with us as the fourth argument; the expected text shows a
        // fixed header, quoted values, empty fields for a missing phone or company, and Ann's row
        // before Bob's.
        ps.exportEntry(book, "entry/displayname=*", "csv", "us", out);
        assertEquals("Name,First Name,Last Name,E-mail,Phone,Company\n"
            + "\"Ann Smith\",\"Ann\",\"Smith\",\"ann@example.com\",,\n"
            + "\"Bob Jones\",\"Bob\",\"Jones\",\"bob@example.com\",\"555 1234\",\n", out.toString("UTF-8"));
    }

    @Test
    public void xmlStoreKeepsEntryIDs() throws Exception {
        PersonalStore ps = open(webinf(), "file:/ann@example.com.xml");
        String book = ps.getDefaultBook("abook").getEntryID();
        Element ann = xml("<abperson><entry><displayname>Ann</displayname></entry></abperson>");
        // The third argument is an entry id: the store returns it unchanged, and a second add with
        // the same id throws ENTRYID_ALREADY_EXISTS.
        assertEquals("a1", ps.addEntry(new String[] { book }, ann, "a1", true));
        try {
            ps.addEntry(new String[] { book }, ann, "a1", true);
            fail();
        } catch (PStoreException e) {
            assertEquals(PStoreException.ENTRYID_ALREADY_EXISTS, e.getReason());
        }
    }
}
