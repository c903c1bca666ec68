package com.meltatra.jato.component.design.objmodel;

/**
 * The stored form of a component could not be read or changed.
 */
public class StoredObjectNodeException extends Exception {
}
