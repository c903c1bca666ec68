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
 * Info bean for component BasicDisplayField.
 * <p>
 * This component represents a simple &lt;input type="text"&gt;.
 * <p>
 * Properties: <ul> 
 * <li> <code>value</code>: Initial value of the field.
 *</ul>
 */
public class TextFieldComponentInfo 
   extends BasicDisplayFieldComponentInfo implements ViewComponentInfo {

   private ComponentDescriptor componentDescriptor;
   private ConfigPropertyDescriptor[] configPropertyDescriptors;
   private JspTagDescriptor[] tagDescriptors; 

   /**
    * Creates a new component info object and loads icons.
    */ 
   public TextFieldComponentInfo() {
      getIconColor16("TextField.gif");
   }

   /**
    * Returns component descriptor, used by IDE to display properties.
    *
    * @return component descriptor
    */
   public ComponentDescriptor getComponentDescriptor() {
      // Cached on first use. Every caller afterwards shares this instance, so changes to it are
      // visible to all.
      if (componentDescriptor != null) {
         return componentDescriptor;
      }

      // Same runtime class as the password field. Only the "textField" tag below distinguishes the
      // two.
      componentDescriptor = new ComponentDescriptor(
         "com.meltatra.jato.view.BasicDisplayField"
      );
      componentDescriptor.setName(getResourceString(
         TextFieldComponentInfo.class, "TextField_Name", 
         "TextField")
      );
      componentDescriptor.setDisplayName(getResourceString(
         TextFieldComponentInfo.class, "TextField_DisplayName", 
         "Text Field")
      );
      componentDescriptor.setShortDescription(getResourceString(
         TextFieldComponentInfo.class, "TextField_Description", 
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
      // Copied into a LinkedList because the list from Arrays.asList is fixed-size and cannot take
      // the value property added below.
      List l = new LinkedList(Arrays.asList(configPropertyDescriptors));

      // Initial value property
      ConfigPropertyDescriptor d = new ConfigPropertyDescriptor(
         "value", Object.class);
      // The label key is shared with the other components but looked up with this class.
      d.setDisplayName(getResourceString(
         TextFieldComponentInfo.class, "PROP_InitialValue", 
         "Initial Value"));
      d.setHidden(false);
      d.setExpert(false);
      d.setMandatory(false);
      // Appended after the inherited descriptors, so the result is one longer than the
      // superclass's array and ends with this property.
      l.add(d);

      // Presized so toArray returns this very array, which is both cached and returned.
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
      // The only attribute: the tag's name is tied to the component's name, with no default value.
      am[0] = new JspTagAttributeDescriptor("name", "name", null);
      JspTagDescriptor d = new JspTagDescriptor("text/html", "textField", 
         "/WEB-INF/jato.tld", am);
      tagDescriptors[0] = d;

      return tagDescriptors;
   }

}
