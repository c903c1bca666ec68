/*
 * Container page bean for the ViewEvent JSP: it registers and creates no child views, and its
 * beginDisplay only delegates to the base class.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.DisplayEvent;

/**
 * This is the container view bean for the ViewEvent Page....
 */
public class ViewEventViewBean extends ViewBeanBase {

    
    public static final String PAGE_NAME = "ViewEvent";
    public static final String DEFAULT_DISPLAY_URL =
	"/uwc/calclient/ViewEvent.jsp";


    public ViewEventViewBean() {
	super(PAGE_NAME);
	setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
	registerChildren();	
    }
    
    protected void registerChildren() {
    }

    protected View createChild(String name) {
	return null;
    }

    /**
     * Unlike the ViewCalendar page, no anonymous-user check is made here before display.
     */
    public void beginDisplay(DisplayEvent event)
	throws ModelControlException {
	super.beginDisplay(event);
    }
    
}
