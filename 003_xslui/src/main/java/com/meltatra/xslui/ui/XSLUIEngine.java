package com.meltatra.xslui.ui;

import com.meltatra.xslui.dbtrans.DbTransException;
import com.meltatra.xslui.dbtrans.DbTranslation;
import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XMLDOMContentHandler;
import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.meltatra.xslui.xslutil.XSLProcessingException;
import com.meltatra.xslui.xslutil.XSLProcessorPool;
import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 *	The <code>XSLUIEngine</code> class is the central component
 *	of the UI framework that controls the process of getting the
 *	DTD-based XML templates, expanding them and sending them to
 *	the client, in the form of a marked-up document or an already
 *	formated document using XML-style sheets to generate the markup.
 *	For performance reasons this class caches the templates, style
 *	sheets, and stylesheet extensions.
 *	<br><br>
 *	This objec is initialized by reading a properties file,
 *	typically <code>xsluiengine.properties</code>, to set some
 *	configuration parameters.  Some of the properties are used
 *	to dynamically load handler classes used to process DOM trees
 *	in XSLUIs.
 *	<br><br>
 */
public class XSLUIEngine
{
/**
 *	Main configuration filename
 */
public static final String CONFIG_FILENAME = "xsluiengine.properties";

/**
 *	Configuration key word for Reload on change
 */
public static final String CONFIG_RELOADONCHANGE = "reloadonchange";

/**
 *	Configuration key word for turning on/off use of translets
 */
public static final String CONFIG_USETRANSLETS = "useTranslets";

/**
 *	Document element handler configuration prefix
 */
public static final String CONFIG_XMLHANDLER_PREFIX = "xmlhandler.";

/**
 *	Document element handler xlate path configuration postfix.
 */
public static final String CONFIG_HANDLER_XLATEPATH = ".xlatepath";

/**
 *	Xsl ui locator handler configuration keyword
 */
public static final String CONFIG_XSLUILOCATORHANDLER = "xsluilocatorhandler";

/**
 *	Form handler configuration prefix
 */
public static final String CONFIG_FORMHANDLER_PREFIX = "formhandler.";

/**
 *	Form handler configuration keyword for name of HTML
 *  	attribute used to represent the action.
 */
public static final String CONFIG_FORMHANDLER_ACTION = "actionattributename";

/**
 *	Form handler configuration postfix to specify the next view.
 */
public static final String CONFIG_FORMHANDLER_NEXTVIEW = ".nextview";

/**
 *	Form handler configuration postfix to specify the error view.
 */
public static final String CONFIG_FORMHANDLER_ERRORVIEW = ".errorview";

/**
 *	Post processing handler configuration prefix
 */
public static final String CONFIG_PROCHANDLER_PREFIX = "prochandler.";

/**
 *	Configuration keyword for the UI root path
 */
public static final String CONFIG_ROOTPATH = "defaultxsluilocatorhandler.rootpath";

/**
 *	HashMap containing table of handler objects.
 */
private HashMap _elementHandlerTable = null;

/**
 * Form handlers keyed by action name, matched against the action request parameter.
 */
private HashMap _formHandlerTable = null;

/**
 * Processing handlers keyed by tag, matched against the stylesheet href.
 */
private HashMap _procHandlerTable = null;

/**
 *	Pointer to the XML document cache.
 */
private XSLXMLCache _xslxmlCache = null;

/**
 *	Pointer to a locator handler used to
 *	dynamically find the templates to process.
 */
private XSLUILocatorHandler _locatorHandler = null;

/**
 *	XSLProcessor's log handler
 */
private XSLXMLLogHandler _logHandler = null;

/**
 *	XMLDOM builder class
 */
private XMLDOMBuilder _xmlBuilder = null;

private boolean _useGzip = false;

/**
 * Passed to every XSL processor pool call.
 */
private boolean _useTranslets = false;

private String _formActionAttribute = null;

/**
 * Index 0 is Sunday, matching Calendar.DAY_OF_WEEK minus 1.
 */
private String[] _weekday = {"Sun","Mon","Tue","Wed","Thu","Fri","Sat"};

private String _uiRootPath = null;

/**
 *	Constructor
 *
 *	@param configDir		Configuration file directory
 *	@param logHandler		XMLProcessor log handler
 */
public XSLUIEngine(File configDir, XSLXMLLogHandler logHandler) throws IOException
{
	// read configuration file
	_logHandler = logHandler;
	PropertyReader props = null;
	try {
		props = new PropertyReader(configDir, CONFIG_FILENAME);
	} catch (Exception e) {
		throw new IOException ("XSLUIEngine: can't open configuration file at "
			+configDir.toString()+" : "+e.getMessage());
	}

	boolean reloadOnChange = props.getBooleanProperty(
		CONFIG_RELOADONCHANGE, "false");

	// The root path is relative to configDir and defaults to "../ui". Its absolute form feeds both
	// the cache and isWithinRootPath.
	String rootPath = props.getStringProperty(CONFIG_ROOTPATH, "../ui");

	File rootPathFile = new File(configDir, rootPath);
  	_uiRootPath = rootPathFile.getAbsolutePath();

	// create the template cache
	_xslxmlCache = new XSLXMLCache(reloadOnChange,
		_logHandler, _uiRootPath);

	_useTranslets = props.getBooleanProperty(CONFIG_USETRANSLETS, "false");

	_formActionAttribute = props.getStringProperty(
		CONFIG_FORMHANDLER_PREFIX + CONFIG_FORMHANDLER_ACTION, "myaction");

	// initialize the element handler
	_elementHandlerTable = new HashMap();

	// Handlers are loaded before the locator. One handler is loaded for each key the reader
	// returns for the prefix and ".class".
	Enumeration keys = props.getKeyProperty(CONFIG_XMLHANDLER_PREFIX, ".class");
	while (keys.hasMoreElements()) {
		String key = (String)keys.nextElement();
		loadXMLHandler(props, key);
	}

	_formHandlerTable = new HashMap();

	keys = props.getKeyProperty(CONFIG_FORMHANDLER_PREFIX, ".class");
	while (keys.hasMoreElements()) {
		String key = (String)keys.nextElement();
		loadFormHandler(props, key);
	}

	_procHandlerTable = new HashMap();

	keys = props.getKeyProperty(CONFIG_PROCHANDLER_PREFIX, ".class");
	while (keys.hasMoreElements()) {
		String key = (String)keys.nextElement();
		loadProcHandler(props, key);
	}

	// initialize the locator
	try {
		_locatorHandler = (XSLUILocatorHandler)props.getObjectProperty(
			CONFIG_XSLUILOCATORHANDLER, false);
	} catch (Exception e) {
		e.printStackTrace();
		throw new IOException ("XSLUIEngine: couldn't load locator: "+e.getMessage());
	}
	// A configured-but-empty locator is treated like a load failure.
	if ( _locatorHandler == null ) {
		throw new IOException ("XSLUIEngine: couldn't load locator: "+CONFIG_XSLUILOCATORHANDLER);
	}
	// The locator receives all properties. A false init aborts construction.
	boolean init = _locatorHandler.init(configDir, props.getProperties(), _logHandler);
	if (!init) {
		throw new IOException ("XSLUIEngine: couldn't initialize locator");
	}
	try {
		_xmlBuilder = new XMLDOMBuilder(_logHandler);
	} catch (XMLProcessingException e) {
		throw new IOException ("XSLUIEngine.process: Couldn't create XMLDOMBuilder: "+e.getMessage());
	}
}

/**
 *	Process an incoming HTTP Request
 *
 *	@param httpRequest	HTTP Request to process
 *	@param httpResponse	HTTP response to send the request back
 *	@param viewName		View to render (for HTML) or Template to
 *				inject response (for XML/XSL)
 */
public void process (HttpServletRequest httpRequest, HttpServletResponse httpResponse,
		String viewName)
	throws IOException
{
	// Retrieve Servlet's locator from UI Manager
	Date	start = new Date();
	XSLUILocator locator = _locatorHandler.getLocator(httpRequest);
	if (locator == null) {
		// Couldn't find locator: cannot reconstruct a valid path
		httpResponse.sendError (HttpServletResponse.SC_NOT_FOUND,
			"XSLUIEngine.process: couldn't find locator");
		return;
	}

	Element errorRootElt = null;

	// Create an XML tree for error logs
	Document errorDoc = _xmlBuilder.newDocument();
	try {
		errorRootElt = errorDoc.createElement("errormessages");
	} catch (DOMException dome) {
		if ( _logHandler.isLogEnabled() )
			_logHandler.error ("XSLUIEngine.process: Could not create errorRootElt: "+dome.getMessage());
	}

	String action = null;
	String nextView = null;
	nextView = httpRequest.getParameter("nextview");
	// A nextview from the request is used only if it resolves inside the UI root. Otherwise it is
	// dropped and the form handler's configured view applies.
	if ( (nextView != null) && (nextView.length() > 0) && !isWithinRootPath(nextView) ) {
		if ( _logHandler.isLogEnabled() )
			_logHandler.error ("XSLUIEngine.process: invalid next view: "+nextView);
		nextView = null;
	}
	String[] actions = httpRequest.getParameterValues(_formActionAttribute);

	if ( actions != null ) {
		// Exactly one non-empty action value runs a form handler. Several values are only logged
		// and no handler runs. An unknown action leaves viewName unchanged.
		if ( actions.length == 1 ) {
			if ( actions[0].length() > 0 ) {
				action = actions[0];
				FormHandler formHandler = (FormHandler)_formHandlerTable.get(action);
				if (formHandler != null) {
					boolean result = formHandler.process(httpRequest, errorRootElt);
					// On success the request's nextview wins over the configured next view. Either
					// view may be null, which falls back to the locator's template below.
					if (result) {
						if ( (nextView != null) && (nextView.length() > 0) )
							viewName = nextView;
						else
							viewName = formHandler.getNextView();
					} else {
						viewName = formHandler.getErrorView();
					}
				} else {
                			if (_logHandler.isLogEnabled())
                   				_logHandler.error ("XSLUIEngine.process: unrecognized action: "+action);
				}
			}
		} else if ( _logHandler.isLogEnabled() ) {
                       _logHandler.error ("XSLUIEngine.process: more than one action: "+actions.length);
		}
	}

	if (viewName == null) {
		// no overriding view: use default template
		viewName = locator.getXMLTemplate();
		if (viewName == null) {
			// Couldn't find template name
			httpResponse.sendError (HttpServletResponse.SC_NOT_FOUND,
				"XSLUIEngine.process: Couldn't find template name");
			return;
		}
	}


	// Other extensions are replaced with ".xml": "page.html" becomes "page.xml", and "page"
	// becomes "page.xml". A leading dot (dotPos 0) is kept, so ".x" becomes ".x.xml".
	if ( !viewName.endsWith(".xml") && !viewName.endsWith(".xsl")) {

		int dotPos = viewName.lastIndexOf(".");
		if ( dotPos > 0 ) {
			viewName = viewName.substring(0, dotPos)+".xml";
		} else {
			viewName += ".xml";
		}
	}

	String[] pathList = locator.getPathList();
	if (pathList == null) {
		// Couldn't find path list
		httpResponse.sendError (HttpServletResponse.SC_NOT_FOUND,
			"XSLUIEngine.process: Couldn't find path list");
		return;
	}

	String     	dictionaryName = locator.getDictionaryName();
	OutputStream 	output = httpResponse.getOutputStream();
	Document    	XMLDoc = null;

	// Get XML tree from loader
	CacheableXML cacheable = null;
	try {
		cacheable = _xslxmlCache.getXMLTemplateCacheable(viewName, pathList);
	} catch (XMLProcessingException e) {
		// A template load error is written into the response body as a stack trace.
		e.printStackTrace(new PrintStream(output));
		return;
	}

	if (cacheable == null) {
		// Couldn't find template
		httpResponse.sendError (HttpServletResponse.SC_NOT_FOUND,
			"XSLUIEngine.process: couldn't find template Document "+viewName);
		output.close();
		return;
	}
	XMLDoc = (Document) cacheable.getObject();
	if ( XMLDoc == null) {
		// Couldn't find XML document
		httpResponse.sendError (HttpServletResponse.SC_NOT_FOUND,
			"XSLUIEngine.process: couldn't find XML Document "+viewName);
		output.close();
		return;
	}

	ProcInstruction pi = new ProcInstruction(XMLDoc);
	String hRef = pi.getHRef();

	// Without a stylesheet href the document is a plain template. Its cached bytes are sent as-is
	// with caching headers, and no expansion or handlers run.
	if ( hRef == null) {

		if ( dictionaryName != null ) {
			try {
				// With a dictionary name the translated variant replaces the first lookup. Its
				// load time then drives the Last-Modified and 304 checks.
				cacheable = _xslxmlCache.getXMLTemplateCacheable(viewName, dictionaryName, pathList);
			} catch (XMLProcessingException e) {
				e.printStackTrace(new PrintStream(output));
				return;
			}

			// A missing translated template raises IOException rather than sending a 404.
			if (cacheable == null) {
				// Couldn't find translated template
				throw new IOException ("XSLUIEngine.process: Couldn't find translated template Document");
			}

			XMLDoc = (Document) cacheable.getObject();
			if ( XMLDoc == null) {
				// Couldn't find XML document
				throw new IOException ( "XSLUIEngine.process: Couldn't find XML translated Document "+viewName);
			}
		}

		// this is a template: check for If-Modified-Since, and return
		// a 304 response if original document not changed
		long lastLoaded = cacheable.getLastLoaded();
		Date lastModified = new Date(lastLoaded);
		long ifModifiedSince = httpRequest.getDateHeader("If-Modified-Since");
		// getDateHeader returns -1 when the header is absent, so only a real date gets a 304. HTTP
		// dates carry whole seconds while lastLoaded is in milliseconds, so a gap under 1000 ms
		// counts as unchanged. For example, lastLoaded 10,000,750 and a header of 10,000,000
		// differ by 750, which returns 304. A header later than lastLoaded gives a negative gap
		// and also returns 304.
		if ((ifModifiedSince >= 0) && ((lastLoaded - ifModifiedSince) < 1000)) {
			if ( _logHandler.isLogEnabled() )
				_logHandler.debug( "XSLUIEngine.process GET request for file : "
                        		+viewName+". " + "Client cached file up to date. "
                        		+ "Returning status " + HttpServletResponse.SC_NOT_MODIFIED + ".");
			httpResponse.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
		} else {
			Calendar cal=Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			cal.setTime(lastModified);
			// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes _weekday
			// 0..6. toGMTString gives the date without a weekday, so the weekday is prefixed to
			// form the Last-Modified value.
			String dow = _weekday[cal.get(Calendar.DAY_OF_WEEK)-1];
			byte[] xmlContent = cacheable.getXMLContent();
			httpResponse.setContentType("text/xml");
			httpResponse.setHeader("Last-Modified",
				dow+ ", "+lastModified.toGMTString());
			httpResponse.setHeader("Content-Length",
				String.valueOf (xmlContent.length));
			output.write(xmlContent);
		}
		output.close();
		return;
	}

	Date preProcessing = new Date();

	XMLExpandHandler handler = new XMLExpandHandler(this, httpRequest, _elementHandlerTable, errorDoc, errorRootElt);

	Document expandedDoc = null;
	try {
		expandedDoc = _xmlBuilder.newDocument(XMLDoc);
		// A DOM document holds one document element, so the copied root is removed before the
		// expanded copy of the template root is appended.
		expandedDoc.removeChild(expandedDoc.getDocumentElement());
		Element srcElement = XMLDoc.getDocumentElement();
		Node resultElement = _xmlBuilder.copyNode(srcElement,
			expandedDoc, handler);
		expandedDoc.appendChild(resultElement);
		// Errors recorded by form and element handlers are attached under the expanded root only
		// when at least one was recorded.
		if ( errorRootElt.hasChildNodes() ) {
			expandedDoc.getDocumentElement().appendChild(_xmlBuilder.copyNode(errorRootElt, expandedDoc));
		}
	} catch (XMLProcessingException xpe) {
		throw new IOException("XSLUIEngine.process: Error while expanding tree: "+xpe.getMessage());
	}

	Date   expandDate = new Date();

	// Set Session string attribute into top element.
	String rootElement = httpResponse.encodeURL("/");
	// Dropping the leading "/" keeps only what the container appended to carry the session, which
	// is empty when nothing is appended.
	rootElement = rootElement.substring(1, rootElement.length());
	Element topElem = expandedDoc.getDocumentElement();
	topElem.setAttribute("sessionstring", rootElement);

	// Set the context URI
	String contextPath = httpRequest.getContextPath();
	// A null or blank context path is stored as an empty attribute.
	if ((contextPath == null) || (contextPath != null && contextPath.trim().length() == 0)) {
		contextPath = "";
	}
	topElem.setAttribute("contexturi", contextPath);

	// Set the UI action (received from HTTP).
	if ( action != null )
		topElem.setAttribute("uiaction", action);

	// Set next view in the top XML element
	if ( viewName.equalsIgnoreCase(nextView) || (nextView == null) ) {
		topElem.setAttribute("nextview", "");
	} else {
		topElem.setAttribute("nextview", nextView);
	}

	String dumpXML = httpRequest.getParameter("dumpXML");
	// The request parameter overrides the template's dumpXML attribute. Only the value "1"
	// triggers the dump.
	if (dumpXML == null) {
		dumpXML = topElem.getAttribute("dumpXML");
	}
	if ((dumpXML != null) && dumpXML.equals("1")) {
		Date startDumpDate = new Date();
		httpResponse.setContentType("text/xml");
		try {
			// Remove all PI javascript tree from document
			// because we don't need them anymore and they
			// can corrupt dump text.
			Node child = expandedDoc.getFirstChild();
			while (child != null) {
				// The next sibling is taken before removal, since a removed node has no sibling.
				Node next = child.getNextSibling();
				if ( child.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE )
					expandedDoc.removeChild(child);
				child = next;
			}
			XMLDOMBuilder.dumpNode(expandedDoc, output);
		} catch (XMLProcessingException e) {
			throw new IOException("XSLUIEngine.process: Couldn't dump expanded XML"+viewName+" : "+e.getMessage());
		}
		output.close();

		if ( _logHandler.isLogEnabled() ) {
			Date    endDumpDate = new Date();
			Date    finalDate = new Date();
 			long    totalTime = Math.max(1, finalDate.getTime() - start.getTime());
 			long    preTime = preProcessing.getTime() - start.getTime();
 			long    expandTime = expandDate.getTime() - preProcessing.getTime();
 			long    interTime = startDumpDate.getTime() - expandDate.getTime();
 			long    dumpTime = endDumpDate.getTime() - startDumpDate.getTime();
 			long    finalTime = finalDate.getTime() - endDumpDate.getTime();

 			_logHandler.debug ("Total       time: "+totalTime);
 			_logHandler.debug ("Preprocess  time: "+preTime+" ("+(preTime*100/totalTime)+"%)");
 			_logHandler.debug ("Expand      time: "+expandTime+" ("+(expandTime*100/totalTime)+"%)");
 			// Times are in milliseconds and percentages are integer: a total of 200 with expand 50
 			// gives 25%.
 			_logHandler.debug ("Inter proc  time: "+interTime+" ("+(interTime*100/totalTime)+"%)");
 			_logHandler.debug ("Dumping     time: "+dumpTime+" ("+(dumpTime*100/totalTime)+"%)");
		}
		return;
	}

	if ( pi.isTypeXSL() ) {
		// The expanded XML is sent with its stylesheet processing instruction intact, so the
		// client applies the stylesheet.
		if ( locator.supportClientXSLProcessing() ) {
			Date startDumpDate = new Date();
			httpResponse.setContentType("text/xml");
			try {
				XMLDOMBuilder.dumpNode(expandedDoc, output);
			} catch (XMLProcessingException e) {
				throw new IOException("XSLUIEngine.process: Couldn't dump expanded XML"+viewName+" : "+e.getMessage());
			}
			Date endDumpDate = new Date();
			output.close();

			Date finalDate = new Date();
			long    totalTime = Math.max(1, finalDate.getTime() - start.getTime());
			long    preTime = preProcessing.getTime() - start.getTime();
			long    expandTime = expandDate.getTime() - preProcessing.getTime();
			long    interTime = startDumpDate.getTime() - expandDate.getTime();
			long    dumpTime = endDumpDate.getTime() - startDumpDate.getTime();
			long    finalTime = finalDate.getTime() - endDumpDate.getTime();

			_logHandler.debug ("Total       time: "+totalTime);
			_logHandler.debug ("Preprocess  time: "+preTime+" ("+(preTime*100/totalTime)+"%)");
			_logHandler.debug ("Expand      time: "+expandTime+" ("+(expandTime*100/totalTime)+"%)");
			_logHandler.debug ("Inter proc  time: "+interTime+" ("+(interTime*100/totalTime)+"%)");
			_logHandler.debug ("Dumping     time: "+dumpTime+" ("+(dumpTime*100/totalTime)+"%)");

			return;
		}
	}

	// The root attributes choose the content type and charset. The defaults give "text/html;
	// charset=UTF-8".
	String defaultMimeType = topElem.getAttribute("content-type");
	if ((defaultMimeType == null) || (defaultMimeType.length() <= 0)) {
		defaultMimeType = "text/html";
	}
   	String defaultCharSet = topElem.getAttribute("charset");
    	if ((defaultCharSet == null) || (defaultCharSet.length() <= 0)) {
        	defaultCharSet = "UTF-8";
    	}
	httpResponse.setContentType(defaultMimeType + "; " + "charset" + "=" +defaultCharSet);

	// process document, use XSL only for .xsl documents
	if ( !pi.isTypeXSL() ) {
		// process using external handler
		ProcessingHandler procHandler = (ProcessingHandler)_procHandlerTable.get(hRef);
		if (procHandler != null) {
			// Arguments are: HTTP Request, an XML document to process with OutputStream to get the result.
			try {
				procHandler.process(httpRequest, expandedDoc, output);
			} catch (Exception e) {
				_logHandler.error("ProcessingHandler hook: Error while processing: "+e.getClass()+": "+e.getMessage());
				e.printStackTrace();
			}
			output.close();
			return;
		} else {
			_logHandler.error("ProcessingHandler hook: hook not found: "+hRef);
		}
		// fall-thru to process w/ XSL (useful as default handler)
	}

	XSLProcessorPool procPool = null;
	try {
		procPool = _xslxmlCache.getXSLProcessorPool(hRef, dictionaryName, pathList);
	} catch (XMLProcessingException e) {
		e.printStackTrace(new PrintStream(output));
		return;
	}

	if (procPool == null) {
		throw new IOException ("XSLUIEngine.process: Couldn't find XSLProcessorPool: "+hRef );
	}
	Date startProcessDate = new Date();
	try {
		// On an XSL error the message and stack trace are appended to whatever output was already
		// written.
		procPool.process(expandedDoc, output, _useTranslets);
	} catch (XSLProcessingException xpe) {
		// Server error: dump errors at the end
		// of result output.
		PrintStream errorOutput = new PrintStream(output);
		errorOutput.println("Error while processing "+hRef);
		xpe.printStackTrace(errorOutput);
		return;
	}
	Date endProcessDate = new Date();
	output.close();

	Date finalDate = new Date();
	long    totalTime = Math.max(1, finalDate.getTime() - start.getTime());
	long    preTime = preProcessing.getTime() - start.getTime();
	long    expandTime = expandDate.getTime() - preProcessing.getTime();
	long    interTime = startProcessDate.getTime() - expandDate.getTime();
	long    procTime = endProcessDate.getTime() - startProcessDate.getTime();
	long    finalTime = finalDate.getTime() - endProcessDate.getTime();

	_logHandler.debug ("Total       time: "+totalTime);
	_logHandler.debug ("Preprocess  time: "+preTime+" ("+(preTime*100/totalTime)+"%)");
	_logHandler.debug ("Expand      time: "+expandTime+" ("+(expandTime*100/totalTime)+"%)");
	_logHandler.debug ("Inter proc  time: "+interTime+" ("+(interTime*100/totalTime)+"%)");
	_logHandler.debug ("Process     time: "+procTime+" ("+(procTime*100/totalTime)+"%)");
	_logHandler.debug ("Final       time: "+finalTime+" ("+(finalTime*100/totalTime)+"%)");
}

/**
 *	XMLDOM Handler used for XML expansion
 */
private static class XMLExpandHandler extends XMLDOMContentHandler {

	private HashMap _elementHandlerTable = null;

	private HttpServletRequest _httpRequest = null;

	private Document _errorDoc = null;
	private Element _errorRootElt = null;

	private final XSLUIEngine outer;

	public XMLExpandHandler (XSLUIEngine uiEngine, HttpServletRequest httpRequest, HashMap handlerTable,
		Document errorDoc, Element errorRootElt)
	{
		this.outer = uiEngine;
		_elementHandlerTable = handlerTable;
		_httpRequest = httpRequest;
		_errorDoc = errorDoc;
		_errorRootElt = errorRootElt;
	}

	/**
	 * Runs the element's handler before the element is expanded. Elements without a handler are
	 * copied unchanged, and handler exceptions are logged without stopping expansion.
	 */
	public void preElementHandler (Element elt, Document destDoc)
	{
		// Find a handler for the element
		ElementHandler handler = (ElementHandler)_elementHandlerTable.get(elt.getTagName());
		if (handler == null) {
			return;
		}
		try {
			handler.preExpand(_httpRequest, elt, _errorRootElt);
		} catch (Exception e) {
			outer._logHandler.error ("XMLExpandHandler.preElementHandler: Error while pre-processing <"+elt.getTagName()+">: "+e.getClass()+": "+e.getMessage());
		}
	}

	public void elementHandler (Element elt, Document destDoc)
	{
		// Find a handler for the element
		ElementHandler handler = (ElementHandler)_elementHandlerTable.get(elt.getTagName());
		if (handler == null) {
			return;
		}
		try {
			handler.expand(_httpRequest, elt, _errorRootElt);
		} catch (Exception e) {
			outer._logHandler.error ("XMLExpandHandler.elementHandler: Error while processing <"+elt.getTagName()+">: "+e.getClass()+": "+e.getMessage());
		}
	}
};

/**
 *	Class managing the Processing instruction
 */
private class ProcInstruction {

	private String _type = null;
	private String _href = null;

	public ProcInstruction (Document doc)
	{
		// Get original handler hint from xml:stylesheet P.I.
		Node node = doc.getFirstChild();
		// Only nodes before the first element are scanned. A later processing instruction replaces
		// the type and href only if both parse; otherwise the earlier values stay.
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				break;
			}
			if ( node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE ) {
				// Set the top element with xml:stylesheet callback
				String xmlStyleSheet = ((ProcessingInstruction)node).getData();
				if (xmlStyleSheet != null) {
					// skip the attribute name, '=' and the opening quote
					int typeIndex = xmlStyleSheet.indexOf("type");
					if (typeIndex != -1) {
						// Adding the name length plus 2 assumes the form name="value" with no
						// spaces and double quotes. For data type="text/xsl" href="main.xsl", type
						// starts at 6 and ends at the quote at 14, giving "text/xsl". href starts
						// at 22 and ends at 30, giving "main.xsl".
						typeIndex += "type".length()+2;
						int typeNameIndex = xmlStyleSheet.indexOf("\"", typeIndex);
						if (typeNameIndex != -1) {
							int hrefIndex = xmlStyleSheet.indexOf("href");
							if (hrefIndex != -1) {
								hrefIndex += "href".length()+2;
								int hrefNameEndIndex = xmlStyleSheet.indexOf("\"", hrefIndex);
								if (hrefNameEndIndex != -1) {
									_type = xmlStyleSheet.substring(typeIndex, typeNameIndex);
									_href = xmlStyleSheet.substring(hrefIndex, hrefNameEndIndex);
								}
							}
						}
					}
				}
			}
			node = node.getNextSibling();
		}
	}

	public String getType()
	{
		return _type;
	}

	public String getHRef()
	{
		return _href;
	}

	public boolean isTypeXSL()
	{
		// Only the exact type "text/xsl" counts as XSL.
		if ( (_type != null) && _type.equals("text/xsl") )
			return true;
		return false;
	}
};

private boolean isWithinRootPath(String name)
{
	// Absolute names are rejected before resolving, since only names relative to the UI root are
	// accepted.
	if (new File(name).isAbsolute()) {
		return false;
	}
	try {
		String root = new File(_uiRootPath).getCanonicalPath();
		String target = new File(_uiRootPath, name).getCanonicalPath();
		// A separator is appended so that a sibling such as /ui2 is not taken to be inside /ui.
		// Canonical paths resolve ".." and links before the comparison, so "../x" is rejected.
		String prefix = root.endsWith(File.separator) ? root : root + File.separator;
		return target.equals(root) || target.startsWith(prefix);
	} catch (IOException e) {
		return false;
	}
}

private void loadXMLHandler(PropertyReader props, String tag)
{
	ElementHandler handler = null;
	try {
		handler = (ElementHandler)props.getObjectProperty(
			CONFIG_XMLHANDLER_PREFIX + tag, false);
	} catch (Exception e) {
		e.printStackTrace();
		_logHandler.error ("XSLUIEngine: couldn't load "+tag+" : "+e.getMessage());
		return;
	}
	// The handler is registered under its tag only if init succeeds and any configured translation
	// database loads.
	boolean init = handler.init(props, _logHandler);
	if (init) {
		// handler valid: add it to the list
		File transFile = props.getFileProperty(
			CONFIG_XMLHANDLER_PREFIX + tag + CONFIG_HANDLER_XLATEPATH, "");
		// A non-null file attaches a translator. If it fails to load, the handler is not
		// registered.
		if (transFile != null) {
			DbTranslation translator = null;
			try {
				translator = new DbTranslation(transFile);
			} catch (Exception e) {
				_logHandler.error ("XSLUIEngine: couldn't load xlator for " +
					tag + " : " + e + " : " + e.getMessage());
				return;
			}
			handler.setTranslator(translator);
		}
		_elementHandlerTable.put(tag, handler);
		_logHandler.debug ("XSLUIEngine.loadElementHandler: adding a handler for element "+tag);
	} else {
		// handler invalid
		_logHandler.error ("XSLUIEngine: couldn't initialize "+tag);
	}

}

private void loadFormHandler(PropertyReader props, String actionName)
{
	FormHandler handler = null;
	// A repeated action key keeps the first handler.
	handler = (FormHandler)_formHandlerTable.get(actionName);
	if (handler != null) {
		return;
	}
	try {
		handler = (FormHandler)props.getObjectProperty(
			CONFIG_FORMHANDLER_PREFIX + actionName, false);
	} catch (Exception e) {
		_logHandler.error ("XSLUIEngine.loadFormHandler: couldn't load "+actionName+" : "+e.getMessage());
		e.printStackTrace();
		return;
	}
	// Unlike element and processing handlers, a form handler is registered even when init fails.
	boolean init = handler.init(actionName, props, _logHandler);
	if (!init) {
		// handler invalid: log it and keep going
		_logHandler.error ("XSLUIEngine.loadFormHandler: couldn't initialize "+actionName);
	}

	// Next and error views default to null, which sends process back to the locator's template.
	handler.setNextView(props.getStringProperty(
		CONFIG_FORMHANDLER_PREFIX + actionName + CONFIG_FORMHANDLER_NEXTVIEW, null));

	handler.setErrorView(props.getStringProperty(
		CONFIG_FORMHANDLER_PREFIX + actionName + CONFIG_FORMHANDLER_ERRORVIEW, null));

	File transFile = props.getFileProperty(
			CONFIG_FORMHANDLER_PREFIX + actionName + CONFIG_HANDLER_XLATEPATH, "");
	if (transFile != null) {
		DbTranslation translator = null;
		try {
			translator = new DbTranslation(transFile);
		} catch (DbTransException e) {
			_logHandler.error ("XSLUIEngine: couldn't load xlator"+actionName+" : "+e.getMessage());
			return;
		}
		handler.setTranslator(translator);
	}
	_formHandlerTable.put(actionName, handler);
	_logHandler.debug ("XSLUIEngine.loadFormHandler: adding a handler for action "+actionName);
}

private void loadProcHandler(PropertyReader props, String tag)
{
	ProcessingHandler handler = null;
	try {
		handler = (ProcessingHandler)props.getObjectProperty(CONFIG_PROCHANDLER_PREFIX + tag, false);
	} catch (Exception e) {
		e.printStackTrace();
		_logHandler.error ("XSLUIEngine: couldn't load "+tag+" : "+e.getMessage());
		return;
	}
	// Registered under the tag used as a stylesheet href key, only after a successful init.
	boolean init = handler.init(props, _logHandler);
	if (init) {
		// handler valid: add it to the list
		File transFile = props.getFileProperty(
			CONFIG_PROCHANDLER_PREFIX + tag + CONFIG_HANDLER_XLATEPATH, "");
		if (transFile != null) {
			DbTranslation translator = null;
			try {
				translator = new DbTranslation(transFile);
			} catch (Exception e) {
				_logHandler.error ("XSLUIEngine: couldn't load xlator for " +
					tag + " : " + e + " : " + e.getMessage());
				return;
			}
			handler.setTranslator(translator);
		}
		_procHandlerTable.put(tag, handler);
		_logHandler.debug ("XSLUIEngine.loadProcHandler: adding a handler for element "+tag);
	} else {
		// handler invalid
		_logHandler.error ("XSLUIEngine: couldn't initialize "+tag);
	}
}
}
