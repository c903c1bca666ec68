package com.meltatra.xslui.ui;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

 public class XsluiHandler extends ElementHandler {

  /** Adds the request's query string and request URI, when present,
   * as attributes of the target element.
   */
  public void expand(HttpServletRequest request, Element    target, Element    inputtag) {
    String  queryString = request.getQueryString();
     
    // The attributes are set only when the values are non-empty, so a missing value leaves no
    // attribute rather than an empty one.
    if(queryString != null && queryString.length()>0)
      target.setAttribute("querystring", queryString);
    
	// Add request URI
	String reqURI = request.getRequestURI();
	if (reqURI != null && reqURI.length() > 0)
		target.setAttribute("requestURI", reqURI);
  }

}
