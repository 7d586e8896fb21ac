/*
 * Checks CustomerClassLoader's per-thread registration. A loader registered for the current thread
 * is used for loading and instantiation only on that thread, and only until its closeable is
 * closed; other threads keep seeing the standard loader. Replacing the standard loader makes
 * customer classes loadable without any registration. Closing an older registration leaves a newer
 * one in place, and instantiation failures come wrapped in CustomerClassLoaderException with the
 * underlying exception as direct cause.
 */
package de.dorrevia.moms.customerclassloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class CustomerClassLoaderTest {

    /** Serves the customer class "customer.Ext" as ArrayList, like a loader of a customer jar. */
    static class CustomerJarLoader extends ClassLoader {
        /**
         * With the test's loader as parent, every name that parent can resolve is served by it,
         * and findClass only sees the rest.
         */
        CustomerJarLoader() {
            super(CustomerClassLoaderTest.class.getClassLoader());
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            if (name.equals("customer.Ext")) {
                // The loaded class is ArrayList, so callers can only check the instance type, not
                // a class named customer.Ext.
                return ArrayList.class;
            }
            throw new ClassNotFoundException(name);
        }
    }

    @Test
    void threadRegistrationDecidesWhichLoaderCreatesCustomerClasses() throws Exception {
        CustomerClassLoaderIf loader = new CustomerClassLoader();
        ClassLoader customer = new CustomerJarLoader();

        // Before any registration the standard loader cannot resolve customer.Ext, so loading
        // fails.
        assertThrows(CustomerClassLoaderException.class, () -> loader.loadClass("customer.Ext"));
        try (ThreadClassLoaderUnregisterCloseable registration = loader.registerClassLoaderForThread(customer)) {
            assertSame(customer, loader.getClassLoader());
            assertInstanceOf(ArrayList.class, loader.createClassInstance("customer.Ext"));
            // another thread still sees the standard loader
            ClassLoader[] seen = new ClassLoader[1];
            Thread other = new Thread(() -> seen[0] = loader.getClassLoader());
            other.start();
            // join makes the other thread's write to seen[0] visible here before the assertion
            // reads it.
            other.join();
            assertSame(loader.getStandardClassLoader(), seen[0]);
        }
        assertSame(loader.getStandardClassLoader(), loader.getClassLoader());

        loader.setStandardClassLoader(customer);
        assertEquals(ArrayList.class, loader.loadClass("customer.Ext"));
    }

    @Test
    void outdatedCloseableKeepsNewerRegistration() {
        CustomerClassLoaderIf loader = new CustomerClassLoader();
        ClassLoader first = new CustomerJarLoader();
        ClassLoader second = new CustomerJarLoader();
        ThreadClassLoaderUnregisterCloseable old = loader.registerClassLoaderForThread(first);
        loader.registerClassLoaderForThread(second);
        // Closing the first registration's closeable after a second registration is expected to
        // leave the second loader active.
        old.close();
        assertSame(second, loader.getClassLoader());
    }

    @Test
    void instantiationFailuresAreWrappedOnce() {
        CustomerClassLoaderException e = assertThrows(CustomerClassLoaderException.class,
                () -> CustomerClassLoader.get().createClassInstance("java.lang.Runnable"));
        assertInstanceOf(InstantiationException.class, e.getCause());
        e = assertThrows(CustomerClassLoaderException.class,
                () -> CustomerClassLoader.get().createClassInstance("no.Such"));
        assertInstanceOf(ClassNotFoundException.class, e.getCause());
    }
}
