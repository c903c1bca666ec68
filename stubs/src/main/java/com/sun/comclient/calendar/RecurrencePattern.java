/*
 * Stand-in for the calendar server and its client library: a recurrence rule (RRULE) with FREQ
 * DAILY, WEEKLY, MONTHLY or YEARLY, INTERVAL, COUNT, UNTIL, BYDAY (MO,WE / 2TU / -1FR),
 * BYMONTHDAY and BYMONTH, expanded into the start times of its occurrences.
 */
package com.sun.comclient.calendar;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RecurrencePattern implements Serializable {

    private static final String DAYS = "SUMOTUWETHFRSA";
    private static final List FREQUENCIES = Arrays.asList(new String[] {"DAILY", "WEEKLY", "MONTHLY", "YEARLY"});

    private final Map parts = new LinkedHashMap();

    /** "RRULE:FREQ=WEEKLY;INTERVAL=1;BYDAY=MO", with or without the "RRULE:" prefix. */
    public RecurrencePattern(String rule) {
        if (rule.toUpperCase().startsWith("RRULE:")) {
            rule = rule.substring(6);
        }
        String[] items = rule.split(";");
        for (int i = 0; i < items.length; i++) {
            int eq = items[i].indexOf('=');
            if (eq > 0) {
                parts.put(items[i].substring(0, eq).trim().toUpperCase(), items[i].substring(eq + 1).trim());
            }
        }
    }

    public String toRFC2445() {
        StringBuffer b = new StringBuffer("RRULE:");
        for (Iterator i = parts.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            b.append(e.getKey()).append('=').append(e.getValue()).append(i.hasNext() ? ";" : "");
        }
        return b.toString();
    }

    public String toString() {
        return toRFC2445();
    }

    public String getFrequency() {
        return (String) parts.get("FREQ");
    }

    public int getInterval() {
        return number("INTERVAL");
    }

    public int getCount() {
        return number("COUNT");
    }

    public String getByDay() {
        return (String) parts.get("BYDAY");
    }

    public String getByMonthDay() {
        return (String) parts.get("BYMONTHDAY");
    }

    public String getByMonth() {
        return (String) parts.get("BYMONTH");
    }

    public DateTime getUntilDate() {
        try {
            return parts.containsKey("UNTIL") ? new DateTime((String) parts.get("UNTIL"), DateTime.UTC) : null;
        } catch (ParseException e) {
            return null;
        }
    }

    private int number(String key) {
        try {
            return Integer.parseInt((String) parts.get(key));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The occurrences of a series that starts at start, whose start lies in [from, to] (millis),
     * in start's zone and at its time of day. Each period (day, week from Monday, month, year)
     * after start is walked day by day and its days are kept when they fit the BY parts.
     */
    List occurrences(DateTime start, long from, long to) {
        List out = new ArrayList();
        // Only these four FREQ values are expanded, and any other FREQ gives an empty list; RFC
        // 2445 also defines SECONDLY, MINUTELY and HOURLY rules.
        int freq = FREQUENCIES.indexOf(getFrequency());
        if (freq < 0) {
            return out;
        }
        int[] step = {DateTime.DAY_OF_MONTH, DateTime.WEEK_OF_YEAR, DateTime.MONTH, DateTime.YEAR};
        int interval = Math.max(1, getInterval());
        int count = getCount();
        DateTime until = getUntilDate();
        DateTime first = (DateTime) start.clone();
        if (freq == 1) {
            first.add(DateTime.DAY_OF_MONTH, -((first.get(DateTime.DAY_OF_WEEK) + 5) % 7));
        } else if (freq >= 2) {
            first.set(DateTime.DAY_OF_MONTH, 1);
            if (freq == 3) {
                first.set(DateTime.MONTH, 0);
            }
        }
        int n = 0;
        for (int i = 0;; i++) {
            DateTime d = (DateTime) first.clone();
            d.add(step[freq], i * interval);
            int days = freq == 0 ? 1 : freq == 1 ? 7 : d.getActualMaximum(freq == 2 ? DateTime.DAY_OF_MONTH : DateTime.DAY_OF_YEAR);
            for (int k = 0; k < days; k++, d.add(DateTime.DAY_OF_MONTH, 1)) {
                if (d.getTimeInMillis() > to || until != null && d.after(until)) {
                    return out;
                }
                if (d.before(start) || !fits(d, start, freq)) {
                    continue;
                }
                if (count > 0 && ++n > count) {
                    return out;
                }
                if (d.getTimeInMillis() >= from) {
                    out.add(d.clone());
                }
            }
        }
    }

    /**
     * Of the RFC 2445 BY rule parts, only BYMONTH, BYMONTHDAY and BYDAY are applied here;
     * BYSETPOS, BYWEEKNO, BYYEARDAY, BYHOUR, BYMINUTE, BYSECOND and WKST stay in the map but have
     * no effect on which days are produced.
     */
    private boolean fits(DateTime d, DateTime start, int freq) {
        String byDay = getByDay();
        String byMonthDay = getByMonthDay();
        int dom = d.get(DateTime.DAY_OF_MONTH);
        int last = d.getActualMaximum(DateTime.DAY_OF_MONTH);
        if (getByMonth() != null ? !has(getByMonth(), d.get(DateTime.MONTH) + 1)
                : freq == 3 && d.get(DateTime.MONTH) != start.get(DateTime.MONTH)) {
            return false;
        }
        if (byMonthDay != null && !has(byMonthDay, dom) && !has(byMonthDay, dom - last - 1)) {
            return false;
        }
        if (byDay != null) {
            String[] items = byDay.split(",");
            for (int i = 0; i < items.length; i++) {
                String t = items[i].trim();
                String ord = t.length() > 2 ? t.substring(0, t.length() - 2).replace("+", "") : "0";
                if (DAYS.indexOf(t.substring(t.length() - 2)) / 2 + 1 == d.get(DateTime.DAY_OF_WEEK)
                        && ("0".equals(ord) || Integer.parseInt(ord) == (dom - 1) / 7 + 1
                            || Integer.parseInt(ord) == -((last - dom) / 7 + 1))) {
                    return true;
                }
            }
            return false;
        }
        if (byMonthDay == null && freq == 1) {
            return d.get(DateTime.DAY_OF_WEEK) == start.get(DateTime.DAY_OF_WEEK);
        }
        return byMonthDay != null || freq < 2 || dom == start.get(DateTime.DAY_OF_MONTH);
    }

    private static boolean has(String list, int v) {
        String[] items = list.split(",");
        for (int i = 0; i < items.length; i++) {
            if (items[i].trim().replace("+", "").equals(String.valueOf(v))) {
                return true;
            }
        }
        return false;
    }
}
