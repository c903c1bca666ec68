/*
 * Reads an HTTP POST body in multipart MIME format and exposes its form fields and uploaded files
 * by field name. The constructor does all the work up front: it parses the stream as a MIME
 * message, takes its content as a multipart body, and passes that body and two empty tables to
 * MultipartHttpServletRequest.parseMultiPart to fill. Afterwards the getters only read those
 * tables. Text fields are held as String arrays and files as InputStreams.
 */
package com.meltatra.xslui.tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MultipartRequest {

   private Hashtable _paramTable = null;
   private Hashtable _fileTable = null;

   //constructor
   public MultipartRequest(InputStream inputStream)
         throws IOException {

      // A null stream is rejected here, before any table is built, so callers get an IOException
      // rather than a failure inside the mail parser.
      if (inputStream == null) {
         throw new IOException("null inputStream");
      }
      _paramTable = new Hashtable();
      _fileTable = new Hashtable();
      MimeMultipart mpart = null;
      MimeMessage msg = null;
      //retrieve the multipart content from embedded HTTP POST data
      try {
         // The message is parsed straight from the stream, so the stream must begin with MIME
         // headers, including a multipart Content-Type, and not just the raw body.
         msg = new MimeMessage(Session.getDefaultInstance(new Properties(), null),
               inputStream);

      } catch (MessagingException e) {
         throw new IOException("MimeMessage creation failed: " + e.getMessage());
      }

      try {
         // If the message content is not multipart, the cast fails and is reported as an
         // IOException.
         mpart = (MimeMultipart) msg.getContent();
      } catch (MessagingException e) {
         throw new IOException("getContent failed: " + e.getMessage());
      } catch (ClassCastException e) {
         throw new IOException("getContent failed: not Mime content-type "
               + e.getMessage());
      }

      try {
         // Each exception is wrapped in an IOException, so IOException is the only checked
         // exception the constructor throws.
         MultipartHttpServletRequest.parseMultiPart(mpart ,_paramTable, _fileTable);
      } catch (IOException e) {
         throw new IOException("parseMultiPart has thrown IOException: " + e.getMessage());
      } catch (MessagingException e) {
         throw new IOException("parseMultiPart has thrown MessagingException: " + e.getMessage());
      }
   }
   
 
   public String getParameter(String name) {
      if (name == null) {
         return null;
      }
      // Only the first of the stored values is returned. An unknown name gives null.
      String params[] = (String[]) _paramTable.get(name);
      if (params != null) {
         return params[0];
      }
      return null;
   }
   public String[] getParameterValues(String name) {
     if (name == null) {
        return null;
     }
     return (String []) _paramTable.get(name);
   }
   public Enumeration getParameterNames() {
      return _paramTable.keys();
   }

   public Enumeration getFileParameterNames() {
      return _fileTable.keys();
   }

   public InputStream getFileParameter(String name) {
      if (name == null) {
         return null;
      }
      return (InputStream) _fileTable.get(name);
   }

   public static String inputStreamToString(InputStream inputStream)
         throws IOException {
      return MultipartHttpServletRequest.inputStreamToString(inputStream);
    }
}
