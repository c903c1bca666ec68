/*
 * Builds the calendar toolbar pagelet, whose six static text children hold link targets for new
 * event, new task, availability, calendar search, import/export and print. On each display,
 * beginDisplay reads the hosting page's context attributes from page session, turns them into
 * query strings and fills the fields with URLs under the calclient context path. The print URL
 * comes from setPrintableUrl and defaults to "#". The beginXxxDisplay handlers return whether a
 * section is displayed: search is off on the ManageCalendar page, print is off on the Invitations
 * page, and the normal or anonymous toolbar is chosen by the user's anonymous status.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.RequestHandlingViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.JspDisplayEvent;
import com.meltatra.jato.view.html.HtmlDisplayField;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class CalToolBarPageletView extends RequestHandlingViewBase {
    // defining all the child display fields
    public static final String CHILD_NEW_EVENT_URL = "NewEventUrl";
    public static final String CHILD_NEW_TASK_URL = "NewTaskUrl";
    public static final String CHILD_AVAILABILITY_URL = "AvailabilityUrl";
    public static final String CHILD_SEARCH_CALENDARS_URL = "SearchCalendarsUrl";
    public static final String CHILD_IMPORT_EXPORT_URL = "ImportExportUrl";
    public static final String CHILD_PRINT_URL = "PrintUrl";

    /**
     * Shared by every instance and assigned once in the static initializer below.
     */
    private static transient Logger uwcLogger = null;
    private static transient String _methodTitle = null;
    /**
     * Print link target. It starts as "#" and changes only when setPrintableUrl gets a non-null
     * argument. beginDisplay copies it into the PrintUrl field, so setPrintableUrl must run before
     * display for a new value to appear.
     */
    private transient String _printUrl = "#";

    public static final String CLASS_NAME="CalToolBarPageletView";

    static {
        // Runs once when the class loads, so the logger is ready before any constructor or static
        // method uses it.
        if (uwcLogger==null) uwcLogger = UWCLogger.getLogger("uwc.calclient.view");
    }

    public CalToolBarPageletView(View parent, String name) {
        super(parent, name);
        // Registration happens during construction so the framework can ask createChild for these
        // children by name.
        registerChildren();
    }

    // register all child displayfields
    protected void registerChildren() {
        // Every child is a StaticTextField. The class object is looked up once and cached in
        // staticTextFieldClass. The names registered here must match the CHILD_ constants checked
        // in createChild.
        registerChild("NewEventUrl", staticTextFieldClass == null? (staticTextFieldClass = classForName("com.meltatra.jato.view.html.StaticTextField")): staticTextFieldClass);
        registerChild("NewTaskUrl", staticTextFieldClass == null? (staticTextFieldClass = classForName("com.meltatra.jato.view.html.StaticTextField")): staticTextFieldClass);
        registerChild("AvailabilityUrl", staticTextFieldClass == null? (staticTextFieldClass = classForName("com.meltatra.jato.view.html.StaticTextField")): staticTextFieldClass);
        registerChild("SearchCalendarsUrl", staticTextFieldClass == null? (staticTextFieldClass = classForName("com.meltatra.jato.view.html.StaticTextField")): staticTextFieldClass);
        registerChild("ImportExportUrl", staticTextFieldClass == null? (staticTextFieldClass = classForName("com.meltatra.jato.view.html.StaticTextField")): staticTextFieldClass);
        registerChild("PrintUrl", staticTextFieldClass == null? (staticTextFieldClass = classForName("com.meltatra.jato.view.html.StaticTextField")): staticTextFieldClass);
    }

    /**
     * Returns null for any name other than the six constants. Only the print field gets an initial
     * value (_printUrl); the others stay empty until beginDisplay sets them.
     */
    protected View createChild(String name) {
        if (name.equals(CHILD_NEW_EVENT_URL)) {
            return new StaticTextField(this, CHILD_NEW_EVENT_URL, null);
        } else if (name.equals(CHILD_NEW_TASK_URL)) {
            return new StaticTextField(this, CHILD_NEW_TASK_URL, null);
        } else if (name.equals(CHILD_AVAILABILITY_URL)) {
            return new StaticTextField(this, CHILD_AVAILABILITY_URL, null);
        } else if (name.equals(CHILD_SEARCH_CALENDARS_URL)) {
            return new StaticTextField(this, CHILD_SEARCH_CALENDARS_URL, null);
        }else if (name.equals(CHILD_IMPORT_EXPORT_URL)) {
            return new StaticTextField(this, CHILD_IMPORT_EXPORT_URL, null);
        } else if (name.equals(CHILD_PRINT_URL)) {
            return new StaticTextField(this, CHILD_PRINT_URL, _printUrl);
        } else{
            return null;
        }
    }

    public void beginDisplay(DisplayEvent event)
	throws ModelControlException {

	super.beginDisplay(event);

	uwcLogger.entering(CLASS_NAME,"beginDisplay()");

	// getting the jsp page context so that we can retrieve the httpServletRequest from it
	PageContext pageContext = ((JspDisplayEvent)event).getPageContext();
	HttpServletRequest httpServletRequest = (HttpServletRequest)pageContext.getRequest();

	String ctx = UWCUtils.getContextPathPrefix(getRequestContext());
	// getPageSessionMap collects the parent view bean's page session attributes named in
	// VIEW_CONTEXT_PARAMS. These are handed, with the request, to build the query string appended
	// to most links. A null result becomes empty, so the URLs then end in a bare '?'.
	String ctxQueryString=UWCUtils.getCtxQueryString(httpServletRequest,CalToolBarPageletView.getPageSessionMap((ViewBeanBase)this.getParentViewBean(),UWCConstants.VIEW_CONTEXT_PARAMS),UWCConstants.VIEW_CONTEXT_PARAMS,false);
	if (null==ctxQueryString) {
	    ctxQueryString="";
	}

        // A second query string, built from the VIEW_CXT_PARAMS_WITHOUT_CALID_N_CALTYPE attribute
        // list and used only for the search link.
        String ctxQueryStringWithoutCalAndInvId=UWCUtils.getCtxQueryString(httpServletRequest,CalToolBarPageletView.getPageSessionMap((ViewBeanBase)this.getParentViewBean(),UWCConstants.VIEW_CXT_PARAMS_WITHOUT_CALID_N_CALTYPE),UWCConstants.VIEW_CXT_PARAMS_WITHOUT_CALID_N_CALTYPE,false);
        if(null==ctxQueryStringWithoutCalAndInvId){
            ctxQueryStringWithoutCalAndInvId = "";
        }

	// Each URL is context prefix + calclient page + '?' + query string; for example, prefix
	// "/uwc/" and query "a=1" give "/uwc/calclient/EditEvent?a=1".
	String newEventUrlStr = new StringBuffer().append(ctx).append("calclient/EditEvent?").append(ctxQueryString).toString();
	String newTaskUrlStr = new StringBuffer().append(ctx).append("calclient/NewTask?").append(ctxQueryString).toString();
	String availabUrlStr = new StringBuffer().append(ctx).append("calclient/Availability?").append(ctxQueryString).toString();
        // The search link targets the parent view's own name, so it points back at whatever page
        // hosts this toolbar.
        String searchCalendarsURLStr = new StringBuffer().append(ctx).append("calclient/").append(getParent().getName()).append("?").append(ctxQueryStringWithoutCalAndInvId).toString();
        String importExportURLStr = new StringBuffer().append(ctx).append("calclient/ImportExport?").append(ctxQueryString).toString();

	//Setting the values to corresponding static text fields
	((HtmlDisplayField)getChild(CHILD_NEW_EVENT_URL)).setValue(newEventUrlStr);
	((HtmlDisplayField)getChild(CHILD_NEW_TASK_URL)).setValue(newTaskUrlStr);
	((HtmlDisplayField)getChild(CHILD_AVAILABILITY_URL)).setValue(availabUrlStr);
	((HtmlDisplayField)getChild(CHILD_SEARCH_CALENDARS_URL)).setValue(searchCalendarsURLStr);
	((HtmlDisplayField)getChild(CHILD_IMPORT_EXPORT_URL)).setValue(importExportURLStr);
	((HtmlDisplayField)getChild(CHILD_PRINT_URL)).setValue(_printUrl);

	uwcLogger.exiting(CLASS_NAME,"beginDisplay()");
    }

    /**
     * Display handler that returns false only when the hosting page is named ManageCalendar, and
     * true otherwise.
     */
    public boolean beginShowSearchCalendarsDisplay(ChildDisplayEvent event) {
        boolean dispStatus = true;
        if ("ManageCalendar".equals(getParent().getName())) {
            dispStatus = false;
        }
        return dispStatus;
    }
    /**
     * Same pattern for the print section, which returns false only on the Invitations page.
     */
    public boolean beginShowPrintableDisplay(ChildDisplayEvent event) {
        boolean dispStatus = true;
        if ("Invitations".equals(getParent().getName())) {
            dispStatus = false;
        }
        return dispStatus;
    }
    /**
     * This handler and beginAnonymousToolBarDisplay return opposite results of the same check, so
     * only one of the two returns true for a request.
     */
    public boolean beginNormalToolBarDisplay(ChildDisplayEvent event) {
        return (!UWCUserHelper.isAnonymous(getRequestContext()));
    }

    public boolean beginAnonymousToolBarDisplay(ChildDisplayEvent event) {
        return UWCUserHelper.isAnonymous(getRequestContext());
    }

    /**
     * A null argument is ignored and the previous URL is kept.
     */
    public void setPrintableUrl(String printUrl){
        if(printUrl!=null){
            _printUrl=printUrl;
        }
    }

    /**
     * Returns null when viewbean or attrnames is null or attrnames is empty. Otherwise it returns
     * a new map holding only the attributes whose page session value is non-null, so the map can
     * be empty. For example, names {a, b} with only a set give {a=value}.
     */
    public static HashMap getPageSessionMap(ViewBeanBase viewbean,String[] attrnames){
        HashMap map = null;
        if(null==viewbean || null==attrnames)
            return map;
        if(attrnames.length<1){
            return null;
        }
        map=new HashMap();
        for(int i=0;i<attrnames.length;i++){
            Object obj=viewbean.getPageSessionAttribute(attrnames[i]);
            if(null!=obj){
                map.put(attrnames[i],obj);
            }
        }
        return map;
    }

    static Class staticTextFieldClass;

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so the lazy caching
     * expressions in registerChildren need no try block.
     */
    static Class classForName(String className) {
	try {
	    return Class.forName(className);
        } catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
