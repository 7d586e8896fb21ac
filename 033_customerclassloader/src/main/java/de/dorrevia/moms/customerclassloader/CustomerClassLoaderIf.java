/*
 * Declares how to load and instantiate classes through a classloader chosen per thread, falling
 * back to a standard one; closing the closeable returned on registration removes that thread's
 * classloader again.
 */
package de.dorrevia.moms.customerclassloader;

public interface CustomerClassLoaderIf {

    /**
     * In CustomerClassLoader, a null classloader falls back to the result of getClassLoader().
     */
    Class<?> loadClass(String className, ClassLoader classLoader) throws CustomerClassLoaderException;

    Class<?> loadClass(String className) throws CustomerClassLoaderException;

    Object createClassInstance(String className, ClassLoader classLoader) throws CustomerClassLoaderException;

    Object createClassInstance(String className) throws CustomerClassLoaderException;

    void setStandardClassLoader(ClassLoader classLoader);

    ClassLoader getStandardClassLoader();

    ThreadClassLoaderUnregisterCloseable registerClassLoaderForThread(ClassLoader classLoader);

    ClassLoader getClassLoader();
}
