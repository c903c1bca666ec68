package com.meltatra.xslui.xslutil;

/**
 * <code>XMLProcessingException</code> is a basic implementation of
 * an entry to an exception.
 */
public class XMLProcessingException extends java.lang.Exception {

  /**
   * Constructor for <code>XMLProcessingException</code>.
   *
   */
  public XMLProcessingException() {
    super();
  }

  /**
   * Constructor for <code>XMLProcessingException</code>.
   *
   * @param msg        a <code>String</code>
   */
  public XMLProcessingException(String msg) {
    // Only message text is kept, so callers fold the underlying exception's message into it rather
    // than chaining a cause.
    super(msg);
  }
}
