package com.meltatra.jato.command;

/**
 * A unit of request processing, executed with the event that describes it.
 */
public interface Command {

    void execute(CommandEvent event) throws CommandException;
}
