/*
 * Describes a validating text area component to the component tooling, building its metadata
 * lazily and caching it on the instance. getComponentDescriptor creates one descriptor whose name,
 * display name and description are looked up as resource strings keyed on this class.
 * getJspTagDescriptors returns a one-element array for the validatingTextArea tag. Configuration
 * properties are not overridden here, so the validating text field parent's list applies
 * unchanged.
 */
package com.meltatra.jato.view.html2;

import com.meltatra.jato.component.ComponentDescriptor;
import com.meltatra.jato.component.ConfigPropertyDescriptor;
import com.meltatra.jato.view.JspTagAttributeDescriptor;
import com.meltatra.jato.view.JspTagDescriptor;

public class ValidatingTextAreaComponentInfo extends ValidatingTextFieldComponentInfo {
	
	private ComponentDescriptor componentDescriptor;
	private ConfigPropertyDescriptor[] configPropertyDescriptors;
	private JspTagDescriptor[] tagDescriptors;

	/**
	 * Hands the icon file name to the inherited getIconColor16; the returned value is not kept.
	 */
	public ValidatingTextAreaComponentInfo() {
		getIconColor16("ValidatingTextArea.gif");
	}
	/**
	 * Get the associated component descriptor
	 *
	 * @return the component descriptor reference
	 */
	public ComponentDescriptor getComponentDescriptor() {
		// The descriptor is built only on the first call; every later call returns that same
		// object, so changes made to it by one caller are seen by all.
		if (null != componentDescriptor) return componentDescriptor;

		componentDescriptor = new ComponentDescriptor(
			"com.meltatra.jato.view.ValidatingDisplayField");
		// The Class argument is resolved by name through loadClass on first use and kept in the
		// static field; each call pairs a resource key with the literal text given as third
		// argument, here "ValidatingTextArea".
		componentDescriptor.setName(getResourceString(textAreaComponentInfoClass == null ? (textAreaComponentInfoClass = ValidatingTextAreaComponentInfo.loadClass("com.meltatra.jato.view.html2.ValidatingTextAreaComponentInfo")) : textAreaComponentInfoClass, "ValidatingTextArea_Name", "ValidatingTextArea"));
		componentDescriptor.setDisplayName(getResourceString(textAreaComponentInfoClass == null ? (textAreaComponentInfoClass = ValidatingTextAreaComponentInfo.loadClass("com.meltatra.jato.view.html2.ValidatingTextAreaComponentInfo")) : textAreaComponentInfoClass, "ValidatingTextArea_DisplayName", "Validating Text Area"));
		componentDescriptor.setShortDescription(getResourceString(textAreaComponentInfoClass == null ? (textAreaComponentInfoClass = ValidatingTextAreaComponentInfo.loadClass("com.meltatra.jato.view.html2.ValidatingTextAreaComponentInfo")) : textAreaComponentInfoClass, "ValidatingTextArea_Description", ""));
		return componentDescriptor;
	}
	/**
	 * Get the associated JSP tag descriptors.
	 *
	 * @return the Jsp tag descriptor array reference
	 */
	public JspTagDescriptor[] getJspTagDescriptors() {
		// Cached like the component descriptor: the array is built once per instance and the same
		// reference is returned afterwards.
		if (null != tagDescriptors) return tagDescriptors;

		tagDescriptors = new JspTagDescriptor[1];

		// The tag exposes exactly one attribute, "name".
		JspTagAttributeDescriptor[] attributeDescriptors = new JspTagAttributeDescriptor[1];
        attributeDescriptors[0] = new JspTagAttributeDescriptor("name", "name", null);

        // Arguments are the content type, the tag name and the tag library descriptor path,
        // followed by the attribute array built above.
        JspTagDescriptor tagDescriptor = new JspTagDescriptor("text/html",
                                                              "validatingTextArea",
                                                              "/WEB-INF/jato.tld",
                                                              attributeDescriptors);

        tagDescriptors[0] = tagDescriptor;

		return tagDescriptors;
	}
	
	/**
	 * Shared by all instances and filled lazily in getComponentDescriptor.
	 */
	private static Class textAreaComponentInfoClass;
	

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
	 * original as its cause, which lets the call sit inside the conditional expressions above.
	 */
	private static Class loadClass(String loadClass) {
		try
		{
			return Class.forName(loadClass);
		} catch (ClassNotFoundException x)
		{
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x);
		} 
	}
}
