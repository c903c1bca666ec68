package com.meltatra.jato;

/**
 * Base of an application's model type map; models are created from the
 * classes their callers name.
 */
public class ModelTypeMapBase implements ModelTypeMap {
}
