package com.sun.uwc.calclient.model;

import com.meltatra.jato.model.InvalidContextException;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.ModelExecutionContext;
import com.meltatra.jato.model.RetrievingModel;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Organizer;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.socs.SOCSCalendar;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.model.UWCModelControlException;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Model which represents a list of events
 */
public class EventsListModel
    extends EventsModel implements RetrievingModel {

    // Array of Events
    private transient ArrayList _events = null;

    // Array of calids that are events for
    private transient ArrayList _calids = null;

    // DateTime for the start time of this model
    private transient DateTime _start = null;

    // DateTime for the end time of this model
    private transient DateTime _end = null;

    // Boolean for the anonymous flag of this model
    private transient boolean _anonymous = false;

    // Boolean for the Search mode
    private transient boolean _searchMode = false;

    // Boolean for the Event sorting
    private transient boolean _eventSorting = false;

    // sort criteria
    private transient String _sortField = "DTSTART";
    private transient int _sortOrder = 1;

    // DateTime for the selected date
    private transient DateTime _selectedDate = null;
    
    private CalendarBaseModel cbm = null;
    
    /**
     * Keyed by calid and holding UWCCalendar values. Filled in retrieve from the base model and
     * read once per row in writeEventTileData.
     */
    private HashMap calids = null;


    // Name of this class
    private static final transient String CLASS_NAME =
        "EventsListModel";

    // logger object
    private static transient Logger _log = null;
    
    static {
        _log = UWCLogger.getLogger("uwc.common.model");
    }

    // method title
    private transient String _methodTitle = null;


    //
    // Supported Sort criteria strings
    //
    public static final transient String SORT_CRITERIA_NO_SORTING = "NoSorting";
    public static final transient String SORT_CRITERIA_TITLE_ASCENDING = "TitleAscending";
    public static final transient String SORT_CRITERIA_TITLE_DECENDING = "TitleDescending";
    public static final transient String SORT_CRITERIA_START_DATE_ASCENDING = "StartDateAscending";
    public static final transient String SORT_CRITERIA_START_DATE_DECENDING = "StartDateDescending";

    //
    // The field names
    //
    public static final String FIELD_TIME_ZONE = "TimeZone";
    public static final String FIELD_SEARCH_TEXT = "SearchText";
    public static final String FIELD_SORT_CRITERIA = "SortCriteria";
    public static final String FIELD_START_MONTH = "StartMonth";
    public static final String FIELD_START_DAY = "StartDay";
    public static final String FIELD_START_YEAR = "StartYear";
    public static final String FIELD_VIEW_CONTEXT = "ViewContext";
    public static final String FIELD_VIEW_CATEGORY = "ViewCategory";
    public static final String FIELD_CONTEXT_NAME = "ContextText";
    public static final String FIELD_CONTEXT_DURATION = "ContextDuration";
    public static final String FIELD_SELECTED_DATE_IN_UTC = "SelectedDateInUTC";
    public static final String FIELD_INVITATIONS_COUNT = "InvitationsCount";
    public static final String FIELD_IS_EVENT_SELECTED = "IsEventSelected";
    public static final String FIELD_VIEW_EVENT_URL = "ViewEventUrl";
    public static final String FIELD_OWNER_NAME = "OwnerName";
    public static final String FIELD_CALENDAR_NAME = "CalendarName";
    public static final String FIELD_IS_EXTERNAL = "IsExternal";
    public static final String FIELD_IS_WRITABLE = "IsWritable";
    public static final String FIELD_CAN_DELETE = "CanDelete";
    public static final String FIELD_EDIT_EVENT_URL = "EditEventUrl";
    public static final String IS_LAST_ROW = "IsLastRow";
    public static final String FIELD_EVENTS_FILTER = "eventsFilter";
    public static final String FIELD_SHOW_EVENTS_LINK = "eventsLink";
    public static final String FIELD_IS_NO_EVENTS = "emptyevents";
    public static final String FIELD_DURATION_DISPLAY = "durationdisplay";

    /**
     * The default constructor for EventsListModel
     */
    public EventsListModel(){
    }

    /**
     * Alternate constructor for EventsListModel
     * 
     * @param viewName The view name
     */
    public EventsListModel(String viewName){
        super(viewName);
    }

    /**
     * Gets the list of events associated with this model
     * 
     * @return ArrayList of events
     */
    public ArrayList getEvents(){
        return _events;
    }

    /**
     * Sets the list of events into this model
     * 
     * @param events The ArrayList of events to be set into this model
     */
    public void setEvents(ArrayList events){
        _events = events;
    }

    /**
     * Generates a DateTime object from the date fields
     * 
     * @return DateTime that corresponds to the values in the date fields
     */
    public DateTime getDateFromDateFields()
        throws IllegalArgumentException, NumberFormatException {
        // The result is midnight (hour, minute and second "0") of the stored day, in the stored
        // time zone.
        return UWCUtils.getDateTime(
            (String)getValue(FIELD_START_DAY),
            (String)getValue(FIELD_START_MONTH),
            (String)getValue(FIELD_START_YEAR), "0", "0", "0",
            (String)getValue(EventsListModel.FIELD_TIME_ZONE));
    }

    /**
     * Sets the given date into the date fields
     * 
     * @param date The DateTime to be set into the date fields
     */
    public void setDateInDateFields(DateTime date){
        String month = null;
        String day = null;
        String year = null;

        TimeZone zone = null;
        if (null != date){
            // Calendar.MONTH is zero-based and indexes the table directly, while DATE starts at 1,
            // hence the minus one.
            month = UWCConstants.monthValues[date.get(Calendar.MONTH)];
            day = UWCConstants.dayValues[date.get(Calendar.DATE) - 1];
            // Years are stored from 2000 on, so 2000 maps to index 0 and 2024 to index 24. The
            // year must be 2000 or later and within the table.
            year =
                UWCConstants.yearValues[date.get(Calendar.YEAR) -
                    2000];
            zone = date.getTimeZone();
        }
        // A null date clears all five fields.
        setValue(FIELD_START_MONTH, month);
        setValue(FIELD_START_DAY, day);
        setValue(FIELD_START_YEAR, year);
        setValue(FIELD_SELECTED_DATE_IN_UTC,
            null == date ? null : date.toISO8601());
        setValue(EventsListModel.FIELD_TIME_ZONE,
            null == zone ? null : zone.getID());
    }

    /**
     * Returns the start time of this model
     * 
     * @return DateTime representing the start of this model
     */
    public DateTime getStartTime(){
        return _start;
    }

    /**
     * Sets the start time of the model
     * 
     * @param date The DateTime representing the start of this model
     */
    public void setStartTime(DateTime date){
        _start = date;
    }

    /**
     * Returns the end time of this model
     * 
     * @return DateTime representing the end of this model
     */
    public DateTime getEndTime(){
        return _end;
    }

    /**
     * Sets the end time of the model
     * 
     * @param date The DateTime representing the end of this model
     */
    public void setEndTime(DateTime date){
        _end = date;
    }

    /**
     * Sets the given date as the selected date within this model
     * 
     * @param date The DateTime to be set as the selected date
     */
    public void setSelectedDate(DateTime date){
        _selectedDate = date;
    }

    /**
     * Gets the anonymous flag of this model
     * 
     * @return boolean
     */
    public boolean getAnonymous(){
        return _anonymous;
    }

    /**
     * Sets the given boolean as the anomymous flag
     * 
     * @param anonymous The boolean to be set 
     */
    
    public void setAnonymous(boolean anonymous){
        _anonymous = anonymous;
    }

    /**
     * Gets the category within this model
     * 
     * @return String representing the category contained in this model
     */
    public String getCategory(){
        return (String)getValue(FIELD_VIEW_CATEGORY);
    }

    /**
     * Sets the given string as the category
     * 
     * @param category The string representagint the category of this model
     */
    public void setCategory(String category){
        setValue(FIELD_VIEW_CATEGORY, category);
    }

    /**
     * Gets the view context of this model
     * 
     * @return The String representing the view context
     */
    public String getViewContext(){
        return (String)getValue(FIELD_VIEW_CONTEXT);
    }

    /**
     * Sets the view context into the model
     * 
     * @param viewContext The String representing the view context
     */
    public void setViewContext(String viewContext){
        setValue(FIELD_VIEW_CONTEXT, viewContext);
    }

    /**
     * Gets the search text from this model
     * 
     * @return The String representing the search text
     */
    public String getSearchText(){
        return (String)getValue(FIELD_SEARCH_TEXT);
    }

    /**
     * Inserts the given String as the search text
     * 
     * @param searchText String to be set into the model as the search text
     */
    public void setSearchText(String searchText){
        setValue(FIELD_SEARCH_TEXT, searchText);
    }

    /**
    * Enables or disables the Search mode of Calendar
    * @param mode The boolean indicates the search mode
    */
    public void enableSearchTextMode(boolean mode){
        _searchMode = mode;
    }

    /**
     * Enables or disables the events sorting
     * 
     * @param mode
     */
    public void enableEventSorting(boolean mode){
        _eventSorting = mode;
    }

    /**
     * Returns the sort criteria for this model
     * 
     * @return The String representing the sort criteria
     */
    public String getSortCriteria(){
        return (String)getValue(FIELD_SORT_CRITERIA);
    }

    /**
     * Sets the sort criteria into the model
     * 
     * @param sortCriteria The String representagin the sort criteria
     */
    public void setSortCriteria(String sortCriteria){
        setValue(FIELD_SORT_CRITERIA, sortCriteria);
    }

    /**
     * Gets the calids associated with this model
     * 
     */
    public ArrayList getCalids(){
        return _calids;
    }

    /**
     * Get the calids associated with the model as a String array
     */
    public String[] getCalidsStringArray(){
        // Null and empty both give null; this never returns an empty array.
        if (null == _calids){
            return null;
        }
        if (_calids.size() < 1){
            return null;
        }

        return (String[])_calids.toArray(UWCConstants.ZERO_STRING_ARRAY);
    }

    /**
     * Add calids to this model
     * 
     * @param The ArrayList contains UIDs of the calendars
     */
    public void addCalid(ArrayList calids){
        if (null == calids){
            return;
        }
        if (null == _calids){
            _calids = new ArrayList();
        }
        // Duplicates are not filtered out.
        _calids.addAll(calids);
    }

    /**
     * Add a calid to this model
     * 
     * @param The String representing UID of the calendar
     */
    public void addCalid(String calid){
        if (null == calid){
            return;
        }
        if (null == _calids){
            _calids = new ArrayList();
        }
        _calids.add(calid);
    }

    /**
     * Remove a calid to this model
     * 
     * @param The String representing UID of the calendar
     */
    public void removeCalid(String calid){
        if (null == _calids || null == calid){
            return;
        }
        int I = _calids.size();

        for (int i = 0; i < I; i++){
            String currentCalid = (String)_calids.get(i);
            if (calid.equals(currentCalid)){
                _calids.remove(i);
                break;
            }
        }

    }

    /**
     * Remove all calids in this model
     * 
     */
    public void removeAllCalids(){
        if (null == _calids){
            return;
        }
        _calids.clear();
    }

    /**
     * Executes the event list model with the given ModelExecutionContext
     * 
     * @param executionContext ModelExecutionContext for calling requestor
     * 
     * @return Object resulting from the execution
     *  
     *  @throws ModelControlException
     */
    public Object execute(ModelExecutionContext executionContext)
        throws ModelControlException {
        //
        // Retrieve the current operation name
        //
        Object retVal = null;
        Object oErr = null;
        String operationName = null;
        // Retrieve the context string
        if (null != executionContext){
            // A null context is treated as a load request; any other operation name is rejected
            // below.
            operationName = executionContext.getOperationName();
        }
        else{
            operationName =
                CalendarExecutionModelContext.LOAD_EVENT_CONTEXT;
        }
        _methodTitle = "execute(" + operationName + ")";

        _log.entering(CLASS_NAME, _methodTitle);


        if (operationName.equals(
            CalendarExecutionModelContext.LOAD_EVENT_CONTEXT)){
            try{
                // This only fills _events and the page fields; rows are built later by retrieve.
                fetchEvents();
            }
            catch (UWCException uwce){
                if (_log.isLoggable(Level.SEVERE)){
                    _log.severe("UWCException while fetching the events: " +
                        uwce);
                }
                UWCUtils.printStackTrace(uwce);
                _log.exiting(CLASS_NAME, _methodTitle);
                throw new UWCModelControlException(uwce.getReason(),
                    uwce.getDetails());
            }
        }
        else{
            _log.exiting(CLASS_NAME, _methodTitle);
            throw new UWCModelControlException(new InvalidContextException(
                "Event execute context failed: \"" + operationName +
                "\" is invalid event execute context"));
        }
        _log.exiting(CLASS_NAME, _methodTitle);
        return null;
    }

    /**
     * Retrieves the event list model with the given ModelExecutionContext
     * 
     * @param executionContext ModelExecutionContext for calling requestor
     * 
     * @return Object resulting from the retrieval
     *  
     *  @throws ModelControlException
     */
    public Object retrieve(ModelExecutionContext executionContext)
        throws ModelControlException {
        //
        // Retrieve the current operation name
        //
        Object retVal = null;
        Object oErr = null;
        String operationName = null;

	// Retrieve the context string
	if (null != executionContext){
	    // A null context is treated as a load request, the only operation accepted.
	    operationName = executionContext.getOperationName();
	}
	else{
	    operationName =
		CalendarExecutionModelContext.LOAD_EVENT_CONTEXT;
	}
	_methodTitle = "retrieve(" + operationName + ")";

	_log.entering(CLASS_NAME, _methodTitle);

	if (operationName.equals(
	    CalendarExecutionModelContext.LOAD_EVENT_CONTEXT)){
	    
	    // Order matters: the calendars map must be filled before loadEvents, because
	    // writeEventTileData looks up each event's calendar in it. This method only turns the
	    // events already in _events into rows, so execute or setEvents has to run first.
	    cbm = UWCUserHelper.getCalendarBaseModel(_reqCtx);
	    calids = cbm.getCalendars();
	    loadEvents();
	}
	else{
	    _log.exiting(CLASS_NAME, _methodTitle);
	    throw new UWCModelControlException(new InvalidContextException(
		"Event retrieve context failed: \"" + operationName +
		"\" is invalid event retrieve context"));
	}
	_log.exiting(CLASS_NAME, _methodTitle);
	return null;
    }

    /**
     * Fetch the list of events specified by the current date and the view
     * and load them into this model.
     * 
     * @throws UWCException
     */
    private void fetchEvents()
        throws UWCException {
        _log.entering(CLASS_NAME, "fetchEvents()");
        //
        // Fetch the latest events list
        //
        _events = null;

        CalendarBaseModel calendarBaseModel =
        UWCUserHelper.getCalendarBaseModel(_reqCtx);
        if (null == calendarBaseModel){
            _log.exiting(CLASS_NAME, "fetchEvents()");
            throw new UWCException(UWCException.LOAD_EVENT_FAILED,
                "Couldn't get CalendarBaseModel: Can't retrieve events");
        }

        try{
            //
            // Retrieve the fetch arguments and validate them
            //
            // get the current view context and validate it
            String displayRange = (String)getValue(FIELD_VIEW_CONTEXT);
            if (null == displayRange){
                displayRange = "day";
            }

            // If neither bound is set, both come from the date fields and the view context. If
            // only one is set, the other is derived from it. Because fetchEvents never resets
            // _start or _end, a later fetch reuses this range unless the setters change it.
            if (null == _start && null == _end){
                DateTime currentDate = getDateFromDateFields();

                _start =
                    UWCUtils.getContextStart(currentDate, displayRange,
                        currentDate.getFirstDayOfWeek());
                _end =
                    UWCUtils.getContextEnd(currentDate, displayRange);

                if (_log.isLoggable(Level.FINEST)){
                    _log.finest("Start Date is " + _start.toString());
                    _log.finest("End Date is " + _end.toString());
                }
            }
            else{
                //Either start or end is set, Get the appropriate other time
                if (null == _start){
                    _start =
                        UWCUtils.getContextStart(_end, displayRange,
                            _end.getFirstDayOfWeek());
                }
                else
                    if (null == _end){
                        _end = UWCUtils.getContextEnd(_start, displayRange);
                    }

            }

            // A selected date wins over the range start for the date fields. The time zone field
            // written here is overwritten further down with the base model's zone.
            setDateInDateFields(null != _selectedDate ? _selectedDate
                : _start);
            if (_log.isLoggable(Level.FINEST)){
                _log.finest("Start Date is " + _start.toString());
                _log.finest("End Date is " + _end.toString());
            }

            // set current context name and duration
            setValue(FIELD_CONTEXT_NAME,
                UWCUtils.getDisplayableContextName(_reqCtx,
                    displayRange));
            setValue(FIELD_CONTEXT_DURATION,
                UWCUtils.getDisplayableContextDuration(_reqCtx,
                    _start, _end, displayRange));

            // Fixed text; this model does not count invitations.
            setValue(FIELD_INVITATIONS_COUNT, "??");

            // Set the calid
            calendarBaseModel.removeAllCalids();
            if (null != _calids){
                calendarBaseModel.addCalid(_calids);
            }

            // Set anonymous flag
            calendarBaseModel.setAnonymous(_anonymous);

            // Set the display filter if it is set
            String eventsFilter =
                (String)getValue(EventsListModel.FIELD_EVENTS_FILTER);
            // A null or empty filter is not passed on, so any filter the base model already holds
            // is left unchanged here.
            if (null != eventsFilter && 0 < eventsFilter.length()){
                calendarBaseModel.setEventsFilter(eventsFilter);
            }

            if (_searchMode){
                _log.finest("In searchMode: Searching the events....");

                String searchText =
                    (String)getValue(EventsListModel.FIELD_SEARCH_TEXT);

                if (null != searchText &&
                    false == searchText.trim().equals("")){
                    // For search text "lunch" the filter is "ALL=lunch". When the text is null or
                    // blank no filter is set here, but the search below still runs.
                    String searchFilter = "ALL=" + searchText;

                    calendarBaseModel.setComponentSearchFilter(searchFilter);
                    calendarBaseModel.setComponentSearchOption(0);
                    if (_log.isLoggable(Level.FINEST)){
                        _log.finest("fetchEvents: Filter set to: " +
                            searchFilter);
                    }

                }

                _log.finest("fetchEvents: Executing SEARCH_EVENTS_CONTEXT");
                calendarBaseModel.execute(new CalendarExecutionModelContext(
                    CalendarExecutionModelContext.SEARCH_EVENTS_CONTEXT));

                // Sort the Events
                if (_eventSorting){
                    sortTheEvents(calendarBaseModel);
                }
                // Get the Events
                _events = calendarBaseModel.getAllEvents();
            }
            else{
                _log.finest(
                    "In non-searchMode: Fetching the events ....");

                calendarBaseModel.setStartTime(_start);
                calendarBaseModel.setEndTime(_end);

                CalendarExecutionModelContext calCtx =
                    new CalendarExecutionModelContext(
                    CalendarExecutionModelContext.FETCH_EVENTS_CONTEXT);

                // Determine the category type and fetch the events accordingly
                String category = (String)getValue(FIELD_VIEW_CATEGORY);

                // "All" and "Other" are not sent as a server filter. "All" keeps everything in the
                // range, and "Other" fetches everything and is filtered below. Any other category,
                // for example "Work", becomes the filter "CATEGORY=Work" and switches the call
                // from fetch to search.
                if (null != category && false ==
                    category.equals("Other")
                    && false == category.equals("All")){
                    String categoryFilter = "CATEGORY=" + category;
                    if (null != categoryFilter){
                        calendarBaseModel.setComponentSearchFilter(categoryFilter);
                        calendarBaseModel.setComponentSearchOption(0);
                        if (_log.isLoggable(Level.FINEST)){
                            _log.finest(
                                "fetchEvents: Filter set to: " +
                                categoryFilter);
                        }
                        calCtx = new CalendarExecutionModelContext(
                            CalendarExecutionModelContext.SEARCH_EVENTS_CONTEXT);
                    }
                }
                if (_log.isLoggable(Level.FINEST)){
                    _log.finest(
                        "fetchEvents: Executing " +
                        calCtx.getOperationName());
                }
                calendarBaseModel.execute(calCtx);
                // Sort the Events
                if (_eventSorting){
                    sortTheEvents(calendarBaseModel);
                }
                // Get the Events
                _events = calendarBaseModel.getAllEvents();
                // Keeps an event when it has no categories or when "Other" is among them. Entries
                // that fail the cast or whose categories cannot be read are dropped without a log.
                // A null or empty list is left as it is.
                if ("Other".equals(category)){
                    int iTotal =
                        null == _events ? -1 : _events.size();
                    if (iTotal > 0){
                        ArrayList resultEvents = new ArrayList();
                        for (int i = 0; i < iTotal; i++){
                            VEvent currentEvent = null;
                            try{
                                currentEvent = (VEvent)(_events.get(i));
                            }
                            catch(Exception e){
                            }
                            if (null != currentEvent){
                                String[] categories = null;
                                try{
                                    categories =
                                        currentEvent.getCategories();
                                }
                                catch(Exception e){
                                }

                                // If the current event does not have the categories list 
                                // OR
                                // Current categories contain the 'Other' category 
                                // we can add this to the list 
                                if (null == categories){
                                    resultEvents.add(currentEvent);
                                }
                                else
                                    if (-1 != UWCUtils.isStringContainedInStringArray(
                                        "Other",
                                        categories, false)){
                                    resultEvents.add(currentEvent);
                                }
                            }
                        }
                        _events = resultEvents;
                    }
                }
            }

            // Set the 'No Events' flag
            if (_events.size() > 0){
                setValue(FIELD_IS_NO_EVENTS, "false");
            }
            else{
                setValue(FIELD_IS_NO_EVENTS, "true");
            }

            // The time zone shown is the base model's, not the one taken from the selected or
            // start date above.
            TimeZone timeZone = calendarBaseModel.getTimeZone();
            setValue(EventsListModel.FIELD_TIME_ZONE,
                null == timeZone ? null : timeZone.getID());
            if (_log.isLoggable(Level.FINEST)){
                _log.finest(
                    "FIELD_TIME_ZONE set to: " +
                    getValue(EventsListModel.FIELD_TIME_ZONE));
            }
        }
        catch (ModelControlException modelce){
            if (_log.isLoggable(Level.SEVERE)){
                _log.severe("Couldn't retrieve the events. Reason: " +
                    modelce);
            }
            UWCUtils.printStackTrace(modelce);
            _log.exiting(CLASS_NAME, "fetchEvents()");
            throw new UWCException(UWCException.LOAD_EVENT_FAILED,
                "Couldn't retrieve the events. Reason: " +
                modelce);
        }
        _log.exiting(CLASS_NAME, "fetchEvents()");
    }

    /**
     * Sort the list of events according to the current sort criteria
     * 
     * @param calendarBaseModel CalendarBaseModel instance used for 
     *                          performing the sorting
     * @throws UWCModelControlException
     */
    private void sortTheEvents(CalendarBaseModel calendarBaseModel)
        throws UWCModelControlException {
        _log.entering(CLASS_NAME, "sortTheEvents()");
        // If the model is null, return
        if (null == calendarBaseModel){
            return;
        }

        // Check for the sort criteria
        String theCriteria = (String)getValue(FIELD_SORT_CRITERIA);

        if (_log.isLoggable(Level.FINEST)){
            _log.finest("Event sorting: Sort criteria: " + theCriteria);
        }

        // ---------------  Start of Events sorting    ---------------
        if (SORT_CRITERIA_NO_SORTING.equalsIgnoreCase(theCriteria)){
            _log.finest("Event sorting: Skipping....");
            // There is no sorting needed
        }
        if (SORT_CRITERIA_TITLE_ASCENDING.equalsIgnoreCase(theCriteria)){
            _log.finest("Event sorting: TITLE_ASCENDING....");
            // Sort in the ascending order of title
            calendarBaseModel.sortEvents("SUMMARY", 1);
        }
        if (SORT_CRITERIA_TITLE_DECENDING.equalsIgnoreCase(theCriteria)){
            _log.finest(
                "Event sorting: TITLE_DECENDING....");
            // Sort in the descending order of title
            calendarBaseModel.sortEvents("SUMMARY", 0);
        }
        if (SORT_CRITERIA_START_DATE_ASCENDING.equalsIgnoreCase(theCriteria)){
            _log.finest("Event sorting: START_DATE_ASCENDING....");
            // Sort in the ascending order of Start date of events
            calendarBaseModel.sortEvents("DTSTART", 1);
        }
        if (SORT_CRITERIA_START_DATE_DECENDING.equalsIgnoreCase(theCriteria)){
            _log.finest("Event sorting: START_DATE_DECENDING....");
            // Sort in the descending order of Start date of events
            calendarBaseModel.sortEvents("DTSTART", 0);
        }
        else{
            _log.finest("Task sorting: Skipping....");
        }
        // ---------------  End of Events sorting    ---------------
        _log.exiting(CLASS_NAME, "sortTheEvents()");
    }

    /**
     * Iterate through the events from this model and load their data into
     * the model
     * 
     * @throws ModelControlException
     */
    private void loadEvents()
        throws ModelControlException {
        _log.entering(CLASS_NAME, "loadEvents()");
        // get the sort criteria of this model
        String sortCriteria = getSortCriteria();

        // Clear all data from this model
        clear();

        if (null != _events && (null == _events || _events.size() >= 1)){
            // for each event in the model, load its data into the model
            int iTotal = _events.size();

            if (_log.isLoggable(Level.FINEST)){
                _log.finest("Total tasks to process: " + iTotal);
            }
            // Null or non-VEvent entries are skipped without adding a row. IS_LAST_ROW is based on
            // the position in _events, so when the final entry is skipped no row is marked "true".
            for (int i = 0; i < iTotal; i++){
                VEvent currentEvent = null;

                try{
                    currentEvent = (VEvent)(_events.get(i));
                    if (null == currentEvent){
                        throw new IllegalArgumentException(
                            "event[" +
                            i + "] is null");
                    }
                }
                catch(Exception e){
                    if (_log.isLoggable(Level.SEVERE)){
                        _log.severe("Couldn't get event[" +
                            i + "]. Reason: " + e);
                        _log.severe(
                            "So, not writing the tile for event[" + i + "]");
                    }
                    continue;
                }
                // Add a row for this current event
                appendRow();

                // mark whether the current event is the last row
                if (i < iTotal - 1){
                    setValue(IS_LAST_ROW, "false");
                }
                else{
                    setValue(IS_LAST_ROW, "true");
                }
                setValue(FIELD_SORT_CRITERIA, sortCriteria);

                // Load the event into the model.
                try{
                    if (_log.isLoggable(Level.FINEST)){
                        _log.finest("About to process the event[" +
                            i + "]....");
                    }
                    // write the tile data for this current event
                    writeEventTileData(currentEvent);
                }
                catch(Exception e){
                    if (_log.isLoggable(Level.SEVERE)){
                        _log.severe("Couldn't load the event[" +
                            i + "]. Reason: " + e);
                    }
                    UWCUtils.printStackTrace(e);
                    // continue from here instead of stopping 
                    continue;
                }
            }
            // Moves the cursor back before the first row so the view iterates from the start.
            beforeFirst();
            _log.exiting(CLASS_NAME, "loadEvents()");
            return;
        }
        beforeFirst();
        _log.warning("No events found to load");
        _log.exiting(CLASS_NAME, "loadEvents()");
    }

    /**
     * Write the data for the current event into the event tile
     * 
     * @param currentEvent The VEvent whose data is to be written to the tile
     * @throws UWCException
     */
    private void writeEventTileData(VEvent currentEvent)
        throws UWCException {
        _log.entering(CLASS_NAME, "writeEventTileData()");

        try{
            //
            // Fill some useful data about this event in the row and display it
            //
            CalendarExecutionModelContext calCtx =
                new CalendarExecutionModelContext(
                CalendarExecutionModelContext.LOAD_EVENT_CONTEXT);
            
            // invoke the super class's retrieve method to load the data
            // related to the current event into this model
            setCurrentEvent(currentEvent);
	    
            super.retrieve(calCtx);

            // get the owner's information related to the current event
            String ownerName = null;
            String ownerValue = null;
            Organizer o = currentEvent.getOrganizer();

            ownerName = null == o ? null : o.getCommonName();
            ownerValue = null == o ? null : o.getValue();
            ownerName = null == ownerName ? ownerValue : ownerName;

            String isSelected = "false";

            String jscriptVar = null;
            String currentOwnerName = null;
            String calendarName = null;
            boolean isOwner = false;
            boolean canDelete = false;
            boolean canWrite = false;
            boolean isAttendee = false;
            boolean isOrganizer = false;
                
            // No permission checks are made for an anonymous user, so every flag stays false. The
            // row ends up IsExternal "true", IsWritable "false" and CanDelete "false", with no
            // owner name.
            if (_anonymous){
                // This is an anonymous user


                calendarName = "@";
            }
            else{
                String uid = UWCUserHelper.getUID(_reqCtx);
		
		if (_log.isLoggable(Level.FINEST)){
                    _log.finest("EventsManager calid is : " +
                        (String)getValue("calid"));
                }
                UWCCalendar uWCCalendar =
                    UWCUtils.getUWCCalendar(_reqCtx,
                        (String)getValue("calid"),
                        true, true, true);

                // perform the respective security and user permission checks 

                // check for the owner-ship
                try{
                    // Each failed check is logged and treated as "no permission" rather than
                    // stopping the row.
                    isOwner =
                        UWCUserHelper.isUserTheCalendarOwner(
                        uWCCalendar, uid);
                }
                catch(Exception e){
                    isOwner = false;
                    if (_log.isLoggable(Level.SEVERE)){
                        _log.severe(
                            "Exeception whilie doing isUserTheOwner: " +
                            e);
                    }
                    UWCUtils.printStackTrace(e);
                }
                //Check for write option permission
                try{
                    canWrite = UWCUserHelper.hasCalendarPermission(uWCCalendar, 
                        uid, "c", "w");
		}
                catch(Exception e){
                    canWrite = false;
                    if (_log.isLoggable(Level.SEVERE)){
                        _log.severe(
                            "Exeception whilie doing hasWriteAccess: " +
                            e);
                    }
                    UWCUtils.printStackTrace(e);
                }
                //Check for delete option permission
                try{
                    canDelete = UWCUserHelper.hasCalendarPermission(uWCCalendar, 
                        uid, "c", "d");
                }
		catch(Exception e){
		    canDelete = false;
		    if (_log.isLoggable(Level.SEVERE)){
			_log.severe(
			    "Exeception whilie doing hasDeleteAccess: " +
			    e);
		    }
		    UWCUtils.printStackTrace(e);
		}
            }
            
            // The event's calid is the key into the calendars map built in retrieve.
            String eventIndex = currentEvent.getCalID();
            String currentCalendarName = null;

            if(!_anonymous){
                // If the event's calendar is not in the map, isOrganizer and isAttendee stay false
                // and the owner name stays null.
                UWCCalendar cal = (UWCCalendar)calids.get(eventIndex);
                SOCSCalendar eventSOCSCal = null;
                if(cal != null)
                    eventSOCSCal = (SOCSCalendar)cal.getCalendar();
                if(eventSOCSCal != null){
                    String relativeCalID = eventSOCSCal.getRelativeCalId();
                    isOrganizer = currentEvent.isCalIdTheOrganizer(relativeCalID);
                    currentOwnerName = eventSOCSCal.getOwnerCommonName();
                    if(currentEvent.getAttendee(relativeCalID) != null)
                        isAttendee = true;                    
                }
            }

            // An owner sees the event as writable only with write permission and as organizer; a
            // non-owner needs write permission alone. For example, an owner with write access who
            // is only an attendee gets "false".
            String isExternalValue = isOwner ? "false" : "true";
            String isWritableValue;
            if(isOwner){
                isWritableValue = (canWrite && isOrganizer) ? "true" : "false";
            }
            else{
                isWritableValue = canWrite ? "true" : "false";
            }
            String CanDeleteValue = canDelete ? "true" : "false";
                
            String viewEventUrl = getEventPopupUrl("calclient/ViewEvent",
                (String)getValue("calid"),
                (String)getValue("eventUid"),
                (String)getValue("eventRid"),
                canWrite, isAttendee, isOrganizer,CanDeleteValue);
                    
            String editEventUrl = getEventPopupUrl("calclient/EditEvent",
                (String)getValue("calid"),
                (String)getValue("eventUid"),
                (String)getValue("eventRid"),
                canWrite, isAttendee, isOrganizer, CanDeleteValue);
                    
                

            
            // Only the first category is shown, localized by the key "uwc-calclient-common-" plus
            // its name and falling back to the raw name. With no category the localized "Other" is
            // used.
            String categories[] = UWCUtils.getStringArray(getValues("Category"));

            String categoryValue = null;
            categoryValue =
                UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                    "uwc-calclient-common-Other",
                    "Other");

            if (null != categories && categories.length > 0 && null !=
                categories[0]){
                categoryValue =
                    UWCUserHelper.getLocalizedStringLabel(
                    _reqCtx,
                    "uwc-calclient-common-" +
                    categories[0], categories[0]);
            }
            setValue("Category", categoryValue);

            boolean isPrivate = false; //by default its not private
            String title = (String)getValue("Title");

            // CLASS attribute is the privacy for this event
            String theClass = (String)getValue("Privacy");
	    
            // CONFIDENTIAL and PRIVATE events count as private only for non-owners. This affects
            // only the untitled label and the events link flag; an existing title is kept.
            if (("CONFIDENTIAL".equalsIgnoreCase(theClass))
                && (false == isOwner)){
                isPrivate = true;
            }
            if (("PRIVATE".equalsIgnoreCase(theClass)) &&
                (false == isOwner)){
                isPrivate = true;
            }
            // An untitled private event shows "Busy", while other untitled events show "Untitled
            // Event".
            if (null == title){
                String label =
                    isPrivate ?
                    UWCUserHelper.getLocalizedStringLabel(
                    _reqCtx,
                    "uwc-calclient-view-month-Busy",
                    "Busy") :
                    UWCUserHelper.getLocalizedStringLabel(
                    _reqCtx,
                    "uwc-calclient-events-UntitledEventLabel",
                    "Untitled Event");
                setValue("Title", label);
            }
            if (null == (String)getValue("Location")){
                setValue("Location",
                    UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                        "uwc-calclient-common-none",
                        "none"));
            }

            setValue(FIELD_IS_EVENT_SELECTED, isSelected);
            setValue(FIELD_VIEW_EVENT_URL, viewEventUrl);
            setValue(FIELD_OWNER_NAME, currentOwnerName);
            setValue(FIELD_IS_EXTERNAL, isExternalValue);
            setValue(FIELD_IS_WRITABLE, isWritableValue);
            setValue(FIELD_CAN_DELETE, CanDeleteValue);
            setValue(FIELD_EDIT_EVENT_URL, editEventUrl);

            if (isPrivate){
                setValue(FIELD_SHOW_EVENTS_LINK, "true");
            }
            else{
                setValue(FIELD_SHOW_EVENTS_LINK, "false");
            }

            // All-day events get no duration text, so the field is set to null.
            boolean allDayValue =
                "true".equalsIgnoreCase((String)getValue("IsAllDay"));
            int hourValue =
                allDayValue ? 0 : UWCUtils.parseInteger(
                (String)getValue("DurationHours"),
                "Couldn't parse duration hours value to integer");
            int minuteValue =
                allDayValue ? 0 : UWCUtils.parseInteger(
                (String)getValue("DurationMinutes"),
                "Couldn't parse duration minutes value to integer");

            String time = null;                
            if (!allDayValue){                    
                String hoursLabel =
                    UWCUserHelper.getLocalizedStringLabel(
                    _reqCtx,
                    "uwc-calclient-availabilityview-hours",
                    "hour(s)");
                String minutesLabel =
                    UWCUserHelper.getLocalizedStringLabel(
                    _reqCtx,
                    "uwc-calclient-availabilityview-minutes",
                    "minutes");
		time = minutesLabel;
                // The text uses the raw field strings, not the parsed numbers. 1 hour 30 minutes
                // gives "(1 hour(s) 30 minutes)", 0 hours 45 minutes gives "(45 minutes )", and 2
                // hours 0 minutes gives "(2 hour(s) )". When both are zero only the bare minutes
                // label remains.
                if (hourValue > 0 && minuteValue > 0){
                    time = new String(
                        "(" +
                        (String)getValue(
                        "DurationHours") +
                        " " + hoursLabel + " " +
                        (String)getValue(
                        "DurationMinutes") +
                        " " + minutesLabel +
                        ")");
                }
                else
                    if (hourValue == 0 && minuteValue >
                        0){
                    time = new String(
                        "(" +
                        (String)getValue(
                        "DurationMinutes") +
                        " " + minutesLabel + " " +
                        ")");
                }
                else
                    if (hourValue > 0 && minuteValue
                        ==
                        0){
                    time = new String(
                        "(" +
                        (String)getValue(
                        "DurationHours") +
                        " " + hoursLabel + " " +
                        ")");
                }
            }
            setValue(FIELD_DURATION_DISPLAY, time);
        }
        catch(Exception e){
            if (_log.isLoggable(Level.SEVERE)){
                _log.severe("Couldn't load the event. Reason: " + e);
            }
            UWCUtils.printStackTrace(e);
            _log.exiting(CLASS_NAME, "writeEventTileData()");
            throw new UWCException(UWCException.LOAD_EVENT_FAILED,
                "Couldn't load the event. Reason: " + e);
        }
        _log.exiting(CLASS_NAME, "writeEventTileData()");
    }


    /**
     * Gets the URL for the event popup window
     * 
     * @param basePath The String representing the base URL path
     * @param calid The String representing the UID of the calendar where
     *              the event resides
     * @param eventId The event's uid
     * @param recurrenceId The Event's recurrenceId
     * 
    */
    private String getEventPopupUrl(String basePath, String calid,
                                    String eventId,
                                    String recurrenceId, 
                                    boolean canWrite, boolean isAttendee,
                                    boolean isOrganizer, String CanDeleteValue){

        // 256 is only the starting capacity; the buffer grows for longer URLs.
        NonSyncStringBuffer theURL = new NonSyncStringBuffer(256);

        theURL.append(UWCUtils.getContextPathPrefix(_reqCtx));
        theURL.append(basePath);
        theURL.append("?");

        // Each optional parameter ends with "&" so the fixed parameters that follow always join
        // correctly. A result looks like prefix +
        // "calclient/ViewEvent?calid=a&eventid=b&edit=false&update=true&delete=false".
        if (null != calid){
            theURL.append("calid");
            theURL.append("=");
            theURL.append(calid);
            theURL.append("&");
        }

        if (null != eventId){
            theURL.append("eventid");
            theURL.append("=");
            theURL.append(eventId);
            theURL.append("&");
        }

        if (null != recurrenceId){
            theURL.append("rid");
            theURL.append("=");
            theURL.append(recurrenceId);
            theURL.append("&");
        }
        
        String isUserOrganizer = "false";
        String isOnlyUserOrganizer = "false";

        // Without write permission both flags stay "false". With it, edit is "true" whenever the
        // user is organizer, and update is "true" whenever the user is an attendee; organizer-only
        // gives edit=true&update=false.
        if(canWrite){
            if(isOrganizer && isAttendee){
                isOnlyUserOrganizer = "true";
                isUserOrganizer = "true";
            }
            else if(isAttendee){
                isOnlyUserOrganizer = "false";
                isUserOrganizer = "true";
            }
            else if(isOrganizer)
                isOnlyUserOrganizer = "true";
        }
        theURL.append("edit");
        theURL.append("=");
        theURL.append(isOnlyUserOrganizer);
        theURL.append("&");

        theURL.append("update");
        theURL.append("=");
        theURL.append(isUserOrganizer);
        theURL.append("&");

        theURL.append("delete");
        theURL.append("=");
        // delete is the last parameter, so no "&" follows it.
        theURL.append(CanDeleteValue);        
        
        return theURL.toString();
    }

}
