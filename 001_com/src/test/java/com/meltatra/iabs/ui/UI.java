package com.meltatra.iabs.ui;

import static org.junit.Assert.assertEquals;

import com.sun.uwc.WebappTestServer;
import com.sun.uwc.WebappTestServer.Client;
import com.sun.uwc.WebappTestServer.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
        Response r = client.post("/auth", "username", user, "password", password,
            "fromlogin", "true");
        assertEquals(302, r.status);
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
        String boundary = "----abtest";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            b.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                .append(params[i]).append("\"\r\n\r\n").append(params[i + 1]).append("\r\n");
        }
        b.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; ")
            .append("filename=\"").append(fileName).append("\"\r\nContent-Type: text/plain\r\n\r\n")
            .append(content).append("\r\n--").append(boundary).append("--\r\n");
        HttpURLConnection c = (HttpURLConnection)
            new URL(WebappTestServer.URL + "/abs/" + page).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        StringBuilder cookie = new StringBuilder();
        for (Object name : client.cookies.keySet()) {
            cookie.append(cookie.length() == 0 ? "" : "; ").append(name).append('=')
                .append(client.cookies.get(name));
        }
        c.setRequestProperty("Cookie", cookie.toString());
        byte[] data = b.toString().getBytes("UTF-8");
        c.setFixedLengthStreamingMode(data.length);
        OutputStream out = c.getOutputStream();
        out.write(data);
        out.close();
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }
}
