/*
 * Asks each delegate ResourceFinder in the collection's iteration order and returns the first
 * non-null stream or URL, so an earlier finder shadows later ones holding the same resource name;
 * null means no delegate found it.
 */
package de.dorrevia.mtext.util.classloader.resource;

import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

/**
 * Class which tries all delegated resource finders.
 * 
 */
public class MultiResourceFinder implements ResourceFinder {
  /**
   * Elements must be ResourceFinder instances; any other element fails the cast on lookup with a
   * ClassCastException.
   */
  private final Collection resourceFinders;
  
  public MultiResourceFinder(Collection resourceFinders) {
    this.resourceFinders = resourceFinders;
  }
  
  @Override
  public InputStream findResourceAsStream(String resourceName) {
    for (Iterator it = this.resourceFinders.iterator(); it.hasNext(); ) {
      ResourceFinder rf = (ResourceFinder) it.next();
      
      InputStream is = rf.findResourceAsStream(resourceName);
      if (is != null) {
        return is;
      }
    }
    
    return null;
  }
  
  @Override
  public URL findResource(String resourceName) {
    for (Iterator it = this.resourceFinders.iterator(); it.hasNext(); ) {
      ResourceFinder rf = (ResourceFinder) it.next();
      
      URL url = rf.findResource(resourceName);
      if (url != null) {
        return url;
      }
    }
    
    return null;
  }
}
