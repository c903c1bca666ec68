/*
 * Defines the page "AdvFilterActionMain", shown by AdvActionMain.jsp, with no children or handlers
 * of its own.
 */
package com.sun.uwc;

import com.meltatra.jato.view.ViewBeanBase;

public class AdvFilterActionMainViewBean extends ViewBeanBase {

    public static final String PAGE_NAME = "AdvFilterActionMain";
    public static final String DEFAULT_DISPLAY_URL = "/uwc/common/AdvActionMain.jsp";
     
    /** Creates new AdvFilterActionMainViewBean */
    public AdvFilterActionMainViewBean() {
        super(PAGE_NAME);
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
    }
}
