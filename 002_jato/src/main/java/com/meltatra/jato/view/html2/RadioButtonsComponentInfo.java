package com.meltatra.jato.view.html2;

import com.meltatra.jato.component.ComponentDescriptor;
import com.meltatra.jato.component.ConfigPropertyDescriptor;
import com.meltatra.jato.view.BasicChoiceDisplayFieldComponentInfo;
import com.meltatra.jato.view.JspTagAttributeDescriptor;
import com.meltatra.jato.view.JspTagDescriptor;
import com.meltatra.jato.view.ViewComponentInfo;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Info bean for component RadioButtons.  
 * This component represents basic &lt;input type="radio"&gt;. 
 * <p> 
 * Properties: <ul> 
 * <li> <code>value</code>: Initial value of the field. 
 * </ul>
 */ 
public class RadioButtonsComponentInfo 
   extends BasicChoiceDisplayFieldComponentInfo 
   implements ViewComponentInfo {
   
   private ComponentDescriptor componentDescriptor;
   private ConfigPropertyDescriptor[] configPropertyDescriptors;
   private JspTagDescriptor[] tagDescriptors; 

   /**
    * Creates a new component info object and loads icons.
    */ 
   public RadioButtonsComponentInfo() {
      getIconColor16("RadioButtons.gif");
   }

   /**
    * Returns component descriptor, used by IDE to display properties.
    *
    * @return component descriptor
    */
   public ComponentDescriptor getComponentDescriptor() {
      // Built on the first call only. Later calls return this cached instance, so changes made to
      // it by one caller reach every other caller.
      if (componentDescriptor != null) {
         return componentDescriptor;
      }

      // Radio buttons are described by the choice field class, not BasicDisplayField like the
      // other components in this package.
      componentDescriptor = new ComponentDescriptor(
         "com.meltatra.jato.view.BasicChoiceDisplayField"
      );
      componentDescriptor.setName(getResourceString(
         RadioButtonsComponentInfo.class, "RadioButtons_Name", 
         "RadioButtons")
      );
      componentDescriptor.setDisplayName(getResourceString(
         RadioButtonsComponentInfo.class, "RadioButtons_DisplayName", 
         "Radio Buttons")
      );
      componentDescriptor.setShortDescription(getResourceString(
         RadioButtonsComponentInfo.class, "RadioButtons_Description", 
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
      // A LinkedList because Arrays.asList cannot grow. The superclass's descriptors keep their
      // order, and the value property goes at the end.
      List l = new LinkedList(Arrays.asList(configPropertyDescriptors));

      // Initial value property
      ConfigPropertyDescriptor d = new ConfigPropertyDescriptor(
         "value", Object.class);
      // Typed as Object, so no value type is imposed on the initial value. The key is looked up
      // with this class, so the label can differ per component.
      d.setDisplayName(getResourceString(
         RadioButtonsComponentInfo.class, "PROP_InitialValue", 
         "Initial Value"));
      d.setHidden(false);
      d.setExpert(false);
      d.setMandatory(false);
      // Added after the superclass's descriptors, so the array is one longer than the superclass's
      // and this property comes last.
      l.add(d);

      // Sized exactly, so toArray fills this array and returns it. The cached field and the
      // returned value are one array.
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
      // One attribute: the tag's name is tied to the component's name, with no default.
      am[0] = new JspTagAttributeDescriptor("name", "name", null);
      JspTagDescriptor d = new JspTagDescriptor("text/html", "radioButtons", 
         "/WEB-INF/jato.tld", am);
      tagDescriptors[0] = d;

      return tagDescriptors;
   }
}
