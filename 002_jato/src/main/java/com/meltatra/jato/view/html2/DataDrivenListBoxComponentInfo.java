/*
 * Describes a data-driven list box to design-time tooling. It names
 * com.meltatra.jato.view.DataDrivenChoiceDisplayField as the runtime class, adds "value" and
 * "allowMultipleValues" to the inherited configuration properties, and declares one listbox JSP
 * tag with name and size attributes. Each getter fills its instance field on the first call and
 * returns the cached object afterwards. Labels are fetched through getResourceString against one
 * of three anchor classes: this class, ListBoxComponentInfo or BasicChoiceDisplayField. Each
 * anchor is held in a static field that is resolved by name once.
 */
package com.meltatra.jato.view.html2;

import com.meltatra.jato.component.ComponentDescriptor;
import com.meltatra.jato.component.ConfigPropertyDescriptor;
import com.meltatra.jato.view.DataDrivenChoiceDisplayFieldComponentInfo;
import com.meltatra.jato.view.JspTagAttributeDescriptor;
import com.meltatra.jato.view.JspTagDescriptor;
import com.meltatra.jato.view.ViewComponentInfo;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class DataDrivenListBoxComponentInfo 
	extends DataDrivenChoiceDisplayFieldComponentInfo 
	implements ViewComponentInfo {
	
	/**
	 * Passes the list box icon file name to the inherited getIconColor16. Descriptors are left to
	 * the lazy getters.
	 */
	public DataDrivenListBoxComponentInfo() {
		getIconColor16("DataDrivenListBox.gif");
	}

	public ComponentDescriptor getComponentDescriptor() {
		// After the first call the cached descriptor is returned unchanged.
		ComponentDescriptor cachedResult = this.componentDescriptor;
		if (this.componentDescriptor != null) {
			return cachedResult;
		}
		// Shares the runtime class with the combo box and radio button infos. Only the tag and the
		// extra properties set this component apart.
		cachedResult = new ComponentDescriptor("com.meltatra.jato.view.DataDrivenChoiceDisplayField");
		this.componentDescriptor = cachedResult;
		// The name is looked up against this class. The display name and description below are
		// looked up against ListBoxComponentInfo instead, so their keys are resolved through that
		// class.
		cachedResult.setName(getResourceString(((DataDrivenListBoxComponentInfo.class$com$iplanet$jato$view$html2$DataDrivenListBoxComponentInfo == null) ? (DataDrivenListBoxComponentInfo.class$com$iplanet$jato$view$html2$DataDrivenListBoxComponentInfo = class$("com.meltatra.jato.view.html2.DataDrivenListBoxComponentInfo")) : DataDrivenListBoxComponentInfo.class$com$iplanet$jato$view$html2$DataDrivenListBoxComponentInfo), "DataDrivenListBox_Name", "DataDrivenListBox"));
		this.componentDescriptor.setDisplayName(getResourceString(((DataDrivenListBoxComponentInfo.class$com$iplanet$jato$view$html2$ListBoxComponentInfo == null) ? (DataDrivenListBoxComponentInfo.class$com$iplanet$jato$view$html2$ListBoxComponentInfo = class$("com.meltatra.jato.view.html2.ListBoxComponentInfo")) : DataDrivenListBoxComponentInfo.class$com$iplanet$jato$view$html2$ListBoxComponentInfo), "DataDrivenListBox_DisplayName", "Data-Driven List Box"));
		this.componentDescriptor.setShortDescription(getResourceString(((DataDrivenListBoxComponentInfo.class$com$iplanet$jato$view$html2$ListBoxComponentInfo == null) ? (DataDrivenListBoxComponentInfo.class$com$iplanet$jato$view$html2$ListBoxComponentInfo = class$("com.meltatra.jato.view.html2.ListBoxComponentInfo")) : DataDrivenListBoxComponentInfo.class$com$iplanet$jato$view$html2$ListBoxComponentInfo), "DataDrivenListBox_Description", ""));
		return this.componentDescriptor;
	}

	public ConfigPropertyDescriptor[] getConfigPropertyDescriptors() {
		// Built once as the inherited properties plus two appended ones.
		ConfigPropertyDescriptor[] cachedResult = this.configPropertyDescriptors;
		if (this.configPropertyDescriptors != null) {
			return cachedResult;
		}
		cachedResult = super.getConfigPropertyDescriptors();
		this.configPropertyDescriptors = cachedResult;
		// The entries are copied into a LinkedList because the Arrays.asList view cannot grow.
		// Given n inherited entries, the final order is those n, then "value", then
		// "allowMultipleValues", for n + 2 in all.
		List res = new LinkedList(Arrays.asList(cachedResult));
		ConfigPropertyDescriptor desc = new ConfigPropertyDescriptor("value", ((DataDrivenListBoxComponentInfo.class$java$lang$Object == null) ? (DataDrivenListBoxComponentInfo.class$java$lang$Object = class$("java.lang.Object")) : DataDrivenListBoxComponentInfo.class$java$lang$Object));
		// The "Initial Value" label is resolved through ListBoxComponentInfo, like the display
		// name above.
		desc.setDisplayName(getResourceString((DataDrivenListBoxComponentInfo.class$com$iplanet$jato$view$html2$ListBoxComponentInfo != null) ? DataDrivenListBoxComponentInfo.class$com$iplanet$jato$view$html2$ListBoxComponentInfo : (DataDrivenListBoxComponentInfo.class$com$iplanet$jato$view$html2$ListBoxComponentInfo = class$("com.meltatra.jato.view.html2.ListBoxComponentInfo")), "PROP_InitialValue", "Initial Value"));
		desc.setHidden(false);
		desc.setExpert(false);
		desc.setMandatory(false);
		res.add(desc);
		// Boolean.TYPE makes this a primitive boolean property rather than a java.lang.Boolean
		// one.
		desc = new ConfigPropertyDescriptor("allowMultipleValues", Boolean.TYPE);
		// Its label key belongs to BasicChoiceDisplayField, so the text is looked up through that
		// class's static cache field.
		desc.setDisplayName(getResourceString((DataDrivenListBoxComponentInfo.class$com$iplanet$jato$view$BasicChoiceDisplayField != null) ? DataDrivenListBoxComponentInfo.class$com$iplanet$jato$view$BasicChoiceDisplayField : (DataDrivenListBoxComponentInfo.class$com$iplanet$jato$view$BasicChoiceDisplayField = class$("com.meltatra.jato.view.BasicChoiceDisplayField")), "PROP_BasicChoiceDisplayField_AllowMultipleValues", "Allow Multiple Choices"));
		desc.setHidden(false);
		desc.setExpert(false);
		desc.setMandatory(false);
		// The default is false, so a new list box starts in single-selection mode unless this
		// property is changed.
		desc.setDefaultValue(new Boolean(false));
		res.add(desc);
		// The cached field now holds the n + 2 array in place of the inherited one stored above.
		this.configPropertyDescriptors = (ConfigPropertyDescriptor[]) res.toArray(new ConfigPropertyDescriptor[res.size()]);
		return this.configPropertyDescriptors;
	}

	public JspTagDescriptor[] getJspTagDescriptors() {
		JspTagDescriptor[] cachedResult = this.tagDescriptors;
		if (this.tagDescriptors != null) {
			return cachedResult;
		}
		this.tagDescriptors = new JspTagDescriptor[1];
		// Two attributes: "name" as in the other infos, plus "size", whose third argument is the
		// literal "5" and whose second is null.
		JspTagAttributeDescriptor[] attrDescs = new JspTagAttributeDescriptor[2];
		attrDescs[ 0 ] = new JspTagAttributeDescriptor("name", "name", null);
		attrDescs[ 1 ] = new JspTagAttributeDescriptor("size", null, "5");
		// The listbox tag comes from the same /WEB-INF/jato.tld library and the same text/html
		// type as the combobox and radioButtons tags.
		JspTagDescriptor desc = new JspTagDescriptor("text/html", "listbox", "/WEB-INF/jato.tld", attrDescs);
		this.tagDescriptors[ 0 ] = desc;
		return this.tagDescriptors;
	}

	// class reference cache
	static Class class$com$iplanet$jato$view$html2$DataDrivenListBoxComponentInfo;
	/**
	 * Resolves a class by name for the static fields. A missing class surfaces as
	 * NoClassDefFoundError, with the ClassNotFoundException kept as its cause.
	 */
	static Class class$(String name) {
		try {
			return Class.forName( name );
		} catch ( ClassNotFoundException e ) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause( e );
		}
	}

	/**
	 * Instance caches that stay null until the matching getter runs, then keep their first result.
	 */
	private ComponentDescriptor componentDescriptor;
	private ConfigPropertyDescriptor[] configPropertyDescriptors;
	private JspTagDescriptor[] tagDescriptors;

	/**
	 * Anchor class for the display name, description and "Initial Value" labels. It is filled on
	 * first use.
	 */
	static Class class$com$iplanet$jato$view$html2$ListBoxComponentInfo;

	static Class class$java$lang$Object;

	/**
	 * Anchor class for the "Allow Multiple Choices" label only.
	 */
	static Class class$com$iplanet$jato$view$BasicChoiceDisplayField;

}
