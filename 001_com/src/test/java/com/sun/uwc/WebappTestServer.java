package com.sun.uwc;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

import stubs.directory.DirectoryStandIn;

/**
 * The webapp (001_com/src/main/webapp, classes from the test class path) in Jetty on
 * 127.0.0.1:8080 at the root context, with the directory stand-in, started once per JVM (a test
 * may serve a copy of the webapp instead, in a JVM of its own).
 * Client is a small HTTP client that keeps its cookies and does not follow redirects.
 */
public class WebappTestServer {

    public static final String URL = "http://127.0.0.1:8080";

    private static Server _server;
    private static WebAppContext _webapp;

    public static synchronized void start() throws Exception {
        start(new File("001_com/src/main/webapp"));
    }

    /** Serves the webapp from dir (the first start in the JVM decides) and returns it. */
    public static synchronized WebAppContext start(File dir) throws Exception {
        if (_server != null) {
            return _webapp;
        }
        DirectoryStandIn.start();
        Server server = new Server(new java.net.InetSocketAddress("127.0.0.1", 8080));
        WebAppContext webapp = new WebAppContext(dir.getAbsolutePath(), "/");
        webapp.setParentLoaderPriority(true);
        // JSP support as the Jetty plugin gives it
        List initializers = Collections.singletonList(
            new ContainerInitializer(new JettyJasperInitializer(), null));
        webapp.setAttribute("org.eclipse.jetty.containerInitializers", initializers);
        webapp.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        webapp.addBean(new ServletContainerInitializersStarter(webapp), true);
        webapp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webapp);
        server.start();
        _server = server;
        _webapp = webapp;
        return webapp;
    }

    /** One answer: status, Location header and body. */
    public static class Response {
        public int status;
        public String location;
        public String body;
    }

    /** A browser stand-in: keeps the cookies it is given, follows no redirects. */
    public static class Client {
        public final Map cookies = new LinkedHashMap();

        public Response get(String path) throws Exception {
            return send("GET", path, null, null);
        }

        /** POSTs name, value, name, value, ... as a form. */
        public Response post(String path, String... params) throws Exception {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i + 1 < params.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(URLEncoder.encode(params[i], "UTF-8"))
                    .append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            return send("POST", path, "application/x-www-form-urlencoded", form.toString());
        }

        /** POSTs name, value, name, value, ... and a file as a multipart form. */
        public Response upload(String path, String fileField, String fileName, String content,
                String... params) throws Exception {
            String boundary = "----testBoundary";
            StringBuilder b = new StringBuilder();
            for (int i = 0; i + 1 < params.length; i += 2) {
                b.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                    .append(params[i]).append("\"\r\n\r\n").append(params[i + 1]).append("\r\n");
            }
            b.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                .append(fileField).append("\"; filename=\"").append(fileName)
                .append("\"\r\nContent-Type: text/plain\r\n\r\n").append(content)
                .append("\r\n--").append(boundary).append("--\r\n");
            return send("POST", path, "multipart/form-data; boundary=" + boundary, b.toString());
        }

        /** Logs the user in through /auth as the login form does; the answer is a redirect. */
        public Response login(String user, String password) throws Exception {
            Response r = post("/auth", "username", user, "password", password, "fromlogin", "true");
            assertEquals(302, r.status);
            return r;
        }

        private Response send(String method, String path, String contentType, String data)
                throws Exception {
            URL url = new URL(new URL(URL), path);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod(method);
            StringBuilder cookie = new StringBuilder();
            for (Object name : cookies.keySet()) {
                cookie.append(cookie.length() == 0 ? "" : "; ").append(name).append('=')
                    .append(cookies.get(name));
            }
            if (cookie.length() > 0) {
                c.setRequestProperty("Cookie", cookie.toString());
            }
            if (data != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                OutputStream out = c.getOutputStream();
                out.write(data.getBytes("UTF-8"));
                out.close();
            }
            Response r = new Response();
            r.status = c.getResponseCode();
            r.location = c.getHeaderField("Location");
            List setCookies = (List) c.getHeaderFields().get("Set-Cookie");
            for (int i = 0; setCookies != null && i < setCookies.size(); i++) {
                String sc = (String) setCookies.get(i);
                String pair = sc.split(";", 2)[0];
                int eq = pair.indexOf('=');
                String name = pair.substring(0, eq).trim();
                String value = pair.substring(eq + 1).trim();
                if (value.length() == 0 || sc.toLowerCase().contains("max-age=0")) {
                    cookies.remove(name);
                } else {
                    cookies.put(name, value);
                }
            }
            InputStream in = r.status >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                in.close();
            }
            r.body = body.toString("UTF-8");
            return r;
        }
    }
}
