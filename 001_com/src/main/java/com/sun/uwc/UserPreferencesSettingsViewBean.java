/*
 * Drives the user preferences settings page. It registers child widgets tied to a
 * UserPreferencesModel, fills their option lists on each display and saves or re-renders the form
 * when it is submitted. The time-format radio states and the region flow through the pgKeys map:
 * obtainValuesFromSession seeds them from the model, importPageSessionValues overrides them from
 * the request and page session, and beginDisplay copies them into the fields. A submission either
 * re-renders through exportPageSessionValues, forwardTo and deletePageSessionValues, or commits
 * through updatePreferences, which forwards back to this page with a success or error message key.
 */
package com.sun.uwc;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.meltatra.jato.view.html.Button;
import com.meltatra.jato.view.html.ComboBox;
import com.meltatra.jato.view.html.HREF;
import com.meltatra.jato.view.html.HiddenField;
import com.meltatra.jato.view.html.ListBox;
import com.meltatra.jato.view.html.Option;
import com.meltatra.jato.view.html.OptionList;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCErrorPageletView;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.UserPreferencesModel;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;
import com.sun.uwc.common.util.UWCUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 *  This class represents the View Bean for the UserPreferencesSettings page which 
 *  encapsulates the user UI logic. In particular this class contains functionality to
 *  handle the different Display/Request Events of the UserPreferencesSettings page.
 *
 */

public class UserPreferencesSettingsViewBean extends ViewBeanBase {

    /**
     * Child names are matched by string in both registerChildren and createChild, so a renamed
     * constant must stay consistent in both places.
     */
    public static final String PAGE_NAME                        = "UserPreferencesSettings";
    public static final String DEFAULT_DISPLAY_URL              = "/uwc/common/UserPreferencesSettings.jsp";
    public static final String CHILD_MASTER_HEAD                = "MasterHead";
    public static final String CHILD_ERROR_PLUGIN               = "errorPlugin";
    public static final String CHILD_SAVE_TOP                   = "SaveTop";
    public static final String CHILD_DEFAULT_VIEW               = "DefaultView";
    public static final String CHILD_EMAIL_CLIENT               = "EmailClient";
    public static final String CHILD_LANGUAGE                   = "Language";
    public static final String CHILD_DATE_FORMAT                = "DateFormat";
    public static final String CHILD_DATE_DELIMITER             = "DateDelimiter";
    public static final String CHILD_TIME_FORMAT_12_HOUR        = "TimeFormat12Hour";
    public static final String CHILD_TIME_FORMAT_24_HOUR        = "TimeFormat24Hour";
    public static final String CHILD_REGION                     = "Region";
    public static final String CHILD_TIMEZONES                  = "TimeZones";
    public static final String CHILD_SAVE_BOTTOM                = "SaveBottom";
    public static final String CHILD_SAVE                       = "Save";
    public static final String IS_TIME_ZONE_DIRTY               = "IsTimeZoneDirty";
    
    /**
     * These names are read straight from the raw request rather than as children. TimeFormat
     * carries the selected radio value, submissionType decides between re-render and save, and
     * PrevLangPref carries the language shown before editing, which is compared with the new
     * choice.
     */
    private static final String TIME_FORMAT_KEY                 = "TimeFormat";
    private static final String SUBMISSION_TYPE_KEY             = "submissionType";
    private static final String CHILD_PREV_LANG_PREF_KEY        = "PrevLangPref";
    private static Logger uwcLogger                             = UWCLogger.getLogger("uwc");
    
    /**
     * Filled lazily by getUserPreferencesModel. If the lookup fails it stays null, and each later
     * call tries again.
     */
    private UserPreferencesModel userPrefsModel = null;
 
    // A hashMap to hold keys from SessionFrameWork
    private HashMap      pgKeys = new HashMap();
    
    //The name of the class.
    public static final String CLASS_NAME = "UserPreferencesSettingsViewBean";
    
    // HTML check attribute
    private static final String CHECKED= "checked";
    
    // Time Format values
    private static final String HOUR_12 = UWCConstants.timeFormatValues[0];
    /**
     * HOUR_12 and HOUR_24 are entries 0 and 1 of timeFormatValues. They are compared against the
     * model's sunUCTimeFormat and the submitted TimeFormat parameter.
     */
    private static final String HOUR_24 = UWCConstants.timeFormatValues[1];
   
    /**
     * The constructor function
     */
    public UserPreferencesSettingsViewBean() {
        // registerChildren must run here, before the framework asks for any child, so that
        // createChild is reached for every registered name.
        super(PAGE_NAME);
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        registerChildren();
    }
    
    /**
     *  Registers the children 
     */
    protected void registerChildren() {
        // Every name registered here needs a matching branch in createChild, because createChild
        // returns null for any name it does not recognise.
        registerChild(CHILD_MASTER_HEAD, MasterHeadPageletView.class);
        registerChild(CHILD_ERROR_PLUGIN, UWCErrorPageletView.class);
        registerChild(CHILD_SAVE_TOP, Button.class);
        registerChild(CHILD_DEFAULT_VIEW, ComboBox.class);
        registerChild(CHILD_EMAIL_CLIENT, ComboBox.class);
        registerChild(CHILD_LANGUAGE, ComboBox.class);
        registerChild(CHILD_DATE_FORMAT, ComboBox.class);
        registerChild(CHILD_DATE_DELIMITER, ComboBox.class);
        registerChild(CHILD_TIME_FORMAT_12_HOUR, StaticTextField.class);
        registerChild(CHILD_TIME_FORMAT_24_HOUR, StaticTextField.class);
        registerChild(CHILD_REGION, ComboBox.class);
        registerChild(CHILD_TIMEZONES, ListBox.class);
        registerChild(CHILD_SAVE_BOTTOM, Button.class);
        registerChild(CHILD_SAVE, HREF.class);
        registerChild(IS_TIME_ZONE_DIRTY, HiddenField.class);
    }
    
    /**
     *  Creates the children views
     */
    protected View createChild(String name) {
        // Both save buttons are built the same way: the default " Save " label is replaced by the
        // localized uwc-common-save label, padded with spaces, but only when a label is found.
        if (name.equals(CHILD_SAVE_TOP)) {
            Button button = new Button(this, name, " Save ");
            String bL = UWCUserHelper.getLocalizedStringLabel(getRequestContext(),
                "uwc-common-save");
            if (null != bL) {
                button.setValue(" "+bL+" ");
            }
            return button;
        } else if (name.equals(CHILD_MASTER_HEAD)) {
            // The master head is given this page's help topic path so its help link opens the
            // options topics.
            MasterHeadPageletView child = new MasterHeadPageletView(this, name);
            // Set the help context for this page
            String helpFile = "/options/topics.html";
            child.setHelpContext(helpFile);
            return child;
        } else if (name.equals(CHILD_ERROR_PLUGIN)) {
            return new UWCErrorPageletView(this, name);
        } else if  (name.equals(CHILD_DEFAULT_VIEW)) {
            // The model-backed combo boxes take the model, the child name, the model attribute
            // given as the fourth argument and a default value. Their option lists are set later
            // in beginDisplay, because they depend on per-request service and domain checks.
            return new ComboBox(this, getUserPreferencesModel(), CHILD_DEFAULT_VIEW,
                "sunUCDefaultApplication", "calendar");
        } else if (name.equals(CHILD_EMAIL_CLIENT)) {
            return new ComboBox(this, getUserPreferencesModel(), CHILD_EMAIL_CLIENT, 
                "sunUCDefaultEmailHandler", "uc");
        } else if (name.equals(CHILD_LANGUAGE)) {
	        return new ComboBox(this, getUserPreferencesModel(), CHILD_LANGUAGE, 
                "preferredLanguage", "en");
        } else if (name.equals(CHILD_DATE_FORMAT)) {
            // Date format options are localized from the dateFormatNames and dateFormatValues
            // arrays, with the first value as the default when the model has none.
            ComboBox dFch = new ComboBox(this, getUserPreferencesModel(), CHILD_DATE_FORMAT, 
                "sunUCDateFormat", UWCConstants.dateFormatValues[0]);
            dFch.setOptions(getLocalizedOptions("uwc-common-options-dateFormat-",
                UWCConstants.dateFormatNames, UWCConstants.dateFormatValues));
            return dFch;
        } else if  (name.equals(CHILD_DATE_DELIMITER)) {
            // Same pattern as the date format box, using the delimiter name and value arrays, with
            // "/" as the default.
            ComboBox dDch = new ComboBox(this, getUserPreferencesModel(), CHILD_DATE_DELIMITER, 
                "sunUCDateDelimiter", "/");
            dDch.setOptions(getLocalizedOptions("uwc-common-options-dateDelimiter-",
                                                UWCConstants.dateDelimiterNames, UWCConstants.dateDelimiterValues));
            return dDch;
        } else if (name.equals(CHILD_TIME_FORMAT_12_HOUR)) {
            // Holds the "checked" state of the 12 hour radio button
            return new StaticTextField(this, name, CHECKED);
        } else if (name.equals(CHILD_TIME_FORMAT_24_HOUR)) {
	        // The 24-hour radio starts unchecked. beginDisplay overwrites both time-format fields
	        // from pgKeys whenever those entries are non-null.
	        return new StaticTextField(this, name, "");
        } else if (name.equals(CHILD_REGION)) {
	        // Region is not tied to the model. Its value lives only in the page session, or is
	        // derived from the stored time zone in beginDisplay.
	        ComboBox child = new ComboBox(this, name, UWCConstants.regionValues[0]);
            child.setOptions(getLocalizedOptions("uwc-common-options-region-", 
                UWCConstants.regionNames, UWCConstants.regionValues));
            return child;
        } else if (name.equals(CHILD_TIMEZONES)) {
	        // The time zone list is tied to sunUCTimeZone. beginDisplay replaces its options with
	        // the list for the chosen region and may overwrite its value.
	        return new ListBox(this, getUserPreferencesModel(), CHILD_TIMEZONES,
                "sunUCTimeZone", UWCConstants.northSouthAmericaTimeZoneValues[2]);
        } else if (name.equals(CHILD_SAVE_BOTTOM)) {
            Button button = new Button(this, name, " Save ");
            String bL = UWCUserHelper.getLocalizedStringLabel(getRequestContext(),
                "uwc-common-save");
            if (null != bL) {
                button.setValue(" "+bL+" ");
            }
            return button;
        }else if (name.equals(CHILD_SAVE)) {
	        // This link and the hidden IS_TIME_ZONE_DIRTY field, which starts as "false", are
	        // plain children. updatePreferences resets the hidden field to "false" after a
	        // successful save.
	        return new HREF(this, CHILD_SAVE, "");
        } else if (name.equals(IS_TIME_ZONE_DIRTY)) {
	        return new HiddenField(this, IS_TIME_ZONE_DIRTY, "false");
        }
        // Any unregistered name falls through to null.
        return null;
    }

    /**
     * Fills every dynamic field before rendering. Anonymous users are redirected first; then the
     * page session state is imported and the option lists and selections are built from the
     * current services, the domain configuration and the region/time zone state.
     */
    public void beginDisplay(DisplayEvent event) throws ModelControlException {
        super.beginDisplay(event);
        uwcLogger.entering(CLASS_NAME, "beginDisplay()");
        // We want to redirect back to the default page if anonymous.
        if (UWCUserHelper.isAnonymous(getRequestContext()) == true) {
            boolean isMailEnabled = false;
            UWCApplicationHelper.redirectToDefaultView(getRequestContext(),
                isMailEnabled);
            return;
        }
        
        // The order matters: model-derived defaults go into pgKeys first, and the request and
        // page-session values then override them. Reversing the two calls would lose a choice the
        // user just submitted.
        obtainValuesFromSession();
        
        importPageSessionValues();
        
        RequestContext rc = getRequestContext();

        //-----------------
        // LOAD DEFAULT VIEW OPTION
        //-----------------
        ComboBox child = (ComboBox)getChild(CHILD_DEFAULT_VIEW);
        // Options appear in the order Mail, Calendar, Address Book. Mail and Calendar are added
        // only when the service is enabled for this user, while Address Book is always present.
        OptionList oList = new OptionList();
        
        /* Add 'Mail' as an option ? */
		if (UWCUserHelper.isMailEnabled(getRequestContext())) {
            oList.add(new Option(UWCUserHelper.getLocalizedStringLabel(rc,
                "uwc-common-options-defaultView-Email", "Mail"),
                "mail"));
		}
        
		/* Add 'Calendar' as an option ? */
		if (UWCUserHelper.isCalendarEnabled(getRequestContext())) {
            oList.add(new Option(UWCUserHelper.getLocalizedStringLabel(rc,
                "uwc-common-options-defaultView-Calendar", "Calendar"),
                "calendar"));
		}

		/* Add 'Address Book' as an option */
        oList.add(new Option(UWCUserHelper.getLocalizedStringLabel(rc,
            "uwc-common-options-defaultView-AddressBook", "AddressBook"),"addressbook"));
        
        child.setOptions(oList);
        
        //-----------------
        // LOAD DEFAULT EMAIL CLIENT OPTION
        //-----------------
        child = (ComboBox)getChild(CHILD_EMAIL_CLIENT);
        // Browser Default ("desktop") is always offered; the "uc" handler option is added only
        // when mail is enabled.
        oList = new OptionList();
        // Add 'desktop'
        oList.add(new Option(UWCUserHelper.getLocalizedStringLabel(rc,
            "uwc-common-options-emailClient-BrowserDefault", "Browser Default"),"desktop"));
        // Add 'uc'
		if (UWCUserHelper.isMailEnabled(getRequestContext())) {
            oList.add(new Option(UWCUserHelper.getLocalizedStringLabel(rc,
            "uwc-common-options-emailClient-CommunicationsExpress", "Communications Express"),"uc"));
        }
        child.setOptions(oList);
        
        //-----------------
        // LOAD PREFERRED LANGUAGE OPTION
        //-----------------
        child = (ComboBox)getChild(CHILD_LANGUAGE);
        oList = new OptionList();
        /* String representing a single language code or multiple languageCodes separated
         * by ';' delimiter indicating all supported languages for the current domain. */
	    String sLanguages = null;
        // The domain's supportedLanguages value is trimmed, and a null or blank result falls back
        // to "en". For example "en;fr;de" yields three options whose labels come from keys such as
        // uwc-common-options-preferredLanguage-fr, with the raw code as the fallback label and the
        // code as the value.
        String sCodes = UWCUserHelper.getPerDomainConfigAttrValue(rc, null,
            "supportedLanguages", "en");
        sLanguages = (null == sCodes)?null:sCodes.trim();
        if ((null == sLanguages) || (true == sLanguages.equals(""))) {
            sLanguages = "en";
        }
        /* Split the multiple language encoded string into a string array*/
        String[] aLanguages = null;
        aLanguages = UWCUtils.parseDelimiterSeperatedString(sLanguages, ";");
        // If parsing yields null or an empty array, a single "en" option is added so the list is
        // never empty.
        if((null != aLanguages) && (aLanguages.length > 0)) {
            /* Loop through the string array and add each option */
            for(int i=0; i < aLanguages.length; i++){
                oList.add(new Option(UWCUserHelper.getLocalizedStringLabel(rc,
                    "uwc-common-options-preferredLanguage-"+aLanguages[i], aLanguages[i]),aLanguages[i]));  
            }
        } else {
            oList.add(new Option(UWCUserHelper.getLocalizedStringLabel(rc,
                "uwc-common-options-preferredLanguage-en", "en"),"en"));
        }
        child.setOptions(oList);
        
        //-----------------
        // LOAD TIME FORMATS
        //-----------------
        StaticTextField child12 = (StaticTextField)getChild(CHILD_TIME_FORMAT_12_HOUR);
        StaticTextField child24 = (StaticTextField)getChild(CHILD_TIME_FORMAT_24_HOUR);
        
        // Load value from SessionFrameWork
        String k = (String)pgKeys.get(CHILD_TIME_FORMAT_12_HOUR);
        if (null != k) {
            child12.setValue(k);
        }
        k = (String)pgKeys.get(CHILD_TIME_FORMAT_24_HOUR);
        if (null != k) {
            child24.setValue(k);
        }
    
        //-----------------
        // TIME ZONES
        //-----------------
        OptionList northSouthAmericaOptions =
            getLocalizedOptions("uwc-common-options-timezone-", 
                UWCConstants.northSouthAmericaTimeZoneNames, UWCConstants.northSouthAmericaTimeZoneValues);            
        OptionList europeAfricaOptions =
            getLocalizedOptions("uwc-common-options-timezone-", 
                UWCConstants.europeAfricaTimeZoneNames, UWCConstants.europeAfricaTimeZoneValues);
        OptionList asiaPacificRimOptions =
            getLocalizedOptions("uwc-common-options-timezone-", 
                UWCConstants.asiaPacificRimTimeZoneNames, UWCConstants.asiaPacificRimTimeZoneValues);

        // Get "Region" ComboBox
        ComboBox region = (ComboBox)getChild(CHILD_REGION);

        // Get "Time Zones" List Box
        ListBox tz = (ListBox)getChild(CHILD_TIMEZONES);

        // Load value from SessionFrameWork if exists...
        String r = (String)pgKeys.get(CHILD_REGION);
        String timezone = getUserPreferencesModel().getTimeZone();
        
        /* If no region was stored, determine it from the user's time zone. */
        if (null == r) {
            if ((null != timezone) && (null != northSouthAmericaOptions) &&
                (true == northSouthAmericaOptions.hasValue(timezone))) {
                r = UWCConstants.regionValues[0];
            } else if ((null != timezone) && (null != europeAfricaOptions) &&
                       (true == europeAfricaOptions.hasValue(timezone))) {
                r = UWCConstants.regionValues[1];
            } else if ((null != timezone) && (null != asiaPacificRimOptions) &&
                       (true == asiaPacificRimOptions.hasValue(timezone))) {
                r = UWCConstants.regionValues[2];
            }
        }
        
        // With no region found, the time zone matches no list, so Americas is shown with its first
        // entry, and the stored time zone is not kept.
        if (null == r) {
                region.setValue(UWCConstants.regionValues[0]);
                tz.setOptions(northSouthAmericaOptions);
                if (northSouthAmericaOptions.size() > 0) {
                    tz.setValue(northSouthAmericaOptions.getValue(0));
                }
        } else if (r.equals(UWCConstants.regionValues[0])) {
            region.setValue(UWCConstants.regionValues[0]);
            tz.setOptions(northSouthAmericaOptions);
            if (true == northSouthAmericaOptions.hasValue(timezone)) {
                tz.setValue(timezone);
            } else {
                if (northSouthAmericaOptions.size() > 0) {
                    tz.setValue(northSouthAmericaOptions.getValue(0));
                }
            }
        } else if (r.equals(UWCConstants.regionValues[1])) {
            region.setValue(UWCConstants.regionValues[1]);
            tz.setOptions(europeAfricaOptions);
            if (true == europeAfricaOptions.hasValue(timezone)) {
                tz.setValue(timezone);
            } else {
                if (europeAfricaOptions.size() > 0) {
                    tz.setValue(europeAfricaOptions.getValue(0));
                }
            }            
        } else if (r.equals(UWCConstants.regionValues[2])) {
            region.setValue(UWCConstants.regionValues[2]);
            tz.setOptions(asiaPacificRimOptions);
            if (true == asiaPacificRimOptions.hasValue(timezone)) {
                tz.setValue(timezone);
            } else {
                if (asiaPacificRimOptions.size() > 0) {
                    tz.setValue(asiaPacificRimOptions.getValue(0));
                }
            }
        } else { 
            // Unknown region: fall back to North/South America & its first timezone.
            region.setValue(UWCConstants.regionValues[0]);
            tz.setOptions(northSouthAmericaOptions);
            if (northSouthAmericaOptions.size() > 0) {
                tz.setValue(northSouthAmericaOptions.getValue(0));
            }
        }
        
        // The exit log line is only reached on the non-anonymous path; the redirect branch returns
        // without it.
        uwcLogger.exiting(CLASS_NAME, "beginDisplay()");
    }
    
    /**
     * Determines whether the Identity System is configured.
     *
     * @param event The ChildDisplayEvent
     *
     * @return false if  Identity is configured,
     *         otherwise true
     */
    public boolean beginShowPasswordChangeLinkDisplay(ChildDisplayEvent event) {
        // The link is shown (true) only when identity is not enabled.
        return (!UWCApplicationHelper.isIdentityEnabled());
    }
    
    /**
     * Determines whether Mail is enabled or disabled.
     *
     * @param event The ChildDisplayEvent
     *
     * @return true if mail is enabled
     *         otherwise false
     */
    public boolean beginMailTabDisplay(ChildDisplayEvent event) {
        // Shows the mail tab only when mail is enabled for the current request's user.
        return (UWCUserHelper.isMailEnabled(getRequestContext()));
    }
    
    /**
     * Determines whether Calendar is enabled or disabled.
     *
     * @param event The ChildDisplayEvent
     *
     * @return true if Calendar is enabled
     *         otherwise false
     */
    public boolean beginCalendarTabDisplay(ChildDisplayEvent event) {
        // Shows the calendar tab only when calendar is enabled for the current request's user.
        return (UWCUserHelper.isCalendarEnabled(getRequestContext()));
    }
    
    /**
     * The top and bottom save buttons both delegate to handleSaveRequest, so they behave
     * identically.
     */
    public void handleSaveBottomRequest(RequestInvocationEvent event)
        throws ServletException, IOException {
        handleSaveRequest(event);
    }
    
    public void handleSaveTopRequest(RequestInvocationEvent event)
        throws ServletException, IOException {
        handleSaveRequest(event);
    }
    /*
     * This event handler is invoked when save button is pressed. 
     */
    public void handleSaveRequest(RequestInvocationEvent event)
        throws ServletException, IOException {
        uwcLogger.entering(CLASS_NAME, "handleSaveRequest()");
        // A missing submissionType, or one equal to "Save" ignoring case, means a real save; any
        // other value means the form is only re-rendered.
        String buttonPressed = event.getRequestContext().getRequest().getParameter(SUBMISSION_TYPE_KEY);
        
    	// The submitted time format is written into the model before branching, so it is set on
    	// both the re-render and the save path.
    	String aTimeFormat = event.getRequestContext().getRequest().getParameter(TIME_FORMAT_KEY);
    	if (null != aTimeFormat) {
            getUserPreferencesModel().setValue("sunUCTimeFormat", aTimeFormat);
    	}
        // On re-render the current values are exported to the page session so the forwarded
        // display can import them. After the forward, deletePageSessionValues removes the region
        // and time-format attributes again.
        if ((null != buttonPressed) && (!"Save".equalsIgnoreCase(buttonPressed))) {
            // Pushes data to session framework
            exportPageSessionValues();
            // Forwards back to this view
            forwardTo();
            // Deletes all session attributes for this page
            deletePageSessionValues();
            uwcLogger.exiting(CLASS_NAME, "handleSaveRequest()");
            return;
        }
        updatePreferences(event);
        uwcLogger.exiting(CLASS_NAME, "handleSaveRequest()");
        return;
    }

    /**
     * This method handles updating the User preference values from 
     * UserPreferencesModel Object. If there are any errors, the error handling 
     * procedures are handled appropriately.
     * 
     * @param event RequestInvocationEvent 
     */
    private void updatePreferences(RequestInvocationEvent event) 
        throws ServletException, IOException {
    	// The language counts as changed only when PrevLangPref is non-blank and differs from the
    	// Language field's current value. A missing or blank previous value never reports a
    	// change, while a null current value with a non-blank previous one does.
    	try {
            // determine if language preference has been changed
            boolean langChanged = false;
            String curLang = null;
            String prevLang = event.getRequestContext().getRequest().
                getParameter(CHILD_PREV_LANG_PREF_KEY);
            curLang = getDisplayFieldStringValue(CHILD_LANGUAGE);
            if ((null != prevLang) && (false == prevLang.trim().equals(""))) {
                if (false == prevLang.equals(curLang)) {
                    langChanged = true;
                    uwcLogger.finest("Language setting changed.");
                }
            }
            if (uwcLogger.isLoggable(Level.FINEST)) {
                    uwcLogger.finest("prevLang <"+ prevLang+">");
            }
            if (uwcLogger.isLoggable(Level.FINEST)) {
                    uwcLogger.finest("curLang <"+ curLang+">");
            }
            if (uwcLogger.isLoggable(Level.FINEST)){
                uwcLogger.finest("langChanged? "+langChanged);
            }

    		// Commits the model. A UWCException here skips the success forward and goes to the
    		// error branch instead.
    		getUserPreferencesModel().updateCommonUserPrefs();
    		// IS_TIME_ZONE_DIRTY Hidden Field must be set to false here.
    		setDisplayFieldValue(IS_TIME_ZONE_DIRTY, "false");
            // A language change selects a distinct success message key; otherwise the plain update
            // message is used.
            if (langChanged == true) {
                forwardToSelf("uwcinfo", null,
                    "uwc-common-success-option-update-with-language-change");
            } else {
                forwardToSelf("uwcinfo", null,
                    "uwc-common-success-option-update");
            }
    	} catch (UWCException uwce) {
            if (uwcLogger.isLoggable(Level.SEVERE)) {
                uwcLogger.severe("SUBMIT RESULT: "+
                    "Failed updating user's settings: Reason: "+uwce);
            }
            // A failed update forwards back to this page with the error type and the generic
            // option-update error key, after logging the reason at SEVERE.
            forwardToSelf("uwcerror", null,
                "uwc-common-error-option-update");
    	}
    }
    
    /*
     * Sets up data and properly forwards control to self.
     */
    private void forwardToSelf(String errorType, String pageMsgKey, String uiMsgKey) {
        // Each non-null argument becomes a page session attribute for the message display. The
        // callers here pass null for pageMsgKey, so uwcerrormsgkey is never set from this class.
        // The export, forward and delete sequence matches the re-render path in handleSaveRequest.
        if (null != errorType) {
            setPageSessionAttribute("uwcpageerrortype", errorType);
        }
        if (null != uiMsgKey) {
            setPageSessionAttribute("uwcerrorcode", uiMsgKey);
        }
        if (null != pageMsgKey) {
            setPageSessionAttribute("uwcerrormsgkey", pageMsgKey);
        }
        // Pushes data to session framework
        exportPageSessionValues();
        // Forwards back to this view
        forwardTo();
        // REMOVE session attributes
        deletePageSessionValues();
        return;
    }   
    
    /**
     * Always returns a list and never null. It is empty when names or values is null, when the
     * resource bundle lookup throws, or when the bundle is null. logPrefix is both the text used
     * in log messages and the key prefix passed to getLocalizedOptionList.
     */
    private OptionList getLocalizedOptions(String logPrefix, String[] names, String[] values) {
        OptionList result = null;
        if (null == names ||  null == values) {
            result = new OptionList();
            return result;
        }

        UWCPreferences rb = null;
        try {
            rb = UWCUserHelper.getResourceBundle(getRequestContext());
        } catch (UWCException uwce) {
            if (uwcLogger.isLoggable(Level.SEVERE)) {
                uwcLogger.severe(logPrefix + ": " +
                        "Couldn't get ResourceBundle: Returning empty OptionList");
            }
            result = new OptionList();
            return result;
        }
        if (null != rb) {
            result = UWCUtils.getLocalizedOptionList(rb, logPrefix, names, values);
        } else {
            if (uwcLogger.isLoggable(Level.SEVERE)) {
                uwcLogger.severe(logPrefix + ": " +
                    "Couldn't get ResourceBundle: Returning empty OptionList values");
            }
            result = new OptionList();
        }
        return result;
    }
    
    /**
     * gets the User Preferences Model associated with this view.
     * 
     * @return the User preferences model or null if something went wrong
     */
    private UserPreferencesModel getUserPreferencesModel() {
    	// The cached model is reused once it has been found, so all children and helpers in one
    	// view share a single instance.
    	if (null != userPrefsModel) {
            return userPrefsModel;
    	}
    	try {
            userPrefsModel = UWCUserHelper.getUserPrefModel(getRequestContext());
            if (null == userPrefsModel) {
                uwcLogger.severe("ERROR: Couldn't get UserPreferencesModel object");
            }
            return userPrefsModel;
        } catch (Exception e) {
            if (uwcLogger.isLoggable(Level.SEVERE)) {
                uwcLogger.severe(
                    "ERROR: Couldn't get UserPreferencesModel object: Reason: "+e);
            }
            return null;
        }    	
    }
    
    /**
     * Copies the attribute only when it is non-null; otherwise any existing pgKeys entry for the
     * key is left unchanged.
     */
    public void importPageSessionValue(String key) {
        String k = (String)getPageSessionAttribute(key);
        if (null != k) {
            pgKeys.put(key, k);
        }
    }
    
    public void exportPageSessionValue(String key) {
        exportPageSessionValue(key, key);
    }

    /**
     * Nothing is written when the name, key or field value is null, so an earlier attribute under
     * the same key survives in that case.
     */
    public void exportPageSessionValue(String name, String key) {
        if ((null != name) && (null != key)) {
            String v = (String)getDisplayFieldValue(name);
            if (null != v) {
                setPageSessionAttribute(key, v);
            }
        }
    }

    /**
     *  Returns the request parameter for the key, or null if key or parameter is missing.
     */
    private String getValueFromRequestContext(String key) {
        // Equivalent to a plain parameter lookup plus a null-key guard. An absent parameter yields
        // null.
        if (null == key) {
            return null;
        }
        String v = getRequestContext().getRequest().getParameter(key);
        if (null == v) {
            return null;
        }
        return v;
    }    
    
    /**
     *  Returns the model value for the key, or null if key or model is missing.
     */
    private String obtainValueFromSession(String key) {
        // Returns null for a null key or a missing model; otherwise it returns the model attribute
        // cast to String.
        if (null == key) {
            return null;
        }
        UserPreferencesModel uPM = getUserPreferencesModel();
        if (null == uPM) {
            return null;
        }
        return (String)uPM.getValue(key);
    }
    
    /**
     *  Deletes all Session Attributes not required for this page
     */
    public void deletePageSessionValues() {
        // Removes exactly the three attributes that exportPageSessionValues writes. The message
        // attributes set by forwardToSelf are not removed here.
        removePageSessionAttribute(CHILD_TIME_FORMAT_12_HOUR);
        removePageSessionAttribute(CHILD_TIME_FORMAT_24_HOUR);
        removePageSessionAttribute(CHILD_REGION);
    }
    
    /**
     * Both states are cleared first, then exactly one is checked. A null or unrecognised
     * sunUCTimeFormat falls back to 12-hour, so the 24-hour radio is checked only when the model
     * value equals HOUR_24.
     */
    private void obtainValuesFromSession() {
        /* Default both radio states to unchecked. */
        pgKeys.put(CHILD_TIME_FORMAT_12_HOUR, "");
        pgKeys.put(CHILD_TIME_FORMAT_24_HOUR, "");
  
        String v = obtainValueFromSession("sunUCTimeFormat");
        if (null == v) {
            pgKeys.put(CHILD_TIME_FORMAT_12_HOUR, CHECKED);
        } else if (v.equals(HOUR_12)) {
            pgKeys.put(CHILD_TIME_FORMAT_12_HOUR, CHECKED);
        } else if (v.equals(HOUR_24)) {
            pgKeys.put(CHILD_TIME_FORMAT_24_HOUR, CHECKED);
        } else {
            pgKeys.put(CHILD_TIME_FORMAT_12_HOUR, CHECKED);
        }
    }
    
    /**
     *  Imports all Session Attributes required for this page
     */
    public void importPageSessionValues() {
        /* Handles Time Format Radio Box selection: to get the state of the
         * User's Time Format radio box selection from request context and set 
         * session attributes accordingly. 
         */
        String v = getValueFromRequestContext(TIME_FORMAT_KEY);
        if (null != v) {
            if (v.equals(HOUR_12)) {
                pgKeys.put(CHILD_TIME_FORMAT_12_HOUR, CHECKED);
                pgKeys.put(CHILD_TIME_FORMAT_24_HOUR, "");
            } else if (v.equals(HOUR_24)){
                pgKeys.put(CHILD_TIME_FORMAT_12_HOUR, "");
                pgKeys.put(CHILD_TIME_FORMAT_24_HOUR, CHECKED);
            }
        }
        
        importPageSessionValue(CHILD_REGION);
    }
    
    /**
     *  Exports all Session Attributes required for this page
     */
    public void exportPageSessionValues() {
        /* Handles Time Format Radio Box selection: to get the state of the
         * User's Time Format radio box selection from request context and set 
         * session attributes accordingly. 
         */
        setPageSessionAttribute(CHILD_TIME_FORMAT_12_HOUR, "");
        setPageSessionAttribute(CHILD_TIME_FORMAT_24_HOUR, "");
        
        String v = getValueFromRequestContext(TIME_FORMAT_KEY);
        // default to 12 hour if no time format was submitted
        if (null == v) {
            setPageSessionAttribute(CHILD_TIME_FORMAT_12_HOUR, CHECKED);
        } else if (v.equals(HOUR_12)) {
            setPageSessionAttribute(CHILD_TIME_FORMAT_12_HOUR, CHECKED);
        } else if (v.equals(HOUR_24)){
            setPageSessionAttribute(CHILD_TIME_FORMAT_24_HOUR, CHECKED);
        } else {
            // safety
            setPageSessionAttribute(CHILD_TIME_FORMAT_12_HOUR, CHECKED);
        }

        exportPageSessionValue(CHILD_REGION);
    }
    
    /**
     *  INTERNAL USE
     *  Logs the model values verbosely
     */
    private void logModelValues() {
        // Emits only at FINEST and only when a model is available; the time format value is logged
        // more than once.
        if (uwcLogger.isLoggable(Level.FINEST)) {
            UserPreferencesModel uPM = getUserPreferencesModel();            
            if (null == uPM) return;
            uwcLogger.finest("UserPreferencesModel: defaultApp="
                             +uPM.getValue("sunUCDefaultApplication"));
            uwcLogger.finest("UserPreferencesModel: defMailHandler="
                             +uPM.getValue("sunUCDefaultEmailHandler"));
            uwcLogger.finest("UserPreferencesModel: prefLang="
                             +uPM.getValue("preferredLanguage"));
            uwcLogger.finest("UserPreferencesModel: timeFormat="
                             +uPM.getValue("sunUCTimeFormat"));
            uwcLogger.finest("UserPreferencesModel: dateDelimter="
                             +uPM.getValue("sunUCDateDelimiter"));

            uwcLogger.finest("UserPreferencesModel: timeFormat="
                             +uPM.getValue("sunUCTimeFormat"));
            uwcLogger.finest("UserPreferencesModel: timeZone="
                             +uPM.getValue("sunUCTimeZone"));
            uwcLogger.finest("UserPreferencesModel: timeFormat="
                             +uPM.getValue("sunUCTimeFormat"));
            uwcLogger.finest("UserPreferencesModel: region="+uPM.getValue("Region"));
            uwcLogger.finest("pgKeys: region="+(String)pgKeys.get("Region"));
        }
    }
    
    /**
     *  INTERNAL USE
     *  Logs the display field values verbosely
     */
    private void logDisplayFieldValues() {
        // Dumps the current display field values at FINEST, covering the combo boxes, both
        // time-format radios, the region and the time zone.
        if (uwcLogger.isLoggable(Level.FINEST)) {
            uwcLogger.finest("DefaultView: "+getDisplayFieldValue("DefaultView"));
            uwcLogger.finest("EmailClient: "+getDisplayFieldValue("EmailClient"));
            uwcLogger.finest("DateFormat: "+getDisplayFieldValue("DateFormat"));
            uwcLogger.finest("DateDelimiter: "+getDisplayFieldValue("DateDelimiter"));
            uwcLogger.finest("TimeFormat12Hour: "+getDisplayFieldValue("TimeFormat12Hour"));
            uwcLogger.finest("TimeFormat24Hour: "+getDisplayFieldValue("TimeFormat24Hour"));
            uwcLogger.finest("Region: "+getDisplayFieldValue("Region"));
            uwcLogger.finest("TimeZones: "+getDisplayFieldValue("TimeZones"));
        }
    }
}
