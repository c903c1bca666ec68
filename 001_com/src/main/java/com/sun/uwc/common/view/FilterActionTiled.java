/*
 * Fills a tiled view with one row per action of the current mail filter, showing a mapped command
 * and its argument. The filter comes from the enclosing MailPreferencesSieveViewBean. The
 * constructor registers the two text children and makes the default model the primary dataset.
 * beginDisplay then sizes that model to the action count and writes each row through indexed child
 * access. When there is no current filter, or it has no actions, both fields are blanked and the
 * model is not resized.
 */
package com.sun.uwc.common.view;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.DatasetModel;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.BasicDisplayField;
import com.meltatra.jato.view.DisplayField;
import com.meltatra.jato.view.RequestHandlingTiledViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.DisplayEvent;
import com.sun.uwc.MailPreferencesSieveViewBean;
import com.sun.uwc.common.model.FilterAction;
import com.sun.uwc.common.model.FilterRecord;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.util.logging.Logger;

public class FilterActionTiled extends RequestHandlingTiledViewBase {
    /*
     * <pre>
     * The following table gives the HTML equivalent of the child views
     *     View Name             HTML Equivalent
     *     cmd                  <% VALUE %> in a <TEXT> tag
     *     arg                  <% VALUE %> in a <TEXT> tag
     * </pre>
     */
    public static final String CHILD_CMD = "cmd";
    public static final String CHILD_ARG = "arg";

    /**
     * Shared by every instance; the shown code uses it only to log a missing filter and the mobile
     * index.
     */
    private static final Logger _logger=UWCLogger.getLogger("uwc");


    /**
     * Refreshed at each beginDisplay and handed to UWCUtils.mapCommandName for every row.
     */
    private RequestContext _requestContext;

    public FilterActionTiled(View parent, String name) {
        super(parent, name);
        registerChildren();
        // The primary model has to be set here, because beginDisplay throws ModelControlException
        // when it is null.
        setPrimaryModel((DatasetModel)getDefaultModel());
    }

    private void registerChildren() {
        registerChild(CHILD_CMD, BasicDisplayField.class);
        registerChild(CHILD_ARG, BasicDisplayField.class);
    }

    /**
     * Creates the command and argument display fields with placeholder values.
     */
    protected View createChildReserved(String name) {
        View child=null;

        if (name.equals(CHILD_CMD)) {
            BasicDisplayField basicdisplayfieldCommand = new BasicDisplayField(this, CHILD_CMD);
            // These placeholder values are overwritten per tile in beginDisplay, or cleared when
            // there are no actions.
            basicdisplayfieldCommand.setValue("CMD");
            child = (View)basicdisplayfieldCommand;
        } else if (name.equals(CHILD_ARG)) {
            BasicDisplayField basicdisplayfieldArg = new BasicDisplayField(this, CHILD_ARG);
            basicdisplayfieldArg.setValue("ARG");
            child = (View)basicdisplayfieldArg;
        } else {
            child = super.createChildReserved(name);
        }
        return(child);
    }

    public void beginDisplay(DisplayEvent event)
    throws ModelControlException {

        super.beginDisplay(event);

        if (getPrimaryModel() == null) {
            throw new ModelControlException("Primary model is null");
        }
        _requestContext = getRequestContext();

        // The parent view bean must be a MailPreferencesSieveViewBean; any other parent fails this
        // cast with ClassCastException.
        MailPreferencesSieveViewBean vb = (
        MailPreferencesSieveViewBean)getParentViewBean();
		FilterRecord currentFilter = vb.getCurrentFilter();
		vb.getModel();

		int numActions = 0;
		if (currentFilter != null) {
			numActions = currentFilter.getNumActions();
		} else {
        	_logger.info("Error:faTile:current filter null");
        }

		// Zero covers both a null filter and an empty one; the fields are cleared so the CMD/ARG
		// placeholders are never rendered.
		if (numActions == 0) {
        	((DisplayField)getChild(CHILD_CMD)).setValue("");
			((DisplayField)getChild(CHILD_ARG)).setValue("");
			resetTileIndex();
			return;
		}

        // The model size sets how many tiles exist, so it must be set before the indexed getChild
        // calls below.
        getPrimaryModel().setSize(numActions);
        FilterAction actions[] = null;

        if (currentFilter != null) {
        	actions = currentFilter.getActionList();
        }
		String val = "";
        int mobileIndex = -1;
        if (currentFilter != null) {
            mobileIndex = currentFilter.getMobileIndex();
        }
		//Derive the command and argument for each filter action
		if (currentFilter != null) {
    		_logger.info("faTile:mobile index for "+currentFilter.getName()+
                        "="+mobileIndex);
        }
		
		// numActions is only positive when currentFilter is non-null, so actions is set here. With
		// three actions and mobileIndex 1, only row 1 is mapped with the flag true; mobileIndex
		// stays -1 without a filter, so no row would be flagged.
		for (int i = 0; i < numActions; i++) {
			val =
			UWCUtils.mapCommandName(_requestContext, actions[i],
								  (i==mobileIndex));
        	((DisplayField)getChild(CHILD_CMD,
								i)).setValue(val);
			// The argument is shown only when the command maps to a non-empty name; otherwise the
			// empty val is reused, so the whole row stays blank.
			if (val.length() > 0) {
				val = actions[i].getArgument();
			}
				
			((DisplayField)getChild(CHILD_ARG,
								i)).setValue(val);
		}
		// Returns the tile cursor to its start after the indexed writes, so rendering begins at
		// the first row.
		resetTileIndex();
    }

}
