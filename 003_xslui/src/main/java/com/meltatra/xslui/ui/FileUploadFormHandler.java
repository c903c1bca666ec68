/*
 * Stores an uploaded file in a directory chosen once at init from the
 * fileuploadformhandler.uploadpath property, with /tmp as the default. process expects the request
 * to already be a MultipartRequest. It takes the data stream from the "file" part and the target
 * name from the "filename" parameter, resolves that name inside the upload directory and copies
 * the bytes there. init must succeed before process is called, because process uses the directory
 * that init sets.
 */
package com.meltatra.xslui.ui;

import com.meltatra.xslui.tools.MultipartRequest;
import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * form handler that stores an uploaded file in the
 * configured upload directory.
 *
 */
public class FileUploadFormHandler extends FormHandler {
    /**
     * Upload directory; written by init and only read by process.
     */
    private File _uploadFile;

    public static final String CONFIG_UPLOADPATH = 
        "fileuploadformhandler.uploadpath";

    public boolean init(String actionName, PropertyReader propertyReader,
                        XSLXMLLogHandler logHandler) {
        String uploadPath;
        Properties properties;

        properties = propertyReader.getProperties();
        // The base init runs first so _logHandler is set before the path check below logs
        // anything.
        if (super.init(actionName, propertyReader, logHandler) == false)
            return false;

        uploadPath = properties.getProperty(CONFIG_UPLOADPATH, "/tmp");
        _uploadFile = new File(uploadPath);
        // A missing path, or a path that is a plain file, makes init return false.
        if (_uploadFile.isDirectory() == false) {
            _logHandler.error("FileUploadFormHandler: wrong path: " +
                              uploadPath);
            return false;
        }
        return true;
    }

    public boolean process(HttpServletRequest request, Element errors) {
        int byteRead;
        String filename;
        MultipartRequest multpartRequest;
        FileOutputStream out;
        InputStream inputStream;
        File fullPathfile;

        // Any other request type makes this cast throw ClassCastException, which nothing here
        // catches.
        multpartRequest = (MultipartRequest)request;
        inputStream = multpartRequest.getFileParameter("file");
        if (inputStream == null) {
            _logHandler.error("FileUploadFormHandler: null file");
            return false;
        }

        filename = multpartRequest.getParameter("filename");
        if ((filename == null) || (filename.length() == 0)) {
            _logHandler.error("FileUploadFormHandler: null filename");
            return false;
        }

        fullPathfile = new File(_uploadFile, filename);
        // Canonical paths resolve "..", so a name like ../x is refused. The trailing separator
        // stops a sibling such as /tmpx from passing as inside /tmp.
        try {
            // the target must stay inside the upload directory
            if (!fullPathfile.getCanonicalPath().startsWith(
                    _uploadFile.getCanonicalPath() + File.separator)) {
                _logHandler.error("FileUploadFormHandler: invalid filename " +
                                  filename);
                return false;
            }
            // createNewFile returns false rather than throwing when the file already exists. An
            // existing file is therefore kept, then truncated and overwritten by the stream below.
            fullPathfile.createNewFile();
        } catch (IOException ioException) {
            _logHandler.error("FileUploadFormHandler: failed to create " +
                              fullPathfile.toString());
            return false;
        }

        out = null;
        try {
            out = new FileOutputStream(fullPathfile);
            byteRead = 0;

            // Copies one byte per read. read on a one-byte buffer returns 1, or -1 at end of
            // stream, so writing the whole buffer writes exactly the byte just read.
            while (byteRead != -1) {
                byte buffer[] = new byte[1];
                byteRead = inputStream.read(buffer);

                if (byteRead != -1)
                    out.write(buffer);
            }
            out.flush();
            out.close();

            return true;

        } catch (Exception exception) {
            _logHandler.error("FileUploadFormHandler: failed to write " +
                              fullPathfile.toString() + " : " +
                              exception.getMessage());
            // On a failed write the stream is closed quietly, and the partly written file stays on
            // disk.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException closeException) {
                }
            }
            return false;
        }
    }
}
