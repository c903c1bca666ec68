/*
 * Page bean for the ViewTask JSP that reports whether the current user may write to and delete
 * from the requested calendar. beginDisplay reads calid from the request and calls
 * UWCUtils.checkCalendarPermission twice with the user's UID, once with "w" and once with "d". It
 * stores the outcome as a query string such as "?edit=true&delete=false" in the isEditable field
 * for the page to use.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.DisplayFieldImpl;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.DisplayEvent;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.util.logging.Logger;

public class ViewTaskViewBean extends ViewBeanBase {

    public static final String PAGE_NAME = "ViewTask";
    public static final String DEFAULT_DISPLAY_URL =
	"/uwc/calclient/ViewTask.jsp";
    public static final String CHILD_PERMISSION_PARAM = "isEditable";
    
    /** for logging */
    private static transient Logger _log = null;
    static {
	_log = UWCLogger.getLogger("uwc.calclient.view");
    }
    
    /** The class name */	
    private static final transient String CLASS_NAME = 
	"ViewTaskViewBean"; 
    
    /** DELETE URL parameter */
    private static final transient String DELETE = "delete";

    public ViewTaskViewBean() {
	super(PAGE_NAME);
	setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
	registerChildren();	
    }
    
    protected void registerChildren() {
	registerChild(CHILD_PERMISSION_PARAM, DisplayFieldImpl.class);
    }

    protected View createChild(String name) {
	
	if (name.equals(CHILD_PERMISSION_PARAM))
	    {
		// The empty default stays in place when the request has no calid.
		return new DisplayFieldImpl(this, name,"");
	    }
	
	return null;
    }

    /**
     * Builds the edit and delete permission query string for the
     * requested calendar and stores it in the permission field
     */
    public void beginDisplay(DisplayEvent event)
	throws ModelControlException {
	
        _log.entering(CLASS_NAME, "beginDisplay()");
        
	RequestContext requestContext = getRequestContext();

	String calid = requestContext.getRequest().getParameter("calid");

	if (calid != null)
	    {
		DisplayFieldImpl dfield = 
		    (DisplayFieldImpl)getChild(CHILD_PERMISSION_PARAM);
		
		String editurl = "?";
		
		int val = UWCUtils.checkCalendarPermission(requestContext, calid,
							   UWCUserHelper.getUID(requestContext),"c","w");

		// A result of 0 is taken as granted and any other value as denied.
		if (val != 0)
		    {
			editurl = editurl + "edit=false";
		    }
		else
		    {
			editurl = editurl + "edit=true";
		    }

		val = UWCUtils.checkCalendarPermission(requestContext, calid,
						       UWCUserHelper.getUID(requestContext),"c","d");
		
		if (val != 0)
		    {
			editurl = editurl + "&" + DELETE + "=false";
		    }
		else
		    {
			editurl = editurl + "&" + DELETE + "=true";
		    }
		
		// The value is set before the base beginDisplay runs, so it is ready when the page
		// renders.
		dfield.setValue(editurl,true);
		
	    }
	super.beginDisplay(event);
	//log the method return
	_log.exiting(CLASS_NAME, "beginDisplay()");
    }    
}
