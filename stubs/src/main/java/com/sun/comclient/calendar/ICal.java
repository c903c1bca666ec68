/*
 * Stand-in for the calendar server and its client library: iCalendar (RFC 2445) content lines,
 * split into name, parameters and value, with text escaping and line unfolding.
 */
package com.sun.comclient.calendar;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ICal {

    static final String CRLF = "\r\n";

    private ICal() {
    }

    /** NAME;P=V;...:value as {upper-case NAME, "P=V;...", value}; null when there is no ':'. */
    static String[] split(String line) {
        int name = -1;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && (c == ';' || c == ':') && name < 0) {
                name = i;
            }
            if (!quoted && c == ':') {
                String params = name < i ? line.substring(name + 1, i) : "";
                return new String[] {line.substring(0, name).toUpperCase(), params, line.substring(i + 1)};
            }
        }
        return null;
    }

    /** "P=V;Q=\"x:y\"" as an ordered map of upper-case names to unquoted values. */
    static Map params(String params) {
        Map m = new LinkedHashMap();
        for (String p : params.split(";(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            int eq = p.indexOf('=');
            if (eq > 0) {
                m.put(p.substring(0, eq).toUpperCase(), p.substring(eq + 1).replace("\"", ""));
            }
        }
        return m;
    }

    /** The map as ";P=V..." with values quoted where they hold ':', ';' or ','. */
    static String params(Map m) {
        StringBuffer b = new StringBuffer();
        for (Iterator i = m.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String v = (String) e.getValue();
            boolean quote = v.indexOf(':') >= 0 || v.indexOf(';') >= 0 || v.indexOf(',') >= 0;
            b.append(';').append(e.getKey()).append('=').append(quote ? "\"" + v + "\"" : v);
        }
        return b.toString();
    }

    static String escape(String s) {
        return s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r", "")
                .replace("\n", "\\n");
    }

    static String unescape(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                b.append(c == 'n' || c == 'N' ? '\n' : c);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** The content lines of a stream, folded lines joined. */
    static List unfold(BufferedReader in) throws IOException {
        List lines = new ArrayList();
        for (String l = in.readLine(); l != null; l = in.readLine()) {
            if ((l.startsWith(" ") || l.startsWith("\t")) && !lines.isEmpty()) {
                lines.set(lines.size() - 1, lines.get(lines.size() - 1) + l.substring(1));
            } else {
                lines.add(l);
            }
        }
        return lines;
    }
}
