/*
 * Drives the calendar import/export page: it builds the form widgets, fills the calendar pickers
 * from the user's owned and subscribed calendars, and serves either an uploaded import or a
 * downloaded export. createChild and beginDisplay both call initializeData lazily, keyed on
 * _reqCtx being null, so labels, preferences and option lists are loaded once per instance before
 * any widget is used. handleActionRequest reads the submitType request parameter and routes to
 * handleImportRequest or handleExportRequest. Each of those reads the selected calendar, format
 * and range from the child widgets and calls the CalendarStore. Errors and the import result go
 * back through forwardToSelf as page-session attributes for the redisplay.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.JspDisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.meltatra.jato.view.html.Button;
import com.meltatra.jato.view.html.ComboBox;
import com.meltatra.jato.view.html.HiddenField;
import com.meltatra.jato.view.html.Option;
import com.meltatra.jato.view.html.OptionList;
import com.meltatra.jato.view.html.RadioButtonGroup;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.comclient.calendar.CalendarStore;
import com.sun.comclient.calendar.CalendarStoreException;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.OperationNotSupportedException;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCErrorPageletView;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalUserPreferencesModel;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;
import com.sun.uwc.common.util.UWCUtils;
import com.sun.uwc.common.view.UWCComboBox;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A JATO view bean; every widget on the page is registered by name in registerChildren and built
 * on demand in createChild, so a new widget needs a constant, a registration and a createChild
 * branch.
 */
public class ImportExportViewBean extends ViewBeanBase {

	
    /**
     * Page name handed to ViewBeanBase; it must match the name the application uses to look up
     * this view bean.
     */
    public static final String PAGE_NAME = "ImportExport";
    /**
     * JSP that renders the page; set as the default display URL in the constructor.
     */
    public static final String DEFAULT_DISPLAY_URL = "/uwc/calclient/importExport.jsp";

    /**
     * Child names below are the HTML field names the JSP and the request use, so renaming one
     * breaks the binding between the form and this class.
     */
    public static final String CHILD_ERROR_PLUGIN = "errorPlugin";
	public static final String CHILD_BUTTON_IMPORT = "import";
	public static final String CHILD_BUTTON_EXPORT = "export";
	public static final String CHILD_COMBOBOX_IMPORT_CALENDARS = "importCalendarMenu";
	public static final String CHILD_COMBOBOX_EXPORT_CALENDARS = "exportCalendarMenu";
	public static final String CHILD_COMBOBOX_IMPORT_FILE_FORMAT = "importFormat";
	public static final String CHILD_COMBOBOX_EXPORT_FILE_FORMAT = "exportFormat";
	public static final String CHILD_RADIO_IMPORT_RANGE = "importRange";
	public static final String CHILD_COMBOBOX_IMPORT_START_MONTH = "importStartMonthNum";
	public static final String CHILD_COMBOBOX_IMPORT_START_DAY = "importStartDayNum";
	public static final String CHILD_COMBOBOX_IMPORT_START_YEAR = "importStartYearNum";
	public static final String CHILD_COMBOBOX_IMPORT_END_MONTH = "importEndMonthNum";
	public static final String CHILD_COMBOBOX_IMPORT_END_DAY = "importEndDayNum";
	public static final String CHILD_COMBOBOX_IMPORT_END_YEAR = "importEndYearNum";
	public static final String CHILD_RADIO_EXPORT_RANGE = "exportRange";
	public static final String CHILD_COMBOBOX_EXPORT_START_MONTH = "exportStartMonthNum";
	public static final String CHILD_COMBOBOX_EXPORT_START_DAY = "exportStartDayNum";
	public static final String CHILD_COMBOBOX_EXPORT_START_YEAR = "exportStartYearNum";
	public static final String CHILD_COMBOBOX_EXPORT_END_MONTH = "exportEndMonthNum";
	public static final String CHILD_COMBOBOX_EXPORT_END_DAY = "exportEndDayNum";
	public static final String CHILD_COMBOBOX_EXPORT_END_YEAR = "exportEndYearNum";
	public static final String CHILD_BUTTON_ACTION = "Action";
	public static final String CHILD_HIDDEN_IMPT_SUCCESS = "importSuccess";
	public static final String CHILD_MINICAL_WEEK_START = "weekstart";
	public static final String CHILD_MINICAL_WEEKENDS = "weekends";
    
	/**
	 * Shared by all instances and set once in the static block, before any constructor can run.
	 */
	private static transient Logger _log = null;
    /**
     * Doubles as the "already initialized" flag: createChild and beginDisplay call initializeData
     * only while it is null.
     */
    private transient RequestContext _reqCtx = null;
    /**
     * Passed to UWCUtils.getLocalizedOptionList for every localized combo box; stays null if the
     * bundle lookup in initializeData throws.
     */
    private transient UWCPreferences _rb = null;
    
    /**
     * Fallback calendar id used whenever beginDisplay cannot settle on a usable calid, and added
     * as the only owned option when the user owns none.
     */
    private transient String _defaultCalendar = null;
    /**
     * Optgroup labels for the two calendar pickers; initializeData falls back to English text when
     * localization returns null.
     */
    private transient String _myCalendarsLabel = null;
    private transient String _subscribedCalendarsLabel = null;
    
    /**
     * Comma-separated 1-based day numbers from the preferences model, turned into seven 0/1 flags
     * in beginDisplay.
     */
    private transient String _usersWeekEnds = null;
    /**
     * Copied unchanged into the weekstart display field for the mini calendar.
     */
    private transient String _usersWeekStart = null;
    /**
     * Both option lists feed the import and export calendar pickers and are also used to check
     * whether a requested calid may be preselected.
     */
    private transient OptionList _myCalendarsOptions = null;
    private transient OptionList _subscribedOptions = null;
    
    /**
     * Filled by getAttachedFileData for each import; a readable file here takes priority over
     * _byteBlob in handleImportRequest.
     */
    private transient File _fileToImport = null;
    /**
     * Upload content held in memory, used only when no readable file on disk was found.
     */
    private transient byte[] _byteBlob = null;
    
    private static final transient String CLASS_NAME = "ImportExportViewBean";
    
    /**
     * Never referenced in the shown code.
     */
    private static final transient String NULL_FIELD_VALUE = null;
    
    /**
     * Radio value that means "no date range"; also the default that getSelectedRange returns when
     * the range radio has no value.
     */
    private static final transient String RANGE_ALL = "all";
    
    /**
     * Values the format combo boxes submit; getSelectedFormat maps them to the MIME types below.
     */
    private static final transient String FORMAT_XML = "xml";
    private static final transient String FORMAT_CALENDAR = "calendar";
    
    /**
     * MIME types passed to the CalendarStore and compared in handleExportRequest to pick the
     * download file name.
     */
    private static final transient String FMT_OUT_XML = "text/xml";
    private static final transient String FMT_OUT_CALENDAR = "text/calendar";
    
    /**
     * Request attribute name under which the uploaded content is looked up in getAttachedFileData.
     */
    private static final transient String UPLOAD_FILE_ATTRIBUTE = "importFile";
    
    /**
     * Page-session key holding "true" or "false" for the last import; beginDisplay copies it into
     * the hidden importSuccess field.
     */
    private static final transient String IS_IMPORT_SUCCESS = "isImptSucc";
    
    /**
     * Instance fields, not static constants: both are page-session keys that let beginDisplay
     * remember the calid and calendar type when later requests omit them.
     */
    private transient String CURRENT_CALID = "currCalid";
    
    private  transient String CURRENT_CAL_TYPE = "calType";
      
    /**
     * Index 0 ("all") is the default value of both range radio groups; the second value selects
     * the date-range branch.
     */
    private static final String[] rangeValues = { RANGE_ALL, "range" };
    /**
     * Labels are empty strings, so the option text is not produced here; only the values matter to
     * this code.
     */
    private static final OptionList rangeOptions = new OptionList(new String[] {"", ""} , rangeValues);
    
    static {
        // Logger shared by the calendar client views; every method logs entering and exiting
        // through it.
        _log = UWCLogger.getLogger("uwc.calclient.view");
    }
    
    /**
     * Registration must happen in the constructor so getChild can resolve the names before display
     * or action handling.
     */
    public ImportExportViewBean() {
        super(PAGE_NAME);
        
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        registerChildren();
    }
    
    /**
     * Each Class is cached in a static field on first use via loadClass, so later registrations of
     * the same widget type reuse it; a missing class surfaces as NoClassDefFoundError.
     */
    protected void registerChildren() {
    	registerChild(CHILD_ERROR_PLUGIN, (null == errorPageletViewClass? (errorPageletViewClass = loadClass("com.sun.uwc.common.UWCErrorPageletView")): errorPageletViewClass));
        registerChild(CHILD_BUTTON_IMPORT, (null == buttonClass? (buttonClass = loadClass("com.meltatra.jato.view.html.Button")): buttonClass));
        registerChild(CHILD_BUTTON_EXPORT, (null == buttonClass? (buttonClass = loadClass("com.meltatra.jato.view.html.Button")): buttonClass));
        registerChild(CHILD_COMBOBOX_IMPORT_CALENDARS, (null == uwcComboBoxClass? (uwcComboBoxClass = loadClass("com.sun.uwc.common.view.UWCComboBox")): uwcComboBoxClass));
        registerChild(CHILD_COMBOBOX_EXPORT_CALENDARS, (null == uwcComboBoxClass? (uwcComboBoxClass = loadClass("com.sun.uwc.common.view.UWCComboBox")): uwcComboBoxClass));
        registerChild(CHILD_COMBOBOX_IMPORT_FILE_FORMAT, (null == comboBoxClass? (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")): comboBoxClass));
        registerChild(CHILD_COMBOBOX_EXPORT_FILE_FORMAT, (null == comboBoxClass? (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")): comboBoxClass));
        registerChild(CHILD_RADIO_IMPORT_RANGE, (null == radioButtonGroupClass? (radioButtonGroupClass = loadClass("com.meltatra.jato.view.html.RadioButtonGroup")): radioButtonGroupClass));
        registerChild(CHILD_COMBOBOX_IMPORT_START_MONTH, (null == comboBoxClass? (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")): comboBoxClass));
        registerChild(CHILD_COMBOBOX_IMPORT_START_DAY, (null == comboBoxClass? (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")): comboBoxClass));
        registerChild(CHILD_COMBOBOX_IMPORT_START_YEAR, (null == comboBoxClass? (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")): comboBoxClass));
        registerChild(CHILD_COMBOBOX_IMPORT_END_MONTH, (null == comboBoxClass? (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")): comboBoxClass));
        registerChild(CHILD_COMBOBOX_IMPORT_END_DAY, (null == comboBoxClass? (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")): comboBoxClass));
        registerChild(CHILD_COMBOBOX_IMPORT_END_YEAR, (null == comboBoxClass? (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")): comboBoxClass));
        registerChild(CHILD_RADIO_EXPORT_RANGE, (null == radioButtonGroupClass? (radioButtonGroupClass = loadClass("com.meltatra.jato.view.html.RadioButtonGroup")): radioButtonGroupClass));
        registerChild(CHILD_COMBOBOX_EXPORT_START_MONTH, (null == comboBoxClass? (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")): comboBoxClass));
        registerChild(CHILD_COMBOBOX_EXPORT_START_DAY, (null == comboBoxClass? (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")): comboBoxClass));
        registerChild(CHILD_COMBOBOX_EXPORT_START_YEAR, (null == comboBoxClass? (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")): comboBoxClass));
        registerChild(CHILD_COMBOBOX_EXPORT_END_MONTH, (null == comboBoxClass? (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")): comboBoxClass));
        registerChild(CHILD_COMBOBOX_EXPORT_END_DAY, (null == comboBoxClass? (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")): comboBoxClass));
        registerChild(CHILD_COMBOBOX_EXPORT_END_YEAR, (null == comboBoxClass? (comboBoxClass = loadClass("com.meltatra.jato.view.html.ComboBox")): comboBoxClass));
        registerChild(CHILD_BUTTON_ACTION, (null == buttonClass? (buttonClass = loadClass("com.meltatra.jato.view.html.Button")): buttonClass));
        registerChild(CHILD_HIDDEN_IMPT_SUCCESS, (null == hiddenFieldClass? (hiddenFieldClass = loadClass("com.meltatra.jato.view.html.HiddenField")): hiddenFieldClass));
        registerChild(CHILD_MINICAL_WEEK_START, (null == staticTextFieldClass? (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")): staticTextFieldClass));
        registerChild(CHILD_MINICAL_WEEKENDS, (null == staticTextFieldClass? (staticTextFieldClass = loadClass("com.meltatra.jato.view.html.StaticTextField")): staticTextFieldClass));
    }
    
    /**
     * Called by the framework the first time a registered child is requested; returns a fresh
     * widget per name and null for a null or unknown name.
     */
    protected View createChild(String name) {
        _log.entering(CLASS_NAME, "createChild(" + name + ")");
        
        // Widgets below need _rb and the option data, so initialization must come before any
        // branch that builds a localized combo box.
        if(null == _reqCtx) initializeData();
        
        if(null == name) return null;
        else if(name.equals(CHILD_ERROR_PLUGIN)) return new UWCErrorPageletView(this, name);
        else if(name.equals(CHILD_BUTTON_IMPORT)) return new Button(this, CHILD_BUTTON_IMPORT, null);
        else if(name.equals(CHILD_BUTTON_EXPORT)) return new Button(this, CHILD_BUTTON_EXPORT, null);
        else if(name.equals(CHILD_COMBOBOX_IMPORT_CALENDARS)) {
        	// Created empty; beginDisplay adds the owned and subscribed groups and sets the value,
        	// because the options depend on per-user data.
        	UWCComboBox comboBox = new UWCComboBox(this, CHILD_COMBOBOX_IMPORT_CALENDARS, "");
            return comboBox;
        }
        else if(name.equals(CHILD_COMBOBOX_EXPORT_CALENDARS)) {
        	UWCComboBox comboBox = new UWCComboBox(this, CHILD_COMBOBOX_EXPORT_CALENDARS, "");
            return comboBox;
        }
        else if(name.equals(CHILD_COMBOBOX_IMPORT_FILE_FORMAT)) {
        	// Defaults to the first format value; the option labels are looked up in _rb under the
        	// "uwc-calclient-view-importexport-" prefix plus each format name.
        	ComboBox comboBox = new ComboBox(this, name, UWCConstants.fileFormatValues[0]);
            // Add localized file formats
        	comboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb,
        			"uwc-calclient-view-importexport-", UWCConstants.fileFormatNames, UWCConstants.fileFormatValues));
            return comboBox;
        }
        else if(name.equals(CHILD_COMBOBOX_EXPORT_FILE_FORMAT)) {
        	ComboBox comboBox = new ComboBox(this, name, UWCConstants.fileFormatValues[0]);
        	// Add localized file formats
        	comboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb,
        			"uwc-calclient-view-importexport-", UWCConstants.fileFormatNames, UWCConstants.fileFormatValues));
            return comboBox;
        }
        else if(name.equals(CHILD_RADIO_IMPORT_RANGE)) {
        	// Starts on "all", so a form submitted without touching the radio exports or imports
        	// everything.
        	RadioButtonGroup radio = new RadioButtonGroup(this, name, rangeValues[0]);
        	radio.setOptions(rangeOptions);
        	return radio;
        }
        else if(name.equals(CHILD_COMBOBOX_IMPORT_START_MONTH)) {
        	// Month, day and year boxes start with an empty value; getSelectedDate later checks
        	// the submitted value against the same value arrays used here.
        	ComboBox comboBox = new ComboBox(this, CHILD_COMBOBOX_IMPORT_START_MONTH, "");
        	// Add localized month
        	comboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb,
        			"uwc-common-", UWCConstants.monthNames, UWCConstants.monthValues));
            return comboBox;
        }
        else if(name.equals(CHILD_COMBOBOX_IMPORT_START_DAY)) {
        	ComboBox comboBox = new ComboBox(this, CHILD_COMBOBOX_IMPORT_START_DAY, "");
        	// Add localized days
        	comboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb,
        			"uwc-common-", UWCConstants.dayNames, UWCConstants.dayValues));
            return comboBox;
        }
        else if(name.equals(CHILD_COMBOBOX_IMPORT_START_YEAR)) {
        	ComboBox comboBox = new ComboBox(this, CHILD_COMBOBOX_IMPORT_START_YEAR, "");
        	// Add localized years
        	comboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb,
        			"uwc-common-", UWCConstants.yearNames, UWCConstants.yearValues));
            return comboBox;
        }
        else if(name.equals(CHILD_COMBOBOX_IMPORT_END_MONTH)) {
        	ComboBox comboBox = new ComboBox(this, CHILD_COMBOBOX_IMPORT_END_MONTH, "");
        	// Add localized month
        	comboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb,
        			"uwc-common-", UWCConstants.monthNames, UWCConstants.monthValues));
            return comboBox;
        }
        else if(name.equals(CHILD_COMBOBOX_IMPORT_END_DAY)) {
        	ComboBox comboBox = new ComboBox(this, CHILD_COMBOBOX_IMPORT_END_DAY, "");
        	// Add localized days
        	comboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb,
        			"uwc-common-", UWCConstants.dayNames, UWCConstants.dayValues));
            return comboBox;
        }
        else if(name.equals(CHILD_COMBOBOX_IMPORT_END_YEAR)) {
        	ComboBox comboBox = new ComboBox(this, CHILD_COMBOBOX_IMPORT_END_YEAR, "");
        	// Add localized years
        	comboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb,
        			"uwc-common-", UWCConstants.yearNames, UWCConstants.yearValues));
            return comboBox;
        }
        else if(name.equals(CHILD_RADIO_EXPORT_RANGE)) {
        	RadioButtonGroup radio = new RadioButtonGroup(this, name, rangeValues[0]);
        	radio.setOptions(rangeOptions);
        	return radio;
        }
        else if(name.equals(CHILD_COMBOBOX_EXPORT_START_MONTH)) {
        	ComboBox comboBox = new ComboBox(this, CHILD_COMBOBOX_EXPORT_START_MONTH, "");
        	// Add localized month
        	comboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb,
        			"uwc-common-", UWCConstants.monthNames, UWCConstants.monthValues));
            return comboBox;
        }
        else if(name.equals(CHILD_COMBOBOX_EXPORT_START_DAY)) {
        	ComboBox comboBox = new ComboBox(this, CHILD_COMBOBOX_EXPORT_START_DAY, "");
        	// Add localized days
        	comboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb,
        			"uwc-common-", UWCConstants.dayNames, UWCConstants.dayValues));
            return comboBox;
        }
        else if(name.equals(CHILD_COMBOBOX_EXPORT_START_YEAR)) {
                	ComboBox comboBox = new ComboBox(this, CHILD_COMBOBOX_EXPORT_START_YEAR, "");
                	// Add localized years
                	comboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb,
                			"uwc-common-", UWCConstants.yearNames, UWCConstants.yearValues));
                    return comboBox;
                }
        else if(name.equals(CHILD_COMBOBOX_EXPORT_END_MONTH)) {
        	ComboBox comboBox = new ComboBox(this, CHILD_COMBOBOX_EXPORT_END_MONTH, "");
        	// Add localized month
        	comboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb,
        			"uwc-common-", UWCConstants.monthNames, UWCConstants.monthValues));
            return comboBox;
        }
        else if(name.equals(CHILD_COMBOBOX_EXPORT_END_DAY)) {
        	ComboBox comboBox = new ComboBox(this, CHILD_COMBOBOX_EXPORT_END_DAY, "");
        	// Add localized days
        	comboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb,
        			"uwc-common-", UWCConstants.dayNames, UWCConstants.dayValues));
            return comboBox;
        }
        else if(name.equals(CHILD_COMBOBOX_EXPORT_END_YEAR)) {
        	ComboBox comboBox = new ComboBox(this, CHILD_COMBOBOX_EXPORT_END_YEAR, "");
        	// Add localized years
        	comboBox.setOptions(UWCUtils.getLocalizedOptionList(_rb,
        			"uwc-common-", UWCConstants.yearNames,UWCConstants.yearValues));
            return comboBox;
        }
        else if(name.equals(CHILD_BUTTON_ACTION)) return new Button(this, name, "");
        else if (name.equals(CHILD_HIDDEN_IMPT_SUCCESS)) {
            // Holds the import-result flag that beginDisplay sets from page session on each
            // display.
            return new HiddenField(this,name,"");
        }
        else if(name.equals(CHILD_MINICAL_WEEK_START)) return new StaticTextField(this, CHILD_MINICAL_WEEK_START, null);
        else if(name.equals(CHILD_MINICAL_WEEKENDS)) return new StaticTextField(this, CHILD_MINICAL_WEEKENDS, null);
        
        // Reached only when no branch above matched the name.
        return null;
    }
    
    /**
     * Runs before each render: rejects anonymous users, decides which calendar to preselect, sets
     * the import flag and builds the mini-calendar week data.
     */
    public void beginDisplay(DisplayEvent event)
            throws ModelControlException {
        _log.entering(CLASS_NAME, "beginDisplay()");
        super.beginDisplay(event);
        // Anonymous users are redirected to the default view and nothing below runs, so no widget
        // is filled for them.
        if(UWCUserHelper.isAnonymous(getRequestContext())) {
			UWCApplicationHelper.redirectToDefaultView(
					getRequestContext(), false);
			return;
		}	
        // Also covers the case where no child was created yet, so the option lists are ready
        // before the pickers are filled.
        if(null == _reqCtx) initializeData();

        // The cast assumes a JSP-driven display; the request parameters may override values
        // remembered in page session.
        ServletRequest req = ((JspDisplayEvent)event).getPageContext().getRequest();
        String calid = null;
        String calType = null;
       
        // Either parameter may be absent; a missing one is taken from page session below.
        calid = req.getParameter("calid");
        calType = req.getParameter("caltype");
        
        // The raw request value is stored before the group and temporary-calids overrides, so page
        // session keeps what was asked for, not the value finally chosen.
        if(calid != null) setPageSessionAttribute(CURRENT_CALID, calid);
        else calid = (String)getPageSessionAttribute(CURRENT_CALID);
        
        // Same fallback as the calid: request first, then the value remembered from an earlier
        // display.
        if(calType != null) setPageSessionAttribute(CURRENT_CAL_TYPE, calType);
        else calType = (String)getPageSessionAttribute(CURRENT_CAL_TYPE);
        
       
	    // For group calendars the default calendar is always preselected, whatever calid was
	    // passed.
	    if("group".equalsIgnoreCase(calType)){
	    	calid = _defaultCalendar;
	    } else {
	    	// A temporary selection holding several ids joined by ";" cannot map to one picker
	    	// entry, so it falls back to the default; e.g. "a;b" gives _defaultCalendar while "a"
	    	// is kept.
	    	if("temporaryCalids".equalsIgnoreCase(calType) && null != calid) {
				if(calid.indexOf(";") >= 0) {
					calid = _defaultCalendar;
				}
	    	}
	    }
	    
	    		
        // Final fallback when nothing usable came from the request or page session; blank strings
        // count as missing.
        if(null == calid || calid.trim().equals("")) {
        	calid = _defaultCalendar;
        }
		
        // Initialize calids combo boxes
        
        UWCComboBox importCalendars = (UWCComboBox)getChild(CHILD_COMBOBOX_IMPORT_CALENDARS);
        // Both pickers get the same two groups in the same order: owned calendars first, then
        // subscribed ones.
        importCalendars.addOptionsandGroups(_myCalendarsOptions, _myCalendarsLabel);
        importCalendars.addOptionsandGroups(_subscribedOptions, _subscribedCalendarsLabel);
        
        UWCUtils.printOptions(importCalendars.getOptions(), "CurrentCalidOptions");
        
        UWCComboBox exportCalendars = (UWCComboBox)getChild(CHILD_COMBOBOX_EXPORT_CALENDARS);
        exportCalendars.addOptionsandGroups(_myCalendarsOptions, _myCalendarsLabel);
        exportCalendars.addOptionsandGroups(_subscribedOptions, _subscribedCalendarsLabel);
		// A calid is preselected only when it appears in one of the two lists; otherwise the
		// pickers keep their empty initial value.
		if(null != calid && (_myCalendarsOptions.hasValue(calid) || _subscribedOptions.hasValue(calid))) {
	        importCalendars.setValue(calid);
			exportCalendars.setValue(calid);
		}
    
		
		    // Set by handleImportRequest and cleared by handleActionRequest at the start of each
		    // action.
		    String isImptSuccess = (String)getPageSessionAttribute(IS_IMPORT_SUCCESS);
		
			HiddenField childImportSuccess = (HiddenField)getChild(CHILD_HIDDEN_IMPT_SUCCESS);
			
			// Anything other than a case-insensitive "true", including null, is written to the
			// hidden field as "false".
			if(isImptSuccess != null && isImptSuccess.equalsIgnoreCase("true")){
				if(childImportSuccess != null)
					childImportSuccess.setValue(isImptSuccess);
			}else{
				if(childImportSuccess != null)
					childImportSuccess.setValue("false");
			}
		
        // week start and week end
        setDisplayFieldValue(CHILD_MINICAL_WEEK_START, _usersWeekStart);

        // week ends initial value: no day is a weekend day
        int[] weekEnds = new int[] {0, 0, 0, 0, 0, 0, 0};
        
        // Each listed day number n sets flag n-1; e.g. "1,7" sets indices 0 and 6, giving
        // "1,0,0,0,0,0,1". A non-number or a value outside 1..7 throws, is only logged, and the
        // flags set before it are kept.
        try {
            // With no preference the split is skipped and all seven flags stay 0.
            String[] strWeekEnds = (null == _usersWeekEnds)? null : _usersWeekEnds.split(",");
            for(int i = 0; null != strWeekEnds && i < strWeekEnds.length; i++) {
                weekEnds[Integer.parseInt(strWeekEnds[i])-1] = 1;
            }
        } catch(Exception e) {
            if(_log.isLoggable(Level.WARNING)) {
                _log.warning("Exception during the calculation pref weekends for minical: " + e);
            }
        }
        
        // Build the comma-separated weekend flags for the minical
        NonSyncStringBuffer strWeekEndsBuffer = new NonSyncStringBuffer(16);
        // Appending the empty string leaves the buffer empty; the loop writes exactly seven flags
        // with six commas.
        strWeekEndsBuffer.append("");
        for(int i = 0; i < 7; i++) {            
            strWeekEndsBuffer.append(Integer.toString(weekEnds[i]));
            if(i < 6) {
                strWeekEndsBuffer.append(",");
            }
        }      
        // Always seven comma-separated 0/1 values, even when the preference was missing or bad.
        setDisplayFieldValue(CHILD_MINICAL_WEEKENDS, strWeekEndsBuffer.toString());
      
        _log.exiting(CLASS_NAME, "beginDisplay()");
    }
    
    /**
     * Entry point for form submits; the action is chosen by the submitType parameter, not by which
     * button child was pressed.
     */
    public void handleActionRequest(RequestInvocationEvent event){
    	
    	_log.entering(CLASS_NAME, "handleActionRequest()");
    	// Cleared first so a stale success flag from an earlier import never shows after an export
    	// or a failed import.
    	removePageSessionAttribute(IS_IMPORT_SUCCESS);
    	String submitType = event.getRequestContext().getRequest().getParameter("submitType");
    	if(_log.isLoggable(Level.INFO)){
    		_log.info("submitType: " + submitType);
    	}
    	// A missing or empty submitType redisplays the page with no error attributes set.
    	if ((submitType != null) && (submitType.length() > 0)) {
			// The two checks are separate ifs, but a single submitType string can equal only one
			// of them.
			if (submitType.equals("import")) {
				handleImportRequest(event);
			}
			if (submitType.equals("export")) {
				handleExportRequest(event);
			}
		} else {
			if(_log.isLoggable(Level.WARNING)) {
    			_log.warning("Neither Import Nor Export!");
    		}
            // The exiting log entry is written only on this branch; the import and export handlers
            // log their own exit.
            forwardToSelf(null,null,null);
            _log.exiting(CLASS_NAME, "handleActionRequest()");
		}
    }

    /**
     * On success the calendar data is written straight into the HTTP response as a download; on
     * any failure the page is redisplayed through forwardToSelf with an error code.
     */
    public void handleExportRequest(RequestInvocationEvent event) {
        _log.entering(CLASS_NAME, "handleExportRequest()");
        String selectedCalid = null;
        String selectedFormat = null;
        String selectedRange = null;
        DateTime startDate = null;
        DateTime endDate = null;
        CalendarStore calendarStore = null;
 	    BufferedReader reader = null;
 	    DataOutputStream writerStream = null;

        // The selected calid comes from the export picker's submitted value; null means nothing
        // usable was chosen.
        selectedCalid = getSelectedCalID(CHILD_COMBOBOX_EXPORT_CALENDARS);
        if(_log.isLoggable(Level.INFO)) {
        	_log.info("Calid to export to: " + selectedCalid);
        }
        if(null == selectedCalid) {
        	if(_log.isLoggable(Level.WARNING)) {
        		_log.warning("Null Calid!");
        	}
            forwardToSelf(null,null,null);
            return;
        }
        
        // Get the selected format
        selectedFormat = getSelectedFormat(CHILD_COMBOBOX_EXPORT_FILE_FORMAT);
        
        // Get the selected range
        selectedRange = getSelectedRange(CHILD_RADIO_EXPORT_RANGE);
        // The range is never null here because getSelectedRange falls back to "all".
        if(_log.isLoggable(Level.INFO)) {
        	_log.info("Selected range: " + selectedRange);
        }
        
        // The true flag is passed through to UWCUserHelper.getCalStore; a failure to get a store
        // ends the request with the export-failed error.
        try {
			calendarStore = UWCUserHelper.getCalStore(event.getRequestContext(), true);
		} catch (UWCException e) {
			if(_log.isLoggable(Level.WARNING)) {
				_log.warning("Could not obtain Calendar Store for the user! " + e.getMessage());
			}
			// Redisplays the page with the generic export error key.
			forwardToSelf("uwcerror", null, "uwc-calclient-error-export-calendar-failed");
			return;
		}
        
        // Exporting all data: no date range is passed
		if(selectedRange.equalsIgnoreCase(RANGE_ALL)) {
			// Null start and end dates ask the store for the whole calendar.
			try {
				reader = calendarStore.exportCalendar(selectedCalid, null, null, selectedFormat);
			} catch (CalendarStoreException e) {
				if(_log.isLoggable(Level.WARNING)) {
					_log.warning("Failed to export calendar: " + selectedCalid + e.getMessage());
				}
				forwardToSelf("uwcerror", null, "uwc-calclient-error-export-calendar-failed");
				return;
			} catch (OperationNotSupportedException e) {
				if(_log.isLoggable(Level.WARNING)) {
					_log.warning("How on Gargleflichon did this get thrown!");
				}
				// This case forwards without an error type, so the page just redisplays.
				forwardToSelf(null, null, null);
				return;
			}
		} else {
			// The start date is at 00:00:00 and the end date at 23:59:59, so a one-day range such
			// as the same day for both covers that whole day.
			startDate = getSelectedDate(CHILD_COMBOBOX_EXPORT_START_MONTH, CHILD_COMBOBOX_EXPORT_START_DAY, CHILD_COMBOBOX_EXPORT_START_YEAR, false);
			endDate = getSelectedDate(CHILD_COMBOBOX_EXPORT_END_MONTH, CHILD_COMBOBOX_EXPORT_END_DAY, CHILD_COMBOBOX_EXPORT_END_YEAR, true);
			// Checked before calling the store; equal dates pass because after is strict.
			if(startDate.after(endDate)) {
				if(_log.isLoggable(Level.WARNING)) {
					_log.warning("Selected Start Date is after End Date!");
				}
				forwardToSelf("uwcerror", null, "uwc-calclient-error-export-calendar-end-after-start");
				return;
			}
			try {
				// Same handling as the "all" branch but with the selected bounds.
				reader = calendarStore.exportCalendar(selectedCalid, startDate, endDate, selectedFormat);
			} catch (CalendarStoreException e) {
				if(_log.isLoggable(Level.WARNING)) {
					_log.warning("Failed to export calendar: " + selectedCalid + e.getMessage());
				}
				forwardToSelf("uwcerror", null, "uwc-calclient-error-export-calendar-failed");
				return;
			} catch (OperationNotSupportedException e) {
				if(_log.isLoggable(Level.WARNING)) {
					_log.warning("How on Gargleflichon did this get thrown!");
				}
				forwardToSelf(null, null, null);
				return;
			}
		}
		
		// A null reader means the store returned nothing, which is treated like a failed export.
		if(reader != null) {
            HttpServletResponse resp = event.getRequestContext().getResponse();

            try {
    	    /* Always export the file for downloading */
                resp.setContentType("application/force-download");

                // The file name follows the MIME type: "text/xml" gives export.xml and
                // "text/calendar" gives export.ics; any other format gets no content-disposition
                // header.
                if (selectedFormat.equalsIgnoreCase(FMT_OUT_XML)) {
                    resp.addHeader("content-disposition",
                            "attachment; filename=\"export.xml\" ");
                }
                if( selectedFormat.equalsIgnoreCase(FMT_OUT_CALENDAR)) {
                    resp.addHeader("content-disposition",
                            "attachment; filename=\"export.ics\" ");
                } 
                                
                // Wraps the servlet output stream; everything written is sent as the download
                // body.
                writerStream =  new DataOutputStream(resp.getOutputStream());
                String temp;
                // Always write as UTF-8
                while( (temp = reader.readLine()) != null) {
                    // readLine strips line terminators, so each line is re-encoded as UTF-8 and
                    // ended with a bare "\n", turning CRLF input into LF output.
                    byte[] y = temp.getBytes("UTF-8");
                    writerStream.write(y,0,y.length);
                    // writeBytes writes only the low byte of each char, which is enough for the
                    // single newline.
                    writerStream.writeBytes("\n");
                }
                // Commits the response; no forward follows on success, so the browser receives the
                // file instead of the page.
                resp.flushBuffer();
            }
            catch(IOException ie) {
                
                if(_log.isLoggable(Level.WARNING)) {
                    _log.warning("IOException while reading buffer!");
                }
                // The response may already have part of the file written when this forward
                // happens.
                forwardToSelf("uwcerror", null, "uwc-calclient-error-export-calendar-failed");
            } finally {
                try {
                    // The reader is closed on both the success and the IOException path; a failure
                    // to close is ignored.
                    reader.close();
                } catch(IOException ioe) {
                }
            }
		} else {
			// Reached when the store call returned normally but with no reader.
			if(_log.isLoggable(Level.WARNING)) {
				_log.warning("Server did not return any data!");
			}
			// Same error key as the other export failures, so the user sees one message for all of
			// them.
			forwardToSelf("uwcerror", null, "uwc-calclient-error-export-calendar-failed");
		}
		_log.exiting(CLASS_NAME, "handleExportRequest()");
    }
    
	/**
	 * Returns the picker's raw value cast to String, or null if the child is not found or has no
	 * value.
	 */
	private String getSelectedCalID(String CHILD) {
            UWCComboBox child = (UWCComboBox)getChild(CHILD);
            String ret = null;
            if(child != null) {
                ret = (String) child.getValue();
            }
            return ret;
    }

	/**
	 * Maps the combo value to a MIME type: "xml" to "text/xml", "calendar" to "text/calendar",
	 * case-insensitively; any other value, or no child, returns null.
	 */
	private String getSelectedFormat(String CHILD) {
            
            String ret = null;
            String retFormat = null;
            ComboBox child = (ComboBox)getChild(CHILD);
            if(child != null) {
                retFormat = (String)child.getValue();
            }
            if(_log.isLoggable(Level.INFO))
                _log.info("Selected format: " + retFormat);
    
    // The two checks are independent ifs; a value can match at most one, so the result is one of
    // the two MIME types or null.
    if(retFormat != null) {
        if(retFormat.equalsIgnoreCase(FORMAT_XML))
            ret = FMT_OUT_XML;
        if(retFormat.equalsIgnoreCase(FORMAT_CALENDAR))
            ret = FMT_OUT_CALENDAR;
    }
            
            return ret;
	}

	/**
	 * Never returns null: a missing child or empty radio yields "all", so callers can call
	 * equalsIgnoreCase on the result without a null check.
	 */
	private String getSelectedRange(String CHILD) {
		
		String ret = null;
		RadioButtonGroup child = (RadioButtonGroup)getChild(CHILD);
		if(child != null) {
			ret = (String)child.getValue();
		}
		// Only a null value is replaced; an unexpected non-null value is returned as is and is
		// handled as a date range by the callers.
		if(ret == null) {
			ret = RANGE_ALL;
		}
		
		return ret;
	}

	/**
	 * Builds a DateTime from three combo boxes; endDate true moves the time to 23:59:59 so the
	 * whole last day is included.
	 */
	private DateTime getSelectedDate(String childMonth, String childDay, String childYear, boolean endDate) {
           _log.entering(CLASS_NAME, "getSelectedDate()");
           String valueMonth = null;
           String valueDay = null;
           String valueYear = null;
           // Time is forced to midnight first, so when the combos are invalid the result keeps the
           // constructor's date at 00:00:00.
           DateTime dt = new DateTime();
           dt.setTime(0, 0, 0);
           
           ComboBox childCB = (ComboBox)getChild(childMonth);
           if(childCB != null) {
           	valueMonth = (String)childCB.getValue();
           }
           childCB = (ComboBox)getChild(childDay);
           if(childCB != null) {
           	valueDay = (String)childCB.getValue();
           }
           childCB = (ComboBox)getChild(childYear);
           if(childCB != null) {
           	valueYear = (String)childCB.getValue();
           }
           
	       // Check if dates are valid
	       int intValueMonth = UWCUtils.isStringContainedInStringArray(valueMonth, UWCConstants.monthValues);
	       // Each value must appear in its constant array; the lookup returns its position, or -1
	       // when absent.
	       int intValueDay = UWCUtils.isStringContainedInStringArray(valueDay, UWCConstants.dayValues);
	       int intValueYear = UWCUtils.isStringContainedInStringArray(valueYear, UWCConstants.yearValues);
	       // Any of the three missing or not found leaves the date untouched, and no error is
	       // reported to the caller.
	       if((intValueMonth != -1) && (intValueDay != -1) && (intValueYear != -1)) {
	    	   int intValueDayInt = -1;
	    	   int intValueYearInt = -1;
	    	   // Day and year are used as parsed numbers, unlike the month; a parse failure resets
	    	   // both to -1 so the date is left unchanged.
	    	   try {
	    	       intValueDayInt = UWCUtils
	                       .parseInteger(valueDay, "Couldn't parse Day value to integer");
	    	       intValueYearInt = UWCUtils
	    	       	   .parseInteger(valueYear, "Couldn't parse Year value to integer");
	    	   } catch (NumberFormatException nfe) {
	    		   if(_log.isLoggable(Level.WARNING)) {
                       _log.warning("Failed: " + nfe.getMessage());
	    		   }
	    	       intValueDayInt = -1;
	    	       intValueYearInt = -1;
	    	   }
	    	   // Both parses must succeed before the date is changed.
	    	   if(intValueDayInt != -1 && intValueYearInt != -1) {
	    		   // The month argument is the position of the value in monthValues, not the
	    		   // parsed value itself.
	    		   dt.setDate(intValueYearInt, intValueMonth, intValueDayInt);
		       	   // Only the end bound is pushed to the last second of the day; the start bound
		       	   // stays at midnight.
		       	   if(endDate) {
		       		   dt.setTime(23, 59, 59);
		       	   }
	    	   }
	       }

           _log.exiting(CLASS_NAME, "getSelectedDate()");

		return dt;
	}

	/**
	 * Reads the uploaded content, sends it to the CalendarStore for the selected calendar, then
	 * redisplays the page with a success or error message and the importSuccess flag set in page
	 * session.
	 */
	public void handleImportRequest(RequestInvocationEvent event) {
        _log.entering(CLASS_NAME, "handleImportRequest()");
        
        String selectedCalid = null;
        String selectedFormat = null;
        String selectedRange = null;
        DateTime startDate = null;
        DateTime endDate = null;
        CalendarStore calendarStore = null;
        
        // Set IsImportSuccess to false initially
		setPageSessionAttribute(IS_IMPORT_SUCCESS,"false");
		
        // Get the calendar to import to
        selectedCalid = getSelectedCalID(CHILD_COMBOBOX_IMPORT_CALENDARS);
        if(_log.isLoggable(Level.INFO)) {
        	_log.info("Calid to import to: " + selectedCalid);
        }
        
        // Get the selected format
        selectedFormat = getSelectedFormat(CHILD_COMBOBOX_IMPORT_FILE_FORMAT);
        if(_log.isLoggable(Level.INFO)) {
        	_log.info("Selected format: " + selectedFormat);
        }
        
        // Get the selected range
        selectedRange = getSelectedRange(CHILD_RADIO_IMPORT_RANGE);
        if(_log.isLoggable(Level.INFO)) {
        	_log.info("Selected range: " + selectedRange);
        }
        
        // Refills _fileToImport and _byteBlob from the request before either is read.
        HttpServletRequest request = event.getRequestContext().getRequest();
        // Must run before the checks below, which rely on both fields having been reset for this
        // request.
        getAttachedFileData(request);
        InputStream inputStream = null;
        // A file on disk wins over the in-memory bytes; it must exist and be readable, otherwise
        // the blob is tried.
        if(_fileToImport != null && _fileToImport.exists() && _fileToImport.canRead()) {
        	if(_log.isLoggable(Level.FINE)) {
        		_log.fine("Data to be imported from disk exists and can be read!");
        	}
        	try { 
        		if(_log.isLoggable(Level.FINE)) { _log.fine("Reading File data..."); }
        		FileInputStream in = new FileInputStream(_fileToImport);
        		if(_log.isLoggable(Level.FINE)) { _log.fine("Finished reading..."); }
        		inputStream = in;
        	} catch(FileNotFoundException fnfe) {
        		if(_log.isLoggable(Level.WARNING)) { _log.warning("File Not found: " + fnfe.getMessage()); }
        		forwardToSelf("uwcerror", null, "uwc-calclient-error-import-calendar-failed");
        		return;
        	} catch(SecurityException se) {
        		if(_log.isLoggable(Level.WARNING)) { _log.warning("Security Exception : " + se.getMessage()); }
        		forwardToSelf("uwcerror", null, "uwc-calclient-error-import-calendar-failed");
        		return;
        	}
        } else if(_byteBlob != null && _byteBlob.length > 0) {
        	if(_log.isLoggable(Level.FINE)) {
        		_log.fine("Data to be imported is present as byte blob from Request");
        	}
        	
        	// An empty blob is skipped, which leaves inputStream null and leads to the
        	// import-failed error below.
        	inputStream = new ByteArrayInputStream(_byteBlob);
        	
        }
        
        // No usable upload leads to the else branch at the end: the flag stays "false" and the
        // generic import error is shown.
        if(inputStream != null) {
			// The outer try exists only for its finally, which closes the input stream on every
			// exit from this block, including the early returns after errors.
			try {
			// The calendar store is fetched only once there is data to import.
			try {
				calendarStore = UWCUserHelper.getCalStore(event.getRequestContext(), true);
				
			} catch (UWCException e) {
				if(_log.isLoggable(Level.WARNING)) {
					_log.warning("Could not obtain Calendar Store for the user! " + e.getMessage());
				}
				forwardToSelf("uwcerror", null, "uwc-calclient-error-import-calendar-failed");
				return;
			}
			
            // Importing all data: no date range is passed
			if(selectedRange.equalsIgnoreCase(RANGE_ALL)) {
				// In "all" mode the store receives no date bounds, only the calid, the MIME type
				// and the stream.
				try {
					calendarStore.importCalendar(selectedCalid, selectedFormat, inputStream);
				} catch (CalendarStoreException e) {
					if(_log.isLoggable(Level.WARNING)) {
						_log.warning("Failed to import to calendar: " + selectedCalid + e.getMessage());
					}
					forwardToSelf("uwcerror", null, "uwc-calclient-error-import-calendar-failed");
					return;
				} catch (OperationNotSupportedException e) {
					if(_log.isLoggable(Level.WARNING)) {
						_log.warning("How on Gargleflichon did this get thrown!");
					}
					forwardToSelf("uwcerror", null, "uwc-calclient-error-import-calendar-failed");
					return;
				}
				// The success flag is written only after the store call returns without an
				// exception.
				_log.exiting(CLASS_NAME, "handleImportRequest()");
				/* If import is successful go to importexport page with success info */
				setPageSessionAttribute(IS_IMPORT_SUCCESS,"true");
				forwardToSelf("uwcinfo", null, "uwc-calclient-success-import-calendar-success");
				
			} else {
				// Same bounds rule as export: start at midnight, end at 23:59:59 of the chosen
				// days.
				startDate = getSelectedDate(CHILD_COMBOBOX_IMPORT_START_MONTH, CHILD_COMBOBOX_IMPORT_START_DAY, CHILD_COMBOBOX_IMPORT_START_YEAR, false);
				endDate = getSelectedDate(CHILD_COMBOBOX_IMPORT_END_MONTH, CHILD_COMBOBOX_IMPORT_END_DAY, CHILD_COMBOBOX_IMPORT_END_YEAR, true);
				// The range check happens after the store was obtained but before any data is sent
				// to it.
				if(startDate.after(endDate)) {
					if(_log.isLoggable(Level.WARNING)) {
						_log.warning("Selected Start Date is after End Date!");
					}
					forwardToSelf("uwcerror", null, "uwc-calclient-error-import-calendar-end-after-start");
					return;
				}
				try {
					// The date bounds are passed to the store along with the format and stream.
					calendarStore.importCalendar(selectedCalid, startDate, endDate, selectedFormat, inputStream);
					
				} catch (CalendarStoreException e) {
					if(_log.isLoggable(Level.WARNING)) {
						_log.warning("Failed to import to calendar: " + selectedCalid + e.getMessage());
					}
					forwardToSelf("uwcerror", null, "uwc-calclient-error-import-calendar-failed");
					return;
				} catch (OperationNotSupportedException e) {
					if(_log.isLoggable(Level.WARNING)) {
						_log.warning("How on Gargleflichon did this get thrown!");
					}
					forwardToSelf("uwcerror", null, "uwc-calclient-error-import-calendar-failed");
					return;
				}
				_log.exiting(CLASS_NAME, "handleImportRequest()");
				/* If import is successful go to importexport page with success info */
				setPageSessionAttribute(IS_IMPORT_SUCCESS,"true");
				forwardToSelf("uwcinfo", null, "uwc-calclient-success-import-calendar-success");
			}
			} finally {
				// Closes whichever stream was opened above; an error while closing is ignored.
				try {
					inputStream.close();
				} catch(IOException ioe) {
				}
			}
        } else {
        	// If import is unsuccessful go to importexport page with an error.
            _log.exiting(CLASS_NAME, "handleImportRequest()");
            // Written again here even though the method set "false" at its start.
            setPageSessionAttribute(IS_IMPORT_SUCCESS,"false");
    		forwardToSelf("uwcerror", null, "uwc-calclient-error-import-calendar-failed");
        }
        
        
	}

	/**
	 * Resets both upload fields, then fills at most one of them from the MultipartContent stored
	 * as a request attribute; callers treat "both null" as no upload.
	 */
	private void getAttachedFileData(HttpServletRequest request) {
		_log.entering(CLASS_NAME, "getAttachedFileData()");
		
		// Cleared first so data from an earlier call on this instance cannot be imported again.
		_fileToImport = null;
		_byteBlob = null;
		
		if (_log.isLoggable(Level.FINE))
			_log.fine("Getting MultipartContent from Request Attribute...");
		
	    // Anything under this attribute that is not a MultipartContent is treated as no upload.
	    Object mp = request.getAttribute(UPLOAD_FILE_ATTRIBUTE);
		if(mp != null && mp instanceof MultipartContent) {
			if (_log.isLoggable(Level.FINE))
				_log.fine("Obtained uploaded info");
			MultipartContent mpcontent = (MultipartContent)mp;
			// When the content was saved to disk the blob is never read; the blob is used only
			// when getFile returns null.
			_fileToImport = mpcontent.getFile();
			if(_fileToImport == null) {
				if (_log.isLoggable(Level.FINE)) {
					_log.fine("Uploaded Data is not saved on disk");
				}
				// May also be null, which leaves nothing to import.
				_byteBlob = mpcontent.getBlob();
				if(_byteBlob == null) {
					if (_log.isLoggable(Level.FINE)) {
						_log.fine("Uploaded Data is not even stored as byte blob");
					}
				}
			} else {
				// The try covers only the log line; if getAbsolutePath throws, both fields are
				// cleared and the import fails as "no data".
				try {
					if(_log.isLoggable(Level.FINE)) {
                        _log.fine("Uploaded Data is saved on disk at: "
                            + _fileToImport.getAbsolutePath());
					}
				} catch (Exception e) {
					if(_log.isLoggable(Level.WARNING)) {
						_log.warning("Could not get Absolute path of the data on disk!" + e.getMessage());
					}
	                _fileToImport = null;
	                _byteBlob = null;
				}
			}
		}  else {
			if (_log.isLoggable(Level.INFO))
				_log.info("Not Obtained uploaded info");
            // Same reset as at the top of the method; the fields are already null here.
            _fileToImport = null;
            _byteBlob = null;
		}
		_log.exiting(CLASS_NAME, "getAttachedFileData()");
	}

	/**
	 * Stores the non-null arguments as page-session attributes and forwards to this same view, so
	 * the page renders again with them; a null argument leaves any existing attribute unchanged.
	 */
	private void forwardToSelf(String errorPageType, String errorPageMessageKey, String errorCode) {
		_log.entering(CLASS_NAME, "forwardToSelf()");
		// Redirect to this ViewBean with the error parameters filled in
			if (_log.isLoggable(Level.FINE)) {
				_log.fine("errorPlugin: forwardTo with ERROR TYPE: " + errorPageType + "  ERROR CODE: " + errorCode + "  ERROR MSG KEY: " + errorPageMessageKey);
			}

			// Only "uwcerror" and "uwcwarning" are logged at WARNING; "uwcinfo" and null are
			// stored or skipped without a warning.
			if ("uwcerror".equals(errorPageType)) {
				if (_log.isLoggable(Level.WARNING)) {
					_log.warning("ERROR: " + errorCode);
				}
			} else if ("uwcwarning".equals(errorPageType)) {
				if (_log.isLoggable(Level.WARNING)) {
					_log.warning("WARNING: " + errorCode);
				}
			}

			// The three attribute names here are the keys the redisplayed page reads for the
			// message type, code and message key.
			if (errorPageType != null) {
				setPageSessionAttribute("uwcpageerrortype", errorPageType);
			}
			if (errorCode != null) {
				setPageSessionAttribute("uwcerrorcode", errorCode);
			}
			if (errorPageMessageKey != null) {
				setPageSessionAttribute("uwcerrormsgkey", errorPageMessageKey);
			}

			// The two calls around forwardTo only log entry and exit in the shown code.
			exportPageSessionValues();
			// Now forward to this ViewBean which populates with the error string
			forwardTo();
			// Runs after forwardTo returns.
			deletePageSessionValues();
		
		_log.exiting(CLASS_NAME, "forwardToSelf()");
	}
	
    /**
     * Loads per-user data into the transient fields; it also sets _reqCtx, which stops createChild
     * and beginDisplay from calling it again on the same instance.
     */
    private void initializeData(){
        _log.entering(CLASS_NAME, "initializeData()");
        
        // Set first so the rest of the method and later calls see the instance as initialized even
        // if a step below fails.
        _reqCtx = getRequestContext();
        
        // A bundle lookup failure leaves _rb null; the localized combo boxes are still built with
        // it.
        try {
            _rb = UWCUserHelper.getResourceBundle(_reqCtx);
        } catch(UWCException e) {
         _rb =  null;
        }
        
        // May be null; then the weekend and week-start fields stay null and beginDisplay falls
        // back to all-zero weekend flags.
        CalUserPreferencesModel prefModel = 
        UWCUserHelper.getCalUserPrefModel(_reqCtx);
        
        if(null != prefModel){
        try {
          // Preferences are loaded on demand; a failure is logged and the getters below are still
          // called on the model.
          if(false == prefModel.getInitialized()){
              prefModel.initializeCalendarPreferences();
          }
        }catch (UWCException ex) {
          if(_log.isLoggable(Level.WARNING)){
            _log.warning("initializeCalendarPreferences: " + ex);
          }
        }
          // Read outside the try, so they are taken even when initialization threw.
          _usersWeekEnds = prefModel.getWeekendDays();
          _usersWeekStart = prefModel.getFirstDay();
        }
        
        // Fetched only once; a value already present is kept.
        if(null == _defaultCalendar) {
            _defaultCalendar = UWCUtils.getDefaultCalendar(_reqCtx);
        }
        if(_log.isLoggable(Level.FINE))
            _log.fine("_defaultCalendar: " + _defaultCalendar);

        // Localized group labels; each falls back to an English label when the lookup returns
        // null.
        _myCalendarsLabel = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-currentcalendar-MyCalendars");
		_subscribedCalendarsLabel = UWCUserHelper.getLocalizedStringLabel(_reqCtx, "uwc-calclient-currentcalendar-SubscribedCalendars");
        if(null == _myCalendarsLabel) {
        	_myCalendarsLabel = "My Calendars";
        }
        if(null == _subscribedCalendarsLabel) {
        	_subscribedCalendarsLabel = "Subscribed Calendars";
        }

        // Each map stays null when its session lookup throws; the failure is only logged.
        HashMap calDisplay = null;
        HashMap subcalDisplay = null;

		try {
                
            calDisplay = UWCUserHelper.getOwnedCalDisplay(getRequestContext());
		} catch (UWCException e) {
			calDisplay = null;
			if(_log.isLoggable(Level.WARNING))
    			_log.warning("Getting owned calids from session failed: " + e);
		}
        
		try {
                
            subcalDisplay = UWCUserHelper.getSubscribedCalDisplay(getRequestContext());
		} catch (UWCException e) {
			subcalDisplay = null;
			if(_log.isLoggable(Level.WARNING))
    			_log.warning("Getting subscribed calids from session failed: " + e);
		}
		
		// initialize the selection list
		// Currently this is just supporting two groups: "My Calendars" and "Subscribed Calendars".
		_myCalendarsOptions = UWCUtils.getOptionList(calDisplay);
		// The two lists map one-to-one onto the "My Calendars" and "Subscribed Calendars" groups
		// used by both pickers.
		_subscribedOptions = UWCUtils.getOptionList(subcalDisplay);
		// Add the default calendar when the user owns no calendars
		if (_myCalendarsOptions.size() <= 0 && null != _defaultCalendar) {
			// Keeps the owned group non-empty: with no owned calendars the default calendar
			// becomes the single option, with the same id as value and label.
			_myCalendarsOptions.add(new Option(_defaultCalendar, _defaultCalendar));
		}

        _log.exiting(CLASS_NAME, "initializeData()");
        
        return;
    }

    
    /**
     * Only logs entry and exit; forwardToSelf calls it just before forwarding.
     */
    public void exportPageSessionValues() {
        _log.entering(CLASS_NAME, "exportPageSessionValues()");

        _log.exiting(CLASS_NAME, "exportPageSessionValues()");
        
        return;
    }

    /**
     * Only logs entry and exit; forwardToSelf calls it after forwardTo returns.
     */
    public void deletePageSessionValues() {
        _log.entering(CLASS_NAME, "deletePageSessionValues()");

        _log.exiting(CLASS_NAME, "deletePageSessionValues()");
        
        return;
    }
    /**
     * Per-type Class caches filled lazily by registerChildren through loadClass and shared by all
     * instances.
     */
    static Class errorPageletViewClass;
	static Class buttonClass;
	static Class uwcComboBoxClass;
	static Class comboBoxClass;
	static Class radioButtonGroupClass;
	static Class hiddenFieldClass;
	static Class staticTextFieldClass;
    
    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so registerChildren
     * needs no throws clause and a missing class fails at registration.
     */
    static Class loadClass(String pName) {
        try {
            return Class.forName(pName);
        } catch(ClassNotFoundException ce) {
            // Only the message is carried over; the original exception is not attached as the
            // cause.
            throw new NoClassDefFoundError(ce.getMessage());
        }
    }

}
