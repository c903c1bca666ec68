package com.meltatra.jato.view.event;

import com.meltatra.jato.command.Command;
import com.meltatra.jato.command.CommandEvent;

import java.util.EventObject;

/**
 * Event generated when a command completes execution.
 */
public class CommandExecutionEvent extends EventObject {
    private Command command;
    private CommandEvent event;
    
    /**
     * Constructs a CommandExecutionEvent object. It is marked protected to
     * facilitate subclassing.
     *
     * @param source the view object that initiated this event.
     */
    protected CommandExecutionEvent(Object source) {
        // Command and event stay null through this constructor, and with no setters, getCommand
        // and getCommandEvent return null for such instances.
        super(source);
    }
    
    /**
     * Constructs a CommandExecutionEvent instance.
     *
     * @param source the view object that initiated this event
     * @param command the command that just finished executing
     * @param event the CommandEvent of the command that just finished executing
     */    
    public CommandExecutionEvent(Object source, Command command,
        CommandEvent event) {
            
        // Delegating passes the source to EventObject, which rejects a null source with
        // IllegalArgumentException.
        this(source);
        this.command = command;
        this.event = event;
    }
    
    /**
     * get the command that just finished executing.
     *
     * @return the command
     */
    public Command getCommand() {
        return command;
    }

    /**
     * get the command event that the command was executed with.
     *
     * @return the command event
     */
    public CommandEvent getCommandEvent() {
        return event;
    }
}
