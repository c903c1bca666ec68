/*
 * Serializable snapshot of a calendar's ID, display name and owner's common name, with helpers
 * that format them for display through UWCUtils. _init turns nulls into empty strings, so the
 * custom writeObject can write all three with writeUTF, and readObject reads them back in the same
 * order.
 */
package com.sun.uwc.common.util;

import com.meltatra.jato.util.NonSyncStringBuffer;
import com.sun.comclient.calendar.ICalendar;
import com.sun.comclient.calendar.socs.SOCSCalendar;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class CalendarData
    implements Serializable
{


    public String _calid;
    public String _dispName;
    public String _ownerCN;
    private void writeObject(ObjectOutputStream out)
	throws IOException {
	out.writeUTF(_calid);
	out.writeUTF(_dispName);
	out.writeUTF(_ownerCN);
    }
    private void readObject(ObjectInputStream in)
	throws IOException, ClassNotFoundException {
	_calid = in.readUTF();
	_dispName = in.readUTF();
	_ownerCN = in.readUTF();
    }
    public CalendarData(ICalendar cal) {
	if (null == cal) {
	    _init(null, null, null);
	} else {
	    String calid = cal.getCalID();
	    String calDispName = null;
	    String ownerCN = null;
	    // A failure reading the display name or the owner is ignored and leaves that field empty.
	    // A calendar that is not a SOCSCalendar fails the cast and so gets no owner name.
	    try {
		calDispName = cal.getDisplayName();
	    } catch (Exception ex) { }
	    try {
		ownerCN = ((SOCSCalendar)cal).getOwnerCommonName();
	    } catch (Exception ex) { }
	    _init(calid, calDispName, ownerCN);
	}
    }
    public CalendarData(String calid, String dispName, String ownerCN) {
	_init(calid, dispName, ownerCN);
    }

    private void _init(String calid, String dispName, String ownerCN) {
	this._calid = null == calid?"":calid;
	this._dispName = null == dispName?"":dispName;
	this._ownerCN = null == ownerCN?"":ownerCN;
    }
    /**
     * Pairs the calendar ID with the display name using the arguments 40 and 20.
     * getCalNameOwnerDisplay instead pairs the display name with the owner name, using 20 and 20.
     */
    public String getCalDisplay() {
	return UWCUtils.getCalendarNameToDisplay
	    (_calid, _dispName,
	     40, 
	     20);
    }
    public String getCalNameOwnerDisplay() {
	return UWCUtils.getCalendarNameToDisplay
	    (_dispName, _ownerCN,
	     20, 
	     20);
    }
    public String toString() {
	NonSyncStringBuffer sb = new NonSyncStringBuffer(64);
	sb.append("CalendarData[");
	sb.append(new StringBuffer().append("calid=").append(_calid).toString());
	sb.append(new StringBuffer().append("; dispName=").append(_dispName).toString());
	sb.append(new StringBuffer().append("; ownerCN=").append(_ownerCN).toString());
	sb.append("]");
	return sb.toString();
    }
}
