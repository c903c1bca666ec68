/*
 * Backs the page that creates a new calendar or edits or deletes an existing one, and keeps the
 * form's unsaved state in page session between round trips. Display starts in beginDisplay. On a
 * fresh request that carries a calid, it first loads the calendar through the calendar model and
 * copies its public sharing flags, time zone, free-busy flag, owners and per-user rights into
 * children and page session. It then rebuilds the owner list, the user tile and the region and
 * time zone lists from page session. Every submit goes through handleSaveRequest, which exports
 * form values to page session and then acts on the submissionType parameter: time zone redisplay,
 * add user, add owner, delete, or a save that builds an access control string and runs the edit or
 * add context. Owners travel as one semicolon-joined string and users as a map of uid to
 * "uid^name^bits" strings, and new names are checked against LDAP before they are added.
 */
package com.sun.uwc.calclient;

import com.meltatra.am.sdk.AMOrganization;
import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.meltatra.jato.view.html.Button;
import com.meltatra.jato.view.html.CheckBox;
import com.meltatra.jato.view.html.ComboBox;
import com.meltatra.jato.view.html.HiddenField;
import com.meltatra.jato.view.html.HtmlDisplayFieldBase;
import com.meltatra.jato.view.html.ListBox;
import com.meltatra.jato.view.html.Option;
import com.meltatra.jato.view.html.OptionList;
import com.meltatra.jato.view.html.StaticTextField;
import com.meltatra.jato.view.html.TextField;
import com.sun.uwc.UWCServletBase;
import com.sun.uwc.calclient.model.CalendarACL;
import com.sun.uwc.calclient.model.ICalendarModel;
import com.sun.uwc.calclient.model.NewCalendarUserPermissionsModel;
import com.sun.uwc.calclient.model.UWCCalendar;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCErrorPageletView;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.auth.Domain;
import com.sun.uwc.common.auth.LDAPConfig;
import com.sun.uwc.common.auth.LDAPDomainMap;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.model.UWCResourceBundleModel;
import com.sun.uwc.common.model.UserPreferencesModel;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;
import com.sun.uwc.common.util.UWCUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPEntry;

/** 
 * 
 * 
 * <B> Class Description </B> </br>
 * <em> - This class represents the view for accepting the requirements 
 * data for creating new calendar - </em>
 */

public class NewCalendarDataViewBean extends ViewBeanBase {
    
    /**
     * -- CONSTANTS - VIEW - USED
     */
    public static final String CHILD_VIEW_BANNER               = "ViewBanner";
    /**
     * The editable name field and the hidden name field below are both bound to the model's
     * CALNAME field, so either one carries the calendar name into the model.
     */
    public static final String CHILD_CAL_NAME                  = "calName";
    public static final String CHILD_HIDDEN_CAL_NAME           = "hiddenCalName";
    /**
     * Also used as a model field name: loadTheCalendarData stores the calid under this key, and
     * the delete and edit paths read it back from the model before executing a context.
     */
    public static final String CHILD_HIDDEN_CALID              = "hiddenCalIDForEditCalendarView";
    public static final String CHILD_CAL_DISPLAY                = "calDisplay";
    /**
     * Checkbox whose value, "1" when checked and "0" when not, is written to the model's FREE-BUSY
     * field on save.
     */
    public static final String CHILD_INCLUDE                   = "includeCal";
    public static final String CHILD_DESC                      = "calDesc";
    /**
     * On save, the five share checkboxes add these bits to the public permission value:
     * availability 1, read 2, invite 4, delete 8, write 16. getUserACLs uses the same bit values
     * per user.
     */
    public static final String CHILD_SHARE_AVAILIBILTY         = "share1";
    public static final String CHILD_SHARE_READ                = "share2";
    public static final String CHILD_SHARE_INVITE              = "share3";
    public static final String CHILD_SHARE_DELETE              = "share5";
    public static final String CHILD_SHARE_WRITE               = "share4";
    public static final String CHILD_PERMISSIONS_TILE          = "tilePermissions";
    public static final String CHILD_OWNER_NAME                = "ownerName";
    public static final String CHILD_OWNER_LIST                = "ownersList";
    public static final String CHILD_TIME_ZONE_DEFAULT         = "zone1";
    public static final String CHILD_TIME_ZONES_OTHERS         = "zone2";
    /**
     * Hidden field seeded in createChild from the owners page session attribute.
     */
    public static final String CHILD_HIDDEN_OWNERS             = "ownersAll";
    /**
     * Hidden anchor that the handlers set to "share", "owners" or "timezone" before redisplaying
     * the page.
     */
    public static final String CHILD_HIDDEN_ANCHOR             = "Anchor";
    /**
     * Text field for comma-separated uids to add to the permissions tile; handleAddUserRequest
     * splits it on commas.
     */
    public static final String CHILD_ADD_USER                  = "permissionName";
    
    public static final String CHILD_DESELECT_BUTTON           = "deSelectButton";
    
    public static final String CHILD_ERRORPLUGIN               = "errorPlugin";
    public static final String CHILD_BUTTON_SAVE               = "save";
    public static final String CHILD_BUTTON_ADD_USER           = "addUser";
    public static final String CHILD_BUTTON_ADD_OWNER          = "addOwner";
    public static final String CHILD_BUTTON_REMOVE             = "removeUser";
    public static final String CHILD_BUTTON_REMOVE_OWNER       = "removeOwner";
    /**
     * Region combo box. Its value picks which of the three regional time zone lists fills the
     * TimeZones list box in beginDisplay.
     */
    public static final String CHILD_REGION                 = "Region";
    public static final String CHILD_TIMEZONES              = "TimeZones";
    
    public static final String CHILD_AB_URL                    = "abUrl";
    /**
     * Hidden field holding a TZ_OPTIONS value. On save, "default" clears the model's TZID and
     * "custom" keeps the time zone bound from the list box.
     */
    public static final String CHILD_TIMEZONE_HIDDEN          = "selectedTimeZone";
    /**
     * Name of both a hidden child and the request parameter that handleSaveRequest acts on. Its
     * value picks time zone redisplay, add user, add owner, delete, edit or add.
     */
    private static final String SUBMISSION_TYPE_KEY        = "submissionType";
    private static final String NO_OWNER_SELECTED          = "no-owner-selected";
    
    /* For storing in page session */
    private HashMap _users = null;
    
    private UserPreferencesModel _userPrefsModel = null;
    private UWCResourceBundleModel i18nModel = null;
    /**
     * The request context, the users map and both models are filled by initializeView the first
     * time createChild or beginDisplay finds the context or the calendar model null.
     */
    private RequestContext _requestContext;
    /**
     * Model behind the permissions tile; beginDisplay hands it the users map from page session.
     */
    private NewCalendarUserPermissionsModel _userPermissionsModel = null;
    /**
     * Calendar model that the name, description and time zone children are bound to, and that runs
     * the load, add, modify and delete contexts.
     */
    private ICalendarModel _icalModel = null;
    
    /* Public ACL permissions on this calendar */
    private transient boolean _hasPublicAvail        = false;
    /**
     * These flags are written only by processPublicACLs, all five together after every check has
     * run, and are read by loadTheCalendarData to preset the share checkboxes.
     */
    private transient boolean _hasPublicRead         = false;
    private transient boolean _hasPublicInvite       = false;
    private transient boolean _hasPublicWrite        = false;
    private transient boolean _hasPublicDelete       = false;
    /**
     * Number of entries in the users map found in page session during beginDisplay.
     * beginShowUsersDisplay and beginHideUsersDisplay test it, and it is 0 until beginDisplay sets
     * it.
     */
    private transient int _permUserCount             = 0;
    
    /**
     * Page session keys. owners holds the semicolon-joined owner uids and users the HashMap of uid
     * to permission string. region and timezone hold the last chosen region and time zone id,
     * tzselected the hidden time zone mode, and EditCalView is set once a calendar is loaded for
     * editing.
     */
    private static final transient String OWNERS_CONST         = "owners";
    private static final transient String USERS_CONST          = "users";
    private static final transient String REGION_PS_ATTR    = "region";
    private static final transient String TZ_PS_ATTR        = "timezone";
    private static final transient String TZSELECTED_PS_ATTR    = "tzselected";
    private static final transient String EDIT_CAL_VIEW_PS_ATTR            = "EditCalView";
    /**
     * Submission type values, compared case-insensitively in handleSaveRequest.
     */
    private static final transient String ADD_USER             = "adduser";
    private static final transient String ADD_OWNER            = "addowner";
    
    /**
     * EditCal sends a save down the modify path and DeleteCal removes the calendar; any other
     * value that reaches the save branch adds a new calendar.
     */
    private static final transient String EDIT_CAL_OP          = "EditCal";
    private static final transient String DELETE_CAL_OP        = "DeleteCal";
    
    /**
     * LDAP attribute whose first value getValidUserCN returns as the display name.
     */
    private static final transient String DISPLAY_NAME         = "cn";
    /**
     * Values set into the hidden anchor field before each redisplay.
     */
    private static final transient String ADD_USER_ANCHOR      = "share";
    private static final transient String ADD_OWNER_ANCHOR     = "owners";
    private static final transient String TIMEZONE_ANCHOR    = "timezone";
    
    private static final String DEFAULT_OWNERS_ALLSTRING   =  "RSF";
    private static final String DEFAULT_OWNERS_PROPERTYSTRING  =    "RW";
    private static final String DEFAULT_OWNERS_COMPSTRING      =    "WDEIC";
    
    /**
     * Index 0 is the mode with no custom time zone and index 1 the custom mode; the hidden mode
     * field starts at index 0.
     */
    private static final transient String[] TZ_OPTIONS       =    {"default", "custom"};
    
    /**
     * Returned by addUser and addOwner when some name could not be resolved; 0 means every name
     * resolved.
     */
    private static final transient int INVALID_USERS          =     1;
    private Domain _domainObj = null;
    /**
     * Filled by prepareUserLdapReading on the first LDAP lookup and reused for later lookups on
     * this bean.
     */
    private LDAPConfig _ldapConfig = null;
    private static Logger _newCalendarLogger = UWCLogger.getLogger("uwc.calclient.view");
    
    /**
     * -- CONSTANTS - , VIEW - USED
     */
    
    public static final String DEFAULT_DISPLAY_URL             = "/uwc/calclient/newCalendarData.jsp";
    /* Page and Class names  */
    public static final String PAGE_NAME                       = "NewCalendarData";
    public static final String CLASS_NAME                      = "NewCalendarDataViewBean";
    /**
     * A calid must contain this separator before the delete path will delete it.
     */
    public static final String CAL_ID_SEPARATOR = ":";
    
    /**
     * --- Constructor called by the servlet, and sets the default display URL.
     */
    public NewCalendarDataViewBean() {
        // The JSP is set before children are registered, so every name listed in registerChildren
        // can be built by createChild when the page asks for it.
        super(PAGE_NAME);
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        registerChildren();
    }
    
    /**
     * --- Method dynamically register all children
     */
    protected void registerChildren() {
            
        // Each name registered here needs a matching branch in createChild, which returns null for
        // any name it does not know.
        registerChild(CHILD_VIEW_BANNER, StaticTextField.class);
        registerChild(CHILD_CAL_NAME, TextField.class);
        registerChild(CHILD_HIDDEN_CAL_NAME, HiddenField.class);
        registerChild(CHILD_HIDDEN_CALID, HiddenField.class);
        registerChild(CHILD_CAL_DISPLAY, TextField.class);
        registerChild(CHILD_DESC, HtmlDisplayFieldBase.class);
        registerChild(CHILD_INCLUDE, CheckBox.class);
        registerChild(CHILD_SHARE_AVAILIBILTY, CheckBox.class);
        registerChild(CHILD_SHARE_READ, CheckBox.class);
        registerChild(CHILD_SHARE_INVITE, CheckBox.class);
        registerChild(CHILD_SHARE_DELETE, CheckBox.class);
        registerChild(CHILD_SHARE_WRITE, CheckBox.class);
        
        // The permissions tile is a tiled view over the permissions model, which gets the users
        // map in beginDisplay.
        registerChild(CHILD_PERMISSIONS_TILE, NewCalendarUserPermissionsTiledView.class);
        registerChild(CHILD_OWNER_NAME, TextField.class);
        registerChild(CHILD_OWNER_LIST, ListBox.class);
        registerChild(CHILD_HIDDEN_OWNERS, HiddenField.class);
        registerChild(CHILD_HIDDEN_ANCHOR, HiddenField.class);
        registerChild(SUBMISSION_TYPE_KEY, HiddenField.class);
        registerChild(CHILD_ADD_USER, TextField.class);
        
        registerChild(CHILD_BUTTON_SAVE, Button.class);
        registerChild(CHILD_BUTTON_ADD_USER, Button.class);
        registerChild(CHILD_BUTTON_ADD_OWNER, Button.class);
        registerChild(CHILD_BUTTON_REMOVE_OWNER, Button.class);
        registerChild(CHILD_BUTTON_REMOVE, Button.class);
        registerChild(CHILD_DESELECT_BUTTON, Button.class);
        
        // The region, the time zone list and the hidden time zone mode together carry the time
        // zone choice; exportPageSessionAttr and beginDisplay keep them in step through page
        // session.
        registerChild(CHILD_REGION, ComboBox.class);
        registerChild(CHILD_TIMEZONES, ListBox.class);                
        registerChild(CHILD_TIMEZONE_HIDDEN, HiddenField.class);
        registerChild(CHILD_ERRORPLUGIN, UWCErrorPageletView.class);
    }
    
    /**
     * --- Method dynamically creates the child view
     * @param name <code>String</code> name of the child
     * @return <code>View</code> object representing the view
     */
    protected View createChild(String name) {
        
        // Children can be created before beginDisplay runs, so the context and models are set up
        // here too; otherwise the bound children would be given a null calendar model.
        if ((_requestContext == null) || (_icalModel == null)) {
            initializeView();
        }
        
        if(name.equals(CHILD_VIEW_BANNER)) {
            return new StaticTextField(this, CHILD_VIEW_BANNER, 
                UWCUserHelper.getLocalizedStringLabel(_requestContext, 
                "uwc-calclient-new-calendar-heading", "New Calendar"));
        }
        else if (name.equals(CHILD_CAL_NAME)) {
            // Bound children take their values from the calendar model's named fields, so after a
            // load the form shows the loaded calendar's values.
            return new TextField(this, _icalModel, CHILD_CAL_NAME, "CALNAME", "");
        }
        else if (name.equals(CHILD_HIDDEN_CAL_NAME)) {
            return new HiddenField(this, _icalModel, CHILD_HIDDEN_CAL_NAME, "CALNAME", "");
        }
        else if (name.equals(CHILD_HIDDEN_CALID)) {
            return new HiddenField(this, _icalModel, CHILD_HIDDEN_CALID, CHILD_HIDDEN_CALID, "");
        }
        else if (name.equals(CHILD_CAL_DISPLAY)) {
            return new TextField(this, _icalModel, CHILD_CAL_DISPLAY, "NAME", "");
        }
        else if (name.equals(CHILD_INCLUDE)) {
            // Unchecked by default; loadTheCalendarData checks it only when the loaded FREE-BUSY
            // value trims to "1".
            return new CheckBox(this, CHILD_INCLUDE, "1", "0", false);
        }
        else if (name.equals(CHILD_DESC)) {
            return new HtmlDisplayFieldBase(this, _icalModel, CHILD_DESC, "DESCRIPTION", "");
        }
        else if (name.equals(CHILD_SHARE_AVAILIBILTY)) {
            // Availability and invite start checked while read, delete and write start unchecked,
            // so for a new calendar the public bits default to 1 + 4 = 5 unless the user changes
            // them.
            return new CheckBox(this, CHILD_SHARE_AVAILIBILTY, "true", "false", true);
        }
        else if (name.equals(CHILD_SHARE_READ)) {
            return new CheckBox(this, CHILD_SHARE_READ, "true", "false", false);
        }
        else if (name.equals(CHILD_SHARE_INVITE)) {
            return new CheckBox(this, CHILD_SHARE_INVITE, "true", "false", true);
        }
        else if (name.equals(CHILD_SHARE_DELETE)) {
            return new CheckBox(this, CHILD_SHARE_DELETE, "true", "false", false);
        }
        else if (name.equals(CHILD_SHARE_WRITE)) {
            return new CheckBox(this, CHILD_SHARE_WRITE, "true", "false", false);
        }
        else if (name.equals(CHILD_ADD_USER)) {
            return new TextField(this, CHILD_ADD_USER, "");
        }
        else if (name.equals(CHILD_PERMISSIONS_TILE)) {
            return new NewCalendarUserPermissionsTiledView(this, CHILD_PERMISSIONS_TILE, _userPermissionsModel);
        }
        else if (name.equals(CHILD_OWNER_NAME)) {
            return new TextField(this, CHILD_OWNER_NAME, "");
        }
        else if (name.equals(CHILD_OWNER_LIST)) {
            // beginDisplay sets the options from the owners string. The box is multi-select with a
            // visible height of 7 rows.
            ListBox owlb =  new ListBox(this, CHILD_OWNER_LIST, (String)null);
            owlb.setMultiSelect(true);
            owlb.setExtraHtml("size=7");
            return owlb;
        } 
        else if (name.equals(CHILD_BUTTON_SAVE)) {
            return new Button(this, CHILD_BUTTON_SAVE, null);
        }
        else if (name.equals(CHILD_DESELECT_BUTTON)) {
            return new Button(this, CHILD_DESELECT_BUTTON, null);
        }
        else if (name.equals(CHILD_HIDDEN_OWNERS)) {
            // Seeded from the owners page session attribute, or empty when none is stored.
            String ownVal =  (String) getPageSessionAttribute(OWNERS_CONST);
            if(ownVal == null) 
                ownVal = "";
            return new HiddenField(this, CHILD_HIDDEN_OWNERS, ownVal);
        } 
        else if (name.equals(CHILD_HIDDEN_ANCHOR)) {
            return new HiddenField(this, CHILD_HIDDEN_ANCHOR, ""); 
        }
        else if ((name.equals(CHILD_BUTTON_ADD_USER)) || (name.equals(CHILD_BUTTON_ADD_OWNER))) {                
            return new Button(this, name, null);
        }
        else if ((name.equals(CHILD_BUTTON_REMOVE)) || name.equals(CHILD_BUTTON_REMOVE_OWNER)) {               
            return new Button(this, name, null);
        }
        else if (name.equals(CHILD_REGION)) {
            // Starts on the first region value with localized region labels; beginDisplay
            // overrides the value.
            ComboBox cb = new ComboBox(this, name,  UWCConstants.regionValues[0]);
            cb.setOptions(getLocalizedOptions(
                            "uwc-common-options-region-", 
                            UWCConstants.regionNames, UWCConstants.regionValues));
            return cb;
        }
        else if (name.equals(CHILD_TIMEZONES)) {
            // Bound to the model's TZID field with a fixed entry of the first regional list as
            // default; beginDisplay replaces both the options and the value.
            return new ListBox(this, _icalModel, CHILD_TIMEZONES, "TZID", UWCConstants.northSouthAmericaTimeZoneValues[2]);
        }
        else if (name.equals(CHILD_TIMEZONE_HIDDEN)) {
            // Starts as "default", the mode with no custom time zone.
            return new HiddenField(this, name, TZ_OPTIONS[0]);
        }
        else if (name.equals(SUBMISSION_TYPE_KEY)) {
            return new HiddenField(this, name, "");
        }
        else if (name.equals(CHILD_ERRORPLUGIN)) {
            return new UWCErrorPageletView(this,CHILD_ERRORPLUGIN);
        }
        // Any name without a branch above gets null.
        return null;
    }
   
    
    /**
     * Fetches the models for this request; createChild and beginDisplay call it whenever the
     * context or the calendar model is still null. prepareUserLdapReading reads _requestContext,
     * so this must have run before any LDAP lookup.
     */
    private void initializeView() {
       _requestContext = getRequestContext();
       _users = new HashMap(5);
       _userPermissionsModel = UWCUserHelper.getNewCalendarUserPermissionsModel(_requestContext);       
       _icalModel = UWCUserHelper.getICalendarModel(_requestContext);

    }
    
     /**
     * --- Method beforeDisplay event
     * @param event <code>DisplayEvent</code> object representing the event
     * @throws <code>ModelControlException</code> if exception in the model occurs
     */  
    public void beginDisplay(DisplayEvent event) throws ModelControlException {

        if ((_requestContext == null) || (_icalModel == null)) {
            initializeView();
        }
        
        // Loading comes first because it may write the owners, users, timezone and EditCalView
        // page session attributes that the rest of this method reads.
        loadTheCalendarData(event);
        
        //Check for Edit Calendar case
        if(null == getPageSessionAttribute(EDIT_CAL_VIEW_PS_ATTR)) {
            // When EditCalView is present an existing calendar is being edited, so the banner
            // shows the edit heading instead of the new-calendar heading.
            setDisplayFieldValue(CHILD_VIEW_BANNER, 
                UWCUserHelper.getLocalizedStringLabel(_requestContext, 
                "uwc-calclient-new-calendar-heading", "New Calendar"));
        } else {
            setDisplayFieldValue(CHILD_VIEW_BANNER,
                UWCUserHelper.getLocalizedStringLabel(_requestContext,
                "uwc-calclient-edit-calendar-heading", "Edit Calendar"));
        }
        
        ((TextField) getChild(CHILD_OWNER_NAME)).setValue("");
        ((TextField) getChild(CHILD_ADD_USER)).setValue("");
        
        Object addUserOrOwner = null; 
        String ownersList = (String) getPageSessionAttribute(OWNERS_CONST);
        
        // Options are rebuilt on every display from page session, so owners added or removed on
        // the previous request appear.
        OptionList ol = new OptionList();
        ListBox lbo = (ListBox) getChild(CHILD_OWNER_LIST);
        // The owners string is split on ";" and each uid becomes both label and value; "u1;u2"
        // gives the two options u1 and u2.
        if(ownersList != null && ownersList.length() > 0) {
            String ownersa[] =  ownersList.split(";");
            for(int i=0;i< ownersa.length;i++) {
                ol.add(ownersa[i], ownersa[i]);
            }
        }
        // With no owners, a single localized placeholder with value NoOwnersSelected is shown;
        // removing it finds no match, so the owners stay as they are.
        if(ol.size() < 1) {
            ol.add(new Option(UWCUserHelper.getLocalizedStringLabel(_requestContext, 
                "uwc-common-no-owner-selected", "No Owners Selected"), 
                "NoOwnersSelected"));
        }
        // The separator line is added on every display, after the owners or the placeholder.
        ol.add(new Option("_________________________", "OwnerListValueSeparator"));
        lbo.setOptions(ol);
       
        
        // The users map kept in page session is pushed into the tile's model, so the rows reflect
        // users added or removed on earlier requests. It is null when none were stored.
        HashMap users = (HashMap) getPageSessionAttribute(USERS_CONST);

        ((NewCalendarUserPermissionsModel)
            ((NewCalendarUserPermissionsTiledView)
            getChild(CHILD_PERMISSIONS_TILE)).getPrimaryModel()).setUsersHashMap(users);
        
        // A null map counts as zero, which makes beginHideUsersDisplay return true.
        _permUserCount = (null == users ? 0 : users.size());
        
        //Setting the Time Zone options
        OptionList ol1 = null;
        
        // Each regional list is localized with keys built from the timezone prefix and the name
        // arrays; when the bundle is missing, getLocalizedOptions yields an empty list.
        ol1 = getLocalizedOptions(
                "uwc-common-options-timezone-",
                    UWCConstants.northSouthAmericaTimeZoneNames, UWCConstants.northSouthAmericaTimeZoneValues);
        OptionList ol2 = getLocalizedOptions(
                "uwc-common-options-timezone-",
                UWCConstants.europeAfricaTimeZoneNames, UWCConstants.europeAfricaTimeZoneValues);
        OptionList ol3  = getLocalizedOptions(
                "uwc-common-options-timezone-",
                UWCConstants.asiaPacificRimTimeZoneNames, UWCConstants.asiaPacificRimTimeZoneValues);
        
        ComboBox regionCB = (ComboBox) getChild(CHILD_REGION);        
        ListBox timeZonesLB = (ListBox) getChild(CHILD_TIMEZONES);
        
        
        // A stored region and time zone come from exportPageSessionAttr after a custom choice, or
        // the time zone alone comes from loadTheCalendarData when the loaded calendar has a TZID.
        String regionSelected = (String) getPageSessionAttribute(REGION_PS_ATTR);
        
        String timeZoneSelected = (String)getPageSessionAttribute(TZ_PS_ATTR);;
        if(_newCalendarLogger.isLoggable(Level.INFO))
            _newCalendarLogger.info("timeZoneSelected from session: " + timeZoneSelected);
        
        HiddenField timeZoneHF = (HiddenField) getChild(CHILD_TIMEZONE_HIDDEN);
        // With no stored region, the region is inferred from the first regional list, in region
        // order, that contains the stored time zone. For example, a time zone found only in the
        // second list selects regionValues[1]; if no list contains it, the region stays null.
        if(null == regionSelected) {
                if(_newCalendarLogger.isLoggable(Level.INFO))
                    _newCalendarLogger.info("Region not exits in page session! So finding out " +
                                "based on current time zone value in session \"" + timeZoneSelected + "\"");
                 if((null != timeZoneSelected) && (null != ol1) && ol1.hasValue(timeZoneSelected)) {
                         regionSelected = UWCConstants.regionValues[0];
                 } else if((null != timeZoneSelected) && (null != ol2) && ol2.hasValue(timeZoneSelected)) {
                     regionSelected = UWCConstants.regionValues[1];
                 } else if((null != timeZoneSelected) && (null != ol3) && ol3.hasValue(timeZoneSelected)) {
                     regionSelected = UWCConstants.regionValues[2];
                 }
                if(_newCalendarLogger.isLoggable(Level.INFO))
                    _newCalendarLogger.info("regionSelected obtained from time zone is \"" + regionSelected + "\"");
            }
        
        // A null or unrecognised region falls back to the first region and the first entry of its
        // list. A known region shows its own list and keeps the stored time zone only if that list
        // has it, otherwise its first entry; an empty list leaves no time zone selected.
        if(null == regionSelected) {
            regionCB.setValue(UWCConstants.regionValues[0]);
            timeZonesLB.setOptions(ol1);
            if(ol1.size() > 0)
                timeZonesLB.setValue(ol1.getValue(0));
        }
        else if(regionSelected.equals(UWCConstants.regionValues[0])) {
            regionCB.setValue(UWCConstants.regionValues[0]);
            timeZonesLB.setOptions(ol1);
            if(ol1.hasValue(timeZoneSelected))
                timeZonesLB.setValue(timeZoneSelected);
            else
                if(ol1.size() > 0)
                    timeZonesLB.setValue(ol1.getValue(0));
        }
        else if(regionSelected.equals(UWCConstants.regionValues[1])) {
            regionCB.setValue(UWCConstants.regionValues[1]);
            timeZonesLB.setOptions(ol2);
            if(ol2.hasValue(timeZoneSelected))
                timeZonesLB.setValue(timeZoneSelected);
            else
                if(ol2.size() > 0)
                    timeZonesLB.setValue(ol2.getValue(0));
        }
        else if(regionSelected.equals(UWCConstants.regionValues[2])) {
            regionCB.setValue(UWCConstants.regionValues[2]);
            timeZonesLB.setOptions(ol3);
            if(ol3.hasValue(timeZoneSelected))
                timeZonesLB.setValue(timeZoneSelected);
            else
                if(ol3.size() > 0)
                    timeZonesLB.setValue(ol3.getValue(0));
        }
        else {
            regionCB.setValue(UWCConstants.regionValues[0]);
            timeZonesLB.setOptions(ol1);
            if(ol1.size() > 0)
                timeZonesLB.setValue(ol1.getValue(0));
        }
                
        if(_newCalendarLogger.isLoggable(Level.INFO))
            _newCalendarLogger.info("Finally: Region selected: " +
                (String)getDisplayFieldValue(CHILD_REGION) +
                "   TimeZone selected: " + 
                (String)getDisplayFieldValue(CHILD_TIMEZONES));
        
        // Base display runs last so it renders with the options and values set above.
        super.beginDisplay(event);
        
    }
    
    
    /**
     * Display hook for the editable calendar name: it shows only when EditCalView is absent, that
     * is for a new calendar.
     */
    public boolean beginEditableCalNameDisplay(ChildDisplayEvent event) {
        if (null == getPageSessionAttribute(EDIT_CAL_VIEW_PS_ATTR) ) {
            if(_newCalendarLogger.isLoggable(Level.FINEST))
                _newCalendarLogger.finest("beginEditableCalNameDisplay? true");
            return true;
        } 
        if(_newCalendarLogger.isLoggable(Level.SEVERE))
            _newCalendarLogger.finest("beginEditableCalNameDisplay? false");
        return false;
    }
    
    /**
     * Tests the same attribute the other way round, so exactly one of the two name displays
     * returns true.
     */
    public boolean beginStaticCalNameDisplay(ChildDisplayEvent event) {
        if (null != getPageSessionAttribute(EDIT_CAL_VIEW_PS_ATTR) ) {
            if(_newCalendarLogger.isLoggable(Level.FINEST))
                _newCalendarLogger.finest("beginStaticCalNameDisplay? true");
            return true;
        } 
        if(_newCalendarLogger.isLoggable(Level.FINEST))
            _newCalendarLogger.finest("beginStaticCalNameDisplay? false");
        return false;
    }

    /**
     * True when the last beginDisplay found at least one user. beginHideUsersDisplay is true only
     * for zero, so exactly one of the two regions shows.
     */
    public boolean beginShowUsersDisplay(ChildDisplayEvent event) {
        if(_permUserCount > 0)
            return true;
        return false;
    }

    public boolean beginHideUsersDisplay(ChildDisplayEvent event) {
        if(_permUserCount == 0)
            return true;
        return false;
    }

    
    /**
     * Runs the load only on the first display of an edit request, where the request carries
     * isFreshRequest=true (any case) and a calid. On later round trips page session already holds
     * the state and nothing is reloaded.
     */
    public void loadTheCalendarData(DisplayEvent event) 
        throws ModelControlException {
        _newCalendarLogger.entering(CLASS_NAME, "loadTheCalendarData()");
        ServletRequest request = getRequestContext().getRequest();
        String isFreshRequestParam = request.getParameter("isFreshRequest");
        String calidParam = request.getParameter("calid");
        if(_newCalendarLogger.isLoggable(Level.FINEST)) {
            _newCalendarLogger.finest("isFreshRequestParam: " + isFreshRequestParam);
            _newCalendarLogger.finest("calidParam: " + calidParam);
        }
        
        if ("true".equalsIgnoreCase(isFreshRequestParam) && null != calidParam) {
            if(_newCalendarLogger.isLoggable(Level.FINEST)) 
                _newCalendarLogger.finest("Loading the calendar data");
            // Set before the load runs, so the page renders as an edit page even when the load
            // fails and the error view is chosen.
            setPageSessionAttribute(EDIT_CAL_VIEW_PS_ATTR, "true");
            // The calid is stored under the hidden calid key, which the edit and delete paths read
            // back later, and under "calid", the key those paths also set before executing a
            // context.
            _icalModel.setValue(CHILD_HIDDEN_CALID, calidParam);
            try{
                _icalModel.setValue("calid", calidParam);
                _icalModel.execute(new CalendarExecutionModelContext(
                    CalendarExecutionModelContext.LOAD_CALENDAR_CONTEXT));
            } catch(ModelControlException mce) {
                if(_newCalendarLogger.isLoggable(Level.SEVERE))
                    _newCalendarLogger.severe("ERROR: load calendar context has failed: " + mce);
                // On a load failure control goes to the error view and no sharing, owner or user
                // data is copied.
                UWCApplicationHelper.gotoErrorView(_requestContext,
                    "load-calendar-failed","uwc-calclient-error-" ,true);
                return;
            }
            // A calendar wrapper without an underlying calendar is handled like a failed load.
            UWCCalendar uwcCal = _icalModel.getCalendar();
            if((null == uwcCal) || (null == uwcCal.getCalendar())) {
                if(_newCalendarLogger.isLoggable(Level.SEVERE))
                    _newCalendarLogger.severe("ERROR: load calendar context has failed: Null uwcCal or ical");
                UWCApplicationHelper.gotoErrorView(_requestContext,
                    "load-calendar-failed","uwc-calclient-error-" ,true);
                return;
            }
            
            // The five public flags are filled first, then each share checkbox is set from its
            // flag.
            processPublicACLs(uwcCal);
            setDisplayFieldValue(CHILD_SHARE_AVAILIBILTY, 
                _hasPublicAvail ? "true" : "false");
                
            setDisplayFieldValue(CHILD_SHARE_READ, 
                _hasPublicRead ? "true" : "false");
            
            setDisplayFieldValue(CHILD_SHARE_INVITE, 
                _hasPublicInvite ? "true" : "false");
            setDisplayFieldValue(CHILD_SHARE_DELETE, 
            _hasPublicDelete ? "true" : "false");
            setDisplayFieldValue(CHILD_SHARE_WRITE, 
                _hasPublicWrite ? "true" : "false");
                
            // With no TZID the mode is "default". With a TZID the mode is "custom" and the id is
            // stored under the timezone key, so beginDisplay can select it and infer its region.
            if(null == _icalModel.getValue("TZID")) {
                setDisplayFieldValue(CHILD_TIMEZONE_HIDDEN, 
                    TZ_OPTIONS[0]);
            } else {
                setDisplayFieldValue(CHILD_TIMEZONE_HIDDEN, 
                    TZ_OPTIONS[1]);
                setPageSessionAttribute(TZ_PS_ATTR, 
                    (String) _icalModel.getValue("TZID"));
            }
            // Only a value that trims to "1" checks the include box; any other value leaves it at
            // its unchecked default.
            String freeBusy = (String)_icalModel.getValue("FREE-BUSY");
            if(null != freeBusy) {
                if(freeBusy.trim().equals("1")) {
                    setDisplayFieldValue(CHILD_INCLUDE, 
                        freeBusy);
                }
            }
            
            // The owners value is stored as loaded and may be null, which beginDisplay handles the
            // same as no owners.
            String owners = (String) _icalModel.getValue("OWNERS");
            setPageSessionAttribute(OWNERS_CONST, owners);
            
            CalendarACL calAcl = uwcCal.getACL();
            
            if(_newCalendarLogger.isLoggable(Level.FINEST)) {
                _newCalendarLogger.finest("UserPerm: CalACL: " + 
                    (null == calAcl ? null : calAcl.getAccessString(false)));
            }
            // Users come from the ACL's user list. Null entries and entries starting with "@" are
            // skipped, which also skips the "@" and "@@o" principals this class writes on save.
            String uids[] = null == calAcl ? null : calAcl.getACIUsers();
            if(null != uids && uids.length > 0) {
                HashMap users = new HashMap();
                for(int uid = 0; uid < uids.length; uid++) {
                    if(_newCalendarLogger.isLoggable(Level.FINEST))
                        _newCalendarLogger.finest("UserPerm: processing uid[" + uid + "]: " + 
                            uids[uid]);
                    if(null ==  uids[uid]) {
                        if(_newCalendarLogger.isLoggable(Level.FINEST))
                            _newCalendarLogger.finest("UserPerm: Omiting the null user...");
                        continue;
                    }
                    
                    if(uids[uid].startsWith("@")) {
                        if(_newCalendarLogger.isLoggable(Level.FINEST))
                        _newCalendarLogger.finest("UserPerm: Omiting special user...");
                        continue;
                    }
                    
                    // Each user maps to the string from getUserACLs, with the uid repeated in the
                    // display name slot.
                    String perm = getUserACLs(calAcl, uids[uid]);
                    if(null != perm) {
                        if(_newCalendarLogger.isLoggable(Level.FINEST))
                            _newCalendarLogger.finest("UserPerm: Putting: " + perm);
                        users.put(uids[uid], perm);
                    } else {
                        if(_newCalendarLogger.isLoggable(Level.FINEST))
                            _newCalendarLogger.finest("UserPerm: Omiting the user perm...");
                    }
                }
                // The users attribute is written only when the ACL lists at least one user, so
                // with none, any earlier users value stays in page session.
                setPageSessionAttribute(USERS_CONST, users);
            }
        }else {
            if(_newCalendarLogger.isLoggable(Level.FINEST)) 
                _newCalendarLogger.finest("Not Loading the calendar data");
        }
        _newCalendarLogger.exiting(CLASS_NAME, "loadTheCalendarData()");
    }
    
    /**
     * Reads the public sharing flags for the "@" principal. A null calendar, underlying calendar
     * or ACL returns early and leaves the flags as they were.
     */
    private void processPublicACLs(UWCCalendar uwcCal) {
        _newCalendarLogger.entering(CLASS_NAME, "processPublicACLs()");
        if(null == uwcCal) {
            if(_newCalendarLogger.isLoggable(Level.FINEST))
                _newCalendarLogger.finest("processPublicACLs: uwcCal is null: No sharing");
            return;
        }
            
        if(null == uwcCal.getCalendar()) {
            if(_newCalendarLogger.isLoggable(Level.FINEST))
                _newCalendarLogger.finest("processPublicACLs: ical is null: No sharing");
            return;
        }
        
        CalendarACL calAcl = uwcCal.getACL();
        if(null == calAcl) {
            if(_newCalendarLogger.isLoggable(Level.FINEST))
                _newCalendarLogger.finest("processPublicACLs: calAcl is null: No sharing");
            return;
        }
        
        boolean permAvail, permRead, permInvite, permWrite, permDelete;
        
        // Each check has its own try, so a failing check turns only that flag false. The a/f, a/r
        // and a/s pairs feed availability, read and invite, and the c/w and c/d pairs feed write
        // and delete.
        try {
            permAvail = calAcl.checkPermission("@", "a", "f");
        } catch(Exception e) {
            permAvail = false;
            if(_newCalendarLogger.isLoggable(Level.WARNING))
                _newCalendarLogger.warning("Exeception whilie doing hasPublicAvail: " + e);
        }
        
        try {
            permRead = calAcl.checkPermission("@", "a", "r");
        } catch(Exception e) {
            permRead = false;
            if(_newCalendarLogger.isLoggable(Level.WARNING))
                _newCalendarLogger.warning("Exeception whilie doing hasPublicRead: " + e);
        }
        
        try {
            permInvite = calAcl.checkPermission("@", "a", "s");
        } catch(Exception e) {
            permInvite = false;
            if(_newCalendarLogger.isLoggable(Level.WARNING))
                _newCalendarLogger.warning("Exeception whilie doing hasPublicInvite: " + e);
        }

        try {
            permWrite = calAcl.checkPermission("@", "c", "w");
        } catch(Exception e) {
            permWrite = false;
            if(_newCalendarLogger.isLoggable(Level.WARNING))
                _newCalendarLogger.warning("Exeception whilie doing hasPublicWrite: " + e);
        }
        
        try {
            permDelete  = calAcl.checkPermission("@", "c", "d");
        } catch(Exception e) {
            permDelete = false;
            if(_newCalendarLogger.isLoggable(Level.WARNING))
                _newCalendarLogger.warning("Exeception whilie doing hasPublicDelete: " + e);
        }
                
        
        // The results are copied to the fields only after all five checks, so the fields are
        // updated together.
        _hasPublicAvail = permAvail;
        _hasPublicRead = permRead;
        _hasPublicInvite = permInvite; 
        _hasPublicWrite = permWrite;
        _hasPublicDelete = permDelete;
        
        if(_newCalendarLogger.isLoggable(Level.FINEST)) {
            _newCalendarLogger.finest("hasPublicAvail? " + _hasPublicAvail);
            _newCalendarLogger.finest("hasPublicRead? " + _hasPublicRead);
            _newCalendarLogger.finest("hasPublicInvite? " + _hasPublicInvite);
            _newCalendarLogger.finest("hasPublicWrite? " + _hasPublicWrite);
            _newCalendarLogger.finest("hasPublicdelete? " + _hasPublicDelete);
        }
        
       _newCalendarLogger.exiting(CLASS_NAME, "processPublicACLs()");
    }
        
    /**
     * Builds the stored permission string for one user: each granted right adds its bit
     * (availability 1, read 2, invite 4, delete 8, write 16), and the sum follows the uid written
     * twice. For example, availability, read and delete give 1 + 2 + 8 = 11 and "u1^u1^11".
     */
    private String getUserACLs(CalendarACL calAcl, String uid) {
        _newCalendarLogger.entering(CLASS_NAME, "getUserACLs()");
        // Returns null only for a null uid or ACL; otherwise a string comes back even when no
        // right is granted, with bits 0.
        if(null == uid || null == calAcl) {
            if(_newCalendarLogger.isLoggable(Level.FINEST))
                _newCalendarLogger.finest("getUserACLs: calAcl or uid is null: Returning null");
            return null;
        }
            
        boolean permAvail, permRead, permInvite, permWrite, permDelete;
        int permsMap = 0;
        
        // A failing check is logged and adds no bit, the same result as a denied right.
        try {
            permAvail = calAcl.checkUserPermission(uid, "a", "f");
            if (permAvail)
                permsMap += 1;
        } catch(Exception e) {
            permAvail = false;
            if(_newCalendarLogger.isLoggable(Level.WARNING))
                _newCalendarLogger.warning("Exeception whilie doing user aval perm: " + e);
        }
        
        try {
            permRead = calAcl.checkUserPermission(uid, "a", "r");
            if (permRead)
                permsMap += 2;
        } catch(Exception e) {
            permRead = false;
            if(_newCalendarLogger.isLoggable(Level.WARNING))
                _newCalendarLogger.warning("Exeception whilie doing user read perm: " + e);
        }
        
        try {
            permInvite = calAcl.checkUserPermission(uid, "a", "s");
            if (permInvite)
                permsMap += 4;
        } catch(Exception e) {
            permInvite = false;
            if(_newCalendarLogger.isLoggable(Level.WARNING))
                _newCalendarLogger.warning("Exeception whilie doing user invite perm: " + e);
        }


        try {
            permWrite = calAcl.checkUserPermission(uid, "c", "w");
            if (permWrite)
                permsMap += 16;
        } catch(Exception e) {
            permWrite = false;
            if(_newCalendarLogger.isLoggable(Level.WARNING))
                _newCalendarLogger.warning("Exeception whilie doing hasPublicWrite: " + e);
        }
        
        try {
            permDelete  = calAcl.checkUserPermission(uid, "c", "d");
            if (permDelete)
                permsMap += 8;
        } catch(Exception e) {
            permDelete = false;
            if(_newCalendarLogger.isLoggable(Level.WARNING))
                _newCalendarLogger.warning("Exeception whilie doing hasPublicDelete: " + e);
        }
                
        StringBuffer perms = new StringBuffer();
        perms.append(uid).append(
            "^").append(
            uid).append("^").append(permsMap);
        
        if(_newCalendarLogger.isLoggable(Level.FINEST)) {
            _newCalendarLogger.finest("permsMap: " + permsMap);
            _newCalendarLogger.finest("getUserACLs: Returning: " + perms.toString());
        }
        _newCalendarLogger.exiting(CLASS_NAME, "getUserACLs()");
        
        return perms.toString();
    }
    
    /**
     * Copies the form's current state into page session so it survives the redisplay that follows
     * each handler. The time zone mode is always stored, and the region and time zone only in
     * custom mode. For example, "custom" stores tzselected, region and timezone, while "default"
     * stores only tzselected and leaves any older region and timezone values in place.
     */
    public void exportPageSessionAttr() {
        String tzselected = (String)getDisplayFieldValue(CHILD_TIMEZONE_HIDDEN);
        if(null != tzselected) {
            setPageSessionAttribute(TZSELECTED_PS_ATTR, tzselected);
            if(_newCalendarLogger.isLoggable(Level.INFO))
                _newCalendarLogger.info("Exporting " + TZSELECTED_PS_ATTR + "= " + tzselected);
            if(tzselected.equals(TZ_OPTIONS[1])) {
                String region = (String)getDisplayFieldValue(CHILD_REGION);
                if(null != region) {
                    setPageSessionAttribute(REGION_PS_ATTR, region);
                    if(_newCalendarLogger.isLoggable(Level.INFO))
                        _newCalendarLogger.info("Exporting " + REGION_PS_ATTR + "= " + region);
                }
                
                String timeZone = (String)getDisplayFieldValue(CHILD_TIMEZONES);
                if(null != timeZone) {
                    setPageSessionAttribute(TZ_PS_ATTR, timeZone);
                    if(_newCalendarLogger.isLoggable(Level.INFO))
                        _newCalendarLogger.info("Exporting " + TZ_PS_ATTR+ "= " + timeZone);
                }
            }
            
        }
        // The edit flag and the owners are read from page session and written back with the same
        // value.
        String editState = (String)getPageSessionAttribute(EDIT_CAL_VIEW_PS_ATTR);
        if(null != editState) {
            setPageSessionAttribute(EDIT_CAL_VIEW_PS_ATTR, editState);
        }
        String ownersList = (String) getPageSessionAttribute(OWNERS_CONST);
        if(null != ownersList) {
            setPageSessionAttribute(OWNERS_CONST, ownersList);
            if(_newCalendarLogger.isLoggable(Level.INFO))
                _newCalendarLogger.info("Exporting " + OWNERS_CONST + "= " + ownersList);
        }
        
        // The users map is taken from the permissions tile, so rows edited on the page are kept.
        // If it cannot be read, the failure is only logged and the previous users attribute stays.
        try {
            HashMap users = ((NewCalendarUserPermissionsTiledView) getChild(NewCalendarDataViewBean.CHILD_PERMISSIONS_TILE)).getUsers();
            if(users != null) {
                setPageSessionAttribute(USERS_CONST, users);
                if(_newCalendarLogger.isLoggable(Level.INFO))
                    _newCalendarLogger.info("Exporting "+ USERS_CONST + " = " + users);
            }
        } catch(ModelControlException mce) {
            if(_newCalendarLogger.isLoggable(Level.SEVERE))
                _newCalendarLogger.severe("Couldn't get the users permissions while exporting to page session");
        }
            
    }
    
    /**
     * Applies each user's bits to the new ACL through the calendar model, with perms[0] as the uid
     * and perms[2] as the bit sum; "u1^U One^18" grants read and write (2 + 16) to u1. A value
     * with fewer than three parts or a non-numeric third part throws.
     */
    private void setCalUserPermissions(CalendarACL acl) throws ModelControlException {
        HashMap users = ((NewCalendarUserPermissionsTiledView) getChild(NewCalendarDataViewBean.CHILD_PERMISSIONS_TILE)).getUsers();
        if(users == null)
            return;
        
        // Each value has the form uid^displayName^permissionBits
        for(String userPerms : (Collection<String>) users.values()) {
            String perms[] = userPerms.split("\\^");
            int permInt = Integer.parseInt(perms[2]);
            _icalModel.setPermissions(acl, permInt, perms[0]);
        }
        
    }
    
     /**
     * -- BUTTON HANDLER - 
     * @param btex <code>RequestInvocationEvent</code> the callback event from the view
     * @throws <code>ServletException</code>
     * @throws <code>IOException</code>
     * @throws <code>ModelControlException</code>
     */
    public void handleSaveRequest(RequestInvocationEvent btex)
        throws ServletException, IOException, ModelControlException {
        _newCalendarLogger.entering(CLASS_NAME, "handleSaveRequest");      
        ServletRequest request = btex.getRequestContext().getRequest();
        // The submissionType parameter decides what this submit does.
        String theAnchorVal = request.getParameter(SUBMISSION_TYPE_KEY);
        if(_newCalendarLogger.isLoggable(Level.INFO))
            _newCalendarLogger.info("SUB TYPE = " + theAnchorVal);
        
        //Export the entered/selected/unsaved values to page session
        exportPageSessionAttr();
        
        // A time zone interaction only redisplays the page at the time zone anchor, with the
        // exported values restored from page session; nothing is saved.
        if(theAnchorVal.equalsIgnoreCase(CHILD_TIMEZONES)) { //Clicked on Timezones tile
            ((HiddenField) getChild(CHILD_HIDDEN_ANCHOR)).setValue(TIMEZONE_ANCHOR);
            forwardTo();
            return;
        }
        // Add user and add owner run their own handlers, which check the names against LDAP and
        // redisplay the page.
        if(theAnchorVal.equalsIgnoreCase(ADD_USER)) { // adduser - clicked on Permissions/
            
            // add users to _permUsers .
            handleAddUserRequest(btex);
        }else if(theAnchorVal.equalsIgnoreCase(ADD_OWNER)) {
            handleAddOwnerRequest(btex);
        }
        else if (theAnchorVal.equalsIgnoreCase(DELETE_CAL_OP)) { //Delete  calendar request
            if(_newCalendarLogger.isLoggable(Level.FINEST))
                _newCalendarLogger.finest("Executing DELETE_CALENDAR_CONTEXT...");
            boolean success = true;
            
            //Check for default calendar also
            try {
                // The user's default calendar is refused: the calid must differ from the trimmed
                // default calid and contain the ":" separator. With default "u1", a calid
                // "u1:work" is deleted, while "u1" itself is refused.
                String defCalid = UWCUtils.getDefaultCalendar(getRequestContext());
                defCalid = (null == defCalid) ? null : defCalid.trim();
                if(_newCalendarLogger.isLoggable(Level.FINEST))
                    _newCalendarLogger.finest("defaultCal: " + defCalid);
                String theCalid = (String)_icalModel.getValue(CHILD_HIDDEN_CALID);
                if(_newCalendarLogger.isLoggable(Level.FINEST))
                    _newCalendarLogger.finest("theCalid: " + theCalid);
                if(!theCalid.trim().equals(defCalid) && theCalid.indexOf(CAL_ID_SEPARATOR) >= 0) {
                    _icalModel.setValue("calid", theCalid);
                    _icalModel.execute(new CalendarExecutionModelContext(
                        CalendarExecutionModelContext.DELETE_CALENDAR_CONTEXT)); 
                } else {
                    success = false;
                    if(_newCalendarLogger.isLoggable(Level.SEVERE))
                        _newCalendarLogger.severe("DELETE_CALENDAR Failed. Reason: Can't delete users default calendar");
                    // A refusal or an exception leaves the error type and code in page session and
                    // falls through to the final redisplay.
                    setPageSessionAttribute("uwcpageerrortype","uwcerror");
                    setPageSessionAttribute("uwcerrorcode","uwc-calclient-error-cannot-delete-default-calendar");
                }
            } catch(Exception e) {
                success = false;
                if(_newCalendarLogger.isLoggable(Level.SEVERE))
                    _newCalendarLogger.severe("DELETE_CALENDAR Failed. Reason: " + e.getMessage() + ". Details: " + e);
                setPageSessionAttribute("uwcpageerrortype","uwcerror");
                setPageSessionAttribute("uwcerrorcode","uwc-calclient-error-delete-calendar-failed");
            }
            if(success) {
                // On success the browser goes to a page that reloads and closes the parent window,
                // and this method returns without redisplaying.
                UWCApplicationHelper.forwardToURL(btex.getRequestContext(), 
                    "/uwc/js/ReloadAndCloseParentWindow.jsp");
                return;
            }
        }
        else { // anchor from Save button, this will be like add 
        //or edit
            String owners = (String) getPageSessionAttribute(OWNERS_CONST);
            if(_newCalendarLogger.isLoggable(Level.INFO))
                _newCalendarLogger.info("Owners selected: " + owners);
            
            
            // The saved owners come from page session, not from the owner list box, so the string
            // maintained by addOwner and handleRemoveOwnerRequest is what gets saved.
            _icalModel.setValue("OWNERS", owners);
            
            String timeZoneSelected = (String) getDisplayFieldValue(NewCalendarDataViewBean.CHILD_TIMEZONE_HIDDEN);
            if(_newCalendarLogger.isLoggable(Level.INFO))
                _newCalendarLogger.info("Time zone is" + timeZoneSelected);
            // The default mode clears TZID; in custom mode TZID keeps the value the time zone list
            // box bound into the model.
            if(timeZoneSelected.equalsIgnoreCase(TZ_OPTIONS[0])) {
                _icalModel.setValue("TZID", "");
            }
            
            //Set the user perms
            CalendarACL calAcl = new CalendarACL();
            // A fresh ACL is built on every save, so it holds only the rights set below from the
            // users map, the share boxes and the owner grants.
            setCalUserPermissions(calAcl);
            // Public bits are summed from the share boxes; for example, availability and invite
            // checked give 1 + 4 = 5.
            int publicPerms = 0;
            if (((CheckBox)getChild(CHILD_SHARE_AVAILIBILTY)).isChecked())
                publicPerms++;

            if (((CheckBox)getChild(CHILD_SHARE_READ)).isChecked())
                publicPerms += 2;

            if (((CheckBox)getChild(CHILD_SHARE_INVITE)).isChecked())
                publicPerms += 4;

            if (((CheckBox)getChild(CHILD_SHARE_DELETE)).isChecked())
                publicPerms += 8;

            if (((CheckBox)getChild(CHILD_SHARE_WRITE)).isChecked())
                publicPerms += 16;
                
            // Owner grants for "@@o" use the fixed rights strings, then the public bits go to the
            // "@" principal.
            calAcl.setPermission("@@o", "a", DEFAULT_OWNERS_ALLSTRING, "g");
            calAcl.setPermission("@@o", "p", DEFAULT_OWNERS_PROPERTYSTRING, "g");
            calAcl.setPermission("@@o", "c", DEFAULT_OWNERS_COMPSTRING, "g");
            _icalModel.setPermissions(calAcl, publicPerms, "@");
            
            if(_newCalendarLogger.isLoggable(Level.INFO))
                _newCalendarLogger.info("Permissions set: " + calAcl.getAccessString(false));
            // The model receives the ACL as its access string.
            _icalModel.setValue("ACCESS-CONTROL-ENTRY", calAcl.getAccessString(false));
            
            _icalModel.setValue("FREE-BUSY", 
                ((CheckBox)getChild(CHILD_INCLUDE)).getValue());
        
            //calendar edit
            if(theAnchorVal.equalsIgnoreCase(NewCalendarDataViewBean.EDIT_CAL_OP)) {
                if(_newCalendarLogger.isLoggable(Level.FINEST))
                    _newCalendarLogger.finest("Executing MODIFY_CALENDAR_CONTEXT...");
                boolean success = true;
                try {
                    String theCalid = (String)_icalModel.getValue(CHILD_HIDDEN_CALID);
                    if(_newCalendarLogger.isLoggable(Level.FINEST))
                        _newCalendarLogger.finest("theCalid: " +theCalid);
                    // The calid comes from the model's hidden calid field, set when the calendar
                    // was loaded.
                    _icalModel.setValue("calid", theCalid);
                    _icalModel.execute(new CalendarExecutionModelContext(
                        CalendarExecutionModelContext.MODIFY_CALENDAR_CONTEXT));
                }catch(Exception e) {
                    if(_newCalendarLogger.isLoggable(Level.SEVERE))
                        _newCalendarLogger.severe("MODIFY_CALENDAR_CONTEXT Failed. Reason: " + e.getMessage() + ". Details: " + e);
                    success = false;
                }
                if(success) {
                    UWCApplicationHelper.forwardToURL(btex.getRequestContext(), 
                        "/uwc/js/ReloadAndCloseParentWindow.jsp");
                    return;
                }else {
                    // A failed edit stores an error code and redisplays the form with the entered
                    // values.
                    setPageSessionAttribute("uwcpageerrortype","uwcerror");
                    setPageSessionAttribute("uwcerrorcode","uwc-calclient-error-modify-calendar-failed");
                    
                }
            } else {////calendar add
                if(_newCalendarLogger.isLoggable(Level.FINEST))
                    _newCalendarLogger.finest("Executing ADD_CALENDAR_CONTEXT...");
                boolean success = true;
                try {
                    // The add context runs on the model fields bound from the form; no calid is
                    // set on this path.
                    _icalModel.execute(new CalendarExecutionModelContext(
                            CalendarExecutionModelContext.ADD_CALENDAR_CONTEXT));
                }catch(Exception e) {
                    if(_newCalendarLogger.isLoggable(Level.SEVERE))
                        _newCalendarLogger.severe("ADD_CALENDAR_CONTEXT Failed. Reason: " + e.getMessage() + ". Details: " + e);
                    success = false;
                }
                if(success) {
                    UWCApplicationHelper.forwardToURL(btex.getRequestContext(),
                        "/uwc/js/ReloadAndCloseParentWindow.jsp");
                    return;
                }else {
                    // A failed add likewise stores its own error code and falls through to the
                    // redisplay.
                    setPageSessionAttribute("uwcpageerrortype","uwcerror");
                    setPageSessionAttribute("uwcerrorcode","uwc-calclient-error-new-calendar-create-failed");
                    
                }
            }
        }
        // Reached after add user, add owner, a refused or failed delete, or a failed save, and
        // redisplays the page.
        forwardTo();
    }
    
    
    /**
     * Resolves each uid to a display name and adds "uid^displayName^0" entries, keyed by uid, to
     * the users map from the tile. A uid already present is replaced, so its bits return to 0.
     * Returns INVALID_USERS when any name fails or the map ends up empty, else 0.
     */
    public int addUser(String userCNs[])
        throws ModelControlException {
        
        NewCalendarUserPermissionsTiledView usersTV = (NewCalendarUserPermissionsTiledView) getChild(NewCalendarDataViewBean.CHILD_PERMISSIONS_TILE);
        HashMap users = usersTV.getUsers();
        // A new map is sized at 1.25 times the name count, rounded up, with load factor 0.95; 4
        // names give capacity 5.
        if(users == null) {
            int HM_sz = (int)Math.ceil((float)userCNs.length * 1.25);
            float LFactor = 0.95f;
            users = new HashMap(HM_sz, LFactor);
        }
        String displayName = null;
        boolean invalidUsersFound  = false;
        int i = 0;
        // Names are used as given, without trimming, so "a, b" looks up " b".
        for(i = 0 ;i < userCNs.length;i++) {
            displayName = getValidUserCN(userCNs[i]);
            if(_newCalendarLogger.isLoggable(Level.INFO))
                _newCalendarLogger.info("ADDED--USER--displayName="+displayName);
            if(displayName != null) {
                String uid = userCNs[i];
                // Under virtual domains the stored uid gets "@" and the current domain, so "u1"
                // becomes "u1@d1"; the LDAP check above used the bare name.
                if(UWCApplicationHelper.isVirtualDomainEnabled()) {
                    String domain = UWCUserHelper.getDomain(getRequestContext());
                    StringBuffer sb_uid = new StringBuffer().append(uid).append(
                        "@").append(domain);
                    uid = sb_uid.toString();
                }
                
                
                StringBuffer sb_selUser = new StringBuffer().append(uid).append(
                            "^").append(
                            displayName).append(
                            "^").append("0");
                
                users.put(uid,sb_selUser.toString());
            } else {
                invalidUsersFound = true;
            }
        }
        
        // An empty map is reported as invalid and not stored, so the page session users stay as
        // before.
        if(users.size() == 0)
            return INVALID_USERS;
        
        // Stored even when some names failed, so the valid ones are kept.
        setPageSessionAttribute(USERS_CONST, users);
        
        if(invalidUsersFound)
            return INVALID_USERS;
       
        return 0;
    }
    
    public void handleAddUserRequest(RequestInvocationEvent btex) 
        throws ModelControlException, ServletException, IOException {
        // Exports again so the unsaved fields survive this handler's redisplay.
        exportPageSessionAttr();
        String newUserName = (String)getDisplayFieldValue(CHILD_ADD_USER);
        if(null != newUserName) {
            // Names are separated by commas, so "u1,u2" adds two users.
            int invalID  = addUser(newUserName.split(","));
            // Only a fully valid list moves the page to the share anchor; otherwise a warning code
            // is set, though the valid names were still added.
            if(invalID == INVALID_USERS) {
                setPageSessionAttribute("uwcpageerrortype","uwcwarning");
                setPageSessionAttribute("uwcerrorcode","uwc-calclient-error-new-calendar-invalid-user");
            }else {
                ((HiddenField)getChild(CHILD_HIDDEN_ANCHOR)).setValue(ADD_USER_ANCHOR, true);
            }
        
        }
        forwardTo();
    }
    
    public void handleAddOwnerRequest(RequestInvocationEvent btex) throws 
        ServletException, IOException {
        exportPageSessionAttr();
        String newOwnerName = (String)getDisplayFieldValue(CHILD_OWNER_NAME);
        if(newOwnerName != null) {
            // Same flow as adding users, but the names go into the semicolon-joined owners string
            // and the anchor is owners.
            int invalID  = addOwner(newOwnerName.split(","));
            if(invalID == INVALID_USERS) {
                setPageSessionAttribute("uwcpageerrortype","uwcwarning");
                setPageSessionAttribute("uwcerrorcode","uwc-calclient-error-new-calendar-invalid-user");
            }else {
                ((HiddenField)getChild(CHILD_HIDDEN_ANCHOR)).setValue(ADD_OWNER_ANCHOR, true);
            }
        }
        forwardTo();
        return;
    }
    
    /**
     * Appends valid new owners to the semicolon-joined owners string in page session. A name
     * already in the list, bare or with "@" and the domain under virtual domains, is skipped
     * without error. Every other name is checked in LDAP and, if found, appended, with the domain
     * suffix when virtual domains are enabled.
     */
    public int addOwner(String newOwnerNames[]) {
        
        String owners = (String) getPageSessionAttribute(OWNERS_CONST);
        boolean ownersExist = false;
        boolean invalidOwnersFound = false;
        String allOwns[] = null;
        StringBuffer ownersList = new StringBuffer();
        
        if(_newCalendarLogger.isLoggable(Level.INFO))
            _newCalendarLogger.info("Getting existing owners from pagesession -> " + owners);
        // Existing owners are copied with a trailing ";" so new ones can be appended, and the last
        // ";" is cut off at the end; "u1;u2" plus a new "u3" becomes "u1;u2;u3".
        if(owners != null && owners.length() > 0) {
                ownersExist = true;
                allOwns =  owners.split(";");
                ownersList.append(owners).append(";");}
        
        int i = 0;
        // Duplicates are checked only against the owners present before this call, not against
        // names appended earlier in the same loop.
        for(i = 0 ;i < newOwnerNames.length;i++) {
            // If owner already exists
            if( ownersExist && (UWCUtils.isStringContainedInStringArray(newOwnerNames[i],allOwns) > -1
                || (UWCApplicationHelper.isVirtualDomainEnabled()
                    && UWCUtils.isStringContainedInStringArray(newOwnerNames[i] + "@"
                        + UWCUserHelper.getDomain(getRequestContext()),allOwns) > -1)))
                continue;
            
            String displayName = getValidUserCN(newOwnerNames[i]);
            if(displayName != null) {
                String uid = newOwnerNames[i];
                if(UWCApplicationHelper.isVirtualDomainEnabled()) {
                    String domain = UWCUserHelper.getDomain(getRequestContext());
                    StringBuffer sb_uid = new StringBuffer().append(uid).append(
                        "@").append(domain);
                    uid = sb_uid.toString();
                }
                ownersList.append(uid).append(";");
            }
            else {
                invalidOwnersFound = true;
                if(_newCalendarLogger.isLoggable(Level.INFO))
                    _newCalendarLogger.info("Couldn't obtain a valid entry for user " + newOwnerNames[i]);
            }
        }
        // With no existing owners and no valid new ones the builder is empty, and page session is
        // left unchanged.
        if(ownersList.length() > 0) {
            String ownList = ownersList.substring(0,ownersList.length() -1);
            if(_newCalendarLogger.isLoggable(Level.INFO))
                _newCalendarLogger.info("Setting into pagesession -> " + ownList);
            setPageSessionAttribute(OWNERS_CONST, ownList);
        }
        
        if(invalidOwnersFound)
            return INVALID_USERS;
        
        return 0;
    }
    
    /**
     * Removes the selected owner from the owners string in page session, then redisplays at the
     * owners anchor.
     */
    public void handleRemoveOwnerRequest(RequestInvocationEvent btex)
        throws ServletException, IOException, ModelControlException {
        
        Object invalID = null;
        
        String owners = (String) getPageSessionAttribute(OWNERS_CONST);
        if(_newCalendarLogger.isLoggable(Level.FINEST))
                _newCalendarLogger.finest("ownersList1:"+owners);
        // With no stored owners there is nothing to remove, and the null or empty value is written
        // back below.
        if(null == owners || owners.length() <= 0) 
            ;
        else {
            String allOwns[] =  owners.split(";");
            // The owner list's display value is matched against the stored uids and only the first
            // matching entry is removed. A value not in the list, such as the placeholder, changes
            // nothing beyond rebuilding the string.
            String ownersObj = (String)getDisplayFieldValue(CHILD_OWNER_LIST);
            if(_newCalendarLogger.isLoggable(Level.INFO))
                _newCalendarLogger.info(" -OWNER REMOVED---- " + ownersObj);
            int indexOfRemOwner = -1;
            if(ownersObj != null) {
                int idx = UWCUtils.isStringContainedInStringArray(ownersObj,allOwns) ;
                if( idx > -1 ) 
                    allOwns[idx] = null;
                
                // The string is rebuilt from the remaining entries: "u1;u2;u3" with u2 removed
                // becomes "u1;u3", and removing the only owner leaves an empty string.
                owners = "";
                for(int i=0;i< allOwns.length;i++) {
                    
                    if(allOwns[i] != null) {
                            owners += allOwns[i] + ";";
                    }
                }
                if(owners.length() > 0)
                    owners = owners.substring(0, owners.length() -1);
                if(_newCalendarLogger.isLoggable(Level.FINEST))    
                    _newCalendarLogger.finest("ownersList3:"+owners);
            }
        }
        setPageSessionAttribute(OWNERS_CONST,owners);
        ((HiddenField)getChild(CHILD_HIDDEN_ANCHOR)).setValue(
            ADD_OWNER_ANCHOR, true);
        forwardTo();
        return;
    }
    
    public void handleRemoveUserRequest(RequestInvocationEvent btex)
        throws ServletException, IOException, ModelControlException {
        
        
        Object invalID = null;
        
        NewCalendarUserPermissionsTiledView usersTV = (
            NewCalendarUserPermissionsTiledView) getChild(
            NewCalendarDataViewBean.CHILD_PERMISSIONS_TILE);
        
        // The tile removes its selected rows from the users map in page session.
        HashMap users = usersTV.deleteSelectedRows(
            (HashMap)getPageSessionAttribute(USERS_CONST));
        
        if(_newCalendarLogger.isLoggable(Level.INFO))
            _newCalendarLogger.info("INFO:  CHILD_PERMISSIONS_TILE deleteRows called");    
        
        // The returned map replaces the stored one, then the page redisplays at the share anchor.
        setPageSessionAttribute(USERS_CONST,users);
    
        ((HiddenField)getChild(CHILD_HIDDEN_ANCHOR)).setValue(
            ADD_USER_ANCHOR, true);
        
        forwardTo();
        return;
    }


    /**
     * Localizes option labels with keys built from the prefix and the names. Returns an empty list
     * when either array is null or the resource bundle cannot be obtained, so callers still get a
     * list in those cases.
     */
    private OptionList getLocalizedOptions(
        String prefix, String[] names, String[] values) {
        if(null != names && null != values) {
            OptionList localizedOptionList = null;
            UWCPreferences bundle = null;
            try {
                bundle = 
                    UWCUserHelper.getResourceBundle(getRequestContext());
            } catch(UWCException uwce) {
                if(_newCalendarLogger.isLoggable(Level.SEVERE))
                    _newCalendarLogger.severe(prefix + 
                        ": Couldn't get ResourceBundle: Returning empty OptionList");
                return (new OptionList());
            }
            if(null != bundle) {
                localizedOptionList = UWCUtils.getLocalizedOptionList(
                    bundle, prefix, names, values);
                return localizedOptionList;
            }
            if(_newCalendarLogger.isLoggable(Level.SEVERE))
                _newCalendarLogger.severe(prefix + 
                    ": Couldn't get ResourceBundle: Returning empty OptionList values");
            return (new OptionList());
        }
        if(_newCalendarLogger.isLoggable(Level.WARNING))
            _newCalendarLogger.warning(prefix + 
                ": null option names or values: Returning empty OptionList");
        return (new OptionList());
    }
    
    
     /**
      * Prepares to read the existing user attributes 
      */
    private void prepareUserLdapReading() {
        
        // Builds the LDAP configuration and looks up the domain object for the current user's
        // domain. getValidUserCN calls it only while _domainObj is null, and it needs
        // _requestContext already set by initializeView.
        _newCalendarLogger.entering(CLASS_NAME, "prepareUserLdapReading");
        
        _ldapConfig = new LDAPConfig(UWCServletBase.getLoadedUserConfig());

        //Get the domain Object based on the domain to get the user DN
        _domainObj = LDAPDomainMap.getInstance(
            UWCServletBase.getLoadedUserConfig()).getDomainObject(
            UWCUserHelper.getDomain(_requestContext),true);
        _newCalendarLogger.exiting(CLASS_NAME, "prepareUserLdapReading");
    }
    
    /**
     * Puts a backslash before each of , + " \ < > ; = anywhere in the value and before a leading
     * #, so those characters stay part of the RDN value instead of being read as DN syntax. For
     * example, "a,b" becomes "a\,b" and "#x" becomes "\#x".
     */
    private static String escapeDNValue(String value) {
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (",+\"\\<>;=".indexOf(c) >= 0 || (i == 0 && c == '#')) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
    
    /**
     * Returns the first cn value of the user's LDAP entry, or null when no entry is found; addUser
     * and addOwner treat null as an invalid name. Without identity mode the entry is looked up
     * through the domain object; with it, the user's DN is worked out first.
     */
    private String getValidUserCN(String uid) {
        _newCalendarLogger.entering(CLASS_NAME, "getValidUserCN");
        LDAPEntry userEntry = null;
     
        if (!UWCApplicationHelper.isIdentityEnabled()) {
            if(_domainObj == null) 
                prepareUserLdapReading();
            // Get the user entry
            userEntry = UWCUserHelper.getUserEntry(
            uid, _domainObj, _ldapConfig, true); 
        } else {
            // A uid containing "@" is split at the first "@" into the user part and the domain,
            // and the DN comes from that domain's organization. A lookup failure is logged and
            // leaves the DN null.
            int atIndex = uid.indexOf("@");
            String theDomain = null;
            String theUserDN = null;
            if (atIndex > -1) {
                String uidPart = uid.substring(0, atIndex);
                theDomain = uid.substring(atIndex + 1);
                Object org = null;
                try {
                    org = UWCServletBase.getApplicationConfigMgr().getDomainManager()
                        .loadDomainFromIS(theDomain);
                    if (org != null) {
                        theUserDN = 
                            ((AMOrganization)org).getUser(uidPart, null).getDN();
                     }
                } catch(Exception e) {
                    if (UWCApplicationHelper.IS_SEVERE_LVL_LOGGABLE)
                        _newCalendarLogger.severe("Couldn't get user for domain - " 
                        + theDomain + ";Reason - " + e.getMessage());
                }

            } else {           
                // Build the DN from the logged-in user's DN, replacing its first RDN value with uid
                String userDn = (String)_requestContext.getRequest().getSession(false).getAttribute("userdn");
                // Keeps the logged-in DN up to and including the first "=", inserts the escaped
                // uid, and keeps everything from the first "," on: "uid=me,ou=People,o=org" with
                // uid "u2" gives "uid=u2,ou=People,o=org". A DN without a comma gives no DN.
                if (userDn != null) {
                    int eq = userDn.indexOf("=");
                    int separator = userDn.indexOf(",");
                    String theSuffixDN = null;
                    if (separator > -1) {
                        theSuffixDN = userDn.substring(0, eq + 1);
                        theSuffixDN += escapeDNValue(uid);
                        theSuffixDN += userDn.substring(separator);
                        theUserDN = theSuffixDN;
                    }
                }   
            }
            _newCalendarLogger.info("UIDDN - " + theUserDN);
            // Without a DN no entry is fetched and the method returns null.
            if (theUserDN != null) {
                userEntry = UWCUserHelper.getUserEntry(theUserDN); 
            }
        }
        
        if(userEntry != null) {
            LDAPAttributeSet userLdapAttrSet = userEntry.getAttributeSet();
            LDAPAttribute attr = 
                userLdapAttrSet.getAttribute(DISPLAY_NAME);
            // The first value of the cn attribute becomes the display name.
            String displayName = attr.getStringValueArray()[0];
            if(_newCalendarLogger.isLoggable(Level.INFO))
                _newCalendarLogger.info("Displayname obtained --> " + displayName);
            return displayName;
        }
        return null;
    }
}
