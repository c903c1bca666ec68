package com.meltatra.jato.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltatra.jato.ApplicationServletBaseTest.TestServlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Renders form.jsp (002_jato/src/test/webapp) with the tag libraries of the webapp through Jetty:
 * the page of testapp.FormViewBean, displayed on a GET, and submitted to its send button.
 */
public class TagPageTest {
    private static Server server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Port 0 lets the system pick a free port, read back after start to build base.
        connector.setPort(0);
        server.addConnector(connector);
        // SESSIONS turns on HTTP session support for the context.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        // Resources are looked up in order, test webapp first; the paths are relative, so the test
        // must run from the directory holding both modules.
        context.setBaseResource(new ResourceCollection(Resource.newResource(new File("002_jato/src/test/webapp")),
            Resource.newResource(new File("001_com/src/main/webapp"))));
        // Jasper writes its generated servlets under this temporary directory.
        context.setAttribute("javax.servlet.context.tempdir", Files.createTempDirectory("jsp").toFile());
        // An empty class loader whose parent is the test's, so every class still comes from the
        // test class path.
        context.setClassLoader(new URLClassLoader(new URL[0], TagPageTest.class.getClassLoader()));
        // Jasper creates servlet and tag handler instances through this InstanceManager.
        context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        // Added as a managed bean (true), so doStart runs when the context starts, before any JSP
        // is served.
        context.addBean(new AbstractLifeCycle() {
            protected void doStart() throws Exception {
                // the JSP engine starts in the context's class loader
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(context.getClassLoader());
                try {
                    // Called with no class set, only to set up JSP support on the context.
                    new JettyJasperInitializer().onStartup(null, context.getServletContext());
                } finally {
                    // Restored in finally so a failed start does not leave the thread on the
                    // context's loader.
                    Thread.currentThread().setContextClassLoader(loader);
                }
            }
        }, true);
        // Reuses the servlet of ApplicationServletBaseTest, so /test/Form resolves to
        // FormViewBean.
        context.addServlet(new ServletHolder("jsp", JettyJspServlet.class), "*.jsp");
        context.addServlet(new ServletHolder(new TestServlet()), "/test/*");
        server.setHandler(context);
        server.start();
        base = "http://localhost:" + connector.getLocalPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void pageShowsTheFieldsAndItsSubmitReachesTheHandler() throws Exception {
        // A GET: the greeting's angle brackets come out escaped, and "(yes)" matches the request
        // attribute set in beginDisplay.
        String page = fetch("/test/Form", null);
        assertTrue(page, page.contains("<p>Hello &lt;world&gt; (yes)</p>"));
        // The text field shows its initial value "Ann".
        assertTrue(page, page.contains("<input type=\"text\" name=\"Form.userName\" value=\"Ann\" size=\"20\">"));
        assertTrue(page, page.contains("<select name=\"Form.color\">"));
        // The combo box's default "green" is the selected option.
        assertTrue(page, page.contains("<option value=\"green\" selected>Green</option>"));
        // beginSecretDisplay returns false, so the secret field's text never appears.
        assertFalse(page, page.contains("hidden text"));

        // Captures the value up to the next quote; find fails if the page has no page session
        // input.
        Matcher pageSession = Pattern.compile(
            "<input type=\"hidden\" name=\"jato.pageSession\" value=\"([^\"]+)\">").matcher(page);
        assertTrue(page, pageSession.find());

        // The page session is URL-encoded because it travels inside a form body.
        page = fetch("/test/Form", "Form.userName=Bob&Form.color=red&Form.send=Send&jato.pageSession="
            + URLEncoder.encode(pageSession.group(1), "UTF-8"));
        // The handler sees the posted name and the "visit" attribute set on the first display; the
        // posted color red is now selected.
        assertTrue(page, page.contains("<p>Hi Bob, first visit (yes)</p>"));
        assertTrue(page, page.contains("<option value=\"red\" selected>Red</option>"));
    }

    private static String fetch(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        // A non-null form makes this a POST with that body; null sends a plain GET.
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        // Checked before reading, since getInputStream throws on an error status.
        assertEquals(200, connection.getResponseCode());
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        // Decoded as UTF-8, the same encoding the form was sent in.
        return bytes.toString("UTF-8");
    }
}
