package com.sun.uwc.calclient;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.RequestHandlingViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBean;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.meltatra.jato.view.html.Button;
import com.meltatra.jato.view.html.ComboBox;
import com.meltatra.jato.view.html.HiddenField;
import com.meltatra.jato.view.html.OptionList;
import com.sun.comclient.calendar.DateTime;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;
import com.sun.uwc.common.util.UWCUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 * Pagelet view to jump to a selected date or to today, and to select a
 * category. Page session values of the parent view bean are imported into
 * a map and exported back before forwarding.
 */
public class CalQuickNavigationPageletView extends RequestHandlingViewBase {


    //
    //---------- Member Variables ----------
    //
    
    /** UWC Logger. */
    private static Logger _uwcLogger = null;
    
    private OptionList monthOptions = new OptionList();
    private OptionList dayOptions = new OptionList();
    private OptionList yearOptions = new OptionList();
    private OptionList typeOptions = new OptionList();
    private HashMap pgKeys = new HashMap();
    
    /** Client's Timezone. */
    private String _tz;
    
    /** Whether to show category-related controls. */
    private boolean _showCategories = true;

    //
    //---------- Child View Names ----------
    // 
    
    /** Class name of this pagelet view. */
    public static final String CLASS_NAME = 
        "CalQuickNavigationPageletView";   
    
    /** Name of child. */
    public static final String CHILD_MONTH = 
        "QuickNavigateMonth";
    
    /** Name of child. */
    public static final String CHILD_DAY = 
        "QuickNavigateDay";
    
    /** Name of child. */    
    public static final String CHILD_YEAR = 
        "QuickNavigateYear";
    
    /** Name of child. */
    public static final String CHILD_TYPE = 
        "QuickNavigateType";
    
    /** Name of child. */
    public static final String CHILD_GO1 = 
        "go";
    
    /** Name of child. */
    public static final String CHILD_TODAY = 
        "today";
    
    /** Name of child. */
    public static final String CHILD_GO2 = 
        "select";
    
    /** Name of child. */
    public static final String CHILD_HIDDEN_TZ = 
        "tz"; 

    
    static {
        _uwcLogger = UWCLogger.getLogger("uwc");
    }
    
    /**
     * Constructor for the view.
     * @param parent parent view.
     * @param name name of the view.
     */
    public CalQuickNavigationPageletView(
        View parent,
        String name
        ) {
        // The order matters. super sets the parent, which importPageSessionValues reads.
        // importDefaultValues starts all option lists empty, so they stay empty unless
        // beginDisplay loads the resource bundle.
        super(parent, name);
        importDefaultValues();
        importPageSessionValues();
        registerChildren();
    }
    
    /** 
     * Register children.
     */
    protected void registerChildren() {
        // Each Class object is looked up on first use and cached in a static field shared by all
        // instances. If two threads race on first use, both store the same Class.
        registerChild(CHILD_MONTH, comboBoxClass == null ? 
            (comboBoxClass = classForName("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_DAY, comboBoxClass == null ? 
            (comboBoxClass = classForName("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_YEAR, comboBoxClass == null ? 
            (comboBoxClass = classForName("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_TYPE, comboBoxClass == null ? 
            (comboBoxClass = classForName("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_GO1, buttonClass == null ? 
            (buttonClass = classForName("com.meltatra.jato.view.html.Button")) : buttonClass);
        registerChild(CHILD_TODAY, buttonClass == null ? 
            (buttonClass = classForName("com.meltatra.jato.view.html.Button")) : buttonClass);
        registerChild(CHILD_GO2, buttonClass == null ? 
            (buttonClass = classForName("com.meltatra.jato.view.html.Button")) : buttonClass);
        registerChild(CHILD_HIDDEN_TZ, hiddenFieldClass == null ?
            (hiddenFieldClass = classForName("com.meltatra.jato.view.html.HiddenField")) : hiddenFieldClass);
    }
    
    /** 
     * Creates children.
     */
    protected View createChild(String name) {
        if (name.equals(CHILD_MONTH)) {
            ComboBox cb = new ComboBox(
                this,
                name,
                ""
                );
            return cb;
        } else if (name.equals(CHILD_DAY)) {
            ComboBox cb = new ComboBox(
                this,
                name,
                ""
                );
            return cb;
        } else if (name.equals(CHILD_YEAR)) {
            ComboBox cb = new ComboBox(
                this,
                name,
                ""
                );
            return cb;
        } else if (name.equals(CHILD_TYPE)) {
            ComboBox cb = new ComboBox(
                this,
                name,
                ""
                );
            return cb;
        } else if (name.equals(CHILD_GO1)) {
            Button go = new Button(
                this,
                name,
                UWCUserHelper.getLocalizedStringLabel(getRequestContext(),
                    "uwc-calclient-toolbar-JumpToGo", "Go")
                );
            return go;
        } else if (name.equals(CHILD_TODAY)) {
            Button today = new Button(
                this,
                name,
                UWCUserHelper.getLocalizedStringLabel(getRequestContext(),
                    "uwc-calclient-toolbar-JumpToToday", "Today")
                );
            return today;
        } else if (name.equals(CHILD_GO2)) {
            Button go = new Button(
                this,
                name,
                UWCUserHelper.getLocalizedStringLabel(getRequestContext(),
                    "uwc-calclient-toolbar-JumpToGo", "Go")
                );
            return go;
        } else if (name.equals(CHILD_HIDDEN_TZ)) {
            // The hidden field starts with _tz as it is when this child is first created, which
            // may be null. beginDisplay sets the field again once _tz is known.
            HiddenField tz = new HiddenField(
                this,
                name,
                _tz
                );
            return tz;
        }
        return null;
    }
    
    /**
     * Begin display for the page.
     * @param event jato displayEvent.
     * @throws ModelControlException if the display of the parent class failed. 
     * */
    public void beginDisplay(DisplayEvent event)
        throws ModelControlException {
        
        // Construct the options for the comboboxes.
        UWCPreferences uwcPerfs = null;
        
        // If the bundle cannot be loaded, the option lists keep their previous contents, which are
        // empty after construction. The combo boxes then render with no choices.
        try {
            uwcPerfs = UWCUserHelper.getResourceBundle(
                getRequestContext());
        } catch(UWCException uwce) {
            if (_uwcLogger.isLoggable(Level.SEVERE)) {
                _uwcLogger.severe("Unable to get ResourceBundle, "
                    + "so assuming no values");
            }
        }
        
        if (null != uwcPerfs) {
            monthOptions = UWCUtils.getLocalizedOptionList(uwcPerfs, 
                "uwc-common-", UWCConstants.monthNames, 
                UWCConstants.monthNumValues);
            dayOptions = UWCUtils.getLocalizedOptionList(uwcPerfs, 
                "uwc-common-", UWCConstants.dayNames,
                UWCConstants.dayValues);
            yearOptions = UWCUtils.getLocalizedOptionList(uwcPerfs, 
                "uwc-common-", UWCConstants.yearNames,
                UWCConstants.yearValues);
            typeOptions = UWCUtils.getLocalizedOptionList(uwcPerfs, 
                "uwc-calclient-common-", UWCConstants.categoryNames,
                UWCConstants.categoryValues);                
        }
        
        // Get page state settings.
        importPageSessionValues();

        ComboBox monthCB = (ComboBox) getChild(CHILD_MONTH);
        monthCB.setOptions(monthOptions);
        
        ComboBox dayCB = (ComboBox) getChild(CHILD_DAY);
        dayCB.setOptions(dayOptions);
        
        ComboBox yearCB = (ComboBox) getChild(CHILD_YEAR);
        yearCB.setOptions(yearOptions);
                
        ComboBox typeCB = (ComboBox) getChild(CHILD_TYPE);
        typeCB.setOptions(typeOptions);
        
        String dateStr = (String) pgKeys.get("date");
        DateTime curDate = null;
        
        // The zone round-trips. A zone given through setTimeZone is written into the field.
        // Otherwise the value posted back in the field is adopted, and an empty value leaves _tz
        // null.
        HiddenField tzField = (HiddenField) getChild(CHILD_HIDDEN_TZ);
        // Set the TimeZone that we were passed or pull it from the previous
        // request of the page.
        if(null != _tz)
            tzField.setValue(_tz, true);
        else {
            String localTZ = tzField.stringValue();
            if(null != localTZ && localTZ.length() > 0) {
                _tz = localTZ;
            }
        }
        
        // Get values or default if not available.
        if (null != dateStr) {
            // The date is parsed in the client zone when one is known. A parse failure is logged
            // and falls back to the current date.
            try {
                if(null != _tz)
                    curDate = new DateTime(dateStr, TimeZone.getTimeZone(_tz));
                else
                    curDate = new DateTime(dateStr);
            } catch (ParseException pe) {
                _uwcLogger.severe("CalQuickNavigation:beginDisplay - " + pe.getMessage());
                curDate = new DateTime();
            }
        } else {
            curDate = new DateTime();
        }
        
        // Set the month comboBox.
        String val = null;
        
        // The code treats getMonth as zero-based, while the month combo values are one-based. For
        // month index 2, the combo value is "3", and the Go handler maps it back to label index 2.
        val = String.valueOf(curDate.getMonth() + 1);
        if (null != val && val.trim().length() > 0) {
            monthCB.setValue(val, true);
        }
        
        // Set the day comboBox.
        val = String.valueOf(curDate.getDay());
        if (null != val && val.trim().length() > 0) {
            dayCB.setValue(val, true);
        }
        
        // Set the year comboBox.
        val = String.valueOf(curDate.getYear());      
        if (null != val && val.trim().length() > 0) {
            yearCB.setValue(val, true);
        }
        
        // Set the type comboBox.
        val = (String) pgKeys.get("category");
        // The category is set only when the page session holds a non-empty value. Otherwise the
        // combo keeps its own default.
        if (null != val && val.trim().length() > 0) {
            typeCB.setValue(val, true);
        }
        
        // The parent display runs last so that it sees the options and values set above.
        super.beginDisplay(event);
    }
    
    /**
     * Only show the category-related controls if specified.
     */
    public boolean beginShowCategoryDisplay(ChildDisplayEvent event) {
        // Exactly one of this and beginNoCategoryDisplayDisplay returns true, so only one control
        // set is rendered.
        return _showCategories;
    }
    
    /**
     * Only show the non-category-related controls.
     */
    public boolean beginNoCategoryDisplayDisplay(ChildDisplayEvent event) {
        return !_showCategories;
    }
    
    /**
     * Method to display the category-related controls.
     * @param showCategories boolean that determines whether to show category
     * related controls or not.
     */
    public void showCategoryFields(boolean showCategories) {
        _showCategories = showCategories;
    }
    
    /** 
     * Handler for the go request.
     * @param event jato RequestInvocationEvent.
     * @exception ServletException for servlet-related exception.
     * @exception IOException if error forwarding.
     */
    public void handleGoRequest(RequestInvocationEvent event)
        throws ServletException, IOException {

        // Exporting must come before setting "date". Done later, it would overwrite the new date
        // with the old "date" value kept in the map.
        exportPageSessionValues();
        
        int month = 0;
        int year = getDisplayFieldIntValue(CHILD_YEAR);
        month = getDisplayFieldIntValue(CHILD_MONTH);
        int day = getDisplayFieldIntValue(CHILD_DAY);
                
        // The combo values are one-based, hence the minus one. For month 3 and day 5, this uses
        // month label index 2 and day label index 4. A month outside 1..12, or a day beyond the
        // label table, throws ArrayIndexOutOfBoundsException.
        String dateStr = String.valueOf(year) +
            UWCConstants.displayableMonthLabels[month - 1] +
            UWCConstants.displayableDayLabels[day - 1];
            
        // With no parent, nothing is forwarded, but the page session values have already been
        // exported.
        ViewBean vb = (ViewBean)getParent();
        if (null == vb) {
            return;
        }
        vb.setPageSessionAttribute("date", dateStr);
        vb.forwardTo (getRequestContext());
    }
    
    /** 
     * Handler for the today request.
     * @param event jato RequestInvocationEvent.
     * @exception ServletException for servlet-related exception.
     * @exception IOException if error forwarding.
     */
    public void handleTodayRequest(RequestInvocationEvent event)
        throws ServletException, IOException {

        exportPageSessionValues();
        
        // The zone comes from the posted hidden field. When it is empty, DateTime falls back to
        // its own default zone.
        String tz = getDisplayFieldStringValue(CHILD_HIDDEN_TZ);
        DateTime pDate = null;
        
        if(null != tz && tz.length() > 0) {
            TimeZone tzObj = TimeZone.getTimeZone(tz);
            pDate = new DateTime(tzObj);
        } else
            pDate = new DateTime();
        // Strip off the time.
        pDate.setHours(0);
        pDate.setMinutes(0);
        pDate.setSeconds(0);
        int month = 0;
        
        int year = pDate.getYear();
        month = pDate.getMonth();
        int day = pDate.getDay();
                
        // getMonth is used directly as the index here because it is zero-based, unlike the
        // one-based combo value in handleGoRequest.
        String dateStr = String.valueOf(year) +
            UWCConstants.displayableMonthLabels[month] +
            UWCConstants.displayableDayLabels[day - 1];
            
        ViewBean vb = (ViewBean)getParent();
        if (null == vb) {
            return;
        }
        vb.setPageSessionAttribute("date", dateStr);
        vb.forwardTo (getRequestContext());
    }
    
    /** 
     * Handler for the select request.
     * @param event jato RequestInvocationEvent.
     * @exception ServletException for servlet-related exception.
     * @exception IOException if error forwarding.
     */
    public void handleSelectRequest(RequestInvocationEvent event)
        throws ServletException, IOException {

        exportPageSessionValues();
        
        // The selected value is stored as it is, including null or empty.
        String typeStr = getDisplayFieldStringValue(CHILD_TYPE);
            
        ViewBean vb = (ViewBean)getParent();
        if (null == vb) {
            return;
        }
        // This is set after the export so it replaces any "category" value just exported from the
        // map.
        vb.setPageSessionAttribute("category", typeStr);
        vb.forwardTo (getRequestContext());
    }
    
    /** 
     * Import a single value from the Page State into the map.
     * @param key key of value to import.
     */
    public void importPageSessionValue(String key) {
        // Only non-null attributes enter the map. A missing attribute never removes an earlier
        // entry.
        if (null == key) {
            return;
        }
        ViewBean vb = (ViewBean)getParent();
        if (null == vb) {
            return;
        }
        String val = (String) vb.getPageSessionAttribute(key);
        if (null != val) {
            pgKeys.put(key, val);
            if (_uwcLogger.isLoggable(Level.INFO)) {
                _uwcLogger.info("PageSessionAttribute: imported: " + key
                + "=" + val);
            }
        } else
            if (_uwcLogger.isLoggable(Level.INFO)) {
                _uwcLogger.info("PageSessionAttribute: Not imported: " + key);
            }    
    }
    
    /** 
     * Export a single value from the map into the Page State.
     * @param key key of value to export.
     * @param pgSessionKey key of value to use in Page Session.
     */
    public void exportPageSessionValue(String key, String pgSessionKey) {
        // A missing map value leaves the page session attribute unchanged rather than clearing it.
        if (null == key) {
            return;
        }
        ViewBean vb = (ViewBean)getParent();
        if (null == vb) {
            return;
        }
        String val = (String) pgKeys.get(key);
        if (null != val) {
            // The map key and the page session key can differ. The one-argument overload uses the
            // same name for both.
            vb.setPageSessionAttribute(pgSessionKey, val);
            if (_uwcLogger.isLoggable(Level.INFO)) {
                _uwcLogger.info("PageSessionAttribute: exported: " + pgSessionKey
                + "=" + val);
            }
        } else
            if (_uwcLogger.isLoggable(Level.INFO)) {
                _uwcLogger.info("PageSessionAttribute: Not exported: " + pgSessionKey);
            }
    }
    
    /** 
     * Export a single value from the map into the Page State.
     * @param key key of value to export.
     */
    public void exportPageSessionValue(String key) {
        exportPageSessionValue(key, key);
    }
    
    /**
     * Import default values for the fields.
     */
    public void importDefaultValues() {
        monthOptions = new OptionList();
        dayOptions = new OptionList();
        yearOptions = new OptionList();
        typeOptions = new OptionList();
    }
    
    /**
     * Import list of values from the page state into the map.
     */
    public void importPageSessionValues() {      
        // VIEW_CONTEXT_PARAMS decides which page session keys this view carries through its
        // handlers.
        for (int i = 0; i < UWCConstants.VIEW_CONTEXT_PARAMS.length; i++) {
            importPageSessionValue(UWCConstants.VIEW_CONTEXT_PARAMS[i]);
        } 
    }
    
    /**
     * Export the map of values into the page state.
     */
    public void exportPageSessionValues() {
        // The loop runs size() times over one iterator. This holds because exportPageSessionValue
        // only reads the map and never changes it.
        Iterator keys = pgKeys.keySet().iterator();
        
        String key = null;
        for (int i = 0; i < pgKeys.size(); i++) {
            key = (String) keys.next();
            exportPageSessionValue(key);
        }
    }
    
    /**
     * Sets the Timezone for this view.
     * @param tz TimeZone to be set.
     */
     public void setTimeZone (String tz) {
        // Call this before beginDisplay for the zone to reach the hidden field and the date
        // parsing.
        _tz = tz;
    }


    /**
     * Loads a class by name, throwing <code>NoClassDefFoundError</code>
     * if it cannot be found.
     */

    static Class classForName(String s) {
        // The checked exception is turned into an Error, so a missing class fails registration
        // instead of returning null.
        try {
            return Class.forName(s);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }  


    static Class comboBoxClass;


    static Class buttonClass;


    static Class hiddenFieldClass;

}
