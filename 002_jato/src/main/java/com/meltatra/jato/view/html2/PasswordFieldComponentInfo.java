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
 * Info bean for component BasicDisplayField
 * <p>
 * This component represents a simple &lt;input type="password"&gt;.
 */
public class PasswordFieldComponentInfo 
   extends BasicDisplayFieldComponentInfo 
   implements ViewComponentInfo {

   private ComponentDescriptor componentDescriptor;
   private ConfigPropertyDescriptor[] configPropertyDescriptors;
   private JspTagDescriptor[] tagDescriptors; 

   /**
    * Creates a new component info object and loads icons.
    */ 
   public PasswordFieldComponentInfo() {
      getIconColor16("PasswordField.gif");
   }

   /**
    * Returns component descriptor, used by IDE to display properties.
    *
    * @return component descriptor
    */
   public ComponentDescriptor getComponentDescriptor() {
      // Built once and cached. Every later call returns this same instance, so any change a caller
      // makes to it is seen by all later callers.
      if (componentDescriptor != null) {
         return componentDescriptor;
      }

      // The runtime class is BasicDisplayField, the same one TextFieldComponentInfo names. Only
      // the "password" JSP tag below makes this a password input.
      componentDescriptor = new ComponentDescriptor(
         "com.meltatra.jato.view.BasicDisplayField"
      );
      componentDescriptor.setName(getResourceString(
         PasswordFieldComponentInfo.class, "PasswordField_Name", 
         "PasswordField")
      );
      componentDescriptor.setDisplayName(getResourceString(
         PasswordFieldComponentInfo.class, "PasswordField_DisplayName", 
         "Password Field")
      );
      // The description text falls back to an empty string, unlike the name and display name.
      componentDescriptor.setShortDescription(getResourceString(
         PasswordFieldComponentInfo.class, "PasswordField_Description", 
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
      // Copied into a LinkedList because Arrays.asList is fixed-size. Nothing is added here, so
      // the result holds exactly the superclass's descriptors in the same order.
      List l = new LinkedList(Arrays.asList(configPropertyDescriptors));

      configPropertyDescriptors = new ConfigPropertyDescriptor[l.size()];
      // toArray fills the presized array and returns it, so the cached field and the returned
      // value are the same array.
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
      JspTagDescriptor d = new JspTagDescriptor("text/html", "password", 
         "/WEB-INF/jato.tld", am);
      tagDescriptors[0] = d;

      return tagDescriptors;
   }

}
