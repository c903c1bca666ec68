package com.meltatra.jato.model;

/**
 * A dataset model that holds several named datasets, one of them current.
 */
public interface MultiDatasetModel extends DatasetModel {

    public void setCurrentDatasetName(String name);
}
