/*
 * Backs a mail options page where a user turns an automatic vacation reply on or off, sets its
 * subject, internal and external texts, a reply interval and start and end dates. The constructor
 * loads the mail preferences model and builds the year choices. createChild fills each form field
 * from that model, and beginDisplay refreshes the stored dates and the localized save labels
 * before rendering. Either save button ends in handleSaveRequest. It adds or removes the
 * "autoreply" delivery option, checks the dates, writes everything back, records a status code in
 * the page session and forwards to the same page.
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
import com.meltatra.jato.view.html.CheckBox;
import com.meltatra.jato.view.html.ComboBox;
import com.meltatra.jato.view.html.HREF;
import com.meltatra.jato.view.html.OptionList;
import com.meltatra.jato.view.html.TextField;
import com.sun.comclient.calendar.DateTime;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCErrorPageletView;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.MailUserPreferencesModel;
import com.sun.uwc.common.model.UWCResourceBundleModel;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class MailPreferencesVacationViewBean extends ViewBeanBase {
    /**
     * Vacation dates as stored strings, read from the model in beginDisplay or set to ISO 8601
     * text after a save; null makes the date combo boxes fall back to the current date.
     */
    private String startdate = null;
    private String enddate = null;
    /**
     * Caches the result of isVacationEnabled; _vacationEnable is then updated by
     * handleVacationEnabledCheckBox when the check box adds "autoreply".
     */
    private boolean _vacationEnableComputed=false;
    private boolean _vacationEnable=false;
    
    // Child name constants
    public static final String CHILD_START_DATE = "startdate";
    public static final String CHILD_START_DAY = "startDay";
    public static final String CHILD_START_MONTH = "startMonth";
    public static final String CHILD_START_YEAR = "startYear";
    public static final String CHILD_END_DAY = "endDay";
    public static final String CHILD_END_MONTH = "endMonth";
    public static final String CHILD_END_YEAR = "endYear";
    public static final String CHILD_END_DATE = "enddate";
    public static final String CHILD_SUBJECT = "subject";
    public static final String CHILD_TIME_OUT = "deliverytimeout";
    public static final String CHILD_MESSAGE_INTERNAL = "textInternal";
    public static final String CHILD_MESSAGE_EXTERNAL = "textAll";
    public static final String CHILD_VACATION_ENABLE = "enableVac";
    public static final String CHILD_BUTTON_SAVE_1 = "savetop";
    public static final String CHILD_BUTTON_SAVE_2 = "savebottom";
    public static final String CHILD_SAVE = "Save";
    public static final String CHILD_MASTER_HEAD = "MasterHead";
    public static final String CHILD_ERRORPLUGIN = "errorPlugin";
    /**
     * Delivery options loaded by isVacationEnabled; handleVacationEnabledCheckBox edits this array
     * and handleSaveRequest writes it back to the model.
     */
    String[] mailDeliveryOptions = null;
    
    public static final String i18nYearDisplayPrefix="uwc-common-";
    /**
     * Static, so every instance shares this one list for both day combo boxes.
     */
    private static OptionList dayOptions = new OptionList(UWCUtils.getDaysOfMonth(0,0), UWCUtils.getDaysOfMonth(0, 0));
    /**
     * Per instance; filled by constructVacationYearOptions in the constructor and shared by the
     * start and end year combo boxes.
     */
    private OptionList yearOptions = null;
    RequestContext _reqCtx = null;
    private static Logger _mailLogger = null;
    public MailUserPreferencesModel mailprefs = null;
    UWCResourceBundleModel i18nModel=null;
    public static final String DEFAULT_DISPLAY_URL = "/uwc/common/mailPreferencesVacation.jsp";
    public static final String PAGE_NAME = "MailPreferencesVacation";
    /**
     * Model key for the user's time zone ID; every DateTime built here for display, validation or
     * saving uses it.
     */
    public static final String UC_TIME_ZONE_ATTR="sunUCTimeZone";
    /**
     * Name used both as the request parameter and as the page session attribute that carries the
     * flag across a redirect.
     */
    public static final String OLI_IN_URL = "oli";
    

    public MailPreferencesVacationViewBean() {
        super(PAGE_NAME);
        // The logger is static but is reassigned by every constructor call, so it exists before
        // any static helper such as getDateTime logs.
        _mailLogger = UWCLogger.getLogger("uwc.mail.options");
        _reqCtx = getRequestContext();
        mailprefs = (com.sun.uwc.common.UWCUserHelper.getMailUserPrefModel(_reqCtx));
        try {
            // Preferences are loaded only once per model; an already initialized model is reused
            // as is.
            if(! mailprefs.getInitialized()) {
                mailprefs.initializeMailPreferences();
            }
        } catch (UWCException e) {
        	if(_mailLogger.isLoggable(Level.INFO)) {
            	_mailLogger.info("Exception in constructor for vacation child "+e);
            }
            // A failed load does not stop construction; the page instead shows an alert built from
            // these two page session values.
            setPageSessionAttribute("uwcpageerrortype",
            			 "uwcalert");
            setPageSessionAttribute(
                        "uwcerrorcode",
                        "uwc-common-err-option-fetch");
        }

        // Built here, so year combo boxes created from posted values have their options too.
        constructVacationYearOptions(mailprefs.getVacationStartDate());
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        registerChildren();
    }

    /**
     * Each name here must match a branch in createChild. Each widget class is loaded once through
     * loadClass and cached in the matching static field, so later calls reuse it.
     */
    protected void registerChildren() {
        registerChild(CHILD_VACATION_ENABLE, (checkBoxClass == null) ? (checkBoxClass = loadClass("com.meltatra.jato.view.html.CheckBox")) : checkBoxClass);
        registerChild(CHILD_START_DATE, (hiddenFieldClass == null) ? (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) : hiddenFieldClass);
        registerChild(CHILD_END_DATE, (hiddenFieldClass == null) ? (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) : hiddenFieldClass);
        registerChild(CHILD_MESSAGE_EXTERNAL, (htmlDisplayFieldBaseClass == null) ? (htmlDisplayFieldBaseClass = loadClass("com.meltatra.jato.view.html.HtmlDisplayFieldBase")) : htmlDisplayFieldBaseClass);
        registerChild(CHILD_MESSAGE_INTERNAL, (htmlDisplayFieldBaseClass == null) ? (htmlDisplayFieldBaseClass = loadClass("com.meltatra.jato.view.html.HtmlDisplayFieldBase")) : htmlDisplayFieldBaseClass);
        registerChild(CHILD_SUBJECT, (textFieldClass == null) ? (textFieldClass = loadClass("com.meltatra.jato.view.html.TextField")) : textFieldClass);
        registerChild(CHILD_TIME_OUT, (textFieldClass == null) ? (textFieldClass = loadClass("com.meltatra.jato.view.html.TextField")) : textFieldClass);
        registerChild(CHILD_START_DAY, (comboBoxClass == null) ? (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_END_DAY, (comboBoxClass == null) ? (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_START_MONTH, (comboBoxClass == null) ? (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_END_MONTH, (comboBoxClass == null) ? (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_START_YEAR, (comboBoxClass == null) ? (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_END_YEAR, (comboBoxClass == null) ? (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_BUTTON_SAVE_1, (buttonClass == null) ? (buttonClass = loadClass("com.meltatra.jato.view.html.Button")) : buttonClass);
        registerChild(CHILD_BUTTON_SAVE_2, (buttonClass == null) ? (buttonClass = loadClass("com.meltatra.jato.view.html.Button")) : buttonClass);
        registerChild(CHILD_SAVE, (hrefClass == null) ? (hrefClass = loadClass("com.meltatra.jato.view.html.HREF")) : hrefClass);
        registerChild(CHILD_MASTER_HEAD, (masterHeadPageletViewClass == null) ? (masterHeadPageletViewClass = loadClass("com.sun.uwc.MasterHeadPageletView")) : masterHeadPageletViewClass);
        registerChild(CHILD_ERRORPLUGIN, (uwcErrorPageletViewClass == null) ? (uwcErrorPageletViewClass = loadClass("com.sun.uwc.common.UWCErrorPageletView")) : uwcErrorPageletViewClass);
    }

    /**
     * Builds each child on demand by name and returns null for any name not listed. Date combo
     * boxes take their selected value from startdate or enddate, so those fields must be set
     * first.
     */
    protected View createChild(String name) {
       if(_mailLogger.isLoggable(Level.INFO)) {
		    _mailLogger.info("entering for vacation child  "+name  );
       }
      
       if(name.equals(CHILD_SUBJECT)) {
           // Bound to the model field "mailAutoReplySubject", so its value is read from and
           // written back to the preferences without further code here.
           return new TextField(this, mailprefs, name, "mailAutoReplySubject", "");            
       } else if (name.equals(CHILD_TIME_OUT)) {
           // stored timeout is in hours, the field shows days
           String timeoutValueHours = mailprefs.getMailAutoReplyTimeout();
           String timeoutValueDays = "";
           if(timeoutValueHours != null) {
             if(timeoutValueHours.trim().length() > 0) {
               // Integer division drops leftover hours, for example a stored 60 gives 2 days and
               // 48 gives 2.
               timeoutValueDays = Integer.toString(Integer.parseInt(timeoutValueHours.trim())/24);
             }
           }
           // Unlike the subject and message fields, this one is not bound to the model;
           // handleSaveRequest converts it and stores it by hand.
           return new TextField(this, name, timeoutValueDays);
       } else if (name.equals(CHILD_MESSAGE_EXTERNAL)) {
           return new TextField(this, mailprefs, name, "mailAutoReplyText", mailprefs.getMailAutoReplyText());
       } else if (name.equals(CHILD_MESSAGE_INTERNAL)) { 
           return new TextField(this, mailprefs, name, "mailAutoReplyTextInternal", mailprefs.getMailAutoReplyTextInternal());
       } else if (name.equals(CHILD_VACATION_ENABLE)) {
           // Posts "true" or "false"; the initial state also loads mailDeliveryOptions as a side
           // effect of isVacationEnabled.
           return new CheckBox(this, name, "true", "false", isVacationEnabled());
       } else if (name.equals(CHILD_START_DAY)) { 
           ComboBox cb = new ComboBox(this, name, getVacationDay(startdate));
	        cb.setOptions(dayOptions);
	        return(cb);
       } else if (name.equals(CHILD_END_DAY)) {
	        ComboBox cb2 = new ComboBox(this, name, getVacationDay(enddate));
	        cb2.setOptions(dayOptions);
	        return(cb2);
       } else if (name.equals(CHILD_START_MONTH)) {
	        ComboBox cb3 = new ComboBox(this, name, getVacationMonth(startdate));
	        // Month labels are looked up with the "uwc-common-" prefix, while the option values
	        // are the month numbers that constructUTCDateString later parses.
	        String[] monthsOfYearI18N = UWCUserHelper.getLocalizedLabels(null, UWCUtils.getMonthsOfYear(), i18nYearDisplayPrefix);
	        cb3.setOptions(new OptionList(monthsOfYearI18N, UWCUtils.getMonthsOfYearAsNumbers()));
	        return(cb3);
       } else if (name.equals(CHILD_END_MONTH)) {
	        ComboBox cb4 = new ComboBox(this, name, getVacationMonth(enddate));
	        String[] monthsOfYearI18N = UWCUserHelper.getLocalizedLabels(null, UWCUtils.getMonthsOfYear(), i18nYearDisplayPrefix);
	        cb4.setOptions(new OptionList(monthsOfYearI18N, UWCUtils.getMonthsOfYearAsNumbers()));
	        return(cb4);
       } else if (name.equals(CHILD_START_YEAR)) {
	        ComboBox cb5 = new ComboBox(this, name, getVacationYear(startdate));
	        cb5.setOptions(yearOptions);
	        return(cb5);
       } else if (name.equals(CHILD_END_YEAR)) {
	        ComboBox cb6 = new ComboBox(this, name, getVacationYear(enddate));
	        cb6.setOptions(yearOptions);
	        return(cb6);
	   } else if (name.equals(CHILD_ERRORPLUGIN)) {
            // The error pagelet shows the uwcpageerrortype and uwcerrorcode values set in the page
            // session.
            return new UWCErrorPageletView(this, name);
       } else if (name.equals(CHILD_SAVE)) {
           return new HREF(this, name, " Save ");
       } else if ((name.equals(CHILD_BUTTON_SAVE_1)) || (name.equals(CHILD_BUTTON_SAVE_2))) {
           return new Button(this, name, " Save ");
       } else if (name.equals(CHILD_MASTER_HEAD)) {
           MasterHeadPageletView mastHead = new MasterHeadPageletView(this, name);
           mastHead.setHelpContext("/options/topics.html");
           return(mastHead);
       } else {
           return null;
       }
   }

    /**
     * Returns the current moment in the given zone when dateString is null, otherwise parses the
     * string in that zone; a ParseException is logged and null is returned.
     */
    private static DateTime getDateTime(String dateString,String zoneId ) {
         DateTime gc = null;
         try {
             if (dateString == null) {
                 gc = new DateTime(TimeZone.getTimeZone(zoneId));
             } else {
                 gc = new DateTime(dateString, TimeZone.getTimeZone(zoneId));   
             }
         } catch (ParseException pe) {
             if(_mailLogger.isLoggable(Level.SEVERE))
             	_mailLogger.severe("Not able to get DateTime for the given:"+dateString+zoneId+" Error:"+pe.getMessage()); 
         }
         return gc;
    }
    
    private String getVacationDay(String date) {
        // Reads the day from the stored date in the user's zone, or from today when the date is
        // null.
        return String.valueOf(getDateTime(date, (String)mailprefs.getValue(UC_TIME_ZONE_ATTR)).getDay());
    }
    
    private String getVacationMonth(String date) {
        return String.valueOf(getDateTime(date, (String)mailprefs.getValue(UC_TIME_ZONE_ATTR)).getMonth());
    }
    
    private String getVacationYear(String date) {
        return String.valueOf(getDateTime(date, (String)mailprefs.getValue(UC_TIME_ZONE_ATTR)).getYear());
    }
    
    /*
     * Returns Current Year
     */
    private int getVacationStartYearFromToday() {
        // Uses the JVM default calendar, not the user's time zone, so near New Year this year can
        // differ from the user's local year.
        Calendar calendar = Calendar.getInstance();
        return (calendar.get(Calendar.YEAR));
    }
    
    // Builds the year options: the current year and the five following years
    private void constructVacationYearOptions(String vacationStartDate) {
        // With current year Y, the loop yields values Y through Y+5 as plain digit strings, each
        // with a label formatted by the pattern key "uwc-mail-options-vacation-year-format".
        int startYear = getVacationStartYearFromToday();
        String[] i18nLabelsYear = new String[6];
        // Refreshed here because the constructor calls this method and the request context field
        // must be current for the locale lookup.
        _reqCtx = getRequestContext();
        DateTime dt = new DateTime();
        String[] values = new String[6];

        for (int i = 0; i < 6; i++) {
            dt.setYear(startYear + i);
            _mailLogger.finest("uwc-mail-options-vacation-year-format");
            i18nLabelsYear[i] = UWCUtils.getLocaleDatePerPattern(_reqCtx, dt,
                 "uwc-mail-options-vacation-year-format", 0);
            values[i] = Integer.toString(startYear + i);
        }
        
       // yearOptions belongs to this instance and is built once, when the page is made.
       yearOptions = new OptionList(i18nLabelsYear, values);
    }
   
    /**
     * Brings mailDeliveryOptions in line with the check box and returns true whenever the list
     * changed, in either direction. It relies on isVacationEnabled having already loaded the list
     * and set _vacationEnable.
     */
    private boolean handleVacationEnabledCheckBox(boolean vacationCheckBoxValue){
		boolean updateMailOptions = false;
		
		// Enabling when not yet enabled appends "autoreply", for example ["mailbox"] becomes
		// ["mailbox", "autoreply"], and a null list becomes ["autoreply"].
		if(true == vacationCheckBoxValue && false == _vacationEnable){
			if(_mailLogger.isLoggable(Level.INFO)) {
		        _mailLogger.info("vacation options null?? ?? "+mailDeliveryOptions);
            }
        	if(mailDeliveryOptions != null) {
        	  String[] temp  = new String[mailDeliveryOptions.length + 1];
        	  int i;
        	  for(i = 0; i < mailDeliveryOptions.length; i++) {
        	    temp[i] = mailDeliveryOptions[i];
        	  }
              temp[i] = "autoreply";
        	  mailDeliveryOptions = temp;
        	} else {
        	    String[] temp  = new String[1];
        	    temp[0] = "autoreply";
        	    mailDeliveryOptions = temp;
        	}
        	_vacationEnable = true;
	        updateMailOptions = true;
		}else if(false == vacationCheckBoxValue && true == _vacationEnable ){
		    int j=0;
		    // The new array is one shorter, which matches the single "autoreply" entry that
		    // enabling adds. Matching ignores case, as in isVacationEnabled.
		    String[] temp = new String[mailDeliveryOptions.length - 1];
		    for(int i = 0; i < mailDeliveryOptions.length; i++) {
		        if(!(mailDeliveryOptions[i].equalsIgnoreCase("autoreply"))) {
		           temp[j++] = mailDeliveryOptions[i];
                }
		    }
		    mailDeliveryOptions = temp;
		    updateMailOptions = true;
		}
		
		return updateMailOptions;
	}
   
    /**
     * Enabled means the model's delivery options contain "autoreply" in any letter case, for
     * example ["mailbox", "AutoReply"] gives true.
     */
    private boolean isVacationEnabled() {
         if(_vacationEnableComputed) {
             return _vacationEnable;
         } else {    // compute and set vacation enabled to true/false
               mailDeliveryOptions = mailprefs.getMailDeliveryOption();
               if(null == mailDeliveryOptions) {
                   _vacationEnable = false;
                   _vacationEnableComputed = true;
               } else {
                   for(int i=0; i< mailDeliveryOptions.length; i++) {
                        if(mailDeliveryOptions[i].equalsIgnoreCase("autoreply")){
                           if(_mailLogger.isLoggable(Level.INFO)) {
             		            _mailLogger.info("delivery option checking ,autoreply found ... "+mailDeliveryOptions[i] );
                           }
                           _vacationEnable = true;
                           _vacationEnableComputed = true;   
                        }
                   }
               }
         }	
         if(_mailLogger.isLoggable(Level.INFO)) {
		     _mailLogger.info("vacation enabled ?? "+_vacationEnable  );
         }
	     return _vacationEnable;
    }
    
    /**
     * Builds a DateTime in the user's time zone from the posted combo box strings; non-numeric
     * input makes Integer.parseInt throw NumberFormatException.
     */
    private DateTime constructUTCDateString(String year, String month, String day) {
        DateTime cal = new DateTime(TimeZone.getTimeZone((String)mailprefs.getValue(UC_TIME_ZONE_ATTR)));
        cal.setDate(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
        return cal;
    }
    
    public boolean beginIsRequestFromOLIDisplay(ChildDisplayEvent event) {
        // Plain inverse of beginIsRequestNotFromOLIDisplay, so it shares that method's page
        // session side effect.
        return !beginIsRequestNotFromOLIDisplay(event);
    }
    
    public boolean beginIsRequestNotFromOLIDisplay(ChildDisplayEvent event) {
        boolean result = true;
        boolean isRequestFromOLI = false;
        
        String oliValue = null;
        RequestContext rc = getRequestContext();
        HttpServletRequest httpRequest = 
                (null == rc) ? null : rc.getRequest();
                    
        if (null != httpRequest) {
            // A request parameter takes precedence; the page session copy is used only when the
            // parameter is absent.
            oliValue = httpRequest.getParameter(OLI_IN_URL);
        }
        
        //before redirection the 'oli' parameter would have been added to 
        //pagesession.
        if(null == oliValue) {
            oliValue = (String) 
                    getPageSessionAttribute(OLI_IN_URL);
        }
       
       //oli is enabled only if oli parameter set as '1'
       if( (null != oliValue)) {
          // Only a trimmed value of "1" counts; any other value, or none, means the request is not
          // from OLI.
          if ("1".equalsIgnoreCase(oliValue.trim())) {
              isRequestFromOLI = true;
              //set oli = 1 during redirection pass as page session attribute
              setPageSessionAttribute(OLI_IN_URL, 
                      new String("1"));
          }
       }
          
        //result is true only if the request is not from OLI
        result =  !isRequestFromOLI ;
        if(_mailLogger.isLoggable(Level.FINEST)) {
            _mailLogger.info("isRequestNotFromOLI? "+ result );
            _mailLogger.info("Is mail vacation page requested from OLI? "+ isRequestFromOLI );
        }
        return result;
    }

    public boolean beginCalendarTabDisplay(ChildDisplayEvent event) {
        // Lets the page show the calendar tab only for users with calendar enabled.
        boolean isCalendarEnabled = UWCUserHelper.isCalendarEnabled(getRequestContext());
        if(_mailLogger.isLoggable(Level.INFO)) {
                _mailLogger.info("is Calendar Application Enabled: "+ isCalendarEnabled );
        }
        return isCalendarEnabled;
    }

    public void beginDisplay(DisplayEvent event) throws ModelControlException {
       _reqCtx = getRequestContext();
       // Anonymous users are sent to the default view, and nothing below runs for them.
       if(UWCUserHelper.isAnonymous(_reqCtx)) {
             UWCApplicationHelper.redirectToDefaultView(_reqCtx, false);
             return;
       }
  
       if( false == UWCUserHelper.isMailEnabled(_reqCtx)) {
           _mailLogger.severe("Mail Vacation Settings page is not supported for this deployment or for this user. Reason: Either the mail component is not deployed or the mail service is not enabled for this user.");
           UWCApplicationHelper.gotoErrorView(getRequestContext(), "cant-serve-request", "uwc-common-error-");
       }
       // Loaded before children render, so the date combo boxes created next show the stored
       // vacation dates.
       startdate = mailprefs.getVacationStartDate();
       enddate = mailprefs.getVacationEndDate();
 
       i18nModel = (UWCResourceBundleModel) getRequestContext().getModelManager().
	                getModel(uwcResourceBundleModelClass == null ? (uwcResourceBundleModelClass = loadClass("com.sun.uwc.common.model.UWCResourceBundleModel")) : uwcResourceBundleModelClass, "i18nModel", true);
       if(i18nModel != null)  {
	        // The localized "uwc-common-save" text replaces the buttons' default " Save " label,
	        // padded with a space on each side, so a label X shows as " X ".
	        String localString = (String) i18nModel.getValue("uwc-common-save");
	        // set the values, for the i18n string. 
            if(localString != null) {                 
               Button saveChild = null; 
                                  
               if((saveChild = (Button) getChild(CHILD_BUTTON_SAVE_1)) != null) {
                       saveChild.setValue(new StringBuffer().append(" ").append(localString).append(" ").toString());
               }   
               if((saveChild = (Button) getChild(CHILD_BUTTON_SAVE_2)) != null) {
                       saveChild.setValue(new StringBuffer().append(" ").append(localString).append(" ").toString());
               }
            }
        }                                 
    }
    
    /**
     * Both buttons share one handler, so the top and bottom save behave the same.
     */
    public void handleSavebottomRequest(RequestInvocationEvent event) throws ServletException, IOException {
         handleSaveRequest(event);
    }

    public void handleSavetopRequest(RequestInvocationEvent event) throws ServletException, IOException {
         handleSaveRequest(event);
    }
    
    /*
     * Compares the year, month and day of two DateTime objects.
     * @param date1
     * @param date2
     * @return int: 0 if date1 equals date2, 
     *              1 if date1 > date2,
     *              -1 if date1 < date2
     */
    private int compareDates(DateTime date1, DateTime date2) {
         // Compares year, then month, then day of month, ignoring the time of day, so two moments
         // on the same day compare as 0.
         int year1 = date1.get(Calendar.YEAR);
         int year2 = date2.get(Calendar.YEAR);
         int month1 = date1.get(Calendar.MONTH);
         int month2 = date2.get(Calendar.MONTH);
         int day1 = date1.get(Calendar.DAY_OF_MONTH);
         int day2 = date2.get(Calendar.DAY_OF_MONTH);

         if(year1 > year2) {
             return 1;
         }
         if(year1 < year2) {
             return -1;
         }
         if (month1 > month2) {
             return 1;
         }
         if(month1 < month2) {
             return -1;
         }
         if(day1 > day2) {
             return 1;
         }
         if(day1 < day2) {
             return -1;
         }
         return 0;
    }
    
    /**
     * Returns an error key or null. The order matters: a start after the end wins first, then a
     * start before today, then equal dates. For example, start and end both earlier than today
     * gives "uwc-mail-error-invalid-start-date", not the equal-dates key.
     */
    private String validateDates(DateTime startDate, DateTime endDate) {
        DateTime currentDate = new DateTime(TimeZone.getTimeZone((String)mailprefs.getValue(UC_TIME_ZONE_ATTR)));

        if(compareDates(startDate, endDate)  == 1) {
           return "uwc-mail-error-invalid-start-end-date";
        }
        if (compareDates(startDate, currentDate) == -1) {
            return "uwc-mail-error-invalid-start-date";
        }
        if (compareDates(startDate, endDate) == 0) { 
            return "uwc-mail-error-equal-start-end-date";
        }

        return null;
    }
        
    
    /**
     * Order of steps: update delivery options, read and build the dates, validate them only when
     * vacation is enabled, then store the dates and timeout and push the whole model. The result
     * is reported through page session keys and the same page is shown again.
     */
    public void handleSaveRequest(RequestInvocationEvent event) throws ServletException, IOException{
        boolean updateSuccess = true;
        String errCode = null;
        // Add or remove the autoreply delivery option according to the 'enable VAC' check box
        boolean mailEnableVac = ((CheckBox)getChild(CHILD_VACATION_ENABLE)).booleanValue();
        boolean VacOptionAdded = handleVacationEnabledCheckBox(mailEnableVac);
        if(true == VacOptionAdded) {
            // The delivery option change is written to the model before date validation, but it
            // only reaches the server through updateMailPreferences below.
            mailprefs.setMailDeliveryOption(mailDeliveryOptions);
        }

        String startDay = (String)getDisplayFieldValue(CHILD_START_DAY);
        String startMonth = (String)getDisplayFieldValue(CHILD_START_MONTH);
        String startYear = (String)getDisplayFieldValue(CHILD_START_YEAR);

        String endDay = (String)getDisplayFieldValue(CHILD_END_DAY);
        String endMonth = (String)getDisplayFieldValue(CHILD_END_MONTH);
        String endYear = (String)getDisplayFieldValue(CHILD_END_YEAR);
        
        // Dates are built even when vacation is being disabled, so they are still stored; only
        // validation is skipped then.
        DateTime startDate = constructUTCDateString(startYear, startMonth, startDay);
        DateTime endDate = constructUTCDateString(endYear, endMonth, endDay);
        
        if(mailEnableVac) {
           errCode = validateDates(startDate, endDate);
        }
        if(errCode == null) {
             // Dates are kept as ISO 8601 strings, the same form getDateTime parses when the page
             // is shown again.
             startdate = startDate.toISO8601();
             enddate = endDate.toISO8601();
	         mailprefs.setVacationStartDate(startdate);
	         mailprefs.setVacationEndDate(enddate);
 
             // the field holds days, the preference is stored in hours
             String valueHours=(String)getDisplayFieldValue(CHILD_TIME_OUT); 
             if(valueHours !=null && valueHours.trim().length()>0) {
                try {
                    // Days become hours, for example 3 becomes 72. A non-numeric entry marks the
                    // save as failed and skips the server update, though the dates were already
                    // set on the model.
                    mailprefs.setMailAutoReplyTimeout(Integer.toString(Integer.parseInt(valueHours.trim())*24));
                } catch(NumberFormatException nfe) {
                    updateSuccess = false;
                }
             } else {
                // An empty field clears the stored timeout instead of keeping the old value.
                mailprefs.setMailAutoReplyTimeout("");
             } 
             try {
                 if(updateSuccess) {
                     mailprefs.updateMailPreferences();
                 }
             } catch(UWCException ue) {
                 updateSuccess = false;
             }
        } else {
            updateSuccess = false;
        }

        // "uwcinfo" with a success code or "uwcerror" with errCode or a generic update code; the
        // error pagelet reads these values.
        if(updateSuccess) {
	        _mailLogger.info("update successful in vacation view");
            setPageSessionAttribute("uwcpageerrortype",
            			 "uwcinfo");
            setPageSessionAttribute(
                        "uwcerrorcode",
                        "uwc-mail-success-options-update");
        } else {
	        _mailLogger.info("update failed in vacation view");
            setPageSessionAttribute("uwcpageerrortype",
			 "uwcerror");
	        if(errCode == null) {
	            setPageSessionAttribute(
        			"uwcerrorcode",
        				"uwc-common-err-option-update");
	        } else {
	            setPageSessionAttribute(
        			"uwcerrorcode", errCode);
	        }
        }
        // Shows this page again instead of moving to another view, so the status message appears
        // beside the form.
        forwardTo();
    }

   /**
    * Resolves a class by name for registerChildren and for the model lookup; a missing class
    * becomes NoClassDefFoundError, an unchecked error, so callers need no checked exception
    * handling.
    */
   static Class loadClass(String className)
   {
        Class class1;
            try
            {
               class1 = Class.forName(className);
            }
            catch(ClassNotFoundException classnotfoundexception)
            {
               throw new NoClassDefFoundError(classnotfoundexception.getMessage());
            }
        return class1;
    }
    
    /**
     * Lazy caches for the loaded classes, null until first use and then shared by all instances.
     */
    static Class checkBoxClass;    
    static Class hiddenFieldClass;
    static Class htmlDisplayFieldBaseClass;
    static Class textFieldClass;
    static Class comboBoxClass;
    static Class buttonClass;
    static Class hrefClass;
    static Class masterHeadPageletViewClass;
    static Class uwcErrorPageletViewClass;
    static Class uwcResourceBundleModelClass;
  
}
