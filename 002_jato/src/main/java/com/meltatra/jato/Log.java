package com.meltatra.jato;

import java.util.logging.Logger;

/**
 * Writes application messages to the framework log.
 */
public class Log {

    private static final Logger logger = Logger.getLogger("com.meltatra.jato");

    public static void log(String message) {
        logger.info(message);
    }
}
