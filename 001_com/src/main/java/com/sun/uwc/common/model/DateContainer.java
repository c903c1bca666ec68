package com.sun.uwc.common.model;

/**
 * The date range and daily time window of a timed filter: dates as "YYYY/MM/DD", times as
 * "HH/MM".
 */
public class DateContainer {

    private String startDate, endDate, startTime, endTime;

    public DateContainer(String startDate, String endDate, String startTime, String endTime) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getStartDate() { return startDate; }
    public String getEndDate() { return endDate; }
    public String getStartTime() { return startTime; }
    public String getEndTime() { return endTime; }

    /** The parts of "YYYY/MM/DD": "2005/03/09" gives "2005", "03" and "09". */
    public static String getYear(String date) { return date.split("/")[0]; }
    public static String getMonth(String date) { return date.split("/")[1]; }
    public static String getDay(String date) { return date.split("/")[2]; }

    /** The parts of "HH/MM": "13/30" gives "13" and "30". */
    public static String getHour(String time) { return time.split("/")[0]; }
    public static String getMinute(String time) { return time.split("/")[1]; }
}
