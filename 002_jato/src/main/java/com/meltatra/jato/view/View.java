package com.meltatra.jato.view;

/**
 * A named element of a page. Its qualified name joins the names of its
 * named ancestors and its own with the qualified view name separator; it is
 * the name of the element's request parameter.
 */
public interface View {

    String getName();

    String getQualifiedName();

    View getParent();

    void setParent(View parent);
}
