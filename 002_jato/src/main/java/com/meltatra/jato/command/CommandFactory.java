package com.meltatra.jato.command;

import com.meltatra.jato.util.WrapperRuntimeException;

/**
 * Creates command instances.
 */
public class CommandFactory {

    /**
     * Returns a new instance of the given command class, made through its
     * public no-argument constructor.
     */
    public static Command getCommand(Class commandClass) {
        try {
            return (Command) commandClass.getConstructor(new Class[0]).newInstance(new Object[0]);
        } catch (Exception e) {
            throw new WrapperRuntimeException("Cannot create command " + commandClass.getName(), e);
        }
    }
}
