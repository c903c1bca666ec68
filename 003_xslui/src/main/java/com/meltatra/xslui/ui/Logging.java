package com.meltatra.xslui.ui;

import com.meltatra.xslui.xslutil.DefaultXSLXMLLogHandler;
import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletContext;

/**
 * Implements our debug logging. Messages go to the servlet log
 * if a servlet context was given, otherwise to a log file or
 * standard error; we also support sending stack traces.
 *
 * We support package oriented levels for debugging.
 */ 

public class Logging implements XSLXMLLogHandler {
    // our various states
    public static final int STATE_OFF		= 0;
    public static final int STATE_TRACE		= 1;
    public static final int STATE_ERROR		= 2;
    public static final int STATE_ALL		= 3;

    // our levels of debugging. bitmask based
    public static final int DATABASE		= 0x1;
    public static final int XSLT			= 0x2;
    public static final int UTIL			= 0x4;
    public static final int SERVLET			= 0x8;
    public static final int DBTRANS			= 0x10;
    public static final int PSTORE			= 0x20;
    public static final int AUTH			= 0x40;
    public static final int WABP			= 0x80;
    public static final int LDAP			= 0x100;
    public static final int PACKAGE_NONE	= 0x0;
    public static final int PACKAGE_ALL		= 0x1ff;

    private static int _state = STATE_ERROR;
    private static int _package = PACKAGE_ALL;
    static private PrintWriter _printWriter = null;
    private static ServletContext _servletContext = null;
    private static XSLXMLLogHandler _logHandler = null;

    public Logging(ServletContext servletContext) {
		_servletContext = servletContext;
		_logHandler = this;
    }

    public Logging(File logFile) {
		try {
			FileWriter fileWriter = new FileWriter(logFile.getAbsolutePath(), true);
			_printWriter = new PrintWriter(fileWriter);
		} catch (Exception e) {
			System.err.println("Debug:" + e);
			e.printStackTrace();
		}
		_logHandler = this;
    }


    /**
     * Tracing function, writes to the log based on state level.
     *
     * @param level level that we are called at
     * @param msg tracing message
     */
    public static void trace(int level, String msg) {
		Date date;

		// are we enabled, whats level, whats package
		if (((_state & STATE_TRACE) != STATE_TRACE) ||
			((_package & level) != level))
			return;

		if (_servletContext == null) {
			date = new Date();
			writeToFile("TRACE [" + date.toString() + "] " + msg);
			date = null;
		} else
			_servletContext.log ("TRACE " + msg);
    }
    
    /**
     * Error function, writes to the log based on state level.
     * 
     * @param level level that we are called at
     * @param msg error message
     */
    public static void error(int level, String msg) {
		Date date;

		// are we enabled
		if ((_state & STATE_ERROR) != STATE_ERROR)
			return;

		if (_servletContext == null) {
			date = new Date();
			writeToFile("ERROR [" + date.toString() + "] " + msg);
			date = null;
		} else
			_servletContext.log ("ERROR " + msg);
    }

    
public static synchronized XSLXMLLogHandler getLogHandler() {
    if (_logHandler == null) _logHandler = new DefaultXSLXMLLogHandler();
    return _logHandler;
}
public void error(String errstring) {
    error(STATE_ERROR,errstring);
}

public void debug(String debugstring) {
    trace(STATE_ERROR,debugstring);
}

    /**
     * Set debug level. 
     * States are not mutually exclusive so the debug level is a
     * bitmask.
     *
     * @param state state to set
     */
    public static void setState(int state) {
		if ((state == STATE_OFF) || (state == STATE_ALL))
			_state = state;
		else
			_state |= state;
	}
    
    /**
     * get current state
     */
    public static int getState() {
		return _state;
    }

	/**
     * Return whether log is enabled
     */
    public boolean isLogEnabled() {
	return (_state > STATE_OFF);
    }
    /**
     * Set packages
     *
     * @param pkg package to set
     */
    public static void setPackage(int pkg) {
		if ((pkg == PACKAGE_NONE) || (pkg == PACKAGE_ALL))
			_package = pkg;
		else 
			_package |= pkg;
    }

    /**
     * Get packages
     */
    public static int getPackage() {
		return _package;
    }

    /**
     * Print stack trace of exception
     */ 
    public static void errorPrintStackTrace(Exception exception) {

		if (_servletContext == null) {
			if (_printWriter == null)
				exception.printStackTrace();
			else {
				exception.printStackTrace(_printWriter);
				_printWriter.flush();
			}
		} else
			_servletContext.log("Exception", exception);
    }

    private static synchronized void writeToFile(String msg) {
		if (_printWriter == null)
			System.err.println(msg);
		else {
			_printWriter.println(msg);
			_printWriter.flush();
		}
    }

}
