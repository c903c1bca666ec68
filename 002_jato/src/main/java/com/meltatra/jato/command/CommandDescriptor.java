package com.meltatra.jato.command;

import java.util.HashMap;
import java.util.Map;

/**
 * Configures a command: the command class (set as a class or by name,
 * otherwise the descriptor's default), the operation name and the
 * parameters handed to the command in its event.
 */
public class CommandDescriptor {

    private Class commandClass;
    private String commandClassName;
    private String operationName;
    private Map parameters;

    public CommandDescriptor() {
    }

    public CommandDescriptor(Class commandClass, String operationName) {
        this(commandClass, operationName, null);
    }

    public CommandDescriptor(Class commandClass, String operationName, Map parameters) {
        this.commandClass = commandClass;
        this.operationName = operationName;
        this.parameters = parameters;
    }

    /**
     * Returns a new instance of the command class, or <code>null</code> if
     * there is no command class.
     */
    public Command getCommand() {
        Class type = getCommandClass();
        return (type != null) ? CommandFactory.getCommand(type) : null;
    }

    public Class getCommandClass() {
        if (commandClass == null && commandClassName != null) {
            try {
                commandClass = Class.forName(commandClassName);
            } catch (ClassNotFoundException e) {
                throw (NoClassDefFoundError) new NoClassDefFoundError(commandClassName).initCause(e);
            }
        }
        return (commandClass != null) ? commandClass : getDefaultCommandClass();
    }

    public void setCommandClass(Class commandClass) {
        this.commandClass = commandClass;
    }

    public void setCommandClassName(String commandClassName) {
        this.commandClassName = commandClassName;
        commandClass = null;
    }

    /**
     * Returns the command class used when none is set; none by default.
     */
    protected Class getDefaultCommandClass() {
        return null;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public Map getParameters() {
        return parameters;
    }

    public Object getParameter(String name) {
        return (parameters != null) ? parameters.get(name) : null;
    }

    public void setParameter(String name, Object value) {
        if (parameters == null) {
            parameters = new HashMap();
        }
        parameters.put(name, value);
    }
}
