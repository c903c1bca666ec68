package com.meltatra.jato.view.html2;

import com.meltatra.jato.component.ComponentDescriptor;
import com.meltatra.jato.component.ConfigPropertyDescriptor;
import com.meltatra.jato.view.BasicDisplayFieldComponentInfo;
import com.meltatra.jato.view.JspTagAttributeDescriptor;
import com.meltatra.jato.view.JspTagDescriptor;
import com.meltatra.jato.view.ViewComponentInfo;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Info bean for component StaticText.
 * <p>
 * Properties: <ul> 
 * <li> <code>value</code>: Initial value of the StaticText.
 *</ul>
 */
public class StaticTextComponentInfo extends BasicDisplayFieldComponentInfo
   implements ViewComponentInfo {

   private ComponentDescriptor componentDescriptor;
   private ConfigPropertyDescriptor[] configPropertyDescriptors;
   private JspTagDescriptor[] tagDescriptors; 

   /**
    * Creates a new component info object and loads icons.
    */ 
   public StaticTextComponentInfo() {
      getIconColor16("StaticText.gif");
   }

   /**
    * Returns component descriptor, used by IDE to display properties.
    *
    * @return component descriptor
    */
   public ComponentDescriptor getComponentDescriptor() {
      // Cached after the first call. All callers share the one descriptor, so changes made through
      // it are seen everywhere.
      if (componentDescriptor != null) {
         return componentDescriptor;
      }

      componentDescriptor = new ComponentDescriptor(
         "com.meltatra.jato.view.BasicDisplayField"
      );
      componentDescriptor.setName(getResourceString(
         StaticTextComponentInfo.class, "StaticText_Name", 
         "StaticText")
      );
      componentDescriptor.setDisplayName(getResourceString(
         StaticTextComponentInfo.class, "StaticText_DisplayName", 
         "Static Text")
      );
      componentDescriptor.setShortDescription(getResourceString(
         StaticTextComponentInfo.class, "StaticText_Description", 
         "")
      );

      return componentDescriptor;
   }

   /**
    * Returns component configuration property descriptors,
    * used by IDE to display properties
    *
    * @return all component configuration property descriptors
    */
   public ConfigPropertyDescriptor[] getConfigPropertyDescriptors() {
      if (configPropertyDescriptors != null) {
         return configPropertyDescriptors;
      }

      configPropertyDescriptors = super.getConfigPropertyDescriptors();
      // Copied into a LinkedList since the list from Arrays.asList is fixed-size and cannot take
      // the extra property.
      List l = new LinkedList(Arrays.asList(configPropertyDescriptors));

      // Initial value property
      ConfigPropertyDescriptor d = new ConfigPropertyDescriptor(
         "value", Object.class);
      // Looked up with this class but under the same key as the other components, so all can share
      // one "Initial Value" label.
      d.setDisplayName(getResourceString(
         StaticTextComponentInfo.class, "PROP_InitialValue", 
         "Initial Value"));
      d.setHidden(false);
      d.setExpert(false);
      d.setMandatory(false);
      // Appended after the inherited descriptors, so the value property always comes last.
      l.add(d);

      // toArray into an exactly sized array returns that same array, which stays cached for later
      // calls.
      configPropertyDescriptors = new ConfigPropertyDescriptor[l.size()];
      return (ConfigPropertyDescriptor[]) l.toArray(configPropertyDescriptors);
   }
   
   /**
    * Returns corresponding JSP tags used during jump into HTML Editors.
    *
    * @return descriptors of the JSP tags used within HTML of view 
    *    implementation
    */
   public JspTagDescriptor[] getJspTagDescriptors() {
      if (tagDescriptors != null) {
         return tagDescriptors;
      }

      tagDescriptors = new JspTagDescriptor[1];

      JspTagAttributeDescriptor[] am = new JspTagAttributeDescriptor[1];
      am[0] = new JspTagAttributeDescriptor("name", "name", null);
      // The content type is "*" here where the input components use "text/html". Apart from that,
      // only the tag name "text" sets it apart from them.
      JspTagDescriptor d = new JspTagDescriptor("*", "text", 
         "/WEB-INF/jato.tld", am);
      tagDescriptors[0] = d;

      return tagDescriptors;
   }

}
