/*
 * Reacts to SSO token change events by logging the event type, token ID and validity, and by
 * recording the token ID in the Vector returned by UWCApplicationHelper.getInvalidIdentityTokens
 * when the type is 1, 2 or 3. Any exception during handling is caught here and its message
 * printed, so the caller never sees a failure.
 */
package com.sun.uwc.common.auth;

import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenEvent;
import com.meltatra.sso.SSOTokenListener;
import com.meltatra.sso.SSOTokenManager;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.util.UWCLogger;

import java.util.Vector;
import java.util.logging.Logger;

public class UWCIdentitySSOTokenListener implements  SSOTokenListener{
    static Logger authLogger = UWCLogger.getLogger("uwc.common.auth");
    public void ssoTokenChanged(SSOTokenEvent evt) {
            try {
                SSOToken myToken = evt.getToken();
                int type = evt.getType();
                authLogger.info(" Listener Type is ... " + type);
                // The ID is kept as its string form, so the Vector holds strings rather than token
                // objects.
                String tokenid = myToken.getTokenID().toString();
                authLogger.info("Token id is: "+tokenid);
                int valid = 0;
                if (SSOTokenManager.getInstance().isValidToken(myToken)) {
                    authLogger.info("Token is Valid");
                    valid = 1;
                } else {
                    authLogger.info("Token is Invalid");
                    valid = 0;
                }
                
                switch (type) {
                    
                    // Types 1, 2 and 3 share one branch, and any other type is only logged.
                    case 3 :
                    case 2 :
                    case 1 :
                        // remember the token as invalid
                        authLogger.info("type is"+
                                type);
                        Vector invalidTokens = UWCApplicationHelper.getInvalidIdentityTokens();
                        // The contains check keeps each ID in the Vector at most once, so a second
                        // type-2 event for the same token adds nothing.
                        if (!invalidTokens.contains(tokenid)) {
                            authLogger.info("adding token"+tokenid+
                                " in the vector ");
                            invalidTokens.add(tokenid);
                        }
                        break;
                    default :
                        authLogger.info("Unknown Token event");
                        break;
                }
            } catch (Exception e) {
                // A null token or any other failure ends handling here, and nothing is added for
                // that event.
                System.out.println(e.getMessage());
            }
        }
}
