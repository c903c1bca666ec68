package com.meltatra.jato.view;

import com.meltatra.jato.component.ComponentDescriptor;
import com.meltatra.jato.component.ConfigPropertyDescriptor;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

//--------------------------------------------------------------------------------
/**
 * The <code>BasicViewBeanComponentInfo</code> provides
 * descriptor data (design time component information) for a plain vanilla
 * <code>ViewBean</code>.  The component is known by the name "Page".
 */
//--------------------------------------------------------------------------------
public class BasicViewBeanComponentInfo extends BasicContainerViewComponentInfo
    implements ViewBeanComponentInfo
{
    //----------------------------------------------------------------------------
    // Member variables
    //----------------------------------------------------------------------------
    // Basics
    private ComponentDescriptor componentDescriptor;
    // Configuration
    private ConfigPropertyDescriptor[] configPropertyDescriptors;
    // TLD support
    private JspTagDescriptor[] tagDescriptors;


    //----------------------------------------------------------------------------
    //  Basic Information
    //----------------------------------------------------------------------------
    /**
     * Return the descriptor data for this component. */
    //
    public ComponentDescriptor getComponentDescriptor() {

        // The descriptor is built on the first call and cached, so later calls return the same
        // instance along with any changes made to it.
        if (componentDescriptor != null) {
            return componentDescriptor;
        }

        componentDescriptor = new ComponentDescriptor(
            "com.meltatra.jato.view.BasicViewBean");

        // this is our defined constant
        componentDescriptor.setName("Page");

        // these must be localised
        componentDescriptor.setDisplayName(getResourceString(
            basicViewBeanComponentInfoClass == null ?
            (basicViewBeanComponentInfoClass =
                loadClass("com.meltatra.jato.view."
                + ("BasicViewBeanComponentInfo"))):
            basicViewBeanComponentInfoClass,
            "BasicViewBeanComponentInfo_DisplayName",
            "Basic ViewBean"));
        // The class is looked up only while the static field is still null; after that, every use
        // reuses the cached Class.
        componentDescriptor.setShortDescription(getResourceString(
            basicViewBeanComponentInfoClass == null ?
            (basicViewBeanComponentInfoClass =
                loadClass("com.meltatra.jato.view."
                + ("BasicViewBeanComponentInfo"))):
            basicViewBeanComponentInfoClass,
            "BasicViewBeanComponentInfo_Description",
            "A basic ViewBean"));

        return componentDescriptor;
    }


    //----------------------------------------------------------------------------
    //  Configuration
    //----------------------------------------------------------------------------
    /**
     * Get the descriptor data for this components configuration. */
    //
    // the inherited descriptors are used without the visible property
    //
    public ConfigPropertyDescriptor[] getConfigPropertyDescriptors() {

        // The cached result is the filtered array, so "visible" is removed only once.
        if (configPropertyDescriptors != null) {
            return configPropertyDescriptors;
        }

        // iterate through the inherited descriptors and remove the visible property
        //
        configPropertyDescriptors = super.getConfigPropertyDescriptors();

        // Arrays.asList returns a fixed-size list whose iterator cannot remove, so it is copied
        // into a LinkedList first.
        List tmplist = new LinkedList(
            Arrays.asList(configPropertyDescriptors));

        Iterator it = tmplist.iterator();

        while(it.hasNext()) {
            ConfigPropertyDescriptor desc =
                (ConfigPropertyDescriptor)it.next();

            // Only the first descriptor named "visible" is removed. If there is none, the copy has
            // the same contents as the inherited array.
            if (desc.getName().equals("visible") == true) {
                it.remove();
                break;
            }
        } // end of while

        // The array is sized to the filtered list, e.g. 6 inherited descriptors give 5 here when
        // "visible" was found.
        configPropertyDescriptors = (ConfigPropertyDescriptor[])
        tmplist.toArray(new ConfigPropertyDescriptor[tmplist.size()]);

        return configPropertyDescriptors;
    }


    //----------------------------------------------------------------------------
    //  TLD Descriptor
    //----------------------------------------------------------------------------
    /**
     * Return the JSP TLD descriptor tag information for the
     * <code>useViewBean</code> custom tag. */
    //
    public JspTagDescriptor[] getJspTagDescriptors() {

        if(tagDescriptors != null) {
            return tagDescriptors;
        }

        tagDescriptors = new JspTagDescriptor[1];

        // preload all attribute descriptors
        JspTagAttributeDescriptor tadesc[] =
        new JspTagAttributeDescriptor[1];

        tadesc[0] = new JspTagAttributeDescriptor("className", "class", null);

        // jato ViewBean Support
        tagDescriptors[0] = new JspBodyTagDescriptor(
            "*", "useViewBean",
            "/WEB-INF/jato.tld",
            tadesc, new JspTagContentDescriptor(null, false));

        return tagDescriptors;
    }


    //----------------------------------------------------------------------------
    //  Primary Source Template
    //----------------------------------------------------------------------------
    /**
     * Returns the encoding of the source template.
     *
     * @return the encoding of the source template */
    //
    public String getPrimaryTemplateEncoding() {

        // "ascii" is passed as the default value for this key, looked up against the runtime
        // class.
        return getResourceString(this.getClass(),
            "PROP_BasicViewBeanComponentInfo_SOURCE_TEMPLATE_ENCODING",
            "ascii");
    }

    /**
     * Returns the template stream.
     *
     * @return the the template stream */
    //
    public InputStream getPrimaryTemplateAsStream() {

        // The class loader is always this class's own, even when called on a subclass. The
        // resource name, though, comes from the runtime class's lookup, with "" as its default.
        return
        (basicViewBeanComponentInfoClass == null ?
            (basicViewBeanComponentInfoClass =
             loadClass("com.meltatra.jato.view."
                        + ("BasicViewBeanComponentInfo"))):
            basicViewBeanComponentInfoClass)
                .getClassLoader().getResourceAsStream(
            getResourceString(this.getClass(),
            "RES_BasicViewBeanComponentInfo_SOURCE_TEMPLATE", ""));
    }

    /**
     * Loads the class with the given name. */
    //
    static Class loadClass(String s)
    {
        try {
            // The checked ClassNotFoundException is rethrown as an unchecked NoClassDefFoundError
            // carrying the original cause. This lets the lookups above stay inline expressions.
            return Class.forName(s);
        }
        catch(ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
    /**
     * This static cache is shared by all instances and stays null until the first lookup.
     */
    static Class basicViewBeanComponentInfoClass;
}
