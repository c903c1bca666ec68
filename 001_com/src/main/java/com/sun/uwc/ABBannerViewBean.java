/*
 * Builds the address book banner page, whose one child is a masthead pagelet. The constructor
 * names the page, sets its JSP and registers the child, and createChild makes the pagelet with the
 * address book help context when the framework asks for it by name.
 */
package com.sun.uwc;

import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;

public class ABBannerViewBean extends ViewBeanBase {

    public static final String CHILD_PAGELET_BRANDING = "mastHead";

    public static final String DEFAULT_DISPLAY_URL = "/uwc/common/ABBanner.jsp";
    public static final String PAGE_NAME = "ABBanner";

    /** Creates new ABBannerViewBean */
	public ABBannerViewBean() {
		super(PAGE_NAME);
		setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
		registerChildren();
	}
	
	protected void registerChildren() {
        // The class object is loaded on the first registration and cached in a static field shared
        // by all instances.
        registerChild(CHILD_PAGELET_BRANDING, masterHeadPageletViewClass == null ? (masterHeadPageletViewClass = ABBannerViewBean.loadClass("com.sun.uwc.MasterHeadPageletView")) : masterHeadPageletViewClass);
	}

    protected View createChild(String name) {
    // Any other name gets null.
    if (name.equals(CHILD_PAGELET_BRANDING)) {
            MasterHeadPageletView child = new MasterHeadPageletView(this, CHILD_PAGELET_BRANDING);
            // the help context for this page
            child.setHelpContext("/addressbk/topics.html");
            return child;
        }
        else {
            return null;
    }
	}
	
	/**
	 * A missing class becomes a NoClassDefFoundError, which is unchecked, so registration needs no
	 * checked exception handling.
	 */
	static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
	}
	
	static Class masterHeadPageletViewClass;
}
