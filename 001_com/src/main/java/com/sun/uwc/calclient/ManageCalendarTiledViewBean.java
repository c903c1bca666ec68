/*
 * Renders one row per calendar in a tiled list backed by the user's calendar list model: each tile
 * shows a selection checkbox, a hidden id field, name, description and owner text, an edit or view
 * link and an unsubscribe link. The constructor fetches the model from the request context, makes
 * it the primary model and registers the child types; children are then built on demand by
 * createChild. The begin...Display methods run while a tile renders and read the current row from
 * that same model. They build onClick attributes around escaped identifiers, choose cell styles
 * for the last tile, and print a non-breaking space in place of content when a value is empty or a
 * calendar cannot be reached or edited.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.DisplayFieldImpl;
import com.meltatra.jato.view.RequestHandlingTiledViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.JspChildDisplayEvent;
import com.meltatra.jato.view.html.CheckBox;
import com.meltatra.jato.view.html.HREF;
import com.meltatra.jato.view.html.HiddenField;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.comclient.calendar.ICalendar;
import com.sun.uwc.calclient.model.CalendarACL;
import com.sun.uwc.calclient.model.CalendarGroup;
import com.sun.uwc.calclient.model.CalendarListModel;
import com.sun.uwc.calclient.model.UWCCalendar;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.util.UWCLogger;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.jsp.JspWriter;

public class ManageCalendarTiledViewBean extends RequestHandlingTiledViewBase {

	/**
	 * Names under which children are registered and then matched in createChild; the bound ones
	 * read the model fields of the same row.
	 */
	public static final String CHILD_CHECKBOX_SELECTED_CALID = "selcalid";
	public static final String CHILD_HIDDEN_CALID = "hcalinfo";
	public static final String CHILD_STATIC_CALNAME = "calname";
	public static final String CHILD_STATIC_CALDESC = "caldesc";
	public static final String CHILD_STATIC_CALOWNER = "calowner";
	public static final String CHILD_STATIC_VIEWEDIT_CAPTION = "vieweditcaption";
	public static final String CHILD_LINK_VIEWEDIT = "vieweditlink";
	public static final String CHILD_LINK_UNSUBSCRIBE = "Unsubscribe";
	public static final String CHILD_TDCLASS = "TdClass";
	public static final String CHILD_TDCL1CLASS = "TdCl1Class";
	
	/**
	 * Captured once in the constructor; the display methods read the current row through
	 * _calListModel, while createChild fetches the model again from UWCUserHelper for each bound
	 * child.
	 */
	private RequestContext _requestContext = null;
	private CalendarListModel _calListModel = null;

	/**
	 * Used as label keys for getLocalizedLabel with the "uwc-common-" prefix; EDIT_CAPTION is also
	 * the caption field's initial value.
	 */
	public static final String EDIT_CAPTION = "Edit";
	public static final String VIEW_CAPTION = "View";
	/**
	 * Label key looked up with the "uwc-calclient-" prefix when a calendar has no ACL.
	 */
	private static final String CAL_INACCESSIBLE_MSG = "cal-inaccessible";
	/**
	 * The two TdCl1 values are bare class names, while TDLAST_CONST carries the whole "class="
	 * attribute, so the two cells insert them differently.
	 */
	private static final String TDCL1NORMAL_CONST = "TblTdCl1";
	private static final String TDCL1LAST_CONST = "TblTdCl1Lst";
	private static final String TDLAST_CONST = "class=TblTdLst";

	// Loggers
	private static Logger _calLogger = null;

	private static final String CLASS_NAME = "ManageCalendarTiledViewBean";

	static {
		// One logger shared by all instances, set when the class loads.
		_calLogger = UWCLogger.getLogger("uwc.calclient.view");
	}

	public ManageCalendarTiledViewBean(View parent, String name) {
		super(parent, name);
		_calLogger.entering(CLASS_NAME, "Constructor");

		// The request context must be read first because the model lookup needs it; the model is
		// set as primary before children are registered.
		_requestContext = getRequestContext();
		_calListModel = UWCUserHelper.getCalendarListModel(_requestContext);
		setPrimaryModel(_calListModel);

		registerChildren();
		_calLogger.exiting(CLASS_NAME, "Constructor");
	}

	protected void registerChildren() {
		_calLogger.entering(CLASS_NAME, "registerChildren()");
		// Each ternary looks the Class up only on the first call and stores it in a static field,
		// so later tiles and instances reuse it; lookupClass turns a missing class into
		// NoClassDefFoundError.
		registerChild(
				CHILD_CHECKBOX_SELECTED_CALID,
				checkBoxClass == null ? (checkBoxClass = lookupClass("com.meltatra.jato.view.html.CheckBox"))
						: checkBoxClass);
		registerChild(
				CHILD_HIDDEN_CALID,
				hiddenFieldClass == null ? (hiddenFieldClass = lookupClass("com.meltatra.jato.view.html.HiddenField"))
						: hiddenFieldClass);
		registerChild(
				CHILD_STATIC_CALNAME,
				staticTextFieldClass == null ? (staticTextFieldClass = lookupClass("com.meltatra.jato.view.html.StaticTextField"))
						: staticTextFieldClass);
		registerChild(
				CHILD_STATIC_CALDESC,
				staticTextFieldClass == null ? (staticTextFieldClass = lookupClass("com.meltatra.jato.view.html.StaticTextField"))
						: staticTextFieldClass);
		registerChild(
				CHILD_STATIC_CALOWNER,
				staticTextFieldClass == null ? (staticTextFieldClass = lookupClass("com.meltatra.jato.view.html.StaticTextField"))
						: staticTextFieldClass);
		registerChild(
				CHILD_STATIC_VIEWEDIT_CAPTION,
				staticTextFieldClass == null ? (staticTextFieldClass = lookupClass("com.meltatra.jato.view.html.StaticTextField"))
						: staticTextFieldClass);
		registerChild(CHILD_LINK_VIEWEDIT,
				hrefClass == null ? (hrefClass = lookupClass("com.meltatra.jato.view.html.HREF"))
						: hrefClass);
		registerChild(CHILD_LINK_UNSUBSCRIBE,
				hrefClass == null ? (hrefClass = lookupClass("com.meltatra.jato.view.html.HREF"))
						: hrefClass);
		_calLogger.exiting(CLASS_NAME, "registerChildren()");
	}

	protected View createChild(String name) {
		if (name.equals(CHILD_CHECKBOX_SELECTED_CALID)) {
			// The checkbox stores "T" when checked and "F" when not, and starts unchecked; every
			// child name not matched below yields null.
			return new CheckBox(this,
					UWCUserHelper.getCalendarListModel(_requestContext), name,
					"T", "F", false);
		} else if (name.equals(CHILD_HIDDEN_CALID)) {
			return new HiddenField(this,
					UWCUserHelper.getCalendarListModel(_requestContext), name,
					"calid", "", null);
		} else if (name.equals(CHILD_STATIC_CALNAME)) {
			return new StaticTextField(this,
					UWCUserHelper.getCalendarListModel(_requestContext), name,
					"calname", "");
		} else if (name.equals(CHILD_STATIC_CALDESC)) {
			return new StaticTextField(this,
					UWCUserHelper.getCalendarListModel(_requestContext), name,
					"caldesc", "");
		} else if (name.equals(CHILD_STATIC_VIEWEDIT_CAPTION)) {
			// Not bound to the model; beginEditViewDisplay replaces "Edit" with a localized
			// caption for each row.
			return new StaticTextField(this, name, EDIT_CAPTION);
		} else if (name.equals(CHILD_STATIC_CALOWNER)) {
			return new StaticTextField(this,
					UWCUserHelper.getCalendarListModel(_requestContext), name,
					"calowner", "");
		} else if (name.equals(CHILD_LINK_VIEWEDIT)) {
			// Both links point to "#" because the real action is the onClick text added later,
			// which ends in "return false".
			return new HREF(this, name, "#");
		} else if (name.equals(CHILD_LINK_UNSUBSCRIBE)) {
			return new HREF(this, name, "#");
		} else if (name.equals(CHILD_TDCL1CLASS)) {
			// These defaults match a non-last row; beginTdCl1ClassDisplay overwrites them for
			// every tile.
			return new DisplayFieldImpl(this, name, TDCL1NORMAL_CONST);
		} else if (name.equals(CHILD_TDCLASS)) {
			return new DisplayFieldImpl(this, name, "");
		} else {
			return null;
		}
	}

	/*
	 * Uses the "last row" cell styles for the final tile, the normal ones otherwise
	 */
	public boolean beginTdCl1ClassDisplay(ChildDisplayEvent event)
			throws ModelControlException {
		// With 3 tiles, indexes 0 and 1 get TblTdCl1 and an empty TdClass, while index 2 gets
		// TblTdCl1Lst and "class=TblTdLst"; the method always returns true.
		int totalCalendars = getNumTiles();
		int _currentCalNum = getTileIndex();
		DisplayFieldImpl tdCl1Class = (DisplayFieldImpl) getChild(CHILD_TDCL1CLASS);
		DisplayFieldImpl tdClass = (DisplayFieldImpl) getChild(CHILD_TDCLASS);
		if (_currentCalNum != totalCalendars - 1) {
			tdCl1Class.setValue(TDCL1NORMAL_CONST);
			tdClass.setValue("");
		} else {
			tdCl1Class.setValue(TDCL1LAST_CONST);
			tdClass.setValue(TDLAST_CONST);
		}
		return true;
	}

	/**
	 * Picks the link by the row's caltype: "group" opens the group editor and fills the hidden
	 * field with member ids, "owned" opens the calendar editor if an ACL exists, and any other
	 * type is looked up among subscriptions, where the owner gets Edit and a user allowed by the
	 * ACL gets View. Every failure path prints a non-breaking space and returns false so the link
	 * is not drawn.
	 */
	public boolean beginEditViewDisplay(ChildDisplayEvent event)
			throws ModelControlException {
		_calLogger.entering(CLASS_NAME, "beginEditViewDisplay");
		// Turns a root path of "/" into "" so URLs never start with a double slash; for "/uwc" the
		// link targets "/uwc/calclient/EditCalGroup?calGroup=<id>".
		String appName = _requestContext.getRequest().getContextPath();
		if (appName.equals("/")) {
			appName = "";
		}
		HREF editViewLink = (HREF) getChild(CHILD_LINK_VIEWEDIT);
		StaticTextField editViewCaption = (StaticTextField) getChild(CHILD_STATIC_VIEWEDIT_CAPTION);
		String _href = null;
		String caption = null;
		String calType = (String) _calListModel
				.getValue("caltype");
		String calIdentifier = (String) _calListModel
				.getValue("calid");
		if (calType.equals("group")) {
			String buttonLabel = EDIT_CAPTION;
			caption = UWCUserHelper.getLocalizedLabel(getRequestContext(),
					buttonLabel, "uwc-common-");
			// The id sits in a single-quoted JavaScript literal inside a double-quoted HTML
			// attribute, hence escapeJsString.
			_href = "onClick=\"javascript:MM_openBrWindow('"
					+ appName
					+ "/calclient/EditCalGroup?"
					+ "calGroup"
					+ "="
					+ escapeJsString(calIdentifier)
					+ "','','scrollbars=yes,resizable=yes,width=750,height=700');return false;\"";
			// When the group is not in the map or has no members, the hidden field keeps its
			// model-bound "calid" value.
			Map _calGroups = UWCUserHelper.getCalendarGroups(_requestContext);
			CalendarGroup _grp = (CalendarGroup) _calGroups
					.get(calIdentifier);
			if (_grp != null) {
				String[] _mems = _grp.getGroupMembers();
				if (_mems != null && _mems.length > 0) {
					_calLogger.info("This group contains # members: "
							+ String.valueOf(_mems.length));
					// Joins members with ";" and adds none after the last, so ["a","b","c"]
					// becomes "a;b;c".
					String _grpMemsStr = new String();
					for (int i = 0; i < _mems.length; i++) {
						_grpMemsStr += _mems[i];
						if (i < (_mems.length - 1))
							_grpMemsStr += ";";
					}
					if (_calLogger.isLoggable(Level.INFO)) {
						_calLogger.info("Hidden Cal Info for groups: "
								+ _grpMemsStr);
					}
					HiddenField hcalfield = (HiddenField) getChild(CHILD_HIDDEN_CALID);
					hcalfield.setValue(_grpMemsStr, true);
				}
			}
		} else if (!calType.equals("owned")) {
			// Without a subscription map no link can be built, so the cell gets a non-breaking
			// space and the link is skipped.
			Map subscribedCals = UWCUserHelper.getSubscribedCalendars(_requestContext);
			if (subscribedCals == null) {
				JspWriter out = ((JspChildDisplayEvent) event)
						.getPageContext().getOut();
				try {
					out.println("&nbsp;");
				} catch (IOException ex) {
				}
				return false;
			}
			UWCCalendar _uwcCal = (UWCCalendar) subscribedCals
					.get(calIdentifier);
			// A missing map entry and an entry holding no calendar both take the blank path below.
			ICalendar _cal = _uwcCal == null ? null : _uwcCal.getCalendar();
			if (_cal == null) {
				JspWriter out = ((JspChildDisplayEvent) event)
						.getPageContext().getOut();
				try {
					out.println("&nbsp;");
				} catch (IOException ex) {
				}
				return false;
			} else {
				String _uid = UWCUserHelper.getUID(_requestContext);
				boolean _val = false;

				try {
					// An owner of a subscribed calendar gets the same Edit window that owned
					// calendars get.
					_val = _cal.isUserTheOwner(_uid, true);
					if (_val) {
						String buttonLabel = EDIT_CAPTION;
						caption = UWCUserHelper.getLocalizedLabel(
								getRequestContext(), buttonLabel,
								"uwc-common-");
						_href = "onClick=\"javascript:MM_openBrWindow('"
								+ appName
								+ "/calclient/EditCalendar?"
								+ "calid"
								+ "="
								+ escapeJsString(calIdentifier)
								+ "','','scrollbars=yes,resizable=yes,width=750,height=700');return false;\"";

					} else {

						// A non-owner needs the row's ACL; without it the calendar is reported as
						// not accessible and left blank.
						CalendarACL _acl = _calListModel.getACL();
						if (_acl == null) {
							_calLogger.warning("Calendar - " + calIdentifier
									+ " is not accessible");
							JspWriter out = ((JspChildDisplayEvent) event)
									.getPageContext().getOut();
							try {
								out.println("&nbsp;");
							} catch (IOException ex) {
							}
							return false;
						}

						// The second permission check runs only when the first one fails; either
						// returning true grants the View link.
						boolean hasEditPerm = _acl.checkPermission(_uid, "p", "r");
						if (!hasEditPerm)
							hasEditPerm = _acl.checkPermission(_uid, "a", "r");

						if (!hasEditPerm) {
							JspWriter out = ((JspChildDisplayEvent) event)
									.getPageContext().getOut();
							try {
								out.println("&nbsp;");
							} catch (IOException ex) {
							}
							return false;
						} else {
							String buttonLabel = VIEW_CAPTION;
							caption = UWCUserHelper.getLocalizedLabel(
									getRequestContext(), buttonLabel,
									"uwc-common-");
							// The view window opens at 600x350, smaller than the 750x700 edit
							// windows.
							_href = "onClick=\"javascript:MM_openBrWindow('"
									+ appName
									+ "/calclient/ViewCalendar?"
									+ "calid"
									+ "=" + escapeJsString(calIdentifier)
									+ "','','scrollbars=yes,resizable=yes,width=600,height=350');return false;\"";

						}
					}

				} catch (Exception e) {
					// Any exception from the owner or permission checks is logged and shown as a
					// blank cell, not passed up to the page.
					if (_calLogger.isLoggable(Level.SEVERE)) {
						_calLogger.severe("[Error:beginEditViewDisplay] - "
								+ e.getMessage());
					}
					JspWriter out = ((JspChildDisplayEvent) event)
							.getPageContext().getOut();
					try {
						out.println("&nbsp;");
					} catch (IOException ex) {
					}
					return false;
				}

			}
		} else {
			// Owned calendars need only an ACL; no ownership check is made here.
			if (_calListModel.getACL() == null) {
				if (_calLogger.isLoggable(Level.WARNING)) {
					_calLogger.warning("Calendar - " + calIdentifier
							+ " is not accessible");
				}
				JspWriter out = ((JspChildDisplayEvent) event).getPageContext()
						.getOut();
				try {
					out.println("&nbsp;");
				} catch (IOException ex) {
				}
				return false;
			}
			String buttonLabel = EDIT_CAPTION;
			caption = UWCUserHelper.getLocalizedLabel(getRequestContext(),
					buttonLabel, "uwc-common-");
			_href = "onClick=\"javascript:MM_openBrWindow('"
					+ appName
					+ "/calclient/EditCalendar?"
					+ "calid"
					+ "="
					+ escapeJsString(calIdentifier)
					+ "','','scrollbars=yes,resizable=yes,width=750,height=700');return false;\"";
		}
		// Each path that reaches this point has set both _href and caption, since every other path
		// has already returned false.
		editViewLink.setExtraHtml(_href);
		editViewCaption.setValue(caption);
		_calLogger.exiting(CLASS_NAME, "beginEditViewDisplay");
		return true;
	}

	public boolean beginCaldescDisplay(ChildDisplayEvent event)
			throws ModelControlException {
		// Prints a non-breaking space for a null or empty description but still returns true, so
		// the empty field is rendered after it.
		String calDesc = (String) _calListModel.getValue("caldesc");
		if ((calDesc == null) || (calDesc != null && calDesc.length() == 0)) {
			JspWriter out = ((JspChildDisplayEvent) event).getPageContext()
					.getOut();
			try {
				out.println("&nbsp;");
			} catch (IOException ex) {
			}
		}
		return true;
	}

	public boolean beginCalownerDisplay(ChildDisplayEvent event)
			throws ModelControlException {
		// Same handling as the description: a null or empty owner gets a leading non-breaking
		// space and the field still renders.
		String calOwner = (String) _calListModel.getValue("calowner");
		if ((calOwner == null) || (calOwner != null && calOwner.length() == 0)) {
			JspWriter out = ((JspChildDisplayEvent) event).getPageContext()
					.getOut();
			try {
				out.println("&nbsp;");
			} catch (IOException ex) {
			}
		}
		return true;
	}

	public boolean beginCalnameDisplay(ChildDisplayEvent event)
			throws ModelControlException {
		CalendarACL calACL = _calListModel.getACL();
		String calType = (String) _calListModel
				.getValue("caltype");
		// Group rows are excluded; for other rows without an ACL the escaped id is shown twice
		// with the red notice, so id "a<b" prints "a&lt;b&nbsp;(a&lt;b)&nbsp;" before the label,
		// and the bound name field still renders afterwards.
		if ((calACL == null) && (!calType.equals("group"))) {
			String calNameDisplay = UWCUserHelper.getLocalizedLabel(
					_requestContext, CAL_INACCESSIBLE_MSG,
					"uwc-calclient-");
			String calID = (String) _calListModel.getValue("calid");
			String calIDHtml = escapeHtml(calID);
			calNameDisplay = calIDHtml + "&nbsp;(" + calIDHtml
					+ ")&nbsp;<font color=red><i>" + calNameDisplay
					+ "</i></font>";
			JspWriter out = ((JspChildDisplayEvent) event).getPageContext()
					.getOut();
			try {
				out.println(calNameDisplay);
			} catch (IOException ex) {
			}
		}
		return true;
	}

	public boolean beginUnsubscribeDisplay(ChildDisplayEvent event)
			throws ModelControlException {
		String calident = (String) _calListModel
				.getValue("calid");
		HREF unsubs = (HREF) getChild(CHILD_LINK_UNSUBSCRIBE);
		// Passes the escaped id to the page's handleUnsubscribe function and cancels the "#"
		// navigation.
		String _href = "onClick=\"javascript:handleUnsubscribe('"
				+ escapeJsString(calident) + "');return false;\"";
		unsubs.setExtraHtml(_href);
		return true;
	}

	private static String escapeJsString(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<'
					|| c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int j = hex.length(); j < 4; j++) {
					sb.append('0');
				}
				sb.append(hex);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Each character is handled once, so an existing "&amp;" becomes "&amp;amp;" rather than being
	 * left alone. A null value returns null.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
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
	 * Converts a missing class into NoClassDefFoundError, so registration fails with an Error
	 * rather than a checked exception.
	 */
	static Class lookupClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * Static cache of child classes, filled on first use by registerChildren and shared by all
	 * instances.
	 */
	static Class checkBoxClass;
	static Class hiddenFieldClass;
	static Class staticTextFieldClass;
	static Class hrefClass;

}
