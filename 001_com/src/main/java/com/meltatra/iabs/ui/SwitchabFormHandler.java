package com.meltatra.iabs.ui;

import com.meltatra.xslui.ui.FormHandler;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

public class SwitchabFormHandler extends FormHandler {
  /**
   * Switchab Form Handler. We allow only one checkbox to be selected in the form.
   *
   * @param request Provides information about the HTTP request.
   *
   * @param errorRootElt Error DOM Element to append errors to.
   */
  public boolean process(HttpServletRequest request, Element errorRootElt) {
    String selectedList[] = request.getParameterValues("bookid");

    if (selectedList == null)
      return false;
    
    // Only a single "bookid" value passes. Several values fail, just as no value does, which
    // enforces the one-checkbox rule.
    if (selectedList.length != 1) {
      /* XXX can we display an alert instead of a blank page in case
       *    of failure ?
       */
    } else
      return true;

    return false;
  }
}
