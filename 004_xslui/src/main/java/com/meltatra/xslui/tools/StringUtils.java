package com.meltatra.xslui.tools;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.StringTokenizer;

/**
 * String helpers of the XSL UI tools.
 */
public final class StringUtils {

  private StringUtils() {
  }

  /**
   * Replaces every occurrence of from in s by to, left to right; replaced text is not searched
   * again. A null or empty from leaves s unchanged.
   */
  public static String replaceSubstring(String s, String from, String to) {
    if (s == null || from == null || from.length() == 0) {
      return s;
    }
    return s.replace(from, to);
  }

  /**
   * Decodes a base64 text (the payload of an HTTP Basic authorization header) into a string.
   */
  public static String b64Decode(String s) {
    return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
  }

  /**
   * Splits a comma separated list ("b1,b2") into its items; empty items are dropped.
   * Returns null for null.
   */
  public static String[] stringToStringArray(String s) {
    if (s == null) {
      return null;
    }
    StringTokenizer st = new StringTokenizer(s, ",");
    String[] result = new String[st.countTokens()];
    for (int i = 0; i < result.length; i++) {
      result[i] = st.nextToken().trim();
    }
    return result;
  }
}
