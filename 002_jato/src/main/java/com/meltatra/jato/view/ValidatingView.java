package com.meltatra.jato.view;

/**
 * A view that validates the values set into it.
 */
public interface ValidatingView {
}
