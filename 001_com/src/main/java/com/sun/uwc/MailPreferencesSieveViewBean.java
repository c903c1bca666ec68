/*
 * Drives the mail filter (Sieve) preferences page. It loads the user's stored sieve rules from the
 * mail preferences model into a filter model, shows them as a selectable list with a preview of
 * the selected filter's first condition, and handles new, edit, delete and select requests.
 * beginDisplay and every handle...Request method first call _initDisplayVars, which fills the
 * request context and filter model and, when the model has no list yet, initializes preferences
 * and parses the stored rules into it. Saving goes the other way: _saveHandler can reorder filters
 * from the accList field, rebuilds the combined sieve text, splits it into rules and writes them
 * back to preferences. It then records a success or error code in page session attributes for the
 * next render.
 */
package com.sun.uwc;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.ViewBeanManager;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.BasicChoiceDisplayField;
import com.meltatra.jato.view.BasicCommandField;
import com.meltatra.jato.view.BasicDisplayField;
import com.meltatra.jato.view.Choice;
import com.meltatra.jato.view.SimpleChoice;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.meltatra.jato.view.html.Button;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCErrorPageletView;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.FilterCondition;
import com.sun.uwc.common.model.FilterRecord;
import com.sun.uwc.common.model.MailFilterModel;
import com.sun.uwc.common.model.MailUserPreferencesModel;
import com.sun.uwc.common.model.TimedFilter;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;
import com.sun.uwc.common.view.FilterActionTiled;
import com.sun.uwc.common.view.FilterConditionTiled;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;

/**
 * Each CHILD_ constant below is registered with a class in registerChildren and built by name in
 * createChildReserved, so a new child needs an entry in both.
 */
public class MailPreferencesSieveViewBean extends ViewBeanBase {


	/* CHILD ID */

	public static final String CHILD_NEW_BUTTON    = "newButton";
	public static final String CHILD_EDIT_BUTTON   = "editButton";
	public static final String CHILD_DEL_BUTTON    = "delButton";
	public static final String CHILD_FILTER_LIST   = "filterList";
	public static final String CHILD_MOVE_UP       = "moveUp";
	public static final String CHILD_MOVE_DN       = "moveDn";
	public static final String CHILD_SAVE_TOP      = "saveTop";
	public static final String CHILD_SAVE_BOTTOM   = "saveBottom";
	public static final String CHILD_FILTER_LIST_DESC = "filterListDesc";
	public static final String CHILD_FILTER_PRV_TITLE = "filterPrvTitle";
	public static final String CHILD_FILTER_SELECT    = "filterSelect";
	public static final String CHILD_FILTER_PRV_TEXT  = "filterPrvText";
	public static final String CHILD_FILTER_CONDITION_TILED1 = "filterConditionTiled1";
	public static final String CHILD_FILTER_ACTION_TILED1 = "filterActionTiled1";
	/**
	 * Position of the selected filter posted back by the page; it starts at "0" and is read as an
	 * int by _updateFilterChoices and handleFilterSelectRequest.
	 */
	public static final String CHILD_SEL_POS              = "selPos";
	/**
	 * This flag and dirtyBit both start at "false"; handleFilterSelectRequest saves only when both
	 * come back true, then resets them.
	 */
	public static final String CHILD_FROM_SAVE_BUTTON     = "fromSaveButton";
	public static final String CHILD_DIRTY_BIT            = "dirtyBit";
	public static final String CHILD_COND1_NAME           = "cond1Name";
	public static final String CHILD_COND1_VAL            = "cond1Val";
	/**
	 * Receives the combined sieve text on the render after a save, or the marker "AllDeleted" when
	 * the last filter was removed.
	 */
	public static final String CHILD_SAVE_SIEVE_LIST      = "saveSieveList";
	public static final String CHILD_TIME_DESC            = "timeDesc";

	/**
	 * Filter order string: _updateDisplayElements writes the model's order here, and a save with
	 * reordering reads it back and passes it to updateFilterOrder.
	 */
	public static final String CHILD_ACC_LIST      = "accList";
	public static final String CHILD_ERR_ALERT     = "errAlert";
        public static final String CHILD_DISABLED_FILTER_MSG     = "disabledFilterMsg";


	public static String filterListDescText = "";
	public static String filterPreviewTitle = "";
	public static String disabledFilterMsg =  "";

	/**
	 * Filter whose first condition is previewed; null when the preferences hold no rules.
	 */
	private FilterRecord    currentFilter;


	public static final String CHILD_MASTER_HEAD = "MasterHead";
	public static final String CHILD_ERRORPLUGIN = "errorPlugin";



	private MailFilterModel      _sieveModel; //filterList model.
	private MailUserPreferencesModel      _prefModel; //user pref model.
	private SimpleChoice[]              filterChoices;
	/**
	 * Snapshot of the model's filter list; null means no filters are loaded, and it is refreshed
	 * after loading and after a delete.
	 */
	private FilterRecord[] _filtList = null;
	/**
	 * Set true when the stored rule array is null or empty, and set back to false by _saveHandler.
	 */
	private boolean _initSieveNone = false;
	/**
	 * Computed in beginDisplay and returned by beginTimedMsgDisplay to decide whether the
	 * timed-filter text renders.
	 */
	private boolean _displayTimedMsg = false;
	/**
	 * Computed in beginDisplay and returned by beginDisabledFilter to decide whether the
	 * disabled-filter text renders.
	 */
	private boolean _displayDisabledFilterMsg = false;

	/* end of CHILD ID */

	/* Generated Error messages id */
	private static final transient String UWC_MAIL_SIEVE_DELETE = "uwc-mail-success-sieve-delete";
	/**
	 * Message codes placed in the "uwcerrorcode" page session attribute after a successful delete
	 * or update.
	 */
	private static final transient String UWC_MAIL_SIEVE_UPDATE = "uwc-mail-success-sieve-update";

	protected static Logger _logger = UWCLogger.getLogger("uwc");
	private static final  String CLASS_NAME = "MailPreferencesSieve";

   /**
    * Set by beginDisplay on every render and filled lazily by _initDisplayVars, which
    * _newEditHandler relies on before it reads the view bean manager and request.
    */
   private RequestContext _requestContext;



	/**
	 * Children are registered first so that later getChild calls can build them through
	 * createChildReserved.
	 */
	public MailPreferencesSieveViewBean () {
		registerChildren();
		this.currentFilter = null;
		this._sieveModel = null;
		this._prefModel = null;
		this._filtList = null;
		this._initSieveNone = false;
		this._displayTimedMsg = false;
		this._displayDisabledFilterMsg = false;
		setDefaultDisplayURL ("/uwc/common/Sieve.jsp");
	} //MailPreferencesSieveViewBean


	/**
	 * utility, refresh display elements from the sieve model
	 */
	private void _updateDisplayElements () {

		// The save flag set by _saveHandler is consumed here, so the sieve text reaches
		// saveSieveList only on the first render after a save. Callers must ensure _filtList is
		// not null.
		this._sieveModel.resetDirty();
		if (this._sieveModel.saveRequested()) {
			this._sieveModel.clearSaveFlag ();
			getSaveSieveListChild().setValue(this._sieveModel.getAccSieve());
		}

		setDisplayFieldValue(CHILD_ACC_LIST, this._sieveModel.getAccOrder());
		this._updateFilterChoices ();
	} //_updateDisplayElements

	/**
	 * Update filter list choices from model
	 */
	private void _updateFilterChoices () {

		// A position past the end, such as one left over from a longer list, is pulled back to the
		// last filter: with 3 filters and selPos 3, index 2 is used.
		int currentIndex = getDisplayFieldIntValue(CHILD_SEL_POS);
		if (currentIndex >= this._filtList.length)
			currentIndex = this._filtList.length - 1;
		this.currentFilter =
			this._filtList[currentIndex];
		// Keeps the model's current index equal to the shown filter, because edit and delete act
		// on the model's index.
		this._sieveModel.setCurFilterIndex(currentIndex);


		int i;

		/*
		 * Rebuild the choices from the current filter list so the
		 * displayed list is up-to-date.
		 */

		this.filterChoices = new SimpleChoice[this._filtList.length];
		String lab = "";

		// Each choice is labelled with the filter name and valued with its order string.
		// beginDisplay treats an order starting with "-" as a disabled filter.
		for (i=0; i<this._filtList.length; i++) {

			SimpleChoice r = new SimpleChoice();
			r.setLabel(this._filtList[i].getName());
			r.setValue(this._filtList[i].getOrder());
			this.filterChoices[i] = r;
		}

		((BasicChoiceDisplayField)getChild(CHILD_FILTER_LIST)).setChoices(
                                (Choice[])this.filterChoices);

	} //_updateFilterChoices


	/**
	 * Finds a filter name by linear search on the order string; with no match it returns a tagged
	 * string, e.g. order "7" gives "INVALID-ORDER:7".
	 */
	private String _getFilterName (String order) {

		for (int i=0; i<this._filtList.length; i++) {
			if (this._filtList[i].getOrder().equals(order)) {
				return this._filtList[i].getName();
			}
		}

		return new StringBuffer().append(
			"INVALID-ORDER:")
                        .append(order).toString();

	} //_getFilterName


	/**
		Handler for Save and delete
	*/

	private void _saveHandler(boolean updateOrderList, boolean deleteRequested) {

		// updateOrderList re-sorts the filters from the posted accList before the sieve text is
		// rebuilt. deleteRequested chooses the delete message and lets the save go on when the
		// list has become null.
		String _errStr  = "";

		// With no list and no delete there is nothing to write. After the last filter is deleted
		// the list is null, and this path writes an empty rule array instead.
		if (this._sieveModel.getFilterList()  == null && !deleteRequested) { // do nothing
			return;
		}

		//refresh filter order using accList order

		this._sieveModel.setDirty();

		if (updateOrderList) {
			String acceptList = getDisplayFieldStringValue(CHILD_ACC_LIST);
			this._sieveModel.updateFilterOrder(acceptList);
		}

		// The combined text holds all rules joined by "::", which the split below relies on.
		this._sieveModel.genAccSieve();
		String accSieve = this._sieveModel.getAccSieve();

		//set the save flag for UI update
		this._sieveModel.setSaveFlag();

		String[] mailSieveRules = null;
		// _initDisplayVars fetches the pref model only when the filter model had no list, so it
		// can still be null here when the list was already loaded.
		if (this._prefModel == null) {
			_logger.warning("mail pref model is null");
			this._prefModel = UWCUserHelper.getMailUserPrefModel(this._requestContext);
		}


		// For example "r1::r2" becomes two rules, each with escaped CR/LF restored by
		// unescape_crlf. A null or empty text becomes a zero-length array, which clears the stored
		// rules.
		if (accSieve != null && accSieve.length() > 0) {
			String[] mRules = accSieve.split("::");
			if (mRules != null && mRules.length > 0) {
				mailSieveRules = new String[mRules.length];
				for (int i=0; i < mRules.length; i++) {
					mailSieveRules[i] = UWCUtils.unescape_crlf(mRules[i]);
				}
			}
		}  else {
			mailSieveRules = new String[0];
		}

		this._prefModel.setMailSieveRuleSource (mailSieveRules);

		_logger.info("-- Updated Sieve Saved in preferences --");

		try {
			// Persists the new rules; on success the info type and the matching delete or update
			// code are set for the error pagelet.
			this._prefModel.updateMailPreferences ();
			setPageSessionAttribute("uwcpageerrortype", "uwcinfo");

			if (deleteRequested) {
				setPageSessionAttribute("uwcerrorcode", UWC_MAIL_SIEVE_DELETE);
			} else {
				setPageSessionAttribute("uwcerrorcode", UWC_MAIL_SIEVE_UPDATE);
			}

		} catch (UWCException ubex) {

			// The filter model's dirty and save flags set above are not rolled back on failure;
			// only the page gets the generic sieve update error code.
			_logger.severe(new StringBuffer().append("[Error:Save Mail Filter - ")
				.append(ubex.getMessage()).toString());

			setPageSessionAttribute("uwcpageerrortype", "uwcerror");
			setPageSessionAttribute("uwcerrorcode", "uwc-common-err-sieve-update");
		}

		this._initSieveNone = false;

	}

 /**
  * Each child name is mapped to its class. The Class objects are looked up once through
  * classForName and cached in the static fields below, so children of the same kind share one
  * lookup.
  */
 private void registerChildren()
 {
  registerChild(CHILD_NEW_BUTTON,  (buttonClass == null) ? (buttonClass = classForName(
                "com.meltatra.jato.view.html.Button")) : buttonClass);

  registerChild(CHILD_EDIT_BUTTON,  (buttonClass == null) ? (buttonClass = classForName(
                "com.meltatra.jato.view.html.Button")) : buttonClass);

  registerChild(CHILD_DEL_BUTTON,  (buttonClass == null) ? (buttonClass = classForName(
                "com.meltatra.jato.view.html.Button")) : buttonClass);

  registerChild(CHILD_FILTER_LIST,  (basicChoiceDisplayFieldClass == null) ? (basicChoiceDisplayFieldClass = classForName(
                "com.meltatra.jato.view.BasicChoiceDisplayField")) : basicChoiceDisplayFieldClass);

  registerChild(CHILD_MOVE_UP,  (basicCommandFieldClass == null) ? (basicCommandFieldClass = classForName(
                "com.meltatra.jato.view.BasicCommandField")) : basicCommandFieldClass);

  registerChild(CHILD_MOVE_DN,  (basicCommandFieldClass == null) ? (basicCommandFieldClass = classForName(
                "com.meltatra.jato.view.BasicCommandField")) : basicCommandFieldClass);

  registerChild(CHILD_SAVE_TOP,  (buttonClass == null) ? (buttonClass = classForName(
                "com.meltatra.jato.view.html.Button")) : buttonClass);

  registerChild(CHILD_SAVE_BOTTOM,  (buttonClass == null) ? (buttonClass = classForName(
                "com.meltatra.jato.view.html.Button")) : buttonClass);

  registerChild(CHILD_FILTER_LIST_DESC,  (basicDisplayFieldClass == null) ? (basicDisplayFieldClass = classForName(
                "com.meltatra.jato.view.BasicDisplayField")) : basicDisplayFieldClass);

  registerChild(CHILD_FILTER_PRV_TITLE,  (basicDisplayFieldClass == null) ? (basicDisplayFieldClass = classForName(
                "com.meltatra.jato.view.BasicDisplayField")) : basicDisplayFieldClass);

  registerChild(CHILD_FILTER_SELECT,  (basicCommandFieldClass == null) ? (basicCommandFieldClass = classForName(
                "com.meltatra.jato.view.BasicCommandField")) : basicCommandFieldClass);

  registerChild(CHILD_FILTER_PRV_TEXT,  (basicDisplayFieldClass == null) ? (basicDisplayFieldClass = classForName(
                "com.meltatra.jato.view.BasicDisplayField")) : basicDisplayFieldClass);

  registerChild(CHILD_FILTER_CONDITION_TILED1,  (filterConditionTiledClass == null) ? (filterConditionTiledClass = classForName(
                "com.sun.uwc.common.view.FilterConditionTiled")) : filterConditionTiledClass);

  registerChild(CHILD_FILTER_ACTION_TILED1,  (filterActionTiledClass == null) ? (filterActionTiledClass = classForName(
                "com.sun.uwc.common.view.FilterActionTiled")) : filterActionTiledClass);

  registerChild(CHILD_SEL_POS,  (basicDisplayFieldClass == null) ? (basicDisplayFieldClass = classForName(
                "com.meltatra.jato.view.BasicDisplayField")) : basicDisplayFieldClass);

  registerChild(CHILD_FROM_SAVE_BUTTON,  (basicDisplayFieldClass == null) ? (basicDisplayFieldClass = classForName(
                "com.meltatra.jato.view.BasicDisplayField")) : basicDisplayFieldClass);

  registerChild(CHILD_DIRTY_BIT,  (basicDisplayFieldClass == null) ? (basicDisplayFieldClass = classForName(
                "com.meltatra.jato.view.BasicDisplayField")) : basicDisplayFieldClass);

  registerChild(CHILD_COND1_NAME,  (basicDisplayFieldClass == null) ? (basicDisplayFieldClass = classForName(
                "com.meltatra.jato.view.BasicDisplayField")) : basicDisplayFieldClass);

  registerChild(CHILD_COND1_VAL,  (basicDisplayFieldClass == null) ? (basicDisplayFieldClass = classForName(
                "com.meltatra.jato.view.BasicDisplayField")) : basicDisplayFieldClass);

  registerChild(CHILD_SAVE_SIEVE_LIST,  (basicDisplayFieldClass == null) ? (basicDisplayFieldClass = classForName(
                "com.meltatra.jato.view.BasicDisplayField")) : basicDisplayFieldClass);

  registerChild(CHILD_TIME_DESC,  (basicDisplayFieldClass == null) ? (basicDisplayFieldClass = classForName(
                "com.meltatra.jato.view.BasicDisplayField")) : basicDisplayFieldClass);

  registerChild(CHILD_ACC_LIST,  (basicDisplayFieldClass == null) ? (basicDisplayFieldClass = classForName(
                "com.meltatra.jato.view.BasicDisplayField")) : basicDisplayFieldClass);

  registerChild(CHILD_ERR_ALERT,  (basicDisplayFieldClass == null) ? (basicDisplayFieldClass = classForName(
                "com.meltatra.jato.view.BasicDisplayField")) : basicDisplayFieldClass);

  registerChild(CHILD_DISABLED_FILTER_MSG,  (basicDisplayFieldClass == null) ? (basicDisplayFieldClass = classForName(
                "com.meltatra.jato.view.BasicDisplayField")) : basicDisplayFieldClass);

  registerChild(CHILD_MASTER_HEAD, (masterHeadPageletViewClass == null) ? (masterHeadPageletViewClass = classForName(
                "com.sun.uwc.MasterHeadPageletView")) : masterHeadPageletViewClass);

  registerChild(CHILD_ERRORPLUGIN, (uwcErrorPageletViewClass == null) ? (uwcErrorPageletViewClass = classForName(
                "com.sun.uwc.common.UWCErrorPageletView")) : uwcErrorPageletViewClass);
 }

 /**
  * Filled on the first registerChildren call and reused by every later instance.
  */
 private static Class buttonClass;
 private static Class basicChoiceDisplayFieldClass;
 private static Class basicCommandFieldClass;
 private static Class basicDisplayFieldClass;
 private static Class filterConditionTiledClass;
 private static Class filterActionTiledClass;
 private static Class masterHeadPageletViewClass;
 private static Class uwcErrorPageletViewClass;

 /**
  * The framework calls this when a registered child is first requested. Names are matched by
  * string equality, button and field labels come from the "uwc-mail-options-" resource keys for
  * the current request, and unknown names go to the superclass.
  */
 protected View createChildReserved(String name)
 {
  if (name.equals(CHILD_NEW_BUTTON))
  {
   Button c = new Button(this,
                         CHILD_NEW_BUTTON,
                         UWCUserHelper.getLocalizedLabel(_requestContext, 
                                                         "new-button-label", 
                                                         "uwc-mail-options-"));
   return c;
  }
  else
  if (name.equals(CHILD_EDIT_BUTTON))
  {
   Button c = new Button(this,
                         CHILD_EDIT_BUTTON,
                         UWCUserHelper.getLocalizedLabel(_requestContext, 
                                                         "edit-button-label", 
                                                         "uwc-mail-options-"));
   return c;
  }
  else
  if (name.equals(CHILD_DEL_BUTTON))
  {
   Button c = new Button(this,
                         CHILD_DEL_BUTTON,
                         UWCUserHelper.getLocalizedLabel(_requestContext, 
                                                         "delete-button-label", 
                                                         "uwc-mail-options-"));
   return c;
  }
  else
  if (name.equals(CHILD_FILTER_LIST))
  {
   // A single-select list; its choices are replaced by _updateFilterChoices once the filters are
   // known.
   BasicChoiceDisplayField c = new BasicChoiceDisplayField(this,
                         CHILD_FILTER_LIST);
   c.setAllowMultipleValues(false);
   c.setChoices((Choice[])filterChoices);
   return c;
  }
  else
  if (name.equals(CHILD_MOVE_UP))
  {
   BasicCommandField c = new BasicCommandField(this,
                         CHILD_MOVE_UP);
   c.setValue(UWCUserHelper.getLocalizedLabel(_requestContext, 
                                              "moveup-button-label", 
                                              "uwc-mail-options-"));
   return c;
  }
  else
  if (name.equals(CHILD_MOVE_DN))
  {
   BasicCommandField c = new BasicCommandField(this,
                         CHILD_MOVE_DN);
   c.setValue(UWCUserHelper.getLocalizedLabel(_requestContext, 
                                              "movedn-button-label", 
                                              "uwc-mail-options-"));
   return c;
  }
  else
  if (name.equals(CHILD_SAVE_TOP))
  {
   Button c = new Button(this,
                         CHILD_SAVE_TOP,
                         UWCUserHelper.getLocalizedLabel(_requestContext, 
                                                         "save-button-label", 
                                                         "uwc-mail-options-"));
   return c;
  }
  else
  if (name.equals(CHILD_SAVE_BOTTOM))
  {
   Button c = new Button(this,
			CHILD_SAVE_BOTTOM,
			UWCUserHelper.getLocalizedLabel(_requestContext, 
							"save-button-label", 
							"uwc-mail-options-"));
   return c;
  }
  else
  if (name.equals(CHILD_FILTER_LIST_DESC))
  {
   BasicDisplayField c = new BasicDisplayField(this,
                         CHILD_FILTER_LIST_DESC);
   c.setValue(UWCUserHelper.getLocalizedLabel(_requestContext, 
                                              "list-description", 
                                              "uwc-mail-options-"));
   return c;
  }
  else
  if (name.equals(CHILD_FILTER_PRV_TITLE))
  {
   BasicDisplayField c = new BasicDisplayField(this,
                         CHILD_FILTER_PRV_TITLE);
   c.setValue(UWCUserHelper.getLocalizedLabel(_requestContext, 
                                              "preview-title", 
                                              "uwc-mail-options-"));
   return c;
  }
  else
  if (name.equals(CHILD_FILTER_SELECT))
  {
   BasicCommandField c = new BasicCommandField(this,
                         CHILD_FILTER_SELECT);
   return c;
  }
  else
  if (name.equals(CHILD_FILTER_PRV_TEXT))
  {
   BasicDisplayField c = new BasicDisplayField(this,
                         CHILD_FILTER_PRV_TEXT);
   return c;
  }
  else
  if (name.equals(CHILD_FILTER_CONDITION_TILED1))
  {
   FilterConditionTiled c = new FilterConditionTiled(this,
                         CHILD_FILTER_CONDITION_TILED1);
   return c;
  }
  else
  if (name.equals(CHILD_FILTER_ACTION_TILED1))
  {
   FilterActionTiled c = new FilterActionTiled(this,
                         CHILD_FILTER_ACTION_TILED1);
   return c;
  }
  else
  if (name.equals(CHILD_SEL_POS))
  {
   // Default "0" selects the first filter when the page has not posted a position.
   BasicDisplayField c = new BasicDisplayField(this,
                         CHILD_SEL_POS);
		c.setValue("0");
   return c;
  }
  else
  if (name.equals(CHILD_FROM_SAVE_BUTTON))
  {
   // Default "false" keeps handleFilterSelectRequest from saving unless the page sets this flag.
   BasicDisplayField c = new BasicDisplayField(this,
                         CHILD_FROM_SAVE_BUTTON);
                c.setValue("false");
   return c;
  }
  else
  if (name.equals(CHILD_DIRTY_BIT))
  {
   // Default "false"; a select request saves only when the page marks the data dirty as well as
   // setting fromSaveButton.
   BasicDisplayField c = new BasicDisplayField(this,
                         CHILD_DIRTY_BIT);
                c.setValue("false");
   return c;
  }
  else
  if (name.equals(CHILD_COND1_NAME))
  {
   BasicDisplayField c = new BasicDisplayField(this,
                         CHILD_COND1_NAME);
   return c;
  }
  else
  if (name.equals(CHILD_COND1_VAL))
  {
   BasicDisplayField c = new BasicDisplayField(this,
                         CHILD_COND1_VAL);
   return c;
  }
  else
  if (name.equals(CHILD_SAVE_SIEVE_LIST))
  {
   BasicDisplayField c = new BasicDisplayField(this,
                         CHILD_SAVE_SIEVE_LIST);
   return c;
  }
  else
  if (name.equals(CHILD_TIME_DESC))
  {
   BasicDisplayField c = new BasicDisplayField(this,
                         CHILD_TIME_DESC);
   return c;
  }
  else
 if (name.equals(CHILD_ACC_LIST))
 {
  BasicDisplayField c = new BasicDisplayField(this,
                        CHILD_ACC_LIST);
  // Placeholder until _updateDisplayElements writes the model's real order string.
  c.setValue("initval");
  return c;
 }
 else
 if (name.equals(CHILD_ERR_ALERT))
 {
  BasicDisplayField c = new BasicDisplayField(this,
                        CHILD_ERR_ALERT);
  c.setValue("false");
  return c;
 } else
 if (name.equals(CHILD_DISABLED_FILTER_MSG))
 {
  BasicDisplayField c = new BasicDisplayField(this,
                        CHILD_DISABLED_FILTER_MSG);
   return c;
 }
 else
 if (name.equals(CHILD_MASTER_HEAD))
 {
  // Points the masthead's help link at the options topics page.
  MasterHeadPageletView c = new MasterHeadPageletView(this,
							CHILD_MASTER_HEAD);
  c.setHelpContext("/options/topics.html");
  return c;
 }
 else
 if (name.equals(CHILD_ERRORPLUGIN))
 {
  UWCErrorPageletView c = new UWCErrorPageletView(this,
                         CHILD_ERRORPLUGIN);
  return c;
 }
  else
  return super.createChildReserved(name);
 }

 public Button getNewButtonChild()
 {
  return (Button)getChild(CHILD_NEW_BUTTON);
 }

 public Button getEditButtonChild()
 {
  return (Button)getChild(CHILD_EDIT_BUTTON);
 }

 public Button getDelButtonChild()
 {
  return (Button)getChild(CHILD_DEL_BUTTON);
 }

 public BasicChoiceDisplayField getFilterListChild()
 {
  return (BasicChoiceDisplayField)getChild(CHILD_FILTER_LIST);
 }

 public BasicCommandField getMoveUpChild()
 {
  return (BasicCommandField)getChild(CHILD_MOVE_UP);
 }

 public BasicCommandField getMoveDnChild()
 {
  return (BasicCommandField)getChild(CHILD_MOVE_DN);
 }

 public Button getSaveTopChild()
 {
  return (Button)getChild(CHILD_SAVE_TOP);
 }

 public Button getSaveBottomChild()
 {
  return (Button)getChild(CHILD_SAVE_BOTTOM);
 }

 public BasicDisplayField getFilterListDescChild()
 {
  return (BasicDisplayField)getChild(CHILD_FILTER_LIST_DESC);
 }

 public BasicDisplayField getFilterPrvTitleChild()
 {
  return (BasicDisplayField)getChild(CHILD_FILTER_PRV_TITLE);
 }

 public BasicCommandField getFilterSelectChild()
 {
  return (BasicCommandField)getChild(CHILD_FILTER_SELECT);
 }

 public BasicDisplayField getFilterPrvTextChild()
 {
  return (BasicDisplayField)getChild(CHILD_FILTER_PRV_TEXT);
 }

 public FilterConditionTiled getFilterConditionTiled1Child()
 {
  return (FilterConditionTiled)getChild(CHILD_FILTER_CONDITION_TILED1);
 }

 public FilterActionTiled getFilterActionTiled1Child()
 {
  return (FilterActionTiled)getChild(CHILD_FILTER_ACTION_TILED1);
 }

 public BasicDisplayField getSelPosChild()
 {
  return (BasicDisplayField)getChild(CHILD_SEL_POS);
 }

 public BasicDisplayField getFromSaveButtonChild()
 {
  return (BasicDisplayField)getChild(CHILD_FROM_SAVE_BUTTON);
 }

 public BasicDisplayField getDirtyBitChild()
 {
  return (BasicDisplayField)getChild(CHILD_DIRTY_BIT);
 }

 public BasicDisplayField getCond1NameChild()
 {
  return (BasicDisplayField)getChild(CHILD_COND1_NAME);
 }
 public BasicDisplayField getCond1ValChild()
 {
  return (BasicDisplayField)getChild(CHILD_COND1_VAL);
 }

 public BasicDisplayField getSaveSieveListChild()
 {
  return (BasicDisplayField)getChild(CHILD_SAVE_SIEVE_LIST);
 }

  public BasicDisplayField getTimeDescChild()
 {
  return (BasicDisplayField)getChild(CHILD_TIME_DESC);
 }
 public BasicDisplayField getAccListChild()
 {
  return (BasicDisplayField)getChild(CHILD_ACC_LIST);
 }

 public BasicDisplayField getErrAlertChild()
 {
  return (BasicDisplayField)getChild(CHILD_ERR_ALERT);
 }

 public BasicDisplayField getDisabledFilterMsgChild()
 {
  return (BasicDisplayField)getChild(CHILD_DISABLED_FILTER_MSG);
 }


 /**
  * Null when there are no filters or before _initDisplayVars has run.
  */
 public FilterRecord getCurrentFilter () {
  return this.currentFilter;
 }

 /**
  * Null until _initDisplayVars has fetched the filter model.
  */
 public MailFilterModel getModel()
 {
  return this._sieveModel;
 }
 
 /**
  * Returns false only when the stored rules fail to parse, after setting the error page
  * attributes. It throws ModelControlException when mail preferences cannot be initialized, and
  * returns true otherwise.
  */
 private boolean _initDisplayVars () throws ModelControlException {

	 String METHOD = "_initDisplayVars";
	 _logger.entering (CLASS_NAME, METHOD);
   if (_requestContext == null)
       this._requestContext = getRequestContext();
	 if (this._sieveModel == null)
		 this._sieveModel = UWCUserHelper.getMailFilterModel (_requestContext);
	 // When the filter model already holds a list, preferences are not read again and the block
	 // below is skipped.
	 this._filtList = this._sieveModel.getFilterList();
	 if (this._filtList == null) {
		 //need to initialize the pref model if it is null
		 if (this._prefModel == null) {
			 this._prefModel =
				 UWCUserHelper.getMailUserPrefModel(this._requestContext);
			 // The session flag "meInitialized" is checked first and
			 // "UWCMailPreferencesInitialized" second; only the exact value "true" skips
			 // initialization, so an absent flag or any other value calls
			 // initializeMailPreferences.
			 String prefInited = (String)this._requestContext.getRequest().getSession(false).getAttribute
			 ("meInitialized");
                         if (prefInited == null) { //fall back to the other init flag
			     prefInited = (String)this._requestContext.getRequest().getSession(false).getAttribute
				("UWCMailPreferencesInitialized");
                         }
                         _logger.info("Mail Preferences Init status - " +prefInited);
			 if (prefInited == null || (prefInited != null && !prefInited.equals("true"))) {
				 try {
					 this._prefModel.initializeMailPreferences ();
				 } catch (UWCException uex) {
				         String _errStr = "Error:_initDisplayVars - Failed to init mail preferences - " +uex.getMessage();
					 _logger.severe(_errStr);
					 throw new ModelControlException(uex.getMessage());
				 }
			 }
		 }

		 //load sieve from preferences
		 String[] prefSieve = this._prefModel.getMailSieveRuleSource();
		 // No stored rules leaves _filtList null, so beginDisplay shows the "none" caption.
		 if (prefSieve == null || (prefSieve!= null && prefSieve.length == 0)) {
			 this._initSieveNone = true;
			 this.currentFilter = null;
		 } else {
		     try {
			 _logger.info("Obtained sieve rules in prefs, loading ---");
			 this._sieveModel.loadFilterList (prefSieve);
		     } catch (IllegalArgumentException ignored) {
		         // Malformed rules are reported on the page, and the false return makes the caller
		         // stop before any display or handling.
		         setPageSessionAttribute("uwcpageerrortype", "uwcerror");
		         setPageSessionAttribute("uwcerrorcode","uwc-mail-options-invalid-sieve-format-mesg");
		         return false;
		     }
		     // Marks the model changed after loading and takes a fresh snapshot of the list it
		     // built.
		     this._sieveModel.setDirty();
		     this._filtList = this._sieveModel.getFilterList();
		     if (this._filtList != null && this._filtList.length > 0)
			   this.currentFilter = this._filtList[0];
		 }
	 }


	 // Covers the case where the list was already loaded, so the block above never picked a
	 // current filter.
	 if (this._filtList != null && this._filtList.length > 0 && this.currentFilter == null) {
		 this.currentFilter = this._filtList[0];
	 }
	
	 // These fields are static and shared by every instance of this bean; createChildReserved
	 // looks the labels up for its own request instead of reading them.
	 this.filterListDescText = UWCUserHelper.getLocalizedLabel(_requestContext, 
								   "list-description", 
								   "uwc-mail-options-");

	 this.filterPreviewTitle = UWCUserHelper.getLocalizedLabel(_requestContext, 
								   "preview-title", 
								   "uwc-mail-options-");

	 _logger.exiting (CLASS_NAME, METHOD);
	 return true;
 }

 /**
	 Display the sieve filter page.
 */
 public void beginDisplay (DisplayEvent event)  throws ModelControlException
 {

    // Refreshed on every render because the request changes between displays.
    _requestContext = getRequestContext();

		//anonymous user cannot access this page
		if (UWCUserHelper.isAnonymous(_requestContext)) {
            // Anonymous users are sent to the default view and nothing on this page is prepared.
            UWCApplicationHelper.redirectToDefaultView(_requestContext, 
                false);
            return;
		}

		//first get the sieve model
		if (!_initDisplayVars ()) {
			return;
		}

		if (this._filtList != null) {

			this._updateDisplayElements();

			// An order string beginning with "-" (e.g. "-2") marks the filter disabled and turns
			// on the disabled-filter message.
			this._displayDisabledFilterMsg =  currentFilter.getOrder().startsWith ("-")?true:false;
			if (this._displayDisabledFilterMsg) {
			    String disabledMaskDesc = UWCUserHelper.getLocalizedLabel(_requestContext, 
										      "disabledFilterMessage", 
										      "uwc-mail-options-");

			    getDisabledFilterMsgChild().setValue (disabledMaskDesc);
			}

			FilterCondition[] filterConds = this.currentFilter.getConditionList();
			String condDesc="";
			String condValue = "";

			// Only the first condition is previewed. The all-incoming and spam-detect types show a
			// fixed label with an empty value; every other type shows header, operator and the
			// first field value.
			if (filterConds[0].getType() == "ALL_INCOMING_MESG") {
				condDesc = UWCUserHelper.getLocalizedLabel(_requestContext, 
									   "all-incoming-mesg-label", 
									   "uwc-mail-options-");
			} else if (filterConds[0].getType() == "SPAM_DETECT") {
				condDesc = UWCUserHelper.getLocalizedLabel(_requestContext, 
									   "spam-detect-label", 
									   "uwc-mail-options-");

			} else {
				// Header names and the operator are mapped to their displayed wording for this
				// request.
				String header = UWCUtils.mapFieldName(_requestContext, filterConds[0].getFieldNameList());
				//need to map to what is displayed
				String operation = UWCUtils.mapOperator(_requestContext, filterConds[0]);

				condValue = filterConds[0].getFieldValueList() [0];

				// Builds "header operator: ", e.g. header "From" and operator "contains" give
				// "From contains: ", with the value shown in a separate field.
				condDesc = new StringBuffer().append(
					header).append(" ").append(
					operation).append(": ").toString();

				//check for timedFilter
				this._displayTimedMsg = false;
				if (this.currentFilter instanceof TimedFilter) {
					this._displayTimedMsg = true;
					String timeDesc = UWCUserHelper.getLocalizedLabel(_requestContext, 
											  "timedMsg-text", 
											  "uwc-mail-options-");

					getTimeDescChild().setValue(timeDesc);
				}
			}

			getCond1NameChild().setValue (condDesc);
			getCond1ValChild().setValue (condValue);
		} else {
			// With no filters the preview shows the localized "none" caption and an empty value.
			getCond1NameChild().setValue (
				UWCUserHelper.getLocalizedStringLabel(_requestContext, 
								      "uwc-mail-options-none-caption"));
			getCond1ValChild().setValue ("");
		}


 } //beginDisplay


 //return true if we should display a "timed" message
 public boolean beginTimedMsgDisplay(ChildDisplayEvent event)
        throws ServletException, IOException {

        // The framework calls this before rendering the timed-message child; false hides it. The
        // value is only meaningful after beginDisplay has run.
        return this._displayTimedMsg;
 }

 public boolean beginDisabledFilter(ChildDisplayEvent event)
        throws ServletException, IOException {

        // Returns the flag computed in beginDisplay; false hides the disabled-filter message.
        return this._displayDisabledFilterMsg;
 }
 
 public boolean beginCalendarTabDisplay (ChildDisplayEvent event)
 {
     // The calendar tab is rendered only when the calendar service is enabled for the user.
     return UWCUserHelper.isCalendarEnabled(getRequestContext());
 }

	/**
	 * Opens the filter editor in "New" mode once the model is ready.
	 */
	public void handleNewButtonRequest(RequestInvocationEvent event)
        throws Exception {

		if (!_initDisplayVars ())
			return;

		_newEditHandler ("New");
	} //handleNewButtonRequest



	public void handleFilterSelectRequest(RequestInvocationEvent event)
        throws Exception {

		if (!_initDisplayVars ())
			return;

		// A missing list or an out-of-range position makes the handler return without forwarding
		// anywhere.
		int currentIndex = getDisplayFieldIntValue(CHILD_SEL_POS);

		if (this._filtList == null || currentIndex < 0 || currentIndex >= this._filtList.length)
			return;
		this.currentFilter =
			this._filtList[currentIndex];

		this._sieveModel.setCurFilterIndex (currentIndex);

		//check if the previous request was from clicking save
		//do this _only_ when dirty

		boolean fromSave = getDisplayFieldBooleanValue(CHILD_FROM_SAVE_BUTTON);
		boolean isDirty = getDisplayFieldBooleanValue(CHILD_DIRTY_BIT);

		// Saves with reordering only when the page reported both a save click and unsaved changes;
		// both fields are reset afterwards so the next select does not save again.
		if (fromSave && isDirty) {
			_logger.info("inside handlefilter: save is clicked and dirty");
			this._saveHandler(true, false); //no delete
			setDisplayFieldValue(CHILD_FROM_SAVE_BUTTON, "false");
			setDisplayFieldValue(CHILD_DIRTY_BIT, "false");
		}

		// Renders the page again through the parent view bean with the newly selected filter.
		getParentViewBean().forwardTo(getRequestContext() );

	} //handleFilterSelectRequest


	/**
	 * Passes the mode as a request attribute, either "New" = "Filter" or "Edit" = the current
	 * index as text (index 2 gives "2"), then forwards to NewFViewBean. It needs _requestContext
	 * and _sieveModel, so call it only after _initDisplayVars.
	 */
	private void _newEditHandler (String what) throws Exception {

		ViewBeanManager vm = _requestContext.getViewBeanManager();
		ServletRequest req = _requestContext.getRequest();

		int currentIndex = this._sieveModel.getCurFilterIndex();

		if (what.equals("New")) {
			req.setAttribute ("New", "Filter");
		} else {
			_logger.info ("clicked Edit, sending index = " +currentIndex);

			req.setAttribute ("Edit",		currentIndex+"");
		}

		_logger.info ("inside: vm about to create NewFviewbean");

		NewFViewBean newVB = (NewFViewBean)
		vm.getViewBean ("com.sun.uwc.NewFViewBean");
		newVB.forwardTo ( _requestContext );

	} //_newEditHandler


	public void handleEditButtonRequest(RequestInvocationEvent event)
        throws Exception {

		if (!_initDisplayVars ())
			return;

		// With no filters there is nothing to edit, so the page is shown again.
		if (this._filtList == null) {
			forwardTo ();
			return;
		}

		_newEditHandler ("Edit");
	} //handleEditButtonRequest


	//remove filter and update view
	public void handleDelButtonRequest(RequestInvocationEvent event)
        throws Exception {

		if (!_initDisplayVars ())
			return;

		if (this._filtList != null) {
			// Deletes the filter at the model's current index, which _updateFilterChoices and
			// handleFilterSelectRequest keep in step with the shown selection.
			int currentIndex = this._sieveModel.getCurFilterIndex();

			String order = this._filtList[currentIndex].getOrder();
			
			this._sieveModel.deleteFilter (currentIndex);

			// Removing the last filter leaves the model list null, and the "AllDeleted" marker is
			// shown on the page in place of sieve text.
			if (this._sieveModel.getFilterList() == null) {
				getSaveSieveListChild().setValue ("AllDeleted");
			} else {
				this._filtList = this._sieveModel.getFilterList();
			}

			// No reordering is done on delete; the delete flag lets the save run with a null list,
			// which writes an empty rule array.
			this._saveHandler (false, true); //- no list update, delete flag is set to true
		}

		// Shows the page again with the updated list and the message set by the save.
		forwardTo(getRequestContext() );

	} //handleDelButtonRequest
   
 /**
  * Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error, so
  * registerChildren can use it without a throws clause.
  */
 static Class classForName(String s)
 {
  try
  {
   return Class.forName(s);
  } catch(ClassNotFoundException e)
  {
   throw new NoClassDefFoundError(e.getMessage());
  }
 }
}
