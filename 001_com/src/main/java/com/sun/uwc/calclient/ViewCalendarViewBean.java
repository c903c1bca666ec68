/*
 * Container page bean for the ViewCalendar JSP that declares no child fields of its own, so
 * createChild returns null for any name.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.DisplayEvent;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCUserHelper;

/**
 * This is the container view bean for the ViewCalendar Page....
 */
public class ViewCalendarViewBean extends ViewBeanBase {


    public static final String PAGE_NAME = "ViewCalendar";
    public static final String DEFAULT_DISPLAY_URL =
    "/uwc/calclient/ViewCalendar.jsp";


    public ViewCalendarViewBean() {
	super(PAGE_NAME);
	setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
	registerChildren();	
    }
    
    protected void registerChildren() {
    }

    protected View createChild(String name) {
	return null;
    }

    public void beginDisplay(DisplayEvent event)
	throws ModelControlException {
	super.beginDisplay(event);
	
	// The base beginDisplay runs before this check; an anonymous requester is sent to the default
	// view and display handling ends there.
	if (UWCUserHelper.isAnonymous(getRequestContext())) {
	    UWCApplicationHelper.redirectToDefaultView(getRequestContext(),
						       false);
	    return;
        }
    }
    
}
