package com.meltatra.jato.util.validation;

import com.meltatra.jato.view.ValidatingDisplayField;

/**
 * One failed validation of a field: the field, the message shown to the user and the value that
 * was rejected.
 */
public class ValidationError {
    private final ValidatingDisplayField field;
    private final String message;
    private final Object invalidValue;

    public ValidationError(ValidatingDisplayField field, String message, Object invalidValue) {
        this.field = field;
        this.message = message;
        this.invalidValue = invalidValue;
    }

    public String getMessage() {
        return message;
    }

    public String toString() {
        return field.getName() + ": " + message + " (" + invalidValue + ")";
    }
}
