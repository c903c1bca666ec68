/*
 * Page shown at logout and rendered by logout.jsp; displaying it is what performs the logout.
 * beginDisplay runs the base class's setup first, then calls UWCUserHelper.logout for the current
 * request. It rethrows a UWCException from that call as a ModelControlException, so the framework
 * receives a model error. One static text child, "redirecturl", is registered and created with an
 * empty value, and nothing in this class sets it.
 */
package com.sun.uwc;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.util.UWCLogger;

import java.util.logging.Logger;

public class LogoutViewBean
    extends ViewBeanBase
{
    public static final String CHILD_STATICTEXT_REDIRECTURL =
        "redirecturl";
    private static Logger _logger = null;
    static {
        _logger = UWCLogger.getLogger("uwc");
    }

    private static final String CLASS_NAME = "LogoutViewBean";
    public static final String PAGE_NAME = "Logout";

    public static final String DEFAULT_DISPLAY_URL =
        "/uwc/common/logout.jsp";
    private static final String LOGIN_PAGE_URI = "/uwc/common/login.jsp";

    public LogoutViewBean() {
        super(PAGE_NAME);
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        registerChildren();
    }

    protected void registerChildren() {
        registerChild(CHILD_STATICTEXT_REDIRECTURL, StaticTextField.class);
    }

    protected View createChild(String name) {
        // Only the registered name yields a child; any other name gets null.
        if (name.equals(CHILD_STATICTEXT_REDIRECTURL)) {
            StaticTextField child = new StaticTextField(this, name, "");
            return child;
        } else {
            return null;
        }
    }

    /**
     * Log the user out before the page is displayed
     * @param event the display event
     */
    public void beginDisplay(DisplayEvent event)
        throws ModelControlException
    {
        _logger.entering(CLASS_NAME, "beginDisplay");
        super.beginDisplay(event);

        RequestContext rc = getRequestContext();

        try {
            // The logout uses this view bean's request context, so it acts on the user of the
            // request being displayed.
            UWCUserHelper.logout(rc);
        } catch (UWCException ex) {
            throw new ModelControlException(ex);
        }
    }
}
