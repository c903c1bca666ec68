package com.meltatra.jato.view.event;

import com.meltatra.jato.command.Command;
import com.meltatra.jato.command.CommandEvent;

/**
 * Event generated when a command throws an exception while executing.
 */
public class CommandExecutionErrorEvent extends CommandExecutionEvent {
    private Exception exception;
    
    /**
     * Constructs a CommandExecutionErrorEvent object. It is marked protected
     * to facilitate subclassing.
     *
     * @param source the view object that initiated this event.
     */
    protected CommandExecutionErrorEvent(Object source) {
        // There is no setter, so an event built through this constructor returns null from
        // getException, getCommand and getCommandEvent.
        super(source);
    }
    
    /**
     * Constructs a CommandExecutionErrorEvent instance.
     *
     * @param source the view object that initiated this event
     * @param command the command that was executing
     * @param event the CommandEvent of the command that was executing
     * @param exception the exception which occurred while executing the command
     */    
    public CommandExecutionErrorEvent(Object source, Command command,
        CommandEvent event, Exception exception) {

        super(source, command, event);
        // The exception is stored without a null check, so getException returns exactly what the
        // caller passed.
        this.exception = exception;
    }
    
    /**
     * get the exception that occurred
     *
     * @return the exception
     */
    public Exception getException() {
        return exception;
    }
}
