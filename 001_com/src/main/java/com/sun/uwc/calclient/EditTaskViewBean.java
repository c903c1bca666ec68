/*
 * Prepares the page for editing a task, deciding from the "calid" request parameter what the user
 * may do in that calendar. The constructor registers one display field, "permission", which
 * createChild builds with an empty value. beginDisplay first checks write permission and sends the
 * user to the error view if it is refused. Otherwise it checks delete permission and stores
 * "delete=true" or "delete=false" in the field for the page to read. When no calid is given, both
 * checks are skipped and the field keeps its empty value.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.DisplayFieldImpl;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.DisplayEvent;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class EditTaskViewBean extends ViewBeanBase {

    public static final String PAGE_NAME = "EditTask";
    public static final String DEFAULT_DISPLAY_URL = "/uwc/calclient/EditTask.jsp";
    private static transient Logger _log = 
        UWCLogger.getLogger("uwc.calclient.view");
    private static final transient String CLASS_NAME = "EditTaskViewBean";
    private static final transient String EDIT_TASK_ACL_DENIED =
        "cal-modify-denied";
    private static final transient String DELETE = "delete";
    public static final String CHILD_PERMISSION = "permission";

    public EditTaskViewBean() {
        super(PAGE_NAME);
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        registerChild(CHILD_PERMISSION, (displayFieldImplClass == null) ?
            (displayFieldImplClass = classForName("com.meltatra.jato.view.DisplayFieldImpl")) :
            displayFieldImplClass);
    }
    
    protected View createChild(String name) {
        View child = null;
        if (name.equals(CHILD_PERMISSION)) {
            child  = new DisplayFieldImpl(this, name, "");
            return child;
        }
        return null;
    }


    public void beginDisplay(DisplayEvent event) throws ModelControlException {
        final String FX = "beginDisplay()";
        _log.entering(CLASS_NAME, FX);
        RequestContext rc = getRequestContext();
        HttpServletRequest req = rc.getRequest();
        String calid = req.getParameter("calid");
        if (null != calid) {
            // A result of 0 means the check passed; any other value is treated as refusal.
            int rc1 =
                UWCUtils.checkCalendarPermission(rc, calid, UWCUserHelper.getUID(rc),
                                                 "c", "w");
            if (0 != rc1) {
                _log.severe("ERROR: calendar is not writable");
                UWCApplicationHelper.gotoErrorView(rc, EDIT_TASK_ACL_DENIED,
                                           "uwc-calclient-error-");
                // Returning here skips super.beginDisplay below after the request has been sent to
                // the error view.
                return;
            }
            rc1 = UWCUtils.checkCalendarPermission(rc, calid, UWCUserHelper.getUID(rc),
                                                 "c", "d");
            DisplayFieldImpl df = (DisplayFieldImpl)getChild(CHILD_PERMISSION);
            // DELETE + "=" + true concatenates to "delete=true". A nonzero result from the delete
            // check gives "delete=false" but does not block editing.
            if (0 == rc1) {
                df.setValue(DELETE + "=" + true, true);
            } else {
                df.setValue(DELETE + "=" + false, true);
            }
        }
        // The superclass display runs after the checks, and only when the write check did not
        // reject the request.
        super.beginDisplay(event);
        _log.exiting(CLASS_NAME, FX);
    }

    /**
     * Delegates to the four-argument gotoErrorView, passing true as the last argument, unlike the
     * three-argument call in beginDisplay.
     */
    public void forwardToErrorPage(RequestContext rc, String msg,
                                   String resbundle) throws ModelControlException {
        UWCApplicationHelper.gotoErrorView(rc, msg,
                                           resbundle, true);
    }
    
    static Class displayFieldImplClass;

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so the constructor can
     * call it inline inside the registerChild expression.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
