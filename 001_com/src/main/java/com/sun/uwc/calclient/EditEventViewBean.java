package com.sun.uwc.calclient;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.DisplayEvent;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCUserHelper;

/**
 * ViewBean for the edit event page
 */
public class EditEventViewBean extends ViewBeanBase {

    /**
     * This is the name of the page
     */
    public static final String PAGE_NAME = "EditEvent";

    /**
     * This is the default url(JSP) of the page
     */
    public static final String DEFAULT_DISPLAY_URL = "/uwc/calclient/EditEvent.jsp";

    /**
     * The constructor defines the name of the page
     */
    public EditEventViewBean() {
        // This page registers no children.
        super(PAGE_NAME);
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        registerChildren();
    }

    /**
     * Registers a child of this view
     */
    protected void registerChildren() {
    }
    
    
    /**
     * This method creates the child basing on the specified name
     * 
     * @param name The name of the child
     * @return The view of the requested name
     */
    protected View createChild(String name) {
        // Always null, since no children are registered.
        View child = null;
        return child;
        
    }
    
    public void beginDisplay(DisplayEvent event) throws ModelControlException {
        // Anonymous users are redirected after super.beginDisplay has run.
        super.beginDisplay(event);
        
        if (UWCUserHelper.isAnonymous(getRequestContext())) {
            UWCApplicationHelper.redirectToDefaultView(getRequestContext(), false);
            return;
        }
    }
}
