/*
 * Writes timestamped DEBUG and ERROR lines, appending them to the given log file, or to standard
 * error when no file was given or it could not be opened. Logging is always reported as enabled.
 */
package com.meltatra.xslui.xslutil;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

public class DefaultXSLXMLLogHandler implements XSLXMLLogHandler {
  private PrintWriter _printWriter = null;

  public DefaultXSLXMLLogHandler() {
    _printWriter = null;
  }

  public DefaultXSLXMLLogHandler(String logfile) {	
    try {
      FileWriter fos = new FileWriter(logfile,true);
      _printWriter = new PrintWriter(fos);      
    }
    catch (Exception e) {
      System.err.println("Debug:"+e);
      e.printStackTrace();
    }
  }

  public void debug(String message) {
    Date now = new Date();
    writeToFile("DEBUG [" + now.toString() + "] " + message);
  }

  public void error(String message) {
    Date now = new Date();
    writeToFile("ERROR [" + now.toString() + "] " + message);
  }

  public boolean isLogEnabled() {
    return (true);
  }

    /**
     * Synchronized so that lines from different threads do not mix; flushing after each line puts
     * it in the file at once.
     */
    private synchronized void writeToFile(String message) {
		if (_printWriter == null) {
			System.err.println(message);
		} else {
			_printWriter.println(message);
			_printWriter.flush();
		}
    }
}
