/*
 * Callbacks for XMLDOMBuilder.copyNode; every hook does nothing and SkipElementHandler keeps every
 * element, so a subclass overrides only the hooks it needs.
 */
package com.meltatra.xslui.xslutil;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * a <code>XMLDOMContentHandler</code> handles nodes during building
 * a DOM tree
 */
public abstract class XMLDOMContentHandler {
  public void preElementHandler(Element node, Document newDoc) {
    return;
  }

  public void elementHandler(Element node, Document newDoc) {
    return;
  }

  public void attributeHandler(Attr attr, Document newDoc)  {
    return;
  }

  public boolean SkipElementHandler(Node origNode) {
    return false;
  }
}
