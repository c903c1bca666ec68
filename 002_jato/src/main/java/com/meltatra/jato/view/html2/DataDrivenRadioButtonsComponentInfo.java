/*
 * Describes a data-driven radio button group to design-time tooling. It names the runtime class
 * com.meltatra.jato.view.DataDrivenChoiceDisplayField, extends the inherited configuration
 * properties with an initial "value", and declares a single radioButtons JSP tag. Each of the
 * three getters checks its instance field, returns the cached object if one exists, and otherwise
 * builds it and stores it. All labels pass through getResourceString with this class as anchor.
 * That class is held in a static field filled by class$ on first need and shared by every
 * instance.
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

public class DataDrivenRadioButtonsComponentInfo 
	extends DataDrivenChoiceDisplayFieldComponentInfo 
	implements ViewComponentInfo {
	
	/**
	 * Hands the radio button icon file name to the inherited getIconColor16. Nothing else is
	 * prepared at construction.
	 */
	public DataDrivenRadioButtonsComponentInfo() {
		getIconColor16("DataDrivenRadioButtons.gif");
	}

	public ComponentDescriptor getComponentDescriptor() {
		// The descriptor is returned as soon as it exists, so the resource lookups below run at
		// most once per instance.
		ComponentDescriptor cachedResult = this.componentDescriptor;
		if (this.componentDescriptor != null) {
			return cachedResult;
		}
		// Uses the same runtime class as the combo box and list box. The radioButtons tag is what
		// renders it as a group of buttons.
		cachedResult = new ComponentDescriptor("com.meltatra.jato.view.DataDrivenChoiceDisplayField");
		// Storing the new descriptor first lets the label setters below work on the cached object
		// directly.
		this.componentDescriptor = cachedResult;
		// All three labels use this class as anchor, each with its own key and literal text.
		cachedResult.setName(getResourceString(((DataDrivenRadioButtonsComponentInfo.class$com$iplanet$jato$view$html2$DataDrivenRadioButtonsComponentInfo == null) ? (DataDrivenRadioButtonsComponentInfo.class$com$iplanet$jato$view$html2$DataDrivenRadioButtonsComponentInfo = class$("com.meltatra.jato.view.html2.DataDrivenRadioButtonsComponentInfo")) : DataDrivenRadioButtonsComponentInfo.class$com$iplanet$jato$view$html2$DataDrivenRadioButtonsComponentInfo), "DataDrivenRadioButtons_Name", "DataDrivenRadioButtons"));
		this.componentDescriptor.setDisplayName(getResourceString(((DataDrivenRadioButtonsComponentInfo.class$com$iplanet$jato$view$html2$DataDrivenRadioButtonsComponentInfo == null) ? (DataDrivenRadioButtonsComponentInfo.class$com$iplanet$jato$view$html2$DataDrivenRadioButtonsComponentInfo = class$("com.meltatra.jato.view.html2.DataDrivenRadioButtonsComponentInfo")) : DataDrivenRadioButtonsComponentInfo.class$com$iplanet$jato$view$html2$DataDrivenRadioButtonsComponentInfo), "DataDrivenRadioButtons_DisplayName", "Data-Driven Radio Buttons"));
		this.componentDescriptor.setShortDescription(getResourceString(((DataDrivenRadioButtonsComponentInfo.class$com$iplanet$jato$view$html2$DataDrivenRadioButtonsComponentInfo == null) ? (DataDrivenRadioButtonsComponentInfo.class$com$iplanet$jato$view$html2$DataDrivenRadioButtonsComponentInfo = class$("com.meltatra.jato.view.html2.DataDrivenRadioButtonsComponentInfo")) : DataDrivenRadioButtonsComponentInfo.class$com$iplanet$jato$view$html2$DataDrivenRadioButtonsComponentInfo), "DataDrivenRadioButtons_Description", ""));
		return this.componentDescriptor;
	}

	public ConfigPropertyDescriptor[] getConfigPropertyDescriptors() {
		// Built once as the inherited properties followed by an Object-typed "value" property.
		ConfigPropertyDescriptor[] cachedResult = this.configPropertyDescriptors;
		if (this.configPropertyDescriptors != null) {
			return cachedResult;
		}
		cachedResult = super.getConfigPropertyDescriptors();
		this.configPropertyDescriptors = cachedResult;
		// The entries are copied into a growable LinkedList, since the fixed-size Arrays.asList
		// view rejects add. n inherited entries become n + 1.
		List res = new LinkedList(Arrays.asList(cachedResult));
		ConfigPropertyDescriptor desc = new ConfigPropertyDescriptor("value", ((DataDrivenRadioButtonsComponentInfo.class$java$lang$Object == null) ? (DataDrivenRadioButtonsComponentInfo.class$java$lang$Object = class$("java.lang.Object")) : DataDrivenRadioButtonsComponentInfo.class$java$lang$Object));
		desc.setDisplayName(getResourceString((DataDrivenRadioButtonsComponentInfo.class$com$iplanet$jato$view$html2$DataDrivenRadioButtonsComponentInfo != null) ? DataDrivenRadioButtonsComponentInfo.class$com$iplanet$jato$view$html2$DataDrivenRadioButtonsComponentInfo : (DataDrivenRadioButtonsComponentInfo.class$com$iplanet$jato$view$html2$DataDrivenRadioButtonsComponentInfo = class$("com.meltatra.jato.view.html2.DataDrivenRadioButtonsComponentInfo")), "PROP_InitialValue", "Initial Value"));
		// A visible, non-expert, optional property with no default set.
		desc.setHidden( false );
		desc.setExpert( false );
		desc.setMandatory( false );
		res.add( desc );
		// Replaces the inherited array cached a few lines above with the n + 1 array.
		this.configPropertyDescriptors = (ConfigPropertyDescriptor[]) res.toArray( new ConfigPropertyDescriptor[ res.size() ] );
		return this.configPropertyDescriptors;
	}

	public JspTagDescriptor[] getJspTagDescriptors() {
		JspTagDescriptor[] cachedResult = this.tagDescriptors;
		if (this.tagDescriptors != null) {
			return cachedResult;
		}
		// A single radioButtons tag from /WEB-INF/jato.tld for text/html output, with only the
		// "name" attribute.
		this.tagDescriptors = new JspTagDescriptor[1];
		JspTagAttributeDescriptor[] attrDescs = new JspTagAttributeDescriptor[1];
		attrDescs[ 0 ] = new JspTagAttributeDescriptor("name", "name", null);
		JspTagDescriptor desc = new JspTagDescriptor("text/html", "radioButtons", "/WEB-INF/jato.tld", attrDescs);
		this.tagDescriptors[ 0 ] = desc;
		return this.tagDescriptors;
	}

	// class reference cache
	static Class class$com$iplanet$jato$view$html2$DataDrivenRadioButtonsComponentInfo;
	/**
	 * Class lookup by name backing the static class fields. On ClassNotFoundException it throws
	 * NoClassDefFoundError and chains the original exception as the cause.
	 */
	static Class class$(String name) {
		try {
			return Class.forName( name );
		} catch ( ClassNotFoundException e ) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause( e );
		}
	}

	/**
	 * Lazily filled caches, one per getter, each null before its first call.
	 */
	private ComponentDescriptor componentDescriptor;
	private ConfigPropertyDescriptor[] configPropertyDescriptors;
	private JspTagDescriptor[] tagDescriptors;

	/**
	 * Type of the "value" property, resolved on first use and shared across instances.
	 */
	static Class class$java$lang$Object;

}
