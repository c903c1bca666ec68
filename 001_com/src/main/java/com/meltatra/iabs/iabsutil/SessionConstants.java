package com.meltatra.iabs.iabsutil;

/**
 * Keys for session attributes. PSTORE carries the package prefix so it cannot clash with other
 * attributes in the same session.
 */
public interface SessionConstants  {

    // Session attributes used in the adressbook servlet
    public final static String PSTORE                      = "com.meltatra.iabs.pstore";
    public final static String AB_PREF_INITIALIZED         = "sunAbInitialized";
}
