package com.meltatra.jato.view;

import com.meltatra.jato.CompleteRequestException;
import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestManager;
import com.meltatra.jato.util.WrapperRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * The base of the view beans (pages) of an application.
 * <P>
 * The application servlet hands a view bean the request for its page:
 * <code>acceptRequest</code> restores the page session attributes from the
 * request parameter {@link #PAGE_SESSION_ATTRIBUTE_NVP_NAME} and finds the
 * invoked command child; <code>handleRequest</code> maps the request
 * parameters into the children and executes the child's command, or, when
 * no command child was invoked, displays the page.
 * <P>
 * <code>forwardTo</code> displays the page: it exposes the view bean to the
 * JSP as the request attribute named by the view bean's class name and
 * forwards to the display URL. The page carries the page session
 * attributes in a hidden field named {@link #PAGE_SESSION_ATTRIBUTE_NVP_NAME}
 * whose value is {@link #getPageSessionAttributeString()}.
 */
public class ViewBeanBase extends RequestHandlingViewBase implements ViewBean {

    /**
     * The request attribute under which a tag records the
     * <code>CompleteRequestException</code> that a display event threw.
     */
    public static final String DISPLAY_EVENT_COMPLETED_REQUEST_ATTRIBUTE_NAME =
        "com.meltatra.jato.view.ViewBeanBase.displayEventCompleted";

    /**
     * The name of the request parameter that carries the page session
     * attributes.
     */
    public static final String PAGE_SESSION_ATTRIBUTE_NVP_NAME = "jato.pageSession";

    // the key of this JVM that signs the page sessions it writes
    private static final byte[] PAGE_SESSION_KEY = new byte[32];
    static {
        new SecureRandom().nextBytes(PAGE_SESSION_KEY);
    }

    private String defaultDisplayURL;
    private HashMap pageSessionAttributes;

    /**
     * Creates a view bean named after its class, without the "ViewBean"
     * suffix.
     */
    public ViewBeanBase() {
        String className = getClass().getName();
        className = className.substring(className.lastIndexOf('.') + 1);
        setName(className.endsWith("ViewBean") ?
            className.substring(0, className.length() - "ViewBean".length()) : className);
    }

    public ViewBeanBase(String name) {
        this(null, name);
    }

    public ViewBeanBase(View parent, String name) {
        super(parent, name);
    }

    /**
     * Returns the request context of this view bean, else the current one.
     */
    public RequestContext getRequestContext() {
        RequestContext context = super.getRequestContext();
        return (context != null) ? context : RequestManager.getRequestContext();
    }

    public void setDefaultDisplayURL(String url) {
        defaultDisplayURL = url;
    }

    public String getDisplayURL() {
        return defaultDisplayURL;
    }

    public void forwardTo() {
        forwardTo(getRequestContext());
    }

    public void forwardTo(RequestContext context) {
        HttpServletRequest request = context.getRequest();
        request.setAttribute(getClass().getName(), this);
        // a forward from a display event (inside a page) completes the request: the tags skip the rest
        boolean displaying = request.getAttribute("javax.servlet.forward.request_uri") != null;
        try {
            request.getRequestDispatcher(getDisplayURL()).forward(request, context.getResponse());
            if (displaying) {
                throw new CompleteRequestException();
            }
        } catch (IOException e) {
            throw new WrapperRuntimeException("Cannot forward to " + getDisplayURL(), e);
        } catch (ServletException e) {
            throw new WrapperRuntimeException("Cannot forward to " + getDisplayURL(), e);
        }
    }

    public Object acceptRequest(HttpServletRequest request) {
        restorePageSessionAttributes(request.getParameter(PAGE_SESSION_ATTRIBUTE_NVP_NAME));
        return super.acceptRequest(request);
    }

    public void handleRequest(Object invocation) throws Exception {
        if (invocation == null) {
            forwardTo(getRequestContext());
        } else {
            mapRequestParameters(getRequestContext().getRequest());
            super.handleRequest(invocation);
        }
    }

    // PAGE SESSION //////////////////////////////////////////////////////////

    public Map getPageSessionAttributes() {
        if (pageSessionAttributes == null) {
            pageSessionAttributes = new HashMap();
        }
        return pageSessionAttributes;
    }

    public Object getPageSessionAttribute(String name) {
        return getPageSessionAttributes().get(name);
    }

    public void setPageSessionAttribute(String name, Serializable value) {
        getPageSessionAttributes().put(name, value);
    }

    public void removePageSessionAttribute(String name) {
        getPageSessionAttributes().remove(name);
    }

    /**
     * Returns the page session attributes serialized into a string that is
     * safe in a URL and in an HTML attribute, with its signature after a dot;
     * empty when there are none.
     */
    public String getPageSessionAttributeString() {
        if (getPageSessionAttributes().isEmpty()) {
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(pageSessionAttributes);
            out.close();
            Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
            return base64.encodeToString(bytes.toByteArray()) + "." + base64.encodeToString(sign(bytes.toByteArray()));
        } catch (Exception e) {
            throw new WrapperRuntimeException("Cannot serialize the page session", e);
        }
    }

    // the signature of serialized page session attributes
    private static byte[] sign(byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(PAGE_SESSION_KEY, "HmacSHA256"));
        return mac.doFinal(data);
    }

    // adds the page session attributes serialized in the given string, when this JVM signed it
    private void restorePageSessionAttributes(String value) {
        if (value == null || value.length() == 0) {
            return;
        }
        try {
            int dot = value.indexOf('.');
            byte[] data = Base64.getUrlDecoder().decode(value.substring(0, Math.max(dot, 0)));
            if (dot < 0 || !MessageDigest.isEqual(sign(data), Base64.getUrlDecoder().decode(value.substring(dot + 1)))) {
                throw new IOException("The page session is not signed");
            }
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            // the page session holds plain values and the application's own value classes only
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                "maxdepth=20;maxrefs=10000;maxarray=10000;java.lang.*;java.util.*;com.sun.uwc.**;!*"));
            getPageSessionAttributes().putAll((Map) in.readObject());
            in.close();
        } catch (Exception e) {
            throw new WrapperRuntimeException("Cannot restore the page session", e);
        }
    }
}
