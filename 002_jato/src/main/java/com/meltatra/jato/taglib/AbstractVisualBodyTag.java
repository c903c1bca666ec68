package com.meltatra.jato.taglib;

import com.meltatra.jato.CompleteRequestException;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.view.ViewBeanBase;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;

/**
 * Abstract base class to serve as a starting point for any tags that use
 * the TagBase class and need to deal with the Page Model Event API.
 * <p>
 * Subclass need to implement template methods to generate tag output. The
 * page model event API is handled automatically by this class.
 * <p>
 * This class implements BodyTag and buffers its body when displaying.
 * <ul>
 * <li>doInitBody(): Prepare for evaluation of the body; invoked once at the
 * beginning of the body (just before the first body evaluation). For
 * AbstractVisualBodyTag just a stub. Subclasses can implement their own
 * version of this method depending on what the body of the tag needs to do.</li>
 * <li>doAfterBody(): Controls whether the body of the tag is to be evaluated
 * again or not. After every body evaluation, doAfterBody() is invoked.
 * For AbstractVisualBodyTag doAfterBody returns IterationTag.SKIP_BODY. Subclasses can implement their own version of this method
 * depending on whether the body of the tag needs to be evaluated again or not.</li>
 * </ul>
 *
 */
public abstract class AbstractVisualBodyTag extends DisplayFieldTagBase implements BodyTag {
    private BodyContent bodyContent = null;
    private NonSyncStringBuffer buffer = null;

    private boolean displaying = false;

    /**
     * A CompleteRequestException raised while starting the tag is kept here and rethrown in
     * doEndTag, so it is recorded on the request in one place.
     */
    private CompleteRequestException abortedException;

    /**
     * Reset this object.
     */
    public void reset() {
        super.reset();
        bodyContent = null;
        buffer = null;
        setDisplaying(false);
        abortedException = null;
    }

    public int doStartTag() throws JspException {
        // The container may reuse tag handler instances, so state left by a previous use is
        // cleared before anything else runs.
        reset();

        try {
            // Fire beginDisplay() event and check response
            if (fireBeginDisplayEvent()) {
                // Yes, show tag body
                buffer = new NonSyncStringBuffer(256);

                // Allow subclass to generate tag content
                generateStartTagContent(buffer);

                // Display mode is turned on only after the start content has been generated. If
                // generateStartTagContent throws a JspException, the tag stays out of display
                // mode.
                setDisplaying(true);
            } else {
            	setDisplaying(false);
            }
        } catch (CompleteRequestException e) {
                    abortedException = e;
                    // The body is skipped here; doEndTag rethrows the stored exception, then
                    // records it and skips the rest of the page.
                    return SKIP_BODY;
        }
        if (isDisplaying()){
        	// EVAL_BODY_BUFFERED makes the container buffer the body into a BodyContent handed to
        	// setBodyContent instead of writing it straight to the page.
        	return EVAL_BODY_BUFFERED;
        } else {
        	return SKIP_BODY;
        }
    }

    /**
     * Prepares for evaluation of the body; invoked by the JSP page implementation
     * once at the beginning of the body (just before the first body evaluation).
     * In JSP specification 1.2 the methods SetBodyContent and doInitBody are
     * invoked directly after a new BodyContent is obtained.
     *
     * @throws JspException
     */
    public void doInitBody() throws JspException {
        // Do nothing.
    }

    /**
     * Controls whether the body of the tag is to be evaluated again or not.
     * This method is invoked by the JSP page implementation object after
     * every body evaluation.
     *
     * @return IterationTag.SKIP_BODY, indicating that it is the end of the iteration
     */
    public int doAfterBody() throws JspException {
        // The body is evaluated once only.
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        try {
            // A CompleteRequestException deferred from doStartTag takes priority over any display
            // processing.
            if (abortedException != null) {
                throw abortedException;
            }

            // Process following only if in display mode
            if (isDisplaying()) {
                // Output is built in one buffer in a fixed order: start content from doStartTag,
                // then body content, then end content. The whole text then goes through the
                // endDisplay event, whose result is what gets written.
                generateBodyContent(buffer);

                // Allow subclass to generate tag content
                generateEndTagContent(buffer);

                // Fire endDisplay() event and compute final output
                String output = fireEndDisplayEvent(buffer.toString());
            
                // Write out output
                writeOutput(output);
            }
            // The rest of the page is evaluated whether or not the tag displayed anything.
            return EVAL_PAGE;
            
        } catch (CompleteRequestException e) {
            // Stash away exception
            getRequestContext().getRequest().setAttribute(
                ViewBeanBase.DISPLAY_EVENT_COMPLETED_REQUEST_ATTRIBUTE_NAME, e);

            // The exception is stored under DISPLAY_EVENT_COMPLETED_REQUEST_ATTRIBUTE_NAME, and
            // SKIP_PAGE stops evaluation of the remaining page.
            return SKIP_PAGE;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Template methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Template method to generate output to be shown in the browser. If this
     * method throws any exception, the whole tag body will be suppressed. Use this
     * method to render output based on attributes. This method is always called
     * before generateBodyContent.
     */
    protected abstract void generateStartTagContent(NonSyncStringBuffer out)
        throws JspException;

    /**
     * Template method to generate output to be shown in the browser. If this
     * method throws any exception, the whole tag body will be suppressed. This
     * method is always called after generateStartTagContent().
     */
    protected abstract void generateBodyContent(NonSyncStringBuffer out)
        throws JspException;

    /**
     * Template method to generate output to be shown in the browser. If this
     * method throws any exception, the whole tag body will be suppressed. This
     * method is always called right after generateBodyContent().
     */
    protected abstract void generateEndTagContent(NonSyncStringBuffer out)
        throws JspException;

    ////////////////////////////////////////////////////////////////////////////
    // Internal methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Returns whether this tag is in display mode.
     *
     * @return <code>true</code> if this tag is in display mode;
     * <code>false</code> otherwise
     */
    protected boolean isDisplaying() {
        return displaying;
    }

    /**
     * Sets whether this tag is in display mode.
     *
     * @param displaying <code>true</code> if this tag is in display mode;
     * <code>false</code> otherwise
     */
    private void setDisplaying(boolean displaying) {
        this.displaying = displaying;
    }

	/**
	 * @return Returns the bodyContent.
	 */
	public BodyContent getBodyContent() {
		// Null after reset and whenever the body was not buffered, for example when doStartTag
		// returned SKIP_BODY.
		return bodyContent;
	}
	/**
	 * @param bodyContent The bodyContent to set.
	 */
	public void setBodyContent(BodyContent bodyContent) { 
		this.bodyContent = bodyContent;
	}
}
