package com.meltatra.jato;

/**
 * The content of one uploaded file of a multipart request. A filter that
 * parses the request stores it (or an array of them) as a request attribute
 * under the qualified name of the file upload field.
 */
public class MultipartContent {
}
