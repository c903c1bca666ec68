/*
 * Backs a calendar-group form with three model fields (name, members, description) and runs a
 * load, add, modify or delete chosen by the execution context's operation name. Loading fills the
 * fields from the cached CalendarGroup, from an ics string set through setIcsString, or by looking
 * the name up in the user's calendar groups. Saving goes the other way: it builds the group from
 * the fields and writes the whole group map back to the user preferences model and the calendar
 * list model. setRequestContext must come before execute for a name lookup or any save.
 */
package com.sun.uwc.calclient.model;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestParticipant;
import com.meltatra.jato.model.DefaultModel;
import com.meltatra.jato.model.ExecutingModel;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.ModelExecutionContext;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalUserPreferencesModel;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.util.UWCLogger;

import java.util.HashMap;
import java.util.logging.Logger;

public class CalendarGroupModel extends DefaultModel implements ExecutingModel, RequestParticipant {

  //model
  public static final String CAL_GROUP_NAME         = "groupname";
  public static final String CAL_GROUP_MEMBERS      = "groupmembers";
  public static final String CAL_GROUP_DESCRIPTION  = "groupdesc";


  /**
   * Logger for this class
   */
  private Logger _calModelLogger = UWCLogger.getLogger("uwc.calclient");

  /**
   * Cached group; while non-null, loadGroup reuses it instead of looking anything up again.
   */
  private CalendarGroup _calGroup =null;

  /**
   * When set, loadGroup parses the group from this string and ignores the group name field.
   */
  private String	_icsSetString = null;



  /**
   * Request Context
   */
  private RequestContext _requestContext;

  private static final String CLASS_NAME = "CalendarGroupModel";

  /**
   * CalendarGroupModel Default Constructor
   */
  public CalendarGroupModel() {
  }

  /**
   * CalendarGroupModel Constructor with instance name
   * @param name string representing name of the instance
   */
  public CalendarGroupModel(String name) {
    super(name);
  }

  /**
   * Set the Request Context
   * @param requestContext request context
   */
  public void setRequestContext(RequestContext requestContext) {
    _requestContext=requestContext;
  }

  /**
   * Resolves the group in priority order: the cached object, then the ics string, then a name
   * lookup. It then copies the group's name, members and description into the model fields.
   */
  private void loadGroup() throws UWCException {
    _calModelLogger.entering("CalendarGroupModel","loadGroup");

    if (_calGroup == null)
    {
    	if (_icsSetString == null) {
            String calendarGroupName = getCalendarGroupName();
            
            if (calendarGroupName == null) {
                throw new UWCException("[Error:CalendarGroupModel] - None of required information to load a group provided");
            }
            
            // The helper's group map is tried first; the preferences model's map is consulted only
            // when the helper returns no map at all, not when the name is missing from it.
            HashMap calendarGroups = UWCUserHelper.getCalendarGroups(_requestContext);
            
            if (calendarGroups != null) {
                _calGroup = (CalendarGroup) calendarGroups.get(calendarGroupName);
            } else {
                HashMap groups = UWCUserHelper.getCalUserPrefModel(_requestContext).getCalendarGroups();
                if (groups != null) {
                    _calGroup = (CalendarGroup) groups.get(calendarGroupName);
                }
            }
    	} else {
    		_calGroup = new CalendarGroup(_icsSetString);
    	}

    }

    // A null here means the name was not found in whichever map was searched, which is reported as
    // a load failure below.
    if (_calGroup != null) {
        setValue(CAL_GROUP_NAME, _calGroup.getGroupName());
        setValues(CAL_GROUP_MEMBERS, _calGroup.getGroupMembers());
        setValue(CAL_GROUP_DESCRIPTION, _calGroup.getGroupDescription());
        _calModelLogger.exiting("CalendarGroupModel","loadGroup");

        return;
    }

    throw new UWCException(UWCException.CALENDAR_GROUP_LOAD_FAILED, "Calendar group doesn't exist for the supplied information");

  }

  /**
   * Copies the form fields into a group and stores it under its name. With add true a fresh group
   * is created; with add false the current _calGroup is edited in place, so it must already be
   * loaded or set.
   */
  private void updateGroup(boolean add) throws UWCException
  {
	  _calModelLogger.entering("CalendarGroupModel","addGroup");

	  String groupName = (String)getValue(CAL_GROUP_NAME);
      if (groupName == null) {
          throw new UWCException(UWCException.CALENDAR_PROPERTY_INVALID) ;
       }

     if ( add == true) {
		 _calGroup = new CalendarGroup();
	 }

	 // On a rename, for example from "work" to "office", the old key "work" is removed below
	 // before the group is stored under "office".
	 String oldGroupName = add ? null : _calGroup.getGroupName();
	 _calGroup.setGroupName(groupName);

	 Object [] memberArray = getValues(CAL_GROUP_MEMBERS);
	 String [] members = null;
	 // An empty member array is stored as null rather than as a zero-length array.
	 if (null != memberArray  && memberArray.length > 0)
	 {
		 members = (String [])memberArray;
	 }
	 _calGroup.setGroupMembers(members);

	 _calGroup.setGroupDescription((String)getValue(CAL_GROUP_DESCRIPTION));

	 // update the group list in preferences..
	 CalUserPreferencesModel calUserPreferencesModel = UWCUserHelper.getCalUserPrefModel(_requestContext);
     HashMap calGroups = calUserPreferencesModel.getCalendarGroups() ;
     // A user with no groups yet gets a new map, so the first add also creates the map.
     if (calGroups == null) {
    	 calGroups = new HashMap();
     }

     if (oldGroupName != null && !oldGroupName.equals(groupName)) {
         calGroups.remove(oldGroupName);
     }
     calGroups.put(groupName, _calGroup);

     // The map is written back to preferences and pushed to the calendar list model so both hold
     // the same set of groups.
     calUserPreferencesModel.setCalendarGroups (calGroups);

     // update the localy stored values in list model..
     UWCUserHelper.getCalendarListModel(_requestContext).updateCalendarGroups (calGroups);

     _calModelLogger.exiting("CalendarGroupModel","addGroup");
  }

  /**
   * Removes the group named in the name field. If no group has that name, nothing is removed, but
   * the map is still written back to both models.
   */
  private void deleteGroup () throws UWCException
  {
	 _calModelLogger.entering("CalendarGroupModel","deleteGroup");


	  String groupName = (String)getValue(CAL_GROUP_NAME);
     if (groupName == null) {
         throw new UWCException(UWCException.CALENDAR_PROPERTY_INVALID) ;
      }

	 // update the group list in preferences..
	 CalUserPreferencesModel calUserPreferencesModel = UWCUserHelper.getCalUserPrefModel(_requestContext);

	 HashMap calGroups = calUserPreferencesModel.getCalendarGroups() ;
	 if (calGroups == null) {
		 calGroups = new HashMap();
	 }
	 if (calGroups.containsKey (groupName)) {
		 calGroups.remove (groupName);
	 }

	 calUserPreferencesModel.setCalendarGroups (calGroups);

	 // update the localy stored values in list model..
     UWCUserHelper.getCalendarListModel(_requestContext).updateCalendarGroups (calGroups);

	 _calModelLogger.exiting("CalendarGroupModel","deleteGroup");

  }

  /**
   * execute method implementation to execute this model
   */
  public Object execute(ModelExecutionContext executionContext) throws ModelControlException {
      _calModelLogger.entering("CalendarGroupModel","execute");
      String opName=null;
      // Never assigned, so execute always returns null; callers read results from the model
      // fields.
      Object result=null;
      //Get the method name to be invocked
      if (executionContext != null)
        opName=executionContext.getOperationName();
      else // if invoked using execute() directly
        opName=CalendarExecutionModelContext.LOAD_GROUP_CONTEXT;
      // The operation name is checked against each of the four operations in turn; a name matching
      // none of them does nothing and returns normally.
      try {
        if (opName.equals(CalendarExecutionModelContext.LOAD_GROUP_CONTEXT))
            loadGroup() ;
        if (opName.equals(CalendarExecutionModelContext.ADD_GROUP_CONTEXT))
            updateGroup(true);

        if (opName.equals(CalendarExecutionModelContext.MODIFY_GROUP_CONTEXT))
            updateGroup(false);
        if (opName.equals(CalendarExecutionModelContext.DELETE_GROUP_CONTEXT))
            deleteGroup();

      } catch (UWCException ex) {
            // Only the message is carried over into the ModelControlException, not the original
            // exception.
            throw new ModelControlException("Error[ICalendarModel:execute] - "+ ex.getMessage());
      }
      _calModelLogger.exiting("CalendarGroupModel","execute");
      return result;
  }

  /**
   * This methods sets the ical string describing calendar group
   * and reset the underlying calendar group object
   */
  public void setIcsString (String str_in) {
    // Clearing the cached group forces the next load to parse the new string.
    _calGroup = null;
    _icsSetString = str_in;
  }

  public String getIcsString () {
    return _icsSetString;
  }

  public CalendarGroup getCalendarGroup () {
    return _calGroup;
  }

  public void setCalendarGroup (CalendarGroup calandar_group) {
    _calGroup = calandar_group;
  }

  public String getCalendarGroupName () {
    return (String) getValue(CAL_GROUP_NAME);
  }

  public void setCalendarGroupName(String name) {
      // Clearing both the string and the cached group makes the next load look the group up by
      // this name.
      _icsSetString = null;
      _calGroup = null;
      setValue(CAL_GROUP_NAME, name);
  }

}
