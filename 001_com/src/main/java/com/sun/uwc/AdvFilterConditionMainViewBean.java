/*
 * Defines the page "AdvFilterConditionMain", displayed by AdvConditionMain.jsp; it registers no
 * children and handles no requests.
 */
package com.sun.uwc;

import com.meltatra.jato.view.ViewBeanBase;

public class AdvFilterConditionMainViewBean extends ViewBeanBase {

    public static final String PAGE_NAME = "AdvFilterConditionMain";
    public static final String DEFAULT_DISPLAY_URL = "/uwc/common/AdvConditionMain.jsp";
     
    /** Creates new AdvFilterConditionMainViewBean */
    public AdvFilterConditionMainViewBean() {
        super(PAGE_NAME);
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
    }
}
