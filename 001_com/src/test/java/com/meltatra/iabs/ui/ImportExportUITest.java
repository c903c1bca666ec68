/*
 * Uploads a one-contact file in LDIF, CSV or vCard into a new book of the test's own, then exports
 * that book in the same format and checks the text, so each test covers a reader and a writer
 * together. A separate test saves display options into the profile book and checks that a fresh
 * standalone session shows them.
 */
package com.meltatra.iabs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltatra.iabs.iabsutil.XMLConstants;
import com.sun.uwc.WebappTestServer.Client;

import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Import, export and the display options of the address book UI, for a store in the directory
 * and one in an XML file.
 */
public class ImportExportUITest extends UserUITest {

    /** a book of the test's own */
    private String own;

    /**
     * JUnit runs the superclass's signIn first, so ui is set here. A new book per test keeps
     * earlier imports out of the export.
     */
    @Before
    public void addOwnBook() throws Exception {
        own = addBook(n + "Import");
    }

    /** imports content in format into the test's book, returns the export in the same format */
    private String roundTrip(String format, String content) throws Exception {
        // The file goes up as a multipart part named import.<format>, e.g. import.csv, and
        // importformat names the format to read.
        String page = ui.upload("search.xml", "import." + format, content, "myaction", "import",
            "stopsearch", "1", "importformat", format, "bookid", own);
        // Each sample file holds exactly one contact whose name ends in Ivy, so one import and a
        // link to that name are expected.
        assertTrue(page, page.contains("1 entries imported (" + format + ")."));
        assertTrue(page, page.contains(n + "Ivy</a>"));
        return ui.page("export" + format + ".xml", "bookid", own);
    }

    @Test
    public void ldifIsImportedAndExported() throws Exception {
        String out = roundTrip("ldif", "dn: cn=" + n + "Ivy,mail=ivy@example.org\n"
            + "objectclass: top\nobjectclass: person\nobjectclass: inetOrgPerson\n"
            + "cn: " + n + "Ivy\nsn: Ivy\nmail: ivy@example.org\n\n");
        assertTrue(out, out.contains("cn: " + n + "Ivy"));
        assertTrue(out, out.contains("mail: ivy@example.org"));
        assertFalse(out, out.contains("memberOfPIBook"));
    }

    @Test
    public void csvIsImportedAndExported() throws Exception {
        String out = roundTrip("csv", "Name,First Name,Last Name,E-mail,Phone,Company\n"
            + n + "Ivy,Ivy,Green,ivy@example.org,555,Acme\n");
        // On export, every CSV field is quoted and kept in the column order of the imported
        // header.
        assertTrue(out, out.contains("\"" + n + "Ivy\",\"Ivy\",\"Green\",\"ivy@example.org\",\"555\",\"Acme\""));
    }

    @Test
    public void csvLastLineNeedsNoLineEnd() throws Exception {
        // Without a final line end, the last row must still be read; roundTrip's own checks fail
        // otherwise.
        roundTrip("csv", "Name,First Name,Last Name,E-mail,Phone,Company\n"
            + n + "Ivy,Ivy,Green,ivy@example.org,555,Acme");
    }

    @Test
    public void vcardIsImportedAndExported() throws Exception {
        String out = roundTrip("vcard", "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Green;Ivy\r\n"
            + "FN:" + n + "Ivy\r\nEMAIL;PREF;INTERNET:ivy@example.org\r\nEND:VCARD\r\n");
        assertTrue(out, out.contains("FN:" + n + "Ivy"));
        assertTrue(out, out.contains("EMAIL;PREF;INTERNET:ivy@example.org"));
    }

    @Test
    public void vcardValuesAreDecodedAndUnfolded() throws Exception {
        // The ORG value is quoted-printable UTF-8 and must come out decoded. The NOTE is folded
        // over three lines, each continuation starting with a space, and unfolding drops only the
        // CRLF, so the parts join as "Met at the harbour last spring".
        String out = roundTrip("vcard", "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Green;Ivy\r\nFN:" + n + "Ivy\r\n"
            + "ORG;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Caf=C3=A9 Green\r\n"
            + "NOTE:Met at the\r\n harbour\r\n last spring\r\nEND:VCARD\r\n");
        assertTrue(out, out.contains("ORG:Caf\u00e9 Green"));
        assertTrue(out, out.contains("NOTE:Met at the harbour last spring"));
    }

    @Test
    public void vcardEmailAndPhoneWithFewerTypesAreImported() throws Exception {
        // Types missing on import are filled in on export: EMAIL with only INTERNET comes back as
        // PREF;INTERNET, and TEL;WORK comes back as TEL;WORK;VOICE.
        String out = roundTrip("vcard", "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Green;Ivy\r\nFN:" + n + "Ivy\r\n"
            + "EMAIL;INTERNET:ivy@example.org\r\nTEL;WORK:555\r\nEND:VCARD\r\n");
        assertTrue(out, out.contains("EMAIL;PREF;INTERNET:ivy@example.org"));
        assertTrue(out, out.contains("TEL;WORK;VOICE:555"));
    }

    @Test
    public void optionsAreSavedIntoTheProfile() throws Exception {
        // the profile book, named as the store looks it up, made through WABP
        String name = XMLConstants.IPLANET_PBOOK_DISPLAYNAME;
        // The profile book is created only when the pbook list has none with the expected display
        // name, so later runs reuse it.
        if (UI.count(ui.xml("books.xml", "booktype", "pbook"), "//book[entry/displayname='" + name + "']") == 0) {
            ui.client.post("/wabp/create_book.wabp", "data", URLEncoder.encode(
                "<book booktype=\"pbook\"><entry><displayname>" + name + "</displayname></entry></book>", "UTF-8"));
            ui = new UI(user, password);  // a store finds its profile book when it opens
        }
        String form = ui.page("options.xml");
        assertTrue(form, form.contains("value=\"" + name + "\""));
        // Saving twice, first 10 and then 20 per page, shows that the later save replaces the
        // earlier one.
        for (String perPage : new String[] {"10", "20"}) {
            String page = ui.page("options.xml", "myaction", "saveoptions", "prefix", "op_",
                "op_entrytype", "profileinfo", "op_displayname", name,
                "op_entriesperpage", perPage, "op_sortby", "+email");
            assertTrue(page, page.contains("Options saved."));
        }
        // The first pbook listed is taken as the profile book to search.
        String profiles = UI.x(ui.xml("books.xml", "booktype", "pbook"), "//book/entry/@entryID");
        Document d = ui.xml("search.xml", "stopsearch", "1", "bookid", profiles,
            "type", "profileinfo");
        assertEquals("20", UI.x(d, "//profileinfo/xmlprofile/layoutinfo/entriesperpage"));

        // the contacts use them after the standalone login (after a portal login, the portal's)
        Client alone = new Client();
        alone.get("/authSDK?user=" + user + "&password=" + password);
        String page = alone.get("/abs/search.xml?stopsearch=1&dumpXML=1").body;
        assertTrue(page, page.contains("entriesperpage=\"20\"") && page.contains("sortby=\"+email\""));
        String saved = "<option value=\"+email\" selected";  // the forms show the saved sort
        assertTrue(alone.get("/abs/search.xml").body.contains(saved));
        assertTrue(alone.get("/abs/options.xml").body.contains(saved));
    }
}
