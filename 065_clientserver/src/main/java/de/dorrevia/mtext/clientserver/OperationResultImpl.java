/*
 * Holds a string-keyed map of result values behind read and put methods, plus a one-shot use flag.
 * checkUsed lets an instance pass once and, on every later call, throws the exception built by the
 * subclass's newReusedException. Because the map is a HashMap, getKeys and getEntries return
 * entries in no fixed order, and the iterator from getEntries cannot remove entries.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.OperationResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class OperationResultImpl implements OperationResult
{
  private final Map<String, Object> mContents = new HashMap<String, Object>();
  private boolean mUsed;

  public int size()
  {
    return mContents.size();
  }

  public boolean isEmpty()
  {
    return mContents.isEmpty();
  }

  public boolean containsKey(String key)
  {
    return mContents.containsKey(key);
  }

  public boolean containsValue(Object value)
  {
    return mContents.containsValue(value);
  }

  public Object get(String key)
  {
    return mContents.get(key);
  }

  public String[] getKeys()
  {
    Set<String> keys = mContents.keySet();
    return keys.toArray(new String[keys.size()]);
  }

  public void putAll(Map<String, Object> values)
  {
      mContents.putAll(values);
  }

  public void put(String key, Object value)
  {
    mContents.put(key, value);
  }

  public Iterator<Map.Entry<String, Object>> getEntries()
  {
      return Collections.unmodifiableSet(mContents.entrySet()).iterator();
  }

  /**
   * Each subclass chooses the exception thrown when the result is reused.
   */
  protected abstract MTextRuntimeException newReusedException();

  public void checkUsed()
  {
    if (mUsed)
    {
      throw newReusedException();
    }
    mUsed = true;
  }

}
