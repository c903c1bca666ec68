package com.sun.uwc.calclient.model;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestParticipant;
import com.meltatra.jato.model.DefaultModel;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.ModelExecutionContext;
import com.meltatra.jato.model.RetrievingModel;
import com.sun.comclient.calendar.Attendee;
import com.sun.comclient.calendar.CalendarComponent;
import com.sun.comclient.calendar.CalendarComponentException;
import com.sun.comclient.calendar.CalendarException;
import com.sun.comclient.calendar.CalendarStore;
import com.sun.comclient.calendar.CalendarStoreException;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.ICalendar;
import com.sun.comclient.calendar.OperationNotSupportedException;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.VFreeBusy;
import com.sun.comclient.calendar.VTodo;
import com.sun.comclient.calendar.socs.SOCSCalendar;
import com.sun.comclient.calendar.socs.SOCSTodo;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.model.UWCModelControlException;
import com.sun.uwc.common.model.UserPreferencesModel;
import com.sun.uwc.common.util.OrderedMap;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Logger;

/**
 * Defines the Calendar Base Model.
 */
public final class CalendarBaseModel extends DefaultModel implements RetrievingModel, RequestParticipant {
  public static int TODOS_NORMAL_PRIORITY = 5;
  public static int TODOS_LOWEST_PRIORITY = 9;
  public static int TODOS_HIGHEST_PRIORITY = 1;

  public static final String CAL_EVENT_CATEGORY_OTHER = "Other";

  /**
   * Filled only on the authenticated free/busy path, where one calid is appended for each
   * component added to freeBusy. On that path, entry k here names the calendar that freeBusy entry
   * k came from.
   */
  private ArrayList freeBusyCalids = null; // List to store CalID of free busy list.
  private ArrayList freeBusy = null; // List to store all freebusy.
  private ArrayList allDayEvents = null; // List to store all the allday events
  private ArrayList nonAllDayEvents = null; // List to store non-allday events.
  private ArrayList invitationEvents = null; // List to store un-accepted invitations.
  /**
   * Sublist of events that sortEvents builds when a category is selected. execute creates it, when
   * still null, for the view, invitation and event-fetch operations.
   */
  private ArrayList typeEvents = null;
  private ArrayList typeTodos = null;
  /**
   * dueTodos, overDueTodos and completedTodos are the three buckets that sortTodos distributes
   * allTodos into. overDueTodos is also refilled directly by executeOverDueTodos during an
   * authenticated view.
   */
  private ArrayList dueTodos = null;
  private ArrayList overDueTodos = null;
  private ArrayList completedTodos = null;
  /**
   * Read again from the request context at the start of every execute and retrieve. A value given
   * to setAnonymous therefore only holds until the next of those calls.
   */
  private boolean anonymous = false;
  /**
   * These three flags steer sortEvents. retrieve overwrites the invitation and all-day flags for
   * the day, week, month and invitation operations and leaves them unchanged for the others.
   * typeSortRequired changes only through its setter.
   */
  private boolean invitationsSortRequired = false;
  private boolean typeSortRequired = false;
  private boolean allDayEventsSortRequired = false;
  /**
   * Set by execute just before it calls executeFetchEvents, which receives the value as its
   * argument.
   */
  private boolean isInvitations = false;
  /**
   * Order matters here. Index 0 is the calendar written by the add, modify and delete methods, and
   * for authenticated users it is the only calendar read by the fetch-by-id operations.
   */
  private ArrayList calids = null; // List to store all the calids from request from which event/todo needs to be retrieved.
  private ArrayList emailids = null;
  private int numInvitations = 0;
  private String calendarSearchFilter = null; // Filter criteria for Calendar search.
  private String componentSearchFilter = null;
  private int componentSearchOption = -1;
  private String category = null;
  /**
   * componentUid and componentRid select the single component that the fetch-by-id operations
   * read. Both are passed as they stand to the fetch calls.
   */
  private String componentUid = null;
  private String componentRid = null;
  private String _userId = null;
  /**
   * Holds either one of the keywords needs-action, accepted, declined or tentative, which
   * executeFetchEvents expands in place into a status list, or null to use the request's WCAP
   * event filter.
   */
  private String eventsFilter = null;
  private ArrayList allEvents = null; // Arraylist of all the events in the view range.
  private ArrayList allTodos = null; // Arraylist of all the todos in the view range.
    /**
     * Values are UWCCalendar wrappers, or null for calids whose calendar failed to load.
     * removeCalendarData clears the map at the start of each fetch, so it only describes the
     * latest operation.
     */
    private HashMap calendars = null; // Hashmap of calids to their loaded calendars.

  /**
   * searchCalendars fills this map keyed by calid. Its values are raw ICalendar objects, unlike
   * the UWCCalendar wrappers stored in calendars.
   */
  private OrderedMap searchedCals = null;
  /**
   * Refilled by the owned-calendars operations. removeCalendarData also clears it, so any fetch
   * that calls that method empties this map as well.
   */
  private HashMap ownedCalendars = null;
  /**
   * start and end bound the range fetches. execute computes them from contextDate for the day,
   * week, month and year operations. The other operations use whatever the setters or an earlier
   * view operation left here.
   */
  private DateTime start = null;
  private DateTime end = null;
  private DateTime contextDate = null;
  private DateTime currentDate = null;
  /**
   * Chosen by calculateTimeZone or calculateAnonTimeZone during each fetch, or set directly by
   * setTimeZone. The add and modify methods send its ID to the store only when it is non-null.
   */
  private TimeZone timezone = null;
  /**
   * Every store lookup and user-helper call in this class takes this context. setRequestContext
   * must therefore run before execute, retrieve or any store operation.
   */
  private RequestContext reqCtx = null;
    /**
     * When true, the authenticated fetch of an event by id also asks the server for recurring
     * data.
     */
    private boolean _isFromInvitation = false;
  private static Logger _calModelLogger = null;

  // Logger variables
  private static final String _classname = "CalendarBaseModel";

  static {
      // The logger is shared by all instances and is looked up once, when the class loads.
      _calModelLogger = UWCLogger.getLogger("uwc.common.model");
  }

  /**
   * Construct a CalendarBaseModel.
   */
  public CalendarBaseModel() {
  }

  /**
   * Construct a CalendarBaseModel with the specified name.
   * @param name - Model name.
   */
  public CalendarBaseModel(String name) {
    super(name);
  }

  /**
   * This method stores the reference of the Request Context.
   * @param _reqCtx- Request Context.
   */
  public void setRequestContext(RequestContext _reqCtx) {
    this.reqCtx = _reqCtx;
  }

  /**
   * This method stores the Current Date from the Request parameter.
   * @param date - Current Date Set By User.
   */
  public void setCurrentDate(DateTime date) {
    this.currentDate = date;
  }

  /**
   * This method gets the Current Date.
   * @return Current Date for tasks.
   */
  public DateTime getCurrentDate() {
    return currentDate;
  }

  public DateTime getContextDate() {
    return contextDate;
  }

  /**
   * This method stores the Context Date from the Request parameter.
   * @param date - Date Set By User.
   */
  public void setContextDate(DateTime date) {
    // Required before the day, week, month and year operations of execute, which clone it or read
    // its year to build start and end.
    this.contextDate = date;
  }

  /**
   * This method gets the Start Date of Current View.
   * @return Start Time for Tasks.
   */
  public DateTime getStartTime() {
    return start;
  }
  /**
   *set Start Time.
   */
  public void setStartTime(DateTime time) {
    start = time;
  }

  /**
   * This method gets the End Date of Current View.
   * @return End Time for Tasks.
   */
  public DateTime getEndTime() {
    return end;
  }
  /**
   *set End Time.
   */

  public void setEndTime(DateTime time) {
    end = time;
  }

  /**
   * This method sets the Anonymous mode for User.
   * @param anon - User is anonymous or not.
   */
  public void setAnonymous(boolean anon) {
    this.anonymous = anon;
  }

  /**
   * Set Invitation Sorting
   * @param invites - Whether the invitations should be fetched.
   */
  public void setInvitationsSortRequired(boolean invites) {
    this.invitationsSortRequired = invites;
  }

  /**
   * Set all-day events Sorting
   * @param allDay - Whether the all-day events should be fetched.
   */
  public void setAllDayEventsSortRequired(boolean allDay) {
    this.allDayEventsSortRequired = allDay;
  }

  /**
   * Set Category Sorting
   * @param types - Whether the data should be sorted based on category.
   */
  public void setTypeSortRequired(boolean types) {
    // Read by the category filters, which remove non-matching items from allEvents and allTodos,
    // and also by sortEvents and sortTodos when they build the category sublists.
    this.typeSortRequired = types;
  }

  /**
   * Set Category
   * @param _category - The Current Category when Category View is Selected.
   */
  public void setType(String _category) {
    this.category = _category;
  }

  /**
   * Set the Component ID.
   * @param uid - The Current CalendarComponent ID.
   */
  public void setComponentUID(String uid) {
    this.componentUid = uid;
  }

  /**
   * Set the Component RecurrenceID.
   * @param rid - The Current CalendarComponent Recurrence ID.
   */
  public void setComponentRID(String rid) {
    this.componentRid = rid;
  }

  /**
   * Set the SearchFilter.
   * @param searchfilter - The Search criteria for seraching Calendar Components.
   */
  public void setComponentSearchFilter(String searchfilter) {
    this.componentSearchFilter = searchfilter;
  }

  /**
   * Set the Search Options.
   * @param option - The Search option for seraching Calendar Components.
   */
  public void setComponentSearchOption(int option) {
    this.componentSearchOption = option;
  }

  /**
   * This method sets Calendar Search Filter.
   * @param filter
   */
  public void setCalendarSearchFilter(String filter) {
    // Passed unchanged to the store's calendar search when execute runs the SEARCH_CALENDARS
    // operation.
    calendarSearchFilter = filter;
  }
  /**
   * This method sets the filter used to select events by status.
   * @param filter
   */
  public void setEventsFilter(String filter) {
    eventsFilter = filter;
  }

  /**
   * This method is set when the event is fetched from a
   * invitation link in the invitations panel.
   * @param isFromInvitation
   **/
    public void setIsFromInvitation(boolean isFromInvitation){
        _isFromInvitation = isFromInvitation;
    }

  /**
   * This method gets the bit as set by the invitations
   *panel.
   */
  public boolean getIsFromInvitation(){
    return _isFromInvitation;
  }

  /**
   * Get an Ordered Map of searched Calendars.
   * @return Search Calendars.
   */
    public OrderedMap getSearchedCalendars() {
        return searchedCals;
    }

  /**
   * Get an Hashmap of all the calids with calendar objects.
   * @return all calendars.
   */
  public HashMap getCalendars() {
      // A calid maps to null when its calendar could not be loaded, so callers need to check each
      // value before using it.
      return calendars;
  }

  /**
   * This method gets the owned calendars keyed by calid.
   *@return owned Calendars
   */
  public HashMap getOwnedCalendars() {
    return ownedCalendars;
  }

  /**
   * This method returns all Events in view range.
   *@return Events list.
   */
  public ArrayList getAllEvents() {
    // removeCalendarData clears this list in place. sortEvents(field, order) reassigns it to the
    // list returned by the sorter, so a reference taken earlier may no longer be the current list.
    return allEvents;
  }

  /**
   * This method returns all Todos in view range.
   *@return Todos list.
   */
  public ArrayList getAllTodos() {
    return allTodos;
  }

  /**
   * This method gets the list of FreeBusy for the CalIDs.
   * @return FreeBusy Objects.
   */
  public ArrayList getFreeBusy() {
    return freeBusy;
  }

  /**
   * This method gets the list of FreeBusy CalIDs.
   * @return FreeBusy CalIDs.
   */
  public ArrayList getFreeBusyCalids() {
    return freeBusyCalids;
  }

  /**
   *This method gets the AllDay Events for the day.
   *@return ArrayList of AllDay Events for the day.
   */
  public ArrayList getAllDayEvents() {
    // Filled by sortEvents during retrieve, but only while allDayEventsSortRequired is true. Its
    // order follows allEvents at the time of the split.
    return allDayEvents;
  }

  /**
   *This method gets the Non AllDay Events for the day.
   *@return ArrayList of Non AllDay Events for the day.
   */
  public ArrayList getNonAllDayEvents() {
    return nonAllDayEvents;
  }

  /**
   * This method gets the Invitation Events for the day.
   * @return ArrayList of Invitation Events for the day.
   */
  public ArrayList getInvitationEvents() {
    // Holds events that the viewed calendar did not organize and in which that calendar's attendee
    // entry is NEEDS-ACTION. It is built during retrieve for the invitations operation.
    return invitationEvents;
  }

  /**
   * This method gets all the events in the current Category.
   * @return ArrayList of Events for the Current Category.
   */
  public ArrayList getTypeEvents() {
    return typeEvents;
  }

  /**
   * This method gets all the todos in the current Category.
   * @return ArrayList of Todos for the Current Category.
   */
  public ArrayList getTypeTodos() {
    return typeTodos;
  }

  /**
   * This method gets all the DueTasks for the day (current day).
   * @return ArrayList of Due Tasks for the day.
   */
  public ArrayList getDueTodos() {
    return dueTodos;
  }

  /**
   * This method gets the OverDue for the Day.
   * @return ArrayList of OverDue for the Day.
   */
  public ArrayList getOverDueTodos() {
    return overDueTodos;
  }

  /**
   * This method gets the Completed Tasks for the day.
   * @return ArrayList of Completed Task for the day.
   */
  public ArrayList getCompletedTodos() {
    return completedTodos;
  }

  /**
   * This method gets the NumInvitations for the day.
   * @return int NumInvitations for the day.
   */
  public int getNumInvitations() {
    return numInvitations;
  }

  /**
   * This method gets the TimeZone for the users set preference.
   * @return TimeZone for the current user preference.
   */
  public TimeZone getTimeZone() {
    // Stays null until a fetch or setTimeZone sets it.
    return this.timezone;
  }

  /**
   * This method loads the calendars for the client view.
   * @throws UWCException Exception while loading the calendars.
   */
  public void loadCalendar() throws UWCException {
    // Unlike loadViewContextCalendar, this opens each calid straight from the store, ignoring the
    // owned and subscribed caches. It adds to the calendars map without clearing it first.
    if (calids == null) {
      throw new UWCException(UWCException.CALIDSLIST_EMPTY);
    }
    // Any UWCException raised while getting the store reaches the caller unchanged.
    CalendarStore calStore = UWCUserHelper.getCalStore(reqCtx, false);
    ICalendar calendar = null;
    int numCals = calids.size();
    if (calendars == null) {
      calendars = new HashMap();
    }
    for (int i = 0; i < numCals; i++) {
      try {
        calendar = calStore.openCalendar((String)calids.get(i));
        // The returned properties are not kept. Calling getCalProps before wrapping means that a
        // failure there is caught below and the calid is recorded as unloaded.
        calendar.getCalProps();
        UWCCalendar calendarObj = new UWCCalendar(calendar);
        calendars.put(calids.get(i), calendarObj);
      }
      catch (CalendarStoreException calStoreException) {
        // Each of the three caught failures maps the calid to null instead of stopping the loop.
        // After such failures the map still holds an entry for every calid.
        _calModelLogger.severe("loadCalendar Failed with CalendarStoreException: Unable to get ICalendar object: " + calStoreException);
        calendars.put(calids.get(i), null);
      }
      catch (OperationNotSupportedException opNotExcp) {
        _calModelLogger.severe("loadCalendar Failed with OperationNotSupportedException: " +
           opNotExcp);
        calendars.put(calids.get(i), null);
      }
      catch (CalendarException calExcp) {
        _calModelLogger.severe("loadCalendar Failed with CalendarException: " +
           calExcp);
        calendars.put(calids.get(i), null);
      }
    }
  }

  /**
   * This method adds the calids to the list
   * of calendars for the client view.
   * @param calid Calendar ID to be added.
   *
   */
  public void addCalid(String calid) {
    // Duplicates are kept. A calid added twice is loaded and fetched twice by the view operations,
    // so its components appear twice in the result lists.
    if (calids == null) {
      calids = new ArrayList();
    }
    calids.add(calid);
  }

  /**
   * This method removes the specified calid from calendar list for the client view.
   * @param calid Calendar ID to be removed.
   */
  public void removeCalid(String calid) {
    // Removes only the first matching entry. calid must not be null, because equals is called on
    // it.
    if (calids == null) {
      return;
    }
    int numCals = calids.size();
    for (int i = 0; i < numCals; i++) {
      if (calid.equals((String)calids.get(i))) {
        calids.remove(i);
        // numCals is decremented so that the emptiness check below sees the new size.
        numCals--;
        break;
      }
    }
    // A list that is empty after removal, or was empty from the start, is replaced by null. After
    // that, loadCalendar throws CALIDSLIST_EMPTY, and the next addCalid call creates a new list.
    if (numCals == 0) {
      calids = null;
    }
  }

  /**
   * This method removes all the calid from the list just to fill the list with new calid for the client view.
   */
  public void removeAllCalids() {
    // Unlike removeCalid, this leaves an empty list rather than null in calids.
    if (calids != null) {
      calids.clear();
    }
  }

  /**
   * This method adds the list of calids to current list of calendars for the client view.
   * @param calList List containing calendar IDs to be added.
   *
   */
  public void addCalid(ArrayList calList) {
    // Appends the elements of calList after any existing calids, keeping their order. calList must
    // not be null, because addAll is called on it.
    if (calids == null) {
      calids = new ArrayList();
    }
    calids.addAll(calList);
  }

  /**
   * This method sorts all the events in the view range.
   * @param   sortField Field on which to sort
   * @param   sortOrder Ascending or Descending order
   *
   * @throws  UWCModelControlException If sort fails.
   */
  public void sortEvents(String sortField, int sortOrder) throws UWCModelControlException {
    // Orders allEvents through CollectionQuickSorter, using a comparator that reads the request
    // context. Call it before retrieve splits the events if the sublists should follow this order,
    // as the week view does.
    _calModelLogger.entering(_classname, "sortEvents");
    if (allEvents == null) {
      return; // Nothing to Sort.
    }
    try {
      EventKeyedComparator comparator = new EventKeyedComparator();
      comparator.setRequestContext(reqCtx);
      allEvents = (ArrayList)CollectionQuickSorter.SINGLETON.sort(comparator, allEvents, sortField, sortOrder);
    }
    catch (UWCException utilExcp) {
      // Sorter failures surface as a UWCModelControlException that carries the same reason.
      throw new UWCModelControlException(utilExcp.getReason());
    }
  }

  /**
   * This method sorts all the todo in the view range.
   * @param   sortField Field on which to sort
   * @param   sortOrder Ascending or Descending order
   *
   * @throws  UWCModelControlException If sort fails.
   */
  public void sortTodos(String sortField, int sortOrder) throws UWCModelControlException {
    if (allTodos == null) {
      return; // Nothing to Sort.
    }
    try {
      TaskKeyedComparator comparator = new TaskKeyedComparator();
      comparator.setRequestContext(reqCtx);
      // contextDate may be null at this point. The comparator receives it regardless, and the
      // missing value is only logged.
      if (null == contextDate) {
        _calModelLogger.info("ContextDate not set before Sorting");
      }
      comparator.setContextDate(contextDate);
      allTodos = (ArrayList)CollectionQuickSorter.SINGLETON.sort(comparator, allTodos, sortField, sortOrder);
    }
    catch (UWCException utilExcp) {
      throw new UWCModelControlException(utilExcp.getReason());
    }
  }

  /**
   * This method executes the model when the model is configured as non-retrivable.
   * @param context contains hints about context.
   *
   * @return    the populated data object or null.
   * @throws    ModelControlException if the data cannot be returned.
   */
  public Object execute(ModelExecutionContext context) throws ModelControlException {
    // Always returns null, because the results stay in the model's lists for the getters. When a
    // context is given, its operation name must be non-null, since equals is called on it.
    String entryName = null;
    // Anonymous status is read from the request on each call, which overrides anything set through
    // setAnonymous.
    anonymous = UWCUserHelper.isAnonymous(reqCtx);
    if (context != null) {
      entryName = context.getOperationName();
    }
    else {
      // Without a context, the day view is assumed.
      entryName = CalendarExecutionModelContext.DAYVIEW_CONTEXT;
    }

    // An operation name that matches no branch does nothing, and execute still returns null.
    if (entryName.equals(CalendarExecutionModelContext.DAYVIEW_CONTEXT)) {
      // Cloning keeps contextDate itself unchanged. Only the copies are moved to the first and
      // last second of that day, 00:00:00 and 23:59:59.
      start = (DateTime)contextDate.clone();
      end = (DateTime)contextDate.clone();
      start.setTime(0, 0, 0);
      end.setTime(23, 59, 59);
      // Each result list is created only while it is still null and is reused by later calls.
      // removeCalendarData later clears these lists in place instead of replacing them.
      if (allEvents == null) {
        allEvents = new ArrayList();
      }
      if (allTodos == null) {
        allTodos = new ArrayList();
      }
      if (dueTodos == null) {
        dueTodos = new ArrayList();
      }

      if (overDueTodos == null) {
        overDueTodos = new ArrayList();
      }

      if (completedTodos == null) {
        completedTodos = new ArrayList();
      }

      if (allDayEvents == null) {
        allDayEvents = new ArrayList();
      }

      if (nonAllDayEvents == null) {
        nonAllDayEvents = new ArrayList();
      }

      if (typeEvents == null) {
        typeEvents = new ArrayList();
      }

      if (typeTodos == null) {
        typeTodos = new ArrayList();
      }

      if (calendars == null) {
        calendars = new HashMap();
      }
      executeViewContext();
    }
    else if (entryName.equals(CalendarExecutionModelContext.WEEKVIEW_CONTEXT)) {
      /* Display current locale's Week View */
      String firstDay = UWCUserHelper.getCalUserPrefModel(reqCtx).getFirstDay();

      start = UWCUtils.getWeekStartDate(contextDate, firstDay);

      // end is derived from a clone of start so the two move independently. Both are then pinned
      // to 00:00:00 and 23:59:59 respectively.
      end = (DateTime)start.clone();
      end.add(5, 6);
      start.setTime(0, 0, 0);
      end.setTime(23, 59, 59);
      if (allEvents == null) {
        allEvents = new ArrayList();
      }
      if (allTodos == null) {
        allTodos = new ArrayList();
      }
      if (dueTodos == null) {
        dueTodos = new ArrayList();
      }

      if (overDueTodos == null) {
        overDueTodos = new ArrayList();
      }

      if (completedTodos == null) {
        completedTodos = new ArrayList();
      }

      if (allDayEvents == null) {
        allDayEvents = new ArrayList();
      }

      if (nonAllDayEvents == null) {
        nonAllDayEvents = new ArrayList();
      }

      if (typeEvents == null) {
        typeEvents = new ArrayList();
      }

      if (typeTodos == null) {
        typeTodos = new ArrayList();
      }

      if (calendars == null) {
        calendars = new HashMap();
      }
      _calModelLogger.fine("execute the view context ");
      executeViewContext();
    }
    else if (entryName.equals(CalendarExecutionModelContext.MONTHVIEW_CONTEXT)) {
      // Both begin as copies of contextDate. start moves to day 1, and end moves to the day number
      // that start.getActualMaximum(5) reports, so the range runs from day 1 up to the last second
      // of that day.
      start = (DateTime)contextDate.clone();
      end = (DateTime)contextDate.clone();
      start.setDay(1);
      start.setTime(0, 0, 0);
      int maxDays = start.getActualMaximum(5);
      end.setDay(maxDays);
      end.setTime(23, 59, 59);
      if (allEvents == null) {
        allEvents = new ArrayList();
      }
      if (allTodos == null) {
        allTodos = new ArrayList();
      }
      if (dueTodos == null) {
        dueTodos = new ArrayList();
      }

      if (overDueTodos == null) {
        overDueTodos = new ArrayList();
      }

      if (completedTodos == null) {
        completedTodos = new ArrayList();
      }

      if (allDayEvents == null) {
        allDayEvents = new ArrayList();
      }

      if (nonAllDayEvents == null) {
        nonAllDayEvents = new ArrayList();
      }

      if (typeEvents == null) {
        typeEvents = new ArrayList();
      }

      if (typeTodos == null) {
        typeTodos = new ArrayList();
      }

      if (calendars == null) {
        calendars = new HashMap();
      }
      executeViewContext();
    }
    else if (entryName.equals(CalendarExecutionModelContext.YEARVIEW_CONTEXT)) {
      // Only start and end are prepared for the year view. No result lists are created, because
      // executeYearViewContext only checks that each calendar can be read and fetches no
      // components.
      start = (DateTime)contextDate.clone();
      end = (DateTime)contextDate.clone();
      start.set(contextDate.getYear(), 0, 1, 0, 0, 0);
      end.set(contextDate.getYear(), 11, 31, 23, 59, 59);
      executeYearViewContext();
    }
    else if (entryName.equals(CalendarExecutionModelContext.FETCH_INVITATIONS_CONTEXT)) {
      if (allEvents == null) {
        allEvents = new ArrayList();
      }

      if (invitationEvents == null) {
        invitationEvents = new ArrayList();
      }

      if (typeEvents == null) {
        typeEvents = new ArrayList();
      }

      if (calendars == null) {
        calendars = new HashMap();
      }
      // With this flag true, executeFetchEvents asks the calendars the user owns for invitation
      // counts and recurring data.
      isInvitations = true;
      executeFetchEvents(isInvitations);
    }
    else if (entryName.equals(CalendarExecutionModelContext.FETCH_EVENTS_CONTEXT)) {
      // No calendars map is created here, because loadViewContextCalendar creates it on first use.
      if (allEvents == null) {
        allEvents = new ArrayList();
      }

      if (allDayEvents == null) {
        allDayEvents = new ArrayList();
      }

      if (nonAllDayEvents == null) {
        nonAllDayEvents = new ArrayList();
      }

      if (invitationEvents == null) {
        invitationEvents = new ArrayList();
      }

      if (typeEvents == null) {
        typeEvents = new ArrayList();
      }
      isInvitations = false;
      executeFetchEvents(isInvitations);
    }
    else if (entryName.equals(CalendarExecutionModelContext.FETCH_TODOS_CONTEXT)) {
      if (allTodos == null) {
        allTodos = new ArrayList();
      }

      if (dueTodos == null) {
        dueTodos = new ArrayList();
      }

      if (overDueTodos == null) {
        overDueTodos = new ArrayList();
      }

      if (completedTodos == null) {
        completedTodos = new ArrayList();
      }

      if (typeTodos == null) {
        typeTodos = new ArrayList();
      }
      executeFetchTodos();
    }
    else if (entryName.equals(CalendarExecutionModelContext.FETCH_FREEBUSY_CONTEXT)) {
      // freeBusy and freeBusyCalids are created together so that the authenticated path can append
      // to both in step.
      if (freeBusy == null) {
        freeBusy = new ArrayList();
      }

      if (freeBusyCalids == null) {
        freeBusyCalids = new ArrayList();
      }

      if (calendars == null) {
        calendars = new HashMap();
      }
      executeFetchFreeBusy();
    }
    else if (entryName.equals(CalendarExecutionModelContext.FETCH_EVENT_BY_ID_CONTEXT)) {
      // Only allEvents is needed: the fetch by id adds one event per calid for anonymous users and
      // at most one for authenticated users.
      if (allEvents == null) {
        allEvents = new ArrayList();
      }
      executeFetchEventById(componentUid, componentRid);
    }
    else if (entryName.equals(CalendarExecutionModelContext.FETCH_TODO_BY_ID_CONTEXT)) {
      if (allTodos == null) {
        allTodos = new ArrayList();
      }
      executeFetchTodoById(componentUid, componentRid);
    }
    else if (entryName.equals(CalendarExecutionModelContext.FETCH_OWNED_CALENDARS_CONTEXT)) {
      // Clearing first also empties ownedCalendars, so after the refill the map reflects only the
      // store's current answer.
      removeCalendarData();
      if (ownedCalendars == null) {
        ownedCalendars = new HashMap();
      }

      try {
        fetchOwnedCalendars();
      }
      catch (UWCException e) {
        _calModelLogger.severe("fetchOwnedCalendars failed: " + e);
        throw new UWCModelControlException(e.getReason());
      }
    }
    else if (entryName.equals(CalendarExecutionModelContext.SEARCH_CALENDARS_CONTEXT)) {
      // Nothing in this class clears searchedCals, so the results of repeated searches on one
      // model accumulate.
      if (searchedCals == null) {
        searchedCals = new OrderedMap();
      }

      try {
        searchCalendars(calendarSearchFilter);
      }
      catch (UWCException e) {
        _calModelLogger.severe("searchCalendars failed: " + e);
        throw new UWCModelControlException(e.getReason());
      }
    }
    else if (entryName.equals(CalendarExecutionModelContext.SEARCH_EVENTS_CONTEXT)) {
      // Search results go to allEvents only. retrieve has no branch for this operation, so no
      // sublists are built from them.
      if (allEvents == null) {
        allEvents = new ArrayList();
      }
      executeSearchEvents();
    }
    else if (entryName.equals(CalendarExecutionModelContext.SEARCH_TODOS_CONTEXT)) {
      if (allTodos == null) {
        allTodos = new ArrayList();
      }

      if (dueTodos == null) {
        dueTodos = new ArrayList();
      }

      if (overDueTodos == null) {
        overDueTodos = new ArrayList();
      }

      if (completedTodos == null) {
        completedTodos = new ArrayList();
      }

      if (typeTodos == null) {
        typeTodos = new ArrayList();
      }
      executeSearchTodos();
    }
    return null;
  }

  /**
   * This method executes the model when the model is configured as retrivable.
   * @param       context contains hints about context.
   * @return      the populated data object or null.
   *
   * @throws      ModelControlException if the data cannot be returned.
   */
  public Object retrieve(ModelExecutionContext context) throws ModelControlException {

    // Expects execute to have filled the lists for the same operation name. retrieve only splits,
    // filters and orders what is already there.
    String entryName = null;
    anonymous = UWCUserHelper.isAnonymous(reqCtx);
    if (context != null) {
      entryName = context.getOperationName();
    }
    else {
      entryName = CalendarExecutionModelContext.DAYVIEW_CONTEXT;
    }
    if (entryName.equals(CalendarExecutionModelContext.DAYVIEW_CONTEXT)) {
      allDayEventsSortRequired = true;
      invitationsSortRequired = false;
      sortEvents();
      sortTodos();
    }
    else if (entryName.equals(CalendarExecutionModelContext.WEEKVIEW_CONTEXT)) {
      allDayEventsSortRequired = true;
      invitationsSortRequired = false;
      // Ordering allEvents first makes the all-day and timed lists come out in DTSTART order,
      // because sortEvents appends in the order of the list.
      sortEvents("DTSTART", 1);
      sortEvents();
      sortTodos();
    }
    else if (entryName.equals(CalendarExecutionModelContext.MONTHVIEW_CONTEXT)) {
      allDayEventsSortRequired = false;
      invitationsSortRequired = false;
      // The month view filters allEvents down to the selected category without building the
      // all-day split. typeSortRequired must already be true for that filter to act.
      sortEventsByType();
      sortTodos();
    }
    else if (entryName.equals(CalendarExecutionModelContext.YEARVIEW_CONTEXT)) {

    }
    else if (entryName.equals(CalendarExecutionModelContext.FETCH_INVITATIONS_CONTEXT)) {
     // For invitations, only invitationEvents (and typeEvents, when a category is set) is built
     // from the fetched events, and the all-day split is skipped.
     allDayEventsSortRequired = false;
     invitationsSortRequired = true;
     sortEvents();
    }
    else if (entryName.equals(CalendarExecutionModelContext.FETCH_EVENTS_CONTEXT)) {

      // The flags keep whatever values were set last, so which sublists this builds depends on
      // earlier setter or retrieve calls.
      sortEvents();
    }
    else if (entryName.equals(CalendarExecutionModelContext.FETCH_TODOS_CONTEXT)) {
      sortTodos();
    }
    else if (entryName.equals(CalendarExecutionModelContext.SEARCH_TODOS_CONTEXT)) {
      sortTodos();
    }
    else if (entryName.equals(CalendarExecutionModelContext.FETCH_FREEBUSY_CONTEXT)) {

    }
    else if (entryName.equals(CalendarExecutionModelContext.FETCH_MY_CALENDARS_CONTEXT)) {
      // Performs the same refresh of owned calendars that execute runs for its owned-calendars
      // operation.
      removeCalendarData();
      if (ownedCalendars == null) {
        ownedCalendars = new HashMap();
      }

      try {
        fetchOwnedCalendars();
      }
      catch (UWCException e) {
        _calModelLogger.severe("fetchOwnedCalendars failed: " + e);
        throw new UWCModelControlException(e.getReason());
      }
    }
    return null;
  }

  /**
   * This method Adds an event to Calendar.
   * @param event Event to be added.
   * @param notify notification flag.
   *
   * @throws UWCException Exception while adding the event.
   */
  public void addEvent(VEvent event, boolean notify) throws UWCException {
      // calids must already hold at least one entry, and the event is written to the calendar of
      // calids[0]. The store is expected to return a SOCSCalendar, because the call below needs
      // that type.
      try {
          CalendarStore calStore = UWCUserHelper.getCalStore(reqCtx, false);
      ICalendar calendar = null;
      if (calids.isEmpty()) {
        throw new UWCException(UWCException.CALIDSLIST_EMPTY);
      }
      calendar = calStore.openCalendar((String)calids.get(0));
      Properties properties = new Properties();
      // Both properties are sent only when a timezone is known. Without one, the store call
      // receives an empty Properties object.
      if (null != timezone) {
        properties.put("cal.socs.preferredTimezone",
              timezone.getID());
              properties.put("cal.socs.excludeStartDateForRecurrence",
              "true");
      }
              ((SOCSCalendar) calendar).addEvent(event, notify, properties); 
      }
      catch (CalendarException calExcp) {
        // Error 40 is the case this code logs as DOUBLE_BOOKED_ERROR and reports with the
        // double-booked reason. Every other CalendarException becomes a generic creation failure.
        if (40 == calExcp.getError()) {
          _calModelLogger.severe("Add Event Failed with CalendarException(DOUBLE_BOOKED_ERROR): " + calExcp);
          throw new UWCException(UWCException.EVENT_CREATION_FAILED_DOUBLE_BOOKED);
        }
        else {
          _calModelLogger.severe("Add Event Failed with CalendarException: " + calExcp);
          throw new UWCException(UWCException.EVENT_CREATION_FAILED);
        }
      }
      catch (CalendarStoreException calStore) {
        // Failures to reach the store or open the calendar are reported as an invalid calendar.
        _calModelLogger.severe("Add Event Failed with CalendarStoreException: Unable to get ICalendar object: " + calStore);
        throw new UWCException(UWCException.INVALID_CALENDAR);
      }
  }

  /**
   * This method modifies an event.
   * @param event Event to be modified.
   * @param rid recurrence ID of the Event.
   * @param notify notification flag.
   *
   * @throws UWCException Exception while modifying the event.
   */
  public void modifyEvent(VEvent event, String rid, boolean notify) throws UWCException {
    // Uses the same calendar choice and timezone properties as addEvent. rid names the occurrence
    // to change and is passed through unchanged, and error 40 maps to the double-booked update
    // reason.
    try {
      CalendarStore calStore = UWCUserHelper.getCalStore(reqCtx, false);
      ICalendar calendar = null;
      if (calids.isEmpty()) {
        throw new UWCException(UWCException.CALIDSLIST_EMPTY);
      }
      calendar = calStore.openCalendar((String)calids.get(0));
      Properties properties = new Properties();
      if (null != timezone) {
        properties.put("cal.socs.preferredTimezone",
              timezone.getID());
         properties.put("cal.socs.excludeStartDateForRecurrence",
              "true");
      }
      ((SOCSCalendar)calendar).modifyEvent(event, rid, notify, properties);
    }
    catch (CalendarException calExcp) {
      if (40 == calExcp.getError()) {
        _calModelLogger.severe("Modify Event Failed with CalendarException(DOUBLE_BOOKED_ERROR): " + calExcp);
        throw new UWCException(UWCException.EVENT_UPDATE_FAILED_DOUBLE_BOOKED);
      }
      else {
        _calModelLogger.severe("Modify Event Failed with CalendarException: " + calExcp);
        throw new UWCException(UWCException.EVENT_UPDATE_FAILED);
      }
    }
    catch (CalendarStoreException calStore) {
      _calModelLogger.severe("Modify Event Failed with CalendarStoreException: Unable to get ICalendar object: " + calStore);
      throw new UWCException(UWCException.INVALID_CALENDAR);
    }
  }

  /**
   * This method deletes an event.
   * @param event Event to be deleted.
   * @param rid recurrence ID of the Event.
   * @param notify notification flag.
   *
   * @throws UWCException Exception while deleting the event.
   */
  public void deleteEvent(VEvent event, String rid, boolean notify) throws UWCException {
    // Unlike add and modify, this sends no timezone properties and uses the plain ICalendar
    // delete, so the calendar is not cast to SOCSCalendar.
    try {
      CalendarStore calStore = UWCUserHelper.getCalStore(reqCtx, false);
      ICalendar calendar = null;
      if (calids.isEmpty()) {
        throw new UWCException(UWCException.CALIDSLIST_EMPTY);
      }
      calendar = calStore.openCalendar((String)calids.get(0));
      calendar.deleteEvent(event, rid, notify);
    }
    catch (CalendarException calExcp) {
      _calModelLogger.severe("Delete Event Failed with CalendarException: " + calExcp);
      throw new UWCException(UWCException.EVENT_DELETE_FAILED);
    }
    catch (CalendarStoreException calStore) {
      _calModelLogger.severe("Delete Event Failed with CalendarStoreException: Unable to get ICalendar object: " + calStore);
      throw new UWCException(UWCException.INVALID_CALENDAR);
    }
  }

  /**
   * This method Adds an Calendar.
   * @param calid Calendar ID that needs to be added.
   * @param properties Properties of that Calender.
   *
   * @throws UWCException Exception while adding the calendar.
   */
  public void addCalendar(String calid, Properties properties) throws UWCException {
    // Acts on the calid given, not on the calids list.
    try {
      CalendarStore calStore = UWCUserHelper.getCalStore(reqCtx, false);
      // A null properties argument selects the one-argument create call.
      if (properties == null) {
        calStore.createCalendar(calid);
      }
      else {
        calStore.createCalendar(calid, properties);
      }
    }
    catch (OperationNotSupportedException opNotExcp) {
      _calModelLogger.severe("addCalendar failed with OperationNotSupported Exception: " + opNotExcp);
      throw new UWCException(UWCException.CALENDAR_ADD_OPERATION_NOT_SUPPORTED_EXCEPTION);
    }
    catch (CalendarStoreException calStore) {
      _calModelLogger.severe("Add Calendar Failed with CalendarStoreException: Unable to get ICalendar object: " + calStore);
      throw new UWCException(UWCException.INVALID_CALENDAR);
    }
  }

  /**
   * This method Modifies an Calendar.
   * @param calid Calendar ID that needs to be modified.
   * @param properties Properties of that Calendar.
   *
   * @throws UWCException Exception while modifying the calendar.
   */
  public void modifyCalendar(String calid, Properties properties) throws UWCException {
    // Opens calid directly from the store and passes the given properties to setCalProps. Each
    // failure type maps to its own UWCException reason.
    try {
      CalendarStore calStore = UWCUserHelper.getCalStore(reqCtx, false);
      ICalendar calendar = calStore.openCalendar(calid);
      calendar.setCalProps(properties);
    }
    catch (OperationNotSupportedException opNotExcp) {
      _calModelLogger.severe("OperationNotSupported Exception: " + opNotExcp);
      throw new UWCException(UWCException.CALENDAR_MODIFY_OPERATION_NOT_SUPPORTED_EXCEPTION);
    }
    catch (CalendarException calExcp) {
      _calModelLogger.severe("Modify Calendar Failed; Calendar Exception: " + calExcp);
      throw new UWCException(UWCException.CALENDAR_UPDATE_FAILED);
    }
    catch (CalendarStoreException calStore) {
      _calModelLogger.severe("Modify Calendar Failed with CalendarStoreException: Unable to get ICalendar object: " + calStore);
      throw new UWCException(UWCException.INVALID_CALENDAR);
    }
  }

  /**
   * This method deletes an Calendar.
   * @param calid Calendar ID that needs to be deleted.
   *
   * @throws UWCException Exception while deleting the calendar.
   */
  public void deleteCalendar(String calid) throws UWCException {
    try {
      CalendarStore calStore = UWCUserHelper.getCalStore(reqCtx, false);
      // Deletion goes through the store by calid, so no calendar object is opened first.
      calStore.deleteCalendar(calid);
    }
    catch (OperationNotSupportedException opNotExcp) {
      _calModelLogger.severe("OperationNotSupported Exception");
      throw new UWCException(UWCException.CALENDAR_DELETE_OPERATION_NOT_SUPPORTED_EXCEPTION);
    }
    catch (CalendarStoreException calStore) {
      _calModelLogger.severe("Delete Calendar Failed with CalendarStoreException: Unable to get ICalendar object: " + calStore);
      throw new UWCException(UWCException.INVALID_CALENDAR);
    }
  }

  /**
   * This method adds the Todo.
   * @param todo Todo to be added.
   * @param notify notification flag.
   *
   * @throws UWCException Exception while adding Todo to Calendar.
   */
  public void addTodo(VTodo todo, boolean notify) throws UWCException {
    try {
      CalendarStore calStore = UWCUserHelper.getCalStore(reqCtx, false);
      ICalendar calendar = null;
      if (calids.isEmpty()) {
        throw new UWCException(UWCException.CALIDSLIST_EMPTY);
      }
      calendar = calStore.openCalendar((String)calids.get(0));
      Properties properties = new Properties();
      if (null != timezone) {
         properties.put("cal.socs.preferredTimezone",
              timezone.getID());
              properties.put("cal.socs.excludeStartDateForRecurrence",
              "true");

      }
      ((SOCSCalendar)calendar).addTodo(todo, notify, properties);
    }
    catch (CalendarException calExcp) {
      _calModelLogger.severe("Add Todo Failed: " + calExcp);
      throw new UWCException(UWCException.TASK_CREATION_FAILED);
    }
    catch (CalendarStoreException calStore) {
      _calModelLogger.severe("Add Todo Failed with CalendarStoreException: Unable to get ICalendar object: " + calStore);
      throw new UWCException(UWCException.INVALID_CALENDAR);
    }
  }

  /**
   * This method modifies an Todo.
   * @param todo Todo to be Modified.
   * @param rid recurrence ID of the todo.
   * @param notify notification flag.
   *
   * @throws UWCException Exception while modifying Todo on Calendar.
   */
  public void modifyTodo(VTodo todo, String rid, boolean notify) throws UWCException {
    // Same calendar choice and timezone properties as addTodo. rid picks the occurrence, and all
    // calendar errors map to the update failure.
    try {
      CalendarStore calStore = UWCUserHelper.getCalStore(reqCtx, false);
      ICalendar calendar = null;
      if (calids.isEmpty()) {
        throw new UWCException(UWCException.CALIDSLIST_EMPTY);
      }
      calendar = calStore.openCalendar((String)calids.get(0));
      Properties properties = new Properties();
      if (null != timezone) {
         properties.put("cal.socs.preferredTimezone",
              timezone.getID());
              properties.put("cal.socs.excludeStartDateForRecurrence",
              "true");
      }
      ((SOCSCalendar)calendar).modifyTodo(todo, rid, notify, properties);
    }
    catch (CalendarException calExcp) {
      _calModelLogger.severe("Modify Todo Failed;Calendar Exception: " + calExcp);
      throw new UWCException(UWCException.TASK_UPDATE_FAILED);
    }
    catch (CalendarStoreException calStore) {
      _calModelLogger.severe("Modify Todo Failed with CalendarStoreException: Unable to get ICalendar object: " + calStore);
      throw new UWCException(UWCException.INVALID_CALENDAR);
    }
  }

  /**
   * This method deletes an Todo.
   * @param todo Todo to be deleted.
   * @param rid recurrence ID of the todo.
   * @param notify notification flag.
   *
   * @throws UWCException Exception while deleting Todo on Calendar.
   */
  public void deleteTodo(VTodo todo, String rid, boolean notify) throws UWCException {
    // Like deleteEvent, this sends no properties and calls the plain ICalendar delete on
    // calids[0].
    try {
      CalendarStore calStore = UWCUserHelper.getCalStore(reqCtx, false);
      ICalendar calendar = null;
      if (calids.isEmpty()) {
        throw new UWCException(UWCException.CALIDSLIST_EMPTY);
      }
      calendar = calStore.openCalendar((String)calids.get(0));

      calendar.deleteTodo(todo, rid, notify);
    }
    catch (CalendarException calExcp) {
      _calModelLogger.severe("Delete Todo Failed;Calendar Store Exception: " + calExcp);
      throw new UWCException(UWCException.TASK_DELETE_FAILED);
    }
    catch (CalendarStoreException calStore) {
      _calModelLogger.severe("Delete Todo Failed with CalendarStoreException: Unable to get ICalendar object: " + calStore);
      throw new UWCException(UWCException.INVALID_CALENDAR);
    }

  }

  /**
   * This method exports an Calendar.
   * @param calid Calendar ID that needs to be exported.
   * @param startTime start time of the calendar to be exported.
   * @param endTime end time of the calendar to be exported.
   * @param format format of the data to be retrieved.
   *
   * @throws UWCException Exception while exporting the calendar.
   */
  public BufferedReader exportCalendar(String calid, DateTime startTime, DateTime endTime, String format) throws UWCException {
    // Returns the reader that the store produces for calid's data between startTime and endTime in
    // the requested format. Store failures map to the export or invalid-calendar reasons.
    try {
      CalendarStore calStore = UWCUserHelper.getCalStore(reqCtx, false);
      return calStore.exportCalendar(calid, startTime, endTime, format);
    }
    catch (OperationNotSupportedException opNotExcp) {
      _calModelLogger.severe("OperationNotSupported Exception");
      throw new UWCException(UWCException.CALENDAR_EXPORT_OPERATION_NOT_SUPPORTED_EXCEPTION);
    }
    catch (CalendarStoreException calStore) {
      _calModelLogger.severe("Export Calendar Failed with CalendarStoreException: Unable to get ICalendar object: " + calStore);
      throw new UWCException(UWCException.INVALID_CALENDAR);
    }
  }

  /**
   * This method imports an Calendar.
   * @param calid Calendar ID that needs to be imported.
   * @param format of the calendar data.
   * @param iptStrm data of the calendar.
   *
   * @throws UWCException Exception while importing the calendar.
   */
  public void importCalendar(String calid,  String format, InputStream iptStrm) throws UWCException {
    // Hands the stream and format to the store for calid. This overload gives no time range.
    try {
      CalendarStore calStore = UWCUserHelper.getCalStore(reqCtx, false);
      calStore.importCalendar(calid, format, iptStrm);
    }
    catch (OperationNotSupportedException opNotExcp) {
      _calModelLogger.severe("OperationNotSupported Exception");
      throw new UWCException(UWCException.CALENDAR_IMPORT_OPERATION_NOT_SUPPORTED_EXCEPTION);
    }
    catch (CalendarStoreException calStore) {
      _calModelLogger.severe("Import Calendar Failed with CalendarStoreException: Unable to get ICalendar object: " + calStore);
      throw new UWCException(UWCException.INVALID_CALENDAR);
    }
  }

  /**
   * This method imports an Calendar.
   * @param calid Calendar ID that needs to be imported.
   * @param startTime start time of the data to be imported.
   * @param endTime end time of the data to be imported.
   * @param format of the calendar data.
   * @param iptStrm data of the calendar.
   *
   * @throws UWCException Exception while importing the calendar.
   */
  public void importCalendar(String calid, DateTime startTime, DateTime endTime, String format, InputStream iptStrm) throws UWCException {
    // Same as the overload above, but the store is also given the start and end times to apply to
    // the imported data.
    try {
      CalendarStore calStore = UWCUserHelper.getCalStore(reqCtx, false);
      calStore.importCalendar(calid, startTime, endTime, format, iptStrm);
    }
    catch (OperationNotSupportedException opNotExcp) {
      _calModelLogger.severe("OperationNotSupported Exception");
      throw new UWCException(UWCException.CALENDAR_IMPORT_OPERATION_NOT_SUPPORTED_EXCEPTION);
    }
    catch (CalendarStoreException calStore) {
      _calModelLogger.severe("Import Calendar Failed with CalendarStoreException: Unable to get ICalendar object: " + calStore);
      throw new UWCException(UWCException.INVALID_CALENDAR);
    }
  }

    /**
     * A value set here is normally replaced by the timezone calculation inside the next fetch that
     * runs one.
     */
    public void setTimeZone(TimeZone timeZone){
      this.timezone = timeZone;
    }
    /**
     * This method calculates the timezone for anonymous "access".
     * Sets the time zone from the anonymous timezone setting or,
     * failing that, from the user preferences.
     * If there is only one calendar in calids,  then checks if
     * the user has set it to use the calendar timezone.
     * If the user has set that, it gets the timezone of that
     * particular calendar and sets it as the timezone.
     **/
  private void calculateAnonTimeZone()
    throws UWCModelControlException {
      // Order of precedence: an anonymous TZID from the request comes first, then the user
      // preference. When exactly one calid is viewed and the preference asks for it, that
      // calendar's own TZID wins over both.
      _calModelLogger.info("Entering calculateAnonTimeZone()");

      String anonymousTZID = UWCUserHelper.getAnonymousTZID(reqCtx);
      if(anonymousTZID != null)
        timezone =  TimeZone.getTimeZone(anonymousTZID);
      else{
        UserPreferencesModel userPrefModel = null;
        userPrefModel = UWCUserHelper.getUserPrefModel(reqCtx);
        if (null != userPrefModel) {
          try {
            // Preferences are initialized lazily. If initialization fails, the method returns
            // early, timezone keeps its previous value, and the single-calendar step is skipped.
            if (false == userPrefModel.getInitialized()) {
              userPrefModel.initializeCommonPreferences();
            }
          }
          catch (UWCException uwcExcp) {
            _calModelLogger.severe("Exception while initializeCommonPreferences: " + uwcExcp);
            return;
          }
        }
        timezone = TimeZone.getTimeZone(userPrefModel.getTimeZone());
      }


      _calModelLogger.severe("TimeZone for Anon is - " + timezone.toString());
      // If the user has chosen to use the calendar's timezone when there is only one calendar present..
        if (calids != null && !calids.isEmpty() && calids.size() == 1) {
          _calModelLogger.info("Only one calid is present");
          String singleCal = UWCUserHelper.getCalUserPrefModel(reqCtx).getSingleCalendarTZID();
          // The calendar override applies only when exactly one calid is viewed and the
          // single-calendar preference equals "1".
          if ("1".equals(singleCal)) {
            _calModelLogger.info("User has selected use calendar timezone");
            try {
              // Anonymous users have no store, so the calendar properties are read straight from
              // the WCAP host and port. A missing TZID leaves the timezone chosen above in place.
              Properties calProps = SOCSCalendar.getCalProps((String)calids.get(0),
                    UWCApplicationHelper.getWCAPHost(),
                    UWCApplicationHelper.getWCAPPort(),null);
              if (calProps != null) {
                String tzid = calProps.getProperty("TZID");
                if (tzid != null) {
                  timezone = TimeZone.getTimeZone(tzid);
                }
              }
            }
            catch (CalendarException calExcp) {
              // Any failure while reading those properties aborts the calling fetch with
              // COMPONENT_FETCH_FAILED.
              _calModelLogger.severe("Calendar Exception: " + calExcp);
              throw new UWCModelControlException(UWCException.COMPONENT_FETCH_FAILED);
            }
          }
        }
      _calModelLogger.severe("TimeZone for Anon is - " + timezone.toString());
  }
    /**
     * This method calculates the timezone for user.
     * Sets the time zone according to the user preferences.
     * Then checks if there are any calendars.
     * If there is only one calendar in calids,  then checks if
     *the user has set it to use the calendar timezone.
     * If the user has set that, it gets the timezone of that particular calendar
     *and sets it as the timezone.
     **/
  private void calculateTimeZone() throws UWCModelControlException {
      // Must run after the calendars map has been loaded, because the single-calendar override
      // reads the calendar's timezone from that map. The callers load their calids before calling
      // this.
      _calModelLogger.info("Entering calculateTimeZone()");

      //First initialize it to global timezone
      UserPreferencesModel userPrefModel = null;
      userPrefModel = UWCUserHelper.getUserPrefModel(reqCtx);
      if (null != userPrefModel) {
        try {
          // Same lazy preference initialization as the anonymous variant. On failure it returns
          // early and leaves timezone as it was.
          if (false == userPrefModel.getInitialized()) {
            userPrefModel.initializeCommonPreferences();
          }
        }
        catch (UWCException uwcExcp) {
          _calModelLogger.severe("Exception while initializeCommonPreferences: " + uwcExcp);
          return;
        }
      }
      timezone = TimeZone.getTimeZone(userPrefModel.getTimeZone());
      _calModelLogger.info("User's Time Zone from Global options is " +
        timezone.toString());

      // next, if there is only one calendar in calids,  and
      // if the user has chosen to use the calendar's timezone.
        if (calids != null && !calids.isEmpty() && calids.size() == 1) {
          _calModelLogger.info("Only one calid is present");
          String singleCal = UWCUserHelper.getCalUserPrefModel(reqCtx).getSingleCalendarTZID();
          if ("1".equals(singleCal)) {

            TimeZone calTimeZone = null;
            _calModelLogger.info("User has selected use calendar timezone");
            try {
              // If the map is empty, the calendar failed to load, or reading its timezone fails,
              // the timezone from global preferences stays in effect.
              if (null != calendars && !calendars.isEmpty()) {
                UWCCalendar calendarObj = (UWCCalendar)calendars.get((String)calids.get(0));
                if (null != calendarObj) {
                  calTimeZone = calendarObj.getCalendar().getTimeZone();
                }
              }
            }
            catch (OperationNotSupportedException opExcp) {
              _calModelLogger.severe("OperationNotSupportedException: " + opExcp);
            }
            catch (CalendarException calExcp) {
              _calModelLogger.severe("Calendar Exception: " + calExcp);
            }
            if (calTimeZone != null) {
              _calModelLogger.info("TimeZone of the calendar is " +
                calTimeZone.toString());
              this.timezone = calTimeZone;
            }
          }
        }
      }

  /**
   * This method gets all the FreeBusy Objects for the CalIDs in calids.
   *
   * @throws UWCModelControlException Exception while getting the FreeBusy.
   */
  private void executeFetchFreeBusy() throws ModelControlException {
      // start and end must already hold the range, because they are used here exactly as set.
      VFreeBusy freebusy = null;
      Properties properties = new Properties();
      CalendarComponent[] freeBusyArr = null;
      // Clears earlier results before anything is fetched, including the calendars map and both
      // free/busy lists.
      removeCalendarData();
      try {
        if (anonymous) {
          String wcapHost = UWCApplicationHelper.getWCAPHost();
          int wcapPort = UWCApplicationHelper.getWCAPPort();
          calculateAnonTimeZone();
          if (null != timezone) {
            properties.put("cal.socs.preferredTimezone",
                  timezone.getID());
          }

          if (calids.isEmpty()) {
            _calModelLogger.severe("CalId is not set");
            throw new UWCModelControlException(UWCException.CALIDSLIST_EMPTY);
          }

          for (int i = 0; i < calids.size(); i++) {
            try {
              // Free/busy for each calid comes directly from the server. A failing calid is logged
              // and skipped, and this path appends nothing to freeBusyCalids.
              freebusy = SOCSCalendar.fetchFreeBusy((String)calids.get(i), start, end, wcapHost, wcapPort, properties);
              freeBusy.add(freebusy);
            }
            catch (CalendarException calExcp) {
              _calModelLogger.severe("Calendar Exception: " + calExcp);
            }
          }
        }
        else {
          CalendarStore calStore = UWCUserHelper.getCalStore(reqCtx, false);

          if (!calids.isEmpty()) {
            for (int i = 0; i < calids.size(); i++) {
                // Load results only affect logging here. Calids that fail stay in the map as null
                // and are handled by the fallback below.
                if (loadViewContextCalendar(calStore, (String)calids.get(i))) {
                         _calModelLogger.fine("loaded Calendar.." + (String)calids.get(i));
                      }
            }
          }
            // Run only after loading, so that a single viewed calendar can supply its own
            // timezone.
            calculateTimeZone();
          if (calids == null || calids.isEmpty()) {
            _calModelLogger.severe("CalId is not set");
            throw new UWCModelControlException(UWCException.CALIDSLIST_EMPTY);
          }
          for (int i = 0; i < calids.size(); i++) {
            try {
                UWCCalendar calObj = (UWCCalendar)calendars.get((String)calids.get(i));
                SOCSCalendar uwcCal = null;
                if (calObj != null){
                    uwcCal = (SOCSCalendar)calObj.getCalendar();
                }
              properties.put("cal.socs.preferredTimezone",
                              timezone.getID());
                // A loaded calendar is queried through its own object and then closed. An unloaded
                // one is queried by calid over WCAP instead, so a calid that the store could not
                // open can still return data.
                if(uwcCal != null){
                  freeBusyArr = uwcCal.fetchComponents(start, end, properties, 4);
                  calStore.closeCalendar((String)calids.get(i));
                } else {
                  String wcapHost = UWCApplicationHelper.getWCAPHost();
                  int wcapPort = UWCApplicationHelper.getWCAPPort();
                  freeBusyArr = SOCSCalendar.fetchComponents((String)calids.get(i),
                      start, end, 4,
                      wcapHost, wcapPort, properties);
                }

              // Each component appended to freeBusy has its calid appended to freeBusyCalids,
              // which keeps the two lists parallel on this path.
              if (null != freeBusyArr) {
                for (int j = 0; j < freeBusyArr.length; j++) {
                  freeBusy.add(freeBusyArr[j]);
                  freeBusyCalids.add((String)calids.get(i));
                }
              }
            }
            catch (CalendarStoreException calStoreException) {
              // Store or calendar errors for one calid are logged and skipped, so the other calids
              // are still read.
              _calModelLogger.severe("executeFetchFreeBusy Failed with CalendarStoreException: Unable to get ICalendar object: " + calStoreException);
            }
            catch (CalendarException calExcp) {
              _calModelLogger.severe("Calendar Exception: " + calExcp);
            }
          }
        }
      }
      catch (UWCException utilExcp) {
        // A UWCException from the store lookup or from the empty-calids check aborts the whole
        // fetch.
        _calModelLogger.severe("Unable to get Store object: " + utilExcp);
        throw new UWCModelControlException(utilExcp.getReason());
      }
  }

  /**
   * This method gets Event for the eventID.
   *
   * @throws UWCModelControlException Exception while getting the  Event.
   */
  private void executeFetchEventById(String uid, String rid) throws ModelControlException {
    CalendarStore calStore = null;
      Properties properties = new Properties();
      try {
        if (anonymous) {
          String wcapHost = UWCApplicationHelper.getWCAPHost();
          int wcapPort = UWCApplicationHelper.getWCAPPort();
          calculateAnonTimeZone();
          // The compressed flag is sent on both the anonymous and the authenticated path.
          properties.put("cal.socs.compressed", "true");
                if (null != timezone) {
                      properties.put("cal.socs.preferredTimezone",
                            timezone.getID());
                }
          if (!calids.isEmpty()) {
            for (int i = 0; i < calids.size(); i++) {
             // Each anonymous calid is asked for the same uid and rid, and the first event of each
             // answer is added. allEvents can therefore end up with one entry per calid.
             VEvent[] event = SOCSCalendar.fetchEvents((String)calids.get(i), uid,
                  rid, "THIS_INSTANCE", wcapHost, wcapPort, properties);
              allEvents.add(event[0]);
            }
          }
          // Anonymous requests stop here and never reach the store.
          return;
        }
        calStore = UWCUserHelper.getCalStore(reqCtx, false);
        SOCSCalendar calendar = null;
        properties.put("cal.socs.compressed", "true");

        removeCalendarData();
        if (calids.isEmpty()) {
          _calModelLogger.severe("CalId is not set");
          throw new UWCModelControlException(UWCException.INVALID_CALENDAR);
        }
          // Only calids[0] is consulted for authenticated users. If that calendar cannot be
          // loaded, calendar stays null and nothing is added.
          if (loadViewContextCalendar(calStore, (String)calids.get(0))) {
              calendar = (SOCSCalendar)((UWCCalendar)calendars.get((String)calids.get(0))).getCalendar();
            }
        calculateTimeZone();
        if (null != timezone) {
          properties.put("cal.socs.preferredTimezone",
                        timezone.getID());
        }
            // Requests coming from the invitations panel also ask for recurring data.
            if(_isFromInvitation){
                properties.put("cal.socs.recurring","true");
      }
        if(calendar != null){
        VEvent[] event = calendar.fetchEvents(uid, rid, "THIS_INSTANCE", properties);
        allEvents.add(event[0]);
          // The calendar is closed only after a successful fetch.
          calStore.closeCalendar(calendar);
      }
      }
    catch (CalendarStoreException calStoreException) {
      // Store failures map to INVALID_CALENDAR, and calendar failures map to
      // COMPONENT_FETCH_FAILED.
      _calModelLogger.severe("executeFetchEventById Failed with CalendarStoreException: Unable to get ICalendar object: " + calStoreException);
      throw new UWCModelControlException(UWCException.INVALID_CALENDAR);
    }
    catch (CalendarException calExcp) {
        _calModelLogger.severe("Calendar Exception: " + calExcp);
        throw new UWCModelControlException(UWCException.COMPONENT_FETCH_FAILED);
      }
      catch (OperationNotSupportedException opNotExcp) {
        _calModelLogger.severe("OperationNotSupported Exception");
        throw new ModelControlException("OperationNotSupported Exception");
      }
      catch (UWCException utilExcp) {
        _calModelLogger.severe("Unable to get Store object: " + utilExcp);
        throw new UWCModelControlException(utilExcp.getReason());
      }
    }

  /**
   * This method gets Todo for the todo ID.
   *
   * @throws UWCModelControlException Exception while getting the  Todo.
   */
  private void executeFetchTodoById(String uid, String rid) throws ModelControlException {
      try {
    if (anonymous) {
        }
        CalendarStore calStore  = UWCUserHelper.getCalStore(reqCtx, false);
        SOCSCalendar calendar = null;
      Properties properties = new Properties();
        properties.put("cal.socs.compressed", "true");

        removeCalendarData();
        if (calids.isEmpty()) {
          _calModelLogger.severe("CalId is not set");
          throw new UWCModelControlException(UWCException.INVALID_CALENDAR);
        }
          if (loadViewContextCalendar(calStore, (String)calids.get(0))) {
              calendar = (SOCSCalendar)((UWCCalendar)calendars.get((String)calids.get(0))).getCalendar();
            }
        calculateTimeZone();
        if (null != timezone) {
          properties.put("cal.socs.preferredTimezone",
                        timezone.getID());
        }
        if(calendar != null){
        VTodo[] todo = calendar.fetchTodos(uid, rid, "THIS_INSTANCE", properties);
        allTodos.add(todo[0]);
            calStore.closeCalendar(calendar);
      }
      }
    catch (CalendarStoreException calStoreException) {
      _calModelLogger.severe("executeFetchTodoById Failed with CalendarStoreException: Unable to get ICalendar object: " + calStoreException);
      throw new UWCModelControlException(UWCException.INVALID_CALENDAR);
    }
    catch (CalendarException calExcp) {
        _calModelLogger.severe("Calendar Exception: " + calExcp);
        throw new UWCModelControlException(UWCException.COMPONENT_FETCH_FAILED);
      }
      catch (OperationNotSupportedException opNotExcp) {
        _calModelLogger.severe("OperationNotSupported Exception");
        throw new ModelControlException("OperationNotSupported Exception");
      }
      catch (UWCException utilExcp) {
        _calModelLogger.severe("Unable to get Store object: " + utilExcp);
        throw new UWCModelControlException(utilExcp.getReason());
      }
  }

  /**
   * This method executes the Year View Context.
   * @throws UWCModelControlException Exception while getting the calendar.
 */
  private void executeYearViewContext() throws ModelControlException {
    _calModelLogger.entering( "CalendarBaseModel", "executeYearViewContext ");
    int i = 0;

    removeCalendarData();

    Properties properties = new Properties();
    // The user's WCAP event filter is only passed to the anonymous property lookups. This method
    // fetches nothing into the result lists.
    String compState = UWCUserHelper.getWCAPEventFilter(reqCtx);
    if (null != compState) {
      properties.put("cal.socs.compstate", compState);
      _calModelLogger.finest("Event filter is " + compState );
    }
    else {
      _calModelLogger.finest("Event filter is null !!!");
    }

    if (anonymous) {
      String wcapHost = UWCApplicationHelper.getWCAPHost();
      int wcapPort = UWCApplicationHelper.getWCAPPort();

      if (!calids.isEmpty()) {
        for (i = 0; i < calids.size(); i++) {
          String calid = (String)calids.get(i);
          _calModelLogger.fine("Calid is " + calid);

          Properties calProps = null;
          try {
            // Any exception while reading the properties becomes a UWCModelControlException
            // carrying that exception's message.
            calProps = SOCSCalendar.getCalProps(calid, wcapHost, wcapPort, properties);
          }
          catch (Exception e) {
            throw new UWCModelControlException(e.getMessage());
          }

          String acl = calProps.getProperty("ACCESS-CONTROL-ENTRY");
          String owner = calProps.getProperty("PRIMARY-OWNER");
          // The access-control list is built from the calendar's access-control entry and its
          // primary owner. An exception inside checkPermission counts as no permission.
          CalendarACL calendarACLObj = new CalendarACL(acl, null, owner);
          boolean permissionFlag = false;

          try {
            permissionFlag = calendarACLObj.checkPermission("@", "a", "r");
          }
          catch (Exception e) {
            _calModelLogger.fine("Caught Exception" + e.getMessage());
            permissionFlag = false;
          }

          // The first unreadable calendar aborts the whole year view with a ModelControlException.
          // Readable calendars are only logged.
          if (!permissionFlag) {
            _calModelLogger.fine("Calendar" + calid + "is not readable");
            throw new ModelControlException(" calendar is not readable...");
          }
          else {
            _calModelLogger.fine("Calendar" + calid + "is readable");
          }
        }
      }
    }
    else {
      _calModelLogger.fine("loadCalendars");
      if (!calids.isEmpty()) {
        CalendarACL calendarACLObj;
        CalendarStore calStore;

          try {
            calStore = UWCUserHelper.getCalStore(reqCtx, false);
          }
          catch (Exception e) {
                throw new UWCModelControlException(e.getMessage());
          }
        String userid = UWCUserHelper.getUID(reqCtx);
        ICalendar calendar = null;

        for (i = 0; i < calids.size(); i++) {
            // A calendar that cannot be loaded counts as unreadable and aborts at once.
            if(!loadViewContextCalendar(calStore, (String)calids.get(i))){
                throw new ModelControlException(" calendar is not readable...");
            }
            else
                _calModelLogger.fine("loaded Calendar.." + (String)calids.get(i));
            UWCCalendar calObj = (UWCCalendar)calendars.get((String)calids.get(i));
            if(calObj != null){
                calendar = calObj.getCalendar();
                boolean permissionFlag = false;
                try {
                  // For authenticated users, the access-control list comes from the loaded
                  // calendar and is checked against the user's id.
                  calendarACLObj = new CalendarACL(calendar);
                  permissionFlag = calendarACLObj.checkPermission(userid, "a", "r");
                }
                catch (Exception e) {
                  permissionFlag = false;
                }

                if (!permissionFlag) {
                  _calModelLogger.fine("Calendar" + calids.get(i) + "is not readable");
                  throw new ModelControlException(" calendar is not readable...");
                }
                else {
                  _calModelLogger.fine("Calendar" + calids.get(i) + "is readable");
                }
            }
        }
      }
    }
  }
  /**
   * This method executes the view context.
   * @throws UWCModelControlException Exception while getting the components.
 */
  private void executeViewContext() throws ModelControlException {
    _calModelLogger.entering(
      "CalendarBaseModel", "executeViewContext ");
    try {
          removeCalendarData();
          Properties properties = new Properties();
            // When the request's WCAP event filter is present, it limits the component states
            // fetched for both anonymous and authenticated users.
            String compState = UWCUserHelper.getWCAPEventFilter(reqCtx);
            if (null != compState) {
              properties.put("cal.socs.compstate", compState);
              _calModelLogger.finest("Event filter is " + compState );
            }
            else {
              _calModelLogger.finest("Event filter is null !!!");
            }
      if (anonymous) {
        String wcapHost = UWCApplicationHelper.getWCAPHost();
        int wcapPort = UWCApplicationHelper.getWCAPPort();
        // Anonymous views get their timezone before the per-calid fetches, so every request
        // carries the same preferred timezone.
        calculateAnonTimeZone();
          if (null != timezone) {
              properties.put("cal.socs.preferredTimezone",
                    timezone.getID());
          }
        if (!calids.isEmpty()) {
          for (int i = 0; i < calids.size(); i++) {
            String calid = (String)calids.get(i);
            _calModelLogger.fine("Calid is " + calid);
            CalendarComponent[] components = null;
            // 3 selects both events and todos
            components = SOCSCalendar.fetchComponents(calid, start, end, 3,
                                                      wcapHost, wcapPort, properties);
            // Each calid's mixed result is split by type into allEvents and allTodos.
            seperateComponentsIntoEventsTasks(components);
          }
        }
      }
      else {
        _calModelLogger.fine("getCalStore");
         // The user id is fetched once per model and reused by later calls.
         if(_userId == null){
            _userId = UWCUserHelper.getUID(reqCtx);
         }
         // The invitation total starts again at zero for each view.
         numInvitations = 0;
          boolean overDueEnabled = false;
          CalendarStore calStore = UWCUserHelper.getCalStore(reqCtx, false);
          _calModelLogger.fine("loadCalendars");
          if (!calids.isEmpty()) {
            for (int i = 0; i < calids.size(); i++) {
              // All calids are loaded before calculateTimeZone runs, so a single viewed calendar
              // can supply its own timezone.
              if (loadViewContextCalendar(calStore, (String)calids.get(i))) {
                  _calModelLogger.fine("loaded Calendar.." + (String)calids.get(i));
              }
            }
          }

          calculateTimeZone();

          if (calids.isEmpty()) {
            _calModelLogger.severe("CalId is not set");
            throw new UWCModelControlException(UWCException.INVALID_CALENDAR);
          }
          // Unlike executeFetchEvents, a calid whose calendar did not load aborts the whole view
          // with INVALID_CALENDAR instead of being skipped.
          for (int j = 0; j < calids.size(); j++) {
                CalendarComponent[] components = null;
              UWCCalendar calObj = (UWCCalendar)calendars.get(calids.get(j));
                SOCSCalendar uwcCal = null;
                if (calObj != null){
                    uwcCal = (SOCSCalendar)calObj.getCalendar();
                }
              if (null != timezone) {
                    properties.put("cal.socs.preferredTimezone",
                          timezone.getID());
                }


                if(uwcCal != null){

                components = uwcCal.fetchComponents(start, end, properties, 3);
                  // Each calendar's invitation count is added to the running total after its
                  // components are fetched.
                  int thisInvCount = uwcCal.getInvitationsCount();
                  numInvitations += thisInvCount;
                    _calModelLogger.fine("separate Components..");
                    seperateComponentsIntoEventsTasks(components);
              // The calendar is closed once its components and count have been read.
              calStore.closeCalendar(uwcCal);
            }
            else{
                throw new UWCModelControlException(UWCException.INVALID_CALENDAR);
              }

            }

            if (!currentDate.equals(start) && !currentDate.equals(end)) {
              if (currentDate.after(start) && currentDate.before(end)) {
                overDueEnabled = false;
              }
              if (currentDate.before(start) &&
                  currentDate.before(end)) {
                overDueEnabled = false;
              }
              else if (currentDate.after(start) && currentDate.after(end)) {
                overDueEnabled = true;
              }
            }

            if (overDueEnabled) {
              executeOverDueTodos();
            }

          // The summed invitation count is handed to UWCUserHelper.setInviteCount once all
          // calendars have been read.
          UWCUserHelper.setInviteCount(reqCtx, numInvitations);

      }
    }
    catch (CalendarStoreException calStoreException) {
      // Each failure type is mapped to a UWCModelControlException. Store failures give
      // INVALID_CALENDAR, calendar failures give COMPONENT_FETCH_FAILED, and a UWCException keeps
      // its reason.
      _calModelLogger.severe("executeViewContext Failed with CalendarStoreException: Unable to get ICalendar object: " + calStoreException);
      throw new UWCModelControlException(UWCException.INVALID_CALENDAR);
    }
    catch (CalendarException calExcp) {
        _calModelLogger.severe("Calendar Exception: " + calExcp);
        throw new UWCModelControlException(UWCException.COMPONENT_FETCH_FAILED);
      }
      catch (UWCException utilExcp) {
        _calModelLogger.severe("Unable to get Store object: " + utilExcp);
        throw new UWCModelControlException(utilExcp.getReason());
      }
      catch (OperationNotSupportedException opNotExcp) {
        _calModelLogger.severe("Unable to get Invite Count: " + opNotExcp);
        throw new UWCModelControlException(opNotExcp);
      }

      _calModelLogger.exiting(
        "CalendarBaseModel", "executeViewContext ");
  }

  /**
   * Puts the calendar for the calid into the calendars map, taking it from
   * the owned or subscribed calendars if present, otherwise opening it.
   * @return whether a calendar was loaded.
   */
  private boolean loadViewContextCalendar(CalendarStore calStore, String calid){
      // A null calid is rejected before the map is touched, so it gets no entry.
      if(null == calid)
          return false;
      if (calendars == null) {
      calendars = new HashMap();
    }
    boolean calFetched = false;
    // The owned calendars that UWCUserHelper returns for the request are checked first, then the
    // subscribed ones. The store is opened only when neither holds the calid.
    HashMap ownedCals = UWCUserHelper.getOwnedCalendars(reqCtx);
    UWCCalendar tmpCal = null;
    ICalendar iCalendar = null;
    if (null != ownedCals) {
        tmpCal = (UWCCalendar)ownedCals.get(calid);
        if (null != tmpCal) {
            calendars.put(calid, tmpCal);
            calFetched = true;
        }
    }
    if(!calFetched){
        HashMap subscribedCals = UWCUserHelper.getSubscribedCalendars(reqCtx);
        if (null != subscribedCals) {
            tmpCal = (UWCCalendar)subscribedCals.get(calid);
            if (null != tmpCal) {
                calendars.put(calid, tmpCal);
                calFetched = true;
            }
        }

    }
    if(!calFetched){
        try {
            iCalendar = (SOCSCalendar)calStore.openCalendar(calid);
            // getCalProps is called before wrapping so that its failure is caught below. The store
            // handle is closed right after the wrapper is stored, and later fetches use the
            // wrapper's calendar object.
            iCalendar.getCalProps();
            UWCCalendar calendarObj = new UWCCalendar(iCalendar);
            calendars.put(calid, calendarObj);
            calFetched = true;
            calStore.closeCalendar(calid);
        }
        catch (CalendarStoreException calStoreException) {
            // Each of these failures records the calid with a null value, which callers treat as
            // an unloaded calendar, and the method returns false.
            _calModelLogger.severe("loadViewContextCalendar Failed with CalendarStoreException: Unable to get ICalendar object: " + calStoreException);
            calendars.put(calid, null);
            calFetched = false;
        }
        catch (OperationNotSupportedException opNotExcp) {
            _calModelLogger.severe("loadViewContextCalendar Failed with OperationNotSupportedException: " +
                                        opNotExcp);
            calendars.put(calid, null);
            calFetched = false;
        }
        catch (CalendarException calExcp) {
            _calModelLogger.severe("loadViewContextCalendar Failed with CalendarException: " +
                                        calExcp);
            calendars.put(calid, null);
            calFetched = false;
        }
        catch (UWCException utilExcp) {
            _calModelLogger.severe("loadViewContextCalendar Failed with UWCException: " +
                                        utilExcp);
            calendars.put(calid, null);
            calFetched = false;
        }
    }
    return calFetched;
  }

  /**
   * This method gets all the events for the current day.
   * @param isInvitations whether the fetch events call
   * is for getting invitations.
   * @throws UWCModelControlException Exception while getting the components.
   */
  private void executeFetchEvents(boolean isInvitations) throws ModelControlException {
      _calModelLogger.entering("CalendarBaseModel", "executeFetchEvents()");
    try {
      Properties properties = new Properties();
      // A null filter takes the request's WCAP filter. The four keywords expand into a status
      // list; for example, "declined" becomes
      // REPLY-DECLINED;REQUEST-COMPLETED;REQUEST-PENDING;REQUEST-WAITFORREPLY;PUBLISH-COMPLETED.
      // Any other value passes through unchanged.
      if (eventsFilter == null) {
        eventsFilter = UWCUserHelper.getWCAPEventFilter(reqCtx);
      }
      else if (eventsFilter.equals("needs-action")) {
          // The expansion is stored back in eventsFilter. A later call on the same model sees the
          // expanded string, which matches no keyword and is sent as it is.
          eventsFilter = new String(
              "REQUEST-NEEDS-ACTION;REQUEST-NEEDSNOACTION");
          eventsFilter += (";" +
              "REQUEST-COMPLETED;REQUEST-PENDING;REQUEST-WAITFORREPLY;PUBLISH-COMPLETED");
      }
      else if (eventsFilter.equals("accepted")) {
          eventsFilter = new String("REPLY-ACCEPTED");
          eventsFilter += (";" +
              "REQUEST-COMPLETED;REQUEST-PENDING;REQUEST-WAITFORREPLY;PUBLISH-COMPLETED");
      }
      else if (eventsFilter.equals("declined")) {
          eventsFilter = new String("REPLY-DECLINED");
          eventsFilter += (";" +
              "REQUEST-COMPLETED;REQUEST-PENDING;REQUEST-WAITFORREPLY;PUBLISH-COMPLETED");
      }
      else if (eventsFilter.equals("tentative")) {
          eventsFilter = new String("REPLY-TENTATIVE");
          eventsFilter += (";" +
              "REQUEST-COMPLETED;REQUEST-PENDING;REQUEST-WAITFORREPLY;PUBLISH-COMPLETED");
      }

      // When no filter is known at all, no compstate property is sent, so no status restriction is
      // requested.
      if (null != eventsFilter) {
          properties.put("cal.socs.compstate",
              eventsFilter);
          _calModelLogger.finest("Event filter is " + eventsFilter );
      }


      removeCalendarData();
      if (anonymous) {
        String wcapHost = UWCApplicationHelper.getWCAPHost();
        int wcapPort = UWCApplicationHelper.getWCAPPort();
        calculateAnonTimeZone();
        if (null != timezone) {
          properties.put("cal.socs.preferredTimezone",
                timezone.getID());
        }
        // Both paths reject a null or empty calid list with INVALID_CALENDAR.
        if (calids == null || calids.isEmpty()) {
          _calModelLogger.severe("CalId is not set");
          throw new UWCModelControlException(UWCException.INVALID_CALENDAR);
        }
        for (int i = 0; i < calids.size(); i++) {
          // Events for each anonymous calid come straight from the server, and all of them are
          // appended to allEvents.
          CalendarComponent[] events = SOCSCalendar.fetchComponents((String)calids.get(i),
                                                                     start, end,
                                                                     1, wcapHost, wcapPort, properties);
          for (int j = 0; j < events.length; j++) {
            allEvents.add(events[j]);
          }
        }
      }
      else {
        CalendarStore calStore = UWCUserHelper.getCalStore(reqCtx, false);
         if(_userId == null){
            _userId = UWCUserHelper.getUID(reqCtx);
         }
         // Invitation counts are summed again from zero for this fetch.
         numInvitations = 0;
        if (!calids.isEmpty()) {
          for (int i = 0; i < calids.size(); i++) {
                if (loadViewContextCalendar(calStore, (String)calids.get(i))) {
                         _calModelLogger.fine("loaded Calendar.." + (String)calids.get(i));
                      }
          }
        }
          calculateTimeZone();
          if (calids == null || calids.isEmpty()) {
            _calModelLogger.severe("CalId is not set");
            throw new UWCModelControlException(UWCException.INVALID_CALENDAR);
          }

          // Calids whose calendars failed to load are skipped without an error.
          for (int j = 0; j < calids.size(); j++) {
            CalendarComponent[] components = null;
              SOCSCalendar uwcCal = null;
              UWCCalendar calObj = (UWCCalendar)calendars.get((String)calids.get(j));
                if (calObj != null){
                    uwcCal = (SOCSCalendar)calObj.getCalendar();
              }
            if (null != timezone) {
               properties.put("cal.socs.preferredTimezone",
                     timezone.getID());
            }
            // In invitation mode, the invite-count and recurring flags are added only for
            // calendars that the user owns.
            if (isInvitations && UWCUserHelper.isUserTheCalendarOwner(reqCtx, (String)calids.get(j), _userId)) {
                properties.put("cal.socs.invitecount", "true");
                properties.put("cal.socs.recurring", "true");
            }

            if(uwcCal != null){

            components =  uwcCal.fetchComponents(start, end,
            properties, 1);
            // Each loaded calendar contributes its invitation count before it is closed.
            int thisInvCount = uwcCal.getInvitationsCount();
            numInvitations += thisInvCount;
            if (null != components) {
               for (int i = 0; i < components.length; i++) {
                  allEvents.add(components[i]);
               }
            }
            calStore.closeCalendar(uwcCal);
            }
          }


          UWCUserHelper.setInviteCount(reqCtx, numInvitations);
      }
  }
  catch (CalendarStoreException calStoreException) {
      _calModelLogger.severe("executeFetchEvents Failed with CalendarStoreException: Unable to get ICalendar object: " + calStoreException.getMessage());
      throw new UWCModelControlException(UWCException.INVALID_CALENDAR);
    }
    catch (CalendarException calExcp) {
       _calModelLogger.severe("Calendar Exception: " + calExcp.getMessage());
       throw new UWCModelControlException(UWCException.COMPONENT_FETCH_FAILED);
      }
      catch (UWCException utilExcp) {
        _calModelLogger.severe("Unable to get Store object: " + utilExcp.getMessage());
        throw new UWCModelControlException(utilExcp.getReason());
      }
      catch (OperationNotSupportedException opNotExcp) {
        _calModelLogger.severe("Unable to get Invite Count: " + opNotExcp);
        throw new UWCModelControlException(opNotExcp);
      }
  }

  /**
   * This method gets all the todo for the current day.
   * @throws UWCModelControlException Exception while getting the components.
   */
  private void executeFetchTodos() throws ModelControlException {

      try {
        Properties properties = new Properties();
            removeCalendarData();
          if (anonymous) {
          String wcapHost = UWCApplicationHelper.getWCAPHost();
          int wcapPort = UWCApplicationHelper.getWCAPPort();
          calculateAnonTimeZone();
            if (null != timezone) {
                 properties.put("cal.socs.preferredTimezone",
                       timezone.getID());
            }

          // An empty calid list reports INVALID_CALENDAR here, while the authenticated path below
          // reports COMPONENT_FETCH_FAILED for the same case.
          if (calids.isEmpty()) {
            _calModelLogger.severe("CalId is not set");
            throw new UWCModelControlException(UWCException.INVALID_CALENDAR);
          }

          for (int i = 0; i < calids.size(); i++) {

            CalendarComponent[] todos = SOCSCalendar.fetchComponents((String)calids.get(i),
                                                                     start, end,
                                                                     2, wcapHost, wcapPort, properties);
            for (int j = 0; j < todos.length; j++) {
              allTodos.add(todos[j]);
            }
          }
      }
      else {
          if(_userId == null){
            _userId = UWCUserHelper.getUID(reqCtx);
         }
         numInvitations = 0;
              CalendarStore calStore = UWCUserHelper.getCalStore(reqCtx, false);
              if (!calids.isEmpty()) {
                for (int i = 0; i < calids.size(); i++) {
                    if (loadViewContextCalendar(calStore, (String)calids.get(i))) {
                             _calModelLogger.fine("loaded Calendar.." + (String)calids.get(i));
                    }
                }
              }
              calculateTimeZone();
              if (calids.isEmpty()) {
                _calModelLogger.severe("Calendar Exception");
                throw new UWCModelControlException(UWCException.COMPONENT_FETCH_FAILED);
             }
         for (int j = 0; j < calids.size(); j++) {
            CalendarComponent[] components = null;
             SOCSCalendar uwcCal = null;
            UWCCalendar calObj = (UWCCalendar)calendars.get((String)calids.get(j));
                  if (calObj != null){
                      uwcCal = (SOCSCalendar)calObj.getCalendar();
                }
                if (null != timezone) {
               properties.put("cal.socs.preferredTimezone",
                     timezone.getID());
            }

                  if(uwcCal != null){
               components =  uwcCal.fetchComponents(start, end,
               properties, 2);
               int thisInvCount = uwcCal.getInvitationsCount();
               numInvitations += thisInvCount;
               if (null != components) {
                   for (int i = 0; i < components.length; i++) {
                       allTodos.add(components[i]);
                   }
               }
               calStore.closeCalendar(uwcCal);
                  }
         }
          UWCUserHelper.setInviteCount(reqCtx, numInvitations);

      }
      }
      catch (CalendarStoreException calStoreException) {
        _calModelLogger.severe("executeFetchTodos Failed with CalendarStoreException: Unable to get ICalendar object: " +  calStoreException);
        throw new UWCModelControlException(UWCException.INVALID_CALENDAR);
      }
      catch (CalendarException calExcp) {
         _calModelLogger.severe("Calendar Exception: " + calExcp);
        _calModelLogger.fine("Fetch Todos failed");
        throw new UWCModelControlException(UWCException.COMPONENT_FETCH_FAILED);
      }
      catch (UWCException utilExcp) {
        _calModelLogger.severe("Unable to get Store object: " + utilExcp);
        throw new UWCModelControlException(utilExcp.getReason());
      }
      catch (OperationNotSupportedException opNotExcp) {
        _calModelLogger.severe("Unable to get Invite Count: " + opNotExcp);
        throw new UWCModelControlException(opNotExcp);
      }
    }

  /**
   * This method gets all the Events for the current search criteria.
   * @throws UWCModelControlException Exception while getting the components.
   */
  private void executeSearchEvents() throws ModelControlException {

    try {
        Properties properties = new Properties();
        removeCalendarData();
      if (anonymous) {

        String wcapHost = UWCApplicationHelper.getWCAPHost();
        int wcapPort = UWCApplicationHelper.getWCAPPort();
        calculateAnonTimeZone();
          if (null != timezone) {
              properties.put("cal.socs.preferredTimezone",
                 timezone.getID());
          }
        // The anonymous search uses the static searchEvents with the same filter and option. A
        // null or empty calid list leaves allEvents empty.
        if (calids != null && !calids.isEmpty()) {
          for (int i = 0; i < calids.size(); i++) {
            CalendarComponent[] searchedevents = SOCSCalendar.searchEvents((String)calids.get(i), start, end,
                                                                           componentSearchFilter,
                                                                           componentSearchOption,
                                                                           wcapHost, wcapPort, properties);

            if (null != searchedevents) {
              for (int j = 0; j < searchedevents.length; j++) {
                allEvents.add(searchedevents[j]);
              }
            }
          }
        }
      }
      else {
        CalendarStore calStore = UWCUserHelper.getCalStore(reqCtx, false);
        if (!calids.isEmpty()) {
          for (int i = 0; i < calids.size(); i++) {
                // All calids are loaded before calculateTimeZone runs, as in the other
                // authenticated fetches.
                if (loadViewContextCalendar(calStore, (String)calids.get(i))) {
                         _calModelLogger.fine("loaded Calendar.." + (String)calids.get(i));
                      }
          }
        }
          calculateTimeZone();
          if (calids == null || calids.isEmpty()) {
            _calModelLogger.severe("CalId is not set");
            throw new UWCModelControlException(UWCException.INVALID_CALENDAR);
          }
        for (int i = 0; i < calids.size(); i++) {
          CalendarComponent[] searchedevents = null;
            SOCSCalendar uwcCal = null;
            UWCCalendar calObj = (UWCCalendar)calendars.get((String)calids.get(i));
                if (calObj != null){
                    uwcCal = (SOCSCalendar)calObj.getCalendar();
            }
            if (null != timezone) {
               properties.put("cal.socs.preferredTimezone",
                     timezone.getID());
            }
           // The search filter and option are passed through unchanged. A calendar that did not
           // load contributes nothing, and no invitation count is gathered here.
           if(uwcCal != null){
                searchedevents = uwcCal.searchEvents(start, end,
                                                                  componentSearchFilter,
                                                                  componentSearchOption, properties);
            calStore.closeCalendar(uwcCal);
           }
          if (null != searchedevents) {
              for (int j = 0; j < searchedevents.length; j++) {
                  allEvents.add(searchedevents[j]);
            }
          }
        }
      }
    }
    catch (CalendarStoreException calStoreException) {
      _calModelLogger.severe("executeFetchEvents Failed with CalendarStoreException: Unable to get ICalendar object: " + calStoreException);
      throw new UWCModelControlException(UWCException.INVALID_CALENDAR);
    }
    catch (OperationNotSupportedException opNotExcp) {
        _calModelLogger.severe("OperationNotSupported Exception: " + opNotExcp);
        throw new UWCModelControlException(UWCException.COMPONENT_FETCH_FAILED);
      }
    catch (CalendarException calExcp) {
        _calModelLogger.severe("Calendar Exception: " + calExcp);
      throw new UWCModelControlException(UWCException.COMPONENT_FETCH_FAILED);
    }
      catch (UWCException utilExcp) {
        _calModelLogger.severe("Unable to get Store object: " + utilExcp);
        throw new UWCModelControlException(utilExcp.getReason());
      }
    }
  /**
   * This method gets all the searched Todos for the current search criteria.
   * @throws UWCModelControlException Exception while getting the components.
   */
  private void executeSearchTodos() throws ModelControlException {
    try {
      CalendarComponent[] searchedtodos = null;
      //If they are not anonymous
      removeCalendarData();
      // For anonymous requests nothing is searched, so allTodos stays as the clear above left it.
      if (!anonymous) {
        _userId = UWCUserHelper.getUID(reqCtx);
        numInvitations = 0;
                CalendarStore calStore = UWCUserHelper.getCalStore(reqCtx, false);
                if (!calids.isEmpty()) {
                    for (int i = 0; i < calids.size(); i++) {
                       if (loadViewContextCalendar(calStore, (String)calids.get(i))) {
                            _calModelLogger.fine("loaded Calendar.." + (String)calids.get(i));
                       }
                    }
                }
                calculateTimeZone();
                if (calids == null || calids.isEmpty()) {
                    _calModelLogger.severe("CalId is not set");
                    throw new UWCModelControlException(UWCException.INVALID_CALENDAR);
          }
          for (int i = 0; i < calids.size(); i++) {
              SOCSCalendar uwcCal = null;
              UWCCalendar calObj = (UWCCalendar)calendars.get((String)calids.get(i));
                    if (calObj != null){
                        uwcCal = (SOCSCalendar)calObj.getCalendar();
                }
              searchedtodos = null;
            // A fresh Properties object is built for each calendar and carries only the timezone.
            Properties props = new Properties();
                if (null != timezone) {
                 props.put("cal.socs.preferredTimezone",
                       timezone.getID());
            }
                if (uwcCal != null){
                    searchedtodos = uwcCal.searchTodos(start, end,
                                                        componentSearchFilter, componentSearchOption, props);

                  int thisInvCount = uwcCal.getInvitationsCount();
                  numInvitations += thisInvCount;
                    calStore.closeCalendar(uwcCal);
                  }
                  if (null != searchedtodos) {
                      for (int j = 0; j < searchedtodos.length; j++) {
                    allTodos.add(searchedtodos[j]);
                  }
                }
            }
            UWCUserHelper.setInviteCount(reqCtx, numInvitations);
        }

    }
    catch (CalendarStoreException calStoreException) {
      _calModelLogger.severe("executeFetchEvents Failed with CalendarStoreException: Unable to get ICalendar object: " + calStoreException);
      throw new UWCModelControlException(UWCException.INVALID_CALENDAR);
    }
      catch (OperationNotSupportedException opNotExcp) {
        _calModelLogger.severe("OperationNotSupported Exception: " + opNotExcp);
        throw new UWCModelControlException(UWCException.COMPONENT_FETCH_FAILED);
      }
      catch (CalendarException calExcp) {
        _calModelLogger.severe("Calendar Exception: " + calExcp);
        throw new UWCModelControlException(UWCException.COMPONENT_FETCH_FAILED);
      }
      catch (UWCException utilExcp) {
        _calModelLogger.severe("Unable to get Store object: " + utilExcp);
        throw new UWCModelControlException(utilExcp.getReason());
      }

    }
  /**
   * This method gets all the OverDue Todos for the current day.
   * @throws UWCModelControlException Exception while getting the components.
   */
  private void executeOverDueTodos() throws ModelControlException {

    try {
      // overDueTodos is emptied first, so this fetch replaces any earlier overdue list instead of
      // adding to it.
      overDueTodos.clear();
      //If they are not anonymous
      if (!anonymous) {

              CalendarStore calStore = UWCUserHelper.getCalStore(reqCtx, false);
        // dueStart and dueEnd are both copies of currentDate, and together they form the range
        // passed to fetchComponents.
        DateTime dueStart = (DateTime)currentDate.clone();
        DateTime dueEnd = (DateTime)currentDate.clone();
                // Relies on the calendars map filled by executeViewContext, its only caller, and
                // runs calculateTimeZone again against that map.
                calculateTimeZone();
          if (calids.isEmpty()) {
            _calModelLogger.severe("Calendar Exception");
            throw new UWCModelControlException(UWCException.COMPONENT_FETCH_FAILED);
          }
          for (int i = 0; i < calids.size(); i++) {
              SOCSCalendar uwcCal = null;
            UWCCalendar calObj = (UWCCalendar)calendars.get((String)calids.get(i));
                    if (calObj != null){
                        uwcCal = (SOCSCalendar)calObj.getCalendar();
                }
              Properties properties = new Properties();
            if (null != timezone) {
                properties.put("cal.socs.preferredTimezone",
                      timezone.getID());
            }
                if (uwcCal != null){
                    CalendarComponent[] dueTodos = uwcCal.fetchComponents(dueStart, dueEnd, properties, 2);
              if (null != dueTodos) {
                  for (int j = 0; j < dueTodos.length; j++) {
                  VTodo vtodo = (VTodo)dueTodos[j];
                  if (null != vtodo && vtodo.hasProperty("DUE")) {
                    overDueTodos.add(vtodo);
                  }
                }
              }
                    calStore.closeCalendar(uwcCal);
              }
            }
      }
    }
    catch (CalendarStoreException calStoreException) {
      _calModelLogger.severe("executeFetchTodos Failed with CalendarStoreException: Unable to get ICalendar object: " +  calStoreException);
      throw new UWCModelControlException(UWCException.INVALID_CALENDAR);
    }
      catch (CalendarException calExcp) {
       _calModelLogger.severe("Calendar Exception: " + calExcp);
        _calModelLogger.fine("Fetch Todos failed");
        throw new UWCModelControlException(UWCException.COMPONENT_FETCH_FAILED);
      }
      catch (UWCException utilExcp) {
        _calModelLogger.severe("Unable to get Store object: " + utilExcp);
        throw new UWCModelControlException(utilExcp.getReason());
      }
    }


  /**
   * This method fetches all the owned calendar for the client view.
   * @throws UWCException Exception while fetching the calendars.
   */
  private void fetchOwnedCalendars() throws UWCException {
    CalendarStore calStore = UWCUserHelper.getCalStore(reqCtx, false);
    ICalendar[] calendars;
    try {
      // The store's full list of calendars is read in one call, and each failure type maps to its
      // own reason.
      calendars = calStore.getCalendars();
    }
    catch (OperationNotSupportedException opeNotExcp) {
      _calModelLogger.severe("OperationNotSupported Exception");
      throw new UWCException(UWCException.CALSTORE_FETCH_OWNED_CALENDARS_OPERATION_NOT_SUPPORTED_EXCEPTION);
    }
    catch (CalendarStoreException calStore1) {
        _calModelLogger.severe("fetchOwnedCalendars Failed with CalendarStoreException: Unable to get ICalendar object: " + calStore1);
        throw new UWCException(UWCException.CALENDAR_FETCH_FAILED);
    }
    for (int i = 0; i < calendars.length; i++) {
        try {
          // Each calendar is wrapped and keyed by its calid. A failure while wrapping records that
          // calid with a null value, and the loop continues.
          UWCCalendar calObj = new UWCCalendar(calendars[i]);
          ownedCalendars.put(calendars[i].getCalID(), calObj);
        }
        catch (Exception e) {
          _calModelLogger.severe("Exception .." + e.getMessage());
          ownedCalendars.put(calendars[i].getCalID(), null);
        }
    }
  }


  /**
   * This method fetches searched calendars for the client view.
   * @param filter Filter as per which the calendar get's fetched.
   * @throws UWCException Exception while fetching the calendars.
   */
  private void searchCalendars(String filter) throws UWCException {
    try {
      CalendarStore calStore = UWCUserHelper.getCalStore(reqCtx, false);
      Properties properties = new Properties();
      // These three entries are the properties handed to the store together with the filter.
      properties.setProperty("calid","1");
      properties.setProperty("name","1");
      properties.setProperty( "primaryOwner","1");
      ICalendar[] calendarsArr = calStore.searchCalendars(filter, properties);
      for (int i = 0; i < calendarsArr.length; i++) {
        // Matches are keyed by calid and added to whatever searchedCals already holds.
        searchedCals.put(calendarsArr[i].getCalID(), calendarsArr[i]);
      }

    }
    catch (OperationNotSupportedException opNotExcp) {
      _calModelLogger.severe("OperationNotSupported Exception");
      throw new UWCException(UWCException.CALSTORE_SEARCH_CALENDARS_OPERATION_NOT_SUPPORTED_EXCEPTION);
    }
    catch (CalendarStoreException calStore) {
      _calModelLogger.severe("searchCalendars Failed with CalendarStoreException: " + calStore);
      throw new UWCException(UWCException.CALENDAR_SEARCH_FAILED);
    }
    }

  /**
   * This method removes the events that are not in the current category.
   */
  private void sortEventsByType() {
      _calModelLogger.entering(
        "CalendarBaseModel", "sortEventsByType()");

      int numEvents = 0;
      VEvent event = null;

      if (!allEvents.isEmpty()) {
        numEvents = allEvents.size();
      }
      if (typeSortRequired) {
        _calModelLogger.info("Category Sort is Enabled and Current Category is" + category);
      try {
        String categories[] = null;
        // Filtering happens only when the type sort is on, a category is set and there is at least
        // one event.
        if (typeSortRequired && numEvents != 0 && category != null) {
          for (int i = 0; i < numEvents; i++) {
            event = (VEvent)allEvents.get(i);

            // An event without categories is treated as belonging to the Other category.
            categories = event.getCategories();
            if (null == categories || categories.length == 0){
              categories = new String[1];
              categories[0] = CAL_EVENT_CATEGORY_OTHER;
            }

            // Only the first category counts, and it is compared ignoring case. Example with
            // category "Work": events with ["work","Home"], [] and ["Home","Work"] leave only the
            // first. The second counts as Other, and the third's first category is Home.
            if (null != categories && categories.length > 0 &&
                !category.equalsIgnoreCase(categories[0])) {
              // After index i is removed, both i and numEvents drop by one. The element shifted
              // into i is then examined next, and the loop bound matches the shorter list.
              allEvents.remove(i);
              i--;
              numEvents--;
            }
          }
         }
    }
    catch (OperationNotSupportedException opNotExcp) {
      // On failure the loop stops, and allEvents keeps the removals made up to that point.
      _calModelLogger.severe("OperationNotSupported Exception");
    }
    catch (CalendarComponentException calCompExcp) {
       _calModelLogger.severe("CalendarComponent Exception");
       _calModelLogger.severe("SortEvents Failed");
    }
    }
    else {
        _calModelLogger.info("Category Sort is not enabled");
        _calModelLogger.exiting(
          "CalendarBaseModel", "sortEventsByType()");
    }

  }

  /**
   * This method removes the todos that are not in the current category.
   */
  private void sortTodosByType() {
      _calModelLogger.entering(
        "CalendarBaseModel", "sortTodosByType()");

      int numTodos = 0;
      VTodo todo = null;

      if (!allTodos.isEmpty()) {
        numTodos = allTodos.size();
      }
      if (typeSortRequired) {
        _calModelLogger.info("Category Sort is Enabled and Current Category is" + category);
      try {
        String categories[] = null;
        if (typeSortRequired && numTodos != 0 && category != null) {
          for (int i = 0; i < numTodos; i++) {
            todo = (VTodo)allTodos.get(i);

            categories = todo.getCategories();
            if (null == categories || categories.length == 0) {
              categories = new String[1];
              categories[0] = CAL_EVENT_CATEGORY_OTHER;
            }

            if (null != categories && categories.length > 0 &&
                !category.equalsIgnoreCase(categories[0])) {
              allTodos.remove(i);
              i--;
              numTodos--;
            }

          }
        }
      }
      catch (OperationNotSupportedException opNotExcp) {
        _calModelLogger.severe("OperationNotSupported Exception");
      }
      catch (CalendarComponentException calCompExcp) {
       _calModelLogger.severe("CalendarComponent Exception");
       _calModelLogger.severe("SortEvents Failed");
      }
    }
    else {
        _calModelLogger.info("Category Sort is not enabled");
        _calModelLogger.exiting(
          "CalendarBaseModel", "sortTodosByType()");
    }

  }

  /**
   * This method sorts all the events for the current day and based on the type of the Request.
   * (All Day Events, Invitations, Category Events etc)
   * All the objects needs to be sorted in this call.
   */
  private void sortEvents() {
      _calModelLogger.entering(
        "CalendarBaseModel", "sortEvents()");

    VEvent event = null;
      Attendee attendee = null;
      int numEvents = 0;
      int numCals = 0;

      // Category filtering runs first, so when a category is selected only the matching events are
      // split below.
      sortEventsByType();

    if (!allEvents.isEmpty()) {
      numEvents = allEvents.size();
    }
    if (!calids.isEmpty()) {
      numCals = calids.size();
    }

      _calModelLogger.fine("numEvents is..." + numEvents);
    try {
      for (int i = 0; i < numEvents; i++) {
        event = (VEvent)allEvents.get(i);

          String categories[] = event.getCategories();

          String calid = null;

          calid = event.getCalID();

          String relativeCalId = calid;
          // relativeCalId is the id used for the organizer and attendee checks. It is the loaded
          // SOCSCalendar's relative id when the calendar is available, and otherwise the event's
          // calid.
          UWCCalendar calObj = (calendars == null) ? null : (UWCCalendar)calendars.get(calid);

          if (calObj != null){
            relativeCalId = (((SOCSCalendar) calObj.getCalendar()).getRelativeCalId());
          }

        // Events are appended in allEvents order, so any earlier ordering carries over into the
        // sublists.
        if (allDayEventsSortRequired) {
          if (event.isAllDay()) {
            allDayEvents.add(event);
          }
          else {
            nonAllDayEvents.add(event);
          }
          }

        if (typeSortRequired && category != null) {
              if (null != categories && categories.length > 0 && category.equalsIgnoreCase(categories[0])) {
            typeEvents.add(event);
        }
            else
                typeEvents.add(event);
        }

          if (invitationsSortRequired) {

              // An invitation is an event that the calendar did not organize and in which its
              // attendee entry has status NEEDS-ACTION. Accepted or declined events are left out.
              if ((!event.isCalIdTheOrganizer(relativeCalId))) {
                attendee = event.getAttendee(relativeCalId);
                if (attendee  != null) {

                    if("NEEDS-ACTION".equals(attendee.getParticipantStatus()))
                    invitationEvents.add(event);

                  }
                }
            }
        }
    }
    catch (OperationNotSupportedException opNotExcp) {
      // Any exception ends the loop at the failing event, and the sublists keep what was added
      // before it.
      _calModelLogger.severe("OperationNotSupported Exception");
      }
    catch (CalendarComponentException calCompExcp) {
       _calModelLogger.severe("CalendarComponent Exception");
       _calModelLogger.severe("SortEvents Failed");
       }
    catch(Exception e){
    _calModelLogger.severe("Exception..." + e.getMessage());
       _calModelLogger.severe("SortEvents Failed");
       }
  }

  /**
   * This method sorts all the todos for the current day and based on the type of the request.
   * (Due, OverDue, Completed, Category Todos etc)
   * All the objects needs to be sorted in this call.
   */
  private void sortTodos() {
    VTodo todo = null;
      int numTodos = 0;
      int numCals = 0;

      // Category filtering of allTodos runs before the buckets are filled.
      sortTodosByType();


    if (!allTodos.isEmpty()) {
      numTodos = allTodos.size();
    }
    if (!calids.isEmpty()) {
      numCals = calids.size();
    }

    _calModelLogger.finest("ContextDate is" + contextDate);
    _calModelLogger.finest("CurrentDate is" + currentDate);
    _calModelLogger.finest("start is" + start);
    _calModelLogger.finest("end is" + end);
    _calModelLogger.finest("end is" + end);
      boolean overDueEnabled = false;

      if (currentDate.equals(start) || currentDate.equals(end) ||
          (currentDate.after(start) && currentDate.before(end)) ||
          (currentDate.before(start) && currentDate.before(end))) {
          overDueEnabled = true;
      }
    try {

      for (int i = 0; i < numTodos; i++) {
        todo = (VTodo)allTodos.get(i);

        String calid = todo.getCalID();

        for (int j = 0; j < numCals; j++) {
          if (calid.equals((String)calids.get(j))) {
              if (typeSortRequired && category != null) {
                  String categories[] = todo.getCategories();
                  if (null != categories && categories.length > 0 && category.equalsIgnoreCase(categories[0])) {
                  }

                  typeTodos.add(todo);
              }

            DateTime todoDate = todo.getDueTime();
            //Task does not have a due date
            if (todoDate == null) {
              _calModelLogger.info("todoDate is null");
              if (!todo.isCompleted()) {
                dueTodos.add(todo);
                break;
              }
              todoDate = todo.getCompletedTime();
              if (todoDate == null) {
                completedTodos.add(todo);
                break;
              }
            }

            if (todo.isCompleted()) {
              if ((todoDate.after(start) && todoDate.before(end)) ||
                  todoDate.equals(start) || todoDate.equals(end)) {
                completedTodos.add(todo);
              }
              break;
            }

            //OverDue Todos
            if (todoDate.before(currentDate) ||
                todoDate.equals(currentDate)) {
                  if(overDueEnabled){
              overDueTodos.add(todo);
                  }
              break;
            }
            //Due Todos
            if ((todoDate.after(start) && todoDate.before(end)) ||
                todoDate.equals(start) || todoDate.equals(end)) {
              dueTodos.add(todo);
              break;
            }

          }
        }
      }

      // The finest-level dumps cast each entry to SOCSTodo in order to print its RFC 2445 text.
      _calModelLogger.finest("completed todos are..");
      for (int i = 0; i < completedTodos.size(); i++) {
        SOCSTodo completedTodo = (SOCSTodo)completedTodos.get(i);
        _calModelLogger.finest(completedTodo.toRFC2445());
      }
      _calModelLogger.finest("overdue todos are..");
      for (int i = 0; i < overDueTodos.size(); i++) {
        SOCSTodo overDueTodo = (SOCSTodo)overDueTodos.get(i);
        _calModelLogger.finest(overDueTodo.toRFC2445());
      }
      _calModelLogger.finest("due todos are..");
      for (int i = 0; i < dueTodos.size(); i++) {
        SOCSTodo dueTodo = (SOCSTodo)dueTodos.get(i);
        _calModelLogger.finest(dueTodo.toRFC2445());
    }
    }
    catch (OperationNotSupportedException opNotExcp) {
    }
    catch (CalendarComponentException calCompExcp) {
       // A component failure stops the bucketing, and the buckets keep what was added before it.
       _calModelLogger.severe("CalendarComponent Exception");
       _calModelLogger.severe("SortTodos Failed");
      }
    }

  /**
   * This method clears the fetched events, todos, freebusy and loaded calendars.
   */
  private void removeCalendarData() {
    if (allEvents != null) {
      allEvents.clear();
      if (allDayEvents != null) {
        allDayEvents.clear();
      }

      if (nonAllDayEvents != null) {
        nonAllDayEvents.clear();
      }
      if (invitationEvents != null) {
        invitationEvents.clear();
      }
    }
    if (allTodos != null) {
      allTodos.clear();
      if (dueTodos != null) {
        dueTodos.clear();
      }
      if (overDueTodos != null) {
        overDueTodos.clear();
      }
    }
    if (freeBusy != null) {
      freeBusy.clear();
    }
    if (freeBusyCalids != null) {
      freeBusyCalids.clear();
    }
    // Clearing calendars makes each fetch reload its calids through loadViewContextCalendar.
    if (calendars != null) {
      calendars.clear();

    }
    if (ownedCalendars != null) {
      ownedCalendars.clear();
    }
  }
  /**
   * Anything that is neither a VEvent nor a VTodo, including a null entry, is skipped, and a null
   * array adds nothing.
   */
  private void seperateComponentsIntoEventsTasks(CalendarComponent[] components){
    if (components != null) {
     for (int j = 0; j < components.length; j++) {
       if(components[j] instanceof VEvent){
         allEvents.add(components[j]);
       }
       else if(components[j] instanceof VTodo){
         allTodos.add(components[j]);
       }
      }
    }

  }
}
