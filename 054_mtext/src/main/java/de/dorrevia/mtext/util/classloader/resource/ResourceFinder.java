package de.dorrevia.mtext.util.classloader.resource;

import java.io.InputStream;
import java.net.URL;

/**
 * Finder for resources.
 * 
 *
 */
public interface ResourceFinder {
  /**
   * Find resource as input stream.
   * @param resourceName the name of the resource <b>without</b> leading "/".
   * @return input stream; null if not found.
   */
  public InputStream findResourceAsStream(String resourceName);
  
  /**
   * Find resource as URL.
   * @param resourceName the name of the resource <b>without</b> leading "/".
   * @return URL; null if not found.
   */
  public URL findResource(String resourceName);
}
