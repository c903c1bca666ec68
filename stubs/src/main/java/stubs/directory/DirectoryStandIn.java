/*
 * Stand-in for the directory server (LDAP) that holds the DC tree, the users and their
 * preferences: UnboundID's in-memory LDAP server on 127.0.0.1:1389, schema checking off, seeded
 * from directory.ldif beside this class. Bind DN "cn=Directory Manager", password "secret".
 * Started before the servlets by `mvn jetty:run` (stubs/src/main/jetty/directory-web.xml) and by
 * the tests; the webapp's own web.xml does not name it.
 */
package stubs.directory;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import java.net.InetAddress;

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
}
