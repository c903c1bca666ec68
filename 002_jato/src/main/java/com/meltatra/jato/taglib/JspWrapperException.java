package com.meltatra.jato.taglib;

import javax.servlet.jsp.JspException;

/**
 * Carries an exception raised while a tag renders out of the tag methods, which may only throw
 * JspException.
 */
public class JspWrapperException extends JspException {
    public JspWrapperException(String message, Exception cause) {
        super(message, cause);
    }
}
