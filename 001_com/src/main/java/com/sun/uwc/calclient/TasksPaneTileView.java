/*
 * Renders one tile per task for a calendar client's tasks pane, with every child field bound to a
 * TasksPaneModel that is looked up by this view's name. The constructor caps the tile count, sets
 * that model as the primary model and registers the children. createChild later builds each child
 * against the model's field names. beginDisplay picks one of three fetch contexts from the view
 * name, executes and retrieves the model at most once per instance, and reports the tile count to
 * the parent pagelet. The per-tile display hooks read model values, and the not-confidential hook
 * depends on the confidential hook having run first for the same tile.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.RequestHandlingTiledViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.html.CheckBox;
import com.meltatra.jato.view.html.HiddenField;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.uwc.calclient.model.TasksPaneModel;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.util.UWCLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The TasksPaneTileView class is responsible for rendering each task
 * in the tasks section of the calendar client.
 */
public class TasksPaneTileView extends RequestHandlingTiledViewBase {

    /**
     * Child Name for the link that opens a task.
     */
    public static final String CHILD_STATICTEXT_OPENTASK   = "opentask" ;
    /**
     * Child Name for the Task title text field.
     */
    public static final String CHILD_STATICTEXT_TASKTITLE   = "tasktitle" ;
    /**
     * Child Name for due date field.
     */
    public static final String CHILD_STATICTEXT_TASKDUEDATE   = "duedate" ;

    /**
     * Child Name for the checkbox that selects a task.
     */
    public static final String CHILD_CHECKBOX_SELECTTASK   = "selecttask" ;


    /**
     * Child Name for the task id associated with a task.
     */
    public static final String CHILD_HIDDEN_TASKID   = "taskid" ;

    /**
     * Child Name for the task recurrence id associated with a task.
     */
    public static final String CHILD_HIDDEN_TASK_RID   = "taskrid" ;

    /**
     * Child Name for the calendar id associated with a task.
     */
    public static final String CHILD_HIDDEN_CALID   = "calid" ;

    /**
     * Child Name for the name of the calendar associated with the task.
     */
    public static final String CHILD_STATICTEXT_CALNAME   = "calname" ;


     // view name that is per display
    private String viewname = null;
    /**
     * One flag per fetch context stops beginDisplay from executing the model more than once for
     * this instance. Since the view name is fixed at construction, only the flag matching that
     * name is ever set.
     */
    private boolean isOverDueContextExecuted = false;
    private boolean isDueContextExecuted = false;
    private boolean isCompletedContextExecuted = false;
    /**
     * Written by beginIsConfidentialEventDisplay and read by beginIsNotConfidentialEventDisplay,
     * so it holds the answer for whichever tile was checked last. It starts false, so asking the
     * not-confidential question before any confidential check yields false.
     */
    private boolean _notConfidential = false;

    // model is updated in every getTasksPaneModel()
    private TasksPaneModel _tasksPaneModel = null;

    // constants used by logger
    private static Logger _logger = null;
    /**
     * Passed as the source class in every entering and exiting trace call below.
     */
    private static final String CLASS_NAME = "TasksPaneTileView" ;

    // init logger object
    static {
        // Runs once when the class loads, so all instances share one logger.
        _logger = UWCLogger.getLogger("uwc.calclient.view");
    }

    /**
     * Constructor function
     */
    public TasksPaneTileView(View parent, String name) {
        super(parent, name);
	_logger.entering(CLASS_NAME, "TasksPaneTileView" + "(view, " + name + " )");
	// Limits how many tasks are rendered to the constant the parent pagelet class defines.
	setMaxDisplayTiles(TasksPanePageletView.MAX_TASKS_TO_DISPLAY);
        this.viewname = name;
        if (_logger.isLoggable(Level.INFO)) {
            _logger.info("Constructing TasksPaneTileView with name: " + this.viewname);
        }

        // Set the primary model rather than the DefaultModel
        // for the TileView
        setPrimaryModel(getTasksPaneModel(this.viewname));

        // Children are only registered here, after the primary model is set. Each child is
        // actually built later in createChild, which looks up the model by this same view name.
        registerChildren();

	_logger.exiting(CLASS_NAME, "TasksPaneTileView" + "(view, " + name + " )");
    }

    /**
     * Registers all Children on the tiled view.
     */
    protected void registerChildren() {
        _logger.entering(CLASS_NAME,"registerChildren()");
        // Every name registered here needs a matching branch in createChild, because a name
        // without one makes createChild return null.
        registerChild(CHILD_CHECKBOX_SELECTTASK, CheckBox.class);
        registerChild(CHILD_HIDDEN_TASKID, HiddenField.class);
        registerChild(CHILD_HIDDEN_TASK_RID, HiddenField.class);
        registerChild(CHILD_HIDDEN_CALID, HiddenField.class);
        registerChild(CHILD_STATICTEXT_OPENTASK, StaticTextField.class);
        registerChild(CHILD_STATICTEXT_TASKTITLE, StaticTextField.class);
        registerChild(CHILD_STATICTEXT_TASKDUEDATE, StaticTextField.class);
        registerChild(CHILD_STATICTEXT_CALNAME, StaticTextField.class);
        _logger.exiting(CLASS_NAME, "registerChildren()");
    }

    /**
     * Creates child views. This method is called by a Tiled View when
     * a child is requested.
     * @param name of the child that is being requested
     * @return the requested child View, or null if the name is unknown
     */
    protected View createChild(String name) {
        _logger.entering(CLASS_NAME, "createChild()");
       // Each branch binds a child to a model field name. Only the open-task link uses a field
       // name that differs from its child name: "opentask" reads "taskurl".
       if (name.equals(CHILD_STATICTEXT_OPENTASK)) {
            StaticTextField child = new StaticTextField(this,
                                getTasksPaneModel(this.viewname),
                                CHILD_STATICTEXT_OPENTASK,
                                "taskurl",
                                "", null);
            _logger.exiting(CLASS_NAME, "createChild()");
            return child;
        }
       else if (name.equals(CHILD_STATICTEXT_TASKTITLE)) {
            StaticTextField child = new StaticTextField(this,
                                getTasksPaneModel(this.viewname),
                                CHILD_STATICTEXT_TASKTITLE,
                                "tasktitle",
                                "", null);
            _logger.exiting(CLASS_NAME, "createChild()");
            return child;
        }
       else if (name.equals(CHILD_STATICTEXT_TASKDUEDATE)) {
            StaticTextField child = new StaticTextField(this,
                                getTasksPaneModel(this.viewname),
                                CHILD_STATICTEXT_TASKDUEDATE,
                                "duedate",
                                "", null);
            _logger.exiting(CLASS_NAME, "createChild()");
            return child;
        }
        else if (name.equals(CHILD_STATICTEXT_CALNAME)) {
            StaticTextField child = new StaticTextField(this,
                                getTasksPaneModel(this.viewname),
                                CHILD_STATICTEXT_CALNAME,
                                "calname",
                                "", null);
            _logger.exiting(CLASS_NAME, "createChild()");
            return child;
        }
        else if (name.equals(CHILD_CHECKBOX_SELECTTASK)) {
            // The checkbox is checked when its model value is "T", unchecked when it is "F", and
            // defaults to unchecked.
            CheckBox child = new CheckBox(this,
                                getTasksPaneModel(this.viewname),
                                CHILD_CHECKBOX_SELECTTASK,
                                "T", "F", false);
            _logger.exiting(CLASS_NAME, "createChild()");
            return child;
        }
        else if (name.equals(CHILD_HIDDEN_TASKID)) {
            // The three hidden fields carry the task id, recurrence id and calendar id, each read
            // from the model field of the same name.
            HiddenField child = new HiddenField(this,
                                getTasksPaneModel(this.viewname),
                                CHILD_HIDDEN_TASKID,
                                "taskid", "",  null);
            _logger.exiting(CLASS_NAME, "createChild()");
            return child;
        }
        else if (name.equals(CHILD_HIDDEN_TASK_RID)) {
            HiddenField child = new HiddenField(this,
                                getTasksPaneModel(this.viewname),
                                CHILD_HIDDEN_TASK_RID,
                                "taskrid", "",  null);
            _logger.exiting(CLASS_NAME, "createChild()");
            return child;
        }
        else if (name.equals(CHILD_HIDDEN_CALID)) {
            HiddenField child = new HiddenField(this,
                                getTasksPaneModel(this.viewname),
                                CHILD_HIDDEN_CALID,
                                "calid", "",  null);
            _logger.exiting(CLASS_NAME, "createChild()");
            return child;
        }

        // An unknown name falls through to here and returns null without the exiting trace.
        return null;
    }

    /**
     * Get the associated model
     */
    public TasksPaneModel getTasksPaneModel(String viewName) {
	// Every call asks the model manager again and overwrites _tasksPaneModel, so that field always
	// holds the result of the most recent lookup. beginDisplay relies on this when it uses the
	// field directly.
	_logger.entering(CLASS_NAME, "getTasksPaneModel(" + viewName + ")");
        // Lookup model via Model Manager
        this._tasksPaneModel = (TasksPaneModel)
            getRequestContext().getModelManager().getModel(TasksPaneModel.class, viewName);

	_logger.exiting(CLASS_NAME, "getTasksPaneModel(" + viewName + ")");
	return this._tasksPaneModel;
    }

    /**
     * Override to allow conditional tiled display. The
     * CalendarExecutionModelContext is executed only once per view,
     * even if beginDisplay is called again.
     * The views must have a name that matches from getTasksPaneModel(viewName)
     * and the viewName
     */
    public void beginDisplay(DisplayEvent event)
	throws ModelControlException {

        _logger.entering(CLASS_NAME, "beginDisplay()");

        // cannot proceed if model is not created
        if (getPrimaryModel() == null) {
            // The check happens before super.beginDisplay, so a view with no model fails before
            // any base-class display work.
            throw new ModelControlException("Primary model is null");
        }

        // The base display step runs before the model is executed and retrieved.
        super.beginDisplay(event);

        CalendarExecutionModelContext execContext = null;

        if (_logger.isLoggable(Level.FINE)) {
            _logger.fine("Tiled View name: " + this.viewname);
        }
        // With a null name nothing is fetched and the tile index is not reset. With any other
        // name, resetTileIndex runs on every call, even when the fetch was skipped, so tile
        // iteration restarts for each display. A name matching none of the three strings fetches
        // nothing but still resets.
        if(this.viewname != null) {
            // determine what context to set based on view name
            if (this.viewname.equalsIgnoreCase("overdueTasksTileView")) {
                // execute only if not already executed
                if (!isOverDueContextExecuted) {
                    if (_logger.isLoggable(Level.FINE)) {
                    _logger.fine("Setting context for " +  this.viewname);
                    }
                    // Names are compared ignoring case, so "OverdueTasksTileView" also selects the
                    // overdue context.
                    execContext = new CalendarExecutionModelContext(
                        CalendarExecutionModelContext.FETCH_OVERDUE_TASKS_CONTEXT);
                    if (_logger.isLoggable(Level.FINE)) {
                        _logger.fine("Executing the context for " + this.viewname);
                    }
                    // The null check itself calls getTasksPaneModel, which stores the model in
                    // _tasksPaneModel. That is why the next line can use the field without a
                    // second lookup.
                    if (getTasksPaneModel(this.viewname) != null) {
                        _tasksPaneModel.execute(execContext);
                        if (_logger.isLoggable(Level.FINE)) {
                            _logger.fine("Retrieving the data for " + this.viewname);
                        }
                        // Execute runs before retrieve, both with the same context, so retrieve
                        // works on the data that execute fetched.
                        getTasksPaneModel(this.viewname).retrieve(execContext);
                    }
                    else {
                        // When no model is found, the view only logs a warning. No exception is
                        // thrown, and the tile count reported next comes from whatever the view
                        // holds.
                        if (_logger.isLoggable(Level.WARNING)) {
                            _logger.warning("TaskPaneModel obj is null, cannot execute!");
                        }
                    }
                     ((TasksPanePageletView)getParent()).setNumTasks(getNumTiles());
                    // The line above casts the parent to TasksPanePageletView, so this view must
                    // sit under that pagelet. The flag is set even when the lookup failed, so a
                    // missing model is not retried on later beginDisplay calls of this instance.
                    isOverDueContextExecuted = true;
                }
            }
            else if (this.viewname.equalsIgnoreCase("currentContextDueTasksTileView")) {
                // This is the same execute-once pattern, using the due-tasks context and its own
                // flag.
                if (!isDueContextExecuted) {
                    if (_logger.isLoggable(Level.FINE)) {
                        _logger.fine("Setting context for " + this.viewname);
                    }
                    execContext = new CalendarExecutionModelContext(
                        CalendarExecutionModelContext.FETCH_DUE_TASKS_CONTEXT);
                    if (_logger.isLoggable(Level.FINE)) {
                        _logger.fine("Executing the context for " + this.viewname);
                    }
                    if (getTasksPaneModel(this.viewname) != null) {
                        getTasksPaneModel(this.viewname).execute(execContext);
                        if (_logger.isLoggable(Level.FINE)) {
                            _logger.fine("Retrieving the data for " + this.viewname);
                        }
                        getTasksPaneModel(this.viewname).retrieve(execContext);
                    }
                    else {
                        if (_logger.isLoggable(Level.WARNING)) {
                            _logger.warning("TaskPaneModel obj is null, cannot execute!");
                        }
                    }
                     ((TasksPanePageletView)getParent()).setNumTasks(getNumTiles());
                    // Marks the due-tasks fetch as done for this instance, whether or not the
                    // model was found.
                    isDueContextExecuted = true;
                }
            }
            else if (this.viewname.equalsIgnoreCase("completedTasksTileView")) {
                // This is the same execute-once pattern, using the completed-tasks context and its
                // own flag.
                if (!isCompletedContextExecuted) {
                    if (_logger.isLoggable(Level.FINE)) {
                        _logger.fine("Setting context for " + this.viewname);
                    }
                    execContext = new CalendarExecutionModelContext(
                        CalendarExecutionModelContext.FETCH_COMPLETED_TASKS_CONTEXT);
                    // In this branch the execute trace is written only when the model exists, but
                    // the call order is the same as in the other branches.
                    if (getTasksPaneModel(this.viewname) != null) {
                        if (_logger.isLoggable(Level.FINE)) {
                            _logger.fine("Executing the context for " + this.viewname);
                        }
                        getTasksPaneModel(this.viewname).execute(execContext);
                        if (_logger.isLoggable(Level.FINE)) {
                            _logger.fine("Retrieving the data for " + this.viewname);
                        }
                        getTasksPaneModel(this.viewname).retrieve(execContext);
                    }
                    else {
                        if (_logger.isLoggable(Level.WARNING)) {
                            _logger.warning("TaskPaneModel obj is null, cannot execute!");
                        }
                    }
                     ((TasksPanePageletView)getParent()).setNumTasks(getNumTiles());
                    // Marks the completed-tasks fetch as done for this instance, whether or not
                    // the model was found.
                    isCompletedContextExecuted = true;
                }
            }
            // reset tile index before exiting the method
            resetTileIndex();
        }

        _logger.exiting(CLASS_NAME, "beginDisplay()");

    }

    /**
     * Permissions based rendering
     * @return true if the task can be deleted, false if not.
     */
    public boolean beginCanDeleteTaskDisplay(ChildDisplayEvent theEvent) {

        _logger.entering(CLASS_NAME, "beginCanDeleteTaskDisplay()");

        String canDeleteEvent = null;
        // Reads "deleteable" from the model for the tile being displayed. getTasksPaneModel is
        // assumed to return non-null here, because getValue is called on it without a check.
        canDeleteEvent = (String)getTasksPaneModel(this.viewname).getValue("deleteable");

        // A null or empty value counts as not deleteable.
        if ((canDeleteEvent != null) && ( canDeleteEvent.length() > 0 )) {
            if (_logger.isLoggable(Level.INFO)) {
                _logger.info("Is Task Deleteable ? " + canDeleteEvent);
            }
            // The comparison ignores case, so "T" or "t" returns true. Any other non-empty value,
            // such as "F", returns false.
            if (canDeleteEvent.equalsIgnoreCase("T")) {
                _logger.exiting(CLASS_NAME, "beginCanDeleteTaskDisplay()");
                return true;
            }
            _logger.exiting(CLASS_NAME, "beginCanDeleteTaskDisplay()");
            return false;
        }

        _logger.exiting(CLASS_NAME, "beginCanDeleteTaskDisplay()");
        return false;

    }

    /**
     * Permissions based rendering
     * @return true if the event is Confidential, false if not.
     */
    public boolean beginIsConfidentialEventDisplay(ChildDisplayEvent theEvent) {

        _logger.entering(CLASS_NAME, "beginIsConfidentialEventDisplay()");

        String isnotConfidentialEvent = null;
        // Reads "isConfidential" from the model for the current tile. As in the deleteable check,
        // the lookup result is used without a null check.
        isnotConfidentialEvent = (String)getTasksPaneModel(this.viewname).getValue("isConfidential");

        if ((isnotConfidentialEvent != null) && ( isnotConfidentialEvent.length() > 0 )) {
            if (_logger.isLoggable(Level.INFO)) {
                _logger.info("Is Task Confidential ? " + isnotConfidentialEvent);
            }
            // A value of "T" or "t" means confidential: it returns true and records
            // _notConfidential as false, so the companion hook returns false for this tile.
            if (isnotConfidentialEvent.equalsIgnoreCase("T")) {
                _logger.exiting(CLASS_NAME, "beginCanModifyTaskDisplay()");
                _notConfidential = false;
                return true;
            }
            if (_logger.isLoggable(Level.FINE)) {
                _logger.fine("Task is not Confidential");
            }
            _logger.exiting(CLASS_NAME, "beginCanModifyTaskDisplay()");
            // Any other non-empty value, such as "F", records the tile as not confidential and
            // returns false.
            _notConfidential = true;
            return false;
        }

        // A null or empty value is treated the same as a non-"T" value: not confidential, with
        // _notConfidential set to true.
        if (_logger.isLoggable(Level.FINE)) {
            _logger.fine("Task is not Confidential");
        }
        _logger.exiting(CLASS_NAME, "beginCanModifyTaskDisplay()");
        _notConfidential = true;
        return false;

    }

    /**
     * Used by Jato Views for tile display, because beginIsConfidentialEventDisplay
     * stores its result in a field of this class, which is not accessible by the view
     * otherwise.
     */
     public boolean beginIsNotConfidentialEventDisplay(ChildDisplayEvent theEvent) {

        // No model read happens here. The answer comes entirely from the last call to
        // beginIsConfidentialEventDisplay.
        _logger.entering(CLASS_NAME, "beginIsNotConfidentialEventDisplay()");

        _logger.exiting(CLASS_NAME, "beginIsNotConfidentialEventDisplay()");
        // For example, if the confidential hook saw "F" for this tile, the field is true and this
        // tile shows as not confidential. If the hook has not run for this tile, the value left by
        // the previous tile is returned.
        return _notConfidential;
	 }
}
