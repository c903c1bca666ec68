/*
 * Declares a page view bean with a fixed page name and a default display JSP; it has no child
 * views, and its display hook only runs the base class behaviour.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.DisplayEvent;

public class NewCalendarButtonsViewBean extends ViewBeanBase {
    public static final String PAGE_NAME = "NewCalendarButtons";
    public static final String DEFAULT_DISPLAY_URL = "/uwc/calclient/newCalendarButtons.jsp";
    
    
    public NewCalendarButtonsViewBean() {
        super(PAGE_NAME);
        
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        registerChildren();        
    }
    
    
    protected void registerChildren() {
    }
    
    
    /**
     * Returns null for every name, which matches registerChildren registering no children.
     */
    protected View createChild(String name) {
        return null;
    }
    
    
    public void beginDisplay(DisplayEvent event) throws ModelControlException {
        super.beginDisplay(event);
    }
    
}
