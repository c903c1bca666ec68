/*
 * Fills one model row per all-day event from the user's calendar base model, then adds string
 * flags saying whether the user may edit, update or delete the event, whether the user owns its
 * calendar, and whether only free/busy data may be shown. Row values come from
 * EventsModel.retrieve run against each event in turn; the flags come from permission checks on
 * the event's calendar, looked up by calendar ID. execute does nothing, so rows exist only after
 * retrieve is called, and the cursor is left before the first row.
 */
package com.sun.uwc.calclient.model;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.ModelExecutionContext;
import com.sun.comclient.calendar.Attendee;
import com.sun.comclient.calendar.CalendarComponent;
import com.sun.comclient.calendar.CalendarComponentException;
import com.sun.comclient.calendar.OperationNotSupportedException;
import com.sun.comclient.calendar.VEvent;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.util.UWCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class AllDayViewEventsModel extends EventsModel
{
    public static final String FIELD_EDIT = "isedit";
    public static final String FIELD_UPDATE = "isupdate";
    public static final String FIELD_ISFREEBUSYONLY = "isavailabilityonly";
    public static final String FIELD_CAN_DELETE = "candelete";
    public static final String FIELD_OWNED = "owned";

    /**
     * Holds the calendar base model from the last retrieve call.
     */
    CalendarBaseModel cbm = null;
    private static Logger _modelLogger = null;

    static {
	_modelLogger = UWCLogger.getLogger("uwc.common.model");	
    }

    private static final String CLASS_NAME = "AllDayViewEventsModel";

    public AllDayViewEventsModel() {
    }
    
    public AllDayViewEventsModel(String id) {
	super(id);
    }

    /**
     * A no-op; all loading happens in retrieve.
     */
    public Object execute(ModelExecutionContext executionContext) 
    throws ModelControlException
    {
	_modelLogger.entering(CLASS_NAME, "execute()");
	_modelLogger.exiting(CLASS_NAME, "execute()");
	return null;
    }

    public Object retrieve(ModelExecutionContext executionContext) 
    throws ModelControlException 
    {
	cbm = UWCUserHelper.getCalendarBaseModel(_reqCtx);
	HashMap calMap = cbm.getCalendars();
	ArrayList al = cbm.getAllDayEvents();
	// A missing list is an error rather than an empty result; an empty list just yields no rows.
	if(null == al)
	{
	     _modelLogger.severe("All DayEvents is NULL!!");
	     throw new ModelControlException("All DayEvents is NULL!!");
	}
	// Earlier rows are discarded so repeated calls do not pile up duplicate rows.
	clear();
        String ownedCalIDs[] = UWCUserHelper.getOwnedCalIDs(_reqCtx);
	String uid = UWCUserHelper.getUID(_reqCtx);

	if(al != null)
	{
	    CalendarExecutionModelContext loadContext = new CalendarExecutionModelContext(
		       CalendarExecutionModelContext.LOAD_EVENT_CONTEXT);
	    for(int i = 0;i < al.size();i++)
	    {
		// A new row must exist and the event must be current before the parent retrieve fills that
		// row's fields.
		appendRow();

		_modelLogger.info("Event is "+ ((CalendarComponent)al.get(i)).toString());
		this.setCurrentEvent((VEvent)al.get(i));
		super.retrieve(loadContext);
		try
		{
		    String calID = ((VEvent)al.get(i)).getCalID();
		    // A calendar ID missing from the map gives a null calendar, which is passed on to the
		    // permission checks as is.
		    UWCCalendar cal = (UWCCalendar)calMap.get(calID);

		    if(UWCUserHelper.hasCalendarPermission(cal,
			uid, "c", "w")) 
		    {
			_modelLogger.info("User Has write Permission");
			//Since user has WRITE permission on this event,
			//this event is definitely NOT just a free/busy Event
			setValue(FIELD_ISFREEBUSYONLY, "false");

			//However, we need to find out if the user owns the calendar
			boolean owned = false;
			// Example: with owned IDs {"a","b"} and an event on calendar "b", the loop stops at
			// the second entry and owned becomes true.
			if(null != ownedCalIDs && ownedCalIDs.length > 0)
			{
			    for(int j = 0;j < ownedCalIDs.length;j++)
			    {
				if(calID.equals(ownedCalIDs[j]))
				{
				    _modelLogger.info("Calid belongs to owned calendars");
				    owned = true;
				    break;
				}
			    }
			}

			// A writer who does not own the calendar gets both edit and update.
			if(!owned)
			{
			    _modelLogger.info("User is a not a owner of the calendar");
			    this.setValue(FIELD_EDIT, "true");
			    this.setValue(FIELD_UPDATE, "true");
			    this.setValue(FIELD_OWNED, "false");
			}
			else
			{ 
			    this.setValue(FIELD_OWNED, "true");
			    VEvent vevent = (VEvent)al.get(i);
			    // For an owned calendar, edit depends on that calendar being the event's
			    // organizer, and update on the calendar appearing among the attendees.
			    if(vevent.isCalIdTheOrganizer(calID))
			    {
				setValue(FIELD_EDIT, "true");
			    }
			    else
			    {
				setValue(FIELD_EDIT, "false");
			    }
			    Attendee atndList[] = vevent.getAttendees();
			    String update = "false";
			    if(null != atndList)
			    {
				for(int j = 0; j < atndList.length;j++)
				{
				    if(calID.equals(atndList[j].getValue())){
					update = "true";
				    }
				}
				// When the event has no attendee list, no update flag is set for this row.
				setValue(FIELD_UPDATE, update);
			    }
			}
		    } 
		else{
		    /**
		     * Reached here so user does not have write permissions 
		     * on this event.
		     */
		    setValue(FIELD_EDIT, "false");
		    // Without write access, the user sees full details only with read permission;
		    // otherwise the row is flagged free/busy only.
		    setValue(FIELD_UPDATE, "false");

		    //Check for read permissions
		    if(UWCUserHelper.hasCalendarPermission(cal,
			uid, "c", "r")) 
		    {
			setValue(FIELD_ISFREEBUSYONLY, "false");
		    }
		    else{
			setValue(FIELD_ISFREEBUSYONLY, "true");
		    }
		}

		// Delete access on the calendar's events
		boolean candelete = false;
		// Any failure in the delete check is logged and leaves candelete false, so delete is
		// denied rather than aborting the load.
		try
		{
		    candelete = UWCUserHelper.hasCalendarPermission(cal,
			uid, "c", "d");
		}
		catch(Exception excp)
		{
		    _modelLogger.warning("Exeception whilie doing hasDeleteAccess: " +
		    excp);
		}

		this.setValue(FIELD_CAN_DELETE, candelete == true ? "true": "false");
	    } catch(OperationNotSupportedException ex) {
		_modelLogger.severe("OperationNotSupportedException Exception");
		throw new ModelControlException("OperationNotSupportedException Exception");
	    } catch(CalendarComponentException ex) {
		_modelLogger.info("CalendarComponentException Exception");
		throw new ModelControlException("CalendarComponentException Exception");
	    } catch(UWCException ex) {
		_modelLogger.severe("UWCException Exception");
		throw new ModelControlException("UWCException Exception");
	    }
	}
	}
	// Leaves the cursor before the first row so callers can step through the rows with next.
	this.beforeFirst();
	return null;
   }
}
