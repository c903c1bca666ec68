package com.meltatra.jato.view;

/**
 * Describes how a display field is set up; subclasses add what a kind of field needs.
 */
public class DisplayFieldDescriptor {
}
