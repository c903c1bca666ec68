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
 * Renders multiple HTML &lt;INPUT TYPE="RADIO"> elements
 * to reflect a one of many selection from a set of choices defined in the
 * model.
 * <p>
 * The corresponding model component must be an instance of a class that
 * implements {@link ChoiceDisplayField ChoiceDisplayField} or
 * {@link SelectableGroup SelectableGroup}. Otherwise, a
 * <code>JspException</code> is thrown at runtime.
 * </p><p>
 * The radio buttons are separated by <code>&lt;br></code> for the vertical
 * layout; in the horizontal layout no separator is rendered.
 * </p><p>
 * Limitations:
 * <br>
 * <ul>
 * <li>A choice without a value is treated as a logical group label and
 *     is displayed as plain text.</li>
 * <li>This tag must have a corresponding model component defined at the
 *     current scope in the view.</li>
 * </ul>
 * </p>
 */
public class RadioButtonsTag extends AbstractVisualTag {
    //--------------------------------------------------------------------------
    // Implement abstract method
    protected void generateTagContent(NonSyncStringBuffer bodyBuf)
    throws JspException {
        // The child is looked up by this tag's name in the enclosing container view. A missing
        // child is null, matches neither branch below and ends in the exception.
        View child = getParentContainerView().getChild(getName());
        // SelectableGroup is tested first, so a child that implements both interfaces is rendered
        // as a group.
        if (child instanceof com.meltatra.jato.view.html.SelectableGroup) {
            doEndTagSelectableGroup(
                    (com.meltatra.jato.view.html.SelectableGroup)child,
                    bodyBuf);
        } else if (child instanceof ChoiceDisplayField) {
            doEndTagChoiceDisplayField((ChoiceDisplayField)child, bodyBuf);
        } else {
            throw new JspException("Unknown child type: " + child);
        }
    }
    
    //--------------------------------------------------------------------------
    // Helper implementation methods
    
    /**
     * Renders one radio button per choice of the display field, preceded
     * by the null choice button if the field has a null choice label.
     */
    protected void doEndTagChoiceDisplayField(
            ChoiceDisplayField field, 
            NonSyncStringBuffer bodyBuf)
    throws JspException {
        // Stays true until a choice is found in the selected set. After the loop it decides
        // whether the null choice button is checked.
        boolean noneSelected = true;

        Choice[] choices = field.getChoices();
        // A field without choices renders only the null choice button, if there is one.
        if (choices == null) {
            choices = new Choice[0];
        }
        
        // Get the selected set
        Choice[] selectedChoices = BasicChoiceDisplayField.getSelectedChoices(field);
        // Selection is tested by Choice equality through a HashSet, so it depends on the equals
        // and hashCode of the choices. A null selected array counts as no selection.
        Set selectedSet = new HashSet();
        if (selectedChoices != null) {
            selectedSet.addAll(Arrays.asList(selectedChoices));
        }

        // For each choice
        for (int i = 0; i < choices.length; i++) {
            // Check if value is in the selected set
            boolean selected = selectedSet.contains(choices[i]);
            if (selected) {
                noneSelected = false;
            }

            // A choice without a value is written as escaped plain text instead of a button. It
            // still gets the separator in vertical layout. If it is in the selected set, it still
            // clears noneSelected.
            if (choices[i].getValue() == null) {
                // The choice is gonna be a logical group label - dirty HTML hack here
                bodyBuf.append("\n")
                    .append(HtmlUtil.escape(String.valueOf(choices[i].getLabel())))
                    .append("\n");
            } else {
                // Output the option tag
                bodyBuf.append("\n<input type=\"radio\" name=\"")
                    .append(field.getQualifiedName())
                    .append("\" value=\"")
                    .append(choices[i].getValue() == null ? "" :
                            HtmlUtil.escapeQuotes(choices[i].getValue().toString()))
                    .append("\"");
                if (selected) {
                    bodyBuf.append(" checked");
                }

                //
                // Render HTML, JavaScript, and style attributes
                //
                appendCommonHtmlAttributes(bodyBuf);
                appendJavaScriptAttributes(bodyBuf);
                appendStyleAttributes(bodyBuf);

                //
                // Render extra HTML elements
                //
                if (field instanceof HtmlDisplayField) {
                    // Extra HTML is appended before the closing ">", so it ends up inside the
                    // input tag after the common attributes.
                    appendExtraHtml((HtmlDisplayField)field, bodyBuf);
                }

                // The label follows the button as escaped text. String.valueOf renders a null
                // label as "null".
                bodyBuf.append(">").append(HtmlUtil.escape(String.valueOf(choices[i].getLabel())));
            }

            // Append appropriate delimeters
            if (!isHorizontalLayout()) {
                bodyBuf.append("<br>");
            }
        }

        // The null choice button must come first, but whether it is checked is known only after
        // the loop. So it is built in its own buffer and inserted at the front. The capacity is
        // only a sizing hint.
        NonSyncStringBuffer nullChoiceBuffer = new NonSyncStringBuffer(bodyBuf.length() + 32);
        appendNullChoiceHtmlString(nullChoiceBuffer, field, noneSelected);
        bodyBuf.insert(0, nullChoiceBuffer);
    }

    /**
     * Appends the radio button for the null choice if the field has a
     * non-empty null choice label; it is checked when no other choice is
     * selected.
     */
    protected void appendNullChoiceHtmlString(NonSyncStringBuffer buffer, ChoiceDisplayField field, boolean noneSelected)
    throws JspException {
        // The button is rendered only for a non-null label whose string form is non-empty.
        // Otherwise the buffer is left unchanged.
        Object nullChoiceLabel = field.getNullChoiceLabel();
        if (null != nullChoiceLabel) {
            String nullChoiceString = nullChoiceLabel.toString();
            if (nullChoiceString.length() > 0) {
                buffer.append("\n<input type=\"radio\" name=\"").
                    append(field.getQualifiedName()).
                    append("\" value=\"\"");
                // Checked exactly when the loop found no selected choice.
                if (noneSelected) {
                    buffer.append(" checked");
                }

                buffer.append(">")
                    .append(HtmlUtil.escape(nullChoiceString));

                // Append appropriate delimeters
                if (!isHorizontalLayout()) {
                    buffer.append("<br>");
                }
            }
        }
    }

    //--------------------------------------------------------------------------
    // Helper implementation methods
    
    /**
     * Renders one radio button per option of the selectable group, preceded
     * by the "none selected" button if the group has such a label.
     */
    public void doEndTagSelectableGroup(
            SelectableGroup group, 
            NonSyncStringBuffer bodyBuf)
    throws JspException {
        boolean noneSelected = true;

        // Options are rendered in the order of the group's option array. getOptions() returning
        // null would throw a NullPointerException here.
        Option[] options = group.getOptions().toOptionArray();
        // For each option
        for (int i = 0; i < options.length; i++) {
            // Check if value is in the selected set
            boolean selected = group.isSelected(options[i].getValue());
            if (selected) {
                noneSelected = false;
            }

            // Output the option tag
            bodyBuf.append("\n<input type=\"radio\" name=\"")
                .append(group.getQualifiedName())
                .append("\" value=\"")
                .append(HtmlUtil.escapeQuotes(options[i].getValue()))
                .append("\"");
            if (selected) {
                bodyBuf.append(" checked");
            }

            //
            // Render HTML, JavaScript, and style attributes
            //
            appendCommonHtmlAttributes(bodyBuf);
            appendJavaScriptAttributes(bodyBuf);
            appendStyleAttributes(bodyBuf);

            //
            // Render extra HTML elements
            //
            appendExtraHtml(group, bodyBuf);
            
            bodyBuf.append(">").append(HtmlUtil.escape(String.valueOf(options[i].getLabel())));

            // Append appropriate delimeters
            if (!isHorizontalLayout()) {
                bodyBuf.append("<br>");
            }
        }

        // Inserted in front for the same reason as the null choice button. An empty string,
        // meaning no label, leaves the buffer unchanged.
        bodyBuf.insert(0, getNoneSelectedHtmlString(group, noneSelected));
    }

    /**
     * Prepares the HTML snippet to represent the case when none of the
     * SelectableGroup's options are selected.
     *
     */
    protected String getNoneSelectedHtmlString(SelectableGroup group, boolean noneSelected)
    throws JspException
    {
        NonSyncStringBuffer buf = new NonSyncStringBuffer(64);
        String noneSelectedLabel = group.getLabelForNoneSelected();
        // A null or empty label yields an empty snippet, so nothing is inserted.
        if (noneSelectedLabel != null
                    && noneSelectedLabel.length() > 0) {
            buf.append("\n<input type=\"radio\" name=\"").
                append(group.getQualifiedName()).
                append("\" value=\"").
                append("").
                append("\"");
            if (noneSelected) {
                buf.append(" checked");
            }

            buf.append(">")
                .append(HtmlUtil.escape(group.getLabelForNoneSelected()));

            // Append appropriate delimeters
            if (!isHorizontalLayout()) {
                buf.append("<br>");
            }
        }

        return buf.toString();
    }

    //--------------------------------------------------------------------------
    // layout attribute
    
    /**
     * Gets the layout specification.
     *
     * Returns the value of the "layout" attribute if it was set,
     * otherwise <code>null</code>.
     *
     * Corresponds to the <code>layout</code> attribute of the tag.
     *
     * @return possibly null layout specification
     */
    public String getLayout() {
        return (String)getValue("layout");
    }

    /**
     * Sets the layout attribute.
     *
     * Corresponds to the <code>layout</code> attribute of the tag.
     *
     * @param layout Determines the layout of the radio buttons; a value
     * starting with a lowercase "h" means horizontal, anything else vertical.
     */
    public void setLayout(String layout) {
        setValue("layout", layout);
    }

    /**
     * Checks whether the list of radio buttons is to be displayed horizontally.
     * The result is based on the layout attribute of this tag:
     * <blockquote><pre>
     * horizontal layout == layout.startsWith("h");
     * </pre></blockquote>
     *
     * @return whether or not the radio buttons should be displayed horizontally
     */
    protected boolean isHorizontalLayout() throws JspException {
        String layoutAttributeValue = getLayout();
        // The prefix test is case-sensitive. "h" and "horizontal" give horizontal layout with no
        // separators. Null, "Horizontal" or any other value gives vertical layout, with "<br>"
        // after each button.
        if ((null != layoutAttributeValue) && layoutAttributeValue.startsWith("h")) {
            return true;
        } else {
            return false;
        }
    }

    //---------------------------------------------------------------
    // groupHtmlLabel attribute
    
    /**
     * Gets the HTML label to be displayed for the radio button group.
     * Returns the value of the "groupHtmlLabel" attribute if
     * it was set, otherwise <code>null</code>.
     * Corresponds to the <code>groupHtmlLabel</code> attribute of the tag.
     * @return the HTML label associated with this radio button group
     */
    public String getGroupHtmlLabel() {
        return (String)getValue("groupHtmlLabel");
    }

    /**
     * Sets the groupHtmlLabel attribute.
     * Corresponds to the <code>groupHtmlLabel</code> attribute of the tag.
     * @param groupHtmlLabel the HTML label to be associated with this
     *      radio button group
     */
    public void setGroupHtmlLabel(String groupHtmlLabel) {
        setValue("groupHtmlLabel", groupHtmlLabel);
    }
}
