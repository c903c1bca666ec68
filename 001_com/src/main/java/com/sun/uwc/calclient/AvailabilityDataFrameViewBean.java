package com.sun.uwc.calclient;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.html.HiddenField;
import com.meltatra.jato.view.html.TextField;
import com.sun.comclient.calendar.DateTime;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.UserPreferencesModel;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The data frame of the availability page. AvailabilityViewBean frames it with the same
 * parameters as AvailabilityDisplayFrame: the invitees (calendar ids joined by '$'), the start
 * (date, ISO 8601) and the duration (hours, minutes). It holds them in the fields of the display
 * frame's form, which its page fills and submits to show the invitees' free/busy time.
 */
public class AvailabilityDataFrameViewBean extends ViewBeanBase {

    public static final String PAGE_NAME = "AvailabilityDataFrame";

    public static final String DEFAULT_DISPLAY_URL = "/uwc/calclient/availabilitydataframe.jsp";

    public static final String CHILD_TEXT_INVITEES = "invitees";

    /** The start and duration, named as the hidden fields of the display frame. */
    private static final String[] HIDDEN_CHILDREN = {
        AvailabilityDisplayFrameViewBean.CHILD_HIDDEN_START_DATE_DAY,
        AvailabilityDisplayFrameViewBean.CHILD_HIDDEN_START_DATE_MONTH,
        AvailabilityDisplayFrameViewBean.CHILD_HIDDEN_START_DATE_YEAR,
        AvailabilityDisplayFrameViewBean.CHILD_HIDDEN_START_TIME_HOURS,
        AvailabilityDisplayFrameViewBean.CHILD_HIDDEN_START_TIME_MINUTES,
        AvailabilityDisplayFrameViewBean.CHILD_HIDDEN_DURATION_HOURS,
        AvailabilityDisplayFrameViewBean.CHILD_HIDDEN_DURATION_MINUTES };

    private static Logger _availViewLogger = UWCLogger.getLogger("uwc.calclient");

    private static String CLASS_NAME = "AvailabilityDataFrameViewBean";

    public AvailabilityDataFrameViewBean() {
        super(PAGE_NAME);
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        registerChildren();
    }

    protected void registerChildren() {
        registerChild(CHILD_TEXT_INVITEES, TextField.class);
        for (int i = 0; i < HIDDEN_CHILDREN.length; i++) {
            registerChild(HIDDEN_CHILDREN[i], HiddenField.class);
        }
    }

    protected View createChild(String name) {
        if (name.equals(CHILD_TEXT_INVITEES)) {
            return new TextField(this, name, null);
        }
        for (int i = 0; i < HIDDEN_CHILDREN.length; i++) {
            if (name.equals(HIDDEN_CHILDREN[i])) {
                return new HiddenField(this, name, null);
            }
        }
        return null;
    }

    /**
     * Takes the invitees and the duration as given, and the start date and time of the date in
     * the user's time zone, in the forms of the display frame's fields.
     */
    public void beginDisplay(DisplayEvent event) throws ModelControlException {
        _availViewLogger.entering(CLASS_NAME, "beginDisplay()");
        super.beginDisplay(event);
        HttpServletRequest request = getRequestContext().getRequest();
        setDisplayFieldValue(CHILD_TEXT_INVITEES, request.getParameter("invitees"));
        setDisplayFieldValue(AvailabilityDisplayFrameViewBean.CHILD_HIDDEN_DURATION_HOURS,
            request.getParameter("hours"));
        setDisplayFieldValue(AvailabilityDisplayFrameViewBean.CHILD_HIDDEN_DURATION_MINUTES,
            request.getParameter("minutes"));

        String dateStr = request.getParameter("date");
        if (null != dateStr) {
            UserPreferencesModel uPrefs = UWCUserHelper.getUserPrefModel(getRequestContext());
            String timezone = (null == uPrefs) ? null : uPrefs.getTimeZone();
            String timeFormat = (null == uPrefs || null == uPrefs.getTimeFormat()) ? "12"
                : uPrefs.getTimeFormat();
            try {
                DateTime date = new DateTime(dateStr,
                    TimeZone.getTimeZone(null == timezone ? "GMT" : timezone.trim()));
                setDisplayFieldValue(AvailabilityDisplayFrameViewBean.CHILD_HIDDEN_START_DATE_DAY,
                    UWCConstants.dayValues[date.get(Calendar.DAY_OF_MONTH) - 1]);
                setDisplayFieldValue(AvailabilityDisplayFrameViewBean.CHILD_HIDDEN_START_DATE_MONTH,
                    UWCConstants.monthNumValues[date.get(Calendar.MONTH)]);
                setDisplayFieldValue(AvailabilityDisplayFrameViewBean.CHILD_HIDDEN_START_DATE_YEAR,
                    Integer.toString(date.get(Calendar.YEAR)));
                setDisplayFieldValue(AvailabilityDisplayFrameViewBean.CHILD_HIDDEN_START_TIME_HOURS,
                    UWCUtils.getHoursValue(date, timeFormat));
                setDisplayFieldValue(AvailabilityDisplayFrameViewBean.CHILD_HIDDEN_START_TIME_MINUTES,
                    UWCUtils.getMinutesValue(date, timeFormat));
            } catch (ParseException pe) {
                // without a readable date the display frame keeps its own start
                _availViewLogger.warning("Unreadable date: " + dateStr);
            }
        }
        _availViewLogger.exiting(CLASS_NAME, "beginDisplay()");
    }
}
