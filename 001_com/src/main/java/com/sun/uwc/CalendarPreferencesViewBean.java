/*
 * Renders and saves a user's calendar preferences page. The constructor first loads and, if
 * needed, initializes the calendar preference model, then fills pgKeys with starting values for
 * the fields that are not bound to the model. Next, createChild builds each form child either
 * bound to a model field or seeded from pgKeys. On display, beginDisplay sends anonymous users
 * away and checks the event status boxes from the stored filter. On Save, updatePreferences runs
 * the validators in a fixed order, stops at the first failure (flagged through validationFailed by
 * forwardToSelf), and otherwise writes the model and records a success or error code in the page
 * session.
 */
package com.sun.uwc;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.meltatra.jato.view.html.Button;
import com.meltatra.jato.view.html.CheckBox;
import com.meltatra.jato.view.html.ComboBox;
import com.meltatra.jato.view.html.OptionList;
import com.meltatra.jato.view.html.TextField;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.PropertiesException;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCErrorPageletView;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalUserPreferencesModel;
import com.sun.uwc.common.model.UserPreferencesModel;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;
import com.sun.uwc.common.util.UWCUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 * The Calendar Preferences View Bean.
 */
public class CalendarPreferencesViewBean extends ViewBeanBase {

  public static final String PAGE_NAME="CalendarPreferences";
  /**
   * JSP that renders this page; the constructor installs it with setDefaultDisplayURL.
   */
  public static final String DEFAULT_DISPLAY_URL =
    "/uwc/calclient/calendarPreferences.jsp";

  /**
   * Each CHILD_ name is registered in registerChildren and must have a matching branch in
   * createChild, or createChild returns null for it.
   */
  public static final String CHILD_BUTTON_SAVE = "Save";

  public static final String CHILD_DEFAULT_CAL_VIEW="defaultCalView";

  public static final String CHILD_COMPONENT_TYPE="defaultCompType";
  public static final String CHILD_SHOW_COMPLETED_TASKS="showCompletedTasks";
    
  /**
   * These four status boxes are not bound to the model: beginDisplay checks them from the stored
   * event filter and setCalEventFilter turns them back into filter strings.
   */
  public static final String CHILD_ACCEPTED_STAT_FILT="AcceptedStatusFilter";
  public static final String CHILD_TENTATIVE_STAT_FILT="TentativeStatusFilter";
  public static final String CHILD_DECLINED_STAT_FILT="DeclinedStatusFilter";
  public static final String CHILD_NO_RESPONSE_STAT_FILT= "NoResponseStatusFilter";

  public static final String CHILD_DAY_START_HOUR="startHour";
  public static final String CHILD_DAY_END_HOUR="endHour";
  public static final String CHILD_SPLIT_DAY="splitDay";

  public static final String CHILD_WEEK_FIRST_DAY="firstDay";

  /**
   * Weekend boxes post their day number when checked, 1 for Sunday through 7 for Saturday, and "0"
   * when unchecked.
   */
  public static final String CHILD_WEEKEND_SUNDAY="weekendSun";
  public static final String CHILD_WEEKEND_MONDAY="weekendMon";
  public static final String CHILD_WEEKEND_TUESDAY="weekendTue";
  public static final String CHILD_WEEKEND_WEDNESDAY="weekendWed";
  public static final String CHILD_WEEKEND_THURSDAY="weekendThur";
  public static final String CHILD_WEEKEND_FRIDAY="weekendFri";
  public static final String CHILD_WEEKEND_SATURDAY="weekendSat";
  /**
   * Bound to ceIncludeWeekendInViews with inverted values: checking "do not display" stores
   * "false" and unchecking stores "true".
   */
  public static final String CHILD_DONOT_DISPLAY_WEEKEND="noDisplayWeekend";

  public static final String CHILD_USE_CAL_TIMEZONE="useCalZone";
  public static final String CHILD_SHOW_TIMESCALE="timeScale";

  /**
   * The reminder time and unit boxes are unbound; validateAndSetEmailReminder combines them into a
   * duration stored as ceDefaultAlarmStart.
   */
  public static final String CHILD_SEND_REMINDER="sendReminder";
  public static final String CHILD_REMINDER_EMAIL="reminderEmail";
  public static final String CHILD_REMINDER_TIME="reminderTime";
  public static final String CHILD_REMINDER_HOUR="reminderHour";

  //Email Notification Info
  public static final String CHILD_SEND_NOTIFY="sendNotification";
  public static final String CHILD_NOTIFY_EMAIL="notifyEmail";

  public static final String CHILD_MASTER_HEAD="MasterHead";
  public static final String CHILD_ERRORPLUGIN = "errorPlugin";
  
  /**
   * Set by the static block at the end of the class; that block runs after this null initializer
   * because static initializers execute in textual order.
   */
  private static Logger _calPrefsViewLogger = null;
  /**
   * Filled lazily by getCalUserPreferencesModel; the constructor and createChild assume it is
   * non-null once checkAndInitializePrefsModel has run.
   */
  private CalUserPreferencesModel calUserPrefsModel = null;
  private UserPreferencesModel userPrefsModel = null;
  private UWCPreferences uwcResourceBundle = null;

  /**
   * Starting values for unbound children, keyed by child name; written by setDefaultFieldValues
   * before registerChildren, then read by createChild.
   */
  private HashMap pgKeys = new HashMap();
  private String debugInfoFieldValue = "";
  /**
   * Validators return void, so forwardToSelf sets this flag and updatePreferences checks it after
   * each validator to decide whether to stop.
   */
  private boolean validationFailed = false;
  private String CLASS_NAME = "CalendarPreferencesViewBean";

  /**
   * Key prefix passed to UWCUtils.getLocalizedOptionList together with each option name to look up
   * its label in the resource bundle.
   */
  private static final String CAL_OPTIONS_PREFIX = "uwc-calclient-options-";
  
  private static final String CAL_COMMON_PREFIX = "uwc-calclient-common-";
  
	//Constants for displaying & setting Default Calendar View
	private static String[] defaultCalViewNames = { "Day", "Week", "Month", "Year" };
	/**
	 * Paired by index with defaultCalViewNames; index 0, "dayview", is the default selection.
	 */
	private static String[] defaultCalViewValues =	{ "dayview", "weekview", "monthview", "yearview" };
  /**
   * Option values paired by index with UWCConstants.categoryNamesWithoutAll for the default
   * category box.
   */
  private static final String categoryValues[] =  {
      "Appointment",  "Breakfast",  "Business",  "Conference Call",
      "Dinner",  "Holiday",  "Lunch",  "Meeting",
      "Personal",  "Seminar",  "Training",  "Travel",
      "Vacation",  "Anniversary", "Birthday", "Call",  "Class",
      "Interview",  "Other"	};
  
	//Constants for displaying day start & end hours
	private static String[] dayHoursValues =
		{ "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13",
		  "14", "15", "16", "17", "18", "19", "20", "21", "22", "23" };
	/**
	 * The day can be split at "PT0H30M" or "PT1H0M", ISO 8601 durations of 30 and 60 minutes,
	 * labelled halfHour and hour; the first is the default.
	 */
	private static String[] splitDayNames = { "halfHour", "hour" };
	private static String[] splitDayValues = { "PT0H30M", "PT1H0M" };
	private static String[] daysOfWeekValues = { "1", "2", "3", "4", "5", "6", "7" };
	/**
	 * Unit codes appended to the reminder time when building an alarm duration; index 0, minutes,
	 * is the fallback unit whenever no stored alarm can be read.
	 */
	private static String[] reminderHourNames = { "minutes", "hours", "days" };
	private static String[] reminderHourValues = { "M", "H", "D" };

	/**
	 * Uses the same numbering as the weekend days, where "1" is Sunday.
	 */
	private static String[] firstDayOfWeekValues = { "1", "2", "3", "4", "5", "6", "7" };
	
	/**
	 * Ordered Sunday to Saturday, so index i holds the box whose checked value is day i+1;
	 * validateAndSetWeekendDays relies on this order to build ascending lists.
	 */
	private static final String[] weekendElementNamesArray = { CHILD_WEEKEND_SUNDAY, CHILD_WEEKEND_MONDAY,
		CHILD_WEEKEND_TUESDAY, CHILD_WEEKEND_WEDNESDAY, CHILD_WEEKEND_THURSDAY, CHILD_WEEKEND_FRIDAY,
		CHILD_WEEKEND_SATURDAY };
	/**
	 * The exact string validateAndSetWeekendDays builds when all seven weekend boxes are checked.
	 */
	private static final String ALL_WEEKEND_VALUE = "1,2,3,4,5,6,7";
	
  /**
   * Default view value that the view combo box leaves unbound; updatePreferences then copies the
   * chosen view into the model itself.
   */
  private static final String OVERVIEW_VIEW = "overview";
  
  /**
   * The order matters: the model must exist before setDefaultFieldValues reads it, and pgKeys must
   * be filled before any child is created from it.
   */
  public CalendarPreferencesViewBean() {
    super(PAGE_NAME);
    _calPrefsViewLogger.entering(CLASS_NAME, "CalendarPreferencesViewBean()");
    setDefaultDisplayURL (DEFAULT_DISPLAY_URL);
    checkAndInitializePrefsModel();
    getUserPreferencesModel();
    getUWCResourceBundle();
    setDefaultFieldValues();    
    registerChildren();
    _calPrefsViewLogger.exiting(CLASS_NAME, "CalendarPreferencesViewBean()");
  }
  
  /**
   * Registers every field's type; the instances themselves are built on demand by createChild.
   */
  protected void registerChildren() {
    _calPrefsViewLogger.entering(CLASS_NAME, "registerChildren()");
    registerChild(CHILD_BUTTON_SAVE,Button.class);
    
    registerChild(CHILD_DEFAULT_CAL_VIEW, ComboBox.class);
    
    registerChild(CHILD_COMPONENT_TYPE, ComboBox.class);
    registerChild(CHILD_SHOW_COMPLETED_TASKS, CheckBox.class);
    
    registerChild(CHILD_ACCEPTED_STAT_FILT, CheckBox.class);
    registerChild(CHILD_TENTATIVE_STAT_FILT, CheckBox.class);
    registerChild(CHILD_DECLINED_STAT_FILT, CheckBox.class);
    registerChild(CHILD_NO_RESPONSE_STAT_FILT, CheckBox.class);

    registerChild(CHILD_DAY_START_HOUR, ComboBox.class);
    registerChild(CHILD_DAY_END_HOUR, ComboBox.class);
    registerChild(CHILD_SPLIT_DAY, ComboBox.class);
    registerChild(CHILD_WEEK_FIRST_DAY, ComboBox.class);

    registerChild(CHILD_WEEKEND_SUNDAY, CheckBox.class);
    registerChild(CHILD_WEEKEND_MONDAY, CheckBox.class);
    registerChild(CHILD_WEEKEND_TUESDAY, CheckBox.class);
    registerChild(CHILD_WEEKEND_WEDNESDAY, CheckBox.class);
    registerChild(CHILD_WEEKEND_THURSDAY, CheckBox.class);
    registerChild(CHILD_WEEKEND_FRIDAY, CheckBox.class);
    registerChild(CHILD_WEEKEND_SATURDAY, CheckBox.class);
    registerChild(CHILD_DONOT_DISPLAY_WEEKEND, CheckBox.class);
    registerChild(CHILD_USE_CAL_TIMEZONE, CheckBox.class);
    registerChild(CHILD_SHOW_TIMESCALE, CheckBox.class);

    registerChild(CHILD_SEND_REMINDER, CheckBox.class);
    registerChild(CHILD_REMINDER_EMAIL, TextField.class);
    registerChild(CHILD_REMINDER_TIME, TextField.class);
    registerChild(CHILD_REMINDER_HOUR, ComboBox.class);

    registerChild(CHILD_SEND_NOTIFY, CheckBox.class);
    registerChild(CHILD_NOTIFY_EMAIL, TextField.class);

    registerChild(CHILD_MASTER_HEAD,MasterHeadPageletView.class);
    registerChild(CHILD_ERRORPLUGIN,UWCErrorPageletView.class);
    _calPrefsViewLogger.exiting(CLASS_NAME, "registerChildren()");
  }
  
  /**
   * Builds one child by name. Bound children take their value from the named calUserPrefsModel
   * field, while unbound ones start from pgKeys or a fixed default.
   */
  protected View createChild(String name)  {
    _calPrefsViewLogger.entering(CLASS_NAME, "createChild("+name+")");
    
    ComboBox viewChild =null;
    ComboBox prioritySortChild = null;
    if (name.equals(CHILD_BUTTON_SAVE)) {
    	Button child = new Button(this, name, null);
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
    	return child;
    }

    else if (name.equals(CHILD_DEFAULT_CAL_VIEW)) {
      // If the stored default view is "overview", the box is left unbound so the stored value is
      // not shown as a choice it lacks. Otherwise, including a null view, it binds to
      // ceDefaultView.
      String defView = calUserPrefsModel.getDefaultView();
      ComboBox child = null;
      //when the default view is Overview, the field is not bound to the model
      if (defView != null) {
        if (defView.equalsIgnoreCase(OVERVIEW_VIEW)) {
          child = new ComboBox(this, name, defaultCalViewValues[0]);
        } else {
          child = new ComboBox(this, calUserPrefsModel, name, 
												 "ceDefaultView",	defaultCalViewValues[0]);
        }
      } else {
        child = new ComboBox(this, calUserPrefsModel, name, 
                               "ceDefaultView",
                               defaultCalViewValues[0]);
      }

			// Labels come from the resource bundle using CAL_OPTIONS_PREFIX plus each name, for
			// example the prefix followed by "Week" for value "weekview".
			child.setOptions(UWCUtils.getLocalizedOptionList(uwcResourceBundle,
																											 CAL_OPTIONS_PREFIX, defaultCalViewNames,
																											 defaultCalViewValues));
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");

      return child;
    }

    else if (name.equals(CHILD_COMPONENT_TYPE)) {
      // Bound to ceDefaultCategory; labels use the common prefix rather than the options prefix.
      ComboBox child = new ComboBox(this,calUserPrefsModel,
              name, "ceDefaultCategory", UWCConstants.categoryNamesWithoutAll[0]);
      child.setOptions(UWCUtils.getLocalizedOptionList(uwcResourceBundle,
                                                       CAL_COMMON_PREFIX, UWCConstants.categoryNamesWithoutAll,
                                                       categoryValues));
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
      return child;
    }

    else if (name.equals(CHILD_SHOW_COMPLETED_TASKS)) {
      // Posts "true" when checked and "false" when not, bound to ceShowCompletedTasks.
      CheckBox child = new CheckBox(this, calUserPrefsModel, name, "ceShowCompletedTasks", "true", "false", false, null);
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
      return child;
    }

    else if (name.equals(CHILD_ACCEPTED_STAT_FILT)) {
      // Starts unchecked; beginDisplay checks it only if the stored filter contains the matching
      // status.
      CheckBox child = new CheckBox(this, name, "true","false", false);
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
      return child;
    }

    else if (name.equals(CHILD_TENTATIVE_STAT_FILT)) {
      CheckBox child = new CheckBox(this, name, "true","false", false);
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
      return child;
    }

    else if (name.equals(CHILD_DECLINED_STAT_FILT)) {
      CheckBox child = new CheckBox(this, name, "true","false", false);
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
      return child;
    }

    else if (name.equals(CHILD_NO_RESPONSE_STAT_FILT)) {
      CheckBox child = new CheckBox(this, name, "true","false", false);
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
      return child;
    }

		else if (name.equals(CHILD_DAY_START_HOUR)) {
			// Bound to ceDayHead with "8" as the default. The values are always "0" to "23"; only
			// the labels change with the time format.
			ComboBox child = new ComboBox(this, calUserPrefsModel, name,
						"ceDayHead", dayHoursValues[8]);
      // A time format of "12", matched ignoring case, gives 12-hour labels, any other value gives
      // 24-hour labels, and null falls back to 12-hour labels.
      String timeFormat = userPrefsModel.getTimeFormat();
      if (timeFormat != null) {
        if (timeFormat.equalsIgnoreCase("12")) {
          child.setOptions(new OptionList(
              UWCConstants.hourDisplay12Hours, dayHoursValues));
        }else {
          child.setOptions(new OptionList(
              UWCConstants.hourDisplay24Hours, dayHoursValues));
        }
      }else {
        child.setOptions(new OptionList(
            UWCConstants.hourDisplay12Hours, dayHoursValues));
      }
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
			return child;
		}
    else if (name.equals(CHILD_DAY_END_HOUR)) {
			// Same as the start hour but bound to ceDayTail, with "18" as the default.
			ComboBox child = new ComboBox(this, calUserPrefsModel, name,
						"ceDayTail", dayHoursValues[18]);
      String timeFormat = userPrefsModel.getTimeFormat();
      if (timeFormat != null) {
        if (timeFormat.equalsIgnoreCase("12")) {
          child.setOptions(new OptionList(UWCConstants.hourDisplay12Hours,dayHoursValues));
        }else {
         child.setOptions(new OptionList(UWCConstants.hourDisplay24Hours, dayHoursValues));
        }
      }
      else {
         child.setOptions(new OptionList(UWCConstants.hourDisplay12Hours, dayHoursValues));
      }
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
			return child;
		}

		else if (name.equals(CHILD_SPLIT_DAY)) {
			// Bound to ceInterval and stores the ISO duration string itself, not the option name.
			ComboBox child = new ComboBox(this, calUserPrefsModel, name,
						"ceInterval",	splitDayValues[0]);
			child.setOptions(UWCUtils.getLocalizedOptionList(uwcResourceBundle,
																											 CAL_OPTIONS_PREFIX, splitDayNames,
																											 splitDayValues));
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
			return child;
		}

		else if (name.equals(CHILD_WEEK_FIRST_DAY)) {
			// Bound to icsFirstDay, so the stored value is a day number from "1" to "7".
			ComboBox child = new ComboBox(this, calUserPrefsModel, name,
						"icsFirstDay", firstDayOfWeekValues[0]);
			child.setOptions(UWCUtils.getLocalizedOptionList(uwcResourceBundle,
																											 CAL_COMMON_PREFIX, UWCConstants.daysOfWeekNames,
																											 firstDayOfWeekValues));
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
			return child;
		}
    else if (name.equals(CHILD_WEEKEND_SUNDAY)) {
			// Checked only when pgKeys holds this box's own day number; setDefaultFieldValues puts
			// "0" there for days that are not weekend days.
			CheckBox child = new CheckBox(this, name, "1", "0",
													((String)pgKeys.get(name)).equals("1"));
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
			return child;
		}
    else if (name.equals(CHILD_WEEKEND_MONDAY)) {
			CheckBox child = new CheckBox(this, name, "2", "0",
													 ((String)pgKeys.get(name)).equals("2"));
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
			return child;
		}
    else if (name.equals(CHILD_WEEKEND_TUESDAY)) {
			CheckBox child = new CheckBox(this, name, "3", "0", 
                          ((String)pgKeys.get(name)).equals("3"));
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
			return child;
		}
    else if (name.equals(CHILD_WEEKEND_WEDNESDAY)) {
			CheckBox child = new CheckBox(this, name, "4", "0",
														 ((String)pgKeys.get(name)).equals("4"));
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
			return child;
		}
    else if (name.equals(CHILD_WEEKEND_THURSDAY)) {
			CheckBox child = new CheckBox(this, name, "5", "0", 
                     ((String)pgKeys.get(name)).equals("5"));
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
			return child;
		}
    else if (name.equals(CHILD_WEEKEND_FRIDAY)) {
			CheckBox child = new CheckBox(this, name, "6", "0",
													 ((String)pgKeys.get(name)).equals("6"));
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
			return child;
		}
    else if (name.equals(CHILD_WEEKEND_SATURDAY)) {
			CheckBox child = new CheckBox(this, name, "7", "0",
                     ((String)pgKeys.get(name)).equals("7"));
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
			return child;
		}

		else if (name.equals(CHILD_DONOT_DISPLAY_WEEKEND)) {
			// Inverted mapping onto ceIncludeWeekendInViews, so a checked box means weekends are
			// excluded from views.
			CheckBox child = new CheckBox(this, calUserPrefsModel, name,
						"ceIncludeWeekendInViews", "false", "true", true, null);
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
			return child;
		}

    else if (name.equals(CHILD_USE_CAL_TIMEZONE)) {
			// Bound to ceSingleCalendarTZID, posting "1" when checked and "0" otherwise.
			CheckBox child = new CheckBox(this, calUserPrefsModel, name,
						"ceSingleCalendarTZID", "1", "0", false, null);
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
			return child;
		}

    else if (name.equals(CHILD_SHOW_TIMESCALE)) {
			CheckBox child = new CheckBox(this, calUserPrefsModel, name,
						"ceAllCalendarTZIDs", "1", "0", false, null);
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
			return child;
		}

		else if (name.equals(CHILD_SEND_REMINDER)) {
			// Checked unless pgKeys holds "false", which setDefaultFieldValues stores when there
			// is no readable alarm start.
			CheckBox child = new CheckBox(this, name, "true", "false",
									!((String)pgKeys.get(name)).equalsIgnoreCase("false"));
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
			return child;
		}

		else if (name.equals(CHILD_REMINDER_EMAIL)) {
			TextField child = new TextField(this, calUserPrefsModel, name,
														"ceDefaultAlarmEmail", "");
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
			return child;
		}

		else if (name.equals(CHILD_REMINDER_TIME)) {
			// Seeded with the numeric part of the stored alarm, such as "30" for "PT30M"; this is
			// null when none was found.
			TextField child = new TextField(this, name, (String)pgKeys.get(name));
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
			return child;
		}

		else if (name.equals(CHILD_REMINDER_HOUR)) {
			// Seeded with the unit code from pgKeys, either "M", "H" or "D".
			ComboBox child = new ComboBox(this, name, (String)pgKeys.get(name));
			child.setOptions(UWCUtils.getLocalizedOptionList(uwcResourceBundle,
								CAL_OPTIONS_PREFIX, reminderHourNames, reminderHourValues));
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
			return child;
		}

    else if (name.equals(CHILD_SEND_NOTIFY)) {
      CheckBox child = new CheckBox(this, calUserPrefsModel, name,
              "ceNotifyEnable", "1", "0", false, null);
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
      return child;
    }

    else if (name.equals(CHILD_NOTIFY_EMAIL)) {
      TextField child = new TextField(this, calUserPrefsModel, name,
              "ceNotifyEmail", "");
      _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
      return child;
    }

    else if (name.equals(CHILD_MASTER_HEAD)) {
      // The master head gets the options help topic for this page.
      MasterHeadPageletView child = new MasterHeadPageletView(this, CHILD_MASTER_HEAD);
      child.setHelpContext("/options/topics.html");
      return child;
    } else if(name.equals(CHILD_ERRORPLUGIN)){
      return new UWCErrorPageletView(this,CHILD_ERRORPLUGIN);
    }
    // Reached only for names with no branch above.
    _calPrefsViewLogger.exiting(CLASS_NAME, "createChild()");
    return null;
  }
  
  
  
  /**
   * Initializes the calendar preferences once per model. A connectivity probe comes first so that
   * an unreachable store is sent to the server-misconfig error page. An initialization failure is
   * only recorded as a page session error code, and construction carries on.
   */
  private void checkAndInitializePrefsModel() {
    _calPrefsViewLogger.entering(CLASS_NAME, "checkAndInitializePrefsModel()");
    try  {
      if (!getCalUserPreferencesModel().getInitialized()) {
				//Call getCalStore() first just to check if theres connectivity to the server
				try {
					UWCUserHelper.getCalStore(getRequestContext(), true);
				} catch (UWCException ue) {
					if (_calPrefsViewLogger.isLoggable(Level.WARNING)) {
						_calPrefsViewLogger.warning("Could not Connect to Calendar Store: "+ ue.getMessage());
					}
          // Execution continues after this call returns, so initializeCalendarPreferences is still
          // attempted.
          UWCApplicationHelper.forwardToErrorPage(getRequestContext(), "server-misconfig");
				}
        getCalUserPreferencesModel().initializeCalendarPreferences();
      }
    } catch (UWCException ue) {
      if (_calPrefsViewLogger.isLoggable(Level.WARNING)) {
        _calPrefsViewLogger.warning("Could not Initialize Calendar User Prefs!: "
                      +ue.getMessage());
      }
      // These page session attributes are what the error pagelet shows; the same keys are written
      // by forwardToSelf and updatePreferences.
      setPageSessionAttribute("uwcpageerrortype",
                              "uwcerror");
      setPageSessionAttribute("uwcerrorcode",
         "uwc-calclient-error-option-fetch");
    } 
    _calPrefsViewLogger.exiting(CLASS_NAME, "checkAndInitializePrefsModel()");
  } 
  
  /**
   * Runs the base display first, then maps each stored event filter value onto its checkbox.
   * Values other than the four known statuses are ignored, and a null model or empty filter leaves
   * all four boxes unchecked.
   */
  public void beginDisplay(DisplayEvent event) throws ModelControlException {
    _calPrefsViewLogger.entering(CLASS_NAME, "beginDisplay()");
    super.beginDisplay(event);
    _calPrefsViewLogger.fine("SAI: Cheking is Anon");
    // The redirect call returns and the method continues, so the filter boxes are still set for
    // anonymous users.
    if(UWCUserHelper.isAnonymous(getRequestContext())){
      UWCApplicationHelper.redirectToDefaultView(getRequestContext(),false);
    }
    CalUserPreferencesModel calModel = getCalUserPreferencesModel();
    String[] eventFilterValues = null == calModel ? null : calModel.getEventFilter();
    
    if (null!= eventFilterValues && eventFilterValues.length > 0) {
      for(int i = 0; i < eventFilterValues.length; i++){
        if("accepted".equalsIgnoreCase(eventFilterValues[i]) ){
          ((CheckBox) getChild(CHILD_ACCEPTED_STAT_FILT)).setChecked(true);
        }else if("tentative".equalsIgnoreCase(eventFilterValues[i])){
          ((CheckBox) getChild(CHILD_TENTATIVE_STAT_FILT)).setChecked(true);
        }else if("declined".equalsIgnoreCase(eventFilterValues[i])){
          ((CheckBox) getChild(CHILD_DECLINED_STAT_FILT)).setChecked(true);
        }else if("needs-action".equalsIgnoreCase(eventFilterValues[i])){
          ((CheckBox) getChild(CHILD_NO_RESPONSE_STAT_FILT)).setChecked(true);
        }
      }
    }

    _calPrefsViewLogger.exiting(CLASS_NAME, "beginDisplay()");
  }

  /**
   * Handler for the Save button; all of the work is in updatePreferences.
   */
  public void handleSaveRequest(RequestInvocationEvent event)
    throws ServletException, IOException {
    _calPrefsViewLogger.entering(CLASS_NAME, "handleSaveRequest()");
    updatePreferences(event);
    _calPrefsViewLogger.exiting(CLASS_NAME, "handleSaveRequest()");
  }
  
  /**
   * Rejects a start hour equal to the end hour, such as "9" and "9", and an end hour before the
   * start, such as start "10" and end "9". Both values come from combo boxes whose options are "0"
   * to "23".
   */
  private void validateStartEndDay(RequestInvocationEvent event) 
                                                throws ServletException, IOException {
    _calPrefsViewLogger.entering(CLASS_NAME, "validateStartEndDay()");
		String startDayValue = (String) getDisplayFieldValue(CHILD_DAY_START_HOUR);
		String endDayValue = (String) getDisplayFieldValue(CHILD_DAY_END_HOUR);
		//Verify Day Start & End
		if (startDayValue.equalsIgnoreCase(endDayValue)) {
			if (_calPrefsViewLogger.isLoggable(Level.WARNING)) {
				_calPrefsViewLogger.warning("Values for Start and End day are same");
			}
      forwardToSelf("uwcerror", null,
                              "uwc-calclient-error-option-same-startend-day");
      return;
		} else if (Integer.parseInt(endDayValue) < Integer.parseInt(startDayValue)) {
			if (_calPrefsViewLogger.isLoggable(Level.WARNING)) {
				_calPrefsViewLogger.warning("End day is before Start day");
			}
      forwardToSelf("uwcerror", null,
                              "uwc-calclient-error-option-endday-before-startday");
      return;
		}
    _calPrefsViewLogger.exiting(CLASS_NAME, "validateStartEndDay()");
  }

  /**
   * When notifications are not enabled, nothing is checked. The bound ceNotifyEmail value goes to
   * the model through the field binding, not here.
   */
  private void validateAndSetEventNotification(RequestInvocationEvent event) 
                                                throws ServletException, IOException {
    _calPrefsViewLogger.entering(CLASS_NAME, "validateAndSetEventNotification()");
    String notifyEnableValue = (String) getDisplayFieldValue(CHILD_SEND_NOTIFY);
    _calPrefsViewLogger.log(Level.INFO, "Notify Enable Value: "+notifyEnableValue);

    // A notification email is required only when the flag is "1", the checked value. A null or
    // empty email then raises the empty-notify-email error.
    if (notifyEnableValue != null && notifyEnableValue.equals("1")) {
      String notifyEmail = (String)getDisplayFieldValue(CHILD_NOTIFY_EMAIL);
      if ( notifyEmail == null || notifyEmail.length() <= 0) {
        forwardToSelf("uwcerror", null,
                                "uwc-calclient-error-option-empty-notify-email");
        return;
      }
    }
    _calPrefsViewLogger.exiting(CLASS_NAME, "validateAndSetEventNotification()");
  }

  /**
   * When the reminder box posts "false", the alarm start is cleared. Otherwise the time and unit
   * are built into a duration and stored, and the email is then required. A null enable value
   * skips all of this.
   */
  private void validateAndSetEmailReminder(RequestInvocationEvent event) 
                                                throws ServletException, IOException {
    _calPrefsViewLogger.entering(CLASS_NAME, "validateAndSetEmailReminder()");
    String reminderEnable = (String) getDisplayFieldValue(CHILD_SEND_REMINDER);
    _calPrefsViewLogger.log(Level.INFO, "Reminder Enable Value: "+reminderEnable);

		if (reminderEnable != null) {
			if (reminderEnable.equalsIgnoreCase("false")) {
				// If Send Reminder is not enabled, set Default Alarm start to empty
				calUserPrefsModel.setValue("ceDefaultAlarmStart",
						"");
			} else {
				String reminderTimeStr = (String) getDisplayFieldValue(CHILD_REMINDER_TIME);
        String reminderEmail = (String) getDisplayFieldValue(CHILD_REMINDER_EMAIL);

        _calPrefsViewLogger.log(Level.INFO, "Reminder Time entered: "+reminderTimeStr);
        _calPrefsViewLogger.log(Level.INFO, "Reminder Email entered: "+reminderEmail);
        // An empty time stops here, before anything is written to the model.
        if (reminderTimeStr == null || reminderTimeStr.length() <= 0) {
					if (_calPrefsViewLogger.isLoggable(Level.WARNING)) {
						_calPrefsViewLogger.warning("No Reminder Time!");
					}
          forwardToSelf("uwcerror", null,
                                  "uwc-calclient-error-option-empty-reminder-time");
          return;
				} else {
					String hour = (String) getDisplayFieldValue(CHILD_REMINDER_HOUR);
          _calPrefsViewLogger.log(Level.INFO, "Reminder Hour set: "+ hour);
          String alarmStart = new String();
					// Days go before the T and hours or minutes after it. For example, "2" with
					// "D" gives "P2DT", "3" with "H" gives "PT3H", and "15" with "M" gives
					// "PT15M".
					if (hour.equalsIgnoreCase("D")) {
						alarmStart = "P" + reminderTimeStr + hour + "T";
					} else {
						alarmStart = "PT" + reminderTimeStr + hour;
					}
          _calPrefsViewLogger.log(Level.INFO, "Constructed Reminder Start Time: "+alarmStart);
          calUserPrefsModel.setValue("ceDefaultAlarmStart", alarmStart);

          // The email is checked after ceDefaultAlarmStart is already set in the model, so a
          // failure here leaves that value in the in-memory model without running the update.
          if (reminderEmail == null || reminderEmail.length() <= 0) {
            if (_calPrefsViewLogger.isLoggable(Level.WARNING)) {
              _calPrefsViewLogger.warning("No Reminder Email!");
            }
            forwardToSelf("uwcerror", null,
                                  "uwc-calclient-error-option-empty-reminder-email");
            return;
          }
        }
      }
    }
    _calPrefsViewLogger.exiting(CLASS_NAME, "validateAndSetEmailReminder()");
  }

  /**
   * Joins the posted day numbers of the checked weekend boxes into a comma list for ceWeekEndDays.
   * It rejects the case where every day is a weekend day and weekends are also hidden, since no
   * day would be left to show.
   */
  private void validateAndSetWeekendDays(RequestInvocationEvent event) 
          throws ServletException, IOException {
    _calPrefsViewLogger.entering(CLASS_NAME, "validateAndSetWeekendDays()");
    StringBuffer weekEndDaysBuffer = null;
    String weekEndValue = new String();
    weekEndDaysBuffer = new StringBuffer("");

		// Unchecked boxes post "0" and are skipped. For example, Sunday and Saturday checked give
		// the buffer "1,7,".
		for (int i = 0; i < weekendElementNamesArray.length; i++) {
			String weekendDay = (String) getDisplayFieldValue(weekendElementNamesArray[i]);
      _calPrefsViewLogger.log(Level.INFO, "Weekend Day: " + 
                        weekendElementNamesArray[i]+" Value set by user: "+weekendDay);
			if (weekendDay != null && !weekendDay.equalsIgnoreCase("0")) {
				weekEndDaysBuffer.append(weekendDay + ",");
			}
		}
    if (weekEndDaysBuffer != null && weekEndDaysBuffer.length() > 0) {
      _calPrefsViewLogger.log(Level.INFO, "Constructed Values for weekend days: "
                  +weekEndDaysBuffer);
      // Removes the trailing comma, so "1,7," becomes "1,7". With no box checked the value stays
      // empty, and an empty string is stored.
      weekEndValue = new String(weekEndDaysBuffer.substring(0, weekEndDaysBuffer.length() - 1));
      _calPrefsViewLogger.log(Level.INFO, "Value to be set for weekend days: "
                  +weekEndValue);
    }
    // The posted value is "false" when the do-not-display box is checked, because of its inverted
    // mapping.
    String showWeekends = (String) getDisplayFieldValue(CHILD_DONOT_DISPLAY_WEEKEND);
    if(_calPrefsViewLogger.isLoggable(Level.FINE)){
      _calPrefsViewLogger.fine("Should show weekends? "+showWeekends);
    }
    // All seven boxes give exactly "1,2,3,4,5,6,7", since the loop runs from Sunday to Saturday.
    if (showWeekends != null && showWeekends.equalsIgnoreCase("false") && weekEndValue.equals(ALL_WEEKEND_VALUE)) {
      if (_calPrefsViewLogger.isLoggable(Level.WARNING)) {
        _calPrefsViewLogger.warning("User Selected all days as weekends and the no-display-weekend Option");
      }
      forwardToSelf("uwcerror", null,
                      "uwc-calclient-error-option-no-weekday-to-display");
      return;
    }

    calUserPrefsModel.setValue("ceWeekEndDays", weekEndValue);
		_calPrefsViewLogger.exiting(CLASS_NAME, "validateAndSetWeekendDays()");
  }

  /**
   * Rebuilds the filter from the four status boxes in a fixed order, accepted, tentative, declined
   * and needs-action, using the same strings beginDisplay reads back. With nothing checked, an
   * empty array is stored.
   */
  private void setCalEventFilter(RequestInvocationEvent event)
                                                throws ServletException, IOException {
    ArrayList selFilFlagsList = new ArrayList();
    if(getDisplayFieldBooleanValue(CHILD_ACCEPTED_STAT_FILT)){
      selFilFlagsList.add("accepted");
      if(_calPrefsViewLogger.isLoggable(Level.FINE)){
        _calPrefsViewLogger.fine("Event Status Filter: Accept filter added");
      }
    }
    if(getDisplayFieldBooleanValue(CHILD_TENTATIVE_STAT_FILT)){
      selFilFlagsList.add("tentative");
      if(_calPrefsViewLogger.isLoggable(Level.FINE)){
        _calPrefsViewLogger.fine("Event Status Filter: Accept filter added");
      }
    }
    if(getDisplayFieldBooleanValue(CHILD_DECLINED_STAT_FILT)){
      selFilFlagsList.add("declined");
      if(_calPrefsViewLogger.isLoggable(Level.FINE)){
        _calPrefsViewLogger.fine("Event Status Filter: Accept filter added");
      }
    }
    if(getDisplayFieldBooleanValue(CHILD_NO_RESPONSE_STAT_FILT)){
      selFilFlagsList.add("needs-action");
      if(_calPrefsViewLogger.isLoggable(Level.FINE)){
        _calPrefsViewLogger.fine("Event Status Filter: Accept filter added");
      }
    }
    calUserPrefsModel.setEventFilter((String[])selFilFlagsList.toArray(UWCConstants.ZERO_STRING_ARRAY));
  }

  /*
   * Method: updatePreferences
   * This method uses the calUserPrefsModel obj to do the actual updation of
   * the cal user prefs
   */

  private void updatePreferences(RequestInvocationEvent event) 
                                                throws ServletException, IOException {
    _calPrefsViewLogger.entering(CLASS_NAME, "updatePreferences()");

    // Only an "overview" default needs this copy, because in that case the view box is not bound
    // to the model.
    String defaultView = calUserPrefsModel.getDefaultView();
    
    if (defaultView != null && defaultView.equalsIgnoreCase(OVERVIEW_VIEW)) {
      String selectedView = (String)getDisplayFieldValue(CHILD_DEFAULT_CAL_VIEW);
      if (selectedView != null) {
        calUserPrefsModel.setDefaultView(selectedView);
      }
    }

    // The validators run in this order. Each one that finds a problem sets the error type and code
    // through forwardToSelf, and nothing further runs. Otherwise the event filter and the model
    // update below run, and on success the update sets its own page session message.
    validationFailed = false;
    validateStartEndDay(event);
    if (validationFailed) return;
    
    validateAndSetWeekendDays(event);
    if (validationFailed) return;
    
    //If the email reminder is enabled, also set the start time and time unit
    validateAndSetEmailReminder(event);
    if (validationFailed) return;

    //check the email for event notification
    validateAndSetEventNotification(event);
    if (validationFailed) return;
    //set the selected event status filter values for which the user requests the service.
    setCalEventFilter(event);
    // Reached only when every validator passed; a failed store update records the error code
    // instead of the success code.
    try {
      calUserPrefsModel.updateCalendarUserPrefs();
      if(_calPrefsViewLogger.isLoggable(Level.INFO)){
        _calPrefsViewLogger.info("Successfull updated the preferences!");
      }
      setPageSessionAttribute("uwcpageerrortype", 
                              "uwcinfo");
      setPageSessionAttribute("uwcerrorcode", 
                      "uwc-calclient-success-option-update");
    }
    catch (UWCException ue) {
      if (_calPrefsViewLogger.isLoggable(Level.WARNING)) {
        _calPrefsViewLogger.warning("Updation of User Options Failed: + "
                      +ue.getMessage());
      }
      if(_calPrefsViewLogger.isLoggable(Level.FINE)){
        _calPrefsViewLogger.fine("Setting the Error type and Error message Key in Page Session");
      }
      setPageSessionAttribute("uwcpageerrortype", 
                              "uwcerror");
      setPageSessionAttribute("uwcerrorcode", 
                      "uwc-calclient-error-option-update");
    }
    _calPrefsViewLogger.exiting(CLASS_NAME, "updatePreferences()");
    // Forwards once here after a completed save. Failed validation paths have already forwarded
    // inside forwardToSelf and returned before this point.
    forwardTo();
  }

  /**
   * Caches the model from the request context on first use; later calls return the same instance.
   */
  private CalUserPreferencesModel getCalUserPreferencesModel() {
    _calPrefsViewLogger.entering(CLASS_NAME, "getCalUserPreferencesModel()");
    if (null != calUserPrefsModel) {
      _calPrefsViewLogger.exiting(CLASS_NAME, "getCalUserPreferencesModel()");
      return calUserPrefsModel;
    }
    calUserPrefsModel = UWCUserHelper.getCalUserPrefModel(getRequestContext());
    _calPrefsViewLogger.exiting(CLASS_NAME, "getCalUserPreferencesModel()");
    return calUserPrefsModel;
  }

  /**
   * Lazily fetched and cached; createChild reads only its time format.
   */
  private UserPreferencesModel getUserPreferencesModel() {
    _calPrefsViewLogger.entering(CLASS_NAME, "getUserPreferencesModel()");
    if (null != userPrefsModel) {
      _calPrefsViewLogger.exiting(CLASS_NAME, "getUserPreferencesModel()");
      return userPrefsModel;
    }
    userPrefsModel = UWCUserHelper.getUserPrefModel(getRequestContext());
    _calPrefsViewLogger.exiting(CLASS_NAME, "getUserPreferencesModel()");
    return userPrefsModel;
  }

  /**
   * Cached after the first success. On failure, null is returned and the field stays null, so each
   * later call tries again and option lists are built with a null bundle.
   */
  private UWCPreferences getUWCResourceBundle() {
    _calPrefsViewLogger.entering(CLASS_NAME, "getUWCResourceBundle()");
    if (null != uwcResourceBundle) {
      return uwcResourceBundle;
    }
    try {
			uwcResourceBundle =
				UWCUserHelper.getResourceBundle(getRequestContext());
      _calPrefsViewLogger.exiting(CLASS_NAME, "getUWCResourceBundle()");
      return uwcResourceBundle;
    } catch (UWCException ue) {
      if (_calPrefsViewLogger.isLoggable(Level.WARNING)) {
        _calPrefsViewLogger.warning("Could not obtain Resource Bundle!");
      }
      return null;
    }
  }

  /**
   * Fills pgKeys from the stored preferences: the seven weekend boxes get "0" or their day number,
   * and the three reminder fields get their enable flag, time and unit.
   */
  private void setDefaultFieldValues() {
    _calPrefsViewLogger.entering(CLASS_NAME, "setDefaultFieldValues()");

    String weekendElm;
    Duration alarmObj = null;
		// Every weekend box gets "0" first, so createChild never sees a missing entry for one of
		// them.
		for (int i = 0; i < weekendElementNamesArray.length; i++) {
			pgKeys.put(weekendElementNamesArray[i], "0");
		}
		String weekendDayVal = calUserPrefsModel.getWeekendDays();
    if (weekendDayVal != null) {
      _calPrefsViewLogger.log(Level.INFO, "cal user pref: ceWeekEndDays : "+weekendDayVal);

			// Each listed day number from "1" to "7" marks its box. For example, "1,7" gives
			// Sunday "1" and Saturday "7", and any other token is ignored.
			String []weekEndDays = UWCUtils.parseDelimiterSeperatedString(weekendDayVal, ",");
			if (weekEndDays != null && weekEndDays.length > 0) {
				for (int i = 0; i < weekEndDays.length; i++) {
          _calPrefsViewLogger.log(Level.INFO, "weekend day: "+weekEndDays[i]);
					if (weekEndDays[i].equalsIgnoreCase("1")) {
						weekendElm = CHILD_WEEKEND_SUNDAY;
						pgKeys.put(weekendElm, "1");
					} else if (weekEndDays[i].equalsIgnoreCase("2")) {
						weekendElm = CHILD_WEEKEND_MONDAY;
						pgKeys.put(weekendElm, "2");
					} else if (weekEndDays[i].equalsIgnoreCase("3")) {
						weekendElm = CHILD_WEEKEND_TUESDAY;
						pgKeys.put(weekendElm, "3");
					} else if (weekEndDays[i].equalsIgnoreCase("4")) {
						weekendElm = CHILD_WEEKEND_WEDNESDAY;
						pgKeys.put(weekendElm, "4");
					} else if (weekEndDays[i].equalsIgnoreCase("5")) {
						weekendElm = CHILD_WEEKEND_THURSDAY;
						pgKeys.put(weekendElm, "5");
					} else if (weekEndDays[i].equalsIgnoreCase("6")) {
						weekendElm = CHILD_WEEKEND_FRIDAY;
						pgKeys.put(weekendElm, "6");
					} else if (weekEndDays[i].equalsIgnoreCase("7")) {
						weekendElm = CHILD_WEEKEND_SATURDAY;
						pgKeys.put(weekendElm, "7");
					}
				}
			}
		}
    // A non-null alarm start marks the reminder as enabled before the duration is parsed, so a
    // parse failure has to switch the flag back below.
    String prefVal = calUserPrefsModel.getDefaultAlarmStart();
    if (prefVal != null) {
      _calPrefsViewLogger.log(Level.INFO, "cal user pref: ceDefaultAlarmStart : "+prefVal);
			pgKeys.put(CHILD_SEND_REMINDER, "true");

      // A Duration that fails to parse leaves alarmObj null, and the else branch below then resets
      // all three reminder keys.
      try {
        alarmObj = new Duration(prefVal);
      }
      catch (PropertiesException we) {
        pgKeys.put(CHILD_REMINDER_TIME, null);
        pgKeys.put(CHILD_REMINDER_HOUR, reminderHourValues[0]);
      }catch (IllegalArgumentException e){
        pgKeys.put(CHILD_REMINDER_TIME, null);
        pgKeys.put(CHILD_REMINDER_HOUR, reminderHourValues[0]);
      }

      if (alarmObj != null) {
        // The largest nonzero unit wins. For example, "PT30M" gives "30" and "M", and a duration
        // with days greater than zero gives the day count and "D". If all three units are zero, no
        // time or unit key is written and createChild gets null for both.
        if (alarmObj.getDays() > 0) {
          pgKeys.put(CHILD_REMINDER_TIME, Integer.toString(alarmObj.getDays()));
          pgKeys.put(CHILD_REMINDER_HOUR, reminderHourValues[2]);
        } else if (alarmObj.getHours() > 0) {
          pgKeys.put(CHILD_REMINDER_TIME, Integer.toString(alarmObj.getHours()));
          pgKeys.put(CHILD_REMINDER_HOUR, reminderHourValues[1]);
        } else if (alarmObj.getMinutes() > 0) {
          pgKeys.put(CHILD_REMINDER_TIME, Integer.toString(alarmObj.getMinutes()));
          pgKeys.put(CHILD_REMINDER_HOUR, reminderHourValues[0]);
        }
      } else {
        _calPrefsViewLogger.log(Level.INFO, "No Alarm object!");
        pgKeys.put(CHILD_SEND_REMINDER, "false");
        pgKeys.put(CHILD_REMINDER_TIME, null);
        pgKeys.put(CHILD_REMINDER_HOUR, reminderHourValues[0]);
      }
    } else {
      _calPrefsViewLogger.log(Level.INFO, "cal user pref: ceDefaultAlarmStart : "+prefVal);
 			pgKeys.put(CHILD_SEND_REMINDER, "false");
			pgKeys.put(CHILD_REMINDER_TIME, null);
			pgKeys.put(CHILD_REMINDER_HOUR, reminderHourValues[0]);
    }

    _calPrefsViewLogger.exiting(CLASS_NAME, "setDefaultFieldValues()");
  }

  /**
   * Stores whichever of the error type, code and message key are non-null, then sets
   * validationFailed and forwards. A null message key leaves any earlier key in the page session.
   */
  private void forwardToSelf(String errorType, String errorMsgKey, String errorCode) {
    _calPrefsViewLogger.entering(CLASS_NAME, "forwardToSelf()");
    if (null != errorType) {
      setPageSessionAttribute("uwcpageerrortype", errorType);
    }
    if (null != errorCode) {
      setPageSessionAttribute("uwcerrorcode", errorCode);
    }
    if (null != errorMsgKey) {
      setPageSessionAttribute("uwcerrormsgkey", errorMsgKey);
    }
    if (_calPrefsViewLogger.isLoggable(Level.WARNING)) {
      _calPrefsViewLogger.warning("errorPlugin: forwardTo with ERROR TYPE: "+errorType+
            "  ERROR CODE: "+errorCode +"  ERROR MSG KEY: "+errorMsgKey);
    }
    // Must be set here, because validators return nothing and updatePreferences checks only this
    // flag before going on.
    validationFailed = true;
    forwardTo();    
    _calPrefsViewLogger.exiting(CLASS_NAME, "forwardToSelf()");
  }

  /**
   * Display hook for content shown when the user has mail service; it returns the result of the
   * mail-enabled check.
   */
  public boolean beginMailTabDisplay(ChildDisplayEvent event) {
    _calPrefsViewLogger.entering(CLASS_NAME, "beginMailServiceEnabled()");
    boolean isMailEnabled = UWCUserHelper.isMailEnabled(getRequestContext());
    if(_calPrefsViewLogger.isLoggable(Level.INFO)){
      _calPrefsViewLogger.info("Is Mail Enabled? "+isMailEnabled);
    }
    _calPrefsViewLogger.exiting(CLASS_NAME, "beginMailServiceEnabled()");
    return isMailEnabled;
  }

  /**
   * Returns the opposite of the same mail-enabled check used by beginMailTabDisplay.
   */
  public boolean beginNoMailTabDisplay(ChildDisplayEvent event) {
    return (!UWCUserHelper.isMailEnabled(getRequestContext()));
  }
  
  static {
    // Assigns the class logger for the calclient view category; the constructor and every method
    // log through it.
    _calPrefsViewLogger = UWCLogger.getLogger(
            "uwc.calclient.view");
  }
}
