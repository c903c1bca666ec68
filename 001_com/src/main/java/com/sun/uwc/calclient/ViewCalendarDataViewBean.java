package com.sun.uwc.calclient;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.JspDisplayEvent;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.uwc.calclient.model.ICalendarModel;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This View Bean is used to show brief information about a given calendar.
 * Information like, calendar's display name, description, id, address,
 * primary owner and time zone are displayed here.
 */
public class ViewCalendarDataViewBean extends ViewBeanBase {

    /**
     * Page name passed to the base class; the display URL below is the JSP that renders this
     * bean's children.
     */
    public static final String PAGE_NAME = "ViewCalendarData";
    public static final String DEFAULT_DISPLAY_URL =
	"/uwc/calclient/ViewCalendarData.jsp";

    // Child StaticTextFields
    public static final String CHILD_CAL_DISPLAY_NAME = "CalDisplayName";
    public static final String CHILD_CAL_DESCRIPTION = "CalDescription";
    public static final String CHILD_CAL_ID = "CalID";
    public static final String CHILD_CAL_ADDRESS = "CalAddress";
    public static final String CHILD_CAL_PRIMARY_OWNER = "CalPrimaryOwner";
    public static final String CHILD_CAL_TIME_ZONE = "CalTimeZone";

    /** for logging */
    private static transient Logger _log = null;
    static {
	// One logger shared by every instance; it is set once when the class loads, before any
	// constructor runs.
	_log = UWCLogger.getLogger("uwc.calclient.view");
    }
    
    // Method title
    private transient String _methodTitle = null;
    
    // Instance variables used in this page
    private transient ICalendarModel _icalModel = null;
    private transient RequestContext _reqCtx = null;   
    
    /** The class name */	
    private static final transient String CLASS_NAME = 
		"ViewCalendarDataViewBean"; 

    /** Creates a new instance of ViewCalendarDataViewBean */
    public ViewCalendarDataViewBean() {
	super(PAGE_NAME);
	setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
	registerChildren();	
    }

    /**
     * Every name registered here must also be handled in createChild, or the lookup yields null.
     */
    protected void registerChildren() {
	registerChild(CHILD_CAL_DISPLAY_NAME, StaticTextField.class);
	registerChild(CHILD_CAL_DESCRIPTION, StaticTextField.class);
	
	registerChild(CHILD_CAL_ID, StaticTextField.class);
 	registerChild(CHILD_CAL_ADDRESS, StaticTextField.class);
	registerChild(CHILD_CAL_PRIMARY_OWNER, StaticTextField.class);
	
	registerChild(CHILD_CAL_TIME_ZONE, StaticTextField.class);		
    }

    /**
     * Children can be requested before beginDisplay runs, so the request context and model are
     * fetched lazily here. If that fails, _icalModel stays null and the fields are built with a
     * null model.
     */
    protected View createChild(String name) {
	// _reqCtx doubles as the "already initialized" flag. If no request context was available, the
	// next call tries again.
	if (null == _reqCtx)
	    initializeData();

	if (null == name)
	    return null;
	
    	// The fourth argument is the model field each child is bound to. These keys ("NAME",
    	// "calid", "TZID", ...) must match the ICalendarModel field names.
    	if (name.equals(CHILD_CAL_DISPLAY_NAME)) {
	    return new StaticTextField(this, _icalModel, CHILD_CAL_DISPLAY_NAME,
				       "NAME", null);
	}
    	else if (name.equals(CHILD_CAL_DESCRIPTION)) {
	    return new StaticTextField(this, _icalModel, CHILD_CAL_DESCRIPTION,
				       "DESCRIPTION", 
				       null);
	}
    	else if (name.equals(CHILD_CAL_ID)) {
	    return new StaticTextField(this, _icalModel, CHILD_CAL_ID,
				       "calid", null);
	}
    	else if (name.equals(CHILD_CAL_ADDRESS)) {
	    return new StaticTextField(this, _icalModel, CHILD_CAL_ADDRESS,
				       "CALADDRESS", null);
	}
    	else if (name.equals(CHILD_CAL_PRIMARY_OWNER)) {
	      return new StaticTextField(this, _icalModel, CHILD_CAL_PRIMARY_OWNER,
					 "PRIMARY-OWNER-DISPLAY",
					 null);
	}
    	else if (name.equals(CHILD_CAL_TIME_ZONE)) {
	    return new StaticTextField(this, _icalModel, CHILD_CAL_TIME_ZONE,
				       "TZID", null);
	}
	else {
	    // Unknown child names get no view.
	    return null;
	}
    }

    /**
     * This method gets the calendar's details and populates the 
     * display fields with details of the calendar such as 
     * Calendar Name, Description, Calendar Address, 
     * Calendar Primary Owner(s), Calendar Time Zone etc..
     * ---------------------------------------------------------------
     * @param      event - A DisplayEvent which is being processed by the 
     *                     ViewBean. This is taken in the argument as per 
     *                     Jato framework requirement.
     * @exception  ModelControlException {exception thrown by the base class}
     */
    public void beginDisplay(DisplayEvent event)
	throws ModelControlException 
    {
        // Order matters: the anonymous check comes first, then model set-up, then calid
        // validation, and the load runs only after calid is stored in the model.
        _log.entering(CLASS_NAME, "beginDisplay()");

	super.beginDisplay(event);

	// Do login check
        if (UWCUserHelper.isAnonymous(getRequestContext())) {
            // Redirect to login if user is anonymous
            UWCApplicationHelper.redirectToDefaultView(getRequestContext(),
                                                       false);
            return;
        }

	// Needed even after createChild, because beginDisplay may run before any child has been
	// created.
	if (null == _reqCtx)
	    initializeData();
	
        // This assumes the page is rendered from a JSP. Any other DisplayEvent type throws
        // ClassCastException.
        JspDisplayEvent jdEvent = (JspDisplayEvent) event;

	// Get the calid request parameter from the page context
    	String calid = jdEvent.getPageContext().getRequest().
            getParameter("calid");
        
	// If calid passed is either null or blank then we cannot proceed
        // further...we need to handle this error by displaying an Error
        // Page....
	if ((null == calid) || (calid.trim().equals(""))) {

	    // A whitespace-only calid counts as blank, the same as a missing one.
	    _log.severe("calid paramter is null or blank");
	    
	    UWCApplicationHelper.gotoErrorView(_reqCtx,
		"uwc-calclient-error-cannot-determine-calendar-to-view-details", 
		null, true);
	    
	    return;
	}
	
        // Set the calid value which will be used to get the calendar 
	// details....
        try {
            // If storing the id fails, the load below is never attempted.
            _icalModel.setValue("calid", calid);
        }
        catch (RuntimeException mce) {
	    if (_log.isLoggable(Level.SEVERE)) {
		_log.severe("ERROR: load calendar context has failed: " +
			    mce);
	    }
	    
	    UWCApplicationHelper.gotoErrorView(_reqCtx,
		"uwc-calclient-error-load-calendar-failed", null, true);
	    
            return;
	}	
	
	// Execute in order to get the calendar details back.
        try {
	    // Load the calendar.
	    _icalModel.execute(new CalendarExecutionModelContext(
                CalendarExecutionModelContext.LOAD_CALENDAR_CONTEXT));
        } 
	catch (ModelControlException mce) {
	    
	    if (_log.isLoggable(Level.SEVERE)) {
		_log.severe("ERROR: load calendar context has failed: " +
			    mce);
	    }
	    
	    UWCApplicationHelper.gotoErrorView(_reqCtx,
		"uwc-calclient-error-load-calendar-failed", null, true);
	    
	    return;
        }
	
	// Now check if we were able to retrieve any calendar details 
	// back or not...
	if (null == _icalModel.getCalendar()) {
	 
	    // execute can finish without an exception and still load no calendar. That case gets the
	    // same error page as a failed load.
	    _log.severe("ERROR: load calendar context has failed: " +
			"Null calendar returned from icalModel");
	    
	    UWCApplicationHelper.gotoErrorView(_reqCtx,
		"uwc-calclient-error-load-calendar-failed", null, true);
	    
	    return;
	}
	
	// Get the value of calendar's display name
        String calName = (String) _icalModel.getValue("NAME");
	
        // Fetching the child creates it if needed and binds it to _icalModel.
        StaticTextField calNameField = 
	(StaticTextField) getChild(CHILD_CAL_DISPLAY_NAME);
	
        // NAME is only replaced when it is null or blank. If CALNAME is also missing, the "None"
        // check below covers it.
        if ((null == calName) || (calName.trim().equals(""))) {	    
	    // If this calendar hasn't yet been configured with a name, then 
	    // display the CALNAME value instead....
            calNameField.setValue(_icalModel.getValue("CALNAME"));
        }
	
	// For all those fields whose value is either null or an empty string,
        // set "None" value for display...
        String none = UWCUserHelper.getLocalizedStringLabel(
	    _reqCtx, "uwc-calclient-common-none", "None");
	
        // Must run after the CALNAME fallback so an unnamed calendar with no CALNAME still shows
        // "None". The calendar id gets no such default.
        if ((null == getDisplayFieldStringValue(CHILD_CAL_DISPLAY_NAME)) ||
            getDisplayFieldStringValue(CHILD_CAL_DISPLAY_NAME).equals(""))
            setDisplayFieldValue(CHILD_CAL_DISPLAY_NAME, none);
	
        if ((null == getDisplayFieldStringValue(CHILD_CAL_DESCRIPTION)) ||
            getDisplayFieldStringValue(CHILD_CAL_DESCRIPTION).equals(""))
            setDisplayFieldValue(CHILD_CAL_DESCRIPTION, none);
	
        if ((null == getDisplayFieldStringValue(CHILD_CAL_ADDRESS)) ||
            getDisplayFieldStringValue(CHILD_CAL_ADDRESS).equals(""))
            setDisplayFieldValue(CHILD_CAL_ADDRESS, none);
	
        if ((null == getDisplayFieldStringValue(CHILD_CAL_PRIMARY_OWNER)) ||
            getDisplayFieldStringValue(CHILD_CAL_PRIMARY_OWNER).equals(""))
            setDisplayFieldValue(CHILD_CAL_PRIMARY_OWNER, none);
	
	// Get the Time Zone value in a displayable format
        String tzid = (String) _icalModel.getValue("TZID");
        // The raw TZID bound to the field is overwritten with its displayable form. A missing TZID
        // shows "None" instead.
        if (null == tzid) {
            setDisplayFieldValue(CHILD_CAL_TIME_ZONE, none);
        }
        else {
            String tzidFormatted = UWCUtils.getDisplayableTimeZone(_reqCtx,tzid);
            setDisplayFieldValue(CHILD_CAL_TIME_ZONE, tzidFormatted);
        }
	
        // log the method exit
        _log.exiting(CLASS_NAME, "beginDisplay()");
    }
    
    // Initialize some instance variables which are used at the later 
    // part of the page....
    private void initializeData() {

	// Get the request context handle
	_reqCtx = getRequestContext();
	
	// Returning here leaves _icalModel null as well.
	if (null == _reqCtx) {
	    _log.severe("_reqCtx: Couldn't get RequestContext object: " +
			"Can't proceed further with initializing data..");
	    return;
	}
	
	// Get the ICalendarModel object.
	try {
	    // Any exception is logged and swallowed, so the page carries on with a null model.
	    _icalModel = UWCUserHelper.getICalendarModel(_reqCtx);
	}
	catch (Exception e) {
	    
	    if (_log.isLoggable(Level.SEVERE)) {
		_log.severe("ERROR: Couldn't get ICalendarModel object: " +
			    "Reason: " + e);
	    }
	}
	
	if (null == _icalModel) {
	    _log.severe("ERROR: Couldn't get ICalendarModel object");
	}		
    }
}
