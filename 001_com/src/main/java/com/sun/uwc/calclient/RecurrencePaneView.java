/*
 * Drives a form pane for choosing how a calendar entry repeats: it turns an RFC 2445 recurrence
 * rule into form field values for display, and turns the submitted field values back into a rule.
 * On display, beginDisplay first loads any pattern and context date saved in the parent's page
 * session. initializeDummyData and initializeDisplayData then fill _fieldsDataMap and the section
 * flags, which createChild and the begin...Display methods read. Picking a new frequency runs
 * handleFrequencySelectionRequest, which puts in a default rule, saves state to the page session
 * and forwards back to the parent page. Callers read the result through getRecurrenceObj, which
 * rebuilds the rule from the children and throws UWCException on bad input.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.RequestHandlingViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBean;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.JspChildDisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.meltatra.jato.view.html.Button;
import com.meltatra.jato.view.html.CheckBox;
import com.meltatra.jato.view.html.ComboBox;
import com.meltatra.jato.view.html.HiddenField;
import com.meltatra.jato.view.html.HtmlDisplayFieldBase;
import com.meltatra.jato.view.html.OptionList;
import com.meltatra.jato.view.html.RadioButtonGroup;
import com.meltatra.jato.view.html.TextField;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.RecurrencePattern;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalUserPreferencesModel;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 * Implements recurrence pane for  ViewBeans.
 */
public class RecurrencePaneView extends RequestHandlingViewBase {

    //main frequencies
    private static final String DEFAULT_FREQUENCY = "DOES_NOT_RECUR";
    /**
     * These frequency strings are compared both with the frequency combo box value and with
     * RecurrencePattern.getFrequency(), so they must equal the FREQ names written into the rule
     * strings built below.
     */
    private static final String DAILY_FREQUENCY = "DAILY";
    private static final String WEEKLY_FREQUENCY = "WEEKLY";
    private static final String MONTHLY_FREQUENCY = "MONTHLY";
    private static final String YEARLY_FREQUENCY = "YEARLY";
  
    //frequencies
    private static final String [] frequencyNames = { "doesNotRecur", "dailyRecurring", "weeklyRecurring","monthlyRecurring","yearlyRecurring"};
    /**
     * Parallel to frequencyNames: createChild pairs the localized label for frequencyNames[i] with
     * frequencyValues[i], so both arrays must keep the same order and length.
     */
    private static final String [] frequencyValues = { "DOES_NOT_RECUR", "DAILY", "WEEKLY","MONTHLY","YEARLY"};
    /**
     * Localization key suffixes for the ordinal choices; createChild looks each one up with the
     * "uwc-calclient-recurrence-" prefix and pairs it with rpatValues in the same position.
     */
    private static final String [] rpatNames = {"first", "second", "third", "fourth","last" };
    /**
     * Ordinal prefixes for a BYDAY entry. The chosen value is joined to a weekday code, so "2"
     * with "TU" gives "2TU" and "-1" with "FR" gives "-1FR". initializeDisplayData splits such
     * entries back into these two parts.
     */
    private static final String [] rpatValues = { "1", "2", "3","4","-1" };
    /**
     * Two-letter weekday codes, Sunday first, used as option values for the monthly and yearly
     * weekday combos and as the BYDAY codes in built rules.
     */
    private static final String [] daysOfWeekValues = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
    /**
     * Indexed in two ways: by the user's first-day preference parsed as an integer, so 0 gives
     * "SU" and 1 gives "MO", and by java.util.Calendar DAY_OF_WEEK minus one in
     * initializeDummyData.
     */
    private static final String [] weekStartValues = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
     
    // Display values
    private static final String  FIRST = "first";
    private static final String  SECOND = "second";
    private static final String  THIRD = "third";
    private static final String  FOURTH = "fourth";
    private static final String  LAST = "last";
    
    // RecurrencePane has special strings for days in a week
    public static final String SUNDAY = "sunday";
    public static final String MONDAY = "monday";
    public static final String TUESDAY = "tuesday";
    public static final String WEDNESDAY = "wednesday";
    public static final String THURSDAY = "thursday";
    public static final String FRIDAY = "friday";
    public static final String SATURDAY = "saturday";
   
    //Children defined in recurrencePane.jsp
    public static final String CHILD_COMBO_FREQUENCY = "select_frequency";
    public static final String CHILD_FREQUENCY_SELECTION = "FrequencySelection";
   
    // Daily 
    public static final String CHILD_RADIO_DAILY = "radio_daily";
    public static final String CHILD_TEXT_DAY_INTERVAL_VALUE = "day_interval_value";
    
    //Weekly
    public static final String CHILD_TEXT_REPEAT_WEEK_INTERVAL = "week_interval_value";
    /**
     * Each checkbox child name doubles as its key in _fieldsDataMap, and the value stored under it
     * is the string "true" or "false", which createChild turns into the checkbox's initial state.
     */
    public static final String CHILD_CHECKBOX_SUNDAY = "sunday";
    public static final String CHILD_CHECKBOX_MONDAY = "monday";
    public static final String CHILD_CHECKBOX_TUESDAY = "tuesday";
    public static final String CHILD_CHECKBOX_WEDNESDAY = "wednesday";
    public static final String CHILD_CHECKBOX_THURSDAY = "thursday";
    public static final String CHILD_CHECKBOX_FRIDAY = "friday";
    public static final String CHILD_CHECKBOX_SATURDAY = "saturday";
   
    //Monthly
    public static final String CHILD_RADIO_MONTHLY = "radio_monthly";
    public static final String CHILD_TEXT_MONTHLY_DAY_VALUE = "monthlydayvalue";
    public static final String CHILD_TEXT_MONTHLY_MONTH_VALUE = "monthlymonthvalue";
    public static final String CHILD_COMBO_REPEAT_MONTH_PATTERN_VALUE = "select_monthpatternvalue";
    public static final String CHILD_COMBO_REPEAT_MONTH_DAY_VALUE = "select_monthdayvalue";
    public static final String CHILD_TEXT_REPEAT_MONTH_INTERVAL_VALUE = "monthintervalvalue";
    
    //Yearly
    public static final String CHILD_RADIO_YEARLY = "radio_yearly";
    public static final String CHILD_COMBO_YEARLY_DAY_VALUE = "select_yearlydayvalue";
    public static final String CHILD_COMBO_YEARLY_MONTH_VALUE = "select_yearlymonthvalue";
    public static final String CHILD_COMBO_REPEAT_YEAR_PATTERN_VALUE = "select_yearpatternvalue";
    public static final String CHILD_COMBO_REPEAT_YEAR_DAY_VALUE = "select_yeardayvalue";
    public static final String CHILD_COMBO_REPEAT_YEAR_MONTH_VALUE = "select_yearmonthvalue";
   
    //End until or date
    public static final String CHILD_TEXT_COUNT_VALUE = "countvalue";
    public static final String CHILD_RADIO_UNTIL = "radio_until";
    public static final String CHILD_COMBO_UNTIL_YEAR = "select_untilyear";
    public static final String CHILD_COMBO_UNTIL_MONTH = "select_untilmonth";
    public static final String CHILD_COMBO_UNTIL_DAY = "select_untilday";

    // Flag if recurrence has been modified or not.
    public static final String CHILD_HAS_RECURRENCE_CHANGED = "hasRecurrenceChanged";

    private static Logger _calLogger = UWCLogger.getLogger("uwc.calclient");

    //data
    private HashMap _fieldsDataMap = new HashMap(); // calculated from rpat
    /**
     * The pattern being shown or built. It is set by setRecurrence, replaced from the page session
     * in beginDisplay, reset by handleFrequencySelectionRequest, and rebuilt by getRecurrenceObj.
     * A null value means no recurrence.
     */
    private RecurrencePattern _recurrencePat = null;
    /**
     * Section flags set by initializeDisplayData. For the non-recurring case and each of the four
     * known frequencies, exactly one of these five is true; the matching begin...Display methods
     * return them to choose which JSP section appears.
     */
    private boolean isNonRecurring = true;
    private boolean isDaily = false;
    private boolean isWeekly = false;
    private boolean isMonthly = false;
    private boolean isYearly = false;
    /**
     * True for any recurring frequency, so the end-condition section is shown only when the entry
     * repeats.
     */
    private boolean showEnd = false;
    /**
     * The date from which the dummy defaults are derived: day, month, year and weekday. It comes
     * from setContextDate or the DATETIME page session attribute; otherwise it falls back to the
     * current time.
     */
    private DateTime currentDate = null;
            
    /**
     * Radio options with empty labels. Only the values "1" and "2" matter, because they are what
     * assembleRecurrenceObj compares and what the PatternOpt writers test. These static instances
     * are shared by every pane.
     */
    private static final OptionList dailyOptions = new OptionList(new String[] {"",""}, new String[] {"1","2"});
    private static final OptionList monthlyOptions = new OptionList(new String[] {"",""}, new String[] {"1","2"});
    private static final OptionList yearlyOptions = new OptionList(new String[] {"",""}, new String[] {"1","2"});
    /**
     * End condition choices: "1" ends after a count of occurrences, "2" ends on an until date, and
     * "3" has no end.
     */
    private static final OptionList untilOptions = new OptionList(new String[] {"","",""}, new String[] {"1","2","3"});
    
    private static final String RECURRENCE_PANE_CLASS="RecurrencePane";
    
    /**
     * Defaults that agree with the INTERVAL=1 and COUNT=5 in the default rules below;
     * initializeDummyData uses the same "1" and "5" for the text fields.
     */
    private static final String DEFAULT_INTERVAL = "1";
    private static final String DEFAULT_COUNT = "5";
    /**
     * Rule bodies used when the user picks a frequency. handleFrequencySelectionRequest puts
     * "RRULE:" in front of them and, for monthly and yearly, adds a BYMONTHDAY or BYMONTH part.
     */
    private static final String DEFAULT_DAILY_RECURRENCE = "FREQ=DAILY;INTERVAL=1;COUNT=5";
    private static final String DEFAULT_WEEKLY_RECURRENCE = "FREQ=WEEKLY;INTERVAL=1;COUNT=5";
    private static final String DEFAULT_MONTHLY_RECURRENCE = "FREQ=MONTHLY;INTERVAL=1;COUNT=5";
    private static final String DEFAULT_YEARLY_RECURRENCE = "FREQ=YEARLY;INTERVAL=1;COUNT=5";

    /**
     * Page session attribute names on the parent view bean. The pattern is stored as RFC 2445 text
     * and the context date as ISO 8601 text, so both survive the round trip to the browser and
     * back.
     */
    private static final String PAGESESSION_RECURRENCE = "RECURRENCE";
    private static final String PAGESESSION_DATETIME = "DATETIME";
    
     /**
     * Class constructor 
     *
     * @param parent This views parent view
     * @param name The name for this view
     */
    public RecurrencePaneView(View parent, String name) {
        // Children are only registered here. createChild builds each one lazily when it is first
        // requested, reading its initial value from _fieldsDataMap at that moment.
        super(parent, name);
        registerChildren();
    }

    /**
     * Lazily filled class caches. The first registerChild call for a kind of widget loads its
     * class through loadClass, and later calls reuse the cached Class.
     */
    static Class buttonClass;
    static Class comboBoxClass;
    static Class radioButtonGroupClass;
    static Class textFieldClass;
    static Class checkBoxClass;
    static Class hiddenFieldClass;

    /**
     * Registers one child for each name constant. Every name registered here needs a matching
     * branch in createChild, because createChild returns null for names it does not recognize.
     */
    protected void registerChildren() {
        _calLogger.fine("registering children.... ");
        registerChild(CHILD_FREQUENCY_SELECTION, buttonClass == null ?
			(buttonClass = loadClass("com.meltatra.jato.view.html.Button")) : buttonClass);
        registerChild(CHILD_COMBO_FREQUENCY, comboBoxClass == null ?
			(comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_RADIO_DAILY, radioButtonGroupClass == null ?
			(radioButtonGroupClass = loadClass("com.meltatra.jato.view.html.RadioButtonGroup")) : radioButtonGroupClass);
        registerChild(CHILD_TEXT_DAY_INTERVAL_VALUE, textFieldClass == null ?
			(textFieldClass = loadClass("com.meltatra.jato.view.html.TextField")) : textFieldClass);
        registerChild(CHILD_TEXT_REPEAT_WEEK_INTERVAL, textFieldClass == null ?
			(textFieldClass = loadClass("com.meltatra.jato.view.html.TextField")) : textFieldClass);
        registerChild(CHILD_CHECKBOX_SUNDAY, checkBoxClass == null ?
			(checkBoxClass = loadClass("com.meltatra.jato.view.html.CheckBox")) : checkBoxClass);
        registerChild(CHILD_CHECKBOX_MONDAY, checkBoxClass == null ?
			(checkBoxClass = loadClass("com.meltatra.jato.view.html.CheckBox")) : checkBoxClass);
        registerChild(CHILD_CHECKBOX_TUESDAY, checkBoxClass == null ?
			(checkBoxClass = loadClass("com.meltatra.jato.view.html.CheckBox")) : checkBoxClass);
        registerChild(CHILD_CHECKBOX_WEDNESDAY, checkBoxClass == null ?
			(checkBoxClass = loadClass("com.meltatra.jato.view.html.CheckBox")) : checkBoxClass);
        registerChild(CHILD_CHECKBOX_THURSDAY, checkBoxClass == null ?
			(checkBoxClass = loadClass("com.meltatra.jato.view.html.CheckBox")) : checkBoxClass);
        registerChild(CHILD_CHECKBOX_FRIDAY, checkBoxClass == null ?
			(checkBoxClass = loadClass("com.meltatra.jato.view.html.CheckBox")) : checkBoxClass);
        registerChild(CHILD_CHECKBOX_SATURDAY, checkBoxClass == null ?
			(checkBoxClass = loadClass("com.meltatra.jato.view.html.CheckBox")) : checkBoxClass);
        registerChild(CHILD_RADIO_MONTHLY, radioButtonGroupClass == null ?
			(radioButtonGroupClass = loadClass("com.meltatra.jato.view.html.RadioButtonGroup")) : radioButtonGroupClass);
        registerChild(CHILD_TEXT_MONTHLY_DAY_VALUE, textFieldClass == null ?
			(textFieldClass = loadClass("com.meltatra.jato.view.html.TextField")) : textFieldClass);
        registerChild(CHILD_TEXT_MONTHLY_MONTH_VALUE, textFieldClass == null ?
			(textFieldClass = loadClass("com.meltatra.jato.view.html.TextField")) : textFieldClass);
        registerChild(CHILD_COMBO_REPEAT_MONTH_PATTERN_VALUE, comboBoxClass == null ?
			(comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_COMBO_REPEAT_MONTH_DAY_VALUE, comboBoxClass == null ?
			(comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_TEXT_REPEAT_MONTH_INTERVAL_VALUE, comboBoxClass == null ?
			(comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_RADIO_YEARLY, radioButtonGroupClass == null ?
			(radioButtonGroupClass = loadClass("com.meltatra.jato.view.html.RadioButtonGroup")) : radioButtonGroupClass);
        registerChild(CHILD_COMBO_YEARLY_DAY_VALUE, comboBoxClass == null ?
			(comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_COMBO_YEARLY_MONTH_VALUE, comboBoxClass == null ?
			(comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_COMBO_REPEAT_YEAR_PATTERN_VALUE, comboBoxClass == null ?
			(comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_COMBO_REPEAT_YEAR_DAY_VALUE, comboBoxClass == null ?
			(comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_COMBO_REPEAT_YEAR_MONTH_VALUE, comboBoxClass == null ?
			(comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_RADIO_UNTIL, radioButtonGroupClass == null ?
			(radioButtonGroupClass = loadClass("com.meltatra.jato.view.html.RadioButtonGroup")) : radioButtonGroupClass);
        registerChild(CHILD_TEXT_COUNT_VALUE, textFieldClass == null ?
			(textFieldClass = loadClass("com.meltatra.jato.view.html.TextField")) : textFieldClass);
        registerChild(CHILD_COMBO_UNTIL_MONTH, comboBoxClass == null ?
			(comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_COMBO_UNTIL_DAY, comboBoxClass == null ?
			(comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_COMBO_UNTIL_YEAR, comboBoxClass == null ?
			(comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        // The hidden flag child is registered like the form widgets, so
        // handleFrequencySelectionRequest can set it through getChild.
        registerChild(CHILD_HAS_RECURRENCE_CHANGED, hiddenFieldClass == null ?
			(hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")) : hiddenFieldClass);
        _calLogger.fine("registering children.... complete ");
    }
    
    /**
     * Builds the named child from _fieldsDataMap. A child is made once and then reused, so map
     * values written after it exists do not reach it; for that reason the weekly branch of
     * initializeDisplayData sets the checkbox state on the children directly.
     */
    protected View createChild(String name) {

        _calLogger.fine("create child name is.. " + name);

        if (name.equals(CHILD_COMBO_FREQUENCY)) {
            ComboBox localeId = new ComboBox(this,name,(String)_fieldsDataMap.get(CHILD_COMBO_FREQUENCY));
            // Labels come from the user's localized resources, looked up as the prefix plus each
            // frequency name; the option values stay the fixed FREQ strings that the rest of the
            // class compares.
            String[] names = UWCUserHelper.getLocalizedLabels(getRequestContext(),
                                   frequencyNames, "uwc-calclient-recurrence-");
            localeId.setOptions(new OptionList(names,frequencyValues));
            return (View)localeId;
        }

        if (name.equals(CHILD_FREQUENCY_SELECTION)) {
            _calLogger.fine("create chil "+name);
            // The frequency button starts with no value; submitting it invokes
            // handleFrequencySelectionRequest.
            return new Button(this,name,null);
        }

        if (name.equals(CHILD_RADIO_DAILY)) {
            // The initial selection comes from the map, as "1" for every N days or "2" for
            // weekdays, and is null when initializeDisplayData did not reach the daily branch.
            RadioButtonGroup  rbg = new RadioButtonGroup(this,name,(String)_fieldsDataMap.get(CHILD_RADIO_DAILY));
            rbg.setOptions(dailyOptions);
            return rbg;
        }

        if (name.equals(CHILD_TEXT_DAY_INTERVAL_VALUE)) {
            _calLogger.fine("create chil "+name);
            return new TextField(this,name,(String)_fieldsDataMap.get(CHILD_TEXT_DAY_INTERVAL_VALUE));
        }

        if (name.equals(CHILD_TEXT_REPEAT_WEEK_INTERVAL)) {
            _calLogger.fine("create chil "+name);
            return new TextField(this,name,(String)_fieldsDataMap.get(CHILD_TEXT_REPEAT_WEEK_INTERVAL));
        }

        if (name.equals(CHILD_CHECKBOX_SUNDAY)) {
            _calLogger.fine(" create chil "+name);
            // Boolean.valueOf returns false for null, so a day missing from the map starts
            // unchecked. Only the exact text "true", ignoring case, checks the box.
            Boolean bool = Boolean.valueOf((String)_fieldsDataMap.get(CHILD_CHECKBOX_SUNDAY));
            // The checkbox submits "true" when checked and "false" otherwise;
            // assembleRecurrenceObj reads it through isChecked.
            return new CheckBox(this, name, "true", "false", bool.booleanValue());
        }

        if (name.equals(CHILD_CHECKBOX_MONDAY)) {
            _calLogger.fine(" create chil "+name);
            Boolean bool = Boolean.valueOf((String)_fieldsDataMap.get(CHILD_CHECKBOX_MONDAY));
            return new CheckBox(this, name, "true", "false", bool.booleanValue());
        }

        if (name.equals(CHILD_CHECKBOX_TUESDAY)) {
            _calLogger.fine("create chil "+name);
            Boolean bool = Boolean.valueOf((String)_fieldsDataMap.get(CHILD_CHECKBOX_TUESDAY));
            return new CheckBox(this, name, "true", "false", bool.booleanValue());
        }

        if (name.equals(CHILD_CHECKBOX_WEDNESDAY)) {
            _calLogger.fine(" create chil "+name);
            Boolean bool = Boolean.valueOf((String)_fieldsDataMap.get(CHILD_CHECKBOX_WEDNESDAY));
            _calLogger.fine("Default Value is "+bool);
            return new CheckBox(this, name, "true", "false", bool.booleanValue()); 
        }

        if (name.equals(CHILD_CHECKBOX_THURSDAY)) {
            _calLogger.fine(" create chil "+name);
            Boolean bool = Boolean.valueOf((String)_fieldsDataMap.get(CHILD_CHECKBOX_THURSDAY));
            return new CheckBox(this, name, "true", "false", bool.booleanValue());
        }

        if (name.equals(CHILD_CHECKBOX_FRIDAY)) {
            _calLogger.fine(" create chil "+name);
            Boolean bool = Boolean.valueOf((String)_fieldsDataMap.get(CHILD_CHECKBOX_FRIDAY));
            return new CheckBox(this, name, "true", "false", bool.booleanValue());
        }

        if (name.equals(CHILD_CHECKBOX_SATURDAY)) {
            _calLogger.fine("create chil "+name);
            Boolean bool = Boolean.valueOf((String)_fieldsDataMap.get(CHILD_CHECKBOX_SATURDAY));
            return new CheckBox(this, name, "true", "false", bool.booleanValue());
        }


        if (name.equals(CHILD_RADIO_MONTHLY)) {
            RadioButtonGroup  rbg = new RadioButtonGroup(this,name,(String)_fieldsDataMap.get(CHILD_RADIO_MONTHLY));
            rbg.setOptions(monthlyOptions);
            return (View)rbg;
        }

        if (name.equals(CHILD_TEXT_MONTHLY_DAY_VALUE)) {
            _calLogger.fine("create chil "+name);
            return new TextField(this,name,(String)_fieldsDataMap.get(CHILD_TEXT_MONTHLY_DAY_VALUE));
        }

        if (name.equals(CHILD_TEXT_MONTHLY_MONTH_VALUE)) {
            _calLogger.fine(" create chil "+name);
            return new TextField(this,name,(String)_fieldsDataMap.get(CHILD_TEXT_MONTHLY_MONTH_VALUE));
        }

        if (name.equals(CHILD_TEXT_REPEAT_MONTH_INTERVAL_VALUE)) {
            _calLogger.fine("create chil "+name);
            return new TextField(this,name,(String)_fieldsDataMap.get(CHILD_TEXT_REPEAT_MONTH_INTERVAL_VALUE));
        }

        if (name.equals(CHILD_COMBO_REPEAT_MONTH_PATTERN_VALUE)) {
            _calLogger.fine(" create chil "+name);
            // Ordinal combo for "the Nth weekday of the month". Its value is joined with the
            // weekday combo value to form the BYDAY entry.
            ComboBox comboBox = new ComboBox(this,name,(String)_fieldsDataMap.get(CHILD_COMBO_REPEAT_MONTH_PATTERN_VALUE));
            String[] names = UWCUserHelper.getLocalizedLabels(getRequestContext(),
                                   rpatNames, "uwc-calclient-recurrence-");
            comboBox.setOptions(new OptionList(names,rpatValues));
            return (View)comboBox;
        }

        if (name.equals(CHILD_COMBO_REPEAT_MONTH_DAY_VALUE)) {
            _calLogger.fine(" create chil "+name);
            ComboBox localeId = new ComboBox(this,name,(String)_fieldsDataMap.get(CHILD_COMBO_REPEAT_MONTH_DAY_VALUE));
            // Weekday labels come from UWCConstants.daysOfWeekNames and values from
            // daysOfWeekValues, so those two arrays must line up position by position.
            String[] names = UWCUserHelper.getLocalizedLabels(getRequestContext(),
                                   UWCConstants.daysOfWeekNames, "uwc-calclient-common-");
            localeId.setOptions(new OptionList(names,daysOfWeekValues));
            return (View)localeId;
        }
        
        if (name.equals(CHILD_RADIO_YEARLY)) {
            RadioButtonGroup  rbg = new RadioButtonGroup(this,name,(String)_fieldsDataMap.get(CHILD_RADIO_YEARLY));
            rbg.setOptions(yearlyOptions);
            return (View)rbg;
        }

        if (name.equals(CHILD_COMBO_YEARLY_DAY_VALUE)) {
            _calLogger.fine(" create chil "+name);
            ComboBox localeId = new ComboBox(this,name,(String)_fieldsDataMap.get(CHILD_COMBO_YEARLY_DAY_VALUE));
            String[] names = UWCUserHelper.getLocalizedLabels(getRequestContext(),
                                   UWCConstants.displayableDayLabels, "uwc-common-");
            // assembleRecurrenceObj parses this combo's value as an integer and uses it minus one
            // as an index into UWCConstants.displayableDayLabels.
            localeId.setOptions(new OptionList(names,UWCConstants.dayValues));
            return (View)localeId;
        }

        if (name.equals(CHILD_COMBO_YEARLY_MONTH_VALUE)) {
            _calLogger.fine(" create chil "+name);
            ComboBox localeId = new ComboBox(this,name,(String)_fieldsDataMap.get(CHILD_COMBO_YEARLY_MONTH_VALUE));
            String[] names = UWCUserHelper.getLocalizedLabels(getRequestContext(),
                                   UWCConstants.monthNames, "uwc-common-");
            // The month value is parsed as an integer in the yearly day-of-month option, with one
            // subtracted to index displayableMonthLabels. The weekday option writes it straight
            // into BYMONTH.
            localeId.setOptions(new OptionList(names,UWCConstants.monthNumValues));
            return (View)localeId;
        }
        
        if (name.equals(CHILD_COMBO_REPEAT_YEAR_PATTERN_VALUE)) {
            _calLogger.fine(" create chil "+name);
            ComboBox localeId = new ComboBox(this,name,(String)_fieldsDataMap.get(CHILD_COMBO_REPEAT_YEAR_PATTERN_VALUE));
            String[] names = UWCUserHelper.getLocalizedLabels(getRequestContext(),
                                   rpatNames, "uwc-calclient-recurrence-");
            // Same ordinal options as the monthly pattern combo, used for "the Nth weekday of a
            // given month" each year.
            localeId.setOptions(new OptionList(names,rpatValues));
            return (View)localeId;
        }

        if (name.equals(CHILD_COMBO_REPEAT_YEAR_DAY_VALUE)) {
            _calLogger.fine(" create chil "+name);
            ComboBox localeId = new ComboBox(this,name,(String)_fieldsDataMap.get(CHILD_COMBO_REPEAT_YEAR_DAY_VALUE));
            String[] names = UWCUserHelper.getLocalizedLabels(getRequestContext(),
                                   UWCConstants.daysOfWeekNames, "uwc-calclient-common-");
            localeId.setOptions(new OptionList(names,daysOfWeekValues));
            return (View)localeId;
        }
        
        if (name.equals(CHILD_COMBO_REPEAT_YEAR_MONTH_VALUE)) {
            _calLogger.fine("create chil "+name);
            ComboBox localeId = new ComboBox(this,name,(String)_fieldsDataMap.get(CHILD_COMBO_REPEAT_YEAR_MONTH_VALUE));
            String[] names = UWCUserHelper.getLocalizedLabels(getRequestContext(),
                                   UWCConstants.monthNames, "uwc-common-");
            // Month combo for the yearly weekday option. Its selected value is written unchanged
            // after ";BYMONTH=".
            localeId.setOptions(new OptionList(names,UWCConstants.monthNumValues));
            return (View)localeId;
        }

        if (name.equals(CHILD_RADIO_UNTIL)) {
            RadioButtonGroup  rbg = new RadioButtonGroup(this,name,(String)_fieldsDataMap.get(CHILD_RADIO_UNTIL));
            // untilOptions gives this group the three end choices: count, until date, or no end.
            rbg.setOptions(untilOptions);
            return (View)rbg;
        }

        if (name.equals(CHILD_TEXT_COUNT_VALUE)) {
            _calLogger.fine(" create chil "+name);
            // The count is checked in assembleRecurrenceObj and must parse to an integer from 1 to
            // 60.
            return new TextField(this,name,(String)_fieldsDataMap.get(CHILD_TEXT_COUNT_VALUE));
        }

        if (name.equals(CHILD_COMBO_UNTIL_MONTH)) {
            _calLogger.fine(" create chil "+name);
            ComboBox localeId = new ComboBox(this,name,(String)_fieldsDataMap.get(CHILD_COMBO_UNTIL_MONTH));
            String[] names = UWCUserHelper.getLocalizedLabels(getRequestContext(),
                                   UWCConstants.monthNames, "uwc-common-");
            // The values here are displayableMonthLabels, not month numbers. assembleRecurrenceObj
            // appends the selected value directly into the until date string, and
            // initializeDisplayData stores displayableMonthLabels[month] under this key.
            localeId.setOptions(new OptionList(names,UWCConstants.displayableMonthLabels));
            return (View)localeId;
        }
        
        if (name.equals(CHILD_COMBO_UNTIL_DAY)) {
            _calLogger.fine(" create chil "+name);
            ComboBox localeId = new ComboBox(this,name,(String)_fieldsDataMap.get(CHILD_COMBO_UNTIL_DAY));
            String[] names = UWCUserHelper.getLocalizedLabels(getRequestContext(),
                                   UWCConstants.dayNames, "uwc-common-");
            // The day value is appended directly after the month in the until date string.
            localeId.setOptions(new OptionList(names,UWCConstants.dayValues));
            return (View)localeId;
        }
        
        if (name.equals(CHILD_COMBO_UNTIL_YEAR)) {
            _calLogger.fine(" create chil "+name);
            ComboBox localeId = new ComboBox(this,name,(String)_fieldsDataMap.get(CHILD_COMBO_UNTIL_YEAR));
            String[] names = UWCUserHelper.getLocalizedLabels(getRequestContext(),
                                   UWCConstants.yearNames, "uwc-common-");
            // The year value starts the until date string, and initializeDummyData defaults it to
            // the context date's year.
            localeId.setOptions(new OptionList(names,UWCConstants.yearValues));
            return (View)localeId;
        }

        if (name.equals(CHILD_HAS_RECURRENCE_CHANGED)) {
            // Starts as "false" on every build. handleFrequencySelectionRequest sets it to "true"
            // so the submitted form records that the recurrence changed.
            return new com.meltatra.jato.view.html.HiddenField(this, name, "false");
        }

	// Names not handled above produce no child.
	return null;
    }
    
    /**
     *  Called by JATO.
     */
    public void beginDisplay(DisplayEvent event) throws ModelControlException {
	_calLogger.entering(RECURRENCE_PANE_CLASS  ,"beginDisplay");
	super.beginDisplay(event);

        // Import any recurrence page session data, if any.
        // This import should be done even before deciding to add or modify a
        // recurrence.
        _calLogger.fine(" check page session data ...");
        importPageSessionRecurrence();    
    
        //current date
        if (currentDate == null) {
            _calLogger.fine(" set Current Date...");
            // This fallback applies only when neither setContextDate nor the DATETIME page session
            // attribute supplied a date. initializeDummyData derives all date defaults from this
            // value.
            currentDate = new DateTime();
        }    
        
        //default values...
        _calLogger.fine(" try initializing the data...");
        // Fills _fieldsDataMap and the section flags. This has to happen during beginDisplay
        // because children built later, and the begin...Display methods, read both.
        initializeDisplayData();
        _calLogger.fine(" initializing ... done.");
	
        _calLogger.exiting(RECURRENCE_PANE_CLASS,"beginDisplay");
     }

    
     /**
     * This method is called when user clicks on the button, to create a recrrencePattern
     */
    public void handleFrequencySelectionRequest(RequestInvocationEvent event) throws ServletException,IOException
    {
        _calLogger.entering(RECURRENCE_PANE_CLASS,"handleFrequencySelectionRequest()");
        
        // The new pattern depends only on the chosen frequency, so every other field the user had
        // filled resets to that frequency's defaults.
        _recurrencePat = null;
	StringBuffer rule = new StringBuffer("RRULE:");
	
        // Reads the submitted frequency combo value, which is one of frequencyValues or null.
        String frequency = ((HtmlDisplayFieldBase)getChild(CHILD_COMBO_FREQUENCY)).stringValue();
        _calLogger.fine("frequency is..."+frequency);
	
        // No frequency and DOES_NOT_RECUR both clear the pattern and remove the saved RECURRENCE
        // and DATETIME attributes, so the re-rendered pane shows the non-recurring state.
        if (null == frequency) {
            _calLogger.fine("handleFrequencySelectionRequest() frequency is null");
            rule = null;
            _recurrencePat = null;
            deletePageSessionRecurrence();
        } else {
            if (frequency.equals(DEFAULT_FREQUENCY)) {
                _calLogger.fine("handleFrequencySelectionRequest() frequency is default.. not recurring");
                rule = null;
                _recurrencePat = null;
                deletePageSessionRecurrence();
            } else if (frequency.equals(DAILY_FREQUENCY)) {
                _calLogger.fine("handleFrequencySelectionRequest() frequency is daily");
                // Gives "RRULE:FREQ=DAILY;INTERVAL=1;COUNT=5", meaning every day, five times.
                rule.append(DEFAULT_DAILY_RECURRENCE);
                _recurrencePat = new RecurrencePattern(rule.toString());
            } else if (frequency.equals(WEEKLY_FREQUENCY)) {
                rule.append(DEFAULT_WEEKLY_RECURRENCE);
                _calLogger.fine("handleFrequencySelectionRequest() frequency is weekly");
                _recurrencePat = new RecurrencePattern(rule.toString());
            } else if (frequency.equals(MONTHLY_FREQUENCY)) {
                _calLogger.fine("handleFrequencySelectionRequest() frequency is monthly");
                rule.append(DEFAULT_MONTHLY_RECURRENCE);
                // Gives "RRULE:FREQ=MONTHLY;INTERVAL=1;COUNT=5;BYMONTHDAY=1", the first of each
                // month. The BYMONTHDAY makes initializeDisplayData select monthly option 1.
                rule.append(";BYMONTHDAY=1");
                _recurrencePat = new RecurrencePattern(rule.toString());
            } else if (frequency.equals(YEARLY_FREQUENCY)) {
                rule.append(DEFAULT_YEARLY_RECURRENCE);
                // BYMONTHDAY=1 with BYMONTH=1 is January 1 each year. Because BYMONTHDAY is
                // present, initializeDisplayData selects yearly option 1.
                rule.append(";BYMONTHDAY=1;BYMONTH=1");
                _recurrencePat = new RecurrencePattern(rule.toString());
                _calLogger.fine("handleFrequencySelectionRequest() frequency is yearly");
            }
        }

        // The pane's page-level bean, used both to save state and to forward the request back to
        // the same page.
        ViewBeanBase vb = (ViewBeanBase)getParentViewBean();

        // Convert current values to strings so that they can be stored
        // on page session.
        if ( vb instanceof EditEventDataViewBean ) {
            ((EditEventDataViewBean)vb).exportPageSessionValues();
        }
        else if ( vb instanceof EditTaskDataViewBean ) {
            ((EditTaskDataViewBean)vb).exportPageSessionValues();
        }
        else {
            // Used when the parent is neither edit bean: only this pane's pattern and context date
            // are saved. For the two edit beans, their own exportPageSessionValues is called
            // instead.
            exportPageSessionRecurrence();
        }

        // Set flag saying that that recurrence has been modified.
        exportPageSessionRecurrence("has_recur_chgd","true");
        // Recurrence frequency has been modified.
        exportPageSessionRecurrence("has_recur_freq_chgd","true");

        ((HiddenField)getChild(CHILD_HAS_RECURRENCE_CHANGED)).setValue("true");

	// Forward request again.
        vb.forwardTo(event.getRequestContext());

        // Remove page session values.
        if ( vb instanceof EditEventDataViewBean ) {
            ((EditEventDataViewBean)vb).deletePageSessionValues();
        }
        else if ( vb instanceof EditTaskDataViewBean ) {
            ((EditTaskDataViewBean)vb).deletePageSessionValues();
        }
        else {
            // Values are saved before forwardTo so that importPageSessionRecurrence in
            // beginDisplay can read them during the forwarded display. They are removed here once
            // forwardTo returns.
            deletePageSessionRecurrence();
        }

        _calLogger.exiting(RECURRENCE_PANE_CLASS,"handleFrequencySelectionRequest()");
    }

    /**
     * Returns the flag set by initializeDisplayData. Like the frequency methods and
     * beginShowEndDisplay below, the result tells the framework whether to show the matching JSP
     * content.
     */
    public boolean beginNonRecurringDisplay(ChildDisplayEvent event) {
        _calLogger.entering(RECURRENCE_PANE_CLASS, "beginNonRecurringDisplay");
        _calLogger.exiting(RECURRENCE_PANE_CLASS, "beginNonRecurringDisplay");
	    return isNonRecurring;
    }
    
    /**
     * True only when the displayed pattern has FREQ=DAILY.
     */
    public boolean beginDailyRecurringDisplay(ChildDisplayEvent event) {
        _calLogger.entering(RECURRENCE_PANE_CLASS, "beginDailyRecurringDisplay");
        _calLogger.exiting(RECURRENCE_PANE_CLASS, "beginDailyRecurringDisplay");
	    return isDaily;
    }

    /**
     * True only when the displayed pattern has FREQ=WEEKLY.
     */
    public boolean beginWeeklyRecurringDisplay(ChildDisplayEvent event) {
        _calLogger.entering(RECURRENCE_PANE_CLASS, "beginWeeklyRecurringDisplay");
        _calLogger.exiting(RECURRENCE_PANE_CLASS, "beginWeeklyRecurringDisplay");
	    return isWeekly;
    }

    /**
     * True only when the displayed pattern has FREQ=MONTHLY.
     */
    public boolean beginMonthlyRecurringDisplay(ChildDisplayEvent event) {
        _calLogger.entering(RECURRENCE_PANE_CLASS, "beginMonthlyRecurringDisplay");
        _calLogger.exiting(RECURRENCE_PANE_CLASS, "beginMonthlyRecurringDisplay");
	    return isMonthly;
    }

    /**
     * True only when the displayed pattern has FREQ=YEARLY.
     */
    public boolean beginYearlyRecurringDisplay(ChildDisplayEvent event) {
        _calLogger.entering(RECURRENCE_PANE_CLASS, "beginYearlyRecurringDisplay");
        _calLogger.exiting(RECURRENCE_PANE_CLASS, "beginYearlyRecurringDisplay");
	    return isYearly;
    }

    /**
     * The end-condition section shows for every recurring frequency and hides for non-recurring.
     */
    public boolean beginShowEndDisplay(ChildDisplayEvent event) {
        _calLogger.entering(RECURRENCE_PANE_CLASS, "beginShowEndDisplay");
        _calLogger.exiting(RECURRENCE_PANE_CLASS, "beginShowEndDisplay");
	    return showEnd;
    }

    /**
     * Initalizes recurrencepane based on rpat.
     */
    private void initializeDisplayData() {
        _calLogger.entering(RECURRENCE_PANE_CLASS, "initializeDisplayData");
        String defaultInterval = null;
        
        // Dummy values go in first, so every field the pattern leaves out still has a date-based
        // default; the code below then overwrites only the fields the pattern specifies.
        initializeDummyData();

        boolean setDefaultVal = false;
        // A pattern without a frequency is treated exactly like no pattern.
        if (_recurrencePat == null || (_recurrencePat != null && 
                 _recurrencePat.getFrequency() == null )) {
            setDefaultVal = true;
            _calLogger.finest("set Default is true");
        }
        
	if (setDefaultVal == true) {
            defaultInterval = DEFAULT_INTERVAL;
            _calLogger.finest("set default value");
            // Selects "does not recur" in the frequency combo and turns off every section,
            // including the end condition.
            _fieldsDataMap.put(CHILD_COMBO_FREQUENCY,DEFAULT_FREQUENCY);
            
            _calLogger.finest("set default value... done");
            isNonRecurring = true;
            isDaily = false;
            isWeekly = false;
            isMonthly = false;
            isYearly = false;
            showEnd = false;
	}
        else {
            _calLogger.finest(" got a recurrence... check for frequency");
            // getInterval yields -1 when the rule has no INTERVAL; each branch below turns that
            // into 1 before showing it.
            String frequency = _recurrencePat.getFrequency();
            int interval = _recurrencePat.getInterval();
            if (frequency.equals(DAILY_FREQUENCY)) {
                _calLogger.finest("frequency is daily");
                _calLogger.finest(" interval is..."+interval);
                isNonRecurring = false;
                isDaily = true;
                isWeekly = false;
                isMonthly = false;
                isYearly = false;
                showEnd = true;

                _fieldsDataMap.put(CHILD_COMBO_FREQUENCY,DAILY_FREQUENCY);
		
                String byDay = _recurrencePat.getByDay();

                // Either a plain interval or a list of week days.
                if (byDay == null) {
                    // For example, "FREQ=DAILY;INTERVAL=3" puts "3" in the interval field and
                    // selects option "1"; a rule without INTERVAL shows "1".
                    String tempStrInterval = (interval == -1) ? DEFAULT_INTERVAL : Integer.toString(interval);
                    _fieldsDataMap.put(CHILD_RADIO_DAILY,"1");
                    _fieldsDataMap.put(CHILD_TEXT_DAY_INTERVAL_VALUE,tempStrInterval);
                } else if (byDay != null) {
                    // A daily rule with BYDAY is shown as the weekdays option. Its listed days are
                    // not stored, because that option has no day fields.
                    _fieldsDataMap.put(CHILD_RADIO_DAILY,"2");
                    _calLogger.finest("frequency is daily and week days..");
                }

            } else if (frequency.equals(WEEKLY_FREQUENCY)) {
                _calLogger.finest("frequency is weekly..");
                isNonRecurring = false;
                isDaily = false;
                isWeekly = true;
                isMonthly = false;
                isYearly = false;
                showEnd = true;

                //frequency
                _fieldsDataMap.put(CHILD_COMBO_FREQUENCY,WEEKLY_FREQUENCY);

                //interval value
                if (interval == -1) {
                    interval = 1;
                }
                String tempStrInterval =  Integer.toString(interval);
                _fieldsDataMap.put(CHILD_TEXT_REPEAT_WEEK_INTERVAL,tempStrInterval);

                //days
                String byDay = _recurrencePat.getByDay();
                _calLogger.fine("by day is.."+byDay);
                // Each day follows a substring test, so BYDAY "MO,WE" sets monday and wednesday to
                // "true" and the other five to "false".
                if (byDay != null) {
                    String value;

                    value = (byDay.indexOf("SU")!= -1 )? "true" : "false";
                    _fieldsDataMap.put(CHILD_CHECKBOX_SUNDAY,value);

                    value = (byDay.indexOf("MO")!= -1 )? "true" : "false";
                    _fieldsDataMap.put(CHILD_CHECKBOX_MONDAY,value);

                    value = (byDay.indexOf("TU")!= -1 )? "true" : "false";
                    _fieldsDataMap.put(CHILD_CHECKBOX_TUESDAY,value);   
                    
                    value = (byDay.indexOf("WE")!= -1 )? "true" : "false";
                    _fieldsDataMap.put(CHILD_CHECKBOX_WEDNESDAY,value);
                                     
                    value = (byDay.indexOf("TH")!= -1 )? "true" : "false";
                    _fieldsDataMap.put(CHILD_CHECKBOX_THURSDAY,value);
                    
                    value = (byDay.indexOf("FR")!= -1 )? "true" : "false";
                    _fieldsDataMap.put(CHILD_CHECKBOX_FRIDAY,value);
                    
                    value = (byDay.indexOf("SA")!= -1 )? "true" : "false";
                    _fieldsDataMap.put(CHILD_CHECKBOX_SATURDAY,value);

                } else {
                    // Without BYDAY, only days still unset become "false". The day that
                    // initializeDummyData marked "true" stays checked, so a plain weekly rule,
                    // such as the default from frequency selection, shows the context date's
                    // weekday.
                    String falseStr = "false";
                    if(_fieldsDataMap.get(CHILD_CHECKBOX_SUNDAY) == null)
                        _fieldsDataMap.put(CHILD_CHECKBOX_SUNDAY,falseStr);

                    if(_fieldsDataMap.get(CHILD_CHECKBOX_MONDAY) == null)
                        _fieldsDataMap.put(CHILD_CHECKBOX_MONDAY,falseStr);

                    if(_fieldsDataMap.get(CHILD_CHECKBOX_TUESDAY) == null)
                        _fieldsDataMap.put(CHILD_CHECKBOX_TUESDAY,falseStr);

                    if(_fieldsDataMap.get(CHILD_CHECKBOX_WEDNESDAY) == null)
                        _fieldsDataMap.put(CHILD_CHECKBOX_WEDNESDAY,falseStr);

                    if(_fieldsDataMap.get(CHILD_CHECKBOX_THURSDAY) == null)
                        _fieldsDataMap.put(CHILD_CHECKBOX_THURSDAY,falseStr);

                    if(_fieldsDataMap.get(CHILD_CHECKBOX_FRIDAY) == null)
                        _fieldsDataMap.put(CHILD_CHECKBOX_FRIDAY,falseStr);

                    if(_fieldsDataMap.get(CHILD_CHECKBOX_SATURDAY) == null)
                        _fieldsDataMap.put(CHILD_CHECKBOX_SATURDAY,falseStr);
                }

                //Set each of their state in the checkbox children objects
                ((CheckBox)getChild(CHILD_CHECKBOX_SUNDAY)).setChecked(
                       (Boolean.valueOf((String)_fieldsDataMap.get(CHILD_CHECKBOX_SUNDAY))).booleanValue()); 
                ((CheckBox)getChild(CHILD_CHECKBOX_MONDAY)).setChecked(
                       (Boolean.valueOf((String)_fieldsDataMap.get(CHILD_CHECKBOX_MONDAY))).booleanValue()); 
                ((CheckBox)getChild(CHILD_CHECKBOX_TUESDAY)).setChecked(
                       (Boolean.valueOf((String)_fieldsDataMap.get(CHILD_CHECKBOX_TUESDAY))).booleanValue());
                ((CheckBox)getChild(CHILD_CHECKBOX_WEDNESDAY)).setChecked(
                       (Boolean.valueOf((String)_fieldsDataMap.get(CHILD_CHECKBOX_WEDNESDAY))).booleanValue()); 
                ((CheckBox)getChild(CHILD_CHECKBOX_THURSDAY)).setChecked(
                       (Boolean.valueOf((String)_fieldsDataMap.get(CHILD_CHECKBOX_THURSDAY))).booleanValue());  
                ((CheckBox)getChild(CHILD_CHECKBOX_FRIDAY)).setChecked(
                       (Boolean.valueOf((String)_fieldsDataMap.get(CHILD_CHECKBOX_FRIDAY))).booleanValue());     
                ((CheckBox)getChild(CHILD_CHECKBOX_SATURDAY)).setChecked(
                       (Boolean.valueOf((String)_fieldsDataMap.get(CHILD_CHECKBOX_SATURDAY))).booleanValue());                                     

            } else if (frequency.equals(MONTHLY_FREQUENCY)) {
                _calLogger.finest("frequency is monthly..");
                isNonRecurring = false;
                isDaily = false;
                isWeekly = false;
                isMonthly = true;
                isYearly = false;
                showEnd = true;

                _fieldsDataMap.put(CHILD_COMBO_FREQUENCY,MONTHLY_FREQUENCY);
               
                // As in the other branches, a missing interval of -1 is shown as 1.
                if (interval == -1) {
                    interval = 1;
                }
                //bymonthday
                String byMonthDay = _recurrencePat.getByMonthDay();             
                // Option 1, a day of the month, is chosen when BYMONTHDAY is present or when there
                // is no BYDAY at all. With neither, the day field keeps the context date's day set
                // by initializeDummyData.
                if (byMonthDay != null || _recurrencePat.getByDay() == null) {
                    _fieldsDataMap.put(CHILD_RADIO_MONTHLY,"1");
                    if (byMonthDay != null) {
                        _fieldsDataMap.put(CHILD_TEXT_MONTHLY_DAY_VALUE,byMonthDay);
                    }
                    
                    // The interval goes into the option 1 "every N months" field; option 2 keeps
                    // its own separate interval field.
                    String tempStrInterval = Integer.toString(interval);
                    _calLogger.finest("interval is .."+tempStrInterval);
                    _fieldsDataMap.put(CHILD_TEXT_MONTHLY_MONTH_VALUE,tempStrInterval);

                } else {
                    // Option 2, the Nth weekday of the month, is used when the rule has BYDAY and
                    // no BYMONTHDAY.
                    _fieldsDataMap.put(CHILD_RADIO_MONTHLY,"2");

                    String tempStrInterval = Integer.toString(interval);
                    _calLogger.finest("interval is .."+tempStrInterval);
                    _fieldsDataMap.put(CHILD_TEXT_REPEAT_MONTH_INTERVAL_VALUE,tempStrInterval);

                    String byDay = _recurrencePat.getByDay();
                    String pattern;
                    String day;
                    
                    //check for negative sign
                    if (byDay.startsWith("-")) {
                        pattern = byDay.substring(0,2);
                        day  = byDay.substring(2);
                    } else if (Character.isDigit(byDay.charAt(0))) {
                        pattern = byDay.substring(0,1);
                        day = byDay.substring(1);
                    } else {
                        // A bare weekday such as "MO" has no ordinal, so the pattern combo gets a
                        // null initial value.
                        pattern = null;
                        day = byDay;
                    }
                    _calLogger.finest("byday is .."+day);
                    _calLogger.finest("repeat pattern is .."+pattern);
                    
                    _fieldsDataMap.put(CHILD_COMBO_REPEAT_MONTH_PATTERN_VALUE,pattern);
                    
                    _fieldsDataMap.put(CHILD_COMBO_REPEAT_MONTH_DAY_VALUE,day);
                }
           
                
            } else if (frequency.equals(YEARLY_FREQUENCY)) {
                _calLogger.finest("frequency is yearly..");
                isNonRecurring = false;
                isDaily = false;
                isWeekly = false;
                isMonthly = false;
                isYearly = true;
                showEnd = true;

                _fieldsDataMap.put(CHILD_COMBO_FREQUENCY,YEARLY_FREQUENCY);

                String byMonthDay = _recurrencePat.getByMonthDay();
                // Yearly option 1, a fixed month and day, is chosen whenever BYMONTHDAY is
                // present; BYMONTH supplies the month combo value.
                if (byMonthDay != null) {
                    _calLogger.finest("byMonthDay is .."+byMonthDay);
                    String byMonth = _recurrencePat.getByMonth();
                    _calLogger.finest("byMonth is .."+byMonth);

                    _fieldsDataMap.put(CHILD_RADIO_YEARLY,"1");
                    // The BYMONTHDAY text becomes the initial value of a combo whose values are
                    // UWCConstants.dayValues, so it is selected only when it matches one of them.
                    _fieldsDataMap.put(CHILD_COMBO_YEARLY_DAY_VALUE,byMonthDay);
                    _fieldsDataMap.put(CHILD_COMBO_YEARLY_MONTH_VALUE,byMonth);
                } else {
                    // Option 2, the Nth weekday in a given month, comes from BYDAY and BYMONTH.
                    _fieldsDataMap.put(CHILD_RADIO_YEARLY,"2");

                    String byMonth = _recurrencePat.getByMonth();
                    String byDay = _recurrencePat.getByDay();
                    String pattern,repeatDay;
                    _calLogger.finest("byMonth is .."+byMonth);
                    _calLogger.finest("byDay is .."+byDay);
                    //check for negative
                    if (byDay.startsWith("-")) {
                        pattern = byDay.substring(0,2);
                        repeatDay = byDay.substring(2);
                    } else {
                        pattern = byDay.substring(0,1);
                        repeatDay = byDay.substring(1);
                    }
                    _calLogger.finest("pattern is .."+pattern);
                    _fieldsDataMap.put(CHILD_COMBO_REPEAT_YEAR_PATTERN_VALUE,pattern);
                    _calLogger.finest("byDay is .."+repeatDay);
                    _fieldsDataMap.put(CHILD_COMBO_REPEAT_YEAR_DAY_VALUE,repeatDay);
                    _fieldsDataMap.put(CHILD_COMBO_REPEAT_YEAR_MONTH_VALUE,byMonth);

                }
            }// YEARLY

            //end condition: count, until date or none
            int count = _recurrencePat.getCount();
            // COUNT and UNTIL both come back absent as -1 and null respectively, and that is how
            // the end choice is selected below.
            DateTime until = _recurrencePat.getUntilDate();
            // A count without an until date selects option "1"; for example, COUNT=10 shows "10"
            // in the count field.
            if ( count != -1 &&  until == null ) {
                String tempStrCount =  Integer.toString(count);
                _fieldsDataMap.put(CHILD_RADIO_UNTIL,"1");
                _fieldsDataMap.put(CHILD_TEXT_COUNT_VALUE,tempStrCount);
            } else if (count == -1 && until != null) {
                // An until date without a count selects option "2" and fills the year, month and
                // day combos from it.
                _fieldsDataMap.put(CHILD_RADIO_UNTIL,"2");

                //year
                String year =  Integer.toString(until.getYear());
                // getMonth is used directly as an index into displayableMonthLabels, the same way
                // initializeDummyData uses it, so it is treated as a zero-based month.
                int tempStrMonth = until.getMonth();
                String day =   Integer.toString(until.getDay());
                _calLogger.finest("year is .."+year);
                _calLogger.finest("month is .."+tempStrMonth);
                _calLogger.finest("day is .."+day);

                _fieldsDataMap.put(CHILD_COMBO_UNTIL_YEAR,year);
                _fieldsDataMap.put(CHILD_COMBO_UNTIL_MONTH,UWCConstants.displayableMonthLabels[tempStrMonth]);
                _fieldsDataMap.put(CHILD_COMBO_UNTIL_DAY,day);
            } else {
                // A rule with neither a count nor an until date, or with both, selects "no end".
                _fieldsDataMap.put(CHILD_RADIO_UNTIL,"3");
            }
         }
        _calLogger.exiting(RECURRENCE_PANE_CLASS, "initializeDisplayData");

    }

    /**
     * initializedummy values
     */
    private void initializeDummyData() {
        
        _calLogger.entering(RECURRENCE_PANE_CLASS, "initializeDummyData");
        // Guards direct use of this method; beginDisplay normally sets the date first.
        if (currentDate == null) {
            _calLogger.fine("current Date is null");
            currentDate = new DateTime();
        }

        String tempStrDay   =  Integer.toString(currentDate.getDay());
        int    tempStrMonth =  currentDate.getMonth();
        String tempStrYear  =  Integer.toString(currentDate.getYear());

        // Starts as Monday; the chain below replaces it with the context date's weekday.
        String tempStrDayOfWeek = weekStartValues[1];
        // Calendar DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, matching weekStartValues
        // at index minus one. For a Wednesday (4), this gives "WE" and marks the wednesday
        // checkbox "true".
        int nDayOfWeek =  currentDate.get(Calendar.DAY_OF_WEEK);
        if (nDayOfWeek == 1) {
            tempStrDayOfWeek = weekStartValues[0];
            _fieldsDataMap.put(CHILD_CHECKBOX_SUNDAY,"true");
        } else if (nDayOfWeek == 2) {
            tempStrDayOfWeek = weekStartValues[1];
            _fieldsDataMap.put(CHILD_CHECKBOX_MONDAY,"true");
        }  else if (nDayOfWeek == 3) {
            tempStrDayOfWeek = weekStartValues[2];
            _fieldsDataMap.put(CHILD_CHECKBOX_TUESDAY,"true");
        }  else if (nDayOfWeek == 4) {
            tempStrDayOfWeek = weekStartValues[3];
            _fieldsDataMap.put(CHILD_CHECKBOX_WEDNESDAY,"true");
        }  else if (nDayOfWeek == 5) {
            tempStrDayOfWeek = weekStartValues[4];
            _fieldsDataMap.put(CHILD_CHECKBOX_THURSDAY,"true");
        }  else if (nDayOfWeek == 6) {
            tempStrDayOfWeek = weekStartValues[5];
            _fieldsDataMap.put(CHILD_CHECKBOX_FRIDAY,"true");
        }  else if (nDayOfWeek == 7) {
            tempStrDayOfWeek = weekStartValues[6];
            _fieldsDataMap.put(CHILD_CHECKBOX_SATURDAY,"true");
        }
  
        
        _calLogger.fine("dummy day is "+tempStrDay);
        _calLogger.fine("dummy month is "+tempStrMonth);
        _calLogger.fine("dummy year is "+tempStrYear);
        _calLogger.fine("dummy dayOfWeek is "+tempStrDayOfWeek);
       
        // These literal keys equal CHILD_TEXT_MONTHLY_DAY_VALUE, CHILD_COMBO_YEARLY_DAY_VALUE and
        // CHILD_COMBO_UNTIL_DAY, so the monthly, yearly and until day fields all default to the
        // context date's day.
        _fieldsDataMap.put("monthlydayvalue",tempStrDay);
        _fieldsDataMap.put("select_yearlydayvalue",tempStrDay);

        _fieldsDataMap.put("select_untilday",tempStrDay);
        _calLogger.fine("monthNumValues is "+UWCConstants.monthNumValues[tempStrMonth]);
        _calLogger.fine("monthlabelValues is "+UWCConstants.displayableMonthLabels[tempStrMonth]);
        // The yearly month combo takes a month number value, while the until month combo takes a
        // display label. Both are indexed by the same month value from currentDate.
        _fieldsDataMap.put("select_yearlymonthvalue",UWCConstants.monthNumValues[tempStrMonth]);
        _fieldsDataMap.put("select_untilmonth",UWCConstants.displayableMonthLabels[tempStrMonth]);
        _fieldsDataMap.put("select_untilyear",tempStrYear); 
        // The monthly weekday combo defaults to the context date's weekday, for example "WE" for a
        // Wednesday.
        _fieldsDataMap.put("select_monthdayvalue",tempStrDayOfWeek);
        
        // Interval fields default to "1" and the count to "5", matching DEFAULT_INTERVAL and
        // DEFAULT_COUNT.
        _fieldsDataMap.put(CHILD_TEXT_DAY_INTERVAL_VALUE,"1");
        _fieldsDataMap.put(CHILD_TEXT_REPEAT_WEEK_INTERVAL,"1"); //weekly interval value 
        _fieldsDataMap.put(CHILD_TEXT_REPEAT_WEEK_INTERVAL,"1");
        _fieldsDataMap.put(CHILD_TEXT_MONTHLY_MONTH_VALUE,"1"); //monthy monthvalue
        _fieldsDataMap.put(CHILD_TEXT_REPEAT_MONTH_INTERVAL_VALUE,"1");//repeat month..
        _fieldsDataMap.put(CHILD_TEXT_COUNT_VALUE,"5");
    }

    
    /**
     * Set the recurrence pattern.
     */
    public void setRecurrence(RecurrencePattern pattern) {
        // Only stores the pattern. beginDisplay's importPageSessionRecurrence replaces it when the
        // parent's page session holds a RECURRENCE value, so a saved pattern wins over one set
        // here.
        _calLogger.entering(RECURRENCE_PANE_CLASS, "setRecurrenceObj");
        _recurrencePat = pattern;
        _calLogger.exiting(RECURRENCE_PANE_CLASS, "setRecurrenceObj");
    }

    /**
     * Set the contextual date.
     */
    public void setContextDate(DateTime _currentDate) {
        // Also replaced by beginDisplay when a DATETIME page session value parses successfully.
        currentDate = _currentDate;
    }
    
    /**
     * Assemble and return a new Recurrence pattern object from the pane's fields.
     */
    public RecurrencePattern getRecurrenceObj(TimeZone calClientTimeZone) throws UWCException {
        // Rebuilds _recurrencePat from the submitted child values, discarding whatever was set
        // before. The result is null when the pane says the entry does not recur, and UWCException
        // is thrown for invalid input.
        _calLogger.entering(RECURRENCE_PANE_CLASS, "getRecurrenceObj");
        assembleRecurrenceObj(calClientTimeZone);
        // Logs the assembled rule only when there is one.
        if (_recurrencePat != null)
            _calLogger.fine("assembled rpat is "+_recurrencePat.toRFC2445());
        _calLogger.exiting(RECURRENCE_PANE_CLASS, "getRecurrenceObj");
        return _recurrencePat;
    }

    /**
     * Assemble recurrence pattern, when there is a event edit
     */
    private void assembleRecurrenceObj(TimeZone calClientTimeZone) throws UWCException {

        // Input errors throw specific UWCException codes from inside this try. Any other
        // exception, such as a failed parse of the week start preference, is reported as
        // RECURRENCE_FAILURE by the last catch.
        try {
            _calLogger.entering(RECURRENCE_PANE_CLASS, "assembleChgdRecurrenceObj");
            
            String localeId;
            String defaultInterval;
            Object vo;
            String daysOfWeek;
            String local;
            
            // -1 marks "not yet read"; the checks below treat any value under 1 as invalid.
            int interval = -1;
            int count = -1;
            StringBuffer untilDate = null;
            DateTime dateObj = null;

            StringBuffer rule = null;

	    // Get week start value.
	    CalUserPreferencesModel pref = UWCUserHelper.getCalUserPrefModel(getRequestContext());
	    // The user's first-day preference decides the WKST value written into every rule this
	    // method builds.
	    String firstDay = pref.getFirstDay();
	    String weekStartValue;
	    if ( firstDay == null)
	    {
		// With no preference, weeks start on Monday.
		weekStartValue = "MO";
	    }
	    else
	    {
		// For example, "0" gives "SU". A non-numeric or out-of-range value throws here and ends as
		// RECURRENCE_FAILURE.
		int weekStartId = Integer.parseInt(firstDay);
		weekStartValue = weekStartValues[weekStartId];
	    }
        
	    // The submitted frequency decides which of the four blocks below builds the rule.
	    localeId = ((HtmlDisplayFieldBase)getChild(CHILD_COMBO_FREQUENCY)).stringValue();
            _calLogger.fine("frequency is ... "+localeId);
            
            // A missing frequency and DOES_NOT_RECUR both give a null pattern and skip the end
            // condition entirely.
            if (null == localeId) {
                _calLogger.fine("frequency...is null");
                _recurrencePat = null;
                _calLogger.exiting(RECURRENCE_PANE_CLASS,"assembleChgdRecurrenceObj");
                return;
            } else {
                //default not recurring
                if (localeId.equals(DEFAULT_FREQUENCY)) {
                    _recurrencePat = null;
                    _calLogger.fine("return ... not recurring");
                    _calLogger.exiting(RECURRENCE_PANE_CLASS,"assembleChgdRecurrenceObj");
                    return;
                }
            }

	    rule = null;


            //1
            if (localeId.equals(DAILY_FREQUENCY)) {
                // Option "1" repeats every N days; option "2" repeats on the user's working days.
                HtmlDisplayFieldBase lID = (HtmlDisplayFieldBase)getChild(CHILD_RADIO_DAILY);
                if (lID != null) {
                    localeId = lID.stringValue(); 

                    if (localeId.equals("1")) {
                        localeId = ((HtmlDisplayFieldBase)getChild(CHILD_TEXT_DAY_INTERVAL_VALUE)).stringValue();
			try
			{
			    // A non-integer such as "abc" fails here and is reported as
			    // INVALID_RECURRENCE_PATTERN.
			    interval = Integer.parseInt(localeId);
			}
			catch (Exception e)
			{
			    _calLogger.fine("unparsable interval value.. "+localeId); 
                            throw(new UWCException(UWCException.INVALID_RECURRENCE_PATTERN));
			}  
                        // Zero and negative intervals are rejected with the same error as
                        // unparsable ones.
                        if (interval <1) {
			    defaultInterval = DEFAULT_INTERVAL;
                            _calLogger.fine("invalid interval Value"+interval);
                            throw(new UWCException(UWCException.INVALID_RECURRENCE_PATTERN)); 
                        } else {
                            _calLogger.fine("interval is "+localeId);
			    // For interval "3" and a Monday week start, this gives
			    // "RRULE:FREQ=DAILY;INTERVAL=3;WKST=MO". The submitted text is appended, not the
			    // parsed int.
			    rule = new StringBuffer("RRULE:FREQ=DAILY;INTERVAL=");
			    rule.append(localeId);
			    rule.append(";WKST=");
			    rule.append(weekStartValue);
			    _calLogger.fine(" rrule is "+rule.toString());
                        }
                    } else if(localeId.equals("2")) {
			// The weekdays option repeats every day but limits it with a BYDAY list built from the
			// weekend preference.
			rule = new StringBuffer("RRULE:FREQ=DAILY;INTERVAL=1;WKST=");
			rule.append(weekStartValue);
			_calLogger.fine(" rrule is "+rule.toString());
			// Comma-separated day numbers from 1 for Sunday to 7 for Saturday, in the same
			// numbering as java.util.Calendar.
			daysOfWeek = pref.getWeekendDays();
			// Start from all days and remove the user's weekend days.
			StringBuffer byday = new StringBuffer(";BYDAY=SU,MO,TU,WE,TH,FR,SA");
                
			if (daysOfWeek != null) {
			    // Each listed weekend day is removed from the full seven-day list.
			    String [] daysArray = UWCUtils.parseDelimiterSeperatedString(daysOfWeek,",");
			    if (daysArray != null && daysArray.length > 0) {
				for (int i=0;i<daysArray.length;i++) {
				    _calLogger.finest("weekend day: "+daysArray[i]);
				    int ret = -1;
				    _calLogger.fine(" temp is "+byday.toString());
				    // Days "1" through "6" remove "SU," through "FR,", including their trailing
				    // comma. An unrecognized number removes nothing.
				    if (daysArray[i].equals("1")) {
					ret = byday.indexOf("SU,");
					if ( ret != -1) {
					    _calLogger.finest("remove sunday");
					    // Deleting three times at the same index removes the two letters and the
					    // comma, because each deletion shifts the rest left.
					    byday.deleteCharAt(ret);
					    byday.deleteCharAt(ret);
					    byday.deleteCharAt(ret);
					}
				    }
				    else if (daysArray[i].equals("2")) {
					ret = byday.indexOf("MO,");
					if ( ret != -1) {
					    _calLogger.finest("remove monday");
					    byday.deleteCharAt(ret);
					    byday.deleteCharAt(ret);
					    byday.deleteCharAt(ret);
					}
				    }
				    else if (daysArray[i].equals("3")) {
					ret = byday.indexOf("TU,");
					if ( ret != -1) {
					    _calLogger.finest("remove tuesday");
					    byday.deleteCharAt(ret);
					    byday.deleteCharAt(ret);
					    byday.deleteCharAt(ret);
					}
				    }
				    else if (daysArray[i].equals("4")) {
					ret = byday.indexOf("WE,");
					if ( ret != -1) {
					    _calLogger.finest("remove wedday");
					    byday.deleteCharAt(ret);
					    byday.deleteCharAt(ret);
					    byday.deleteCharAt(ret);
					}
				    }
				    else if (daysArray[i].equals("5")) {
					ret = byday.indexOf("TH,");
					if ( ret != -1) {
					    _calLogger.finest("remove thursay");
					    byday.deleteCharAt(ret);
					    byday.deleteCharAt(ret);
					    byday.deleteCharAt(ret);
					}
				    }
				    else if (daysArray[i].equals("6")) {
					ret = byday.indexOf("FR,");
					if ( ret != -1) {
					    _calLogger.finest("remove friday");
					    byday.deleteCharAt(ret);
					    byday.deleteCharAt(ret);
					    byday.deleteCharAt(ret);
					}
				    }
				    else if (daysArray[i].equals("7")) {
					// Saturday is last in the list and has no comma after it, so only its two
					// letters are removed. The comma before it is trimmed below.
					ret = byday.indexOf("SA");
					if ( ret != -1) {
					    _calLogger.finest("remove satday");
					    byday.deleteCharAt(ret);
					    byday.deleteCharAt(ret);
					}
				    }
				}
				_calLogger.fine(" temp is "+byday.toString());
                                //remove ","
				int last = byday.length() -1;
				// Trace for weekend "1,7": ";BYDAY=SU,MO,TU,WE,TH,FR,SA" loses "SU," and then
				// "SA", leaving ";BYDAY=MO,TU,WE,TH,FR,". The trailing comma is dropped here.
				if (byday.charAt(last) == ',') {
				    byday.deleteCharAt(last);
				}
				_calLogger.fine(" temp is "+byday.toString());
				// The resulting list is appended after the WKST part of the rule.
				rule.append(byday);
			    } else {
				// An empty weekend list falls back to Monday through Friday.
				rule.append(";BYDAY=MO,TU,WE,TH,FR");
			    }
			} else {
			    // No weekend preference also means Monday through Friday.
			    rule.append(";BYDAY=MO,TU,WE,TH,FR");
			}
                    }
                }
            } else 

                //2
                if (localeId.equals(WEEKLY_FREQUENCY)) {
                    // The weekly interval follows the same rules as the daily one: it must parse
                    // and must be at least 1.
                    localeId = ((HtmlDisplayFieldBase)getChild(CHILD_TEXT_REPEAT_WEEK_INTERVAL)).stringValue();
                    // Check for non integer values.
		    try
		    {
			interval = Integer.parseInt(localeId);
		    }
		    catch (Exception e)
		    {
			_calLogger.fine("unparsable interval Value"+localeId); 
			throw(new UWCException(UWCException.INVALID_RECURRENCE_PATTERN));
		    }

                    if (interval < 1) {
			defaultInterval = DEFAULT_INTERVAL;
                        _calLogger.fine("invalid interval Value "+interval);
			throw(new UWCException(UWCException.INVALID_RECURRENCE_PATTERN));
                    }
		    
		    // For interval "2" this starts "RRULE:FREQ=WEEKLY;INTERVAL=2;WKST=MO" with a Monday
		    // week start.
		    rule = new StringBuffer("RRULE:FREQ=WEEKLY;INTERVAL=");
		    rule.append(localeId);
		    rule.append(";WKST=");
		    rule.append(weekStartValue);
		    _calLogger.fine(" rrule is "+rule.toString());

                    // Checked days are added in Sunday-to-Saturday order, each followed by a
                    // comma.
                    StringBuffer byday = new StringBuffer(";BYDAY=");
                    boolean noneSelected = true;
                    // Make sure that at least one day of the week is selected.
                    if ( ((CheckBox)getChild(CHILD_CHECKBOX_SUNDAY)).isChecked() ) {
                        noneSelected = false;
			byday.append("SU,");
                    }
                    
                    if (((CheckBox)getChild(CHILD_CHECKBOX_MONDAY)).isChecked()) {
                        noneSelected = false;
			byday.append("MO,");
                    }
                    
                    if (((CheckBox)getChild(CHILD_CHECKBOX_TUESDAY)).isChecked()) {
                        noneSelected = false;
			byday.append("TU,");
                    }
                    
                    if (((CheckBox)getChild(CHILD_CHECKBOX_WEDNESDAY)).isChecked()) {
                        noneSelected = false;
			byday.append("WE,");
                    }
                    
                    if (((CheckBox)getChild(CHILD_CHECKBOX_THURSDAY)).isChecked()) {
                        noneSelected = false;
			byday.append("TH,");
                    }
                    
                    if (((CheckBox)getChild(CHILD_CHECKBOX_FRIDAY)).isChecked()) {
                        noneSelected = false;
			byday.append("FR,");
                    }
                    
                    if (((CheckBox)getChild(CHILD_CHECKBOX_SATURDAY)).isChecked()) {
                        noneSelected = false;
			byday.append("SA,");
                    }
                    
                    // A weekly rule with no day selected is rejected instead of being built
                    // without BYDAY.
                    if (noneSelected) {
                        _calLogger.fine("invalid byDay pattern "+byday);
			throw(new UWCException(UWCException.INVALID_RECURRENCE_PATTERN));
                    }
                    else {
			// Drops the trailing comma, so Monday and Wednesday give ";BYDAY=MO,WE".
			daysOfWeek = byday.substring(0,byday.length() -1);
			_calLogger.fine(" byday is "+daysOfWeek);
			rule.append(daysOfWeek);
			_calLogger.fine(" rrule is "+rule.toString());
                    }

		    daysOfWeek = null;

                } else
 
                    //3
                    if (localeId.equals(MONTHLY_FREQUENCY)) {
                        // Option "1" is a day of the month every N months; option "2" is the Nth
                        // weekday every N months.
                        HtmlDisplayFieldBase lID = (HtmlDisplayFieldBase)getChild(CHILD_RADIO_MONTHLY);
                        if (lID != null) {
                            localeId = lID.stringValue();
                       
                            if (localeId.equals("1")) {
			        // For day "15" and interval "2", option 1 produces
			        // "RRULE:FREQ=MONTHLY;BYMONTHDAY=15;WKST=MO;INTERVAL=2". The day text itself
			        // is not checked.
			        rule = new StringBuffer("RRULE:FREQ=MONTHLY;BYMONTHDAY=");

				_calLogger.fine("rrule is "+rule.toString());
                                localeId = ((HtmlDisplayFieldBase)getChild(CHILD_TEXT_MONTHLY_DAY_VALUE)).stringValue();
                                _calLogger.fine(" month day is "+localeId);
				rule.append(localeId);
				rule.append(";WKST=");
				rule.append(weekStartValue);
				_calLogger.fine(" rrule is "+rule.toString());

                                //now get the int interval
                                localeId = ((HtmlDisplayFieldBase)getChild(CHILD_TEXT_MONTHLY_MONTH_VALUE)).stringValue();
				_calLogger.fine("interval is "+localeId);
                                // A missing interval leaves interval at -1, so the check below
                                // rejects it as well.
                                if (localeId != null ) {
				    try
				    {
                                        interval = Integer.parseInt(localeId);
				    }
				    catch (Exception e)
				    {
					_calLogger.fine("unparsable Interval value"+localeId); 
					throw(new UWCException(UWCException.INVALID_RECURRENCE_PATTERN));
				    }
                                }
			        // Both "0" and an absent value end here as INVALID_RECURRENCE_PATTERN.
			        if (interval < 1 || localeId == null) {
                                    _calLogger.fine("invalid interval Value "+interval);
				    throw(new UWCException(UWCException.INVALID_RECURRENCE_PATTERN));
				}
                                _calLogger.fine("interval is "+localeId);

				rule.append(";INTERVAL=");
				rule.append(localeId);
				_calLogger.fine("rrule is "+rule.toString());
			        
                            } else if (localeId.equals("2")) {
                                // Option 2 reads its own interval field, separate from option 1's
                                // month field.
                                localeId = ((HtmlDisplayFieldBase)getChild(CHILD_TEXT_REPEAT_MONTH_INTERVAL_VALUE)).stringValue();
				_calLogger.fine("interval is "+localeId);
                                if (localeId != null ) {
				    try
				    {
                                        interval = Integer.parseInt(localeId);
				    }
				    catch (Exception e)
				    {
					_calLogger.fine("unparsable Interval value"+localeId); 
					throw(new UWCException(UWCException.INVALID_RECURRENCE_PATTERN));
				    }
                                }
				if (interval < 1 || localeId == null) {
				    _calLogger.fine("invalid interval Value "+interval);
				    throw(new UWCException(UWCException.INVALID_RECURRENCE_PATTERN));
				}
                                _calLogger.fine("interval is "+localeId);
				// Unlike option 1, INTERVAL comes before WKST here, which gives
				// "RRULE:FREQ=MONTHLY;INTERVAL=1;WKST=MO" for interval "1".
				rule = new StringBuffer("RRULE:FREQ=MONTHLY;INTERVAL=");
			        rule.append(localeId);
				rule.append(";WKST=");
				rule.append(weekStartValue);
				_calLogger.fine(" rrule is "+rule.toString());

                                HtmlDisplayFieldBase temp = (HtmlDisplayFieldBase)getChild(CHILD_COMBO_REPEAT_MONTH_PATTERN_VALUE);
                                StringBuffer byday = new StringBuffer("");
                                // The ordinal and weekday combos are joined without a separator,
                                // so "-1" and "FR" produce ";BYDAY=-1FR", the last Friday.
                                byday.append(temp.stringValue());
                                
                                temp = (HtmlDisplayFieldBase)getChild(CHILD_COMBO_REPEAT_MONTH_DAY_VALUE);
                                byday.append(temp.stringValue()); 
                                local = byday.toString();
				_calLogger.fine(" byDay is "+local);
				rule.append(";BYDAY=");
				rule.append(local);
				_calLogger.fine(" rrule is "+rule.toString());
                            }
                        } else {
                            _calLogger.fine("error.. monthly nul value");
                        }
                    } else 
       
                        //4
                        if (localeId.equals(YEARLY_FREQUENCY)) {

                            // Yearly rules always use INTERVAL=1; option "1" is a fixed month and
                            // day, and option "2" is the Nth weekday of a month.
                            HtmlDisplayFieldBase lID = (HtmlDisplayFieldBase)getChild(CHILD_RADIO_YEARLY);
                            if (lID != null) {
				localeId = lID.stringValue();
                                
                                if (localeId.equals("1")) {
				    // Get the day#.
                                    localeId = ((HtmlDisplayFieldBase)getChild(CHILD_COMBO_YEARLY_DAY_VALUE)).stringValue();

                                    // The day-of-month combo value is kept in localeId until the
                                    // date is assembled below.
                                    rule = new StringBuffer("RRULE:FREQ=YEARLY;INTERVAL=1;WKST=");
				    rule.append(weekStartValue);
				    _calLogger.fine(" rrule is "+rule.toString());

                                    // Month combo value, used as a one-based number.
                                    vo = ((HtmlDisplayFieldBase)getChild(CHILD_COMBO_YEARLY_MONTH_VALUE)).stringValue();
                                    
				    StringBuffer nstring = new StringBuffer("");
                                    
                                    // The year is only needed to form a parseable date, so the
                                    // current date in the client time zone serves when no context
                                    // date is set.
                                    if (currentDate == null) {
                                        currentDate = (calClientTimeZone == null) 
                                                      ?  new DateTime() : new DateTime(calClientTimeZone);
                                    }

                                    // The parsed date supplies BYMONTH and BYMONTHDAY; the year
                                    // takes no part in the rule.
                                    nstring.append(currentDate.getYear());

				    // Month & day are passed as a combo box select value.
                                    nstring.append(UWCConstants.displayableMonthLabels[Integer.parseInt((String)vo)-1]);
                                    // Both combo values are one-based, so month "3" and day "15"
                                    // select displayableMonthLabels[2] and
                                    // displayableDayLabels[14].
                                    nstring.append(UWCConstants.displayableDayLabels[Integer.parseInt(localeId)-1]);
                                    try {
                                        // Parses the assembled year, month and day string, in the
                                        // client time zone when one is given. Any exception
                                        // becomes INVALID_RECURRENCE_PATTERN_DATE.
                                        dateObj = (calClientTimeZone == null) ?
                                                  new DateTime(nstring.toString()) : 
                                                  new DateTime(nstring.toString(), calClientTimeZone);
                                    }
				    catch (Exception e) {
					_calLogger.fine("unparsable date value"+nstring.toString()); 
					throw(new UWCException(UWCException.INVALID_RECURRENCE_PATTERN_DATE));
				    }

				    rule.append(";BYMONTH=");
				    // The parsed month is increased by one for BYMONTH, so the rule carries a
				    // one-based month number.
				    rule.append(Integer.toString(dateObj.getMonth()+1));
				    rule.append(";BYMONTHDAY=");
				    rule.append(dateObj.getDay());

				    _calLogger.fine("rrule is "+rule.toString());
                                } else 
                                    if(localeId.equals("2")) {
                                        // Option 2 joins ordinal, weekday and month: "-1", "SU"
                                        // and the month value give ";BYDAY=-1SU;BYMONTH=" followed
                                        // by that value.
                                        local = ((HtmlDisplayFieldBase)getChild(CHILD_COMBO_REPEAT_YEAR_PATTERN_VALUE)).stringValue(); //pattern

                                        rule = new StringBuffer("RRULE:FREQ=YEARLY;INTERVAL=1;WKST=");
					rule.append(weekStartValue);
					_calLogger.fine("rrule is "+rule.toString());

                                        StringBuffer tmp = new StringBuffer("");
                                        tmp.append(local);
                                        local = ((HtmlDisplayFieldBase)getChild(CHILD_COMBO_REPEAT_YEAR_DAY_VALUE)).stringValue();//repeat day
                                        tmp.append(local);
                                        //repeat month
                                        vo = ((HtmlDisplayFieldBase)getChild(CHILD_COMBO_REPEAT_YEAR_MONTH_VALUE)).stringValue();
                                        
                                        // Same joining as the monthly option 2, with no separator
                                        // between ordinal and weekday.
                                        daysOfWeek = tmp.toString();
					rule.append(";BYDAY=");
					rule.append(daysOfWeek);
                                        _calLogger.fine("rrule is "+rule.toString());

                                        // The month combo value is appended unchanged, without
                                        // parsing.
                                        rule.append(";BYMONTH=");
					rule.append(vo);
					_calLogger.fine("rrule is "+rule.toString());

				    }// pattern= 2

			    }
			}//yearly

                // until or for  =1 or 2

                HtmlDisplayFieldBase lID = (HtmlDisplayFieldBase)getChild(CHILD_RADIO_UNTIL);

                // The end choice appends COUNT, UNTIL or nothing, and only then is the
                // RecurrencePattern made from the finished rule.
                if (lID != null) {
                    localeId = lID.stringValue();
                    // Option "1" ends after a number of occurrences.
                    if (localeId.equals("1")) {
			_calLogger.fine("rrule is "+rule.toString());

                        localeId = ((HtmlDisplayFieldBase)getChild(CHILD_TEXT_COUNT_VALUE)).stringValue();

			if (localeId != null) {
			    try
			    {
				count = Integer.parseInt(localeId);
			    }
			    catch (Exception e)
			    {
				_calLogger.fine("unparsable count value"+localeId); 
				throw(new UWCException(UWCException.INVALID_RECURRENCE_END_OCCURENCE));
			    }
			}

			// Counts from 1 to 60 are accepted. "0", "61", an absent value and non-integers all
			// give INVALID_RECURRENCE_END_OCCURENCE.
			if ((count < 1) || (localeId == null) || (count > 60)) {
                            defaultInterval = DEFAULT_COUNT;
                            _calLogger.fine("invalid count value "+count);
			    throw(new UWCException(UWCException.INVALID_RECURRENCE_END_OCCURENCE));
			} else {
			    // For example, the daily rule with count "5" becomes
			    // "RRULE:FREQ=DAILY;INTERVAL=3;WKST=MO;COUNT=5".
			    rule.append(";COUNT=");
			    rule.append(localeId);
			    _calLogger.fine("rrule is "+rule.toString());
                            _recurrencePat = new RecurrencePattern(rule.toString());
			}
                    } 
                    else if (localeId.equals("2")) {
                        _calLogger.fine("rrule is "+rule.toString());
                        
                        // Option "2" ends on a date built from the year, month and day combos.
                        untilDate = new StringBuffer("");
                        /* 'until' string format is.. 20010502T235959Z and so on.. */
                        HtmlDisplayFieldBase temp = (HtmlDisplayFieldBase)getChild(CHILD_COMBO_UNTIL_YEAR);
                        
                        _calLogger.fine("until year is "+temp.stringValue());
                        untilDate.append(temp.stringValue());  //year
                        
                        temp = (HtmlDisplayFieldBase)getChild(CHILD_COMBO_UNTIL_MONTH);
                        _calLogger.fine("until month is "+temp.stringValue());
                        untilDate.append(temp.stringValue());
                        
                        temp = (HtmlDisplayFieldBase)getChild(CHILD_COMBO_UNTIL_DAY);
                        _calLogger.fine("until day is "+temp.stringValue());
                        untilDate.append(temp.stringValue()); //day
                        
                        // Fixes the end at the last second of the chosen day, in the UTC form
                        // shown above.
                        untilDate.append("T235959Z");
                        
                        // Parses in the client time zone when one is given; a failure becomes
                        // INVALID_RECURRENCE_END_DATE.
                        try {
                            // Convert string in UTC format to date.
                             dateObj = (calClientTimeZone == null) ? new DateTime(untilDate.toString()) : 
                                                                     new DateTime(untilDate.toString(),calClientTimeZone);
                        }
			catch (Exception e)
			{
			    _calLogger.fine("unparsable date value"+untilDate.toString()); 
			    throw(new UWCException(UWCException.INVALID_RECURRENCE_END_DATE));
			}

			// UNTIL is written in the ISO 8601 form of the parsed date, not as the raw combo text.
			rule.append(";UNTIL=");
			rule.append(dateObj.toISO8601());
			_calLogger.fine(" rrule is "+rule.toString());
			_recurrencePat = new RecurrencePattern(rule.toString());
                    } else if (localeId.equals("3")) {
			_calLogger.fine(" rrule is "+rule.toString());
			_calLogger.fine("no end date ");
			// Option "3" keeps the rule with no end part, so the entry repeats without limit.
			_recurrencePat = new RecurrencePattern(rule.toString());
                    }
                }  
            } catch (UWCException e) {
                // Input errors keep their specific code for the caller.
                _calLogger.fine("UWCException is "+e.getMessage());
                throw e;
            } catch (Exception e) {
                // Anything else is wrapped as RECURRENCE_FAILURE, so callers see only
                // UWCException.
                _calLogger.fine("exception is "+e.getMessage());
                throw(new UWCException(UWCException.RECURRENCE_FAILURE));
            }
               
            _calLogger.exiting(RECURRENCE_PANE_CLASS, "assembleRecurrenceObj");
        
    }


    /********************************************************************************************
     * Methods for import/export/delete recurrence from page session.
     *
     *
     * ******************************************************************************************/

    public void exportPageSessionRecurrence() {
	// Export recurrence.
	if(null != _recurrencePat) {
	    // Each attribute is written only when its value exists. A null pattern is not removed
	    // here; handleFrequencySelectionRequest removes it separately.
	    exportPageSessionRecurrence(PAGESESSION_RECURRENCE,_recurrencePat.toRFC2445());
	}
	//DATETIME
	if(null != currentDate) {
	    // The context date is saved in ISO 8601 form, and importPageSessionRecurrence parses it
	    // back with DateTime.
	    exportPageSessionRecurrence(PAGESESSION_DATETIME,currentDate.toISO8601());
	}
    }
    
    /**
     * Writes one page session attribute on the parent view bean. A null name does nothing, and a
     * null value removes the attribute.
     */
    public void exportPageSessionRecurrence(String name, String value) {

	_calLogger.entering(RECURRENCE_PANE_CLASS, "exportPageSessionRecurrence");

	if ( name == null ) {
	    _calLogger.fine("invalid exportPageSession ");
	    _calLogger.exiting(RECURRENCE_PANE_CLASS, "exportPageSessionRecurrence");
	    return;
	}

	// If value is null, then remove it from page session.
	if ( value == null ) {
	    _calLogger.fine(name+"is null ");
	    _calLogger.fine("delete whatever is there in the page session. ");
            deletePageSessionRecurrence(name);
	    _calLogger.exiting(RECURRENCE_PANE_CLASS, "exportPageSessionRecurrence");
	    return;
	}

	// The parent must be a ViewBean because of this cast; a missing parent makes the call do
	// nothing.
	ViewBean parentBean = (ViewBean)getParent();

	if ( null == parentBean ) {
	    _calLogger.exiting(RECURRENCE_PANE_CLASS, "exportPageSessionRecurrence");
	    return;
	}

	// The flag names "has_recur_chgd" and "has_recur_freq_chgd" are written through this method as
	// well as the two keys above.
	parentBean.setPageSessionAttribute(name,value);

	_calLogger.fine( "exported page session ."+name+" : "+value);

        _calLogger.exiting(RECURRENCE_PANE_CLASS, "exportPageSessionRecurrence");
    }

    
    /*
     * Reads the recurrence and the context date from the parent's page session.
     */
    public void importPageSessionRecurrence() {

	// Reads the RECURRENCE and DATETIME attributes back from the parent, replacing the current
	// pattern and context date when present.
	_calLogger.entering(RECURRENCE_PANE_CLASS ,"importPageSessionRecurrence");

	// Without a parent nothing is imported, and the pattern and date keep whatever value they had.
	ViewBean parentBean= (ViewBean)getParent();
	if ( null == parentBean )
	    return;

	String recurStr = (String)parentBean.getPageSessionAttribute(PAGESESSION_RECURRENCE);
	if ( null != recurStr ) {
	    // A saved RECURRENCE replaces any pattern given through setRecurrence before display.
	    _recurrencePat = new RecurrencePattern(recurStr);
	    _calLogger.fine("imported page session ..RECURRENCE:"+_recurrencePat.toRFC2445());
	}
	else {
	    _calLogger.fine("page session for recurrence  not imported..");
	}
	
	String dateTimeStr = (String)parentBean.getPageSessionAttribute(PAGESESSION_DATETIME);
	if ( null != dateTimeStr ) {
	    try {
		// If the saved date fails to parse, the error is only logged and currentDate keeps its
		// previous value.
		currentDate = new DateTime(dateTimeStr);
		_calLogger.fine("imported page session ..DATETIME : "+dateTimeStr);
	    }catch (Exception e) {
		_calLogger.fine("DateTime parsing exception..."+e.getMessage());
	    }
	}
	else {
	    _calLogger.fine("page session for dateTime  not imported..");
	}
    }

    /**
     * Removes one attribute from the parent's page session, or does nothing when there is no
     * parent.
     */
    public void deletePageSessionRecurrence(String name) {

	_calLogger.entering(RECURRENCE_PANE_CLASS,"deletePageSessionRecurrence");

	ViewBean parentBean= (ViewBean)getParent();
	if ( null == parentBean )
	    return ;
	parentBean.removePageSessionAttribute(name);
	_calLogger.fine( "page session deleted.."+name);

	_calLogger.exiting(RECURRENCE_PANE_CLASS,"deletePageSessionRecurrence");
    }

    public void deletePageSessionRecurrence() {
	// Removes only the pattern and date keys. The "has_recur_chgd" and "has_recur_freq_chgd" flags
	// stay in the page session.
	deletePageSessionRecurrence(PAGESESSION_RECURRENCE);
	deletePageSessionRecurrence(PAGESESSION_DATETIME);
    }

    /****************************************************************************
     *              Radio button attribute writers for the JSP
     *****************************************************************************/

    /** 
     * DailyPatternOpt1
     */
    public boolean beginDailyRecurringPatternOpt1Display(com.meltatra.jato.view.event.ChildDisplayEvent event) {
        // Writes the name attribute for daily radio option 1, adding checked="checked" when the
        // map holds "1". With parent "Parent" and pane "Pane", it prints
        // name="Parent.Pane.radio_daily" checked="checked".
        String str = (String)_fieldsDataMap.get(CHILD_RADIO_DAILY);
        
	try {
	    if(str.equals("1")) {
		((JspChildDisplayEvent)event).getPageContext().getOut().print(
                ("name=\"") + (getParent().getName()) + ("."+getName()+".") + (CHILD_RADIO_DAILY) + ("\" ") + ("checked=\"checked\"")
                ); 
	    }
	    else {
		((JspChildDisplayEvent)event).getPageContext().getOut().print(("name=\"") + (getParent().getName()) +
                                                  ("."+getName()+".") + (CHILD_RADIO_DAILY) + ("\""));
	    }
	    // Returning true lets the surrounding JSP content render after the attribute text.
	    return true;
	} catch(IOException e) {
	    // A write failure returns false instead of propagating the IOException.
	    return false;  
	}
    }

    /** 
     * DailyPatternOpt2
     */
    public boolean beginDailyRecurringPatternOpt2Display(com.meltatra.jato.view.event.ChildDisplayEvent event) {
        // Same output as option 1, but checked only when the daily radio value in the map is "2".
        String str = (String)_fieldsDataMap.get(CHILD_RADIO_DAILY);
        
	try {
	    if(str.equals("2")) {
		((JspChildDisplayEvent)event).getPageContext().getOut().print(
                ("name=\"") + (getParent().getName()) + ("."+getName()+".") + (CHILD_RADIO_DAILY) + ("\" ") + ("checked=\"checked\"")
                ); 
	    }
	    else {
		((JspChildDisplayEvent)event).getPageContext().getOut().print(("name=\"") + (getParent().getName()) +
                                                  ("."+getName()+".") + (CHILD_RADIO_DAILY) + ("\""));
	    }
	    return true;
	} catch(IOException e) {
	    return false;  
	}
    }

    /** 
     * Monthly PatternOpt1
     */
    public boolean beginMonthlyRecurringPatternOpt1Display(com.meltatra.jato.view.event.ChildDisplayEvent event) {
        // Monthly option 1 is checked when the map holds "1", the day-of-month choice.
        String str = (String)_fieldsDataMap.get(CHILD_RADIO_MONTHLY);
        
	try {
	    if(str.equals("1")) {
		((JspChildDisplayEvent)event).getPageContext().getOut().print(
                ("name=\"") + (getParent().getName()) + ("."+getName()+".") + (CHILD_RADIO_MONTHLY) + ("\" ") + ("checked=\"checked\"")
                ); 
	    }
	    else {
		((JspChildDisplayEvent)event).getPageContext().getOut().print(("name=\"") + (getParent().getName()) +
                                                  ("."+getName()+".") + (CHILD_RADIO_MONTHLY) + ("\""));
	    }
	    return true;
	} catch(IOException e) {
	    return false;  
	}
    }

    /*
     * Monthly  PatternOpt2
     */
    public boolean beginMonthlyRecurringPatternOpt2Display(com.meltatra.jato.view.event.ChildDisplayEvent event) {
        // Monthly option 2 is checked when the map holds "2", the Nth-weekday choice.
        String str = (String)_fieldsDataMap.get(CHILD_RADIO_MONTHLY);
        
	try {
	    if(str.equals("2")) {
		((JspChildDisplayEvent)event).getPageContext().getOut().print(
                ("name=\"") + (getParent().getName()) + ("."+getName()+".") + (CHILD_RADIO_MONTHLY) + ("\" ") + ("checked=\"checked\"")
                ); 
	    }
	    else {
		((JspChildDisplayEvent)event).getPageContext().getOut().print(("name=\"") + (getParent().getName()) +
                                                  ("."+getName()+".") + (CHILD_RADIO_MONTHLY) + ("\""));
	    }
	    return true;
	} catch(IOException e) {
	    return false;  
	}
    }

    /*
     * Yearly PatternOpt1 
     */
    public boolean beginYearlyRecurringPatternOpt1Display(com.meltatra.jato.view.event.ChildDisplayEvent event) {
        // Yearly option 1 is checked when the map holds "1", the fixed month-and-day choice.
        String str = (String)_fieldsDataMap.get(CHILD_RADIO_YEARLY);
        
	try {
	    if(str.equals("1")) {
		((JspChildDisplayEvent)event).getPageContext().getOut().print(
                ("name=\"") + (getParent().getName()) + ("."+getName()+".") + (CHILD_RADIO_YEARLY) + ("\" ") + ("checked=\"checked\"")
                ); 
	    }
	    else {
		((JspChildDisplayEvent)event).getPageContext().getOut().print(("name=\"") + (getParent().getName()) +
                                                  ("."+getName()+".") + (CHILD_RADIO_YEARLY) + ("\""));
	    }
	    return true;
	} catch(IOException e) {
	    return false;  
	}
    }
    
    /*
     * Yearly PatternOpt2 
     */
    public boolean beginYearlyRecurringPatternOpt2Display(com.meltatra.jato.view.event.ChildDisplayEvent event) {
        // Yearly option 2 is checked when the map holds "2", the Nth-weekday-of-a-month choice.
        String str = (String)_fieldsDataMap.get(CHILD_RADIO_YEARLY);
        
	try {
	    if(str.equals("2")) {
		((JspChildDisplayEvent)event).getPageContext().getOut().print(
                ("name=\"") + (getParent().getName()) + ("."+getName()+".") + (CHILD_RADIO_YEARLY) + ("\" ") + ("checked=\"checked\"")
                ); 
	    }
	    else {
		((JspChildDisplayEvent)event).getPageContext().getOut().print(("name=\"") + (getParent().getName()) +
                                                  ("."+getName()+".") + (CHILD_RADIO_YEARLY) + ("\""));
	    }
	    return true;
	} catch(IOException e) {
	    return false;  
	}
    }
    
    /*
     * EndUntil PatternOpt1
     */
    
    public boolean beginEndUntilRecurringPatternOpt1Display(com.meltatra.jato.view.event.ChildDisplayEvent event) {
        // End option 1 is checked when initializeDisplayData found a count without an until date.
        String str = (String)_fieldsDataMap.get(CHILD_RADIO_UNTIL);
        
	try {
	    if(str.equals("1")) {
		((JspChildDisplayEvent)event).getPageContext().getOut().print(
                ("name=\"") + (getParent().getName()) + ("."+getName()+".") + (CHILD_RADIO_UNTIL) + ("\" ") + ("checked=\"checked\"")
                ); 
	    }
	    else {
		((JspChildDisplayEvent)event).getPageContext().getOut().print(("name=\"") + (getParent().getName()) +
                                                  ("."+getName()+".") + (CHILD_RADIO_UNTIL) + ("\""));
	    }
	    return true;
	} catch(IOException e) {
	    return false;  
	}
    }

    /**
     * EndUntil PatternOpt2
     */
    public boolean beginEndUntilRecurringPatternOpt2Display(com.meltatra.jato.view.event.ChildDisplayEvent event) {
        // End option 2 is checked when the pattern has an until date and no count.
        String str = (String)_fieldsDataMap.get(CHILD_RADIO_UNTIL);
        
	try {
	    if(str.equals("2")) {
		((JspChildDisplayEvent)event).getPageContext().getOut().print(
                ("name=\"") + (getParent().getName()) + ("."+getName()+".") + (CHILD_RADIO_UNTIL) + ("\" ") + ("checked=\"checked\"")
                ); 
	    }
	    else {
		((JspChildDisplayEvent)event).getPageContext().getOut().print(("name=\"") + (getParent().getName()) +
                                                  ("."+getName()+".") + (CHILD_RADIO_UNTIL) + ("\""));
	    }
	    return true;
	} catch(IOException e) {
	    return false;  
	}
    }

    /**
     * EndUntil PatternOpt3
     */
    public boolean beginEndUntilRecurringPatternOpt3Display(com.meltatra.jato.view.event.ChildDisplayEvent event) {
        // End option 3, no end, is checked when the pattern has neither a count nor an until date,
        // or has both.
        String str = (String)_fieldsDataMap.get(CHILD_RADIO_UNTIL);
        
	try {
	    if(str.equals("3")) {
		((JspChildDisplayEvent)event).getPageContext().getOut().print(
                ("name=\"") + (getParent().getName()) + ("."+getName()+".") + (CHILD_RADIO_UNTIL) + ("\" ") + ("checked=\"checked\"")
                ); 
	    }
	    else {
		((JspChildDisplayEvent)event).getPageContext().getOut().print(("name=\"") + (getParent().getName()) +
                                                  ("."+getName()+".") + (CHILD_RADIO_UNTIL) + ("\""));
	    }
	    return true;
	} catch(IOException e) {
	    return false;  
	}
    }
    


    /**
     * Loads a widget class by name for registerChildren, turning a missing class into
     * NoClassDefFoundError so the caller needs no checked-exception handling.
     */
    static Class loadClass(String className)
    {
	try
	{
	    return Class.forName(className);
	}
	catch(ClassNotFoundException e)
	{
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
    

}
