/*
 * Checked exception for a failed design action, wrapping the stored-node failure as its cause.
 */
package com.meltatra.jato.component.design;

import com.meltatra.jato.component.design.objmodel.StoredObjectNodeException;

/**
 * A design action failed.
 */
public class DesignActionException extends Exception {
    public DesignActionException(StoredObjectNodeException cause) {
        super(cause);
    }
}
