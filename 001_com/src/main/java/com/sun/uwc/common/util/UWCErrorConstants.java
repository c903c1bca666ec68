package com.sun.uwc.common.util;

/** <p>This interface holds the constants related to errors and fatal
    errors in UWC.
    *
    */

public interface UWCErrorConstants
{
    /**
     * Codes are grouped by range: 1000 unknown, 2000 warnings, 3000 information.
     */
    public static final int UWC_NO_ERROR 			= 0;
    public static final int UWC_UNKNOWN_ERROR 			= 1000;
    public static final int UWC_MISCONFIG                       = 1;
    public static final int UWC_COMMON_WARNING 			= 2000;
    public static final int UWC_COMMON_INFORMATION 		= 3000;
}
