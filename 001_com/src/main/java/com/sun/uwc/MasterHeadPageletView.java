/*
 * Builds the masthead pagelet shown at the top of pages: it fills a help link, a localized welcome
 * line, and logout and home URLs, and sets the flags that the page's conditional masthead blocks
 * read. beginDisplay computes everything from the current request, and the four beginIs...Display
 * methods only return flags it stored, so they reflect the most recent display. A parent view may
 * call setHelpContext before display to change the help topic that getHelpUrl appends.
 */
package com.sun.uwc;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.DisplayField;
import com.meltatra.jato.view.RequestHandlingViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.html.StaticTextField;
import com.meltatra.jato.view.html.TextField;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.util.UWCLogger;

import java.text.MessageFormat;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MasterHeadPageletView extends RequestHandlingViewBase {
    public static final String CHILD_HELP_PAGE_URL = "HelpPageUrl";
    public static final String HOME_PAGE_URL = "HomePageUrl";
    public static final String LOGOUT_URL = "LogoutURL";
    public static final String USERS_WELCOME_MSG = "UsersWelcomeMsg";
    /**
     * Topic path appended after the language and optional anonymous directory; parent views
     * replace it through setHelpContext.
     */
    private String _helpCtx = "/calendar/topics.html";
    private static transient Logger _log = null;
    /**
     * The flags form two opposite pairs (print/normal, anon/non-anon) that beginDisplay keeps
     * inverse; the defaults describe a normal, non-anonymous view before the first display.
     */
    private transient boolean _isPrintView = false;
    private transient boolean _isNormalView = true;
    private transient boolean _isAnonView = false;
    private transient boolean _isNonAnonView = true;
    
    static {
	_log = UWCLogger.getLogger("uwc");
    }
    
    public MasterHeadPageletView(View parent, String name) {
	super(parent, name);
	registerChildren();
    }

    /**
     * Names registered here must match the names createChild handles, since the framework builds
     * each child on demand through createChild.
     */
    protected void registerChildren() {
	registerChild(CHILD_HELP_PAGE_URL, StaticTextField.class);
	registerChild(HOME_PAGE_URL, StaticTextField.class);
	registerChild(LOGOUT_URL, TextField.class);
	registerChild(USERS_WELCOME_MSG,StaticTextField.class);
    }

    protected View createChild(String name) {
	if (name.equals(CHILD_HELP_PAGE_URL)) {
	    StaticTextField helpPageUrl;
	    helpPageUrl = new StaticTextField(this, CHILD_HELP_PAGE_URL, "");
	    return helpPageUrl;
	 } else if (name.equals(HOME_PAGE_URL)) {
	    StaticTextField homePageUrl;
	    homePageUrl = new StaticTextField(this, HOME_PAGE_URL, null);
	    return homePageUrl;
	} else if (name.equals(LOGOUT_URL)) {
	    TextField logoutUrl = new TextField(this, LOGOUT_URL, null);
	    return logoutUrl;
	} else if (name.equals(USERS_WELCOME_MSG)) {
	    // "Welcome" is only an initial value; beginDisplay overwrites it with the formatted
	    // greeting.
	    StaticTextField userWelcome = new StaticTextField(this,
							  USERS_WELCOME_MSG,
							  "Welcome");
	    return userWelcome;
	} else {
	    return null;
	}
    }

    public void beginDisplay(DisplayEvent event) throws ModelControlException {
	super.beginDisplay(event);
	this.setDisplayFieldValue(CHILD_HELP_PAGE_URL, getHelpUrl(_helpCtx));
	RequestContext rc = this.getRequestContext();
	// Falls back from display name to UID and then to an empty string, so the greeting never
	// formats a null as the text "null".
	String usersName = UWCUserHelper.getUserName(rc);
	if(null == usersName) {
	    usersName = UWCUserHelper.getUIDOnly(rc);
	}
	if(null == usersName) {
	    usersName = "";
	}
    // The label carries a {0} placeholder; for example "Welcome {0}" with user "user1" yields
    // "Welcome user1".
    String welcomeLabel=UWCUserHelper.getLocalizedStringLabel(rc,"uwc-common-welcome","Welcome {0}");
    usersName=MessageFormat.format(welcomeLabel,new Object[] {usersName});

	
	this.setDisplayFieldValue(USERS_WELCOME_MSG, usersName);

	HttpServletRequest req = getRequestContext().getRequest();
	
	String printViewReq = req.getParameter("printable");
	// Only the value "true", in any case, selects print view; a missing or other parameter gives
	// the normal view.
	_isPrintView = "true".equalsIgnoreCase(printViewReq);
	_isNormalView = !_isPrintView;
	
	// Anonymous status is read from the request context, the same source getHelpUrl uses for its
	// directory choice.
	_isAnonView = UWCUserHelper.isAnonymous(this.getRequestContext());
	_isNonAnonView = !_isAnonView;
	
    String logoutURL = UWCApplicationHelper.getLogoutURL(req );
    ((DisplayField)getChild(LOGOUT_URL)).setValue(logoutURL);

    String homePageURL = UWCApplicationHelper.getHomePageUrl(req );
    ((DisplayField)getChild(HOME_PAGE_URL)).setValue(homePageURL);
    }
    
    /**
     * Builds "/help/" + language + optional "/anonymous" + topic; for example language "fr", an
     * anonymous user and "/calendar/topics.html" give "/help/fr/anonymous/calendar/topics.html",
     * and a null language becomes "en".
     */
    private String getHelpUrl(String helpCtx) {
	 String localLanguage = UWCUserHelper.getLanguage(
							getRequestContext());
	 if(null == localLanguage) {
	     localLanguage = "en";
	 }
	 String anonDir = "";
	 if(UWCUserHelper.isAnonymous(getRequestContext())) {
	     anonDir = "/anonymous";
	 }
	 return "/help/" + localLanguage + anonDir + helpCtx;
    }
			   
    public void setHelpContext(String hCtx) {
	_helpCtx = hCtx;
    }

    /**
     * Returns the print flag stored by the last beginDisplay; false before any display.
     */
    public boolean beginIsPrintableMastHeadDisplay(ChildDisplayEvent event)
    {
	return _isPrintView;
    }
	
    public boolean beginIsNormalMastHeadDisplay(ChildDisplayEvent event)
    {
	return _isNormalView;
    }
	
    public boolean beginIsAnonMastHeadDisplay(ChildDisplayEvent event)
    {
	return _isAnonView;
    }
	
    public boolean beginIsNonAnonMastHeadDisplay(ChildDisplayEvent event)
    {
	return _isNonAnonView;
    }
}
