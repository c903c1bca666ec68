package com.meltatra.jato;

/**
 * Signals that the current request is complete: the response has already
 * been forwarded or redirected, so no further processing (and no display)
 * may take place. The application servlet ends the request quietly when it
 * catches this exception.
 */
public class CompleteRequestException extends RuntimeException {

    public CompleteRequestException() {
    }
}
