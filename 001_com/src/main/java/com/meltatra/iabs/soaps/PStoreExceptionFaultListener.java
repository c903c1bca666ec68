/*
 * Converts each SOAP server fault into one PStoreException detail entry: a PStoreException from
 * the service passes through as is, and any other throwable is wrapped with its stack trace as the
 * message.
 */
package com.meltatra.iabs.soaps;

import com.meltatra.iabs.iabsapi.PStoreException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

import org.apache.soap.server.SOAPFaultEvent;
import org.apache.soap.server.SOAPFaultListener;
import org.apache.soap.util.xml.XMLParserUtils;
import org.w3c.dom.Document;

public class PStoreExceptionFaultListener implements SOAPFaultListener {
  public void fault(SOAPFaultEvent event) {
    Vector v = new Vector();
    // A fresh empty document exists only to own the detail element that is built.
    Document d = XMLParserUtils.getXMLDocBuilder().newDocument();
    Throwable target = event.getSOAPException().getTargetException();
    // a fault of the router itself (no service exception) is reported as it is
    if (target == null) target = event.getSOAPException();
    PStoreException pse = null;
    if (target instanceof PStoreException) {
      pse = (PStoreException) target;
    } else {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      target.printStackTrace(pw);
      pw.close();
      // Other throwables become UNKNOWN_REASON exceptions carrying their printed stack trace.
      pse = new PStoreException(PStoreException.UNKNOWN_REASON, sw.toString());
    }
    v.addElement(PStoreException.exceptionToElement(pse, d));
    // The fault's detail is set to a vector holding only this element.
    event.getFault().setDetailEntries(v);
  }
}
