package com.meltatra.iabs.wabpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.meltatra.iabs.coresrv.CorePersonalStoreTest;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.wabp.WABPEngineServlet;
import com.meltatra.xslui.auth.UserSession;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XPathTools;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/**
 * The WABP client against the WABP server (WABPEngineServlet) on the XML store.
 */
public class WABPClientPStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** signs in the user named by the username parameter */
    public static class Login implements Filter {
        public void init(FilterConfig config) {
        }
        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
            throws IOException, ServletException {
            final String user = req.getParameter("username");
            if (user != null) {
                ((HttpServletRequest) req).getSession(true).setAttribute("com.meltatra.xslui.ui.usersession",
                    new UserSession() {
                        public String getUserId() { return user.substring(0, user.indexOf('@')); }
                        public String getDomain() { return user.substring(user.indexOf('@') + 1); }
                        public String getPreferredLanguage() { return "en"; }
                        public String getDN() { return null; }
                        public String getUserAttrib(String name) { return "psRoot".equals(name) ? "file:/" + user + ".xml" : null; }
                    });
            }
            chain.doFilter(req, resp);
        }
        public void destroy() {
        }
    }

    @Test
    public void roundTrip() throws Exception {
        File webinf = CorePersonalStoreTest.copyWebInf(tmp);
        Files.write(new File(webinf, "config/uwcconfig.properties").toPath(), ("log.level=2\n"
            + "sessionobjfactory.pstore.class=com.meltatra.iabs.coresrv.CorePersonalStoreFactory\n"
            + "sessionobjfactory.pstore.sessionid=com.meltatra.iabs.pstore\n"
            + "sessionobjfactory.pstore.configpath=.\n").getBytes("UTF-8"));

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ServletHolder wabp = context.addServlet(WABPEngineServlet.class, "/wabp/*");
        wabp.setInitParameter("configPath", tmp.getRoot().getPath());
        context.addFilter(Login.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        server.setHandler(context);
        server.start();
        try {
            String url = "http://127.0.0.1:" + connector.getLocalPort();
            WABPClientPStore ps = new WABPClientPStore(url + "/wabp/login.wabp?username=ann@example.com");
            String book = ps.getDefaultBook("abook").getEntryID();
            Element ann = new XMLDOMBuilder().parse(new StringReader(
                "<abperson><entry><displayname>Ann &amp; Co</displayname></entry><email>a@example.com</email></abperson>"),
                true).getDocumentElement();
            String id = ps.addEntry(new String[] { book }, ann);
            Element res = ps.search(book, "entry/displayname=Ann*", null, null, null);
            assertEquals(id, XPathTools.getValueByXPath(res, "abperson/entry/@entryID"));
            assertEquals("Ann & Co", ps.getEntry(book, id).getDisplayName());
            assertFalse(ps.addBookMember(book, id));
            ps.deleteEntry(book, id);
            try {
                ps.getEntry(book, id);
                fail();
            } catch (PStoreException e) {
                assertEquals(4, e.getReason());
            }
        } finally {
            server.stop();
        }
    }
}
