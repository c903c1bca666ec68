/*
 * Wraps a servlet request as a read-only DataSource, so a request body can be handed to code that
 * consumes data sources. The content type is read from the request on each call.
 */
package com.meltatra.xslui.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.servlet.ServletRequest;

public class ServletRequestDataSource implements DataSource {

   private ServletRequest req = null;
   private InputStream inputStream = null;
   
   public ServletRequestDataSource(ServletRequest req) throws IOException {
      if (req == null)
         throw new IOException("ServletRequestDataSource: null request");
      this.req = req;
      // The stream is fetched once here, so every getInputStream call returns the same stream
      // object.
      inputStream = req.getInputStream();
   }

   public String getContentType() {
      return req.getContentType();
   }

   public InputStream getInputStream() {
      return inputStream;
   }
   public OutputStream getOutputStream() {
      return null;
   }

   public String getName() {
      return "ServletRequestDataSource";
   }
}
