/*
 * Lays out the page for creating or editing a calendar group as two frames and a banner text. The
 * constructor registers the three children by name and class, and createChild builds each one when
 * it is first requested. beginDisplay sends anonymous users to the default view. For everyone else
 * it copies every request parameter, URL-encoded, into the query of the data frame URL. It then
 * picks the buttons page and banner text by whether a "calGroup" parameter is present, and sets
 * those values on the children for the JSP to render.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.view.DisplayField;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.JspDisplayEvent;
import com.meltatra.jato.view.html.HtmlFrame;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * This ViewBean is used to create a layout for the
 * creation or editing of a group calender
 */
public class EditCalGroupViewBean extends ViewBeanBase {

    /**
     * This is the name of the page
     */
    public static final String PAGE_NAME = "EditCalGroup";

    /**
     * This is the default url(JSP) of the page
     */
    public static final String DEFAULT_DISPLAY_URL = "/uwc/calclient/EditCalGroup.jsp";

    /** Child Display Fields */
    public static final String CHILD_EDIT_CAL_GROUP_DATA = "EditCalGroupData";
    public static final String CHILD_EDIT_CAL_GROUP_BUTTONS = "EditCalGroupButtons";
    public static final String CHILD_VIEW_BANNER = "ViewBanner";

    //the logger
    private static transient Logger _log = UWCLogger.getLogger("uwc.calclient");

    //The CLASS_NAME constant is used by logging statements to display the
    //"Class Name" part of the logging output.
    private static final transient String CLASS_NAME = "EditCalGroupViewBean";

    /**
     * Class objects are cached across all instances and filled on first registration through
     * classForName; both frame children reuse htmlFrameClass.
     */
    static Class htmlFrameClass;
    static Class staticTextFieldClass;

    /**
     * The constructor defines the name of the page
     */
    public EditCalGroupViewBean() {
        super(PAGE_NAME);
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        registerChildren();
    }

    /**
     * Registers a child of this view
     */
    protected void registerChildren() {

        //display fields
        registerChild(CHILD_EDIT_CAL_GROUP_DATA, (htmlFrameClass == null) ?
            (htmlFrameClass = classForName(
            "com.meltatra.jato.view.html.HtmlFrame")) :
            htmlFrameClass); 

        registerChild(CHILD_EDIT_CAL_GROUP_BUTTONS, (htmlFrameClass == null) ?
            (htmlFrameClass = classForName(
            "com.meltatra.jato.view.html.HtmlFrame")) :
            htmlFrameClass); 

        registerChild(CHILD_VIEW_BANNER, (staticTextFieldClass == null) ?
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

        // Each call builds a new child; a name matching none of the three constants returns null.
        if (name.equals(CHILD_EDIT_CAL_GROUP_DATA)) {
            child = new HtmlFrame(this, CHILD_EDIT_CAL_GROUP_DATA, null);
        } else if (name.equals(CHILD_EDIT_CAL_GROUP_BUTTONS)) {
            child = new HtmlFrame(this, CHILD_EDIT_CAL_GROUP_BUTTONS, null);
        } else if (name.equals(CHILD_VIEW_BANNER)) {
            child = new StaticTextField(this, name, null);
        }

        return child;

    }

    public void beginDisplay(DisplayEvent event) throws ModelControlException {
        final String FX = "beginDisplay()";
        _log.entering(CLASS_NAME,FX);
        
        // The superclass display runs before the anonymous check, so it happens even for users who
        // are then redirected.
        super.beginDisplay(event);

        if (UWCUserHelper.isAnonymous(getRequestContext())) {
            UWCApplicationHelper.redirectToDefaultView(getRequestContext(), false);
            // Returning here leaves the three children without the URLs and banner set below.
            return;
        }

        RequestContext requestContext = getRequestContext();
        // The cast requires the display to come from a JSP; any other DisplayEvent type throws
        // ClassCastException.
        HttpServletRequest request = (HttpServletRequest) ((JspDisplayEvent) event).getPageContext().getRequest();
        UWCUtils.getContextPathPrefix(requestContext);

        String calGroupId = request.getParameter("calGroup");
        String queryString  = null;

        Enumeration paramNames = request.getParameterNames();
        // Each parameter becomes name=value followed by '&', so a non-empty result always ends in
        // '&'. For example, calGroup=a b and x=1 give "calGroup=a+b&x=1&", in the order the
        // request enumerates them. An empty enumeration still yields a non-null empty string.
        if (null != paramNames) {
            NonSyncStringBuffer buffer = new NonSyncStringBuffer(256);
            while(paramNames.hasMoreElements()) {
                String name = (String) paramNames.nextElement();
                buffer.append(encodeQueryComponent(name));
                buffer.append("=");
                buffer.append(encodeQueryComponent(request.getParameter(name)));
                buffer.append("&");
            }
            queryString = buffer.toString();
        }

        String dataURL = "../calclient/" + CHILD_EDIT_CAL_GROUP_DATA;
        String buttonsURL    = null;
        String bannerString  = null;
        
        // An empty query string still passes this test, giving a URL that ends in '?'.
        if (null != queryString) {
            dataURL = dataURL + "?" + queryString;
        }

        // Only a missing calGroup parameter means a new group; any value, even an empty one,
        // selects the edit buttons and banner.
        if (null == calGroupId) {
            buttonsURL = "../uwc/js/" + "NewCalGroupButtons.jsp";
            bannerString = UWCUserHelper.getLocalizedStringLabel(requestContext,
                    "uwc-calclient-new-calgroup-Banner",
                    "New Calendar Group");
        } else {
            buttonsURL = "../uwc/js/" + "EditCalGroupButtons.jsp";
            bannerString = UWCUserHelper.getLocalizedStringLabel(requestContext,
                    "uwc-calclient-edit-calgroup-Banner",
                    "Edit Calendar Group");
        }

        ((DisplayField) getChild(CHILD_EDIT_CAL_GROUP_DATA)).setValue(dataURL);
        ((DisplayField) getChild(CHILD_EDIT_CAL_GROUP_BUTTONS)).setValue(buttonsURL);
        ((DisplayField) getChild(CHILD_VIEW_BANNER)).setValue(bannerString);
        _log.exiting(CLASS_NAME,FX);
    }

    /**
     * Null values pass through unchanged. Otherwise UTF-8 form encoding turns spaces into '+' and
     * escapes '&' and '=' as %26 and %3D, so a name or value cannot break the name=value& layout.
     */
    private static String encodeQueryComponent(String value) {
        if (null == value) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support; the exception is rethrown
            // unchecked so callers need not declare it.
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so it can be called
     * inline within the registerChild expressions.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
