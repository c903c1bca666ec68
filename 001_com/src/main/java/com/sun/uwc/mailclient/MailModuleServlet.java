/*
 * Configures the servlet that serves the mail module. It resolves its own package name once, when
 * the class loads, and gives every request context a ViewBeanManager bound to that package. It
 * reports a module URL that falls back to "/mailclient" when the base class supplies none.
 */
package com.sun.uwc.mailclient;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestContextImpl;
import com.meltatra.jato.RequestHandler;
import com.meltatra.jato.ViewBeanManager;
import com.sun.uwc.UWCServletBase;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * The servlet that handles all requests with <I>"/mailclient"</I> in its URL.
 * This servlet contains configuration information for Mail application.
 */
public class MailModuleServlet extends UWCServletBase {
    public static final String DEFAULT_MODULE_URL = "/mailclient";
    /**
     * Resolved once during class initialization; mailModuleServletClass has no initializer of its
     * own, so the Class cached here is not reset to null afterwards.
     */
    public static String PACKAGE_NAME = 
                   getPackageName( (MailModuleServlet.mailModuleServletClass==null?(MailModuleServlet.mailModuleServletClass = loadClass("com.sun.uwc.mailclient.MailModuleServlet")):MailModuleServlet.mailModuleServletClass).getName());
    static Class mailModuleServletClass;

    public void init(ServletConfig sc) throws ServletException {
        super.init( sc);
    }

    protected void initializeRequestContext( RequestContext rc) {
        super.initializeRequestContext( rc);
        //Sets the ViewBeanManager associated with the requestcontext.
        ViewBeanManager vbm =  new ViewBeanManager(  rc, PACKAGE_NAME);
        ((RequestContextImpl)rc).setViewBeanManager( vbm);
    }
            
    protected void onInitializeHandler (RequestContext rc, RequestHandler handler)
    throws ServletException
    {
        super.onInitializeHandler( rc, handler);
    }
    
    public String getModuleURL() {
        String value = super.getModuleURL();
        if ( value != null) {
            return value;
        } else
            return DEFAULT_MODULE_URL;
    }
       /**
        * Turns a missing class into NoClassDefFoundError, so the static initializer above needs no
        * checked-exception handling.
        */
       static Class loadClass (String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }   
           
}
