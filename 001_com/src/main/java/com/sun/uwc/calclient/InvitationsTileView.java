/*
 * Shows one tile per invitation in a JATO tiled view, with each tile's fields bound to named
 * fields of the shared InvitationsModel. The constructor gets the model, makes it the primary
 * model and registers the child names. The framework then asks createChild to build each
 * registered child, and each child reads its value from the current row of that same model.
 * beginDisplay restarts the tile iteration before rows are rendered. The begin...Display handlers
 * turn string flags in the current row into booleans that decide whether parts of a tile are
 * shown, using the rule in checkPropertyValue.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.RequestHandlingTiledViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.html.CheckBox;
import com.meltatra.jato.view.html.HiddenField;
import com.meltatra.jato.view.html.OptionList;
import com.meltatra.jato.view.html.RadioButtonGroup;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.comclient.calendar.DateTime;
import com.sun.uwc.calclient.model.InvitationsModel;
import com.sun.uwc.common.util.UWCLogger;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
    This version of InvitationsTileView works with JATO tiled view,
    View Bean and Model scheme.
*/
public class InvitationsTileView extends RequestHandlingTiledViewBase {
    
    /**
     * Name constant for the child StaticTextField
     */
    public static final String CHILD_STATICTEXT_OPENEVENT = "openevent";
    /**
     * Each child name maps to a different model field in createChild, so a name here is not the
     * field it displays; for example "eventtitle" shows the "Title" field and "eventdate" shows
     * "startDate".
     */
    public static final String CHILD_STATICTEXT_EVENTTITLE = "eventtitle";
    public static final String CHILD_STATICTEXT_ESC_EVENTTITLE = "esceventtitle";
    public static final String CHILD_STATICTEXT_EVENTDATE = "eventdate";
    public static final String CHILD_STATICTEXT_EVENTTIME = "eventtime";
    public static final String CHILD_CHECKBOX_SELECTEVENT = "selectevent";
    public static final String CHILD_STATICTEXT_LOCATION = "location";
    public static final String CHILD_HIDDEN_EVENTID = "eventid";
    public static final String CHILD_HIDDEN_EVENTRID = "eventrid";
    public static final String CHILD_HIDDEN_CALID = "calid";
    public static final String CHILD_HIDDEN_REMIND = "remind";
    public static final String CHILD_STATICTEXT_CALNAME = "calname";
    public static final String CHILD_STATICTEXT_ORGANIZER = "organizer";
    public static final String CHILD_STATICTEXT_ORG_EMAIL = "orgEmail";
    public static final String CHILD_STATICTEXT_COMPOSE_URL = "composeUrl";
    /**
     * These three names are both the registered child names and the names passed when their radio
     * groups are built, with each group given one option.
     */
    public static final String CHILD_RADIO_PARTSTAT_ACCEPTED = "partstatAccept";
    public static final String CHILD_RADIO_PARTSTAT_DECLINED = "partstatDecline";
    public static final String CHILD_RADIO_PARTSTAT_UNDECIEDED = "partstatUndecieded";
    

    // name of this tiled view
    private String viewname = null;
    // model for display
    private InvitationsModel _invitationsModel = null;
    // parent ViewBean
    private com.meltatra.jato.view.ViewBean _parentViewBean = null;
    // List of calendar ids
    private ArrayList _calids = null;
    // List of mail ids
    private ArrayList _mailids = null;
    // start date of range
    private DateTime _start = null;
    // end date of range
    private DateTime _end = null;
    // formats
    private String _timeFormat = null;
    private String _dateFormat = null;
    private String _dateDelimiter = null;
    /**
     * Shared by every instance and assigned once in the static block below, before any constructor
     * runs.
     */
    private static Logger _logger = null;
    private final static String CLASS_NAME = "InvitationsTileView";
    
    /**
     * Each list holds exactly one option with an empty label, so each group renders a single
     * button whose submitted value is the participation status: ACCEPTED, DECLINED or TENTATIVE.
     */
    private static final OptionList partStatAcceptedOptions =
        new OptionList(new String[] {""}, new String[] {"ACCEPTED"});
    private static final OptionList partStatDeclinedOptions =
        new OptionList(new String[] {""}, new String[] {"DECLINED"});
    private static final OptionList partStatUndeciededOptions =
        new OptionList(new String[] {""}, new String[] {"TENTATIVE"});
    
    static {
        // Must run before any constructor, because the constructor and every method log through
        // this logger at once.
        _logger = UWCLogger.getLogger("uwc.calclient.view");
    }
    
    /**
     * Constructor.
     * @param view parent view
     * @param name view name
     */
    public InvitationsTileView(View view, String name) {
        // The superclass constructor must run first, since getInvitationsModel needs the request
        // context that the view gets from its parent.
        super(view, name);
        _logger.entering(CLASS_NAME,
            "InvitationsTileView(view, "+name+" )");
        viewname = name;
        // The primary model must be set before display; beginDisplay throws a
        // ModelControlException if it is still null.
        setPrimaryModel(getInvitationsModel());
        registerChildren();
        _logger.exiting(CLASS_NAME,
            "InvitationsTileView(view, "+name+" )");
    }
    
    /**
     * Register the children.
     */
    protected void registerChildren() {
        // Every name registered here needs a matching branch in createChild; a registered name
        // with no branch would get a null child.
        _logger.entering(CLASS_NAME, "registerChildren()");
        registerChild(CHILD_CHECKBOX_SELECTEVENT, CheckBox.class);
        registerChild(CHILD_HIDDEN_EVENTID, HiddenField.class);
        registerChild(CHILD_HIDDEN_EVENTRID, HiddenField.class);
        registerChild(CHILD_HIDDEN_CALID, HiddenField.class);
        registerChild(CHILD_HIDDEN_REMIND, HiddenField.class);
        registerChild(CHILD_STATICTEXT_EVENTDATE, StaticTextField.class);
        registerChild(CHILD_STATICTEXT_EVENTTITLE, StaticTextField.class);
        registerChild(CHILD_STATICTEXT_ESC_EVENTTITLE, StaticTextField.class);
        registerChild(CHILD_STATICTEXT_EVENTTIME, StaticTextField.class);
        registerChild(CHILD_STATICTEXT_LOCATION, StaticTextField.class);
        registerChild(CHILD_STATICTEXT_OPENEVENT, StaticTextField.class);
        registerChild(CHILD_STATICTEXT_CALNAME, StaticTextField.class);
        
        // for rsvp
        registerChild(CHILD_STATICTEXT_ORGANIZER, StaticTextField.class);
        registerChild(CHILD_STATICTEXT_ORG_EMAIL, StaticTextField.class);
        registerChild(CHILD_STATICTEXT_COMPOSE_URL, StaticTextField.class);
        registerChild(CHILD_RADIO_PARTSTAT_ACCEPTED, RadioButtonGroup.class);
        registerChild(CHILD_RADIO_PARTSTAT_DECLINED, RadioButtonGroup.class);
        registerChild(CHILD_RADIO_PARTSTAT_UNDECIEDED, RadioButtonGroup.class);
        _logger.exiting(CLASS_NAME, "registerChildren()");
    }
    
    /**
     * Builds a child by comparing the requested name against each constant in turn and binding a
     * new field to a model field; for example "eventdate" yields a StaticTextField bound to
     * "startDate" with an empty default value. All children share the one cached model, so the
     * values they show come from whichever row the tiled view is on.
     */
    protected View createChild(String name) {
        _logger.entering(CLASS_NAME, "createChild()");
        if (name.equals(CHILD_STATICTEXT_OPENEVENT)) {
            StaticTextField child = new StaticTextField(this, getInvitationsModel(),
                CHILD_STATICTEXT_OPENEVENT, "eventurl", "", null);
            _logger.exiting(CLASS_NAME, "createChild()");    
            return child;
        }
        else if (name.equals(CHILD_STATICTEXT_EVENTTITLE)) {
            StaticTextField child = new StaticTextField(this, getInvitationsModel(),
                CHILD_STATICTEXT_EVENTTITLE, "Title", "", null);
            _logger.exiting(CLASS_NAME, "createChild()");
            return child;
        }
        else if (name.equals(CHILD_STATICTEXT_ESC_EVENTTITLE)) {
            StaticTextField child = new StaticTextField(this, getInvitationsModel(),
                CHILD_STATICTEXT_ESC_EVENTTITLE, "EscTitle", "", null);
            _logger.exiting(CLASS_NAME, "createChild()");
            return child;
        }
        else if (name.equals(CHILD_STATICTEXT_EVENTDATE)) {
            StaticTextField child = new StaticTextField(this, getInvitationsModel(),
                CHILD_STATICTEXT_EVENTDATE, "startDate", "", null);
            _logger.exiting(CLASS_NAME, "createChild()");
            return child;
        }
        else if (name.equals(CHILD_STATICTEXT_CALNAME)) {
            StaticTextField child = new StaticTextField(this, getInvitationsModel(),
                CHILD_STATICTEXT_CALNAME, "calname", "", null);
            _logger.exiting(CLASS_NAME, "createChild()");
            return child;
        }
        else if (name.equals(CHILD_CHECKBOX_SELECTEVENT)) {
            // The checkbox submits "T" when checked and "F" when not, and starts unchecked.
            CheckBox child = new CheckBox(this, getInvitationsModel(),
                CHILD_CHECKBOX_SELECTEVENT, "T", "F", false);
            _logger.exiting(CLASS_NAME, "createChild()");
            return child;
        }
        else if (name.equals(CHILD_HIDDEN_EVENTID)) {
            // The hidden fields carry the event uid, recurrence id, calendar id and reminder flag
            // of each tile back with the form, so a submitted row can be matched to its event.
            HiddenField child = new HiddenField(this, getInvitationsModel(),
                CHILD_HIDDEN_EVENTID, "eventUid", "", null);
            _logger.exiting(CLASS_NAME, "createChild()");
            return child;
        }
        else if (name.equals(CHILD_HIDDEN_EVENTRID)) {
            HiddenField child = new HiddenField(this, getInvitationsModel(),
                CHILD_HIDDEN_EVENTRID, "eventRid", "", null);
            _logger.exiting(CLASS_NAME, "createChild()");
            return child;
        }
        else if (name.equals(CHILD_HIDDEN_CALID)) {
            HiddenField child = new HiddenField(this, getInvitationsModel(),
                CHILD_HIDDEN_CALID, "calid", "", null);
            _logger.exiting(CLASS_NAME, "createChild()");
            return child;
        }
        else if (name.equals(CHILD_HIDDEN_REMIND)) {
            HiddenField child = new HiddenField(this, getInvitationsModel(),
                CHILD_HIDDEN_REMIND, "IsReminding", "", null);
            _logger.exiting(CLASS_NAME, "createChild()");
            return child;
        }
        else if (name.equals(CHILD_STATICTEXT_LOCATION)) {
            StaticTextField child = new StaticTextField(this, getInvitationsModel(),
                CHILD_STATICTEXT_LOCATION, "Location", "", null);
            _logger.exiting(CLASS_NAME, "createChild()");
            return child;
        }
        else if (name.equals(CHILD_STATICTEXT_EVENTTIME)) {
            StaticTextField child = new StaticTextField(this, getInvitationsModel(),
                CHILD_STATICTEXT_EVENTTIME, "time", "", null);
            _logger.exiting(CLASS_NAME, "createChild()");
            return child;
        }
        else if (name.equals(CHILD_STATICTEXT_ORGANIZER)) {
            StaticTextField child = new StaticTextField(this, getInvitationsModel(),
                CHILD_STATICTEXT_ORGANIZER, "Organizer", "", null);
            _logger.exiting(CLASS_NAME, "createChild()");
            return child;
        } else if (name.equals(CHILD_STATICTEXT_ORG_EMAIL)) {
            StaticTextField child = new StaticTextField(this, getInvitationsModel(),
                CHILD_STATICTEXT_ORG_EMAIL, "orgEmail", "", null);
            _logger.exiting(CLASS_NAME, "createChild()");
            return child;
            
        }else if (name.equals(CHILD_STATICTEXT_COMPOSE_URL)) {
            StaticTextField child = new StaticTextField(this, getInvitationsModel(),
                CHILD_STATICTEXT_COMPOSE_URL, "composeUrl", "", null);
            _logger.exiting(CLASS_NAME, "createChild()");
            return child;
            
        } else if (name.equals(CHILD_RADIO_PARTSTAT_ACCEPTED)) {
                // Built with the child name and an empty value, then given its single-option list,
                // so each status is its own one-button group.
                RadioButtonGroup child = new RadioButtonGroup(this,
                    getInvitationsModel(), name, "");
                child.setOptions(partStatAcceptedOptions);
                _logger.exiting(CLASS_NAME, "createChild()");
                return child;
            } else if (name.equals(CHILD_RADIO_PARTSTAT_DECLINED)) {
               RadioButtonGroup child = new RadioButtonGroup(this,
                        getInvitationsModel(), name, "");
                child.setOptions(partStatDeclinedOptions);
            _logger.exiting(CLASS_NAME, "createChild()");
                return child;
            } else if (name.equals(CHILD_RADIO_PARTSTAT_UNDECIEDED)) {
                RadioButtonGroup child = new RadioButtonGroup(this,
                getInvitationsModel(), name, "");
                child.setOptions(partStatUndeciededOptions);
            _logger.exiting(CLASS_NAME, "createChild()");
            return child;   
        }
        // Reached only for a name with no branch above; the exiting call is not logged on this
        // path.
        return null;
    }
    
    // Return the dataModel
    public InvitationsModel getInvitationsModel() {
        // Looks up the model once per view instance from the request context's model manager under
        // the instance name "invitations", then returns the cached reference. Because the primary
        // model and every child use this method, they all share the same model object.
        _logger.entering(CLASS_NAME, "getInvitationsModel()");
        if (_invitationsModel == null) {
            _invitationsModel = (InvitationsModel)getRequestContext().
                getModelManager().getModel(InvitationsModel.class, "invitations");
        }
        _logger.exiting(CLASS_NAME, "getInvitationsModel()");
        return _invitationsModel;
    }
    
    
    public void beginDisplay(DisplayEvent event)
    throws ModelControlException {
        _logger.entering(CLASS_NAME, "beginDisplay()");
        // Checked before the superclass call so that display fails early with a clear message
        // instead of later in tile iteration.
        if (getPrimaryModel() == null)
            throw new ModelControlException("Primary model is null");
        super.beginDisplay(event);
        // Runs after super.beginDisplay so that iteration starts again at the first row; viewname
        // is null only if the view was constructed with a null name.
        if (viewname != null) {
            resetTileIndex();
        }
        _logger.exiting(CLASS_NAME, "beginDisplay()");
    }
    
    ///////////////////////////////////////////////////////////////
    // Display child based on property values set on event
    ///////////////////////////////////////////////////////////////
    public boolean beginCanModifyEventDisplay(ChildDisplayEvent event) {
        _logger.entering(CLASS_NAME, "beginCanModifyEventDisplay()");
        _logger.exiting(CLASS_NAME, "beginCanModifyEventDisplay()");
        // Returns true only when the current row's "modifiable" field is the string "true" in any
        // letter case.
        return checkPropertyValue("modifiable");
    }
    
    public boolean beginUseWebmailDisplay(ChildDisplayEvent event) {
        _logger.entering(CLASS_NAME, "beginUseWebmailDisplay()");
        _logger.exiting(CLASS_NAME, "beginUseWebmailDisplay()");
        // Same rule applied to the "useWebmail" field; beginNotUseWebmailDisplay returns the
        // opposite.
        return checkPropertyValue("useWebmail");
    }
    
    public boolean beginNotUseWebmailDisplay(ChildDisplayEvent event) {
        _logger.entering(CLASS_NAME, "beginNotUseWebmailDisplay()");
        _logger.exiting(CLASS_NAME, "beginNotUseWebmailDisplay()");
        // Inverse of checkPropertyValue("useWebmail"), so a missing or empty value gives false
        // there and true here; for example null gives true and "TRUE" gives false.
        if (checkPropertyValue("useWebmail"))
            return false;
        return true;
    }
    
    public boolean beginHasAlarmDisplay(ChildDisplayEvent event) {
        _logger.entering(CLASS_NAME, "beginHasAlarmDisplay()");
        _logger.exiting(CLASS_NAME, "beginHasAlarmDisplay()");
        // Uses the same "IsReminding" field that the hidden remind child carries.
        return checkPropertyValue("IsReminding");
    }
    
    public boolean beginIsRecurringDisplay(ChildDisplayEvent event) {
        _logger.entering(CLASS_NAME, "beginIsRecurringDisplay()");
        _logger.exiting(CLASS_NAME, "beginIsRecurringDisplay()");
        return checkPropertyValue("IsRecurring");
    }
    
    public boolean beginIsPublicDisplay(ChildDisplayEvent event) {
        _logger.entering(CLASS_NAME, "beginIsPublicDisplay()");
        _logger.exiting(CLASS_NAME, "beginIsPublicDisplay()");
        return checkPropertyValue("IsPublic");
    }
    
    /**
     * Reads the field from the current model row and returns true only for a non-empty string
     * equal to "true" ignoring case. Traced: "TRUE" gives true, "yes" gives false, "" gives false,
     * null gives false. A non-null value is cast to String, so the field must hold a String.
     */
    private boolean checkPropertyValue(String field) {
        _logger.entering(CLASS_NAME, "checkPropertyValue()");
        Object value;
        value = getInvitationsModel().getValue(field);
        if (value != null && ((String)value).length() > 0) {
            // The isLoggable check avoids building the message string when INFO logging is off.
            if (_logger.isLoggable(Level.INFO)) {
                _logger.info("Property field: "+field+" Value: "+(String)value);
            }
            if (((String)value).equalsIgnoreCase("true")) {
                _logger.exiting(CLASS_NAME, "checkPropertyValue()");
                return true;
            } else {
                _logger.exiting(CLASS_NAME, "checkPropertyValue()");
                return false;
            }
        } else {
            _logger.exiting(CLASS_NAME, "checkPropertyValue()");
            return false;
        }
    }
   
}
