package com.meltatra.xslui.xslutil;

/**
 * Where the XML/XSL tools send their messages.
 */
public interface XSLXMLLogHandler {

    public void debug(String message);

    public void error(String message);

    /** true when debug messages are written */
    public boolean isLogEnabled();
}
