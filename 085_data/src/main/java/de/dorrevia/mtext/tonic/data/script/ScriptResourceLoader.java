package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.serialize.context.Context;

/**
 * Context which provides a mechanism to load script resources into the script context.
 */
public interface ScriptResourceLoader extends Context
{
  /**
   * Loads the content of the provided script resource into the current script context.
   * When {@code forceReload} is {@code true} then the resource is (re-)loaded.
   * An exception is thrown, when the script content cannot be loaded.
   */
  void load(String resource, boolean forceReload) throws ScriptResourceLoaderException;
}
