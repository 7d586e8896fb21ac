package org.apache.xmlgraphics.util;

/**
 * Utility to throw {@link UnsupportedOperationException}, the <i>UOE</i>, but only if not
 * suppressed (on the current thread). Suppression is controlled by instances of the inner
 * {@link UOESuppression} class.
 */
public class UnsupportedOperationExceptionUtil {

    /**
     * Per-thread flag, false by default, so exceptions are thrown unless this thread opened a
     * suppression.
     */
    private static final ThreadLocal<Boolean> mAreUOEsSuppressed = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    // Suppress default constructor for non-instantiability.
    private UnsupportedOperationExceptionUtil() {
    }

    public static void throwUnlessSuppressed() {
        if (!mAreUOEsSuppressed.get()) {
            throw new UnsupportedOperationException();
        }
    }

    public static void throwUnlessSuppressed(final String message) {
        if (!mAreUOEsSuppressed.get()) {
            throw new UnsupportedOperationException(message);
        }
    }

    public static void throwUnlessSuppressed(final Throwable cause) {
        if (!mAreUOEsSuppressed.get()) {
            throw new UnsupportedOperationException(cause);
        }
    }

    public static void throwUnlessSuppressed(final String message, final Throwable cause) {
        if (!mAreUOEsSuppressed.get()) {
            throw new UnsupportedOperationException(message, cause);
        }
    }

    /**
     * Suppresses UOEs on the current thread while open; closing restores the previous state.
     */
    final public static class UOESuppression implements AutoCloseable {

        /**
         * Field initializers run before the constructor body, so this captures the state before it
         * is set to true.
         */
        private final boolean originalUOEsSuppressed = mAreUOEsSuppressed.get();

        public UOESuppression() {
            mAreUOEsSuppressed.set(true);
        }

        @Override
        public void close() {
            // Restores the captured state rather than false, so closing an inner suppression
            // inside an outer one keeps the outer in force.
            mAreUOEsSuppressed.set(originalUOEsSuppressed);
        }

    }

}
