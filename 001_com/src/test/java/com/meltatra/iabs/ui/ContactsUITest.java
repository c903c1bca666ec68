/*
 * Drives the contact actions of the address book UI through request parameters: add and its
 * validation, view, edit, single and bulk delete, search with sort and paging, single and bulk
 * copy, membership change, and send-mail. The user, password and book fields and the listed and
 * addBook helpers come from UserUITest. Each test checks the returned HTML or XML and, through
 * listed, how many entries with a given name a book holds.
 */
package com.meltatra.iabs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The contact jobs of the address book UI, for a store in the directory and one in an XML file.
 */
public class ContactsUITest extends UserUITest {

    @Test
    public void theFirstPageOpensTheDefaultBook() throws Exception {
        String page = new UI(user, password).page("search.xml");
        assertTrue(page, page.contains("<h1>Personal Address Book</h1>"));
        assertFalse(book.isEmpty());
    }

    @Test
    public void addedContactIsListed() throws Exception {
        // Form fields travel under the prefix given in the prefix parameter (ab_), and the target
        // book goes in ab_memberofbook; an empty ab_phone does not stop the add.
        String page = ui.page("search.xml", "myaction", "addentry", "stopsearch", "1",
            "prefix", "ab_", "ab_entrytype", "abperson", "ab_memberofbook", book,
            "ab_displayname", n + "Ann", "ab_email", "ann@example.org", "ab_phone", "");
        assertTrue(page, page.contains("Contact " + n + "Ann added to Personal Address Book."));
        assertTrue(page, page.contains(n + "Ann</a>"));
        assertTrue(page, page.contains("ann@example.org"));
    }

    @Test
    public void contactWithoutNameShowsTheFormAgainFilledIn() throws Exception {
        String page = ui.page("search.xml", "myaction", "addentry", "stopsearch", "1",
            "prefix", "ab_", "ab_entrytype", "abperson", "ab_memberofbook", book,
            "ab_displayname", "", "ab_email", "nobody@example.org");
        // An empty display name is refused, and the form comes back with the other values still
        // filled in.
        assertTrue(page, page.contains("Please fill in: displayname."));
        assertTrue(page, page.contains("value=\"nobody@example.org\""));
    }

    @Test
    public void viewShowsOneContact() throws Exception {
        String id = ui.addContact(book, n + "Vera", "vera@example.org");
        String page = ui.page("entry.xml", "bookid", book, "entryid", id);
        assertTrue(page, page.contains("<h1>" + n + "Vera</h1>"));
        assertTrue(page, page.contains("vera@example.org"));
    }

    @Test
    public void editChangesTheContactAndKeepsItsBook() throws Exception {
        String id = ui.addContact(book, n + "Ed", "ed@example.org");
        String edit = ui.page("editentry.xml", "bookid", book, "entryid", id);
        assertTrue(edit, edit.contains("value=\"ed@example.org\""));
        // modifyentry sends every field again, including the current book in ab_memberofbook; the
        // contact is then listed exactly once under its new name in the same book.
        String page = ui.page("entry.xml", "myaction", "modifyentry", "bookid", book,
            "entryid", id, "prefix", "ab_", "ab_entrytype", "abperson", "ab_memberofbook", book,
            "ab_displayname", n + "Edward", "ab_email", "edward@example.org", "ab_phone", "555");
        assertTrue(page, page.contains("Contact " + n + "Edward updated."));
        assertTrue(page, page.contains("edward@example.org"));
        assertEquals(1, listed(book, n + "Edward"));
        // a change of some fields only, as WABP modify_entry may send it, exports whole
        ui.page("entry.xml", "myaction", "modifyentry", "bookid", book, "entryid", id,
            "prefix", "ab_", "ab_entrytype", "abperson", "ab_displayname", n + "Eddie",
            "ab_email", "eddie@example.org");
        // The phone 555 from the first edit is still exported, so fields left out of the partial
        // request are kept.
        String ldif = ui.page("exportldif.xml", "bookid", book);
        assertTrue(ldif, ldif.contains("cn: " + n + "Eddie") && ldif.contains("mail: eddie@example.org")
            && ldif.contains("telephoneNumber: 555"));
    }

    @Test
    public void deleteRemovesTheContact() throws Exception {
        String id = ui.addContact(book, n + "Del", "del@example.org");
        String page = ui.page("search.xml", "myaction", "deleteentry", "stopsearch", "1",
            "bookid", book, "entryid", id);
        assertTrue(page, page.contains("Contact " + n + "Del deleted."));
        assertEquals(0, listed(book, n + "Del"));
    }

    @Test
    public void deleteSeveralRemovesTheCheckedContacts() throws Exception {
        String a = ui.addContact(book, n + "A", "a@example.org");
        String b = ui.addContact(book, n + "B", "b@example.org");
        ui.addContact(book, n + "C", "c@example.org");
        // Checked entries are sent as repeated selectedentry parameters; only A and B are checked,
        // so C stays, and the message counts 2 deleted and 0 not deleted.
        String page = ui.page("search.xml", "myaction", "deleteentries", "stopsearch", "1",
            "bookid", book, "actionbookid", book, "selectedentry", a, "selectedentry", b);
        assertTrue(page, page.contains("2 entries deleted, 0 not deleted."));
        assertEquals(0, listed(book, n + "A") + listed(book, n + "B"));
        assertEquals(1, listed(book, n + "C"));
    }

    @Test
    public void listIsSearchedSortedAndPaged() throws Exception {
        ui.addContact(book, n + "Pa", "x@example.org");
        ui.addContact(book, n + "Pb", "y@example.org");
        ui.addContact(book, n + "Pc", "z@example.org");
        String filter = "entry/displayname=" + n.trim() + "*";
        // sortby -email sorts by email descending, so z (Pc) comes before y (Pb), and
        // entriesperpage 2 returns two of the three matches while totalentries still reports 3.
        Document first = ui.xml("search.xml", "stopsearch", "1", "bookid", book,
            "filter", filter, "sortby", "-email", "entriesperpage", "2");
        assertEquals("3", UI.x(first, "//searchresult/@totalentries"));
        assertEquals(n + "Pc", UI.x(first, "//searchresult/*[1]/entry/displayname"));
        assertEquals(n + "Pb", UI.x(first, "//searchresult/*[2]/entry/displayname"));
        assertEquals(2, UI.count(first, "//searchresult/*"));

        // The second request reuses the searchid from the first result with firstentry 3, so the
        // page shows only the third entry, Pa, and the range 3-3 of 3.
        String page = ui.page("search.xml", "bookid", book,
            "searchid", UI.x(first, "//searchresult/@searchid"), "firstentry", "3");
        assertTrue(page, page.contains(n + "Pa</a>"));
        assertFalse(page, page.contains(n + "Pb</a>"));
        assertTrue(page, page.replaceAll("\\s+", " ").contains("3-3 of 3"));
    }

    @Test
    public void searchWithAPercentSignShowsAnError() throws Exception {
        // A percent sign in the filter makes searchBook throw, and the page shows that error
        // instead of results.
        String page = ui.page("search.xml", "stopsearch", "1", "bookid", book,
            "filter", "entry/displayname=100%");
        assertTrue(page, page.contains("pStore.searchBook threw"));
    }

    @Test
    public void copyPutsACopyIntoTheChosenBook() throws Exception {
        String other = addBook(n + "Copies");
        String id = ui.addContact(book, n + "Cy", "cy@example.org");
        // copyentry takes source and destination book ids; afterwards the contact is listed once
        // in each book.
        String page = ui.page("search.xml", "myaction", "copyentry", "stopsearch", "1",
            "srcbookid", book, "dstbookid", other, "entryid", id);
        assertTrue(page, page.contains(n + "Cy copied."));
        assertEquals(1, listed(other, n + "Cy"));
        assertEquals(1, listed(book, n + "Cy"));
    }

    @Test
    public void copySeveralPutsCopiesIntoTheDefaultBook() throws Exception {
        String other = addBook(n + "Others");
        String a = ui.addContact(other, n + "Oa", "oa@example.org");
        String b = ui.addContact(other, n + "Ob", "ob@example.org");
        // For copyentries, each checked entry's book comes in its own parameter, id_ plus the
        // entry id plus _bookid, and no destination is sent; the copies land in the default book.
        String page = ui.page("search.xml", "myaction", "copyentries", "stopsearch", "1",
            "selectedentry", a, "selectedentry", b,
            "id_" + a + "_bookid", other, "id_" + b + "_bookid", other);
        assertTrue(page, page.contains("2 entries copied."));
        assertEquals(2, listed(book, n + "Oa") + listed(book, n + "Ob"));
    }

    @Test
    public void membershipUpdateMovesTheContactToTheCheckedBooks() throws Exception {
        String other = addBook(n + "Moved");
        String id = ui.addContact(book, n + "Mo", "mo@example.org");
        // Under the m_ prefix, m_bookid names the book the contact is in and selectedbookid the
        // one that is checked; afterwards the contact is only in the checked book.
        String page = ui.page("entry.xml", "myaction", "updatemembership", "bookid", other,
            "entryid", id, "prefix", "m_", "m_bookid", book, "selectedbookid", other);
        assertTrue(page, page.contains("<h1>" + n + "Mo</h1>"));
        assertEquals(1, listed(other, n + "Mo"));
        assertEquals(0, listed(book, n + "Mo"));
    }

    @Test
    public void sendMailHandsTheAddressesToTheComposePage() throws Exception {
        String a = ui.addContact(book, n + "Ma", "ma@example.org");
        String b = ui.addContact(book, n + "Mb", "mb@example.org");
        // sendemail joins the checked contacts' emails with a comma into the compose link; with
        // nothing checked, no compose link appears.
        String page = ui.page("search.xml", "myaction", "sendemail", "bookid", book,
            "selectedentry", a, "selectedentry", b);
        assertTrue(page, page.contains("http://127.0.0.1:8990?argv=view=compose&amp;"
            + "argv=laurel=on&amp;argv=to=ma@example.org,mb@example.org"));

        page = ui.page("search.xml", "myaction", "sendemail", "bookid", book);
        assertFalse(page, page.contains("argv=view=compose"));
    }
}
