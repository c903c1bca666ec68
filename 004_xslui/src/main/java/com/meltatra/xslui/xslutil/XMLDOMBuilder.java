/*
 * Parses XML from files, streams, readers or strings into DOM documents, deep-copies nodes between
 * documents and writes nodes back out as indented UTF-8 text. One parser factory, set up once in
 * the static block, is shared by all instances. Each instance owns its own DocumentBuilder and
 * locks it around every use, so calls from several threads on one instance run one at a time.
 * Parsing can remove whitespace-only text nodes afterwards. Copying goes through copyNode, which
 * recurses over children and calls an optional XMLDOMContentHandler at fixed points; output goes
 * through the static unparse, which recurses the same way and uses escape and outputIndentation.
 */
package com.meltatra.xslui.xslutil;

import com.meltatra.xslui.tools.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * an <code>XMLDOMBuilder</code> builds a DOM tree
 */

public class XMLDOMBuilder {
  /**
   * Shared by all instances; DocumentBuilderFactory is not guaranteed to be thread-safe, so the
   * constructors lock on it while they create builders.
   */
  private static DocumentBuilderFactory	_documentBuilderFactory = null;
  /**
   * Per-instance parser; every method that uses it locks on it, because a DocumentBuilder must not
   * be used by two threads at once.
   */
  private DocumentBuilder		_documentBuilder = null;
  private static final String basicIndent = " ";


  // Create a static factory
  static {
    // These settings apply to every builder created later. Comments are dropped at parse time and
    // CDATA sections become text nodes, so documents parsed here carry neither comment nor CDATA
    // nodes into copyNode or unparse.
    _documentBuilderFactory = DocumentBuilderFactory.newInstance();
    _documentBuilderFactory.setValidating(false);
    _documentBuilderFactory.setIgnoringComments(true);
    _documentBuilderFactory.setIgnoringElementContentWhitespace(true);
    _documentBuilderFactory.setCoalescing(true);
    _documentBuilderFactory.setExpandEntityReferences(true);
    // don't resolve external entities
    try {
      // The feature calls are wrapped because a parser that does not know a feature throws
      // ParserConfigurationException; the exception is swallowed and parsing goes on with that
      // parser's defaults.
      _documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      _documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException e) {
      // feature not supported by this parser
    }
    // Namespace awareness makes getNamespaceURI return the node's URI, which copyNode uses to
    // choose createElementNS over createElement.
    _documentBuilderFactory.setNamespaceAware(true);
  }


  /**
   * Constructor for <code>XMLDOMBuilder</code>.
   *
   */
  public XMLDOMBuilder() throws XMLProcessingException {
    // Locking the shared factory keeps constructors running in different threads from using it at
    // the same time.
    synchronized(_documentBuilderFactory) {
      // get a parser
      try {
        _documentBuilder = _documentBuilderFactory.newDocumentBuilder();
      } catch (ParserConfigurationException e) {
        throw new XMLProcessingException("XMLDOMBuilder: Couldn't get a Factory: " + 
          e.getMessage());
      }
    }
  }

  /**
   * Constructor for <code>XMLDOMBuilder</code>.
   *
   */
  public XMLDOMBuilder(XSLXMLLogHandler handler) throws XMLProcessingException {
    synchronized(_documentBuilderFactory) {
      // get a parser
      try {
	    _documentBuilder = _documentBuilderFactory.newDocumentBuilder();
      } catch (ParserConfigurationException e) {
        throw new XMLProcessingException("XMLDOMBuilder: Couldn't get a Factory: " + e.getMessage());
      }
    }

    // With a handler, parse warnings are logged, and errors and fatal errors are logged and then
    // rethrown, which ends the parse; without a handler the builder's default error handling
    // applies.
    if (handler != null) {
      _documentBuilder.setErrorHandler(new XMLErrorHandler(handler));
    }   
  }

  /**
   * A null file is rejected before the parser is touched; parser and I/O failures come back as
   * XMLProcessingException carrying the original message.
   */
  public Document parse(File file, boolean stripWhiteSpaceNodes) 
      throws XMLProcessingException {
    Document result = null;
    if (file == null) {
      throw new XMLProcessingException("File is null");
    }
    synchronized(_documentBuilder) {
      try {
        result = _documentBuilder.parse(file);
      } catch (SAXException e) {
        throw new XMLProcessingException("parsing failed: "+e.getMessage());
      } catch (IOException e) {
        throw new XMLProcessingException("parsing failed: "+e.getMessage());
      }
    }
    // Stripping runs outside the lock because the document is new and no other thread holds it
    // yet.
    if (stripWhiteSpaceNodes) result = (Document) stripWhiteSpaceNodes(result);
    return result;
  }

  public Document parse(InputStream is, boolean stripWhiteSpaceNodes) 
      throws XMLProcessingException {
    if (is == null) {
      throw new XMLProcessingException("InputStream is null");
    }
    // Wrapping the input in an InputSource lets stream and reader input share one private parse
    // path.
    return parse(new InputSource(is), stripWhiteSpaceNodes);
  }

  public Document parse(Reader reader, boolean stripWhiteSpaceNodes)
      throws XMLProcessingException {
    if (reader == null) {
      throw new XMLProcessingException("Reader is null");
    }
    return parse(new InputSource(reader), stripWhiteSpaceNodes);
  }

  private Document parse(InputSource inSc, boolean stripWhiteSpaceNodes)
      throws XMLProcessingException {
    Document result = null;
    synchronized(_documentBuilder) {
      try {
        result = _documentBuilder.parse(inSc);
      } catch (SAXException e) {
        throw new XMLProcessingException("parsing failed: "+e.getMessage());
      } catch (IOException e) {
        throw new XMLProcessingException("parsing failed: "+e.getMessage());
      }
    }
    if (stripWhiteSpaceNodes) result = (Document) stripWhiteSpaceNodes(result);
    return result;
  }

  /**
   * The one-argument overloads strip whitespace by default.
   */
  public Document parse(File file) throws XMLProcessingException {
    return parse(file, true);
  }
		  
  public Document parse(String path, boolean stripWhiteSpaceNodes) 
      throws XMLProcessingException {
    Document doc = null;

    if (path == null) {
      throw new XMLProcessingException("path is null");
    }
    if (path.length() == 0) {
      throw new XMLProcessingException("path is empty");
    }
    // Parses without stripping and strips here instead, so stripping runs only once.
    doc = parse(new File(path), false);
    if (doc == null) {
      throw new XMLProcessingException("Couldn't parse " + path);
    }
    if (stripWhiteSpaceNodes) doc = (Document) stripWhiteSpaceNodes(doc);
    return doc;
  }

  public Document parse(String path) throws XMLProcessingException {
    return parse(path, true);
  }

  /**
   * Returns an empty document from this instance's builder, created under the lock.
   */
  public Document newDocument() {
    Document doc = null;
    synchronized(_documentBuilder) {
      doc =  _documentBuilder.newDocument();
    }
    return doc;
  }

  public Document newDocument(Document origDoc) throws XMLProcessingException {
    // Passing null as the target is allowed only because the node is a Document, for which
    // copyNode creates the target itself.
    return (Document) copyNode(origDoc, null, null);
  }

  public Document newDocument(Document doc, XMLDOMContentHandler handler) throws XMLProcessingException {
    return (Document) copyNode(doc, null, handler);
  }

  /*
   * Here based on the type we create different kinds
   * At the end, to the created node we add recursevly the children.
   */
  
  public Node copyNode(Node origNode, Document newDoc) throws XMLProcessingException {
    return copyNode(origNode, newDoc, null);
  }

  /**
   * Builds the copy in three stages: create a node of origNode's type in newDoc, recursively copy
   * the children and append them, then call the handler's post hooks. For an element the handler
   * is called in this order: SkipElementHandler on the original, preElementHandler on the new
   * empty element, attributeHandler once per copied attribute, and elementHandler after all
   * children are in place. Returns null when the handler skips an element, and callers drop null
   * results.
   */
  public Node copyNode(Node origNode, Document newDoc, XMLDOMContentHandler handler) throws XMLProcessingException {
    Node result = null;

    if (origNode == null) {
      throw new XMLProcessingException("copyNode: origNode is null");
    }

    short origNodeType = origNode.getNodeType();

    // A Document needs no target because the DOCUMENT_NODE case creates a new document, and the
    // rest of the recursion uses it.
    if (newDoc == null && origNodeType != Node.DOCUMENT_NODE) {
      throw new XMLProcessingException("copyNode: newDoc is null");
    }

    String myNS = origNode.getNamespaceURI();
    String nodeName = origNode.getNodeName();
    String nodeValue = origNode.getNodeValue();

    switch (origNodeType) {
      case Node.DOCUMENT_NODE: {
        synchronized(_documentBuilder) {
          // newDoc is reassigned so that the recursive calls for the children create their nodes
          // in this new document.
          newDoc =  _documentBuilder.newDocument();
          result = newDoc;
        }
	    break;
      }
      case Node.DOCUMENT_TYPE_NODE: {
        DocumentType dt = (DocumentType) origNode;		
        DOMImplementation di = null;
        synchronized(_documentBuilder) {
          di = _documentBuilder.getDOMImplementation();
        }
        // Document types are created through the DOM implementation and not through newDoc; the
        // copy carries the name and the public and system ids.
        result = di.createDocumentType(dt.getName(), dt.getPublicId(), dt.getSystemId());
        break;
      }
      case Node.ELEMENT_NODE: {
	// A skipped element returns null at once, so its attributes, its children and the later
	// handler hooks are never processed for it.
	if (handler == null || !handler.SkipElementHandler(origNode)) {
        Element newElement = null;
        // The qualified node name, prefix included, is kept together with the namespace URI.
        if (myNS != null) {
          // namespace aware
          newElement = newDoc.createElementNS(myNS, nodeName);
        } 
	else {
          newElement = newDoc.createElement(nodeName);
        }
        // preElementHandler runs before any attributes or children exist, so it sees an empty
        // element.
        if (handler != null) handler.preElementHandler(newElement, newDoc);
        //Copy attributes
        NamedNodeMap nnm = origNode.getAttributes();
        for (int i = 0; i < nnm.getLength(); i++) {
          // Each attribute goes through copyNode, so attributeHandler is called for it; a null
          // result is not set on the element.
          Attr attr = (Attr) copyNode(nnm.item(i), newDoc, handler);
          if (attr != null) newElement.setAttributeNode(attr);	  
        }
        result = newElement;
	}
	else {
	  return null;
	}
        break;
      }
      case Node.ATTRIBUTE_NODE: {
        Attr newAttr = null;
        if (myNS != null) {
          // namespace aware
          newAttr = newDoc.createAttributeNS(myNS, nodeName);
        } else {
          newAttr = newDoc.createAttribute(nodeName);
        }
        // The value is copied as a flat string, and the attribute's child nodes are not visited,
        // because ATTRIBUTE_NODE is excluded from the child step below.
        newAttr.setValue(nodeValue);
        result = (Node) newAttr;
        break;
      }
      case Node.COMMENT_NODE: {
        Node newNode = newDoc.createComment(((Comment) origNode).getData());
        result = newNode;
        break;
      }
      case Node.PROCESSING_INSTRUCTION_NODE: {
        Node newNode = null;
        ProcessingInstruction pi = (ProcessingInstruction) origNode;
        newNode = newDoc.createProcessingInstruction(pi.getTarget(), pi.getData());
        result = newNode;
	break;
      }
      case Node.TEXT_NODE : {
        Node newNode = newDoc.createTextNode(nodeValue);
        result = newNode;
        break;
      }
      // CDATA sections, entity references, document fragments and any other type stop the whole
      // copy with an exception.
      default:
        throw new XMLProcessingException("copyNode: can't copy Node of type: " + 
	  origNode.getNodeType());
    }

    // Text nodes, attributes and document types get no child recursion: text has no children,
    // attribute content is already in the value, and document type contents are not copied.
    if ((origNodeType != Node.TEXT_NODE) && (origNodeType != Node.ATTRIBUTE_NODE)
	    && (origNodeType != Node.DOCUMENT_TYPE_NODE)) {
      // add children
      NodeList nl = origNode.getChildNodes();
      if (nl.getLength() != 0) {
        for (int i = 0; i < nl.getLength(); i++) {
          if (nl.item(i) == null) {
            continue;
	  }
          Node cNode = copyNode(nl.item(i), newDoc, handler);
          // Document type copies are dropped here instead of appended, so a copied document has no
          // DOCTYPE; for example, copying a document with <!DOCTYPE a> and root <a/> yields a
          // document holding only <a/>.
          if (cNode != null && cNode.getNodeType() != Node.DOCUMENT_TYPE_NODE) {
            result.appendChild(cNode);
	  }
        }
      }
    }

    // Post hooks run after the children are attached, so elementHandler sees the complete subtree;
    // no other node type gets a post hook.
    if (handler != null) {
      switch (origNodeType) {
        case Node.ATTRIBUTE_NODE:
          handler.attributeHandler((Attr) result, newDoc);
          break;
        case Node.ELEMENT_NODE:
          handler.elementHandler((Element) result, newDoc);
          break;
        default:
      }
    }
    return result;
  }
  
  /*
   * Copies all children of origNode into newNode
   */
  
  public void copyChildren(Node origNode, Node newNode) throws XMLProcessingException {
    // The target document is newNode's owner, so newNode must sit inside a document; a Document
    // has no owner document, and copyNode would then throw for every child. Copies made here get
    // no content handler.
    Document newDoc = newNode.getOwnerDocument();
    
    // add children
    NodeList origNL = origNode.getChildNodes();
    if (origNL.getLength() != 0) {
      for (int i = 0; i < origNL.getLength(); i++) {
        if (origNL.item(i) == null){
	      continue;
	    }
        Node cNode = copyNode(origNL.item(i), newDoc);
        if (cNode != null) {
          newNode.appendChild(cNode);
        }
      }
    }
  }

  public void copyAttributes(Element origElement, Element newElement) throws XMLProcessingException {
    // Each copy is set on newElement through setAttributeNode, which replaces any attribute of the
    // same name already there.
    Document newDoc = newElement.getOwnerDocument();
    //Copy attributes
    NamedNodeMap nnm = origElement.getAttributes();
    for (int i = 0; i < nnm.getLength(); i++) {
      Attr attr = (Attr) copyNode(nnm.item(i), newDoc);
      if (attr != null) newElement.setAttributeNode(attr);	  
    }
 }


  /**
   * This method dumps a a node to a file.
   * It's main usage is for debugging purposes.
   */
  public static void dumpNode(Node node, String filename) throws XMLProcessingException {
    try {
      // Creates or truncates the file. The stream is closed in the finally block even when unparse
      // fails, and the writer is flushed first so that buffered text reaches the stream.
      OutputStream out = new FileOutputStream(filename);
      try {
        BufferedWriter outbuf =
          new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        unparse (node, outbuf, 0);
        outbuf.flush();
        out.flush();
      } finally {
        out.close();
      }
    }
    catch (IOException e) {
      throw new XMLProcessingException("Can't open file : "+e.getMessage());
    }
  }

  public static void dumpNode(Node node, OutputStream out)
      throws XMLProcessingException {
    try {
      // The stream is flushed through the writer but left open for the caller, and a newline
      // follows the node.
      BufferedWriter outbuf =
        new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
      unparse(node, outbuf, 0);
      outbuf.write("\n");
      outbuf.flush();
    }
    catch (IOException e) {
      throw new XMLProcessingException("Can't create out : " + e.getMessage());
    }
  }

  /**
   * Like dumpNode(Node, OutputStream). With prolog true the output starts with the XML
   * declaration line for any node, not only for a document.
   */
  public static void dumpNode(Node node, OutputStream out, boolean prolog)
      throws XMLProcessingException {
    // Documents are skipped here because unparse writes the declaration itself for DOCUMENT_NODE,
    // so a document never gets it twice; the bytes go straight to the stream before dumpNode wraps
    // it, so they come first.
    if (prolog && node.getNodeType() != Node.DOCUMENT_NODE) {
      try {
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n".getBytes("UTF-8"));
      } catch (IOException e) {
        throw new XMLProcessingException("Can't create out : " + e.getMessage());
      }
    }
    dumpNode(node, out);
  }

  public static void dumpChildrenOfNode(Node node, OutputStream out) 
      throws XMLProcessingException {
    try {
      // Each child is written as its own fragment followed by a newline, without node's own tags;
      // the writer is flushed after every child and the stream stays open.
      BufferedWriter outbuf =
        new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
      Node child = node.getFirstChild();
      while (child != null) {
        unparse(child, outbuf, 0);
        outbuf.write("\n");
        outbuf.flush();
        child = child.getNextSibling();
      }
    }
    catch (IOException e) {
      throw new XMLProcessingException("Can't create out : " + e.getMessage());
    }
  }

  public static void dumpChildrenOfNode(Node node, String filename)
      throws XMLProcessingException {
    try {
      // The file is created or truncated, and closed in the finally block even when writing fails.
      OutputStream out = new FileOutputStream(filename);
      try {
        dumpChildrenOfNode(node, out);
        out.flush();
      } finally {
        out.close();
      }
    }
    catch (IOException e) {
      throw new XMLProcessingException("Can't open file : " + e.getMessage());
    }
  }
  /**
   * Main method for <code>XMLDOMBuilder</code>. Main is normally used for
   * testing and demo.
   *
   * @param argv	a <code>String[]</code>
   */
  public static void main(String[] argv) {
    Document doc = null;
    // Expects exactly one argument, an XML file path, parses it with whitespace stripping and
    // writes the result to standard error; wrong usage or a parse failure exits with status 1.
    if (argv.length != 1) {
      System.err.println("Usage: XMLDOMBuilder <XML file>");
      System.exit(1);
    }
    String file = argv[0];

    try {
      XMLDOMBuilder d = new XMLDOMBuilder();
      doc = d.parse(file); 
      System.err.println("Result: ");
      dumpNode(doc, System.err);
    } catch (XMLProcessingException e) {
      System.err.println("Couldn't parse " + file + " (" + e.getMessage() + ")");
      System.exit(1);
    }
  }


  /**
   * This method gets an XML structure and inserts it into the given parent
   * node (which can belong for example to some other document). The string
   * is parsed under a dummy root, whose children are then imported into
   * the parent.
   */

  public void insertNodeFromString(Document doc, Node parent, String xml)
      throws XMLProcessingException {
    try {
      // Because the string is parsed under a dummy root, several top-level nodes or plain text are
      // accepted; for example "<a/>text<b/>" gives the root three children, and each one is
      // imported into doc and appended to parent in that order.
      Document tmpDoc = createDocFromString(xml);
      if (tmpDoc != null) {
        // The first child is the dummy root element, since the XML declaration is not a node.
        Node root = tmpDoc.getFirstChild();
        if (root != null) {
          Node child =  root.getFirstChild();
          while (child != null) {
            // importNode copies instead of moving, so child stays in tmpDoc and getNextSibling
            // still walks the original list; parent must belong to doc, or appendChild rejects the
            // imported node.
            Node newNode = doc.importNode(child, true);
            parent.appendChild(newNode);
            child = child.getNextSibling();
          }
        }
      }
    } catch (Exception e) {
      // Every failure, DOM errors from appendChild included, is rewrapped with the cause's
      // message.
      throw new XMLProcessingException("Can not insert node from XML string : " +
        e.getMessage());
    }
  }

  /**
   * In order to convert a string representing XML into DOM structure 
   * we need to create a valid XML file out of a string. That's why we add
   * a fake root node and associated xml metadata
   * Also in order to insert the string into the the node we need to create a new
   * DOM doc as a support for the string data.
   */

  private Document createDocFromString(String xml) throws XMLProcessingException {
    // xml must be well-formed element content and is not stripped of whitespace; text with a bare
    // "<" or a second XML declaration, for example, makes the parse fail.
    Document doc = null;
    StringBuffer tmpString = new StringBuffer();
    tmpString.append("<?xml version=\"1.0\"?>");
    tmpString.append("<dummyDocument>");
    tmpString.append(xml);
    tmpString.append("</dummyDocument>");
     
    try {
      StringReader stringReader = new StringReader(tmpString.toString());
      stringReader.ready();
      InputSource inSc = new InputSource(stringReader);
      synchronized(_documentBuilder) {
        doc = _documentBuilder.parse(inSc);
      }
    } catch (IOException e) {
      throw new XMLProcessingException("Error while handling the stream : " +
        e.getMessage());
    } 	catch (SAXException e1) {
      throw new XMLProcessingException("Error while parsing the stream : " +
        e1.getMessage());
    }
    return doc;
  }


  /**
   * This is for debugging purposes only
   */

  private void dump(Node node, StreamResult streamResult) throws XMLProcessingException {
    TransformerFactory xformerfactory;
    Transformer xformer = null;
		
    // Each call makes a new factory and transformer; the default transformer writes the node
    // unchanged into streamResult.
    xformerfactory = TransformerFactory.newInstance();
    try {
      xformer = xformerfactory.newTransformer();
    } catch (TransformerConfigurationException e) {
      throw new XMLProcessingException("dump: " + 
        e.getMessage());
    }
    try {
      xformer.transform(new DOMSource(node), streamResult);
    } catch (TransformerException e) {
      throw new XMLProcessingException("dump: transform failed (" + 
        e.getMessage() + ")");
    }
    return;
  }

  /**
   * unparse traverses and reproduces the given node, recursing to dump all children.
   */
  private static void unparse(Node node, Writer out, int indent)
      throws XMLProcessingException {
    // indent is the nesting depth, written as one space per level. Any exception, including one
    // thrown by a deeper call, is caught at the bottom and rethrown with "An error occured while
    // dumping" in front, so a failure n levels down carries that prefix n+1 times.
    short nodeType = node.getNodeType();    
    try {
      switch (nodeType) {
        case Node.DOCUMENT_NODE: {
          // prolog
	  out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
          // recurse on each child
          Node n = node.getFirstChild();
          // Each top-level child starts on its own line after the declaration.
          while (n != null) {
            out.write("\n");
            unparse(n, out, indent);
            n = n.getNextSibling();
          }

          break;
        }

        case Node.DOCUMENT_TYPE_NODE: {
          // Only the doctype name is written; the public and system ids are not.
          out.write("<!DOCTYPE " + node.getNodeName() + ">\n");
          break;
        }

        case Node.ELEMENT_NODE: {
          out.write("<" + node.getNodeName());
          // output attributes
          NamedNodeMap attrs = node.getAttributes();
          for (int i = 0; i < attrs.getLength(); i++) {
            Node attr = attrs.item(i);
            String value = attr.getNodeValue();
            // An attribute without a value is written with a visible marker in place of the value,
            // so it shows up in the dump.
            if (value == null) {
              out.write(" "+ attr.getNodeName() + "=\"" +"!!!null!!!"+"\"");
            } else{
              out.write(" " + attr.getNodeName() + "=\""
                + escape(value, true) + "\"");
            }
          }

          Node n = node.getFirstChild();
          // Layout of <a><b/><c/></a> at indent 0: "<a>", then a newline, one space and "<b />",
          // then a newline, one space and "<c />", then a newline and "</a>". Text children are
          // written inline with no line breaks, so <a>x<b/></a> comes out as "<a>x<b /></a>" and
          // the text of mixed content is kept unchanged.
          if (node.hasChildNodes()) {
            out.write(">");

            // recurse on each child
            n = node.getFirstChild();
            Node firstNode = node.getFirstChild();
            Node lastNode = node.getLastChild();
            while (n != null) {
              // A line break goes before a child only when the child is not text and it is either
              // the first child or follows a non-text sibling.
              if (n.getNodeType() != Node.TEXT_NODE) {
                if (n == firstNode) {
                  out.write("\n");
                  outputIndentation(out, indent + 1);
                } else {
                  if (n.getPreviousSibling() != null
                      && n.getPreviousSibling().getNodeType() != Node.TEXT_NODE) {
                    out.write("\n");
                    outputIndentation(out, indent + 1);
                 }
                }
              }
              unparse(n, out, indent + 1);
              n = n.getNextSibling();
            }

            // end tag
            if (firstNode.getNodeType() != Node.TEXT_NODE
                && lastNode.getNodeType() != Node.TEXT_NODE) {
              out.write("\n");
              outputIndentation(out, indent);
            }

            out.write("</"+node.getNodeName()+">");
          }
          else {
            // Elements without children use the self-closing form.
            out.write(" />");
          }

          break;
        }

        case Node.ENTITY_REFERENCE_NODE: {
          /* The ENTITY_REFERENCE, just as the ENTITY, is expected to be
           * replaced by the parser, so it is not supported here.
           */
          throw new XMLProcessingException("Tag exception : ENTTIY_REF");
        }

        case Node.DOCUMENT_FRAGMENT_NODE: {
          throw new XMLProcessingException("Tag exception : DOC_FRAG" );
        }

        case Node.ATTRIBUTE_NODE: {
          String value = node.getNodeValue();

          if (value == null) {
            out.write(" "+ node.getNodeName() + "=\"" +"!!!null!!!"+ "\"");
          } else {
            out.write(" " + node.getNodeName() + "=\""
              + escape(value, true) + "\"");
          }

          break;
	}

        case Node.CDATA_SECTION_NODE: {
          throw new XMLProcessingException("Tag exception : CDATA" );
        }

        case Node.PROCESSING_INSTRUCTION_NODE: {
          outputIndentation(out, indent);
          // A processing instruction is written as its target followed by its data.
          out.write("<?" + node.getNodeName() + " " + node.getNodeValue());
          // processing instructions must end in ?>
          if (node.hasChildNodes()) {
            out.write(">");
            unparse(node.getFirstChild(), out, indent + 1);
            out.write("\n");
            outputIndentation(out, indent);
            out.write("</" + node.getNodeName() + ">");
          }
          else {
            out.write(" ?>\n");
          }
          break;
        }

        case Node.NOTATION_NODE: {
          throw new XMLProcessingException("Tag exception : NOTATION" );
        }

        case Node.TEXT_NODE : {
          // Text is escaped without quotes, since quotes are special only inside attribute values.
          out.write(escape(node.getNodeValue() ) );
          break;
        }

        case Node.COMMENT_NODE: {
          // comments are not output
          break;
        }

        case Node.ENTITY_NODE: {
          throw new XMLProcessingException("Tag exception : ENTITY" );
        }

	
	default:
          throw new XMLProcessingException("Tag exception : UNSUPPORTED NODE : " + nodeType);
      }
    } catch (Exception e) {
      throw new XMLProcessingException("An error occured while dumping : " + e.getMessage());
    }
  }

  /**
   * Writes <code>indent</code> spaces to <code>out</code>.
   */
  private static void outputIndentation(Writer out, int indent) 
      throws XMLProcessingException {
    try {
      // Writes one space per level; zero or a negative indent writes nothing.
      for (int i = 0; i < indent; i++) {
        out.write(" ");
      }
    } catch (IOException e) {
      throw new XMLProcessingException("IO error while outputing indentation : " + e.getMessage());
    }
  }

  /** whitespace stripping */
  private static Node stripWhiteSpaceNodes(Node node) {
    // Recurses first into any child that has children, then removes a whitespace-only text child
    // if it has a sibling, keeping a lone one. After a removal the walk restarts at the first
    // child, because a removed node no longer links to its old next sibling. Example: <a> <b/>
    // </a> loses both blank text nodes, while <a> </a> keeps its single space.
    Node child = node.getFirstChild();

    boolean removed = false;
    while (child != null) {
      // if an Element, call this function for each of it's children 
      if (child.hasChildNodes()) stripWhiteSpaceNodes(child);
      // if text node contains all whitespace and has a sibling on either side
      // then strip it
      if (child.getNodeType() == Node.TEXT_NODE &&
        child.getNodeValue() != null &&
        (child.getNodeValue().trim().length() == 0
        || child.getNodeValue().trim().endsWith("\n")
        || child.getNodeValue().trim().startsWith("\n"))) {
        // don't remove the text if it is the only child
        if (child.getPreviousSibling() != null ||
          child.getNextSibling() != null) {
          node.removeChild(child);
          removed = true;
        }
      }

      if (removed) {
        child = node.getFirstChild();
      } else {
        child = child.getNextSibling();
      }

      removed = false;
    }
    return node;
  }


  /**
   * Escapes XML special characters; quotes too when
   * <code>isAttribute</code> is set.
   */
  private static String escape(String str, boolean isAttribute) {
    String result = str;
    // "&" is replaced first so the entities added by later steps are not escaped again. "<"
    // becomes "&lt;", not "&amp;lt;".
    result = StringUtils.replaceSubstring(result, "&", "&" + "amp" + ";");
    result = StringUtils.replaceSubstring(result, "<", "&" + "lt" + ";");
    result = StringUtils.replaceSubstring(result, ">", "&" + "gt" + ";");
    // Apostrophes are left as they are because unparse always puts attribute values in double
    // quotes; for example, the attribute value say "x" & go becomes say &quot;x&quot; &amp; go.
    if(isAttribute) {
      result = StringUtils.replaceSubstring(result, "\"", "&" + "quot" + ";");
    }

    return (result);
  }

  private static String escape(String str) {
    return (escape(str, false));
  }

}
