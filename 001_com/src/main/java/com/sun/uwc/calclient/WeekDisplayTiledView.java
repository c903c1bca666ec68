package com.sun.uwc.calclient;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.DatasetModel;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.RequestHandlingTiledViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.comclient.calendar.DateTime;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This view implements a tiled view that provides
 * a week day and date for the user.
 *
 */
public class WeekDisplayTiledView extends RequestHandlingTiledViewBase {

    //Set up the logger.
    protected static boolean _isFINELoggable = false;
    private static Logger uwcLogger = null;
     static {
	 // The FINE check runs once, at class load, so a later change to the logger level does not
	 // affect _isFINELoggable.
	 uwcLogger = UWCLogger.getLogger("uwc.calclient.view");
	 setLoggableFlags();
    }

    protected static void setLoggableFlags() {
	_isFINELoggable = uwcLogger.isLoggable(Level.FINE);
    }
    
    // Name of children
    public static final String CHILD_STATICTEXT_DOW_DATE  =  "dow_date";
    public static final String CHILD_STATICTEXT_UTCDATE  =  "eventdate";
    /**
     * new Event Calendar Id.
     */
    public static final String CHILD_STATICTEXT_NEWEVENTCALID = "neweventcalid";
    /**
     * new Event Calendar Type.
     */
    public static final String CHILD_STATICTEXT_NEWEVENTCALTYPE = "neweventcaltype";
    /**
     * params passed to prev and next url's
     */
    public static final String CHILD_STATICTEXT_URLPARAMS = "urlparams";
    /**
     * view bean.
     */
    private WeekViewViewBean _parentViewBean = null;
    /**
     * new Event Calendar Id.
     */
    String newEventCalid = null;
    /**
     * new Event Calendar Type.
     */
    String newEventCalType = null;
    /**
     * params passed to prev and next url's
     */
    String urlParams = null;

    /**
     * gets week start date.
     */
    DateTime weekstart = null;  

    /**
     * current date ,used to determine today.
     */
    DateTime currentdate = null;  

    /**
     * State field to check for every nextTile call.
     */
    int index = -1;

    /**
     * State field to check wkstday.
     */
    int wkstDay = -1;


    private ArrayList userWeekDays = null;
    private DateTime[] displayDates = null;

    private RequestContext _reqCtx = null;

    boolean isToday = false;
    public final static String CLASS_NAME = "WeekDisplayTiledView";
    /**
     * constructor
     */
    public WeekDisplayTiledView(View parent, String name) {	
        super(parent, name);
	setPrimaryModel((DatasetModel)getDefaultModel());
	// Display is capped at 8 tiles, while nextTile stops after userWeekDays.size() days.
	setMaxDisplayTiles(8);
        registerChildren();
    }

    /**
     * overrides parent's registerChildren by registering its children
     */
    protected void registerChildren() {
        registerChild(CHILD_STATICTEXT_DOW_DATE, StaticTextField.class);
	registerChild(CHILD_STATICTEXT_UTCDATE, StaticTextField.class);
	registerChild(CHILD_STATICTEXT_NEWEVENTCALID, StaticTextField.class);
	registerChild(CHILD_STATICTEXT_NEWEVENTCALTYPE, StaticTextField.class);
	registerChild(CHILD_STATICTEXT_URLPARAMS, StaticTextField.class);
    }

    /**
     * creates a child
     */
    protected View createChild(String name) {
	if (name.equals(CHILD_STATICTEXT_DOW_DATE)) {
	    return new StaticTextField(this, CHILD_STATICTEXT_DOW_DATE, "");
      	} else if (name.equals(CHILD_STATICTEXT_UTCDATE)) {
	    return new StaticTextField(this, CHILD_STATICTEXT_UTCDATE, "");
	} else if (name.equals(CHILD_STATICTEXT_NEWEVENTCALID)) {
	    StaticTextField stc =  new StaticTextField(this, name, "");
	    // The value is read when the child is created. A child created before beginDisplay gets
	    // null, because newEventCalid is only set there.
	    stc.setValue(getCalId());
	    return stc;
	} else if (name.equals(CHILD_STATICTEXT_NEWEVENTCALTYPE)) {
	    StaticTextField stc =  new StaticTextField(this, name, "");
	    stc.setValue(getCalType());
	    return stc;
	} else if (name.equals(CHILD_STATICTEXT_URLPARAMS)) {
	    StaticTextField stc =  new StaticTextField(this, name, "");
	    stc.setValue(getURLParams());
	    return stc;
	}
	return null;
    }

    /**
     * public method which returns true if display date is today.
     * used by JATO framework.
     */
    public boolean beginTodayDisplay(ChildDisplayEvent event)
	throws ModelControlException {
	// This reflects the tile last prepared by nextTile, so it must be evaluated after nextTile for
	// that day.
	return isToday;
    }

    /**
     * public method that returns true if displat date is not today.
     * this is used by the JATO framework.
     */
    public boolean beginNotTodayDisplay(ChildDisplayEvent event)
	throws ModelControlException {
	return (!isToday); 
    }

    /**
     * called by the parent view just before a tiled view is displayed.
     */
    public void beginDisplay(DisplayEvent event)
	throws ModelControlException {
	uwcLogger.entering(CLASS_NAME, "beginDisplay");
        if(getPrimaryModel()==null) {
            throw new ModelControlException("Primary model is null");
        }
	super.beginDisplay(event);
	if (_parentViewBean == null) {
	   _parentViewBean = (WeekViewViewBean)getParentViewBean();
	}
        // Unlike the cached parent bean, the week start, the current date, the week days and the
        // display dates are reloaded on every display.
        weekstart = _parentViewBean.getWeekStart(); 
	currentdate = _parentViewBean.getCalendarBaseModel().getCurrentDate();
          
	// This value is only logged here.
	wkstDay = weekstart.get(Calendar.DAY_OF_WEEK);
	if (_isFINELoggable)  uwcLogger.fine("wkstDay is "+ wkstDay);
        
        userWeekDays = _parentViewBean.getWeekDays();
	displayDates = _parentViewBean.getDisplayDates();
	String caltype = (String) _parentViewBean.getPageSessionAttribute("caltype");
	String calid = (String)_parentViewBean.getPageSessionAttribute("calid");
	String category = (String)_parentViewBean.getPageSessionAttribute("category");
	// For example, caltype=a, calid=b and category=c give
	// "caltype=a&calid=b&category=c&viewctx=week". Values are URL-encoded and a missing attribute
	// appears as an empty value.
	urlParams = "caltype="+encodeParam(caltype)+"&calid="+encodeParam(calid)+"&category="+encodeParam(category)+"&"+
	                    "viewctx" + "=" + "week";
	newEventCalid = calid;
	newEventCalType = caltype;
	// The index restarts at -1 so that the first nextTile selects tile 0.
	index = -1;
	uwcLogger.exiting(CLASS_NAME, "beginDisplay");
    }

    /**
     * moves to the next displayed day, sets its day of week and date
     * and determines whether it is today.
     *
     * @return true while there are days left to display
     */
    public boolean nextTile()
	throws ModelControlException {
	  uwcLogger.entering(CLASS_NAME, "nextTile");
	  index++;
	  // The number of tiles comes from userWeekDays, and displayDates must hold at least that many
	  // entries.
	  if (index >= userWeekDays.size()) {
	     uwcLogger.exiting(CLASS_NAME, "nextTile");
             return false;
          }
         
	  DateTime dt = displayDates[index];
	  String dow_date = UWCUtils.getLocaleDatePerPattern(_reqCtx, 
			          dt,
				  "uwc-calclient-weekview-DOWdatePattern",
				  3);
	  StaticTextField ctxt = (StaticTextField)getChild(CHILD_STATICTEXT_DOW_DATE);
	  ctxt.setValue(dow_date);
	  StaticTextField centtxt = (StaticTextField)getChild(CHILD_STATICTEXT_UTCDATE);
	  centtxt.setValue(dt.toISO8601());
          // A null current date or display date counts as not today.
          if (currentdate != null && dt!=null)
          {
              // Only year, month and day are compared, so the time of day never affects isToday.
              if (currentdate.getYear() == dt.getYear() &&
                  currentdate.getMonth() == dt.getMonth() &&
                      currentdate.getDay() == dt.getDay()) {
                  uwcLogger.fine("isToday is true ");
                  isToday = true;
              }
              else
                {
                    uwcLogger.fine("isToday is false ");
                    isToday = false;
                }
          }
          else
            {
                uwcLogger.fine("isToday is false ");
                isToday = false;
            }
	  uwcLogger.exiting(CLASS_NAME, "nextTile");
          return true;
    }


    /**
     * overrides the parent's setRequestContext method and sets request context
     * This is simply used to get
     * locale to set date.
     */
    public void setRequestContext(RequestContext ctx) {
        // Only the locale lookup in nextTile uses this stored context.
        _reqCtx = ctx;
    }

    /**
     * public method that returns the new Event Calendar ID.
     */
    public String getCalId() {
	return newEventCalid;
    }

    /**
     * public method that returns the new Event Calendar Type.
     */
    public String getCalType() {
	return newEventCalType;
    }

    /**
     * public method that returns query parameters to be passed in prev and next url processing.
     */
    public String getURLParams() {
	return urlParams;
    }

    private static String encodeParam(String value) {
	if (value == null) {
	    return "";
	}
	try {
	    return URLEncoder.encode(value, "UTF-8");
	} catch (UnsupportedEncodingException e) {
	    return value;
	}
    }
 
}
