package com.sun.uwc.calclient.model;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestParticipant;
import com.meltatra.jato.model.DefaultModel;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.ModelExecutionContext;
import com.meltatra.jato.model.RetrievingModel;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.sun.comclient.calendar.DateTime;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;
import com.sun.uwc.common.util.UWCUtils;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This model supplies date cells for each day that should appear
 * in a calendar month calendar.
 * <br> A detailed list of the fields exposed by this model:
 * <ul>
 * <li>dayName: Days of the week
 * </ul>
 */
public final class MonthDaySlotModel
	extends DefaultModel
	implements RequestParticipant, RetrievingModel
{
	//--------------------------------------------------------------------------
	//	Constant Strings.
	//--------------------------------------------------------------------------
    /** key for day name */
    public static final String FIELD_DAYNAME = "dayName";
    /** key for month number */
    public static final String FIELD_MONTHNUM = "monthNum";
    /** key for year number */
    public static final String FIELD_YEARNUM = "yearNum";
    /** key for formatted day number */
    public static final String FIELD_DAYNUM = "dayNum";
    /** key for day */
    public static final String FIELD_DAY = "day";
    /** key for the new event URL link */
    public static final String FIELD_NEW_EVENT_URL = "newEventUrl";
    /** key for the new day view URL link */
    public static final String FIELD_DAY_VIEW_URL = "dayViewUrl";
    /** key for the end of a week row */
    public static final String FIELD_WEEK_ROW_END = "weekRowEnd";
    /** key for the today flag */
    public static final String FIELD_IS_TODAY = "isToday";
    /** key for current month field */
    public static final String FIELD_IS_CURR_MONTH = "isCurrMonth";
    /** key for view link */
    public static final String FIELD_WEEK_VIEW_URL = "weekView";
    
    /**
     * Used by retrieve for localized labels and dates, so it should be set through
     * setRequestContext before retrieving.
     */
    private RequestContext _reqCtx = null;

	//--------------------------------------------------------------------------
	//	Instance variables.
	//--------------------------------------------------------------------------
	
    static private Logger _monthDaySlotModelLogger =  null;
    /** The class name */
    private static final String CLASS_NAME = "MonthDaySlotModel";
    private UWCPreferences _uwcResBundleObj = null;

    private DateTime start = null;
    private String userDateDelim = null;
    private String userDateFormat = null;
    private String defCalid  = null;
    private String dayViewUrl  = "";
    private String weekViewUrl  = "";
    private TimeZone timezone = null;
    /**
     * Weekends are shown unless shouldIncludeWeekends(false) is called before execute.
     */
    private boolean weekendDisplay = true;

    static private int[] defaultDaysOfWeek = new int[] {1, 2, 3, 4, 5, 6, 7};
    static private int[] defaultWeekendDays = new int[] {1, 7};

    /**
     * Weekday numbers run from 1 to 7, the same values that get(DateTime.DAY_OF_WEEK) is compared
     * against below.
     */
    static private int DEFAULT_FIRST_DAY = 1;
    static private int DEFAULT_LAST_DAY = 7;
	
    private static String EDIT_EVENT_URL = "../calclient/EditEvent?";    
    /**
     * 0 means unset; execute replaces it with DEFAULT_FIRST_DAY.
     */
    private int userFirstDay = 0;
    private int[] userWeekendDays = null;

	//for storing the previous and next months' info if the weeks pans across
	//multiple months
	
	private int prevMonthNum = 0;
	private int prevYearNum = 0;
	private int currMonthNum = 0;
	private int currYearNum = 0;
	private int nextMonthNum = 0;
	private int nextYearNum = 0;
	
	/**
	 * The three counts split userMonthDays in order: the first prevMonthDaysCount entries are
	 * previous-month days, the next currMonthDaysCount are this month's, and the rest belong to
	 * the next month. retrieve depends on this order.
	 */
	private int prevMonthDaysCount = 0;
	private int currMonthDaysCount = 0;
	private int nextMonthDaysCount = 0;
	
	// arraylist to store the days of the week that user should see on the calendar (User Preferences)
	private ArrayList userWeekDays = new ArrayList();

	//arraylist that stores days that are part of the month
	private ArrayList userMonthDays = new ArrayList();
	
	private ArrayList _userCurrentMonthDayNums = new ArrayList();

    //list of calendars
    private ArrayList _calids = null;

	//--------------------------------------------------------------------------
	//	Static initializer.
	//--------------------------------------------------------------------------	
	static {
	    _monthDaySlotModelLogger =  UWCLogger.getLogger("uwc.calclient.model");
	}

	//--------------------------------------------------------------------------
	//	Constructors.
	//--------------------------------------------------------------------------

	/**
	 * Constructs a MonthDaySlotModel that can process day slots
     * for a month view
	 */
	public MonthDaySlotModel()
	{
	    _monthDaySlotModelLogger.entering(CLASS_NAME,"MonthDaySlotModel()");
		this.setUseDefaultValues(false);
	    _monthDaySlotModelLogger.exiting(CLASS_NAME,"MonthDaySlotModel()");
	}

	/**
	 * Constructs a named MonthDaySlotModel that can process day slots
	 * for a month view
	 *
	 * @param name the name of the component
	 */
	public MonthDaySlotModel(String name)
	{
		super(name);
	    _monthDaySlotModelLogger.entering(CLASS_NAME,"MonthDaySlotModel(name)");
		this.setUseDefaultValues(false);
	    _monthDaySlotModelLogger.exiting(CLASS_NAME,"MonthDaySlotModel(name)");
	}

	//--------------------------------------------------------------------------
	//	Instance methods.
	//--------------------------------------------------------------------------
	
    /**
     * Sets the date for which the calendar month slot will be generated
     *
     * @param start contains start time
     */
    public void setStartTime(DateTime start)
    {
        _monthDaySlotModelLogger.entering(CLASS_NAME,"setStartTime()");
        this.start = start;
        _monthDaySlotModelLogger.exiting(CLASS_NAME,"setStartTime()");
    }

    /**
     * Method sets date delimiter
     *
     */
    public void setDateDelimiter(String userDateDelim)
    {
        _monthDaySlotModelLogger.entering(CLASS_NAME,"setDateDelimiter()");
        this.userDateDelim = userDateDelim;
        _monthDaySlotModelLogger.exiting(CLASS_NAME,"setDateDelimiter()");
    }

    /**
     * Method sets date format
     *
     */
    public void setDateFormat(String userDateFormat)
    {
        _monthDaySlotModelLogger.entering(CLASS_NAME,"setDateFormat()");
        this.userDateFormat = userDateFormat;
        _monthDaySlotModelLogger.exiting(CLASS_NAME,"setDateFormat()");
    }

    /**
     * This method is invoked to set user's preference for first day of the week
	 * One of the valid values is: <code>DateTime.SUNDAY</code>
     *
     */
    public void setUserFirstDayOfWeek(int userFirstDay)
    {
        _monthDaySlotModelLogger.entering(CLASS_NAME,"setUserFirstDayOfWeek()");
        this.userFirstDay = userFirstDay;
        _monthDaySlotModelLogger.exiting(CLASS_NAME,"setUserFirstDayOfWeek()");
    }

    /**
     * This method is invoked to set user's weekends
     */
    public void setUserWeekends(int[] userWeekendDays)
    {
        _monthDaySlotModelLogger.entering(CLASS_NAME,"setUserWeekends()");
        this.userWeekendDays = userWeekendDays;
        _monthDaySlotModelLogger.exiting(CLASS_NAME,"setUserWeekends()");
    }

     /**
     * This method is invoked to set whether user's weekends are displayed
     */
    public void shouldIncludeWeekends(boolean weekendDisplay)
    {
        _monthDaySlotModelLogger.entering(CLASS_NAME,"setUserWeekends()");
        this.weekendDisplay = weekendDisplay;
        _monthDaySlotModelLogger.exiting(CLASS_NAME,"setUserWeekends()");
    }

    /**
     * This method is invoked to set list of calendars selected by user
     * to be displayed
     */
    public void setCalIds(ArrayList list)
    {
        _monthDaySlotModelLogger.entering(CLASS_NAME,"setCalIds()");
        this._calids = list;
        _monthDaySlotModelLogger.exiting(CLASS_NAME,"setCalIds()");
    }

    /**
     * This method is invoked to set default calendar
     */
    public void setDefaultCalId(String calid)
    {
        _monthDaySlotModelLogger.entering(CLASS_NAME,"setDefaultCalId()");
        this.defCalid = calid;
        _monthDaySlotModelLogger.exiting(CLASS_NAME,"setDefaultCalId()");
    }

    /**
     * This method is invoked to set url for new day view
     * in high level html view
     */
    public void setDayViewUrl(String urlName)
    {
        _monthDaySlotModelLogger.entering(CLASS_NAME,"setDayViewUrl()");
        this.dayViewUrl = urlName;
        _monthDaySlotModelLogger.exiting(CLASS_NAME,"setDayViewUrl()");
    }

    /**
     * This method is invoked to set url for week view
     * in high level html view
     */
    public void setWeekViewUrl(String urlName)
    {
        _monthDaySlotModelLogger.entering(CLASS_NAME,"setWeekViewUrl()");
        this.weekViewUrl = urlName;
        _monthDaySlotModelLogger.exiting(CLASS_NAME,"setWeekViewUrl()");
    }

    /**
     * This method is invoked to set user's timezone
     */
    public void setTimeZone(TimeZone timezone)
    {
        _monthDaySlotModelLogger.entering(CLASS_NAME,"setTimeZone()");
        this.timezone = timezone;
        _monthDaySlotModelLogger.exiting(CLASS_NAME,"setTimeZone()");
    }

	/**
     * Returns the number of the previous month for a date range that spans
	 * more than one month
     *
     */	
	 public int getPreviousMonthNum() {
		 
	     _monthDaySlotModelLogger.entering(CLASS_NAME,"getPreviousMonthNum()");
	     _monthDaySlotModelLogger.exiting(CLASS_NAME,"getPreviousMonthNum()");
		 return this.prevMonthNum;
		
	}	
	
	/**
     * Returns the number of the current month for a given date range
     *
     */		
	
	public int getCurrentMonthNum() {
		
	     _monthDaySlotModelLogger.entering(CLASS_NAME,"getCurrentMonthNum()");	
	     _monthDaySlotModelLogger.exiting(CLASS_NAME,"getCurrentMonthNum()");
		 return this.currMonthNum;
		
	}
	

	/**
     * Returns the number of the next month for a date range that spans
	 * more than one month
     *
     */
	
	public int getNextMonthNum() {
		
	     _monthDaySlotModelLogger.entering(CLASS_NAME,"getNextMonthNum()");	
	     _monthDaySlotModelLogger.exiting(CLASS_NAME,"getNextMonthNum()");
		 return this.nextMonthNum;
		
	}
	
	/*
	 * Returns the arrayList of current month day numbers 
	 */
	public ArrayList getUserCurrenMonthDays() {
	    _monthDaySlotModelLogger.entering(CLASS_NAME,"getCurrenMonthDays()");	
	    _monthDaySlotModelLogger.exiting(CLASS_NAME,"getCurrenMonthDays()");
		// Returns the list itself, which retrieve fills for the day-number operation; it stays
		// empty until then.
		return _userCurrentMonthDayNums;
	}

    /**
     *  Execution method on Model. It executes a model, and creates
     * the data needed to appear in the month view.
     *  
     * @param context context for the model execution
     * @throws ModelControlException if no start date was specified
     */
	public Object execute(ModelExecutionContext context)
	    throws ModelControlException
	{
		String monthDaySlotModelExecuteMethodName = "execute()";
		
		_monthDaySlotModelLogger.entering(CLASS_NAME, 
                monthDaySlotModelExecuteMethodName);
                
        String operationName = null;

        if (this.start == null )
        {
            throw new ModelControlException("No Start date specified");
        }
		
		if (_monthDaySlotModelLogger.isLoggable(Level.INFO))
		    _monthDaySlotModelLogger.info("User's First day from parent: " + userFirstDay);
		
		//set the day size for the list based on user's first day of the week
		
		if( userFirstDay == 0 )
		{
			// 0 means no preference was set; the value written here stays for later calls.
			userFirstDay = DEFAULT_FIRST_DAY;
		}
		
		//if user's first day of the week preference is later than Sunday
		if (userFirstDay > DEFAULT_FIRST_DAY && userFirstDay <= DEFAULT_LAST_DAY){
		
			//looping through to determine the distance of the missing days in the user's week (enum days and arraylist index are off by 1) 
			int numberOfDaysToInclude = userFirstDay - DEFAULT_FIRST_DAY;
			
			// looping once from the user's first day to add remaining days in the week
			for (int d = userFirstDay; d <= DEFAULT_LAST_DAY; d++) {
				// Builds the rotated week. Example: userFirstDay 3 gives 3, 4, 5, 6, 7 and then 1,
				// 2.
				userWeekDays.add(new Integer(d));
			}

			// looping once from the FIRST_DAY (always Sunday) to add the rest of the days in the week 
			for (int s = DEFAULT_FIRST_DAY; s <= numberOfDaysToInclude; s++) {
				userWeekDays.add(new Integer(s));
			}
		}
			
		// otherwise, no further calculations are required
		if (userFirstDay == DEFAULT_FIRST_DAY){

			for (int d = userFirstDay; d <= DEFAULT_LAST_DAY; d++) {
				userWeekDays.add(new Integer(d));
			}

		}

		//Remove user's weekends, if weekends are to be removed
		if( !weekendDisplay ) {

			// Each weekend entry removes at most one matching day. remove(j) is called with an
			// int, so it removes by position rather than by value, and breaking right after keeps
			// j from running past the shortened list.
			if( null != userWeekendDays && userWeekendDays.length > 0 ) {
				
		    	for(int i=0; i < userWeekendDays.length; i++) {
		        	for( int j=0; j < userWeekDays.size(); j++) {
		            	if( userWeekendDays[i] == ((Integer)userWeekDays.get(j)).intValue()) {
		                	userWeekDays.remove(j);
		                	break;
		            	}
		        	}
		    	}
			}
		}

        if (context != null){
            operationName = context.getOperationName();       
        }
		
        // Only this operation fills userMonthDays and the month counts. Any other operation, or a
        // null context, ends after building userWeekDays.
        if (CalendarExecutionModelContext.MONTHVIEW_DISPLAY_DAYNUM_CONTEXT.equals(operationName)){
			
			// set the date format if null
            if ( this.userDateFormat == null ) {
                // These defaults also shape the adjacent-month labels built in retrieve.
                this.userDateFormat = "M/D/Y";
            }		
	   		
			//set the date delimiter if null
            if ( this.userDateDelim == null) {
                this.userDateDelim = "/";
            }
		
			//resetting hour, minutes and seconds to initial state
			this.start.setTime(0,0,0);			
			// This changes the caller's DateTime in place, since setStartTime keeps the reference,
			// and leaves it at midnight on day 1. Every clone taken below starts from there.
			this.start.setDay(1);
		
            int minDaysOfMonth = this.start.getActualMinimum(DateTime.DAY_OF_MONTH);
			int maxDaysOfMonth = this.start.getActualMaximum(DateTime.DAY_OF_MONTH);	
			
			/*
             * determine the range of days for the given date, in case if we have to
             * display the last few days from prev month to fill the current month view
             * (in case there are spaces between Sunday to Monday of the first week of the current month
             */
			boolean isWeekDayFound = false;
			int firstDayOfCurrentMonth = minDaysOfMonth;
			int curr = 0;
			int firstWeekDay = -1;
			
			// The scan works on a copy, so start stays on day 1 for the clones taken later.
			DateTime tmpDateTime = (DateTime) start.clone();
					
			// Finds the first day of the month whose weekday is shown. firstWeekDay becomes its
			// column in userWeekDays and firstDayOfCurrentMonth its day number. Example: with a
			// Monday-first week (2..7, 1) and a month starting on a Wednesday, the column is 2 and
			// the day is 1, so two cells come from the previous month. With Saturday and Sunday
			// hidden and a month starting on a Saturday, the scan moves on to Monday: day 3,
			// column 0, so no previous-month cells are needed.
			while (!isWeekDayFound) {
				int dayNum = tmpDateTime.get(DateTime.DAY_OF_WEEK);
				Integer intDayNum = new Integer(dayNum);
		
				// get index into userWeek arraylist to start the month
				firstWeekDay = userWeekDays.indexOf(intDayNum);
				
				// found a match, so break out of the loop
				if (firstWeekDay != -1){
					isWeekDayFound = true;
					break;
				}				
				tmpDateTime.add(DateTime.DAY_OF_MONTH, 1);
				firstDayOfCurrentMonth +=1;
			}
			
            DateTime currDateTime = (DateTime) start.clone();
			
			/*
			 * Check if the start week has any days that need to be populated from
			 * the previous month
			 */
			
			if (firstWeekDay > 0) {
				
				ArrayList prevMonthDaysList = new ArrayList();                
				
				//reset days to init state
				DateTime prevMonthStartDateTime = (DateTime) start.clone();
				// Walking back begins from the first shown day, so hidden days at the top of the
				// month are passed over as well.
				prevMonthStartDateTime.setDay(firstDayOfCurrentMonth); 
				//take month range for current month and work backwards
				int currentMonth = prevMonthStartDateTime.getMonth() + 1;
				
				/*
				 * go backwards from the startDateTime for distance between firstDay of
				 * the start week and the firstWeekDay range
				 */
				
				int userWeekendsPlusstartDateTimeRange = firstWeekDay + (userWeekendDays == null ? 0 : userWeekendDays.length);
				
				// Steps back firstWeekDay days plus one per weekend entry, because days whose
				// weekday is not in userWeekDays are passed over without filling a cell. The break
				// below stops the walk once firstWeekDay previous-month days have been collected.
				for (int j=0; j < userWeekendsPlusstartDateTimeRange; j++) {
					
					prevMonthStartDateTime.add(DateTime.DAY_OF_MONTH, -1);
					
					// Updated on every step, so these end up holding the month and year of the
					// last day stepped to. retrieve reads them only when prevMonthDaysCount is
					// above 0.
					prevMonthNum = prevMonthStartDateTime.getMonth() + 1;
					prevYearNum = prevMonthStartDateTime.getYear();
					
					// Days still inside the current month, which are the hidden days before
					// firstDayOfCurrentMonth, are passed over here; only earlier days become
					// cells.
					if( prevMonthNum != currentMonth ) {
						
						if( prevMonthDaysCount >= firstWeekDay )
							break;
						
						int dayNum = prevMonthStartDateTime.getDay();
						Integer intDayNum = new Integer(dayNum);
						Integer intWeekDayNum = new Integer(prevMonthStartDateTime.get(DateTime.DAY_OF_WEEK));
						if( userWeekDays.indexOf(intWeekDayNum) != -1 ) {
							prevMonthDaysList.add(intDayNum);
							prevMonthDaysCount += 1;
						}	
					}
				}
				
				// add the collected previous month days into arraylist in ascending order
				if (prevMonthDaysList != null && prevMonthDaysList.size() > 0){
					
					int size = prevMonthDaysList.size();
					
					// Days were collected walking backwards, so reading the list from its end
					// gives ascending order. Example: with a Sunday-first week, a month starting
					// on a Wednesday and a 30-day month before it, the walk collects 30, 29, 28
					// and stores 28, 29, 30.
					for (int i=size; i > 0; i--) {
						Integer dayNum = (Integer) prevMonthDaysList.get(i-1);
						userMonthDays.add(dayNum);
					}			
				}
			}

            //reset day
			int startDay = minDaysOfMonth;
			
			DateTime tmpDateTime2 = (DateTime) this.start.clone();

            tmpDateTime2.setDay(startDay);
			// getMonth() is zero-based here, hence the +1; setMonth is later given these values
			// minus 1.
			currMonthNum = tmpDateTime2.getMonth() + 1;
			currYearNum = tmpDateTime2.getYear();
            
            //Iterate through minimum and maximum number of days and calculate number of
			//weeks and days for the current month
			
			for (int d = 0; d < maxDaysOfMonth; d++) {
				int dayNum = tmpDateTime2.getDay();
				Integer intDayNum = new Integer(dayNum);
				Integer intWeekDayNum = new Integer(tmpDateTime2.get(DateTime.DAY_OF_WEEK));
				if( userWeekDays.indexOf(intWeekDayNum) != -1 ){
					//add day to month arraylist, and get the day of next month
					userMonthDays.add(intDayNum);
					currMonthDaysCount += 1;
				}
				// The date is not advanced past the last day, so tmpDateTime2 stays in this month
				// and ends on its last day.
				if (tmpDateTime2.getDay() != maxDaysOfMonth){
					tmpDateTime2.add(DateTime.DAY_OF_MONTH,1);
				}
			}
			
			/*
			 * Check if there are any days the last week that need to be added from the next
			 * month to populate current month's weeks
			 */
			
			//continue with the calendar used for the current month
            DateTime tmpDateTime3 = tmpDateTime2;

            // tmpDateTime3 is the same object as tmpDateTime2, already on this month's last day;
            // month and year are set again before the day.
            tmpDateTime3.setMonth(currMonthNum - 1);
			tmpDateTime3.setYear(currYearNum);

			//reset the day to the last displayed day of the month
			tmpDateTime3.setDay((Integer) userMonthDays.get(userMonthDays.size() - 1));

			Integer datNumForEndCal = new Integer(tmpDateTime3.get(DateTime.DAY_OF_WEEK));
			Integer lastUserWeekDayNum = (Integer) userWeekDays.get(userWeekDays.size() - 1);
			
			/* 
			 * See if the last day of the month is the last weekday of the week;
			 * if not, populate the days from next month
			 */
			
			if (datNumForEndCal.intValue() != lastUserWeekDayNum.intValue()) {
		
				//init day and check for the next day or x number of days
				int nextMinDaysOfMonth = 1;
				
				// find the position of the last displayed day in the user's week
				boolean isWeekDayFoundInNextMonth = false;
				int begin = 0;
				// The day set above was stored only because its weekday is in userWeekDays, so
				// this loop matches on its first pass and nextMinDaysOfMonth stays 1.
				while (!isWeekDayFoundInNextMonth) {
					
					int dayNum = tmpDateTime3.get(DateTime.DAY_OF_WEEK);
					Integer intDayNum = new Integer(dayNum);
			
					// get index into userWeek arraylist to start the month
					int index = userWeekDays.indexOf(intDayNum);
			
					// found a match, so break out of the loop
					if (index != -1) {
						firstWeekDay =	index;
						isWeekDayFoundInNextMonth = true;
						break;
					}
					tmpDateTime3.add(DateTime.DAY_OF_MONTH, 1);
					nextMinDaysOfMonth += 1;
	
				}
				
				// Cells still needed to finish the last row. Example: with a Sunday-first week and
				// a month ending on a Thursday (column 4), 7 - 4 - 1 = 2, which are Friday and
				// Saturday.
				int daysNeededFromNextMonth = (
					userWeekDays.size() - firstWeekDay) - 1;
				
				/*
				 * Check for the range of days from the next month that need snapshots, before
				 * adding them to the overall ArrayList of days for the entire range
				 */
				//reset to the first day, increment by month and the min required days
				//and check how many days need to be included to fill out the month range
				DateTime nextMonthStartDateTime = (DateTime)start.clone();		
				nextMonthStartDateTime.add(DateTime.MONTH, 1);
				nextMonthStartDateTime.setDay(nextMinDaysOfMonth);	

				int gapCounter = 0;
				// Counts hidden weekdays among the first daysNeededFromNextMonth + 1 days of the
				// next month and widens the range by that many, so the loop below still reaches
				// the end of the row. Example: with a Monday-to-Friday week and a month ending on
				// a Wednesday, 2 days are needed. The next month starts on a Thursday, and
				// Thursday to Saturday holds one hidden day, so 3 days are walked and only
				// Thursday and Friday are added.
				int userWeekDayCap = daysNeededFromNextMonth + 1;
				for (int f = 0; f < userWeekDayCap; f++) {
					Integer intWeekDayNum = new Integer(nextMonthStartDateTime.get(DateTime.DAY_OF_WEEK));
					if( userWeekDays.indexOf(intWeekDayNum) == -1 )
						gapCounter++;
					nextMonthStartDateTime.add(DateTime.DAY_OF_MONTH, 1);
				}
				daysNeededFromNextMonth += gapCounter;

				
				DateTime	nextMonthEndDateTime = (DateTime) start.clone();
				nextMonthEndDateTime.add(DateTime.MONTH, 1);
				nextMonthEndDateTime.setDay(nextMinDaysOfMonth);
				
				// Month and year are both read from the shifted date, so the year stays right when
				// the next month falls in a new year.
				nextMonthNum = nextMonthEndDateTime.getMonth() + 1;
				nextYearNum = nextMonthEndDateTime.getYear();

                // take the range arraylist and loop through to keep a snapshot
				for (int c = 0; c < daysNeededFromNextMonth; c++) {			
					int dayNum = nextMonthEndDateTime.getDay();
					Integer intDayNum = new Integer(dayNum);
					Integer intWeekDayNum = new Integer(nextMonthEndDateTime.get(DateTime.DAY_OF_WEEK));
					// Hidden days inside the widened range are walked over without adding a cell.
					if( userWeekDays.indexOf(intWeekDayNum) != -1 ){
						//add dayNum to the month arraylist, and get the day of next month
						userMonthDays.add(intDayNum);
						nextMonthDaysCount += 1;
					}	 					
					nextMonthEndDateTime.add(DateTime.DAY_OF_MONTH, 1);
				}			
			}
			if (_monthDaySlotModelLogger.isLoggable(Level.INFO)){
				_monthDaySlotModelLogger.info("Prev. Month: " + prevMonthNum);
				_monthDaySlotModelLogger.info("No. of days in stored for Prev. Month: " + prevMonthDaysCount);
				_monthDaySlotModelLogger.info("Curr. Month: " + currMonthNum );
				_monthDaySlotModelLogger.info("No. of days in stored for Curr. Month: " + currMonthDaysCount);
				_monthDaySlotModelLogger.info("Next. Month: " + nextMonthNum );
				_monthDaySlotModelLogger.info("No. of days in stored for Next Month: " + nextMonthDaysCount); 
				_monthDaySlotModelLogger.info("Total Number of days stored: " + userMonthDays.size());                    
			}
        }
        _monthDaySlotModelLogger.exiting(CLASS_NAME, 
                                         monthDaySlotModelExecuteMethodName);
		
		return null;
	}

	/**
	 * Retrieval method on Model.
	 * Fills the model rows with either the names of the user's week days or
	 * the day cells of the month view, depending on the operation name.
	 *
	 * @param context the model execution context.
	 * @throws <code>ModelControlException</code>
	 * @return always null
	 */
	public Object retrieve(ModelExecutionContext context)
	    throws ModelControlException
	{
		String monthDaySlotModelretrieveMethodName = "retrieve()";
		_monthDaySlotModelLogger.entering(CLASS_NAME, 
                monthDaySlotModelretrieveMethodName);
        Object dataObject = null;
                
        String operationName;
        
		// A null context is treated as a request for the week-day names.
		if (context != null){
           operationName = context.getOperationName();            
        }else{
           operationName = CalendarExecutionModelContext.MONTHVIEW_WEEK_NAMES_CONTEXT;
        }        

		if (operationName.equals(CalendarExecutionModelContext.MONTHVIEW_WEEK_NAMES_CONTEXT)){

			//init this model			
			clear();
			
        	if (null == userWeekDays || userWeekDays.size() <= 0){
            	return null;
			}

			String localizedDayName = null;
			String engDayName = null;
			int index = 0;
			for (int currentWeek = 0; currentWeek < userWeekDays.size(); 
                     currentWeek++) 
				{
					localizedDayName = null;
					engDayName = null;
					index = 0;
					
					appendRow();
                    
					//retreive previously set int value for start cal for int to String conversion
					//since preferences set DateTime.SUNDAY etc as enum values
                    
					int dayOfWeek = ((Integer) (userWeekDays.get(currentWeek))).intValue();
					// Weekday numbers 1 to 7 index daysOfWeekNames from 0.
					engDayName = UWCConstants.daysOfWeekNames[dayOfWeek - 1];
                    localizedDayName = UWCUserHelper.getLocalizedLabel(_reqCtx, engDayName, "uwc-calclient-common-", engDayName);	

					setValue(FIELD_DAYNAME, localizedDayName);

				}
				beforeFirst();	
        }else if (operationName.equals(CalendarExecutionModelContext.MONTHVIEW_DISPLAY_DAYNUM_CONTEXT)){
			//init the model			
			clear();
			
			if (null == userMonthDays){
            	return null;
			}
			
      	    Integer	dayNum = null;
			
	        String localizedDateStr = null;
			
			//get the last day of the user's week
			Integer sunday = (Integer) userWeekDays.get(userWeekDays.size() - 1);
            
			// Process days for previous month
			if (prevMonthDaysCount > 0) {
                if (_monthDaySlotModelLogger.isLoggable(Level.INFO)){
				    _monthDaySlotModelLogger.info("Processing days for previous month - Month Number: " + prevMonthNum );
                }

				// The clone sits on day 1, and month and year are set before the day, so each
				// setDay below picks a day in the previous month.
				DateTime prevTmpDateTime = (DateTime)start.clone();
							
				//move to the previous month
				prevTmpDateTime.setMonth(prevMonthNum-1 );
				prevTmpDateTime.setYear(prevYearNum);
				
				// Entries 0 to prevMonthDaysCount - 1 hold previous-month days in ascending order.
				for (int i = 0; i < prevMonthDaysCount; i++) {                        
                    
					appendRow();

					dayNum = (Integer) userMonthDays.get(i);
					
					prevTmpDateTime.setDay(dayNum);
						
					// Adjacent-month cells show a formatted date without the year, while
					// current-month cells show only the day number. When formatting gives null,
					// FIELD_DAYNUM is left unset for the row.
					localizedDateStr = UWCUtils.getDisplayableDateWithoutYear(
                          _reqCtx, prevTmpDateTime, this.userDateFormat, 
                          this.userDateDelim);
					if( localizedDateStr != null ) {
                        if (_monthDaySlotModelLogger.isLoggable(Level.INFO)){
						    _monthDaySlotModelLogger.info("Day Number to Display: " + localizedDateStr);
                        }
						setValue(FIELD_DAYNUM, localizedDateStr);
					}
					setValue(FIELD_DAY, dayNum.toString());
					setValue(FIELD_MONTHNUM, new Integer(prevMonthNum).toString());
					setValue(FIELD_YEARNUM, new Integer(prevYearNum).toString());
					
					writeNewEventURL(prevTmpDateTime);
					writeDayViewURL(prevTmpDateTime);
	
					//get and set value for the last day in the row
					int	lastWeekDay = prevTmpDateTime.get(DateTime.DAY_OF_WEEK);
					// Cells on the last day of the user's week close their row.
					if (lastWeekDay == sunday.intValue()){
						setValue(FIELD_WEEK_ROW_END, "T");
					}
				}
			}
			
            // Process days for the current month
            DateTime currTmpDateTime = (DateTime)start.clone();
			currTmpDateTime.setMonth(currMonthNum-1 );
			currTmpDateTime.setYear(currYearNum);
			
			// This month's days follow the previous-month entries. Only these rows get
			// FIELD_IS_CURR_MONTH and FIELD_IS_TODAY, and their numbers are also recorded in
			// _userCurrentMonthDayNums.
			for (int j = prevMonthDaysCount; j < currMonthDaysCount+prevMonthDaysCount; j++) {
				Object    entry = null;
				appendRow();
				setValue(FIELD_IS_CURR_MONTH, "T");
				
				dayNum = (Integer) userMonthDays.get(j);
                _userCurrentMonthDayNums.add(dayNum);

				//set the day being written
				currTmpDateTime.setDay(dayNum);	

				setValue(FIELD_DAYNUM, dayNum.toString());
				setValue(FIELD_DAY, dayNum.toString());
				setValue(FIELD_MONTHNUM, new Integer(currMonthNum).toString());
				setValue(FIELD_YEARNUM, new Integer(currYearNum).toString());

				writeNewEventURL(currTmpDateTime);
				writeDayViewURL(currTmpDateTime);

				//write the last day of the week into field
				int	lastWrittenDay = currTmpDateTime.get(DateTime.DAY_OF_WEEK);
				if (lastWrittenDay == sunday.intValue()){
					setValue(FIELD_WEEK_ROW_END, "T");
				}
				writeToday(currTmpDateTime);
			}

			//Process days for the next month
			if( nextMonthDaysCount > 0 ) {
						
				DateTime nextTmpDateTime = (DateTime)start.clone();
						
				//move to the next month
				nextTmpDateTime.setMonth(nextMonthNum-1 );
				nextTmpDateTime.setYear(nextYearNum);
				
                if (_monthDaySlotModelLogger.isLoggable(Level.INFO)){
                    _monthDaySlotModelLogger.info("Processing for next month - Month Number: " + nextMonthNum);
                }

				// The remaining entries are next-month days.
				for (int k = (prevMonthDaysCount + currMonthDaysCount); k < userMonthDays.size(); k++) {
										
					Object entry = null;
					appendRow();
					
					dayNum = (Integer) userMonthDays.get(k);
							
					//reset day for modified time cal
					nextTmpDateTime.setDay(dayNum);					

					localizedDateStr = UWCUtils.getDisplayableDateWithoutYear(
                         _reqCtx, nextTmpDateTime, this.userDateFormat, 
                         this.userDateDelim);
					if( localizedDateStr != null ) {
                        if (_monthDaySlotModelLogger.isLoggable(Level.INFO)){
						    _monthDaySlotModelLogger.info("Day Number to Display: " + localizedDateStr);                         
                        }
						setValue(FIELD_DAYNUM, localizedDateStr);
					}

					setValue(FIELD_DAY, dayNum.toString());
					setValue(FIELD_MONTHNUM, new Integer(nextMonthNum).toString());
					setValue(FIELD_YEARNUM, new Integer(nextYearNum).toString());
					
					writeNewEventURL(nextTmpDateTime);
					writeDayViewURL(nextTmpDateTime);
					
					//get and set value for the last day in the row
					int lastWeekDay = nextTmpDateTime.get(DateTime.DAY_OF_WEEK);
					if (lastWeekDay == sunday.intValue()){
						setValue(FIELD_WEEK_ROW_END, "T");
					}
				}
			}
			beforeFirst();						
		}		
        
        _monthDaySlotModelLogger.exiting(CLASS_NAME, 
            monthDaySlotModelretrieveMethodName);

		return null;
	}

    /**
     *  This method sets the value of FIELD_IS_TODAY depending whether or not the
     * date represented by the DateTime object is today's.
     *  
     * @param currDate is the DateTime object.
     */	
	
	private void writeToday(DateTime currDate)
	{
		DateTime todayTime = null;
		
		// With a timezone set, today's date is taken in that zone.
		if (timezone != null) {
				todayTime = new DateTime(timezone);
		} else {
		
			todayTime = new DateTime();
		}
			
		if( currDate != null ) {
			int	thisDay = currDate.get(DateTime.DAY_OF_MONTH);
			int	today = todayTime.get(DateTime.DAY_OF_MONTH);
			if( thisDay == today && currDate.get(DateTime.MONTH) == todayTime.get(DateTime.MONTH)
				&& currDate.get(DateTime.YEAR) == todayTime.get(DateTime.YEAR) ) {
				setValue(FIELD_IS_TODAY, "T");
			} else {
				setValue(FIELD_IS_TODAY, "F");
			}
		} else {
			setValue(FIELD_IS_TODAY, "F");
		}
	}

    /**
     *  This method sets the value of FIELD_NEW_EVENT_URL depending on
     * the calendars the user has selected.
     *  
     * @param timeCal time to be converted to URL
     */	
	
	public void writeNewEventURL(DateTime timeCal)
	{
	    _monthDaySlotModelLogger.entering(CLASS_NAME,"writeNewEventURL()");
		
		DateTime tempTimeCal = timeCal;
		String url = null;
		
		if( tempTimeCal == null )
			tempTimeCal = new DateTime();

		// With several calendars selected, the default calendar goes into the link; with exactly
		// one, that calendar is used; with none, or no list, the default is used again.
		if( _calids != null && _calids.size() > 0 ) {
			if( _calids.size() != 1 ) {
				url = "calid" + 
                        "=" + 
                        defCalid + "&" +
                        "date" + 
                        "=" +
                        tempTimeCal.toISOString();
                                            
				// EDIT_EVENT_URL ends with "?", so the parameters follow it directly.
				url = EDIT_EVENT_URL + url;
			} else {

                url = "calid" + 
                        "=" + (String) _calids.get(0) + 
                        "&" +
                        "date" + 
                        "=" +
                        tempTimeCal.toISOString();
                
                url =  EDIT_EVENT_URL + url;
			}
		} else {
            url = "calid" + 
                "=" + defCalid + 
                "&" +
                "date" + "=" +
                tempTimeCal.toISOString();
            
            url =  EDIT_EVENT_URL + url;
		}

		setValue(FIELD_NEW_EVENT_URL, url);
	    _monthDaySlotModelLogger.exiting(CLASS_NAME,"writeNewEventURL()");
	}


    /**
     *  This method sets the value of FIELD_DAY_VIEW_URL
     *  
     * @param timeCal - time to be converted to URL
     */
	
	public void writeDayViewURL(DateTime timeCal)
	{
	    _monthDaySlotModelLogger.entering(CLASS_NAME,"writeDayViewURL()");
		
		DateTime tempTimeCal = timeCal;
					
		// A null time falls back to a newly constructed DateTime instead of failing.
		if( tempTimeCal == null )
			tempTimeCal = new DateTime();
		
		NonSyncStringBuffer url = new NonSyncStringBuffer("");
		url.append(this.dayViewUrl);
		// The date is joined with "&", so dayViewUrl is expected to already carry a query string.
		url.append("&");
		url.append("date=");
		url.append(tempTimeCal.toISOString());
		
		setValue(FIELD_DAY_VIEW_URL, url.toString());
	    _monthDaySlotModelLogger.exiting(CLASS_NAME,"writeDayViewURL()");
	}

	/**
     * Method to set RequestContext
     */
	public void setRequestContext(RequestContext reqCtx){
	   _monthDaySlotModelLogger.entering(CLASS_NAME,"setRequestContext()");

        this._reqCtx = reqCtx;
        
	   _monthDaySlotModelLogger.exiting(CLASS_NAME,"setRequestContext()");
    }    
}
