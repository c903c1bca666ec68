/*
 * A JSP tag that writes one day-view table cell for the events model's current event. doEndTag
 * first calls getModel, which sets the request context and the i18n and skin resource models that
 * the label and skin helpers read. It then reads the cell's row and column span from the parent
 * container's display fields and builds a td holding the title, the delete link, the time range,
 * status icons, the location, attendee counts and the owner. Private or confidential events that
 * the user does not own are rendered without a view link and without reminder, recurrence, public
 * or attendee markers. Values placed into markup pass through renderHTML, escapeJsString or
 * escapeAttribute.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.ModelManager;
import com.meltatra.jato.RequestContext;
import com.meltatra.jato.taglib.JspWrapperException;
import com.meltatra.jato.taglib.TagBase;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.view.ContainerView;
import com.meltatra.jato.view.DisplayField;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.VEvent;
import com.sun.uwc.calclient.model.CalendarBaseModel;
import com.sun.uwc.calclient.model.DayViewEventsModel;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.UWCResourceBundleModel;
import com.sun.uwc.common.util.UWCUtils;

import java.text.DateFormat;

import javax.servlet.jsp.JspException;

public class DayViewNonAllDayEventTag extends TagBase {
    
    /**
     * These fields are set by getModel on each doEndTag, and the helper methods depend on them, so
     * getModel must run before any label or skin lookup.
     */
    RequestContext requestContext = null;
    ModelManager manager = null;
    UWCResourceBundleModel i18nModel = null;
    UWCResourceBundleModel skinModel = null;
    
    /**
     * Reads the JATO request context from the request attribute, loads the i18n and skin bundle
     * models into fields, then returns the events model. A missing manager or model raises
     * JspException, and a missing model class is wrapped in JspWrapperException.
     */
    private DayViewEventsModel getModel() throws JspException {
        requestContext = (RequestContext) pageContext.getRequest().getAttribute("jato.requestContext");
        manager = requestContext.getModelManager();
        
        if (manager == null) {
            throw new JspException("Model manager is null in request context");
        }
        i18nModel = (UWCResourceBundleModel)manager.getModel((uwcResourceBundleModelClass == null ? (uwcResourceBundleModelClass = loadClass("com.sun.uwc.common.model.UWCResourceBundleModel")) : uwcResourceBundleModelClass),"i18nModel", true);
        skinModel = (UWCResourceBundleModel)manager.getModel((uwcResourceBundleModelClass == null ? (uwcResourceBundleModelClass = loadClass("com.sun.uwc.common.model.UWCResourceBundleModel")) : uwcResourceBundleModelClass),"skinModel", true);
        
        DayViewEventsModel model = null;
        
        try {
            // A modelName attribute selects a named instance; otherwise the manager's default
            // instance of the class is used.
            if (getModelName() != null) {
            model = (DayViewEventsModel) manager.getModel("com.sun.uwc.calclient.model.DayViewEventsModel", getModelName());
        } else {
            model = (DayViewEventsModel) manager.getModel("com.sun.uwc.calclient.model.DayViewEventsModel");
            }
        } catch (ClassNotFoundException ex) {
            throw new JspWrapperException(
                "Model for class \"" + getModelClass() + "\" not found", ex
            );
        }
        
        // The error names the requested model, or "[default instance]" when no modelName was
        // given.
        if (model == null) {
            throw new JspException("Model \"" +
                                   (getModelName() != null ? 
                                    getModelName() : 
                                    "[default instance]") +
                                   "\" of type \"" + getModelClass() +
                                   "\" could not be found in the model manager");
        }
        
        return model;
    }
    
    /**
     * Tag attributes are stored in the TagBase value map, each under the same key as its accessor
     * name.
     */
    public String getModelClass() {
        return (String)getValue("modelClass");
    }
    
    public void setModelClass(String modelClass) {
        setValue("modelClass", modelClass);
    }
    public String getModelName() {
        return (String)getValue("modelName");
    }
    
    public void setModelName(String modelName) {
        setValue("modelName", modelName);
    }
    
    public String getName() {
        return (String)getValue("name");
    }
    
    public void setName(String name) {
        setValue("name", name);
    }
    
    public String getLookInSession() {
        return (String)getValue("lookInSession");
    }
    
    public void setLookInSession(String lookInSession) {
        setValue("lookInSession", lookInSession);
    }
    
    /**
     * Clears the tag state with reset and skips the body; all output is produced in doEndTag.
     */
    public int doStartTag() throws JspException {
        reset();
        return SKIP_BODY;
    }
    
    public int doEndTag() throws JspException {
        DayViewEventsModel model = getModel();
        ContainerView parentContainerView = getParentContainerView();
        NonSyncStringBuffer htmlStr =  new NonSyncStringBuffer();
        // showLocation and isPrivate work as 0-or-1 flags that gate the location line and the
        // private-event handling below.
        int showLocation = 1;
        int isPrivate = 0;
        
        VEvent vevent = model.getCurrentEvent();
        CalendarBaseModel cbemodel = UWCUserHelper.getCalendarBaseModel(requestContext);
        
        // Set to 0 only when the event has exactly one attendee; the attendee status counts are
        // written only in that case.
        int singleattendee= 1;
        
        String startDateTimeSt = null;
        String endDateTimeSt = null;
       
        // A time format of "12" picks the 12-hour pattern keys; any other value picks the 24-hour
        // ones.
        String preferredTimeSt = UWCUserHelper.getUserPrefModel(requestContext).getTimeFormat();
        // Times are formatted only when a current event exists. Any exception while parsing or
        // formatting is caught here, leaving one or both strings null, and the time range is then
        // left out.
        if (null != vevent) {
           try {
             // The stored ISO 8601 start value is parsed in the time zone of the user's calendar
             // base model.
             DateTime startDateTime = new DateTime((String) model.getValue("ISO8601StartDateTime"),cbemodel.getTimeZone());
             if( "12".equals(preferredTimeSt) ) {
            startDateTimeSt = UWCUtils.getLocaleTimePerPattern(requestContext,startDateTime,"uwc-calclient-12hr-timeslot-startPattern",DateFormat.SHORT);
            } else {
            startDateTimeSt = UWCUtils.getLocaleTimePerPattern(requestContext,startDateTime,"uwc-calclient-24hr-timeslot-startPattern",DateFormat.SHORT);
         }
         DateTime endDateTime = new DateTime((String) model.getValue("ISO8601EndDateTime"),cbemodel.getTimeZone());
        
        if( "12".equals(preferredTimeSt)) {
           endDateTimeSt = UWCUtils.getLocaleTimePerPattern(requestContext,endDateTime,"uwc-calclient-12hr-timeslot-startPattern",DateFormat.SHORT);
        } else {
           endDateTimeSt = UWCUtils.getLocaleTimePerPattern(requestContext,endDateTime,"uwc-calclient-24hr-timeslot-startPattern",DateFormat.SHORT);
         }
        } catch (Exception e ) {
        }
        }
        // A missing owned flag counts as not owned.
        String owned = (String) model.getValue("owned");
        if(null == owned) {
           owned = "false";
        }
        // Spans are read from the parent container's eventrowspan and eventcolspan display fields,
        // so the tag works only inside a container that provides both children.
        String eventRowSpan = (String) ((DisplayField) parentContainerView.getChild("eventrowspan")).getValue();
        String eventColSpan = (String) ((DisplayField) parentContainerView.getChild("eventcolspan")).getValue();
        
        String calid = (String) model.getValue("calid");
        String eventUid = (String) model.getValue("eventUid");
        String isRecurring = (String) model.getValue("IsRecurring");
        String isReminding = (String) model.getValue("IsReminding");
        String isPublic =(String) model.getValue("IsPublic");
        String eventRid = (String) model.getValue("eventRid");
        String location = (String) model.getValue("Location");
        String title = (String) model.getValue("Title");
        String candelete = (String) model.getValue("candelete");
        String canRead, canModify;
        String availabilityOnly;
        String privacy = (String) model.getValue("Privacy");
        String attendeeCount = (String) model.getValue("noofattendees");
        
        // noofattendees is parsed as an integer; a value of exactly 1 clears singleattendee to 0.
        if(null != attendeeCount) {
           if( Integer.parseInt(attendeeCount) == 1 ) {
               singleattendee = 0;
	    }
        }
        
        // candelete defaults to "false", which suppresses the delete link.
        if(null == candelete)
            candelete = "false";
        
        if(null == (String) model.getValue("canread") )
            canRead = "false";
        
        if(null == (String) model.getValue("canmodify") )
            canModify = "false";
        
        if(null == (String) model.getValue("isavailabilityonly") )
            availabilityOnly = "false";
        
        
        // The privacy check ignores case, and an event becomes private only when the user does not
        // own it. For example, privacy "private" with owned "false" gives isPrivate 1, while owned
        // "true" keeps it at 0.
        if (("CONFIDENTIAL".equalsIgnoreCase(privacy)) && !(owned.equals("true")) ) {
	   isPrivate = 1;
        } else if (("PRIVATE".equalsIgnoreCase(privacy)) && !(owned.equals("true")) ) {
           isPrivate = 1;
        } 
	 // A missing title becomes the localized busy label for private events and the untitled label
	 // otherwise.
	 if( null == title ) {
             if ( isPrivate != 0 ) {
                  title = getLocalizedLabel("uwc-calclient-view-month-Busy");
	      } else {
      		title = getLocalizedLabel("uwc-calclient-events-UntitledEventLabel"); 
	      }
	}
	// A missing location is hidden for private events and shown as the localized none label
	// otherwise; a non-null location is shown even for private events.
	if ( null == location ) {
	  if (isPrivate != 0) { 
              showLocation = 0;
	  } else {
              location = getLocalizedLabel("uwc-calclient-common-none");
	  }		 
       }
       
       String acceptCount = (String) model.getValue("AcceptCount");
       String declineCount = (String) model.getValue("DeclineCount");
       String undecidedCount = (String) model.getValue("UndecidedCount");
       String noresponseCount = (String) model.getValue("NoResponseCount");

       // printable is compared with equals below, so the printable attribute must be set on the
       // tag.
       String printable = getPrintable();
	
        // The cell opens with the row and column span. Printable mode uses the PrntClr class and a
        // bold title only; otherwise the class depends on ownership, and the links and icons
        // follow.
        htmlStr.append("<td rowspan=\"");
        htmlStr.append(eventRowSpan);
        htmlStr.append("\" colspan=\"");
        htmlStr.append(eventColSpan);
        
        // if ppf is true then make class to be PrntClr otherwise it's one of the original then check for owned
        if( printable.equals("true") ) {
            htmlStr.append("\" class=\"PrntClr\"><strong>");
            htmlStr.append(UWCUtils.renderHTML(title));
        htmlStr.append("</strong>");
            htmlStr.append("<br>");
            } else { 
            if (owned.equals("true")) {
        htmlStr.append("\" class=\"GridEventOwner\">");
        } else {
        htmlStr.append("\" class=\"GridEventNonOwner\">");
        }
        // The delete link passes calid, uid and the recurrence flag, plus rid when present, to
        // handleDeleteEvent as quoted JavaScript string arguments, each escaped with
        // escapeJsString.
        if(candelete.equals("true")) {
        htmlStr.append("<a href=\"javascript: void(0)\" onClick=\"handleDeleteEvent('");
        htmlStr.append(escapeJsString(calid));
        htmlStr.append("','");
        htmlStr.append(escapeJsString(eventUid));
        htmlStr.append("','");
        htmlStr.append(escapeJsString(isRecurring));
        htmlStr.append("'");
        if (null != eventRid) {
            htmlStr.append(",'");
            htmlStr.append(escapeJsString(eventRid));
            htmlStr.append("'");
        }
        htmlStr.append(");return false;\" >");
        
        htmlStr.append("<img src=\"");
        htmlStr.append(this.getLocalizedSkin("uwc-calclient-Delete-Event-image"));
        htmlStr.append("\" width=\"12\" height=\"12\" align=\"absmiddle\" border=\"0\" alt=\"");
        htmlStr.append(getLocalizedLabel("uwc-calclient-event-EditEvent-Delete-title"));
        htmlStr.append("\" title=\"");
        htmlStr.append(getLocalizedLabel("uwc-calclient-event-EditEvent-Delete-title"));
        htmlStr.append("\"></a>");
        }
      
        // A non-null partstatInfo adds a group icon whose alt and title carry the
        // attribute-escaped status text.
        String partstat = (String)model.getValue("partstatInfo");
        if (partstat != null) {
          htmlStr.append("&nbsp;<img src=\"");
          htmlStr.append(this.getLocalizedSkin("uwc-calclient-events-group-icon"));
          htmlStr.append("\" align=\"absmiddle\" border=\"0\" alt=\"");
          htmlStr.append(escapeAttribute(partstat));
          htmlStr.append("\" title=\"");
          htmlStr.append(escapeAttribute(partstat));
          htmlStr.append("\"></a><b>&nbsp;");
        } 
         // Private events show the title as plain text. Other events wrap it in a link that opens
         // ViewEvent in a popup, with calid, eventid, an optional rid and the edit, update and
         // delete flags in the query string, and the uid as the window name.
         if(isPrivate != 0) {
            htmlStr.append(UWCUtils.renderHTML(title));
         } else {
             htmlStr.append("<a href=\"javascript: void(0)\"  class=\"LnkBold\" onClick=\"openWinAutoHeight('../calclient/ViewEvent?"); // no i18n
       
             htmlStr.append("calid="); // no i18n
             htmlStr.append(escapeJsString(calid));
	     htmlStr.append("&eventid=");
             htmlStr.append(escapeJsString(eventUid));
        
             if(eventRid != null){
                 htmlStr.append("&rid="); // no i18n
                 htmlStr.append(escapeJsString(eventRid));
             }
         
             htmlStr.append("&edit="); // no i18n
             htmlStr.append(escapeJsString((String) model.getValue("isedit")));
        
             htmlStr.append("&update="); // no i18n
             htmlStr.append(escapeJsString((String) model.getValue("isupdate")));
        
             htmlStr.append("&delete="); // no i18n
             htmlStr.append(escapeJsString((String) model.getValue("candelete")));

         htmlStr.append("','"); // no i18n
   	     htmlStr.append(escapeJsString(eventUid));
	     htmlStr.append("','scrollbars=yes,resizable=yes,width=700')\">");
         htmlStr.append(UWCUtils.renderHTML(title));
         htmlStr.append("</a>");
         }
        htmlStr.append("</b>");
        htmlStr.append("<br>");
        }
        // The range is written only when both times were formatted; for example, start "09:00" and
        // end "10:00" give "09:00-10:00".
        if (null != startDateTimeSt && null != endDateTimeSt) {
        htmlStr.append(startDateTimeSt);
        htmlStr.append("-");
        htmlStr.append(endDateTimeSt);
        }
        
	// The reminder, recurrence and public icons appear only for non-private events, and each flag
	// must equal the string "true".
	if ( isPrivate == 0) {
        if (isReminding.equals("true")) {
            htmlStr.append("<img src=\"");
            htmlStr.append(this.getLocalizedSkin("uwc-calclient-NotifyImage"));
            htmlStr.append("\" width=\"12\" height=\"12\" border=\"0\" hspace=\"2\" align=\"absmiddle\" title=\"");
            htmlStr.append(getLocalizedLabel("uwc-calclient-events-Notify"));
            htmlStr.append("\" alt=\"");
            htmlStr.append(getLocalizedLabel("uwc-calclient-events-Notify"));
            htmlStr.append("\">");
        }
        
        if(isRecurring.equals("true")){
            htmlStr.append("<img src=\"");
            htmlStr.append(this.getLocalizedSkin("uwc-calclient-RecurringImage"));
            htmlStr.append("\" width=\"12\" height=\"12\" border=\"0\" hspace=\"2\" align=\"absmiddle\" title=\"");
            htmlStr.append(getLocalizedLabel("uwc-calclient-events-Recurring"));
            htmlStr.append("\" alt=\"");
            htmlStr.append(getLocalizedLabel("uwc-calclient-events-Recurring"));
            htmlStr.append("\">");
        }
        
        if(isPublic.equals("true")) {
            htmlStr.append("<img src=\"");
            htmlStr.append(this.getLocalizedSkin("uwc-calclient-PublicImage"));
            htmlStr.append("\" width=\"12\" height=\"12\" border=\"0\" hspace=\"2\" align=\"absmiddle\" title=\"");
            htmlStr.append(getLocalizedLabel("uwc-calclient-events-Public"));
            htmlStr.append("\" alt=\"");
            htmlStr.append(getLocalizedLabel("uwc-calclient-events-Public"));
            htmlStr.append("\">");
        }
        } 
	// Cleared only for a private event with no location; otherwise the localized label and the
	// escaped location follow on a new line.
	if( showLocation != 0 ) {
        htmlStr.append("<br>");
	htmlStr.append(getLocalizedLabel("uwc-calclient-event-viewEvent-location"));
        htmlStr.append(UWCUtils.renderHTML(location));
        }

    	// Attendee status counts appear only for a single-attendee, non-private event with
    	// printable set to "false". Each non-null count is followed by its status icon.
    	if( (singleattendee == 0) && printable.equals("false")&&(isPrivate == 0)) { 
      	 if( null != acceptCount ) {
         htmlStr.append("<br>");
    	 htmlStr.append(acceptCount);
         htmlStr.append("<img src=\"");
         htmlStr.append(this.getLocalizedSkin("uwc-calclient-AttendeeStatus-Accept-image"));
         htmlStr.append("\" width=\"9\" height=\"9\" align=\"absmiddle\" title=\"");
	 htmlStr.append(getLocalizedLabel("uwc-calclient-dayview-event-attendee-participantStatus-Accept"));
         htmlStr.append("\" alt=\"");
         htmlStr.append(getLocalizedLabel("uwc-calclient-dayview-event-attendee-participantStatus-Accept"));
         htmlStr.append("\">\n");
         }
	 if( null != undecidedCount ) {
	 htmlStr.append(undecidedCount);
     	 htmlStr.append("<img src=\"");
         htmlStr.append(this.getLocalizedSkin("uwc-calclient-AttendeeStatus-UnDecided-image"));
         htmlStr.append("\" width=\"9\" height=\"9\" align=\"absmiddle\" title=\"");
    	 htmlStr.append(getLocalizedLabel("uwc-calclient-dayview-event-attendee-participantStatus-Tentative"));
         htmlStr.append("\" alt=\"");
         htmlStr.append(getLocalizedLabel("uwc-calclient-dayview-event-attendee-participantStatus-Tentative"));
         htmlStr.append("\">\n");
         }
	 if( null != declineCount ) {
         htmlStr.append(declineCount);
         htmlStr.append("<img src=\"");
         htmlStr.append(this.getLocalizedSkin("uwc-calclient-AttendeeStatus-Decline-image"));
         htmlStr.append("\" width=\"9\" height=\"9\" align=\"absmiddle\" title=\"");
         htmlStr.append(getLocalizedLabel("uwc-calclient-dayview-event-attendee-participantStatus-Decline"));
         htmlStr.append("\" alt=\"");
         htmlStr.append(getLocalizedLabel("uwc-calclient-dayview-event-attendee-participantStatus-Decline"));
         htmlStr.append("\">\n");
         }
	 if( null != noresponseCount )  {
         htmlStr.append(noresponseCount);
         htmlStr.append("<img src=\"");
         htmlStr.append(this.getLocalizedSkin("uwc-calclient-AttendeeStatus-NoResponse-image"));
         htmlStr.append("\" width=\"9\" height=\"9\" align=\"absmiddle\" title=\"");
         htmlStr.append(getLocalizedLabel("uwc-calclient-dayview-event-attendee-participantStatus-NoResponse"));
         htmlStr.append("\" alt=\"");
         htmlStr.append(getLocalizedLabel("uwc-calclient-dayview-event-attendee-participantStatus-NoResponse"));
         htmlStr.append("\">\n");
	 }
         }
        // For calendars the user does not own, the owner name and then the calendar id in
        // parentheses are added on a new line.
        if(owned.equals("false") ) {
           htmlStr.append("<br>");
           String ownerName = (String) model.getValue("calendarownername");
	   htmlStr.append(ownerName == null ? null : UWCUtils.renderHTML(ownerName));
           htmlStr.append(" ");
           htmlStr.append("(");
           htmlStr.append(calid == null ? null : UWCUtils.renderHTML(calid));
           htmlStr.append(")");
        }
        htmlStr.append("</td>");
        
        // The finished cell is written in one call, and EVAL_PAGE lets the rest of the page
        // continue.
        writeOutput(htmlStr.toString());
        
        return EVAL_PAGE;
    }
    
    public String getEscape() {
        return (String)getValue("escape");
    }
    
    public void setEscape(String escape) {
        setValue("escape", escape);
    }
    public String getPrintable() {
        return (String)getValue("printable");
    }
    
    public void setPrintable(String Printable) {
        setValue("printable", Printable);
    }
    
    /**
     * Returns the i18n bundle value for key, or null when the key or the bundle model is missing.
     */
    private String getLocalizedLabel(String key) {
        if (null != key) {
            if (null != i18nModel) {
                return (String)i18nModel.getValue(key);
            }
            return null;
        }
        return null;
    }
    
    /**
     * Returns the skin bundle value for key; a null key gives null.
     */
    private String getLocalizedSkin(String key) {
        if (null != key) {
            if (null != i18nModel) {
                return (String)skinModel.getValue(key);
            }
            return null;
        }
        return null;
    }
    
    private static String escapeJsString(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    /**
     * Replaces the five HTML-special characters with entities and copies the rest; a"b becomes
     * a&quot;b. Null input returns null.
     */
    private static String escapeAttribute(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Class cache filled by the first getModel call and shared by all tag instances.
     */
    static Class uwcResourceBundleModelClass;
    
    /**
     * Resolves a class by name; a missing class surfaces as NoClassDefFoundError instead of a
     * checked exception.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
