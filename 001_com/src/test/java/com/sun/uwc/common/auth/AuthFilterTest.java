package com.sun.uwc.common.auth;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * The credentials the auth filters take from a request.
 */
public class AuthFilterTest {

    @Test
    public void basicAuthorizationHeaderIsDecoded() {
        // "bob:pa:ss" in base64: the password is everything after the first colon
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[] { HttpServletRequest.class },
            (proxy, method, args) -> method.getName().equals("getHeader")
                && "Authorization".equals(args[0]) ? "Basic Ym9iOnBhOnNz" : null);
        assertEquals("bob", AuthFilter.getUserFromRequest(req));
        assertEquals("pa:ss", AuthFilter.getPasswordFromRequest(req));
    }
}
