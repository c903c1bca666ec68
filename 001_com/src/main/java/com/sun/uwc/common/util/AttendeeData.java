/*
 * Serializable holder for one calendar attendee that converts between the calendar library's
 * Attendee and plain strings, including an Option for selection lists. Every path that fills the
 * fields turns nulls into empty strings or into the defaults NEEDS-ACTION, INDIVIDUAL and
 * REQ-PARTICIPANT, which is what lets the custom serialization write each string with writeUTF.
 */
package com.sun.uwc.common.util;

import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.view.html.Option;
import com.sun.comclient.calendar.Attendee;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class AttendeeData
    implements Serializable
{

    public String choice;
    public String value;
    public String commonName;
    public String displayName;
    public boolean rsvp;
    /**
     * writeUTF throws NullPointerException on null, so every String field must be non-null. _init
     * guarantees this, and setAttendee substitutes the same defaults. Field order
     * must match readObject.
     */
    private void writeObject(ObjectOutputStream out)
	throws IOException {
	out.writeUTF(choice);
	out.writeUTF(value);
	out.writeUTF(displayName);
	out.writeUTF(commonName);
	out.writeBoolean(rsvp);
        out.writeUTF(partstat);
        out.writeUTF(userType);
        out.writeUTF(role);
    }
    private void readObject(ObjectInputStream in)
	throws IOException, ClassNotFoundException {
	// Reads the fields back in exactly the order writeObject wrote them; changing the order in
	// only one of the two methods breaks deserialization.
	choice = in.readUTF();
	value = in.readUTF();
	displayName = in.readUTF();
	commonName = in.readUTF();
	rsvp = in.readBoolean();
        partstat = in.readUTF();
        userType = in.readUTF();
        role = in.readUTF();
    }
    public AttendeeData(Attendee str) {
	// A null attendee yields empty strings, rsvp true and the three default codes.
	if (null == str) {
	    // anonymous attendee.
	    _init(null, null, null, null, true, null, null, null);
	} else {
	    String value        = str.getValue();
	    String commonName   = str.getCommonName();
	    // The display value comes from UWCUtils.getCalendarNameToDisplay, called with the
	    // attendee's value, its common name and the arguments 40 and 20. The common name is then
	    // passed as both commonName and displayName.
	    String displayValue = UWCUtils.getCalendarNameToDisplay(
		value, commonName,
		40, 
		20);
	    _init
		(displayValue, value, commonName, commonName, 
                 str.isRSVPRequired(),
                 str.getParticipantStatus(),str.getUserType(),str.getRole());
	}
    }
    public AttendeeData(String disp, String calid) {
	_init(disp, calid, null, null, true, null, null, null);
    }
    public AttendeeData(String disp, String calid, String cn, String dispName, boolean rsvp) {
	_init(disp, calid, cn, dispName, rsvp, null, null, null);
    }

    public AttendeeData(String disp, String calid, String cn, String dispName, boolean rsvp, String partStat,
                        String userType,String role) {
	_init(disp, calid, cn, dispName, rsvp, partStat, userType,role);
    }	

    /**
     * Sole initializer behind every constructor. A null choice, value, commonName or displayName
     * becomes "". A null partStat becomes NEEDS-ACTION, a null userType INDIVIDUAL and a null role
     * REQ-PARTICIPANT. rsvp is stored as given.
     */
    private void _init(String disp, String calid, String cn, String dispName, boolean rsvp, String partStat,
                       String userType, String role) {
	this.choice = null == disp?"":disp;
	this.value  = null == calid?"":calid;
	this.commonName = null == cn?"":cn;
	this.displayName = null == dispName?"":dispName;
	this.rsvp = rsvp;
        this.partstat = null == partStat?"NEEDS-ACTION":partStat;
        this.userType  = null == userType?"INDIVIDUAL":userType;
        this.role = null == role?"REQ-PARTICIPANT":role;
    }
    public Attendee getAttendee()
    {
        Attendee att = null;
        // If building the Attendee or setting its status throws, null is returned instead of a
        // partial object, so callers must check for null.
        try {
            att = new Attendee(userType,role,value);
            att.setParticipantStatus(partstat);
        } catch (Exception ex) {
            return null;
        }
        att.setCommonName(commonName);
        att.setRSVPRequired(rsvp); 

        return att;
    }
    public void setAttendee(Attendee str) {
	if (null == str) {
	    _init(null, null, null, null, true, null, null, null);
	} else {
	    // Unlike the constructors, choice and displayName here are prefixed copies of the value: a
	    // value of "x" gives "choice-x" and "disp-x".
	    this.choice = new StringBuffer().append("choice-").
		append(str.getValue()).toString();
	    this.value = str.getValue();
	    this.displayName = new StringBuffer().append("disp-").
		append(str.getValue()).toString();
	    this.commonName = null == str.getCommonName()?"":str.getCommonName();
	    this.rsvp = str.isRSVPRequired();
            this.partstat = null == str.getParticipantStatus()?"NEEDS-ACTION":str.getParticipantStatus();
            this.userType = null == str.getUserType()?"INDIVIDUAL":str.getUserType();
            this.role = null == str.getRole()?"REQ-PARTICIPANT":str.getRole();
	}
    }
    public Option getOption() {
	return new Option(choice, value);
    }
    public String toString() {
	NonSyncStringBuffer sb = new NonSyncStringBuffer(128);
	sb.append("AttendeeData[");
	sb.append(new StringBuffer().append("choice=").append(choice).toString());
	sb.append(new StringBuffer().append("; value=").append(value).toString());
	sb.append(new StringBuffer().append("; displayName=").append(displayName).toString());
	sb.append(new StringBuffer().append("; commonName=").append(commonName).toString());
	sb.append(new StringBuffer().append("; rsvp=").append(rsvp).toString());
        sb.append(new StringBuffer().append("; partstat=").append(partstat).toString());
        sb.append(new StringBuffer().append("; userType=").append(userType).toString());
        sb.append(new StringBuffer().append("; role=").append(role).toString());
	sb.append("]");
	return sb.toString();
    }

    /**
     * Participation status, defaulting to NEEDS-ACTION when the source gives none.
     */
    public String partstat;

    /**
     * Attendee type, defaulting to INDIVIDUAL when the source gives none.
     */
    public String userType;

    /**
     * Attendee role, defaulting to REQ-PARTICIPANT when the source gives none.
     */
    public String role;
}
