package com.meltatra.jato.util.validation;

/**
 * Checks a value, such as the value a user entered into a validating display field.
 */
public interface Validator {
    /**
     * @return whether the value is valid
     */
    boolean validate(Object value);
}
