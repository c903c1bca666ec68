package com.meltatra.jato.view;

/**
 * Describes a token of the body content of a JSP tag (see JspTagContentDescriptor).
 */
public class JspTagContentTokenDescriptor {
}
