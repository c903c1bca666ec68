package com.meltatra.jato.taglib.html;

import com.meltatra.jato.util.HtmlUtil;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.util.validation.ValidationError;
import com.meltatra.jato.view.ValidatingDisplayField;
import com.meltatra.jato.view.View;

import javax.servlet.jsp.JspException;

/**
 * Renders a text field followed by the failure messages of the
 * corresponding validation field.
 * <p>
 * The model component for this tag must be a
 * {@link ValidatingDisplayField ValidatingDisplayField}.
 * The validation messages are rendered only if the field is set to show
 * validation failure messages; they are appended directly after the
 * text field and separated by "; ".
 * </p><p>
 * Limitations:
 * <br>
 * <ul>
 * <li>This tag must have a corresponding model component defined at the
 *     current scope in the view.</li>
 * </ul>
 * </p>
 *
 * @see ValidatingDisplayField
 * @see com.meltatra.jato.taglib.html.TextFieldTag
 */
public class ValidatingTextFieldTag extends TextFieldTag {
    //--------------------------------------------------------------------------
    // Implement abstract class
    protected void generateTagContent(NonSyncStringBuffer bodyBuf)
    throws JspException {
        // The text field is rendered first, so the messages come directly after its ">". The base
        // check only required a DisplayField. If this stricter check fails, the field markup is
        // already in bodyBuf.
        super.generateTagContent(bodyBuf);

        View child = getParentContainerView().getChild(getName());
        checkChildType(child, ValidatingDisplayField.class);
        ValidatingDisplayField field = (ValidatingDisplayField)child;

        if (field.isShowValidationFailureMessage()) {
            ValidationError[] errList = field.getValidationErrors();
            if ((errList != null) && (errList.length > 0)) {
                // No line break or wrapper element is written. A null or empty list adds nothing.
                for (int i = 0; i < errList.length; i++) {
                    if (i > 0) {
                        // Separator between messages only. For example, "a" and "b" give "a; b".
                        bodyBuf.append("; ");
                    }
                    // Each message is escaped. A null message renders as "null".
                    bodyBuf.append(HtmlUtil.escape(String.valueOf(errList[i].getMessage())));
                }
            }
        }
    }
}
