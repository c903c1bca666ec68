/*
 * Migrates an old personal address book held in the directory into the new personal store, using a
 * copy of the shipped configuration in a temporary folder. The migration runs on a background
 * worker, so the test polls the user's directory entry until the completion marker appears. It
 * then shuts the workers down and checks the entry's attributes. It also checks the migrated
 * contacts and group in the new store, and that the old entries were removed.
 */
package com.sun.uwc.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meltatra.iabs.coresrv.CorePersonalStoreFactory;
import com.meltatra.iabs.coresrv.CorePersonalStoreTest;
import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.xslui.auth.LDAPUserSession;
import com.meltatra.xslui.auth.LDAPUserSessionFactory;
import com.meltatra.xslui.xslutil.XPathTools;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchScope;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import stubs.directory.DirectoryStandIn;

/**
 * The migration of carol's old personal address book (o=pab in the directory stand-in's seed) as
 * the login starts it, with the shipped migrate.properties.
 */
public class MigratePabTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void migratesOldBookIntoNewStore() throws Exception {
        DirectoryStandIn.start();
        // The copied configuration lives in the rule's temporary folder, which is deleted after
        // the test.
        File config = new File(CorePersonalStoreTest.copyWebInf(tmp), "config");
        // initGlobals must succeed before startMigration can queue the request.
        assertTrue(MigratePab.initGlobals(config.getPath(), null));
        String dn = "uid=carol,ou=People,o=example.com,o=usergroup";
        MigratePab.startMigration("carol", "example.com", dn);

        LDAPUserSessionFactory users = new LDAPUserSessionFactory();
        assertTrue(users.init(new File(config, "uwcauth.properties")));
        LDAPUserSession carol = null;
        // a worker takes the request within 10 seconds; the marker is written last
        for (int i = 0; i < 60; i++) {
            carol = (LDAPUserSession) users.newUserSession("carol", dn, "example.com");
            if (Arrays.asList(carol.getUserAttribs("nswmExtendedUserPrefs")).contains("mepabmigration=1")) break;
            Thread.sleep(500);
        }
        // Shut down before the assertions, so the workers stop even when the marker never
        // appeared.
        MigratePab.destroyMigration();
        assertTrue(Arrays.asList(carol.getUserAttribs("nswmExtendedUserPrefs")).contains("mepabmigration=1"));
        // After migration, the old book's pointer is gone and psRoot names the user's entry in the
        // new store.
        assertNull(carol.getUserAttrib("paburi"));
        assertEquals("ldap://127.0.0.1:1389/piPStoreOwner=carol,o=example.com,o=PiServerDb",
            carol.getUserAttrib("psRoot"));

        CorePersonalStoreFactory factory = new CorePersonalStoreFactory();
        assertTrue(factory.init(config));
        PersonalStore ps = (PersonalStore) factory.newSessionObject(carol, "example.com");
        String book = ps.getDefaultBook("abook").getEntryID();
        Element res = CorePersonalStoreTest.search(ps, book, "entry/displayname=*");
        assertEquals("3", res.getAttribute("totalentries"));
        assertEquals("Dan Jones", XPathTools.getValueByXPath(res, "abperson/entry/displayname"));
        assertEquals("555 0100", XPathTools.getValueByXPath(res, "abperson/phone"));
        // The person's group membership must equal the group's entry id, so the link between them
        // survived migration.
        assertEquals(XPathTools.getValueByXPath(res, "group/entry/@entryID"),
            XPathTools.getValueByXPath(res, "abperson/memberofgroup"));
        assertEquals("friends from school", XPathTools.getValueByXPath(res, "group/description"));

        // the old entries are gone
        LDAPConnection conn = new LDAPConnection("127.0.0.1", DirectoryStandIn.PORT);
        // A subtree search counts its base entry too, so a count of 1 means only the base entry
        // remains.
        assertEquals(1, conn.search("ou=carol,o=pab", SearchScope.SUB, "(objectclass=*)").getEntryCount());
        conn.close();
    }
}
