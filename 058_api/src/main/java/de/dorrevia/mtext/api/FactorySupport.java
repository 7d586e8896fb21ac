package de.dorrevia.mtext.api;

/**
 * Internal helper methods for locating and instantiating factory implementations.
 */
abstract class FactorySupport
{
  // do not construct
  private FactorySupport()
  {
  }
  
  /**
   * Returns the context classloader that is associated with the current thread,
   * or <code>null</code> if a SecurityException prevents it from being read.
   */
  private static ClassLoader getContextClassLoader()
  {
    ClassLoader cl = null;
    try {
      // If a SecurityException is thrown, the loader stays null, and newInstance treats that as
      // having no context loader.
      cl = Thread.currentThread().getContextClassLoader();
    }
    catch (SecurityException ex) {
      // If we're not permitted to read the Context ClassLoader
      // then there is no point checking anything else
    }
    return cl;
  }
  
  /**
   * Returns the value of the specified system property, or {@code null}
   * if the value could not be read due to a {@link SecurityException}
   */
  private static String getSystemProperty(String propName)
  {
    try {
      // A denied read counts as unset, so findFactory falls back to the default implementation.
      return System.getProperty(propName);
    }
    catch (SecurityException ex) {
      return null;
    }
  }
  
  /**
   * Constructs a class instance using the context classloader or the classloader of this class.
   * 
   * @param className name of class to instantiate (not null)
   * @return new instance of the specified class
   */
  private static Object newInstance(String className)
    throws FactoryNotFoundException
  {
    try {
      // we try to use the Context ClassLoader first. If it is <code>null</code>
      // or cannot load the class, we fall back to the ClassLoader of this class.
      ClassLoader cl = getContextClassLoader();
      Class<?> factoryClass;
      try {
        // Throwing here sends a missing context loader into the same fallback as a failed load.
        if (cl == null)
          throw new ClassNotFoundException();
        factoryClass = cl.loadClass(className);
      }
      catch (ClassNotFoundException ex) {
        // Loads and initialises the class with the loader that loaded this API.
        factoryClass = Class.forName(className, true, FactorySupport.class.getClassLoader());
      }

      // Needs an accessible no-argument constructor; any exception from loading or construction is
      // wrapped below with the class name.
      return factoryClass.newInstance();
    }
    catch (Exception ex) {
      throw new FactoryNotFoundException("Error instantiating factory class "
          + className + ".", ex);
    }
  }
  
  /**
   * Instantiates a new factory class. The class named by the given system property
   * is used if set, otherwise the default implementation.
   *
   * @return new factory of the specified type
   * @throws FactoryNotFoundException if the factory class cannot be instantiated
   */
  public static Object findFactory(String propertyName, String defaultImpl)
    throws FactoryNotFoundException
  {
    // first check if the factory property name should be used.
    String propertyValue = null;
    // A null property name skips the lookup, so the default implementation is used.
    if (propertyName != null) {
      propertyValue = getSystemProperty(propertyName);
    }
    
    if (propertyValue != null) {
      return newInstance(propertyValue);
    }
    else {
      // otherwise we use the default implementation.
      return newInstance(defaultImpl);
    }
  }
  
  static class FactoryNotFoundException extends Exception
  {
    public FactoryNotFoundException(String message, Exception cause)
    {
      super(message, cause);
    }
  }
}
