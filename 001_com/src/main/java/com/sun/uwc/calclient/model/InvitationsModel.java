package com.sun.uwc.calclient.model;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestParticipant;
import com.meltatra.jato.model.DefaultModel;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.ModelExecutionContext;
import com.meltatra.jato.model.RetrievingModel;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.sun.comclient.calendar.CalendarComponentException;
import com.sun.comclient.calendar.CalendarException;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.OperationNotSupportedException;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.socs.SOCSCalendar;
import com.sun.comclient.calendar.socs.SOCSOrganizer;
import com.sun.comclient.calendar.socs.SOCSUtils;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.model.UWCModelControlException;
import com.sun.uwc.common.model.UserPreferencesModel;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
* This class is the Model class for Invitation View of the 
* Invitations Model components.
**/

public class InvitationsModel extends DefaultModel implements RetrievingModel, RequestParticipant
{
    /******************************************************************
     *                 DECLARATION OF VARIABLES                       *
     ******************************************************************/
    /**
     * Static String that defines the name of field InvitationDate.
     */
    public static final String FIELD_INVITATION_DATE = "startDate" ;
    public static final String FIELD_INVITATION_TIME = "time" ;
    public static final String FIELD_TITLE = "Title";
    /**
     * Static String that defines the name of field for title with escaped characters.
     */
    public static final String FIELD_ESC_TITLE = "EscTitle";
    
    /**
     * Static String that defines the name of field calid.
     */
    public static final String FIELD_CALID = "calid" ;
    /**
     * Static String that defines the name of field EVENT_UID
     */
     public static final String FIELD_EVENT_UID = "eventUid" ;
    /**
     *  Static String that defines the name of field RID of the event.
    */
    public static final String FIELD_EVENT_RID = "eventRid";
    /**
     * Static String that defines the name of field Location.
     */
    public static final String FIELD_LOCATION = "Location" ;
    /**
     * Static String that defines the name of field IsRecurring.
     */
    public static final String FIELD_IS_RECURRING = "IsRecurring" ;
    /**
     * Static String that defines the name of field IsReminding.
     */
    public static final String FIELD_IS_REMINDING = "IsReminding" ;
    /**
     * Static String that defines the name of field IsPublic.
     */
    public static final String FIELD_IS_PUBLIC = "IsPublic" ;
    /**
     * Static String that defines the name of field Organizer.
     */
    public static final String FIELD_ORGANIZER = "Organizer" ;
    
    /**
     * Static String that defines the name of field for Calendar Name.
     */
    public static final String FIELD_CALNAME = "calname";
    
    /**
     * static String that defines the field for event URL.
     */
    public static final String FIELD_EVENTURL = "eventurl";
    
    /**
     * static String that defines the field for modifiable.
     */
    public static final String FIELD_MODIFIABLE = "modifiable";
    /**
     * Static String that defines the name of field for the organizer's email.
     */
    public static final String FIELD_ORG_EMAIL = "orgEmail" ;
    /**
     * static String that defines the field for use webmail.
    */
    public static final String FIELD_USE_WEBMAIL = "useWebmail";
    /**
     * static String that defines the field for mailcompose URL.
     */
    public static final String FIELD_MAIL_COMPOSE_URL = "composeUrl";
 
    /**
    * A Reference to the RequestContext.
    */
    private RequestContext _reqCtx = null ;
    
    /**
    * A Reference to the Logger.
    */
    private static Logger _invitationsModelLogger = null;
    
    /**
    * Class name 
    */
    private static final String CLASS_NAME = "InvitationsModel";
    
    /**
     * The CalendarBaseModel object
     */
    private CalendarBaseModel calendarBaseModelObject = null;
    
    /**
     * The UserPreferencesModel object
     */
    private UserPreferencesModel _userPrefsModel = null;
    
    /**
    * Variable to store the calids for viewing this instance's owner's Calendar
    */
    private ArrayList calids = null;
    
    /**
     * Variable to store the mailids for viewing this user's email
     */
    private ArrayList mailids = null;
    
    /**
     * Variable to store the Invitations
     */
    private ArrayList invitations = null;
    
    /**
     * Stores the name of the currently requested context.
     */
    private String _originalCtxName = null;
    
    /**
     * Stores the Date Format.
     */
    private String dateFormat = null;
    
    /**
     * Stores the Date Format Delimiter
     */
    private String dateDelimiter = null;
    
    /**
     * Stores the mailHandler used by the user to open mail addresses in email view.
     */
    private String mailHandler = null;
    
    /**
     * Stores the 12 hr / 24 hr format
    */
    private String timeFormat = null;
    
    /**
     * String to store the user id of the logged in user
     */
    private String _userId = null;
    
     /**
     * Time Format of the user's preference
     */
    private String usersTimeFormatPref = null;  
    
    /**
     * String array to store calids of owner's calendars
     */
    private String[] ownedCalIds = null;
    
    /**
     * Stores the calendars obtained from calbasemodel
     */
     private HashMap calendars = null;
     
    /**
    * Field for holding the state of whether an anonymous user is doing this or not.  True
    * for anonymous user, false for logged in user.
    */
    private boolean anonymous = false;

     /**
      * Field to store whether mail service is enabled.
     */
     private boolean isMailServiceEnabled = false;
     
     /**
     * Field to store the invitation count obtained from CBM .
     */
     private int _inviteCount;
     
     /**
      * Field to store the current Context Invite Count
     * */
     private int _currCtxInviteCount;
     
    /************************************************************************
    *                  CONSTANTS                                        *
    ************************************************************************/
    /**
     * Signifies a double quote.
     */
    public static final String DOUBLE_QUOT = "&#92;&#34;" ;
    /**
     * Signifies a single quotation.
     */
    public static final String SINGLE_QUOT = "&#92;&#39;" ;
    /**
     * Signifies a backwards slash.
     */
    public static final String SLASH_ENCODING = "&#92;&#92;" ;
    /**
     * Signifies a hyphen.
     */
    public static final String HYPHEN_ENCODING = "&#92;&#45;" ;
    
     /** 
     * Url for editing an event, parts of the parameters are to be filled in
     */
     private static String EDIT_EVENT_URL = "../calclient/ViewEvent?update=true&";
     
     
     /** 
     * Url for viewing an event, parts of the parameters are to be filled in
     */
     private static String VIEW_EVENT_URL = "../calclient/ViewEvent?";
     
     /**
     * Event id parameter passed to ViewEvent
     */
     private static String EVENT_ID_PARAM = "eventid=";
     
     /**
     * Calendar Id parameter passed to viewEvent
     */
     private static String CALID_PARAM = "calid=";
     
     /**
      * Event Recurrence ID parameter passed to ViewEvent
     */
     private static String EVENT_RID_PARAM = "rid=";
    
   /******************************************************************
    *                      CONSTRUCTORS                               *
    *******************************************************************/
     
    static 
    {
        _invitationsModelLogger = UWCLogger.getLogger("uwc.calclient.model");
    }
    
    /**
     * Default constructor.
     */
    public InvitationsModel()
    {
        String CLASS_METHOD = "InvitationsModel()";
        _invitationsModelLogger.entering(CLASS_NAME, CLASS_METHOD);
        
        // Default values are turned off, so a field not set for a row stays unset rather than
        // taking a default.
        this.setUseDefaultValues(false);
        
        // Both models are fetched here and cached; the getters look them up only while the field
        // is still null.
        this.getCalendarBaseModel();
        this.getUserPrefsModel();
        _invitationsModelLogger.exiting(CLASS_NAME,CLASS_METHOD);
        
    }
    
 
    /**
     * Constructor that creates the model with the given name
     * @param modelName - The name of this model
     */
    public InvitationsModel(String modelName)
    {
        super(modelName);
        String CLASS_METHOD = "InvitationsModel( " +modelName+ ")";
        _invitationsModelLogger.entering(CLASS_NAME, CLASS_METHOD);
        this.setUseDefaultValues(false);
        
        this.getCalendarBaseModel();
        this.getUserPrefsModel();
        _invitationsModelLogger.exiting(CLASS_NAME,CLASS_METHOD);
        
    }
    
    /**
     * Method to set the start time on the event to be viewed timezone.
     * @param start - The new start date object.
    */
    public void setStartTime(DateTime start) 
    {
        String CLASS_METHOD = "setStartTime()";
        _invitationsModelLogger.entering(CLASS_NAME, CLASS_METHOD);
       
        // set it in the CBM
        this.calendarBaseModelObject.setStartTime(start);
       _invitationsModelLogger.exiting(CLASS_NAME, CLASS_METHOD);   
    }
    
    /**
     * Method to set the end time on the event to be viewed timezone.
     * @param endTime - The new end date object.
     */
    public void setEndTime(DateTime endTime) 
    {
        String CLASS_METHOD = "setEndTime()";
        _invitationsModelLogger.entering(CLASS_NAME, CLASS_METHOD);
        //set it in the CBM
        this.calendarBaseModelObject.setEndTime(endTime);
       _invitationsModelLogger.exiting(CLASS_NAME, CLASS_METHOD);
      
    }
    
    /**
    * Method to set the time format.
    * @param timeFormat - The time format preference of the user.
    */
    public void setTimeFormat(String timeFormat) 
    {
        String CLASS_METHOD = "setTimeFormat()";
        _invitationsModelLogger.entering(CLASS_NAME, CLASS_METHOD);
        // retrieve() falls back to "12" when this was never set.
        this.usersTimeFormatPref = timeFormat;
        _invitationsModelLogger.entering(CLASS_NAME, CLASS_METHOD);
    }
    
    /**
    * Method to set the date format.
    * @param dateFormat - The date format preference of the user.
    */
    public void setDateFormat(String dateFormat)
    {
    	String CLASS_METHOD = "setDateFormat()";
        _invitationsModelLogger.entering(CLASS_NAME, CLASS_METHOD);
        // retrieve() falls back to UWCConstants.dateFormatValues[0] when this was never set.
        this.dateFormat = dateFormat;
        _invitationsModelLogger.entering(CLASS_NAME, CLASS_METHOD);
    }
    
    /**
    * Method to set the date format Delimiter.
    * @param dateDelimiter - The date delimiter of the user.
    */
    public void setDateDelimiter(String dateDelimiter)
    {
    	String CLASS_METHOD = "setDateDelimiter()";
        _invitationsModelLogger.entering(CLASS_NAME, CLASS_METHOD);
        // retrieve() falls back to "/" when this was never set.
        this.dateDelimiter = dateDelimiter;
        _invitationsModelLogger.entering(CLASS_NAME, CLASS_METHOD);
    }
    
    /**
     * Method to set the mail handler that is in use by the user
     * @param mailHandler - The mailHandler
     * */
    public void setMailHandler(String mailHandler)
    {
    	String CLASS_METHOD="setMailHandler()";
    	_invitationsModelLogger.entering(CLASS_NAME,CLASS_METHOD);
    	// Only "uc" leads to a webmail compose URL in retrieve().
    	this.mailHandler=mailHandler;
    	_invitationsModelLogger.entering(CLASS_NAME,CLASS_METHOD);
    	
    }
    
     /**
    * Set the anonymous attribute.  If set to true, it is interpreted that the
    * client wants to do anonymous fetches.
    * @param anon true if anonymous was selected, false otherwise
    */
    public void setAnonymous(boolean anon) 
    {
        String CLASS_METHOD = "setAnonymous()";
        _invitationsModelLogger.entering(CLASS_NAME, CLASS_METHOD);
       
        // set it in the CBM
        this.calendarBaseModelObject.setAnonymous(anon);
       
        this.anonymous = anon;
        _invitationsModelLogger.exiting(CLASS_NAME, CLASS_METHOD);
        
    }
   
    /**
    * Completely clear the calids list for the model
    */
    public void clearAllCalids()
    {
        String CLASS_METHOD = "clearAllCalids()";
        _invitationsModelLogger.entering(CLASS_NAME, CLASS_METHOD);
        //remove all calid's from CBM
        
        calendarBaseModelObject.removeAllCalids();
        if (calids != null)
            calids.clear();
        
        _invitationsModelLogger.exiting(CLASS_NAME, CLASS_METHOD);
    
    }
    
    /**
    * Set the calids list for the model
    * @param al The list of calids that the logged in user wants to show 
    * his/her calendar for
    */  
    public void addCalidList(ArrayList al) 
    {
        String CLASS_METHOD = "addCalidList()";
        _invitationsModelLogger.entering(CLASS_NAME, CLASS_METHOD);
       
        // A null or empty list is ignored. Duplicates are kept, so adding the same ids twice keeps
        // both copies in the local list.
        if (al != null && al.size() > 0)
        {
            //add the calids to the CBM Object
            calendarBaseModelObject.addCalid(al);
            //add the calids to the local list
            if (calids == null)
                calids = new ArrayList();
            calids.addAll(al);
        }
        _invitationsModelLogger.exiting(CLASS_NAME, CLASS_METHOD);
    }
    
    /**
     * Get the total number of invitations received, irrespective of how many
     * were obtained for the current context.
     * @return invite count
    */
    public int getCount() 
    {
        String CLASS_METHOD = "getCount()";
        _invitationsModelLogger.entering(CLASS_NAME, CLASS_METHOD);
        
        _invitationsModelLogger.exiting(CLASS_NAME, CLASS_METHOD);
        
        // Reset to 0 at every fetch and set from the CBM after a successful retrieve.
        return _inviteCount;
        
    }
    
    /**
     * Returns the invite count from the current context.
     * Do not be confused with getCount(), in which case the invite count across contexts
     * is returned.
     * @return invite count
     * */
    public int getCurrentCtxCount()
    {
    	String CLASS_METHOD = "getCurrentCtxCount()";
        _invitationsModelLogger.entering(CLASS_NAME, CLASS_METHOD);
        
        _invitationsModelLogger.exiting(CLASS_NAME, CLASS_METHOD);
        
        // This is the size of the list from the last successful fetch, or 0 when it was null or
        // empty.
        return _currCtxInviteCount;
    	
    }
    
    /**
     * Performs operations needed to fetch invitations for a particular context.  What execute does
     * depends on the modelContext passed in.  Without a context, or with FETCH_INVITATIONS_CONTEXT,
     * it fetches all invitations for the user.
     *
     * @param modelCtx - The Model Execution Context passed by the control.
     */
    public Object execute(ModelExecutionContext modelCtx)
                  throws ModelControlException 
    {
        
        /* Local Variable Declaration */
        String CLASS_METHOD = "execute()";
        String contextName = null;
        
        _invitationsModelLogger.entering(CLASS_NAME, CLASS_METHOD);
       
        // A null context means fetch invitations. Any other operation name leaves the earlier
        // invitations list in place, so the next retrieve shows it again.
        if( modelCtx != null)
            contextName = modelCtx.getOperationName();
        else
            contextName = CalendarExecutionModelContext.FETCH_INVITATIONS_CONTEXT;           
              
        /*If the context is FETCH_INVITATIONS_CONTEXT, then fetch invites for the owner's
          calendars*/
        if( contextName != null && contextName.equals(
                    CalendarExecutionModelContext.FETCH_INVITATIONS_CONTEXT))
        {
            invitations = fetchInvitations();
        }
        _invitationsModelLogger.exiting(CLASS_NAME, CLASS_METHOD);
        return null;
    }
   
   /**
     * Retrieve is called by the Model Control as a signal that the model is
     * ready for use.
     *
     * This puts each of the fetched invitations into the proper fields in the
     * model.  Then index is set back to before the first record.
     * @param modelCtx  The current context
     */
     
    public Object retrieve(ModelExecutionContext modelCtx)
                    throws ModelControlException
    {
        /* Local Variable Declaration */
       
        String CLASS_METHOD = "retrieve()";

       _invitationsModelLogger.entering(CLASS_NAME, CLASS_METHOD);
        
       // obtain user-id
       if(_userId == null)
       {
        _userId = UWCUserHelper.getUID(_reqCtx);
        if(_invitationsModelLogger.isLoggable(Level.INFO))
            _invitationsModelLogger.info("retrieve() for User: "+ _userId);
       }
       
       /*Fall back to default time and date formats when none were set*/
       if(usersTimeFormatPref == null)
       {
        // The time preference is only compared with UWCConstants.timeFormatValues[0]; any other
        // value picks the 24-hour pattern. It must not be null when the loop runs, hence this
        // default.
        this.usersTimeFormatPref = "12"; 
       }
    
       if(this.dateFormat == null)
       {
        // The default is the first entry of UWCConstants.dateFormatValues.
        this.dateFormat = UWCConstants.dateFormatValues[0]; 
       }

       if(this.dateDelimiter == null)
       {
        this.dateDelimiter = "/"; 
       }
       
       
       // This is checked again on each retrieve, so a change in mail service takes effect on the
       // next call.
       this.isMailServiceEnabled = UWCUserHelper.isMailEnabled(_reqCtx);
      
       /*Clear the model*/
       this.clear();        
       
       if (_invitationsModelLogger.isLoggable(Level.INFO))
       { 
        _invitationsModelLogger.info("dumpRecordValues before processing!");
        this.dumpRecordValues();
       }
      
       if(invitations != null && invitations.size() > 0)
       {
        
        /*Now go through the events list obtained from CBM, and put them into the
          model object*/
        for(int loop = 0; loop < invitations.size(); loop++)
        {
            // Every invitation gets its own row, even one whose fields could not be read. setValue
            // writes into the current row, so appendRow must come before any setValue for this
            // event.
            this.appendRow();
            VEvent event = (VEvent)invitations.get(loop);
            
            DateTime startDate = null;
            DateTime endDate = null;
            String title = null;
            String evUid = null;
            String evRid = null;
            String startTimeString = null;
            String endTimeString = null;
            String OrgName = null;
            String OrgEmail = null;
            
            UWCCalendar uwcCal = null;
            SOCSCalendar calObj = null; 
            String calid = null;
            String calName = null;
            String eventUrl = null;
            
            boolean isUserOrganizer = false;
            int authentication = 0;
            
            String rid = null;
            
            SOCSOrganizer organizer = null;
            boolean isRecurring = false;
            boolean hasAlarm = false;
            boolean isPublic = false;
            
            /*Set the Event Attributes into the model*/
            try
            {
                title = event.getSummary();
                evUid = event.getID();
                // evRid holds the event location. It only feeds FIELD_LOCATION; the recurrence id
                // for the URL is kept in rid.
                evRid = event.getLocation();
                organizer = (SOCSOrganizer)event.getOrganizer();
                startDate = event.getStartTime();
                endDate = event.getEndTime();
                isRecurring = event.isRecurring();
                
                /*Look for the Recurring events in the appropriate object*/
                if(event.getRecurrenceRules() != null)
                    isRecurring = true;
                
                hasAlarm = event.hasAlarm();
                isPublic = event.isPublic();
                // A recurring instance carries its recurrence ID as an ISO string. An event that
                // has rules but does not report itself as recurring gets "0". Any other event
                // keeps rid null, so no rid parameter is added and FIELD_EVENT_RID stays unset.
                if(event.isRecurring())
                {
                    rid = event.getRecurrenceID().toISOString();
                }
                 else if(event.getRecurrenceRules() != null)
                 {
                    rid = "0";                    
                 }
            }
            catch(OperationNotSupportedException ex)
            {
                title = null;
                evUid = null;
                evRid = null;
                organizer = null;
                startDate = null;
                endDate = null;
                isRecurring = false;
                hasAlarm = false;
                isPublic = false;
                rid = null;
            }
            catch(CalendarComponentException cce)
            {
                if (_invitationsModelLogger.isLoggable(Level.WARNING))
                    _invitationsModelLogger.warning("Operations on Event failed: "+cce.getMessage());
                title = null;
                evUid = null;
                evRid = null;
                organizer = null;
                startDate = null;
                endDate = null;
                isRecurring = false;
                hasAlarm = false;
                isPublic = false;
                rid = null;
            }
            
            /*Format the Date*/
            if(startDate != null)
            {                                  
                // The date field is set only when the event has a start time.
                String eventDate = UWCUtils.getDisplayableDate(_reqCtx, startDate, this.dateFormat, this.dateDelimiter);
                    
                /*Format the time - now get this according to the view pattern defined*/
                if (this.usersTimeFormatPref.equals(UWCConstants.timeFormatValues[0]))
                    startTimeString = UWCUtils.getLocaleTimePerPattern(_reqCtx, startDate, "uwc-calclient-view-invitations-timeDisplayPatten12hr", 3);
                else
                    startTimeString = UWCUtils.getLocaleTimePerPattern(_reqCtx, startDate, "uwc-calclient-view-invitations-timeDisplayPatten24hr",3);
            
                if ( _invitationsModelLogger.isLoggable( Level.INFO ) )
                {
                    _invitationsModelLogger.info( "Formatted date to display: "
                    + eventDate );
                }  
                
                setValue(FIELD_INVITATION_DATE, eventDate);
                
            }
            
            /*Get the event title*/
            if (title != null)
            {
                /*For generating ICS file in Invitations View, title shd not contain quotations,
                 * else a js error will occur*/
                setValue(FIELD_TITLE, title);
                // The escaped title is used where the text goes into script, for the ICS file; the
                // plain title is kept for display.
                setValue(FIELD_ESC_TITLE, escapeData(title));
            }
            else
            {
                setValue(FIELD_TITLE, UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-events-UntitledEventLabel","UnTitled Event"));
                setValue(FIELD_ESC_TITLE, UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-events-UntitledEventLabel","UnTitled Event"));
            }
            /*If ID not null, set it in the model*/
            if(evUid != null)
            {
                if(_invitationsModelLogger.isLoggable(Level.INFO))
                    _invitationsModelLogger.info("ID is: "+ evUid);
                setValue(FIELD_EVENT_UID, evUid);
            }
            /*If end date not null, format the end time*/
            if(endDate != null)
            {
                
                if (this.usersTimeFormatPref.equals(UWCConstants.timeFormatValues[0]))
                    endTimeString = UWCUtils.getLocaleTimePerPattern(_reqCtx, endDate, "uwc-calclient-view-invitations-timeDisplayPatten12hr", 3);
                else
                    endTimeString = UWCUtils.getLocaleTimePerPattern(_reqCtx, endDate, "uwc-calclient-view-invitations-timeDisplayPatten24hr",3);
            }
            
            // The time range is set only when both ends were formatted, as "start - end".
            if (startTimeString != null && endTimeString != null)
            {
                if ( _invitationsModelLogger.isLoggable( Level.INFO ) )
                {
                    _invitationsModelLogger.info( "Formatted invitation time to display: "
                    + startTimeString + " - " + endTimeString );
                }  
                
                setValue(FIELD_INVITATION_TIME, startTimeString + " - " + endTimeString);
            }
            /*Set the various flags present for the flag in the model*/
            
            setValue(FIELD_IS_REMINDING, (hasAlarm) ? "true" : "false");
            setValue(FIELD_IS_RECURRING, (isRecurring) ? "true" : "false");
            setValue(FIELD_IS_PUBLIC, (isPublic) ? "true" : "false");
            
            /*Set the Event Attributes into the model*/
            if (evRid != null)
                setValue(FIELD_LOCATION, evRid);
            else
                setValue(FIELD_LOCATION, "None");
            
            if(organizer != null)
            {
                OrgName = organizer.getCommonName();
                OrgEmail = organizer.getEmail();
                
                /*If the organizer's common name is not obtained then use the organizer's value*/
                if(OrgName == null)
                    OrgName = organizer.getValue();
            }
            if(OrgName != null)
                setValue(FIELD_ORGANIZER, OrgName);
             
            if(OrgEmail != null)
                setValue(FIELD_ORG_EMAIL, OrgEmail);
             
            if (this.isMailServiceEnabled)
            {
                if (_invitationsModelLogger.isLoggable(Level.INFO))
        	        _invitationsModelLogger.info("Mail Service is Enabled for User!");
        	        
        	    /*If mail handler is "uc", then construct the Email URL*/
        	    if(mailHandler!=null && mailHandler.equalsIgnoreCase("uc"))
        	    {
        	       if (_invitationsModelLogger.isLoggable(Level.INFO))
        	        _invitationsModelLogger.info("Mail Handler: "+ mailHandler);
        	       String mailComposeURL = UWCApplicationHelper.getMailComposeURL();
        	       if (mailComposeURL != null && mailComposeURL.length()>0)
             	   { 
             		setValue(FIELD_USE_WEBMAIL, "true");
             		// append the param to be passed to the mail compose page
             		setValue(FIELD_MAIL_COMPOSE_URL, mailComposeURL + "&argv=popupLevel=0");
             	   }
             	        	    
        	    }
        	    else
        	    {
        	     if (_invitationsModelLogger.isLoggable(Level.INFO))
        	        _invitationsModelLogger.info("Mail Handler: "+ mailHandler);
        	        
            	    setValue(FIELD_USE_WEBMAIL,"false");
        	    }
        	    
            }
            else
            {
        	    if (_invitationsModelLogger.isLoggable(Level.INFO))
        	            _invitationsModelLogger.info("Mail Service is Not Enabled for User!");
        	               	    
        	    setValue(FIELD_USE_WEBMAIL, "false");
            }
            // The calendars map is fetched once per model and reused for every row and every later
            // retrieve.
            if (calendars == null)
                this.calendars = calendarBaseModelObject.getCalendars();
             
            // calid starts as "" so FIELD_CALID and the URL always get a value. An event whose
            // calendar is not in the map gives "calid=" in the URL.
            calid = "";
           
            try
            {
                /*Get the calendar object to obtain the relative ID*/
                String eventCalId = event.getCalID();
                // The map is keyed by the event's calendar ID. Only the relative calendar ID of
                // the matching calendar is exposed in the field and the URL.
                uwcCal = (UWCCalendar)calendars.get(eventCalId);
                if(uwcCal != null)
                {
                    calObj = (SOCSCalendar) uwcCal.getCalendar();
                }
                if(calObj != null)
                    calid = calObj.getRelativeCalId();
                
            }
            catch(OperationNotSupportedException one)
            {
                calid = "";
            }
            catch(CalendarComponentException ce)
            {
                calid = "";
            }
            catch(Exception exp)
            {
                if(_invitationsModelLogger.isLoggable(Level.WARNING))
                    _invitationsModelLogger.warning("Exception: "+exp.getMessage());
                calid = "";
            }
             
             if ( _invitationsModelLogger.isLoggable(Level.INFO))
                _invitationsModelLogger.info("CalID of invitation: "+calid);
            
             setValue(FIELD_CALID,calid);
            
            /*Get the calendar name for the obtained calendar id. If user is having write permission
              on that calendar or it belongs to the user, then don't display calendar name. Else obtain
              the calendar name and display it*/
            
            boolean isAuthenticated = false;
            try
            {
                // A failed permission check counts the same as having no permission. uwcCal may
                // still be null here when the event's calendar was not found.
                isAuthenticated = UWCUserHelper.hasCalendarPermission
                                        (uwcCal,_userId,"c","w");
            }
            catch(UWCException ce)
            {
                if (_invitationsModelLogger.isLoggable(Level.WARNING))
                    _invitationsModelLogger.warning("Failed to verify the permissions of the calendar: "+calid);
                isAuthenticated = false;
            }
            /*Currently check for only write permissions*/
            if (!isAuthenticated)
            {
                if(_invitationsModelLogger.isLoggable(Level.INFO))
                    _invitationsModelLogger.info("Event Calendar "+calid+ " does not belong to user nor does it have write permission");
                                     
                if( uwcCal != null)
                {
                    try 
                    {
                        calName = uwcCal.getCalendar().getDisplayName();
                    } 
                    catch (CalendarException ex) 
                    {
                        calName = null;
                    }
                    catch(OperationNotSupportedException one)
                    {
                        calName = null;
                    }
                    
                    
                }
                else
                {
                    if(_invitationsModelLogger.isLoggable(Level.INFO))
                        _invitationsModelLogger.info("Calendar object not obtained for: "+calid);
                }//end outer else
                
                /*Set the calendar name so that the user will be clear on which calendar the item
                is present on*/
                 if (calName != null)    
                    setValue(FIELD_CALNAME, UWCUtils.getCalendarNameToDisplay(calid, calName));
                
                authentication = 0;
                setValue(FIELD_MODIFIABLE, "false");
            }
            else
            {
                if(_invitationsModelLogger.isLoggable(Level.INFO))
                    _invitationsModelLogger.info("Event calendar "+calid+ " either belongs to user or has write permission");
                authentication = 1;
                setValue(FIELD_MODIFIABLE, "true");
                
            }
            
           
            if ( organizer != null ) 
            {
              //check if the user is the organizer
              if ( SOCSUtils.isUserOrganizer(calid,organizer) )
              {
                isUserOrganizer = true;
              }
            }
            
            // The organizer gets the edit URL, which has update=true; everyone else gets the view
            // URL. A finished URL looks like
            // ../calclient/ViewEvent?eventid=U&calid=C&rid=0&fromInvitation=true.
            if(isUserOrganizer)
            {
             eventUrl = EDIT_EVENT_URL + EVENT_ID_PARAM + evUid +"&"+CALID_PARAM+calid;
             
            }
            else
            {
             eventUrl = VIEW_EVENT_URL + EVENT_ID_PARAM + evUid +"&"+CALID_PARAM+calid;
             
            }
            /*If recurrence ID is not null then also set it in the model*/
            if(rid != null)
            {
                if(_invitationsModelLogger.isLoggable(Level.INFO))
                    _invitationsModelLogger.info("RID is: "+ rid);
                setValue(FIELD_EVENT_RID, rid);
                eventUrl = eventUrl + "&" + EVENT_RID_PARAM + rid;
            }
            if(_invitationsModelLogger.isLoggable(Level.INFO))
                _invitationsModelLogger.info("Final constructed eventURL is: " + eventUrl);
            // fromInvitation=true always comes last, after the optional rid parameter.
            setValue(FIELD_EVENTURL,eventUrl+"&"+"fromInvitation=true");
            
        }//end for loop
        
        if (_invitationsModelLogger.isLoggable(Level.INFO))
        { 
            _invitationsModelLogger.info("dumpRecordValues after processing!");
            this.dumpRecordValues();
        }
          
      }//end if
      else
      {
        if ( _invitationsModelLogger.isLoggable(Level.INFO))
            _invitationsModelLogger.info("No Invitations obtained!");
        
      }//end if-else
      
      
      /* Set the index back to before the first record for the Model */
       this.beforeFirst();
       _invitationsModelLogger.exiting(CLASS_NAME, CLASS_METHOD);
      
        return null;
    }

    /**
    * This method will fetch the invitations from the CalendarBaseModel.
    */ 
    private ArrayList fetchInvitations() 
    {
        /* Local Variable Declaration */
        String CLASS_METHOD = "fetchInvitations()";
        Object execStatus = null;
        
        _invitationsModelLogger.entering(CLASS_NAME, CLASS_METHOD);
        
        // Reset first, so a failed execute or retrieve leaves the count at 0.
        this._inviteCount = 0; //reset the invite count
        
        //execute FETCH_INVITATIONS_CONTEXT on CBM
        if (_invitationsModelLogger.isLoggable(Level.INFO)) 
           _invitationsModelLogger.info("Executing FETCH_INVITATIONS_CONTEXT in CBM");
        CalendarExecutionModelContext cctx = null;
        cctx = new CalendarExecutionModelContext(CalendarExecutionModelContext.FETCH_INVITATIONS_CONTEXT);
        // Invitations are the events with the "needs-action" filter. The filter is set on the CBM
        // before execute and is not reset here.
        calendarBaseModelObject.setEventsFilter("needs-action");
        try
        {
            execStatus = calendarBaseModelObject.execute(cctx);
        }
         catch (ModelControlException me) {
                if (_invitationsModelLogger.isLoggable(Level.WARNING))
                {
                    _invitationsModelLogger.warning("Failed to execute context in CBM: "+
                        ((UWCModelControlException)me).getMessage());
                }
                
                // On failure null is returned, so retrieve shows no rows. _inviteCount stays 0 and
                // _currCtxInviteCount keeps its earlier value.
                return null;
          }
          
            //retrieve the model
            if (_invitationsModelLogger.isLoggable(Level.INFO)) 
                _invitationsModelLogger.info("Retrieving FETCH_INVITATIONS_CONTEXT in CBM");
            try
            {
                calendarBaseModelObject.retrieve(cctx);
                // The total count is read only after retrieve succeeds. It may differ from the
                // size of the returned list, which is the count for this context.
                _inviteCount = calendarBaseModelObject.getNumInvitations();
            }
             catch (ModelControlException me) {
                    if (_invitationsModelLogger.isLoggable(Level.WARNING))
                    {
                        _invitationsModelLogger.warning("Failed to retrieve context in CBM: "+
                             ((UWCModelControlException)me).getMessage());
                    }
                    
                    return null;
              }
                
            //get invitations back from CBM
            if (_invitationsModelLogger.isLoggable(Level.INFO)) 
                _invitationsModelLogger.info("Obtaining invitations from CBM");
            ArrayList invites = calendarBaseModelObject.getInvitationEvents();
                    
            if ( invites != null && invites.size() > 0)
            {
                this._currCtxInviteCount = invites.size();
                
                if (_invitationsModelLogger.isLoggable(Level.INFO))
                    _invitationsModelLogger.info("Obtained " + "Invitations!");
            }
            else
            {
                this._currCtxInviteCount = 0;
            }//end if-else
              
            _invitationsModelLogger.exiting(CLASS_NAME, CLASS_METHOD);
            return invites;
   
    }
    
     /**
     * set the requestcontext in the model
     * @param rctx request context
     */
    public void setRequestContext(RequestContext rctx )
    {
        String CLASS_METHOD = "setRequestContext()";
        _invitationsModelLogger.entering(CLASS_NAME, CLASS_METHOD);
        _reqCtx = rctx;
        _invitationsModelLogger.exiting(CLASS_NAME, CLASS_METHOD);
    }
    
    private CalendarBaseModel getCalendarBaseModel()
    {
        String CLASS_METHOD = "getCalendarBaseModel()";
        _invitationsModelLogger.entering(CLASS_NAME, CLASS_METHOD);
        
        if (this.calendarBaseModelObject == null)
            this.calendarBaseModelObject = UWCUserHelper.getCalendarBaseModel(_reqCtx);
        
        _invitationsModelLogger.exiting(CLASS_NAME, CLASS_METHOD);
        return this.calendarBaseModelObject;
    }
    
    private UserPreferencesModel getUserPrefsModel()
    {
       String CLASS_METHOD = "getUserPrefsModel()";
        _invitationsModelLogger.entering(CLASS_NAME, CLASS_METHOD);
        
        if (_userPrefsModel == null)
            _userPrefsModel = UWCUserHelper.getUserPrefModel(_reqCtx);
        
        _invitationsModelLogger.exiting(CLASS_NAME, CLASS_METHOD);
        return _userPrefsModel;
    }
    
    /**
     * Each row is made current before reading, because getValue reads the current row. This is
     * only called when INFO logging is on.
     */
    private void dumpRecordValues()
    {
        /* Local Variable Declaration */
        String CLASS_METHOD = "dumpRecordValues()";
        int noOfRecords = 0;
        String []keyValue=null;
        _invitationsModelLogger.entering(CLASS_NAME, CLASS_METHOD);
        
        noOfRecords = this.getNumRows();
        _invitationsModelLogger.info("Total Number of records: "+noOfRecords);
        
        for(int recNum = 0; recNum < noOfRecords; recNum++)
        {
            this.setRowIndex(recNum);
            Map myValuesMap = this.getValueMap(recNum);
            
            if(myValuesMap != null)
            {
                if (myValuesMap.isEmpty())
                {
                    _invitationsModelLogger.info ("Map is empty for row: "+recNum);
                }
                else
                {
                    keyValue = UWCUtils.getStringArray(myValuesMap.keySet().toArray());
                    if(keyValue != null && keyValue.length > 0)
                    {
                        _invitationsModelLogger.info("Key-Value Pairs for record: "+ recNum);
                        
                        for(int len = 0; len < keyValue.length; len++)
                        {
                            // All values set in retrieve() are Strings, so this cast holds for
                            // rows built there.
                            _invitationsModelLogger.info("Key: "+ keyValue[len]+ " Value: "+(String)this.getValue(keyValue[len]));
                        }
                    }
                
                }//end if else
            }
            else
            {
                _invitationsModelLogger.info ("No Value map present for the row: "+recNum);
            }
       }
       _invitationsModelLogger.exiting(CLASS_NAME, CLASS_METHOD);
    
    }
    
    /**
     * Escape quotation marks, backslashes and hyphens as HTML character
     * references. Escaped Data would be unescaped with JS unescape().
     * @param str The String to escape
     * @return An escaped string if it contained any of the 
     * reserved characters.
     */
     public static String escapeData(String str)
    {
 	
    // str must not be null, since its length is read at once; an empty string gives an empty
    // result. Each quote, backslash or hyphen becomes two HTML character references, a backslash
    // followed by the character itself, so the text stays a backslash escape once the page decodes
    // the references. For example, Bob's A-B becomes Bob&#92;&#39;s A&#92;&#45;B. Each of these
    // characters grows from 1 to 10 characters, and all others, including < and &, are copied
    // unchanged.
    NonSyncStringBuffer nssb = new NonSyncStringBuffer();
    int mySize  = str.length();
    for(int index=0; index <mySize; index++ )
    {
        char oldChar = str.charAt(index);
        switch (oldChar)
        {
            case '"':
                //Escape the double quotation
                nssb.append(DOUBLE_QUOT);
            break;
            case '\'':
                //Escape the single quotation
                nssb.append(SINGLE_QUOT);
            break;
            
            case '\\':
                    //Escape the slash
                    nssb.append(SLASH_ENCODING);
            break;
            
            case '-':
                //escape the hypen sign
                nssb.append(HYPHEN_ENCODING );
            break;
            default:
            nssb.append(oldChar);
            break;
            
        }
        
    }//end for loop 
    return nssb.toString();

    }
    
 
}//end of class
