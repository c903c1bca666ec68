package com.sun.uwc.calclient;

import java.io.File;

/**
 * One uploaded file part of a multipart form, as MultipartFormServletFilter stores it under the
 * part's input name: its bytes in a temporary file or in memory, or discarded when over the size
 * limit. As a framework MultipartContent it also serves the framework's file upload view.
 */
public class MultipartContent extends com.meltatra.jato.MultipartContent {

    private String inputName;
    private String submittedFileName;
    private String contentType;
    private boolean discarded;
    private File file;
    private byte[] blob;

    public void setInputName(String inputName) {
        this.inputName = inputName;
    }

    public void setSubmittedFileName(String submittedFileName) {
        this.submittedFileName = submittedFileName;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setDiscarded(boolean discarded) {
        this.discarded = discarded;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setBlob(byte[] blob) {
        this.blob = blob;
    }

    /** The temporary file holding the part, or null when it is kept in memory or discarded. */
    public File getFile() {
        return file;
    }

    /** The part's bytes when kept in memory, else null. */
    public byte[] getBlob() {
        return blob;
    }
}
