package com.sun.uwc.calclient;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.RequestHandlingTiledViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.JspChildDisplayEvent;
import com.meltatra.jato.view.html.CheckBox;
import com.meltatra.jato.view.html.ComboBox;
import com.meltatra.jato.view.html.HiddenField;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.uwc.calclient.model.TasksListModel;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;
import com.sun.uwc.common.util.UWCUtils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * View for a tile in a Tasks list in Calendar application.
 *
 */
public class TasksTileView extends RequestHandlingTiledViewBase {
    //--------------------------------------------------------------------------
    // Child constants
    //--------------------------------------------------------------------------
    public static final String CHILD_TASK_CALID   = "TaskCalID";
    public static final String CHILD_TASK_UID   = "TaskUID";
    public static final String CHILD_TASK_RID   = "TaskRID";
    public static final String CHILD_TASK_TIME_ZONE = "TaskTZN";
    public static final String CHILD_SELECT_TASK = "SelectTask";
    public static final String CHILD_PRIORITY = "Priority";
    public static final String CHILD_TITLE = "Title";
    public static final String CHILD_VIEW_TASK_URL = "ViewTaskUrl";
    public static final String CHILD_OWNER_NAME = "OwnerName";
    public static final String CHILD_CALENDAR_NAME = "CalendarName";
    public static final String CHILD_DUE_DATE = "DueDate";
    public static final String CHILD_DUE_TIME = "DueTime";
    public static final String CHILD_PERCENT_STATUS = "PercentStatus";
    public static final String CHILD_PERCENT_STATUS_AS_TEXT = "PercentStatusAsText";
    public static final String CHILD_PREVIOUS_PERCENT_STATUS = "PreviousPercentStatus";
    public static final String CHILD_CATEGORY = "Category";
    public static final String CHILD_EDIT_TASK_URL = "EditTaskUrl";
    
    //--------------------------------------------------------------------------
    // Class variables
    //--------------------------------------------------------------------------
    private static transient Logger _log = null;
    
    //--------------------------------------------------------------------------
    // Instance variables
    //--------------------------------------------------------------------------
    private transient String _methodTitle = null;
    /**
     * A non-null value here also marks that initializeData has already run.
     */
    private transient RequestContext _reqCtx = null;
    private transient UWCPreferences _rb = null;
    
    //--------------------------------------------------------------------------
    // Model management
    //--------------------------------------------------------------------------
    private transient TasksListModel _tasksListModel = null;
    
    // Define a constant for the class name for logging
    private final static String CLASS_NAME = "TasksTileView";
    
    
    //--------------------------------------------------------------------------
    // Initialization
    //--------------------------------------------------------------------------
    static {
        // A single logger is shared by all instances and created once when the class loads.
        _log = UWCLogger.getLogger("uwc.calclient.view");
    }
    /**
     * Creates a new <code>TasksTileView</code> instance.
     *
     */
    public TasksTileView(View owner, String name, TasksListModel model) {
        // The model is stored and made primary before children are registered, so every child
        // created later binds to this same model.
        super (owner, name);
        _tasksListModel = model;
        setPrimaryModel(_tasksListModel);
        
        registerChildren();
    }
    //--------------------------------------------------------------------------
    // RequestHandling Tiled View implementation
    //--------------------------------------------------------------------------
    /**
     * Register all the tiled child views
     */
    protected void registerChildren() {
        // The class registered for each name must match the type that createChild returns for it.
        registerChild(CHILD_TASK_CALID, HiddenField.class);
        registerChild(CHILD_TASK_UID, HiddenField.class);
        registerChild(CHILD_TASK_RID, HiddenField.class);
        registerChild(CHILD_TASK_TIME_ZONE, HiddenField.class);
        registerChild(CHILD_SELECT_TASK, CheckBox.class);
        registerChild(CHILD_PRIORITY, StaticTextField.class);
        registerChild(CHILD_TITLE, StaticTextField.class);
        registerChild(CHILD_VIEW_TASK_URL, StaticTextField.class);
        registerChild(CHILD_OWNER_NAME, StaticTextField.class);
        registerChild(CHILD_CALENDAR_NAME, StaticTextField.class);
        registerChild(CHILD_DUE_DATE, StaticTextField.class);
        registerChild(CHILD_DUE_TIME, StaticTextField.class);
        registerChild(CHILD_PERCENT_STATUS, ComboBox.class);
        registerChild(CHILD_PERCENT_STATUS_AS_TEXT, StaticTextField.class);
        registerChild(CHILD_PREVIOUS_PERCENT_STATUS, HiddenField.class);
        registerChild(CHILD_CATEGORY, StaticTextField.class);
        registerChild(CHILD_EDIT_TASK_URL, StaticTextField.class);
    }
    
    /**
     * This method is called only when we want to create the child views
     *
     */
    protected View createChild(String name) {
        // The resource bundle must be loaded before the PercentStatus combo box is built. _reqCtx
        // stays null when no request context was found, so this retries on each call.
        if (null == _reqCtx) {
            // Following method should be called for initializing resource bundle
            initializeData();
        }
        // Each constant's value doubles as the bound model field name, except SelectTask. A new
        // constant must be added both here and in registerChildren.
        if (name.equals(CHILD_TASK_CALID)) {
            return new HiddenField(this, _tasksListModel, "TaskCalID",
                    "TaskCalID", null);
        } else if (name.equals(CHILD_TASK_UID)) {
            return new HiddenField(this, _tasksListModel, "TaskUID",
                    "TaskUID", null);
        } else if (name.equals(CHILD_TASK_RID)) {
            return new HiddenField(this, _tasksListModel, "TaskRID",
                    "TaskRID", null);
        } else if (name.equals(CHILD_TASK_TIME_ZONE)) {
            return new HiddenField(this, _tasksListModel, "TaskTZN",
                    "TaskTZN", null);
        } else if (name.equals(CHILD_SELECT_TASK)) {
            // The check box reads and writes the model field IsTaskSelected, not SelectTask.
            // "true" is the checked value, "false" the unchecked one, and it starts unchecked.
            return new CheckBox(this, _tasksListModel, "SelectTask",
                    "IsTaskSelected",
                    "true", "false", false, null);
        } else if (name.equals(CHILD_PRIORITY)) {
            return new StaticTextField(this, _tasksListModel, "Priority",
                    "Priority", null);
        } else if (name.equals(CHILD_TITLE)) {
            return new StaticTextField(this, _tasksListModel, "Title",
                    "Title", null);
        } else if (name.equals(CHILD_VIEW_TASK_URL)) {
            return new StaticTextField(this, _tasksListModel, "ViewTaskUrl",
                    "ViewTaskUrl", null);
        } else if (name.equals(CHILD_OWNER_NAME)) {
            return new StaticTextField(this, _tasksListModel, "OwnerName",
                    "OwnerName", null);
        } else if (name.equals(CHILD_CALENDAR_NAME)) {
            return new StaticTextField(this, _tasksListModel, "CalendarName",
                    "CalendarName", null);
        } else if (name.equals(CHILD_DUE_DATE)) {
            return new StaticTextField(this, _tasksListModel, "DueDate",
                    "DueDate", null);
        } else if (name.equals(CHILD_DUE_TIME)) {
            return new StaticTextField(this, _tasksListModel, "DueTime",
                    "DueTime", null);
        } else if (name.equals(CHILD_PERCENT_STATUS)) {
            ComboBox cb = new ComboBox(this, _tasksListModel, "PercentStatus",
                    "PercentStatus", (String) null);
            // The same value array is passed twice, so each option's stored value matches the
            // value it is built from. Labels are looked up with the "uwc-calclient-task-percent-"
            // prefix in _rb, which is null if loading the bundle failed.
            cb.setOptions(UWCUtils.getLocalizedOptionList(_rb, "uwc-calclient-task-percent-",
                    TasksListModel.calendarTaskPercentValues, TasksListModel.calendarTaskPercentValues));
            return cb;
        } else if (name.equals(CHILD_PERCENT_STATUS_AS_TEXT)) {
            return new StaticTextField(this, _tasksListModel, "PercentStatusAsText",
                    "PercentStatusAsText", null);
        } else if (name.equals(CHILD_PREVIOUS_PERCENT_STATUS)) {
            return new HiddenField(this, _tasksListModel, "PreviousPercentStatus",
                    "PreviousPercentStatus", null);
        } else if (name.equals(CHILD_CATEGORY)) {
            return new StaticTextField(this, _tasksListModel, "Category",
                    "Category", null);
        } else if (name.equals(CHILD_EDIT_TASK_URL)) {
            return new StaticTextField(this, _tasksListModel, "EditTaskUrl",
                    "EditTaskUrl", null);
        }  else {
            // A name not handled above gets no child view.
            return null;
        }
    }
    
    
    //--------------------------------------------------------------------------
    // Model management methods
    //--------------------------------------------------------------------------
    /**
     * Overridden to load the tasks before the tiles are displayed.
     */
    public void beginDisplay(DisplayEvent event) throws ModelControlException {
        final String mt="beginDisplay()";
        _log.entering(CLASS_NAME, mt);
        // Initialization runs lazily because the request context may not be available while the
        // view is being constructed.
        if (null == _reqCtx) {
            // Following method should be called for initializing resource bundle
            initializeData();
        }
        
        // If primary model is null, go to the error view.
        if(null == getPrimaryModel()) {
            _log.severe("ERROR: Primary model is null");
            // The error view is requested, but execution continues into the display and retrieve
            // steps below.
            UWCApplicationHelper.gotoErrorView(_reqCtx,
                    "uwc-calclient-error-tasksview-cannot-obtain-tasks-data", null);
        }
        // The superclass display runs first, then the task list is loaded with the to-do context.
        super.beginDisplay(event);
        _tasksListModel.retrieve(new CalendarExecutionModelContext(CalendarExecutionModelContext.LOAD_TODO_CONTEXT));
        
        // The tile index is reset after retrieval so that tile iteration starts at the first
        // loaded task.
        resetTileIndex();
        _log.exiting(CLASS_NAME, mt);
    }
    
    
    //--------------------------------------------------------------------------
    // TiledView Event handling methods
    //--------------------------------------------------------------------------
    /**
     * Event handler for begin of child Display Event
     * HasAlarm: Boolean value to indicate whether this particular task has reminder
     */
    public boolean beginHasAlarmDisplay(ChildDisplayEvent event) {
        return getBooleanProperty("IsReminding");
    }
    
    /**
     * Event handler for begin of child Display Event
     * IsConfidential: Boolean value to indicate whether this particular task is confidential
     */
    public boolean beginIsConfidentialDisplay(ChildDisplayEvent event) {
        return getBooleanProperty("IsConfidential");
    }
    
    /**
     * Event handler for begin of child Display Event
     * IsNotConfidential: Boolean value to indicate whether this particular task is not confidential
     */
    public boolean beginIsNotConfidentialDisplay(ChildDisplayEvent event) {
        // Because of the negation, a task whose IsConfidential value is absent or not "true"
        // counts as not confidential.
        return !getBooleanProperty("IsConfidential");
    }
    
    /**
     * Event handler for begin of child Display Event
     * IsRecurring: Boolean value to indicate whether this particular task is recurring or not
     */
    public boolean beginIsRecurringDisplay(ChildDisplayEvent event) {
        return getBooleanProperty("IsRecurring");
    }
    
    /**
     * Event handler for begin of child Display Event
     * IsPublic: Boolean value to indicate whether this particular task is public or not
     */
    public boolean beginIsPublicDisplay(ChildDisplayEvent event) {
        return getBooleanProperty("IsPublic");
    }
    
    /**
     * Event handler for begin of child Display Event
     * IsExternal: Boolean value to indicate whether this task is external
     */
    public boolean beginIsExternalDisplay(ChildDisplayEvent event) {
        return getBooleanProperty("IsExternal");
    }
        
    /**
     * Event handler for begin of child Display Event
     * IsWritable: Boolean value to indicate whether we have write access on this task
     */
    public boolean beginIsWritableDisplay(ChildDisplayEvent event) {
        return getBooleanProperty("IsWritable");
    }

    /**
     * Event handler for begin of child Display Event
     * IsNotWritable: Boolean value to indicate whether we have no write access on this task
     */
    public boolean beginIsNotWritableDisplay(ChildDisplayEvent event) {
        // Because of the negation, a task with no usable IsWritable value is shown as not
        // writable.
        return !getBooleanProperty("IsWritable");
    }
		        
    /**
     * Event handler for begin of child Display Event
     * CanDelete: whether the user can delete this task
     */
    public boolean beginCanDeleteDisplay(ChildDisplayEvent event) {
        boolean retVal = getBooleanProperty("CanDelete");
        
        // When deletion is not allowed, a non-breaking space is written before returning false so
        // the table cell still renders with content. The cast assumes the event comes from a JSP
        // page; a write failure is ignored and the cell is simply left empty.
        if(false == retVal) {
            // Condition expression is false so write &nbsp
            try {
                ((JspChildDisplayEvent)event).getPageContext().getOut().print("&nbsp;");
            } catch (IOException ex) {
                // Ignore
            }
        }
        return retVal;
    }
    
    /**
     * Event handler for begin of child Display Event
     * firstColumnStyleDisplay: table cell style
     */
    public boolean beginFirstColumnStyleDisplay(ChildDisplayEvent event) {
        // Unlike the other column handlers, this one always returns true after writing a class, so
        // the first column always gets a style and only the last row gets the "Lst" variant.
        boolean last = getBooleanProperty("IsLastRow");
        if (_log.isLoggable(Level.FINEST));
        try {
            // An IOException while writing returns false, which skips the guarded content for this
            // cell.
            if(last)
                ((JspChildDisplayEvent)event).getPageContext().getOut().print("class=\"TblTdCl1Lst\"");
            else
                ((JspChildDisplayEvent)event).getPageContext().getOut().print("class=\"TblTdCl1\"");
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
    
    /**
     * Event handler for begin of child Display Event
     * priorityColumnStyleDisplay: Display table cell style for priority
     */
    public boolean beginPriorityColumnStyleDisplay(ChildDisplayEvent event) {
        // The sort criteria is matched case-insensitively against both the ascending and
        // descending names, so the column is styled as sorted in either direction.
        if(!"PriorityAscending".equalsIgnoreCase(_tasksListModel.getSortCriteria()) &&
                !"PriorityDescending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            return processColumnStyleProps(event, false);
        } else
            return processColumnStyleProps(event, true);
    }
    
    /**     Event handler for begin of child Display Event
     * titleColumnStyleDisplay: Display table cell style for title
     */
    public boolean beginTitleColumnStyleDisplay(ChildDisplayEvent event) {
        if(!"TitleAscending".equalsIgnoreCase(_tasksListModel.getSortCriteria()) &&
                !"TitleDescending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            return processColumnStyleProps(event, false);
        } else
            return processColumnStyleProps(event, true);
    }
    
    /**
     * Event handler for begin of child Display Event
     * dateColumnStyleDisplay: Display table cell style for due date
     */
    public boolean beginDueDateColumnStyleDisplay(ChildDisplayEvent event) {
        if(!"DueDateAscending".equalsIgnoreCase(_tasksListModel.getSortCriteria()) &&
                !"DueDateDescending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            return processColumnStyleProps(event, false);
        } else
            return processColumnStyleProps(event, true);
    }
    
    /**
     * Event handler for begin of child Display Event
     * statusColumnStyleDisplay: Display table cell style for percent complete
     */
        public boolean beginStatusColumnStyleDisplay(ChildDisplayEvent event) {
        if(!"PercentStatusAscending".equalsIgnoreCase(_tasksListModel.getSortCriteria()) &&
                !"PercentStatusDescending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            return processColumnStyleProps(event, false);
        } else
            return processColumnStyleProps(event, true);
    }
    
    /**
     * Event handler for begin of child Display Event
     * categoryColumnStyleDisplay: Display table cell style for category column
     */
    public boolean beginCategoryColumnStyleDisplay(ChildDisplayEvent event) {
        if(!"CategoryAscending".equalsIgnoreCase(_tasksListModel.getSortCriteria()) &&
                !"CategoryDescending".equalsIgnoreCase(_tasksListModel.getSortCriteria())) {
            return processColumnStyleProps(event, false);
        } else
            return processColumnStyleProps(event, true);
    }
    
    /**
     * Event handler for begin of child Display Event
     * normalColumnStyleDisplay: Process column style for columns that are never sorted
     */
    public boolean beginNormalColumnStyleDisplay(ChildDisplayEvent event) {
        // Columns that are never sorted still get the last-row class; on any other row this
        // returns false and no class is written.
        return processColumnStyleProps(event, false);
    }
    
    /**
     * Writes the cell style class for a sorted and/or last-row cell;
     * returns false when no style applies.
     */
    public boolean processColumnStyleProps(ChildDisplayEvent event, boolean sorted) {
        boolean last = getBooleanProperty("IsLastRow");
        try {
            // The checks run in this order, so a sorted last-row cell gets the combined class
            // rather than either single one. Example: sorted=true, IsLastRow="true" writes
            // TblTdSrtLst; sorted=false, IsLastRow="false" writes nothing and returns false.
            if(last && sorted) 
                ((JspChildDisplayEvent)event).getPageContext().getOut().print("class=\"TblTdSrtLst\"");
            else if(sorted)
                ((JspChildDisplayEvent)event).getPageContext().getOut().print("class=\"TblTdSrt\"");
            else if(last)
                ((JspChildDisplayEvent)event).getPageContext().getOut().print("class=\"TblTdLst\"");
            else
                return false;
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
    
    private void initializeData() {
        // This method is called for initializing data in the view.
        _reqCtx = getRequestContext();
        // Leaving _reqCtx null here makes callers try initialization again on the next call.
        if (null == _reqCtx) {
            _log.severe("_reqCtx: Couldn't get RequestContext object: Can't proceed further with initializing data..");
            return;
        }
        try {
            _rb = UWCUserHelper.getResourceBundle(_reqCtx);
        } catch (UWCException ue) {
            // When the bundle cannot be loaded, _rb stays null and the error is logged.
            _log.log(Level.SEVERE, "Couldn't get resource bundle for the user", ue);
            _rb = null;
        }
    }

    /**
     * A flag the model does not supply always reads as false, which also drives the negated
     * handlers below.
     */
    private boolean getBooleanProperty(String propName) {
        boolean retVal = false;
        // The model value is cast to String, so the model must hold a String (or null) under this
        // name. Only a case-insensitive "true" gives true; null, a missing field or any other text
        // such as "yes" or "1" gives false.
        String cond = (String)_tasksListModel.getValue(propName);
        if("true".equalsIgnoreCase(cond)) {
            retVal = true;
        }
        return retVal;
    }
}
