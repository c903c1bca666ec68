package com.meltatra.jato.view;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Tree state held in a map from node id (as the page shows it, a string)
 * to <code>Boolean</code>; kept in the session between requests.
 */
public class SimpleTreeViewStateData implements TreeViewStateData, Serializable {

    private HashMap expandedNodes;

    public SimpleTreeViewStateData(HashMap expandedNodes) {
        this.expandedNodes = expandedNodes;
    }

    public boolean isNodeExpanded(Object nodeId) {
        return Boolean.TRUE.equals(expandedNodes.get(String.valueOf(nodeId)));
    }

    public void setNodeExpanded(Object nodeId, boolean expanded) {
        expandedNodes.put(String.valueOf(nodeId), Boolean.valueOf(expanded));
    }
}
