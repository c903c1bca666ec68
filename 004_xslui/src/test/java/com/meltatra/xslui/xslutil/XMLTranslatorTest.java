/*
 * Checks that XMLTranslator.main, given a stylesheet and a dictionary file, rewrites the
 * dictionary in place so that it holds each new prefixed string from the stylesheet's translate
 * elements as a word keyed by the full string, with the prefix stripped from its text.
 */
package com.meltatra.xslui.xslutil;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The dictionary builder: the translatable strings of a stylesheet (text of the dictionary's
 * translate elements that starts with its prefix) are added to the dictionary file.
 */
public class XMLTranslatorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void addsStylesheetStringsToDictionary() throws Exception {
        File xsl = tmp.newFile("page.xsl");
        // Of the four candidates only T_Address Book is new: T_Search is already a word, Plain
        // lacks the T_ prefix, and T_Bold sits in a b element, not a translate element.
        Files.write(xsl.toPath(), ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:template match=\"/\"><h1><translate>T_Address Book</translate></h1>"
            + "<p><translate>T_Search</translate><translate>Plain</translate><b>T_Bold</b></p>"
            + "</xsl:template></xsl:stylesheet>").getBytes("UTF-8"));
        File dic = tmp.newFile("dictionary.xml");
        Files.write(dic.toPath(), ("<dictionary><prefix>T_</prefix><translate>translate</translate>"
            + "<word key=\"T_Search\">Suchen</word></dictionary>").getBytes("UTF-8"));

        XMLTranslator.main(new String[] { xsl.getPath(), dic.getPath() });

        // The existing Suchen translation survives rather than being overwritten, and the file
        // comes back with an XML declaration and two-space indentation.
        assertEquals("<?xml version=\"1.0\"?><dictionary>\n"
            + "  <prefix>T_</prefix>\n"
            + "  <translate>translate</translate>\n"
            + "  <word key=\"T_Address Book\">Address Book</word>\n"
            + "  <word key=\"T_Search\">Suchen</word>\n"
            + "</dictionary>\n", new String(Files.readAllBytes(dic.toPath()), "UTF-8"));
    }
}
