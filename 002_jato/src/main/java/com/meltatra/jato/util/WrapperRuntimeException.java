package com.meltatra.jato.util;

/**
 * Carries a checked exception (the cause) through methods that may not declare it. Further
 * exceptions that went along with the cause are kept as suppressed exceptions.
 */
public class WrapperRuntimeException extends RuntimeException {
    public WrapperRuntimeException(Throwable cause) {
        super(cause);
    }

    public WrapperRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public WrapperRuntimeException(String message, Throwable cause, Throwable[] additional) {
        super(message, cause);
        for (int i = 0; additional != null && i < additional.length; i++) {
            if (additional[i] != null && additional[i] != cause) {
                addSuppressed(additional[i]);
            }
        }
    }
}
