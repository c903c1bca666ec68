package com.sun.uwc.common;

import com.meltatra.am.sdk.AMException;
import com.meltatra.am.sdk.AMOrganization;
import com.meltatra.am.sdk.AMUser;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;
import com.sun.uwc.common.util.UWCLogger;

import java.util.logging.Logger;

/**
 * Helper class for user related Java Enterprise System services.
 */
public class ISUserHelper {

    ////////////////////////////////////////////////////////////////////////////
    // Private constants
    ////////////////////////////////////////////////////////////////////////////
    /** Class name */
    private static final String CLASS_NAME = "ISUserHelper";

    /** log */
    private static final Logger _log = UWCLogger.getLogger("uwc.common");


    ////////////////////////////////////////////////////////////////////////////
    // constructor
    ////////////////////////////////////////////////////////////////////////////
    private ISUserHelper() {
    }


    /**
     * Utility Method: 
     *
     * Invalidates sso token
     *
     * @param ssoid id of the SSO token to destroy
     */
    public static void invalidateISssoToken(String ssoid) {
        SSOToken ssoAdminToken = null;
        SSOTokenManager ssoManager = null;

        // clean up BNA
	try {
		ssoManager = SSOTokenManager.getInstance();
		// If creating the token fails, ssoAdminToken stays null and the destroy step below is
		// skipped. ssoManager is always set whenever the token is.
		ssoAdminToken = ssoManager.createSSOToken(ssoid);
	} catch(SSOException e) {
		_log.severe("invalidateISSession: Error occured: "+e.getMessage());
	}
	try {

		if (null != ssoAdminToken) {
			ssoManager.destroyToken(ssoAdminToken);
		}
	} catch (SSOException e) {
		_log.severe("invalidateISSession: BNA destroy failed: "+e.getMessage());
	}
    }


    /**
     * Utility method that return true, if mail service is active for
     * user and organization.
     * @param user AMUser for authenticated user.
     * @param orgAM AMOrganization object for organization
     *        of authenticated user.
     *
     * @return mail service status for user and organization as boolean value.
     */
    public static boolean getMailServiceStatus(AMUser user, AMOrganization orgAM)
        throws AMException, SSOException {
            

      // Check for organization mail status, if given mail
      // service is turned active if organization mail status is
      // not defined.
      boolean result = true;
      // An empty attribute counts as undefined, and undefined counts as active. Example: "" or
      // null passes; "inactive" fails.
      String mailStatus = orgAM.getStringAttribute("mailDomainStatus");
      if ((mailStatus != null) && (mailStatus.length() == 0)) {
        mailStatus = null;
      }
      if (mailStatus != null) {
        // Case-insensitive. "overquota" still counts as active for mail.
        if (!(mailStatus.equalsIgnoreCase("active") ||
            mailStatus.equalsIgnoreCase("overquota"))) {
          result = false;
        }
      }

      // The user's status is read only when the organization check passed.
      if (result == true) {
        // Check for user mail status, if given mail
        // service is turned active if user's mail status is
        // not defined.
        mailStatus = user.getStringAttribute("mailUserStatus");
        if ((mailStatus != null) && (mailStatus.length() == 0)) {
          mailStatus = null;
        }
        if (mailStatus != null) {
          if (!(mailStatus.equalsIgnoreCase("active") ||
            mailStatus.equalsIgnoreCase("overquota"))) {
            result = false;
          }
        }
      }

      if (result == true) {
          // check if the http mail service access is authorized in the user
          // profile.
          String mailServices = user.getStringAttribute("mailAllowedServiceAccess");
          // Even with both statuses active, the user profile must allow http mail access.
          result = UWCUserHelper.isHttpMailServiceAllowed(mailServices);
      }
      return result;
    }  


    /**
     * Utility method that return true, if calendar service is active for
     * user and organization.
     * @param user AMUser for authenticated user.
     * @param orgAM AMOrganization object for organization
     *        of authenticated user.
     *
     * @return calendar service status for user and organization as boolean value.
     */
    public static boolean getCalendarServiceStatus(AMUser user, AMOrganization orgAM)
        throws AMException, SSOException {
      // Check for organization calendar status, if given calendar
      // service is turned active if organization calendar status is
      // not defined.
      boolean result = true;

      // The same attribute name is read from the organization and then from the user. Empty means
      // undefined, and undefined means active.
      String calStatus = orgAM.getStringAttribute("icsStatus");
      if ((calStatus != null) && (calStatus.length() == 0)) {
        calStatus = null;
      }
      if (calStatus != null) {
        // Unlike mail, "overquota" is not accepted here; only "active" passes, case-insensitive.
        if (!(calStatus.equalsIgnoreCase("active"))) {
          result = false;
        }
      }
      if (result == true) {
        // Check for user calendar status, if given calendar
        // service is turned active if user's calendar status is
        // not defined.
        calStatus = user.getStringAttribute("icsStatus");
        if ((calStatus != null) && (calStatus.length() == 0)) {
              calStatus = null;
            }
            if (calStatus != null) {
              if (!(calStatus.equalsIgnoreCase("active"))) {
                result = false;
              }
            }
          }
          return result;
        }
}
