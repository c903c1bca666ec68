package com.meltatra.iabs.ui;

import static org.junit.Assert.assertEquals;

import com.sun.uwc.WebappTestServer;
import com.sun.uwc.WebappTestServer.Client;
import com.sun.uwc.WebappTestServer.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The address book UI (/abs/*.xml) of the test webapp, signed in as a user of the directory
 * stand-in: alice keeps her address book in the directory, bob in an XML file.
 */
class UI {

    static final File BOB_STORE =
        new File("001_com/src/main/webapp/WEB-INF/domain/xmlplug/bob@example.com.xml");

    private static boolean _started;

    /** starts the webapp; bob's XML store starts afresh */
    static synchronized void start() throws Exception {
        if (!_started) {
            BOB_STORE.delete();
            _started = true;
        }
        WebappTestServer.start();
    }

    final Client client = new Client();

    UI(String user, String password) throws Exception {
        client.login(user, password);
    }

    /** the rendered page */
    String page(String page, String... params) throws Exception {
        Response r = client.post("/abs/" + page, params);
        assertEquals(r.body, 200, r.status);
        return r.body;
    }

    /** the page's XML as the handlers expanded it, before the stylesheet */
    Document xml(String page, String... params) throws Exception {
        String[] all = Arrays.copyOf(params, params.length + 2);
        all[params.length] = "dumpXML";
        all[params.length + 1] = "1";
        String body = page(page, all);
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(body.getBytes("UTF-8")));
    }

    static String x(Document doc, String xpath) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate(xpath, doc);
    }

    static int count(Document doc, String xpath) throws Exception {
        return ((NodeList) XPathFactory.newInstance().newXPath()
            .evaluate(xpath, doc, XPathConstants.NODESET)).getLength();
    }

    /** the id of the default address book */
    String defaultBook() throws Exception {
        return x(xml("search.xml", "stopsearch", "1"), "//searchresult/@bookid");
    }

    /** adds a contact to book, returns its id */
    String addContact(String book, String name, String email) throws Exception {
        Document d = xml("search.xml", "myaction", "addentry", "stopsearch", "1", "bookid", book,
            "prefix", "ab_", "ab_entrytype", "abperson", "ab_displayname", name, "ab_email", email);
        assertEquals(name, x(d, "//error[@errtype='0']/@displayname"));
        return x(d, "//abperson[entry/displayname='" + name + "']/entry/@entryID");
    }

    /** POSTs a multipart form: name, value pairs and one file */
    String upload(String page, String fileName, String content, String... params)
            throws Exception {
        Response r = client.upload("/abs/" + page, "file", fileName, content, params);
        assertEquals(r.body, 200, r.status);
        return r.body;
    }
}
