package com.sun.uwc.common.auth;

import com.sun.uwc.common.util.UWCLogger;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Refuses every request it is mapped to. It sets 403 and never calls the chain, so the protected
 * resource is never served.
 */
public class SecureDirFilter implements Filter {
    
    private static final Logger _logger = UWCLogger.getLogger("uwc");
    /**
     * Called by the web container to indicate to a filter that it is
     * being placed into service. The servlet container calls the init 
     * method exactly once after instantiating the filter. The init 
     * method must complete successfully before the filter is asked to do any 
     * filtering work.<br><br>
     **/
    public void init(FilterConfig filterConfig) throws ServletException {
	if (_logger.isLoggable(Level.INFO)) {
	    _logger.info("Initializing SecureDirFilter");
	}
    }
    
    
    /**
     * The doFilter method of the Filter is called by the container
     * each time a request/response pair is passed through the chain
     * due to a client request for a resource at the end of the chain.
     **/
    public void doFilter(ServletRequest servletRequest, ServletResponse response, FilterChain filterChain) throws ServletException, IOException {
	// Logs at INFO on every blocked request.
	if (_logger.isLoggable(Level.INFO)) {
	    _logger.info("Blocking the secured file access");
	}
	HttpServletRequest request = (HttpServletRequest) servletRequest;
	HttpServletResponse res = (HttpServletResponse) response;
	
	// just send error for users trying to access the secured area
	returnError(request, res, "User is not authorized  to access this area!");
	    
    }
    
    /**
     * Called by the web container to indicate to a filter that it is
     * being taken out of service. This method is only called once all
     * threads within the filter's doFilter method have exited or after
     * a timeout period has passed. After the web container calls this
     * method, it will not call the doFilter method again on this
     * instance of the filter.<br><br>
     **/
    public void destroy() 
    {
	
    }

    /**
     * Only the status is set and no body is written. If setting the status fails, the error is
     * logged and not rethrown.
     */
    private void returnError(HttpServletRequest httpRequest, HttpServletResponse httpResponse, String msg) {

	try {
	    httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
	} catch (Exception ex) {
            if (_logger.isLoggable(Level.SEVERE)) {
		_logger.info("Error in blocking secured files");
	    }
	}
    }
}
