/*
 * Posts the mail option pages as a logged-in user, then checks both the LDAP attributes each save
 * writes and what the page shows after a fresh login. Every test shares the user made in addUser,
 * so later saves overwrite attributes set by earlier ones, and checks look only at values the test
 * itself posted. The vacation tests take next year from the system clock, so the chosen date range
 * lies ahead of the current date.
 */
package com.sun.uwc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.uwc.WebappTestServer.Client;
import com.sun.uwc.WebappTestServer.Response;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The mail pages: the hand-over to webmail and the mail options, each saved through its page,
 * read back from the directory stand-in and shown again on the next visit.
 */
public class MailOptionsTest {

    /**
     * Shared by all tests here, so the attributes each test writes stay visible to the tests that
     * follow.
     */
    private static TestUser user;

    @BeforeClass
    public static void addUser() throws Exception {
        user = new TestUser("mailopts");
    }

    @Test
    public void settingsStoreTheForwardingAddressesAndKeepCopy() throws Exception {
        Client client = user.login();
        Response r = client.get("/base/MailPreferencesSettings");
        assertEquals(r.body, 200, r.status);
        // Forwarding is turned on with two comma-separated addresses, and dontLeaveCopy asks that
        // no copy be kept in the mailbox.
        r = client.post("/base/MailPreferencesSettings",
            "MailPreferencesSettings.deleteFromFolder", "Y",
            "MailPreferencesSettings.deleteFolder", "Bin",
            "MailPreferencesSettings.sentStatus", "true",
            "MailPreferencesSettings.sentMessages", "Sent",
            "MailPreferencesSettings.draftMessages", "Drafts",
            "MailPreferencesSettings.cert", "",
            "MailPreferencesSettings.enabledForward", "true",
            "MailPreferencesSettings.dontLeaveCopy", "true",
            "MailPreferencesSettings.emailAddresses", "one@example.org,two@example.org",
            "MailPreferencesSettings.savetop", "Save");
        assertEquals(r.body, 200, r.status);
        assertTrue(r.body, r.body.contains("The mail options have been saved."));
        // The comma-separated text is stored as separate attribute values, kept in the order they
        // were posted.
        assertEquals("[one@example.org, two@example.org]", user.values("mailForwardingAddress").toString());
        // With no copy kept, the initial mailbox delivery option is replaced by forward alone.
        assertEquals("[forward]", user.values("mailDeliveryOption").toString());

        // A fresh session shows the saved addresses and delete folder read back from the entry.
        r = user.login().get("/base/MailPreferencesSettings");
        assertTrue(r.body, r.body.contains("value=\"two@example.org\""));
        assertTrue(r.body, r.body.contains("value=\"Bin\""));
    }

    @Test
    public void mailPagesCarryTheWebmailUrl() throws Exception {
        Client client = user.login();
        // Both the mail hand-over page and the options page must carry exactly this link as an
        // href.
        String url = "http://127.0.0.1:8990?argv=laurel=on%26cal=1";
        Response r = client.get("/mailclient/Mail");
        assertEquals(r.body, 200, r.status);
        assertTrue(r.body, r.body.contains("href=\"" + url + "\""));
        r = client.get("/base/MailOptions");
        assertEquals(r.body, 200, r.status);
        assertTrue(r.body, r.body.contains("href=\"" + url + "\""));
    }

    @Test
    public void personalDetailsStoreReplyToSignatureAndVCard() throws Exception {
        // The personal details are posted without first fetching the page; the save still has to
        // succeed.
        Response r = user.login().post("/base/MailPreferencesPersonal",
            "MailPreferencesPersonal.replytoaddress", "reply@example.org",
            "MailPreferencesPersonal.Signature", "Regards,\r\nM.",
            "MailPreferencesPersonal.addSignature", "true",
            "MailPreferencesPersonal.firstName", "Mary",
            "MailPreferencesPersonal.lastName", "Opts",
            "MailPreferencesPersonal.City", "Springfield",
            "MailPreferencesPersonal.addVcard", "true",
            "MailPreferencesPersonal.savebottom", "Save");
        assertEquals(r.body, 200, r.status);
        assertTrue(r.body, r.body.contains("The mail options have been saved."));
        // These details are stored as name=value pairs inside nswmExtendedUserPrefs; the vCard
        // city is only checked as present.
        String prefs = user.values("nswmExtendedUserPrefs").toString();
        assertTrue(prefs, prefs.contains("meReplyToAddress=reply@example.org"));
        assertTrue(prefs, prefs.contains("meAutoSign=true"));
        assertTrue(prefs, prefs.contains("meIncludeVCard=true"));
        assertTrue(prefs, prefs.contains("Springfield"));

        r = user.login().get("/base/MailPreferencesPersonal");
        // The signature may come back with either CRLF or LF line endings, so both forms are
        // accepted.
        assertTrue(r.body, r.body.contains(">Regards,\r\nM.</textarea>") || r.body.contains(">Regards,\nM.</textarea>"));
        assertTrue(r.body, r.body.contains("value=\"Mary\""));
        assertTrue(r.body, r.body.contains("value=\"Springfield\""));
    }

    @Test
    public void vCardDepartmentWithoutCompanyKeepsTheWorkPhone() throws Exception {
        // Only the work phone, department and vCard flag are posted, with no company field.
        Response r = user.login().post("/base/MailPreferencesPersonal",
            "MailPreferencesPersonal.workPhone", "555 0100",
            "MailPreferencesPersonal.department", "Sales",
            "MailPreferencesPersonal.addVcard", "true",
            "MailPreferencesPersonal.savebottom", "Save");
        assertTrue(r.body, r.body.contains("The mail options have been saved."));

        r = user.login().get("/base/MailPreferencesPersonal");
        // Both the work phone and the department must survive the save when no company is given.
        assertTrue(r.body, r.body.contains("value=\"555 0100\""));
        assertTrue(r.body, r.body.contains("value=\"Sales\""));
    }

    @Test
    public void layoutStoresPageSizeSortOrderAndColumns() throws Exception {
        Client client = user.login();
        client.get("/base/MailPreferencesLayout");
        // The columns are posted in reverse and are expected to be stored comma-joined in the
        // posted order, giving "6,5,4,3,2,1,0".
        Response r = client.post("/base/MailPreferencesLayout",
            "MailPreferencesLayout.messagesPerPage", "40", "MailPreferencesLayout.sortOrder", "F",
            "MailPreferencesLayout.column1", "6", "MailPreferencesLayout.column2", "5",
            "MailPreferencesLayout.column3", "4", "MailPreferencesLayout.column4", "3",
            "MailPreferencesLayout.column5", "2", "MailPreferencesLayout.column6", "1",
            "MailPreferencesLayout.column7", "0", "MailPreferencesLayout.Save", "Save");
        assertEquals(r.body, 200, r.status);
        String prefs = user.values("nswmExtendedUserPrefs").toString();
        assertTrue(prefs, prefs.contains("meViewSize=40"));
        assertTrue(prefs, prefs.contains("meSortOrder=F"));
        assertTrue(prefs, prefs.contains("meDisplayColumns=6,5,4,3,2,1,0"));

        r = user.login().get("/base/MailPreferencesLayout");
        assertTrue(r.body, r.body.contains("<option value=\"40\" selected>"));
        assertTrue(r.body, r.body.contains("<option value=\"F\" selected>"));
    }

    @Test
    public void vacationReplyIsStoredWithItsDatesTextsAndInterval() throws Exception {
        // Next year is used so that the vacation range does not lie in the past whenever the test
        // runs.
        String year = String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1);
        Client client = user.login();
        client.get("/base/MailPreferencesVacation");
        // The stored start date is expected to begin with the year followed by month "03" when
        // startMonth is posted as 2.
        Response r = client.post("/base/MailPreferencesVacation",
            "MailPreferencesVacation.enableVac", "true",
            "MailPreferencesVacation.startMonth", "2", "MailPreferencesVacation.startDay", "10",
            "MailPreferencesVacation.startYear", year,
            "MailPreferencesVacation.endMonth", "2", "MailPreferencesVacation.endDay", "20",
            "MailPreferencesVacation.endYear", year,
            "MailPreferencesVacation.subject", "Away",
            "MailPreferencesVacation.textInternal", "Back soon, colleague.",
            "MailPreferencesVacation.textAll", "Back soon.",
            "MailPreferencesVacation.deliverytimeout", "2",
            "MailPreferencesVacation.savetop", "Save");
        assertEquals(r.body, 200, r.status);
        assertTrue(r.body, r.body.contains("The mail options have been saved."));
        // contains is used because autoreply may sit alongside delivery options saved by other
        // tests.
        assertTrue(user.values("mailDeliveryOption").toString(), user.values("mailDeliveryOption").contains("autoreply"));
        assertEquals("Away", user.value("mailAutoReplySubject"));
        assertEquals("Back soon.", user.value("mailAutoReplyText"));
        assertEquals("Back soon, colleague.", user.value("mailAutoReplyTextInternal"));
        // The stored timeout is 24 times the posted value, so 2 becomes 48.
        assertEquals("48", user.value("mailAutoReplyTimeout"));
        assertTrue(user.value("vacationStartDate"), user.value("vacationStartDate").startsWith(year + "03"));

        r = user.login().get("/base/MailPreferencesVacation");
        assertTrue(r.body, r.body.contains("value=\"Away\""));
        assertTrue(r.body, r.body.contains("<option value=\"" + year + "\" selected>"));
        assertTrue(r.body, r.body.contains("<option value=\"20\" selected>"));

        // Posting enableVac.jato_boolean as false, with no enableVac field, is expected to remove
        // autoreply from the delivery options.
        client.post("/base/MailPreferencesVacation", "MailPreferencesVacation.enableVac.jato_boolean", "false",
            "MailPreferencesVacation.startMonth", "2",
            "MailPreferencesVacation.startDay", "10", "MailPreferencesVacation.startYear", year,
            "MailPreferencesVacation.endMonth", "2", "MailPreferencesVacation.endDay", "20",
            "MailPreferencesVacation.endYear", year, "MailPreferencesVacation.savebottom", "Save");
        assertTrue(!user.values("mailDeliveryOption").contains("autoreply"));
    }

    @Test
    public void vacationReplyWithAWordForItsIntervalIsNotStored() throws Exception {
        String year = String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1);
        Client client = user.login();
        client.get("/base/MailPreferencesVacation");
        // The interval is posted as a word instead of a number, so the whole save must be refused.
        Response r = client.post("/base/MailPreferencesVacation",
            "MailPreferencesVacation.enableVac", "true",
            "MailPreferencesVacation.startMonth", "4", "MailPreferencesVacation.startDay", "1",
            "MailPreferencesVacation.startYear", year,
            "MailPreferencesVacation.endMonth", "4", "MailPreferencesVacation.endDay", "8",
            "MailPreferencesVacation.endYear", year,
            "MailPreferencesVacation.subject", "Gone",
            "MailPreferencesVacation.deliverytimeout", "two",
            "MailPreferencesVacation.savetop", "Save");
        assertEquals(r.body, 200, r.status);
        assertTrue(r.body, r.body.contains("The options could not be saved."));
        // The check is against "Gone" rather than null, because an earlier test may already have
        // stored another subject.
        assertTrue(user.value("mailAutoReplySubject"), !"Gone".equals(user.value("mailAutoReplySubject")));
    }
}
