/*
 * Lists each calendar event of a month grid's day cell as a tile, binding text fields to the
 * current row of a shared MonthEventsModel. The parent MonthDaySlotTileView supplies the month's
 * start time, time format, day list and the day and month currently being drawn. beginDisplay runs
 * the model's query once per instance, then isTileDisplayable and nextTile walk the model rows,
 * keeping only rows flagged for the running day. The begin...Display methods gate template
 * sections per row; each "Not" method returns a flag written by its positive partner, so the
 * positive one must be evaluated first for the same row.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.RequestHandlingTiledViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.comclient.calendar.DateTime;
import com.sun.uwc.calclient.model.MonthEventsModel;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.util.UWCLogger;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MonthEventsTileView extends RequestHandlingTiledViewBase  {

    public static final String CHILD_STATICTEXT_OPENEVENT = "openevent";    
    public static final String CHILD_STATICTEXT_EVENTTITLE = "eventtitle";    
    public static final String CHILD_STATICTEXT_EVENTDATE = "eventdate";    
    public static final String CHILD_STATICTEXT_EVENTTIME = "eventtime";    
    public static final String CHILD_STATICTEXT_EVENTID = "eventid";
    public static final String CHILD_STATICTEXT_CALID = "calid";
    public static final String CHILD_STATICTEXT_ISRECURRING = "isRecurring";
    public static final String CHILD_STATICTEXT_RID = "rid";
    public static final String CHILD_STATICTEXT_CALNAME = "calname"; 
    public static final String CHILD_PARTSTAT_INFO = "partstatinfo";
    
	private String viewname=null;
    private MonthEventsModel _monthEventsModel = null;
	private MonthDaySlotTileView _parentTileView = null;
	private ArrayList _calids = null;
	private ArrayList _mailids = null;
    private DateTime _start = null;
    private DateTime _end = null;
    private String _timeFormat = null;
    private String _dateFormat = null;
    private String _dateDelimiter = null;
    private int eventsRowIndex = 0;
    private int execCount = 0;    
    private boolean _notModifiable = false;
    private boolean _notDeleteable = false;
    private boolean _notOwnedCal = false;
    private boolean _noConflict = false;
    private boolean _notConfidential = false;
    private boolean isContextExecuted = false;
    
    private static Logger _logger = null;
    private final static String CLASS_NAME = "MonthEventsTileView";
    
    static {
	// One logger is shared by all instances; every method below logs its entry and exit through
	// it.
	_logger = UWCLogger.getLogger("uwc.calclient.view");
    } 
 
        /**
	 * Creates a new MonthEventsTileView object.
	 */	
    public MonthEventsTileView(View parent, String name) {        
	    super(parent, name);
        _logger.entering(CLASS_NAME,CLASS_NAME+"(view, "+name+" )");		
	    viewname = name;
        // The model is looked up here rather than in beginDisplay, so children created later
        // through createChild bind to the same instance.
        setPrimaryModel(getMonthEventsModel());
        // Caps the number of tiles one display pass can emit at 100 event rows.
        setMaxDisplayTiles(100);
		isContextExecuted = false;
        registerChildren();            	    
	    _logger.exiting(CLASS_NAME,CLASS_NAME+"(view, "+name+" )");        		
    }

	/**
	 * Each name registered here must have a branch in createChild, which builds the field when the
	 * page first asks for it.
	 */
	protected void registerChildren() {
	    _logger.entering(CLASS_NAME,"registerChildren()");
	    registerChild(CHILD_STATICTEXT_OPENEVENT,
                StaticTextField.class);
        registerChild(CHILD_STATICTEXT_EVENTTITLE,
                StaticTextField.class);
        registerChild(CHILD_STATICTEXT_EVENTTIME,
                StaticTextField.class);
        registerChild(CHILD_STATICTEXT_CALID,
                StaticTextField.class);
        registerChild(CHILD_STATICTEXT_EVENTID,
                StaticTextField.class);
        registerChild(CHILD_STATICTEXT_ISRECURRING,
                StaticTextField.class);
        registerChild(CHILD_STATICTEXT_RID,
                StaticTextField.class);
        registerChild(CHILD_PARTSTAT_INFO,
                StaticTextField.class);
	    _logger.exiting(CLASS_NAME,"registerChildren()");
	}

    /**
     * Returns a child display instance.
     */
    protected View createChild(String name) {
	    // Each field reads a named value from the current model row; the view name and model field
	    // name can differ, such as openevent reading "eventurl" and eventtime reading "starttime".
	    // A name with no branch returns null.
	    _logger.entering(CLASS_NAME,"createChild()");
        // open event
     	if (name.equals(CHILD_STATICTEXT_OPENEVENT)) {
     	    StaticTextField child
                = new StaticTextField(this, getMonthEventsModel(),
                CHILD_STATICTEXT_OPENEVENT, "eventurl", "", null);
            _logger.exiting(CLASS_NAME,"createChild()");
            return child;
        // event title
        } else if (name.equals(CHILD_STATICTEXT_EVENTTITLE)) {
            StaticTextField child
                = new StaticTextField(this, getMonthEventsModel(),
                CHILD_STATICTEXT_EVENTTITLE, "eventtitle", "", null);
            _logger.exiting(CLASS_NAME,"createChild()");
            return child;
        // event time
        } else if (name.equals(CHILD_STATICTEXT_EVENTTIME)) {
            StaticTextField child
                = new StaticTextField(this, getMonthEventsModel(),
                CHILD_STATICTEXT_EVENTTIME, "starttime", "", null);
            _logger.exiting(CLASS_NAME,"createChild()");
            return child;
        // event CalId
        } else if (name.equals(CHILD_STATICTEXT_CALID)) {
            StaticTextField child
                = new StaticTextField(this, getMonthEventsModel(),
                CHILD_STATICTEXT_CALID, "calid", "", null);
            _logger.exiting(CLASS_NAME,"createChild()");
            return child;
        // event EventId
        } else if (name.equals(CHILD_STATICTEXT_EVENTID)) {
            StaticTextField child
                = new StaticTextField(this, getMonthEventsModel(),
                CHILD_STATICTEXT_EVENTID, "eventid", "", null);
            _logger.exiting(CLASS_NAME,"createChild()");
            return child;
       // event is Recurring
        } else if (name.equals(CHILD_STATICTEXT_ISRECURRING)) {
            StaticTextField child
                = new StaticTextField(this, getMonthEventsModel(),
                CHILD_STATICTEXT_ISRECURRING, "isRecurring", "", null);
            _logger.exiting(CLASS_NAME,"createChild()");
            return child;
            // event rid
        } else if (name.equals(CHILD_STATICTEXT_RID)) {
            StaticTextField child
                = new StaticTextField(this, getMonthEventsModel(),
                CHILD_STATICTEXT_RID, "rid", "", null);
            _logger.exiting(CLASS_NAME,"createChild()");
            return child;            
        } else if (name.equals(CHILD_PARTSTAT_INFO)) {
            StaticTextField child
                = new StaticTextField(this, getMonthEventsModel(),
                CHILD_PARTSTAT_INFO, "partstatInfo", "", null);
            _logger.exiting(CLASS_NAME,"createChild()");
            return child;            
        }
        return null;
    }

	/**
	 * Lazily fetches the model registered as "monthEvents" from the request's model manager and
	 * caches it in the field, which beginDisplay, nextTile and the display checks use directly.
	 */
	public MonthEventsModel getMonthEventsModel() {
	    _logger.entering(CLASS_NAME,"getMonthEventsModel()");
		if (_monthEventsModel == null) {
			_monthEventsModel = (MonthEventsModel)
              getRequestContext().getModelManager().getModel(
              MonthEventsModel.class, "monthEvents");
              // With default values off, a missing field comes back as null, which
              // checkPropertyValue and beginIsGroupEventDisplay test for.
              _monthEventsModel.setUseDefaultValues(false);
		}
	    _logger.exiting(CLASS_NAME,"getMonthEventsModel()");
		return _monthEventsModel;
	}

	public void beginDisplay(DisplayEvent event) throws ModelControlException {
 	    _logger.entering(CLASS_NAME,"beginDisplay()");

	    // Refuses to display without a model, since every later step reads rows from it.
	    if (getPrimaryModel() == null) {
			throw new ModelControlException("Primary model is null");
		}

		super.beginDisplay(event);
		// The parent is assumed to be a MonthDaySlotTileView; any other parent fails this cast
		// with a ClassCastException.
		if (_parentTileView == null) {
			_parentTileView = (MonthDaySlotTileView)getParent();
		}

        // isContextExecuted makes the query run only on the first display of this instance; later
        // displays reuse the rows already retrieved.
        if (!isContextExecuted) {
            Object sectx = null;
            if (viewname != null) {
                // The month's start time, time format and day list must be set on the model before
                // execute, since the context built next carries only the month-view type.
                _monthEventsModel.setContextStartTime(_parentTileView.getStartTime());
                _monthEventsModel.setTimeFormat(_parentTileView.getTimeFormat());
                _monthEventsModel.setCurrentMonthDays(_parentTileView.getCurrentMonthDays());
                CalendarExecutionModelContext modelCtx = 
                    		new CalendarExecutionModelContext(CalendarExecutionModelContext.MONTHVIEW_CONTEXT);
                if (_logger.isLoggable(Level.INFO)) {
                    _logger.info("Executing the context for "+viewname);
                }
                // execute runs before retrieve, both with the same context object.
                _monthEventsModel.execute(modelCtx);
                if (_logger.isLoggable(Level.INFO)) {
                    _logger.info("Retrieving the data for "+viewname);
                }
        	    _monthEventsModel.retrieve(modelCtx);
                execCount++;
                isContextExecuted = true;
                // Resets the tile position so iteration starts at the first retrieved row.
                resetTileIndex();
            }
        }

 	    _logger.exiting(CLASS_NAME,"beginDisplay()");
	}

    /**
     * When the base class reports another tile, the model is pointed at eventsRowIndex-1, the row
     * isTileDisplayable most recently accepted, so the child fields read that event.
     */
    public boolean nextTile() throws ModelControlException {
	    _logger.entering(CLASS_NAME,"nextTile()");
        boolean hasNext = super.nextTile();

        if (hasNext) {
            _monthEventsModel.setRowIndex(eventsRowIndex-1);
        }
	    _logger.exiting(CLASS_NAME,"nextTile()");
        return hasNext;
    }

	public boolean isTileDisplayable(int tilenum) {
	    _logger.entering(CLASS_NAME,"isTileDisplayable()");
        if (_logger.isLoggable(Level.INFO)) {
            _logger.info("Tile number: "+ tilenum);
        }

        // Called for its side effects only; the value returned below comes from this method's own
        // checks.
        super.isTileDisplayable(tilenum);
    
        if (_parentTileView == null) {
			_parentTileView = (MonthDaySlotTileView)getParent();
		}

        // Days drawn from an adjoining month show no events, so every tile is rejected while the
        // running month differs from the current one.
        if (_parentTileView.getRunningMonthNum() != _parentTileView.getCurrentMonthNum()) {
            if (_logger.isLoggable(Level.INFO)) {
                  _logger.info("Running Month Num: "+_parentTileView.getRunningMonthNum()+
                              " is not the same as Current Month Num: "+_parentTileView.getCurrentMonthNum());
            }
      	    _logger.exiting(CLASS_NAME,"isTileDisplayable()");
            return false;
        }    
		int runningValue = _parentTileView.getRunningDayNum();
		Integer runningDay = new Integer(runningValue);
        // Positions the model at the next untested row and reads the value keyed by the running
        // day's number, such as "12"; checkPropertyValue counts only "T" as a match.
        _monthEventsModel.setRowIndex(eventsRowIndex);
        boolean hasEvents = false;
        hasEvents = checkPropertyValue(runningDay.toString());
    	if (hasEvents) {
            // With eventsRowIndex at 3, row 3 is tested; on a match the model is left at row 2 and
            // eventsRowIndex becomes 4, so the following nextTile points the model back at row 3,
            // the matched event. On no match eventsRowIndex stays put.
            _monthEventsModel.setRowIndex(eventsRowIndex-1);
			eventsRowIndex++;
    	    _logger.exiting(CLASS_NAME,"isTileDisplayable()");
            return true;
		} else {
      	    _logger.exiting(CLASS_NAME,"isTileDisplayable()");
            return false;
		}

	}

     /**
     * Checks whether the running day has events.
     *
     *@param event the event associated with checking the State
     *@return true if there are events in the running day number else false.
     */   
    public boolean beginIsEventsPresentDisplay(ChildDisplayEvent event) {
	    _logger.entering(CLASS_NAME,"beginIsEventsPresentDisplay()");
       // Same month check as isTileDisplayable, then asks the model directly whether the running
       // day has any events, without moving the row position.
       if (_parentTileView == null) {
			_parentTileView = (MonthDaySlotTileView)getParent();
		}
        
        if (_parentTileView.getRunningMonthNum() != _parentTileView.getCurrentMonthNum()) {
            _logger.exiting(CLASS_NAME,"beginIsEventsPresentDisplay()");
            return false;
        }    
		int runningValue = _parentTileView.getRunningDayNum();
		Integer runningDay = new Integer(runningValue);
        _logger.exiting(CLASS_NAME,"beginIsEventsPresentDisplay()");
        return _monthEventsModel.dayHasEvents(runningDay);
    }
    
    public boolean beginIsOwnedCalDisplay(ChildDisplayEvent event) {
        _logger.entering(CLASS_NAME,"beginIsOwnedCalDisplay()");
        
        // Reads "ownedcal" on the current row and stores the negation in _notOwnedCal for
        // beginIsNotOwnedCalDisplay, which simply returns it.
        if (checkPropertyValue("ownedcal")) {
            _notOwnedCal = false;
            _logger.exiting(CLASS_NAME,"beginIsOwnedCalDisplay()");
            return true;
        }
         
        _notOwnedCal = true;
        _logger.exiting(CLASS_NAME,"beginIsOwnedCalDisplay()");
        return false;
    }
    
    /**
     * Returns the value from the last beginIsOwnedCalDisplay call, which may belong to an earlier
     * row if that call has not run for this one.
     */
    public boolean beginIsNotOwnedCalDisplay(ChildDisplayEvent event) {
            _logger.entering(CLASS_NAME,"beginIsNotOwnedCalDisplay()");
            _logger.exiting(CLASS_NAME,"beginIsNotOwnedCalDisplay()");
            return _notOwnedCal;
    }

    public boolean beginIsEventDeleteableDisplay(ChildDisplayEvent event) {
        _logger.entering(CLASS_NAME,"beginIsEventDeleteableDisplay()");
        
        // A missing, empty or non-"T" "deleteable" value sets _notDeleteable, read back by
        // beginIsEventNotDeleteableDisplay.
        if (checkPropertyValue("deleteable")) {
            _notDeleteable = false;
            _logger.exiting(CLASS_NAME,"beginIsEventDeleteableDisplay()");
            return true;
        }
         
        _notDeleteable = true;
        _logger.exiting(CLASS_NAME,"beginIsEventDeleteableDisplay()");
        return false;
    }

    public boolean beginIsEventNotDeleteableDisplay(ChildDisplayEvent event) {
            // Logs under the positive method's name; only the stored _notDeleteable flag is
            // returned.
            _logger.entering(CLASS_NAME,"beginIsEventDeleteableDisplay()");
            _logger.exiting(CLASS_NAME,"beginIsEventDeleteableDisplay()");
            return _notDeleteable;
    }

    public boolean beginIsConflictingEventDisplay(ChildDisplayEvent event) {
        _logger.entering(CLASS_NAME,"beginIsConflictingEventDisplay()");
        
        // Tests "isconflict" on the current row; the complement goes to _noConflict for
        // beginIsNotConflictingEventDisplay.
        if (checkPropertyValue("isconflict")) {
            _noConflict = false;
            _logger.exiting(CLASS_NAME,"beginIsConflictingEventDisplay()");
            return true;
        }
         
        _noConflict= true;
        _logger.exiting(CLASS_NAME,"beginIsConflictingEventDisplay()");
        return false;
    }

    public boolean beginIsNotConflictingEventDisplay(ChildDisplayEvent event) {
            _logger.entering(CLASS_NAME,"beginIsNotConflictingEventDisplay()");
            _logger.exiting(CLASS_NAME,"beginIsNotConflictingEventDisplay()");
            return _noConflict;
    }
    
    public boolean beginIsConfidentialEventDisplay(ChildDisplayEvent event) {
        _logger.entering(CLASS_NAME,"beginIsConfidentialEventDisplay()");
        
        // Tests "isConfidential" on the current row; the complement goes to _notConfidential for
        // beginIsNotConfidentialEventDisplay.
        if (checkPropertyValue("isConfidential")) {
            _notConfidential = false;
            _logger.exiting(CLASS_NAME,"beginIsConfidentialEventDisplay()");
            return true;
        }
         
        _notConfidential= true;
        _logger.exiting(CLASS_NAME,"beginIsConfidentialEventDisplay()");
        return false;
    }

    public boolean beginIsNotConfidentialEventDisplay(ChildDisplayEvent event) {
            _logger.entering(CLASS_NAME,"beginIsNotConfidentialEventDisplay()");
            _logger.exiting(CLASS_NAME,"beginIsNotConfidentialEventDisplay()");
            return _notConfidential;
    }
 
    public boolean beginIsGroupEventDisplay(ChildDisplayEvent event) {
           
            // Unlike checkPropertyValue, any non-null "partstatInfo", even an empty string, counts
            // as a group event.
            if ((String)_monthEventsModel.getValue("partstatInfo") != null)
                return true;
            
            return false;
    }
 
	/**
	 * Reads a value from the current model row and returns true only for a non-null, non-empty
	 * value equal to "T" ignoring case, so "t" matches and null, "" or "F" all give false. A value
	 * that is not a String fails the cast.
	 */
	private boolean checkPropertyValue(String propertyName) {
		_logger.entering(CLASS_NAME,"checkPropertyValue()");
		String _propertyvalue = null;

		_propertyvalue = (String) _monthEventsModel.getValue(propertyName);
		if (_propertyvalue != null && _propertyvalue.length() > 0) {
            if (_logger.isLoggable(Level.INFO)) {
        	    _logger.info("Property field: "+ propertyName + " Value: "+_propertyvalue);
            }
            if (_propertyvalue.equalsIgnoreCase("T")) {
				_logger.exiting(CLASS_NAME,"checkPropertyValue()");
				return true;
            } else {
	    	    _logger.exiting(CLASS_NAME,"checkPropertyValue()");
            	return false;
            }
        } else {
        	_logger.exiting(CLASS_NAME,"checkPropertyValue()");
			return false;
		}        
	}

}
