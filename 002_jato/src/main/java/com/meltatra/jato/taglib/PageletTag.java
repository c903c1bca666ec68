package com.meltatra.jato.taglib;

import com.meltatra.jato.view.ContainerView;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * The Pagelet Container tag associates child tags with the parent container
 * tag.
 * <p>
 * This class also imports/exports a temporary region from a page local scoping
 * object.  Through its getContainerView() methods, parent tags can
 * get access to that scoped object.
 * <p>
 * This class implements ContainerViewTag
 * <ul>
 * <li>getPageContext(): Returns the page context of this tag.</li>
 * </ul>
 *
 */
public class PageletTag extends TagBase implements ContainerViewTag {
	////////////////////////////////////////////////////////////////////////////
	// Constants
	////////////////////////////////////////////////////////////////////////////
	public static final String PAGELET_PARENT_TAG = "jato.pageletParentTag";

	////////////////////////////////////////////////////////////////////////////
	// Instance Variable
	////////////////////////////////////////////////////////////////////////////
	private Tag originalParentTag;
	/**
	 * The view returned by pushContainerView is kept so popContainerView can restore it in
	 * doEndTag.
	 */
	private ContainerView prevView;
	private ContainerViewTag parentTag;
	private UseViewBeanTag viewBeanTag;
	/**
	 * True when this pagelet is on the same page as its parent container tag. Then nothing is
	 * pushed or reparented, and doEndTag and getContainerView defer accordingly.
	 */
	private boolean ignorePagelet;

	/**
	 * Reset this object.
	 */
	public void reset() {
		super.reset();
		originalParentTag = null;
		prevView = null;
		parentTag = null;
		viewBeanTag = null;
		ignorePagelet = false;
	}
	
	/**
	 * doStartTag.
	 * @exception JspException.
	 * @return int.
	 * @see javax.servlet.jsp.tagext.Tag#doStartTag().
	 */
	public int doStartTag() throws JspException {
		// Reset.
		reset();
		// Get the parent container view tag from the scoping stack.
		parentTag = peekPageletContainerViewTag();
		// A pagelet needs an enclosing container view tag from the including page; without one
		// there is no view to bind child tags to.
		if (parentTag == null) {
			throw new JspException("Pagelet must be jsp:included from another JATO page within the scope of a ContainerView");
		}

		// Is it from the same page? If so, we must ignore it because those tags
		// have already been processed.
		if (parentTag.getPageContext() == getPageContext()) {
			// Nothing is pushed here, so doEndTag must skip its pops when this flag is set.
			ignorePagelet = true;
			return EVAL_BODY_INCLUDE;
		} else {
			ignorePagelet = false;
		}

		// Set the parent tag to the container view tag; the original parent
		// is restored in doEndTag().
		originalParentTag = getParent();
		// The tag is reparented so that ancestor lookups from the pagelet's children reach the
		// including page's container tag. The original parent is restored in doEndTag.
		setParent((Tag) parentTag);

		// Get the viewBean tag.
		if (parentTag instanceof UseViewBeanTag) {
			viewBeanTag = (UseViewBeanTag) parentTag;
		} else {
			// The search for the view bean tag starts from the parent container tag, not from this
			// tag's original parent.
			viewBeanTag = (UseViewBeanTag) findAncestorWithClass((Tag) parentTag, UseViewBeanTag.class);
		}
		if (viewBeanTag == null) {
			throw new JspException("Pagelet must be jsp:included from another JATO page within the scope of a ViewBean");
		}

		// Tell the viewBeanTag to "push" its viewBean into the
		// pageContext temporarily.  This is needed so that children of
		// this pagelet tag will see that viewBean as the "current"
		// viewBean in page scope.
		viewBeanTag.pushViewBean(pageContext);

		// Get the container view from the parent container view tag and push 
		// the container view on top of the scoping stack.
		ContainerView cv = parentTag.getContainerView();
		// This stored view is what getContainerView returns while the pagelet is active.
		setContainerView(cv);

		// Place the container view into the page context using either the
		// current pagelet's id or the parent's id, depending on what is specified.
		if (getId() != null) {
			// Use the pagelet's id.
			pageContext.setAttribute(getId(), cv);
		} else if (parentTag.getId() != null) {
			// Use the container's id.
			pageContext.setAttribute(parentTag.getId(), cv);
		} else {
			// Use the container's name.
			pageContext.setAttribute(parentTag.getName(), cv);
		}

		// Push the current container view so that it can be retrieved using
		// the static method peekContainerView().
		prevView = pushContainerView(cv);

		// Manually push the value for the "fireChildDisplayEvents"
		pushContextValue("fireChildDisplayEvents", String.valueOf(parentTag.shouldFireChildDisplayEvents()));

		// The body is written straight through, with no buffering.
		return EVAL_BODY_INCLUDE;
	}
		
	/**
	 * doEndTag.
	 * @exception JspException.
	 * @return int.
	 * @see javax.servlet.jsp.tagext.Tag#doEndTag().
	 */	
	public int doEndTag() throws JspException {
		// Process following only if we're not ignoring this pagelet.
		if (!ignorePagelet) {
			// Tell the viewBeanTag to "pop" its viewBean into the
			// pageContext.
			viewBeanTag.popViewBean(pageContext);
		
			// Manually pop the container view
			popContainerView(prevView);
			// Each push made in doStartTag is matched by a pop here; for an ignored pagelet none
			// were made.
			prevView = null;
		
			// Manually pop the value for the "fireChildDisplayEvents"
			popContextValue("fireChildDisplayEvents");

			// Restore the parent tag to what it was before.
			setParent(originalParentTag);
		}
		return EVAL_PAGE;
	}

	//
	// Tag attributes
	//


	/**
	 * Returns the value for attribute "type".
	 */
	public String getType() {
		return ((String) getValue("type"));
	}

	/**
	 * Sets the value for attribute "type".
	 */
	public void setType(String value) {
		setValue("type", value);
	}

	//
	// ContainerViewTag Interface Implementation
	//

	/**
	 * Returns the current ContainerView object associated with this tag
	 * @return the current ContainerView object associated with this tag
	 */
	public ContainerView getContainerView() {
		// Defer to parent container view tag.
		if (ignorePagelet) {
			// parentTag is always set when ignorePagelet is true, because doStartTag throws before
			// setting the flag if no parent is found.
			return parentTag.getContainerView();
		} else {
			return (ContainerView) getValue("containerView");
		}
	}

	/**
	 * Sets a new current ContainerView object on this tag
	 * @param newvalue the new current ContainerView object on this tag
	 */
	protected void setContainerView(ContainerView newvalue) {
		setValue("containerView", newvalue);
	}


	
	/**
	 * Defers to the parent ContainerViewTag, so that whatever it
	 * indicates will be honoured.
	 */
	public boolean shouldFireChildDisplayEvents() throws JspException {
		// The answer comes from the parent container tag, the same value doStartTag pushed for
		// fireChildDisplayEvents.
		return parentTag.shouldFireChildDisplayEvents();
	}

	/**
	 * Returns the page context of this tag.
	 * {@inheritDoc}
	 */
	public PageContext getPageContext() {
		return pageContext;
	}
}
