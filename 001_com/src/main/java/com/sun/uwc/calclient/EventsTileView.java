package com.sun.uwc.calclient;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.RequestHandlingTiledViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.JspChildDisplayEvent;
import com.meltatra.jato.view.html.CheckBox;
import com.meltatra.jato.view.html.HiddenField;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.uwc.calclient.model.EventsListModel;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.jsp.PageContext;

/**
 * Represents the event information within this content tile
*/
public  class  EventsTileView
    extends RequestHandlingTiledViewBase
{
    /** Calendar id exposed to html UI skin **/
    public static final String CHILD_EVENT_CALID           = "EventCalID";

    /** event uid id exposed to html UI skin **/
    public static final String CHILD_EVENT_UID         = "EventUID";

    /** event recurrence id exposed to html UI skin **/
    public static final String CHILD_EVENT_RID         = "EventRID";

    /** Select Event  exposed to html UI skin **/
    public static final String CHILD_SELECT_EVENT             = "SelectEvent";

    /** Title Text exposed to html UI skin **/
    public static final String CHILD_TITLE                    = "Title";

    /** View Event Url exposed to html UI skin **/
    public static final String CHILD_VIEW_EVENT_URL           = "ViewEventUrl";

    /** Owner name exposed to html UI skin **/
    public static final String CHILD_OWNER_NAME               = "OwnerName";

    /** Calendar name exposed to html UI skin **/
    public static final String CHILD_CALENDAR_NAME            = "CalendarName";

    /** Events startdate to be used by client exposed to html skin **/
    public static final String CHILD_START_DATE                = "StartDate";

    /** Events starttime to be used by client exposed to html skin **/
    public static final String CHILD_START_TIME                = "StartTime";

    /** number of hours the event lasts long exposed to html skin **/
    public static final String CHILD_DURATION_HOURS         = "DurationHrs";


  /** number of minutes the event lasts long exposed to html skin **/
    public static final String CHILD_DURATION_MINUTES       = "DurationMns";

     /** event category exposed to html skin **/
    public static final String CHILD_CATEGORY       = "Category";

    /** Edit Event Url  exposed to html UI skin **/
    public static final String CHILD_EDIT_EVENT_URL           = "EditEventUrl";

    /** Location field  exposed to html UI skin **/
    public static final String CHILD_LOCATION           = "Location";


    /**
     * Static and shared by all instances, so log output does not depend on a particular view.
     */
    private static transient Logger _log = null;

    static {
       _log = UWCLogger.getLogger( "uwc.calclient.view");
    }

    /** method name */
    private transient String _methodTitle = null;

    /** Request Object */
    private transient RequestContext _reqCtx = null;

    /** resource bundle */
    private transient UWCPreferences _rb = null;

    /** Event list model */
    private transient EventsListModel _eventsListModel = null;

    /**
     * Construct an instance that will be the child of the passed parent
     *
     * @param parent the parent of this instance
     * @param name the name of the child
     */
    public EventsTileView( View parent, String name, EventsListModel elm ) {

            super( parent, name );
            _eventsListModel = elm;

            // this flag prevents a view from using values from
            // RequestContext or request URL parameters to initiate model values
            _eventsListModel.setUseDefaultValues(false);

            // The model must be set before children are registered and created, because
            // createChild binds every child to _eventsListModel.
            setPrimaryModel( _eventsListModel );

            // Registers names and types only. The instances are built later through createChild.
            registerChildren();

            _log.exiting(CLASS_NAME, _methodTitle);
    }

    /**
     * Register the children based on the fields defined on the corresponding jsp file
     */
    protected void registerChildren() {
        _log.entering(CLASS_NAME, "registerChildren()");
                // The class object is looked up once and cached in the static field. Later
                // registrations reuse it through the ternary.
                registerChild( CHILD_EVENT_CALID,
            (hiddenFieldClass == null)
            ? (hiddenFieldClass = classForName("com.meltatra.jato.view.html.HiddenField"))
            : hiddenFieldClass );

                registerChild( CHILD_EVENT_UID,
            (hiddenFieldClass == null)
            ? (hiddenFieldClass = classForName("com.meltatra.jato.view.html.HiddenField"))
            : hiddenFieldClass );

                registerChild( CHILD_EVENT_RID,
            (hiddenFieldClass == null)
            ? (hiddenFieldClass = classForName("com.meltatra.jato.view.html.HiddenField"))
            : hiddenFieldClass );


        registerChild(CHILD_SELECT_EVENT,
            (checkBoxClass == null)
            ? (checkBoxClass = classForName("com.meltatra.jato.view.html.CheckBox"))
            : checkBoxClass);

        registerChild(CHILD_TITLE,
            (staticTextFieldClass == null)
            ? (staticTextFieldClass = classForName("com.meltatra.jato.view.html.StaticTextField"))
            : staticTextFieldClass);

        registerChild(CHILD_LOCATION,
            (staticTextFieldClass == null)
            ? (staticTextFieldClass = classForName("com.meltatra.jato.view.html.StaticTextField"))
            : staticTextFieldClass);

        registerChild(CHILD_VIEW_EVENT_URL,
            (staticTextFieldClass == null)
            ? (staticTextFieldClass = classForName("com.meltatra.jato.view.html.StaticTextField"))
            : staticTextFieldClass);


        registerChild(CHILD_OWNER_NAME,
            (staticTextFieldClass == null)
            ? (staticTextFieldClass = classForName("com.meltatra.jato.view.html.StaticTextField"))
            : staticTextFieldClass);

        registerChild(CHILD_CALENDAR_NAME,
            (staticTextFieldClass == null)
            ? (staticTextFieldClass = classForName("com.meltatra.jato.view.html.StaticTextField"))
            : staticTextFieldClass);

        registerChild(CHILD_START_DATE,
            (staticTextFieldClass == null)
            ? (staticTextFieldClass = classForName("com.meltatra.jato.view.html.StaticTextField"))
            : staticTextFieldClass);

        registerChild(CHILD_START_TIME,
            (staticTextFieldClass == null)
            ? (staticTextFieldClass = classForName("com.meltatra.jato.view.html.StaticTextField"))
            : staticTextFieldClass);

        registerChild(CHILD_DURATION_HOURS,
            (staticTextFieldClass == null)
            ? (staticTextFieldClass = classForName("com.meltatra.jato.view.html.StaticTextField"))
            : staticTextFieldClass);

        registerChild(CHILD_DURATION_MINUTES,
            (staticTextFieldClass == null)
            ? (staticTextFieldClass = classForName("com.meltatra.jato.view.html.StaticTextField"))
            : staticTextFieldClass);

         registerChild(CHILD_CATEGORY,
            (staticTextFieldClass == null)
            ? (staticTextFieldClass = classForName("com.meltatra.jato.view.html.StaticTextField"))
            : staticTextFieldClass);

        registerChild(CHILD_EDIT_EVENT_URL,
            (staticTextFieldClass == null)
            ? (staticTextFieldClass = classForName("com.meltatra.jato.view.html.StaticTextField"))
            : staticTextFieldClass);

      _log.exiting(CLASS_NAME, "registerChildren()");
    }

    /**
     * Creates the child based on the name that is provided
     * @return View the child that is matched to the name
     */
    protected View createChild( String name ) {
        // _methodTitle keeps the child name so the matching exiting call can log the same title.
        _log.entering(CLASS_NAME, (_methodTitle = "createChild("+name+")"));
      // The request context is set up lazily, because it may not be available yet at construction
      // time. A null _reqCtx means the setup has not run or it failed, so it is tried again here.
      if(null == _reqCtx ) {
          initializeData();
      }

      // calid
        if (name.equals(CHILD_EVENT_CALID)) {
            HiddenField child = new HiddenField( this, _eventsListModel, CHILD_EVENT_CALID, "calid", null);
            _log.exiting(CLASS_NAME, _methodTitle);
            return child;
        }   // eventUid
        if (name.equals(CHILD_EVENT_UID)) {
            HiddenField child = new HiddenField( this, _eventsListModel, CHILD_EVENT_UID, "eventUid", null);
            _log.exiting(CLASS_NAME, _methodTitle);
            return child;
        }
         // eventRid
        if (name.equals(CHILD_EVENT_RID)) {
            HiddenField child = new HiddenField( this, _eventsListModel, CHILD_EVENT_RID, "eventRid", null);
            _log.exiting(CLASS_NAME, _methodTitle);
            return child;
        }
        // SelectEvent
        if (name.equals(CHILD_SELECT_EVENT)) {
            // The checkbox stores "true" when checked and "false" when not, and starts unchecked.
            // These strings match what getBooleanProperty treats as true.
            CheckBox child = new CheckBox(this, _eventsListModel, CHILD_SELECT_EVENT, "IsEventSelected", "true", "false", false, null);
            _log.exiting(CLASS_NAME, _methodTitle);
            return child;
        }
        // Title
        if (name.equals(CHILD_TITLE)) {
            StaticTextField child = new StaticTextField( this, _eventsListModel, CHILD_TITLE, "Title", null);
            _log.exiting(CLASS_NAME, _methodTitle);
            return child;
        }
       // Location
        if (name.equals(CHILD_LOCATION)) {
            StaticTextField child = new StaticTextField( this, _eventsListModel, CHILD_LOCATION, "Location", null);
            _log.exiting(CLASS_NAME, _methodTitle);
            return child;
        }
         // View Event URL
        if (name.equals(CHILD_VIEW_EVENT_URL)) {
            StaticTextField child = new StaticTextField( this, _eventsListModel, CHILD_VIEW_EVENT_URL, "ViewEventUrl", null);
            _log.exiting(CLASS_NAME, _methodTitle);
            return child;
        }
         // OwnerName
        if (name.equals(CHILD_OWNER_NAME)) {
            StaticTextField child = new StaticTextField( this, _eventsListModel, CHILD_OWNER_NAME, "OwnerName", null);
            _log.exiting(CLASS_NAME, _methodTitle);
            return child;
        }
        // CalendarName
        if (name.equals(CHILD_CALENDAR_NAME)) {
            // This display field is bound to the same "calid" model field as the hidden EventCalID
            // child. Both show the same value.
            StaticTextField child = new StaticTextField( this, _eventsListModel, CHILD_CALENDAR_NAME, "calid", null);
            _log.exiting(CLASS_NAME, _methodTitle);
            return child;
        }
        // StartDate
        if (name.equals(CHILD_START_DATE)) {
            StaticTextField child = new StaticTextField( this, _eventsListModel, CHILD_START_DATE, "StartDate", null);
            _log.exiting(CLASS_NAME, _methodTitle);
            return child;
        }
        // StartTime
        if (name.equals(CHILD_START_TIME)) {
            StaticTextField child = new StaticTextField( this, _eventsListModel, CHILD_START_TIME, "StartTime", null);
            _log.exiting(CLASS_NAME, _methodTitle);
            return child;
        }
        // DurationHrs
        if (name.equals(CHILD_DURATION_HOURS)) {
            // DurationHrs reads the "durationdisplay" model field, not a field named after hours.
            StaticTextField child = new StaticTextField( this, _eventsListModel, CHILD_DURATION_HOURS, "durationdisplay", null);
            _log.exiting(CLASS_NAME, _methodTitle);
            return child;
        }
        // DurationMns
        if (name.equals(CHILD_DURATION_MINUTES)) {
            StaticTextField child = new StaticTextField( this, _eventsListModel, CHILD_DURATION_MINUTES, "DurationMinutes", null);
            _log.exiting(CLASS_NAME, _methodTitle);
            return child;
        }
       // Category
        if (name.equals(CHILD_CATEGORY)) {
            StaticTextField child = new StaticTextField( this, _eventsListModel, CHILD_CATEGORY, "Category", null);
            _log.exiting(CLASS_NAME, _methodTitle);
            return child;
        }
        // EditEventUrl
        if (name.equals(CHILD_EDIT_EVENT_URL)) {
            StaticTextField child = new StaticTextField( this, _eventsListModel, CHILD_EDIT_EVENT_URL, "EditEventUrl", null);
            _log.exiting(CLASS_NAME, _methodTitle);
            return child;
        }

        _log.exiting(CLASS_NAME, _methodTitle);
        // A name not handled above gives null. Every name registered in registerChildren needs a
        // branch here.
        return null;
    }

      /**
     * Called during the page rendering process (once before rendition starts).
     * @param event the incoming <code>DisplayEvent</code>
     * @exception ModelControlException if the underlying model indicated an
     *      error condition that prevented rendering from proceeding
     */
    public void beginDisplay(DisplayEvent event)
        throws ModelControlException
    {
        _log.entering(CLASS_NAME, "beginDisplay()");

         // Same lazy setup as in createChild, for the case where display starts before any child
         // has been created.
         if(null == _reqCtx) {
            initializeData();
        }

        // The error view is requested, but execution continues into the base class display.
        if( null == getPrimaryModel() ) {
            _log.severe("ERROR: Primary model is null");
            UWCApplicationHelper.gotoErrorView(_reqCtx, "eventstileview-cannot-obtain-events-data", "uwc-calclient-error-");
        }

        // The base class display setup runs before the model is loaded. The retrieve and index
        // reset below depend on the view being ready for display.
        super.beginDisplay(event);


        // load the event data into the list model
        _eventsListModel.retrieve( new CalendarExecutionModelContext( CalendarExecutionModelContext.LOAD_EVENT_CONTEXT) );
        // The tile index is reset after the retrieve so the row loop starts at the first row of
        // the newly loaded events. Moving this above the retrieve would leave the index tied to
        // the old data.
        resetTileIndex();

        _log.exiting(CLASS_NAME, "beginDisplay()");
    }

    /**
     * Called during the page rendering process in a loop for every row in the list.
     * @param event the incoming <code>DisplayEvent</code>
     * @return Boolean value that indicates if the row is not an all day event.
     */
    public boolean beginNonAllDayEventInformationDisplay(ChildDisplayEvent event)
    {
        // Returns the inverse, so the content is shown only for events that are not all-day. A
        // missing IsAllDay field counts as not all-day.
        boolean isAllDay = getBooleanProperty("IsAllDay");

        // The level check skips building the message string when finest logging is off.
        if(_log.isLoggable(Level.FINEST)) {
            _log.finest("EventsTileView: isAllDay? "+isAllDay);
        }
        return !isAllDay;
    }

    /**
     * Called during the page rendering process in a loop for every row in the list.
     * @param event the incoming <code>DisplayEvent</code>
     * @return Boolean value that indicates if the row has alarm.
     */
    public boolean beginHasAlarmDisplay(ChildDisplayEvent event)
    {
        // Converting to a string and back gives the same value as getBooleanProperty. A missing
        // field gives false.
        String beginEvent = getBooleanProperty("IsReminding")? "true" : "false";

        if(_log.isLoggable(Level.FINEST)) {
            _log.finest("EventsTileView: hasAlarm? "+beginEvent);
        }
        return Boolean.valueOf(beginEvent).booleanValue();
    }

    /**
     * Called during the page rendering process in a loop for every row in the list.
     * @param event the incoming <code>DisplayEvent</code>
     * @return Boolean value that indicates if the row has recurring dates.
     */
    public boolean beginIsRecurringDisplay(ChildDisplayEvent event)
    {
        String beginEvent = getBooleanProperty("IsRecurring")? "true" : "false";

        if(_log.isLoggable(Level.FINEST)) {
            _log.finest("EventsTileView: isRecurring? "+beginEvent);
        }
        return Boolean.valueOf(beginEvent).booleanValue();
    }

    /**
     * Called during the page rendering process in a loop for every row in the list.
     * @param event the incoming <code>DisplayEvent</code>
     * @return Boolean value that indicates if the event is public.
     */
    public boolean beginIsPublicDisplay(ChildDisplayEvent event)
    {
        String beginEvent = getBooleanProperty("IsPublic")? "true" : "false";

        if(_log.isLoggable(Level.FINEST)) {
            _log.finest("EventsTileView: isPublic? "+beginEvent);
        }
        return Boolean.valueOf(beginEvent).booleanValue();
    }

    /**
     * Called during the page rendering process in a loop for every row in the list.
     * @param event the incoming <code>DisplayEvent</code>
     * @return Boolean value that indicates if the event is external.
     */
    public boolean beginIsExternalDisplay(ChildDisplayEvent event)
    {
        String beginEvent = getBooleanProperty("IsExternal")? "true" : "false";

        if(_log.isLoggable(Level.FINEST)) {
            _log.finest("EventsTileView: isExternal? "+beginEvent);
        }
        return Boolean.valueOf(beginEvent).booleanValue();
    }

    /**
     * Called during the page rendering process in a loop for every row in the list.
     * @param event the incoming <code>DisplayEvent</code>
     * @return Boolean value that indicates if the event is writable.
     */
    public boolean beginIsWritableDisplay(ChildDisplayEvent event)
    {
        String beginEvent = getBooleanProperty("IsWritable")? "true" : "false";

        if(_log.isLoggable(Level.FINEST)) {
            _log.finest("EventsTileView: isWritable? "+beginEvent);
        }
        return Boolean.valueOf(beginEvent).booleanValue();
    }

    /**
     * Called during the page rendering process in a loop for every row in the list.
     * @param event the incoming <code>DisplayEvent</code>
     * @return Boolean value that indicates if the event is not writable.
     */
    public boolean beginIsNotWritableDisplay(ChildDisplayEvent event)
    {
        // Inverted on purpose: a missing or non-"true" IsWritable gives true here.
        String beginEvent = getBooleanProperty("IsWritable")? "false" : "true";

        if(_log.isLoggable(Level.FINEST)) {
            _log.finest("EventsTileView: isNotWritable? "+beginEvent);
        }
        return Boolean.valueOf(beginEvent).booleanValue();
    }

    /**
     * Called during the page rendering process in a loop for every row in the list.
     * @param event the incoming <code>DisplayEvent</code>
     * @return Boolean value that indicates if the caller can delete the event from the store.
     */
    public boolean beginCanDeleteDisplay(ChildDisplayEvent event)
    {
        String beginEvent = getBooleanProperty("CanDelete")? "true" : "false";

        if(_log.isLoggable(Level.FINEST)) {
            _log.finest("EventsTileView: canDelete? "+beginEvent);
        }
        return Boolean.valueOf(beginEvent).booleanValue();
    }

    /**
     * Called during the page rendering process in a loop for every row in the list.
     * @param event the incoming <code>DisplayEvent</code>
     * @return true if the "eventsLink" property is not set to true.
     */
    public boolean beginShowEventsLinkDisplay(ChildDisplayEvent event)
    {
        // Returns true when eventsLink is missing or not "true".
        boolean showEventsLink = getBooleanProperty("eventsLink");

        if(_log.isLoggable(Level.FINEST)) {
            _log.finest("EventsTileView: showEventsLink? "+showEventsLink);
        }
        return !showEventsLink;
    }

    /**
     * Writes the localized sort tooltip for the start date column.
     * @param event the incoming <code>DisplayEvent</code>
     * @return false if the text could not be written.
     */
    public boolean beginStartDateColoumnTitleDisplay(ChildDisplayEvent event)
    {
       String startDateTitle = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-events-SortAscendingDates", "Sort Ascending (oldest dates first)");

         // The tooltip offers the reverse of the current order. Only StartDateAscending gives the
         // descending label. Any other criteria, including null, gives the ascending label.
         if( "StartDateAscending".equalsIgnoreCase(_eventsListModel.getSortCriteria()) )
            startDateTitle = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-events-SortDescendingDates", "Sort Descending (earliest dates first)");

         try {
            // The cast assumes rendering from a JSP. Any other ChildDisplayEvent throws
            // ClassCastException.
            JspChildDisplayEvent jspEvent  = (JspChildDisplayEvent) event;
            PageContext pageContext = jspEvent.getPageContext();
               pageContext.getOut().print(startDateTitle);
        } catch ( java.io.IOException e ) {
            // The method returns false when the tooltip could not be written to the page.
            return false;
        }

        // Returning true lets the page go on with the rest of the tag content.
        return true;
    }

    /**
     * Writes the localized sort tooltip for the title column.
     * @param event the incoming <code>DisplayEvent</code>
     * @return false if the text could not be written.
     */
    public boolean beginTitleColumnTitleDisplay(ChildDisplayEvent event)
    {
       String contactNameTitle = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-events-SortAscendingNames", "Sort Ascending (Aabefore Zz)");

         // Only TitleAscending switches to the descending label. Every other criteria, including
         // null, gives the ascending one.
         if( "TitleAscending".equalsIgnoreCase(_eventsListModel.getSortCriteria()) )
            contactNameTitle = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-events-SortDescendingNames", "Sort Descending (Zz before Aa)");

         try {
            JspChildDisplayEvent jspEvent  = (JspChildDisplayEvent) event;
            PageContext pageContext = jspEvent.getPageContext();
               pageContext.getOut().print(contactNameTitle);
        } catch ( java.io.IOException e ) {
            return false;
        }

        return true;
    }

    public boolean beginTitleColumnStyleDisplay(ChildDisplayEvent event) {

        _log.entering(CLASS_NAME, "beginTitleColumnStyleDisplay()");
        if(_log.isLoggable(Level.FINEST)) {
            _log.finest("Current Sort Criteria is - " + _eventsListModel.getSortCriteria());
        }

        // Either title sort direction marks this column as the sorted one.
        if ( "TitleAscending".equalsIgnoreCase(_eventsListModel.getSortCriteria())  ||
            "TitleDescending".equalsIgnoreCase(_eventsListModel.getSortCriteria()) ) {
            _log.finest("Sort on Title Enabled");
            _log.exiting(CLASS_NAME, "beginTitleColumnStyleDisplay()");
            return processColumnStyleProps(event, true);
        }
        return processColumnStyleProps(event, false);
    }

    public boolean beginStartDateColumnStyleDisplay(ChildDisplayEvent event) {

        // Either start-date sort direction marks this column as the sorted one.
        if ("StartDateAscending".equalsIgnoreCase(_eventsListModel.getSortCriteria())  ||
            "StartDateDescending".equalsIgnoreCase(_eventsListModel.getSortCriteria()) ) {
            return processColumnStyleProps(event, true);
        }
        return processColumnStyleProps(event, false);
    }

    /**
     * Picks the first-column class from the IsLastRow flag. The method returns true even when the
     * write fails.
     */
    public boolean beginSelectColumnDisplay(ChildDisplayEvent event) {

        boolean isLastRow = getBooleanProperty("IsLastRow");
        try {
            if ( isLastRow ) {
                ((JspChildDisplayEvent) event).getPageContext().getOut().print( "class=\"TblTdCl1Lst\"" );
            } else {
                ((JspChildDisplayEvent) event).getPageContext().getOut().print( "class=\"TblTdCl1\"" );
            }
        } catch ( java.io.IOException e ) {
        }
        // The row style is always applied, so the column content is always shown.
        return true;
    }

    /**
     * A column that is never sortable only gets the last-row class. Other rows get no class, and
     * the method returns false.
     */
    public boolean beginNormalColumnStyleDisplay(ChildDisplayEvent event) {
        return processColumnStyleProps(event, false);
    }

    /**
     * Writes the class attribute for one data cell. Sorted and last row gives TblTdSrtLst, sorted
     * alone gives TblTdSrt, last row alone gives TblTdLst. Otherwise nothing is written and the
     * method returns false. An IOException while writing also returns false.
     */
    public boolean processColumnStyleProps(ChildDisplayEvent event, boolean viewChildOnSortEnabledColumn) {

         boolean isLastRow = getBooleanProperty("IsLastRow");

        if(_log.isLoggable(Level.FINEST)) {
            _log.finest("EventsTileView: processColumnStyleProps: isLastRow? "+isLastRow);
         }

        try {
            // The combined case must be tested first, because the two single-flag tests below
            // would also match a sorted last row and print the wrong class.
            if ( isLastRow && viewChildOnSortEnabledColumn  ) {
                ((JspChildDisplayEvent) event).getPageContext().getOut().print( "class=\"TblTdSrtLst\"" );
                return true;
            }

            if (viewChildOnSortEnabledColumn)
            {
                ((JspChildDisplayEvent) event).getPageContext().getOut().print( "class=\"TblTdSrt\"" );
                return true;
            }

            if (isLastRow)
            {
                ((JspChildDisplayEvent) event).getPageContext().getOut().print( "class=\"TblTdLst\"" );
                // The last-row class for an unsorted column is printed only when the row is the
                // final one.
                return true;
            }
        } catch ( java.io.IOException e ) {
        }

        // Reached for an unsorted, non-last row or after a swallowed IOException. In both cases no
        // class attribute has been printed.
        return false;
    }

    /**
     * Gets the respective info that is shown to the client
     */
    private void initializeData(){
        _log.entering(CLASS_NAME, "initializeData()");

        _reqCtx = this.getRequestContext();
        // On failure _reqCtx stays null, so the next createChild or beginDisplay call tries again.
        // Code that reads _reqCtx or _rb must cope with null.
        if (null == _reqCtx ) {
            // The log call runs before returning so the failure is recorded even though the caller
            // cannot see it.
            _log.severe("_reqCtx: Couldn't get RequestContext object: Can't proceed further with initializing data..");
            _log.exiting(CLASS_NAME, "initializeData()");
            return;
        }

        try {
            // Loaded once per view instance, together with the request context.
            _rb  = UWCUserHelper.getResourceBundle( _reqCtx );
        }
        catch ( UWCException e ) {
            // A bundle that fails to load leaves _rb null instead of stopping the view from
            // building.
            _rb = null;
        }

        _log.exiting(CLASS_NAME, "initializeData()");;
    }

    /**
     * Get Boolean value for the given string property
     * @param property (as a string)
     */
    private boolean getBooleanProperty(String property) {
        // Only a case-insensitive "true" counts as true. A missing field, a null, "yes" or "1" all
        // give false. The cast means a non-String value in the model throws ClassCastException
        // instead of reading as false.
        String val = (String) _eventsListModel.getValue(property);
        boolean result = false;

        if( "true".equalsIgnoreCase(val))
            result = true;

        return result;
    }

    /**
     * Used as the source class name in every entering and exiting log call.
     */
    private static final String CLASS_NAME = "EventsTileView";

    /**
     * Shared by all instances. A race between threads only repeats the lookup, because each thread
     * stores the same class.
     */
    static Class hiddenFieldClass;
    static Class checkBoxClass;
    static Class staticTextFieldClass;

    /**
     * Looks up a child class by name. A ClassNotFoundException is turned into
     * NoClassDefFoundError, an unchecked Error, so a missing view class fails at registration
     * time.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
