/*
 * Backs the mail options settings page: it builds form controls from the user's mail preference
 * model, fills them before display, and writes the submitted values back to that model on save.
 * The constructor takes the preference model from the request and initializes it if needed,
 * leaving an error code in the page session when that fails. createChild and beginDisplay both
 * read the model, and beginDisplay also refreshes the forwarding address list and localizes the
 * button labels. Both save buttons lead to handleSaveRequest, which reads each field, rebuilds the
 * delivery options with flags cached by isEnabled, stores the model and forwards to the page with
 * a success or error code.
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
import com.meltatra.jato.view.html.ListBox;
import com.meltatra.jato.view.html.OptionList;
import com.meltatra.jato.view.html.RadioButtonGroup;
import com.meltatra.jato.view.html.TextField;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCErrorPageletView;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.MailUserPreferencesModel;
import com.sun.uwc.common.model.UWCResourceBundleModel;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 * Child views are built lazily by name in createChild, and the instance fields below carry
 * delivery option state from child creation to the save handler within one bean instance.
 */
public class MailPreferencesSettingsViewBean extends ViewBeanBase {
    /**
     * Static and shared by all instances, but each constructor assigns it again from the same
     * named logger.
     */
    private static Logger  _mailLogger = null;
    // Child name constants
    public static final String CHILD_TRASH_FOLDER = "deleteFolder";
    public static final String CHILD_EMPTY_TRASH = "emptyOnLogout";
    /**
     * Hidden field holding "Y" when a trash folder is in use and "N" when it is not; beginDisplay
     * sets it and handleSaveRequest reads it to decide whether the typed trash folder is kept.
     */
    public static final String CHILD_MOVE_OR_MARK_DELETED = "deleteFromFolder";
    public static final String CHILD_MOVE = "deleteFromFolder1";
    public static final String CHILD_MARK = "deleteFromFolder2";
    public static final String CHILD_REMOVE_DELETED = "removeOnLogout";
    public static final String CHILD_SENT_FOLDER = "sentMessages";
    public static final String CHILD_DRAFTS_FOLDER = "draftMessages";
    public static final String CHILD_CERT = "cert";
    public static final String CHILD_SIGNALL = "signAll";
    public static final String CHILD_ENCRYPTALL = "encryptAll";
    public static final String CHILD_ENABLE_FORWARD = "enabledForward";
    public static final String CHILD_DONTLEAVE_COPY = "dontLeaveCopy";
    public static final String CHILD_EMAIL_FORWARDING_ADDRESS_FIELD = "forwardEmail";
    public static final String CHILD_EMAIL_FORWARDING_ADDRESS_ADD = "add";
    public static final String CHILD_EMAIL_FORWARDING_ADDRESS_LIST = "forwardList";
    public static final String CHILD_EMAIL_FORWARDING_ADDRESS_LIST_REMOVE = "remove";
    public static final String CHILD_REPLY_QUOTE = "includeMessage";
    public static final String CHILD_SENT_CHECK = "sentStatus";
    /**
     * Hidden field that the page submits as a comma-separated list of forwarding addresses;
     * handleSaveRequest splits it into the model's forwarding list.
     */
    public static final String CHILD_EMAIL_ADDRESSES = "emailAddresses";
    public static final String CHILD_DOMAIN = "defaultDomain";
    public static final String CHILD_BUTTON_SAVE_1   = "savetop";
    public static final String CHILD_BUTTON_SAVE_2   = "savebottom";
    public static final String CHILD_SAVE = "Save";
    public static final String CHILD_MASTER_HEAD = "MasterHead";    
    public static final String CHILD_ERRORPLUGIN = "errorPlugin";
    
    /**
     * Delivery option values, compared case-insensitively against the model's delivery options in
     * isEnabled and modifyMailDeliveryOptions.
     */
    public static final String MAILBOX = "mailbox";
    public static final String FORWARD = "forward";

    //For I18N development
    public static final String i18nSettingsPrefix = "uwc-mail-options-settings-";
    
    /**
     * Assigned again in beginDisplay so the anonymous-user check there uses the current request's
     * context.
     */
    RequestContext _reqCtx = null; 

    private boolean toggleRadio = true;
    /**
     * Forwarding addresses from the model; prepareEmailForwardingAddressList sets both arrays, and
     * the options array feeds the list box.
     */
    private String [] emailForwardAddrs = null;
    private String [] emailForwardAddrsOptions = null;
    /**
     * Filled once by isEnabled; the save handler's rebuild of delivery options reads this array
     * and the two flags below.
     */
    private String [] mailDeliveryOptions = null;
    /**
     * Guards the single read of delivery options, so later isEnabled calls reuse the cached flags.
     */
    private boolean _deliveryOptionsSet = false;
    private boolean _forward = false;
    private boolean _mailbox = false;

    UWCResourceBundleModel i18nModel = null;
    public com.sun.uwc.common.model.MailUserPreferencesModel mailprefs = null;
    /**
     * Default Constructor.
     */
    public MailPreferencesSettingsViewBean()
    {
        super(PAGE_NAME);
        _reqCtx = getRequestContext();
        mailprefs = UWCUserHelper.getMailUserPrefModel(_reqCtx);
        _mailLogger = UWCLogger.getLogger("uwc.mail.options");
        
        try {
            // Initialization is skipped when the model reports it has already been initialized, so
            // preferences are fetched only once for that model.
            if(!mailprefs.getInitialized()) {
                // Get the current mail user preferences
                mailprefs.initializeMailPreferences();
            }
        } catch (UWCException ex) {
            if(_mailLogger.isLoggable(Level.INFO))
                _mailLogger.info("mailprefes Settings: Exception in settings constructor = "+ ex);
            // The error type and code stay in the page session so the error pagelet can show why
            // the preferences could not be loaded.
            setPageSessionAttribute ("uwcpageerrortype","uwcerror");
            setPageSessionAttribute ("uwcerrorcode","uwc-common-err-option-fetch");
        } 
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        registerChildren();
    }
    
    /**
     * This method registers all children in the ViewBean.
     */
    protected void registerChildren() {
        registerChild(CHILD_TRASH_FOLDER, TextField.class);
        registerChild(CHILD_MOVE_OR_MARK_DELETED, HiddenField.class);
        registerChild(CHILD_MOVE, RadioButtonGroup.class);
        registerChild(CHILD_MARK, RadioButtonGroup.class);
        registerChild(CHILD_EMPTY_TRASH, CheckBox.class);
        registerChild(CHILD_REMOVE_DELETED, CheckBox.class);
        registerChild(CHILD_SIGNALL, CheckBox.class);
        registerChild(CHILD_ENCRYPTALL, CheckBox.class);
        registerChild(CHILD_SENT_FOLDER, TextField.class);
        registerChild(CHILD_DRAFTS_FOLDER, TextField.class);
        registerChild(CHILD_CERT, TextField.class);
        registerChild(CHILD_ENABLE_FORWARD, CheckBox.class);
        registerChild(CHILD_DONTLEAVE_COPY, CheckBox.class);
        registerChild(CHILD_EMAIL_FORWARDING_ADDRESS_FIELD,TextField.class);
        registerChild(CHILD_EMAIL_FORWARDING_ADDRESS_ADD,Button.class);
        registerChild(CHILD_EMAIL_FORWARDING_ADDRESS_LIST,ListBox.class);
        registerChild(CHILD_EMAIL_FORWARDING_ADDRESS_LIST_REMOVE,Button.class);
        registerChild(CHILD_REPLY_QUOTE,CheckBox.class);   
        registerChild(CHILD_SENT_CHECK,CheckBox.class);
        registerChild(CHILD_EMAIL_ADDRESSES,HiddenField.class);
        registerChild(CHILD_DOMAIN,HiddenField.class);
        registerChild(CHILD_BUTTON_SAVE_1,Button.class);
        registerChild(CHILD_BUTTON_SAVE_2,Button.class);
        registerChild(CHILD_SAVE,HREF.class);
        registerChild(CHILD_MASTER_HEAD,MasterHeadPageletView.class);
        registerChild(CHILD_ERRORPLUGIN,UWCErrorPageletView.class);
    }
    
    /**
     * This method creates the named child view.
     * @param name Name of the Child
     * @return The child view
     */
    protected View createChild(String name) {
        View child = null;
        if (name.equals(CHILD_EMPTY_TRASH)) { 
            // Checkboxes submit "true" or "false"; those set from string or trash-dependent model
            // values start unchecked here and are checked in beginDisplay.
            child = new CheckBox(this,CHILD_EMPTY_TRASH,"true","false",false);
        } else if (name.equals(CHILD_MOVE_OR_MARK_DELETED)) {
            child = new HiddenField(this,CHILD_MOVE_OR_MARK_DELETED,"");
        } else if (name.equals(CHILD_REMOVE_DELETED)) { 
            child = new CheckBox(this,CHILD_REMOVE_DELETED,"true","false",false);
        } else if (name.equals(CHILD_SIGNALL)) { 
            child = new CheckBox(this,CHILD_SIGNALL,"true","false",false);
        } else if (name.equals(CHILD_ENCRYPTALL)) { 
            child = new CheckBox(this,CHILD_ENCRYPTALL,"true","false",false);
        } else if (name.equals(CHILD_TRASH_FOLDER)) {
            String trashFolder = mailprefs.getTrashFolder();
            // A null or blank trash folder means deleted messages are only marked, so the field
            // shows the previously saved folder name instead; for example "" with a previous value
            // of "Trash" displays "Trash".
            if((trashFolder != null) && (trashFolder.trim().length() == 0) || (trashFolder == null)){
                trashFolder = mailprefs.getPrevTrashFolder();
            }
            child = new TextField(this,CHILD_TRASH_FOLDER,trashFolder);
        } else if (name.equals(CHILD_DRAFTS_FOLDER)) {
            child = new TextField(this,CHILD_DRAFTS_FOLDER,mailprefs.getDraftFolder());
        } else if(name.equals(CHILD_CERT)) {
            _mailLogger.finest("selected cert:"+mailprefs.getCert());
            child = new TextField(this,CHILD_CERT,mailprefs.getCert());
        } else if (name.equals(CHILD_SENT_FOLDER)) {
            child = new TextField(this,CHILD_SENT_FOLDER,mailprefs.getSentFolder());
        } else if (name.equals(CHILD_REPLY_QUOTE)) {
            child = new CheckBox(this,CHILD_REPLY_QUOTE,"true","false",mailprefs.getAutoQuote());
        } else if (name.equals(CHILD_SENT_CHECK)) {
            boolean sentStatus = true;
            String sentFolder = mailprefs.getSentFolder();
            
            // Example: a sent folder of "   " trims to length 0, so the checkbox starts unchecked;
            // when it is unchecked on save, handleSaveRequest stores an empty sent folder.
            if((sentFolder == null) || ((sentFolder.trim()).length() <= 0)) {
                sentStatus= false;
            }
            child = new CheckBox(this,CHILD_SENT_CHECK,"true","false",sentStatus);
        } else if (name.equals(CHILD_ENABLE_FORWARD)) {
            // Creating either of these two checkboxes triggers isEnabled's one-time read of
            // delivery options, which modifyMailDeliveryOptions later depends on.
            child = new CheckBox(this,CHILD_ENABLE_FORWARD,"true","false",isEnabled(FORWARD));
        }  else if (name.equals(CHILD_DONTLEAVE_COPY)) {
            // Checked means mailbox delivery is absent, that is, no local copy is kept; the save
            // handler passes the inverse back as the mailbox flag.
            child = new CheckBox(this,CHILD_DONTLEAVE_COPY,"true","false",!isEnabled(MAILBOX));
        }  else if (name.equals(CHILD_EMAIL_FORWARDING_ADDRESS_FIELD)) {
            child = new TextField(this,CHILD_EMAIL_FORWARDING_ADDRESS_FIELD,"");
        } else if (name.equals(CHILD_EMAIL_FORWARDING_ADDRESS_ADD)) {
            child = new Button(this,CHILD_EMAIL_FORWARDING_ADDRESS_ADD," Add ");
        } else if(name.equals(CHILD_EMAIL_FORWARDING_ADDRESS_LIST)) {
            _mailLogger.finest("Creating List Box ......");
            // A single empty entry keeps the list box from being built with no options before any
            // addresses are prepared.
            if(emailForwardAddrsOptions == null ) {
	        emailForwardAddrsOptions = new String [] {""};
            }
            ListBox lb = new ListBox(this,CHILD_EMAIL_FORWARDING_ADDRESS_LIST,(String)null);
            // Multiple selection lets several addresses be chosen for one Remove action.
            lb.setMultiSelect(true);
            lb.setOptions(new OptionList(emailForwardAddrsOptions,emailForwardAddrsOptions));
            child = lb;
        } else if (name.equals(CHILD_EMAIL_FORWARDING_ADDRESS_LIST_REMOVE)) {
            child = new Button(this,CHILD_EMAIL_FORWARDING_ADDRESS_LIST_REMOVE," Remove ");
        } else if (name.equals(CHILD_EMAIL_ADDRESSES)) {
            child = new HiddenField(this,CHILD_EMAIL_ADDRESSES,"");
        } else if(name.equals(CHILD_DOMAIN)) {
            child = new HiddenField(this,CHILD_DOMAIN,UWCUserHelper.getDomain(null));
        } else if (name.equals(CHILD_BUTTON_SAVE_1)) {
            child = new Button(this,name," Save ");
        } else if (name.equals(CHILD_BUTTON_SAVE_2)) {
            child = new Button(this,name," Save ");
        } else if (name.equals(CHILD_SAVE)) {
            child = new HREF(this, CHILD_SAVE, "");
        } else if(name.equals(CHILD_MASTER_HEAD)) {
            MasterHeadPageletView tempChild = new MasterHeadPageletView(this, CHILD_MASTER_HEAD);
            // The masthead's help link points at the options help topics.
            tempChild.setHelpContext("/options/topics.html");
            child = tempChild;
        } else if (name.equals(CHILD_ERRORPLUGIN)) {
            child = new UWCErrorPageletView(this, CHILD_ERRORPLUGIN);
        }
        return child;
    }
    
    /**
     * Returns whether the given delivery option (MAILBOX or FORWARD) is among the model's delivery
     * options. The first call scans the model's array and caches the result in _mailbox and
     * _forward; later calls only read those flags.
     */
    private boolean isEnabled(String option) {
         boolean enabled = false;
         if(! _deliveryOptionsSet) {
             // A null array leaves both flags false, so neither checkbox is checked and both
             // options count as absent on save.
             mailDeliveryOptions = mailprefs.getMailDeliveryOption();
             if(mailDeliveryOptions != null) {
                for(int i=0; i<mailDeliveryOptions.length; i++) {
                     if(mailDeliveryOptions[i].equalsIgnoreCase(MAILBOX)) _mailbox = true;
                     if(mailDeliveryOptions[i].equalsIgnoreCase(FORWARD)) _forward = true;
                }
            }
            // Set even when the model has no options, so a null result is not fetched again.
            _deliveryOptionsSet = true;
        }
        // Any option string other than the two constants returns false.
        if(option.equals(MAILBOX)) {
                enabled = _mailbox;
        } else if(option.equals(FORWARD)) {
                enabled = _forward;
        }
        return enabled;
    }
    
    /**
     * Reads the forwarding addresses from the model into both arrays, replacing a null result with
     * a single empty entry so the list box always has an option to render.
     */
    public void prepareEmailForwardingAddressList() {
        _mailLogger.finest("Entering prepareEmailForwardingAddressList ....");
        emailForwardAddrs = mailprefs.getMailForwardingAddress();
        if(emailForwardAddrs != null) {
           // Both fields refer to the array returned by the model rather than to a new array.
           emailForwardAddrsOptions = emailForwardAddrs;
        } else {
           emailForwardAddrs = new String [] {""};
           emailForwardAddrsOptions = new String [] {""};
        }
    }
    
    /**
     * The method contains conditional logic used in determining whether to display Calendar Container View. 
     */
    public boolean beginCalendarTabDisplay(ChildDisplayEvent event)
    {
        // The return value tells the page whether to render the calendar tab content; it is read
        // from the current request context each time.
        boolean isCalEnabled = UWCUserHelper.isCalendarEnabled(getRequestContext());

	if(_mailLogger.isLoggable(Level.INFO))
		_mailLogger.info("is Calendar Application Enabled: "+isCalEnabled);
        return isCalEnabled;
    }
    
    /**
     * The top and bottom save buttons each have a handler, and both simply delegate to
     * handleSaveRequest.
     */
    public void handleSavetopRequest(RequestInvocationEvent event)
    throws ServletException, IOException
    {    
        handleSaveRequest(event);
    }
    
    public void handleSavebottomRequest(RequestInvocationEvent event)
    throws ServletException, IOException
    {    
        handleSaveRequest(event);
    }
    
    public void beginDisplay(DisplayEvent event)
    throws ModelControlException 
    {
        _mailLogger.finest("Entering beginDisplay ......");
        _reqCtx = getRequestContext();
        if(UWCUserHelper.isAnonymous(_reqCtx)) {
           // Anonymous users are redirected to the default view before the rest of the page is
           // prepared.
           UWCApplicationHelper.redirectToDefaultView(_reqCtx,false);
        }
        
        // Runs before the list box is filled below, so the options reflect the model on every
        // display.
        prepareEmailForwardingAddressList();        

        HiddenField rfield= (HiddenField)getChild(CHILD_MOVE_OR_MARK_DELETED);
        String trashFolder = mailprefs.getTrashFolder();
	// A null or blank trash folder gives "N" and puts expunge-on-exit on the remove-deleted
	// checkbox; otherwise "Y" puts it on the empty-trash checkbox. The save handler ORs the two
	// checkboxes back into one value.
	if((trashFolder != null) && (trashFolder.trim().length() == 0) || (trashFolder == null))	{
	    rfield.setValue("N");
	    
	    ((CheckBox)getDisplayField(CHILD_REMOVE_DELETED)).setChecked(mailprefs.getExpungeOnExit());
	} else {
            rfield.setValue("Y");
            ((CheckBox)getDisplayField(CHILD_EMPTY_TRASH)).setChecked(mailprefs.getExpungeOnExit());
	}

        String signstr = mailprefs.getSignAll();
        
        // Only a case-insensitive "yes" checks the box, so values such as null or "no" leave it
        // unchecked.
        if((signstr != null) && (signstr.equalsIgnoreCase("yes"))) {
            ((CheckBox)getDisplayField(CHILD_SIGNALL)).setChecked(true);
        }
        
        String encryptstr = mailprefs.getEncryptAll();
        
        if((encryptstr != null) && (encryptstr.equalsIgnoreCase("yes"))) {
            ((CheckBox)getDisplayField(CHILD_ENCRYPTALL)).setChecked(true);
        }
        
        // Button labels come from the resource bundle model; when that model is null the default
        // English labels from createChild stay in place.
        i18nModel = (UWCResourceBundleModel)getRequestContext().getModelManager().getModel(UWCResourceBundleModel.class, "i18nModel", true);
        if (i18nModel != null) {
            String str = "";
            Button div = null;

            // Labels are padded with a space on each side to match the default labels.
            str = (String)i18nModel.getValue("uwc-common-save");
            if( str != null) {
               div = (Button)getChild(CHILD_BUTTON_SAVE_1);                 
               if (div != null)
		div.setValue(" "+str+" ");

               div = (Button)getChild(CHILD_BUTTON_SAVE_2);                 
               if (div != null)
		div.setValue(" "+str+" ");
            }

            str = (String)i18nModel.getValue("uwc-common-add");
            div = (Button)getChild(CHILD_EMAIL_FORWARDING_ADDRESS_ADD);                 
            if (div != null)
              div.setValue(" "+str+" ");

            str = (String)i18nModel.getValue("uwc-common-remove");
            div = (Button)getChild(CHILD_EMAIL_FORWARDING_ADDRESS_LIST_REMOVE);                 
            if (div != null)
             div.setValue(" "+str+" ");
        }
        // Same fallback as in createChild: a null or blank trash folder shows the previously saved
        // folder name.
        String trashFolder1 = trashFolder;
	if((trashFolder1 != null) && (trashFolder1.trim().length() == 0) || (trashFolder1 == null))	{
	    trashFolder1 = mailprefs.getPrevTrashFolder();
	} 
        
        // Text fields are set here as well as in createChild, so they show model values even when
        // the children already existed.
        TextField dfield= (TextField)getChild(CHILD_TRASH_FOLDER);
        dfield.setValue(trashFolder1);
        
        TextField sfield= (TextField)getChild(CHILD_SENT_FOLDER);
        sfield.setValue(mailprefs.getSentFolder());

        TextField draftfield= (TextField)getChild(CHILD_DRAFTS_FOLDER);
        draftfield.setValue(mailprefs.getDraftFolder());
        
        _mailLogger.finest("certHead:"+mailprefs.getCert());
        TextField certref= (TextField)getChild(CHILD_CERT);
        certref.setValue(mailprefs.getCert());       
        
        ListBox eflb = (ListBox)getChild(CHILD_EMAIL_FORWARDING_ADDRESS_LIST);
        // Options are replaced here so that the list box shows the addresses just read from the
        // model, however early it was created.
        eflb.setOptions(new OptionList(emailForwardAddrsOptions,emailForwardAddrsOptions));
    }
    
    /**
     * Rebuilds the model's delivery option array when the submitted forward and mailbox choices
     * differ from the cached _forward and _mailbox flags. ssLength is the net change in size: +1
     * for each option added and -1 for each removed. For example, with options {"mailbox"},
     * forward checked and a copy kept gives ssLength 1, so the result is {"mailbox","forward"}. It
     * relies on isEnabled having filled the cache first.
     */
    private void modifyMailDeliveryOptions(boolean isForwardChecked,boolean isMailBoxRequired) {
        if(_mailLogger.isLoggable(Level.FINEST)) {
            _mailLogger.finest("isForwardChecked:"+isForwardChecked);
            _mailLogger.finest("isMailBoxRequired:"+isMailBoxRequired);
        }
        int ssLength = 0;
        int count = 0;
        boolean forwardChanged = false;
        boolean mailboxChanged = false;
        if(isForwardChecked && !_forward) {
            ssLength++; 
            forwardChanged = true;
        }
        if(isMailBoxRequired && !_mailbox) {
            ssLength++; 
            mailboxChanged = true;
        }
        if(!isForwardChecked && _forward) {
            ssLength--; 
            forwardChanged = true;
        }
        if(!isMailBoxRequired && _mailbox) {
            ssLength--; 
            mailboxChanged = true;
        }
        // When neither choice changed, the model's delivery options are left untouched.
        if(forwardChanged || mailboxChanged) {             
            int mddLength = 0;
            if(mailDeliveryOptions != null) {
                mddLength = mailDeliveryOptions.length;
            }
            // The new array holds the kept existing entries plus any added values, sized from the
            // current length and the net change.
            String ss [] = new String[ssLength+mddLength];
            //remove
            for(int i=0;i<mddLength;i++) {
                if((mailDeliveryOptions[i].equalsIgnoreCase(MAILBOX)) && mailboxChanged)
                     continue;
                if((mailDeliveryOptions[i].equalsIgnoreCase(FORWARD)) && forwardChanged)
                     continue;
                ss[count++] = mailDeliveryOptions[i];
            }
            // Mailbox is appended before forward when both are added, e.g. {} becomes
            // {"mailbox","forward"}.
            if(isMailBoxRequired && !_mailbox) {
                ss[count++] = MAILBOX;
            }
            if(isForwardChecked && !_forward) {
                ss[count++] = FORWARD;
            }
            // Only the in-memory model changes here; handleSaveRequest stores it later through
            // updateMailPreferences.
            mailprefs.setMailDeliveryOption(ss);           
        }
    }
    
    /**
     * Handle the Save request.
     *
     * @param event
     */
    public void handleSaveRequest(RequestInvocationEvent event)
    throws ServletException, IOException 
    {     
        // Copies every submitted field into the preference model, stores the model, then forwards
        // to the page with a success or failure message code in the page session.
        String name = CHILD_MOVE_OR_MARK_DELETED;
        boolean   update = true;
        try {
            
            String str = (String)getDisplayFieldValue(name);
            if(_mailLogger.isLoggable(Level.INFO)) 
                _mailLogger.info(" SUBMIT CHILD_MOVE_OR_MARK_DELETED "+str);
            // "Y" keeps the typed trash folder; any other value clears it, so deleted messages are
            // only marked.
            if (str.equalsIgnoreCase("Y")) {
                str = (String)getDisplayFieldValue(CHILD_TRASH_FOLDER);
                mailprefs.setTrashFolder(str);
            }else{
	        mailprefs.setTrashFolder("");
            }
            
            CheckBox chkDelete = (CheckBox)getDisplayField(CHILD_EMPTY_TRASH); 
            CheckBox chkDelete2 = (CheckBox)getDisplayField(CHILD_REMOVE_DELETED);
            // Only one of these two checkboxes is shown at a time, so either being checked enables
            // expunge-on-exit.
            if(chkDelete.isChecked() || chkDelete2.isChecked()) {
                mailprefs.setExpungeOnExit(true);
            } else {
	            mailprefs.setExpungeOnExit(false);
            }
            
            if(((CheckBox)getDisplayField(CHILD_SIGNALL)).isChecked()) {
                mailprefs.setSignAll("yes");
            } else { 
	        mailprefs.setSignAll("no");
            }
            
            if(((CheckBox)getDisplayField(CHILD_ENCRYPTALL)).isChecked()) {
                mailprefs.setEncryptAll("yes");
            } else { 
	        mailprefs.setEncryptAll("no");
            }
            
            // The typed trash folder is always remembered as the previous folder, even when trash
            // is disabled, so the display fallback can show it next time.
            str = (String)getDisplayFieldValue(CHILD_TRASH_FOLDER);
            mailprefs.setPrevTrashFolder(str);

            str = (String)getDisplayFieldValue(CHILD_DRAFTS_FOLDER);
            mailprefs.setDraftFolder(str);
            
            str = (String)getDisplayFieldValue(CHILD_CERT);
            mailprefs.setCert(str);
            
            CheckBox sentStatus = (CheckBox)getDisplayField(CHILD_SENT_CHECK); 
            // An unchecked sent box clears the sent folder; the display logic reads an empty
            // folder as "not saving sent messages".
            if(sentStatus.isChecked()) {
                str = (String)getDisplayFieldValue(CHILD_SENT_FOLDER);
                mailprefs.setSentFolder(str);
            } else {
                mailprefs.setSentFolder("");
            }
            
            CheckBox includeMessage = (CheckBox)getDisplayField(CHILD_REPLY_QUOTE); 
            if(includeMessage.isChecked()) {
	            mailprefs.setAutoQuote(true);
            } else {
	            mailprefs.setAutoQuote(false);
            }

            // getChild creates the checkboxes through createChild when needed, which runs
            // isEnabled and fills the flags before modifyMailDeliveryOptions compares against
            // them.
            CheckBox ef = (CheckBox)getChild(CHILD_ENABLE_FORWARD);
            CheckBox dl = (CheckBox)getChild(CHILD_DONTLEAVE_COPY);
            // The don't-leave-copy box is inverted to give the mailbox flag: unchecked means a
            // mailbox copy is required.
            modifyMailDeliveryOptions(ef.booleanValue(),!dl.booleanValue());
            
            //Handling Email Forwarding display list                                                                                                                  
            String emailForwardingAddrsString = (String)getDisplayFieldValue(CHILD_EMAIL_ADDRESSES);
            if(_mailLogger.isLoggable(Level.INFO)) {
                _mailLogger.info(" SUBMIT EMAILFORWARDING HIDDEN LIST"+emailForwardingAddrsString);
            }                                                                                                                       
            String [] emailForwardAddrs = null;
            
            // A null hidden value leaves the stored forwarding list unchanged; an empty string
            // yields zero tokens and stores an empty array.
            if (emailForwardingAddrsString != null) {
                StringTokenizer st = new StringTokenizer(emailForwardingAddrsString,",");
                int cnt = st.countTokens();
                emailForwardAddrs = new String[cnt];
                for(int i=0; i<cnt; i++) {
                    emailForwardAddrs[i] = st.nextToken();
                    if(_mailLogger.isLoggable(Level.FINEST)) {
                        _mailLogger.finest("emailForwardingAddrsString["+i+"]="+emailForwardAddrs[i]);
                    }
                }
                mailprefs.setMailForwardingAddress(emailForwardAddrs);
            }

            // A UWCException from storing the model only switches the message to the update error;
            // the page is still forwarded below.
            try{
                mailprefs.updateMailPreferences();
            } catch (UWCException e) {
                update = false;
            }
            if(true == update) {
                setPageSessionAttribute ("uwcpageerrortype","uwcinfo");
                setPageSessionAttribute ("uwcerrorcode","uwc-mail-success-options-update");
            }
            else {
                setPageSessionAttribute ("uwcpageerrortype","uwcerror");
                setPageSessionAttribute ("uwcerrorcode","uwc-common-err-option-update");
            }
            // The page is shown again with the info or error code set above.
            forwardTo();
        }catch(Exception ex) {
                // Any other exception during the save is only logged, and no forward to the page
                // happens in that case.
                _mailLogger.info(UWCUtils.getStackTraceString(ex.getStackTrace()));
        }
    }    
    
    // Variable declarations
    public static final String DEFAULT_DISPLAY_URL = "/uwc/common/mailPreferencesSettings.jsp";
    
    /**
     * Also passed to the base constructor as this view bean's name.
     */
    public static final String PAGE_NAME = "MailPreferencesSettings";
    
}
