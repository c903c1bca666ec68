/*
 * Stand-in for the directory server (LDAP) that holds the DC tree, the users and their
 * preferences: UnboundID's in-memory LDAP server on 127.0.0.1:1389, schema checking off, seeded
 * from directory.ldif beside this class. Bind DN "cn=Directory Manager", password "secret".
 * Password policy as such a directory keeps it: a user whose passwordExpirationTime has passed
 * binds, and the bind answer carries the password-expired control (2.16.840.1.113730.3.4.4);
 * a modify of userPassword removes passwordExpirationTime. An entry read with the operational
 * attribute numSubordinates gets it: the count of the entries right below it.
 * Started before the servlets by `mvn jetty:run` (stubs/src/main/jetty/directory-web.xml) and by
 * the tests; the webapp's own web.xml does not name it.
 */
package stubs.directory;

import com.unboundid.asn1.ASN1Element;
import com.unboundid.asn1.ASN1Exception;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.asn1.ASN1Sequence;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindResult;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.controls.PasswordExpiredControl;
import com.unboundid.ldap.sdk.controls.ServerSideSortRequestControl;
import com.unboundid.ldap.sdk.controls.SortKey;
import com.unboundid.ldif.LDIFReader;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class DirectoryStandIn implements ServletContextListener {

    public static final int PORT = 1389;

    private static InMemoryDirectoryServer _server;

    /**
     * Starts the server once per JVM; later calls do nothing.
     */
    public static synchronized void start() throws Exception {
        if (_server != null) {
            return;
        }
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(
            "o=internet", "o=usergroup", "o=PiServerDb", "o=pab");
        config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        config.setSchema(null);
        config.addInMemoryOperationInterceptor(new SortControlReader());
        config.addInMemoryOperationInterceptor(new PasswordExpiry());
        config.addInMemoryOperationInterceptor(new SubordinateCounter());
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
            InetAddress.getByName("127.0.0.1"), PORT, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true,
            new LDIFReader(DirectoryStandIn.class.getResourceAsStream("directory.ldif")));
        server.startListening();
        _server = server;
    }

    public static synchronized void stop() {
        if (_server != null) {
            _server.shutDown(true);
            _server = null;
        }
    }

    public void contextInitialized(ServletContextEvent event) {
        try {
            start();
        } catch (Exception e) {
            throw new IllegalStateException("directory stand-in: " + e.getMessage(), e);
        }
    }

    public void contextDestroyed(ServletContextEvent event) {
        stop();
    }

    /**
     * The webapp's LDAP SDK writes the reverse-order flag of a sort key in a form this server
     * refuses (a two-byte boolean). Reads the sort request leniently and hands the server the
     * same sort in its own control.
     */
    static class SortControlReader extends InMemoryOperationInterceptor {
        public void processSearchRequest(InMemoryInterceptedSearchRequest request)
                throws LDAPException {
            SearchRequest search = request.getRequest().duplicate();
            Control sort = search.getControl(ServerSideSortRequestControl.SERVER_SIDE_SORT_REQUEST_OID);
            if (sort == null || !sort.hasValue()) {
                return;
            }
            try {
                ASN1Element[] keys = ASN1Sequence.decodeAsSequence(sort.getValue().getValue()).elements();
                SortKey[] sortKeys = new SortKey[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    ASN1Element[] key = ASN1Sequence.decodeAsSequence(keys[i]).elements();
                    String rule = null;
                    boolean reverse = false;
                    for (int j = 1; j < key.length; j++) {
                        if (key[j].getType() == (byte) 0x80) {
                            rule = ASN1OctetString.decodeAsOctetString(key[j]).stringValue();
                        } else {
                            for (byte b : key[j].getValue()) {
                                reverse |= b != 0;
                            }
                        }
                    }
                    sortKeys[i] = new SortKey(
                        ASN1OctetString.decodeAsOctetString(key[0]).stringValue(), rule, reverse);
                }
                List controls = new ArrayList();
                for (Control c : search.getControls()) {
                    controls.add(c == sort ? new ServerSideSortRequestControl(c.isCritical(), sortKeys) : c);
                }
                search.setControls(controls);
                request.setRequest(search);
            } catch (ASN1Exception e) {
                throw new LDAPException(ResultCode.DECODING_ERROR, e.getMessage());
            }
        }
    }

    /**
     * A bind of a user whose passwordExpirationTime has passed answers with the password-expired
     * control; a modify of userPassword removes passwordExpirationTime.
     */
    static class PasswordExpiry extends InMemoryOperationInterceptor {
        public void processSimpleBindResult(InMemoryInterceptedSimpleBindResult result) {
            BindResult bind = result.getResult();
            if (bind.getResultCode() != ResultCode.SUCCESS) {
                return;
            }
            try {
                Entry user = _server.getEntry(result.getRequest().getBindDN());
                Date expires = user == null ? null : user.getAttributeValueAsDate("passwordExpirationTime");
                if (expires != null && expires.before(new Date())) {
                    result.setResult(new BindResult(bind.getMessageID(), ResultCode.SUCCESS, null,
                        null, null, new Control[] { new PasswordExpiredControl() }));
                }
            } catch (LDAPException e) {
                // no entry to read: no control
            }
        }

        public void processModifyRequest(InMemoryInterceptedModifyRequest request) {
            ModifyRequest modify = request.getRequest().duplicate();
            for (Modification m : modify.getModifications()) {
                if (m.getAttributeName().equalsIgnoreCase("userPassword")) {
                    modify.addModification(new Modification(ModificationType.REPLACE, "passwordExpirationTime"));
                    request.setRequest(modify);
                    return;
                }
            }
        }
    }

    /** Gives an entry read with numSubordinates the count of the entries right below it. */
    static class SubordinateCounter extends InMemoryOperationInterceptor {
        public void processSearchEntry(InMemoryInterceptedSearchEntry result) {
            for (String name : result.getRequest().getAttributeList()) {
                if (name.equalsIgnoreCase("numSubordinates")) {
                    Entry entry = result.getSearchEntry().duplicate();
                    try {
                        entry.setAttribute(name, String.valueOf(_server.search(entry.getDN(),
                            SearchScope.ONE, "(objectClass=*)").getEntryCount()));
                        result.setSearchEntry(entry);
                    } catch (LDAPException e) {
                        // no count to give
                    }
                }
            }
        }
    }
}
