/*
 * Describes the configuration properties of a choice field whose options come from a model, and
 * converts its cache policy between stored integers and display text. On its first call,
 * getConfigPropertyDescriptors builds an array of the superclass descriptors followed by eight
 * more: null-choice label, choices model reference, value and label bindings, label message
 * format, cached-choices attribute name, cache policy and a retrieval-exception handler command.
 * Later calls return that same array. Classes the descriptors need are resolved by name through
 * loadClass and kept in static fields, so each lookup is reused once set. The nested
 * CachePolicyPropertyEditor maps the integer cache policy to one of eight tag strings and back.
 */
package com.meltatra.jato.view;

import com.meltatra.jato.component.CommandConfigPropertyDescriptor;
import com.meltatra.jato.component.ConfigPropertyDescriptor;
import com.meltatra.jato.component.EventHandlerDescriptor;
import com.meltatra.jato.component.IndexedConfigPropertyDescriptor;
import com.meltatra.jato.component.SimpleComponentInfo;

import java.beans.PropertyEditorSupport;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * This class represents the component information for a data driven
 * choice display field.
 */
public abstract class DataDrivenChoiceDisplayFieldComponentInfo
    extends BasicDisplayFieldComponentInfo
    implements ViewComponentInfo
{

    //
    // Properties
    //

    public static final String PROP_CHOICES_LABEL_BINDING =
        "choicesLabelBinding";

    /**
     * Each PROP_ constant is the name under which getConfigPropertyDescriptors registers a
     * descriptor, and the model reference name is also given as the dependency of both bindings.
     */
    public static final String PROP_CHOICES_VALUE_BINDING =
        "choicesValueBinding";

    public static final String PROP_CHOICES_MODEL_REFERENCE =
        "choicesModelReference";

    public static final String PROP_CHOICES_LABEL_MSG_FORMAT =
        "choicesLabelMessageFormat";

    public static final String PROP_CACHED_CHOICES_ATTR_NAME =
        "cachedChoicesAttributeName";

    public static final String PROP_CHOICES_CACHE_POLICY =
        "choicesCachePolicy";

    public static final String PROP_CHOICES_EXCEPTION_HANDLER =
        "retrieveChoicesExceptionHandler";

    public static final String DEFAULT_SIZE_VALUE = "5";

    //
    // Member variables
    //

    /**
     * Cached configuration property descriptors.
     */
    private ConfigPropertyDescriptor[]  configPropertyDescriptors;

    /**
     * Cached JSP descriptors.
     */
    private JspTagDescriptor[]          tagDescriptors;

    //
    // Overridden methods
    //

    public ConfigPropertyDescriptor[] getConfigPropertyDescriptors()
    {
        // Descriptors are built only on the first call, and later calls hand back the same array
        // object, so every caller shares it.
        if (configPropertyDescriptors != null) {
            return configPropertyDescriptors;
        }

        // The superclass descriptors come first in the result, and the added ones follow in the
        // order they are added below.
        configPropertyDescriptors = super.getConfigPropertyDescriptors();

        // The LinkedList copy is needed because Arrays.asList returns a fixed-size list whose add
        // would throw UnsupportedOperationException.
        List props = new LinkedList(
            Arrays.asList(configPropertyDescriptors));

        // nullChoiceLabel

        ConfigPropertyDescriptor nullChoiceLabel =
            new ConfigPropertyDescriptor(
                "nullChoiceLabel",
                objectClass != null ? objectClass :
                    (objectClass = loadClass("java.lang.Object"))
            );
        // Each display name is fetched by key against this class, and the class reference loaded
        // here on first use is reused by every later lookup in this method and by the nested
        // editor's constants.
        nullChoiceLabel.setDisplayName(getResourceString(
            dataDrivenChoiceDisplayFieldComponentInfoClass != null ?
                dataDrivenChoiceDisplayFieldComponentInfoClass :
                (dataDrivenChoiceDisplayFieldComponentInfoClass =
                    loadClass("com.meltatra.jato.view." +
                        "DataDrivenChoiceDisplayFieldComponentInfo")),
            "PROP_DataDrivenChoiceDisplayField_NullChoiceLabel",
            "Null Choice Label"
        ));
        nullChoiceLabel.setHidden(false);
        nullChoiceLabel.setExpert(false);
        // The null-choice label is optional, shown and not expert, and is the only added property
        // named by a literal instead of a PROP_ constant.
        nullChoiceLabel.setMandatory(false);
        props.add(nullChoiceLabel);

        // choices model reference

        ConfigPropertyDescriptor choicesModelRef =
            new ConfigPropertyDescriptor(
                PROP_CHOICES_MODEL_REFERENCE,
                modelReferenceClass != null ? modelReferenceClass :
                    (modelReferenceClass =
                        loadClass("com.meltatra.jato.model.ModelReference")));
        choicesModelRef.setDisplayName(getResourceString(
            dataDrivenChoiceDisplayFieldComponentInfoClass != null ?
                dataDrivenChoiceDisplayFieldComponentInfoClass :
                (dataDrivenChoiceDisplayFieldComponentInfoClass =
                    loadClass("com.meltatra.jato.view." +
                        "DataDrivenChoiceDisplayFieldComponentInfo")),
            "PROP_ChoicesModelReference",
            "Choices Model Reference"
        ));
        choicesModelRef.setHidden(false);
        choicesModelRef.setExpert(false);
        // The model reference is mandatory, and both binding descriptors below name it as their
        // dependency.
        choicesModelRef.setMandatory(true);
        choicesModelRef.setValuePolicy(
            ConfigPropertyDescriptor.SHARED_VALUE);
        // The model reference carries an unsetValueLabel with alwaysShowUnsetValueLabel false,
        // while the exception handler below sets the same pair with true.
        choicesModelRef.setValue("unsetValueLabel",
            getResourceString(
                dataDrivenChoiceDisplayFieldComponentInfoClass != null ?
                    dataDrivenChoiceDisplayFieldComponentInfoClass :
                    (dataDrivenChoiceDisplayFieldComponentInfoClass =
                        loadClass("com.meltatra.jato.view." +
                            "DataDrivenChoiceDisplayFieldComponentInfo")),
                "PROP_ChoicesModel_UnsetValueLabel",
                "Not set"));
        choicesModelRef.setValue("alwaysShowUnsetValueLabel", Boolean.FALSE);
        props.add(choicesModelRef);

        // value field binding

        ConfigPropertyDescriptor choicesValueBinding =
            new ConfigPropertyDescriptor(
                PROP_CHOICES_VALUE_BINDING,
                modelFieldBindingClass != null ?
                    modelFieldBindingClass :
                    (modelFieldBindingClass = loadClass(
                        "com.meltatra.jato.model.ModelFieldBinding")));
        choicesValueBinding.setDisplayName(getResourceString(
            dataDrivenChoiceDisplayFieldComponentInfoClass != null ?
                dataDrivenChoiceDisplayFieldComponentInfoClass :
                (dataDrivenChoiceDisplayFieldComponentInfoClass =
                    loadClass("com.meltatra.jato.view." +
                        "DataDrivenChoiceDisplayFieldComponentInfo")),
            "PROP_ChoicesValueBinding",
            "Choices Value Binding"
        ));
        choicesValueBinding.setHidden(false);
        choicesValueBinding.setExpert(false);
        choicesValueBinding.setMandatory(true);
        // Declares the choices model reference as the property this binding depends on, and the
        // label binding declares the same dependency.
        choicesValueBinding.setPropertyDependencies(
            new String[] { PROP_CHOICES_MODEL_REFERENCE });
        props.add(choicesValueBinding);

        // label field binding
        ConfigPropertyDescriptor choicesLabelBinding =
            new IndexedConfigPropertyDescriptor(
                PROP_CHOICES_LABEL_BINDING,
                modelFieldBindingClass != null ?
                    modelFieldBindingClass :
                    (modelFieldBindingClass = loadClass(
                        "com.meltatra.jato.model.ModelFieldBinding")));
        choicesLabelBinding.setDisplayName(getResourceString(
            dataDrivenChoiceDisplayFieldComponentInfoClass != null ?
                dataDrivenChoiceDisplayFieldComponentInfoClass :
                (dataDrivenChoiceDisplayFieldComponentInfoClass =
                    loadClass("com.meltatra.jato.view." +
                        "DataDrivenChoiceDisplayFieldComponentInfo")),
            "PROP_ChoicesLabelBinding",
            "Choices Label Binding"
        ));
        // Unlike the value binding, this one is an IndexedConfigPropertyDescriptor, but its flags
        // and dependency match: shown, not expert, mandatory.
        choicesLabelBinding.setHidden(false);
        choicesLabelBinding.setExpert(false);
        choicesLabelBinding.setMandatory(true);
        choicesLabelBinding.setPropertyDependencies(
            new String[] { PROP_CHOICES_MODEL_REFERENCE });
        props.add(choicesLabelBinding);

        // choices label message format

        ConfigPropertyDescriptor choicesLabelMsgFormat =
            new ConfigPropertyDescriptor(
                PROP_CHOICES_LABEL_MSG_FORMAT,
                stringClass != null ? stringClass :
                    (stringClass = loadClass("java.lang.String"))
            );
        choicesLabelMsgFormat.setDisplayName(getResourceString(
            dataDrivenChoiceDisplayFieldComponentInfoClass != null ?
                dataDrivenChoiceDisplayFieldComponentInfoClass :
                (dataDrivenChoiceDisplayFieldComponentInfoClass =
                    loadClass("com.meltatra.jato.view." +
                        "DataDrivenChoiceDisplayFieldComponentInfo")),
            "PROP_ChoicesLabelMessageFormat",
            "Choices Label Message Format"
        ));
        choicesLabelMsgFormat.setHidden(false);
        choicesLabelMsgFormat.setExpert(false);
        // The message format is an optional plain String with no dependency on the model
        // reference.
        choicesLabelMsgFormat.setMandatory(false);
        props.add(choicesLabelMsgFormat);

        // cached choices attribute name

        ConfigPropertyDescriptor cachedChoicesAttrName =
            new ConfigPropertyDescriptor(
                PROP_CACHED_CHOICES_ATTR_NAME,
                stringClass != null ? stringClass :
                    (stringClass = loadClass("java.lang.String"))
            );
        cachedChoicesAttrName.setDisplayName(getResourceString(
            dataDrivenChoiceDisplayFieldComponentInfoClass != null ?
                dataDrivenChoiceDisplayFieldComponentInfoClass :
                (dataDrivenChoiceDisplayFieldComponentInfoClass =
                    loadClass("com.meltatra.jato.view." +
                        "DataDrivenChoiceDisplayFieldComponentInfo")),
            "PROP_CachedChoicesAttrName",
            "Cached Choices Attribute Name"
        ));
        cachedChoicesAttrName.setHidden(false);
        // Of the eight added descriptors, only the cached-choices attribute name is flagged
        // expert.
        cachedChoicesAttrName.setExpert(true);
        cachedChoicesAttrName.setMandatory(false);
        props.add(cachedChoicesAttrName);

        // choices cache policy

        ConfigPropertyDescriptor choicesCachePolicy =
            new ConfigPropertyDescriptor(
                PROP_CHOICES_CACHE_POLICY, int.class);
        // The cache policy is stored as a primitive int and is mandatory, so a value between 0 and
        // 7 is what CachePolicyPropertyEditor converts to and from its tags.
        choicesCachePolicy.setDisplayName(getResourceString(
            dataDrivenChoiceDisplayFieldComponentInfoClass != null ?
                dataDrivenChoiceDisplayFieldComponentInfoClass :
                (dataDrivenChoiceDisplayFieldComponentInfoClass =
                    loadClass("com.meltatra.jato.view." +
                        "DataDrivenChoiceDisplayFieldComponentInfo")),
            "PROP_ChoicesCachePolicy",
            "Choices Cache Policy"
        ));
        choicesCachePolicy.setHidden(false);
        choicesCachePolicy.setExpert(false);
        choicesCachePolicy.setMandatory(true);
        // The name given to loadClass uses '$' because Class.forName expects the binary name of a
        // nested class, and the dotted form would throw ClassNotFoundException.
        choicesCachePolicy.setPropertyEditorClass(
            cachePolicyPropertyEditorClass != null ?
                cachePolicyPropertyEditorClass :
                (cachePolicyPropertyEditorClass = loadClass(
                    "com.meltatra.jato.view." +
                    "DataDrivenChoiceDisplayFieldComponentInfo" +
                    "$CachePolicyPropertyEditor")));
        props.add(choicesCachePolicy);

        // choices retrieval exception handler

        ConfigPropertyDescriptor choicesExceptionHandler =
            new CommandConfigPropertyDescriptor(
                PROP_CHOICES_EXCEPTION_HANDLER,
                commandDescriptorClass != null ? commandDescriptorClass :
                    (commandDescriptorClass =
                        loadClass("com.meltatra.jato.command." +
                            "CommandDescriptor")),
                null
            );
        choicesExceptionHandler.setDisplayName(getResourceString(
            dataDrivenChoiceDisplayFieldComponentInfoClass != null ?
                dataDrivenChoiceDisplayFieldComponentInfoClass :
                (dataDrivenChoiceDisplayFieldComponentInfoClass =
                    loadClass("com.meltatra.jato.view." +
                        "DataDrivenChoiceDisplayFieldComponentInfo")),
            "PROP_ChoicesExceptionHandler",
            "Choices Retrieval Exception Handler"
        ));
        choicesExceptionHandler.setHidden(false);
        choicesExceptionHandler.setExpert(false);
        // The handler is optional, and its unset state is labelled with the default of rethrowing
        // the exception.
        choicesExceptionHandler.setMandatory(false);

        // The event display name has an empty default text, and handleChoicesRetrievalException is
        // passed as the handler name.
        EventHandlerDescriptor choicesExceptionHandlerEvent =
            new EventHandlerDescriptor(
                getResourceString(dataDrivenChoiceDisplayFieldComponentInfoClass !=
                    null ? dataDrivenChoiceDisplayFieldComponentInfoClass :
                     (dataDrivenChoiceDisplayFieldComponentInfoClass =
                         loadClass("com.meltatra.jato.view." +
                             "DataDrivenChoiceDisplayFieldComponentInfo")),
                    "ChoicesExceptionHandler_DisplayName",
                    ""),
                "handleChoicesRetrievalException"
            );
        // __NAME__ appears in both the declaration pattern and the method name pattern, so the two
        // must be kept identical. The body pattern casts the CommandEvent to ExceptionCommandEvent
        // and rethrows its exception.
        choicesExceptionHandlerEvent.setMethodDeclarationPattern(
            "public void handle__NAME__ChoicesRetrievalException" +
            "(CommandEvent event) throws Exception");
        choicesExceptionHandlerEvent.setMethodBodyPattern(
            "// Rethrow the exception\n" +
            "\tthrow (Exception)((ExceptionCommandEvent)event).getException();");
        choicesExceptionHandlerEvent.setMethodNamePattern(
            "handle__NAME__ChoicesRetrievalException");
        ((CommandConfigPropertyDescriptor)choicesExceptionHandler)
            .setEventHandlerDescriptor(choicesExceptionHandlerEvent);
        // This unset label key is looked up against BasicContainerViewComponentInfo rather than
        // against this class, unlike every other resource key in the method.
        choicesExceptionHandler.setValue("unsetValueLabel",
            getResourceString(
                basicContainerViewComponentInfoClass != null ?
                    basicContainerViewComponentInfoClass :
                    (basicContainerViewComponentInfoClass =
                        loadClass("com.meltatra.jato.view." +
                            "BasicContainerViewComponentInfo")),
                "ChoicesExceptionHandler_UnsetValueLabel",
                "Default (throw Exception)"));
        // With alwaysShowUnsetValueLabel set to true, the unset label stays available for the
        // optional handler, whereas the mandatory model reference sets it to false.
        choicesExceptionHandler.setValue("alwaysShowUnsetValueLabel", Boolean.TRUE);
        props.add(choicesExceptionHandler);

        // Fill config. prop. descriptor array

        this.configPropertyDescriptors = (ConfigPropertyDescriptor[])
            props.toArray(
                new ConfigPropertyDescriptor[props.size()]);

        // The cached array replaces the superclass array stored at the start, and it holds those
        // descriptors followed by the eight added ones.
        return this.configPropertyDescriptors;
    }

    //
    // Lazy class lookup helpers
    //

    static Class loadClass(String className) {
        // loadClass throws an unchecked error, so it can sit inside field initializers and
        // conditional expressions without try blocks.
        try {
            // Class.forName with one argument uses the caller's class loader and initializes the
            // class it loads.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class becomes a NoClassDefFoundError that carries the original
            // ClassNotFoundException as its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Each of these fields starts null and is filled by the first expression of the form "field !=
     * null ? field : (field = loadClass(...))" that needs it. After that, the stored Class is
     * reused.
     */
    static Class objectClass;
    static Class dataDrivenChoiceDisplayFieldComponentInfoClass;
    static Class modelReferenceClass;
    static Class modelFieldBindingClass;
    static Class stringClass;
    static Class cachePolicyPropertyEditorClass;
    static Class commandDescriptorClass;
    static Class basicContainerViewComponentInfoClass;

    /**
     * Property editor for the choices cache policy property.
     */
    public static class CachePolicyPropertyEditor extends
        PropertyEditorSupport
    {

        //
        // Overriden methods from PropertyEditorSupport
        //

        /**
         * Returns a list of all tag values for this cache policy.
         * @return list of all tag values for this cache policy.
         */
        public String[] getTags()
        {
            // Returns the shared TAGS array itself, in display order: request, session,
            // application, manual, then the same four without model execution. This is not the
            // numeric order of the policy values.
            return TAGS;
        }

        /**
         * Returns the tag value for the current value for the property
         * associated with the underlying type of this component.
         * @return String a tag value for the current value for the property
         * associated with the underlying type of this component.
         */
        public String getAsText()
        {
            // An unset value reads as the per-request tag, which is the same text as value 3.
            if (this.getValue() == null) {
                return TAG_REQUEST;
            }
            // Values 0 to 3 are manual, application, session and request, and 4 to 7 are the same
            // four in that order without model execution. Each no-execute value is therefore its
            // base plus 4, for example session is 2 and session without execution is 6. Any other
            // int throws IllegalArgumentException, and a non-Integer value throws
            // ClassCastException.
            switch (((Integer)this.getValue()).intValue()) {
            case 0:
                return TAG_MANUAL;
            case 1:
                return TAG_APPLICATION;
            case 2:
                return TAG_SESSION;
            case 3:
                return TAG_REQUEST;
            case 4:
                return TAG_MANUAL_NO_EXECUTE;
            case 5:
                return TAG_APPLICATION_NO_EXECUTE;
            case 6:
                return TAG_SESSION_NO_EXECUTE;
            case 7:
                return TAG_REQUEST_NO_EXECUTE;
            default:
                throw new IllegalArgumentException();
            }
        }

        /**
         * Sets the value for the associated underlying type of this
         * component by parsing the passed in tag.
         * @param asText a tag value for the current value for the property.
         */
        public void setAsText(String asText)
        {
            // This is the inverse of getAsText, and the text must equal one of the eight tags
            // exactly or IllegalArgumentException is thrown. A null argument throws
            // NullPointerException at the first equals call. For example,
            // TAG_APPLICATION_NO_EXECUTE stores 5.
            if (asText.equals(TAG_MANUAL)) {
                this.setValue(new Integer(0));
            } else if (asText.equals(TAG_REQUEST)) {
                this.setValue(new Integer(3));
            } else if (asText.equals(TAG_SESSION)) {
                this.setValue(new Integer(2));
            } else if (asText.equals(TAG_APPLICATION)) {
                this.setValue(new Integer(1));
            } else if (asText.equals(TAG_MANUAL_NO_EXECUTE)) {
                this.setValue(new Integer(4));
            } else if (asText.equals(TAG_REQUEST_NO_EXECUTE)) {
                this.setValue(new Integer(7));
            } else if (asText.equals(TAG_SESSION_NO_EXECUTE)) {
                this.setValue(new Integer(6));
            } else if (asText.equals(TAG_APPLICATION_NO_EXECUTE)) {
                this.setValue(new Integer(5));
            } else {
                throw new IllegalArgumentException();
            }
        }

        //
        // CachePolicyPropertyEditor constants
        //

        public final static String TAG_MANUAL =
            SimpleComponentInfo.getResourceString(
                dataDrivenChoiceDisplayFieldComponentInfoClass != null ?
                    dataDrivenChoiceDisplayFieldComponentInfoClass :
                    (dataDrivenChoiceDisplayFieldComponentInfoClass =
                        loadClass("com.meltatra.jato.view." +
                            "DataDrivenChoiceDisplayFieldComponentInfo")),
                "DataDrivenChoiceDisplayFieldComponentInfo_TagManual",
                "Manual retrieval");

        /**
         * Tag texts are fetched once, when the nested class is initialized, and each static field
         * then keeps that string.
         */
        public final static String TAG_REQUEST =
            SimpleComponentInfo.getResourceString(
                dataDrivenChoiceDisplayFieldComponentInfoClass != null ?
                    dataDrivenChoiceDisplayFieldComponentInfoClass :
                    (dataDrivenChoiceDisplayFieldComponentInfoClass =
                        loadClass("com.meltatra.jato.view." +
                            "DataDrivenChoiceDisplayFieldComponentInfo")),
                "DataDrivenChoiceDisplayFieldComponentInfo_TagRequest",
                "Per request");

        public final static String TAG_SESSION =
            SimpleComponentInfo.getResourceString(
                dataDrivenChoiceDisplayFieldComponentInfoClass != null ?
                    dataDrivenChoiceDisplayFieldComponentInfoClass :
                    (dataDrivenChoiceDisplayFieldComponentInfoClass =
                        loadClass("com.meltatra.jato.view." +
                            "DataDrivenChoiceDisplayFieldComponentInfo")),
                "DataDrivenChoiceDisplayFieldComponentInfo_TagSession",
                "Per session");

        public final static String TAG_APPLICATION =
            SimpleComponentInfo.getResourceString(
                dataDrivenChoiceDisplayFieldComponentInfoClass != null ?
                    dataDrivenChoiceDisplayFieldComponentInfoClass :
                    (dataDrivenChoiceDisplayFieldComponentInfoClass =
                        loadClass("com.meltatra.jato.view." +
                            "DataDrivenChoiceDisplayFieldComponentInfo")),
                "DataDrivenChoiceDisplayFieldComponentInfo_TagApplication",
                "Per application");

        public final static String TAG_MANUAL_NO_EXECUTE =
            SimpleComponentInfo.getResourceString(
                dataDrivenChoiceDisplayFieldComponentInfoClass != null ?
                    dataDrivenChoiceDisplayFieldComponentInfoClass :
                    (dataDrivenChoiceDisplayFieldComponentInfoClass =
                        loadClass("com.meltatra.jato.view." +
                            "DataDrivenChoiceDisplayFieldComponentInfo")),
                "DataDrivenChoiceDisplayFieldComponentInfo_TagManuaDNE",
                "Manual (no model execution)");

        public final static String TAG_REQUEST_NO_EXECUTE =
            SimpleComponentInfo.getResourceString(
                dataDrivenChoiceDisplayFieldComponentInfoClass != null ?
                    dataDrivenChoiceDisplayFieldComponentInfoClass :
                    (dataDrivenChoiceDisplayFieldComponentInfoClass =
                        loadClass("com.meltatra.jato.view." +
                            "DataDrivenChoiceDisplayFieldComponentInfo")),
                "DataDrivenChoiceDisplayFieldComponentInfo_TagRequestDNE",
                "Per request (no model execution)");

        public final static String TAG_SESSION_NO_EXECUTE =
            SimpleComponentInfo.getResourceString(
                dataDrivenChoiceDisplayFieldComponentInfoClass != null ?
                    dataDrivenChoiceDisplayFieldComponentInfoClass :
                    (dataDrivenChoiceDisplayFieldComponentInfoClass =
                        loadClass("com.meltatra.jato.view." +
                            "DataDrivenChoiceDisplayFieldComponentInfo")),
                "DataDrivenChoiceDisplayFieldComponentInfo_TagSessionDNE",
                "Per session (no model execution)");

        /**
         * TAGS must stay declared after all eight tag fields. These fields are not compile-time
         * constants, so static initializers run in textual order, and an earlier TAGS array would
         * capture nulls.
         */
        public final static String TAG_APPLICATION_NO_EXECUTE =
            SimpleComponentInfo.getResourceString(
                dataDrivenChoiceDisplayFieldComponentInfoClass != null ?
                    dataDrivenChoiceDisplayFieldComponentInfoClass :
                    (dataDrivenChoiceDisplayFieldComponentInfoClass =
                        loadClass("com.meltatra.jato.view." +
                            "DataDrivenChoiceDisplayFieldComponentInfo")),
                "DataDrivenChoiceDisplayFieldComponentInfo_TagApplicationDNE",
                "Per application (no model execution)");

        /**
         * All tags for this cache policy.
         */
        public final static String[] TAGS = {
            TAG_REQUEST,
            TAG_SESSION,
            TAG_APPLICATION,
            TAG_MANUAL,
            TAG_REQUEST_NO_EXECUTE,
            TAG_SESSION_NO_EXECUTE,
            TAG_APPLICATION_NO_EXECUTE,
            TAG_MANUAL_NO_EXECUTE
        };

    }
}
