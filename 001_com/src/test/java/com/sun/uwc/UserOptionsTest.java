/*
 * Posts the general, password and address book option pages, then checks the LDAP attributes
 * written and the values shown after a fresh login. Most tests share the user from addUser, but
 * the password test uses a user of its own. Each save is followed by a new session, so what the
 * page shows must come from the stored entry. The last test only fetches the two banner pages and
 * checks their links and greeting.
 */
package com.sun.uwc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.uwc.WebappTestServer.Client;
import com.sun.uwc.WebappTestServer.Response;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The user options (general settings, password, address book options) saved through their pages,
 * read back from the directory stand-in and shown again on the next visit; the banner pages.
 */
public class UserOptionsTest {

    private static TestUser user;

    @BeforeClass
    public static void addUser() throws Exception {
        user = new TestUser("useropts");
    }

    @Test
    public void generalSettingsAreStored() throws Exception {
        Client client = user.login();
        Response r = client.get("/base/UserPreferencesSettings");
        assertEquals(r.body, 200, r.status);
        // Three fields, submissionType, PrevLangPref and TimeFormat, are posted without the page
        // prefix.
        r = client.post("/base/UserPreferencesSettings", "submissionType", "Save", "PrevLangPref", "en",
            "UserPreferencesSettings.DefaultView", "calendar",
            "UserPreferencesSettings.EmailClient", "desktop",
            "UserPreferencesSettings.Language", "en",
            "UserPreferencesSettings.DateFormat", "D/M/Y",
            "UserPreferencesSettings.DateDelimiter", "-", "TimeFormat", "24",
            "UserPreferencesSettings.Region", "EuropeAfrica",
            "UserPreferencesSettings.TimeZones", "Europe/Paris",
            "UserPreferencesSettings.SaveTop", "Save");
        assertEquals(r.body, 200, r.status);
        assertTrue(r.body, r.body.contains("The options have been saved."));
        assertEquals("calendar", user.value("sunUCDefaultApplication"));
        assertEquals("desktop", user.value("sunUCDefaultEmailHandler"));
        assertEquals("D/M/Y", user.value("sunUCDateFormat"));
        assertEquals("-", user.value("sunUCDateDelimiter"));
        assertEquals("24", user.value("sunUCTimeFormat"));
        assertEquals("Europe/Paris", user.value("sunUCTimeZone"));

        // A fresh session checks the selected view, the time format radio and the time zone as
        // read back from the entry.
        r = user.login().get("/base/UserPreferencesSettings");
        assertTrue(r.body, r.body.contains("<option value=\"calendar\" selected>"));
        assertTrue(r.body, r.body.contains("value=\"24\" checked"));
        assertTrue(r.body, r.body.contains("<option value=\"Europe/Paris\" selected>"));
    }

    @Test
    public void changedPasswordWorksAtTheNextLogin() throws Exception {
        // A separate user keeps the password change from breaking user.login() in the other tests.
        TestUser other = new TestUser("pwchange");
        Client client = other.login();
        // Both failing posts must leave the password unchanged, since the third post still sends
        // the original one as current.
        Response r = client.post("/base/UserPreferencesPassword",
            "UserPreferencesPassword.CurrentPassword", "wrong",
            "UserPreferencesPassword.NewPassword1", "fresh1", "UserPreferencesPassword.NewPassword2", "fresh1",
            "UserPreferencesPassword.SaveBottom", "Save");
        assertTrue(r.body, r.body.contains("The current password is wrong."));
        r = client.post("/base/UserPreferencesPassword",
            "UserPreferencesPassword.CurrentPassword", "pwchange123",
            "UserPreferencesPassword.NewPassword1", "fresh1", "UserPreferencesPassword.NewPassword2", "fresh2",
            "UserPreferencesPassword.SaveBottom", "Save");
        assertTrue(r.body, r.body.contains("The new password and its confirmation differ."));
        r = client.post("/base/UserPreferencesPassword",
            "UserPreferencesPassword.CurrentPassword", "pwchange123",
            "UserPreferencesPassword.NewPassword1", "fresh1", "UserPreferencesPassword.NewPassword2", "fresh1",
            "UserPreferencesPassword.SaveBottom", "Save");
        assertTrue(r.body, r.body.contains("The password has been changed."));

        // A raw post to /auth with the old password must now be refused.
        r = new Client().post("/auth", "username", "pwchange", "password", "pwchange123", "fromlogin", "true");
        assertTrue(r.body, r.body.contains("Login failed"));
        // Logs in with the new password through the same login helper the other tests use.
        other.login("fresh1");
    }

    @Test
    public void addressBookOptionsAreStored() throws Exception {
        Client client = user.login();
        Response r = client.get("/base/ABPreferences");
        assertEquals(r.body, 200, r.status);
        r = client.get("/abs/search.xml");
        // The address book search page must link back to the options page.
        assertTrue(r.body, r.body.contains("href=\"/base/ABPreferences\""));
        // Columns 5 and 6 are posted empty.
        r = client.post("/base/ABPreferences", "ABPreferences.abName", "Contacts",
            "ABPreferences.abDescription", "Mine", "ABPreferences.cardsPerPage", "50",
            "ABPreferences.column2", "company", "ABPreferences.column3", "workphone",
            "ABPreferences.column4", "edit", "ABPreferences.column5", "",
            "ABPreferences.column6", "", "ABPreferences.Save", "Save");
        assertEquals(r.body, 200, r.status);
        assertTrue(r.body, r.body.contains("The address book options have been saved."));
        String prefs = user.values("sunAbExtendedUserPrefs").toString();
        assertTrue(prefs, prefs.contains("abEntriesPerPage=50"));
        assertTrue(prefs, prefs.contains("abSearchDisplayColumn2=company"));
        // This query shows that the address book side reads the new page size.
        r = client.get("/abs/search.xml?stopsearch=1&dumpXML=1");
        assertTrue(r.body, r.body.contains("entriesperpage=\"50\""));

        r = user.login().get("/base/ABPreferences");
        assertTrue(r.body, r.body.contains("<option value=\"50\" selected>"));
        assertTrue(r.body, r.body.contains("<option value=\"workphone\" selected>"));
    }

    @Test
    public void bannersCarryTheHelpHomeAndLogoutLinks() throws Exception {
        Client client = user.login();
        Response r = client.get("/base/Banner");
        assertEquals(r.body, 200, r.status);
        // The calendar banner links to the calendar help and to logout, while the address book
        // banner links to its own help and greets the user by uid.
        assertTrue(r.body, r.body.contains("href=\"/help/en/calendar/topics.html\""));
        assertTrue(r.body, r.body.contains("cmd=logout"));
        r = client.get("/base/ABBanner");
        assertEquals(r.body, 200, r.status);
        assertTrue(r.body, r.body.contains("href=\"/help/en/addressbk/topics.html\""));
        assertTrue(r.body, r.body.contains("Welcome useropts"));
    }
}
