package com.sun.uwc.common;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.DisplayEvent;

/**
 * A ViewBean to provide javascript that closes the currently opened window.
 */
public class CloseWindowViewBean extends ViewBeanBase {

    /////////////////////////////////////
    // Data
    /////////////////////////////////////
    public static final String PAGE_NAME = "CloseWindow";
    public static final String DEFAULT_DISPLAY_URL = 
                      "/uwc/common/CloseWindow.jsp";

    /////////////////////////////////////
    // Initialization
    /////////////////////////////////////
    /**
     *  Create a CloseWindowViewBean object.
     */
    public CloseWindowViewBean() { 
        // The display URL is set before registerChildren, so the page always renders that JSP.
        super(PAGE_NAME);
	setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        registerChildren();
    }
  

    /**
     * Register the class to be used for child views.
     */
    protected void registerChildren() { }


    
    /**
     * Creates child views. 
     * 
     * @param name the child name
     * @return the child view
     *
     * @see #registerChildren
     */
    protected View createChild(String name) {
        // there aren't any children to create
	return null;
    }
  

    /////////////////////////////////////
    // Display
    /////////////////////////////////////
    
    /**
     * Called before the page display begins.
     *
     * @param event the display event.
     */
    public void beginDisplay(DisplayEvent event) throws ModelControlException {
        // Adds nothing to the base display; the JSP does the work.
        super.beginDisplay(event);
    }
}
