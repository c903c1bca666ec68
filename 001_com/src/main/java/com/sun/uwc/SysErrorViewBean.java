/*
 * Renders a full-page error screen with summary, subtitle and description text and a masthead
 * pagelet. The constructor chooses the normal or popup JSP from a request attribute. On display
 * each text is taken from the page session, then a request attribute, then a request parameter,
 * and for summary and description finally a localized default. The value found is then localized
 * again using itself as both key and fallback, so callers may pass either a resource key or
 * literal text, and the page session copy is removed after use.
 */
package com.sun.uwc;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestManager;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.util.UWCLogger;

import java.util.logging.Logger;

public class SysErrorViewBean extends ViewBeanBase {
    public static final String CHILD_ERROR_SUMMARY = "FullPageErrorSummary";
    public static final String CHILD_ERROR_SUB_TITLE = "FullPageErrorSubTitle";
    public static final String CHILD_ERROR_DESCRIPTION = "FullPageErrorDescription";
    public static final String CHILD_PAGELET_BRANDING = "mastHead";
    
    public static final String NORMAL_DISPLAY_URL = "/uwc/common/sys-error.jsp";
    public static final String POPUP_DISPLAY_URL = "/uwc/common/sys-popup-error.jsp";

    private static final transient Logger _log =
	UWCLogger.getLogger("uwc");
	
    /**
     * Not changed anywhere in this class, so beginShowMastheadDisplay always reports true.
     */
    private boolean _showMasthead = true;
    
    public SysErrorViewBean() {
	RequestContext rc = RequestManager.getRequestContext();
	String defaultURL = NORMAL_DISPLAY_URL;
	// Read as a request attribute, so it must be set by code that forwards here rather than by the
	// client; any case of "true" selects the popup page.
	String popupQParam = (String)rc.getRequest().getAttribute(
					"ispopup");
	if (popupQParam != null &&
	    popupQParam.equalsIgnoreCase("true")) {
	      defaultURL = POPUP_DISPLAY_URL;
	}
	// The display URL is chosen once per instance, in the constructor, before the framework
	// forwards to it.
	setDefaultDisplayURL(defaultURL);
	registerChildren();
    }

    protected void registerChildren() {
	registerChild(CHILD_ERROR_SUMMARY, StaticTextField.class);
	registerChild(CHILD_ERROR_SUB_TITLE, StaticTextField.class);
	registerChild(CHILD_ERROR_DESCRIPTION, StaticTextField.class);
	registerChild(CHILD_PAGELET_BRANDING, MasterHeadPageletView.class);
    }

    protected View createChild(String name) {
	View child = null;

	if (CHILD_ERROR_SUMMARY.equals(name)) {
	    child = new StaticTextField(this,
					CHILD_ERROR_SUMMARY, "");
	} else if(CHILD_ERROR_SUB_TITLE.equals(name)) {
	    child = new StaticTextField(this,
					CHILD_ERROR_SUB_TITLE, "");
	} else if (CHILD_ERROR_DESCRIPTION.equals(name)) {
	    child = new StaticTextField(this,
					CHILD_ERROR_DESCRIPTION, "");
	} else if (name.equals(CHILD_PAGELET_BRANDING)) {
	    // The masthead here links to the options help topic instead of the pagelet's calendar
	    // default.
	    MasterHeadPageletView pagelet =
		new MasterHeadPageletView(this, CHILD_PAGELET_BRANDING);
	    pagelet.setHelpContext("/options/topics.html");
	    return pagelet;	    
	}
	// Stays null for any name not registered above.
	return child;
    }
    
    public void beginDisplay(DisplayEvent event)  throws ModelControlException {
	RequestContext rc = getRequestContext();

	String summary=null;
	// Fallback text in case the error summary was not set
	String def_summary = "An error occurred during this operation";

	// summary can be set in the page session, as a request attribute or as a request parameter
	summary = (String) getPageSessionAttribute("UWCFullPageErrorSummary");
  	if (summary == null) {
	    summary = (String) rc.getRequest().getAttribute("UWCFullPageErrorSummary");
	}
	if (summary == null) {
	    summary = rc.getRequest().getParameter("UWCFullPageErrorSummary");
	}
	if(summary==null) {
	    // Last fallback: a localized generic message, with the English text used when the key has
	    // no translation.
	    summary=UWCUserHelper.getLocalizedStringLabel(rc,"uwc-common-ErrorOccured",
		    def_summary);
	}
	if(null != summary) {
            // The value is looked up again as a key; already-localized text with no matching key
            // comes back unchanged.
            String localizedSummary = 
	        UWCUserHelper.getLocalizedStringLabel(rc, 
						      summary,
						      summary);
	    this.setDisplayFieldValue(CHILD_ERROR_SUMMARY,
				      localizedSummary);
	    // Cleared so a later render in the same page session does not show this error again;
	    // harmless when the text came from the request.
	    removePageSessionAttribute("UWCFullPageErrorSummary");
	}

	String subTitle=null;
	subTitle = (String)getPageSessionAttribute("UWCFullPageErrorSubTitle");
 	if (subTitle == null) {
 	    subTitle = (String)rc.getRequest().getAttribute("UWCFullPageErrorSubTitle");
 	}
	if (subTitle == null) {
	    subTitle = rc.getRequest().getParameter("UWCFullPageErrorSubTitle");
	}
 				
	// The subtitle has no default, so when none is found the field keeps its empty initial value
	// and nothing is removed.
	if(subTitle != null) {
	    String localizedSubTitle = UWCUserHelper.getLocalizedStringLabel(rc, subTitle, subTitle);
	    this.setDisplayFieldValue(CHILD_ERROR_SUB_TITLE, localizedSubTitle);
	    removePageSessionAttribute("UWCFullPageErrorSubTitle");
	}
 				
 	String description=null;
 	description = (String)getPageSessionAttribute("UWCFullPageErrorDescription");
	if (null == description) {
	    description = (String)rc.getRequest().getAttribute("UWCFullPageErrorDescription");
	} 				
	if(null == description) {
	    description=rc.getRequest().getParameter("UWCFullPageErrorDescription");
	}
	if(description==null){
	    // Default description used when no caller supplied one, localized with an English
	    // fallback.
	    description=UWCUserHelper.getLocalizedStringLabel(rc,
 	    "uwc-common-error-server-misconfig",
	    "The application is not configured properly. Contact your administator.");
	}
	if(null != description) {
	    String localizedDesc = UWCUserHelper.getLocalizedStringLabel(
						   rc, description, description);
	    this.setDisplayFieldValue(CHILD_ERROR_DESCRIPTION, localizedDesc);
	    removePageSessionAttribute("UWCFullPageErrorDescription");
	}
    }
    
    public boolean beginShowMastheadDisplay(ChildDisplayEvent event) {
	return _showMasthead;
    }
}
