/*
 * Page bean whose beginDisplay logs the user's mail and calendar service status and their
 * subscribed, owned and group calendars, then loads one calendar with a fixed ID through the
 * ICalendarModel. It writes the results of six permission checks, the ACL access string and the
 * user's subscribed calendar IDs into static text children before the base display runs. The two
 * request handlers subscribe to or unsubscribe from a calendar with a fixed ID through the same
 * model, then forward back to this page, so beginDisplay runs again. Any exception raised in these
 * steps is only logged, and the page still renders.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.sun.uwc.calclient.model.CalendarACL;
import com.sun.uwc.calclient.model.ICalendarModel;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.util.UWCLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 * View Bean for testing purpose
 */
public class TestViewBean extends ViewBeanBase
{
    /**
     * PAGE_NAME is handed to the base constructor, and DEFAULT_DISPLAY_URL is the page that
     * forwardTo renders.
     */
    public static final String PAGE_NAME = "Test";
    public static final String DEFAULT_DISPLAY_URL = "/uwc/calclient/test.jsp";
    /**
     * Each child name must be spelled the same in registerChild, createChild and every getChild
     * call, or the lookup falls through to createChild's null.
     */
    public static final String CHILD_DISPLAY_NAME = "name";
    public static final String CHILD_ACL_VALUE1 = "aclvalue1";
    public static final String CHILD_ACL_VALUE2 = "aclvalue2";
    public static final String CHILD_ACL_VALUE3 = "aclvalue3";
    public static final String CHILD_ACL_VALUE4 = "aclvalue4";
    public static final String CHILD_ACL_VALUE5 = "aclvalue5";
    public static final String CHILD_ACL_VALUE6 = "aclvalue6";
    public static final String CHILD_ASTRING = "astring";
    public static final String CHILD_SUSERS = "susers";
    /**
     * The two button names match the handler methods handleSubscribeRMRequest and
     * handleUnSubscribeRMRequest, which is how a button press reaches its handler.
     */
    public static final String CHILD_BUTTON = "SubscribeRM";
    public static final String CHILD_BUTTON1 = "UnSubscribeRM";
    
    /**
     * One logger under the "uwc.calclient" category is shared by all instances and receives every
     * diagnostic line this page writes.
     */
    private static Logger _calLogger = UWCLogger.getLogger ("uwc.calclient");
    
    public TestViewBean()
    {
        super(PAGE_NAME);
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        
        // Registration records only a name and a class; the child instance is built later by
        // createChild when it is first requested.
        registerChild(CHILD_DISPLAY_NAME, com.meltatra.jato.view.html.TextField.class);
        registerChild(CHILD_ACL_VALUE1, com.meltatra.jato.view.html.StaticTextField.class);
        registerChild(CHILD_ACL_VALUE2, com.meltatra.jato.view.html.StaticTextField.class);
        registerChild(CHILD_ACL_VALUE3, com.meltatra.jato.view.html.StaticTextField.class);
        registerChild(CHILD_ACL_VALUE4, com.meltatra.jato.view.html.StaticTextField.class);
        registerChild(CHILD_ACL_VALUE5, com.meltatra.jato.view.html.StaticTextField.class);
        registerChild(CHILD_ACL_VALUE6, com.meltatra.jato.view.html.StaticTextField.class);
        registerChild(CHILD_ASTRING, com.meltatra.jato.view.html.StaticTextField.class);
        registerChild(CHILD_SUSERS, com.meltatra.jato.view.html.StaticTextField.class);
        registerChild(CHILD_BUTTON, com.meltatra.jato.view.html.Button.class);
        registerChild(CHILD_BUTTON1, com.meltatra.jato.view.html.Button.class);
        
    }
    
    /**
     * Builds a fresh child for a registered name by matching it against each constant in turn; the
     * name field is bound to the model's "NAME" field, and every other static field starts with an
     * empty default.
     */
    protected View createChild(String name)
    {
        if ( name.equals(CHILD_DISPLAY_NAME)) {
            return new com.meltatra.jato.view.html.StaticTextField(this,
                    UWCUserHelper.getICalendarModel(null), 
                    CHILD_DISPLAY_NAME,
                    "NAME",
                    "");
        }
        if ( name.equals(CHILD_ACL_VALUE1) ) {
            return new com.meltatra.jato.view.html.StaticTextField(this,
                    CHILD_ACL_VALUE1,
                    "");
        }
        
        if ( name.equals(CHILD_ACL_VALUE2) ) {
            return new com.meltatra.jato.view.html.StaticTextField(this,
                    CHILD_ACL_VALUE2,
                    "");
        }
        
        if ( name.equals(CHILD_ACL_VALUE3) ) {
            return new com.meltatra.jato.view.html.StaticTextField(this,
                    CHILD_ACL_VALUE3,
                    "");
        }
        
        if ( name.equals(CHILD_ACL_VALUE4) ) {
            return new com.meltatra.jato.view.html.StaticTextField(this,
                    CHILD_ACL_VALUE4,
                    "");
        }
        
        if ( name.equals(CHILD_ACL_VALUE5) ) {
            return new com.meltatra.jato.view.html.StaticTextField(this,
                    CHILD_ACL_VALUE5,
                    "");
        }
        
        if ( name.equals(CHILD_ACL_VALUE6) ) {
            return new com.meltatra.jato.view.html.StaticTextField(this,
                    CHILD_ACL_VALUE6,
                    "");
        }
        if ( name.equals(CHILD_SUSERS) ) {
            return new com.meltatra.jato.view.html.StaticTextField(this,
                    CHILD_SUSERS,
                    "");
        }
        if ( name.equals(CHILD_ASTRING) ) {
            return new com.meltatra.jato.view.html.StaticTextField(this,
                    CHILD_ASTRING,
                    "");
        }
        if ( name.equals(CHILD_BUTTON) ) {
            // The button's label is the same string as its name.
            return new com.meltatra.jato.view.html.Button(this, CHILD_BUTTON, CHILD_BUTTON);
        }
        if ( name.equals(CHILD_BUTTON1) ) {
            return new com.meltatra.jato.view.html.Button(this, CHILD_BUTTON1, CHILD_BUTTON1);
        }
        
        // A name that matches none of the constants yields null.
        return null;
    }
    
    
    public void beginDisplay(DisplayEvent event)
    throws ModelControlException
    {
        
        // ctx feeds the service-status and owned-ID lookups, while the other lookups fetch the
        // request context again.
        RequestContext ctx = getRequestContext();
        
        try {
            _calLogger.info("Mail Service Status --> " + UWCUserHelper.isMailEnabled(ctx));
            _calLogger.info("Calendar Service Status --> " + UWCUserHelper.isCalendarEnabled(ctx));
            
            _calLogger.info("---------- printing the calendars display name ------------------");
            
            // The display map is logged as "key - value" pairs; a null map skips that block, but
            // the calendar map is read for its size directly.
            HashMap subscribedCalDisplay = UWCUserHelper.getSubscribedCalDisplay(getRequestContext());
            HashMap subscribedCalendars = UWCUserHelper.getSubscribedCalendars(getRequestContext());
        
            _calLogger.info("Subscribed Calendars - size: " + String.valueOf(subscribedCalendars.size()));
            
            if ( subscribedCalDisplay != null ) {
                String displayName;
                
                Iterator it = subscribedCalDisplay.keySet().iterator();
                
                _calLogger.info("Subscribed Calendars --->");
                
                // The loop runs size() times and takes one key per pass, so each key is logged
                // exactly once with its mapped value.
                for ( int i=0; i<subscribedCalDisplay.size(); i++ ) {
                    displayName = (String)it.next();
                    _calLogger.info(displayName + " - " + (String)subscribedCalDisplay.get(displayName));
                }
            }
            
            String ownCalDisplayName;
            
            HashMap ownedCalDisplay = UWCUserHelper.getOwnedCalDisplay(getRequestContext());
            
            _calLogger.info("Owned Calendars --->");
                
            if ( ownedCalDisplay != null ) {
                Iterator ownIt = ownedCalDisplay.keySet().iterator();
                
                for ( int i=0; i<ownedCalDisplay.size(); i++ ) {
                    ownCalDisplayName = (String)ownIt.next();
                    _calLogger.info(ownCalDisplayName + " - " + (String)ownedCalDisplay.get(ownCalDisplayName));
                }
            }
            
            // Group names are logged one per line, and a null array logs only the heading.
            String [] groups = UWCUserHelper.getCalGroupDisplay(getRequestContext());
            _calLogger.info("Calendar Groups --->");
            
            if ( groups != null ) {
                for (int j=0; j<groups.length; j++ ) {
                    _calLogger.info(groups[j]);
                }
            }
        
            String [] ownedCalIDs = UWCUserHelper.getOwnedCalIDs(ctx);
            
            _calLogger.info("Owned Calendar IDs -->");
            
            if ( ownedCalIDs != null ) {
                for (int k=0; k<ownedCalIDs.length; k++ ) {
                    _calLogger.info(ownedCalIDs[k]);
                }
            }
        
            // setCalID comes before execute so the load uses that ID, and the ACL is read only
            // after the load has run.
            ICalendarModel calModel = UWCUserHelper.getICalendarModel(ctx);
            calModel.setCalID("testuser1");
            calModel.execute(new CalendarExecutionModelContext(CalendarExecutionModelContext.LOAD_CALENDAR_CONTEXT));
            
            CalendarACL calACL = calModel.getCalendarACL();
            // Each check result becomes "have" or "does not have" in its own field; the three
            // string arguments are passed as they stand. The five checks that follow share their
            // first two arguments and differ only in the last.
            boolean acl1 = calACL.checkPermission("testuser3","a","s");
            
            ((com.meltatra.jato.view.html.StaticTextField)
            getChild(CHILD_ACL_VALUE1)).setValue(acl1?"have":"does not have");
            
            
            boolean acl2 = calACL.checkPermission("@@o", "a", "w");
            ((com.meltatra.jato.view.html.StaticTextField)
            getChild(CHILD_ACL_VALUE2)).setValue(acl2?"have":"does not have");
            
            boolean acl3 = calACL.checkPermission("@@o", "a", "i");
            ((com.meltatra.jato.view.html.StaticTextField)
            getChild(CHILD_ACL_VALUE3)).setValue(acl3?"have":"does not have");
            
            boolean acl4 = calACL.checkPermission("@@o", "a", "c");
            ((com.meltatra.jato.view.html.StaticTextField)
            getChild(CHILD_ACL_VALUE4)).setValue(acl4?"have":"does not have");
            
            boolean acl5 = calACL.checkPermission("@@o", "a", "e");
            ((com.meltatra.jato.view.html.StaticTextField)
            getChild(CHILD_ACL_VALUE5)).setValue(acl5?"have":"does not have");
            
            boolean acl6 = calACL.checkPermission("@@o", "a", "f");
            ((com.meltatra.jato.view.html.StaticTextField)
            getChild(CHILD_ACL_VALUE6)).setValue(acl6?"have":"does not have");
            
            
            ((com.meltatra.jato.view.html.StaticTextField)
            getChild("astring")).setValue(calACL.getAccessString(false));
            
            // The subscribed-users field is filled from the user preference model's calendar IDs
            // rather than from the maps logged above.
            com.meltatra.jato.view.html.StaticTextField staticField = 
            (com.meltatra.jato.view.html.StaticTextField)getChild(CHILD_SUSERS);
            
            String [] subscribedCals = UWCUserHelper.getCalUserPrefModel (ctx).getSubscribedCalendarIDs();
            // Each ID is followed by "\n\r", so IDs {"x","y"} give "x\n\ry\n\r"; a null array
            // gives "None", and an empty array leaves the text empty.
            String txt = new String();
            
            if ( subscribedCals == null ) {
                txt = "None";
            } else {
                for (int m=0; m<subscribedCals.length; m++) {
                    txt+=((subscribedCals[m]) + "\n\r");
                }
            }
            
            staticField.setValue(txt);
        
        } catch (Exception e ) {
            // Only the message is logged; fields not set before the failure keep their "" default,
            // and execution continues to the base display.
            _calLogger.info("Error: " + e.getMessage());
        }
        
        
        // The base display runs after the fields are filled, whether or not the lookups above
        // succeeded.
        super.beginDisplay(event);
    }
    
    /**
     * The model is fetched with a null request context. Its calendar ID is set before execute so
     * that the subscription applies to that calendar, and failures are only logged.
     */
    public void handleSubscribeRMRequest(RequestInvocationEvent event)
    throws ServletException, IOException
    {
        ICalendarModel calModel = UWCUserHelper.getICalendarModel (null);
        
        try {
            calModel.setCalID("rm");
            calModel.execute(new CalendarExecutionModelContext(CalendarExecutionModelContext.SUBSCRIBE_CALENDAR_CONTEXT));
        } catch ( Exception e ) {
            _calLogger.info(e.getMessage());
        }
        
        // Forwarding redisplays this page, so beginDisplay logs the subscription state again after
        // the change.
        forwardTo();

    }
    
    /**
     * Mirrors the subscribe handler but executes the unsubscribe context against a different fixed
     * calendar ID.
     */
    public void handleUnSubscribeRMRequest(RequestInvocationEvent event)
    throws ServletException, IOException
    {
        ICalendarModel calModel = UWCUserHelper.getICalendarModel(null);
        
        try {
            calModel.setCalID("testuser2");
            calModel.execute(new CalendarExecutionModelContext(CalendarExecutionModelContext.UNSUBSCRIBE_CALENDAR_CONTEXT));
        } catch ( Exception e ) {
            _calLogger.info(e.getMessage());
        }
        
        forwardTo();
    
    }
}
