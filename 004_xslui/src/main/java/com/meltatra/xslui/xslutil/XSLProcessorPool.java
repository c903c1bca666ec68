package com.meltatra.xslui.xslutil;

import java.io.OutputStream;

import org.w3c.dom.Document;

/**
 * XSLProcessorPool. Given an Xml Document Instance, and an Xsl StyleSheet,
 * will apply the XSL to the XML producing an output.
 *
 * The pool keeps a single XSLProcessor and creates a new one whenever
 * one of its settings changes.
 *
 */
public class XSLProcessorPool {
    /**
     * The style sheet from which _xslProcessor is built.
     */
    private Document _xslDoc = null;

    /**
     * Built lazily from the current settings; null means the next process() call builds a new one.
     */
    private XSLProcessor _xslProcessor = null;

    private XSLIncludeResolver _xslCache = null;

    private XSLXMLLogHandler _errorHandler = null;
    
    private String _id = null;

    /**
     * Default Constructor.
     */
    public XSLProcessorPool() {
        _xslDoc = null;
        _xslCache = null;
        _errorHandler = null;
    }

    /**
     * Set the XSL style sheet to be used to process the XML Document.
     *
     * @param xslDoc
     *            the XML document containing the XSL style sheet.
     */
    public synchronized void setXSLDoc(Document xslDoc) {
        // clear() runs after the swap, under the same lock as process().
        _xslDoc = xslDoc;
        clear();
    }

    /**
     * Get the XSL style sheet associated with this processor pool.
     *
     * @return the style sheet as an XMLDocument
     */
    public Document getXSLDoc() {
        return _xslDoc;
    }

    /**
     * Set the cache used to resolve XSL includes.
     *
     * @param xslCache the XMLCache.
     */
    public void setCacheHandler(XSLIncludeResolver xslCache) {
        // Every setter drops the cached processor so the next process() builds one from all
        // current settings.
        _xslCache = xslCache;
        clear();
    }

    /**
     * Set the error handler to be used by real XSLProcessor objects in the
     * pool.
     *
     * @param errorHandler the XSLXMLLogHandler.
     */
    public void setErrorHandler(XSLXMLLogHandler errorHandler) {
        _errorHandler = errorHandler;
        clear();
    }

    /**
     * Set the ID to be used as the translet name in the event
     * that this processor will contain a translet version of the stylesheet.
     *
     * @param id the String.
     */
    public void setId(String id) {
        _id = id;
        clear();
    }

    /**
     * Process an XML Document.
     *
     * @param xmlDoc
     *            a Document on which the stylesheet is applied
     * @exception XSLProcessingException
     *                if anything goes wrong with the transformation. (e.g. a
     *                malformed URL)
     */
    public void process(Document xmlDoc, OutputStream outputStream,
    								boolean useTranslets)
            throws XSLProcessingException {
        XSLProcessor xslProc = null;

        // A style sheet must be set first.
        synchronized (this) {
            // useTranslets is read only when a processor is built; later calls reuse it whatever
            // flag they pass, until a setter or clear() drops it.
            if (null == _xslProcessor) {
                _xslProcessor = new XSLProcessor(_xslDoc, _xslCache,
                												_errorHandler,
                												_id, useTranslets);
            }
            xslProc = _xslProcessor;
        }

        // Runs outside the lock so transformations can proceed in parallel; each call gets its own
        // Transformer.
        xslProc.process(xmlDoc, outputStream);
    }

    /**
     * Sets the pool's XSLProcessor to null
     */
    public void clear() {
        // Uses the same lock as process() and setXSLDoc().
        synchronized (this) {
            _xslProcessor = null;
        }
    }

    /**
     * Test entry point.
     */
    public static void main(String[] args) {
        String inputXMLFile;
        String inputXSLFile;
        Document inputXMLDoc = null;
        Document inputXSLDoc = null;

        if (2 != args.length) {
            System.err.println("Usage: XSLProcessorPool <XML file> <XSLT file>");
            System.exit(1);
        }

        inputXMLFile = args[0];
        inputXSLFile = args[1];

        {
            //
            // LoadXML file
            //
            XMLDOMBuilder xmlDOM = null;
            try {
                xmlDOM = new XMLDOMBuilder();
                inputXMLDoc = xmlDOM.parse(inputXMLFile);
            } catch (XMLProcessingException e) {
                System.err.println("Couldn't parse " + inputXMLFile + " : "
                        + e.getMessage());
                System.exit(1);
            }

            //
            // LoadXSL file
            //
            try {
                inputXSLDoc = xmlDOM.parse(inputXSLFile);
            } catch (XMLProcessingException e) {
                System.err.println("Couldn't parse " + inputXSLFile + " : "
                        + e.getMessage());
                System.exit(1);
            }
        }

        {
            //
            // Create new XSLProcessor and process the files
            //
            XSLProcessorPool xslp = null;
            try {
                // Only the style sheet is set: no resolver, error handler or id, and translets
                // off.
                xslp = new XSLProcessorPool();
                xslp.setXSLDoc(inputXSLDoc);
                xslp.process(inputXMLDoc, System.out, false);
            } catch (XSLProcessingException e) {
                System.err.println("Couldn't process " + inputXSLFile + " : "
                        + e.getMessage());
                System.exit(1);
            }
        }
    }
}
