package com.meltatra.jato.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a string at a delimiter string (not a set of delimiter characters, as
 * java.util.StringTokenizer does), and replaces substrings.
 */
public class StringTokenizer2 {
    private final String[] tokens;
    private int next = 0;

    /**
     * Tokenizes the text at each occurrence of the delimiter; the tokens are not trimmed.
     */
    public StringTokenizer2(String text, String delimiter) {
        tokens = tokenize(text, delimiter, false);
    }

    public boolean hasMoreTokens() {
        return next < tokens.length;
    }

    public String nextToken() {
        return tokens[next++];
    }

    /**
     * Returns the parts of the text between the occurrences of the delimiter, empty parts
     * included, each trimmed if asked. For example, ("a; b", ";", true) gives {"a", "b"}.
     */
    public static String[] tokenize(String text, String delimiter, boolean trim) {
        List result = new ArrayList();
        int start = 0;
        int index;
        while ((index = text.indexOf(delimiter, start)) != -1) {
            String token = text.substring(start, index);
            result.add(trim ? token.trim() : token);
            start = index + delimiter.length();
        }
        String token = text.substring(start);
        result.add(trim ? token.trim() : token);
        return (String[]) result.toArray(new String[result.size()]);
    }

    /**
     * Replaces every occurrence of token in text with replacement.
     */
    public static String replace(String text, String token, String replacement) {
        if (text == null || token.length() == 0) {
            return text;
        }
        return text.replace(token, replacement);
    }
}
