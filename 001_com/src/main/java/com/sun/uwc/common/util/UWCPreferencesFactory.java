/*
 * Hooks UWCPreferences into PreferencesFactory; every call returns a fresh root that shares no
 * nodes or settings with other roots.
 */
package com.sun.uwc.common.util;

import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

public class UWCPreferencesFactory implements PreferencesFactory {

    public Preferences userRoot() {
        return UWCPreferences.userRoot();
    }

    public Preferences systemRoot() {
        return UWCPreferences.systemRoot();
    }
}
