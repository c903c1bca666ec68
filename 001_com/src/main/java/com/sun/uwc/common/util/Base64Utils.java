package com.sun.uwc.common.util;

import com.meltatra.xslui.tools.StringUtils;

/**
 * Base64 decoding of the credentials of an HTTP Basic "Authorization" header.
 */
public class Base64Utils {

    /**
     * Decodes the base64 text as the address book's auth filters do (StringUtils.b64Decode), e.g.
     * "Ym9iOnNlY3JldA==" gives "bob:secret".
     */
    public static String b64Decode(String s) {
        return StringUtils.b64Decode(s);
    }
}
