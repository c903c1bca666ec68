package com.sun.uwc.common.auth;

import com.sun.uwc.common.util.UWCLogger;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A simple servlet Response Wrapper that compresses the contents when it finishes.
 */

public class GZIPResponseWrapper extends HttpServletResponseWrapper {   

    /**
     * The real response. Compressed output and its headers go here.
     */
    protected HttpServletResponse _response = null;
    protected ServletOutputStream _outputStream = null;
    protected PrintWriter _writer = null;
    private static final Logger _logger = UWCLogger.getLogger("uwc");


    /**
     * GZIPResponseWrapper constructor
     */
    public GZIPResponseWrapper(HttpServletResponse response) {
       super(response);
       this._response = response;
    }


    /**
     * Create a Servlet Output Stream
     */
    public ServletOutputStream createOutputStream() throws IOException
    {
         // Each call makes a new stream and buffer. getOutputStream() and getWriter() keep the
         // first one.
         ServletOutputStream outputStream = new GZIPResponseStream(this._response);
         return outputStream;
    }

    
    /**
     * finish the response for this stream
     */
    public void finishResponse()
    {
       try
       {
           // Closing the writer encodes its pending characters and closes the underlying
           // GZIPResponseStream too.
           if (_writer != null)
           {
               _writer.close();
           }
           else
           {
               // If neither the writer nor the stream was requested, nothing is written and no
               // gzip header is added. IOExceptions are dropped.
               if (_outputStream != null)
               {
                   _outputStream.close();
               }
           }
       }
       catch (IOException ioe)
       {
           // Ignore..
       }
     }
     
     
     /**
      * flush the output stream buffer for this stream
      */
      public void flushBuffer() throws IOException
      {
            // Only the stream is flushed. Characters still held in _writer stay there.
            if (this._outputStream != null)
            {
                this._outputStream.flush();
            }
      }

     
     /**
      * Get the ServletOutputStream
      */
      public ServletOutputStream getOutputStream() throws IOException {
      
          // Only one of writer or stream may be used per response, as the servlet contract
          // requires.
          if (_writer != null) {
              throw new IllegalStateException("Writer is already in use!!");
          }

          if (_outputStream == null) {
              _outputStream = createOutputStream();
          }

          return(_outputStream);
      }

    
    /**
     * Get the print writer
     */
     public PrintWriter getWriter() throws IOException {

         if (_writer != null) {
         	return(_writer);
         }
         
         if (_outputStream != null) {
             throw new IllegalStateException("Output Stream is already in use!!");
         }

         _outputStream = createOutputStream();
         // The writer encodes with the character encoding the response declares.
         _writer = new PrintWriter(new OutputStreamWriter(_outputStream, this._response.getCharacterEncoding()));
         return(_writer);

     }
     
    /**
     * Disable the set content length function for this response wrapper
     */  
     public void setContentLength(int length) {
    	// Don't do anything.
     }
}
