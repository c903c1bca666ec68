/*
 * Wraps a filter record in a date and time window and writes it out as a Sieve script. One
 * constructor takes a DateContainer directly. The other recovers the window by scanning a script
 * for set "name" "value"; lines, the same form toSieve emits, then converts those digit strings
 * into the slash-separated form the container holds. toSieve strips the slashes again and guards
 * the wrapped filter's script with a date test around a time test.
 */
package com.sun.uwc.common.model;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.sun.uwc.common.util.UWCLogger;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimedFilter extends FilterRecord
{

    protected static Logger _timedFilterLog = null;
    DateContainer duration;
    public final static String Prefix = "TIMED_";

    static {
	_timedFilterLog = UWCLogger.getLogger("uwc.common.model");
    }

    public TimedFilter(FilterRecord org, DateContainer dur, RequestContext context) {
	super(org, context);
	// the type of the timed filter is prefixed by TIMED_
	setType(new StringBuffer().append(Prefix).append(org.type).toString());
	this.duration = dur;
    }

    public TimedFilter(FilterRecord org, String script, RequestContext context) {
	super(org, context);
	// Captures a word-character variable name and a quoted value containing no inner quotes. Only
	// the first match on each line is kept, and a later line with the same name overwrites the
	// earlier entry.
	String regEx = "set\\s+\"(\\w+)\"\\s+\"([^\"]+)\";";
	Pattern pattern = Pattern.compile(regEx);
	Hashtable table = new Hashtable();
	try {
	    BufferedReader br = new BufferedReader(new StringReader(script));
	    String aLine = "";
	    while ((aLine = br.readLine()) != null) {
		Matcher m = pattern.matcher(aLine);
		if (m.find())
		    table.put(m.group(1), m.group(2));
	    }
	} catch (Exception e) {
	    // A read failure is only logged; the fields below are then built from whatever entries
	    // were stored before it.
	    if (_timedFilterLog.isLoggable(Level.WARNING))
		_timedFilterLog.warning(new StringBuffer().append("Exception: ").
				     append(e.getMessage()).toString());
	}
	// Each lookup expects its key to be present, with eight digits for dates and four for times.
	String startDate = _toDate((String)table.get("startDate"));
	String endDate = _toDate((String)table.get("endDate"));
	String startTime = _toTime((String)table.get("startTime"));
	String endTime = _toTime((String)table.get("endTime"));
	if (_timedFilterLog.isLoggable(Level.FINE))
	    _timedFilterLog.fine(new StringBuffer().append("timedfilter constr: dates=").
				 append(startDate).append(",").append(endDate).
				 append(",").append(startTime).append(",").
				 append(endTime).toString());
	duration = new DateContainer(startDate, endDate, startTime, endTime);
    }

    // YYYYMMDD to YYYY/MM/DD
    private String _toDate(String date) {
	// 01234567
	String year = date.substring(0,4);
	// An eight-digit value splits into groups of four, two and two characters; the day takes
	// everything from index 6 on.
	String month = date.substring(4,6);
	String day = date.substring(6);
	return (new StringBuffer()).append(year).append("/").
	    append(month).append("/").append(day).toString();
    }

    // HHMM to HH/MM
    private String _toTime(String time) {
	//0123
	String hour = time.substring(0,2);
	// "0930" becomes "09/30"; any characters past index 2 all go into the minute part.
	String minute = time.substring(2);
	return (new StringBuffer()).append(hour).append("/").
	    append(minute).toString();
    }

    public String toSieve() {
	// Removing the slashes turns the stored values back into plain digit strings, so the
	// i;ascii-numeric comparisons below compare them as numbers.
	String startDate = duration.getStartDate().replaceAll("/", "");
	String startTime = duration.getStartTime().replaceAll("/", "");
	String endDate = duration.getEndDate().replaceAll("/", "");
	String endTime = duration.getEndTime().replaceAll("/", "");
	NonSyncStringBuffer buf = new NonSyncStringBuffer("");
	buf.append(getNameLine());
	buf.append("require \"variables\";\n");
	buf.append("require \"relational\";\n");
	buf.append(new StringBuffer().append(
		       "set \"startDate\" \"").append(startDate).
		   append("\";\n").toString());
	buf.append(new StringBuffer().append(
		       "set \"startTime\" \"").append(startTime).
		   append("\";\n").toString());
	buf.append(new StringBuffer().append(
		       "set \"endDate\" \"").append(endDate).
		   append("\";\n").toString());
	buf.append(new StringBuffer().append(
		       "set \"endTime\" \"").append(endTime).
		   append("\";\n").toString());
	buf.append("setdate;\n");
	// curDate and curTime use the same digit layout as the start and end values, so the numeric
	// comparisons line up.
	buf.append("set \"curDate\" \"${year}${month}${day}\";\n");
	buf.append("set \"curTime\" \"${hour}${minute}\";\n");
	buf.append("if allof(");
	buf.append("string :value \"ge\" :comparator \"i;ascii-numeric\" ");
	buf.append("\"${curDate}\" \"${startDate}\", ");
	buf.append("string :value \"le\" :comparator \"i;ascii-numeric\" ");
	buf.append("\"${curDate}\" \"${endDate}\")\n");
	buf.append("{\n");
	// The time test is nested inside the date test, so the wrapped rule runs only on days within
	// the range, and on each such day only between startTime and endTime inclusive.
	buf.append("if allof(");
	buf.append("string :value \"ge\" :comparator \"i;ascii-numeric\" ");
	buf.append("\"${curTime}\" \"${startTime}\", ");
	buf.append("string :value \"le\" :comparator \"i;ascii-numeric\" ");
	buf.append("\"${curTime}\" \"${endTime}\")\n");
	buf.append("{\n");
	buf.append(new StringBuffer().append(super.toSieve(true)).
		   append("\n").toString());
	buf.append("}\n");
	buf.append("}\n");
	return buf.toString();
    }

    public DateContainer getDuration() {
	return duration;
    }

}
