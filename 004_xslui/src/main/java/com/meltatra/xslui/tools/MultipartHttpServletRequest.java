package com.meltatra.xslui.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Encapsulate form data from a Multi-part/form-data request in
 * a HttpServletRequest without requiring accessing servlet container
 * implementation e.g. Request.getInputStream
 *
 */
public class MultipartHttpServletRequest extends HttpServletRequestWrapper
{
    // constants
    private static final String CONTENT_DISPOSITION = 
                                                "Content-Disposition";
    private static final String CONTENT_DISPOSITION_NAME = "name=\"";
    private static final String CONTENT_DISPOSITION_FILENAME = 
                                                "filename=\"";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_TYPE_MULTI = "multipart/form-data";
    // private instance variables
    /** This hashtable contains the parameters from multipart data,
    with a name and an array of values (Strings). */
    private Hashtable _paramTable = null;

    /** This hashtable contains a name and the inputstream for each
        multi-part form file parameter */
    private Hashtable _fileTable = null;

    /**
     * Construct object encapsulating all the data of the given
     * request. If not a Multi-part request the Servlet can just use
     * the Super's implementation.
     *
     * @param servletRequest the Servlet request
     *
     * @exception IOException if there is a problem reading multi-part
     * data from the given servletRequest.
     */
    public MultipartHttpServletRequest(
        HttpServletRequest servletRequest) throws IOException,
                                                  IllegalArgumentException {
        // super must run first, so the null check follows it.
        super(servletRequest);
        MimeMultipart mpFormData = null;

        if (servletRequest == null)
            throw new IllegalArgumentException("null servletRequest");

        _paramTable = new Hashtable();
        _fileTable = new Hashtable();

        // The whole request body is parsed here, so field and file parts are ready before any
        // getter is called.
        ServletRequestDataSource ds = new ServletRequestDataSource(servletRequest);
        try {
            mpFormData = new MimeMultipart(ds);
        } catch (MessagingException ex) {
            throw new IOException("MimeMultipart failed: " + ex.getMessage());
        } catch (ClassCastException ex2) {
            throw new IOException("MimeMultipart failed: not Mime content-type " + ex2.getMessage());
        }

        try {
            parseMultiPart(mpFormData, _paramTable, _fileTable);
        } catch (IOException e) {
            throw new IOException("parseMultiPart has thrown IOException: " + e.getMessage());
        } catch (MessagingException e) {
            throw new IOException("parseMultiPart has thrown MessagingException: " + e.getMessage());
        }
    }
    /**
     * Get the (first) value corresponding to the given Request argument name.
     *
     *
     */
    public String getParameter(String name) {
        if (name == null)
            return null;

        // Returns the first of possibly repeated values, and file parts are never found here.
        String[] values = (String[])_paramTable.get(name);
        if (values != null)
            return values[0];
        else
            return null;
    }
    /**
     * Get all the values correspond to the given Request argument name.
     *
     */
    public String[] getParameterValues(String name) {
        if (name == null)
            return null;
        return (String[])_paramTable.get(name);
    }
    /**
     * Get the names of the stored parameters of this request
     *
     */
    public Enumeration getParameterNames() {
        // Lists only plain field names, while file part names come from getFileParameterNames.
        return _paramTable.keys();
    }
    /**
     * Get the names of the stored file parameters of this request
     *
     */
    public Enumeration getFileParameterNames() {
        return _fileTable.keys();
    }
    /**
     * Get the data stream of the given filed parameter
     *
     */
    public InputStream getFileParameter(String name) {
        if (name == null)
            return null;
        // The stream is left open for the caller to read and close.
        return (InputStream)_fileTable.get(name);
    }
    /**
     * Construct a String from the given InputStream.
     *
     */
    protected static String inputStreamToString(InputStream istr) 
        throws IOException {
        // Reads one byte per call until the end of the stream, and the bytes are decoded as
        // UTF-8.
        ByteArrayOutputStream ostr = new ByteArrayOutputStream();
        int read = 0;
        while (read != -1) {
            byte[] buf = new byte[1];
            read = istr.read(buf);
            if (read != -1)
                ostr.write(buf);
        }
        ostr.flush();
        ostr.close();
        return ostr.toString("UTF-8");
    }
    /**
     * Parse the Multi-part data and decode the data into 
     * a Hashtable of parameter-values representing the primary
     * data, and to an Hashtable of filename and input stream.
     *
     * @param mpFormData parsed multipart data
     *
     * @param paramTable parameters from primary data will be added 
     *        to this map 
     *
     * @param fileTable input streams from file data will added 
     *        to this map
     *
     * @exception IOException for any problems.
     */
    protected static void parseMultiPart(MimeMultipart mpFormData, 
                                         Hashtable paramTable, 
                                         Hashtable fileTable) 
        throws IOException, MessagingException  {
        // Every part must be a MimeBodyPart, and a single other part fails the whole request.
        int count = mpFormData.getCount();

        for (int i = 0; i < count; i++) {
            BodyPart b = mpFormData.getBodyPart(i);
            if ( ! (b instanceof MimeBodyPart))
                throw new IOException("Content is not Mime");
            parseBody((MimeBodyPart)b, paramTable, fileTable);
        }

    }
    /**
     * Parse the Multi-part MimeBodyPart and add its data
     * to the given parameter/data hashtables.
     *
     * @param bodyPart the Multi-Part body
     *
     * @param paramTable parameters from primary data will be added 
     *        to this map 
     *
     * @param fileTable input streams from file data will added 
     *        to this map
     *
     * @exception IOException for any problems
     */
    private static void parseBody(MimeBodyPart bodyPart,
                                  Hashtable paramTable, Hashtable filetable)
        throws IOException, MessagingException, ParseException {

        // the Content-Disposition header value contains the "name" attribute
        // and an optional "filename" attribute.

        String[] nameValues = getNames(bodyPart); // names[0] = dbparm, names[1]=file
        String dbParm = nameValues[0];
        // A part without a name in its Content-Disposition is skipped.
        if (dbParm == null)
            return;
        String fileName = nameValues[1];

        InputStream inputData = bodyPart.getInputStream();
        String value = null;
        // test if data then a filename else a value
        String[] hdrval = bodyPart.getHeader(CONTENT_TYPE);
        // A part with neither Content-Type nor filename is a plain field. Any other non-multipart
        // part is kept as a file stream, even without a filename. A later file part with the same
        // name replaces the earlier stream.
        if ( hdrval == null && fileName == null) {
            value = inputStreamToString(inputData);
            inputData.close();
            putParameter(paramTable, dbParm, value);
        } else if (hdrval != null && hdrval[0].startsWith("multipart")) {
            // nested multipart data not allowed
            throw new IOException("nested multipart not allowed");
        } else {
            // it is a file param (though the fileName may be missing)
            filetable.put(dbParm, inputData);
            // don't bother to close now as usage wont be immediate
        }
    }

    /**
     * Returns {name, filename}, with either one null if absent. Both are null when there is no
     * Content-Disposition header.
     */
    private static String[] getNames(MimeBodyPart bodyPart) throws MessagingException, ParseException {
        // 0 for dbParm, 1 for filename
        String[] retlist = new String[2];
        String[] cdhdr = bodyPart.getHeader(CONTENT_DISPOSITION);
        if (cdhdr != null) {

            int nameEnd, fileEnd;
            // Each value is cut at the next "; or, failing that, one character before the header
            // end to drop the closing quote. For example, form-data; name="user"; filename="a.txt"
            // gives user and a.txt.
            int namePos = cdhdr[0].indexOf(CONTENT_DISPOSITION_NAME);
            if (namePos != -1) {
                nameEnd =
                    cdhdr[0].indexOf("\";",
                                     namePos + CONTENT_DISPOSITION_NAME.length());
                if (nameEnd == -1)
                    retlist[0] =
                        cdhdr[0].substring(namePos + CONTENT_DISPOSITION_NAME.length(), 
                                           cdhdr[0].length() - 1);
                else
                    retlist[0] =
                        cdhdr[0].substring(namePos + CONTENT_DISPOSITION_NAME.length(), 
                                           nameEnd);
            }
            int filenamePos =
                cdhdr[0].indexOf(CONTENT_DISPOSITION_FILENAME);
            if (filenamePos != -1) {
                fileEnd =
                    cdhdr[0].indexOf("\";",
                                     filenamePos + CONTENT_DISPOSITION_FILENAME.length());

                if (fileEnd == -1)
                    retlist[1] =
                        cdhdr[0].substring(filenamePos +
                                           CONTENT_DISPOSITION_FILENAME.length(), cdhdr[0].length() - 1);
                else
                    retlist[1] =
                        cdhdr[0].substring(filenamePos + CONTENT_DISPOSITION_FILENAME.length(), 
                                           fileEnd);
            }
        }
        return retlist;
    }

    private static void putParameter(Hashtable paramTable, 
                                     String dbParm, String value) {
        String[] valueArray;
        // Repeated field names accumulate in arrival order, e.g. two parts named role with values
        // a and b give {"a", "b"}.
        if (paramTable.containsKey(dbParm)) {
            String[] oldValArr = (String[])paramTable.get(dbParm);
            valueArray = new String[oldValArr.length + 1];
            for (int arrI = 0; arrI < oldValArr.length; arrI++)
                valueArray[arrI] = oldValArr[arrI];
            valueArray[oldValArr.length] = value;

        } else {
            valueArray = new String[1];
            valueArray[0] = value;
        }
        paramTable.put(dbParm, valueArray);
    }

}
