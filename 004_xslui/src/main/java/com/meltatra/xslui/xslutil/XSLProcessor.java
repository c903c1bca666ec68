package com.meltatra.xslui.xslutil;

import java.io.OutputStream;
import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * XSLProcessor. Given an Document Instance, and an Document Style Sheet,
 * will produce an output according to the Style sheet transformation rules.
 *
 * The caller can provide an error handler to receive any exceptions that occur
 * when processing the XSLT code.
 */
public class XSLProcessor {
    /**
     * Built once in init and only read afterwards; a Templates object may be shared, so one
     * processor can serve many process() calls.
     */
    private Templates _templates = null;

    private static final String TRANSLETS_JAR = "iabs-translets.jar";
    private static final String TRANSLETS_PACKAGE = "com.sun.iabs.translets";
    /**
     * System property that must be present whenever translets are enabled; only its presence is
     * checked, not its value.
     */
    private static final String TRANSLETS_LIBPATH_PROPERTY = "com.sun.iabs.translets.libPath";

    /**
     * XSLProcessor Constructor from a Document. <br>
     * Note that a style sheet is required, just constructing a new XSLProcessor
     * object without a style sheet is not allowed.
     *
     * @param xslDoc
     *            a Document containing the XSL style sheet
     * @param xslCache
     *            a XSLIncludeResolver used to resolve any includes in the style
     *            sheet
     * @param errorHandler
     *            an XSLXMLLogHandler used to handle any errors encountered when
     *            constructing the style sheet
     * @param devID
     *            the name used for the XSLT translet when translets are
     *            enabled
     * @param useTranslets
     *            boolean flag. When true, the XSLTC transformer factory is
     *            used and the style sheet is compiled into a translet placed
     *            in the translets package.
     *
     * @exception XSLProcessingException
     *                if anything is incorrect with the stylesheet.
     */
    public XSLProcessor(Document xslDoc, XSLIncludeResolver xslCache,
            XSLXMLLogHandler errorHandler, String devID, boolean useTranslets)
            throws XSLProcessingException {
        try {
            // Any configuration failure, including a missing translet library path, reaches the
            // caller as XSLProcessingException with the message text only.
            init(xslDoc, xslCache, errorHandler, devID, useTranslets);
        } catch (TransformerConfigurationException e) {
            throw new XSLProcessingException("XSLProcessor: " + e.getMessage());
        }
    }

    /**
     * XSLProcessor Constructor from a Document. <br>
     * Note that a style sheet is required, just constructing a new XSLProcessor
     * object without a style sheet is not allowed. This constructor initializes
     * the XSLProcessor as if no include resolver, error handler or dev ID string
     * were specified.
     * @param xslDoc
     *            a Document containing the XSL style sheet
     *
     * @exception XSLProcessingException
     *                if anything is incorrect with the stylesheet.
     */
    public XSLProcessor(Document xslDoc) throws XSLProcessingException {
        try {
            // With no resolver or error handler, includes use the factory's default resolution and
            // errors its default listener.
            init(xslDoc, null, null, null, false);
        } catch (TransformerConfigurationException e) {
            throw new XSLProcessingException("XSLProcessor: " + e.getMessage());
        }
    }

    /**
     * Process a Document.
     *
     * @param xmlDoc
     *            a Document on which the stylesheet is applied
     * @param outputStream
     *            an output stream used to write the results of the XML
     *            processing
     * @exception XSLProcessingException
     *                if anything goes wrong with the transformation. (e.g. a
     *                malformed URL, ...)
     */
    public void process(Document xmlDoc, OutputStream outputStream)
            throws XSLProcessingException {
        Transformer transformer = null;

        // Both arguments are checked before a transformer is created, so a bad call creates none.
        if (null == xmlDoc) {
            throw new XSLProcessingException("XSLProcessor: xmlDoc null");
        }

        if (null == outputStream) {
            throw new XSLProcessingException("XSLProcessor: outputStream null");
        }

        // A new transformer is created from the compiled templates for each call.
        try {
            // A Transformer must not be used by two threads at once, while Templates may be; a
            // fresh one per call keeps concurrent process() calls apart.
            transformer = _templates.newTransformer();
        } catch (TransformerConfigurationException e) {
            throw new XSLProcessingException(
                    "XSLProcessor: transformer could not be created : " + e.getMessage());
        }

        if (null == transformer) {
            throw new XSLProcessingException("XSLProcessor: _transformer null");
        }

        try {
            // The DOM is read in place; the style sheet's own output settings decide method and
            // encoding of what is written.
            transformer.transform(new DOMSource(xmlDoc), new StreamResult(
                    outputStream));
        } catch (TransformerException e) {
            throw new XSLProcessingException("XSLProcessor: transform failed ("
                    + e.getMessage() + ")");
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

        // Exits with status 1 on wrong usage and on any parse or processing failure.
        if (2 != args.length) {
            System.err.println("Usage: XSLProcessor <XML file> <XSLT file>");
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
                System.err.println("Couldn't parse " + inputXMLFile + ":"
                        + e.getMessage());
                System.exit(1);
            }

            //
            // LoadXSL file
            //
            try {
                // Reuses the builder from the block above; a failure there has already exited, so
                // xmlDOM is set here.
                inputXSLDoc = xmlDOM.parse(inputXSLFile);
            } catch (XMLProcessingException e) {
                System.err.println("Couldn't parse " + inputXSLFile + ":"
                        + e.getMessage());
                System.exit(1);
            }
        }

        {
            //
            // Create new XSLProcessor and process the files
            //
            XSLProcessor xslp = null;
            try {
                xslp = new XSLProcessor(inputXSLDoc);
                xslp.process(inputXMLDoc, System.out);
            } catch ( XSLProcessingException e ) {
                System.err.println("Couldn't process " + inputXSLFile + " : " + e.getMessage());
                System.exit(1);
            }
        }
    }

    /**
     * Private initializer method
     */
    private void init(Document xslDoc, XSLIncludeResolver xslCache,
                                 XSLXMLLogHandler errorHandler, String devID,
                                 boolean useTranslets)
                throws TransformerConfigurationException {

        TransformerFactory tf = null;

        // Translets need the XSLTC factory and a library path; both are settled before any factory
        // is created.
        if (useTranslets) {
            // In order to have transformations always use XSLTC, set the
            // transformer factory global to org.apache.xalan.xsltc.trax.
            // TransformerFactoryImpl. The property
            // "com.sun.iabs.translets.libPath" must also be set when
            // translets are used.

            String key = "javax.xml.transform.TransformerFactory";
            String value = "org.apache.xalan.xsltc.trax.TransformerFactoryImpl";
            // This changes a JVM-wide property: every later TransformerFactory.newInstance() in
            // the process picks XSLTC, and it stays set even when the check below throws.
            Properties prop = System.getProperties();
            prop.put(key, value);
            System.setProperties(prop);

            String libPath = prop.getProperty(TRANSLETS_LIBPATH_PROPERTY);
            if (libPath == null) {
                throw new TransformerConfigurationException(
                     "Unable to determine the destination dir for XSLTC Translets.");
            }
        }

        // Must follow the property change above so the factory lookup picks XSLTC when translets
        // are enabled.
        tf = TransformerFactory.newInstance();

        if (useTranslets) {
            // These attributes are XSLTC-specific; devID becomes the translet name and
            // TRANSLETS_PACKAGE its package.
            tf.setAttribute("translet-name", devID);
            tf.setAttribute("package-name", TRANSLETS_PACKAGE);
        }

        // Listener and resolver are set before newTemplates so errors and includes met while
        // compiling go through them.
        if (errorHandler != null) {
            tf.setErrorListener(new XSLErrorHandler(errorHandler));
        }

        if (xslCache != null) {
            tf.setURIResolver(new XSLURIResolver(xslCache));
        }

        try {
            // The style sheet is compiled once here; with translets enabled this is where the
            // translet is generated.
            _templates = tf.newTemplates(new DOMSource(xslDoc));
        } catch (TransformerConfigurationException e) {
            throw new TransformerConfigurationException("XSLProcessor: " + e.getMessage());
        }
    }

    /**
     * Inner class 'XSLErrorHandler'
     *
     */
    private class XSLErrorHandler implements ErrorListener {
        private XSLXMLLogHandler _logHandler = null;

        XSLErrorHandler(XSLXMLLogHandler errorHandler) {
            _logHandler = errorHandler;
        }

        /**
         * Appends the locator's line when it isn't 0, with no space before it, e.g. "...(line =
         * 12)".
         */
        private String getParseExceptionInfo(TransformerException ex) {
            String systemId = ex.getMessageAndLocation();
            SourceLocator locator = ex.getLocator();

            if (null != locator) {
                final int line = locator.getLineNumber();
                if (0 != line) {
                    systemId += "(line = " + line + ")";
                }
            }

            return systemId;
        }

        /**
         * Handle warning errors. Used for information purpose only.
         *
         * @param exception The warning information encapsulated in a
         * transformer exception.
         * @throws TransformerException
         * @see javax.xml.transform.ErrorListener#warning(javax.xml.transform.TransformerException)
         */
        public void warning(TransformerException exception)
                throws TransformerException {
            // Warnings are logged at error level and never thrown, so processing continues.
            _logHandler.error("Warning: " + getParseExceptionInfo(exception));
        }

        /**
         * Treat error as fatal error. A fatal error will abort the
         * processing for the current file. For both error and fatal errors,
         * an exception will be thrown.
         *
         * @param exception The error information encapsulated in a
         * transformer exception.
         * @throws TransformerException
         * @see javax.xml.transform.ErrorListener#error(javax.xml.transform.TransformerException)
         */
        public void error(TransformerException exception)
                throws TransformerException {
            String errMsg = "Error: " + getParseExceptionInfo(exception);
            // Throwing here stops the compilation or transformation; the new exception keeps only
            // the formatted text, not the original exception or its locator.
            throw new TransformerException(errMsg);
        }

        /**
         * Handle fatal errors. For both error and fatal errors,
         * an exception will be thrown.
         *
         * @param exception The error information encapsulated in a
         * transformer exception.
         * @throws TransformerException
         * @see javax.xml.transform.ErrorListener#fatalError(javax.xml.transform.TransformerException)
         */
        public void fatalError(TransformerException exception)
                throws TransformerException {
            String errMsg = "Fatal Error: " + getParseExceptionInfo(exception);
            throw new TransformerException(errMsg);
        }
    }

    /**
     * Inner class 'XSLURIResolver'
     *
     */
    private class XSLURIResolver implements URIResolver {
        private XSLIncludeResolver _xslCache = null;

        XSLURIResolver(XSLIncludeResolver xslCache) {
            _xslCache = xslCache;
        }

        /**
         *
         * @param href An href attribute, which may be relative or absolute.
         * @param base The base URI against which the first argument will be made
         * absolute if the absolute URI is required.
         * @return A DOMSource wrapping the included style sheet.
         * @throws TransformerException if the URI cannot be mapped to a Source
         * object.
         * @see javax.xml.transform.URIResolver#resolve(String, String)
         */
        public Source resolve(String href, String base)
                                           throws TransformerException {

            // init installs this resolver only with a non-null cache, so this guards direct use
            // alone.
            if (_xslCache == null) {
                throw new TransformerException("XSLURIResolver: "
                             + "called without a cache " + href);
            }

            Document incXSL = null;

            try {
                // href is looked up exactly as given; base is not used, so relative includes are
                // resolved by the cache's own naming.
                incXSL = _xslCache.getXSLInclude(href);
            } catch (XSLProcessingException e) {
                throw new TransformerException("XSLURIResolver: "
                             + "Couldn't get " + href + " : "
                             + e.getMessage());
            }
            return new DOMSource(incXSL);
        }
    }
}
