package com.sun.uwc.common;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.RequestHandlingViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.comclient.calendar.DateTime;
import com.sun.uwc.common.model.CalUserPreferencesModel;
import com.sun.uwc.common.util.UWCConstants;

import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is used by the MiniCalendar to display either
 * the Mini-calendar or a year-view list of months.
 */
public class MiniCalendarView extends RequestHandlingViewBase {
	/** the "date" ViewBean child name */
	public static final String CHILD_STATICTEXT_DATE = "day";
	/** the "date" ViewBean child name used for highliting*/
	public static final String CHILD_STATICTEXT_SELECTED_DATE = "selectday";
	/** the "prev month" ViewBean child name */
	public static final String CHILD_STATICTEXT_PREVMONTH = "prevmonth";
	/** the "next month" ViewBean child name */
	public static final String CHILD_STATICTEXT_NEXTMONTH = "nextmonth";
	/** the "day" ViewBean child name for URL */
	public static final String CHILD_STATICTEXT_DAYURL = "dayurl";
	/** the "week" ViewBean child name for URL */
	public static final String CHILD_STATICTEXT_WEEKURL = "weekurl";
	/** the "month" ViewBean child name for URL */
	public static final String CHILD_STATICTEXT_MONTHURL = "monthurl";
	/** the "year" ViewBean child name */
	public static final String CHILD_STATICTEXT_YEARVIEWCONTEXT= "yearviewcontext";
	/** the "print" ViewBean child name */
	public static final String CHILD_STATICTEXT_PRINTVIEWCONTEXT = "printviewcontext";
	/** the "week" ViewBean child name for week start*/
	public static final String CHILD_STATICTEXT_WEEKSTART = "weekstart";
    	/** the weekend */
	public static final String CHILD_STATICTEXT_WEEKEND_0 = "weekend_0";
    	/** the weekend */
	public static final String CHILD_STATICTEXT_WEEKEND_1 = "weekend_1";
    	/** the weekend */
	public static final String CHILD_STATICTEXT_WEEKEND_2 = "weekend_2";
    	/** the weekend */
	public static final String CHILD_STATICTEXT_WEEKEND_3 = "weekend_3";
    	/** the weekend */
	public static final String CHILD_STATICTEXT_WEEKEND_4 = "weekend_4";
    	/** the weekend */
	public static final String CHILD_STATICTEXT_WEEKEND_5 = "weekend_5";
    	/** the weekend */
	public static final String CHILD_STATICTEXT_WEEKEND_6 = "weekend_6";

	// This is used if the parent does not set the current day 
	private String currentDay = null;
	// These are used if the parent wants to set them separate values
	private String month = null;
	private String year = null;
	private String day = null;
        private String selectedDay = null;
	private String nextMonthHref = null;
	private String prevMonthHref = null;
	private String dayHref = null;
	private String weekHref = null;
	private String monthHref = null;
	/**
	 * Sent to the page as is; "0" unless setWeekStart is called.
	 */
	private String weekStart = "0";
    	private boolean yearViewContext = false;
    	private boolean printViewContext = false;
	/**
	 * One flag per day of the week, index 0 to 6, 1 meaning weekend. Rendered as "1" or "0".
	 */
	private int[] weekends = {0, 0, 0, 0, 0, 0, 0};

	// This is the default day to use when setting the day
	private static String FIRST_DAY_OF_MONTH = "1";
	// This is the default string to separate the month day and year
	private static String DATE_SEP = " ";

	/**
	 * Constructor
	 * @param parent The parent view bean for this view
	 * @param name String that identifies the view bean 
	 */
	public MiniCalendarView( View parent, String name) {
	    super( parent, name);
	    registerChildren();
	    // Same as the field default. The flag reaches the page as "1" or "0".
	    yearViewContext = false;
	}

	/**
	 * Constructor
	 * @param parent The parent view bean for this view
	 * @param name String that identifies the view bean
	 * @param yearView boolean that determines whether the view is shown in year view context.
	 */
	public MiniCalendarView( View parent, String name, boolean yearView) {
	    super( parent, name);
	    registerChildren();
	    yearViewContext = yearView;
	}

	/**
	 * Constructor
	 * @param parent The parent view bean for this view
	 * @param name String that identifies the view bean 
	 */
	public MiniCalendarView( View parent, String name, 
				 String currentDay,
				 String prevTarget,
				 String nextTarget,
				 String dayTarget,
				 String weekTarget,
				 boolean yearView) {
	    super( parent, name);
	    // The targets are stored before registerChildren. The month target is not set here and
	    // stays null unless setMonthURL is called.
	    this.currentDay = currentDay;
	    this.nextMonthHref = nextTarget;
	    this.prevMonthHref = prevTarget;
	    this.dayHref = dayTarget;
	    this.weekHref = weekTarget;
	    yearViewContext = yearView;
	    registerChildren();
	}

	/**
	* Registers this view and all its children with the model control interface.
	*/
	protected void registerChildren() {
		// Every child name that createChild builds is registered, since beginDisplay
		// fetches them through getChild.
		registerChild(CHILD_STATICTEXT_DATE, StaticTextField.class);
		registerChild(CHILD_STATICTEXT_SELECTED_DATE, StaticTextField.class);
		registerChild(CHILD_STATICTEXT_PREVMONTH, StaticTextField.class);
		registerChild(CHILD_STATICTEXT_NEXTMONTH, StaticTextField.class);
		registerChild(CHILD_STATICTEXT_DAYURL, StaticTextField.class);
		registerChild(CHILD_STATICTEXT_WEEKURL, StaticTextField.class);
		registerChild(CHILD_STATICTEXT_MONTHURL, StaticTextField.class);
		registerChild(CHILD_STATICTEXT_YEARVIEWCONTEXT, StaticTextField.class);
		registerChild(CHILD_STATICTEXT_PRINTVIEWCONTEXT, StaticTextField.class);
		registerChild(CHILD_STATICTEXT_WEEKSTART, StaticTextField.class);
		registerChild(CHILD_STATICTEXT_WEEKEND_0, StaticTextField.class);
		registerChild(CHILD_STATICTEXT_WEEKEND_1, StaticTextField.class);
		registerChild(CHILD_STATICTEXT_WEEKEND_2, StaticTextField.class);
		registerChild(CHILD_STATICTEXT_WEEKEND_3, StaticTextField.class);
		registerChild(CHILD_STATICTEXT_WEEKEND_4, StaticTextField.class);
		registerChild(CHILD_STATICTEXT_WEEKEND_5, StaticTextField.class);
		registerChild(CHILD_STATICTEXT_WEEKEND_6, StaticTextField.class);
	}

	protected View createChild( String childName) {
		if (childName.equals( CHILD_STATICTEXT_DATE)) {
			View child = new StaticTextField(this, CHILD_STATICTEXT_DATE, "");
			return child;
		} else if (childName.equals( CHILD_STATICTEXT_NEXTMONTH)) {
			View child = new StaticTextField(this, CHILD_STATICTEXT_NEXTMONTH, "");
			return child;
		} else if (childName.equals( CHILD_STATICTEXT_PREVMONTH)) {
			View child = new StaticTextField(this, CHILD_STATICTEXT_PREVMONTH, "");
			return child;
		} else if (childName.equals(CHILD_STATICTEXT_DAYURL)) {
			View child = new StaticTextField(this, CHILD_STATICTEXT_DAYURL, "");
			return child;
		} else if (childName.equals(CHILD_STATICTEXT_WEEKURL)) {
			View child = new StaticTextField(this, CHILD_STATICTEXT_WEEKURL, "");
			return child;
		} else if (childName.equals( CHILD_STATICTEXT_MONTHURL)) {
			View child = new StaticTextField(this, CHILD_STATICTEXT_MONTHURL, "");
			return child;
		} else if (childName.equals(CHILD_STATICTEXT_YEARVIEWCONTEXT)) {
			View child = new StaticTextField(this, CHILD_STATICTEXT_YEARVIEWCONTEXT, "");
			return child;
		} else if (childName.equals(CHILD_STATICTEXT_PRINTVIEWCONTEXT)) {
			View child = new StaticTextField(this, 
			    CHILD_STATICTEXT_PRINTVIEWCONTEXT, "");
			return child;
		} else if (childName.equals(CHILD_STATICTEXT_SELECTED_DATE)) {
			View child = new StaticTextField(this, 
			    CHILD_STATICTEXT_SELECTED_DATE, "");
			return child;
		} else if (childName.equals(CHILD_STATICTEXT_WEEKSTART)) {
			View child = new StaticTextField(this, CHILD_STATICTEXT_WEEKSTART, "");
			return child;
		} else if (childName.equals(CHILD_STATICTEXT_WEEKEND_0)) {
			View child = new StaticTextField(this, 
                          childName, "");
			return child;
		} else if (childName.equals(CHILD_STATICTEXT_WEEKEND_1)) {
			View child = new StaticTextField(this, 
                          childName, "");
			return child;
		} else if (childName.equals(CHILD_STATICTEXT_WEEKEND_2)) {
			View child = new StaticTextField(this, 
                          childName, "");
			return child;
		} else if (childName.equals(CHILD_STATICTEXT_WEEKEND_3)) {
			View child = new StaticTextField(this, 
                          childName, "");
			return child;
		} else if (childName.equals(CHILD_STATICTEXT_WEEKEND_4)) {
			View child = new StaticTextField(this, 
                          childName, "");
			return child;
		} else if (childName.equals(CHILD_STATICTEXT_WEEKEND_5)) {
			View child = new StaticTextField(this, 
                          childName, "");
			return child;
		} else if (childName.equals(CHILD_STATICTEXT_WEEKEND_6)) {
			View child = new StaticTextField(this, 
                          childName, "");
			return child;
		} else {
			return null;
		}
	}

	/**
	* The super method does the work of setting all fields from
	* request parameters unless overridden by this implementation.
	* @param request handle to the servlet request
	*/
	public void mapRequestParameters(HttpServletRequest request) 
	    throws ModelControlException {
	    // Keeps the base mapping of request parameters to fields; nothing is added here.
	    super.mapRequestParameters(request);
	}

	/**
	 * Sets the previous month button target.
	 */
	public void setPreviousMonthURL(String prev) {
		prevMonthHref = prev;
	}

	/**
	 * Sets the next month button target.
	 */
	public void setNextMonthURL(String next) {
		nextMonthHref = next;
	}

	/**
	 * Sets the day button target.
	 */
	public void setDayURL(String day) {
		dayHref = day;
	}

	/**
	 * Sets the week button target.
	 */
	public void setWeekURL(String week) {
		weekHref = week;
	}

        /**
	 * Sets the month button target.
	 */
	public void setMonthURL(String month) {
		monthHref = month;
	}

	/**
	 * Sets the current month.
	 */
	public void setMonth(String month) {
	  this.month = month;
	}

	/**
	 * Sets the current day.
	 */
	public void setDay(String day) {
	  this.day = day;
	}


	/**
	 * Sets the current year.
	 */
	public void setYear(String year) {
	  this.year = year;
	}

        /**
	 * Sets the current selected day.
	 */
	public void setSelectedDay(String day) {
	  this.selectedDay = day;
	}

    /**
     * Sets the current start of the week (first day of week)
     */
    public void setWeekStart(String day) {
        this.weekStart = day;
    }

        
	/**
	 * Sets whether the view is shown in year view context.
	 */
	public void setYearViewContext(boolean yearViewContext) {
	  this.yearViewContext = yearViewContext;
	}


	/**
	 * Sets whether the view is shown in print view context.
	 */
	public void setPrintViewContext(boolean printViewContext) {
	  this.printViewContext = printViewContext;
	}


	/**
	 * Sets the current day.  This can be used instead of calling 
	 * setMonth() and setYear() separately.  This implementation
	 * takes DateTime and breaks it up into day, month, and year
	 * and stores it.
	 */
	public void setCurrentDay(DateTime day) {
		// Breaks the date into parts and builds currentDay at once. Example: the 5th gives day
		// "5". The month part comes from UWCConstants.monthNames indexed by the calendar month,
		// while beginDisplay uses monthNumValues.
		this.day = Integer.toString(day.get(Calendar.DAY_OF_MONTH));
		this.month = UWCConstants.monthNames[day.get(Calendar.MONTH)];
		this.year = Integer.toString(day.get(Calendar.YEAR));
		currentDay = month + DATE_SEP + this.day + DATE_SEP + this.year;
	}
        /**
        * Adds  Weekend to the Calendar DHTML. The values can be based on 
        * uers preferences.
        */
	public void addweekend(int i) {
            // i must be 0 to 6.
            weekends[i] = 1;
        }

        /**
        * Remove Weekend to the Calendar DHTML. The values can be based on 
        * users preferences.
        */
	public void removeweekend(int i) {
            // i must be 0 to 6.
            weekends[i] = 0;
        }


	/**
	 * Sets all of the currently set values to the view bean's
	 * display fields.  It will create the currentDay value if
	 * it has not already been set.
	 * @param event The JATO Display Event
	 */
	public void beginDisplay( DisplayEvent event)
	throws ModelControlException {
		// setup which weekends add to DHTML
		setWeekEnds();
		
		// A currentDay set by the constructor or setCurrentDay wins, and separate day, month and
		// year values are ignored.
		if (currentDay == null) {
			// If the separate values are not set then set them
			if (year == null || month == null) {
			    // If either year or month is missing, all three values, day included, are replaced
			    // from the current date.
			    DateTime now = new DateTime();
			    day = Integer.toString( now.get( Calendar.DAY_OF_MONTH));
			    month = UWCConstants.monthNumValues[now.get( Calendar.MONTH)];
			    year = Integer.toString( now.get( Calendar.YEAR));
			}
			if (day == null) {
			    // A month and year given without a day show the first of the month.
			    day = FIRST_DAY_OF_MONTH;
			}
			// Same "month day year" shape as in setCurrentDay, joined with DATE_SEP.
			currentDay =  month + DATE_SEP + day + DATE_SEP + year;
		}
		((StaticTextField)(getChild(CHILD_STATICTEXT_DATE))).
		    setValue(currentDay);
		((StaticTextField)(getChild(CHILD_STATICTEXT_SELECTED_DATE))).
		    setValue(selectedDay);
		((StaticTextField)(getChild(CHILD_STATICTEXT_PREVMONTH))).
		    setValue(prevMonthHref);
		((StaticTextField)(getChild(CHILD_STATICTEXT_NEXTMONTH))).
		    setValue(nextMonthHref);
		((StaticTextField)(getChild(CHILD_STATICTEXT_DAYURL))).
		    setValue(dayHref);
		((StaticTextField)(getChild(CHILD_STATICTEXT_WEEKURL))).
		    setValue(weekHref);
		((StaticTextField)(getChild(CHILD_STATICTEXT_MONTHURL))).
		    setValue(monthHref);
                        ((StaticTextField)(getChild(CHILD_STATICTEXT_WEEKSTART))).
                           setValue(weekStart);
      		// The page reads these flags as "1" or "0", not as booleans.
      		if (yearViewContext)
		    ((StaticTextField)(getChild(CHILD_STATICTEXT_YEARVIEWCONTEXT))).
		        setValue("1");
		else 
		    ((StaticTextField)(getChild(CHILD_STATICTEXT_YEARVIEWCONTEXT))).
		        setValue("0");
		if (printViewContext)
		    ((StaticTextField)(getChild(CHILD_STATICTEXT_PRINTVIEWCONTEXT))).
		        setValue("1");
		else 
		    ((StaticTextField)(getChild(CHILD_STATICTEXT_PRINTVIEWCONTEXT))).
		        setValue("0");
                ((StaticTextField)(getChild(CHILD_STATICTEXT_WEEKEND_0))).
                        setValue(Integer.toString(weekends[0]));
                ((StaticTextField)(getChild(CHILD_STATICTEXT_WEEKEND_1))).
                        setValue(Integer.toString(weekends[1]));
                ((StaticTextField)(getChild(CHILD_STATICTEXT_WEEKEND_2))).
                        setValue(Integer.toString(weekends[2]));
                ((StaticTextField)(getChild(CHILD_STATICTEXT_WEEKEND_3))).
                        setValue(Integer.toString(weekends[3]));
                ((StaticTextField)(getChild(CHILD_STATICTEXT_WEEKEND_4))).
                        setValue(Integer.toString(weekends[4]));
                ((StaticTextField)(getChild(CHILD_STATICTEXT_WEEKEND_5))).
                        setValue(Integer.toString(weekends[5]));
                ((StaticTextField)(getChild(CHILD_STATICTEXT_WEEKEND_6))).
                        setValue(Integer.toString(weekends[6]));

		// Called after every field is set, so the base display sees the final values.
		super.beginDisplay( event);
	}



    /*
     * setWeekEnds adds weekend days value if available to weekend value list for DHTML display
     */
    private void setWeekEnds() {
        // Flags are only ever added here, never cleared, so a day marked earlier stays marked.
        CalUserPreferencesModel calUserPrefModel =
             UWCUserHelper.getCalUserPrefModel(getRequestContext());
        if (null != calUserPrefModel) {
            try {
                // Preferences load on first use. If loading fails the weekend flags keep their
                // current values.
                if (false == calUserPrefModel.getInitialized()) {
                    calUserPrefModel.initializeCalendarPreferences();
                }
            } catch (UWCException e) {
                // preferences unavailable, leave the weekends unset
                return;
            }
            /** Retrieve weekend days from user model. */
            String weekend = calUserPrefModel.getWeekendDays();
            // Parse the string to break down the list of days separated by comma.
            if (weekend != null) {
                String numValues[] = weekend.split(",");
                for (int i = 0; i < numValues.length; i++) {
                // Stored days are 1-based and the array is 0-based. Example: "1,7" sets
                // weekends[0] and weekends[6]. parseInt rejects spaces, so "1, 7" throws
                // NumberFormatException. A value outside 1 to 7 throws
                // ArrayIndexOutOfBoundsException.
                addweekend(Integer.parseInt(numValues[i])-1);
                }
            }
        }
    }
}
