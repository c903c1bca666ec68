/*
 * Stand-in for the calendar server and its client library: a length of time, read and written as
 * an RFC 2445 duration ([+|-]P[nW][nD][T[nH][nM][nS]]). The parts are kept normalised (hours
 * 0-23, minutes and seconds 0-59, weeks as days) with a separate sign.
 */
package com.sun.comclient.calendar;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Duration implements Serializable {

    private static final Pattern RFC = Pattern.compile(
            "([+-]?)P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

    int sign = 1;
    private int days;
    private int hours;
    private int minutes;
    int seconds;

    public Duration() {
    }

    public Duration(int hours, int minutes) throws PropertiesException {
        this(0, hours, minutes, 0);
    }

    public Duration(int days, int hours, int minutes, int seconds) throws PropertiesException {
        if (days < 0 || hours < 0 || minutes < 0 || seconds < 0) {
            throw new PropertiesException("negative duration part");
        }
        set(((days * 24L + hours) * 60 + minutes) * 60 + seconds);
    }

    /** The time from start to end; negative when end comes first. */
    public Duration(DateTime start, DateTime end) throws PropertiesException {
        long s = (end.getTimeInMillis() - start.getTimeInMillis()) / 1000;
        sign = s < 0 ? -1 : 1;
        set(Math.abs(s));
    }

    public Duration(String s) throws PropertiesException {
        Matcher m = RFC.matcher(s == null ? "" : s);
        if (!m.matches()) {
            throw new PropertiesException("not a duration: " + s);
        }
        long total = 0;
        int[] unit = {0, 0, 7 * 86400, 86400, 3600, 60, 1};
        for (int i = 2; i <= 6; i++) {
            total += m.group(i) == null ? 0 : Long.parseLong(m.group(i)) * unit[i];
        }
        sign = "-".equals(m.group(1)) ? -1 : 1;
        set(total);
    }

    private void set(long total) {
        seconds = (int) (total % 60);
        minutes = (int) (total / 60 % 60);
        hours = (int) (total / 3600 % 24);
        days = (int) (total / 86400);
    }

    public int getDays() {
        return days;
    }

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }

    /** A negative sign means "before" (alarm triggers, purge dates). */
    public void setSign(int s) {
        sign = s < 0 ? -1 : 1;
    }

    public String toRFC2445() {
        StringBuffer b = new StringBuffer(sign < 0 ? "-P" : "P");
        if (days > 0) {
            b.append(days).append('D');
        }
        if (hours + minutes + seconds > 0 || days == 0) {
            b.append('T');
            if (hours > 0) {
                b.append(hours).append('H');
            }
            if (minutes > 0) {
                b.append(minutes).append('M');
            }
            if (seconds > 0 || hours + minutes == 0) {
                b.append(seconds).append('S');
            }
        }
        return b.toString();
    }
}
