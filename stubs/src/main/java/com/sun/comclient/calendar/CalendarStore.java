/*
 * Stand-in for the calendar server and its client library: the store of a session. There is no
 * network: connect() marks the store connected and registers the acting user; the calendars live
 * in the process (see ICalendar). Calendars export to and import from iCalendar text or a
 * plain XML form of it.
 */
package com.sun.comclient.calendar;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Subclasses supply calendar(), and every touch of the shared static CALENDARS and ITEMS maps of
 * ICalendar happens while holding the CALENDARS lock. session must already be set, as
 * CalendarSession does when it builds the store. connect then needs a cal.proxyauth user, and it
 * and openCalendar make sure that user's default calendar exists before ids are resolved through
 * ICalendar.resolve. Export writes a VCALENDAR of all items, or only those with an occurrence in
 * the given range, and xml() can recast it as XML. Import turns such XML back into text through
 * ics() and refuses input whose first line, BOM aside, is not BEGIN:VCALENDAR. It then parses the
 * items with CalendarComponent.read, skips those with no UID or outside the range, and replaces
 * any item matched by override before appending.
 */
public abstract class CalendarStore implements Serializable {

    private static final String CALENDAR = "text/calendar";
    private static final String XML = "text/xml";

    CalendarSession session;
    private boolean connected;

    /** The store's handle on calendar calid, opened as id. */
    protected abstract ICalendar calendar(String id, String calid);

    public void connect(String host, int port) throws CalendarStoreException {
        if (session.user() == null) {
            throw new CalendarStoreException("no user to act for (cal.proxyauth)");
        }
        synchronized (ICalendar.CALENDARS) {
            ICalendar.ensure(session.user(), session.domain());
        }
        connected = true;
    }

    public void disconnect() throws CalendarStoreException {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public CalendarSession getSession() {
        return session;
    }

    /** The acting user's default calendar, made on first use. */
    public ICalendar openCalendar() {
        synchronized (ICalendar.CALENDARS) {
            ICalendar.ensure(session.user(), session.domain());
            return calendar(session.user(), ICalendar.resolve(session.user(), session.domain()));
        }
    }

    /** A calendar by id, "user:name" or "mailto:address". */
    public ICalendar openCalendar(String id) throws CalendarException, CalendarStoreException {
        synchronized (ICalendar.CALENDARS) {
            String calid = ICalendar.resolve(id, session.domain());
            if (calid == null) {
                throw new CalendarStoreException("no calendar " + id);
            }
            return calendar(id, calid);
        }
    }

    /** Nothing to give back: an opened calendar stays usable. */
    public void closeCalendar(ICalendar c) throws CalendarException, CalendarStoreException {
    }

    public void closeCalendar(String id) throws CalendarException, CalendarStoreException {
    }

    public void createCalendar(String name) throws CalendarStoreException, OperationNotSupportedException {
        createCalendar(name, new Properties());
    }

    /** Creates calendar "user:name" of the acting user with the given properties (as for setCalProps). */
    public void createCalendar(String name, Properties p) throws CalendarStoreException, OperationNotSupportedException {
        if (name == null || name.length() == 0 || name.indexOf(':') >= 0) {
            throw new CalendarStoreException("bad calendar name " + name);
        }
        String calid = session.user() + ":" + name;
        synchronized (ICalendar.CALENDARS) {
            if (ICalendar.resolve(calid, session.domain()) != null) {
                throw new CalendarStoreException("calendar " + calid + " exists");
            }
            ICalendar.create(calid, session.user(), name, p);
        }
    }

    public void deleteCalendar(String id) throws CalendarStoreException, OperationNotSupportedException {
        synchronized (ICalendar.CALENDARS) {
            String calid = ICalendar.resolve(id, session.domain());
            if (calid == null || !ICalendar.owner((Properties) ICalendar.CALENDARS.get(calid), session.user(), true)) {
                throw new CalendarStoreException("no calendar " + id + " of " + session.user());
            }
            ICalendar.CALENDARS.remove(calid);
            ICalendar.ITEMS.remove(calid);
        }
    }

    /** The calendars the acting user owns. */
    public ICalendar[] getCalendars() throws CalendarStoreException, OperationNotSupportedException {
        return find(null, null);
    }

    /** Calendars whose id, name or primary owner (each when its key is "1") holds the filter text. */
    public ICalendar[] searchCalendars(String filter, Properties p) throws CalendarStoreException, OperationNotSupportedException {
        return find(filter == null ? "" : filter.replace("*", "").toLowerCase(), p);
    }

    private ICalendar[] find(String filter, Properties p) {
        List out = new ArrayList();
        synchronized (ICalendar.CALENDARS) {
            for (Iterator i = ICalendar.CALENDARS.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                Properties c = (Properties) e.getValue();
                String[] fields = {"calid", (String) e.getKey(), "name", c.getProperty("NAME"), "primaryOwner", c.getProperty("PRIMARY-OWNER")};
                boolean hit = filter == null && ICalendar.owner(c, session.user(), true);
                for (int k = 0; filter != null && !hit && k < fields.length; k += 2) {
                    hit = "1".equals(p.getProperty(fields[k])) && fields[k + 1] != null && fields[k + 1].toLowerCase().indexOf(filter) >= 0;
                }
                if (hit) {
                    out.add(calendar((String) e.getKey(), (String) e.getKey()));
                }
            }
        }
        return (ICalendar[]) out.toArray(new ICalendar[out.size()]);
    }

    /** The calendar's items (those in [start, end] when given) as text/calendar or text/xml. */
    public BufferedReader exportCalendar(String id, DateTime start, DateTime end, String format) throws CalendarStoreException, OperationNotSupportedException {
        if (!CALENDAR.equalsIgnoreCase(format) && !XML.equalsIgnoreCase(format)) {
            throw new OperationNotSupportedException("no export to " + format);
        }
        StringBuffer b = new StringBuffer("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//in-process calendar store//EN\r\n");
        ICalendar cal = open(id);
        synchronized (ICalendar.CALENDARS) {
            List l = (List) ICalendar.ITEMS.get(cal.calid);
            for (Iterator i = l.iterator(); i.hasNext();) {
                CalendarComponent c = (CalendarComponent) i.next();
                if (start == null || end == null || !cal.occurrences(l, c, start.getTimeInMillis(), end.getTimeInMillis()).isEmpty()) {
                    b.append(c.ics());
                }
            }
        }
        String ics = b.append("END:VCALENDAR\r\n").toString();
        return new BufferedReader(new StringReader(XML.equalsIgnoreCase(format) ? xml(ics) : ics));
    }

    public void importCalendar(String id, String format, InputStream in) throws CalendarStoreException, OperationNotSupportedException {
        importCalendar(id, null, null, format, in);
    }

    /** Adds the items of the text (those in [start, end] when given); an item with the same UID is replaced; text that is not iCalendar is refused. */
    public void importCalendar(String id, DateTime start, DateTime end, String format, InputStream in) throws CalendarStoreException, OperationNotSupportedException {
        if (!CALENDAR.equalsIgnoreCase(format) && !XML.equalsIgnoreCase(format)) {
            throw new OperationNotSupportedException("no import from " + format);
        }
        ICalendar cal = open(id);
        List items;
        try {
            if (XML.equalsIgnoreCase(format)) {
                StringBuffer b = new StringBuffer();
                ics(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement(), b);
                in = new ByteArrayInputStream(b.toString().getBytes("UTF-8"));
            }
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            if (!"BEGIN:VCALENDAR".equalsIgnoreCase(String.valueOf(r.readLine()).replace("\uFEFF", "").trim())) {
                throw new CalendarStoreException("no iCalendar data");
            }
            items = CalendarComponent.read(r, cal);
        } catch (Exception e) {
            throw new CalendarStoreException("cannot read " + format + ": " + e);
        }
        synchronized (ICalendar.CALENDARS) {
            List l = (List) ICalendar.ITEMS.get(cal.calid);
            for (Iterator i = items.iterator(); i.hasNext();) {
                CalendarComponent c = (CalendarComponent) i.next();
                if (c.props.get("UID") == null || start != null && end != null
                        && cal.occurrences(l, c, start.getTimeInMillis(), end.getTimeInMillis()).isEmpty()) {
                    continue;
                }
                l.remove(ICalendar.override(l, (String) c.props.get("UID"), (DateTime) c.props.get("RECURRENCE-ID")));
                l.add(c);
            }
        }
    }

    private ICalendar open(String id) throws CalendarStoreException {
        try {
            return openCalendar(id);
        } catch (CalendarException e) {
            throw new CalendarStoreException(e.getMessage());
        }
    }

    /** iCalendar text as XML: a component is an element, a property an element with its parameters as attributes. */
    private static String xml(String ics) {
        StringBuffer b = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<iCalendar>\n");
        String[] lines = ics.split("\r\n");
        for (int i = 0; i < lines.length; i++) {
            String[] p = ICal.split(lines[i]);
            if (p == null) {
                continue;
            } else if (p[0].equals("BEGIN") || p[0].equals("END")) {
                b.append(p[0].equals("END") ? "</" : "<").append(p[2].toLowerCase()).append(">\n");
                continue;
            }
            b.append('<').append(p[0].toLowerCase());
            for (Iterator j = ICal.params(p[1]).entrySet().iterator(); j.hasNext();) {
                Map.Entry e = (Map.Entry) j.next();
                b.append(' ').append(((String) e.getKey()).toLowerCase()).append("=\"").append(text((String) e.getValue())).append('"');
            }
            b.append('>').append(text(p[2])).append("</").append(p[0].toLowerCase()).append(">\n");
        }
        return b.append("</iCalendar>\n").toString();
    }

    private static String text(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The iCalendar text of the XML that xml() writes. */
    private static void ics(Element e, StringBuffer b) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            String name = ((Element) n).getTagName().toUpperCase();
            boolean component = false;
            for (Node k = n.getFirstChild(); k != null; k = k.getNextSibling()) {
                component |= k instanceof Element;
            }
            if (component) {
                b.append("BEGIN:").append(name).append(ICal.CRLF);
                ics((Element) n, b);
                b.append("END:").append(name).append(ICal.CRLF);
            } else {
                Map params = new LinkedHashMap();
                NamedNodeMap a = n.getAttributes();
                for (int i = 0; i < a.getLength(); i++) {
                    params.put(a.item(i).getNodeName().toUpperCase(), a.item(i).getNodeValue());
                }
                b.append(name).append(ICal.params(params)).append(':').append(n.getTextContent()).append(ICal.CRLF);
            }
        }
    }
}
