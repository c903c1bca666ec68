package com.sun.uwc.calclient.model;

import com.sun.comclient.calendar.ICalendar;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.util.UWCLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents logical UWC Calendar. An UWCCalendar object may actually represent 
 * any calendaring entity . We listed a few of them here 
 * <li> Foundation calendar 
 * <li> Proxy calendar 
 * <li> Resource calendar 
 */
public class UWCCalendar {
    private static Logger _uwccalLogger = 
			UWCLogger.getLogger("uwc.common.model");
    private static final String _classname = "UWCCalendar";
    /**
     * init sets icalendar and calACL together. setCalendar replaces only icalendar, so getACL
     * keeps returning the ACL of the earlier calendar until init is called again.
     */
    private ICalendar icalendar;
    private CalendarACL calACL;

    /**
     * Empty constructor 
     */
    public UWCCalendar() {
	_uwccalLogger.entering(_classname, "UWCCalendar()");
	// Both stay null, and getCalendar and getACL return null until init or setCalendar is called.
	icalendar = null;
	calACL = null;
	_uwccalLogger.exiting(_classname, "UWCCalendar()");
    }

    /**
     * Constructs UWCCalendar with specified ICalendar object and initializes 
     * them.
     *
     * @param icalObject ICalendar object to be associated with UWCCalendar 
     * @throws UWCException when the ICalendar object is null
     */
    public UWCCalendar(ICalendar icalObject) throws UWCException {
	_uwccalLogger.entering(_classname, "(ICalendar icalObject)");
	if(icalObject == null) {
	    _uwccalLogger.log(Level.WARNING, "ICalendar Object is null !");
	    throw new UWCException("ICalendar Object null");
	}
	init(icalObject);
	_uwccalLogger.exiting(_classname, "(ICalendar icalObject)");
    }

    /**
     * Initializes UWCCalendar object with provided ICalendar object and 
     * builds its CalendarACL object. If the ICalendar object is not specified
     * and it is not set, this method throws UWCException. 
     *
     * @param icalObject ICalendar object to be associated with UWCCalendar 
     * @throws UWCException if the ICalendar object is not yet specified
     */
    public void init(ICalendar icalObject) throws UWCException {
	_uwccalLogger.entering(_classname, "init()");
	// init(null) rebuilds the ACL from the calendar already held. It throws only when neither a
	// new nor a held calendar exists.
	if(icalendar == null && icalObject == null) {
	    _uwccalLogger.log(Level.WARNING, "ICalendar Object not set");
	    throw new UWCException("Init failed. ICalendar Object not set");
	}
	
	if(icalObject != null) {
	    icalendar = icalObject; 
	}
	// A new ACL is built on every call, replacing any earlier one.
	calACL = new CalendarACL(icalendar);	
	_uwccalLogger.exiting(_classname, "init()");
    }

    /**
     * Retrieves the ICalendar object 
     *
     * @return ICalendar object associated with this UWCCalendar object 
     */
    public ICalendar getCalendar() {
	_uwccalLogger.entering(_classname, "getCalendar()");
	_uwccalLogger.exiting(_classname, "getCalendar()");
	return icalendar;
    }

    /**
     * Sets the ICalendar obejct with the provided object 
     *
     * @param iCalObject ICalendar object to be associated with the UWCCalendar 
     * @throws UWCException when the specified ICalendar object is null 
     */
    public void setCalendar(ICalendar iCalObject) throws UWCException {
	_uwccalLogger.entering(_classname, "setCalendar(ICalendar iCalObject)");
	// Rejecting null keeps a calendar, once set, from being unset through this method.
	if(iCalObject == null) {
	    _uwccalLogger.log(Level.WARNING, "ICalendar Object is null !");
	    throw new UWCException("ICalendar Object null");
	}
	icalendar = iCalObject;
	_uwccalLogger.exiting(_classname, "setCalendar(ICalendar iCalObject)");
    }

    /**
     * Retrieves the CalendarACL object associated with this ICalendar. 
     * <code>CalendarACL</code> object gives information about the 
     * administrators and their respective rights over the required calendar. 
     *
     * @return CalendarACL object for the associated ICalendar obejct
     */
    public CalendarACL getACL() {
	_uwccalLogger.entering(_classname, "getACL()");
	_uwccalLogger.exiting(_classname, "getACL()");
	return calACL;
    }
}
