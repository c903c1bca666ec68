package com.meltatra.jato.taglib;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.JspBeginChildDisplayEvent;
import com.meltatra.jato.view.event.JspEndChildDisplayEvent;

import javax.servlet.jsp.JspException;

/**
 * Base of the tags that render or set a display field, the child of the current container view
 * named by the "name" attribute. The begin/end child display events let the view decide whether
 * the field shows (begin&lt;Child&gt;Display) and change its output (end&lt;Child&gt;Display).
 */
public abstract class DisplayFieldTagBase extends TagBase {
    /**
     * Throws a JspException unless the child exists and is of the given type.
     */
    public void checkChildType(View child, Class type) throws JspException {
        if (child == null) {
            throw new JspException("Child \"" + getName() + "\" not found in the container view");
        }
        if (!type.isInstance(child)) {
            throw new JspException("Child \"" + getName() + "\" is a " + child.getClass().getName()
                + ", not a " + type.getName());
        }
    }

    /**
     * Fires the begin child display event on the container view, unless the enclosing container
     * tag turned the events off.
     *
     * @return whether the field is to be displayed
     */
    public boolean fireBeginDisplayEvent() throws JspException {
        if (!isFireChildDisplayEvents()) {
            return true;
        }
        try {
            return getParentContainerView().beginChildDisplay(
                new JspBeginChildDisplayEvent(this, pageContext, getName()));
        } catch (ModelControlException e) {
            throw new JspWrapperException("Exception during beginDisplay() event for field \""
                + getName() + "\"", e);
        }
    }

    /**
     * Fires the end child display event on the container view with the rendered content, unless
     * the enclosing container tag turned the events off.
     *
     * @return the content to write
     */
    public String fireEndDisplayEvent(String content) throws JspException {
        if (!isFireChildDisplayEvents()) {
            return content;
        }
        try {
            return getParentContainerView().endChildDisplay(
                new JspEndChildDisplayEvent(this, pageContext, getName(), content));
        } catch (ModelControlException e) {
            throw new JspWrapperException("Exception during endDisplay() event for field \""
                + getName() + "\"", e);
        }
    }

    /**
     * Whether the child display events are fired, as the enclosing container tags set it (on by
     * default).
     */
    protected boolean isFireChildDisplayEvents() {
        String value = peekContextValue("fireChildDisplayEvents");
        return value == null || isTrue(value);
    }

    /**
     * The "defaultValue" attribute: the value shown when the field has none.
     */
    public Object getDefaultValue() {
        return getValue("defaultValue");
    }
}
