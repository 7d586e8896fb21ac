package de.dorrevia.moms.configuration.extension.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds what one validation run has already loaded (e.g. the bytes read from a URL), so the
 * validators of that run load each resource only once.
 */
public class ValidatorCache
{
  private final Map<Object, Object> cache = new HashMap<Object, Object>();

  public synchronized Object get(Object key)
  {
    return cache.get(key);
  }

  public synchronized void put(Object key, Object value)
  {
    cache.put(key, value);
  }
}
