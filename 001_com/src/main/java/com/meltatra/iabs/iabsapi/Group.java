package com.meltatra.iabs.iabsapi;

import org.w3c.dom.Element;

/**
 * A group entry (a &lt;group&gt; element). Its members are the entries whose memberofgroup holds
 * the group's entryID.
 */
public class Group extends Entry {

    public Group(Element groupElement) throws PStoreException {
        super(groupElement);
    }
}
