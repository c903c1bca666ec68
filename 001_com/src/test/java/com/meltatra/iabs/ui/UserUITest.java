package com.meltatra.iabs.ui;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.w3c.dom.Document;

/**
 * The tests of a subclass run for each user: alice keeps her address book in the directory, bob
 * in an XML file. Each test is signed in anew.
 */
@RunWith(Parameterized.class)
public abstract class UserUITest {

    @Parameterized.Parameters(name = "{0}")
    public static Collection users() {
        return Arrays.asList(new Object[][] {{"alice", "alice123"}, {"bob", "bob123"}});
    }

    @BeforeClass
    public static void startServer() throws Exception {
        UI.start();
    }

    @Parameterized.Parameter(0)
    public String user;
    @Parameterized.Parameter(1)
    public String password;

    protected UI ui;
    /** the default address book */
    protected String book;
    /** starts the names a test gives, to make them its own */
    protected final String n = "t" + System.nanoTime() % 100000000 + " ";

    @Before
    public void signIn() throws Exception {
        ui = new UI(user, password);
        book = ui.defaultBook();
    }

    /** a new address book, returns its id */
    protected String addBook(String name) throws Exception {
        Document d = ui.xml("books.xml", "myaction", "addbook", "prefix", "bk_",
            "bk_entrytype", "book", "bk_displayname", name);
        return UI.x(d, "//book[entry/displayname='" + name + "']/entry/@entryID");
    }

    /** how often the entry named name is listed in the book */
    protected int listed(String bookid, String name) throws Exception {
        return UI.count(ui.xml("search.xml", "stopsearch", "1", "bookid", bookid),
            "//searchresult/*[entry/displayname='" + name + "']");
    }
}
