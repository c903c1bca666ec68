/*
 * Execution context for a mail filter model that adds string names for the edit, new, fetch and
 * create-filter-condition operations to the inherited base context.
 */
package com.sun.uwc.common.model;

import com.meltatra.jato.model.ModelExecutionContextBase;

public  class MailFilterModelExecutionContext extends ModelExecutionContextBase {

    public static String OPERATION_RETRIEVE_EDIT        = "edit";
    public static String OPERATION_RETRIEVE_NEW         = "new";
    public static String OPERATION_FETCH_TILE_DATA      = "fetch";
    public static String OPERATION_CREATE_FILTER_CONDITION      = "createFilterCondition";
    
    public MailFilterModelExecutionContext() {
    }

    /**
     * Passes the given model name unchanged to the base context constructor.
     */
    public MailFilterModelExecutionContext(String mailfilterModelName) {
        super(mailfilterModelName);
    }
}
