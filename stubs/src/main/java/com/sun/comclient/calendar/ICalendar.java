/*
 * Stand-in for the calendar server and its client library: one calendar of the in-process
 * server. All stores and the calls without a store share one registry of calendars: their
 * properties and their stored events and tasks (series whole, changed occurrences apart).
 * Fetches expand series into occurrences; an item organized here is copied into the calendars
 * of its attendees, and their replies update every copy.
 */
package com.sun.comclient.calendar;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public abstract class ICalendar implements Serializable {

    /** Owners read and write; everyone else may schedule and see free/busy time. */
    static final String DEFAULT_ACL = "@@o^a^rsf^g;@@o^c^wdeic^g;@@o^p^rw^g;@^a^sf^g;@^c^^g;@^p^r^g";
    private static final List KEYS = Arrays.asList(new String[] {"NAME", "DESCRIPTION", "PRIMARY-OWNER", "OWNERS", "TZID", "FB-INCLUDE", "ACCESS-CONTROL-ENTRY"});
    private static final List INPUT_KEYS = Arrays.asList(new String[] {"NAME", "desc", "PRIMARY-OWNER", "OWNERS", "TZID", "fbinclude", "acl"});

    /** The calendars of this process by id: their properties, and their stored items. */
    static final Map CALENDARS = new HashMap();
    static final Map ITEMS = new HashMap();
    /** The e-mail address of each user who has connected. */
    static final Map EMAILS = new HashMap();

    protected final CalendarStore store;
    /** The id as the calendar was opened, and the id it is registered under. */
    protected final String id;
    protected final String calid;

    protected ICalendar(CalendarStore store, String id, String calid) {
        this.store = store;
        this.id = id;
        this.calid = calid;
    }

    /**
     * The registered calendar that id names: the id itself, the same id with or without
     * "@domain" after the user, or for "mailto:address" the default calendar of that user.
     */
    static String resolve(String id, String domain) {
        if (id == null) {
            return null;
        } else if (id.toLowerCase().startsWith("mailto:")) {
            for (Iterator i = EMAILS.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                if (id.substring(7).equalsIgnoreCase((String) e.getValue()) && CALENDARS.containsKey(e.getKey())) {
                    return (String) e.getKey();
                }
            }
            return null;
        } else if (CALENDARS.containsKey(id)) {
            return id;
        }
        String user = id.indexOf(':') < 0 ? id : id.substring(0, id.indexOf(':'));
        String rest = id.substring(user.length());
        String other = user.indexOf('@') > 0 ? user.substring(0, user.indexOf('@')) + rest
                : domain == null ? null : user + "@" + domain + rest;
        return other != null && CALENDARS.containsKey(other) ? other : null;
    }

    /** Registers a user's e-mail (user@domain) and default calendar (id user) on first sight. */
    static void ensure(String user, String domain) {
        if (!EMAILS.containsKey(user)) {
            EMAILS.put(user, user.indexOf('@') > 0 || domain == null ? user : user + "@" + domain);
        }
        if (resolve(user, domain) == null) {
            create(user, user, user, new Properties());
        }
    }

    static void create(String calid, String owner, String name, Properties p) {
        Properties c = new Properties();
        c.setProperty("NAME", name);
        c.setProperty("PRIMARY-OWNER", owner);
        c.setProperty("OWNERS", owner);
        c.setProperty("FB-INCLUDE", "1");
        c.setProperty("ACCESS-CONTROL-ENTRY", DEFAULT_ACL);
        set(c, p);
        CALENDARS.put(calid, c);
        ITEMS.put(calid, new ArrayList());
    }

    /** Takes the known input keys (NAME, desc, PRIMARY-OWNER, OWNERS, TZID, fbinclude, acl); an empty value removes the property. */
    static void set(Properties c, Properties p) {
        for (Iterator i = p.keySet().iterator(); i.hasNext();) {
            String k = (String) i.next();
            int n = INPUT_KEYS.indexOf(k) >= 0 ? INPUT_KEYS.indexOf(k) : KEYS.indexOf(k);
            if (n >= 0 && p.getProperty(k).length() == 0) {
                c.remove(KEYS.get(n));
            } else if (n >= 0) {
                c.setProperty((String) KEYS.get(n), p.getProperty(k));
            }
        }
    }

    static boolean owner(Properties c, String user, boolean secondary) {
        return user != null && (user.equalsIgnoreCase(c.getProperty("PRIMARY-OWNER")) || secondary
                && Arrays.asList(c.getProperty("OWNERS", "").toLowerCase().split("[;, ]+")).contains(user.toLowerCase()));
    }

    /** Whether the access control entries grant everyone ("@") the right on the calendar or its items. */
    static boolean everyone(Properties c, String right) {
        boolean granted = false;
        String[] aces = c.getProperty("ACCESS-CONTROL-ENTRY", "").split(";");
        for (int i = 0; i < aces.length; i++) {
            String[] f = aces[i].split("\\^");
            if (f.length == 4 && f[0].equals("@") && (f[1].equals("a") || f[1].equals("c")) && f[2].indexOf(right) >= 0) {
                if (f[3].equals("d")) {
                    return false;
                }
                granted = true;
            }
        }
        return granted;
    }

    /** The e-mail of the user owning the calendar that calid names, or the mailto address. */
    static String email(String calid) {
        if (calid != null && calid.toLowerCase().startsWith("mailto:")) {
            return calid.substring(7);
        }
        String c = resolve(calid, null);
        return c == null ? null : (String) EMAILS.get(((Properties) CALENDARS.get(c)).getProperty("PRIMARY-OWNER"));
    }

    /** The registered id of calendar id for calls without a store, when everyone has the right. */
    protected static String open(String id, String right) throws CalendarException {
        synchronized (CALENDARS) {
            String c = resolve(id, null);
            if (c == null) {
                throw new CalendarException("no calendar " + id);
            } else if (right != null && !everyone((Properties) CALENDARS.get(c), right)) {
                throw new CalendarException("no access to calendar " + id);
            }
            return c;
        }
    }

    private Properties props() throws CalendarException {
        Properties p = (Properties) CALENDARS.get(calid);
        if (p == null) {
            throw new CalendarException("no calendar " + id);
        }
        return p;
    }

    private List items() throws CalendarException {
        props();
        return (List) ITEMS.get(calid);
    }

    public Properties getCalProps() throws CalendarException, OperationNotSupportedException {
        return calProps();
    }

    protected Properties calProps() throws CalendarException {
        synchronized (CALENDARS) {
            Properties p = (Properties) props().clone();
            p.setProperty("@@p", p.getProperty("PRIMARY-OWNER"));
            return p;
        }
    }

    public void setCalProps(Properties p) throws CalendarException, CalendarStoreException, OperationNotSupportedException {
        synchronized (CALENDARS) {
            set(props(), p);
        }
    }

    public String getCalID() {
        return id;
    }

    public String getDisplayName() throws CalendarException, OperationNotSupportedException {
        return props().getProperty("NAME");
    }

    public TimeZone getTimeZone() throws CalendarException, OperationNotSupportedException {
        return zone(null);
    }

    /** The zone a request prefers, else the calendar's, else the session's, else GMT. */
    private TimeZone zone(Properties request) throws CalendarException {
        String tz = request == null ? null
                : request.getProperty("cal.socs.preferredTimezone", request.getProperty("cal.preferredTimezone"));
        tz = tz != null ? tz : props().getProperty("TZID");
        return tz != null ? TimeZone.getTimeZone(tz) : store != null ? store.getSession().getTimeZone() : TimeZone.getTimeZone("GMT");
    }

    public boolean isUserTheOwner(String user) {
        return isUserTheOwner(user, true);
    }

    public boolean isUserTheOwner(String user, boolean secondary) {
        Properties p = (Properties) CALENDARS.get(calid);
        return p != null && owner(p, user, secondary);
    }

    public abstract VEvent createEvent();

    public abstract VTodo createTodo();

    public void deleteEvent(VEvent e, String modifier, boolean notify) throws CalendarException, CalendarStoreException {
        delete(e, modifier);
    }

    public void deleteTodo(VTodo t, String modifier, boolean notify) throws CalendarException, CalendarStoreException {
        delete(t, modifier);
    }

    protected String ownerEmail() throws CalendarException {
        return (String) EMAILS.get(props().getProperty("PRIMARY-OWNER"));
    }

    /**
     * Events (type 1), tasks (2) or both (3) in [start, end], in the zone the request prefers.
     * Series come as their occurrences, or whole when cal.socs.recurring is "true";
     * cal.socs.compstate keeps only the listed states (REQUEST-NEEDS-ACTION, REPLY-ACCEPTED, ...).
     */
    protected List fetch(DateTime start, DateTime end, Properties p, int type) throws CalendarException {
        synchronized (CALENDARS) {
            p = p == null ? new Properties() : p;
            List l = items();
            List out = new ArrayList();
            boolean whole = "true".equals(p.getProperty("cal.socs.recurring"));
            for (Iterator i = l.iterator(); i.hasNext();) {
                CalendarComponent c = (CalendarComponent) i.next();
                if ((type & (c instanceof VTodo ? 2 : 1)) == 0 || !state(c, p.getProperty("cal.socs.compstate"))
                        || whole && c.props.containsKey("RRULE") && c.props.containsKey("RECURRENCE-ID")) {
                    continue;
                }
                List found = occurrences(l, c, start.getTimeInMillis(), end.getTimeInMillis());
                if (whole && c.props.containsKey("RRULE") && !found.isEmpty()) {
                    found = Collections.singletonList(c);
                }
                for (Iterator j = found.iterator(); j.hasNext();) {
                    out.add(out((CalendarComponent) j.next(), p));
                }
            }
            Collections.sort(out, new Comparator() {
                public int compare(Object a, Object b) {
                    return Long.compare(start((CalendarComponent) a), start((CalendarComponent) b));
                }
            });
            return out;
        }
    }

    /** The item uid, or its occurrence rid (an ISO 8601 time; "0" or empty for the whole item). */
    protected List find(String uid, String rid, boolean todo, Properties p) throws CalendarException {
        synchronized (CALENDARS) {
            List l = items();
            CalendarComponent f = master(l, uid);
            if (f == null || f instanceof VTodo != todo) {
                throw new CalendarException("no item " + uid + " in " + id);
            }
            if (rid != null && rid.length() > 0 && !"0".equals(rid)) {
                DateTime r = time(rid);
                List found = occurrences(l, f, r.getTimeInMillis(), r.getTimeInMillis());
                f = override(l, uid, r);
                for (Iterator i = found.iterator(); f == null && i.hasNext();) {
                    CalendarComponent x = (CalendarComponent) i.next();
                    f = r.equals(x.props.get("RECURRENCE-ID")) ? x : null;
                }
                if (f == null) {
                    throw new CalendarException("no occurrence " + rid + " of " + uid);
                }
            }
            return Collections.singletonList(out(f, p));
        }
    }

    /** Items of a type in [start, end] (unbounded when null) that fit "ALL=text" or "CATEGORY=name". */
    protected List search(DateTime start, DateTime end, String filter, int type, Properties p) throws CalendarException {
        synchronized (CALENDARS) {
            List found = new ArrayList();
            if (start != null && end != null) {
                found = fetch(start, end, p, type);
            } else {
                for (Iterator i = items().iterator(); i.hasNext();) {
                    CalendarComponent c = (CalendarComponent) i.next();
                    if ((type & (c instanceof VTodo ? 2 : 1)) != 0) {
                        found.add(out(c, p));
                    }
                }
            }
            String key = filter == null || filter.indexOf('=') < 0 ? "" : filter.substring(0, filter.indexOf('='));
            String text = filter == null ? "" : filter.substring(filter.indexOf('=') + 1).toLowerCase();
            String[] fields = {"SUMMARY", "DESCRIPTION", "LOCATION"};
            boolean category = "CATEGORY".equalsIgnoreCase(key);
            for (Iterator i = found.iterator(); i.hasNext();) {
                CalendarComponent c = (CalendarComponent) i.next();
                boolean hit = filter == null;
                for (Iterator j = c.values("CATEGORIES").iterator(); !hit && j.hasNext();) {
                    String w = ((String) j.next()).toLowerCase();
                    hit = category ? w.equals(text) : w.indexOf(text) >= 0;
                }
                for (int k = 0; !hit && !category && k < fields.length; k++) {
                    hit = c.props.get(fields[k]) != null && ((String) c.props.get(fields[k])).toLowerCase().indexOf(text) >= 0;
                }
                if (!hit) {
                    i.remove();
                }
            }
            return found;
        }
    }

    /** Stores a new item (a UID is made when it has none) and invites its attendees. */
    protected void add(CalendarComponent c) throws CalendarException {
        synchronized (CALENDARS) {
            List l = items();
            if (c.props.get("UID") == null) {
                c.setID(UUID.randomUUID().toString());
            }
            String uid = (String) c.props.get("UID");
            if (master(l, uid) != null) {
                throw new CalendarException("item " + uid + " exists in " + id);
            }
            CalendarComponent x = c.copy(this, null);
            x.props.remove("METHOD");
            l.add(x);
            if (organizer(c)) {
                invite(uid);
            }
        }
    }

    /**
     * Applies a modify request (modifier THIS_INSTANCE with a RECURRENCE-ID for one occurrence,
     * else the whole item). METHOD REPLY is an attendee's answer: its status goes into every
     * copy. Otherwise the request's properties go into the item, and the organizer's change to
     * the attendees' copies.
     */
    protected void modify(CalendarComponent d, String modifier) throws CalendarException {
        synchronized (CALENDARS) {
            List l = items();
            String uid = (String) d.props.get("UID");
            CalendarComponent m = master(l, uid);
            if (m == null) {
                throw new CalendarException("no item " + uid + " in " + id);
            }
            DateTime rid = "THIS_INSTANCE".equals(modifier) && m.props.containsKey("RRULE") ? d.time("RECURRENCE-ID") : null;
            if ("REPLY".equals(d.props.get("METHOD"))) {
                reply(d, uid, rid);
                return;
            }
            if (rid == null && d.changes.contains("RRULE")) {
                for (Iterator i = l.iterator(); i.hasNext();) {
                    CalendarComponent c = (CalendarComponent) i.next();
                    if (uid.equals(c.props.get("UID")) && c.props.containsKey("RECURRENCE-ID")) {
                        i.remove();
                    }
                }
                m.props.remove("EXDATE");
            }
            DateTime first = null;
            long shift = 0;
            if (rid == null && m.props.containsKey("RRULE") && d.props.containsKey("DTSTART")) {
                // The series keeps its first day: the request gives the time of day and the length.
                first = d.getStart();
                DateTime day = m.getStart();
                day.setTimeZone(first.getTimeZone());
                first.setDate(day.getYear(), day.getMonth(), day.getDay());
                shift = first.getTimeInMillis() - day.getTimeInMillis();
            }
            (rid == null ? m : instance(l, m, rid)).merge(d);
            for (Iterator i = l.iterator(); first != null && i.hasNext();) {
                // Excluded and changed occurrences move with the series.
                CalendarComponent c = (CalendarComponent) i.next();
                List times = !uid.equals(c.props.get("UID")) ? Collections.EMPTY_LIST
                        : c == m ? c.values("EXDATE") : Collections.singletonList(c.props.get("RECURRENCE-ID"));
                for (Iterator j = times.iterator(); j.hasNext();) {
                    DateTime t = (DateTime) j.next();
                    t.setTimeInMillis(t.getTimeInMillis() + shift);
                }
            }
            if (first != null) {
                m.move(m.getStart(), first);
            }
            if (organizer(m)) {
                invite(uid);
            }
        }
    }

    private void reply(CalendarComponent d, String uid, DateTime rid) throws CalendarException {
        if (d.values("ATTENDEE").isEmpty()) {
            throw new CalendarException("the reply names no attendee");
        }
        Attendee a = (Attendee) d.values("ATTENDEE").get(0);
        for (Iterator i = ITEMS.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            List l = (List) e.getValue();
            CalendarComponent m = master(l, uid);
            CalendarComponent t = m == null ? null : rid == null ? m : instance(l, m, rid);
            Attendee s = t == null ? null : t.attendee(a.getValue());
            if (s != null) {
                s.setParticipantStatus(a.getParticipantStatus());
                s.setRSVPRequired(a.isRSVPRequired());
            }
            if (t != null && d.props.containsKey("COMMENT")) {
                t.props.put("COMMENT", new ArrayList(d.values("COMMENT")));
            }
            if (t != null && calid.equals(e.getKey()) && d.changes.contains("VALARM")) {
                if (d.props.containsKey("VALARM")) {
                    t.props.put("VALARM", d.props.get("VALARM"));
                } else {
                    t.props.remove("VALARM");
                }
            }
        }
    }

    /** Removes an item, or with THIS_INSTANCE one occurrence; the organizer's removal reaches every copy. */
    void delete(CalendarComponent d, String modifier) throws CalendarException {
        synchronized (CALENDARS) {
            String uid = (String) d.props.get("UID");
            CalendarComponent m = master(items(), uid);
            if (m == null) {
                throw new CalendarException("no item " + uid + " in " + id);
            }
            DateTime rid = "THIS_INSTANCE".equals(modifier) && m.props.containsKey("RRULE") ? d.time("RECURRENCE-ID") : null;
            Collection lists = organizer(m) ? ITEMS.values() : Collections.singletonList(items());
            for (Iterator i = lists.iterator(); i.hasNext();) {
                List l = (List) i.next();
                CalendarComponent x = master(l, uid);
                for (Iterator j = l.iterator(); x != null && j.hasNext();) {
                    CalendarComponent c = (CalendarComponent) j.next();
                    if (uid.equals(c.props.get("UID")) && (rid == null || rid.equals(c.props.get("RECURRENCE-ID")))) {
                        j.remove();
                    }
                }
                if (x != null && rid != null) {
                    x.add("EXDATE", rid.clone());
                }
            }
        }
    }

    /** Events where this calendar is an attendee, not the organizer, and has not answered. */
    protected int invitations() throws CalendarException {
        synchronized (CALENDARS) {
            int n = 0;
            for (Iterator i = items().iterator(); i.hasNext();) {
                CalendarComponent c = (CalendarComponent) i.next();
                Attendee me = c.attendee(calid);
                n += !c.props.containsKey("RECURRENCE-ID") && !organizer(c) && me != null
                        && "NEEDS-ACTION".equals(me.getParticipantStatus()) ? 1 : 0;
            }
            return n;
        }
    }

    /** The merged busy periods in [start, end]: opaque events this calendar has not declined. */
    protected FreeBusy[] freeBusy(DateTime start, DateTime end, Properties p) throws CalendarException {
        synchronized (CALENDARS) {
            long from = start.getTimeInMillis();
            long to = end.getTimeInMillis();
            List l = items();
            List busy = new ArrayList();
            for (Iterator i = l.iterator(); i.hasNext();) {
                CalendarComponent c = (CalendarComponent) i.next();
                if (!(c instanceof VEvent) || "TRANSPARENT".equals(c.props.get("TRANSP"))) {
                    continue;
                }
                for (Iterator j = occurrences(l, c, from, to).iterator(); j.hasNext();) {
                    CalendarComponent x = (CalendarComponent) j.next();
                    Attendee me = x.attendee(calid);
                    long s = x.getStart().getTimeInMillis();
                    if (me == null || !"DECLINED".equals(me.getParticipantStatus())) {
                        busy.add(new long[] {Math.max(s, from), Math.min(x.getEnd() == null ? s : x.getEnd().getTimeInMillis(), to)});
                    }
                }
            }
            Collections.sort(busy, new Comparator() {
                public int compare(Object a, Object b) {
                    return Long.compare(((long[]) a)[0], ((long[]) b)[0]);
                }
            });
            List out = new ArrayList();
            long[] last = null;
            TimeZone tz = zone(p);
            for (Iterator i = busy.iterator(); i.hasNext();) {
                long[] b = (long[]) i.next();
                if (last != null && b[0] <= last[1]) {
                    last[1] = Math.max(last[1], b[1]);
                } else {
                    out.add(last = b);
                }
            }
            FreeBusy[] fb = new FreeBusy[out.size()];
            for (int i = 0; i < fb.length; i++) {
                DateTime s = new DateTime(tz);
                DateTime e = new DateTime(tz);
                s.setTimeInMillis(((long[]) out.get(i))[0]);
                e.setTimeInMillis(((long[]) out.get(i))[1]);
                fb[i] = new FreeBusy(s, e, "BUSY");
            }
            return fb;
        }
    }

    /** The start (for a task without one its due time) in millis, for ordering. */
    private static long start(CalendarComponent c) {
        DateTime d = c.getStart() != null ? c.getStart() : c.getEnd();
        return d == null ? Long.MAX_VALUE : d.getTimeInMillis();
    }

    /** Whether an item falls in [from, to]: an event overlaps it; a task is due in it, or is open and overdue or undated. */
    private static boolean within(CalendarComponent c, long from, long to) {
        DateTime s = c.getStart();
        DateTime e = c.getEnd();
        if (c instanceof VTodo) {
            boolean open = !"COMPLETED".equals(c.props.get("STATUS")) && !"100".equals(c.props.get("PERCENT-COMPLETE"));
            DateTime d = e != null ? e : s;
            return d == null ? open : d.getTimeInMillis() <= to && (d.getTimeInMillis() >= from || open);
        }
        long a = s == null ? Long.MAX_VALUE : s.getTimeInMillis();
        long b = e == null ? a : e.getTimeInMillis();
        return a <= to && (b > from || a >= from);
    }

    /**
     * The item itself when it falls in [from, to], or for a series its occurrences there (without
     * excluded dates and changed occurrences, which are stored apart), each with its RECURRENCE-ID.
     */
    List occurrences(List l, CalendarComponent c, long from, long to) {
        List out = new ArrayList();
        DateTime base = c.getStart() != null ? c.getStart() : c.time("DUE");
        if (!c.props.containsKey("RRULE") || base == null || c.props.containsKey("RECURRENCE-ID")) {
            if (within(c, from, to)) {
                out.add(c);
            }
            return out;
        }
        DateTime end = c.getEnd();
        long length = end == null ? 0 : Math.max(0, end.getTimeInMillis() - base.getTimeInMillis());
        RecurrencePattern rule = (RecurrencePattern) c.values("RRULE").get(0);
        for (Iterator i = rule.occurrences(base, from - length, to).iterator(); i.hasNext();) {
            DateTime o = (DateTime) i.next();
            if (!c.values("EXDATE").contains(o) && override(l, (String) c.props.get("UID"), o) == null) {
                CalendarComponent x = c.copy(this, null);
                x.move(base, o);
                x.props.put("RECURRENCE-ID", o);
                if (within(x, from, to)) {
                    out.add(x);
                }
            }
        }
        return out;
    }

    /** The item or occurrence as handed out: a copy in the preferred zone, with this id. */
    private CalendarComponent out(CalendarComponent c, Properties p) throws CalendarException {
        CalendarComponent x = c.copy(this, zone(p));
        x.calID = id;
        return x;
    }

    private boolean organizer(CalendarComponent c) {
        return !c.props.containsKey("ORGANIZER") || c.isCalIdTheOrganizer(calid) || c.isCalIdTheOrganizer(id);
    }

    /** Whether an item is in one of the states of a cal.socs.compstate list, as seen from this calendar. */
    private boolean state(CalendarComponent c, String filter) {
        Attendee me = c.attendee(calid);
        String s = !c.props.containsKey("ATTENDEE") ? "PUBLISH-COMPLETED" : me == null || organizer(c) ? "REQUEST-COMPLETED"
                : "NEEDS-ACTION".equals(me.getParticipantStatus()) ? "REQUEST-NEEDS-ACTION" : "REPLY-" + me.getParticipantStatus();
        return filter == null || Arrays.asList(filter.split(";")).contains(s);
    }

    /** Makes an item this calendar organizes the same in its attendees' calendars (keeping their alarms), and takes it out of others. */
    private void invite(String uid) throws CalendarException {
        List mine = items();
        Set to = new HashSet();
        for (Iterator i = master(mine, uid).values("ATTENDEE").iterator(); i.hasNext();) {
            String k = resolve(((Attendee) i.next()).getValue(), store == null ? null : store.getSession().domain());
            if (k != null && !k.equals(calid)) {
                to.add(k);
            }
        }
        for (Iterator i = ITEMS.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            List l = (List) e.getValue();
            CalendarComponent old = master(l, uid);
            if (e.getKey().equals(calid) || old == null && !to.contains(e.getKey())) {
                continue;
            }
            for (Iterator j = l.iterator(); j.hasNext();) {
                if (uid.equals(((CalendarComponent) j.next()).props.get("UID"))) {
                    j.remove();
                }
            }
            for (Iterator j = mine.iterator(); to.contains(e.getKey()) && j.hasNext();) {
                CalendarComponent c = (CalendarComponent) j.next();
                if (uid.equals(c.props.get("UID"))) {
                    CalendarComponent x = c.copy(this, null);
                    x.props.remove("VALARM");
                    if (old != null && old.props.containsKey("VALARM") && !x.props.containsKey("RECURRENCE-ID")) {
                        x.props.put("VALARM", old.props.get("VALARM"));
                    }
                    l.add(x);
                }
            }
        }
    }

    /** The stored override for one occurrence, made from the series when there is none yet. */
    private CalendarComponent instance(List l, CalendarComponent m, DateTime rid) {
        CalendarComponent o = override(l, (String) m.props.get("UID"), rid);
        if (o == null) {
            o = m.copy(this, null);
            o.move(m.getStart() != null ? m.getStart() : m.time("DUE"), rid);
            o.props.put("RECURRENCE-ID", rid.clone());
            l.add(o);
        }
        return o;
    }

    private static CalendarComponent master(List l, String uid) {
        return override(l, uid, null);
    }

    /** The stored item uid with that RECURRENCE-ID (the whole item for null). */
    static CalendarComponent override(List l, String uid, DateTime rid) {
        for (Iterator i = l.iterator(); i.hasNext();) {
            CalendarComponent c = (CalendarComponent) i.next();
            Object r = c.props.get("RECURRENCE-ID");
            if (c.props.get("UID") != null && c.props.get("UID").equals(uid) && (rid == null ? r == null : rid.equals(r))) {
                return c;
            }
        }
        return null;
    }

    private static DateTime time(String s) throws CalendarException {
        try {
            return new DateTime(s, DateTime.UTC);
        } catch (ParseException e) {
            throw new CalendarException("bad recurrence id " + s);
        }
    }
}
