package com.meltatra.jato.view;

/**
 * One choice of a choice field: the value it sets and the label shown.
 */
public interface Choice {

    public Object getValue();

    public String getLabel();
}
