package com.meltatra.jato.view;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.event.ChildContentDisplayEvent;
import com.meltatra.jato.view.event.ChildDisplayEvent;

import javax.servlet.http.HttpServletRequest;

/**
 * A view holding named child views. It maps request parameters into its
 * children and takes part in the display of its children.
 */
public interface ContainerView extends View {

    View getChild(String name);

    void mapRequestParameters(HttpServletRequest request) throws ModelControlException;

    boolean beginChildDisplay(ChildDisplayEvent event) throws ModelControlException;

    String endChildDisplay(ChildContentDisplayEvent event) throws ModelControlException;
}
