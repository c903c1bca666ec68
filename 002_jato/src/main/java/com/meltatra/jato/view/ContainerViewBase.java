package com.meltatra.jato.view;

import com.meltatra.jato.CompleteRequestException;
import com.meltatra.jato.RequestParticipant;
import com.meltatra.jato.model.DefaultModel;
import com.meltatra.jato.model.Model;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.ValidationException;
import com.meltatra.jato.util.MethodRegistry;
import com.meltatra.jato.util.MethodSpec;
import com.meltatra.jato.util.TypeConverter;
import com.meltatra.jato.util.WrapperRuntimeException;
import com.meltatra.jato.view.event.ChildContentDisplayEvent;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * This container view keeps child registrations, which are ordered names with their types, apart
 * from child instances, which are created lazily and cached. It routes begin/end child display
 * events to subclass methods named after the child.
 */
public class ContainerViewBase extends ViewBase implements ContainerView
{
  
    /**
     * Begin handlers are named with this prefix, the capitalized child name and the suffix. For
     * example, child "price" uses "beginPriceDisplay".
     */
    public static final String BEGIN_DISPLAY_EVENT_METHOD_PREFIX = "begin";
    /** 
     * The suffix added to child names to form names used to identify callback
     * methods that can be invoked just before a child view is rendered by
     * this container view.
     * 
     */
    public static final String BEGIN_DISPLAY_EVENT_METHOD_SUFFIX = 
        "Display"; 

    /** 
     * The prefix added to child names to form names used to identify callback
     * methods that can be invoked just after a child view is rendered by
     * this container view.
     * 
     */
    public static final String END_DISPLAY_EVENT_METHOD_PREFIX = "end";

    /** 
     * The suffix added to child names to form names used to identify callback
     * methods that can be invoked just after a child view is rendered by
     * this container view.
     * 
     */
    public static final String END_DISPLAY_EVENT_METHOD_SUFFIX =  
        "Display";
   
    /**
     * The internal event method registry.
     * 
     */
    protected static final MethodRegistry eventMethodRegistry;

    /**
     * Defines whether or not qualified child lookups should be supported. When
     * set to true, the <code>getChild()</code> method will support special
     * characters for embedding qualified child lookups.
     *
     */
    protected static final boolean OPTION_ENABLE_QUALIFIELD_CHILD_NAME_LOOKUPS =
        true;

    /**
     * Defines whether legacy display event method signatures are used.
     * 
     */
    protected static final boolean OPTION_USE_LEGACY_DISPLAY_EVENT_SIGNATURES = 
        false;

    // Default model
    private Model defaultModel;

    // Managed view model
    private List childNames;
    /**
     * Every registered name has an entry here. The map also supplies the types used by
     * getChildNames(Class) and mapRequestParameters.
     */
    private Map childTypes;
    /**
     * This map holds only children that have been created. Removing an entry forces the child to
     * be recreated on next access, while its registration stays.
     */
    private Map children;

    // Cached information
    private String[] qualifiedCommandChildNames;

    // Holds mapping between an event's target child name and the method to
    // invoke on the subclass view when delegating begin/end display event
    // callbacks. Is initialized in the first begin/end display event back
    // invocation.
    private Map displayMethodMap;
    
    /**
     * This cache maps a Class to the names of children assignable to it, in registration order. It
     * is cleared on every register or unregister.
     */
    private Map childNamesByTypeCache;
    
    // Cached ordered child names.
    private String[] childNameCache;
    
    /**
     * These Class references are resolved on first use through loadClass. Each use site checks for
     * null and assigns the field when it is still empty.
     */
    static Class commandFieldClass;
    static Class viewBaseClass;
    static Class containerViewClass;
    static Class displayFieldClass;
    static Class booleanDisplayFieldClass;
    static Class childDisplayEventClass;
    static Class stringClass;
    
    static Class childContentDisplayEventClass;

    static {
        // Define default begin/end display method handlers and register them
        MethodSpec defaultBeginDisplayHandler = new MethodSpec(BEGIN_DISPLAY_EVENT_METHOD_PREFIX + "*" + BEGIN_DISPLAY_EVENT_METHOD_SUFFIX, boolean.class,
            new Class[] { 
                (childDisplayEventClass != null) ? childDisplayEventClass : (childDisplayEventClass = loadClass("com.meltatra.jato.view.event.ChildDisplayEvent")) 
            });

        // End handlers return the possibly altered child content as a String, while begin handlers
        // return a boolean that decides whether the child displays. The "*" stands where the
        // capitalized child name goes in the keys built by beginChildDisplay and endChildDisplay.
        MethodSpec defaultEndDisplayHandler = new MethodSpec(END_DISPLAY_EVENT_METHOD_PREFIX + "*" + END_DISPLAY_EVENT_METHOD_SUFFIX, (stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")), 
            new Class[] { 
                (childContentDisplayEventClass != null) ? 
                    childContentDisplayEventClass : 
                    (childContentDisplayEventClass = 
                        loadClass("com.meltatra.jato.view.event.ChildContentDisplayEvent")) 
            });

        // Generic method handling for begin/end display events
        MethodSpec legacyBeginDisplayHandler = new MethodSpec("beginChildDisplay", boolean.class,
            new Class[] { 
                (childDisplayEventClass != null) ? 
                    childDisplayEventClass : 
                    (childDisplayEventClass = 
                        loadClass("com.meltatra.jato.view.event.ChildDisplayEvent")) 
            });

        // The legacy single-method signatures are supplied as the registry's second MethodSpec
        // array.
        MethodSpec legacyEndDisplayHandler = new MethodSpec("endChildDisplay", (stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")), 
            new Class[] { 
                (childContentDisplayEventClass != null) ? 
                    childContentDisplayEventClass : 
                    (childContentDisplayEventClass = 
                        loadClass("com.meltatra.jato.view.event.ChildContentDisplayEvent")) 
            });

        // This single registry will hold information about both the preferred and
        // legacy event signatures.
        eventMethodRegistry = new MethodRegistry(
            new MethodSpec[] { 
                defaultBeginDisplayHandler, defaultEndDisplayHandler 
            },
            new MethodSpec[] { 
                legacyBeginDisplayHandler, legacyEndDisplayHandler 
            });
    }

    // CONSTRUCTORS ////////////////////////////////////////////////////////////

    /**
     * Standard constructor.
     * 
     */
    protected ContainerViewBase()
    {
        // Register display event handler methods declared in this class or in superclasses.
        ContainerViewBase.registerDisplayEventHandlers(getClass());

        // Setup view model collections
        childNames = new java.util.ArrayList();
        // Both constructors register handlers for the runtime subclass first. The display method
        // map is left null and is fetched from the registry on the first display event.
        childTypes = new java.util.HashMap();
        children = new java.util.HashMap();
        displayMethodMap = null;

        // This cache starts empty and is refilled per type on demand.
        childNamesByTypeCache = new HashMap();
    }

    /**
     * Standard constructor.
     * 
     * @param parent the parent view of this view object.
     *
     * @param name the name of this view object.
     * 
     */
    public ContainerViewBase(View parent, String name)
    {
        // Handler registration runs after the superclass constructor, using the runtime class of
        // the new instance.
        super(parent, name);

        // Register display event handler methods declared in this class or in superclasses.
        ContainerViewBase.registerDisplayEventHandlers(getClass());

        // Setup view model collections
        childNames = new java.util.ArrayList();
        childTypes = new java.util.HashMap();
        children = new java.util.HashMap();
        displayMethodMap = null;

        childNamesByTypeCache = new HashMap();
    }

    // IMPLEMENTATION - CHILD MANAGEMENT ///////////////////////////////////////

    /**
     * Returns the default model of this view object, creating a
     * <code>DefaultModel</code> on first use.
     * 
     *
     * @see DefaultModel
     */
    public Model getDefaultModel()
    {
        if(defaultModel == null)
        {
            setDefaultModel(new DefaultModel());
        }

        return defaultModel;
    }

    /**
     * Sets the default model to be associated with this view.
     * 
     *
     * @param defaultModel the model to associated with this view
     */
    protected void setDefaultModel(Model defaultModel)
    {
        this.defaultModel = defaultModel;
    }

    /**
     * Registers specified child name and type. Registration needs to take place
     * when the child is created, though children can be lazily populated
     * in the <code>ensureChild</code> method.
     *
     *
     * @param name Name of the child.
     * @param type View type class for this child, e.g. <code>TextField.class</code>
     */
    public void registerChild(String name, Class type)
    {
        // We record both the order of the child names as well as the mapping
        // to the names child type.
        childNames.add(name);
        // Registering a name twice appends it twice to the ordered list, while the type map keeps
        // only the last type.
        childTypes.put(name, type);

        // Regeneration next time getChildNames is called
        childNameCache = null;

        // Clear cache of child names indexed by type.
        childNamesByTypeCache.clear();

        // If we are adding a command field, the qualified command name cache is stale
        if(((commandFieldClass != null) ? commandFieldClass : (commandFieldClass = 
                loadClass("com.meltatra.jato.view.CommandField"))).isAssignableFrom(type))
        {
            // Next call to getQualifiedCommandChildNames() will determine this
            qualifiedCommandChildNames = null;
        }
    }

    /**
     * Unregisters specified child name from this view. Also removes the child
     * if it is already created.
     *
     *
     * @param name Name of child to unregister.
     */
    public void unregisterChild(String name)
    {
        // Unregister the child...
        
        // Clear cache of child names indexed by type.
        childNamesByTypeCache.clear();
        
        // Remove from ordered list
        childNames.remove(name);

        // Regeneration next time getChildNames is called
        childNameCache = null;

        // Remove from child type map
        Class type = (Class)childTypes.remove(name);

        // Adjust qualified command child name cache if appropriate
        if(((commandFieldClass != null) ? commandFieldClass : (commandFieldClass = 
                loadClass("com.meltatra.jato.view.CommandField"))).isAssignableFrom(type))
        {
            // Trigger the adjustment of the command child name cache.
            qualifiedCommandChildNames = null;
        }

        // ...then simply removes the child
        removeChild(name);
    }

    /**
     * Returns a child view of this container view identified by the specified
     * child name. The implementation of this object will provide the logic
     * for populating the child collection.
     *
     * @param name child name.
     * @return an instance of the specified child.
     * @exception IllegalArgumentException if the named child is not known to
     * this continer view.       
     */
    protected View ensureChild(String name)
    {
        // Attempt to obtain the named child
        View child = (View)children.get(name);
        
        // Create the child if there wasn't a result
        if (child == null) {
            // createChild is tried first. createChildReserved is consulted only when createChild
            // returns null.
            child = createChild(name);
            if (child == null) {
                child = createChildReserved(name);
            }

            // If there is still no child, raise an invalid argument exception
            if (child == null) {
                // A name that neither factory handles is rejected here.
                throw new IllegalArgumentException("Invalid child name \"" 
                                                   + name 
                                                   + "\" (createChild() method returned null)");
            }
            // Only set the parent when it is not set
            if (child.getParent() == null) {
                // A child that already has a parent keeps it, and only parentless children are
                // attached to this view.
                child.setParent(this);
            }
            // Request participants receive the page's request context before they are cached. This
            // requires a parent view bean at creation time.
            if (child instanceof RequestParticipant) {
                ((RequestParticipant) child).setRequestContext(
                    getParentViewBean().getRequestContext());
            }
            // Later calls return this same instance until removeChild or removeAllChildren is
            // called.
            children.put(name, child);
        }

        return child;
    }

    /**
     * Resets all children in this container view. Default implementation
     * does nothing.
     *
     */
    public void resetChildren()
    {
    }
    
    /**
     * Creates a child view of this container view identified by the specified
     * child name.
     *
     * @param name child name.
     * @return an instance of the specified child or <code>null</code> if this
     * container view does not define such a view.
     */
    protected View createChild(String name)
    {
        // Returning null means this view does not define the named child.
        return null; 
    }

    /**
     * Override to provide your own child management mechanism. This is an
     * optional facility that will be invoked by <code>ensureChild()</code>
     * when <code>createChild()</code> returns <code>null</code>.
     *
     *
     * @param name The name of the child to be created.
     * @return The child view object, or <code>null</code> if the child was not
     * handled by this method.
     */
    protected View createChildReserved(String name)
    {
        // Returning null here makes ensureChild throw IllegalArgumentException.
        return null;
    }

    /**
     * Removes a child view of this container view identified by the specified
     * child name. This implementation will force the child to be recreated
     * when the next access to that child is performed.
     *
     * @param name child name that identifies the child view.
     *
     * 
     */
    public void removeChild(String name)
    {
        // Force into generating new child
        children.remove(name);
    }
    
    /**
     * Removes all children from this container view.
     */
    public void removeAllChildren()
    {
        // Registrations remain, so getChildNames is unchanged, and every child is recreated on
        // next access.
        children.clear();
    }

    /**
     * Returns ordered list of child names for this container view.
     *
     * @return a list of child names.
     */
    public String[] getChildNames()
    {
        if(childNameCache == null)
        {
            // The same array is returned on every call until the next register or unregister, so
            // callers must not modify it.
            childNameCache =
                (String[])childNames.toArray(new String[childNames.size()]);
        }

        return childNameCache;
    }

    /**
     * Returns a filtered list of child names for this container view,
     * sorted in order of registration. Only child views with
     * registered types that are assignment compatible with the 
     * given argument class are part of the returned list.
     *
     * @param type the name of the base class or interface to match
     * with the registered type of children.
     * @return a list of child names.
     *
     * 
     */
    public String[] getChildNames(Class type)
    {
        // First, see if the child name cache has already been initialized
        String[] childNames = (String[])childNamesByTypeCache.get(type);
   
        // If so, simply return it 
        if(childNames != null)
        {
            // Cached arrays are shared between callers and must not be modified.
            return childNames;
        }
   
        // Loop over all child names, evaluating the child type
        List retList = new java.util.LinkedList();
        String childName = null;
        // This loop iterates the field childNames, which the local array of the same name hides.
        for(Iterator t = this.childNames.iterator(); t.hasNext();)
        {
            childName = (String)t.next();
            
            // Matched child names are added to the return list
            if(type.isAssignableFrom(getChildType(childName)))
            {
                retList.add(childName);
            }
        }
        
        // ...then simply convert the list into a String[]
        childNames = (String[])retList.toArray(new String[retList.size()]);
        
        // Store results in the type-indexed cache
        childNamesByTypeCache.put(type, childNames);
        
        return childNames;
    }

    /**
     * Returns the registered class type of the given child view of this
     * container view.
     *
     * @param name child name that identifies the child view.
     * @return The class of the child view.
     *
     * 
     */
    public Class getChildType(String name)
    {
        // This returns null for a name that has not been registered.
        return (Class)childTypes.get(name);
    }

    /**
     * Returns the number of children in this container.
     *
     * @return number of child views in this container view.
     */
    public int getNumChildren()
    {
        // The count covers registered names, whether or not the children have been created.
        return getChildNames().length;
    }

    /**
     * Returns a view given a name; intermediate views in the hierarchy are
     * instantiated if necessary. By default, fully-qualified names and named 
     * tile indices are supported.
     *
     * @param name the name of the view object.
     * @return view instance.
     *
     * 
     */
    public View getChild(String name)
    {
        View child;        
        
        // Check for fully-qualified names if enabled 
        if(OPTION_ENABLE_QUALIFIELD_CHILD_NAME_LOOKUPS && (name.indexOf("/") != -1))
        {
            // Grab either this view or the page (parent view bean) if the
            // first character is the view designator character
            if(name.charAt(0) == '/')
            {
                // A name that starts with "/" is resolved from the page (the parent view bean).
                // Any other name containing "/" is resolved relative to this view.
                child = (View)getParentViewBean();
            }
            else
            {
                child = (View)this;
            }
            
            // The tile index parsed from a "name[i]" segment is not applied to that segment. It is
            // carried forward and used to look up the next segment, and -1 means no index is
            // pending. For example, "rows[2]/price" first resolves "rows" as a plain child and
            // records 2. It then calls ((TiledView) rows).getChild("price", 2) and resets the
            // index.
            int tileIndex = -1;
            for (StringTokenizer tok = new StringTokenizer(name, "/", false);
                 tok.hasMoreTokens();) {
                String viewName = tok.nextToken();

                if (viewName.length() == 0) {
                    // "/" at the end
                    continue;
                }

                // ".." steps to the parent of the view reached so far, so "../sibling" resolves a
                // child of this view's parent.
                if (viewName.equals("..")) {
                    // Go up the hierarchy
                    child = child.getParent();
                } else {
                    // Check for tile index in this name
                    if (viewName.lastIndexOf("]") != -1) {
                        // Tile index is expected in the form "child[tileIndex]".
                        // Grab the child name and subsequent tile index.
                        int lbrace = viewName.lastIndexOf("[");
                        int rbrace = viewName.lastIndexOf("]");

                        // Detect incorrectly formed indexed child names (i.e. those
                        // containing brace characters but not in the correct order)
                        if ((lbrace == -1) || (rbrace == -1)) {
                            // This is reached when the segment contains "]" but no "[". Only the
                            // last bracket pair of a segment is used.
                            throw new RuntimeException("Malformed indexed child name; tile index not found in \""
                                                       + viewName
                                                       + "\"");
                        }

                        // oldVal is the index left by the previous segment, and it selects this
                        // segment's child. The index parsed here then applies to the following
                        // segment. For example, in "outer[1]/inner[3]/field", "inner" is fetched
                        // from outer at tile 1, and "field" is fetched from inner at tile 3.
                        int oldVal = tileIndex;
                        String viewNameIndexed = viewName.substring(0, lbrace);
                        // viewName now holds the text between the brackets. Text that is not an
                        // integer makes the Integer constructor below throw NumberFormatException.
                        viewName = viewName.substring(lbrace + 1, rbrace);

                        // Parse the tile index, though don't change the value yet
                        tileIndex = new Integer(viewName).intValue();

                        // Access the described child and then set the new tile index
                        if (oldVal != -1) {
                            try {
                                // A pending index requires the current view to be a TiledView; any
                                // other view fails this cast with ClassCastException.
                                child = ((TiledView) child).getChild(viewNameIndexed,
                                                                     oldVal);
                            }
                            catch (ModelControlException ex) {
                                // getChild(String) declares no checked exceptions, so a
                                // ModelControlException from the tiled lookup is wrapped in an
                                // unchecked exception.
                                throw new 
                                    WrapperRuntimeException(ex);
                            }
                        } else {
                            // Simply perform the child name lookup in the
                            // current container view
                            child = ((ContainerView) child).getChild(viewNameIndexed);
                        }
                    } else {
                        // Fetch the child described by this child name
                        if (tileIndex != -1) {
                            try {
                                child = ((TiledView) child).getChild(viewName, tileIndex);
                            }
                            catch (ModelControlException ex) {
                                throw new WrapperRuntimeException(ex);
                            }
                        } else {
                            child = ((ContainerView) child).getChild(viewName);
                        }

                        // Explicitly clear the tile index (has been preserved to this
                        // point)
                        tileIndex = -1;
                    }
                }
            }
        } 
        // Just check for the tile index
        else 
        {
            // This is a regular child name, but see if it has a named tile index
            if(name.lastIndexOf("]") != -1)
            {
                // Tile index is expected in the form "child[tileIndex]".
                // Grab the child name and subsequent tile index.
                int lbrace = name.lastIndexOf("[");
                int rbrace = name.lastIndexOf("]");
    
                // Detect incorrectly formed indexed child names (i.e. those
                // containing brace characters but not in the correct order)
                if((lbrace == -1) || (rbrace == -1)) {
                    throw new RuntimeException("Malformed indexed child name; tile index not found in \"" + name + "\"");
                }
                // Without a "/", "rows[4]" is split into the child name "rows" and the index 4.
                // This view itself is then treated as the TiledView that owns the tiles.
                String viewName = name.substring(lbrace + 1, rbrace);
                name = name.substring(0, lbrace);
                
                int tileIndex = new Integer(viewName).intValue();
    
                try {
                    // The unqualified indexed form requires this container to be a TiledView;
                    // otherwise the cast throws ClassCastException.
                    child = ((TiledView) this).getChild(name, tileIndex);
                }
                catch(ModelControlException ex) {
                    throw new WrapperRuntimeException(ex);
                }
            } 
            else 
            {
                // A plain name goes through ensureChild, which creates and caches the child on
                // first access.
                child = ensureChild(name);
            }
        }

        return child;
    }
    
    
    /**
     * Checks to see if a child with this name already exists.
     *
     * @param childName child name.
     * @return <code>true</code> if a child with this name already exists.
     *
     * 
     */
    protected boolean childExists(String childName)
    {
        // This is true only for children already created, not for names that are merely
        // registered.
        Object object = children.get(childName);
        if(object != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Lists all the child names of type {@link CommandField} for a
     * container view.
     *
     * @return the child names for type <code>com.meltatra.jato.view.CommandField
     * </code>.
     *
     * 
     */
    public String[] getCommandChildNames()
    {
        return getChildNames(((commandFieldClass != null) ? commandFieldClass : (commandFieldClass = 
                loadClass("com.meltatra.jato.view.CommandField"))));
    }
    
    /**
     * Lists the qualified names of all the children of type
     * {@link CommandField} for a container view.
     *
     * @return the qualified child names for type
     * <code>com.meltatra.jato.view.CommandField</code>.
     *
     * 
     */
    public String[] getQualifiedCommandChildNames()
    {
        // If cache has been flushed, we need to reconstruct the list
        if(qualifiedCommandChildNames == null)
        {
            // The cache is rebuilt only after a CommandField child is registered or unregistered.
            String[] names = getCommandChildNames();
            
            qualifiedCommandChildNames = new String[names.length];
            
            String qualName = getSimpleQualifiedName(this);
            
            for(int t = 0; t < names.length; t++)
            {
                // Each entry is this view's simple qualified name, the separator and the command
                // child name.
                qualifiedCommandChildNames[t] = qualName +
                    ViewBase.getQualifiedViewNameSeparator() + names[t];
            }
        }
        
        return qualifiedCommandChildNames;
    }
    
    /**
     * Removes all index information (i.e. &quot;[2]&quot;) from the given
     * qualified name. 
     *
     * @param qname the qualified name
     * @return the qualified name without the index portion
     */
    protected String removeQualifiedNameIndices(String qname)
    {
        // Everything from each "[" up to and including the next "]" is dropped. For example,
        // "x[2]y[10]z" becomes "xyz", and an unclosed bracket drops the rest, so "a[1" becomes
        // "a".
        StringBuffer strbuf = new StringBuffer(qname.length());
                
        
        // Iterate over the characters in the qualified name, skipping
        // those found after an unmatched left bracket is found.
        boolean inBrackets = false;
        for(int t = 0; t < qname.length(); t++)
        {
            char c = qname.charAt(t);
            
            // If we're in brackets, need to look for close bracket marker
            if(inBrackets)
            {
                if(c == ']')
                {
                    inBrackets = false;
                }
                continue;
            }
            
            // If not in brackets, look for open bracket marker...
            if(c == '[')
            {
                inBrackets = true;
                continue;
            }
                
            // ...then simply accumulate this character in the buffer
            strbuf.append(c);            
        }
        
        return strbuf.toString();         
    }
    
    
    /////////////////////////////////////////////////////////////////////////////
    // Begin/EndDisplay Event Management Methods
    /////////////////////////////////////////////////////////////////////////////
    
    /**
     * Legacy signature that is no longer supported. The method is final so
     * that view developers do not inadvertently use this signature.
     *
     * @throws ModelControlException to indicate model or flow control
     * condition.
     */
    protected final void beginDisplay() throws ModelControlException
    {
        // Throw an unsupported operation exception, since this version
        // of the method signature is not supported.
        throw new UnsupportedOperationException(
            "This version of the method is no longer supported");
    }

    /*
     * Legacy signature that is no longer supported. The method is final so
     * that view developers do not inadvertently use this (incorrect!) signature.
     *
     *
     * @throws ModelControlException to indicate model or flow control
     * condition.
     */
    protected final boolean beginChildDisplay(String name) throws ModelControlException
    {
        // Throw an unsupported operation exception, since this version
        // of the method signature is not supported.
        throw new UnsupportedOperationException(
            "This version of the method is no longer supported");
    }

    /**
     * Legacy signature that is no longer supported. The method is final so
     * that view developers do not inadvertently use this (incorrect!) signature.
     *
     *
     * @throws ModelControlException to indicate model or flow control
     * condition.
     */
    protected final String endChildDisplay(String name, String content)
        throws ModelControlException
    {
        // Throw an unsupported operation exception, since this version
        // of the method signature is not supported.
        throw new UnsupportedOperationException(
            "This version of the method is no longer supported");
    }

    /*
     * Legacy signature that is no longer supported. The method is final so
     * that view developers do not inadvertently use this (incorrect!) signature.
     */
    protected final void endDisplay() 
    {
        // Throw an unsupported operation exception, since this version
        // of the method signature is not supported.
        throw new UnsupportedOperationException(
            "This version of the method is no longer supported");
    }

    /**
     * Current implementation.
     *
     *
     * @param event An object containing additional information about this
     * view.
     *
     * @throws ModelControlException to indicate model or flow control
     * condition.
     */
    public void beginDisplay(DisplayEvent event) throws ModelControlException
    {
        // Default implementation delegates to beginComponentDisplay().
        beginComponentDisplay(event);
    }

    /**
     * Optional. Self-referential variant, invoked just before this view object
     * begins display. Default implementation does nothing.
     *
     *
     * @param event An <code>DisplayEvent</code> Object
     * view.
     *
     * @throws ModelControlException to indicate model or flow control
     * condition.
     */
    public void beginComponentDisplay(DisplayEvent event)
        throws
        ModelControlException
    {
        // Default implementation which is intended to be overriden by
        // subclasses.
    }

    /*
     * Current implementation.
     *
     * @param event An object containing additional information about this
     * event.
     *
     * @return A flag indicating whether or not the associated view has generated
     * content.
     * @throws ModelControlException to indicate model or flow control
     * condition.
     */
    public boolean beginChildDisplay(ChildDisplayEvent event)
        throws ModelControlException 
    {
        // Calculate the display method name
        String childName = event.getChildName();

        char[] purpose = childName.toCharArray();

        // The lookup key is the prefix, the child name with its first letter upper-cased, and the
        // suffix. For example, child "price" maps to "beginPriceDisplay". Child names must be
        // non-empty, because an empty name fails on this line with ArrayIndexOutOfBoundsException.
        purpose[0] = Character.toUpperCase(purpose[0]);

        // Determine if the display method map has already been determined
        // (saves us time on subsequent calls).
        if(displayMethodMap == null)
        {
            // Acquire (from registry) and cache the display event method map
            displayMethodMap =
                eventMethodRegistry.getMethodMap(this.getClass());
        }

        // See if a display method exists that matches the current
        // child name.
        Method beginDisplayMethod = (Method) displayMethodMap.get(
             BEGIN_DISPLAY_EVENT_METHOD_PREFIX + new String(purpose) 
             + BEGIN_DISPLAY_EVENT_METHOD_SUFFIX);

        // Method not found? In this case, the default behavior applies.
        if(beginDisplayMethod == null) {
            // Return appropriate result - if the requested view is a
            // ViewBase, we have an implied implementation of this method;
            // otherwise, we return true always
            Class childType = getChildType(childName);

            // Can't dereference method if the child type registration is
            // not available
            if((childType != null) 
               && (((viewBaseClass != null) ? viewBaseClass : (viewBaseClass = 
                    loadClass("com.meltatra.jato.view.ViewBase"))).isAssignableFrom(childType))) 
            {
                // With no handler method, a ViewBase child displays only when it is visible.
                // getChild creates the child if it does not yet exist.
                return ((ViewBase) this.getChild(childName)).isVisible();
            } else {
                // Children that are unregistered, or whose type is not a ViewBase, always display
                // when no handler exists.
                return true;
            }
        }

        // Delegate handling to the child display method
        try {
            // Signalled by invoking the display method on this view
            Object result = beginDisplayMethod.invoke(this, 
                new Object[] { event });

            // Return the result to the caller
            return ((Boolean) result).booleanValue();
        }
        
        // Create a wrapper RuntimeException in the case where a 
        // IllegalAccessException occurred
        catch(IllegalAccessException ex) {
            throw new WrapperRuntimeException("Error accessing method " +
                beginDisplayMethod, ex);
        }

        // Unwrap the exception; it might include ModelControlExceptions (or
        // subclasses)
        catch(InvocationTargetException ex) {
            // The handler's own exception is unwrapped, so the caller sees it as if the handler
            // had been called directly.
            if(ex.getTargetException() instanceof ModelControlException) {
                throw (ModelControlException) ex.getTargetException();
            }

            // Also rethrow the CompleteRequestException unchanged
            else if (ex.getTargetException() instanceof CompleteRequestException) {
                throw (CompleteRequestException) ex.getTargetException();
            } else if (ex.getTargetException() instanceof RuntimeException) {
                throw (RuntimeException) ex.getTargetException();
            }

            // Signal to the caller that the display method raised an
            // unexpected exception.
            else {
                // Only checked exceptions other than ModelControlException reach this branch. They
                // are wrapped, because this method declares only ModelControlException.
                throw new WrapperRuntimeException("Unexpected exception generated " +
                    "during invocation of event display method \"" +
                    beginDisplayMethod +"\"", ex);
            }
        }
    }

    /**
     * Current implementation.
     *
     *
     * @param event An object containing additional information about this event.
     * @return The content to be displayed, if any.
     * @throws ModelControlException to indicate model or flow control
     * condition.
     */
    public String endChildDisplay(ChildContentDisplayEvent event)
        throws
        ModelControlException
    {
        // Calculate the display method name
        String childName = event.getChildName();

        char[] purpose = childName.toCharArray();

        // The key mirrors beginChildDisplay. For example, child "price" maps to "endPriceDisplay".
        // An empty child name fails here in the same way.
        purpose[0] = Character.toUpperCase(purpose[0]);

        // Determine if the display method map has already been determined
        // (saves us time on subsequent calls).
        if(displayMethodMap == null)
        {
            // Acquire (from registry) and cache the display event method map
            displayMethodMap =
                eventMethodRegistry.getMethodMap(this.getClass());
        }

        // See if a display method exists that matches the current
        // child name.
        Method beginDisplayMethod = (Method) displayMethodMap.get(
             END_DISPLAY_EVENT_METHOD_PREFIX + new String(purpose)
                + END_DISPLAY_EVENT_METHOD_SUFFIX);

        // Method not found? In this case, we simply return the content
        // without any change.
        if(beginDisplayMethod == null)
            return event.getContent();

        // Delegate handling to the child display method
        try {
            // Signalled by invoking the display method on this view
            Object result = beginDisplayMethod.invoke(this, 
                new Object[] { event });

            // Return the result to the caller
            return (String) result;
        }
        
        // Create a wrapper RuntimeException in the case where a 
        // IllegalAccessException occurred
        catch(IllegalAccessException ex) {
            // Without a handler, the child's rendered content is returned unchanged. With a
            // handler, the handler's String replaces that content.
            throw new WrapperRuntimeException("Error accessing method " +
                beginDisplayMethod, ex);
        }

        // Unwrap the exception; it might include ModelControlExceptions (or
        // subclasses)
        catch(InvocationTargetException ex) {
            if(ex.getTargetException() instanceof ModelControlException) {
                throw (ModelControlException) ex.getTargetException();
            }

            // Also rethrow the CompleteRequestException unchanged
            else if (ex.getTargetException() instanceof CompleteRequestException) {
                throw (CompleteRequestException) ex.getTargetException();
            } else if (ex.getTargetException() instanceof RuntimeException) {
                throw (RuntimeException) ex.getTargetException();
            }

            // Signal to the caller that the display method raised an
            // unexpected exception.
            else {
                // Only checked exceptions other than ModelControlException reach this branch, and
                // they are wrapped as in beginChildDisplay.
                throw new WrapperRuntimeException("Unexpected exception generated " +
                    "during invocation of event display method \"" +
                    beginDisplayMethod +"\"", ex);
            }
        }
    }

    /*
     * Current implementation.
     *
     * @param event An object containing additional information about this
     * event.
     */
    public void endDisplay(DisplayEvent event)
    {
        // Default implementation delegates to endComponentDisplay().
        endComponentDisplay(event);
    }

    /**
     * Current implementation. Self-referential variant, invoked after this
     * view object ends display. Default implementation does nothing.
     *
     * @param event An object containing additional information about this event.
     */
    public void endComponentDisplay(DisplayEvent event)
    {
        // Default implementation which is intended to be overriden by
        // subclasses.
    }
    
    // IMPLEMENTATION - UTILITY ////////////////////////////////////////////////

    /**
     * <P>
     * Default implementation to use the servlet request parameters to set
     * the view display fields.
     * </P><P>
     * This method operates with the following general rules:
     * </P>
     * <UL>
     * <LI>Child container views map the request parameters recursively.</LI>
     * <LI>If the request does not contain a parameter whose name matches the
     * one of the display field names then no value is set for the display
     * field.</LI>
     * <LI>The values are applied to the display field by
     * <code>mapRequestParameter()</code>.</LI>
     * <LI>If a runtime exception is raised while applying the values, the
     * <code>onValidationException()</code> handler is invoked.</LI>
     * </UL>
     *
     *
     * 
     * 
     * @param request the request whose HTTP parameters will be used in
     * setting the display fields.
     *
     * @exception ModelControlException to indicate model or flow control
     * condition.
     *
     */
    public void mapRequestParameters(HttpServletRequest request) throws ModelControlException
    {
        // Check for overriden old-style boolean behavior. The flag is
        // retrieved in advance of the loop.
        final boolean OldBooleanFieldsMapped = BasicBooleanDisplayField.OPTION_OLD_BOOLEAN_FIELD_MAPPING;
        
        String[] children = getChildNames();
        for(int i = 0; i < children.length; i++)
        {
            Class childType = getChildType(children[i]);
            // Child containers are mapped recursively with the same request. Each child container
            // builds parameter names from its own qualified name.
            if(((containerViewClass != null) ? containerViewClass : (containerViewClass = 
                    loadClass("com.meltatra.jato.view.ContainerView"))).isAssignableFrom(childType))
            {
                // Recursive mapping
                ((ContainerView)getChild(children[i])).mapRequestParameters(request);
            }
            else
            {
                // Only manage display fields
                if(((displayFieldClass != null) ? displayFieldClass : (displayFieldClass = 
                        loadClass("com.meltatra.jato.view.DisplayField"))).isAssignableFrom(childType))
                {
                    // Determine if this child needs to be mapped using the old-style
                    // or new-style (synthetic "jato_boolean" name) approach.
                    boolean childIsBoolean = ((booleanDisplayFieldClass != null) ? booleanDisplayFieldClass : (booleanDisplayFieldClass = 
                            loadClass("com.meltatra.jato.view.BooleanDisplayField"))).isAssignableFrom(childType);
                    // In the old mode, boolean fields are first set to their false value. A field
                    // whose parameter is absent from the request then ends up false rather than
                    // keeping its previous value.
                    if(childIsBoolean && OldBooleanFieldsMapped)
                    {
                        // Boolean fields are reset to false before reading the
                        // parameters, assuming that the field is unchecked
                        BooleanDisplayField booleanChild = (BooleanDisplayField) getChild(children[i]);
                        booleanChild.setValue(booleanChild.getFalseValue());
                    }

                    // Acquire value of incoming request variable matching the current
                    // child AND nested view indices.
                    String qualifiedName = getQualifiedName() +
                        ViewBase.getQualifiedViewNameSeparator() + children[i];

                    // The parameter name is this view's qualified name, the separator and the
                    // child name. Nested and tiled views therefore each read their own parameters.
                    String[] data = request.getParameterValues(qualifiedName);

                    // In new-style boolean field behavior, we need to do a bit more
                    // work to find parameter values from unchecked fields.
                    if(childIsBoolean && !OldBooleanFieldsMapped)
                    {
                        // In the new mode, a boolean field with no value of its own falls back to
                        // the parameter named after the field plus the separator and
                        // "jato_boolean".
                        if(data == null || data.length == 0)
                        {
                            data = request.getParameterValues(qualifiedName +
                                ViewBase.getQualifiedViewNameSeparator() + "jato_boolean");
                        }
                    }

                    // An absent or empty parameter leaves the field untouched, and the child is
                    // not fetched or created for it.
                    if((data != null) && (data.length > 0))
                    {
                        DisplayField child = (DisplayField) getChild(children[i]);
                        try {
                            mapRequestParameter(child, data);
                        }

                        // Catch runtime exceptions and hand them to the
                        // ValidationException handler.
                        catch (RuntimeException ex) {
                            // The default handler always throws, so mapping stops at the first
                            // field that rejects its value. Fields later in registration order are
                            // then left unmapped.
                            onValidationException(child, data, ex);
                        }
                    }
                }
            }
        }
    }


    /**
     * <P>
     * Do the actual work of setting the view display field from the given
     * array. The method behaves according to the following rules:
     * </P>
     * <UL>
     * <LI>If the underlying DisplayField is a MultiValueDisplayField that
     * allows multiple values, then the whole array is passed to it.</LI>
     * <LI>Otherwise, a single element is set as the value of the display
     * field, and several elements are set as its values.</LI>
     * </UL>
     *
     * @param child The display field child of this view to which the new
     * value(s) will be applied.
     *
     * @param values Represents the new value(s) to be applied to the child.
     */
    protected void mapRequestParameter(DisplayField child, Object[] values)
    {
        // Fields that allow multiple values always receive the whole array, even when it holds a
        // single element.
        if((child instanceof MultiValueDisplayField) &&
           ((MultiValueDisplayField) child).getAllowMultipleValues())
        {
            child.setValues(values);
        }
        else
        {
            // Other fields get a single value through setValue and several values through
            // setValues.
            if(values.length == 1)
                child.setValue(values[0]);
            else
                child.setValues(values);
        }
    }

    /**
     * Invoked when a runtime exception has been raised during the
     * assignment of a servlet parameter value to an underlying display field.
     * By default, a ValidationException is rethrown as is, and any other
     * exception is re-boxed in a new ValidationException.
     * <P>
     * 
     *
     * @param child The display field child of this view to which the new
     * value(s) will be applied.
     *
     * @param values Represents the new value(s) to be applied to the child.
     *
     * @param ex The original exception raised during the attempt to apply
     * the value(s) to the given child.
     */
    protected void onValidationException(DisplayField child, Object[] values,
         RuntimeException ex)
    {
        // Rethrow a caught ValidationException unchanged
        if(ex instanceof ValidationException)
            throw ex;

        // Otherwise, rebox into a ValidationException; this makes it more
        // consistent for programmers to test for a validation exception.
        else
        {
            // Wrapping gives callers a single exception type to test for, and the original
            // exception remains the cause.
            throw new ValidationException(
                "Invalid value encountered during request parameter mapping: "+
                    ex, ex);
        }
    }

    // IMPLEMENTATION - UTILITIES //////////////////////////////////////////////

    /**
     * Utility method for return a named child view as an instance of the
     * <code>DisplayField</code> interface.
     *
     * @param name the name of the child.
     *
     * @exception IllegalArgumentException if named display field is not found
     * in this container view or if the named child does not implement
     * <code>DisplayField</code>.
     *
     */
    public DisplayField getDisplayField(String name)
    {
        // Query for the child; this throws an exception if the child is
        // not found.
        View child = getChild(name);

        // Handle the case where the child is null but no exception was raised
        if(child == null)
            throw new IllegalArgumentException("Invalid display field name \"" +
                name +"\"");

        // Ensure that the child is indeed a display field
        else if(!(child instanceof DisplayField))
            throw new IllegalArgumentException("Child \"" + name +
                "\" does not implement " +
                ((displayFieldClass != null ) ? displayFieldClass : (displayFieldClass = 
                        loadClass("com.meltatra.jato.view.DisplayField"))).getName());

        // All is well...
        else
            return (DisplayField) child;
    }

    /**
     * Utility method for getting the general-purpose display value from a
     * named child display field.
     *
     * @param name the name of the child.
     *
     */
    public Object getDisplayFieldValue(String name)
    {
        return getDisplayField(name).getValue();
    }

    /**
     * Utility method for setting the general-purpose display value of a
     * named child display field.
     *
     * @param name the name of the child.
     *
     * @param value the new value for the display field.
     *
     */
    public void setDisplayFieldValue(String name, Object value)
    {
        getDisplayField(name).setValue(value);
    }

    /**
     * Utility method for getting a String-valued display value from a
     * named child display field.
     *
     * @param name the name of the child.
     *
     */
    public String getDisplayFieldStringValue(String name)
    {
        return TypeConverter.asString(this.getDisplayFieldValue(name));
    }

    /**
     * Utility method for getting an int-valued display value from a
     * named child display field.
     *
     * @param name the name of the child.
     *
     */
    public int getDisplayFieldIntValue(String name)
    {
        return TypeConverter.asInt(this.getDisplayFieldValue(name));
    }

    /**
     * Utility method for setting an int-valued display value of a named
     * child display field.
     *
     * @param name the name of the child.
     *
     * @param value the new value for the display field.
     *
     */
    public void setDisplayFieldValue(String name, int value)
    {
        setDisplayFieldValue(name, new Integer(value));
    }

    /*
     * Utility method for getting a double-valued display value from a
     * named child display field.
     *
     * @param name the name of the child.
     *
     */
    public double getDisplayFieldDoubleValue(String name)
    {
        return TypeConverter.asDouble(this.getDisplayFieldValue(name));
    }

    /**
     * Utility method for setting a double-valued display value of a named
     * child display field.
     *
     * @param name the name of the child.
     *
     * @param value the new value for the display field.
     *
     */
    public void setDisplayFieldValue(String name, double value)
    {
        setDisplayFieldValue(name, new Double(value));
    }

    /**
     * Utility method for getting a boolean-valued display value from a
     * named child display field.
     *
     * @param name the name of the child.
     *
     */
    public boolean getDisplayFieldBooleanValue(String name)
    {
        // Safety check: make sure that the display field is indeed a
        // boolean field.
        DisplayField field = this.getDisplayField(name);

        // A BooleanDisplayField is asked for its own boolean value, which is interpreted against
        // the field's own true and false values. Other fields go through generic type conversion.
        if(field instanceof BooleanDisplayField)
            return ((BooleanDisplayField) field).booleanValue();
        else
            return TypeConverter.asBoolean(this.getDisplayFieldValue(name));
    }

    /**
     * Utility method for setting a boolean-valued display value of a named
     * child display field.
     *
     * @param name the name of the child.
     *
     * @param value the new value for the display field.
     *
     */
    public void setDisplayFieldValue(String name, boolean value)
    {
        // Go see if the field is indeed a boolean field. If so, then simply
        // set the display field to its true or false value.
        DisplayField field = this.getDisplayField(name);

        if(field instanceof BooleanDisplayField)
        {
            field.setValue(value ? ((BooleanDisplayField) field).getTrueValue()
                : ((BooleanDisplayField) field).getFalseValue());
        }

        // Otherwise, simply set the boolean field using the wrapper for the
        // primitive boolean value.
        else
        {
            setDisplayFieldValue(name, new Boolean(value));
        }
    }

    /**
     * Passes the specified message to the <code>MessageWriter</code> for the
     * current <code>ViewBean</code>.
     *
     * @param message message to pass to <code>RequestContext.MessageWriter</code>
     */
    public void appMessage(String message)
    {
        // This requires a parent view bean with a current request context.
        getParentViewBean().getRequestContext().getMessageWriter().println(message);
    }

    // IMPLEMENTATION - EVENT METHOD REGISTRATION //////////////////////////////

    /**
     * Ensures that the display event handler methods of the specified class
     * are registered.
     *
     * @param base class whose display event methods should be registered;
     * use <code>this.getClass()</code> if unsure.
     */
    protected static void registerDisplayEventHandlers(Class base)
    {
        // The registry is static and shared by all container views, and this call runs from every
        // constructor.
        eventMethodRegistry.registerMethods(base);
    }

    // Loads the named class, reporting a missing class as NoClassDefFoundError
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch(ClassNotFoundException e) {
            // A missing class surfaces as an unchecked Error with the ClassNotFoundException as
            // its cause. The static initializer and callers therefore need no checked exception
            // handling.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
