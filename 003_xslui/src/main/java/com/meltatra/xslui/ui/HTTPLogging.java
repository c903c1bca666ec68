/*
 * Servlet filter that appends one line to a text file for each request whose URI ends in .xml,
 * then always passes the request on down the chain. init opens the file named by the reqfile init
 * parameter, or /tmp/reqfile.txt by default, in append mode. A single writer is shared by all
 * requests and guarded by locking on it, and destroy closes it. init must run before doFilter,
 * because doFilter locks on that writer.
 */
package com.meltatra.xslui.ui;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class HTTPLogging implements Filter {


    private Enumeration _params;
    private PrintWriter _reqWriter = null;
    private String _reqFile = null;


    public HTTPLogging() throws IOException {
    }

    public void doFilter(ServletRequest req,
                         ServletResponse resp,
                         FilterChain filterChain)
    throws IOException, ServletException {
        String string, string1;
        Enumeration params;
        
        if (req != null) {
            
            params = req.getParameterNames();

            string = string1 = null;

            string1 = ((HttpServletRequest)req).getRequestURI();

            if (string1.endsWith(".xml") == true) {
            
                // Keeps the URI from four characters past the first "/abs", so /app/abs/a/b.xml
                // gives /a/b.xml. When "/abs" is absent, indexOf returns -1 and the cut starts at
                // index 3. The result follows a fixed prefix.
                string = "lr file:///test/wbt_handlers"+string1.substring(string1.indexOf("/abs")+4);
            
                synchronized (_reqWriter) {
                _reqWriter.print(string);
                _reqWriter.print("?");

                // Writes name=value pairs URL-encoded with the platform default charset. A
                // multi-valued name is repeated, e.g. a=1&a=2&b=3.
                while (params.hasMoreElements()) {
                    String paramName = (String)params.nextElement();
                    
                    String[] paramValues = req.getParameterValues(paramName);
                    for (int i = 0; i < paramValues.length; i++) {
                        _reqWriter.print(URLEncoder.encode(paramName) + "=" );
                        _reqWriter.print(URLEncoder.encode(paramValues[i]));
                        if ((i+1) < paramValues.length)
                            _reqWriter.print("&");
                    }

                    if (params.hasMoreElements())
                        _reqWriter.print("&");
                }

                _reqWriter.println();
                // Flushing each line keeps the file current while the writer stays open.
                _reqWriter.flush();
                }
            }
        }

        filterChain.doFilter(req, resp);
    }

    public void init(FilterConfig filterConfig) throws ServletException { 
        _params = filterConfig.getInitParameterNames();
        _reqFile = filterConfig.getInitParameter("reqfile");
        FileWriter fileWriter;


        if ((_reqFile == null) || (_reqFile.length() == 0))
            _reqFile = "/tmp/reqfile.txt";

        try {
            File reqFile = new File(_reqFile);
            reqFile.createNewFile();
            // the recorded requests are readable by the owner only
            reqFile.setReadable(false, false);
            reqFile.setReadable(true, true);
            reqFile.setWritable(false, false);
            reqFile.setWritable(true, true);
            // Append mode keeps earlier lines across restarts.
            fileWriter = new FileWriter(reqFile, true);
            _reqWriter = new PrintWriter(fileWriter);
        } catch (IOException exception) {
            throw new ServletException("HTTPLogging.init: Error creating log file: "+exception.getMessage());
        }
    }

    public void destroy() {
        if (_reqWriter != null)
            _reqWriter.close();
    }

}
