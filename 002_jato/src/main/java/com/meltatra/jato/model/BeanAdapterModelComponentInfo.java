/*
 * Supplies design-time metadata for the BeanAdapterModel component: a component descriptor, three
 * configuration properties (bean class, bean scope, scope attribute name), a single "Properties"
 * field group of BeanPropertyFieldDescriptor fields, and one design action. The descriptor arrays
 * are built on first request and then cached in instance fields, while Class objects are looked up
 * by name through loadClass and kept in static fields. The nested BeanScopePropertyEditor converts
 * the integer scope values 0, 1, 2, 4 and 7 to and from text tags. The UpdateFields action reads
 * the configured bean class, introspects its properties with java.beans.Introspector, and adds a
 * model field for each property not yet mapped, reporting the result in a Swing dialog.
 */
package com.meltatra.jato.model;

import com.meltatra.jato.component.ComponentDescriptor;
import com.meltatra.jato.component.ConfigPropertyDescriptor;
import com.meltatra.jato.component.design.ComponentDesignActionDescriptor;
import com.meltatra.jato.component.design.ComponentDesignContext;
import com.meltatra.jato.component.design.DesignActionException;
import com.meltatra.jato.component.design.DesignableComponentInfo;
import com.meltatra.jato.component.design.objmodel.StoredObjectNode;
import com.meltatra.jato.component.design.objmodel.StoredObjectNodeException;
import com.meltatra.jato.component.design.objmodel.model.ModelFieldGroupNode;
import com.meltatra.jato.component.design.objmodel.model.ModelFieldNode;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditorSupport;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Design time information for a BeanAdapter Model
 */

public class BeanAdapterModelComponentInfo
    extends ExtensibleModelComponentInfo
    implements DesignableComponentInfo
{
    /**
     * Constructor function.
     */
    public BeanAdapterModelComponentInfo()
    {
    }

    /**
     * getComponentDescriptor() Accessor to get a descriptor for this component.
     *
     * @return the descriptor for this component
     */
    public ComponentDescriptor getComponentDescriptor()
    {
        // A new descriptor is built on every call, unlike the cached arrays below; it names
        // com.meltatra.jato.model.BeanAdapterModel only as a string, so renaming that class is not
        // caught by the compiler.
        ComponentDescriptor desc = new
            ComponentDescriptor(
                "com.meltatra.jato.model.BeanAdapterModel");
        desc.setName("BeanAdapterModel");
        // Display name and short description come from ModelComponentInfoSupport.labelValue, keyed
        // on this info class with DISPLAY_NAME and DESCRIPTION plus the given literal texts; the
        // ternary fills the static beanAdapterModelComponentInfoClass on first use and reuses it
        // afterwards.
        desc.setDisplayName(
            ModelComponentInfoSupport.labelValue(
                beanAdapterModelComponentInfoClass == null ? beanAdapterModelComponentInfoClass = loadClass("com.meltatra.jato.model.BeanAdapterModelComponentInfo") : beanAdapterModelComponentInfoClass,"DISPLAY_NAME","Bean Adapter Model"));
        desc.setShortDescription(
             ModelComponentInfoSupport.labelValue(
                beanAdapterModelComponentInfoClass == null ? beanAdapterModelComponentInfoClass = loadClass("com.meltatra.jato.model.BeanAdapterModelComponentInfo") : beanAdapterModelComponentInfoClass,"DESCRIPTION","Model that adapts to a Java Bean properties"));

        return desc;
    }

    /**
     * getConfigPropertyDescriptors() returns a set of configuration properties
     * used by this model.
     *
     * @return configuration property descriptors for this model
     */
    public ConfigPropertyDescriptor[] getConfigPropertyDescriptors()
    {
        // Once built, the cached array is returned, and every later call gets that same array
        // instance, so changing one of its elements changes what all later callers see.
        if (null != configPropertyDescriptors)
            return configPropertyDescriptors;

        // Insertion order fixes the order of the returned array: bean class at index 0, bean scope
        // at 1, scope attribute name at 2.
        List descriptors = new ArrayList();

        // The bean class property
        descriptors.add(createBeanClassDescriptor());
        
        // the bean scope property
        descriptors.add(createBeanScopeDescriptor());
        
        // the bean scope attribute name property
        descriptors.add(createBeanScopeAttributeNameDescriptor());
        
        // Complete
        configPropertyDescriptors = (ConfigPropertyDescriptor[])
            descriptors.toArray(
                new ConfigPropertyDescriptor[descriptors.size()]);

        return configPropertyDescriptors;
    }
    
    /**
     * getModelFieldGroupDescriptors() returns a set of model field groups
     * supported by this model.
     *
     * @return model field group descriptors for this model
     */
    public ModelFieldGroupDescriptor[] getModelFieldGroupDescriptors()
    {
        // Same lazy caching as getConfigPropertyDescriptors: the array is built once per instance
        // and then returned as is.
        if (null != modelFieldGroupDescriptors) {
            return modelFieldGroupDescriptors;
        }

        // The list ends up with exactly one group, named MODEL_FIELD_GROUP_FIELDS, with
        // ModelFieldGroup as group class, no config properties of its own,
        // BeanPropertyFieldDescriptor as field descriptor class, and the method names
        // addFieldDescriptor and setFieldGroup passed as plain strings.
        List descriptors = new ArrayList();

        // The bean property field group
        ModelFieldGroupDescriptor desc =
            new ModelFieldGroupDescriptor(
                MODEL_FIELD_GROUP_FIELDS,
                modelFieldGroupClass == null ? modelFieldGroupClass = loadClass("com.meltatra.jato.model.ModelFieldGroup") : modelFieldGroupClass,
                new ConfigPropertyDescriptor[]{},
                beanPropertyFieldDescriptorClass == null ?
                    beanPropertyFieldDescriptorClass = 
                        loadClass("com.meltatra.jato.model.BeanPropertyFieldDescriptor") :
                    beanPropertyFieldDescriptorClass,
                "addFieldDescriptor",
                "setFieldGroup");

        // The field base name is looked up with textValue under key FIELD_BASE_NAME, while the
        // display names below use labelValue.
        desc.setFieldBaseName(
            ModelComponentInfoSupport.textValue(
                beanAdapterModelComponentInfoClass == null ? beanAdapterModelComponentInfoClass = loadClass("com.meltatra.jato.model.BeanAdapterModelComponentInfo") : beanAdapterModelComponentInfoClass,"FIELD_BASE_NAME","property"));

        desc.setFieldTypeDisplayName(
            ModelComponentInfoSupport.labelValue(
                beanAdapterModelComponentInfoClass == null ? beanAdapterModelComponentInfoClass = loadClass("com.meltatra.jato.model.BeanAdapterModelComponentInfo") : beanAdapterModelComponentInfoClass,"PROPERTY", "Property"));
        // The literal text passed for the group display name is the MODEL_FIELD_GROUP_FIELDS
        // constant itself.
        desc.setGroupDisplayName(
            ModelComponentInfoSupport.labelValue(
                beanAdapterModelComponentInfoClass == null ? beanAdapterModelComponentInfoClass = loadClass("com.meltatra.jato.model.BeanAdapterModelComponentInfo") : beanAdapterModelComponentInfoClass,"PROPERTIES", MODEL_FIELD_GROUP_FIELDS));

        // Fields of this group are given no property editor class.
        desc.setFieldPropertyEditorClass(null);

        descriptors.add(desc);
        
        // Complete
        modelFieldGroupDescriptors = (ModelFieldGroupDescriptor[])
            descriptors.toArray(
                new ModelFieldGroupDescriptor[descriptors.size()]);

        return modelFieldGroupDescriptors;
    }
    
    /**
     * createBeanClassDescriptor() Helper function to create bean class
     * ConfigPropertyDescriptor.
     *
     * @return new ConfigPropertyDescriptor
     */
    protected static ConfigPropertyDescriptor createBeanClassDescriptor()
    {
        // The property type is java.lang.Class, obtained through loadClass and cached in
        // classClass; doUpdateFields later casts this property's value to Class.
        ConfigPropertyDescriptor desc = new
            ConfigPropertyDescriptor(BEAN_CLASS, 
                                     (classClass == null ? (classClass = loadClass("java.lang.Class")) : classClass));
        desc.setDisplayName(
            ModelComponentInfoSupport.labelValue(
                beanAdapterModelComponentInfoClass == null ? beanAdapterModelComponentInfoClass = loadClass("com.meltatra.jato.model.BeanAdapterModelComponentInfo") : beanAdapterModelComponentInfoClass,"BEAN_CLASS", "Bean Class"));
        // Visible, non-expert and optional, like the scope and attribute-name properties.
        desc.setHidden(false);
        desc.setExpert(false);
        desc.setMandatory(false);
        // Only this descriptor sets a value policy; the scope and attribute-name descriptors leave
        // it unset.
        desc.setValuePolicy(
            ConfigPropertyDescriptor.DEDICATED_VALUE);
        return desc;
    }
    
    /**
     * createBeanScopeDescriptor() Helper function to create bean scope
     * ConfigPropertyDescriptor.
     *
     * @return new ConfigPropertyDescriptor
     */
    protected static ConfigPropertyDescriptor createBeanScopeDescriptor()
    {
        // The type is the primitive int.class written as a literal rather than loaded by name;
        // values are edited through BeanScopePropertyEditor, which converts between these ints and
        // text tags.
        ConfigPropertyDescriptor desc = new
            ConfigPropertyDescriptor(BEAN_SCOPE, int.class);
        desc.setDisplayName(
            ModelComponentInfoSupport.labelValue(
                beanAdapterModelComponentInfoClass == null ? beanAdapterModelComponentInfoClass = loadClass("com.meltatra.jato.model.BeanAdapterModelComponentInfo") : beanAdapterModelComponentInfoClass,"BEAN_SCOPE", "Bean Scope"));
        desc.setHidden(false);
        desc.setExpert(false);
        desc.setMandatory(false);
        // The editor is loaded by its binary name with the $ separator, the form Class.forName
        // needs for a nested class.
        desc.setPropertyEditorClass(
            beanScopePropertyEditorClass == null ? beanScopePropertyEditorClass = loadClass("com.meltatra.jato.model.BeanAdapterModelComponentInfo$BeanScopePropertyEditor") : beanScopePropertyEditorClass);
        return desc;
    }
    
    /**
     * createBeanScopeAttributeNameDescriptor() Helper function to create bean
     * scope attribute name ConfigPropertyDescriptor
     *
     * @return new ConfigPropertyDescriptor
     */
    protected static ConfigPropertyDescriptor 
            createBeanScopeAttributeNameDescriptor() 
    {
        // A String-typed property with neither a property editor class nor a value policy.
        ConfigPropertyDescriptor desc = new
            ConfigPropertyDescriptor(BEAN_SCOPE_ATTRIBUTE_NAME, 
                                     (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass));
        desc.setDisplayName(
            ModelComponentInfoSupport.labelValue(
                beanAdapterModelComponentInfoClass == null ? beanAdapterModelComponentInfoClass = loadClass("com.meltatra.jato.model.BeanAdapterModelComponentInfo") : beanAdapterModelComponentInfoClass, "BEAN_SCOPE_ATTRIBUTE_NAME",
                "Bean Scope Attribute Name"));
        desc.setHidden(false);
        desc.setExpert(false);
        desc.setMandatory(false);
        return desc;
    }
    
    /**
     * getComponentDesignActionDescriptors() returns the set of design actions
     * advertised by this object.
     *
     * @return array of ComponentDesignActionDescriptors
     */
    public ComponentDesignActionDescriptor[] getComponentDesignActionDescriptors()
    {
        // Cached like the other descriptor arrays; the first call reads UpdateFields.DESCRIPTOR,
        // which initializes the nested UpdateFields class and runs its static block that fills in
        // the descriptor's name and texts.
        if (null != designActionDescriptors)
            return designActionDescriptors;

        List descriptors = new ArrayList();

        // UpdateFields is the only design action this component advertises.
        descriptors.add(UpdateFields.DESCRIPTOR);

        designActionDescriptors = (ComponentDesignActionDescriptor[])
            descriptors.toArray(
                new ComponentDesignActionDescriptor[descriptors.size()]);

        return designActionDescriptors;
    }

    /**
     * property editor for bean scope containing five types - none, request,
     * session, application, and any
     */
    public static class BeanScopePropertyEditor
        extends PropertyEditorSupport
    {
        /**
         * getTags() returns the tag list for this property editor.
         *
         * @return list of tags for this property editor
         */
        public String[] getTags()
        {
            // Returns the shared static TAGS array itself, in the order None, Request, Session,
            // Application, Any.
            return TAGS;
        }

        /**
         * getAsText() converts the numerical value to a tag string.
         *
         * @return the tag value as text
         */
        public String getAsText()
        {
            // A null value reads as the None tag, the same text as the integer 0.
            Object value = getValue();

            if (value == null)
                return TAG_NONE;

            // The value must be an Integer, or the cast throws ClassCastException; only 0, 1, 2, 4
            // and 7 map to tags, so a value such as 3 throws IllegalArgumentException. 7 is the
            // bitwise OR of 1, 2 and 4.
            switch ( ((Integer)value).intValue() )
            {
                case 0:
                    return TAG_NONE;
                case 1:
                    return TAG_REQUEST;
                case 2:
                    return TAG_SESSION;
                case 4:
                    return TAG_APPLICATION;
                case 7:
                    return TAG_ANY;
                default:
                    throw new IllegalArgumentException();
            }
        }

        /**
         * setAsText() converts the tag value to a numerical one.
         *
         * @param value the tag value
         */
        public void setAsText(String value)
        {
            // Inverse of getAsText, so the Session tag sets Integer 2. Matching is exact and
            // case-sensitive against the tag strings loaded through labelValue; a null argument
            // throws NullPointerException from value.equals, and any other text throws
            // IllegalArgumentException.
            if (value.equals(TAG_NONE))
            {
                setValue(new Integer(0));
            }
            else
            if (
                value.equals(TAG_REQUEST)
            )
            {
                setValue(new Integer(1));
            }
            else
            if (
                value.equals(TAG_SESSION)
            )
            {
                setValue(new Integer(2));
            }
            else
            if (value.equals(TAG_APPLICATION))
            {
                setValue(new Integer(4));
            }
            else
            if (
                value.equals(TAG_ANY)
            )
            {
                setValue(new Integer(7));
            }
            else
            {
                throw new IllegalArgumentException();
            }
        }

        // possible values for the property as text
        public static final String TAG_NONE = 
            ModelComponentInfoSupport.labelValue(
                beanAdapterModelComponentInfoClass == null ? beanAdapterModelComponentInfoClass = loadClass("com.meltatra.jato.model.BeanAdapterModelComponentInfo") : beanAdapterModelComponentInfoClass, 
                "TAG_NONE", "None");

        /**
         * Each tag is resolved once, when BeanScopePropertyEditor is initialized, from a label
         * keyed on the outer info class; getAsText, setAsText and TAGS all use these fixed
         * strings.
         */
        public static final String TAG_REQUEST =
            ModelComponentInfoSupport.labelValue(
                beanAdapterModelComponentInfoClass == null ? beanAdapterModelComponentInfoClass = loadClass("com.meltatra.jato.model.BeanAdapterModelComponentInfo") : beanAdapterModelComponentInfoClass, 
                "TAG_REQUEST",
                "Request");

        public static final String TAG_SESSION =
            ModelComponentInfoSupport.labelValue(
                beanAdapterModelComponentInfoClass == null ? beanAdapterModelComponentInfoClass = loadClass("com.meltatra.jato.model.BeanAdapterModelComponentInfo") : beanAdapterModelComponentInfoClass, 
                "TAG_SESSION",
                "Session");

        public static final String TAG_APPLICATION =
            ModelComponentInfoSupport.labelValue(
                beanAdapterModelComponentInfoClass == null ? beanAdapterModelComponentInfoClass = loadClass("com.meltatra.jato.model.BeanAdapterModelComponentInfo") : beanAdapterModelComponentInfoClass, 
                "TAG_APPLICATION",
                "Application");

        public static final String TAG_ANY =
            ModelComponentInfoSupport.labelValue(
                beanAdapterModelComponentInfoClass == null ? beanAdapterModelComponentInfoClass = loadClass("com.meltatra.jato.model.BeanAdapterModelComponentInfo") : beanAdapterModelComponentInfoClass, 
                "TAG_ANY",
                "Any");

        // list of all possible values
        public static final String[] TAGS =
        {
            TAG_NONE,
            TAG_REQUEST,
            TAG_SESSION,
            TAG_APPLICATION,
            TAG_ANY
        };
    }

    /**
     * Design action that reads the configured bean class, introspects it, and appends a model
     * field for each bean property not yet mapped in the first field group, reporting the outcome
     * through JOptionPane dialogs.
     */
    public static class UpdateFields
        extends ModelComponentDesignActionSupport
    {
        /**
         * constructor function
         */
        public UpdateFields()
        {
            // The instance name equals UPDATE_FIELDS_ACTION, the same name the static block sets
            // on DESCRIPTOR.
            setName(UPDATE_FIELDS_ACTION);
        }
        
        /**
         * performAction() runs the action specific to an object.
         *
         * @param context the contextual framework
         */
        public void performAction(ComponentDesignContext context)
            throws DesignActionException
        {
            // The inherited performAction runs first; doUpdateFields then reads the context and
            // the model through getContext() and getModelNode().
            super.performAction(context);
            doUpdateFields();
        }

        /**
         * doUpdateFields() adds missing model fields for each Bean property.
         */
        protected void doUpdateFields()
            throws DesignActionException
        {
            debugContextInfo();
            verboseDebug(
                "Updating Fields for ["+
                 getContext().getComponentLogicalName()+"]");

            // Get the bean class
            Class bc = (Class)getContext().getConfigPropertyContext().getPropertyValue(BEAN_CLASS);
            // The BEAN_CLASS property value is cast to Class; when it is null, the action ends
            // with a warning dialog and leaves the model unchanged.
            if (null == bc)
            {
                JOptionPane.showMessageDialog(
                    getContext().getMainWindow(),
                    ModelComponentInfoSupport.labelValue(
                        updateFieldsClass == null ? updateFieldsClass = loadClass("com.meltatra.jato.model.BeanAdapterModelComponentInfo$UpdateFields") : updateFieldsClass,"NOBEANCLASS","No Bean Class"),
                    COMPLETEDLABEL,
                    JOptionPane.WARNING_MESSAGE);
                return;
            }


            // Introspector.getBeanInfo covers the class and its superclasses up to Object, so the
            // class property from getClass() is among the descriptors and also gets a field if
            // none maps it.
            try {
                // Introspect the class
                BeanInfo bi = Introspector.getBeanInfo(bc);
                PropertyDescriptor[] props = bi.getPropertyDescriptors();
                // Counts only the properties for which ensurePropertyField created a new field.
                int nNewProps = 0;
                for(int i=0; i<props.length; i++)
                    if (ensurePropertyField(props[i]))
                        nNewProps++;
    
                // Report addition
                if (nNewProps > 0)
                {
                    // Example: three new fields with the literal pattern {0} New Model Fields
                    // Added give the text 3 New Model Fields Added; nNewProps is made a String
                    // first, so MessageFormat inserts it with no number formatting.
                    String msg = MessageFormat.format(
                        ModelComponentInfoSupport.messageValue(
                updateFieldsClass == null ? updateFieldsClass = loadClass("com.meltatra.jato.model.BeanAdapterModelComponentInfo$UpdateFields") : updateFieldsClass,
        "ADDEDFIELDS",
        "{0} New Model Fields Added"),                
                      new String[]{""+nNewProps});
    
                    JOptionPane.showMessageDialog(
                        getContext().getMainWindow(),
                        msg,
                        COMPLETEDLABEL,
                        JOptionPane.INFORMATION_MESSAGE);
                }
                else
                {
                    String msg = MessageFormat.format(ModelComponentInfoSupport.messageValue(
                updateFieldsClass == null ? updateFieldsClass = loadClass("com.meltatra.jato.model.BeanAdapterModelComponentInfo$UpdateFields") : updateFieldsClass,
                "NONEADDED",
                "{0} New Model Fields Added"),
                      new String[]{""+nNewProps});
    
                    // When nothing was added, the dialog shows the label under key NONEADDED with
                    // the literal text No Model Changes.
                    JOptionPane.showMessageDialog(
                        getContext().getMainWindow(),
                         ModelComponentInfoSupport.labelValue(
                    updateFieldsClass == null ? updateFieldsClass = loadClass("com.meltatra.jato.model.BeanAdapterModelComponentInfo$UpdateFields") : updateFieldsClass,
            "NONEADDED",
            "No Model Changes"),
                          
                        COMPLETEDLABEL,
                        JOptionPane.INFORMATION_MESSAGE);
                }
                
            } catch (IntrospectionException ie) {
                // A failed introspection is reported in an error dialog, and the action returns
                // normally instead of throwing.
                JOptionPane.showMessageDialog(
                    getContext().getMainWindow(),
                    ModelComponentInfoSupport.labelValue(
                    updateFieldsClass == null ? updateFieldsClass = loadClass("com.meltatra.jato.model.BeanAdapterModelComponentInfo$UpdateFields") : updateFieldsClass,
            "NOBEANINFO",
            "No Bean Info"),
                    COMPLETEDLABEL,
                    JOptionPane.ERROR_MESSAGE);
            } catch (StoredObjectNodeException e) {
                // Stored object model failures are wrapped in DesignActionException, the only
                // checked exception this method declares.
                throw new DesignActionException(e);
            }
        }

        /**
         * ensurePropertyField() helper to add field.
         */
        protected boolean ensurePropertyField(PropertyDescriptor pd)
            throws StoredObjectNodeException
        {
            // Get the first model field group node
            ModelFieldGroupNode fgn =
                getModelNode().getModelFieldGroupNode(0);

            // Get current field mappings
            ModelFieldNode[] fieldNodes = fgn.getModelFieldNode();
            
            // Search for a matching property
            for(int i=0; i<fieldNodes.length; i++)
            {
                // Each stored value in the first field group must be a
                // BeanPropertyFieldDescriptor, or the cast throws ClassCastException; group 0 is
                // read because getModelFieldGroupDescriptors defines a single group.
                Object o = fieldNodes[i].getStoredObjectNode().value();
                BeanPropertyFieldDescriptor fp =
                    (BeanPropertyFieldDescriptor)o;
                
                // Matching uses the bean property's programmatic name and is case-sensitive; a
                // field whose property name is null never matches. On a match the method returns
                // false and leaves the group unchanged.
                if ( null != fp.getPropertyName() &&
                     fp.getPropertyName().equals(pd.getName()))
                {
                    verboseDebug(
                       "Bean Property "+pd.getName()+
                       " already used by ModelField "+
                       fieldNodes[i].getModelFieldId());
                    return false;
                }
            }

            // No matching field was found .. create a new field node
            ModelFieldNode fieldNode = fgn.createModelFieldNode();

            // set the field name
            fieldNode.setModelFieldId(
                getUniqueFieldName(fieldNodes, pd.getDisplayName()));

            // Initialize the field descriptor
            BeanPropertyFieldDescriptor fd = new BeanPropertyFieldDescriptor();
            // The new field id comes from getUniqueFieldName, applied to the property's display
            // name and checked against the fields present before this call; the descriptor's name
            // copies that id, while its property name keeps pd.getName().
            fd.setName(fieldNode.getModelFieldId());
            fd.setPropertyName(pd.getName());
            
            // Initialize the stored object node
            StoredObjectNode son = fieldNode.createStoredObjectNode();
            // The descriptor is stored in a new stored object node, which is attached to the field
            // node before the field node is added to the group.
            son.value(fd);
            fieldNode.setStoredObjectNode(son);
            
            // add to the field group node
            fgn.addModelFieldNode(fieldNode);
            
            verboseDebug(
                "New Model Field " +
                 fd.getName()+" for Bean Property "+fd.getPropertyName()+" added");
            // True tells doUpdateFields to count this property as newly added.
            return true;
        }

        /**
         * Returns baseFieldName if no existing field id equals it ignoring case, otherwise the
         * first free name among baseFieldName1, baseFieldName2 and so on. Example: with ids Name
         * and name1 and base name, the candidate name collides with Name, name1 collides, and
         * name2 is returned; with an empty array the base name comes back unchanged.
         */
        protected String getUniqueFieldName(
            ModelFieldNode[] fieldNodes,
            String baseFieldName)
        {
            String newFieldName = null;
            int suffix = 0;

            while (null == newFieldName)
            {
                String checkFieldName =
                    (0 == suffix) ?
                     baseFieldName : (baseFieldName+suffix);

                boolean collision = false;
                // The scan stops at the first collision, and equalsIgnoreCase makes ids that
                // differ only in case count as taken.
                for(int j=0; !collision && j<fieldNodes.length; j++)
                    if ((fieldNodes[j].getModelFieldId())
                        .equalsIgnoreCase(checkFieldName))
                        collision = true;

                if (collision)
                    suffix++;
                else
                    newFieldName = checkFieldName;
            }
            return newFieldName;
        }

        //
        // Constant definitions
        //
        
        public static final String COMPLETEDLABEL =
            ModelComponentInfoSupport.labelValue(
                 updateFieldsClass == null ? updateFieldsClass = loadClass("com.meltatra.jato.model.BeanAdapterModelComponentInfo$UpdateFields") : updateFieldsClass,
                 "COMPLETED",
                 "Update Fields Action Completed");

        // Action name for this action
        public static final String UPDATE_FIELDS_ACTION = "UpdateFields";

        // Component design action descriptor for this action.
        static ComponentDesignActionDescriptor DESCRIPTOR =
            new ComponentDesignActionDescriptor(updateFieldsClass == null ? updateFieldsClass = loadClass("com.meltatra.jato.model.BeanAdapterModelComponentInfo$UpdateFields") : updateFieldsClass);
        /**
         * Runs at UpdateFields initialization, after DESCRIPTOR is created, setting its name to
         * UPDATE_FIELDS_ACTION and its display name and description from labels keyed on
         * UpdateFields.
         */
        static
        {
            DESCRIPTOR.setName(UPDATE_FIELDS_ACTION);
            DESCRIPTOR.setDisplayName(
                ModelComponentInfoSupport.labelValue(
                    updateFieldsClass == null ? updateFieldsClass = loadClass("com.meltatra.jato.model.BeanAdapterModelComponentInfo$UpdateFields") : updateFieldsClass,"DISPLAY_NAME","Update Fields"));
            DESCRIPTOR.setShortDescription(
                ModelComponentInfoSupport.labelValue(
                    updateFieldsClass == null ? updateFieldsClass = loadClass("com.meltatra.jato.model.BeanAdapterModelComponentInfo$UpdateFields") : updateFieldsClass,"DESCRIPTION","Ensure all fields are defined for the adapted bean type"));
        }
    }

    // Bean class property name in config context
    public static final String BEAN_CLASS = "beanClass";
    
    // Bean scope property name in config context
    public static final String BEAN_SCOPE = "beanScope";
    
    // Bean scope attribute name in config context
    public static final String BEAN_SCOPE_ATTRIBUTE_NAME =
            "beanScopeAttributeName";

    // The Name for the model field group
    public static final String MODEL_FIELD_GROUP_FIELDS = "Properties";

    public static final String MODEL_FIELD = "Property";

    // Config property descriptors cache
    private ConfigPropertyDescriptor[] configPropertyDescriptors;

    // Field Group (fields) cache
    private ModelFieldGroupDescriptor[] modelFieldGroupDescriptors;

    // Design Action descriptors cache
    private ComponentDesignActionDescriptor[] designActionDescriptors;

    /**
     * Static caches for Class objects, filled on first use by the ternary expressions throughout
     * this file through loadClass; each holds null until then, and a failed lookup throws before
     * the assignment, so the field stays null.
     */
    static Class beanAdapterModelComponentInfoClass;

    static Class modelFieldGroupClass;

    static Class beanPropertyFieldDescriptorClass;

    static Class classClass;

    static Class beanScopePropertyEditorClass;

    static Class stringClass;

    static Class updateFieldsClass;


    /**
     * Loads a class by name, turning a missing class into a NoClassDefFoundError.
     */
    static Class loadClass(String className) {
        // The outer catch passes any Throwable, including the NoClassDefFoundError built below,
        // through rethrow, so it reaches callers unchanged without a throws clause.
        try {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException cnfe) {
                // A missing class becomes a NoClassDefFoundError with the ClassNotFoundException
                // as its cause; initCause returns Throwable, hence the cast back.
                throw ((NoClassDefFoundError)(new NoClassDefFoundError()).initCause(cnfe));
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows the given Throwable without declaring its checked type.
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The unchecked cast to T lets a checked Throwable be thrown from a method that declares
        // no checked exception to its callers; the RuntimeException return type only lets callers
        // write throw rethrow(...), since this method always throws and never returns a value.
        throw (T) throwable;
    }

}
