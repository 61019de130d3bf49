package com.welvavex.empower;

/**
 * Internal class for checking api's preconditions
 */
public class Preconditions {

    /**
     * Ensures that an object reference is not null, throws an <code>IllegalArgumentException</code> with
     * message if it is.
     *
     * @param reference an object reference
     * @param message an exception message
     * @param <T> the type of the reference
     *
     * @throws IllegalArgumentException if {@code reference} is null
     */
    public static <T> void checkNotNull(T reference, final String message)
    {
        // Throws IllegalArgumentException, not NullPointerException, so callers must catch that
        // type.
        if (reference == null)
            throw new IllegalArgumentException(message);
    }

    /**
     * Ensures that an object reference is not null, throws an <code>IllegalArgumentException</code> if it is.
     *
     * @param reference an object reference
     * @param <T> the type of the reference
     *
     * @throws IllegalArgumentException if {@code reference} is null
     */
    public static <T> void checkNotNull(T reference)
    {
        // Same check with a fixed message that does not name the parameter.
        if (reference == null)
            throw new IllegalArgumentException("Parameter is null!");
    }
}
