/*
 * Describes a validating text field component to the component tooling, extending the plain text
 * field metadata. Each getter builds its result on the first call, stores it in an instance field
 * and returns that same object afterwards. getConfigPropertyDescriptors takes the parent's
 * property list and appends three validation properties. Resource strings and property types use
 * Class objects resolved by name through loadClass and cached in static fields shared by all
 * instances.
 */
package com.meltatra.jato.view.html2;

import com.meltatra.jato.component.ComponentDescriptor;
import com.meltatra.jato.component.ConfigPropertyDescriptor;
import com.meltatra.jato.view.JspTagAttributeDescriptor;
import com.meltatra.jato.view.JspTagDescriptor;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ValidatingTextFieldComponentInfo extends TextFieldComponentInfo {

	private ComponentDescriptor componentDescriptor;
	private ConfigPropertyDescriptor[] configPropertyDescriptors;
	private JspTagDescriptor[] tagDescriptors;


	public ValidatingTextFieldComponentInfo() {
		// Hands the icon file name to the inherited getIconColor16; the returned value is not
		// kept.
		getIconColor16("ValidatingTextField.gif");
	}
	/**
	 * Get the associated component descriptor
	 *
	 * @return the component descriptor reference
	 */
	public ComponentDescriptor getComponentDescriptor() {
		// Built once per instance; later calls return the same descriptor object.
		if (null != componentDescriptor) return componentDescriptor;

		componentDescriptor = new ComponentDescriptor(
			"com.meltatra.jato.view.ValidatingDisplayField");
		// Each call resolves this class lazily into the static field and pairs a resource key with
		// the literal text given as third argument, here "ValidatingTextField".
		componentDescriptor.setName(getResourceString(textFieldComponentInfoClass == null ? (textFieldComponentInfoClass = ValidatingTextFieldComponentInfo.loadClass("com.meltatra.jato.view.html2.ValidatingTextFieldComponentInfo")) : textFieldComponentInfoClass, "ValidatingTextField_Name", "ValidatingTextField"));
		componentDescriptor.setDisplayName(getResourceString(textFieldComponentInfoClass == null ? (textFieldComponentInfoClass = ValidatingTextFieldComponentInfo.loadClass("com.meltatra.jato.view.html2.ValidatingTextFieldComponentInfo")) : textFieldComponentInfoClass, "ValidatingTextField_DisplayName", "Validating Text Field"));
		componentDescriptor.setShortDescription(getResourceString(textFieldComponentInfoClass == null ? (textFieldComponentInfoClass = ValidatingTextFieldComponentInfo.loadClass("com.meltatra.jato.view.html2.ValidatingTextFieldComponentInfo")) : textFieldComponentInfoClass, "ValidatingTextField_Description", ""));
		return componentDescriptor;
	}
	/**
	 * Get the associated configuration property descriptors
	 *
	 * @return the configuration property descriptor array reference
	 */
	public ConfigPropertyDescriptor[] getConfigPropertyDescriptors() {
		// The combined list is built only once per instance, so the parent is asked for its
		// descriptors on the first call alone.
		if (null != configPropertyDescriptors) return configPropertyDescriptors;

		configPropertyDescriptors = super.getConfigPropertyDescriptors();

		// Arrays.asList returns a fixed-size view that would reject add, so the descriptors are
		// copied into a LinkedList before the validation properties are appended.
		List list = new LinkedList(Arrays.asList(configPropertyDescriptors));

		//validator
        ConfigPropertyDescriptor pd = null;

        // The validator property is typed with the Validator class, loaded by name and cached in
        // validatorClass.
        pd = new ConfigPropertyDescriptor("validator", validatorClass == null ? (validatorClass = ValidatingTextFieldComponentInfo.loadClass("com.meltatra.jato.util.validation.Validator")) : validatorClass);
        pd.setDisplayName(getResourceString(textFieldComponentInfoClass == null ? (textFieldComponentInfoClass = ValidatingTextFieldComponentInfo.loadClass("com.meltatra.jato.view.html2.ValidatingTextFieldComponentInfo")) : textFieldComponentInfoClass, "PROP_Validator", "Validator"));
        // Each of the three added properties is visible, not marked expert and not mandatory.
        pd.setHidden(false);
        pd.setExpert(false);
        pd.setMandatory(false);
        list.add(pd);

        //validationFailureMessage
        pd = new ConfigPropertyDescriptor("validationFailureMessage", objectClass == null ? (objectClass = ValidatingTextFieldComponentInfo.loadClass("java.lang.Object")) : objectClass);
        pd.setDisplayName(getResourceString(textFieldComponentInfoClass == null ? (textFieldComponentInfoClass = ValidatingTextFieldComponentInfo.loadClass("com.meltatra.jato.view.html2.ValidatingTextFieldComponentInfo")) : textFieldComponentInfoClass, "PROP_ValidationFailureMessage", "Validation Failure Message"));
        pd.setHidden(false);
        pd.setExpert(false);
        pd.setMandatory(false);
        list.add(pd);

        //showValidationFailureMessage
        pd = new ConfigPropertyDescriptor("showValidationFailureMessage", boolean.class);
        pd.setDisplayName(getResourceString(textFieldComponentInfoClass == null ? (textFieldComponentInfoClass = ValidatingTextFieldComponentInfo.loadClass("com.meltatra.jato.view.html2.ValidatingTextFieldComponentInfo")) : textFieldComponentInfoClass, "PROP_ShowValidationFailureMessage", "Show Validation Failure Message"));
        pd.setHidden(false);
        pd.setExpert(false);
        pd.setMandatory(false);
        list.add(pd);

        // The result keeps the parent's descriptors first, then validator,
        // validationFailureMessage and showValidationFailureMessage in that order. For example, a
        // parent list of five entries gives an array of eight.
        configPropertyDescriptors = (ConfigPropertyDescriptor[])list.toArray(new ConfigPropertyDescriptor[list.size()]);
		
		return configPropertyDescriptors;
	}
	/**
	 * Get the associated JSP tag descriptors.
	 *
	 * @return the Jsp tag descriptor array reference
	 */
	public JspTagDescriptor[] getJspTagDescriptors() {
		// Cached in the same way: built once, then the same array reference is returned.
		if (null != tagDescriptors) return tagDescriptors;

		tagDescriptors = new JspTagDescriptor[1];

		// The tag exposes exactly one attribute, "name".
		JspTagAttributeDescriptor[] attributeDescriptors = new JspTagAttributeDescriptor[1];
        attributeDescriptors[0] = new JspTagAttributeDescriptor("name", "name", null);

        // Arguments are the content type, the tag name validatingTextField and the tag library
        // descriptor path, followed by the attribute array.
        JspTagDescriptor tagDescriptor = new JspTagDescriptor("text/html",
                                                              "validatingTextField",
                                                              "/WEB-INF/jato.tld",
                                                              attributeDescriptors);

        tagDescriptors[0] = tagDescriptor;

		return tagDescriptors;
	}
	
	/**
	 * Static caches filled by the conditional expressions in the getters; they are shared across
	 * all instances of this class.
	 */
	private static Class textFieldComponentInfoClass;
	private static Class validatorClass;
	private static Class objectClass;
	

	/**
	 * Converts a checked ClassNotFoundException into an unchecked NoClassDefFoundError, keeping
	 * the original as its cause, so it can be called inside expressions.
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
