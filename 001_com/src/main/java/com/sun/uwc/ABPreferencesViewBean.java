/*
 * Shows and saves a user's address book preferences. The constructors register these children: a
 * name text field, a description field, seven combos (cards per page, default view, and display
 * columns two to six), a save button, an error pagelet and a masthead. createChild binds the field
 * and combo children to the preference model from UWCUserHelper. beginDisplay sends anonymous
 * users to the default view and otherwise loads that model from the back end before the children
 * display. handleSaveRequest writes the model back, records an info or error code in page session
 * attributes and redisplays the page.
 */
package com.sun.uwc;

import com.meltatra.iabs.iabsapi.Book;
import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.meltatra.jato.view.html.Button;
import com.meltatra.jato.view.html.ComboBox;
import com.meltatra.jato.view.html.HtmlDisplayFieldBase;
import com.meltatra.jato.view.html.OptionList;
import com.meltatra.jato.view.html.TextField;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCErrorPageletView;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.ABUserPreferencesModel;

import java.io.IOException;

import javax.servlet.ServletException;

public class ABPreferencesViewBean extends ViewBeanBase {
    
    public static final String CHILD_TEXTFIELD_AB_NAME =  "abName";
    public static final String CHILD_TEXTAREA_AB_DESCRIPTION =  "abDescription";
    public static final String CHILD_BUTTON_SAVE =  "Save";
    public static final String CHILD_COMBO_CARDS_PER_PAGE =  "cardsPerPage";
    public static final String CHILD_COMBO_DEFAULT_VIEW = "defaultView";
    public static final String CHILD_COMBO_DISPLAY_COLUMN2 =  "column2";
    public static final String CHILD_COMBO_DISPLAY_COLUMN3 =  "column3";
    public static final String CHILD_COMBO_DISPLAY_COLUMN4 =  "column4";
    public static final String CHILD_COMBO_DISPLAY_COLUMN5 =  "column5";
    public static final String CHILD_COMBO_DISPLAY_COLUMN6 =  "column6";
    public static final String CHILD_PAGELET_ERRORPLUGIN = "errorPlugin";
    public static final String CHILD_PAGELET_BRANDING = "mastHead";    
    
    /**
     * These are the values of the cards-per-page combo. They go to getLocalizedLabels with the
     * prefix "uwc-ab-options-", and the labels it returns are paired with them by index in the
     * OptionList.
     */
    static private final String[] cardsPerPageValues = {"25","50","75"};
    /**
     * Keys offered in each display column combo. _columnLocalizedLabels is built from
     * this same array, so an entry added here gets a label at the same index.
     */
    static private final String[] columnValues = {"displayname", "company", "title", "primaryphone", "workphone", "homephone", "faxphone", "pagerphone","primaryemail", "email2", "email3", "homeaddress", "workaddress", "weburl1","weburl2", "calendarurl", "freebusyurl","birthday", "anniversary", "ou", "location", "edit","viewcalendar"};

    /**
     * Held per instance, so each request keeps its own. They are built when the page is made, so
     * column combos created from posted values before beginDisplay have them too.
     */
    private String _columnLocalizedLabels[] = 
            UWCUserHelper.getLocalizedLabels(getRequestContext(), 
            columnValues, "uwc-ab-common-");
    // Wraps the localized text in two em dashes and a non-breaking space on each side. For
    // text "None" the result is "&#8212;&#8212;&nbsp;None&nbsp;&#8212;&#8212;".
    private String _noneSelectedLabel = 
            new StringBuffer().append("&#8212;&#8212;&nbsp;").append(
                UWCUserHelper.getLocalizedStringLabel(getRequestContext(), 
                DONT_DISPLAY_COL_CONST)).append("&nbsp;&#8212;&#8212;").toString();

    /**
     * This is the resource key for the text between the dashes of _noneSelectedLabel. It is a
     * compile-time constant, so an instance initializer above this declaration can use it.
     */
    private static final String DONT_DISPLAY_COL_CONST = "uwc-ab-options-no-display-column";
    
    public static final String DEFAULT_DISPLAY_URL = "/uwc/common/abpreferences.jsp";
    public static final String PAGE_NAME = "ABPreferences";    
    
    
    /**
     * Used when the page is made as a top-level view named PAGE_NAME.
     */
    public ABPreferencesViewBean() {
        super(PAGE_NAME);
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        registerChildren();
    }
    
    /**
     * Used when the page is nested in another view under the given name; the rest of the setup
     * matches the no-argument constructor.
     */
    public ABPreferencesViewBean(View parent, String name) {
        super(parent, name);
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        registerChildren();
    }
    
    protected void registerChildren() {
        // Each child class is loaded on first use and cached in a static field, so later
        // registrations and instances reuse it. The two text children share textFieldClass, and
        // all seven combos share comboBoxClass.
        registerChild(CHILD_TEXTFIELD_AB_NAME, textFieldClass == null ? (textFieldClass = ABPreferencesViewBean.loadClass("com.meltatra.jato.view.html.TextField")) : textFieldClass);
        registerChild(CHILD_TEXTAREA_AB_DESCRIPTION, textFieldClass == null ? (textFieldClass = ABPreferencesViewBean.loadClass("com.meltatra.jato.view.html.TextField")) : textFieldClass);
        registerChild(CHILD_COMBO_CARDS_PER_PAGE, comboBoxClass == null ? (comboBoxClass = ABPreferencesViewBean.loadClass("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_COMBO_DEFAULT_VIEW, comboBoxClass == null ? (comboBoxClass = ABPreferencesViewBean.loadClass("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_COMBO_DISPLAY_COLUMN2, comboBoxClass == null ? (comboBoxClass = ABPreferencesViewBean.loadClass("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_COMBO_DISPLAY_COLUMN3, comboBoxClass == null ? (comboBoxClass = ABPreferencesViewBean.loadClass("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_COMBO_DISPLAY_COLUMN4, comboBoxClass == null ? (comboBoxClass = ABPreferencesViewBean.loadClass("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_COMBO_DISPLAY_COLUMN5, comboBoxClass == null ? (comboBoxClass = ABPreferencesViewBean.loadClass("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_COMBO_DISPLAY_COLUMN6, comboBoxClass == null ? (comboBoxClass = ABPreferencesViewBean.loadClass("com.meltatra.jato.view.html.ComboBox")) : comboBoxClass);
        registerChild(CHILD_BUTTON_SAVE, buttonClass == null ? (buttonClass = ABPreferencesViewBean.loadClass("com.meltatra.jato.view.html.Button")) : buttonClass);
        registerChild(CHILD_PAGELET_ERRORPLUGIN, errorPageletViewClass == null ?
                (errorPageletViewClass = ABPreferencesViewBean.loadClass("com.sun.uwc.common.UWCErrorPageletView")) : errorPageletViewClass);
        registerChild(CHILD_PAGELET_BRANDING, masterHeadPageletViewClass == null ? (masterHeadPageletViewClass = ABPreferencesViewBean.loadClass("com.sun.uwc.MasterHeadPageletView")) : masterHeadPageletViewClass);
        
    }
    
    /**
     * Returns null for any name not handled below.
     */
    protected View createChild(String name) {
    if (name.equals(CHILD_TEXTFIELD_AB_NAME)) {
            // Bound to the model field of the same name, with an empty default.
            TextField child = new TextField(this, UWCUserHelper.getABUserPrefModel(null), CHILD_TEXTFIELD_AB_NAME,
                    CHILD_TEXTFIELD_AB_NAME, "");
        return child;
    }
    else if (name.equals(CHILD_TEXTAREA_AB_DESCRIPTION)) {
            HtmlDisplayFieldBase child = new HtmlDisplayFieldBase(this, UWCUserHelper.getABUserPrefModel(null), CHILD_TEXTAREA_AB_DESCRIPTION,
                    CHILD_TEXTAREA_AB_DESCRIPTION, "");
        return child;
    }
    else if (name.equals(CHILD_COMBO_CARDS_PER_PAGE)) {
            // Bound to model field "abEntriesPerPage", with a default of "25". Its labels come
            // from getLocalizedLabels with a null request context, while the column labels use the
            // page's context.
            ComboBox child = new ComboBox(this, UWCUserHelper.getABUserPrefModel(null), CHILD_COMBO_CARDS_PER_PAGE,
                    "abEntriesPerPage", "25");
        String locStrings[] = UWCUserHelper.getLocalizedLabels(
            null, cardsPerPageValues, "uwc-ab-options-");
        OptionList opts = new OptionList(locStrings, cardsPerPageValues);
        child.setOptions(opts);
        return child;
    }
    else if (name.equals(CHILD_COMBO_DEFAULT_VIEW)) {
            ComboBox child = new ComboBox(this, UWCUserHelper.getABUserPrefModel(null), CHILD_COMBO_DEFAULT_VIEW,
                    "abDefaultView", "");
            
        // The book list is read from the session attribute "bookList" and cast to a Book array.
        // When the attribute is absent, both arrays below have length zero.
        Book[] books = (Book[])getRequestContext().getRequest().getSession().getAttribute("bookList");
            
        String bookNameArray[] = new String[books == null ? 0 : books.length];
           
        String bookUidArray[] = new String[books == null ? 0 : books.length];
        if (books != null) {
            // Names and entry IDs are paired by index, so a book's display name labels the option
            // whose value is its entry ID.
            for (int i=0;i<books.length;i++) {
                bookNameArray[i]= books[i].getDisplayName();
                bookUidArray[i] = books[i].getEntryID();
            }
        }
        // With no books no OptionList is set, so the combo is left without options.
        if(bookUidArray.length >0) {
            OptionList opts = new OptionList(bookNameArray, bookUidArray);
            child.setOptions(opts);
        }
        return child;
    }
    else if (name.equals(CHILD_BUTTON_SAVE)) {
        // The button has no model. A press runs handleSaveRequest, which the framework finds by
        // the handle<Name>Request pattern.
        return new Button(this, CHILD_BUTTON_SAVE, null);
    }
    else if (name.equals(CHILD_COMBO_DISPLAY_COLUMN2)) {
            // The five column combos share the same labels and values and differ only in model
            // field and default. Column2 defaults to "primaryemail", column3 to "primaryphone",
            // column4 to "edit", and columns 5 and 6 to empty.
            ComboBox child = new ComboBox(this, UWCUserHelper.getABUserPrefModel(null), CHILD_COMBO_DISPLAY_COLUMN2,
                    "abSearchDisplayColumn2", "primaryemail");
        OptionList opts = new OptionList(_columnLocalizedLabels, columnValues);
        // The none-selected choice gets the dashed label built in the field initializer, so a
        // column can be left empty.
        child.setLabelForNoneSelected(_noneSelectedLabel);
        child.setOptions(opts);
        return child;
    }
    else if (name.equals(CHILD_COMBO_DISPLAY_COLUMN3)) {
            ComboBox child = new ComboBox(this, UWCUserHelper.getABUserPrefModel(null), CHILD_COMBO_DISPLAY_COLUMN3,
                    "abSearchDisplayColumn3", "primaryphone");
        OptionList opts = new OptionList(_columnLocalizedLabels, columnValues);
        child.setLabelForNoneSelected(_noneSelectedLabel);
        child.setOptions(opts);
        return child;
    }
    else if (name.equals(CHILD_COMBO_DISPLAY_COLUMN4)) {
            ComboBox child = new ComboBox(this, UWCUserHelper.getABUserPrefModel(null), CHILD_COMBO_DISPLAY_COLUMN4,
                    "abSearchDisplayColumn4", "edit");
        OptionList opts = new OptionList(_columnLocalizedLabels, columnValues);
        child.setLabelForNoneSelected(_noneSelectedLabel);
        child.setOptions(opts);
        return child;
    }
    else if (name.equals(CHILD_COMBO_DISPLAY_COLUMN5)) {
            ComboBox child = new ComboBox(this, UWCUserHelper.getABUserPrefModel(null), CHILD_COMBO_DISPLAY_COLUMN5,
                    "abSearchDisplayColumn5", "");
        OptionList opts = new OptionList(_columnLocalizedLabels, columnValues);
        child.setLabelForNoneSelected(_noneSelectedLabel);
        child.setOptions(opts);
        return child;
    }
    else if (name.equals(CHILD_COMBO_DISPLAY_COLUMN6)) {
            ComboBox child = new ComboBox(this, UWCUserHelper.getABUserPrefModel(null), CHILD_COMBO_DISPLAY_COLUMN6,
                    "abSearchDisplayColumn6", "");
        OptionList opts = new OptionList(_columnLocalizedLabels, columnValues);
        child.setLabelForNoneSelected(_noneSelectedLabel);
        child.setOptions(opts);
        return child;
    }
    
    else if (name.equals(CHILD_PAGELET_ERRORPLUGIN)) {
        return new UWCErrorPageletView(this, CHILD_PAGELET_ERRORPLUGIN);
    }
    
    else if (name.equals(CHILD_PAGELET_BRANDING)) {
            // This help context points to the options topics, where the address book banner uses
            // the address book topics.
            MasterHeadPageletView child =  new MasterHeadPageletView(this, CHILD_PAGELET_BRANDING);
        // the help context for this page
        child.setHelpContext("/options/topics.html");
        return child;
    } else {
        return null;
    }
    }

    /**
     * Gets called at the beginning of the display. Initializes the model with
     * addressbook preferences.
     *
     * @param event DisplayEvent
     * @throws ModelControlException
     */
    public void beginDisplay(DisplayEvent event)
    throws ModelControlException {
        
        // should be a logged in user. If not, redirect to the default view
        RequestContext rqContext = getRequestContext();
        // This check runs before the model is touched, so an anonymous request never fetches
        // preferences. Returning here also skips super.beginDisplay.
        if ( UWCUserHelper.isAnonymous(rqContext) ) {
            UWCApplicationHelper.redirectToDefaultView(rqContext, false);
            return;
        }
        
        ABUserPreferencesModel model = UWCUserHelper.getABUserPrefModel(null);
        
        try {
            // A model that already reports itself initialized is not fetched again, so later
            // displays reuse the loaded values.
            if (!model.getInitialized()) {
                model.initializeAddressBookPreferences();
            }
        }
        catch(UWCException ae) {
            // A fetch failure does not stop the page. The error type and code are stored as page
            // session attributes, and display goes on with whatever the model holds.
            setPageSessionAttribute("uwcpageerrortype", "uwcerror");
            setPageSessionAttribute("uwcerrorcode", "uwc-ab-error-option-fetch");
        }
        
        // Called last, so the model is ready before any child is displayed.
        super.beginDisplay(event);
    }
    
    /**
     * By the framework's begin<Child>Display convention, returning false hides that child. Each
     * mail and calendar pair returns opposite results of the same check, so exactly one tab of
     * each pair is shown.
     */
    public boolean beginMailTabDisplay(ChildDisplayEvent event) {
        return UWCUserHelper.isMailEnabled(getRequestContext());
    }
    
    public boolean beginNoMailTabDisplay(ChildDisplayEvent event) {
        return !UWCUserHelper.isMailEnabled(getRequestContext());
    }
    
    public boolean beginCalendarTabDisplay(ChildDisplayEvent event) {
        return UWCUserHelper.isCalendarEnabled(getRequestContext());
    }
    
    public boolean beginNoCalendarTabDisplay(ChildDisplayEvent event) {
        return !UWCUserHelper.isCalendarEnabled(getRequestContext());
    }
    
    
    
    
    /**
     * Gets called when "Save" button hit on the Options page. This method
     * persists changes of the options to the back end.
     *
     * @param event RequestInvocationEvent
     * @throws ServletException
     * @throws IOException
     */
    public void handleSaveRequest(RequestInvocationEvent event)
    throws ServletException, IOException {
        
        // Both outcomes set uwcpageerrortype and uwcerrorcode: "uwcinfo" with the success code, or
        // "uwcerror" with the update error code.
        try {
            ABUserPreferencesModel model = UWCUserHelper.getABUserPrefModel(null);
            model.updateAddressBookPreferences();
            setPageSessionAttribute("uwcpageerrortype", "uwcinfo");
            setPageSessionAttribute("uwcerrorcode", "uwc-ab-success-option-update");
        } catch (UWCException ae) {
            setPageSessionAttribute("uwcpageerrortype", "uwcerror");
            setPageSessionAttribute("uwcerrorcode", "uwc-ab-error-option-update");
        }
        
        // forwardTo sits outside the try, so the page is redisplayed whether the update succeeded
        // or threw UWCException. Other exceptions propagate and skip it.
        forwardTo();
        
        
    }
    
	/**
	 * A missing class becomes a NoClassDefFoundError, so registerChildren needs no checked
	 * exception handling.
	 */
	static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
	}
    
    /**
     * These are shared by all instances and filled lazily by registerChildren. Each stays null
     * until a child of its class is first registered.
     */
    static Class errorPageletViewClass;
    static Class masterHeadPageletViewClass;
    static Class textFieldClass;
    static Class comboBoxClass;
    static Class buttonClass;
    
}
