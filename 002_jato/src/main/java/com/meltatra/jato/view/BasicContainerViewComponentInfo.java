/*
 * Supplies design-time metadata for a basic container view: a component descriptor, its
 * configuration property descriptors, one JSP tag descriptor, the page template's encoding and
 * stream, and event handler descriptors for the container and for its children. The component,
 * property and tag descriptors are built on the first call and cached in instance fields, so later
 * calls return the same objects. The two event handler arrays are static: the static initializer
 * builds them once and every instance shares them. Class references are resolved on first use
 * through loadClass and cached in static fields, and display text comes from getResourceString
 * with a fallback string.
 */
package com.meltatra.jato.view;

import com.meltatra.jato.component.CommandConfigPropertyDescriptor;
import com.meltatra.jato.component.ComponentDescriptor;
import com.meltatra.jato.component.ConfigPropertyDescriptor;
import com.meltatra.jato.component.EventHandlerDescriptor;
import com.meltatra.jato.component.ExtensibleComponentInfo;
import com.meltatra.jato.component.IndexedConfigPropertyDescriptor;
import com.meltatra.jato.component.SimpleComponentInfo;

import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>Title: BasicContainerViewComponentInfo.java</p>
 * <p>Description: Basic implementation of ViewComponentInfo with additional
 * methods specific to container views</p>
 */
public class BasicContainerViewComponentInfo extends SimpleComponentInfo
  implements ContainerViewComponentInfo, ExtensibleComponentInfo {
  
  // Constants
  public static final String PROP_AUTO_RETRIEVING_MODELS ="autoRetrievingModels";
  /**
   * These property-name constants name the descriptors that getConfigPropertyDescriptors builds,
   * so renaming one changes the property key that consumers of the descriptors see.
   */
  public static final String PROP_AUTO_UPDATING_MODELS   ="autoUpdatingModels";
  public static final String PROP_AUTO_DELETING_MODELS   ="autoDeletingModels";
  public static final String PROP_AUTO_INSERTING_MODELS  ="autoInsertingModels";
  public static final String PROP_AUTO_EXECUTING_MODELS  ="autoExecutingModels";
  public static final String PROP_VALIDATION_EXCEPTION_HANDLER = "validationExceptionHandler";
  public static final String PROP_VISIBLE                = "visible";
  
  // BEGIN_DISPLAY_EVENT configuration defaults
  private static final String BEGIN_DISPLAY_EVENT_MENU_PATTERN
    ="beginComponentDisplay";
  /**
   * For the container-level display events, the menu pattern and the name pattern are the same
   * string, and the body and doc block are empty.
   */
  private static final String BEGIN_DISPLAY_EVENT_NAME_PATTERN
    ="beginComponentDisplay";
  private static final String BEGIN_DISPLAY_EVENT_DECLARATION_PATTERN
    ="public void beginComponentDisplay(DisplayEvent event) throws ModelControlException";
  private static final String BEGIN_DISPLAY_EVENT_BODY_PATTERN="";
  private static final String BEGIN_DISPLAY_EVENT_DOC_BLOCK_PATTERN="";
  
  // END_DISPLAY_EVENT configuration defaults
  private static final String END_DISPLAY_EVENT_MENU_PATTERN
    ="endComponentDisplay";
  private static final String END_DISPLAY_EVENT_NAME_PATTERN
    ="endComponentDisplay";
  private static final String END_DISPLAY_EVENT_DECLARATION_PATTERN
    ="public void endComponentDisplay(DisplayEvent event)";
  private static final String END_DISPLAY_EVENT_BODY_PATTERN
    ="";
  private static final String END_DISPLAY_EVENT_DOC_BLOCK_PATTERN="";
  
  // BEGIN_CHILD_DISPLAY_EVENT configuration defaults
  private static final String BEGIN_CHILD_DISPLAY_EVENT_MENU_PATTERN
    ="beginDisplay";
  /**
   * Unlike the container-level patterns, the child name, declaration and body patterns contain the
   * token __NAME__, and one descriptor built from them is shared by all children.
   */
  private static final String BEGIN_CHILD_DISPLAY_EVENT_NAME_PATTERN
    ="begin__NAME__Display";
  private static final String BEGIN_CHILD_DISPLAY_EVENT_DECLARATION_PATTERN
    ="public boolean begin__NAME__Display(ChildDisplayEvent event) throws Exception";
  /**
   * The generated begin-child handler returns true by default.
   */
  private static final String BEGIN_CHILD_DISPLAY_EVENT_BODY_PATTERN
    ="return true;";
  private static final String BEGIN_CHILD_DISPLAY_EVENT_DOC_BLOCK_PATTERN="";
  
  // END_CHILD_DISPLAY_EVENT configuration defaults
  private static final String END_CHILD_DISPLAY_EVENT_MENU_PATTERN
    ="endDisplay";
  private static final String END_CHILD_DISPLAY_EVENT_NAME_PATTERN
    ="end__NAME__Display";
  private static final String END_CHILD_DISPLAY_EVENT_DECLARATION_PATTERN
    ="public String end__NAME__Display(ChildContentDisplayEvent event) throws Exception";
  /**
   * The default end-child body returns the event's content unchanged; the newline keeps the two
   * statements on separate lines of the generated body.
   */
  private static final String END_CHILD_DISPLAY_EVENT_BODY_PATTERN
    ="String result=event.getContent();\n"
    +"return result;";
  private static final String END_CHILD_DISPLAY_EVENT_DOC_BLOCK_PATTERN="";
  
  // HANDLE_REQUEST_EVENT configuration defaults
  private static final String REQUEST_EVENT_MENU_PATTERN
    ="handleRequest";
  private static final String REQUEST_EVENT_NAME_PATTERN
    ="handle__NAME__Request";
  private static final String REQUEST_EVENT_DECLARATION_PATTERN
    ="public void handle__NAME__Request(RequestInvocationEvent event) throws Exception";
  /**
   * The default request handler body forwards the request back to the parent view bean through the
   * current request context.
   */
  private static final String REQUEST_EVENT_BODY_PATTERN
    ="getParentViewBean().forwardTo(getRequestContext());";
  private static final String REQUEST_EVENT_DOC_BLOCK_PATTERN="";
  
  //Links to classes
  static Class basicContainerViewComponentInfoClass;
  /**
   * Cached Class objects start as null and are filled by the first expression that needs them
   * (x==null?(x=loadClass(...)):x), so each class name is resolved with Class.forName at most once
   * per successful load.
   */
  static Class modelReferenceClass;
  static Class commandDescriptorClass;  
  static Class viewClass;
  static Class commandFieldClass;
  
  /**
   * Array of event handler descriptors contains each of the event handlers for
   * events raised by this component
   */
  private static EventHandlerDescriptor[] EVENT_HANDLER_DESCRIPTORS=new EventHandlerDescriptor[9];
  private static EventHandlerDescriptor[] CHILD_EVENT_HANDLER_DESCRIPTORS;
  static {
    // The index i fills slots 0 through 8, which matches the nine slots allocated above exactly;
    // adding a handler without growing the array throws ArrayIndexOutOfBoundsException during
    // class initialization, and that surfaces as ExceptionInInitializerError.
    int i=0;
    // Each five-argument descriptor takes menu text, method name, declaration, body and doc block,
    // in the same order as the *_PATTERN constants passed further down.
    EVENT_HANDLER_DESCRIPTORS[i++]
      =new EventHandlerDescriptor(
      "afterHandleRequestCommandExecution",
      "afterHandleRequestCommandExecution",
      "public void afterHandleRequestCommandExecution(CommandExecutionEvent event)",
      "", // Empty body
      ""); // No doc block
    EVENT_HANDLER_DESCRIPTORS[i++]
      =new EventHandlerDescriptor(
      "afterAllWebActionModelsExecute",
      "afterAllWebActionModelsExecute",
      "public void afterAllWebActionModelsExecute(WebActionEvent event)",
      "", // Empty body
      ""); // No doc block
    EVENT_HANDLER_DESCRIPTORS[i++]
      =new EventHandlerDescriptor(
      "afterWebActionModelExecutes",
      "afterWebActionModelExecutes",
      "public void afterWebActionModelExecutes(WebActionExecutionEvent event)",
      "", // Empty body
      ""); // No doc block
    EVENT_HANDLER_DESCRIPTORS[i++]
      =new EventHandlerDescriptor(
      "beforeHandleRequestCommandExecution",
      "beforeHandleRequestCommandExecution",
      "public void beforeHandleRequestCommandExecution(CommandExecutionEvent event)",
      "", // Empty body
      ""); // No doc block
    // This is the only handler in this array whose declaration returns boolean, so its body must
    // return a value; it defaults to true.
    EVENT_HANDLER_DESCRIPTORS[i++]
      =new EventHandlerDescriptor(
      "beforeWebActionModelExecutes",
      "beforeWebActionModelExecutes",
      "public boolean beforeWebActionModelExecutes(WebActionExecutionEvent event)",
      "\treturn true;",
      ""); // No doc block
    EVENT_HANDLER_DESCRIPTORS[i++]
      =new EventHandlerDescriptor(
      BEGIN_DISPLAY_EVENT_MENU_PATTERN, 
      BEGIN_DISPLAY_EVENT_NAME_PATTERN, 
      BEGIN_DISPLAY_EVENT_DECLARATION_PATTERN, 
      BEGIN_DISPLAY_EVENT_BODY_PATTERN, 
      BEGIN_DISPLAY_EVENT_DOC_BLOCK_PATTERN);
    EVENT_HANDLER_DESCRIPTORS[i++]
      =new EventHandlerDescriptor(
      END_DISPLAY_EVENT_MENU_PATTERN, 
      END_DISPLAY_EVENT_NAME_PATTERN, 
      END_DISPLAY_EVENT_DECLARATION_PATTERN, 
      END_DISPLAY_EVENT_BODY_PATTERN,
      END_DISPLAY_EVENT_DOC_BLOCK_PATTERN);
    // Both error handlers rethrow the event's exception by default, so an unmodified generated
    // handler still propagates the failure.
    EVENT_HANDLER_DESCRIPTORS[i++]
      =new EventHandlerDescriptor(
      "onHandleRequestCommandExecutionError",
      "onHandleRequestCommandExecutionError",
      "public void onHandleRequestCommandExecutionError(CommandExecutionErrorEvent event) throws Exception",
      "\tthrow event.getException();",
      ""); // No doc block
    EVENT_HANDLER_DESCRIPTORS[i++]
      =new EventHandlerDescriptor(
      "onWebActionExecutionError",
      "onWebActionExecutionError",
      "public void onWebActionExecutionError(WebActionExecutionErrorEvent event) throws ModelControlException",
      "\tthrow event.getException();",
      ""); // No doc block
      
      // Fill out the child component handlers
      CHILD_EVENT_HANDLER_DESCRIPTORS = new EventHandlerDescriptor[3];
      // The same counter is reset to reuse it for the three-slot child array; the three
      // assignments below fill it exactly.
      i=0;
      // The child descriptors take an extra leading Class argument, and both display descriptors
      // pass the View class. If that lookup fails, loadClass's NoClassDefFoundError escapes the
      // static initializer and the class cannot be initialized.
      CHILD_EVENT_HANDLER_DESCRIPTORS[i++]
        =new EventHandlerDescriptor(
        viewClass==null?(viewClass=loadClass("com.meltatra.jato.view.View")):viewClass,
        BEGIN_CHILD_DISPLAY_EVENT_MENU_PATTERN, 
        BEGIN_CHILD_DISPLAY_EVENT_NAME_PATTERN, 
        BEGIN_CHILD_DISPLAY_EVENT_DECLARATION_PATTERN, 
        BEGIN_CHILD_DISPLAY_EVENT_BODY_PATTERN,
        BEGIN_CHILD_DISPLAY_EVENT_DOC_BLOCK_PATTERN);
      CHILD_EVENT_HANDLER_DESCRIPTORS[i++]
        =new EventHandlerDescriptor(
        viewClass==null?(viewClass=loadClass("com.meltatra.jato.view.View")):viewClass,
        END_CHILD_DISPLAY_EVENT_MENU_PATTERN, 
        END_CHILD_DISPLAY_EVENT_NAME_PATTERN, 
        END_CHILD_DISPLAY_EVENT_DECLARATION_PATTERN, 
        END_CHILD_DISPLAY_EVENT_BODY_PATTERN,
        END_CHILD_DISPLAY_EVENT_DOC_BLOCK_PATTERN);
      // The request descriptor passes the CommandField class where the two display descriptors
      // pass View.
      CHILD_EVENT_HANDLER_DESCRIPTORS[i++]
        =new EventHandlerDescriptor(
        commandFieldClass==null?(commandFieldClass=loadClass("com.meltatra.jato.view.CommandField")):commandFieldClass,
        REQUEST_EVENT_MENU_PATTERN, 
        REQUEST_EVENT_NAME_PATTERN, 
        REQUEST_EVENT_DECLARATION_PATTERN, 
        REQUEST_EVENT_BODY_PATTERN,
        REQUEST_EVENT_DOC_BLOCK_PATTERN);
  }
  
  // Attributes
  private ComponentDescriptor componentDescriptor;
  /**
   * Both arrays are null until their getter first runs; after that the getter returns the cached
   * array itself, not a copy.
   */
  private ConfigPropertyDescriptor[] configPropertyDescriptors;
  private JspTagDescriptor[] tagDescriptors;
  
  
  /**
   * Returns a descriptor for the container view
   */
  public ComponentDescriptor getComponentDescriptor() {
    // Is there a cached descriptor
    if(componentDescriptor!=null)return componentDescriptor;
    
    // Go ahead and create the component main descriptor
    componentDescriptor = new ComponentDescriptor(
      "com.meltatra.jato.view.BasicContainerView");
    // Set the properties
    componentDescriptor.setName(getResourceString(
      basicContainerViewComponentInfoClass==null?(basicContainerViewComponentInfoClass=loadClass("com.meltatra.jato.view.BasicContainerViewComponentInfo")):basicContainerViewComponentInfoClass,
      "BasicContainerViewComponentInfo_Name",
      "BasicContainerView"));
    // The descriptor is cached before its name, display name and description are set. Each text
    // comes from a resource key, with the literal after the key given as the default.
    componentDescriptor.setDisplayName(getResourceString(
      basicContainerViewComponentInfoClass==null?(basicContainerViewComponentInfoClass=loadClass("com.meltatra.jato.view.BasicContainerViewComponentInfo")):basicContainerViewComponentInfoClass,
      "BasicContainerViewComponentInfo_DisplayName",
      "Basic Container View"));
    componentDescriptor.setShortDescription(getResourceString(
      basicContainerViewComponentInfoClass==null?(basicContainerViewComponentInfoClass=loadClass("com.meltatra.jato.view.BasicContainerViewComponentInfo")):basicContainerViewComponentInfoClass,
      "BasicContainerViewComponentInfo_Description",
      "A basic container view"));
    
    // Return the component view descriptor
    return componentDescriptor;
  }
  
  
  /**
   * Returns an array of descriptors for the properties for this class If there
   * are no properties a 0 length array is returned, null is never returned
   */
  public ConfigPropertyDescriptor[] getConfigPropertyDescriptors() {
    // Is there a cached descriptor array
    if(configPropertyDescriptors!=null)return configPropertyDescriptors;
    
    // Create the descriptor list make a list to start with
    configPropertyDescriptors = super.getConfigPropertyDescriptors();
    // The array is copied into a LinkedList because Arrays.asList returns a fixed-size view whose
    // add would throw UnsupportedOperationException. The final array therefore lists the
    // superclass's descriptors first, then the ones added below, in add order.
    List properties = new LinkedList(
      Arrays.asList(configPropertyDescriptors));
    // The two variables are reused for every descriptor below, so each block must finish
    // configuring its object and add it before the variable is reassigned.
    ConfigPropertyDescriptor propertyDescriptor=null; // Make this generic
    EventHandlerDescriptor eventDescriptor=null; // Make this generic
    
    // AUTO_EXECUTING_MODELS
    propertyDescriptor=new IndexedConfigPropertyDescriptor(
      PROP_AUTO_EXECUTING_MODELS,
      modelReferenceClass==null?(modelReferenceClass=loadClass("com.meltatra.jato.model.ModelReference")):modelReferenceClass);
    // The five auto-model properties are indexed properties whose element type is ModelReference.
    // They are added in the order executing, deleting, inserting, retrieving, updating, which
    // differs from the order the constants are declared in.
    propertyDescriptor.setDisplayName(getResourceString(
      basicContainerViewComponentInfoClass==null?(basicContainerViewComponentInfoClass=loadClass("com.meltatra.jato.view.BasicContainerViewComponentInfo")):basicContainerViewComponentInfoClass,
      "PROP_Auto_ExecutingModels",
      "Auto Executing Models"));
    // Every property in this method uses the same flags: shown, not expert-only and not mandatory.
    propertyDescriptor.setHidden(false);
    propertyDescriptor.setExpert(false);
    propertyDescriptor.setMandatory(false);
    properties.add(propertyDescriptor);
    
    // AUTO_DELETING_MODELS
    propertyDescriptor=new IndexedConfigPropertyDescriptor(
      PROP_AUTO_DELETING_MODELS,
      modelReferenceClass==null?(modelReferenceClass=loadClass("com.meltatra.jato.model.ModelReference")):modelReferenceClass);
    propertyDescriptor.setDisplayName(getResourceString(
      basicContainerViewComponentInfoClass==null?(basicContainerViewComponentInfoClass=loadClass("com.meltatra.jato.view.BasicContainerViewComponentInfo")):basicContainerViewComponentInfoClass,
      "PROP_Auto_DeletingModels",
      "Auto Deleting Models"));
    propertyDescriptor.setHidden(false);
    propertyDescriptor.setExpert(false);
    propertyDescriptor.setMandatory(false);
    properties.add(propertyDescriptor);
    
    // AUTO_INSERTING_MODELS
    propertyDescriptor=new IndexedConfigPropertyDescriptor(
      PROP_AUTO_INSERTING_MODELS,
      modelReferenceClass==null?(modelReferenceClass=loadClass("com.meltatra.jato.model.ModelReference")):modelReferenceClass);
    propertyDescriptor.setDisplayName(getResourceString(
      basicContainerViewComponentInfoClass==null?(basicContainerViewComponentInfoClass=loadClass("com.meltatra.jato.view.BasicContainerViewComponentInfo")):basicContainerViewComponentInfoClass,
      "PROP_Auto_InsertingModels",
      "Auto Inserting Models"));
    propertyDescriptor.setHidden(false);
    propertyDescriptor.setExpert(false);
    propertyDescriptor.setMandatory(false);
    properties.add(propertyDescriptor);
    
    // AUTO_RETRIEVING_MODELS
    propertyDescriptor=new IndexedConfigPropertyDescriptor(
      PROP_AUTO_RETRIEVING_MODELS,
      modelReferenceClass==null?(modelReferenceClass=loadClass("com.meltatra.jato.model.ModelReference")):modelReferenceClass);
    propertyDescriptor.setDisplayName(getResourceString(
      basicContainerViewComponentInfoClass==null?(basicContainerViewComponentInfoClass=loadClass("com.meltatra.jato.view.BasicContainerViewComponentInfo")):basicContainerViewComponentInfoClass,
      "PROP_Auto_RetrievingModels",
      "Auto Retrieving Models"));
    propertyDescriptor.setHidden(false);
    propertyDescriptor.setExpert(false);
    propertyDescriptor.setMandatory(false);
    properties.add(propertyDescriptor);
    
    // AUTO_UPDATING_MODELS
    propertyDescriptor=new IndexedConfigPropertyDescriptor(
      PROP_AUTO_UPDATING_MODELS,
      modelReferenceClass==null?(modelReferenceClass=loadClass("com.meltatra.jato.model.ModelReference")):modelReferenceClass);
    propertyDescriptor.setDisplayName(getResourceString(
      basicContainerViewComponentInfoClass==null?(basicContainerViewComponentInfoClass=loadClass("com.meltatra.jato.view.BasicContainerViewComponentInfo")):basicContainerViewComponentInfoClass,
      "PROP_Auto_UpdatingModels",
      "Auto Updating Models"));
    propertyDescriptor.setHidden(false);
    propertyDescriptor.setExpert(false);
    propertyDescriptor.setMandatory(false);
    properties.add(propertyDescriptor);
    
    // VALIDATION_EXCEPTION_HANDLER
    propertyDescriptor=new CommandConfigPropertyDescriptor(
      PROP_VALIDATION_EXCEPTION_HANDLER,
      commandDescriptorClass==null?(commandDescriptorClass=loadClass("com.meltatra.jato.command.CommandDescriptor")):commandDescriptorClass,
      null);
    // The validation handler property is a CommandConfigPropertyDescriptor typed to
    // CommandDescriptor; its display name and description come from resources, and the description
    // defaults to empty text.
    propertyDescriptor.setDisplayName(getResourceString(
      basicContainerViewComponentInfoClass==null?(basicContainerViewComponentInfoClass=loadClass("com.meltatra.jato.view.BasicContainerViewComponentInfo")):basicContainerViewComponentInfoClass,
      "PROP_ValidationExceptionHandler_DisplayName",
      "Validation Exception Handler"));
    propertyDescriptor.setShortDescription(getResourceString(
      basicContainerViewComponentInfoClass==null?(basicContainerViewComponentInfoClass=loadClass("com.meltatra.jato.view.BasicContainerViewComponentInfo")):basicContainerViewComponentInfoClass,
      "PROP_ValidationExceptionHandler_Description",
      ""));
    propertyDescriptor.setHidden(false);
    propertyDescriptor.setExpert(false);
    propertyDescriptor.setMandatory(false);
    
    // create a modifiable definition of the event handler
    // with a placeholder for the method name
    eventDescriptor=new EventHandlerDescriptor(
      getResourceString(
        basicContainerViewComponentInfoClass==null?(basicContainerViewComponentInfoClass=loadClass("com.meltatra.jato.view.BasicContainerViewComponentInfo")):basicContainerViewComponentInfoClass,
        "ValidationExceptionHandler_DisplayName", ""),
      "handleValidationException");
    // The event handler attached to this property uses __NAME__ in both its declaration and name
    // patterns, the same token the child handler patterns use.
    eventDescriptor.setMethodDeclarationPattern(
      "public void handle__NAME__ValidationException(CommandEvent event) throws CommandException");
    eventDescriptor.setMethodNamePattern("handle__NAME__ValidationException");
    // The generated body casts the event to ExceptionCommandEvent and rethrows its exception as
    // ValidationException, matching the behaviour named by the default unset label below.
    eventDescriptor.setMethodBodyPattern(
      "// Rethrow the validation exception\n"
      +"\tthrow (ValidationException)((ExceptionCommandEvent)event).getException();");
    ((CommandConfigPropertyDescriptor)propertyDescriptor).setEventHandlerDescriptor(eventDescriptor);
    
    // Two extra named values are stored on the descriptor: the label text for the unset state,
    // from a resource with a default, and a Boolean.TRUE flag under alwaysShowUnsetValueLabel.
    propertyDescriptor.setValue("unsetValueLabel",
      getResourceString(
      basicContainerViewComponentInfoClass==null?(basicContainerViewComponentInfoClass=loadClass("com.meltatra.jato.view.BasicContainerViewComponentInfo")):basicContainerViewComponentInfoClass, 
      "ValidationExceptionHandler_UnsetValueLabel", 
      "Default (throw ValidationException)"));
    propertyDescriptor.setValue("alwaysShowUnsetValueLabel", Boolean.TRUE);
    // Add it
    properties.add(propertyDescriptor);
    
    // VISIBLE
    propertyDescriptor= new ConfigPropertyDescriptor(PROP_VISIBLE, boolean.class);
    // Visible is a plain, non-indexed property of primitive boolean type whose default value is
    // Boolean.TRUE.
    propertyDescriptor.setDisplayName(getResourceString(
      basicContainerViewComponentInfoClass==null?(basicContainerViewComponentInfoClass=loadClass("com.meltatra.jato.view.BasicContainerViewComponentInfo")):basicContainerViewComponentInfoClass,
      "PROP_Visible",
      "Visible"));
    propertyDescriptor.setHidden(false);
    propertyDescriptor.setExpert(false);
    propertyDescriptor.setMandatory(false);
    propertyDescriptor.setDefaultValue(Boolean.TRUE);
    properties.add(propertyDescriptor);
        
    // Create the array and return
    configPropertyDescriptors = (ConfigPropertyDescriptor[])properties.toArray(new ConfigPropertyDescriptor[properties.size()]);
    return configPropertyDescriptors;
  }
  
    
  /**
   * Return the descriptors for any jsp tags available for this component
   */
  public JspTagDescriptor[] getJspTagDescriptors() {
    // If I have cached tags return them
    if(tagDescriptors!=null)return tagDescriptors;
    
    // Create array of tag descriptors
    tagDescriptors = new JspTagDescriptor[1];
    
    // Create tag attribute descriptor for the name attribute
    JspTagAttributeDescriptor[] attributeDescriptor = new JspTagAttributeDescriptor[1];
    // The tag's single attribute maps the tag attribute name to the component's name property and
    // has no default value. The body tag is containerView from /WEB-INF/jato.tld, with no body
    // content and the body not exposed.
    attributeDescriptor[0] = new JspTagAttributeDescriptor(
      "name", // Tag attribute name
      "name", // ID in component
      null);   // Default 
    
    // Create it and add it to my array
    
    JspBodyTagDescriptor descriptor = new JspBodyTagDescriptor("*",
      "containerView",
      "/WEB-INF/jato.tld",
      attributeDescriptor,
      new JspTagContentDescriptor(null/* No body */, false/* Don't expose the body*/));
    tagDescriptors[0] = descriptor;
    return tagDescriptors;
  }
  
  /**
   * Returns the encoding of the page template
   */
  public String getPrimaryTemplateEncoding() {
    // The lookup passes the runtime class from this.getClass() rather than the cached class
    // constant, with ascii as the default encoding.
    return getResourceString(this.getClass(),
      "PROP_BasicContainerViewComponentInfo_SOURCE_TEMPLATE_ENCODING",
      "ascii");
  }
  
  /**
   * Get the source template for this component
   */
  public InputStream getPrimaryTemplateAsStream() {
    // The resource path comes from a resource string that defaults to empty and is opened through
    // this class's own class loader; getResourceAsStream returns null when the loader finds no
    // such resource.
    return (basicContainerViewComponentInfoClass==null?(basicContainerViewComponentInfoClass=loadClass("com.meltatra.jato.view.BasicContainerViewComponentInfo")):basicContainerViewComponentInfoClass).getClassLoader().getResourceAsStream(getResourceString(this.getClass(), "RES_BasicContainerViewComponentInfo_SOURCE_TEMPLATE", ""));
  }
  
  /**
   * Returns an array of descriptors for the event handlers for this component
   */
  public EventHandlerDescriptor[] getEventHandlerDescriptors() {
    // The shared static array is returned directly, so any change a caller makes to its elements
    // is seen by every instance and every later caller.
    return EVENT_HANDLER_DESCRIPTORS;
  }
  
  
  /**
   * Returns an array of descriptors for the event handlers for child components
   * added to this component
   */
  public EventHandlerDescriptor[] getChildEventHandlerDescriptors() {
    // This is the same shared static array built in the static initializer: two View-bound display
    // handlers followed by the CommandField request handler.
    return CHILD_EVENT_HANDLER_DESCRIPTORS;
  }
  
  /**
   * Resolves a class by name with Class.forName and is used by every cached Class field in this
   * class.
   */
  static Class loadClass(String className) {
    try {
      Class theClass = Class.forName(className);
      return theClass;
    } catch (ClassNotFoundException e) {
      // ClassNotFoundException is checked, so it is wrapped in the unchecked NoClassDefFoundError,
      // with the original kept as its cause. This lets the class-loading expressions run inside
      // the static initializer and inside methods that declare no exceptions.
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
  }
  
}
