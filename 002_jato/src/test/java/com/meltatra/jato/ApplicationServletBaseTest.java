package com.meltatra.jato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltatra.jato.testapp.OrderViewBean;
import com.meltatra.jato.view.ViewBeanBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives a module servlet of the test package com.meltatra.jato.testapp in
 * Jetty; the view bean's display URL is a servlet that prints the page.
 */
public class ApplicationServletBaseTest {

    /**
     * Shared by every test and set once in start.
     */
    private static Server server;
    private static LocalConnector connector;

    public static class TestServlet extends ApplicationServletBase {
        /**
         * Calls the base first so the context exists, then replaces its managers; the casts assume
         * the base built a RequestContextImpl.
         */
        protected void initializeRequestContext(RequestContext context) {
            super.initializeRequestContext(context);
            ((RequestContextImpl) context).setModelManager(new ModelManager(context, new ModelTypeMapBase()));
            ((RequestContextImpl) context).setViewBeanManager(
                new ViewBeanManager(context, getPackageName(OrderViewBean.class.getName())));
        }
    }

    public static class DisplayServlet extends HttpServlet {
        protected void service(HttpServletRequest request, HttpServletResponse response)
                throws IOException {
            // The forwarded page is found under a request attribute keyed by OrderViewBean's class
            // name.
            OrderViewBean page = (OrderViewBean) request.getAttribute(OrderViewBean.class.getName());
            response.getWriter().print("result=" + page.getDisplayFieldValue("result") +
                "\npageSession=" + page.getPageSessionAttributeString() + "\n");
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        server = new Server();
        connector = new LocalConnector(server);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(TestServlet.class, "/test/*");
        context.addServlet(new ServletHolder(new DisplayServlet()), "/display");
        server.setHandler(context);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static String get(String uri) throws Exception {
        // A bare HTTP/1.0 request whose empty line ends the headers; the whole raw response text
        // comes back, status line and headers included.
        return connector.getResponse("GET " + uri + " HTTP/1.0\r\n\r\n");
    }

    private static String body(String response) {
        // Skips past the first empty line, 4 characters, to the body.
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    @Test
    public void urlDispatchesToItsViewBean() throws Exception {
        String response = get("/test/Order");
        assertTrue(response, response.startsWith("HTTP/1.1 200"));
        // A fresh page shows the initial result "new" and an empty page session string.
        assertEquals("result=new\npageSession=\n", body(response));

        // An unknown bean name and an empty name both answer 404.
        assertTrue(get("/test/Nothing").startsWith("HTTP/1.1 404"));
        assertTrue(get("/test/").startsWith("HTTP/1.1 404"));
    }

    @Test
    public void pressedButtonDispatchesToItsHandler() throws Exception {
        // Parameters carry the page prefix "Order."; the posted Save button runs
        // handleSaveRequest, whose first count is 1.
        String page = body(get("/test/Order?Order.item=pen&Order.save=Save"));
        assertTrue(page, page.startsWith("result=saved pen 1\n"));

        // the page session travels with the page
        String pageSession = page.substring(page.indexOf("pageSession=") + 12).trim();
        // 12 is the length of "pageSession="; sending that string back makes the stored count 1
        // become 2.
        String response = get("/test/Order?Order.item=ink&Order.save=Save&" +
            ViewBeanBase.PAGE_SESSION_ATTRIBUTE_NVP_NAME + "=" + URLEncoder.encode(pageSession, "UTF-8"));
        assertTrue(body(response), body(response).startsWith("result=saved ink 2\n"));

        // The pagelet's button, qualified as Order.cart.empty, runs CartView's own handler.
        response = get("/test/Order?Order.cart.empty=Empty");
        assertTrue(body(response), body(response).startsWith("result=emptied\n"));
    }

    @Test
    public void pageSessionNotWrittenByTheServerIsRefused() throws Exception {
        // A well-formed serialized map in URL-safe Base64, not produced by the server, is answered
        // with status 500 instead of being used.
        HashMap attributes = new HashMap();
        attributes.put("count", Integer.valueOf(41));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(attributes);
        out.close();
        String response = get("/test/Order?Order.item=ink&Order.save=Save&" + ViewBeanBase.PAGE_SESSION_ATTRIBUTE_NVP_NAME
            + "=" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.toByteArray()));
        assertTrue(response, response.startsWith("HTTP/1.1 500"));
    }

    @Test
    public void completeRequestEndsTheRequestQuietly() throws Exception {
        // The handler writes "left" and throws CompleteRequestException, so the body is exactly
        // "left" with status 200 and nothing is forwarded to /display.
        String response = get("/test/Order?Order.leave=Leave");
        assertTrue(response, response.startsWith("HTTP/1.1 200"));
        assertEquals("left", body(response));
    }
}
