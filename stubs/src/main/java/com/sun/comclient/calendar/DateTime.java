/*
 * Stand-in for the calendar server and its client library: a date and time, a GregorianCalendar
 * with 0-based months, read from and written as basic ISO 8601 (yyyyMMdd, yyyyMMdd'T'HHmmss,
 * yyyyMMdd'T'HHmmss'Z'). Two DateTimes are equal when they name the same instant.
 */
package com.sun.comclient.calendar;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateTime extends GregorianCalendar {

    static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    public DateTime() {
    }

    public DateTime(TimeZone tz) {
        super(tz);
    }

    public DateTime(int y, int mo, int d, int h, int mi, int s) {
        super(y, mo, d, h, mi, s);
    }

    public DateTime(String s) throws ParseException {
        this(s, TimeZone.getDefault());
    }

    /** A date alone is midnight in tz, a time without 'Z' is read in tz; the result is in tz. */
    public DateTime(String s, TimeZone tz) throws ParseException {
        super(tz);
        if (s == null) {
            throw new ParseException("no date", 0);
        }
        boolean utc = s.endsWith("Z");
        SimpleDateFormat f = new SimpleDateFormat(s.length() == 8 ? "yyyyMMdd"
                : utc ? "yyyyMMdd'T'HHmmss'Z'" : "yyyyMMdd'T'HHmmss");
        f.setLenient(false);
        f.setTimeZone(utc ? UTC : tz);
        ParsePosition pos = new ParsePosition(0);
        Date d = f.parse(s, pos);
        if (d == null || pos.getIndex() != s.length()) {
            throw new ParseException("not an ISO 8601 date: " + s, pos.getErrorIndex());
        }
        setTimeInMillis(d.getTime());
    }

    /** The instant in UTC, yyyyMMdd'T'HHmmss'Z'. */
    public String toISO8601() {
        return format("yyyyMMdd'T'HHmmss'Z'", UTC);
    }

    public String toISOString() {
        return toISO8601();
    }

    String format(String pattern, TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(tz);
        return f.format(getTime());
    }

    public int getYear() {
        return get(YEAR);
    }

    public int getMonth() {
        return get(MONTH);
    }

    public int getDay() {
        return get(DAY_OF_MONTH);
    }

    public int getHours() {
        return get(HOUR_OF_DAY);
    }

    public int getMinutes() {
        return get(MINUTE);
    }

    public int getSeconds() {
        return get(SECOND);
    }

    public void setYear(int y) {
        set(YEAR, y);
    }

    public void setMonth(int m) {
        set(MONTH, m);
    }

    public void setDay(int d) {
        set(DAY_OF_MONTH, d);
    }

    public void setHours(int h) {
        set(HOUR_OF_DAY, h);
    }

    public void setMinutes(int m) {
        set(MINUTE, m);
    }

    public void setSeconds(int s) {
        set(SECOND, s);
    }

    /** Sets the time of day and keeps the date; the 12-hour fields too, for a later AM_PM set. */
    public void setTime(int h, int m, int s) {
        set(AM_PM, h / 12);
        set(HOUR, h % 12);
        set(HOUR_OF_DAY, h);
        set(MINUTE, m);
        set(SECOND, s);
        set(MILLISECOND, 0);
    }

    /** Sets the date (0-based month) and keeps the time of day. */
    public void setDate(int y, int m, int d) {
        set(y, m, d);
    }

    /** Adds the signed duration: whole days as calendar days, the rest as seconds. */
    public void add(Duration d) {
        add(DAY_OF_MONTH, d.sign * d.getDays());
        add(SECOND, d.sign * ((d.getHours() * 60 + d.getMinutes()) * 60 + d.seconds));
    }

    public boolean equals(Object o) {
        return o instanceof java.util.Calendar && ((java.util.Calendar) o).getTimeInMillis() == getTimeInMillis();
    }

    public int hashCode() {
        return Long.hashCode(getTimeInMillis());
    }
}
