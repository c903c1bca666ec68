/*
 * Backs the mail page: a view bean registered under the page name "mail" with a single text-field
 * child, which it fills with the webmail login URL just before display. The constructor registers
 * the child, and the framework calls createChild to build it on demand. beginDisplay then either
 * redirects anonymous users to the default view or stores the URL looked up for the current
 * request in that child.
 */
package com.sun.uwc.mailclient;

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
 * This bean supplies the webmail login URL to the mail page.
 */
public class MailViewBean extends ViewBeanBase {
    
    public static final String PAGE_NAME = "mail";
    public static final String DEFAULT_DISPLAY_URL = "/uwc/mailclient/mail.jsp";

    public static final String CHILD_HTML_MAIL_WEBMAILURL            = "WebmailURL";

    private static Logger _availViewLogger = null;
    private String CLASS_NAME = "MailViewBean";
    static Class textFieldClass;

    static {
        // Shared by all instances and set when the class loads, before any constructor traces
        // through it.
        _availViewLogger = UWCLogger.getLogger("uwc.calclient");
    }

    public MailViewBean() {
        super( PAGE_NAME );
        _availViewLogger.entering(CLASS_NAME ,"MailViewBean()");
        setDefaultDisplayURL( DEFAULT_DISPLAY_URL );
        registerChildren();
        _availViewLogger.exiting(CLASS_NAME ,"MailViewBean()");
    }
    
    /**
     * Registers children of the MailViewBean.
     */
    protected void registerChildren() {
        _availViewLogger.entering(CLASS_NAME ,"registerChildren()");
        // The Class object is looked up on first use and cached in textFieldClass for later
        // instances.
        registerChild( CHILD_HTML_MAIL_WEBMAILURL, (textFieldClass==null ?(textFieldClass = loadClass("com.meltatra.jato.view.html.TextField")):textFieldClass));
        _availViewLogger.exiting(CLASS_NAME ,"registerChildren()");
    }
    
    /**
     * Creates children of MailViewBean.
     * @param child name of the child to be created.
     * @return View instance.
     */
    protected View createChild(String child) {
        _availViewLogger.entering(CLASS_NAME ,"createChild()");
        // Only the registered name is built, with an empty initial value; a match returns before
        // the exit trace, so that trace appears only for unknown names, which yield null.
        if ( child.equals( CHILD_HTML_MAIL_WEBMAILURL)) {
            return new TextField( this, child, "");
        } 
        _availViewLogger.exiting(CLASS_NAME ,"createChild()");
        return null;
    }
    
    /**
     * before page is displayed feteches the appropriate fields.
     * @param event containing information
     */
    public void beginDisplay(DisplayEvent event)
        throws ModelControlException {
        
        super.beginDisplay(event);
        RequestContext rc = getRequestContext();
        _availViewLogger.entering(CLASS_NAME ,"beginDisplay()");
        // Anonymous users are redirected and leave with the field unset; the parent's beginDisplay
        // has already run by then.
        if ( UWCUserHelper.isAnonymous( rc)) {
            UWCApplicationHelper.redirectToDefaultView( rc, false);
            return;
        }
        String url =  UWCApplicationHelper.getMailLoginURL( rc);
        if (_availViewLogger.isLoggable(Level.FINEST)) {
            _availViewLogger.finest("urlArgs: "+url);
        }
        // The cast holds because createChild builds this child as a TextField.
        DisplayField df = (DisplayField)getChild(CHILD_HTML_MAIL_WEBMAILURL);
        df.setValue( url);
        
        _availViewLogger.exiting(CLASS_NAME ,"beginDisplay()");
    }
        
     static Class loadClass (String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
}
