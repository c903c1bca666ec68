/*
 * Renders one all-day event of the calendar day view as a single HTML table cell. When the tag
 * ends, doEndTag reads the current event's values from a DayViewEventsModel looked up through the
 * request's model manager. The i18n and skin resource models supply labels and image paths, and
 * the markup is written straight to the page. Private or confidential events on calendars the user
 * does not own are shown as busy, without view link, icons or attendee counts. The printable
 * attribute switches to a plain layout without action links, and every event value placed inside a
 * JavaScript call goes through escapeJsString.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.ModelManager;
import com.meltatra.jato.RequestContext;
import com.meltatra.jato.taglib.JspWrapperException;
import com.meltatra.jato.taglib.TagBase;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.view.ContainerView;
import com.meltatra.jato.view.DisplayField;
import com.sun.uwc.calclient.model.DayViewEventsModel;
import com.sun.uwc.common.model.UWCResourceBundleModel;
import com.sun.uwc.common.util.UWCUtils;

import javax.servlet.jsp.JspException;

public class DayViewAllDayEventTag extends TagBase {
    /**
     * These fields are set by getModel on each call. getLocalizedLabel and getLocalizedSkin read
     * i18nModel and skinModel, so getModel must run before them, as it does first in doEndTag.
     */
    RequestContext requestContext = null;
    ModelManager manager = null;
    UWCResourceBundleModel i18nModel = null;
    UWCResourceBundleModel skinModel    = null;

    /**
     * Finds the JATO request context stored as request attribute "jato.requestContext" and caches
     * the i18n and skin models. It then returns the DayViewEventsModel named by the modelName
     * attribute, or the default instance when that attribute is absent. It fails with JspException
     * when the model manager or the model is missing.
     */
    private DayViewEventsModel getModel() throws JspException {
        requestContext = (RequestContext)pageContext.getRequest().getAttribute("jato.requestContext");
        manager = requestContext.getModelManager();

        if (manager == null) {
	    throw new JspException("Model manager is null in request context");
        }

        // Both resource models share one cached class object and differ only by instance name.
        i18nModel   = (UWCResourceBundleModel) manager.getModel( uwcResourceBundleModelClass == null? (uwcResourceBundleModelClass = classForName("com.sun.uwc.common.model.UWCResourceBundleModel")): uwcResourceBundleModelClass, "i18nModel", true);
        skinModel   = (UWCResourceBundleModel) manager.getModel( uwcResourceBundleModelClass == null? (uwcResourceBundleModelClass = classForName("com.sun.uwc.common.model.UWCResourceBundleModel")): uwcResourceBundleModelClass, "skinModel", true);
        DayViewEventsModel model = null;

        try {
	    if (getModelName() != null) {
                model = (DayViewEventsModel) manager.getModel("com.sun.uwc.calclient.model.DayViewEventsModel", getModelName());
	    } else {
                model = (DayViewEventsModel) manager.getModel("com.sun.uwc.calclient.model.DayViewEventsModel");
	    }
        } catch (java.lang.ClassNotFoundException ex) {
	    throw new JspWrapperException("Model for class \""+ getModelClass()+ "\" not found", ex);
        }

        if (model == null) {
	    throw new JspException("Model \"" + (getModelName() != null ?
                    getModelName() : "[default instance]") +
                    "\" of type \""+ getModelClass()+
                    "\" could not be found in the model manager");
        }

        return model;
    }

    // **** Tag attribute handlers

    public String getModelClass() {
        // Attribute values live in the tag's value store keyed by attribute name; a getter returns
        // null when the JSP omits the attribute.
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

    public void setLookInSession(String value) {
        setValue("lookInSession", value);
    }

    public int doStartTag() throws JspException {
        reset();
        // The body is skipped; all output is produced in doEndTag.
        return SKIP_BODY;
    }



    /**
     * Builds the whole cell in one buffer and writes it once at the end. Two model instances are
     * involved: the one from getModel supplies the event's fields, and the one named DayViewEvents
     * supplies the span counts, used only for the last event.
     */
    public int doEndTag() throws JspException {
        DayViewEventsModel model = getModel();
        DayViewEventsModel dayEventsModel = getDayEventsModel();
        ContainerView parentContainerView = getParentContainerView();
        NonSyncStringBuffer buff = new NonSyncStringBuffer();

        // get current event of the specific appointment
        model.getCurrentEvent();

        boolean singleAttendee = false;


        // Flags missing from the model default to "false". A missing owned value is therefore
        // treated like an event on another user's calendar, which also adds the owner line at the
        // end.
        String owned = (String)model.getValue("owned");
        if(null==owned){
            owned="false";
        }

        String maxRowSpanStr = (String)((DisplayField)parentContainerView.getChild("maxrowspan")).getValue();
        String calid = (String)model.getValue("calid");
        String eventId = (String)model.getValue("eventUid");
        String isRecurring = (String)model.getValue("IsRecurring");
        String isReminding = (String)model.getValue("IsReminding");
        String isPublic = (String)model.getValue("IsPublic");
        String eventRid =  (String)model.getValue("eventRid");
        String location = (String)model.getValue("Location");
	String title = (String)model.getValue("Title");
	String canDelete = (String)model.getValue("candelete");
        String acceptCount = (String)model.getValue("AcceptCount");
        String declineCount = (String)model.getValue("DeclineCount");
        String undecidedCount = (String)model.getValue("UndecidedCount");
        String noResponseCount = (String)model.getValue("NoResponseCount");
        String privacy = (String)model.getValue("Privacy");
        boolean busy = false;
        String lastEvent = (String)model.getValue("islastevent");

        String tempNoOfAttendees = (String)model.getValue("noofattendees");


        // Only exactly one attendee counts as single. A non-numeric value makes parseInt throw
        // NumberFormatException.
        if (null != tempNoOfAttendees && Integer.parseInt(tempNoOfAttendees) == 1) {
            singleAttendee = true;
        }

        if (null == canDelete) {
            canDelete ="false";
        }

        // Logic for generating the HTML markup here.
	String printable = getPrintable();

	String isOwner = canDelete;
        if ( null == isOwner) {
            isOwner ="false";
	}

	String canRead = (String)model.getValue("canread");
	if ( null == canRead) {
            canRead ="false";
        }

	String canModify = (String)model.getValue("canmodify");
	if ( null == canModify) {
            canModify ="false";
        }

	String isTentativeOnly = (String)model.getValue("isavailabilityonly");
	if ( null == isTentativeOnly) {
            isTentativeOnly = "false";
        }

        // An event is busy when its privacy is CONFIDENTIAL or PRIVATE, ignoring case, and owned
        // is not "true". For example, privacy "private" with owned missing gives busy = true,
        // while any other privacy value leaves it false.
        if ( ("CONFIDENTIAL".equalsIgnoreCase(privacy) ) && (!owned.equals("true")) ) {
            busy = true;
        }

        if ( ("PRIVATE".equalsIgnoreCase(privacy) ) && (!owned.equals("true")) ) {
           busy = true;
        }


	// A missing title becomes the Busy label for busy events and the untitled label otherwise.
	if (null == title) {
            if (busy) {
                title = getLocalizedLabel("uwc-calclient-view-month-Busy");
            } else {
                title = getLocalizedLabel("uwc-calclient-events-UntitledEventLabel");
            }
        }

        boolean showlocation = true;
	// A missing location hides the location line for busy events and shows the "none" label
	// otherwise. A location that is present is shown even when the event is busy.
	if (null == location)  {
            if (busy == true ) {
	        showlocation = false;
            } else {
                location = getLocalizedLabel("uwc-calclient-common-none");
            }
	}

        buff.append("<td nowrap ");

        // Output (colspan int = diff of maxrowspan and #events) from last event
        if (null == lastEvent) {
                lastEvent = "false";
        }

        // Only the last all-day event widens its cell, to fill the columns left over. The value is
        // colspan = maxSpan - allDayEvents + 1; for example, maxSpan 4 with 2 events gives 3. Once
        // the event count reaches maxSpan, no colspan is written.
        if (lastEvent.equals("true")) {
            int lMaxRowSpan = dayEventsModel.getMaxSpan();
            int noOfAllDayEvents = dayEventsModel.getNoOfAllDayEvents();
            if (noOfAllDayEvents < lMaxRowSpan) {
                buff.append(" colspan=\"");
                buff.append(Integer.toString(lMaxRowSpan - noOfAllDayEvents + 1));
                buff.append("\" ");
            }
        }

        // Printable output shows only the title in a PrntClr cell, with no delete or view links.
        if(printable.equals("true")) {
           buff.append(" class=\"");
           buff.append("PrntClr");
            buff.append("\" align=\"center\"><strong>");
            buff.append(UWCUtils.renderHTML(title));
            buff.append("</b><br>");
        }
        else {
            // The cell style depends on ownership; the action links below appear only in
            // non-printable output.
            if (owned.equals("true"))
                buff.append(" class=\"GridAllDayOwner\"><strong>");
            else
                buff.append(" class=\"GridAllDayNonOwner\"><strong>");

            // The delete link passes calid, eventId and the recurring flag, plus the recurrence id
            // when present, to handleDeleteEvent. Each value goes through escapeJsString so that
            // quotes inside it stay within the single-quoted arguments.
            if( canDelete.equals("true") ) {
                buff.append("<a href=\"javascript: void(0)\" onClick=\"javascript:handleDeleteEvent('");
                buff.append(escapeJsString(calid)); buff.append("','");
                buff.append(escapeJsString(eventId)); buff.append("','");

                buff.append(escapeJsString(isRecurring)); buff.append("'");
                if (null != eventRid) {
                    buff.append(",'");
                    buff.append(escapeJsString(eventRid));
                    buff.append("'");
                }
                buff.append(");return false;\" >");
                buff.append("<img src=\"");
                buff.append(getLocalizedSkin("uwc-calclient-Delete-Event-image"));
                buff.append("\" width=\"12\" height=\"12\" align=\"absmiddle\" border=\"0\" alt=\"");
                buff.append(getLocalizedLabel("uwc-calclient-event-EditEvent-Delete-title"));
                buff.append("\" title=\"");
                buff.append(getLocalizedLabel("uwc-calclient-event-EditEvent-Delete-title"));
                buff.append("\"></a>");
            }

            // When the model has attendee status text, a group icon carries it as alt and title.
            // The text is HTML-escaped because it sits inside quoted attributes.
            String listOfAttendeesAsOrganizer = (String)model.getValue("partstatInfo");
            if (listOfAttendeesAsOrganizer != null) {
                buff.append("&nbsp;<img src=\""); buff.append(getLocalizedSkin("uwc-calclient-events-group-icon")); buff.append("\" align=\"absmiddle\" border=\"0\" alt=\"");buff.append(escapeHtml(listOfAttendeesAsOrganizer));buff.append("\" title=\"");buff.append(escapeHtml(listOfAttendeesAsOrganizer)); buff.append("\"></a><b>&nbsp;");
            }

            // Busy events show the title as plain text, so no ViewEvent link is written for them.
            if (busy) {
                buff.append(UWCUtils.renderHTML(title));
            }  else  {
                // The view link opens ViewEvent with calid, eventid, an optional rid and the edit,
                // update and delete flags as query parameters. eventId is also passed as
                // openWinAutoHeight's second argument.
                buff.append("<a href=\"javascript: void(0)\"  class=\"LnkBold\" onClick=\"openWinAutoHeight('../calclient/ViewEvent?");
                buff.append("calid="); buff.append(escapeJsString(calid));
                buff.append("&eventid="); buff.append(escapeJsString(eventId));
                if (eventRid != null) {
                    buff.append("&rid="); buff.append(escapeJsString(eventRid));
                }

                buff.append("&edit="); buff.append(escapeJsString((String)model.getValue("isedit")));
                buff.append("&update="); buff.append(escapeJsString((String)model.getValue("isupdate")));
                buff.append("&delete="); buff.append(escapeJsString((String)model.getValue("candelete")));

                buff.append("','"); buff.append(escapeJsString(eventId));
                buff.append("','scrollbars=yes,resizable=yes,width=700')\">");
                buff.append(UWCUtils.renderHTML(title));
                buff.append("</a>");
            }
            buff.append("</b><br>");
        }

        buff.append("</strong>&nbsp;");

        // Reminder, recurring and public icons appear only for non-busy events, each one when its
        // flag equals "true".
        if (busy == false)      {
            if (isReminding.equals("true"))
            {
                buff.append("<img src=\"");
                buff.append(getLocalizedSkin("uwc-calclient-NotifyImage"));
                buff.append("\" width=\"12\" height=\"12\" border=\"0\" hspace=\"2\" align=\"absmiddle\" title=\"");
                buff.append(getLocalizedLabel("uwc-calclient-events-Notify"));
                buff.append("\" alt=\"");
                buff.append(getLocalizedLabel("uwc-calclient-events-Notify"));
                buff.append("\">");
            }
            if(isRecurring.equals("true"))
            {
                buff.append("<img src=\"");
                buff.append(getLocalizedSkin("uwc-calclient-RecurringImage"));
                buff.append("\" width=\"12\" height=\"12\" border=\"0\" hspace=\"2\" align=\"absmiddle\" title=\"");
                buff.append(getLocalizedLabel("uwc-calclient-events-Recurring"));
                buff.append("\" alt=\"");
                buff.append(getLocalizedLabel("uwc-calclient-events-Recurring"));
                buff.append("\">");
            }
            if(isPublic.equals("true"))
            {
                buff.append("<img src=\"");
                buff.append(getLocalizedSkin("uwc-calclient-PublicImage"));
                buff.append("\" width=\"12\" height=\"12\" border=\"0\" hspace=\"2\" align=\"absmiddle\" title=\"");
                buff.append(getLocalizedLabel("uwc-calclient-events-Public"));
                buff.append("\" alt=\"");
                buff.append(getLocalizedLabel("uwc-calclient-events-Public"));
                buff.append("\">");
            }
        }

        if (showlocation) {
            buff.append("<br>");
            buff.append(getLocalizedLabel("uwc-calclient-event-viewEvent-location"));
            buff.append(UWCUtils.renderHTML(location));
        } // if (showlocation)

        // Attendee counts appear only for single-attendee events that are not busy and whose
        // printable attribute equals exactly "false". Each count is written only when present, and
        // only the accept count starts a new line.
        if ( singleAttendee && (printable.equals("false")) && (!busy) ){
            if (null != acceptCount) {
                buff.append("<br>");
                buff.append(acceptCount);
                buff.append("<img src=\"");
                buff.append(getLocalizedSkin("uwc-calclient-AttendeeStatus-Accept-image"));
                buff.append("\" width=\"9\" height=\"9\" align=\"absmiddle\" title=\"");

                buff.append(getLocalizedLabel("uwc-calclient-dayview-event-attendee-participantStatus-Accept"));
                buff.append("\" alt=\"");
                buff.append(getLocalizedLabel("uwc-calclient-dayview-event-attendee-participantStatus-Accept"));
                buff.append("\">");

            }
            if (null != undecidedCount) {
                buff.append(undecidedCount);
                buff.append("<img src=\"");
                buff.append(getLocalizedSkin("uwc-calclient-AttendeeStatus-UnDecided-image"));
                buff.append("\" width=\"9\" height=\"9\" align=\"absmiddle\" title=\"");
                buff.append(getLocalizedLabel("uwc-calclient-dayview-event-attendee-participantStatus-Tentative"));
                buff.append("\" alt=\"");
                buff.append(getLocalizedLabel("uwc-calclient-dayview-event-attendee-participantStatus-Tentative"));
                buff.append("\">\n");
            }
            if (null != declineCount) {
                buff.append(declineCount);
                buff.append("<img src=\"");
                buff.append(getLocalizedSkin("uwc-calclient-AttendeeStatus-Decline-image"));
                buff.append("\" width=\"9\" height=\"9\" align=\"absmiddle\" title=\"");
                buff.append(getLocalizedLabel("uwc-calclient-dayview-event-attendee-participantStatus-Decline"));
                buff.append("\" alt=\"");
                buff.append(getLocalizedLabel("uwc-calclient-dayview-event-attendee-participantStatus-Decline"));
                buff.append("\">\n");
            }
            if (null != noResponseCount) {
                buff.append(noResponseCount);
                buff.append("<img src=\"");
                buff.append(getLocalizedSkin("uwc-calclient-AttendeeStatus-NoResponse-image"));
                buff.append("\" width=\"9\" height=\"9\" align=\"absmiddle\" title=\"");
                buff.append(getLocalizedLabel("uwc-calclient-dayview-event-attendee-participantStatus-NoResponse"));
                buff.append("\" alt=\"");
                buff.append(getLocalizedLabel("uwc-calclient-dayview-event-attendee-participantStatus-NoResponse"));
                buff.append("\">\n");
            }
        }

        // Events whose owned flag is "false" or missing show the calendar owner name and calendar
        // id, both HTML-escaped.
        if(owned.equals("false")) {
            buff.append("<br>");
            buff.append(escapeHtml((String)model.getValue("calendarownername")));
            buff.append(" (");
            buff.append(escapeHtml(calid));
            buff.append(")");

        }

        buff.append("</td>");

        // Do the actual output and return the proper value
        writeOutput(buff.toString());
        return EVAL_PAGE;
    }

    // tag attributes: escape

    public String getEscape() {
        return (String)getValue("escape");
    }

    public void setEscape(String value) {
        setValue("escape", value);
    }

    public String getPrintable() {
        return (String)getValue("printable");
    }

    public void setPrintable(String value) {
        setValue("printable", value);
    }

    /**
     * Escapes the five HTML special characters; for example, a<b becomes a&lt;b. A null input
     * renders as the text "null".
     */
    private static String escapeHtml(String value) {
        String s = String.valueOf(value);
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static String escapeJsString(String value) {
        String s = String.valueOf(value);
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<'
                    || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
                String hex = Integer.toHexString(c);
                out.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    out.append('0');
                }
                out.append(hex);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Returns null for a null key or when getModel has not set i18nModel; otherwise it returns the
     * i18n model's text for the key.
     */
    private String getLocalizedLabel(String value) {
        if (null == value)
                return null;

        if (null != i18nModel)
            return (String) i18nModel.getValue(value);
        else
            return null;

    }

    /**
     * Image paths come from skinModel; null is returned for a null key or when i18nModel is unset.
     */
    private String getLocalizedSkin(String value) {
        if (null == value)
                return null;

        if (null != i18nModel)
            return (String) skinModel.getValue(value);
        else
            return null;

    }

    /**
     * Looks up the instance named DayViewEvents through this tag's request context, separately
     * from the instance getModel returns. The class object is cached in dayViewEventsModelClass.
     */
    private DayViewEventsModel getDayEventsModel() {
        DayViewEventsModel dayEventsModel = null;
        ModelManager modelManager = getRequestContext().getModelManager();
        dayEventsModel = (DayViewEventsModel)modelManager.getModel(dayViewEventsModelClass == null? (dayViewEventsModelClass = classForName("com.sun.uwc.calclient.model.DayViewEventsModel")): dayViewEventsModelClass,"DayViewEvents");


        return dayEventsModel;
    }


    /**
     * Class objects filled on first use by the lazy expressions in getModel and getDayEventsModel.
     */
    static Class uwcResourceBundleModelClass;
    static Class dayViewEventsModelClass;

   /**
    * Turns a missing class into NoClassDefFoundError, so the caching expressions above need no try
    * block.
    */
   static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
