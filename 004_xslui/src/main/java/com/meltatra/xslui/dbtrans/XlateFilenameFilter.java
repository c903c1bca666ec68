/*
 * Accepts a file only when its name begins with "xlate-"; the directory is ignored.
 */
package com.meltatra.xslui.dbtrans;

import java.io.File;
import java.io.FilenameFilter;

public class XlateFilenameFilter implements FilenameFilter {
    private static final String prefix = "xlate-";

    public boolean accept(File dir, String name) {
        return name.startsWith(prefix);
    }
}
