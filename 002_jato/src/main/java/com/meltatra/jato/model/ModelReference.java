package com.meltatra.jato.model;

/**
 * Points at a model that is found when it is needed.
 */
public interface ModelReference {

    public Model getModel();

    public Class getModelClass();
}
