/*
 * Stand-in for the calendar server and its client library: a session of one user (cal.proxyauth,
 * in domain cal.domain) with the in-process server, its store and its time zone.
 */
package com.sun.comclient.calendar;

import java.io.Serializable;
import java.util.Properties;
import java.util.TimeZone;

public class CalendarSession implements Serializable {

    private final Properties props;
    private TimeZone timeZone = TimeZone.getDefault();
    private CalendarStore store;

    private CalendarSession(Properties props) {
        this.props = props;
    }

    public static CalendarSession getInstance(Properties props) {
        return new CalendarSession(props);
    }

    /** The store of class cal.serviceAdapterClass, the same one on every call. */
    public CalendarStore getStore() throws StoreNotFoundException {
        return store(props.getProperty("cal.serviceAdapterClass", "com.sun.comclient.calendar.socs.SOCSCalendarStore"));
    }

    public CalendarStore getStore(String className) throws CalendarStoreException, StoreNotFoundException {
        return store(className);
    }

    private synchronized CalendarStore store(String className) throws StoreNotFoundException {
        if (store == null || !store.getClass().getName().equals(className)) {
            try {
                store = (CalendarStore) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new StoreNotFoundException("no calendar store " + className + ": " + e);
            }
            store.session = this;
        }
        return store;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone tz) throws CalendarStoreException {
        timeZone = tz;
    }

    String user() {
        return props.getProperty("cal.proxyauth");
    }

    String domain() {
        return props.getProperty("cal.domain");
    }
}
