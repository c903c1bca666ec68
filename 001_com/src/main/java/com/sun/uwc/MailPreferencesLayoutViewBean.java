/*
 * Backs the mail layout preferences page: it shows combo boxes for messages per page, sort order
 * and seven display-column slots, seeded from the user's MailUserPreferencesModel, and writes the
 * choices back on save. The constructor fetches the model and initializes it if needed, splits its
 * comma-separated display columns into displaycolumns, and registers the children that createChild
 * later builds. beginDisplay sends anonymous users to the default view; otherwise it rebuilds the
 * localized option lists, attaches them to the sort-order and column children, and labels the Save
 * button. handleSaveRequest joins the seven column picks back into one comma list and calls
 * updateMailPreferences. It reports the outcome through the page session attributes
 * uwcpageerrortype and uwcerrorcode, which the constructor also sets when initialization fails.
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
import com.meltatra.jato.view.html.ComboBox;
import com.meltatra.jato.view.html.OptionList;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCErrorPageletView;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.MailUserPreferencesModel;
import com.sun.uwc.common.model.UWCResourceBundleModel;
import com.sun.uwc.common.util.UWCLogger;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

public class MailPreferencesLayoutViewBean extends ViewBeanBase {

    public static final String CHILD_VIEW_SIZE = "messagesPerPage";
    public static final String CHILD_SORT_ORDER = "sortOrder";
    /**
     * The seven column children must keep the pattern column1 to column7, because beginDisplay and
     * handleSaveRequest build these names as "column" plus a number rather than using the
     * constants.
     */
    public static final String CHILD_PRIORITY_COLUMN1 = "column1";
    public static final String CHILD_PRIORITY_COLUMN2 = "column2";
    public static final String CHILD_PRIORITY_COLUMN3 = "column3";
    public static final String CHILD_PRIORITY_COLUMN4 = "column4";
    public static final String CHILD_PRIORITY_COLUMN5 = "column5";
    public static final String CHILD_PRIORITY_COLUMN6 = "column6";
    public static final String CHILD_PRIORITY_COLUMN7 = "column7";
    /**
     * Used as the selected page size when the model reports -1 for the view size.
     */
    public static final int DEF_VIEW_SIZE = 20;
    public static final String CHILD_MASTER_HEAD = "MasterHead";
    public static final String CHILD_ERRORPLUGIN = "errorPlugin";
    public static final String CHILD_BUTTON_SAVE = "Save";

    /**
     * Both localized option lists stay null until beginDisplay calls the prepare methods.
     */
    private OptionList columnOptionsLocalised = null;
    private OptionList sortOrderOptionsLocalised = null;
    /**
     * Held per instance, so each request has its own array. It is built by parseDisplayColumns in
     * the constructor and on each beginDisplay, and the column children index it from createChild.
     */
    private String[] displaycolumns = null;

    /**
     * These prefixes are passed to getLocalizedLabels together with the option values to obtain
     * the localized labels for the column and sort-order lists.
     */
    public static final String i18nColDisplayPrefix =
        "uwc-mail-options-layout-displaycolumns-value-";
    public static final String i18nSortOrderPrefix =
        "uwc-mail-options-layout-sortorder-value-";

    /**
     * Taken in the constructor and taken again at the start of beginDisplay.
     */
    RequestContext _reqCtx = null;
    /**
     * Static, so one list serves every instance; labels and values are the same strings, and
     * handleSaveRequest passes the selected value to Integer.parseInt.
     */
    private static OptionList sizeOptions = new OptionList(
        new String[] {
            "10",
            "20",
            "40",
            "60",
            "80",
            "100" }, new String[] {
            "10",
            "20",
            "40",
            "60",
            "80",
            "100" });

    UWCResourceBundleModel i18nModel = null;
    /**
     * Static, but assigned again by every constructor call from UWCLogger.getLogger with the same
     * name.
     */
    private static Logger _mailLogger = null;
    public MailUserPreferencesModel mailprefs = null;
    public static final String DEFAULT_DISPLAY_URL =
        "/uwc/common/mailPreferencesLayout.jsp";
    public static final String PAGE_NAME = "MailPreferencesLayout";
    private static final String CLASS_NAME = "MailPreferencesLayoutViewBean";
    
    /**
     * Class objects cached across instances; each is filled on first use through loadClass and
     * then reused.
     */
    static Class com_meltatra_jato_view_html_ComboBox;
    static Class com_meltatra_jato_view_html_Button;
    static Class com_sun_uwc_MasterHeadPageletView;
    static Class com_sun_uwc_common_UWCErrorPageletView;
    static Class com_sun_uwc_common_model_UWCResourceBundleModel;

  
    public MailPreferencesLayoutViewBean() {
        super(PAGE_NAME);
        _reqCtx = getRequestContext();

        // The model comes from the request context, so the constructor and later handlers act on
        // the same preferences object for that user.
        mailprefs = UWCUserHelper.getMailUserPrefModel(_reqCtx);

        _mailLogger = UWCLogger.getLogger("uwc.mail.options");

        if (_mailLogger.isLoggable(Level.INFO)) {
            _mailLogger.info(
                CLASS_NAME + " : " + mailprefs.getViewSize());
        }

        try {
            // Initialization runs only when the model reports it has not been initialized; if it
            // throws UWCException, the page still builds but an alert code is put in the page
            // session.
            if (!mailprefs.getInitialized()) {
                mailprefs.initializeMailPreferences();
            }
        } catch (UWCException ee) {
            // set the message in the session attribute
            setPageSessionAttribute("uwcpageerrortype", "uwcalert");
            setPageSessionAttribute("uwcerrorcode", "uwc-common-error-option-fetch");
        }

        // Must run before any child is created, since createChild indexes displaycolumns for the
        // seven column combo boxes.
        parseDisplayColumns();
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        registerChildren();
    }

    protected void registerChildren() {
        
	// Each child name is paired with its class; the ComboBox class is loaded the first time and
	// the cached value is reused for the other eight combo boxes.
	registerChild(CHILD_VIEW_SIZE,
            com_meltatra_jato_view_html_ComboBox == null ?
            (com_meltatra_jato_view_html_ComboBox = loadClass(
                "com.meltatra.jato.view.html.ComboBox")) :
            com_meltatra_jato_view_html_ComboBox);
                       
	registerChild(CHILD_SORT_ORDER,
            com_meltatra_jato_view_html_ComboBox == null ?
            (com_meltatra_jato_view_html_ComboBox = loadClass(
                "com.meltatra.jato.view.html.ComboBox")) :
            com_meltatra_jato_view_html_ComboBox);
                       
	registerChild(CHILD_PRIORITY_COLUMN1,
            com_meltatra_jato_view_html_ComboBox == null ?
            (com_meltatra_jato_view_html_ComboBox = loadClass(
                "com.meltatra.jato.view.html.ComboBox")) :
            com_meltatra_jato_view_html_ComboBox);
                       
	registerChild(CHILD_PRIORITY_COLUMN2,
            com_meltatra_jato_view_html_ComboBox == null ?
            (com_meltatra_jato_view_html_ComboBox = loadClass(
                "com.meltatra.jato.view.html.ComboBox")) :
            com_meltatra_jato_view_html_ComboBox);
                       
	registerChild(CHILD_PRIORITY_COLUMN3,
            com_meltatra_jato_view_html_ComboBox == null ?
            (com_meltatra_jato_view_html_ComboBox = loadClass(
                "com.meltatra.jato.view.html.ComboBox")) :
            com_meltatra_jato_view_html_ComboBox);
                       
	registerChild(CHILD_PRIORITY_COLUMN4,
            com_meltatra_jato_view_html_ComboBox == null ?
            (com_meltatra_jato_view_html_ComboBox = loadClass(
                "com.meltatra.jato.view.html.ComboBox")) :
            com_meltatra_jato_view_html_ComboBox);
                       
	registerChild(CHILD_PRIORITY_COLUMN5,
            com_meltatra_jato_view_html_ComboBox == null ?
            (com_meltatra_jato_view_html_ComboBox = loadClass(
                "com.meltatra.jato.view.html.ComboBox")) :
            com_meltatra_jato_view_html_ComboBox);
                       
	registerChild(CHILD_PRIORITY_COLUMN6,
            com_meltatra_jato_view_html_ComboBox == null ?
            (com_meltatra_jato_view_html_ComboBox = loadClass(
                "com.meltatra.jato.view.html.ComboBox")) :
            com_meltatra_jato_view_html_ComboBox);
                       
	registerChild(CHILD_PRIORITY_COLUMN7,
            com_meltatra_jato_view_html_ComboBox == null ?
            (com_meltatra_jato_view_html_ComboBox = loadClass(
                "com.meltatra.jato.view.html.ComboBox")) :
            com_meltatra_jato_view_html_ComboBox);
                       
	registerChild(CHILD_BUTTON_SAVE,
            com_meltatra_jato_view_html_Button == null ?
            (com_meltatra_jato_view_html_Button = loadClass(
                "com.meltatra.jato.view.html.Button")) :
            com_meltatra_jato_view_html_Button);
                       
	registerChild(CHILD_MASTER_HEAD,
            com_sun_uwc_MasterHeadPageletView == null ?
            (com_sun_uwc_MasterHeadPageletView = loadClass(
                "com.sun.uwc.MasterHeadPageletView")) :
            com_sun_uwc_MasterHeadPageletView);

	registerChild(CHILD_ERRORPLUGIN,
            com_sun_uwc_common_UWCErrorPageletView == null ?
            (com_sun_uwc_common_UWCErrorPageletView = loadClass(
                "com.sun.uwc.common.UWCErrorPageletView")) :
            com_sun_uwc_common_UWCErrorPageletView);

    }

    /**
     * The column branches read displaycolumns, parsed in the constructor, and the sort-order branch
     * reads sortOrderOptionsLocalised, null until beginDisplay prepares it; beginDisplay sets the
     * options again on children created before that.
     */
    protected View createChild(String name) {

        if (name.equals(CHILD_VIEW_SIZE)) {
            // Example: a stored view size of -1 becomes 20, so the combo box starts on "20"; any
            // other number is used as given, even if it is not among the sizeOptions values.
            int x = mailprefs.getViewSize();
            if (x == -1) {
                x = DEF_VIEW_SIZE;
            }
            ComboBox c = new ComboBox(this, CHILD_VIEW_SIZE,
                Integer.toString(x));
            c.setOptions(sizeOptions);
            return c;

        } else if (name.equals(CHILD_SORT_ORDER)) {
            // The selected value is the model's sort order string, matched against the "R" and "F"
            // option values.
            ComboBox c = new ComboBox(this, CHILD_SORT_ORDER,
                mailprefs.getSortOrder());
            c.setOptions(sortOrderOptionsLocalised);
            return c;

        } else if (name.equals(CHILD_PRIORITY_COLUMN1)) {
            // Column slots one to seven map to displaycolumns indexes 0 to 6, so the array must
            // hold seven entries.
            ComboBox c = new ComboBox(this, CHILD_PRIORITY_COLUMN1,
                displaycolumns[0]);
            c.setOptions(columnOptionsLocalised);
            return c;

        } else if (name.equals(CHILD_PRIORITY_COLUMN2)) {
            ComboBox c = new ComboBox(this, CHILD_PRIORITY_COLUMN2,
                displaycolumns[1]);
            c.setOptions(columnOptionsLocalised);
            return c;

        } else if (name.equals(CHILD_PRIORITY_COLUMN3)) {
            ComboBox c = new ComboBox(this, CHILD_PRIORITY_COLUMN3,
                displaycolumns[2]);
            c.setOptions(columnOptionsLocalised);
            return c;

        } else if (name.equals(CHILD_PRIORITY_COLUMN4)) {
            ComboBox c = new ComboBox(this, CHILD_PRIORITY_COLUMN4,
                displaycolumns[3]);
            c.setOptions(columnOptionsLocalised);
            return c;

        } else if (name.equals(CHILD_PRIORITY_COLUMN5)) {
            ComboBox c = new ComboBox(this, CHILD_PRIORITY_COLUMN5,
                displaycolumns[4]);
            c.setOptions(columnOptionsLocalised);
            return c;

        } else if (name.equals(CHILD_PRIORITY_COLUMN6)) {
            ComboBox c = new ComboBox(this, CHILD_PRIORITY_COLUMN6,
                displaycolumns[5]);
            c.setOptions(columnOptionsLocalised);
            return c;

        } else if (name.equals(CHILD_PRIORITY_COLUMN7)) {
            ComboBox c = new ComboBox(this, CHILD_PRIORITY_COLUMN7,
                displaycolumns[6]);
            c.setOptions(columnOptionsLocalised);
            return c;

        } else if (name.equals(CHILD_BUTTON_SAVE)) {
            return new Button(this, CHILD_BUTTON_SAVE, "");

        } else if (name.equals(CHILD_MASTER_HEAD)) {
            MasterHeadPageletView mh =
                new MasterHeadPageletView(this, CHILD_MASTER_HEAD);
            // The master head receives the options help topic so its help link opens on that page.
            mh.setHelpContext("/options/topics.html");
            return mh;

        } else if (name.equals(CHILD_ERRORPLUGIN)) {
            return new UWCErrorPageletView(this, CHILD_ERRORPLUGIN);

	} else {
            // Unknown names yield null rather than a view.
            return null;
	}
    }


    private void parseDisplayColumns() {
        if (_mailLogger.isLoggable(Level.INFO)) {
            _mailLogger.info(
                CLASS_NAME + " :  parseDisplayColumns" +
                mailprefs.getDisplayColumns());
        }

        // The stored string needs at least seven comma-separated tokens; with fewer, nextToken
        // throws NoSuchElementException, and tokens past the seventh are ignored.
        if (mailprefs.getDisplayColumns() != null) {
            StringTokenizer st = new StringTokenizer(
                mailprefs.getDisplayColumns(), ",");
            st.countTokens();

            // Example: "3,0,1,2,4,5,6" gives displaycolumns[0] = "3", so the first column combo
            // box starts on option "3".
            displaycolumns = new String[7];
            for (int i = 0; i < displaycolumns.length; i++) {
                displaycolumns[i] = st.nextToken();
            }
        } else {
            // With no stored value the slots default to "0" through "6", the same values used by
            // the column option list.
            displaycolumns = new String[] { "0", "1", "2", "3", "4", "5", "6" };
        }

    }

    private void prepareLocalisedSortOrderOptions() {
        if (_mailLogger.isLoggable(Level.INFO)) {
            _mailLogger.info(
                CLASS_NAME + " :  prepareLocalisedSortOrderOptions");
        }

        // These two values are what the sort-order combo box submits and what
        // mailprefs.setSortOrder receives on save; the helper supplies the matching display
        // labels.
        String displayInputValues[] = new String[] { "R", "F" };
        String displayValues[] = UWCUserHelper.getLocalizedLabels(null,
            displayInputValues, i18nSortOrderPrefix);
        sortOrderOptionsLocalised = 
            new OptionList(displayValues, displayInputValues);
    }

    private void prepareLocalisedDisplayColumnOptions() {
        if (_mailLogger.isLoggable(Level.INFO)) {
            _mailLogger.info(
                CLASS_NAME + " :  prepareLocalisedDisplayColumnOptions");
        }
        // The column values "0" to "6" are both the submitted values and the tokens joined into
        // the saved display-column string.
        String[] columnValues = new String[] { "0", "1", "2", "3", "4", "5", "6" };
        String[] dispVals = UWCUserHelper.getLocalizedLabels(null, columnValues,
            i18nColDisplayPrefix);
        columnOptionsLocalised = new OptionList(dispVals, columnValues);
    }


    /**
     * Returns whether the calendar application is enabled for the current request, logging the
     * result at INFO level.
     */
    public boolean beginCalendarTabDisplay(ChildDisplayEvent event) {
        boolean flag =
            UWCUserHelper.isCalendarEnabled(getRequestContext());
        if (_mailLogger.isLoggable(Level.INFO)) {
            _mailLogger.info("is Calendar Application Enabled: " + flag);
        }
        return flag;
    }

    public void beginDisplay(DisplayEvent event) throws ModelControlException {
        if (_mailLogger.isLoggable(Level.INFO)) {
            _mailLogger.info(CLASS_NAME + " :  beginDisplay");
        }

        _reqCtx = getRequestContext();
        
        // Anonymous users are redirected and the method returns before any options or labels are
        // set.
        if(UWCUserHelper.isAnonymous(_reqCtx)) {
            UWCApplicationHelper.redirectToDefaultView(_reqCtx, false);
            return;
        }
        
        // The columns are parsed again here so the selections reflect the model as it stands for
        // this display, including after a save.
        parseDisplayColumns();
        prepareLocalisedDisplayColumnOptions();
        // Afterwards the sort-order child and the children column1 to column7 are fetched with
        // getChild, created if needed, and given the new lists, replacing the null lists set when
        // createChild ran before this point.
        prepareLocalisedSortOrderOptions();

        Object params = null;

        // Set Options pull down
        ((ComboBox)getChild(CHILD_SORT_ORDER)).setOptions(
            sortOrderOptionsLocalised);

        // Set colum value pulldowns with localized values
        for (int i = 1; i <= 7; ++i) {
            ((ComboBox)getChild("column" + String.valueOf(i)))
                .setOptions(columnOptionsLocalised);
	}

        if (_reqCtx == null) {
            _mailLogger.info("Req con is null");
        }
        // The resource bundle model is looked up under the name "i18nModel" using the cached
        // UWCResourceBundleModel class.
        i18nModel = (UWCResourceBundleModel) getRequestContext()
            .getModelManager().getModel(
                com_sun_uwc_common_model_UWCResourceBundleModel == null ?
                (com_sun_uwc_common_model_UWCResourceBundleModel = loadClass(
                    "com.sun.uwc.common.model.UWCResourceBundleModel")) :
                com_sun_uwc_common_model_UWCResourceBundleModel, "i18nModel",
                true);
        // The Save button keeps its empty label unless both the model and the "uwc-common-save"
        // text are found; the text is padded with one space on each side.
        if(i18nModel!=null){
            String i18n = (String)i18nModel.getValue("uwc-common-save");
            if(i18n!=null) {
                Button b = (Button) getChild(CHILD_BUTTON_SAVE);
                if(b!=null){
                    b.setValue(" "+i18n+" ");
                }
            }
        }
    }


    public void handleSaveRequest(RequestInvocationEvent event)
        throws ServletException, IOException {

        // Stays true unless updateMailPreferences throws UWCException.
        boolean status = true;

        // Message Per Page
        String viewSize = (String) getDisplayFieldValue(CHILD_VIEW_SIZE);
        // The submitted page size must be a numeric string; otherwise Integer.parseInt throws
        // NumberFormatException before anything is saved.
        mailprefs.setViewSize(Integer.parseInt(viewSize));

        // Sort Order
        String sortOrder = (String) getDisplayFieldValue(CHILD_SORT_ORDER);
        mailprefs.setSortOrder(sortOrder);

        // Display Columns
        String dCol =
            (String) getDisplayFieldValue(CHILD_PRIORITY_COLUMN1) + ",";
        // Column 1 is added before the loop and column 7 after it, so the loop covers columns 2 to
        // 6, each followed by a comma.
        for (int i = 2; i < 7; i++) {
            dCol +=
                (String) getDisplayFieldValue("column" +
                    Integer.toString(i)) + ",";
        }
        // Example: picks 0 through 6 give "0,1,2,3,4,5,6", seven tokens that parseDisplayColumns
        // splits back into the slots.
        dCol += (String) getDisplayFieldValue(CHILD_PRIORITY_COLUMN7);
        mailprefs.setDisplayColumns(dCol);

        // The setters above only change the model; this call stores the new values.
        try {
            mailprefs.updateMailPreferences();
        } catch (UWCException e) {
            status = false;
        }

        // Success and failure each put a message type and message code into the page session for
        // the error pagelet to show.
        if (status) {
            // set the message in the session attribute
            setPageSessionAttribute("uwcpageerrortype", "uwcinfo");
            setPageSessionAttribute("uwcerrorcode", "uwc-mail-success-options-update");
            if (_mailLogger.isLoggable(Level.INFO)) {
                _mailLogger.info(
                    CLASS_NAME + " PAGE SESSION SUCCESS ATTR: uwc-mail-success-options-update");
            }

        } else {
            setPageSessionAttribute("uwcpageerrortype", "uwcerror");
            setPageSessionAttribute("uwcerrorcode", "uwc-common-err-option-update");
            if (_mailLogger.isLoggable(Level.INFO)) {
                _mailLogger.info(
                    CLASS_NAME + " PAGE SESSION FAILURE ATTR: uwc-common-err-option-update");
            }
        }

        // Called last, after the page session attributes are set, so the page shown next can read
        // the outcome.
        forwardTo();

    }


    /**
     * A missing class is rethrown as NoClassDefFoundError, so callers need not handle a checked
     * exception.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
 
}
