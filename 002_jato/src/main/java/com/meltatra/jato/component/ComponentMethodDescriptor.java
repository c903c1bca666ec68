/*
 * Holds the text patterns that describe a component method: a display name, a method name pattern,
 * and optional declaration, body and doc comment patterns. The short constructor leaves the three
 * optional patterns null. The long constructor delegates to the short one and then fills them in.
 * Every field is a plain mutable property with no validation.
 */
package com.meltatra.jato.component;

public class ComponentMethodDescriptor {
	public ComponentMethodDescriptor(String displayName, String methodNamePattern) {
		this.displayName = displayName;
		this.methodNamePattern = methodNamePattern;
	}

	/**
	 * Chains to the two-argument constructor so the name fields are set in one place.
	 */
	public ComponentMethodDescriptor(String displayName, String methodNamePattern, String methodDeclarationPattern, String methodBodyPattern, String docCommentPattern) {
		this(displayName, methodNamePattern);
		this.methodDeclarationPattern = methodDeclarationPattern;
		this.methodBodyPattern = methodBodyPattern;
		this.docCommentPattern = docCommentPattern;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getMethodNamePattern() {
		return methodNamePattern;
	}

	public void setMethodNamePattern(String methodNamePattern) {
		this.methodNamePattern = methodNamePattern;
	}

	public String getMethodDeclarationPattern() {
		return methodDeclarationPattern;
	}

	public void setMethodDeclarationPattern(String methodDeclarationPattern) {
		this.methodDeclarationPattern = methodDeclarationPattern;
	}

	public String getMethodBodyPattern() {
		return methodBodyPattern;
	}

	public void setMethodBodyPattern(String methodBodyPattern) {
		this.methodBodyPattern = methodBodyPattern;
	}

	public String getDocCommentPattern() {
		return docCommentPattern;
	}

	public void setDocCommentPattern(String docCommentPattern) {
		this.docCommentPattern = docCommentPattern;
	}

	private String displayName;
	private String methodNamePattern;
	private String methodDeclarationPattern;
	private String methodBodyPattern;
	private String docCommentPattern;
	/**
	 * Placeholder token for the patterns. This class stores patterns exactly as given and never
	 * substitutes it.
	 */
	public static final String TOKEN_NAME = "__NAME__";
}
