/*
 * Locates and instantiates a factory class by name. A system property may name the class;
 * otherwise the given default is used. Loading tries the thread's context class loader first and
 * then the loader of this class. Any failure while loading or constructing is wrapped in
 * FactoryNotFoundException.
 */
package de.dorrevia.mtext.api.activation;

abstract class FactorySupport
{
    private FactorySupport() {
    }

    private static ClassLoader getContextClassLoader() {
        // A SecurityException leaves cl null, and newInstance treats that like a class the context
        // loader cannot find.
        ClassLoader cl = null;
        try {
            cl = Thread.currentThread().getContextClassLoader();
        } catch (SecurityException ex) {
        }
        return cl;
    }

    private static String getSystemProperty(String propName) {
        try {
            return System.getProperty(propName);
        } catch (SecurityException e) {
            return null;
        }
    }

    private static Object newInstance(String className)
            throws FactoryNotFoundException
    {
        try {
            ClassLoader cl = getContextClassLoader();
            Class<?> factoryClass;
            try {
                if (cl == null) {
                    // Throwing here sends a missing context loader into the same fallback path as
                    // an unknown class.
                    throw new ClassNotFoundException();
                }
                factoryClass = cl.loadClass(className);
            } catch (ClassNotFoundException e) {
                // Use the loader that loaded this class.
                factoryClass = Class.forName(className, true, FactorySupport.class.getClassLoader());
            }

            // This requires a public no-argument constructor. The result is not checked against
            // any type here, so callers cast it.
            return factoryClass.newInstance();
        } catch (Exception e) {
            throw new FactoryNotFoundException("Error instantiating factory class " + className + ".", e);
        }
    }

    public static Object findFactory(String propertyName, String defaultImpl)
            throws FactoryNotFoundException
    {
        String propertyValue = null;
        if (propertyName != null) {
            propertyValue = getSystemProperty(propertyName);
        }

        if (propertyValue != null) {
            return newInstance(propertyValue);
        } else {
            return newInstance(defaultImpl);
        }
    }

    static class FactoryNotFoundException
            extends Exception
    {

        public FactoryNotFoundException(String message, Exception cause) {
            super(message, cause);
        }

    }
}
