package de.dorrevia.mtext.docstore.classloader;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads classes from the JAR files of a project's resources, which ProjectClassPathBuilder has
 * written to the local disk, after asking the parent loader.
 */
public class ResourceURLClassLoader extends URLClassLoader
{
   public ResourceURLClassLoader(URL[] urls, ClassLoader parent)
   {
      super(urls, parent);
   }
}
