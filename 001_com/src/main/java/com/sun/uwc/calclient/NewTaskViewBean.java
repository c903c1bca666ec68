package com.sun.uwc.calclient;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.DisplayEvent;
import com.sun.uwc.common.util.UWCLogger;

import java.util.logging.Logger;

/**
 * Page bean for the new-task page. It has no child views and only logs around display.
 */
public class NewTaskViewBean extends ViewBeanBase {

    public static final String PAGE_NAME = "NewTask";
    public static final String DEFAULT_DISPLAY_URL = "/uwc/calclient/NewTask.jsp";

    private static transient Logger _log = null;
    private static final transient String CLASS_NAME = "NewTaskViewBean";

    /**
     * Initialize the logger
     */
    static {
        _log = UWCLogger.getLogger("uwc.calclient");
    }

    /**
     * The Constructor defines the name of this ViewBean
     * and its default display URL.
     */
    public NewTaskViewBean() {
        super(PAGE_NAME);
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        registerChildren();
    }

    /**
     * This view bean has no children to register.
     */
    protected void registerChildren() {
    }


    /**
     * Called just before view is rendered.
     */
    public void beginDisplay(DisplayEvent event)
        throws ModelControlException {

        // Entering and exiting are logged on either side of super.beginDisplay. If the base call
        // throws, the exit is not logged.
        _log.entering(CLASS_NAME, "beginDisplay()");

        super.beginDisplay(event);

        _log.exiting(CLASS_NAME, "beginDisplay()");
    }
}
