package com.meltatra.jato.view;

import com.meltatra.jato.RequestCompletionListener;
import com.meltatra.jato.RequestContext;
import com.meltatra.jato.command.Command;
import com.meltatra.jato.command.CommandDescriptor;
import com.meltatra.jato.command.CommandFactory;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.ModelReference;
import com.meltatra.jato.model.SimpleModelReference;
import com.meltatra.jato.model.TreeModel;
import com.meltatra.jato.view.event.ViewCommandEvent;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * The base implementation for a tree view that can handle request invocations.
 *
 */
public class RequestHandlingTreeViewBase
    extends RequestHandlingViewBase
    implements TreeView, RequestCompletionListener {

    /**
     * The name of the name-value pair parameter identifying the
     * tree node ID that a request was initiated against
     */
    public static final String HANDLE_COMMAND_NVP_NAME =
        "jato_treeHandle";

    /**
     * The name of the name-value pair parameter identifying the new
     * state of the tree node identified by HANDLE_COMMAND_NVP_NAME
     */
    public static final String HANDLE_STATE_NVP_NAME =
        "jato_expandNode";

    /**
     * The default session attribute name used by the Tree View implementation
     * for storing/retrieving state information.
     */
    public static final String DEFAULT_TREE_STATE_DATA_SESSION_ATTRIBUTE_NAME =
        "jato.treeStateData";

    private ModelReference primaryModelReference;
    private CommandDescriptor treeHandleCommandDescriptor;
    private TreeViewStateData stateData;
    private String stateDataLookupName = DEFAULT_TREE_STATE_DATA_SESSION_ATTRIBUTE_NAME;

    /**
     * Creates a RequestHandlingTreeViewBase object.
     */
    public RequestHandlingTreeViewBase() {
    }

    /**
     * Creates a RequestHandlingTreeViewBase object.
     *
     * @param parent this view's parent
     * @param name this view's name
     */
    public RequestHandlingTreeViewBase(View parent, String name) {
        super(parent, name);
    }

    /**
     * Creates a RequestHandlingTreeViewBase object.
     *
     * @param parent this view's parent
     * @param name this view's name
     * @param stateDataLookupName the name of the session attribute in which
     *        state information is stored/retrieved
     */
    protected RequestHandlingTreeViewBase(View parent,
        String name,
        String stateDataLookupName) {

        super(parent, name);

        this.stateDataLookupName = stateDataLookupName;
    }

    /**
     * Override the superclass implementation to restore the tree state
     * data from the session.
     * This method is called automatically by the system.
     *
     * @param requestContext New request context
     */
    public void setRequestContext(RequestContext requestContext) {
        super.setRequestContext(requestContext);

        // restore state from the session, or start with empty state
        TreeViewStateData sdata =
            (TreeViewStateData)requestContext.getRequest()
                .getSession().getAttribute(getStateDataLookupName());

        if (sdata == null) {
            sdata = new SimpleTreeViewStateData(new HashMap());
        }

        setStateData(sdata);
    }

    /**
     * Stores the tree state data in the session on request completion.
     * This method is called automatically by the system.
     */
    public void requestComplete() {
        if (getStateData() != null) {
            getRequestContext().getRequest().getSession().
                setAttribute(getStateDataLookupName(), getStateData());
        }
    }

    /**
     * Return this view's primary model. A convenience wrapper for getPrimaryModelReference().getModel().
     *
     * @return the TreeModel used by this view
     * @see #getPrimaryModelReference
     */
    public TreeModel getPrimaryModel() {
        return (getPrimaryModelReference() != null) ?
            (TreeModel)(getPrimaryModelReference().getModel()) : null;
    }

    /**
     * Set this view's primary model.  This utility method constructs a
     * SimpleModelReference object and calls setPrimaryModelReference().
     *
     * @param model The model to associate with this view.
     */
    public void setPrimaryModel(TreeModel model) {
        setPrimaryModelReference(new SimpleModelReference(model));
    }

    /**
     * Get the reference to the primary model used by this View.
     *
     * @return the primary model reference, or null if none was defined
     */
    public ModelReference getPrimaryModelReference() {
        return this.primaryModelReference;
    }

    /**
     * Set the reference to the primary model used by this View.
     *
     * @param reference The ModelReference object
     * @throws IllegalArgumentException if the reference does not refer to
     *         a model of type TreeModel
     */
    public void setPrimaryModelReference(ModelReference reference) {
        if ( reference != null &&
         !treeModelClass().isAssignableFrom(reference.getModelClass()) ) {
            throw new IllegalArgumentException("Model reference must " +
                                               "refer to a model of " +
                                               "type " +
                                               treeModelClass().getName());
        }
        this.primaryModelReference = reference;
    }

    /**
     * Get the Class of the primary model for this view.
     * The model must implement TreeModel.  This simply returns the Class of
     * the model reference, regardless of whether or not it is instantiated.
     *
     * @return the class of the primary model, or null if no primary model exists
     */
    public Class getPrimaryModelClass() {
        return (getPrimaryModelReference() != null) ? getPrimaryModelReference().getModelClass() : null;
    }

    /**
     * Set the Class of the primary model for this view.
     * The model must implement TreeModel.  Uses false for the
     * other arguments.
     *
     * @param clazz The Class object representing the model. Should be a subclass of TreeModel.
     */
    public void setPrimaryModelClass(Class clazz) {
        setPrimaryModelClass(clazz, false, false);
    }

    /**
     * Set the Class of the primary model for this view.
     * The model must implement TreeModel.
     *
     * @param clazz The Class object representing the model. Should be a subclass of TreeModel.
     * @param handleLimitedMode Should limited mode be handled?
     * @param handleInstantiationExceptions Should instantiation exceptions be handled?
     */
    public void setPrimaryModelClass(Class clazz,
        boolean handleLimitedMode,
        boolean handleInstantiationExceptions) {

        if ( !treeModelClass().isAssignableFrom(clazz) ) {
            throw new IllegalArgumentException("The primary model class must be of type " +
                                               treeModelClass().getName());
        }

        setPrimaryModelReference(new SimpleModelReference(clazz, null,
                                                          handleLimitedMode, handleInstantiationExceptions));
    }

    /**
     * Returns the name of the attribute in the http session that the tree
     * view implementation will attempt to retrieve & store tree view state
     * information to/from. Defaults to
     * DEFAULT_TREE_STATE_DATA_SESSION_ATTRIBUTE_NAME.
     */
    public String getStateDataLookupName() {
        return stateDataLookupName;
    }

    /**
     * Set the name of the http session attribute from which the
     * tree view implementation retrieves & stores tree view state data
     * information.
     */
    public void setStateDataLookupName(String new_name) {
        stateDataLookupName = new_name;
    }

    /**
     * Resets the cursor position within the tree's collection of nodes
     */
    public void resetNodeLocation() throws ModelControlException {
        getPrimaryModel().beforeRoot();
    }

    /**
     * Moves to the next node.  This method uses the
     * isNodeExpanded method to determine subtree inclusion.
     *
     * @return true if there are more nodes remaining, false otherwise
     */
    public boolean nextNode() throws ModelControlException {
        // if the current node is not expanded, skip over its subtree
        return getPrimaryModel().nextNode(isNodeExpanded() ? 0 : 1);
    }

    /**
     * Returns the nesting, or hierarchical level, of the current node
     */
    public int getNodeLevel() throws ModelControlException {
        return getPrimaryModel().getNodeLevel();
    }

    /**
     * Returns the name of the current node
     */
    public String getNodeName() throws ModelControlException {
        return getPrimaryModel().getNodeName();
    }

    /**
     * Returns the type of the current node. Used commonly to
     * differentiate between, say, folders and files.
     */
    public String getNodeType() throws ModelControlException {
        return getPrimaryModel().getNodeType();
    }

    /**
     * Returns true if the currently pointed to node is expanded and included
     * in the tree, false if it not.
     */
    public boolean isNodeExpanded() {
        return getStateData().isNodeExpanded(getPrimaryModel().getNodeID());
    }

    /**
     * Returns true if the currently pointed to node has a child node
     */
    public boolean isParentNode() {
        return getPrimaryModel().isParentNode();
    }

    /**
     * Returns true if the currently pointed to node has has
     * a parent node
     */
    public boolean isChildNode() {
        return getPrimaryModel().isChildNode();
    }

    /**
     * Gets the tree handle child field name.  This child field is usually
     * rendered as a hidden child field containing the node ID that some
     * request should be invoked against.
     *
     * @return the name of the tree handle hidden child
     */
    public String getTreeHandleChildName() {
        return new StringBuffer()
            .append(getQualifiedName())
            .append(".")
            .append(HANDLE_COMMAND_NVP_NAME)
            .toString();
    }

    /**
     * Returns the value of the tree handle field for the
     * current node.
     */
    public Object getTreeHandleChildValue() {
        return getPrimaryModel().getNodeID();
    }

    /**
     * Return the parameter name that the tree impl will look for in
     * the http req in order to restore the last known expanded/collapsed
     * state of the tracked node
     */
    public String getTreeHandleStateParameterName() {
        return new StringBuffer()
            .append(getQualifiedName())
            .append(".")
            .append(HANDLE_STATE_NVP_NAME)
            .toString();
    }

    /**
     * Override the super class implementation to analyze the request and
     * detect tree handle events vs typical request events.
     *
     * @param req the http request
     */
    public Object acceptRequest( HttpServletRequest req ) {
        if ( req.getParameter(getTreeHandleChildName()) != null ) {
            return acceptTreeHandleRequest(req);
        }

        // the request wasn't identified as a tree handle request;
        // pass it on to the superclass
        return super.acceptRequest( req );
    }

    /**
     * Creates the tree handle invocation for a request that carries the
     * tree handle parameter.
     *
     * @param req the HTTP servlet request
     */
    protected Object acceptTreeHandleRequest( HttpServletRequest req ) {
        // extract the handled node
        String handleNode = req.getParameter(getTreeHandleChildName());

        CommandDescriptor cmdDesc = getTreeHandleCommandDescriptor();

        if ( cmdDesc == null ) {
            cmdDesc = getDefaultTreeHandleCommandDescriptor();
        }

        // track this as a tree handle invocation
        ViewInvocation invocation =
            new TreeHandleViewInvocation(this,
                                         HANDLE_COMMAND_NVP_NAME,
                                         getTreeHandleChildName(),
                                         cmdDesc,
                                         handleNode);

        return invocation;
    }

    /**
     * Handles tree handle invocations by executing the tree handle
     * command.  Any other invocation is passed on to the superclass.
     *
     * @param invocation the invocation to handle
     */
    public void handleRequest( Object invocation ) throws Exception {
        if ( invocation instanceof TreeHandleViewInvocation ) {
            // handle the tree handle invocation
            TreeHandleViewInvocation handleInvocation =
                (TreeHandleViewInvocation)invocation;

            CommandDescriptor cmdDesc = handleInvocation.getCommandDescriptor();

            if ( cmdDesc == null ) {
                cmdDesc = getDefaultTreeHandleCommandDescriptor();
            }

            Command cmd = cmdDesc.getCommand();

            if ( cmd == null ) {
                Class cmdClass = cmdDesc.getCommandClass();

                if ( cmdClass == null ) {
                    cmdClass = treeHandleRequestCommandClass();
                }

                cmd = CommandFactory.getCommand(cmdClass);
            }

            cmd.execute(new ViewCommandEvent(this,
                                             getRequestContext(),
                                             cmdDesc.getOperationName(),
                                             cmdDesc.getParameters(),
                                             handleInvocation));
        } else {
            // let the superclass handle other invocations
            super.handleRequest(invocation);
        }
    }

    /**
     * Gets the command descriptor that will be used to respond to
     * tree handle (collapse/expand/etc) request invocations.
     *
     * If no command descriptor has been set, the default command
     * descriptor is assigned and returned.
     *
     * @return the command descriptor used to respond to tree handle
     * request invocation
     */
    public CommandDescriptor getTreeHandleCommandDescriptor() {
        if ( treeHandleCommandDescriptor == null ) {
            treeHandleCommandDescriptor = getDefaultTreeHandleCommandDescriptor();
        }

        return treeHandleCommandDescriptor;
    }

    /**
     * Sets the command descriptor that will be used to respond to
     * tree handle (collapse/expand/etc) request invocations.
     *
     * @param cmdDesc the command descriptor used to respond to tree
     * handle (collapse/expand/etc) request invocations
     */
    public void setTreeHandleCommandDescriptor(CommandDescriptor cmdDesc) {
        treeHandleCommandDescriptor = cmdDesc;
    }

    /**
     * Returns a new default command descriptor used to respond to
     * tree handle (collapse/expand/etc) request invocations.
     *
     * @return the default command descriptor used to respond to
     * tree handle (collapse/expand/etc) request invocations
     * @see #getTreeHandleCommandDescriptor
     */
    protected final CommandDescriptor getDefaultTreeHandleCommandDescriptor() {
        return
        new CommandDescriptor(treeHandleRequestCommandClass(),
                              "DEFAULT");
    }

    /**
     * Returns the state data object associated with the tree view
     * implementation.
     */
    public TreeViewStateData getStateData() {
        return stateData;
    }

    /**
     * Sets the state data object associated with the tree view
     * implementation.
     *
     * @param sdata the new state data object
     */
    protected void setStateData(TreeViewStateData sdata) {
        stateData = sdata;
    }

    private static Class treeModelClass;
    private static Class treeModelClass() {
        return (treeModelClass == null ?
                treeModelClass = loadClass("com.meltatra.jato.model.TreeModel") :
                treeModelClass);
    }

    private static Class treeHandleRequestCommandClass;
    private static Class treeHandleRequestCommandClass() {
        return
        (treeHandleRequestCommandClass == null ?
         treeHandleRequestCommandClass =
         loadClass("com.meltatra.jato.view.command.TreeHandleRequestCommand") :
         treeHandleRequestCommandClass);
    }

    /**
     * Loads a class by name.
     */
    static Class loadClass(String cls) {
        try {
            return Class.forName(cls);
        } catch (ClassNotFoundException e) {
            // report a missing class as an error rather than an exception
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
        }
    }
}
