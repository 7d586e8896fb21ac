/*
 * Looks up resources as entries of one open ZipFile, returning a stream over the entry or a
 * zip-scheme URL naming archive and entry, and null when the entry is absent.
 */
package de.dorrevia.mtext.util.classloader.resource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * ResourceFinder operating on a single ZipFile.
 * 
 * @see ZipFile
 * 
 *
 */
public class ZipFileResourceFinder implements ResourceFinder {
  private final ZipFile zipFile;
  
  public ZipFileResourceFinder(ZipFile zipFile) {
    this.zipFile = zipFile;
  }
  
  
  @Override
  public String toString() {
    return "zip:" + zipFile.getName();
  }
  
  
  @Override
  public InputStream findResourceAsStream(String resourceName) {
    ZipEntry ze = this.zipFile.getEntry(resourceName);
    if (ze == null) {
      return null;
    }
    
    try {
      return this.zipFile.getInputStream(ze);
    }
    catch (IOException ioex) {
      // unreadable entry is treated as not found
      return null;
    }
  }
  
  @Override
  public URL findResource(String resourceName) {
    if (this.zipFile.getEntry(resourceName) == null) {
      return null;
    }
    
    try {
      // The URL path is the archive name with platform separators turned into slashes, then "!"
      // and the entry name, e.g. C:\lib\a.zip and x/y.txt give C:/lib/a.zip!x/y.txt.
      return new URL("zip", null, this.zipFile.getName().replace(File.separatorChar, '/') + "!" + resourceName);
    }
    catch (MalformedURLException muex) {
      // A malformed URL is rethrown unchecked rather than reported as not found.
      throw new RuntimeException(muex);
    }
  }
}
