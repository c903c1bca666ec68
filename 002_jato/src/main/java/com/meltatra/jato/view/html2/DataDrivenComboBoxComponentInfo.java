/*
 * Describes a data-driven combo box to design-time tooling. It provides a component descriptor
 * naming the runtime class com.meltatra.jato.view.DataDrivenChoiceDisplayField, the inherited
 * configuration properties plus an initial "value" property, and one combobox JSP tag. Each getter
 * builds its result on its first call, stores it in an instance field, and returns that same
 * object on every later call. Callers therefore share the returned objects. Labels come from
 * getResourceString, anchored on this class through a static Class field that is resolved by name
 * the first time it is needed.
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

public class DataDrivenComboBoxComponentInfo 
	extends DataDrivenChoiceDisplayFieldComponentInfo 
	implements ViewComponentInfo {
	
	/**
	 * Only passes the icon file name to the inherited getIconColor16. No descriptors are built
	 * here; each getter builds its own on first request.
	 */
	public DataDrivenComboBoxComponentInfo() {
		getIconColor16("DataDrivenComboBox.gif");
	}

	public ComponentDescriptor getComponentDescriptor() {
		// A non-null field means an earlier call already built the descriptor, so that same object
		// is returned.
		ComponentDescriptor cachedResult = this.componentDescriptor;
		if (this.componentDescriptor != null) {
			return cachedResult;
		}
		// Points at the shared data-driven choice field class, the same one the list box and radio
		// button infos name. What makes this a combo box is the tag chosen in
		// getJspTagDescriptors.
		cachedResult = new ComponentDescriptor("com.meltatra.jato.view.DataDrivenChoiceDisplayField");
		// The object is cached before the labels are applied, so the setters below act on the
		// cached instance itself.
		this.componentDescriptor = cachedResult;
		// Name, display name and description each pass getResourceString this class, a resource
		// key and literal text. The class is looked up through class$ only while the static field
		// is still null.
		cachedResult.setName(getResourceString(((DataDrivenComboBoxComponentInfo.class$com$iplanet$jato$view$html2$DataDrivenComboBoxComponentInfo == null) ? (DataDrivenComboBoxComponentInfo.class$com$iplanet$jato$view$html2$DataDrivenComboBoxComponentInfo = class$("com.meltatra.jato.view.html2.DataDrivenComboBoxComponentInfo")) : DataDrivenComboBoxComponentInfo.class$com$iplanet$jato$view$html2$DataDrivenComboBoxComponentInfo), "DataDrivenComboBox_Name", "DataDrivenComboBox"));
		this.componentDescriptor.setDisplayName(getResourceString(((DataDrivenComboBoxComponentInfo.class$com$iplanet$jato$view$html2$DataDrivenComboBoxComponentInfo == null) ? (DataDrivenComboBoxComponentInfo.class$com$iplanet$jato$view$html2$DataDrivenComboBoxComponentInfo = class$("com.meltatra.jato.view.html2.DataDrivenComboBoxComponentInfo")) : DataDrivenComboBoxComponentInfo.class$com$iplanet$jato$view$html2$DataDrivenComboBoxComponentInfo), "DataDrivenComboBox_DisplayName", "Data-Driven Combo Box"));
		this.componentDescriptor.setShortDescription(getResourceString(((DataDrivenComboBoxComponentInfo.class$com$iplanet$jato$view$html2$DataDrivenComboBoxComponentInfo == null) ? (DataDrivenComboBoxComponentInfo.class$com$iplanet$jato$view$html2$DataDrivenComboBoxComponentInfo = class$("com.meltatra.jato.view.html2.DataDrivenComboBoxComponentInfo")) : DataDrivenComboBoxComponentInfo.class$com$iplanet$jato$view$html2$DataDrivenComboBoxComponentInfo), "DataDrivenComboBox_Description", ""));
		return this.componentDescriptor;
	}

	public ConfigPropertyDescriptor[] getConfigPropertyDescriptors() {
		// Built once as the superclass properties followed by one extra "value" property of type
		// Object.
		ConfigPropertyDescriptor[] cachedResult = this.configPropertyDescriptors;
		if (this.configPropertyDescriptors != null) {
			return cachedResult;
		}
		cachedResult = super.getConfigPropertyDescriptors();
		this.configPropertyDescriptors = cachedResult;
		// Arrays.asList returns a fixed-size view, so the entries are copied into a LinkedList to
		// allow appending. With n inherited properties the result holds n + 1 entries, and the
		// last one is "value".
		List res = new LinkedList(Arrays.asList(cachedResult));
		ConfigPropertyDescriptor desc = new ConfigPropertyDescriptor( "value", ((DataDrivenComboBoxComponentInfo.class$java$lang$Object == null) ? (DataDrivenComboBoxComponentInfo.class$java$lang$Object = class$("java.lang.Object")) : DataDrivenComboBoxComponentInfo.class$java$lang$Object) );
		desc.setDisplayName(getResourceString((DataDrivenComboBoxComponentInfo.class$com$iplanet$jato$view$html2$DataDrivenComboBoxComponentInfo != null) ? DataDrivenComboBoxComponentInfo.class$com$iplanet$jato$view$html2$DataDrivenComboBoxComponentInfo : (DataDrivenComboBoxComponentInfo.class$com$iplanet$jato$view$html2$DataDrivenComboBoxComponentInfo = class$( "com.meltatra.jato.view.html2.DataDrivenComboBoxComponentInfo" )), "PROP_InitialValue", "Initial Value"));
		// Shown in the ordinary property set and not required. No default value is given.
		desc.setHidden( false );
		desc.setExpert( false );
		desc.setMandatory( false );
		res.add( desc );
		// Replaces the inherited array stored above with the longer one, so later calls return n +
		// 1 entries.
		this.configPropertyDescriptors = (ConfigPropertyDescriptor[]) res.toArray( new ConfigPropertyDescriptor[ res.size() ] );
		return this.configPropertyDescriptors;
	}

	public JspTagDescriptor[] getJspTagDescriptors() {
		JspTagDescriptor[] cachedResult = this.tagDescriptors;
		if (this.tagDescriptors != null) {
			return cachedResult;
		}
		// Exactly one tag with one attribute: combobox from /WEB-INF/jato.tld, content type
		// text/html, with the attribute named "name".
		this.tagDescriptors = new JspTagDescriptor[1];
		JspTagAttributeDescriptor[] attrDescs = new JspTagAttributeDescriptor[1];
		attrDescs[ 0 ] = new JspTagAttributeDescriptor("name", "name", null);
		JspTagDescriptor desc = new JspTagDescriptor("text/html", "combobox", "/WEB-INF/jato.tld", attrDescs);
		this.tagDescriptors[ 0 ] = desc;
		return this.tagDescriptors;
	}

	// class reference cache
	static Class class$com$iplanet$jato$view$html2$DataDrivenComboBoxComponentInfo;
	/**
	 * Loads a class by name for the static class fields. A ClassNotFoundException is rethrown as
	 * the unchecked NoClassDefFoundError with the original exception attached as its cause, so the
	 * getters need no throws clause.
	 */
	static Class class$(String name) {
		try {
			return Class.forName( name );
		} catch ( ClassNotFoundException e ) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause( e );
		}
	}

	/**
	 * Per-instance caches, each null until its getter first runs.
	 */
	private ComponentDescriptor componentDescriptor;
	private ConfigPropertyDescriptor[] configPropertyDescriptors;
	private JspTagDescriptor[] tagDescriptors;

	/**
	 * Holds java.lang.Object, the declared type of the "value" property. Because the field is
	 * static, one lookup serves every instance.
	 */
	static Class class$java$lang$Object;

}
