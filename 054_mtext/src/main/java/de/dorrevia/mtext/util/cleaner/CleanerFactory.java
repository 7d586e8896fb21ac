/*
 * Supplies one shared Cleaner, created by the holder class's static initializer on the first
 * cleaner() call, which the JVM runs once and thread-safely.
 */
package de.dorrevia.mtext.util.cleaner;

import java.lang.ref.Cleaner;

/**
 * Lazily created shared Cleaner instance.
 *
 */
public class CleanerFactory {
    private static class CleanerInitializer {
        private static final Cleaner INSTANCE = Cleaner.create();
    }

    public static Cleaner cleaner() {
        return CleanerInitializer.INSTANCE;
    }
}
