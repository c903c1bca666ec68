/*
 * Tiled view that lays out one attendee status list from the parent ViewEventDataViewBean, two
 * names per tile. beginDisplay picks the list from the view's own name (accepted, undecided,
 * declined or no-response), records its size and resets the cursor numAttendee. Each nextTile call
 * then takes one or two entries from that cursor, fills attendee1 and attendee2, and returns false
 * once the list is used up. Because nextTile depends on the cursor and length set in beginDisplay,
 * beginDisplay must run first.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.model.DatasetModel;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.RequestHandlingTiledViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.comclient.calendar.Attendee;
import com.sun.uwc.common.util.UWCLogger;

import java.util.ArrayList;
import java.util.logging.Logger;

public class ViewEventAttendeeTileView extends RequestHandlingTiledViewBase
{

    public static final String CHILD_STATICTEXT_ATTENDEE1 = "attendee1";
    public static final String CHILD_STATICTEXT_ATTENDEE2 = "attendee2";

    private String viewname = null;
    private ArrayList attendeeList = null;
    private ViewEventDataViewBean _parentViewBean = null;
    /**
     * Size of the selected list, or 0 when no list applies; nextTile stops when the cursor reaches
     * it.
     */
    private int attendeeListLength = -1;
    /**
     * Cursor into attendeeList; reset to 0 in beginDisplay and advanced by up to two on each tile.
     */
    private int numAttendee = -1;
    private int index = -1;

    /**
     * for logging
     */
    private static Logger _logger = null;

    /**
     * for class identification
     */
    private static final String CLASS_NAME = 
    	"ViewEventAttendeeTileView";

    /**
     * Passed to setMaxDisplayTiles as the cap on tiles the framework will display.
     */
    private static final int MAX_TILE_LENGTH = 100;

    static 
	{
	    _logger = UWCLogger.getLogger("uwc.calclient.view");
	}
	
    public ViewEventAttendeeTileView(View parent, String name) 
    {
	super(parent, name);
	
	viewname = name;
	// nextTile never calls the base nextTile, so tile rows come from attendeeList rather than from
	// this model's data.
	setPrimaryModel((DatasetModel)getDefaultModel());
	setMaxDisplayTiles(MAX_TILE_LENGTH);
	
	registerChildren();    
    }
    
    /**
     * Registers children
     */
    protected void registerChildren()
    {
	registerChild(CHILD_STATICTEXT_ATTENDEE1, StaticTextField.class);
	registerChild(CHILD_STATICTEXT_ATTENDEE2, StaticTextField.class);
    }
    
    /**
     * Creates a requested child
     */
    protected View createChild(String name) 
    {
	
	if (name.equals(CHILD_STATICTEXT_ATTENDEE1)) 
	    {
		return new StaticTextField(this, CHILD_STATICTEXT_ATTENDEE1, null);
	    }
	if (name.equals(CHILD_STATICTEXT_ATTENDEE2)) 
	    {
		return new StaticTextField(this, CHILD_STATICTEXT_ATTENDEE2, null);
	    }
	return null;
    }
    
    /**
     * Loads the attendee list matching this tile view's name from the
     * parent view bean and resets the tile iteration
     */
    public void beginDisplay(DisplayEvent event) 
	throws ModelControlException 
    {
	
	_logger.entering(CLASS_NAME,"beginDisplay()");
      
	// A tile view created without a name gets no list and therefore shows no tiles.
	if (viewname != null)
	    {
		if (_parentViewBean == null)
		    {
			// The parent is cast to ViewEventDataViewBean and cached, so this view works only
			// under that page.
			_parentViewBean = (ViewEventDataViewBean)getParentViewBean();
		    }

		//get the attendeeList according to the name of the tile view
		if (viewname.equals("acceptedattendeetileview"))
		    {
			attendeeList = _parentViewBean.getAcceptedAttendees();
		    }
		else if (viewname.equals("undecidedattendeetileview"))
		    {
			attendeeList = _parentViewBean.getTentativeAttendees();
		    }
		else if (viewname.equals("declinedattendeetileview"))
		    {
			attendeeList = _parentViewBean.getDeclinedAttendees();
		    }	      
		else if (viewname.equals("noresponseattendeetileview"))
		    {
			attendeeList = _parentViewBean.getPendingAttendees();
		    }
		else
		    {
			// An unrecognised view name leaves the length at 0, so the first nextTile call returns
			// false.
			attendeeList = null;
		    }

		if (attendeeList != null)
		    {
			attendeeListLength = attendeeList.size();	    
		    }
		else
		    {
			attendeeListLength = 0;
		    }
	    }
	else
	    {
		attendeeListLength = 0;
	    }
	// The cursor is reset before the base display and the tile index is reset after it, so each
	// display starts from the first attendee.
	numAttendee = 0;
	super.beginDisplay(event);
	resetTileIndex();
	_logger.exiting(CLASS_NAME, "beginDisplay()");
    }
      
    /**
     * Iterates to the next tile of the attendee list and populates
     * the two StaticTextField children with up to two attendee names
     */
    public boolean nextTile() throws ModelControlException 
    {
	
	Attendee tempAttendee = null;
	String attendeeCommonName = null;
	index ++;;
	    
	// Example with three attendees: the first call shows entries 0 and 1 and leaves the cursor at
	// 2; the second shows entry 2, blanks attendee2 and leaves the cursor at 3; the third returns
	// false.
	if (numAttendee < attendeeListLength)
	    {
		tempAttendee = (Attendee)attendeeList.get(numAttendee);
		if (tempAttendee != null)
		    {
			attendeeCommonName = tempAttendee.getCommonName();	
			if (attendeeCommonName == null)
			    {
				// Attendees without a common name are shown by their value instead.
				attendeeCommonName = tempAttendee.getValue();
			    }
			StaticTextField attendee1 = 
			    (StaticTextField)getChild(CHILD_STATICTEXT_ATTENDEE1);	
		
			attendee1.setValue(attendeeCommonName);
			
		    }
		else
		    {
			// A null entry in the first slot ends the whole iteration, even if entries remain
			// after it.
			return false;
		    }
		numAttendee++;	    
		if (numAttendee < attendeeListLength)
		    {
			tempAttendee = (Attendee)attendeeList.get(numAttendee);
			if (tempAttendee != null)
			    {
				attendeeCommonName = tempAttendee.getCommonName();		
				if (attendeeCommonName == null)
				    {
					attendeeCommonName = tempAttendee.getValue();
				    }		
				StaticTextField attendee2 = 
				    (StaticTextField)getChild(CHILD_STATICTEXT_ATTENDEE2);
				attendee2.setValue(attendeeCommonName);
			    }
			else
			    {
				// A null entry in the second slot only blanks attendee2; the cursor still moves
				// past it.
				StaticTextField attendee2 =
				    (StaticTextField)getChild(CHILD_STATICTEXT_ATTENDEE2);
				attendee2.setValue("");							
			    }			
			numAttendee++;
		    }	    
		else
		    {
			// Fields are reused across tiles, so attendee2 is cleared on an odd last entry to
			// avoid repeating the previous tile's name.
			StaticTextField attendee2 =
			    (StaticTextField)getChild(CHILD_STATICTEXT_ATTENDEE2);    
			attendee2.setValue("");
		    }
		return true;
	    }
	else
	    {	
		return false;	
	    }   
    }   
}
