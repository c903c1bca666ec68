package com.meltatra.xslui.xslutil;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * a <code>XMLErrorHandler</code> handles errors during building
 * a DOM tree
 */
public class XMLErrorHandler implements ErrorHandler {

  private XSLXMLLogHandler	_logHandler;

  /**
   * Constructor for XMLErrorHandler
   *
   * @param handler a <code>XSLXMLLogHandler</code>
   */
  XMLErrorHandler(XSLXMLLogHandler handler) {
    // handler must be non-null because every callback calls it. XMLDOMBuilder only passes a
    // non-null one.
    _logHandler = handler;
  }


  /**
   * Method warning; inherited from ErrorHandler
   *
   * @param e 	a <code>SAXParseException</code>
   * @exception SAXException 
   */
  public void warning (SAXParseException e) throws SAXException {
    // Warnings are logged at error level, and parsing continues.
    _logHandler.error("Warning: " + getParseExceptionInfo(e));
  }

  /**
   * Method error; inherited from ErrorHandler
   *
   * @param e 	a <code>SAXParseException</code>
   * @exception SAXException 
   */
  public void error (SAXParseException e) throws SAXException {
    String errMsg = "Error: " + getParseExceptionInfo(e);
    _logHandler.error(errMsg);
    // Rethrowing makes recoverable errors abort the parse as fatal ones do. The builder then wraps
    // the exception in XMLProcessingException.
    throw new SAXException(errMsg);
  }

  /**
   * Method fatalError; inherited from ErrorHandler
   *
   * @param e 	a <code>SAXParseException</code>
   * @exception SAXException 
   */
  public void fatalError (SAXParseException e) throws SAXException {
    String errMsg = "Fatal Error: " + getParseExceptionInfo(e);
    _logHandler.error(errMsg);
    throw new SAXException(errMsg);

  }

  /**
   * Method getParseExceptionInfo
   *
   * @param e 	a <code>SAXParseException</code>
   */
  private String getParseExceptionInfo(SAXParseException e) {
    String uri = e.getSystemId();

    // The system id is null for stream and string input.
    if (uri == null) { uri = "null"; }

    String msg = "URI=" + uri + " Line=" + e.getLineNumber() + ": " +
	e.getMessage();

    return (msg);
  }
}
