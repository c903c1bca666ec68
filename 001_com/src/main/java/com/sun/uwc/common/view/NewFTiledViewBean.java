/*
 * Shows and edits the conditions of one mail filter as a tiled view, with one tile per row of a
 * FilterConditionListModel that serves as the primary model. Each tile's children are built on
 * first use in createChildReserved and are bound by field name to one shared model reference, so
 * they all read the current row. Before rendering, beginDisplay loads the rows in edit or new
 * mode, and the begin...Display hooks fill in localized choices and attach client-side scripts
 * keyed by the row index. A delete request removes the chosen row, stores new or edit mode as
 * request attributes and forwards to the parent page again.
 */
package com.sun.uwc.common.view;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.ModelExecutionContextBase;
import com.meltatra.jato.model.ModelFieldBinding;
import com.meltatra.jato.model.ModelReference;
import com.meltatra.jato.model.SimpleModelReference;
import com.meltatra.jato.view.BasicBooleanDisplayField;
import com.meltatra.jato.view.BasicChoiceDisplayField;
import com.meltatra.jato.view.BasicDisplayField;
import com.meltatra.jato.view.BasicTiledView;
import com.meltatra.jato.view.Choice;
import com.meltatra.jato.view.SimpleChoice;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.meltatra.jato.view.html.Button;
import com.meltatra.jato.view.html.ComboBox;
import com.meltatra.jato.view.html.Option;
import com.meltatra.jato.view.html.OptionList;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.FilterCondition;
import com.sun.uwc.common.model.FilterConditionListModel;
import com.sun.uwc.common.model.FilterConstants;
import com.sun.uwc.common.model.MailFilterModel;
import com.sun.uwc.common.model.MailFilterModelExecutionContext;
import com.sun.uwc.common.util.UWCLogger;

import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;

public class NewFTiledViewBean extends BasicTiledView {
    /**
     * Set only in handleDeleteRuleRequest, where it is read just for its filter state map.
     */
    private MailFilterModel model = null;

    /**
     * Shared by the view as its primary model reference and by every bound child, so a tile's
     * fields all read and write the same row.
     */
    SimpleModelReference simpleModelReference;
    public static final String CHILD_MATCH_TYPE = "matchType";
    public static final String CHILD_HEADER_TYPE = "headerType";
    public static final String CHILD_TEXT = "text";
    public static final String CHILD_CHECK_CASE = "checkCase";
    public static final String CHILD_DELETE_RULE = "deleteRule";
    public static final String CHILD_INDEX = "index";

    /**
     * Chooses the retrieve operation in beginDisplay; only setFilterValuesToModel sets it, so that
     * call must come before display.
     */
    public boolean isEditRequest;

    private static Logger _newFilterLogger = null;
    /**
     * Cached from the display hooks and used for localized labels in createChildReserved and as
     * the context in addRow and handleDeleteRuleRequest; until a hook runs it is still null.
     */
    private RequestContext _reqCtx;

    static{
	_newFilterLogger = UWCLogger.getLogger("uwc.mail.options");
    }

    public NewFTiledViewBean(View parent, String name) {
	super(parent, name);
	registerChildren();
	simpleModelReference = null;
	initComponents();
	// Must follow initComponents, or the primary reference would be the null assigned two lines
	// above.
	setPrimaryModelReference(simpleModelReference);
	// The empty array means no model is retrieved automatically; beginDisplay runs the retrieval
	// itself.
	setAutoRetrievingModels(new ModelReference[] {});

	isEditRequest = false;
	_reqCtx = null;
    }
    private void registerChildren() {
	registerChild(CHILD_MATCH_TYPE, BasicChoiceDisplayField.class);
	registerChild(CHILD_HEADER_TYPE, ComboBox.class);
	registerChild(CHILD_TEXT, BasicDisplayField.class);
	registerChild(CHILD_CHECK_CASE, BasicBooleanDisplayField.class);
	registerChild(CHILD_DELETE_RULE, Button.class);
	registerChild(CHILD_INDEX, BasicDisplayField.class);
    }

    /**
     * Display names do not always match model fields: the text child binds headerValue and the
     * index child binds rowIndex, while any name not handled here goes to the superclass.
     */
    protected View createChildReserved(String name) {
	ModelFieldBinding mfb;
	if (name.equals(CHILD_MATCH_TYPE)) {
	    BasicChoiceDisplayField view =
		new BasicChoiceDisplayField(this, CHILD_MATCH_TYPE);
	    view.setModelReference(simpleModelReference);
	    mfb = new ModelFieldBinding();
	    mfb.setReadFieldName("matchType");
	    mfb.setWriteFieldName("matchType");
	    view.setModelFieldBinding(mfb);
	    return (View)view;
	}

	if (name.equals(CHILD_HEADER_TYPE)) {
	    // This combo gets the primary model object directly rather than the shared reference, and
	    // its options come from a fixed localized list instead of the row.
	    FilterConditionListModel listModel =
		(FilterConditionListModel)getPrimaryModel();
	    _newFilterLogger.fine(
				 "createChildReserved: list model - " + listModel);
	    ComboBox headerType = 
		new ComboBox(this, listModel, "headerType" /* name */,
			     "headerType", (String)null);
	    
	    // Labels arrive as one comma-separated string, and the i-th label is paired with
	    // headerTypesArray[i], so the string may hold no more entries than that array; for
	    // example, three labels use entries 0 to 2.
	    String[] exploded = UWCUserHelper.getLocalizedLabel(
		_reqCtx, "filter-headerTypeList", "uwc-mail-options-").split(",");
	    // pair each localized label with its header type value
	    OptionList optionList = new OptionList();
	    for (int i = 0; i < exploded.length; i++) {
		optionList.add(new Option(exploded[i],
					  FilterConstants.headerTypesArray[i]));
	    }
	    headerType.setOptions(optionList);

	    return (View)headerType;
	}

	if (name.equals(CHILD_TEXT)) {
	    BasicDisplayField view = new BasicDisplayField(this, CHILD_TEXT);
	    view.setModelReference(simpleModelReference);
	    mfb = new ModelFieldBinding();
	    mfb.setReadFieldName("headerValue");
	    mfb.setWriteFieldName("headerValue");
	    view.setModelFieldBinding(mfb);
	    return (View)view;
	}

	if (name.equals(CHILD_CHECK_CASE)) {
	    BasicBooleanDisplayField view =
		new BasicBooleanDisplayField(this, CHILD_CHECK_CASE);
	    // The checkbox stores the strings "true" and "false" in the checkCase field.
	    view.setTrueValue("true");
	    view.setFalseValue("false");
	    view.setModelReference(simpleModelReference);
	    mfb = new ModelFieldBinding();
	    mfb.setReadFieldName("checkCase");
	    mfb.setWriteFieldName("checkCase");
	    view.setModelFieldBinding(mfb);
	    return (View)view;
	}

	if (name.equals(CHILD_DELETE_RULE)) {
	    _newFilterLogger.fine("createChildReserved: in delete if");
	    Button button = new Button(this, CHILD_DELETE_RULE,
		UWCUserHelper.getLocalizedLabel(_reqCtx, "uwc-common-delete",
						(String) null));
	    return (View)button;
	}

	if (name.equals(CHILD_INDEX)) {
	    _newFilterLogger.fine("createChildReserved: in index if");
	    BasicDisplayField view = new BasicDisplayField(this, CHILD_INDEX);
	    view.setModelReference(simpleModelReference);
	    mfb = new ModelFieldBinding();
	    mfb.setReadFieldName("rowIndex");
	    mfb.setWriteFieldName("rowIndex");
	    view.setModelFieldBinding(mfb);
	    return (View)view;
	}

	return super.createChild(name);
    }

    /**
     * Chooses the operator list from the current row's matchType: less-than or greater-than rows
     * get only the two size operators, and every other value, null included, gets the full list.
     */
    public boolean beginMatchTypeDisplay(ChildDisplayEvent event)
	throws ModelControlException
    {
	String mtype = (String)((FilterConditionListModel)
				getPrimaryModel()).getValue("matchType");
	BasicChoiceDisplayField matchType =
	    (BasicChoiceDisplayField)getChild(CHILD_MATCH_TYPE);
	if (mtype != null) {
	    if (mtype.equals(FilterConstants.MATCHTYPE_LESS_THAN) || 
		mtype.equals(FilterConstants.MATCHTYPE_GREATER_THAN)) {
		String oprLabel =
		    UWCUserHelper.getLocalizedLabel(_reqCtx,
						    "advFilterCondition.sizeOpLabels",
						    "uwc-mail-options-",
						    "less than, greater than");
		// Entry 0 labels less-than and entry 1 labels greater-than, so the label string needs at
		// least two comma-separated entries.
		String[] exploded = oprLabel.split(",");
		SimpleChoice[] choices = new SimpleChoice[2];
		SimpleChoice sc = new SimpleChoice();
		sc.setLabel(exploded[0]);
		sc.setValue(FilterConstants.MATCHTYPE_LESS_THAN);
		choices[0] = sc;
		
		sc = new SimpleChoice();
		sc.setLabel(exploded[1]);
		sc.setValue(FilterConstants.MATCHTYPE_GREATER_THAN);
		choices[1] = sc;
		matchType.setChoices((Choice[])choices);
	    }
	    else {
		String matchLabel =
		    UWCUserHelper.getLocalizedLabel(_reqCtx,
						    "filter-oprLabels",
						    "uwc-mail-options-");
		// As with the header types, the i-th label is paired with matchTypesArray[i], so the label
		// count must not exceed that array's length.
		String[] exploded = matchLabel.split(",");
		
		SimpleChoice[] choices = new SimpleChoice[exploded.length];
		
		for (int i = 0; i < exploded.length; i++) {
		    SimpleChoice sc = new SimpleChoice();
		    sc.setLabel(exploded[i]);
		    sc.setValue(FilterConstants.matchTypesArray[i]);
		    choices[i] = sc;
		}
		matchType.setChoices((Choice[])choices);
	    }
	}
	else {
	    // A row with no matchType yet, such as a newly inserted one, gets the same full operator
	    // list.
	    String matchLabel =
		UWCUserHelper.getLocalizedLabel(_reqCtx,
						"filter-oprLabels",
						"uwc-mail-options-");
	    String[] exploded = matchLabel.split(",");
	    
	    SimpleChoice[] choices = new SimpleChoice[exploded.length];
	    
	    for (int i = 0; i < exploded.length; i++) {
		SimpleChoice sc = new SimpleChoice();
		sc.setLabel(exploded[i]);
		sc.setValue(FilterConstants.matchTypesArray[i]);
		choices[i] = sc;
	    }
	    matchType.setChoices((Choice[])choices);
	}
	// Returning true lets the child render.
	return true;
    }

    public void beginDisplay(DisplayEvent event)
	throws ModelControlException {
	_newFilterLogger.fine("beginDisplay: DEBUG: Inside method");
	// Captures the request context once, before the child hooks and child creation need it for
	// labels.
	if (_reqCtx == null) {
	    _reqCtx = getRequestContext();
	}
	FilterConditionListModel model =
	    (FilterConditionListModel)getPrimaryModel();
	ModelExecutionContextBase base;
	if (isEditRequest) {
	    base = new ModelExecutionContextBase(MailFilterModelExecutionContext.OPERATION_RETRIEVE_EDIT);
	} else {
	    base = new ModelExecutionContextBase(MailFilterModelExecutionContext.OPERATION_RETRIEVE_NEW);
	}
	// Loads the rows before any tile is rendered: edit mode after setFilterValuesToModel,
	// otherwise new mode.
	model.execute(base);
    }

    public boolean beginDeleteRuleDisplay(ChildDisplayEvent event)
	throws ModelControlException {
	if (_reqCtx == null) {
	    _reqCtx = getRequestContext();
	}
	FilterConditionListModel model =
	    (FilterConditionListModel)getPrimaryModel();
	String index = (String)model.getValue("rowIndex");
	_newFilterLogger.fine(
			     "beginDeleteRuleDisplay: Inside method: index is - " + index);
	// A row whose index is "2" gets onClick="return deleteRule('2');".
	String script = "onClick=\"return deleteRule('"+index+"');\"";
	getDeleteRuleChild().setExtraHtml(script);
	return true;
    }

    public boolean beginHeaderTypeDisplay(ChildDisplayEvent event)
	throws ModelControlException {
	if (_reqCtx == null) {
	    _reqCtx = getRequestContext();
	}
	FilterConditionListModel model =
	    (FilterConditionListModel)getPrimaryModel();
	String index = (String)model.getValue("rowIndex");
	// Uses the same row-index scheme as the delete button, so each combo's script names its own
	// row.
	String script = "onClick=\"return fillCombobox('"+index+"');\"";
	getHeaderTypeChild().setExtraHtml(script);
	return true;

    }

    public boolean beginCheckDeleteDisplay(ChildDisplayEvent event) {
	FilterConditionListModel model =
	    (FilterConditionListModel)getPrimaryModel();
	// When the model holds exactly one row, returning false suppresses the checkDelete content.
	if (model.getNumRows() == 1) {
	    return false;
	}
	return true;

    }

    public void handleDeleteRuleRequest(RequestInvocationEvent event)
	throws Exception {
	_newFilterLogger.fine("handleDeleteRuleRequest: Inside method");
	// The row to remove comes from the currentIndex request parameter, not from the tile that
	// raised the event.
	String currIndex = getRequestContext().getRequest().getParameter("currentIndex");
	_newFilterLogger.fine(
			     "handleDeleteRuleRequest: DEBUG: curr index - " +
			     currIndex);
	deleteRow(currIndex);
	ServletRequest req = getRequestContext().getRequest();
	// After the deletion, the filter's state map decides whether the page is forwarded back in new
	// mode or edit mode.
	model= UWCUserHelper.getMailFilterModel(_reqCtx);
	HashMap map = model.getFilterStateInfo();
	boolean isNew = false;
	int curIndex = 0;

	if (map != null) {
	    String mode = (String)map.get("mode");
	    // The mode is compared ignoring case; with no map or no mode the request is treated as an
	    // edit, and with no curFilterIndex the index stays 0, giving an Edit attribute of "0".
	    if ((mode != null) && (mode.equalsIgnoreCase("New"))) {
		isNew = true;
	    }
	    Integer filterIndex = (Integer)map.get("curFilterIndex");
	    if (filterIndex != null) {
		curIndex = filterIndex.intValue();
	    }
	}
	if (isNew) {
	    req.setAttribute("New", "Filter");
	} else {
	    req.setAttribute("Edit", String.valueOf(curIndex));
	}
	// Forwarding again redisplays the page with the rows that remain.
	this.getParentViewBean().forwardTo(getRequestContext());
    }

    public void addRow() throws ModelControlException {
	_newFilterLogger.fine("addRow: Inside method");
	FilterConditionListModel model =
	    (FilterConditionListModel)getPrimaryModel();
	_newFilterLogger.fine(
			     "addRow: model size: " + model.getSize());
	// The model gets the cached context before the insert runs; reindex then keeps the row indices
	// consecutive.
	model.setRequestContext(_reqCtx);
	model.execute(new ModelExecutionContextBase("insert"));
	model.reindex();
    }

    public void deleteRow(String selectedRowIndex)
	throws ModelControlException {
	FilterConditionListModel model =
	    (FilterConditionListModel)getPrimaryModel();
	// The cursor is moved to the last row before deleting by index, and then reset to before the
	// first row so the next display walks from the start.
	model.last();
	model.deleteRow(selectedRowIndex);
	model.reindex();
	model.beforeFirst();
    }

    public Vector createFilterConditionArray() throws ModelControlException {
	// Runs the model's create-filter-condition operation and returns its result cast to a Vector.
	return (Vector)((FilterConditionListModel)getPrimaryModel()).execute(new MailFilterModelExecutionContext(MailFilterModelExecutionContext.OPERATION_CREATE_FILTER_CONDITION));
    }

    public void setFilterValuesToModel(FilterCondition[] filterCondition) {
	_newFilterLogger.fine("setFilterValuesToModel: DEBUG: Inside method");
	// Setting the flag here makes the next beginDisplay retrieve in edit mode using the conditions
	// handed to the model.
	isEditRequest = true;
	((FilterConditionListModel)getPrimaryModel()).setFilterCondition(filterCondition);
    }

    private void initComponents() {
	// The model is named by its fully qualified class name, not by a direct instance.
	simpleModelReference = new SimpleModelReference("com.sun.uwc.common.model.FilterConditionListModel");
    }
    public BasicChoiceDisplayField getMatchTypeChild() {
	return (BasicChoiceDisplayField)getChild(CHILD_MATCH_TYPE);
    }
    public ComboBox getHeaderTypeChild() {
	return (ComboBox)getChild(CHILD_HEADER_TYPE);
    }
    public BasicDisplayField getTextChild() {
	return (BasicDisplayField)getChild(CHILD_TEXT);
    }
    public Button getCheckCaseChild() {
	return (Button)getChild(CHILD_CHECK_CASE);
    }
    public Button getDeleteRuleChild() {
	return (Button)getChild(CHILD_DELETE_RULE);
    }
    public BasicDisplayField getIndexChild() {
	return (BasicDisplayField)getChild(CHILD_INDEX);
    }
}
