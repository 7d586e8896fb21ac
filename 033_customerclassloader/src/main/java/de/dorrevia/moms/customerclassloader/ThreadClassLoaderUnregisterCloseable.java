package de.dorrevia.moms.customerclassloader;

/**
 * Closeable returned by <code>registerClassLoaderForThread</code> of {@link CustomerClassLoaderIf}.
 *
 * Calling <code>close()</code> removes the registered classloader for the thread, if it is still
 * registered; <code>getClassLoader()</code> then returns the standard classloader of {@link CustomerClassLoaderIf}.
 */

public abstract class ThreadClassLoaderUnregisterCloseable implements AutoCloseable {
    /**
     * Declares no checked exception, so try-with-resources needs no catch for closing.
     */
    @Override
    public abstract void close();
}
