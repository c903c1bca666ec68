package com.meltatra.jato.taglib.html;

import com.meltatra.jato.util.HtmlUtil;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.util.validation.ValidationError;
import com.meltatra.jato.view.ValidatingDisplayField;
import com.meltatra.jato.view.View;

import javax.servlet.jsp.JspException;

/**
 * Renders an HTML &lt;TEXTAREA> element
 * that participates in validation by rendering the failure messages of the
 * particular validation field after this tag. The failure
 * messages are enclosed in &lt;FONT> and &lt;/FONT> tags.<p>
 * 
 * This tag looks up the {@link ValidatingDisplayField ValidatingDisplayField}
 * instance defined in the model, and then retrieves its validation errors
 * if it is set to show validation failure messages.
 * The messages are separated by "; " and appended after a &lt;BR> following
 * the &lt;TEXTAREA> element.
 *
 * @see ValidatingDisplayField
 */
public class ValidatingTextAreaTag extends TextAreaTag {
    //--------------------------------------------------------------------------
    // Implement abstract class
    protected void generateTagContent(NonSyncStringBuffer bodyBuf)
    throws JspException {
        // The text area is rendered first, so the messages follow "</textarea>". The base class
        // only required a DisplayField. If this stricter check fails, the text area markup is
        // already in bodyBuf.
        super.generateTagContent(bodyBuf);
        
        View child = getParentContainerView().getChild(getName());
        checkChildType(child, ValidatingDisplayField.class);
        ValidatingDisplayField field = (ValidatingDisplayField)child;

        if (field.isShowValidationFailureMessage()) {
            ValidationError[] errList = field.getValidationErrors();
            // A null or empty list writes nothing, not even the "<br>" or the font tags.
            if ((errList != null) && (errList.length > 0)) {
                bodyBuf.append("<br><font color=\"#FF0000\">");
    
                for (int i = 0; i < errList.length; i++) {
                    // The separator goes between messages only. For example, messages "a" and "b"
                    // give "a; b".
                    if (i > 0) {
                        bodyBuf.append("; ");
                    }
                    // Each message is escaped. String.valueOf renders a null message as "null".
                    bodyBuf.append(HtmlUtil.escape(String.valueOf(errList[i].getMessage())));
                }
                bodyBuf.append("</font>");
            }
        }
    }
}
