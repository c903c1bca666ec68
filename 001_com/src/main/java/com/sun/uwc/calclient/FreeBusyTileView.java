/*
 * Shows free/busy data as a tiled list with one tile per row of a FreeBusyModel, which it fetches
 * from the model manager under the name "calfreebusy". Each tile shows the calendar name and nests
 * a FreeBusyTimeSlotTileView that tiles the time slots through a second model named
 * "freebusytimeslot". The constructor sets the primary model and registers the children. The
 * framework builds the children by name through createChild. beginDisplay refills the model with
 * the free/busy fetch context before the tiles are rendered.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.RequestHandlingTiledViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.uwc.calclient.model.FreeBusyModel;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.util.UWCLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FreeBusyTileView
    extends RequestHandlingTiledViewBase {

    // --- Constants Section ---
    public static final String CHILD_STATICTEXT_CALNAME = "calname";
    public static final String CHILD_TILED_VIEW_FREEBUSY = "getfreebusy";

    /**
     * Cached on first use by getFreeBusyModel, so all children and the display step share one
     * model instance.
     */
    private FreeBusyModel _fbModel = null;

    // Logger instance
    private static Logger _logger = null;

    // log messages
    private static final String CLASS_NAME = "FreeBusyTileView";

    static {
        // get logger for client class
        _logger = UWCLogger.getLogger("uwc.calclient");
    }

    public FreeBusyTileView(View parent, String name) {
        super(parent, name);
        // Caps a single display pass at 1000 tiles, that is, at most 1000 model rows.
        setMaxDisplayTiles(1000);
        // Calling the getter here pulls the model from the request context, so a request context
        // must already exist when this view is constructed.
        setPrimaryModel(getFreeBusyModel());
        registerChildren();
    }

    protected void registerChildren() {
        _logger.entering(CLASS_NAME, "registerChildren()");
        registerChild(CHILD_STATICTEXT_CALNAME, StaticTextField.class);
        registerChild(CHILD_TILED_VIEW_FREEBUSY, FreeBusyTimeSlotTileView.class);
        _logger.exiting(CLASS_NAME, "registerChildren()");
    }

    protected View createChild(String name) {
        _logger.entering(CLASS_NAME, "createChild()");

        // Binds the calendar-name text to the model field "calNameToDisplay" of the current row.
        if (name.equals(CHILD_STATICTEXT_CALNAME)) {
            StaticTextField stf =
                new StaticTextField(this,
                    getFreeBusyModel(),
                    CHILD_STATICTEXT_CALNAME,
                    "calNameToDisplay",
                    "",
                    null);
            _logger.exiting(CLASS_NAME, "createChild()");
            return stf;
        } else if (name.equals(CHILD_TILED_VIEW_FREEBUSY)) {
            return new FreeBusyTimeSlotTileView(this,
                    CHILD_TILED_VIEW_FREEBUSY,"freebusytimeslot");
        }

        // Names not registered above yield no child.
        return null;
    }

    public void beginDisplay(DisplayEvent event)
        throws ModelControlException {
        _logger.entering(CLASS_NAME, "beginDisplay()");

        if (getPrimaryModel() == null) {
            throw new ModelControlException("Primary model is null");
        }

        // After the superclass setup, the model is retrieved with the fetch-free-busy context. The
        // tile index is then reset, so tiling starts at the first row of the freshly fetched data.
        super.beginDisplay(event);

        UpdateCalendarView uv = null;

        //Context to fetch free busy information
        CalendarExecutionModelContext context = new CalendarExecutionModelContext(CalendarExecutionModelContext.FETCH_FREEBUSY_CONTEXT);

        // Fetch Free Busy information
        getFreeBusyModel().retrieve(context);

        if(_logger.isLoggable(Level.FINEST))
            _logger.finest("No of Rows in FreeBusyModel is :"+getFreeBusyModel().getSize());

        //reset the index of the tiles to 0
        resetTileIndex();

        _logger.exiting(CLASS_NAME, "beginDisplay()");
    }


    /**
     * Lazily looks up the model by class and the instance name "calfreebusy", then caches it for
     * later calls.
     */
    private FreeBusyModel getFreeBusyModel() {

        if (null != _fbModel) {
            return _fbModel;
        }
        // Get the model from ModelManager
        _fbModel = (FreeBusyModel) getRequestContext().getModelManager().getModel(FreeBusyModel.class,"calfreebusy");

        return _fbModel;
    }
}
