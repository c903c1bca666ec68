/*
 * Prepares the calendar search page: anonymous users are redirected away, then two frame children
 * and a title field get values built from the request. Every request parameter is URL-encoded into
 * a query string that is appended to the SearchCalendarData URL, after isFreshRequest=true. The
 * searchMode parameter chooses which buttons page the second frame loads and which localized title
 * shows. Children are registered in the constructor and built on demand by createChild.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.html.HtmlFrame;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.util.UWCLogger;

public class SearchCalendarViewBean
	extends com.meltatra.jato.view.ViewBeanBase
{
	public static final String PAGE_NAME = "SearchCalendar";
	public static final String DEFAULT_DISPLAY_URL = "/uwc/calclient/SearchCalendar.jsp";
    public static final java.lang.String CHILD_SEARCH_CALENDAR_DATA = "SearchCalendarData";
    public static final java.lang.String CHILD_SEARCH_CALENDAR_BUTTONS = "SearchCalendarButtons";
    public static final java.lang.String CHILD_VIEW_WINDOW_TITLE = "ViewWindowTitle";
    
    private static transient java.util.logging.Logger _log = null;
	
	static {
		_log = UWCLogger.getLogger ("uwc.calclient");
	}
	
    private static final transient String CLASS_NAME = "SearchCalendarViewBean";
    /**Creates a new SearchCalendarViewBean object.
	 *
	 */
	public SearchCalendarViewBean() {
		super(PAGE_NAME);
		setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
		registerChildren();
	} //SearchCalendarViewBean.SearchCalendarViewBean()
	
	protected void registerChildren()
    {
        // Both frames share one cached HtmlFrame class object.
        registerChild(CHILD_SEARCH_CALENDAR_DATA, htmlFrameClass == null ? (htmlFrameClass =
            loadClass("com.meltatra.jato.view.html.HtmlFrame")) : htmlFrameClass);
        registerChild(CHILD_SEARCH_CALENDAR_BUTTONS, htmlFrameClass == null ? (htmlFrameClass =
            loadClass("com.meltatra.jato.view.html.HtmlFrame")) : htmlFrameClass);
        registerChild(CHILD_VIEW_WINDOW_TITLE, staticTextFieldClass == null ? (staticTextFieldClass =
            loadClass("com.meltatra.jato.view.html.StaticTextField")) : staticTextFieldClass);
    } //SearchCalendarViewBean.registerChildren()
	
	protected View createChild(String childName) {
		
		// childName must not be null here, since equals is called on it.
		if (childName.equals (CHILD_SEARCH_CALENDAR_DATA)) {
            return new HtmlFrame(this, CHILD_SEARCH_CALENDAR_DATA, null);
        } else if (childName.equals (CHILD_SEARCH_CALENDAR_BUTTONS)) {
            return new HtmlFrame(this, CHILD_SEARCH_CALENDAR_BUTTONS, null);
		} else if (childName.equals (CHILD_VIEW_WINDOW_TITLE)) {
            return new StaticTextField(this, childName, null);
		}
        return null;
	} //SearchCalendarViewBean.createChild()

	public void beginDisplay(com.meltatra.jato.view.event.DisplayEvent event)
		    throws com.meltatra.jato.model.ModelControlException {
				
				_log.entering (CLASS_NAME, "beginDisplay()");
				
				// The base display runs before the anonymous check, so it happens even for
				// redirected users.
				super.beginDisplay(event);
				
				// An anonymous user is sent to the default view and returns early, leaving the
				// three children without values.
				if (UWCUserHelper.isAnonymous (getRequestContext())) {
					UWCApplicationHelper.redirectToDefaultView (getRequestContext (), false);
					return;
				} //end anonymous check

				RequestContext ctx = getRequestContext();
				
				// The cast requires a JSP display event, which carries the page's servlet request.
				javax.servlet.http.HttpServletRequest request = (javax.servlet.http.HttpServletRequest) ((com.meltatra.jato.view.event.JspDisplayEvent) event).getPageContext().getRequest();
				
				//searchMode can have two values: "view"/"subscribe"
				String searchMode = request.getParameter("searchMode");
				
				// Stays null when the request offers no parameter enumeration, and is then treated
				// as an empty string below.
				String reqParamStr = null;

				java.util.Enumeration paramNames = request.getParameterNames();			
				if (null != paramNames) {
					
					NonSyncStringBuffer nsb = new NonSyncStringBuffer(256);
					nsb.append("");
					
					String charset = request.getCharacterEncoding();
					// When the request declares no encoding, names and values are encoded as
					// UTF-8.
					if (null == charset) {
						charset = "UTF-8";
					}
				
					// Only the first value of each parameter is kept, and every pair ends with
					// '&': parameters a=1 and b="x y" give "a=1&b=x+y&".
					while (paramNames.hasMoreElements()) {
						String paramName = (String) paramNames.nextElement();
						
						nsb.append(urlEncode(paramName, charset)).append("=")
							.append(urlEncode(request.getParameter(paramName), charset)).append("&");
					}

					reqParamStr = nsb.toString();
				}

					//populate search calendar data form
					
					String urlSearchCalendarData = null;
					String urlSearchCalendarButtons = null;
					String secondParameter = null;
					String windowTitle = null;
					NonSyncStringBuffer tmpBuffer = null;
					tmpBuffer = new NonSyncStringBuffer (128);
					// With parameters giving "searchMode=view&", the result is
					// "../calclient/SearchCalendarData?isFreshRequest=true&searchMode=view&",
					// trailing '&' included.
					tmpBuffer.append ("../calclient/SearchCalendarData?");
					tmpBuffer.append ("isFreshRequest");
					tmpBuffer.append ("=");
					tmpBuffer.append ("true");
					tmpBuffer.append ("&");
					tmpBuffer.append( null == reqParamStr ? "" : reqParamStr );
					urlSearchCalendarData = tmpBuffer.toString();
					
					// Matching ignores case; a missing or unknown mode takes the final branch,
					// which uses the same title key as "view" but a different buttons page.
					if( "subscribe".equalsIgnoreCase (searchMode) ){
						urlSearchCalendarButtons = 
										"../uwc/js/SubscribeCalendarButtons.jsp";
						windowTitle = UWCUserHelper.getLocalizedStringLabel (
										ctx, 
										"uwc-calclient-searchcalendar-Subscribe-Title", 
										"Subscribe to Calendar");
					}
					else if( "view".equalsIgnoreCase (searchMode) ){
						urlSearchCalendarButtons = 
										"../uwc/js/SearchNViewCalendarButtons.jsp";
						windowTitle = UWCUserHelper.getLocalizedStringLabel (
										ctx, 
										"uwc-calclient-searchcalendar-Search-Title", 
										"Search for Calendar");
					}
					else {
						urlSearchCalendarButtons = 
								"../uwc/js/SearchCalendarButtons.jsp";
						windowTitle = UWCUserHelper.getLocalizedStringLabel (
										ctx, 
										"uwc-calclient-searchcalendar-Search-Title", 
										"Search for Calendar");
					}
			((com.meltatra.jato.view.DisplayField) getChild(CHILD_SEARCH_CALENDAR_DATA)
					).setValue(urlSearchCalendarData);
			((com.meltatra.jato.view.DisplayField) getChild (CHILD_SEARCH_CALENDAR_BUTTONS)
					).setValue(urlSearchCalendarButtons);
			((com.meltatra.jato.view.DisplayField) getChild (CHILD_VIEW_WINDOW_TITLE)
					).setValue(windowTitle);
 
			_log.exiting (CLASS_NAME, "beginDisplay()");
			
	} //SearchCalendarViewBean.beginDisplay(
	
	/**
	 * A null value encodes to "", so a parameter with no value still yields "name=&".
	 */
	private static String urlEncode(String value, String charset) {
		if (null == value) {
			return "";
		}
		try {
			return java.net.URLEncoder.encode(value, charset);
		} catch (java.io.UnsupportedEncodingException e) {
			// An unknown charset falls back to UTF-8, which every Java platform must support, so
			// the empty-string result below is not reached in practice.
			try {
				return java.net.URLEncoder.encode(value, "UTF-8");
			} catch (java.io.UnsupportedEncodingException e2) {
				return "";
			}
		}
	}
	
	static Class htmlFrameClass;

    static Class staticTextFieldClass;

    /**
     * Converts the checked lookup failure into an Error so registerChildren need not declare it.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
