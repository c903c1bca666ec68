/*
 * Renders a password-change page and applies its save action by binding to an LDAP directory with
 * the user's current password, then replacing the userPassword attribute with the new one. The
 * constructor registers the page's children, and createChild builds each one on demand by name.
 * beginDisplay sends anonymous users to the default view, and sends users to an error view when
 * identity SSO is enabled. Both save controls end in handleSaveRequest. It checks the three text
 * fields, then uses the auth LDAP server if one is configured and the user/group store if not.
 * Each outcome is reported through forwardToSelf as page-session attributes on a redisplay of this
 * page.
 */
package com.sun.uwc;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.meltatra.jato.view.html.Button;
import com.meltatra.jato.view.html.HREF;
import com.meltatra.jato.view.html.TextField;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCErrorPageletView;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.auth.LDAPConfig;
import com.sun.uwc.common.ldap.LDAPPool;
import com.sun.uwc.common.ldap.LdapSslSocketFactoryImpl;
import com.sun.uwc.common.model.UserPreferencesModel;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;

public class UserPreferencesPasswordViewBean extends ViewBeanBase
{
    //--------------------------------------------------------------------------
    // CONSTANTS
    //--------------------------------------------------------------------------
    /**
     * Constant used to instantiate this view bean.
     */
    public static final String PAGE_NAME = "UserPreferencesPassword";

    /**
     * The display URL for this view bean.
     */
    public static final String DEFAULT_DISPLAY_URL = "/uwc/common/UserPreferencesPassword.jsp";

    /**
     * Set of constants which represents the child components' names.
     */

    /**
     * The masterHead pagelet page name.
     */
    public static final String CHILD_MASTER_HEAD = "MasterHead";

    /**
     * The error plugin.
     */
    public static final String CHILD_ERROR_PLUGIN = "errorPlugin";
    public static final String CHILD_CURRENT_PASSWORD="CurrentPassword";
    public static final String CHILD_NEW_PASSWORD1="NewPassword1";
    public static final String CHILD_NEW_PASSWORD2="NewPassword2";

    public static final String CHILD_SAVE_BOTTOM = "SaveBottom";


    /**
     * The href name that becomes a hyperlinked button.
     */
    public static final String CHILD_SAVE = "Save";

    private static final String CLASS_NAME = "UserPreferencesPasswordViewBean";

    private static final String LDAP_USER_PASSWORD_ATTR="userPassword";

    //--------------------------------------------------------------------------
    // MEMBERS
    //--------------------------------------------------------------------------
    private LDAPPool _ldPool = null;
    /**
     * One logger is shared by every instance. The static block below assigns it once, when the
     * class loads.
     */
    private static Logger uwcLogger = null;
    static {
	uwcLogger = UWCLogger.getLogger("uwc");
    }
    private UserPreferencesModel userPrefsModel = null;
    
    //--------------------------------------------------------------------------
    // CONSTRUCTOR FUNCTIONS
    //--------------------------------------------------------------------------
    
    public UserPreferencesPasswordViewBean()
    {
        super(PAGE_NAME);
	
	setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
	
	// Registration tells the base class which child names exist. createChild must return a view
	// for every name registered here.
	registerChildren();
    }

    protected void registerChildren()
    {
        registerChild(CHILD_MASTER_HEAD, MasterHeadPageletView.class);
	registerChild(CHILD_ERROR_PLUGIN, UWCErrorPageletView.class);
	registerChild(CHILD_CURRENT_PASSWORD, TextField.class);
	registerChild(CHILD_NEW_PASSWORD1, TextField.class);
	registerChild(CHILD_NEW_PASSWORD2, TextField.class);
	registerChild(CHILD_SAVE_BOTTOM, Button.class);
        registerChild(CHILD_SAVE, HREF.class);
    }

    /**
     * Names not matched below yield null. All three password fields start with an empty value, so
     * a redisplay never shows earlier input.
     */
    protected View createChild(String name)
    {
        if(name.equals(CHILD_MASTER_HEAD))
	{
	    MasterHeadPageletView masterHeadPageletView = new MasterHeadPageletView(this, name);
	    masterHeadPageletView.setHelpContext("/options/topics.html");
	    return masterHeadPageletView;
        }
	else if (name.equals(CHILD_ERROR_PLUGIN))
	{
	    return new UWCErrorPageletView(this, name);
	}
	else if (name.equals(CHILD_CURRENT_PASSWORD))
        {
            return new TextField(this, name, "");
        }
        else if (name.equals(CHILD_NEW_PASSWORD1))
        {
            return new TextField(this, name, "");
        }
        else if (name.equals(CHILD_NEW_PASSWORD2))
        {
            return new TextField(this, name, "");
        }
        else if (name.equals(CHILD_SAVE_BOTTOM))
        {
            Button b = new Button(this, name, " Save ");
	    // If no localized label is found for "uwc-common-save", the button keeps its built-in "
	    // Save " text.
	    String localisedValue = UWCUserHelper.getLocalizedStringLabel(getRequestContext(),
									  "uwc-common-save");
	    if (null != localisedValue)
	    {
		//Following winkiness is required to make the button length visually look good/consistent !!!
		b.setValue(" "+localisedValue+" ");
	    }
	    return b;
        }
	else if (name.equals(CHILD_SAVE))
        {
            // The literal "Save" matches CHILD_SAVE, so this link is the child registered under
            // that name.
            return new HREF(this, "Save", "");
        }
	return null;
    }

    //--------------------------------------------------------------------------
    // VIEW BEAN EVENT HANDLER FUNCTIONS
    //--------------------------------------------------------------------------
    /**
     * This method is called prior to the display of the page before any of the
     * display handlers are called.
     *
     * @exception ModelControlException if any exception occurs invoking model
     * APIs.
     */
    public void beginDisplay(DisplayEvent event)
    throws ModelControlException 
    {
	uwcLogger.entering(CLASS_NAME,"beginDisplay()");
        super.beginDisplay(event);
        RequestContext reqContext = getRequestContext();
        // Anonymous users are redirected and the method returns at once. Only signed-in users
        // reach the identity SSO check.
        if (UWCUserHelper.isAnonymous(reqContext))
        {
	    UWCApplicationHelper.redirectToDefaultView(getRequestContext(), false);
            return;
        }
	else  if(UWCApplicationHelper.isIdentityEnabled())
	    {
		uwcLogger.severe("Change Password page is not supported for this deployment. "
				 +"Reason: Identity SSO enabled. "
				 +"So please go to Identity application to have password change.");
		// Shows the "cant-serve-request" message under the "uwc-common-error-" key prefix instead
		// of the password form.
		UWCApplicationHelper.gotoErrorView(reqContext, "cant-serve-request", "uwc-common-error-");
	    }
	uwcLogger.exiting(CLASS_NAME,"beginDisplay()");
    }

    /**
     * Returning false from this display handler suppresses the mail tab child when mail is not
     * enabled for the user.
     */
    public boolean beginMailTabDisplay(ChildDisplayEvent event)
    {
	return (UWCUserHelper.isMailEnabled(getRequestContext()));
    }

    /**
     * Returning false from this display handler hides the calendar tab when calendar is not
     * enabled for the user.
     */
    public boolean beginCalendarTabDisplay(ChildDisplayEvent event)
    {
	return (UWCUserHelper.isCalendarEnabled(getRequestContext()));
    }

    //--------------------------------------------------------------------------
    // EVENT PROCESSING FUNCTIONS
    //--------------------------------------------------------------------------
    /**
     * Handle request invoked on Save from bottom
     *
     * @param event the source request invocation event.
     * @throws IOException
     * @throws ServletException
     * @throws UWCException
     */
    public void handleSaveBottomRequest(RequestInvocationEvent event)
    throws ServletException,
	IOException,
	UWCException
    {
   
	// The bottom Save button and the Save link run the same validation and LDAP update.
	handleSaveRequest(event);

    }
    /**
     * Handle request invoked on Save
     *
     * @param event the source request invocation event.
     * @throws IOException
     * @throws ServletException
     */
    public void handleSaveRequest(RequestInvocationEvent event)
        throws ServletException, IOException
    {
	uwcLogger.entering(CLASS_NAME,"handleSaveRequest()");
	event.getRequestContext().getRequest().getParameter("submissionType");
	
	// Field values come from the submitted form. A cast failure would surface as an exception
	// before any LDAP work starts.
	String currPassword=(String)getDisplayFieldValue(CHILD_CURRENT_PASSWORD);
	
	String newPassword1=(String)getDisplayFieldValue(CHILD_NEW_PASSWORD1);
	   
	String newPassword2=(String)getDisplayFieldValue(CHILD_NEW_PASSWORD2);
	
	// trim() is used only for the blank check, so a value of "   " is rejected. A value that
	// passes is used untrimmed for the bind.
	if( null ==currPassword || currPassword.trim().equals("") )
	{
	    uwcLogger.severe("Current pasword is blank or null");
	    forwardToSelf("uwcerror",
			  null,
			  "uwc-common-error-null-current-password");
	    return;
	}
	if( null ==newPassword1 || newPassword1.trim().equals("") )
	{
	    uwcLogger.severe("New pasword is blank or null");
	    forwardToSelf("uwcerror",
			  null,
			  "uwc-common-error-null-new-password");
	    return;
	}
	// newPassword1 is known to be non-null here, so calling equals on it is safe. A null or
	// different confirmation, for example "abc" against "abd", counts as a mismatch.
	if(false == newPassword1.equals(newPassword2) )
	{
	    uwcLogger.severe("New pasword mismatch");
	    forwardToSelf("uwcerror", 
			  null,
			  "uwc-common-error-new-password-mismatch");
	    return;
	}
	int port = -1;
	String host = null;
	LDAPConnection conn = null;
	String dn = null;
	// The prefix starts as the auth prefix and switches to the user/group prefix in the fallback
	// branch. This keeps the SSL setting read later in step with the server actually used.
	String sslPrefix = LDAPConfig.AUTH_PREFIX;
	try 
	{
	    // A null auth host means no separate authentication server is configured. The user/group
	    // LDAP host, port and user DN are used instead.
	    host = UWCApplicationHelper.getLDAPAuthHost();
	    if(null != host)
		{
		    //using Auth Host for password change
		    port = UWCApplicationHelper.getLDAPAuthPort();
		    dn = UWCUserHelper.getUserAuthDN(event.getRequestContext());
		}
	    else
		{
		    //go with usual LDAP store connection
		    sslPrefix = LDAPConfig.UG_PREFIX;
		    host = UWCApplicationHelper.getUserGroupLdapHost();
		    port = UWCApplicationHelper.getUserGroupLdapPort();
		    dn = UWCUserHelper.getUserDN(event.getRequestContext());
		}
		
	    // When SSL is enabled for the chosen prefix, the connection is built on the SSL socket
	    // factory. Otherwise it is a plain connection.
	    if (isLdapSSLEnabled(sslPrefix))
	    {
		conn = new LDAPConnection(new LdapSslSocketFactoryImpl());
	    }
	    else
	    {
		conn = new LDAPConnection();
	    }
	    // The connect call also binds as the user's DN. Any LDAPException here, such as a wrong
	    // current password or an unreachable server, disconnects and reports an authentication
	    // failure.
	    try
	    {
		// binding with the current password authenticates the user
		conn.connect(host, port, dn, currPassword);
	    }
	    catch(LDAPException le)
	    {
		if(null != conn)
		    {
			conn.disconnect();
		    }
		if (uwcLogger.isLoggable(Level.SEVERE))
		{
		    uwcLogger.severe(new StringBuffer()
				     .append("User Authentication FAILED ")
				     .append("to LDAP Auth Server \"")
				     .append(host)
				     .append(":")
				     .append(port)
				     .append(" with DN \"")
				     .append(dn)
				     .append("\".  Reason: ")
				     .append(le)
				     .toString()
				     );
		}
		forwardToSelf("uwcerror",
			      null,
			      "uwc-common-error-password-user-authentication-falied");
		return;
		    
	    }
	    try
	    {
		// REPLACE sets userPassword to the single new value. It uses the same connection, which is
		// bound with the user's own credentials, so the write is done as that user.
		conn.modify(dn, 
			    new LDAPModification(LDAPModification.REPLACE,
						 new LDAPAttribute(LDAP_USER_PASSWORD_ATTR,newPassword1)));
	    }
	    catch(LDAPException le)
	    {
		if(null != conn)
		    {
			conn.disconnect();
		    }
		if (uwcLogger.isLoggable(Level.SEVERE))
		{
		    uwcLogger.severe(new StringBuffer()
				     .append("Password modification FAILED ")
				     .append("for DN \"")
				     .append(dn)
				     .append("\"")
				     .toString()
				     );
		}
		forwardToSelf("uwcerror",
			      null,
			      "uwc-common-error-password-cannot-change-password");
		return;
	    }
		
	}
	catch (Exception ex)
	{
	    // The outer catch handles failures in configuration lookups or connection setup. Errors
	    // raised while disconnecting are swallowed, so the error page is still shown.
	    try 
	    {
		if(null != conn)
		{
		    conn.disconnect();
                }
            }
	    catch(Exception browse){}
	    if (uwcLogger.isLoggable(Level.SEVERE))
	    {
                uwcLogger.severe( new StringBuffer()
				  .append("Couldn't modify password for user DN \"")
				  .append(dn)
				  .append("\".  Reason: ")
				  .append(ex)
				  .toString()
				  );
	    }
	    forwardToSelf("uwcerror",
			  null,
			  "uwc-common-error-password-cannot-change-password");
	    return;

        }
	try
	{
	    // A successful change still closes the connection, ignoring any error from disconnect.
	    // After that, the "uwcinfo" key marks the result as an informational message.
	    conn.disconnect();
	}
	catch (LDAPException le) {}
	forwardToSelf("uwcinfo",
		      null,
		      "uwc-common-success-password-update");
	uwcLogger.exiting(CLASS_NAME,"handleSaveRequest()");
    }

    /**
     * Each non-null argument is stored as a page-session attribute under a fixed key, and then
     * this page is redisplayed. errorKey is "uwcerror" or "uwcinfo" in the calls shown, and every
     * caller here passes null for defErrMsg.
     */
    private void forwardToSelf(String errorKey, 
			       String defErrMsg, 
			       String errorCode )
    {
	if(null != errorKey)
	{
	    setPageSessionAttribute("uwcpageerrortype",
				errorKey);
	}
	if(null != errorCode)
	{
	    setPageSessionAttribute("uwcerrorcode",
				errorCode);
	}
	if(null != defErrMsg)
	{
	    setPageSessionAttribute("uwcerrormsgkey",
				defErrMsg);
	}
	forwardTo();
    }

    /**
     * Reads the boolean preference named prefix plus ENABLE_SSL. The result is false when the auth
     * preferences are null or the key is absent.
     */
    private boolean isLdapSSLEnabled(String prefix)
	throws UWCException
    {
	boolean enableSSL = false;
        UWCPreferences authPrefs = UWCApplicationHelper.getApplicationAuthPreferences();
        if (null != authPrefs)
        {
            enableSSL = authPrefs.getBoolean(prefix + LDAPConfig.ENABLE_SSL, false);
        }
	return enableSSL;
    }
}
