package com.sun.uwc.common.auth;

import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;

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
 * A simple servlet filter that uses GZIP to compress the contents of the response to the client. 
 */  
 
public class GZIPFilter implements Filter { 

    private static final Logger _logger = UWCLogger.getLogger("uwc");
    private static final String GZIP_CONFIG_PARAM = "uwc.gzipcompression";
    /**
     * Read lazily. It stays null, and is read again on later requests, while application
     * preferences are unavailable.
     */
    private String _useGZIPCompression;
    
      
    /** 
     * Call the filter chain with our request and response objects.  
     */  
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
    	    	
    	((HttpServletResponse)response).setHeader("Cache-Control","no-cache,no-store,max-age=0");
        ((HttpServletResponse)response).setDateHeader("Expires", 0);
        ((HttpServletResponse)response).setHeader("Pragma", "No-cache");
    	
	    // Once set, the value is cached for the filter's lifetime. Concurrent first requests may
	    // each read it, and they store the same value.
	    if(_useGZIPCompression == null) {    	
			try {
				UWCPreferences uwcPreferences = UWCApplicationHelper.getApplicationPreferences();
				if(uwcPreferences != null) {					
					// A missing property means no compression.
					_useGZIPCompression = uwcPreferences.get(GZIP_CONFIG_PARAM,"false");
				}
			} catch (UWCException e) {
				// properties file may not specify the property so don't do anything here as we default to no compression.
			}
    	}
	
	    if(_useGZIPCompression != null && _useGZIPCompression.equalsIgnoreCase("true")) {	
    	    if (_logger.isLoggable(Level.INFO)) 
   		        _logger.info("[--- GZIP support is enabled in config ----] ");
    		if (request instanceof HttpServletRequest) { 
      			HttpServletRequest req = (HttpServletRequest)request;  
      			HttpServletResponse resp = (HttpServletResponse)response;
      			String strAcceptedEncodings = req.getHeader("accept-encoding");
      			// Any accept-encoding value containing "gzip" qualifies, including "x-gzip".
      			// q-values are not examined.
      			if (strAcceptedEncodings != null && strAcceptedEncodings.indexOf("gzip") != -1) {
      				// Wrap the Response object so that its output is compressed.
      				GZIPResponseWrapper wrapper = new GZIPResponseWrapper(resp);
      				if (_logger.isLoggable(Level.INFO)) 
   		       			_logger.info("[--- Using GZIPResponseWrapper for this request as browser supports it  ----]");      			
      				filterChain.doFilter(request, wrapper);
      				// Compressed bytes and Content-Length are only written here, after the chain
      				// returns. If the chain throws, this is skipped.
      				wrapper.finishResponse();
      				return;
      			}
    		}
    	}
                   
                
        // Also reached when compression is on but the client did not ask for gzip.
        filterChain.doFilter(request, response);  
    }

    /** 
     * Not currently used..
     */  
    public void init(FilterConfig filterConfig) {  
        // Unused..  
    }  
  
    public void destroy() {  
        // Unused..  
    }  
}
