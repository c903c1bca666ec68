/*
 * Defines a configuration property descriptor whose property type must be assignable to the
 * command descriptor class, and which carries an event handler descriptor. The constructor checks
 * the type before passing it to the superclass. The command descriptor class is resolved by name
 * on first use and then cached in a static field. The value policy is fixed at dedicated.
 */
package com.meltatra.jato.component;

public class CommandConfigPropertyDescriptor extends ConfigPropertyDescriptor {
	public CommandConfigPropertyDescriptor(String name, Class propertyClass, EventHandlerDescriptor eventHandlerDescriptor) {
		super(name, checkPropertyType(propertyClass));
		this.eventHandlerDescriptor = eventHandlerDescriptor;
	}

	/**
	 * Returns propertyClass unchanged when it is the command descriptor class or a subtype, and
	 * otherwise throws IllegalArgumentException naming the required class. It runs inside the
	 * super call, so it has to be static.
	 */
	private static final Class checkPropertyType(Class propertyClass) throws IllegalArgumentException {
		Class descriptorClass;
		if ((descriptorClass = commandDescriptorClass) == null) {
			descriptorClass = (commandDescriptorClass = classForName("com.meltatra.jato.command.CommandDescriptor"));
		}
		if (!descriptorClass.isAssignableFrom(propertyClass)) {
			Class requiredClass;
			if ((requiredClass = commandDescriptorClass) == null) {
				requiredClass = (commandDescriptorClass = classForName("com.meltatra.jato.command.CommandDescriptor"));
			}
			throw new IllegalArgumentException(new StringBuffer().append("Property class must be assignable to ").append(requiredClass.getName()).toString());
		}
		return propertyClass;
	}

	public final ConfigPropertyDescriptor.ValuePolicy getValuePolicy() {
		return ConfigPropertyDescriptor.DEDICATED_VALUE;
	}

	/**
	 * Calls are ignored, so getValuePolicy keeps reporting the dedicated policy.
	 */
	public final void setValuePolicy(ConfigPropertyDescriptor.ValuePolicy valuePolicy) {
	}

	public EventHandlerDescriptor getEventHandlerDescriptor() {
		return eventHandlerDescriptor;
	}

	public void setEventHandlerDescriptor(EventHandlerDescriptor eventHandlerDescriptor) {
		this.eventHandlerDescriptor = eventHandlerDescriptor;
	}

	private EventHandlerDescriptor eventHandlerDescriptor;
	/**
	 * Set lazily by checkPropertyType and reused on later checks.
	 */
	static Class commandDescriptorClass;

	/**
	 * Wraps a missing class in a NoClassDefFoundError with the lookup failure as its cause, so
	 * callers need not handle a checked exception.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
