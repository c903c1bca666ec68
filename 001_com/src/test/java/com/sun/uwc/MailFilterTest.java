/*
 * Drives the mail filter pages through a logged-in client and checks the rules they write to the
 * user's mailSieveRuleSource attribute, read back over LDAP. Most tests share the one user made in
 * addUser, so stored rules pile up across tests. Each test therefore finds its own filter by name
 * through rule, compares counts before and after, or works from the list's current length rather
 * than assuming which other filters exist. newFilter and show replay the browser's page order:
 * fetch the list page, post a button or a selection, then post the filter form. Two tests instead
 * seed a separate user's rules directly over LDAP through withRules.
 */
package com.sun.uwc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.uwc.WebappTestServer.Client;
import com.sun.uwc.WebappTestServer.Response;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The mail filter pages: filters made, edited, reordered and deleted through the filter list and
 * the filter page, stored as mailSieveRuleSource and shown again on the next visit.
 */
public class MailFilterTest {

    /**
     * Shared by every test in the class, so each test uses its own filter names to avoid clashing
     * with rules left by the others.
     */
    private static TestUser user;

    @BeforeClass
    public static void addUser() throws Exception {
        // TestUser starts the test server and adds the entry only when it is missing, so reruns
        // reuse the same user.
        user = new TestUser("mailfilters");
    }

    /** Opens the filter page for a new filter and saves it with the given fields. */
    private static Response newFilter(Client client, String... fields) throws Exception {
        // The list page is fetched before the New button is posted, in the same order a browser
        // visit would follow.
        client.get("/base/MailPreferencesSieve");
        Response r = client.post("/base/MailPreferencesSieve", "MailPreferencesSieve.newButton", "New");
        assertEquals(r.body, 200, r.status);
        // The filterName input shows that the New button led to the empty filter form before any
        // fields are posted.
        assertTrue(r.body, r.body.contains("name=\"NewF.filterName\""));
        // Two extra slots hold the save button's name and value, so callers pass only field
        // name/value pairs; for example, four field strings become a six-string form ending with
        // NewF.saveTop and Save.
        String[] form = new String[fields.length + 2];
        System.arraycopy(fields, 0, form, 0, fields.length);
        form[fields.length] = "NewF.saveTop";
        form[fields.length + 1] = "Save";
        // The save response is returned unchecked; callers assert the status, or the refusal
        // message, themselves.
        return client.post("/base/NewF", form);
    }

    @Test
    public void newFilterWithHeaderConditionsFilesIntoAFolder() throws Exception {
        Client client = user.login();
        // The anyallSelect value "any" joins the sender and subject conditions, and the
        // file-to-folder action names the target folder.
        Response r = newFilter(client, "NewF.filterName", "lists", "NewF.filterStatus", "Enabled",
            "NewF.conditionSelect", "HEADER", "NewF.anyallSelect", "any",
            "NewF.oprSender", "is", "NewF.senderText", "boss@example.org",
            "NewF.oprSubject", "contains", "NewF.subjectText", "[list]",
            "NewF.fileFolderAction", "File message to folder:", "NewF.selFolder", "Lists");
        assertEquals(r.body, 200, r.status);
        // The toString of the value list joins every stored rule, so these contains checks look
        // across all of the shared user's rules.
        String rules = user.values("mailSieveRuleSource").toString();
        assertTrue(rules, rules.contains("$Name=\"lists\""));
        assertTrue(rules, rules.contains("fileinto \"Lists\";"));
        assertTrue(rules, rules.contains("\"[list]\""));
        assertTrue(rules, rules.contains("\"boss@example.org\""));

        // A fresh login opens a new session, so the list option must come from the stored rule and
        // not from the session that saved it.
        r = user.login().get("/base/MailPreferencesSieve");
        assertTrue(r.body, r.body.contains(">lists</option>"));
    }

    /** Shows the named filter below the filter list, as choosing it in the list does. */
    private static Response show(Client client, String name) throws Exception {
        Response r = client.get("/base/MailPreferencesSieve");
        // The slice runs from the filterList marker to the first closing select tag, so it holds
        // only the filter list's options.
        String list = r.body.substring(r.body.indexOf("filterList"), r.body.indexOf("</select>"));
        // Splitting the text before the named option on "<option" gives one leading piece plus one
        // piece per option, the last piece being the named option's own opening tag. For example,
        // if the name is on the second option, three pieces give position 1, the zero-based index.
        int pos = list.substring(0, list.indexOf(">" + name + "<")).split("<option").length - 2;
        // An empty filterSelect, together with selPos, mimics choosing that list entry; the
        // response renders the chosen filter below the list.
        return client.post("/base/MailPreferencesSieve", "MailPreferencesSieve.filterSelect", "",
            "MailPreferencesSieve.selPos", String.valueOf(pos));
    }

    /** The stored rule whose name line names the filter. */
    private static String rule(String name) throws Exception {
        // The name is matched with its surrounding quotes, so "first" does not match a rule named
        // "firsts". The first match wins, and null is returned when no rule matches, which the
        // delete test relies on.
        for (Object rule : user.values("mailSieveRuleSource")) {
            if (((String) rule).contains("$Name=\"" + name + "\"")) {
                return (String) rule;
            }
        }
        return null;
    }

    @Test
    public void editedFilterIsReplacedWithItsNewConditionsAndActions() throws Exception {
        Client client = user.login();
        newFilter(client, "NewF.filterName", "edited", "NewF.filterStatus", "Enabled",
            "NewF.conditionSelect", "HEADER", "NewF.anyallSelect", "all",
            "NewF.oprSubject", "begins with", "NewF.subjectText", "offer",
            "NewF.discardAction", "Discard message");
        assertTrue(rule("edited"), rule("edited").contains("discard;"));

        // A new session makes Edit start from the stored rule instead of state left by the session
        // that created it.
        client = user.login();
        show(client, "edited");
        // Edit acts on the filter that show selected earlier in this same session.
        Response r = client.post("/base/MailPreferencesSieve", "MailPreferencesSieve.editButton", "Edit");
        assertTrue(r.body, r.body.contains("value=\"edited\""));
        assertTrue(r.body, r.body.contains("name=\"NewF.subjectText\" value=\"offer\""));
        assertTrue(r.body, r.body.contains("<option value=\"begins with\" selected>"));
        // Posting NewF after Edit saves under the same name, changing the status to Disabled, the
        // condition to a recipient, and the action to a forward with a kept copy.
        r = client.post("/base/NewF", "NewF.filterName", "edited", "NewF.filterStatus", "Disabled",
            "NewF.conditionSelect", "HEADER", "NewF.anyallSelect", "all",
            "NewF.oprRecip", "is", "NewF.recipientText", "team@example.org",
            "NewF.fwdEmailAction", "Forward to email:", "NewF.emailAddr", "me@example.org",
            "NewF.keepCopy2", "Keep Copy2", "NewF.saveBottom", "Save");
        assertEquals(r.body, 200, r.status);
        String rule = rule("edited");
        // The disabled status is expected in the name line as an order value with a minus sign.
        assertTrue(rule, rule.contains("$Order=-"));
        assertTrue(rule, rule.contains("\"team@example.org\""));
        assertTrue(rule, rule.contains("redirect \"me@example.org\";"));
        assertTrue(rule, rule.contains("keep;"));
        // Both the old subject text and the old discard action must be gone, which shows the rule
        // was replaced rather than merged.
        assertTrue(rule, !rule.contains("discard;") && !rule.contains("offer"));
    }

    @Test
    public void duplicateFilterNameIsRefused() throws Exception {
        Client client = user.login();
        newFilter(client, "NewF.filterName", "twice", "NewF.filterStatus", "Enabled",
            "NewF.conditionSelect", "ALL", "NewF.discardAction", "Discard message");
        // The count is taken after the first save, so the check holds no matter how many filters
        // other tests left.
        int stored = user.values("mailSieveRuleSource").size();
        Response r = newFilter(client, "NewF.filterName", "twice", "NewF.filterStatus", "Enabled",
            "NewF.conditionSelect", "ALL", "NewF.discardAction", "Discard message");
        assertTrue(r.body, r.body.contains("A filter with this name already exists."));
        // A refused duplicate must add no value to the attribute.
        assertEquals(stored, user.values("mailSieveRuleSource").size());
    }

    @Test
    public void advancedConditionsAndActionGoIntoTheFilter() throws Exception {
        Client client = user.login();
        // The New button must be posted in this session first, so the advanced pages attach their
        // choices to the filter being made.
        client.get("/base/MailPreferencesSieve");
        client.post("/base/MailPreferencesSieve", "MailPreferencesSieve.newButton", "New");
        assertEquals(200, client.get("/base/AdvFilterConditionMain").status);
        Response r = client.get("/base/AdvFilterCondition");
        assertTrue(r.body, r.body.contains("name=\"AdvFilterCondition.txtSize\""));
        // A sizecompList of 1 with 250 is expected as "size :over 250K" below. Setting radioDate
        // and radioTime to 1 turns the date and time ranges on, and the start and end hour and
        // minute options become the four-digit time values checked later.
        r = client.post("/base/AdvFilterCondition", "AdvFilterCondition.sizecompList", "1",
            "AdvFilterCondition.txtSize", "250", "AdvFilterCondition.radioDate", "1",
            "AdvFilterCondition.startMonthList", "March", "AdvFilterCondition.startDayList", "9",
            "AdvFilterCondition.startYearList", "2026", "AdvFilterCondition.endMonthList", "April",
            "AdvFilterCondition.endDayList", "20", "AdvFilterCondition.endYearList", "2026",
            "AdvFilterCondition.radioTime", "1",
            "AdvFilterCondition.startHourList", "9", "AdvFilterCondition.startMinutesList", "00/30",
            "AdvFilterCondition.endHourList", "5", "AdvFilterCondition.endMinutesList", "12/00",
            "AdvFilterCondition.OkClick", "OK");
        // An OK answer replies with a script that closes the popup, showing that the condition
        // choices were accepted.
        assertTrue(r.body, r.body.contains("window.top.close()"));
        assertEquals(200, client.get("/base/AdvFilterActionMain").status);
        r = client.post("/base/AdvFilterAction",
            "AdvFilterAction.mobileFwdAction", "Forward to mobile address:",
            "AdvFilterAction.mobileAddress", "555@sms.example.org", "AdvFilterAction.OkClick", "OK");
        // After OK, the action page echoes the mobile address back in its field.
        assertTrue(r.body, r.body.contains("value=\"555@sms.example.org\""));
        // This main form carries no advanced fields; the size, date, time and mobile-forward parts
        // come from what the session kept from the two popups.
        r = client.post("/base/NewF", "NewF.filterName", "big", "NewF.filterStatus", "Enabled",
            "NewF.conditionSelect", "HEADER", "NewF.anyallSelect", "all",
            "NewF.oprSender", "contains", "NewF.senderText", "news",
            "NewF.fileFolderAction", "File message to folder:", "NewF.selFolder", "Big",
            "NewF.saveTop", "Save");
        assertEquals(r.body, 200, r.status);
        String rule = rule("big");
        assertTrue(rule, rule.contains("size :over 250K"));
        // The start month, day and year lists are expected to be stored as one digit string in
        // year, month, day order.
        assertTrue(rule, rule.contains("set \"startDate\" \"20260309\";"));
        assertTrue(rule, rule.contains("set \"endTime\" \"1700\";"));
        assertTrue(rule, rule.contains("redirect \"555@sms.example.org\";"));

        // A fresh session checks that the advanced values are read back from the stored rule, not
        // from the creating session.
        client = user.login();
        r = show(client, "big");
        assertTrue(r.body, r.body.contains("This filter applies only in a date or time range."));
        client.post("/base/MailPreferencesSieve", "MailPreferencesSieve.editButton", "Edit");
        // After Edit, the advanced condition page is filled in from the stored rule.
        r = client.get("/base/AdvFilterCondition");
        assertTrue(r.body, r.body.contains("value=\"250\""));
        assertTrue(r.body, r.body.contains("<option value=\"March\" selected>"));
        assertTrue(r.body, r.body.contains("<option value=\"00/30\" selected>"));
    }

    @Test
    public void advancedTimesAreShownAgainAsChosen() throws Exception {
        Client client = user.login();
        client.get("/base/MailPreferencesSieve");
        client.post("/base/MailPreferencesSieve", "MailPreferencesSieve.newButton", "New");
        // Both posts below share these size and date fields, so only the time part differs between
        // them.
        String[] dates = { "AdvFilterCondition.sizecompList", "0", "AdvFilterCondition.txtSize", "900",
            "AdvFilterCondition.radioDate", "1",
            "AdvFilterCondition.startMonthList", "May", "AdvFilterCondition.startDayList", "4",
            "AdvFilterCondition.startYearList", "2026", "AdvFilterCondition.endMonthList", "May",
            "AdvFilterCondition.endDayList", "8", "AdvFilterCondition.endYearList", "2026" };
        client.get("/base/AdvFilterCondition");
        // Start hour 12 must come back selected, and the time radio must come back set to 1.
        client.post("/base/AdvFilterCondition", concat(dates, "AdvFilterCondition.radioTime", "1",
            "AdvFilterCondition.startHourList", "12", "AdvFilterCondition.startMinutesList", "12/00",
            "AdvFilterCondition.endHourList", "3", "AdvFilterCondition.endMinutesList", "12/00",
            "AdvFilterCondition.OkClick", "OK"));
        Response r = client.get("/base/AdvFilterCondition");
        assertTrue(r.body, r.body.contains("<option value=\"12\" selected>"));
        assertTrue(r.body, r.body.contains("name=\"AdvFilterCondition.radioTime\" value=\"1\" checked>"));

        // The second post sends radioTime 0 with no hour or minute fields; the page must then show
        // the time range switched off.
        client.post("/base/AdvFilterCondition", concat(dates, "AdvFilterCondition.radioTime", "0",
            "AdvFilterCondition.OkClick", "OK"));
        r = client.get("/base/AdvFilterCondition");
        assertTrue(r.body, r.body.contains("name=\"AdvFilterCondition.radioTime\" value=\"0\" checked>"));
    }

    /**
     * Returns a new array holding first followed by rest, leaving both inputs unchanged; for
     * example, the 18-string dates array plus 12 more strings gives 30.
     */
    private static String[] concat(String[] first, String... rest) {
        String[] all = new String[first.length + rest.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(rest, 0, all, first.length, rest.length);
        return all;
    }

    /** An old-style rule, as an earlier version stored it: no $Type and no #BEGINFILTER. */
    private static final String OLD_RULE = "#RULE: $Template=\"plain\" $Name=\"old\" $Order=1\n"
        + "if allof(header :contains \"Subject\" \"old\")\n{\nfileinto \"Old\"; # was \"Inbox\"\n}\n#ENDFILTER\n";

    /** A user of its own whose stored rules are the given ones. */
    private static TestUser withRules(String uid, String... rules) throws Exception {
        // The entry is created if absent, then its rules are set directly over LDAP, bypassing the
        // web pages.
        TestUser owner = new TestUser(uid);
        LDAPConnection c = new LDAPConnection("127.0.0.1", 1389, "cn=Directory Manager", "secret");
        // REPLACE leaves exactly the given rules in the attribute, dropping any left by earlier
        // runs.
        c.modify(owner.dn, new Modification(ModificationType.REPLACE, "mailSieveRuleSource", rules));
        c.close();
        return owner;
    }

    @Test
    public void oldStyleRuleWithACommentAfterItsCodeIsListed() throws Exception {
        // The old rule carries a trailing comment after its fileinto line; listing it by name
        // shows that such a rule is still read.
        Response r = withRules("oldrule", OLD_RULE).login().get("/base/MailPreferencesSieve");
        assertTrue(r.body, r.body.contains(">old</option>"));
    }

    @Test
    public void newRuleAfterAnOldStyleRuleIsSavedOnce() throws Exception {
        // Unlike OLD_RULE, the second rule has a $Type field and a #BEGINFILTER line.
        TestUser owner = withRules("mixedrules", OLD_RULE, "#RULE: $Name=\"new\"   $Order=2   $Type=\"DEFAULT_TYPE\"\n"
            + "#BEGINFILTER\nif allof(header :contains \"Subject\" \"new\"){\nfileinto \"New\";\n}\n#ENDFILTER\n");
        Client client = owner.login();
        client.get("/base/MailPreferencesSieve");
        // An accList of "1,2" keeps both filters in their stored order, while fromSaveButton and
        // dirtyBit ask the page to save the whole list.
        Response r = client.post("/base/MailPreferencesSieve", "MailPreferencesSieve.filterSelect", "",
            "MailPreferencesSieve.selPos", "0", "MailPreferencesSieve.accList", "1,2",
            "MailPreferencesSieve.fromSaveButton", "true", "MailPreferencesSieve.dirtyBit", "true");
        assertTrue(r.body, r.body.contains("The filters have been saved."));
        String rules = owner.values("mailSieveRuleSource").toString();
        // Splitting on #BEGINFILTER gives one more piece than there are markers, so this expects
        // exactly two markers after the save, one for each of the two filters.
        assertEquals(rules, 2, rules.split("#BEGINFILTER").length - 1);
    }

    @Test
    public void filtersAreReorderedAndDeleted() throws Exception {
        Client client = user.login();
        newFilter(client, "NewF.filterName", "first", "NewF.filterStatus", "Enabled",
            "NewF.conditionSelect", "ALL", "NewF.fileFolderAction", "File message to folder:",
            "NewF.selFolder", "One");
        newFilter(client, "NewF.filterName", "second", "NewF.filterStatus", "Enabled",
            "NewF.conditionSelect", "ALL", "NewF.fileFolderAction", "File message to folder:",
            "NewF.selFolder", "Two");
        client = user.login();
        Response r = client.get("/base/MailPreferencesSieve");
        // This is the same slice of the filter list that show takes.
        String list = r.body.substring(r.body.indexOf("filterList"), r.body.indexOf("</select>"));
        String[] options = list.split("<option");
        StringBuffer acc = new StringBuffer();
        // The split yields one leading piece before the first option, so n is the number of
        // filters listed.
        int n = options.length - 1;
        // the last two swap places
        for (int i = 1; i <= n; i++) {
            // This builds the one-based order list with the last two swapped: for n = 4 it gives
            // "1,2,4,3". The two filters just made are the last two, so "second" moves ahead of
            // "first".
            acc.append(i > 1 ? "," : "").append(i == n - 1 ? n : i == n ? n - 1 : i);
        }
        r = client.post("/base/MailPreferencesSieve", "MailPreferencesSieve.filterSelect", "",
            "MailPreferencesSieve.selPos", "0", "MailPreferencesSieve.accList", acc.toString(),
            "MailPreferencesSieve.fromSaveButton", "true", "MailPreferencesSieve.dirtyBit", "true");
        assertTrue(r.body, r.body.contains("The filters have been saved."));
        // After the swap, "second" holds position n-1 and "first" holds position n.
        assertTrue(rule("second"), rule("second").contains("$Order=" + (n - 1)));
        assertTrue(rule("first"), rule("first").contains("$Order=" + n));

        // A fresh session checks the new order as read back from the stored rules.
        r = user.login().get("/base/MailPreferencesSieve");
        assertTrue(r.body, r.body.indexOf(">second<") < r.body.indexOf(">first<"));
        // Zero-based n-2 is the second-to-last entry, which is now "second". The post goes through
        // the older session, so the selection and delete act there.
        client.post("/base/MailPreferencesSieve", "MailPreferencesSieve.filterSelect", "",
            "MailPreferencesSieve.selPos", String.valueOf(n - 2));
        // Delete removes the filter selected by the previous post in this session.
        r = client.post("/base/MailPreferencesSieve", "MailPreferencesSieve.delButton", "Delete");
        assertTrue(r.body, r.body.contains("The filter has been deleted."));
        assertEquals(null, rule("second"));
        // Only the selected filter goes; its neighbour stays stored.
        assertTrue(rule("first") != null);
    }
}
