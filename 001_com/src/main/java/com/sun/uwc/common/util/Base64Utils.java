package com.sun.uwc.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 decoding of the credentials of an HTTP Basic "Authorization" header.
 */
public class Base64Utils {

    /**
     * Decodes the base64 text (line breaks and characters outside the alphabet are skipped) and
     * reads the bytes as UTF-8, e.g. "Ym9iOnNlY3JldA==" gives "bob:secret".
     */
    public static String b64Decode(String s) {
        return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
    }
}
