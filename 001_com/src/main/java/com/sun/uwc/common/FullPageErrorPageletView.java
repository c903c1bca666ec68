/*
 * Shows a full-page error built from up to three message keys that the parent page left as
 * page-session attributes. Each key that is present is localized, written into its matching static
 * text child, and then removed from the page session, so that message is shown only once. The
 * children are registered in the constructor and built on demand by createChild. beginDisplay
 * reads the parent's page session, so this pagelet needs a ViewBean parent.
 */
package com.sun.uwc.common;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.RequestHandlingViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBean;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.uwc.common.util.UWCLogger;

import java.util.logging.Logger;

/**
 *  Pagelet displaying a full page error.
 */
public class FullPageErrorPageletView extends RequestHandlingViewBase

{
    ////////////////////////////////////////////////////////////////////////////
    // Child view names
    ////////////////////////////////////////////////////////////////////////////
    /** child name for the full page Error summary */
    public static final String CHILD_ERROR_SUMMARY = "FullPageErrorSummary";
    /** child name for the error message sub place holder1 */
    public static final String CHILD_ERROR_SUB_TITLE= "FullPageErrorSubTitle";
    /** child name for the error message sub place holder2*/
    public static final String CHILD_ERROR_DESCRIPTION = "FullPageErrorDescription";   


    /**
     * Static and transient, so one logger is shared by every instance and is left out when the
     * view is serialized.
     */
    private static transient Logger _log = null;

    static {
        _log = UWCLogger.getLogger("uwc.calclient.view");
    }

    /**
     * Constructor.
     *
     */
    public FullPageErrorPageletView(View parent, String name)
    {
        super(parent, name);
        // Registers the three child names so the framework can resolve them through createChild
        // when they are first requested.
        registerChildren();
    }


    /**
     * Registers the child views.
     */
    protected void registerChildren() {
        registerChild(CHILD_ERROR_SUMMARY, StaticTextField.class);
        registerChild(CHILD_ERROR_SUB_TITLE, StaticTextField.class);
        registerChild(CHILD_ERROR_DESCRIPTION, StaticTextField.class);
    }  


     /**
       * Creates child views.
       * @param name name of the child view
       * @return the newly created child view
       */
    protected View createChild(String name) {
        if (CHILD_ERROR_SUMMARY.equals(name)) {
            // Each child starts with an empty value, so a field whose attribute is absent renders
            // blank.
            View child = new StaticTextField(this, CHILD_ERROR_SUMMARY,"");
            return child;
        } 
        else if (CHILD_ERROR_SUB_TITLE.equals(name)) {
            View child = new StaticTextField(this, CHILD_ERROR_SUB_TITLE,"");
            return child;
        }
        else if (CHILD_ERROR_DESCRIPTION.equals(name)) {
            View child = new StaticTextField(this, CHILD_ERROR_DESCRIPTION,"");
            return child;
        }
	else
	    return null;
    }


  
    /**
     * Called before the page display begins.
     *
     * @param event the display event.
     */
    public void beginDisplay(DisplayEvent event)
        throws ModelControlException {
	RequestContext ctx = getRequestContext();
	// Throws ClassCastException if the parent is not a ViewBean.
	ViewBean parent = (ViewBean)getParent();
	String tmp = (String)parent.getPageSessionAttribute("UWCFullPageErrorSummary");
	if (null != tmp) {
		// The stored attribute is a message key; the field shows its localized text, not the raw
		// key.
		String msg = UWCUserHelper.getLocalizedStringLabel(ctx,tmp,"");
		setDisplayFieldValue(CHILD_ERROR_SUMMARY, msg);
		// Removing the attribute after use keeps the error from showing again on a later display
		// of the same page.
		parent.removePageSessionAttribute("UWCFullPageErrorSummary");
		// The raw key, not the localized text, is logged at FINEST.
		_log.finest("FullPageError: SUMMARY set to: ");
		_log.finest(tmp);
	}
	// Each attribute is checked on its own, so any subset of summary, subtitle and description can
	// be shown.
	tmp = (String)parent.getPageSessionAttribute("UWCFullPageErrorSubTitle");
	if (null != tmp) {
		String msg = UWCUserHelper.getLocalizedStringLabel(ctx,tmp,"");
		setDisplayFieldValue(CHILD_ERROR_SUB_TITLE, msg);
		parent.removePageSessionAttribute("UWCFullPageErrorSubTitle");
		_log.finest("FullPageError: SUB_TITLE set to: ");
		_log.finest(tmp);
	}
	tmp = (String)parent.getPageSessionAttribute("UWCFullPageErrorDescription");
	if (null != tmp) {
		String msg = UWCUserHelper.getLocalizedStringLabel(ctx,tmp,"");
		setDisplayFieldValue(CHILD_ERROR_DESCRIPTION, msg);
		parent.removePageSessionAttribute("UWCFullPageErrorDescription");
		_log.finest("FullPageError: DESCRIPTION, set to: ");
		_log.finest(tmp);
	}
    }
}
