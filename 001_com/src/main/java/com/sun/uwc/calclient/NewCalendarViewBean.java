package com.sun.uwc.calclient;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.html.HtmlFrame;

/**
 * Page bean for the new-calendar page, which is rendered as a frameset with a data frame and a
 * buttons frame.
 */
public class NewCalendarViewBean extends ViewBeanBase {

    public static final String PAGE_NAME = "NewCalendar";
    public static final String DEFAULT_DISPLAY_URL =
        "/uwc/calclient/NewCalendarFrames.jsp";
    public static final String CHILD_NEW_CAL_TOP_PAGE = "NewCalendarDataFrame";
    public static final String CHILD_NEW_CAL_BOTTOM_PAGE =
        "NewCalendarButtonsFrame";

    /**
     * The Constructor defines the name of this ViewBean
     * and its default display URL.
     */
    public NewCalendarViewBean() {
        super(PAGE_NAME);
        setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        registerChildren();
    }

    /**
     * Registers the data and buttons frame children.
     */
    protected void registerChildren() {
        registerChild(CHILD_NEW_CAL_TOP_PAGE, HtmlFrame.class);
        registerChild(CHILD_NEW_CAL_BOTTOM_PAGE, HtmlFrame.class);
    }

    /**
     *  Creates the child view with the given name.
     *
     *  @param name name of the child
     *  @return the child view, or null if the name is unknown
     */
    protected View createChild(String name) {

        if (name.equals(CHILD_NEW_CAL_TOP_PAGE)) {
            // Frame sources are relative paths, so they resolve against the URL of the frameset
            // page.
            return new HtmlFrame(this, CHILD_NEW_CAL_TOP_PAGE,
                                 "../calclient/NewCalendarData");
        } else if (name.equals(CHILD_NEW_CAL_BOTTOM_PAGE)) {
            return new HtmlFrame(this, CHILD_NEW_CAL_BOTTOM_PAGE,
                                 "../calclient/NewCalendarButtons");
        }
        // Unknown child names yield null.
        return null;
    }

    /**
     * Called just before view is rendered.
     */
    public void beginDisplay(DisplayEvent event)
        throws ModelControlException {
        // Adds nothing to the base display behaviour.
        super.beginDisplay(event);
    }

}
