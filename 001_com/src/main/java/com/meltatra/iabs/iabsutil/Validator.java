/*
 * Common check contract: validate returns true when the string passes.
 */
package com.meltatra.iabs.iabsutil;

public interface Validator {
    boolean validate(String str );
}
