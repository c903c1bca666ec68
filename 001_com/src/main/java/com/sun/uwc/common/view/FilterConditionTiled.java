/*
 * Renders every condition of the current mail filter except the first as a tile. Each tile shows
 * the and/or connective, a "field operator:" label and the condition's first value with
 * surrounding asterisks trimmed. Because the first condition is skipped, condition i lands in tile
 * i-1, and both the model size and the display limit are the condition count minus one. The
 * connective is looked up once per display from the filter's isAnd flag and repeated on every row.
 * The filter is read from the enclosing MailPreferencesSieveViewBean, and beginDisplay returns
 * early when there is none.
 */
package com.sun.uwc.common.view;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.DatasetModel;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.BasicDisplayField;
import com.meltatra.jato.view.DisplayField;
import com.meltatra.jato.view.RequestHandlingTiledViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.DisplayEvent;
import com.sun.uwc.MailPreferencesSieveViewBean;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.FilterCondition;
import com.sun.uwc.common.model.FilterRecord;
import com.sun.uwc.common.util.UWCUtils;

public class FilterConditionTiled extends RequestHandlingTiledViewBase {
    /*
     * <pre>
     * The following table gives the HTML equivalent of the child views
     *     View Name             HTML Equivalent
     *     condName              <% VALUE %> in a <TEXT> tag
     *     condVal               <% VALUE %> in a <TEXT> tag
     *     andOrLabel            <% VALUE %> in a <TEXT> tag
     * </pre>
     */
    public static final String CHILD_COND_NAME = "condName";
    public static final String CHILD_COND_VAL = "condVal";
    public static final String CHILD_AND_OR_LABEL = "andOrLabel";
    public static final String AND_VAL = "  and";
    public static final String OR_VAL = "  or";

    /**
     * Refreshed at each beginDisplay and passed to the label lookup and the UWCUtils mapping
     * calls.
     */
    private RequestContext _requestContext;

    public FilterConditionTiled(View parent, String name) {
        super(parent, name);
        registerChildren();
        // Must be set here; beginDisplay throws ModelControlException when the primary model is
        // null.
        setPrimaryModel((DatasetModel)getDefaultModel());
    }

    private void registerChildren() {
        registerChild(CHILD_COND_NAME, BasicDisplayField.class);
        registerChild(CHILD_COND_VAL, BasicDisplayField.class);
        registerChild(CHILD_AND_OR_LABEL, BasicDisplayField.class);
    }

    /**
     * Creates the condition name, condition value and and/or label display fields.
     */
    protected View createChildReserved(String name) {
        View child=null;

        if (name.equals(CHILD_COND_NAME)) {
            child = new BasicDisplayField(this, CHILD_COND_NAME);
        } else if (name.equals(CHILD_COND_VAL)) {
            child = new BasicDisplayField(this, CHILD_COND_VAL);
        } else if (name.equals(CHILD_AND_OR_LABEL)) {
            child = new BasicDisplayField(this, CHILD_AND_OR_LABEL);
        } else {
            child = super.createChildReserved(name);
        }
        return(child);
    }

	/**
	 * Returns the condition name child view.
	 *
	 */
	public BasicDisplayField getCondNameChild() {
		return (BasicDisplayField)getChild(CHILD_COND_NAME);
	}

	/**
	 * Returns the condition value child view.
	 *
	 */
	public BasicDisplayField getCondValChild() {
		return (BasicDisplayField)getChild(CHILD_COND_VAL);
	}

	/**
	 * Returns the label child view.
	 *
	 */
	public BasicDisplayField getAndOrLabelChild() {
		return (BasicDisplayField)getChild(CHILD_AND_OR_LABEL);
	}

	public void beginDisplay(DisplayEvent event)
    throws ModelControlException {

        super.beginDisplay(event);

        if (getPrimaryModel() == null) {
            throw new ModelControlException("Primary model is null");
        }
        _requestContext = getRequestContext();

        // The parent view bean must be a MailPreferencesSieveViewBean, or this cast fails.
        MailPreferencesSieveViewBean vb = (
        MailPreferencesSieveViewBean)getParentViewBean();
		FilterRecord currentFilter = vb.getCurrentFilter();
		int numConditions = 0;
		vb.getModel();

		// Without a filter the method returns before resizing the model, so the tiles are not
		// filled from any conditions.
		if (currentFilter == null) {
			return;
		}

		numConditions = currentFilter.getNumConditions();

        // Example: with 3 conditions the model and tile limit are 2, and tiles 0 and 1 show
        // conditions 1 and 2. With a single condition no tile is shown.
        getPrimaryModel().setSize(numConditions-1);
		setMaxDisplayTiles(numConditions-1);
        FilterCondition conditions[] = null;

        if (currentFilter != null) {
        	conditions = currentFilter.getConditionList();
        }
		String val = "";
		String tempVal = null;
		String fieldName = "";
		String fieldVal = "";
		String operator = "";
		String andOrLabel = null;
		// The label is chosen once from isAnd, so every row shows the same connective.
		if ((currentFilter != null) &&(currentFilter.isAnd())) {
			andOrLabel =
				UWCUserHelper.getLocalizedLabel(_requestContext,"and-label",
				"uwc-mail-options-", "and");
		} else {
			andOrLabel =
			UWCUserHelper.getLocalizedLabel(_requestContext,"or-label",
											"uwc-mail-options-", "or");
		}
		//Skip the first condition.
		for (int i=1; i<numConditions; i++) {
			fieldName =
				UWCUtils.mapFieldName(_requestContext,
									  conditions[i].getFieldNameList());
			operator = UWCUtils.mapOperator(_requestContext, conditions[i]);
			// Only the first entry of the condition's value list is displayed.
			fieldVal = conditions[i].getFieldValueList()[0];
			// A leading asterisk is always dropped; for example, "*abc*" becomes "abc".
			if (fieldVal.startsWith("*")){
				fieldVal = fieldVal.substring(1);
			}
			if (fieldVal.endsWith("*")){
				// A trailing asterisk is kept when a backslash sits just before it. For "ab\*"
				// (length 4) the backslash is at index 2, which equals length-2, so the value
				// stays "ab\*".
				if (fieldVal.lastIndexOf('\\') != fieldVal.length() - 2)
					fieldVal = fieldVal.substring(0, fieldVal.length() - 1);
			}
			// For a mapped field F and operator O, this builds "F O: ", which precedes the value
			// shown in the separate value field.
			val = fieldName+" "+operator+": ";
			tempVal = andOrLabel;

            ((DisplayField)getChild(CHILD_AND_OR_LABEL,
                                i -1)).setValue(tempVal);
			((DisplayField)getChild(CHILD_COND_NAME,
								i -1)).setValue(val);
			tempVal = fieldVal;
			((DisplayField)getChild(CHILD_COND_VAL,
								i -1)).setValue(tempVal);
		}
		// Rewinds the tile cursor after the indexed writes, so rendering starts at the first tile.
		resetTileIndex();
    }
}
