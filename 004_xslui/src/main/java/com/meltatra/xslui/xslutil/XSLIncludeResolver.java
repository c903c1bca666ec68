package com.meltatra.xslui.xslutil;

import org.w3c.dom.Document;

/**
 * Hands the XSL processor the document of an xsl:include or xsl:import, found by its href.
 */
public interface XSLIncludeResolver {

    public Document getXSLInclude(String href) throws XSLProcessingException;
}
