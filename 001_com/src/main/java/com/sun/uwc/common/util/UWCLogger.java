/*
 * Hands out java.util.logging loggers set up from a properties file named through setConfigFile.
 * getLogger goes through getUWCLogger, which returns a logger already registered under that name
 * or else builds one and passes it to setUWCLoggerProperties. That method loads the property
 * bundle once into static fields, checks the enable flag, strips the logger's handlers, attaches
 * one handler shared by every UWC logger, and sets the level. Settings read from the bundle are
 * cached, so later edits to the file are not seen by loggers created afterwards.
 */
package com.sun.uwc.common.util;

import java.io.FileInputStream;
import java.util.PropertyResourceBundle;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.XMLFormatter;

/**
 * UWCLogger is an wrapper class on Java Logging API. All the UWC Java 
 *  classes which
 * intend to log information should call the UWCLogger.getLogger() 
 *  method.
 */

public class UWCLogger{

    /**
     * Keys read from the bundle; per-logger levels use a separate "<name>.loglevel" key.
     */
    private final static String enableLoggingProperty       = "uwc.logging.enable";
    private final static String logLevelProperty        = "uwc.log.level";
    private final static String logFileProperty         = "uwc.log.file";
    private final static String logFormatterProperty    = "uwc.log.formatter";
    private final static String logHandlerProperty      = "uwc.log.handler";

    /**
     * Fallback file name used when the bundle lacks the log file key.
     */
    private final static String defaultDebugFileName = "/tmp/UWC.log";
    private final static String SIMPLE_FORMATTER = "SimpleFormatter";
    private final static String XML_FORMATTER = "XMLFormatter";
    private final static String defaultLogHandler = "FileHandler";

    /**
     * Lazily filled caches: each is read from the bundle once and reused for every later logger.
     */
    private static PropertyResourceBundle _rb = null;
    private static String _logFileName = null;
    private static String _logEnable = null;
    private static String _logFormatter = null;
    private static String _logHandler = null;

    /**
     * A single handler shared by all configured loggers; whichever formatter is seen when it is
     * first created applies to all of them.
     */
    private static  Handler  _uwcLogHandler = null;

    private static LogManager _logManager = null;

    private static String _uwcLogLevel = null;
    private static String _logPropertiesFile = null;

    private static Logger
    getUWCLogger(String clsname) {
        Logger logger = null;
        if (_logManager == null) {
            _logManager = LogManager.getLogManager();
        }
        if (_logManager != null) {
            // Logger.getLogger registers the logger with the LogManager, so a name already
            // configured is returned here unchanged and setup runs only once per name.
            if ((logger = _logManager.getLogger(clsname)) != null) {
                return logger;
            }
            logger = setUWCLoggerProperties(Logger.getLogger(clsname));
        } else {
            logger = Logger.getLogger(clsname);
            if (logger != null) {
                logger.setLevel(Level.OFF);
            }
        }

        return logger;
    }

    private static Logger
    setUWCLoggerProperties(Logger logger) {
        final String strOFF = "OFF";
        Logger uwcLogger = null;
        // While no config file is set, each new logger is turned OFF; because it is already
        // registered, it stays OFF even if setConfigFile is called later.
        if (_rb == null) {
            if (_logPropertiesFile == null) {
                logger.setLevel(Level.OFF);
                return logger;
            }
            try {
                FileInputStream fileIn =
                    new FileInputStream(_logPropertiesFile);
                if (fileIn != null) {
                    try {
                        // Parses the file as key=value properties; the stream is closed whether or
                        // not parsing succeeds.
                        _rb = new PropertyResourceBundle(fileIn);
                    } finally {
                        fileIn.close();
                    }
                }
            } catch (java.io.FileNotFoundException e) {
                logger.setLevel(Level.OFF);
                return logger;
            } catch (java.lang.SecurityException e) {
                logger.setLevel(Level.OFF);
                return logger;
            } catch (java.io.IOException e) {
                logger.setLevel(Level.OFF);
                return logger;
            } catch (Exception e) {
                logger.setLevel(Level.OFF);
                return logger;
            }
        }

        // Only reached with _rb loaded, so the enable flag always comes from the bundle or
        // defaults to NO when the key is absent.
        if (!isLoggingEnabled()) {
            logger.setLevel(Level.OFF);
            return logger;
        }

        String logFileName = _logFileName = getLogFileName();
        String logHandler = _logHandler = getLogHandler();
        String formatter = _logFormatter = getLogFormatter();

        // Removes existing handlers so records go only to the shared UWC handler.
        Handler[] handlers = logger.getHandlers();
        if (handlers != null) {
            for (int i =0; i< handlers.length; i++) {
                logger.removeHandler(handlers[i]);
            }
        }

        // "FileHandler" in any case selects file output; any other value, such as "ConsoleHandler"
        // or a misspelling, selects the console.
        if (logHandler.equalsIgnoreCase(defaultLogHandler)) {
            if (logFileName == null) {
                logger.setLevel(Level.OFF);
                return logger;
            }
            uwcLogger = addFileHandlerToLogger(logger, logFileName, formatter);
        } else {
            uwcLogger = addConsoleHandlerToLogger(logger, formatter);
        }

        // Level comes from "<name>.loglevel", e.g. "uwc.loglevel" for the "uwc" logger, else from
        // uwc.log.level, else OFF.
        String strLevel = getLoggerLevel(uwcLogger.getName());
        Level level = getLevel(strLevel);
        uwcLogger.setLevel(level);
        // Keeps records from also reaching the root logger's handlers, which would print them
        // twice.
        uwcLogger.setUseParentHandlers(false);
        return uwcLogger;
    }

    private static String
    getLogFileName() {
        String logFileName = null;
        // With no bundle this returns null; once a name is cached it is returned without
        // rereading.
        if (_rb != null) {
            if (_logFileName != null) {
                logFileName = _logFileName;
                return logFileName;
            } else {
                try {
                    logFileName = _rb.getString(logFileProperty);
                } catch (java.util.MissingResourceException e) {
                    logFileName = defaultDebugFileName;
                }

                if (logFileName == null) {
                    logFileName = defaultDebugFileName;
                }
            }
        }
        return logFileName;
    }

    private static boolean
    isLoggingEnabled() {
        // Only "YES", ignoring case and surrounding spaces, enables logging; the result is cached
        // after the first read.
        if (_logEnable == null) {
            if (_rb != null) {
                try {
                    _logEnable = _rb.getString(enableLoggingProperty);
                } catch (java.util.MissingResourceException e) {
                    _logEnable = "NO";
                }
            }
            if (_logEnable == null) {
                _logEnable = "NO";
            }
        }
        _logEnable = _logEnable.trim();
        if (_logEnable.equalsIgnoreCase("YES")) {
            return true;
        }
        return false;
    }

    private static String
    getLoggerLevel(String clsname) {
        String level = null;
        if (_rb != null) {
            try {
                // A missing per-logger key is ignored so the global level applies.
                level = _rb.getString(clsname+".loglevel");
            } catch (java.util.MissingResourceException e) {
            }
        }
        if (level == null) {
            level = getUWCLogLevel();
        }
        return level;
    }

    private static String
    getUWCLogLevel() {
        String strLevel = "OFF";

        // The global level is read once; a missing key caches "OFF".
        if (_uwcLogLevel != null) {
            return _uwcLogLevel;
        }

        if (_rb != null) {
            try {
                _uwcLogLevel = _rb.getString(logLevelProperty);
            } catch (java.util.MissingResourceException e) {
                _uwcLogLevel = strLevel;
            }
            strLevel = _uwcLogLevel;
        }

        return strLevel;
    }

    /**
     * "XMLFormatter" in any case selects XML output; any other value gives SimpleFormatter.
     */
    private static String
    getLogFormatter() {;
        String level = "SimpleFormatter";
        if (_logFormatter != null) {
            return _logFormatter;
        }

        if (_rb != null) {
            try {
                _logFormatter = _rb.getString(logFormatterProperty);
            } catch (java.util.MissingResourceException e) {
                _logFormatter = level;
            }
            level = _logFormatter;
        }
        return level;
    }

    private static String
    getLogHandler() {;
        // Without a bundle the default "FileHandler" is returned but not cached, so a bundle
        // loaded later is still consulted.
        String strHandler = "FileHandler";
        if (_logHandler != null) {
            return _logHandler;
        }

        if (_rb != null) {
            try {
                _logHandler = _rb.getString(logHandlerProperty);
            } catch (java.util.MissingResourceException e) {
                _logHandler = strHandler;
            }
            strHandler = _logHandler;
        }
        return strHandler;
    }

    private static Logger
    addFileHandlerToLogger(Logger logger,
            String logFileName, String formatter) {
        try {
            if (_uwcLogHandler == null) {
                // The true flag appends to an existing log file instead of truncating it.
                _uwcLogHandler = new FileHandler(logFileName, true);
                if (formatter.equalsIgnoreCase(XML_FORMATTER)) {
                    _uwcLogHandler.setFormatter(new XMLFormatter());
                } else {
                    _uwcLogHandler.setFormatter(new SimpleFormatter());
                }
            }
            logger.addHandler(_uwcLogHandler);
        } catch (java.io.IOException e) {
            logger.setLevel(Level.OFF);
            return logger;
        } catch (Exception e) {
            logger.setLevel(Level.OFF);
            return logger;
        }
        return logger;
    }

    private static Logger
    addConsoleHandlerToLogger(Logger logger, String formatter) {
        // The console handler is created only if no handler exists yet; a file handler made
        // earlier is reused instead.
        if (_uwcLogHandler == null) {
            _uwcLogHandler = new ConsoleHandler();
            if (formatter.equalsIgnoreCase(XML_FORMATTER)) {
                _uwcLogHandler.setFormatter(new XMLFormatter());
            } else {
                _uwcLogHandler.setFormatter(new SimpleFormatter());
            }
        }
        logger.addHandler(_uwcLogHandler);
        return logger;
    }

    /**
     * This method is called by all the UWC modules which intend to log messages.
     * @return Returns a Logger object for the specified name.
     * @param clsname logger name for which the user requires a Logger object
     * @see java.util.logging.Logger
     */

    public static synchronized Logger
    getLogger(String clsname) {
        // Synchronized so two threads cannot both create the shared handler or fill the caches at
        // once.
        return getUWCLogger(clsname);
    }


    /**
     * sets the config file used to initialize the Logger object.
     * @param fileName name of the file
     */
    public static void
    setConfigFile(String fileName) {
        // Affects only loggers not yet registered.
        _logPropertiesFile = fileName;
    }

    private static Level
    getLevel(String strLevel) {

        // Names match case-insensitively; an unknown name such as "DEBUG" falls through to OFF.
        if (strLevel.equalsIgnoreCase("SEVERE")) {
            return Level.SEVERE;
        } else if (strLevel.equalsIgnoreCase("WARNING")) {
            return Level.WARNING;
        } else if (strLevel.equalsIgnoreCase("INFO")) {
            return Level.INFO;
        } else if (strLevel.equalsIgnoreCase("CONFIG")) {
            return Level.CONFIG;
        } else if (strLevel.equalsIgnoreCase("FINE")) {
            return Level.FINE;
        } else if (strLevel.equalsIgnoreCase("FINER")) {
            return Level.FINER;
        } else if (strLevel.equalsIgnoreCase("FINEST")) {
            return Level.FINEST;
        } else if (strLevel.equalsIgnoreCase("ALL")) {
                return Level.ALL;
        } else if (strLevel.equalsIgnoreCase("OFF")) {
                return Level.OFF;
        }

        // If nothing is set (or "OFF" is set ),
        // then disable all logging
        return Level.OFF;
    }
}
