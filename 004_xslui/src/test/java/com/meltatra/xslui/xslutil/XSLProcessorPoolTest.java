/*
 * Checks that a stylesheet fetched through XSLXMLCache.getXSLProcessorPool can include a sibling
 * file by bare name, resolved against the directory list given to the cache, and that the pooled
 * processor streams the transform's text output.
 */
package com.meltatra.xslui.xslutil;

import static org.junit.Assert.assertEquals;

import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.ui.XSLXMLCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An XSL transform through the XSLProcessorPool of the template cache, with an xsl:include that
 * the cache resolves by name in its path list.
 */
public class XSLProcessorPoolTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void transformWithInclude() throws Exception {
        File dir = tmp.getRoot();
        String xsl = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">";
        Files.write(new File(dir, "page.xsl").toPath(), (xsl
            + "<xsl:include href=\"row.xsl\"/><xsl:output method=\"text\"/>"
            + "<xsl:template match=\"/list\"><xsl:apply-templates select=\"item\"/></xsl:template>"
            + "</xsl:stylesheet>").getBytes("UTF-8"));
        // row.xsl supplies the item template that page.xsl reaches only through the include;
        // without it the built-in template would print the item text unbracketed, as ab.
        Files.write(new File(dir, "row.xsl").toPath(), (xsl
            + "<xsl:template match=\"item\">[<xsl:value-of select=\".\"/>]</xsl:template>"
            + "</xsl:stylesheet>").getBytes("UTF-8"));

        XSLXMLCache cache = new XSLXMLCache(false, Logging.getLogHandler());
        // The template is named relative to the single path entry, the temporary directory with a
        // trailing slash.
        XSLProcessorPool pool = cache.getXSLProcessorPool("page.xsl", null,
            new String[] { dir.getPath() + "/" });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pool.process(new XMLDOMBuilder().parse(new StringReader("<list><item>a</item><item>b</item></list>"),
            true), out, false);
        // Each item is wrapped in brackets by the included template, and the text output method
        // adds no XML declaration or markup.
        assertEquals("[a][b]", out.toString("UTF-8"));
    }
}
