/*
 * Extends the method descriptor with an optional applicable type. It has four constructors,
 * pairing each superclass constructor with and without that type. The constructors without it
 * leave the applicable type null until setApplicableType is called.
 */
package com.meltatra.jato.component;

public class EventHandlerDescriptor extends ComponentMethodDescriptor {
	public EventHandlerDescriptor(String displayName, String methodNamePattern) {
		super(displayName, methodNamePattern);
	}

	public EventHandlerDescriptor(Class applicableType, String displayName, String methodNamePattern) {
		super(displayName, methodNamePattern);
		this.applicableType = applicableType;
	}

	public EventHandlerDescriptor(String displayName, String methodNamePattern, String methodDeclarationPattern, String methodBodyPattern, String docCommentPattern) {
		super(displayName, methodNamePattern, methodDeclarationPattern, methodBodyPattern, docCommentPattern);
	}

	public EventHandlerDescriptor(Class applicableType, String displayName, String methodNamePattern, String methodDeclarationPattern, String methodBodyPattern, String docCommentPattern) {
		super(displayName, methodNamePattern, methodDeclarationPattern, methodBodyPattern, docCommentPattern);
		this.applicableType = applicableType;
	}

	public Class getApplicableType() {
		return applicableType;
	}

	public void setApplicableType(Class applicableType) {
		this.applicableType = applicableType;
	}

	/**
	 * Null unless a constructor or the setter supplies it. This class reads it only in the getter.
	 */
	private Class applicableType;
}
