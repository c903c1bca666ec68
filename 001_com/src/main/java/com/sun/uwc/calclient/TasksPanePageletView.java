/*
 * Drives a tasks pane that lists overdue, due and completed to-dos in three TasksPaneTileView
 * children and lets the user complete or delete the checked ones. During display, beginDisplay
 * reads the three to-do lists from the calendar base model to decide whether anything is shown.
 * The begin...Display callbacks then answer visibility questions from that state and from the
 * count passed to setNumTasks. When that count exceeds the display limit, a link to the full tasks
 * view is built from the parent view's page session attributes and cached for the rest of the
 * display. On a complete or delete request, checked rows of the overdue and due tiles go one by
 * one through a shared TasksModel, the first failure's error code is kept, and control forwards
 * back to the parent view bean with any error written to its page session.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.RequestHandlingViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.meltatra.jato.view.html.Button;
import com.meltatra.jato.view.html.CheckBox;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.uwc.calclient.model.CalendarBaseModel;
import com.sun.uwc.calclient.model.TasksModel;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalUserPreferencesModel;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Instance fields carry state from beginDisplay to the child display callbacks that follow, and
 * hold lazily fetched models that this view instance reuses.
 */
public class TasksPanePageletView extends RequestHandlingViewBase {
   
    //--------------------------------------------------------------------------
    
    /** The class name */
    public static final String CLASS_NAME="TasksPanePageletView";    
    
    // TileView child
    public static final String CHILD_OVERDUE_TASKS_TILED_VIEW="overdueTasksTileView";
    public static final String CHILD_CURR_CTX_DUE_TASKS_TILED_VIEW="currentContextDueTasksTileView";    
    public static final String CHILD_COMPLETED_TASKS_TILED_VIEW="completedTasksTileView";    
    
    // Button
    public static final String CHILD_BUTTON_DELETE="delete";
    public static final String CHILD_BUTTON_COMPLETE="complete";
    
    // StaticText
    public static final String CHILD_STATICTEXT_TODAY="today";
    public static final String CHILD_STATICTEXT_MORETASKS="moretasks";    
    
    // Maximum number of todos to be displayed at a time
    public static int MAX_TASKS_TO_DISPLAY = 5;
    
    // URL for TasksView
    private static final String TASKS_VIEW_URL = "../calclient/Tasks?";
    
    // Number of TODOs fetched from the model
    private int _numTasks = 0;
        
    // Holds count of overduetodos
    private int totOverDueCount = 0;
    
    // Holds count of not overduetodos in the selected context
    private int totDueCount = 0;
    
    //Holds count of completed todos in selected context 
    private int totCompCount = 0;    
       
    //Whether there are no todos to display
    private boolean _emptyTodos = false;    
    
    // Uwc logger
    private static Logger uwcLogger = null;
    
    static {
        // Shared by every instance; it is set once when the class loads, before any constructor
        // can log through it.
        uwcLogger = UWCLogger.getLogger("uwc.calclient.view");
    }
    
    // The CalUserPrefsModel object
    private CalUserPreferencesModel _calUserPrefsObj = null;
    
    //The UWCPreferences object
    private UWCPreferences _uwcResBundleObj = null;
    
    // The TasksModel object
    private TasksModel _tasksModelObj = null;
    
    // Error code of the first task that could not be processed in the current request
    private String _taskErrorCode = null;
    
        
    // Stores the context of parent view
    private String parentCtx = null;
    
    // Stores the Url for more... link to Tasks View
    private String _moreTasksUrl = null;
        
    //--------------------------------------------------------------------------
    /**
     * Constructor
     *
     */
    public TasksPanePageletView(View parent, String name) {
        super(parent, name);
        uwcLogger.entering(CLASS_NAME, "TasksPanePageletView()");
        // Children must be registered before the framework asks for them by name; createChild then
        // builds each one when it is first requested.
        registerChildren();
        uwcLogger.exiting(CLASS_NAME, "TasksPanePageletView()");
    }
    //--------------------------------------------------------------------------
    /**
     * registerChildren method
     */
    protected void registerChildren() {
        uwcLogger.entering(CLASS_NAME,"registerChildren()");
        // The three tiles share one class and differ only by name; processSelectedTasks looks two
        // of them up by these constants, so renaming one changes which rows a request touches.
        registerChild(CHILD_OVERDUE_TASKS_TILED_VIEW,
                TasksPaneTileView.class);
        registerChild(CHILD_CURR_CTX_DUE_TASKS_TILED_VIEW,
                TasksPaneTileView.class);
        registerChild(CHILD_COMPLETED_TASKS_TILED_VIEW,
                TasksPaneTileView.class);
         registerChild(CHILD_BUTTON_COMPLETE,
                Button.class);
         registerChild(CHILD_BUTTON_DELETE,
                Button.class);
         registerChild(CHILD_STATICTEXT_MORETASKS,
                StaticTextField.class);
         registerChild(CHILD_STATICTEXT_TODAY,
                StaticTextField.class);
         uwcLogger.exiting(CLASS_NAME,"registerChildren()");
    }
    
    /**
     * createChild method
     */
    protected View createChild(String name) {
        uwcLogger.entering(CLASS_NAME,"createChild()");
        View child = null;
        // Matching is exact and case-sensitive; a name not registered above yields null.
        if (name.equals(CHILD_OVERDUE_TASKS_TILED_VIEW)) {
            child = new TasksPaneTileView(this, CHILD_OVERDUE_TASKS_TILED_VIEW);
            uwcLogger.exiting(CLASS_NAME,"createChild()");
        } else if (name.equals(CHILD_CURR_CTX_DUE_TASKS_TILED_VIEW)) {
            child = new TasksPaneTileView(this,CHILD_CURR_CTX_DUE_TASKS_TILED_VIEW);
        } else if (name.equals(CHILD_COMPLETED_TASKS_TILED_VIEW)) {
            child = new TasksPaneTileView(this,CHILD_COMPLETED_TASKS_TILED_VIEW);
        } else if (name.equals(CHILD_STATICTEXT_MORETASKS)) {
            // The more-tasks text starts empty and is filled only by constructMoreTasksUrl, when a
            // limit is exceeded.
            child = new StaticTextField(this,CHILD_STATICTEXT_MORETASKS,"");
        } else  if (name.equals(CHILD_BUTTON_COMPLETE)) {
            child = new Button(this, CHILD_BUTTON_COMPLETE, null);
        } else if (name.equals(CHILD_BUTTON_DELETE)) {
            child = new Button(this, CHILD_BUTTON_DELETE, null);
        } else if (name.equals(CHILD_STATICTEXT_TODAY)) {
            child = new StaticTextField(this,CHILD_STATICTEXT_TODAY,"");
        } else {
            child = null;
        }
        return child;
    }
    
    /**
     * mapRequestParameters method
     */
    public void mapRequestParameters(HttpServletRequest request) throws ModelControlException {
        uwcLogger.entering(CLASS_NAME,"mapRequestParameters()");
        // Only delegates to the base class; this view adds no mapping of its own.
        super.mapRequestParameters(request);
        uwcLogger.exiting(CLASS_NAME,"mapRequestParameters()");    
    }
    
    /**
     * setViewContext method
     */
    public void setViewContext(String parentContext) {
        uwcLogger.entering(CLASS_NAME,"setViewContext()");        
        // Read later by beginDisplay for the heading label and by constructMoreTasksUrl for the
        // viewctx parameter, so it has to be set before display for either to use it.
        this.parentCtx = parentContext;
        uwcLogger.exiting(CLASS_NAME,"setViewContext()");        
    }
    
    /**
     * setNumTasks method
     */
    public void setNumTasks(int numTasks) {
        uwcLogger.entering(CLASS_NAME,"setNumTasks()");
        // Negative counts clamp to zero, so beginNoTasksDisplay treats them as no tasks; e.g. -3
        // stores 0 and 7 stores 7.
        if (numTasks <=0) {
            _numTasks=0;
        } else {
           _numTasks = numTasks;
        }
        uwcLogger.exiting(CLASS_NAME,"setNumTasks()");        
    }
    
    /**
     * setEmptyTasks method
     */
    public void setEmptyTasks(boolean isEmpty) {
        uwcLogger.entering(CLASS_NAME,"setEmptyTasks()");
        // beginDisplay recomputes this flag from the model lists, so a value set here is
        // overwritten once display begins.
        _emptyTodos = isEmpty;
        uwcLogger.exiting(CLASS_NAME,"setEmptyTasks()");        
    }

    
    /**
     * beginDisplay method
     */
    public void beginDisplay(DisplayEvent event) throws ModelControlException {

        uwcLogger.entering(CLASS_NAME,"beginDisplay()");
        // The base class runs first; the cache reset below makes constructMoreTasksUrl rebuild the
        // link once per display rather than reuse one from an earlier pass.
        super.beginDisplay(event);
        // A null context or "day" in any case leaves the heading text as it is; "week" or "month"
        // replace it with a localized label, passing the English text as the second argument; any
        // other context also leaves it unchanged.
        if ((parentCtx != null) && (!parentCtx.equalsIgnoreCase("day")))  {
            if (parentCtx.equalsIgnoreCase("week")) {
                String text = getUWCResourceBundle().get("uwc-calclient-view-ThisWeekLabel","This Week");
                setDisplayFieldValue(CHILD_STATICTEXT_TODAY, text);
            } else if (parentCtx.equalsIgnoreCase("month")) {
                String text = getUWCResourceBundle().get("uwc-calclient-view-ThisMonthLabel","This Month");
                setDisplayFieldValue(CHILD_STATICTEXT_TODAY, text);
            }
        } 
               
        //moreTasksUrl need to be released
        _moreTasksUrl = null;
            
        //get the handle of calendarBaseModel
        CalendarBaseModel calModel = UWCUserHelper.getCalendarBaseModel(getRequestContext());
        
        //initialize the ArrayList to null
        ArrayList tasksForDate = null;
        
        //fetch over due todos 
        tasksForDate = calModel.getOverDueTodos();
        //check if tasksForDate contains todos    
        if (tasksForDate != null && tasksForDate.size() > 0)
            totOverDueCount = tasksForDate.size();
            
        //initialize the ArrayList to null
        tasksForDate = null;
        
        //ftech all not overdue todos
        tasksForDate = calModel.getDueTodos();
        //check if tasksForDate contains todos
        if (tasksForDate != null && tasksForDate.size() > 0)
            totDueCount = tasksForDate.size();

        //initialize the ArrayList to null
        tasksForDate = null;
       
        //get the completed todos
        tasksForDate = calModel.getCompletedTodos();
         //check if tasksForDate contains todos
        if (tasksForDate != null && tasksForDate.size() > 0)
            totCompCount = tasksForDate.size();
        
        // Each count above is assigned only when its list is non-null and non-empty; otherwise the
        // field keeps its earlier value, which is zero on a new instance. Overdue or due to-dos
        // always make the pane non-empty; completed ones count only when the user preference reads
        // "true" in any case. E.g. counts 0, 0 and 3 with preference "TRUE" give false, while
        // "false" or null give true.
        if ((totOverDueCount > 0) || (totDueCount > 0))
            _emptyTodos = false;
        else if (totCompCount > 0) {
            CalUserPreferencesModel calUserModel = getCalUserPrefsModel();
            String showCompl = calUserModel.getShowCompletedTasks();
            if (showCompl != null && showCompl.equalsIgnoreCase("true"))
                _emptyTodos = false;
            else
                _emptyTodos = true;
        } else 
            _emptyTodos = true;
                
        if (uwcLogger.isLoggable(Level.INFO)) 
            uwcLogger.info("Do we have some todos for display?"+(!_emptyTodos));
        uwcLogger.exiting(CLASS_NAME,"beginDisplay()");    
    }
    
   /**
     * beginIsEmptyTasksDisplay method
     */ 
    public boolean beginIsEmptyTasksDisplay(ChildDisplayEvent event) {
        // This and beginIsNotEmptyTasksDisplay only read the flag computed in beginDisplay, so
        // they are exact complements and are meaningful only after it has run.
        uwcLogger.entering(CLASS_NAME,"beginIsEmptyTasksDisplay()");
        uwcLogger.exiting(CLASS_NAME,"beginIsEmptyTasksDisplay()");        
        return _emptyTodos;
    }

    /**
     * beginIsNotEmptyTasksDisplay method
     */ 
    public boolean beginIsNotEmptyTasksDisplay(ChildDisplayEvent event) {
        uwcLogger.entering(CLASS_NAME,"beginIsNotEmptyTasksDisplay()");
        uwcLogger.exiting(CLASS_NAME,"beginIsNotEmptyTasksDisplay()");        
        return !_emptyTodos;
    }
    
    /**
     * beginNoTasksDisplay method
     */ 
    public boolean beginNoTasksDisplay(ChildDisplayEvent event) {
        uwcLogger.entering(CLASS_NAME,"beginNoOverDueTasksDisplay()");
        // True only when setNumTasks stored zero, which covers any zero or negative argument and
        // the case where setNumTasks was never called.
        if (_numTasks ==0) {
            uwcLogger.exiting(CLASS_NAME,"beginNoOverDueTasksDisplay()");                    
            return true;
        }
        uwcLogger.exiting(CLASS_NAME,"beginNoOverDueTasksDisplay()");                    
        return false;
    }
        
    /**
     * beginOverDueMaxNumberExceededDisplay method
     */ 
    public boolean beginOverDueMaxNumberExceededDisplay(ChildDisplayEvent event) {
        uwcLogger.entering(CLASS_NAME,"beginOverDueMaxNumberExceededDisplay()");
        // The test is strictly greater than the limit: with the limit at 5, 5 tasks give false and
        // 6 give true. The link is built only on the true path, just before returning, so the
        // more-tasks text is filled only when the link is shown.
        if (_numTasks > MAX_TASKS_TO_DISPLAY) {
            uwcLogger.exiting(CLASS_NAME,"beginOverDueMaxNumberExceededDisplay()");
            constructMoreTasksUrl();
            return true;
        }
        uwcLogger.exiting(CLASS_NAME,"beginOverDueMaxNumberExceededDisplay()");        
        return false;
    }
    
    /**
     * beginDueMaxNumberExceededDisplay method
     */ 
    public boolean beginDueMaxNumberExceededDisplay(ChildDisplayEvent event) {
        uwcLogger.entering(CLASS_NAME,"beginDueMaxNumberExceededDisplay()");
        // Same test and side effect as the overdue variant; all three share _numTasks, so they
        // agree within one display, and after the first call the link comes from the cache.
        if (_numTasks > MAX_TASKS_TO_DISPLAY) {
            uwcLogger.exiting(CLASS_NAME,"beginDueMaxNumberExceededDisplay()");
            constructMoreTasksUrl();
            return true;
        }
        uwcLogger.exiting(CLASS_NAME,"beginDueMaxNumberExceededDisplay()");        
        return false;
    }
    
    /**
     * beginCompletedMaxNumberExceededDisplay method
     */ 
    public boolean beginCompletedMaxNumberExceededDisplay(ChildDisplayEvent event) {
        uwcLogger.entering(CLASS_NAME,"beginCompletedMaxNumberExceededDisplay()");
        // Third copy of the same check; changing the limit test in one of the three without the
        // others would make the sections disagree.
        if (_numTasks > MAX_TASKS_TO_DISPLAY) {
            uwcLogger.exiting(CLASS_NAME,"beginCompletedMaxNumberExceededDisplay()");
            constructMoreTasksUrl();
            return true;
        }
        uwcLogger.exiting(CLASS_NAME,"beginCompletedMaxNumberExceededDisplay()");        
        return false;
    }
    
    /*
     * beginShowCompletedTasksDisplay method
     */
    public boolean beginShowCompletedTasksDisplay(ChildDisplayEvent event) {
        uwcLogger.entering(CLASS_NAME,"beginShowCompletedTasksDisplay()");
        // The preferences model is fetched once per view instance and shared with beginDisplay.
        CalUserPreferencesModel calUserModel = getCalUserPrefsModel();
        String show = calUserModel.getShowCompletedTasks();
        // Null, empty or any value other than "true" in any case hides completed tasks; e.g.
        // "True" shows them and "yes" does not.
        if (show != null && show.length() >0) {
            if (uwcLogger.isLoggable(Level.INFO)) 
                uwcLogger.info("User option for showing completed tasks: "+show);
            if (show.equalsIgnoreCase("true")) {
                uwcLogger.exiting(CLASS_NAME,"beginShowCompletedTasksDisplay()");
                return true;
            } else {
                uwcLogger.exiting(CLASS_NAME,"beginShowCompletedTasksDisplay()");                
                return false;
            }
        } else {
            uwcLogger.exiting(CLASS_NAME,"beginShowCompletedTasksDisplay()");            
            return false;
        }
    }
    
    /**
     * handleCompleteRequest method
     */
    public void handleCompleteRequest(RequestInvocationEvent event) throws ServletException, IOException {
        uwcLogger.entering(CLASS_NAME,"handleCompleteRequest()");
        // Cleared first so that an error from an earlier request on this instance cannot reach
        // this forward. Only the overdue and due tiles are processed, never the completed tile,
        // and the single forward after both passes error type "uwcerror" only when a failure was
        // recorded.
        _taskErrorCode = null;
        //call method to process selected tasks
        processSelectedTasks(event,CHILD_OVERDUE_TASKS_TILED_VIEW,"update");
        //call method to process selected tasks
        processSelectedTasks(event,CHILD_CURR_CTX_DUE_TASKS_TILED_VIEW,"update");        
        //forward to the parent view
        forwardToParent(_taskErrorCode != null ? "uwcerror" : null, null, _taskErrorCode, event);
        uwcLogger.exiting(CLASS_NAME,"handleCompleteRequest()");        
    }
    
    /**
     * handleDeleteRequest method
     */
    public void handleDeleteRequest(RequestInvocationEvent event) throws ServletException, IOException {
        uwcLogger.entering(CLASS_NAME, "handleDeleteRequest()");
        // Mirrors handleCompleteRequest with the delete context; no percentage is set, and a
        // failure records the delete error code.
        _taskErrorCode = null;
        // call method to process selected tasks
        processSelectedTasks(event, CHILD_OVERDUE_TASKS_TILED_VIEW, "delete");
        // call method to process selected tasks
        processSelectedTasks(event, CHILD_CURR_CTX_DUE_TASKS_TILED_VIEW, "delete");
        // forward to the parent view
        forwardToParent(_taskErrorCode != null ? "uwcerror" : null, null, _taskErrorCode, event);
        uwcLogger.exiting(CLASS_NAME, "handleDeleteRequest()");
    }
  
    /**
     * processSelectedTasks method
     */
    private void processSelectedTasks(RequestInvocationEvent event, String tileChildName, String requestOp) {
        uwcLogger.entering(CLASS_NAME, "processSelectedTasks()");        
        // Any operation other than "update" in any case, including null, is handled as a delete.
        boolean updateOp = false;
        if (requestOp != null && requestOp.equalsIgnoreCase("update")) {
            if (uwcLogger.isLoggable(Level.INFO)) 
                uwcLogger.info("Updating Tasks!");
            updateOp = true;            
        }
        
        // The cast relies on createChild building a TasksPaneTileView for each of the tile names
        // passed in.
        TasksPaneTileView tile = (TasksPaneTileView)getChild(tileChildName);        
        try {
            // Rewinds the tile so nextTile begins at the first row; if the rewind fails, only a
            // warning is logged and iteration goes ahead anyway.
            tile.resetTileIndex();
        } catch (ModelControlException ex) {
            if (uwcLogger.isLoggable(Level.WARNING))
                uwcLogger.warning("Could not reset TileIndex for "+ tileChildName + ex.getMessage());
        }
        // initializing task
        int taskIdx = 1;
        // taskIdx is 1-based and only labels log lines; it advances for every row, checked or not.
        String taskId = null;
        String taskRid = null;
        String calId = null;
        if (uwcLogger.isLoggable(Level.INFO)) 
            uwcLogger.info("Processing tile: "+tileChildName);
        try {
            // A ModelControlException from nextTile ends this tile's loop; rows not yet reached
            // are skipped and no error code is recorded for them.
            while (tile.nextTile()) {
                // Reset per row so values from an earlier checked row never carry into log lines
                // for this one.
                taskId = null;
                taskRid = null;
                calId = null;
                // process any data from the tiled child
                CheckBox checkBox = (CheckBox) tile.getChild("selecttask");
                // A missing check box is treated the same as an unchecked one.
                if ((checkBox != null) && (checkBox.isChecked())) {
                    if (uwcLogger.isLoggable(Level.INFO)) 
                        uwcLogger.info("CheckBox is selected for " + taskIdx);
                    taskId = (String) tile.getDisplayFieldValue("taskid");
                    taskRid = (String) tile.getDisplayFieldValue("taskrid");
                    calId = (String) tile.getDisplayFieldValue("calid");
                    if (uwcLogger.isLoggable(Level.INFO)) {
                        uwcLogger.info("Task ID for: " + taskIdx + " is: "
                                + taskId);
                        uwcLogger.info("Task RID for: " + taskIdx + " is: "
                                + taskRid);
                        uwcLogger.info("Calendar ID for task: " + taskId
                                + " is: " + calId);
                    }
                    // Fetched lazily from the model manager and cached on this view, so every
                    // checked row in both tiles reuses one model and each iteration overwrites its
                    // UID, calendar ID and RID before insert.
                    TasksModel tasksModel = getTasksModel();
                    tasksModel.setTaskUID(taskId);
                    tasksModel.setCalId(calId);
                    // The RID is set when non-empty; otherwise it is cleared on the model.
                    if (taskRid != null && taskRid.length() > 0) {
                        tasksModel.setTaskRID(taskRid);
                    } else {
                        // Clearing matters because the model is shared across rows: without it a
                        // row with no RID would send the previous row's RID into insert.
                        tasksModel.setTaskRID(null);
                    }
                    CalendarExecutionModelContext ctx = null;
                    if (updateOp) {
                        ctx = new CalendarExecutionModelContext(
                                CalendarExecutionModelContext.UPDATE_TODO_CONTEXT);
                        // Completion is expressed as an update that sets percent to 100; the
                        // delete branch sets no percentage and relies on the delete context alone.
                        tasksModel.setPercent(100);
                    } else {
                        ctx = new CalendarExecutionModelContext(
                                CalendarExecutionModelContext.DELETE_TODO_CONTEXT);
                    }
                    try {
                        // insert runs both operations; the context object passed in selects
                        // whether the row is updated or deleted.
                        tasksModel.insert(ctx);
                    } catch (ModelControlException ex) {
                        if (uwcLogger.isLoggable(Level.WARNING))
                            uwcLogger.warning("Failed to process the task: "
                                    + taskId + " " + ex.getMessage());
                        // On failure the error code is recorded for the handler's single forward;
                        // the loop then goes on with the remaining rows.
                        if (_taskErrorCode == null && updateOp) {
                            // The first failure wins: once a code is set, later failures in either
                            // tile leave it alone. E.g. a failed delete in the overdue tile
                            // followed by another in the due tile still reports the code from the
                            // first.
                            _taskErrorCode = "uwc-calclient-error-taskspane-complete-task";
                        } else if (_taskErrorCode == null) {
                            _taskErrorCode = "uwc-calclient-error-taskspane-delete-task";
                        }
                    }
                } else {
                    if (uwcLogger.isLoggable(Level.INFO))
                        uwcLogger.info("CheckBox is not selected for " + taskIdx);
                }
                taskIdx++;
            }
        } catch (ModelControlException ex) {
            if (uwcLogger.isLoggable(Level.WARNING))
                uwcLogger.warning("Could not move to nextTile!" + ex.getMessage());
            
        } 
        uwcLogger.exiting(CLASS_NAME, "processSelectedTasks()");
        
    }
    
    /**
     * forwardToParent method
     */    
    private void forwardToParent(String errorType, String errorMsgKey, String errorCode, RequestInvocationEvent event){
        uwcLogger.entering(CLASS_NAME, "forwardToParent()");
        
        // Setup the error plugin if any
        ViewBeanBase parentView = (ViewBeanBase)getParentViewBean();
        
        // Each attribute is written only when its argument is non-null, so on success nothing is
        // written and attributes already in the parent's page session stay as they were; both
        // handlers pass null for the message key.
        if (null != errorType)
            parentView.setPageSessionAttribute("uwcpageerrortype", errorType);
        
        if (null != errorCode)
            parentView.setPageSessionAttribute("uwcerrorcode", errorCode);
        
        if (null != errorMsgKey)
            parentView.setPageSessionAttribute("uwcerrormsgkey", errorMsgKey);
        
        if (uwcLogger.isLoggable(Level.WARNING))
            uwcLogger.warning("errorPlugin: forwardTo with ERROR TYPE: "+errorType+
                    "  ERROR CODE: "+ errorCode+
                    "  ERROR MSG KEY: "+errorMsgKey);
        
        // The forward uses the event's request context and happens after the attributes above are
        // set, so the parent can read them while it renders.
        parentView.forwardTo(event.getRequestContext());
        uwcLogger.exiting(CLASS_NAME, "forwardToParent()");
        
    }
    
    /*
     * constructMoreTasksUrl method
     */
    private void constructMoreTasksUrl() {
        uwcLogger.entering(CLASS_NAME,"constructMoreTasksUrl()");
                
        // The parent view bean supplies calid, caltype, date and category from its page session;
        // when there is no parent view bean all four stay null and are left out of the URL.
        ViewBeanBase parentView = (ViewBeanBase)getParentViewBean();
        
        // Get the StaticTextField child to set the value.
        StaticTextField staticTextField = (StaticTextField)getChild(CHILD_STATICTEXT_MORETASKS);
        
        // Cache hit: the link built earlier in this display is reused, and beginDisplay clears it
        // at the start of each pass.
        if (_moreTasksUrl != null && staticTextField != null) {
            staticTextField.setValue(_moreTasksUrl);
            return;
        } else {
        
            String calId = null;
            String calType = null;
            String date = null;
            String category = null;
            
            if (parentView != null) {
                calId = (String)parentView.getPageSessionAttribute("calid");
                calType = (String)parentView.getPageSessionAttribute("caltype");
                date = (String)parentView.getPageSessionAttribute("date");
                category = (String)parentView.getPageSessionAttribute("category");                
            }
            // Each present parameter is appended as name=value followed by "&", and viewctx goes
            // last without one. E.g. calid "c1" and context "week" with the rest null give
            // "../calclient/Tasks?calid=c1&viewctx=week"; with a null context the string ends in
            // "&", and with nothing set it is the base URL ending in "?".
            StringBuffer moreTasksUrl = new StringBuffer("");
            moreTasksUrl.append(TASKS_VIEW_URL);
                        
            if (calId != null) {
                moreTasksUrl.append("calid");
                moreTasksUrl.append("=");
                moreTasksUrl.append(calId);
                moreTasksUrl.append("&");
            }
            
            if (calType != null) {
                moreTasksUrl.append("caltype");
                moreTasksUrl.append("=");
                moreTasksUrl.append(calType);
                moreTasksUrl.append("&");
            }
            
            if (date != null) {
                moreTasksUrl.append("date");
                moreTasksUrl.append("=");
                moreTasksUrl.append(date);
                moreTasksUrl.append("&");
            }
            
            if (category != null) {
                moreTasksUrl.append("category");
                moreTasksUrl.append("=");
                moreTasksUrl.append(category);
                moreTasksUrl.append("&");
            }
            if (parentCtx != null) {
                moreTasksUrl.append("viewctx");
                moreTasksUrl.append("=");
                moreTasksUrl.append(parentCtx);
            }
            
            // Cached before being set on the field so that the other exceeded-display callbacks in
            // this display reuse it.
            _moreTasksUrl = moreTasksUrl.toString();
            if (uwcLogger.isLoggable(Level.INFO))
                uwcLogger.info("URL construct for More... link: "+ _moreTasksUrl);
            // If the field is null the URL is still cached, but the next call rebuilds it, because
            // the cache check above needs both the URL and the field to be non-null.
            if (staticTextField != null)
                staticTextField.setValue(_moreTasksUrl);
        }
        uwcLogger.exiting(CLASS_NAME,"constructMoreTasksUrl()");
    }

    /**
     *get CalUserPrefsModel object
     */
    private CalUserPreferencesModel getCalUserPrefsModel() {
        // Fetched through the helper on first use and kept on this view instance for all later
        // calls.
        if (_calUserPrefsObj == null) {
            _calUserPrefsObj = UWCUserHelper.getCalUserPrefModel(getRequestContext());
        }
        return _calUserPrefsObj;
    }
    
    /**
     *get UWCPreferences object
     */
    private UWCPreferences getUWCResourceBundle() {
        // If fetching throws UWCException, the field stays null and null is returned, so the next
        // call tries the fetch again.
        if (_uwcResBundleObj == null) {
            try {
                _uwcResBundleObj = UWCUserHelper.getResourceBundle(getRequestContext());
            } catch (UWCException ex) {
                _uwcResBundleObj = null;
            }
        }
        return _uwcResBundleObj;
    
    }       
    
    /**
     *get TasksModel object
     */
    private TasksModel getTasksModel() {
        // The model manager is asked only on first use; the cast relies on it returning a
        // TasksModel for that class.
        if (_tasksModelObj == null ) {
            _tasksModelObj = (TasksModel)getRequestContext().
                getModelManager().getModel(TasksModel.class);
        }
        return _tasksModelObj;
    }
    
}
