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
 * Info bean for component TextArea.  
 * It represents &lt;textarea&gt;.
 * <p>
 * Properties: <ul>
 * <li> <code>value</code>: Initial value of the field.
 *</ul>
 */
public class TextAreaComponentInfo 
   extends BasicDisplayFieldComponentInfo implements ViewComponentInfo {

   /**
    * These strings become the rows and cols values in the generated textarea tag. Changing them
    * changes every newly generated tag.
    */
   public static final String DEFAULT_ROWS_VALUE = "5";
   public static final String DEFAULT_COLS_VALUE = "25";

   private ComponentDescriptor componentDescriptor;
   private ConfigPropertyDescriptor[] configPropertyDescriptors;
   private JspTagDescriptor[] tagDescriptors; 

   /**
    * Creates a new component info object and loads icons.
    */ 
   public TextAreaComponentInfo() {
      getIconColor16("TextArea.gif");
   }

   /**
    * Returns component descriptor, used by IDE to display properties.
    *
    * @return component descriptor
    */
   public ComponentDescriptor getComponentDescriptor() {
      // Built once and cached. Later callers get the same instance, so a change made through one
      // reference shows up for all.
      if (componentDescriptor != null) {
         return componentDescriptor;
      }

      componentDescriptor = new ComponentDescriptor(
         "com.meltatra.jato.view.BasicDisplayField"
      );
      componentDescriptor.setName(getResourceString(
         TextAreaComponentInfo.class, "TextArea_Name", 
         "TextArea")
      );
      componentDescriptor.setDisplayName(getResourceString(
         TextAreaComponentInfo.class, "TextArea_DisplayName", 
         "Text Area")
      );
      componentDescriptor.setShortDescription(getResourceString(
         TextAreaComponentInfo.class, "TextArea_Description", 
         "")
      );

      return componentDescriptor;
   }

   /**
    * Returns component configuration property descriptors,
    * used by IDE to display properties.
    *
    * @return all component configuration property descriptors
    */
   public ConfigPropertyDescriptor[] getConfigPropertyDescriptors() {
      if (configPropertyDescriptors != null) {
         return configPropertyDescriptors;
      }

      configPropertyDescriptors = super.getConfigPropertyDescriptors();
      // A LinkedList copy is needed because Arrays.asList returns a fixed-size list that cannot
      // accept the value property.
      List l = new LinkedList(Arrays.asList(configPropertyDescriptors));

      // Initial value property
      ConfigPropertyDescriptor d = new ConfigPropertyDescriptor(
         "value", Object.class);
      d.setDisplayName(getResourceString(
         TextAreaComponentInfo.class, "PROP_InitialValue", 
         "Initial Value"));
      d.setHidden(false);
      d.setExpert(false);
      d.setMandatory(false);
      // Added after the inherited descriptors, making it the last entry of the returned array.
      l.add(d);

      // With an exactly sized array, toArray returns that array, so the field caches the full
      // list, including the value property.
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

      // Three slots. Each must be filled below, or the tag descriptor gets a null entry.
      JspTagAttributeDescriptor[] am = new JspTagAttributeDescriptor[3];
      am[0] = new JspTagAttributeDescriptor("name", "name", null);
      // Unlike name, rows and cols are not tied to any component property (null second argument).
      // They take the fixed defaults above.
      am[1] = new JspTagAttributeDescriptor("rows", null, DEFAULT_ROWS_VALUE);
      am[2] = new JspTagAttributeDescriptor("cols", null, DEFAULT_COLS_VALUE);
      
      JspTagDescriptor d = new JspTagDescriptor("text/html", "textArea", 
         "/WEB-INF/jato.tld", am);
      tagDescriptors[0] = d;

      return tagDescriptors;
   }

}
