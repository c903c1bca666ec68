package com.meltatra.jato.model;

/**
 * A dataset model that holds one page of a larger set of rows.
 */
public interface PaginatingModel extends DatasetModel {
}
