package com.sun.uwc.abclient;

import com.meltatra.jato.model.ModelControlException;
import com.sun.uwc.UWCServletBase;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.ABUserPreferencesModel;
import com.sun.uwc.common.util.UWCLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Servlet of the address book client UI module.
 */
public class ABModuleServlet extends UWCServletBase
{
    
    // package name where ABModuleServlet resides
    public static String PACKAGE_NAME = getPackageName(ABModuleServlet.class.getName());
    // the servlet base url of ABModuleServlet
    public static final String DEFAULT_MODULE_URL = "/abclient";
    // handle to our logger

    private static Logger _abLogger = UWCLogger.getLogger("uwc.abclient");

    public ABModuleServlet()
    {
    }
    
    /**
     * Initializes the servlet. Nothing needs to be done here.
     *
     * @param config servlet config.
     *
     * @exception ServletException if there was an exception during init.
     */
    public void init(ServletConfig config) throws ServletException {
        // Delegate to superclass.
        super.init(config);
    }
    
    protected void initializeRequestContext(com.meltatra.jato.RequestContext requestContext) {
        // Call initializeRequestContext() of superclass.
        super.initializeRequestContext(requestContext);
        com.meltatra.jato.ViewBeanManager viewBeanManager = new com.meltatra.jato.ViewBeanManager(requestContext, PACKAGE_NAME);
        
        ((com.meltatra.jato.RequestContextImpl) requestContext).setViewBeanManager(viewBeanManager);
    }

    protected void onInitializeHandler(com.meltatra.jato.RequestContext requestContext,
                                       com.meltatra.jato.RequestHandler requestHandler) 
                      throws javax.servlet.ServletException {
	super.onInitializeHandler(requestContext, requestHandler);
	_abLogger.entering ("ABModuleServlet", "onInitializeHandler");
	ABUserPreferencesModel abUserPrefModel = UWCUserHelper.getABUserPrefModel(requestContext);
	try {
	    if (! abUserPrefModel.getInitialized())
	    {
		abUserPrefModel.initializeAddressBookPreferences();
		if (_abLogger.isLoggable(Level.FINE))
		{
		    _abLogger.fine("After ABUserPrefs have been initialized) psRoot value in session = " +
				requestContext.getRequest().getSession().getAttribute("psRoot"));
		}
	    }
            String gotoURI = requestContext.getRequest().getParameter("gotoUri");
            // Only the paths ABInitFilter sends here, those of its mappings in web.xml.
            if (gotoURI == null || !(gotoURI.startsWith("/abs/") || gotoURI.startsWith("/wabp/"))
                    || gotoURI.indexOf("..") >= 0)
            {
                return;
            }
            UWCApplicationHelper.forwardToURI(requestContext,gotoURI);
            return;
	} catch (UWCException ex) {
        try {
            UWCApplicationHelper.gotoErrorView(requestContext, "option-fetch", "uwc-ab-error-");
        } catch (ModelControlException e) {
        }
        return;
    }
    catch(ServletException se)
    {
	_abLogger.warning("Could not forward the request");
	return;
    }
    
    }
    
  
    public String getModuleURL()
    {
        // ensure non-null return value.
        String url = super.getModuleURL();
        if(url != null)
            return url;
        
        return DEFAULT_MODULE_URL;
    }
    
}
