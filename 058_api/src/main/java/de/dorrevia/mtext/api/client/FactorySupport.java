package de.dorrevia.mtext.api.client;

/**
 * The constructor is private, so this class is never instantiated and only its static helpers are
 * used.
 */
abstract class FactorySupport
{
    private FactorySupport ()
    {
        super();
    }

    static class FactoryNotFoundException
        extends Exception
    {
        public FactoryNotFoundException (String msg, Exception realEx)
        {
            super(msg, realEx);
        }
    }

    /**
     * Returns null when the thread has no context loader or when access to it is denied.
     */
    private static ClassLoader getContextClassLoader ()
    {
        ClassLoader classLoader = null;
        try
        {
            classLoader = Thread.currentThread ().getContextClassLoader();
        }
        catch (SecurityException ex)
        {
            // Context class loader not accessible; null makes the caller fall back.
        }
        return classLoader;
    }

    /**
     * Searches for the particular system property and returns its value or null if the system
     * property is not set or is not accessible.
     * 
     * @param property
     *            the name of the system property
     * @return the value of the system property or null
     */
    private static String getSystemProperty (final String property)
    {
        try
        {
            return System.getProperty (property);
        }
        catch (SecurityException ex)
        {
            return null;
        }
    }

    /**
     * The context loader is tried first. This class's own loader is used when the context loader
     * is null or cannot find the class. Any failure, including the lack of a usable no-argument
     * constructor, is wrapped in FactoryNotFoundException.
     */
    private static Object newInstance (String className)
        throws FactoryNotFoundException
    {
        try
        {
            ClassLoader classLoader = getContextClassLoader ();
            Class< ? > clazz;
            try
            {
                // No context class loader: fall back to this class's loader
                if (classLoader == null)
                {
                    // Throwing here sends the null case through the same catch as a failed lookup.
                    throw new ClassNotFoundException ();
                }

                clazz = classLoader.loadClass (className);
            }
            catch (ClassNotFoundException exc)
            {
                // The argument true initialises the class as soon as it is loaded.
                clazz = Class.forName (className, true, FactorySupport.class
                    .getClassLoader ());
            }
            return clazz.newInstance ();
        }
        catch (Exception exception)
        {
            throw new FactoryNotFoundException ("Error instantiating factory class "
                + className + ".", exception);
        }
    }

    /**
     * Creates the factory instance. The class name is taken from the system property
     * {@code propertyName}; if that property is not set or not accessible,
     * {@code fallbackClassName} is used.
     * 
     * @param propertyName name of the system property holding the factory class name
     * @param fallbackClassName default implementation class name
     * @return created factory instance
     * @throws FactoryNotFoundException
     */
    public static Object findFactory (String propertyName, String fallbackClassName)
        throws FactoryNotFoundException
    {
        // The system property wins over the fallback. A null propertyName skips the lookup. An
        // empty property value is not null and is taken as a class name.
        String factoryClassName = null;
        
        if (propertyName != null)
        {
            factoryClassName = getSystemProperty (propertyName); 
        }
        
        if (factoryClassName != null)
        {
           return newInstance (factoryClassName);
        }  
        else
        {
           return newInstance (fallbackClassName);
        }
    }
}
