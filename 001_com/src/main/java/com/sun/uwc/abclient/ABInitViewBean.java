/*
 * Page bean for the ABInit page. Both of its constructors only hand the page name, or the parent
 * view and name, to the base class.
 */
package com.sun.uwc.abclient;

import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.sun.uwc.common.util.UWCLogger;

import java.util.logging.Logger;

public class ABInitViewBean extends  ViewBeanBase  
{ 
    public static final String PAGE_NAME = "ABInit";
    private static Logger _abLogger = UWCLogger.getLogger("uwc.abclient");

    public ABInitViewBean()
    {
        super (PAGE_NAME);
    }
    
    public ABInitViewBean (View view, String viewName)
    {
        super (view, viewName);
    }
    
}
