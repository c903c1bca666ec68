/*
 * Parses an XML file with a non-validating, namespace-unaware SAX reader and passes every event to
 * the ContentHandler given to the constructor. If a log handler is also given, parse errors go
 * through an XMLErrorHandler wrapped around it. The reader is built once in the constructor and
 * reused by each parse call. parse(String) checks the path and hands off to parse(File), which
 * turns the file into a URL system id and converts SAX and IO failures into
 * XMLProcessingException.
 */
package com.meltatra.xslui.xslutil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XMLSAXParser {

  /***************************************************************************
   *
   * Fields
   *
   **************************************************************************/

  private XMLReader _xmlReader = null;

  /***************************************************************************
   *
   * constructors
   *
   **************************************************************************/

  public XMLSAXParser(ContentHandler contentHandler, XSLXMLLogHandler errorHandler)
    throws XMLProcessingException 
  {
    // A null handler is rejected before the factory is touched, so a reader is never built without
    // a receiver for its events.
    if (contentHandler == null) {
      throw new XMLProcessingException("XMLSAXParser: no content Handler");
    }

    SAXParserFactory factory = null;
    SAXParser parser = null;
    factory = SAXParserFactory.newInstance();
    factory.setValidating(false);
    // With namespaces off, element names arrive in the qName argument of startElement and
    // endElement, and local names may be empty, so handlers should match on qname.
    factory.setNamespaceAware(false);
    try {
      parser = factory.newSAXParser();
      _xmlReader = parser.getXMLReader();
    }
    catch (Exception e) {
      // Both configuration and SAX setup failures end here, and only the cause's message is kept.
      throw new XMLProcessingException("XMLSAXParser: can't get reader ("+e.getMessage()+")");
    }

    _xmlReader.setContentHandler(contentHandler);
    // With no log handler, the reader keeps its default error handling.
    if (errorHandler != null) {
      _xmlReader.setErrorHandler(new XMLErrorHandler(errorHandler));
    }
  }

  /***************************************************************************
   *
   * parse
   *
   **************************************************************************/

  public void parse(File file) throws XMLProcessingException {
    String systemId = null;

    if (file == null) {
      throw new XMLProcessingException("File is null");
    }
    try {
      // File.toURL does not check that the file exists, so a missing file is reported by the parse
      // below as an io error.
      systemId = file.toURL().toString();
    } 
    catch (MalformedURLException e) {
      throw new XMLProcessingException("XMLSAXParser: bad file name ("+e.getMessage()+")");
    }

    try{
      _xmlReader.parse(systemId);
    }
    catch (SAXException e) {
      throw new XMLProcessingException("XMLSAXParser: parsing error:"+e.getMessage());
    }
    catch (IOException e) {
      throw new XMLProcessingException("XMLSAXParser: io error:"+e.getMessage());
    }
  }

  /***************************************************************************
   *
   * parse
   *
   **************************************************************************/

  public void parse(String systemId) throws XMLProcessingException {
    if (systemId == null) {
      throw new XMLProcessingException("path is null");
    }
    if (systemId.length() == 0) {
      throw new XMLProcessingException("path is empty");
    }
    // The string is treated as a file path rather than a URL and gets the same URL conversion as a
    // File.
    parse(new File(systemId));
  }
}
