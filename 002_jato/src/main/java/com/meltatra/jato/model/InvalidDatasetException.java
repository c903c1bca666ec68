package com.meltatra.jato.model;

/**
 * Signals that a model has no dataset of the requested name.
 */
public class InvalidDatasetException extends ModelControlException {
}
