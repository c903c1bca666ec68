package com.sun.uwc.common.util;

/**
 * Option tables shared by the screens. A *Names array holds the resource keys of the labels (the
 * screens add their prefix, and a missing key shows the name itself); the *Values array of the
 * same name holds the option values, paired by index.
 */
public class UWCConstants {

    public static final String[] ZERO_STRING_ARRAY = new String[0];

    /**
     * Page session and request parameters that carry a calendar view's context from view to view.
     */
    public static final String[] VIEW_CONTEXT_PARAMS =
        { "calid", "caltype", "date", "viewctx", "category", "searchString" };
    public static final String[] VIEW_CXT_PARAMS_WITHOUT_CALID_N_CALTYPE =
        { "date", "viewctx", "category", "searchString" };

    /**
     * Dates. Month values are the Calendar.MONTH positions, which the models use as the month;
     * monthNumValues and the day values count from 1. The displayable labels are the two-digit
     * parts of a yyyyMMdd date. The years are indexed by year - 2000, from 2000 up to the last year
     * the calendar views accept, 2037.
     */
    public static final String[] monthNames = { "January", "February", "March", "April", "May",
        "June", "July", "August", "September", "October", "November", "December" };
    public static final String[] monthValues = numbers(0, 12, 1, "%d");
    public static final String[] monthNumValues = numbers(1, 12, 1, "%d");
    public static final String[] displayableMonthLabels = numbers(1, 12, 1, "%02d");
    public static final String[] dayValues = numbers(1, 31, 1, "%d");
    public static final String[] dayNames = dayValues;
    public static final String[] displayableDayLabels = numbers(1, 31, 1, "%02d");
    public static final String[] yearValues = numbers(2000, 38, 1, "%d");
    public static final String[] yearNames = yearValues;
    /** Indexed by Calendar.DAY_OF_WEEK - 1. */
    public static final String[] daysOfWeekNames = { "Sunday", "Monday", "Tuesday", "Wednesday",
        "Thursday", "Friday", "Saturday" };

    /**
     * Times, in five-minute steps. The models add the minutes to the hours and carry whole hours,
     * so a 12-hour time is an hour of 1 to 11, or 0 for 12, plus a minute value that adds 720
     * (twelve hours) after noon: index (hour + 11) % 12 for the hour, minute / 5 (+ 12 after noon)
     * for the minutes. The names are the labels joined as hours + minutes, e.g. "12" + ":05 pm".
     */
    public static final String[] hoursIn24HourFormatValues = numbers(0, 24, 1, "%d");
    public static final String[] hoursIn24HourFormatNames = hoursIn24HourFormatValues;
    public static final String[] hoursIn12HourFormatValues =
        { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "0" };
    public static final String[] hoursIn12HourFormatNames = numbers(1, 12, 1, "%d");
    public static final String[] minutesIn24HourFormatValues = numbers(0, 12, 5, "%d");
    public static final String[] minutesIn24HourFormatNames = numbers(0, 12, 5, ":%02d");
    public static final String[] minutesIn12HourFormatValues =
        join(numbers(0, 12, 5, "%d"), numbers(720, 12, 5, "%d"));
    public static final String[] minutesIn12HourFormatNames =
        join(numbers(0, 12, 5, ":%02d am"), numbers(0, 12, 5, ":%02d pm"));
    public static final String[] durationHoursValues = numbers(0, 24, 1, "%d");
    public static final String[] durationHoursNames = durationHoursValues;
    public static final String[] durationMinutesValues = minutesIn24HourFormatValues;
    public static final String[] durationMinutesNames = durationMinutesValues;
    /** Labels of the hours 0 to 23 of the day start and end lists. */
    public static final String[] hourDisplay12Hours = join(new String[] { "12 AM" },
        numbers(1, 11, 1, "%d AM"), new String[] { "12 PM" }, numbers(1, 11, 1, "%d PM"));
    public static final String[] hourDisplay24Hours = numbers(0, 24, 1, "%02d:00");

    /** The first entry of each is the default, as in the domain defaults. */
    public static final String[] timeFormatValues = { "12", "24" };
    public static final String[] dateFormatValues = { "M/D/Y", "D/M/Y", "Y/M/D" };
    public static final String[] dateFormatNames = dateFormatValues;
    public static final String[] dateDelimiterValues = { "/", "-", "." };
    public static final String[] dateDelimiterNames = dateDelimiterValues;

    /**
     * Time zones (Java ids) in three regions, indexed like regionValues; their label names are the
     * ids with '/' and '_' turned into '-', as the views build the label keys.
     */
    public static final String[] regionValues =
        { "NorthSouthAmerica", "EuropeAfrica", "AsiaPacificRim" };
    public static final String[] regionNames = regionValues;
    public static final String[] northSouthAmericaTimeZoneValues = { "America/St_Johns",
        "America/Halifax", "America/New_York", "America/Chicago", "America/Denver",
        "America/Phoenix", "America/Los_Angeles", "America/Anchorage", "Pacific/Honolulu",
        "America/Mexico_City", "America/Guatemala", "America/Bogota", "America/Lima",
        "America/Caracas", "America/Santiago", "America/Argentina/Buenos_Aires",
        "America/Sao_Paulo" };
    public static final String[] northSouthAmericaTimeZoneNames = labelNames(northSouthAmericaTimeZoneValues);
    public static final String[] europeAfricaTimeZoneValues = { "Atlantic/Azores",
        "Atlantic/Reykjavik", "Europe/London", "Europe/Dublin", "Europe/Lisbon", "Europe/Paris",
        "Europe/Brussels", "Europe/Amsterdam", "Europe/Berlin", "Europe/Zurich", "Europe/Rome",
        "Europe/Madrid", "Europe/Stockholm", "Europe/Warsaw", "Europe/Prague", "Europe/Athens",
        "Europe/Helsinki", "Europe/Bucharest", "Europe/Istanbul", "Europe/Moscow",
        "Africa/Casablanca", "Africa/Lagos", "Africa/Cairo", "Africa/Johannesburg",
        "Africa/Nairobi" };
    public static final String[] europeAfricaTimeZoneNames = labelNames(europeAfricaTimeZoneValues);
    public static final String[] asiaPacificRimTimeZoneValues = { "Asia/Jerusalem", "Asia/Riyadh",
        "Asia/Tehran", "Asia/Dubai", "Asia/Karachi", "Asia/Kolkata", "Asia/Kathmandu",
        "Asia/Dhaka", "Asia/Bangkok", "Asia/Jakarta", "Asia/Shanghai", "Asia/Hong_Kong",
        "Asia/Singapore", "Asia/Taipei", "Asia/Manila", "Asia/Seoul", "Asia/Tokyo",
        "Australia/Perth", "Australia/Darwin", "Australia/Adelaide", "Australia/Brisbane",
        "Australia/Sydney", "Pacific/Guam", "Pacific/Auckland", "Pacific/Fiji" };
    public static final String[] asiaPacificRimTimeZoneNames = labelNames(asiaPacificRimTimeZoneValues);

    private static String[] labelNames(String[] ids) {
        String[] names = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            names[i] = ids[i].replace('/', '-').replace('_', '-');
        }
        return names;
    }

    /**
     * Calendar lists. "All" and "Other" are the categories the event and task lists filter
     * themselves; an empty event filter keeps the user's default filter.
     */
    public static final String[] categoryValuesWithoutAll = { "Appointment", "Breakfast",
        "Business", "Conference Call", "Dinner", "Holiday", "Lunch", "Meeting", "Personal",
        "Seminar", "Training", "Travel", "Vacation", "Anniversary", "Birthday", "Call", "Class",
        "Interview", "Other" };
    public static final String[] categoryNamesWithoutAll = categoryValuesWithoutAll;
    public static final String[] categoryValues =
        join(new String[] { "All" }, categoryValuesWithoutAll);
    public static final String[] categoryNames = categoryValues;
    public static final String[] eventViewContextValues = { "day", "week", "month" };
    public static final String[] eventViewContextNames = { "Day", "Week", "Month" };
    public static final String[] taskViewContextValues = eventViewContextValues;
    public static final String[] taskViewContextNames = eventViewContextNames;
    public static final String[] eventfilterValues =
        { "", "needs-action", "accepted", "declined", "tentative" };
    public static final String[] eventfilterNames =
        { "all", "needs-action", "accepted", "declined", "tentative" };
    public static final String[] fileFormatValues = { "calendar", "xml" };
    public static final String[] fileFormatNames = { "iCalendar", "XML" };
    /**
     * Task completion: the percent values (also the label keys) and the texts the status list
     * posts, which UWCUtils.getPercentValue turns back into the percent.
     */
    public static final String[] calendarTaskPercentValues = numbers(0, 11, 10, "%d");
    public static final String[] calendarTaskPercentNames = join(
        new String[] { "0% (Not Started)" }, numbers(10, 9, 10, "%d%% (In Progress)"),
        new String[] { "100% (Completed)" });
    /** Priorities 1 (high), 5 (normal) and 9 (low): the label keys and the values alike. */
    public static final String[] calendarTaskPriorityValues = { "1", "5", "9" };
    public static final String[] calendarTaskPriorityLabels = calendarTaskPriorityValues;

    /** Mail filter form: the status (index 1 is a disabled filter) and the any/all choice. */
    public static final String[] filterStatusValues = { "Enabled", "Disabled" };
    public static final String[] anyallValues = { "any", "all" };

    private static String[] numbers(int first, int count, int step, String format) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = String.format(format, first + i * step);
        }
        return numbers;
    }

    private static String[] join(String[]... parts) {
        java.util.ArrayList all = new java.util.ArrayList();
        for (int i = 0; i < parts.length; i++) {
            all.addAll(java.util.Arrays.asList(parts[i]));
        }
        return (String[]) all.toArray(ZERO_STRING_ARRAY);
    }
}
