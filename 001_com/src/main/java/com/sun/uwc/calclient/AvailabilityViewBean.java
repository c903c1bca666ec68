/*
 * Builds the calendar availability page, which holds two HTML frames: one for data and one for
 * display. On beginDisplay it collects the request parameters and URL-encodes each name and value
 * into a "name=value&" string. It then appends that string as the query string of both frame URLs,
 * so each frame receives the parameters the outer page was called with. Construction, child
 * registration, child creation and display are traced through a logger obtained once in a static
 * initializer.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.view.DisplayField;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.JspDisplayEvent;
import com.meltatra.jato.view.html.HtmlFrame;
import com.sun.uwc.common.util.UWCLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AvailabilityViewBean extends ViewBeanBase {
    
    public static final String PAGE_NAME = "Availability";
    
    public static final String DEFAULT_DISPLAY_URL = "/uwc/calclient/availability.jsp";
    
    public static final String CHILD_HTMLFRAME_AVAIL_DATAPAGE = "availdataframe";
    public static final String CHILD_HTMLFRAME_AVAIL_DISPLAYPAGE = "availdisplayframe";
    
    /**
     * Instance field used only as the class label in entering and exiting log calls.
     */
    private String CLASS_NAME = "AvailabilityViewBean";
    
    private static Logger _availViewLogger = null;
    
    static {
        // Runs once at class load, so all instances share the "uwc.calclient" logger.
        _availViewLogger = UWCLogger.getLogger("uwc.calclient");
    }
    
    /**
     * Constructor for the calendar availability View Bean class
     *
     */
    public AvailabilityViewBean() {
        
        super(PAGE_NAME);
        
        _availViewLogger.entering(CLASS_NAME, "AvailabilityViewBean()");
        
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        
        registerChildren();
        
        _availViewLogger.exiting(CLASS_NAME, "AvailabilityViewBean()");
    }
    
    /**
     * register children
     */
    protected void registerChildren() {
        _availViewLogger.entering(CLASS_NAME, "registerChildren()");
        
        // The frame class is loaded on first registration and cached in htmlFrameClass; the second
        // registration reuses it.
        registerChild(CHILD_HTMLFRAME_AVAIL_DATAPAGE,(htmlFrameClass == null) ? (htmlFrameClass = loadClass("com.meltatra.jato.view.html.HtmlFrame")) : htmlFrameClass);        
        registerChild(CHILD_HTMLFRAME_AVAIL_DISPLAYPAGE,(htmlFrameClass == null) ? (htmlFrameClass = loadClass("com.meltatra.jato.view.html.HtmlFrame")) : htmlFrameClass);        
        
        _availViewLogger.exiting(CLASS_NAME, "registerChildren()");
    }
    
    /**
     * @param name child name
     *
     * @return the child view
     */
    protected View createChild(String name) {
        _availViewLogger.entering(CLASS_NAME, "createChild()");
        
        if (name.equals(CHILD_HTMLFRAME_AVAIL_DATAPAGE)) {
            // Frames start with a null value; beginDisplay later sets their URLs.
            return new HtmlFrame(this,CHILD_HTMLFRAME_AVAIL_DATAPAGE,null);        
        }
        else if (name.equals(CHILD_HTMLFRAME_AVAIL_DISPLAYPAGE)) {
            return new HtmlFrame(this,CHILD_HTMLFRAME_AVAIL_DISPLAYPAGE,null);        
        }
        else { 
            _availViewLogger.exiting(CLASS_NAME, "createChild()");
            return null;
        }
    }
    
    /**
     * @param event DisplayEvent
     * @throws ModelControlException - if primary model's execute method raised
     * ENSURE_OK_TO_DISPLAY exception
     */
    public void beginDisplay(DisplayEvent event) throws ModelControlException {
        
        // The base display runs first; the frame URLs are set only after it returns.
        super.beginDisplay(event);
        _availViewLogger.entering(CLASS_NAME, "beginDisplay()");
        
        /**
         * extract query string for use by frames
         */
        getRequestContext();
        // The cast requires a JspDisplayEvent; any other DisplayEvent type throws
        // ClassCastException here.
        HttpServletRequest req = (HttpServletRequest)(((JspDisplayEvent)event).getPageContext().getRequest());
        
        // These six request values are only written to the FINEST log and play no part in the
        // frame URLs.
        String contextPath = req.getContextPath();
        String queryString = req.getQueryString();
        String pathInfo = req.getPathInfo();
        String pathtranslated = req.getPathTranslated();
        String requesturi = req.getRequestURI();
        String servletpath = req.getServletPath();
        
        String urlArgs = null;        
        // getParameter returns only the first value of a repeated parameter, and order follows the
        // enumeration. Example: a=1 and b="x y" give "a=1&b=x+y&", trailing ampersand included.
        Enumeration e = req.getParameterNames();
        // A request with no parameters still produces a non-null empty string, so "?" is appended
        // to both URLs anyway.
        if (null != e) {
            NonSyncStringBuffer args = new NonSyncStringBuffer("");
            while (e.hasMoreElements()) {
                String name = (String)e.nextElement();
                if (_availViewLogger.isLoggable(Level.FINEST)) {
                    _availViewLogger.finest("urlArgs found: " + name + "=" + req.getParameter(name));
                }
                args.append(encodeArg(name));
                args.append("=");
                args.append(encodeArg(req.getParameter(name)));
                args.append("&");
            }
            urlArgs = args.toString();
        }
        
        if (_availViewLogger.isLoggable(Level.FINEST)) {
            _availViewLogger.finest("contextPath: " + contextPath);
            _availViewLogger.finest("queryString: " + queryString);
            _availViewLogger.finest("pathInfo: " + pathInfo);
            _availViewLogger.finest("pathTranslated: " + pathtranslated);
            _availViewLogger.finest("requestUri: " + requesturi);
            _availViewLogger.finest("servletPath: " + servletpath);
            _availViewLogger.finest("urlArgs: " + urlArgs);
        }
        
        // Relative URLs, resolved by the browser against the outer page's address.
        String dataframeURL = "../calclient/AvailabilityDataFrame";
        String displayframeURL = "../calclient/AvailabilityDisplayFrame";
        
        // Both frames receive the identical argument string.
        if (null != urlArgs) {
            dataframeURL += ("?" + urlArgs);
            displayframeURL += ("?" + urlArgs);
        }
        
        if (_availViewLogger.isLoggable(Level.FINEST)) {
            _availViewLogger.finest("dataframeURL: " + dataframeURL);
            _availViewLogger.finest("displayframeURL: " + displayframeURL);
        }
        
        ((DisplayField)getChild(CHILD_HTMLFRAME_AVAIL_DATAPAGE)).setValue(dataframeURL);
        ((DisplayField)getChild(CHILD_HTMLFRAME_AVAIL_DISPLAYPAGE)).setValue(displayframeURL);
        
        _availViewLogger.exiting(CLASS_NAME, "beginDisplay()");
    }
    
    /*
     * Invoke class.forName safely
     * @param className class name to be loaded
     *
     *@return the class
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch( ClassNotFoundException e ) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    /*
     * URL-encode a query string component
     */
    private static String encodeArg(String s) {
        // UTF-8 is a charset every Java platform must support, so the fallback that returns the
        // raw text is not reached in practice.
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return s;
        }
    }
    
    static Class htmlFrameClass;    
}
