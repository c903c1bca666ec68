package com.sun.uwc.common.auth;

import com.sun.uwc.common.util.UWCLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

/**
 * A simple servlet output stream that compresses the contents when nothing left to write.
 */

public class GZIPResponseStream extends ServletOutputStream {    
    
    /**
     * The whole compressed body is held in memory until close().
     */
    protected ByteArrayOutputStream _outStream = null;
    protected GZIPOutputStream _gzipOutStream = null;    
    protected boolean _closed = false;
    protected HttpServletResponse _response = null;
    protected ServletOutputStream _output = null;
    private static final Logger _logger = UWCLogger.getLogger("uwc");


   /** 
    * Our re-defined GZipResponseStream constructor.
    */  
    public GZIPResponseStream(HttpServletResponse response) throws IOException {
   	   super();
   	   _closed = false;
   	   this._response = response;
   	   this._output = response.getOutputStream();
   	   this._outStream = new ByteArrayOutputStream();
       // GZIPOutputStream writes the gzip header into the buffer right away.
       this._gzipOutStream = new GZIPOutputStream(_outStream);
   }
   

    /**
     * Close this response output stream.
     */
    public void close() throws IOException {
       // Closing twice does nothing. Content-Length and Content-Encoding are added before the body
       // is written, because headers cannot be set once output is committed. Content-Length is the
       // compressed size.
       if (_closed) {
           // Do nothing..
           return;
       }
       // Finish writing compressed data to the output stream buffer..
       this._gzipOutStream.finish();
       // Now get the compressed bytes from the ouput buffer.
       byte[] compressedBytes = this._outStream.toByteArray();
       // Set the length of this response.
       _response.addHeader("Content-Length", Integer.toString(compressedBytes.length));
       // Add Header to make sure gzip is picked up and used correctly by the client.
       _response.addHeader("Content-Encoding", "gzip");
       // Write the compressed bytes to the actual output stream.
       _output.write(compressedBytes);
       _output.flush();
       _output.close();
       _closed = true;
   }


    /**
     * Flush this response output stream
     */
    public void flush() throws IOException {
       if (_closed) {
           // Do nothing..
           return;
       }
       // This only pushes data into the in-memory buffer. Nothing reaches the client before
       // close().
       this._gzipOutStream.flush();
   }
   
   
    /**
     * Write a byte
     */
    public void write(int b) throws IOException {
       // Writing after close throws, while flush after close is silently ignored.
       if (_closed) {
           throw new IOException("Error: Output stream already closed. Can't write the contents");
       }
       // Only the low 8 bits of b are written, as OutputStream.write(int) requires.
       this._gzipOutStream.write((byte) b);
   }

     
     
    /**
     * write an array of bytes
     */            
    public void write(byte b[]) throws IOException {
       // A null array throws NullPointerException.
       this.write(b, 0, b.length);
    }
   
    
    /**
     * write an array of bytes from an offset to a specified length
     */        
    public void write(byte b[], int off, int len) throws IOException {
        if (_closed) {
           throw new IOException("Error: Output stream already closed. Can't write the contents");
        }

        this._gzipOutStream.write(b, off, len);

   }
   
   /**
    * Is our stream closed ?
    */
    public boolean closed() {
        return (this._closed);
    }
}
