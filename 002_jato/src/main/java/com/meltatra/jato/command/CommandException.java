/*
 * Checked exception that Command.execute declares for failed commands, with a message and optional
 * cause.
 */
package com.meltatra.jato.command;

/**
 * Thrown when a command fails.
 */
public class CommandException extends Exception {

    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
