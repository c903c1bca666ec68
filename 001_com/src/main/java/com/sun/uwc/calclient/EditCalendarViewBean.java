package com.sun.uwc.calclient;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.JspDisplayEvent;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;

/**
 * This ViewBean is used to create and edit the calendar header
 */

public class EditCalendarViewBean extends ViewBeanBase  {

    /**
     * This is the name of the page
     */
    public static final String PAGE_NAME = "EditCalendar";

    /**
     * This is the default url(JSP) of the page
     */
    public static final String DEFAULT_DISPLAY_URL = "/uwc/calclient/EditCalendar.jsp";

    /** Child Display Fields */
    public static final String CHILD_EDIT_CALENDAR_BUTTONS_URL = "EditCalendarButtonsUrl";

    //the logger
    private static transient Logger _log = UWCLogger.getLogger("uwc.calclient");

    static Class staticTextFieldClass;

    /**
     * The constructor defines the name of the page
     */
    public EditCalendarViewBean() {
        super(PAGE_NAME);
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        registerChildren();
    }

    /**
     * Registers a child of this view
     */
    protected void registerChildren() {
        registerChild(CHILD_EDIT_CALENDAR_BUTTONS_URL, (staticTextFieldClass == null) ?
            (staticTextFieldClass = classForName(
            "com.meltatra.jato.view.html.StaticTextField")) :
            staticTextFieldClass); 

    }


    /**
     * This method creates the child basing on the specified name
     *
     * @param name The name of the child
     * @return The view of the requested name
     */
    protected View createChild(String name) {
        View child = null;

        if (name.equals(CHILD_EDIT_CALENDAR_BUTTONS_URL)) {
            // The general edit buttons are the default. beginDisplay switches to the
            // default-calendar buttons when they apply.
            child = new StaticTextField(this, CHILD_EDIT_CALENDAR_BUTTONS_URL, "../uwc/js/" + "EditCalendarButtons.jsp");
        }

        return child;

    }
    /* Called when this page is about to be displayed to the user.
     */
    public void beginDisplay(DisplayEvent event) throws ModelControlException {
        // super.beginDisplay runs before the calid check, so it runs even when the page then goes
        // to the error view.
        super.beginDisplay(event);

        JspDisplayEvent jspDisplayEvent = (JspDisplayEvent)event;
        //get Request
        ServletRequest request = jspDisplayEvent.getPageContext().getRequest();
        String calidParam = request.getParameter("calid");
        
        // A missing calid, or one holding only whitespace, logs at SEVERE and goes to the error
        // view without setting any field.
        if (null == calidParam || calidParam.trim().equals("")) {
            if (_log.isLoggable(Level.SEVERE)) {
                _log.severe("ERROR: calidParam is null or blank");
            }
            
            UWCApplicationHelper.gotoErrorView(getRequestContext(),
                "uwc-calclient-error-edit-calendar-null-or-blank-calendar",
                null);
            return;
        } else {
            // Both sides are trimmed before comparing. A null default calendar never matches.
            String defaultCalendar = UWCUtils.getDefaultCalendar(getRequestContext());
            if (defaultCalendar != null) {
                defaultCalendar = defaultCalendar.trim();
            }
            if (null != calidParam) {
                // The default-calendar buttons are used when calid equals the default calendar or
                // has no ":". For example, "abc" always gets them, while "abc:x" does only if it
                // is the default.
                if (calidParam.trim().equals(defaultCalendar) || calidParam.indexOf(":") < 0) {
                    setDisplayFieldValue(CHILD_EDIT_CALENDAR_BUTTONS_URL, "../uwc/js/" +
                        "EditDefaultCalendarButtons.jsp");
                }
            }
        }
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
