/*
 * Drives the address book pages over HTTP to create groups and address books, change them and
 * switch between them, and checks both the rendered HTML and the handler XML fetched with dumpXML.
 * Each test gets a freshly signed-in client and the default book's id from UserUITest, and runs
 * once per user store. Every name starts with the per-test prefix n, so an XPath on the display
 * name finds only this test's own entry; that is how ids are read back after each add.
 */
package com.meltatra.iabs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The group and address book jobs of the address book UI, for a store in the directory and one
 * in an XML file.
 */
public class GroupsAndBooksUITest extends UserUITest {

    /** adds a group with the members ids, returns its id */
    private String addGroup(String name, String ids) throws Exception {
        // The gr_ prefix marks which form fields describe the new entry. idstoadd holds the member
        // ids joined by semicolons, as the callers build them, e.g. a + ";" + b.
        Document d = ui.xml("search.xml", "myaction", "addgroup", "stopsearch", "1",
            "bookid", book, "prefix", "gr_", "gr_entrytype", "group", "gr_memberofbook", book,
            "gr_displayname", name, "idstoadd", ids);
        // The add must answer with an errtype 0 message whose errnum is 2. Checking it here stops
        // a failed add from passing as an empty id below.
        assertEquals("2", UI.x(d, "//error[@errtype='0']/@errnum"));
        // XPath string evaluation gives an empty string when no group has that display name.
        return UI.x(d, "//group[entry/displayname='" + name + "']/entry/@entryID");
    }

    private Document group(String id) throws Exception {
        return ui.xml("group.xml", "bookid", book, "entryid", id);
    }

    @Test
    public void newGroupListsItsMembersAndTheyListIt() throws Exception {
        String a = ui.addContact(book, n + "Ga", "ga@example.org");
        String b = ui.addContact(book, n + "Gb", "gb@example.org");
        String page = ui.page("search.xml", "myaction", "addgroup", "stopsearch", "1",
            "bookid", book, "prefix", "gr_", "gr_entrytype", "group", "gr_memberofbook", book,
            "gr_displayname", n + "Team", "idstoadd", a + ";" + b);
        assertTrue(page, page.contains("Group " + n + "Team added."));

        // This search names no bookid; the test relies on it listing the default book, where the
        // group was added.
        String id = UI.x(ui.xml("search.xml", "stopsearch", "1"),
            "//group[entry/displayname='" + n + "Team']/entry/@entryID");
        page = ui.page("group.xml", "bookid", book, "entryid", id);
        assertTrue(page, page.contains("<h1>" + n + "Team</h1>"));
        // Each member shows as a link on its name, followed by its email.
        assertTrue(page, page.contains(n + "Ga</a> ga@example.org"));
        assertTrue(page, page.contains(n + "Gb</a> gb@example.org"));

        page = ui.page("entry.xml", "bookid", book, "entryid", a);
        // Membership shows both ways: the first member's own page links back to the group.
        assertTrue(page, page.contains(n + "Team</a>"));
    }

    @Test
    public void groupIsRenamedAndLosesTheRemovedMembers() throws Exception {
        String a = ui.addContact(book, n + "Ra", "ra@example.org");
        String b = ui.addContact(book, n + "Rb", "rb@example.org");
        String id = addGroup(n + "Old", a + ";" + b);
        // One request both renames the group and, through idstormv, drops the first member, while
        // the empty idstoadd adds none.
        String page = ui.page("group.xml", "myaction", "modifygroup", "bookid", book,
            "entryid", id, "prefix", "gr_", "gr_entrytype", "group", "gr_memberofbook", book,
            "gr_displayname", n + "New", "idstoadd", "", "idstormv", a);
        assertTrue(page, page.contains("Group updated."));
        assertTrue(page, page.contains("<h1>" + n + "New</h1>"));
        Document g = group(id);
        // Exactly one member is left, and it is the second contact.
        assertEquals(1, UI.count(g, "//groupmembers/*"));
        assertEquals(b, UI.x(g, "//groupmembers/*/entry/@entryID"));
    }

    @Test
    public void membersAreAddedToAGroup() throws Exception {
        String a = ui.addContact(book, n + "Aa", "aa@example.org");
        String b = ui.addContact(book, n + "Ab", "ab@example.org");
        String id = addGroup(n + "Grow", a);
        String page = ui.page("group.xml", "myaction", "addgroupmembers", "bookid", book,
            "entryid", id, "idstoadd", b);
        assertTrue(page, page.contains("Members added to " + n + "Grow."));
        assertEquals(2, UI.count(group(id), "//groupmembers/*"));
    }

    @Test
    public void bookIsAddedRenamedAndDeleted() throws Exception {
        String page = ui.page("books.xml", "myaction", "addbook", "prefix", "bk_",
            "bk_entrytype", "book", "bk_displayname", n + "Work", "bk_description", "");
        assertTrue(page, page.contains("Address book " + n + "Work added."));
        String id = UI.x(ui.xml("books.xml"), "//book[entry/displayname='" + n + "Work']/entry/@entryID");

        page = ui.page("books.xml", "myaction", "modifybook", "entryid", id, "prefix", "bk_",
            "bk_entrytype", "book", "bk_displayname", n + "Office", "bk_description", "");
        assertTrue(page, page.contains("value=\"" + n + "Office\""));
        assertFalse(page, page.contains("value=\"" + n + "Work\""));
        // Delete is offered for it, not for the default book
        assertTrue(page, page.matches("(?s).*value=\"" + id + "\">[^\n]*deletebook.*"));
        assertFalse(page, page.matches("(?s).*value=\"" + book + "\">[^\n]*deletebook.*"));

        page = ui.page("books.xml", "myaction", "deletebook", "entryid", id);
        assertTrue(page, page.contains("Address book " + n + "Office deleted."));
        assertEquals(0, UI.count(ui.xml("books.xml"), "//book[entry/@entryID='" + id + "']"));
    }

    @Test
    public void switchingOpensTheChosenBook() throws Exception {
        String id = addBook(n + "Club");
        ui.addContact(id, n + "Member", "m@example.org");
        String page = ui.page("search.xml", "myaction", "switchab", "stopsearch", "1",
            "bookid", id);
        assertTrue(page, page.contains("<h1>" + n + "Club</h1>"));
        assertTrue(page, page.contains(n + "Member</a>"));

        // Without a bookid, the switch opens the list of address books instead of a book.
        page = ui.page("search.xml", "myaction", "switchab", "stopsearch", "1");
        assertTrue(page, page.contains("<title>Address books</title>"));
    }
}
