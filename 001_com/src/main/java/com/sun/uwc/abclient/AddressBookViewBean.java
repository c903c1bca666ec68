/*
 * Page bean for the address book page. Its no-arg constructor checks the current request before
 * choosing a display URL: it redirects anonymous users and sends an error=true request to the
 * error page.
 */
package com.sun.uwc.abclient;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestManager;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCUserHelper;

public class AddressBookViewBean extends ViewBeanBase
{ 
    public static final String DEFAULT_DISPLAY_URL = "/uwc/abclient/AddressBook.jsp";
    public static final String PAGE_NAME = "AddressBook";
    
    
    public AddressBookViewBean() 
    {
        super(PAGE_NAME);
        RequestContext reqContext = RequestManager.getRequestContext();
        
        // An anonymous user is redirected, and any ModelControlException is ignored. Returning
        // early leaves the default display URL unset.
        if (UWCUserHelper.isAnonymous(reqContext))
        {
            try {
                UWCApplicationHelper.redirectToDefaultView(reqContext, false);
            } catch (ModelControlException e) {
            }
            return;
        }
	
	String error=reqContext.getRequest().getParameter("error");
	// Matches "true" in any letter case, so error=TRUE also forwards to the "server-misconfig"
	// error page.
	if ((error!=null) && (error.equalsIgnoreCase("true")))
	{
	    UWCApplicationHelper.forwardToErrorPage(reqContext, "server-misconfig");
	    return;
	}
	setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
    }
    
    public AddressBookViewBean(View view, String viewName) 
    {
        super(view, viewName);
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
    }
     
}
