package com.meltatra.jato.model;

import com.meltatra.jato.component.SimpleComponentInfo;

/**
 * Base of the design-time infos of model components, with the lookup of their texts in the
 * resource bundle of the package of a class (see SimpleComponentInfo.getResourceString).
 */
public class ModelComponentInfoSupport extends SimpleComponentInfo {
    /** A label (display name, caption) by key, or the default. */
    public static String labelValue(Class clazz, String key, String defaultValue) {
        return getResourceString(clazz, key, defaultValue);
    }

    /** A plain text by key, or the default. */
    public static String textValue(Class clazz, String key, String defaultValue) {
        return getResourceString(clazz, key, defaultValue);
    }

    /** A message pattern (for MessageFormat) by key, or the default. */
    public static String messageValue(Class clazz, String key, String defaultValue) {
        return getResourceString(clazz, key, defaultValue);
    }
}
