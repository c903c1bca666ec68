package com.meltatra.xslui.xslutil;

import com.meltatra.xslui.tools.Comparer;
import com.meltatra.xslui.tools.QuickSort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ListIterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class retrieves strings following the <translate> tag into
 * a XSL file ans stores them in a dictionary file.
 *
 */
public class XMLTranslator {
  /**
   * Constant for dictionary element
   */
  public static final String DICTIONARY_ELT    = "dictionary";
  /**
   * Constant for word element
   */
  public static final String WORD_ELT    = "word";
  /**
   * Constant for key attribute
   */
  public static final String KEY_ATTR    = "key";
  /**
   * Constant for translate element
   */
  public static final String TOTRANSLATE_ELT    = "translate";
  /**
   * Constant for prefix element
   */
  public static final String TOTRANSLATE_PREFIX    = "prefix";

  /**
   * Maps source text to translated text. Keys keep any prefix; values are stored with it stripped.
   */
  private Hashtable _dictionaryTable = null;
  /**
   * Holds the names of the elements whose text is translated. Every value is the marker "OK"; only
   * the keys matter.
   */
  private Hashtable _translateTable  = null;
  private String    _toTranslatePrefix  = null;
  private XMLDOMBuilder _domBuilder = null;
  private XSLXMLLogHandler _errorHandler;

  // ==========================================================================
  // Constructor
  // ==========================================================================

  /**
   * Public constructor
   * @param dictionaryFile the dictionary file
   * @param errorHandler the error handler
   */
  public XMLTranslator(File dictionaryFile, XSLXMLLogHandler errorHandler) 
                                                throws XMLProcessingException 
  {
    // Both tables must exist before the dictionary handler is built, because that handler fills
    // them during the parse.
    _dictionaryTable = new Hashtable();
    _translateTable  = new Hashtable();
    _errorHandler = errorHandler;
    _domBuilder = new XMLDOMBuilder(errorHandler);
    DictionarySAXParser dictionaryHandler = new DictionarySAXParser(this, _dictionaryTable, _translateTable);
    XMLSAXParser parser = new XMLSAXParser(dictionaryHandler, errorHandler);
    parser.parse(dictionaryFile);
    // Read only after the parse has finished. It stays null when the dictionary has no prefix
    // element, and load then takes every text.
    _toTranslatePrefix = dictionaryHandler.getPrefix();
  }

  // ==========================================================================
  // Public methods
  // ==========================================================================

  /**
   *Translate an XML Document
   *@param source the original Document
   *@return the translated Document
   */
  public Document translate(Document source) 
    throws XMLProcessingException 
  {
    Document result = null;
    // A new handler is made per call, but it works on the same tables, so words added by load are
    // used by later translations.
    TranslatorContentHandler contentHandler = new TranslatorContentHandler(_dictionaryTable, _translateTable);
                                  
    result = _domBuilder.newDocument(source, contentHandler);
    return result;
  }

  /**
   *Extract the words to translate from the XSL file into the dictionary
   *@param source the XSL file
   */
  public synchronized void load(File source)
    throws XMLProcessingException 
  {
    // Adds words to the shared tables. Only this method takes the instance lock.
    ExtractSAXParser handler = new ExtractSAXParser(this, _dictionaryTable, _translateTable,
                                              _toTranslatePrefix);
    XMLSAXParser xmlParser = new XMLSAXParser(handler, _errorHandler);
    xmlParser.parse(source);
  }

  /**
   *Write the dictionary content in a file
   *@param file the target file
   */
  public void dumpToFile(File file) 
    throws XMLProcessingException 
  {
    OutputStream os = null;
    OutputStreamWriter writer = null;
    ArrayList keys    = new ArrayList();
    Enumeration e = null;
    String key = null;

    Comparer ignoreCaseComparer = new Comparer() {
      /**
       *Compare 2 Strings ignoring case
       */
      public int compare(Object o1, Object o2, Object data) {
        return o2.toString().compareToIgnoreCase(data.toString());
      }
    };

    try {
      // Opening the stream truncates the file at once. main loads from the dictionary file and
      // then dumps into that same file, so it is rewritten only after it has been fully read.
      os = new FileOutputStream(file);
    }
    catch (Exception exp) {
      throw new XMLProcessingException("dumpToFile: can't open file: "
            +file.toString()+"("+exp.getMessage()+")");
    }

    try {
      // UTF-8 matches what an XML parser assumes when the declaration names no encoding, so this
      // file reads back unchanged.
      writer = new OutputStreamWriter(os, "UTF-8"); 
      writer.write("<?xml version=\"1.0\"?>");
      writer.write("<"+DICTIONARY_ELT+">\n");

      if (_toTranslatePrefix != null) {
        writer.write("  <"+TOTRANSLATE_PREFIX+">");
        writer.write(escape(_toTranslatePrefix));
        writer.write("</"+TOTRANSLATE_PREFIX+">\n");
      }
      
      // Translate element names are written in Hashtable order, which is not stable between runs.
      e = _translateTable.keys();
      while (e.hasMoreElements()) {
        writer.write("  <"+TOTRANSLATE_ELT+">");
        key = (String)e.nextElement();
        writer.write(escape(key));
        writer.write("</"+TOTRANSLATE_ELT+">\n");
      }

      e = _dictionaryTable.keys();
      while (e.hasMoreElements()) {
        keys.add((String)e.nextElement());
      }
      // Words are sorted ignoring case so the output order does not depend on the Hashtable.
      QuickSort.sort(keys, ignoreCaseComparer, null);

      ListIterator li = keys.listIterator();
      while(li.hasNext()) {
        key = (String)li.next();
        writer.write("  <"+WORD_ELT);
        writer.write(" "+KEY_ATTR+"=\""+escape(key));
        writer.write("\">");
        writer.write(escape((String)_dictionaryTable.get(key)));
        writer.write("</"+WORD_ELT+">\n");
      }
      writer.write("</"+DICTIONARY_ELT+">\n");
      writer.close();
    }
    catch (Exception exp) {
      throw new XMLProcessingException("Can't write in file : "+exp.getMessage());
    }
  }

  /**
   * Escape the XML special characters of a text or attribute value
   */
  private static String escape(String text) {
    // Used for both element text and the double-quoted key attribute, which is why '"' is replaced
    // too. For example, a<"b" becomes a&lt;&quot;b&quot;.
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Return the dictionary size
   * @return the size (number of words)
   */
  public int size() {
    return _dictionaryTable.size();
  }


  /**
   *Utility method
   *@param args arguments
   */
  public static void main(String[] args) throws Exception {
    // args[0] is the XSL file and args[1] the dictionary. The dictionary must already exist
    // because the constructor parses it, and the result is written back into it.
    if (args.length < 2) {
      throw new Exception("No file provided, can do nothing !");
    }  

    File xslFile = new File(args[0]);
    if (!xslFile.exists()) {
      throw new Exception("XSL file not found !");
    }

    File dicFile = new File(args[1]);
    if (!dicFile.exists()) {
      throw new Exception("Dictionary file not found !");
    }

    try {
      XMLTranslator tr = new XMLTranslator(dicFile, null);
      tr.load(xslFile);
      tr.dumpToFile(dicFile);
    }
    catch (Exception e) {
      throw new Exception("Couldn't populate dictionary : "+e.getMessage());
    }
  }

  // ==========================================================================
  // A content handler for translations
  // ==========================================================================
  
  private class TranslatorContentHandler extends XMLDOMContentHandler {
    Hashtable _dictionaryTable = null;
    Hashtable _translateTable = null;
    
    public TranslatorContentHandler(Hashtable dictionaryTable, Hashtable translateTable) {
      super();
      _dictionaryTable = dictionaryTable;
      _translateTable = translateTable;
    }

    // ==========================================================================
    public void elementHandler(Element element, Document doc) {
      NodeList nodeList = null;
      Node     child = null;
      String   value = null;
      String   valueTranslated = null;
      Text     txtNode = null;

      // Only elements whose tag name is in the translate table are changed, and only their direct
      // text children.
      if (_translateTable.get(element.getTagName()) == null) {
        return;
      }
      nodeList = element.getChildNodes();
      for (int j = 0; j < nodeList.getLength(); j++) {
        child = nodeList.item(j);
        if (child.getNodeType() == Node.TEXT_NODE) {
          txtNode = (Text)child;
          value = txtNode.getData();
          // A text node is replaced only when its whole content, whitespace included, equals a
          // key. With prefix "T_", the text "T_Save" becomes "Save".
          valueTranslated = (String)_dictionaryTable.get(value);
          if (valueTranslated != null) {
            txtNode.setData(valueTranslated);
          }
        }
      }
    }
  }

  // ==========================================================================
  // A SAX parser extracting the words to translate from a XSL file
  // ==========================================================================

  private static class ExtractSAXParser extends DefaultHandler {
    Hashtable _dictionaryTable = null;  
    Hashtable _translateTable  = null;
    boolean   _inText          = false;
    StringBuffer _currentValue = null;
    boolean   _ignorePrefix    = true;
    String    _toTranslatePrefix = null;

    /**
     *Public constructor
     *@param translator the owning translator
     *@param dictionaryTable a table in which the parser will store the words
     *@param translateTable the table of the elements whose text is to translate
     *@param prefix the prefix of the words to translate, or null for all words
     */
    public ExtractSAXParser(XMLTranslator translator, Hashtable dictionaryTable, Hashtable translateTable, String prefix) {
      super();
      _dictionaryTable = dictionaryTable;
      _translateTable  = translateTable;
      _toTranslatePrefix = prefix;
      if (prefix == null) {
        _ignorePrefix  = true;
      }
      else {
        _ignorePrefix = false;
      }
    }

    // ==========================================================================
    public void startDocument() 
      throws SAXException {
      _inText = false;
      _currentValue = new StringBuffer();
    }

    // ==========================================================================
    public void startElement(String uri, String local, String qname, 
                             Attributes attrs) 
      throws SAXException {
      // Any element not listed turns collection off. A listed element that contains child elements
      // therefore yields nothing, because its text is no longer gathered after the first child
      // starts.
      if (_translateTable.get(qname) != null) {
        _currentValue.delete(0, _currentValue.length());
        _inText = true;
      }
      else {
        _inText = false;
      }
    }

    // ==========================================================================
    public void endElement(String uri, String local, String qname) 
      throws SAXException {
      String value = null;
      String shortValue = null;
      int prefixLength    = 0;

      if (_inText) {
        value = _currentValue.toString();
        // skip words already in the dictionary
        if (_dictionaryTable.get(value) == null) {
          // Empty elements are not stored.
          if (value.length() > 0) {
            // indexOf returning 0 means the text starts with the prefix. Text without the prefix
            // is skipped when a prefix is set.
            if (_ignorePrefix || value.indexOf(_toTranslatePrefix) == 0) {
              prefixLength = _toTranslatePrefix != null ? _toTranslatePrefix.length() : 0;
              // The new entry maps the full text to the text without the prefix. For example,
              // "T_Open" with prefix "T_" is stored as key "T_Open" with value "T_Open" minus 2
              // characters, "Open".
              shortValue = prefixLength == 0 ? value : value.substring(prefixLength);
              _dictionaryTable.put(value, shortValue);
            }
          }
        }
        _inText = false;
      }
    }

    // ==========================================================================
    public void characters(char buf[], int offset, int len) 
      throws SAXException {
      if (_inText) {
        _currentValue.append(buf, offset, len);
      }
    }
  }
  
  // ==========================================================================
  // Just a SAX parser to parse the dictionary
  // ==========================================================================

  private static class DictionarySAXParser extends DefaultHandler {
    Hashtable _dictionaryTable = null;  
    Hashtable _translateTable  = null;
    String    _currentKey      = null;
    String    _toTranslatePrefix = null;
    StringBuffer _currentValue = null;
    boolean   _inText          = false;
    boolean   _ignorePrefix    = true;

    /**
     *Public constructor
     *@param translator the owning translator
     *@param dictionaryTable a table in which the parser will store the words
     *@param translateTable a table in which the parser will store the translate elements
     */
    public DictionarySAXParser(XMLTranslator translator, Hashtable dictionaryTable, Hashtable translateTable) {
      super();
      _dictionaryTable = dictionaryTable;
      _translateTable = translateTable;
    }

   /**
    *Override start document method
    *@throw exception if problem is encountered
    */
    public void startDocument() 
      throws SAXException {
      _currentKey = null;
      _currentValue = new StringBuffer();
      _inText = false;
    }

    public void startElement(String uri, String local, String qname, 
                             Attributes attrs) 
      throws SAXException {
      // WORD_ELT must contain "key"
      int nb = -1;

      // The root element carries no data. Any element other than prefix, translate or word aborts
      // the parse.
      if (qname.equals(DICTIONARY_ELT)) {
        return;
      }
      
      if (qname.equals(TOTRANSLATE_PREFIX)
          || qname.equals(TOTRANSLATE_ELT)) {
        _currentValue.delete(0, _currentValue.length());
        _inText = true;
        return;
      }
      
      if (qname.equals(WORD_ELT)) {
        nb = attrs.getLength();
        // the attributes must include the single key
        if (nb != 1) {
          throw new SAXException("Wrong number of attributes for word element:"+nb);
        }
        // the attribute must be named key
        qname = attrs.getQName(0);
        if (!qname.equals(KEY_ATTR)) {
          throw new SAXException("Wrong attribute name for word element:"+attrs.getLocalName(0));
        }
        // get the key of the word
        _currentKey = attrs.getValue(0);
        _currentValue.delete(0, _currentValue.length());
        _inText = true;
        return;
      }
      
      throw new SAXException("Unknown element: "+qname);
    }

    public void endElement(String uri, String local, String qname) 
      throws SAXException {
      if (qname.equals(TOTRANSLATE_PREFIX)) {
        _ignorePrefix = false;
        // If the prefix element appears more than once, the last one wins.
        _toTranslatePrefix = new String(_currentValue.toString());
      }
      if (qname.equals(TOTRANSLATE_ELT)) {
        // The collected text, whitespace included, becomes the element name, so translate entries
        // must hold the bare tag name.
        _translateTable.put(_currentValue.toString(), "OK");
        _inText = false;
      }
      if (qname.equals(WORD_ELT)) {
        if (_currentKey == null) {
          throw new SAXException("No current Key at end of element.");
        }
        // A repeated key aborts the parse, so the constructor fails for the whole dictionary.
        if (_dictionaryTable.get(_currentKey) != null) {
          throw new SAXException("Duplicated key: "+_currentKey);
        }
        _dictionaryTable.put(_currentKey, _currentValue.toString());
        _currentKey = null;
        _inText = false;
      }
    }

    public void characters(char buf[], int offset, int len) 
      throws SAXException {
      if (!_inText) {
        return;
      }
      _currentValue.append(buf, offset, len);
    }
    
    public String getPrefix() {
      return _toTranslatePrefix;
    }
  }
  
}
