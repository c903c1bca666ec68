/*
 * Backs the dialog that creates or edits a calendar group. It builds the page's fields, buttons,
 * member list box and quick-add combo box, checks each calendar the user adds, and saves or
 * deletes the group through the calendar group model. The working member list is an ordered map
 * kept as a page session attribute, next to a fresh-request flag and an edit-mode flag. addMember
 * and removeMembers change that map, and beginDisplay turns it into list-box options through
 * getMemberOptions. Each request handler changes that state and then calls
 * exportPageSessionValues, forwardTo and deletePageSessionValues in that order to redisplay the
 * page. initializeData fills the request context, model, labels and option lists on first use from
 * createChild or beginDisplay.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.view.DisplayField;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.JspDisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.meltatra.jato.view.html.Button;
import com.meltatra.jato.view.html.ListBox;
import com.meltatra.jato.view.html.Option;
import com.meltatra.jato.view.html.OptionList;
import com.meltatra.jato.view.html.StaticTextField;
import com.meltatra.jato.view.html.TextField;
import com.sun.uwc.calclient.model.CalendarGroup;
import com.sun.uwc.calclient.model.CalendarGroupModel;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCErrorPageletView;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalUserPreferencesModel;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.util.OrderedMap;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;
import com.sun.uwc.common.view.UWCComboBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;

/**
 * The handle...Request methods are named after the button and combo-box children they serve, and
 * handleSaveRequest also dispatches to the others by the posted submitType value.
 */
public class EditCalGroupDataViewBean extends ViewBeanBase {

    public static final String PAGE_NAME = "EditCalGroupData";
    /**
     * Installed as the default display URL in the constructor, so every forwardTo in the handlers
     * renders this JSP again.
     */
    public static final String DEFAULT_DISPLAY_URL = "/uwc/calclient/EditCalGroupData.jsp";

    //Child names
    public static final String CHILD_ERROR_PLUGIN = "errorPlugin";
    public static final String CHILD_VIEW_BANNER = "ViewBanner";
    public static final String CHILD_GROUP_NAME = "GroupName";
    public static final String CHILD_GROUP_DESCRIPTION = "GroupDescription";
    public static final String CHILD_MEMBER = "Member";
    public static final String CHILD_MEMBER_LIST = "MemberList";
    public static final String CHILD_QUICK_CALENDAR_LIST = "QuickCalendarList";
    /**
     * Not registered as a child; it is only the request parameter name from which
     * handleSearchForCalendarRequest reads the chosen calendars.
     */
    public static final String CHILD_SELECTED_CALENDARS_KEY = "SelectedCalendars";
    public static final String CHILD_ADD_MEMBER = "AddMember";
    public static final String CHILD_SEARCH_FOR_CALENDAR = "SearchForCalendar";
    public static final String CHILD_REMOVE_MEMBER = "RemoveMember";
    public static final String CHILD_SAVE = "Save";

    /**
     * Assigned once in the static block below and shared by all instances.
     */
    private transient static Logger _log = null;
    private transient CalendarGroupModel _calGroupModel = null;
    /**
     * Also serves as the marker that initialization has run: createChild and beginDisplay call
     * initializeData only while this is null.
     */
    private transient RequestContext _reqCtx = null;
    private transient String _myCalendarsLabel = null;
    private transient String _subscribedCalendarsLabel = null;
    private transient String _calendarGroupsLabel = null;
    private transient String _temporaryCalendarsLabel = null;
    /**
     * Option lists for the quick-add combo box, built from the session's owned calendars,
     * subscribed calendars and group names in initializeData; _calGroups can stay null, so
     * beginDisplay null-checks each list.
     */
    private transient OptionList _myCalendarsOptions = null;
    private transient OptionList _subscribedOptions = null;
    private transient OptionList _calGroups = null;
    private static final transient String CLASS_NAME =
        "EditCalGroupDataViewBean";
    /**
     * Initial value for the unbound text fields, list box and combo box, so they start empty.
     */
    private static final transient String NULL_FIELD_VALUE = null;
    /**
     * Page session key whose presence alone marks edit mode; the stored value "true" is never
     * compared.
     */
    private static final transient String EDIT_MODE_PS_ATTR =
        "EditModePSAttr";
    /**
     * Page session key of the ordered member map; the class-name prefix keeps it apart from other
     * pages' attributes.
     */
    private static final transient String MEMBERS_MAP_KEY =
        CLASS_NAME + ":" + "MembersMapKey";
    /**
     * Page session key set on the first display so that the calGroup and members URL parameters
     * are processed only once.
     */
    private static final transient String IS_THIS_A_FRESH_REQ =
        CLASS_NAME + ":" + "IsThisAFreshRequest";
    /**
     * Value of the combo box header option; handlers reset the combo to it after adding, so no
     * calendar stays preselected.
     */
    private static final transient String QuickCalendarHeaderValue = "QuickCalSelect";
    /**
     * Value of the placeholder option that getMemberOptions shows when the member map is empty.
     */
    private static final transient String NoMembersSelectedValue = "NoMembersSelected";
    private static final transient String choiceSeparatorName =
        "__________________________";
    /**
     * Negative result codes of the private helpers; 0 means success, and each code is distinct so
     * handlers can compare with ==.
     */
    private static final transient int ERROR_LOAD_CAL_GROUP_FAILED = -3101;
    private static final transient int ERROR_ADD_CAL_GROUP_FAILED = -3102;
    private static final transient int ERROR_DELETE_CAL_GROUP_FAILED = -3103;
    private static final transient int ERROR_NULL_OR_BLANK_MEMBER = -3104;
    private static final transient int ERROR_MEMBERS_DO_NOT_EXISTS = -3105;
    private static final transient int ERROR_MEMBER_IS_NOT_CALENDAR = -3106;

    static {
        _log = UWCLogger.getLogger("uwc.calclient");
    }

    /**
     * Creates a new instance of EditCalGroupDataViewBean
     */
    public EditCalGroupDataViewBean() {
        super(PAGE_NAME);
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        // Each name registered here needs a branch in createChild, which returns null for any name
        // it does not know.
        registerChildren();
    }

    protected void registerChildren() {
        registerChild(CHILD_ERROR_PLUGIN, UWCErrorPageletView.class);
        registerChild(CHILD_VIEW_BANNER, StaticTextField.class);
        registerChild(CHILD_GROUP_NAME, TextField.class);
        registerChild(CHILD_GROUP_DESCRIPTION, TextField.class);
        registerChild(CHILD_MEMBER, TextField.class);
        registerChild(CHILD_MEMBER_LIST, ListBox.class);
        registerChild(CHILD_QUICK_CALENDAR_LIST, UWCComboBox.class);
        registerChild(CHILD_ADD_MEMBER, Button.class);
        registerChild(CHILD_SEARCH_FOR_CALENDAR, Button.class);
        registerChild(CHILD_REMOVE_MEMBER, Button.class);
        registerChild(CHILD_SAVE, Button.class);
    }

    protected View createChild(String childName) {
        //Initialize the page data if it has not been done yet
        if(null == _reqCtx) {
            initializeData();
        }
        if (childName == null) {
            return null;
        }
        if (childName.equals(CHILD_ERROR_PLUGIN)) {
            return new UWCErrorPageletView(this, childName);
        }
        if (childName.equals(CHILD_VIEW_BANNER)) {
            // The default text is replaced in beginDisplay by the localized new or edit title,
            // depending on edit mode.
            return new StaticTextField(this, _calGroupModel, CHILD_VIEW_BANNER, 
                "ViewBanner", "New Calendar Group");
        } else if (childName.equals(CHILD_GROUP_NAME)) {
            // Bound to the model's "groupname" field, so in edit mode it shows the loaded name;
            // handleSaveRequest reads the submitted value back through this child.
            return new TextField(this, _calGroupModel, CHILD_GROUP_NAME,
                "groupname", NULL_FIELD_VALUE);
        } else if (childName.equals(CHILD_GROUP_DESCRIPTION)) {
            return new TextField(this, _calGroupModel, CHILD_GROUP_DESCRIPTION,
                "groupdesc", NULL_FIELD_VALUE);
        } else if (childName.equals(CHILD_MEMBER)) {
            // Unbound field where the user types one id or several separated by ';'; display paths
            // also put rejected ids here so they can be corrected.
            return new TextField(this, CHILD_MEMBER, NULL_FIELD_VALUE);
        } else if (childName.equals(CHILD_MEMBER_LIST)) {
            return new ListBox(this, CHILD_MEMBER_LIST, NULL_FIELD_VALUE);
        } else if (childName.equals(CHILD_QUICK_CALENDAR_LIST)) {
            return new UWCComboBox(this, CHILD_QUICK_CALENDAR_LIST, 
                NULL_FIELD_VALUE);
        } else if (childName.equals(CHILD_ADD_MEMBER)) {
            // The localized label replaces " Add " only when the lookup returns non-null; the
            // tooltip uses the three-argument lookup, which supplies an English default.
            Button button = new Button(this, CHILD_ADD_MEMBER, " Add ");
            String addString = UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                "uwc-common-add");
            if(null != addString) {
                button.setValue(" " + addString + " ");
            }
            button.setExtraHtml("title=\"" +
                UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                "uwc-calclient-edit-calgroup-Add-title",
                "Add Member") + "\"");
            return button;
        } else if (childName.equals(CHILD_SEARCH_FOR_CALENDAR)) {
            Button button = new Button(this, CHILD_SEARCH_FOR_CALENDAR,
                "Search for Calendar");
            String searchString = 
                UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                "uwc-calclient-toolbar-tooltip-SearchCalendar");
            if(null != searchString) {
                button.setValue(searchString);
            }
            button.setExtraHtml("title=\"" +
                UWCUserHelper.getLocalizedStringLabel(_reqCtx,        
                "uwc-calclient-edit-calgroup-AddCalendars",
                "Search for Calendars and Add to Calendar Group") + "\"");            
            return button;
        } else if (childName.equals(CHILD_REMOVE_MEMBER)) {
            // The localized label keeps the same leading and trailing spaces as the default text.
            Button button = new Button(this, CHILD_REMOVE_MEMBER, 
                "      Remove       ");
            String removeString =
                UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-common-remove");
            if(null != removeString) {
                button.setValue("      " + removeString + "       ");
            }
            button.setExtraHtml("title=\"" +
                UWCUserHelper.getLocalizedStringLabel(_reqCtx,        
                "uwc-calclient-edit-calgroup-Remove-title",
                "Remove Selected Members") + "\"");            
            return button;
        } else if (childName.equals(CHILD_SAVE)) {
            return new Button(this, CHILD_SAVE, "Save");
        } else {
            return null;
        }
    }

    public void beginDisplay(DisplayEvent event) 
        throws ModelControlException {
        _log.entering(CLASS_NAME, "beginDisplay()");        
        super.beginDisplay(event);
        
        // Anonymous users are redirected to the default view, and the method returns before any
        // data is initialized or loaded.
        if(UWCUserHelper.isAnonymous(getRequestContext())) {    
            UWCApplicationHelper.redirectToDefaultView(getRequestContext(),
                false);
            return;
        }
        
        if(null == _reqCtx) {
            initializeData();
        }

        // The first display finds no flag and sets it; later displays find it and skip the URL
        // parameters, so a group is loaded and listed members are added only once.
        boolean isThisAFreshRequest = false;
        Object isThisAFreshReqObj =
            getPageSessionAttribute(IS_THIS_A_FRESH_REQ);
        if(null == isThisAFreshReqObj) {
            isThisAFreshRequest = true;
            setPageSessionAttribute(IS_THIS_A_FRESH_REQ,
                new String("true"));
        }
        OrderedMap membersMap = null;
        if(isThisAFreshRequest) {
            // The cast assumes the display comes from the JSP page; the calGroup and members
            // parameters are read from that page's request.
            ServletRequest servletRequest =
                ((JspDisplayEvent)event).getPageContext().getRequest();
            String calGroupName = servletRequest.getParameter("calGroup");
            String members = servletRequest.getParameter("members");

            //If both the params are specified the calGroup takes priority
            if (null != calGroupName) {
                //In edit mode an existing calendar group is modified rather
                //than created, hence EditModePSAttr is set. The existing
                //calendar members in the group are accessed from the model 
                //'CalendarGroupModel'

                //Here new/edit mode for the page is decided
                setPageSessionAttribute(EDIT_MODE_PS_ATTR, "true");
                //And the CalendarGroup name is set into the model.
                _calGroupModel.setCalendarGroupName(calGroupName);
                // A failed load sends the user to the error view and returns, so the banner and
                // option lists below are not prepared.
                try {
                    //Now load all the values stored for this calendargroup
                    //into the model.
                    _calGroupModel.execute(new CalendarExecutionModelContext(CalendarExecutionModelContext.LOAD_GROUP_CONTEXT));
                } catch (ModelControlException mce) {
                    if (_log.isLoggable(Level.SEVERE)) {
                        _log.severe("ERROR: load calgroup context has failed: " + mce);
                    }
                    UWCApplicationHelper.gotoErrorView(_reqCtx,
                        "uwc-calclient-error-load-calgroup-failed", null, true);
                    return;
                }
                //Get all the members of this calgroup from the model
                String [] calGroupMembers = 
                    UWCUtils.getStringArray(_calGroupModel.getValues("groupmembers"));
                // Each loaded member is stored with the id as both key and value, the same shape
                // that addMember produces.
                if ((null != calGroupMembers) &&
                    (calGroupMembers.length > 0)) {
                    //Now prepare the members map kept in the page session,
                    //which fills the member list select box
                    membersMap = getMembersMap();
                    if (null == membersMap) {
                        membersMap = new OrderedMap();
                        setMembersMap(membersMap);
                    }
                    for (int i = 0; i < calGroupMembers.length; i++) {
                        membersMap.put(calGroupMembers[i], calGroupMembers[i]);
                    }
                }
            } else {
                //The members parameter lists the calendars to add, separated
                //by '$'
                String [] newMembers = 
                    (null == members) ? null : members.split("\\$");
                if (null != newMembers) {
                    boolean error = false;
                    NonSyncStringBuffer invalidMembers = null;
                    for(int i = 0; i < newMembers.length; i++) {
                        // Only ids that are not valid calendars are collected; a blank entry, such
                        // as the middle one in "calA$$calB", returns ERROR_NULL_OR_BLANK_MEMBER
                        // and is skipped without any message.
                        if (ERROR_MEMBER_IS_NOT_CALENDAR ==
                            addMember(newMembers[i])) {
                            error = true;
                            if (null == invalidMembers) {
                                invalidMembers = new NonSyncStringBuffer(64);
                                invalidMembers.append(newMembers[i]);
                            } else {
                                invalidMembers.append(";");
                                invalidMembers.append(newMembers[i]);
                            }
                        }
                    }   
                    // Rejected ids are joined with ';' into the Member field, the separator
                    // handleAddMemberRequest splits on, so the user can fix them and press Add.
                    if (error) {
                        //Some of the members are invalid. Just show them in
                        //the text field
                        setDisplayFieldValue(CHILD_MEMBER, 
                            (null == invalidMembers) ? null : 
                                invalidMembers.toString());
                        //Show a warning message without redirecting out of
                        //the dialog
                        setPageSessionAttribute("uwcpageerrortype",
                            "uwcwarning");
                        // The warning is written straight into the page session attributes instead
                        // of through forwardToSelf, because the page is already being displayed
                        // and must not be forwarded again.
                        setPageSessionAttribute("uwcerrorcode", 
                            "uwc-calclient-error-some-members-for-calgroup-are-invalid-calendars");
                    } else {
                        setDisplayFieldValue(CHILD_MEMBER, null);
                    }
                }
            }
        }
        // Edit mode is fixed on the fresh display, so the banner stays the same for the life of
        // the dialog.
        if (null != getPageSessionAttribute(EDIT_MODE_PS_ATTR)) {
            ((DisplayField)getChild(CHILD_VIEW_BANNER)).setValue(
                UWCUserHelper.getLocalizedStringLabel(_reqCtx, 
                "uwc-calclient-edit-calgroup-Title", "Edit Calendar Group"));
        } else {
            ((DisplayField)getChild(CHILD_VIEW_BANNER)).setValue(
                UWCUserHelper.getLocalizedStringLabel(_reqCtx, 
                "uwc-calclient-new-calgroup-Title", "New Calendar Group"));
        }
        
        
        ((ListBox)getChild(CHILD_MEMBER_LIST)).setOptions(getMemberOptions());
        // The header option is the only one present before the owned, subscribed and group option
        // lists are appended under their labels.
        Option defaultOption = new Option(UWCUserHelper.getLocalizedStringLabel(
            _reqCtx, "uwc-calclient-edit-calgroup-QuickAddMemberLabel",
            "&#8212;&#8212;&nbsp;Quick Add Personal or Subscribed Calendar&nbsp;&#8212;&#8212;"),
            QuickCalendarHeaderValue);
        UWCComboBox quickCalCb =
            ((UWCComboBox)getChild(CHILD_QUICK_CALENDAR_LIST));
        quickCalCb.setOptions(new OptionList(new Option[] {defaultOption}));
           
        // A group is appended only when its list is non-empty, so empty categories get no label in
        // the combo box.
        if (null != _myCalendarsOptions && _myCalendarsOptions.size() > 0) {
            quickCalCb.addOptionsandGroups(_myCalendarsOptions, _myCalendarsLabel);
        }
        if (null != _subscribedOptions && _subscribedOptions.size() >  0) {
            quickCalCb.addOptionsandGroups(_subscribedOptions, _subscribedCalendarsLabel);
        }
        if (null != _calGroups && _calGroups.size() > 0) {
            quickCalCb.addOptionsandGroups(_calGroups, _calendarGroupsLabel);
        }
        // Selecting the header value leaves the combo box on the prompt after every redisplay.
        quickCalCb.setValue(QuickCalendarHeaderValue);

        UWCUtils.printOptions(quickCalCb.getOptions(), CHILD_QUICK_CALENDAR_LIST);
        _log.exiting(CLASS_NAME, "beginDisplay()");
    }

    /**
     * Returns the opposite of beginStaticCalGroupNameDisplay, so exactly one of the editable and
     * static name displays is shown.
     */
    public boolean beginEditableCalGroupNameDisplay(ChildDisplayEvent event) {
        boolean display = true;
        //If the page is in edit mode do not show the TextField and instead
        //show the calendar name as TextString (non editable)
        if (null != getPageSessionAttribute(EDIT_MODE_PS_ATTR)) {
            display = false;
        }
        return display;
    }

    public boolean beginStaticCalGroupNameDisplay(ChildDisplayEvent event) {
        boolean display = false;
        //If the page is in edit mode show the calgroup name as TextString
        if (null != getPageSessionAttribute(EDIT_MODE_PS_ATTR)) {
            display = true;
        }
        return display;
    }

    /**
     * Handles a pick in the quick-add combo box. A calendar group is expanded into its members,
     * and any other value is treated as a single calendar id.
     */
    public void handleQuickCalendarListRequest(RequestInvocationEvent event)
        throws ServletException, IOException {
        _log.entering(CLASS_NAME, "handleQuickCalendarListRequest()");
        //Get the member option value selected in the list
        String selectedOption = 
            (String)getDisplayFieldValue(CHILD_QUICK_CALENDAR_LIST);
        //Check if it is an actual calendar group or a calendar
        CalendarGroup calGroup =
            getCalGroup(selectedOption);
        if (null != calGroup) {
            //It is calendar group get its members
            String [] calGroupMembers =
                getCalGroupMembers(calGroup);
            //If the calgroup has members, iterate through them
            //and try to add them to the Member List
            if (null != calGroupMembers) {
                boolean error = false;
                NonSyncStringBuffer invalidMembers = null;
                for (int i = 0; i < calGroupMembers.length; i++) {
                    if (ERROR_MEMBER_IS_NOT_CALENDAR ==
                        addMember(calGroupMembers[i])) {
                        //Some of them are invalid and cannot be added.
                        //Collect them in a string buffer
                        error = true;
                        if (null == invalidMembers) {
                            invalidMembers = new NonSyncStringBuffer(64);
                            invalidMembers.append(calGroupMembers[i]);
                        } else {
                            invalidMembers.append(";");
                            invalidMembers.append(calGroupMembers[i]);
                        }
                    }
                }
                // Members that were valid are already in the map, so only the rejected ones are
                // listed and the page shows a warning instead of an error.
                if (error) {
                    //There are some invalid members in the given calgroup;
                    //show them in the member text field
                    setDisplayFieldValue(CHILD_MEMBER, 
                        (null == invalidMembers) ? null : 
                            invalidMembers.toString());
                    //Reset the combo box and show a warning message
                    setDisplayFieldValue(CHILD_QUICK_CALENDAR_LIST,
                        QuickCalendarHeaderValue);
                    forwardToSelf("uwcwarning", null, 
                        "uwc-calclient-error-some-members-for-calgroup-are-invalid-calendars");
                    _log.exiting(CLASS_NAME, "handleQuickCalendarListRequest()");
                    return;
                }
            }
            //The calgroup members have been added. Set the combobox
            //value to default "Quick Add.." and just refresh the page
            setDisplayFieldValue(CHILD_QUICK_CALENDAR_LIST,
                QuickCalendarHeaderValue);
            // All members were added or the group had none; the page is redisplayed with the map
            // as it now stands.
            exportPageSessionValues();
            forwardTo();
            deletePageSessionValues();
            _log.exiting(CLASS_NAME, "handleQuickCalendarListRequest()");
            return;
        }
        //It is a calendar from either subscribed or my calendar list.
        //Add it to the list
        int rc = addMember(selectedOption);
        if (ERROR_NULL_OR_BLANK_MEMBER == rc) {
            //The selected value is null or blank
            forwardToSelf("uwcerror", null,
                "uwc-calclient-edit-calgroup-null-or-blank-member");
            _log.exiting(CLASS_NAME, "handleQuickCalendarListRequest()");
            return;
        } else if (ERROR_MEMBER_IS_NOT_CALENDAR == rc) {
            //There is an invalid calendar member
            forwardToSelf("uwcerror", null,
                "uwc-calclient-error-member-for-calgroup-is-not-valid-calendar");
            _log.exiting(CLASS_NAME, "handleQuickCalendarListRequest()");
            return;
        }
        //This is a valid calendar forward back to the View with the member added
        //to the member list
        setDisplayFieldValue(CHILD_QUICK_CALENDAR_LIST,
            QuickCalendarHeaderValue);
        exportPageSessionValues();
        forwardTo();
        deletePageSessionValues();
        _log.exiting(CLASS_NAME, "handleQuickCalendarListRequest()");
    }

    /**
     * Adds the ids typed in the Member field. Input with a ';' is split and checked one id at a
     * time, and any other input is added as one id.
     */
    public void handleAddMemberRequest(RequestInvocationEvent event)
        throws ServletException, IOException {
        _log.entering(CLASS_NAME, "handleAddMemberRequest()");
        //AddMember functionality can add a single or semicolon separated (;) 
        //multiple members together into the members list
        String memberIn = getDisplayFieldStringValue(CHILD_MEMBER);
        //If input is a semicolon separated list of members add them one by one
        if ((null != memberIn) && (memberIn.indexOf(";") >= 0)) { 
            // String.split drops trailing empty strings, so "calA;calB;" yields two ids; an empty
            // id in the middle is skipped by the invalid check below.
            String [] members = 
                (memberIn.split(";"));
            if (null != members) {
                boolean error = false;
                NonSyncStringBuffer invalidMembers = null;
                for (int i = 0; i < members.length; i++) {
                    if (ERROR_MEMBER_IS_NOT_CALENDAR == addMember(members[i])) {
                        error = true;
                        if (null == invalidMembers) {
                            invalidMembers = new NonSyncStringBuffer(64);
                            invalidMembers.append(members[i]);
                        } else {
                            invalidMembers.append(";");
                            invalidMembers.append(members[i]);
                        }
                    }
                }    
                if (error) {
                    setDisplayFieldValue(CHILD_MEMBER, 
                        (null == invalidMembers) ? null : 
                            invalidMembers.toString());
                    //Show a warning message without redirecting out 
                    //of the dialog
                    forwardToSelf("uwcwarning", null, 
                        "uwc-calclient-error-some-members-for-calgroup-are-invalid-calendars");
                    _log.exiting(CLASS_NAME, "handleAddMemberRequest()");
                    return;
                } else {
                    // The field is cleared only when every non-blank id was accepted, so the user
                    // sees rejected input rather than losing it.
                    setDisplayFieldValue(CHILD_MEMBER, null);
                }
            }
        } else {
            //Just add a single member
            int rc = addMember(memberIn);
            if (ERROR_NULL_OR_BLANK_MEMBER == rc) {
                //Input member is empty
                forwardToSelf("uwcerror", null,
                    "uwc-calclient-edit-calgroup-null-or-blank-member");
                _log.exiting(CLASS_NAME, "handleAddMemberRequest()");
                return;
            } else if (ERROR_MEMBER_IS_NOT_CALENDAR == rc) {
                //There is an invalid calendar member
                forwardToSelf("uwcerror", null,
                    "uwc-calclient-error-member-for-calgroup-is-not-valid-calendar");
                _log.exiting(CLASS_NAME, "handleAddMemberRequest()");
                return;
            }
            setDisplayFieldValue(CHILD_MEMBER, null);
        }

        exportPageSessionValues();
        forwardTo();
        deletePageSessionValues();
        _log.exiting(CLASS_NAME, "handleAddMemberRequest()");
    }

    /**
     * Adds the calendars chosen in the search, passed as one ';'-separated request parameter;
     * blank and invalid ids are dropped without a message.
     */
    public void handleSearchForCalendarRequest(RequestInvocationEvent event)
        throws ServletException, IOException {
        _log.entering(CLASS_NAME, "handleSearchForCalendarRequest()");

        RequestContext reqCtx =
            (event.getRequestContext());
        //Selected calendars come in a request parameter, separated by ';'
        String selectedCalendars =
            reqCtx.getRequest().getParameter(CHILD_SELECTED_CALENDARS_KEY);
        String [] calendars =
            (null == selectedCalendars) ? null : selectedCalendars.split(";");
        if (null != calendars) {
            //The return values are not checked
            for (int i = 0; i < calendars.length; i++) {
                int rc = addMember(calendars[i]);
            }
        }
        exportPageSessionValues();
        forwardTo();
        deletePageSessionValues();
        _log.exiting(CLASS_NAME, "handleSearchForCalendarRequest()");
    }
    
    public void handleRemoveMemberRequest(RequestInvocationEvent event)
        throws ServletException, IOException {
        _log.entering(CLASS_NAME, "handleRemoveMemberRequest()");
        ListBox memberList =
            ((ListBox)getChild(CHILD_MEMBER_LIST));
        // The values of the list-box options the user selected, which getMemberOptions sets to the
        // raw ids used as map keys.
        String [] selectedMembers =
            UWCUtils.getStringArray((null == memberList) ? null : 
                memberList.getValues());
        // A null selection gives the not-selected error, and a missing map gives the not-exists
        // error; otherwise every selected id is removed.
        int rc = removeMembers(selectedMembers);
        if (ERROR_NULL_OR_BLANK_MEMBER == rc) {
            forwardToSelf("uwcerror", null,
                "uwc-calclient-edit-calgroup-not-selected-any-member-to-remove");
            _log.exiting(CLASS_NAME, "handleRemoveMemberRequest()");
            return;
        } else if (ERROR_MEMBERS_DO_NOT_EXISTS == rc) {
            //There is no members map to remove the members from
            forwardToSelf("uwcerror", null,
                "uwc-calclient-edit-calgroup-member-do-not-exists-to-remove");
            _log.exiting(CLASS_NAME, "handleRemoveMemberRequest()");
            return;
        }
        // Clears the list-box selection so removed ids are not sent back selected on the next
        // submit.
        setDisplayFieldValue(CHILD_MEMBER_LIST, null);
        exportPageSessionValues();
        forwardTo();
        deletePageSessionValues();
        _log.exiting(CLASS_NAME, "handleRemoveMemberRequest()");
    }

    /**
     * All form posts can arrive here; the submitType parameter chooses Save, Delete, the quick-add
     * pick, the calendar search, or a plain refresh.
     */
    public void handleSaveRequest(RequestInvocationEvent event)
        throws ServletException, IOException {
        _log.entering(CLASS_NAME, "handleSaveRequest()");
        int rc;
        RequestContext reqCtx = (event.getRequestContext());
        String whichButton = reqCtx.getRequest().getParameter("submitType");
        // A missing or blank submitType is treated as Save.
        if ((null == whichButton) || (whichButton.trim().equals(""))) {
            whichButton = "Save";
        } 
        if (whichButton.equalsIgnoreCase("Save")) {
            //Save button hit
            String calGroupName = getDisplayFieldStringValue(CHILD_GROUP_NAME);
            //Verify the name of the group is not empty
            if (null == calGroupName || (calGroupName.trim().equals(""))) {
                forwardToSelf("uwcerror", null, 
                    "uwc-calclient-edit-calgroup-BlankGroupName-alert");
                _log.exiting(CLASS_NAME, "handleSaveRequest()");
                return;
            } else if (null == getPageSessionAttribute(EDIT_MODE_PS_ATTR)) {
                //If it is new calgroup creation make sure an existing calgroup of
                //same name does not exist already
                HashMap currCalendarGroups =
                    UWCUserHelper.getCalendarGroups(_reqCtx);
                // Group names are compared exactly by map key, so a name differing only in case or
                // spacing passes this check.
                if ((null != currCalendarGroups) && 
                    (currCalendarGroups.containsKey(calGroupName))) {
                    forwardToSelf("uwcerror", null,
                        "uwc-calclient-error-calgroupname-already-exists");
                    _log.exiting(CLASS_NAME, "handleSaveRequest()");
                    return;
                }
            }
            rc = addCalGroup(event);
            if (ERROR_ADD_CAL_GROUP_FAILED == rc) {
                forwardToSelf("uwcerror", null, 
                    "uwc-calclient-error-add-calgroup-failed");
                _log.exiting(CLASS_NAME, "handleSaveRequest()");
                return;
            } else if (0 == rc) {
                //Saved: reload the parent window and close this dialog
                UWCApplicationHelper.forwardToURL(event.getRequestContext(),
                "/uwc/js/ReloadAndCloseParentWindow.jsp");
                _log.exiting(CLASS_NAME, "handleSaveRequest()");
                return;
            } 
        } else if (whichButton.equalsIgnoreCase("Delete")) {
            //Delete button hit
            rc = deleteCalGroup(event);
            if (ERROR_DELETE_CAL_GROUP_FAILED == rc) {
                forwardToSelf("uwcerror", null, 
                    "uwc-calclient-error-delete-calgroup-failed");
                _log.exiting(CLASS_NAME, "handleSaveRequest()");
                return;
            } else if (0 == rc) {
                //Deleted: reload the parent window and close this dialog
                UWCApplicationHelper.forwardToURL(event.getRequestContext(),
                "/uwc/js/ReloadAndCloseParentWindow.jsp");
                _log.exiting(CLASS_NAME, "handleSaveRequest()");
                return;
            }
        } else if (whichButton.equalsIgnoreCase("QuickCalendarList")) {
            //User selected member in the quickadd combo box
            handleQuickCalendarListRequest(event);
            return;
        } else if (whichButton.equalsIgnoreCase("SearchForCalendar")) {
            handleSearchForCalendarRequest(event);
            return;
        }
        //else another button of the view hit, just execute the changes in
        //the same view
        exportPageSessionValues();
        forwardTo();
        deletePageSessionValues();
        _log.exiting(CLASS_NAME, "handleSaveRequest()");
    }

    /**
     * Runs the model's delete context and maps any ModelControlException to
     * ERROR_DELETE_CAL_GROUP_FAILED. No group name is set here, so the delete relies on state
     * already in _calGroupModel, such as the name beginDisplay set in edit mode.
     */
    private int deleteCalGroup(RequestInvocationEvent event) 
        throws ServletException, IOException {
        if (null == _calGroupModel) {
            _log.severe("Delete calendar group failed: Couldn't obtain CalendarGroupModel object");
            return ERROR_DELETE_CAL_GROUP_FAILED;
        }
        try {
            _calGroupModel.execute(new CalendarExecutionModelContext(CalendarExecutionModelContext.DELETE_GROUP_CONTEXT));
        } catch (ModelControlException e) {
            if (_log.isLoggable(Level.SEVERE)) {
                _log.severe("Delete calendar group failed: " + e);
            }
            UWCUtils.printStackTrace(e);
            return ERROR_DELETE_CAL_GROUP_FAILED;
        }
        return 0;
    }

    /**
     * Copies the member map into the model and runs the add context, which handles both new and
     * edited groups. A missing model or a ModelControlException gives ERROR_ADD_CAL_GROUP_FAILED;
     * otherwise 0.
     */
    private int addCalGroup(RequestInvocationEvent event) 
        throws ServletException, IOException {
        if (null == _calGroupModel) {
            _log.severe("Add/Modify calendar group failed: Couldn't obtain CalendarGroupModel object");
            return ERROR_ADD_CAL_GROUP_FAILED;
        }
        //Insert the members from membersMap into the model
        OrderedMap membersMap = getMembersMap();
        // With no map at all, the model's groupmembers values are left as they are, for example as
        // loaded in edit mode.
        if (null != membersMap) {
            int numKeys = membersMap.size();
            Object membersObj;
            ArrayList tmp = new ArrayList();
            // Walks the map by position so the order the members were added is kept; a map holding
            // calA then calB yields ["calA", "calB"].
            for (int i = 0; i < numKeys; i++) {
                membersObj = membersMap.getValue(i);
                if (null != membersObj) {
                    tmp.add((String)membersObj);
                }
            }
            String [] membersArray = 
                (String [])tmp.toArray(new String[0]);
            if (null != membersArray) {
                UWCUtils.printArray(membersArray, "MembersToAdd");
                // The array replaces the model's groupmembers values, so members removed in the
                // dialog are dropped from the saved group.
                _calGroupModel.setValues("groupmembers", 
                    membersArray);
            }
        }
        
        try {
            _calGroupModel.execute(new CalendarExecutionModelContext(CalendarExecutionModelContext.ADD_GROUP_CONTEXT));
        } catch (ModelControlException e) {
            if (_log.isLoggable(Level.SEVERE)) {
                _log.severe("Add/Modify calendar group failed: " + e);
            }
            UWCUtils.printStackTrace(e);
            return ERROR_ADD_CAL_GROUP_FAILED;
        }
        return 0;
    }

    /**
     * Stores the error type, code and message key as page session attributes, skipping any that
     * are null, then redisplays the page with the usual export, forward and delete sequence. Every
     * caller here passes null for errorMsgKey.
     */
    private void forwardToSelf(String errorType, String errorMsgKey, 
        String errorCode) {
        if("uwcerror".equals(errorType) ||
            "uwcwarning".equals(errorType)) {

        }
        if(null != errorType) {
            setPageSessionAttribute("uwcpageerrortype", 
                errorType);
        }
        if(null != errorCode) {
            setPageSessionAttribute("uwcerrorcode",
                errorCode);
        }
        if(null != errorMsgKey) {
            setPageSessionAttribute("uwcerrormsgkey",
                errorMsgKey);
        }
        exportPageSessionValues();
        forwardTo();
        deletePageSessionValues();
    }


    /**
     * Loads the request context, the calendar group model, the localized group labels and the
     * quick-add option lists.
     */
    private void initializeData() {
        _reqCtx = getRequestContext();
        // Without a request context, fallback English labels and empty lists are set and _reqCtx
        // stays null, so the next createChild or beginDisplay call runs this method again.
        if (null == _reqCtx) {
            _log.severe("_reqCtx: Couldn't get RequestContext object: Can't proceed further with initializing data..");
            if (null == _myCalendarsLabel) {
                _myCalendarsLabel =  "My Calendars";
            }
            if (null ==  _subscribedCalendarsLabel) {
                _subscribedCalendarsLabel =  "Subscribed Calendars";
            }
            if (null == _calendarGroupsLabel) {
                _calendarGroupsLabel = "Calendar Groups";
            }
            if (null == _myCalendarsOptions) {
                _myCalendarsOptions = new OptionList();
            }
            if (null == _subscribedOptions) {
                _subscribedOptions = new OptionList();
            }
            return;
        }
        // A failure only logs; _calGroupModel stays null, and addCalGroup and deleteCalGroup check
        // for that before using it.
        try {
            _calGroupModel = UWCUserHelper.getCalendarGroupModel(_reqCtx);
        } catch (Exception e) {
            if (_log.isLoggable(Level.SEVERE)) {
                _log.severe("ERROR: Couldn't get CalendarGroupModel object: Reason: " + e);
            }
        }
        if (null == _calGroupModel) {
            _log.severe("ERROR: Couldn't get CalendarGroupModel object");
        }
        // The two-argument lookups can return null, which the fallbacks below replace with English
        // labels.
        _myCalendarsLabel = UWCUserHelper.getLocalizedStringLabel(_reqCtx,
            "uwc-calclient-currentcalendar-MyCalendars");
        _subscribedCalendarsLabel = 
            UWCUserHelper.getLocalizedStringLabel(_reqCtx,
            "uwc-calclient-currentcalendar-SubscribedCalendars");
        _calendarGroupsLabel = 
            UWCUserHelper.getLocalizedStringLabel(_reqCtx,
            "uwc-calclient-currentcalendar-CalendarGroups", "Calendar Groups");
        if (null == _myCalendarsLabel) {
            _myCalendarsLabel =  "My Calendars";
        }
        if (null ==  _subscribedCalendarsLabel) {
            _subscribedCalendarsLabel =  "Subscribed Calendars";
        }
        if (null == _calendarGroupsLabel) {
            _calendarGroupsLabel = "Calendar Groups";
        }
        HashMap myCalendars = null;
        HashMap subscribedCalendars = null;
        String [] calGroups = null;
        //Get the display info for owned, subscribed and cal groups
        //from the session.
        calGroups = UWCUserHelper.getCalGroupDisplay(_reqCtx);
        try {
            myCalendars =
                UWCUserHelper.getOwnedCalDisplay(getRequestContext());
        } catch (UWCException e) {
            myCalendars = null;
            if (_log.isLoggable(Level.SEVERE)) {
                _log.severe("Getting owned calids from session failed: " + e);
            }
        }
        try {
            subscribedCalendars =
                UWCUserHelper.getSubscribedCalDisplay(getRequestContext());
        } catch (UWCException e) {
            subscribedCalendars = null;
            if (_log.isLoggable(Level.SEVERE)) {
                _log.severe("Getting subscribed calids from session failed: " + e);
            }
        }
        _myCalendarsOptions = UWCUtils.getOptionList(myCalendars);
        _subscribedOptions = UWCUtils.getOptionList(subscribedCalendars);
        _calGroups = UWCUtils.getOptionList(calGroups);
    }

    /**
     * Builds the member list box options from the map, in map key order. A map holding calA and
     * calB gives two calendar options followed by a separator; an empty or missing map gives only
     * the placeholder.
     */
    private OptionList getMemberOptions() {
        OptionList memberOptionList = new OptionList();
        Option memberOption = null;
        OrderedMap membersMap = getMembersMap();
        String [] memberKeys = null;
        String calendar = null;
        if (null != membersMap) {
            memberKeys = membersMap.getKeys();
            if (null != memberKeys) {
                for (int i = 0; i < memberKeys.length; i++) {
                    calendar = (String)membersMap.get(memberKeys[i]);
                    if (null != calendar) {
                        // The label is a display form of the id, while the value is the raw id, so
                        // a removal request names the same keys the map holds.
                        memberOption = 
                            new Option(
                                UWCUtils.getCalendarNameToDisplay(calendar, null, 
                                    40, 0), calendar);
                        memberOptionList.add(memberOption);
                    }
                }
            }
        }
        if (memberOptionList.size() < 1) {
            Option defaultChoice =
                new Option(UWCUserHelper.getLocalizedStringLabel(_reqCtx,
                "uwc-calclient-edit-calgroup-NoMembersSelectedLabel", 
                "&#8212;&#8212;&nbsp;No Members Selected&nbsp;&#8212;&#8212;"),
                NoMembersSelectedValue);
            memberOptionList = 
                new OptionList(new Option[] {defaultChoice});
        } else {
            // The separator's value is the empty string, so it matches no member key.
            Option optionSeparator =
                new Option(choiceSeparatorName, "");
            memberOptionList.add(optionSeparator);
        }
        UWCUtils.printOptions(memberOptionList, "MemberOptions");
        return memberOptionList;
    }

    private void prnMembersMap(OrderedMap membersMap, String name) {
        if(null == name) {
            name = "";
        }
        if (null != membersMap) {
            String [] memberKeys = null;
            String calendar = null;
            memberKeys = membersMap.getKeys();
            if (null != memberKeys) {
                for (int i = 0; i < memberKeys.length; i++) {
                    calendar = (String)membersMap.get(memberKeys[i]);
                }
            }
        }
    }

    private OrderedMap getMembersMap() {
        return ((OrderedMap)getPageSessionAttribute(MEMBERS_MAP_KEY));
    }

    private void setMembersMap(OrderedMap membersMap) {
        setPageSessionAttribute(MEMBERS_MAP_KEY, membersMap);
    }

    /**
     * Trims the id, rejects blank input with ERROR_NULL_OR_BLANK_MEMBER, converts it to
     * virtual-domain form and rejects it with ERROR_MEMBER_IS_NOT_CALENDAR when
     * UWCUtils.getUWCCalendar finds no calendar; otherwise it stores it and returns 0.
     */
    private int addMember(String member) {
        String memberIn =
            ((null == member) ? null : member.trim());
        if ((null == memberIn) || (memberIn.equals(""))) {
            _log.severe("Input member is null or blank: Couldn't add the member");
            return ERROR_NULL_OR_BLANK_MEMBER;
        }
        
        // The converted form is the one checked and stored as both key and value, so the list
        // values, removals and saved members all use it.
        String memberToAdd = UWCUtils.convertToVirtualDomainForm(_reqCtx, memberIn);

        if(null == UWCUtils.getUWCCalendar(_reqCtx, memberToAdd, true)) {
            _log.severe("Input member is not a valid calendar: Couldn't add the member");
            return ERROR_MEMBER_IS_NOT_CALENDAR;
        }
        OrderedMap membersMap = getMembersMap();
        // The map is created and stored on the first add; exportPageSessionValues stores it again
        // before each forward.
        if (null == membersMap) {
            membersMap = new OrderedMap();
            setMembersMap(membersMap);
        }
        membersMap.put(memberToAdd, memberToAdd);
        
        return 0;
    }

    /**
     * Removes each given id from the member map. It returns ERROR_NULL_OR_BLANK_MEMBER for a null
     * array and ERROR_MEMBERS_DO_NOT_EXISTS when there is no map; otherwise it returns 0.
     */
    private int removeMembers(String [] members) {
        if (null == members) {
            _log.severe("Selected members are null: Couldn't remove the members");
            return ERROR_NULL_OR_BLANK_MEMBER;
        }
        OrderedMap membersMap = getMembersMap();
        if (null == membersMap) {
            _log.severe("membersMap is null: Couldn't remove members");
            return ERROR_MEMBERS_DO_NOT_EXISTS;
        }
        //A single or multiple member(s) can be selected in the member list at once
        Object object = null;
        for (int i = 0; i < members.length; i++) {
            object = membersMap.remove(members[i]);
        }
        return 0;
    }

    /**
     * Looks the value up among the calendar groups held by the user preferences model. It returns
     * null for a null name, a missing model, a missing group map or a name that matches no group,
     * which callers take to mean the value is a calendar.
     */
    private CalendarGroup getCalGroup(String calGroupName) {
        if (null == calGroupName) {
            return null;
        }
        CalendarGroup calGroup = null;
        CalUserPreferencesModel calUserPrefModel =
            UWCUserHelper.getCalUserPrefModel(_reqCtx);
        if (null == calUserPrefModel) {
            return null;
        }
        try {
            // Preferences are initialized on demand, and a failure is ignored; the group map may
            // then be null, which gives a null result below.
            if (false == calUserPrefModel.getInitialized()) {
                calUserPrefModel.initializeCalendarPreferences();
            }
        } catch (UWCException UWCEx) {
            //ignore - model is not initialized
        }
        HashMap calGroups =
            calUserPrefModel.getCalendarGroups();
        if (null == calGroups) {
            return null;
        }
        calGroup = (CalendarGroup)calGroups.get(calGroupName);
        return calGroup;
    }

    private String [] getCalGroupMembers(CalendarGroup calGroup) {
        if (null == calGroup) {
            return null;
        }
        String [] calGroupMembers =
            calGroup.getGroupMembers();
        return calGroupMembers;
    }

    /**
     * Writes each of the three page session attributes back with its current value, only when
     * present, so an absent flag stays absent.
     */
    public void exportPageSessionValues() {
        //MembersMap
        OrderedMap membersMap = getMembersMap();
        if (null != membersMap) {
            setPageSessionAttribute(MEMBERS_MAP_KEY, membersMap);
        }
        //Is this a fresh request
        String whetherFresh = 
            (String)getPageSessionAttribute(IS_THIS_A_FRESH_REQ);
        if (null != whetherFresh) {
            setPageSessionAttribute(IS_THIS_A_FRESH_REQ, whetherFresh);
        }
        //New/Edit page
        String editMode = 
            (String)getPageSessionAttribute(EDIT_MODE_PS_ATTR);
        if (null != editMode) {
            setPageSessionAttribute(EDIT_MODE_PS_ATTR, editMode);
        }
    }

    /**
     * Every handler calls this only after forwardTo has returned, so the redisplayed page still
     * sees the member map and both flags.
     */
    public void deletePageSessionValues() {
        removePageSessionAttribute(MEMBERS_MAP_KEY);
        removePageSessionAttribute(IS_THIS_A_FRESH_REQ);
        removePageSessionAttribute(EDIT_MODE_PS_ATTR);
    }
}
