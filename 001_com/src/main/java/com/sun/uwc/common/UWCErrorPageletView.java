/*
 * Renders one static-text message inside a parent view bean, using values the parent keeps in its
 * page session. beginDisplay reads the error type and error code and removes both from the page
 * session, so each setting affects one display only. When both are present, it fills the errormsg
 * field from the resource bundle. The beginInline*Display methods then compare the stored type
 * against four fixed strings, so their answers depend on beginDisplay having run first.
 * beginIsErrorInlineRequiredDisplay is true when any one of them matches.
 */
package com.sun.uwc.common;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.RequestHandlingViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBean;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.html.StaticTextField;

import javax.servlet.http.HttpServletRequest;

/**
 * Pagelet to display error messages
 *
 */
public class UWCErrorPageletView extends RequestHandlingViewBase {
    /**
     * registerChildren and createChild must both use this child name, or the framework cannot
     * build the field it registered.
     */
    public final static String CHILD_STATICTEXT_ERRORMESSAGE = "errormsg";
    private String errorType = null;
    private String errorCode =null;
    private String defaultMsg =null;
    /**
     * Constructor
     * @param parent Parent View
     * @param name Name of the view
     */
    public UWCErrorPageletView(View parent, String name) {
		super(parent, name);
		registerChildren();
    }

    /**
     * Resolves the StaticTextField class once through classForName and caches it in the static
     * staticTextFieldClass, so later instances reuse the cached Class.
     */
    protected void registerChildren() {
		registerChild(CHILD_STATICTEXT_ERRORMESSAGE, 
                              (staticTextFieldClass == null) ? 
			      (staticTextFieldClass = classForName("com.meltatra.jato.view.html.StaticTextField"))
			      : staticTextFieldClass);
    }
    
    protected View createChild(String name) {
	if (name.equals(CHILD_STATICTEXT_ERRORMESSAGE)) {
	    // Starts empty; beginDisplay gives it text only when both the type and the code are in the
	    // page session.
	    return new StaticTextField(this,CHILD_STATICTEXT_ERRORMESSAGE,"");
	} else {
	    // Any name other than errormsg yields no child.
	    return null;
	}
    }
    
    /**
     * Maps request parameters to model and populate fields
     * @param request HTTP servlet request
     */
    public void mapRequestParameters(HttpServletRequest request)
	throws com.meltatra.jato.model.ModelControlException {
		super.mapRequestParameters(request);
    }

    public void beginDisplay(DisplayEvent event) throws ModelControlException {
		// The cast requires the parent to be a ViewBean; any other parent throws
		// ClassCastException here.
		ViewBean parent=(ViewBean)getParent();
        errorType = (String) parent.getPageSessionAttribute("uwcpageerrortype");
        // Removing the attribute after reading it means the next display shows no inline message
        // unless something sets the type again.
        if((errorType != null)) {
            parent.removePageSessionAttribute("uwcpageerrortype");
        }
        errorCode = (String) parent.getPageSessionAttribute("uwcerrorcode");
        if(errorCode != null) {
    		parent.removePageSessionAttribute("uwcerrorcode");            
        }
        // defaultMsg is read but not removed, so it stays in the page session across displays.
        defaultMsg = (String) parent.getPageSessionAttribute("defaultMsg");
		try {
        	// With either the type or the code missing, the field is left untouched here.
        	if((errorType != null) && (errorCode != null)) {
            	setDisplayFieldValue(CHILD_STATICTEXT_ERRORMESSAGE, 
                		UWCUserHelper.getResourceBundle(null).get(errorCode,defaultMsg));
        	}
        	// Because this call sits inside the try, a failed bundle lookup skips the parent's
        	// beginDisplay and surfaces as a ModelControlException instead.
        	super.beginDisplay(event);
		} catch(UWCException e) {
			throw new ModelControlException("Unable to get ResourceBundle");
		}
    }

    /**
     * Example: with errorType "uwcinfo", the warning test returns false, the info test returns
     * true, and short-circuiting skips the last two tests.
     */
    public boolean beginIsErrorInlineRequiredDisplay(ChildDisplayEvent event) {
        return (beginInlineWarningDisplay(event) || beginInlineInfoDisplay(event) ||
        		beginInlineErrorDisplay(event) || beginInlineQuestionDisplay(event));
    }

    /**
     * Each of the four type tests returns false when no type was found in the page session, and
     * otherwise needs exact, case-sensitive equality with its own string.
     */
    public boolean beginInlineWarningDisplay(ChildDisplayEvent event) {
        if((errorType == null))
        {    return false;
        }
        else if(errorType.equals("uwcwarning"))
            return true;
        else
            return false;
    }
    
    public boolean beginInlineInfoDisplay(ChildDisplayEvent event) {
        if((errorType == null))
        {    return false;
        }
        else if(errorType.equals("uwcinfo"))
            return true;
        else
            return false;
    }
    
	public boolean beginInlineErrorDisplay(ChildDisplayEvent event) {
		if((errorType == null))
        {    return false;
        }
        else if(errorType.equals("uwcerror"))
            return true;
        else
            return false;
	}

	public boolean beginInlineQuestionDisplay(ChildDisplayEvent event) {
		if((errorType == null))
        {    return false;
        }
        else if(errorType.equals("uwcquestion"))
            return true;
        else
            return false;
	}
    static Class staticTextFieldClass;
    /**
     * @return the converted class
     * @param s name of the class
     */
    static Class classForName(String s) {
		try {
	    	return Class.forName(s);
		} catch (ClassNotFoundException e) {
	    	throw new NoClassDefFoundError(e.getMessage());
		}
    }
    
}
