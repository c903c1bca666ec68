package com.sun.uwc;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.DisplayField;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.html.TextField;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.util.UWCLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The viewbean for the mail options popup
 */
public class MailOptionsViewBean
    extends ViewBeanBase
{

    public static final String PAGE_NAME = "mail";

    // default jsp for this viewbean
    public static final String DEFAULT_DISPLAY_URL =
        "/uwc/common/mailOptions.jsp";

    // private reference to this class's name for logging
    private String CLASS_NAME = "MailOptionsViewBean";

    // log message (non-localized)
    private static Logger _availViewLogger = null;
    // initialization of logger
    static {
        _availViewLogger = UWCLogger.getLogger("uwc.calclient");
    }

    // child holding the webmail login URL
    public static final String CHILD_HTML_MAIL_WEBMAILURL =
        "WebmailURL";

    /**
      * Constructor
      **/
    public MailOptionsViewBean() {
        super(PAGE_NAME);
        _availViewLogger.entering(CLASS_NAME, "MailOptionsViewBean() ");
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        registerChildren();
        _availViewLogger.exiting(CLASS_NAME, "MailOptionsViewBean()");
    }

    /**
     * Register the Child Viewbeans
     */
    protected void registerChildren() {
        _availViewLogger.entering(CLASS_NAME, "registerChildren()");
           registerChild(CHILD_HTML_MAIL_WEBMAILURL, TextField.class);
        _availViewLogger.exiting(CLASS_NAME, "registerChildren()");
    }

    /**
     *
     * Create the child view with the given name
     *
     */
    protected View createChild(String name) {
        _availViewLogger.entering(CLASS_NAME, "createChild()");
           if (name.equals(CHILD_HTML_MAIL_WEBMAILURL)) {
            // The cast picks the constructor that takes an Object initial value. The empty string
            // is replaced with the real URL in beginDisplay.
            View child = new TextField(this, name, (Object) "");
               return child;
           } else {
            // The exit is logged only on this branch, not when a child is returned.
            _availViewLogger.exiting(CLASS_NAME, "createChild()");
               return null;
           }
    }

   /** 
     * Called by the ViewBean before it begins a page display.
     * Redirects anonymous users to the default view and sets
     * the webmail login URL.
     * @param event the display event
     */
    public void beginDisplay(DisplayEvent event)
        throws ModelControlException {
        RequestContext requestContext = getRequestContext();

        // The anonymous check runs before logging and before the base setup. The method
        // returns after the redirect, so the URL lookup below does not run.
        if (UWCUserHelper.isAnonymous(requestContext)) {
            UWCApplicationHelper.redirectToDefaultView(requestContext, false);
            return;
        }

        _availViewLogger.entering(CLASS_NAME, "beginDisplay()");
        super.beginDisplay(event);
        //call webmail url retrieval
        String url = UWCApplicationHelper.getMailLoginURL(requestContext);

        // Guarding with isLoggable skips building the message string when FINEST logging is off.
        if (_availViewLogger.isLoggable(Level.FINEST))
            _availViewLogger.finest("urlArgs: " + url);

        ((DisplayField) (getChild(CHILD_HTML_MAIL_WEBMAILURL))).setValue(url);

        _availViewLogger.exiting(CLASS_NAME, "beginDisplay()");
    }
}
