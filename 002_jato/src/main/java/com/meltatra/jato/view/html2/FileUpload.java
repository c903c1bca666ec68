package com.meltatra.jato.view.html2;

import com.meltatra.jato.MultipartContent;
import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestManager;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBase;

import javax.servlet.http.HttpServletRequest;

/**
 * This view makes the uploaded MultipartContent available to the
 * programmer, read from the request attribute stored under the
 * view's qualified name.
 *
 * <p>The attribute may hold a single MultipartContent or an array of
 * them. The method getContent() returns only one MultipartContent
 * object; getAllContent() returns all of them.
 */
public class FileUpload extends ViewBase {

	/**
	 * Default constructor.
	 */
	public FileUpload() {
	}


	/**
	 * Construct instance with the specified parameters
	 *
	 * @param parent parent view that contains the component
	 * @param name name of the component
	 */
	public FileUpload(View parent, String name) {
		super(parent, name);
	}


	/**
	 * Returns the MultipartContent object associated with this
	 * fileUpload tag.
	 *
	 * @return A reference to the MultipartContent object.
	 */
	public MultipartContent getContent() {
		// The request attribute stored under this view's qualified name holds either one
		// MultipartContent or an array of them.
		Object keylet = getQualifiedName();
		RequestContext rc = RequestManager.getRequestContext();
		HttpServletRequest request = rc.getRequest();

		MultipartContent contents[] = null;
		Object obj = request.getAttribute((String) keylet);
		if (obj != null) {
			if (!obj.getClass().isArray()) {
				// A single object is returned as is, without wrapping.
				return (MultipartContent) obj;
			}
			contents = (MultipartContent[]) obj;
		}
		if (contents == null) {
			// No attribute under this name gives null.
			return null;
		}
		// Only the first element is returned; an empty array throws ArrayIndexOutOfBoundsException
		// here.
		return contents[0];
	}
	
		public MultipartContent [] getAllContent() {
			Object keylet = getQualifiedName();
			RequestContext rc = RequestManager.getRequestContext();
			HttpServletRequest request = rc.getRequest();

			// This method never returns null: with no attribute the result is an empty array.
			MultipartContent contents[] = new MultipartContent[0];
			Object obj = request.getAttribute((String) keylet);
			if (obj != null) {
				if (!obj.getClass().isArray()) {
					contents = new MultipartContent[1];
					contents[0] = (MultipartContent) obj;
				} else {
					// The stored array itself is returned, so changes to it are visible through
					// the request attribute.
					contents = (MultipartContent[]) obj;
				}
			}

			return contents;
		}

}
