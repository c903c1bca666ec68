/*
 * Backs the personal mail-options page, where a user edits a reply-to address, a signature, two
 * on/off flags and a vCard that is split into separate text fields. The constructor gets the
 * user's mail preferences model from the request context and loads it once if it is not yet
 * initialized; createChild builds each field with its value from that model. On display,
 * beginDisplay parses the stored vCard text into the shared vcard field, copies its parts into the
 * empty vCard text fields, and localizes the Save button labels. On save, both buttons and the
 * Save link go to handleSaveRequest. It rebuilds a vCard from the submitted fields, stages every
 * value in the model, calls updateMailPreferences once, records the outcome as page session
 * attributes and forwards back to this page.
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
import com.meltatra.jato.view.html.CheckBox;
import com.meltatra.jato.view.html.HREF;
import com.meltatra.jato.view.html.HiddenField;
import com.meltatra.jato.view.html.TextField;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCErrorPageletView;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.MailUserPreferencesModel;
import com.sun.uwc.common.model.UWCResourceBundleModel;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;
import com.sun.uwc.common.util.VCard;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

public class MailPreferencesPersonalViewBean extends ViewBeanBase
{
    /**
     * Static, so one logger is shared by every instance; each constructor call assigns it again,
     * and createChild relies on it being set before any child is built.
     */
    private static Logger _mailLogger = null;

    /**
     * Child names used as keys in registerChild, createChild, getChild and getDisplayFieldValue;
     * the save handler methods below are named after the button and link values, so renaming a
     * constant means renaming its handler too.
     */
    public static final String CHILD_REPLYTO_ADDRESS = "replytoaddress";
    public static final String CHILD_SIGNATURE = "Signature";
    public static final String CHILD_SIGNATURE_ENABLE = "addSignature";
    /**
     * Registered as a hidden field holding the card as a whole, apart from the per-part text
     * fields that follow.
     */
    public static final String CHILD_VCARD = "mevCard";
    public static final String CHILD_VCARD_ENABLE = "addVcard";
    public static final String CHILD_VCARD_F_NAME = "firstName";
    public static final String CHILD_VCARD_L_NAME = "lastName";
    public static final String CHILD_VCARD_DISPLAY_NAME = "displayName";
    public static final String CHILD_VCARD_COMPANY = "companyName";
    public static final String CHILD_VCARD_DEPARTMENT = "department";
    public static final String CHILD_VCARD_PHONE_PAGER = "Pager";
    public static final String CHILD_VCARD_HOMEPAGE = "homePage";
    public static final String CHILD_VCARD_JOB_TITLE = "jobTitle";
    public static final String CHILD_VCARD_EMAIL_WORK = "workEmail";
    public static final String CHILD_VCARD_EMAIL_HOME = "homeEmail";
    public static final String CHILD_VCARD_PHONE_WORK = "workPhone";
    public static final String CHILD_VCARD_PHONE_HOME = "homePhone";
    public static final String CHILD_VCARD_PHONE_MOBILE = "mobilePhone";
    public static final String CHILD_VCARD_PHONE_FAX = "faxPhone";
    public static final String CHILD_VCARD_ADDRESS_STREET = "streetAddress";
    public static final String CHILD_VCARD_ADDRESS_CITY = "City";
    public static final String CHILD_VCARD_ADDRESS_STATE = "State";
    public static final String CHILD_VCARD_ADDRESS_ZIP_CODE = "zipCode";
    public static final String CHILD_VCARD_ADDRESS_COUNTRY = "Country";

    /**
     * Two Save buttons and a Save link, each routed to handleSaveRequest.
     */
    public static final String CHILD_BUTTON_SAVE_1 = "savetop";
    public static final String CHILD_BUTTON_SAVE_2 = "savebottom";
    public static final String CHILD_SAVE = "Save";
    public static final String CHILD_MASTER_HEAD = "MasterHead";
    public static final String CHILD_ERRORPLUGIN = "errorPlugin";

    /**
     * Holds the card parsed from the model while displaying, or the card built from submitted
     * fields while saving; each use replaces it with a new VCard instead of reusing the old one.
     */
    private VCard vcard = null;

    public final static String i18nColDisplayPrefix="uwc-mail-options-personal-";
    /**
     * Taken in the constructor and taken again in beginDisplay, so display code uses the context
     * of the current request.
     */
    RequestContext _reqCtx = null;

    /**
     * Per-user preferences model; createChild reads from it and handleSaveRequest writes to it, so
     * both sides share the same stored values.
     */
    public MailUserPreferencesModel mailprefs = null;
    UWCResourceBundleModel i18nModel = null;

    /**
     * JSP that renders this page; passed to setDefaultDisplayURL in the constructor.
     */
    public static final String DEFAULT_DISPLAY_URL = "/uwc/common/mailPreferencesPersonal.jsp";

    /**
     * Create a MailPreferencesPersonalViewBean object.
     */

    public MailPreferencesPersonalViewBean() {
        // PAGE_NAME is declared at the end of the class but is a static constant, so it can be
        // passed to the superclass constructor here.
        super(PAGE_NAME);
        _reqCtx = getRequestContext();
        mailprefs = UWCUserHelper.getMailUserPrefModel(_reqCtx);

        _mailLogger = UWCLogger.getLogger("uwc.mail.options");
        try {
            // The getInitialized check means the preferences are fetched only the first time the
            // model is used; if the fetch throws, the constructor still completes, and the two
            // page session attributes hold an alert type and message key for the page to show.
            if (!mailprefs.getInitialized())
                mailprefs.initializeMailPreferences();
        } catch (UWCException uwce) {
            setPageSessionAttribute("uwcpageerrortype", "uwcalert");
            setPageSessionAttribute("uwcerrorcode", "uwc-common-options-option-fetch");
        }

        // Display URL and child registration come after model setup, so children built later read
        // a model that has already been loaded when that succeeded.
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        registerChildren();
    }
    /**
     * Register children for this page.
     */
    protected void registerChildren() 
    {
        // Each class given here must match the object that createChild returns for the same name.
        registerChild(CHILD_REPLYTO_ADDRESS, TextField.class);
        registerChild(CHILD_SIGNATURE, TextField.class);
        registerChild(CHILD_SIGNATURE_ENABLE, CheckBox.class);
        registerChild(CHILD_VCARD, HiddenField.class);

        registerChild(CHILD_VCARD_F_NAME, TextField.class);
        registerChild(CHILD_VCARD_L_NAME, TextField.class);
        
        registerChild(CHILD_VCARD_DISPLAY_NAME, TextField.class);
        registerChild(CHILD_VCARD_COMPANY, TextField.class);
        registerChild(CHILD_VCARD_DEPARTMENT, TextField.class);
        registerChild(CHILD_VCARD_PHONE_PAGER, TextField.class); 
        registerChild(CHILD_VCARD_HOMEPAGE, TextField.class);
        registerChild(CHILD_VCARD_JOB_TITLE, TextField.class);
        registerChild(CHILD_VCARD_EMAIL_WORK, TextField.class);
        registerChild(CHILD_VCARD_EMAIL_HOME, TextField.class);
        registerChild(CHILD_VCARD_PHONE_WORK, TextField.class);
        registerChild(CHILD_VCARD_PHONE_HOME, TextField.class);
        registerChild(CHILD_VCARD_PHONE_MOBILE, TextField.class);
        registerChild(CHILD_VCARD_PHONE_FAX, TextField.class);
        registerChild(CHILD_VCARD_ADDRESS_STREET, TextField.class);
        registerChild(CHILD_VCARD_ADDRESS_CITY, TextField.class);
        registerChild(CHILD_VCARD_ADDRESS_STATE, TextField.class);
        registerChild(CHILD_VCARD_DISPLAY_NAME, TextField.class);
        registerChild(CHILD_VCARD_ADDRESS_ZIP_CODE, TextField.class);
        registerChild(CHILD_VCARD_ADDRESS_COUNTRY, TextField.class);

        registerChild(CHILD_VCARD_ENABLE, CheckBox.class);

        registerChild(CHILD_BUTTON_SAVE_1,Button.class);
        registerChild(CHILD_BUTTON_SAVE_2,Button.class);
        registerChild(CHILD_SAVE,HREF.class);

        registerChild(CHILD_MASTER_HEAD, MasterHeadPageletView.class);
        registerChild(CHILD_ERRORPLUGIN, UWCErrorPageletView.class);
    }
    /**
     * Instantiate the children for this page.
     */
    protected View createChild(String name) {
        // Stays null for a name that none of the branches below matches.
        View result = null;
        if (_mailLogger.isLoggable(Level.INFO))
            _mailLogger.info("entering for " + name );

        if (name.equals(CHILD_REPLYTO_ADDRESS)) {
            String replyTo = mailprefs.getReplyToAddress();
            result = new TextField(this, CHILD_REPLYTO_ADDRESS, replyTo);
        } else if (name.equals(CHILD_SIGNATURE)) {
            String sign = mailprefs.getSignature();
            // The model stores the signature with CR/LF escaped; it is unescaped here for editing,
            // and handleSaveRequest escapes it again with escape_crlf, so the round trip keeps
            // line breaks.
            sign = UWCUtils.unescape_crlf(sign);
            result = new TextField(this, CHILD_SIGNATURE, sign);
        } else if (name.equals(CHILD_SIGNATURE_ENABLE)) {
            boolean enable = mailprefs.getAutoSign();
            // The check box submits "true" when checked and "false" when not; its starting state
            // is the model's auto-sign flag.
            result = new CheckBox(this, CHILD_SIGNATURE_ENABLE, "true", "false", enable);
        } else if (name.equals(CHILD_VCARD_ENABLE)) {
            boolean enable = mailprefs.getIncludeVCard();
            result = new CheckBox(this, CHILD_VCARD_ENABLE, "true", "false", enable);
        } else if (name.equals(CHILD_VCARD_F_NAME)) {
            // vCard part fields start empty; beginDisplay fills them later through
            // setDisplayFieldVCardValues from the parsed card.
            result = new TextField(this, CHILD_VCARD_F_NAME, "");
        } else if (name.equals(CHILD_VCARD_L_NAME)) {
            result = new TextField(this, CHILD_VCARD_L_NAME, "");
        } else if (name.equals(CHILD_VCARD_DISPLAY_NAME)) {
            result = new TextField(this, CHILD_VCARD_DISPLAY_NAME, "");
        } else if (name.equals(CHILD_VCARD_COMPANY)) {
            result = new TextField(this, CHILD_VCARD_COMPANY, "");
        } else if (name.equals(CHILD_VCARD_DEPARTMENT)) {
            result = new TextField(this, CHILD_VCARD_DEPARTMENT, "");
	} else if (name.equals(CHILD_VCARD_PHONE_PAGER)) {
            result = new TextField(this, CHILD_VCARD_PHONE_PAGER, "");
        } else if (name.equals(CHILD_VCARD_HOMEPAGE)) {
            result = new TextField(this, CHILD_VCARD_HOMEPAGE, "");
        } else if (name.equals(CHILD_VCARD_JOB_TITLE)) {
            result = new TextField(this, CHILD_VCARD_JOB_TITLE, "");
        } else if (name.equals(CHILD_VCARD_EMAIL_WORK)) {
            result = new TextField(this, CHILD_VCARD_EMAIL_WORK, "");
        } else if (name.equals(CHILD_VCARD_EMAIL_HOME)) {
            result = new TextField(this, CHILD_VCARD_EMAIL_HOME, "");
        } else if (name.equals(CHILD_VCARD_PHONE_WORK)) {
            result = new TextField(this, CHILD_VCARD_PHONE_WORK, "");
        } else if (name.equals(CHILD_VCARD_PHONE_HOME)) {
            result = new TextField(this, CHILD_VCARD_PHONE_HOME, "");
        } else if (name.equals(CHILD_VCARD_PHONE_MOBILE)) {
            result = new TextField(this, CHILD_VCARD_PHONE_MOBILE, "");
        } else if (name.equals(CHILD_VCARD_PHONE_FAX)) {
            result = new TextField(this, CHILD_VCARD_PHONE_FAX, "");
        } else if (name.equals(CHILD_VCARD_ADDRESS_STREET)) {
            result = new TextField(this, CHILD_VCARD_ADDRESS_STREET, "");
        } else if (name.equals(CHILD_VCARD_ADDRESS_CITY)) {
            result = new TextField(this, CHILD_VCARD_ADDRESS_CITY, "");
        } else if (name.equals(CHILD_VCARD_ADDRESS_STATE)) {
            result = new TextField(this, CHILD_VCARD_ADDRESS_STATE, "");
        } else if (name.equals(CHILD_VCARD_ADDRESS_ZIP_CODE)) {
            result = new TextField(this, CHILD_VCARD_ADDRESS_ZIP_CODE, "");
        } else if (name.equals(CHILD_VCARD_ADDRESS_COUNTRY)) {
            result = new TextField(this, CHILD_VCARD_ADDRESS_COUNTRY, "");
        } else if (name.equals(CHILD_BUTTON_SAVE_1)) {
            // " Save " is only the default label; beginDisplay replaces it with the localized text
            // when the resource model has a "uwc-common-save" entry.
            result = new Button(this, CHILD_BUTTON_SAVE_1, " Save ");
        } else if (name.equals(CHILD_BUTTON_SAVE_2)) {
            result = new Button(this, CHILD_BUTTON_SAVE_2, " Save ");
        } else if (name.equals(CHILD_SAVE)) {
            // The link carries no value of its own; its purpose is the request it triggers.
            result = new HREF(this, CHILD_SAVE, "");
        } else if (name.equals(CHILD_MASTER_HEAD)) {
            MasterHeadPageletView mhv = new MasterHeadPageletView(this, CHILD_MASTER_HEAD);
            // Sets the help page that the masthead links to for this page.
            mhv.setHelpContext("/options/topics.html");
            result = mhv;
        } else if (name.equals(CHILD_ERRORPLUGIN)) {
            result = new UWCErrorPageletView(this, CHILD_ERRORPLUGIN);
        }

        return result;
    }

    /**
     * Replaces vcard with a new object and fills it only when the model holds a stored card; with
     * no stored card, vcard stays as newly created, so the text fields keep their empty starting
     * values.
     */
    private void parseVCard() {

        vcard = new VCard();
        // parse the vcard
        if ((mailprefs.getVCard()) != null) {
            vcard.setVCard(mailprefs.getVCard());
            // parse must follow setVCard, since it works on the text that was just set.
            vcard.parse();
            _mailLogger.info("mailpreferencesPersonal VCARD is non null so parsed it :-) ");
        }
    }

    /**
     * Reads each submitted vCard part into a new VCard and returns its string form;
     * handleSaveRequest stores that string as the user's card, replacing the old one.
     */
    private String collectVCardFieldValues(RequestInvocationEvent event)
    {

        vcard = new VCard();
        vcard.clear();
    
        // Values are cast to String because getDisplayFieldValue returns Object; each one is the
        // text submitted for that field.
        vcard.setDisplayName((String)getDisplayFieldValue(CHILD_VCARD_DISPLAY_NAME));
        vcard.setFirstName((String)getDisplayFieldValue(CHILD_VCARD_F_NAME));
        vcard.setLastName((String)getDisplayFieldValue(CHILD_VCARD_L_NAME));
        vcard.setCompany((String)getDisplayFieldValue(CHILD_VCARD_COMPANY));
        vcard.setDepartment((String)getDisplayFieldValue(CHILD_VCARD_DEPARTMENT));
        vcard.setHomePage((String)getDisplayFieldValue(CHILD_VCARD_HOMEPAGE));
        vcard.setTitle((String)getDisplayFieldValue(CHILD_VCARD_JOB_TITLE));
        vcard.setEmail((String)getDisplayFieldValue(CHILD_VCARD_EMAIL_WORK));
        vcard.setHomeEmail((String)getDisplayFieldValue(CHILD_VCARD_EMAIL_HOME));
        vcard.setMobilePhone((String)getDisplayFieldValue(CHILD_VCARD_PHONE_MOBILE));
        vcard.setWorkPhone((String)getDisplayFieldValue(CHILD_VCARD_PHONE_WORK));
        vcard.setPager((String)getDisplayFieldValue(CHILD_VCARD_PHONE_PAGER));
        vcard.setHomePhone((String)getDisplayFieldValue(CHILD_VCARD_PHONE_HOME));
	vcard.setFaxPhone((String)getDisplayFieldValue(CHILD_VCARD_PHONE_FAX));
        vcard.setStreet((String)getDisplayFieldValue(CHILD_VCARD_ADDRESS_STREET));
        vcard.setCity((String)getDisplayFieldValue(CHILD_VCARD_ADDRESS_CITY));
        vcard.setState((String)getDisplayFieldValue(CHILD_VCARD_ADDRESS_STATE));
        vcard.setZipCode((String)getDisplayFieldValue(CHILD_VCARD_ADDRESS_ZIP_CODE));
        vcard.setCountry((String)getDisplayFieldValue(CHILD_VCARD_ADDRESS_COUNTRY));

	// The string form of the card is the text that ends up in the model.
	return (vcard.toString());

    }

    /**
     * Display hook that returns whether the calendar application is enabled for the current user;
     * the result is logged at INFO level before it is returned.
     */
    public boolean beginCalendarTabDisplay(ChildDisplayEvent event) {
        boolean enabled = UWCUserHelper.isCalendarEnabled(getRequestContext());
        if (_mailLogger.isLoggable(Level.INFO))
            _mailLogger.info("is Calendar Application Enabled: " + enabled);
        return enabled;
    }

    /**
     * Copies each non-null part of vcard into its text field and leaves a field unchanged when its
     * part is null; it must run after parseVCard, because vcard starts as null.
     */
    public void setDisplayFieldVCardValues()
    {
        TextField tc = (TextField)getChild(CHILD_VCARD_DISPLAY_NAME);
        if(vcard.getDisplayName() != null)tc.setValue(vcard.getDisplayName());

        tc = (TextField)getChild(CHILD_VCARD_F_NAME);
        if(vcard.getFirstName() != null)tc.setValue(vcard.getFirstName());
        tc = (TextField)getChild(CHILD_VCARD_L_NAME);
        if(vcard.getLastName() != null)tc.setValue(vcard.getLastName());
        tc = (TextField)getChild(CHILD_VCARD_DISPLAY_NAME);
        if(vcard.getDisplayName() != null)tc.setValue(vcard.getDisplayName());
        tc = (TextField)getChild(CHILD_VCARD_COMPANY);
        if(vcard.getCompany() != null)tc.setValue(vcard.getCompany());
        tc = (TextField)getChild(CHILD_VCARD_DEPARTMENT);
        if(vcard.getDepartment() != null)tc.setValue(vcard.getDepartment());
        tc = (TextField)getChild(CHILD_VCARD_PHONE_PAGER);
        if(vcard.getPager() != null)tc.setValue(vcard.getPager());
        tc = (TextField)getChild(CHILD_VCARD_HOMEPAGE);
        if(vcard.getHomePage() != null)tc.setValue(vcard.getHomePage());
        tc = (TextField)getChild(CHILD_VCARD_JOB_TITLE);
        if(vcard.getTitle() != null)tc.setValue(vcard.getTitle());
        tc = (TextField)getChild(CHILD_VCARD_EMAIL_WORK);
        if(vcard.getWorkEmail() != null)tc.setValue(vcard.getWorkEmail());
        tc = (TextField)getChild(CHILD_VCARD_EMAIL_HOME);
        if(vcard.getHomeEmail() != null)tc.setValue(vcard.getHomeEmail());
        tc = (TextField)getChild(CHILD_VCARD_PHONE_MOBILE);
        if(vcard.getMobilePhone() != null)tc.setValue(vcard.getMobilePhone());
        tc = (TextField)getChild(CHILD_VCARD_PHONE_WORK);
        if(vcard.getWorkPhone() != null)tc.setValue(vcard.getWorkPhone());
        tc = (TextField)getChild(CHILD_VCARD_PHONE_HOME);
        if(vcard.getHomePhone() != null)tc.setValue(vcard.getHomePhone());
        tc = (TextField)getChild(CHILD_VCARD_PHONE_FAX);
        if(vcard.getFaxPhone() != null)tc.setValue(vcard.getFaxPhone());
        tc = (TextField)getChild(CHILD_VCARD_ADDRESS_STREET);
        if(vcard.getStreet() != null)tc.setValue(vcard.getStreet());
        tc = (TextField)getChild(CHILD_VCARD_ADDRESS_CITY);
        if(vcard.getCity() != null)tc.setValue(vcard.getCity());
        tc = (TextField)getChild(CHILD_VCARD_ADDRESS_STATE);
        if(vcard.getState() != null)tc.setValue(vcard.getState());
        tc = (TextField)getChild(CHILD_VCARD_ADDRESS_ZIP_CODE);
        if(vcard.getZipCode() != null)tc.setValue(vcard.getZipCode());
        tc = (TextField)getChild(CHILD_VCARD_ADDRESS_COUNTRY);
        if(vcard.getCountry() != null)tc.setValue(vcard.getCountry());
    }

    /**
     * Display method for page.
     */
    public void beginDisplay(DisplayEvent event) 
        throws ModelControlException {

        // Takes the context again, because display happens during the current request and not the
        // one that was current when the constructor ran.
        _reqCtx = getRequestContext();
        // Anonymous users are redirected to the default view instead of being shown their
        // preferences.
        if (UWCUserHelper.isAnonymous(_reqCtx)) {
            UWCApplicationHelper.redirectToDefaultView(_reqCtx, false);
        }

        Button b;
       
        // Parsing comes first so that setDisplayFieldVCardValues reads the card just parsed from
        // the model.
        parseVCard();
        setDisplayFieldVCardValues();
        // The final true argument asks the model manager to create the resource model if it does
        // not already exist.
        i18nModel = (UWCResourceBundleModel) getRequestContext().getModelManager().
            getModel(UWCResourceBundleModel.class,"i18nModel", true);
        if (i18nModel != null) {
            // Both labels are padded with one space on each side to match the default; a localized
            // value of "Save" becomes " Save ".
            String localeString = (String)i18nModel.getValue("uwc-common-save");
            if (localeString != null) {
                b = (Button) getChild(CHILD_BUTTON_SAVE_1);
                if (b != null)
                    b.setValue(" " + localeString + " ");
                b = (Button) getChild(CHILD_BUTTON_SAVE_2);
                if (b != null)
                    b.setValue(" " + localeString + " ");
            }
        }
    }
    /**
     * handleSavetopRequest
     */
    public void handleSavetopRequest(RequestInvocationEvent event) throws ServletException, IOException {
        // Delegates so that the top and bottom buttons save in exactly the same way.
        handleSaveRequest(event);
    }
    /**
     * handleSavebottomRequest
     */
    public void handleSavebottomRequest(RequestInvocationEvent event) throws ServletException, IOException {
        // Same delegation as the top button.
        handleSaveRequest(event);
    }
    /**
     * handleSaveRequest
     */
    public void handleSaveRequest(RequestInvocationEvent event) throws ServletException, IOException {
        // Stays true unless updateMailPreferences throws.
        boolean success = true;

        // The card is rebuilt entirely from the form fields, so a part left blank on the form is
        // no longer kept from the old card.
        String textfromvcardfields = collectVCardFieldValues(event);

        // All values are staged on the model first, and one updateMailPreferences call then writes
        // them together.
        mailprefs.setVCard(textfromvcardfields);
        // Escapes CR/LF before storing, which is the reverse of the unescape in createChild.
        mailprefs.setSignature(UWCUtils.escape_crlf((String)getDisplayFieldValue(CHILD_SIGNATURE)));
        mailprefs.setReplyToAddress((String)getDisplayFieldValue(CHILD_REPLYTO_ADDRESS));

        // Converts the check box state into the model's boolean flag.
        CheckBox ck = (CheckBox) getDisplayField(CHILD_SIGNATURE_ENABLE);
        if (ck.isChecked())
            mailprefs.setAutoSign(true);
        else
            mailprefs.setAutoSign(false);

        ck = (CheckBox) getDisplayField(CHILD_VCARD_ENABLE);
        if (ck.isChecked())
            mailprefs.setIncludeVCard(true);
        else
            mailprefs.setIncludeVCard(false);

        try {
            // A UWCException here is caught and only clears the success flag, so the page is still
            // shown, now with an error message.
            mailprefs.updateMailPreferences();
        } catch (UWCException uwce) {
            success = false;
        }

        // Sets the message type and key shown after the save: "uwcinfo" with a success key, or
        // "uwcerror" with an update-failure key.
        if (success) {
            setPageSessionAttribute("uwcpageerrortype", "uwcinfo");
            setPageSessionAttribute("uwcerrorcode", "uwc-mail-success-options-update");
        } else {
            setPageSessionAttribute("uwcpageerrortype", "uwcerror");
            setPageSessionAttribute("uwcerrorcode", "uwc-common-err-option-update");
        }
        // Forwards back to this page, so it is displayed again with the values now held in the
        // model and with the message set above.
        forwardTo();
    }
    /**
     * Page name given to the superclass constructor.
     */
    public static final String PAGE_NAME="MailPreferencesPersonal";
}
