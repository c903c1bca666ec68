package com.meltatra.jato.view;

import com.meltatra.jato.RequestCompletionListener;
import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestHandler;
import com.meltatra.jato.command.Command;
import com.meltatra.jato.command.CommandDescriptor;
import com.meltatra.jato.command.CommandFactory;
import com.meltatra.jato.model.DatasetModel;
import com.meltatra.jato.model.DatasetModelExecutionContext;
import com.meltatra.jato.model.DatasetModelExecutionContextImpl;
import com.meltatra.jato.model.DeletingModel;
import com.meltatra.jato.model.ExecutingModel;
import com.meltatra.jato.model.InsertingModel;
import com.meltatra.jato.model.Model;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.ModelExecutionContext;
import com.meltatra.jato.model.ModelExecutionContextBase;
import com.meltatra.jato.model.ModelReference;
import com.meltatra.jato.model.ModelReferenceException;
import com.meltatra.jato.model.RetrievingModel;
import com.meltatra.jato.model.SimpleModelReference;
import com.meltatra.jato.model.UpdatingModel;
import com.meltatra.jato.util.WrapperRuntimeException;
import com.meltatra.jato.view.command.DefaultTiledRequestHandlingCommand;
import com.meltatra.jato.view.event.CommandExecutionErrorEvent;
import com.meltatra.jato.view.event.CommandExecutionEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.ViewCommandEvent;
import com.meltatra.jato.view.event.WebActionEvent;
import com.meltatra.jato.view.event.WebActionExecutionErrorEvent;
import com.meltatra.jato.view.event.WebActionExecutionEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Tiled view that also acts as a request handler and web action handler.
 * <P>
 * It dispatches commands from nested command fields, notifies nested
 * <code>RequestCompletionListener</code>s, and automatically executes the
 * retrieving, updating, deleting, inserting and executing models registered
 * with it when the corresponding web actions are handled.
 *
 * @see ViewBase
 */
public class RequestHandlingTiledViewBase extends TiledViewBase
        implements RequestHandler, WebActionHandler {

    private RequestContext requestContext;
    private boolean autoRetrieveEnabled = true;
    /**
     * null until a web action or subclass sets one; beginDisplay then falls back to
     * createDefaultExecutionContext.
     */
    private DatasetModelExecutionContext autoRetrieveExecutionContext;

    /**
     * Empty rather than null, so the getters return arrays until a setter stores null.
     */
    private ModelReference[] retrievingModels = new ModelReference[0];
    private ModelReference[] updatingModels = new ModelReference[0];
    private ModelReference[] deletingModels = new ModelReference[0];
    private ModelReference[] insertingModels = new ModelReference[0];
    private ModelReference[] executingModels = new ModelReference[0];

    /**
     * No argument constructor. Creates a new
     * <code>RequestHandlingTiledViewBase</code> instance.
     */
    public RequestHandlingTiledViewBase() {
    }

    /**
     * Creates a new <code>RequestHandlingTiledViewBase</code> instance.
     *
     * @param parent <code>View</code> that is the parent of this view.
     * @param name <code>String</code> that is the name of this child view.
     */
    public RequestHandlingTiledViewBase(View parent, String name) {
        super(parent, name);
    }

    /**
     * Returns the class of this component's primary model.
     *
     * @return the class of this component's primary model, or
     * <code>null</code> if no primary model reference is set.
     */
    public Class getPrimaryModelClass() {
        return (getPrimaryModelReference()!= null) ?
            getPrimaryModelReference().getModelClass() : null;
    }

    /**
     * Sets the primary model of this component to the supplied model class.
     * Both the default instance and private instance flags are set to
     * <code>false</code>.
     *
     * @param type <code>Class</code> of the primary model; must be a
     * <code>DatasetModel</code>.
     */
    public void setPrimaryModelClass(Class type) {
        setPrimaryModelClass(type, false, false);
    }

    /**
     * Sets the primary model of this component to the supplied model class.
     *
     * @param type the class of this component's primary model; must be a
     * <code>DatasetModel</code>.
     * @param isDefaultInstance if <code>true</code> use Model's default
     * instance
     * @param isPrivateInstance if <code>true</code> use Model's private
     * instance
     */
    public void setPrimaryModelClass(Class type, boolean isDefaultInstance,
            boolean isPrivateInstance) {

        // Only DatasetModel types are accepted. The class object is loaded once and cached in a
        // static field. A null type makes isAssignableFrom throw NullPointerException.
        if (!(datasetModelClass == null ?
            (datasetModelClass = classForName("com.meltatra.jato." +
                    "model.DatasetModel")) : datasetModelClass).isAssignableFrom(type)) {
            throw new IllegalArgumentException("The primary model class must be of type " +
                    (datasetModelClass == null ?
                        (datasetModelClass = classForName("com.meltatra." +
                              "jato.model.DatasetModel")) : datasetModelClass).getName());
        }
        ModelReference primaryRef = new SimpleModelReference(type, null,
                isDefaultInstance, isPrivateInstance);
        setPrimaryModelReference(primaryRef);
    }

    /**
     * Returns the child names of this view's children that represent
     * <code>RequestParticipant</code> instances.
     *
     * @return an array of child names of this view that represent
     * RequestParticipant instances.
     */
    public String[] getRequestParticipantChildNames() {
        Class clazz = requestParticipantClass == null ?
            (requestParticipantClass = classForName("com.meltatra." +
                    "jato.RequestParticipant")) : requestParticipantClass;
        return getChildNames(clazz);
    }

    /**
     * Returns the child names of this view's children that represent
     * <code>RequestCompletionListener</code> instances.
     *
     * @return the child names of this view that represent
     * <code>RequestCompletionListener</code> instances.
     */
    public String[] getRequestCompletionListenerChildNames() {
        Class clazz = requestCompletionListenerClass == null ?
            (requestCompletionListenerClass = classForName("com.meltatra." +
                    "jato.RequestCompletionListener")) : requestCompletionListenerClass;
        return getChildNames(clazz);
    }

    /**
     * Returns the <code>RequestContext</code> of this component. If none has
     * been set, it is taken from the nearest ancestor
     * <code>RequestHandler</code> that has one.
     *
     * @return the <code>RequestContext</code> for the current controller.
     */
    public RequestContext getRequestContext() {
        // The loop skips ancestors that are RequestHandlers but return null, and keeps walking up.
        // The first non-null context is cached in the field. If none is found the field stays null
        // and the walk repeats on the next call.
        if (requestContext == null) {
            View view = getParent();

            while (view != null) {
                if (view instanceof RequestHandler) {
                    requestContext = ((RequestHandler) view)
                        .getRequestContext();

                    if (requestContext != null)
                        break;
                }
                view = view.getParent();
            }
        }

        return requestContext;
    }

    /**
     * Sets the <code>RequestContext</code> for this component.
     *
     * @param requestContext <code>RequestContext</code> for the current
     * controller.
     */
    public void setRequestContext(RequestContext requestContext) {
        // Setting null makes the next getRequestContext walk the ancestors again.
        this.requestContext = requestContext;
    }

    /**
     * Notifies all nested request completion listeners that the current
     * request has completed.
     */
    public void requestComplete() {
        // Every returned name must resolve to a RequestCompletionListener child, or the cast
        // fails.
        String[] names = getRequestCompletionListenerChildNames();
        for (int i = 0; i < names.length; i++) {
            ((RequestCompletionListener) getChild(names[i])).requestComplete();
        }
    }

    /**
     * Returns an object representing a command invocation associated with this
     * view. Accepts the current request, and returns a command invocation
     * object (or <code>null</code> if the request was not applicable to this
     * view).
     *
     * @param request the current request.
     * @return an object representing a command invocation associated with this
     * view, or <code>null</code> if the request was not applicable.
     */
    public Object acceptRequest(HttpServletRequest request) {
        // The two arrays are parallel: index i of qualifiedNames belongs to names[i].
        String[] names = getCommandChildNames();
        String[] qualifiedNames = getQualifiedCommandChildNames();
        String name;

        // Stays -1 unless the request came from an image button.
        int x = -1;
        int y = -1;
        boolean imageClicked = false;

        // Image buttons submit the click position in the following format:
        //      name.x = 130
        //      name.y = 23
        for (Enumeration parameterNames = request.getParameterNames();
                parameterNames.hasMoreElements(); ) {

            name = (String) parameterNames.nextElement();

            // An image button sends name.x and name.y instead of name, so the ".x" suffix is
            // stripped to match the command child. Coordinates are parsed only if the matching
            // ".y" parameter is present. imageClicked is set only here and is not reset for later
            // parameter names.
            if (name.endsWith(".x")) {
                name = name.substring(0, name.length() - 2);
                imageClicked = request.getParameter(name + ".y") != null;
            }

            for (int i = 0; i < names.length; i++) {
                if (name.endsWith(names[i])) {
                    // Test if removing qualified name brackets/indices leaves
                    // the qualified name for this sibling.
                    String testName = removeQualifiedNameIndices(name);

                    // A parameter name that merely ends with a child's name can belong to another
                    // view. Only a name whose index-free form equals this child's qualified name
                    // is accepted.
                    if (!qualifiedNames[i].equals(testName)) {
                        continue;
                    }

                    CommandField child = (CommandField) getChild(names[i]);
                    CommandDescriptor descriptor = child
                        .getCommandDescriptor();

                    // Detect and get x and y in imageClicked case
                    if (imageClicked) {
                        // A non-numeric coordinate value throws NumberFormatException out of
                        // acceptRequest.
                        x = new Integer(request
                                .getParameter(name + ".x")).intValue();
                        y = new Integer(request
                                .getParameter(name + ".y")).intValue();
                    }

                    // getQualifiedNameIndex throws IllegalArgumentException when the matched name
                    // carries no [n] index. The returned invocation is the first match in
                    // parameter enumeration order, and the remaining parameters are not examined.
                    return new TiledViewInvocation(this, names[i],
                            qualifiedNames[i], getQualifiedNameIndex(name), x,
                            y, descriptor);
                }
            }
        }

        // null tells the caller that no command child of this view was submitted.
        return null;
    }

    // Gets index from the qualified name.
    private int getQualifiedNameIndex(String qualifiedName) {

        int x1 = qualifiedName.lastIndexOf('[');

        if (x1 == -1) {
            throw new IllegalArgumentException(
                    "Supplied name doesn't contain an index");
        }

        int x2 = qualifiedName.lastIndexOf(']');
        if (x2 == -1) {
            throw new IllegalArgumentException(
                    "Supplied name doesn't contain an index");
        }

        // The last '[' and last ']' are used, so with nested tiled views the rightmost index wins.
        // For example, "Tiled[12].btn" gives x1 = 5, x2 = 8 and substring "12", so the result is
        // 12; "a[1].b[4].c" gives 4. A non-numeric index throws NumberFormatException, and a ']'
        // that comes before the last '[' makes substring throw.
        return new Integer(qualifiedName.substring(x1 + 1, x2)).intValue();
    }

    /**
     * Executes the command for the supplied invocation object, as returned
     * from <code>acceptRequest()</code>. If the invocation has no command
     * descriptor, or the descriptor has neither a command nor a command class,
     * <code>DefaultTiledRequestHandlingCommand</code> is used.
     * <p>
     * The command field is notified before the command executes, and
     * <code>beforeHandleRequestCommandExecution()</code>,
     * <code>afterHandleRequestCommandExecution()</code> and
     * <code>onHandleRequestCommandExecutionError()</code> are called around
     * the command execution.
     *
     * @param invocation the invocation returned from
     * <code>acceptRequest()</code>
     * @exception Exception if the command execution fails and the error
     * handler rethrows it.
     */
    public void handleRequest(Object invocation) throws Exception {
        // Accepts only the TiledViewInvocation built by acceptRequest; any other object fails the
        // cast.
        TiledViewInvocation viewInvocation = (TiledViewInvocation) invocation;

        CommandDescriptor descriptor =
                viewInvocation.getCommandDescriptor();

        if (descriptor == null) {
            descriptor = DefaultTiledRequestHandlingCommand.COMMAND_DESCRIPTOR;
        }

        Command command;
        Class clazz;

        // Priority: the descriptor's command instance, then its command class, then the default
        // command class.
        command = descriptor.getCommand();

        if (command == null) {
            clazz = descriptor.getCommandClass();
            if (clazz == null) {
                clazz = (defaultTiledRequestHandlingCommandClass == null ?
                    (defaultTiledRequestHandlingCommandClass =
                     classForName("com.meltatra.jato.view." +
                         "command.DefaultTiledRequestHandlingCommand")) :
                    defaultTiledRequestHandlingCommandClass);
            }

            command = CommandFactory.getCommand(clazz);
        }

        String name = viewInvocation.getChildName();
        // The child is looked up by its plain name, not by its qualified name, and must be a
        // CommandField.
        CommandField field = (CommandField) getChild(name);

        // The event carries the invocation, so the command can read the tile index and the click
        // coordinates taken from the request.
        ViewCommandEvent event = new ViewCommandEvent(field,
                getRequestContext(), descriptor.getOperationName(),
                descriptor.getParameters(), viewInvocation);

        // notify the command field of the command
        field.beforeCommand(event);

        CommandExecutionEvent ce = new CommandExecutionEvent(this,
                command, event);
        beforeHandleRequestCommandExecution(ce);

        // afterHandleRequestCommandExecution sits inside the try, so an exception thrown by that
        // hook is also passed to onHandleRequestCommandExecutionError. Exceptions from
        // beforeCommand or beforeHandleRequestCommandExecution are outside the try and propagate
        // directly.
        try {
            command.execute(event);
            afterHandleRequestCommandExecution(ce);
        } catch (Exception ex) {
            CommandExecutionErrorEvent ce_error = new CommandExecutionErrorEvent(
                    this, command, event, ex);
            onHandleRequestCommandExecutionError(ce_error);
        }

    }

    /**
     * Called immediately before the command of the current invocation is
     * executed. Does nothing by default.
     *
     * @param ev <code>CommandExecutionEvent</code> event object.
     */
    public void beforeHandleRequestCommandExecution(CommandExecutionEvent ev) {
    }

    /**
     * Called after the command of the current invocation has executed
     * successfully. Does nothing by default.
     *
     * @param ev <code>CommandExecutionEvent</code> event object.
     */
    public void afterHandleRequestCommandExecution(CommandExecutionEvent ev) {
    }

    /**
     * Called when the command execution throws an exception. By default the
     * exception is rethrown. Subclasses should override this method if custom
     * error processing is required.
     *
     * @param ev <code>CommandExecutionErrorEvent</code> event object.
     * @throws Exception the exception carried by the event.
     */
    public void onHandleRequestCommandExecutionError(
            CommandExecutionErrorEvent ev) throws Exception {

        // By default the failure propagates out of handleRequest.
        throw ev.getException();
    }

    // <<<<<<<<<<<<<<<<<<<<<<<< View Implementation >>>>>>>>>>>>>>>>>>>>>>>>>>

    /**
     * Begins display of this view. If auto retrieve is enabled, all
     * registered retrieving models are executed.
     *
     * @param event DisplayEvent that describes the current display state
     * of the page.
     *
     * @exception ModelControlException if a model error occurs.
     */
    public void beginDisplay(DisplayEvent event)
            throws ModelControlException {
        // The superclass display setup runs before any retrieving model executes.
        super.beginDisplay(event);

        // invoke all the retrieve models
        if (isAutoRetrieveEnabled()) {
            executeAutoRetrievingModels();
        }

        // Runs even when auto retrieval is disabled. 0 is the retrieving action type, matching
        // getWebActionModels.
        afterAllModelsExecute(0);
    }

    // <<<<<<<<<<<<<<<<<<<<<<<<<< Model Events >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

    /**
     * Called immediately prior to execution of a model triggered by this
     * view. Subclasses can optionally override this method to provide custom
     * preprocessing.
     *
     * @param model the model instance about to be executed.
     * @param actionType the type of model operation being performed.
     * @return <code>true</code> if processing is to continue,
     * <code>false</code> otherwise.
     */
    public boolean beforeModelExecutes(Model model, int actionType) {
        // override to provide processing.
        return true;
    }

    /**
     * Called immediately after execution of a model triggered by this view.
     * Subclasses can override this method to provide custom postprocessing.
     *
     * @param model the model instance that was executed.
     * @param actionType the type of model operation performed.
     */
    public void afterModelExecutes(Model model, int actionType) {
        // override to provide processing.
    }

    /**
     * Callback method called after all registered models have been executed.
     *
     * @param actionType the type of model operation performed.
     */
    public void afterAllModelsExecute(int actionType) {
        // override to provide method.
    }

    /**
     * Called when a model is not able to supply data. Does nothing; this is
     * not an error condition.
     *
     * @param model the model that has no data available.
     * @param actionType the type of model operation performed.
     */
    public final void onNoModelDataAvailable(Model model, int actionType) {
    }

    /**
     * Callback method invoked when a model throws an exception during
     * execution. By default the exception is rethrown. Subclasses can override
     * this method in order to provide custom processing.
     *
     * @param model the model instance that was executed.
     * @param actionType the type of model operation performed.
     * @param m_exception the exception thrown.
     * @exception ModelControlException the supplied exception, by default.
     */
    public void onModelError(Model model, int actionType, ModelControlException m_exception)
            throws ModelControlException {
        // The default rethrow ends the current auto execution loop at the failing model.
        throw m_exception; // do default processing.
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> Web Action Model Events >>>>>>>>>>>>>>>>>>

    /**
     * Called immediately prior to execution of a web action model triggered by
     * this view. Subclasses can optionally override this method to provide
     * custom preprocessing.
     *
     * @param event <code>WebActionExecutionEvent</code> event object.
     * @return <code>true</code> if processing is to continue,
     * <code>false</code> otherwise.
     */
    public boolean beforeWebActionModelExecutes(WebActionExecutionEvent event) {
        // override to provide processing.
        return true;
    }

    /**
     * Called immediately after execution of a web action model triggered by
     * this view. Subclasses can optionally override this method to provide
     * custom postprocessing.
     *
     * @param event <code>WebActionExecutionEvent</code> representing
     * web action model execution event.
     */
    public void afterWebActionModelExecutes(WebActionExecutionEvent event) {
        // override to provide processing.
    }

    /**
     * Callback method called after all registered web action models
     * have been executed.
     *
     * @param event <code>WebActionEvent</code> representing the web action.
     */
    public void afterAllWebActionModelsExecute(WebActionEvent event) {
        // override to provide method.
    }

    /**
     * Callback method invoked when a web action model throws an exception
     * during execution. By default the exception is rethrown. Subclasses can
     * override this method in order to provide custom processing.
     *
     * @param event <code>WebActionExecutionErrorEvent</code> event object.
     * @exception ModelControlException the exception carried by the event,
     * by default.
     */
    public void onWebActionExecutionError(WebActionExecutionErrorEvent event)
            throws ModelControlException {
        throw event.getException();
    }

    // >>>>>>>>>>>>>>>>>>>>>>> Auto executed models >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

    /**
     * Returns the references of the automatically retrieved models.
     *
     * @return the retrieving model references.
     */
    public ModelReference[] getAutoRetrievingModels() {
        return retrievingModels;
    }

    /**
     * Sets the references of the automatically retrieved models.
     *
     * @param models the retrieving model references.
     */
    public void setAutoRetrievingModels(ModelReference[] models) {
        // The array is stored as given, not copied, so later edits by the caller change this
        // view's list. The same holds for the other setters.
        retrievingModels = models;
    }

    /**
     * Returns the references of the automatically updated models.
     *
     * @return the updating model references.
     */
    public ModelReference[] getAutoUpdatingModels() {
        return updatingModels;
    }

    /**
     * Sets the references of the automatically updated models.
     *
     * @param models the updating model references.
     */
    public void setAutoUpdatingModels(ModelReference[] models) {
        updatingModels = models;
    }

   /**
     * Returns the references of the automatically deleted models.
     *
     * @return the deleting model references.
     */
    public ModelReference[] getAutoDeletingModels() {
        return deletingModels;
    }

    /**
     * Sets the references of the automatically deleted models.
     *
     * @param models the deleting model references.
     */
    public void setAutoDeletingModels(ModelReference[] models) {
        deletingModels = models;
    }

    /**
     * Returns the references of the automatically inserted models.
     *
     * @return the inserting model references.
     */
    public ModelReference[] getAutoInsertingModels() {
        return insertingModels;
    }

    /**
     * Sets the references of the automatically inserted models.
     *
     * @param models the inserting model references.
     */
    public void setAutoInsertingModels(ModelReference[] models) {
        insertingModels = models;
    }

    /**
     * Returns the references of the automatically executed models.
     *
     * @return the executing model references.
     */
    public ModelReference[] getAutoExecutingModels() {
        return executingModels;
    }

    /**
     * Sets the references of the automatically executed models.
     *
     * @param models the executing model references.
     */
    public void setAutoExecutingModels(ModelReference[] models) {
        executingModels = models;
    }

    /**
     * Returns the model instances registered for the supplied model type.
     *
     * @param modelType 0 for retrieving, 1 for updating, 2 for deleting,
     * 3 for inserting and 4 for executing models.
     * @return the model instances, or an empty array if there are none or
     * the type is unknown.
     */
    public Model[] getWebActionModels(int modelType) {
        ModelReference[] referenceCollection = null;

        // The same codes are passed as actionType to the model hooks and WebActionEvent: 0
        // retrieve, 1 update, 2 delete, 3 insert, 4 execute.
        switch (modelType) {
            case 0: // retrieving
                referenceCollection = getAutoRetrievingModels();
                break;
            case 1: // updating
                referenceCollection = getAutoUpdatingModels();
                break;
            case 2: // deleting
                referenceCollection = getAutoDeletingModels();
                break;
            case 3: // inserting
                referenceCollection = getAutoInsertingModels();
                break;
            case 4: // executing
                referenceCollection = getAutoExecutingModels();
                break;
            default:
                return new Model[0];
        }

        // A null array from a setter is treated like an empty one.
        if (referenceCollection == null || referenceCollection.length == 0) {
            return new Model[0];
        }

        ArrayList list = new ArrayList();

        for (int i = 0; i < referenceCollection.length; i++) {
            try {
                // Each reference is resolved on every call. A resolution failure becomes an
                // unchecked exception, and the models resolved so far are discarded.
                list.add(referenceCollection[i].getModel());
            } catch (ModelReferenceException e) {
                throw new WrapperRuntimeException("Exception " +
                    "getting model instance", e);
            }
        }

        return (Model[]) list.toArray(new Model[list.size()]);
    }

    /**
     * Returns <code>true</code> if this component automatically retrieves
     * its retrieving models when it begins display.
     *
     * @return <code>true</code> if auto retrieve is enabled for this component.
     */
    public boolean isAutoRetrieveEnabled() {
        return autoRetrieveEnabled;
    }

    /**
     * Sets the auto retrieve mode of this component, and passes it on to all
     * children that are <code>WebActionHandler</code>s.
     *
     * @param enable auto retrieve will be enabled if <code>true</code>,
     * otherwise disabled.
     */
    public void setAutoRetrieveEnabled(boolean enable) {
        this.autoRetrieveEnabled = enable;

        String[] names = getChildNames();
        for (int i = 0; i < names.length; i++) {
            // Only children whose type is WebActionHandler receive the flag, so the setting
            // spreads down through nested handlers.
            if ((webActionHandlerClass == null ?
                (webActionHandlerClass = classForName("com.meltatra." +
                        "jato.view.WebActionHandler")) : webActionHandlerClass)
                .isAssignableFrom(getChildType(names[i]))) {
                ((WebActionHandler) getChild(names[i])).setAutoRetrieveEnabled(enable);
            }
        }
    }

    /**
     * Returns the name of the page session attribute used to store the
     * current row offset during web action processing.
     *
     * @return the name of the page session attribute used to store the
     * current row offset of this component.
     */
    protected String getWebActionRowOffsetSessionKey() {
        // One key per non-indexed name, so every repetition of this view inside an enclosing tiled
        // view shares one entry. For example, with the name Page1.Tiled the key is
        // jato.Page1.Tiled.webAction.currentRowOffset.
        return "jato." + getNonIndexedQualifiedName() +
            ".webAction.currentRowOffset";
    }

    /**
     * Returns the web action model offset stored in the page session, or 0 if
     * none is stored.
     *
     * @return the web action model offset of this component's displayable
     * model.
     */
    public int getWebActionModelOffset() {
        String idx_name = getWebActionRowOffsetSessionKey();
        Object value = getParentViewBean().getPageSessionAttribute(idx_name);

        // The value is stored as a String by setWebActionModelOffset. Any other stored type fails
        // the cast, and a non-numeric string throws NumberFormatException.
        return (value != null) ?
            new Integer((String) value).intValue() : 0;
    }

    /**
     * Saves the current web action model offset as a page session attribute
     * of the parent <code>ViewBean</code>.
     *
     * @param offset the offset at which the model starts.
     */
    protected void setWebActionModelOffset(int offset) {
        String idx_name = getWebActionRowOffsetSessionKey();

        // Stored as a decimal string; the getter parses it back.
        getParentViewBean().setPageSessionAttribute(idx_name, "" + offset);
    }

    /**
     * Returns the name of the page session attribute used to store the
     * maximum number of displayed tiles during web action processing.
     *
     * @return the name of the page session attribute used to store the
     * maximum number of displayed tiles.
     */
    protected String getWebActionMaxDisplayRowsSessionKey() {
        return "jato." + getNonIndexedQualifiedName() +
            ".webAction.maxDisplayRows";
    }

    /**
     * Returns the maximum number of displayed tiles stored in the page
     * session, or <code>getMaxDisplayTiles()</code> if none is stored.
     *
     * @return the maximum number of displayed tiles.
     */
    public int getWebActionModelMaxDisplayTiles() {
        String idx_name = getWebActionMaxDisplayRowsSessionKey();
        Object value = getParentViewBean().getPageSessionAttribute(idx_name);

        // Falls back to the current getMaxDisplayTiles when no earlier retrieval saved a value.
        return (value != null) ?
            new Integer((String) value).intValue() : getMaxDisplayTiles();
    }

    /**
     * Saves the maximum number of displayed tiles as a page session attribute
     * of the parent <code>ViewBean</code>.
     *
     * @param maxDisplayTiles the maximum number of displayed tiles.
     */
    protected void setWebActionModelMaxDisplayTiles(int maxDisplayTiles) {
        String idx_name = getWebActionMaxDisplayRowsSessionKey();

        getParentViewBean().setPageSessionAttribute(idx_name,
         "" + maxDisplayTiles);
    }

    /**
     * Creates the execution context used for auto retrieval when no web
     * action has supplied one: a <code>retrieve</code> operation starting at
     * offset 0, limited to <code>getMaxDisplayTiles()</code> records.
     *
     * @return the default <code>DatasetModelExecutionContext</code>.
     */
    protected DatasetModelExecutionContext createDefaultExecutionContext() {
        // Starts at row 0 with getMaxDisplayTiles rows, the first page for a view that has no
        // stored web action context.
        return new DatasetModelExecutionContextImpl("retrieve", 0,
                getMaxDisplayTiles());
    }

    /**
     * Returns the execution context used for auto retrieval.
     *
     * @return the execution context used for auto retrieval.
     */
    protected DatasetModelExecutionContext getAutoRetrieveExecutionContext() {
        return autoRetrieveExecutionContext;
    }

    /**
     * Sets the execution context used for auto retrieval.
     *
     * @param context the execution context used for auto retrieval.
     */
    protected void setAutoRetrieveExecutionContext(
            DatasetModelExecutionContext context) {
        this.autoRetrieveExecutionContext = context;
    }

    /**
     * Returns a <code>DatasetModelExecutionContext</code> for refresh action
     * handling.
     *
     * @return a <code>DatasetModelExecutionContext</code> to perform a default
     * refresh execution operation.
     */
    public DatasetModelExecutionContext getRefreshActionExecutionContext() {
        // Same offset and page size as the last retrieval, so the current page is shown again.
        return new DatasetModelExecutionContextImpl("retrieve",
                getWebActionModelOffset(), getWebActionModelMaxDisplayTiles());
    }

    /**
     * Returns a <code>DatasetModelExecutionContext</code> for first action
     * handling.
     *
     * @return a <code>DatasetModelExecutionContext</code> to perform a default
     * first execution operation.
     */
    public DatasetModelExecutionContext getFirstActionExecutionContext() {
        return new DatasetModelExecutionContextImpl("retrieve", 0,
                getWebActionModelMaxDisplayTiles());
    }

    /**
     * Returns a <code>DatasetModelExecutionContext</code> for next action
     * handling.
     *
     * @return a <code>DatasetModelExecutionContext</code> to perform a default
     * next execution operation.
     */
    public DatasetModelExecutionContext getNextActionExecutionContext() {
        // There is no upper bound. For example, offset 20 with 10 tiles gives offset 30 even past
        // the last row.
        return new DatasetModelExecutionContextImpl("retrieve",
                getWebActionModelOffset() + getWebActionModelMaxDisplayTiles(),
                getWebActionModelMaxDisplayTiles());
    }

    /**
     * Returns a <code>DatasetModelExecutionContext</code> for previous action
     * handling.
     *
     * @return a <code>DatasetModelExecutionContext</code> to perform a default
     * previous execution operation.
     */
    public DatasetModelExecutionContext getPreviousActionExecutionContext() {
        // Never go before the first row.
        int offset = getWebActionModelOffset() - getWebActionModelMaxDisplayTiles();
        // For example, offset 5 with 10 tiles gives -5, which is clamped to 0; offset 30 with 10
        // tiles gives 20.
        if (offset < 0) {
            offset = 0;
        }

        return new DatasetModelExecutionContextImpl("retrieve", offset,
                getWebActionModelMaxDisplayTiles());
    }

    /**
     * Returns a <code>DatasetModelExecutionContext</code> for last action
     * handling.
     *
     * @return a <code>DatasetModelExecutionContext</code> to perform a default
     * last execution operation.
     */
    public DatasetModelExecutionContext getLastActionExecutionContext() {
        // Offset -1 is passed as given; the retrieving model decides which rows it yields.
        return new DatasetModelExecutionContextImpl("retrieve", -1,
                getWebActionModelMaxDisplayTiles());
    }

    /**
     * Handles the supplied web action on this view.
     *
     * @param action_type the web action type.
     * @exception ServletException if a model error occurs.
     */
    public void handleWebAction(int action_type)
            throws java.io.IOException, ServletException {
        try {
            // Navigation actions only store an execution context here; no model is read yet. The
            // retrieval happens later in beginDisplay, which hands the stored context to
            // executeAutoRetrievingModels.
            switch (action_type) {
                case 9:
                    break;
                case 5: // select
                    System.out.println("actionType [ACTION_SELECT] not supported");
                    break;
                case 11: // refresh
                    setAutoRetrieveExecutionContext(getRefreshActionExecutionContext());
                    break;
                case 1: // first
                    setAutoRetrieveExecutionContext(getFirstActionExecutionContext());
                    break;
                case 2: // next
                    setAutoRetrieveExecutionContext(getNextActionExecutionContext());
                    break;
                case 3: // previous
                    setAutoRetrieveExecutionContext(getPreviousActionExecutionContext());
                    break;
                case 4: // last
                    setAutoRetrieveExecutionContext(getLastActionExecutionContext());
                    break;
                case 6: // update
                        // After a successful update the models are re-retrieved at the stored
                        // offset and page size, so the same page is redisplayed.
                        executeAutoUpdatingModels(new ModelExecutionContextBase("update"));
                    afterAllModelsExecute(1);
                    afterAllWebActionModelsExecute(new WebActionEvent(this, 1));
                    setAutoRetrieveExecutionContext(getRefreshActionExecutionContext());
                    break;
                case 7: // insert
                        // Same sequence as update: insert, notify the listeners, then redisplay
                        // the stored page.
                        executeAutoInsertingModels(new ModelExecutionContextBase("insert"));
                    afterAllModelsExecute(3);
                    afterAllWebActionModelsExecute(new WebActionEvent(this, 3));
                    setAutoRetrieveExecutionContext(getRefreshActionExecutionContext());
                    break;
                case 8: // delete
                    // Same sequence as update: delete, notify the listeners, then redisplay the
                    // stored page.
                    executeAutoDeletingModels(new ModelExecutionContextBase("delete"));
                    afterAllModelsExecute(2);
                    afterAllWebActionModelsExecute(new WebActionEvent(this, 2));
                    setAutoRetrieveExecutionContext(getRefreshActionExecutionContext());
                    break;
                case 10: // execute
                        // The execute action uses a dataset context with offset 0.
                        executeAutoExecutingModels(new DatasetModelExecutionContextImpl("execute", 0,
                                -2));
                    // setAutoRetrieveEnabled(false) below also turns auto retrieval off for every
                    // nested WebActionHandler child.
                    afterAllModelsExecute(4);
                    afterAllWebActionModelsExecute(new WebActionEvent(this, 4));
                    // No auto retrieval after an execute action.
                    setAutoRetrieveEnabled(false);
                    break;
                default:
                    // Unknown codes throw an unchecked exception rather than a ServletException.
                    throw new UnsupportedOperationException("Unkown action type " +
                            action_type);
            }
        }
        catch (ModelControlException mcex) {
            // Only ModelControlException is wrapped. Unchecked exceptions, including the
            // WrapperRuntimeException from getWebActionModels and the IllegalArgumentException
            // from a model of the wrong type, propagate unchanged.
            throw new ServletException("Model control error during web action handling: " +
                    mcex, mcex);
        }
    }

    /**
     * Retrieves all auto retrieving models, using the auto retrieve execution
     * context or, if none is set, the default execution context. All models
     * must implement <code>RetrievingModel</code> and <code>DatasetModel</code>.
     *
     * @throws ModelControlException if a Model exception occurs.
     */
    public void executeAutoRetrievingModels() throws ModelControlException {
        // A context set by a web action is kept in the field and is not cleared, so later calls on
        // this instance keep reusing it.
        DatasetModelExecutionContext context = getAutoRetrieveExecutionContext();

        if (context == null) {
            context = createDefaultExecutionContext();
        }
        executeAutoRetrievingModels(context);
    }

    /**
     * Retrieves all auto retrieving models with the supplied context. The
     * offset of the first model and the maximum displayed tiles are saved in
     * the page session.
     *
     * @throws ModelControlException if a Model exception occurs.
     */
    public void executeAutoRetrievingModels(DatasetModelExecutionContext context)
            throws ModelControlException {
        Model[] models = getWebActionModels(0);

        for (int i = 0; i < models.length; i++) {
            // Checked before execution so that the cast to DatasetModel below cannot fail. A
            // non-dataset model at any position aborts the loop, and models already retrieved stay
            // retrieved.
            if (!(models[i] instanceof DatasetModel)) {
                throw new UnsupportedOperationException(
                        "Auto executed retrieving models must be of type " +
                        (datasetModelClass == null ?
                            (datasetModelClass = classForName("com.meltatra." +
                                  "jato.model.DatasetModel")) : datasetModelClass).getName());
            }

            // execute the model
            executeAutoRetrievingModel(context, models[i]);

            // Only the first model's location offset and the current max tiles are saved, because
            // both page session keys are per view, not per model. They are read after the model
            // ran, so the offset reflects that retrieval. They are saved even when the retrieval
            // was vetoed.
            if (i == 0) {
                setWebActionModelOffset(
                        ((DatasetModel) models[i]).getLocationOffset());
                setWebActionModelMaxDisplayTiles(getMaxDisplayTiles());
            }
        }
    }

    /**
     * Updates all auto updating models. All models must implement
     * <code>UpdatingModel</code>.
     *
     * @throws ModelControlException if a Model exception occurs.
     */
    public void executeAutoUpdatingModels(ModelExecutionContext context)
            throws ModelControlException {
        Model[] models = getWebActionModels(1);

        for (int i = 0; i < models.length; i++) {
            // There is no type check here. A model of the wrong type makes
            // executeAutoUpdatingModel throw IllegalArgumentException, after earlier models in the
            // array have already been updated.
            executeAutoUpdatingModel(context, models[i]);
        }
    }

    /**
     * Inserts all auto inserting models. All models must implement
     * <code>InsertingModel</code>.
     *
     * @throws ModelControlException if a Model exception occurs.
     */
    public void executeAutoInsertingModels(ModelExecutionContext context)
            throws ModelControlException {
        Model[] models = getWebActionModels(3);

        for (int i = 0; i < models.length; i++) {
            // A model of the wrong type throws IllegalArgumentException, after earlier models have
            // already been inserted.
            executeAutoInsertingModel(context, models[i]);
        }
    }

    /**
     * Deletes all auto deleting models. All models must implement
     * <code>DeletingModel</code>.
     *
     * @throws ModelControlException if a Model exception occurs.
     */
    public void executeAutoDeletingModels(ModelExecutionContext context)
            throws ModelControlException {
        Model[] models = getWebActionModels(2);

        for (int i = 0; i < models.length; i++) {
            // A model of the wrong type throws IllegalArgumentException, after earlier models have
            // already been deleted.
            executeAutoDeletingModel(context, models[i]);
        }
    }

    /**
     * Executes all auto executing models. All models must implement
     * <code>ExecutingModel</code>.
     *
     * @throws ModelControlException if a Model exception occurs.
     */
    public void executeAutoExecutingModels(ModelExecutionContext context)
            throws ModelControlException {
        Model[] models = getWebActionModels(4);
        for (int i = 0; i < models.length; i++) {
            // A model of the wrong type throws IllegalArgumentException, after earlier models have
            // already been executed.
            executeAutoExecutingModel(context, models[i]);
        }
    }

    /**
     * Auto-retrieves the supplied model. Method act as a wrapper method on a
     * single model, and facilitates convenient override of model processing.
     * Subclasses can override this method to provide custom preprocessing
     * of models prior to invocation on a per model basis.
     *
     * The method delegates model invocation through the
     * <code>RetrievingModel</code> method <code>retrieve()</code>.
     *
     * @param executionContext the context to execute the model retrieval
     * @param model the model instance to execute.
     * @return the result of the retrieval, or <code>null</code> if it was
     * vetoed or failed.
     * @throws ModelControlException if a Model exception occurs.
     */
    public Object executeAutoRetrievingModel(DatasetModelExecutionContext executionContext,
            Model model) throws ModelControlException {
        if (!(model instanceof RetrievingModel && model instanceof DatasetModel)) {
            throw new IllegalArgumentException("Model must implement both " +
                    (retrievingModelClass == null ?
                        (retrievingModelClass = classForName("com.meltatra." +
                              "jato.model.RetrievingModel")) : retrievingModelClass).getName() +
                    " and " +
                    (datasetModelClass == null ?
                        (datasetModelClass = classForName("com.meltatra." +
                              "jato.model.DatasetModel")) : datasetModelClass).getName());
        }

        Object result = null;
        try {
            // Both veto hooks must return true for the model to run. A veto from either skips the
            // model and the after hooks, and null is returned.
            if (beforeModelExecutes(model, 0)) {
                WebActionExecutionEvent we_ev = new WebActionExecutionEvent(this,
                        0, model);

                // Subclasses may veto the execution
                if (beforeWebActionModelExecutes(we_ev)) {
                    result = ((RetrievingModel) model).retrieve(executionContext);

                    // The after hooks run only when retrieve returns without throwing.
                    afterModelExecutes(model, 0);
                    afterWebActionModelExecutes(we_ev);
                }
            }
        } catch (ModelControlException me_ex) {
            // onModelError runs first and by default rethrows, so the web action error handler
            // below is reached only when an override of onModelError returns normally. To route
            // errors through onWebActionExecutionError alone, onModelError must be overridden not
            // to throw.
            onModelError(model, 0, me_ex);

            WebActionExecutionErrorEvent we_ev = new WebActionExecutionErrorEvent(this,
                    0, model, me_ex);
            onWebActionExecutionError(we_ev);
        }

        // null when the model was vetoed, or when an overridden error handler swallowed the
        // exception.
        return result;
    }

    /**
     * Auto-update the supplied model. Method act as a wrapper method on a
     * single model, and facilitates convenient override of model processing.
     * Subclasses can override this method to provide custom preprocessing
     * of models prior to invocation on a per model basis.
     *
     * The method delegates model invocation through the
     * <code>UpdatingModel</code> method <code>update()</code>.
     *
     * @param executionContext the context to execute the model update
     * @param model the model instance to execute.
     * @return the result of the update, or <code>null</code> if it was
     * vetoed or failed.
     * @throws ModelControlException if a Model exception occurs.
     */
    public Object executeAutoUpdatingModel(ModelExecutionContext executionContext,
            Model model) throws ModelControlException {
        if (!(model instanceof UpdatingModel)) {
            throw new IllegalArgumentException("Model must implement " +
                    (updatingModelClass == null ?
                        (updatingModelClass =
                         classForName("com.meltatra.jato.model." +
                             "UpdatingModel")) : updatingModelClass).getName());
        }

        Object result = null;
        try {
            if (beforeModelExecutes(model, 1)) {
                WebActionExecutionEvent we_ev = new WebActionExecutionEvent(this,
                        1, model);

                // Subclasses may veto the execution
                if (beforeWebActionModelExecutes(we_ev)) {
                    result = ((UpdatingModel) model).update(executionContext);

                    afterModelExecutes(model, 1);
                    afterWebActionModelExecutes(we_ev);
                }
            }
        } catch (ModelControlException me_ex) {
            onModelError(model, 1, me_ex);

            WebActionExecutionErrorEvent we_ev = new WebActionExecutionErrorEvent(this,
                    1, model, me_ex);
            onWebActionExecutionError(we_ev);
        }

        return result;
    }

    /**
     * Auto-insert the supplied model. Method act as a wrapper method on a
     * single model, and facilitates convenient override of model processing.
     * Subclasses can override this method to provide custom preprocessing
     * of models prior to invocation on a per model basis.
     *
     * The method delegates model invocation through the
     * <code>InsertingModel</code> method <code>insert()</code>.
     *
     * @param executionContext the context to execute the model insertion
     * @param model the model instance to execute.
     * @return the result of the insertion, or <code>null</code> if it was
     * vetoed or failed.
     * @throws ModelControlException if a Model exception occurs.
     */
    public Object executeAutoInsertingModel(ModelExecutionContext executionContext,
            Model model) throws ModelControlException {
        if (!(model instanceof InsertingModel)) {
            throw new IllegalArgumentException("Model must implement " +
                    (insertingModelClass == null ?
                        (insertingModelClass
                                = classForName("com.meltatra.jato." +
                                        "model.InsertingModel")) : insertingModelClass).getName());
        }

        Object result = null;
        try {
            if (beforeModelExecutes(model, 3)) {
                WebActionExecutionEvent we_ev = new WebActionExecutionEvent(this,
                        3, model);

                // Subclasses may veto the execution
                if (beforeWebActionModelExecutes(we_ev)) {
                    result = ((InsertingModel) model).insert(executionContext);

                    afterModelExecutes(model, 3);
                    afterWebActionModelExecutes(we_ev);
                }
            }
        } catch (ModelControlException me_ex) {
            onModelError(model, 3, me_ex);

            WebActionExecutionErrorEvent we_ev = new WebActionExecutionErrorEvent(this,
                    3, model, me_ex);
            onWebActionExecutionError(we_ev);
        }

        return result;
    }

    /**
     * Auto-delete the supplied model. Method act as a wrapper method on a
     * single model, and facilitates convenient override of model processing.
     * Subclasses can override this method to provide custom preprocessing
     * of models prior to invocation on a per model basis.
     *
     * The method delegates model invocation through the
     * <code>DeletingModel</code> method <code>delete()</code>.
     *
     * @param executionContext the context to execute the model deletion
     * @param model the model instance to execute.
     * @return the result of the deletion, or <code>null</code> if it was
     * vetoed or failed.
     * @throws ModelControlException if a Model exception occurs.
     */
    public Object executeAutoDeletingModel(ModelExecutionContext executionContext,
            Model model) throws ModelControlException {
        if (!(model instanceof DeletingModel)) {
            throw new IllegalArgumentException("Model must implement " +
                    (deletingModelClass == null ?
                        (deletingModelClass
                                = classForName("com.meltatra.jato.model." +
                                    "DeletingModel")) : deletingModelClass).getName());
        }

        Object result = null;
        try {
            if (beforeModelExecutes(model, 2)) {
                WebActionExecutionEvent we_ev = new WebActionExecutionEvent(this,
                        2, model);

                // Subclasses may veto the execution
                if (beforeWebActionModelExecutes(we_ev)) {
                    result = ((DeletingModel) model).delete(executionContext);

                    afterModelExecutes(model, 2);
                    afterWebActionModelExecutes(we_ev);
                }
            }
        } catch (ModelControlException me_ex) {
            onModelError(model, 2, me_ex);

            WebActionExecutionErrorEvent we_ev = new WebActionExecutionErrorEvent(this,
                    2, model, me_ex);
            onWebActionExecutionError(we_ev);
        }

        return result;
    }

    /**
     * Auto-execute the supplied model. Method act as a wrapper method on a
     * single model, and facilitates convenient override of model processing.
     * Subclasses can override this method to provide custom preprocessing
     * of models prior to invocation on a per model basis.
     *
     * The method delegates model invocation through the
     * <code>ExecutingModel</code> method <code>execute()</code>.
     *
     * @param executionContext the context to execute the model with
     * @param model the model instance to execute.
     * @return the result of the execution, or <code>null</code> if it was
     * vetoed or failed.
     * @throws ModelControlException if a Model exception occurs.
     */
    public Object executeAutoExecutingModel(ModelExecutionContext executionContext,
            Model model) throws ModelControlException {
        if (!(model instanceof ExecutingModel)) {
            throw new IllegalArgumentException("Model must implement " +
                    (executingModelClass == null ?
                        (executingModelClass
                                = classForName("com.meltatra.jato." +
                                        "model.ExecutingModel")) : executingModelClass).getName());
        }

        Object result = null;
        try {
            if (beforeModelExecutes(model, 4)) {
                WebActionExecutionEvent we_ev = new WebActionExecutionEvent(this,
                        4, model);

                // Subclasses may veto the execution
                if (beforeWebActionModelExecutes(we_ev)) {
                    result = ((ExecutingModel) model).execute(executionContext);

                    afterModelExecutes(model, 4);
                    afterWebActionModelExecutes(we_ev);
                }
            }
        } catch (ModelControlException me_ex) {
            onModelError(model, 4, me_ex);

            WebActionExecutionErrorEvent we_ev = new WebActionExecutionErrorEvent(this,
                    4, model, me_ex);
            onWebActionExecutionError(we_ev);
        }

        return result;
    }

    public Model getModel(Class modelClass){
        // Needs a request context on this view or an ancestor; with none, getRequestContext
        // returns null and this call throws NullPointerException.
        return getRequestContext().getModelManager().getModel(modelClass);
    }

    public ViewBean getViewBean(Class viewBeanClass){
        return getRequestContext().getViewBeanManager().getViewBean(viewBeanClass);
    }

    public HttpSession getSession(){
        // getSession(true) creates an HTTP session when the request has none.
        return getRequestContext().getRequest().getSession(true);
    }

    public void appMessage(String message){
        getRequestContext().getMessageWriter().println(message);
    }

    /**
     * Lazily loaded class objects used for type checks and messages.
     */
    static Class datasetModelClass;
    /**
     * These caches are shared by all instances and are filled without synchronization. A race
     * between threads only repeats the lookup.
     */
    static Class requestParticipantClass;
    static Class requestCompletionListenerClass;
    static Class defaultTiledRequestHandlingCommandClass;
    static Class webActionHandlerClass;
    static Class retrievingModelClass;
    static Class updatingModelClass;
    static Class insertingModelClass;
    static Class deletingModelClass;
    static Class executingModelClass;

    /**
     * Turns the checked ClassNotFoundException into an error, so the lazy lookups can be used
     * inline in expressions and messages.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
