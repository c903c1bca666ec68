package com.meltatra.jato.taglib.html;

import com.meltatra.jato.taglib.AbstractVisualTag;
import com.meltatra.jato.util.HtmlUtil;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.view.BasicChoiceDisplayField;
import com.meltatra.jato.view.Choice;
import com.meltatra.jato.view.ChoiceDisplayField;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.html.HtmlDisplayField;
import com.meltatra.jato.view.html.Option;
import com.meltatra.jato.view.html.SelectableGroup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.jsp.JspException;

/**
 * Renders an HTML &lt;SELECT> tag representing a model component that can
 * have zero or more selected value(s) at any one time.
 * The corresponding model component for this tag must be an instance of a
 * class that implements {@link ChoiceDisplayField ChoiceDisplayField} or a
 * component that implements {@link SelectableGroup SelectableGroup}.
 * <p>
 * The property <code>multiple</code> of the &lt;SELECT> element is taken
 * from the <code>multiple</code> attribute of this tag if it is set;
 * otherwise it follows the model component (allowed multiple values of
 * a choice display field, or the multi-select flag of a selectable group).
 * </p><p>
 * Limitations:
 * <br>
 * <ul>
 * <li>A choice without a value is treated as a logical group label and
 *     is rendered with &lt;OPTGROUP&gt; tags.</li>
 * <li>This tag must have a corresponding model component at the current
 *     scope in the view.</li>
 * </ul>
 * </p>
 */
public abstract class SelectTag extends AbstractVisualTag {
    //--------------------------------------------------------------------------
    // Implement abstract method
    

    /**
     * Checks that the child view is of a type this tag can render.
     */
    protected abstract void checkChildType(View child) throws JspException;

    /**
     * The subclass check runs before dispatch, so a subclass can reject a child that would
     * otherwise render as a group or a choice field.
     */
    protected void generateTagContent(NonSyncStringBuffer bodyBuf)
    throws JspException {
        View child = getParentContainerView().getChild(getName());

        checkChildType(child);

        // SelectableGroup is tested first, so a child implementing both interfaces is rendered as
        // a group.
        if (child instanceof SelectableGroup) {
            doEndTagSelectableGroup((SelectableGroup)child, bodyBuf);
        } else if (child instanceof ChoiceDisplayField) {
            doEndTagChoiceDisplayField((ChoiceDisplayField)child, bodyBuf);
        } else {
            throw new JspException("Unknown child type: " + child);
        }
    }
    
    //--------------------------------------------------------------------------
    // Helper implementation methods
    
    /**
     * Renders the select element with one option per choice of the display
     * field.
     */
    protected void doEndTagChoiceDisplayField(
            ChoiceDisplayField field, 
            NonSyncStringBuffer bodyBuf)
    throws JspException {
        boolean noneSelected = true;

        Choice[] choices = field.getChoices();
        if (choices == null) {
            choices = new Choice[0];
        }
        
        // Get the selected set
        Choice[] selectedChoices = BasicChoiceDisplayField.getSelectedChoices(field);
        // Selection is tested by Choice equality through a HashSet. A null selected array counts
        // as no selection.
        Set selectedSet = new HashSet();
        if (selectedChoices != null) {
            selectedSet.addAll(Arrays.asList(selectedChoices));
        }

        // Tracks an open optgroup so that each new group label closes the previous one. Choices
        // before the first label stay outside any group.
        boolean optGroupOpen = false;

        // For each choice
        for (int i = 0; i < choices.length; i++) {
            // Check if value is in the selected set
            boolean selected = selectedSet.contains(choices[i]);
            if (selected) {
                noneSelected = false;
            }

            // A choice without a value opens a new optgroup instead of an option. If it is in the
            // selected set, it still clears noneSelected.
            if (choices[i].getValue() == null) {
                // The choice is gonna be a logical group label
                if (optGroupOpen) {
                    bodyBuf.append("\n</optgroup>");
                } else {
                    optGroupOpen = true;
                }
                // The label goes into an attribute, so it is quote-escaped here rather than
                // escaped as element text.
                bodyBuf.append("\n<optgroup label=\"").append(HtmlUtil.escapeQuotes(String.valueOf(choices[i].getLabel()))).append("\">");
            } else {
                // Output the option tag
                bodyBuf.append("\n<option value=\"")
                    .append(choices[i].getValue() == null ? "" :
                            HtmlUtil.escapeQuotes(choices[i].getValue().toString()))
                    .append("\"");
                if (selected) {
                    bodyBuf.append(" selected");
                }
                bodyBuf.append(">").append(HtmlUtil.escape(String.valueOf(choices[i].getLabel()))).append("</option>");
            }
        }

        // Closes the last group so the markup is balanced before "</select>".
        if (optGroupOpen) {
            bodyBuf.append("\n</optgroup>");
        }

        
        //
        // Render select element
        //
        NonSyncStringBuffer selectBuf =
            new NonSyncStringBuffer("<select name=\"", 32);
        selectBuf.append(field.getQualifiedName()).append("\"");
        if (getSize() != null) {
            selectBuf.append(" size=\"").append(getSize()).append("\"");
        }
        // Any set "multiple" attribute overrides the field. A set but false value suppresses
        // "multiple" even when the field allows several values.
        if (getMultiple() == null) {
            // Set multiple flag according to allowMultipleValues property
            // of the underlying display field.
            if (field.getAllowMultipleValues()) {
                selectBuf.append(" multiple");
            }
        } else {
            // User set the multiple flag explicitly
            if (isMultiple()) {
                selectBuf.append(" multiple");
            }
        }

        //
        // Render HTML, JavaScript, and style attributes
        //
        appendCommonHtmlAttributes(selectBuf);
        appendJavaScriptAttributes(selectBuf);
        appendStyleAttributes(selectBuf);

        //
        // Render extra HTML elements
        //
        if (field instanceof HtmlDisplayField) {
            appendExtraHtml((HtmlDisplayField)field, selectBuf);
        }

        selectBuf.append(">");

        // The null choice option follows the select start tag directly, so it is always the first
        // option. It is selected only when no choice was.
        appendNullChoiceHtmlString(
                selectBuf, 
                field.getNullChoiceLabel(), 
                noneSelected);
        
        // The start tag and null option are prepended because the null option's state is known
        // only after the loop. The closing tag goes last.
        bodyBuf.insert(0, selectBuf).append("\n</select>");
    }

    /**
     * Appends the option for the null choice if the label is non-empty.
     */
    protected void appendNullChoiceHtmlString(NonSyncStringBuffer buffer, Object nullChoiceLabel, boolean selected)
    throws JspException
    {
        // Rendered only for a non-null label whose string form is non-empty.
        if (null != nullChoiceLabel) {
            String nullChoiceString = nullChoiceLabel.toString();
            if (nullChoiceString.length() > 0) {
                buffer.append("\n<option value=\"\"");
                if (selected) {
                    buffer.append(" selected");
                }

                buffer.append(">")
                    .append(HtmlUtil.escape(nullChoiceString))
                    .append("</option>");
            }
        }
    }

    //--------------------------------------------------------------------------
    // Helper implementation methods
    
    /**
     * Renders the select element with one option per option of the
     * selectable group.
     */
    protected void doEndTagSelectableGroup(
            SelectableGroup group, 
            NonSyncStringBuffer bodyBuf)
    throws JspException {
        boolean noneSelected = true;

        Option[] options = group.getOptions().toOptionArray();
        // For each option
        for (int i = 0; i < options.length; i++) {
            // Check if value is in the selected set
            boolean selected = group.isSelected(options[i].getValue());
            if (selected) {
                noneSelected = false;
            }

            // Output the option tag
            bodyBuf.append("\n<option value=\"")
                .append(HtmlUtil.escapeQuotes(options[i].getValue()))
                .append("\"");
            if (selected) {
                bodyBuf.append(" selected");
            }
            bodyBuf.append(">").append(HtmlUtil.escape(String.valueOf(options[i].getLabel()))).append("</option>");
        }

        //
        // Render select element
        //
        NonSyncStringBuffer selectBuf =
            new NonSyncStringBuffer("<select name=\"", 32);
        selectBuf.append(group.getQualifiedName()).append("\"");
        if (getSize() != null) {
            selectBuf.append(" size=\"").append(getSize()).append("\"");
        }
        // Same rule as for choice fields: an explicit attribute wins over the group's multi-select
        // flag.
        if (getMultiple() == null) {
            // Set multiple flag according tp multiSelect property
            // of the underlying selectablegroup.
            if (group.isMultiSelect()) {
                selectBuf.append(" multiple");
            }
        } else {
            // User set the multiple flag explicitly
            if (isMultiple()) {
                selectBuf.append(" multiple");
            }
        }

        //
        // Render HTML, JavaScript, and style attributes
        //
        appendCommonHtmlAttributes(selectBuf);
        appendJavaScriptAttributes(selectBuf);
        appendStyleAttributes(selectBuf);

        //
        // Render extra HTML elements
        //
        appendExtraHtml(group, selectBuf);
        
        // The "none selected" option, possibly empty, comes first, right after the start tag.
        selectBuf.append(">")
            .append(getNoneSelectedHtmlString(group, noneSelected));
        
        // The start tag and the "none selected" option are prepended to the options, and the
        // closing tag is appended.
        bodyBuf.insert(0, selectBuf).append("\n</select>");
    }

    /**
     * Checks whether the string form of any of the selected values equals
     * the given value.
     */
    protected boolean isSelected(Object[] selected, String value) {
        // selected must not be null
        for (int i = 0; i < selected.length; i++) {
            // Compares string forms and skips null entries. A null array throws a
            // NullPointerException. For example, Integer 5 matches "5".
            if ((selected[i] != null) && selected[i].toString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prepares the HTML snippet to represent the case when none of the
     * SelectableGroup's options are selected.
     *
     */
    protected String getNoneSelectedHtmlString(SelectableGroup group, boolean selected)
    throws JspException
    {
        NonSyncStringBuffer buf = new NonSyncStringBuffer(64);
        String noneSelectedLabel = group.getLabelForNoneSelected();
        if (noneSelectedLabel != null
                    && noneSelectedLabel.length() > 0) {
            buf.append("\n<option value=\"")
                .append("")
                .append("\"");
            if (selected) {
                buf.append(" selected");
            }

            buf.append(">")
                .append(HtmlUtil.escape(group.getLabelForNoneSelected()))
                .append("</option>");
        }

        return buf.toString();
    }


    //--------------------------------------------------------------------------
    // size attribute
    
    protected String getSize() {
        return (String)getValue("size");
    }

    protected void setSize(String size) {
        setValue("size", size);
    }

    
    //--------------------------------------------------------------------------
    // multiple attribute
    
    protected String getMultiple() {
        return (String)getValue("multiple");
    }

    protected void setMultiple(String multiple) {
        setValue("multiple", multiple);
    }

    /**
     * An unset attribute gives false here. Callers test getMultiple() for null first so they can
     * fall back on the model instead.
     */
    protected boolean isMultiple() throws JspException {
        // If the "multiple" attribute was set, then call isTrue on it.
        // Otherwise, return the default.  
        boolean multiple = false;
        if (getMultiple() != null) {
            multiple = isTrue(getMultiple());
        }
        return multiple;
    }
}
