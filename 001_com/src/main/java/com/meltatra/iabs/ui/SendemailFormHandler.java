package com.meltatra.iabs.ui;

import com.meltatra.xslui.ui.FormHandler;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

public class SendemailFormHandler extends FormHandler {
  /**
   * Shows using request params.
   * The values defined in the XSL file.
   *
   * @param request Provides information about the HTTP request.
   *
   * @param errorRootElt Error DOM Element to append errors to.
   */
  
  public boolean process(HttpServletRequest request, Element errorRootElt) {
    // Succeeds only when at least one "selectedentry" value is present. The values themselves are
    // not used here.
    String selectedList[] = request.getParameterValues("selectedentry");

    if (selectedList == null) {
      // Should print a message saying that nothing was selected
      return false;
    }
    return true;
  }
}
