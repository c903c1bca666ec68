package com.meltatra.jato.taglib;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestManager;
import com.meltatra.jato.util.TypeConverter;
import com.meltatra.jato.view.ContainerView;

import java.io.IOException;
import java.util.LinkedList;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Base class of the JATO tags. Tag attributes are kept in the TagSupport value store.
 * <p>
 * The container views of the page are kept on a stack in the request, so that tags in a
 * jsp:included pagelet find the container view of the including page: container tags push their
 * view (and themselves) when they start and pop it when they end, and field tags look their child
 * up in the view on top. Context values (such as "fireChildDisplayEvents") are kept on stacks in
 * the request in the same way.
 */
public abstract class TagBase extends TagSupport {
    private static final String CONTAINER_VIEW_STACK = "jato.containerViewStack";
    private static final String CONTEXT_VALUE_STACK_PREFIX = "jato.contextValue.";

    /**
     * Clears the state of a previous use of this tag instance; the attributes set by the page
     * stay. Subclasses call super.reset() first, and call reset() at the start of doStartTag.
     */
    public void reset() {
    }

    /**
     * A null value removes the attribute (the value store does not hold nulls).
     */
    public void setValue(String name, Object value) {
        if (value == null) {
            removeValue(name);
        } else {
            super.setValue(name, value);
        }
    }

    public String getName() {
        return (String) getValue("name");
    }

    public void setName(String value) {
        setValue("name", value);
    }

    /**
     * The request context of the request being rendered (the page is rendered in the request of
     * the application servlet, which forwarded to it).
     */
    public RequestContext getRequestContext() {
        return RequestManager.getRequestContext();
    }

    /**
     * Whether the attribute value means true ("true", "yes", "on" or "1"); null is false.
     */
    public boolean isTrue(String value) {
        return TypeConverter.asBoolean(value);
    }

    /**
     * Writes the text to the page; null writes nothing.
     */
    public void writeOutput(String text) throws JspException {
        if (text == null) {
            return;
        }
        try {
            pageContext.getOut().print(text);
        } catch (IOException e) {
            throw new JspWrapperException("Could not write the output of tag \"" + getName() + "\"", e);
        }
    }

    /**
     * The container view the child names of this tag refer to: the view of the innermost
     * container tag (useViewBean, containerView, pagelet) being rendered; null outside of them.
     */
    public ContainerView getParentContainerView() {
        LinkedList stack = getStack(CONTAINER_VIEW_STACK);
        return stack.isEmpty() ? null : (ContainerView) ((Object[]) stack.getFirst())[0];
    }

    /**
     * The innermost container tag being rendered in this request, on any page; a pagelet reads it
     * to find the container view of the page that includes it.
     */
    public ContainerViewTag peekPageletContainerViewTag() {
        LinkedList stack = getStack(CONTAINER_VIEW_STACK);
        return stack.isEmpty() ? null : (ContainerViewTag) ((Object[]) stack.getFirst())[1];
    }

    /**
     * Makes the view the current container view, with this tag as its container tag.
     *
     * @return the container view that was current before
     */
    public ContainerView pushContainerView(ContainerView view) {
        ContainerView previous = getParentContainerView();
        getStack(CONTAINER_VIEW_STACK).addFirst(new Object[] {view, this instanceof ContainerViewTag ? this : null});
        return previous;
    }

    /**
     * Ends the container view pushed last, making the previous one current again.
     */
    public void popContainerView(ContainerView previous) {
        getStack(CONTAINER_VIEW_STACK).removeFirst();
    }

    public void pushContextValue(String name, String value) {
        getStack(CONTEXT_VALUE_STACK_PREFIX + name).addFirst(value);
    }

    public void popContextValue(String name) {
        getStack(CONTEXT_VALUE_STACK_PREFIX + name).removeFirst();
    }

    /**
     * The value pushed last under the name, or null.
     */
    public String peekContextValue(String name) {
        LinkedList stack = getStack(CONTEXT_VALUE_STACK_PREFIX + name);
        return stack.isEmpty() ? null : (String) stack.getFirst();
    }

    private LinkedList getStack(String attributeName) {
        ServletRequest request = pageContext.getRequest();
        LinkedList stack = (LinkedList) request.getAttribute(attributeName);
        if (stack == null) {
            stack = new LinkedList();
            request.setAttribute(attributeName, stack);
        }
        return stack;
    }
}
