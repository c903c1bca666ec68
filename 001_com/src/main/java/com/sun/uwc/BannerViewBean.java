/*
 * Builds the general banner page with one masthead pagelet child. The constructor names the page,
 * sets its JSP and registers the child. createChild makes the pagelet on request and, unlike the
 * address book banner, sets no help context on it.
 */
package com.sun.uwc;

import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;

public class BannerViewBean extends ViewBeanBase {

    public static final String CHILD_PAGELET_BRANDING = "mastHead";

	// default source for the content of the main page contents
    public static final String DEFAULT_DISPLAY_URL = "/uwc/common/Banner.jsp";

    // the name of the view
    public static final String PAGE_NAME = "Banner";
    

    public BannerViewBean() {
        super(PAGE_NAME);
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        registerChildren();
    }
	
	protected void registerChildren() {
        // The class object is loaded on the first registration and cached in a static field shared
        // by all instances.
        registerChild(CHILD_PAGELET_BRANDING, masterHeadPageletViewClass == null ? (masterHeadPageletViewClass = BannerViewBean.loadClass("com.sun.uwc.MasterHeadPageletView")) : masterHeadPageletViewClass);
	}

    protected View createChild(String name) {
    // Any other name gets null.
    if (name.equals(CHILD_PAGELET_BRANDING)) {
            return new MasterHeadPageletView(this, CHILD_PAGELET_BRANDING);
        }
        else {
            return null;
        }
	}
	
	/**
	 * A missing class becomes a NoClassDefFoundError, so registration needs no checked exception
	 * handling.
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
