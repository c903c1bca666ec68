/*
 * Describes the FileUpload view to design-time tooling. It provides a component descriptor naming
 * com.meltatra.jato.view.html2.FileUpload, the configuration properties from SimpleComponentInfo
 * plus a boolean "visible" flag, and one fileUpload JSP tag. Unlike the data-driven choice infos,
 * it builds on SimpleComponentInfo. Each getter computes its result once, caches it in an instance
 * field and returns the cached object on later calls. Labels come from getResourceString with this
 * class as anchor, resolved by name once into a static field.
 */
package com.meltatra.jato.view.html2;

import com.meltatra.jato.component.ComponentDescriptor;
import com.meltatra.jato.component.ConfigPropertyDescriptor;
import com.meltatra.jato.component.SimpleComponentInfo;
import com.meltatra.jato.view.JspTagAttributeDescriptor;
import com.meltatra.jato.view.JspTagDescriptor;
import com.meltatra.jato.view.ViewComponentInfo;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * This class represents the design-time descriptor of a FileUpload component.
 */
public class FileUploadComponentInfo 
	extends SimpleComponentInfo 
	implements ViewComponentInfo {
	
	/**
	 * The property name registered in getConfigPropertyDescriptors, exposed as a constant so that
	 * other code can refer to the same key.
	 */
	public static final String PROP_VISIBLE = "visible";
	
	/**
	 * Passes the upload icon file name to the inherited getIconColor16. The descriptors themselves
	 * are built lazily.
	 */
	public FileUploadComponentInfo() {
		getIconColor16("FileUpload.gif");
	}

	public ComponentDescriptor getComponentDescriptor() {
		// Once built, the descriptor is returned without repeating the resource lookups.
		ComponentDescriptor cachedResult = this.componentDescriptor;
		if (this.componentDescriptor != null) {
			return cachedResult;
		}
		// Unlike the choice field infos, the descriptor names the FileUpload view in this package
		// as the runtime class.
		cachedResult = new ComponentDescriptor("com.meltatra.jato.view.html2.FileUpload");
		// The descriptor is cached before its name, display name and description are set, so those
		// setters modify the cached object.
		this.componentDescriptor = cachedResult;
		// Each label is fetched with this class, a key and literal text. The static class field is
		// filled by class$ the first time it is null.
		cachedResult.setName(getResourceString(((FileUploadComponentInfo.class$com$iplanet$jato$view$html2$FileUploadComponentInfo == null) ? (FileUploadComponentInfo.class$com$iplanet$jato$view$html2$FileUploadComponentInfo = class$("com.meltatra.jato.view.html2.FileUploadComponentInfo")) : FileUploadComponentInfo.class$com$iplanet$jato$view$html2$FileUploadComponentInfo), "FileUploadComponentInfo_Name", "FileUpload"));
		this.componentDescriptor.setDisplayName(getResourceString(((FileUploadComponentInfo.class$com$iplanet$jato$view$html2$FileUploadComponentInfo == null) ? (FileUploadComponentInfo.class$com$iplanet$jato$view$html2$FileUploadComponentInfo = class$("com.meltatra.jato.view.html2.FileUploadComponentInfo")) : FileUploadComponentInfo.class$com$iplanet$jato$view$html2$FileUploadComponentInfo), "FileUploadComponentInfo_DisplayName", "File Upload"));
		this.componentDescriptor.setShortDescription(getResourceString(((FileUploadComponentInfo.class$com$iplanet$jato$view$html2$FileUploadComponentInfo == null) ? (FileUploadComponentInfo.class$com$iplanet$jato$view$html2$FileUploadComponentInfo = class$("com.meltatra.jato.view.html2.FileUploadComponentInfo")) : FileUploadComponentInfo.class$com$iplanet$jato$view$html2$FileUploadComponentInfo), "FileUploadComponentInfo_Description", ""));
		return this.componentDescriptor;
	}

	public ConfigPropertyDescriptor[] getConfigPropertyDescriptors() {
		// Built once as the inherited SimpleComponentInfo properties plus a "visible" flag.
		ConfigPropertyDescriptor[] cachedResult = this.configPropertyDescriptors;
		if (this.configPropertyDescriptors != null) {
			return cachedResult;
		}
		cachedResult = super.getConfigPropertyDescriptors();
		this.configPropertyDescriptors = cachedResult;
		// The entries are copied out of the fixed-size Arrays.asList view so that one more entry
		// can be appended. n inherited properties give n + 1.
		List res = new LinkedList(Arrays.asList(cachedResult));
		// A primitive boolean property keyed by PROP_VISIBLE.
		ConfigPropertyDescriptor desc = new ConfigPropertyDescriptor(PROP_VISIBLE, Boolean.TYPE);
		desc.setDisplayName(getResourceString((FileUploadComponentInfo.class$com$iplanet$jato$view$html2$FileUploadComponentInfo != null) ? FileUploadComponentInfo.class$com$iplanet$jato$view$html2$FileUploadComponentInfo : (FileUploadComponentInfo.class$com$iplanet$jato$view$html2$FileUploadComponentInfo = class$("com.meltatra.jato.view.html2.FileUploadComponentInfo")), "PROP_Visible", "Visible"));
		desc.setHidden(false);
		desc.setExpert(false);
		desc.setMandatory(false);
		// Defaults to true, so a new upload component starts out visible unless this property is
		// changed.
		desc.setDefaultValue(Boolean.TRUE);
		res.add(desc);
		// The field that briefly held the inherited array now holds the longer one.
		this.configPropertyDescriptors = (ConfigPropertyDescriptor[]) res.toArray(new ConfigPropertyDescriptor[res.size()]);
		return this.configPropertyDescriptors;
	}

	public JspTagDescriptor[] getJspTagDescriptors() {
		JspTagDescriptor[] cachedResult = this.tagDescriptors;
		if (this.tagDescriptors != null) {
			return cachedResult;
		}
		// One fileUpload tag from /WEB-INF/jato.tld with text/html output, taking just the "name"
		// attribute.
		this.tagDescriptors = new JspTagDescriptor[1];
		JspTagAttributeDescriptor[] attrDescs = new JspTagAttributeDescriptor[1];
		attrDescs[ 0 ] = new JspTagAttributeDescriptor("name", "name", null);
		JspTagDescriptor desc = new JspTagDescriptor("text/html", "fileUpload", "/WEB-INF/jato.tld", attrDescs);
		this.tagDescriptors[ 0 ] = desc;
		return this.tagDescriptors;
	}

	// class reference cache
	static Class class$com$iplanet$jato$view$html2$FileUploadComponentInfo;
	/**
	 * Turns a class name into a Class for the static field. A ClassNotFoundException becomes an
	 * unchecked NoClassDefFoundError that carries it as its cause.
	 */
	static Class class$(String name) {
		try {
			return Class.forName( name );
		} catch ( ClassNotFoundException e ) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause( e );
		}
	}

	/**
	 * Per-instance caches that stay null until the matching getter first fills them.
	 */
	private ConfigPropertyDescriptor[] configPropertyDescriptors;
	private ComponentDescriptor componentDescriptor;
	private JspTagDescriptor[] tagDescriptors;

}
