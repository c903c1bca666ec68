package com.sun.uwc.common;

import com.meltatra.jato.ModelManager;
import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestManager;
import com.meltatra.jato.view.html.Option;
import com.meltatra.jato.view.html.OptionList;
import com.sun.comclient.calendar.CalendarSession;
import com.sun.comclient.calendar.CalendarStore;
import com.sun.comclient.calendar.CalendarStoreException;
import com.sun.comclient.calendar.ICalendar;
import com.sun.comclient.calendar.StoreNotFoundException;
import com.sun.uwc.UWCServletBase;
import com.sun.uwc.calclient.model.CalendarACL;
import com.sun.uwc.calclient.model.CalendarBaseModel;
import com.sun.uwc.calclient.model.CalendarGroup;
import com.sun.uwc.calclient.model.CalendarGroupModel;
import com.sun.uwc.calclient.model.CalendarListModel;
import com.sun.uwc.calclient.model.EventsListModel;
import com.sun.uwc.calclient.model.EventsModel;
import com.sun.uwc.calclient.model.ICalendarModel;
import com.sun.uwc.calclient.model.NewCalendarUserPermissionsModel;
import com.sun.uwc.calclient.model.TasksListModel;
import com.sun.uwc.calclient.model.TasksModel;
import com.sun.uwc.calclient.model.UWCCalendar;
import com.sun.uwc.common.auth.Domain;
import com.sun.uwc.common.auth.LDAPConfig;
import com.sun.uwc.common.ldap.LDAPPool;
import com.sun.uwc.common.model.ABUserPreferencesModel;
import com.sun.uwc.common.model.CalUserPreferencesModel;
import com.sun.uwc.common.model.MailFilterModel;
import com.sun.uwc.common.model.MailUserPreferencesModel;
import com.sun.uwc.common.model.UWCResourceBundleModel;
import com.sun.uwc.common.model.UserPreferencesModel;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;
import com.sun.uwc.common.util.UWCUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

/**
 *	This class provides static methods necessary to retrieve user
 *	specific data or preferences from various parts of the	application.
 *	The constructor is private and all methods are static.
 *
 */

public class UWCUserHelper {

	
	private static final String CLASS_NAME = "UWCUserHelper";
	
	private static final String DISPLAY_NAME = "cn";

	// Common prefs attributes
    private static final String INET_USER_STATUS_ATTR = "inetUserStatus";
    private static final String ACTIVE = "active";

    private static final Logger _log = UWCLogger.getLogger("uwc.common");
	private static final String UNDERSCORE = "_";
	private static final String HYPHEN = "-";

	//
	// Empty array of strings
	//
	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	// Should not be instantiated from outside
	private UWCUserHelper(){}

	//
	// CalendarSession methods
	//
	/**
	 *	This method returns a CalendarSession object from the HttpSession.
	 *	If doesn't exist, creates one and then stores it in the HttpSession
	 *	and returns a valid one.
	 *
	 *	@param reqcontext - the RequestContext object 
	 *	@param check_validity - if true, checks for connectivity of the session and
	 *	in case not connected to WCAP, connects it again
	 *
	 *	@returns - the CalendarSession object
	 *
	 *	@throws UWCException in case of errors
	 */
	public static CalendarSession getCalSession(RequestContext reqcontext, boolean check_validity)
		throws UWCException {

		CalendarSession calsession = null;
		if (null == reqcontext) {
			reqcontext = RequestManager.getRequestContext();
		}
		// getSession(false) never creates a session, so every helper that uses it this way assumes
		// the user already has one. Without one, the next line throws NullPointerException.
		HttpSession httpses = reqcontext.getRequest().getSession(false);

		calsession = (CalendarSession) httpses.getAttribute("com.sun.uwc.common.calsession");
		if (null == calsession) {
			// If creation fails, null goes into setAttribute. Under the servlet API that removes
			// the attribute, so the next call tries again.
			calsession = createCalSession(null,reqcontext);
			httpses.setAttribute("com.sun.uwc.common.calsession", calsession);
			return calsession;
		} else if (false == check_validity) {
			return calsession;
		} else {
			try {
				// A missing store becomes UWCException code 46. A store that is present but
				// disconnected is reconnected below, using the same session object.
				if(calsession.getStore().isConnected()) {
					return calsession;
				}
			} catch (StoreNotFoundException snfe) {
				_log.severe(snfe.getMessage());
				throw new UWCException(UWCException.CALENDAR_STORE_EXCEPTION, new StringBuffer().append("Store not found -- ").append(snfe.getMessage()).toString());
			}

			// need to connect the old CalendarSession to WCAP
			return createCalSession(calsession, reqcontext);
		}
	}

	// Helper method to take care of creating a CalendarSession
	// Note: does not store it in any place.
	private static CalendarSession createCalSession(CalendarSession calsession, RequestContext reqcontext) {

		CalendarSession calsessret = null;
		java.util.Properties props = null;
		CalendarStore calstore = null;
		int port = 80;
		String host = null;
		String calserviceclass = null;
		UWCPreferences uwcprefs = null;

		try {
			uwcprefs = UWCApplicationHelper.getApplicationPreferences();
			host = uwcprefs.get("calendar.wcap.host",null);
			port=uwcprefs.getInt("calendar.wcap.port",80);
			calserviceclass = uwcprefs.get("calendar.jcapi.serviceclass.socs","com.sun.comclient.calendar.socs.SOCSCalendarStore");
		} catch (UWCException uwce) {
			if(_log.isLoggable(Level.SEVERE)) {
				_log.severe(new StringBuffer().append("\t Error in getting the Application preferences: ").append(uwce.getMessage()).toString());
			}
			// Any failure to read the application preferences yields null, both for a reconnect
			// and for a new session.
			return calsessret;
		}

		if (null != calsession) {
			// The time zone is read before connecting and set again afterwards, so the reconnected
			// session keeps the zone it had.
			java.util.TimeZone tz = calsession.getTimeZone(); 
			try {
				calstore = calsession.getStore(calserviceclass);
				calstore.connect(host, port);
				calsession.setTimeZone(tz);
			} catch (CalendarStoreException cce) {
				calsession = null;
				_log.severe("Could not connect to Calendar Store ");
			} catch (StoreNotFoundException snfe) {
				calsession = null;
				_log.severe("Calendar Store not found");
			}
			calsessret = calsession;
		} else {

			String calUser = uwcprefs.get("calendar.wcap.adminid",null);
			String proxyauth =  UWCUserHelper.getUIDOnly(reqcontext);
			String domain = getDomain(reqcontext);
			// The proxy user is uid@domain. For example, with virtual domains off, uid "u1" and
			// domain "d1" give "u1@d1".
			proxyauth =  new StringBuffer().append(proxyauth).append('@').append(domain).toString();
			String calPasswd = uwcprefs.get("calendar.wcap.passwd",null);
			props = new java.util.Properties();
			props.setProperty("cal.user", calUser);
			props.setProperty("cal.password", calPasswd);
			props.setProperty("cal.proxyauth", proxyauth);
			props.setProperty("cal.protocol","http");
			props.setProperty("cal.serviceAdapterClass",calserviceclass);
			calsessret = CalendarSession.getInstance(props);
			try {
				calstore = calsessret.getStore(calserviceclass);
				calstore.connect(host, port);
			} catch (CalendarStoreException cse) {	
				if(_log.isLoggable(Level.SEVERE)) {
					_log.severe(new StringBuffer().append("\t calsession  not created calstore connect has thrown: ").append(cse.getMessage()).toString());
				}
				calsessret = null;
			} catch (StoreNotFoundException snfe) {
				if(_log.isLoggable(Level.SEVERE)) {
					_log.severe(new StringBuffer().append("\t calsession  not created calstore connect has thrown: ").append(snfe.getMessage()).toString());
				}
				calsessret = null;
			}
		}
		return calsessret;
	}

	//
	// CalendarStore methods
	//
	/**
	 * Returns a CalendarStore object from the HttpSession.
	 * If doesn't exist, creates one and then stores it in the HttpSession.
	 * 
	 * @param reqcontext request context
	 * @param check_validity flag to check if store is still connected.
	 * If store is disconnected, tries to reconnect.
	 * @return CalendarStore
	 * @throws UWCException
	 */
	public static CalendarStore getCalStore(RequestContext reqcontext, boolean check_validity) throws UWCException {
		return getCalStore(reqcontext, check_validity, true);
	}
	
	/**
	 * Returns a CalendarStore object from the HttpSession.
	 * 
	 * @param reqcontext request context
	 * @param check_validity flag to check if store is still connected.
	 * If store is disconnected, tries to reconnect.
	 * @param construct flag to construct store if not found in httpsession. 
	 * @return CalendarStore 
	 * @throws UWCException
	 */
	public static CalendarStore getCalStore(RequestContext reqcontext, boolean check_validity, boolean construct)
			throws UWCException {
		CalendarStore calstore = null;
		if (null == reqcontext) {
			reqcontext = RequestManager.getRequestContext();
		}
		HttpSession httpses = reqcontext.getRequest().getSession(false);
		calstore = (CalendarStore) httpses.getAttribute("com.sun.uwc.common.calstore");
		// With construct=false, a missing store gives null and no exception. With construct=true,
		// a failed creation throws instead of returning null.
		if (null == calstore) {
			if (construct) {
				calstore = createCalStore(null, reqcontext);
				if (null == calstore) {
					throw new UWCException("[Error:getCalStore] - Could not create store");
				}
				httpses.setAttribute("com.sun.uwc.common.calstore", calstore);
			}
			return calstore;
		} else if (false == check_validity) {
			return calstore;
		} else {
			// Reconnecting works on the stored object in place: createCalStore reconnects the
			// store it is given and returns that same object. The session attribute therefore
			// needs no update, but a failed reconnect returns null while the session still holds
			// the old, disconnected store.
			if(calstore.isConnected()) {
				return calstore;
			}
			// With construct=false, a disconnected store is returned as it is.
			if (construct) {
				calstore = createCalStore(calstore, reqcontext);				
			}
			return calstore;
		}
	}

	// Helper method to take care of creating a CalendarStore
	// Note: does not store it in any place.
	private static CalendarStore createCalStore(CalendarStore calstore, RequestContext reqcontext) {

		CalendarSession calsession = null;
		CalendarStore calstoreret = null;
		java.util.Properties props = null;
		int port = 80;
		String host = null;
		String calserviceclass = null;
		UWCPreferences uwcprefs = null;

		try {
			uwcprefs = UWCApplicationHelper.getApplicationPreferences();
			host = uwcprefs.get("calendar.wcap.host",null);
			port=uwcprefs.getInt("calendar.wcap.port",80);
			calserviceclass = uwcprefs.get("calendar.jcapi.serviceclass.socs","com.sun.comclient.calendar.socs.SOCSCalendarStore");
		} catch (UWCException uwce) {
			if(_log.isLoggable(Level.SEVERE)) {
				_log.severe(new StringBuffer().append("\t Error in getting the Application preferences: ").append(uwce.getMessage()).toString());
			}
			return calstoreret;
		}

		if (null != calstore) {
			calsession = calstore.getSession();
			// Same time zone save and restore as in createCalSession. Here only a connect failure
			// is caught.
			java.util.TimeZone tz = calsession.getTimeZone(); 
			try {
				calstore.connect(host, port);
				calsession.setTimeZone(tz);
			} catch (CalendarStoreException cce) {
				calstore = null;
				_log.severe("Could not connect to Calendar Store ");
			}
		} else {
			String calUser = uwcprefs.get("calendar.wcap.adminid",null);
			// Unlike createCalSession, the proxy user here is the uid alone, and the domain is
			// passed separately as cal.domain.
			String proxyauth =  UWCUserHelper.getUID(reqcontext);
			String calPasswd = uwcprefs.get("calendar.wcap.passwd",null);
			props = new java.util.Properties();
			props.setProperty("cal.user", calUser);
			props.setProperty("cal.password", calPasswd);
			props.setProperty("cal.proxyauth", proxyauth);
			props.setProperty("cal.protocol","http");
			props.setProperty("cal.serviceAdapterClass",calserviceclass);
			props.setProperty("cal.domain", getDomain(reqcontext));
			calsession = CalendarSession.getInstance(props);

			try {
				calstore = calsession.getStore();
				calstore.connect(host, port);
				// User preferences are initialized only when needed, before the time zone is taken
				// from them.
				UserPreferencesModel upm = getUserPrefModel(reqcontext);
				if (!upm.getInitialized()) {
					upm.initializeCommonPreferences();
				}
				String tzid = upm.getTimeZone();
				// A user without a time zone falls back to "GMT". TimeZone.getTimeZone also
				// returns GMT for an ID it does not recognize.
				tzid = (null == tzid) ? "GMT" : tzid;
				calsession.setTimeZone(TimeZone.getTimeZone(tzid));
			} catch (CalendarStoreException cse) {	
				if(_log.isLoggable(Level.SEVERE)) {
					_log.severe(new StringBuffer().append("\t calsession  not created calstore connect has thrown: ").append(cse.getMessage()).toString());
				}
				calstore = null;
			} catch (StoreNotFoundException snfe) {
				if(_log.isLoggable(Level.SEVERE)) {
					_log.severe(new StringBuffer().append("\t calsession  not created calstore connect has thrown: ").append(snfe.getMessage()).toString());
				}
				calstore = null;
			} catch (UWCException uwce) {
				if(_log.isLoggable(Level.SEVERE)) {
					_log.severe(new StringBuffer().append("\t Failed to initialize user's prefs: ").append(uwce.getMessage()).toString());
				}
				calstore = null;
			}
		}
		return calstore;
	}

	//
	// CalUserPreferencesModel, MailUserPreferencesModel methods
	//
    /**
	 * This method returns either the ABUserPreferencesModel object from
	 * the ModelManager or if not found, creates one and returns either
	 * which can be directly manipulated to retrieve various user preferences. 
     *
	 *	@param context - the RequestContext object 
	 *
	 *	@returns - the ABUserPreferencesModel object
	 */
	public static ABUserPreferencesModel getABUserPrefModel(RequestContext context) {
		
		if (null == context)	context = RequestManager.getRequestContext();
		return (ABUserPreferencesModel) context.getModelManager().
			getModel(ABUserPreferencesModel.class, "com.sun.uwc.common.abprefsmodel");
	}

	/**
	 * This method returns either the CalUserPreferencesModel object from
	 * the ModelManager or if not found, creates one and returns either
	 * which can be directly manipulated to retrieve various user preferences. 
     *
	 * @param context - the RequestContext object 
	 * @returns - the CalUserPreferencesModel object
	 */
	public static CalUserPreferencesModel getCalUserPrefModel(RequestContext context) {
		
		if (null == context)	context = RequestManager.getRequestContext();
		return (CalUserPreferencesModel) context.getModelManager().
			getModel(CalUserPreferencesModel.class, "com.sun.uwc.common.calprefsmodel");
	}

	/**
	 * This method returns the MailUserPreferencesModel object from the 
	 * ModelManager or if not found, creates one and returns either
	 * which can be directly manipulated to retrieve various user preferences. 
	 *	
	 * @param context - the RequestContext object 
	 * @returns - the MailUserPreferencesModel object
	 */
	public static MailUserPreferencesModel getMailUserPrefModel(RequestContext context) {
		
		if (null == context)	context = RequestManager.getRequestContext();
		return (MailUserPreferencesModel) context.getModelManager().
			getModel(MailUserPreferencesModel.class, "com.sun.uwc.common.mailprefsmodel");
	}

	/**
	 * This method returns the UserPreferencesModel object from the 
	 * ModelManager or if not found, creates one and returns either
	 * which can be directly manipulated to retrieve various user attributes. 
	 *	
	 * @param context - the RequestContext object 
	 * @returns - the UserPreferencesModel object
	 */
	public static UserPreferencesModel getUserPrefModel(RequestContext context) {
		
		if (null == context)	context = RequestManager.getRequestContext();
		return (UserPreferencesModel) context.getModelManager().
			getModel(UserPreferencesModel.class, "com.sun.uwc.common.userprefsmodel");
	}

	/**
	 *	This method returns the User preference attribute of a given name
	 *	from the UserPreferencesModel object.
	 *
	 *	@param context - the RequestContext object 
	 *	@param attributename - the name of the attribute
	 *	@returns the attribute value as specified by input name
	 *	@throws UWCException exception if user preferences do not have the specified attribute
	 */

	public static String getUserAttribute(RequestContext context, String attributename)
		throws UWCException {

		String attributeval = null;

		if (null == context)	context = RequestManager.getRequestContext();
		// This lookup uses the class alone, not the instance name that getUserPrefModel uses.
		UserPreferencesModel userprefsmodel = (UserPreferencesModel)
			context.getModelManager().getModel(UserPreferencesModel.class);

		attributeval = (String) userprefsmodel.getValue(attributename);

		if (null == attributeval) {
			// Error code 34 is used both for a missing attribute and for an attribute whose value
			// is null.
			throw new UWCException(UWCException.INVALID_USER_PREFERENCE_ATTRIBUTE, "\tSpecified User preference attribute does not exist");
		}	
		return attributeval;
	}

	/**
	 *	This method returns the user language stored in the session.
	 *
	 *	@param context - the RequestContext object 
	 *	@returns user-specified language
	 */
	public static String getUserLanguage(RequestContext context) {

		if (null == context)	context = RequestManager.getRequestContext();
		HttpSession httpses = context.getRequest().getSession(false);
		String userlang = (String)httpses.getAttribute("userlang");
		return userlang;
	}
	
	/**
	 *	This method returns the accept language stored in the session.
	 *
	 *	@param context - the RequestContext object 
	 *	@returns accept language
	 */
	public static String getAcceptLanguage(RequestContext context) {

		if (null == context)	context = RequestManager.getRequestContext();
		HttpSession httpses = context.getRequest().getSession(false);
		String acceptlang = (String)httpses.getAttribute("acceptlang");
		return acceptlang;
	}

	/**
	 * This method returns the user's preferred language.
	 */
	public static String getPreferredLanguage(RequestContext context) {
		if (null == context)	context = RequestManager.getRequestContext();
		return ((UserPreferencesModel) context.getModelManager().
			getModel(UserPreferencesModel.class)).getPreferredLanguage();
	}

	/**
	 * This method returns the user's preferred locale.
	 */
	public static String getPreferredLocale(RequestContext context) {
		if (null == context)	context = RequestManager.getRequestContext();
		return ((UserPreferencesModel) context.getModelManager().
			getModel(UserPreferencesModel.class)).getPreferredLocale();
	}

	/**
	 *	This method returns the "userlang" attribute of the session.
	 *
	 *	@param context - the RequestContext object 
	 *	@returns language
	 */
	public static String getLanguage(RequestContext context) {

		if (null == context)	context = RequestManager.getRequestContext();
		HttpSession httpses = context.getRequest().getSession(false);
		// Reads the same "userlang" attribute as getUserLanguage.
		String lang = (String)httpses.getAttribute("userlang");
		return lang;
	}
	
	/**
	 *	This method returns the user-agent of the request.
	 *
	 *	@param context - the RequestContext object 
	 *	@returns user-agent of the request
	 */
	public static String getUserAgent(RequestContext context) {

		if (null == context)	context = RequestManager.getRequestContext();
		HttpSession httpses = context.getRequest().getSession(false);
		String useragent = (String)httpses.getAttribute("useragent");
		return useragent;
	}
	
	/**
	 * Returns the uid as stored in the session, never with a domain appended.
	 */
	public static String getUIDOnly(RequestContext context) {
		if (null == context)	context = RequestManager.getRequestContext();
		HttpSession httpses = context.getRequest().getSession(false);
		return (String)httpses.getAttribute("uid");
	}

	/**
	 *	This method returns the UID attribute.
	 *
	 *	@param context - the RequestContext object 
	 *	@returns UID
	 */
	public static String getUID(RequestContext context) {

		if (null == context)	context = RequestManager.getRequestContext();
		HttpSession httpses = context.getRequest().getSession(false);
		String uid = (String)httpses.getAttribute("uid");
		// With virtual domains enabled the result is uid@domain, for example "u1@d1". getUIDOnly
		// returns the bare uid.
		if (UWCApplicationHelper.isVirtualDomainEnabled()) {
			uid = new StringBuffer().append(uid).append("@").append(
					getDomain(context)).toString();
		}
		return uid;
	}
	
	/**
	 *	This method returns the user name stored in the session.
	 *
	 *	@param context - the RequestContext object 
	 *	@returns user name
	 */
	public static String getUserName(RequestContext context) {

		if (null == context)	context = RequestManager.getRequestContext();
		HttpSession httpses = context.getRequest().getSession(false);
		String userName = (String)httpses.getAttribute("username");
		return userName;
	}
	
	/**
	 *	This method returns the domain DN attribute
	 *
	 *	@param context - the RequestContext object 
	 *	@returns domain DN
	 */
	public static String getDomainDN(RequestContext context) {

		if (null == context)	context = RequestManager.getRequestContext();
		HttpSession httpses = context.getRequest().getSession(false);
		String domainDN = (String)httpses.getAttribute("domaindn");
		return domainDN;
	}
	
	/**
	 *	This method returns the User DN attribute
	 *
	 *	@param context - the RequestContext object 
	 *	@returns user DN
	 */
	public static String getUserDN(RequestContext context) {

		if (null == context)	context = RequestManager.getRequestContext();
		HttpSession httpses = context.getRequest().getSession(false);
		String userDN = (String)httpses.getAttribute("userdn");
		return userDN;
	}
	
	/**
	 *	This method returns the User authDN attribute.
	 *
	 *	@param context - the RequestContext object 
	 *	@returns user authDN
	 */
	public static String getUserAuthDN(RequestContext context) {

		if (null == context)	context = RequestManager.getRequestContext();
		HttpSession httpses = context.getRequest().getSession(false);
		String authDN = (String)httpses.getAttribute("userauthdn");
		return authDN;
	}
	
	/**
	 *	This method returns the domain attribute.
	 *
	 *	@param context - the RequestContext object 
	 *	@returns domain
	 */
	public static String getDomain(RequestContext context) {

		if (null == context)	context = RequestManager.getRequestContext();
		HttpSession httpses = context.getRequest().getSession(false);
		String domain = (String)httpses.getAttribute("domainname");
		return domain;
	}
	
	/**
	 *	This method returns the LDAP auth host for the user.
	 *
	 *	@param context - the RequestContext object 
	 *	@returns LDAP auth host
	 */
	public static String getLDAPAuthHost(RequestContext context) {

		if (null == context)	context = RequestManager.getRequestContext();
		HttpSession httpses = context.getRequest().getSession(false);
		String auth_host = (String)httpses.getAttribute("ldapauthhost");
		return auth_host;
	}

	/**
	 *	This method returns the LDAP auth port for the user.
	 *
	 *	@param context - the RequestContext object 
	 *	@returns LDAP auth port
	 */
	public static int getLDAPAuthPort(RequestContext context) {
		if (null == context) {
			context = RequestManager.getRequestContext();
		}
		HttpSession httpses = context.getRequest().getSession(false);
		String auth_port = (String)httpses.getAttribute("ldapauthport");
		// The port is kept in the session as a string. A missing or non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(auth_port);
	}
	
	/**
	 *	This method returns whether or not the user is an anonymous user.
	 *
	 *	@param context - the RequestContext object 
	 *	@returns true if the user has logged in anonymously
	 */
	public static boolean isAnonymous(RequestContext context) {

		if (null == context)	context = RequestManager.getRequestContext();
		HttpSession httpses = context.getRequest().getSession(false);
		String anon = (String)httpses.getAttribute("anon");	
		// Any non-null value, even "false", marks the session as anonymous.
		if (anon != null)
			return true;
		return false;
	}
	
	/**
	 * This method checks if iCS's Service is enabled and active for the Entry...
	 */
	public static boolean getCalendarServiceStatus(LDAPEntry userentry,
		Domain userDom, boolean commonprefs) {

		boolean ret = true;
		// With commonprefs false the service always counts as off. Otherwise a non-active domain
		// status decides before the user entry is checked. A missing attribute counts as active,
		// and for the user only the first value is compared.
		if (commonprefs) {
			String domStat = userDom.getAttribute("icsStatus");
            if ((domStat != null) && !domStat.equalsIgnoreCase(ACTIVE)) {
				ret = false;

			} else {
				LDAPAttribute userStat = userentry.getAttribute("icsStatus");
				if ((userStat != null) && !userStat.getStringValueArray()[0].equalsIgnoreCase(ACTIVE)) {
					ret = false;
				}
			}

		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * This method checks if the user is allowed to access Calendar part.
	 */
	public static boolean isCalendarEnabled(RequestContext context) {
		if (null == context) {
			context = RequestManager.getRequestContext();
		}
		HttpSession httpses = context.getRequest().getSession(false);
		String isCalEnabled = (String)httpses.getAttribute("calendar.service.enabled");
		// Only the string "true" enables calendar access, in any case. Missing or other values
		// disable it.
		if ((isCalEnabled != null) && isCalEnabled.equalsIgnoreCase("true")) {
			return true;
		}
		return false;

	}

	/**
	 * 	This method stores the invitations count retrieved from WCAP for the
	 *	current session user.
	 *
	 *	@param context - the RequestContext object 
	 *	@param invitecount integer reflecting the number of invitations for the user
	 */
	public static void setInviteCount(RequestContext context, int invitecount) {

		if (null == context)	context = RequestManager.getRequestContext();
		HttpSession httpses = context.getRequest().getSession(false);

		if (null != httpses) {
			// Stored as a string so that getInviteCount can return it without conversion. Without
			// a session, the count is silently dropped.
			httpses.setAttribute("InvitationsCount",Integer.toString(invitecount));
		}
	}
	
	/**
	 *	This method retrieves the invitations count for the current session
	 *	user from what is stored in the HttpSession.
	 *
	 *	@param context - the RequestContext object 
	 *	@returns value of invitations count for user.
	 */
	public static String getInviteCount(RequestContext context) {

		if (null == context)	context = RequestManager.getRequestContext();
		HttpSession httpses = context.getRequest().getSession(false);
		// The count is returned as a string, and "0" is returned when there is no session or no
		// count has been stored yet.
		String invitecount = "0";

		if (null != httpses) {
			invitecount = (String)httpses.getAttribute("InvitationsCount");
			if (null == invitecount) {
				invitecount = "0";
			}
		} else {
			invitecount = "0";
		}
		return invitecount;
	}
	
	/**
	 *	This method retrieves the per-domain preferences for the user.
	 *
	 *	@param context - the RequestContext object 
	 *	@returns per-domain preferences
	 */
	public static UWCPreferences getDomainPreferences(RequestContext context) throws UWCException {

		String domain = null;
		UWCPreferences domainprefs = null;

		if (null == context)	context = RequestManager.getRequestContext();
		HttpSession httpses = context.getRequest().getSession(false);
		domain = (String)httpses.getAttribute("domainname");

		// The domain name may be null when the session does not hold one, and it is passed on as
		// it is.
		domainprefs = UWCServletBase.configMgr.getUWCDomainProperties(domain);
		return domainprefs;
	}

	/**
	 *	This method checks if a given calid is valid or not by trying to
	 *	load the calendar through the CalendarBaseModel. If success, returns true.
	 *
	 *	@param context - the RequestContext object 
	 *	@param calid string identifying the calIDs
	 *	@returns true if calid is a valid one, false otherwise
	 */
	public static boolean isValidCalid(RequestContext context, String calid) {

		if (null == context)	context = RequestManager.getRequestContext();
		boolean isvalidcal = true;

        // Only a UWCException from loadCalendar marks the calid invalid. Other runtime failures
        // propagate to the caller.
        CalendarBaseModel calBaseModel = getCalendarBaseModel(context);
		calBaseModel.addCalid(calid);
		
		try {
			// Try to load the calendar specified
        	calBaseModel.loadCalendar();
		} catch (UWCException uwce) {
			if(_log.isLoggable(Level.INFO)) {
				_log.info(new StringBuffer().append("load cal failed: ").append(calid).toString());
			}
			isvalidcal = false;
		}
		return isvalidcal;
	}

	/**
	* Common prefs helper methods..
	*/

	/**
	* getUserEntry() method.... gets a user entry if it exists..
	* returns null if entry does not exist.
	*/
	public static LDAPEntry getUserEntry (String uid, Domain dom, LDAPConfig config, boolean anon) {
		LDAPConnection ld = null;
		LDAPEntry userEntry = null;
		String dfilter = null;
		String userfilter = null;
		String uidbasedn = dom.getNamespace();
		String dn = dom.getDomainName();
		String status = config.getStatusAttr("DOMAIN");
		String domStat = dom.getAttribute(status);
		// The domain status attribute must be present, since a null value throws here. Only a
		// domain whose status is "active" (case-insensitive) is searched; any other status returns
		// null without opening a connection.
		if (domStat.equalsIgnoreCase(ACTIVE)) {

				// uid is escaped before it goes into the search filter
				String filterUid = escapeFilterValue(uid);
				dfilter = dom.getAttribute("inetDomainSearchFilter");
				String separator = dom.getAttribute("domainUidSeparator");
				if (dfilter != null) {
					if (separator == null) {
						// The escaped uid contains backslashes, such as "\2a" for '*'. In a
						// replaceAll replacement string, '\' and '$' have special meaning, so the
						// value is wrapped with Matcher.quoteReplacement. Without it, "\2a" would
						// reach the filter as "2a" and the escape would be lost.
						userfilter = dfilter.replaceAll("%U", (null == filterUid) ? null : Matcher.quoteReplacement(filterUid));
					} else if ((separator != null)) {
						// The placeholder pattern is a regular expression built from the
						// separator, so separator characters keep their regex meaning. For
						// example, filter "(uid=%U@%V)" with uid "u1", separator "@" and domain
						// name "d1" becomes "(uid=u1@d1)". The value substituted for %V is
						// dom.getDomainName(), even though the variable holding it is called dn.
						String uidfordomain = new StringBuffer().append("%U").append(separator).append("%V").toString();
						String userforDom = new StringBuffer().append(filterUid).append(separator).append(dn).toString();
						userfilter = dfilter.replaceAll(uidfordomain, Matcher.quoteReplacement(userforDom));
					}
				} else {
					userfilter = new StringBuffer().append("(uid=").append(filterUid).append(")").toString();
				}
				
				// Only the first and last characters are checked. A filter with parentheses at
				// both ends is used as is. One with a parenthesis at only one end is rejected with
				// null. One with neither is wrapped, so "uid=u1" becomes "(uid=u1)".
				if (	userfilter.startsWith("(") && userfilter.endsWith(")") ) {
					userfilter =  userfilter;
				} else if (	userfilter.startsWith("(") || userfilter.endsWith(")") ) {
					if (_log.isLoggable(Level.INFO)) {
                		_log.info("getUserEntry: Improrper domainSearchFilter");
					}
					return null;
				} else {
					userfilter = new StringBuffer().append("(").append(userfilter).append(")").toString();
				}
				
				LDAPSearchResults resEntries = null;
				LDAPAttribute userStatType = null;
				if (_log.isLoggable(Level.INFO)) {
                	_log.info("getUserEntry: Getting user entry now");
				}
				try {
                	if (_log.isLoggable(Level.INFO)) {
                		_log.info("Getting connection -----");
				    }
					ld = config.getConnection(anon);
					if (_log.isLoggable(Level.INFO)) {
                		_log.info("binding ---- ");
				    }
					ld.bind(config.getBindDN(anon), config.getBindCred(anon));
					if (_log.isLoggable(Level.INFO)) {
                		_log.info("now making search ----- ");
				    }
					// The search covers the whole subtree under the domain namespace. If several
					// entries match, only the first one returned is used.
					resEntries = ld.search(uidbasedn, LDAPConnection.SCOPE_SUB, userfilter, null, false);
					if (resEntries.hasMoreElements()) {
						userEntry = resEntries.next();
						userStatType = userEntry.getAttribute(INET_USER_STATUS_ATTR);
						// A user counts as active when inetUserStatus is missing or its first
						// value is "active" in any case. Any other first value makes the lookup
						// return null.
						if( userStatType != null ) {
							if(	userStatType.getStringValueArray()[0] != null ) {
								String userStat = userStatType.getStringValueArray()[0];
								if ( (userStat != null) && (!userStat.equalsIgnoreCase(ACTIVE)) ) {
									config.closeConnection(ld, anon);
									return null;
								}
							}
						}	
					}
					config.closeConnection(ld, anon);
					return userEntry;
				} catch (Exception e) {
					if (_log.isLoggable(Level.SEVERE)) {
                		_log.severe(new StringBuffer().append("Error:getUserEntry - ").append(e.getMessage()).toString());
					}
					try {
						config.closeConnection(ld, anon);
					} catch (LDAPException le) { }
					return null;
				}
		}
		return null;
	}

	// Escapes the characters that have a meaning in an LDAP search filter
	private static String escapeFilterValue(String value) {
		// A null value stays null. Each LDAP filter metacharacter becomes a backslash followed by
		// its two hex digits; every other character is copied unchanged. For example, "u(1)*"
		// becomes "u\281\29\2a". The backslash must be escaped as well, or an input backslash
		// would be read as the start of an escape sequence.
		if (null == value) {
			return null;
		}
		StringBuffer escaped = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\':
					escaped.append("\\5c");
					break;
				case '*':
					escaped.append("\\2a");
					break;
				case '(':
					escaped.append("\\28");
					break;
				case ')':
					escaped.append("\\29");
					break;
				case '\0':
					escaped.append("\\00");
					break;
				default:
					escaped.append(c);
			}
		}
		return escaped.toString();
	}


	/**
	 * Get a User's LDAP entry given their DN....
	 */
	public static LDAPEntry getUserEntry(String dn) {
		LDAPEntry userEntry = null;
        LDAPSearchResults resEntries = null;
		// Without a pool, or when no connection can be obtained, the result is null, just as for
		// an entry that does not exist.
		LDAPPool pool = UWCApplicationHelper.getLDAPPool();
		LDAPConnection conn = null;
		if (pool == null) {
			_log.severe("[Error:getUserEntry(userDN)] - pool is empty");
			return null;
		}

        try {
			conn = pool.getConnection();
        } catch (LDAPException ldape) {
			 if (_log.isLoggable(Level.SEVERE)) {
                _log.severe(new StringBuffer().append("[Error:getUserEntry(userDN)] - Couldnt get a connection from the pool:").append(ldape.getMessage()).toString());
             }
             return null;
		}
		// A null connection from the pool is treated as a timeout.
		if (conn == null) {
			_log.severe("[Error:getUserEntry(userDN)]  - Couldnt get a connection from the pool: must have timed out");
			return null;
		}

        try {
			// The search is rooted at the given DN with subtree scope, and only the first entry
			// returned is kept.
			resEntries = conn.search(dn, LDAPConnection.SCOPE_SUB, null, null, false);
			if (resEntries.hasMoreElements()) {
				userEntry = resEntries.next();
			}
			// The connection goes back to the pool on both the success path and the failure path.
			pool.close(conn);
			return userEntry;
        } catch (LDAPException ldape) {
             if (_log.isLoggable(Level.SEVERE)) {
                _log.severe(new StringBuffer().append("[Error:getUserEntry(userDN)] - search Returned: ").append(ldape.toString()).toString());
             }
			pool.close(conn);
			return null;
		}
	}


	/**
	 * Check if the user can access the http part.
	 */
	public static boolean getMailServiceStatus(LDAPEntry userentry,
	Domain userDom, boolean commonprefs) {

		if (commonprefs) {
			String domStat = userDom.getAttribute("mailDomainStatus");
			System.out.println(new StringBuffer().append("mailDOmainStatus: ").append(domStat).toString());

			// A domain or user in "overquota" state still gets mail access, just like "active". A
			// missing status attribute counts as active.
			if ((domStat != null) && !domStat.equalsIgnoreCase(ACTIVE)
                                        && !domStat.equalsIgnoreCase("overquota")) {
				return false;
			}

			LDAPAttribute userStat = userentry.getAttribute("mailUserStatus");
			if (  (userStat != null) && (!userStat.getStringValueArray()[0].equalsIgnoreCase(ACTIVE)) && (!userStat.getStringValueArray()[0].equalsIgnoreCase("overquota")) ) {
				return false;
			}
			
			// Only the first value of mailAllowedServiceAccess is passed on. Further values are
			// ignored.
			LDAPAttribute allowedServices = userentry.getAttribute("mailAllowedServiceAccess");
			if(allowedServices != null)
				return isHttpMailServiceAllowed(allowedServices.getStringValueArray()[0]);
			return true;
		}
		return false;
	}
	public static boolean isHttpMailServiceAllowed(String allowedServices)
	{
		if(allowedServices == null)
			return true;
		// Only the first occurrence of "http" is examined. Worked values: "-http:*" gives false,
		// "+imap:*,+http:*" gives true, "+imap:*" gives false (allow rules only, none for http),
		// "-pop:*" gives true, and "" gives true.
		int index = allowedServices.indexOf("http");
		if(index > -1)
		{
			if(index > 0)
			{
				char c = allowedServices.charAt(index-1);
				if(c=='-')
				{
					return false; //http mail service not allowed
				}
			}
		}
		else
		{
			// With no http rule at all, a list that holds only '+' entries and no '-' entry denies
			// web mail.
			index = allowedServices.indexOf("+");
			int temp = allowedServices.indexOf("-");
			if(index > -1 && temp == -1)
				return false;
		}
		return true; 

	}


	/**
	 * Check if the user can access the http part.
	 */
	public static boolean isMailEnabled(RequestContext context) {
		
		if (null == context)	context = RequestManager.getRequestContext();
		HttpSession httpses = context.getRequest().getSession(false);
		String isMailEnabled = (String)httpses.getAttribute("mail.service.enabled");
		// Same rule as isCalendarEnabled: only "true", in any case, enables mail.
		if ((isMailEnabled != null) && isMailEnabled.equalsIgnoreCase("true")) {
			return true;
		}
		return false;
	}

	/**
	 *	This method retrieves the theme preferences for the domain and
	 *	language of the current session user.
	 *
	 *	@param context - the RequestContext object 
	 *	@returns theme preferences
	 */
	public static UWCPreferences getThemePreferences(RequestContext context) throws UWCException{

		String domain = null;
		String language = null;
		UWCPreferences themeprefs = null;

		if (null == context)	context = RequestManager.getRequestContext();
		HttpSession httpses = context.getRequest().getSession(false);
		domain = (String)httpses.getAttribute("domainname");
		language = getLanguage(context);

		// The theme is chosen by domain name and the session's "userlang" value, so both must be
		// set for a per-user theme.
		themeprefs = UWCServletBase.configMgr.getUWCThemeProperties(domain, language);
		return themeprefs;
	}
	
	/**
	 *	This method retrieves the resource bundle for the domain and
	 *	language of the current session user.
	 *
	 *	@param context - the RequestContext object 
	 *	@returns resource bundle
	 */
	public static UWCPreferences getResourceBundle(RequestContext context) throws UWCException{

		String domain = null;
		String language = null;
		UWCPreferences themeprefs = null;

		if (null == context)	context = RequestManager.getRequestContext();
		HttpSession httpses = context.getRequest().getSession(false);
		domain = (String)httpses.getAttribute("domainname");
		language = getLanguage(context);

		themeprefs = UWCServletBase.configMgr.getUWCResourceBundle(domain, language);
		return themeprefs;
	}

	/**
	 *	This method invalidates the session so that the next request
	 *	leads to the Login page.
	 *
	 *	@throws UWCException in case of errors
	 */
	public static void redirectToLogin(RequestContext context)
		throws UWCException {

		if (null == context)	
		{
			context = RequestManager.getRequestContext();
		}
		// Only invalidates the session; the login page follows on the next request. Without a
		// current request context, nothing happens.
		if (null != context)
		{
			HttpSession httpses = context.getRequest().getSession(false);
			if (null != httpses)	
				httpses.invalidate();
		}		
	}
	
	/**
	 *	This method signs off a user: disconnects the calendar store,
	 *	invalidates the identity token if single sign-off is on and
	 *	invalidates the session.
	 * 
	 *  @throws UWCException in case of errors
	 */
	public static String logout(RequestContext context)
		throws UWCException {

		if (null == context)	context = RequestManager.getRequestContext();

		if (null == context) return null;

		// Everything read from the session has to happen before httpses.invalidate(). Under the
		// servlet API, getAttribute on an invalidated session throws IllegalStateException.
		HttpSession httpses = context.getRequest().getSession(false);
		if (httpses == null) return null;
		String cal_enabled = (String)httpses.getAttribute("calendar.service.enabled");
		String isCalEnabled = (cal_enabled != null) ? cal_enabled : "";

		if (isCalEnabled.equalsIgnoreCase("true")) {
			try {
				// construct=false means logout never creates and connects a store just to
				// disconnect it. It also never throws when no store was ever made.
				CalendarStore store = getCalStore(context, false, false);
				if (null != store) {
					if (store.isConnected()) {
						store.disconnect();
					}
				}
			} catch (CalendarStoreException cse) {
				throw new UWCException(new StringBuffer().append("Error Invalidating CalStore ").append(cse.getMessage()).toString());
			}
		}
		UWCPreferences uap = null;
		boolean singleSignOff = false;
		boolean identityEnabled = false;

		try {
                   uap = UWCApplicationHelper.getApplicationAuthPreferences();
                   // Single sign-off defaults to true and identity defaults to false, so without
                   // configuration only the session is invalidated.
                   singleSignOff = uap.getBoolean("identitysso.singlesignoff",true);
                   identityEnabled = uap.getBoolean("uwcauth.identity.enabled",false);


               } catch (UWCException uwce) {
                    if(_log.isLoggable(Level.SEVERE)) {
                        _log.severe(new StringBuffer().append("\t Error in getting the Application Auth preferences: ").append(uwce.getMessage()).toString());
                    }
                    // If the auth preferences cannot be read, this returns before the session is
                    // invalidated. The calendar store may already have been disconnected at this
                    // point.
                    return null;
				}

		String idToken = null;
		boolean isIdToken = false;

		if(identityEnabled){
			idToken = (String)httpses.getAttribute("identitytokenid");
			// A token is treated as live unless it is listed among the known invalid identity
			// tokens.
			if(!UWCApplicationHelper.getInvalidIdentityTokens().contains(idToken)){
				isIdToken = true;
			}
		}
		// With single sign-off, the identity token itself is invalidated. Without it, the user is
		// sent to the portal URL after the session ends.
		if(identityEnabled && singleSignOff && isIdToken){
			ISUserHelper.invalidateISssoToken(idToken);
		}

		if (httpses != null){
			httpses.invalidate();
		}

		if(identityEnabled && isIdToken && !singleSignOff){
			try{
				// An empty default means a missing portal URL is passed to redirectToURL as "".
				UWCApplicationHelper.redirectToURL(context,uap.get("identitysso.portalurl",""));
			} catch(ServletException se) {
				if(_log.isLoggable(Level.SEVERE)) {
				   _log.severe(new StringBuffer().append("redirectToURL failed with :").append(se.getMessage()).toString());
				}
				throw new UWCException(new StringBuffer().append("Not able to redirect to the page when single signoff is off:").append(se.getMessage()).toString());
			}
		}
		return null;
	}

	/**
	 *	This method returns the per-domain, per-theme and per-locale	skin
	 *	label. If not found, returns the input default value.
	 *
	 *	@param key - the key for the label
	 *	@param default_value - the default value of the label
	 *	@param reqcontext - the RequestContext object 
	 *	@returns the localized value of the label
	 */
    public static String getSkinLabel(RequestContext reqcontext, String key, String default_value) {
		String label = null;

		if (null == reqcontext) {
			reqcontext = RequestManager.getRequestContext();
		}
			
        UWCResourceBundleModel skinnedresourceBundleModel = (UWCResourceBundleModel)
			reqcontext.getModelManager().getModel(UWCResourceBundleModel.class, "skinModel", true);

		// A missing model or a bundle that fails to load gives the default value. The bundle is
		// loaded at most once per model instance, on first use.
		if (null == skinnedresourceBundleModel) {
			return default_value;
		} else if (false == skinnedresourceBundleModel.isLoaded()) {
			try {
				skinnedresourceBundleModel.loadResourceBundle(UWCUserHelper.getThemePreferences(reqcontext));
			} catch (UWCException uwce) {
				return default_value;
			}
		}

        label = (String) skinnedresourceBundleModel.getValue(key);

		if (null == label) {
			return default_value;
		} else {
			return (label);
		}
	}
	
	/**
	 *	This method returns the per-domain and per-language localized UI
	 *	labels. It is possible to pass a prefix for the key in a set in order
	 *	to qualify the key in terms of category of values.
	 *	This method also takes another array of strings as the default values
	 *	for the keys in case of failure.
	 *	
	 *  Default Category Names:  (Use it as a prefix in the key array)
	 *	BUTTON.
	 *	LABEL.
	 *	MENU.
	 *	MESSAGE.
	 *	SELECTION.
	 *	TABLEHEADER.
	 *	HELP.
	 *
	 *	@param reqcontext - the RequestContext object 
	 *	@param keyset - Array of keys to the values.
	 *	@param prefix - the prefix for category qualification
	 *	@param default_values - the default values of the labels in the array	
	 *	@returns the per-domain and per-language localized labels
	 */
    public static
	String [] getLocalizedLabels (RequestContext reqcontext, final String[] keyset, String prefix, String[] default_values) {
		
		if (null == reqcontext) {
			reqcontext = RequestManager.getRequestContext();
		}

        UWCResourceBundleModel reqresourceBundleModel = (UWCResourceBundleModel)
                                        reqcontext.getModelManager().getModel
                                                (UWCResourceBundleModel.class, "i18nModel", true);

        if (false == reqresourceBundleModel.isLoaded()) {
			try {
                reqresourceBundleModel.loadResourceBundle (getResourceBundle (reqcontext), getUserLanguage (reqcontext));
			} catch (UWCException uwce) {
				// If the bundle cannot be loaded, the whole result is null, not an array of
				// defaults.
				return null;
			}
		}

        String labels[] = new String[keyset.length];
        String label;

		// A blank prefix counts as no prefix. The prefix is joined directly to the key, so it must
		// carry its own dot: "BUTTON." plus "ok" looks up "BUTTON.ok".
		if ((null == prefix) || ((prefix.trim()).equals(""))) {
			prefix = null;
		}
        // keyset must not be null. A non-null default_values must be at least as long as keyset,
        // or the loop throws ArrayIndexOutOfBoundsException on the first missing key.
        for (int ii = 0; ii < keyset.length; ii++) {
			label = (String) reqresourceBundleModel.getValue(((null == prefix)? keyset[ii]: 
					 new StringBuffer().append(prefix).append(keyset[ii]).toString()));
			if (null != label) {
				labels[ii] = label;
			} else if (null != default_values) {
				labels[ii] = default_values[ii];
			} else {
				labels[ii] = null;
			}
		}
		return labels;
    }	
	
	/**
	 *	This method returns the per-domain and per-language localized UI labels.
	 *	It is possible to pass a prefix for the key in the set in order to qualify the 
	 *	key in terms of category of values.
	 *	
	 *  Default Category Names:  (Use this as a prefix in the key array)
	 *	BUTTON.
	 *	LABEL.
	 *	MENU.
	 *	MESSAGE.
	 *	SELECTION.
	 *	TABLEHEADER.
	 *	HELP.
	 *
     *      @param keyset String [] 
     *      @param prefix String
	 *	@param reqcontext - the RequestContext object 
     *      @returns the localized values
	 */
    public static
	String [] getLocalizedLabels (RequestContext reqcontext, final String[] keyset, String prefix) {

		// The keys are also their own defaults, so a missing key comes back as the key text.
		return getLocalizedLabels(reqcontext,  keyset, prefix, keyset);

	}

    /**
     *      This method returns the per-domain and per-language localized UI label.
     *      It is possible to pass a prefix for the key in order to qualify the 
     *      key in terms of category of value.
     *
     *  Default Category Names:  (Use it as a prefix in the key)
	 *	BUTTON.
	 *	LABEL.
	 *	MENU.
	 *	MESSAGE.
	 *	SELECTION.
	 *	TABLEHEADER.
	 *	HELP.
     *
     *      @param key Key for the value to be looked up.
     *      @param prefix - the prefix for category qualification
	 *	@param reqcontext - the RequestContext object 
     *      @returns value of the label else null
     */
	public static
	String getLocalizedLabel(RequestContext reqcontext, String key, String prefix) {

		String emptyValue = null;
		String [] localizedLabels;
		String [] values = new String[1];
		values[0] = key; 
		// Because the three-argument getLocalizedLabels uses the key as its default, a missing key
		// returns the key itself. null comes back only when the bundle cannot be loaded.
		localizedLabels = getLocalizedLabels(reqcontext, values, prefix);
		if ((null != localizedLabels) && (1 <= localizedLabels.length)) {
			emptyValue =  localizedLabels[0];
		}
		return emptyValue;
	}

	/** 
     *      This method returns the per-domain and per-language localized UI label.
     *      It is possible to pass a prefix for the key in order to qualify the 
     *      key in terms of category of value. This method also takes a value
     *      as the default value for the key in case the key is not found
     *      in the Resource Bundle.                                    
     *  Default Category Names:  (Use it as a prefix in the key)
	 *	BUTTON.
	 *	LABEL.
	 *	MENU.
	 *	MESSAGE.
	 *	SELECTION.
	 *	TABLEHEADER.
	 *	HELP.
     *
     *      @param key Key for the value to be looked up.
     *      @param prefix - the prefix for category qualification
	 *	@param reqcontext - the RequestContext object 
     *      @param defaultvalue - the default value of the label
     *      @returns value of the label else defaultvalue, null if the bundle could not be loaded
     */
	public static
	String getLocalizedLabel(RequestContext reqcontext, String key, String prefix, String defaultvalue) {

		String emptyValue = null;
		String [] localizedLabels;
		String [] values = new String[1];
		String [] defaultvalues = new String[1];
		values[0] = key; 
		defaultvalues[0] = defaultvalue; 
		localizedLabels = getLocalizedLabels(reqcontext, values, prefix, defaultvalues);
		if ((null != localizedLabels) && (1 <= localizedLabels.length)) {
			emptyValue =  localizedLabels[0];
		}
		return emptyValue;
	}
	
	/**
	 *      This method returns the per-domain and per-language localized UI label.
	 *      This is used for localizing static strings in both JSP's and Java files.
     *      Uses: getLocalizedStringLabel("Demo_Of_Localize_JSP"), which is the i18n method
     *      for a static string.
     *      This method implies that the Resource Bundle should have messages of the form
     *      Demo_Of_Localize_JSP=Demo Of Localization 
     * 
	 *      @param reqcontext - the RequestContext object 
     *      @param key Key for the value to be looked up.
     *      @returns value of the label else null.
     */
    public static
    String getLocalizedStringLabel(RequestContext reqcontext, String key) {

        // With a null default, a missing key returns null here.
        return getLocalizedLabel(reqcontext, key, null,  null);
    }


	/**
	 *      This method returns the per-domain and per-language localized UI label.
	 *      This is used for localizing static strings in both JSP's and Java files.
     *      Uses: getLocalizedStringLabel("Demo_Of_Localize_JSP", "Demo Of Localization"), 
     *      which is the i18n method for a static string.
	 *
	 *      @param key Key for the value to be looked up.
	 *	@param reqcontext - the RequestContext object 
	 *      @param default_value - the default value of the label
	 *      @returns value of the label else default_value
	 */
	public static
	String getLocalizedStringLabel(RequestContext reqcontext, String key, String default_value) {

		return getLocalizedLabel(reqcontext, key, null,  default_value);
	}


	/**
	 *	This method returns the user's preferences, calendar & account 
	 *	representation object from the request.
     *
	 *	@param reqcontext - the RequestContext object 
	 *	@returns - the CalendarBaseModel object
	 */
    public static CalendarBaseModel getCalendarBaseModel (RequestContext reqcontext) {
		
		if (null == reqcontext)	reqcontext = RequestManager.getRequestContext();

		// Returns null, after logging, when there is neither a given nor a current request
		// context, or when the model cannot be obtained.
		if (null == reqcontext) {
			_log.severe("getCalendarBaseModel(): Request Context is null: Returning null for CalendarBaseModel object");
			return null;
		}
		CalendarBaseModel calBaseModel = 
			(CalendarBaseModel)reqcontext.getModelManager().
            getModel(CalendarBaseModel.class, "com.sun.uwc.calclient.model.calendarbasemodel");
    	if (null == calBaseModel) {
			_log.severe("getCalendarBaseModel(): Couldn't create CalendarBaseModel: Returning null for CalendarBaseModel object");
			return null;
		}
		return calBaseModel;
	}
    
    /**
	 * This method returns the user's MailFilterModel
	 */
    public static MailFilterModel getMailFilterModel (RequestContext reqcontext) {
		
		if (null == reqcontext)	reqcontext = RequestManager.getRequestContext();

		if (null == reqcontext) {
			_log.severe("getMailFilterModel(): Request Context is null: Returning null for MailFilterModel object");
			return null;
		}
		MailFilterModel mailFilterModel = 
			(MailFilterModel)reqcontext.getModelManager().
            getModel(MailFilterModel.class, "com.sun.uwc.common.mailfiltermodel", true, true);
    	if (null == mailFilterModel) {
			_log.severe("getMailFilterModel(): Couldn't create MailFilterModel: Returning null for MailFilterModel object");
			return null;
		}
		return mailFilterModel;
	}
 
	/**
	*	This method returns the CalendarListModel of the given name
	*	from the request.
	*
	*	@param reqcontext - the RequestContext object 
	*	@param modelName - the model name, the default one if null
	*	@returns - the CalendarListModel object
	*/
    public static CalendarListModel getCalendarListModel (RequestContext reqcontext, String modelName) {
		
		if (null == reqcontext)	reqcontext = RequestManager.getRequestContext();

		if (null == reqcontext) {
			return null;
		}
		// A null name selects the same default model that the one-argument getCalendarListModel
		// returns.
		if (null == modelName)
            modelName = "com.sun.uwc.calclient.model.calendarlistmodel";
		CalendarListModel calListModel = 
			(CalendarListModel)reqcontext.getModelManager().
            getModel(CalendarListModel.class, modelName);
    	if (null == calListModel) {
			return null;
		}
		return calListModel;
	}

	/**
	 *	This method returns the default CalendarListModel from the request.
	 *
	 *	@param reqcontext - the RequestContext object 
	 *	@returns - the CalendarListModel object
	 */
    public static CalendarListModel getCalendarListModel (RequestContext reqcontext) {
		
		if (null == reqcontext)	reqcontext = RequestManager.getRequestContext();

		if (null == reqcontext) {
			return null;
		}
		CalendarListModel calListModel = 
			(CalendarListModel)reqcontext.getModelManager().
            getModel(CalendarListModel.class, "com.sun.uwc.calclient.model.calendarlistmodel");
    	if (null == calListModel) {
			return null;
		}
		return calListModel;
	}

	/**
	 *	This method returns the NewCalendarUserPermissionsModel from the request.
	 *
	 *	@param reqcontext - the RequestContext object 
	 *	@returns - the NewCalendarUserPermissionsModel object
	 */
    public static NewCalendarUserPermissionsModel getNewCalendarUserPermissionsModel (RequestContext reqcontext) {
		
		if (null == reqcontext)	reqcontext = RequestManager.getRequestContext();

		if (null == reqcontext) {
			return null;
		}
		NewCalendarUserPermissionsModel newCalModel = 
			(NewCalendarUserPermissionsModel)reqcontext.getModelManager().
            getModel(NewCalendarUserPermissionsModel.class, "NewCalendarModel");
    	if (null == newCalModel) {
			return null;
		}
		return newCalModel;
	}

	public static ICalendarModel getICalendarModel(RequestContext sRequestContext)
	{
            if(sRequestContext == null){
                sRequestContext = RequestManager.getRequestContext();
            }
            ModelManager sModelManager = sRequestContext.getModelManager();
            ICalendarModel sIcalModel = (ICalendarModel)sModelManager.getModel(ICalendarModel.class,"com.sun.uwc.calclient.model.icalendarmodel");
            return sIcalModel;
	}
	public static CalendarGroupModel getCalendarGroupModel(RequestContext sRequestContext)
	{
            if(sRequestContext == null){
                sRequestContext = RequestManager.getRequestContext();
            }
            ModelManager sModelManager = sRequestContext.getModelManager();
            CalendarGroupModel sCalendarGroupModel = (CalendarGroupModel)sModelManager.getModel(CalendarGroupModel.class,"com.sun.uwc.calclient.CalendarGroupModel");
            return sCalendarGroupModel;
	}
	
	/*
	 * This method returns the tasks model.
	 */
	public static TasksModel getTasksModel(RequestContext sRequestContext)
	{
        if(sRequestContext == null){
            sRequestContext = RequestManager.getRequestContext();
        }
        ModelManager sModelManager = sRequestContext.getModelManager();
        TasksModel sTaskModel = (TasksModel)sModelManager.getModel(TasksModel.class,"com.sun.uwc.calclient.model.TasksModel");
        return sTaskModel;
	}

	/*
	 * This method returns the tasks list model.
	 */
	public static TasksListModel getTasksListModel(RequestContext sRequestContext)
	{
        if(sRequestContext == null){
            sRequestContext = RequestManager.getRequestContext();
        }
        ModelManager sModelManager = sRequestContext.getModelManager();
        TasksListModel sTaskModel = (TasksListModel)sModelManager.getModel(TasksListModel.class,"com.sun.uwc.calclient.model.TasksListModel");
        return sTaskModel;
	}

	/*
	 * This method returns the Events list model.
	 */
	public static EventsListModel getEventsListModel(RequestContext sRequestContext)
	{
        if(sRequestContext == null){
            sRequestContext = RequestManager.getRequestContext();
        }
        ModelManager sModelManager = sRequestContext.getModelManager();
        EventsListModel sEventsModel = (EventsListModel)sModelManager.getModel(EventsListModel.class,"com.sun.uwc.calclient.model.EventsListModel");
        return sEventsModel;
	}

	public static TasksListModel getTasksListModel(RequestContext sRequestContext, String modelName)
	{
        if(sRequestContext == null){
            sRequestContext = RequestManager.getRequestContext();
        }
		// A null name selects the same default model that the one-argument getTasksListModel
		// returns.
		if (null == modelName)
            modelName = "com.sun.uwc.calclient.model.TasksListModel";
        ModelManager sModelManager = sRequestContext.getModelManager();
        TasksListModel sTaskModel = (TasksListModel)sModelManager.getModel(TasksListModel.class, modelName);
        return sTaskModel;
	}

	public static EventsListModel getEventsListModel(RequestContext sRequestContext, String modelName)
	{
        if(sRequestContext == null){
            sRequestContext = RequestManager.getRequestContext();
        }
		// A null name selects the same default model that the one-argument getEventsListModel
		// returns.
		if (null == modelName)
            modelName = "com.sun.uwc.calclient.model.EventsListModel";
        ModelManager sModelManager = sRequestContext.getModelManager();
        EventsListModel sEventsModel = (EventsListModel)sModelManager.getModel(EventsListModel.class,modelName);
        return sEventsModel;
	}

	/*
	 * This method returns the events model.
	 */
	public static EventsModel getEventsModel(RequestContext sRequestContext)
	{
        if(sRequestContext == null){
            sRequestContext = RequestManager.getRequestContext();
        }
        ModelManager sModelManager = sRequestContext.getModelManager();
        EventsModel sEventsModel = (EventsModel)sModelManager.getModel(EventsModel.class,"com.sun.uwc.calclient.model.EventsModel");
        return sEventsModel;
	}


    /**
     * Returns Option list containing Calendar ids and their names, labelled <calid> (<displayname>),
     * or just <calid> if the display name is null.
     * Ids longer than idsize and names longer than descsize are truncated and end with "..".
     */
    public static OptionList getCalIDsOptionList(java.util.ArrayList calids, boolean isUWCCalendar, int idsize, int descsize) {

        OptionList retlist = new OptionList();

        /**
         * at this point, must bail
         */
        if ( null == calids ) {
            // A null list yields an empty OptionList, never null.
            _log.warning("getCalIDsOptionList(): null calendars: Returning Empty calidList");
            return retlist;
        }

        try {
            // Every element must be a UWCCalendar when isUWCCalendar is true, and an ICalendar
            // otherwise. A wrong element stops the loop and returns the options collected so far.
            for (int i = 0; i < calids.size(); i++) {
                ICalendar calobj = null;
                if (isUWCCalendar) {
                    calobj = ((UWCCalendar)calids.get(i)).getCalendar();
                } else {
                    calobj = (ICalendar)calids.get(i);
                }
                String calid = calobj.getCalID();
                String displayID = calid;
                String displayString =  calobj.getDisplayName();
                /**
                 * Truncate overlong calendar ids and display names and append ..
                 */
                if ((0 < idsize) && (null != displayID) && (displayID.length() > idsize)) {
                    displayID = new StringBuffer().append(displayID.substring(0, idsize)).append("..").toString();
                }

                if ((0 < descsize) && (null != displayString)
                        && (displayString.length() > descsize) ) {
                    displayString = new StringBuffer().append(displayString.substring(0, descsize)).append("..").toString();
                }

                // The label reads "id (name) ", with a trailing space, or just the id when there
                // is no display name. Entries with a null calid are skipped.
                String calendarname = (null != displayString) ? (new StringBuffer().append(displayID).append(" (").append(displayString).append(") ")).toString() : displayID;
                if ( null != calendarname) {
                    if(null != calid ){
                        Option op = new Option(calendarname, calid);
                        retlist.add(op);
                    }
                }
            }
        } catch (Exception e) {
            // return the options collected so far
        }
        return retlist;
    }

	  public static HashMap getSubscribedCalDisplay(RequestContext context) throws UWCException{

		if (context == null) {
			 context = RequestManager.getRequestContext();
        }
		 HttpSession httpses = context.getRequest().getSession(false);

	 	 HashMap subscribedCal = (HashMap)httpses.getAttribute("com.sun.uwc.calclient.subscribedcal");
         HashMap subscribedCalDisplayNameMap =  null;
		 if(subscribedCal != null)
		 {

		 	subscribedCalDisplayNameMap = new HashMap();
		    Iterator itr = subscribedCal.keySet().iterator();
    	    UWCCalendar uwcCal = null;
			ICalendar cal = null;
		    // The loop runs exactly size() times over the key iterator. Null values are skipped
		    // but still counted. The map is null when the session holds no subscribed calendars,
		    // and empty when it holds an empty map.
		    int mappedCal = subscribedCal.size();
			String calid = null;
		
			 while(mappedCal>0)
			 {
			     calid = (String) itr.next();
				 uwcCal = (UWCCalendar) subscribedCal.get(calid);
			     if(uwcCal!=null)
			     {
			         cal = uwcCal.getCalendar();
			         // A failure on any one calendar discards the whole map and throws
			         // UWCException.
			         try{
                         Properties calProp = cal.getCalProps();
						 String calDispName = UWCUtils.getCalendarNameToDisplay(cal.getCalID(), calProp.getProperty("NAME"), 40, 20);

						 if(calDispName!=null)
						 {
							subscribedCalDisplayNameMap.put(calid,calDispName);
						 }
			         }catch(Exception e){
						StringBuffer messageBuffer = new StringBuffer().append("[Error:getSubscribedCalDisplay] - ").append(e.getMessage());
		                throw new UWCException(messageBuffer.toString());
			         }
			     }
				
			     mappedCal--;
			 }
	}


	 return 	subscribedCalDisplayNameMap;
	}


	 public static HashMap getOwnedCalDisplay(RequestContext context) throws UWCException{

		if (context == null) {
			 context = RequestManager.getRequestContext();
        }
		 HttpSession httpses = context.getRequest().getSession(false);

	 	 HashMap ownedCal = (HashMap)httpses.getAttribute("com.sun.uwc.calclient.ownedcal");
         HashMap ownedCalDisplayNameMap =  null;
		 if(ownedCal != null)
		 {

		 	ownedCalDisplayNameMap = new HashMap();
		    Iterator itr = ownedCal.keySet().iterator();
    	    UWCCalendar uwcCal = null;
			ICalendar cal = null;
		    // Same rules as getSubscribedCalDisplay: size() iterations, null values skipped, and
		    // one failure aborts the whole map.
		    int mappedCal = ownedCal.size();
			String calid = null;
		
			 while(mappedCal>0)
			 {
			     calid = (String) itr.next();
				 uwcCal = (UWCCalendar) ownedCal.get(calid);
			     if(uwcCal!=null)
			     {
			         cal = uwcCal.getCalendar();
			         try{
                         Properties calProp = cal.getCalProps();
						 String calDispName = UWCUtils.getCalendarNameToDisplay(cal.getCalID(), calProp.getProperty("NAME"), 40, 20);

						 if(calDispName!=null)
						 {
							ownedCalDisplayNameMap.put(calid,calDispName);
						 }
			         }catch(Exception e){
						StringBuffer messageBuffer = new StringBuffer().append("[Error:getOwnedCalDisplay] - ").append(e.getMessage());
		                throw new UWCException(messageBuffer.toString());
			         }
			     }
				
			     mappedCal--;
			 }
	}


	 return 	ownedCalDisplayNameMap;
	}


	/**
     * Returns the names of the user's calendar groups
     */
	public static String[] getCalGroupDisplay(RequestContext context) {

		if (context == null) {
		 context = RequestManager.getRequestContext();
		}

        HttpSession httpses = context.getRequest().getSession(false);
        HashMap mappedGr = (HashMap)httpses.getAttribute("com.sun.uwc.calclient.calgroups");
        String[] calGrName = null;
        if(mappedGr != null) {
            Set grNames = mappedGr.keySet();
            // For an empty key set, toArray returns the shared zero-length array itself. That is
            // harmless because it has no slots to change. For a non-empty set, a new String[] of
            // the right size is allocated. No session map gives null, not an empty array.
            calGrName = (String[]) grNames.toArray(EMPTY_STRING_ARRAY);
		}
		return calGrName;
	}


	/**
	 * Returns the ids of the calendars the user is subscribed to
     */
	public static String[] getSubscribedCalIDs(RequestContext context) {

		if (context == null) {
		 context = RequestManager.getRequestContext();
		}

        HttpSession httpses = context.getRequest().getSession(false);
        HashMap mappedCal = (HashMap)httpses.getAttribute("com.sun.uwc.calclient.subscribedcal");
        String[] calCalids = null;
        if (mappedCal != null) {
			Set calids = mappedCal.keySet();
			calCalids = (String[]) calids.toArray(EMPTY_STRING_ARRAY);
        }
		return calCalids;
	}


	/**
	 * Returns the ids of the calendars the user owns
     */
	public static String[] getOwnedCalIDs(RequestContext context) {

		if (context == null) {
		 	context = RequestManager.getRequestContext();
		}

        HttpSession httpses = context.getRequest().getSession(false);
        HashMap mappedCal = (HashMap)httpses.getAttribute("com.sun.uwc.calclient.ownedcal");
        String[] calCalids = null;
        if(mappedCal != null) {
            Set calids = mappedCal.keySet();
            calCalids = (String[]) calids.toArray(EMPTY_STRING_ARRAY);
		}
		return calCalids;
	}

	/**
	 * Returns the map(clientName,UWCCalendar) of calendars user is subscribed to (User's Favorites)
     */
	 public static HashMap getSubscribedCalendars(RequestContext context) {

  		// Unlike the helpers above, this does not fall back to the current request context, so
  		// context must not be null.
  		HttpSession httpses = context.getRequest().getSession(false);
		if(httpses == null)
		{
			return null;
		}
	 	return (HashMap)httpses.getAttribute("com.sun.uwc.calclient.subscribedcal");
	}


	/**
	 * Returns the map(clientName,UWCCalendar object) of calendars user owns 
     */
	 public static HashMap getOwnedCalendars(RequestContext context) {

  		// context must not be null here either. Without a session, the result is null.
  		HttpSession httpses = context.getRequest().getSession(false);
		if(httpses == null)
		{
			return null;
		}
	 	return (HashMap)httpses.getAttribute("com.sun.uwc.calclient.ownedcal");
	}


	/**
	 * Returns the map of the user's calendar groups
     */
	public static HashMap getCalendarGroups(RequestContext context) {

  		// context must not be null here either. Without a session, the result is null.
  		HttpSession httpses = context.getRequest().getSession(false);
		if(httpses == null)
		{
			return null;
		}
	 	return (HashMap)httpses.getAttribute("com.sun.uwc.calclient.calgroups");
	}

	/**
	 *  Gets ArrayList of CalIds from a given Calendar Group
	 */
	 public static ArrayList  getCalidsFromCalGroup(CalUserPreferencesModel cupfModel,String calGroupName) {

		// Null arguments give null. An unknown group or a group without members gives an empty
		// list.
		if (cupfModel == null || calGroupName == null) {
			return null;
		}

		ArrayList calIdArrayList = new ArrayList();
		HashMap calendarGroups = cupfModel.getCalendarGroups();
		if (null != calendarGroups) { 
			CalendarGroup cGroup = (CalendarGroup)calendarGroups.get(calGroupName);
			if (null != cGroup) {
				String[] calId = cGroup.getGroupMembers();
				if (calId != null) {
					for (int i = 0; i < calId.length; i++) {
						calIdArrayList.add(calId[i]);
					}
				}		
			}	
		}
		return calIdArrayList;	
	} 

	/**
	 *  Check if the given userid has the required permission for the calendar with given CALID  
	 *
	 *  @param  RequestContext context
	 *  @param  String calid
	 *  @param  String userid
	 *  @param  String type
	 *  @param  String permission
	 *
	 *  @return boolean
	 *  @throws UWCException in case of errors
	 */
	 public static boolean hasCalendarPermission(RequestContext reqcontext, String Calid, String userid, String type, String permission)
		throws UWCException {

		// A null calid is rejected with code 5 before any calendar is loaded. Failures after that
		// use code 59.
		if ( null == Calid ) {
			throw new UWCException(UWCException.INVALID_CALENDAR, "calid is null");
		}
		UWCCalendar uwcCal = UWCUtils.getUWCCalendar(reqcontext, Calid, true, true, true);
		
		return hasCalendarPermission(uwcCal, userid, type, permission);
	}


	/**
	 *  Check if the given userid has the required permission for the UWCCalendar object
	 *
	 *  @param  UWCCalendar uwcCal
	 *  @param  String userid
	 *  @param  String type
	 *  @param  String permission
	 *
	 *  @return boolean
	 *  @throws UWCException in case of errors
	 */
	 public static boolean hasCalendarPermission(UWCCalendar uwcCal, String userid, String type, String permission)
		throws UWCException {

		if ( null == uwcCal ) {
			throw new UWCException(UWCException.CALENDAR_LOAD_FAILED, "Couldn't get UWCCalendar object");
		}
		boolean isOwner = false;
        ICalendar sCal = uwcCal.getCalendar();
		if (null == sCal) {
			throw new UWCException(UWCException.CALENDAR_LOAD_FAILED, "Couldn't get ICalendar object");
		}
		try {
			isOwner = sCal.isUserTheOwner(userid, true);
		} catch (Exception e) {
			throw new UWCException(UWCException.CALENDAR_LOAD_FAILED,
				new StringBuffer().append("isUserTheOwner failed: ").append(e).toString());
		}

		// The owner gets every permission without the ACL being consulted.
		if (isOwner) { // owner has all permissions
			return true;
		}
		
        CalendarACL aclObj = uwcCal.getACL(); 
		if (null == aclObj) {
			throw new UWCException(UWCException.CALENDAR_LOAD_FAILED, 
				"Couldn't get CalendarACL's");
		}
		boolean userHasPermission = false;
		try {
			userHasPermission = aclObj.checkPermission(userid, type, permission);
			if ( ! userHasPermission ) {
	        	// If the user has no matching entry, the ACL entry for "@" is checked next.
	        	userHasPermission = aclObj.checkPermission("@", type, permission);
			}
		} catch (UWCException e) {
			throw new UWCException(UWCException.CALENDAR_LOAD_FAILED,
				new StringBuffer().append("checkPermission failed: ").append(e).toString());
		}
	
		return (isOwner || userHasPermission);	
	}

	/**
	 *  Check if the given userid is the owner of the calendar with given CALID  
	 *
	 *  @param  RequestContext context
	 *  @param  String calid
	 *  @param  String userid
	 *
	 *  @return boolean
	 *  @throws UWCException in case of errors
	 */
	public static boolean isUserTheCalendarOwner(RequestContext reqcontext, String Calid, String userid)
		throws UWCException {

		// Same checks and codes as hasCalendarPermission: 5 for a null calid, 59 for a calendar
		// that cannot be found or checked.
		if ( null == Calid ) {
			throw new UWCException(UWCException.INVALID_CALENDAR, "calid is null");
		}
		UWCCalendar uwcCal = UWCUtils.getUWCCalendar(reqcontext, Calid, true, true, true);
		
		return isUserTheCalendarOwner(uwcCal, userid);
	}

	/**
	 *  Check if the given userid is the owner of the calendar with given UWCCalendar object
	 *
	 *  @param  UWCCalendar uwcCal
	 *  @param  String userid
	 *
	 *  @return boolean
	 *  @throws UWCException in case of errors
	 */
	 public static boolean isUserTheCalendarOwner(UWCCalendar uwcCal, String userid)
		throws UWCException {

		if ( null == uwcCal ) {
			throw new UWCException(UWCException.CALENDAR_LOAD_FAILED, "Couldn't get UWCCalendar object");
		}
		boolean isOwner = false;
        ICalendar sCal = uwcCal.getCalendar();
		if (null == sCal) {
			throw new UWCException(UWCException.CALENDAR_LOAD_FAILED, "Couldn't get ICalendar object");
		}
		try {
			isOwner = sCal.isUserTheOwner(userid, true);
		} catch (Exception e) {
			throw new UWCException(UWCException.CALENDAR_LOAD_FAILED, 
				new StringBuffer().append("isUserTheOwner failed: ").append(e).toString());
		}

		return isOwner;	
	}
    
    
    /**
	 * This method is used for pulling out an attribute from Per-domain configuaration.
	 *
	 * @param context RequestContext.
	 * @param prefix The prefix of Config Attribute (If any).
	 * @param key Remaing part of the ConfigKey. If prefix is null, key would be domainPref Key. 
	 * @param deafaultValue The default value to be returned, if we cant get
	 *         the value from UWCConfiguration. If Attribute is boolean then "true" and "false" as String Representation
	 *         could be typically used.
	 *
	 * @returns deafultValue (if we couldnt not get the configuration attribute) or configed attribute.
	 */
	public static String getPerDomainConfigAttrValue(RequestContext context, String prefix, String key,
		String defaultValue) {
		
		// CLASS_NAME is the source class name passed to the entering and exiting log records.
		_log.entering(CLASS_NAME, "getPerDomainConfigAttrValue()");
		if (null == context) {
			context = RequestManager.getRequestContext();
		}
		
		UWCPreferences domPrefs  = null;
		String ret = null;
		try {
			domPrefs = getDomainPreferences(context);
		} catch(UWCException e) { 
			_log.warning("Failed to obtain domain Configuration!");
			ret = defaultValue; // Return Default Value..
		} catch (Exception ex) {
			_log.warning("Failed to obtain domain Configuration! Returning Default Value");
			ret = defaultValue;	
		}
		if (domPrefs != null) {
			// Now Form the Key...
            String keyName = null;
            // The key is prefix+key, or either part alone when the other is null. For example,
            // "calendar." plus "x" gives "calendar.x". With both null, the result is null even if
            // a default is given.
            if (prefix != null) {
                if (key != null) {
                    keyName = new StringBuffer().append(prefix).append(key).toString();
                } else {
                    keyName = prefix;
                }
            } else {
                keyName = key;
            }
			
			if (keyName != null) {
				ret = domPrefs.get(keyName, defaultValue); 
			}
		}
		_log.exiting(CLASS_NAME, "getPerDomainConfigAttrValue()");
		return ret;
	}
    
    public static String getWCAPEventFilter(RequestContext context) {
        
        CalUserPreferencesModel prefs = getCalUserPrefModel(context);
        // A null filter gives null. Unknown filter values are ignored, and the fixed tail is
        // always appended, without a trailing semicolon. For example, {"accepted","declined"}
        // gives
        // "REPLY-ACCEPTED;REPLY-DECLINED;REQUEST-COMPLETED;REQUEST-PENDING;REQUEST-WAITFORREPLY;PUBLISH-COMPLETED".
        String[] filter = prefs.getEventFilter();
        if (null == filter) {
            return null;
        } else {
            String val = new String();
            for(int i=0;i<filter.length; i++) {
                if(filter[i].equals("needs-action")) {
                    val = new StringBuffer().append(val).append(new String("REQUEST-NEEDS-ACTION;REQUEST-NEEDSNOACTION;")).toString();
                } else if(filter[i].equals("accepted")) {
                    val = new StringBuffer().append(val).append(new String("REPLY-ACCEPTED;")).toString();
                } else if(filter[i].equals("declined")) {
                    val = new StringBuffer().append(val).append(new String("REPLY-DECLINED;")).toString();
                } else if(filter[i].equals("tentative")) {
                    val = new StringBuffer().append(val).append(new String("REPLY-TENTATIVE;")).toString();
                }
            }
            val = new StringBuffer().append(val).append("REQUEST-COMPLETED;REQUEST-PENDING;REQUEST-WAITFORREPLY;PUBLISH-COMPLETED").toString();
            return val;
        }
    }
    
public static String getAnonymousTZID(RequestContext reqcontext){

		HttpSession session = reqcontext.getRequest().getSession(false);
		String tzid = null;
		if(session != null)
		{
			tzid = (String)session.getAttribute("tzid");
			String[] tzids = null;
			boolean found = false;
			// The stored ID is kept only if, after trimming, it matches a Java time zone ID
			// exactly. " GMT " is accepted, "gmt" is not. An empty or unknown ID, or a missing
			// session, gives null. reqcontext must not be null.
			if(tzid != null && tzid.length()>0)
			{
				tzid = tzid.trim();
				tzids = java.util.TimeZone.getAvailableIDs();
				if(tzids != null && tzids.length > 0)
				{
					for(int i = 0; i< tzids.length;i++)
					{
						if(tzid.equals(tzids[i]))
						{
							found = true;
							break;
						}
					}
				}
			}
			if(!found)
				tzid = null;
		}
		return tzid;
	}

	public static String convertHypenToUnderScore(String string) {
		if (null != string) {
			// The string is always trimmed and lowercased, even when it has no hyphen. For
			// example, "en-US " becomes "en_us". A hyphen has no special meaning in a regex
			// outside a character class, so replaceAll treats it literally.
			string = string.trim().toLowerCase();
			if (string.indexOf(HYPHEN) > -1) {
				string = string.replaceAll(HYPHEN, UNDERSCORE);
			}
		}
		return string;
	}
}
