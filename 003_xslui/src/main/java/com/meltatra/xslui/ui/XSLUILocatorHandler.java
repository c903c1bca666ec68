package com.meltatra.xslui.ui;

import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/** XSLUILocatorHandler is an extendable class for users to develop
 * their own method for setting the locator for an element of a
 * particular request.
 */
public abstract class XSLUILocatorHandler {

protected XSLXMLLogHandler _logHandler = null;

public XSLUILocatorHandler() {}


  public boolean init(File          configDir,
                      Properties    props,
                      XSLXMLLogHandler logHandler) {
    boolean       rc = true;
    // The base init only records the log handler and always returns true. Overrides should call it
    // so _logHandler gets set.
    _logHandler = logHandler;
    return rc;
  }
  abstract public XSLUILocator getLocator(HttpServletRequest    request) throws IOException;
}
