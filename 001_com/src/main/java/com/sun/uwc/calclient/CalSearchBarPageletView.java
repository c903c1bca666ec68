package com.sun.uwc.calclient;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.RequestHandlingViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.meltatra.jato.view.html.Button;
import com.meltatra.jato.view.html.StaticTextField;
import com.meltatra.jato.view.html.TextField;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Pagelet view with a search field for events.
 * Notes :
 *  - beginDisplay fills the search field from the request parameter or the
 *    page session of the parent view bean, and computes the url of the
 *    events view.
 *  - handleSearchEventsRequest copies the view context values of the request
 *    or the parent view bean, together with the search string, into the
 *    events view bean and forwards to it.
 */
public class CalSearchBarPageletView
    extends RequestHandlingViewBase {
    
    //
    //---------- Child View Names ----------
    // 
    
    /** Name of child. */
    public static final String CHILD_SEARCH_EVENTS_TEXT = 
        "SearchEventsText";
    
    /** Name of child SearchButton. */
    public static final String CHILD_SEARCH_EVENTS = 
        "SearchEvents";
    
    /** Name of child holding the events view url. */
    public static final String CHILD_SEARCH_EVENTS_VIEW_URL = 
        "SearchEventsViewUrl";
    
    /** Uwc Logger. */
    private static Logger uwcLogger = UWCLogger.getLogger("uwc");
    
    /**
    * Class Name of this view.
    */
    public static final String CLASS_NAME = "CalSearchBarPageletView";
    
    /**
     * The events view bean is loaded by this name through reflection, so it must match the class
     * name exactly.
     */
    public static final String MANAGE_EVENTS_VIEW_BEAN =
        "com.sun.uwc.calclient.EventsViewBean";
    
    /** 
     * Constructor for the view.
     * @param parent parent view.
     * @param name name of the view.
     */
    public CalSearchBarPageletView(
        View parent,
        String name
        ) {
        super(parent, name);
        registerChildren();
    }
    
    /** 
     * Register children.
     */    
    protected void registerChildren() {
        registerChild(CHILD_SEARCH_EVENTS_TEXT, textFieldClass == null ? 
            (textFieldClass = classForName ("com.meltatra.jato.view.html.TextField")) : textFieldClass);
        registerChild(CHILD_SEARCH_EVENTS, buttonClass == null ? 
            (buttonClass = classForName ("com.meltatra.jato.view.html.Button")) : buttonClass);
        registerChild(CHILD_SEARCH_EVENTS_VIEW_URL, staticTextFieldClass  == null ? 
            (staticTextFieldClass = classForName ("com.meltatra.jato.view.html.StaticTextField")) : staticTextFieldClass);
    }
    
    /** 
     * Creates children.
     */
    protected View createChild(String name) {
        if (name.equals(CHILD_SEARCH_EVENTS_TEXT)) {
            TextField tf =  new TextField(
                this,
                name,
                ""
                );
            
            return tf;
        } else if (name.equals(CHILD_SEARCH_EVENTS)) {
            Button searchButton = new Button(
                this,
                name,
                "Search"
                );
            
            // The localized label replaces the "Search" fallback only when one is found.
            String locTTText = UWCUserHelper.getLocalizedLabel(getRequestContext(),
                                                               "SearchEvents",
                                                               "uwc-calclient-toolbar-");
            if (null != locTTText) {
                searchButton.setValue(locTTText);
            }

            // The tooltip text is placed inside a double-quoted title attribute as it is. A double
            // quote in the localized string would end the attribute early.
            searchButton.setExtraHtml("title=\"" + 
                UWCUserHelper.getLocalizedStringLabel(getRequestContext(),
                "uwc-calclient-toolbar-tooltip-SearchEvents", "Search Events")  + 
                 "\"");
            
            return searchButton;
        }  else if (name.equals(CHILD_SEARCH_EVENTS_VIEW_URL)) {
            StaticTextField stf = new StaticTextField(this,
                                                      CHILD_SEARCH_EVENTS_VIEW_URL,
                                                      "");
            return stf;
        }
        return null;
    }
    
    public void beginDisplay (DisplayEvent event)
        throws ModelControlException {
        // Unlike the quick navigation pagelet, the parent display runs first here, before the
        // children are filled.
        super.beginDisplay(event);
        uwcLogger.entering(CLASS_NAME, "beginDisplay()");
        
        ViewBeanBase parent = (ViewBeanBase) getParentViewBean();
        HttpServletRequest req = getRequestContext().getRequest();
        
        // Get the search string from the request.
        String searchStr = req.getParameter("searchString");
        
        if(uwcLogger.isLoggable(Level.FINEST))
            uwcLogger.finest("Search text set to url param value: " + searchStr);
        // If its not passed as parameter get it from the page session.
        if (null == searchStr) {
            searchStr = (String) parent.getPageSessionAttribute(
                "searchString");
            if(uwcLogger.isLoggable(Level.FINEST))
                uwcLogger.finest("Search text set to page session value: " + searchStr);            
        }
        if (null != searchStr) {
            TextField tf = ((TextField) getChild (CHILD_SEARCH_EVENTS_TEXT));
            tf.setValue(searchStr);
        }
        
        // Calculate the events view url from the view context params
        // without the search string.
        ArrayList arrList = new ArrayList();
        // The search string is dropped, compared case-insensitively, so the events url keeps the
        // view context without the current search.
        for (int i = 0; i < UWCConstants.VIEW_CONTEXT_PARAMS.length; i++) {
            if (false == UWCConstants.VIEW_CONTEXT_PARAMS[i].equalsIgnoreCase("searchString"))
                arrList.add(UWCConstants.VIEW_CONTEXT_PARAMS[i]);
        }
        // Passing a zero-length String array makes toArray return a String[] instead of an
        // Object[].
        String [] paramsWithoutSearchString = (String[])arrList.toArray(UWCConstants.ZERO_STRING_ARRAY);
        
        String calQueryParams = UWCUtils.getCtxQueryString(req,
                    CalToolBarPageletView.getPageSessionMap((ViewBeanBase)getParentViewBean(),
                                                  paramsWithoutSearchString)
                                                           ,paramsWithoutSearchString, false);
        // A null query string becomes empty, so the url then ends with a bare "?".
        if(null == calQueryParams)
            calQueryParams = "";
        
        String searchEventsViewUrl = UWCUtils.getContextPathPrefix(getRequestContext()) +
            "calclient/Events?" + calQueryParams;
        
        StaticTextField stf = (StaticTextField)getChild(CHILD_SEARCH_EVENTS_VIEW_URL);
        stf.setValue(searchEventsViewUrl);
        uwcLogger.exiting(CLASS_NAME, "beginDisplay()");
    }
    
    /** 
     * Handler for the submit request.
     * @param event jato RequestInvocationEvent.
    */
    public void handleSearchEventsRequest(RequestInvocationEvent event)
        throws ServletException, IOException {
        uwcLogger.entering(CLASS_NAME, "handleSearchEventsRequest()");
        
        String searchString = (String) getDisplayFieldValue(
            CHILD_SEARCH_EVENTS_TEXT);
        if(uwcLogger.isLoggable(Level.FINEST))
            uwcLogger.finest("Search text from form submit: " + searchString);
        
        // Get reference to the events view bean.
        ViewBeanBase cvb = null;
        Class vbclass = null;      
        // If the events view bean class is missing, an error page is shown and no forward happens.
        try {
            vbclass = Class.forName(CalSearchBarPageletView.MANAGE_EVENTS_VIEW_BEAN);
        } catch(ClassNotFoundException cfe) {
            if (uwcLogger.isLoggable(Level.WARNING)) {
                uwcLogger.warning(
                "ERROR: Couln't get the java class for " + CalSearchBarPageletView.MANAGE_EVENTS_VIEW_BEAN +
                ". Reason: " + cfe);
            }
            // Show an error Page.
            UWCApplicationHelper.forwardToErrorPage(getRequestContext(),
                "cant-serve-request", "uwc-common-error-");
            return;
        }

        cvb = (ViewBeanBase) getViewBean(vbclass);
        
        String [] queryParams = UWCConstants.VIEW_CONTEXT_PARAMS;
        ViewBeanBase parent = (ViewBeanBase) getParentViewBean();
        HttpServletRequest req = getRequestContext().getRequest();
        // For each key, the request parameter is used before the parent's page session. A key
        // found in neither is not set on the events view bean.
        for (int i=0; i < queryParams.length; i++) {
            String val = req.getParameter(queryParams[i]);
            if(null == val)
                val = (String) parent.getPageSessionAttribute(queryParams[i]);
            if (null != val) {
                cvb.setPageSessionAttribute(queryParams[i], val);
            }
        }
        
        // Set the search string into the events view bean's pageSession, URL-encoded as the
        // events view bean stores it and decodes it.
        cvb.setPageSessionAttribute("searchString",
            null == searchString ? null : URLEncoder.encode(searchString, "UTF-8"));
        // Forward to the events view bean.
        cvb.forwardTo(event.getRequestContext());
        
        // Remove the parameters from the events view bean again.
        for (int i=0; i < queryParams.length; i++) {
            // This runs after the forward has returned. It removes every key set above from the
            // events view bean's page session, whether or not it was set.
            cvb.removePageSessionAttribute(queryParams[i]);
        }
        cvb.removePageSessionAttribute("searchString");
        
        uwcLogger.exiting(CLASS_NAME, "handleSearchEventsRequest()");
    }
    
    /**
     * Loads a class by name, throwing <code>NoClassDefFoundError</code>
     * if it cannot be found.
     */
    
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    /**
     * These Class objects are cached lazily by registerChildren and shared by all instances.
     */
    static Class textFieldClass;
    static Class buttonClass;
    static Class staticTextFieldClass;
}
