package com.meltatra.jato.view;

/**
 * A display field that may take several values from one request parameter.
 */
public interface MultiValueDisplayField extends DisplayField {

    public boolean getAllowMultipleValues();
}
