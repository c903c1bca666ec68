/*
 * Backs the page for creating or editing a single mail filter. On display, it picks new or edit
 * mode from request attributes and fills the form from the chosen FilterRecord. It then stores the
 * mode, record and index in the filter model's state map. On save, from either the top or the
 * bottom button, it reads that map back and turns the form fields into Sieve-style conditions and
 * actions. It builds a FilterRecord, wrapped in a TimedFilter when a duration is set, and adds or
 * replaces it in the model. The model's generated sieve is then written to the user's mail
 * preferences before control moves to the filter list page, while a duplicate name or a failed
 * update redisplays this page with error codes.
 */
package com.sun.uwc;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.view.BasicBooleanDisplayField;
import com.meltatra.jato.view.BasicChoiceDisplayField;
import com.meltatra.jato.view.BasicCommandField;
import com.meltatra.jato.view.BasicDisplayField;
import com.meltatra.jato.view.BasicViewBean;
import com.meltatra.jato.view.SimpleChoice;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.meltatra.jato.view.html.Button;
import com.sun.uwc.common.UWCErrorPageletView;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.DateContainer;
import com.sun.uwc.common.model.FilterAction;
import com.sun.uwc.common.model.FilterCondition;
import com.sun.uwc.common.model.FilterConstants;
import com.sun.uwc.common.model.FilterRecord;
import com.sun.uwc.common.model.MailFilterModel;
import com.sun.uwc.common.model.MailUserPreferencesModel;
import com.sun.uwc.common.model.TimedFilter;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;

public class NewFViewBean extends BasicViewBean {

    /**
     * Shared by every instance and assigned once in the static block below, so the constructor and
     * every handler can log without a null check.
     */
    private static Logger _newFilterLogger               = null;

    static {
	_newFilterLogger = UWCLogger.getLogger(
					       "uwc.mail.options");
    }

    public static final String PAGE_NAME                 = "NewF";
    public static final String CLASS_NAME                = "NewFViewBean";
    public static final String DEFAULT_DISPLAY_URL       = "/uwc/common/NewF.jsp";

    /**
     * Loaded lazily in _saveHandler the first time a generated sieve has to be written to the
     * user's mail preferences.
     */
    private MailUserPreferencesModel _prefModel          = null;

    public static final String CHILD_SAVE_TOP            = "saveTop";
    public static final String CHILD_CANCEL_TOP          = "cancelTop";
    public static final String CHILD_FILTER_NAME         = "filterName";
    public static final String CHILD_FILTER_STATUS       = "filterStatus";
    public static final String CHILD_CONDITION_SELECT    = "conditionSelect";
    public static final String CHILD_ANYALL_SELECT       = "anyallSelect";
    public static final String CHILD_OPR_SENDER          = "oprSender";
    public static final String CHILD_SENDER_TEXT         = "senderText";
    public static final String CHILD_RECIPIENT_TEXT      = "recipientText";
    public static final String CHILD_SUBJECT_TEXT        = "subjectText";
    public static final String CHILD_OPR_RECIP           = "oprRecip";
    public static final String CHILD_OPR_SUBJECT         = "oprSubject";
    public static final String CHILD_ADV_COND            = "advCond";
    public static final String CHILD_FILE_FOLDER_ACTION  = "fileFolderAction";
    public static final String CHILD_SEL_FOLDER          = "selFolder";
    public static final String CHILD_KEEP_COPY1          = "keepCopy1";
    public static final String CHILD_CANCEL_BOTTOM       = "cancelBottom";
    public static final String CHILD_SAVE_BOTTOM         = "saveBottom";
    public static final String CHILD_ADV_ACT             = "advAct";
    public static final String CHILD_FWD_EMAIL_ACTION    = "fwdEmailAction";
    public static final String CHILD_KEEP_COPY2          = "keepCopy2";
    public static final String CHILD_EMAIL_ADDR          = "emailAddr";
    public static final String CHILD_FILE_TO_FOLDER_NAME = "folderName";
    public static final String CHILD_DISCARD_ACTION      = "discardAction";
    public static final String CHILD_RADIO_INDEX         = "radioIndex";
    public static final String CHILD_DISPLAY_DUP_ALERT   = "displayDupAlert";
    public static final String CHILD_MASTER_HEAD         = "MasterHead";
    public static final String CHILD_ERRORPLUGIN         = "errorPlugin";

    /**
     * These three names are the keys of the state map that beginComponentDisplay stores on the
     * filter model and _saveHandler reads back on the next request.
     */
    public static final String FILTER_MODE               = "mode";
    public static final String EDIT_FILTER               = "editFilter";
    public static final String CUR_FILTER_INDEX          = "curFilterIndex";

    public static final String PG_ATTR_MAP         = "pgMap";

    private SimpleChoice[] folderChoices = null;

    /**
     * Set by beginComponentDisplay and used by createChildReserved for localized labels and by the
     * save path for model lookups.
     */
    private RequestContext  _reqCtx      = null;
    private static int listPos = 0;
    /**
     * Static, so the count covers all instances, not just this one; the constructor raises it
     * under a class-level lock.
     */
    private static int instanceCount = 0;

    /**
     * Fetched fresh on each display, and fetched again in _saveHandler when it is still null on
     * the save request.
     */
    private MailFilterModel model        = null;
    /**
     * In edit mode this is the record being changed; the save path uses its name for the duplicate
     * check and its order for the new record.
     */
    private FilterRecord editFilter      = null;
    /**
     * Decides between model.addFilter and model.replaceFilter, and whether the duplicate check
     * applies to every name or only to changed names.
     */
    private boolean creatingFilter       = true;
    /**
     * Position of the edited record in the model's filter list; replaceFilter uses it, and it is
     * put back on the request when a duplicate name forces a redisplay.
     */
    private int     curFilterIndex       = 0;
    /**
     * Written by _addFilterToList and read by _saveHandler right after, to stop the save when the
     * page has already been forwarded to itself.
     */
    private boolean duplicateName        = false;

    /**
     * This is the default constructor. Register all child components
     * here
     */
    public NewFViewBean() {
        super();
        // Every child name must be registered before the framework can ask createChildReserved to
        // build it.
        registerChildren();
	folderChoices = null;
	_reqCtx = null;
	model = null;
	editFilter = null;
	creatingFilter = true;
	curFilterIndex = 0;
	setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
	if(_newFilterLogger.isLoggable(Level.FINE))
	    _newFilterLogger.fine("inside newFvb constructor");
	// The lock is on the class because instanceCount is static and constructors may run on several
	// request threads at once.
	synchronized (NewFViewBean.class) {
	    instanceCount++;
	}
    }

    private void registerChildren() {
	_newFilterLogger.entering(CLASS_NAME, "registerChildren()");
	registerChild(CHILD_SAVE_TOP, Button.class);
	registerChild(CHILD_CANCEL_TOP, Button.class);
	registerChild(CHILD_FILTER_NAME, BasicDisplayField.class);
	registerChild(CHILD_FILTER_STATUS, BasicChoiceDisplayField.class);
	registerChild(CHILD_CONDITION_SELECT, BasicChoiceDisplayField.class);
	registerChild(CHILD_ANYALL_SELECT, BasicChoiceDisplayField.class);
	registerChild(CHILD_OPR_SENDER, BasicChoiceDisplayField.class);
	registerChild(CHILD_SENDER_TEXT, BasicDisplayField.class);
	registerChild(CHILD_RECIPIENT_TEXT, BasicDisplayField.class);
	registerChild(CHILD_SUBJECT_TEXT, BasicDisplayField.class);
	registerChild(CHILD_OPR_RECIP, BasicChoiceDisplayField.class);
	registerChild(CHILD_OPR_SUBJECT, BasicChoiceDisplayField.class);
	registerChild(CHILD_ADV_COND, Button.class);
	registerChild(CHILD_FILE_FOLDER_ACTION, BasicBooleanDisplayField.class);
	registerChild(CHILD_SEL_FOLDER, BasicDisplayField.class);
	registerChild(CHILD_KEEP_COPY1, BasicBooleanDisplayField.class);
	registerChild(CHILD_CANCEL_BOTTOM, Button.class);
	registerChild(CHILD_SAVE_BOTTOM, Button.class);
	registerChild(CHILD_ADV_ACT, Button.class);
	registerChild(CHILD_FWD_EMAIL_ACTION, BasicBooleanDisplayField.class);
	registerChild(CHILD_KEEP_COPY2, BasicBooleanDisplayField.class);
	registerChild(CHILD_EMAIL_ADDR, BasicDisplayField.class);
	registerChild(CHILD_FILE_TO_FOLDER_NAME, BasicDisplayField.class);
	registerChild(CHILD_DISCARD_ACTION, BasicBooleanDisplayField.class);
	registerChild(CHILD_RADIO_INDEX, BasicDisplayField.class);
	registerChild(CHILD_DISPLAY_DUP_ALERT, BasicDisplayField.class);
	registerChild(CHILD_MASTER_HEAD, MasterHeadPageletView.class);
	registerChild(CHILD_ERRORPLUGIN, UWCErrorPageletView.class);
	_newFilterLogger.exiting(CLASS_NAME, "registerChildren()");
    }

    /**
     * Each name registered in registerChildren has its own branch here, and any other name falls
     * through to the superclass. Choice fields split a comma-separated localized label and pair
     * the label at index i with value i of a constant array, so that array needs at least as many
     * entries as there are labels.
     */
    protected View createChildReserved(String name) {

	if(name.equals(CHILD_SAVE_TOP)) {
	    Button child = new Button(this, CHILD_SAVE_TOP,
				      UWCUserHelper.getLocalizedLabel(_reqCtx,
						  "save-button-label", "uwc-mail-options-" ));
	    return child;

	} else if(name.equals(CHILD_CANCEL_TOP)) {
	    Button child = new Button(this, CHILD_CANCEL_TOP,
				      UWCUserHelper.getLocalizedLabel(_reqCtx,
				      "cancel-button-label", "uwc-mail-options-"));
	    return child;

	} else if(name.equals(CHILD_FILTER_NAME)) {
	    BasicDisplayField child = new BasicDisplayField(this, CHILD_FILTER_NAME);
	    return child;

	} else if(name.equals(CHILD_FILTER_STATUS)) {
	    BasicChoiceDisplayField child = new BasicChoiceDisplayField(this, CHILD_FILTER_STATUS);
	    String label = UWCUserHelper.getLocalizedLabel(_reqCtx,
				      "filter-statusLabels", "uwc-mail-options-");
	    // For a label such as "Enabled,Disabled" this yields two choices, whose values are
	    // filterStatusValues[0] and [1]; _addFilterToList later compares the selected value with
	    // "Disabled".
	    String[] labels = label.split(",");
	    SimpleChoice  choices[] = new SimpleChoice[labels.length];
	    SimpleChoice choice;
	    for (int i = 0; i < labels.length; i++) {
		choice = new SimpleChoice();
		choice.setLabel(labels[i]);
		choice.setValue(UWCConstants.filterStatusValues[i]);
		choices[i] = choice;
	    }
	    child.setChoices(choices);
    	    return child;
	} else if(name.equals(CHILD_CONDITION_SELECT)) {
	    BasicChoiceDisplayField child = new BasicChoiceDisplayField(this, CHILD_CONDITION_SELECT);
    	    return child;
	} else if(name.equals(CHILD_ANYALL_SELECT)) {
	    BasicChoiceDisplayField child = new BasicChoiceDisplayField(this, CHILD_ANYALL_SELECT);
	    String label = UWCUserHelper.getLocalizedLabel(_reqCtx,
				           "filter-anyallLabels", "uwc-mail-options-");
	    String[] labels = label.split(",");
	    SimpleChoice  choices[] = new SimpleChoice[labels.length];
	    SimpleChoice choice;
	    for (int i = 0; i < labels.length; i++) {
		choice = new SimpleChoice();
		choice.setLabel(labels[i]);
		choice.setValue(UWCConstants.anyallValues[i]);
		choices[i] = choice;
	    }
	    child.setChoices(choices);
    	    return child;
	} else if(name.equals(CHILD_OPR_SENDER)) {
	    // The sender, recipient and subject operator lists share the same labels and the same
	    // matchTypesArray values, so all three submit the same match-type strings to
	    // _getFilterCondition.
	    BasicChoiceDisplayField child = new BasicChoiceDisplayField(this, CHILD_OPR_SENDER);
	    String label = UWCUserHelper.getLocalizedLabel(_reqCtx, "filter-oprLabels",
							   "uwc-mail-options-");
	    String[] labels = label.split(",");
	    SimpleChoice  choices[] = new SimpleChoice[labels.length];
	    SimpleChoice choice;
	    for (int i = 0; i < labels.length; i++) {
		choice = new SimpleChoice();
		choice.setLabel(labels[i]);
		choice.setValue(FilterConstants.matchTypesArray[i]);
		choices[i] = choice;
	    }
	    child.setChoices(choices);
    	    return child;
	} else if(name.equals(CHILD_SENDER_TEXT)) {
	    BasicDisplayField child = new BasicDisplayField(this, CHILD_SENDER_TEXT);
	    return child;
	} else if(name.equals(CHILD_RECIPIENT_TEXT)) {
	    BasicDisplayField child = new BasicDisplayField(this, CHILD_RECIPIENT_TEXT);
	    return child;
	} else if(name.equals(CHILD_SUBJECT_TEXT)) {
	    BasicDisplayField child = new BasicDisplayField(this, CHILD_SUBJECT_TEXT);
	    return child;
	} else if(name.equals(CHILD_OPR_RECIP)) {
	    BasicChoiceDisplayField child = new BasicChoiceDisplayField(this, CHILD_OPR_RECIP);
	    String label = UWCUserHelper.getLocalizedLabel(_reqCtx, "filter-oprLabels",
							   "uwc-mail-options-");
	    String[] labels = label.split(",");
	    SimpleChoice  choices[] = new SimpleChoice[labels.length];
	    SimpleChoice choice;
	    for (int i = 0; i < labels.length; i++) {
		choice = new SimpleChoice();
		choice.setLabel(labels[i]);
		choice.setValue(FilterConstants.matchTypesArray[i]);
		choices[i] = choice;
	    }
	    child.setChoices(choices);
    	    return child;
	} else if(name.equals(CHILD_OPR_SUBJECT)) {
	    BasicChoiceDisplayField child = new BasicChoiceDisplayField(this, CHILD_OPR_SUBJECT);
	    String label = UWCUserHelper.getLocalizedLabel(_reqCtx, "filter-oprLabels",
							   "uwc-mail-options-");
	    String[] labels = label.split(",");
	    SimpleChoice  choices[] = new SimpleChoice[labels.length];
	    SimpleChoice choice;
	    for (int i = 0; i < labels.length; i++) {
		choice = new SimpleChoice();
		choice.setLabel(labels[i]);
		choice.setValue(FilterConstants.matchTypesArray[i]);
		choices[i] = choice;
	    }
	    child.setChoices(choices);
    	    return child;
	} else if(name.equals(CHILD_ADV_COND)) {
	    Button child = new Button(this, CHILD_ADV_COND,
				      UWCUserHelper.getLocalizedLabel(_reqCtx,
				      "advanced-button-label", "uwc-mail-options-"));
	    return child;
	} else if(name.equals(CHILD_FILE_FOLDER_ACTION)) {
	    BasicBooleanDisplayField child = new BasicBooleanDisplayField(this, CHILD_FILE_FOLDER_ACTION);
	    child.setTrueValue("File message to folder:");
	    return child;
	} else if(name.equals(CHILD_SEL_FOLDER)) {
	    BasicDisplayField child = new BasicDisplayField(this, CHILD_SEL_FOLDER);
	    // The folder field starts with this placeholder value, which fillFilterValues overwrites
	    // with the stored folder when editing.
	    child.setValue("initval");
	    return child;
	} else if(name.equals(CHILD_KEEP_COPY1)) {
	    BasicBooleanDisplayField child = new BasicBooleanDisplayField(this, CHILD_KEEP_COPY1);
	    child.setTrueValue("Keep Copy1");
	    return child;
	} else if(name.equals(CHILD_CANCEL_BOTTOM)) {
	    Button child = new Button(this, CHILD_CANCEL_BOTTOM,
				      UWCUserHelper.getLocalizedLabel(_reqCtx,
				      "cancel-button-label", "uwc-mail-options-", "Cancel"));
	    return child;
	} else if(name.equals(CHILD_SAVE_BOTTOM)) {
	    Button child = new Button(this, CHILD_SAVE_BOTTOM,
				      UWCUserHelper.getLocalizedLabel(_reqCtx,
				      "save-button-label", "uwc-mail-options-", "Save"));
	    return child;
	} else if(name.equals(CHILD_ADV_ACT)) {
	    Button child = new Button(this, CHILD_ADV_ACT,
				      UWCUserHelper.getLocalizedLabel(_reqCtx,
				      "advanced-button-label", "uwc-mail-options-",
								    "Advanced..."));
	    return child;
	} else if(name.equals(CHILD_FWD_EMAIL_ACTION)) {
	    BasicBooleanDisplayField child = new BasicBooleanDisplayField(this, CHILD_FWD_EMAIL_ACTION);
	    child.setTrueValue("Forward to email:");
	    return child;
	}  else if(name.equals(CHILD_KEEP_COPY2)) {
	    BasicBooleanDisplayField child = new BasicBooleanDisplayField(this, CHILD_KEEP_COPY2);
	    child.setTrueValue("Keep Copy2");
	    return child;
	} else if(name.equals(CHILD_EMAIL_ADDR)) {
	    BasicDisplayField child = new BasicDisplayField(this, CHILD_EMAIL_ADDR);
	    return child;
	} else if(name.equals(CHILD_FILE_TO_FOLDER_NAME)) {
	    BasicDisplayField child = new BasicDisplayField(this, CHILD_FILE_TO_FOLDER_NAME);
	    return child;
	} else if(name.equals(CHILD_DISCARD_ACTION)) {
	    BasicBooleanDisplayField child = new BasicBooleanDisplayField(this, CHILD_DISCARD_ACTION);
	    child.setTrueValue("Discard message");
	    return child;
	} else if(name.equals(CHILD_RADIO_INDEX)) {
	    BasicDisplayField child = new BasicDisplayField(this, CHILD_RADIO_INDEX);
	    // Radio index 0 selects the all-messages condition; fillFilterValues and _addFilterToList
	    // set it to 1 for spam or 2 for header conditions.
	    child.setValue("0");
	    return child;
	} else if(name.equals(CHILD_DISPLAY_DUP_ALERT)) {
	    BasicDisplayField child = new BasicDisplayField(this, CHILD_DISPLAY_DUP_ALERT);
	    // Starts as the string "false"; no branch shown here changes it.
	    child.setValue("false");
	    return child;
	} else if(name.equals(CHILD_MASTER_HEAD)) {
	    MasterHeadPageletView child = new MasterHeadPageletView(this, CHILD_MASTER_HEAD);
	    child.setHelpContext("/options/topics.html");
	    return child;
	} else if (name.equals(CHILD_ERRORPLUGIN)) {
	    UWCErrorPageletView child = new UWCErrorPageletView(this, CHILD_ERRORPLUGIN);
	    return child;
	} else {
	    return super.createChildReserved(name);
	}
    }

    public Button getSaveTopChild(){
        return (Button)getChild(CHILD_SAVE_TOP);
    }
    public Button getCancelTopChild(){
        return (Button)getChild(CHILD_CANCEL_TOP);
    }
    public BasicDisplayField getFilterNameChild(){
        return (BasicDisplayField)getChild(CHILD_FILTER_NAME);
    }
    public BasicChoiceDisplayField getFilterStatusChild(){
        return (BasicChoiceDisplayField)getChild(CHILD_FILTER_STATUS);
    }
    public BasicChoiceDisplayField getConditionSelectChild(){
        return (BasicChoiceDisplayField)getChild(CHILD_CONDITION_SELECT);
    }
    public BasicChoiceDisplayField getAnyallSelectChild(){
        return (BasicChoiceDisplayField)getChild(CHILD_ANYALL_SELECT);
    }
    public BasicChoiceDisplayField getOprSenderChild(){
        return (BasicChoiceDisplayField)getChild(CHILD_OPR_SENDER);
    }
    public BasicDisplayField getSenderTextChild(){
        return (BasicDisplayField)getChild(CHILD_SENDER_TEXT);
    }
    public BasicDisplayField getRecipientTextChild(){
        return (BasicDisplayField)getChild(CHILD_RECIPIENT_TEXT);
    }
    public BasicDisplayField getSubjectTextChild(){
        return (BasicDisplayField)getChild(CHILD_SUBJECT_TEXT);
    }
    public BasicChoiceDisplayField getOprRecipChild(){
        return (BasicChoiceDisplayField)getChild(CHILD_OPR_RECIP);
    }
    public BasicChoiceDisplayField getOprSubjectChild(){
        return (BasicChoiceDisplayField)getChild(CHILD_OPR_SUBJECT);
    }
    public BasicCommandField getAdvCondChild(){
        return (BasicCommandField)getChild(CHILD_ADV_COND);
    }
    public BasicBooleanDisplayField getFileFolderActionChild(){
        return (BasicBooleanDisplayField)getChild(CHILD_FILE_FOLDER_ACTION);
    }
    public BasicDisplayField getSelFolderChild(){
        return (BasicDisplayField)getChild(CHILD_SEL_FOLDER);
    }
    public BasicBooleanDisplayField getKeepCopy1Child(){
        return (BasicBooleanDisplayField)getChild(CHILD_KEEP_COPY1);
    }
    public Button getCancelBottomChild(){
        return (Button)getChild(CHILD_CANCEL_BOTTOM);
    }
    public Button getSaveBottomChild(){
        return (Button)getChild(CHILD_SAVE_BOTTOM);
    }
    public Button getAdvActChild(){
        return (Button)getChild(CHILD_ADV_ACT);
    }
    public BasicBooleanDisplayField getFwdEmailActionChild(){
        return (BasicBooleanDisplayField)getChild(CHILD_FWD_EMAIL_ACTION);
    }
    public BasicBooleanDisplayField getKeepCopy2Child(){
        return (BasicBooleanDisplayField)getChild(CHILD_KEEP_COPY2);
    }
    public BasicDisplayField getEmailAddrChild(){
        return (BasicDisplayField)getChild(CHILD_EMAIL_ADDR);
    }
    public BasicDisplayField getFolderNameChild(){
        return (BasicDisplayField)getChild(CHILD_FILE_TO_FOLDER_NAME);
    }
    public BasicBooleanDisplayField getDiscardActionChild(){
        return (BasicBooleanDisplayField)getChild(CHILD_DISCARD_ACTION);
    }
    public BasicDisplayField getRadioIndexChild(){
        return (BasicDisplayField)getChild(CHILD_RADIO_INDEX);
    }
    public BasicDisplayField getDisplayDupAlertChild(){
        return (BasicDisplayField)getChild(CHILD_DISPLAY_DUP_ALERT);
    }

    public MailFilterModel getModel() {
	return model;
    }

    /**
     * Returns the class-wide static counter, so every instance reports the same number.
     */
    public int getInstanceCount() {
	return instanceCount;
    }

    /**
     * Forwards to the filter list page; the order and forceLocation arguments do not affect what
     * happens here. Any exception from the view-bean lookup or the forward is caught, so the
     * method always returns normally to its caller.
     */
    private void _goBack(String order, boolean forceLocation) {
	_newFilterLogger.entering(CLASS_NAME, "_goBack()");

	try {
	    RequestContext requestContext = getRequestContext();

	    // The view bean manager looks up the filter list page by its fully qualified class name,
	    // and the result is cast to that type.
	    MailPreferencesSieveViewBean pageViewBean = (MailPreferencesSieveViewBean)requestContext.getViewBeanManager().getViewBean("com.sun.uwc.MailPreferencesSieveViewBean");
	    if(_newFilterLogger.isLoggable(Level.FINE))
		_newFilterLogger.fine("NewF to call sievevb");
	    pageViewBean.forwardTo(requestContext);
	} catch (Exception e) {
	}
	_newFilterLogger.exiting(CLASS_NAME, "_goBack()");
    }

    private void _saveHandler() {
	_newFilterLogger.entering(CLASS_NAME, "_saveHandler()");

	// On a save request the model may not have been loaded yet, because only beginComponentDisplay
	// fetches it otherwise.
	if(model == null) {
	    model = UWCUserHelper.getMailFilterModel(_reqCtx);
	}

	// This map was stored by beginComponentDisplay when the form was shown, so it carries the
	// mode, the edited record and its index across the request boundary.
	HashMap filterStateInfo = model.getFilterStateInfo();
	// Defaults to edit mode; only an explicit "new" mode, compared without regard to case,
	// switches it back to creating.
	creatingFilter = false;

	if(filterStateInfo != null) {
	    String mode = (String)filterStateInfo.get(FILTER_MODE);
	    if((mode != null) && (mode.equalsIgnoreCase("new"))) {
		creatingFilter = true;
	    }
	    // These keys exist only in edit mode, so in new mode editFilter stays null and
	    // curFilterIndex keeps its current value.
	    editFilter = (FilterRecord)filterStateInfo.get(EDIT_FILTER);
	    Integer index = (Integer)filterStateInfo.get(CUR_FILTER_INDEX);
	    if(index != null) {
		curFilterIndex = index.intValue();
	    }
	}

	// Reset before each save attempt so that a duplicate found on an earlier attempt cannot block
	// this one.
	duplicateName = false;
	// Builds the record from the form and adds or replaces it in the model; on a duplicate name it
	// forwards to this page instead and sets duplicateName.
	_addFilterToList();
	if(duplicateName) {
	    _newFilterLogger.exiting(CLASS_NAME, "_saveHandler()");
	    return;
	}

	boolean savedFilter = false;
        // Read after _addFilterToList, so in create mode the last entry is the one read for its
        // order when going back.
        FilterRecord[] filterList = model.getFilterList();

	// The filters are written into the sieve only when the filter was added to the list;
	// _addFilterToList() forwards the user back to the filter add/modify page on a duplicate
	if(_newFilterLogger.isLoggable(Level.FINE))
	    _newFilterLogger.fine("inside savehandler: to set dirty and save the filter list.");
	    model.setDirty();
	    // Regenerates the account sieve text from the model's filter list, which now includes the
	    // added or replaced record.
	    model.genAccSieve();

	    String accSieve = model.getAccSieve();

	    model.setSaveFlag();

	    if(_newFilterLogger.isLoggable(Level.FINE))
		_newFilterLogger.fine("Set Sieve - " + accSieve);

	    if (accSieve != null && accSieve.length() > 0) {

		// The generated text can hold several scripts joined by "::"; for example, "a::b" becomes
		// the two entries "a" and "b".
		String[] sieveArr = accSieve.split("::");

		// Loaded only when there is sieve text to store, and then kept on the instance.
		if(null == _prefModel){
		    _prefModel = UWCUserHelper.getMailUserPrefModel(_reqCtx);
		}
		// Pass array of unescaped sieves as argument
		String[] tmpSieveArray = null;
		if ( sieveArr!= null && sieveArr.length > 0 )
		{
		    // Each script is passed through unescape_crlf before storage, and the array keeps the
		    // order of the split.
		    tmpSieveArray = new String[sieveArr.length];
		    for( int i = 0 ; i < sieveArr.length ; i ++)
			tmpSieveArray[i] = UWCUtils.unescape_crlf(sieveArr[i]);
		}
		// The scripts are set on the preferences model here but reach storage only through
		// updateMailPreferences below.
		_prefModel.setMailSieveRuleSource(tmpSieveArray);

		if(_newFilterLogger.isLoggable(Level.FINE))
		{
		    _newFilterLogger.fine("-- Updated Sieve Saved in preferences --");
		}

		try {
                    // save the modified Mail Pref
		    _prefModel.updateMailPreferences();

		    // On success the same page-session keys that forwardToSelf uses for errors carry an
		    // informational message code instead.
		    setPageSessionAttribute("uwcpageerrortype", "uwcinfo");
		    setPageSessionAttribute("uwcerrorcode",
		    "uwc-mail-success-sieve-update");

		    savedFilter = true;

		} catch (UWCException e) {
		    if(_newFilterLogger.isLoggable(Level.WARNING))
			_newFilterLogger.warning("[Error:Save Mail Filter - " + e.getMessage());
		    savedFilter = false;
		    // A failed update redisplays this page with the save-failed code; savedFilter stays
		    // false, so the forward to the list page below is skipped.
		    forwardToSelf("uwcerror", null,
			"uwc-mail-options-filter-save-failed", _reqCtx);
		}
	    }

	// When the sieve text is null or empty, savedFilter stays false and this method forwards
	// nowhere.
	if (savedFilter) {
	    if(creatingFilter) {
            // In create mode, the order of the last filter in the list is passed along.
            _goBack(filterList[filterList.length - 1].getOrder(), true);

	    } else {
	    // We're going back to filter list => pass in null as param
            _goBack(null, true);
	    }
	}

	_newFilterLogger.exiting(CLASS_NAME, "_saveHandler()");
    }

    /**
     * Reads a localized setting rather than a label; only "true" or "yes", in any case, shows the
     * child, and a missing value hides it.
     */
    public boolean beginSpamDetectDisplay(ChildDisplayEvent event) throws ServletException, IOException {
    String sValue = UWCUserHelper.getLocalizedLabel(_reqCtx, "isSpamDetectEnabled", "uwc-mail-options-");
	if(sValue == null ||
	   !(sValue.equalsIgnoreCase("true") || sValue.equalsIgnoreCase("yes"))) {
	    return false;
	} else {
	    return true;
	}
    }


    /**
     * Shows the calendar tab only when UWCUserHelper reports the calendar as enabled for this
     * request.
     */
    public boolean beginCalendarTabDisplay(ChildDisplayEvent event) {
        return UWCUserHelper.isCalendarEnabled(getRequestContext());
    }

    /**
     * Top and bottom save buttons run the same _saveHandler, so both lead to the same save and
     * navigation.
     */
    public void handleSaveTopRequest(RequestInvocationEvent event) throws Exception {
	_newFilterLogger.entering(CLASS_NAME, "handleSaveTopRequest()");
        _saveHandler();
	_newFilterLogger.exiting(CLASS_NAME, "handleSaveTopRequest()");
    }

    /**
     * Both cancel buttons return to the filter list without reading the form or changing the
     * model.
     */
    public void handleCancelTopRequest(RequestInvocationEvent event) throws Exception {
	_newFilterLogger.entering(CLASS_NAME, "handleCancelTopRequest()");

    _goBack(null, false);
	_newFilterLogger.exiting(CLASS_NAME, "handleCancelTopRequest()");
    }

    public void handleSaveBottomRequest(RequestInvocationEvent event) throws Exception {
	_newFilterLogger.entering(CLASS_NAME, "handleSaveBottomRequest()");
        _saveHandler();
	_newFilterLogger.exiting(CLASS_NAME, "handleSaveBottomRequest()");
    }

    public void handleCancelBottomRequest(RequestInvocationEvent event) throws Exception {
	_newFilterLogger.entering(CLASS_NAME, "handleCancelBottomRequest()");
    _goBack(null, false);
		_newFilterLogger.exiting(CLASS_NAME, "handleCancelBottomRequest()");
    }

    /**
     * Fills the form from editFilter, which must be set and hold at least one condition. Size
     * conditions and any duration go into the model's advanced-condition vector, and a redirect at
     * the record's mobile index goes into the advanced-action vector; the save path reads both
     * back.
     */
    private void fillFilterValues() {
	_newFilterLogger.entering(CLASS_NAME, "fillFilterValues()");

	// The value is set before the rest of the form so the name is in place even for records with
	// only advanced content.
	getFilterNameChild().setValue(editFilter.getName(), true);
	_newFilterLogger.info("Name - " + editFilter.getName());
	String order = editFilter.getOrder();
	String filterStatus = "Enabled";
	Vector addConds = null;
	Vector addActs = null;

	// An order that starts with "-" marks a disabled filter; for example, "-3" selects
	// filterStatusValues[1], while "3" keeps "Enabled".
	if(order.startsWith("-")) {
	    filterStatus = UWCConstants.filterStatusValues[1];
	}

	getFilterStatusChild().setValue(filterStatus);
	// Only the first condition decides the radio choice: all messages, spam detection, or header
	// conditions.
	FilterCondition[] fConds = editFilter.getConditionList();

    	// For the first two radio choices, no header fields or any/all selector are filled.
    	if(fConds[0].getType() == "ALL_INCOMING_MESG") {
            getRadioIndexChild().setValue("0");
	} else if(fConds[0].getType() == "SPAM_DETECT") {
	    getRadioIndexChild().setValue(new Integer(1).toString());
    	} else {
	    getRadioIndexChild().setValue(new Integer(2).toString());
            // The any/all selector is filled from isAnd(): "all" when it is true, "any" otherwise.
            getAnyallSelectChild().setValue(editFilter.isAnd() ? "all" : "any");

            for(int i = 0; i < fConds.length; i++) {

		if(fConds[i].isSizePresent()) {
		    if(addConds == null) {
			addConds = new Vector();
		    }
		    if (_newFilterLogger.isLoggable(Level.FINE))
			_newFilterLogger.fine("ffvalues:adding size cond to advCond");
		    addConds.add(fConds[i]);
		} else {
		    // Only the first header name and first value are read; _getFilterCondition puts From,
		    // To or Subject first in its lists, and the checks below test exactly those names.
		    String header = fConds[i].getFieldNameList()[0];
		    String headerVal = fConds[i].getFieldValueList()[0];
		    String matchVal= fConds[i].getCompOperator();
		    boolean isNegated = fConds[i].isNegated();
		    String cond = null;

		    if(matchVal != null && matchVal.length() > 0) {
			// Removes the first character of the trimmed operator, so ":contains" becomes
			// "contains" and can be compared with the FilterConstants match types.
			cond = matchVal.trim().substring(1);
			if(cond != null) {
			    // A negated "contains" or "is" is shown as its negative form, which reverses the
			    // mapping in _getFilterCondition.
			    if(cond.equals(FilterConstants.MATCHTYPE_CONTAINS) && isNegated) {
				cond = FilterConstants.MATCHTYPE_DOES_NOT_CONTAIN;
			    }
			    if(cond.equals(FilterConstants.MATCHTYPE_IS) && isNegated) {
				cond = FilterConstants.MATCHTYPE_IS_NOT;
			    }
			    // A "matches" value with a wildcard at either end is shown as begins-with or
			    // ends-with, with the star removed.
			    if(cond.equals(FilterConstants.MATCHTYPE_MATCHES) && headerVal !=null && headerVal.length() >0) {
				headerVal = headerVal.trim();
				if(headerVal.startsWith("*")) {
				    headerVal = headerVal.substring(1);
				    cond = FilterConstants.MATCHTYPE_ENDS_WITH;
				}
				// Runs after the leading-star check, so "*foo*" first becomes "foo*" with
				// ends-with, then "foo" with begins-with, and begins-with wins.
				if(headerVal.endsWith("*")) {
				    headerVal = headerVal.substring(0, headerVal.length()-1);
				    cond = FilterConstants.MATCHTYPE_BEGINS_WITH;
				}
			    }
			}
		    }
		    // A header other than From, To or Subject leaves the form unchanged, although its
		    // operator was still computed.
		    if(header.equals("From")) {
			if(cond != null) {
			    getOprSenderChild().setValue(cond);
			}
			getSenderTextChild().setValue(headerVal);
		    }
		    if(header.equals("To")) {
			if(cond != null) {
			    getOprRecipChild().setValue(cond);
			}
			getRecipientTextChild().setValue(headerVal);
		    }
		    if(header.equals("Subject")) {
			if(cond != null) {
			    getOprSubjectChild().setValue(cond);
			}
			getSubjectTextChild().setValue(headerVal);
		    }
		}
            }
	}
	// The advanced-condition vector is laid out as any size conditions first and the duration
	// last. The save path reads element 0 as a condition when it is one, and the last element as
	// the duration, where null means no duration.
	if(editFilter instanceof TimedFilter) {
	    // With no size condition, a null is put at index 0 so that index 0 is never the duration
	    // and the duration sits last.
	    if(addConds == null) {
	    addConds = new Vector();
	    addConds.add(null); // no size condition, so the duration stays at index 1
	    }
	    // The duration always goes last, where _addFilterToList looks for it with lastElement.
	    DateContainer dateCont = ((TimedFilter)editFilter).getDuration();
	    addConds.add(dateCont);
	    if (_newFilterLogger.isLoggable(Level.FINE))
		_newFilterLogger.fine("ffvalues:adding timedfilter - advcond.size = "+addConds.size());
	} else {
	    if(addConds != null) {
		addConds.add(null); // to indicate TimedCond was removed
	    }
	}
	// When nothing advanced was found, the model keeps the null that beginComponentDisplay set
	// just before.
	if(addConds != null)
	    model.setAdvancedConditions(addConds);
	// The mobile index marks which action, if any, is the advanced redirect and not the
	// forward-to-email checkbox.
	int mobileAction = editFilter.getMobileIndex();
        FilterAction[] fActs = editFilter.getActionList();

        // The loop index is moved forward inside the body when a keep action directly follows
        // fileinto or redirect, so that keep is used up by the checkbox before it.
        for(int i = 0; i < fActs.length; i++) {
            String action = fActs[i].getCommandName();

            if(action.equals("fileinto")) {
		if (_newFilterLogger.isLoggable(Level.FINE))
		    _newFilterLogger.fine("newFVB:edit:setting file to folder checkbox");
            	getFileFolderActionChild().setState(true);
                getSelFolderChild().setValue(fActs[i].getArgument());

                // Saving writes fileinto, redirect and one keep, in that order; with both boxes
                // checked the keep follows redirect, so only Keep Copy2 is checked when read back.
                if( ( (i + 1) < fActs.length) && fActs[i+1].getCommandName().equals("keep")) {
		    if (_newFilterLogger.isLoggable(Level.FINE))
			_newFilterLogger.fine("checking keep checkbox");
            	    getKeepCopy1Child().setState(true);
                    i++;
                }
            } else if(action.equals("redirect")) {
		// A redirect at the mobile index is stored as a one-element advanced-action vector, which
		// _addFilterToList appends again on save.
		if( i == mobileAction) {
		    addActs = new Vector();
		    addActs.add(fActs[i]);
		    model.setAdvancedActions(addActs);
		    if (_newFilterLogger.isLoggable(Level.FINE))
			_newFilterLogger.fine("newFVB:edit:setting advanced action vector");
		} else {
		    if (_newFilterLogger.isLoggable(Level.FINE))
			_newFilterLogger.fine("newFVB:edit:setting fwd email checkbox");
		    getFwdEmailActionChild().setState(true);
		    getEmailAddrChild().setValue(fActs[i].getArgument());
		    if( ( (i + 1) < fActs.length) && fActs[i+1].getCommandName().equals("keep")) {
			getKeepCopy2Child().setState(true);
			i++;
		    }
		}
            } else if(action.equals("discard")) {
		if (_newFilterLogger.isLoggable(Level.FINE))
		    _newFilterLogger.fine("newFVB:edit:setting discard checkbox");
            	// Discard sets only its checkbox; on save, a checked discard replaces every other
            	// basic action.
            	getDiscardActionChild().setState(true);
            }
        }
	_newFilterLogger.exiting(CLASS_NAME, "fillFilterValues()");
    }

    /**
     * Runs before the page is rendered: it resolves the request context, reloads the filter model,
     * and records whether the form is for a new or an existing filter.
     */
    public void beginComponentDisplay(DisplayEvent event) throws ModelControlException {
	_newFilterLogger.entering(CLASS_NAME, "beginComponentDisplay()");
	if(_reqCtx == null) {
	    _reqCtx = getRequestContext();
	}

	ServletRequest request = _reqCtx.getRequest();
	// The "New" attribute is set by the page that opens this form for a new filter, and by
	// _addFilterToList before it redisplays after a duplicate name.
	String isNew = (String)request.getAttribute("New");
	model = UWCUserHelper.getMailFilterModel(_reqCtx);
	// Clearing both advanced vectors first means that fillFilterValues, in edit mode, is the only
	// source of their contents for this display.
	model.setAdvancedConditions(null);
	model.setAdvancedActions(null);
	HashMap fsValues = new HashMap();

	// No "New" attribute means edit mode, whether reached from the filter list or from a redisplay
	// after an error.
	if(isNew == null) {
	    creatingFilter = false;
	    // Either from filter List or error.
    	    try {
        	// If "Edit" is missing or not a number, the parse fails silently and curFilterIndex
        	// keeps its current value, which the constructor sets to 0.
        	String index = (String)request.getAttribute("Edit");
        	curFilterIndex = Integer.parseInt(index);
		if(_newFilterLogger.isLoggable(Level.FINE))
		    _newFilterLogger.fine("in Newfvb:edit is true, index = "+curFilterIndex);
            } catch (Exception e) {
            }

      	    // The index must fall within the model's filter list; the record at that position
      	    // becomes the one being edited and saved.
      	    editFilter = model.getFilterList()[curFilterIndex];
	    fillFilterValues();

	    // Saving these three entries lets _saveHandler, on the next request, know the mode, the
	    // original record and its position without request attributes.
	    fsValues.put(FILTER_MODE, "edit");
	    fsValues.put(EDIT_FILTER, editFilter);
	    fsValues.put(CUR_FILTER_INDEX, new Integer(curFilterIndex));

	} else {
	    creatingFilter = true;
	    fsValues.put(FILTER_MODE, "new");
	}

	// The map replaces any state left over from an earlier display of this page.
	model.setFilterStateInfo(fsValues);
	_newFilterLogger.exiting(CLASS_NAME, "beginComponentDisplay()");
    }

    /**
     * Turns one form row into a header condition over the comma-separated header names. An unknown
     * match type keeps the non-negated ":contains" default, and the negative forms share the
     * positive operator with the negation flag set.
     */
    private FilterCondition _getFilterCondition(String hdrStrNew,
						String cond, String defVal) {
	_newFilterLogger.entering(CLASS_NAME, "_getFilterCondition()");

	String[] hdrStringNew = hdrStrNew.split(",");
        String comp = new String(":contains");
        boolean isNeg = false;

        String field = "header";
        if(cond.equals(FilterConstants.MATCHTYPE_CONTAINS)) {
            comp = ":contains";
            isNeg = false;
        } else if(cond.equals(FilterConstants.MATCHTYPE_DOES_NOT_CONTAIN)) {
            comp = ":contains";
            isNeg = true;
        } else if(cond.equals(FilterConstants.MATCHTYPE_IS)) {
            comp = ":is";
            isNeg = false;
        } else if(cond.equals(FilterConstants.MATCHTYPE_IS_NOT)) {
            comp = ":is";
            isNeg = true;
        } else if(cond.equals(FilterConstants.MATCHTYPE_BEGINS_WITH)) {
            comp = ":matches";
            isNeg = false;
	    defVal = _escapeWildCards(defVal);
            defVal = defVal + "*";
        } else if(cond.equals(FilterConstants.MATCHTYPE_ENDS_WITH)) {
            // Ends-with works the same way but puts the star in front, so "x?" becomes "*\x?" with
            // the escape before the question mark: "*x\?".
            comp = ":matches";
            isNeg = false;
	    defVal = _escapeWildCards(defVal);
            defVal = "*" + defVal;
        } else if(cond.equals(FilterConstants.MATCHTYPE_MATCHES)) {
            comp = ":matches";
            isNeg = false;
        }

        // A single value is matched against every header in the list.
        String[] userVal = {defVal};

        FilterCondition fc = new FilterCondition(field, hdrStringNew, comp, userVal, isNeg);

	_newFilterLogger.exiting(CLASS_NAME, "_getFilterCondition()");
        return fc;
    }

    /**
     * Puts a backslash before each '*' and '?', so "50%?" becomes "50%\?". Other characters pass
     * through unchanged, and an empty string returns empty.
     */
    private String _escapeWildCards(String input) {
	NonSyncStringBuffer strBuf = new NonSyncStringBuffer();
	char inChar = ' ';

	for( int i=0; i<input.length(); i++ ) {
	    inChar = input.charAt(i);
	    if( inChar == '*' || inChar == '?' ) {
		strBuf.append('\\');
	    }
	    strBuf.append(inChar);
	}
	return strBuf.toString();
    }

    /**
     * Builds a FilterRecord from the submitted form and the model's advanced vectors, then adds it
     * in create mode or replaces the record at curFilterIndex in edit mode. A name already in the
     * sieve stops this and redisplays the page instead.
     */
    private void _addFilterToList() {
	_newFilterLogger.entering(CLASS_NAME, "_addFilterToList()");
	String fName = (String)getFilterNameChild().getValue();
	String condSel = (String)getConditionSelectChild().getValue();
	FilterRecord fRec = null;


	// A name already in the sieve is a duplicate when creating, or when editing under a changed
	// name; keeping the edited filter's own name passes.
	if(model.sieveContains(fName) && (creatingFilter || (((editFilter != null) && !(fName.equals(editFilter.getName()))))) ) {
	    RequestContext requestContext = getRequestContext();
	    ServletRequest request = requestContext.getRequest();

	    // These attributes make beginComponentDisplay, on the redisplay, rebuild the same new or
	    // edit mode.
	    if(creatingFilter) {
		request.setAttribute("New","Filter");
	    } else {
        	request.setAttribute("Edit", String.valueOf(curFilterIndex));
	    }

	    // The radio index is set back from the submitted condition choice so the redisplayed form
	    // shows the same selection.
	    if(condSel != null && condSel.length() > 0 ) {
		if(condSel.equals("ALL")) {
		    getRadioIndexChild().setValue("0");
		}

		if(condSel.equals("SPAM")) {
		    getRadioIndexChild().setValue("1");
		}

		if(condSel.equals("HEADER")) {
		    getRadioIndexChild().setValue("2");
		}
	    }
	    _newFilterLogger.exiting(CLASS_NAME, "_addFilterToList()");
	    duplicateName = true;
	    // The page shows the duplicate-filter prompt through the error pagelet, and duplicateName
	    // tells _saveHandler to stop.
	    forwardToSelf("uwcerror", null, "uwc-mail-options-duplicate-filter-prompt", requestContext);
	    return;
	}

	// A new filter takes the model's next order; an edited one keeps its order and position.
	String order = creatingFilter ? model.getNextOrder() : editFilter.getOrder();
	String filterStatus = (String)getFilterStatusChild().getValue();
	boolean isNeg = false;
	String fType = "DEFAULT_TYPE";
	FilterCondition fConds[] = null;
	Vector addConds = null;
	Vector addActs = null;
	// Remains -65535 when the order is not a number, because the parse failure below is ignored.
	int advActIndex = -65535;

	if (_newFilterLogger.isLoggable(Level.FINE))
	    _newFilterLogger.fine("Creating filter  ---> ");

	// The absolute value drops any earlier disabled sign, so the status chosen on this form alone
	// decides the sign.
	try {
	    advActIndex = Math.abs(Integer.parseInt(order));
	} catch (Exception e) {
	}
	// A disabled filter gets a negative order; for example, order "-4" saved as Enabled becomes
	// "4", and as Disabled becomes "-4".
	if(filterStatus.equals("Disabled"))
	{
	    advActIndex = -advActIndex;
	}

	String oVal = new StringBuffer().append(advActIndex).append("").toString();
	if(_newFilterLogger.isLoggable(Level.FINE))
 	{
	    _newFilterLogger.fine("Order of this Sieve : " + oVal);
	    _newFilterLogger.fine("Condition Sel: " + condSel);
	}

	// For "ALL" and "SPAM", the record holds one predefined condition and its type; for "HEADER",
	// the type stays "DEFAULT_TYPE".
	if(condSel.equals("ALL")) {
	    FilterCondition fc = FilterCondition.getAllTrueCondition();
	    fConds = new FilterCondition[] {fc};
	    fType = fc.getType();
	} else if(condSel.equals("SPAM")) {
	    FilterCondition fc = FilterCondition.getSpamDetectCondition();
	    fConds = new FilterCondition[] {fc};
	    fType = fc.getType();
	} else if(condSel.equals("HEADER")) {
	    String anyAll = (String)getAnyallSelectChild().getValue();
	    FilterCondition fc = null;

	    // This flag becomes the record's boolean argument: true when "all" is selected, false for
	    // "any".
	    if(anyAll.equals("any")) {
		isNeg = false;
	    } else { // all
		isNeg = true;
	    }
	    Vector conds = new Vector();
	    if (_newFilterLogger.isLoggable(Level.FINE))
		_newFilterLogger.fine("in _addfl:getting filterconds");

	    // Each row adds a condition only when its text is non-empty, so empty rows are left out.
	    String consel = (String)getOprSenderChild().getValue();
	    String senderval = (String)getSenderTextChild().getValue();
	    if(senderval != null && senderval.length()>0) {
		fc = _getFilterCondition("From,Sender,Resent-from,Resent-sender,Return-path", consel, senderval);
		conds.add(fc);
	    }

	    consel = (String)getOprRecipChild().getValue();
	    String recipval = (String)getRecipientTextChild().getValue();
	    if(recipval != null && recipval.length() > 0) {
		fc = _getFilterCondition("To,Cc,Bcc,Resent-to,Resent-cc,Resent-bcc", consel, recipval);
	    conds.add(fc);
	    }

	    consel = (String)getOprSubjectChild().getValue();
	    String subjval = (String)getSubjectTextChild().getValue();
	    if(subjval != null && subjval.length() > 0) {
	    fc = _getFilterCondition("Subject, Comments, Keywords", consel, subjval);
	    conds.add(fc);
	    }

	    // Only element 0 of the advanced conditions is used, and only when it is a size condition
	    // rather than the null placeholder or a duration.
	    addConds = model.getAdvancedConditions();

	    if(addConds != null && addConds.elementAt(0) instanceof FilterCondition) {
		conds.add(addConds.elementAt(0));
	    }
		// With only empty rows and no size condition, the array is empty.
		fConds = (FilterCondition[])conds.toArray(new FilterCondition[conds.size()]);
	}

        Vector fActList = new Vector();
        FilterAction fA = null;

	boolean fileToFolderAction = false;
	boolean fwdToEmailAction = false;
	boolean discardAction = false;
	boolean keepCopy = false;

	int actArraySize = 0;
	int mobileIndex = -1;
	if (_newFilterLogger.isLoggable(Level.FINE))
	    _newFilterLogger.fine("in _addfl: getting actionlist");


	// Actions are collected in a fixed order: fileinto, then redirect, then a single keep;
	// fillFilterValues relies on a keep directly following the action it belongs to.
	fileToFolderAction = getDisplayFieldBooleanValue(CHILD_FILE_FOLDER_ACTION);
	if(fileToFolderAction) {
	    String folderName = (String)getSelFolderChild().getValue();
	    fA = new FilterAction("fileinto", folderName);
	    fActList.add(fA);
	    actArraySize++;
	}

	fwdToEmailAction = getDisplayFieldBooleanValue(CHILD_FWD_EMAIL_ACTION);
    if(fwdToEmailAction) {
     	String email = (String)getEmailAddrChild().getValue();
	    fA = new FilterAction("redirect", email);
        fActList.add(fA);
	    actArraySize++;
	}

	// Either keep checkbox adds only one keep action, even when both are checked.
	keepCopy = getDisplayFieldBooleanValue(CHILD_KEEP_COPY1) || getDisplayFieldBooleanValue(CHILD_KEEP_COPY2);
	if(keepCopy) {
	    fA = new FilterAction("keep", null);
	    fActList.add(fA);
	    actArraySize++;
	    if (_newFilterLogger.isLoggable(Level.FINE))
		_newFilterLogger.fine("added keep action for "+fName);
	}

	discardAction = getDisplayFieldBooleanValue(CHILD_DISCARD_ACTION);
	if(_newFilterLogger.isLoggable(Level.FINE))
	    _newFilterLogger.fine("ffAct="+fileToFolderAction+",keep="+keepCopy+",discAct="+discardAction);
	// Discard replaces the actions collected so far, but an advanced action below is still
	// appended after it.
	if(discardAction) {
	    // we will ignore all the other actions
	    fActList = new Vector();
	    actArraySize = 0;
	    fA = new FilterAction("discard", null);
	    fActList.add(fA);
	    actArraySize++;
	if (_newFilterLogger.isLoggable(Level.FINE))
	    _newFilterLogger.fine("adding discard action for "+fName);
	}

	// Only element 0 of the advanced actions is appended, and its position is saved as the mobile
	// index.
	addActs = model.getAdvancedActions();
	if(addActs != null) {
	    fActList.add(addActs.elementAt(0));
	    actArraySize++;
	    // For example, fileinto plus keep plus an advanced action gives three actions with mobile
	    // index 2; without an advanced action it stays -1.
	    mobileIndex = actArraySize - 1;
	}

	fA = null;
	FilterAction[] fActs = null;
	fActs = (FilterAction[])fActList.toArray(new FilterAction[fActList.size()]);

	// The order string carries both position and enabled state, and the boolean from the any/all
	// choice goes with the conditions and actions.
	fRec = new FilterRecord( fName, oVal, isNeg, fConds, fActs, getRequestContext());

	fRec.setType(fType);
	// Stored so that fillFilterValues can tell the advanced redirect from the forward-to-email
	// action when the filter is edited again.
	fRec.setMobileIndex(mobileIndex);
    if(_newFilterLogger.isLoggable(Level.FINE) && addConds != null)
	_newFilterLogger.fine("NEWFvb: to check advc:size = "+addConds.size());

	// The last element of the advanced conditions holds the timed duration, or null when none was
	// set. A duration wraps the record in a TimedFilter before it is added or replaced.
	if((addConds != null) && (addConds.lastElement() instanceof DateContainer)) {
	    // The duration comes from the last element of the vector that fillFilterValues or the
	    // advanced-condition step filled in.
	    DateContainer dateCont = (DateContainer)addConds.lastElement();
	    fRec = new TimedFilter(fRec, dateCont, getRequestContext());
	}
	// The record is changed only in the model here; _saveHandler then regenerates and stores the
	// sieve.
	if(creatingFilter) {
	    model.addFilter(fRec);
	} else {
	    model.replaceFilter(curFilterIndex, fRec);
	}
	_newFilterLogger.exiting(CLASS_NAME, "_addFilterToList()");
	return;
    }

    /**
     * Puts the non-null message details into page-session attributes for the error pagelet, then
     * redisplays this page using the given context, or the framework's current one when it is
     * null.
     */
    private void forwardToSelf(String errorType, String errorMsgKey, String errorCode, RequestContext requestContext){
	_newFilterLogger.entering(CLASS_NAME, "forwardToSelf()");

	if( null != errorType )
	    setPageSessionAttribute("uwcpageerrortype", errorType);

	if( null != errorCode )
	    setPageSessionAttribute("uwcerrorcode", errorCode);

	if( null != errorMsgKey )
	    setPageSessionAttribute("uwcerrormsgkey",
						   errorMsgKey);


	// Log a line specifying the err msg attribs that will be consumed by the UWCErrorPageletView
	if(_newFilterLogger.isLoggable(Level.WARNING))
	    _newFilterLogger.warning("errorPlugin: forwardTo with ERROR TYPE: "+errorType+"  ERROR CODE: "+errorCode+"  ERROR MSG KEY: "+errorMsgKey);

	// The exit is logged before forwarding, in both branches, so the log line is written before
	// control leaves for rendering.
	if( null != requestContext){
	_newFilterLogger.exiting(CLASS_NAME, "forwardToSelf()");
	    forwardTo(requestContext);
	}
	else {
	    _newFilterLogger.exiting(CLASS_NAME, "forwardToSelf()");
	    forwardTo();
	}
    }
}
