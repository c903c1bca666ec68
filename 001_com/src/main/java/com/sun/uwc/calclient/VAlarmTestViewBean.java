/*
 * Page bean built around a RemindersPaneView child that edits a reminder alarm. Save pulls the
 * alarm out of the pane into alarmObj, and on failure stores an error type and a message code as
 * page session attributes. Export asks the pane to export the reminder it keeps in page session.
 * Both handlers then forward back to the page, where beginDisplay writes any saved alarm as RFC
 * 2445 text into the "valarm" field. Child classes are resolved by name once and cached in static
 * Class fields.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.Log;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.comclient.calendar.socs.SOCSAlarm;
import com.sun.uwc.common.UWCErrorPageletView;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.util.UWCLogger;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 *
 * @see com.sun.uwc.calclient.RemindersPaneView
 */
public class VAlarmTestViewBean  extends ViewBeanBase
{
    /**
     * PAGE_NAME goes to the base constructor, and DEFAULT_DISPLAY_URL is the page that forwardTo
     * renders.
     */
    public static final String PAGE_NAME = "PageletTest";
    public static final String DEFAULT_DISPLAY_URL = "/uwc/calclient/VAlarmTest.jsp";
    /**
     * CLASS_NAME tags the entering and exiting log records written by the handlers.
     */
    public static final String CLASS_NAME = "VAlarmTestViewBean";

    public static final String CHILD_SAVE = "Save";
    public static final String CHILD_EXPORT = "Export";
    /**
     * The reminder child's name is the key for both its registration and the getChild lookups in
     * the handlers.
     */
    public static final String CHILD_REMINDER = "reminder";
    public static final String CHILD_STATIC = "valarm";

    private static Logger uwcLogger = UWCLogger.getLogger ("uwc");
    
    private int setAlarm = 1;
    /**
     * Holds the alarm from the last successful save and stays null until then. A failed save
     * leaves the previous value in place, and createChild hands this value to the pane.
     */
    private SOCSAlarm alarmObj = null;
    
    public static final String CHILD_PAGELET_ERRORPLUGIN = "errorPlugin";
    
    /**
     * default constructor
     */
    public VAlarmTestViewBean() 
    {
        super(PAGE_NAME);
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        registerChildren();
    }
 
    /**
     * The cached Class objects are static, so the name lookup happens at most once per class
     * across all instances.
     */
    private static Class remindersPaneViewClass;
    private static Class buttonClass;
    private static Class uwcErrorPageletViewClass;
    
    /**
     * registers children views of this viewbean
     */
    protected void registerChildren()
    {
        // Each ternary loads the class only while its cache is null. The Save line fills
        // buttonClass, so the Export line reuses it.
        registerChild(CHILD_REMINDER, remindersPaneViewClass==null?(remindersPaneViewClass= classForName("com.sun.uwc.calclient.RemindersPaneView")):remindersPaneViewClass);
        registerChild(CHILD_SAVE, buttonClass==null?(buttonClass= classForName("com.meltatra.jato.view.html.Button")):buttonClass);
        registerChild(CHILD_EXPORT, buttonClass==null?(buttonClass= classForName("com.meltatra.jato.view.html.Button")):buttonClass);
        registerChild(CHILD_STATIC, StaticTextField.class);
        registerChild(CHILD_PAGELET_ERRORPLUGIN, uwcErrorPageletViewClass==null?(uwcErrorPageletViewClass= classForName("com.sun.uwc.common.UWCErrorPageletView")):uwcErrorPageletViewClass);

    }
    
    /**
     * creates children views of this view bean
     */
    protected View createChild(String name) 
    {     
        if ( name.equals(CHILD_SAVE) )  {
            return new com.meltatra.jato.view.html.Button(this, name, "Save");
        }
         
        if ( name.equals(CHILD_EXPORT) )  {
            return new com.meltatra.jato.view.html.Button(this, name, "Export");
        }       
        
        if(name.equals(CHILD_REMINDER)) 
        {
            uwcLogger.info("Creating Reminders");
            
            // The pane receives the current alarmObj and a fixed context date-time when it is
            // built.
            RemindersPaneView   obj = new RemindersPaneView(this, name);
            obj.setReminderObj (alarmObj);
            obj.setContextDate(new com.sun.comclient.calendar.DateTime(2003, 5, 13, 10, 52, 15));
            
            uwcLogger.info("Created Reminders object");
            return obj;
        } 
        
        if ( name.equals (CHILD_STATIC) ) {
            return new StaticTextField(this, name, "");
        }
        
        if (name.equals(CHILD_PAGELET_ERRORPLUGIN)) {
            return new UWCErrorPageletView(this, CHILD_PAGELET_ERRORPLUGIN);
        }
        
        return null;
    }


    public void beginDisplay(DisplayEvent event)
    throws ModelControlException
    {
        // A stored alarm is rendered in its RFC 2445 text form; without one, the field keeps its
        // empty default.
        if ( alarmObj != null ) {
            ((StaticTextField)getChild(CHILD_STATIC)).setValue(alarmObj.toRFC2445());
        }
        super.beginDisplay(event);
    }
    
    public void handleSaveRequest(RequestInvocationEvent event)
    throws ServletException, IOException
    {
        // Entry and exit are logged around the save so that each request leaves a paired trace.
        uwcLogger.entering(CLASS_NAME, "handleReturnRequest()");
        
        RemindersPaneView   obj = (RemindersPaneView)getChild(CHILD_REMINDER);
        
        try {
            // A null argument is passed as it stands, and the returned reminder is cast to
            // SOCSAlarm.
            alarmObj = (SOCSAlarm)obj.getReminderObj(null);
        } catch ( UWCException ue ) {
            Log.log("Error[handleSaveRequest]: " + ue.getMessage());
            
            setPageSessionAttribute("uwcpageerrortype", "uwcerror");
            
            // The generic set-failure code is the fallback when the exception's reason matches
            // neither of the two checks below.
            String errorCode = "uwc-calclient-error-valarm-set";
            
            // reason 71: invalid e-mail address
            if ( ue.getReason() == UWCException.INVALID_EMAIL_ADDRESS ) {
                errorCode = "uwc-calclient-error-valarm-invalid-email";
            }
            
            // reason 10: invalid time
            if ( ue.getReason() == UWCException.INVALID_DATE ) {
                errorCode = "uwc-calclient-error-valarm-invalid-time";
            }
            
            // The chosen code is stored next to the "uwcerror" type so the page can show the
            // matching message after forwarding.
            setPageSessionAttribute("uwcerrorcode", errorCode);
        }
        
        // Forwarding happens on both success and failure, so the page is always redisplayed.
        forwardTo();
     
        
        uwcLogger.exiting(CLASS_NAME, "handleReturnRequest()");
    }
  
    public void handleExportRequest(RequestInvocationEvent event)
    throws ServletException, IOException
    {
        uwcLogger.entering(CLASS_NAME, "handleExportRequest()");
        
        RemindersPaneView   obj = (RemindersPaneView)getChild(CHILD_REMINDER);
        
        // The pane exports the reminder it holds in page session; this bean does not read the
        // result.
        obj.exportPageSessionReminder();
        
        forwardTo();
        
        uwcLogger.exiting(CLASS_NAME, "handleExportRequest()");
    
    }

     /**
      * Wraps ClassNotFoundException in NoClassDefFoundError, which is unchecked, so the lookup can
      * sit inside the registration expressions without a try block.
      */
     static Class classForName(String paramString)
    {
        try
        {
            return Class.forName(paramString);
        }
        catch (ClassNotFoundException localClassNotFoundException)
        {
            throw new NoClassDefFoundError(localClassNotFoundException.getMessage());
        }
    }
    


}
