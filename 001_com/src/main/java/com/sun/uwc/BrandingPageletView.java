/*
 * Inserts a branding HTML fragment into a JSP page when the framework begins displaying this
 * pagelet. beginBrandingPageletViewDisplay reads the fragment's path from the user's preferences
 * under the key "uwc-branding" and includes that path through the page context. It falls back to
 * the built-in path when there are no preferences, when the key has no value, or when the lookup
 * fails. The view registers no children of its own, and beginDisplay only adds entry and exit log
 * records around the base class's setup.
 */
package com.sun.uwc;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.RequestHandlingViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.JspChildDisplayEvent;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class BrandingPageletView extends RequestHandlingViewBase {

    private HashMap pgKeys = new HashMap();

    public static final String CLASS_NAME = "BrandingPageletView";
    private static Logger uwcLogger = null;

    static {
        uwcLogger = UWCLogger.getLogger("uwc");
    }

    public BrandingPageletView(
        View parent,
        String name) {
        super(parent, name);

        registerChildren();
    }

    protected void registerChildren() {
    }

    /**
     * Because registerChildren registers nothing, every name, known or not, gets null here.
     */
    protected View createChild(String name) {
        View child = null;

        return child;
    }

    public void mapRequestParameters(HttpServletRequest request)
        throws ModelControlException {
        super.mapRequestParameters(request);
    }

    public boolean beginBrandingPageletViewDisplay(ChildDisplayEvent event)
        throws ServletException, IOException {

        String brandingFile = "/uwc/common/branding.html";
        String defaultBrandingFile = brandingFile;
        try { 
            UWCPreferences rb=UWCUserHelper.getResourceBundle(getRequestContext());
            // A null preference bundle, a null value for the key and any exception all end at the
            // default path, so brandingFile is never null when it reaches include.
            if (null == rb)
                brandingFile = defaultBrandingFile;
            else {
                // The default passed to get already covers a missing key, and the null check below
                // also catches an explicit null value.
                brandingFile = rb.get("uwc-branding",defaultBrandingFile);
                if (null == brandingFile) {
                    brandingFile = defaultBrandingFile;
                }
            }
        } catch (Exception e) {
            // Fall back to the default branding file on any lookup failure
            brandingFile = defaultBrandingFile;
        }

        // The cast needs the event to come from a JSP tag, since only that event type carries a
        // page context; any other event type fails here with a ClassCastException.
        JspChildDisplayEvent jev = (JspChildDisplayEvent) event;
        PageContext pageContext = jev.getPageContext();
        // Flush the JspWriter
        pageContext.getOut().flush();
        pageContext.include(brandingFile);

        return true;
    }

    public void beginDisplay(DisplayEvent event) throws ModelControlException {
        super.beginDisplay(event);
        uwcLogger.entering(CLASS_NAME, "beginDisplay()");
        uwcLogger.exiting(CLASS_NAME, "beginDisplay()");
    }
}
