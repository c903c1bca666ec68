/*
 * A servlet filter that makes every request it sees decode its body and parameters as UTF-8 before
 * the rest of the chain runs. Entry and exit are logged around the chain call.
 */
package com.sun.uwc.common.auth;

import com.sun.uwc.common.util.UWCLogger;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class SetCharacterEncodingFilter implements Filter {
    static Logger logger=null;
    public void init(FilterConfig config)
            throws ServletException{
        // The logger is assigned only here, so doFilter depends on init having run first.
        logger=UWCLogger.getLogger("uwc.common.auth");
    }

    public void doFilter(ServletRequest req,ServletResponse res,FilterChain chain)
            throws ServletException, IOException{
        logger.entering("SetCharacterEncodingFilter","doFilter");
        // This has effect only if called before any parameter or body is read, which is why it
        // runs before the chain.
        req.setCharacterEncoding("utf-8");
        chain.doFilter(req,res);
        logger.exiting( "SetCharacterEncodingFilter","doFilter");
    }

    public void destroy(){

    }
}
