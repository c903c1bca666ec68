/*
 * A JSP tag that renders a SelectableGroup child of the enclosing container as an HTML select.
 * Like UWCComboBox, it turns options whose value is "optgroupbegin" or "optgroupend" into OPTGROUP
 * open and close tags. doStartTag resets state and skips the body, and doEndTag looks up the child
 * by the tag's name and passes it to doEndTagSelectableGroup. That method builds the option markup
 * first, to learn whether anything is selected, then the select element with its size, multiple
 * and common attributes. It prepends the none-selected option and writes whatever the end display
 * event returns. A CompleteRequestException is stored on the request and ends page evaluation.
 */
package com.sun.uwc.common.view;

import com.meltatra.jato.CompleteRequestException;
import com.meltatra.jato.taglib.html.SelectTag;
import com.meltatra.jato.util.HtmlUtil;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.view.MultiValueDisplayField;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.html.Option;
import com.meltatra.jato.view.html.SelectableGroup;

import javax.servlet.jsp.JspException;

public class UWCComboBoxTag extends SelectTag {

	/**
	 * Override checkChildType method to support MultiValueDisplayField.
	 */
	protected void checkChildType(View child) throws JspException {
		// Replaces the inherited type check, so the child is checked against
		// MultiValueDisplayField.
		checkChildType(child, MultiValueDisplayField.class);
					
	}

    /**
     * Resets the tag state and skips the body.
     */
    public int doStartTag() throws JspException {
		reset();
		return SKIP_BODY;
	}

    /**
     * Renders the select group named by this tag.
     */
	public int doEndTag() throws JspException {
        try {
			// The named child must implement SelectableGroup, or this cast throws
			// ClassCastException.
			SelectableGroup selectable=
				(SelectableGroup)getParentContainerView().getChild(getName());
            return doEndTagSelectableGroup(selectable);
        } catch (CompleteRequestException cce) {
            // Records the exception on the request under the view bean's completed-request
            // attribute and returns SKIP_PAGE, so the rest of the JSP is not evaluated.
            getRequestContext().getRequest().setAttribute(
                                ViewBeanBase.DISPLAY_EVENT_COMPLETED_REQUEST_ATTRIBUTE_NAME, cce);
            return SKIP_PAGE;
        }
	}

	/**
	 * Appends an empty-valued option carrying the none-selected label.
	 */
	protected void appendNullChoiceHtmlString(NonSyncStringBuffer ret,
											Object noneSelectedValue,
											boolean noneSelected)
		throws JspException {

		// A null or empty value writes nothing. Otherwise an option with an empty value is added,
		// and its text is appended without HTML escaping.
		if (noneSelectedValue != null) {
			String noneSelectedString = noneSelectedValue.toString();
			if (noneSelectedString.length() > 0) {
				ret.append("\n<option value=\"\"");
				if (noneSelected) {
					ret.append(" selected");
				}
				ret.append(">").append(noneSelectedString).append("</option>");
			}
		}
	}

	protected int doEndTagSelectableGroup(SelectableGroup curSelectable) throws JspException {
		try {
			// When the begin display event returns false, nothing is written, but the page still
			// continues with EVAL_PAGE.
			if (fireBeginDisplayEvent()) {
				
				boolean noneSelected = true;
				
				//Build list of options for this tag lib instance.
				Option[] theOptions = curSelectable.getOptions().toOptionArray();
				NonSyncStringBuffer ob = new NonSyncStringBuffer();

				boolean isSelected;
				String optGroupBegin = "optgroupbegin";
				String optGroupEnd = "optgroupend";
				// Options whose value is a group marker become <OPTGROUP> tags.
				for (int i = 0; i < theOptions.length; i++) {
					isSelected = curSelectable.isSelected(theOptions[i].getValue());
					if (isSelected) {
						noneSelected = false;
					}
					if (optGroupBegin.equals(theOptions[i].getValue())) {
						ob.append("<OPTGROUP LABEL=\"" + HtmlUtil.escape(theOptions[i].getLabel()) + "\"" + ">");
					} else if (optGroupEnd.equals(theOptions[i].getValue())) {
						ob.append("</OPTGROUP>");
					} else {
						ob.append("\n<option value=\"");
						ob.append(HtmlUtil.escapeQuotes(theOptions[i].getValue()));
						ob.append("\"");
						if (isSelected) {
							ob.append(" selected");
						}
						ob.append(">").append(HtmlUtil.escape(theOptions[i].getLabel())).append("</option>");
					}
				}
				
				//Build final html string.
				NonSyncStringBuffer ret = new NonSyncStringBuffer("<select name=\"");
				ret.append(curSelectable.getQualifiedName()).append("\"");
				if (getSize() != null) {
					ret.append(" size=\"").append(getSize()).append("\"");
				}
				
				// If multiple attribute is not specified by JSP, then use
				// the child field's multiple attribute
				if (getMultiple() == null) {
					if (curSelectable.isMultiSelect()) {
						ret.append(" multiple");
					}
				} else {
					if (isMultiple()) {
						ret.append(" multiple");
					}
				}
				appendCommonHtmlAttributes(ret);
				appendJavaScriptAttributes(ret);
				appendStyleAttributes(ret);
				appendExtraHtml(curSelectable, ret);
				ret.append(">")
					.append(getNoneSelectedHtmlString(curSelectable, noneSelected))
					.append(ob)
					.append("\n</select>");
				
				// The end display event may change the markup, and only its returned string is
				// written.
				String res = fireEndDisplayEvent(ret.toString());
				
				writeOutput(res);
			}
			return EVAL_PAGE;
		} catch (CompleteRequestException cce) {
			
			getRequestContext().getRequest().setAttribute(
                                                ViewBeanBase.DISPLAY_EVENT_COMPLETED_REQUEST_ATTRIBUTE_NAME, cce);
			
			return SKIP_PAGE;
		}
	}

    /**
     * Returns true if any non-null value's string form equals the given value.
     */
    protected boolean isSelected(Object[] values, String attrValue) {
        // Null entries are skipped and comparison uses toString, so an Integer 5 matches "5"; an
        // empty array yields false.
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].toString().equals(attrValue)) {
                return(true);
            }
        }
        return(false);
    }

	/**
	 * Builds the option shown for the none-selected label.
	 */
	protected String getNoneSelectedHtmlString(SelectableGroup selectable, boolean noneSelected) throws JspException {
		// The label is appended without HTML escaping, and a null or empty label produces an empty
		// string.
		NonSyncStringBuffer ret = new NonSyncStringBuffer();

		// Empty or null string == no selection value will not be displayed 
		if (selectable.getLabelForNoneSelected() != null &&
			selectable.getLabelForNoneSelected().length() > 0) {
			ret.append("\n<option value=\"").append("").append("\"");
			if (noneSelected) {
				ret.append(" selected");
			}
			ret.append(">").append(selectable.getLabelForNoneSelected()).append("</option>");
		}
		return(ret.toString());
	}

    protected String getSize() {
        // Size is kept as a tag attribute value; when it is null, no size attribute is emitted on
        // the select.
        return((String)this.getValue("size"));
    }

    protected void setSize(String size) {
        this.setValue("size", size);
    }

    protected String getMultiple() {
        return((String)this.getValue("multiple"));
    }

    protected void setMultiple(String multiple) {
        this.setValue("multiple", multiple);
    }

	protected boolean isMultiple() throws JspException {
		// Without a multiple attribute, this reports false.
		boolean boolSetting = false;

		if (getMultiple() != null) {
			boolSetting = isTrue(getMultiple());
		}
		return(boolSetting);
	}

}
