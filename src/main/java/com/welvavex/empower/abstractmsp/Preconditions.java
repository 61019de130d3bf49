package com.welvavex.empower.abstractmsp;

/**
 * Abstract MSP Preconditions
 *
 */
 class Preconditions {
    /**
     * Requires the specified object reference to be non-null; otherwise, throws an {@link IllegalArgumentException}
     *
     * @param obj      the object reference
     * @param message  the exception message if the object reference is null
     */
    static <T> void requireNonNull(T obj, String message) {
        // Throws IllegalArgumentException, not the NullPointerException of Objects.requireNonNull,
        // so callers catching one will not catch the other.
        if(obj == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Requires the specified object reference to be non-null; otherwise, throws an {@link IllegalArgumentException}
     *
     * @param obj the object reference
     */
    static <T> void requireNonNull(T obj) {
        if(obj == null) {
            throw new IllegalArgumentException();
        }
    }
}
