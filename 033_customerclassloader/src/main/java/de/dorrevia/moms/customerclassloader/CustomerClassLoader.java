package de.dorrevia.moms.customerclassloader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the classes for customizing functions using different classloaders depending on
 * the current thread. Without a registered classloader the "standard" classloader is used.
 * To access the classes the {@link #createClassInstance(String)} and {@link #loadClass(String)} methods have to
 * be used. To load the classes the right classloader has to be used, this is done by {@link #getClassLoader()}.
 * This function returns the classloader depending on the thread id.
 * A classloader is registered for the current thread using {@link #registerClassLoaderForThread(ClassLoader)};
 * closing the returned closeable removes it again.
 * If the standard classloader is overwritten using {@link #setStandardClassLoader} it is used for every thread
 * unless a customer classloader is registered for this thread.
 */

public class CustomerClassLoader implements CustomerClassLoaderIf {

    /**
     * Shared by all callers; registrations and the standard classloader set here apply
     * process-wide.
     */
    private static final CustomerClassLoaderIf INSTANCE = new CustomerClassLoader();

    private ClassLoader classLoader;
    private Map<Long, ClassLoader> threadClassLoaders;

    public CustomerClassLoader() {
        // Default standard loader is the one that loaded this class.
        classLoader = getClass().getClassLoader();
        // Synchronized because registering threads and reading threads access the map
        // concurrently.
        threadClassLoaders = Collections.synchronizedMap(new HashMap<Long, ClassLoader>());
    }

    @Override
    public void setStandardClassLoader(ClassLoader classLoader) {
        // Null is ignored, so the previous standard classloader stays in effect.
        if (classLoader != null) {
            this.classLoader = classLoader;
        }
    }

    public static CustomerClassLoaderIf get() {
        return INSTANCE;
    }

    @Override
    public Class<?> loadClass(String className, ClassLoader classLoader) throws CustomerClassLoaderException {
        try {

            // Null picks the current thread's registered loader, or the standard one.
            if (classLoader == null) {
                classLoader = getClassLoader();
            }

            return classLoader.loadClass(className);

        } catch (ClassNotFoundException e) {
            throw new CustomerClassLoaderException(e);
        }
    }

    @Override
    public Class<?> loadClass(String className) throws CustomerClassLoaderException {
        return loadClass(className, null);
    }

    @Override
    public ClassLoader getStandardClassLoader() {
        return classLoader;
    }

    @Override
    public Object createClassInstance(String className, ClassLoader classLoader) throws CustomerClassLoaderException {
        try {

            Class<?> classToCreate = loadClass(className, classLoader);
            // Needs an accessible no-argument constructor; any failure is wrapped below.
            return classToCreate.newInstance();

        } catch (CustomerClassLoaderException e) {
            // Already wrapped by loadClass; rethrown as-is to avoid wrapping twice.
            throw e;
        } catch (Exception e) {
            throw new CustomerClassLoaderException(e);
        }
    }

    @Override
    public Object createClassInstance(String className) throws CustomerClassLoaderException {
        return createClassInstance(className, null);
    }

    @Override
    public ThreadClassLoaderUnregisterCloseable registerClassLoaderForThread(final ClassLoader classLoader) {
        // Captured now so close() removes this thread's entry even when called from another
        // thread.
        final long threadId = Thread.currentThread().getId();
        // Replaces any earlier registration for this thread.
        threadClassLoaders.put(threadId, classLoader);

        return new ThreadClassLoaderUnregisterCloseable() {

            @Override
            public void close() {
                // Two-argument remove only drops the entry while it still maps to this loader, so
                // an outdated closeable leaves a newer registration in place.
                CustomerClassLoader.this.threadClassLoaders.remove(threadId, classLoader);
            }
        };
    }

    @Override
    public ClassLoader getClassLoader() {
        long threadId = Thread.currentThread().getId();
        ClassLoader classLoader = threadClassLoaders.get(threadId);

        if (classLoader != null) {
            return classLoader;
        }

        return getStandardClassLoader();
    }
}
