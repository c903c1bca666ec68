/*
 * Holds the properties of one calendar as named model values and runs one calendar operation per
 * call to execute, chosen by the operation name in the execution context. Load, modify and delete
 * go through the calendar base model fetched from the request context. Subscribe and unsubscribe
 * rewrite the subscribed-calendar ID list in the user preferences. Add, modify, delete, subscribe
 * and unsubscribe also update the owned or subscribed calendar maps obtained from the same
 * context. setRequestContext supplies the context and base model that these operations read, and
 * setPermissions turns a five-bit permission number into grant and deny entries on a calendar ACL.
 */
package com.sun.uwc.calclient.model;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestParticipant;
import com.meltatra.jato.model.DefaultModel;
import com.meltatra.jato.model.ExecutingModel;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.ModelExecutionContext;
import com.sun.comclient.calendar.CalendarException;
import com.sun.comclient.calendar.ICalendar;
import com.sun.comclient.calendar.OperationNotSupportedException;
import com.sun.comclient.calendar.socs.SOCSCalendar;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalUserPreferencesModel;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class performs operations on a single calendar. The following calendar
 * operations are supported, 
 * <ul>
 *	<li>Add Calendar</li>
 *	<li>Load calendar property information</li>
 *	<li>Edit a calendar's properties</li>
 *	<li>Delete a calendar</li>
 *	<li>Subscribe to calendars</li>
 *	<li>Unsubscribe from calendars</li>
 * </ul>
 *
 * <b>Property Information</b>
 * <p><dl>
 *	<dt>CALNAME</dt> <dd>Common name for the calendar</dd> 
 *	<dt>NAME</dt> <dd>Display name for the calendar</dd>
 *	<dt>DESCRIPTION</dt> <dd>A description for the calendar</dd>
 *	<dt>PRIMARY-OWNER</dt> <dd>The primary owner of the calendar</dd>
 *	<dt>OWNERS</dt> <dd>The secondary owners of the calendar</dd>
 *	<dt>ACCESS-CONTROL-ENTRY</dt> <dd>An access control entry</dd> 
 *	<dt>TZID</dt> <dd>The timezone to be used for the calendar</dd> 
 *	<dt>FREE-BUSY</dt> <dd>Whether the calendar is included in free/busy</dd>
 *	<dt>CALADDRESS</dt> <dd>The anonymous address of the calendar</dd>
 * </dl></p>
 *
 */

public class ICalendarModel extends DefaultModel 
	implements ExecutingModel, RequestParticipant {

	/**
	 * Each of these constants is a field name in the model's value store, so views read and write
	 * calendar properties under these keys; initializeModel and fillCalProperties map them to and
	 * from the calendar's own property names.
	 */
	public static final String UWC_CAL_NAME = "CALNAME";
	public static final String UWC_CAL_DISPLAY_NAME = "NAME";
	public static final String UWC_CAL_DESCRIPTION = "DESCRIPTION";
	public static final String UWC_CAL_ADDRESS = "CALADDRESS";
	/**
	 * Filled only by initializeModel, which combines the raw primary owner with the owner's common
	 * name when one is available.
	 */
	public static final String UWC_CAL_PRIMARY_OWNER_DISPLAY = "PRIMARY-OWNER-DISPLAY";
	public static final String UWC_CAL_PRIMARY_OWNER = "PRIMARY-OWNER";
	public static final String UWC_CAL_OWNERS = "OWNERS";
	public static final String UWC_CAL_TIMEZONE = "TZID";
	public static final String UWC_CAL_ADD_FOR_FREEBUSY = "FREE-BUSY";
	public static final String UWC_CAL_SHARING = "ACCESS-CONTROL-ENTRY";
	/**
	 * This one key holds either a single calendar ID (setCalID) or several (setCalIDs); the
	 * subscribe and unsubscribe paths read all of them, while the other operations read just one.
	 */
	public static final String UWC_CAL_ID = "calid";

        private Logger _calModelLogger = UWCLogger.getLogger("uwc.calclient.model");

	/**
	 * The loaded calendar; null means nothing is loaded yet, so loadCalendar fetches it. setCalID
	 * and setCalIDs reset it to null so a changed ID is never served from a stale object.
	 */
	private UWCCalendar _cal;
	private CalendarBaseModel _calBaseModel;
	private RequestContext _requestContext;
        private boolean _isAnonymous = false;
	/**
	 * Joins the user ID and calendar name into a calendar ID, e.g. user "u1" and name "work" give
	 * "u1:work"; getCalName splits on it again.
	 */
	private static final String UWC_CAL_ID_SEPARATOR = ":";

        private static final String CLASS_NAME = "ICalendarModel";
        /**
         * Passed to toArray so the returned array is typed String[] and can be cast.
         */
        private static final String[] EMPTY_STRING_ARRAY =  new String[0];
    
    /**
     * Constructor that takes no arguments.
     */
    public ICalendarModel() {
        super();
	// _requestContext is still unset while the constructor runs, so the base model is fetched
	// again in setRequestContext once a context is supplied.
	_calBaseModel = UWCUserHelper.getCalendarBaseModel(_requestContext);
    }
    
    /**
     * Constructor that takes a String argument.
     * 
     * @param name String argument
     */
    public ICalendarModel(String name) {
        super(name);
	_calBaseModel = UWCUserHelper.getCalendarBaseModel(_requestContext);
    }

	public void setRequestContext(RequestContext requestContext) {
		_requestContext = requestContext;
		// The base model depends on the context, so it is fetched again each time the context
		// changes.
		_calBaseModel = UWCUserHelper.getCalendarBaseModel(_requestContext);
	}


    /**
     * Fetches the calendar only when none is held: the calendar ID is registered with the base
     * model, the base model loads, and the result is looked up in its calendar map by that same
     * ID. Whether newly loaded or already held, the calendar's properties are then copied into the
     * model values.
     */
    private void loadCalendar() throws UWCException {
        if (_calModelLogger.isLoggable(Level.FINE)) {
            _calModelLogger.entering(CLASS_NAME, "loadCalendar");
        }

        if (_cal == null) { //If the calendar is not loaded      
            String calID = getCalID();
            if (_calModelLogger.isLoggable(Level.INFO)) {
                _calModelLogger.info("Calendar doesn't exist, load it from CBM " + calID);     
            }
            // With no ID there is nothing to register or look up, so the load stops here with the
            // empty-list reason that execute turns into its own message.
            if (calID == null) {
                throw new UWCException(UWCException.CALIDSLIST_EMPTY);
            }
            
	    // The ID must be registered before loadCalendar runs, since the lookup below expects the
	    // base model's map to contain this ID afterwards.
	    _calBaseModel.addCalid(calID);
	    _calBaseModel.loadCalendar();

	    // Look up the loaded calendar by its calid.
	    _cal = (UWCCalendar)(_calBaseModel.getCalendars().get(calID));
	}	

        //Load internal model if we have good cal
        if (_cal != null) {
            // Also runs when _cal was set directly through setCalendar, which refills the calendar
            // ID value that setCalendar cleared.
            initializeModel();
        } else {
            // Reached when the base model's map had no entry for the ID after loading.
            throw new UWCException("calendar load failed");
        }
        
         if (_calModelLogger.isLoggable(Level.FINE)) {
            _calModelLogger.exiting(CLASS_NAME, "loadCalendar");
        } 
    }


    /**
     * Set the internal model with the new properties...
     */
    private void initializeModel() throws UWCException {
        if (_calModelLogger.isLoggable(Level.FINE)) {
	    _calModelLogger.entering(CLASS_NAME, "initializeModel");
        } 

        if (_cal != null) {
            try {
                ICalendar cal = _cal.getCalendar(); 
                Properties calProps = cal.getCalProps();

                setValue(UWC_CAL_ID, cal.getCalID());
                // For "u1:work" this stores "work"; getCalName gives null when the separator is
                // missing or too near the start.
                setValue(UWC_CAL_NAME, getCalName(cal.getCalID()));
                setValue(UWC_CAL_DISPLAY_NAME, calProps.getProperty("NAME"));
                setValue(UWC_CAL_DESCRIPTION, calProps.getProperty("DESCRIPTION"));
                setValue(UWC_CAL_PRIMARY_OWNER, calProps.getProperty("PRIMARY-OWNER"));
                setValue(UWC_CAL_OWNERS, calProps.getProperty("OWNERS"));
                setValue(UWC_CAL_SHARING, calProps.getProperty("ACCESS-CONTROL-ENTRY"));
                setValue(UWC_CAL_TIMEZONE, calProps.getProperty("TZID"));
                setValue(UWC_CAL_ADD_FOR_FREEBUSY, calProps.getProperty("FB-INCLUDE"));
                setValue(UWC_CAL_ADDRESS,
                    UWCUtils.getAnonAccessURL(_requestContext, cal.getCalID()));

		// Builds the display form of the owner: raw owner "u1" with common name "User One" gives
		// "u1 (User One)"; a missing raw owner gives just the common name, and a missing common
		// name leaves the raw owner as is.
		String primaryOwner = calProps.getProperty("PRIMARY-OWNER");
		// Try to get the common name of the calendar owner.
                try {
                    // The cast and the lookup sit inside a catch of any Exception, so a calendar
                    // that is not a SOCSCalendar or a failed lookup only logs a warning and the
                    // raw owner is still stored.
                    String commonName = ((SOCSCalendar)cal).getOwnerCommonName();
                    if (null != commonName) {
                        primaryOwner = (null == primaryOwner ?
					commonName :
					primaryOwner + " (" + commonName + ")");
                    }
		} catch (Exception e){
		    if (_calModelLogger.isLoggable(Level.WARNING)) {
		        _calModelLogger.warning("getOwnerCommonName of calendar failed: " + e);
		    }
		}
		setValue(UWC_CAL_PRIMARY_OWNER_DISPLAY, primaryOwner);

            } catch (CalendarException ce) {     
                // Both calendar failures are reported with the same not-supported reason, so
                // callers cannot tell them apart.
                throw new UWCException(UWCException.CALENDAR_GETPROPERTIES_OPERATION_NOT_SUPPORTED_EXCEPTION);
            } catch (OperationNotSupportedException onse) {
                throw new UWCException(UWCException.CALENDAR_GETPROPERTIES_OPERATION_NOT_SUPPORTED_EXCEPTION);
          } 
        }

        if (_calModelLogger.isLoggable(Level.FINE)) {
            _calModelLogger.exiting(CLASS_NAME, "initializeModel");
        }
    }

    /**
     * Creates a calendar owned by the current user, named by the CALNAME value, from the other
     * model values plus a subscribe flag. It then records the new calendar in the owned-calendar
     * map under its full "uid:name" ID.
     */
    private void addCalendar() throws UWCException {
        if (_calModelLogger.isLoggable(Level.FINE)) {
            _calModelLogger.entering(CLASS_NAME, "addCalendar");
        }
        
        // The name is required because it forms both the calendar created on the server and the
        // owned ID built below.
        if (getValue(UWC_CAL_NAME) == null) {
            throw new UWCException(UWCException.CALENDAR_PROPERTY_INVALID);
        }
            
        String ownedCalId =
                UWCUserHelper.getUID( _requestContext ) + UWC_CAL_ID_SEPARATOR +
                (String)getValue(UWC_CAL_NAME);
        Properties props = fillCalProperties();
        // Sent alongside the calendar properties so the new calendar is created with subscription
        // turned on.
        props.put("subscribe", "1");
        _calBaseModel.addCalendar((String)getValue(UWC_CAL_NAME), props);
        HashMap ownedCals = UWCUserHelper.getOwnedCalendars( _requestContext );
        boolean trigger = false;
        // When no owned-calendar map exists yet, a new one is built and handed to the calendar
        // list model below. An existing map is updated in place, with no further call.
        if ( ownedCals == null ) {
            trigger = true; //just added a new owned calendar folder
            ownedCals = new HashMap();
        }
            
        // A fresh UWCCalendar is fetched for the new ID so the map entry reflects the calendar as
        // just created.
        ownedCals.put( ownedCalId, UWCUtils.getUWCCalendar(
                                    _requestContext, ownedCalId, true, false, false ));
        if ( trigger ) {
            UWCUserHelper.getCalendarListModel( _requestContext )
                .updateOwnedCalendars( ownedCals );
        } 

        if (_calModelLogger.isLoggable(Level.FINE)) {
            _calModelLogger.exiting(CLASS_NAME, "addCalendar");
        }
    }

    /**
     * Fill in the Properties Object from the model.
     * @return props the properties to be passed to the CBM
     */

    private Properties fillCalProperties(){
        Properties props = new Properties();
        String str = null;
        str = (String)getValue(ICalendarModel.UWC_CAL_DISPLAY_NAME );
        if ( str != null ) props.setProperty("NAME", str );
        str = (String)getValue(ICalendarModel.UWC_CAL_DESCRIPTION );
        if ( str != null ) props.setProperty("desc", str );
        str = (String)getValue(ICalendarModel.UWC_CAL_PRIMARY_OWNER );
        if ( str != null ) props.setProperty("PRIMARY-OWNER", str );
        str = (String)getValue(ICalendarModel.UWC_CAL_OWNERS );
        if ( str != null ) props.setProperty("OWNERS", str );
        str = (String)getValue(ICalendarModel.UWC_CAL_TIMEZONE );
        if ( str != null ) props.setProperty("TZID", str );
        str = (String)getValue(ICalendarModel.UWC_CAL_ADD_FOR_FREEBUSY );
        if ( str != null ) props.setProperty("fbinclude", str );
        str = (String)getValue(ICalendarModel.UWC_CAL_SHARING );
        if ( str != null ) props.setProperty("acl", str );

        return props;
    }

    /**
     * Sends the model's current properties as a modification of the calendar named by the first
     * calendar ID. It then swaps the fresh UWCCalendar into whichever map holds that ID, checking
     * the owned map first and then the subscribed map. Both early returns skip the exit log.
     */
    private void editCalendar() throws UWCException {
        if (_calModelLogger.isLoggable(Level.FINE)) {
            _calModelLogger.entering(CLASS_NAME, "editCalendar");
        }
        
        String calid = getCalID();
        if (calid == null) {
            throw new UWCException(UWCException.CALIDSLIST_EMPTY);
        }
        
        Properties props = fillCalProperties();
	_calBaseModel.modifyCalendar(calid, props);


	HashMap ownedCalendars = UWCUserHelper.getOwnedCalendars( _requestContext );
        // Fetched after the modification so the cached entry carries the new properties.
        UWCCalendar uwcCalendar = UWCUtils.getUWCCalendar( _requestContext, calid, true, false, false );
        if ( uwcCalendar == null ) {
          throw new UWCException ("Could not obtain the uwccalendar for the calid supplied");
        }
        // if it is owned calendar then update the ownedCalendar hashtable
        if ( ( ownedCalendars == null || !ownedCalendars.containsKey(calid)) ) {
            HashMap subscribedCalendars =
            UWCUserHelper.getSubscribedCalendars( _requestContext );
            if( (subscribedCalendars != null) &&
                subscribedCalendars.containsKey(calid )) {
                // Replaces the existing subscribed entry; an ID missing from both maps gets no
                // entry in any map the session already holds.
                subscribedCalendars.put( calid, uwcCalendar );
                return;
            } else {
                if ( subscribedCalendars == null ) subscribedCalendars = new HashMap();
                    subscribedCalendars.put( calid, uwcCalendar );
            }
        } else {
            ownedCalendars.put( calid, uwcCalendar );
            return;
        }
        
        if (_calModelLogger.isLoggable(Level.FINE)) {
            _calModelLogger.exiting(CLASS_NAME, "editCalendar");
        }
    }
    
    /**
     * Deletes the calendar on the server, removes its ID from the base model's list, and drops it
     * from the owned-calendar map when that map exists; a missing map is not an error.
     */
    private void deleteCalendar() throws UWCException {
        if (_calModelLogger.isLoggable(Level.FINE)) {
            _calModelLogger.entering(CLASS_NAME, "deleteCalendar");
        }
        
        String calid = getCalID();
        if (calid == null) {
            throw new UWCException(UWCException.CALIDSLIST_EMPTY);
        }
        
	_calBaseModel.deleteCalendar(calid);
        _calBaseModel.removeCalid(calid);

	HashMap ownedCalendars = UWCUserHelper.getOwnedCalendars( _requestContext );   
	if( ownedCalendars != null ) ownedCalendars.remove(calid );
        
        if (_calModelLogger.isLoggable(Level.FINE)) {
            _calModelLogger.exiting(CLASS_NAME, "deleteCalendar");
        }
    }
    
    
    /**
     * Appends the supplied IDs to the stored subscribed-ID list, saves the preferences, then adds
     * a UWCCalendar for each supplied ID to the subscribed-calendar map. IDs already stored are
     * not removed or merged, so subscribing to one twice stores it twice.
     */
    private void subscribeToCalendar() throws UWCException {
        if (_calModelLogger.isLoggable(Level.FINE)) {
            _calModelLogger.entering(CLASS_NAME, "subscribeToCalendar");
        }
        
        String calids[] = getCalIDs();
        // Unlike unsubscribe, an empty array is rejected here as well as null.
        if ((calids == null) || (calids != null && calids.length == 0)) {
            throw new UWCException(UWCException.CALIDSLIST_EMPTY);
	}

        // Update to the property store.
        CalUserPreferencesModel calPrefModel =
            UWCUserHelper.getCalUserPrefModel(_requestContext);
        String[] userCals = calPrefModel.getSubscribedCalendarIDs(); 
        String[] newIDs = null;
	if (_calModelLogger.isLoggable(Level.INFO)) {
            _calModelLogger.info("How many subscribed calendars - "
                + String.valueOf(userCals == null ? 0 : userCals.length));
	}

        if(userCals != null) {
	    if (_calModelLogger.isLoggable(Level.INFO)) {
                _calModelLogger.info("----- There are subscribed calids: ---- ");
	    }
            ArrayList calList = new ArrayList();
            for (int i = 0; i < userCals.length; i++) {
                calList.add(userCals[i]); 
            }

            for (int i = 0; i < calids.length; i++) {
                calList.add(calids[i]);
            }
            
            // Stored ["a:x"] plus supplied ["b:y"] gives ["a:x", "b:y"]; the old IDs keep their
            // order and the new ones follow.
            newIDs = (String[]) calList.toArray(EMPTY_STRING_ARRAY);
        } else {
            if (_calModelLogger.isLoggable(Level.INFO)) {
                _calModelLogger.info(" --- There aren't any subscribed calids yet, so add supplied ones " +
                                     "---");
            }
            newIDs = calids;
        }
        
        calPrefModel.setSubscribedCalendarIDs(newIDs);
        // setSubscribedCalendarIDs only changes the preference model; this call is what saves the
        // change.
        calPrefModel.updateCalendarUserPrefs();

	HashMap subscribedCalendars = UWCUserHelper.getSubscribedCalendars( _requestContext );
        boolean trigger = false;
            if ( subscribedCalendars == null ) {
                trigger = true; //just added a subscribed calendar folder
                subscribedCalendars = new HashMap();
            }

	for ( int i = 0; i < calids.length; i++ ) {
	    // The stored preference keeps the full ID with any "$" suffix, but the map is keyed by the
	    // part before it, e.g. "b:y$1" is stored as given and mapped under "b:y".
	    int instanceIndex = calids[i].indexOf( "$" );
	    String calendarID = ( -1 == instanceIndex ? calids[i] :
			    calids[i].substring( 0, instanceIndex ) );
	    subscribedCalendars.put( calendarID,
	         UWCUtils.getUWCCalendar( _requestContext, calendarID, 
                 true, false, false ) );
	}           
        // Only a newly created map needs handing to the calendar list model; an existing one was
        // filled in place.
        if ( trigger ) {
            UWCUserHelper.getCalendarListModel( _requestContext )
                .updateSubscribedCalendars( subscribedCalendars );
        }

        if (_calModelLogger.isLoggable(Level.FINE)) {
            _calModelLogger.exiting(CLASS_NAME, "subscribeToCalendar");
        }
    }
    
    
    /**
     * Rewrites the stored subscribed-ID list, keeping only entries that match none of the supplied
     * IDs, then removes the supplied calendars from the subscribed-calendar map.
     */
    private void unsubscribeCalendar() throws UWCException {
         if (_calModelLogger.isLoggable(Level.FINE)) {
            _calModelLogger.entering(CLASS_NAME, "unsubscribeCalendar");
         }
        
        String calids[] = getCalIDs();
        // Only null is rejected; an empty array matches nothing, so every stored ID is kept and
        // saved back unchanged.
        if (calids == null) {
            throw new UWCException(UWCException.CALIDSLIST_EMPTY);
	}
        
        CalUserPreferencesModel calPrefModel = UWCUserHelper.getCalUserPrefModel(_requestContext);
        String[] subCalIDs = calPrefModel.getSubscribedCalendarIDs();
        ArrayList remCals = new ArrayList();

        for (int i=0; subCalIDs != null && i < subCalIDs.length;i++) {
            boolean found = false;
            for ( int j = 0; j < calids.length; j++ ) {
                // Stored entries equal to the bare calid or of the form calid + "$" + suffix are
                // matched.
                String pattern = calids[j] + "$";
                // With supplied ["b:y"] and stored ["a:x", "b:y", "b:y$2"], only "a:x" is kept.
                // "b:yz" would also be kept, since the prefix match requires the "$".
                if( subCalIDs[i].equals( calids[j] ) || subCalIDs[i].startsWith( pattern ) ) {
                    found = true;
                    break;
                }
            }
            if( !found ) remCals.add( subCalIDs[i]);
        } 

        String[] newIDs = (String[])remCals.toArray(EMPTY_STRING_ARRAY);
        if (newIDs.length == 0) {
            // an empty result is stored as a single empty string
             newIDs = new String[1];
             newIDs[0] = "";      
        }

	calPrefModel.setSubscribedCalendarIDs(newIDs);
	// Saves the filtered list; without this call the removal would stay in the preference model
	// only.
	calPrefModel.updateCalendarUserPrefs();

	HashMap subscribedCalendars = UWCUserHelper.getSubscribedCalendars( _requestContext );
	if( subscribedCalendars != null ) {
	    for ( int i = 0; i < calids.length; i++ ) {
	        // The map key is the ID without its "$" suffix, matching how subscribeToCalendar
	        // stored it.
	        int instanceIndex = calids[i].indexOf( "$" );
	        String calendarID = ( -1 == instanceIndex ? calids[i] :
			    calids[i].substring( 0, instanceIndex ) );
		subscribedCalendars.remove( calendarID );
	    }
	}
        if (_calModelLogger.isLoggable(Level.FINE)) {
            _calModelLogger.exiting(CLASS_NAME, "unsubscribeCalendar");
        }
    }
    
    //The implementation here simply checks what 
    //operation needs to be carried out by this model
    /**
     * A convenience method that enables a model to perform some operation
     * based on a particular <code>ModelExecutionContext</code>. 
     *
     * @param context ModelExecutionContext
     * @return always null
     * @throws ModelControlException
     */
    public Object execute(ModelExecutionContext context) throws ModelControlException {
        if (_calModelLogger.isLoggable(Level.FINE)) {
            _calModelLogger.entering(CLASS_NAME, "execute");
        }
        Object o = null;
        String opName;
        if(context != null) {
            opName = context.getOperationName();
	} else {
            opName = CalendarExecutionModelContext.LOAD_CALENDAR_CONTEXT;
	}
        
        try {
            //Load Calendar
            if (opName.equals(CalendarExecutionModelContext.LOAD_CALENDAR_CONTEXT))
                loadCalendar();
            //Add Calendar
            if (opName.equals(CalendarExecutionModelContext.ADD_CALENDAR_CONTEXT))    
                addCalendar();
            //Edit Calendar
            if (opName.equals(CalendarExecutionModelContext.MODIFY_CALENDAR_CONTEXT)) 
                editCalendar();
            //Delete Calendar
            if (opName.equals(CalendarExecutionModelContext.DELETE_CALENDAR_CONTEXT)) 
                deleteCalendar();
                
            //Subscribe Calendar
            if (opName.equals(CalendarExecutionModelContext.SUBSCRIBE_CALENDAR_CONTEXT))
                subscribeToCalendar();
                
            //Unsubscribe Calendar
            if (opName.equals(CalendarExecutionModelContext.UNSUBSCRIBE_CALENDAR_CONTEXT))
                unsubscribeCalendar();
            
        } catch(UWCException uwce) {
            if ( _calModelLogger.isLoggable(Level.SEVERE)) {
                _calModelLogger.severe( "[Error:execute] - " + uwce.getMessage());    
            }
            // The reason is compared with ==, so it is matched as the same value the operations
            // pass when they throw.
            if (uwce.getReason() == UWCException.CALIDSLIST_EMPTY) {
                throw new ModelControlException( 
                                                "Error[ICalendarModel:execute] - No calid's has been supplied!!");
            } else {
                throw new ModelControlException( 
                                                "Error[ICalendarModel:execute] - " +  uwce.getMessage()); 
            }
        }
        if (_calModelLogger.isLoggable(Level.FINE)) {
            _calModelLogger.exiting(CLASS_NAME, "execute");
        }
        return null;
    }

    /**
     * Set the ID of the calendar associated with this model.
     * @param uid the String value of the calendar ID 
     */
    public void setCalID(String uid) {
        _cal = null; //clear the model
        if (uid == null) {
            setValues(UWC_CAL_ID, null);
        } else {
            setValues(UWC_CAL_ID, new String[]{uid});
        }
    }
    
    /**
     * Set the Calendar IDs associated with this model.
     */
    public void setCalIDs(String[] uids) {
        _cal = null; //clear models
        if (uids == null) {
            setValues(UWC_CAL_ID, null);
        } else {
            setValues(UWC_CAL_ID, uids);
        }
    }
    
    /**
     * Retrieve the ID of the calendar associated with this Model.
     * @return uid the String value of the calendar ID  
     */
    public String getCalID() {
        // The single-ID operations go through here, while subscribe and unsubscribe use getCalIDs
        // to read every stored ID.
        String uid = (String)getValue(UWC_CAL_ID);

        return uid;
    }

    /**
     * Retrieve the selected calendar IDs associated with this Model.
     * @return an String array of the selected calendar IDs
     */
    public String[] getCalIDs() {
	// Checked through getValue first so that a cleared field returns null rather than going
	// through the array read below.
	if ((String)getValue(UWC_CAL_ID) == null) {
	    return null;
        }
        return (String[])getValues(UWC_CAL_ID);
    } 

    /**
     * Retrieve the UWCCalendar object associated with the single calendar
     *
     * @return UWCCalendar a single calendar object     
     */
    public UWCCalendar getCalendar() {
        // Null until loadCalendar or setCalendar supplies a calendar, and again after setCalID or
        // setCalIDs.
        return _cal;
    }

    /**
     * Sets the calendar object for the model and clears the calendar ID.
     * @param cal calendar object
     */
    public void setCalendar(UWCCalendar cal) {
        setValues(UWC_CAL_ID, null);
        _cal = cal;
    }
    
    /**
     * Returns the CalendarACL object for the loaded calendar.
     *
     * @return CalendarACL object, or null if no calendar is loaded
     */
    public CalendarACL getCalendarACL() {

	// Null when no calendar is held, so callers must check before editing permissions.
	if (_cal == null) return null;
	return _cal.getACL();
    }

    /**
     * Set the permission of the given user for the specified calendar.
     *
     * @param ACL CalendarACL
     * @param permission int
     * @param id String
     **/
    public void setPermissions(CalendarACL ACL, int permission, 
        String id) {
        if ( ACL == null || id == null ){
            throw new IllegalArgumentException("Either of CalendarACL "+
                "or uid argument is null");
	}

        // The permission is a bitmap of five bits.
        // 00001 = grant "f" on "a"
        // 00010 = grant "r" on "a"
        // 00100 = grant "s" on "a"
        // 01000 = grant "d" on "c"
        // 10000 = grant "w" on "c"
        //
        // Any permission above 0 also grants "r" on "p".

        String ACIforC = null;
        String ACIforA = null;
        String DACIforC = null;

        if (_calModelLogger.isLoggable(Level.INFO)) {
            _calModelLogger.info("id --> " + id + "; permission --> " + String.valueOf(permission));
	}

	switch (permission) {
          case 0:
              ACIforA = "";
              ACIforC = "";
              DACIforC = "rwdfsi";
              break;
          case 1:
              ACIforA = "f";
              DACIforC = "swdr";
              break;
          case 2:
              ACIforA = "r";
              DACIforC = "fswd";
              break;
          case 3:
              ACIforA = "rf";
              DACIforC = "swd";
              break;
          case 4:
              ACIforA = "s";
              DACIforC = "frwd";
              break;
          case 5:
              ACIforA = "sf";
              DACIforC = "rwd";
              break;
          case 6:
              ACIforA = "sr";
              DACIforC = "fwd";
              break;
          case 7:
              ACIforA = "srf";
              DACIforC = "wd";
              break;
          case 8:
              ACIforC = "d";
              DACIforC = "wrfs";
              break;
          case 9:
              ACIforA = "f";
              ACIforC = "d";
              DACIforC = "swr";
              break;
          case 10:
              ACIforA = "r";
              ACIforC = "d";
              DACIforC = "wfs";
              break;
          case 11:
              ACIforA = "rf";
              ACIforC = "d";
              DACIforC = "sw";
              break;
          case 12:
              ACIforA = "s";
              ACIforC = "d";
              DACIforC = "fwr";
              break;
          case 13:
              ACIforA = "sf";
              ACIforC = "d";
              DACIforC = "wr";
              break;
          case 14:
              ACIforA = "sr";
              ACIforC = "d";
              DACIforC = "fw";
              break;
          case 15:
              ACIforA = "srf";
              ACIforC = "d";
              DACIforC = "w";
              break;
          case 16:
              ACIforC = "w";
              DACIforC = "drfs";
              break;
          case 17:
              ACIforA = "f";
              ACIforC = "w";
              DACIforC = "drs";
              break;
          case 18:
              ACIforA = "r";
              ACIforC = "w";
              DACIforC = "dfs";
              break;
         case 19:
              ACIforA = "rf";
              ACIforC = "w";
              DACIforC = "ds";
              break;
          case 20:
              ACIforA = "s";
              ACIforC = "w";
              DACIforC = "dfr";
              break;
          case 21:
              ACIforA = "fs";
              ACIforC = "w";
              DACIforC = "dr";
              break;
          case 22:
              ACIforA = "sr";
              ACIforC = "w";
              DACIforC = "df";
              break;
          case 23:
              ACIforA = "sfr";
              ACIforC = "w";
              DACIforC = "d";
              break;
          case 24:
              ACIforC = "wd";
              DACIforC = "rfs";
              break;
          case 25:
              ACIforA = "f";
              ACIforC = "wd";
              DACIforC = "rs";
              break;
          case 26:
              ACIforA = "r";
              ACIforC = "wd";
              DACIforC = "fs";
              break;
          case 27:
              ACIforA = "rf";
              ACIforC = "wd";
              DACIforC = "s";
              break;
          case 28:
              ACIforA = "s";
              ACIforC = "wd";
              DACIforC = "fr";
              break;
          case 29:
              ACIforA = "sf";
              ACIforC = "wd";
              DACIforC = "r";
              break;
          case 30:
              ACIforA = "sr";
              ACIforC = "wd";
              DACIforC = "f";
              break;
          case 31:
              ACIforA = "sfr";
              ACIforC = "wd";
              break;
        }

	// Writes go in a fixed order: the "p" grant, then the "c" grant, the "a" grant, and last the
	// "c" deny. Each one is skipped when its string was left null.
	if ( permission > 0 ) {
	    if (_calModelLogger.isLoggable(Level.INFO)) {
                _calModelLogger.info("Setting p with r");
	    }
	    ACL.setPermission(id, "p", "r", "g");
        }

	if ( ACIforC != null ) {
	    if (_calModelLogger.isLoggable(Level.INFO)) {
                _calModelLogger.info("Setting c with " + ACIforC);
	    }
	    ACL.setPermission(id, "c", ACIforC, "g");
	}

	if ( ACIforA != null ) {
	    if (_calModelLogger.isLoggable(Level.INFO)) {
                _calModelLogger.info("Setting a with " + ACIforA);
	    }
	    ACL.setPermission(id, "a", ACIforA, "g");
	}
	
	if ( DACIforC != null ) {
	    if (_calModelLogger.isLoggable(Level.INFO)) {
                _calModelLogger.info("Setting deny for c with " + DACIforC);
	    }
	    ACL.setPermission(id, "c", DACIforC, "d");
	}
    }

    /**
     * Get the calendar common name from the calendar id.
     * @param calID the calendar id.
     * @return String Calendar Name; null if the id has no separator after its first two characters.
     */
    private String getCalName(String calID){
        String calName = null;
        int index = calID.indexOf(UWC_CAL_ID_SEPARATOR);
        if(index > 1) {
            calName = calID.substring(index+1);
        }
        return calName;
    }

    /**
     * If anonymous user...
     * @param isAnon is this anonymous user.
     */
    public void setAnonymous(boolean isAnon) {
        _isAnonymous = isAnon;
    }
}
