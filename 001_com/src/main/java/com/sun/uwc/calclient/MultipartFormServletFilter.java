package com.sun.uwc.calclient;

import com.meltatra.jato.CompleteRequestException;
import com.meltatra.jato.util.StringTokenizer2;
import com.meltatra.jato.util.WrapperRuntimeException;
import com.sun.uwc.common.util.UWCLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * <code>MultipartFormServletFilter</code> is a class used for reading data
 * from a multipart form post request and transcribing it into the servlet
 * request's non-multipart parameters.  Essentially, the 
 * &lt;FORM&gt;&lt;INPUT TYPE='FILE'...&gt; html tags are handled so that file 
 * data is stored in temporary files (or in memory) and these are made
 * available as request attributes.
 *
 * The filter is declared in the web.xml file.  For example,
 *
 *   &lt;filter&gt;
 *      &lt;filter-name&gt;MultipartFormServletFilter&lt;/filter-name&gt;
 *      &lt;display-name&gt;Multipart form servlet filter&lt;/display-name&gt;
 *      &lt;description&gt;Filter that processes multipart form fields&lt;/description&gt;
 *      &lt;filter-class&gt;com.sun.uwc.calclient.MultipartFormServletFilter&lt;/filter-class&gt;
 *  &lt;/filter&gt;
 *
 * The following init-param tags are supported:
 *
 *  &lt;init-param&gt;
 *      &lt;param-name&gt;useTempFile&lt;/param-name&gt;
 *      &lt;param-value&gt;true&lt;/param-value&gt;
 *  &lt;/init-param&gt;
 *  &lt;init-param&gt;
 *      &lt;param-name&gt;autoDeleteTempFile&lt;/param-name&gt;
 *      &lt;param-value&gt;false&lt;/param-value&gt;
 *  &lt;/init-param&gt;
 *  &lt;init-param&gt;
 *      &lt;param-name&gt;tempFileDirectory&lt;/param-name&gt;
 *      &lt;param-value&gt;/tmp&lt;/param-value&gt;
 *  &lt;/init-param&gt;
 *  &lt;init-param&gt;
 *      &lt;param-name&gt;fileSizeLimit&lt;/param-name&gt;
 *      &lt;param-value&gt;1048576&lt;/param-value&gt;
 *  &lt;/init-param&gt;
 *  &lt;init-param&gt;
 *      &lt;param-name&gt;fileSizeHardLimit&lt;/param-name&gt;
 *      &lt;param-value&gt;2097152&lt;/param-value&gt;
 *  &lt;/init-param&gt;
 *  &lt;init-param&gt;
 *      &lt;param-name&gt;requestSizeLimit&lt;/param-name&gt;
 *      &lt;param-value&gt;4194304&lt;/param-value&gt;
 *  &lt;/init-param&gt;
 *  &lt;init-param&gt;
 *      &lt;param-name&gt;failureRedirectURL&lt;/param-name&gt;
 *      &lt;param-value&gt;/relative-path-to-page-to-display-upload-failure-information&lt;/param-value&gt;
 *  &lt;/init-param&gt;
 *
 * Requests that are not multipart form requests proceed unmodified.  The
 * optional parameter failureRedirectURL is used to perform a redirect to the
 * given URL in the event there is a failure processing the multipart form.
 * If this optional parameter is not provided, then no redirection occurs.
 *
 * If the filter detects a multipart form request then a request wrapper replaces
 * the servlet request provided and the multipart form post is processed, adding
 * the parsed parameters found in the multipart fields to the given request's
 * parameters.  The parameter list is then available via the wrapped servlet
 * getParameter methods etc.
 *
 * If there are parts provided in the multipart content that are files, then the
 * filter stores each file as a <code>MultipartContent</code> request attribute
 * under the input field name (or an array of them if the name repeats).
 */
public class MultipartFormServletFilter implements Filter {
    
    /**
     * Logger for the multipart form field handling code
     */
    private static Logger _multiPartLogger = UWCLogger.getLogger("uwc.calclient");


    // --------------------------------------------------
    // START OF CONSTANTS SECTION
    // --------------------------------------------------

    /**
     * Class name
     */
    private static final String CLASS_NAME = "MultipartFormServletFilter";
    
    /**
     * Dash character
     */
    private static final String DASH = "-";
    
    /**
     * Semicolon
     */
    private static final String SEMICOLON = ";";
    
    /**
     * Two dashes
     */
    private static final String TWO_DASHES = "--";
    
    /**
     * "name" attribute
     */
    private static final String NAME_ATTRIBUTE = "name";
    
    /**
     * "filename" attribute
     */
    private static final String FILENAME_ATTRIBUTE = "filename";
    
    /**
     * A double quote (")
     */
    private static final String DOUBLE_QUOTE = "\"";

    /**
     * A blank string, ie, ""
     */
    private static final String BLANK = "";

    /**
     * Assignment character
     */
    private static final String ASSIGNMENT = "=";

    /**
     * Content-Type header line prefix token
     */
    private static final String CONTENT_TYPE_HEADER_PREFIX = "Content-Type:";
    
    /**
     * Length of the Content-Type header prefix
     */
    private static final int CONTENT_TYPE_HEADER_PREFIX_LEN =
            CONTENT_TYPE_HEADER_PREFIX.length();
    
    /**
     * Multipart form content type header prefix which must be found in HTTP
     * request headers Content-Type
     */
    private static final String MULTIPART_CONTENT_TYPE_HEADER_PREFIX =
            "multipart/form-data;";

    /**
     * Length of the multipart content prefix
     */
    private static final int MULTIPART_CONTENT_TYPE_HEADER_PREFIX_LEN =
            MULTIPART_CONTENT_TYPE_HEADER_PREFIX.length();

    /**
     * Multipart form content type boundary definition,
     * eg, boundary= ... in Content-Type attribute.
     */
    private static final String MULTIPART_CONTENT_TYPE_BOUNDARY_DEF =
            "boundary=";

    /**
     * Length of the multipart content type boundary prefix
     */
    private static final int MULTIPART_CONTENT_TYPE_BOUNDARY_DEF_LEN =
            MULTIPART_CONTENT_TYPE_BOUNDARY_DEF.length();

    /**
     * Content-Disposition (sub-) header prefix, here both the Content-
     * Disposition header and the form-data attributes are combined
     * under one predefined prefix (though the boundary is not and must
     * be dynamically parsed).
     */
    private static final String MULTIPART_CONTENT_DISPOSITION_PREFIX =
            "Content-Disposition: form-data;";

    /**
     * Length of the Content-Disposition prefix
     */
    private static final int MULTIPART_CONTENT_DISPOSITION_PREFIX_LEN =
            MULTIPART_CONTENT_DISPOSITION_PREFIX.length();
  
    /**
     * Presetup temp file suffix, null => default
     */
    public static final String TEMP_FILE_SUFFIX = null;

    /**
     * Prefix to identify temp files generated by jato.  Used in
     * File.createTempFile() call.
     */
    public static final String TEMP_FILE_PREFIX = "jato";

    // --------------------------------------------------
    // END OF CONSTANTS SECTION
    // --------------------------------------------------

    /**
     * Filter configuration repository.  Parameters are accessed from here.
     */
    private FilterConfig filterConfig;

    /**
     * Temporary file directory init parameter name
     */
    public static final String TEMP_FILE_DIRECTORY_INIT_PARAMETER =
            "tempFileDirectory";
    
    /**
     * Use temp file init parameter name
     */
    public static final String USE_TEMP_FILE_INIT_PARAMETER = "useTempFile";
    
    /**
     * Auto-Delete temp file init parameter name
     */
    public static final String AUTO_DELETE_TEMP_FILE_INIT_PARAMETER =
            "autoDeleteTempFile";
    
    /**
     * File size limit init parameter name
     */
    public static final String FILE_SIZE_LIMIT_INIT_PARAMETER =
            "fileSizeLimit";
    
    /**
     * File size hard limit init parameter name
     */
    public static final String FILE_SIZE_HARD_LIMIT_INIT_PARAMETER =
            "fileSizeHardLimit";
    
    /**
     * Request size limit init parameter name
     */
    public static final String REQUEST_SIZE_LIMIT_INIT_PARAMETER =
            "requestSizeLimit";

    /**
     * Failure redirect URL init parameter name
     */
    public static final String FAILURE_REDIRECT_URL_INIT_PARAMETER = 
            "failureRedirectURL";

    /**
     * Default maximum file size limit in bytes (default is 1024*1024=1MB)
     */
    public static final int DEFAULT_FILE_SIZE_LIMIT = (1024 * 1024 * 1);

    /**
     * Default maximum file size hard limit in bytes where an exception is thrown
     * in the event the file is too big (default is 1024*1024*2=2MB)
     */
    public static final int DEFAULT_FILE_SIZE_HARD_LIMIT = (1024 * 1024 * 2);

    /**
     * Default request size limit in bytes (default is 1024*1024*4=4MB)
     */
    public static final int DEFAULT_REQUEST_SIZE_LIMIT =
            (1024 * 1024 * 4);
    
    /**
     * Maximum file size limit in bytes.  The default is 1*1024*1024
     */
    private int fileSizeLimit = DEFAULT_FILE_SIZE_LIMIT;
    
    /**
     * Maximum file size hard limit in bytes.  The default is 2*1024*1024
     * where an exception is thrown
     */
    private int fileSizeHardLimit = DEFAULT_FILE_SIZE_HARD_LIMIT;
    
    /**
     * Maximum multipart request size limit in bytes.  The default is
     * 4*1024*1024.
     */
    private int requestSizeLimit = DEFAULT_REQUEST_SIZE_LIMIT;
    
    /**
     * Flag set to true if we want to use a temporary file by default
     * (default is true)
     */
    private boolean useTempFile = true;
    
    /**
     * Flag set to true if we want to auto-delete the temporary file
     */
    private boolean autoDeleteTempFile = false;

    /**
     * Temp file directory
     */
    private String tempFileDirectory;

    /**
     * URL to redirect to on a failure
     */
    private String failureRedirectURL;


    /**
     * Initialize the filter and set the filter's configuration information
     *
     * @param filterConfig the filter configuration
     */
    public void init(FilterConfig filterConfig) {
        setFilterConfig(filterConfig);

        String parameterValue;

        // Auto-delete
        parameterValue =
                filterConfig.getInitParameter(
                AUTO_DELETE_TEMP_FILE_INIT_PARAMETER);

        if (null != parameterValue) {
            // Boolean.valueOf is true only for "true", ignoring case. Any other value, including a
            // typo, sets false rather than keeping the default.
            autoDeleteTempFile = Boolean.valueOf(parameterValue).booleanValue();
        }

        // Use temp?
        parameterValue =
                filterConfig.getInitParameter(USE_TEMP_FILE_INIT_PARAMETER);

        if (null != parameterValue) {
            // Any value other than "true" turns temp files off, and files are then kept in memory.
            useTempFile = Boolean.valueOf(parameterValue).booleanValue();
        }

        // Temp file directory, if useTempFile & temp file directory
        if (useTempFile) {
            // If not set, param is null and the default temp directory is used
            tempFileDirectory =
                filterConfig.getInitParameter(TEMP_FILE_DIRECTORY_INIT_PARAMETER);

            // Try to create a temp file
            try {
                // Probe only: this file is never used for an upload. Without auto-delete it is
                // left in the directory on every init.
                File file = File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX,
                        (null == tempFileDirectory) ? null : new File(tempFileDirectory));

                // Remove temp file if auto-delete is on
                if (autoDeleteTempFile) {
                    file.delete();
                }
            } catch (IOException ioException) {
                // Failure switches to in-memory uploads for this filter's lifetime. Each file is
                // then held in a ByteArrayOutputStream capped at fileSizeLimit bytes.
                useTempFile = false;

                // Don't throw an exception though.  Simply flip useTempFile to false
                _multiPartLogger.warning("Failure creating test file in " +
                        "directory \"" + ((null == tempFileDirectory) ? "DEFAULT" : tempFileDirectory) + "\"; disabling temp file for uploads");
            }
        }

        // File size limit
        parameterValue =
                filterConfig.getInitParameter(FILE_SIZE_LIMIT_INIT_PARAMETER);

        if (null != parameterValue) {
            try {
                // Values are taken as given, with no range check and no check against the hard
                // limit. After a parse failure the field keeps its current value.
                fileSizeLimit = Integer.parseInt(parameterValue);
            } catch (NumberFormatException numberFormatException) {
                _multiPartLogger.warning(
                        "Invalid value for parameter \"" +
                        FILE_SIZE_LIMIT_INIT_PARAMETER +
                        "\"; using default max byte size " +
                        DEFAULT_FILE_SIZE_LIMIT);
            }
        }

        // File size hard limit
        parameterValue =
                filterConfig.getInitParameter(
                FILE_SIZE_HARD_LIMIT_INIT_PARAMETER);

        if (null != parameterValue) {
            try {
                // processFile aborts the request once a file's counted bytes reach this value.
                fileSizeHardLimit = Integer.parseInt(parameterValue);
            } catch (NumberFormatException numberFormatException) {
                _multiPartLogger.warning(
                        "Invalid value for parameter \"" +
                        FILE_SIZE_HARD_LIMIT_INIT_PARAMETER +
                        "\"; using default max byte size " +
                        DEFAULT_FILE_SIZE_HARD_LIMIT);
            }
        }

        // Request size limit
        parameterValue =
                filterConfig.getInitParameter(
                REQUEST_SIZE_LIMIT_INIT_PARAMETER);

        if (null != parameterValue) {
            try {
                // Used twice: against the declared Content-Length in doFilter and against bytes
                // actually read in readRequestByte.
                requestSizeLimit = Integer.parseInt(parameterValue);
            } catch (NumberFormatException numberFormatException) {
                _multiPartLogger.warning(
                        "Invalid value for parameter \"" +
                        REQUEST_SIZE_LIMIT_INIT_PARAMETER +
                        "\", using default max byte size " +
                        DEFAULT_REQUEST_SIZE_LIMIT);
            }
        }

        // Failure redirect URL
        failureRedirectURL =
                filterConfig.getInitParameter(
                FAILURE_REDIRECT_URL_INIT_PARAMETER);

        // Report filter configuration to the admin
        _multiPartLogger.fine("Filter parameter " + USE_TEMP_FILE_INIT_PARAMETER +
                " = " + useTempFile);
        _multiPartLogger.fine("Filter parameter " +
                AUTO_DELETE_TEMP_FILE_INIT_PARAMETER + " = " +
                autoDeleteTempFile);
        _multiPartLogger.fine("Filter parameter " +
                TEMP_FILE_DIRECTORY_INIT_PARAMETER + " = " +
                tempFileDirectory);
        _multiPartLogger.fine("Filter parameter " +
                FILE_SIZE_LIMIT_INIT_PARAMETER + " = " + fileSizeLimit);
        _multiPartLogger.fine("Filter parameter " +
                FILE_SIZE_HARD_LIMIT_INIT_PARAMETER + " = " +
                fileSizeHardLimit);
        _multiPartLogger.fine("Filter parameter " +
                REQUEST_SIZE_LIMIT_INIT_PARAMETER + " = " +
                requestSizeLimit);
        _multiPartLogger.fine("Filter parameter " +
                FAILURE_REDIRECT_URL_INIT_PARAMETER + " = " +
                failureRedirectURL);
    }

    /**
     * Destroy the filter instance.
     */
    public void destroy() {
    }

    /**
     * Return the filter config
     *
     * @return the FilterConfig object
     */
    public FilterConfig getFilterConfig() {
        return (this.filterConfig);
    }

    /**
     * Set the filter configuration
     *
     * @param filterConfig the filter configuration
     */
    protected void setFilterConfig(FilterConfig filterConfig) {
        this.filterConfig = filterConfig;
    }

    /**
     * Do the filtering
     *
     * @param request the servlet request
     * @param response the servlet response
     * @param filterChain the filter chain
     *
     * @throws IOException for general transportation level failures
     * @throws ServletException for servlet failures
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException,
            ServletException {
        // Check if content type is multipart form
        if (null != request.getContentType() &&
                request.getContentType().startsWith(
                MULTIPART_CONTENT_TYPE_HEADER_PREFIX)) {
            // Short circuit the request if content length is too big
            if (request.getContentLength() >= requestSizeLimit) {
                // If redirect URL exists, try to do an error redirect
                if (null != failureRedirectURL) {
                    // Skip 1k of input before redirecting
                    try {
                        // Up to 1024 body bytes are read past before redirecting. A failure to
                        // skip is ignored so the redirect is still attempted.
                        request.getInputStream().skip(1024);
                    } catch (IOException ioException) {
                        // Ignore
                    }

                    try {
                        ((HttpServletResponse) response).sendRedirect(failureRedirectURL);

                        // Successful, simply return and end the response
                        return;
                    } catch (IOException redirectException) {
                        _multiPartLogger.warning(
                                "Failure attempting to redirect: " +
                                redirectException.getMessage());
                    }
                }

                // Reached when no redirect URL is configured or the redirect failed. The check
                // above uses >=, so a declared length equal to the limit is rejected. An unknown
                // length (-1) passes here and is then bounded by the per-byte count in
                // readRequestByte.
                throw new IOException("Request cancelled because the " +
                        "Content-length \"" +
                        request.getContentLength() +
                        "\" is over the configurable limit of " +
                        requestSizeLimit + " bytes; " +
                        "see filter init parameter " +
                        REQUEST_SIZE_LIMIT_INIT_PARAMETER);
            }
            
            // Retrieve the multipart boundary delimiter from the Content-Type
            // header
            String boundary =
                request.getContentType().substring(
                                MULTIPART_CONTENT_TYPE_HEADER_PREFIX_LEN).trim().substring(MULTIPART_CONTENT_TYPE_BOUNDARY_DEF_LEN);

            // Handle the servlet request with our request wrapper
            try {
                // The wrapper constructor parses the whole body before the chain runs. A
                // CompleteRequestException thrown after a failure redirect is caught below, so the
                // chain never runs for that request. The boundary above is cut by fixed offsets:
                // "multipart/form-data; boundary=abc" drops 20 characters, trims, then drops 9 to
                // give "abc". This only holds when boundary is the first parameter. Parsing itself
                // uses the body's first line as the delimiter.
                filterChain.doFilter(new RequestWrapper(this, boundary, (HttpServletRequest) request, (HttpServletResponse) response), response);
            } catch (CompleteRequestException completeRequestException) {
                // Simply end request
            }            
        } else {
            // Pass the request on unmodified
            filterChain.doFilter(request, response);
        }
    }
    
    /**
     * <code>RequestWrapper</code> is used to wrap the servlet request and
     * modify the getParameter methods etc.
     *
     * It is the responsibility of the request wrapper to parse out the
     * multipart request and pull files out into temporary files that the
     * web applications are responsible for cleaning up.
     */
    public static class RequestWrapper extends HttpServletRequestWrapper {
        /**
         * Content delimiter
         */
        private String contentDelimiter;

        /**
         * Content delimiter as an array of bytes
         */
        private byte[] contentDelimiterBytes;

        /**
         * Current line read in
         */
        private String currentLine;

        /**
         * Extracted boundary string
         */
        private String boundary;

        /**
         * Local parameter set
         */
        private Map localParameters;

        /**
         * Response object
         */
        private HttpServletResponse response;

        /**
         * Multipart form servlet filter reference.  This is used to make the
         * filter's configuration accessible to the request wrapper logic.
         */
        private final MultipartFormServletFilter filter;

        /**
         * Number of bytes read so far from the request body
         */
        private int requestBytesRead;

        /**
         * Construct an instance of the wrapper
         *
         * @param filter the owning filter
         * @param boundary Value of the Content-Type attribute boundary=
         *  value which specifies the delimiter used by the posted form.
         * @param request A HttpServletRequest object that is used to wrap
         *  the real underlying request
         * @param response the servlet response
         */
        public RequestWrapper(MultipartFormServletFilter filter,
                String boundary,
                HttpServletRequest request,
                HttpServletResponse response) {
            // Initialized the wrapped request
            super(request);

            this.filter = filter;
            
            // Set the boundary
            this.boundary = boundary;
            
            // Set the response
            this.response = response;

            // Copy parameters and override multipart form fields
            adaptParameters();
        }
        
        /**
         * Retrieve the first parameter based on the name key
         * using the local parameter map which consists of the
         * parameters from the original underlying request and
         * the parameters found as part of the multipart
         * request.
         *
         * @param name Key used to search for any associated form field
         */
        public String getParameter(String name) {
            Object value = localParameters.get(name);
            
            // Return first element of array in local parameters map or null
            if (value instanceof String[]) {
                // Container parameters and multipart fields are both stored as String[].
                return ((String[])value)[0];
            } else {
                // Return provided object, null or String cast
                return (String)value;
            }
        }
        
        /**
         * Retrieve the parameter values based on the name key
         * using the local parameter map which consists of the
         * parameters from the original underlying request and
         * the parameters found as part of the multipart
         * request.
         *
         * @param name Key used to search for any associated form field
         */
        public String[] getParameterValues(String name) {
            Object value = localParameters.get(name);
            
            // Return the array in local parameters map, or wrap a single value
            if (value instanceof String[]) {
                return (String[])value;
            } else if (null == value) {
                return null;
            } else {
                return new String[] { (String) value };
            }
        }
        
        /**
         * Return an enumeration of the parameter names
         */
        public Enumeration getParameterNames() {
            return (Collections.enumeration(localParameters.keySet()));
        }
        
        /**
         * Return the parameter map in its entirety.
         *
         * @return Map the local parameter set
         */
        public Map getParameterMap() {
            // The live map is returned, so changes made by callers show up in getParameter and
            // getParameterNames.
            return (localParameters);
        }

        // --------------------------------------------------
        // START OF PROTECTED UTILITIES SECTION
        // --------------------------------------------------
        
        /**
         * Override original request parameters object with
         * multipart form submission traversed in a temporary
         * file if necessary.
         */
        protected void adaptParameters() {
            // Only populate parameter map once
            if (null == localParameters) {
                // Create local parameter set
                localParameters = new HashMap();

                // Pull out all parameters from underlying request
                Map parameterMap = getRequest().getParameterMap();
                // The original parameters are copied first, so a multipart field with the same
                // name replaces the container's value.
                Iterator iterator = parameterMap.keySet().iterator();
                Object key;
                Object value;

                while (iterator.hasNext()) {
                    value = parameterMap.get(key = iterator.next());
                    localParameters.put(key, value);
                }

                // Parsing runs inside the constructor, so the body is fully consumed before any
                // servlet sees the wrapper.
                try {
                    // Traverse delimited content, storing files into
                    // temporary files and override parameter values
                    // with them.
                    transcribeDelimitedContent();
                } catch (IOException ioException) {
                    // If a failureRedirectURL init parameter was provided,
                    // then perform a redirect and mark as complete.
                    if (null != filter.failureRedirectURL) {
                        // Perform redirect
                        try {
                            // After a successful redirect, CompleteRequestException tells doFilter
                            // to end the request without invoking the chain.
                            response.sendRedirect(filter.failureRedirectURL);
                        } catch (IOException redirectException) {
                            // Log and escalate original exception
                            _multiPartLogger.warning(
                                "Failure attempting to redirect after " +
                                redirectException.getMessage());                            

                            // Escalate original exception after wrapping
                            throw new WrapperRuntimeException(ioException);
                        }

                        // Escalate exception to completely cancel request
                        throw new CompleteRequestException();
                    }

                    // Escalate as JATO wrapped runtime exception if redirection not configured
                    throw new WrapperRuntimeException(ioException);
                }
            }
        }
        
        /**
         * Read a line into a string from the specified data input stream
         *
         * @return a line of bytes as a string, decoded as UTF-8
         */
        protected String readLine(DataInputStream dataInputStream) throws IOException {
            // Store line into temporary byte array output stream
            // before extracting it as a string
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            // Copy data from web server input stream into the
            // temporary blob, stop past new line token
            for (;;) {
                // Read next byte
                byte b = readRequestByte(dataInputStream);

                // Stop at a -1 byte
                if ((byte) -1 == b) {
                    break;
                }

                // Otherwise, look for string separator
                if ((byte) '\r' == b) {
                    // Read one more peek to see if end of line
                    byte nextByte = readRequestByte(dataInputStream);

                    // End of line?
                    if (((byte) -1 == nextByte) ||
                            ((byte) '\n' == nextByte)) {
                        // Stop at new line
                        break;
                    } else {
                        // Otherwise, write both characters
                        byteArrayOutputStream.write(b);
                        // Only CR LF ends a line. A bare LF is kept as data, and a CR followed by
                        // another byte is written together with that byte.
                        byteArrayOutputStream.write(nextByte);
                    }
                } else {
                    // Just copy byte to new byte array stream
                    byteArrayOutputStream.write(b);
                }
            }

            // Flush and convert line to string
            byteArrayOutputStream.flush();
            // Decoded as UTF-8, the encoding of the calendar pages that post the form.
            return (byteArrayOutputStream.toString("UTF-8"));
        }

        /**
         * Transcribe delimited content section.  There are two types of
         * sections that we have to process:
         *
         *   Content-Disposition: form-data; name="fieldName1" <-- Start of field 1 boundary
         *                                                     <-- Blank line
         *   fieldValue1                                       <-- First line of content value
         *   ...                                               <-- More content lines
         *   fieldValue                                        <-- Last line of content value
         *   --boundary                                        <-- End of field 1 boundary
         * or
         *   Content-Disposition: form-data; name="fieldName1"; filename="imagedata.png" <-- Start of field 1 boundary
         *   Content-Type: image/png\r\n                       <-- MIME type
         *                                                     <-- Blank line
         *   fieldValue                                        <-- More content lines
         *   ...
         *   fieldValue                                        <-- Last line of content value
         *   --boundary                                        <-- End of field 1 boundary
         */
        protected void transcribeDelimitedContent() throws IOException {
            DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(getRequest().getInputStream()));

            // Read in first line, it should be the delimiter
            currentLine = readLine(dataInputStream);

            // Verify the line starts with a dash and set it as the content delimiter
            if (currentLine.startsWith(DASH)) {
                // The delimiter is the body's first line, such as "--abc", not the boundary value
                // from the header. Any line that does not start with '-' ends parsing.
                contentDelimiter = currentLine;
                // Encoded as UTF-8, the charset readLine decodes with, so delimiter bytes and
                // decoded lines stay consistent.
                contentDelimiterBytes = contentDelimiter.getBytes("UTF-8");
            } else {
                _multiPartLogger.warning(
                        "First line of input does not start " +
                        "with dash \"" + currentLine + "\"");

                // Returning rather than throwing leaves only the original request parameters. No
                // redirect happens and the chain still runs.
                return;
            }

            // Traverse as a series of form fields until we've reached the end
            while (!currentLine.endsWith(TWO_DASHES)) {
                // Read in following Content-Disposition line
                currentLine = readLine(dataInputStream);

                // Verify it is a valid disposition header
                if (currentLine.startsWith(
                        MULTIPART_CONTENT_DISPOSITION_PREFIX)) {
                    // Tokenize the expected form data attribute collection
                    // into an array
                    String[] tokens = StringTokenizer2.tokenize(
                            currentLine.substring(
                                MULTIPART_CONTENT_DISPOSITION_PREFIX_LEN).trim(),
                            SEMICOLON, true);

                    // Extract the form field name
                    String contentDispositionNameAttribute =
                            getContentDispositionNameAttribute(tokens);

                    // Extract any filename in the second attribute
                    String contentDispositionFilenameAttribute =
                            getContentDispositionFilenameAttribute(tokens);

                    // Process next line
                    currentLine = readLine(dataInputStream);

                    // If blank line
                    if (currentLine.trim().equals(BLANK)) {
                        // A blank line straight after the disposition line makes this a plain
                        // field, even if a filename attribute was present.
                        processFormField(dataInputStream,
                            contentDispositionNameAttribute);
                    }
                    // If Content-Type...
                    else if (currentLine.startsWith(CONTENT_TYPE_HEADER_PREFIX)) {
                        // Any part with a Content-Type line is handled as a file, even without a
                        // filename attribute, in which case fileName is null.
                        processFile(dataInputStream,
                            contentDispositionNameAttribute,
                            contentDispositionFilenameAttribute,
                            currentLine.substring(
                                CONTENT_TYPE_HEADER_PREFIX_LEN).trim());
                    } else {
                        // Otherwise, must be blank or content-type
                        _multiPartLogger.warning(
                                "Expected either blank line or " +
                                "\"" + CONTENT_TYPE_HEADER_PREFIX + "\"");

                        // Bail
                        return;
                    }
                } else {
                    // A malformed part header stops parsing quietly. Fields already read stay in
                    // the parameter map and no exception is raised.
                    _multiPartLogger.warning(
                            "Expected line to start with " +
                            "\"" +
                            MULTIPART_CONTENT_DISPOSITION_PREFIX +
                            "\"");

                    return;
                }
            }
        }
        
        /**
         * Process a multipart file field
         */
        protected void processFile(DataInputStream dataInputStream,
                String inputName,
                String fileName,
                String contentType)
                throws IOException {
            // Before creating the file, skip the blank line
            readLine(dataInputStream);

            // Create temporary output stream
            OutputStream temporaryOutputStream;
            
            // Temporary file handle
            File file = null;

            // Create temporary file, or in-memory blob if not using temp files
            if (filter.useTempFile) {
                // One temp file is created per file part, before its size is known, in the
                // directory that passed the probe in init.
                file = File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX,
                        (null == filter.tempFileDirectory) ? null : new File(filter.tempFileDirectory));

                temporaryOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            } else {
                temporaryOutputStream = new ByteArrayOutputStream();
            }
            
            // Local variables used within loop
            MultipartContent multipartContent;
            // Counts content bytes seen, including those past fileSizeLimit that are not written.
            int counter = 0;
            byte byteValue = 0;
            // The state machine holds back each CR LF and then tries to match the delimiter. On a
            // full match the CR LF is never written. With delimiter "--abc", content "AB\r\n--abc"
            // leaves exactly "AB" in the output.
            boolean sawNewLine = false;
            // a CR that broke a delimiter match is looked at again: it may begin the line break
            // before the delimiter, as when the file ends with a line break
            boolean replay = false;
            byte[] subDelimiterByteArray;
            int subDelimiterByteArrayIndex = 0;
            int subDelimiterByteArrayMatchLength = 0;

            // Override sub-specification for value
            subDelimiterByteArray = contentDelimiterBytes;

            // Copy data from web server input stream into target up
            // to the next boundary, processing byte by byte as a finite
            // state machine which checks for the delimiter after each \r\n
            try {
            for (;;) {
                // Check for hard limit, throw exception as soon as we
                // notice the limit is passed
                if (counter >= filter.fileSizeHardLimit) {
                    // Checked once per iteration, before the next byte. A single mismatch can add
                    // the delimiter length plus three to counter, so the count may pass the hard
                    // limit by that much before this fires. The exception aborts the whole
                    // request, not just this field.
                    throw new IOException("Request cancelled because " +
                            "file input field \"" + inputName + "\"" +
                            " size is over the configurable limit " +
                            "of " + filter.fileSizeHardLimit + " bytes; " +
                            "see filter init parameter " +
                            FILE_SIZE_HARD_LIMIT_INIT_PARAMETER); 
                }

                // Read next byte
                byteValue = replay ? byteValue : readRequestByte(dataInputStream);
                replay = false;

                // If new line already received
                if (sawNewLine) {
                    // Check if match with next delimiter character
                    if (byteValue == contentDelimiterBytes[subDelimiterByteArrayMatchLength]) {
                        // Increment size by one character
                        subDelimiterByteArrayMatchLength++;

                        // If the whole delimiter matched, we can break out
                        if (subDelimiterByteArrayMatchLength ==
                                subDelimiterByteArray.length) {
                            currentLine = contentDelimiter;

                            // Fetch two remaining bytes, appended as characters
                            currentLine = currentLine + (char) readRequestByte(dataInputStream) + (char) readRequestByte(dataInputStream);

                            // Flush file
                            temporaryOutputStream.flush();

                            // Store data into servlet request as an attribute
                            multipartContent = new MultipartContent();
                            multipartContent.setInputName(inputName);
                            multipartContent.setSubmittedFileName(fileName);
                            multipartContent.setContentType(contentType);

                            // Set content
                            if (counter >= filter.fileSizeLimit) {
                                // Discard file
                                multipartContent.setDiscarded(true);

                                // Close & delete temp file as soon as possible if using temp
                                temporaryOutputStream.close();
                                // Without auto-delete, a discarded temp file stays on disk and
                                // nothing in the request refers to it.
                                if (filter.autoDeleteTempFile && null != file) {
                                    file.delete();
                                }
                            } else {
                                // A kept temp file belongs to the web application from here. With
                                // auto-delete on, it is only scheduled for deletion at JVM exit,
                                // so it outlives the request.
                                if (filter.useTempFile) {
                                    // Set the file reference
                                    multipartContent.setFile(file);
                                    
                                    // Close the temporary file
                                    temporaryOutputStream.close();
                                    
                                    // Delete the temporary file on exit
                                    if (filter.autoDeleteTempFile) {
                                        // Set file to delete on exit
                                        file.deleteOnExit();
                                    }
                                } else {
                                    // Otherwise we're using in-memory blob
                                    multipartContent.setBlob(
                                            ((ByteArrayOutputStream) temporaryOutputStream).toByteArray());
                                }
                            }

                            // If name is not found in servlet request, add as single
                            // MultipartContent object
                            Object attribute = getRequest().getAttribute(inputName);

                            // Repeated input names accumulate in submission order. For three parts
                            // named "att", the attribute is first a MultipartContent, then a
                            // two-element array, then a three-element array. An existing attribute
                            // of any other type is left as is, and this part is not stored.
                            if (null == attribute) {
                                getRequest().setAttribute(inputName, multipartContent);
                            } else if (attribute instanceof MultipartContent) {
                                // If already exists, convert current object to an array
                                // consisting of the original file & the new one
                                MultipartContent[] multipartContents =
                                        new MultipartContent[2];

                                multipartContents[0] = (MultipartContent) attribute;
                                multipartContents[1] = multipartContent;

                                // Replace the single MultipartContent with
                                // a MultipartContent array
                                getRequest().setAttribute(inputName, multipartContents);

                            } else if (attribute instanceof MultipartContent[]) {
                                // Add file to existing list as last element
                                MultipartContent[] multipartContents =
                                        (MultipartContent[]) attribute;

                                // Copy into ArrayList first
                                List list = new ArrayList();

                                // Arrays cannot grow, so the old elements are copied into a list,
                                // the new part is appended, and a fresh array replaces the
                                // attribute.
                                for (int index = 0; index < multipartContents.length; index++) {
                                    list.add(multipartContents[index]);
                                }

                                // Add new element onto list
                                list.add(multipartContent);

                                // Replace the array with the extended one
                                getRequest().setAttribute(
                                    inputName,
                                    (MultipartContent[]) list.toArray(new MultipartContent[list.size()]));
                            }

                            // Return here, should be at the end of file
                            return;
                        }
                    } else {
                        // Not part of our delimiter, so forward partial
                        // match and reset FSM for next iteration
                        
                        // Increment read byte count, \r
                        counter++;
                        
                        // If we have enough room, store token.
                        if (counter <= filter.fileSizeLimit) {
                            // On a mismatch the held-back CR LF and the matched delimiter prefix
                            // turn out to be data. They are replayed in their original order, then
                            // the current byte. With delimiter "--abc", reading "\r\n--x" writes
                            // "\r\n--x" and adds 5 to counter.
                            temporaryOutputStream.write('\r');
                        }
                        
                        // Increment read byte count, \n
                        counter++;
                        
                        // If we have enough room, store token.
                        if (counter <= filter.fileSizeLimit) {
                            temporaryOutputStream.write('\n');
                        }
                        
                        // Write out partial match of boundary delimiter
                        for (int index = 0; index < subDelimiterByteArrayMatchLength; index++) {
                            counter++;
                            
                            // If we have enough room, update buffer
                            if (counter <= filter.fileSizeLimit) {
                                temporaryOutputStream.write(subDelimiterByteArray[index]);
                            }
                        }

                        // Increment read byte count, current byte
                        if ((byte) '\r' == byteValue) {
                            replay = true;
                        } else if (++counter <= filter.fileSizeLimit) {
                            // If we have enough room, store token.
                            temporaryOutputStream.write(byteValue);
                        }

                        // Reset FSM for next iteration & go back to loop
                        subDelimiterByteArrayMatchLength = 0;
                        sawNewLine = false;
                    }
                } else {
                    // Read next byte, if it isn't \r, then write out and
                    // continue
                    if ((byte) '\r' != byteValue) {
                        // Increment read byte count
                        counter++;
                        
                        // Simply pass on bytes that aren't new line tokens.
                        // We're also not currently looking for a match
                        if (counter <= filter.fileSizeLimit) {
                            // Bytes beyond fileSizeLimit are still read and counted but not
                            // written. Reading goes on to the boundary so the stream stays aligned
                            // for the next part; only the hard limit stops early.
                            temporaryOutputStream.write(byteValue);
                        }
                    } else {
                        // Read one more peek to see if end of line
                        byte nextByte = readRequestByte(dataInputStream);

                        // End of line?
                        if ((byte) '\n' == nextByte) {
                            // Flip FSM into newLine mode
                            sawNewLine = true;
                        } else {
                            // Otherwise, write backed up \r and
                            // the following byte & stay in normal mode
                            
                            // Increment
                            counter++;
                            
                            // If we have enough room, store token.
                            if (counter <= filter.fileSizeLimit) {
                                temporaryOutputStream.write(byteValue);
                            }
                            
                            // Increment
                            counter++;
                            
                            // If we have enough room, store token.
                            if (counter <= filter.fileSizeLimit) {
                                temporaryOutputStream.write(nextByte);
                            }
                        }
                    }
                }

                // Loop through for another pass
            }
            } catch (IOException ioException) {
                // Release the stream; the partial temp file follows the auto-delete setting
                temporaryOutputStream.close();
                if (filter.autoDeleteTempFile && null != file) {
                    file.delete();
                }
                throw ioException;
            }
        }

        /**
         * Process a form field and store the output as a local request
         * parameter.  Multiple lines are stored as a String[].
         */
        protected void processFormField(DataInputStream dataInputStream,
                String name)
                throws IOException {
            // Collects lines to treat as String[] elements
            List list = new ArrayList();
            
            // Keep reading in
            currentLine = readLine(dataInputStream);

            // Read only rows not starting with the content delimiter
            while (!currentLine.startsWith(contentDelimiter)) {
                // Add the line
                list.add(currentLine);

                // Read the next line
                currentLine = readLine(dataInputStream);
            }

            // For single elements, simply store that first element
            if (list.size() == 1) {
                // Each body line is a separate element, and line breaks are dropped. A three-line
                // value becomes a String[3], and getParameter returns only its first line. The
                // delimiter line left in currentLine is what the caller's loop tests next.
                localParameters.put(name, new String[] { (String) list.get(0) });
            } else {
                // Otherwise, store as string array
                localParameters.put(name,
                        (String[]) list.toArray(new String[list.size()]));
            }
        }
        

        /**
         * Retrieve the name attribute from the content disposition line
         */
        protected String getContentDispositionNameAttribute(String[] tokens) {
            // Only the first attribute is read, whatever its key. The text after '=' has all
            // double quotes removed.
            String nameAttribute = tokens[0]; // Assume this is always the first token

            // Tokenize the attribute and extract the name value
            String[] nameAttributeTokens =
                    StringTokenizer2.tokenize(nameAttribute, ASSIGNMENT, true);

            return (
                StringTokenizer2.replace(nameAttributeTokens[1], DOUBLE_QUOTE, BLANK));
        }
        
        /**
         * Retrieve the filename attribute from the content disposition line, or
         * null if it doesn't exist
         */
        protected String getContentDispositionFilenameAttribute(String[] tokens) {
            // If this Content-Disposition lacks a filename attribute then
            // it's not a file content, return null.
            if (tokens.length == 1) {
                // A single token means there is no filename. The null is passed on as the
                // submitted file name.
                return (null);
            }

            // The second attribute is read as the filename whatever its key.
            String filenameAttribute = tokens[1]; // Assume this is always
            // the second token.

            // Tokenize the attribute and extract the filename value
            String[] filenameAttributeTokens =
                    StringTokenizer2.tokenize(filenameAttribute,
                            ASSIGNMENT, true);
            
            return (
                StringTokenizer2.replace(filenameAttributeTokens[1], DOUBLE_QUOTE, BLANK));
        }

        /**
         * Read one byte of the request body, enforcing the request size limit
         */
        private byte readRequestByte(DataInputStream dataInputStream) throws IOException {
            // Every body byte passes through here, from both readLine and processFile, so this is
            // the one place the request limit holds for chunked or under-declared bodies. The
            // pre-increment allows exactly requestSizeLimit bytes: with 4194304, byte 4194305
            // throws. The IOException reaches adaptParameters, which redirects or wraps it.
            if (++requestBytesRead > filter.requestSizeLimit) {
                throw new IOException("Request cancelled because the " +
                        "content is over the configurable limit of " +
                        filter.requestSizeLimit + " bytes; " +
                        "see filter init parameter " +
                        REQUEST_SIZE_LIMIT_INIT_PARAMETER);
            }
            // DataInputStream.readByte throws EOFException, an IOException, at end of stream. A
            // truncated body therefore takes the same failure path as an oversized one.
            return dataInputStream.readByte();
        }

        /**
         * Unused warning hook; does nothing.
         */
        private void warning(String message) {
        }
        
    // --------------------------------------------------
    // END OF PROTECTED UTILITIES SECTION
    // --------------------------------------------------
    }
}
