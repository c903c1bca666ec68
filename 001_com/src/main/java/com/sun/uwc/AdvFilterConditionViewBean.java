/*
 * Backs a JATO page for one advanced mail-filter condition: a message-size comparison, plus an
 * optional date range and an optional daily time window. Child fields are registered by name, and
 * their choice lists are built from comma-separated localized label lists. beginDisplay reads the
 * MailFilterModel's advanced-condition vector and fills the fields. handleOkClickRequest reads the
 * fields back, stores a two-element vector holding a size FilterCondition and a DateContainer,
 * sets closeMe and forwards to the parent view bean. Both paths share the lazily fetched model and
 * request context and convert labels to and from "YYYY/MM/DD" dates and "HH/MM" times by position
 * arithmetic.
 */
package com.sun.uwc;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.BasicChoiceDisplayField;
import com.meltatra.jato.view.BasicCommandField;
import com.meltatra.jato.view.BasicDisplayField;
import com.meltatra.jato.view.SimpleChoice;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.DateContainer;
import com.sun.uwc.common.model.FilterCondition;
import com.sun.uwc.common.model.MailFilterModel;
import com.sun.uwc.common.util.UWCLogger;

import java.util.Vector;
import java.util.logging.Logger;

public class AdvFilterConditionViewBean extends com.meltatra.jato.view.BasicViewBean
{

    /**
     * Child field names. registerChildren, createChildReserved and the getters repeat these
     * strings as literals, so a rename must change every place or getChild will not find the
     * field.
     */
    public static final String CHILD_SIZECOMP_LIST = "sizecompList";
    public static final String CHILD_TXT_SIZE = "txtSize";
    public static final String CHILD_RADIO_DATE = "radioDate";
    public static final String CHILD_START_MONTH_LIST = "startMonthList";
    public static final String CHILD_START_DAY_LIST = "startDayList";
    public static final String CHILD_START_YEAR_LIST = "startYearList";
    public static final String CHILD_END_MONTH_LIST = "endMonthList";
    public static final String CHILD_END_DAY_LIST = "endDayList";
    public static final String CHILD_END_YEAR_LIST = "endYearList";
    public static final String CHILD_RADIO_TIME = "radioTime";
    public static final String CHILD_START_HOUR_LIST = "startHourList";
    public static final String CHILD_START_MINUTES_LIST = "startMinutesList";
    public static final String CHILD_END_HOUR_LIST = "endHourList";
    public static final String CHILD_END_MINUTES_LIST = "endMinutesList";

    /**
     * closeMe and the two index fields are plain display fields used as flags. closeMe becomes
     * "true" after OK is handled, and beginDisplay sets each index field to "1" when the stored
     * condition has a date range or time window.
     */
    public static final String CHILD_CLOSE_ME = "closeMe";
    public static final String CHILD_OK_CLICK = "OkClick";
    public static final String CHILD_RADIO_DATE_INDEX = "radioDateIndex";
    public static final String CHILD_RADIO_TIME_INDEX = "radioTimeIndex";

    /**
     * Fetched from UWCUserHelper the first time beginDisplay or handleOkClickRequest runs on this
     * instance, then reused; both read or replace its advanced conditions.
     */
    private MailFilterModel _model;

    /**
     * Choice values for the minute lists, paired by position with the localized minute labels.
     * Each entry is "offset/minute": the offset 00 or 12 is what _getConsolTime adds to an hour
     * label below 12. The index is block*4 + quarter, so index 6 is "12/30", the :30 quarter of
     * the offset-12 block.
     */
    public static String minuteValues[] =
						{"00/00",
						 "00/15",
						 "00/30",
						 "00/45",
						 "12/00",
						 "12/15",
						 "12/30",
						 "12/45"
						};

    /**
     * Set by beginDisplay on every display and by handleOkClickRequest when still null;
     * createChildReserved passes whatever value is here when it loads labels.
     */
    private com.meltatra.jato.RequestContext _requestContext;

    private static Logger _logger = null;

    static {
        // All instances log through this one shared "uwc.mail.options" logger.
        _logger = UWCLogger.getLogger ("uwc.mail.options");
    }

    public AdvFilterConditionViewBean()
    {
        super();
        // Children must be registered before the framework can create them through
        // createChildReserved.
        registerChildren();
        setDefaultDisplayURL("/uwc/common/AdvFilterCondition.jsp");
        // Starting null makes the first beginDisplay or OK request fetch the model from the user
        // helper.
        _model = null;
    }                                        
    /**
     * Registers each child name with its field class. Each Class is loaded once through
     * classForName and then cached in its own static field at the end of the class, even where
     * several names share the same class.
     */
    private void registerChildren()
    {
        registerChild("sizecompList",sizecompListClass == null ? (sizecompListClass = classForName("com.meltatra.jato.view.BasicChoiceDisplayField")) : sizecompListClass);        
        registerChild("txtSize",textFieldClass == null ? (textFieldClass = classForName("com.meltatra.jato.view.BasicDisplayField")) : textFieldClass);        
        registerChild("radioDate",radioDateClass == null ? (radioDateClass = classForName("com.meltatra.jato.view.BasicChoiceDisplayField")) : radioDateClass);        
        registerChild("startMonthList",startMonthListClass == null ? (startMonthListClass = classForName("com.meltatra.jato.view.BasicChoiceDisplayField")) : startMonthListClass);        
        registerChild("startDayList",startDayListClass == null ? (startDayListClass = classForName("com.meltatra.jato.view.BasicChoiceDisplayField")) : startDayListClass);        
        registerChild("startYearList",startYearListClass == null ? (startYearListClass = classForName("com.meltatra.jato.view.BasicChoiceDisplayField")) : startYearListClass);        
        registerChild("endMonthList",endMonthListClass == null ? (endMonthListClass = classForName("com.meltatra.jato.view.BasicChoiceDisplayField")) : endMonthListClass);        
        registerChild("endDayList",endDayListClass == null ? (endDayListClass = classForName("com.meltatra.jato.view.BasicChoiceDisplayField")) : endDayListClass);        
        registerChild("endYearList",endYearListClass == null ? (endYearListClass = classForName("com.meltatra.jato.view.BasicChoiceDisplayField")) : endYearListClass);        
        registerChild("radioTime",radioTimeClass == null ? (radioTimeClass = classForName("com.meltatra.jato.view.BasicChoiceDisplayField")) : radioTimeClass);        
        registerChild("startHourList",startHourListClass == null ? (startHourListClass = classForName("com.meltatra.jato.view.BasicChoiceDisplayField")) : startHourListClass);        
        registerChild("startMinutesList",startMinutesListClass == null ? (startMinutesListClass = classForName("com.meltatra.jato.view.BasicChoiceDisplayField")) : startMinutesListClass);        
        registerChild("endHourList",endHourListClass == null ? (endHourListClass = classForName("com.meltatra.jato.view.BasicChoiceDisplayField")) : endHourListClass);        
        registerChild("endMinutesList",endMinutesListClass == null ? (endMinutesListClass = classForName("com.meltatra.jato.view.BasicChoiceDisplayField")) : endMinutesListClass);        
        registerChild("closeMe",txtCloseMe == null ? (txtCloseMe = classForName("com.meltatra.jato.view.BasicDisplayField")) : txtCloseMe);        
        registerChild("OkClick",okClickClass == null ? (okClickClass = classForName("com.meltatra.jato.view.BasicCommandField")) : okClickClass);        
        registerChild("radioDateIndex",txtRadioDateIndex == null ? (txtRadioDateIndex = classForName("com.meltatra.jato.view.BasicDisplayField")) : txtRadioDateIndex);        
        registerChild("radioTimeIndex",txtRadioTimeIndex == null ? (txtRadioTimeIndex = classForName("com.meltatra.jato.view.BasicDisplayField")) : txtRadioTimeIndex);        
    }    
    
    /**
     * Creates a child on demand by name. Choice lists come from comma-separated localized labels
     * under "advFilterCondition.*" keys with the "uwc-mail-options-" prefix, and names not matched
     * here go to the superclass.
     */
    protected com.meltatra.jato.view.View createChildReserved(String name)
    {
	if(name.equals("sizecompList")) {
	    BasicChoiceDisplayField child = new BasicChoiceDisplayField(this, "sizecompList");
	    String sizeOpLabels = UWCUserHelper.getLocalizedLabel(_requestContext, 
						"advFilterCondition.sizeOpLabels", "uwc-mail-options-");
	    // The number of choices equals the number of comma-separated labels; an unsplit label
	    // string gives a single choice.
	    String vals[] = sizeOpLabels.split(",");
	    
	    SimpleChoice choices[] = new SimpleChoice[vals.length];
	    for(int i=0;i < vals.length;i++) {
		SimpleChoice schoice = new SimpleChoice();
		schoice.setLabel(vals[i]);
		// The size choice value is the label's position, not its text: labels "a,b,c" give values
		// "0", "1", "2", and handleOkClickRequest tests for "0" and "1".
		schoice.setValue(""+i);
		choices[i] = schoice;
	    }
	    child.setChoices(choices);
	    return child;
	}
	if(name.equals("txtSize")) {
	    return new BasicDisplayField(this, name);
	}
	if(name.equals("radioDate")) {
	    // No choices are set on the radio field here; _getDuration only checks whether its
	    // submitted value is "1".
	    return new BasicChoiceDisplayField(this, name);
	}
	if(name.equals("startMonthList")) {
	    BasicChoiceDisplayField child = new BasicChoiceDisplayField(this, "startMonthList");
	    String monthLabels = UWCUserHelper.getLocalizedLabel(_requestContext, 
						"advFilterCondition.monthLabels", "uwc-mail-options-");
	    String vals[] = monthLabels.split(",");
	    
	    SimpleChoice choices[] = new SimpleChoice[vals.length];
	    for(int i=0;i < vals.length;i++) {
		SimpleChoice schoice = new SimpleChoice();
		schoice.setLabel(vals[i]);
		// The month value is the localized label itself, so mapMonthToNum has to find its position
		// again to build a numeric date.
		schoice.setValue(vals[i]);
		choices[i] = schoice;
	    }
	    child.setChoices(choices);
	    return child;
	}
	if(name.equals("startDayList")) {
	    BasicChoiceDisplayField child = new BasicChoiceDisplayField(this, "startDayList");
	    String dayLabels = UWCUserHelper.getLocalizedLabel(_requestContext, 
						"advFilterCondition.dayLabels", "uwc-mail-options-");
	    String vals[] = dayLabels.split(",");
	    
	    SimpleChoice choices[] = new SimpleChoice[vals.length];
	    for(int i=0;i < vals.length;i++) {
		SimpleChoice schoice = new SimpleChoice();
		schoice.setLabel(vals[i]);
		// Day values are the label text, which _getDuration pads to two digits when it builds a
		// date.
		schoice.setValue(vals[i]);
		choices[i] = schoice;
	    }
	    child.setChoices(choices);
	    return child;
	}
	if(name.equals("startYearList")) {
	    BasicChoiceDisplayField child = new BasicChoiceDisplayField(this, "startYearList");
	    String yearLabels = UWCUserHelper.getLocalizedLabel(_requestContext, 
						"advFilterCondition.yearLabels", "uwc-mail-options-");
	    String vals[] = yearLabels.split(",");
	    
	    SimpleChoice choices[] = new SimpleChoice[vals.length];
	    for(int i=0;i < vals.length;i++) {
		SimpleChoice schoice = new SimpleChoice();
		schoice.setLabel(vals[i]);
		schoice.setValue(vals[i]);
		choices[i] = schoice;
	    }
	    child.setChoices(choices);
	    return child;
	}
	if(name.equals("endMonthList")) {
	    BasicChoiceDisplayField child = new BasicChoiceDisplayField(this, "endMonthList");
	    String monthLabels = UWCUserHelper.getLocalizedLabel(_requestContext, 
						"advFilterCondition.monthLabels", "uwc-mail-options-");
	    String vals[] = monthLabels.split(",");
	    
	    SimpleChoice choices[] = new SimpleChoice[vals.length];
	    for(int i=0;i < vals.length;i++) {
		SimpleChoice schoice = new SimpleChoice();
		schoice.setLabel(vals[i]);
		schoice.setValue(vals[i]);
		choices[i] = schoice;
	    }
	    child.setChoices(choices);
	    return child;
	}
	if(name.equals("endDayList")) {
	    BasicChoiceDisplayField child = new BasicChoiceDisplayField(this, "endDayList");
	    String dayLabels = UWCUserHelper.getLocalizedLabel(_requestContext, 
						"advFilterCondition.dayLabels", "uwc-mail-options-");
	    String vals[] = dayLabels.split(",");
	    
	    SimpleChoice choices[] = new SimpleChoice[vals.length];
	    for(int i=0;i < vals.length;i++) {
		SimpleChoice schoice = new SimpleChoice();
		schoice.setLabel(vals[i]);
		schoice.setValue(vals[i]);
		choices[i] = schoice;
	    }
	    child.setChoices(choices);
	    return child;
	}
	if(name.equals("endYearList")) {
	    BasicChoiceDisplayField child = new BasicChoiceDisplayField(this, "endYearList");
	    String yearLabels = UWCUserHelper.getLocalizedLabel(_requestContext, 
						"advFilterCondition.yearLabels", "uwc-mail-options-");
	    String vals[] = yearLabels.split(",");
	    
	    SimpleChoice choices[] = new SimpleChoice[vals.length];
	    for(int i=0;i < vals.length;i++) {
		SimpleChoice schoice = new SimpleChoice();
		schoice.setLabel(vals[i]);
		schoice.setValue(vals[i]);
		choices[i] = schoice;
	    }
	    child.setChoices(choices);
	    return child;
	}
	if(name.equals("radioTime")) {
	    return new BasicChoiceDisplayField(this, name);
	}
	if(name.equals("startHourList")) {
	    BasicChoiceDisplayField child = new BasicChoiceDisplayField(this, "startHourList");
	    String hourLabels = UWCUserHelper.getLocalizedLabel(_requestContext, 
						"advFilterCondition.hourLabels", "uwc-mail-options-");
	    String vals[] = hourLabels.split(",");
	    
	    SimpleChoice choices[] = new SimpleChoice[vals.length];
	    for(int i=0;i < vals.length;i++) {
		SimpleChoice schoice = new SimpleChoice();
		schoice.setLabel(vals[i]);
		// Hour values are the label text, which _getConsolTime parses as an integer.
		schoice.setValue(vals[i]);
		choices[i] = schoice;
	    }
	    child.setChoices(choices);
	    return child;
	}
	if(name.equals("startMinutesList")) {
	    BasicChoiceDisplayField child = new BasicChoiceDisplayField(this, "startMinutesList");
	    String minuteLabels = UWCUserHelper.getLocalizedLabel(_requestContext, 
						"advFilterCondition.minuteLabels", "uwc-mail-options-");
	    String vals[] = minuteLabels.split(",");
	    
	    SimpleChoice choices[] = new SimpleChoice[vals.length];
	    for(int i=0;i < vals.length;i++) {
		SimpleChoice schoice = new SimpleChoice();
		schoice.setLabel(vals[i]);
		// Value i is minuteValues[i], so a minute label list with more than eight entries throws
		// ArrayIndexOutOfBoundsException here.
		schoice.setValue(minuteValues[i]);
		choices[i] = schoice;
	    }
	    child.setChoices(choices);
	    return child;
	}
	if(name.equals("endHourList")) {
	    BasicChoiceDisplayField child = new BasicChoiceDisplayField(this, "endHourList");
	    String hourLabels = UWCUserHelper.getLocalizedLabel(_requestContext, 
						"advFilterCondition.hourLabels", "uwc-mail-options-");
	    String vals[] = hourLabels.split(",");
	    
	    SimpleChoice choices[] = new SimpleChoice[vals.length];
	    for(int i=0;i < vals.length;i++) {
		SimpleChoice schoice = new SimpleChoice();
		schoice.setLabel(vals[i]);
		schoice.setValue(vals[i]);
		choices[i] = schoice;
	    }
	    child.setChoices(choices);
	    return child;
	}
	if(name.equals("endMinutesList")) {
	    BasicChoiceDisplayField child = new BasicChoiceDisplayField(this, "endMinutesList");
	    String minuteLabels = UWCUserHelper.getLocalizedLabel(_requestContext, 
						"advFilterCondition.minuteLabels", "uwc-mail-options-");
	    String vals[] = minuteLabels.split(",");
	    
	    SimpleChoice choices[] = new SimpleChoice[vals.length];
	    for(int i=0;i < vals.length;i++) {
		SimpleChoice schoice = new SimpleChoice();
		schoice.setLabel(vals[i]);
		// Same pairing as the start minutes: value i is minuteValues[i], so eight labels at most.
		schoice.setValue(minuteValues[i]);
		choices[i] = schoice;
	    }
	    child.setChoices(choices);
	    return child;
	}
	if(name.equals("closeMe")) {
	    return new BasicDisplayField(this, name);
	}
	if(name.equals("OkClick")) {
	    return new BasicCommandField(this, name);
	}
	if(name.equals("radioDateIndex")) {
	    return new BasicDisplayField(this, name);
	}
	if(name.equals("radioTimeIndex")) {
	    return new BasicDisplayField(this, name);
	}
        // Names not handled above, including any the superclass reserves, are created by the
        // superclass.
        return super.createChildReserved(name);
    }

    public BasicChoiceDisplayField getSizecompListChild()
    {
        return (BasicChoiceDisplayField)getChild("sizecompList");
    }
    public BasicDisplayField getTxtSizeChild()
    {
        return (BasicDisplayField)getChild("txtSize");
    }
    public BasicChoiceDisplayField getRadioDateChild()
    {
        return (BasicChoiceDisplayField)getChild("radioDate");
    }
    public BasicChoiceDisplayField getStartMonthListChild()
    {
        return (BasicChoiceDisplayField)getChild("startMonthList");
    }
    public BasicChoiceDisplayField getStartDayListChild()
    {
        return (BasicChoiceDisplayField)getChild("startDayList");
    }
    public BasicChoiceDisplayField getStartYearListChild()
    {
        return (BasicChoiceDisplayField)getChild("startYearList");
    }
    public BasicChoiceDisplayField getEndMonthListChild()
    {
        return (BasicChoiceDisplayField)getChild("endMonthList");
    }
    public BasicChoiceDisplayField getEndDayListChild()
    {
        return (BasicChoiceDisplayField)getChild("endDayList");
    }
    public BasicChoiceDisplayField getEndYearListChild()
    {
        return (BasicChoiceDisplayField)getChild("endYearList");
    }
    public BasicChoiceDisplayField getRadioTimeChild()
    {
        return (BasicChoiceDisplayField)getChild("radioTime");
    }
    public BasicChoiceDisplayField getStartHourListChild()
    {
        return (BasicChoiceDisplayField)getChild("startHourList");
    }
    public BasicChoiceDisplayField getStartMinutesListChild()
    {
        return (BasicChoiceDisplayField)getChild("startMinutesList");
    }
    public BasicChoiceDisplayField getEndHourListChild()
    {
        return (BasicChoiceDisplayField)getChild("endHourList");
    }
    public BasicChoiceDisplayField getEndMinutesListChild()
    {
        return (BasicChoiceDisplayField)getChild("endMinutesList");
    }
    public BasicDisplayField getCloseMeChild()
    {
        return (BasicDisplayField)getChild("closeMe");
    }
    public BasicCommandField getOkClickChild()
    {
        return (BasicCommandField)getChild("OkClick");
    }
    public BasicDisplayField getRadioDateIndexChild()
    {
        return (BasicDisplayField)getChild("radioDateIndex");
    }
    public BasicDisplayField getRadioTimeIndexChild()
    {
        return (BasicDisplayField)getChild("radioTimeIndex");
    }

    /**
     * Returns the 1-based position of a month label as two digits: the third label gives "03" and
     * the eleventh gives "11". If no label matches, the loop ends with i equal to vals.length, and
     * the result is vals.length + 1.
     */
    private String mapMonthToNum(String month) {
	String monthLabels = UWCUserHelper.getLocalizedLabel(_requestContext, 
						"advFilterCondition.monthLabels", "uwc-mail-options-");
	String vals[] = monthLabels.split(",");
	int i=0;
	for(i=0;i < vals.length; i++) {
	    if(month.equals(vals[i]))
		break;
	}

	// Pads only positions below 10 with a leading zero, so "9" becomes "09" and "10" stays as is.
	return i+1 < 10 ? "0"+(i+1) : ""+(i+1);
    }

    public void handleOkClickRequest(RequestInvocationEvent event)
	throws Exception
    {
	// The context may still be null if this instance handles OK before beginDisplay has run.
	if(_requestContext == null)
	    _requestContext = getRequestContext();

	// The model is fetched only once per instance, so later requests reuse the same
	// MailFilterModel.
	if(_model == null) {
	    _logger.info("advFC:okclick:setting model first time");
	    _model = UWCUserHelper.getMailFilterModel(_requestContext);
	}

	Vector advCondition = null;

	String sizeOp = (String)getSizecompListChild().getValue();
	// The size is stored with a "K" suffix, so "250" becomes "250K"; beginDisplay removes the last
	// character to show it again.
	String txtSize = ((String) getTxtSizeChild().getValue()) + "K";

	advCondition = new Vector();

	// Choice values are label positions from createChildReserved, so "0" and "1" rely on the first
	// two sizeOpLabels being less-than and greater-than in that order. Any other value adds a
	// null in place of the size condition.
	if("0".equals(sizeOp)) { // less than
	    advCondition.add(FilterCondition.getSizeCondition(false, txtSize, false));
	    _logger.info("added less-than size cond");
	} else if ("1".equals(sizeOp)) { // greater than
	    advCondition.add(FilterCondition.getSizeCondition(true, txtSize, false));
	    _logger.info("added greater-than size cond");
	} else {
	    advCondition.add(null);
	}
	    
	// beginDisplay reads this vector by position: index 0 as the size FilterCondition and index 1
	// as a DateContainer. The add order here is part of that contract. A null at index 1 (no
	// date range chosen) makes beginDisplay stop after filling the size fields.
	advCondition.add(_getDuration());
    
	_logger.info("advFC:setting advC vector:size = "+advCondition.size());
	// Replaces the model's advanced conditions with the new two-element vector; nothing here
	// merges it with the earlier value.
	_model.setAdvancedConditions(advCondition);

	// closeMe is set before forwarding, so the page rendered by the forward sees "true".
	getCloseMeChild().setValue("true");
	// Control passes to the parent view bean with this request's context instead of redisplaying
	// this page.
	getParentViewBean().forwardTo(_requestContext);
		
    }

    /**
     * The date range chosen with radioDate "1" as "YYYY/MM/DD", with the daily time window chosen
     * with radioTime "1" or else the whole day; null when no date range is chosen.
     */
    private DateContainer _getDuration() {
	// Only radio value "1" selects a date range; any other value, including null, gives no date
	// container.
	if(!"1".equals(getRadioDateChild().getValue()))
	    return null;
	String sday = (String)getStartDayListChild().getValue();
	String eday = (String)getEndDayListChild().getValue();
	// The month label becomes its number and a one-digit day gets a leading zero, so year Y, the
	// third month label and day "7" give "Y/03/07".
	String sdate = getStartYearListChild().getValue() + "/" +
	    mapMonthToNum((String)getStartMonthListChild().getValue()) + "/" + (sday.length() == 1 ? "0" + sday : sday);
	String edate = getEndYearListChild().getValue() + "/" +
	    mapMonthToNum((String)getEndMonthListChild().getValue()) + "/" + (eday.length() == 1 ? "0" + eday : eday);
	// Without a chosen time window, the whole day 00/00 to 23/59 is used; beginDisplay treats an
	// end of 23 and 59 as that default.
	if(!"1".equals(getRadioTimeChild().getValue()))
	    return new DateContainer(sdate, edate, "00/00", "23/59");
	return new DateContainer(sdate, edate,
	    _getConsolTime((String)getStartHourListChild().getValue(), (String)getStartMinutesListChild().getValue()),
	    _getConsolTime((String)getEndHourListChild().getValue(), (String)getEndMinutesListChild().getValue()));
    }

    /**
     * Combines an hour label and a minuteValues entry into 24-hour "HH/MM". Hours below 12 add the
     * entry's offset: "3" with "12/30" gives "15/30", and "9" with "00/15" gives "09/15". Hours 12
     * and above take the offset as the hour: "12" with "00/45" gives "00/45", and "12" with
     * "12/00" gives "12/00".
     */
    private String _getConsolTime(String shr, String time) {
	String tarr[] = time.split("/");
	String newhr = "";
	// The minute part is used as written in minuteValues, so it is always two digits.
	String min = tarr[1];

	try {
	    int ahr = Integer.parseInt(shr);
	    if(ahr < 12) {
		newhr = ""+(ahr + Integer.parseInt(tarr[0]));
	    } else {
		newhr = tarr[0];
	    }
	} catch (Exception e) {

	}

	// Pads single-digit hours, for example "9" becomes "09", to keep the "HH/MM" form that
	// DateContainer.getHour reads back.
	if(newhr.length() == 1)
	    newhr = "0"+newhr;

	return newhr+"/"+min;

    }

    /**
     * Fills the fields from the stored advanced conditions each time the page is shown. It stops
     * after the size fields when there is no date part, and leaves every field unset when the
     * model has no conditions.
     */
    public void beginDisplay(DisplayEvent event)
	throws ModelControlException
    {

	// Refreshed on every display so that label lookups and later handlers use the current request.
	_requestContext = getRequestContext();

	if(_model == null)
	    _model = UWCUserHelper.getMailFilterModel(_requestContext);

	Vector advConditions = _model.getAdvancedConditions();
	if(advConditions != null) {
    
	    // Position 0 holds the size condition; a null there, written when no size operator was
	    // chosen, leaves the size fields unset.
	    FilterCondition fc = (FilterCondition)advConditions.elementAt(0);
	    if(fc != null) {
    
	    String fieldValues[] = fc.getFieldValueList();

	    String sval = fieldValues[0];

	    _logger.info("advFc.bdisp:size = "+sval);

	    // Removes the one-character unit suffix added on save, so "250K" becomes "250".
	    String tval = sval.substring(0, sval.length()-1);
    
	    getTxtSizeChild().setValue(tval);

	    // ":under" maps back to choice "0" (less than), and any other operator maps to "1".
	    String scomp = fc.getCompOperator().equals(":under") ? "0" : "1";

	    getSizecompListChild().setValue(scomp);
	    }
    
	    // A vector with fewer than two elements has no date part, so the date and time fields keep
	    // their defaults.
	    if(advConditions.size() < 2)
		return;

	    DateContainer dc = (DateContainer)advConditions.elementAt(1);
	    if(dc == null)
		return;

	    // The month, hour and minute label lists are loaded so that stored numbers can be turned
	    // back into the same choice values createChildReserved built.
	    String ml = UWCUserHelper.getLocalizedLabel(_requestContext,
							"advFilterCondition.monthLabels", "uwc-mail-options-");
	    String vals[] = ml.split(",");

	    String hl = UWCUserHelper.getLocalizedLabel(_requestContext,
							"advFilterCondition.hourLabels", "uwc-mail-options-");
	    String hrs[] = hl.split(",");

	    String ml2 = UWCUserHelper.getLocalizedLabel(_requestContext,
							 "advFilterCondition.minuteLabels", "uwc-mail-options-");
	    String mins[] = ml2.split(",");

	    UWCUserHelper.getLocalizedLabel(_requestContext,
							"advFilterCondition.sizeOpLabels", "uwc-mail-options-");

            String sdate = dc.getStartDate();
            String edate = dc.getEndDate();

            String year = DateContainer.getYear(sdate);
            String month = DateContainer.getMonth(sdate);
            // A stored month "03" becomes "3", which then indexes month label 2 below.
            if(month.startsWith("0"))
                month = month.substring(1);
            String day = DateContainer.getDay(sdate);
	    // A stored day "07" becomes "7"; _getDuration pads one-digit days back to two when saving.
	    if(day.startsWith("0")) 
		day = day.substring(1);

            getStartYearListChild().setValue(year);
	    try {
		// A month outside the label list throws inside the try, and the month field is then left
		// unset.
		getStartMonthListChild().setValue(vals[Integer.parseInt(month)-1]);
	    } catch (Exception e) {
	    }
            getStartDayListChild().setValue(day);
    
            String eyear = DateContainer.getYear(edate);
            String emonth = DateContainer.getMonth(edate);
            if(emonth.startsWith("0"))
                emonth = emonth.substring(1);
            String eday = DateContainer.getDay(edate);
	    if(eday.startsWith("0"))
		eday = eday.substring(1);

            getEndYearListChild().setValue(eyear);
	    try {
		getEndMonthListChild().setValue(vals[Integer.parseInt(emonth)-1]);
	    } catch (Exception e) {
	    }
            getEndDayListChild().setValue(eday);

            String stime = dc.getStartTime();
            String etime = dc.getEndTime();

            String shour = DateContainer.getHour(stime);
            String smin = DateContainer.getMinute(stime);

	    try {
		int val = Integer.parseInt(shour);

		// Hour labels start from 1 o'clock at position 0, so 13 gives (13+11)%12 = 0 and 9 gives 8.
		// Hours 0 and 12 give 11, the 12 o'clock label, and the minute block tells them apart.
		int hval = (val+11)%12;

		// Minutes are reduced to their quarter, and hours 12 and above add a block of four. For
		// 15:30, hval is 2 and mval is 1*4+2 = 6, giving minuteValues[6] "12/30"; saving the third
		// hour label with it gives 15/30 again. A minute such as 40 falls to quarter 2.
		int mdiv = Integer.parseInt(smin)/15;
		int mval = (val/12) * 4 + mdiv;

		_logger.info("advfc.bdisp:setting Shr to "+hrs[hval]+" and Smin to "+mins[mval]);

		getStartHourListChild().setValue(hrs[hval]);
		// The minute field gets the minuteValues entry, which is its choice value, while the log
		// line shows the label at the same position.
		getStartMinutesListChild().setValue(minuteValues[mval]);

	    } catch (Exception e) {
	    }
    
            String ehour = DateContainer.getHour(etime);
            String emin = DateContainer.getMinute(etime);

	    try {
		int val = Integer.parseInt(ehour);
		// Same hour and quarter-hour mapping as the start time, with hours 0 and 12 both giving
		// the 12 o'clock label.
		int hval = (val+11)%12;
		int mdiv = Integer.parseInt(emin)/15;
		// For the default end time 23:59, hval is 10 and mval is 1*4+3 = 7, the last minute
		// choice.
		int mval = (val/12) * 4 + mdiv;

		_logger.info("advfc.bdisp:setting ENDhr to "+hrs[hval]+" and ENDmin to "+mins[mval]);

		getEndHourListChild().setValue(hrs[hval]);
		getEndMinutesListChild().setValue(minuteValues[mval]);
	    } catch (Exception e) {

	    }

	    // The date index is set only when a date container is present, and the time index only
	    // when its time window is not the whole day; they stay unset otherwise.
	    getRadioDateIndexChild().setValue("1");
	    // The time index is set unless the end time is 23:59, the whole-day default that
	    // _getDuration writes when no window is chosen.
	    if(!("23".equals(ehour) && "59".equals(emin)))
		getRadioTimeIndexChild().setValue("1");
	    
	}
    }
    
    /**
     * Class cache shared by all instances and filled by registerChildren, which loads each class
     * the first time it finds the field null.
     */
    static Class sizecompListClass; 
    static Class textFieldClass; 
    static Class radioDateClass; 
    static Class startMonthListClass; 
    static Class startDayListClass; 
    static Class startYearListClass; 
    static Class endMonthListClass; 
    static Class endDayListClass; 
    static Class endYearListClass; 
    static Class radioTimeClass; 
    static Class startHourListClass; 
    static Class startMinutesListClass; 
    static Class endHourListClass; 
    static Class endMinutesListClass; 
    static Class txtCloseMe; 
    static Class okClickClass; 
    static Class txtRadioDateIndex; 
    static Class txtRadioTimeIndex; 

    // Loads a child field class by name, turning a missing class into a NoClassDefFoundError
    static Class classForName(String className)
    {
        try {
            // The name is resolved through the class's own loader by Class.forName.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    }
