/*
 * Exercises XPathTools in two ways: through its command-line main, which prints a parse notice,
 * the match count and each matching node's name, and through getNodesByXPath and getValueByXPath
 * on a DOM parsed from the same text.
 */
package com.meltatra.xslui.xslutil;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * The small XPath of the XML UI on a small document: the test program, steps, brackets,
 * attributes and wildcards.
 */
public class XPathToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String DOC = "<list title=\"Fruit\"><item kind=\"red\"><name>apple</name></item>"
        + "<item kind=\"yellow\"><name>banana</name></item><note>ripe</note></list>";

    @Test
    public void printsMatch() throws Exception {
        File xml = tmp.newFile("list.xml");
        Files.write(xml.toPath(), DOC.getBytes("UTF-8"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // System.out is swapped for a buffer so the printed report can be compared; the finally
        // block puts it back even when main throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            // yel* matches only yellow, so just the banana item's name element is reported.
            XPathTools.main(new String[] { xml.getPath(), "list/item[@kind='yel*']/name" });
        } finally {
            System.setOut(stdout);
        }
        assertEquals("XML file parsed\n1 matching results\nNode name : name\n", out.toString("UTF-8"));
    }

    @Test
    public void expressions() throws Exception {
        Document doc = new XMLDOMBuilder().parse(new StringReader(DOC), true);
        assertEquals(2, XPathTools.getNodesByXPath(doc, "list/item").size());
        // The wildcard step counts all three element children of list: two item elements and the
        // note.
        assertEquals(3, XPathTools.getNodesByXPath(doc, "list/*").size());
        // Bracket patterns match without regard to case, since BAN* finds banana; *e* matches both
        // red and yellow, and the first item's value, apple, is returned.
        assertEquals("banana", XPathTools.getValueByXPath(doc, "list/item[name='BAN*']/name"));
        assertEquals("apple", XPathTools.getValueByXPath(doc, "list/item[@kind='*e*']/name"));
        assertEquals("Fruit", XPathTools.getValueByXPath(doc, "list/@title"));
        assertEquals("ripe", XPathTools.getValueByXPath(doc, "list/n*e"));
        // A failed match gives an empty list rather than null.
        assertEquals(0, XPathTools.getNodesByXPath(doc, "list/item[name='pear']").size());
        // A quoted expression yields its own text.
        assertEquals("pear", XPathTools.getValueByXPath(doc, "'pear'"));
    }
}
