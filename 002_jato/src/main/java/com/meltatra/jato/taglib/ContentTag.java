package com.meltatra.jato.taglib;

import com.meltatra.jato.CompleteRequestException;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.util.StringTokenizer2;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.JspBeginChildDisplayEvent;
import com.meltatra.jato.view.event.JspEndChildDisplayEvent;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;

/**
 * The Content tag delimits the content to be displayed or not depending
 * on whether a user plays any of the roles specified. If "roles" is not
 * supplied, then the view bean's beginChildDisplay method is consulted
 * instead. The negate attribute can be used to negate the test. If it
 * evaluates to "true" on the beginChildDisplay, then it is effectively
 * "false" and vice versa.
  * <p>
 * Through its getBodyContent() method the buffered body content of this
 * tag can be accessed.
 * <p>
 * This class implements BodyTag.
 * <ul>
 * <li>doInitBody(): Prepare for evaluation of the body; invoked once at the
 * beginning of the body (just before the first body evaluation). For this
 * class it just a stub. Subclasses can implement their own version when needed.</li>
 * <li>doAfterBody(): Controls whether the body of the tag is to be evaluated
 * again or not. After every body evaluation, doAfterBody() is invoked.
 * For ContentTag doAfterBody returns IterationTag.SKIP_BODY. Subclasses can implement their own version of this method
 * depending on whether the body of the tag needs to be evaluated again or not.</li>
 * </ul>
 *
 */
public class ContentTag extends TagBase implements BodyTag {
	// private BodyContent - used to store the reference to the buffered body content
	private BodyContent bodyContent = null;

	// roles - available values of the corresponding attribute
	public static final String ATTR_ROLES = "roles";
	// negate - available values of the corresponding attribute
	public static final String ATTR_NEGATE = "negate";
	// displayed - flag whether this tag is in "display" mode.
	private boolean displayed = false;

	/**
	 * Holds a CompleteRequestException caught in doStartTag until doEndTag rethrows it.
	 */
	private CompleteRequestException abortedException;

	/**
	 * Reset this object.
	 */
	public void reset() {
		super.reset();
		bodyContent = null;
		displayed = false;
		abortedException = null;
	}

	/**
	 * doStartTag.
	 * @exception JspException.
	 * @return int.
	 * @see javax.servlet.jsp.tagext.Tag#doStartTag().  
	 */
	public int doStartTag() throws JspException {
		// Tag handlers may be reused, so state from a previous use is cleared first.
		reset();
		try {
			// When the roles attribute is present, it alone decides display, and the view's
			// beginChildDisplay is never consulted.
			if (getRoles() != null) {
				// Check roles only.
				if (getRoles().trim().length() != 0) {
					// Roles are a comma-separated list with each entry trimmed. The first role the
					// user holds turns display on. For example, "admin, editor" displays the
					// content for a user in either role.
					StringTokenizer2 tok =
						new StringTokenizer2(getRoles(), ",");
					while (tok.hasMoreTokens()) {
						if (getRequestContext().getRequest().isUserInRole(tok.nextToken().trim())) {
							displayed = true;
							break;
						}
					}
				} else {
					// A roles value made only of whitespace is an error, unlike an absent roles
					// attribute.
					throw new JspException("At least one role must be specified for the \"roles\" attribute");
				}
			} else {
				// Use the view to determine if the content should be displayed.
				displayed = getParentContainerView().beginChildDisplay(new JspBeginChildDisplayEvent(this, pageContext, getName()));
			}
			// Negation is applied to both the role result and the view result.
			if (isTrue(isNegate())) {
				displayed = !displayed;
			}
		} catch (ModelControlException mce) {
			// Model failures are rethrown as JSP exceptions that name the content tag.
			throw new JspWrapperException("Exception during beginDisplay() event for content \""
				+ getName() + "\"", mce);
		} catch (CompleteRequestException e) {
			abortedException = e;
			// The body is skipped; doEndTag rethrows the stored exception so it is handled in one
			// place.
			return SKIP_BODY;
		}
        if (displayed){
            // The body is buffered so it can be passed to the view's endChildDisplay rather than
            // written directly.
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
	 * This method left as a stub.
	 * @exception JspException.
	 */
	public void doInitBody() throws JspException {
		// Do nothing.
	}
    
	/**
     * Controls whether the body of the tag is to be evaluated again or not.
     * This method is invoked by the JSP page implementation object after 
     * every body evaluation.
     * For this class always returns IterationTag.SKIP_BODY, indicating that 
     * it is the end of the iteration.
	 * @exception JspException.
	 * @return int
     * 
	 */	
	public int doAfterBody() throws JspException {
		// The body is evaluated once only.
		return SKIP_BODY;
	}

	/**
	 * doEndTag.
	 * @exception JspException.
	 * @return int.
	 * @see javax.servlet.jsp.tagext.Tag#doEndTag().
	 */
	public int doEndTag() throws JspException {
		try {
			if (abortedException != null) {
				throw abortedException;
			}

			// Process following only if the content will be displayed.
			if (displayed) {
				String strBody = null;

				// Buffered body content, if any
				BodyContent bodyContent = getBodyContent();

				// When the tag body is empty, the container never supplies a BodyContent, so the
				// view receives a null body string.
				if (bodyContent != null) {
					// Extract string from bodyContent
					strBody = bodyContent.getString();
				}

				// Inform the view
				String output =
					getParentContainerView().endChildDisplay(new JspEndChildDisplayEvent(this, pageContext, getName(), strBody));

				// Write out output
				if (output != null) {
					// A null result from endChildDisplay writes nothing.
					writeOutput(output);
				}
			}
		} catch (ModelControlException mce) {
			throw new JspWrapperException("Exception during endDisplay() event for content \""
				+ getName() + "\"", mce);
		} catch (CompleteRequestException e) {
			// Stash away exception
			getRequestContext().getRequest().setAttribute(
				ViewBeanBase.DISPLAY_EVENT_COMPLETED_REQUEST_ATTRIBUTE_NAME,	e);

			// The exception is recorded on the request, and the rest of the page is skipped.
			return SKIP_PAGE;
		}
		return EVAL_PAGE;
	} 

	//
	// Tag attributes
	//

	/**
	 * @return Returns the roles.
	 */
	public String getRoles() {
		return ((String) getValue(ATTR_ROLES));
	}
	/**
	 * @param roles The roles to set.
	 */
	public void setRoles(String roles) {
		setValue(ATTR_ROLES, roles);
	}


	/**
	 * @return Returns the negate.
	 */
	public String isNegate() {
		return ((String) getValue(ATTR_NEGATE));
	}
	/**
	 * @param negate The negate to set.
	 */
	public void setNegate(String negate) {
		setValue(ATTR_NEGATE, negate);
	}


	/**
	 * @return Returns the bodyContent.
	 */
	public BodyContent getBodyContent() { 
		return bodyContent;
	}
	/**
	 * @param bodyContent The bodyContent to set.
	 */
	public void setBodyContent(BodyContent bodyContent) {
		this.bodyContent = bodyContent;
	}
}
