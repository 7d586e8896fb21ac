package de.dorrevia.mtext.api.server;

/**
 * Used to support discovery of factory classes via system properties. 
 * 
 * <p>
 * Discovery is performed by querying the system properties.
 * 
 *
 */
abstract class FactorySupport
{
    /**
     * Prevents instances to be created.
     */
    private FactorySupport()
    {
        // nothing to do
    }

    /**
     * The context loader that (ideally should be used to find factory classes)
     * may not be accessible in some environments. In such case a null return
     * value is simply ignored in the hope that using the class loader of this
     * class will find the factory class.
     * 
     * @return The thread context class loader.
     */
    private static ClassLoader getContextClassLoader()
    {
        // Stays null when reading the context loader is refused, so callers can fall back to this
        // class's loader.
        ClassLoader cl = null;
        try
        {
            // A thread may also have no context loader, which yields null as well.
            cl = Thread.currentThread().getContextClassLoader();
        }
        catch (SecurityException ex)
        {
            // ignore
        }

        return cl;
    }

    /**
     * Query a system property and return its value.
     * 
     * A security exception is ignored, the method simply returning null in such an occurance.
     * 
     * @param propName
     *            The name of the system property.
     * @return The value of the system property.
     */
    private static String getSystemProperty(String propName)
    {
        try
        {
            // Returns null both for an unset property and for a refused read, so both fall back to
            // the default.
            return System.getProperty(propName);
        }
        catch (SecurityException ex)
        {
            return null;
        }
    }

    /**
     * Create an instance of the requested class.
     * 
     * <p>
     * Returns an instance of the class requested using the current thread's
     * context class loader with a fall back to the class loader of this class if that fails.
     * 
     * @param className
     *            A fully qualified class name.
     * @return An instance of the requested class.
     * 
     * @throws FactoryNotFoundException
     *             If an error occured.
     */
    @SuppressWarnings("unchecked")
    private static Object newInstance(String className) throws FactoryNotFoundException
    {
        try
        {
            Class factoryClass;
            ClassLoader cl = getContextClassLoader();
            try
            {
                // A missing context loader is turned into a not-found so it takes the same
                // fallback path as a failed lookup.
                if (cl == null)
                    throw new ClassNotFoundException();
                factoryClass = cl.loadClass(className);
            }
            catch (ClassNotFoundException ex)
            {
                // Fallback to the loader that loaded this class, initializing the class on load; a
                // failure here is no longer caught locally.
                factoryClass = Class.forName(className, true, FactorySupport.class.getClassLoader());
            }
            // Needs an accessible no-argument constructor.
            return factoryClass.newInstance();
        }
        catch (Exception e)
        {
            // Any failure is wrapped here with the class name and the original cause kept, whether
            // from the fallback lookup, instantiation or the constructor.
            throw new FactoryNotFoundException("Error instantiating factory class " + className + ".", e);
        }
    }

    /**
     * Find a factory instance.
     * 
     * Checks for a system property and falls back to the default implementation.
     * 
     * @param propertyName
     *            A property name for a system property to configure the factory,
     *            may be null.
     * @param defaultImpl
     *            The default factory implementation, never null.
     * @return The factory object.
     * 
     * @throws FactoryNotFoundException
     *             if the factory could not be found.
     */
    public static Object findFactory(String propertyName, String defaultImpl) throws FactoryNotFoundException
    {
        String propertyValue = null;

        // A null property name skips the lookup and goes straight to the default implementation.
        if (propertyName != null)
            propertyValue = getSystemProperty(propertyName);

        // A configured class is tried alone; if it fails, the default is not used.
        if (propertyValue != null)
            return newInstance(propertyValue);

        return newInstance(defaultImpl);
    }

    /**
     * Indicates the factory was not found.
     * 
     * This occurs when, for example, a factory implementation class
     * cannot be found or cannot be instantiated.
     * 
     *
     */
    static class FactoryNotFoundException extends Exception
    {
        public FactoryNotFoundException(String message, Exception cause)
        {
            super(message, cause);
        }
    }
}
