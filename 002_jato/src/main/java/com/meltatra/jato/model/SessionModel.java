package com.meltatra.jato.model;

import javax.servlet.http.HttpSession;

/**
 * A model whose field values are the attributes of an HTTP session, keyed by field name, so that
 * other code reads them straight from the session.
 */
public class SessionModel extends DefaultModel {

    private HttpSession session;

    private boolean allowSettingEquivalentValue;

    public SessionModel(HttpSession session) {
        this.session = session;
    }

    /**
     * With false (the default), setting a value equal to the one held leaves the attribute alone.
     */
    public void setAllowSettingEquivalentValue(boolean allow) {
        allowSettingEquivalentValue = allow;
    }

    public Object getValue(String name) {
        return session.getAttribute(name);
    }

    /**
     * Sets the session attribute; null removes it.
     */
    public void setValue(String name, Object value) {
        if (!allowSettingEquivalentValue && value != null
            && value.equals(session.getAttribute(name))) {
            return;
        }
        session.setAttribute(name, value);
    }
}
