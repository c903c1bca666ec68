/*
 * Handles a logout request by disconnecting the user's calendar store and then forwarding the
 * request to LogoutViewBean, whose display ends the user's session. The view bean class is loaded
 * by name once and cached in a static field. Calendar-store and helper failures are wrapped as
 * CommandException, so a failed disconnect stops the forward from happening.
 */
package com.sun.uwc;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.ViewBeanManager;
import com.meltatra.jato.command.Command;
import com.meltatra.jato.command.CommandEvent;
import com.meltatra.jato.command.CommandException;
import com.meltatra.jato.view.ViewBean;
import com.sun.comclient.calendar.CalendarStoreException;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;

public class LogoutCommand implements Command {
    public void execute(CommandEvent event)
        throws CommandException {
        try {
            RequestContext rc = event.getRequestContext();

            //Disconnect from the cal-server
            UWCUserHelper.getCalStore(rc, false).disconnect();

            ViewBeanManager vbm = rc.getViewBeanManager();

            //Invalidate user session
            ViewBean vb =
                vbm.getViewBean(
                    (logoutViewBeanClass == null)
                        ? (logoutViewBeanClass = loadClass("com.sun.uwc.LogoutViewBean"))
                        : logoutViewBeanClass);

            vb.forwardTo(rc);
        } catch (CalendarStoreException cse) {
            throw new CommandException("Error Invalidating CalStore ", cse);
        } catch (UWCException use) {
            throw new CommandException("Error getting CalStore ", use);
        }
    }

    /**
     * Null until the first execute call loads the class; later calls reuse the cached value.
     */
    static Class logoutViewBeanClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class becomes an unchecked error, so loadClass needs no throws clause and
            // execute can call it inline.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
