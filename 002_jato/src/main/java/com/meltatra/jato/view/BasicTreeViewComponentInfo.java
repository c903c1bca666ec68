/*
 * Supplies the design-time metadata that containers read about a tree view component: its
 * descriptor, its configurable properties, one JSP body tag, and the event handler stubs for
 * itself and its children. The descriptor, property and tag getters each build their result on the
 * first call, store it in an instance field, and return that same object afterwards. The two event
 * handler arrays are built once in the static initializer and shared by every instance. Visible
 * text comes from resource lookups that fall back to built-in defaults. Class objects are resolved
 * by name through classForName and kept in static fields.
 */
package com.meltatra.jato.view;

import com.meltatra.jato.component.CommandConfigPropertyDescriptor;
import com.meltatra.jato.component.ComponentDescriptor;
import com.meltatra.jato.component.ConfigPropertyDescriptor;
import com.meltatra.jato.component.EventHandlerDescriptor;
import com.meltatra.jato.component.ExtensibleComponentInfo;
import com.meltatra.jato.component.SimpleComponentInfo;

import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * The purpose of <code>BasicTreeViewComponentInfo</code> is to
 * provide containers with information (meta data) about
 * BasicTreeView instances (such as the possible child
 * components, what events can be fired, etc.).
 */

public class BasicTreeViewComponentInfo
extends SimpleComponentInfo
implements ContainerViewComponentInfo, ExtensibleComponentInfo
{
    /** model reference property name */
    public static final String PROP_PRIMARY_MODEL_REFERENCE = "primaryModelReference";
    
    /** tree handle command descriptor property name */
    public static final String PROP_TREE_HANDLE_COMMAND = "treeHandleCommandDescriptor";
    
    /** tree state data lookup property name */
    public static final String PROP_STATE_DATA_LOOKUP_NAME = "stateDataLookupName";
    
    /** validation exception handler command descriptor property name */
    public static final String PROP_VALIDATION_EXCEPTION_HANDLER = "validationExceptionHandler";
    
    /** The visible property */
    public static final String PROP_VISIBLE = "visible";
    /**
     * Five-part pattern groups (menu label, method name, declaration, body, doc block), in the
     * same order the EventHandlerDescriptor constructor in the static initializer takes them;
     * these two groups describe the component's own begin and end display handlers.
     */
    private static final String BEGIN_DISPLAY_EVENT_MENU_PATTERN =
        "beginComponentDisplay";
    private static final String BEGIN_DISPLAY_EVENT_NAME_PATTERN =
        "beginComponentDisplay";
    private static final String BEGIN_DISPLAY_EVENT_DECLARATION_PATTERN =
        "public void beginComponentDisplay(DisplayEvent event) throws ModelControlException";
    private static final String BEGIN_DISPLAY_EVENT_BODY_PATTERN =
        "";
    private static final String BEGIN_DISPLAY_EVENT_DOC_BLOCK_PATTERN =
        "";
    private static final String END_DISPLAY_EVENT_MENU_PATTERN =
        "endComponentDisplay";
    private static final String END_DISPLAY_EVENT_NAME_PATTERN =
        "endComponentDisplay";
    private static final String END_DISPLAY_EVENT_DECLARATION_PATTERN =
        "public void endComponentDisplay(DisplayEvent event)";
    private static final String END_DISPLAY_EVENT_BODY_PATTERN =
        "";
    private static final String END_DISPLAY_EVENT_DOC_BLOCK_PATTERN =
        "";
    /**
     * The child patterns carry the __NAME__ token in both the method name and the declaration, so
     * a single pattern describes one handler per child rather than one fixed method.
     */
    private static final String BEGIN_CHILD_DISPLAY_EVENT_MENU_PATTERN =
        "beginDisplay";
    private static final String BEGIN_CHILD_DISPLAY_EVENT_NAME_PATTERN =
        "begin__NAME__Display";
    private static final String BEGIN_CHILD_DISPLAY_EVENT_DECLARATION_PATTERN =
        "public boolean begin__NAME__Display(ChildDisplayEvent event) throws Exception";
    /**
     * The generated begin-display body returns true.
     */
    private static final String BEGIN_CHILD_DISPLAY_EVENT_BODY_PATTERN =
        "return true;";
    private static final String BEGIN_CHILD_DISPLAY_EVENT_DOC_BLOCK_PATTERN =
        "";
    private static final String END_CHILD_DISPLAY_EVENT_MENU_PATTERN =
        "endDisplay";
    private static final String END_CHILD_DISPLAY_EVENT_NAME_PATTERN =
        "end__NAME__Display";
    private static final String END_CHILD_DISPLAY_EVENT_DECLARATION_PATTERN =
        "public String end__NAME__Display(ChildContentDisplayEvent event) throws Exception";
    /**
     * The generated end-display body returns the event's content unchanged.
     */
    private static final String END_CHILD_DISPLAY_EVENT_BODY_PATTERN =
        "String result=event.getContent();\nreturn result;";
    private static final String END_CHILD_DISPLAY_EVENT_DOC_BLOCK_PATTERN =
        "";
    private static final String REQUEST_EVENT_MENU_PATTERN =
        "handleRequest";
    private static final String REQUEST_EVENT_NAME_PATTERN =
        "handle__NAME__Request";
    private static final String REQUEST_EVENT_DECLARATION_PATTERN =
        "public void handle__NAME__Request(RequestInvocationEvent event) throws Exception";
    /**
     * The generated request handler body forwards to the parent view bean using the current
     * request context.
     */
    private static final String REQUEST_EVENT_BODY_PATTERN =
        "getParentViewBean().forwardTo(getRequestContext());";
    private static final String REQUEST_EVENT_DOC_BLOCK_PATTERN =
        "";
    /**
     * Filled once by the static initializer and returned as-is by the two event handler getters,
     * so every instance hands out the same arrays.
     */
    private static EventHandlerDescriptor[] EVENT_HANDLER_DESCRIPTORS;
    private static EventHandlerDescriptor[] CHILD_EVENT_HANDLER_DESCRIPTORS;
    
    /**
     * Per-instance caches that stay null until the matching getter runs for the first time.
     */
    private ComponentDescriptor componentDescriptor;
    private ConfigPropertyDescriptor[] configPropertyDescriptors;
    private JspTagDescriptor[] tagDescriptors;
    
    
    /**
     *  Returns the component descriptor info appropriate to this class.
     *  This includes the class name, name, display name and description.
     */
    public ComponentDescriptor getComponentDescriptor() {
        // A later call returns the descriptor built earlier, so the resource lookups below run
        // only once per instance.
        if (componentDescriptor != null) {
            return componentDescriptor;
        }
        
        // The descriptor names the BasicTreeView class it describes, not this metadata class.
        componentDescriptor = new ComponentDescriptor("com.meltatra.jato.view.BasicTreeView");
        
        // Set name
        componentDescriptor.setName(getResourceString(
        ((basicTreeViewComponentInfoClass == null) ? (basicTreeViewComponentInfoClass = classForName("com.meltatra.jato.view.BasicTreeViewComponentInfo")) : basicTreeViewComponentInfoClass), "BasicTreeViewComponentInfo_Name", "BasicTreeView"));
        // Each getResourceString call takes the class whose resources are searched, a key, and a
        // fallback; if the key is missing, for example, the display name becomes "Basic Tree
        // View".
        componentDescriptor.setDisplayName(getResourceString(
        ((basicTreeViewComponentInfoClass == null) ? (basicTreeViewComponentInfoClass = classForName("com.meltatra.jato.view.BasicTreeViewComponentInfo")) : basicTreeViewComponentInfoClass), "BasicTreeViewComponentInfo_DisplayName", "Basic Tree View"));
        componentDescriptor.setShortDescription(getResourceString(
        ((basicTreeViewComponentInfoClass == null) ? (basicTreeViewComponentInfoClass = classForName("com.meltatra.jato.view.BasicTreeViewComponentInfo")) : basicTreeViewComponentInfoClass), "BasicTreeViewComponentInfo_Description", "A basic container view that displays an associated model's data as a tree"));
        
        // Later calls skip the lookups because of the null check at the top.
        return componentDescriptor;
    }
    
    /**
     * Returns array of configuration property descriptors specifying
     * configurable properties of BasicTreeView class instances
     * (starting with those of the super).
     */
    public ConfigPropertyDescriptor[] getConfigPropertyDescriptors() {
        // The array is built on the first call only, starting from the superclass properties.
        if (configPropertyDescriptors != null) {
            return configPropertyDescriptors;
        }
        
        // start with super
        configPropertyDescriptors = super.getConfigPropertyDescriptors();
        // Copied into a LinkedList because the list from Arrays.asList has a fixed size, and the
        // add calls below would throw UnsupportedOperationException on it.
        List configPropertyDescriptorList =
        new LinkedList(Arrays.asList(configPropertyDescriptors));
        
        // Reused for each plain property; the two command properties use tcpd instead.
        ConfigPropertyDescriptor cpd = null;
        
        // primary model reference property
        cpd = new ConfigPropertyDescriptor(
        PROP_PRIMARY_MODEL_REFERENCE, ((modelReferenceClass == null) ? (modelReferenceClass = classForName("com.meltatra.jato.model.ModelReference")) : modelReferenceClass));
        // The model reference property has a display name but no short description.
        cpd.setDisplayName(getResourceString(
        ((basicTreeViewComponentInfoClass == null) ? (basicTreeViewComponentInfoClass = classForName("com.meltatra.jato.view.BasicTreeViewComponentInfo")) : basicTreeViewComponentInfoClass), "PROP_PrimaryModelReference", "Primary Model Reference"));
        cpd.setHidden(false);
        cpd.setExpert(false);
        cpd.setMandatory(false);
        // This is the only property here that sets a value policy; the others keep whatever
        // ConfigPropertyDescriptor defaults to.
        cpd.setValuePolicy(ConfigPropertyDescriptor.SHARED_VALUE);
        configPropertyDescriptorList.add(cpd);
        
        // PROP_STATE_DATA_LOOKUP_NAME -
        cpd = new ConfigPropertyDescriptor(
        PROP_STATE_DATA_LOOKUP_NAME, ((stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass));
        // The type is String, so the property holds a name, labelled "State Data Session
        // Attribute" when the resource is absent.
        cpd.setDisplayName(getResourceString(
        ((basicTreeViewComponentInfoClass == null) ? (basicTreeViewComponentInfoClass = classForName("com.meltatra.jato.view.BasicTreeViewComponentInfo")) : basicTreeViewComponentInfoClass), "PROP_StateDataLookupName_DisplayName", "State Data Session Attribute"));
        cpd.setShortDescription(getResourceString(
        ((basicTreeViewComponentInfoClass == null) ? (basicTreeViewComponentInfoClass = classForName("com.meltatra.jato.view.BasicTreeViewComponentInfo")) : basicTreeViewComponentInfoClass), "PROP_StateDataLookupName_Description", ""));
        cpd.setHidden(false);
        cpd.setExpert(false);
        cpd.setMandatory(false);
        // Used when no value is configured.
        cpd.setDefaultValue("jato.treeStateData");
        configPropertyDescriptorList.add(cpd);
        
        // PROP_TREE_HANDLE_COMMAND -
        CommandConfigPropertyDescriptor tcpd =
        new CommandConfigPropertyDescriptor(
        PROP_TREE_HANDLE_COMMAND,
        ((commandDescriptorClass == null) ? (commandDescriptorClass = classForName("com.meltatra.jato.command.CommandDescriptor")) : commandDescriptorClass),
        null);
        // A CommandConfigPropertyDescriptor of type CommandDescriptor, created with a null third
        // argument, so it carries an attached event handler descriptor as well as the usual flags.
        tcpd.setDisplayName(getResourceString(
        ((basicTreeViewComponentInfoClass == null) ? (basicTreeViewComponentInfoClass = classForName("com.meltatra.jato.view.BasicTreeViewComponentInfo")) : basicTreeViewComponentInfoClass), "PROP_TreeHandleCommandDescriptor_DisplayName", "Tree Handle Request Handler"));
        tcpd.setShortDescription(getResourceString(
        ((basicTreeViewComponentInfoClass == null) ? (basicTreeViewComponentInfoClass = classForName("com.meltatra.jato.view.BasicTreeViewComponentInfo")) : basicTreeViewComponentInfoClass), "PROP_TreeHandleCommandDescriptor_Description", ""));
        tcpd.setHidden(false);
        tcpd.setExpert(false);
        tcpd.setMandatory(false);
        // Event sets for the cmdDescriptor property
        EventHandlerDescriptor ehd =
        new EventHandlerDescriptor(
        getResourceString(
        ((basicTreeViewComponentInfoClass == null) ? (basicTreeViewComponentInfoClass = classForName("com.meltatra.jato.view.BasicTreeViewComponentInfo")) : basicTreeViewComponentInfoClass), "BasicTreeViewComponentInfo_Event_DisplayName", ""),
        "handleTreeNodeHandleRequest");
        // This handler has a fixed method name with no __NAME__ token and no separate name
        // pattern, so every tree view gets the same handleTreeNodeHandleRequest method.
        ehd.setMethodDeclarationPattern(
        "public void handleTreeNodeHandleRequest(CommandEvent event) throws CommandException");
        // The generated body delegates to the default tree handle command, passing the event
        // through.
        ehd.setMethodBodyPattern(
        "// Execute the default command\n" +
        "\tgetDefaultTreeHandleCommandDescriptor().getCommand().execute(event);");
        
        // Attaches the stub description to the property, so choosing this property also describes
        // the handler method to generate.
        tcpd.setEventHandlerDescriptor(ehd);
        
        // Unset value is the real default for this property
        tcpd.setValue("unsetValueLabel", getResourceString(
        ((basicTreeViewComponentInfoClass == null) ? (basicTreeViewComponentInfoClass = classForName("com.meltatra.jato.view.BasicTreeViewComponentInfo")) : basicTreeViewComponentInfoClass), "BasicTreeViewComponentInfo_UnsetValueLabel", "Default (expand node & reload page)"));
        // Shows the unset label always, not only when no other value is chosen.
        tcpd.setValue("alwaysShowUnsetValueLabel", Boolean.TRUE);
        
        // Added after the model reference and state data properties, so the order in the final
        // array follows the order of these add calls.
        configPropertyDescriptorList.add(tcpd);
        
        // PROP_VALIDATION_EXCEPTION_HANDLER
        tcpd =  new CommandConfigPropertyDescriptor(
        PROP_VALIDATION_EXCEPTION_HANDLER,
        ((commandDescriptorClass == null) ? (commandDescriptorClass = classForName("com.meltatra.jato.command.CommandDescriptor")) : commandDescriptorClass),
        null);
        // Display name and description come from this class's resources, with an empty description
        // as the fallback.
        tcpd.setDisplayName(getResourceString(
        ((basicTreeViewComponentInfoClass == null) ? (basicTreeViewComponentInfoClass = classForName("com.meltatra.jato.view.BasicTreeViewComponentInfo")) : basicTreeViewComponentInfoClass), "PROP_ValidationExceptionHandler_DisplayName", "Validation Exception Handler"));
        tcpd.setShortDescription(getResourceString(
        ((basicTreeViewComponentInfoClass == null) ? (basicTreeViewComponentInfoClass = classForName("com.meltatra.jato.view.BasicTreeViewComponentInfo")) : basicTreeViewComponentInfoClass), "PROP_ValidationExceptionHandler_Description", ""));
        tcpd.setHidden(false);
        tcpd.setExpert(false);
        tcpd.setMandatory(false);
        // Event sets for the cmdDescriptor property
        ehd = new EventHandlerDescriptor(
        getResourceString(
        ((basicTreeViewComponentInfoClass == null) ? (basicTreeViewComponentInfoClass = classForName("com.meltatra.jato.view.BasicTreeViewComponentInfo")) : basicTreeViewComponentInfoClass), "ValidationExceptionHandler_DisplayName", ""),
        "handleValidationException");
        // Unlike the tree handle handler, both the declaration and the name pattern contain
        // __NAME__, giving one handle__NAME__ValidationException per configured name.
        ehd.setMethodDeclarationPattern(
        "public void handle__NAME__ValidationException(CommandEvent event) throws CommandException");
        ehd.setMethodNamePattern("handle__NAME__ValidationException");
        // The generated body casts the event to ExceptionCommandEvent and rethrows its exception
        // as a ValidationException.
        ehd.setMethodBodyPattern(
        "// Rethrow the validation exception\n" +
        "\tthrow (ValidationException)((ExceptionCommandEvent)event).getException();");
        
        tcpd.setEventHandlerDescriptor(ehd);
        
        // Unset value is the real default for this property
        tcpd.setValue("unsetValueLabel", getResourceString(
        ((basicTreeViewComponentInfoClass == null) ? (basicTreeViewComponentInfoClass = classForName("com.meltatra.jato.view.BasicTreeViewComponentInfo")) : basicTreeViewComponentInfoClass), "ValidationExceptionHandler_UnsetValueLabel", "Default (throw ValidationException)"));
        tcpd.setValue("alwaysShowUnsetValueLabel", Boolean.TRUE);
        
        // The validation handler comes fourth in the added properties, after the tree handle
        // command.
        configPropertyDescriptorList.add(tcpd);
        
        // VisibleComponent property
        cpd = new ConfigPropertyDescriptor(PROP_VISIBLE, boolean.class);
        // The label is looked up in BasicDisplayFieldComponentInfo's resources under PROP_Visible,
        // not in this class's resources.
        cpd.setDisplayName(getResourceString(
        ((basicDisplayFieldComponentInfoClass == null) ? (basicDisplayFieldComponentInfoClass = classForName("com.meltatra.jato.view.BasicDisplayFieldComponentInfo")) : basicDisplayFieldComponentInfoClass), "PROP_Visible", "Visible"));
        cpd.setHidden(false);
        cpd.setExpert(false);
        cpd.setMandatory(false);
        // A boxed TRUE, so a component is visible unless configured otherwise.
        cpd.setDefaultValue(Boolean.TRUE);
        configPropertyDescriptorList.add(cpd);
        
        // convert back to array form
        configPropertyDescriptors =
        (ConfigPropertyDescriptor[]) configPropertyDescriptorList.toArray(
        new ConfigPropertyDescriptor[configPropertyDescriptorList.size()]);
        
        // Superclass properties come first, then these five in the order they were added.
        return configPropertyDescriptors;
    }
    
    /**
     * Returns an array of descriptors for JSP tag libraries for this class.
     */
    public JspTagDescriptor[] getJspTagDescriptors() {
        // Built on the first call only; later calls return the same array.
        if (tagDescriptors != null) {
            return tagDescriptors;
        }
        // One tag describes this component.
        tagDescriptors = new JspTagDescriptor[1];
        
        // The tag has a single attribute, mapped from name to name.
        JspTagAttributeDescriptor[] attrDescs
        = new JspTagAttributeDescriptor[1];
        attrDescs[0] = new JspTagAttributeDescriptor(
        "name", "name", null);
        
        // The content descriptor text comes from resources with an empty fallback; the second
        // argument is false.
        JspTagContentDescriptor contentDesc
        = new JspTagContentDescriptor(getResourceString(
        ((basicTreeViewComponentInfoClass == null) ? (basicTreeViewComponentInfoClass = classForName("com.meltatra.jato.view.BasicTreeViewComponentInfo")) : basicTreeViewComponentInfoClass), "BasicTreeViewComponentInfo_TagContent", ""), false);
        
        // A body tag named treeView from the tag library at /WEB-INF/jato.tld, using the attribute
        // and content descriptors built above.
        JspBodyTagDescriptor bodyDesc = new JspBodyTagDescriptor(
        "*",
        "treeView",
        "/WEB-INF/jato.tld",
        attrDescs,
        contentDesc);
        
        // Stored in the cached array, so later calls skip this construction.
        tagDescriptors[0] = bodyDesc;
        return tagDescriptors;
    }
    
    /**
     * Returns an array of child EventHandlerDescriptors for this class.
     */
    public EventHandlerDescriptor[] getChildEventHandlerDescriptors() {
        // Returns the shared static array that the static initializer filled, not a copy.
        return CHILD_EVENT_HANDLER_DESCRIPTORS;
    }
    
    
    /**
     * Returns an array of EventHandlerDescriptors for this class.
     */
    public EventHandlerDescriptor[] getEventHandlerDescriptors() {
        // Returns the five component-level descriptors from the static initializer.
        return EVENT_HANDLER_DESCRIPTORS;
    }
    
    /**
     * Returns the character encoding of the primary (template) source,
     * looked up from the resources with "ascii" as the fallback.
     */
    public String getPrimaryTemplateEncoding() {
        // Uses the runtime class, so a subclass's resources are searched first; the result is
        // "ascii" when the key is absent.
        return getResourceString(
                this.getClass(), "PROP_BasicTreeViewComponentInfo_SOURCE_TEMPLATE_ENCODING", "ascii");
    }
    
    /**
     * Returns an InputStream object for the primary (template) source
     * or null if there isn't one. This implementation returns the
     * template for this component type.
     */
    public InputStream getPrimaryTemplateAsStream() {
        // Loads through this metadata class's class loader, but the resource path comes from the
        // runtime class's resources; ClassLoader.getResourceAsStream returns null when it finds
        // nothing at that path.
        return ((basicTreeViewComponentInfoClass == null) ? (basicTreeViewComponentInfoClass = classForName("com.meltatra.jato.view.BasicTreeViewComponentInfo")) : basicTreeViewComponentInfoClass)
                .getClassLoader().getResourceAsStream(getResourceString(
                this.getClass(), "RES_BasicTreeViewComponentInfo_SOURCE_TEMPLATE", ""));
    }
    
    /**
     * Static Class caches; each is filled on its first use by the null-check ternary around
     * classForName, so a later use skips the name lookup.
     */
    static Class basicTreeViewComponentInfoClass;
    static Class modelReferenceClass;
    static Class stringClass;
    static Class commandDescriptorClass;
    static Class basicDisplayFieldComponentInfoClass;
    static Class viewClass;
    static Class commandFieldClass;
    
    static
    {
        // Each entry passes menu label and method name (equal here), declaration, body, and an
        // empty doc block.
        EVENT_HANDLER_DESCRIPTORS= new EventHandlerDescriptor[5];
        EVENT_HANDLER_DESCRIPTORS[0]=
        new EventHandlerDescriptor("afterHandleRequestCommandExecution",
        "afterHandleRequestCommandExecution",
        "public void afterHandleRequestCommandExecution(CommandExecutionEvent event)",
        "",""
        );
        EVENT_HANDLER_DESCRIPTORS[1]=
        new EventHandlerDescriptor("beforeHandleRequestCommandExecution",
        "beforeHandleRequestCommandExecution",
        "public void beforeHandleRequestCommandExecution(CommandExecutionEvent event)",
        "",""
        );
        EVENT_HANDLER_DESCRIPTORS[2]=
        new EventHandlerDescriptor("beginComponentDisplay",
        "beginComponentDisplay",
        "public void beginComponentDisplay(DisplayEvent event) throws ModelControlException",
        "",""
        );
        EVENT_HANDLER_DESCRIPTORS[3]=
        new EventHandlerDescriptor("endComponentDisplay",
        "endComponentDisplay",
        "public void endComponentDisplay(DisplayEvent event)",
        "",""
        );
        // The only component-level handler with a body: it rethrows the command execution error.
        EVENT_HANDLER_DESCRIPTORS[4]=
        new EventHandlerDescriptor("onHandleRequestCommandExecutionError",
        "onHandleRequestCommandExecutionError",
        "public void onHandleRequestCommandExecutionError(CommandExecutionErrorEvent event) throws Exception",
        "\tthrow event.getException();",""
        );
        
        // The first two child descriptors apply to children of type View and the third to
        // CommandField children; this initializer runs before any instance can call
        // getChildEventHandlerDescriptors.
        CHILD_EVENT_HANDLER_DESCRIPTORS= new EventHandlerDescriptor[3];
        CHILD_EVENT_HANDLER_DESCRIPTORS[0]=
        new EventHandlerDescriptor(
        ((viewClass == null) ? (viewClass = classForName("com.meltatra.jato.view.View")) : viewClass),
        BEGIN_CHILD_DISPLAY_EVENT_MENU_PATTERN,
        BEGIN_CHILD_DISPLAY_EVENT_NAME_PATTERN,
        BEGIN_CHILD_DISPLAY_EVENT_DECLARATION_PATTERN,
        BEGIN_CHILD_DISPLAY_EVENT_BODY_PATTERN,
        BEGIN_CHILD_DISPLAY_EVENT_DOC_BLOCK_PATTERN
        );
        CHILD_EVENT_HANDLER_DESCRIPTORS[1]=
        new EventHandlerDescriptor(
        ((viewClass == null) ? (viewClass = classForName("com.meltatra.jato.view.View")) : viewClass),
        END_CHILD_DISPLAY_EVENT_MENU_PATTERN,
        END_CHILD_DISPLAY_EVENT_NAME_PATTERN,
        END_CHILD_DISPLAY_EVENT_DECLARATION_PATTERN,
        END_CHILD_DISPLAY_EVENT_BODY_PATTERN,
        END_CHILD_DISPLAY_EVENT_DOC_BLOCK_PATTERN
        );
        CHILD_EVENT_HANDLER_DESCRIPTORS[2]=
        new EventHandlerDescriptor(
        ((commandFieldClass == null) ? (commandFieldClass = classForName("com.meltatra.jato.view.CommandField")) : commandFieldClass),
        REQUEST_EVENT_MENU_PATTERN,
        REQUEST_EVENT_NAME_PATTERN,
        REQUEST_EVENT_DECLARATION_PATTERN,
        REQUEST_EVENT_BODY_PATTERN,
        REQUEST_EVENT_DOC_BLOCK_PATTERN
        );
    }
    
    /** Loads a class by name, turning a missing class into a NoClassDefFoundError. */
    static Class classForName(String name) {
        // Looks the class up by name and wraps ClassNotFoundException in an unchecked
        // NoClassDefFoundError that keeps the original as its cause, so the static initializer and
        // the getters need no throws clause.
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
}
