/*
 * Shows one row per calendar in a list model as a repeating tile, each row with hidden fields for
 * id, name, description and owner, a selection checkbox and a static text for display info. The
 * constructor makes the model the primary model and registers the six child names. createChild
 * then builds each child on demand, bound to a field of that same model. Display callbacks read
 * the current row's values to print escaped description or owner text, or to decide whether
 * selection and subscription blocks appear. Request data is fetched on the first createChild or
 * beginDisplay call and kept in transient fields.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.view.View;
import com.meltatra.jato.view.html.CheckBox;
import com.meltatra.jato.view.html.HiddenField;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.uwc.calclient.model.CalendarListModel;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;

public class SearchCalendarTileView
	extends com.meltatra.jato.view.RequestHandlingTiledViewBase
{
    /**
     * Each name is both the key given to registerChild and the name createChild matches on, so
     * adding a child needs an entry in both places.
     */
    public static final java.lang.String CHILD_CALID = "CalID";
    public static final java.lang.String CHILD_SELECT_CALENDAR = "SelectCalendar";
    public static final java.lang.String CHILD_CAL_DISPLAY_NAME = "CalDisplayName";
    public static final java.lang.String CHILD_CAL_DESCRIPTION = "CalDescription";
    public static final java.lang.String CHILD_CAL_OWNER_NAME = "CalOwnerName";
    public static final java.lang.String CHILD_CAL_DISPLAYABLE_INFO = "CalDisplayableInfo";
    
    //--------------------------------------------------------------------------
	private transient java.lang.String _methodTitle = null;
	/**
	 * Also serves as the "already initialized" flag: createChild and beginDisplay call
	 * initializeData only while this is still null.
	 */
	private transient com.meltatra.jato.RequestContext  _reqCtx = null;
	/**
	 * Left null when the user's resource bundle cannot be loaded.
	 */
	private transient UWCPreferences   _rb         = null;
	/**
	 * Shared by every child and display callback, so all of them read the same current row.
	 */
	private transient CalendarListModel _calListModel  = null;
	//--------------------------------------------------------------------------
	
	/** Class level logger. */
    private static transient java.util.logging.Logger _log = null;
    static {
        _log = UWCLogger.getLogger ("uwc.calclient.view");
    }

    private final static java.lang.String CLASS_NAME = "SearchCalendarTileView";
    /**
     * Compared case-insensitively against getName() in beginDisplay, along with
     * SELECTED_CALENDAR_TILE_VIEW.
     */
    public final static java.lang.String SEARCH_CALENDAR_TILE_VIEW = 
                                     CLASS_NAME;
    public final static java.lang.String SELECTED_CALENDAR_TILE_VIEW = 
                                     "SelectedCalendarTileView";

	/**Creates a new SearchCalendarTileView object.
	 */
	public SearchCalendarTileView(com.meltatra.jato.view.View parent,
		java.lang.String name, CalendarListModel model) {
		super(parent, name);
		
		_calListModel = model;
		// Making the list model primary ties tile iteration to its rows.
		setPrimaryModel(_calListModel);
		
		// Registration must happen in the constructor so the child names are known before any
		// child is requested.
		registerChildren();
	}
	
	/**
	 * Class objects are loaded once and cached in the static fields, so the four hidden fields
	 * reuse one lookup of the HiddenField class.
	 */
	protected void registerChildren()
    {
        registerChild(CHILD_CALID, hiddenFieldClass == null ? (hiddenFieldClass =
            loadClass("com.meltatra.jato.view.html.HiddenField")) : hiddenFieldClass);
        registerChild(CHILD_SELECT_CALENDAR, checkBoxClass == null ? (checkBoxClass =
            loadClass("com.meltatra.jato.view.html.CheckBox")) : checkBoxClass);
        registerChild(CHILD_CAL_DISPLAY_NAME, hiddenFieldClass == null ? (hiddenFieldClass =
            loadClass("com.meltatra.jato.view.html.HiddenField")) : hiddenFieldClass);
        registerChild(CHILD_CAL_DESCRIPTION, hiddenFieldClass == null ? (hiddenFieldClass =
            loadClass("com.meltatra.jato.view.html.HiddenField")) : hiddenFieldClass);
        registerChild(CHILD_CAL_OWNER_NAME, hiddenFieldClass == null ? (hiddenFieldClass =
            loadClass("com.meltatra.jato.view.html.HiddenField")) : hiddenFieldClass);
        registerChild(CHILD_CAL_DISPLAYABLE_INFO, staticTextFieldClass == null ? (staticTextFieldClass =
            loadClass("com.meltatra.jato.view.html.StaticTextField")) : staticTextFieldClass);
    }
	
	//--------------------------------------------------------------------------
	
	protected View createChild(String childName) {
		// Runs before the null check, so even a null childName triggers the one-time data setup.
		if( null == _reqCtx ){
			this.initializeData();
		}  		
		// A null name, like any unknown name at the end, yields null.
		if (childName == null)
			return null;
		
		if (childName.equals (CHILD_CALID)) {
			// The last constructor argument of each field is the model field it reads and writes:
			// here "calid", then "calname", "caldesc" and "calowner" for the other hidden fields.
			return new HiddenField (this, _calListModel, CHILD_CALID, 
											"calid", null);
		} else if (childName.equals (CHILD_SELECT_CALENDAR)) {
			// Writes "true" to IsCalendarSelected when ticked and "false" otherwise, and starts
			// unticked.
			return new CheckBox (this, _calListModel, CHILD_SELECT_CALENDAR, 
								 "IsCalendarSelected",
									"true", "false", false, null);
		} else if (childName.equals (CHILD_CAL_DISPLAY_NAME)) {
			return new HiddenField (this, _calListModel, CHILD_CAL_DISPLAY_NAME, 
											"calname", null);
		} else if (childName.equals (CHILD_CAL_DESCRIPTION)) {
			return new HiddenField (this, _calListModel, CHILD_CAL_DESCRIPTION, 
											"caldesc", null);
		} else if (childName.equals (CHILD_CAL_OWNER_NAME)) {
			return new HiddenField (this, _calListModel, 
						CHILD_CAL_OWNER_NAME, "calowner", null);
		} else if (childName.equals (CHILD_CAL_DISPLAYABLE_INFO)) {
			// Bound to a model field of the same name as the child.
			return new StaticTextField (this, _calListModel, 
								CHILD_CAL_DISPLAYABLE_INFO, 
								"CalDisplayableInfo", null);
		}
		return null;		
	} //SearchCalendarTileView.createChild()
	
	//--------------------------------------------------------------------------
	
	public void beginDisplay (com.meltatra.jato.view.event.DisplayEvent event) 
		   throws com.meltatra.jato.model.ModelControlException {

		_log.entering (CLASS_NAME, "beginDisplay()");

		// Setup must precede super.beginDisplay so data is ready before the framework starts
		// creating and displaying children.
		if( null == _reqCtx ){
			 initializeData();
		}

		super.beginDisplay(event);
		
		if( SEARCH_CALENDAR_TILE_VIEW.equalsIgnoreCase (getName())
			|| SELECTED_CALENDAR_TILE_VIEW.equalsIgnoreCase (getName())){
		}
		
		// Rewinds the tile position after the base setup so the page's tile loop starts at the
		// model's first row.
		resetTileIndex();

		_log.exiting (CLASS_NAME, "beginDisplay()");
	}
	
	/**
	 * Prints the HTML-escaped description. A null or blank value prints "&nbsp;" so the cell still
	 * renders. Write failures are ignored, and the method always returns true.
	 */
	public boolean beginDescriptionHtmlTextDisplay(
		com.meltatra.jato.view.event.ChildDisplayEvent event)
		throws com.meltatra.jato.model.ModelControlException {
		try {
			// Reads the row the tile currently points at; the cast requires the model value to be
			// a String or null.
			String value = (String)_calListModel.getValue("caldesc");
			if( null != value && !value.trim().equals("")){
				((com.meltatra.jato.view.event.JspChildDisplayEvent)event)
							.getPageContext().getOut().print( com.meltatra.jato.util.HtmlUtil.escape(value) );
			}
			else {
				((com.meltatra.jato.view.event.JspChildDisplayEvent)event)
							.getPageContext().getOut().print( "&nbsp;" );
			}
		} catch( java.io.IOException e ){
		}
		return true;
	} //SearchCalendarTileView.beginDescriptionHtmlTextDisplay()
	
	/**
	 * Same rules as the description callback but reads "calowner"; an owner "a<b" prints as
	 * "a&lt;b".
	 */
	public boolean beginOwnerNameHtmlTextDisplay(
		com.meltatra.jato.view.event.ChildDisplayEvent event)
		throws com.meltatra.jato.model.ModelControlException {
		try {
			String value = (String)_calListModel.getValue("calowner");
			if( null != value && !value.trim().equals("")){
				((com.meltatra.jato.view.event.JspChildDisplayEvent)event)
							.getPageContext().getOut().print( com.meltatra.jato.util.HtmlUtil.escape(value) );
			}
			else {
				((com.meltatra.jato.view.event.JspChildDisplayEvent)event)
							.getPageContext().getOut().print( "&nbsp;" );
			}
		} catch( java.io.IOException e ){
		}
		return true;
	} //SearchCalendarTileView.beginOwnerNameHtmlTextDisplay()

	/**
	 * Wraps the owner in brackets before escaping: "abc" prints "[abc]", while a blank owner
	 * prints "&nbsp;" with no brackets.
	 */
	public boolean beginOwnerNameHtmlText2Display(
		com.meltatra.jato.view.event.ChildDisplayEvent event)
		throws com.meltatra.jato.model.ModelControlException {
		try {
			String value = (String)_calListModel.getValue("calowner");
			if( null != value && !value.trim().equals("")){
				((com.meltatra.jato.view.event.JspChildDisplayEvent)event)
							.getPageContext().getOut().print( com.meltatra.jato.util.HtmlUtil.escape("[" + value + "]") );
			}
			else {
				((com.meltatra.jato.view.event.JspChildDisplayEvent)event)
							.getPageContext().getOut().print( "&nbsp;" );
			}
		} catch( java.io.IOException e ){
		}
		return true;
	} //SearchCalendarTileView.beginOwnerNameHtmlText2Display()
	
	/**
	 * A true return lets the page render this block for the current row.
	 */
	public boolean beginAllowCalSelectionDisplay(
		com.meltatra.jato.view.event.ChildDisplayEvent event) {
		return getBooleanProperty( "AllowCalSelection");
	} //SearchCalendarTileView.beginAllowCalSelectionDisplay

	public boolean beginDisallowCalSelectionDisplay(
		com.meltatra.jato.view.event.ChildDisplayEvent event) {
		// The exact inverse of the check above, so for any row exactly one of the two selection
		// blocks is shown.
		return !getBooleanProperty( "AllowCalSelection");
	} //SearchCalendarTileView.beginDisallowCalSelectionDisplay
	
	public boolean beginIsSubscribedDisplay(
		com.meltatra.jato.view.event.ChildDisplayEvent event) {
		return getBooleanProperty( "IsSubscribed");
	} //SearchCalendarTileView.beginIsSubscribedDisplay
	
	/**
	 * Loads the request context and the user's resource bundle.
	 */
	private void initializeData() {

		_reqCtx = this.getRequestContext();
		
		if(null == _reqCtx ){
			// Returning here leaves _reqCtx null, so the next createChild or beginDisplay tries
			// again.
			_log.severe ("_reqCtx: Couldn't get RequestContext object: Can't proceed further with initializing data..");  
			return;
		}

		try {
			// A bundle lookup failure is not fatal; the view carries on with _rb null.
			_rb = UWCUserHelper.getResourceBundle(_reqCtx);
		} catch (UWCException e) {
			// set _rb to null and continue
			_rb = null;
		}
		
	} //SearchCalendarTileView.initializeData(
	
	/**
	 * Only a case-insensitive "true" gives true: "TRUE" does, while null, "yes" or "1" give false.
	 */
	private boolean getBooleanProperty( String propertyName ){
		boolean boolValue = false;
		String value = ( String )_calListModel.getValue(propertyName);
		if( "true".equalsIgnoreCase(value) ){	
			boolValue = true;
		}		
		return boolValue;
	} //SearchCalendarTileView.getBooleanProperty
	
	//--------------------------------------------------------------------------
	static Class hiddenFieldClass;
    static Class checkBoxClass;
    static Class staticTextFieldClass;

    /**
     * Turns the checked ClassNotFoundException into an Error so registerChildren need not declare
     * it.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } 
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

	//--------------------------------------------------------------------------
}
