/*
 * Renders one calendar event of a week view as an HTML table cell from a JSP custom tag.
 * doStartTag skips the tag body, so all output comes from doEndTag. doEndTag calls getModel, which
 * stores the request context, the model manager, and the label and skin resource models in fields
 * before returning the event model. It then reads the event's values from that model and builds
 * the markup in a buffer, which it writes out. The label and skin helpers read those fields, so
 * they only find text once getModel has run in the same doEndTag call.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.ModelManager;
import com.meltatra.jato.RequestContext;
import com.meltatra.jato.taglib.JspWrapperException;
import com.meltatra.jato.taglib.TagBase;
import com.meltatra.jato.util.HtmlUtil;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.sun.uwc.calclient.model.WeekViewEventsModel;
import com.sun.uwc.common.model.UWCResourceBundleModel;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.jsp.JspException;

public class WeekViewEventTag extends TagBase {
	/**
	 * Shared by all instances; set once in the static block below.
	 */
	private static Logger uwcLogger = null;
	private static String CLASS_NAME = "WeekViewEventTag";
	/**
	 * Computed once at class load, so a later change to the logger's level is only picked up if
	 * setLoggableFlags is called again. It guards the fine messages that build strings by
	 * concatenation.
	 */
	protected static boolean _isFINELoggable;
	/**
	 * The four fields below are reassigned on each getModel call and read by the label and skin
	 * helpers.
	 */
	RequestContext requestContext = null;
	ModelManager manager = null;

	UWCResourceBundleModel i18nModel = null;
	UWCResourceBundleModel skinModel = null;

	static {
		uwcLogger = UWCLogger.getLogger("uwc.calclient.view");
		setLoggableFlags();
	}

	protected static void setLoggableFlags() {
		_isFINELoggable = uwcLogger.isLoggable(Level.FINE);
	}

	/**
	 * Looks up the label and skin resource models, creating them if absent, before the event
	 * model, so the helpers find them during rendering. The event model instance is chosen by the
	 * modelName tag attribute, defaulting to "weekAllDayEvents". A missing class is wrapped in a
	 * JspWrapperException, and a null model raises a JspException instead of returning null.
	 */
	private WeekViewEventsModel getModel() throws JspException {
		uwcLogger.entering(CLASS_NAME, "getModel");
		WeekViewEventsModel model = null;

		requestContext = (RequestContext) pageContext.getRequest().getAttribute(
				"jato.requestContext");
		manager = requestContext.getModelManager();
		// Checked first, because every lookup below goes through the manager.
		if (manager == null) {
			throw new JspException(
					"Model manager is null in request context");
		}
		i18nModel = (UWCResourceBundleModel) manager.
				getModel(UWCResourceBundleModel.class, "i18nModel" , true);
		skinModel = (UWCResourceBundleModel) manager.
				getModel(UWCResourceBundleModel.class, "skinModel" , true);
		try {
			if ((getModelName()) != null) {
				if(_isFINELoggable) {
					uwcLogger.fine("modelName is.. " + getModelName());
				}
				model = (WeekViewEventsModel) manager.getModel(
						"com.sun.uwc.calclient.model.WeekViewEventsModel",
						getModelName());
			} else {
				model = (WeekViewEventsModel) manager.getModel(
						"com.sun.uwc.calclient.model.WeekViewEventsModel",
						"weekAllDayEvents");
			}

		} catch (ClassNotFoundException e) {
			throw new JspWrapperException("Model for class \""
					+ getModelClass() + "\" not found", e);
		}
		if (model == null) {
			throw new JspException(
					"Model \""
							+ (getModelName() != null ? getModelName()
									: "[default instance]")
							+ "\" of type \"" + getModelClass()
							+ "\" could not be found in the model manager");
		}
		uwcLogger.exiting(CLASS_NAME, "getModel");
		return model;
	}

	/**
	 * Tag attributes are kept in the TagBase value map under their own names. In this class
	 * modelClass only appears in the error messages of getModel.
	 */
	public String getModelClass() {
		return (String) getValue("modelClass");
	}

	public void setModelClass(String value) {
		setValue("modelClass", value);
	}

	public String getModelName() {
		return (String) getValue("modelName");
	}

	public void setModelName(String value) {
		setValue("modelName", value);
	}

	public String getName() {
		return (String) getValue("name");
	}

	public void setName(String value) {
		setValue("name", value);
	}

	public String getLookInSession() {
		return (String) getValue("lookInSession");
	}

	public void setLookInSession(String value) {
		setValue("lookInSession", value);
	}

	/**
	 * SKIP_BODY means the tag body is never evaluated.
	 */
	public int doStartTag() throws JspException {
		reset();
		return SKIP_BODY;
	}

	/**
	 * Returns EVAL_PAGE, so the rest of the page is still processed after the cell is written.
	 */
	public int doEndTag() throws javax.servlet.jsp.JspException {
		uwcLogger.entering(CLASS_NAME, "doEndTag");
		uwcLogger.fine(" getweekvieweventsModel");
		WeekViewEventsModel model = getModel();
		getParentContainerView();
		// The printable view picks NestTbl or ConflictCell by conflict state. The interactive view
		// picks Self or Ext by ownership.
		String self = "Self";
		String ext = "Ext";
		String nest = "NestTbl";
		String conflict = "ConflictCell";
		NonSyncStringBuffer details = new NonSyncStringBuffer();

		// Model flags are the strings "true" or "false". A null becomes "false" so the equals
		// calls below never run on null.
		String isowned = (String) model.getValue("owned");
		if (null == isowned) {
			isowned = "false";
		} // safety code.

		String calId = (String) model.getValue("calid");
		String eventUid = (String) model.getValue("eventUid");

		String isRecurring = (String) model.getValue("IsRecurring");
		if (null == isRecurring) {
			isRecurring = "false";
		} // safety code.
		String isReminding = (String) model.getValue("IsReminding");
		if (null == isReminding) {
			isReminding = "false";
		} // safety code.
		String isPublic = (String) model.getValue("IsPublic");
		if (null == isPublic) {
			isPublic = "false";
		} // safety code.
// get reccurrance id if not null
		String rid = (String) model.getValue("eventRid");
		String location = (String) model.getValue("Location");
		String title = (String) model.getValue("Title");

		String startTime = (String) model.getValue("StartTime");
		String endTime = (String) model.getValue("EndTime");
		String isConflict = (String) model.getValue("isconflicting");
		String privacy = (String) model.getValue("Privacy");
		// Cleared only when a private or confidential event of another owner has no location, so
		// the location line is then left out entirely.
		boolean printingLocation = true;

		if (null == isConflict) {
			isConflict = "false";
		} // safety code

		String candelete = (String) model.getValue("candelete");
		if (null == candelete) {
			candelete = "false";
		} // safety code

		String canread = (String) model.getValue("canread");
		if (null == canread) {
			canread = "false";
		} // safety code

		String canmodify = (String) model.getValue("canmodify");
		if (null == canmodify) {
			canmodify = "false";
		} // safety code

		String isavailabilityonly = (String) model.getValue("isavailabilityonly");
		if (null == isavailabilityonly) {
			isavailabilityonly = "false";
		} // safety code.

		// Title fallback, checked in order. A private or confidential event not owned by the user
		// shows the Busy label. Without read access on an availability-only calendar it also shows
		// Busy. Otherwise it shows the untitled label.
		if (null == title) {
			if (("CONFIDENTIAL".equalsIgnoreCase(privacy) || "PRIVATE".equalsIgnoreCase(privacy)) && !isowned.equals("true"))
				title = getLocalizedLabel("uwc-calclient-view-month-Busy");
			else {
				if (canread.equals("false") && isavailabilityonly.equals("true"))
					title = getLocalizedLabel("uwc-calclient-view-month-Busy");
				else
					title = getLocalizedLabel("uwc-calclient-events-UntitledEventLabel");
			}
		}

		// A missing location shows the localized "none" label, unless the event is private or
		// confidential and not owned, where the line is dropped.
		if (null == location) {
			if (("CONFIDENTIAL".equalsIgnoreCase(privacy) || "PRIVATE".equalsIgnoreCase(privacy)) && !isowned.equals("true"))
				printingLocation = false;
			else
				location = getLocalizedLabel("uwc-calclient-common-none");
		}

		// These three tag attributes get no default and are compared with equals below, so the tag
		// must set printable, allDay and anon.
		String priString = getPrintable();

		String isAllDay = getAllDay(); // get the all day identifier.

		String anon = getAnon();

		if(_isFINELoggable) {
			uwcLogger.fine(" printable is " + priString);
		}
		if(_isFINELoggable) {
			uwcLogger.fine(" isAllDay " + isAllDay);
		}
		if(_isFINELoggable) {
			uwcLogger.fine(" anon " + anon);
		}
		uwcLogger.fine(" trying to print event details.. ");
		details.append("<td class=\"");
		// Printable "true" also opens a strong element, which the printable title branch closes.
		if (priString.equals("false")) {
			if (isowned.equals("true")) {
				details.append(self);
			} else {
				details.append(ext);
			}
			details.append("\">");
		} else if (priString.equals("true")) {
			if (isConflict.equals("true")) {
				details.append(conflict);
			} else {
				details.append(nest);
			}
			details.append("\">");

			details.append("<strong>");
		}

// print the delete image only in the non-printable view
		if (candelete.equals("true") && priString.equals("false")) {
			uwcLogger.fine(" candelete is true.. ");
			details
					.append("<a href=\"javascript: void(0)\" onClick=\" javascript:handleDeleteEvent('");
			details.append(escapeScript(calId));
			details.append("','");
			details.append(escapeScript(eventUid));
			details.append("','");
			details.append(escapeScript(isRecurring));
			details.append("',");
			if (null != rid) {
				details.append("'");
				details.append(escapeScript(rid));
				details.append("'");
			} else {
				details.append("'");
				details.append("");
				details.append("'");
			}
			details.append(");return false;\" >");
			details.append("<img src=\"");
			details
					.append(getLocalizedSkin("uwc-calclient-Delete-Event-image"));
			details
					.append("\" width=\"12\" height=\"12\" align=\"absmiddle\" border=\"0\" alt=\"");
			details
					.append(getLocalizedLabel("uwc-calclient-event-EditEvent-Delete-title"));
			details.append("\" title=\"");
			details
					.append(getLocalizedLabel("uwc-calclient-event-EditEvent-Delete-title"));
			details.append("\"></a>");
		}

		// Shows a group icon whose tooltip is the escaped participation info, only when the model
		// has that value.
		String partstatInfo = (String) model.getValue("partstatInfo");
		if (partstatInfo != null) {
			details.append("&nbsp;<img src=\"");
			details.append(getLocalizedSkin("uwc-calclient-events-group-icon"));
			details.append("\" border=\"0\" title=\"");
			details.append(HtmlUtil.escape(partstatInfo));
			details.append("\"></a>&nbsp;");
		}

		// Private or confidential events of another owner show only the title text, with no link
		// to the event.
		if (("CONFIDENTIAL".equalsIgnoreCase(privacy) || "PRIVATE".equalsIgnoreCase(privacy)) && !isowned.equals("true"))
			details.append(UWCUtils.renderHTML(title));
		else {
			if (priString.equals("false")) {
				// Builds a ViewEvent popup URL with calid, eventid, an optional rid, edit, update
				// and delete. It appends anon=true only for anonymous access. Each value is run
				// through escapeScript so it cannot end the quoted JavaScript string.
				details.append("<a href=\"javascript:void(0)\"");
				details.append(" title=\"");
				details.append(HtmlUtil.escape(title));
				details.append("\"");
				details.append(" ");
				details.append("class=\"LnkBold\"");
				details.append(" ");
				details
						.append("onClick=\"openWinAutoHeight('../calclient/ViewEvent?");
				details.append("calid=");
				details.append(escapeScript(calId));
				uwcLogger.fine(" added calid param.. ");
				details.append("&eventid=");
				details.append(escapeScript(eventUid));
				uwcLogger.fine(" added eventid param.. ");
				if (rid != null) {
					details.append("&rid=");
					details.append(escapeScript(rid));
				}
				details.append("&edit=");
				details.append(escapeScript((String) model.getValue("isedit")));
				uwcLogger.fine(" added edit  param.. ");
				details.append("&update=");
				details.append(escapeScript((String) model.getValue("isupdate")));
				uwcLogger.fine(" added update  param.. ");
				details.append("&delete=");
				details.append(escapeScript(candelete));
				if (anon.equals("true")) {
					uwcLogger.fine(" anon is true.. ");
					details.append("&anon=true");
				}
				details
						.append("','','scrollbars=yes,resizable=yes,width=700')\">");
				details.append(UWCUtils.renderHTML(title));
				uwcLogger.fine(" added title.. ");
				details.append("</a>");

			} else {
				uwcLogger.fine(" printable is true.. ");
				details.append(UWCUtils.renderHTML(title));
				details.append("</strong>");
				uwcLogger.fine(" added title.. ");
			}
		}
		details.append("<br>");

// add start and end time if the event is not all day event.
		if (isAllDay.equals("false")) {
			uwcLogger.fine(" allDay is true.. ");
			details.append(startTime);
			details.append("-"); // the separator.
			details.append(endTime);
			details.append("<br>");
		}

		// Each of the reminder, recurring and public icons uses a skin image and a localized title
		// and alt text.
		if (isReminding.equals("true")) {
			uwcLogger.fine(" reminding is true.. ");
			details.append("<img src=\"");
			details.append(getLocalizedSkin("uwc-calclient-NotifyImage"));
			details
					.append("\" width=\"12\" height=\"12\" border=\"0\" hspace=\"2\" align=\"absmiddle\" title=\"");
			details.append(getLocalizedLabel("uwc-calclient-events-Notify"));
			details.append("\" alt=\"");
			details.append(getLocalizedLabel("uwc-calclient-events-Notify"));
			details.append("\">");
		}

		if (isRecurring.equals("true")) {
			uwcLogger.fine(" recurring is true.. ");
			details.append("<img src=\"");
			details.append(getLocalizedSkin("uwc-calclient-RecurringImage"));
			details
					.append("\" width=\"12\" height=\"12\" border=\"0\" hspace=\"2\" align=\"absmiddle\" title=\"");
			details.append(getLocalizedLabel("uwc-calclient-events-Recurring"));
			details.append("\" alt=\"");
			details.append(getLocalizedLabel("uwc-calclient-events-Recurring"));
			details.append("\">");
		}

		if (isPublic.equals("true")) {
			uwcLogger.fine(" public is true.. ");
			details.append("<img src=\"");
			details.append(getLocalizedSkin("uwc-calclient-PublicImage"));
			details
					.append("\" width=\"12\" height=\"12\" border=\"0\" hspace=\"2\" align=\"absmiddle\" title=\"");
			details.append(getLocalizedLabel("uwc-calclient-events-Public"));
			details.append("\" alt=\"");
			details.append(getLocalizedLabel("uwc-calclient-events-Public"));
			details.append("\">");

		}

		details.append("<br>");

		if (printingLocation) {
			details.append(getLocalizedLabel("uwc-calclient-Location"));
			details.append(":");
			details.append(UWCUtils.renderHTML(location));
			details.append("<br>");
		}
		// For another user's calendar, adds the escaped owner name when the model has one, then
		// the calendar id in parentheses.
		if (isowned.equals("false")) {
			uwcLogger.fine(" owned is false.. ");
			String calendarownername = (String)model.getValue("calendarownername");
			if(calendarownername != null)
				details.append(HtmlUtil.escape(calendarownername));
			details.append(" (");	
			details.append(calId != null ? HtmlUtil.escape(calId) : calId);
			details.append(" )");
			details.append("<br>");		
		}

		details.append("</td>");
		uwcLogger.fine(" printing event details done.. ");

		if(_isFINELoggable) {
			uwcLogger.fine(" details are..." + details.toString());
		}

		// The cell is written in a single call once the buffer is complete.
		writeOutput(details.toString());
		uwcLogger.exiting(CLASS_NAME, "doEndTag");
		return EVAL_PAGE;
	}

	public String getEscape() {
		return (String) getValue("escape");
	}

	public void setEscape(String value) {
		setValue("escape", value);
	}

	public String getPrintable() {
		return (String) getValue("printable");
	}

	public void setPrintable(String value) {
		setValue("printable", value);
	}

	public String getAllDay() {
		return (String) getValue("allDay");
	}

	public void setAllDay(String value) {
		setValue("allDay", value);
	}

	public String getAnon() {
		return (String) getValue("anon");
	}

	public void setAnon(String value) {

		setValue("anon", value);
	}

	/**
	 * Returns null for a null key or when the label model was not loaded by getModel.
	 */
	private String getLocalizedLabel(String key) {
		String label = null;

		if (null == key) {
			return null;
		}

		if (null != i18nModel) {
			label = (String) i18nModel.getValue(key);
		}

		return label;
	}

	private static String escapeScript(String value) {
		if (value == null) {
			return value;
		}
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '@' || c == '.'
					|| c == '-' || c == '_' || c == ':') {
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
	 * Looks the key up in the skin model that getModel loaded. Returns null for a null key.
	 */
	private String getLocalizedSkin(String key) {
		String label = null;

		if (null == key) {
			return null;
		}

		if (null != i18nModel) {
			label = (String) skinModel.getValue(key);
		}

		return label;
	}
}
