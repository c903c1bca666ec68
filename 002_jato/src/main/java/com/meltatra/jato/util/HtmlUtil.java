package com.meltatra.jato.util;

/**
 * Escaping of text written into HTML pages.
 */
public class HtmlUtil {
    /**
     * Escapes the characters that have a meaning in HTML (&amp;, &lt;, &gt; and the double quote),
     * so the text shows as written. A null text gives null.
     */
    public static String escape(String text) {
        if (text == null) {
            return null;
        }
        NonSyncStringBuffer buf = new NonSyncStringBuffer(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Escapes the double quotes of a value written into a double-quoted HTML attribute. A null
     * value gives an empty string.
     */
    public static String escapeQuotes(Object value) {
        if (value == null) {
            return "";
        }
        return StringTokenizer2.replace(value.toString(), "\"", "&quot;");
    }
}
