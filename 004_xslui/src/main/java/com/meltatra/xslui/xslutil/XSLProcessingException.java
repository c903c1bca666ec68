package com.meltatra.xslui.xslutil;

/**
 * This class represents exceptions introduced by the project.
 */
public class XSLProcessingException extends Exception {

   // Exception management methods

  /**
   *Default constructor
   */
  public XSLProcessingException() {
    super();
  }

  /**
   *Parametrized constructor
   *@param txt a string that contains a message
   */
  public XSLProcessingException(String txt) {
    // The message is the only detail kept; XPathTools passes underlying errors in as text.
    super(txt);
  }
}
